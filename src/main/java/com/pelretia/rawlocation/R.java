package com.pelretia.rawlocation;

public final class R {
  private R() {}
}
