// Stand-in for the host IDE's message bus: publishers are proxies calling every subscriber in order.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class MessageBus {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections += it }

  fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

  internal fun remove(connection: MessageBusConnection) = connections.remove(connection)

  fun <L> syncPublisher(topic: Topic<L>): L {
    val type = topic.listenerClass
    return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) {
        return@newProxyInstance when (method.name) {
          "equals" -> proxy === args[0]
          "hashCode" -> System.identityHashCode(proxy)
          else -> "Publisher($topic)"
        }
      }
      // Only the connections of this one bus are called here; the application and project bus
      // hierarchy of IntelliJ, with its broadcasting between buses, does not exist.
      for (connection in connections) {
        for (listener in connection.listeners(topic)) {
          try {
            method.invoke(listener, *(args ?: emptyArray()))
          } catch (e: InvocationTargetException) {
            Logger.getInstance(MessageBus::class.java).error("Listener of $topic failed", e.cause ?: e)
          }
        }
      }
      null
    })
  }

  fun dispose() {
    connections.toList().forEach { Disposer.dispose(it) }
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L> subscribe(topic: Topic<L>, handler: L) {
    subscriptions += topic to handler as Any
  }

  internal fun listeners(topic: Topic<*>) = subscriptions.filter { it.first == topic }.map { it.second }

  fun disconnect() = Disposer.dispose(this)

  override fun dispose() {
    subscriptions.clear()
    bus.remove(this)
  }
}
