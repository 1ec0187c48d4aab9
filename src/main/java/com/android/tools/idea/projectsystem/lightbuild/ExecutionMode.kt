/*
 * Lists the modes passed with tasks to a Lightbuild invocation.
 */
package com.android.tools.idea.projectsystem.lightbuild

enum class ExecutionMode {
    BUILD,
    TEST,
    TEST_DEBUG,
    CLEAN,
    INSTRUMENTED_TEST_DEBUG,
}
