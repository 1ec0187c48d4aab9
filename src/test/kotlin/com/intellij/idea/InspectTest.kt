/*
 * Runs the launcher's inspect verb on small projects of Kotlin, Java and C or C++ sources and
 * compares its report: one problem per line, as line:column, highlight type and message, with
 * numbered fixes under it. project writes the given relative paths and texts into the temporary
 * folder, and launch runs the verb in this JVM. A second run with --fix and a number applies that
 * fix, and the test then reads the rewritten source. Fix numbers run on across the whole report,
 * in the order of its problems.
 */
package com.intellij.idea

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class InspectTest {
  @get:Rule val tmp = TemporaryFolder()

  /**
   * Paths are relative to the project root; each is used both as a key when writing the project
   * and as the file passed to inspect.
   */
  private val cpp = "src/cpp/native-lib.cpp"
  private val kt = "src/com/example/hello/NativeLib.kt"

  private fun project(vararg files: Pair<String, String>) = writeFiles(tmp.root, mapOf(*files)).path

  @Test
  fun `the signature and JNI_OnLoad inspections report the wrong types and a fix rewrites the function`() {
    // The Kotlin function takes an Int and returns a String, but its C definition returns jint and
    // lacks the parameter; JNI_OnLoad is given a void return and an int second parameter.
    val dir = project(kt to "package com.example.hello\nclass NativeLib {\n  external fun stringFromJNI(count: Int): String\n}",
                      cpp to "#include <jni.h>\n\nextern \"C\" JNIEXPORT jint JNICALL\n" +
                             "Java_com_example_hello_NativeLib_stringFromJNI(JNIEnv *env, jobject thiz) {\n  return 0;\n}\n\n" +
                             "JNIEXPORT void JNI_OnLoad(JavaVM *vm, int reserved) {}")
    val (code, text) = launch("inspect", dir, cpp)
    assertEquals(text, 0, code)
    assertEquals("""
      3:22 GENERIC_ERROR Incorrect return type jint, which should have been jstring.
        fix 1: Fix return type of Java_com_example_hello_NativeLib_stringFromJNI.
      4:73 GENERIC_ERROR Missing parameter: 'jint count'.
        fix 2: Insert missing parameters
      8:11 WEAK_WARNING Wrong type
        fix 3: Change return type to 'jint'
      8:43 LIKE_UNKNOWN_SYMBOL Wrong type
        fix 4: Change type to void *
    """.trimIndent(), text.trim())
    // The output of the fix run holds a "--- path" header for the file it changed, and the file
    // itself now ends its parameter list with jint count.
    val fixed = launch("inspect", dir, cpp, "--fix", "2").second
    assertTrue(fixed, "--- $cpp\n" in fixed && "(JNIEnv *env, jobject thiz, jint count) {" in File(dir, cpp).readText())
  }

  @Test
  fun `overloads, JNINativeMethod tables and C against C++ reference types are checked`() {
    val dir = project(
      "src/p/Lib.kt" to "package p\nclass Lib {\n  external fun f(a: Int): Int\n  external fun f(s: String): Int\n  external fun reg(a: Int, b: Long): Int\n}",
      "src/p/J.java" to "package p;\npublic class J {\n  public static native String hi(int[] a);\n}",
      "src/a.cpp" to "#include <jni.h>\nextern \"C\" jint Java_p_Lib_f(JNIEnv *env, jobject thiz, jint a) { return a; }\n" +
                     "extern \"C\" jint Java_p_Lib_f__Ljava_lang_String_2(JNIEnv *env, jobject thiz, jstring s) { return 0; }\n" +
                     "extern \"C\" jobject Java_p_J_hi(JNIEnv *env, jclass c, jintArray a) { return 0; }\n" +
                     "static jint add(JNIEnv *env, jobject thiz, jint a) { return a; }\n" +
                     "static JNINativeMethod methods[] = {\n  {\"reg\", \"(IJ)I\", (void *) add},\n};",
      "src/b.c" to "#include <jni.h>\njobject Java_p_J_hi(JNIEnv *env, jclass c, jintArray a) { return 0; }")
    assertEquals("""
      2:17 GENERIC_ERROR Multiple incompatible methods are linked to this JNI method.
        fix 1: Specialize to f(int)
        fix 2: Specialize to f(String)
      4:12 GENERIC_ERROR Incorrect return type jobject, which should have been jstring.
        fix 3: Fix return type of Java_p_J_hi.
      5:50 GENERIC_ERROR Missing parameter: 'jlong b'.
        fix 4: Insert missing parameters
    """.trimIndent(), launch("inspect", dir, "src/a.cpp").second.trim())
    assertEquals("No problems", launch("inspect", dir, "src/b.c").second.trim())
    launch("inspect", dir, "src/a.cpp", "--fix", "1")
    // Fix 1 renames the short name to the long one by appending the mangled signature __I of
    // f(int).
    assertTrue(File(dir, "src/a.cpp").readText().startsWith("#include <jni.h>\nextern \"C\" jint Java_p_Lib_f__I(JNIEnv"))
  }

  @Test
  fun `a Kotlin external fun without a C definition gets a stub, a local one an error, and with no C source no fix`() {
    // missing is a @JvmStatic companion function, so its stub takes jclass; its parameter env
    // would clash with JNIEnv *env and comes out as env_2. local is declared inside run().
    val dir = project(kt to "package com.example.hello\nclass NativeLib {\n  companion object {\n" +
                             "    @JvmStatic external fun missing(env: String, scale: Double): Boolean\n  }\n" +
                             "  fun run() {\n    external fun local(): Int\n  }\n}",
                      "src/native.c" to "int helper(void) { return 0; }",
                      "include/jni.h" to "jint JNI_GetDefaultJavaVMInitArgs(void *args);")
    val message = "Cannot resolve corresponding JNI function Java_com_example_hello_NativeLib_missing."
    assertEquals("4:29 ERROR $message\n  fix 1: Create JNI function for missing\n" +
                 "7:5 GENERIC_ERROR JNI cannot link to a local external function.", launch("inspect", dir, kt).second.trim())
    launch("inspect", dir, kt, "--fix", "1")
    // The stub is appended to the only C source, after an added #include <jni.h>; Boolean becomes
    // jboolean, String jstring and Double jdouble.
    assertEquals("#include <jni.h>\nint helper(void) { return 0; }\n\n" +
                 "JNIEXPORT jboolean JNICALL\nJava_com_example_hello_NativeLib_missing(JNIEnv *env, jclass clazz, jstring env_2, jdouble scale) {\n" +
                 "    // TODO: implement missing()\n}", File(dir, "src/native.c").readText())
    File(dir, "src/native.c").delete()
    val text = launch("inspect", dir, kt).second
    assertTrue(text, "ERROR $message Could not find any C or C++ source files in the project. Please create one first.\n7:5" in text)
  }
}
