// Stand-in for the host IDE's rd logging helpers.
package com.jetbrains.rd.util

inline fun <reified T> getLogger(): java.util.logging.Logger = java.util.logging.Logger.getLogger(T::class.java.name)

fun java.util.logging.Logger.warn(message: () -> Any?) = warning(message().toString())
