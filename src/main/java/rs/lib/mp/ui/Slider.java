/*
 * Lays out a text line, a thin track and a square handle, all scaled by the UI manager's scale,
 * and maps the handle position linearly between min and max. Action 0, when touch is accepted,
 * starts a drag (state 2), action 2 moves the value through dragTo, and actions 1 and 3 end it.
 * Each event is then passed on to Control.handleMotion. updateStyle colours the text and track
 * from the manager's "color" and the handle from "focusColor".
 */
package rs.lib.mp.ui;

import math.Vector2;
import rs.core.event.EventDispatcher;
import rs.lib.mp.pixi.Quad;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.Stage;
import text.FontStyle;
import text.TextField;

/**
 * A horizontal track with a drag handle under a "title + formatted value" text. Pressing and
 * dragging sets the value from the pointer x (between min and max) and fires onValueChange.
 */
public class Slider extends Control {
    public abstract static class ValueFormatter {
        public abstract String format(float value);
    }

    /**
     * min starts at 0 and max at 1. doLayout sets trackX and trackWidth, and dragTo reads them.
     */
    private float value, min, max = 1, trackX, trackWidth;
    private String title = "";
    private ValueFormatter valueFormatter;
    private boolean discrete;
    private int state = 1;
    private final TextField text;
    private final Quad track = new Quad(), handle = new Quad();
    private final EventDispatcher<Slider> onValueChange = new EventDispatcher<>();
    private final EventDispatcher<Slider> onPress = new EventDispatcher<>();
    private final EventDispatcher<Slider> onRelease = new EventDispatcher<>();

    public Slider() {
        UiManager m = UiManager.getInstance();
        text = new TextField();
        // The font comes from the global manager at construction; setFontStyle later replaces it.
        if (m != null && m.getFontStyle() != null) text.setFontStyle(m.getFontStyle());
        addChild(track);
        addChild(handle);
        addChild(text);
        setInteractive(true);
    }

    public float getValue() { return value; }
    public void setValue(float v) { value = v; invalidate(); }
    public float getMin() { return min; }
    public void setMin(float v) { min = v; invalidate(); }
    public float getMax() { return max; }
    public void setMax(float v) { max = v; invalidate(); }
    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; invalidate(); }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; invalidate(); }
    public void setDiscrete(boolean b) { discrete = b; }

    /** 1 up, 2 dragging. */
    public int getState() { return state; }

    public EventDispatcher<Slider> getOnValueChange() { return onValueChange; }
    public EventDispatcher<Slider> getOnPress() { return onPress; }
    public EventDispatcher<Slider> getOnRelease() { return onRelease; }

    @Override
    public void setFontStyle(FontStyle f) {
        super.setFontStyle(f);
        text.setFontStyle(f);
    }

    @Override
    protected void updateStyle() {
        Stage stage = getStage();
        UiManager m = stage != null ? stage.getUiManager() : UiManager.getInstance();
        if (m == null) return;
        int c = m.getColor("color");
        // A colour of -1 is skipped, leaving the previous colour.
        if (c != -1) {
            text.setColor(c);
            track.setColor(c);
        }
        track.setAlpha(0.4f);
        int f = m.getColor("focusColor");
        if (f != -1) handle.setColor(f);
    }

    @Override
    protected void doLayout() {
        UiManager m = UiManager.getInstance();
        // hs is the handle side: 20 units times the scale, e.g. 40 at scale 2.
        float s = m == null ? 1 : m.getScale(), hs = 20 * s;
        // Without a formatter the value is rounded to two decimals, e.g. 0.456 shows as 0.46. The
        // value follows the title with no separator.
        text.setText(title + (valueFormatter != null ? valueFormatter.format(value) : String.valueOf(Math.round(value * 100) / 100f)));
        float w = Float.isNaN(explicitWidth) ? Math.max(getMinWidth(), 200 * s) : explicitWidth;
        // The handle row starts 4 scaled units below the text.
        float top = paddingTop + text.getHeight() + 4 * s;
        float h = Float.isNaN(explicitHeight) ? top + hs + paddingBottom : explicitHeight;
        setSizeInternal(w, h, true);
        text.setX(paddingLeft);
        text.setY(paddingTop);
        // The track is inset by half a handle at each end, so the handle stays inside the control
        // at both ends. Example: width 200, no padding, scale 1 gives trackX 10 and trackWidth
        // 180.
        trackX = paddingLeft + hs / 2;
        trackWidth = Math.max(0, w - paddingLeft - paddingRight - hs);
        // 4 scaled units tall, centred on the handle row.
        track.setBounds(trackX, top + hs / 2 - 2 * s, trackWidth, 4 * s);
        // Equal min and max give 0, not a division by zero. t is clamped, so a value out of range
        // pins the handle to an end.
        float t = max == min ? 0 : (value - min) / (max - min);
        handle.setBounds(trackX + Math.max(0, Math.min(1, t)) * trackWidth - hs / 2, top, hs, hs);
    }

    @Override
    public void handleMotion(RsMotionEvent e) {
        int a = e.getAction();
        // A press starts a drag whatever the current state.
        if (a == 0 && isTouchAccepted(e)) {
            state = 2;
            onPress.dispatch(this);
            dragTo(e);
        } else if (state == 2 && a == 2) {
            dragTo(e);
        } else if (state == 2 && (a == 1 || a == 3)) {
            state = 1;
            onRelease.dispatch(this);
        }
        super.handleMotion(e);
    }

    private void dragTo(RsMotionEvent e) {
        // Validates first, so trackX and trackWidth match the current size.
        validate();
        Vector2 p = new Vector2(e.getX(), e.getY());
        globalToLocal(p, p);
        // Example: trackX 10, trackWidth 180, local x 100 gives t 0.5, halfway between min and
        // max.
        float t = trackWidth <= 0 ? 0 : Math.max(0, Math.min(1, (p.getX() - trackX) / trackWidth));
        float v = min + t * (max - min);
        // Discrete rounds to a whole number, not to a step size.
        if (discrete) v = Math.round(v);
        // An unchanged value fires no event.
        if (v == value) return;
        value = v;
        invalidate();
        onValueChange.dispatch(this);
    }
}
