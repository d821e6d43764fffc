package rs.lib.mp.ui;

import java.util.ArrayList;
import java.util.List;
import rs.lib.mp.pixi.DisplayItem;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.Stage;

/** A screen or HUD panel with a start/stop lifecycle and a list of display items with priorities. */
public class Panel extends Control {
    private final ArrayList<DisplayItem> items = new ArrayList<>();
    private boolean started;

    public void start() {
        // Start and stop can be repeated. doStart and doStop run only on a real change.
        if (started) return;
        started = true;
        doStart();
    }

    public void stop() {
        if (!started) return;
        started = false;
        doStop();
    }

    protected void doStart() {
    }

    protected void doStop() {
    }

    public List<DisplayItem> items() {
        return items;
    }

    public float uiScale() {
        // Needs the panel on a stage.
        return requireStage().getUiManager().getScale();
    }

    /** The stage size. */
    public Rectangle screenSize() {
        Stage s = requireStage();
        // Returns a new rectangle on each call, with its origin at 0,0.
        return new Rectangle(0, 0, s.getWidth(), s.getHeight());
    }

    /** Called when the panel's content (the landscape) is ready. */
    public void onContentReady() {
    }
}
