// Stand-in for the host IDE's SDK Manager: a plain list of the packages in the SDK folder.
package com.android.tools.idea.sdkmanager

import com.android.tools.idea.sdk.IdeSdks
import com.intellij.openapi.project.Project
import java.awt.image.BufferedImage
import java.io.File
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollPane

object SdkManagerPanelFactory {
  val icon: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

  fun create(project: Project): JComponent {
    val sdk = IdeSdks.getInstance().androidSdkPath
    val dirs = { f: File? -> f?.listFiles(File::isDirectory)?.sortedBy { it.name }.orEmpty() }
    val packages = dirs(sdk).flatMap { d -> listOf(d.name) + dirs(d).map { "${d.name};${it.name}" } }
    return JScrollPane(JList(arrayOf("Android SDK: ${sdk ?: "not set"}") + packages))
  }
}
