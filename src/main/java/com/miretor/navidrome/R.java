package com.miretor.navidrome;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int home_hero_bg = 0x7f040000;
        public static int ic_cloud_storage = 0x7f040001;
        public static int ic_feather_arrow_left = 0x7f040002;
        public static int ic_feather_chevron_down = 0x7f040003;
        public static int ic_feather_chevron_up = 0x7f040004;
        public static int ic_feather_download = 0x7f040005;
        public static int ic_feather_headphones = 0x7f040006;
        public static int ic_feather_heart = 0x7f040007;
        public static int ic_feather_heart_filled = 0x7f040008;
        public static int ic_feather_list = 0x7f040009;
        public static int ic_feather_more_vertical = 0x7f04000a;
        public static int ic_feather_music = 0x7f04000b;
        public static int ic_feather_pause = 0x7f04000c;
        public static int ic_feather_play = 0x7f04000d;
        public static int ic_feather_plus = 0x7f04000e;
        public static int ic_feather_refresh_cw = 0x7f04000f;
        public static int ic_feather_repeat = 0x7f040010;
        public static int ic_feather_repeat_one = 0x7f040011;
        public static int ic_feather_search = 0x7f040012;
        public static int ic_feather_settings = 0x7f040013;
        public static int ic_feather_shuffle = 0x7f040014;
        public static int ic_feather_skip_back = 0x7f040015;
        public static int ic_feather_skip_forward = 0x7f040016;
        public static int ic_feather_sliders = 0x7f040017;
        public static int ic_feather_trash_2 = 0x7f040018;
        public static int ic_feather_x = 0x7f040019;
        public static int ic_history = 0x7f04001a;
        public static int ic_language = 0x7f04001b;
        public static int ic_launcher_foreground = 0x7f04001c;
        public static int ic_list_add = 0x7f04001d;
        public static int ic_record_disc = 0x7f04001e;
        public static int ic_refresh = 0x7f04001f;
        public static int ic_sd_card = 0x7f040020;
        public static int ic_server = 0x7f040021;
        public static int pic = 0x7f04007a;
        public static int seekbar_progress = 0x7f04007b;
        public static int seekbar_thumb = 0x7f04007c;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020002;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int playback_notification_channel_name = 0x7f090022;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }
}
