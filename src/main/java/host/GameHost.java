/*
 * Holds the window-wide services of a GL view and hands most AppView queries on to the window.
 * Subclasses supply the Android view, stopRendering and doDispose. The wait screen controller and
 * the screen start null and are set from outside later. dispose runs once: it marks the host
 * disposed, disposes the window's sound controller, then calls the subclass teardown.
 */
package host;

import android.view.View;
import app.tablet.LandscapeView;
import appview.AppView;
import appview.ScreenInsets;
import controller.DebugPanel;
import me.AppWindowBase;
import me.GameController;
import me.WindowModel;
import rs.core.thread.ThreadController;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.Stage;
import yo.app.HostDelegate;
import yo.lib.mp.gl.landscape.context.LandscapeContext;

/**
 * The GL host of a window: the renderer (surface), its stage, the wait screen and the screen shown
 * on the stage, and the mini-game controller. Java, so that callers can use getters and
 * properties alike (`host.getScreen()` and `host.screen`).
 */
public abstract class GameHost implements AppView {
    private final AppWindowBase window;
    private final Renderer surface;
    private final Stage stage;
    private final ThreadController threadController;
    private final DebugPanel debugPanel;
    /**
     * Java runs field initialisers before the constructor body, so while HomeController and
     * GameController are built, window, surface, stage and threadController are still null; their
     * constructors must only keep the reference.
     */
    private final HomeController homeController = new HomeController(this);
    private final ScreenInsets screenInsets = new ScreenInsets();
    private final GameController gameController = new GameController(this);
    /**
     * Null until setWaitScreenController is called.
     */
    private WaitScreenController waitScreenController;
    /**
     * Null until setScreen; HomeController.setGuideModeEnabled returns early while it is null.
     */
    private LandscapeView screen;
    private boolean disposed;

    protected GameHost(AppWindowBase window, ThreadController threadController, Renderer surface, Stage stage) {
        this.window = window;
        this.threadController = threadController;
        this.surface = surface;
        this.stage = stage;
        // DebugPanel gets the window straight from the argument because the fields above are
        // assigned in this same body.
        debugPanel = new DebugPanel(window);
    }

    public Renderer getSurface() {
        return surface;
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public ThreadController getThreadController() {
        return threadController;
    }

    public WaitScreenController getWaitScreenController() {
        return waitScreenController;
    }

    public void setWaitScreenController(WaitScreenController controller) {
        waitScreenController = controller;
    }

    @Override
    public LandscapeView getScreen() {
        return screen;
    }

    public void setScreen(LandscapeView screen) {
        this.screen = screen;
    }

    /** The Android view that shows the stage. */
    public abstract View getView();

    /** Stops the frame loop for good, waiting for a frame in progress. */
    public abstract void stopRendering();

    public SoundController getSoundController() {
        // Read from the window on every call, not cached here.
        return window.getSoundPlayer();
    }

    public GameController getGameController() {
        return gameController;
    }

    @Override
    public HomeController getHomeController() {
        return homeController;
    }

    @Override
    public int getMode() {
        return window.getRole();
    }

    @Override
    public HostDelegate getController() {
        return window.getHostDelegate();
    }

    @Override
    public DebugPanel getDebugPanel() {
        return debugPanel;
    }

    @Override
    public WindowModel getModel() {
        return window.getModel();
    }

    @Override
    public LandscapeContext getContext() {
        // Goes through the window's preload task on every call, so it reflects that task's current
        // context.
        return window.getPreloadTask().getLandscapeContext();
    }

    @Override
    public AppWindowBase getWindow() {
        return window;
    }

    @Override
    public ScreenInsets getScreenInsets() {
        return screenInsets;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // A second call does nothing, so subclass teardown never runs twice.
        if (disposed) return;
        // Set before teardown, so tasks the subclass posts with an isDisposed check skip their
        // work from here on.
        disposed = true;
        getSoundController().dispose();
        doDispose();
    }

    protected abstract void doDispose();
}
