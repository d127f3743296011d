package app.settings;

import android.graphics.Color;

/**
 * The colours of one colour scheme: the 256-colour palette and the default foreground, background
 * and bold colours. The key is the scheme name.
 */
public class TextAttributes implements Cloneable {
    public static final int FOREGROUND = 256;
    public static final int BACKGROUND = 257;
    public static final int BOLD = 258;

    private final String key;
    private int[] colors = new int[259];

    /** The first 16 palette colours come from the scheme, the rest are xterm's colour cube and grays. */
    TextAttributes(String key, int foreground, int background, int bold, int[] ansi) {
        this.key = key;
        System.arraycopy(ansi, 0, colors, 0, 16);
        int[] steps = {0, 95, 135, 175, 215, 255};
        for (int i = 16; i < 232; i++) {
            int n = i - 16;
            colors[i] = Color.rgb(steps[n / 36], steps[n / 6 % 6], steps[n % 6]);
        }
        for (int i = 232; i < 256; i++) {
            int level = 8 + (i - 232) * 10;
            colors[i] = Color.rgb(level, level, level);
        }
        colors[FOREGROUND] = foreground;
        colors[BACKGROUND] = background;
        colors[BOLD] = bold;
    }

    public String getKey() {
        return key;
    }

    /** index is a palette index or FOREGROUND, BACKGROUND or BOLD; others are ignored. */
    public void setColor(int index, int color) {
        if (index >= 0 && index < colors.length) {
            colors[index] = color;
        }
    }

    public int getColor(int index) {
        return index >= 0 && index < colors.length ? colors[index] : colors[FOREGROUND];
    }

    /** The default background, or defaultColor when the scheme has none (0). */
    public int getBackgroundColor(int defaultColor) {
        return colors[BACKGROUND] != 0 ? colors[BACKGROUND] : defaultColor;
    }

    /** The default foreground, or the bold colour for bold text; defaultColor when unset. */
    public int getForegroundColor(int defaultColor, boolean bold) {
        int color = bold ? colors[BOLD] : colors[FOREGROUND];
        return color != 0 ? color : defaultColor;
    }

    @Override
    public TextAttributes clone() throws CloneNotSupportedException {
        TextAttributes copy = (TextAttributes) super.clone();
        copy.colors = colors.clone();
        return copy;
    }
}
