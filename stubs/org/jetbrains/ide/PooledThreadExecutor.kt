// Stand-in for the host IDE's shared pool of background threads.
package org.jetbrains.ide

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PooledThreadExecutor private constructor() {
  companion object {
    @JvmField val INSTANCE: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "Pooled").apply { isDaemon = true } }
  }
}
