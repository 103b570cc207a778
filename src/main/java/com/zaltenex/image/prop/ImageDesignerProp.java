/*
 * Adapts image property containers for display in a tree view. Text, icon, description type and
 * tooltip come from the container when it implements IEditorImage, and otherwise from
 * DesignerProp. Resolution containers get category -1 and all others 0. The shared comparator
 * orders entries by that category, then by device pixel ratio, image size, location and match
 * masks, using each of these only when both containers implement the matching interface. Move and
 * delete are refused for image definition and font icon files containers.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.navigator.IViewerComparator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.image.AbstractImageDefinition;
import com.galvedor.prop.image.AbstractImageResolution;
import com.galvedor.prop.image.IImageLocation;
import com.galvedor.prop.image.IImageSize;
import com.galvedor.prop.image.IImageStyle;

import java.util.Comparator;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ImageDesignerProp extends DesignerProp {

	/**
	 * Shared by every designer through getCNComparator; the comparator has no fields, so one
	 * instance serves all viewers.
	 */
	public static final ImageComparator	IMAGE_COMPARATOR	= new ImageComparator();
	
	ImageDesignerProp( PropCnr p_data ) {
		super( p_data );
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup() {
		return Activator.setupImage;
	}

	@Override
	public Image getCNImage( int p_viewFlags ) {
		if ( propertyContainer instanceof IEditorImage quad ) {
			return quad.getCNImage();
		}
		return super.getCNImage( p_viewFlags );
	}

	@Override
	public int getCNCategory() {
		if (propertyContainer instanceof AbstractImageResolution) {
			// The comparator sorts categories in ascending order, so -1 places resolution entries
			// before all category-0 siblings.
			return -1;
		}
		return 0;
	}
	
	@Override
	public IViewerComparator getCNComparator() {
		return IMAGE_COMPARATOR;
	}
	
	@Override
	public String getCNText( int p_viewFlags ) {
		if ( propertyContainer instanceof IEditorImage quad ) {
			return quad.getCNText( 0 );
		}
		return super.getCNText( p_viewFlags );
	}

	@Override
	public StyledString getCNStyledText( int p_viewFlags ) {
		// Asks for text index 0. A non-null result is shown unstyled; null falls back to the base
		// styling.
		String cnText = getCNText( 0 );
		if ( cnText != null ) {
			return new StyledString( cnText );
		}

		return super.getCNStyledText( p_viewFlags );
	}

	@Override
	public String getCNText( int p_index, int p_columnIndex ) {
		if ( propertyContainer instanceof IEditorImage quad ) {
			return quad.getCNText( p_index );
		}
		// Non-image containers get an empty string for every index.
		return "";
	}

	@Override
	public String getCNDescriptionType() {
		if ( propertyContainer instanceof IEditorImage quad ) {
			return quad.getCNType();
		}
		return super.getCNDescriptionType();
	}
	
	@Override
	public String canPerform( int p_opcode ) {
		// A non-null return is the message explaining the refusal; null means this designer raises
		// no objection. Opcodes other than move and delete go to the base class.
		switch ( p_opcode ) {
			case OP_MOVE: // Move
				if (propertyContainer instanceof AbstractImageDefinition) {
					return "Cannot move the Image Definition container";
				}
				if (propertyContainer instanceof EditorFontFiles) {
					return "Cannot move the Font Icon Files container";
				}
				return null;
			case OP_DELETE: // Delete
				if (propertyContainer instanceof AbstractImageDefinition) {
					return "Cannot delete the Image Definition container";
				}
				if (propertyContainer instanceof EditorFontFiles) {
					return "Cannot delete the Font Icon Files container";
				}
				return null;
			}
		return super.canPerform( p_opcode );
	}

	@Override
	public boolean hasCNToolTip( ViewerCell p_cell ) {
		// A tooltip is offered for as long as the container is not disposed.
		if ( !propertyContainer.isDisposed() ) {
			return true;
		}
		return false;
	}

	@Override
	public Point getCNToolTipShift( ViewerCell p_cell ) { return null; }

	@Override
	public int getCNToolTipTimeDisplayed( ViewerCell cell ) { return SWT.DEFAULT; }

	@Override
	public Composite createCNToolTip( Event p_event, ViewerCell p_cell, Composite p_tooltip ) {
		// Matches hasCNToolTip, so a cell that has just been disposed gets no tooltip. Prop errors
		// are appended only when the image container supplied a composite.
		if ( propertyContainer.isDisposed() ) {
			return null;
		}
		Composite tip = null;
		if ( propertyContainer instanceof IEditorImage quad ) {
			tip = quad.createTooltip( p_tooltip );
		}
		if ( tip != null ) {
			appendTooltipPropErrors( tip );
		}
		return tip;
	}

	/**
	 * Accepts either designers or IPropDesigner wrappers, so the same comparator works whichever
	 * object the viewer holds.
	 */
	public static class ImageComparator implements IViewerComparator, Comparator<Object> {
		@Override
		public int compare( Viewer viewer, Object obj1, Object obj2 ) {
			return compare( obj1, obj2 );
		}
		@Override
		public int compare( Object obj1,  Object obj2 ) {
			ImageDesignerProp designer1;
			if (obj1 instanceof ImageDesignerProp) {
				designer1 = ( ImageDesignerProp ) obj1;
			} else if ((obj1 instanceof IPropDesigner) && (((IPropDesigner) obj1).getDesigner() instanceof ImageDesignerProp found1)) {
				designer1 = found1;
			} else {
				// An unrecognized first argument returns -1 without examining the second.
				return -1;
			}
			ImageDesignerProp designer2;
			if (obj2 instanceof ImageDesignerProp) {
				designer2 = (ImageDesignerProp) obj2;
			} else if ((obj2 instanceof IPropDesigner) && (((IPropDesigner) obj2).getDesigner() instanceof ImageDesignerProp found2)) {
				designer2 = found2;
			} else {
				// Reached only when the first argument is recognized, so it sorts before an
				// unrecognized second one.
				return 1;
			}
			// Each later key is consulted only when every earlier key tied and both sides
			// implement its interface; when no key applies the result stays 0. Example: a
			// resolution (-1) against another entry (0) gives a negative result, so the resolution
			// comes first.
			int compare = Integer.compare(designer1.getCNCategory(), designer2.getCNCategory());
			if (compare == 0) {
				PropCnr prop1 = designer1.getPropCnr();
				PropCnr prop2 = designer2.getPropCnr();
				if (prop1 instanceof AbstractImageResolution && prop2 instanceof AbstractImageResolution) {
					// Lower device pixel ratio first, so a 1.0 resolution precedes a 2.0 one.
					compare = Double.compare(((AbstractImageResolution) prop1).getDevicePixelRatio(), ((AbstractImageResolution) prop2).getDevicePixelRatio());
				}
				if (compare == 0) {
					if (prop1 instanceof IImageSize && prop2 instanceof IImageSize) {
						compare = Size.compareWidthThenHeight(((IImageSize) prop1).getImageSize(), ((IImageSize) prop2).getImageSize());
					}
					if (compare == 0) {
						if (prop1 instanceof IImageLocation && prop2 instanceof IImageLocation) {
							compare = Position.compare(((IImageLocation) prop1).getLocation(), ((IImageLocation) prop2).getLocation());
						}
						if (compare == 0) {
							if (prop1 instanceof IImageStyle && prop2 instanceof IImageStyle) {
								compare = Integer.compare(((IImageStyle) prop1).getMatchMasks(), ((IImageStyle) prop2).getMatchMasks());
							}
						}
					}
				}
			}
			return compare;
		}
	}
}
