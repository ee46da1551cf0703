/*
 * Stand-in for Candidate of Google's ML Kit GenAI Prompt API: one reply text of the model on
 * Android's on-device model service.
 */
package com.google.mlkit.genai.prompt

class Candidate(val text: String)
