// Stand-in for the host IDE's project implementation: services, user data, message bus, descriptor listeners.
package com.intellij.openapi.project.impl

import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import java.nio.file.Path

class ProjectImpl(basePath: Path?, private val name: String) : UserDataHolderBase(), Project {
  private val base = basePath?.toAbsolutePath()?.normalize()
  private val bus = MessageBus()
  private val services = ServiceContainer(this)
  @Volatile private var disposed = false

  init {
    // Listeners from plug-in descriptors are created eagerly here, while the IDE creates them on
    // first message.
    for ((topic, listener) in PluginDescriptors.projectListeners()) {
      try {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(topic, true, javaClass.classLoader) as Class<Any>
        bus.connect().subscribe(Topic(topic, type), ServiceContainer.instantiate(Class.forName(listener, true, javaClass.classLoader), this))
      } catch (t: Throwable) {
        Logger.getInstance(ProjectImpl::class.java).error("Cannot subscribe project listener $listener", t)
      }
    }
  }

  override fun getName() = name
  override fun getBasePath(): String? = base?.toString()
  override fun getBaseDir(): VirtualFile? = base?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
  override fun getMessageBus() = bus
  override fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)
  override fun isDisposed() = disposed
  /**
   * Any project without a base path counts as default here, unlike the IDE.
   */
  override fun isDefault() = base == null

  override fun dispose() {
    disposed = true
    services.dispose()
    bus.dispose()
  }

  override fun toString() = "Project(name=$name, basePath=$base)"
}
