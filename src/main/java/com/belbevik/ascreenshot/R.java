package com.belbevik.ascreenshot;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int running=0x7f020002;
        public static final int tilebg=0x7f020003;
    }
    public static final class id {
        public static final int adView=0x7f080000;
        public static final int contact_me=0x7f08001a;
        public static final int delay_time_display=0x7f08000c;
        public static final int delay_time_picker=0x7f08000d;
        public static final int hide=0x7f080016;
        public static final int image_format_display=0x7f080012;
        public static final int image_format_picker=0x7f080011;
        public static final int image_quality_display=0x7f080014;
        public static final int image_quality_picker=0x7f080013;
        public static final int mode_camera=0x7f08000a;
        public static final int mode_camera_state=0x7f08000b;
        public static final int mode_delay_state=0x7f080003;
        public static final int mode_delay_time=0x7f080002;
        public static final int mode_notif_state=0x7f080009;
        public static final int mode_notification=0x7f080008;
        public static final int mode_onscreen_button=0x7f080006;
        public static final int mode_onscreen_state=0x7f080007;
        public static final int mode_shake=0x7f080004;
        public static final int mode_shake_state=0x7f080005;
        public static final int notifi_image=0x7f080018;
        public static final int notifi_text=0x7f080019;
        public static final int quit=0x7f080017;
        public static final int rate_me=0x7f08001b;
        public static final int save_dir_display=0x7f080010;
        public static final int save_dir_picker=0x7f08000f;
        public static final int shake_sensitivity_picker=0x7f08000e;
        public static final int start=0x7f080015;
        public static final int triger_mode=0x7f080001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int notification=0x7f030001;
        public static final int onscreen_button=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int camera_button=0x7f060022;
        public static final int cancel=0x7f060012;
        public static final int change_save_dir=0x7f060010;
        public static final int contact_me=0x7f06001d;
        public static final int delay_time=0x7f060002;
        public static final int delay_time_secs=0x7f060003;
        public static final int delay_time_toast=0x7f060016;
        public static final int dir_unwritable=0x7f06001a;
        public static final int error_occurred=0x7f06001c;
        public static final int error_occurred_root=0x7f06001b;
        public static final int external_storage_unavailable=0x7f060018;
        public static final int firtrun_readme=0x7f060024;
        public static final int hide=0x7f060009;
        public static final int image_correcting=0x7f06001f;
        public static final int image_format=0x7f06000e;
        public static final int image_quality=0x7f06000f;
        public static final int invert_color=0x7f060021;
        public static final int jpeg=0x7f060014;
        public static final int long_press=0x7f060006;
        public static final int notification=0x7f060005;
        public static final int ok=0x7f060011;
        public static final int onscreen_button=0x7f060023;
        public static final int png=0x7f060013;
        public static final int quit=0x7f06000a;
        public static final int rate_me=0x7f06001e;
        public static final int rotate_image=0x7f060020;
        public static final int save_dir=0x7f06000b;
        public static final int sensor_unavailable=0x7f060019;
        public static final int shake=0x7f060004;
        public static final int shake_sensitivity=0x7f06000d;
        public static final int start=0x7f060007;
        public static final int stop=0x7f060008;
        public static final int take_screenshot=0x7f06000c;
        public static final int tap_screenshot=0x7f060017;
        public static final int trigger_mode=0x7f060001;
        public static final int webp=0x7f060015;
    }
    public static final class style {
        public static final int TrigerItem=0x7f070000;
    }
    public static final class xml {
        public static final int option_menu=0x7f040000;
    }
}
