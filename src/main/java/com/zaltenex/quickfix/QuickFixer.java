package com.zaltenex.quickfix;

import com.zaltenex.quickfix.fixer.CreateModuleFolders;
import com.zaltenex.quickfix.fixer.DeleteFile;
import com.zaltenex.quickfix.fixer.DeleteProperty;
import com.zaltenex.quickfix.fixer.OpenProperty;
import com.zaltenex.quickfix.fixer.RecoverModuleSettings;
import com.zaltenex.quickfix.fixer.RenameResource;
import com.galvedor.ILog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator2;

/**
 * Generic library of quick-fixer implementations.
 */
public class QuickFixer implements IMarkerResolutionGenerator2 {

	/** ID identifier for marker attribute & deserialization IDs (and marker attribute value ID) */
	public static final String ID = QuickFixer.class.getName();

	/** The empty marker array constant */
	public static final IMarker[] EMPTY_MARKERS = new IMarker[0];

	/** The empty marker resolution (quick-fix) array constant */
	public static final IMarkerResolution[] EMPTY_RESOLUTIONS = new IMarkerResolution[0];

	// === Quick-Fixer Map ===

	/**
	 * Map between ID that's used as both the marker attribute value and deserialization ID.
	 * Quick-fixer objects must always be registered here - which registration takes place in a static code block.
	 */
	private static final HashMap<String, IQuickFixer> fixersById = new HashMap<>();

	/**
	 * <p>
	 * Registers or adds a new quick-fixer.
	 * <p>
	 * The ID which is set to both the marker attribute value and deserialization ID.
	 * The quick-fixer objects must always be registered here - which registration
	 * takes place in a static code block.
	 * 
	 * @param fixerId - identifier ID for the quick-fixer
	 * @param handler - the quick-fixer object implementing {@link IQuickFixer}
	 * @throws IllegalArgumentException if the fixer has already been registered
	 */
	public static void register(final String fixerId, final IQuickFixer handler) {

		// IDs are stored in marker attributes, so each ID must map to exactly one fixer. A
		// duplicate fails while the class is initializing.
		if (fixersById.get(fixerId) != null) {
			throw new IllegalArgumentException("Quick-fix ID " + fixerId + " already registered");
		}

		fixersById.put(fixerId, handler);
	}

	// === Register Quick-Fixers ===

	static {
		// Registered while the class initializes, before any marker is resolved. These strings are
		// stored in markers, so renaming one orphans existing markers.
		register("CreateModuleFoldersQuickFixer", new CreateModuleFolders());
		register("DeleteFile", new DeleteFile());
		register("DeleteProperty", new DeleteProperty());
		register("OpenProp", new OpenProperty());
		register("RecoverModuleSettings", new RecoverModuleSettings());
		register("RenameResource", new RenameResource());
	}

	// === End of Registers ===

	/**
	 * Returns the marker attribute String for a QuickFixer registered using the fixerId.
	 * 
	 * @param fixerIds - the registered fixerIds (joined by comma ',' characters)
	 * @return the marker attribute String (can be null)
	 */
	public static String getMarkerAttribute(final String... fixerIds) {
		// Joins the IDs with commas in order; for example, "DeleteFile","OpenProp" gives
		// "DeleteFile,OpenProp". With no IDs the result is null.
		String attribute = null;
		for (final String fixerId : fixerIds) {
			// The registration check runs only when assertions are enabled. IDs that are not
			// registered are otherwise skipped silently in getResolutions.
			assert fixersById.get(fixerId) != null : "Quick-fixer ID " + fixerId + " not registered";
			attribute = attribute == null ? fixerId : attribute + ',' + fixerId;
		}
		return attribute;
	}

	/**
	 * Gets attributes of the Markers for connected the requested fixerIds. Returned Map should contain String
	 * key and values as String, Integer, Boolean, etc.
	 * 
	 * @return attributes of this fixer (String key and String, Integer, Boolean, etc as value)
	 */
	public static Map<String, Object> getMarkerAttributes(final String[] fixerIds) {
		String attribute = null;
		for (final String fixerId : fixerIds) {
			assert fixersById.get(fixerId) != null : "Quick-fixer ID " + fixerId + " not registered";
			attribute = attribute == null ? fixerId : attribute + ',' + fixerId;
		}

		final HashMap<String, Object> attrs = new HashMap<>();
		// With no IDs the map is empty, so the marker gets no quick-fix attribute.
		if (attribute != null) {
			attrs.put(ID, attribute);
		}
		return attrs;
	}

	/**
	 * Gets attributes of the Markers for connected the requested fixer. Returned Map should contain String
	 * key and values as String, Integer, Boolean, etc.
	 * 
	 * @return attributes of this fixer (String key and String, Integer, Boolean, etc as value)
	 */
	public static Map<String, Object> getMarkerAttributes(final IQuickFix[] fixers) {
		String attribute = null;
		for (final IQuickFix fixer : fixers) {
			attribute = attribute == null ? fixer.getID() : attribute + ',' + fixer.getID();
		}

		final HashMap<String, Object> attrs = new HashMap<>();
		if (attribute != null) {
			attrs.put(ID, attribute);
		}
		for (final IQuickFix fixer : fixers) {
			// Attributes from later fixers overwrite earlier ones that have the same key.
			attrs.putAll(fixer.getAttributes());
		}
		return attrs;
	}

	/**
	 * Gets attributes of the Markers for connected the requested fixer. Returned Map should contain String
	 * key and values as String, Integer, Boolean, etc.
	 * 
	 * @return attributes of this fixer (String key and String, Integer, Boolean, etc as value)
	 */
	public static Map<String, Object> getMarkerAttributes(final IQuickFix[] fixers, final String[] fixerIds) {
		String attribute = null;
		for (final String fixerId : fixerIds) {
			assert fixersById.get(fixerId) != null : "Quick-fixer ID " + fixerId + " not registered";
			// Registered IDs come first, followed by the IDs of the IQuickFix objects. None of the
			// latter are checked against the registry.
			attribute = attribute == null ? fixerId : attribute + ',' + fixerId;
		}
		for (final IQuickFix fixer : fixers) {
			attribute = attribute == null ? fixer.getID() : attribute + ',' + fixer.getID();
		}

		final HashMap<String, Object> attrs = new HashMap<>();
		if (attribute != null) {
			attrs.put(ID, attribute);
		}
		for (final IQuickFix fixer : fixers) {
			attrs.putAll(fixer.getAttributes());
		}
		return attrs;
	}

	/**
	 * Finds other markers in the given marker array that can be fixed with the
	 * specified quick-fixer.
	 *
	 * @param fixer - the quick fixer
	 * @param markers - the marker array
	 * @return the array of markers that can be fixed
	 */
	public static IMarker[] findOtherMarkers(final IQuickFixer fixer, final IMarker[] markers) {

		// Fixers are matched by class, not by instance, because markers refer to fixers only
		// through their registered ID.
		final Class<? extends IQuickFixer> clazz = fixer.getClass();
		collect: for (final Map.Entry<String, IQuickFixer> entry : fixersById.entrySet()) {
			if (clazz.equals(entry.getValue().getClass())) {

				final String fixerId = entry.getKey();
				final LinkedHashSet<IMarker> fixable = new LinkedHashSet<>();

				for (final IMarker m : markers) {
					if (matchesFixer(m, fixerId)) {
						fixable.add(m);
					}
				}

				// Only the fixer's own marker is left out; shared fixers have none.
				if (fixer instanceof QuickFixAdapter) {
					fixable.remove(((QuickFixAdapter)fixer).getMarker());
				}

				if (fixable.isEmpty())
					break collect;

				return fixable.toArray(new IMarker[fixable.size()]);
			}
		}

		return EMPTY_MARKERS;
	}

	// === Marker related ===

	/**
	 * Gets the resolutions of a marker.
	 *
	 * @param marker the marker
	 * @return the array of error marker resolutions
	 */
	@Override
	public IMarkerResolution[] getResolutions(final IMarker marker) {

		try {
			final Object valueId = marker.getAttribute(ID);
			if (valueId instanceof String) {
				final ArrayList<IQuickFixer> fixers = new ArrayList<>();

				final StringTokenizer st = new StringTokenizer((String)valueId, ",");
				while (st.hasMoreTokens()) {

					final String fixerId = st.nextToken();
					IQuickFixer fixer = fixersById.get(fixerId);
					if (fixer != null) {

						if (fixer.isMarkerRequired()) {
							try {
								// A new instance is created for each marker so the shared
								// registered fixer is never given a marker. This needs a public
								// no-argument constructor, and a failure skips only this fixer.
								fixer = fixer.getClass().getDeclaredConstructor().newInstance();
								fixer.setMarker(marker);

							} catch (final InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
								ILog.SEVERE(QuickFixer.class, "Failed creation of new instance of Quick-Fixer ID '" + fixerId + '\'', ex);
								continue;
							}
						}
						fixers.add(fixer);
					}
				}
				int size = fixers.size();
				// An empty list yields the shared empty array instead of a new one.
				if (size > 0) {
					return fixers.toArray(new IMarkerResolution[size]);
				}
			}
		} catch (final CoreException ex) {
			ILog.SEVERE(QuickFixer.class, "Error getting marker attribute " + ID, ex);
		}
		return EMPTY_RESOLUTIONS;
	}

	/**
	 * Tests if there are any resolutions for the marker.
	 *
	 * @param marker the marker
	 * @return true, if there are resolutions
	 */
	@Override
	public boolean hasResolutions(final IMarker marker) {
		// A null ID matches any registered fixer, so any resolvable ID in the attribute is enough.
		return matchesFixer(marker, null);
	}

	/**
	 * @param marker - the marker
	 * @param fixer - the fixer ID (can be null)
	 * @return true if fixer can be used for the marker
	 */
	private static boolean matchesFixer(final IMarker marker, final String fixer) {
		try {
			final Object valueId = marker.getAttribute(ID);
			if (valueId instanceof String) {
				// Tokenizing skips empty parts, so a value like "A,,B" is read as "A" and "B".
				final StringTokenizer st = new StringTokenizer((String)valueId, ",");
				while (st.hasMoreTokens()) {
					final String fixerId = st.nextToken();
					if (fixer == null || fixerId.equals(fixer)) {
						final IQuickFixer handler = fixersById.get(fixerId);
						// IDs that are not registered never count as a match.
						if (handler != null) {
							return true;
						}
					}
				}
			}
		} catch (final CoreException ex) {
			ILog.SEVERE(QuickFixer.class, "Error getting marker attribute " + ID, ex);
		}
		return false;
	}

}
