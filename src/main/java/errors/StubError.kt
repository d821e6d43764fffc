package errors

/** Thrown by a part that this build does not carry (e.g. the banner of an ad network that is not served). */
class StubError : RuntimeException("not available in this build")
