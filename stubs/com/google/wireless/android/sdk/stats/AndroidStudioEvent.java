// Stand-in for the host IDE's analytics event message: a plain builder that prints its set fields.
package com.google.wireless.android.sdk.stats;

public final class AndroidStudioEvent extends StatsMessage {
  private AndroidStudioEvent(Builder b) { super("AndroidStudioEvent", b.fields); }

  public static Builder newBuilder() { return new Builder(); }

  public enum EventCategory { PROJECT_SYSTEM }

  public enum EventKind { LIGHTBUILD_SYNC_REQUESTED_EVENT, LIGHTBUILD_SYNC_FINISHED_EVENT, JNI_INSPECTION, GAME_TOOLS_PING }

  /**
   * These setters store a null argument, whereas a protobuf builder throws NullPointerException on
   * one.
   */
  public static final class Builder extends StatsBuilder<Builder> {
    public Builder setCategory(EventCategory v) { return put("category", v); }
    /**
     * This gives null when the kind was never set; a protobuf getter returns the field's default
     * instead.
     */
    public EventKind getKind() { return (EventKind) fields.get("kind"); }
    public Builder setKind(EventKind v) { return put("kind", v); }
    public Builder setLightbuildSyncRequestedEvent(LightbuildSyncRequestedEvent.Builder v) { return put("lightbuildSyncRequestedEvent", v.build()); }
    public Builder setLightbuildSyncFinishedEvent(LightbuildSyncFinishedEvent.Builder v) { return put("lightbuildSyncFinishedEvent", v.build()); }
    public JniInspectionEvent getJniInspectionEvent() { return (JniInspectionEvent) fields.get("jniInspectionEvent"); }
    public Builder setJniInspectionEvent(JniInspectionEvent v) { return put("jniInspectionEvent", v); }
    public Builder setProductDetails(ProductDetails v) { return put("productDetails", v); }
    public Builder setMachineDetails(MachineDetails v) { return put("machineDetails", v); }
    public Builder setJvmDetails(JvmDetails v) { return put("jvmDetails", v); }
    public Builder setProjectId(String v) { return put("projectId", v); }
    public AndroidStudioEvent build() { return new AndroidStudioEvent(this); }
  }
}
