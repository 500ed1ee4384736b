package jp.co.fenvavio.shop;

public final class R {

    private R() {}

    public static final class attr {
        public static int buttonBarButtonStyle = 2130903178;
        public static int buttonBarStyle = 2130903182;

        private attr() {}
    }

    public static final class color {
        public static int color_primary = 2131034163;
        public static int color_secondary = 2131034164;
        public static int notification_color = 2131034879;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int navi_button_height = 2131100432;
        public static int navi_button_margin = 2131100433;
        public static int navi_button_width = 2131100434;

        private dimen() {}
    }

    public static final class drawable {
        public static int app_back = 2131165303;
        public static int app_bookmark = 2131165304;
        public static int app_community = 2131165305;
        public static int app_home = 2131165306;
        public static int app_icon = 2131165307;
        public static int app_info = 2131165308;
        public static int app_login = 2131165309;
        public static int app_splash = 2131165310;
        public static int back = 2131165313;
        public static int background = 2131165314;
        public static int bt = 2131165315;
        public static int close = 2131165324;
        public static int elpush_already_read = 2131165349;
        public static int elpush_unread = 2131165350;
        public static int info_button_shape = 2131165372;
        public static int info_button_shape_read = 2131165373;
        public static int fenvavio_logo = 2131165432;
        public static int navi = 2131165433;
        public static int next = 2131165435;
        public static int reload = 2131165449;

        private drawable() {}
    }

    public static final class id {
        public static int action_settings = 2131230789;
        public static int alreadyRead = 2131230800;
        public static int arrow = 2131230808;
        public static int back_button = 2131230816;
        public static int badge = 2131230817;
        public static int bookmark_button = 2131230825;
        public static int btnBack = 2131230836;
        public static int btnClose = 2131230837;
        public static int btnNext = 2131230838;
        public static int btnReload = 2131230839;
        public static int button1 = 2131230840;
        public static int community_button = 2131230865;
        public static int content = 2131230872;
        public static int createdAt = 2131230880;
        public static int date = 2131230886;
        public static int historyFrameLayout = 2131230964;
        public static int home_button = 2131230967;
        public static int info_button = 2131230982;
        public static int info_list = 2131230983;
        public static int isRead = 2131230987;
        public static int listView1 = 2131231003;
        public static int login_button = 2131231005;
        public static int message = 2131231033;
        public static int progress = 2131231121;
        public static int progress_message = 2131231124;
        public static int textView1 = 2131231219;
        public static int title = 2131231230;
        public static int webView1 = 2131231263;
        public static int webview = 2131231264;

        private id() {}
    }

    public static final class layout {
        public static int activity_info = 2131427356;
        public static int activity_main = 2131427357;
        public static int corner_round_border = 2131427360;
        public static int dialog_progress = 2131427377;
        public static int el_activity_list = 2131427378;
        public static int el_activity_list_item = 2131427379;
        public static int el_activity_web = 2131427380;
        public static int info_list_item = 2131427383;
        public static int splash = 2131427453;

        private layout() {}
    }

    public static final class menu {
        public static int main = 2131558400;

        private menu() {}
    }

    public static final class string {
        public static int action_settings = 2131755035;
        public static int app_name = 2131755037;
        public static int channel_name = 2131755052;
        public static int exit_confirm = 2131755082;
        public static int gcm_defaultSenderId = 2131755087;
        public static int google_api_key = 2131755089;
        public static int google_app_id = 2131755090;
        public static int google_crash_reporting_api_key = 2131755091;
        public static int google_storage_bucket = 2131755092;
        public static int info_title = 2131755097;
        public static int loading = 2131755099;
        public static int no = 2131755201;
        public static int project_id = 2131755208;
        public static int title_activity_list = 2131755225;
        public static int yes = 2131755228;

        private string() {}
    }

    public static final class style {
        public static int AppBaseTheme = 2131820555;
        public static int AppTheme = 2131820556;
        public static int InfoTheme = 2131820839;
        public static int ProgressDialogStyle = 2131820874;
        public static int Theme_Transparent = 2131821184;

        private style() {}
    }

    public static final class styleable {
        public static int[] ButtonBarContainerTheme = {
            2130903178, 2130903182
        };
        public static int ButtonBarContainerTheme_buttonBarButtonStyle = 0;
        public static int ButtonBarContainerTheme_buttonBarStyle = 1;

        private styleable() {}
    }
}
