// Stand-in for the host IDE's launcher: Run or Debug of the test at the caret (registered producers, then the runner or the state), and Run of a run configuration by name.
package com.intellij.idea

import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildListener
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager.BuildResult
import com.android.tools.idea.projectsystem.ProjectSystemBuildUtil
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.intellij.build.BuildViewManager
import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleView
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.awt.Component
import java.io.File
import java.io.PrintStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JRadioButton
import javax.swing.JTextField

/**
 * Unlike the IDE's gutter Run and Debug actions, testVerb takes the element at the first non-blank
 * character of the given line, uses the first configuration produced for it, prints that
 * configuration's editor fields, and waits for the whole run before printing.
 */
internal fun testVerb(args: List<String>, out: PrintStream): Int {
  val rest = args.filter { it != "--debug" }
  val line = rest.getOrNull(1)?.substringAfterLast(':')?.toIntOrNull()
  if (rest.size != 2 || line == null) return 2.also { out.println("usage: test DIR FILE:LINE [--debug]") }
  val project = Main.open(rest[0], out)
  val path = rest[1].substringBeforeLast(':')
  val file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(path).takeIf { it.isAbsolute } ?: File(rest[0], path))
    ?: return 1.also { out.println("No such file: $path") }
  val element = runReadAction {
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    var offset = document.getLineStartOffset(line - 1)
    while (offset < document.getLineEndOffset(line - 1) && document.charsSequence[offset].isWhitespace()) offset++
    PsiManager.getInstance(project).findFile(file)?.findElementAt(offset)
  } ?: return 1.also { out.println("No PSI element at ${rest[1]}") }
  val settings = ConfigurationContext(element).configurationsFromContext.firstOrNull()?.configurationSettings
    ?: return 1.also { out.println("No test configuration at ${rest[1]}") }
  RunManager.getInstance(project).run { addConfiguration(settings); setSelectedConfiguration(settings) }
  printConfiguration(settings, out)
  val executor = if ("--debug" in args) DefaultDebugExecutor.getDebugExecutorInstance() else DefaultRunExecutor.getRunExecutorInstance()
  return execute(settings, executor, out)
}

/** Runs the run configuration named CONFIG, e.g. the app configuration that sync makes, with the Run executor. */
internal fun runVerb(args: List<String>, out: PrintStream): Int {
  if (args.size != 2) return 2.also { out.println("usage: run DIR CONFIG") }
  val project = Main.open(args[0], out)
  val runManager = RunManager.getInstance(project)
  val settings = runManager.findConfigurationByName(args[1])
    ?: return 1.also { out.println("No run configuration ${args[1]}; there are: ${runManager.allSettings.joinToString { it.name }}") }
  val view = project.getService(BuildViewManager::class.java)
  val seen = view.events.size
  project.messageBus.connect().subscribe(ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC, object : BuildListener {
    override fun buildCompleted(result: BuildResult) = view.events.drop(seen).forEach { out.println(it) }
  })
  return execute(settings, DefaultRunExecutor.getRunExecutorInstance(), out)
}

/** Starts [settings] with [executor] as the IDE's Run/Debug action does, then prints the console and the exit code. */
private fun execute(settings: RunnerAndConfigurationSettings, executor: Executor, out: PrintStream): Int {
  out.println("${executor.id}: ${settings.name}")
  val descriptor = try {
    // Unlike the IDE's action, which returns as soon as the run is launched, this call blocks for
    // up to ten minutes waiting for the run content descriptor.
    ProgramRunnerUtil.executeConfiguration(settings, executor).descriptorFuture.get(10, TimeUnit.MINUTES)
  } catch (e: ExecutionException) {
    return 1.also { out.println("Error: ${e.cause?.message}") }
  } ?: return 1.also { out.println("Nothing was started") }
  val handler = descriptor.processHandler ?: return 1.also { out.println("No process was started") }
  handler.waitFor()
  when (val console = descriptor.executionConsole) {
    is SMTRunnerConsoleView -> {
      out.print(console.text)
      console.testEvents.forEach { out.println("Test event: $it") }
    }
    is AndroidTestSuiteView -> {
      out.print(handler.text)
      console.events.forEach { out.println("Test result: $it") }
    }
    else -> out.print(handler.text)
  }
  out.println("Process finished with exit code ${handler.exitCode}")
  return handler.exitCode ?: 1
}

/**
 * Where the IDE shows the whole settings editor in a dialog, this prints only the editor's
 * top-level components: unattached labels with the value of their target field, and radio buttons
 * marked (*) when selected. Controls nested inside inner panels are not printed.
 */
private fun printConfiguration(settings: RunnerAndConfigurationSettings, out: PrintStream) {
  val configuration = settings.getConfiguration()
  out.println("Configuration: ${settings.name} (${settings.type.displayName})")
  @Suppress("UNCHECKED_CAST")
  val editor = configuration.configurationEditor as? SettingsEditor<RunConfiguration> ?: return
  ApplicationManager.getApplication().invokeAndWait { editor.resetFrom(configuration) }
  val components = editor.getComponent().components
  val labelled = components.mapNotNull { (it as? JLabel)?.labelFor }.toSet()
  for (c in components) when {
    c is JLabel && c !in labelled -> out.println("  ${c.text.trim()} ${value(c.labelFor)}")
    c is JRadioButton -> out.println("  (${if (c.isSelected) "*" else " "}) ${c.text}")
  }
}

private fun value(c: Component?): String = when (c) {
  is JComboBox<*> -> (c.selectedItem as? Module)?.name ?: c.selectedItem?.toString().orEmpty()
  is JTextField -> "\"${c.text}\"" + if (c.isEnabled) "" else " (disabled)"
  is JLabel -> c.text
  else -> ""
}
