/*
 * Keeps the screen state the host pushes in (size, background, rendered flag) and hands it to the
 * tree through event dispatchers and a lazily built UI manager. A resize flows through setSize,
 * which fires onResize and, when the width/height relation flips, an orientation change. Pointer
 * routing captures one target per gesture. A down, or a lost target, triggers a fresh depth-first
 * search from the topmost child. Up or cancel releases the capture.
 */
package rs.lib.mp.pixi;

import assets.UiAssets;
import display.Display;
import rs.core.event.EventDispatcher;
import rs.core.thread.ThreadController;
import rs.lib.mp.ui.Theme;
import rs.lib.mp.ui.UiManager;

/**
 * The root of the display tree, drawn by a Renderer. The host sets its size and feeds it pointer
 * and key events on the GL thread: pointer events go to the topmost visible, interactive object
 * under the point (inside its ancestors' clips), which keeps the pointer until it goes up.
 */
public class Stage extends Container {
    private final Renderer renderer;
    private UiManager uiManager;
    private TextureProvider uiAtlas;
    private int backgroundColor;
    private boolean rendered;
    /**
     * The object found by the last search. Later events go to it without a new hit test until an
     * up or cancel clears it.
     */
    private DisplayObject pointerTarget;
    private final Metrics metrics = new Metrics();
    private final EventDispatcher<Object> onResize = new EventDispatcher<>();
    private final EventDispatcher<Object> orientationSignal = new EventDispatcher<>();
    private final EventDispatcher<Object> onRender = new EventDispatcher<>();
    private final EventDispatcher<RsKeyEvent> keySignal = new EventDispatcher<>();

    /** Screen density facts; the UI scale is the density. */
    public static class Metrics {
        public float getDensity() { return Display.INSTANCE.getDensity(); }
        public float getScale() { return getDensity(); }
    }

    public Stage(Renderer renderer) {
        this.renderer = renderer;
        // The stage is its own stage, so any attached descendant can reach it. The size starts at
        // 0 by 0 until the host calls setSize.
        stage = this;
        sizeW = 0;
        sizeH = 0;
    }

    public Renderer getRenderer() { return renderer; }

    @Override
    public ThreadController getThreadController() { return renderer.getThreadController(); }

    public UiManager getUiManager() {
        // Created on first request and then reused, so getUiStyle, getStyle and getTheme all share
        // one manager.
        if (uiManager == null) uiManager = new UiManager(this);
        return uiManager;
    }

    public UiManager getUiStyle() { return getUiManager(); }
    public UiManager getStyle() { return getUiManager(); }
    public Theme getTheme() { return getUiManager().getTheme(); }
    public UiAssets getAssets() { return UiAssets.getInstance(); }
    public TextureProvider getUiAtlas() { return uiAtlas; }
    public void setUiAtlas(TextureProvider uiAtlas) { this.uiAtlas = uiAtlas; }
    public Metrics getMetrics() { return metrics; }
    public Metrics requireScreenInfo() { return metrics; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public boolean isRendered() { return rendered; }
    public void setRendered(boolean value) { rendered = value; }
    public EventDispatcher<Object> getOnResize() { return onResize; }
    public EventDispatcher<Object> getOrientationSignal() { return orientationSignal; }
    public EventDispatcher<Object> getOnRender() { return onRender; }
    public EventDispatcher<RsKeyEvent> getKeySignal() { return keySignal; }

    /**
     * Equal width and height, including the initial 0 by 0, count as landscape.
     */
    public boolean isPortrait() { return getHeight() > getWidth(); }
    public boolean isLandscape() { return !isPortrait(); }

    /** 1 portrait, 2 landscape. */
    public int getOrientation() { return isPortrait() ? 1 : 2; }

    /** Set by the host; dispatches onResize, and orientationSignal when portrait flips. */
    @Override
    public void setSize(float w, float h) {
        // Read before the resize so it can be compared afterwards. Going from 800x600 to 600x800
        // fires orientationSignal with 1. A resize that stays portrait fires only onResize.
        boolean wasPortrait = isPortrait();
        super.setSize(w, h);
        onResize.dispatch(this);
        if (wasPortrait != isPortrait()) orientationSignal.dispatch(getOrientation());
    }

    /** Key events go to the keySignal listeners; returns whether one consumed it. */
    public boolean dispatchKeyEvent(RsKeyEvent e, long timeMs) {
        // The result is the event's consumed flag after dispatch, so a listener reports handling
        // by marking the event itself.
        keySignal.dispatch(e);
        return e.getConsumed();
    }

    public void dispatchMotionEvent(RsMotionEvent e) {
        DisplayObject target = pointerTarget;
        // A new search runs on a down, when nothing is captured, or when the captured object is no
        // longer on this stage. Otherwise moves keep going to the captured object even after the
        // pointer leaves it.
        if (e.getAction() == 0 || target == null || target.getStage() != this) {
            target = findTarget(this, e.getX(), e.getY());
        }
        // Up and cancel are still delivered to the target but clear the capture, so the next event
        // searches again.
        pointerTarget = e.getAction() == 1 || e.getAction() == 3 ? null : target;
        if (target != null) target.handleMotion(e);
    }

    private DisplayObject findTarget(DisplayObject o, float gx, float gy) {
        // An invisible object hides its whole subtree from hits.
        if (!o.isVisible()) return null;
        Rectangle clip = o.getClipRect();
        // The clip is tested in the object's local coordinates. A point outside it rejects the
        // object and all its descendants.
        if (clip != null) {
            float[] a = {gx, gy};
            o.toLocal(a);
            if (!clip.contains(a[0], a[1])) return null;
        }
        if (o instanceof Container && ((Container) o).isInteractiveChildren()) {
            java.util.List<DisplayObject> children = ((Container) o).getChildren();
            // Children are walked from last to first, so the topmost, later-drawn child wins, and
            // the first hit ends the search.
            for (int i = children.size() - 1; i >= 0; i--) {
                DisplayObject t = findTarget(children.get(i), gx, gy);
                if (t != null) return t;
            }
        }
        // An object is a target only when none of its children hit. The stage itself is never
        // returned, so a point over nothing interactive gives null.
        return o != this && o.isInteractive() && o.hitTest(gx, gy) ? o : null;
    }
}
