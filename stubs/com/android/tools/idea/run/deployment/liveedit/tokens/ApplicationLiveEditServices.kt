// Stand-in for the host IDE's Live Edit build-system services.
package com.android.tools.idea.run.deployment.liveedit.tokens

import com.android.tools.idea.projectsystem.ClassContent
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.psi.KtFile

interface ApplicationLiveEditServices {
  fun getCompilationDependencies(file: PsiFile): CompilationDependencies?
  fun getClassContent(file: VirtualFile, className: String): ClassContent?
  fun getKotlinCompilerConfiguration(ktFile: KtFile): CompilerConfiguration
  fun getDesugarConfigs(): DesugarConfigs
  fun getRuntimeVersionString(): String

  interface CompilationDependencies
}

/**
 * Only the unknown case exists in this stub, unlike the host IDE, which also has a case that
 * carries known desugaring configs.
 */
sealed class DesugarConfigs {
  class NotKnown(val message: String) : DesugarConfigs()
}
