/*
 * Writes the recipe file off the main thread, then shares it as JSON through a system chooser.
 */
package com.lanlalor.kachik

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareRecipe(model: AppModel, context: Context, recipe: Recipe) {
    val file = withContext(Dispatchers.IO) {
        writeRecipeShareFile(context, recipe)
    }
    // Runs on the caller's dispatcher, after the file exists.
    val uri = model.repo.shareUri(file)
    // The read-grant flag lets the chosen app open the URI.
    val intent = Intent(Intent.ACTION_SEND)
        .setType("application/json")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, "Share recipe"))
}
