/*
 * Spawns and tracks balloon actors over a landscape part. Spawn bounds come from the sky model's
 * pixel size, mapped into the parent's coordinates. They are recomputed on attach, on sky size
 * changes and when targetX changes. Balloons are added singly (a 10% chance on attach, on fiesta
 * timer ticks, or through special events) or twelve at once for a fiesta. createBalloon counts
 * each balloon and the disposal listener uncounts it. A timer with a random delay runs only while
 * weather, daylight and visibility allow, and play state stops or restarts it.
 */
package app.balloon

import platform.AppConfig
import util.Range
import kotlin.math.abs
import landscape.LandscapePart
import projection.Projector
import random.RandomSource
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Rectangle
import skymodel.SkyModelDelta
import time.Timer
import util.RandomUtils

class BalloonLayer(name: String, landscapeId: String) : LandscapePart(name, landscapeId) {
    /**
     * Depth range for new balloons; getBalloonZ draws each balloon's world Z uniformly from it,
     * 600 to 1200 by default.
     */
    var worldSize: Range = Range(600f, 1200f)
    var balloonXProvider = BalloonXProvider(this)
    private var projector: Projector = Projector()
    private val fiestaTimer = Timer(1000, 1)
    private var balloonCount = 0
    /**
     * One rectangle reused for every bounds computation; getBounds returns this same instance, so
     * callers see later updates.
     */
    private val balloonBounds: Rectangle = Rectangle(0f, 0f, 200f, 200f)
    /**
     * NaN means no target has been set; updateBounds only extends the height once a real value
     * arrives.
     */
    private var targetX: Float = Float.NaN
    private lateinit var balloonFactory: BalloonFactory
    private var currentBalloon: Balloon? = null

    class BalloonXProvider(private val host: BalloonLayer) {
        fun randomX(): Float {
            val bounds = host.getBounds()
            // The x is uniform across the current bounds, e.g. bounds x 0 and width 800 give a
            // value in 0..800.
            return bounds.getX() + RandomUtils.randomFloat(0.0f, bounds.getWidth())
        }
    }

    private val skyListener: EventListener<DeltaEvent> = object: EventListener<DeltaEvent> {
        override fun onEvent (value: DeltaEvent) {
            val skyDelta = value.delta as SkyModelDelta
            // Only deltas flagged as a full change or a size change affect the bounds; other sky
            // updates are ignored.
            if (!skyDelta.all && !skyDelta.sizeChanged) return
            this@BalloonLayer.updateBounds()
        }
    }

    private val fiestaTimerListener: EventListener<Timer> = object: EventListener<Timer> {
        override fun onEvent (value: Timer) {
            // The timer is rescheduled even in test mode, so the tick cycle continues without
            // spawning.
            if (!AppConfig.isTest) {
                this@BalloonLayer.spawnBalloon(true)
            }
            this@BalloonLayer.scheduleNextFiesta()
        }
    }

    private val balloonDisposedListener: EventListener<ActorEvent> = object: EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            val balloon = value.actor as Actor2d
            // Each balloon's listener detaches itself on disposal, which keeps balloonCount paired
            // with the increment in createBalloon.
            balloon.onDisposed.remove(this)
            this@BalloonLayer.balloonCount--
        }
    }

    /**
     * True only when content is visible, |wind| is between 2 and 15 inclusive, no precipitation is
     * active, the temperature is at least -15 and it is daytime. For example, wind -3 passes and
     * wind 1.5 fails.
     */
    private val isFiestaAllowed: Boolean
        get() {
            val windSpeed = getContext().getWindSpeed()
            var result = this.isContentVisible()

            result = !(abs(windSpeed) < 2) && result

            result = !(abs(windSpeed) > 15) && result

            val precipitation = getContext().model.weather.current.precipitation
            result = !precipitation.isActive() && result

            val temperature = getContext().model.weather.current.temperature.getValue()
            result = !(temperature < -15) && result

            result = getContext().isDaytime() && result

            return result
        }

    override fun doInit() {
        this.balloonFactory = BalloonFactory(getContext())
    }

    override fun doAttach() {
        // The projector is a square of 1024 scaled by the vector scale, with depth 500 and focal
        // length 400.
        this.projector.setSize((1024 * this.getVectorScale()).toInt(), (1024 * this.getVectorScale()).toInt(), 500f)
        this.projector.setFocalLength(400f)
        this.projector.setLimitX(false)
        this.projector.setLimitY(false)

        val sky = this.getRootView().getSkyModel()
        // Bounds must be computed before the first spawn, because spawn positions are read from
        // balloonBounds.
        this.updateBounds()

        if (!AppConfig.isTest) {
            this.maybeSpawnBalloon()
            this.scheduleNextFiesta()
        }

        sky.onChange.add(this.skyListener)
        this.fiestaTimer.onTick.add(this.fiestaTimerListener)
    }

    override fun doDetach() {
        this.getRootView().getSkyModel().onChange.remove(this.skyListener)
        this.fiestaTimer.onTick.remove(this.fiestaTimerListener)
    }

    override fun doPlay(isPlay: Boolean) {
        super.doPlay(isPlay)
        if (!isPlay) {
            this.fiestaTimer.stop()
            return
        }
        // On play, isFiestaAllowed or the running timer decides whether a new random delay starts.
        this.scheduleNextFiesta()
    }

    private fun updateBounds() {
        val sky = this.getRootView().getSkyModel()
        val bounds = this.balloonBounds
        bounds.setX(0.0f)
        bounds.setY(0.0f)
        // Sky size is in view units; multiplying by the pixel ratio gives pixels before the bounds
        // are mapped between spaces.
        bounds.setWidth(sky.getWidth() * sky.getPixelRatio())
        bounds.setHeight(sky.getHeight() * sky.getPixelRatio())

        // The same rectangle is passed as both source and destination. It is mapped from this
        // object's local space to global space, then into the parent container's space;
        // checkNotNull throws if there is no parent.
        val globalBounds = this.getDob().rectLocalToGlobal(bounds, bounds)
        val localBounds = checkNotNull(this.parent).getContainer().rectGlobalToLocal(globalBounds, globalBounds)

        val skyOffset: Float = this.getRootView().getSkyOffset()
        if (!this.targetX.isNaN()) {
            // Height grows by targetX minus the sky offset, e.g. targetX 300 and offset 100 add
            // 200.
            localBounds.setHeight(localBounds.getHeight() + (this.targetX - skyOffset))
        }
    }

    fun getBounds(): Rectangle {
        return this.balloonBounds
    }

    fun getBalloonZ(): Float {
        return RandomUtils.randomIn(this.worldSize);
    }

    fun setTargetX(value: Float) {
        this.targetX = value
        // When detached, only the value is stored; doAttach's updateBounds applies it later.
        if (!this.isAttached) {
            return
        }
        this.updateBounds()
    }

    private fun scheduleNextFiesta() {
        if (!this.isFiestaAllowed) {
            this.fiestaTimer.stop()
            return
        }

        // A running timer keeps its pending delay rather than being restarted with a new one.
        if (this.fiestaTimer.isRunning()) {
            return
        }

        // The random factor is scaled by 1000, e.g. a draw of 60 gives a delay of 60000.
        val t = 1000 * RandomUtils.randomFloat(5.0f, 2700.0f)
        this.fiestaTimer.setDelay(t.toLong())
        this.fiestaTimer.start()
    }

    private fun maybeSpawnBalloon() {
        if (!this.getContext().isDaytime() || !this.isFiestaAllowed) return
        var chance = 0.1
        // The spawn goes ahead only when the draw is below 0.1, a 10% chance.
        if (RandomSource.instance.nextFloat() >= chance) return
        this.spawnBalloon(false)
}

    override fun doSpecialEvent(name: String?): Boolean {
        // Returns true for the three handled names and false for anything else, including null.
        return when (name) {
            "spawnBalloon" -> {
                this.spawnBalloon(false)
                true
            }
            "spawnDebugBalloon" -> {
                this.spawnCenterBalloon()
                true
            }
            "fiesta" -> {
                this.startFiesta()
                true
            }

            else -> false
        }
    }

    private fun startFiesta() {
        if (!isPlaying()) return

        // Six or more live balloons block a fiesta; at five, twelve more are still added.
        if (this.balloonCount > 5) {
            log("Fiesta skipped because there are more than 5 balloons")
            return
        }

        val count = 12
        var i = 0;
        while (i < count) {
            this.spawnFiestaBalloon()
            i++
        }
    }

    private fun createBalloon(): Balloon {
        val stock = getContext().getStock()
        // checkNotNull throws if the stock has no sprite tree.
        val atlas = checkNotNull(stock.spriteTree)
        val texture = atlas.createDob("YoBalloon")
        this.balloonFactory.decorate(texture as Container)
        val b = Balloon(this, texture)
        b.setProjector(this.projector)
        b.toDisposeOnExit = true
        b.followsWind = true
        b.canLand = true
        // Every created balloon is counted here and uncounted by balloonDisposedListener when it
        // is disposed.
        this.balloonCount++
        b.onDisposed.add(this.balloonDisposedListener)
        return b
    }

    private fun spawnCenterBalloon() {
        val x = this.balloonBounds.getX() + this.balloonBounds.getWidth() / 2
        val y = this.balloonBounds.getY() + RandomSource.instance.nextFloat() * this.balloonBounds.getHeight()
        this.spawnBalloonAt(this.createBalloon(), x, y)
    }

    fun spawnBalloon(isWindAssisted: Boolean) {
        val balloon = this.createBalloon()
        var x = 0f

        if (isWindAssisted) {
            // Wind-assisted balloons start half their scaled width outside an edge: the left edge
            // by default, or past the right edge when wind is negative. For example, width 100 at
            // dobScale 0.5 gives x -25, or bounds width plus 25.
            x = 0 - balloon.width * balloon.dobScale / 2

            if (this.getContext().getWindSpeed() < 0) {
                x = this.balloonBounds.getWidth() + balloon.width * balloon.dobScale / 2
            }
        } else {
            x = this.balloonBounds.getX() + RandomSource.instance.nextFloat() * this.balloonBounds.getWidth()
        }

        var y = this.balloonBounds.getY() + RandomSource.instance.nextFloat() * this.balloonBounds.getHeight()

        this.spawnBalloonAt(balloon, x, y)
    }

    private fun spawnBalloonAt(balloon: Balloon, screenX: Float, screenY: Float) {
        // Places the caller's balloon, so every counted balloon is also added.
        balloon.setScreenX(screenX)
        balloon.setScreenY(screenY)
        balloon.setScale(this.getVectorScale())
        balloon.setWorldZ(this.getBalloonZ())
        this.getContainer().addChild(balloon)

        // Only balloons placed through this method become currentBalloon; fiesta balloons do not.
        this.currentBalloon = balloon
    }

    private fun spawnFiestaBalloon() {
        val balloon = this.createBalloon()
        balloon.isFiesta = true
        val scale = this.getVectorScale()
        // vy is negative, between -15 and -40 times the scale, e.g. scale 2 and a draw of 0.5 give
        // -55.
        balloon.vy = ((-15 - 25 * RandomSource.instance.nextFloat()) * scale);
        balloon.setWorldZ(this.getBalloonZ())
        balloon.setScreenX(this.balloonXProvider.randomX())
        // The balloon starts one scaled balloon height beyond the bounds' y plus height, outside
        // the spawn area.
        balloon.setScreenY(this.balloonBounds.getY() + this.balloonBounds.getHeight() + balloon.height * balloon.dobScale)
        this.getContainer().addChild(balloon)
    }
}
