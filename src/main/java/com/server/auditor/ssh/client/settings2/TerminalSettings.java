/*
 * Gathers what a terminal view needs from app preferences, the connection and its saved host:
 * font, colours, scrollback size, emulation, colour scheme and screen grid. All work happens in
 * the constructor, after the parent has read the connection preferences. Results are exposed
 * through getters and through the font configuration object. That object holds the density-scaled
 * pixel font size, while getFontSize returns the unscaled value. Connection values override host
 * values, which override the global preferences.
 */
package com.server.auditor.ssh.client.settings2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;
import com.server.auditor.ssh.client.utils.hostconfig.TelnetHostConfigMerger;

import app.settings.AttributeFactory;

import java.util.Arrays;
import java.util.List;

public class TerminalSettings extends ConnectionPreferences {

    private final String emulation;
    private int backBufferSize;
    private String colorScheme;
    private final int swipeTimer;
    private int fontSize;

    /**
     * These are placeholders only, because both branches of the grid step in the constructor
     * overwrite all four.
     */
    private int screenWidth = 480;
    private int screenHeight = 640;
    private int columns = 80;
    private int rows = 20;

    /**
     * Rendering configuration for the terminal, filled with the typeface, scaled font size,
     * colours, cursor blink and padding.
     */
    private final app.settings.TerminalSettings fontConfig = new app.settings.TerminalSettings();

    public TerminalSettings(AppPreferences appPreferences,
                            AssetManager assetManager, Connection connection, float scaledDensity) {
        // Passing null for every screen and grid value makes the constructor measure them from the
        // default display.
        this(appPreferences, assetManager, connection, null, null, null, null, scaledDensity);
    }

    public TerminalSettings(AppPreferences appPreferences,
                            AssetManager assetManager, Connection connection,
                            Integer screenWidth, Integer screenHeight,
                            Integer columns, Integer rows, float scaledDensity) {
        super(appPreferences);

        final Typeface typeface = Typeface.createFromAsset(assetManager,
                appPreferences.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf"));

        fontConfig.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
        swipeTimer = Integer.valueOf(appPreferences.getString("swipe_timer_serverauditor", "125"));
        final String fontSizeString = appPreferences.getString("fontSize", "8");
        final String backBufferSizeString = appPreferences.getString("sizeBackBuffer", "1000");
        final int colorFont = appPreferences.getInt("colorFont", Color.BLACK);
        final int colorBack = appPreferences.getInt("colorBack", Color.WHITE);
        final int colorCursor = appPreferences.getInt("colorCursor", Color.argb(50, 0, 255, 0));
        final int colorSelection = appPreferences.getInt("colorSelection", Color.argb(100, 0, 0, 0));
        int fontSize;


        try {
            this.backBufferSize = Integer.parseInt(backBufferSizeString);
        } catch (NumberFormatException e) {
            // A stored size that is not a number falls back to 1000 lines.
            this.backBufferSize = Integer.parseInt("1000");
        }

        try {
            fontSize = Integer.parseInt(fontSizeString);
        } catch (NumberFormatException e) {
            fontSize = Integer.parseInt("8");
        }

        // Sizes outside 2 to 72 are replaced by 12. The kept size is multiplied by the scaled
        // density to get the pixel size, so 10 at density 2.5 gives 25 pixels.
        if (fontSize > 72 || fontSize < 2) {
            fontConfig.setFontSize((int)(12 * scaledDensity));
            this.fontSize = 12;
        } else {
            fontConfig.setFontSize((int)(fontSize * scaledDensity));
            this.fontSize = fontSize;
        }

        // A per-connection size that is set and not -1 replaces the pixel size, without the 2 to
        // 72 range check.
        if (connection != null && connection.getFontSize() != null && connection.getFontSize() != -1) {
            fontConfig.setFontSize((int)(connection.getFontSize() * scaledDensity));
        }

        fontConfig.setBackgroundColor(colorBack);
        fontConfig.setForegroundColor(colorFont);
        fontConfig.setCursorColor(colorCursor);
        fontConfig.setSelectionColor(colorSelection);
        emulation = appPreferences.getString("emulationkey", "xterm-256color");
        colorScheme = appPreferences.getString(
                "color_scheme_settings", AttributeFactory.getDefaultColorScheme());

        fontConfig.setCursorBlink(false);

        if (connection != null && connection.getBackspaceType() != null) {
            fontConfig.setCursorBlink(connection.getBackspaceType());
        }

        fontConfig.setPadding(getHotkeysIndex(appPreferences));

        // Caller-supplied dimensions are used only when all four are given; if any one is null,
        // all four are derived.
        if (columns != null && screenWidth != null && screenHeight != null && rows != null) {
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.columns = columns;
            this.rows = rows;
        } else {
            // Derive the screen size and grid from the display and the font metrics
            float[] width = new float[1];
            Context context = TermiusApplication.getTermiusAppContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Paint paint = new Paint();

            // The paint uses the final scaled size and typeface, so the measured cell matches what
            // the terminal draws.
            paint.setTextSize(fontConfig.getFontSize());
            paint.setTypeface(fontConfig.getTypeface());
            paint.getTextWidths("X", width);

            final int currentCharWidth = (int) width[0];
            // Cell height is the distance between the font's top and bottom metrics.
            final int currentCharHeight = paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top;

            Point size = new Point();
            display.getSize(size);

            this.screenWidth = size.x;
            this.screenHeight = size.y;
            // Integer division drops partial cells, so a 1080 pixel wide display with 27 pixel
            // cells gives 40 columns.
            this.columns = this.screenWidth / currentCharWidth;
            this.rows = this.screenHeight / currentCharHeight;
        }

        Host host = null;
        if (connection != null && connection.getHostId() != null) {
            // The host is loaded only when the connection references one. If the lookup returns
            // null, the connection-only branch below is taken.
            host = AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(connection.getHostId());
        }
        if(host != null) {
            // Patch the host for the connection's protocol and drop the other protocol's config
            switch (connection.getType()) {
                // Connection types other than telnet, ssh and local leave the host unpatched.
                case telnet: {
                    TelnetHostConfigMerger.patchHost(host);
                    host.setConfig(ConnectionType.ssh, null);
                    break;
                }

                case local:
                case ssh: {
                    SshHostConfigMerger.patchHost(host);
                    host.setConfig(ConnectionType.telnet, null);
                    break;
                }
            }
            // The colour scheme comes from the connection first, then the host, and otherwise
            // stays the preference value read earlier.
            if (!TextUtils.isEmpty(connection.getColorScheme())) {
                colorScheme = connection.getColorScheme();
            } else if (!TextUtils.isEmpty(host.getColorScheme())) {
                colorScheme = host.getColorScheme();
            }

            // This changes only the unscaled value returned by getFontSize. Unlike the
            // connection's size, the host's size never reaches the font configuration.
            if (connection.getFontSize() != null && connection.getFontSize() != -1) {
                this.fontSize = connection.getFontSize();
            } else if (host.getFontSize() != null) {
                this.fontSize = host.getFontSize();
            }
        } else if (connection != null) {
            if (!TextUtils.isEmpty(connection.getColorScheme())) {
                colorScheme = connection.getColorScheme();
            }

            if (connection.getFontSize() != null && connection.getFontSize() != -1) {
                this.fontSize = connection.getFontSize();
            }
        }
    }

    /**
     * Returns the position of the stored hotkeys setting within the resource array of allowed
     * values, or -1 when the stored string is not in it. The constructor uses this index as the
     * font configuration's padding.
     */
    private int getHotkeysIndex(AppPreferences appPreferences) {
        final Context context = TermiusApplication.getTermiusAppContext();
        String hotKeysValue = appPreferences.getString(context.getString(R.string.settings_key_hotkeys_settings), context.getString(R.string.settings_hotkeys_default_value));

        List<String> hotKeys = Arrays.asList(context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value));

        return hotKeys.indexOf(hotKeysValue);
    }

    public int getBackBufferSize() {
        return this.backBufferSize;
    }

    public String getColorScheme() {
        return this.colorScheme;
    }

    public int getColumns() {
        return this.columns;
    }

    public int getSwipeTimer() {
        return this.swipeTimer;
    }

    public String getEmulation() {
        return this.emulation;
    }

    /**
     * Unscaled size: a valid preference value or 12, overridden by the connection or the host.
     */
    public int getFontSize() {
        return this.fontSize;
    }

    public int getRows() {
        return this.rows;
    }

    /**
     * Returns the field itself, so changes made by callers affect this settings instance.
     */
    public app.settings.TerminalSettings getFontConfig() {
        return this.fontConfig;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * Display width in pixels when measured, otherwise the caller's value.
     */
    public int getScreenWidth() {
        return this.screenWidth;
    }

}
