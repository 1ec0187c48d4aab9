// Stand-in for the host IDE's C/C++ project symbol table: the functions of the project's C/C++ files, headers included.
package com.jetbrains.cidr.lang.symbols.symtable

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.util.Processor
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCStandInParser
import com.jetbrains.cidr.lang.psi.functionSymbols
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.workspace.OCWorkspace

object OCGlobalProjectSymbolsCache {
  /**
   * Rebuilt from every project C/C++ file on each call, with no cache, unlike the platform's
   * table.
   */
  private fun symbols(project: Project): List<OCSymbol> =
    OCWorkspace.getInstance(project).files(OCStandInParser.extensions)
      .mapNotNull { PsiManager.getInstance(project).findFile(it) as? OCFile }.flatMap { it.functionSymbols() }

  @JvmStatic
  fun getAllSymbolNames(project: Project): Collection<String> = symbols(project).mapTo(LinkedHashSet()) { it.name }

  @JvmStatic
  fun processByQualifiedName(project: Project, processor: Processor<OCSymbol>, qualifiedName: String): Boolean =
    symbols(project).filter { it.name == qualifiedName }.all { processor.process(it) }
}
