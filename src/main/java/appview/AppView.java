package appview;

import app.tablet.LandscapeView;
import host.HomeController;
import controller.DebugPanel;
import landscape.Landscape;
import me.AppWindowBase;
import me.WindowModel;
import rs.core.thread.ThreadController;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.ui.Theme;
import yo.app.HostDelegate;
import yo.lib.mp.gl.landscape.context.LandscapeContext;

/**
 * What screens and HUD buttons ask of their host. Java, so that callers can use both the getter
 * and the property form (`view.getStage()` and `view.stage`).
 */
public interface AppView {
    Stage getStage();

    /** The window mode: 1 app, 2 restricted (wallpaper-like), 3 TV. */
    int getMode();

    /** Navigation to Android screens, on the main thread. */
    HostDelegate getController();

    DebugPanel getDebugPanel();

    WindowModel getModel();

    LandscapeContext getContext();

    LandscapeView getScreen();

    ThreadController getThreadController();

    boolean isDisposed();

    AppWindowBase getWindow();

    ScreenInsets getScreenInsets();

    /** Home-screen actions that the window listens to (alarm entry, landscape selection). */
    HomeController getHomeController();

    /**
     * Not cached: each call goes through the stage's UI manager.
     */
    default Theme getTheme() {
        return getStage().getUiManager().getTheme();
    }

    /**
     * These defaults read the current screen, so getScreen() must not be null here or they throw
     * NullPointerException.
     */
    default Landscape getLandscape() {
        return getScreen().getLandscape();
    }

    default int getLayoutVersion() {
        return getScreen().getLayoutVersion();
    }
}
