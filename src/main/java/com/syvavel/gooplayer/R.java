package com.syvavel.gooplayer;

public final class R {

    private R() {
    }

    public static final class id {
        public static int fragment_container_view = 2131230923;
        public static int surface_video = 2131231157;
        public static int webview = 2131231223;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_play_google = 2131427357;
        public static int play_fragment = 2131427436;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int button_pause = 2131755044;
        public static int button_play = 2131755045;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131821091;

        private style() {
        }
    }
}
