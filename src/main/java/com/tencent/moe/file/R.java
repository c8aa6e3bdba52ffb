package com.tencent.moe.file;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static final int mimetypes = 2131820546;
  }
}
