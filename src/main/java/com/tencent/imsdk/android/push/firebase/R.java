package com.tencent.imsdk.android.push.firebase;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131558452;
        public static final int default_web_client_id = 2131558505;
        public static final int firebase_database_url = 2131558511;
        public static final int gcm_defaultSenderId = 2131558518;
        public static final int google_api_key = 2131558519;
        public static final int google_app_id = 2131558520;
        public static final int google_crash_reporting_api_key = 2131558521;
        public static final int google_storage_bucket = 2131558522;
        public static final int project_id = 2131558576;

        private string() {
        }
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int notification_icon = 0x7f0800cb;
    }
}
