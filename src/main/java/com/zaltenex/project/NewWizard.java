/*
 * Creates a new designer file in the selected project from a wizard page and hands back the
 * designer property that the workspace builds for it. The page collects the folder and file name.
 * createNewFile runs the creation in a forked wizard operation and then blocks the UI thread until
 * a background thread has refreshed the parent folder and waited for the matching DesignerProp to
 * appear. It then checks that the new property is attached in the property tree, and may select
 * and open it. Any failure is logged and shown to the user, and the method returns null.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.ResourceDesignerProp;
import com.galvedor.ILog;
import com.galvedor.prop.PropCnr;
import com.galvedor.virtual.VirtualThreads;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.xml.transform.TransformerException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.undo.CreateFileOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

public class NewWizard extends Wizard implements INewWizard
{
    /**
     * Module model of the project selected when the wizard was built; the constructor asserts it
     * is not null.
     */
    protected final ModuleModel model;

    /**
     * Viewer captured at construction; createNewFile uses it to select the new file when opening.
     * It may be null, in which case no selection is made.
     */
    protected final StructuredViewer lastViewer = ContentProvider.getLastViewer();

    /**
     * Page whose container and file name drive createNewFile; when several NewWizardPage instances
     * are added, the last one wins.
     */
    private NewWizardPage page;

    /**
     * Parent folder of the first selected property that has one, set by init and read by
     * NewWizardPage to preselect its tree. It stays null when no selected property has a parent
     * folder.
     */
    protected FolderPropCnr initSelectedParentFolder;
    
    public NewWizard( String title, String imageName )
    {
        this( title, ImageRegistry.getInstance().get( "large/"+imageName ) );
    }
    
    public NewWizard( String title, ImageDescriptor imageDescriptor )
    {
        this.model = ProjectManager.getInstance().getModuleModel( Activator.getSelectedProject() );
        assert this.model != null;
        setWindowTitle( title );
        setDefaultPageImageDescriptor( imageDescriptor );
        setNeedsProgressMonitor( false );
    }

    @Override
    public void init( IWorkbench workbench, IStructuredSelection selection )
    {
        // The loop stops at the first non-null parent folder, so the earlier entries in the
        // selection take priority.
        for( DesignerProp i: Activator.getSelectedProps( selection ) )
        {
            initSelectedParentFolder = i.getParentFolderProp();
            if( initSelectedParentFolder != null )
            {
                break;
            }
        }
    }

    public String getInitSelectedFolderPath()
    {
        // Returns the folder's reference name, or null when init found no parent folder.
        return ( ( initSelectedParentFolder != null ) ? initSelectedParentFolder.getReferencePropName() : null );
    }

    @Override
    public boolean performFinish()
    {
        return false;
    }

    @Override
    public void addPage( IWizardPage page )
    {
        super.addPage( page );
        // Only a NewWizardPage is remembered for createNewFile; other pages are added to the
        // wizard without that.
        if( page instanceof NewWizardPage p )
        {
            this.page = p;
        }
        Activator.checkEnabledOrStarting( getShell(), this );
    }

    /**
     * Shorthand with no creation callback that opens the file after it is created.
     */
    protected DesignerProp createNewFile( PropCnr parentDefinedFolder )
    {
        return createNewFile( parentDefinedFolder, (IFileCreated)null, true );
    }
    
    protected DesignerProp createNewFile( PropCnr parentDefinedFolder, boolean open )
    {
        return createNewFile( parentDefinedFolder, (IFileCreated)null, open );
    }
    
    /**
     * The target folder and file name come from the page fields that NewWizardPage.validate fills
     * in. They are only current once validation has reached the container-folder checks.
     */
    protected DesignerProp createNewFile( PropCnr parentDefinedFolder, IFileCreated created, boolean open )
    {
        DesignerProp designer = page.getItemContainer().getDesigner();
        // The container designer's resource is treated as a folder, and the page supplies the name
        // with its extension already appended.
        IFile file = ( (IFolder)designer.getIResource() ).getFile( page.getItemNameAndExtension() );
        return createNewFile( "Create " +designer.getFolder().title, file, parentDefinedFolder, created, open );
    }
    
    protected DesignerProp createNewFile( final String operationLabel, final IFile file, final PropCnr parentDefinedFolder, final IFileCreated created, final boolean open )
    {
        // Set to true to print each stage of the creation and wait handshake to standard error.
        final boolean TRACE = false;
        if( TRACE )
            System.err.println( "> NewWizard.createNewFile: "+file.getFullPath() );
        final IContainer parent = file.getParent();
        // A one-element array gives the lambdas a mutable flag, and lock guards it so the UI
        // thread can wait for the refresh thread.
        final boolean[] createdIndicator = new boolean[1];
        final Object lock = new Object();
        IRunnableWithProgress doFinish = monitor->
        {
            try
            {
                if( TRACE )
                    System.err.println( "> Create file: AVOID UPDATE" );
                // Running inside a workspace operation with AVOID_UPDATE batches the resource
                // change notifications of the creation. The null rule means no scheduling rule is
                // passed.
                ResourcesPlugin.getWorkspace().run( (IWorkspaceRunnable)workMonitor->
                {
                    try
                    {
                        // The initial contents are built from parentDefinedFolder. Because the
                        // operation runs in the workspace undo context, the creation can be undone
                        // from the workbench.
                        CreateFileOperation cfo = new CreateFileOperation( file, null,
                                Activator.createInputStream( parentDefinedFolder ), operationLabel );
                        cfo.addContext( WorkspaceUndoUtil.getWorkspaceUndoContext() );
                        cfo.execute( workMonitor, WorkspaceUndoUtil.getUIInfoAdapter( getShell() ) );
                    }
                    catch( ExecutionException | IOException | TransformerException ex )
                    {
                        // IWorkspaceRunnable may only throw CoreException, so the checked failures
                        // of building the contents or executing the operation are wrapped in one.
                        throw new CoreException( Activator.createErrorStatus( "createNewFile()", ex ) );
                    }
                }, null, IWorkspace.AVOID_UPDATE, monitor );
                if( TRACE )
                    System.err.println( "< Create file: AVOID UPDATE" );
                // Refreshing and polling happen on a separate virtual thread. The forked operation
                // returns as soon as that thread has started.
                VirtualThreads.getVirtualThreads().startThread( ()->
                {
                    if( TRACE )
                        System.err.println( "> Refresh file" );
                    try
                    {
                        parent.refreshLocal( IResource.DEPTH_INFINITE, null );
                        if( TRACE )
                            System.err.println( "< Refresh file" );
                        // This allows 40 polls of 500 ms each, so about 20 seconds. The decrement
                        // takes retry from 40 down to 0 before it fails at -1.
                        int retry = 80 / 2;
                        ResourceDesignerProp designer;
                        while( ( designer = DesignerProp.getInstance( file ) ) == null && --retry >= 0 )
                        {
                            if( TRACE )
                                System.err.println( "- wait create" );
                            Thread.sleep( 500 );
                        }
                        if( TRACE )
                            System.err.println( "- created = "+(designer != null) );
                        if( designer == null )
                            ILog.SEVERE( NewWizard.class, "The background workspace listener did not create an zalteNex Designer instance of the file (Workspace thread)!" );
                        // The callback runs whether or not the designer instance appeared, but
                        // only when the refresh did not throw.
                        if( created != null )
                            created.onFileCreated( file );
                    }
                    catch( CoreException | InterruptedException ex )
                    {
                        ILog.SEVERE( NewWizard.class, "Workspace refresh of folder '"
                                +parent.getFullPath()+"' failed", ex );
                    }
                    finally
                    {
                        // The finally block always signals the waiting UI thread. Without it, a
                        // failed refresh would leave createNewFile blocked forever.
                        if( TRACE )
                            System.err.println( "> notify" );
                        synchronized( lock )
                        {
                            createdIndicator[0] = true;
                            lock.notifyAll();
                        }
                        if( TRACE )
                            System.err.println( "< notify" );
                    }
                } );
            }
            catch( CoreException ex )
            {
                // IRunnableWithProgress reports failures as InvocationTargetException. The catch
                // block below unwraps it for logging and the error dialog.
                throw new InvocationTargetException( ex );
            }
        };
        try
        {
            // The operation is forked and cannot be cancelled. If it throws, the wait below is
            // skipped because the exception goes straight to the catch.
            getContainer().run( true, false, doFinish );
            if( TRACE )
                System.err.println( "> wait notify" );
            synchronized( lock ) 
            {
                // The flag is checked under the lock, so a notify that was sent before this point
                // is not lost.
                if( !createdIndicator[0] )
                    lock.wait();
            }
            if( TRACE )
            {
                System.err.println( "< wait notify" );
                System.err.println( "< NewWizard.createNewFile: "+file.getFullPath() );
            }
            
            // The instance is looked up again on the UI thread. If it is still missing, the user
            // is told and the method falls through to return null.
            DesignerProp designer = DesignerProp.getInstance( file );
            if( designer == null )
            {
                ILog.SEVERE( NewWizard.class, "The background workspace listener did not create an zalteNex Designer instance of the file (SWT thread)!" );
                Activator.openError( getShell(), "Internal Error", "The background workspace listener did not create an zalteNex Designer instance of the file!", null );
            }
            else
            {
                PropCnr cnr = designer.getPropCnr();
                // The attachment checks report problems but do not stop the method, so the
                // designer is still returned and may still be opened.
                if( !(cnr instanceof FilePropCnr) || !( cnr.getParent() instanceof FolderPropCnr ) )
                {
                    String msg = "Created "+designer.getCNDescriptionType()+" property is not attached in property tree!";
                    ILog.SEVERE( this.getClass(), msg );
                    MessageDialog.openError( getShell(), "Property file creation error", msg );
                }
                PropCnr root = cnr.getRootParent();
                if( root == null )
                {
                    String msg = "Created "+designer.getCNDescriptionType()+" property: cannot find it's root parent (attachment in property tree)!";
                    ILog.SEVERE( this.getClass(), msg );
                    MessageDialog.openError( getShell(), "Property file creation error", msg );
                }
                else
                {
                    String propertyPath = cnr.getFullPropName();
                    // Round-trip check: resolving the property's full name from the root must
                    // yield this same container object.
                    if( root.getPropFromPath( propertyPath ) != cnr ) {
                        String msg = "Created "+designer.getCNDescriptionType()+" property: path '"+propertyPath+"' does not lead back to same property from root (attachment in property tree)!";
                        ILog.SEVERE( this.getClass(), msg );
                        MessageDialog.openError( getShell(), "Property file creation error", msg );
                    }
                }
                
                // When requested, the new property is selected and revealed in the remembered
                // viewer, and the file is then opened.
                if( open )
                {
                    if( lastViewer != null )
                        lastViewer.setSelection( new StructuredSelection( designer ), true );
                    PropHelper.doOpen( file );
                }
                return designer;
            }
        }
        catch( InterruptedException ex )
        {
            // An interrupted wait is only logged, and the method returns null.
            ILog.SEVERE( getClass(), "createNewFile() operation interrupted", ex );
        }
        catch( InvocationTargetException ex )
        {
            ILog.SEVERE( getClass(), "createNewFile()", ex.getTargetException() );
            Activator.openError( getShell(), "Internal Error", "Internal error creating new file", ex.getTargetException() );
        }
        return null;
    }
}
