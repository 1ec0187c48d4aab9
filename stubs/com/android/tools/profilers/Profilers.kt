// Stand-in for the host IDE's profiler client: the transport over a gRPC channel.
package com.android.tools.profilers

import com.android.tools.profiler.proto.Common
import com.android.tools.profiler.proto.Transport
import com.android.tools.profiler.proto.TransportServiceGrpc
import io.grpc.ManagedChannel
import io.grpc.Grpc
import io.grpc.InsecureChannelCredentials
import java.util.concurrent.ConcurrentHashMap

class ProfilerClient(channelName: String) {
  val transportClient: TransportServiceGrpc.TransportServiceBlockingStub =
    TransportServiceGrpc.newBlockingStub(channels.computeIfAbsent(channelName) { Grpc.newChannelBuilder(it, InsecureChannelCredentials.create()).build() })

  private companion object {
    val channels = ConcurrentHashMap<String, ManagedChannel>()
  }
}

class StudioProfilers(val client: ProfilerClient) {
  val deviceProcessMap: MutableMap<Common.Device, List<Common.Process>> = ConcurrentHashMap()

  val devices: List<Common.Device>
    get() = client.transportClient.getDevices(Transport.GetDevicesRequest.getDefaultInstance()).devicesList

  fun getProcesses(device: Common.Device): List<Common.Process> = deviceProcessMap.getOrPut(device) {
    client.transportClient.getProcesses(Transport.GetProcessesRequest.newBuilder().setDeviceId(device.deviceId).build()).processesList
  }
}
