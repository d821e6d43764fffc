package appview

/** Space the Android side keeps over the GL screen, in pixels: system bars and the licence (ad) bar. */
class ScreenInsets {
    var top = 0f
    var bottom = 0f
    /**
     * A whole pixel count, unlike the float bar heights.
     */
    var licenseInset = 0
}
