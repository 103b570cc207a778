/*
 * Wraps a directory reached by absolute path through an EFS file store, so the builder can walk
 * the file system outside the workspace. The constructor checks that the store exists and is a
 * directory, and fails otherwise. listDirectory fetches each child's info and wraps subdirectories
 * in this class and files in EclipseIPathFile, so a whole tree can be walked. The local File is
 * resolved on first request and cached. The full path is the portable form of the absolute path.
 */
package com.zaltenex.app;

import com.galvedor.app.builder.IIDirectory;
import com.galvedor.app.builder.IIResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * EclipseIPathDirectory implements IIDirectory for a file system path using an EFS file store.
 */
public class EclipseIPathDirectory implements IIDirectory {
   private final IPath path;
   private IFileStore store;
   private final IFileInfo info;
   private File localFile;

   public EclipseIPathDirectory(IPath path, IFileStore store) throws IOException {
      // Making the path absolute means getFullPath and child paths are absolute.
      this.path = path.makeAbsolute();
      // A null store falls back to the local file system's store for the path.
      this.store = store != null ? store : EFS.getLocalFileSystem().getStore(path);
      // Info is fetched once here, so the checks below reflect the directory only at creation
      // time.
      this.info = this.store.fetchInfo();
      if (!info.exists()) throw new FileNotFoundException("File '"+path.makeAbsolute()+"' is not found");
      if (!info.isDirectory()) throw new IOException("File '"+path.makeAbsolute()+"' is not a directory");
   }

   @Override
   public String getFullPath() {
      // The portable form uses forward slashes on every platform.
      return path.toPortableString();
   }
   
   /** Get the java.io.File for this IIDirectory. */
   @Override
   public File getFile(Object monitor) throws IOException {
      if (localFile == null) {
         try {
            // EFS.CACHE permits a locally cached copy when the store is not local. The result is
            // made canonical and cached for later calls.
            localFile = store.toLocalFile(EFS.CACHE | EFS.NONE, (IProgressMonitor)monitor).getCanonicalFile();
         } catch (CoreException e) {
            throw new IOException("Failed getting file '"+store.getName()+"'", e);
         }
      }
      return localFile;
   }

   @Override
   public List<IIResource> listDirectory(Object monitor) throws IOException {
      ArrayList<IIResource> list = new ArrayList<>();
      IProgressMonitor progMonitor = (IProgressMonitor)monitor;
      try {
         IFileStore[] childStores = store.childStores(EFS.NONE, progMonitor);
         for (IFileStore childStore : childStores) {
            // Child paths are built by appending store names to this absolute path, and the child
            // store is passed on so the constructors do not look it up again.
            IPath cpath = path.append(childStore.getName());
            IFileInfo cinfo = childStore.fetchInfo(EFS.NONE, progMonitor);
            // Children that no longer exist when their info is fetched are skipped.
            if (cinfo.exists()) {
               if (cinfo.isDirectory()) {
                  list.add(new EclipseIPathDirectory(cpath, childStore));
               } else {
                  list.add(new EclipseIPathFile(cpath, childStore));
               }
            }
         }
         return list;
         
      } catch (CoreException e) {
         throw new IOException("Failed getting directory '"+getFullPath()+"' contents");
      }
   }

   @Override
   public boolean isDirectory() {
      return true;
   }

   @Override
   public String getName() {
      return store.getName();
   }

   @Override
   public boolean equals(Object obj) {
      try {
         // Full paths are compared with any IIResource; an exception counts as not equal.
         return (obj instanceof IIResource && ((IIResource)obj).getFullPath().equals(this.getFullPath()));
      } catch (Exception e) {
         return false;
      }
   }
   
   @Override
   public int hashCode() {
      return getName().hashCode();
   }
   
   @Override
   public String toString() {
      return getName();
   }

}
