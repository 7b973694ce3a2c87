/*
 * Maps drawable image names to integer identifiers, one public static final int per name, for code
 * that refers to these images by number. The values step up by one in declaration order, so the 29
 * constants are all distinct.
 */
package valrarix._engine30;

/**
 * Each value is a compile-time constant, so classes that use one copy the number in when they are
 * compiled; changing a value here means recompiling them too.
 */
public final class DrawableIds {
    public static final int button_otherproducts=0x7f020000;
    public static final int button_otherproducts_normal=0x7f020001;
    public static final int button_otherproducts_pressed=0x7f020002;
    public static final int button_upsell=0x7f020003;
    public static final int button_upsell_normal=0x7f020004;
    public static final int button_upsell_pressed=0x7f020005;
    public static final int color_picker_frame=0x7f020006;
    public static final int color_picker_hues=0x7f020007;
    public static final int color_picker_saturation=0x7f020008;
    public static final int color_picker_saturation_bg=0x7f020009;
    public static final int color_picker_value=0x7f02000a;
    public static final int fifty_percent_black=0x7f02000b;
    public static final int icon=0x7f02000c;
    public static final int preferencecolor_swatch=0x7f02000d;
    public static final int thumb_highlight=0x7f02000e;
    public static final int thumb_image_missing=0x7f02000f;
    public static final int thumb_loading=0x7f020010;
    /**
     * thumb_loading1 through thumb_loading8 follow thumb_loading directly, so these nine names
     * hold consecutive values.
     */
    public static final int thumb_loading1=0x7f020011;
    public static final int thumb_loading2=0x7f020012;
    public static final int thumb_loading3=0x7f020013;
    public static final int thumb_loading4=0x7f020014;
    public static final int thumb_loading5=0x7f020015;
    public static final int thumb_loading6=0x7f020016;
    public static final int thumb_loading7=0x7f020017;
    public static final int thumb_loading8=0x7f020018;
    public static final int thumb_no_highlight=0x7f020019;
    public static final int thumbnail=0x7f02001a;
    public static final int twentyfive_percent_black=0x7f02001b;
    public static final int white_dot=0x7f02001c;
}
