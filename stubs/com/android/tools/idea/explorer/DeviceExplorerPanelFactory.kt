// Stand-in for the host IDE's Device Explorer: a plain list of the debug bridge's devices, no file transfer.
package com.android.tools.idea.explorer

import com.android.ddmlib.AndroidDebugBridge
import com.intellij.openapi.project.Project
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollPane

object DeviceExplorerPanelFactory {
  val icon: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

  fun create(project: Project): JComponent {
    val devices = AndroidDebugBridge.getBridge().devices.map { it.serialNumber }
    return JScrollPane(JList(arrayOf("Devices") + devices))
  }
}
