package com.dalvitro.evomonitor;

/**
 * Resource ID 클래스.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131492874;
        public static int tab_home = 2131493164;
        public static int tab_events = 2131493163;
        public static int tab_settings = 2131493165;
        public static int common_back = 2131492921;
        public static int need_login = 2131493118;
        public static int login_subtitle = 2131493050;
        public static int session_expired = 2131493146;
        public static int common_later = 2131492944;
        public static int common_settings_back = 2131492968;
        public static int common_settings_title = 2131492969;
        public static int common_account_title = 2131492920;
        public static int common_account_logout = 2131492915;
        public static int common_account_logout_confirm_title = 2131492917;
        public static int common_account_logout_confirm_message = 2131492916;
        public static int common_dialog_confirm = 2131492928;
        public static int common_dialog_cancel = 2131492927;
        public static int common_cancel = 2131492922;
        public static int common_loading = 2131492945;
        public static int load_failed = 2131493049;
        public static int common_state_loading = 2131492980;
        public static int common_state_offline_title = 2131492982;
        public static int common_state_offline_description = 2131492981;
        public static int common_state_error_title = 2131492977;
        public static int common_state_error_description = 2131492975;
        public static int common_state_error_retry = 2131492976;
        public static int common_state_forbidden_title = 2131492979;
        public static int common_state_forbidden_description = 2131492978;
        public static int common_state_empty_title = 2131492974;
        public static int common_state_empty_description = 2131492973;
        public static int common_connection_status_connected = 2131492923;
        public static int common_connection_status_connecting = 2131492924;
        public static int common_connection_status_reconnecting = 2131492926;
        public static int common_connection_status_offline = 2131492925;

        public static int common_settings_version = 2131492970;
        public static int common_settings_about_privacyPending = 2131492963;

        public static int server_label = 2131493144;
        public static int server_this = 2131493145;
        public static int state_normal = 2131493156;
        public static int state_attention = 2131493152;
        public static int state_danger = 2131493153;
        public static int state_unknown = 2131493159;
        public static int state_label = 2131493155;

        public static int collection_label = 2131492907;
        public static int collection_none = 2131492908;
        public static int collection_ok = 2131492909;
        public static int collection_stale = 2131492910;
        public static int peers_none = 2131493122;
        public static int observed_never = 2131493121;
        public static int observed_last = 2131493120;
        public static int time_unknown = 2131493167;
        public static int detail_metrics = 2131493016;
        public static int detail_noMetrics = 2131493017;

        public static int event_open = 2131493021;
        public static int event_resolved = 2131493022;
        public static int event_unknown = 2131493024;
        public static int event_severity = 2131493023;

        public static int event_occurrences = 2131493020;

        public static int event_merged = 2131493019;
        public static int events_open = 2131493028;
        public static int events_openOnly = 2131493029;
        public static int events_all = 2131493025;
        public static int events_empty = 2131493026;
        public static int events_more = 2131493027;
        public static int account_unknown = 2131492870;
        public static int common_account_organization = 2131492918;
        public static int common_account_personal = 2131492919;
        public static int common_login_envDev = 2131492948;
        public static int common_login_envOrg = 2131492949;
        public static int common_login_envPersonal = 2131492950;
        public static int common_login_title = 2131492958;
        public static int common_login_subtitle = 2131492957;
        public static int common_login_button = 2131492947;
        public static int common_login_working = 2131492959;
        public static int common_login_error_cancelled = 2131492951;
        public static int common_login_error_unreachable = 2131492954;
        public static int common_login_error_network = 2131492953;
        public static int common_login_error_generic = 2131492952;
        public static int common_login_signup = 2131492956;
        public static int common_login_afterSignup = 2131492946;
        public static int common_login_noRealm = 2131492955;
        public static int account_signIn = 2131492867;
        public static int account_signingOut = 2131492869;
        public static int account_logout = 2131492865;
        public static int account_signedOut = 2131492868;
        public static int account_sectionTitle = 2131492866;
        public static int approval_title = 2131492880;
        public static int approval_hint = 2131492876;
        public static int approval_recheck = 2131492877;
        public static int approval_checking = 2131492875;
        public static int approval_stillPending = 2131492879;
        public static int approval_recheckFailed = 2131492878;
        public static int forbidden_title = 2131493039;
        public static int forbidden_hint = 2131493038;
        public static int chart_range24h = 2131492897;
        public static int chart_range7d = 2131492898;
        public static int chart_title = 2131492900;
        public static int chart_down = 2131492888;
        public static int chart_up = 2131492901;
        public static int chart_noRecord = 2131492895;
        public static int chart_failed = 2131492890;
        public static int chart_levels = 2131492894;
        public static int chart_levelSummary = 2131492893;
        public static int chart_latest = 2131492892;
        public static int chart_gaps = 2131492891;
        public static int chart_emptySeries = 2131492889;
        public static int chart_noSeries = 2131492896;
        public static int chart_uptimeLabel = 2131492902;
        public static int chart_uptimeNone = 2131492903;
        public static int chart_uptimeSummary = 2131492904;
        public static int chart_stripSummary = 2131492899;

        public static int conn_none = 2131493012;
        public static int conn_unknown = 2131493013;
        public static int conn_connected = 2131493011;
        public static int conn_authFailed = 2131493009;
        public static int conn_badResponse = 2131493010;
        public static int lastOk_at = 2131493047;
        public static int lastOk_never = 2131493048;

        public static int push_channel = 2131493124;
        public static int push_serviceDown = 2131493127;
        public static int push_serviceRecovered = 2131493128;
        public static int push_diskLow = 2131493125;
        public static int push_restartLoop = 2131493126;
        public static int push_serviceUnknown = 2131493129;
        public static int common_notification_denied_message = 2131492960;
        public static int common_notification_denied_openSettings = 2131492961;
        public static int common_settings_account_name = 2131492966;
        public static int common_settings_account_loginId = 2131492965;
        public static int common_settings_account_email = 2131492964;
        public static int common_settings_account_org = 2131492967;

        public static int about_readOnly = 2131492864;

        public static int update_sectionTitle = 2131493187;
        public static int common_update_title = 2131493007;
        public static int common_update_check = 2131492999;
        public static int common_update_checking = 2131493000;
        public static int common_update_available = 2131492998;
        public static int common_update_upToDate = 2131493008;
        public static int common_update_ready = 2131493006;
        public static int common_update_failed = 2131493002;
        public static int common_update_current = 2131493001;
        public static int common_update_notify = 2131493003;
        public static int common_update_notify_hint = 2131493004;

        public static int common_update_autoDownload = 2131492996;
        public static int common_update_autoInstall = 2131492997;
        public static int common_update_openDownload = 2131493005;

        public static int settings_versionName = 2131493150;
        public static int settings_versionCode = 2131493149;
        public static int settings_autoInstall_hint = 2131493147;
        public static int settings_systemNotification_hint = 2131493148;

        public static int update_channel = 2131493173;
        public static int update_notify = 2131493184;
        public static int update_check = 2131493174;
        public static int update_checking = 2131493176;
        public static int update_available = 2131493172;
        public static int update_latest = 2131493183;
        public static int update_ready = 2131493185;
        public static int update_checkFailed = 2131493175;
        public static int update_downloading = 2131493178;
        public static int update_downloadFailed = 2131493177;
        public static int update_installRestart = 2131493182;
        public static int update_recheck = 2131493186;
        public static int update_autoDownload = 2131493170;
        public static int update_autoInstall = 2131493171;
        public static int update_install = 2131493179;
        public static int update_installPromptTitle = 2131493181;
        public static int update_installPromptBody = 2131493180;
        public static int failure_tooLarge = 2131493036;
        public static int failure_network = 2131493033;
        public static int failure_storage = 2131493035;
        public static int failure_hash = 2131493030;
        public static int failure_signature = 2131493034;
        public static int failure_installPermission = 2131493031;
        public static int failure_launch = 2131493032;

        public static int project_id = 2131493123;
        public static int gcm_defaultSenderId = 2131493040;
        public static int google_storage_bucket = 2131493044;
        public static int google_api_key = 2131493041;
        public static int google_app_id = 2131493042;

        public static int google_crash_reporting_api_key = 2131493043;

        public static int common_support_form_title = 2131492993;
        public static int common_support_form_kind = 2131492986;
        public static int common_support_form_kind_bug = 2131492987;
        public static int common_support_form_kind_suggestion = 2131492988;
        public static int common_support_form_message = 2131492989;
        public static int common_support_form_message_hint = 2131492990;
        public static int common_support_form_attach = 2131492983;
        public static int common_support_form_autoInfo = 2131492984;
        public static int common_support_form_send = 2131492991;
        public static int common_support_form_sent = 2131492992;
        public static int common_support_form_failed = 2131492985;
        public static int common_support_title = 2131492995;
        public static int common_support_report = 2131492994;
        public static int common_about_title = 2131492913;
        public static int common_about_licenses = 2131492911;
        public static int common_about_privacy = 2131492912;
        public static int common_about_version = 2131492914;
        public static int report_hint = 2131493141;
        public static int report_attachPreview = 2131493133;
        public static int report_attachRemove = 2131493135;
        public static int report_attachError = 2131493132;
        public static int report_sending = 2131493142;
        public static int report_attachPrivacy = 2131493134;
        public static int report_close = 2131493136;
        public static int report_errorNeedLogin = 2131493138;
        public static int report_errorForbidden = 2131493137;
        public static int report_errorRejected = 2131493140;
        public static int report_errorRateLimited = 2131493139;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131099677;
        public static int ic_launcher_foreground = 2131099678;
        public static int ic_launcher_monochrome = 2131099679;
        public static int ic_status_ok = 2131099685;
        public static int ic_status_attention = 2131099680;
        public static int ic_status_danger = 2131099683;
        public static int ic_status_unknown = 2131099686;
        public static int ic_status_auth = 2131099681;
        public static int ic_status_offline = 2131099684;
        public static int ic_status_bad = 2131099682;
        public static int ic_back = 2131099670;
        public static int ic_tab_events = 2131099687;
        public static int ic_tab_home = 2131099688;
        public static int ic_tab_settings = 2131099689;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class style {
        private style() {}
        public static int Theme_EvoMonitor = 2131558409;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;
        public static int network_security_config = 2131689474;
        public static int update_paths = 2131689475;
    }
}
