package com.zaltenex.java.parser;

import com.zaltenex.java.JavaManager;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.LongProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * Parsed Java sources are identified by the path of the IFile (relative to the
 * project) with a special atom-mapping: '/' is replaced by '|', and each character
 * of {@code ":/\\{}\"'?*^,;"} is replaced by the character 1024 plus its index
 * in that string. When mapping back to a filename the replacement is reversed.
 */

public class ParsedJavaSourceContainer extends PropCnr {
    
    public static Atom getAtom(IFile file) {
        return getAtom(file.getProjectRelativePath().toString());
    }

    public static Atom getAtom(IPath path) {
        return getAtom(path.toString());
    }

    public static Atom getAtom(String fileRelativeToProject) {
       // The '/' characters become '|' before the loop runs, so the '/' in rep is already gone by
       // the time it would be replaced. For example "src/A:b.java" becomes "src|A" + (char)1024 +
       // "b.java".
       String filename = fileRelativeToProject.replace('/', '|');
       String rep = ":/\\{}\"'?*^,;";
       int i = rep.length();
       // The loop walks rep from the end, replacing each character at index i with (char)(1024+i).
       // The mapping is only reversible if the path does not already contain '|' or chars 1024 to
       // 1035.
       while (--i >= 0) {
           filename = filename.replace(rep.charAt(i), (char)(1024+i));
       }
       return Atom.get(filename);
    }
    
    /**
     * Decodes a ParsedJavaSourceContainer atom into a valid filename.
     */
    
    public static String getFileName(Atom atom) {
       // Decoding turns '|' back into '/' and then maps chars 1024+i back to rep.charAt(i).
       String filename = atom.getAtomName().replace('|', '/');
       String rep = ":/\\{}\"'?*^,;";
       int i = rep.length();
       while (--i>=0) {
           filename = filename.replace((char)(1024+i), rep.charAt(i));
       }
       return filename;
    }
    
    public ParsedJavaSourceContainer()
    {
    	super();
    }
    
    public ParsedJavaSourceContainer(IFile file)
    {
        super(getAtom(file));
    }

    /**
     * Returns the fileName of the associated ParsedJavaSource, or null if
     * this container has no atom.
     */

    public String getFileName() {
        Atom atom = getPropAtom();
        return atom!=null ? getFileName(atom):null;
    }
    
    @Override
    public ParsedJavaSourceContainer clone() {
    	try {
			// PropCnr is expected to support clone, so CloneNotSupportedException is turned into
			// an InternalError.
			return (ParsedJavaSourceContainer)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
    }

    /**
     * Sets the parsed modification stamp. This field is stored as a LongProp
     * attached to the container.    
     */
    
    void setParsedStamp(long parsedStamp) {
    	try {
    		if (JavaManager.DEBUG) {
    			System.err.println("ParsedFile '"+getPropName()+"', set modification stamp "+ parsedStamp );
    		}
			// The stamp is updated in place if it exists, otherwise it is added once, so the
			// container never holds two TIMESTAMP props.
			LongProp prop = getProp(Atom.TIMESTAMP, LongProp.class);
			if (prop!=null) {
				prop.setPropValue(parsedStamp);
			}
			else {
				addProp2((IGProp) new LongProp(Atom.TIMESTAMP, parsedStamp));
			}
		} catch (PropException e) {
			throw new InternalError("Shouldn't be", e);
		}
    }
    
    /**
     * Returns the parsed stamp, or -1 if the stamp has not been set.
     */
    
    public long getParsedStamp() {
        LongProp prop = getProp(Atom.TIMESTAMP, LongProp.class);
        // Both a missing prop and one with no long value read as -1.
        return prop != null ? prop.getLong(-1):-1L;
    }

    @Override
    protected void onPropDispose()
    {
        if (JavaManager.DEBUG) {
            System.err.println(Thread.currentThread()+" ******* ParsedJavaSourceContainer.onPropDisposed *********** ---> "+getFileName());
        }
        super.onPropDispose();
    }
    
}
