// Stand-in for the host IDE's assistant configuration scopes.
package com.google.studiobot.datamodel.config

enum class ConfigScope { IDE, PROJECT }
