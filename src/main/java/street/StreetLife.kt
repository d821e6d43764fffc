package street

import app.sound.SoundManager
import app.street.creature.CreatureStreetWalker
import app.street.creature.StreetCreature
import app.street.creature.StreetCreatureContext
import figure.VehicleFigure
import landscape.Landscape
import landscape.LandscapePart
import landscape.LandscapeView
import rs.lib.mp.pixi.Container
import vehicles.HarleyVehicle
import vehicles.VehicleSymbol
import vehicles.VespaVehicle
import kotlin.random.Random

/** The street: world x from leftX to rightX. */
class Street(val leftX: Float, val rightX: Float)

/** Somebody walking along the street, who barks or talks now and then. */
class Passerby(context: StreetCreatureContext) : StreetCreature(context) {
    init {
        name = "passerby"
        sounds = arrayOf("dog-05", "dog-01")
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // The chance per tick is dt/20000, about one sound per 20 s of walking. A 16 ms tick gives
        // 0.08%.
        if (isWalking && Random.nextFloat() < dt / 20000f) playSound()
    }
}

/**
 * The life of a street landscape: vehicles (a Harley or a Vespa, with a rider, sometimes two) drive across every few
 * seconds, people walk along it; each is dropped once off the street.
 */
class StreetLife(val street: Street = Street(-700f, 700f)) : LandscapePart("street") {
    /** Depth of the street: sounds fall off with the square of depth past it. */
    val referenceZ = 400f
    val soundManager = SoundManager()
    val vehicles = ArrayList<VehicleSymbol>()
    val walkers = ArrayList<CreatureStreetWalker>()
    private var vehicleDelay = 0L
    /**
     * The first vehicle comes on the first tick and the first walker after 2 s.
     */
    private var walkerDelay = 2000L
    /**
     * The same lambda instance is kept so doPlay(false) removes what doPlay(true) added.
     */
    private val tick = { dt: Long -> tick(dt) }

    val stage: Container?
        get() = getContainer()

    /** The landscape's scale (1 outside a view). */
    override fun getVectorScale(): Float = if (parent != null) super.getVectorScale() else 1f

    val viewWidth: Float
        get() = landscape.width

    fun landscape(): Landscape = landscape

    fun view(): LandscapeView = getRootView()

    override fun doPlay(isPlay: Boolean) {
        val ticker = getContext().renderer.ticker
        if (isPlay) ticker.onTick.add(tick) else ticker.onTick.remove(tick)
    }

    fun tick(dt: Long) {
        vehicleDelay -= dt
        walkerDelay -= dt
        if (vehicleDelay <= 0) {
            spawnVehicle()
            // nextLong excludes the upper bound, so the next vehicle comes after 3000–7999 ms.
            vehicleDelay = Random.nextLong(3000, 8000)
        }
        if (walkerDelay <= 0) {
            spawnWalker()
            walkerDelay = Random.nextLong(5000, 15000)
        }
        // A copy is iterated because drop() removes from the list. Vehicles spawn 200 outside the
        // street and are dropped 300 outside, so with -700 a new one at -900 is kept until it
        // passes -1000.
        for (v in vehicles.toList()) if (v.isDisposed() || v.worldX < street.leftX - 300 || v.worldX > street.rightX + 300) drop(v)
        // A copy is iterated because onExited removes the walker from the list during its tick.
        walkers.toList().forEach { it.tick(dt) }
    }

    fun spawnVehicle(): VehicleSymbol {
        val v = if (Random.nextBoolean()) HarleyVehicle(this) else VespaVehicle(this)
        v.direction = if (Random.nextBoolean()) 1 else 2
        // Direction 2 drives right, so it starts left of the street.
        v.worldX = if (v.direction == 2) street.leftX - 200 else street.rightX + 200
        v.worldZ = referenceZ
        v.onSpawn()
        v.attachDriver(VehicleFigure(this, "rider"))
        if (Random.nextFloat() < 0.3f) v.attachPassenger(VehicleFigure(this, "rider"))
        getContainer().addChild(v)
        vehicles.add(v)
        return v
    }

    private fun drop(v: VehicleSymbol) {
        vehicles.remove(v)
        // Vehicles already disposed elsewhere are only removed from the list, not disposed twice.
        if (!v.isDisposed()) v.dispose()
    }

    fun spawnWalker(): CreatureStreetWalker {
        val c = Passerby(StreetCreatureContext(this))
        c.direction = if (Random.nextBoolean()) 1 else 2
        // Walkers are 20 deeper than the vehicles.
        c.worldZ = referenceZ + 20
        getContainer().addChild(c)
        val w = CreatureStreetWalker(c, street)
        // The walk spans the street plus the walker's width. 1400 wide and 40 wide gives 1440.
        w.span = street.rightX - street.leftX + c.width
        c.onExited = { walkers.remove(w); c.dispose() }
        walkers.add(w)
        w.start()
        return w
    }
}
