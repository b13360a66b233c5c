package app.most.phone;

/** Aapt-generated resource ID registry. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int h2_icon_background = 0x7f020004;

        public static int launcher_background = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}

        public static int h2_bulb = 0x7f040000;

        public static int h2_logo = 0x7f040001;

        public static int h2_tv_banner = 0x7f040002;

        public static int ic_back = 0x7f040003;

        public static int ic_bridge = 0x7f040004;

        public static int ic_delete = 0x7f04000b;

        public static int ic_edit = 0x7f04000c;

        public static int ic_reconnect = 0x7f04000d;

        public static int ic_search_clear = 0x7f04000e;

        public static int sbp_symbol = 0x7f04001c;

        public static int smfrendly_logo = 0x7f04001d;

        public static int smfrendly_tv_banner = 0x7f04001e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0b0000;

        public static int AppThemeBase = 0x7f0b0001;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0d0000;

        public static int update_paths = 0x7f0d0001;
    }
}
