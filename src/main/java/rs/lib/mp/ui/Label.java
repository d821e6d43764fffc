package rs.lib.mp.ui;

/** The base of text composites that measure and place their own parts (TimeLabel). */
public class Label extends Control {
    /** NaN unless a height was given. */
    public float getExplicitHeight() {
        return explicitHeight;
    }

    /** The given width, else the min width of the control holding it (less its padding). */
    public float getAvailableWidth() {
        if (!Float.isNaN(explicitWidth)) return explicitWidth;
        if (!(getParent() instanceof Control)) return getWidth();
        Control p = (Control) getParent();
        // For a parent min width of 300 and padding 20+20, this gives 260, never below 0. It uses
        // the parent's min width, not its actual width.
        return Math.max(0, p.getMinWidth() - p.getPaddingLeft() - p.getPaddingRight());
    }

    /** Takes the measured size. */
    public void layoutItems(float w, int h, boolean animate) {
        // animate is not used here.
        setSizeInternal(w, h, true);
    }

    public void invalidateSize() {
        invalidate();
    }

    /** Tells the control holding it that its bounds changed. */
    public void updateBounds() {
        if (getParent() instanceof Control) ((Control) getParent()).invalidate();
    }
}
