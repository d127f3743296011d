package app.settings;

import java.util.Arrays;
import java.util.List;

/**
 * The colour schemes a terminal can be drawn in, by name.
 */
public final class AttributeFactory {
    public static final List<String> COLOR_SCHEMES = Arrays.asList(
            "monokai", "solarized dark", "solarized light", "tango", "white on black", "black on white");

    private AttributeFactory() {
    }

    public static String getDefaultColorScheme() {
        return COLOR_SCHEMES.get(0);
    }

    /** The colours of the named scheme, a new copy each time; an unknown or null name gives the default scheme. */
    public static TextAttributes createEmulationConfig(String scheme) {
        String key = scheme != null && COLOR_SCHEMES.contains(scheme.toLowerCase()) ? scheme.toLowerCase()
                : getDefaultColorScheme();
        switch (key) {
            case "solarized dark":
                return new TextAttributes(key, 0xff839496, 0xff002b36, 0xff93a1a1, SOLARIZED);
            case "solarized light":
                return new TextAttributes(key, 0xff657b83, 0xfffdf6e3, 0xff586e75, SOLARIZED);
            case "tango":
                return new TextAttributes(key, 0xffd3d7cf, 0xff2e3436, 0xffeeeeec, TANGO);
            case "white on black":
                return new TextAttributes(key, 0xffe5e5e5, 0xff000000, 0xffffffff, XTERM);
            case "black on white":
                return new TextAttributes(key, 0xff000000, 0xffffffff, 0xff000000, XTERM);
            default:
                return new TextAttributes(key, 0xfff8f8f2, 0xff272822, 0xfff8f8f2, MONOKAI);
        }
    }

    private static final int[] XTERM = {
            0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff0000ee, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5,
            0xff7f7f7f, 0xffff0000, 0xff00ff00, 0xffffff00, 0xff5c5cff, 0xffff00ff, 0xff00ffff, 0xffffffff};
    private static final int[] MONOKAI = {
            0xff272822, 0xfff92672, 0xffa6e22e, 0xfff4bf75, 0xff66d9ef, 0xffae81ff, 0xffa1efe4, 0xfff8f8f2,
            0xff75715e, 0xfff92672, 0xffa6e22e, 0xfff4bf75, 0xff66d9ef, 0xffae81ff, 0xffa1efe4, 0xfff9f8f5};
    private static final int[] SOLARIZED = {
            0xff073642, 0xffdc322f, 0xff859900, 0xffb58900, 0xff268bd2, 0xffd33682, 0xff2aa198, 0xffeee8d5,
            0xff002b36, 0xffcb4b16, 0xff586e75, 0xff657b83, 0xff839496, 0xff6c71c4, 0xff93a1a1, 0xfffdf6e3};
    private static final int[] TANGO = {
            0xff2e3436, 0xffcc0000, 0xff4e9a06, 0xffc4a000, 0xff3465a4, 0xff75507b, 0xff06989a, 0xffd3d7cf,
            0xff555753, 0xffef2929, 0xff8ae234, 0xfffce94f, 0xff729fcf, 0xffad7fa8, 0xff34e2e2, 0xffeeeeec};
}
