package com.tencent.imsdk.android.push.firebase;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int default_web_client_id = 0x7f0d0066;

        public static final int firebase_database_url = 0x7f0d006c;

        public static final int gcm_defaultSenderId = 0x7f0d0073;

        public static final int google_api_key = 0x7f0d0074;

        public static final int google_app_id = 0x7f0d0075;

        public static final int google_crash_reporting_api_key = 0x7f0d0076;

        public static final int google_storage_bucket = 0x7f0d0077;

    }

    public static final class drawable {

        private drawable() {
        }

        public static final int notification_icon = 0x7f0800cb;
    }
}
