/*
 * One design's id, gpu number, three text fields and pattern names.
 */
package com.lanlalor.kachik

data class MisclickDesign(
    val id: String,
    val gpu: Int,
    val title: String,
    val detail: String,
    val control: String,
    val patterns: List<String>,
)
