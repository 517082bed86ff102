package com.syvavel.app.datadog;

public final class R {

    private R() {
    }
}
