package com.telletia.nfc;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int cf_bg = 0x7f030004;
  }

  public static final class drawable {
    private drawable() {}

    public static int brand_logo_dark = 0x7f050001;

    public static int ic_brand_lockup = 0x7f050002;

    public static int ic_launcher_background = 0x7f050009;

    public static int ic_launcher_foreground = 0x7f05000a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;

    public static int backend_base_url = 0x7f0a0002;
  }

  public static final class style {
    private style() {}

    public static int Theme_ClearFlowNfc = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0d0000;

    public static int nfc_tech_filter = 0x7f0d0001;
  }
}
