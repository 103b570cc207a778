/*
 * Item prop used as a list group's default item, adding designer support, link handling and
 * method-reference annotation lookups to MLDefaultItemProp. Each instance owns an MLDesignerProp
 * built around itself, and that designer is rebuilt on clone. The annotation types offered depend
 * on the item's TYPE value. They are computed once per type from EMLDefaultItemProp0's per-type
 * editor lists and kept in a static cache.
 */
package com.zaltenex.panel.prop.mlist;

import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.ui.IUIComponentLinkEnabler;
import com.zaltenex.prop.IDynamicPropertyEditorList;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.mlist.MLDefaultItemProp;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

public class EMLDefaultItemProp extends MLDefaultItemProp implements IUIComponentLinkEnabler, IDynamicPropertyEditorList, IPropDesigner
{
	private MLDesignerProp designer;
	
	public EMLDefaultItemProp()
	{
		designer = new MLDesignerProp(this);
	}
	
	public EMLDefaultItemProp(Atom name)
	{
		super(name);
		designer = new MLDesignerProp(this);
	}
	
	@Override
	public MLDesignerProp getDesigner()
	{
		return designer;
	}
	
	@Override
	public EMLDefaultItemProp clone()
	{
		EMLDefaultItemProp c = (EMLDefaultItemProp)super.clone();
		// Gives the copy a designer built around the copy itself instead of keeping the one built
		// around the original.
		c.designer = new MLDesignerProp(c);
		return c;
	}
	
	@Override
	public boolean hasEditedPropertyListChanged(GEvent e)
	{
		GProp t = e.getEventTarget();
		// True only for a change to a TYPE prop under the same parent as this item, since that is
		// when the per-type editor list can differ.
		return t.getParent() == getParent() && Atom.TYPE.equals(t.getPropAtom());
	}
	
	/**
	 * One array per type index, filled lazily and shared by every instance; a null slot means that
	 * type has not been computed yet.
	 */
	private static final AnnotationType[][] annotationTypesCache = new AnnotationType[EMLItemProp0.listEditProps.length][];
	private static final AnnotationType[] noAnnotationTypes = new AnnotationType[0];
	
	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		int type = getInt(Atom.TYPE, 0);
		// Out-of-range TYPE values get the shared empty array, and nothing is cached for them.
		if (type < 0 || type >= EMLItemProp0.listEditProps.length)
			return noAnnotationTypes;
		AnnotationType[] ats = annotationTypesCache[type];
		if (ats == null)
		{
			ArrayList<AnnotationType> atL = new ArrayList<AnnotationType>();
			ArrayList<PropertyEditorInfo> editProps = EMLDefaultItemProp0.editPropertiesByType[type].getPropertyEditorInfos(this);
			for (PropertyEditorInfo pei : editProps)
			{
				// Only editor entries whose atom name starts with "$On" are turned into annotation
				// types; entries for which fromEventAtom returns null are skipped.
				if (pei.atom.getAtomName().startsWith("$On"))
				{
					AnnotationType at = AnnotationType.fromEventAtom(pei.atom);
					if (at != null)
						atL.add(at);
				}
			}
			ats = annotationTypesCache[type] = atL.toArray(new AnnotationType[atL.size()]);
		}
		return ats;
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
	public String getDragDropText()
	{
		return designer.getCNText(0);
	}
	
}
