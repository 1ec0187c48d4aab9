// Stand-in for the host IDE's assistant prompting keys: only what this plug-in calls.
package com.android.studio.ml.prompting

import com.intellij.openapi.util.Key

@JvmField
val IGNORE_JPS_CONTEXT_PROVIDER: Key<Boolean> = Key.create("IGNORE_JPS_CONTEXT_PROVIDER")
