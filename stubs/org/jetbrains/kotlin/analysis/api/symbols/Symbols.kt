// Stand-in for the host IDE's Kotlin analysis symbols: only what this plug-in calls.
package org.jetbrains.kotlin.analysis.api.symbols

import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.name.Name

open class KaSymbol

class KaFunctionSymbol(
  val receiverParameter: KaReceiverParameterSymbol?,
  val valueParameters: List<KaValueParameterSymbol>,
  val returnType: KaType,
) : KaSymbol()

class KaValueParameterSymbol(val name: Name, val returnType: KaType) : KaSymbol()

class KaReceiverParameterSymbol(val returnType: KaType) : KaSymbol()
