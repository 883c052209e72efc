package br.com.bravitro;

public final class R {
    private R() { }

    public static final class drawable {
        public static int app_icon = 0x7f060001;
        public static int tv_banner = 0x7f0600b2;

        private drawable() { }
    }

    public static final class style {
        public static int Theme_BraviTro = 0x7f0d002a;
        public static int Theme_BraviTro_Base = 0x7f0d002b;

        private style() { }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0000;

        private xml() { }
    }
}
