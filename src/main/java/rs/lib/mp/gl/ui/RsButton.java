/*
 * Builds a button control whose content is a text label and adds an icon, skins, pointer states,
 * toggling and scheme-driven tinting. handleMotion moves the state between up and down and calls
 * tap when a release lands on the button; tap may flip the active flag, then runs doTap and
 * dispatches onClick. updateStyle reads alpha and colour names from the stage's UiManager and
 * reruns whenever that manager changes while the button is on stage. A ReadConflict, once set,
 * invalidates the button on each change, and layoutChildren then shows the skin only if the button
 * reaches below the conflict level.
 */
package rs.lib.mp.gl.ui;

import rs.core.event.EventDispatcher;
import rs.core.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Quad;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.ui.Control;
import rs.lib.mp.ui.ReadConflict;
import rs.lib.mp.ui.ThemeSkin;
import rs.lib.mp.ui.UiManager;
import text.FontStyle;
import text.TextField;

/**
 * A themed button: a label and an optional icon over a skin. Pointer down presses it (state 2),
 * up releases it (state 1) and, still on it, taps it: doTap() and onClick. Toggleable buttons flip
 * their active state on tap. Given a ReadConflict, it shows its skin only where the landscape
 * below makes HUD text hard to read.
 */
public class RsButton extends Control {
    private DisplayObject focusedSkin, selectedSkin;
    private String alphaName, colorName;
    private Class<?> skinClass;
    /**
     * An iconColor of -1 means the icon is not tinted; state starts at 1, which is up.
     */
    private int iconColor = -1, iconMargin, state = 1;
    /**
     * baseGap is kept apart so that gap always equals baseGap plus iconMargin, whichever of the
     * two setters ran last.
     */
    private float baseGap;
    private boolean pressable = true, selectable, toggleable, active, touchable = true, pressed, mirrored;
    private ReadConflict readConflict;
    private final EventDispatcher<RsButton> onClick = new EventDispatcher<>();
    private final EventDispatcher<RsButton> onStateChange = new EventDispatcher<>();
    private final EventListener<ReadConflict> conflictListener = c -> invalidate();
    private final EventListener<Object> schemeListener = v -> updateStyle();

    public RsButton() {
        // The label is made by a static method because it has to exist before the superclass
        // constructor runs.
        super(createLabel());
        setInteractive(true);
    }

    private static TextField createLabel() {
        UiManager m = UiManager.getInstance();
        TextField t = new TextField();
        // With no UiManager or no font style, the label keeps its own default style.
        if (m != null && m.getFontStyle() != null) t.setFontStyle(m.getFontStyle());
        return t;
    }

    public TextField getLabel() {
        return (TextField) content;
    }

    public void setText(String s) {
        getLabel().setText(s);
        invalidate();
    }

    public void setTextField(TextField tf) {
        content = tf;
        invalidateLabel();
        updateStyle();
    }

    @Override
    public void setFontStyle(FontStyle value) {
        super.setFontStyle(value);
        getLabel().setFontStyle(value);
    }

    public Sprite getIconSprite() {
        DisplayObject i = getIcon();
        return i instanceof Sprite ? (Sprite) i : null;
    }

    @Override
    public void setIcon(DisplayObject d) {
        super.setIcon(d);
        if (d != null) {
            if (iconColor != -1) d.setColor(iconColor);
            // Reapplies the tint and the mirror to each new icon, because the icon's own scale
            // sign may differ.
            d.setScaleX(mirrored ? -Math.abs(d.getScaleX()) : Math.abs(d.getScaleX()));
        }
    }

    public void setIconColor(int value) {
        iconColor = value;
        if (getIcon() != null) getIcon().setColor(value);
    }

    public void setIconMargin(int value) {
        iconMargin = value;
        // A baseGap of 4 and a margin of 6 give a gap of 10.
        gap = baseGap + value;
        invalidate();
    }

    public void setIconPosition(int value) {
        iconPosition = value;
        invalidate();
    }

    public void setMirrored(boolean value) {
        mirrored = value;
        // Sets the current icon again so its scaleX sign is redone for the new mirrored value.
        setIcon(getIcon());
        invalidate();
    }

    public void setGap(float value) {
        baseGap = value;
        gap = value + iconMargin;
        invalidate();
    }

    public void setAlignment(int value) {
        alignment = value;
        invalidate();
    }

    // skins and style

    public void setFocusedSkin(DisplayObject d) {
        focusedSkin = d;
        invalidateSkin();
    }

    public void setSelectedSkin(DisplayObject d) {
        selectedSkin = d;
        invalidateSkin();
    }

    @Override
    public DisplayObject pickSkin() {
        // Focus wins over selection; the selected skin needs the button to be both active and
        // selectable.
        if (isFocused() && focusedSkin != null) return focusedSkin;
        if (active && selectable && selectedSkin != null) return selectedSkin;
        return getDefaultSkin();
    }

    /** The scheme names that tint the label (null: keep its own colour). */
    public void setAlphaName(String name) {
        alphaName = name;
        updateStyle();
    }

    public void setColorName(String name) {
        colorName = name;
        updateStyle();
    }

    /** A skin of this class is made when the theme gives none. */
    public void setSkinClass(Class<?> cls) {
        skinClass = cls;
    }

    public void setButtonStyle(String name) {
        setStyleName(name);
        // Style is applied at once only when the button is initialized.
        if (isInitialized()) applyStyle();
    }

    @Override
    public void applyStyle() {
        super.applyStyle();
        // A fallback skin is built only when skinClass is exactly ThemeSkin; any other class
        // creates nothing here.
        if (getDefaultSkin() == null && skinClass == ThemeSkin.class) {
            ThemeSkin s = new ThemeSkin(new Quad());
            s.setAlphaName("backgroundAlpha");
            s.setColorName("backgroundColor");
            setSkin(s);
        }
    }

    @Override
    protected void updateStyle() {
        Stage stage = getStage();
        // The stage's manager is preferred; off stage the global instance is used, and that may be
        // null.
        UiManager m = stage != null ? stage.getUiManager() : UiManager.getInstance();
        float a = alphaName == null || m == null ? Float.NaN : m.getFloat(alphaName);
        if (Float.isNaN(a)) a = 1;
        // A missing name, a missing manager or a NaN value gives alpha 1, and disabling halves it:
        // a scheme alpha of 0.8 shows as 0.4 on a disabled button.
        if (!isWorldEnabled()) a *= 0.5f;
        // -1 means no scheme colour, so the label keeps its current colour.
        int c = colorName == null || m == null ? -1 : m.getColor(colorName);
        if (c != -1) getLabel().setColor(c);
        getLabel().setAlpha(a);
        if (getIcon() != null) getIcon().setAlpha(a);
        DisplayObject skin = getDefaultSkin();
        if (skin instanceof ThemeSkin) ((ThemeSkin) skin).update();
    }

    /** An empty label takes no room. */
    @Override
    protected void layoutChildren() {
        // Hiding the empty label keeps it out of Container bounds, which skip invisible children.
        getLabel().setVisible(!getLabel().getText().isEmpty());
        super.layoutChildren();
        DisplayObject skin = getSkin();
        if (skin != null && readConflict != null) skin.setVisible(isReadConflicted());
    }

    private boolean isReadConflicted() {
        int level = readConflict.getLevel();
        if (level == -1) return false;
        float y = getHeight();
        // Adds the y offsets of the button and of every ancestor, ignoring scale and rotation.
        // With a height of 40, y of 100 and a parent y of 500, the bottom is at 640, which
        // conflicts with a level of 600.
        for (DisplayObject d = this; d != null; d = d.getParent()) y += d.getY();
        return y > level;
    }

    public void setReadConflict(ReadConflict value) {
        // The listener is taken off the old conflict first, so it never stays attached to a
        // conflict that has been replaced.
        if (readConflict != null) readConflict.getOnChange().remove(conflictListener);
        readConflict = value;
        if (value != null) value.getOnChange().add(conflictListener);
        invalidate();
    }

    // behaviour

    public boolean isPressable() { return pressable; }
    public void setPressable(boolean value) { pressable = value; }
    public boolean isSelectable() { return selectable; }
    public void setSelectable(boolean value) { selectable = value; invalidateSkin(); }
    public boolean isToggleable() { return toggleable; }
    public void setToggleable(boolean value) { toggleable = value; }
    public boolean getTouchable() { return touchable; }
    public void setTouchable(boolean value) { touchable = value; }
    public boolean isActive() { return active; }

    public void setActive(boolean value) {
        if (active == value) return;
        active = value;
        invalidateSkin();
        updateStyle();
        // Listeners run after the skin and style already reflect the new active value.
        onStateChange.dispatch(this);
    }

    /** 0 disabled, 1 up, 2 down. */
    public int getState() {
        // A disabled button reports 0 whatever state is stored, and the stored state is kept for
        // when it is enabled again.
        return isWorldEnabled() ? state : 0;
    }

    private void setState(int value) {
        if (state == value) return;
        state = value;
        updateStyle();
        onStateChange.dispatch(this);
    }

    public EventDispatcher<RsButton> getOnClick() { return onClick; }

    public EventDispatcher<RsButton> getOnStateChange() { return onStateChange; }

    /** Runs on a tap, before onClick. */
    protected void doTap() {
    }

    @Override
    public void handleMotion(RsMotionEvent e) {
        // Without both touchable and interactive, the event only bubbles.
        if (touchable && isInteractive()) {
            boolean accepted = isTouchAccepted(e);
            int action = e.getAction();
            if (action == 0 && accepted) {
                pressed = true;
                // A button that is not pressable stays in state 1 but is still marked pressed, so
                // a tap can still happen.
                setState(pressable ? 2 : 1);
            } else if (pressed && (action == 1 || action == 3 || !accepted)) {
                pressed = false;
                setState(1);
                if (action == 1 && accepted && hitTest(e.getX(), e.getY())) tap();
            }
        }
        super.handleMotion(e);
    }

    private void tap() {
        // The toggle happens first so that doTap and onClick listeners see the new active value.
        if (toggleable) setActive(!active);
        doTap();
        onClick.dispatch(this);
    }

    @Override
    public String getTypeName() {
        return "RsButton";
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The button follows scheme changes only while on stage, and updates its style at once to
        // match the current scheme.
        getStage().getUiManager().getOnChange().add(schemeListener);
        updateStyle();
    }

    @Override
    protected void doStageRemoved() {
        Stage stage = getStage();
        if (stage != null) stage.getUiManager().getOnChange().remove(schemeListener);
        super.doStageRemoved();
    }

    @Override
    protected void doDispose() {
        // Clearing the conflict also removes its change listener.
        setReadConflict(null);
        super.doDispose();
    }
}
