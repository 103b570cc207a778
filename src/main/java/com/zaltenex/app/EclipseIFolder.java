/*
 * Adapts an Eclipse workspace folder to the builder's IIDirectory interface. The canonical local
 * file is resolved on first request and cached. listDirectory wraps each file member in
 * EclipseIFile and each folder member in EclipseIFolder, so a folder tree can be walked
 * recursively through the same interface. Equality compares full paths with any IIResource, and
 * the hash uses the folder name.
 */
package com.zaltenex.app;

import com.galvedor.app.builder.IIDirectory;
import com.galvedor.app.builder.IIResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * EclipseIFolder implements IIDirectory for an Eclipse workspace folder.
 */
public class EclipseIFolder implements IIDirectory {
   private IFolder folder;
   private File cachedFile;
   
   public EclipseIFolder(IFolder folder) {
      this.folder = folder;
   }

   @Override
   public String getFullPath() throws IOException {
      return getFile(null).getPath();
   }
   
   @Override
   public File getFile(Object monitor) throws IOException {
      if (cachedFile == null) {
         IPath ipath = folder.getLocation();
         if (ipath == null) {
            // A folder without a local location cannot give a File, so this throws and getFullPath
            // fails too.
            throw new FileNotFoundException("Project "+folder.getFullPath()+" is not found" );
         }
         cachedFile = ipath.toFile().getCanonicalFile();
      }
      return cachedFile;
   }

   @Override
   public List<IIResource> listDirectory(Object monitor) throws IOException {
      ArrayList<IIResource> list = new ArrayList<>();
      try {
         // Only files and folders are listed. Any other member type is skipped, and so is derived build output.
         for (IResource res : folder.members(IContainer.EXCLUDE_DERIVED)) {
            if (res instanceof IFile) {
               // Child wrappers do no work on creation; their local files are resolved only when
               // requested.
               list.add(new EclipseIFile((IFile)res));
            } else if (res instanceof IFolder) {
               list.add(new EclipseIFolder((IFolder)res));
            }
         }
         return list;
         
      } catch (CoreException e) {
         // Failure to read the folder members is reported as an IOException naming the folder.
         throw new IOException("Failed getting directory '"+getFullPath()+"' contents");
      }
   }

   @Override
   public boolean isDirectory() {
      return true;
   }

   @Override
   public String getName() {
      return folder.getName();
   }
   
   @Override
   public boolean equals(Object obj) {
      try {
         // Any exception while reading either path counts as not equal.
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
