package com.syvavel.player.playerDependencies.utility;

/**
 * The stream's transport, as the stream's "protocol" names it.
 */
public enum ProtocolStream {
    TCP("tcp"),
    UDP("udp");

    private final String protocol;

    ProtocolStream(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }
}
