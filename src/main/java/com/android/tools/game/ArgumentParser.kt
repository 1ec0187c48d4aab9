/*
 * Parses a command line whose first element must be the process name 'game-tools', followed by
 * flag/value pairs. Each value lands in a read-only property, and parse returns the same instance.
 */
package com.android.tools.game

class ArgumentParser {
  var mode: String? = null
    private set
  var port: String? = null
    private set
  var appWindow: String? = null
    private set
  var sdkPath: String? = null
    private set

  fun parse(args: Array<String>): ArgumentParser {
    val iterator = args.iterator()
    // An empty array throws NoSuchElementException here, and so does a trailing flag with no
    // value. A repeated flag keeps its last value.
    val process = iterator.next()
    if (process != "game-tools") {
      throw IllegalArgumentException("Invalid process name $process.")
    }

    while (iterator.hasNext()) {
      when (val flag = iterator.next()) {
        "--app-window" -> appWindow = iterator.next()
        "--mode" -> mode = iterator.next()
        "--port" -> port = iterator.next()
        "--android-sdk" -> sdkPath = iterator.next()
        else -> throw IllegalArgumentException("Unknown argument $flag.")
      }
    }
    return this

  }
}
