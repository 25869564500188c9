package com.parse

/** Parse keeps its state in statics: clear it so that the next test's application can initialise Parse again. */
object ParseTestReset {
    fun reset() {
        ParseCorePlugins.getInstance().reset()
        ParsePlugins.reset()
        Parse.eventuallyQueue = null
        Parse.disableLocalDatastore()
    }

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
