package level

/** World x of the screen edge on the bench side; the village part updates it when the viewport changes. */
object ScreenBounds {
    var edgeX = 0f
}
