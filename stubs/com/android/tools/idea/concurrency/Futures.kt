// Stand-in for the host IDE's future helpers over Guava futures.
package com.android.tools.idea.concurrency

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

fun <T> ListenableFuture<T>.addCallback(executor: Executor, success: (T) -> Unit, failure: (Throwable) -> Unit) =
  Futures.addCallback(this, object : FutureCallback<T> {
    override fun onSuccess(result: T) = success(result)
    override fun onFailure(t: Throwable) = failure(t)
  }, executor)

fun <I, O> ListenableFuture<I>.transform(executor: Executor, function: (I) -> O): ListenableFuture<O> =
  Futures.transform(this, { function(it) }, executor)
