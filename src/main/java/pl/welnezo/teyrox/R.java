package pl.welnezo.teyrox;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int glow_float = 2130771997;
        public static int pulse_scale = 2130772013;
    }

    public static final class color {
        private color() {}
        public static int black = 2131099681;
        public static int bottom_nav_color = 2131099682;
        public static int bottom_nav_glass = 2131099683;
        public static int chip_bg = 2131099698;
        public static int eq_progress_tint = 2131099741;
        public static int glass_card_bg = 2131099754;
        public static int midnight_primary = 2131100353;
        public static int purple_200 = 2131100420;
        public static int purple_500 = 2131100421;
        public static int purple_700 = 2131100422;
        public static int switch_thumb_color = 2131100429;
        public static int switch_track_color = 2131100436;
        public static int teal_200 = 2131100437;
        public static int teal_700 = 2131100438;
        public static int white = 2131100441;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_app_gradient = 2131230842;
        public static int bg_bottom_nav = 2131230843;
        public static int bg_control_button = 2131230844;
        public static int bg_day_tab = 2131230845;
        public static int bg_effect_button = 2131230846;
        public static int bg_frequency_curve = 2131230847;
        public static int bg_glow_blue = 2131230848;
        public static int bg_glow_pink = 2131230849;
        public static int bg_input_translucent = 2131230850;
        public static int bg_live_dot = 2131230851;
        public static int bg_quick_chip = 2131230852;
        public static int bg_spinner_eq = 2131230853;
        public static int bg_visualizer_bar = 2131230854;
        public static int bg_visualizer_container = 2131230855;
        public static int bg_volume_progress = 2131230856;
        public static int button_quality_selector = 2131230865;
        public static int card_background = 2131230866;
        public static int channel_badge_edm = 2131230867;
        public static int channel_badge_main = 2131230868;
        public static int date_badge = 2131230869;
        public static int gradient_edm = 2131230954;
        public static int gradient_main = 2131230955;
        public static int gradient_player = 2131230956;
        public static int ic_facebook = 2131230966;
        public static int ic_launcher_background = 2131230968;
        public static int ic_launcher_foreground = 2131230969;
        public static int ic_launcher_monochrome = 2131230970;
        public static int ic_web = 2131230979;
        public static int ic_youtube = 2131230980;
        public static int logo_welnezo = 2131230981;
    }

    public static final class id {
        private id() {}
        public static int bottomNavigation = 2131361887;
        public static int btnFacebook = 2131361892;
        public static int btnQuality1 = 2131361893;
        public static int btnQuality2 = 2131361894;
        public static int btnQuality3 = 2131361895;
        public static int btnQuality4 = 2131361896;
        public static int btnSendGreeting = 2131361897;
        public static int btnStart = 2131361898;
        public static int btnStop = 2131361899;
        public static int btnWebsite = 2131361900;
        public static int btnYoutube = 2131361901;
        public static int cardEdmChannelInfo = 2131361907;
        public static int cardGreetings = 2131361908;
        public static int cardMainChannelInfo = 2131361909;
        public static int cardSchedule = 2131361910;
        public static int etContent = 2131361989;
        public static int etSignature = 2131361990;
        public static int fabPlayPauseEdm = 2131362043;
        public static int fabPlayPauseMain = 2131362044;
        public static int glowBlue = 2131362068;
        public static int glowPink = 2131362069;
        public static int ivAvatar = 2131362098;
        public static int ivDjAvatar = 2131362099;
        public static int ivEdmDjAvatar = 2131362100;
        public static int ivLogo = 2131362101;
        public static int ivMainDjAvatar = 2131362102;
        public static int knobBass = 2131362105;
        public static int knobTreble = 2131362106;
        public static int layoutDayTabs = 2131362109;
        public static int layoutEqBands = 2131362110;
        public static int layoutQualityButtons = 2131362111;
        public static int layoutSocialLinks = 2131362112;
        public static int mainPlayerContent = 2131362122;
        public static int mainPlayerLayout = 2131362123;
        public static int nav_equalizer = 2131362185;
        public static int nav_greetings = 2131362186;
        public static int nav_player = 2131362187;
        public static int nav_schedule = 2131362188;
        public static int nav_team = 2131362189;
        public static int playerCard = 2131362241;
        public static int playerCardContent = 2131362242;
        public static int rbEdm = 2131362251;
        public static int rbMain = 2131362252;
        public static int recyclerSchedule = 2131362254;
        public static int recyclerViewTeam = 2131362255;
        public static int rgChannel = 2131362258;
        public static int spinnerEqPreset = 2131362306;
        public static int switchEqualizer = 2131362330;
        public static int tabCzwartek = 2131362331;
        public static int tabNiedziela = 2131362333;
        public static int tabPiatek = 2131362334;
        public static int tabPoniedzialek = 2131362335;
        public static int tabSobota = 2131362336;
        public static int tabSroda = 2131362337;
        public static int tabWtorek = 2131362338;
        public static int teamCard = 2131362352;
        public static int tilContent = 2131362370;
        public static int tilSignature = 2131362371;
        public static int tvBassValue = 2131362388;
        public static int tvChannel = 2131362389;
        public static int tvDate = 2131362390;
        public static int tvDj = 2131362391;
        public static int tvDjName = 2131362392;
        public static int tvEdmDjName = 2131362393;
        public static int tvEdmNowPlaying = 2131362394;
        public static int tvEdmStatus = 2131362395;
        public static int tvGreetingsHeading = 2131362396;
        public static int tvNowPlaying = 2131362397;
        public static int tvQualityLabel = 2131362398;
        public static int tvResult = 2131362399;
        public static int tvScheduleError = 2131362400;
        public static int tvScheduleHeading = 2131362401;
        public static int tvSelectedDayTitle = 2131362402;
        public static int tvShow = 2131362403;
        public static int tvStatus = 2131362404;
        public static int tvTeamError = 2131362405;
        public static int tvTeamHeading = 2131362406;
        public static int tvTime = 2131362407;
        public static int tvTrebleValue = 2131362408;
        public static int viewPager = 2131362416;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428;
        public static int fragment_equalizer = 2131558455;
        public static int fragment_greetings = 2131558456;
        public static int fragment_schedule = 2131558457;
        public static int fragment_team = 2131558458;
        public static int item_schedule = 2131558461;
        public static int item_team_member = 2131558462;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_navigation_menu = 2131689472;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131886108;
        public static int status_buffering = 2131886308;
        public static int status_paused = 2131886309;
        public static int status_playing = 2131886310;
        public static int status_stopped = 2131886311;
        public static int volume_label = 2131886312;
    }

    public static final class style {
        private style() {}
        public static int Theme_Rejdisjo = 2131952278;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082690;
    }
}
