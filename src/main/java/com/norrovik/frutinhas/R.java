package com.norrovik.frutinhas;

/** Minimal resource identifiers used by the WebView shell. */
public final class R {
    private R() {
    }

    public static final class color {
        public static int game_background = 0x7f010000;

        private color() {
        }
    }

    public static final class drawable {
        public static int game_icon = 0x7f020000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int game_icon = 0x7f030000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int retry = 0x7f040001;

        private string() {
        }
    }

    public static final class style {
        public static int GameTheme = 0x7f050000;

        private style() {
        }
    }
}
