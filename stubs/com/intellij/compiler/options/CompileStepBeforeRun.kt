// Stand-in for the host IDE's "Build before run" step.
package com.intellij.compiler.options

import com.intellij.execution.BeforeRunTask

class CompileStepBeforeRun {
  class MakeBeforeRunTask : BeforeRunTask<MakeBeforeRunTask>()
}
