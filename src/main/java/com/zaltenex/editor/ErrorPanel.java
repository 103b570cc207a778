/*
 * Fills an editor area with an error icon and text instead of the editor's content. A
 * LicenseException with no cause shows only its message beside the icon in one CLabel. Any other
 * throwable gets a separate icon label plus a CLabel holding the full stack trace.
 */
package com.zaltenex.editor;

import com.galvedor.Utilities;
import com.galvedor.license.LicenseException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

class ErrorPanel extends Composite
{
	ErrorPanel( Composite parent, Throwable t )
	{
		super( parent, SWT.NONE );

		GridLayout layout = new GridLayout();
		setLayout( layout );

		Image image = PlatformUI.getWorkbench().getSharedImages().getImage( ISharedImages.IMG_OBJS_ERROR_TSK );
		if ( t instanceof LicenseException && ((LicenseException)t).getCause() == null )
		{
			layout.numColumns = 2;
			CLabel errorLabel = new CLabel( this, SWT.LEFT );
			errorLabel.setImage( image );
			errorLabel.setText( t.getMessage() );
		}
		else
		{
			Label imageLb = new Label( this, SWT.LEFT );
			imageLb.setImage( image );
			CLabel errorLabel = new CLabel( this, SWT.LEFT );
			errorLabel.setText( "Failed creating the Editor part:\n\n" + Utilities.getStackTrace( t ) );
		}
	}
}
