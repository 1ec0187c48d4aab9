// Stand-in for the host IDE's build events and their builder.
package com.intellij.build.events

import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.execution.process.ProcessOutputType

interface BuildEvent {
  val id: Any
  val parentId: Any?
  val eventTime: Long
  val message: String
}

interface EventResult

class BuildEvents {
  fun output(message: String) = OutputBuilder(message)

  class OutputBuilder(private val message: String) {
    private var parentId: Any? = null
    private var outputType = ProcessOutputType.STDOUT
    fun withParentId(parentId: Any) = apply { this.parentId = parentId }
    fun withOutputType(outputType: ProcessOutputType) = apply { this.outputType = outputType }
    fun build(): BuildEvent = OutputBuildEventImpl(Any(), parentId, System.currentTimeMillis(), message, null, null, outputType)
  }

  companion object {
    private val INSTANCE = BuildEvents()
    @JvmStatic fun getInstance() = INSTANCE
  }
}
