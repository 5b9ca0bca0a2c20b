package com.cysavio.primum;

public final class R {
    private R() {}

    public static final class drawable {

        public static int splash = 0x7f050015;
        public static int scan_doc = 0x7f050014;

        public static int icon = 0x7f050006;

        private drawable() {}
    }

    public static final class style {

        public static int SplashScreenTheme = 0x7f0b0000;

        private style() {}
    }

    public static final class xml {

        public static int device_filter = 0x7f0d0000;
        public static int nfc_tech_list = 0x7f0d0001;
        public static int primum_device_admin = 0x7f0d0002;
        public static int provider_paths = 0x7f0d0003;

        private xml() {}
    }
}
