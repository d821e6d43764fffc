/*
 * Shows a horizontal pair of restore and save buttons that slide between a collapsed and an
 * expanded x position while the landscape is being edited. Pan-state, button-state and locale
 * signals all lead into updateButtons, which recomputes whether the bar should be expanded and
 * acts only when that answer changes. On a change it adds or removes its own listeners on the view
 * controller's switch and commit signals, then slides the container through one shared tween.
 * Restore animates the actor view to a chosen transform, and save stores the view. Both then end
 * the edit through the pan model, and dispose detaches every listener this class registered.
 */
package app.tablet

import animation.Tween
import app.landscape.ui.LiveButtonPanel
import landscape.Landscape
import landscape.LandscapeViewController
import landscape.PanModel
import layout.HorizontalLayout
import i18n.Localization
import rs.core.event.Event
import rs.core.log
import rs.core.thread.ThreadController
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.LayoutContainer
import animation.Tweens
import assets.UiAssets
import yo.lib.mp.model.landscape.LandscapeTransform
import kotlin.math.min

class LandscapeEditButtons(private val screen: LandscapeView) {
    /**
     * Last result of updateButtons, compared against each new result so that listeners are added
     * or removed once per transition rather than on every signal.
     */
    private var expanded: Boolean = false
    private var expandedPosition: Int = 0
    private var collapsedPosition: Int = 0
    private var positionTween: Tween? = null
    private var pendingUpdate: Boolean = false
    /**
     * NaN equals no float, so the first animateToX call is never skipped as already reached.
     */
    private var currentX: Float = Float.NaN
    private val restoreButton: RsButton
    private val saveButton: RsButton
    val container: LayoutContainer
    /**
     * Makes the container visible as a slide starts and, when it ends, keeps it visible only if
     * the bar is expanded, so a collapsing slide finishes hidden.
     */
    private val tweenListener = object : Tween.Listener {
        override fun onAnimationCancel(tween: Tween) {
        }

        override fun onAnimationEnd(tween: Tween) {
            container.setVisible(isExpanded)
        }

        override fun onAnimationRepeat(tween: Tween) {
        }

        override fun onAnimationStart(tween: Tween) {
            container.setVisible(true)
        }
    }

    /**
     * Held as one lambda instance so that the same object can later be removed from, or checked
     * on, the commit signal.
     */
    private val saveRunnable: () -> Unit = {
        landscapeModel.finishEdit()
    }

    init {
        val stage = this.stage
        val stageModel = stage.getUiManager()
        val stageScale = stageModel.getScale()
        val localeSignal = Localization.onLocaleChange
        localeSignal.add(this::onLocaleChange)

        landscapeModel.panStateChanged.add(::onPanStateChange)

        val layout = HorizontalLayout()
        // The gap scales with the stage scale; at scale 2 the buttons sit 8 units apart.
        layout.setGap(4 * stageScale)
        container = LayoutContainer(layout)

        restoreButton = RsButton()
        restoreButton.setInteractive(true)
        restoreButton.initialize()
        restoreButton.getLabel().setColor(stageModel.getColor("color"))
        restoreButton.setSkinClass(screen.view.getTheme().getDefaultButtonSkinClass())
        val restoreIcon = UiAssets.getInstance().getIcons().getTexture("undo")
        restoreButton.setAlignment(0)
        restoreButton.setPadding(2 * stageScale)
        restoreButton.setIcon(restoreIcon)
        restoreButton.onClick.add(::onRestoreAction)
        restoreButton.onStateChange.add(::onButtonStateChange)
        restoreButton.getLabel().setText(Localization.translate("Restore view"))
        container.addChild(restoreButton)

        saveButton = RsButton()
        saveButton.setInteractive(true)
        saveButton.setName("action-button")
        saveButton.initialize()
        saveButton.getLabel().setColor(stageModel.getColor("color"))
        saveButton.setSkinClass(screen.view.getTheme().getDefaultButtonSkinClass())
        saveButton.setAlignment(0)
        saveButton.setPadding(2 * stageScale)
        saveButton.onClick.add(::onSaveAction)
        saveButton.onStateChange.add(::onButtonStateChange)
        saveButton.getLabel().setText(Localization.translate("Save"))
        container.addChild(saveButton)

        // Runs the first expansion check; since expanded starts false, nothing is subscribed or
        // moved unless editing is already under way.
        updateButtons()

    }

    private fun onButtonStateChange(e: RsButton) {
        // Only state 1 triggers a recompute; other button states are ignored here.
        if (e.getState() != 1) return
        updateButtons()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRestoreAction(e: RsButton) {
        val actorView = landscape.getActorView()
        val requestedOrientation = landscape.requireStage().getOrientation()
        var transform: LandscapeTransform? = actorView.currentTransform
        // In manifest mode the view is reset to fit the content with zero pan: a 1000x500 screen
        // and 2000x2000 content give scale min(0.5, 0.25) = 0.25.
        if (screenModel.getMode() == "manifest") {
            val t = LandscapeTransform()
            transform = t
            t.scale = min(screenModel.getWidth() / landscape.getActorView().getContentWidth(), screenModel.getHeight() / landscape.getActorView().getContentHeight())
            transform.pan.data[0] = 0f
            transform.pan.data[1] = 0f
        } else if (screenModel.getMode() == "none") {
            val orientationInfo = landscape.requireInfo().getOrientationInfo(requestedOrientation);
            transform = orientationInfo.transform
            if (transform == null) {
                transform = actorView.currentTransform
            }
        }

        if (transform != null) {
            // The stored state is written only after the animation completes, while finishEdit
            // below runs at once without waiting for it.
            actorView.animateToTransform(transform) {
                applyLandscapeState(requestedOrientation, transform)
                return@animateToTransform
            }
        }
        landscapeModel.finishEdit()
    }

    /**
     * Info mode clears the stored info transform for orientation i, manifest mode stores t, and
     * any other mode changes nothing.
     */
    private fun applyLandscapeState(i: Int, t: LandscapeTransform?) {
        if (screenModel.getMode() == "info") {
            screenModel.setInfoTransform(i, null)
        }

        if (screenModel.getMode() == "manifest") {
            screenModel.setManifestTransform(i, t)
        }
    }

    @Suppress("unused")
    private fun onSaveAction(e: RsButton) {
        log("save")
        screenModel.save()
        landscapeModel.finishEdit()
    }

    private fun onLandscapeSwitch(e: Event) {
        landscapeModel.finishEdit()
    }

    private fun onLocaleChange() {
        // Relabelling is posted to the thread controller instead of running inside the locale
        // signal callback.
        threadController.post {
            restoreButtonsState()
        }
    }

    private fun onPanStateChange(e: Any?) {
        updateButtons()
    }

    private val stage: Stage
        get() = screenModel.requireStage()

    private val threadController: ThreadController
        get() = screenModel.threadController

    private val landscapeModel: PanModel
        get() = screenModel.getPanModel()

    val screenModel: LandscapeViewController
        get() = screen.landscapeController.getViewController()

    val landscape: Landscape
        get() = screenModel.landscape

    val isExpanded: Boolean
        get() = expanded

    /**
     * Makes the next expansion change show or hide the container directly instead of sliding; the
     * flag stays set until such a change happens.
     */
    fun startMinimizeTransition() {
        pendingUpdate = true
        updateButtons()
    }

    /**
     * The slide starts only while collapsed; otherwise the new value waits for the next collapse.
     */
    fun setCollapsedPosition(value: Int) {
        if (collapsedPosition == value) return
        collapsedPosition = value
        if (!expanded) {
            animateToX(value.toFloat())
        }
    }

    fun setExpandedPosition(value: Int) {
        if (expandedPosition == value) return
        expandedPosition = value
        if (expanded) {
            animateToX(value.toFloat())
        }
    }

    /**
     * The first call creates the tween and places the container at x without animating it. Later
     * calls retarget the tween, cancel it if it is running and restart it, so a new slide always
     * replaces the one in progress.
     */
    private fun animateToX(x: Float) {
        if (currentX == x) return
        currentX = x
        var t = positionTween
        if (t == null) {
            t = Tweens.tweenX(container)
            t.setDuration(500)
            positionTween = t
            container.setX(x)
            t.addListener(tweenListener)
        } else {
            t.setTarget(x)
            if (t.isRunning()) {
                t.cancel()
            }
            t.start()
        }
    }

    fun updateButtons() {
        // Shown while the landscape is edited, unless the live panel is open or another layout is used
        val expanded = (landscapeModel.isPanning() || landscapeModel.isScaling() || restoreButton.getState() == 2 || saveButton.getState() == 2) && screen.landscapeNest.getPanelStack().getTop() !is LiveButtonPanel && screen.layoutVersion == 0
        var isExpandedChanged = this.expanded != expanded
        this.expanded = expanded
        if (!isExpandedChanged) {
            return
        }
        // Reached only when expansion flips, so the screen is invalidated once per transition.
        screen.invalidate()
        val model = screen.landscapeController.getViewController()
        // While expanded, a landscape switch or a commit from the view controller ends the edit;
        // these subscriptions exist only during that time.
        if (expanded) {
            model.switched.add(::onLandscapeSwitch)
            model.getCommitSignal().add(saveRunnable)
        } else {
            model.switched.remove(::onLandscapeSwitch)
            model.getCommitSignal().remove(saveRunnable)
        }
        val landscapeEditMode = model.getMode()
        // The save button is hidden in manifest mode, leaving only restore.
        saveButton.setVisible(landscapeEditMode != "manifest")

        if (pendingUpdate) {
            pendingUpdate = false
            container.setVisible(expanded)
            // No slide ran, so the next animateToX must not take its target as reached.
            currentX = Float.NaN
            return
        }

        if (expanded) {
            // Expanding slides only when the container is attached to a parent, but collapsing
            // always slides.
            if (container.parent != null) {
                animateToX(expandedPosition.toFloat())
            }
        } else {
            animateToX(collapsedPosition.toFloat())
        }

    }

    private fun restoreButtonsState() {
        restoreButton.getLabel().setText(Localization.translate("Restore view"))
        // Each button is revalidated after its text changes so its size follows the new label
        // length.
        restoreButton.validate()
        saveButton.getLabel().setText(Localization.translate("Save"))
        saveButton.validate()
    }

    fun dispose() {
        restoreButton.onClick.remove(::onRestoreAction)
        restoreButton.onStateChange.remove(::onButtonStateChange)
        saveButton.onClick.remove(::onSaveAction)
        saveButton.onStateChange.remove(::onButtonStateChange)

        val localeSignal = Localization.onLocaleChange
        localeSignal.remove(::onLocaleChange)

        landscapeModel.panStateChanged.remove(::onPanStateChange)

        val landscapeController = screenModel
        // The switch and commit listeners are present only while expanded, so they are checked
        // before removal.
        if (landscapeController.switched.has(::onLandscapeSwitch)) {
            landscapeController.switched.remove(::onLandscapeSwitch)
        }

        if (landscapeController.getCommitSignal().has(saveRunnable)) {
            landscapeController.getCommitSignal().remove(saveRunnable)
        }

        positionTween?.dispose()
    }

}
