// Stand-in for the Lightbuild CLI's distribution download hook: only what this plug-in implements.
package org.lume.android.cli.distribution

interface LumeDistributionDownloader {
  fun download(version: String): Boolean
}
