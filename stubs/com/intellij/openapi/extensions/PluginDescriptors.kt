// Stand-in for the host IDE's plug-in descriptor loading: reads every META-INF/plugin.xml on the class path.
package com.intellij.openapi.extensions

import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.diagnostic.Logger
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginDescriptors {
  private val classKeys = listOf("implementation", "implementationClass", "instance", "factoryClass", "serviceImplementation")
  private val registrations = LinkedHashMap<String, MutableList<Map<String, String>>>()
  private val listeners = ArrayList<Pair<String, String>>()
  private val instances = HashMap<String, List<Any>>()

  init {
    val seen = HashSet<String>()
    for (url in javaClass.classLoader.getResources("META-INF/plugin.xml")) {
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      val id = children(root).firstOrNull { it.tagName == "id" }?.textContent?.trim() ?: url.toString()
      if (!seen.add(id)) continue
      // Only extensions and projectListeners elements are read; the IDE also loads actions,
      // application listeners and dependency config files.
      for (el in children(root)) {
        when (el.tagName) {
          "extensions" -> {
            val ns = el.getAttribute("defaultExtensionNs")
            for (x in children(el)) {
              val attrs = LinkedHashMap<String, String>()
              for (i in 0 until x.attributes.length) x.attributes.item(i).let { attrs[it.nodeName] = it.nodeValue }
              registrations.getOrPut(if (ns.isEmpty()) x.tagName else "$ns.${x.tagName}") { ArrayList() } += attrs
            }
          }
          "projectListeners" -> for (x in children(el)) listeners += x.getAttribute("topic") to x.getAttribute("class")
        }
      }
    }
  }

  private fun children(el: Element): List<Element> =
    (0 until el.childNodes.length).map { el.childNodes.item(it) }.filterIsInstance<Element>()

  fun registrations(epName: String): List<Map<String, String>> = registrations[epName].orEmpty()

  fun projectListeners(): List<Pair<String, String>> = listeners

  @Suppress("UNCHECKED_CAST")
  fun <T> extensions(epName: String): List<T> = synchronized(instances) {
    instances.getOrPut(epName) {
      registrations(epName).mapNotNull { attrs ->
        val className = classKeys.firstNotNullOfOrNull { attrs[it] } ?: return@mapNotNull null
        try {
          ServiceContainer.instantiate(Class.forName(className, true, javaClass.classLoader), this)
        } catch (t: Throwable) {
          Logger.getInstance(PluginDescriptors::class.java).error("Cannot create extension $className of $epName", t)
          null
        }
      }
    } as List<T>
  }
}
