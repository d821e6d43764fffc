/*
 * Shows a screen that explains why the app wants location access, for a permission group named in
 * the launching intent. doCreate sets up the layout and toolbar, then hands the group name to
 * showPermissionRationale, which fills the two text views and hides any view left empty.
 */
package yo.activity.permission

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import i18n.Localization
import ui.BaseActivity
import widget.ViewUtil
import yo.app.R
import yo.lib.mp.model.YoModel

class LocationPermissionRationaleActivity: BaseActivity(YoModel.buildAsyncAccess()) {
    /**
     * Looked up on each access, so both getters work only after setContentView in doCreate.
     */
    private val titleView: TextView
        get() = findViewById(R.id.text1)

    private val subtitleView: TextView
        get() = findViewById(R.id.text2)

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.location_permission_rationale_activity);
        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { navigateBack() }
        val supportActionBar = getSupportActionBar();
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        setTitle(Localization.translate("YoWindow"))
        // The extra uses the platform's permission-group key; if it is missing, doCreate returns
        // and the text views keep their layout content.
        val permissionGroup = intent.getStringExtra("android.intent.extra.PERMISSION_GROUP_NAME") ?: return
        showPermissionRationale(permissionGroup)
    }

    private fun showPermissionRationale(permissionGroup: String) {
        var title: String? = null
        var description: String? = null
        // Only the location group sets both texts; any other group leaves both null, so both views
        // are hidden below.
        when(permissionGroup) {
            "android.permission-group.LOCATION" -> {
                title = Localization.translate("Get accurate weather forecast right for your location.")
                description = Localization.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
            }
        }

        titleView.text = title
        subtitleView.text = description
        ViewUtil.setVisible(titleView, !title.isNullOrEmpty())
        ViewUtil.setVisible(subtitleView, !description.isNullOrEmpty())
    }
}
