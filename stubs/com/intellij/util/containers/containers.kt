// Stand-in for the host IDE's collection helpers: only what this plug-in calls.
package com.intellij.util.containers

fun <T> Iterable<T>?.isEmpty(): Boolean = this == null || !iterator().hasNext()
