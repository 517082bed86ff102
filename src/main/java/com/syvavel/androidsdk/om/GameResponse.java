package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The game answered by GET games/{id}.
 */
public class GameResponse implements Serializable {

    @SerializedName("game")
    private Game game;

    public Game getGame() {
        return game;
    }
}
