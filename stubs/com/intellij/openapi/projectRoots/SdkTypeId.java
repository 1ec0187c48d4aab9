// Stand-in for the host IDE's SDK type id.
package com.intellij.openapi.projectRoots;

public interface SdkTypeId {
  String getName();
}
