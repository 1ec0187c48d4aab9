// Stand-in for the host IDE's Kotlin type variance: only what this plug-in calls.
package org.jetbrains.kotlin.types

enum class Variance { INVARIANT }
