package com.android.tools.game

import com.android.tools.idea.project.AndroidNotification
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.image.BufferedImage
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel

/** A frame standing in for an IDE tool window of [project]: a header with the tool's title and icon over its panel. */
class FakeToolWindow(val project: Project, title: String, icon: Icon, content: JComponent) : JFrame(title) {
  init {
    iconImage = BufferedImage(maxOf(icon.iconWidth, 1), maxOf(icon.iconHeight, 1), BufferedImage.TYPE_INT_ARGB).also {
      icon.paintIcon(null, it.graphics, 0, 0)
    }
    add(JLabel(title, icon, JLabel.LEADING).apply { border = BorderFactory.createEmptyBorder(4, 8, 4, 8) }, BorderLayout.NORTH)
    add(content, BorderLayout.CENTER)
    setSize(1200, 800)
    setLocationRelativeTo(null)
  }
}

/** Builds [content] on the UI thread and shows it in a [FakeToolWindow] that gets the project's notifications. */
internal fun openToolWindow(windowId: String, project: Project, title: String, icon: Icon, content: () -> JComponent): CommonWindowWrapper {
  lateinit var frame: JFrame
  ApplicationManager.getApplication().invokeAndWait {
    frame = FakeToolWindow(project, title, icon, content())
    AndroidNotification.setFallbackNotificationDestination(project, frame)
  }
  return CommonWindowWrapper(windowId, frame)
}
