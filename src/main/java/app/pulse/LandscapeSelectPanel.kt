/*
 * Shows a landscape preview bar with a caption and Select and Cancel buttons, visible only while
 * the screen's landscape model is in preview. Select writes the previewed landscape id into the
 * selected location's stored info on a worker thread, then ends the preview back on the screen's
 * thread. Cancel looks up the location's stored landscape on a worker thread, then selects it
 * again and ends the preview. Each thread hop checks isDisposed first, so a panel disposed
 * mid-flight does nothing. Landscape changes on the nest, and being added to the stage, both
 * re-evaluate visibility.
 */
package app.pulse

import i18n.translate

import layout.HorizontalLayout
import layout.Layout
import layout.VerticalLayout

import places.editLocationInfo

import rs.core.event.EventListener
import rs.lib.mp.ui.LayoutContainer

import landscape.LandscapeChangeEvent

import app.tablet.LandscapeView
import me.AppWindowBase
import me.WindowModel

import platform.Threads

import rs.lib.mp.gl.ui.RsButton

import yo.lib.mp.model.YoModel

class LandscapeSelectPanel(private val screen: LandscapeView)
    : LayoutContainer(buildFrame(screen)) {

    companion object PreviewPanelFactory {
        private fun buildFrame(screen: LandscapeView): Layout {
            val scale = screen.requireStage().uiManager.scale
            val layout = VerticalLayout()
            layout.setGap(20 * scale)
            layout.setAlignment(5)
            return layout
        }
    }

    /** The screen's window selects landscapes; the location manager keeps the selected location. */
    private val LandscapeView.windowModel get() = view.getWindow()
    /**
     * windowModel and viewModel resolve to the same view.getWindow() call.
     */
    private val LandscapeView.viewModel get() = view.getWindow()
    private val AppWindowBase.location get() = getModel().getLocation()
    /**
     * The receiver is ignored here: any location resolves to the global YoModel.locationManager.
     */
    private val WindowModel.Location.manager get() = YoModel.locationManager

    /**
     * The ids are read on the calling thread before the hop. The location info is rewritten and
     * committed only when the resolved landscape differs from the previewed one, so re-selecting
     * the current landscape causes no write.
     */
    private val selectListener = EventListener<RsButton> {
        val landscapeId = screen.landscape.requireInfo().id
        val viewModel = screen.windowModel
        val locationManager = viewModel.location.manager
        // Requires a selected location, and throws if there is none.
        val locationId = checkNotNull(locationManager.getSelectedId())
        val thread = Threads.getWorkerThread()
        thread.post {
            if (isDisposed) return@post
            val infoStore = locationManager.infoStore
            val builder = editLocationInfo(infoStore.getInfo(locationId))
            val resolvedId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
            if (resolvedId != landscapeId) {
                builder.setLandscapeId(landscapeId)
                builder.apply()
                infoStore.invalidateAll()
                infoStore.commit()
            }
            // The preview is cleared on the screen's thread, after the store commit has finished.
            screen.threadController.post {
                if (isDisposed) return@post
                screen.getLandscapeModel().isPreview = false
                updateVisibility()
            }
        }
    }

    /**
     * The worker only resolves the location's own landscape id. Switching back to it and clearing
     * the preview both happen on this panel's thread controller.
     */
    private val cancelListener = EventListener<RsButton> {
        val viewModel = screen.viewModel
        val model = viewModel.location
        val locationId = checkNotNull(model.manager.getSelectedId())
        val thread = Threads.getWorkerThread()
        thread.post {
            if (isDisposed) return@post
            val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
            threadController.post {
                if (isDisposed) return@post
                // The second argument is false here.
                viewModel.selectLandscape(landscapeId, false)
                screen.getLandscapeModel().isPreview = false
                updateVisibility()
            }
        }
    }

    private val landscapeChangeHandler: (LandscapeChangeEvent) -> Unit = { _: LandscapeChangeEvent ->
        updateVisibility()
    }

    init {
        val labelField = RsButton().apply {
            isInteractive = false
            initialize()
            setText(translate("Landscape") + " - " + translate("Preview"))
            validateNow()
        }
        addChild(labelField)

        val scale = screen.requireStage().uiManager.scale

        val buttonLayout = HorizontalLayout().apply {
            setGap(20 * scale)
            setAlignment(2)
        }

        val buttonsContainer = LayoutContainer(buttonLayout)
        addChild(buttonsContainer)

        val selectButton = RsButton().apply {
            initialize()
            setText(translate("Select"))
        }
        buttonsContainer.addChild(selectButton)
        selectButton.onClick.addListener(selectListener)

        val cancelButton = RsButton().apply {
            initialize()
            setText(translate("Cancel"))
        }
        buttonsContainer.addChild(cancelButton)
        cancelButton.onClick.addListener(cancelListener)

        // Validated at once so the buttons' row is sized before the frame's first layout.
        buttonsContainer.validateNow()

        // This registration is removed in doDispose and not in doStageRemoved, so it lasts for the
        // panel's whole life.
        screen.landscapeController.nest.onLandscapeChange.add(landscapeChangeHandler)
    }

    /**
     * Validates immediately so the hidden or shown state affects the surrounding layout right
     * away.
     */
    private fun updateVisibility() {
        isVisible = screen.getLandscapeModel().isPreview
        invalidate()
        validateNow()
    }

    override fun doDispose() {
        screen.landscapeController.nest.onLandscapeChange.remove(landscapeChangeHandler)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
    }
}
