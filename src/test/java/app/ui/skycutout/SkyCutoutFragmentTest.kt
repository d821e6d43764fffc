/*
 * Drives the sky cutout wizard step against a local sky mask server. Each test writes a sky photo
 * into a fresh temp folder and opens the step into a plain AppCompatActivity's content view. The
 * step's callback records every Wizard.Step it reports. Tests then poll with runUntil until the
 * page, a dialog or a step appears, and they cover three paths: the normal path where mask.png is
 * written and NEXT is reported, the error dialog's retry and cancel, and the back key.
 */
package app.ui.skycutout

import android.app.Dialog
import android.content.DialogInterface
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import loopback.SkyMaskServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import photo.PhotoInfo
import wizard.Wizard
import yo.app.R
import yo.lib.mp.model.server.ml.runUntil
import yo.lib.mp.model.server.ml.skyPhoto
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SkyCutoutFragmentTest {
    private val server = SkyMaskServer().start()
    /**
     * The temp folder holds photo.jpg built from skyPhoto(). The step gets only the folder path
     * and the file name, and mask.png is expected to appear beside the photo.
     */
    private val folder = Files.createTempDirectory("landscape").toFile().apply { File(this, "photo.jpg").writeBytes(skyPhoto()) }
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Filled by the step's callback. Each test expects exactly one entry.
     */
    private val steps = ArrayList<Wizard.Step>()

    @After
    fun stop() = server.stop()

    private fun open() {
        SkyCutoutStep.open(activity, android.R.id.content, folder.path, PhotoInfo("photo.jpg")) { step, _ -> steps.add(step) }
        // Opening is asynchronous. Waiting for the wait message view means the page is inflated
        // before any assertion reads it.
        runUntil { activity.findViewById<TextView>(R.id.wait_message) != null }
    }

    @Test
    fun pageShowsPhotoAndProgressThenGoesOnWithTheMask() {
        open()
        assertTrue(activity.findViewById<TextView>(R.id.wait_message).text.isNotEmpty())
        assertNotNull(activity.findViewById<ImageView>(R.id.photo).drawable)
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progress).max)
        runUntil { steps.isNotEmpty() }
        assertEquals(listOf(Wizard.Step.NEXT), steps)
        assertTrue(File(folder, "mask.png").length() > 0)
    }

    @Test
    fun serverErrorShowsDialogWhereRetryRepeatsTheUploadAndCancelGoesBack() {
        // Makes the server fail the mask request with this error code, which the step is expected
        // to show in a dialog.
        server.failWith = "bad_photo"
        open()
        runUntil { ShadowDialog.getLatestDialog() != null }
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        // no details from the server: the message is its error alone, without a "null" line
        assertFalse(first.findViewById<TextView>(android.R.id.message)!!.text.contains("null"))
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Retry uploads again, and the second failure brings up a new dialog. The test therefore
        // waits for a different dialog instance rather than any dialog, and then expects two mask
        // requests: one from the first open and one from the retry.
        runUntil { ShadowDialog.getLatestDialog() !== first }
        assertEquals(2, server.requests.count { it == "POST /q_sky_mask" })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        runUntil { steps.isNotEmpty() }
        assertEquals(listOf(Wizard.Step.BACK), steps)
    }

    @Test
    fun backKeyGoesBack() {
        open()
        // The step must catch the back press from the activity's dispatcher and report BACK to the
        // wizard.
        activity.onBackPressedDispatcher.onBackPressed()
        runUntil { steps.isNotEmpty() }
        assertEquals(listOf(Wizard.Step.BACK), steps)
    }
}
