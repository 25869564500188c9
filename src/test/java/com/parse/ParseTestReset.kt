package com.parse

import bolts.Task
import java.util.concurrent.ThreadPoolExecutor

/** Parse keeps its state in statics: clear it so that the next test's application can initialise Parse again. */
object ParseTestReset {
    fun reset() {
        ParseCorePlugins.getInstance().reset()
        ParsePlugins.reset()
        Parse.eventuallyQueue = null
        Parse.disableLocalDatastore()
    }

    /** Whether no request or task of Parse's runs or waits to run (a retry waits on the scheduled executor). */
    fun isIdle() = listOf(ParseRequest.NETWORK_EXECUTOR, Task.BACKGROUND_EXECUTOR, ParseExecutors.scheduled())
            .all { (it as ThreadPoolExecutor).run { activeCount == 0 && queue.isEmpty() } }

    /**
     * Drops the eventually-queue that Parse.initialize built (in the background) before the host granted the
     * network-state permission: that queue never listens for the network, so it never sends. Parse builds it again,
     * with the permission, when next needed.
     */
    fun rebuildEventuallyQueue() {
        Parse.getEventuallyQueue() // once the background set-up has built it
        Parse.eventuallyQueue = null
    }
}
