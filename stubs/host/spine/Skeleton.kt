// HOST stand-in for the Spine playback runtime: the posed skeleton. Bones keep local x/y/scale; world values follow the
// parent chain (no rotation). Animations pose only bones with translate keys (linear between keys). Skin, slot
// attachments, slot colours and skeletons attached to slots are kept as state for the renderer; nothing is drawn.
package host.spine

class Bone(val data: BoneData, val parent: Bone?) {
    var x = data.x
    var y = data.y
    var scaleX = data.scaleX
    var scaleY = data.scaleY
    val worldScaleX: Float get() = (parent?.worldScaleX ?: 1f) * scaleX
    val worldScaleY: Float get() = (parent?.worldScaleY ?: 1f) * scaleY
    val worldX: Float get() = parent?.let { it.worldX + x * it.worldScaleX } ?: x
    val worldY: Float get() = parent?.let { it.worldY + y * it.worldScaleY } ?: y

    fun setToSetupPose() {
        x = data.x; y = data.y; scaleX = data.scaleX; scaleY = data.scaleY
    }
}

class Skeleton(val data: SkeletonData) {
    val bones = ArrayList<Bone>().also { list -> data.bones.forEach { d -> list.add(Bone(d, list.find { it.data === d.parent })) } }
    var skin: String? = null
    val attachments = HashMap<String, String?>()
    val slotColors = HashMap<String, Int>()
    val slotTransforms = HashMap<String, FloatArray>()
    val attached = HashMap<String, Any>()

    init { setToSetupPose() }

    fun findBone(name: String) = bones.find { it.data.name == name }

    fun hasSlot(name: String) = data.slots.any { it.name == name }

    fun setToSetupPose() {
        bones.forEach { it.setToSetupPose() }
        data.slots.forEach { attachments[it.name] = it.attachment; slotColors[it.name] = it.color }
        slotTransforms.clear()
    }

    /** Sets the translate-keyed bones of [anim] to their value at [time]. */
    fun pose(anim: AnimationData?, time: Float) {
        anim?.translates?.forEach { (name, keys) ->
            val b = findBone(name) ?: return@forEach
            val i = keys.indexOfLast { it[0] <= time }
            // Before the first key this poses that key's offset; Spine's translate timeline keeps
            // the setup position there.
            val k = keys[maxOf(i, 0)]
            val n = keys.getOrNull(i + 1)
            val p = if (i < 0 || n == null) 0f else (time - k[0]) / (n[0] - k[0])
            b.x = b.data.x + k[1] + ((n ?: k)[1] - k[1]) * p
            b.y = b.data.y + k[2] + ((n ?: k)[2] - k[2]) * p
        }
    }
}
