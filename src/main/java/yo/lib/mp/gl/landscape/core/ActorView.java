/*
 * Links a landscape to what its actors need: one Projection created here and shared through
 * getProjection, plus a vector scale and an assets folder that are set from outside. Zoom and pan
 * are not stored here. They are read from and written to the scale and x, y of the viewport's
 * content container, so getCurrentTransform and applyTransform round-trip through that container.
 * animateToTransform builds on both: it takes a snapshot of the current transform and applies an
 * interpolated one on each tween step.
 */
package yo.lib.mp.gl.landscape.core;

import animation.Tween;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import landscape.Landscape;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.Renderer;
import yo.lib.mp.gl.landscape.context.LandscapeContext;
import yo.lib.mp.model.landscape.LandscapeTransform;

/** The actor layer of a landscape: its renderer, context, projection, vector scale and actor files. */
public class ActorView {
    private final Landscape landscape;
    /**
     * Final and shared: LandscapeActor reads this same instance on each tick, so changes to it
     * reach every actor's next frame.
     */
    private final Projection projection = new Projection();
    private float scale = 1f;
    private String assetsDir = "";

    public ActorView(Landscape landscape) { this.landscape = landscape; }

    public Landscape getLandscape() { return landscape; }
    public LandscapeContext getContext() { return landscape.getContext(); }
    public Renderer getRenderer() { return getContext().getRenderer(); }
    public Projection getProjection() { return projection; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    /** Where the landscape's actor zips are (`assets://…` or a folder). */
    public String getAssetsDir() { return assetsDir; }
    public void setAssetsDir(String dir) { assetsDir = dir; }

    /** Zoom and pan of the landscape's content container. */
    public LandscapeTransform getCurrentTransform() {
        Container c = landscape.getViewport().getContent();
        // A new object on each call, so callers may change it without moving the view.
        LandscapeTransform t = new LandscapeTransform();
        t.setScale(c.getScaleX());
        t.getPan().data[0] = c.getX();
        t.getPan().data[1] = c.getY();
        return t;
    }

    /** Sets zoom and pan; null is the unzoomed, unpanned view. */
    public void applyTransform(LandscapeTransform t) {
        Container c = landscape.getViewport().getContent();
        c.setScale(t == null ? 1f : t.getScale());
        c.setX(t == null ? 0f : t.getPan().data[0]);
        c.setY(t == null ? 0f : t.getPan().data[1]);
    }

    public float getContentWidth() { return landscape.getView().getSkyModel().getWidth(); }
    public float getContentHeight() { return landscape.getView().getSkyModel().getHeight(); }

    /** Eases from the current transform to t, then calls onFinish. */
    public void animateToTransform(LandscapeTransform t, Function0<Unit> onFinish) {
        // Captured once, so every step interpolates from the starting state even though the
        // container changes as the tween runs.
        LandscapeTransform a = getCurrentTransform();
        // A one-element array so the lambdas can update the tween's value, because a Java lambda
        // cannot assign a captured local.
        float[] p = {0f};
        Tween tween = new Tween(() -> p[0], v -> {
            p[0] = v;
            LandscapeTransform x = new LandscapeTransform();
            // Linear blend by v: with a scale from 1 to 2 and a pan x from 0 to 100, v = 0.5 gives
            // scale 1.5 and x 50.
            x.setScale(a.getScale() + (t.getScale() - a.getScale()) * v);
            for (int i = 0; i < 2; i++) x.getPan().data[i] = a.getPan().data[i] + (t.getPan().data[i] - a.getPan().data[i]) * v;
            applyTransform(x);
            return Unit.INSTANCE;
        });
        // v runs from 0 to 1, so the last step applies t's own values.
        tween.setTarget(1f);
        tween.addListener(new Tween.Listener() {
            public void onAnimationStart(Tween w) {}
            // onFinish runs only on the end callback, so a cancelled tween never calls it.
            public void onAnimationEnd(Tween w) { onFinish.invoke(); }
            public void onAnimationCancel(Tween w) {}
            public void onAnimationRepeat(Tween w) {}
        });
        tween.start();
    }
}
