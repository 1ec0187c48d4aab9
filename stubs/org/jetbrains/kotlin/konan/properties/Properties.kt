// Stand-in for the host IDE's Kotlin properties helper: only what this plug-in calls.
package org.jetbrains.kotlin.konan.properties

import java.util.Properties

fun Properties.hasProperty(key: String): Boolean = getProperty(key) != null
