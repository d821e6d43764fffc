/*
 * Builds the app's UI theme. Construction reads the device class and the UiManager scale, turns
 * textures from the stage's UI atlas into patch descriptions, builds six named font styles, and
 * registers initializers under control names or control-and-style pairs. When a control of a
 * registered name is themed, its initializer casts it and sets sizes, padding, fonts and freshly
 * built ThemeSkin objects. The skins name theme colour and alpha keys for light mode and,
 * separately, for dark mode. Patch insets and fonts are fixed when the theme is built, while
 * initializers read the scale again each time they run.
 */
package app.pulse

import app.tablet.LocationButton
import app.tablet.TopBar
import classic.ClassicInspector
import copyright.CopyrightBar
import core.YoStage
import crumb.CrumbBar
import device.DeviceInfo
import forecast.DayTile
import forecast.DayTileSkin
import forecast.ForecastPanel
import header.Header
import i18n.Localization
import inspector.InspectorFolder
import patch.NinePatch
import patch.ThreePatch
import patchview.NinePatchImage
import patchview.ThreePatchImage
import phone.PhoneInspector
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Frame
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureProvider
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.Tooltip
import rs.lib.mp.ui.TooltipBackground
import text.FontStyle
import text.TextFieldFactory
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.ui.NanoMonitor
import rs.lib.mp.ui.Theme
import rs.lib.mp.ui.ThemeSkin
import rs.lib.mp.ui.Control
import rs.lib.mp.ui.UiManager
import timebar.TimeBar
import weather.WeatherStatePanel
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Theme for the app's controls. Each inner Initializer keeps a reference to this instance, so it
 * can use the shared patches, fonts and skin helpers. The constructor has to finish before any
 * initializer runs, because the initializers read the lateinit-style fields that the init block
 * assigns.
 */
open class SkinBuilder(val uiManager: UiManager) : Theme() {

    /**
     * Regular text size, rounded to whole pixels. Tablets and TVs use base 21 and every other
     * device uses 18; at scale 1.5 this gives 32 (31.5 rounded) and 27. The getter reads the scale
     * on every access, but the init block reads it only once, when it builds the medium font.
     */
    private val mediumSize: Int
        get() {
            val app = DeviceInfo
            if (app.isTablet() || app.isTv()) {
                return (21 * scale).roundToInt();
            }
            return (18 * scale).roundToInt();
        }

    /**
     * Size for the bold huge font: base 43 on phones and 50 elsewhere. At scale 2 that is 86 or
     * 100.
     */
    protected val hugeSize: Int
        get() {
            val app = DeviceInfo
            return if (app.isPhone())
                (43 * scale).roundToInt()
            else
                (50 * scale).roundToInt();
        }

    /**
     * The TV check comes first because a TV is also not a phone; without it a TV would get the
     * tablet size. At scale 1: TV 35, tablet 42, phone 29.
     */
    protected val largeSize: Int
        get() {
            val app = DeviceInfo
            if (app.isTv()) {
                return (35 * scale).roundToInt();
            }
            if (!app.isPhone()) {
                return (42 * scale).roundToInt();
            }
            return (29 * scale).roundToInt()

        }

    /**
     * Used by the small font and, through it, by the time stripe labels of the TimeBar. At scale 2
     * this is 30 on phones and 34 elsewhere.
     */
    private val smallSize: Int
        get() {
            val app = DeviceInfo
            return if (app.isPhone()) (15 * scale).roundToInt() else (17 * scale).roundToInt()
        }

    /**
     * At scale 1.5 this gives 18 on phones and 27 elsewhere, so the gap between device classes is
     * wider than for the other sizes.
     */
    protected val smallTimeSize: Int
        get() {
            val app = DeviceInfo
            return if (app.isPhone()) (12 * scale).roundToInt() else (18 * scale).roundToInt()
        }

    /**
     * Size used for the ampm font, which both inspectors take as their secondary text style. As in
     * largeSize, TV is tested before the not-a-phone branch; at scale 2 this gives TV 52, tablet
     * 48, phone 32.
     */
    private val amPmSize: Int
        get() {
            val app = DeviceInfo
            if (app.isTv()) {
                return (26 * scale).roundToInt();
            }
            if (!app.isPhone()) {
                return (24 * scale).roundToInt();
            }
            return (16 * scale).roundToInt()
        }

    /**
     * Default initializer for every RsButton. It applies the shared base metrics and a round-rect
     * background that follows the theme's background keys in both light and dark mode. The class
     * is open, so a subclass theme can replace this behaviour.
     */
    protected open inner class RsButtonInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button = control as RsButton
            applyBaseStyle(button)
            button.setSkin(createRoundSkin())
        }
    }

    /**
     * Nine-patch descriptions made once in init and shared. Each skin helper wraps one in a new
     * NinePatchImage, so controls share the patch but never the display object that draws it.
     */
    protected val roundRectSkin: NinePatch
    protected val roundRectInvertedSkin: NinePatch

    /**
     * Plain rectangle texture. It is the body for the rect, tile, error and disabled skins.
     */
    private var rectTexture: Texture

    protected val roundTabSkin: NinePatch
    protected val roundTabInvertedSkin: NinePatch

    /**
     * Three-patch sliced horizontally from the live button texture. Its slice values depend on the
     * device class; see init.
     */
    protected val liveButtonSkin: ThreePatch

    /**
     * Rounded stripe that becomes the background of the TimeBar's time stripe.
     */
    protected val timeStripeSkin: ThreePatch

    /**
     * The four cursor textures are looked up once here. TimeBarInit turns them into slider images;
     * cursorDotTexture is assigned but no code here reads it.
     */
    protected val cursorTexture: Texture
    protected val cursorShadowTexture: Texture
    private val cursorDotTexture: Texture
    protected val cursorGlowTexture: Texture

    /**
     * Read from the UiManager on each access. Every size in this class is a base value multiplied
     * by it.
     */
    protected val scale: Float
        get() = uiManager.scale

    /**
     * The stage cast must succeed, so the UiManager's stage has to be a YoStage; otherwise the
     * first atlas lookup in init throws ClassCastException.
     */
    val uiAtlas: TextureProvider
        get() = (uiManager.stage as YoStage).uiAtlas

    init {
        val defaultRadius = 16F
        val topRadius = 14F
        var texture = uiAtlas.getTexture("round-rect")
        // The first two insets come from defaultRadius and the last two from topRadius, scaled but
        // not rounded. At scale 1.3 they are 20.8, 20.8, 18.2 and 18.2.
        var insets = Rectangle(scale * defaultRadius, scale * defaultRadius, scale * topRadius, scale * topRadius)
        roundRectSkin = NinePatch(texture, insets)

        texture = uiAtlas.getTexture("round-rect-inverted")
        // The inverted patch uses the same radii but floored. At scale 1.3 the insets become 20,
        // 20, 18 and 18, so the two round-rect patches can differ by a fraction of a pixel at
        // non-integer scales.
        insets = Rectangle(
            floor((scale * defaultRadius).toDouble()).toFloat(),
            floor((scale * defaultRadius).toDouble()).toFloat(),
            floor((scale * topRadius).toDouble()).toFloat(),
            floor((scale * topRadius).toDouble()).toFloat()
        );
        roundRectInvertedSkin = NinePatch(texture, insets)

        rectTexture = uiAtlas.getTexture("rect")

        texture = uiAtlas.getTexture("round-tab")
        // Both tab patches use floor(24 * scale) for the first two insets and floor(6 * scale) for
        // the last two; at scale 1.5 that is 36, 36, 9 and 9.
        insets = Rectangle(
            floor((scale * 24).toDouble()).toFloat(), floor((scale * 24).toDouble()).toFloat(),
            floor((scale * 6).toDouble()).toFloat(), floor((scale * 6).toDouble()).toFloat()
        )
        roundTabSkin = NinePatch(texture, insets)

        texture = uiAtlas.getTexture("round-tab-inverted")
        insets = Rectangle(
            floor((scale * 24).toDouble()).toFloat(), floor((scale * 24).toDouble()).toFloat(),
            floor((scale * 6).toDouble()).toFloat(), floor((scale * 6).toDouble()).toFloat()
        )
        roundTabInvertedSkin = NinePatch(texture, insets)

        val app = DeviceInfo

        // Slice bounds for the live button, in unscaled pixels. The first slice starts at liveTop,
        // and the middle length is liveBottom minus liveTop.
        val liveTop = if (app.isPhone()) 19F else 23F
        val liveBottom = if (app.isPhone()) 28F else 40F
        // At scale 2 a phone gets 38 and 18 (2 × 9); other devices get 46 and 34 (2 × 17).
        liveButtonSkin = ThreePatch(uiAtlas.getTexture("live-button-up"), scale * liveTop, scale * (liveBottom - liveTop), "horizontal")

        texture = uiAtlas.getTexture("time-stripe-round")
        // Time stripe slices are 14 * scale and 5 * scale, with no orientation argument given.
        timeStripeSkin = ThreePatch(texture, 14 * scale, 5 * scale)

        // findTexture is used for the cursor images, while the patches above use getTexture.
        cursorTexture = uiAtlas.findTexture("cursor")
        cursorShadowTexture = uiAtlas.findTexture("cursor-shadow")
        cursorDotTexture = uiAtlas.findTexture("cursor-dot")
        cursorGlowTexture = uiAtlas.findTexture("cursor-glow")

        // Each font is created at the size its getter returns right now and is named so the theme
        // can find it by name later. Because the size is an Int taken at this moment, later scale
        // changes do not resize these fonts.
        val fonts = AppFonts
        var font = FontStyle(fonts.regularFont, smallSize)
        font.setName("small")
        smallFont = font
        font = FontStyle(fonts.regularFont, mediumSize)
        font.setName("medium")
        mediumFont = font
        font = FontStyle(fonts.boldFont, largeSize)
        font.setName("large")
        largeFont = font
        font = FontStyle(fonts.regularFont, amPmSize)
        font.setName("ampm")
        ampmFont = font
        font = FontStyle(fonts.regularFont, smallTimeSize)
        font.setName("smallTime")
        smallTimeFont = font
        font = FontStyle(fonts.boldFont, hugeSize)
        font.setName("huge")
        hugeFont = font

        // Registering only stores the initializer objects; none of them runs here. They are called
        // later, for each control whose name or style matches, and at that point they may use
        // everything set up above.
        addInitializer(RsButtonInit(), "RsButton")

        // Style initializers are keyed by control name plus style name. This one handles RsButtons
        // that carry the RsButtonTransparent style.
        addStyleInitializer(RsButtonTransparentInit(), "RsButton", "RsButtonTransparent")

        addInitializer(NanoMonitorInit(), "NanoMonitor")
        addInitializer(HeaderLocationButtonInit(), "HeaderLocationButton")
        addInitializer(LocationButtonInit(), "LocationButton")
        addInitializer(TopBarInit(), "TopBar")
        addInitializer(HeaderInit(), "Header")
        addInitializer(RefreshSwitchInit(), "RefreshSwitch")
        addInitializer(RoundButtonTransparentInit(), "transparent-round-button")
        addInitializer(RoundButtonInit(), "round-button")

        // Each RsButton variant below gets its own style key. Every one of them starts from
        // applyBaseStyle and then overrides parts of it.
        addStyleInitializer(GameButtonInit(), "RsButton", "game-button")
        addStyleInitializer(ActionButtonInit(), "RsButton", "action-button")
        addStyleInitializer(LiveButtonInit(), "RsButton", "yo-live-button")
        addStyleInitializer(TvButtonInit(), "RsButton", "tv-button")
        addStyleInitializer(CloseButtonInit(), "RsButton", "close-button")
        addStyleInitializer(MessageLabelInit(), "RsButton", "message-label")
        addInitializer(RsTooltipInit(), "RsTooltip")
        addInitializer(RsSkinnedContainerInit(), "RsSkinnedContainer")
        addInitializer(TimeIndicatorInit(), "TimeIndicator")

        addInitializer(InspectorFolderInit(), "InspectorFolder")

        addInitializer(PhoneInspectorInit(), "PhoneInspector")
        addStyleInitializer(PhoneInspectorBackgroundInit(), "PhoneInspector", "background")
        addInitializer(ClassicInspectorInit(), "ClassicInspector")
        addStyleInitializer(ClassicInspectorBackgroundInit(), "ClassicInspector", "background")

        addInitializer(CrumbBarInit(), "CrumbBar")
        addInitializer(CopyrightBarInit(), "CopyrightBar")

        addInitializer(LandscapeActionsInit(), "LandscapeActionsContainer");

        addInitializer(TimeBarInit(), "TimeBar");

        addInitializer(ForecastPanelInit(), "ForecastPanel")

        addInitializer(DayTileInit(), "DayTile")
        addInitializer(DayTileSeparatorInit(), "DayTileSeparator")

        addInitializer(WeatherStatePanelInit(), "WeatherStatePanel")

        // The same initializer class is registered under two control names, so app and wallpaper
        // landscape panels get identical round-rect skins; each registration uses its own
        // instance.
        addInitializer(LandscapePanelInit(), "AppLandscapePanel")
        addInitializer(LandscapePanelInit(), "WallpaperLandscapePanel")
    }

    /**
     * Layout for round icon buttons, used by the round-button and transparent-round-button
     * initializers. The preferred size is 44 * scale, but the minimum is floor(36 * scale), or
     * floor(54 * scale) on tablets and TVs.
     */
    private fun applySliderStyle(button: RsButton) {
        button.preferredWidth = scale * 44F
        button.preferredHeight = scale * 44F
        button.setAlphaName("alpha")
        button.setColorName("color")

        // Despite its name, this value is used as the minimum width and height. At scale 1.5 it is
        // 54 on phones and 81 on tablets and TVs.
        var topMargin = floor((36 * scale).toDouble()).toFloat()
        val app = DeviceInfo
        if (app.isTablet() || app.isTv()) {
            topMargin = floor((54 * scale).toDouble()).toFloat()
        }

        // The focused skin is an outline Frame coloured with focusColor at full alpha, not the
        // round-rect body that createFocusedSkin would use by default.
        var focusSkin = createFocusedSkin(Frame())
        button.setFocusedSkin(focusSkin);

        // The selected state uses the outline from createAlphaSkin, which is tinted by the
        // button's own alpha and color keys rather than by the background keys.
        focusSkin = createAlphaSkin()
        focusSkin.setName("selected")
        button.setSelectedSkin(focusSkin);

        button.setFocusable(true)
        // The minimum size is applied after the preferred size, so the two can differ; at scale 1
        // on a tablet the minimum is 54 against a preferred 44.
        button.setMinWidth(topMargin)
        button.setMinHeight(topMargin)

        button.setFontStyle(mediumFont)
    }

    /**
     * Full rectangle skin that follows the background keys in light mode and the darkBackground
     * keys in dark mode. Only the landscape actions container uses it.
     */
    private fun createRectSkin(): DisplayObject {
        var image = Sprite(rectTexture)
        return ThemeSkin(image).apply {
            setAlphaName("backgroundAlpha")
            setColorName("backgroundColor")
            setDarkAlphaName("darkBackgroundAlpha")
            setDarkColorName("darkBackgroundColor")
        }
    }

    /**
     * Same key mapping as createRectSkin but with rounded corners. Each call wraps the shared
     * roundRectSkin in a new NinePatchImage.
     */
    private fun createRoundRectSkin(): DisplayObject {
        var image = NinePatchImage(roundRectSkin)
        return ThemeSkin(image).apply {
            setAlphaName("backgroundAlpha")
            setColorName("backgroundColor")
            setDarkAlphaName("darkBackgroundAlpha")
            setDarkColorName("darkBackgroundColor")
        }
    }

    /**
     * Outline frame whose line is 2 * scale wide, or 4 * scale on tablets; the second call
     * replaces the first width. It uses the control's own alpha and color keys.
     */
    private fun createAlphaSkin(): ThemeSkin {
        val sprite = Frame()
        sprite.setLineWidth(2 * scale)
        if (DeviceInfo.isTablet())
            sprite.setLineWidth(4 * scale)
        return ThemeSkin(sprite).apply {
            setName("skin")
            setAlphaName("alpha")
            setColorName("color")
        }
    }

    /**
     * An empty Frame with background keys, used as the round buttons' main skin.
     * RoundButtonTransparentInit then sets its fill alpha to 0.
     */
    private fun createPlainSkin(): ThemeSkin {
        val sprite = Frame()
        return ThemeSkin(sprite).apply {
            setName("skin")
            setAlphaName("backgroundAlpha")
            setColorName("backgroundColor")
            setDarkAlphaName("darkBackgroundAlpha")
            setDarkColorName("darkBackgroundColor")
        }
    }

    /**
     * Same body and keys as createRoundRectSkin, but typed as ThemeSkin and named "skin". The
     * default RsButton and the NanoMonitor use it.
     */
    private fun createRoundSkin(): ThemeSkin {
        var image: DisplayObject = NinePatchImage(roundRectSkin)
        return ThemeSkin(image).apply {
            setName("skin")
            setAlphaName("backgroundAlpha")
            setColorName("backgroundColor")
            setDarkAlphaName("darkBackgroundAlpha")
            setDarkColorName("darkBackgroundColor")
        }
    }

    /**
     * The default body is evaluated on every call, so each caller that passes nothing gets its own
     * round-rect image. Fill alpha is 1 in both modes and the colour comes from focusColor.
     */
    protected fun createFocusedSkin(body: DisplayObject = NinePatchImage(roundRectSkin)): ThemeSkin {
        return ThemeSkin(body).apply {
            setName("skin")
            setFillAlpha(1f)
            setColorName("focusColor")
            setDarkFillAlpha(1f)
        }
    }

    /**
     * Background of a forecast day tile. Only on TV do the first and last tiles get a shape with
     * one rounded corner; every other case falls back to a plain rect sprite.
     */
    protected fun createTileSkin(tile: DayTile): DisplayObject {
        var skin: ThemeSkin? = null
        val app = DeviceInfo

        // On the first tile only the top-left corner stays rounded, and on the last tile only the
        // top-right. A tile that reports both isFirst and isLast takes the first-tile shape.
        if (app.isTv()) {
            if (tile.isFirst()) {
                val image = NinePatchImage(roundRectSkin)
                image.setSquareCorner(NinePatchImage.Shape.Corner.TOP_RIGHT, true)
                image.setSquareCorner(NinePatchImage.Shape.Corner.BOTTOM_LEFT, true)
                image.setSquareCorner(NinePatchImage.Shape.Corner.BOTTOM_RIGHT, true)
                skin = ThemeSkin(image)
            } else if (tile.isLast()) {
                val image = NinePatchImage(roundRectSkin)
                image.setSquareCorner(NinePatchImage.Shape.Corner.TOP_LEFT, true)
                image.setSquareCorner(NinePatchImage.Shape.Corner.BOTTOM_LEFT, true)
                image.setSquareCorner(NinePatchImage.Shape.Corner.BOTTOM_RIGHT, true)
                skin = ThemeSkin(image)
            }
        }
        // This covers non-TV devices and middle TV tiles. Because of it, skin is never null at the
        // key setup below.
        if (skin == null) {
            skin = ThemeSkin(Sprite(rectTexture))
        }
        skin.setName("skin");
        // The keys are swapped compared with the other skins: tiles draw the darkBackground keys
        // in light mode and the background keys in dark mode.
        skin.setAlphaName("darkBackgroundAlpha");
        skin.setColorName("darkBackgroundColor");
        skin.setDarkAlphaName("backgroundAlpha");
        skin.setDarkColorName("backgroundColor");

        return skin
    }

    /**
     * Base rect drawn with the darkBackground keys in light mode. In dark mode it uses a fixed
     * full-alpha fill of 0xff0000 instead of any theme key. The TopBar and the Header use it.
     */
    protected fun createErrorSkin(): DisplayObject {
        var image = Sprite(rectTexture)
        return ThemeSkin(image).apply {
            setName("skin")
            setAlphaName("darkBackgroundAlpha")
            setColorName("darkBackgroundColor")
            setDarkFillAlpha(1f)
            setDarkFillColor(0xff0000)
        }
    }

    /**
     * Uses the darkBackground keys in both modes, plus an explicit fill alpha of 0. The
     * transparent RsButton style and the header location button use it.
     */
    protected fun createDisabledSkin(): ThemeSkin {
        var image = Sprite(rectTexture)
        return ThemeSkin(image).apply {
            setAlphaName("darkBackgroundAlpha")
            setColorName("darkBackgroundColor")
            setFillAlpha(0f)
            setDarkAlphaName("darkBackgroundAlpha")
            setDarkColorName("darkBackgroundColor")
        }
    }

    /**
     * Common RsButton metrics: padding 4 * scale top and bottom and 8 * scale on the sides, a
     * preferred size of 44 * scale, the large font, and tinting from the alpha and color keys. The
     * gap is set twice, and the later call leaves it at 0.
     */
    protected fun applyBaseStyle(button: RsButton) {
        button.setPaddingTop(4 * scale)
        button.setPaddingBottom(4 * scale)
        button.setPaddingLeft(8 * scale)
        button.setPaddingRight(8 * scale)
        button.setGap((6 * scale));
        button.preferredWidth = scale * 44F
        button.preferredHeight = scale * 44F

        button.setFontStyle(largeFont)
        button.setAlphaName("alpha")
        button.setColorName("color")
        button.setGap(0F)
        // Unlike applySliderStyle, only tablets get the larger minimum here. A TV button ends at
        // floor(36 * scale), for example 36 at scale 1, unless its own initializer overrides it,
        // as TvButtonInit does.
        var topMargin = floor((36 * scale).toDouble()).toFloat()
        val app = DeviceInfo
        if (app.isTablet()) {
            topMargin = floor((54 * scale).toDouble()).toFloat()
        }
        button.setMinWidth(topMargin)
        button.setMinHeight(topMargin)
    }

    /**
     * This override has an empty body, so it releases none of the patches, textures or fonts built
     * in init.
     */
    override fun doDispose() {
    }

    /**
     * The base round button: the slider layout plus an empty-frame skin that uses the background
     * keys. Open so that subclass themes can change it.
     */
    protected open inner class RoundButtonInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button: RsButton = control as RsButton

            applySliderStyle(button);

            var skin = createPlainSkin()
            button.setSkin(skin);
        }
    }


    /**
     * Initializer for the live button. It builds an up skin and a focused skin from the live
     * three-patch, both mirrored in right-to-left locales, and then sets padding, font and size by
     * device class.
     */
    private inner class LiveButtonInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button: RsButton = control as RsButton
            val atlas = YoStage.getInstance().uiAtlas;

            // The mirror uses setScaleX(-1), so the three-patch body is flipped horizontally when
            // Localization.isRtl is true.
            var image: DisplayObject = ThreePatchImage(liveButtonSkin)
            image.setName("liveButtonBody");
            if (Localization.isRtl) {
                image.setScaleX(-1f);
            }
            var upSkin: ThemeSkin = ThemeSkin(image).apply {
                setName("skin")
                setAlphaName("backgroundAlpha")
                setColorName("backgroundColor")
                setDarkAlphaName("darkBackgroundAlpha")
                setDarkColorName("darkBackgroundColor")
            }

            button.setAlphaName("alpha")
            button.setColorName("color")

            // This second setName replaces the "skin" name given inside apply, so the up skin is
            // registered as "liveButton upSkin".
            upSkin.setName("liveButton upSkin");
            button.setSkin(upSkin);

            // The focused skin needs its own ThreePatchImage, with the same RTL flip, because the
            // up skin already holds the first image.
            image = ThreePatchImage(liveButtonSkin)
            if (Localization.isRtl) {
                image.setScaleX(-1f);
            }
            image.setName("liveButtonBody");

            var fs = ThemeSkin(image)
            fs.setName("skin");
            fs.setFillAlpha(1f);
            fs.setColorName("focusColor");
            fs.setDarkFillAlpha(1f);
            button.setFocusedSkin(fs);

            button.setFocusable(true)
            // The gap is truncated toward zero: at scale 1.75, 10.5 becomes 10.
            button.setGap((6 * scale).toInt().toFloat())

            val fontStyle: FontStyle

            // Phones get no vertical padding, an asymmetric start/end padding of 12 and 8 scaled,
            // and the medium font. Other devices get truncated 10 * scale vertical padding, 20 *
            // scale at each end, and the large font.
            if (DeviceInfo.isPhone()) {
                button.setPaddingTop(0f * scale);
                button.setPaddingBottom(0f * scale);
                button.setPaddingStart(12f * scale);
                button.setPaddingEnd(8f * scale);
                fontStyle = mediumFont
            } else {
                button.setPaddingTop((10 * scale).toInt().toFloat());
                button.setPaddingBottom((10 * scale).toInt().toFloat());
                button.setPaddingStart(20 * scale);
                button.setPaddingEnd(20 * scale);
                fontStyle = largeFont
            }
            button.setTextField(TextFieldFactory.create(fontStyle));

            // The minimum and preferred values are computed separately. At scale 2 the minimum is
            // 140 × 70 and the preferred size is 150 × 60.
            button.setMinWidth((70 * scale).toInt().toFloat());
            button.setMinHeight((35 * scale).toInt().toFloat());
            button.preferredWidth = (75 * scale);
            button.preferredHeight = (30 * scale);

            // The rewind icon comes from the stage's atlas instance. It is tinted with 0xffffff,
            // placed with zero margin, and mirrored along with the button in RTL.
            image = Sprite(atlas.findTexture("live-rewind"))
            button.setIcon(image);
            button.setMirrored(Localization.isRtl)
            button.setIconColor(0xffffff)
            button.setIconMargin(0)
        }
    }

    /**
     * Same layout as RoundButtonInit; only the plain skin's fill alpha is forced to 0.
     */
    protected open inner class RoundButtonTransparentInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button: RsButton = control as RsButton

            applySliderStyle(button);

            val skin = createPlainSkin()
            skin.setFillAlpha(0f)
            button.setSkin(skin);
        }
    }

    /**
     * A game-style button. It starts from the base metrics, then uses a 60 * scale preferred
     * height and padding of 8 * scale vertically and 16 * scale horizontally.
     */
    private inner class GameButtonInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button: RsButton = control as RsButton

            applyBaseStyle(button)

            button.preferredHeight = 60 * scale
            button.setPaddingTop(8 * scale)
            button.setPaddingBottom(8 * scale)
            button.setPaddingLeft(16 * scale)
            button.setPaddingRight(16 * scale)

            // Clearing both key names makes the button ignore the theme's alpha and color entries.
            // The text is instead fixed through the text field set next.
            button.setAlphaName(null)
            button.setColorName(null)

            // The text field uses the large font, is multiplied by 0xffffff and has alpha 1.
            button.setTextField(TextFieldFactory.create(largeFont).apply {
                setMultColor(0xffffff)
                setAlpha(1f)
            })

            // A fixed fill of 0x113f6f in both modes, at alpha 0.8 in light mode and 0.6 in dark
            // mode, replaces theme-driven background colours.
            val skin: ThemeSkin = ThemeSkin(NinePatchImage(roundRectSkin)).apply {
                setName("skin")
                setFillAlpha(0.8f)
                setFillColor(0x113f6f)
                setDarkFillColor(0x113f6f)
                setDarkFillAlpha(0.6f)
            }
            button.setSkin(skin)
        }
    }

    /**
     * Like the game button it drops the theme alpha and color keys. Its fill is fixed at 0x065190
     * with alpha 1, and its dark-mode alpha is 0.8; no dark fill colour is set.
     */
    private inner class ActionButtonInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button: RsButton = control as RsButton

            applyBaseStyle(button)
            button.setAlphaName(null)
            button.setColorName(null)

            val skin = ThemeSkin(NinePatchImage(roundRectSkin)).apply {
                setName("skin")
                setFillAlpha(1f)
                setFillColor(0x065190)
                setDarkFillAlpha(0.8f)

            }
            button.setSkin(skin)

        }
    }

    /**
     * A non-interactive, button-shaped label. It uses the medium font, uniform padding of 8 *
     * scale, and a fixed fill of 0x3d4a57 at alpha 0.8, or 1 in dark mode.
     */
    private inner class MessageLabelInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button: RsButton = control as RsButton

            applyBaseStyle(button)
            button.setFontStyle(mediumFont)
            button.setPadding(8 * scale)
            button.setAlphaName(null)
            button.setColorName(null)

            val skin = ThemeSkin(NinePatchImage(roundRectSkin)).apply {
                setName("skin")
                setFillAlpha(0.8f)
                setFillColor(0x3d4a57)
                setDarkFillAlpha(1f)
            }
            button.setSkin(skin)
            // Turning interaction off keeps the label from responding like a button, even though
            // it is still an RsButton.
            button.setInteractive(false)
        }
    }

    /**
     * A small circle sprite from the atlas becomes a background that follows the background keys.
     * There is no dark-mode mapping and no focused skin.
     */
    private inner class CloseButtonInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button: RsButton = control as RsButton
            val s = YoStage.getInstance().uiAtlas

            var texture = s.createSprite("small-circle")
            var image = ThemeSkin(texture)
            image.setAlphaName("backgroundAlpha")
            image.setColorName("backgroundColor")
            button.setSkin(image)

            button.setAlphaName("alpha")
            button.setColorName("color")

            // The close icon is a second atlas sprite. It is set after the alpha and color key
            // names.
            button.setIcon(s.createSprite("small-close-icon"))
        }
    }

    private inner class NanoMonitorInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            // A NanoMonitor is cast and then styled as a plain RsButton.
            val button: RsButton = control as NanoMonitor
            applyBaseStyle(button)
            button.setSkin(createRoundSkin())

            button.setFontStyle(mediumFont)
        }

    }

    /**
     * The control is only required to be a SkinnedContainer. It gets the disabled skin, which has
     * a fill alpha of 0.
     */
    private inner class HeaderLocationButtonInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button: SkinnedContainer = control as SkinnedContainer
            button.setSkin(createDisabledSkin())
        }
    }

    /**
     * A TV button: the base style, then a uniform padding of 4 * scale and a minimum size of 53 *
     * scale, which overrides the minimum from applyBaseStyle.
     */
    private inner class TvButtonInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button: RsButton = control as RsButton
            applyBaseStyle(button)

            // The local named topMargin first holds the padding value and then the minimum size.
            var topMargin = 4 * scale
            button.setPaddingTop(topMargin)
            button.setPaddingBottom(topMargin)
            button.setPaddingLeft(topMargin)
            button.setPaddingRight(topMargin)

            topMargin = 53 * scale
            button.setMinWidth(topMargin)
            button.setMinHeight(topMargin)

            button.setFontStyle(largeFont)
            button.setSkin(
                createRoundRectSkin()
            )
            button.setFocusedSkin(createFocusedSkin())
            button.setFocusable(true)
        }
    }

    /**
     * The tooltip background combines a pointer sprite with a round-rect frame. The text uses the
     * medium font and the highlight colour.
     */
    private inner class RsTooltipInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val tooltip = control as Tooltip;
            var texture = YoStage.getInstance().uiAtlas.findTexture("tooltip-pointer")
            val pointer = Sprite(texture);
            // Putting the pivot at half the sprite's width centres the pointer on its x position.
            pointer.setPivotX(pointer.getWidth() / 2f);
            val frame = NinePatchImage(roundRectSkin)

            tooltip.setBackground(TooltipBackground(pointer, frame));

            // The colour is read from the UiManager when the initializer runs, so it reflects the
            // theme colours at that moment.
            val normal: Int = uiManager.getColor("highlightColor")
            tooltip.setFontStyle(mediumFont)
            tooltip.setTextColor(normal)
        }
    }

    /**
     * Any SkinnedContainer registered under this name gets the round-rect background with light
     * and dark keys.
     */
    private inner class RsSkinnedContainerInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val container: SkinnedContainer = control as SkinnedContainer
            container.setSkin(createRoundRectSkin())
        }
    }

    /**
     * The transparent RsButton style: the base metrics, the disabled skin as the normal
     * background, and the default round-rect focus skin.
     */
    private inner class RsButtonTransparentInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button: RsButton = control as RsButton

            applyBaseStyle(button)
            button.setSkin(createDisabledSkin())
            button.setFocusedSkin(createFocusedSkin())
        }
    }

    /**
     * Location button: its own alpha and color keys, a round-rect body named locationButtonBody
     * with light and dark background keys, and the default focus skin.
     */
    private inner class LocationButtonInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val button: LocationButton = control as LocationButton;

            button.setAlphaName("alpha")
            button.setColorName("color")
            var image = NinePatchImage(roundRectSkin)
            image.setName("locationButtonBody");
            var skin = ThemeSkin(image).apply {
                setName("skin")
                this.setAlphaName("backgroundAlpha")
                this.setColorName("backgroundColor")
                this.setDarkAlphaName("darkBackgroundAlpha")
                this.setDarkColorName("darkBackgroundColor")
            }

            button.setSkin(skin)
            button.setFocusedSkin(createFocusedSkin())
        }
    }

    /**
     * The top bar uses the error skin, so in dark mode it shows that skin's fixed red fill.
     */
    private inner class TopBarInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            var topBar = control as TopBar
            topBar.setSkin(createErrorSkin())
        }
    }

    /**
     * Spacing is multiplied by 0 and so is always 0. Like the top bar, the header gets the error
     * skin, and it also uses the large font.
     */
    private inner class HeaderInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            var header = control as Header
            header.spacingX = 0 * scale
            header.setSkin(createErrorSkin())
            header.setFontStyle(largeFont)
        }
    }

    /**
     * Both images come from the stage atlas through getTexture: a circle container behind a
     * refresh icon.
     */
    private inner class RefreshSwitchInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val refreshSwitch = control as RefreshSwitch
            val s = YoStage.getInstance().uiAtlas
            refreshSwitch.setBackgroundImage(Sprite(s.getTexture("ic_circle_container_24dp")))
            refreshSwitch.setIconImage(Sprite(s.getTexture("ic_refresh_white_24dp")))
        }
    }

    /**
     * The time indicator gets a round-rect skin and no icon. Padding of 4 * scale is added on
     * every side, except on phones.
     */
    private inner class TimeIndicatorInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            var timeIndicator = control as TimeIndicator;
            timeIndicator.setSkin(createRoundRectSkin())
            // Casting null to DisplayObject? picks the setIcon overload that takes a
            // DisplayObject.
            timeIndicator.setIcon(null as DisplayObject?)
            if (!DeviceInfo.isPhone()) {
                timeIndicator.setPaddingHorizontal(4f * scale);
                timeIndicator.setPaddingVertical(4f * scale);
            }
        }
    }

    /**
     * setName is called on the object returned by createRoundRectSkin, which is typed as
     * DisplayObject, before it becomes the folder's header skin.
     */
    private inner class InspectorFolderInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val folder = control as InspectorFolder
            val skin = createRoundRectSkin()
            skin.setName("skin")
            folder.setHeaderSkin(skin)
        }
    }

    /**
     * Classic inspector fonts: large for titles, medium for text, and the ampm font for secondary
     * text.
     */
    private inner class ClassicInspectorInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val inspector = control as ClassicInspector
            inspector.setTitleFontStyle(largeFont)
            inspector.setTextFontStyle(mediumFont)
            inspector.setSecondaryFontStyle(ampmFont)
        }
    }

    /**
     * The phone inspector uses the medium font for both title and text, and the huge font for the
     * temperature. Its text colour is fixed to 0xffffff instead of a theme key.
     */
    private inner class PhoneInspectorInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val inspector = control as PhoneInspector
            inspector.setTitleFontStyle(mediumFont)
            inspector.setTextFontStyle(mediumFont)
            inspector.setSecondaryFontStyle(ampmFont)
            inspector.setTemperatureFontStyle(hugeFont)
            inspector.setTextColor(0xffffff)
        }
    }

    /**
     * The background style sets the same fonts and colour as PhoneInspectorInit and adds a
     * round-rect background. That background only maps the light-mode background keys.
     */
    private inner class PhoneInspectorBackgroundInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val inspector = control as PhoneInspector
            inspector.setTitleFontStyle(mediumFont)
            inspector.setTextFontStyle(mediumFont)
            inspector.setSecondaryFontStyle(ampmFont)
            inspector.setTemperatureFontStyle(hugeFont)
            inspector.setTextColor(0xffffff)

            val image = NinePatchImage(roundRectSkin)
            inspector.background = ThemeSkin(image).apply {
                this.setAlphaName("backgroundAlpha")
                this.setColorName("backgroundColor")
                setName("skin")
            }
        }
    }

    /**
     * Applies the fonts from ClassicInspectorInit and adds a round-rect background with light-mode
     * background keys only.
     */
    private inner class ClassicInspectorBackgroundInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val inspector = control as ClassicInspector
            inspector.setTitleFontStyle(largeFont)
            inspector.setTextFontStyle(mediumFont)
            inspector.setSecondaryFontStyle(ampmFont)

            val image = NinePatchImage(roundRectSkin)
            inspector.background = ThemeSkin(image).apply {
                this.setAlphaName("backgroundAlpha")
                this.setColorName("backgroundColor")
                setName("skin")
            }
        }
    }

    /**
     * Both crumb textures come from the stage atlas: one for the selected crumb and one for the
     * others.
     */
    private inner class CrumbBarInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val bar = control as CrumbBar;
            var s = YoStage.getInstance().uiAtlas

            bar.setSelectedTexture(s.getTexture("android-crumb-selected"));
            bar.setTexture(s.getTexture("android-crumb"));
        }
    }

    private inner class CopyrightBarInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val bar = control as CopyrightBar;
            bar.setFontStyle(mediumFont);

        }
    }

    /**
     * The landscape actions container gets the plain rect skin, with no rounded corners.
     */
    private inner class LandscapeActionsInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val container = control as LandscapeActionsContainer
            container.setSkin(createRectSkin())
        }

    }

    /**
     * Styles the time bar's three backgrounds, its heights, the time stripe, the slider images and
     * the cursor. Heights are floored to whole pixels and depend on whether the device is a phone.
     */
    private inner class TimeBarInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            val bar = control as TimeBar;
            val app = DeviceInfo

            val image: NinePatchImage
            // On TV the top skin has square top corners, so only its bottom corners stay rounded.
            // Other devices keep all four corners rounded.
            if (app.isTv()) {
                var cont = NinePatchImage(roundRectSkin)
                cont.setSquareCorner(NinePatchImage.Shape.Corner.TOP_LEFT, true)
                cont.setSquareCorner(NinePatchImage.Shape.Corner.TOP_RIGHT, true)
                image = cont
            } else {
                image = NinePatchImage(roundRectSkin)
            }
            var skin = ThemeSkin(image).apply {
                setName("skin")
                setAlphaName("backgroundAlpha")
                setColorName("backgroundColor")
            }
            bar.setTopSkin(skin)

            // The back skin uses the inverted round-rect patch and takes the darkBackground keys
            // in both modes.
            var tmpImage = NinePatchImage(roundRectInvertedSkin)
            skin = ThemeSkin(tmpImage).apply {
                setName("back")
                setAlphaName("darkBackgroundAlpha")
                setColorName("darkBackgroundColor")
                setDarkAlphaName("darkBackgroundAlpha")
                setDarkColorName("darkBackgroundColor")
            }
            bar.setBackSkin(skin)

            // The bottom skin always squares three corners. The bottom-right corner is squared
            // everywhere except on TV, where it stays rounded.
            tmpImage = NinePatchImage(roundRectSkin)
            tmpImage.setSquareCorner(NinePatchImage.Shape.Corner.TOP_LEFT, true)
            tmpImage.setSquareCorner(NinePatchImage.Shape.Corner.TOP_RIGHT, true)
            tmpImage.setSquareCorner(NinePatchImage.Shape.Corner.BOTTOM_LEFT, true)
            // The bottom skin pairs the backgroundAlpha key with the darkBackgroundColor key.
            tmpImage.setSquareCorner(NinePatchImage.Shape.Corner.BOTTOM_RIGHT, !app.isTv())
            skin = ThemeSkin(tmpImage).apply {
                setName("skin")
                setAlphaName("backgroundAlpha")
                setColorName("darkBackgroundColor")
            }
            bar.setBottomSkin(skin)

            // Phone values come first and are replaced on other devices. At scale 1.5 a phone gets
            // a height of 96, a track of 37 (37.5 floored) and a margin of 6; other devices get
            // 135, 60 and 6.
            var h: Float = floor((64 * scale).toDouble()).toFloat();
            bar.setTrackHeight(floor((25 * scale).toDouble()).toFloat());
            bar.setTrackMargin(floor((4 * scale).toDouble()).toFloat());
            if (!app.isPhone()) {
                h = floor((90 * scale).toDouble()).toFloat();
                bar.setTrackHeight(floor((40 * scale).toDouble()).toFloat());
                bar.setTrackMargin(floor((4 * scale).toDouble()).toFloat());
            }
            bar.setHeight(h)

            val stripeImage = ThreePatchImage(timeStripeSkin)
            stripeImage.setName("timeStripe")
            bar.timeStripe.setBackground(stripeImage)
            // The stripe height is not floored: 15 * scale on phones and 24 * scale elsewhere, so
            // 22.5 on a phone at scale 1.5.
            var hh = 15 * scale
            if (!app.isPhone()) {
                hh = 24 * scale
            }
            bar.timeStripe.setHeight(hh);

            // The up and down images are separate sprites of the same cursor texture, because one
            // sprite cannot be used in two places.
            val slider = bar.slider;
            var positionerImage = Sprite(cursorTexture)
            slider.setUpImage(positionerImage)
            positionerImage = Sprite(cursorShadowTexture)
            slider.setShadowImage(positionerImage)
            positionerImage = Sprite(cursorTexture)
            slider.setDownImage(positionerImage)

            positionerImage = Sprite(cursorGlowTexture)
            slider.setGlowImage(positionerImage)

            // update runs after all four images are assigned, so the slider rebuilds with the
            // complete set.
            slider.update()


            val cursor = bar.cursor
            cursor.setFontStyle(largeFont)
            // The cursor is 21.5 * scale tall on phones and 28 * scale elsewhere, and it always
            // uses the large font.
            var cursorHeight = 28 * scale
            if (app.isPhone()) {
                cursorHeight = 21.5f * scale
            }
            cursor.setHeight(cursorHeight)

            // The stripe's font is set after its background and height. It uses the small font.
            bar.timeStripe.setFontStyle(smallFont)
        }
    }

    /**
     * A day tile gets its body skin, then a tab skin that combines a front part and an inverted
     * back part. Only on devices without a touch screen does it also get a matching focused tab
     * skin and a white focused text colour.
     */
    private inner class DayTileInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            var tile = control as DayTile
            tile.setSkin(createTileSkin(tile))

            // The front tab takes the background keys in both light and dark mode, so it does not
            // change with dark mode.
            var image = NinePatchImage(roundTabSkin)
            var skin = ThemeSkin(image).apply {
                setName("front")
                setAlphaName("backgroundAlpha")
                setColorName("backgroundColor")
                setDarkAlphaName("backgroundAlpha")
                setDarkColorName("backgroundColor")
            }

            image = NinePatchImage(roundTabInvertedSkin)

            val app = DeviceInfo
            // On TV the first tile's inverted tab loses its top-left rounding and the last tile's
            // loses its top-right rounding. This mirrors the corner shaping of the tile body in
            // createTileSkin.
            if (app.isTv()) {
                if (tile.isFirst()) {
                    image.setCornerRounded(NinePatchImage.Shape.Corner.TOP_LEFT, false)
                } else if (tile.isLast()) {
                    image.setCornerRounded(NinePatchImage.Shape.Corner.TOP_RIGHT, false)
                }
            }
            var back = ThemeSkin(image).apply {
                setName("back")
                setAlphaName("darkBackgroundAlpha")
                setColorName("darkBackgroundColor")
                setDarkAlphaName("darkBackgroundAlpha")
                setDarkColorName("darkBackgroundColor")
            }

            // DayTileSkin combines the front and back skins, and the pair is registered under the
            // name "skin".
            var combinedSkin = DayTileSkin(skin, back)
            combinedSkin.setName("skin")
            tile.setTabSkin(combinedSkin)

            // The focused pair follows the same corner rules. Its front is filled with focusColor
            // at alpha 1, and its back uses the darkBackground keys for light mode only.
            if (!DeviceInfo.isTouchScreen) {
                image = NinePatchImage(roundTabSkin)
                skin = ThemeSkin(image).apply {
                    setName("frontFocusedSkin")
                    setFillAlpha(1f)
                    setColorName("focusColor")
                    setDarkFillAlpha(1f)
                }

                image = NinePatchImage(roundTabInvertedSkin)

                if (app.isTv()) {
                    if (tile.isFirst()) {
                        image.setCornerRounded(NinePatchImage.Shape.Corner.TOP_LEFT, false)
                    } else if (tile.isLast()) {
                        image.setCornerRounded(NinePatchImage.Shape.Corner.TOP_RIGHT, false)
                    }
                }
                back = ThemeSkin(image).apply {
                    setName("backFocusedSkin")
                    setAlphaName("darkBackgroundAlpha")
                    setColorName("darkBackgroundColor")
                }

                combinedSkin = DayTileSkin(skin, back)
                combinedSkin.setName("skin")
                tile.setFocusedSkin(combinedSkin)
                tile.focusedTextColor = 0xffffff
            }
            // The title and temperature fonts are set on every device, after the skins.
            tile.setTitleFontStyle(mediumFont)
            tile.setTemperatureFontStyle(largeFont)
        }

    }

    private inner class DayTileSeparatorInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            // Never completes: the skin is built, then the call always ends in a throw
            checkNotNull(control)
            createErrorSkin()
            throw NullPointerException()
        }
    }

    /**
     * Separators are drawn in 0x7d7d7d at alpha 0.55. These are fixed values, not theme keys.
     */
    private inner class ForecastPanelInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            var panel = control as ForecastPanel
            panel.setSeparatorColor(0x7d7d7d)
            panel.setSeparatorAlpha(0.55f)
        }
    }

    /**
     * The weather state panel gets the round-rect skin with both light and dark background keys.
     */
    private inner class WeatherStatePanelInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            var panel = control as WeatherStatePanel
            panel.setSkin(createRoundRectSkin())
        }
    }

    /**
     * The only initializer class that is protected and not open. It is registered here under both
     * landscape panel names.
     */
    protected inner class LandscapePanelInit : Theme.Initializer() {
        override fun initialize(control: Control) {
            var panel = control as LandscapePanel
            panel.setSkin(createRoundRectSkin())
        }
    }

    companion object {
        /** The UI atlas png; one atlas, drawn for density 1, serves every density bucket. */
        fun getAtlasPath(density: Int): support.ResourceLocator = support.AssetLocator("ui/atlas.png")

        /** The frame table that goes with the getAtlasPath png (the ResourceRenderer's second locator). */
        fun getAtlasScale(density: Int): support.ResourceLocator = support.AssetLocator("ui/atlas.txt")
    }
}
