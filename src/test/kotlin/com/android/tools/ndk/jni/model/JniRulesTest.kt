/*
 * Checks JNI function-name mangling and parsing for native methods, and NameGenerator suffixes.
 */
package com.android.tools.ndk.jni.model

import com.android.tools.ndk.jni.utils.NameGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JniRulesTest {
  private val cls = FullyQualifiedClassName(listOf("my_pkg"), listOf("Outer", "In_ner"))
  private val args = listOf(INT_TYPE, JvmClassType("java/lang/String"), JvmArrayType(JvmArrayType(INT_TYPE)), JvmArrayType(JvmClassType("java/lang/Object")))

  @Test
  fun `JNI names escape underscores, nested classes, arrays and non-ASCII, and parse back`() {
    val short = JniNativeMethodId(cls, "m_\u00e9", null)
    val long = JniNativeMethodId(cls, "m_\u00e9", args)
    // The underscore becomes _1, the nested-class $ becomes _00024, and é becomes _0 followed by
    // its four hex digits.
    assertEquals("Java_my_1pkg_Outer_00024In_1ner_m_1_000e9", short.functionName)
    // With a signature, __ follows the short name and each type is mangled, with ; written as _2
    // and [ as _3.
    assertEquals(short.functionName + "__ILjava_lang_String_2_3_3I_3Ljava_lang_Object_2", long.functionName)
    assertEquals(short, JniNativeMethodId.fromFunctionName(short.functionName))
    assertEquals(long, JniNativeMethodId.fromFunctionName(long.functionName))
    // __1 after the class reads as a method name that starts with an underscore.
    assertEquals(JniNativeMethodId(FullyQualifiedClassName(listOf("a"), listOf("B")), "_x", null), JniNativeMethodId.fromFunctionName("Java_a_B__1x"))
    // Each of these names is rejected with null.
    listOf("Java_Foo", "JNI_OnLoad", "Java_a_B_f__Q", "Java_a__B_f").forEach { assertNull(it, JniNativeMethodId.fromFunctionName(it)) }
  }

  @Test
  fun `generated parameter names avoid the reserved and earlier ones`() {
    val names = NameGenerator("env", "thiz")
    // env is reserved, so it gets _2 and then _3; x_2 is free once and then counts up to x_3; the
    // reserved thiz gets thiz_2.
    assertEquals(listOf("env_2", "env_3", "x_2", "x_3", "thiz_2"), listOf("env", "env", "x_2", "x_2", "thiz").map(names::generateUniqueName))
  }
}
