// Stand-in for the host IDE's analytics messages: plain builders whose built messages print their set fields.
package com.google.wireless.android.sdk.stats

open class StatsMessage(private val name: String, fields: Map<String, Any?>) {
  val fields: Map<String, Any?> = LinkedHashMap(fields)
  /**
   * Prints name{key=value, ...} in the order the fields were set, not in protobuf text format.
   */
  override fun toString() = fields.entries.joinToString(", ", "$name{", "}") { "${it.key}=${it.value}" }
}

abstract class StatsBuilder<B : StatsBuilder<B>> {
  @JvmField protected val fields = LinkedHashMap<String, Any?>()
  @Suppress("UNCHECKED_CAST")
  protected fun put(key: String, value: Any?): B = (this as B).also { fields[key] = value }
  protected fun message(name: String) = StatsMessage(name, fields)
}

class LightbuildSyncRequestedEvent {
  enum class Trigger { PROJECT_LOADED, PROJECT_MODIFIED, USER_REQUEST }
  class Builder : StatsBuilder<Builder>() {
    fun setTrigger(v: Trigger) = put("trigger", v)
    fun build() = message("LightbuildSyncRequestedEvent")
  }
  companion object { @JvmStatic fun newBuilder() = Builder() }
}

class LightbuildSyncFinishedEvent {
  enum class Trigger { PROJECT_SYSTEM, STARTUP_ACTIVITY, VFS_FILE_LISTENER, NEW_PROJECT_EXECUTOR }
  enum class Result { SUCCESS, FAILURE }
  class Builder : StatsBuilder<Builder>() {
    fun setTrigger(v: Trigger) = put("trigger", v)
    fun setResult(v: Result) = put("result", v)
    fun setTotalDurationMs(v: Long) = put("totalDurationMs", v)
    fun setModulesCount(v: Int) = put("modulesCount", v)
    fun setDependenciesCount(v: Int) = put("dependenciesCount", v)
    fun build() = message("LightbuildSyncFinishedEvent")
  }
  companion object { @JvmStatic fun newBuilder() = Builder() }
}

class JniInspectionEvent(fields: Map<String, Any?>) : StatsMessage("JniInspectionEvent", fields) {
  enum class EventCategory { USAGE_EVENT, PERFORMANCE_EVENT }
  enum class JniInspectionType { PARAMETERS_INSPECTION_EVENT, ONLOAD_INSPECTION_EVENT, MISSING_FUNCTION_INSPECTION_EVENT }
  class PerformanceEvent {
    class Builder : StatsBuilder<Builder>() {
      fun setDelayMs(v: Int) = put("delayMs", v)
      fun build() = message("PerformanceEvent")
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
  }
  class Builder : StatsBuilder<Builder>() {
    fun setType(v: JniInspectionType) = put("type", v)
    fun setEventCategory(v: EventCategory) = put("eventCategory", v)
    fun setPerformanceEvent(v: PerformanceEvent.Builder) = put("performanceEvent", v.build())
    fun build() = JniInspectionEvent(fields)
  }
  companion object { @JvmStatic fun newBuilder() = Builder() }
}

/**
 * ProductDetails, MachineDetails and JvmDetails are data classes built by their constructors here,
 * not protobuf messages built through newBuilder.
 */
data class ProductDetails(val product: String = "", val version: String = "")

data class MachineDetails(val osName: String = System.getProperty("os.name"), val osArch: String = System.getProperty("os.arch"), val availableProcessors: Int = Runtime.getRuntime().availableProcessors())

data class JvmDetails(val name: String = System.getProperty("java.vm.name"), val version: String = System.getProperty("java.version"), val vendor: String = System.getProperty("java.vendor"))
