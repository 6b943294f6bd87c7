package com.dalraren.apps;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 0x7f040015;

        public static int ic_valle_leyendas = 0x7f040016;

    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090000;

    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0000;

    }
}
