/*
 * Builds and owns the single application-wide holder of SWT colors, fonts, images and DPI-aware
 * sizes. getInstance creates it lazily on the SWT thread and picks a light or dark palette through
 * detectTheme, which uses the stored preference, the OS setting or the workbench theme's colors.
 * Once created, it listens for workbench theme changes. A change reapplies the palette to the
 * public color fields, saves the theme name and notifies the registered IThemeListeners. Resources
 * are created on demand and kept in per-kind caches. disposeAll disposes them once at shutdown and
 * blocks any later creation of an instance.
 */
package com.zaltenex;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.swt.InvokeSWTLater;
import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.UIManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

/**
 * User interface setup.
 *
 */
public class ApplicationUI {
	/**
	 * Listeners notified with the instance after a detected theme switch. They are static, so they
	 * can be registered before the instance exists.
	 */
	private static final GenericListener<IThemeListener> themeListeners = new GenericListener<IThemeListener>(IThemeListener.class);
	/**
	 * Resolves its color by the "ERROR_COLOR" key of the JFace color registry each time it styles
	 * text, and leaves the font unchanged.
	 */
	public static final StyledString.Styler ERROR_STYLER = StyledString.createColorRegistryStyler("ERROR_COLOR", null); //$NON-NLS-1$

	/**
	 * Lazily created singleton. It is never reset to null, so after disposeAll it still refers to
	 * the disposed instance.
	 */
	private static ApplicationUI instance;
	/**
	 * Becomes true after the first workbench CHANGE_CURRENT_THEME event. Until then, detectTheme
	 * ignores the workbench theme and relies only on themeSetting.
	 */
	private static boolean workbenchThemeChanged;
	/**
	 * Set once by disposeAll. getInstance checks it so that no new instance is created after
	 * shutdown.
	 */
	private static boolean disposed;
	/**
	 * Workbench theme the themeColorListener is currently attached to, replaced on each theme
	 * switch.
	 */
	private static ITheme workbenchTheme;
	/**
	 * Created on the first theme switch and reused afterwards. It only triggers the deferred theme
	 * re-check.
	 */
	private static IPropertyChangeListener themeColorListener;
	/**
	 * Theme read from the "themeName" preference, or the OS default when no valid name is stored.
	 * It is null until initialize or detectTheme fills it.
	 */
	private static Theme themeSetting;
	private static IPreferenceStore preferenceStore;
	/**
	 * Three-state result of the reflective DPIUtil probe: -1 means not yet probed, 0 unavailable,
	 * 1 available with both Method fields set.
	 */
	private static int dpiUtilState;
	private static Method autoScaleDownMethod;
	private static Method autoScaleUpMethod;

	static {
		StartupJobRescheduler.start();
		// Marks the DPI probe as not yet run, so the first autoScaleUp or autoScaleDown call
		// performs it.
		dpiUtilState = -1;
	}

	/**
	 * Taken from the running workbench, so an instance can only be created while the workbench
	 * exists. Every field initializer below that creates a resource depends on it.
	 */
	public final Display display = PlatformUI.getWorkbench().getDisplay();
	/**
	 * Keyed by the 24-bit RGB value, so getColor(0x7f7f7f) and getColor(0x7f, 0x7f, 0x7f) share
	 * one Color. All entries are disposed in disposeResources.
	 */
	private final HashMap<Integer, Color> colorCache = new HashMap<>();
	/**
	 * Holds fonts from getFont under "name\tstyle\tsize" keys, plus the derived bold and italic
	 * fonts under the tab-free keys "BOLD" and "ITALIC", so the two kinds of key never collide.
	 */
	private final HashMap<String, Font> fontCache = new HashMap<String, Font>();
	/**
	 * Decorated images created outside imageCache. They are kept here only so disposeResources can
	 * dispose them.
	 */
	private final ArrayList<Image> disposableImages = new ArrayList<>();
	/**
	 * Owns every image created from a descriptor. Most other image caches only hold references
	 * into it.
	 */
	private final HashMap<ImageDescriptor, Image> imageCache = new HashMap<>();
	/**
	 * Two slots per base image: index 0 holds the warning-decorated copy, index 1 the
	 * error-decorated copy. A slot stays null until first requested.
	 */
	private final HashMap<Image, Image[]> decoratedImageCache = new HashMap<>();
	private final HashMap<Class<? extends GProp<?>>, Image> propertyImageCache = new HashMap<Class<? extends GProp<?>>, Image>();
	private final HashMap<String, Image> workbenchImageCache = new HashMap<String, Image>();
	/**
	 * Keeps one "new" overlay descriptor per base image, so repeated calls reuse the same
	 * descriptor as their imageCache key.
	 */
	private final HashMap<Image, ImageDescriptor> newImageDescriptorCache = new HashMap<Image, ImageDescriptor>();
	private final HashMap<Image, Image> wizardImageCache = new HashMap<Image, Image>();
	/**
	 * Height in pixels of one property row, fixed at construction. It drives the cx/cy scaling
	 * below.
	 */
	private final int lineHeight;
	/**
	 * True when SWT already scales coordinates by DPI. cx and cy then return their input
	 * unchanged.
	 */
	private final boolean autoScaled;
	private final int fontHeight;
	private Theme theme;

	public final Color white = display.getSystemColor(SWT.COLOR_WHITE);
	public final Color black = display.getSystemColor(SWT.COLOR_BLACK);
	public final Color transparent = display.getSystemColor(37);
	/**
	 * Field initializers run in declaration order, so colorCache must be declared before this line
	 * for getColor to work here.
	 */
	public final Color gray = getColor(0x7f7f7f);

	public Color border;
	public Color foreground;
	public Color background;
	public Color widgetBackground;
	public Color headerBackground;
	public Color listSelectionForeground;
	public Color listSelectionBackground;
	public Color disabledForeground;
	public Color lightShadow;
	public Color darkShadow;
	public Color tooltipBackground;
	public Color entryFieldFocusBackground;
	public Color entryFieldBackground;
	public Color entryFieldForeground;
	public Color errorBackground;
	public Color errorBackgroundCursor;
	public Color errorForeground;
	public Color warningBackground;
	public Color warningBackgroundCursor;
	public Color warningForeground;
	public Color infoBackground;
	public Color infoBackgroundCursor;
	public Color infoForeground;
	public Color greenForeground;
	public Color greenBackground;
	public Color selectedPropBackground;
	public Color propertyValueWarning;
	public Color propertyValueError;
	public Color propertyValueUndefined;
	public Color propertyValueDefined;
	public Color propertyValueInherited;
	public Color propertyValueOverridden;
	public Color paleLine;
	public Color propTreeLine;
	public Color propEditorBackground;
	public Color propEditorIconBackground;
	private Color packageNameColor;
	private Color projectNameColor;

	/**
	 * Reads packageNameColor each time text is styled, so text redrawn after a theme switch picks
	 * up the new color without recreating the styler.
	 */
	public final StyledString.Styler packageNameStyler = new StyledString.Styler() {
		@Override
		public void applyStyles(TextStyle style) {
			style.foreground = packageNameColor;
		}
	};

	public final StyledString.Styler projectNameStyler = new StyledString.Styler() {
		@Override
		public void applyStyles(TextStyle style) {
			style.foreground = projectNameColor;
		}
	};

	/**
	 * These workbench images load in field initializers, before the constructor body runs
	 * loadImages. They depend on workbenchImageCache and imageCache being declared above.
	 */
	public final Image imageFile = getWorkBenchImage(ISharedImages.IMG_OBJ_FILE);
	public final Image imageError = getWorkBenchImage(ISharedImages.IMG_OBJS_ERROR_TSK);
	public final Image imageWarning = getWorkBenchImage(ISharedImages.IMG_OBJS_WARN_TSK);
	public final Image imageInformation = getWorkBenchImage(ISharedImages.IMG_OBJS_INFO_TSK);
	public Image imageFolder;
	public Image imageFolderSelector;
	public Image imageInformationCircle;
	public Image imageEditPen;
	public Image imageEditProperties;
	public Image imageGotoInput;
	public Image imageIizi;
	public Image imageModule;
	public Image imagePanel;
	public Image imageVirtualSpace;
	public Image imageInfo;
	public Image imageWizard;
	public Image imageExtends;
	public Image imageAdd;
	public Image imageShow;
	public Image imageMore;
	public Image imageMore16;
	public Image imageProperties;
	public Image imageExpandAll;
	public Image imageCollapseAll;
	public Image imageSortA2Z;
	public Image imageSortZ2A;
	public Image imageSortByType;
	public Image imageShowTree;
	public Image imageShowInherited;
	public Image imageLinkProps;
	public Image imageHideValues;
	public Image imageShowInEditor;
	public Image imageErrorDecoration;
	public Image imageWarningDecoration;
	public Image imageConvert;
	public Image imageRichText;
	public Image imageRawText;
	public Image imageTagProcessing;
	public Image imageTextTable;
	public Image imageTranslate;
	public Image imageImport;
	public Image imageOpen;
	public Image imageMoveProps;
	public Image imageTextOK;
	public Image imageTextError;
	public Image imageFormatPlain;
	public Image imageFormatPlainTag;
	public Image imageFormatHTML;
	public Image imageFormatHTMLTag;
	public Image imageInsertTextID;
	public Image imageInsertTextIDDisabled;
	public Image imageInsertTextVS;
	public Image imageInsertTextVSDisabled;
	public Image imageInsertHyperlink;
	public Image imageInsertHyperlinkDisabled;
	public Image imageRemoveHyperlink;
	public Image imageRemoveHyperlinkDisabled;
	public Image imageInsertImage;
	public Image imageInsertImageDisabled;
	public Image imageMoveUp;
	public Image imageMoveDown;
	public Image imageMoveTop;
	public Image imageMoveBottom;
	public Image imageUIPanelPart;
	public Image imageUIDialog;
	public Image imageUIAccordion;
	public Image imageUIContainer;
	public Image imageUIContextMenu;
	public Image imageUITitlePane;
	public Image imageUIMenuBar;
	public Image imageUIMenu;
	public Image imageUITabContainer;
	public Image imageUISwapContainer;
	public Image imageUILayouts;
	public Image imageUIAbsoluteLayout;
	public Image imageUIAccordionLayout;
	public Image imageUIBorderLayout;
	public Image imageUIFlexLayout;
	public Image imageUIGridLayout;
	public Image imageUITabLayout;
	public Image imageUISwapLayout;
	public Image imageSelector;
	public Image imageSelectors;
	public Image imageStyles;
	public Image imageStateStyles;
	public Image imageAsset;
	public Image imageDevicePortrait;
	public Image imageDeviceLandscape;
	public Image imageUIComponent;
	public Image imageUIComponents;
	public Image imageThemes;
	public Image imageThemesError;
	public Image imageUIButton;
	public Image imageUICalendar;
	public Image imageUICheckBox;
	public Image imageUIComboBox;
	public Image imageUIDateTime;
	public Image imageUIEmpty;
	public Image imageUILabel;
	public Image imageUIOutput;
	public Image imageUIMenuItem;
	public Image imageUICheckedMenuItem;
	public Image imageUIRadioMenuItem;
	public Image imageUIMenuSeparator;
	public Image imageUIProgress;
	public Image imageUIRadioButton;
	public Image imageUIGauge;
	public Image imageUISlider;
	public Image imageUISpinner;
	public Image imageUIText;
	public Image imageUITextArea;
	public Image imageUIPicker;
	public Image imageUIPickerSlot;
	public Image imageUITable;
	public Image imageUITableColumn;
	public Image imageUIChart;
	public Image imageUIImage;
	public Image imageUIImage2;
	public Image imageUICalendarList;
	public Image imageUICalendarEvent;
	public Image imageUIMap;
	public Image imageUIMapMarkers;
	public Image imageUIMapMarker;
	public Image imageMUIButton;
	public Image imageMUICheckBox;
	public Image imageMUIRadioButton;
	public Image imageMUIList;
	public Image imageMUIHeading;
	public Image imageMUITabBar;
	public Image imageMUIProgress;
	public Image imageMUIProgressInd;
	public Image imageMUISlider;
	public Image imageMUISwitch;
	public Image imageMUIListHeader;
	public Image imageMUISimpleListItem;
	public Image imageVSComponent;
	public Image imageVSTable;
	public Image imageVSColumn;
	public Image imageVSRow;
	public Image imageVSField;
	public Image imageVSGroup;
	public Image imageVSCell;
	public Image imageVSAction;
	public Image imageVSActionReference;
	public Image imageAction;
	public Image imageActions;
	public Image imageActionReference;
	public Image imageVSType;
	public Image imageVSMessage;
	public Image imageVSName;
	public Image imageVSValue;
	public Image imageVSParticipant;
	public Image imageVSParticipants;
	public Image imageVSState;
	public Image imageVSReference;
	public Image imageDescription;
	public Image imageCNProperty;
	public Image imageActors;
	public Image imageConnectionsIn;
	public Image imageConnectionsOut;
	public Image imageConnectionsOneToMany;
	public Image imageConnectionsManyToOne;
	public Image imageClear;
	public Image imageClearHover;
	public Image imageExpanded;
	public Image imageExpandedHover;
	public Image imageExpandedWarning;
	public Image imageExpandedWarningHover;
	public Image imageExpandedError;
	public Image imageExpandedErrorHover;
	public Image imageCollapsed;
	public Image imageCollapsedHover;
	public Image imageCollapsedWarning;
	public Image imageCollapsedWarningHover;
	public Image imageCollapsedError;
	public Image imageCollapsedErrorHover;
	public Image imageUndefined;
	public Image imageUndefinedHover;
	public Image imageMissing;
	public Image imageDefined;
	public Image imageDefinedHover;
	public Image imageDefinedWarning;
	public Image imageDefinedWarningHover;
	public Image imageDefinedError;
	public Image imageDefinedErrorHover;
	public Image imagePlus;
	public Image imagePlusHover;
	public Image imageMinus;
	public Image imageMinusHover;
	public Image imageChecked;
	public Image imageUnchecked;
	public Image imageText;
	public Image imageTextHover;
	public Image imageTextTag;
	public Image imageTextTagHover;
	public Image imageHTML;
	public Image imageHTMLHover;
	public Image imageHTMLTag;
	public Image imageHTMLTagHover;
	public Image imageHoverButton;
	public Image imageDownButton;
	public Image imageModulePackage;
	public Image imageModulePackageEmpty;
	public Image imageModulePackageNameError;
	public Image imageImageDefinition;
	public Image imageFontFaces;
	public Image imageFontIconsDefinition;
	public Image imageFontIconDefinition;
	public Image imageFontFiles;
	public Image imageFontFile;
	public Image imageSingleImage;
	public Image imageMultipleImages;
	public Image imageStyledImage;
	public Image imageImageLocation;
	public Image imageImageResolution;
	public Image imageImageStyle;
	public Image imageSVGDefinition;
	public Image imageClass;
	public Image imageJavaMethodInstance;
	public Image imageJavaMethodStatic;
	public Image imageJavaMethodInstanceLarge;
	public Image imageJavaMethodStaticLarge;
	public Image imageJavaActionActor;
	public Image imageNewFieldActor;
	public Image imageNewActionActor;
	public Image checkBoxChecked;
	public Image checkBoxUnchecked;
	public Image checkBoxCheckedDisabled;
	public Image checkBoxUncheckedDisabled;
	public Image radioButtonSelected;
	public Image radioButtonUnselected;
	public Image radioButtonSelectedDisabled;
	public Image radioButtonUnselectedDisabled;
	public Image deviceCast;
	public Image deviceCastDisabled;

	private Font normalFont;
	private Font boldFont;
	private Font italicFont;
	private Font fixedFont;
	private Font headingFont;
	/**
	 * Each scaledSizeNCache holds the cached result of cx(N). A value of 0 means not computed yet,
	 * so a computed 0 would simply be recomputed on every call.
	 */
	private int scaledSize2Cache;
	private int scaledSize4Cache;
	private int scaledSize5Cache;
	private int scaledSize8Cache;
	private int scaledSize10Cache;
	private int scaledSize15Cache;
	private int scaledSize20Cache;

	/**
	 * Must run before the theme is first detected, so that detectTheme and the theme-change
	 * handler can use the stored preference and preferenceStore. The consumer receives the
	 * instance once it exists on the SWT thread.
	 */
	static void initialize(IPreferenceStore preferenceStore, Consumer<ApplicationUI> consumer) {
		ApplicationUI.preferenceStore = preferenceStore;

		try {
			// An unset or unknown name makes valueOf throw. The throwable is swallowed so that
			// themeSetting stays null and detectTheme falls back to the OS dark/light setting.
			themeSetting = Theme.valueOf(preferenceStore.getString("themeName")); //$NON-NLS-1$
		} catch (Throwable e) {
		}

		Display display = Display.getDefault();

		// Called on the SWT thread, the instance is created and handed over synchronously.
		// Otherwise creation is posted to the display, because getInstance refuses to run off that
		// thread.
		if (display.getThread() == Thread.currentThread()) {
			consumer.accept(getInstance());

		} else {
			display.asyncExec(() -> {
				// Skipped if the workbench has already gone away by the time the posted runnable
				// runs, so no instance is built against a closing workbench.
				if (PlatformUI.isWorkbenchRunning()) {
					consumer.accept(getInstance());
				}
			});
		}
	}

	/**
	 * Returns the stored or OS theme unless a workbench theme change has been seen. In that case
	 * the workbench theme's dark background color decides. themeSetting itself is never
	 * overwritten here apart from the first null fill.
	 */
	private static Theme detectTheme() {
		if (themeSetting == null) {
			themeSetting = Display.isSystemDarkTheme() ? Theme.DARK : Theme.LIGHT;
		}

		Theme forcedTheme = themeSetting;
		// Only used in the failure log message; it is replaced by the current workbench theme once
		// one is found.
		Object theme = themeSetting;
		String apiCall;
		if (workbenchThemeChanged && PlatformUI.isWorkbenchRunning()) {
			// apiCall grows with each step reached, so a failure log shows how far the chain of
			// workbench calls got.
			apiCall = "getThemeManager()"; //$NON-NLS-1$

			try {
				IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();

				if (themeManager != null) {
					apiCall += "getCurrentTheme()"; //$NON-NLS-1$
					ITheme currentTheme = themeManager.getCurrentTheme();

					if (currentTheme != null) {
						theme = currentTheme;
						apiCall += "getThemeRegistry()"; //$NON-NLS-1$
						ColorRegistry colorRegistry = currentTheme.getColorRegistry();

						if (colorRegistry != null) {
							apiCall += ".get(\"colorName\")"; //$NON-NLS-1$
							Color color;
							// Dark only when the color exists and each channel is at most 0x80.
							// For example, 0x2f2f2f gives DARK, while 0x818181 or a missing color
							// gives LIGHT.
							forcedTheme = (color = colorRegistry.get("org.eclipse.ui.workbench.DARK_BACKGROUND")) != null && color.getRed() < 0x81 && color.getGreen() < 0x81 && color.getBlue() < 0x81 ? Theme.DARK : Theme.LIGHT; //$NON-NLS-1$
						}
					}
				}
			} catch (NullPointerException e) {
				// A NullPointerException is logged at level 2 without the exception object. Any
				// other throwable is logged at level 1 with it. Either way forcedTheme keeps the
				// value reached so far.
				logThemeFailure(2, theme, apiCall, null);

			} catch (Throwable e) {
				logThemeFailure(1, theme, apiCall, e);
			}
		}

		return forcedTheme;
	}

	private static void logThemeFailure(int level, Object theme, String apiCall, Throwable e) {
		ILog.log(level, ApplicationUI.class, "Initial color theme due to Eclipse E4 failure\n\n, API call = '" + apiCall + " -> *** THEME = " + theme + " ***", e); //$NON-NLS-2$ //$NON-NLS-1$
	}

	@SuppressWarnings("restriction")
	private static boolean isDpiScalingAvailable() {
		if (dpiUtilState < 0) {
			Class<?> dpiUtilClass = null;

			try {
				// internal SWT class, accessed by reflection
				dpiUtilClass = Class.forName("org.eclipse.swt.internal.DPIUtil"); //$NON-NLS-1$
				autoScaleUpMethod = dpiUtilClass.getMethod("autoScaleUp", int.class); //$NON-NLS-1$
				autoScaleDownMethod = dpiUtilClass.getMethod("autoScaleDown", int.class); //$NON-NLS-1$
				dpiUtilState = 1;

			} catch (Throwable e) {
				dpiUtilState = 0;
			}
		}

		// Both methods are found before the state becomes 1, so a positive state guarantees
		// neither Method field is null.
		return dpiUtilState > 0;
	}

	/**
	 * Delegates to SWT's DPIUtil.autoScaleDown when it is reachable. Otherwise, or on any failure
	 * during the reflective call, returns the value unchanged.
	 */
	public static int autoScaleDown(int value) {
		try {
			return isDpiScalingAvailable() ? ((Integer) autoScaleDownMethod.invoke(null, value)).intValue() : value;

		} catch (Throwable e) {
			return value;
		}
	}

	/**
	 * Same fallback as autoScaleDown. The constructor relies on this, reading an unchanged 100 as
	 * "SWT does not scale".
	 */
	public static int autoScaleUp(int value) {
		try {
			return isDpiScalingAvailable() ? ((Integer) autoScaleUpMethod.invoke(null, value)).intValue() : value;

		} catch (Throwable e) {
			return value;
		}
	}

	/**
	 * Adds theme listener.
	 *
	 * @param listener theme listener to add
	 * @return Whether listener has been added
	 */
	public static boolean addThemeListener(IThemeListener listener) {
		return themeListeners.addListener(listener);
	}

	/**
	 * Adds theme listener and removes automatically when control is disposed.
	 *
	 * @param listener theme listener to add
	 * @param control SWT control mapped to listener
	 * @return Whether listener has been added
	 */
	public static boolean addThemeListener(IThemeListener listener, Control control) {
		// The dispose hook is added only when the listener was actually registered, so a duplicate
		// registration does not attach a second removal.
		if (themeListeners.addListener(listener)) {
			control.addListener(SWT.Dispose, (event) -> removeThemeListener(listener));
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Removes theme listener.
	 *
	 * @param listener theme listener to remove
	 * @return Whether listener has been removed
	 */
	public static boolean removeThemeListener(IThemeListener listener) {
		return themeListeners.removeListener(listener);
	}

	/**
	 * Returns the {@link ApplicationUI} instance. Creates the instance if not
	 * already done; creation must take place on the SWT thread.<br>
	 *
	 * @return instance
	 */
	public static ApplicationUI getInstance() {
		// The disposed check is reached only while no instance exists. An instance created earlier
		// is returned even after disposeAll.
		if (instance == null) {
			if (disposed) {
				throw new InternalError("Cannot create " + ApplicationUI.class.getSimpleName() + " instance: already disposed"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// Double-checked creation: the second null test inside the lock keeps two racing
			// callers from each building an instance.
			synchronized (ApplicationUI.class) {
				if (instance == null) {
					if (Display.getDefault().getThread() != Thread.currentThread()) {
						throw new InternalError("Cannot create " + ApplicationUI.class.getSimpleName() + " instance: not SWT thread"); //$NON-NLS-1$ //$NON-NLS-2$
					}

					if (SystemConfig.isWindows) {
						// Disables DirectDraw usage of Java2D
						System.setProperty("sun.java2d.noddraw", "true"); //$NON-NLS-1$ //$NON-NLS-2$
					}

					try {
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

					} catch (Exception e) {
						ILog.SEVERE(ApplicationUI.class, "Failed setting System Swing Look-and-Feel", e); //$NON-NLS-1$
					}

					// The instance is assigned before the deferred task and workbench listener are
					// registered, because both read the static instance field.
					instance = new ApplicationUI(detectTheme());

					// Deferred theme re-check, started by trigger() from the theme listeners
					// below. When the detected theme differs, it swaps the palette, saves the new
					// name and notifies every theme listener.
					final InvokeSWTLater later = new InvokeSWTLater(100, () -> {
						// Guards against work after disposeAll or workbench shutdown, since the
						// task can fire after either.
						if (!disposed && PlatformUI.isWorkbenchRunning()) {
							noop();
							Theme theme = detectTheme();

							if (instance.theme != theme) {
								ILog.INFO(ApplicationUI.class, "Color theme changed\n\n***** THEME = " + theme + " *****\n"); //$NON-NLS-2$ //$NON-NLS-1$
								instance.theme = theme;
								// Reassigns the public color fields in place. Code holding an old
								// Color must re-read the fields, which is why the listeners are
								// notified afterwards.
								instance.applyThemeColors();
								// Persists the name so the next start reads it in initialize. This
								// only works because the enum constant names stay unchanged.
								preferenceStore.putValue("themeName", theme.name()); //$NON-NLS-1$

								themeListeners.forEach((l) -> {
									l.onThemeChanged(instance);
								});
							}
						}
					});

					// Re-detects the color theme when the workbench theme or its settings change
					PlatformUI.getWorkbench().getThemeManager().addPropertyChangeListener((event) -> {
						Object newValue;

						if (event.getProperty().equals(IThemeManager.CHANGE_CURRENT_THEME) && event.getSource() instanceof IThemeManager && (newValue = event.getNewValue()) instanceof ITheme) {
							ITheme theme = (ITheme) newValue;
							// Set before the same-theme check, so detectTheme consults the
							// workbench from the first event on, even when the theme object itself
							// is unchanged.
							workbenchThemeChanged = true;

							if (theme == (ITheme) event.getOldValue()) {
								return;
							}

							// The first switch only creates the listener. On later switches, any
							// pending re-check is cancelled and the listener is detached from the
							// previous theme before moving it to the new one.
							if (themeColorListener == null) {
								themeColorListener = (themeEvent) -> {
									later.trigger();
								};

							} else if (workbenchTheme != null) {
								later.cancel();
								workbenchTheme.getColorRegistry().removeListener(themeColorListener);
							}

							workbenchTheme = theme;
							workbenchTheme.addPropertyChangeListener(themeColorListener);
							// Schedules an immediate re-check for the new theme, even if none of
							// its properties change afterwards.
							later.trigger();
						}
					});
				}
			}
		}

		return instance;
	}

	private static void noop() {
		// Intentionally empty
	}

	@SuppressWarnings("unused")
	private static String describeColor(Color color) {
		return " = #" + Utilities.toUnsignedHex((color.getRed() << 16) + (color.getGreen() << 8) + color.getBlue(), 6) + ", RGB(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";  //$NON-NLS-2$//$NON-NLS-1$
	}

	/**
	 * Whether instance has been created by method {@link #getInstance()}.
	 *
	 * @return as described
	 */
	public static boolean isInstanceCreated() {
		// Remains true after disposeAll, because the instance reference is kept.
		return instance != null ? true : false;
	}

	/**
	 * Disposes all resources managed by {@link ApplicationUI}.<br>
	 * This method must only be called on termination of the application.
	 */
	static synchronized void disposeAll() {
		if (disposed) {
			return;
		}

		// Prevents creating a new instance after disposal
		disposed = true;

		if (instance != null) {
			try {
				// SWT resources must be disposed on the UI thread, so disposal runs synchronously
				// on the instance's display. An SWTException, as thrown when the display is
				// already gone, is swallowed so shutdown can continue.
				instance.display.syncExec(() -> {
					instance.disposeResources();
				});

			} catch (SWTException e) {
			}
		}
	}

	/**
	 * The order matters: theme must be set before applyThemeColors switches on it. Fonts and
	 * lineHeight must be known before any sizing call, and colors are applied before images load.
	 */
	private ApplicationUI(Theme theme) {
		this.theme = theme;
		normalFont = JFaceResources.getDialogFont();
		headingFont = JFaceResources.getHeaderFont();
		// Measures the dialog font with a temporary GC, which is disposed at once because a GC
		// holds a native handle.
		GC gc = new GC(display);
		gc.setFont(normalFont);
		fontHeight = gc.getFontMetrics().getHeight();
		gc.dispose();
		// Never below 16. For example, a font height of 13 gives max(15, 13) + 1 = 16, and a
		// height of 18 gives 19.
		lineHeight = Math.max(15, fontHeight) + 1;

		if (SystemConfig.isDevelopmentMode) {
			System.err.println("***** ----> cyProperty = " + lineHeight); //$NON-NLS-1$
		}

		boolean scaled;

		try {
			// DPIUtil scales 100 to something other than 100 only when SWT itself applies DPI
			// scaling. In that case cx and cy must not scale a second time.
			scaled = autoScaleUp(100) != 100;

		} catch (Throwable e) {
			scaled = false;
		}

		autoScaled = scaled;
		applyThemeColors();
		loadImages();
	}

	/**
	 * Assigns every palette field for the current theme. DARK uses fixed RGB values, and every
	 * other theme uses OS system colors with a few cached RGB colors. Colors from a previous
	 * palette stay in colorCache until disposal.
	 */
	private void applyThemeColors() {
		switch (theme) {
		case DARK:
			border = getColor(0x6e6e6e);
			widgetBackground = getColor(0x515658);
			listSelectionForeground = white;
			// Unlike the rest of the dark palette, the selection foreground is the system white
			// and is not stored in colorCache.
			listSelectionBackground = getColor(0x777777);								// widget selection background
			disabledForeground = getColor(0x808080);
			lightShadow = getColor(0x646464);
			darkShadow = getColor(0x1a1a1a);
			headerBackground = getColor(0x4b4c4f);
			foreground = getColor(0xeeeeee);											// widget foreground, widget button foreground
			entryFieldForeground = getColor(0xf7f7f7);									// entry field foreground
			background = getColor(0x2f2f2f);											// widget background, widget button background
			tooltipBackground = getColor(0x34393d);
			entryFieldBackground = getColor(0x333333);
			entryFieldFocusBackground = getColor(0x2a3844);
			errorBackground = getColor(0x603030);										// error background
			errorBackgroundCursor = getColor(0x806060);
			errorForeground = getColor(0xef4545);										// error foreground
			warningBackground = getColor(0x606030);										// warning background
			warningBackgroundCursor = getColor(0x808060);
			warningForeground = getColor(0xcfcf45);										// warning foreground
			infoBackground = getColor(0x303060);										// information background
			infoBackgroundCursor = getColor(0x606060);
			infoForeground = getColor(0x30efef);										// information foreground
			greenBackground = getColor(0x306030);
			greenForeground = getColor(0x45ef45);										// green text/icons foreground
			selectedPropBackground = getColor(0x264259);								// selected property entry heading background
			propertyValueWarning = warningForeground;
			propertyValueError = errorForeground;
			propertyValueUndefined = gray;
			propertyValueDefined = entryFieldForeground;
			propertyValueInherited = getColor(0x6f6f6f);
			propertyValueOverridden = getColor(0x6060ff);
			paleLine = getColor(0x575757);
			propTreeLine = getColor(0x454545);
			propEditorBackground = getColor(0x2f2f2f);
			propEditorIconBackground = getColor(0x2f2f2f);
			packageNameColor = gray;
			projectNameColor = getColor(0x007fae);
			break;

		default:
			border = display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
			widgetBackground = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
			listSelectionForeground = display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
			listSelectionBackground = display.getSystemColor(SWT.COLOR_LIST_SELECTION);
			disabledForeground = display.getSystemColor(39);
			lightShadow = display.getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
			darkShadow = display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
			headerBackground = getColor(0xd8d8d8);
			// System colors come from the display and are not added to colorCache, so
			// disposeResources does not dispose them.
			foreground = entryFieldForeground = black;
			background = entryFieldBackground = entryFieldFocusBackground = tooltipBackground = white;
			errorBackground = getColor(0xff, 0xe0, 0xe0);
			errorBackgroundCursor = getColor(0xff, 0x67, 0x67);
			errorForeground = getColor(0x60, 0x00, 0x00);
			warningBackground = getColor(0xff, 0xff, 0xcc);
			warningBackgroundCursor = getColor(0xff, 0xff, 0x48);
			warningForeground = getColor(0x40, 0x40, 0x00);
			infoBackground = getColor(0xd0, 0xd0, 0xff);
			infoBackgroundCursor = getColor(0x67, 0x67, 0xff);
			infoForeground = getColor(0x00, 0x00, 0x60);
			greenBackground = getColor(0xdc, 0xed, 0xc8);
			greenForeground = getColor(0x33, 0x69, 0x1e);
			selectedPropBackground = getColor(0xe8, 0xf2, 0xfe);
			propertyValueWarning = getColor(0x80, 0x60, 0x00);
			propertyValueError = getColor(0x80, 0x00, 0x00);
			propertyValueUndefined = getColor(0x96, 0x96, 0x96);
			propertyValueDefined = entryFieldForeground;
			propertyValueInherited = getColor(0x80, 0x80, 0xff);
			propertyValueOverridden = getColor(0x00, 0x00, 0xa0);
			paleLine = getColor(0xdc, 0xdc, 0xdc);
			propTreeLine = getColor(0xb4, 0xb4, 0xff);
			propEditorBackground = getColor(0xf5, 0xf5, 0xf5);
			propEditorIconBackground = getColor(0xf5, 0xf5, 0xf5);
			packageNameColor = gray;
			projectNameColor = getColor(0x8c, 0x8c, 0x8c);
			break;
		}
	}

	/**
	 * Each image is looked up by file name in ImageRegistry. A name it does not know logs a
	 * warning and leaves that field null, so callers of any field here must tolerate null.
	 */
	private void loadImages() {
		imageFolder = getImage("module_package.png"); //$NON-NLS-1$
		imageFolderSelector = getImage("module_package_selector.png"); //$NON-NLS-1$
		imageInformationCircle = getImage("message_info.gif"); //$NON-NLS-1$
		imageEditPen = getImage("edit_pen.gif"); //$NON-NLS-1$
		imageEditProperties = getImage("edit_properties.gif"); //$NON-NLS-1$
		imageGotoInput = getImage("goto_input.gif"); //$NON-NLS-1$
		imageIizi = getImage("iizi.png"); //$NON-NLS-1$
		imageModule = getImage("module.png"); //$NON-NLS-1$
		imagePanel = getImage("panel.png"); //$NON-NLS-1$
		imageVirtualSpace = getImage("virtualspace.gif"); //$NON-NLS-1$
		imageInfo = getImage("info.gif"); //$NON-NLS-1$
		imageWizard = getImage("wizard.png"); //$NON-NLS-1$
		imageExtends = getImage("extends.png"); //$NON-NLS-1$
		imageAdd = getImage("add.gif"); //$NON-NLS-1$
		imageShow = getImage("show.gif"); //$NON-NLS-1$
		imageMore = getImage("more.gif"); //$NON-NLS-1$
		imageMore16 = getImage("more16.gif"); //$NON-NLS-1$
		imageProperties = getImage("properties_icon.gif"); //$NON-NLS-1$
		imageExpandAll = getImage("expandall.gif"); //$NON-NLS-1$
		imageCollapseAll = getImage("collapseall.gif"); //$NON-NLS-1$
		imageSortA2Z = getImage("sortA2Z.gif"); //$NON-NLS-1$
		imageSortZ2A = getImage("sortZ2A.gif"); //$NON-NLS-1$
		imageSortByType = getImage("sortByType.gif"); //$NON-NLS-1$
		imageShowTree = getImage("show_tree.gif"); //$NON-NLS-1$
		imageShowInherited = getImage("inherit.gif"); //$NON-NLS-1$
		imageLinkProps = getImage("link_props.gif"); //$NON-NLS-1$
		imageHideValues = getImage("hide_values.gif"); //$NON-NLS-1$
		imageShowInEditor = getImage("show_in_editor.gif"); //$NON-NLS-1$
		imageErrorDecoration = getImage("decorator_error.gif"); //$NON-NLS-1$
		imageWarningDecoration = getImage("decorator_warning.gif"); //$NON-NLS-1$
		imageConvert = getImage("convert.gif"); //$NON-NLS-1$
		imageRichText = getImage("rich_text.gif"); //$NON-NLS-1$
		imageRawText = getImage("raw_text.gif"); //$NON-NLS-1$
		imageTagProcessing = getImage("tag_processing.png"); //$NON-NLS-1$
		imageTextTable = getImage("text_table.png"); //$NON-NLS-1$
		imageTranslate = getImage("translate.gif"); //$NON-NLS-1$
		imageImport = getImage("import.gif"); //$NON-NLS-1$
		imageOpen = getImage("open.gif"); //$NON-NLS-1$
		imageMoveProps = getImage("move_props.png"); //$NON-NLS-1$
		imageTextOK = getImage("text_ok.gif"); //$NON-NLS-1$
		imageTextError = getImage("text_error.gif"); //$NON-NLS-1$
		imageFormatPlain = getImage("text_text.gif"); //$NON-NLS-1$
		imageFormatPlainTag = getImage("text_text_tag.gif"); //$NON-NLS-1$
		imageFormatHTML = getImage("text_html.gif"); //$NON-NLS-1$
		imageFormatHTMLTag = getImage("text_html_tag.gif"); //$NON-NLS-1$
		imageInsertTextID = getImage("insert_textid.png"); //$NON-NLS-1$
		imageInsertTextIDDisabled = getImage("insert_textid_disabled.png"); //$NON-NLS-1$
		imageInsertTextVS = getImage("insert_textvs.png"); //$NON-NLS-1$
		imageInsertTextVSDisabled = getImage("insert_textvs_disabled.png"); //$NON-NLS-1$
		imageInsertHyperlink = getImage("hyperlink.png"); //$NON-NLS-1$
		imageInsertHyperlinkDisabled = getImage("hyperlink_disabled.png"); //$NON-NLS-1$
		imageRemoveHyperlink = getImage("unlink.png"); //$NON-NLS-1$
		imageRemoveHyperlinkDisabled = getImage("unlink_disabled.png"); //$NON-NLS-1$
		imageInsertImage = getImage("insert_image.png"); //$NON-NLS-1$
		imageInsertImageDisabled = getImage("insert_image_disabled.png"); //$NON-NLS-1$
		imageMoveUp = getImage("move_backward.png"); //$NON-NLS-1$
		imageMoveDown = getImage("move_forward.png"); //$NON-NLS-1$
		imageMoveTop = getImage("move_to_bottom.png"); //$NON-NLS-1$
		imageMoveBottom = getImage("move_to_top.png"); //$NON-NLS-1$
		imageUIPanelPart = getImage("ui_panel_part.png"); //$NON-NLS-1$
		imageUIDialog = getImage("ui_dialog.png"); //$NON-NLS-1$
		imageUIAccordion = getImage("ui_accordion.png"); //$NON-NLS-1$
		imageUIContainer = getImage("ui_container.gif"); //$NON-NLS-1$
		imageUIContextMenu = getImage("ui_contextMenu.png"); //$NON-NLS-1$
		imageUITitlePane = getImage("ui_titlepane.gif"); //$NON-NLS-1$
		imageUIMenuBar = getImage("ui_menubar.png"); //$NON-NLS-1$
		imageUIMenu = getImage("ui_menu.png"); //$NON-NLS-1$
		imageUITabContainer = getImage("ui_tabContainer.png"); //$NON-NLS-1$
		imageUISwapContainer = getImage("ui_swapContainer.gif"); //$NON-NLS-1$
		imageUILayouts = getImage("ui_layouts.gif"); //$NON-NLS-1$
		imageUIAbsoluteLayout = getImage("ui_absoluteLayout.gif"); //$NON-NLS-1$
		imageUIAccordionLayout = getImage("ui_accordionLayout.png"); //$NON-NLS-1$
		imageUIBorderLayout = getImage("ui_borderLayout.gif"); //$NON-NLS-1$
		imageUIFlexLayout = getImage("ui_flexLayout.gif"); //$NON-NLS-1$
		imageUIGridLayout = getImage("ui_gridLayout.gif"); //$NON-NLS-1$
		imageUITabLayout = getImage("ui_tabLayout.gif"); //$NON-NLS-1$
		imageUISwapLayout = getImage("ui_swapLayout.gif"); //$NON-NLS-1$
		imageSelector = getImage("selector.gif"); //$NON-NLS-1$
		imageSelectors = getImage("selectors.gif"); //$NON-NLS-1$
		imageStyles = getImage("style.png"); //$NON-NLS-1$
		imageStateStyles = getImage("state_style.png"); //$NON-NLS-1$
		imageAsset = getImage("asset.png"); //$NON-NLS-1$
		imageDevicePortrait = getImage("device_portrait.gif"); //$NON-NLS-1$
		imageDeviceLandscape = getImage("device_landscape.gif"); //$NON-NLS-1$
		imageUIComponent = getImage("ui_component.png"); //$NON-NLS-1$
		imageUIComponents = getImage("ui_components.gif"); //$NON-NLS-1$
		imageThemes = getImage("ui_themes.png"); //$NON-NLS-1$
		imageThemesError = getImage("ui_themes_error.png"); //$NON-NLS-1$
		imageUIButton = getImage("ui_button.png"); //$NON-NLS-1$
		imageUICalendar = getImage("ui_calendar.gif"); //$NON-NLS-1$
		imageUICheckBox = getImage("ui_checkBox.gif"); //$NON-NLS-1$
		imageUIComboBox = getImage("ui_comboBox.png"); //$NON-NLS-1$
		imageUIDateTime = getImage("ui_datetime.gif"); //$NON-NLS-1$
		imageUIEmpty = getImage("ui_empty.png"); //$NON-NLS-1$
		imageUILabel = getImage("ui_label.png"); //$NON-NLS-1$
		imageUIOutput = getImage("ui_output.png"); //$NON-NLS-1$
		imageUIMenuItem = getImage("ui_menuItem.png"); //$NON-NLS-1$
		imageUICheckedMenuItem = getImage("ui_checkedMenuItem.png"); //$NON-NLS-1$
		imageUIRadioMenuItem = getImage("ui_radioMenuItem.png"); //$NON-NLS-1$
		imageUIMenuSeparator = getImage("ui_menuSeparator.gif"); //$NON-NLS-1$
		imageUIProgress = getImage("ui_progress.png"); //$NON-NLS-1$
		imageUIRadioButton = getImage("ui_radioButton.gif"); //$NON-NLS-1$
		imageUIGauge = getImage("ui_gauge.png"); //$NON-NLS-1$
		imageUISlider = getImage("ui_slider.gif"); //$NON-NLS-1$
		imageUISpinner = getImage("ui_spinner.gif"); //$NON-NLS-1$
		imageUIText = getImage("ui_text.gif"); //$NON-NLS-1$
		imageUITextArea = getImage("ui_textArea.gif"); //$NON-NLS-1$
		imageUIPicker = getImage("ui_picker.gif"); //$NON-NLS-1$
		imageUIPickerSlot = getImage("ui_picker_slot.gif"); //$NON-NLS-1$
		imageUITable = getImage("ui_table.png"); //$NON-NLS-1$
		imageUITableColumn = getImage("ui_table_column.png"); //$NON-NLS-1$
		imageUIChart = getImage("ui_chart.png"); //$NON-NLS-1$
		imageUIImage = getImage("ui_image.png"); //$NON-NLS-1$
		imageUIImage2 = getImage("ui_image2.png"); //$NON-NLS-1$
		imageUICalendarList = getImage("ui_calendar_list.png"); //$NON-NLS-1$
		imageUICalendarEvent = getImage("ui_calendar_event.png"); //$NON-NLS-1$
		imageUIMap = getImage("ui_map.gif"); //$NON-NLS-1$
		imageUIMapMarkers = getImage("ui_map_markers.png"); //$NON-NLS-1$
		imageUIMapMarker = getImage("ui_map_marker.png"); //$NON-NLS-1$
		imageMUIButton = getImage("mui_button.gif"); //$NON-NLS-1$
		imageMUICheckBox = getImage("mui_checkBox.gif"); //$NON-NLS-1$
		imageMUIRadioButton = getImage("mui_radioButton.gif"); //$NON-NLS-1$
		imageMUIList = getImage("mui_list.gif"); //$NON-NLS-1$
		imageMUIHeading = getImage("mui_heading.gif"); //$NON-NLS-1$
		imageMUITabBar = getImage("mui_tab_bar.gif"); //$NON-NLS-1$
		imageMUIProgress = getImage("mui_progress.gif"); //$NON-NLS-1$
		imageMUIProgressInd = getImage("mui_progressInd.png"); //$NON-NLS-1$
		imageMUISlider = getImage("mui_slider.gif"); //$NON-NLS-1$
		imageMUISwitch = getImage("mui_switch.gif"); //$NON-NLS-1$
		imageMUIListHeader = getImage("mui_list_header.gif"); //$NON-NLS-1$
		imageMUISimpleListItem = getImage("mui_simple_list_item.gif"); //$NON-NLS-1$
		imageVSComponent = getImage("vs_component.gif"); //$NON-NLS-1$
		imageVSTable = getImage("vs_table.gif"); //$NON-NLS-1$
		imageVSColumn = getImage("vs_column.gif"); //$NON-NLS-1$
		imageVSRow = getImage("vs_row.gif"); //$NON-NLS-1$
		imageVSField = getImage("vs_field.gif"); //$NON-NLS-1$
		imageVSGroup = getImage("vs_group.gif"); //$NON-NLS-1$
		imageVSCell = getImage("vs_cell.gif"); //$NON-NLS-1$
		imageVSAction = getImage("vs_action.png"); //$NON-NLS-1$
		imageVSActionReference = getImage("vs_action_reference.png"); //$NON-NLS-1$
		imageAction = getImage("action.gif"); //$NON-NLS-1$
		imageActions = getImage("actions.gif"); //$NON-NLS-1$
		imageActionReference = getImage("action_reference.gif"); //$NON-NLS-1$
		imageVSType = getImage("vs_type.gif"); //$NON-NLS-1$
		imageVSMessage = getImage("vs_message.gif"); //$NON-NLS-1$
		imageVSName = getImage("vs_name.gif"); //$NON-NLS-1$
		imageVSValue = getImage("vs_value.png"); //$NON-NLS-1$
		imageVSParticipant = getImage("vs_participant.gif"); //$NON-NLS-1$
		imageVSParticipants = getImage("vs_participants.gif"); //$NON-NLS-1$
		imageVSState = getImage("vs_state.gif"); //$NON-NLS-1$
		imageVSReference = getImage("vs_reference.gif"); //$NON-NLS-1$
		imageDescription = getImage("description.gif"); //$NON-NLS-1$
		imageCNProperty = getImage("cn_property.png"); //$NON-NLS-1$
		imageActors = getImage("actors.png"); //$NON-NLS-1$
		imageConnectionsIn = getImage("connections_in.gif"); //$NON-NLS-1$
		imageConnectionsOut = getImage("connections_out.gif"); //$NON-NLS-1$
		imageConnectionsOneToMany = getImage("connections_1_m.gif"); //$NON-NLS-1$
		imageConnectionsManyToOne = getImage("connections_m_1.gif"); //$NON-NLS-1$
		imageClear = getImage("clear_filter_transparent.gif"); //$NON-NLS-1$
		imageClearHover = getImage("clear_filter_hover.gif"); //$NON-NLS-1$
		imageExpanded = getImage("multiprop_expanded.gif"); //$NON-NLS-1$
		imageExpandedHover = getImage("multiprop_expanded_hover.gif"); //$NON-NLS-1$
		imageExpandedWarning = getImage("multiprop_expanded_childwarning.gif"); //$NON-NLS-1$
		imageExpandedWarningHover = getImage("multiprop_expanded_childwarning_hover.gif"); //$NON-NLS-1$
		imageExpandedError = getImage("multiprop_expanded_childerror.gif"); //$NON-NLS-1$
		imageExpandedErrorHover = getImage("multiprop_expanded_childerror_hover.gif"); //$NON-NLS-1$
		imageCollapsed = getImage("multiprop_collapsed.gif"); //$NON-NLS-1$
		imageCollapsedHover = getImage("multiprop_collapsed_hover.gif"); //$NON-NLS-1$
		imageCollapsedWarning = getImage("multiprop_collapsed_childwarning.png"); //$NON-NLS-1$
		imageCollapsedWarningHover = getImage("multiprop_collapsed_childwarning_hover.png"); //$NON-NLS-1$
		imageCollapsedError = getImage("multiprop_collapsed_childerror.png"); //$NON-NLS-1$
		imageCollapsedErrorHover = getImage("multiprop_collapsed_childerror_hover.png"); //$NON-NLS-1$
		imageUndefined = getImage("property_undefined.gif"); //$NON-NLS-1$
		imageUndefinedHover = getImage("property_undefined_hover.gif"); //$NON-NLS-1$
		imageMissing = getImage("property_missing.gif"); //$NON-NLS-1$
		imageDefined = getImage("property_defined.gif"); //$NON-NLS-1$
		imageDefinedHover = getImage("property_defined_hover.gif"); //$NON-NLS-1$
		imageDefinedWarning = getImage("property_defined_warning.gif"); //$NON-NLS-1$
		imageDefinedWarningHover = getImage("property_defined_warning_hover.gif"); //$NON-NLS-1$
		imageDefinedError = getImage("property_defined_error.gif"); //$NON-NLS-1$
		imageDefinedErrorHover = getImage("property_defined_error_hover.gif"); //$NON-NLS-1$
		imagePlus = getImage("expand.gif"); //$NON-NLS-1$
		imagePlusHover = getImage("expand_hover.gif"); //$NON-NLS-1$
		imageMinus = getImage("collapse.gif"); //$NON-NLS-1$
		imageMinusHover = getImage("collapse_hover.gif"); //$NON-NLS-1$
		imageChecked = getImage("check_checked.gif"); //$NON-NLS-1$
		imageUnchecked = getImage("check_unchecked.gif"); //$NON-NLS-1$
		imageText = getImage("text_text.gif"); //$NON-NLS-1$
		imageTextHover = getImage("text_text_hover.png"); //$NON-NLS-1$
		imageTextTag = getImage("text_text_tag.gif"); //$NON-NLS-1$
		imageTextTagHover = getImage("text_text_tag_hover.png"); //$NON-NLS-1$
		imageHTML = getImage("text_html.gif"); //$NON-NLS-1$
		imageHTMLHover = getImage("text_html_hover.png"); //$NON-NLS-1$
		imageHTMLTag = getImage("text_html_tag.gif"); //$NON-NLS-1$
		imageHTMLTagHover = getImage("text_html_tag_hover.png"); //$NON-NLS-1$
		imageHoverButton = getImage("flat_toolbar_button.png"); //$NON-NLS-1$
		imageDownButton = getImage("flat_toolbar_button_down.png"); //$NON-NLS-1$
		imageModulePackage = getImage("module_package.png"); //$NON-NLS-1$
		imageModulePackageEmpty = getImage("module_package_empty.png"); //$NON-NLS-1$
		imageModulePackageNameError = getImage("module_package_nameerror.png"); //$NON-NLS-1$
		imageImageDefinition = getImage("image.png"); //$NON-NLS-1$
		imageFontFaces = getImage("fontFaces.gif"); //$NON-NLS-1$
		imageFontIconsDefinition = getImage("fontIcons.gif"); //$NON-NLS-1$
		imageFontIconDefinition = getImage("fontIcon.gif"); //$NON-NLS-1$
		imageFontFiles = getImage("fontFiles.gif"); //$NON-NLS-1$
		imageFontFile = getImage("fontFile.gif"); //$NON-NLS-1$
		imageSingleImage = getImage("image_single.gif"); //$NON-NLS-1$
		imageMultipleImages = getImage("image_multi.gif"); //$NON-NLS-1$
		imageStyledImage = getImage("image_styled.gif"); //$NON-NLS-1$
		imageImageLocation = getImage("image_location.gif"); //$NON-NLS-1$
		imageImageResolution = getImage("image_resolution.gif"); //$NON-NLS-1$
		imageImageStyle = getImage("image_style.gif"); //$NON-NLS-1$
		imageSVGDefinition = getImage("svg.png"); //$NON-NLS-1$
		imageClass = getImage("class.gif"); //$NON-NLS-1$
		imageJavaMethodInstance = getImage("java_method_instance.gif"); //$NON-NLS-1$
		imageJavaMethodStatic = getImage("java_method_static.gif"); //$NON-NLS-1$
		imageJavaMethodInstanceLarge = getImage("java_method_instance_large.gif"); //$NON-NLS-1$
		imageJavaMethodStaticLarge = getImage("java_method_static_large.gif"); //$NON-NLS-1$
		imageJavaActionActor = getImage("java_action_actor.gif"); //$NON-NLS-1$
		imageNewFieldActor = getImage("new_actor.gif"); //$NON-NLS-1$
		imageNewActionActor = getImage("new_actor.gif"); //$NON-NLS-1$
		checkBoxChecked = getImage("checkbox-checked.gif"); //$NON-NLS-1$
		checkBoxUnchecked = getImage("checkbox-unchecked.gif"); //$NON-NLS-1$
		checkBoxCheckedDisabled = getImage("checkbox-checked-disabled.gif"); //$NON-NLS-1$
		checkBoxUncheckedDisabled = getImage("checkbox-unchecked-disabled.gif"); //$NON-NLS-1$
		radioButtonSelected = getImage("radiobutton-selected.gif"); //$NON-NLS-1$
		radioButtonUnselected = getImage("radiobutton-unselected.gif"); //$NON-NLS-1$
		radioButtonSelectedDisabled = getImage("radiobutton-selected-disabled.gif"); //$NON-NLS-1$
		radioButtonUnselectedDisabled = getImage("radiobutton-unselected-disabled.gif"); //$NON-NLS-1$
		deviceCast = getImage("deviceCast.png"); //$NON-NLS-1$
		deviceCastDisabled = getImage("deviceCast-disabled.png"); //$NON-NLS-1$
	}

	public boolean isAutoScaled() {
		return autoScaled;
	}

	public Theme getTheme() {
		return theme;
	}

	public boolean isDarkMode() {
		return theme == Theme.DARK ? true : false;
	}

	/**
	 * Splits the packed value into channels, so 0x6e6e6e gives RGB(0x6e, 0x6e, 0x6e). The Color is
	 * created once per key and then shared, so callers must not dispose it.
	 */
	public Color getColor(int rgb) {
		Integer key = Integer.valueOf(rgb);
		Color color = colorCache.get(key);

		if (color == null) {
			color = new Color(display, rgb >>> 16 & 255, rgb >>> 8 & 255, rgb & 255);
			colorCache.put(key, color);
		}

		return color;
	}

	public Color getColor(int red, int green, int blue) {
		// Packs the channels masked to 8 bits into the same key layout as getColor(int), so both
		// overloads hit the same cache entries.
		Integer key = Integer.valueOf((red & 255) << 16 | (green & 255) << 8 | (blue & 255));
		Color color = colorCache.get(key);

		if (color == null) {
			color = new Color(display, red, green, blue);
			colorCache.put(key, color);
		}

		return color;
	}

	/**
	 * Cached by the exact name, style and size. For example, ("Arial", SWT.BOLD, 10) is keyed
	 * "Arial\t1\t10". The font is owned by the cache and disposed in disposeResources.
	 */
	public Font getFont(String name, int style, int size) {
		String key = name + "\t" + style + "\t" + size; //$NON-NLS-1$ //$NON-NLS-2$
		Font font = fontCache.get(key);

		if (font == null) {
			font = new Font(display.getSystemFont().getDevice(), name, style, size);
			fontCache.put(key, font);
		}

		return font;
	}

	/**
	 * Resolves a file name through ImageRegistry. An unknown name logs a warning and yields null
	 * instead of throwing.
	 */
	public Image getImage(String name) {
		ImageDescriptor descriptor = ImageRegistry.getInstance().get(name);

		if (descriptor == null) {
			ILog.WARNING(ApplicationUI.class, "Failed loading image '" + name + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}

		return getImage(descriptor);
	}

	/**
	 * Creates the image once per descriptor and keeps it in imageCache, which owns it and disposes
	 * it at shutdown.
	 */
	public Image getImage(ImageDescriptor descriptor) {
		if (descriptor == null) {
			return null;

		} else {
			Image image = imageCache.get(descriptor);

			if (image == null) {
				image = descriptor.createImage();
				imageCache.put(descriptor, image);
			}

			return image;
		}
	}

	/**
	 * Matches by identity and drops only the first matching entry, also removing its descriptor
	 * from ImageRegistry. The image is not disposed, so whoever holds it becomes responsible for
	 * it. References kept in propertyImageCache or workbenchImageCache stay in place.
	 */
	public boolean removeImage(Image image) {
		for (Iterator<Map.Entry<ImageDescriptor, Image>> iterator = imageCache.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<ImageDescriptor, Image> entry = iterator.next();

			if (entry.getValue() == image) {
				iterator.remove();
				ImageRegistry.getInstance().remove(entry.getKey());
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the image decorated with a warning or error overlay; the generated images are managed.
	 *
	 * @param image image to decorate
	 * @param decorationSeverity 1 = warning, 2 = error
	 * @return as described
	 */
	public Image getDecoratedImage(Image image, int decorationSeverity) {
		// Severities outside 1 to 2, or a null image, return the image unchanged without touching
		// any cache.
		if (image != null && decorationSeverity > 0 && decorationSeverity <= 2) {
			Image[] images = decoratedImageCache.get(image);

			if (images == null) {
				images = new Image[2];
				decoratedImageCache.put(image, images);
			}

			// Converts the severity to a slot index. After this step 1 means error, so severity 2
			// gets the error overlay and severity 1 the warning overlay, matching the documented
			// mapping.
			decorationSeverity--;
			Image decorated = images[decorationSeverity];

			if (decorated == null) {
				decorated = new DecorationOverlayIcon(image, decorationSeverity == 1 ? ImageRegistry.getInstance().idErrorDecoration : ImageRegistry.getInstance().idWarningDecoration, IDecoration.BOTTOM_LEFT).createImage();

				if (decorated != null) {
					// The composite is created directly instead of through imageCache, so it is
					// recorded here to be disposed with the others.
					disposableImages.add(decorated);
				}

				images[decorationSeverity] = decorated;
			}

			return decorated;

		} else {
			return image;
		}
	}

	@SuppressWarnings("unchecked")
	public Image getImage(GProp<?> prop) {
		// Uses the runtime class of the property, so a subclass gets its own registry image or the
		// fallback.
		return prop != null ? getImage((Class<? extends GProp<?>>) prop.getClass()) : null;
	}

	public <GPROP extends GProp<?> > Image getImage(Class<GPROP> propClass) {
		Image image = propertyImageCache.get(propClass);

		if (image == null) {
			ImageDescriptor descriptor = ImageRegistry.getInstance().get(propClass);

			if (descriptor == null) {
				// A property class with no registered descriptor gets the generic property image.
				// That choice is cached too, so the registry is asked only once per class.
				image = imageCNProperty;

			} else {
				image = getImage(descriptor);
			}

			// A null result is not cached, so a later call retries the lookup.
			if (image != null) {
				propertyImageCache.put(propClass, image);
			}
		}

		return image;
	}

	public Image getImage(DesignerProp designerProp) {
		return getImage(designerProp.getPropCnr());
	}

	public Image getErrorImage(IPropErrorItem errorItem) {
		return getErrorImage(errorItem.getSeverity());
	}

	/**
	 * Maps 0 to info, 1 to warning and 2 to error. Any other value yields null.
	 */
	public Image getErrorImage(int severity) {
		switch (severity) {
		default: return null;
		case 0: return imageInfo;
		case 1: return imageWarning;
		case 2: return imageError;
		}
	}

	public Image getErrorImageDecoration(int severity) {
		switch (severity) {
		default: return null;
		case 1: return imageWarningDecoration;
		case 2: return imageErrorDecoration;
		}
	}

	/**
	 * Workbench shared images go through getImage(descriptor), so they also end up in imageCache
	 * and are disposed with it. The name-keyed map only skips the repeated registry lookup.
	 */
	public Image getWorkBenchImage(String name) {
		Image image = workbenchImageCache.get(name);

		if (image == null) {
			image = getImage(ImageRegistry.getInstance().getWorkbenchShared(name));

			if (image != null) {
				workbenchImageCache.put(name, image);
			}
		}

		return image;
	}

	public void loadWorkBenchImages(ToolItem toolItem, String imageName) {
		loadWorkBenchImages(toolItem, imageName, null);
	}

	/**
	 * Despite the name, this sets the solid header background color of the current palette.
	 */
	public void applyHeaderGradient(Composite composite) {
		composite.setBackground(headerBackground);
	}

	public void center(Shell shell, int newWidth, int newHeight){
		center(shell, (String) null, (String) null, newWidth, newHeight);
	}
	public void center(Shell shell, String iconName, int newWidth, int newHeight){
		center(shell, (String) null, iconName, newWidth, newHeight);
	}
	public void center(Shell shell, Class<?> dialogClass, int newWidth, int newHeight){
		center(shell, dialogClass, null, newWidth, newHeight);
	}
	public void center(Shell shell, Class<?> dialogClass, String iconName, int newWidth, int newHeight){
		center(shell, dialogClass != null ? dialogClass.getName() : null, iconName, newWidth, newHeight);
	}
	/**
	 * Optionally registers the shell for saved bounds under boundsKey. It sets the icon only if
	 * the shell has none, resizes, and finally centers through Activator.
	 */
	public void center(Shell shell, String boundsKey, String iconName, int newWidth, int newHeight){
		if (boundsKey != null){
			WorkspaceProperties.registerDialogBounds(boundsKey, shell);
		}

		if (iconName != null && shell.getImage() == null) {
			shell.setImage(getImage(iconName));
		}

		// Either dimension at 0 leaves the size alone. A positive value is scaled through cx/cy,
		// and a negative value is taken as absolute pixels. Both results are clamped to the
		// display. For example, width 400 with lineHeight 20 gives (8000 + 8) / 16 = 500, and
		// width -500 gives 500 pixels.
		if (newWidth != 0 && newHeight != 0){
			Rectangle rectangle = shell.getDisplay().getBounds();
			shell.setSize(Math.min(rectangle.width, newWidth > 0 ? cx(newWidth) : -newWidth), Math.min(rectangle.height, newHeight > 0 ? cy(newHeight) : -newHeight));
		}

		Activator.centerDialog(shell);
	}

	public int cx(int valueX){
		// Scales by lineHeight/16 with rounding. With lineHeight 17, cx(20) = (340 + 8) / 16 = 21.
		// At the minimum lineHeight of 16 the value is unchanged, and when SWT auto-scales it is
		// returned as is.
		return autoScaled ? valueX : (valueX * lineHeight + 8) / 16;
	}

	public int cy(int valueY){
		return autoScaled ? valueY : (valueY * lineHeight + 8) / 16;
	}

	/**
	 * Caches cx(2) on first use. lineHeight is fixed after construction, so the cached value never
	 * goes stale. The other sN methods follow the same pattern.
	 */
	public int s2(){
		int size;

		if (scaledSize2Cache > 0){
			size = scaledSize2Cache;
		}else{
			scaledSize2Cache = size = cx(2);
		}
		return size;
	}

	public int s4(){
		int size;

		if (scaledSize4Cache > 0){
			size = scaledSize4Cache;
		}else{
			scaledSize4Cache = size = cx(4);
		}
		return size;
	}

	public int s5(){
		int size;

		if (scaledSize5Cache > 0){
			size = scaledSize5Cache;
		}else{
			scaledSize5Cache = size = cx(5);
		}
		return size;
	}

	public int s8(){
		int size;

		if (scaledSize8Cache > 0){
			size = scaledSize8Cache;
		}else{
			scaledSize8Cache = size = cx(8);
		}
		return size;
	}

	public int s10(){
		int size;

		if (scaledSize10Cache > 0){
			size = scaledSize10Cache;
		}else{
			scaledSize10Cache = size = cx(10);
		}
		return size;
	}

	public int s15(){
		int size;

		if (scaledSize15Cache > 0){
			size = scaledSize15Cache;
		}else{
			scaledSize15Cache = size = cx(15);
		}
		return size;
	}

	public int s20(){
		int size;

		if (scaledSize20Cache > 0){
			size = scaledSize20Cache;
		}else{
			scaledSize20Cache = size = cx(20);
		}
		return size;
	}

	/**
	 * Row height for property entries: the font height clamped to at least 15, plus one pixel.
	 */
	public int cyProperty(){
		return lineHeight;
	}

	public Font getNormalFont() {
		return normalFont;
	}

	public Font getHeadingFont() {
		return headingFont;
	}

	/**
	 * Derived from the first FontData of the dialog font, with its style replaced by bold. It is
	 * registered in fontCache so disposeResources disposes it, while the dialog font itself is
	 * never put there.
	 */
	public Font getBoldFont(){
		if (boldFont == null){
			Font font = getNormalFont();
			FontData fontData = font.getFontData()[0];
			fontData.setStyle(SWT.BOLD);
			boldFont = new Font(font.getDevice(), fontData);
			fontCache.put("BOLD", boldFont); //$NON-NLS-1$
		}
		return boldFont;
	}

	/**
	 * Built and registered the same way as the bold font, but with the italic style.
	 */
	public Font getItalicFont(){
		if (italicFont == null){
			Font font = getNormalFont();
			FontData fontData = font.getFontData()[0];
			fontData.setStyle(SWT.ITALIC);
			italicFont = new Font(font.getDevice(), fontData);
			fontCache.put("ITALIC", italicFont); //$NON-NLS-1$
		}
		return italicFont;
	}

	public Font getFixedFont() {
		if (fixedFont == null) {
			// The JFace text font is shared with JFace and is not stored in fontCache, so it is
			// not disposed here.
			fixedFont = JFaceResources.getTextFont();
		}
		return fixedFont;
	}

	public void loadWorkBenchImages(ToolItem toolItem, String imageName, String disabledImageName) {
		toolItem.setImage(getWorkBenchImage(imageName));
		// Without an explicit disabled name, this looks for imageName + "_DISABLED". The disabled
		// image is set only when one is found, so the tool item keeps its default disabled
		// rendering otherwise.
		Image disabledImage = getWorkBenchImage(disabledImageName != null ? disabledImageName : imageName + "_DISABLED"); //$NON-NLS-1$
		if (disabledImage != null){
			toolItem.setDisabledImage(disabledImage);
		}
	}

	/**
	 * Builds a top-right "new" overlay descriptor once per base image and reuses it. That reuse
	 * makes getNewImage hit the same imageCache entry on later calls.
	 */
	public ImageDescriptor getNewImageDescriptor(Image image) {
		ImageDescriptor descriptor = null;

		if (image != null) {
			descriptor = newImageDescriptorCache.get(image);

			if (descriptor == null) {
				descriptor = new DecorationOverlayIcon(image, ImageRegistry.getInstance().idNewDecoration, IDecoration.TOP_RIGHT);
				newImageDescriptorCache.put(image, descriptor);
			}
		}

		return descriptor;
	}

	public Image getNewImage(Image image) {
		return getImage(getNewImageDescriptor(image));
	}

	/**
	 * Layers the "new" overlay image on top of the wizard overlay image, using the underlay
	 * position. The result is created through imageCache, so it is disposed with it, and it is
	 * cached by base image here.
	 */
	public Image getWizardImage(Image image) {
		Image decorated = wizardImageCache.get(image);

		if (decorated == null) {
			decorated = getImage(new DecorationOverlayIcon(getImage("wizard_overlay.gif"), getNewImageDescriptor(image), IDecoration.UNDERLAY)); //$NON-NLS-1$
			wizardImageCache.put(image, decorated);
		}

		return decorated;
	}

	/**
	 * Disposes only what this instance created: cached colors, fonts, descriptor images and
	 * decorated images. The other maps only point into these and are not cleared. System colors
	 * and JFace fonts are left untouched.
	 */
	private void disposeResources() {
		for (Color color : colorCache.values()) {
			color.dispose();
		}

		colorCache.clear();

		for (Font font : fontCache.values()) {
			font.dispose();
		}

		fontCache.clear();

		for (Image image : imageCache.values()) {
			image.dispose();
		}

		imageCache.clear();

		for (Image image : disposableImages) {
			image.dispose();
		}

		disposableImages.clear();
	}

	// The names are stored in the preference store, therefore do not change them
	public enum Theme {
		/**
		 * Any theme other than DARK takes the system-color branch of applyThemeColors.
		 */
		LIGHT,
		DARK
	}
}
