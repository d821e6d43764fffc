/*
 * Holds one stage's UI scale, its themes and a colour scheme as a name-to-value map. Skins read
 * scheme entries by name through getColor and getFloat, which give sentinels for missing or
 * non-numeric entries. setTheme and setScheme dispatch onChange so listeners can restyle. A static
 * field keeps the most recently constructed manager for code with no stage.
 */
package rs.lib.mp.ui;

import java.util.HashMap;
import java.util.Map;
import rs.core.event.EventDispatcher;
import rs.lib.mp.pixi.Stage;
import text.FontStyle;

/**
 * The per-stage UI scale, theme and colour scheme. Scheme names: color, alpha, backgroundColor,
 * backgroundAlpha, darkBackgroundColor, darkBackgroundAlpha, focusColor, highlightColor, isDark.
 * The window's scheme controller replaces the scheme; onChange tells the styled controls.
 */
public class UiManager {
    /**
     * Each constructor overwrites this, so it refers to the newest manager.
     */
    private static UiManager instance;

    private final Stage stage;
    /**
     * This starts at the display density; setScale replaces it without dispatching onChange.
     */
    private float scale = display.Display.INSTANCE.getDensity();
    private Theme theme, secondaryTheme;
    /**
     * Each manager gets its own fresh default map.
     */
    private Map<String, Object> scheme = defaultScheme();
    private final EventDispatcher<Object> onChange = new EventDispatcher<>();
    private final Fonts fonts = new Fonts();

    public UiManager(Stage stage) {
        this.stage = stage;
        instance = this;
    }

    /** The last created. */
    public static UiManager getInstance() {
        return instance;
    }

    public Stage getStage() { return stage; }

    /** The stage density factor: px per dp. */
    public float getScale() { return scale; }

    /**
     * No onChange is dispatched, so skins keep their current state until something else updates
     * them.
     */
    public void setScale(float value) { scale = value; }

    /**
     * A scale of 1.5 rounds to 2.
     */
    public int getIntScale() { return Math.round(scale); }

    /** The medium font size in px. */
    public float getBaseSize() {
        FontStyle f = getFontStyle();
        // With no theme and scale 2, this gives 36.
        return f != null ? f.getSize() : 18 * scale;
    }

    public Theme getTheme() { return theme; }

    public void setTheme(Theme value) {
        theme = value;
        onChange.dispatch(this);
    }

    /**
     * With no secondary theme set, this falls back to the main theme.
     */
    public Theme getSecondaryTheme() { return secondaryTheme != null ? secondaryTheme : theme; }

    public void setSecondaryTheme(Theme value) { secondaryTheme = value; }

    public FontStyle getFontStyle() { return theme == null ? null : theme.getFontStyle(); }

    /** -1 if missing. */
    public int getColor(String name) {
        Object v = scheme.get(name);
        // Any Number is truncated to int, so a stored 0.35f reads as 0; a Boolean or a missing
        // entry gives -1.
        return v instanceof Number ? ((Number) v).intValue() : -1;
    }

    /** NaN if missing. */
    public float getFloat(String name) {
        Object v = scheme.get(name);
        return v instanceof Number ? ((Number) v).floatValue() : Float.NaN;
    }

    public Object getProperty(String name) { return scheme.get(name); }

    public Map<String, Object> getScheme() { return scheme; }

    public void setScheme(Map<String, Object> value) {
        // The map is stored as given, and onChange lets listeners such as ThemeSkin retint.
        scheme = value;
        onChange.dispatch(this);
    }

    /**
     * Only a Boolean true counts; a missing entry or another type reads as light.
     */
    public boolean isDark() { return Boolean.TRUE.equals(scheme.get("isDark")); }

    public EventDispatcher<Object> getOnChange() { return onChange; }

    public Fonts getFonts() { return fonts; }

    /** Light text on a translucent dark background. */
    public static Map<String, Object> defaultScheme() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("color", 0xffffff);
        m.put("alpha", 1f);
        m.put("backgroundColor", 0x000000);
        m.put("backgroundAlpha", 0.35f);
        m.put("darkBackgroundColor", 0x000000);
        m.put("darkBackgroundAlpha", 0.6f);
        m.put("focusColor", 0x1e88e5);
        m.put("highlightColor", 0xffd54f);
        m.put("isDark", false);
        return m;
    }

    /** The clock fonts, from the theme. */
    public final class Fonts {
        /**
         * Each call reads the theme current at that moment, so results follow setTheme.
         */
        public FontStyle primary() { return theme.getLargeFont(); }
        public FontStyle alternate() { return theme.getHugeFont(); }
        public FontStyle secondary() { return theme.getAmpmFont(); }
        public FontStyle highlight() { return theme.getSmallTimeFont(); }
        public FontStyle date() { return theme.getSmallFont(); }
    }
}
