package com.calrivik.openassistant;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050035;
    }

    public static final class drawable {
        private drawable() {}
        public static int baseline_add_24 = 0x7f07004f;
        public static int baseline_add_photo_alternate_24 = 0x7f070050;
        public static int baseline_close_24 = 0x7f070051;
        public static int baseline_delete_24 = 0x7f070052;
        public static int baseline_menu_24 = 0x7f070053;
        public static int baseline_settings_24 = 0x7f070054;
        public static int ic_launcher_foreground = 0x7f070064;
        public static int outline_send_24 = 0x7f070072;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_OpenAssistant = 0x7f0e010e;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
    }
}
