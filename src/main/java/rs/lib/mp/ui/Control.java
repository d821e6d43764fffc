/*
 * Lays out a label and an optional icon over a skin, sizing itself from them plus padding unless
 * an explicit size is set. Setters that change layout call invalidate, which posts one
 * validateTask to the thread controller while the control is on stage. validateNow then swaps in
 * the resolved label, runs doLayout, and re-picks or resizes the skin. The skin sits at child
 * index 0 and the label just above it, so the icon and children added later draw on top. Joining
 * the stage runs initialize (doInit, then applyStyle from the theme), fires onAddedToStage and
 * invalidates again.
 */
package rs.lib.mp.ui;

import i18n.Localization;
import kotlin.reflect.KMutableProperty0;
import rs.core.event.Event;
import rs.core.event.EventDispatcher;
import rs.core.event.Signal;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.Texture;
import text.FontStyle;

/**
 * A sized, themed control: a skin behind the content (its label) plus an optional icon. Layout is
 * lazy (invalidate, then validate). The control initializes itself and takes its style from the
 * stage theme when it joins the stage. Java, so callers can use both bean forms.
 */
public class Control extends Container {
    /**
     * The default label: validateLabel adds it as a child, and the constructor does not.
     */
    protected DisplayObject content;
    /**
     * shownLabel is the label currently parented here, compared by identity to skip reparenting.
     */
    private DisplayObject shownLabel, defaultSkin, skin, icon;
    /**
     * The three dirty flags start true, so the first validate does a full pass over label, layout
     * and skin. validateScheduled keeps invalidate from posting a second task while one is
     * pending.
     */
    private boolean invalid = true, skinInvalid = true, labelInvalid = true, validateScheduled;
    protected float paddingTop, paddingBottom, paddingLeft, paddingRight;
    /**
     * NaN means the size comes from the content; setWidth, setHeight and setSize write here.
     */
    protected float explicitWidth = Float.NaN, explicitHeight = Float.NaN;
    /**
     * actualWidth and actualHeight are what getWidth and getHeight report; the min sizes are
     * floors for the content-derived size.
     */
    private float actualWidth, actualHeight, minWidth, minHeight;
    private float preferredWidth = Float.NaN, preferredHeight = Float.NaN;
    /** Icon/label arrangement: gap between them, icon position (0 left, 1 top, 2 right, 3 bottom), alignment (0 start, 1 end, 2 centre). */
    protected float gap;
    /**
     * Defaults are icon on the left (0) and centred alignment (2).
     */
    protected int iconPosition, alignment = 2;
    private boolean sizeToContent, initialized, enabled = true, focusable, focused, clipping;
    private String styleName;
    protected FontStyle fontStyle;
    private final EventDispatcher<Event> onResize = new EventDispatcher<>();
    private final EventDispatcher<RsMotionEvent> onMotion = new EventDispatcher<>();
    private final Signal onAddedToStage = new Signal();
    /**
     * Clears validateScheduled first, so an invalidate made during validate can post a new task.
     * The disposed check covers a task that runs after disposal.
     */
    private final Runnable validateTask = () -> {
        validateScheduled = false;
        if (!isDisposed()) validate();
    };

    public Control() {
        this(null);
    }

    public Control(DisplayObject content) {
        this.content = content;
    }

    public DisplayObject getContent() {
        return content;
    }

    public DisplayObject getDefaultLabel() {
        return content;
    }

    /** The label to show; subclasses may swap in another one. */
    public DisplayObject resolveLabel() {
        return getDefaultLabel();
    }

    public void invalidateLabel() {
        labelInvalid = true;
        invalidate();
    }

    private void validateLabel() {
        labelInvalid = false;
        DisplayObject l = resolveLabel();
        if (l == shownLabel) return;
        // Removed only while still a child here, so a label since moved elsewhere is not taken
        // from its new parent.
        if (shownLabel != null && shownLabel.getParent() == this) removeChild(shownLabel);
        shownLabel = l;
        // With the skin at index 0 the label goes to index 1, just above it; with no skin here it
        // goes to 0.
        if (l != null) addChildAt(l, Math.min(getChildren().size(), skin != null && skin.getParent() == this ? 1 : 0));
    }

    // skin

    public void setSkin(DisplayObject d) {
        // Setting the same skin again does not invalidate.
        if (defaultSkin == d) return;
        defaultSkin = d;
        invalidateSkin();
    }

    /** The skin shown now (picked on validation). */
    public DisplayObject getSkin() {
        // Validates on demand, so callers see the picked skin before the posted task has run.
        if (skinInvalid) validateSkin();
        return skin;
    }

    public DisplayObject getDefaultSkin() {
        return defaultSkin;
    }

    /**
     * setEnabled and setFocused invalidate the skin, so an override that picks by those states is
     * re-run when they change.
     */
    public DisplayObject pickSkin() {
        return getDefaultSkin();
    }

    public void invalidateSkin() {
        skinInvalid = true;
        invalidate();
    }

    public boolean isSkinInvalid() {
        return skinInvalid;
    }

    public void validateSkin() {
        skinInvalid = false;
        DisplayObject s = pickSkin();
        if (s != skin) {
            if (skin != null && skin.getParent() == this) removeChild(skin);
            skin = s;
            // Index 0 keeps the skin behind the label, the icon and every other child.
            if (s != null) addChildAt(s, 0);
        }
        // Resized even when the skin is unchanged, since the actual size may have changed since
        // the last pick.
        if (skin != null) skin.setSize(actualWidth, actualHeight);
    }

    // icon

    public void setIcon(DisplayObject d) {
        if (icon == d) return;
        if (icon != null && icon.getParent() == this) removeChild(icon);
        icon = d;
        // Appended last, so the icon draws above the skin and the label.
        if (d != null) addChild(d);
        invalidate();
    }

    public void setIcon(Texture t) {
        // A null texture clears the icon; otherwise each call wraps the texture in a new Sprite.
        setIcon(t == null ? null : new Sprite(t));
    }

    public DisplayObject getIcon() {
        return icon;
    }

    // padding

    public void setPadding(float v) {
        paddingTop = paddingBottom = paddingLeft = paddingRight = v;
        invalidate();
    }

    public float getPaddingTop() { return paddingTop; }
    public void setPaddingTop(float v) { paddingTop = v; invalidate(); }
    public float getPaddingBottom() { return paddingBottom; }
    public void setPaddingBottom(float v) { paddingBottom = v; invalidate(); }
    public float getPaddingLeft() { return paddingLeft; }
    public void setPaddingLeft(float v) { paddingLeft = v; invalidate(); }
    public float getPaddingRight() { return paddingRight; }
    public void setPaddingRight(float v) { paddingRight = v; invalidate(); }

    public void setPaddingStart(float v) {
        // Direction is read at call time, so padding set earlier does not move if it later
        // changes.
        if (Localization.INSTANCE.isRtl()) setPaddingRight(v); else setPaddingLeft(v);
    }

    public void setPaddingEnd(float v) {
        if (Localization.INSTANCE.isRtl()) setPaddingLeft(v); else setPaddingRight(v);
    }

    public void setPaddingHorizontal(float v) {
        paddingLeft = paddingRight = v;
        invalidate();
    }

    public void setPaddingVertical(float v) {
        paddingTop = paddingBottom = v;
        invalidate();
    }

    // size: an explicit size (NaN = from content) and the laid-out actual size

    @Override
    public float getWidth() {
        return actualWidth;
    }

    @Override
    public float getHeight() {
        return actualHeight;
    }

    @Override
    public void setWidth(float w) {
        // setWidth(NaN) hands the width back to the content; setSizeInternal then keeps the
        // current width until the next layout.
        explicitWidth = w;
        setSizeInternal(w, actualHeight, true);
    }

    @Override
    public void setHeight(float h) {
        explicitHeight = h;
        setSizeInternal(actualWidth, h, true);
    }

    @Override
    public void setSize(float w, float h) {
        explicitWidth = w;
        explicitHeight = h;
        setSizeInternal(w, h, true);
    }

    @Override
    protected void getLocalBounds(Rectangle out) {
        out.setX(0f);
        out.setY(0f);
        out.setWidth(actualWidth);
        out.setHeight(actualHeight);
    }

    @Override
    protected boolean hitTestLocal(float lx, float ly) {
        // Half-open box: a point at x equal to the width is outside.
        return lx >= 0 && ly >= 0 && lx < actualWidth && ly < actualHeight;
    }

    public void setSizeInternal(float w, float h, boolean dispatch) {
        if (Float.isNaN(w)) w = actualWidth;
        if (Float.isNaN(h)) h = actualHeight;
        // An unchanged size returns with no invalidate and no resize event.
        if (w == actualWidth && h == actualHeight) return;
        actualWidth = w;
        actualHeight = h;
        // The skin follows the new size at once, before any layout.
        if (skin != null) skin.setSize(w, h);
        invalidate();
        if (dispatch) onResize.dispatch(new Event("resize"));
    }

    public float getActualWidth() { return actualWidth; }
    public float getActualHeight() { return actualHeight; }
    public float getMinWidth() { return minWidth; }
    public void setMinWidth(float v) { minWidth = v; invalidate(); }
    public float getMinHeight() { return minHeight; }
    public void setMinHeight(float v) { minHeight = v; invalidate(); }

    /** NaN keeps the current value. */
    public void setMinSize(float w, float h) {
        if (!Float.isNaN(w)) minWidth = w;
        if (!Float.isNaN(h)) minHeight = h;
        invalidate();
    }

    public float getPreferredWidth() { return preferredWidth; }
    public void setPreferredWidth(float v) { preferredWidth = v; }
    public float getPreferredHeight() { return preferredHeight; }
    public void setPreferredHeight(float v) { preferredHeight = v; }

    /** On: the size always follows the content, whatever explicit size was given. */
    public void setSizeToContent(boolean b) {
        sizeToContent = b;
        invalidate();
    }

    public boolean isSizeToContent() {
        return sizeToContent;
    }

    // layout

    public void invalidate() {
        invalid = true;
        // Off stage or disposed the flag stays set but nothing is posted; doStageAdded invalidates
        // again, so pending changes get laid out after joining.
        if (validateScheduled || !isOnStage() || isDisposed()) return;
        validateScheduled = true;
        // Posting defers layout, so many setter calls in one pass cost a single layout.
        getThreadController().post(validateTask);
    }

    public void validate() {
        // A no-op when all flags are clear; validateNow always runs the full pass.
        if (invalid || skinInvalid || labelInvalid) validateNow();
    }

    public void validateNow() {
        invalid = false;
        // The label is resolved before layout so that layout measures the new label.
        if (labelInvalid) validateLabel();
        doLayout();
        // The skin comes after layout so it gets the final actual size.
        if (skinInvalid) validateSkin();
        else if (skin != null) skin.setSize(actualWidth, actualHeight);
        // A new clip rectangle is built on each pass to match the actual size.
        if (clipping) setClipRect(new Rectangle(0, 0, actualWidth, actualHeight));
        // Cleared again because doLayout's setSizeInternal calls invalidate. Without this a size
        // change would leave the control marked dirty; the task it posted then finds nothing to
        // do.
        invalid = false;
    }

    protected void doLayout() {
        layoutChildren();
    }

    /** Sizes the control to its label and icon (plus padding, at least the min size) and places them. */
    protected void layoutChildren() {
        // A hidden label or icon takes no space and is not placed.
        DisplayObject l = shownLabel != null && shownLabel.isVisible() ? shownLabel : null;
        DisplayObject i = icon != null && icon.isVisible() ? icon : null;
        // A Control label is validated first so the width and height read below are current.
        if (l instanceof Control) ((Control) l).validate();
        float lw = l == null ? 0 : l.getWidth(), lh = l == null ? 0 : l.getHeight();
        float iw = i == null ? 0 : i.getWidth(), ih = i == null ? 0 : i.getHeight();
        // The gap counts only when both items are shown.
        float g = l != null && i != null ? gap : 0;
        boolean row = iconPosition == 0 || iconPosition == 2;
        // Example: label 50x20, icon 16x16, gap 4. In a row cw is 70 and ch 20; in a column cw is
        // 50 and ch 40.
        float cw = row ? lw + g + iw : Math.max(lw, iw), ch = row ? Math.max(lh, ih) : lh + g + ih;
        // With padding 8 on each side and min width 0, the row example gives w 86. An explicit
        // width wins unless sizeToContent is on.
        float w = sizeToContent || Float.isNaN(explicitWidth) ? Math.max(minWidth, cw + paddingLeft + paddingRight) : explicitWidth;
        float h = sizeToContent || Float.isNaN(explicitHeight) ? Math.max(minHeight, ch + paddingTop + paddingBottom) : explicitHeight;
        setSizeInternal(w, h, true);
        // The content block is aligned in the free width and always centred vertically. Example:
        // explicit width 120, cw 70, padding 8: free 34, centred gives ax 17 + 8 = 25.
        float ax = align(w - paddingLeft - paddingRight - cw) + paddingLeft;
        float ay = (h - paddingTop - paddingBottom - ch) / 2 + paddingTop;
        float lx = ax, ly = ay, ix = ax, iy = ay;
        if (row) {
            // Icon left (0) pushes the label right by iw + g; icon right (2) puts the icon after
            // the label.
            if (iconPosition == 0) lx += iw + g; else ix += lw + g;
            // Across a row the shorter item is centred in ch.
            ly += (ch - lh) / 2;
            iy += (ch - ih) / 2;
        } else {
            // Icon top (1) puts the label below the icon; bottom (3) puts the icon below the
            // label.
            if (iconPosition == 1) ly += ih + g; else iy += lh + g;
            lx += (cw - lw) / 2;
            ix += (cw - iw) / 2;
        }
        if (l != null) place(l, lx, ly);
        if (i != null) place(i, ix, iy);
    }

    /** Puts d's visual top-left at (x, y), whatever its pivot and scale sign. */
    protected static void place(DisplayObject d, float x, float y) {
        // w and h are the unscaled sizes; the smaller of the two scaled edge offsets is the visual
        // left or top. Example: pivot 0, scaleX -1, width 10 gives offsets 0 and -10, so x becomes
        // x + 10 and the flipped object's left edge lands on x. A zero scale gives offset 0. floor
        // snaps to whole pixels.
        float sx = d.getScaleX(), sy = d.getScaleY();
        float w = sx == 0 ? 0 : d.getWidth() / Math.abs(sx), h = sy == 0 ? 0 : d.getHeight() / Math.abs(sy);
        d.setX((float) Math.floor(x - Math.min(-d.getPivotX() * sx, (w - d.getPivotX()) * sx)));
        d.setY((float) Math.floor(y - Math.min(-d.getPivotY() * sy, (h - d.getPivotY()) * sy)));
    }

    private float align(float free) {
        return alignment == 0 ? 0 : alignment == 1 ? free : free / 2;
    }

    public EventDispatcher<Event> getOnResize() {
        return onResize;
    }

    /** Pointer events that reach this control (its own or bubbled up from its children). */
    public EventDispatcher<RsMotionEvent> getOnMotion() {
        return onMotion;
    }

    public Signal getOnAddedToStage() {
        return onAddedToStage;
    }

    // lifecycle and style

    public void initialize() {
        // Runs once. doInit comes before applyStyle so the theme can style parts that doInit
        // creates.
        if (initialized) return;
        initialized = true;
        doInit();
        applyStyle();
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected void doInit() {
    }

    /** Runs the theme's initializer for this control (by type and style name), then updateStyle(). */
    public void applyStyle() {
        Stage stage = getStage();
        // Uses the stage's manager when on stage, else the global instance; with neither, only
        // updateStyle runs.
        UiManager m = stage != null ? stage.getUiManager() : UiManager.getInstance();
        Theme theme = m == null ? null : m.getTheme();
        if (theme != null) theme.apply(this);
        updateStyle();
        invalidate();
    }

    protected void updateStyle() {
    }

    /** The explicit style name, else the name. */
    public String getStyleName() {
        // Falls back to the display name when no style name is set.
        return styleName != null ? styleName : getName();
    }

    public void setStyleName(String value) {
        styleName = value;
    }

    public String getTypeName() {
        return getClass().getSimpleName();
    }

    public String getTitle() {
        return getName();
    }

    @Override
    protected void doStageAdded() {
        // Order: the base stage handling, then initialize (styling), then listeners on
        // onAddedToStage, then a layout request.
        super.doStageAdded();
        initialize();
        onAddedToStage.dispatch();
        invalidate();
    }

    // state and input

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        // Restyles, then re-picks the skin, since pickSkin may depend on the enabled state.
        updateStyle();
        invalidateSkin();
    }

    /** Enabled, and so are all the controls above it. */
    public boolean isWorldEnabled() {
        for (DisplayObject d = this; d != null; d = d.getParent()) {
            // Walks up through all parents; non-Control ancestors never block.
            if (d instanceof Control && !((Control) d).enabled) return false;
        }
        return true;
    }

    public boolean getFocusable() { return focusable; }
    public void setFocusable(boolean value) { focusable = value; }
    public boolean isFocused() { return focused; }

    public void setFocused(boolean value) {
        if (focused == value) return;
        focused = value;
        invalidateSkin();
    }

    public void setClipping(boolean value) {
        clipping = value;
        // The clip is cleared at once; when turned on it is set on the next validate.
        if (!value) setClipRect(null);
        invalidate();
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FontStyle value) {
        fontStyle = value;
        invalidate();
    }

    public DisplayObject getPointerTarget() {
        return this;
    }

    public boolean acceptsTouch(RsMotionEvent e) {
        return isWorldEnabled();
    }

    /** Whether this control and every control above it accept the event. */
    protected boolean isTouchAccepted(RsMotionEvent e) {
        for (DisplayObject d = this; d != null; d = d.getParent()) {
            // Each ancestor Control's acceptsTouch is asked; the default asks isWorldEnabled.
            if (d instanceof Control && !((Control) d).acceptsTouch(e)) return false;
        }
        return true;
    }

    @Override
    public void handleMotion(RsMotionEvent e) {
        // Listeners on onMotion see the event before the base handling.
        onMotion.dispatch(e);
        super.handleMotion(e);
    }

    /** Settable handles on x and y, for tween.Bounds. */
    public KMutableProperty0<Float> getXWrapper() {
        return UiWrappers.x(this);
    }

    public KMutableProperty0<Float> getYWrapper() {
        return UiWrappers.y(this);
    }
}
