package com.lanlalor.kachik

/** Keeps the work, then discards the editing session. */
suspend fun keepAndDiscard(m: AppModel) { m.keepWork(); m.discard() }
