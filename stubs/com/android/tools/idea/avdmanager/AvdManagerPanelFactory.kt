// Stand-in for the host IDE's Device Manager: a plain list of the virtual devices in the AVD folder.
package com.android.tools.idea.avdmanager

import com.intellij.openapi.project.Project
import java.awt.image.BufferedImage
import java.io.File
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollPane

object AvdManagerPanelFactory {
  val icon: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

  fun create(project: Project): JComponent {
    val home = System.getenv("ANDROID_AVD_HOME")?.let(::File)
               ?: File(System.getenv("ANDROID_USER_HOME") ?: "${System.getProperty("user.home")}/.android", "avd")
    val avds = home.listFiles { f -> f.name.endsWith(".ini") }?.map { it.nameWithoutExtension }?.sorted().orEmpty()
    return JScrollPane(JList(arrayOf("Virtual devices in $home") + avds))
  }
}
