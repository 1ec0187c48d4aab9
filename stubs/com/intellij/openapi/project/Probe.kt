// Stand-in for the host IDE: temporary probe.
package com.intellij.openapi.project
class Probe
