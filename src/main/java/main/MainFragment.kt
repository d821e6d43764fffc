/*
 * Builds the main window when the view is created, gives it the launch arguments read from the
 * activity intent, and starts its start task. When the window is ready, the host is loaded and the
 * wizard starts if no landscape has been chosen. The window is started and resumed after the
 * fragment, and paused and stopped before it. Image picks and landscape choices that come back as
 * activity results are passed on to the window.
 */
package main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import app.window.MainWindow
import coremodel.YoCoreModel
import distribution.StoreType
import i18n.Localization
import nav.LaunchArgs
import screen.BaseFragment
import yo.activity.YoActivityInputException
import yo.app.BetaDistributionHelper
import yo.app.HostDelegate
import yo.app.R
import yo.core.options.GeneralOptions

/** Hosts the main window: creates and starts it, forwards the lifecycle and Android results to it. */
class MainFragment : BaseFragment() {
    lateinit var window: MainWindow
        private set

    val wizardHost = R.id.wizard_host

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.main_fragment, container, false)
        // Throws when the fragment has no container.
        val window = MainWindow(this, container!!)
        this.window = window
        window.container = view.findViewById<FrameLayout>(R.id.main_content)
        val args = LaunchArgs()
        try {
            args.readIntent(requireActivity().intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(requireContext(), Localization.translate("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        window.launchArgs = args
        window.setLaunchMode(1)
        window.setSplashAdPending(window.isPsiDisplayDue)
        // Subscribed before initialize() and the start task run, so the ready call is not missed.
        window.onReady.add(::onWindowReady)
        window.initialize()
        // initialize() must leave a start task; checkNotNull throws otherwise.
        checkNotNull(window.getStartTask()).start()
        if (YoCoreModel.store == StoreType.BETA) BetaDistributionHelper.initAppCenter(this)
        return view
    }

    private fun onWindowReady() {
        window.onHostLoaded()
        if (!GeneralOptions.isLandscapeChosen()) window.startWizard()
    }

    override fun onStart() {
        super.onStart()
        window.onStart()
    }

    override fun onResume() {
        super.onResume()
        window.onResume()
        // notifyResumed follows the window's onResume.
        window.notifyResumed()
    }

    override fun onPause() {
        window.onPause()
        super.onPause()
    }

    override fun onStop() {
        window.onStop()
        super.onStop()
    }

    override fun doDestroy() {
        window.onReady.remove(::onWindowReady)
        window.dispose()
    }

    fun pickFromPrimarySource() {
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE)
    }

    fun pickFromSecondarySource() {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, and results with no data, are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            // A pick that has no URI dispatches nothing.
            REQUEST_IMAGE -> data.data?.let { window.onImagePicked.dispatch(it) }
            // The chosen landscape opens with an empty parameter map.
            HostDelegate.REQUEST_LANDSCAPE -> data.getStringExtra(HostDelegate.EXTRA_LANDSCAPE_ID)?.let { window.getHostDelegate().openLandscape(it, HashMap(), null) }
        }
    }

    companion object {
        /**
         * Both picker requests use this code, so both results take the same path.
         */
        const val REQUEST_IMAGE = 12
    }
}
