// Stand-in for the host IDE's instrumented-test results view: it records what its listener methods receive.
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import com.android.ddmlib.IDevice
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

enum class AndroidTestCaseResult { PASSED, FAILED, SKIPPED }

interface AndroidTestResultListener {
  fun onTestSuiteScheduled(device: IDevice)
  fun onTestSuiteStarted(device: IDevice, suiteName: String, testCaseCount: Int)
  fun onTestCaseStarted(device: IDevice, className: String, methodName: String)
  fun onTestCaseFinished(device: IDevice, className: String, methodName: String, result: AndroidTestCaseResult)
  fun onTestSuiteFinished(device: IDevice, result: AndroidTestCaseResult)
}

class AndroidTestSuiteView(parentDisposable: Disposable, val project: Project, val module: Module?) : ExecutionConsole, AndroidTestResultListener {
  private val log = CopyOnWriteArrayList<String>()
  private val results = CopyOnWriteArrayList<Pair<String, AndroidTestCaseResult>>()

  val events: List<String> get() = log

  fun count(result: AndroidTestCaseResult, device: IDevice? = null) = results.count { it.second == result && (device == null || it.first == device.serialNumber) }

  init {
    Disposer.register(parentDisposable, this)
  }

  private fun record(device: IDevice, text: String) {
    log += "[${device.serialNumber}] $text"
  }

  override fun onTestSuiteScheduled(device: IDevice) = record(device, "suite scheduled")

  override fun onTestSuiteStarted(device: IDevice, suiteName: String, testCaseCount: Int) = record(device, "suite '$suiteName' started ($testCaseCount tests)")

  override fun onTestCaseStarted(device: IDevice, className: String, methodName: String) = record(device, "$className#$methodName started")

  override fun onTestCaseFinished(device: IDevice, className: String, methodName: String, result: AndroidTestCaseResult) {
    results += device.serialNumber to result
    record(device, "$className#$methodName $result")
  }

  override fun onTestSuiteFinished(device: IDevice, result: AndroidTestCaseResult) =
    record(device, "suite finished $result (passed ${count(AndroidTestCaseResult.PASSED, device)}, failed ${count(AndroidTestCaseResult.FAILED, device)}, skipped ${count(AndroidTestCaseResult.SKIPPED, device)})")
}
