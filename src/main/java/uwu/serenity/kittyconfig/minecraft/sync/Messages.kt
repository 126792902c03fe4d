/*
 * Defines fixed class_2561 values for config sync and edit results, each built from a key string
 * and a class_124 value.
 */
package uwu.serenity.kittyconfig.minecraft.sync

import net.minecraft.class_124
import net.minecraft.class_2561

val CONFIG_SYNC_FAILED: class_2561 = class_2561.method_43471("messages.kittyconfig.sync.failed").method_27692(class_124.field_1061)

/**
 * As top-level vals, each is created once and the same instance is reused by every caller.
 */
val CONFIG_EDIT_DENIED: class_2561 = class_2561.method_43471("messages.kittyconfig.edit.denied").method_27692(class_124.field_1079)
val CONFIG_EDIT_FAILED: class_2561 = class_2561.method_43471("messages.kittyconfig.edit.failed").method_27692(class_124.field_1061)
val CONFIG_EDIT_SUCCESS: class_2561 = class_2561.method_43471("messages.kittyconfig.edit.success").method_27692(class_124.field_1060)
