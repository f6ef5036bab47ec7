package androidx.cardview;

public final class R {

  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 0x7f040094;

    public static final int cardCornerRadius = 0x7f040095;

    public static final int cardElevation = 0x7f040096;

    public static final int cardMaxElevation = 0x7f040098;

    public static final int cardPreventCornerOverlap = 0x7f040099;

    public static final int cardUseCompatPadding = 0x7f04009a;

    public static final int cardViewStyle = 0x7f04009b;

    public static final int contentPadding = 0x7f04010d;

    public static final int contentPaddingBottom = 0x7f04010e;

    public static final int contentPaddingLeft = 0x7f040110;

    public static final int contentPaddingRight = 0x7f040111;

    public static final int contentPaddingTop = 0x7f040113;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f060035;

    public static final int cardview_light_background = 0x7f060036;

    public static final int cardview_shadow_end_color = 0x7f060037;

    public static final int cardview_shadow_start_color = 0x7f060038;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f070057;

    public static final int cardview_default_elevation = 0x7f070058;

    public static final int cardview_default_radius = 0x7f070059;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f120012;

    public static final int CardView = 0x7f1200e7;

    public static final int CardView_Dark = 0x7f1200e8;

    public static final int CardView_Light = 0x7f1200e9;

    private style() {}
  }

  public static final class styleable {
    /** Attributes read by CardView; the CardView_* constants below are offsets into this array. */
    public static final int[] CardView = {
      0x0101013f,0x01010140,0x7f040094,0x7f040095,
      0x7f040096,0x7f040098,0x7f040099,0x7f04009a,
      0x7f04010d,0x7f04010e,0x7f040110,0x7f040111,
      0x7f040113
    };

    /** Offset of android:minHeight in {@link #CardView}. */
    public static final int CardView_android_minHeight = 1;
    /** Offset of android:minWidth in {@link #CardView}. */
    public static final int CardView_android_minWidth = 0;
    /** Offset of cardBackgroundColor in {@link #CardView}. */
    public static final int CardView_cardBackgroundColor = 2;
    /** Offset of cardCornerRadius in {@link #CardView}. */
    public static final int CardView_cardCornerRadius = 3;
    /** Offset of cardElevation in {@link #CardView}. */
    public static final int CardView_cardElevation = 4;
    /** Offset of cardMaxElevation in {@link #CardView}. */
    public static final int CardView_cardMaxElevation = 5;
    /** Offset of cardPreventCornerOverlap in {@link #CardView}. */
    public static final int CardView_cardPreventCornerOverlap = 6;
    /** Offset of cardUseCompatPadding in {@link #CardView}. */
    public static final int CardView_cardUseCompatPadding = 7;
    /** Offset of contentPadding in {@link #CardView}. */
    public static final int CardView_contentPadding = 8;
    /** Offset of contentPaddingBottom in {@link #CardView}. */
    public static final int CardView_contentPaddingBottom = 9;
    /** Offset of contentPaddingLeft in {@link #CardView}. */
    public static final int CardView_contentPaddingLeft = 10;
    /** Offset of contentPaddingRight in {@link #CardView}. */
    public static final int CardView_contentPaddingRight = 11;
    /** Offset of contentPaddingTop in {@link #CardView}. */
    public static final int CardView_contentPaddingTop = 12;

    private styleable() {}
  }
}
