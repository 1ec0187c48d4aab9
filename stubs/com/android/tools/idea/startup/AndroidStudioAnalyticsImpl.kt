// Stand-in for the host IDE's analytics start-up: analytics only go to the log.
package com.android.tools.idea.startup

class AndroidStudioAnalyticsImpl private constructor() {
  fun initializeAndroidStudioUsageTrackerAndPublisher() = System.err.println("[analytics] usage tracker initialized")

  companion object {
    private val instance = AndroidStudioAnalyticsImpl()

    fun getInstance() = instance
  }
}
