/*
 * Refactoring operations, each a single bit inside its group's slice of one int, so several can be
 * OR-ed into one operation mask and tested individually.
 */
package com.zaltenex.project.refactor;

public enum RefactoringOperation {
  // properties
  PROPERTY_ADDED(RefactoringGroup.PROPERTY, 0x01), PROPERTY_RENAMED(RefactoringGroup.PROPERTY, 0x02), PROPERTY_REMOVED(RefactoringGroup.PROPERTY, 0x04),
  // containers
  CONTAINER_ADDED(RefactoringGroup.CONTAINER, 0x01), CONTAINER_RENAMED(RefactoringGroup.CONTAINER, 0x02), CONTAINER_REMOVED(RefactoringGroup.CONTAINER, 0x04),
  // files
  FILE_ADDED(RefactoringGroup.FILE, 0x01), FILE_RENAMED(RefactoringGroup.FILE, 0x02), FILE_CHANGED(RefactoringGroup.FILE, 0x04), FILE_REMOVED(RefactoringGroup.FILE, 0x08),
  // folders
  FOLDER_ADDED(RefactoringGroup.FOLDER, 0x01), FOLDER_RENAMED(RefactoringGroup.FOLDER, 0x02), FOLDER_REMOVED(RefactoringGroup.FOLDER, 0x04),
  // project
  PROJECT_OPEN(RefactoringGroup.PROJECT, 0x01), PROJECT_CLOSE(RefactoringGroup.PROJECT, 0x02), PROJECT_RENAME(RefactoringGroup.PROJECT, 0x04),
  PROJECT_SETTINGS_CHANGE(RefactoringGroup.PROJECT, 0x08);

  public final int bitValue;

  RefactoringOperation(RefactoringGroup group, int bitValue) {
    // The local bit is shifted by the group's offset: FILE_CHANGED becomes 0x04 << 6 = 0x100 and
    // PROJECT_SETTINGS_CHANGE becomes 0x08 << 13 = 0x10000, so the groups do not overlap.
    this.bitValue = (bitValue << group.shift);
  }

  @SuppressWarnings("unused")
  public boolean hasBeenPerformed(int operation) {
    return ((operation & bitValue) != 0);
  }
}
