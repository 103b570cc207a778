/*
 * Adapts an Eclipse workspace file to the builder's IIFile interface. The local java.io.File is
 * resolved once from the resource location, made canonical and cached. Once resolved, it supplies
 * the full path, size and modification time, while contents are always read through the workspace
 * API.
 */
package com.zaltenex.app;

import com.galvedor.app.builder.IIFile;
import com.galvedor.app.builder.IIResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * EclipseIFile implements IIFile for an Eclipse workspace file.
 */
public class EclipseIFile implements IIFile {
   private IFile file;
   private File cachedFile;
   
   public EclipseIFile(IFile file) {
      this.file = file;
   }

   @Override
   public String getFullPath() throws IOException {
      return getFile(null).getPath();
   }
   
   @Override
   public File getFile(Object monitor) throws IOException {
      // A resource with no local location makes this throw FileNotFoundException, and getFullPath
      // and error messages then fail the same way.
      if (cachedFile == null) {
         IPath ipath = file.getLocation();
         if (ipath == null) {
            throw new FileNotFoundException("Project "+file.getFullPath()+" is not found" );
         }
         cachedFile = ipath.toFile().getCanonicalFile();
      }
      return cachedFile;
   }

   @Override
   public InputStream openInputStream(Object monitor) throws IOException {
      try {
         // Passing true reads the contents even when the workspace is out of sync with the file
         // system.
         return file.getContents(true);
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
      return file.getName();
   }
   
   @Override
   public boolean equals(Object obj) {
      try {
         // Compares with any IIResource by full path; if either path lookup throws, the objects
         // count as not equal.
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
      // Before getFile has been called, the size is taken from the resource's local location,
      // or is 0 when it has none.
      return cachedFile != null ? cachedFile.length() : (file.getLocation() != null ? file.getLocation().toFile().length() : 0);
   }
   
   @Override
   public long getLastModified() {
      // Before getFile has been called, the workspace's local timestamp is used instead.
      return cachedFile != null ? cachedFile.lastModified() : file.getLocalTimeStamp();
   }
}
