/*
 * Defines the editor-side children container that holds a container's UI components. It decides
 * which child classes may be added, asking the enclosing IEUIContainer when there is one, and
 * rejects dropped or pasted props that cannot live in this container. It also gives the tooltip
 * rows, the extends selection and a per-instance designer helper.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ui.IUIBuilderFromVSLinkEnabler;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.List;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIComps extends UIComps implements IUIBuilderFromVSLinkEnabler, IEUICompBase, IExtendsSelection, ITooltipPropList {
	/**
	 * Bound to this instance; clone builds a new one for the copy.
	 */
	private UICompsDesignerProp designerProp = new UICompsDesignerProp(this);

	public EUIComps() {
		super();
	}

	public EUIComps(Atom atom) {
		super(atom);
	}

	@Override
	public UICompsDesignerProp getDesigner() {
		return designerProp;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUIComponents;
	}

	@Override
	public String getCNDescriptionType() {
		return "Components";
	}

	@Override
	public EUIComps clone() {
		EUIComps clone = (EUIComps) super.clone();
		// Gives the copy a designer bound to itself instead of the original's.
		clone.designerProp = new UICompsDesignerProp(clone);
		return clone;
	}

	// ITooltipPropList

	private static final List<TooltipItem> tooltipList = List.of(
		TooltipItem.HEADER_IMAGE_DESCR_TYPE,
		TooltipItem.SEPARATOR,
		TooltipItem.newNormal("Children component count", (cnr, prop, p) -> Integer.toString(cnr.getPropCount())));

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipList;
	}

	/**
	 * Fallback child classes used when the parent is not an IEUIContainer.
	 */
	private static final Class<?>[] possibleChildren = { UIComp.class };

	@Override
	public Class<?>[] getPossibleChildren() {
		// An EUIContainer parent answers with its UICOMP_CLASS through getPossibleCompChildren.
		PropCnr container = getParent();
		if (container instanceof IEUIContainer)
			return ((IEUIContainer) container).getPossibleCompChildren();
		return possibleChildren;
	}

	@Override
	public boolean validateClassInstances(boolean execute, GProp<?> originals[], boolean move) {
		// The whole batch is rejected if any prop is a panel, lacks the editor component
		// interface, is not a UIComp, or refuses this container; an empty array is accepted.
		UIContainer container = getUIContainer();
		for (GProp<?> o : originals) {
			if (o instanceof UIPanelBase)
				return false;
			if (!(o instanceof IEUICompBase))
				return false;
			if (!(o instanceof UIComp))
				return false;
			IEUICompBase ec = (IEUICompBase) o;
			if (!ec.isValidContainer(container))
				return false;
		}
		return true;
	}

	// Extends support

	private static final Class<?>[] extendsClasses = { EUIComps.class };

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Components container";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}

}
