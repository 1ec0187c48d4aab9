// Stand-in for the host IDE's process API: handlers, listeners, output types, ANSI decoding.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ProcessEvent(val processHandler: ProcessHandler, val text: String? = null, val exitCode: Int = 0)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
  fun processTerminated(event: ProcessEvent) {}
}

/**
 * Has no destroy or detach operations, unlike the platform's handler, whose subclasses must
 * implement them.
 */
abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val output = StringBuffer()
  private val terminated = CountDownLatch(1)
  @Volatile var isStartNotified = false
    private set
  @Volatile var exitCode: Int? = null
    private set
  val isProcessTerminated: Boolean get() = terminated.count == 0L
  /**
   * Accumulated output exists only in this stub; the platform's handler does not keep the text it
   * passes on.
   */
  val text: String get() = output.toString()

  fun addProcessListener(listener: ProcessListener) { listeners += listener }
  fun removeProcessListener(listener: ProcessListener) { listeners -= listener }

  open fun startNotify() {
    isStartNotified = true
    listeners.forEach { it.startNotified(ProcessEvent(this)) }
  }

  open fun notifyTextAvailable(text: String, outputType: Key<*>) {
    output.append(text)
    listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }
  }

  open fun notifyProcessTerminated(exitCode: Int) {
    if (isProcessTerminated) return
    this.exitCode = exitCode
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = exitCode)) }
    terminated.countDown()
  }

  fun waitFor(): Boolean { terminated.await(); return true }
  fun waitFor(timeoutMillis: Long): Boolean = terminated.await(timeoutMillis, TimeUnit.MILLISECONDS)
}

open class NopProcessHandler : ProcessHandler()

open class ProcessOutputType @JvmOverloads constructor(name: String, val baseOutputType: ProcessOutputType? = null) : Key<Any>(name) {
  companion object {
    @JvmField val STDOUT = ProcessOutputType("stdout")
    @JvmField val STDERR = ProcessOutputType("stderr")
    @JvmField val SYSTEM = ProcessOutputType("system")
  }
}

object ProcessOutputTypes {
  @JvmField val STDOUT: Key<Any> = ProcessOutputType.STDOUT
  @JvmField val STDERR: Key<Any> = ProcessOutputType.STDERR
  @JvmField val SYSTEM: Key<Any> = ProcessOutputType.SYSTEM
}

class AnsiEscapeDecoder {
  private var attributes = ""
  private val colored = ConcurrentHashMap<Pair<Key<*>, String>, ProcessOutputType>()

  fun escapeText(text: String, outputType: Key<*>, acceptor: (String, Key<*>) -> Unit) {
    var start = 0
    for (m in CSI.findAll(text)) {
      emit(text.substring(start, m.range.first), outputType, acceptor)
      if (m.groupValues[2] == "m") attributes = m.groupValues[1].split(';').fold(attributes) { acc, p -> if (p.isEmpty() || p == "0") "" else if (acc.isEmpty()) p else "$acc;$p" }
      start = m.range.last + 1
    }
    emit(text.substring(start), outputType, acceptor)
  }

  private fun emit(chunk: String, outputType: Key<*>, acceptor: (String, Key<*>) -> Unit) {
    if (chunk.isEmpty()) return
    val key = if (attributes.isEmpty()) outputType else colored.getOrPut(outputType to attributes) {
      ProcessOutputType("\u001B[${attributes}m", outputType as? ProcessOutputType)
    }
    acceptor(chunk, key)
  }

  private companion object {
    val CSI = Regex("\u001B\\[([0-9;?]*)([@-~])")
  }
}
