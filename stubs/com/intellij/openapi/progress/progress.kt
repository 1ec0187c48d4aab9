// Stand-in for the host IDE's progress and background tasks: tasks run on pooled threads.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

open class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause)

abstract class Task(val project: Project, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  fun queue() = ProgressManager.getInstance().run(this)

  abstract class Backgroundable(project: Project, title: String, val canBeCancelled: Boolean = true) : Task(project, title)

  abstract class Modal(project: Project, title: String, val canBeCancelled: Boolean) : Task(project, title)
}

open class ProgressManager {
  private val current = ThreadLocal<ProgressIndicator?>()

  fun hasProgressIndicator() = current.get() != null

  fun getProgressIndicator(): ProgressIndicator? = current.get()

  fun <T> runProcess(process: Computable<T>, indicator: ProgressIndicator?): T {
    val old = current.get()
    current.set(indicator)
    try {
      return process.compute()
    } finally {
      current.set(old)
    }
  }

  fun run(task: Task) {
    // A modal task runs right here on the calling thread and shows no dialog, unlike the IDE's
    // modal progress.
    if (task is Task.Modal) execute(task) else ApplicationManager.getApplication().executeOnPooledThread { execute(task) }
  }

  private fun execute(task: Task) {
    val indicator = EmptyProgressIndicator()
    indicator.text = task.title
    try {
      runProcess({ task.run(indicator) }, indicator)
    } catch (_: ProcessCanceledException) {
    } catch (t: Throwable) {
      Logger.getInstance(ProgressManager::class.java).error("Task '${task.title}' failed", t)
    }
  }

  companion object {
    private val instance = ProgressManager()
    @JvmStatic fun getInstance() = instance
    @JvmStatic fun checkCanceled() { instance.current.get()?.checkCanceled() }
  }
}

/**
 * This is plain runBlocking, so cancelling the current progress indicator does not cancel the
 * action, unlike the IDE's version.
 */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
