// Stand-in for the runtime library type com.galvedor.prop.ui.UITabContainer (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;

/**
 * A tab container: its components are tabs.
 */
public class UITabContainer extends UIContainer {

	/** Name of the styles of the tabs. */
	public static final Atom TABS_STYLES_ATOM = Atom.get("tabsStyles");

	public UITabContainer() {
		super();
	}

	public UITabContainer(Atom name) {
		super(name);
	}

	/**
	 * Adds the styles of the tabs too.
	 */
	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		maybeAddProp(createTabsStyles());
	}

	/**
	 * @return the styles of the tabs of a new tab container.
	 */
	protected Styles createTabsStyles() {
		return new Styles(TABS_STYLES_ATOM);
	}
}
