/*
 * Suspends until the given scroll state reaches offset zero.
 */
package com.lanlalor.kachik

import androidx.compose.foundation.ScrollState

internal class ScrollToTop(private val scroller: ScrollState) {
    suspend operator fun invoke() {
        scroller.scrollTo(0)
    }
}
