/*
 * Serializable character preset with tone parameters and per-channel response values.
 */
package com.lanlalor.kachik

import kotlinx.serialization.Serializable

@Serializable data class Character(val id:String,val name:String,val family:String,val detail:String,val preset:String,val parameters:Map<String,Float>,val response:List<Float>)
