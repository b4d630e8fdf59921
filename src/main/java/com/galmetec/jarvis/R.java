package com.galmetec.jarvis;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int bad = 2130837504;
        public static int card = 2130837505;
        public static int ev = 2130837517;
        public static int fuel = 2130837518;
        public static int gold = 2130837519;
        public static int gold_line = 2130837520;
        public static int gold_line_soft = 2130837521;
        public static int gold_soft = 2130837522;
        public static int ic_bg = 2130837523;
        public static int jarvis_bg = 2130837524;
        public static int jarvis_bg_2 = 2130837525;
        public static int jarvis_panel = 2130837526;
        public static int muted = 2130837527;
        public static int text = 2130837532;
        public static int text_2 = 2130837533;
    }

    public static final class drawable {
        private drawable() {}
        public static int badge_demo = 2130968576;
        public static int badge_linked = 2130968577;
        public static int badge_locked = 2130968578;
        public static int badge_unlocked = 2130968579;
        public static int bar_top = 2130968580;
        public static int btn_gold = 2130968581;
        public static int ic_launcher_foreground = 2130968603;
        public static int ic_lock_btn = 2130968604;
        public static int ic_refresh = 2130968605;
        public static int ic_refresh_btn = 2130968606;
        public static int ic_snow_btn = 2130968607;
        public static int ic_star = 2130968608;
        public static int ic_unlock_btn = 2130968609;
        public static int pbar_ev = 2130968622;
        public static int pbar_fuel = 2130968623;
        public static int widget_bg = 2130968624;
        public static int widget_bg_slim = 2130968625;
        public static int widget_btn = 2130968626;
        public static int widget_card = 2130968627;
        public static int widget_preview = 2130968628;
        public static int widget_preview_4x1 = 2130968629;
    }

    public static final class id {
        private id() {}
        public static int badge = 2131034154;
        public static int btnClimate = 2131034156;
        public static int btnLock = 2131034157;
        public static int btnTrunk = 2131034158;
        public static int btnUnlock = 2131034159;
        public static int evBar = 2131034163;
        public static int evLabel = 2131034164;
        public static int evPercent = 2131034165;
        public static int evRange = 2131034166;
        public static int ev_card = 2131034167;
        public static int fuelBar = 2131034169;
        public static int fuelLabel = 2131034170;
        public static int fuelPercent = 2131034171;
        public static int fuelRange = 2131034172;
        public static int fuel_card = 2131034173;
        public static int loadBar = 2131034182;
        public static int offlinePanel = 2131034188;
        public static int refresh = 2131034189;
        public static int retry = 2131034190;
        public static int root = 2131034193;
        public static int slim_badge = 2131034194;
        public static int slim_climate = 2131034195;
        public static int slim_ev = 2131034196;
        public static int slim_fuel = 2131034197;
        public static int slim_lock = 2131034198;
        public static int slim_refresh = 2131034199;
        public static int slim_root = 2131034200;
        public static int slim_star = 2131034201;
        public static int slim_status = 2131034202;
        public static int slim_title = 2131034203;
        public static int slim_unlock = 2131034204;
        public static int star = 2131034206;
        public static int title = 2131034218;
        public static int updated = 2131034219;
        public static int web = 2131034220;
        public static int widget_root = 2131034222;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131165184;
        public static int widget_jarvis = 2131165192;
        public static int widget_galmetec_4x1 = 2131165193;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296256;
        public static int hint_need_link = 2131296275;
        public static int offline_msg = 2131296276;
        public static int offline_title = 2131296277;
        public static int retry = 2131296278;
        public static int sc_climate_off = 2131296279;
        public static int sc_climate_on = 2131296280;
        public static int sc_find_car = 2131296281;
        public static int sc_flash = 2131296282;
        public static int sc_lock = 2131296283;
        public static int sc_seat_driver_heat = 2131296284;
        public static int sc_trunk_close = 2131296285;
        public static int sc_trunk_open = 2131296286;
        public static int sc_unlock = 2131296287;
        public static int sc_wheel_heat = 2131296288;
        public static int sc_windows_close = 2131296289;
        public static int voice_mic_denied = 2131296291;
        public static int widget_desc = 2131296292;
        public static int widget_desc_4x1 = 2131296293;
        public static int widget_name = 2131296294;
        public static int widget_name_4x1 = 2131296295;
        public static int widget_name_4x2 = 2131296296;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
        public static int OfflineButton = 2131361793;
        public static int Theme_VoiceAction = 2131361799;
    }

    public static final class xml {
        private xml() {}
        public static int appwidget_info_4x1 = 2131492864;
        public static int jarvis_widget_info = 2131492865;
        public static int shortcuts = 2131492866;
    }
}
