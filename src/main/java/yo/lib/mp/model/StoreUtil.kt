package yo.lib.mp.model

object StoreUtil {
    /** The App Center app secret is a hidden value in the product; a placeholder stands here. */
    fun getMicrosoftAppcenterAppSecret() = "00000000-0000-0000-0000-000000000000"
}
