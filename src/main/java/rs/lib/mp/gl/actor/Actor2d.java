/*
 * Moves an actor across the screen each tick, sizes its content from a projector's depth scale,
 * keeps its draw order among sibling actors by depth, and reports when it leaves the projector's
 * area. tick drives the whole sequence: it moves the actor, rescales it, reorders it and then
 * checks for exit. World coordinates are only stored here and feed the projector scale and depth
 * sorting; tick changes only the screen position. An exit fires once for each pass from inside the
 * area to outside it.
 */
package rs.lib.mp.gl.actor;

import java.util.List;
import math.ColorTransform;
import math.Vector2;
import projection.Projector;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;

/**
 * An actor at a world position (z is depth) with a screen velocity. Each tick it moves by vx, vy
 * (px/s); with a projector its content takes the projector's scale at worldZ, and once it has
 * been inside the projector's area and leaves it, it dispatches onExit (then disposes if
 * toDisposeOnExit). With z-order update on, it keeps itself among its Actor2d siblings far first.
 */
public class Actor2d extends Actor {
    /**
     * vx and vy are in screen pixels per second; worldX, worldY and worldZ are never changed by
     * tick.
     */
    private float worldX, worldY, worldZ, vx, vy, xLeft;
    private float pseudoZ = Float.NaN;
    /**
     * wasInside holds whether the last exit check found the actor inside the projector area.
     */
    private boolean flipX, zOrderUpdateEnabled, wasInside;
    private boolean toDisposeOnExit = true;
    private Projector projector;
    private final rs.core.event.EventDispatcher<ActorEvent> onExit = new rs.core.event.EventDispatcher<>();

    public Actor2d(DisplayObject content) {
        super(content);
    }

    public float getScreenX() { return getX(); }
    public void setScreenX(float x) { setX(x); }
    public float getScreenY() { return getY(); }
    public void setScreenY(float y) { setY(y); }
    public float getWorldX() { return worldX; }
    public void setWorldX(float worldX) { this.worldX = worldX; }
    public float getWorldY() { return worldY; }
    public void setWorldY(float worldY) { this.worldY = worldY; }
    public float getWorldZ() { return worldZ; }
    public void setWorldZ(float worldZ) { this.worldZ = worldZ; }
    public float getVx() { return vx; }
    public void setVx(float vx) { this.vx = vx; }
    public float getVy() { return vy; }
    public void setVy(float vy) { this.vy = vy; }
    public float getXLeft() { return xLeft; }
    public void setXLeft(float xLeft) { this.xLeft = xLeft; }
    public boolean getToDisposeOnExit() { return toDisposeOnExit; }
    public void setToDisposeOnExit(boolean value) { toDisposeOnExit = value; }
    public boolean isZOrderUpdateEnabled() { return zOrderUpdateEnabled; }
    public void setZOrderUpdateEnabled(boolean value) { zOrderUpdateEnabled = value; }
    public float getPseudoZ() { return pseudoZ; }

    /** The depth used for sorting instead of worldZ; NaN means worldZ. */
    public void setPseudoZ(float value) { pseudoZ = value; }

    public rs.core.event.EventDispatcher<ActorEvent> getOnExit() { return onExit; }

    public Vector2 getWorldPositionXY() { return new Vector2(worldX, worldY); }
    public Vector2 getWorldPositionXZ() { return new Vector2(worldX, worldZ); }

    public void setWorldPositionXZ(Vector2 p) {
        worldX = p.getX();
        worldZ = p.getY();
    }

    /** x, y, z. */
    public void setWorldPosition(ColorTransform p) {
        worldX = p.getData()[0];
        worldY = p.getData()[1];
        worldZ = p.getData()[2];
    }

    public void setProjector(Projector projector) { this.projector = projector; }

    /** The projector's scale at worldZ, 1 without a projector. */
    public float getDobScale() { return projector == null ? 1f : projector.scale(worldZ); }

    public void setFlipX(boolean value) {
        flipX = value;
        DisplayObject c = getContent();
        // Only the sign of scaleX is set and the magnitude is kept; with a projector, the next
        // tick rewrites scaleX as plus or minus the projector scale anyway.
        c.setScaleX(Math.abs(c.getScaleX()) * (value ? -1 : 1));
    }

    private float sortZ() { return Float.isNaN(pseudoZ) ? worldZ : pseudoZ; }

    @Override
    public void tick(long deltaMs) {
        super.tick(deltaMs);
        // Frame time is converted to seconds: vx 120 over a 16 ms frame moves the actor 1.92 px.
        setX(getX() + vx * deltaMs / 1000f);
        setY(getY() + vy * deltaMs / 1000f);
        if (projector != null) {
            float s = getDobScale();
            getContent().setScaleX(flipX ? -s : s);
            getContent().setScaleY(s);
        }
        if (zOrderUpdateEnabled) updateZOrder();
        // Checked last, because exiting may dispose the actor and detach it from its parent.
        if (projector != null && getParent() != null) checkExit();
    }

    /**
     * Larger depth is drawn earlier, that is, farther away. At most one move happens per tick, so
     * a badly ordered list settles over several frames. Siblings that are not Actor2d are ignored.
     */
    private void updateZOrder() {
        Container p = getParent();
        if (p == null) return;
        List<DisplayObject> list = p.getChildren();
        int cur = list.indexOf(this);
        float z = sortZ();
        for (int i = 0; i < cur; i++) {
            DisplayObject o = list.get(i);
            // Scanning from the front, the first nearer sibling ahead of this actor makes it jump
            // to that index. With depths [5, 2, 8(this)], index 0 already matches, so the list
            // becomes [8, 5, 2].
            if (o instanceof Actor2d && ((Actor2d) o).sortZ() < z) {
                p.setChildIndex(this, i);
                return;
            }
        }
        for (int i = list.size() - 1; i > cur; i--) {
            DisplayObject o = list.get(i);
            // Scanning from the back, the first farther sibling behind it moves this actor just
            // past that sibling. Removing the actor shifts the list first, so [3(this), 1, 6]
            // becomes [1, 6, 3].
            if (o instanceof Actor2d && ((Actor2d) o).sortZ() > z) {
                p.setChildIndex(this, i);
                return;
            }
        }
    }

    private void checkExit() {
        Rectangle r = new Rectangle();
        // The local bounds are mapped to stage coordinates and then into the parent's coordinates,
        // which gives an axis-aligned box that is compared with the area from 0 to the projector's
        // width and height.
        getLocalBounds(r);
        getParent().rectGlobalToLocal(rectLocalToGlobal(r, r), r);
        boolean inside = r.getX() < projector.getWidth() && r.getX() + r.getWidth() > 0
                && r.getY() < projector.getHeight() && r.getY() + r.getHeight() > 0;
        // An actor that starts outside never fires until it has entered once.
        if (inside) {
            wasInside = true;
        } else if (wasInside) {
            wasInside = false;
            onExit.dispatch(new ActorEvent(this));
            // Disposing after the dispatch lets exit listeners still see the actor attached; the
            // dispose then removes it from its parent and, with that, from the ticker.
            if (toDisposeOnExit) dispose();
        }
    }
}
