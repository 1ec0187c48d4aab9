// Stand-in for the host IDE's Logcat tool window: a plain log view, no device work.
package com.android.tools.idea.logcat

import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea

object LogcatMainPanelFactory {
  fun create(project: Project): JComponent = JScrollPane(JTextArea("Logcat for ${project.name}\n").apply { isEditable = false })
}
