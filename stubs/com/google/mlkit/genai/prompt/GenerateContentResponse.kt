/*
 * Stand-in for GenerateContentResponse of Google's ML Kit GenAI Prompt API: the reply of the
 * model on Android's on-device model service, as its list of candidates.
 */
package com.google.mlkit.genai.prompt

class GenerateContentResponse(val candidates: List<Candidate>)
