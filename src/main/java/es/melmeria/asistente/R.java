package es.melmeria.asistente;

public final class R {
    private R() {}

    public static final class drawable {
        public static int widget_background = 2131165293;
        public static int widget_button = 2131165294;
        public static int widget_button_light = 2131165295;
        public static int widget_calendar_background = 2131165296;
        private drawable() {}
    }

    public static final class id {
        public static int widget_balance = 2131230898;
        public static int widget_calendar_button = 2131230899;
        public static int widget_calendar_month = 2131230900;
        public static int widget_calendar_next = 2131230901;
        public static int widget_calendar_previous = 2131230902;
        public static int widget_calendar_root = 2131230903;
        public static int widget_calendar_status = 2131230904;
        public static int widget_config_save = 2131230905;
        public static int widget_day_1 = 2131230906;
        public static int widget_day_10 = 2131230907;
        public static int widget_day_11 = 2131230908;
        public static int widget_day_12 = 2131230909;
        public static int widget_day_13 = 2131230910;
        public static int widget_day_14 = 2131230911;
        public static int widget_day_15 = 2131230912;
        public static int widget_day_16 = 2131230913;
        public static int widget_day_17 = 2131230914;
        public static int widget_day_18 = 2131230915;
        public static int widget_day_19 = 2131230916;
        public static int widget_day_2 = 2131230917;
        public static int widget_day_20 = 2131230918;
        public static int widget_day_21 = 2131230919;
        public static int widget_day_22 = 2131230920;
        public static int widget_day_23 = 2131230921;
        public static int widget_day_24 = 2131230922;
        public static int widget_day_25 = 2131230923;
        public static int widget_day_26 = 2131230924;
        public static int widget_day_27 = 2131230925;
        public static int widget_day_28 = 2131230926;
        public static int widget_day_29 = 2131230927;
        public static int widget_day_3 = 2131230928;
        public static int widget_day_30 = 2131230929;
        public static int widget_day_31 = 2131230930;
        public static int widget_day_32 = 2131230931;
        public static int widget_day_33 = 2131230932;
        public static int widget_day_34 = 2131230933;
        public static int widget_day_35 = 2131230934;
        public static int widget_day_36 = 2131230935;
        public static int widget_day_37 = 2131230936;
        public static int widget_day_38 = 2131230937;
        public static int widget_day_39 = 2131230938;
        public static int widget_day_4 = 2131230939;
        public static int widget_day_40 = 2131230940;
        public static int widget_day_41 = 2131230941;
        public static int widget_day_42 = 2131230942;
        public static int widget_day_5 = 2131230943;
        public static int widget_day_6 = 2131230944;
        public static int widget_day_7 = 2131230945;
        public static int widget_day_8 = 2131230946;
        public static int widget_day_9 = 2131230947;
        public static int widget_home_root = 2131230948;
        public static int widget_home_status = 2131230949;
        public static int widget_home_subtitle = 2131230950;
        public static int widget_home_title = 2131230951;
        public static int widget_next_event = 2131230952;
        public static int widget_open_calendar = 2131230953;
        public static int widget_open_finances = 2131230954;
        public static int widget_shopping_check = 2131230955;
        public static int widget_shopping_empty = 2131230956;
        public static int widget_shopping_item_root = 2131230957;
        public static int widget_shopping_list = 2131230958;
        public static int widget_shopping_name = 2131230959;
        public static int widget_tasks = 2131230960;
        public static int widget_type_calendar = 2131230961;
        public static int widget_type_finances = 2131230962;
        public static int widget_type_group = 2131230963;
        public static int widget_type_shopping = 2131230964;
        public static int widget_type_sports = 2131230965;
        public static int widget_type_summary = 2131230966;
        private id() {}
    }

    public static final class layout {
        public static int widget_calendar = 2131427369;
        public static int widget_config = 2131427370;
        public static int widget_home = 2131427371;
        public static int widget_shopping_item = 2131427372;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_MiAsistente = 2131624202;
        public static int WidgetDay = 2131624287;
        public static int WidgetWeekday = 2131624288;
        private style() {}
    }

    public static final class xml {
        public static int calendar_widget_info = 2131755008;
        public static int home_widget_info = 2131755009;
        private xml() {}
    }
}
