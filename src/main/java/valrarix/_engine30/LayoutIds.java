/*
 * Maps layout names to integer identifiers, one public static final int per name. The 22 values
 * rise by one in declaration order and are all distinct.
 */
package valrarix._engine30;

/**
 * Values are compile-time constants that are copied into any class using them when it is compiled,
 * so editing one means rebuilding those classes as well. Suffixes such as _landscape or _23 are
 * only part of the names and drive no logic here.
 */
public final class LayoutIds {
    public static final int bucket_list=0x7f030000;
    public static final int bucket_list_item=0x7f030001;
    public static final int color_picker=0x7f030002;
    public static final int howto=0x7f030003;
    public static final int howto_landscape=0x7f030004;
    public static final int howto_nook=0x7f030005;
    public static final int howto_nosupport=0x7f030006;
    public static final int image_list=0x7f030007;
    public static final int image_list_image=0x7f030008;
    public static final int listpreferencewithicon_widget=0x7f030009;
    public static final int listpreferencewithicon_widget_23=0x7f03000a;
    public static final int popup_dialog_activity_layout=0x7f03000b;
    public static final int preferencecolor_layout=0x7f03000c;
    public static final int preferencecolor_layout23=0x7f03000d;
    public static final int preferencecolor_widget=0x7f03000e;
    public static final int preferencecolor_widget_23=0x7f03000f;
    public static final int preferences_layout=0x7f030010;
    public static final int ringtone_preview_dialog=0x7f030011;
    public static final int testactivitylayout=0x7f030012;
    public static final int upsell=0x7f030013;
    public static final int upsell_landscape=0x7f030014;
    public static final int value_slider=0x7f030015;
}
