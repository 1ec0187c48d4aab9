/*
 * Runs Lightbuild tasks for an Android test as a console process with no OS process behind it. On
 * start, the handler gives the mode and tasks to the project's LightbuildInvocationService. Each
 * output line goes through a test output filter to the console, and a cleaned copy goes to a
 * TaskOutputProcessor. Termination is reported when the invocation finishes.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.lightbuild.filters.LightbuildTestOutputFilter
import com.android.tools.utp.TaskOutputProcessor
import com.android.tools.utp.TaskOutputProcessorListener
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.NopProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.lume.ide.api.model.schema.TaskInfo

/**
 * The adapters map is handed to the TaskOutputProcessor that each start builds.
 */
class LightbuildAndroidTestProcessHandler(
    private val project: Project,
    private val adapters: Map<String, TaskOutputProcessorListener>,
    private val mode: ExecutionMode,
    private val tasks: List<TaskInfo>,
) : NopProcessHandler() {

    /**
     * One decoder is kept for the handler's lifetime and used for every line of the run.
     */
    private val decoder = AnsiEscapeDecoder()

    override fun startNotify() {
        // The base start notification goes first, so listeners hear of the start before any text
        // or termination the invocation produces.
        super.startNotify()

        val service = project.service<LightbuildInvocationService>()

        val filter = LightbuildTestOutputFilter { line ->
            decoder.escapeText(line, ProcessOutputTypes.STDOUT) { text, key ->
                notifyTextAvailable(text, key)
            }
        }

        val utpProcessor = TaskOutputProcessor(adapters)

        // Exit code 0 is reported on success and 1 on an error, so the console sees a pass or a
        // failure.
        service
            .execute(mode, tasks) { line ->
                filter.filter(line)
                // The processor gets the line only after the filter has seen the raw version, and
                // it gets the cleaned form.
                val cleanLine = filter.cleanLine(line)
                utpProcessor.process(cleanLine)
            }
            .onSuccess {
                notifyProcessTerminated(0)
            }
            .onError {
                notifyProcessTerminated(1)
            }
    }
}
