/*
 * Launches LocationPermissionRationaleActivity the way the system opens a permission-usage screen:
 * with the VIEW_PERMISSION_USAGE action and a permission group name extra. It then checks which
 * texts the activity shows for that group.
 */
package yo.activity.permission

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LocationPermissionRationaleActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist before get()
     * returns it.
     */
    private fun launch(group: String) = Robolectric.buildActivity(
        LocationPermissionRationaleActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), LocationPermissionRationaleActivity::class.java)
            .setAction("android.intent.action.VIEW_PERMISSION_USAGE")
            .putExtra("android.intent.extra.PERMISSION_GROUP_NAME", group)
    ).setup().get()

    @Test
    fun locationGroupShowsTitleAndDescriptionUnderToolbar() {
        val activity = launch("android.permission-group.LOCATION")
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar))
        val title = activity.findViewById<TextView>(R.id.text1)
        val description = activity.findViewById<TextView>(R.id.text2)
        assertEquals(View.VISIBLE, title.visibility)
        // These checks depend on the wording of the string resources shown in text1 and text2.
        assertTrue(title.text.contains("weather"))
        assertTrue(description.text.contains("background"))
    }

    @Test
    fun otherGroupShowsOnlyToolbar() {
        // For any group other than location, both texts are GONE and only the toolbar stays
        // visible.
        val activity = launch("android.permission-group.CAMERA")
        assertEquals(View.VISIBLE, activity.findViewById<Toolbar>(R.id.toolbar).visibility)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.text1).visibility)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.text2).visibility)
    }
}
