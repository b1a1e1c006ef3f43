package app.landetro.player;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int custom_url_scheme = 0x7f100024;
        public static int package_name = 0x7f10005a;
        public static int title_activity_main = 0x7f100070;
        public static int update_public_key = 0x7f100071;

        public static int player_back = 0x7f10005b;
        public static int player_reconnecting = 0x7f10006b;
        public static int player_live = 0x7f100066;
        public static int player_channel_position = 0x7f10005c;
        public static int player_zap_hint = 0x7f10006d;
        public static int player_next_label = 0x7f100069;
        public static int player_next_play = 0x7f10006a;
        public static int player_next_cancel = 0x7f100067;
        public static int player_next_countdown = 0x7f100068;
        public static int player_error_title = 0x7f100065;
        public static int player_retry = 0x7f10006c;
        public static int player_error_network = 0x7f100062;
        public static int player_error_rejected = 0x7f100064;
        public static int player_error_not_found = 0x7f100063;
        public static int player_error_http = 0x7f100060;
        public static int player_error_format = 0x7f10005e;
        public static int player_error_decoder = 0x7f10005d;
        public static int player_error_live_ended = 0x7f100061;
        public static int player_error_generic = 0x7f10005f;
    }

    public static final class color {
        private color() {}
        public static int brand_bg = 0x7f060021;
        public static int brand_lavender = 0x7f060022;
        public static int brand_violet = 0x7f060023;

        public static int live_red = 0x7f060042;
        public static int player_button_text = 0x7f060051;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f110005;
        public static int AppTheme_NoActionBar = 0x7f110006;
        public static int AppTheme_NoActionBarLaunch = 0x7f110007;

        public static int AppTheme_Player = 0x7f110008;
        public static int PlayerButton = 0x7f1100d6;
    }

    public static final class plurals {
        private plurals() {}
        public static int player_error_connections = 0x7f0f0002;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_logo = 0x7f0800c4;
        public static int splash = 0x7f0800c3;
        public static int banner = 0x7f08004f;

        public static int player_live_badge = 0x7f0800c1;
        public static int player_button_bg = 0x7f0800bf;
        public static int player_top_scrim = 0x7f0800c2;
        public static int player_error_bg = 0x7f0800c0;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_monochrome = 0x7f0e0003;
        public static int ic_launcher_round = 0x7f0e0004;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;

        public static int activity_player = 0x7f0d001d;
    }

    public static final class id {
        private id() {}

        public static int player_view = 0x7f0a00b8;
        public static int top_bar = 0x7f0a0101;
        public static int back_button = 0x7f0a003f;
        public static int title = 0x7f0a00fc;
        public static int subtitle = 0x7f0a00e3;
        public static int live_badge = 0x7f0a00aa;
        public static int status_view = 0x7f0a00e0;
        public static int status_text = 0x7f0a00df;
        public static int error_view = 0x7f0a005a;
        public static int error_detail = 0x7f0a0058;
        public static int error_hint = 0x7f0a0059;
        public static int retry_button = 0x7f0a00bf;
        public static int up_next_view = 0x7f0a0109;
        public static int up_next_countdown = 0x7f0a0106;
        public static int up_next_play = 0x7f0a0107;
        public static int up_next_cancel = 0x7f0a0105;
        public static int up_next_title = 0x7f0a0108;
        public static int position = 0x7f0a00ba;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f130000;

        public static int file_paths = 0x7f130001;
    }
}
