/*
 * Wizard page that asks for a file name and a target folder, the latter chosen by typing a
 * reference or by selecting in a tree rooted at the given input. Each text change and each tree
 * selection revalidates the page. Validation also records the folder designer, the full reference
 * and the file name with its extension, which NewWizard.createNewFile reads back through the
 * getters. A name is accepted only if it is a valid atom, is not already used in the folder, and
 * does not exist as a file in the workspace or on disk.
 */
package com.zaltenex.project;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewWizardPage extends WizardPage implements ISelectionChangedListener, ModifyListener
{
    private final NewWizard wizard;
    /**
     * Root object for the tree viewer; a ModuleFolder input is fully expanded, and any other input
     * is expanded two levels.
     */
    private final Object input;
    private final boolean hasExtends;
    /**
     * Root folder designer that any chosen container must be equal to or lie below. Its reference
     * is also the initial container text.
     */
    private final IPropDesigner parentDesigner;
    
    private Text nameText;
    private Text extendsText;
    private Text containerText;
    private CommonViewerEx treeViewer;
    
    /**
     * The next three fields are written only by validate, and only once it reaches the checks on
     * the container folder.
     */
    private IPropDesigner itemContainer;
    private String itemNameAndExtension;
    private String reference;

    public NewWizardPage( NewWizard wizard, String pageName, String description, String type, Object input, IPropDesigner parentDesigner, boolean hasExtends )
    {
        super( pageName, description, null );
        this.wizard = wizard;
        setDescription( type );
        this.input = input;
        this.hasExtends = false;
        this.parentDesigner = parentDesigner;
    }

    @Override
    public void createControl( Composite parent )
    {
        Composite container = new Composite( parent, SWT.NULL );
        setControl( container );
                
        GridLayout layout = new GridLayout( 3, false );
        container.setLayout( layout );
        
        Label label = new Label( container, SWT.NULL );
        label.setText( "&Name:" );
        nameText = new Text( container, SWT.BORDER );
        nameText.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );
        nameText.addModifyListener( this );
        
        if( hasExtends )
        {
            label = new Label( container, SWT.NULL );
            label.setText( "&Extends:" );
            extendsText = new Text( container, SWT.BORDER );
            extendsText.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
            extendsText.addModifyListener( this );
            Button browseBtn = new Button( container, SWT.PUSH );
            GridData gridData = new GridData( SWT.LEFT, SWT.CENTER, false, false );
            gridData.widthHint = ApplicationUI.getInstance().cx( 90 );
            browseBtn.setLayoutData( gridData );
            browseBtn.setText( "&Browse" );
        }
        
        label = new Label( container, SWT.NULL );
        label.setText( "&Container:" );
        containerText = new Text( container, SWT.BORDER );
        containerText.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false, 2, 1 ) );
        // The text is set before the listener is added, so filling in the default container does
        // not trigger validation while the page is being built.
        containerText.setText( parentDesigner.getReferencePropName() );
        containerText.addModifyListener( this );

        treeViewer = new CommonViewerEx( container, SWT.BORDER );
        treeViewer.getTree().setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 3, 1 ) );
        treeViewer.setInput( input );
        // A value of -1 expands every level.
        treeViewer.expandToLevel( input instanceof ModuleFolder ? -1 : 2 );

        treeViewer.addPostSelectionChangedListener( this );
        
        // preselect the container based on selected item in navigator (if any)
        FolderPropCnr initSelectedParentFolder = wizard.initSelectedParentFolder;
        // The folder found by the wizard's init is preselected and revealed in the tree.
        if( initSelectedParentFolder != null )
            treeViewer.setSelection( new StructuredSelection( initSelectedParentFolder.getDesigner() ), true );

        // The page starts without an error message, although it is still incomplete until a name
        // is typed.
        setErrorMessage( null );
    }

    public String getReference()
    {
        return reference;
    }

    @Override
    public void setVisible( boolean visible )
    {
        super.setVisible( visible );
        if( visible )
        {
            nameText.setFocus();
        }
    }

    @Override
    public void modifyText( ModifyEvent e )
    {
        updatePageState();
    }

    private void updatePageState()
    {
        String validationMsg = validate();
        // An empty name gives no error message but keeps the page incomplete, so Finish stays
        // disabled without an error being shown.
        setPageComplete( validationMsg == null && !nameText.getText().isEmpty() );
        setErrorMessage( validationMsg );
    }

    private String validate()
    {
        String name = nameText.getText();
        // The atom rules are applied only to a non-empty name, and an empty name still goes
        // through the container checks.
        if( !name.isEmpty() )
        {
            String atomError = Atom.validateName( name, false );
            if( atomError != null )
                return "Name "+atomError;
        }

        if( hasExtends )
        {
            if( !extendsText.getText().isEmpty() )
                return "Extend component not found";
        }
        
        String containerFullNameRef = containerText.getText();
        if( containerFullNameRef.isEmpty() )
            return "Container not specified";
            
        PropCnr root = parentDesigner.getRootParent();
        GProp<?> containerDir = root.getPropFromReference( containerFullNameRef );
        // A container equal to parentDesigner skips the existence, folder and child checks.
        if( containerDir == root )
            return "Container cannot be the IIZI Module root container";
        else if( containerDir != parentDesigner )
        {
            if( containerDir == null )
                return "Container not found";
            if( !( containerDir instanceof FolderPropCnr ) )
                return "Container not a folder";
            if( !containerDir.isPropChildOf( parentDesigner ) )
                return "Container must be the root parent folder or a sub folder";
        }
        PropCnr containerLFolder = (PropCnr)containerDir;
        if( containerLFolder instanceof FolderPropCnr )
        {
            IFolder containerFolder = ((FolderPropCnr)containerLFolder).getIFolder();
            if( containerFolder == null )
                return "Container folder not found";

            boolean nameInUse = containerLFolder.getProp( name ) != null;
            if( nameInUse )
                return "Name is used in selected container";

            // Example: container reference "R" and name "a" give the reference "R/a". The file
            // name is the name plus the extension of the container designer's folder.
            reference = containerDir.getReferencePropName()+"/"+name;
            itemContainer = (IPropDesigner)containerDir;
            itemNameAndExtension = name + itemContainer.getDesigner().getFolder().extension;
            IFile f = containerFolder.getFile( itemNameAndExtension );
            if( f.exists() )
                return "A file with the same name but different case already exists in the container";
            try
            {
                // A second check is made on the file system through the resolved location. If the
                // location cannot be resolved, the exception is swallowed and the file is treated
                // as absent.
                if( f.getLocation().toFile().exists() )
                {
                    return "A file with the same name but different case already exists in the container";
                }
            }
            catch( Exception ee )
            {
                // location not available: treat the file as not existing
            }
        }
        else
            return "Container not a folder";

        return null;
    }

    public IPropDesigner getItemContainer()
    {
        return itemContainer;
    }

    public String getItemNameAndExtension()
    {
        return itemNameAndExtension;
    }

    @Override
    public void selectionChanged( SelectionChangedEvent event )
    {
        IStructuredSelection sel = (IStructuredSelection)event.getSelection();
        Object obj = sel.getFirstElement();
        if( obj instanceof DesignerProp )
        {
            DesignerProp d = (DesignerProp) obj;
            PropCnr propCnr = d.getPropCnr();
            // Setting the container text fires modifyText, so a tree selection revalidates the
            // page.
            containerText.setText( propCnr.getReferencePropName() );
        }
    }

    @Override
    public boolean isPageComplete()
    {
        // The page is revalidated on every call, which also refreshes the container and name
        // fields that the wizard reads.
        return validate() == null && !nameText.getText().isEmpty();
    }
}
