package yo.lib.mp.gl.landscape.core;

import landscape.Landscape;
import rs.lib.mp.pixi.Renderer;
import yo.lib.mp.gl.landscape.context.LandscapeContext;

/** The actor layer of a landscape: its renderer, context, projection, vector scale and actor files. */
public class ActorView {
    private final Landscape landscape;
    private final Projection projection = new Projection();
    private float scale = 1f;
    private String assetsDir = "";

    public ActorView(Landscape landscape) { this.landscape = landscape; }

    public Landscape getLandscape() { return landscape; }
    public LandscapeContext getContext() { return landscape.getContext(); }
    public Renderer getRenderer() { return getContext().getRenderer(); }
    public Projection getProjection() { return projection; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    /** Where the landscape's actor zips are (`assets://…` or a folder). */
    public String getAssetsDir() { return assetsDir; }
    public void setAssetsDir(String dir) { assetsDir = dir; }
}
