/*
 * Fills a two-column tooltip composite with clickable rows that lead from a component to its
 * VirtualSpace components and Java code. For a UIComp it finds the VirtualSpace and mapped
 * component, then walks up the UI parents for a state-and-focus container. It next adds focus and
 * click targets that are not already shown, then lists resolved class references, the panel class
 * and its UI event methods. Finally it passes the mapped component to the IVSComponent variant,
 * which adds the VirtualSpace class and VS event methods. Property links open the property editor
 * and Java links open source, both deferred through asyncExec.
 */
package com.zaltenex.java;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.java.prop.EditorMethodReference;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.AbstractUIAction;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VirtualSpace;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class EventConnections {

	/**
	 * The array order is the row order of UI event methods; only atoms whose method reference
	 * resolves to an IMethod get a row.
	 */
	private static final Atom[] uiEventAtoms = { Atom.ATOM_ON_UI_CREATE, Atom.ATOM_ON_UI_CONNECT, Atom.ATOM_ON_UI_DESTROY, Atom.ATOM_ON_UI_FOCUS,
			Atom.ATOM_ON_UI_BACK, Atom.ATOM_ON_UI_ACTION, Atom.ATOM_ON_UI_TEXT_CHANGE, Atom.ATOM_ON_UI_VALUE_CHANGE, Atom.ATOM_ON_UI_SELECTION
		};

	/**
	 * Row order of VS event methods, filtered the same way as the UI atoms.
	 */
	private static final Atom[] vsEventAtoms = { Atom.ATOM_ON_VS_CREATE, Atom.ATOM_ON_VS_DESTROY, Atom.ATOM_ON_VS_FOCUS, Atom.ATOM_ON_VS_CHANGE,
			Atom.ATOM_ON_VS_STATE, Atom.ATOM_ON_VS_ACTION
		};

	private static String describeComponentType( IVSComponent comp ) {
		String t = ( ( IPropDesigner ) comp ).getDesigner().getCNDescriptionType();
		// Replaces a leading "VirtualSpace " (13 characters) with "VS ", so "VirtualSpace Button"
		// becomes "VS Button"; other text is kept. The component must be an IPropDesigner.
		return t.startsWith( "VirtualSpace " ) ? "VS " + t.substring( 13 ) : t; 
	}
	
	public static void addTooltipInfo( ApplicationUI ui, Composite side2, UIComp comp ) {
		
		GridData gd;
		Label label;
		Label lineItem = null;
		// vi is the top indent of the next row. It drops to 0 after the first link row, so only
		// that row is set apart from the content above.
		int indent5 = ui.s5();
		int indent10 = ui.s10();
		int vi = indent10;
		IVSComponent mappedComp = null;
		VirtualSpace vs = null;
		// A panel's own VirtualSpace serves as both vs and mappedComp. Other components use their
		// mapped VS component and its VirtualSpace, or failing that their panel's VirtualSpace
		// with no mapped component.
		if ( comp instanceof UIPanelBase ) {
			VSParticipant vsp = ( ( UIPanelBase ) comp ).getVSParticipant();
			if ( vsp != null ) {
				mappedComp = vs = vsp.getVirtualSpace();
			}
		} else {
			mappedComp = comp.getMappedVSComponent();
			if ( mappedComp != null ) {
				vs = mappedComp.getVirtualSpace();
			} else {
				UIPanelBase panel = comp.getUIPanel();
				if ( panel != null ) {
					VSParticipant vsp = panel.getVSParticipant();
					if ( vsp != null ) {
						vs = vsp.getVirtualSpace();
					}
				}
			}
		}
		if ( vs != null ) {
			addPropLink( side2, vi, "VirtualSpace:", vs.getReferencePropName(), vs );
			vi = 0;
		}
		UIComp cUIComp = comp;
		// Walks from comp up through its UI parents to the first container that has a
		// state-and-focus component. The enclosing panel is still checked, but the walk stops
		// there, so outer panels are never searched.
		while ( cUIComp != null ) {
			if ( cUIComp instanceof UIContainer ) {
				VSComponent vs4SF = ( ( UIContainer ) cUIComp ).getVSStateFocus();
				if ( vs4SF != null ) {
					// "&&" shows a single '&', because an SWT Label treats one '&' as a mnemonic
					// marker.
					addPropLink( side2, vi, "State && focus " + describeComponentType( vs4SF ) + ":", vs4SF.getReferencePropName(), vs4SF );
					vi = 0;
					break;
				}
				if ( cUIComp instanceof UIPanelBase ) {
					break;
				}
			}
			cUIComp = cUIComp.getUIParent();
		}
		// The mapped component gets its own row only when it differs from the VirtualSpace already
		// shown. Otherwise mappedComp becomes vs, so the duplicate checks and the final VS section
		// use the VirtualSpace.
		if ( mappedComp != null && mappedComp != vs ) {
			String lbl = describeComponentType( mappedComp );
			addPropLink( side2, vi, lbl + ":", mappedComp.getReferencePropName(), mappedComp );
			vi = 0;
		} else {
			mappedComp = vs;
		}
		VSComponent vs4Focus = null;
		if ( comp instanceof AbstractUIAction ) {
			vs4Focus = ( ( AbstractUIAction ) comp ).getVSFocusComponent();
			if ( vs4Focus != null && vs4Focus != mappedComp ) {
				String lbl = describeComponentType( vs4Focus );
				addPropLink( side2, vi, "Focus " + lbl + ":", vs4Focus.getReferencePropName(), vs4Focus );
				vi = 0;
			}
		}
		// The click/tap row is skipped when its target is the same object as the focus or mapped
		// component, which avoids showing one link twice.
		VSRelativeReference vsr = comp.getProp( Atom.ACTION, VSRelativeReference.class );
		if ( vsr != null ) {
			VSComponent vs4Action = vsr.getVSTarget();
			if ( vs4Action != null ) {
				if ( vs4Action != vs4Focus && vs4Action != mappedComp ) {
					String lbl = describeComponentType( vs4Action );
					addPropLink( side2, vi, "Click/tap " + lbl + ":", vs4Action.getReferencePropName(), vs4Action );
				}
			}
		}
		// Stays true until a separator is added, so the class-reference and panel sections share a
		// single separator line.
		boolean nextLine = true;

		// Panels skip this part; their class is listed below under panel Java code.
		if ( !( comp instanceof UIPanelBase ) ) {
			final PropCnrEditorProperties editProperties = Activator.setupPanel.getEditProperties( comp, true );
			if ( editProperties != null ) {
				int vi5 = indent5;
				boolean headerShow = false;
				// Lists each class-reference property whose type resolves. The header is added
				// once, and each row fills both columns with its prompt and link.
				for ( GProp prop: comp.getProps() ) {
					if ( prop instanceof EditorClassReference ) {
						EditorClassReference ref = ( EditorClassReference ) prop;
						Atom at = prop.getPropAtom();
						IType parentType = ref.getType();
						if ( parentType != null ) {
							if ( nextLine ) {
								nextLine = false;
								gd = new GridData( SWT.FILL, SWT.TOP, true, false, 2, 1 );
								gd.heightHint = indent10;
								gd.verticalIndent = indent10;
								lineItem = new Label( side2, SWT.SEPARATOR | SWT.HORIZONTAL );
								lineItem.setLayoutData( gd );
							}
							if ( !headerShow ) {
								headerShow = true;
								gd = new GridData( SWT.FILL, SWT.TOP, false, false, 2, 1 );
								gd.verticalIndent = indent5;
								label = new Label( side2, SWT.NONE );
								label.setLayoutData( gd );
								label.setFont( ui.getBoldFont() );
								label.setText( "Java class implementation:" );
							}
							String txt = null;
							PropertyEditorInfo pei = editProperties.getPropertyEditorInfo( at );
							if ( pei != null ) {
								// The prompt comes from the property editor info. An atom without
								// editor info shows "?Not found?" followed by the atom.
								txt = pei.textPrompt + ':';
							} else {
								txt = "?Not found? " + at + ':';
							}
							String tt = ( pei != null ) ? pei.toolTipText : null;
							addJavaElementLink( side2, vi5, txt, ref.getString(), tt, parentType );
							vi5 = 0;
						}
					}
				}
			}
		}
		UIPanelBase panel = comp.getUIPanel();
		// Without a panel the method ends here, so the VS events of mappedComp are skipped as
		// well.
		if ( panel == null ) {
			return;
		}
		ClassReference ref = panel.getClassReference();
		if ( ref != null ) {
			IType classType = ( ( EditorClassReference ) ref ).getType();
			if ( classType != null ) {
				if ( nextLine ) {
					gd = new GridData( SWT.FILL, SWT.TOP, true, false, 2, 1 );
					gd.heightHint = indent10;
					gd.verticalIndent = indent10;
					lineItem = new Label( side2, SWT.SEPARATOR | SWT.HORIZONTAL );
					lineItem.setLayoutData( gd );
				}
				gd = new GridData( SWT.FILL, SWT.TOP, false, false, 2, 1 );
				gd.verticalIndent = indent5;
				label = new Label( side2, SWT.NONE );
				label.setLayoutData( gd );
				label.setFont( ui.getBoldFont() );
				label.setText( "Panel Java code:" );

				addJavaElementLink( side2, indent5, "Class:", ref.getString(), "Open Java class source", classType );

				int methodCount = 0;
				int vi5 = indent5;
				boolean headerShow = false;
				Label item = null;
				// The header label is created with no text at the first resolved method; its text
				// is set after the loop, once the count is known.
				for ( Atom atv: uiEventAtoms ) {
					EditorMethodReference mr = comp.getProp( atv, EditorMethodReference.class );
					if ( mr != null ) {
						IJavaElement jTarget = mr.getJavaElement();
						if ( jTarget instanceof IMethod ) {
							methodCount++;
							if ( !headerShow ) {
								headerShow = true;
								gd = new GridData( SWT.FILL, SWT.TOP, false, false, 2, 1 );
								gd.verticalIndent = indent10;
								item = new Label( side2, SWT.NONE );
								item.setLayoutData( gd );
								item.setFont( ui.getBoldFont() );
							}
							// The prompt is the atom name without its first character.
							String txt = atv.getAtomName().substring( 1 ) + ":";
							String t2 = "Open Java source and goto method declaration";
							addJavaElementLink( side2, vi5, txt, mr.getString(), t2, jTarget );
							vi5 = 0;
						}
					}
				}
				if ( item != null ) {
					String txt = ( ( IPropDesigner ) comp ).getDesigner().getCNDescriptionType() + " Java event method";
					// Two or more methods give "methods:", one gives "method:".
					txt += ( methodCount > 1 ) ? "s:" : ":";
					item.setText( txt );
				}
			}
		}
		// Show VS events
		if ( mappedComp != null ) {
			// true makes the VS section header start with "Mapped to".
			addTooltipInfo( ui, side2, mappedComp, true );
		}
	}

	private static void addPropLink( Composite p_side2, int p_vi, final String p_prompt, final String p_propName, final IVSComponent p_cnr ) {
		GridData gd = new GridData( SWT.FILL, SWT.TOP, false, false );
		gd.verticalIndent = p_vi;
		Label label = new Label( p_side2, SWT.NONE );
		label.setLayoutData( gd );
		label.setText( p_prompt );
		gd = new GridData( SWT.FILL, SWT.TOP, false, false );
		gd.verticalIndent = p_vi;
		Link link = new Link( p_side2, SWT.NONE );
		link.setLayoutData( gd );
		link.setText( "<a href=\"j\">" + p_propName + "</a>" );
		// asyncExec runs the open-and-focus after the mouse event has been handled. p_cnr is cast
		// to GProp, so it must be one.
		link.addListener( SWT.MouseDown, event -> p_side2.getDisplay().asyncExec( () -> PropHelper.doOpenAndFocus( true, ( GProp ) p_cnr, -1 ) ) );
	}

	private static void addJavaElementLink(Composite p_side2, int p_vi, String p_prompt, String p_propName, String p_toolTipText, IJavaElement p_jTarget) {
		GridData gd = new GridData( SWT.FILL, SWT.TOP, false, false );
		gd.verticalIndent = p_vi;
		Label label = new Label( p_side2, SWT.NONE );
		label.setLayoutData( gd );
		label.setText( p_prompt );
		label.setToolTipText( p_toolTipText );
		gd = new GridData( SWT.FILL, SWT.TOP, false, false );
		gd.verticalIndent = p_vi;
		Link link = new Link( p_side2, SWT.NONE );
		link.setLayoutData( gd );
		link.setText( "<a href=\"j\">" + p_propName + "</a>" );
		link.setToolTipText( p_toolTipText );
		link.addListener( SWT.MouseDown, event -> {
			Shell shell = p_side2.getShell().getShell();
			// The shell is captured when the click happens and is passed to gotoJava on the
			// deferred run.
			shell.getDisplay().asyncExec( () -> JavaHelper.gotoJava( shell, "Go to method declaration", p_jTarget ) );
		} );
	}
	
	public static void addTooltipInfo(ApplicationUI ui, Composite side2, IVSComponent comp) {
		// A direct entry for a VS component, so its header is not marked as mapped.
		addTooltipInfo(ui, side2, comp, false);
	}
	
	public static void addTooltipInfo(ApplicationUI ui, Composite side2, IVSComponent comp, boolean isMapped) {
		GridData gd;
		Label label;
		Label lineItem;
		VirtualSpace vs = comp.getVirtualSpace();
		// If there is no VirtualSpace, no class reference, or the type does not resolve, nothing
		// is added at all, not even the separator.
		if ( vs == null ) {
			return;
		}
		ClassReference ref = vs.getClassReference();
		if ( ref == null ) {
			return;
		}
		IType classType = ( ( EditorClassReference ) ref ).getType();
		if ( classType == null ) {
			return;
		}
		gd = new GridData( SWT.FILL, SWT.TOP, true, false, 2, 1 );
		// Chained assignment: ui.s10() becomes the separator height, its top indent and indent10.
		int indent10 = gd.heightHint = ui.s10();
		indent10 = gd.verticalIndent = indent10; 
		lineItem = new Label( side2, SWT.SEPARATOR | SWT.HORIZONTAL );
		lineItem.setLayoutData( gd );

		int indent5 = ui.s5();
		gd = new GridData( SWT.FILL, SWT.TOP, false, false, 2, 1 );
		gd.verticalIndent = indent5;
		Font boldFont = ui.getBoldFont();
		label = new Label( side2, SWT.NONE );
		label.setLayoutData( gd );
		label.setFont( boldFont );
		label.setText( "VirtualSpace Java code:" );

		addJavaElementLink( side2, indent5, "Class:", ref.getString(), "Open Java class source", classType );

		int methodCount = 0;
		int vi5 = indent5;
		boolean headerShow = false;
		Label item = null;
		for ( Atom atv: vsEventAtoms ) {
			EditorMethodReference mr = comp.getProp( atv, EditorMethodReference.class );
			if ( mr != null ) {
				IJavaElement jTarget = mr.getJavaElement();
				if ( jTarget instanceof IMethod ) {
					if ( !headerShow ) {
						headerShow = true;
						gd = new GridData( SWT.FILL, SWT.TOP, false, false, 2, 1 );
						gd.verticalIndent = indent10;
						item = new Label( side2, SWT.NONE );
						item.setLayoutData( gd );
						item.setFont( boldFont );
					}
					String txt = atv.getAtomName().substring( 1 ) + ':';
					String t2 = "Open Java source and goto method declaration";
					addJavaElementLink( side2, vi5, txt, mr.getString(), t2, jTarget );
					// Counted after the row is added, and used only for the singular or plural
					// header.
					methodCount++;
					vi5 = 0;
				}
			}
		}
		if ( item != null ) {
			String txt = describeComponentType( comp );
			if ( isMapped ) {
				txt = "Mapped to " + txt;
			}
			// For example, two methods on a mapped component give "Mapped to VS ... Java event
			// methods:".
			txt += " Java event method" + ( ( methodCount > 1 ) ? "s:" : ":" );
			item.setText( txt );
		}
	}
}
