package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 0x7f03007f;

    public static final int cardCornerRadius = 0x7f030080;

    public static final int cardElevation = 0x7f030081;

    public static final int cardMaxElevation = 0x7f030083;

    public static final int cardPreventCornerOverlap = 0x7f030084;

    public static final int cardUseCompatPadding = 0x7f030085;

    public static final int cardViewStyle = 0x7f030086;

    public static final int contentPadding = 0x7f0300d8;

    public static final int contentPaddingBottom = 0x7f0300d9;

    public static final int contentPaddingLeft = 0x7f0300da;

    public static final int contentPaddingRight = 0x7f0300db;

    public static final int contentPaddingTop = 0x7f0300dc;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f05002b;

    public static final int cardview_light_background = 0x7f05002c;

    public static final int cardview_shadow_end_color = 0x7f05002d;

    public static final int cardview_shadow_start_color = 0x7f05002e;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f060052;

    public static final int cardview_default_elevation = 0x7f060053;

    public static final int cardview_default_radius = 0x7f060054;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f100010;

    public static final int CardView = 0x7f1000e3;

    public static final int CardView_Dark = 0x7f1000e4;

    public static final int CardView_Light = 0x7f1000e5;

    private style() {}
  }

  public static final class styleable {
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_android_minWidth = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_android_minHeight = 1;

    public static final int[] CardView = {
      0x0101013f, 0x01010140, 0x7f03007f, 0x7f030080,
      0x7f030081, 0x7f030083, 0x7f030084, 0x7f030085,
      0x7f0300d8, 0x7f0300d9, 0x7f0300da, 0x7f0300db,
      0x7f0300dc
    };

    public static final int CardView_cardBackgroundColor = 2;

    public static final int CardView_cardCornerRadius = 3;

    public static final int CardView_cardElevation = 4;

    public static final int CardView_cardMaxElevation = 5;

    public static final int CardView_cardPreventCornerOverlap = 6;

    public static final int CardView_cardUseCompatPadding = 7;

    public static final int CardView_contentPadding = 8;

    public static final int CardView_contentPaddingBottom = 9;

    public static final int CardView_contentPaddingLeft = 10;

    public static final int CardView_contentPaddingRight = 11;

    public static final int CardView_contentPaddingTop = 12;

    private styleable() {}
  }
}
