package com.syvavel.player.playerDependencies;

/**
 * What a player screen tells about its stream.
 */
public interface ArgsPlayer {
    boolean isStreamActive();
}
