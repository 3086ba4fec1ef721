package com.jalnolia.gateway;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_layout = 2131427370;

        private layout() {}
    }

    public static final class id {
        public static int btnUnlink = 2131230785;
        public static int btnValidateRuc = 2131230786;
        public static int btnVincular = 2131230787;
        public static int etCodigo = 2131230805;
        public static int etNumero = 2131230806;
        public static int etRuc = 2131230807;
        public static int sectionBinding = 2131230857;
        public static int sectionStatus = 2131230858;
        public static int sectionStep1 = 2131230859;
        public static int sectionStep2 = 2131230860;
        public static int spPais = 2131230866;
        public static int tvBindingError = 2131230899;
        public static int tvDeviceInfo = 2131230900;
        public static int tvGatewayStatus = 2131230901;
        public static int tvLastSent = 2131230902;
        public static int tvNumeroDetectado = 2131230903;
        public static int tvRucError = 2131230904;
        public static int tvRucResult = 2131230905;
        public static int tvSentCount = 2131230906;
        public static int tvStatus = 2131230907;
        public static int widget_count = 2131230917;
        public static int widget_root = 2131230918;
        public static int widget_subtitle = 2131230919;
        public static int widget_title = 2131230920;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {}
    }

    public static final class style {
        public static int Theme_SIGAGateway = 2131624202;

        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165277;
        public static int ic_launcher_foreground = 2131165278;
        public static int ic_notification = 2131165279;
        public static int input_bg = 2131165280;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class xml {
        public static int widget_info = 2131755008;

        private xml() {}
    }
}
