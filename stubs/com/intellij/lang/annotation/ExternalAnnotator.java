// Stand-in for the host IDE's external annotator: collect, annotate off the editor, then apply.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiFile;

public abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
  public InitialInfoType collectInformation(PsiFile file) { return null; }

  public AnnotationResultType doAnnotate(InitialInfoType collectedInfo) { return null; }

  public void apply(PsiFile file, AnnotationResultType annotationResult, AnnotationHolder holder) {}
}
