// Stand-in for the host IDE's promises, on CompletableFuture.
@file:JvmName("Promises")
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import java.util.function.Function

interface Promise<T> {
  fun onSuccess(handler: Consumer<in T>): Promise<T>
  fun onError(handler: Consumer<in Throwable>): Promise<T>
  fun onProcessed(handler: Consumer<in T?>): Promise<T>
  fun <R> then(done: Function<in T, out R>): Promise<R>
  fun isDone(): Boolean
  fun blockingGet(timeout: Int, unit: TimeUnit = TimeUnit.MILLISECONDS): T?
}

open class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  private fun unwrap(e: Throwable) = if (e is CompletionException && e.cause != null) e.cause!! else e

  fun setResult(result: T?) { future.complete(result) }

  fun setError(error: Throwable): Boolean = future.completeExceptionally(error)

  /**
   * A message error here becomes a plain RuntimeException, whereas the platform's promises wrap
   * messages in their own error type.
   */
  fun setError(message: String): Boolean = setError(RuntimeException(message))

  override fun onSuccess(handler: Consumer<in T>) = apply { future.thenAccept(handler) }

  override fun onError(handler: Consumer<in Throwable>) = apply { future.exceptionally { handler.accept(unwrap(it)); null } }

  override fun onProcessed(handler: Consumer<in T?>) = apply { future.whenComplete { v, e -> handler.accept(if (e == null) v else null) } }

  override fun <R> then(done: Function<in T, out R>): Promise<R> {
    val next = AsyncPromise<R>()
    future.whenComplete { v, e ->
      if (e != null) next.setError(unwrap(e))
      else try { next.setResult(done.apply(v)) } catch (t: Throwable) { next.setError(t) }
    }
    return next
  }

  override fun isDone() = future.isDone

  override fun blockingGet(timeout: Int, unit: TimeUnit): T? = try {
    future.get(timeout.toLong(), unit)
  } catch (e: ExecutionException) {
    throw e.cause ?: e
  }
}

fun <T> resolvedPromise(result: T): Promise<T> = AsyncPromise<T>().apply { setResult(result) }

fun <T> resolvedPromise(): Promise<T> = resolvedPromise(null as T)

fun <T> rejectedPromise(error: Throwable): Promise<T> = AsyncPromise<T>().apply { setError(error) }

fun <T> rejectedPromise(message: String): Promise<T> = rejectedPromise(RuntimeException(message))
