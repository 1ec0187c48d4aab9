// Stand-in for the host IDE's well-known Maven artifact ids.
package com.android.ide.common.repository

data class WellKnownMavenArtifactId(val groupId: String, val artifactId: String)
