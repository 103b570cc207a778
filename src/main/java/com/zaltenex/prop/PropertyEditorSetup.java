package com.zaltenex.prop;

import com.zaltenex.prop.editor.IEntryValidator;
import com.zaltenex.prop.group.IGroupTextFormatter;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;

/**
 * A property editor context.
 * <p>
 * Captures the bundle, classloader and other settings and is sufficient to create the objects
 * used in the property editor.
 */
public class PropertyEditorSetup {

	private final ResourceBundle bundle;
	public final ClassLoader classLoader;
	private BundleContext bundleContext;

	private HashMap<String,Class<GProp<?>>> propertyClasses = new HashMap<>();
	private HashMap<String,String> defaultValues = new HashMap<>();
	private HashMap<String,String> parentProperties = new HashMap<>();
	private HashMap<String,IEditedPropertyEntry<?,?>> editPropertyEntries = new HashMap<>();
	private HashMap<String,String[]> editOptions = new HashMap<>();
	private HashMap<String,IEntryValidator> validators = new HashMap<>();
	private HashSet<String> missingValidators = new HashSet<>();
	private HashSet<String> missingFormatters = new HashSet<>();
	private HashMap<String,IGroupTextFormatter> groupFormatters = new HashMap<>();
	private HashMap<String,IPropCnrEditorProperties> editPropertiesCache = new HashMap<>();


	private String bundleSymbolicName;

	final private HashMap<String,PropertyEditorGroupInfo> groupInfos = new HashMap<>();


	/**
	 * Creates a new setup for property editors.
	 *
	 * @param bundle the resource bundle
	 */
	public PropertyEditorSetup(ResourceBundle bundle) {
		this(bundle,null);
	}

	/**
	 * Creates a new setup for property editors.
	 *
	 * @param bundle the resource bundle
	 * @param classLoader the class loader
	 */
	public PropertyEditorSetup(ResourceBundle bundle,ClassLoader classLoader) {
		this.bundle = bundle;
		this.classLoader = classLoader;
	}

	/**
	 * Optional; while unset, getBundleSymbolicName and equalsMultiEdit treat the setup as having
	 * no bundle context.
	 */
	public void assignBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}
	public String getBundleSymbolicName() {
		// The name is resolved on first call and cached, so a context assigned after that first
		// call no longer changes the result.
		if(bundleSymbolicName==null) {
			bundleSymbolicName = (bundleContext!=null)?bundleContext.getBundle().getSymbolicName():"com.zaltenex";
		}
		return bundleSymbolicName;
	}

	/**
	 * Without a class loader the lookup falls back to Class.forName, which resolves against this
	 * class's own loader.
	 */
	public Class<?> forName(String className) throws ClassNotFoundException {
		return (classLoader!=null)?
						classLoader.loadClass(className):
						Class.forName(className);
	}

	//-------------------------------------------------------------------
	// Property bundle detail methods
	//-------------------------------------------------------------------


	/**
	 * Gets a string from the resource bundle.
	 *
	 * @param key the entry key
	 * @return the string; if not found "?&lt;key&gt;?"
	 */
	public String getString(String key) {
		// Any lookup failure, including a missing key or a non-string value, yields a marked
		// "?key?" text instead of an exception.
		try {
			return bundle.getString(key);
		} catch(Exception e) {
			return "?"+key+"?";
		}
	}


	/**
	 * False both for an absent key and for a key mapped to an empty string.
	 */
	public boolean hasNonEmptyString(String key) {
		try {
			String str = bundle.getString(key);
			if(str != null && !str.isEmpty())
				return true;
		} catch(Exception e) {
			// Ignore
		}
		return false;
	}

	/**
	 * 	Gets whether a property is to be treated as private.
	 *
	 * @param propertyName the property bundle name, not the property itself
	 * @return true; if the property should be treated as private
	 */
	public boolean getPrivate(String propertyName) {
		// A missing key returns "?key?" from getString, which parses as false, so properties are
		// public unless the bundle says "true".
		return Boolean.parseBoolean(getString(propertyName+".private"));
	}


	/**
	 * Gets the text prompt of an entry (property bundle: &lt;name&gt;.p).
	 *
	 * @param entryBundleId the entry bundle id (without any name extension)
	 * @return the text prompt
	 */
	public String getTextPrompt(String entryBundleId) {
		return getString(entryBundleId+".p");
	}

	/**
	 * Tool-tip is pulled from the resource bundle (property bundle: &lt;name&gt;.t)
	 * <p>
	 * Any '|' character is replaced by an newline character, thus allowing
	 * for multiple lines in the tooltip.
	 * <p>
	 * Any '`' character is replaced by an tab character.
	 *
	 * @param entryBundleId the entry bundle id (without any name extension)
	 * @return the tool-tip text
	 */
	public String getToolTipText(String entryBundleId) {
		return getString(entryBundleId+".t").replace('|','\n').replace('`','\t');
	}

	/**
	 * Gets the group of a property (property bundle: &lt;name&gt;.g).
	 *
	 * @param propertyName the property bundle name, not the property itself
	 * @return the grouping property name
	 */
	public String getGroup(String propertyName) {
		return getString(propertyName+".g");
	}

	/**
	 * Gets the text prompt of a group (property bundle: _&lt;name&gt;.p).
	 *
	 * @param groupName the group name (without any name extension)
	 * @return the text prompt
	 */
	public String getGroupTextPrompt(String groupName) {
		return getString("_"+groupName+".p");
	}

	/**
	 * Tool-tip is pulled from the resource bundle (property bundle: _&lt;name&gt;.t)
	 * <p>
	 * Any '|' character is replaced by an newline character, thus allowing
	 * for multiple lines in the tooltip.
	 *
	 * @param groupName the group name (without any name extension)
	 * @return the tool-tip text
	 */
	public String getGroupToolTipText(String groupName) {
		// Unlike the entry tool-tip, the '`' character is not turned into a tab here.
		return getString("_"+groupName+".t").replace('|','\n');
	}

	/**
	 * A groups definition for a property.
	 *
	 * @param propertyName the property name, not the property itself
	 * @return a group info or null
	 */
	public PropertyEditorGroupInfo getGroupInfo(String propertyName) {
		// The group key is the property name with a leading underscore, e.g. "_width.g" for
		// "width"; an empty value counts as no group.
		String groupNameKey = "_"+propertyName+".g";
		if(!hasNonEmptyString(groupNameKey))
			return null;
		String groupName = getString(groupNameKey);
		// One info object per group name, shared by every property that names the same group.
		PropertyEditorGroupInfo pegi = groupInfos.get(groupName);
		if(pegi==null) {
			pegi = new PropertyEditorGroupInfo(this,groupName);
			groupInfos.put(groupName, pegi);
		}
		return pegi;
	}

	public Class<GProp<?>> getPropertyClass(String propertyTopName) {
		// Names ending in '$' or starting with '%' have no property class; an empty name throws
		// here because charAt(0) is read.
		if(propertyTopName.endsWith("$") || propertyTopName.charAt(0)=='%')
			return null;
		Class<GProp<?>> propertyClass = propertyClasses.get(propertyTopName);
		if(propertyClass==null) {
			String propertyClassKey = propertyTopName+".c";
			String propertyClassName = null;
			try {
				propertyClassName = bundle.getString(propertyClassKey);
				propertyClass = (Class<GProp<?>>) forName(propertyClassName);
				propertyClasses.put(propertyTopName,propertyClass);
			} catch (MissingResourceException e) {
				String message = "The property class for \""+propertyTopName+
						"\" was not found, excepted to find \""+propertyClassKey+"\" in resource bundle";
				dumpBundleProperties(message);
				throw new InternalError(message,e);
			} catch (Exception e) {
				throw new InternalError("Class \""+propertyClassName+"\" for property "+propertyTopName+" error",e);
			}
		}
		return propertyClass;
	}

	/**
	 * Gets the name of a parent property.
	 *
	 * @param propertyName the property name for which to get the parent
	 * @return the parent; null or the name of a property
	 */
	public String getParentProperty(String propertyName) {
		String parentProperty = parentProperties.get(propertyName);
		if(parentProperty==null) {
			// A missing ".pp" entry is cached as "" so the bundle is not queried again, and
			// reported to callers as null.
			try {
				parentProperty = bundle.getString(propertyName+".pp");
			} catch(Exception e) {
				parentProperty = "";
			}
			parentProperties.put(propertyName,parentProperty);
		}
		return (parentProperty.isEmpty())?null:parentProperty;
	}

	/**
	 * Get the property entry for the specific property name.
	 *
	 * @param propertyName the property bundle name, not the property itself
	 * @return the property entry implementation class
	 * @throws InternalError if any problem was encountered accessing the entry class
	 */
	public IEditedPropertyEntry<?,?> getEditProperty(String propertyName) {
		try {
			IEditedPropertyEntry<?,?> propertyEntryInstance = editPropertyEntries.get(propertyName);
			if(propertyEntryInstance==null) {
				// The class name comes from getString, so a missing ".e" key yields "?name.e?",
				// which fails to load and ends in the InternalError below.
				propertyEntryInstance = (IEditedPropertyEntry<?,?>)forName(getString(propertyName+".e")).getDeclaredConstructor().newInstance();
				editPropertyEntries.put(propertyName,propertyEntryInstance);
			}
			return propertyEntryInstance;
		} catch (Throwable e) {
			throw new InternalError("IEditProperty "+propertyName+" error",e);
		}
	}

	/**
	 * Gets the editing default value for the property by name
	 *
	 * @param propertyName the bundle entry name, not the real property name
	 * @return the property default (never null)
	 */
	public String getDefaultPropertyValue(String propertyName) {
		String propDefault= defaultValues.get(propertyName);
		if(propDefault==null) {
			try {
				// A missing ".d" entry is cached as "", so callers always get a non-null default.
				propDefault= bundle.getString(propertyName+".d");
			} catch(Exception e) {
				propDefault= "";
			}
			defaultValues.put(propertyName,propDefault);
		}
		return propDefault;
	}

	/**
	 * Gets the edit options for a property
	 *
	 * @param propertyName the property bundle name, not the property itself
	 * @return the list of enumeration values (or an empty array)
	 */
	public String[] getEditOptions(String propertyName) {
		String[] options = editOptions.get(propertyName);
		if(options==null) {
			try {
				// Options are comma separated with empty tokens dropped, so "a,,b" gives two
				// options; a missing key caches an empty array.
				String optionList = bundle.getString(propertyName+".o");
				final StringTokenizer st = new StringTokenizer(optionList,",");
				options = new String[st.countTokens()];
				int n=0;
				while(st.hasMoreTokens()) {
					options[n++]=st.nextToken();
				}
			}catch (Exception e) {
				options = new String[0];
			}
			editOptions.put(propertyName,options);
		}
		return options;

	}

	/**
	 * Gets the group formatter for a group
	 *
	 * @param groupName the groups name
	 * @return a group text formatter or null
	 */
	public IGroupTextFormatter getGroupFormatter(String groupName) {
		// Kept at "?" until the bundle entry is read, so the error text shows how far the lookup
		// got.
		String formatterEntry = "?";
		try {
			// Groups known to lack a ".f" entry are remembered, so the bundle is not queried again
			// for them.
			if(missingFormatters.contains(groupName)) {
				return null;
			}
			IGroupTextFormatter groupFormatter = groupFormatters.get(groupName);
			if(groupFormatter==null) {
				try {
					formatterEntry  = bundle.getString("_"+groupName+".f");
				} catch (Exception e) {
					missingFormatters.add(groupName);
					return null;
				}
				Class<? extends IGroupTextFormatter> formatterClass = (Class<? extends IGroupTextFormatter>) forName(formatterEntry);
				groupFormatter = formatterClass.getDeclaredConstructor().newInstance();
				groupFormatters.put(groupName,groupFormatter);
			}
			return groupFormatter;
		} catch (Throwable e) {
			throw new InternalError("IGroupTextFormatter "+groupName+" class name "+formatterEntry+" error",e);
		}
	}

	/**
	 * Checks whether a group contains all properties listed.
	 *
	 * @param group the group to check on
	 * @param propertyNames the list of property names that should be present
	 * @return null but an error text is group does not contain all listed properties
	 */
	public String verifyPropertiesPresentInGroup(PropertyEditorInfo[] group,String[] propertyNames) {
		// All absent names are joined into one message, e.g. "missing property name: a,b"; null
		// means all are present.
		String errorMessage = null;
		for(String propertyName : propertyNames) {
			boolean found = false;
			for(PropertyEditorInfo pei : group) {
				if(pei.propertyName.equals(propertyName)) {
					found = true;
					break;
				}
			}
			if(!found)
				if(errorMessage==null)
					errorMessage = "missing property name: "+propertyName;
				else
					errorMessage = errorMessage+","+propertyName;
		}
		return errorMessage;
	}

	/**
	 * Checks whether a group contains any property named in the list
	 *
	 * @param group the group to check on
	 * @param propertyNames the list of property names that could be present
	 * @return true; if the group contains any of the listed properties, false if none
	 */
	public boolean hasAtLeastOnePropertyInGroup(PropertyEditorInfo[] group,String[] propertyNames) {
		for(String propertyName : propertyNames) {
			for(PropertyEditorInfo pei : group) {
				if(pei.propertyName.equals(propertyName)) {
					return true;
				}
			}
		}
		return false;
	}


	//-------------------------------------------------------------------
	// Get IEditProperties
	//-------------------------------------------------------------------

	/**
	 * Gets edit properties.
	 *
	 * @param container the property container edit properties
	 * @return the edit properties
	 * @see #getEditProperties(PropCnr, boolean)
	 */
	public PropCnrEditorProperties getEditProperties(PropCnr container) {
		return getEditProperties(container,true);
	}

	/**
	 * Gets edit properties.
	 *
	 * @param container the property container edit properties
	 * @param log true; if an error should be submitted to ILog; false if you catch this error without logging
	 * @return the edit properties
	 */
	public PropCnrEditorProperties getEditProperties(PropCnr container,boolean log) {
		return getEditProperties(container,log,null);
	}

	/**
	 * Gets edit properties for a property container. Edit properties should normally be stateless and
	 * simply set/modify properties in the underlying container.
	 *
	 * @param container the property container requiring edit properties
	 * @param log true; should severe logs be submitted
	 * @param ex null or an exception is propagated from this call and the new exception generated should contain the information in this caught exception
	 * @return the edit properties
	 * @throws InternalError if the editor implementation could not be loaded
	 */
	public PropCnrEditorProperties getEditProperties(PropCnr container,boolean log,Throwable ex) {
		String containerClassName = container.getClass().getName();
		IPropCnrEditorProperties editProperties = editPropertiesCache.get(containerClassName);
		if(editProperties==null) {
			// Keeps the container class name in error messages if the bundle lookup itself fails.
			String resourceKey = containerClassName;
			ClassLoader propertyClassLoader = null;
			try {
				resourceKey = bundle.getString(containerClassName);
				// The container's own loader is tried first, since the editor class may live
				// beside the container class; any failure there falls back to forName.
				propertyClassLoader = container.getClass().getClassLoader();
				if(propertyClassLoader!=null) {
					try {
						editProperties = (IPropCnrEditorProperties) propertyClassLoader.loadClass(resourceKey).getDeclaredConstructor().newInstance();
					} catch(Exception exc) {
						// Stick with null
					}
				}
				if(editProperties==null) {
					editProperties = (IPropCnrEditorProperties) forName(resourceKey).getDeclaredConstructor().newInstance();
				}
				editPropertiesCache.put(containerClassName,editProperties);
			} catch (Throwable e) {
				// If this setup cannot supply the editor, the designer's own setup gets a try,
				// passing the error along so a final failure keeps both causes.
				if(container instanceof IPropDesigner d) {
					PropertyEditorSetup editorSetup = d.getDesigner().getPropertyEditorSetup();
					if(editorSetup!=this && editorSetup!=null)
						return editorSetup.getEditProperties(container,log,e);
				}
				if(ex!=null) {
					// Links the earlier failure: as the cause if there is none yet, otherwise as a
					// suppressed exception.
					if(e.getCause()==null) {
						try {
							e.initCause(ex);
						} catch(IllegalStateException ise) {
							e.addSuppressed(ex);
						}
					} else
						e.addSuppressed(ex);
				}
				InternalError err = new InternalError("Couldn't create EditProperties for class "+containerClassName+" ("+resourceKey+"), classLoader = "+classLoader,e);
				if(log) {
					String dump = dumpBundleProperties(e.getMessage());
					ILog.SEVERE(this.getClass(),err.getMessage(),
							new Object[] {
							"Resource bundle: "+bundle.getBaseBundleName(),
							"Property: "+container.getReferencePropName()+" = "+container,
							"Parent: "+container.getParent(),
							"Property class loader: "+propertyClassLoader,
							dump,
							e});
				}
				throw err;
			}
		}
		// Only the factory is cached per container class; each call gets edit properties for the
		// given container.
		return editProperties.getEditProperties(container);
	}

	public IEntryValidator getValidator(String validatorName) {
		String validatorClassName = "?";
		try {
			// A validator name without a ".v" entry is remembered as missing and returns null on
			// later calls without querying the bundle.
			if(missingValidators.contains(validatorName))
				return null;
			IEntryValidator validator = validators.get(validatorName);
			if(validator==null) {
				try {
					validatorClassName = bundle.getString(validatorName+".v");
				} catch(Exception e) {
					missingValidators.add(validatorName);
					return null;
				}
				Class<? extends IEntryValidator> validatorClass = (Class<? extends IEntryValidator>) forName(validatorClassName);
				validator = validatorClass.getDeclaredConstructor().newInstance();
				validators.put(validatorName,validator);
			}
			return validator;
		} catch (Throwable e) {
			throw new InternalError("IEntryValidator "+validatorName+" class name "+validatorClassName+" error",e);
		}
	}

	/**
	 * Compare if the two setups can be used when doing multi-edit.
	 *
	 * @param editorSetup the other setup to test
	 * @return true, if the two sets can be used as or is the same setup
	 */
	public boolean equalsMultiEdit(PropertyEditorSetup editorSetup) {
		// Setups match only when they share the same bundle context instance; two setups with no
		// context also match.
		if(bundleContext==editorSetup.bundleContext)
			return true;
		return false;
	}

	private String dumpBundleProperties(String reason) {
		ArrayList<String> keys = new ArrayList<>();
		for(String key : bundle.keySet()) {
			String value;
			try {
				value = bundle.getString(key);
			} catch(Throwable t) {
				value = "<not found "+t+">";
			}
			keys.add(key+" = "+value);
		}
		// Sorted so the logged dump is stable and easy to scan.
		keys.sort(Utilities.COLLATOR);
		StringBuilder sb = new StringBuilder("\nResourceBundle properties data:\n");
		if(reason !=null)
			sb.append("Listed due to ").append(reason).append("\n");
		for(String key : keys)
			sb.append(" - "+key+"\n");
		String s = sb.toString();
		ILog.SEVERE(this.getClass(), "Resource bundle = "+bundle.getBaseBundleName(),s);
		return s;
	}
}
