package com.syvavel.player.common;

public final class R {
    private R() {
    }
}
