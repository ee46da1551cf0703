/*
 * Keeps bounded undo and redo stacks of snapshots. Callers record the state before each edit.
 * Between begin and end only the first record counts, so a whole gesture becomes one undo step.
 * undo and redo close any open group and move the current value onto the opposite stack.
 */
package com.lanlalor.kachik

import kotlin.collections.ArrayDeque

class EditHistory<T>(private val limit: Int = 50) {
    private val past = ArrayDeque<T>()
    private val future = ArrayDeque<T>()
    private var grouping = false
    private var groupRecorded = false
    // Whether an undo step is waiting.
    val canUndo get() = past.isNotEmpty()
    // Whether an undone step can be restored.
    val canRedo get() = future.isNotEmpty()

    fun begin() {
        if (!grouping) {
            grouping = true
            groupRecorded = false
        }
    }

    fun end() {
        grouping = false
        groupRecorded = false
    }

    fun record(before: T) {
        if (grouping && groupRecorded) return
        // Equal consecutive snapshots are stored once. Entries beyond limit drop oldest first, and
        // each new record discards redo steps.
        if (past.lastOrNull() != before) past.addLast(before)
        while (past.size > limit) past.removeFirst()
        future.clear()
        groupRecorded = true
    }

    fun undo(current: T): T? {
        end()
        if (past.isEmpty()) return null
        future.addLast(current)
        return past.removeLast()
    }

    fun redo(current: T): T? {
        end()
        if (future.isEmpty()) return null
        past.addLast(current)
        return future.removeLast()
    }

    fun clear() { past.clear(); future.clear(); end() }
}
