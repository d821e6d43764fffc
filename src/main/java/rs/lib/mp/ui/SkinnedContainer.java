package rs.lib.mp.ui;

import rs.lib.mp.pixi.DisplayObject;

/** A content box on a themed skin; dimmed draws skin and content at half alpha. */
public class SkinnedContainer extends Control {
    private boolean dimmed;

    public SkinnedContainer() {
        this(null);
    }

    public SkinnedContainer(DisplayObject content) {
        super(content);
    }

    public boolean getDimmed() {
        return dimmed;
    }

    public void setDimmed(boolean value) {
        dimmed = value;
        // Sets the alpha of the whole control, so its children dim too. Any alpha set elsewhere is
        // overwritten.
        setAlpha(value ? 0.5f : 1f);
    }

    @Override
    public String getTypeName() {
        // The theme matches styles by this name, not the class name.
        return "RsSkinnedContainer";
    }
}
