/*
 * Checks JsonUtils reading and writing. Values are put into a map, serialized through kotlinx
 * JsonObject and parsed back. Reads are checked for nested objects and arrays, wrong types,
 * missing keys, and text that is not a JSON object, and also on org.json objects.
 */
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class JsonUtilsTest {
    @Test
    fun writesAndReadsBack() {
        val m = LinkedHashMap<String, JsonElement>()
        JsonUtils.putFloat(m, "x", 1.5f)
        // A null string must read back as null, whether it was written as JSON null or left out.
        JsonUtils.putString(m, "level", null)
        JsonUtils.putBoolean(m, "on", true)
        val o = JsonUtils.parse(JsonObject(m).toString())
        assertEquals(1.5f, JsonUtils.getFloat(o, "x"), 0f)
        assertNull(JsonUtils.getString(o, "level"))
        assertTrue(JsonUtils.getBoolean(o, "on", false))
        // A missing boolean returns the default passed in, and a missing float reads as NaN rather
        // than 0.
        assertTrue(JsonUtils.getBoolean(o, "missing", true))
        assertTrue(JsonUtils.getFloat(o, "missing").isNaN())
    }

    @Test
    fun readsNestedAndRejectsBadText() {
        val o = JsonUtils.parse("""{"s":{"id":"play","p":[1,2]},"n":3}""")
        assertEquals("play", JsonUtils.getString(JsonUtils.getObject(o, "s"), "id"))
        assertEquals(2, JsonUtils.getArray(JsonUtils.getObject(o, "s"), "p")!!.size)
        // getString turns a number into its text, while getObject returns null for anything that
        // is not an object.
        assertEquals("3", JsonUtils.getString(o, "n"))
        assertNull(JsonUtils.getObject(o, "n"))
        // A missing object comes back as null, and getString accepts that null and returns null
        // instead of throwing.
        assertNull(JsonUtils.getString(JsonUtils.getObject(o, "none"), "id"))
        assertNull(JsonUtils.parse("{bad"))
        // parse accepts only an object at the top level and returns null for both bad text and an
        // array.
        assertNull(JsonUtils.parse("[1]"))
        assertEquals("7", JsonUtils.getString(JSONObject("""{"geoname_id":"7"}"""), "geoname_id"))
        assertNull(JsonUtils.getString(JSONObject("{}"), "geoname_id"))
    }
}
