// Stand-in for the host IDE's profiler transport: a loopback gRPC server over the debug bridge's devices.
package com.android.tools.idea.transport

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.IDevice
import com.android.tools.profiler.proto.Common
import com.android.tools.profiler.proto.Transport
import com.android.tools.profiler.proto.TransportServiceGrpc
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class TransportService private constructor() : TransportServiceGrpc.TransportServiceImplBase() {
  private val processStarts = ConcurrentHashMap<String, Long>()

  private fun connected(): List<IDevice> = AndroidDebugBridge.getBridge().devices.toList()

  private fun device(id: Long) = connected().find { it.serialNumber.hashCode().toLong() == id }
    ?: throw Status.NOT_FOUND.withDescription("Stream $id is not connected.").asRuntimeException()

  override fun getCurrentTime(request: Transport.TimeRequest, response: StreamObserver<Transport.TimeResponse>) = reply(response) {
    device(request.streamId)
    Transport.TimeResponse.newBuilder().setTimestampNs(System.nanoTime()).build()
  }

  override fun getDevices(request: Transport.GetDevicesRequest, response: StreamObserver<Transport.GetDevicesResponse>) = reply(response) {
    Transport.GetDevicesResponse.newBuilder().addAllDevices(connected().map {
      // Manufacturer and model are always reported as Unknown here, while Android Studio's
      // transport reads both from the device.
      Common.Device.newBuilder().setDeviceId(it.serialNumber.hashCode().toLong()).setSerial(it.serialNumber)
        .setManufacturer("Unknown").setModel("Unknown").build()
    }).build()
  }

  override fun getProcesses(request: Transport.GetProcessesRequest, response: StreamObserver<Transport.GetProcessesResponse>) = reply(response) {
    val device = device(request.deviceId)
    Transport.GetProcessesResponse.newBuilder().addAllProcesses(device.clients.map {
      // The start time is the host's nanoTime when this service first lists the process, kept per
      // serial and process name, rather than the time the process actually started on the device.
      val start = processStarts.computeIfAbsent("${device.serialNumber}/${it.clientData.processName}") { System.nanoTime() }
      Common.Process.newBuilder().setName(it.clientData.processName).setStartTimestampNs(start).build()
    }).build()
  }

  private fun <T> reply(response: StreamObserver<T>, call: () -> T) = try {
    response.onNext(call())
    response.onCompleted()
  } catch (e: Exception) {
    response.onError(e)
  }

  companion object {
    private val server by lazy {
      NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).addService(TransportService()).build().start()
    }

    fun getChannelName() = "localhost:${server.port}"
  }
}
