package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A display object with ordered children; the draw order is the list order. Its size is the union
 * of the children's bounds on each axis that setSize has not given.
 */
public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();
    private boolean interactiveChildren = true;

    public Container() {
        sizeW = Float.NaN;
        sizeH = Float.NaN;
    }

    /** Made not interactive, a container takes its children's touches away too; made interactive, gives them back. */
    @Override
    public void setInteractive(boolean interactive) {
        super.setInteractive(interactive);
        // This overwrites interactiveChildren; call setInteractiveChildren afterwards to make the
        // two differ.
        setInteractiveChildren(interactive);
    }

    /** A child was shown or hidden. */
    protected void onChildVisibilityChange(DisplayObject child) {
    }

    public boolean isInteractiveChildren() { return interactiveChildren; }

    public void setInteractiveChildren(boolean value) { interactiveChildren = value; }

    /**
     * This is a read-only view over the live list, so it reflects later reorders.
     */
    public List<DisplayObject> getChildren() { return Collections.unmodifiableList(children); }

    public void addChild(DisplayObject child) { addChildAt(child, children.size()); }

    /** Adds (or moves) child to index, clamped to the list. */
    public void addChildAt(DisplayObject child, int index) {
        // Re-adding to the same parent only moves the child; the added and stage hooks do not run
        // again.
        if (child.parent == this) {
            setChildIndex(child, index);
            return;
        }
        if (child.parent != null) child.parent.removeChild(child);
        // The index is clamped: -3 inserts first, and anything past the end appends.
        children.add(Math.max(0, Math.min(index, children.size())), child);
        child.parent = this;
        child.doAdded();
        if (stage != null) child.attachStage(stage);
    }

    /** Moves an existing child to index without detaching it. */
    public void setChildIndex(DisplayObject child, int index) {
        // A non-child is ignored. The index counts positions after this child was taken out.
        if (!children.remove(child)) return;
        children.add(Math.max(0, Math.min(index, children.size())), child);
    }

    /** Detaches child; does nothing if it is not a child. */
    public void removeChild(DisplayObject child) {
        if (child.parent != this) return;
        // The stage hooks run while the child is still listed and still has its parent.
        child.detachStage();
        children.remove(child);
        child.parent = null;
        child.doRemoved();
    }

    public void removeChildren() {
        for (int i = children.size() - 1; i >= 0; i--) {
            // A removal hook may remove other children; the bound check skips indices that are
            // gone.
            if (i < children.size()) removeChild(children.get(i));
        }
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject c : children) {
            if (name.equals(c.getName())) return c;
        }
        return null;
    }

    @Override
    void attachStage(Stage s) {
        if (stage == s) return;
        super.attachStage(s);
        // The loop iterates over a copy because hooks may change the list. Children that moved
        // away, or a stage that changed meanwhile, are skipped.
        for (DisplayObject c : new ArrayList<>(children)) {
            if (c.parent == this && stage == s) c.attachStage(s);
        }
    }

    @Override
    void detachStage() {
        if (stage == null) return;
        // Unlike DisplayObject, the container's hook runs before its children's, and its stage is
        // cleared last.
        doStageRemoved();
        for (DisplayObject c : new ArrayList<>(children)) c.detachStage();
        stage = null;
    }

    @Override
    protected void getLocalBounds(Rectangle out) {
        // With no visible children, the union is 0, 0, 0, 0.
        float minX = 0, minY = 0, maxX = 0, maxY = 0;
        boolean any = false;
        if (Float.isNaN(sizeW) || Float.isNaN(sizeH)) {
            Rectangle r = new Rectangle();
            for (DisplayObject c : children) {
                if (!c.isVisible()) continue;
                c.getBoundsInParent(r);
                minX = any ? Math.min(minX, r.getX()) : r.getX();
                minY = any ? Math.min(minY, r.getY()) : r.getY();
                maxX = any ? Math.max(maxX, r.getX() + r.getWidth()) : r.getX() + r.getWidth();
                maxY = any ? Math.max(maxY, r.getY() + r.getHeight()) : r.getY() + r.getHeight();
                any = true;
            }
        }
        boolean w = !Float.isNaN(sizeW), h = !Float.isNaN(sizeH);
        // An axis with a given size starts at 0 and uses that size; only a NaN axis takes the
        // children's union.
        out.setX(w ? 0 : minX);
        out.setY(h ? 0 : minY);
        out.setWidth(w ? sizeW : maxX - minX);
        out.setHeight(h ? sizeH : maxY - minY);
    }

    /** Without a given size, a point hits the container when it hits a visible child. */
    @Override
    protected boolean hitTestLocal(float lx, float ly) {
        // Both sizes must be set for a rectangle hit; otherwise hidden children are skipped.
        if (!Float.isNaN(sizeW) && !Float.isNaN(sizeH)) return super.hitTestLocal(lx, ly);
        float[] a = new float[2];
        for (DisplayObject c : children) {
            if (!c.isVisible()) continue;
            a[0] = lx;
            a[1] = ly;
            c.fromParent(a);
            if (c.hitTestLocal(a[0], a[1])) return true;
        }
        return false;
    }

    @Override
    void disposeChildren() {
        doBeforeChildrenDispose();
        // The loop iterates over a copy because each disposed child removes itself from this list.
        for (DisplayObject c : new ArrayList<>(children)) c.dispose();
    }

    protected void doBeforeChildrenDispose() {
    }
}
