/*
 * Click handler that switches the selected family and scrolls back to the top.
 */
package com.lanlalor.kachik

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectFamily(
    private val family: String,
    private val scope: CoroutineScope,
    private val familyState: MutableState<String>,
    private val scroller: ScrollState,
) : () -> Unit {
    override fun invoke() {
        // Choosing the family already selected does nothing, so the scroll position is kept. The
        // scroll is launched because invoke itself cannot suspend.
        if (familyState.value != family) {
            familyState.value = family
            scope.launch { scroller.scrollTo(0) }
        }
    }
}
