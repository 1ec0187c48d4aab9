// Stand-in for the host IDE's repackaged gRPC: the plain io.grpc types under the host's names.
package com.android.tools.idea.io.grpc

typealias Status = io.grpc.Status
typealias StatusRuntimeException = io.grpc.StatusRuntimeException
typealias Server = io.grpc.Server
typealias StreamObserver<T> = io.grpc.stub.StreamObserver<T>
typealias NettyServerBuilder = io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
