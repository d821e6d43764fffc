/*
 * Subclasses ResourceAtlas without adding members, passing the renderer and both resource locators
 * straight through.
 */
package app.pulse

import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.ResourceAtlas
import support.ResourceLocator

class ResourceRenderer(renderer: Renderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator) :
    ResourceAtlas(renderer, pngResourceLocator, binResourceLocator) {
}
