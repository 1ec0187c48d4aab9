// Stand-in for the host IDE's analytics details: plain details of this JVM's machine.
package com.android.tools.idea.stats

import com.google.wireless.android.sdk.stats.MachineDetails
import com.google.wireless.android.sdk.stats.ProductDetails
import java.io.File

object AndroidStudioUsageTracker {
  fun getProductDetails() = ProductDetails("host IDE", System.getProperty("idea.version", "dev"))

  fun getMachineDetails(homePath: File) = MachineDetails()
}
