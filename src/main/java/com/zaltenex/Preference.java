/*
 * Keeps the plugin's preference values in memory and copies them to and from the Eclipse
 * preference store. One flat table of type-prefixed names and default values drives three loops:
 * one builds typed props in a PropCnr, one registers store defaults as text, and one reads stored
 * text back into those props. The page constants select a section: server connection, designer
 * parameters or virtual space. The no-arg constructor fills every section and, if no shared
 * instance exists yet, becomes the shared one, registers defaults and loads stored values. Each
 * method that reaches the store returns early when Activator.getInstance() is null.
 */
package com.zaltenex;

import com.zaltenex.vs.VirtualSpaceEditor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.LongProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringProp;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class Preference extends AbstractPreferenceInitializer {
	/**
	 * Page ids used by initSection and saveToStore; initSection also accepts a negative id,
	 * meaning all three sections.
	 */
	public static final int P_ROOT = 0;
	public static final int P_DESIGNER_GENERAL = 1;
	public static final int P_NAME_SPACE = 2;

	private static final Object[] propertyDefaults = {
		"IbackgroundColor", Integer.valueOf(0x00f7f7f7),
		"BautoHideScrollbars", Boolean.FALSE, // "Auto hide designer scrollbars"
		"Izoom", Integer.valueOf(100),
		"IsizeOpacity", Integer.valueOf(80),
		"IpointerCrossSize", Integer.valueOf(7),
		"IpointerCrossLineStyle", Integer.valueOf(0),
		"LpointerCrossLineColor", Long.valueOf(0xe0303030L),
		"IrulePointerLineStyle", Integer.valueOf(1),
		"LrulePointerLineColor", Long.valueOf(0xe0303030L),
		"ImoveBeginDistance", Integer.valueOf(2), // "Drag distance for free moves/insert controls"
		"BisMoveLockedToContainer", Boolean.FALSE,
		"BisDragDropEnabled", Boolean.FALSE,
		"IgridInsertControlsStyle", Integer.valueOf(2),
		"ImovedControlOpacity", Integer.valueOf(15), // Moved control opacity
		"IgridMovedControlOpacity", Integer.valueOf(40),
		"IgridMoveControlPreviewSize", Integer.valueOf(75),
		"IdropInsertLineStyle", Integer.valueOf(0),
		"LdropInsertLineColor", Long.valueOf(0xc0000000L),
		"LdropInsertBackgroundColor", Long.valueOf(0x300000ffL),
		"IdropAppendLineStyle", Integer.valueOf(0),
		"LdropAppendLineColor", Long.valueOf(0xc0000000L),
		"LdropAppendBackgroundColor", Long.valueOf(0x6000ff00L),
		"IgridInsertLineStyle", Integer.valueOf(1),
		"LgridInsertLineColor", Long.valueOf(0x60000000L),
		"LgridInsertBackgroundColor", Long.valueOf(0x140000ffL),
		"IgridAppendLineStyle", Integer.valueOf(1),
		"LgridAppendLineColor", Long.valueOf(0x60000000L),
		"LgridAppendBackgroundColor", Long.valueOf(0x2000ff00L),
		"BabsoluteResponsive", Boolean.TRUE,
		"IcxDistribute", Integer.valueOf(5),
		"IcyDistribute", Integer.valueOf(5),
		"IgridMarginLeft", Integer.valueOf(10),
		"IgridMarginTop", Integer.valueOf(10),
		"IgridMarginRight", Integer.valueOf(10),
		"IgridMarginBottom", Integer.valueOf(10),
		"IgridWidth", Integer.valueOf(10),
		"IgridHeight", Integer.valueOf(10),
		"BareGridLinesDisplayed", Boolean.FALSE,
		"BareEmptyCellsDisplayed", Boolean.TRUE,
		"IgridLineToggleKey", Integer.valueOf(1),
		"IgridLineStyle", Integer.valueOf(0x201),
		"LgridLineColor", Long.valueOf(0x20486789L),
		"LgridCellBackgroundColor", Long.valueOf(0x40b4d8faL),
		"IextendGridWidth", Integer.valueOf(80),
		"IextendGridHeight", Integer.valueOf(20),
		// "Control snap" configuration
		"BisSnapActivated", Boolean.TRUE,
		"ItoggleSnapKey", Integer.valueOf(1),
		"IsnapDistanceX", Integer.valueOf(0),
		"IsnapDistanceY", Integer.valueOf(0),
		"IunsnapDistanceX", Integer.valueOf(3),
		"IunsnapDistanceY", Integer.valueOf(3),
		"IunsnapDistance", Integer.valueOf(5),
		// Hover mark display
		"BisControlHoverDisplayed", Boolean.TRUE,
		"IcontrolHoverToggleKey", Integer.valueOf(2),
		"LcontrolHoverBackgroundColor", Long.valueOf(0x04000000),
		"BisContainerHoverMarkDisplayed", Boolean.TRUE,
		"IcontainerHoverToggleKey", Integer.valueOf(2),
		"LcontainerHoverBackgroundColor", Long.valueOf(0x0864ffc0),
		// Control mark intersection configuration
		"BisRectangleMarkIntersectionSufficient", Boolean.TRUE,
		"BisRectangleMarkIntersectionSufficientC", Boolean.FALSE,
		"BisPathMarkIntersectionSufficient", Boolean.FALSE,
		"BisPathMarkIntersectionSufficientC", Boolean.FALSE,
		// Control mark display
		"BisMarkHoverDisplayed", Boolean.TRUE,
		"ItoggleMarkHoverKey", Integer.valueOf(2),
		"LnormalMarkBorderColor", Long.valueOf(0xe02c4883L),
		"LnormalMarkBackgroundColor", Long.valueOf(0x40d8d8d8L),
		"LnormalMarkDecorationBorderColor", Long.valueOf(0xd043587eL),
		"LnormalMarkDecorationBackgroundColor", Long.valueOf(0xb081a2eaL),
		"LreferenceMarkBorderColor", Long.valueOf(0xe0622743L),
		"LreferenceMarkBackgroundColor", Long.valueOf(0x40ffffe0L),
		"LreferenceMarkDecorationBorderColor", Long.valueOf(0xd0672746L),
		"LreferenceMarkDecorationBackgroundColor", Long.valueOf(0xb0983967L),
		"LmarkHoverBorderColor", Long.valueOf(0xa0956489L),
		"LmarkHoverBackgroundColor", Long.valueOf(0x20e0a0ceL),
		"LmarkLineColor", Long.valueOf(0xb03399ffL),
		"LrectangleMarkBackgroundColor", Long.valueOf(0x80a8caecL),
		"LrectangleMarkLineStyle", Long.valueOf(0L),
		"LpathMarkLineColor", Long.valueOf(0xd03399ffL),
		"LpathMarkBackgroundColor", Long.valueOf(0x80a8caecL),
		"BisPointerCrossHairDisplayed", Boolean.TRUE, // Pointer/mouse crosshair display
		"LpointerCrossHairColor", Long.valueOf(0xb0a0a000L),
		"ItogglePointerCrossKey", Integer.valueOf(3),
		"IpointerCrossHairLineStyle", Integer.valueOf(0x301)
	};

	/**
	 * Shared instance, set either by getInstance or by the first no-arg constructor call.
	 */
	private static Preference instance;
	/**
	 * Built lazily by getDefaultPanelValue; its keys have the type character removed.
	 */
	private static HashMap<String, Object> defaultPanelValues;

	/**
	 * Holds one typed prop per table entry. It stays null when the instance was built for a page
	 * other than P_DESIGNER_GENERAL.
	 */
	private PropCnr designerParameters;

	// Server connection settings
	public boolean isLocalHost;
	public String host;
	/**
	 * The built-in defaults come from initSection, and loadFromStore replaces them with stored
	 * values.
	 */
	public int portNumber;
	public int wsPort1;
	public int wsPort2;

	// Virtual space settings
	public boolean doShowVSWizard;
	public boolean doCreateVSFields;
	public boolean doResolveVSFieldNameCollisions;

	/**
	 * The constructor also assigns instance, so this first call registers store defaults and loads
	 * the stored values as a side effect.
	 */
	public static Preference getInstance() {
		if (instance == null) {
			instance = new Preference();
		}
		return instance;
	}

	/**
	 * Returns the table default for a name without its prefix: "zoom" gives Integer 100, and an
	 * unknown name gives null. On the first call the map is filled by walking the pairs; the first
	 * n++ reads the name and the second reads its value.
	 */
	public static Object getDefaultPanelValue(String valueName) {
		if (defaultPanelValues == null) {
			Map.Entry<String, Object> defaultValue;

			defaultPanelValues = new HashMap<String, Object>();
			for (int n = 0, len = propertyDefaults.length; n < len;) {
				defaultValue = new AbstractMap.SimpleEntry<>(((String) propertyDefaults[n++]).substring(1),
					propertyDefaults[n++]);
				defaultPanelValues.put(defaultValue.getKey(), defaultValue.getValue());
			}
		}
		return defaultPanelValues.get(valueName);
	}

	public PropCnr getDesignerParameters() {
		return designerParameters;
	}

	/**
	 * Fills all sections with built-in defaults. Only when no shared instance exists yet does it
	 * take that role, register store defaults and then overwrite the fields with stored values.
	 * Later instances keep the built-in defaults.
	 */
	public Preference() {
		initSection(-1);
		if (instance == null) {
			instance = this;
			setStoreDefaults();
			loadFromStore();
		}
	}

	/**
	 * Sets up only the given page's section, so the other fields keep Java's zero values (false,
	 * 0, null).
	 */
	public Preference(int preferncePage) {
		initSection(preferncePage);
	}

	private void initSection(int preferncePage) {
		// A negative id passes every one of the three checks, so all sections are set.
		if (preferncePage < 0 || preferncePage == P_ROOT) {
			isLocalHost = true;
			portNumber = 8080;
			host = "";
			wsPort1 = 54320;
			wsPort2 = 54329;
		}
		if (preferncePage < 0 || preferncePage == P_DESIGNER_GENERAL) {
			try {
				// A new PropCnr replaces any earlier one, so calling this resets every designer
				// value to its table default.
				designerParameters = new PropCnr(Atom.get("params"));
				for (int n = 0, len = propertyDefaults.length, typeChar; n < len;) {
					String s = (String) propertyDefaults[n++];
					// Example: "Izoom" gives typeChar 'I', propName "zoom" and an IntProp whose
					// default is 100.
					typeChar = s.charAt(0);
					String propName = s.substring(1);
					Object defaultValue = propertyDefaults[n++];
					// Decide type
					IGProp prop;
					switch (typeChar) {
					case 'B':
						prop = new BoolProp(Atom.get(propName), (Boolean) defaultValue);
						break;
					case 'I':
						prop = new IntProp(Atom.get(propName), ((Number) defaultValue).intValue());
						break;
					case 'L':
						prop = new LongProp(Atom.get(propName), ((Number) defaultValue).longValue());
						break;
					default:
						prop = new StringProp(Atom.get(propName), (String) defaultValue);
						break;
					}
					designerParameters.addProp(prop);
				}
			} catch (PropException ex) {
				// The checked PropException is rethrown as an unchecked InternalError, so
				// construction fails outright.
				throw new InternalError("Construct Preference error", ex);
			}
		}
		if (preferncePage < 0 || preferncePage == P_NAME_SPACE) {
			doShowVSWizard = true;
			doCreateVSFields = true;
			doResolveVSFieldNameCollisions = false;
		}
	}

	@Override
	public void initializeDefaultPreferences() {
		// A new instance is created because setStoreDefaults reads the fields it fills. When no
		// shared instance exists yet, the constructor has already registered defaults and loaded
		// values, and it makes this new object the shared instance.
		new Preference().setStoreDefaults();
	}

	/**
	 * Sets only store defaults, so values the user has saved still win. Designer defaults are
	 * stored as their toString text, for example Integer 100 as "100" and Boolean.FALSE as
	 * "false".
	 */
	private void setStoreDefaults() {
		Activator instance = Activator.getInstance();

		if (instance == null) {
			return;
		}
		IPreferenceStore preferenceStore = instance.getPreferenceStore();
		// This default is what getStarredAdaptiveSettings returns until something is saved under
		// the key.
		preferenceStore.setDefault("starredAdaptive", "");

		preferenceStore.setDefault("isLocalHost", isLocalHost);
		preferenceStore.setDefault("host", host);
		preferenceStore.setDefault("portNumber", portNumber);
		preferenceStore.setDefault("wsPort1", wsPort1);
		preferenceStore.setDefault("wsPort2", wsPort2);

		// Designer parameters
		for (int n = 0, len = propertyDefaults.length; n < len;) {
			// The two n++ work because Java evaluates arguments left to right, so the name is read
			// before its value.
			preferenceStore.setDefault(((String) propertyDefaults[n++]).substring(1),
				propertyDefaults[n++].toString());
		}
		preferenceStore.setDefault("doShowVSWizard", doShowVSWizard);
		preferenceStore.setDefault("doCreateVSFields", doCreateVSFields);
		preferenceStore.setDefault("doResolveVSFieldNameCollisions", doResolveVSFieldNameCollisions);

		// VirtualSpaceEditor registers its own defaults in the same store.
		VirtualSpaceEditor.setDefaultPreferences(preferenceStore);
	}

	/**
	 * Runs only from the first no-arg constructor, after setStoreDefaults, so every key read here
	 * has at least its default.
	 */
	private void loadFromStore() {
		Activator instance = Activator.getInstance();
		if (instance == null) {
			return;
		}
		IPreferenceStore preferenceStore = instance.getPreferenceStore();

		isLocalHost = preferenceStore.getBoolean("isLocalHost");
		host = preferenceStore.getString("host");
		portNumber = preferenceStore.getInt("portNumber");
		wsPort1 = preferenceStore.getInt("wsPort1");
		wsPort2 = preferenceStore.getInt("wsPort2");

		// Designer parameters
		GProp prop;
		try {
			// Looks up each stripped name in designerParameters and parses the stored text with
			// that prop's fromElementString. Any failure in the lookup or the parse becomes an
			// InternalError.
			for (int n = 0, len = propertyDefaults.length; n < len;) {
				String name = ((String) propertyDefaults[n++]).substring(1);
				prop = designerParameters.getProp(name);
				prop.setPropValue(prop.fromElementString(preferenceStore.getString(name)));
				// Skips the default value, which this loop does not need.
				n++;
			}
		} catch (Exception e) {
			throw new InternalError("Error loadFromStore", e);
		}

		doShowVSWizard = preferenceStore.getBoolean("doShowVSWizard");
		doCreateVSFields = preferenceStore.getBoolean("doCreateVSFields");
		doResolveVSFieldNameCollisions = preferenceStore.getBoolean("doResolveVSFieldNameCollisions");

		VirtualSpaceEditor.loadPreferences(preferenceStore);
	}

	/**
	 * Writes only the section for the given page; an unknown id writes none of them.
	 * VirtualSpaceEditor.savePreferences runs after the switch for every page id.
	 */
	public void saveToStore(int preferencePage) {
		Activator instance = Activator.getInstance();
		if (instance == null) {
			return;
		}
		IPreferenceStore preferenceStore = instance.getPreferenceStore();
		switch (preferencePage) {
		case P_ROOT:
			preferenceStore.setValue("isLocalHost", isLocalHost);
			preferenceStore.setValue("host", host);
			preferenceStore.setValue("portNumber", portNumber);
			preferenceStore.setValue("wsPort1", wsPort1);
			preferenceStore.setValue("wsPort2", wsPort2);
			break;

		case P_DESIGNER_GENERAL:
			for (GProp prop : designerParameters.getProps()) {
				// Each prop is written under getPropName as text produced by its own
				// toElementString.
				preferenceStore.setValue(prop.getPropName(), prop.toElementString(prop.getPropValue()));
			}
			break;

		case P_NAME_SPACE:
			preferenceStore.setValue("doShowVSWizard", doShowVSWizard);
			preferenceStore.setValue("doCreateVSFields", doCreateVSFields);
			preferenceStore.setValue("doResolveVSFieldNameCollisions", doResolveVSFieldNameCollisions);
			break;
		}
		VirtualSpaceEditor.savePreferences(preferenceStore);
	}

	// Special settings
	public String getStarredAdaptiveSettings() {
		// Without an Activator this returns ""; otherwise it returns the stored string, whose
		// default is also "".
		Activator instance = Activator.getInstance();

		if (instance == null) {
			return "";
		}
		return instance.getPreferenceStore().getString("starredAdaptive");
	}
}
