package landscape

import app.sound.SoundManager
import math.Vector2
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad

/** A node of a scene's graph: a named display object holding its child nodes. */
open class SceneNode(val name: String, val dob: DisplayObject = Container()) {
    val nodes = ArrayList<SceneNode>()

    init {
        dob.name = name
    }

    fun add(n: SceneNode) {
        // Only a node whose dob is a Container can take children; the cast throws for any other
        // dob.
        nodes.add(n)
        (dob as Container).addChild(n.dob)
    }

    fun builder() = Builder(this)

    /** Adds named nodes and groups under a node. */
    class Builder(private val root: SceneNode) {
        fun addNode(name: String) = SceneNode(name, Quad()).also { root.add(it) }

        fun addGroup(name: String) = SceneNode(name).also { root.add(it) }

        fun addChild(group: SceneNode, name: String) = SceneNode(name, Quad()).also { group.add(it) }
    }
}

/** A scene of a landscape at a distance (m): parts added to it and a node graph built by populate() at init. */
open class LandscapeScene(path: String, private val distance: Float) : LandscapePart(path, path) {
    private val rootNode = SceneNode("root")

    fun depth() = distance

    /**
     * Before init the scale is 1, so positions computed then are unscaled.
     */
    fun scale() = if (isInitialised) getVectorScale() else 1f

    fun add(item: LandscapePart) = addChild(item)

    fun root() = rootNode

    open fun populate() {}

    override fun doInit() {
        // populate() runs before the root is attached, so the whole graph is built before it joins
        // the scene's container.
        populate()
        getContainer().addChild(rootNode.dob)
    }
}

/** A door of a scene node that swings open on its hinge when tapped, and shut on the next tap, with sounds. */
class Door(parent: SceneNode, name: String) : SceneNode(name, Actor(Quad())) {
    class Hinge {
        /** 1 swings inward, 2 outward. */
        var mode = 1
            private set
        /** Degrees when open. */
        var angle = 90f
            private set

        fun setMode(m: Int) {
            mode = m
        }

        fun setAngle(a: Float) {
            angle = a
        }
    }

    private val hinge = Hinge()
    private val sounds = SoundManager()
    var openSound: String? = null
    var closeSound: String? = null
    /** Where the hinge sits on the door (bit flags of the edge: 4 left, 8 right). */
    var align = 0
    var isOpen = false
        private set

    init {
        (dob as Actor).onTap.add { _ -> toggle() }
        // Taps reach the door only while it is interactive.
        dob.isInteractive = true
    }

    fun hinge() = hinge

    fun setPosition(p: Vector2) {
        dob.x = p.x
        dob.y = p.y
    }

    fun toggle() {
        isOpen = !isOpen
        val a = if (isOpen) Math.toRadians(hinge.angle.toDouble()) else 0.0
        // Open shrinks the width by cos(angle): 90° gives scaleX 0 (edge on) and 60° gives 0.5, or
        // -0.5 in mode 2. Shut gives cos 0 = 1, and -1 in mode 2.
        dob.scaleX = Math.cos(a).toFloat() * if (hinge.mode == 2) -1 else 1
        (if (isOpen) openSound else closeSound)?.let { sounds.createSound("core/$it").play() }
    }
}
