package com.galtania.babaportal;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int bb1=0x7f020000;
        public static final int bg=0x7f020001;
        public static final int bp=0x7f020002;
        public static final int circle=0x7f020003;
        public static final int close=0x7f020004;
        public static final int closeclick=0x7f020005;
        public static final int custom_progress_background=0x7f020006;
        public static final int fail=0x7f020007;
        public static final int handle_close=0x7f020008;
        public static final int handle_home=0x7f020009;
        public static final int handle_refresh=0x7f02000a;
        public static final int home=0x7f02000b;
        public static final int homeclick=0x7f02000c;
        public static final int ic_launcher=0x7f02000d;
        public static final int refresh=0x7f02000e;
        public static final int refreshclick=0x7f02000f;
        public static final int success=0x7f020010;
    }
    public static final class id {
        public static final int action_settings=0x7f08000a;
        public static final int bb=0x7f080001;
        public static final int close=0x7f080002;
        public static final int headerRL=0x7f080000;
        public static final int home=0x7f080004;
        public static final int mainRL=0x7f080005;
        public static final int mainwv=0x7f080006;
        public static final int progres=0x7f080007;
        public static final int refresh=0x7f080003;
        public static final int spinnerCircle=0x7f080008;
        public static final int spinnerText=0x7f080009;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050001;
        public static final int shivbabayaadhai=0x7f050003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
