// Stand-in for the Lightbuild tool's model dump: the sync model written as YAML (SnakeYAML dump of maps).
package org.lume.ide.api.model.dump

import java.io.File
import org.lume.ide.api.model.schema.SyncInfo
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

object ModelExporter {
  fun writeToYaml(syncInfo: SyncInfo, file: File) {
    val options = DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }
    file.writer().use { Yaml(options).dump(plain(syncInfo), it) }
  }

  private fun plain(v: Any?): Any? = when (v) {
    null, is String, is Number, is Boolean -> v
    is File -> v.path
    is Enum<*> -> v.name
    is List<*> -> v.map(::plain)
    else -> linkedMapOf<String, Any?>("kind" to v.javaClass.simpleName).apply {
      v.javaClass.methods
        .filter { it.parameterCount == 0 && it.declaringClass != Any::class.java && Regex("(get|is)[A-Z].*").matches(it.name) }
        .sortedBy { it.name }
        .forEach { m -> put(m.name.removePrefix("get").removePrefix("is").replaceFirstChar { it.lowercase() }, plain(m.invoke(v))) }
    }
  }
}
