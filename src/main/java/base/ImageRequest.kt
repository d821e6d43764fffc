package base

/** Where a landscape photo is picked from: the camera (primary) or a file (secondary). */
class ImageRequest {
    enum class ImageSource { Primary, Secondary }
}
