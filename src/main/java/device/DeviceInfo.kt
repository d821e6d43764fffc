/*
 * Reads device type and screen facts from ContextHolder's context on every call, so
 * ContextHolder.context must be set first. The derived checks combine the UI mode, system features
 * and the configuration's dp sizes.
 */
package device

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import appcore.ContextHolder

/** Facts about the device, read from the application context. */
object DeviceInfo {
    /**
     * A getter rather than a stored value, so each read uses the current context and
     * configuration.
     */
    private val context: Context
        get() = ContextHolder.context
    private val config: Configuration
        get() = context.resources.configuration

    private fun uiMode(): Int = (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType

    fun isTv() = uiMode() == Configuration.UI_MODE_TYPE_TELEVISION
    fun isWearable() = uiMode() == Configuration.UI_MODE_TYPE_WATCH
    fun isDesktop() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_PC)
    fun isLargeScreen() = config.smallestScreenWidthDp >= 600
    /**
     * A large-screen TV counts as a TV, not a tablet.
     */
    fun isTablet() = isLargeScreen() && !isTv()
    /**
     * A phone is anything that is not a tablet, TV, desktop or watch, so a small-screen desktop is
     * not a phone.
     */
    fun isPhone() = !isTablet() && !isTv() && !isDesktop() && !isWearable()
    /**
     * The smallest width does not change with rotation: 359 dp counts as small.
     */
    fun isSmallScreen() = config.smallestScreenWidthDp < 360
    /**
     * Uses the current width, so rotating a 400x700 dp phone to landscape leaves compact.
     */
    fun isCompactLayout() = config.screenWidthDp < 600

    /**
     * Pixel sizes from the display metrics, converted to Float.
     */
    val displayWidth: Float
        get() = context.resources.displayMetrics.widthPixels.toFloat()
    val displayHeight: Float
        get() = context.resources.displayMetrics.heightPixels.toFloat()
    val isTouchScreen: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    fun getManufacturer(): String = Build.MANUFACTURER
    fun getModel(): String = Build.MODEL
}
