// Stand-in for the host IDE's services and persisted state: only what this plug-in calls.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager {
  fun <T> getService(serviceClass: Class<T>): T
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

class ServiceContainer(private val owner: Any) {
  private val services = LinkedHashMap<Class<*>, Any>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun <T> get(serviceClass: Class<T>): T = synchronized(this) {
    @Suppress("UNCHECKED_CAST")
    services.getOrPut(serviceClass) { instantiate(serviceClass, owner, scope) } as T
  }

  fun dispose() {
    val all = synchronized(this) { services.values.toList().also { services.clear() } }
    all.asReversed().forEach { if (it is Disposable) Disposer.dispose(it) }
    scope.cancel()
  }

  companion object {
    fun instantiate(type: Class<*>, owner: Any, scope: CoroutineScope? = null): Any {
      type.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) }?.let { return it.get(null) }
      for (ctor in type.declaredConstructors.sortedByDescending { it.parameterCount }) {
        val args = ctor.parameterTypes.map { p ->
          when {
            p.isInstance(owner) -> owner
            scope != null && p.isInstance(scope) -> scope
            else -> null
          }
        }
        if (args.any { it == null }) continue
        ctor.isAccessible = true
        return ctor.newInstance(*args.toTypedArray())
      }
      throw IllegalStateException("No usable constructor in ${type.name}")
    }
  }
}

abstract class BaseState {
  /**
   * The delegate only holds the value; IntelliJ's BaseState also counts a modification on each
   * change.
   */
  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> =
    object : ReadWriteProperty<BaseState, String?> {
      private var value = defaultValue
      override fun getValue(thisRef: BaseState, property: KProperty<*>) = value
      override fun setValue(thisRef: BaseState, property: KProperty<*>, value: String?) { this.value = value }
    }
}
