package uwu.serenity.kittyconfig.minecraft

/**
 * The server sends this config to each joining client; with [disconnectOnError], a client that
 * fails to apply it is disconnected.
 */
@Target(AnnotationTarget.CLASS)
annotation class SyncToClient(val disconnectOnError: Boolean = false)

/**
 * A config kept per world.
 */
@Target(AnnotationTarget.CLASS)
annotation class LevelConfig

/**
 * The String value must parse as a resource location.
 */
@Target(AnnotationTarget.PROPERTY)
annotation class ValidResourceLocation
