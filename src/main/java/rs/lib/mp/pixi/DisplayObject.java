package rs.lib.mp.pixi;

import hash.NameHashes;
import math.Vector2;
import platform.Threads;
import rs.core.thread.ThreadController;

/**
 * A node of the display tree. It holds its local transform (position, scale, rotation in radians,
 * pivot), alpha, visibility, tint and colour transform; world values are composed from the
 * parents on demand. The stage is inherited on add and the stage hooks cascade down the subtree.
 */
public class DisplayObject {
    private String name;
    private float x, y, scaleX = 1f, scaleY = 1f, rotation, pivotX, pivotY;
    private float alpha = 1f;
    private boolean visible = true, interactive, disposed;
    /**
     * White tint by default.
     */
    private int color = 0xffffff;
    private float[] colorTransform;
    private Object data;
    private Rectangle clipRect;
    /** Local (unscaled) size; Container uses NaN for "the union of the children". */
    float sizeW, sizeH;
    Container parent;
    Stage stage;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /**
     * An unnamed object hashes to 0.
     */
    public int getNameHash() { return name == null ? 0 : NameHashes.INSTANCE.hash(name); }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getScaleX() { return scaleX; }
    public void setScaleX(float scaleX) { this.scaleX = scaleX; }
    public float getScaleY() { return scaleY; }
    public void setScaleY(float scaleY) { this.scaleY = scaleY; }
    /**
     * getScale returns scaleX only; it is meaningful only after setScale.
     */
    public float getScale() { return scaleX; }
    public void setScale(float s) { scaleX = s; scaleY = s; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public float getPivotX() { return pivotX; }
    public void setPivotX(float pivotX) { this.pivotX = pivotX; }
    public float getPivotY() { return pivotY; }
    public void setPivotY(float pivotY) { this.pivotY = pivotY; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public boolean isVisible() { return visible; }
    public boolean getVisible() { return isVisible(); }
    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        // The parent is told only on a real change.
        if (parent != null) parent.onChildVisibilityChange(this);
    }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public boolean isInteractive() { return interactive; }
    public void setInteractive(boolean interactive) { this.interactive = interactive; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }

    /** 8 floats: red, green, blue, alpha multipliers, then red, green, blue, alpha offsets. */
    public float[] getColorTransform() { return colorTransform; }
    public void setColorTransform(float[] colorTransform) { this.colorTransform = colorTransform; }

    /** The colour transform, created as identity when there is none. */
    public float[] requestColorTransform() {
        // Identity: multipliers 1, offsets 0.
        if (colorTransform == null) colorTransform = new float[] {1, 1, 1, 1, 0, 0, 0, 0};
        return colorTransform;
    }

    /** Marks the colour transform edited in place; the renderer reads it on the next frame. */
    public void applyColorTransform() {
    }

    public float getWidth() {
        Rectangle r = new Rectangle();
        getLocalBounds(r);
        // The absolute scale keeps a flipped object's width positive: local 40 with scaleX -1.5
        // gives 60.
        return r.getWidth() * Math.abs(scaleX);
    }

    public float getHeight() {
        Rectangle r = new Rectangle();
        getLocalBounds(r);
        return r.getHeight() * Math.abs(scaleY);
    }

    /**
     * Each setter keeps the other axis; on a Container that may stay NaN, meaning the children's
     * union.
     */
    public void setWidth(float w) { setSize(w, sizeH); }
    public void setHeight(float h) { setSize(sizeW, h); }

    /** Sets the local size (the displayed size is this times the scale). */
    public void setSize(float w, float h) {
        sizeW = w;
        sizeH = h;
    }

    public void setBounds(float x, float y, float w, float h) {
        setX(x);
        setY(y);
        setSize(w, h);
    }

    /** The area this object covers in its own coordinates. */
    protected void getLocalBounds(Rectangle out) {
        out.setX(0f);
        out.setY(0f);
        // sizeW and sizeH default to 0, so a plain object covers nothing until setSize is called.
        out.setWidth(sizeW);
        out.setHeight(sizeH);
    }

    public Container getParent() { return parent; }

    public Container requireParent() {
        if (parent == null) throw new IllegalStateException("No parent: " + this);
        return parent;
    }

    public Stage getStage() { return stage; }

    public Stage requireStage() {
        if (stage == null) throw new IllegalStateException("Not on stage: " + this);
        return stage;
    }

    public boolean isOnStage() { return stage != null; }

    /** The stage's thread controller, else the GL thread's, else the main thread's. */
    public ThreadController getThreadController() {
        if (stage != null) return stage.getThreadController();
        ThreadController gl = Threads.INSTANCE.getGlThread();
        return gl != null ? gl : Threads.INSTANCE.getMainThread();
    }

    /** Clip rectangle in local coordinates; pointer events outside it do not reach the subtree. */
    public Rectangle getClipRect() { return clipRect; }
    public void setClipRect(Rectangle clipRect) { this.clipRect = clipRect; }

    /** The world clip is computed on demand, so there is nothing cached to drop. */
    public void invalidateWorldClipRect() {
    }

    // Transform: parent = rotate((local - pivot) * scale) + position.
    void toParent(float[] p) {
        // Example: pivot (10, 0), scale 2 and position (100, 50) map local (15, 5) to (110, 60).
        float lx = (p[0] - pivotX) * scaleX, ly = (p[1] - pivotY) * scaleY;
        if (rotation != 0f) {
            float c = (float) Math.cos(rotation), s = (float) Math.sin(rotation);
            float t = lx * c - ly * s;
            ly = lx * s + ly * c;
            lx = t;
        }
        p[0] = lx + x;
        p[1] = ly + y;
    }

    /**
     * This is the exact inverse of toParent. A zero scale divides by zero and yields infinite or
     * NaN coordinates.
     */
    void fromParent(float[] p) {
        float lx = p[0] - x, ly = p[1] - y;
        if (rotation != 0f) {
            float c = (float) Math.cos(rotation), s = (float) Math.sin(rotation);
            float t = lx * c + ly * s;
            ly = -lx * s + ly * c;
            lx = t;
        }
        p[0] = lx / scaleX + pivotX;
        p[1] = ly / scaleY + pivotY;
    }

    private void toGlobal(float[] p) {
        // This applies this object's transform first, then each ancestor's, up to and including
        // the root's.
        for (DisplayObject o = this; o != null; o = o.parent) o.toParent(p);
    }

    void toLocal(float[] p) {
        // The reverse order: the root is undone first and this object last.
        if (parent != null) parent.toLocal(p);
        fromParent(p);
    }

    public Vector2 localToGlobal(Vector2 p) { return localToGlobal(p, new Vector2(0f, 0f)); }

    public Vector2 localToGlobal(Vector2 p, Vector2 out) {
        float[] a = {p.getX(), p.getY()};
        toGlobal(a);
        out.setX(a[0]);
        out.setY(a[1]);
        return out;
    }

    public Vector2 globalToLocal(Vector2 p, Vector2 out) {
        float[] a = {p.getX(), p.getY()};
        toLocal(a);
        out.setX(a[0]);
        out.setY(a[1]);
        return out;
    }

    public Rectangle rectLocalToGlobal(Rectangle r, Rectangle out) { return mapRect(r, out, this::toGlobal); }

    public Rectangle rectGlobalToLocal(Rectangle r, Rectangle out) { return mapRect(r, out, this::toLocal); }

    /** The axis-aligned box around the four mapped corners. */
    private Rectangle mapRect(Rectangle r, Rectangle out, java.util.function.Consumer<float[]> map) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float[] a = new float[2];
        for (int i = 0; i < 4; i++) {
            a[0] = r.getX() + (i % 2) * r.getWidth();
            // Corners in order: (x, y), (x + w, y), (x, y + h), (x + w, y + h). A rotated
            // rectangle gives a larger box: 10 by 10 at 45 degrees spans about 14.14.
            a[1] = r.getY() + (i / 2) * r.getHeight();
            map.accept(a);
            minX = Math.min(minX, a[0]);
            maxX = Math.max(maxX, a[0]);
            minY = Math.min(minY, a[1]);
            maxY = Math.max(maxY, a[1]);
        }
        // out is written only after all corners are read, so r and out may be the same object.
        out.setX(minX);
        out.setY(minY);
        out.setWidth(maxX - minX);
        out.setHeight(maxY - minY);
        return out;
    }

    /** This object's local bounds mapped into its parent's coordinates. */
    void getBoundsInParent(Rectangle out) {
        getLocalBounds(out);
        mapRect(out, out, this::toParent);
    }

    /** True when the stage point (gx, gy) falls inside this object's area. */
    public boolean hitTest(float gx, float gy) {
        float[] a = {gx, gy};
        toLocal(a);
        return hitTestLocal(a[0], a[1]);
    }

    protected boolean hitTestLocal(float lx, float ly) {
        Rectangle r = new Rectangle();
        getLocalBounds(r);
        return r.contains(lx, ly);
    }

    /** Called with a pointer event that hit this object; by default it bubbles to the parent. */
    public void handleMotion(RsMotionEvent e) {
        // Bubbling stops at the first handler that consumes the event.
        if (!e.getConsumed() && parent != null) parent.handleMotion(e);
    }

    void attachStage(Stage s) {
        // Attaching the same stage again is a no-op, so the hook runs once per attach.
        if (stage == s) return;
        stage = s;
        doStageAdded();
    }

    void detachStage() {
        if (stage == null) return;
        // The hook runs while the stage is still set.
        doStageRemoved();
        stage = null;
    }

    /** Children and hooks first, then detaches from the parent; runs once. */
    public void dispose() {
        if (disposed) return;
        // The flag is set before anything else, so re-entrant dispose calls from hooks return at
        // once.
        disposed = true;
        disposeChildren();
        doDispose();
        // Removal from the parent also detaches the stage, so doStageRemoved runs after doDispose.
        if (parent != null) parent.removeChild(this);
    }

    void disposeChildren() {
    }

    public boolean isDisposed() { return disposed; }

    protected void doDispose() {
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (name != null ? "(" + name + ")" : "");
    }
}
