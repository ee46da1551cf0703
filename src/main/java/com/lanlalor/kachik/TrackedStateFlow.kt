/*
 * Wraps a MutableStateFlow so that each assignment to value is first normalized against the old
 * value and then preceded by a callback. Other members such as emit and compareAndSet are
 * delegated to the inner flow and bypass both hooks.
 */
package com.lanlalor.kachik

import kotlinx.coroutines.flow.MutableStateFlow

class TrackedStateFlow<T> private constructor(
    private val state: MutableStateFlow<T>,
    private val beforeChange: () -> Unit,
    private val normalize: (oldValue: T, newValue: T) -> T
) : MutableStateFlow<T> by state {
    constructor(
        initial: T,
        beforeChange: () -> Unit
    ) : this(
        state = MutableStateFlow(initial),
        beforeChange = beforeChange,
        normalize = { _, newValue -> newValue }
    )

    constructor(
        initial: T,
        normalize: (oldValue: T, newValue: T) -> T,
        beforeChange: () -> Unit
    ) : this(
        state = MutableStateFlow(initial),
        beforeChange = beforeChange,
        normalize = normalize
    )

    override var value: T
        get() = state.value
        set(newValue) {
            // Equality is tested on the raw new value, so reassigning the current value runs
            // neither normalize nor the callback.
            if (newValue != state.value) {
                val normalizedValue = normalize(state.value, newValue)
                beforeChange()
                state.value = normalizedValue
            }
        }
}
