package com.zaltenex.project;

/**
 * Paired calls around a file change, passing user data from the first to the second.
 */
public interface IFilePropChangeListener {
    /** Called before a file is going to be changed */
    Object onFileAboutToChange();

    /**
     * Called when changes to the file is completed.
     * 
     * @param userData from onFileAboutToChange
     */
    void onFileChangesCompleted(Object userData);
}
