package app.settings;

import terminal.screen.CellStyle;

/**
 * The text attributes that select graphic rendition sets; printed characters take them.
 */
public class AttributeState {
    private boolean bold;
    private boolean underline;
    private boolean inverse;
    private boolean alternateCharset;
    private int foregroundIndex = CellStyle.DEFAULT_COLOR;
    private int backgroundIndex = CellStyle.DEFAULT_COLOR;
    private Integer foregroundColor;
    private Integer backgroundColor;
    private CellStyle style;

    public void reset() {
        bold = false;
        underline = false;
        inverse = false;
        foregroundIndex = CellStyle.DEFAULT_COLOR;
        backgroundIndex = CellStyle.DEFAULT_COLOR;
        foregroundColor = null;
        backgroundColor = null;
        style = null;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        style = null;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
        style = null;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
        style = null;
    }

    /** Kept through a reset: the character set is chosen by SO/SI and ESC (, not by rendition. */
    public void setAlternateCharset(boolean alternateCharset) {
        this.alternateCharset = alternateCharset;
        style = null;
    }

    /** A palette index replaces any direct colour set before it; -1 is the default colour. */
    public void setForegroundIndex(int index) {
        foregroundIndex = index;
        foregroundColor = null;
        style = null;
    }

    public void setBackgroundIndex(int index) {
        backgroundIndex = index;
        backgroundColor = null;
        style = null;
    }

    /** A direct RGB colour, or null for none. */
    public void setForegroundColor(Integer color) {
        foregroundColor = color;
        style = null;
    }

    public void setBackgroundColor(Integer color) {
        backgroundColor = color;
        style = null;
    }

    public int getForeground() {
        return foregroundColor != null ? CellStyle.RGB_FLAG | (foregroundColor & 0xFFFFFF) : foregroundIndex;
    }

    public int getBackground() {
        return backgroundColor != null ? CellStyle.RGB_FLAG | (backgroundColor & 0xFFFFFF) : backgroundIndex;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderline() {
        return underline;
    }

    public boolean isInverse() {
        return inverse;
    }

    /** Blinking text is not drawn, so no rendition turns it on. */
    public boolean isBlink() {
        return false;
    }

    public boolean isInvisible() {
        return false;
    }

    public boolean isAlternateCharset() {
        return alternateCharset;
    }

    /** The style of the cells printed now; one object is shared until an attribute changes. */
    public CellStyle getStyle() {
        if (style == null) {
            style = CellStyle.of(getForeground(), getBackground(), bold, underline, inverse, isBlink(), isInvisible(),
                    alternateCharset);
        }
        return style;
    }
}
