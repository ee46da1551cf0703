/*
 * Keeps the 12 newest timed frames; best picks the sharpest recent one, clear empties it.
 */
package com.lanlalor.kachik

/**
 * The camera's newest snapshots, at most 12. Frames arrive on the camera worker and are read from
 * other threads, so every member is synchronized.
 */
class FrameBuffer<T> {
    private val frames = ArrayDeque<TimedFrame<T>>()

    @Synchronized fun add(frame: TimedFrame<T>) {
        frames.addLast(frame)
        // Adding a 13th frame drops the oldest, so the deque never holds more than 12.
        if (frames.size > 12) frames.removeFirst()
    }

    /**
     * The sharpest (highest score) frame taken within 2 s before [now], on the same clock as
     * TimedFrame.time; of equal scores the newest wins. Null when none is that recent.
     */
    @Synchronized fun best(now: Long): TimedFrame<T>? =
        frames.filter { now - it.time <= 2_000 }.maxWithOrNull(compareBy<TimedFrame<T>>({ it.score }, { it.time }))

    @Synchronized fun clear() = frames.clear()
}
