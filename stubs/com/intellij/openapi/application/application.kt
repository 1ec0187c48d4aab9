// Stand-in for the host IDE's application: Swing EDT, pooled threads, inline read/write actions, starters, paths.
package com.intellij.openapi.application

import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Computable
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.GraphicsEnvironment
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext

class ApplicationImpl : Application {
  private val bus = MessageBus()
  private val services = ServiceContainer(this)
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "ApplicationImpl pooled thread").apply { isDaemon = true } }

  override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  override fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread()) return runnable.run()
    try {
      SwingUtilities.invokeAndWait(runnable)
    } catch (e: InvocationTargetException) {
      throw e.cause ?: e
    }
  }

  val isPoolBusy: Boolean get() = (pool as java.util.concurrent.ThreadPoolExecutor).activeCount > 0

  override fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit {
    try {
      runnable.run()
    } catch (t: Throwable) {
      Logger.getInstance(ApplicationImpl::class.java).error("Pooled task failed", t)
      throw t
    }
  }

  /**
   * Read and write actions run inline with no lock or thread check here, while IntelliJ takes the
   * read or write lock and runs write actions on the dispatch thread.
   */
  override fun runReadAction(action: Runnable) = action.run()
  override fun <T> runReadAction(computation: Computable<T>): T = computation.compute()
  override fun runWriteAction(action: Runnable) = action.run()
  override fun <T> runWriteAction(computation: Computable<T>): T = computation.compute()
  override fun isDispatchThread() = SwingUtilities.isEventDispatchThread()
  override fun getMessageBus() = bus
  override fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)
  override fun isUnitTestMode() = java.lang.Boolean.getBoolean("idea.is.unit.test")
  override fun isHeadlessEnvironment() = GraphicsEnvironment.isHeadless()
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext) = !SwingUtilities.isEventDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
}

val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

fun <T> runReadAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable { action() })

fun <T> runWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(Computable { action() })

suspend fun <T> readAction(action: () -> T): T = runReadAction(action)

suspend fun <T> writeAction(action: () -> T): T = runWriteAction(action)

suspend fun <T> backgroundWriteAction(action: () -> T): T = runWriteAction(action)

interface ApplicationStarter {
  val isHeadless: Boolean
  val requiredModality: Int
  fun main(args: List<String>)
}

/**
 * Paths come from the idea.home.path and idea.log.path properties or else a folder under the temp
 * directory, created on each call; IntelliJ finds its home from its installation.
 */
object PathManager {
  private fun dir(property: String, default: String) =
    File(System.getProperty(property) ?: File(System.getProperty("java.io.tmpdir"), default).path).apply { mkdirs() }.path

  @JvmStatic fun getHomePath(): String = dir("idea.home.path", "host-ide")
  @JvmStatic fun getLogPath(): String = dir("idea.log.path", "host-ide/log")
}
