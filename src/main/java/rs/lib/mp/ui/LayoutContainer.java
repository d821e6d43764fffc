package rs.lib.mp.ui;

import layout.Layout;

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

    @Override
    protected void doLayout() {
        if (layout != null) layout.apply(this);
        else layoutChildren();
    }

    /** Called by the layout with the content size; keeps an explicit size unless sized to content. */
    public void setContentSize(float w, float h) {
        boolean auto = isSizeToContent();
        setSizeInternal(auto || Float.isNaN(explicitWidth) ? Math.max(getMinWidth(), w) : explicitWidth,
            auto || Float.isNaN(explicitHeight) ? Math.max(getMinHeight(), h) : explicitHeight, true);
    }
}
