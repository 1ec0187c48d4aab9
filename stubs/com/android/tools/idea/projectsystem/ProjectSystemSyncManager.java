// Stand-in for the host IDE's project-system sync manager interface.
package com.android.tools.idea.projectsystem;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.wireless.android.sdk.stats.LightbuildSyncRequestedEvent;

public interface ProjectSystemSyncManager {
  boolean isSyncNeeded();

  boolean isSyncInProgress();

  SyncResult getLastSyncResult();

  ListenableFuture<SyncResult> requestSyncProject(SyncReason reason);

  enum SyncResult { UNKNOWN, SUCCESS, FAILURE }

  enum SyncReason {
    PROJECT_LOADED, PROJECT_MODIFIED, USER_REQUEST;

    public LightbuildSyncRequestedEvent.Trigger getForStats() { return LightbuildSyncRequestedEvent.Trigger.valueOf(name()); }
  }

  interface SyncResultListener {
    void syncEnded(SyncResult result);
  }
}
