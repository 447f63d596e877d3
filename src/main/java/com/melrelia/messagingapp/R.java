package com.melrelia.messagingapp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f060022;
        public static int purple_200 = 0x7f06005c;
        public static int purple_500 = 0x7f06005d;
        public static int purple_700 = 0x7f06005e;
        public static int teal_200 = 0x7f06006b;
        public static int teal_700 = 0x7f06006c;
        public static int white = 0x7f060071;
    }

    public static final class drawable {
        private drawable() {}

        public static int family_widget_background = 0x7f08006d;
        public static int ic_launcher_background = 0x7f080078;
        public static int ic_launcher_foreground = 0x7f080079;
    }

    public static final class font {
        private font() {}

        public static int inter = 0x7f090000;
        public static int jetbrains_mono = 0x7f090001;
        public static int plus_jakarta_sans = 0x7f090002;
    }

    public static final class id {
        private id() {}

        public static int tvLockMessage = 0x7f0a00c7;
        public static int widget_child_battery = 0x7f0a00d3;
        public static int widget_child_name = 0x7f0a00d4;
        public static int widget_child_status = 0x7f0a00d5;
        public static int widget_children = 0x7f0a00d6;
        public static int widget_empty = 0x7f0a00d7;
        public static int widget_message = 0x7f0a00d8;
        public static int widget_sos = 0x7f0a00d9;
        public static int widget_title = 0x7f0a00da;
    }

    public static final class layout {
        private layout() {}

        public static int family_widget = 0x7f0d0022;
        public static int family_widget_child = 0x7f0d0023;
        public static int overlay_time_limit = 0x7f0d002d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class raw {
        private raw() {}

        public static int warning_siren = 0x7f0f0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int family_widget_description = 0x7f100049;
        public static int family_widget_empty = 0x7f10004a;
        public static int family_widget_sos = 0x7f10004b;
        public static int family_widget_sos_description = 0x7f10004c;
        public static int family_widget_title = 0x7f10004d;
        public static int gcm_defaultSenderId = 0x7f100056;
        public static int google_api_key = 0x7f10005a;
        public static int google_app_id = 0x7f10005b;
        public static int google_crash_reporting_api_key = 0x7f10005c;
        public static int google_storage_bucket = 0x7f10005d;
        public static int project_id = 0x7f10009c;
        public static int sos_accessibility_description = 0x7f1000a1;
        public static int sos_button_alert = 0x7f1000a2;
    }

    public static final class style {
        private style() {}

        public static int Theme_MessagingApp = 0x7f11010d;
        public static int Theme_MessagingApp_BlockedOverlay = 0x7f11010e;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int device_admin = 0x7f130002;
        public static int family_widget_info = 0x7f130003;
        public static int file_paths = 0x7f130004;
        public static int sos_accessibility_config = 0x7f130006;
    }
}
