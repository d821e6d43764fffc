package rs.lib.mp.pixi;

import java.util.HashMap;
import java.util.Map;

/** An atlas: a base texture plus a table of named frames (in pixels). */
public class TextureProvider {
    private final Texture base;
    private final Map<String, Rectangle> frames;
    /**
     * Frame textures by name, made on demand; entries are never removed.
     */
    private final HashMap<String, Texture> textures = new HashMap<>();

    public TextureProvider(Texture base, Map<String, Rectangle> frames) {
        this.base = base;
        this.frames = frames;
    }

    /** Throws if the atlas has no such frame. */
    public Texture getTexture(String name) {
        Texture t = findTexture(name);
        if (t == null) throw new IllegalArgumentException("No frame \"" + name + "\" in atlas");
        return t;
    }

    /** Null if the atlas has no such frame. */
    public Texture findTexture(String name) {
        // The first request builds the frame texture; later ones return that same instance.
        Texture t = textures.get(name);
        if (t == null) {
            Rectangle frame = frames.get(name);
            if (frame == null) return null;
            t = new Texture(base, frame);
            textures.put(name, t);
        }
        return t;
    }

    public Sprite createSprite(String name) {
        return new Sprite(getTexture(name));
    }

    /** A container named name holding a sprite per "name/part" frame, or the "name" frame alone. */
    public DisplayObject createDob(String name) {
        Container c = new Container();
        c.setName(name);
        for (String key : frames.keySet()) {
            // The slash keeps "trees/x" out of "tree". Parts are named without the prefix, so
            // "tree/leaf" becomes "leaf".
            if (!key.startsWith(name + "/")) continue;
            Sprite part = createSprite(key);
            part.setName(key.substring(name.length() + 1));
            c.addChild(part);
        }
        // With no parts the plain frame is used, and getTexture throws if that is missing too.
        if (c.getChildren().isEmpty()) c.addChild(createSprite(name));
        return c;
    }
}
