// Stand-in for the host IDE's application id provider.
package com.android.tools.idea.run;

public interface ApplicationIdProvider {
  String getPackageName();

  String getTestPackageName();
}
