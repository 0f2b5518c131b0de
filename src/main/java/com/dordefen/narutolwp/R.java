package com.dordefen.narutolwp;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int wait_time_array=0x7f070000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int gallery_image_border=0x7f050002;
        public static final int gallery_image_height=0x7f050001;
        public static final int gallery_image_width=0x7f050000;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int forward=0x7f020001;
        public static final int gallery_border=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int push_icon=0x7f020004;
        public static final int wall1=0x7f020005;
        public static final int wall2=0x7f020006;
        public static final int wall3=0x7f020007;
        public static final int wall4=0x7f020008;
        public static final int wall5=0x7f020009;
    }
    public static final class id {
        public static final int button_back=0x7f090003;
        public static final int button_forward=0x7f090005;
        public static final int button_live_wallpaper=0x7f090007;
        public static final int button_more_apps=0x7f090008;
        public static final int button_set_wallpaper=0x7f090006;
        public static final int close_button=0x7f09000e;
        public static final int gallery_images=0x7f090002;
        public static final int imageView=0x7f090000;
        public static final int image_view_gallery_content=0x7f090011;
        public static final int layout_root=0x7f09000c;
        public static final int more_apps_button=0x7f09000f;
        public static final int more_wallpapers_button=0x7f090010;
        public static final int status_icon=0x7f090009;
        public static final int status_progress=0x7f09000b;
        public static final int status_text=0x7f09000a;
        public static final int swiper_image=0x7f090004;
        public static final int textView=0x7f090001;
        public static final int wait_time_spinner=0x7f09000d;
    }
    public static final class layout {
        public static final int airpush_notify=0x7f030000;
        public static final int main=0x7f030001;
        public static final int noti=0x7f030002;
        public static final int settings_dialog=0x7f030003;
        public static final int slider_image=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int initial_description=0x7f060003;
        public static final int initial_livewall=0x7f06000b;
        public static final int initial_moreapps=0x7f060005;
        public static final int initial_morewalls=0x7f060006;
        public static final int initial_setwall=0x7f060004;
        public static final int setting_close=0x7f060007;
        public static final int setting_text=0x7f060009;
        public static final int setting_waittext=0x7f060008;
        public static final int wait_time_prompt=0x7f060002;
        public static final int wallpaper_description=0x7f060001;
        public static final int wallpaper_service_name=0x7f06000a;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int wallpaper=0x7f040001;
    }
}
