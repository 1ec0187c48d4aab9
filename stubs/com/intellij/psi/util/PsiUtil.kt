// Stand-in for the host IDE's cached values, PSI tree walking and inheritance check.
package com.intellij.psi.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.UserDataHolder
import com.intellij.psi.*
import com.intellij.psi.impl.source.PsiClassImpl
import com.intellij.psi.impl.source.StandInPsiType
import com.intellij.psi.search.GlobalSearchScope
import java.util.concurrent.ConcurrentHashMap

class CachedValuesManager(private val project: Project) {
  private class Value<T>(private val provider: CachedValueProvider<T>) : CachedValue<T> {
    private var result: CachedValueProvider.Result<T>? = null
    private var stamps = emptyList<Long>()

    private fun stamps(r: CachedValueProvider.Result<T>) = r.dependencyItems.map {
      when (it) {
        is ModificationTracker -> it.modificationCount
        is PsiElement -> if (it.isValid) it.containingFile?.modificationStamp ?: 0 else -1
        is Document -> it.modificationStamp
        else -> 0
      }
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    override fun getValue(): T {
      result?.let { if (stamps(it) == stamps) return it.value }
      val r = provider.compute() ?: return null as T
      result = r
      stamps = stamps(r)
      return r.value
    }
  }

  fun <T> getCachedValue(holder: UserDataHolder, provider: CachedValueProvider<T>): T {
    @Suppress("UNCHECKED_CAST")
    val key = keys.getOrPut(provider.javaClass) { Key.create<CachedValue<*>>("CachedValue ${provider.javaClass.name}") } as Key<CachedValue<T>>
    val cached = synchronized(holder) { holder.getUserData(key) ?: Value(provider).also { holder.putUserData(key, it) } }
    return cached.value
  }

  companion object {
    private val keys = ConcurrentHashMap<Class<*>, Key<*>>()

    @JvmStatic
    fun getManager(project: Project): CachedValuesManager = project.getService(CachedValuesManager::class.java)
  }
}

object PsiTreeUtil {
  @JvmStatic
  @JvmOverloads
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? {
    var e = if (strict) element?.parent else element
    while (e != null && !aClass.isInstance(e)) e = if (e is PsiFile) null else e.parent
    return aClass.cast(e)
  }

  @JvmStatic
  fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> {
    val found = ArrayList<T>()
    fun walk(e: PsiElement): Unit = e.children.forEach { if (aClass.isInstance(it)) found += aClass.cast(it); walk(it) }
    element?.let(::walk)
    return found
  }

  @JvmStatic
  fun <T : PsiElement> findElementOfClassAtOffset(file: PsiFile, offset: Int, aClass: Class<T>, strictStart: Boolean): T? =
    getParentOfType(file.findElementAt(offset), aClass, false)?.takeIf { !strictStart || it.textRange.startOffset == offset }
}

object InheritanceUtil {
  /**
   * Only these three JDK supertypes are known here, and implemented interfaces are never checked.
   * IntelliJ resolves every JDK class and also follows interfaces when it tests inheritance.
   */
  private val JDK = mapOf("java.lang.Exception" to "java.lang.Throwable", "java.lang.Error" to "java.lang.Throwable",
                          "java.lang.RuntimeException" to "java.lang.Exception")

  @JvmStatic
  fun isInheritor(type: PsiType?, baseClassName: String): Boolean {
    var name = type?.canonicalText?.substringBefore('<') ?: return false
    val project = (type as? StandInPsiType)?.context?.project
    while (true) {
      if (name == baseClassName) return true
      project?.let { JavaPsiFacade.getInstance(it).findClass(name, GlobalSearchScope.allScope(it)) }?.let { return isInheritor(it, baseClassName) }
      name = JDK[name] ?: return false
    }
  }

  @JvmStatic
  fun isInheritor(aClass: PsiClass?, baseClassName: String): Boolean {
    if (aClass?.qualifiedName == baseClassName) return true
    val c = aClass as? PsiClassImpl ?: return false
    return c.superClass()?.let { isInheritor(it, baseClassName) } ?: isInheritor(c.superCanonical()?.let { StandInPsiType(it, c) }, baseClassName)
  }
}
