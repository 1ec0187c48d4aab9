// Stand-in for the host IDE's device bridge: devices are the serials in system property android.devices, debuggable clients are android.clients (serial:process:jdwpPort, waiting for a debugger) and those started with startClient until "am force-stop"; installs and shell commands are logged to standard output.
package com.android.ddmlib

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface IShellOutputReceiver {
  fun addOutput(data: ByteArray?, offset: Int, length: Int)
  fun flush()
  fun isCancelled(): Boolean
}

interface IDevice {
  val serialNumber: String
  val clients: Array<Client>
  fun executeShellCommand(command: String, receiver: IShellOutputReceiver)
  fun installPackage(packageFilePath: String, reinstall: Boolean)
}

object NullOutputReceiver : IShellOutputReceiver {
  override fun addOutput(data: ByteArray?, offset: Int, length: Int) {}
  override fun flush() {}
  override fun isCancelled() = false
}

class ClientData(val processName: String, @Volatile var debuggerConnectionStatus: DebuggerStatus) {
  enum class DebuggerStatus { DEFAULT, WAITING, ATTACHED, ERROR }
}

class Client(val device: IDevice, val clientData: ClientData, val debuggerListenPort: Int) {
  override fun toString() = "Client(${device.serialNumber}, ${clientData.processName})"
}

class StandInDevice(override val serialNumber: String) : IDevice {
  val shellCommands: MutableList<String> = CopyOnWriteArrayList()
  val installedPackages: MutableList<String> = CopyOnWriteArrayList()
  private val known = ConcurrentHashMap<String, Client>()
  private val started = ConcurrentHashMap<String, Client>()

  override val clients: Array<Client>
    get() = (property("android.clients").mapNotNull { entry ->
      val fields = entry.split(':')
      if (fields.size < 2 || fields[0] != serialNumber) null
      else known.computeIfAbsent(fields[1]) { Client(this, ClientData(it, ClientData.DebuggerStatus.WAITING), fields.getOrNull(2)?.toIntOrNull() ?: -1) }
    } + started.values).toTypedArray()

  fun startClient(processName: String, debuggerListenPort: Int) =
    Client(this, ClientData(processName, ClientData.DebuggerStatus.WAITING), debuggerListenPort).also {
      started[processName] = it
      AndroidDebugBridge.clientChanged(it, AndroidDebugBridge.CHANGE_DEBUGGER_STATUS)
    }

  /**
   * Only records and prints the command, and the receiver gets a flush but no output; real ddmlib
   * runs the command on the device and passes its output to the receiver.
   */
  override fun executeShellCommand(command: String, receiver: IShellOutputReceiver) {
    shellCommands += command
    if (command.startsWith("am force-stop ")) started.remove(command.removePrefix("am force-stop ").trim())
    println("[adb -s $serialNumber shell] $command")
    receiver.flush()
  }

  /**
   * Only records and prints the path; nothing is installed, unlike real ddmlib.
   */
  override fun installPackage(packageFilePath: String, reinstall: Boolean) {
    installedPackages += packageFilePath
    println("[adb -s $serialNumber] install${if (reinstall) " -r" else ""} $packageFilePath")
  }

  override fun toString() = serialNumber
}

class AndroidDebugBridge {
  val devices: Array<IDevice>
    get() = property("android.devices").map { serial -> DEVICES.computeIfAbsent(serial) { StandInDevice(it) } }.toTypedArray()

  fun interface IClientChangeListener {
    fun clientChanged(client: Client, changeMask: Int)
  }

  companion object {
    const val CHANGE_DEBUGGER_STATUS = 2
    private val DEVICES = ConcurrentHashMap<String, IDevice>()
    private val listeners = CopyOnWriteArrayList<IClientChangeListener>()

    /**
     * Returns a new bridge on each call and never null; real ddmlib returns the one bridge that
     * was created, or null before one exists.
     */
    @JvmStatic
    fun getBridge() = AndroidDebugBridge()

    @JvmStatic
    fun addClientChangeListener(listener: IClientChangeListener) = listeners.add(listener)

    @JvmStatic
    fun removeClientChangeListener(listener: IClientChangeListener) = listeners.remove(listener)

    @JvmStatic
    fun clientChanged(client: Client, changeMask: Int) = listeners.forEach { it.clientChanged(client, changeMask) }
  }
}

private fun property(name: String) = System.getProperty(name).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
