package com.dorvonia.gms_app;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int launch_background = 0x7f070074;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }
    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f0f00b0;
        public static int NormalTheme = 0x7f0f00b2;
    }
    public static final class xml {
        private xml() {}
        public static int social_paths = 0x7f110001;
        public static int update_paths = 0x7f110003;
    }
    public static final class raw {
        private raw() {}
        public static int race_gun = 0x7f0d0001;
        public static int race_marks = 0x7f0d0002;
        public static int race_ready = 0x7f0d0003;
    }
}
