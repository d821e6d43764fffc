/*
 * Lets the user tune how softly a photo landscape's sky mask blends at its edge, using a slider
 * from 0 to 1. Each slider change writes a blur radius and scale into the default view's manifest,
 * applies it through mainInfo, and then asks for a masker pass. The pass runs on a worker thread,
 * and at most one runs at a time. Changes that arrive during a pass are folded into a single
 * follow-up pass. doGlStart builds the masker, wires the slider and adds the two buttons;
 * doGlFinish cancels the running pass, drops the masker and undoes that setup.
 */
package yo.lib.mp.window.edit

import features.Features
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.ui.ThemeSkin
import i18n.Localization
import layout.HorizontalLayout
import app.landscape.photo.PhotoLandscapeView
import app.landscape.photo.PhotoMasker
import platform.Threads
import rs.core.log
import rs.core.task.TaskEvent
import rs.core.task.ThreadTask
import landscape.Landscape
import rs.lib.mp.ui.Slider
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeViewInfo

class SkyEdgePage : GlPage(Localization.translate("Sky edge")) {

    /**
     * Non-null while a masker pass runs; its finish callback sets it back to null.
     */
    private var photoMaskerTask: PhotoMaskerTask? = null
    /**
     * Set when a change arrives during a pass, so that exactly one more pass follows it.
     */
    private var isPhotoUpdatePending = false

    /**
     * Exists only between doGlStart and doGlFinish; the getter below throws outside that span.
     */
    private var _photoMasker: PhotoMasker? = null

    private val photoMasker: PhotoMasker
        get() = _photoMasker ?: error("Required value was null.")

    /**
     * Built on first use. The slider is wrapped in a skinned container with a solid fill and no
     * pressed or disabled colours.
     */
    private val sliderContainer: rs.lib.mp.ui.SkinnedContainer by lazy {
        val result = rs.lib.mp.ui.SkinnedContainer(Slider())
        result.initialize()
        result.setName("skyEdgeContainer")
        val skin: ThemeSkin = result.getSkin() as ThemeSkin
        skin.setFillColor(0x27485d)
        skin.setFillAlpha(1f)
        skin.setPressedColor(null)
        skin.setDisabledColor(null)
        result
    }

    private val slider: Slider
        get() = (sliderContainer.getContent() as Slider)

    private val horizonButton: RsButton by lazy {
        val result = createSecondaryButton()
        result.getLabel().setText(Localization.translate("Horizon Level"))
        result.onClick.add { onHorizonButtonClick(it) }
        result
    }

    private val eraseSkyManuallyButton: RsButton by lazy {
        val result: RsButton = createSecondaryButton()
        result.getLabel().setText(Localization.translate("Erase the sky"))
        result.onClick.add { onEraseSkyManually(it) }
        result
    }

    /**
     * Throws if the UI manager has no secondary theme, because the button takes that theme's font
     * style.
     */
    private fun createSecondaryButton(): RsButton {
        val result: RsButton = RsButton()
        result.setName("action-button")
        result.initialize()
        val skin = result.getSkin() as ThemeSkin
        skin.setSelectedColor(0x509265)
        val theme = host.win.getRenderer().getStage().getUiManager().getSecondaryTheme() ?: error("Required value was null.")
        result.setFontStyle(theme.getFontStyle())
        return result
    }

    /**
     * The landscape id is read before posting. After the sky eraser finishes, the callback marks
     * that landscape's info for reload.
     */
    private fun onEraseSkyManually(button: RsButton) {
        val commands = host.win.getCommands()
        val landscapeId = host.requireLandscapeId()
        Threads.getMainThread().post {
            commands.openSkyEraser(landscapeId) {
                LandscapeInfoCollection.get(landscapeId).setReloadPending(true)
            }
        }
    }

    private fun onHorizonButtonClick(button: RsButton) {
        log("Horizon page")
        Threads.getMainThread().post {
            host.pushPage(host.horizonPage)
        }
    }

    /**
     * Press and release both post a save request and refresh the header, so the header follows the
     * slider state from start to end of a drag.
     */
    protected fun onSliderPress(slider: Slider) {
        Threads.getMainThread().post { host.requestSave() }
        reflectPress()
    }

    protected fun onSliderRelease(slider: Slider) {
        Threads.getMainThread().post { host.requestSave() }
        reflectPress()
    }

    protected fun onSliderValueChange(slider: Slider) {
        log("value=" + this.slider.getValue())
        reflectPhase(this.slider.getValue())
    }

    /**
     * @param value from 0 to 1
     */
    private fun reflectPhase(value: Float) {
        // The radius simplifies to the value itself: 0.5 gives (1 + 12 - 1) / 24 = 0.5. The scale
        // falls linearly from 0.2/0.9 ≈ 0.222 at 0 to 0.1/0.9 ≈ 0.111 at 1.
        val radius = (1 + (25 - 1) * value - 1) / 24
        val scale = (0.2f - 0.1f * value) / 0.9f
        log("blur, radius=$radius, scale=$scale")
        // The manifest and mainInfo are read on the calling thread, and the posted block uses the
        // captured references.
        val manifest = landscape.requireInfo().defaultView.manifest
        val mainInfo = landscape.requireInfo().mainInfo
        Threads.getMainThread().post {
            manifest.modifySealed {
                manifest.setMaskBlurRadius(radius)
                manifest.setMaskBlurScale(scale)
            }
            // The delta is marked as a manifest change before apply.
            mainInfo.requestDelta().setManifest(true)
            mainInfo.apply()
            // The masker reads the blur from the manifest, so its pass is asked for once the values are in.
            slider.getThreadController().post {
                // Starts a pass now if none is running. Otherwise it only raises the flag, so many
                // fast changes lead to one later pass.
                if (photoMaskerTask == null) {
                    startPhotoUpdate()
                } else isPhotoUpdatePending = true
            }
        }
    }

    private fun reflectPress() {
        val visible = slider.getState() == 1
        screen.getHeader().setVisible(visible)
    }

    private fun startPhotoUpdate() {
        // A finished page has no masker, so a pass asked for after the finish is dropped.
        if (_photoMasker == null) return
        // Cleared before the pass starts, so only requests made during this pass set it again.
        isPhotoUpdatePending = false
        val task = PhotoMaskerTask(photoMasker, landscape)
        // Runs when the task finishes, including after cancellation, and chains the pending pass
        // if one was asked for.
        task.setOnFinishCallbackFun {
            photoMaskerTask = null
            if (isPhotoUpdatePending) {
                startPhotoUpdate()
            }
        }
        photoMaskerTask = task
        task.start()
    }

    override fun doGlFinish() {
        val task = photoMaskerTask
        // A pass that is still running is cancelled, and its doFinish then resets the masker.
        if (task?.isRunning() == true) {
            task.cancel()
        }
        _photoMasker = null
        screen.getFooter().setVisible(true)
        slider.onValueChange.remove(::onSliderValueChange)
        slider.onPress.remove(::onSliderPress)
        slider.onRelease.remove(::onSliderRelease)
        screen.removeChild(sliderContainer)
        screen.setTopInset(0)
        // The button's parent is the horizontal container from doGlStart, so that whole container
        // is removed from hContainer.
        horizonButton.parent?.parent?.removeChild(horizonButton.requireParent())
        // This button is only added when editing is enabled, so it may have no parent.
        if (eraseSkyManuallyButton.parent != null) {
            eraseSkyManuallyButton.parent?.parent?.removeChild(eraseSkyManuallyButton.requireParent())
        }
    }

    override fun doGlStart() {
        super.doGlStart()
        // reflectPhase applies changes through mainInfo, so the page fails at once without it.
        check(landscape.requireInfo().isMainInfoAvailable) { "mainInfo missing" }
        val view: LandscapeViewInfo = landscape.requireInfo().defaultView
        _photoMasker = PhotoMasker(view)
        screen.getFooter().setVisible(false)
        slider.setValueFormatter(object : Slider.ValueFormatter() {
            override fun format(value: Float): String {
                return Threads.formatFloat(value, "%.2f")
            }
        })
        slider.setFontStyle(screen.requireStage().getUiManager().getTheme().getFontStyle())
        // This needs no conversion, because reflectPhase stores the slider value itself as the
        // radius.
        slider.setValue(landscape.requireInfo().defaultView.manifest.maskBlurRadius)
        slider.setMin(0f)
        slider.setMax(1f)
        slider.setTitle(Localization.translate("Sky edge"))
        slider.setDiscrete(false)
        slider.onValueChange.add(::onSliderValueChange)
        slider.onPress.add(::onSliderPress)
        slider.onRelease.add(::onSliderRelease)

        val layout = HorizontalLayout()
        layout.setGap(screen.gap)
        val horizontalContainer = rs.lib.mp.ui.LayoutContainer(layout)
        // Index 0 places the buttons ahead of whatever hContainer already holds.
        host.hContainer.addChildAt(horizontalContainer, 0)
        horizontalContainer.addChild(horizonButton)
        if (Features.isEditingEnabled()) {
            horizontalContainer.addChild(eraseSkyManuallyButton)
        }

        screen.addChild(sliderContainer)
        // Padding is 16 units times the UI scale; for example, a scale of 2 gives 32.
        val controlSize = 16 * screen.requireStage().getUiManager().getScale()
        slider.setPaddingLeft(controlSize)
        slider.setPaddingTop(controlSize)
        slider.setPaddingRight(controlSize)
        slider.setPaddingBottom(controlSize)
        // Validating first gives the slider its real height, which the screen's top inset then
        // reserves.
        slider.validate()
        screen.setTopInset(slider.height.toInt())
    }

    override fun doLayout() {
        // Throws if the slider container has not been added to a stage.
        val stage = sliderContainer.stage ?: error("Required value was null.")
        val container = sliderContainer
        container.x = 0f
        // Places the slider directly below the header, across the full screen width.
        container.y = this.screen.getHeader().y + this.screen.getHeader().height
        container.setWidth(this.screen.width)
    }

    /**
     * Runs PhotoMasker.process on the worker thread; the landscape is used to reach the photo
     * layer once the pass is done.
     */
    private class PhotoMaskerTask(
        val photoMasker: PhotoMasker,
        val landscape: Landscape,
    ) : ThreadTask(Threads.getWorkerThread()) {
        override fun doRun() {
            photoMasker.process()
        }

        override fun doFinish(e: TaskEvent) {
            // A cancelled pass resets the masker, and any unsuccessful pass stops before touching
            // the layer.
            if (isCancelled()) {
                photoMasker.reset()
            }
            if (!isSuccess()) {
                return
            }
            // On success the mask and its sample size go to the photo layer, and the masker is
            // reset for the next pass.
            val view = landscape.getView() as PhotoLandscapeView
            val layer = view.getPhotoLayer() ?: error("Required value was null.")
            layer.setMask(photoMasker.getMask())
            layer.setMaskSampleSize(photoMasker.getSampleSize())
            log("SkyEdgePage, photo applied, sampleSize=" + photoMasker.getSampleSize())
            photoMasker.reset()
        }
    }

    companion object {
        const val MIN_BLUR_SCALE: Float = 0.1f
    }

}
