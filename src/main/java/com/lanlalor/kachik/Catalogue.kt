/*
 * Holds the app's shared lookup lists: palettes, characters and spots decoded from JSON assets by
 * load, plus fixed lists of eras, texture names, misclick titles and tool names. load must run
 * before palettes or characters are read, because lateinit properties throw until they are
 * assigned.
 */
package com.lanlalor.kachik

import android.content.Context
import kotlinx.serialization.decodeFromString

object Catalogue {
    lateinit var palettes: List<Palette>
    lateinit var characters: List<Character>
    /**
     * Until load runs, reading this gives an empty list.
     */
    var spots: List<Spot> = emptyList()
    val years = listOf(
        Era(1996,"Film diary","Warm colour, soft edges and a little grain.",vignette=0.80f,fade=0.10f),
        Era(1998,"Disposable","Punchy snapshots with darker corners.",vignette=0.90f,fade=0.11f),
        Era(2000,"Early CCD","Soft edges. First-digital energy.",vignette=0.65f,fade=0.08f),
        Era(2003,"Pocket cam","Punchy colour. Pocket-sized memories.",vignette=0f,fade=0.04f),
        Era(2006,"Party flash","Bright moments. Dark corners.",vignette=0f,fade=0.025f),
        Era(2009,"Early phone","Warm, imperfect, very 2009.",vignette=0.40f,fade=0.05f),
        Era(2012,"Over HDR","Loud colour. A little extra everything.",vignette=0f,fade=0.012f),
        Era(2014,"Matte journal","Lifted shadows and quieter colour.",vignette=0f,fade=0.025f),
        Era(2016,"Crisp digital","Clear edges and fresh colour.",vignette=0f,fade=0.008f),
        Era(2019,"After dark","Cool shadows, warm highlights. A mood, not Night mode.",vignette=0f,fade=0.03f),
        Era(2022,"Soft glow","Gentle contrast and softly diffused detail.",vignette=0.85f,fade=0.015f),
        Era(2026,"Clean now","Your colour, without an added era effect.",vignette=0f,fade=0f)
    )
    val textures = listOf("Year texture","Off","Fine 100","Everyday 400","Pushed 800","Digital ISO","Colour noise","Clean shadows")
    /**
     * Maps each design id to its title in the order of MisclickDesigns.all; a repeated id keeps
     * its first position but takes the later title.
     */
    val misclicks: LinkedHashMap<String,String> = MisclickDesigns.all.associateTo(LinkedHashMap()) { it.id to it.title }
    val tools = listOf("Colour","Character","Year","Texture","Misclick","Adjust","Crop","Recipes")
    /**
     * Only palettes is checked, so once it is assigned, later calls return at once; each asset is
     * read whole as text, then decoded.
     */
    fun load(c: Context) { if (!::palettes.isInitialized) { palettes = Codec.json.decodeFromString(c.assets.open("palettes.json").bufferedReader().use { it.readText() }); characters = Codec.json.decodeFromString(c.assets.open("characters.json").bufferedReader().use { it.readText() }); spots = Codec.json.decodeFromString(c.assets.open("spots.json").bufferedReader().use { it.readText() }) } }
}
