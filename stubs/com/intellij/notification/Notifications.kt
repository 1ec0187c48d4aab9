// Stand-in for the host IDE's notifications: groups come from the plug-in descriptors; shown ones are kept per project and printed.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  val actions: MutableList<AnAction> = mutableListOf()
  @Volatile var isExpired = false
    private set

  fun addAction(action: AnAction): Notification = apply { actions += action }
  fun expire() { isExpired = true }

  fun notify(project: Project?) {
    NotificationsManager.getNotificationsManager().add(project, this)
    // Besides recording the notification for getNotificationsOfType, this stub prints it to
    // standard output, while the IDE shows it through its notification bus with no console output.
    println("[notification] $this")
  }

  override fun toString() = "$type $title: $content" + if (actions.isEmpty()) "" else " [${actions.joinToString()}]"

  fun perform(action: AnAction, project: Project?) =
    action.actionPerformed(AnActionEvent(project) { if (it == KEY) this else null })

  companion object {
    const val KEY = "Notification"
  }
}

abstract class NotificationAction(text: String?) : AnAction(text) {
  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)
  override fun actionPerformed(e: AnActionEvent) = actionPerformed(e, e.dataContext.getData(Notification.KEY) as Notification)
}

class NotificationGroup(val displayId: String) {
  fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class NotificationGroupManager private constructor() {
  fun getNotificationGroup(groupId: String): NotificationGroup =
    PluginDescriptors.registrations("com.intellij.notificationGroup").firstOrNull { it["id"] == groupId }?.let { NotificationGroup(groupId) }
      ?: error("Notification group '$groupId' is not registered")

  companion object {
    private val instance = NotificationGroupManager()
    @JvmStatic fun getInstance(): NotificationGroupManager = instance
  }
}

class NotificationsManager private constructor() {
  private val shown = LinkedHashMap<Project?, MutableList<Notification>>()

  @Synchronized internal fun add(project: Project?, notification: Notification) { shown.getOrPut(project) { mutableListOf() } += notification }

  @Synchronized fun <T : Notification> getNotificationsOfType(type: Class<T>, project: Project?): List<T> =
    shown[project].orEmpty().filter { !it.isExpired }.filterIsInstance(type)

  companion object {
    private val instance = NotificationsManager()
    @JvmStatic fun getNotificationsManager(): NotificationsManager = instance
  }
}
