// Stand-in for the host IDE's threading annotations.
package com.android.annotations.concurrency

@Retention(AnnotationRetention.SOURCE)
annotation class AnyThread
