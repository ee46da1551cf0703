/*
 * Turns recipe share links and JSON text into validated Recipe values. decodeLink checks the
 * link's shape and length, takes its single URL-safe Base64 token, decodes it to UTF-8 JSON and
 * hands that to decode. decode caps the size, parses with the shared Json and validates against
 * catalogue palette and character ids.
 */
package com.lanlalor.kachik

import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.Json

/** JSON codec for recipes. Ignores unknown keys. */
object Codec {
    val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    /** Decodes a recipe from kachik://recipe/v1?data=... links. */
    fun decodeLink(text: String): Recipe {
        require(text.length <= 2048)
        val uri = URI(text)
        require(uri.scheme == "kachik" && uri.host == "recipe" && uri.path == "/v1")
        val query = uri.rawQuery ?: error("Recipe data is missing.")
        require(query.startsWith("data=") && !query.contains("&"))
        val token = query.removePrefix("data=")
        // Only URL-safe Base64 characters are accepted.
        require(token.isNotEmpty() && token.all { it.isLetterOrDigit() && it.code < 128 || it == '-' || it == '_' })
        val bytes = Base64.getUrlDecoder().decode(token)
        // Caps decoded JSON at 1,400 bytes.
        require(bytes.size <= 1_400)
        return decode(String(bytes, Charsets.UTF_8))
    }

    fun decode(text: String): Recipe {
        require(text.toByteArray(Charsets.UTF_8).size <= 8 * 1_024 * 1_024) { "Recipe files must be smaller than 8 MB." }
        val recipe = json.decodeFromString<Recipe>(text)
        return recipe.validate(Catalogue.palettes.map { it.id }.toSet(), Catalogue.characters.map { it.id }.toSet())
    }
}
