package com.dokar.quickjs.util

import kotlinx.coroutines.sync.Mutex

/**
 * Spins with yieldThread until tryLock succeeds; the lock is released even if block throws.
 */
internal inline fun <T> Mutex.withLockSync(block: () -> T): T {
    try {
        while (!tryLock()) {
            yieldThread()
        }
        return block()
    } finally {
        unlock()
    }
}

/** Lets other threads run while the lock is taken elsewhere. */
internal fun yieldThread() = Thread.yield()
