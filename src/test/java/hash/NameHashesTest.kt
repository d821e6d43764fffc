/*
 * Checks that NameHashes builds numbered names from a prefix, a count and a start index, returns
 * no names for a count of zero, and hashes the same way String.hashCode does.
 */
package hash

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class NameHashesTest {
    @Test
    fun namesExpandAndHashesMatchStringHash() {
        assertArrayEquals(arrayOf("sit/idle_1", "sit/idle_2", "sit/idle_3"), NameHashes.names("sit/idle_", 3, 1))
        assertEquals(0, NameHashes.names("x", 0, 1).size)
        assertEquals("pot".hashCode(), NameHashes.hash("pot"))
    }
}
