/*
 * Implements the template recipe executor for Lightbuild projects, so generated module sources and
 * build descriptions follow that layout. Files that recipes save, append, merge, copy or open are
 * redirected from the module's src tree into a sibling "<module>-core" tree, with packages moved
 * under ".core". As the recipe runs, dependency and plugin calls are collected in memory. Most
 * Gradle-specific calls are accepted and ignored. applyChanges must run last: it turns what was
 * collected into project.lightbuild.yaml, per-module lightbuild.yaml files, local.properties and a
 * few root files, and then touches the Lightbuild files.
 */
package com.android.tools.idea.projectsystem.lightbuild.templates

import com.android.ide.common.gradle.Dependency
import com.android.sdklib.AndroidVersion
import com.android.support.AndroidxNameUtils
import com.android.tools.idea.gradle.repositories.RepositoryUrlManager
import com.android.tools.idea.progress.StudioLoggerProgressIndicator
import com.android.tools.idea.sdk.AndroidSdks
import com.android.tools.idea.templates.recipe.RecipeUtils
import com.android.tools.idea.templates.recipe.RenderingContext
import com.android.tools.idea.templates.recipe.squishEmptyLines
import com.android.tools.idea.templates.resolveDependency
import com.android.tools.idea.wizard.template.ModuleTemplateData
import com.android.tools.idea.wizard.template.ProjectTemplateData
import com.android.tools.idea.wizard.template.RecipeExecutor
import com.android.tools.idea.wizard.template.SourceSetType
import com.android.tools.idea.wizard.template.findResource
import com.android.tools.idea.wizard.template.withoutSkipLines
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.XmlElementFactory
import java.io.File
import java.io.IOException

/**
 * Holds mutable per-run state: the dependency, plugin and Lightbuild-file lists fill up during
 * recipe calls and are read by applyChanges. Each instance therefore serves one template
 * rendering.
 */
class LightbuildRecipeExecutor(private val context: RenderingContext) : RecipeExecutor {
    private val project: Project
        get() = context.project
    /**
     * Lazy, so the repository manager is looked up only when a versioned dependency actually needs
     * resolving in addDependency.
     */
    private val repositoryUrlManager: RepositoryUrlManager by lazy { RepositoryUrlManager.get() }
    
    /**
     * Lazy and computed at most once per executor, and only if the module data lacks a target or
     * build API. Querying the SDK targets can be slow.
     */
    private val highestApi: Int by lazy { computeHighestApi() }

    /**
     * Falls back to the highest installed stable platform when the wizard gave no target API. The
     * same holds for compileSdk below.
     */
    private val lightbuildTargetApi: Int
        get() = context.moduleTemplateData?.apis?.targetApi?.apiLevel ?: highestApi

    private val lightbuildCompileSdkVersion: Int
        get() = context.moduleTemplateData?.apis?.buildApi?.apiLevel ?: highestApi

    /**
     * With no module data or no minimum API chosen, the generated lightbuild.yaml files use 24.
     */
    private val lightbuildMinApi: Int
        get() = context.moduleTemplateData?.apis?.minApi?.apiLevel ?: 24

    private fun convertToAndroidX(mavenCoordinate: String): String {
        return AndroidxNameUtils.getVersionedCoordinateMapping(mavenCoordinate)
    }

    /**
     * Normalizes the maven coordinate to use AndroidX versions, and replaces the project's
     * Kotlin version with the fixed Lightbuild one.
     */
    private fun normalizeCoordinate(mavenCoordinate: String): String {
        // Every occurrence of the project's Kotlin version string in the coordinate is replaced.
        // For example, with kotlinVersion "1.9.0", "org.jetbrains.kotlin:kotlin-stdlib:1.9.0"
        // becomes "org.jetbrains.kotlin:kotlin-stdlib:2.3.20".
        val dynamicKotlinVersion = context.projectTemplateData.kotlinVersion
        return convertToAndroidX(mavenCoordinate)
            .replace(dynamicKotlinVersion, "2.3.20")
    }

    /**
     * Configuration-to-coordinate pairs as written into lightbuild.yaml, after version resolution
     * where a version was present. A "classpath" configuration marks plugin classpath entries,
     * which the YAML generator skips.
     */
    private val dependencies: MutableList<Pair<String, String>> = mutableListOf()
    /**
     * Plugin ids from applyPlugin and addPlugin. They are only checked for emptiness, to decide
     * whether applyChangesImpl writes module lightbuild.yaml files.
     */
    private val plugins: MutableList<String> = mutableListOf()
    /**
     * The same pairs as the dependency list but before resolution. They are only checked for
     * emptiness in applyChangesImpl.
     */
    private val requestedDependencies: MutableList<Pair<String, String>> = mutableListOf()
    /**
     * Lightbuild config files written by save. applyChanges gives them a shared last-modified time
     * at the end.
     */
    private val lightbuildFiles: MutableList<File> = mutableListOf()


    /**
     * Always the project-level data, even for module templates. moduleTemplateData below is null
     * for project templates.
     */
    private val projectTemplateData: ProjectTemplateData
        get() = context.projectTemplateData

    private val moduleTemplateData: ModuleTemplateData?
        get() = context.moduleTemplateData

    override fun addDependency(
        mavenCoordinate: String,
        configuration: String,
        minRev: String?,
        moduleDir: File?,
        toBase: Boolean,
        sourceSetName: String?,
    ) {
        // The coordinate is normalized before it is recorded or resolved, so both lists carry the
        // AndroidX and Kotlin-version rewrites.
        val normalizedCoordinate = normalizeCoordinate(mavenCoordinate)
        requestedDependencies.add(configuration to normalizedCoordinate)
        // A coordinate whose parsed version is null is kept verbatim. Any coordinate with a
        // version goes through resolveDependency with minRev, and its resolved string is recorded.
        val resolvedMavenCoordinate = if (Dependency.parse(normalizedCoordinate).version == null) {
            normalizedCoordinate
        } else {
            resolveDependency(repositoryUrlManager, normalizedCoordinate, minRev).toString()
        }
        dependencies.add(configuration to resolvedMavenCoordinate)
    }

    /**
     * Only the id is kept. revision and minRev play no part in the Lightbuild output.
     */
    override fun applyPlugin(plugin: String, revision: String?, minRev: String?) {
        plugins.add(plugin)
    }

    private fun addTargetFile(file: File) {
        // Relative paths are resolved against the context's output root before being registered as
        // target files.
        val targetFile = if (file.isAbsolute) file else File(context.outputRoot, file.path)
        context.targetFiles.add(targetFile)
    }

    /**
     * Maps a path in the module's src tree to the matching path in "<rootDir>-core". Java sources
     * also move to the kotlin source set, and package directories gain a trailing "core". For
     * example, with rootDir /p/app and package com.ex, /p/app/src/main/java/com/ex/A.kt becomes
     * /p/app-core/src/main/kotlin/com/ex/core/A.kt. When there is no module data, paths are
     * returned unchanged.
     */
    private fun redirectPath(file: File): File {
        val rootDir = moduleTemplateData?.rootDir ?: return file
        val rootPath = rootDir.absolutePath
        var filePath = file.absolutePath

        val sep = File.separatorChar
        val javaSrcPath = "${sep}src${sep}main${sep}java$sep"
        val kotlinSrcPath = "${sep}src${sep}main${sep}kotlin$sep"

        // Sources of the java source set go to the kotlin source set
        if (filePath.contains(javaSrcPath)) {
            filePath = filePath.replace(javaSrcPath, kotlinSrcPath)
        }

        // Builds "<root>/src/" without doubling the separator when rootDir already ends with one,
        // so the startsWith test below matches in both cases.
        val srcPath = if (rootPath.endsWith(sep)) {
            "${rootPath}src${sep}"
        } else {
            "$rootPath${sep}src$sep"
        }

        if (filePath.startsWith(srcPath)) {
            val newRootPath = "$rootPath-core"
            val newSrcPath = if (newRootPath.endsWith(sep)) {
                "${newRootPath}src${sep}"
            } else {
                "$newRootPath${sep}src$sep"
            }
            // The part after "<root>/src/", for example "main/kotlin/com/ex/A.kt". It is re-rooted
            // under the core module's src directory.
            var relativeSrcPath = filePath.substring(srcPath.length)
            
            // Apply package renaming for sources if package name matches
            val packageName = moduleTemplateData?.packageName
            // Package directories are renamed only for main and test sources in java or kotlin
            // folders. Resources and other folders keep their relative path and are only moved to
            // the core module.
            if (packageName != null && (relativeSrcPath.startsWith("main${sep}kotlin$sep") || relativeSrcPath.startsWith("main${sep}java$sep") ||
                relativeSrcPath.startsWith("test${sep}kotlin$sep") || relativeSrcPath.startsWith("test${sep}java$sep"))) {
                val packageDir = packageName.replace('.', sep)
                if (relativeSrcPath.contains(packageDir)) {
                    val newPackageDir = "$packageDir${sep}core"
                    // Every occurrence of the package directory in the relative path gets "/core"
                    // appended, matching rewriteContent, which moves the package declarations to
                    // "<package>.core".
                    relativeSrcPath = relativeSrcPath.replace(packageDir, newPackageDir)
                }
            }
            return File("$newSrcPath$relativeSrcPath")
        } else if (filePath != file.absolutePath) {
            // Only the source set was changed
            return File(filePath)
        }
        return file
    }

    /**
     * Rewrites package and import text so that the content agrees with the redirected paths. For
     * example, "package com.ex" becomes "package com.ex.core", "import com.ex.ui.X" becomes
     * "import com.ex.core.ui.X", and a manifest package="com.ex" attribute gets ".core" too. This
     * is plain string replacement, not parsing.
     */
    private fun rewriteContent(content: String): String {
        val packageName = moduleTemplateData?.packageName ?: return content
        return content
            .replace("package $packageName", "package $packageName.core")
            .replace("import $packageName.", "import $packageName.core.")
            .replace("package=\"$packageName\"", "package=\"$packageName.core\"")
    }

    /**
     * Shortens a tools:context value that starts with "<package>." to its relative form. For
     * example, "com.ex.MainActivity" becomes ".MainActivity". The application package is tried
     * before the module package.
     */
    private fun extractFullyQualifiedNames(to: File, content: String): String {
        if (!to.path.endsWith(".xml")) return content
        
        val packageName = projectTemplateData.applicationPackage ?: moduleTemplateData?.packageName
        
        val factory = XmlElementFactory.getInstance(project)
        // Parses the whole text as a single tag through the project's PSI factory. Content that is
        // not one well-formed tag makes this throw, and callers catch that and keep the text as it
        // was.
        val root = factory.createTagFromText(content)
        
        val contextAttr = root.getAttribute("context", "http://schemas.android.com/tools")
        val toolsContext = contextAttr?.value
        
        if (packageName != null && toolsContext != null && toolsContext.startsWith("$packageName.")) {
            val newContext = toolsContext.substring(packageName.length)
            root.setAttribute("context", "http://schemas.android.com/tools", newContext)
            // The tag is serialized again with a fixed UTF-8 XML declaration added. Anything that
            // came before the root tag in the input is not carried over. If the context was not
            // changed, the original text is returned unchanged.
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + root.text
        }
        
        return content
    }

    override fun save(source: String, to: File) {
        val targetFile = if (to.isAbsolute) to else File(context.outputRoot, to.path)
        // Redirection happens before anything is written, so the core-module path is the one
        // created, registered as a target and opened.
        val redirectedTo = redirectPath(targetFile)
        redirectedTo.parentFile?.mkdirs()
        var content = source.withoutSkipLines()
        val isXml = redirectedTo.path.endsWith(".xml")
        // If tools:context processing fails for an XML file, its content goes on unchanged through
        // the remaining steps.
        if (isXml) {
            try {
                content = extractFullyQualifiedNames(redirectedTo, content)
            } catch (e: Exception) {
                // Ignore
            }
        }
        // Outer whitespace is trimmed and empty lines are squished before the package rewrite.
        // Saved files therefore end without a trailing newline.
        content = content.trim().squishEmptyLines()
        if (redirectedTo.path.endsWith(".kt")) {
            content = rewriteContent(content)
        } else if (redirectedTo.path.endsWith(".java") || isXml) {
            content = rewriteContent(content)
        }
        // Overwrites any existing file. The VFS refresh afterwards lets the IDE see the new
        // content.
        redirectedTo.writeText(content)
        LocalFileSystem.getInstance().refreshAndFindFileByIoFile(redirectedTo)
        addTargetFile(redirectedTo)
        // Only files with these exact names are tracked for the timestamp update in applyChanges,
        // whatever directory they sit in.
        if (redirectedTo.name == "project.lightbuild.yaml" || redirectedTo.name == "lightbuild.yaml" || redirectedTo.name == "resolved.deps" || redirectedTo.name == "local.properties") {
            lightbuildFiles.add(redirectedTo)
        }
    }

    /**
     * Unlike save, the source is appended as given: no skip-line removal, trimming or
     * tools:context handling. Only .kt and .java targets get the package rewrite.
     */
    override fun append(source: String, to: File) {
        val targetFile = if (to.isAbsolute) to else File(context.outputRoot, to.path)
        val redirectedTo = redirectPath(targetFile)
        redirectedTo.parentFile?.mkdirs()
        var content = source
        if (redirectedTo.path.endsWith(".kt")) {
            content = rewriteContent(content)
        } else if (redirectedTo.path.endsWith(".java")) {
            content = rewriteContent(content)
        }
        redirectedTo.appendText(content)
        LocalFileSystem.getInstance().refreshAndFindFileByIoFile(redirectedTo)
        addTargetFile(redirectedTo)
    }

    /**
     * The redirected path is passed as both target arguments. The first callback reads the
     * existing text, or null when the file is absent. The second goes through save, and so through
     * redirection and rewrites. The third writes non-null text after the tools:context and package
     * rewrites.
     */
    override fun mergeXml(source: String, to: File) {
        val targetFile = if (to.isAbsolute) to else File(context.outputRoot, to.path)
        val redirectedTo = redirectPath(targetFile)
        RecipeUtils.mergeXml(context, source, redirectedTo, redirectedTo,
            { file -> if (file.exists()) file.readText() else null },
            { content, file -> save(content, file) },
            { contents, file -> if (contents != null) {
                file.parentFile?.mkdirs()
                var processedContents = contents
                try {
                    // Failures here are swallowed just as in save. The package rewrite below still
                    // applies to the merged text.
                    processedContents = extractFullyQualifiedNames(file, processedContents)
                } catch (e: Exception) {
                    // Ignore
                }
                processedContents = rewriteContent(processedContents)
                file.writeText(processedContents)
                LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
                addTargetFile(file)
            } }
        )
    }

    /**
     * Redirects the given path as-is, without resolving it against the output root first. The
     * created directory is not added to the target files.
     */
    override fun createDirectory(at: File) {
        val redirectedAt = redirectPath(at)
        redirectedAt.mkdirs()
        LocalFileSystem.getInstance().refreshAndFindFileByIoFile(redirectedAt)
    }

    override fun copy(from: File, to: File) {
        val targetFile = if (to.isAbsolute) to else File(context.outputRoot, to.path)
        val redirectedTo = redirectPath(targetFile)
        try {
            // First the source is looked up as a resource relative to the template data's class.
            // Any failure, including a missing resource, falls through to the local-file branch
            // below.
            val fromUrl = findResource(context.templateData.javaClass, from)
            val virtualFile = VfsUtil.findFileByURL(fromUrl) ?: throw IOException("Source file not found: $from ($fromUrl)")
            if (virtualFile.isDirectory) {
                // Directory resources are copied recursively by copyDirectory, which registers
                // each copied file as a target.
                copyDirectory(virtualFile, redirectedTo)
            } else {
                redirectedTo.parentFile?.mkdirs()
                redirectedTo.writeBytes(virtualFile.contentsToByteArray())
                addTargetFile(redirectedTo)
            }
        } catch (e: Exception) {
            // Fall back to copying from the local file system
            if (!from.exists()) {
                throw IOException("Failed to copy $from to $redirectedTo: ${e.message}", e)
            }
            if (from.isDirectory) {
                // A local directory is copied and overwritten recursively, but its files are not
                // added to the target files. Only the single-file branch registers its target.
                from.copyRecursively(redirectedTo, overwrite = true)
            } else {
                from.copyTo(redirectedTo, overwrite = true)
                addTargetFile(redirectedTo)
            }
        }
        // Runs only when a copy succeeded, since a failure leaves the method through the throw
        // above.
        LocalFileSystem.getInstance().refreshAndFindFileByIoFile(redirectedTo)
    }

    /**
     * Walks a virtual directory depth-first, recreating each subdirectory under dest and writing
     * each file's bytes. Existing files are overwritten.
     */
    private fun copyDirectory(src: VirtualFile, dest: File) {
        dest.mkdirs()
        for (child in src.children) {
            val targetChild = File(dest, child.name)
            if (child.isDirectory) {
                copyDirectory(child, targetChild)
            } else {
                targetChild.writeBytes(child.contentsToByteArray())
                addTargetFile(targetChild)
            }
        }
    }

    override fun open(file: File) {
        val targetFile = if (file.isAbsolute) file else File(context.outputRoot, file.path)
        // The redirected path is queued so that the editor opens the file where save actually put
        // it.
        context.filesToOpen.add(redirectPath(targetFile))
    }

    /**
     * The plugin's classpath coordinate is recorded under "classpath" in both dependency lists. It
     * is normalized but not version-resolved, and the YAML dependency block skips it.
     */
    override fun addPlugin(pluginId: String, classpath: String) {
        plugins.add(pluginId)
        // Map classpath to actual Lightbuild dependency
        val normalizedClasspath = normalizeCoordinate(classpath)
        dependencies.add("classpath" to normalizedClasspath)
        requestedDependencies.add("classpath" to normalizedClasspath)
    }

    override fun addPlugin(pluginId: String, classpathModule: String, version: String) {
        plugins.add(pluginId)
        // Use the fixed Kotlin version (2.3.20) in place of the project's Kotlin version
        val fixedVersion = if (version == context.projectTemplateData.kotlinVersion) "2.3.20" else version
        dependencies.add("classpath" to "$classpathModule:$fixedVersion")
        requestedDependencies.add("classpath" to "$classpathModule:$fixedVersion")
    }

    /**
     * Module-level plugin application, classpath, module, file, property, source-set and
     * build-option calls have no effect. The Lightbuild files are built only from the collected
     * dependencies, plugins and template data.
     */
    override fun applyPluginInModule(plugin: String, module: Module, revision: String?, minRev: String?) {}

    override fun applyPluginWithClasspathInModule(pluginId: String, module: Module, classpathModule: String, version: String) {}

    override fun addClasspathDependency(mavenCoordinate: String, minRev: String?, forceAdding: Boolean) {
        // Do not add as regular dependency
    }

    override fun addModuleDependency(configuration: String, moduleName: String, toModule: File) {}

    /**
     * Platform coordinates are normalized but never resolved. A "+" version is logged as a warning
     * and recorded as given.
     */
    override fun addPlatformDependency(mavenCoordinate: String, configuration: String, enforced: Boolean) {
        val normalizedCoordinate = normalizeCoordinate(mavenCoordinate)
        requestedDependencies.add(configuration to normalizedCoordinate)
        if (normalizedCoordinate.contains("+")) {
            Logger.getInstance(LightbuildRecipeExecutor::class.java).warn("Unresolved dynamic platform dependency version for $normalizedCoordinate. The Lightbuild system will resolve this during build.")
        }
        dependencies.add(configuration to normalizedCoordinate)
    }

    override fun addFileDependency(file: String, configuration: String) {}

    override fun addProjectGradleProperty(propertyName: String, textToAdd: String) {
        // No-op
    }

    override fun addSourceSet(type: SourceSetType, name: String, dir: File) {}

    override fun setExtVar(name: String, value: String) {}

    /**
     * With no ext variables kept, these lookups always return the caller's fallback value.
     */
    override fun getExtVar(name: String, valueIfNotFound: String): String = valueIfNotFound

    override fun getClasspathDependencyVarName(mavenCoordinate: String, valueIfNotFound: String): String = valueIfNotFound

    override fun getDependencyVarName(mavenCoordinate: String, valueIfNotFound: String): String = valueIfNotFound

    override fun addIncludeToSettings(moduleName: String) {}

    override fun addJourneysTestSuite(testSuiteName: String, targetVariant: String?) {}

    override fun setBuildFeature(name: String, value: Boolean) {}

    override fun setViewBinding(value: Boolean) {}

    override fun setCppOptions(cppFlags: String, cppPath: String, cppVersion: String) {}

    @Deprecated("Use setJavaKotlinCompileOptions instead")
    override fun requireJavaVersion(version: String, kotlinSupport: Boolean) {}

    override fun setJavaKotlinCompileOptions(isKotlin: Boolean, moduleDir: File?) {}

    override fun addDynamicFeature(name: String, toModule: File) {}

    override suspend fun getJavaVersion(defaultVersion: String): String = defaultVersion

    override fun useLibrary(name: String) {}

    override fun addCompileSdk(androidVersion: AndroidVersion, isKotlinMultiplatform: Boolean, isDeclarative: Boolean) {}

    /**
     * Builds the YAML dependency text for the core module. Entries starting with "//" go under
     * "module", all others under "maven". testImplementation and androidTestImplementation entries
     * go into a separate "tests" section. Classpath entries and coordinates containing
     * "gradle-plugin" are left out, and duplicates are removed within each group.
     */
    private fun generateAppCoreDependenciesBlock(): String {
        // Every configuration other than classpath and the two test ones counts as a main
        // dependency. An "api" or "kapt" entry, for example, lands in the same list as
        // "implementation".
        val mainDeps = dependencies.filter { it.first != "classpath" && !it.second.contains("gradle-plugin") && it.first != "testImplementation" && it.first != "androidTestImplementation" }.map { it.second }.distinct()
        val moduleDeps = mainDeps.filter { it.startsWith("//") }
        val mavenDeps = mainDeps.filter { !it.startsWith("//") }
        
        val depsBlock = buildString {
            if (mainDeps.isNotEmpty()) {
                appendLine("dependencies:")
                if (moduleDeps.isNotEmpty()) {
                    appendLine("  module:")
                    moduleDeps.forEach { dep ->
                        appendLine("    - $dep")
                    }
                }
                if (mavenDeps.isNotEmpty()) {
                    appendLine("  maven:")
                    mavenDeps.forEach { dep ->
                        appendLine("    - $dep")
                    }
                }
            }
        }

        val unitDeps = dependencies.filter { it.first == "testImplementation" }.map { it.second }.distinct()
        val instrumentedDeps = dependencies.filter { it.first == "androidTestImplementation" }.map { it.second }.distinct()

        val testsBlock = buildString {
            if (unitDeps.isNotEmpty() || instrumentedDeps.isNotEmpty()) {
                // The leading newline puts a blank line between the two sections. When there are
                // no main dependencies, the final trim removes it. For example, a single junit
                // test dependency yields "tests:\n  test:\n    dependencies:\n      maven:\n
                // - junit…".
                appendLine("\ntests:")
                if (unitDeps.isNotEmpty()) {
                    appendLine("  test:")
                    appendLine("    dependencies:")
                    val unitMavenDeps = unitDeps.filter { !it.startsWith("//") }
                    val unitModuleDeps = unitDeps.filter { it.startsWith("//") }
                    if (unitModuleDeps.isNotEmpty()) {
                        appendLine("      module:")
                        unitModuleDeps.forEach { dep ->
                            appendLine("        - $dep")
                        }
                    }
                    if (unitMavenDeps.isNotEmpty()) {
                        appendLine("      maven:")
                        unitMavenDeps.forEach { dep ->
                            appendLine("        - $dep")
                        }
                    }
                }
                if (instrumentedDeps.isNotEmpty()) {
                    appendLine("  androidTest:")
                    appendLine("    runner: androidx.test.runner.AndroidJUnitRunner")
                    appendLine("    dependencies:")
                    val instrumentedMavenDeps = instrumentedDeps.filter { !it.startsWith("//") }
                    val instrumentedModuleDeps = instrumentedDeps.filter { it.startsWith("//") }
                    if (instrumentedModuleDeps.isNotEmpty()) {
                        appendLine("      module:")
                        instrumentedModuleDeps.forEach { dep ->
                            appendLine("        - $dep")
                        }
                    }
                    if (instrumentedMavenDeps.isNotEmpty()) {
                        appendLine("      maven:")
                        instrumentedMavenDeps.forEach { dep ->
                            appendLine("        - $dep")
                        }
                    }
                }
            }
        }

        return (depsBlock + testsBlock).trim()
    }

    /**
     * Lists both the app module and its "-core" companion. Double quotes in the IDE project name
     * are escaped so that the YAML string stays valid. trimIndent removes the raw string's common
     * six-space indent.
     */
    private fun generateProjectLightbuildYaml(moduleName: String): String {
        val name = project.name
        return """
      project:
        name: "${name.replace("\"", "\\\"")}"

      modules:
        - //$moduleName
        - //$moduleName-core

      repositories:
        - google
        - mavenCentral

      lightbuild:
        version: 0.0.10-alpha01

      build:
        java:
          version: 17
        kotlin: 2.3.20
    """.trimIndent()
    }

    /**
     * Touching the Lightbuild files with one shared timestamp happens only after generation
     * succeeds. Failures on single files are ignored, and any throwable from generation is logged
     * as an error rather than propagated to the wizard.
     */
    override fun applyChanges() {
        try {
            applyChangesImpl()
            val now = System.currentTimeMillis()
            lightbuildFiles.forEach {
                try {
                    it.setLastModified(now)
                    LocalFileSystem.getInstance().refreshAndFindFileByIoFile(it)
                } catch (e: Exception) { }
            }
        } catch (t: Throwable) {
            Logger.getInstance(LightbuildRecipeExecutor::class.java).error("LightbuildRecipeExecutor.applyChanges failed", t)
        }
    }

    private fun applyChangesImpl() {
        val templateData = context.templateData
        // Project templates arrive as ProjectTemplateData with no module data. Module templates
        // carry their project data inside the module data.
        val moduleData = templateData as? ModuleTemplateData
        val projectData = templateData as? ProjectTemplateData ?: moduleData?.projectTemplateData
        
        if (moduleData == null) {
            // Project template execution
            val rootDir = projectData?.rootDir ?: return
            
            val projectLightbuildFile = rootDir.resolve("project.lightbuild.yaml")
            if (!projectLightbuildFile.exists()) {
                // The module is hardcoded as "app", so the file lists //app and //app-core.
                val projectLightbuild = generateProjectLightbuildYaml("app")
                save(projectLightbuild, projectLightbuildFile)
            }
            
            val gitignoreFile = rootDir.resolve(".gitignore")
            if (!gitignoreFile.exists()) {
                val gitignoreContent = """
                    *.iml
                    .gradle
                    /local.properties
                    /.idea/workspace.xml
                    /.idea/libraries
                    /.idea/modules.xml
                    .DS_Store
                    /build
                    /captures
                    .externalNativeBuild
                    .cxx
                    .lightbuild
                    .idea/lightbuild.yaml
                """.trimIndent()
                save(gitignoreContent, gitignoreFile)
            }
            
            val agentsFile = rootDir.resolve("AGENTS.md")
            if (!agentsFile.exists()) {
                val agentsContent = """
                    This project uses Lightbuild build system.
                    In order to build it you should use android-cli as `android build` command.
                    Make sure the `ANDROID_CLI_BUILD=true` env variable is set in order for the
                    build command to be available. The project structure build file is
                    project.lightbuild.yaml at the root of the project, with lightbuild.yaml files
                    in each module.
                    
                    Run `android help build` to see details of how to use it.
                """.trimIndent()
                save(agentsContent, agentsFile)
            }
            return
        }
        
        // Module Template execution
        val packageName = moduleData.packageName
        
        // Module files are only produced for new modules. For those, project.lightbuild.yaml is
        // always rewritten, replacing any existing one with this module's entries.
        if (moduleData.isNewModule) {
            val projectLightbuild = generateProjectLightbuildYaml(moduleData.name)
            val projectLightbuildFile = moduleData.projectTemplateData.rootDir.resolve("project.lightbuild.yaml")
            save(projectLightbuild, projectLightbuildFile)

            // Create local.properties
            val sdkDir = moduleData.projectTemplateData.sdkDir
            if (sdkDir != null) {
                val absolutePath = sdkDir.absolutePath
                // Backslashes are doubled for the properties format. For example, C:\sdk is
                // written as sdk.dir=C:\\sdk.
                val escapedPath = absolutePath.replace("\\", "\\\\")
                val localPropertiesContent = "sdk.dir=$escapedPath\n"
                save(localPropertiesContent, moduleData.projectTemplateData.rootDir.resolve("local.properties"))
            }
            
            // A module whose recipe requested no dependencies and applied no plugins gets neither
            // lightbuild.yaml, although the project file and local.properties are already written.
            if (requestedDependencies.isEmpty() && plugins.isEmpty()) return

            // The command name picks a per-template resource folder, for example "Empty Activity"
            // becomes "empty-activity". A bundled app-core-dependencies.yml there takes precedence
            // over the block generated from the collected dependencies.
            val templateName = getTemplateId(context.commandName)
            val resourcePath = "/com/android/tools/idea/projectsystem/lightbuild/templates/$templateName/"
            val appCoreDepsStr: String = this.javaClass.getResourceAsStream("${resourcePath}app-core-dependencies.yml")?.bufferedReader()?.use { it.readText() }
                ?: generateAppCoreDependenciesBlock()
            // Without a bundled app-dependencies.yml, the app module depends only on its core
            // module. "//app-core" is a placeholder that is replaced with the real core module
            // name below.
            val appDepsStr: String = this.javaClass.getResourceAsStream("${resourcePath}app-dependencies.yml")?.bufferedReader()?.use { it.readText() }
                ?: "dependencies:\n  module:\n    - //app-core"

            // Drops the last package segment, for example "com.example.app" becomes "com.example".
            // A package with no dot is used whole.
            val groupName = packageName.substringBeforeLast('.', packageName)

            // Must agree with redirectPath, which also places core sources in "<module
            // rootDir>-core". Here the directory is built from the project root and the module
            // name.
            val coreDir = File(moduleData.projectTemplateData.rootDir, "${moduleData.name}-core")
            val moduleCoreLightbuildFile = coreDir.resolve("lightbuild.yaml")
            // Kept unindented so that the interpolated multi-line dependencies stay aligned
            val moduleCoreLightbuild = """
group: "$groupName"
version: "1.0.0"

platform: android
type: library

${appCoreDepsStr.trimEnd()}

android:
  namespace: "$packageName.core"
  compileSdk:
    version:
      release:
        apiLevel: $lightbuildCompileSdkVersion
  minSdk:
    version:
      release:
        apiLevel: $lightbuildMinApi
        """.trimIndent().trimMargin()
            // Goes through save, so this file is tracked as a Lightbuild file, and the trim there
            // removes the trailing blank line the raw string leaves.
            save(moduleCoreLightbuild, moduleCoreLightbuildFile)

            val moduleAppLightbuild = """
group: "$groupName"
version: "1.0.0"

platform: android
type: application

${appDepsStr.trimEnd().replace("//app-core", "//${moduleData.name}-core")}

android:
  namespace: "$packageName"
  compileSdk:
    version:
      release:
        apiLevel: $lightbuildCompileSdkVersion
  minSdk:
    version:
      release:
        apiLevel: $lightbuildMinApi
  targetSdk:
    version:
      release:
        apiLevel: $lightbuildTargetApi
  applicationId: "$packageName"
  versionCode: 1
  versionName: "1.0"
        """.trimIndent().trimMargin()
            val moduleAppLightbuildFile = moduleData.rootDir.resolve("lightbuild.yaml")
            // Written under the module's own rootDir. redirectPath leaves it there because the
            // file is outside that module's src tree.
            save(moduleAppLightbuild, moduleAppLightbuildFile)
        }
    }

    companion object {
        /**
         * Picks the highest API level among installed, non-preview platform targets. If none are
         * found, or the highest level is not positive, it returns 37.
         */
        fun computeHighestApi(): Int {
            val sdkHandler = AndroidSdks.getInstance().tryToChooseSdkHandler()
            val progress = StudioLoggerProgressIndicator(LightbuildRecipeExecutor::class.java)
            val targets = sdkHandler.getAndroidTargetManager(progress).getTargets(progress)
            val highest = targets.filter { it.isPlatform && !it.version.isPreview }
                .maxOfOrNull { it.version.apiLevel } ?: 0
            return if (highest > 0) highest else 37
        }
    }
}

/** Maps a template's command name to its resource folder id, e.g. "Empty Activity" to "empty-activity". */
internal fun getTemplateId(commandName: String): String =
    commandName.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.joinToString("-")
