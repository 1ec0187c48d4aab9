/*
 * Reports Kotlin `external` functions that have no matching C/C++ JNI definition, and offers a
 * quick fix that writes a stub into a native source file. The visitor applies only when C++
 * support is on, the project is an NDK project and the global symbol cache has names. For each
 * native function, it builds a `JvmMethodInfo`, resolves candidate JNI functions, and registers an
 * error when none is a definition. The quick fix writes the stub directly into the file if there
 * is exactly one candidate, and otherwise shows a file-picker popup. `createJniStub` appends the
 * text, reformats it and selects the inserted comment.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.NdkHelper
import com.android.tools.ndk.jni.completion.UnimplementedJniMethodStubProvider
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.JniUsageEventReporter
import com.android.tools.ndk.jni.utils.isNative
import com.android.tools.ndk.jni.utils.random
import com.android.tools.ndk.jni.utils.sendJniEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInsight.navigation.PsiTargetNavigator
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.ide.util.gotoByName.GotoFileCellRenderer
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.cache.CacheManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.UsageSearchContext
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.PsiNavigateUtil
import com.intellij.util.containers.isEmpty
import com.jetbrains.cidr.lang.LanguageUtils
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import java.time.Duration
import java.time.Instant
import org.jetbrains.kotlin.idea.codeinsight.utils.commitAndUnblockDocument
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.namedFunctionVisitor
import org.jetbrains.kotlin.psi.psiUtil.endOffset

// Checks whether a declared Kotlin "external" function has a corresponding C/C++ native function
// definition. If not found, create a quick fix that allows users to create a function stub.
class KotlinJniMissingFunctionInspection : JniInspectionTool(JniInspectionEvent.JniInspectionType.MISSING_FUNCTION_INSPECTION_EVENT) {
  override fun buildVisitor(
    holder: ProblemsHolder, isOnTheFly: Boolean, session: LocalInspectionToolSession
  ): PsiElementVisitor {
    // If any of these checks fails, the inspection falls back to the superclass visitor at the end
    // of this method.
    if (!LanguageUtils.getInstance().isCppSupportDisabled(holder.project) && NdkHelper.isNdkProject(holder.project) &&
        OCGlobalProjectSymbolsCache.getAllSymbolNames(holder.project).isNotEmpty()) { // C++ available

      return namedFunctionVisitor {
        if (!it.isNative()) {
          return@namedFunctionVisitor
        }
        val project = it.project
        JniUsageEventReporter(project, inspectionType)

        // The start time is taken before the `try`, so the sampled delay covers every exit path
        // inside it, including the early returns. A function that is not native returns before
        // this point and is never timed.
        val startTime: Instant = Instant.now()
        try {
          // The two `!!` assertions throw if the local function has no modifier list or no
          // `external` keyword.
          if (it.isLocal) {
            val externalModifier = it.modifierList!!.getModifier(KtTokens.EXTERNAL_KEYWORD)!!
            holder.registerProblem(
              externalModifier,
              "JNI cannot link to a local external function.",
              ProblemHighlightType.GENERIC_ERROR,
            )
            return@namedFunctionVisitor
          }

          // When no method info can be built, the visit ends without registering any problem.
          val methodInfo = JvmMethodInfo.fromKotlinFunction(it) ?: return@namedFunctionVisitor
          val resolvedJniFunctions =
            JniMethodResolver.getInstance(it.project).resolveJavaOrKotlinMethod(methodInfo) // Resolve JNI function(s)
          // Declarations alone do not count; only a resolved definition suppresses the error. An
          // empty resolution result therefore always leads to a problem.
          if (resolvedJniFunctions.any { resolved -> resolved.isDefinition }) {
            // There's an existing definition, no need for a warning.
            return@namedFunctionVisitor
          }

          registerMissingJniDefinitionProblem(holder, this, methodInfo)
        }
        finally {
          // Performance events are only sent for roughly one in 100 visits
          if (random.nextInt(100) == 0) {
            // The elapsed time is sent as whole milliseconds, truncated to Int.
            val endTime: Instant = Instant.now()
            project.sendJniEvent(
              JniInspectionEvent.newBuilder()
                .setType(inspectionType)
                .setEventCategory(JniInspectionEvent.EventCategory.PERFORMANCE_EVENT)
                .setPerformanceEvent(
                  JniInspectionEvent.PerformanceEvent.newBuilder()
                    .setDelayMs(Duration.between(startTime, endTime).toMillis().toInt())
                ))
          }
        }
      }
    }
    return super.buildVisitor(holder, isOnTheFly, session)
  }

  companion object {
    @JvmStatic
    fun registerMissingJniDefinitionProblem(
      holder: ProblemsHolder,
      tool: JniInspectionTool,
      jvmMethodInfo: JvmMethodInfo,
    ) {
      // The expected native function name is used only in the message text.
      val jniMethodName: String = jvmMethodInfo.toJniNativeMethodId().functionName
      var message: String = "Cannot resolve corresponding JNI function $jniMethodName."

      val project = holder.project
      // This check looks at compiler settings in the workspace configurations, not at individual
      // files. It decides both the message suffix and whether a quick fix is attached.
      val hasCcppSource = hasNativeSourceFiles(project)
      if (!hasCcppSource) {
        message += " Could not find any C or C++ source files in the project. Please create one first."
      }

      // Offer a quick fix only when there are native sources to place the stub in
      if (hasCcppSource) {
        holder.registerProblem(
          jvmMethodInfo.getNameIdentifier(),
          message,
          ProblemHighlightType.ERROR,
          tool.quickFix(
            "Create JNI function",
            "Create JNI function for ${jvmMethodInfo.methodName}",
          ) { fixProject, _ ->
            showPopupAndCreateJniStub(fixProject, jvmMethodInfo)
          })
      }
      else {
        holder.registerProblem(
          jvmMethodInfo.getNameIdentifier(),
          message,
          ProblemHighlightType.ERROR,
        )
      }
    }

    /**
     * Returns false only when there is no single candidate file and no text editor is selected.
     * Otherwise it returns true, even if the user later dismisses the popup. An empty candidate
     * list also goes to the popup branch.
     */
    private fun showPopupAndCreateJniStub(
      project: Project,
      methodInfo: JvmMethodInfo,
      sizeLimit: Int = 1000,
    ): Boolean {
      val allFiles = findNativeSourceFiles(project, sizeLimit)
      val singleFile = allFiles.singleOrNull()
      if (singleFile != null) {
        // single file found, creates the stub
        createJniStub(project, singleFile, methodInfo)
      }
      else {
        // shows a list of files for user to choose from
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return false
        // Figure out the width of the popup box
        val maxWidth = WindowManagerEx.getInstanceEx().getFrame(project)?.size?.width ?: 500
        val popup = PsiTargetNavigator(allFiles)
          .presentationProvider { GotoFileCellRenderer(maxWidth).computePresentation(it) }
          .createPopup(
            project,
            "Select native file to place the JNI function" + if (allFiles.size == sizeLimit) {
              " (showing ${allFiles.size} results)"
            }
            else ""
          ) {
            // The stub is written only after the user picks a file; returning true tells the
            // navigator that the choice was handled.
            createJniStub(project, it, methodInfo)
            true
          }
        popup.showInBestPositionFor(editor)
      }
      return true
    }

    private fun createJniStub(
      project: Project,
      ocFile: OCFile,
      methodInfo: JvmMethodInfo,
    ) {
      // Every edit runs inside a single write command, so the insertion, header and reformat form
      // one undoable step.
      WriteCommandAction.runWriteCommandAction(project) {
        // Creates and inserts the stub
        val newText = methodInfo.generateNativeMethod(ocFile.isCpp)
        UnimplementedJniMethodStubProvider.insertJniHeaderIfNeeded(ocFile)
        // The offset is read after any header insertion, so the stub is always appended at the
        // current end of the file.
        val offset = ocFile.endOffset
        val addedText = "\n$newText"
        // A zero-length replacement at the end offset is a pure insertion. The leading newline
        // keeps the stub off the previous last line.
        OCChangeUtil.changeText(ocFile.project, ocFile, offset, 0, addedText, false)

        // Re-format the added range
        val documentManager = PsiDocumentManager.getInstance(project)
        val doc = documentManager.getDocument(ocFile)!!
        // The document is committed before reformatting so the PSI tree matches the newly inserted
        // text.
        documentManager.commitDocument(doc)
        OCChangeUtil.reformatTextIfNotInjected(ocFile, offset, offset + addedText.length)
        ocFile.commitAndUnblockDocument()
        // The range uses the length of the text before reformatting. For example, offset 500 with
        // 120 added characters gives the range 500 to 620.
        val (start, end) = offset to offset + addedText.length

        // Locate the added message
        val commentPsi = PsiTreeUtil.findChildrenOfType(ocFile, PsiComment::class.java)
          .find { it.textRange.let { range -> range.startOffset >= start && range.endOffset <= end } }

        // The first comment that lies wholly inside the range is treated as the stub's
        // placeholder.
        if (commentPsi != null) {
          // Moves the cursor to the added comment
          PsiNavigateUtil.navigate(commentPsi)

          // Selects the added comment
          val range = commentPsi.textRange
          val textEditor = FileEditorManager.getInstance(project).selectedTextEditor
          if (textEditor != null) {
            textEditor.selectionModel.setSelection(range.startOffset, range.endOffset)
          }
        }
        else {
          // something went wrong, still invoke some sort of "navigate to" to give feedback
          val element = ocFile.findElementAt(start)
          if (element != null) {
            PsiNavigateUtil.navigate(element)
          }
          else {
            PsiNavigateUtil.navigate(ocFile)
          }
        }
      }
    }

    private fun hasNativeSourceFiles(project: Project): Boolean {
      // True when at least one workspace configuration has non-empty compiler settings.
      return OCWorkspace.getInstance(project).configurations.any { !it.allCompilerSettings.isEmpty() }
    }

    private fun findNativeSourceFiles(project: Project, sizeLimit: Int): List<OCFile> {
      // Files that already contain `JNIEXPORT` come first, so likely JNI files head the popup
      // list.
      val existingJniFiles = findNativeSourceFilesWithExistingJniFunctions(project)
      val existingJniFilesSet = existingJniFiles.toSet()
      val fileManager = PsiManager.getInstance(project)
      // Workspace sources are added after those files, skipping any already listed and any
      // duplicates. The number taken is the limit minus the count already listed. For example, 3
      // JNIEXPORT files with a limit of 1000 leaves room for at most 997 others.
      return existingJniFiles + OCWorkspace.getInstance(project).configurations.asSequence()
        .flatMap { it.sources.asSequence() }
        .mapNotNull { fileManager.findFile(it) as? OCFile }.filter { it !in existingJniFilesSet }
        .distinct().take(sizeLimit - existingJniFiles.size)
    }

    private fun findNativeSourceFilesWithExistingJniFunctions(project: Project): List<OCFile> {
      val caches = CacheManager.getInstance(project)
      // This is a case-sensitive word-index lookup restricted to project scope. Results that are
      // not C/C++ files are dropped after duplicates are removed.
      return caches.getFilesWithWord(
        "JNIEXPORT", UsageSearchContext.IN_CODE, GlobalSearchScope.projectScope(project), true
      ).distinct().mapNotNull { it as? OCFile }
    }
  }
}
