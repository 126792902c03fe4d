package uwu.serenity.kittyconfig.elements

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.serialization.ConfigSerializer
import uwu.serenity.kittyconfig.serializer
import uwu.serenity.kittyconfig.validation.ValidationResult

/**
 * A value of a config, by the property names that lead to it.
 */
data class ConfigField(val path: List<String>)

/**
 * Hands over, and forgets, the validation results kept since they were last consumed.
 */
fun KittyConfig.consumeValidationResults(consumer: (ConfigField, ValidationResult) -> Unit) {
    (serializer as ConfigSerializer).consumeResults().forEach { (field, result) -> consumer(field, result) }
}
