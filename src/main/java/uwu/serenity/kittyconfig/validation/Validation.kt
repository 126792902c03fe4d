/*
 * Validation outcomes: a pass, or a failure with one of three severities and a message.
 */
package uwu.serenity.kittyconfig.validation

enum class Severity {
    WARNING,
    ERROR,
    FATAL
}

sealed interface ValidationResult {
    data object Passed : ValidationResult

    data class Failed(val severity: Severity, val message: String) : ValidationResult
}
