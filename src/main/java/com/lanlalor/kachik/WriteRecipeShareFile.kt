/*
 * Serializes a recipe to JSON in the cache share folder, named after the recipe.
 */
package com.lanlalor.kachik

import android.content.Context
import java.io.File

internal fun writeRecipeShareFile(context: Context, recipe: Recipe): File {
    // Any character outside letters, digits, space, underscore or hyphen becomes "_", so "Pie/2"
    // gives "Pie_2".
    val safeName = recipe.name.replace(Regex("[^a-zA-Z0-9 _-]"), "_")
    val file = File(context.cacheDir, "share/$safeName.kachikrecipe").also {
        it.parentFile!!.mkdirs()
    }
    file.writeText(Codec.json.encodeToString(Recipe.serializer(), recipe))
    return file
}
