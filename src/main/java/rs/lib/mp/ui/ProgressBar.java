/*
 * Sizes itself to the explicit size, else the min size, and draws a bar quad over a track quad.
 * The bar is added second so it draws over the track.
 */
package rs.lib.mp.ui;

import rs.lib.mp.pixi.Quad;

/** A track rectangle the size of the control and a bar over it at progress percent of its width. */
public class ProgressBar extends Control {
    private final Quad track = new Quad(), bar = new Quad();
    private float progress;

    public ProgressBar() {
        addChild(track);
        addChild(bar);
    }

    public void setBarColor(int c) { bar.setColor(c); }
    public void setTrackColor(int c) { track.setColor(c); }
    public void setBarAlpha(float a) { bar.setAlpha(a); }
    public void setTrackAlpha(float a) { track.setAlpha(a); }

    public float getProgress() {
        return progress;
    }

    /** 0 to 100. */
    public void setProgress(float value) {
        // Values outside 0 to 100 are clamped on set.
        progress = Math.max(0, Math.min(100, value));
        invalidate();
    }

    @Override
    protected void doLayout() {
        float w = Float.isNaN(explicitWidth) ? getMinWidth() : explicitWidth;
        float h = Float.isNaN(explicitHeight) ? getMinHeight() : explicitHeight;
        setSizeInternal(w, h, true);
        track.setSize(w, h);
        // Example: width 200 and progress 25 give a bar 50 wide.
        bar.setSize(w * progress / 100, h);
    }
}
