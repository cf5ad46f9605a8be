package com.galletro.dustcompanion;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int forest = 0x7f040004;
    public static int mint = 0x7f04000a;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f060008;
    public static int ic_location = 0x7f060009;
    public static int ic_splash = 0x7f06000a;
    public static int splash_wordmark = 0x7f06002c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_Dust = 0x7f0c000f;
    public static int Theme_Dust_Light = 0x7f0c0010;
    public static int Theme_Dust_Skin_Atlas_Dark = 0x7f0c0011;
    public static int Theme_Dust_Skin_Atlas_Light = 0x7f0c0012;
    public static int Theme_Dust_Skin_City_Dark = 0x7f0c0013;
    public static int Theme_Dust_Skin_City_Light = 0x7f0c0014;
    public static int Theme_Dust_Skin_Cruise_Dark = 0x7f0c0015;
    public static int Theme_Dust_Skin_Cruise_Light = 0x7f0c0016;
    public static int Theme_Dust_Skin_Ember_Dark = 0x7f0c0017;
    public static int Theme_Dust_Skin_Ember_Light = 0x7f0c0018;
    public static int Theme_Dust_Skin_Forest_Dark = 0x7f0c0019;
    public static int Theme_Dust_Skin_Forest_Light = 0x7f0c001a;
    public static int Theme_Dust_Skin_Navigator_Dark = 0x7f0c001b;
    public static int Theme_Dust_Skin_Navigator_Light = 0x7f0c001c;
    public static int Theme_Dust_Skin_Ocean_Dark = 0x7f0c001d;
    public static int Theme_Dust_Skin_Ocean_Light = 0x7f0c001e;
    public static int Theme_Dust_Skin_Orchid_Dark = 0x7f0c001f;
    public static int Theme_Dust_Skin_Orchid_Light = 0x7f0c0020;
    public static int Theme_Dust_Skin_Route_Dark = 0x7f0c0021;
    public static int Theme_Dust_Skin_Route_Light = 0x7f0c0022;
    public static int Theme_Dust_Skin_Sand_Dark = 0x7f0c0023;
    public static int Theme_Dust_Skin_Sand_Light = 0x7f0c0024;
    public static int Theme_Dust_Skin_Slate_Dark = 0x7f0c0025;
    public static int Theme_Dust_Skin_Slate_Light = 0x7f0c0026;
    public static int Theme_Dust_Starting = 0x7f0c0027;
    public static int Theme_Dust_Starting_Atlas_Dark = 0x7f0c0028;
    public static int Theme_Dust_Starting_Atlas_Light = 0x7f0c0029;
    public static int Theme_Dust_Starting_City_Dark = 0x7f0c002a;
    public static int Theme_Dust_Starting_City_Light = 0x7f0c002b;
    public static int Theme_Dust_Starting_Cruise_Dark = 0x7f0c002c;
    public static int Theme_Dust_Starting_Cruise_Light = 0x7f0c002d;
    public static int Theme_Dust_Starting_Ember_Dark = 0x7f0c002e;
    public static int Theme_Dust_Starting_Ember_Light = 0x7f0c002f;
    public static int Theme_Dust_Starting_Forest_Dark = 0x7f0c0030;
    public static int Theme_Dust_Starting_Forest_Light = 0x7f0c0031;
    public static int Theme_Dust_Starting_Light = 0x7f0c0032;
    public static int Theme_Dust_Starting_Navigator_Dark = 0x7f0c0033;
    public static int Theme_Dust_Starting_Navigator_Light = 0x7f0c0034;
    public static int Theme_Dust_Starting_Ocean_Dark = 0x7f0c0035;
    public static int Theme_Dust_Starting_Ocean_Light = 0x7f0c0036;
    public static int Theme_Dust_Starting_Orchid_Dark = 0x7f0c0037;
    public static int Theme_Dust_Starting_Orchid_Light = 0x7f0c0038;
    public static int Theme_Dust_Starting_Route_Dark = 0x7f0c0039;
    public static int Theme_Dust_Starting_Route_Light = 0x7f0c003a;
    public static int Theme_Dust_Starting_Sand_Dark = 0x7f0c003b;
    public static int Theme_Dust_Starting_Sand_Light = 0x7f0c003c;
    public static int Theme_Dust_Starting_Slate_Dark = 0x7f0c003d;
    public static int Theme_Dust_Starting_Slate_Light = 0x7f0c003e;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0e0000;
    public static int network_security_config = 0x7f0e0001;
  }
}
