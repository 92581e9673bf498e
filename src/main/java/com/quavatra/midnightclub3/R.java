package com.quavatra.midnightclub3;

public final class R {
    private R() {}
    public static final class drawable { public static int ic_launcher_mc3 = 2130771968; public static int shadow_ll = 2130771969; private drawable() {} }
    public static final class mipmap { public static int ic_launcher = 2130837504; public static int ic_launcher_background = 2130837505; public static int ic_launcher_foreground = 2130837506; public static int ic_launcher_round = 2130837507; private mipmap() {} }
    public static final class raw { public static int trailer_mc3 = 2130903040; private raw() {} }
    public static final class string { public static int app_name = 2130968576; private string() {} }
}
