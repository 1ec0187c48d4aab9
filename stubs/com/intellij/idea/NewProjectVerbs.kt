// Stand-in for the host IDE's launcher: the new-project, preview and assistant verbs and the sample Empty Activity template.
package com.intellij.idea

import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.projectsystem.AndroidShowStructureSettingsActionToken
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.projectsystem.getTokenOrNull
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices.BuildListener
import com.android.tools.idea.run.deployment.liveedit.tokens.DesugarConfigs
import com.android.tools.idea.wizard.template.FormFactor
import com.android.tools.idea.wizard.template.ModuleTemplateData
import com.android.tools.idea.wizard.template.Template
import com.google.common.util.concurrent.ListenableFuture
import com.google.studiobot.agentsdk.prompt.ProjectStructureContextProvider
import com.google.studiobot.agentsdk.skills.SkillProvider
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/**
 * Unlike the platform's Empty Activity template, which also writes theme, resource and test files,
 * this one adds three dependencies, merges a single activity entry into the manifest, and writes
 * MainActivity.kt, ui/Greeting.kt and activity_main.xml before opening MainActivity.kt. Its
 * MainActivity extends plain android.app.Activity with an empty body.
 */
internal val EMPTY_ACTIVITY = Template("Empty Activity", FormFactor.Mobile, emptySet()) { data ->
  val module = data as? ModuleTemplateData ?: return@Template
  val sources = File(module.rootDir, "src/main/java/" + module.packageName.replace('.', '/'))
  addDependency("androidx.core:core-ktx:1.13.1")
  addDependency("org.jetbrains.kotlin:kotlin-stdlib:${module.projectTemplateData.kotlinVersion}")
  addDependency("junit:junit:4.13.2", "testImplementation")
  mergeXml("""
    <manifest xmlns:android="http://schemas.android.com/apk/res/android">
      <application>
        <activity android:name=".MainActivity" android:exported="true" />
      </application>
    </manifest>
  """.trimIndent(), File(module.rootDir, "src/main/AndroidManifest.xml"))
  save("package ${module.packageName}\n\nimport ${module.packageName}.ui.Greeting\n\nclass MainActivity : android.app.Activity()\n", File(sources, "MainActivity.kt"))
  save("package ${module.packageName}.ui\n\nobject Greeting\n", File(sources, "ui/Greeting.kt"))
  save("""<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" xmlns:tools="http://schemas.android.com/tools" tools:context="${module.packageName}.MainActivity" />""",
       File(module.rootDir, "src/main/res/layout/activity_main.xml"))
  open(File(sources, "MainActivity.kt"))
}

internal fun newProjectVerb(args: List<String>, out: PrintStream): Int {
  val (dir, name, packageName) = args
  val root = File(dir).absoluteFile
  val result = NewProjectModel.createProject(root, name, packageName, EMPTY_ACTIVITY)
  out.println("Created $name with ${result.strategy.displayName}")
  result.files.map { it.relativeTo(root).invariantSeparatorsPath }.sorted().forEach { out.println("Wrote $it") }
  val sync = Main.waitForSync(result.project)
  out.println("Sync result: $sync")
  for (module in ModuleManager.getInstance(result.project).getModules()) {
    out.println("Module ${module.name}: ${ModuleRootManager.getInstance(module).orderEntries.joinToString()}")
  }
  return if (sync == SyncResult.SUCCESS) 0 else 1
}

internal fun previewVerb(args: List<String>, out: PrintStream): Int {
  val (dir, moduleName, path) = args
  val project = Main.open(dir, PrintStream(OutputStream.nullOutputStream()))
  out.println("Sync result: ${project.getProjectSystem().getSyncManager().getLastSyncResult()}")
  @Suppress("UNCHECKED_CAST")
  val services = project.getProjectSystem().getTokenOrNull(BuildSystemFilePreviewServices.EP_NAME) as BuildSystemFilePreviewServices<*, BuildTargetReference>?
    ?: return 1.also { out.println("No preview services for this project") }
  val module = ModuleManager.getInstance(project).findModuleByName(moduleName) ?: return 1.also { out.println("No module $moduleName") }
  val file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(dir, path).absoluteFile) ?: return 1.also { out.println("No file $path") }
  val target = services.buildTargets.from(module, file)
  out.println("Preview services: ${services.javaClass.simpleName}")
  out.println("Build target: ${target.module.name}")
  out.println("Last compile status: ${services.buildServices.getLastCompileStatus(target)}")
  val disposable = Disposer.newDisposable()
  val finished = CompletableFuture<Unit>()
  services.subscribeBuildListener(project, disposable, object : BuildListener {
    override fun buildStarted(buildMode: BuildListener.BuildMode, buildResult: ListenableFuture<BuildListener.BuildResult>) {
      out.println("Build started: $buildMode")
      buildResult.addListener({ out.println("Build finished: ${buildResult.get().status}"); finished.complete(Unit) }, Runnable::run)
    }
  })
  services.buildServices.buildArtifacts(listOf(target))
  runCatching { finished.get(60, TimeUnit.SECONDS) }.onFailure { out.println("No build result: $it") }
  Disposer.dispose(disposable)
  out.println("Last compile status: ${services.buildServices.getLastCompileStatus(target)}")
  val rendering = services.getRenderingServices(target)
  rendering.externalLibraries.forEach { out.println("External library: $it") }
  val text = String(file.contentsToByteArray())
  val className = listOfNotNull(Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE).find(text)?.groupValues?.get(1), file.nameWithoutExtension).joinToString(".")
  out.println("Class file of $className: ${rendering.classFileFinder?.findClassFile(className)?.origin ?: "not found"}")
  val liveEdit = services.getApplicationLiveEditServices(target)
  out.println("Live edit runtime: ${liveEdit.getRuntimeVersionString()}, desugar configs: ${(liveEdit.getDesugarConfigs() as? DesugarConfigs.NotKnown)?.message}")
  return 0
}

internal fun assistantVerb(args: List<String>, out: PrintStream): Int {
  val project = Main.open(args.single(), PrintStream(OutputStream.nullOutputStream()))
  for (provider in ProjectStructureContextProvider.EP_NAME.extensionList) {
    val context = provider.getProjectStructureContext(project) ?: continue
    out.println("Project context:\n${context.projectContext.trimEnd()}")
    out.println("Project type:\n${context.projectTypeForAgent}")
  }
  for (provider in SkillProvider.EP_NAME.extensionList) {
    runBlocking { provider.getSkills(project) }.forEach { out.println("Skill ${it.name}: ${it.description}") }
  }
  project.getProjectSystem().getTokenOrNull(AndroidShowStructureSettingsActionToken.EP_NAME)?.show(project)
  return 0
}

