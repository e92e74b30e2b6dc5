package eu.lanlevik.monolith;

public final class R {

    private R() {
    }

    public static final class anim {

        public static int window_hold = 2130771968;

        private anim() {
        }
    }

    public static final class color {

        public static int card = 2130903044;

        public static int charcoal = 2130903045;

        public static int dim = 2130903046;

        public static int error_red = 2130903047;

        public static int head_chip_second = 2130903048;

        public static int head_cream = 2130903049;

        public static int head_gear_bg = 2130903050;

        public static int head_gear_line = 2130903051;

        public static int head_gold = 2130903052;

        public static int head_halo = 2130903053;

        public static int head_ink = 2130903054;

        public static int head_later = 2130903055;

        public static int head_muted = 2130903056;

        public static int head_rail = 2130903057;

        public static int head_red = 2130903058;

        public static int head_red_deep = 2130903059;

        public static int head_red_hi = 2130903060;

        public static int head_second = 2130903061;

        public static int head_slate = 2130903062;

        public static int head_texts_bg = 2130903063;

        public static int ic_launcher_background = 2130903064;

        public static int line = 2130903065;

        public static int monolith_red = 2130903066;

        public static int monolith_red_dark = 2130903067;

        public static int ok_green = 2130903070;

        public static int lanlevik_orange = 2130903071;

        public static int slate = 2130903072;

        public static int slate_pressed = 2130903073;

        public static int text_muted = 2130903074;

        public static int toast_bg = 2130903075;

        public static int warn_amber = 2130903076;

        public static int white = 2130903077;

        private color() {
        }
    }

    public static final class dimen {

        public static int button_height = 2130968576;

        public static int corner = 2130968584;

        public static int text_body = 2130968600;

        public static int text_button = 2130968601;

        public static int text_label = 2130968602;

        public static int text_title = 2130968603;

        private dimen() {
        }
    }

    public static final class drawable {

        public static int bg_button_primary = 2131034112;

        public static int bg_button_secondary = 2131034113;

        public static int bg_card = 2131034114;

        public static int bg_choice = 2131034115;

        public static int bg_edit = 2131034116;

        public static int bg_gear = 2131034117;

        public static int bg_stop = 2131034118;

        public static int bg_toast = 2131034119;

        public static int dot = 2131034120;

        public static int ic_head_arrows = 2131034127;

        public static int ic_head_speaker = 2131034128;

        public static int ic_stat_monolith = 2131034129;

        public static int ic_stop_square = 2131034130;

        private drawable() {
        }
    }

    public static final class id {

        public static int announceDown = 2131099686;

        public static int announceUp = 2131099687;

        public static int announceValue = 2131099688;

        public static int appStatus = 2131099689;

        public static int autoOff = 2131099691;

        public static int autoOn = 2131099692;

        public static int btnCharge = 2131099694;

        public static int btnClose = 2131099695;

        public static int btnCloud = 2131099696;

        public static int btnGear = 2131099697;

        public static int btnGo = 2131099698;

        public static int btnHome = 2131099699;

        public static int btnLan = 2131099700;

        public static int btnMaps = 2131099701;

        public static int btnNo = 2131099702;

        public static int btnPeek = 2131099703;

        public static int btnPrimary = 2131099704;

        public static int btnQuit = 2131099705;

        public static int btnSave = 2131099706;

        public static int btnSecondary = 2131099707;

        public static int btnSettings = 2131099708;

        public static int btnSettingsBack = 2131099709;

        public static int btnSoundTest = 2131099710;

        public static int btnStart = 2131099711;

        public static int btnStartBack = 2131099712;

        public static int btnStop = 2131099713;

        public static int btnStopPin = 2131099714;

        public static int btnStopTour = 2131099715;

        public static int btnSync = 2131099716;

        public static int btnUpdate = 2131099717;

        public static int btnYes = 2131099718;

        public static int confirm = 2131099720;

        public static int confirmText = 2131099721;

        public static int contentHost = 2131099722;

        public static int delayDown = 2131099723;

        public static int delayUp = 2131099724;

        public static int delayValue = 2131099725;

        public static int disp0 = 2131099727;

        public static int disp1 = 2131099728;

        public static int dispAuto = 2131099729;

        public static int editCode = 2131099730;

        public static int editPin = 2131099731;

        public static int editServer = 2131099732;

        public static int gearBox = 2131099735;

        public static int k0 = 2131099741;

        public static int k1 = 2131099742;

        public static int k2 = 2131099743;

        public static int k3 = 2131099744;

        public static int k4 = 2131099745;

        public static int k5 = 2131099746;

        public static int k6 = 2131099747;

        public static int k7 = 2131099748;

        public static int k8 = 2131099749;

        public static int k9 = 2131099750;

        public static int kBack = 2131099751;

        public static int kCancel = 2131099752;

        public static int labWarning = 2131099753;

        public static int langButtons = 2131099754;

        public static int logText = 2131099757;

        public static int menu = 2131099758;

        public static int message = 2131099759;

        public static int operator = 2131099764;

        public static int pin = 2131099765;

        public static int pinDots = 2131099766;

        public static int pinMessage = 2131099767;

        public static int pinStatus = 2131099768;

        public static int root = 2131099771;

        public static int screenStatus = 2131099772;

        public static int settings = 2131099773;

        public static int settingsMessage = 2131099774;

        public static int settingsScroll = 2131099775;

        public static int shopper = 2131099776;

        public static int start = 2131099777;

        public static int startRoute = 2131099778;

        public static int startWarning = 2131099779;

        public static int statusDot = 2131099780;

        public static int syncStatus = 2131099781;

        public static int toast = 2131099799;

        public static int tourStatus = 2131099800;

        public static int volNormal = 2131099802;

        public static int volOff = 2131099803;

        public static int volQuiet = 2131099804;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_kiosk = 2131230720;

        public static int panel_confirm = 2131230730;

        public static int panel_menu = 2131230731;

        public static int panel_pin = 2131230732;

        public static int panel_settings = 2131230733;

        public static int panel_start = 2131230734;

        public static int window_main = 2131230735;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131296256;

        public static int ic_launcher_foreground = 2131296257;

        public static int ic_launcher_monochrome = 2131296258;

        public static int ic_launcher_round = 2131296259;

        private mipmap() {
        }
    }

    public static final class raw {

        public static int isrg_root_x1 = 2131361792;

        private raw() {
        }
    }

    public static final class string {

        public static int announce_delay_hint = 2131427328;

        public static int announce_down = 2131427329;

        public static int announce_up = 2131427330;

        public static int announce_volume_hint = 2131427331;

        public static int app_line = 2131427332;

        public static int app_line_update = 2131427333;

        public static int app_name = 2131427334;

        public static int btn_back = 2131427335;

        public static int btn_charge = 2131427336;

        public static int btn_charge_done = 2131427337;

        public static int btn_charge_yes = 2131427338;

        public static int btn_cloud = 2131427339;

        public static int btn_go = 2131427340;

        public static int btn_grant = 2131427341;

        public static int btn_home = 2131427342;

        public static int btn_home_yes = 2131427343;

        public static int btn_lan = 2131427344;

        public static int btn_maps = 2131427345;

        public static int btn_maps_yes = 2131427346;

        public static int btn_open_lab = 2131427347;

        public static int btn_peek = 2131427348;

        public static int btn_quit = 2131427349;

        public static int btn_quit_yes = 2131427350;

        public static int btn_save = 2131427351;

        public static int btn_settings = 2131427352;

        public static int btn_sound_test = 2131427353;

        public static int btn_start = 2131427354;

        public static int btn_start_anyway = 2131427355;

        public static int btn_stop_tour = 2131427356;

        public static int btn_sync = 2131427357;

        public static int btn_update = 2131427358;

        public static int bubble = 2131427359;

        public static int cancel = 2131427367;

        public static int channel = 2131427368;

        public static int charge_confirm = 2131427369;

        public static int charge_hint = 2131427370;

        public static int close = 2131427371;

        public static int code_cleared = 2131427372;

        public static int code_dropped = 2131427373;

        public static int code_hint = 2131427374;

        public static int code_hint_stored = 2131427375;

        public static int delay_down = 2131427376;

        public static int delay_up = 2131427377;

        public static int dinerbot_covered = 2131427378;

        public static int dinerbot_loop = 2131427379;

        public static int dinerbot_missing = 2131427380;

        public static int disp_0 = 2131427381;

        public static int disp_1 = 2131427382;

        public static int disp_auto = 2131427383;

        public static int gear = 2131427384;

        public static int home_confirm = 2131427385;

        public static int key_backspace = 2131427386;

        public static int kiosk_need_overlay = 2131427387;

        public static int kiosk_settings_missing = 2131427388;

        public static int lab_installed = 2131427389;

        public static int lab_running = 2131427390;

        public static int label_announce_delay = 2131427391;

        public static int label_announce_volume = 2131427392;

        public static int label_autostart = 2131427393;

        public static int label_code = 2131427394;

        public static int label_display = 2131427395;

        public static int label_log = 2131427396;

        public static int label_pin = 2131427397;

        public static int label_server = 2131427398;

        public static int label_volume = 2131427399;

        public static int lang_arrow = 2131427400;

        public static int maps_confirm = 2131427401;

        public static int maps_failed = 2131427402;

        public static int maps_missing = 2131427403;

        public static int menu_title = 2131427404;

        public static int minus = 2131427405;

        public static int net_interrupted = 2131427406;

        public static int net_no_connect = 2131427407;

        public static int net_ssl = 2131427408;

        public static int net_timeout = 2131427409;

        public static int net_unknown_host = 2131427410;

        public static int notif_text = 2131427411;

        public static int notif_title = 2131427412;

        public static int off = 2131427413;

        public static int on = 2131427414;

        public static int operator = 2131427415;

        public static int overlay_failed = 2131427416;

        public static int overlay_revoked = 2131427417;

        public static int peek_failed = 2131427418;

        public static int percent = 2131427419;

        public static int pin_empty = 2131427420;

        public static int pin_hint = 2131427421;

        public static int pin_invalid = 2131427422;

        public static int pin_locked = 2131427423;

        public static int pin_title = 2131427424;

        public static int pin_wrong = 2131427425;

        public static int plus = 2131427426;

        public static int quit_confirm = 2131427427;

        public static int quit_confirm_no_autostart = 2131427428;

        public static int screen_big = 2131427429;

        public static int screen_main = 2131427430;

        public static int screen_none = 2131427431;

        public static int screen_waiting = 2131427432;

        public static int seconds_short = 2131427433;

        public static int section_app = 2131427434;

        public static int section_content = 2131427435;

        public static int section_screen = 2131427436;

        public static int section_tour = 2131427437;

        public static int server_empty = 2131427438;

        public static int server_hint = 2131427439;

        public static int settings_saved = 2131427440;

        public static int settings_title = 2131427441;

        public static int sound_test_busy = 2131427442;

        public static int sound_test_clip = 2131427443;

        public static int sound_test_tone = 2131427444;

        public static int start_all = 2131427445;

        public static int start_langs = 2131427446;

        public static int start_no_content = 2131427447;

        public static int start_only = 2131427448;

        public static int start_route = 2131427449;

        public static int start_safety = 2131427450;

        public static int start_title = 2131427451;

        public static int status_downloading = 2131427453;

        public static int status_error = 2131427454;

        public static int status_none = 2131427455;

        public static int status_offline = 2131427456;

        public static int status_version = 2131427457;

        public static int stop_button = 2131427458;

        public static int sync_bad_code = 2131427459;

        public static int sync_bad_manifest = 2131427460;

        public static int sync_code_wait = 2131427461;

        public static int sync_download_failed = 2131427462;

        public static int sync_file_bad_wait = 2131427463;

        public static int sync_http = 2131427464;

        public static int sync_incomplete = 2131427465;

        public static int sync_line_downloading = 2131427466;

        public static int sync_line_error = 2131427467;

        public static int sync_line_none = 2131427468;

        public static int sync_line_offline = 2131427469;

        public static int sync_line_ok = 2131427470;

        public static int sync_no_space = 2131427471;

        public static int sync_nothing_published = 2131427472;

        public static int sync_requested = 2131427473;

        public static int tour_bad_url = 2131427474;

        public static int tour_busy = 2131427475;

        public static int tour_cancel_failed = 2131427476;

        public static int tour_home_busy = 2131427477;

        public static int tour_home_failed = 2131427478;

        public static int tour_home_forbidden = 2131427479;

        public static int tour_home_sent = 2131427480;

        public static int tour_http_404 = 2131427481;

        public static int tour_idle = 2131427482;

        public static int tour_no_answer = 2131427483;

        public static int tour_not_json = 2131427484;

        public static int tour_offline = 2131427485;

        public static int tour_start_failed = 2131427486;

        public static int tour_started = 2131427487;

        public static int tour_starting = 2131427488;

        public static int tour_stop_failed = 2131427489;

        public static int tour_stop_no_answer = 2131427490;

        public static int tour_stopped = 2131427491;

        public static int tour_unknown = 2131427492;

        public static int update_allow_unknown = 2131427493;

        public static int update_bad_file = 2131427494;

        public static int update_connecting = 2131427495;

        public static int update_failed = 2131427496;

        public static int update_installer = 2131427497;

        public static int update_latest = 2131427498;

        public static int update_no_installer = 2131427499;

        public static int update_no_space = 2131427500;

        public static int update_progress = 2131427501;

        public static int update_waiting = 2131427502;

        public static int update_wrong_package = 2131427503;

        public static int vol_normal = 2131427504;

        public static int vol_off = 2131427505;

        public static int vol_quiet = 2131427506;

        private string() {
        }
    }

    public static final class style {

        public static int Mono_Body = 2131492864;

        public static int Mono_Button = 2131492865;

        public static int Mono_Button_Choice = 2131492866;

        public static int Mono_Button_Primary = 2131492867;

        public static int Mono_Edit = 2131492868;

        public static int Mono_Key = 2131492869;

        public static int Mono_Label = 2131492870;

        public static int Mono_Title = 2131492871;

        public static int RaiseHoldAnimation = 2131492872;

        public static int Theme_Monolith = 2131492878;

        private style() {
        }
    }

    public static final class xml {

        public static int network_security_config = 2131623936;

        public static int update_paths = 2131623937;

        private xml() {
        }
    }
}
