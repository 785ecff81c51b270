package com.commonsware.cwac.colormixer;

public final class R {
  public static final class attr {
    public static final int cwac_colormixer_color=0x7f01002a;
  }
  public static final class id {
    public static final int blue=0x7f09004b;
    public static final int blueLabel=0x7f09004a;
    public static final int green=0x7f090049;
    public static final int greenLabel=0x7f090048;
    public static final int mixer=0x7f090044;
    public static final int red=0x7f090047;
    public static final int redLabel=0x7f090046;
    public static final int swatch=0x7f090045;
  }
  public static final class layout {
    public static final int cwac_colormixer_activity=0x7f04001a;
    public static final int cwac_colormixer_main=0x7f04001b;
  }
  public static final class string {
    public static final int cwac_colormixer_blue=0x7f0b0031;
    public static final int cwac_colormixer_cancel=0x7f0b0032;
    public static final int cwac_colormixer_green=0x7f0b0033;
    public static final int cwac_colormixer_red=0x7f0b0034;
    public static final int cwac_colormixer_set=0x7f0b0035;
  }
  public static final class styleable {
    public static final int[] ColorMixer = {
      0x7f01002a
    };
    public static final int ColorMixer_cwac_colormixer_color = 0;
  };
}
