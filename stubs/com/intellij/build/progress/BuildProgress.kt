// Stand-in for the host IDE's build progress handle.
package com.intellij.build.progress

interface BuildProgress<T : BuildProgressDescriptor> {
  fun start(descriptor: T)
  fun finish()
  fun fail()
}
