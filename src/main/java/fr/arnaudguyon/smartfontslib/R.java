package fr.arnaudguyon.smartfontslib;

public final class R {
    public static final class attr {
        public static final int smart_font = 2130903359;
    }
    public static final class string {
        public static final int app_name = 2131558431;
    }
    public static final class styleable {
        public static final int[] TextView = {
                R.attr.smart_font
        };
        public static final int TextView_smart_font = 0;
    }
}
