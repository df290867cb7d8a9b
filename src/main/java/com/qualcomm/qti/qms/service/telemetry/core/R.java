package com.qualcomm.qti.qms.service.telemetry.core;

/**
 * This class contains static references for the resources used by the telemetry core service.
 */
public final class R
{
    public static final class drawable
    {
        public static final int app_icon                   = 0x7f020000;
        public static final int notification_icon          = 0x7f020002;
    }
    public static final class string
    {
        public static final int actionable_collection_request           = 0x7f040000;
        public static final int button_allow                            = 0x7f040001;
        public static final int button_clear_data                       = 0x7f040002;
        public static final int button_close                            = 0x7f040003;
        public static final int button_deny                             = 0x7f040004;
        public static final int clear_data_description                  = 0x7f040005;
        public static final int collection_information_text             = 0x7f040006;
        public static final int collection_preference_switch_summary    = 0x7f040007;
        public static final int collection_preference_title             = 0x7f040008;
        public static final int notice_of_collection                    = 0x7f040009;
        public static final int notification_collection_more_details    = 0x7f04000a;
        public static final int telemetry_app_name                      = 0x7f04000b;
    }
}
