/*
 * Relays quick-record requests from MainActivity to whichever UI code collects events, through one
 * process-wide flow.
 */
package com.melmenix.dinoxwear.app

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object QuickRecordLauncher {
    /**
     * With replay = 1, the latest request reaches a collector that subscribes later. With
     * DROP_OLDEST, tryEmit never fails and older pending requests are dropped.
     */
    private val _events = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val events: SharedFlow<Unit> = _events.asSharedFlow()

    fun request() {
        _events.tryEmit(Unit)
    }
}
