// HOST stand-in for the Spine playback runtime (no JVM Spine runtime is served): skeleton data read from a plain
// Spine JSON export. Kept: bones (setup x/y/scale, parent), slots (attachment, colour), skin names, the skeleton's
// stored bounds, and per animation its duration (last key time), keyed events and bone translate keys.
// Binary .skel files are not read; meshes, constraints, curves and rotation are ignored.
package host.spine

import kotlinx.serialization.json.*

class BoneData(val name: String, val parent: BoneData?, val x: Float, val y: Float, val scaleX: Float, val scaleY: Float)

class SlotData(val name: String, val bone: String, val attachment: String?, val color: Int)

class EventKey(val time: Float, val name: String)

class AnimationData(val name: String, val duration: Float) {
    val events = ArrayList<EventKey>()
    /** bone name -> translate keys (time, x, y) */
    val translates = HashMap<String, List<FloatArray>>()

    fun addEvent(time: Float, name: String) {
        events.add(EventKey(time, name))
        events.sortBy { it.time }
    }
}

class SkeletonData(
    val bones: List<BoneData>, val slots: List<SlotData>, val skins: List<String>,
    val animations: Map<String, AnimationData>, val bounds: FloatArray?
) {
    companion object {
        private fun JsonObject.f(k: String, d: Float = 0f) = this[k]?.jsonPrimitive?.floatOrNull ?: d
        private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.contentOrNull

        /** The largest "time" of any key object under [e]. */
        private fun lastKey(e: JsonElement): Float = when (e) {
            is JsonArray -> e.maxOfOrNull(::lastKey) ?: 0f
            is JsonObject -> maxOf(e.f("time"), e.values.maxOfOrNull(::lastKey) ?: 0f)
            else -> 0f
        }

        fun parse(text: String): SkeletonData {
            val root = Json.parseToJsonElement(text).jsonObject
            val bones = ArrayList<BoneData>()
            root["bones"]?.jsonArray?.forEach {
                val o = it.jsonObject
                val parent = o.s("parent")?.let { p -> bones.first { b -> b.name == p } }
                bones.add(BoneData(o.s("name")!!, parent, o.f("x"), o.f("y"), o.f("scaleX", 1f), o.f("scaleY", 1f)))
            }
            val slots = root["slots"]?.jsonArray?.map {
                val o = it.jsonObject
                // Only RGB is kept; Spine reads colour as RRGGBBAA and keeps the alpha.
                SlotData(o.s("name")!!, o.s("bone") ?: "root", o.s("attachment"), o.s("color")?.take(6)?.toInt(16) ?: 0xffffff)
            } ?: emptyList()
            val skins = when (val s = root["skins"]) {
                is JsonArray -> s.map { it.jsonObject.s("name")!! }
                is JsonObject -> s.keys.toList()
                else -> emptyList()
            }
            val animations = LinkedHashMap<String, AnimationData>()
            root["animations"]?.jsonObject?.forEach { (name, a) ->
                val anim = AnimationData(name, lastKey(a))
                a.jsonObject["events"]?.jsonArray?.forEach { anim.addEvent(it.jsonObject.f("time"), it.jsonObject.s("name")!!) }
                a.jsonObject["bones"]?.jsonObject?.forEach { (bone, tl) ->
                    tl.jsonObject["translate"]?.jsonArray?.let { keys ->
                        anim.translates[bone] = keys.map { k -> k.jsonObject.let { floatArrayOf(it.f("time"), it.f("x"), it.f("y")) } }
                    }
                }
                animations[name] = anim
            }
            val box = root["skeleton"]?.jsonObject?.takeIf { it.containsKey("width") }
            return SkeletonData(bones, slots, skins, animations, box?.let { floatArrayOf(it.f("x"), it.f("y"), it.f("width"), it.f("height")) })
        }
    }
}
