package com.android.tools.game

import com.android.tools.game.protos.AppWindow
import com.android.tools.game.protos.CreateWindowRequest
import com.android.tools.game.protos.CreateWindowResponse
import com.android.tools.game.protos.GameToolsServiceGrpc
import com.android.tools.game.protos.StartProfilingRequest
import com.android.tools.game.protos.StartProfilingResponse
import com.android.tools.idea.io.grpc.NettyServerBuilder
import com.android.tools.idea.io.grpc.Server
import com.android.tools.idea.io.grpc.Status
import com.android.tools.idea.io.grpc.StatusRuntimeException
import com.android.tools.idea.io.grpc.StreamObserver
import com.intellij.openapi.project.Project
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Serves the game tools over gRPC on the loopback interface ([port] 0 picks a free port). Windows are
 * opened for [project]; one profiler service holds every profiler window, so profiling can start in them.
 */
class GameToolsServer(private val project: Project, port: Int) {
  private val profilerService = ProfilerServiceImpl()
  private val server: Server = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    .addService(Service())
    .build()

  /** Binds the port and returns; a non-daemon thread keeps the process alive until [shutdown]. */
  fun start() {
    server.start()
    thread(name = "GameToolsServer") { server.awaitTermination() }
  }

  fun shutdown() {
    server.shutdown().awaitTermination(5, TimeUnit.SECONDS)
  }

  private inner class Service : GameToolsServiceGrpc.GameToolsServiceImplBase() {
    override fun createWindow(request: CreateWindowRequest, responseObserver: StreamObserver<CreateWindowResponse>) = respond(responseObserver) {
      val service = when (request.appWindow) {
        AppWindow.PROFILER -> profilerService
        AppWindow.SDK_MANAGER -> SdkManagerServiceImpl()
        AppWindow.AVD_MANAGER -> AvdManagerServiceImpl()
        AppWindow.DEVICE_EXPLORER -> DeviceFileExplorerServiceImpl()
        AppWindow.LOGCAT -> LogcatServiceImpl()
        else -> throw Status.INVALID_ARGUMENT.withDescription("Unknown window ${request.appWindow}.").asRuntimeException()
      }
      val windowId = UUID.randomUUID().toString()
      service.createWindow(windowId, project)
      CreateWindowResponse.newBuilder().setWindowId(windowId).build()
    }

    override fun startProfiling(request: StartProfilingRequest, responseObserver: StreamObserver<StartProfilingResponse>) = respond(responseObserver) {
      profilerService.startProfiler(request)
      StartProfilingResponse.getDefaultInstance()
    }

    /** Sends the result of [call], or its error: Status errors unchanged, anything else as INTERNAL. */
    private fun <T> respond(responseObserver: StreamObserver<T>, call: () -> T) {
      val response = try {
        call()
      }
      catch (e: StatusRuntimeException) {
        return responseObserver.onError(e)
      }
      catch (e: Throwable) {
        return responseObserver.onError(Status.INTERNAL.withDescription(e.toString()).withCause(e).asRuntimeException())
      }
      responseObserver.onNext(response)
      responseObserver.onCompleted()
    }
  }
}
