// Stand-in for the host IDE's module implementation.
package com.intellij.openapi.module.impl

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

class ModuleImpl(private val name: String, private val project: Project) : UserDataHolderBase(), Module {
  @Volatile private var disposed = false

  override fun getName() = name
  override fun getProject() = project
  override fun isDisposed() = disposed
  override fun dispose() { disposed = true }
  override fun toString() = "Module: '$name'"
}
