/*
 * Holds a fixed catalogue of sixteen misclick designs and finds one by its string id. The list is
 * built once, on first use of the object, and get searches it from the front. A Misclick kind such
 * as its default crackedLens then comes back as the matching design, with its title, detail,
 * control label and three pattern names.
 */
package com.lanlalor.kachik

object MisclickDesigns {
    /**
     * Ids are all distinct, so each id finds exactly one entry. The gpu numbers are also distinct
     * and run from 1 to 16, but the list is not in gpu order: 8 to 16 come first, then 1 to 7.
     * Every entry has three patterns. The first nine have their own control label and named
     * patterns; the last seven share the label Accident strength and the patterns Pattern 1 to
     * Pattern 3.
     */
    val all = listOf(
        MisclickDesign("thumbSlip", 8, "Thumb Slip", "A soft fingertip catches the lens, with a glimpse of nail colour.", "Coverage", listOf("Left thumb", "Right thumb", "Two fingers")),
        MisclickDesign("flashBloom", 9, "Flash Bloom", "Bright fabric and hair catch a warm halo while shadows fall away. A simulated flash look, without firing the flash.", "Bloom amount", listOf("Bathroom flash", "Club flash", "Hard pop")),
        MisclickDesign("whatsappCrush", 10, "WhatsApp Crush", "Block seams, smeared colour and banding, inspired by a picture forwarded too many times.", "Compression", listOf("Forwarded", "Screenshot again", "One more send")),
        MisclickDesign("monsoonDroplets", 11, "Monsoon Droplets", "Lens droplets bend the scene, soften their centres and catch small rims of light.", "Droplet density", listOf("First rain", "Auto window", "After the downpour")),
        MisclickDesign("vhsTracking", 12, "VHS Tracking", "Broken tracking lines, separated colour edges and a small wobble near the top.", "Tracking error", listOf("Play", "Rewind", "Borrowed tape")),
        MisclickDesign("rollingJello", 13, "Auto Shake", "Row by row skew bends straight lines, like a quick shot from a moving auto.", "Wobble", listOf("Auto ride", "Bike turn", "Road bump")),
        MisclickDesign("pocketLint", 14, "Pocket Lint", "Fine loose fibres, a little dust and soft shade around the edges.", "Lint amount", listOf("Cotton pocket", "Denim pocket", "Sunlit dust")),
        MisclickDesign("fingerSmear", 15, "Finger Smear", "An oily lens scatters bright points into soft streaks and a fingerprint haze.", "Oil amount", listOf("One swipe", "Crossed print", "Side smear")),
        MisclickDesign("batteryPull", 16, "Battery Pull", "A broken-save look with displaced rows and missing blocks. Your original file stays intact.", "Corruption", listOf("Half grey", "Colour bars", "Green blocks")),

        MisclickDesign("crackedLens", 1, "Cracked lens", "A fine fracture catches the light.", "Accident strength", listOf("Pattern 1", "Pattern 2", "Pattern 3")),
        MisclickDesign("lightLeak", 2, "Light slip", "Warm light enters from the edge.", "Accident strength", listOf("Pattern 1", "Pattern 2", "Pattern 3")),
        MisclickDesign("sdCorruption", 3, "SD scramble", "Strips of the frame slip sideways.", "Accident strength", listOf("Pattern 1", "Pattern 2", "Pattern 3")),
        MisclickDesign("lcdBleed", 4, "Ink spill", "A dark spill along the edge.", "Accident strength", listOf("Pattern 1", "Pattern 2", "Pattern 3")),
        MisclickDesign("stickyShutter", 5, "Sticky shutter", "A soft double edge from a stuck shutter.", "Accident strength", listOf("Pattern 1", "Pattern 2", "Pattern 3")),
        MisclickDesign("deadPixels", 6, "Pixel ghosts", "Scattered coloured pixel specks.", "Accident strength", listOf("Pattern 1", "Pattern 2", "Pattern 3")),
        MisclickDesign("meltedFilm", 7, "Melted frame", "Heat bends and warms the edges.", "Accident strength", listOf("Pattern 1", "Pattern 2", "Pattern 3")),
    )

    /**
     * Linear search with first. An id not in the list, including one in a different letter case
     * such as CrackedLens, throws NoSuchElementException instead of returning null. For example,
     * get("lcdBleed") returns the Ink spill entry with gpu 4.
     */
    fun get(id: String): MisclickDesign = all.first { it.id == id }
}
