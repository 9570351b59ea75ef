package translation

/**
 * Stand-in for the string tool's translation provider: translate hands its input back unchanged.
 */
object TranslationProvider {
    @JvmStatic
    fun translate(text: String): String = text
}
