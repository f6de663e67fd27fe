package com.pelretia.syncfolder;

public final class R {
  private R() {}
}
