package com.weltania.android.providers;

public final class R {
    private R() {
    }

    public static final class id {
        public static int message = 2131099718;
        public static int text_tip = 2131099722;
        public static int applog_tag_ignore = 2131099649;
        public static int applog_tag_view_exposure_observe_flag = 2131099650;
        public static int applog_tag_view_id = 2131099651;
        public static int applog_tag_view_name = 2131099652;

        private id() {
        }
    }

    public static final class layout {
        public static int applog_activity_simulate = 2131230721;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131361797;

        private string() {
        }
    }

    public static final class style {
        public static int TranslucentTheme = 2131427336;

        private style() {
        }
    }
}
