/*
 * Maps view names to integer identifiers, one public static final int per name. Constants are
 * sorted by name, capitals first, not by value. The 68 values are distinct and fill every number
 * from 0x7f080000 to 0x7f080043.
 */
package valrarix._engine30;

/**
 * Values are compile-time constants copied into the classes that use them, so a changed value
 * takes effect there only after those classes are recompiled. A name here can also appear in
 * another id class with a different number, so qualify it with its class.
 */
public final class ViewIds {
    public static final int ButtonLayoutBottom=0x7f08002c;
    public static final int LinearLayout01=0x7f080040;
    /**
     * SliderLabelLeft, SliderBar and SliderLabelRight hold three consecutive values in that order,
     * which is not their declaration order.
     */
    public static final int SliderBar=0x7f080042;
    public static final int SliderLabelCenter=0x7f08003f;
    public static final int SliderLabelLeft=0x7f080041;
    public static final int SliderLabelRight=0x7f080043;
    /**
     * The TextView constants are not consecutive: TextView01 sits apart from TextView02 through
     * TextView04, and there is no TextView05.
     */
    public static final int TextView01=0x7f080018;
    public static final int TextView02=0x7f08000d;
    public static final int TextView03=0x7f08000e;
    public static final int TextView04=0x7f08000f;
    public static final int TextView06=0x7f08000b;
    public static final int alpha=0x7f080009;
    public static final int bucket_list_layout=0x7f080000;
    public static final int bucket_list_text=0x7f080004;
    public static final int bucket_list_title=0x7f080001;
    public static final int bucket_list_view=0x7f080002;
    /**
     * button_1 to button_5 are consecutive, so button_n equals button_1 plus n minus 1. For
     * example, button_3 is 0x7f08002d + 2 = 0x7f08002f.
     */
    public static final int button_1=0x7f08002d;
    public static final int button_2=0x7f08002e;
    public static final int button_3=0x7f08002f;
    public static final int button_4=0x7f080030;
    public static final int button_5=0x7f080031;
    public static final int button_close=0x7f080013;
    /**
     * This shares its name with DrawableIds.button_otherproducts but holds a different value, so
     * the two cannot be swapped.
     */
    public static final int button_otherproducts=0x7f080012;
    public static final int button_settings=0x7f080017;
    public static final int button_takeme=0x7f080010;
    public static final int button_upgrade=0x7f080011;
    public static final int button_web=0x7f08003a;
    public static final int buttons_linearlayout=0x7f080039;
    public static final int freeversion_footer=0x7f080025;
    public static final int freeversion_otherproductsbutton=0x7f080027;
    public static final int freeversion_upsellbutton=0x7f080026;
    public static final int gamesurfaceview=0x7f08002b;
    public static final int horizlayout=0x7f08003c;
    public static final int horizlayout2=0x7f08003d;
    public static final int horizlayout3=0x7f08003e;
    public static final int howto_description=0x7f08000c;
    public static final int howto_landscape_column1=0x7f080015;
    public static final int howto_landscape_column2=0x7f080016;
    public static final int howto_landscape_columncontainer=0x7f080014;
    public static final int howto_linearlayout=0x7f08000a;
    public static final int hue=0x7f080006;
    public static final int image_bucket_name=0x7f080019;
    public static final int image_list_grid=0x7f08001c;
    public static final int image_list_image_layout=0x7f08001d;
    public static final int image_list_image_view=0x7f08001e;
    public static final int image_no_images_text=0x7f080003;
    public static final int image_select_all_button=0x7f08001a;
    public static final int image_select_none_button=0x7f08001b;
    public static final int label_main=0x7f080022;
    public static final int label_summary=0x7f080023;
    public static final int listpreference_icon=0x7f08001f;
    public static final int main_summary_layout=0x7f080021;
    public static final int preview=0x7f080005;
    public static final int ringtone_done_btn=0x7f08002a;
    public static final int ringtone_install_btn=0x7f080029;
    public static final int ringtone_preview_btn=0x7f080028;
    public static final int saturation=0x7f080007;
    public static final int swatch=0x7f080024;
    /**
     * upsell_bullet1 to upsell_bullet5 are consecutive, as are horizlayout, horizlayout2 and
     * horizlayout3.
     */
    public static final int upsell_bullet1=0x7f080034;
    public static final int upsell_bullet2=0x7f080035;
    public static final int upsell_bullet3=0x7f080036;
    public static final int upsell_bullet4=0x7f080037;
    public static final int upsell_bullet5=0x7f080038;
    public static final int upsell_desc=0x7f080033;
    public static final int upsell_header=0x7f080032;
    public static final int upsell_title=0x7f08003b;
    public static final int value=0x7f080008;
    public static final int widget_frame=0x7f080020;
}
