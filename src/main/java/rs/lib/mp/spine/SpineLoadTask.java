package rs.lib.mp.spine;

import bitmap.NativeBitmap;
import rs.core.RsError;
import rs.core.task.AsyncTask;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.Texture;

/**
 * Reads a skeleton zip (`assets://…` or a file): the first of skinNames is the skeleton, `atlasName.png` (if the zip
 * has it) its texture page. getObj() is the loaded object once the task succeeded.
 */
public class SpineLoadTask extends AsyncTask {
    private final Renderer renderer;
    private final SpineManager spineManager;
    private final String zipPath;
    private final String atlasName;
    private final String[] skinNames;
    private SpineObject obj;

    public SpineLoadTask(Renderer renderer, SpineManager spineManager, String zipPath, String atlasName, String[] skinNames) {
        this.renderer = renderer;
        this.spineManager = spineManager;
        this.zipPath = zipPath;
        this.atlasName = atlasName;
        this.skinNames = skinNames;
    }

    public SpineObject getObj() { return obj; }

    @Override
    protected void doStart() {
        try {
            SpineObject o = new SpineObject(renderer, spineManager);
            // Only skinNames[0] is read. An empty array throws, and the catch below turns that
            // into a task error.
            o.load(spineManager.load(zipPath, skinNames[0]), zipPath, loadTexture());
            // obj is set only after load succeeded, so getObj() stays null on failure.
            obj = o;
        } catch (Exception e) {
            // Any failure fails the task; anything other than RsError is wrapped with its message.
            errorFinish(e instanceof RsError ? (RsError) e : new RsError("error", String.valueOf(e.getMessage()), null));
        }
    }

    private Texture loadTexture() {
        byte[] png = spineManager.entry(zipPath, atlasName + ".png");
        // A zip without the png gives a skeleton with no texture rather than an error.
        if (png == null) return null;
        NativeBitmap bitmap = new NativeBitmap();
        bitmap.decode(png);
        Texture t = new Texture(renderer.getTextureManager(), 2);
        t.setBitmap(bitmap);
        return t;
    }
}
