/*
 * Registers initializers that style a Control, keyed by type name or by type and style name. apply
 * runs at most one of them on a control, chosen by lookup order. The class also holds six font
 * slots and a margin that follows the current UI scale. addInitializer and addStyleInitializer
 * fill two maps that apply only reads.
 */
package rs.lib.mp.ui;

import java.util.HashMap;
import text.FontStyle;

/**
 * A registry of style initializers plus the theme fonts. apply(control) looks up, with s = style
 * name and t = type name: styleInitializers[t][s], then initializers[s], then initializers[t].
 */
public class Theme {
    public abstract static class Initializer {
        public abstract void initialize(Control control);
    }

    /**
     * Style names and type names share these keys, so a style and a type with the same string
     * overwrite each other.
     */
    private final HashMap<String, Initializer> initializers = new HashMap<>();
    /**
     * The outer key is the type name and the inner key is the style name; each inner map is made
     * on the first addStyleInitializer for its type.
     */
    private final HashMap<String, HashMap<String, Initializer>> styleInitializers = new HashMap<>();
    private FontStyle smallFont, mediumFont, largeFont, ampmFont, smallTimeFont, hugeFont;

    public void addInitializer(Initializer i, String type) {
        initializers.put(type, i);
    }

    public void addStyleInitializer(Initializer i, String type, String style) {
        HashMap<String, Initializer> m = styleInitializers.get(type);
        if (m == null) styleInitializers.put(type, m = new HashMap<>());
        m.put(style, i);
    }

    public void apply(Control c) {
        String s = c.getStyleName(), t = c.getTypeName();
        Initializer i = null;
        if (s != null) {
            HashMap<String, Initializer> m = styleInitializers.get(t);
            if (m != null) i = m.get(s);
            if (i == null) i = initializers.get(s);
        }
        if (i == null) i = initializers.get(t);
        // Only the first match runs, so a style match skips the type initializer; with no match
        // the control is left as it is.
        if (i != null) i.initialize(c);
    }

    public FontStyle getSmallFont() { return smallFont; }
    public void setSmallFont(FontStyle f) { smallFont = f; }
    public FontStyle getMediumFont() { return mediumFont; }
    public void setMediumFont(FontStyle f) { mediumFont = f; }
    public FontStyle getLargeFont() { return largeFont; }
    public void setLargeFont(FontStyle f) { largeFont = f; }
    public FontStyle getAmpmFont() { return ampmFont; }
    public void setAmpmFont(FontStyle f) { ampmFont = f; }
    public FontStyle getSmallTimeFont() { return smallTimeFont; }
    public void setSmallTimeFont(FontStyle f) { smallTimeFont = f; }
    public FontStyle getHugeFont() { return hugeFont; }
    public void setHugeFont(FontStyle f) { hugeFont = f; }

    /**
     * UiManager.getFontStyle and getBaseSize read the medium font through this.
     */
    public FontStyle getFontStyle() {
        return mediumFont;
    }

    public FontStyle getSmallFontStyle() {
        return smallFont;
    }

    /** The gap between HUD items and their edges, in px. */
    public float getMargin() {
        UiManager m = UiManager.getInstance();
        // Scale 1.5 gives 3 px; with no UiManager created yet the margin is 2.
        return 2 * (m == null ? 1 : m.getScale());
    }

    public Class<?> getDefaultButtonSkinClass() {
        return ThemeSkin.class;
    }

    protected void doDispose() {
    }

    /**
     * The doDispose hook does nothing here, so disposal only does what a subclass adds.
     */
    public void dispose() {
        doDispose();
    }
}
