// Stand-in for the host IDE's application-wide SDK table.
package com.intellij.openapi.projectRoots;

import java.util.ArrayList;
import java.util.List;

public class ProjectJdkTable {
  private static final ProjectJdkTable INSTANCE = new ProjectJdkTable();
  private final List<Sdk> sdks = new ArrayList<>();

  public static ProjectJdkTable getInstance() { return INSTANCE; }

  public synchronized Sdk findJdk(String name) {
    for (Sdk sdk : sdks) if (sdk.getName().equals(name)) return sdk;
    return null;
  }

  public synchronized Sdk[] getAllJdks() { return sdks.toArray(new Sdk[0]); }

  public synchronized List<Sdk> getSdksOfType(SdkTypeId type) {
    List<Sdk> r = new ArrayList<>();
    for (Sdk sdk : sdks) if (sdk.getSdkType().getName().equals(type.getName())) r.add(sdk);
    return r;
  }

  /**
   * Adding or removing an SDK notifies no listeners here, unlike the IDE's SDK table.
   */
  public synchronized void addJdk(Sdk sdk) { sdks.add(sdk); }
  public synchronized void removeJdk(Sdk sdk) { sdks.remove(sdk); }
}
