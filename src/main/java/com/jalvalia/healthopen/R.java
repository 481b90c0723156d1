package com.jalvalia.healthopen;

/** Auto-generated resource constants. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131361793;
        public static int trigger_service_description = 2131361802;

        private string() {}
    }

    public static final class xml {
        public static int health_accessibility_config = 2131558400;

        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130903044;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_round = 2131296258;

        private mipmap() {}
    }
}
