package photo

/** A photo picked for a landscape being authored. */
class PhotoInfo(val uri: String)
