/*
 * Binds the card's views to LandscapeCardViewModel. When the view is created, onViewCreated
 * subscribes one adapter to each of the three dispatchers and applies their current values. When
 * the view is destroyed, onDestroyView unsubscribes those adapters and disposes any rewarded video
 * controller. The on...Change and update methods call requireView, so they work only while the
 * view exists.
 */
package app.landscape.card

import ads.RewardedVideoController
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import viewmodel.LandscapeViewItem
import yo.app.R

/**
 * The landscape card: the landscape's properties, its location binding and the binding dialog,
 * bound to the view model through the card adapters (the relays push the current values once).
 */
class LandscapeCardFragment : Fragment(R.layout.landscape_card) {
    /**
     * Belongs to the fragment instance, so its values outlive a destroyed and recreated view.
     */
    val viewModel = LandscapeCardViewModel()
    var rewardedVideoController: RewardedVideoController? = null
    private val itemAdapter = LandscapeUpdateAdapter(this)
    private val bindingAdapter = BindingChangeAdapter(this)
    private val dialogAdapter = DialogShowAdapter(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.item.add(itemAdapter)
        viewModel.binding.add(bindingAdapter)
        viewModel.bindingDialogShow.add(dialogAdapter)
        // Fills the properties section from the current item at once, so it does not wait for the
        // next change.
        itemAdapter(viewModel.item.value)
        BindingChangeRelay(this)(viewModel.binding.value)
        DialogShowRelay(this)(viewModel.bindingDialogShow.value)
    }

    override fun onDestroyView() {
        viewModel.item.remove(itemAdapter)
        viewModel.binding.remove(bindingAdapter)
        viewModel.bindingDialogShow.remove(dialogAdapter)
        // Disposing the controller removes its close listener and releases its video owner.
        // Clearing the field means the next view starts with no controller.
        rewardedVideoController?.dispose()
        rewardedVideoController = null
        super.onDestroyView()
    }

    /** Shows a rewarded video offer; its result goes to the view model. */
    fun watchRewardedVideo(controller: RewardedVideoController) {
        // Kept so that onDestroyView can dispose it.
        rewardedVideoController = controller
        controller.viewModel.onFinish.add(FinishEventListener(controller, this))
    }

    private fun text(id: Int): TextView = requireView().findViewById(id)

    fun onBindingChange(value: String?) {
        text(R.id.landscape_card_binding).text = value ?: ""
    }

    fun onBindingDialogShowChange(isShowing: Boolean?) {
        // Only true shows the dialog view; false and null both hide it.
        text(R.id.landscape_card_binding_dialog).visibility = if (isShowing == true) View.VISIBLE else View.GONE
    }

    fun updateLandscapePropertiesSection(item: LandscapeViewItem?) {
        val properties = text(R.id.landscape_card_properties)
        // With no item, the section is hidden and its text is emptied.
        properties.visibility = if (item == null) View.GONE else View.VISIBLE
        properties.text = item?.id ?: ""
    }
}
