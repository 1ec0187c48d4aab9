/*
 * Registers each plain library and each Android library from syncInfo as a project-level library
 * entity in storage. Every entity gets only CLASSES roots built from the library's jar files, and
 * all of them carry the context's entitySource.
 */
package com.android.tools.idea.projectsystem.lightbuild.sync

import com.intellij.platform.workspace.jps.entities.LibraryRoot
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.createLibraryEntity

import java.io.File

internal fun Context.populateLibraryTable()  {
  val libraries = syncInfo.libraries
  libraries.forEach { library ->
    val classPath = library.jarPath
    // A plain library has exactly one jar, so it gets a single CLASSES root built from jarPath
    // with an empty File as the second argument.
    val libraryRoot = LibraryRoot(
      createVirtualFileUrl(classPath, File(""), true),
      LibraryRootTypeId("CLASSES"))
    val libEntity = createLibraryEntity(library.name, LibraryTableId.ProjectLibraryTableId, listOf(libraryRoot), entitySource)
    storage.addEntity(libEntity)
  }

  val androidLibraries = syncInfo.androidLibraries
  androidLibraries.forEach { library ->
    val libraryRoots = library.compileJarFiles.map {
      LibraryRoot(
        createVirtualFileUrl(it, File(""), true),
        LibraryRootTypeId("CLASSES")
      )
    }
    // An Android library gets one CLASSES root per compile jar; if compileJarFiles is empty, the
    // entity is still added, with no roots.
    val libEntity = createLibraryEntity(library.name, LibraryTableId.ProjectLibraryTableId, libraryRoots, entitySource)
    storage.addEntity(libEntity)
  }
}
