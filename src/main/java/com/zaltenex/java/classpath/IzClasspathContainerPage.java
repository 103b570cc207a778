package com.zaltenex.java.classpath;

import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.java.classpath.IzClasspathContainer.Type;
import com.zaltenex.project.ProjectManager;
import com.galvedor.ILog;

import java.util.HashMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPageExtension;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This class is added to make IIZI Libraries classpath container selectable in
 * the Standard Java Project creation wizard.
 */

public class IzClasspathContainerPage extends WizardPage implements IClasspathContainerPage, IClasspathContainerPageExtension
{
	public static final String ID = "com.zaltenex.classpath";
	
	private Type selectedType = Type.RUNTIME;
	private HashMap<Type, Button> typeButtons;
    private boolean projectRegistered = true;
    private final ApplicationUI appUI = ApplicationUI.getInstance();

	/**
	 * Create page 
	 */

	public IzClasspathContainerPage()
	{
		super(ID, "IIZI Libraries", ImageRegistry.getInstance().get("large/iizi_libraries.png"));
		setMessage("Select the IIZI Libraries type");
	}

	/**
	 * Based on the given classpath entries, get the selected Container
     * Type, or <tt>Type.RUNTIME</tt> if none is found.
	 */
    @Override
	public void initialize(IJavaProject project, IClasspathEntry[] currentEntries)
	{
		// Before createControl has run the buttons map is null, so nothing is read from the
		// project and projectRegistered keeps its default of true.
		if (typeButtons != null && project != null) {
			
			projectRegistered = ProjectManager.getInstance().isRegistered(project.getProject());
			
			// For a project that is not a registered module project, the existing entries are
			// never read and the default type is kept.
			if (projectRegistered) {
				Type type = Type.fromClasspathEntries(currentEntries);
				if (type != null)
				{
					Button button = typeButtons.get(type);
					// A type that has no radio button is ignored, so selectedType only takes
					// values that are shown on the page.
					if (button != null)
					{
						selectedType = type;
						// Select button
						button.setSelection(true);
					}
				}
			}
		}
	}

	/**
	 * Set selected based on the given entry (Typically from a saved selection)
	 * so when the selection dialog is re-opened the current selection is
     * highlighted.
	 */
    @Override
	public void setSelection(IClasspathEntry containerEntry)
	{
		// Before the controls exist only selectedType is recorded; createControl then selects
		// the matching button.
		if (containerEntry != null)
		{
			Type type = Type.fromClasspathEntry(containerEntry);

			if (type != null)
			{
				Button button = typeButtons != null ? typeButtons.get(type) : null;
				if (typeButtons == null || button != null)
				{
					selectedType = type;
					// Select button
					if (button != null)
						button.setSelection(true);
				}
			}
		}
	}

	/**
	 * Called when user presses Finish. Meaning that the current Type is
     * returned as selection.
	 */
    @Override
	public IClasspathEntry getSelection()
	{
		IClasspathEntry classpathEntry = null;

		if (selectedType != null)
		{
			IPath path = selectedType.getPath();
			
			if (path != null) {
				try {
					// Any failure here is logged and null is returned, so the caller gets no entry
					// and no exception.
					classpathEntry = JavaCore.newContainerEntry(path);
				} catch (Throwable t) {
					ILog.WARNING(getClass(), "Failed to get selection for path " + path, t);
				}
			}
		}

		return classpathEntry;
	}

	/**
	 * Create selection buttons
	 */
    @Override
	public void createControl(Composite parent)
	{
		GridLayout layout = new GridLayout();
		int marginSize = appUI.s10();
		
		layout.marginHeight = marginSize;
		layout.marginWidth = marginSize;
		layout.verticalSpacing = marginSize;

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(layout);
		setControl(container);
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Without a width hint the wrapping label would size to its full text on one line. The
		// hint is the parent width less three margins, e.g. 400 - 3*10 = 370 when s10() gives 10.
		gridData.widthHint = parent.getSize().x - (marginSize * 3);
		
		Label label = new Label(container, SWT.WRAP);
		label.setLayoutData(gridData);
		
		String message = "Normal applications should use the IIZI Core and Plug-in libraries that is configured "
				+ "automatically to include the libraries for the Module project's selected plug-in's.\n \n";
		
		// This reads projectRegistered as initialize left it, so the note appears only if
		// initialize ran before this method.
		if (! projectRegistered) {
			message += "Note: normally only Java projects configured as IIZI Module Projects " 
					+ "should use the IIZI Libraries. Ignore this note if you are "
					+ "developing for the IIZI Server or an IIZI Plug-in.";
		}
		
		label.setText(message);
		
		// The map is created here, so initialize stays inert until this point.
		typeButtons = new HashMap<Type, Button>();
		
		for (Type type : Type.values())
		{
			addTypeButton(container, type);
		}
		
		/** Set page complete */
        setPageComplete(selectedType != null);
	}

	private void addTypeButton(final Composite container, final Type type)
	{
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.horizontalIndent = appUI.s20();

		final Button button = new Button(container, SWT.RADIO);
		button.setLayoutData(gridData);
		button.setText(type.getDescription());					

		// The starting radio matches selectedType, which is RUNTIME unless something changed it
		// first.
		if (selectedType == type) {
			button.setSelection(true);
		}
		
		button.addListener(SWT.Selection, event -> {
			// Radio buttons also fire Selection when they are deselected, so only the newly
			// selected button updates selectedType.
			if (button.getSelection())
			{
				selectedType = type;
				/** Set page complete */
                setPageComplete(true);
            }
		});

		typeButtons.put(type, button);
	}

	/**
     * Called when the container page is finished; nothing more to do here.
	 */
	@Override
	public boolean finish()
	{
		return true;
	}
}
