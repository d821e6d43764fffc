/*
 * Shows a horizontally swiped strip of round icon buttons, one for each action name the current
 * landscape reports, and runs the chosen action when one is tapped. rebuildButtons builds the
 * buttons from the landscape's sprite tree when actions are set, when the landscape switches or
 * when its actions change. doLayout then stacks them into columns of colCount buttons, sizes the
 * clip rectangle and passes the column count, button size and gap to the SwipeController, whose
 * scroll events move scrolledLayer. Visibility follows option changes and the landscape manifest.
 * On a free license, pro-marked buttons open a rewarded-video dialog first.
 */
package app.pulse

import diagnostics.Analytics
import app.tablet.LandscapeNestedPanel
import app.tablet.LandscapeView
import app.tablet.LandscapeView as YoWindowScreen
import i18n.Localization
import platform.AppConfig
import platform.Threads
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.Control
import landscape.Landscape
import landscape.LandscapeNest
import landscape.LandscapeChangeEvent
import appview.AppView
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.ui.SwipeController
import rs.lib.mp.ui.LayoutContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.ui.LandscapeActions
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The buttons live in scrolledLayer, which sits inside containerLayer and is shifted horizontally
 * by the swipe position.
 */
open class LandscapeActionsContainer(private val screen: LandscapeNestedPanel) : Control() {
  private val containerLayer: LayoutContainer
  private val scrolledLayer: LayoutContainer

  private lateinit var swipeController: SwipeController
  private var actionsLoaded = false
  /**
   * Every button is placed as a square cell of this size, so the last built button sets the cell
   * size for layout and swiping.
   */
  private var buttonWidth = 0f
  private var label = "LandscapeActionsContainer"
  private var clipArea: Rectangle
  /**
   * Read only by doLayout; setColumnCount does not invalidate, so a new value takes effect at the
   * next layout.
   */
  private var columnCount = 2
  private val landscapeHost: LandscapeNest
    get() {
      return this.screen.landscapeNest
    }
  private val landscape: Landscape
    get() {
      return landscapeHost.landscape
    }
  private val screenView: AppView
    get() {
      // This cast only holds when the panel is a LandscapeView; updateVisibility reads it only
      // after checking that.
      return (screen as LandscapeView).view
    }

  init {
    this.containerLayer = LayoutContainer()
    containerLayer.name = "container"
    this.scrolledLayer = LayoutContainer()
    scrolledLayer.name = "scrolledContainer"
    this.clipArea = Rectangle()
    name = "landActionsContainer"
  }

  private var actions: LandscapeActions? = null

  /** New actions from the model rebuild the buttons; the same ones again do nothing. */
  fun setActions(value: LandscapeActions?) {
    if (actions === value) return
    actions = value
    rebuildButtons()
  }

  fun setColumnCount(value: Int) {
    columnCount = value
  }

  /**
   * Empties and refills scrolledLayer from the landscape's action names, leaving it empty when the
   * landscape has no sprite tree, then invalidates so doLayout places the new buttons.
   */
  private fun rebuildButtons() {
    scrolledLayer.removeChildren()

    val landscape: Landscape = this.landscape
    val iconProvider = landscape.getSpriteTree()
    if (iconProvider != null) {
      val scale = requireStage().getUiManager().getScale()
      val actionNames = landscape.getActionNames()
      for (originalName in actionNames) {
        val button = KeyHint()
        button.setSizeToContent(true)

        var name = originalName
        var isFull = false
        var isPro = false
        // Leading '#' and '@' markers qualify the action name
        for (i in 0..10) {
          val qualifier = name.substring(0, 1)
          if (!"#@".contains(qualifier)) {
            break
          }
          // For "#@rain" the loop strips '#' (isFull), then '@' (isPro when the license is free),
          // and leaves "rain"; it stops at the first other character and runs at most 11 times.
          name = name.substring(1)
          if (qualifier == "#") {
            isFull = true
          } else if (qualifier == "@") {
            isPro = YoModel.licenseManager.isFree()
          }
        }
        // '#' actions get a button only when AppConfig.showHiddenActions is on.
        if (!isFull || AppConfig.showHiddenActions) {
          button.setStyleName("transparent-round-button")
          var icon = iconProvider.createSprite(name)
          if (icon != null) {
            icon.setScale(0.5f * scale)
            button.setIcon(icon)
          }
          button.applyStyle()
          button.name = name
          // onButtonClicked reads this key flag back to decide whether a tap is gated behind the
          // rewarded video.
          button.setKeyVisible(isPro)
          button.setPadding(4 * scale)
          button.onClick.add {
            onButtonClicked(button, this@LandscapeActionsContainer, name, it)
          }
          button.validate()
          // Each validated button overwrites buttonWidth, so the last one decides the cell size.
          buttonWidth = button.width
          scrolledLayer.addChild(button)
        }
      }
    }
    invalidate()
  }

  /**
   * The actions-change subscription moves from the old landscape to the new one before the
   * rebuild, so the old landscape no longer triggers rebuilds.
   */
  private fun onLandscapeSwitch(e: Event?) {
    val event = e as LandscapeChangeEvent
    event.oldLandscape?.onActionsChange?.remove(::onActionsChange)
    event.newLandscape?.onActionsChange?.add(::onActionsChange)
    refreshButtons()
    updateVisibility()
  }

  private fun onActionsChange(value: Any?) {
    rebuildButtons()
  }

  private fun refreshButtons() {
    rebuildButtons()
  }

  /**
   * updateVisibility requires actionsLoaded, so the flag is set before the check is posted to the
   * thread controller.
   */
  private fun scheduleVisibilityUpdate() {
    actionsLoaded = true
    threadController.post {
      updateVisibilityTask(this)
    }
  }

  /**
   * In right-to-left locales the layer is anchored to the right edge: width 300 and position -40
   * give x 260. Flooring keeps it on whole pixels.
   */
  private fun updateScrollPosition() {
    val scrollPosition = swipeController.getPosition()
    scrolledLayer.x = floor((if (Localization.isRtl) {
      width + scrollPosition
    } else scrollPosition).toDouble()).toFloat()
  }

  override fun doLayout() {
    if (width <= 0f) return
    val margin = 4 * requireStage().getUiManager().getScale()
    val buttonCount = scrolledLayer.children.size
    if (buttonCount == 0) return
    // With width 300, margin 4 and buttonWidth 50, (300 - 4 - 25) / 50 = 5.42 truncates to 5
    // cells; this becomes the visible item count and the gap divisor.
    val rawColumnCount = ((width - margin - buttonWidth / 2f) / buttonWidth).toInt()
    val colCount: Int
    // Buttons stack only when columnCount isn't 1 and one row of all buttons plus both margins is
    // wider than the strip: 8 buttons of 50 need 408 > 300, giving colCount 2 and rowCount
    // ceil(8/2) = 4.
    if (columnCount != 1 && buttonCount * buttonWidth + margin + margin > width) {
      colCount = columnCount
    } else {
      colCount = 1
    }
    val rowCount = ceil(buttonCount / colCount.toFloat()).toInt()
    val requiredHeight = rowCount * buttonWidth + margin + margin
    // Leftover width is spread over rawColumnCount cells only when rowCount cells plus margins
    // exceed the width and rowCount isn't 1; with the numbers above, 208 is not over 300, so the
    // gap is 0.
    val hGap = if (requiredHeight > width && rowCount != 1) {
      (width - margin - buttonWidth / 2f - buttonWidth * rawColumnCount) / rawColumnCount
    } else {
      0f
    }
    val direction: Float = if (Localization.isRtl) -1f else 1f
    var dx: Float = direction * margin

    // Buttons fill column by column: index i takes vertical slot i % colCount, and the x cursor
    // moves one cell plus the gap after each column's last slot, leftward in RTL.
    scrolledLayer.children.forEachIndexed { i, child ->
      val button = child as RsButton
      button.validate()
      val col = i % colCount
      val offsetX = dx
      // In RTL the cursor marks a right edge, so the button is moved left by its width.
      button.x = if (Localization.isRtl) offsetX - buttonWidth else offsetX
      val offsetY = getPaddingTop()
      button.y = offsetY + buttonWidth * col
      if (col == colCount - 1) {
        dx += (buttonWidth + hGap) * direction
      }
    }
    // The height fits colCount stacked cells below the top padding.
    height = getPaddingTop() + buttonWidth * colCount

    clipArea.x = 0f
    clipArea.y = 0f
    // The clip is reassigned and the parent's world clip invalidated only when the size has
    // changed.
    if (clipArea.width != width || clipArea.height != height) {
      clipArea.width = width
      clipArea.height = height
      clipRect = null
      clipRect = clipArea
      requireParent().invalidateWorldClipRect()
    }

    // The swipe covers rowCount items of buttonWidth plus hGap within the width minus both
    // margins; a position below the new minimum, as after buttons are removed, is clamped back.
    swipeController.setItemCount(rowCount)
    swipeController.setItemSize(buttonWidth)
    swipeController.setGap(hGap)
    swipeController.visibleItemCount = rawColumnCount
    swipeController.setViewportSize(width - margin * 2)
    if (swipeController.getPosition() < swipeController.getMinPosition()) {
      swipeController.setPosition(swipeController.getMinPosition())
    }
    updateScrollPosition()
  }

  /**
   * The strip shows only after the first options event has set actionsLoaded and the landscape
   * manifest lists actions.
   */
  protected open fun updateVisibility() {
    val visible = actionsLoaded && landscape.info?.manifest?.actions != null
    isVisible = visible
    val screen = screen
    if (screen is LandscapeView) {
      // On a LandscapeView the strip is hidden unless the layout version is 0 and the view mode
      // is not 2.
      isVisible = isVisible && screen.layoutVersion == 0 && screenView.getMode() != 2
    }
  }

  /**
   * Returns early unless isInitialized(), because swipeController is lateinit and set only in
   * doInit. The options listener is removed on the main thread, where doInit attached it.
   */
  override fun doDispose() {
    if (!isInitialized()) return
    swipeController.onScroll.removeListener(swipeListener)
    swipeController.cancel()
    swipeController.dispose()
    Threads.getMainThread().post {
      detachOptionsListener(this)
    }
  }

  /**
   * The swipe controller drives updateScrollPosition through swipeListener; the posted options
   * subscription also schedules the first visibility update.
   */
  override fun doInit() {
    super.doInit()
    isInteractive = true
    setSizeToContent(false)
    containerLayer.addChild(scrolledLayer)
    addChild(containerLayer)
    swipeController = SwipeController()
    swipeController.pointerTarget = getPointerTarget()
    swipeController.isHorizontal = true
    swipeController.setName("LandscapeActions")
    swipeController.onScroll.addListener(swipeListener)
    swipeController.setSnapping(true)
    swipeController.isHorizontal = true
    swipeController.setBounceEnabled(false)
    swipeController.setContainer(this)
    Threads.getMainThread().post {
      attachOptionsListener(this)
    }
  }

  /**
   * Rebuilds for the current landscape and subscribes to landscape switches and action changes;
   * doStageRemoved removes the same handlers.
   */
  override fun doStageAdded() {
    super.doStageAdded()
    refreshButtons()
    landscapeHost.onLandscapeChange.add(::onLandscapeSwitch)
    landscape.onActionsChange.add(::onActionsChange)
  }

  override fun doStageRemoved() {
    landscapeHost.onLandscapeChange.remove(::onLandscapeSwitch)
    landscape.onActionsChange.remove(::onActionsChange)
  }

  /**
   * Touches are refused during a swipe so a drag does not also click a button.
   */
  override fun acceptsTouch(e: RsMotionEvent): Boolean {
    return if (super.acceptsTouch(e)) {
      !swipeController.isSwiping()
    } else false
  }

  private val swipeListener = object : EventListener<Any?> {
    override fun onEvent(e: Any?) {
      updateScrollPosition()
    }
  }

  private val optionsListener = object : EventListener<Any?> {
    override fun onEvent(event: Any?) {
      scheduleVisibilityUpdate()
    }
  }

  override fun getTypeName(): String = label

  /**
   * Only real changes go through, and each one invalidates the host panel.
   */
  override fun setVisible(value: Boolean) {
      if (isVisible() == value) return
      super.setVisible(value)
      screen.invalidate()
    }

  /**
   * Opens a cancellable rewarded-video dialog with the buy, later and close buttons hidden; its
   * result callback decides whether actionId runs.
   */
  private fun showRewardedVideoDialog(actionId: String) {
    val title = Localization.translate("[Landscape action]")
    val explanation = Localization.format("[Landscape action is a part of Full Version.]", title) + " " +
      Localization.translate("However, you can try it now.")
    val screen = this.screen as LandscapeView
    val dialog = screen.landscapeNest.getDialogController().createRewardedVideoDialog(title, explanation, 1)
    dialog.setCancelable(true)
    dialog.open()
    dialog.setOfferText(Localization.formatDuration(3))
    dialog.setOnResult { result ->
      onRewardedVideoResult(this, actionId, result as RewardedVideoResult)
    }
    dialog.setBuyButtonVisible(false)
    dialog.setLaterButtonVisible(false)
    dialog.setCloseButtonVisible(false)
    dialog.setOnDismiss {
      onRewardDismissed()
    }
  }

  /**
   * Runs the action on the current landscape and logs a land_action event with its id.
   */
  private fun applyLandscapeAction(actionId: String) {
    val landscape = landscape
    landscape.runAction(actionId)
    val data = HashMap<String, String>()
    data.put("id", actionId)
    Analytics.logEvent("land_action", data)
  }

  companion object {
    private fun updateVisibilityTask(m: LandscapeActionsContainer) {
      m.updateVisibility()
    }

    private fun attachOptionsListener(m: LandscapeActionsContainer) {
      m.scheduleVisibilityUpdate()
      YoModel.options.onChange.addListener(m.optionsListener)
    }

    private fun detachOptionsListener(m: LandscapeActionsContainer) {
      YoModel.options.onChange.removeListener(m.optionsListener)
    }

    private fun showRewardedVideoDialogTask(m: LandscapeActionsContainer, actionName: String) {
      m.showRewardedVideoDialog(actionName)
    }

    /**
     * A tap on a key-marked button, on a free license, in a LandscapeView panel, posts the
     * rewarded-video dialog to the main thread; any other tap runs the action at once.
     */
    private fun onButtonClicked(
      button: KeyHint,
      m: LandscapeActionsContainer,
      actionName: String,
      event: RsButton
    ) {
      if (button.isKeyVisible() && YoModel.licenseManager.isFree() && m.screen is YoWindowScreen) {
        Threads.getMainThread().post {
          showRewardedVideoDialogTask(m, actionName)
        }
        return
      }

      m.applyLandscapeAction(actionName)
    }

    /**
     * Any result id other than 6, 2 or 5 posts the action to the panel's thread controller.
     */
    private fun onRewardedVideoResult(
      m: LandscapeActionsContainer,
      actionName: String,
      result: RewardedVideoResult
    ) {
      if (result.id != 6 &&
        result.id != 2 &&
        result.id != 5
      ) {
        m.screen.threadController.post {
          applyLandscapeActionTask(m, actionName)
        }
      }
    }

    private fun applyLandscapeActionTask(m: LandscapeActionsContainer, actionName: String) {
      m.applyLandscapeAction(actionName)
    }

    private fun onRewardDismissed() {
    }
  }
}
