package com.valmevia.dgost.android;

/**
 * Resource identifiers for the application's resources.
 */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f070074;
    public static int ic_launcher_foreground = 0x7f070075;
    public static int dgost_icon_foreground = 0x7f07006a;
    public static int ic_launcher = 0x7f070073;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}
    public static int Theme_DGost = 0x7f0e010f;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
    public static int file_paths = 0x7f100002;
  }
}
