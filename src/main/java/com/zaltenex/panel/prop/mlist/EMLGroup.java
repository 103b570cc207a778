/*
 * Editor-side list group that holds list items, a layout manager, three style sets and a default
 * item prop, and connects them to designer, link and Java-class-link support. Factory overrides
 * create the editor versions of its children: EMLDefaultItemProp for the default item, EMLItemProp
 * for list items, and EditorStyles for heading, item and description styles. When the group's TYPE
 * changes, onEventSelf removes children of the default item that the new type's list in
 * EMLDefaultItemProp0 no longer covers. The layout manager field is filled only when predefined
 * props are added or read back.
 */
package com.zaltenex.panel.prop.mlist;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.java.IJavaClassLinkEnabler;
import com.zaltenex.panel.prop.EUIComps;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.prop.UIContainerDesignerProp;
import com.zaltenex.prop.IDynamicPropertyEditorList;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.mlist.MLDefaultItemProp;
import com.galvedor.prop.ui.mlist.MLGroup;
import com.galvedor.prop.ui.mlist.MLItemProp;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMLGroup extends MLGroup implements IJavaClassLinkEnabler, IEUIContainer, IDynamicPropertyEditorList
{
	private UIContainerDesignerProp designer;
	/**
	 * Set only by addPredefinedPropsImpl or getPredefinedProps, and null before either has run.
	 */
	private EMLGroupLayout layoutMgr;

	public EMLGroup()
	{
		designer = new UIContainerDesignerProp(this);
	}
	
	public EMLGroup(Atom name)
	{
		super(name);
		designer = new UIContainerDesignerProp(this);
	}
	
	@Override
	public UIContainerDesignerProp getDesigner()
	{
		return designer;
	}
	
	@Override
	public EMLGroupLayout getLayoutMgr()
	{
		return layoutMgr;
	}

	@Override
	public EUIComps createCompsCnr()
	{
		return new EUIComps(Atom.COMPONENTS);
	}
	
	@Override
	public EditorStyles createStyles()
	{
		return new EditorStyles(Atom.STYLES);
	}
	
	@Override
	protected EditorStyles createDefaultItemsStyles()
	{
		return new EditorStyles(Atom.get("$itemStyles"));
	}

	@Override
	protected EditorStyles createDefaultDescriptionStyles()
	{
		return new EditorStyles(Atom.get("$descrStyles"));
	}

	@Override
	protected EMLDefaultItemProp createDefaultItemProp()
	{
		return new EMLDefaultItemProp(Atom.get("$default"));
	}

	@Override
	public void addPredefinedPropsImpl() throws PropException
	{
		layoutMgr = maybeAddProp(new EMLGroupLayout(Atom.LAYOUT_MANAGER));
	}

	@Override
	public void getPredefinedProps()
	{
		super.getPredefinedProps();
		// Reads the layout manager back by atom, because no constructor fills this field.
		layoutMgr = getProp(Atom.LAYOUT_MANAGER, EMLGroupLayout.class);
	}
	
	@Override
	public EMLGroup clone()
	{
		EMLGroup c = (EMLGroup)super.clone();
		// Rebuilds the designer around the copy so it does not refer to the original group.
		c.designer = new UIContainerDesignerProp(c);
		return c; 
	}

	@Override
	public boolean hasEditedPropertyListChanged(GEvent e)
	{
		GProp t = e.getEventTarget();
		// Unlike the default item, which watches TYPE props beside it, this reacts only to a TYPE
		// prop that is a direct child of this group.
		return t.getParent() == this && Atom.TYPE.equals(t.getPropAtom());
	}
	
	@Override
	public Image getCNImage(boolean mobile)
	{
		return ApplicationUI.getInstance().imageMUIListHeader;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "List item group";
	}

	@Override
	public ImagePreview getImagePreview()
	{
		return null;
	}

	@Override
	public void onEventSelf(GEvent event)
	{
		super.onEventSelf(event);
		if (event.isPropertyChange(this, Atom.TYPE))
		{
			MLDefaultItemProp dip = getDefaultItemProp();
			// With no default item there is nothing to remove.
			if (dip == null)
				return;
			int type = getInt(Atom.TYPE, 0);
			// A type outside the editor table leaves the default item's children untouched.
			if (type < 0 || type >= EMLDefaultItemProp0.editPropertiesByType.length)
				return;
			// Now delete all elements that do not fit the new type
			ArrayList<PropertyEditorInfo> editProps = EMLDefaultItemProp0.editPropertiesByType[type].getPropertyEditorInfos(dip);
			for (GProp ptch : dip.getProps())
			{
				// The first editor entry with the same atom decides the outcome: the child is kept
				// only if that entry has a property class and the child is an instance of it. A
				// missing atom, a null class or a class mismatch all lead to removal.
				boolean atomFound = false;
				Atom atom = ptch.getPropAtom();
				for (PropertyEditorInfo pei : editProps)
				{
					if (atom.equals(pei.atom))
					{
						atomFound = pei.propertyClass != null && pei.propertyClass.isInstance(ptch); 
						break;
					}
				}
				if (!atomFound)
					dip.removeProp2(atom);
			}
		}
	}
	
	/**
	 * Plain children are refused; list items are accepted only as EMLItemProp component children.
	 */
	private static final Class<?>[] noChildClasses = new Class[0], compChildClasses = { EMLItemProp.class };

	@Override
	public Class<?>[] getPossibleChildren()
	{
		return noChildClasses;
	}

	@Override
	public Class<?>[] getPossibleCompChildren()
	{
		return compChildClasses;
	}

	private static final Class<?>[] containerParentClasses = { EMList.class }, layoutMgrClasses = { EMLGroupLayout.class };

	@Override
	public Class<?>[] getPossibleContainerParents()
	{
		return containerParentClasses;
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs()
	{
		return layoutMgrClasses;
	}

	/**
	 * Heading styles lack the "-direction" and "*margin" keys that item and description styles
	 * both support.
	 */
	private static final String [] headingStyleKeys = { "*extends", "*font", "*bg", "*text", "*padding", "*opacity" },
	itemStyleKeys = { "*extends", "*font", "*bg", "*text", "-direction", "*margin", "*padding", "*opacity" },
	descrStyleKeys = { "*extends", "*font", "*bg", "*text", "-direction", "*margin", "*padding", "*opacity" };

	@Override
	public String getStylesName(EditorStyles styles)
	{
		// Unrecognized style names fall through to the heading case, the same as "$styles".
		switch (styles.getPropName())
		{
		default:
		case "$styles":
			return "Heading styles";
		case "$itemStyles":
			return "List items styles";
		case "$descrStyles":
			return "Text description styles";
		}
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles)
	{
		switch (styles.getPropName())
		{
		default:
		case "$styles":
			return headingStyleKeys;
		case "$itemStyles":
			return itemStyleKeys;
		case "$descrStyles":
			return descrStyleKeys;
		}
	}

	private static final Class<?>[] extendsClasses = { EMLGroup.class };

	@Override
	public Class<?>[] getExtendsPossibleClasses()
	{
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle()
	{
		return "Select Extends List Group";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter()
	{
		return new SelectPropViewerFilter(extendsClasses);
	}
	
	private static final AnnotationType[] annotationTypes =
		{
			AnnotationType.OnUICreate,
			AnnotationType.OnUIDestroy,
			AnnotationType.OnUIFocus
		};
	
	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return annotationTypes;
	}

	@Override
	public IStatus isLinkCapable(LinkData link)
	{
		return isUIComponentLinkCapable(link);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData link)
	{
		return getUIComponentLinkOperations(link);
	}
	
	@Override
	public EditorClassReference getClassReference(String atom, boolean create)
	{
		// A null atom selects the "iconProvider" reference.
		if (atom == null)
			atom = "iconProvider";
		EditorClassReference pcr = getProp(atom, EditorClassReference.class);
		// A reference is created and attached only when create is true; otherwise a missing one
		// comes back as null.
		if (pcr == null && create)
			addProp2(pcr = new EditorClassReference(Atom.get(atom)));
		return pcr;
	}

	@Override
	public boolean verify(PropVerification verification)
	{
		// The designer's layout checks run only after the superclass verification passes, and
		// their outcome does not change the returned true.
		if (!super.verify(verification))
			return false;
		designer.verifyComponentLayout(verification);
		return true;
	}

	@Override
	public Object[] getTransferProps()
	{
		// Transfers the same groupProps array that EMLGroup0 uses for the group's editor list.
		return EMLGroup0.groupProps;
	}
	
	protected MLItemProp createListItemProp(Atom name)
	{
		return new EMLItemProp(name);
	}
	
}
