// Stand-in for the host IDE's Kotlin file-facade naming: `@file:JvmName` or the file name plus "Kt".
package org.jetbrains.kotlin.fileClasses

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtStringTemplateExpression

val KtFile.javaFileFacadeFqName: FqName
  get() {
    val jvmName = annotationEntries.firstOrNull { it.shortName?.asString() == "JvmName" }?.valueArguments?.firstOrNull()
      ?.let { it.getArgumentExpression() as? KtStringTemplateExpression }?.entries?.joinToString("") { it.text }
    val facade = jvmName ?: (name.substringBeforeLast('.').replace(Regex("\\W"), "_").replaceFirstChar { it.uppercaseChar() } + "Kt")
    return FqName(listOf(packageFqName.asString(), facade).filter { it.isNotEmpty() }.joinToString("."))
  }
