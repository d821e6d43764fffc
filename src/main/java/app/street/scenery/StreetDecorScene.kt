/*
 * Sets up a street scene at distance 310. Its init block adds decor, a two-frame static garland, a
 * four-frame garland changing every 0.5, and a clock. populate then builds the nodes and groups w1
 * to w16 through the root builder, adds a link from w1 to "w2", and places two hinged doors in
 * group w14.
 */
package app.street.scenery

import landscape.ClockActor
import landscape.Door
import landscape.LandscapeScene
import landscape.SceneDecor
import math.Vector2
import landscape.SceneSprite
import landscape.Link

class StreetDecorScene (path: String): LandscapeScene(path, 310f) {
    lateinit var door1: Door
    lateinit var door2: Door

    init {
        SceneDecor.decorate(this, 228f, 6f, depth())
        var item = SceneSprite("garlandStatic")
        item.setDistance(310f)
        item.setFrameCount(2)
        add(item)
        item = SceneSprite("garland")
        item.setDistance(310f)
        item.setFrameCount(4)
        item.frameInterval = 0.5f
        add(item)
        add(ClockActor("clock", 310f))
    }

    override fun populate() {
        val builder = root().builder()
        // w1 and w3 are plain nodes, and only w1 carries a link; the remaining entries are groups,
        // most with one child.
        var node = builder.addNode("w1")
        node.add(Link(node, "w2"))
        builder.addNode("w3")
        builder.addGroup("w4")
        builder.addChild(builder.addGroup("w5"), "w6")
        var node2 = builder.addGroup("w7")
        builder.addChild(node2, "w8")
        builder.addChild(node2, "w9")
        builder.addChild(builder.addGroup("w10"), "w11")
        builder.addChild(builder.addGroup("w12"), "w13")
        var doorGroup = builder.addGroup("w14")
        // Both doors share group w14, their sounds and their y of 1030. door1 at x=552 uses align
        // 8, while door2 at x=594 uses align 4 and a hinge angle of 120; both coordinates are
        // multiplied by scale().
        door1 = Door(doorGroup, "door1")
        door1.openSound = "door_open-02"
        door1.closeSound = "door_close-01"
        door1.setPosition(Vector2(552 * scale(), 1030 * scale()))
        door1.align = 8
        door1.hinge().setMode(2)
        doorGroup.add(door1)
        door2 = Door(doorGroup, "door2")
        door2.openSound = "door_open-02"
        door2.closeSound = "door_close-01"
        door2.setPosition(Vector2(594 * scale(), 1030 * scale()))
        door2.align = 4
        door2.hinge().setAngle(120f)
        door2.hinge().setMode(2)
        doorGroup.add(door2)
        builder.addChild(builder.addGroup("w15"), "w16")
    }
}
