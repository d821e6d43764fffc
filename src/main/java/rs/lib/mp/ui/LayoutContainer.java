package rs.lib.mp.ui;

import layout.Layout;
import rs.lib.mp.pixi.DisplayObject;

/** Hands its children to its Layout; sizes itself to the laid-out content unless given a size. */
public class LayoutContainer extends Control {
    private final Layout layout;

    public LayoutContainer() {
        this(null);
    }

    public LayoutContainer(Layout layout) {
        this.layout = layout;
    }

    public Layout getLayout() {
        return layout;
    }

    /** A child shown or hidden takes or gives back its place at the next layout. */
    @Override
    protected void onChildVisibilityChange(DisplayObject child) {
        // The skin is left out because it always takes the control's size and takes no place.
        if (child != getSkin()) invalidate();
    }

    /** Without a layout the children stay where they are put and the content is their extent. */
    @Override
    protected void doLayout() {
        if (layout != null) {
            layout.apply(this);
            // The layout reports the content size through setContentSize.
            return;
        }
        float w = 0, h = 0;
        for (DisplayObject c : getChildren()) {
            // The extent is measured from the origin: a child at x 10 with width 50 gives 60.
            if (!c.isVisible() || c == getSkin()) continue;
            if (c instanceof Control) ((Control) c).validate();
            w = Math.max(w, c.getX() + c.getWidth());
            h = Math.max(h, c.getY() + c.getHeight());
        }
        setContentSize(w, h);
    }

    /** Called by the layout with the content size; keeps an explicit size unless sized to content. */
    public void setContentSize(float w, float h) {
        boolean auto = isSizeToContent();
        // The min size applies only when the size is derived from content.
        setSizeInternal(auto || Float.isNaN(explicitWidth) ? Math.max(getMinWidth(), w) : explicitWidth,
            auto || Float.isNaN(explicitHeight) ? Math.max(getMinHeight(), h) : explicitHeight, true);
    }
}
