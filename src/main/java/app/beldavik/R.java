package app.beldavik;

public final class R {

    private R() {
    }

    /** {@code R.string.*}. */
    public static final class string {
        private string() {
        }

        public static int add_intro = 0x7f10001b;
        public static int add_server = 0x7f10001c;
        public static int add_title = 0x7f10001d;
        public static int app_name = 0x7f10001f;
        public static int back = 0x7f100021;
        public static int bot_detail = 0x7f100022;
        public static int bot_name_15m = 0x7f100023;
        public static int bot_name_5m = 0x7f100024;
        public static int bot_name_5m_v1 = 0x7f100025;
        public static int bot_name_5m_v2 = 0x7f100026;
        public static int cancel = 0x7f100034;
        public static int card_failed_text = 0x7f100035;
        public static int card_failed_title = 0x7f100036;
        public static int card_install_text = 0x7f100037;
        public static int card_install_title = 0x7f100038;
        public static int card_more_text = 0x7f100039;
        public static int card_more_title = 0x7f10003a;
        public static int card_running_text = 0x7f10003b;
        public static int card_running_title = 0x7f10003c;
        public static int check_admin = 0x7f100040;
        public static int check_admin_no = 0x7f100041;
        public static int check_admin_root = 0x7f100042;
        public static int check_admin_sudo = 0x7f100043;
        public static int check_cpu = 0x7f100044;
        public static int check_cpu_other = 0x7f100045;
        public static int check_disk = 0x7f100046;
        public static int check_disk_full = 0x7f100047;
        public static int check_disk_ok = 0x7f100048;
        public static int check_disk_tight = 0x7f100049;
        public static int check_heading = 0x7f10004a;
        public static int check_location = 0x7f10004b;
        public static int check_location_elsewhere = 0x7f10004c;
        public static int check_location_ie = 0x7f10004d;
        public static int check_location_unknown = 0x7f10004e;
        public static int check_memory = 0x7f10004f;
        public static int check_memory_low = 0x7f100050;
        public static int check_service = 0x7f100051;
        public static int check_service_none = 0x7f100052;
        public static int check_specs = 0x7f100053;
        public static int check_specs_ok = 0x7f100054;
        public static int check_system = 0x7f100055;
        public static int check_system_old = 0x7f100056;
        public static int check_system_other = 0x7f100057;
        public static int check_system_untested = 0x7f100058;
        public static int connect = 0x7f10005a;
        public static int done_button = 0x7f10005b;
        public static int done_notice = 0x7f10005c;
        public static int done_text = 0x7f10005d;
        public static int done_title = 0x7f10005e;
        public static int done_warn_text = 0x7f10005f;
        public static int done_warn_title = 0x7f100060;
        public static int err_auth = 0x7f100061;
        public static int err_changed = 0x7f100062;
        public static int err_generic = 0x7f100063;
        public static int err_host_required = 0x7f100064;
        public static int err_key_auth = 0x7f100065;
        public static int err_key_lost = 0x7f100066;
        public static int err_network = 0x7f100067;
        public static int err_no_ssh_algo = 0x7f100068;
        public static int err_password_required = 0x7f100069;
        public static int fail_bot = 0x7f10006f;
        public static int fail_bot_plain = 0x7f100070;
        public static int fail_checksum = 0x7f100071;
        public static int fail_died = 0x7f100072;
        public static int fail_retry_note = 0x7f100073;
        public static int fail_start = 0x7f100074;
        public static int fail_tar = 0x7f100075;
        public static int fail_title = 0x7f100076;
        public static int field_host = 0x7f100077;
        public static int field_name = 0x7f100078;
        public static int field_password = 0x7f100079;
        public static int field_port = 0x7f10007a;
        public static int field_user = 0x7f10007b;
        public static int fp_message = 0x7f10007c;
        public static int fp_title = 0x7f10007d;
        public static int go_on = 0x7f10007e;
        public static int install_blocked = 0x7f100081;
        public static int install_bots = 0x7f100082;
        public static int install_checking = 0x7f100083;
        public static int install_continue = 0x7f100084;
        public static int install_keep = 0x7f100085;
        public static int install_recheck = 0x7f100086;
        public static int install_reconnecting = 0x7f100087;
        public static int install_start = 0x7f100088;
        public static int install_title = 0x7f100089;
        public static int install_view = 0x7f10008a;
        public static int install_working = 0x7f10008b;
        public static int log_hide = 0x7f10008d;
        public static int log_show = 0x7f10008e;
        public static int main_empty = 0x7f10009f;
        public static int main_footnote = 0x7f1000a0;
        public static int main_hint = 0x7f1000a1;
        public static int main_subtitle = 0x7f1000a2;
        public static int open_panel = 0x7f1000f7;
        public static int panel_connecting = 0x7f1000f8;
        public static int panel_failed = 0x7f1000f9;
        public static int panel_not_started = 0x7f1000fa;
        public static int plan_foreign = 0x7f100100;
        public static int plan_heading = 0x7f100101;
        public static int plan_item = 0x7f100102;
        public static int plan_note = 0x7f100103;
        public static int plan_nothing = 0x7f100104;
        public static int refresh = 0x7f100105;
        public static int remove = 0x7f100106;
        public static int remove_message = 0x7f100107;
        public static int remove_title = 0x7f100108;
        public static int retry = 0x7f100109;
        public static int server_address = 0x7f10010e;
        public static int server_connecting = 0x7f10010f;
        public static int server_no_bots = 0x7f100110;
        public static int server_working = 0x7f100111;
        public static int setup_step = 0x7f100112;
        public static int setup_summary = 0x7f100113;
        public static int start = 0x7f100116;
        public static int state_no_service = 0x7f100117;
        public static int state_running = 0x7f100118;
        public static int state_stopped = 0x7f100119;
        public static int step_bot = 0x7f10011b;
        public static int step_count = 0x7f10011c;
        public static int step_key = 0x7f10011d;
        public static int step_login = 0x7f10011e;
        public static int step_percent = 0x7f10011f;
        public static int step_probe = 0x7f100120;
        public static int step_skipped_foreign = 0x7f100121;
        public static int step_skipped_installed = 0x7f100122;
        public static int step_unpack = 0x7f100123;
        public static int step_upload = 0x7f100124;
        public static int step_verify = 0x7f100125;
        public static int step_wheels = 0x7f100126;
        public static int step_wheels_later = 0x7f100127;
        public static int steps_heading = 0x7f100128;
        public static int stop = 0x7f100129;
        public static int stop_message = 0x7f10012a;
        public static int stop_title = 0x7f10012b;
    }

    /** {@code R.layout.*}. */
    public static final class layout {
        private layout() {
        }

        public static int activity_add_server = 0x7f0c001c;
        public static int activity_install = 0x7f0c001d;
        public static int activity_main = 0x7f0c001e;
        public static int activity_panel = 0x7f0c001f;
        public static int activity_server = 0x7f0c0020;
        public static int item_bot = 0x7f0c0033;
        public static int item_row = 0x7f0c0034;
    }

    /** {@code R.id.*}. */
    public static final class id {
        private id() {
        }

        public static int action = 0x7f090030;
        public static int add = 0x7f090044;
        public static int address = 0x7f090045;
        public static int bar = 0x7f090053;
        public static int botDetail = 0x7f090059;
        public static int botName = 0x7f09005a;
        public static int botState = 0x7f09005b;
        public static int bots = 0x7f09005c;
        public static int busy = 0x7f09005f;
        public static int checkSection = 0x7f090069;
        public static int checks = 0x7f09006c;
        public static int close = 0x7f090073;
        public static int connect = 0x7f090077;
        public static int empty = 0x7f0900a4;
        public static int hint = 0x7f0900c7;
        public static int host = 0x7f0900cb;
        public static int hostLayout = 0x7f0900cc;
        public static int installButton = 0x7f0900d5;
        public static int installCard = 0x7f0900d6;
        public static int installText = 0x7f0900d7;
        public static int installTitle = 0x7f0900d8;
        public static int keepNote = 0x7f0900df;
        public static int list = 0x7f0900e8;
        public static int log = 0x7f0900eb;
        public static int logToggle = 0x7f0900ec;
        public static int message = 0x7f090106;
        public static int name = 0x7f090128;
        public static int open = 0x7f090139;
        public static int overlay = 0x7f09014a;
        public static int password = 0x7f090151;
        public static int passwordLayout = 0x7f090152;
        public static int planList = 0x7f090159;
        public static int planNote = 0x7f09015a;
        public static int port = 0x7f09015b;
        public static int progress = 0x7f09015f;
        public static int refresh = 0x7f090165;
        public static int resultCard = 0x7f090167;
        public static int resultList = 0x7f090168;
        public static int resultNote = 0x7f090169;
        public static int resultText = 0x7f09016a;
        public static int resultTitle = 0x7f09016b;
        public static int retry = 0x7f09016c;
        public static int root = 0x7f090172;
        public static int rowDetail = 0x7f090174;
        public static int rowIcon = 0x7f090175;
        public static int rowSpin = 0x7f090176;
        public static int rowTitle = 0x7f090177;
        public static int scroll = 0x7f09017e;
        public static int secondary = 0x7f09018d;
        public static int spinner = 0x7f09019e;
        public static int status = 0x7f0901ae;
        public static int stepSection = 0x7f0901af;
        public static int steps = 0x7f0901b0;
        public static int toggle = 0x7f0901d7;
        public static int user = 0x7f0901eb;
        public static int web = 0x7f0901f3;
    }

    /** {@code R.drawable.*}. */
    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f080090;
    }

    /** {@code R.mipmap.*}. */
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
    }

    /** {@code R.color.*}. */
    public static final class color {
        private color() {
        }

        public static int brand = 0x7f060021;
        public static int icon_background = 0x7f060060;
        public static int ok = 0x7f0602f1;
        public static int on_brand = 0x7f0602f2;
        public static int warn = 0x7f060309;
    }

    /** {@code R.plurals.*}. */
    public static final class plurals {
        private plurals() {
        }

        public static int server_found = 0x7f0f0001;
    }

    /** {@code R.array.*}. */
    public static final class array {
        private array() {
        }

        public static int setup_steps = 0x7f030000;
    }

    /** {@code R.style.*}. */
    public static final class style {
        private style() {
        }

        public static int Theme_BeldaVik = 0x7f110274;
    }

    /** {@code R.xml.*}. */
    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f130000;
        public static int network_security_config = 0x7f130001;
    }
}
