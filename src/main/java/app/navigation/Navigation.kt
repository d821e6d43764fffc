package app.navigation

import math.Vector2

/** The village's numbered ground points, each at world (x, z). */
class Navigation(private val points: Map<Int, Vector2>) {
    class Node(val position: Vector2)

    /**
     * Throws for an id the loaded points lack; hasAll can check a list first.
     */
    fun node(i: Int) = Node(points[i] ?: error("No village point $i"))

    fun hasAll(ids: List<Int>) = ids.all { it in points }
}
