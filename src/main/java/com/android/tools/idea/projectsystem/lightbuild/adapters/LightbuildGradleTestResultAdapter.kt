/*
 * Turns one device's test-result callbacks into calls on the instrumented-test results view,
 * passing the device with each call so the view can keep results apart per device. Constructing
 * the adapter schedules the device's suite in the view, so it has to exist before any suite event
 * arrives.
 */
package com.android.tools.idea.projectsystem.lightbuild.adapters

import com.android.ddmlib.IDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.android.tools.utp.TaskOutputProcessorListener
import com.android.tools.utp.TaskOutputProcessorListener.TestStatus

/** Hands the test-result events of one device to the instrumented-test results view. */
class LightbuildGradleTestResultAdapter(
  private val device: IDevice,
  private val name: String,
  private val console: AndroidTestSuiteView,
) : TaskOutputProcessorListener {

  init {
    console.onTestSuiteScheduled(device)
  }

  /**
   * The suite name from the event is ignored; the view always gets the name given at construction.
   */
  override fun onTestSuiteStarted(suiteName: String, testCount: Int) = console.onTestSuiteStarted(device, name, testCount)

  override fun onTestCaseStarted(className: String, methodName: String) = console.onTestCaseStarted(device, className, methodName)

  override fun onTestCaseFinished(className: String, methodName: String, status: TestStatus) =
    console.onTestCaseFinished(device, className, methodName, status.toResult())

  override fun onTestSuiteFinished(status: TestStatus) = console.onTestSuiteFinished(device, status.toResult())

  /**
   * Maps each runner status to the view's result of the same name.
   */
  private fun TestStatus.toResult() = when (this) {
    TestStatus.PASSED -> AndroidTestCaseResult.PASSED
    TestStatus.FAILED -> AndroidTestCaseResult.FAILED
    TestStatus.SKIPPED -> AndroidTestCaseResult.SKIPPED
  }
}
