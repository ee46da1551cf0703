/*
 * Bundles a title, palette, year and theme into one value-compared record.
 */
package com.lanlalor.kachik

data class Spark(val title: String, val palette: String, val year: Int, val theme: String)
