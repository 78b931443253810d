package com.lansatro.newvp;

public final class R {
    public static final class anim {
        public static int disappear=0x7f040000;
        public static int grow_from_bottom=0x7f040001;
        public static int grow_from_bottomleft_to_topright=0x7f040002;
        public static int grow_from_bottomright_to_topleft=0x7f040003;
        public static int grow_from_top=0x7f040004;
        public static int grow_from_topleft_to_bottomright=0x7f040005;
        public static int grow_from_topright_to_bottomleft=0x7f040006;
        public static int pump_bottom=0x7f040007;
        public static int pump_top=0x7f040008;
        public static int rail=0x7f040009;
        public static int shrink_from_bottom=0x7f04000a;
        public static int shrink_from_bottomleft_to_topright=0x7f04000b;
        public static int shrink_from_bottomright_to_topleft=0x7f04000c;
        public static int shrink_from_top=0x7f04000d;
        public static int shrink_from_topleft_to_bottomright=0x7f04000e;
        public static int shrink_from_topright_to_bottomleft=0x7f04000f;
    }
    public static final class color {
        public static int bright_blue=0x7f070002;
        public static int bright_green=0x7f070000;
        public static int bright_orange=0x7f070001;
        public static int dark_grey=0x7f070004;
        public static int dark_grey_shade=0x7f070005;
        public static int light_grey=0x7f070007;
        public static int light_grey_shade=0x7f070006;
        public static int medium_grey=0x7f070003;
        public static int pale_blue=0x7f07000a;
        public static int pale_green=0x7f070008;
        public static int pale_orange=0x7f070009;
        public static int sb__button_text_color=0x7f070010;
        public static int sb__button_text_color_green=0x7f070043;
        public static int sb__button_text_color_red=0x7f070044;
        public static int sb__button_text_color_yellow=0x7f070045;
        public static int sb__default_button_text_color=0x7f070046;
        public static int sb__dim_white=0x7f07000f;
        public static int sb__snack_alert_bkgnd=0x7f07000d;
        public static int sb__snack_bkgnd=0x7f07000c;
        public static int sb__transparent=0x7f07000e;
        public static int white=0x7f07000b;
    }
    public static final class dimen {
        public static int activity_horizontal_margin=0x7f080005;
        public static int activity_vertical_margin=0x7f080006;
        public static int horizontal_margin=0x7f080002;
        public static int text_large_size=0x7f080001;
        public static int text_normal_size=0x7f080000;
        public static int vertical_margin_bottom=0x7f080004;
        public static int vertical_margin_top=0x7f080003;
    }
    public static final class drawable {
        public static int action_item_selected=0x7f020000;
        public static int blue_btn_color=0x7f020017;
        public static int ctx_menu_item_btn=0x7f020050;
        public static int green_btn_color=0x7f020085;
        public static int grey_btn_color=0x7f020086;
        public static int grey_transp_btn=0x7f020089;
        public static int orange_btn_color=0x7f0200c0;
        public static int popup=0x7f0200c4;
        public static int rigid_icon_gray=0x7f0200ff;
        public static int rigid_icon_gray_small=0x7f020100;
        public static int rigid_large=0x7f020101;
        public static int sb__tablet_bkgnd=0x7f020104;
        public static int stickman_icon_gray=0x7f02010c;
        public static int stickman_icon_gray_small=0x7f02010d;
    }
    public static final class id {
        public static int TextView01=0x7f09005a;
        public static int iv_icon=0x7f090022;
        public static int prompt_edit=0x7f090163;
        public static int scroller=0x7f090152;
        public static int snackBar=0x7f09017d;
        public static int snackButton=0x7f090002;
        public static int snackContainer=0x7f090000;
        public static int snackMessage=0x7f090001;
        public static int tip_text=0x7f090003;
        public static int tracks=0x7f090153;
        public static int tv_title=0x7f090023;
        public static int warning_save=0x7f090164;
    }
    public static final class layout {
        public static int action_item_vertical=0x7f030001;
        public static int intro=0x7f030045;
        public static int popup_vertical=0x7f030058;
        public static int promptdialog=0x7f03005d;
        public static int sb__snack=0x7f03006f;
        public static int sb__snack_container=0x7f030070;
    }
    public static final class string {
        public static int choosefn=0x7f0a0000;
        public static int closing=0x7f0a0001;
        public static int continue_exit=0x7f0a0003;
        public static int exit=0x7f0a0002;
        public static int ill_filename=0x7f0a0007;
        public static int illegal_symbols=0x7f0a0006;
        public static int never_ask=0x7f0a0004;
        public static int tip_of_day=0x7f0a0008;
        public static int warning_override=0x7f0a0005;
    }
    public static final class style {
        public static int Animations=0x7f0b0004;
        public static int Animations_PopDownMenu=0x7f0b0005;
        public static int Animations_PopDownMenu_Center=0x7f0b0006;
        public static int Animations_PopDownMenu_Left=0x7f0b0007;
        public static int Animations_PopDownMenu_Reflect=0x7f0b0009;
        public static int Animations_PopDownMenu_Right=0x7f0b0008;
        public static int Animations_PopUpMenu=0x7f0b000a;
        public static int Animations_PopUpMenu_Center=0x7f0b000b;
        public static int Animations_PopUpMenu_Left=0x7f0b000c;
        public static int Animations_PopUpMenu_Reflect=0x7f0b000e;
        public static int Animations_PopUpMenu_Right=0x7f0b000d;
        public static int SnackBar=0x7f0b000f;
        public static int SnackBar_Button=0x7f0b0003;
        public static int SnackBar_Container=0x7f0b0001;
        public static int SnackBar_Message=0x7f0b0002;
        public static int SnackBar_SnackBar=0x7f0b0000;
    }
}
