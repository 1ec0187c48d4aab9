// Stand-in for the host IDE's profiler tool window: a plain panel over the transport's devices and processes.
package com.android.tools.idea.profilers

import com.android.tools.idea.transport.TransportService
import com.android.tools.profiler.proto.Common
import com.android.tools.profilers.ProfilerClient
import com.android.tools.profilers.StudioProfilers
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.Timer

interface ToolWindowWrapper {
  fun activate()
}

class PreferredProcessInfo(val deviceName: String, val processName: String, val filter: (Common.Process) -> Boolean)

class AndroidProfilerToolWindow(private val toolWindow: ToolWindowWrapper, project: Project) {
  val profilers: StudioProfilers? = StudioProfilers(ProfilerClient(TransportService.getChannelName()))
  private val status = JLabel("Profiler for ${project.name}: no process selected.")
  private val processes = DefaultListModel<String>()
  val profilersPanel: JComponent = JPanel(BorderLayout()).apply {
    add(status, BorderLayout.NORTH)
    add(JScrollPane(JList(processes)), BorderLayout.CENTER)
  }
  private var preferred: PreferredProcessInfo? = null
  private val poll = Timer(1000) { update() }

  fun profile(info: PreferredProcessInfo) = SwingUtilities.invokeLater {
    preferred = info
    toolWindow.activate()
    update()
    if (status.text.startsWith("Waiting")) poll.start()
  }

  private fun update() {
    val info = preferred ?: return
    val profilers = profilers ?: return
    profilers.deviceProcessMap.clear()
    val device = profilers.devices.find { getDeviceDisplayName(it.manufacturer, it.model, it.serial) == info.deviceName }
    val all = device?.let { profilers.getProcesses(it) }.orEmpty()
    processes.clear()
    all.forEach { processes.addElement(it.name) }
    val process = all.find { it.name == info.processName && info.filter(it) }
    status.text = if (process == null) "Waiting for ${info.processName} on ${info.deviceName}" else "Profiling ${process.name} on ${info.deviceName}"
    if (process != null) poll.stop()
  }

  companion object {
    fun getDeviceDisplayName(manufacturer: String, model: String, serial: String) = "$manufacturer $model ($serial)"
  }
}
