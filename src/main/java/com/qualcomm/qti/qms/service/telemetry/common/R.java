package com.qualcomm.qti.qms.service.telemetry.common;

public final class R {
    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int notification_icon = 2130837506;
    }

    public static final class string {
        public static final int actionable_collection_request = 2131034112;
        public static final int button_allow = 2131034113;
        public static final int button_clear_data = 2131034114;
        public static final int button_close = 2131034115;
        public static final int button_deny = 2131034116;
        public static final int clear_data_description = 2131034117;
        public static final int collection_information_text = 2131034118;
        public static final int collection_preference_switch_summary = 2131034119;
        public static final int collection_preference_title = 2131034120;
        public static final int notice_of_collection = 2131034121;
        public static final int notification_collection_more_details = 2131034122;
        public static final int telemetry_app_name = 2131034123;
    }
}
