package com.fenravik.netcheck;

/**
 * Resource references.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int logo = 0x7F050006;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7F090000;
        public static int ic_launcher_round = 0x7F090001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7F0A0001;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_FenraVikNetCheck = 0x7F0B0008;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7F0D0000;
        public static int network_security_config = 0x7F0D0001;
    }
}
