package com.parse

/** Parse keeps its state in statics: clear it so that the next test's application can initialise Parse again. */
object ParseTestReset {
    fun reset() {
        ParseCorePlugins.getInstance().reset()
        ParsePlugins.reset()
        Parse.eventuallyQueue = null
        Parse.disableLocalDatastore()
    }
}
