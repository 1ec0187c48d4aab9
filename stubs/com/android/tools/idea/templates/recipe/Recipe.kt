// Stand-in for the host IDE's template rendering context and recipe helpers (a small manifest XML merge).
package com.android.tools.idea.templates.recipe

import com.android.tools.idea.wizard.template.ModuleTemplateData
import com.android.tools.idea.wizard.template.ProjectTemplateData
import com.android.tools.idea.wizard.template.TemplateData
import com.intellij.openapi.project.Project
import org.jdom.Attribute
import org.jdom.Element
import org.jdom.Namespace
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter
import java.io.File
import java.io.StringReader

class RenderingContext(
  val project: Project,
  val moduleTemplateData: ModuleTemplateData?,
  val projectTemplateData: ProjectTemplateData,
  val outputRoot: File,
  val templateData: TemplateData,
  val commandName: String,
) {
  val targetFiles: MutableSet<File> = LinkedHashSet()
  val filesToOpen: MutableList<File> = ArrayList()
}

fun String.squishEmptyLines(): String {
  var previousBlank = false
  return lines().filter { line -> (!(line.isBlank() && previousBlank)).also { previousBlank = line.isBlank() } }.joinToString("\n")
}

object RecipeUtils {
  private val ANDROID = Namespace.getNamespace("android", "http://schemas.android.com/apk/res/android")

  @JvmStatic
  fun mergeXml(
    context: RenderingContext,
    source: String,
    from: File,
    to: File,
    read: (File) -> String?,
    save: (String, File) -> Unit,
    write: (String?, File) -> Unit,
  ) {
    val existing = read(from) ?: return save(source, to)
    val target = SAXBuilder().build(StringReader(existing))
    merge(target.rootElement, SAXBuilder().build(StringReader(source)).rootElement)
    write(XMLOutputter(Format.getPrettyFormat()).outputString(target), to)
    context.targetFiles += to
  }

  /**
   * Existing attributes always win here, and elements match only on tag and android:name, unlike
   * the host IDE, which merges manifests with the Android manifest merger and its tools: markers.
   */
  private fun merge(target: Element, source: Element) {
    for (attribute in source.attributes.filterIsInstance<Attribute>()) {
      if (target.getAttribute(attribute.name, attribute.namespace) == null) target.setAttribute(attribute.clone() as Attribute)
    }
    for (child in source.children.filterIsInstance<Element>()) {
      val match = target.children.filterIsInstance<Element>().firstOrNull {
        it.name == child.name && it.namespace == child.namespace && it.getAttributeValue("name", ANDROID) == child.getAttributeValue("name", ANDROID)
      }
      if (match != null) merge(match, child) else target.addContent(child.clone() as Element)
    }
  }
}
