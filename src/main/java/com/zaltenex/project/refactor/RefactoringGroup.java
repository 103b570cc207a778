package com.zaltenex.project.refactor;

public enum RefactoringGroup {
  /**
   * Each group takes the bits starting at its shift. PROPERTY takes bits 0 to 2 and FILE starts at
   * bit 6.
   */
  PROPERTY(0), CONTAINER(3), FILE(6), FOLDER(10), PROJECT(13);

  final int shift;

  RefactoringGroup(int shift) {
    this.shift = shift;
  }

  public boolean hasBeenPerformed(int operation) {
    // Tests the group's bits at its shift: four for FILE and PROJECT, three otherwise. For
    // CONTAINER the mask is 0x7 << 3 = 0x38.
    int mask = (this == FILE || this == PROJECT) ? 0xF : 0x7;
    return ((operation & (mask << shift)) != 0);
  }
}
