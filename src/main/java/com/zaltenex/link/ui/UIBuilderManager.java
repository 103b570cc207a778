package com.zaltenex.link.ui;

import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.ui.builder.ButtonBuilder;
import com.zaltenex.link.ui.builder.ComboBoxBuilder;
import com.zaltenex.link.ui.builder.MenuItemBuilder;
import com.zaltenex.link.ui.builder.TextAreaBuilder;
import com.zaltenex.link.ui.builder.TextBuilder;
import com.zaltenex.panel.prop.IELayoutMgr;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUIContainer;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;

/**
 * To manage UI builders integration to LINK.<br>
 * It is a singleton.<br>
 * It contains a list of UIBuilders knowns at compile time.
 */
public class UIBuilderManager {
	/** The singleton instance */
	private static final UIBuilderManager instance = new UIBuilderManager();

	// The list of builders
	private final ArrayList<IUIBuilder> builders = new ArrayList<>();

	/** Singleton instance */
	public static UIBuilderManager getInstance() {
		return instance;
	}
	/**
	 * Builders are tried in this order, which sets the order of sub operations and radio buttons
	 * offered.
	 */
	private UIBuilderManager() {
		builders.add(new ButtonBuilder());
		builders.add(new MenuItemBuilder());
		builders.add(new TextBuilder());
		builders.add(new TextAreaBuilder());
		builders.add(new ComboBoxBuilder());
	}

	/**
	 * Searches the target UI container in link data
	 * @return a target IEUIContainer if any, else null
	 */
	public IEUIContainer getTargetContainer(LinkData linkData) {
		GProp target = linkData.getTargetProperty();
		if (target instanceof IEUIContainer) {
			return (IEUIContainer)target;
		}
		// A layout manager or UIComps target resolves to its parent, which is cast to
		// IEUIContainer without a check.
		if (target instanceof IELayoutMgr) {
			return (IEUIContainer)target.getParent();
		}
		if (target instanceof UIComps) {
			return (IEUIContainer)target.getParent();
		}
		return null;
	}
	/** Tells if the component matches the device type, accepts the container and is one of the specified classes */
	private boolean isAllowedComponent(UIPanelBase uiPanel, IEUIContainer uiContainer, UIComp comp, Class<?>[] classes) {
		if (!uiPanel.isDeviceTypeMatching(comp.getDeviceType()) ||
			!(comp instanceof IEUICompBase) ||
			!((IEUICompBase)comp).isValidContainer((UIContainer)uiContainer)) {
			return false;
		}
		for (Class<?> allowed : classes) {
			if (allowed.isInstance(comp)) {
				return true;
			}
		}
		return false;
	}
	/** Tells if builders can be used with the specified parameters */
	public boolean canBuild(LinkData linkData, IAdaptable source) {
		IEUIContainer uiContainer = getTargetContainer(linkData);
		if (uiContainer != null) {
			Class<?>[] classes = uiContainer.getPossibleCompChildren();
			UIPanelBase uiPanel = uiContainer.getUIPanel();
			// A null or empty list of possible children means nothing can be built in this
			// container.
			if (classes != null && classes.length > 0) {
				for (IUIBuilder builder : builders) {
					if (builder.canBuild(uiContainer, source)) {
						for (UIComp comp : builder.getUIBuildComponents()) {
							// This check is looser than isAllowedComponent: it skips the container
							// validity test, so canBuild may be true while addBuilderOperations
							// adds nothing.
							if (uiPanel.isDeviceTypeMatching(comp.getDeviceType())) {
								for (Class<?> allowed : classes) {
									if (allowed.isInstance(comp)) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
	/** Adds link operation for the specified parameters */
	public void addBuilderOperations(LinkData linkData, IAdaptable source, Collection<ILinkOperation> operations) {
		IEUIContainer uiContainer = getTargetContainer(linkData);
		if (uiContainer == null) {
			return; // All links are to build in a container
		}
		ArrayList<UIBuilderSubOperation> subOperations = new ArrayList<>();
		UIPanelBase uiPanel = uiContainer.getUIPanel();
		Class<?>[] classes = uiContainer.getPossibleCompChildren();
		if (classes != null && classes.length > 0) {
			for (IUIBuilder builder : builders) {
				if (builder.canBuild(uiContainer, source)) {
					for (UIComp comp : builder.getUIBuildComponents()) {
						// One allowed component is enough; the break keeps a builder from adding
						// its sub operations twice.
						if (isAllowedComponent(uiPanel, uiContainer, comp, classes)) {
							builder.addSubOperations(uiContainer, source, subOperations);
							break;
						}
					}
				}
			}
		}
		// All builders' sub operations are wrapped in one operation, and none is added when the
		// list is empty.
		if (!subOperations.isEmpty()) {
			operations.add(new UIBuilderOperation(uiContainer, source, subOperations));
		}
	}
}
