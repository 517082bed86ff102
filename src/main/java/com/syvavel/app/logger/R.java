package com.syvavel.app.logger;

public final class R {
  private R() {}
}
