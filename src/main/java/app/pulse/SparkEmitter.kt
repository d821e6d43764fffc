/*
 * Runs a looping particle effect inside a Control. Each child sprite keeps its own cycle position,
 * a float from 0 to 1, in its data field. Every renderer tick advances that position, which drives
 * the sprite's scale up and its alpha up then down. start() subscribes to the renderer ticker and
 * seeds one spark, and the tick spawns more at an interval until maxCount is reached. An optional
 * stop countdown first stops recycling and spawning, then calls stop(), which unsubscribes and,
 * with removeOnStop, detaches the emitter from its parent.
 */
package app.pulse

import yo.lib.mp.gl.landscape.context.LandscapeContext
import rs.core.event.EventListener
import rs.core.mpLog
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import time.Ticker
import assets.UiAssets
import rs.lib.mp.ui.Control
import java.util.ArrayList
import kotlin.math.abs
import kotlin.random.Random

class SparkEmitter(private val landscapeContext: LandscapeContext) : Control() {
    private lateinit var ticker: Ticker
    private var running = false
    lateinit var sparkSymbol: String
    private var cycleDuration: Long = 3000
    private var spawnInterval: Long = 1000
    private var maxAlpha = .45f
    private var maxCount = 10
    private var minScale = 3f
    private var maxScale = 7f
    private var scheduledStart: Long = -1
    private var removeOnStop = true
    private var nextSpawnTime: Long = -1
    private var stopTime: Long = -1

    private inner class SparkTickListener: EventListener<Long> {
        override fun onEvent(value: Long) {
            onTick(value)
        }

        fun onTick(dt: Long) {
            // The frame delta is capped at 100 ms, so a stall cannot push every spark through most
            // of its cycle in one step.
            var frameDelta = landscapeContext.renderer.ticker.deltaMs
            if (frameDelta > 100) {
                frameDelta = 100
            }
            var removeSparks: MutableCollection<DisplayObject>? = null
            for (i in 0 until this@SparkEmitter.children.size) {
                var spark = this@SparkEmitter.children[i]
                var pos = spark.data as Float
                // With cycleDuration 3000 and a 16 ms frame, pos grows by about 0.0053 per tick,
                // so a spark lives for roughly 188 frames.
                pos += frameDelta.toFloat() / cycleDuration
                if (pos > 1) {
                    // While a countdown is active and less than one cycle remains, a finished
                    // spark is collected for removal because it could not complete another cycle.
                    // Otherwise it jumps to a new random spot and restarts at 0.
                    if (stopTime != -1L && stopTime < cycleDuration) {
                        if (removeSparks == null) {
                            removeSparks = ArrayList()
                        }
                        removeSparks.add(spark)
                        continue
                    } else {
                        positionSpark(spark as Sprite)
                        pos = 0f
                    }
                }
                spark.data = pos
                // Triangle envelope: 0 at pos 0 and pos 1, with a peak of 1 at 0.5. For example,
                // pos 0.25 gives 0.5, and times the default maxAlpha .45 that is 0.225.
                var alpha = 1 - abs(pos - .5f) * 2
                alpha *= maxAlpha
                val scale = minScale + pos * (maxScale  - minScale)
                spark.scaleX = scale
                spark.scaleY = scale
                spark.alpha = alpha
            }
            // Children are removed only after the index loop, so the removals do not shift indices
            // during iteration.
            if (removeSparks != null) {
                for (spark in removeSparks) {
                    this@SparkEmitter.removeChild(spark)
                }
            }
            // Spawning halts once a countdown has less than one cycle left, matching the removal
            // rule above.
            if (this@SparkEmitter.children.size < maxCount && (stopTime == -1L || cycleDuration < stopTime)) {
                if (nextSpawnTime == -1L) {
                    // The wait before the next spark is spawnInterval divided by maxCount, which
                    // is 1000/10 = 100 ms by default. After each spawn it is reset to -1, so the
                    // next tick reloads it.
                    nextSpawnTime = spawnInterval / maxCount
                }
                if (nextSpawnTime  != -1L) {
                    nextSpawnTime  -= frameDelta
                    if (nextSpawnTime  < 0) {
                        nextSpawnTime  = -1
                        addSpark()
                    }
                }
            }
            // A stopTime of -1 means there is no countdown. Any other value drains by frame time
            // and ends the emitter at zero.
            if (stopTime != -1L) {
                stopTime -= frameDelta
                if (stopTime <= 0) {
                    stop()
                }
            }
        }
    }

    private val tickListener = SparkTickListener()

    override fun doStageRemoved() {
        super.doStageRemoved()
        if (running) {
            stop()
        }
    }

    private fun positionSpark(spark: Sprite) {
        // The center x falls between half a sprite width and the width minus half a sprite width.
        // This keeps the centered-pivot sprite inside horizontally, while y can be anywhere in the
        // height.
        spark.setX((width - spark.getWidth()) * Random.nextFloat() + spark.getWidth() / 2)
        spark.setY(Random.nextFloat() * height)
    }

    private fun addSpark() {
        val spriteTree = UiAssets.getInstance().getSpriteTree()
        val spark = spriteTree.createSprite(sparkSymbol)
        spark.setColor(0xffffff)
        spark.pivotX = spark.getWidth() / 2
        spark.pivotY = spark.getHeight() / 2
        spark.scaleX = scale
        spark.scaleY = scale
        positionSpark(spark)
        // A new spark starts at cycle position 0 with alpha 0, so it fades in from the next tick.
        spark.data = 0f
        spark.alpha = 0f
        addChild(spark)
        mpLog("spark added, count=" + children.size)
    }

    /**
     * ticker is lateinit and is only assigned in start(), so stop() must not run before start().
     */
    fun stop() {
        running = false
        val field = ticker
        field.onTick.remove(tickListener)
        if (removeOnStop) {
            parent?.removeChild(this)
        }
    }

    fun getMaxScale(): Float {
        return maxScale
    }

    fun setMaxScale(value: Float) {
        maxScale = value
    }

    fun getLandscapeContext(): LandscapeContext {
        return landscapeContext
    }

    fun getMaxAlpha(): Float {
        return maxAlpha
    }

    fun setMaxAlpha(value: Float) {
        maxAlpha = value
    }

    fun getCycleDuration(): Long {
        return cycleDuration
    }

    fun getSpawnInterval(): Long {
        return spawnInterval
    }

    fun getMinScale(): Float {
        return minScale
    }

    fun setMinScale(value: Float) {
        minScale = value
    }

    fun setMaxCount(value: Int) {
        maxCount = value
    }

    fun getMaxCount(): Int {
        return maxCount
    }

    fun setScheduledStart(value: Long) {
        scheduledStart = value
    }

    /**
     * Starting without a stage throws. scheduledStart becomes the countdown, and the default -1
     * runs until stop() is called or the emitter leaves the stage.
     */
    fun start() {
        running = true
        stopTime = scheduledStart
        stage ?: throw IllegalStateException("Required value was null.")
        var field = landscapeContext.renderer.ticker
        this.ticker = field
        field.onTick.add(tickListener)

        if (children.size < maxCount) {
            addSpark()
        }
    }
}
