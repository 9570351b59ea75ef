package com.landelor.annotation_translator

/**
 * Stand-in for the string tool's runtime: it keeps the app's translator and nothing more.
 */
object AnnotationTranslator {
    private var appTranslator: ((String) -> String)? = null

    @JvmStatic
    fun setAppTranslator(translator: (String) -> String) {
        appTranslator = translator
    }
}
