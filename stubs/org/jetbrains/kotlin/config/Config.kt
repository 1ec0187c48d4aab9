// Stand-in for the host IDE's Kotlin compiler configuration types: only what this plug-in calls.
package org.jetbrains.kotlin.config

class CompilerSettings

class CompilerConfiguration

enum class KotlinModuleKind { DEFAULT }
