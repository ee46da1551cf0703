/*
 * Stand-in for Generation of Google's ML Kit GenAI Prompt API, which hands out clients of the
 * model run by Android's on-device model service. Every client shares one OnDeviceModel, as
 * every client on a phone shares the one service.
 */
package com.google.mlkit.genai.prompt

object Generation {
    fun getClient(): GenerativeModel = GenerativeModel(OnDeviceModel)
}
