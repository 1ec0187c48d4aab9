// Stand-in for the host IDE's SDK: a named home folder of some SDK type.
package com.intellij.openapi.projectRoots;

public interface Sdk {
  String getName();
  String getHomePath();
  String getVersionString();
  SdkTypeId getSdkType();
}
