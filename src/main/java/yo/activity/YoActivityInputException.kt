package yo.activity

/** A launch intent carried an extra that cannot be used. */
class YoActivityInputException(message: String) : Exception(message)
