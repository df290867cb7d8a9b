package com.qualcomm.qti.qms.service.telemetry;

public final class R {
    public static final class color {
        public static final int colorAccent = 0x7f010000;
        public static final int colorBlue = 0x7f010001;
        public static final int colorLightGrey = 0x7f010002;
        public static final int colorPrimary = 0x7f010003;
        public static final int colorPrimaryDark = 0x7f010004;
    }
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int button_w_rounded_corners = 0x7f020001;
        public static final int notification_icon = 0x7f020002;
        public static final int top_border = 0x7f020003;
    }
    public static final class id {
        public static final int button_end = 0x7f030000;
        public static final int button_start = 0x7f030001;
        public static final int clear_data_button = 0x7f030002;
        public static final int clear_data_description = 0x7f030003;
        public static final int collection_preferences_title = 0x7f030004;
        public static final int preference_fragment = 0x7f030005;
        public static final int preference_text = 0x7f030006;
        public static final int preferences_clear_data = 0x7f030007;
        public static final int privacy_statement_body = 0x7f030008;
        public static final int privacy_statement_title = 0x7f030009;
        public static final int request_buttons = 0x7f03000a;
    }
    public static final class layout {
        public static final int collection_preference_activity = 0x7f040000;
        public static final int collection_request_activity = 0x7f040001;
    }
    public static final class string {
        public static final int actionable_collection_request = 0x7f050000;
        public static final int button_allow = 0x7f050001;
        public static final int button_clear_data = 0x7f050002;
        public static final int button_close = 0x7f050003;
        public static final int button_deny = 0x7f050004;
        public static final int clear_data_description = 0x7f050005;
        public static final int collection_information_text = 0x7f050006;
        public static final int collection_preference_switch_summary = 0x7f050007;
        public static final int collection_preference_title = 0x7f050008;
        public static final int notice_of_collection = 0x7f050009;
        public static final int notification_collection_more_details = 0x7f05000a;
        public static final int telemetry_app_name = 0x7f05000b;
    }
    public static final class style {
        public static final int AppTheme = 0x7f060000;
        public static final int BottomButtonTheme = 0x7f060001;
        public static final int FloatingButtonTheme = 0x7f060002;
    }
    public static final class xml {
        public static final int network_security_config = 0x7f070000;
    }
}
