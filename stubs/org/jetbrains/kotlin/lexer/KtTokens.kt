// Stand-in for the host IDE's Kotlin tokens: only the modifier keywords this plug-in calls.
package org.jetbrains.kotlin.lexer

data class KtModifierKeywordToken(val value: String)

object KtTokens {
  @JvmField val EXTERNAL_KEYWORD = KtModifierKeywordToken("external")
  @JvmField val INTERNAL_KEYWORD = KtModifierKeywordToken("internal")
}
