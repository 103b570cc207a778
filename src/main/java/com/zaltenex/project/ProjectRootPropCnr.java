/*
 * Abstract root container of one project's property tree, which holds an environment property set
 * as its child. It resolves reference names of the form "module:path" by looking up the module
 * model for the part before the colon, or by falling back to the Activator's root properties.
 * Before references are resolved, subclasses are asked to reset their dependency modules and
 * projects. Certain root events trigger reference validation for all projects.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropRoot;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public abstract class ProjectRootPropCnr extends PropCnr implements IPropRoot
{
    public static GProp<?> getAnyPropFromReference( String ref )
    {
        // Example: "Mod:a/b" gives the module name "Mod". A reference without a colon returns
        // null.
        int ixCol = ref.indexOf( ':' );
        if( ixCol < 0 )
            return null;
        String moduleName = ref.substring( 0, ixCol );
        ModuleModel mm = ProjectManager.getInstance().getModuleModel( moduleName );
        if( mm != null )
            return mm.getRootContainer().getPropFromReference( ref );
        return (GProp<?>)Activator.getRootProperty( moduleName );
    }

    public static GProp<?> getAnyPropFromReference( IResource callingResource, String ref )
    {
        ModuleModel mm = ProjectManager.getInstance().getModuleModel( callingResource );
        // The calling resource's own module model is used when it has one; otherwise the reference
        // must name its module before a colon.
        return ( mm != null ) ? mm.getRootContainer().getPropFromReference( ref ) : getAnyPropFromReference( ref );
    }

    private final IProject project;
    private final EnvProps envProps;

    protected ProjectRootPropCnr( IProject lProject )
    {
        super( Atom.ROOT );
        project = lProject;
        envProps = new EnvProps( Atom.ENV );
        // The environment properties are added as a child of the root, and the same object is
        // returned by getEnvironment.
        this.addProp2( (IGProp)envProps );
    }

    public final IProject getProject()
    {
        return this.project;
    }

    @Override
    public final boolean isPropRoot()
    {
        return true;
    }

    @Override
    public boolean isPropReferenceTreeValid()
    {
        // The tree is invalid while there is no designer property manager, while the root is still
        // loading, or when the inherited check fails.
        return ( Activator.designerPropertyManager == null || isPropRootLoading() || !super.isPropReferenceTreeValid() ) ? false : true;
    }

    @Override
    public final PropMgr getPropRootPropMgr()
    {
        return Activator.designerPropertyManager;
    }

    @Override
    public EnvProps getEnvironment()
    {
        return envProps;
    }

    @Override
    public final String getRootName( GProp<?> gProp )
    {
        // The prefix is the project name followed by a colon, such as "Alpha:", which matches the
        // split made by getAnyPropFromReference. A root without a project gives an empty prefix.
        return project != null ? ( project.getName() + ":" ) : "";
    }

    @Override
    public PropCnr getRootFromName( GProp<?> gProp, String rootName )
    {
        ModuleModel mm = ProjectManager.getInstance().getModuleModel( rootName );
        if( mm != null )
            return mm.getRootContainer();
        return Activator.getRootProperty( rootName );
    }

    /**
     * Get the project name of the root; always null here.
     */
    @Override
    public String getProjectName( GProp<?> gProp, String rootName )
    {
        return null;
    }

    @Override
    public String getAliasName( GProp<?> gProp, String rootName )
    {
        return null;
    }

    public static void doReValidateReferences( PropCnr cnr )
    {
        // Revalidation is an unforced resolve.
        doValidateReferences( cnr, false );
    }
    public static void doValidateReferences( PropCnr cnr, boolean force )
    {
        cnr.resolveReferences( force );
    }

    @Override
    public void resolveReferences( boolean force )
    {
        // Dependencies are reset before the inherited resolve runs, so it works on the current
        // dependency modules and projects.
        onResetDependencyModulesAndProjects();
        super.resolveReferences( force );
    }
    
    protected abstract void onResetDependencyModulesAndProjects();
    
    @Override
    public void onEventSelf( GEvent event )
    {
        switch( event.getEventID() )
        {
            // Only these event IDs trigger reference validation across all projects, and every
            // other event is ignored.
            case 2:
            case 4:
            case 6:
            case 7:
            case 15:
                ProjectManager.getInstance().triggerReferenceValidationAllProjects();
                break;
            default:
                break;
        }
    }
}
