/*
 * Colours and fades one display object, its body, from the UI scheme and the state of the control
 * that holds it. Every setter, scheme change and highlight tick calls update(), which works out
 * colour and alpha anew. It looks up scheme values by name, falls back to fixed fills, and then
 * lets the disabled, pressed or selected state override the colour. The skin listens to its
 * stage's UiManager only while it is on a stage.
 */
package rs.lib.mp.ui;

import rs.core.event.EventListener;
import rs.lib.mp.gl.ui.RsButton;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import time.Timer;

/**
 * Tints its body with a fixed fill or a scheme colour and alpha picked by name (the dark names
 * when the scheme is dark; a name the scheme has wins over a fixed fill). State colours follow the
 * owning control: disabled, pressed, selected. Sized like the control; pulses while highlighted.
 */
public class ThemeSkin extends Container {
    private final DisplayObject body;
    private String alphaName, colorName, darkAlphaName, darkColorName;
    /**
     * NaN means unset; if both the names and these fills give NaN, update uses alpha 1.
     */
    private float fillAlpha = Float.NaN, darkFillAlpha = Float.NaN;
    /**
     * -1 means no colour; if nothing sets one, update paints the body white.
     */
    private int fillColor = -1, darkFillColor = -1, selectedColor = -1;
    /**
     * A null value turns that state's override off.
     */
    private Integer pressedColor = 0x1e88e5, disabledColor = 0x808080;
    private Timer highlight;
    /**
     * This is kept in a field so that doStageRemoved removes the same listener it added.
     */
    private final EventListener<Object> changeListener = v -> update();

    public ThemeSkin(DisplayObject body) {
        this.body = body;
        addChild(body);
        update();
    }

    public DisplayObject getBody() { return body; }

    public void setAlphaName(String v) { alphaName = v; update(); }
    public void setColorName(String v) { colorName = v; update(); }
    public void setDarkAlphaName(String v) { darkAlphaName = v; update(); }
    public void setDarkColorName(String v) { darkColorName = v; update(); }
    public void setFillAlpha(float v) { fillAlpha = v; update(); }
    public void setFillColor(int v) { fillColor = v; update(); }
    public void setDarkFillAlpha(float v) { darkFillAlpha = v; update(); }
    public void setDarkFillColor(int v) { darkFillColor = v; update(); }
    public void setPressedColor(Integer v) { pressedColor = v; update(); }
    public void setDisabledColor(Integer v) { disabledColor = v; update(); }
    public void setSelectedColor(int v) { selectedColor = v; update(); }

    /** Re-reads the scheme and the owner's state. */
    public void update() {
        Stage stage = getStage();
        // Off stage, the last UiManager created is used.
        UiManager m = stage != null ? stage.getUiManager() : UiManager.getInstance();
        float a = Float.NaN;
        int c = -1;
        // Dark values are tried first, and a NaN or -1 falls back to the light ones. For example,
        // a dark scheme with darkColorName and darkFillColor both unset goes on to colorName, then
        // fillColor.
        if (m != null && m.isDark()) {
            a = alpha(m, darkAlphaName, darkFillAlpha);
            c = color(m, darkColorName, darkFillColor);
        }
        if (Float.isNaN(a)) a = alpha(m, alphaName, fillAlpha);
        if (c == -1) c = color(m, colorName, fillColor);
        DisplayObject p = getParent();
        // Disabled wins over button state, and pressed (state 2) wins over selected.
        if (p instanceof Control && !((Control) p).isWorldEnabled()) {
            if (disabledColor != null) c = disabledColor;
        } else if (p instanceof RsButton) {
            RsButton b = (RsButton) p;
            if (b.getState() == 2 && pressedColor != null) c = pressedColor;
            else if (b.isActive() && selectedColor != -1) c = selectedColor;
        }
        body.setColor(c == -1 ? 0xffffff : c);
        if (Float.isNaN(a)) a = 1;
        // The factor runs from 1 at 0 ms to 0.2 at 500 ms and back at 1000 ms, scaling the
        // resolved alpha.
        if (highlight != null) a *= 0.6f + 0.4f * (float) Math.cos(highlight.getElapsed() * Math.PI / 500);
        body.setAlpha(a);
    }

    private static float alpha(UiManager m, String name, float fill) {
        // The scheme value wins, and the fill is used when the name is null, no UiManager exists,
        // or the entry is missing.
        float v = name == null || m == null ? Float.NaN : m.getFloat(name);
        return Float.isNaN(v) ? fill : v;
    }

    private static int color(UiManager m, String name, int fill) {
        int v = name == null || m == null ? -1 : m.getColor(name);
        return v == -1 ? fill : v;
    }

    public void startHighlight() {
        // Calling this again while it runs does nothing, so only one timer drives the pulse.
        if (highlight != null) return;
        highlight = new Timer(16, 0);
        highlight.getOnTick().add((EventListener<Timer>) t -> update());
        highlight.start();
    }

    public void stopHighlight() {
        if (highlight == null) return;
        highlight.stop();
        // Clearing the timer before update gives back the unpulsed alpha.
        highlight = null;
        update();
    }

    @Override
    public void setSize(float w, float h) {
        // Only the body takes the size; the container itself has none.
        body.setSize(w, h);
    }

    @Override
    public void setWidth(float w) {
        body.setWidth(w);
    }

    @Override
    public void setHeight(float h) {
        body.setHeight(h);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Subscribing here retints the skin when the scheme or theme changes; update runs again
        // now that the stage's UiManager is known.
        getStage().getUiManager().getOnChange().add(changeListener);
        update();
    }

    @Override
    protected void doStageRemoved() {
        Stage stage = getStage();
        if (stage != null) stage.getUiManager().getOnChange().remove(changeListener);
        super.doStageRemoved();
    }

    @Override
    protected void doDispose() {
        // Stopping the timer first keeps its ticks from calling update after disposal.
        stopHighlight();
        super.doDispose();
    }
}
