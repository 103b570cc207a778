/*
 * Wraps a regular file reached by absolute path through an EFS file store. newResource looks up
 * the local file system store for a path and returns this class for a file or
 * EclipseIPathDirectory for a directory. The constructor rejects missing paths and directories.
 * Contents are read straight from the store, and the local File is resolved on first request and
 * cached. Until then, size and modification time come from fresh store info on each call.
 */
package com.zaltenex.app;

import com.galvedor.app.builder.IIFile;
import com.galvedor.app.builder.IIResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * EclipseIPathFile implements IIFile for a file system path using an EFS file store.
 */
public class EclipseIPathFile implements IIFile {
   private final IPath path;
   private final IFileStore store;
   private final IFileInfo info;
   private File localFile;
   
   /**
    * Create a new IIResource from the path name
    * @param path of a file or a directory
    * @return newly created IIResource wrapping the IFileStore
    * @throws IOException if the file does not exist
    */
   public static IIResource newResource(IPath path) throws IOException {
      // One store lookup and one info fetch decide the wrapper type, and the store is passed on
      // for reuse.
      IFileStore store = EFS.getLocalFileSystem().getStore(path);
      IFileInfo info = store.fetchInfo();
      // Missing paths fail here with FileNotFoundException before any wrapper is built.
      if (!info.exists()) throw new FileNotFoundException("Path not found: " + path.makeAbsolute());
      return info.isDirectory() ? new EclipseIPathDirectory(path, store) : new EclipseIPathFile(path, store);
   }

   public EclipseIPathFile(IPath path, IFileStore store) throws IOException {
      this.path = path.makeAbsolute();
      // A null store falls back to the local file system's store for the path.
      this.store = store != null ? store : EFS.getLocalFileSystem().getStore(path);
      this.info = this.store.fetchInfo();
      if (!info.exists()) throw new FileNotFoundException("File '"+path.makeAbsolute()+"' is not found");
      // Existence and type are checked once, so the object always wrapped an existing regular file
      // when it was created.
      if (info.isDirectory()) throw new IOException("File '"+path.makeAbsolute()+"' is a directory");
   }

   @Override
   public String getFullPath() {
      return path.toPortableString();
   }
   
   /** Get the java.io.File for this IIFile. */
   @Override
   public File getFile(Object monitor) throws IOException {
      if (localFile == null) {
         try {
            // Unlike EclipseIPathDirectory, no EFS.CACHE flag is passed. The canonical result is
            // cached.
            localFile = store.toLocalFile(EFS.NONE, (IProgressMonitor)monitor).getCanonicalFile();
         } catch (CoreException e) {
            throw new IOException("Failed getting file '"+store.getName()+"'", e);
         }
      }
      return localFile;
   }

   @Override
   public InputStream openInputStream(Object monitor) throws IOException {
      try {
         // Opens a new stream from the store on every call; the caller must close it.
         return store.openInputStream(EFS.NONE, (IProgressMonitor)monitor);
      } catch (CoreException e) {
         throw new IOException("Failed opening file '"+getFullPath()+"'", e);
      }
   }

   @Override
   public boolean isDirectory() {
      return false;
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
   
   @Override
   public long getFileSize() {
      // Before getFile, the size comes from fresh store info on each call, not from the info
      // captured in the constructor.
      return localFile != null ? localFile.length() : store.fetchInfo().getLength();
   }
   
   @Override
   public long getLastModified() {
      // The modification time follows the same rule: the cached file once resolved, otherwise a
      // fresh info fetch.
      return localFile != null ? localFile.lastModified() : store.fetchInfo().getLastModified();
   }
}
