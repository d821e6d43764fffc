package app.ui.insets

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WindowUtilsTest {

    @Test
    fun insetsListenerPadsContentBySystemBars() {
        val context = RuntimeEnvironment.getApplication()
        val content = FrameLayout(context)
        FrameLayout(context).addView(content, FrameLayout.LayoutParams(100, 100))
        WindowUtils.installInsetsListener(content)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(content, insets)
        val params = content.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(0, 24, 0, 48), listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))
    }
}
