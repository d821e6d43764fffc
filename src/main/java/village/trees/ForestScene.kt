/*
 * Builds a forest of eight snow-enabled trees, tree0 to tree7, plus two firs, fir1 and fir2, with
 * snow left off.
 */
package village.trees

import part.ActorBase

class ForestScene : ActorBase() {
    init {
        for (index in 0 until 8) {
            val tree = TreeActor("tree$index")
            addChild(tree)
            tree.setSnowEnabled(true)
        }
        for (index in 0 until 2) {
            addChild(TreeActor("fir${index + 1}"))
        }
    }

    companion object
}
