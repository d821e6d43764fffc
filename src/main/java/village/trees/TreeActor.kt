/*
 * Wraps one tree display object, finds its body, optional pot and optional snow child, and keeps
 * them tinted with the landscape's color transform. A Snowfall child replaces the visible body
 * while the snow conditions hold. updateSnowState adds or removes that child only when the wanted
 * state changes, and both landscape-context changes and deactivation trigger it.
 */
package village.trees

import color.ColorFactory
import hash.NameHashes
import landscape.LandscapeContextDelta
import part.ActorBase
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Container
import weather.Snowfall

class TreeActor(name: String) : ActorBase(name) {
    private lateinit var body: DisplayObject
    private var pot: DisplayObject? = null
    private var snowEnabled = false
    /**
     * Tracks whether a snowfall is attached; addSnow and removeSnow must stay paired with this
     * flag.
     */
    private var snowActive = false
    private var snowfall: Snowfall? = null
    private var snowActor: DisplayObject? = null
    private val colorTransform = ColorFactory.createTransform()

    fun setSnowEnabled(enable: Boolean) {
        snowEnabled = enable
    }

    override fun onLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.snow) {
            updateSnowState()
        }
        if (delta.all || delta.colors) {
            applyColorTransform()
        }
    }

    override fun onDeactivate() {
        if (snowActive) {
            removeSnow()
        }
        snowActive = false
    }

    override fun onInit() {
        body = displayObject
        // Snow and pot lookups need a Container; a plain display object is used as the body
        // itself.
        if (body is Container) {
            snowActor = getContainer().children.firstOrNull { it.nameHash == NameHashes.hash("snow") }
            if (snowActor != null) {
                body = getContainer().getChildByName("body")
            }
            // Any child at all makes the child named "body" the body, so the lookup above only
            // matters for snowActor.
            if (getContainer().children.size != 0) {
                body = getContainer().getChildByName("body")
                pot = getContainer().children.firstOrNull { it.nameHash == NameHashes.hash("pot") }
            }
        }
        // Both calls below use the lateinit body, so they must run after it is assigned.
        updateSnowState()
        applyColorTransform()
    }

    private fun updateSnowState() {
        val landscapeContext = getLandscapeContext()
        val seasonName = landscape.seasonController.getId()
        // Snow needs an enabled tree with a pot, environment flag 1, an outdoor context and a
        // season id other than "winter".
        val shouldHaveSnow = snowEnabled && pot != null &&
            (landscapeContext.getEnvironment().hasFlag(1) &&
                landscapeContext.isOutdoor() &&
                seasonName != "winter")
        // Skipping an unchanged state keeps removeSnow from running when no snowfall is attached.
        if (snowActive == shouldHaveSnow) {
            return
        }
        snowActive = shouldHaveSnow
        if (shouldHaveSnow) {
            addSnow()
        } else {
            removeSnow()
        }
    }

    private fun addSnow() {
        val heightScale = getHeightScale()
        val snowfall = Snowfall(getStage())
        val random = RandomSource.instance
        // The scale is 0.75 times a factor between about 0.9 and 1.1; for example, a draw of 0.75
        // gives 0.75 * 1.05 = 0.7875.
        snowfall.setScale((0.75 * (1.0 + ((random.nextDouble() - 0.5) * 0.1) * 2.0)).toFloat())
        snowfall.setWorldX(0.0f)
        snowfall.setWorldY((-18 * heightScale).toFloat())
        // Random tilt of up to 10 degrees either way, converted to radians; for example, a draw of
        // 0.75 gives 5 degrees, about 0.0873.
        snowfall.setRotation((10 * ((random.nextDouble() - 0.5) * 2.0) * 3.141592653589793 / 180.0).toFloat())
        snowfall.setDistanceMeters(225.0f)
        getContainer().addChild(snowfall)
        this.snowfall = snowfall
        body.setVisible(false)
    }

    private fun removeSnow() {
        // Throws IllegalStateException when no snowfall is attached; both callers reach it only
        // while snowActive is true.
        val snowfall = snowfall ?: throw IllegalStateException("Required value was null.")
        getContainer().removeChild(snowfall)
        snowfall.dispose()
        this.snowfall = null
        body.setVisible(true)
    }

    private fun applyColorTransform() {
        // Uses 225 m, the same distance given to the snowfall.
        getLandscapeContext().computeColorTransform(colorTransform, 225.0f)
        body.setColorTransform(colorTransform)
        pot?.setColorTransform(colorTransform)
        snowActor?.let { applyTintByName(it, 225.0f, "snow") }
    }
}
