package ru.talralin.tvlink;

public final class R {
    private R() {}

    public static final class drawable {
        public static int tv_banner = 0x7f05005e;
        public static int app_icon = 0x7f050000;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        public static int AppThemeBase = 0x7f0c0001;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0e0000;
        public static int update_paths = 0x7f0e0001;

        private xml() {}
    }
}
