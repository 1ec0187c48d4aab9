// Stand-in for the host IDE's build event implementations and results.
package com.intellij.build.events.impl

import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.execution.process.ProcessOutputType

abstract class AbstractBuildEvent(override val id: Any, override val parentId: Any?, override val eventTime: Long, override val message: String, val hint: String?, val description: String?) : BuildEvent {
  override fun toString() = "${javaClass.simpleName.removeSuffix("Impl")}: ${message.trimEnd()}"
}

class StartEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, hint: String?, description: String?) :
  AbstractBuildEvent(id, parentId, eventTime, message, hint, description)

class FinishEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, hint: String?, description: String?, val result: EventResult) :
  AbstractBuildEvent(id, parentId, eventTime, message, hint, description) {
  override fun toString() = "${super.toString()} [$result]"
}

class OutputBuildEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, hint: String?, description: String?, val outputType: ProcessOutputType) :
  AbstractBuildEvent(id, parentId, eventTime, message, hint, description)

class ProgressBuildEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, hint: String?, description: String?, val total: Long, val progress: Long, val unit: String) :
  AbstractBuildEvent(id, parentId, eventTime, message, hint, description) {
  override fun toString() = "${super.toString()} $progress/$total$unit"
}

class SuccessResultImpl(val isUpToDate: Boolean) : EventResult {
  override fun toString() = if (isUpToDate) "UP-TO-DATE" else "SUCCESS"
}

/**
 * This failure result carries no list of failures, unlike the platform's FailureResultImpl, which
 * can hold failures with their messages and causes.
 */
class FailureResultImpl : EventResult {
  override fun toString() = "FAILED"
}
