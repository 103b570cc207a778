package com.zaltenex.navigator;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * To be implemented by elements which use their own presentation in the navigator.
 * <p>
 * The returned children either implement {@link INavigatorPresentation} too or are handled by
 * {@link ContentProvider}.
 *
 */
public interface INavigatorPresentation {

	public static final Object[] EMPTY_ARRAY = new Object[0];

	/**
	 * Show items as packages in a tree view.
	 *
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAG_PACKAGE_VIEW = 0x1;
	/**
	 * Show empty module folders.
	 *
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAG_SHOW_EMPTY_MODULE_FOLDERS = 0x2;
	/**
	 * Show empty packages in a tree view.
	 *
	 * @see #FLAG_PACKAGE_VIEW
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAG_SHOW_EMPTY_PACKAGES = 0x4;
	/**
	 * Show file properties in a tree view.
	 *
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAG_SHOW_FILE_ITEMS = 0x10;
	/**
	 * Show designer properties in a tree view.
	 *
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAG_SHOW_DESIGNER_PROPERTIES = 0x20;
	/**
	 * Show sub properties in a tree view.
	 *
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAG_SHOW_SUBPROPERTIES = 0x40;
	/**
	 * Add the package location to folders.
	 *
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAG_ADD_FOLDER_PACKAGE_LOCATION = 0x100;
	/**
	 * Add the package location to file items.
	 *
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAG_ADD_FILE_ITEM_PACKAGE_LOCATION = 0x200;
	/**
	 * Add the project to folders.
	 *
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAG_ADD_FOLDER_PROJECT = 0x400;
	/**
	 * Add the project to file items.
	 *
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAG_ADD_FILE_ITEM_PROJECT = 0x800;
	/**
	 * Java support.
	 *
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAG_JAVA_SUPPORT = 0x10000;
	/**
	 * Standard flag configuration for the navigator: {@link #FLAG_SHOW_FILE_ITEMS} plus
	 * {@link #FLAG_SHOW_DESIGNER_PROPERTIES}.
	 *
	 * @see #CN_PREFERENCE_FLAGS_NAME
	 */
	public static int FLAGS_NORMAL = FLAG_SHOW_FILE_ITEMS | FLAG_SHOW_DESIGNER_PROPERTIES;

	/** Custom flag. */
	public static int FLAG_CUSTOM_1 = 0x20000;
	/** Custom flag. */
	public static int FLAG_CUSTOM_2 = 0x40000;
	/** Custom flag. */
	public static int FLAG_CUSTOM_3 = 0x80000;

	/** No flags set: only folders are shown. */
	public static final int FLAGS_ONLY_FOLDERS = 0;

	/** Preference key for the currently used flags. */
	public static final String CN_PREFERENCE_FLAGS_NAME = "com.zaltenex.navigator.flags";

	/** Default {@link ViewerComparator}. */
	public static final ViewerComparator DEFAULT_COMPARATOR = new ViewerComparator();

// CNParent
	/**
	 * Get the parent of this object for the navigator.
	 *
	 * @param someFlags <code>FLAG_PACKAGE_VIEW</code> etc.
	 * @return the parent or <code>null</code>
	 */
	public Object getCNParent(int someFlags);

// CNCategory
	public int getCNCategory();

// CNComparator
	public IViewerComparator getCNComparator();

// CNHasChildren
	public boolean hasCNChildren(int someFlags);

// CNChildren
	/**
	 * Get the children of this object for the navigator.
	 *
	 * @param someFlags <code>FLAG_PACKAGE_VIEW</code> etc.
	 * @return the elements
	 */
	public Object[] getCNChildren(int someFlags);

// CNImage
	/**
	 * Get the image of this object for the navigator.
	 *
	 * @param someFlags <code>FLAG_PACKAGE_VIEW</code> etc.
	 */
	public Image getCNImage(int someFlags);

	/**
	 * Get the image of this object for the navigator.
	 *
	 * @param someFlags <code>FLAG_PACKAGE_VIEW</code> etc.
	 * @param customFlags custom flags
	 */
	public Image getCNImage(int someFlags, int customFlags);

// CNText
	/**
	 * Get the text of this object for the navigator.
	 *
	 * @param someFlags <code>FLAG_PACKAGE_VIEW</code> etc.
	 */
	public String getCNText(int someFlags);

	/**
	 * Get the text of this object for the navigator.
	 *
	 * @param someFlags <code>FLAG_PACKAGE_VIEW</code> etc.
	 * @param customFlags custom flags
	 */
	public String getCNText(int someFlags, int customFlags);

// CNStyledText
	/**
	 * Get the styled text of this object for the navigator.
	 *
	 * @param someFlags <code>FLAG_PACKAGE_VIEW</code> etc.
	 */
	public StyledString getCNStyledText(int someFlags);

// CNDescription
	/**
	 * Get the description of this object for the navigator.
	 *
	 * @param someFlags <code>FLAG_PACKAGE_VIEW</code> etc.
	 */
	public String getCNDescription(int someFlags);
}
