package com.fennolio.global_android;

public final class R {

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class integer {
        public static int gif_speed = 2131296265;
        public static int splash_minimum_display_time = 2131296325;

        private integer() {
        }
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int black = 2131034147;
        public static int colorAccent = 2131034162;
        public static int colorFooter = 2131034163;
        public static int colorHeader = 2131034164;
        public static int colorPrimary = 2131034165;
        public static int colorPrimaryDark = 2131034166;
        public static int gradient_center = 2131034213;
        public static int gradient_end = 2131034214;
        public static int gradient_start = 2131034215;
        public static int log_button_background = 2131034218;
        public static int log_button_ripple = 2131034219;
        public static int log_button_text = 2131034220;
        public static int primary = 2131034874;
        public static int primary_dark = 2131034875;
        public static int purple_200 = 2131034884;
        public static int purple_500 = 2131034885;
        public static int purple_700 = 2131034886;
        public static int surface = 2131034893;
        public static int teal_200 = 2131034900;
        public static int teal_700 = 2131034901;
        public static int text_primary = 2131034902;
        public static int text_secondary = 2131034903;
        public static int transition_background = 2131034906;
        public static int white = 2131034909;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_domain_badge = 2131165306;
        public static int bg_domain_badge_highlight = 2131165307;
        public static int header_gradient = 2131165323;
        public static int ic_delete = 2131165333;
        public static int ic_launcher = 2131165335;
        public static int ic_launcher_background = 2131165336;
        public static int ic_launcher_foreground = 2131165337;
        public static int ic_launcher_round = 2131165338;
        public static int ic_log = 2131165339;
        public static int ic_share = 2131165348;
        public static int ic_sync = 2131165349;
        public static int progress_drawable = 2131165423;
        public static int splash_static = 2131165424;

        private drawable() {
        }
    }

    public static final class anim {
        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;

        private anim() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }

    public static final class bool {
        public static int should_loop_gif = 2130968582;

        private bool() {
        }
    }

    public static final class layout {
        public static int activity_log = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_splash = 2131427358;
        public static int view_transition = 2131427439;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_log = 2131558400;

        private menu() {
        }
    }

    public static final class string {
        public static int allow = 2131755035;
        public static int app_name = 2131755037;
        public static int auto_scroll = 2131755039;
        public static int background_permission_message = 2131755040;
        public static int background_permission_title = 2131755041;
        public static int battery_permission_message = 2131755042;
        public static int battery_settings_guidance_message = 2131755043;
        public static int cancel = 2131755061;
        public static int choose_image = 2131755065;
        public static int clear = 2131755066;
        public static int clear_log = 2131755067;
        public static int clear_logs_message = 2131755068;
        public static int clear_logs_title = 2131755069;
        public static int connection_error = 2131755074;
        public static int debug_log = 2131755106;
        public static int default_permission_message = 2131755108;
        public static int deny = 2131755110;
        public static int domain_check_channel_description = 2131755112;
        public static int domain_check_channel_name = 2131755113;
        public static int domain_check_complete = 2131755114;
        public static int domain_check_text = 2131755115;
        public static int domain_check_title = 2131755116;
        public static int error_title = 2131755120;
        public static int exit = 2131755121;
        public static int external_link_error = 2131755124;
        public static int gif_name = 2131755127;
        public static int image_picker_error = 2131755130;
        public static int log_share_subject = 2131755134;
        public static int log_viewer_title = 2131755135;
        public static int network_error = 2131755238;
        public static int no_app_to_handle_url = 2131755239;
        public static int no_available_domain = 2131755240;
        public static int notification_channel_description = 2131755242;
        public static int notification_channel_name = 2131755243;
        public static int permission_denied_message = 2131755251;
        public static int permission_denied_title = 2131755252;
        public static int permission_request_message = 2131755253;
        public static int permission_request_title = 2131755254;
        public static int retry = 2131755257;
        public static int search_logs = 2131755259;
        public static int settings_description = 2131755265;
        public static int settings_guidance_title = 2131755266;
        public static int share_log = 2131755267;
        public static int share_logs = 2131755268;
        public static int storage_permission_message = 2131755273;
        public static int switching_domain = 2131755276;
        public static int switching_to_domain = 2131755277;
        public static int understand = 2131755296;

        private string() {
        }
    }

    public static final class style {
        public static int LogButtonStyle = 2131820844;
        public static int Theme_App = 2131821078;
        public static int Widget_App_AppBarLayout = 2131821298;
        public static int Widget_App_Toolbar = 2131821299;

        private style() {
        }
    }

    public static final class id {
        public static int action_clear = 2131230778;
        public static int action_share = 2131230788;
        public static int autoScrollSwitch = 2131230810;
        public static int domainBadge = 2131230883;
        public static int domainText = 2131230884;
        public static int logButton = 2131230972;
        public static int logScrollView = 2131230973;
        public static int logTextView = 2131230974;
        public static int messageText = 2131231002;
        public static int progressBar = 2131231090;
        public static int progressText = 2131231091;
        public static int refreshLayout = 2131231097;
        public static int retryButton = 2131231099;
        public static int searchView = 2131231117;
        public static int splashImage = 2131231148;
        public static int toolbar = 2131231206;
        public static int webView = 2131231232;
        public static int webViewContainer = 2131231233;

        private id() {
        }
    }

    private R() {
    }
}
