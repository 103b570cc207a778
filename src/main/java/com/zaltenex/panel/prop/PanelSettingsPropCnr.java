package com.zaltenex.panel.prop;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.DesignerPropCnr;
import com.galvedor.prop.ui.device.GSimpleDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Container defining panel settings used during design time.
 * 
 */
public class PanelSettingsPropCnr extends DesignerPropCnr {

	/**
	 * Default constructor for building an empty container.
	 */
	public PanelSettingsPropCnr() {
		super();
	}

	/**
	 * Constructor for building a named container.
	 * 
	 * @param atom Name of the container.
	 */
	public PanelSettingsPropCnr(Atom atom) {
		super(atom);
	}
	
	
	/**
	 * Get the devices defined for this panel.
	 * 
	 * @return A list of defined devices, could be empty but never <code>null</code>.
	 */
	public List<GSimpleDevice> getDevices() {
		List<GSimpleDevice> result = new ArrayList<>();
		// An unset value gives one empty string after split, which yields one parse attempt; if
		// that fails it is only logged.
		String[] devicesData = getString("devices", "").split("\t");
		for(String deviceData : devicesData) {
			try {
				result.add(new GSimpleDevice(deviceData));
			} catch(Exception e) {
				ILog.WARNING(getClass(), "Simple device format error (ignoring it): " + e);
			}
		}
		return result;
	}

	/**
	 * Set the devices defined for this panel.
	 * 
	 * @param devices The devices to set (not <code>null</code>, an empty collection removes any devices).
	 */
	public void setDevices(Collection<GSimpleDevice> devices) {
		StringBuilder devicesData = new StringBuilder();
		boolean addSeparator = false;
		for(GSimpleDevice device : devices) {
			// Tab separates entries, matching the split in getDevices; device data containing a
			// tab would be read back as two entries.
			if(addSeparator) devicesData.append('\t');
			devicesData.append(device.dataToString());
			addSeparator = true;
		}
		setString("devices", devicesData.toString());
	}

	/**
	 * Get the themes defined for the devices belonging to this panel.
	 * 
	 * @return An array of at least two themes, never <code>null</code>.
	 */
	public String[] getThemes() {
		String themesSetting = getString("themes");
		if(themesSetting == null) {
			// Both themes default to empty when nothing is stored.
			return new String[] {"", ""};
		} else {
			String[] themes = themesSetting.split("\t");
			// Extra themes beyond two are returned as stored.
			if(themes.length >= 2) {
				return themes;
			} else {
				// split drops trailing empty strings, so a stored "a\t" reads back as one element
				// and is padded to {"a", ""}.
				String theme = themes.length == 0 ? "" : themes[0];
				return new String[] {theme, ""};
			}
		}
	}

	/**
	 * Set the themes for all the devices belonging to this panel.
	 * 
	 * @param themes The themes to set (not <code>null</code>, <code>null</code> elements are stored as empty).
	 */
	public void setThemes(String[] themes) {
		StringBuilder themesData = new StringBuilder();
		boolean addSeparator = false;
		for(String theme : themes) {
			if(addSeparator) themesData.append('\t');
			// A null element leaves an empty slot between tabs, which reads back as an empty
			// string.
			if(theme != null) themesData.append(theme);
			addSeparator = true;
		}
		setString("themes", themesData.toString());
	}

	/**
	 * Set the zoom setting of the panel editor.
	 * 
	 * @param zoom The zoom as a percentage, or 100 to reset to default.
	 */
	public void setZoom(int zoom) {
		if(zoom == 100) {
			// The default is not stored, so getZoom falls back to 100 for it.
			removeProp2("zoom");
		} else {
			setInt("zoom", zoom);
		}
	}

	/**
	 * Get the zoom setting of the panel editor.
	 * 
	 * @return The zoom as a percentage, greater than 10 (100 is default).
	 */
	public int getZoom() {
		int zoom = getInt("zoom", 100);
		// Values of 10 or less, including 0 and negatives, read as 100; e.g. stored 5 gives 100,
		// stored 50 gives 50.
		return zoom > 10 ? zoom : 100;
	}
}
