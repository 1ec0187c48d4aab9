// Stand-in for the host IDE's Kotlin compiler arguments: only what this plug-in sets.
package org.jetbrains.kotlin.cli.common.arguments

open class CommonCompilerArguments {
  var apiVersion: String? = null
  var languageVersion: String? = null
  var pluginClasspaths: Array<String>? = null
  var pluginOptions: Array<String>? = null
  var autoAdvanceApiVersion = true
  var autoAdvanceLanguageVersion = true
}

class K2JVMCompilerArguments : CommonCompilerArguments()
