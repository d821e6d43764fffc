package yo.lib.mp.gl.landscape.actor;

import app.script.ScriptBase;
import landscape.Landscape;
import math.ColorTransform;
import rs.core.event.EventListener;
import rs.lib.mp.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;
import yo.lib.mp.gl.landscape.core.ActorView;
import yo.lib.mp.gl.landscape.core.Projection;

/**
 * An actor at world coordinates of a landscape (x, y down from the ground, z depth), shown through the view's
 * projection. It owns and ticks one script at a time: runScript cancels the one before.
 */
public class LandscapeActor extends Actor2d {
    public final ActorView landscapeView;
    /**
     * Starts at 2 (right), so the body stays unflipped until the direction is set to 1.
     */
    private int direction = 2;
    private ScriptBase script;
    private boolean wasInView;

    public LandscapeActor(ActorView landscapeView, DisplayObject body) {
        super(body);
        this.landscapeView = landscapeView;
    }

    public Landscape getLandscape() { return landscapeView.getLandscape(); }

    /** 1 left, 2 right; facing left flips the content. */
    public int getDirection() { return direction; }

    public void setDirection(int direction) {
        if (this.direction == direction) return;
        this.direction = direction;
        // Any direction other than 1 shows the content unflipped.
        setFlipX(direction == 1);
    }

    public float getDistanceMeters() { return getWorldZ() / landscapeView.getProjection().getPixelsPerMeter(); }

    public float getScreenWidth() { return getWidth() * landscapeView.getProjection().scale(getWorldZ()); }

    /** World x at depth z where this actor is just outside the viewport on side dir (1 left, 2 right). */
    public float getOffViewportWorldX(int dir, float z) {
        Projection p = landscapeView.getProjection();
        float half = getWidth() * p.scale(z) / 2f;
        float edge = dir == 1 ? -half : p.getViewWidth() + half;
        // Example: width 100, scale 2, view width 800, centerX 400, dir 2. Then edge = 800 + 100 =
        // 900 and x = (900 − 400) / 2 = 250.
        return (edge - p.getCenterX()) / p.scale(z);
    }

    public float getOffViewportWorldX(int dir) { return getOffViewportWorldX(dir, getWorldZ()); }


    /** Moves the actor (at its depth) so that it shows at screen x. */
    @Override
    public void setScreenX(float x) {
        Projection p = landscapeView.getProjection();
        // World x is derived first, so the next tick, which projects world to screen, keeps the
        // actor where it was put.
        setWorldX((x - p.getCenterX()) / p.scale(getWorldZ()));
        super.setScreenX(x);
    }

    public boolean isSpawned() { return getParent() != null && !isDisposed(); }

    public ScriptBase getScript() { return script; }

    public void runScript(ScriptBase s) {
        ScriptBase old = script;
        script = s;
        // The new script is stored before the old one is cancelled. If the cancelled script
        // finishes at once, onScriptEnd then leaves the new one in place.
        if (old != null) old.cancel();
        s.getOnFinishSignal().add((EventListener<ScriptBase>) this::onScriptEnd);
        s.start();
    }

    private void onScriptEnd(ScriptBase s) {
        // A late finish from a replaced script does not clear the current one.
        if (script == s) script = null;
        doScriptFinish(s);
    }

    protected void doScriptFinish(ScriptBase s) {}

    @Override
    public void tick(long deltaMs) {
        super.tick(deltaMs);
        // The screen position is recomputed from world coordinates on every tick, after the script
        // has had its step.
        if (script != null && script.isRunning()) script.tick(deltaMs);
        Projection p = landscapeView.getProjection();
        ColorTransform screen = p.project(new ColorTransform(getWorldX(), getWorldY(), getWorldZ()));
        setScreenX(screen.getData()[0]);
        setScreenY(screen.getData()[1]);
        checkViewExit(p, screen.getData()[0]);
    }

    /**
     * Once it has been shown in the view and leaves it sideways, dispatches onExit. Moves end within 5 units of their point,
     * so an actor sent just off the view counts as out that much early.
     */
    private void checkViewExit(Projection p, float screenX) {
        // a hidden actor is not in the view: moving it about while hidden is no exit
        if (!isVisible()) {
            wasInView = false;
            return;
        }
        // Half the on-screen width, less 5 world units scaled to the actor's depth.
        float reach = getScreenWidth() / 2f - 5f * p.scale(getWorldZ());
        boolean inside = screenX + reach > 0f && screenX - reach < p.getViewWidth();
        // A zero view width never counts as an exit.
        if (inside || p.getViewWidth() == 0f) {
            wasInView = wasInView || inside;
        } else if (wasInView) {
            wasInView = false;
            getOnExit().dispatch(new rs.lib.mp.gl.actor.ActorEvent(this));
        }
    }

    @Override
    protected void doDispose() {
        if (script != null) script.cancel();
        super.doDispose();
    }
}
