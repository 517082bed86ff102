package com.syvavel.gooPlayer;

public final class R {

    private R() {
    }
}
