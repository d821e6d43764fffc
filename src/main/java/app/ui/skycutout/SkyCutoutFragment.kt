/*
 * Shows the sky cutout page. It renders the view model's state into the photo, the messages and a
 * 0–100 progress bar, and it turns error events into a Retry/Cancel dialog. Subscriptions are made
 * when the view is inflated and dropped in onDestroyView. onPause and onResume forward to the
 * model, so its deferred wizard steps run only while the fragment is resumed. Destroying the
 * fragment backs out of an unfinished step and detaches the model.
 */
package app.ui.skycutout

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import errors.ErrorReporter
import screen.BaseFragment
import i18n.Localization
import rs.core.logTagged
import app.ui.skycutout.AndroidSkyCutoutViewModel.ViewEvent
import app.ui.skycutout.AndroidSkyCutoutViewModel.ViewState
import yo.app.R

class SkyCutoutFragment : BaseFragment() {
    /**
     * Lazy, so the model is fetched from ViewModelProvider on first use and is scoped to this
     * fragment.
     */
    private val viewModel: AndroidSkyCutoutViewModel by lazy { createViewModel() }
    private var dialog: AlertDialog? = null

    private fun handleEvent(viewEvent: ViewEvent) {
        logTagged("AuthorLandscape.Wizard", "handleEvent: $viewEvent")
        if (viewEvent is ViewEvent.ShowTaskError) {
            // Any earlier dialog is dismissed first, so only one is ever tracked in the field.
            dialog?.dismiss()
            dialog = null
            val dialog = AlertDialog.Builder(requireActivity())
                .setTitle(Localization.translate("Error"))
                .setMessage(viewEvent.message)
                .setPositiveButton(
                    Localization.translate("Retry")
                ) { dialog: DialogInterface?, button: Int -> onRetryClicked(dialog, button) }
                .setNegativeButton(
                    Localization.translate("Cancel")
                ) { dialog: DialogInterface?, button: Int -> onCancelClicked(dialog, button) }
                .create()
            this.dialog = dialog
            dialog.show()
        } else if (viewEvent is ViewEvent.Loading) {
            // A Loading event, posted when the model starts watching a new task, closes the error
            // dialog.
            dialog?.dismiss()
            dialog = null
        }
    }

    private fun onRetryClicked(dialog: DialogInterface?, button: Int) {
        viewModel.retry()
    }

    private fun onCancelClicked(dialog: DialogInterface?, button: Int) {
        viewModel.goBack()
    }

    private fun renderViewState(viewState: ViewState) {
        logTagged("AuthorLandscape.Wizard", "handleViewState: $viewState")
        // State may be posted before the view exists or after it is gone, and nothing is rendered
        // then.
        val view = this.view ?: return
        view.findViewById<View>(R.id.back).setOnClickListener({ view -> onBackClicked(view) })
        view.findViewById<TextView>(R.id.wait_message).text = viewState.waitMessage
        val imageView = view.findViewById<ImageView>(R.id.photo)

        // If the photo cannot be loaded, the error is reported and the step is completed without
        // the cutout.
        try {
            imageView.setImageURI(viewState.photoUri)
        } catch (e: Exception) {
            ErrorReporter.report(e)
            viewModel.onViewCreated()
        }
        view.findViewById<TextView>(R.id.disclaimer).text = viewState.disclaimer

        val progressBar: ProgressBar = view.findViewById<ProgressBar>(R.id.progress)
        // Determinate with a max of 100, to match the percentage the model computes.
        progressBar.setIndeterminate(false)
        progressBar.setMax(100)
        progressBar.setProgress(viewState.progress)
    }

    private fun onBackClicked(view: View?) {
        viewModel.goBack()
    }

    private fun createViewModel(): AndroidSkyCutoutViewModel {
        return ViewModelProvider(this).get(
            AndroidSkyCutoutViewModel::class.java
        )
    }

    override fun onPause() {
        viewModel.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Resuming after super means that queued wizard callbacks and a pending finish run with
        // the fragment already resumed.
        viewModel.resume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.loadLandscape()
    }

    public override fun doBackPressed(): Boolean {
        viewModel.goBack()
        return true
    }

    override fun doCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sky_cutout_page_fragment, container, false)
        viewModel.events.add(::handleEvent)
        viewModel.viewState.add(::renderViewState)
        return view
    }

    override fun onDestroyView() {
        viewModel.events.remove(::handleEvent)
        viewModel.viewState.remove(::renderViewState)
        super.onDestroyView()
    }

    override fun doDestroy() {
        viewModel.onFinish = null
        // Unfinished steps are closed with goBack, the same path the back button and Cancel take.
        if (!viewModel.isFinished) {
            viewModel.goBack()
        }
        viewModel.detach()
        dialog?.dismiss()
        dialog = null
        super.doDestroy()
    }
}
