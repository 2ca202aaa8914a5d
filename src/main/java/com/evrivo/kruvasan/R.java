package com.evrivo.kruvasan;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int admin_dashboard_panel_dark = 2130968577;
        public static int admin_dashboard_panel_light = 2130968578;
        public static int ic_launcher_background = 2130968585;
        public static int ic_launcher_foreground = 2130968586;
        public static int ic_evrivo_foreground = 2130968587;
        public static int evrivo_logo_dark = 2130968600;
        public static int evrivo_logo_light = 2130968601;
        public static int evrivo_splash_logo = 2130968602;
        public static int site_logo = 2130968603;

        private drawable() {
        }
    }

    public static final class font {
        public static int dm_serif_display_regular = 2131034112;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;

        private mipmap() {
        }
    }

    public static final class color {
        public static int app_dark_bg = 2130837506;
        public static int black = 2130837507;
        public static int purple_200 = 2130837512;
        public static int purple_500 = 2130837513;
        public static int purple_700 = 2130837514;
        public static int teal_200 = 2130837515;
        public static int teal_700 = 2130837516;
        public static int white = 2130837519;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;

        private string() {
        }
    }

    public static final class style {
        public static int NoActivityAnimation = 2131427331;
        public static int Theme_Kruvasan = 2131427337;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;

        private xml() {
        }
    }
}
