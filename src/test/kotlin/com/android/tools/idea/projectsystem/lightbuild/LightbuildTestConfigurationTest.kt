/*
 * Tests the unit-test and device-test run configurations on the sample project. The checks cover
 * editor round trips of the test scope, which modules each configuration accepts, application ids,
 * and matching of produced configurations to caret contexts. They also cover XML persistence of
 * options and the executor's wait for a debugger client. Configurations come from create, which
 * takes the first factory of a configuration type and builds its template configuration, by
 * default on a bare ProjectImpl with no sample files behind it.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.ddmlib.StandInDevice
import com.android.tools.idea.projectsystem.lightbuild.LightbuildTestRunConfigurationOptions.TestScope
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.execution.ExecutionException
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.DefaultProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.idea.DEVICE_TEST
import com.intellij.idea.Main
import com.intellij.idea.UNIT_TEST
import com.intellij.openapi.application.runReadAction
import com.intellij.idea.writeSampleProject
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import javax.swing.JRadioButton
import javax.swing.JTextField
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jdom.Element
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LightbuildTestConfigurationTest {
  @get:Rule val tmp = TemporaryFolder()

  @Suppress("UNCHECKED_CAST")
  private fun <T> create(type: Class<out ConfigurationType>, project: Project = ProjectImpl(tmp.root.toPath(), "p")) =
    ConfigurationTypeUtil.findConfigurationType(type).configurationFactories[0].createTemplateConfiguration(project) as T

  @Test
  fun `the editor resets and applies the scope fields, valid modules are the test modules, and one without device tests gives no application id`() {
    val project = Main.open(writeSampleProject(tmp.root).path, PrintStream(OutputStream.nullOutputStream()))
    val from = create<LightbuildTestRunConfiguration>(LightbuildTestRunConfigurationType::class.java, project)
    from.module = ModuleManager.getInstance(project).findModuleByName("app-test")
    from.options.scope = TestScope.CLASS
    from.options.className = "com.example.app.GreeterTest"
    val editor = from.configurationEditor
    // Loads the module, CLASS scope and class name from the source configuration into the editor's
    // components.
    editor.resetFrom(from)
    val parts = editor.getComponent().components
    // Takes the radio buttons in component order: the first is unused here, then come the class
    // button and the method button.
    val (_, classRadio, methodRadio) = parts.filterIsInstance<JRadioButton>()
    val fields = parts.filterIsInstance<JTextField>()
    assertTrue(classRadio.isSelected)
    // With CLASS scope only the class-name field, the second text field, is editable.
    assertEquals(listOf(false, true, false), fields.map { it.isEnabled })
    assertEquals("com.example.app.GreeterTest", fields[1].text)
    // Clicking the method button with no press delay also enables the method-name field.
    methodRadio.doClick(0)
    assertEquals(listOf(false, true, true), fields.map { it.isEnabled })
    fields[2].text = "greets"
    val to = create<LightbuildTestRunConfiguration>(LightbuildTestRunConfigurationType::class.java, project)
    // Writes the editor state into a fresh configuration, so the asserts below check applyTo
    // rather than the source object.
    editor.applyTo(to)
    assertEquals(from.module, to.module)
    assertEquals(listOf("METHOD", "com.example.app.GreeterTest", "greets"), to.options.run { listOf(scopeName, className, methodName) })
    // The unit-test configuration accepts both test modules, while the device-test one accepts
    // only app-androidTest.
    assertEquals(setOf("app-test", "app-androidTest"), to.validModules.map { it.name }.toSet())
    val device = create<LightbuildAndroidTestRunConfiguration>(LightbuildAndroidTestRunConfigurationType::class.java, project)
    assertEquals(listOf("app-androidTest"), device.validModules.map { it.name })
    // app has no device tests, so the provider for it still exists but yields null for both
    // package names.
    device.module = ModuleManager.getInstance(project).findModuleByName("app")
    val ids = project.getProjectSystem().getApplicationIdProvider(device)!!
    assertEquals(listOf(null, null), listOf(ids.packageName, ids.testPackageName))
  }

  @Test
  fun `an existing test configuration matches the class or method it was made from and no other`() {
    val project = Main.open(writeSampleProject(tmp.root).path, PrintStream(OutputStream.nullOutputStream()))
    for (path in listOf(UNIT_TEST, DEVICE_TEST)) {
      // Refreshes the file system view so the file written to disk is found, and reads the PSI
      // under a read action.
      val psi = runReadAction { PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(tmp.root, path))!!)!! }
      // Places one context at the first occurrence of 'class ' and one at the first occurrence of
      // 'fun ' in the file text.
      val (atClass, atMethod) = listOf("class ", "fun ").map { runReadAction { ConfigurationContext(psi.findElementAt(psi.text.indexOf(it))!!) } }
      // Takes the first configuration each context produces, one made for the class and one made
      // for the method.
      val (forClass, forMethod) = listOf(atClass, atMethod).map { it.configurationsFromContext.first() }
      @Suppress("UNCHECKED_CAST")
      val producer = forMethod.producer as LazyRunConfigurationProducer<RunConfiguration>
      // A method configuration matches only its own method context, and a class configuration does
      // not match the method context.
      assertTrue(path, producer.isConfigurationFromContext(forMethod.configuration, atMethod))
      assertFalse(path, producer.isConfigurationFromContext(forMethod.configuration, atClass))
      assertFalse(path, producer.isConfigurationFromContext(forClass.configuration, atMethod))
    }
  }

  @Test
  fun `device-test options survive writeExternal and readExternal, and absent ones read back as null`() {
    val from = create<LightbuildAndroidTestRunConfiguration>(LightbuildAndroidTestRunConfigurationType::class.java)
    from.options.scope = TestScope.METHOD
    from.options.className = "a.B"
    from.options.methodName = "m"
    // Serializes the METHOD scope and both names into a configuration element.
    val element = Element("configuration").also { from.writeExternal(it) }
    val to = create<LightbuildAndroidTestRunConfiguration>(LightbuildAndroidTestRunConfigurationType::class.java)
    // The stale package name on the target has to be reset to null, since the element holds no
    // package name.
    to.options.packageName = "stale"
    to.readExternal(element)
    assertEquals(listOf("METHOD", "a.B", "m", null), to.options.run { listOf(scopeName, className, methodName, packageName) })
  }

  @Test
  fun `waiting for the app's debugger client fails with the code's error when none appears`() {
    val configuration = create<LightbuildAndroidTestRunConfiguration>(LightbuildAndroidTestRunConfigurationType::class.java)
    val env = ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), DefaultProgramRunner, configuration, configuration.project)
    val error = assertThrows(ExecutionException::class.java) {
      runBlocking { withTimeout(300) { LightbuildAndroidTestRunConfigurationExecutor(env).waitForDebuggerClient(StandInDevice("none"), "com.example.app.test") } }
    }
    assertEquals("Process com.example.app.test was not found or not waiting for debugger. Aborting session.", error.message)
  }
}
