package uwu.serenity.kittyconfig.util

/**
 * Marks API that is meant for KittyConfig's own modules.
 */
@Retention(AnnotationRetention.BINARY)
annotation class InternalKittyConfigApi
