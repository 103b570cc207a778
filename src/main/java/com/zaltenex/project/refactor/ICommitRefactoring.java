package com.zaltenex.project.refactor;

/** Commit listener used to declare a class interested in the project re-factoring state commit
 */
public interface ICommitRefactoring {
  /**
   * operation is a mask of RefactoringOperation bitValue flags.
   */
  void onCommitRefactoring(int operation);
}
