// Stand-in for the host IDE's UTP result reader; a result line is <UTP_TEST_RESULT_ON_TEST_RESULT_EVENT>serial|event|className|methodName|status</UTP_TEST_RESULT_ON_TEST_RESULT_EVENT> with event SUITE_STARTED (className = suite name, methodName = test count), TEST_STARTED, TEST_FINISHED or SUITE_FINISHED and status PASSED, FAILED or SKIPPED (empty where it does not apply).
package com.android.tools.utp

interface TaskOutputProcessorListener {
  fun onTestSuiteStarted(suiteName: String, testCount: Int)
  fun onTestCaseStarted(className: String, methodName: String)
  fun onTestCaseFinished(className: String, methodName: String, status: TestStatus)
  fun onTestSuiteFinished(status: TestStatus)

  enum class TestStatus { PASSED, FAILED, SKIPPED }
}

class TaskOutputProcessor(private val listeners: Map<String, TaskOutputProcessorListener>) {
  fun process(line: String): Boolean {
    val start = line.indexOf(OPEN_TAG)
    val end = line.indexOf(CLOSE_TAG, start + 1)
    if (start < 0 || end < 0) return false
    val fields = line.substring(start + OPEN_TAG.length, end).split('|')
    if (fields.size != 5) return false
    val (serial, event, className, methodName) = fields
    val listener = listeners[serial] ?: return false
    val status = TaskOutputProcessorListener.TestStatus.entries.firstOrNull { it.name == fields[4].trim() } ?: TaskOutputProcessorListener.TestStatus.FAILED
    when (event) {
      "SUITE_STARTED" -> listener.onTestSuiteStarted(className, methodName.toIntOrNull() ?: 0)
      "TEST_STARTED" -> listener.onTestCaseStarted(className, methodName)
      "TEST_FINISHED" -> listener.onTestCaseFinished(className, methodName, status)
      "SUITE_FINISHED" -> listener.onTestSuiteFinished(status)
      else -> return false
    }
    return true
  }

  companion object {
    const val OPEN_TAG = "<UTP_TEST_RESULT_ON_TEST_RESULT_EVENT>"
    const val CLOSE_TAG = "</UTP_TEST_RESULT_ON_TEST_RESULT_EVENT>"
  }
}
