package com.lanlalor.kachik

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The task that reads a chosen .cube file into the draft's grade. A file that is not a valid 3D
 * cube, or whose side is outside the 2..64 a recipe allows, leaves the draft as it was and says so.
 */
internal fun lutLoadTask(m: AppModel, context: Context, uri: Uri): suspend () -> Unit = {
    val text = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
    }
    val grade = text?.let(::readCube)
    if (grade == null) m.message.value = "This file is not a .cube LUT Kachik can read."
    else m.draft.value = m.draft.value.copy(grade = grade)
}

/**
 * Adobe cube format: keyword lines (TITLE, DOMAIN_MIN, DOMAIN_MAX, LUT_3D_SIZE N), comments
 * starting with #, then N³ "r g b" lines with red changing fastest, the order Grade keeps.
 * The domain only describes the input range, so the table is taken as written.
 */
private fun readCube(text: String): Grade? {
    var size = 0
    val values = ArrayList<Float>()
    for (raw in text.lineSequence()) {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) continue
        val parts = line.split(Regex("\\s+"))
        when (parts[0]) {
            "TITLE", "DOMAIN_MIN", "DOMAIN_MAX" -> continue
            "LUT_3D_SIZE" -> size = parts.getOrNull(1)?.toIntOrNull() ?: return null
            else -> {
                // Anything else must be a row of three finite numbers; a 1D table fails here.
                val row = parts.map { it.toFloatOrNull() ?: return null }
                if (row.size != 3 || row.any { !it.isFinite() }) return null
                values += row
            }
        }
    }
    if (size !in 2..64 || values.size != size * size * size * 3) return null
    return Grade(size, values)
}
