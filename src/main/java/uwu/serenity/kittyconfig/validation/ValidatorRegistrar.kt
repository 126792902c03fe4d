package uwu.serenity.kittyconfig.validation

import kotlin.reflect.KClass

/**
 * Validators by the property annotation that asks for them.
 */
class ValidatorRegistrar {
    /**
     * Published so the inline register can reach it.
     */
    @PublishedApi
    internal val validators = HashMap<KClass<out Annotation>, Validator<*>>()

    inline fun <reified A : Annotation> register(block: Validator<A>.() -> Unit) {
        // One validator per annotation class; registering again replaces the validator.
        validators[A::class] = Validator<A>().apply(block)
    }

    class Validator<A : Annotation> {
        /**
         * Written above each value that this validator checks.
         */
        var comment: String? = null

        /**
         * Without a check, every value passes.
         */
        @PublishedApi
        internal var validation: (A, Any?) -> ValidationResult = { _, _ -> ValidationResult.Passed }

        /**
         * Checks the values of type [T]; other values pass.
         */
        inline fun <reified T> validationWithType(noinline check: (options: A, value: T) -> ValidationResult) {
            // Values of another type pass, and so does null unless T is nullable.
            validation = { options, value -> if (value is T) check(options, value) else ValidationResult.Passed }
        }

        /**
         * The annotation must be of class A; ConfigSerializer keys validators by that class, so it
         * always is.
         */
        @Suppress("UNCHECKED_CAST")
        internal fun validate(options: Annotation, value: Any?) = validation(options as A, value)
    }
}
