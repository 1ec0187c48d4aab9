/*
 * Checks where LightbuildRecipeExecutor.save writes template output and how it rewrites the text
 * on the way.
 */
package com.android.tools.idea.projectsystem.lightbuild.templates

import com.android.tools.idea.templates.recipe.RenderingContext
import com.android.tools.idea.wizard.template.ModuleTemplateData
import com.android.tools.idea.wizard.template.ProjectTemplateData
import com.intellij.openapi.project.impl.ProjectImpl
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LightbuildRecipeExecutorTest {
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun `sources move to the core module and package, resources keep their path, other files stay`() {
    val root = tmp.root
    val projectData = ProjectTemplateData(root, "com.app", "2.2.21", null)
    val app = ModuleTemplateData(projectData, File(root, "app"), "app", "com.ex", true, null)
    val executor = LightbuildRecipeExecutor(RenderingContext(ProjectImpl(root.toPath(), "p"), app, projectData, app.rootDir, app, "Empty Activity"))
    val tools = "xmlns:tools=\"http://schemas.android.com/tools\""
    // Kotlin sources under app move to app-core, with com.ex renamed to com.ex.core in the path,
    // the package and the imports, while com.exa, which only shares the prefix, stays as it is.
    executor.save("package com.ex.ui\n\nimport com.ex.data.Repo\nimport com.exa.Other", File(app.rootDir, "src/test/kotlin/com/ex/ui/T.kt"))
    // A relative path also ends up under app-core, and the manifest package gains the core segment
    // too.
    executor.save("<manifest package=\"com.ex\"/>", File("src/main/AndroidManifest.xml"))
    // A tools:context in com.app becomes relative to the package and the file gains an XML
    // declaration.
    executor.save("<A $tools tools:context=\"com.app.ui.Main\"/>", File(app.rootDir, "src/main/res/layout/a.xml"))
    // A tools:context already in com.ex is written unchanged, with no declaration added.
    executor.save("<B $tools tools:context=\"com.ex.Main\"/>", File(app.rootDir, "src/main/res/layout/b.xml"))
    // ProGuard rules stay in app, while a file in lib moves from the java source folder to the
    // kotlin one.
    executor.save("-keep class *", File(app.rootDir, "proguard-rules.pro"))
    executor.save("package x", File(root, "lib/src/main/java/x/Y.kt"))

    fun text(path: String) = File(root, path).readText()
    assertEquals("package com.ex.core.ui\n\nimport com.ex.core.data.Repo\nimport com.exa.Other", text("app-core/src/test/kotlin/com/ex/core/ui/T.kt"))
    assertEquals("<manifest package=\"com.ex.core\"/>", text("app-core/src/main/AndroidManifest.xml"))
    assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<A $tools tools:context=\".ui.Main\"/>", text("app-core/src/main/res/layout/a.xml"))
    assertEquals("<B $tools tools:context=\"com.ex.Main\"/>", text("app-core/src/main/res/layout/b.xml"))
    assertEquals("-keep class *", text("app/proguard-rules.pro"))
    assertEquals("package x", text("lib/src/main/kotlin/x/Y.kt"))
  }
}
