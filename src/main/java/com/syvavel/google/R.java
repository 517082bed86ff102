package com.syvavel.google;

public final class R {

    private R() {
    }
}
