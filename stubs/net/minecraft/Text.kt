// Stand-ins for Minecraft's chat text and formatting. A text renders as plain text, translatable
// parts through the loaded language files; formatting is not rendered.
package net.minecraft

import java.util.concurrent.ConcurrentHashMap

enum class class_124 {
    field_1054,
    field_1061,
    field_1079,
    field_1060
}

class class_2561 private constructor(private val content: String, private val translatable: Boolean) {
    private val siblings = mutableListOf<class_2561>()

    fun method_10852(text: class_2561) = apply { siblings += text }

    fun method_27693(text: String) = method_10852(method_43470(text))

    fun method_27692(formatting: class_124) = this

    /**
     * Plain text here, unlike the game, whose toString gives a debug form.
     */
    override fun toString() = (if (translatable) LANGUAGE[content] ?: content else content) + siblings.joinToString("")

    companion object {
        /**
         * Translations by key, from the language files that the host loads.
         */
        val LANGUAGE: MutableMap<String, String> = ConcurrentHashMap()

        @JvmStatic
        fun method_43473() = class_2561("", false)

        @JvmStatic
        fun method_43470(text: String) = class_2561(text, false)

        @JvmStatic
        fun method_43471(key: String) = class_2561(key, true)
    }
}
