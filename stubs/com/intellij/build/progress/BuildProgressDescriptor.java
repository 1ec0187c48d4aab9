// Stand-in for the host IDE's build progress descriptor.
package com.intellij.build.progress;

import com.intellij.build.DefaultBuildDescriptor;

public interface BuildProgressDescriptor {
  String getTitle();

  DefaultBuildDescriptor getBuildDescriptor();
}
