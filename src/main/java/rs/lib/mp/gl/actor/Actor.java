/*
 * Wraps one content object in a container, runs a per-frame callback while the actor is on stage,
 * and turns a short press into a tap. On stage add, doStageAdded picks its own ticker or else the
 * renderer's, and subscribes tickListener to it. doStageRemoved unsubscribes from that same
 * ticker. The listener calls tick only while the actor is playing and not disposed. handleMotion
 * tracks a press across pointer actions and then lets the event bubble to the parent.
 */
package rs.lib.mp.gl.actor;

import display.Display;
import rs.core.event.EventDispatcher;
import rs.core.event.EventListener;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.RsMotionEvent;
import time.Ticker;

/**
 * A container around one content object that lives on the frame ticker: while on stage and
 * playing, tick() runs every frame. A pointer that goes down and up on it within the tap slop is
 * a tap (doTap, then onTap). dispose() dispatches onDisposed.
 */
public class Actor extends Container {
    /**
     * The slop is scaled by display density in handleMotion; at density 2 a press may drift 20 px
     * on each axis and still count as a tap.
     */
    private static final float TAP_SLOP_DP = 10f;

    private final DisplayObject content;
    private boolean play = true;
    private Rectangle hitRect;
    private boolean pressed;
    private float downX, downY;
    /**
     * The ticker actually subscribed to, kept so doStageRemoved unsubscribes the same one even if
     * setTicker changed ownTicker in the meantime.
     */
    private Ticker ticker;
    private Ticker ownTicker;
    private final EventDispatcher<RsMotionEvent> onTap = new EventDispatcher<>();
    private final EventDispatcher<ActorEvent> onDisposed = new EventDispatcher<>();
    /**
     * Held in a field so the very instance that was added can later be removed.
     */
    private final EventListener<Long> tickListener = dt -> {
        if (play && !isDisposed()) tick(dt);
    };

    public Actor(DisplayObject content) {
        this.content = content;
        addChild(content);
    }

    public DisplayObject getContent() { return content; }
    public boolean isPlay() { return play; }

    public void setPlay(boolean value) {
        // Returning early means doPlayChange fires only on a real change.
        if (play == value) return;
        play = value;
        doPlayChange(value);
    }

    protected void doPlayChange(boolean play) {
    }

    public void tick(long deltaMs) {
    }

    /** The frame ticker that runs tick(); unset, the stage renderer's. */
    public Ticker getTicker() { return ownTicker; }
    /**
     * Read only in doStageAdded, so a new ticker takes effect on the next stage add, not while the
     * actor is already on stage.
     */
    public void setTicker(Ticker value) { ownTicker = value; }

    public EventDispatcher<RsMotionEvent> getOnTap() { return onTap; }
    public EventDispatcher<ActorEvent> getOnDisposed() { return onDisposed; }

    /** Hit area in actor coordinates; null means the content's bounds. */
    public Rectangle getHitRect() { return hitRect; }
    public void setHitRect(Rectangle hitRect) { this.hitRect = hitRect; }

    @Override
    protected boolean hitTestLocal(float lx, float ly) {
        return hitRect != null ? hitRect.contains(lx, ly) : super.hitTestLocal(lx, ly);
    }

    @Override
    public void handleMotion(RsMotionEvent e) {
        float slop = TAP_SLOP_DP * Display.INSTANCE.getDensity();
        // Measured against the last press point before the switch; for action 0 the result is
        // unused.
        boolean near = Math.abs(e.getX() - downX) <= slop && Math.abs(e.getY() - downY) <= slop;
        switch (e.getAction()) {
            case 0:
                pressed = true;
                downX = e.getX();
                downY = e.getY();
                break;
            case 1:
                if (pressed && near) doTap(e);
                pressed = false;
                break;
            case 2:
                // Drifting beyond the slop cancels the press for good, and moving back inside does
                // not restore it.
                pressed = pressed && near;
                break;
            default:
                // Any other action drops the press without a tap.
                pressed = false;
        }
        // Press handling does not consume the event; it still bubbles upward.
        super.handleMotion(e);
    }

    protected void doTap(RsMotionEvent e) {
        onTap.dispatch(e);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // requireStage throws if no stage is attached.
        ticker = ownTicker != null ? ownTicker : requireStage().getRenderer().getTicker();
        ticker.getOnTick().add(tickListener);
    }

    @Override
    protected void doStageRemoved() {
        if (ticker != null) ticker.getOnTick().remove(tickListener);
        ticker = null;
        super.doStageRemoved();
    }

    @Override
    public void dispose() {
        if (isDisposed()) return;
        super.dispose();
        // Dispatched after the base dispose, so listeners see an actor whose children are already
        // disposed and which is detached from its parent.
        onDisposed.dispatch(new ActorEvent(this));
    }
}
