/*
 * Edits one image definition, showing its structure tree with a property editor below it on the
 * left and a preview on the right. The kind code set in initEditor picks the mode. SVG and font
 * icon definitions render into an embedded browser through evaluate calls, and each part of the
 * page is resent only when it differs from the last value sent. Fixed, location and large image
 * definitions build ImageGroupPanel controls inside a scrolled composite. Property changes queue
 * one asynchronous refreshView at a time, and a refresh rebuilds the preview controls only when
 * sameItems finds that the entry list changed. ImageInfo objects grabbed during a refresh are
 * tracked, then either released or moved to a retained list that is released on the next rebuild
 * and on dispose.
 */
package com.zaltenex.image;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CollapseAllAction;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.ExpandAllAction;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.image.prop.EditorFontIconDefinition;
import com.zaltenex.image.prop.EditorFontIconsDefinition;
import com.zaltenex.image.prop.EditorImageDefinition;
import com.zaltenex.image.prop.EditorImageLocation;
import com.zaltenex.image.prop.EditorImageResolution;
import com.zaltenex.image.prop.EditorImageStyle;
import com.zaltenex.image.prop.EditorImageStyleLocation;
import com.zaltenex.image.prop.EditorImageStylesResolution;
import com.zaltenex.image.prop.EditorImagesDefinition;
import com.zaltenex.image.prop.EditorImagesResolution;
import com.zaltenex.image.prop.EditorImagesStyle;
import com.zaltenex.image.prop.EditorSVGDefinition;
import com.zaltenex.image.prop.EditorStyledImageDefinition;
import com.zaltenex.image.prop.IEditorImage;
import com.zaltenex.image.prop.IImagesBase;
import com.zaltenex.image.prop.ILastVerified;
import com.zaltenex.image.prop.IStyledImageBase;
import com.zaltenex.image.prop.ImageDesignerProp;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.Utilities;
import com.galvedor.event.GEvent;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.image.AbstractImageDefinition;
import com.galvedor.prop.image.AbstractImageResolution;
import com.galvedor.prop.image.IImageStyle;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PartInitException;

/**
 * Also acts as the ILayoutListener, whose onLayout reflows the image panels to the visible width
 * of the scrolled area.
 */
public class ImageDefinitionEditor extends PropEditorPart implements ILayoutListener
{
	public static final String ID = ImageDefinitionEditor.class.getName();

	private FilteredCommonViewer viewer;
	private IzFilter filter;
	private AbstractImageDefinition definition;
	private Composite contentComposite;
	private ScrolledComposite scrolledComposite;
	private PropertyEditor propertyEditor;

	private PartAction newStyleAction;
	private PartAction newResolutionAction;
	private PartAction newLocationAction;

	private TreeColumn fileNameColumn;
	private TreeColumn sizeColumn;
	private TreeColumn matchColumn;

	private ToolItem zoomInItem;
	private ToolItem zoomOutItem;

	private Tree tree;
	private int fileNameColumnWidth;
	private int sizeColumnWidth;
	private int matchColumnWidth;

	private ArrayList<Object> currentItems;

	private IzMenu menu;
	private IzMenu resolutionMenu;

	// Browser for the font icon and SVG previews
	private Browser browser;
	/**
	 * Mode code fixed in initEditor: -2 SVG, -1 font icons, 0 fixed image, 2 large image, and 1
	 * for any other definition, which is handled as a location image. Almost every method branches
	 * on it, so the browser fields are used only for negative values and the scrolled composite
	 * fields only for 0 to 2.
	 */
	private int kind;

	// Font icon sizes in pixels used when zooming
	private static final int[] zoomLevels =
	{ 8, 10, 12, 14, 16, 20, 24, 32, 40, 48, 64, 80, 96, 128, 192, 204, 256, 384, 512, Integer.MAX_VALUE };

	/**
	 * Set while a refreshRunnable is queued, so a burst of property changes causes a single
	 * refresh.
	 */
	private boolean refreshPending;
	/**
	 * Clears the pending flag before refreshing, so a change that arrives during refreshView
	 * queues a new refresh instead of being dropped. It skips the refresh once the editor is
	 * disposed, because the runnable may run after the part closed.
	 */
	private final Runnable refreshRunnable = () ->
	{
		synchronized(this)
		{
			refreshPending = false;
		}
		if(!isDisposed()) refreshView();
	};
	/**
	 * Infos backing the preview controls shown now; they stay unreleased until the next rebuild or
	 * dispose.
	 */
	private final ArrayList<ImageInfo> retainedInfos = new ArrayList<>();
	/**
	 * Infos grabbed by grabInfo during the refresh in progress. Each refresh must empty this list
	 * through releaseTracked or moveTrackedToRetained before the next one starts, which
	 * assertNoTrackedAssets checks.
	 */
	private final ArrayList<ImageInfo> trackedInfos = new ArrayList<>();

	/**
	 * Integer magnification for the bitmap kinds, kept between 1 and 10 by applyZoomStep and
	 * pushed to IZoomCapable composites.
	 */
	private int zoom = 1;

	// Font Icons
	private int fontSizePX = 32;
	/**
	 * Created on the first loadPage call; while it is non-null the JavaScript callbacks are
	 * already registered on the browser and are not added again.
	 */
	private BrowserFunction initFunction;
	/**
	 * -1 before any font icon page was requested, 0 while the overview page of all icons is
	 * loaded, 1 while the page for a single icon is loaded. A change of state reloads the page and
	 * clears the caches of values sent.
	 */
	private int fontIconState = -1;
	/**
	 * The last* fields below cache what was last sent to the page; null forces the next update to
	 * resend that part.
	 */
	private String lastFontSize;
	private String lastFontFaceCSS;
	private String lastDefaultCSS;
	private String lastIconsHtml;
	private String lastIconName;
	private String lastStateContent;
	private String lastRtlContent;
	private String lastSelectContent;
	private String lastPreviewsContent;
	private String[] lastStatesCSS;
	/**
	 * False between loadPage and the page calling onJSInitialized; updateFontIconView does nothing
	 * in that window so no script runs against a page that is still loading.
	 */
	private boolean pageLoaded;
	/**
	 * Bit set of preview styles toggled from the page. The switch in updateFontIconView reads bit
	 * value 1 as RTL and bit value 8 as Select.
	 */
	private int styleFlags;
	/**
	 * Starts at 0, and the single-icon page resets it to -1 so the first update always sends
	 * setStyles.
	 */
	private int lastStyleFlags;

	// SVG
	private String lastSVG;
	/**
	 * Registered once on the first updateSvgView call; that call also loads the SVG page.
	 */
	private BrowserFunction svgInitFunction;
	/**
	 * Starts at -1 so the first comparison in updateSvgView differs from any real width, including
	 * 0, and the SVG is always sent once.
	 */
	private double lastSvgWidth = -1;
	private double lastSvgHeight;
	private String lastReferencePropName;
	/**
	 * Set when the SVG page reports onJSInitialized; until then updateSvgView only returns.
	 */
	private boolean svgReady;
	/**
	 * Current SVG preview scale, 1.0 meaning 100 %, stepped by zoomSvg between 0.1 and 10.
	 */
	private double zoomScale;
	/**
	 * Last scale sent to the page with setScale; compared so an unchanged scale is not resent.
	 */
	private double lastZoomScale;

	/**
	 * Tells the base part which container class this editor accepts.
	 */
	public ImageDefinitionEditor()
	{
		super(AbstractImageDefinition.class);
	}

	@Override
	protected void initEditor(PropCnr propCnr) throws PartInitException
	{
		// The cast relies on the base part passing only containers of the class given to the
		// constructor.
		definition = (AbstractImageDefinition)propCnr;
		// Tests run in order and the first match wins, so the SVG and font icon checks take
		// precedence over the image definition checks. Anything that matches none of the four
		// classes becomes 1.
		kind = definition instanceof EditorSVGDefinition ? -2
			: definition instanceof EditorFontIconsDefinition ? -1
				: definition instanceof EditorImageDefinition ? 0 //
					: definition instanceof EditorImagesDefinition ? 2 : 1;
	}

	@Override
	public void onClose()
	{
		// The viewer state is only written back when the file still exists and the tree was built;
		// an editor that failed before createEditorComposite has no viewer.
		if(fileResource != null && fileResource.isAccessible() && viewer != null)
		{
			PropHelper.saveViewer(fileResource, viewer);
		}
	}

	@Override
	protected void restoreMemento()
	{
		// A missing key keeps the field default. A column width left at 0 makes createFilterBar
		// use its default column weights instead of a stored width.
		if(restoreMemento != null)
		{
			Integer memZoom = restoreMemento.getInteger("zoom");
			if(memZoom != null) zoom = memZoom;
			Integer memPxSize = restoreMemento.getInteger("fontSizePX");
			if(memPxSize != null) fontSizePX = memPxSize;
			IMemento widths = restoreMemento.getChild("widths");
			if(widths != null)
			{
				Integer widthCol1 = widths.getInteger("col1");
				if(widthCol1 != null) fileNameColumnWidth = widthCol1;
				Integer widthCol2 = widths.getInteger("col2");
				if(widthCol2 != null) sizeColumnWidth = widthCol2;
				Integer widthCol3 = widths.getInteger("col3");
				if(widthCol3 != null) matchColumnWidth = widthCol3;
			}
		}
	}

	@Override
	protected void saveStateImpl(IMemento memento)
	{
		PropHelper.saveViewer(memento, "treeSelection", viewer);
		// Font icon editors have no zoom factor and no tree columns, so only the pixel size is
		// stored. Every other kind creates all three columns in createFilterBar, so reading their
		// widths here is valid.
		if(kind == -1) memento.putInteger("fontSizePX", fontSizePX);
		else
		{
			memento.putInteger("zoom", zoom);
			IMemento widths = memento.createChild("widths");
			widths.putInteger("col1", fileNameColumn.getWidth());
			widths.putInteger("col2", sizeColumn.getWidth());
			widths.putInteger("col3", matchColumn.getWidth());
		}
	}

	@Override
	public void dispose()
	{
		// Retained infos are released before the base dispose, because the controls that used them
		// go away with the part.
		releaseRetained();
		super.dispose();
	}

	@Override
	public void onLayout()
	{
		// Only the bitmap kinds create scrolledComposite, so this callback is meant for kinds 0 to
		// 2.
		layoutContent(scrolledComposite.getClientArea().width, true);
	}

	private Point layoutContent(int width, boolean apply)
	{
		// A zero width happens before the first real layout; returning null skips work that would
		// lay every panel out into no columns.
		if(width == 0) return null;
		// Each panel first recomputes its column count for the width, then the whole tree is laid
		// out and measured. With apply false the size is only returned, for the setBounds and
		// setSize overrides that pass it on themselves.
		for(Control control : contentComposite.getChildren())
		{
			if(control instanceof ImageGroupPanel)
			{
				ImageGroupPanel container = (ImageGroupPanel)control;
				container.relayoutColumns(width);
			}
		}

		contentComposite.layout(true, true);
		Point computeSize = contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		if(apply) contentComposite.setSize(computeSize);
		return computeSize;
	}

	@Override
	protected void performPrint()
	{
	}

	private void createActions()
	{
		// The browser kinds have no structure actions, so all three action fields stay null for
		// them.
		if(kind == -2 || kind == -1) return;

		// The style action exists only for image and images definitions and the location action
		// only for images and styled image definitions; callers check these fields for null.
		if(definition instanceof EditorImageDefinition || definition instanceof EditorImagesDefinition)
		{
			newStyleAction = new PartAction(this, "New Image Style...", "Adds a new Image Style",
				ir.get("new_image_style.gif"), ir.get("new_image_style_disabled.gif")).with(this::addImageStyle);
		}

		if(definition instanceof EditorImagesDefinition || definition instanceof EditorStyledImageDefinition)
		{
			newLocationAction = new PartAction(this, "New Image from Location...",
				"Adds a new Image from a Location in the large multiple-image",
				ir.get("new_image_location.gif"), ir.get("new_image_location_disabled.gif")).with(this::addImageLocation);
		}

		// Every bitmap kind gets the resolution action, which is why updateStatesEx and
		// fillToolBars use it without a null check.
		newResolutionAction = new PartAction(this, "New Image Resolution...",
			"Adds a new Image Resolution for images on high-resolution screens",
			ir.get("new_image_resolution.gif"), ir.get("new_image_resolution_disabled.gif")).with(this::addImageResolution);
	}

	@Override
	protected void updateStatesEx()
	{
		// The browser kinds have no actions to enable; selection changes instead refresh the
		// browser page.
		if(kind == -2)
		{
			updateSvgView();
			return;
		}
		if(kind == -1)
		{
			updateFontIconView();
			return;
		}

		// Update if we can create an Image Style, Location or Resolution
		GProp[] tmpProps = Activator.getSelectedGProps(viewer.getSelection());

		// Each counter counts the selected items that could take the new child; an action is
		// enabled only when its count ends at exactly 1. For kind 0, one selected
		// EditorImageDefinition gives style 1 and resolution 1, so both are enabled, while that
		// definition together with a resolution gives style 2 and disables the style action.
		int newStyle = 0;
		int newResolution = 0;
		int newLocation = 0;

		switch(kind)
		{
		case 0: // Images
			// New Style valid when selecting a single Image Definition or a single Image Resolution.
			// New Resolution valid when selecting a single Image Definition.
			for(GProp prop : tmpProps)
			{
				if(prop instanceof EditorImageDefinition)
				{
					newStyle++;
					newResolution++;
				}
				else if(prop instanceof EditorImageStyle)
				{ // style <- not allowed
					// Any selected style disables both actions, and the break stops later items
					// from counting again.
					newStyle = newResolution = 0;
					break;
				}
				else if(prop instanceof EditorImageResolution)
				{ // resolution
					newStyle++;
				}
			}
			break;

		case 1: // Location Images
			// New Location and New Resolution valid when selecting a single Location Image.
			for(GProp prop : tmpProps)
			{
				if(prop instanceof EditorStyledImageDefinition)
				{
					newLocation++;
					newResolution++;
				}
				else if(prop instanceof EditorImageStyleLocation)
				{ // style location
					// A selected style location disables both actions, while a selected style
					// resolution below only disables New Location and keeps the resolution count.
					newResolution = newLocation = 0;
					break;
				}
				else if(prop instanceof EditorImageStylesResolution)
				{ // style resolution
					newLocation = 0;
					break;
				}
			}
			break;

		case 2: // Large Images
			// New Location and New Resolution valid when selecting a single Images definition.
			// New Style valid when selecting a single Images definition or a single Images Resolution.
			for(GProp prop : tmpProps)
			{
				if(prop instanceof EditorImagesDefinition)
				{
					newLocation++;
					newStyle++;
					newResolution++;
				}
				else if(prop instanceof EditorImageLocation)
				{ // location
					newResolution = newLocation = newStyle = 0;
					break;
				}
				else if(prop instanceof EditorImagesResolution)
				{
					newStyle++;
					// MIN_VALUE instead of 0 keeps the location count from ever reaching 1 again:
					// a later selected images definition only adds 1 to it, and no break happens
					// here.
					newLocation = Integer.MIN_VALUE;
				}
				else if(prop instanceof EditorImagesStyle)
				{ // style
					newLocation = 0;
					break;
				}
			}
			break;
		}
		// The location and style actions can be null for some kinds, while the resolution action
		// exists for every kind that reaches this line.
		if(newLocationAction != null) newLocationAction.setEnabled(newLocation == 1);
		if(newStyleAction != null) newStyleAction.setEnabled(newStyle == 1);
		newResolutionAction.setEnabled(newResolution == 1);
	}

	private void fillToolBars()
	{
		// The kind 1 branch skips the style button and kind 0 skips the location button, since
		// createActions builds the style action only for image or images definitions and the
		// location action only for images or styled image definitions.
		if(kind != -2 && kind != -1)
		{
			addToolbarSeparator();
			if(kind != 1) addToolbarPushButton(newStyleAction);
			if(kind != 0) addToolbarPushButton(newLocationAction);
			addToolbarPushButton(newResolutionAction);
		}

		addToolbarSeparator();

		addToolbar2Separator();
		// The zoom buttons exist for every kind; applyZoomStep routes the step to the SVG scale,
		// the font pixel size or the bitmap zoom factor.
		zoomInItem = addToolbar2PushButton("Zoom in", appUI.getImage("zoom-in.png"), e -> applyZoomStep(1));
		zoomOutItem = addToolbar2PushButton("Zoom out", appUI.getImage("zoom-out.png"), e -> applyZoomStep(-1));
		addToolbar2Separator();
		addToolbar2PushButton(kind == -1 ? "Zoom reset, 32px" : "Zoom reset, 100 %", appUI.getImage("zoom-reset.png"), e -> applyZoomStep(0));
		zoomInItem.setDisabledImage(appUI.getImage("zoom-in-disabled.png"));
		zoomOutItem.setDisabledImage(appUI.getImage("zoom-out-disabled.png"));
	}

	private void applyZoomStep(int step)
	{
		// Step is +1 for zoom in, -1 for zoom out and 0 for reset.
		if(kind == -2)
		{
			zoomSvg(step);
			return;
		}

		if(kind == -1)
		{
			// Reset is 32px
			if(step != 0)
			{
				// Finds the bracket i where zoomLevels[i] is at most fontSizePX and zoomLevels[i +
				// 1] is above it, scanning down from the second-to-last entry; the trailing
				// MAX_VALUE closes the top bracket. From 32px, i is 7, so +1 gives 40 and -1 gives
				// 24. At 512, +1 lands on MAX_VALUE and is capped back to 512. A size below 8 has
				// no bracket and falls back to 20.
				for(int i = zoomLevels.length - 1;;)
				{
					if(--i < 0)
					{
						fontSizePX = 20;
						break;
					}
					if(fontSizePX >= zoomLevels[i] && fontSizePX < zoomLevels[i + 1])
					{
						fontSizePX = Math.min(zoomLevels[Math.max(0, i + step)], 512);
						break;
					}
				}
			}
			else fontSizePX = 32;
			// Buttons are enabled from the resulting size, so zoom in greys out at 512px and zoom
			// out at 8px.
			zoomInItem.setEnabled(fontSizePX < 512);
			zoomOutItem.setEnabled(fontSizePX > 8);
			updateFontIconView();
			return;
		}

		// Adjust the new zoom levels
		if(step == 0 && zoom > 1) setZoomLevel(1);
		else if(step < 0 && zoom > 1) setZoomLevel(zoom - 1);
		else if(step > 0 && zoom < 10) setZoomLevel(zoom + 1);
		// Zoom is clamped to 1 to 10 by the guards above, and the buttons mirror those limits.
		zoomInItem.setEnabled(zoom < 10);
		zoomOutItem.setEnabled(zoom > 1);
	}

	private void setZoomLevel(int newZoom)
	{
		zoom = newZoom;
		// The new factor must reach every zoomable composite before onLayout measures them, or the
		// content would be sized for the old factor.
		applyZoomTo(contentComposite);
		onLayout();
	}

	private void applyZoomTo(Composite composite)
	{
		// The browser kinds have no zoomable composites and no contentComposite.
		if(kind == -2 || kind == -1) return;

		if(composite instanceof IZoomCapable)
		{
			IZoomCapable zoomable = (IZoomCapable)composite;
			zoomable.setZoom(zoom);
		}
		for(Control control : composite.getChildren())
		{
			// Recurses depth-first, so zoomable composites nested at any depth inside panels are
			// reached.
			if(control instanceof Composite) applyZoomTo((Composite)control);
		}
	}

	@Override
	protected void createEditorComposite(Composite composite)
	{
		// Actions must exist before the toolbars and the filter bar are built, because both read
		// the action fields.
		createActions();
		fillToolBars();

		composite.setLayout(new FillLayout());

		// Sash Structure | Content
		SashForm sashBody = new SashForm(composite, SWT.HORIZONTAL | SWT.SMOOTH);

		// The left side of the horizontal sash holds the tree above the property editor, with a
		// vertical line to its right.
		Composite panelComposite = new Composite(sashBody, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		panelComposite.setLayout(layout);

		// Sash Structure / Property
		SashForm sash = new SashForm(panelComposite, SWT.VERTICAL | SWT.SMOOTH);
		sash.setBackground(ApplicationUI.getInstance().widgetBackground);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Vertikal separator line
		LineWidget verticalLine = new LineWidget(panelComposite, false, SWT.NONE, -1);
		verticalLine.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));

		// Structure
		layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		Composite structureComposite = new Composite(sash, SWT.NONE);
		structureComposite.setLayout(layout);
		createFilterBar(structureComposite);
		LineWidget line = new LineWidget(structureComposite, true, SWT.NONE, -1);
		line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Property editor
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		Composite propertyComposite = new Composite(sash, SWT.NONE);
		propertyComposite.setLayout(layout);
		line = new LineWidget(propertyComposite, true, SWT.NONE, -1);
		line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite editComposite = new Composite(propertyComposite, SWT.NONE);
		editComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		editComposite.setLayout(new FillLayout());

		try
		{
			// The property editor is needed for selection handling, so a failure to create it
			// aborts the editor.
			propertyEditor = new PropertyEditor(this, editComposite, Activator.setupImage, true);
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			throw new InternalError("Cannot create properties", e1);
		}
		sash.setWeights(new int[] { 5, 5 });

		// The Zoomable image area margin around the borders
		Composite container = new Composite(sashBody, SWT.NONE);
		container.setBackground(appUI.widgetBackground);
		layout = new GridLayout(2, false);
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);

		// Vertikal separator line for the content
		verticalLine = new LineWidget(container, false, SWT.NONE, -1);
		verticalLine.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));

		// The Zoomable image area without borders
		if(kind == -1 || kind == -2)
		{
			// The browser stays hidden until its page reports that it is initialized, so a
			// half-loaded page is never shown.
			browser = SWTHelper.createBrowser(container, appUI.widgetBackground);
			browser.setVisible(false);
			browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			sashBody.setWeights(new int[] { 2, 4 });
		}
		else
		{
			// When the visible width changes, the content is reflowed to the new width before the
			// scrolled area takes its bounds. lastWidth starts at -1 so the first positive width
			// always triggers a reflow.
			scrolledComposite = new ScrolledComposite(container, SWT.V_SCROLL | SWT.H_SCROLL)
			{
				private int lastWidth = -1;

				@Override
				public void setBounds(int x, int y, int width, int height)
				{
					if(width > 0 && lastWidth != width)
					{
						lastWidth = width;
						layoutContent(lastWidth, true);
					}
					super.setBounds(x, y, width, height);
				}

				@Override
				public void setSize(int width, int height)
				{
					if(width > 0 && lastWidth != width)
					{
						lastWidth = width;
						layoutContent(lastWidth, true);
					}
					super.setSize(width, height);
				}
			};
			scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			// On a new width the requested size is replaced by the size the content needs at that
			// width, as measured by layoutContent without applying it.
			contentComposite = new Composite(scrolledComposite, SWT.NONE)
			{
				private int lastWidth = -1;

				@Override
				public void setBounds(int x, int y, int width, int height)
				{
					if(width > 0 && lastWidth != width)
					{
						lastWidth = width;
						Point size = layoutContent(lastWidth, false);
						width = size.x;
						height = size.y;
					}
					super.setBounds(x, y, width, height);
				}

				@Override
				public void setSize(int width, int height)
				{
					if(width > 0 && lastWidth != width)
					{
						lastWidth = width;
						Point size = layoutContent(lastWidth, false);
						width = size.x;
						height = size.y;
					}
					super.setSize(width, height);
				}
			};
			scrolledComposite.setContent(contentComposite);
			sashBody.setWeights(new int[] { 4, 5 });
		}

		// The saved tree selection is restored before the first refresh, so the preview starts
		// with what was selected when the editor was last saved.
		PropHelper.restoreTree(fileResource, restoreMemento, "treeSelection", viewer, definition);
		refreshView();
		// Posted so it runs after the restore has taken effect; the root definition is selected
		// only when nothing was restored.
		container.getDisplay().asyncExec(() ->
		{
			if(!isDisposed() && viewer.getSelection().isEmpty()) viewer.setSelection(new StructuredSelection(((IPropDesigner)definition).getDesigner()));
		});
	}

	@Override
	protected void onEditedPropertyChangedForVerify(GEvent evt)
	{
		// Many property edits can arrive in one burst; only the first queues refreshRunnable, and
		// the rest are dropped until that runnable clears the flag.
		synchronized(refreshRunnable)
		{
			if(refreshPending) return;
			refreshPending = true;
			Display.getDefault().asyncExec(refreshRunnable);
		}
	}

	private void createFilterBar(Composite composite)
	{
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The header height follows the application property row height plus 6 pixels.
		gridData.heightHint = appUI.cyProperty() + 6;
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 2;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 5;
		CLabel label = new CLabel(composite, SWT.NONE);
		label.setLayoutData(gridData);
		label.setLayout(layout);

		CLabel menuLabel = new CLabel(label, SWT.NONE);
		menuLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		menuLabel.setImage(appUI.getImage("image_structure.gif"));
		menuLabel.setText("Structure      "); // Padding
		menuLabel.setToolTipText("Right-click to show the Structure context menu");
		appUI.applyHeaderGradient(label);
		appUI.applyHeaderGradient(menuLabel);
		// The header label's menu carries the expand all and collapse all actions, added after the
		// viewer exists.
		IzMenu labelMenu = new IzMenu(menuLabel);
		labelMenu.setMenu(menuLabel, false);

		filter = new IzFilter(label);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		LineWidget line = new LineWidget(composite, true, SWT.NONE, -1);
		line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The same actions the toolbar shows are prepended to the tree context menu by the
		// contributor below.
		ArrayList<Object> actionsList = new ArrayList<>();
		if(kind != -2 && kind != -1)
		{
			if(definition instanceof EditorImageDefinition || definition instanceof EditorImagesDefinition) actionsList.add(newStyleAction);
			if(definition instanceof EditorImagesDefinition || definition instanceof EditorStyledImageDefinition) actionsList.add(newLocationAction);
			actionsList.add(newResolutionAction);
		}

		composite = new Composite(composite, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		viewer = createFilteredCommonViewer(composite, filter);
		tree = viewer.getTree();
		// For font icons the filter text also narrows the icons drawn in the browser, because
		// updateFontIconView reads that text when it builds the icon list.
		if(kind == -1) filter.setListener(s ->
		{
			viewer.getFilterInstance().onFilter(s);
			updateFontIconView();
		});

		getMultiSelectionProvider().setDefaultProvider(viewer);
		ViewerToolTipSupport.enableFor(viewer);
		// The contributor prepends the structure actions to the context menu built for the tree.
		registerViewer(viewer, 0, new ContextMenuContributorAdapter()
		{
			@Override
			public void prependMenuItems(Viewer selectionProvider, IzMenu manager, DesignerProp selectedObject)
			{
				manager.addItems(actionsList.toArray());
			}
		});

		TreeColumnLayout layout2 = new TreeColumnLayout();
		composite.setLayout(layout2);

		if(kind != -1)
		{
			// File name
			fileNameColumn = new TreeColumn(tree, SWT.NONE);
			fileNameColumn.setText("File name");
			// A stored width above 0 becomes both the initial width and the minimum of the column
			// weight; otherwise fixed default weights apply.
			if(fileNameColumnWidth > 0) fileNameColumn.setWidth(fileNameColumnWidth);
			layout2.setColumnData(fileNameColumn, fileNameColumnWidth > 0 ? new ColumnWeightData(80, fileNameColumnWidth) : new ColumnWeightData(80));

			// Size
			sizeColumn = new TreeColumn(tree, SWT.NONE);
			sizeColumn.setText("Size");
			if(sizeColumnWidth > 0) sizeColumn.setWidth(sizeColumnWidth);
			layout2.setColumnData(sizeColumn, sizeColumnWidth > 0 ? new ColumnWeightData(30, sizeColumnWidth) : new ColumnWeightData(20, 80));

			// Match
			matchColumn = new TreeColumn(tree, SWT.NONE);
			// The match column is shown with the application's type image next to its title.
			matchColumn.setImage(appUI.imageVSType);
			matchColumn.setText("Match");
			if(sizeColumnWidth > 0) matchColumn.setWidth(matchColumnWidth);
			layout2.setColumnData(matchColumn, sizeColumnWidth > 0 ? new ColumnWeightData(30, matchColumnWidth) : new ColumnWeightData(60, 80));
			tree.setHeaderVisible(true);
		}

		labelMenu.add(new ExpandAllAction(this, viewer));
		labelMenu.add(new CollapseAllAction(this, viewer));

		DesignerProp root = ((IPropDesigner)definition).getDesigner();
		viewer.setComparator(new ViewerComparator());

		// The root is added as unfiltered so it stays visible whatever the filter text is, keeping
		// the tree from going empty.
		viewer.getFilterInstance().addUnfiltered(root);
		// The root designer is the only top-level input element, and the whole tree starts
		// expanded.
		viewer.setInput(new Object[] { root });
		viewer.expandAll();
	}

	@Override
	protected void selectionChangedEx(SelectionChangedEvent event)
	{
		// Tell the properties
		propertyEditor.setViewerEditedProperties(viewer);
	}

	@Override
	public boolean doOpen(GProp<?>[] params)
	{
		// The tree gets focus before the properties are selected, so the selection shows as the
		// focused selection.
		viewer.getControl().setFocus();
		PropHelper.selectPropsAndFocusTreeViewer(params, viewer);
		return true;
	}

	@Override
	public boolean doOpen(GProp<?> prop, int idx, String propName)
	{
		// The shared setFocus helper returns a negative value when the property could not be
		// found.
		if(setFocus(definition, viewer, filter, propertyEditor, prop, idx, propName) >= 0) return true;
		return false;
	}

	private void addImageStyle()
	{
		PropCnr cnr = null;
		// The first selected item that can hold a style becomes the parent; without one no dialog
		// is shown.
		for(GProp<?> prop : Activator.getSelectedGProps(viewer.getSelection()))
		{
			if(prop instanceof EditorImageDefinition //
				|| prop instanceof EditorImageResolution //
				|| prop instanceof EditorImagesDefinition //
				|| prop instanceof EditorImagesResolution)
			{
				cnr = (PropCnr)prop;
				break;
			}
		}
		if(cnr == null) return;

		// Select the default image for the new style.
		SelectPropDialog selectPropDialog = new SelectPropDialog(getShell(), //
			"Select default image for the new style", //
			ApplicationUI.getInstance().imageImageDefinition, //
			getModuleModel(), //
			null, //
			new ImageFileFilter(), //
			new Class<?>[] { FilePropCnr.class }, //
			"", //
			-1);
		// A null result means the dialog was cancelled.
		String imageRef = selectPropDialog.open();
		if(imageRef == null) return;

		AssetReference ref = new AssetReference(Atom.get("fileName"), imageRef);
		// A style image must have the same pixel size as the image it styles. The base size comes
		// from the parent when it is ILastVerified, otherwise from the definition. A 32 x 32 base
		// accepts a 32 x 32 image and reports a mismatch for 64 x 64; a base of size 0 cannot be
		// checked.
		String errString = ref.wouldValidate(definition);
		ImageInfo info;
		if(errString == null)
		{
			info = ImageInfo.grab(ref, definition);
			if(info.isValid())
			{
				ILastVerified target = cnr instanceof ILastVerified ? (ILastVerified)cnr : (ILastVerified)definition;
				LastVerified lastVerified = target.getLastVerified();

				int actualWidth = info.getWidth();
				int actualHeight = info.getHeight();
				if(actualWidth != 0 && actualHeight != 0)
				{
					if(lastVerified.width != 0 && lastVerified.height != 0)
					{
						if(lastVerified.width != actualWidth || lastVerified.height != actualHeight)
						{
							errString = "size (" + actualWidth + " x " + actualHeight + ") does not match base image size (" + lastVerified.width + " x " + lastVerified.height + ")";
						}
					}
					else errString = "parent image is not valid (thus the new image size cannot be verified)";
				}
				else errString = "new image is of size zero";
			}
			else errString = info.getError();
			// The info was only needed for the size check and is released on every branch that
			// grabbed it.
			info.release();
		}
		if(errString != null)
		{
			// Any problem is a warning; the user can still add the style, and answering No
			// disposes the unused reference.
			if(Activator.messageBox(getShell(), "Default image for new style", //
				"The selected image for the new style has a problem.\n\nProblem: " + errString + ".\n\nDo you wish to continue?"//
				, SWT.ICON_WARNING | SWT.YES | SWT.NO) != SWT.YES) //
			{
				ref.dispose();
				ref = null;
				return;
			}
		}

		// Make sure id is unique
		Atom id = cnr.createUniqueAtom("");

		// The style type follows the parent: image definitions and image resolutions take
		// EditorImageStyle, images definitions and images resolutions take EditorImagesStyle.
		PropCnr newStyle;
		if(cnr instanceof EditorImageDefinition //
			|| cnr instanceof EditorImageResolution)
		{
			newStyle = new EditorImageStyle(id);
		}
		else newStyle = new EditorImagesStyle(id);
		newStyle.addProp2(ref);

		// The add goes through PropHelper.doAdd; the tree is then refreshed, the parent expanded
		// one level and the new child selected by its id.
		PropHelper.doAdd("Add Image Style", cnr, newStyle, this, false);
		viewer.refresh();
		viewer.expandToLevel(((IPropDesigner)cnr).getDesigner(), 1);
		PropHelper.setSelection(viewer, ((IPropDesigner)cnr.getProp(id)).getDesigner());
	}

	private void addImageLocation()
	{
		// Get the first matching container.
		PropCnr propCnr = null;

		// Unlike the other add actions no image is asked for; the new location only marks a place
		// on the existing large image.
		for(GProp<?> prop : Activator.getSelectedGProps(viewer.getSelection()))
		{
			if(prop instanceof EditorStyledImageDefinition //
				|| prop instanceof EditorImagesDefinition //
				|| prop instanceof EditorImageStylesResolution //
				|| prop instanceof EditorImagesStyle //
				|| prop instanceof EditorImagesResolution)
			{
				propCnr = (PropCnr)prop;
				break;
			}
		}
		if(propCnr == null) return;

		// Make sure id is unique
		Atom id = definition.createUniqueAtom("");

		// Styled image definitions and their resolutions hold style locations, while the images
		// containers hold plain image locations.
		PropCnr newLocation;
		if(propCnr instanceof EditorStyledImageDefinition //
			|| propCnr instanceof EditorImageStylesResolution)
		{
			newLocation = new EditorImageStyleLocation(id);
		}
		else newLocation = new EditorImageLocation(id);

		// The new location is created with an id unique within the definition, added under the
		// first matching parent, then selected in the tree.
		PropHelper.doAdd("Add Image Location", propCnr, newLocation, this, false);
		viewer.refresh();
		viewer.expandToLevel(((IPropDesigner)propCnr).getDesigner(), 1);
		PropHelper.setSelection(viewer, ((IPropDesigner)propCnr.getProp(id)).getDesigner());
	}

	private void addImageResolution()
	{
		// Without a matching selection the resolution is added directly under the definition.
		PropCnr parentCnr = definition;
		for(GProp<?> prop : Activator.getSelectedGProps(viewer.getSelection()))
		{
			if(prop instanceof EditorImageDefinition //
				|| prop instanceof EditorImageStyle //
				|| prop instanceof EditorImagesDefinition //
				|| prop instanceof EditorImagesStyle //
				|| prop instanceof EditorStyledImageDefinition)
			{
				parentCnr = (PropCnr)prop;
				break;
			}
		}

		// Select the default image for the new resolution.
		SelectPropDialog selectPropDialog = new SelectPropDialog(getShell(), //
			"Select default image for new resolution", //
			ApplicationUI.getInstance().imageImageDefinition, //
			getModuleModel(), //
			null, //
			new ImageFileFilter(), //
			new Class<?>[] { FilePropCnr.class }, //
			"", //
			-1);
		// A null result means the dialog was cancelled.
		String imageRef = selectPropDialog.open();
		if(imageRef == null) return;

		AssetReference ref = new AssetReference(Atom.get("fileName"), imageRef);
		// The density is the ratio of the new image size to the base size stored on the
		// definition, rounded to three decimals per axis. A 32 x 24 base with a 64 x 48 image
		// gives 2.0 on both axes. A 48 x 32 image gives 1.5 and 1.333, which is reported, and the
		// stored scale becomes the average 1.4165.
		String errString = ref.wouldValidate(definition);
		double densityScale = 0.0;
		ImageInfo imageInfo;
		if(errString == null)
		{
			imageInfo = ImageInfo.grab(ref, definition);
			if(imageInfo.isValid())
			{
				// Calculate/verify the image density.
				ILastVerified target = (ILastVerified)definition;
				LastVerified lastVerified = target.getLastVerified();

				int actualWidth = imageInfo.getWidth();
				int actualHeight = imageInfo.getHeight();
				if(actualWidth != 0 && actualHeight != 0)
				{
					if(lastVerified.width != 0 && lastVerified.height != 0)
					{
						double horiPixRatio = Math.round(1000.0 * actualWidth / lastVerified.width) / 1000.0;
						double verticPixRatio = Math.round(1000.0 * actualHeight / lastVerified.height) / 1000.0;
						if(horiPixRatio != verticPixRatio) errString = "horizontal device pixel ratio " + horiPixRatio + " is not equal to the vertical device pixel ratio " + verticPixRatio;
						densityScale = (horiPixRatio + verticPixRatio) / 2;
					}
					else errString = "parent image is not valid (thus the new image size cannot be verified)";
				}
				else errString = "image is of size zero";
			}
			else errString = imageInfo.getError();
			imageInfo.release();
		}
		// If any check failed before the ratio was computed, a resolution added after the warning
		// keeps a density of 0.0, which refreshImageView skips when drawing resolutions.
		if(errString != null)
		{
			if(Activator.messageBox(getShell(), "Default image for new resolution",
				"The selected default image for the new resolution has a problem.\n\n" +
					"Problem: " + errString + ".\n\nDo you wish to continue?", //
				SWT.YES | SWT.NO) != SWT.YES) //
			{
				ref.dispose();
				ref = null;
				return;
			}
		}

		// Create image style resolution
		// Make sure id is unique
		Atom id = definition.createUniqueAtom("");

		// The resolution type follows the parent, so each resolution class sits only under the
		// matching definition or style class.
		PropCnr newResolution;
		// The resolution type follows the parent
		if(parentCnr instanceof EditorImageDefinition //
			|| parentCnr instanceof EditorImageStyle) newResolution = new EditorImageResolution(id);
		else if(parentCnr instanceof EditorStyledImageDefinition) newResolution = new EditorImageStylesResolution(id); // Parent is Location Image
		else newResolution = new EditorImagesResolution(id); // Parent is Images
		((AbstractImageResolution)newResolution).addProp2(ref);
		((AbstractImageResolution)newResolution).setDevicePixelRatio(densityScale);

		// The added resolution carries the chosen image reference and the computed device pixel
		// ratio before PropHelper.doAdd stores it.
		PropHelper.doAdd("Add Image Resolution", parentCnr, newResolution, this, false);
		viewer.refresh();
		viewer.expandToLevel(((IPropDesigner)parentCnr).getDesigner(), 1);
		PropHelper.setSelection(viewer, ((IPropDesigner)parentCnr.getProp(id)).getDesigner());
	}

	private void refreshView()
	{
		// Location and large images share refreshImageView; fixed images use their own grouped
		// layout.
		switch(kind)
		{
		case -2:
			updateSvgView();
			break;

		case -1:
			updateFontIconView();
			break;

		case 0: // Fixed Images
			refreshFixedImageView();
			break;

		case 1: // Location Images
		case 2: // Large Images
			refreshImageView();
			break;
		}
	}

	private Object[] buildStyleList(PropCnr parentCnr, ReferenceGroup parentIndex)
	{
		// Keyed by reference path in insertion order, so the groups keep the order in which their
		// paths first appear.
		LinkedHashMap<String, ReferenceGroup> references = new LinkedHashMap<String, ReferenceGroup>();

		// The base entry is put first, so styles that use the base image's path join the base
		// group instead of forming a new one.
		if(parentIndex != null)
		{
			references.put(parentIndex.reference, parentIndex);
		}

		// Styles are sorted first, so within a group the first style seen is the lowest by
		// IMAGE_COMPARATOR. Styles without a valid reference or path are left out, and a repeated
		// style string is stored once. With base a.png, hover on a.png and pressed on b.png, this
		// yields a.png with (default) and hover, then b.png with pressed.
		EditorImageStyle[] imageStyles = parentCnr.getProps(EditorImageStyle.class);
		Arrays.sort(imageStyles, ImageDesignerProp.IMAGE_COMPARATOR);
		for(EditorImageStyle imageStyle : imageStyles)
		{
			AssetReference assetReference = imageStyle.getAssetReference();
			if(assetReference == null || !assetReference.isValid()) continue;
			String referencePath = assetReference.getReference();
			if(referencePath == null) continue;

			ReferenceGroup group = references.get(referencePath);
			if(group == null)
			{
				group = new ReferenceGroup(imageStyle, assetReference, referencePath, imageStyle);
				references.put(referencePath, group);
			}
			else
			{
				String styleString = imageStyle.getStyleString();
				if(!group.styleStrings.contains(styleString))
				{
					group.styleStrings.add(styleString);
				}
			}
		}
		// After grouping, the style strings of each group, including the (default) label, are
		// sorted with the collator.
		ArrayList<ReferenceGroup> list = new ArrayList<>(references.values());
		for(ReferenceGroup refs : list)
		{
			// Sorted.
			Collections.sort(refs.styleStrings, Utilities.COLLATOR);
		}
		return list.toArray();
	}

	private void refreshFixedImageView()
	{
		if(menu == null)
		{
			// Create the popup menu for the label buttons.
			menu = new IzMenu(contentComposite);
			// Both menus belong to contentComposite and are created once, then passed to the
			// entries and resolution panels on every rebuild.
			resolutionMenu = new IzMenu(contentComposite);
		}

		// Collect the entries to show
		ArrayList<Object> list = new ArrayList<>();

		// The base image must always be the 'default' style
		AssetReference ref = ((EditorImageDefinition)definition).getAssetReference();
		// A base without a valid reference or path is shown under the label <untitled>.
		String referencePath = "<untitled>";
		if(ref != null && ref.isValid())
		{
			String refPath = ref.getReference();
			if(refPath != null) referencePath = refPath;
		}
		ReferenceGroup entry = new ReferenceGroup(definition, ref, referencePath, null);

		list.addAll(List.of(buildStyleList(definition, entry)));

		// Now sort the images for the definition as it cannot be assumed they are sorted
		EditorImageResolution[] props = definition.getProps(EditorImageResolution.class);
		// The flat list holds the base groups, then each resolution followed by its own groups.
		// The rebuild loop below relies on this order to know which panel a group belongs to.
		Arrays.sort(props, ImageDesignerProp.IMAGE_COMPARATOR);
		for(EditorImageResolution res : props)
		{
			// Build and collect the resolution element, followed by all entries
			list.add(res);

			ref = res.getAssetReference();
			String refPath = "<untitled>";
			if(ref != null && ref.isValid())
			{
				String refPath2 = ref.getReference();
				if(refPath2 != null) refPath = refPath2;
			}
			entry = new ReferenceGroup(res, ref, refPath, null);
			list.addAll(List.of(buildStyleList(res, entry)));
		}
		// A null currentItems marks the first refresh, when the content layout and backgrounds are
		// set up once.
		if(currentItems == null)
		{
			GridLayout gridLayout = new GridLayout(1, true);
			gridLayout.marginHeight = 16;
			gridLayout.marginWidth = 16;
			gridLayout.verticalSpacing = 16;
			contentComposite.setLayout(gridLayout);
			contentComposite.setBackground(appUI.widgetBackground);
			scrolledComposite.setBackground(appUI.widgetBackground);
		}
		// When the list is unchanged the existing controls stay; otherwise every child of
		// contentComposite is disposed and rebuilt.
		if(sameItems(list)) return;
		currentItems = list;

		// Dispose previous controls
		for(Control control : contentComposite.getChildren())
		{
			control.dispose();
		}

		// Use a default image mapping, then possibly mapped entries for any additional resolutions
		ImageGroupPanel container = new ImageGroupPanel(this, contentComposite, null, null, null);
		// The first panel has no title and receives the base groups; each resolution starts a new
		// titled panel that receives the groups after it.
		for(Object item : list)
		{
			if(item instanceof EditorImageResolution)
			{
				GridData tmpData = new GridData(SWT.FILL, SWT.FILL, true, false);
				EditorImageResolution res = (EditorImageResolution)item;
				// The following entries belong to this resolution
				container = new ImageGroupPanel(this, contentComposite, res.getCNText(0), res, resolutionMenu);
				container.setLayoutData(tmpData);
			}
			else
			{
				// Reference group
				ReferenceGroup item2 = (ReferenceGroup)item;
				container.addImageEntry(item2.owner, item2, zoom, this, menu);
			}
		}
		onLayout();
	}

	/**
	 * @return {@code true} if both lists have equal items
	 */
	private boolean sameItems(ArrayList<Object> list)
	{
		// Compares position by position: a size mismatch or a first call means changed. GProp
		// items must be the same objects, while markers and group entries compare with equals.
		// Replacing a resolution with an equal but new object therefore counts as a change.
		if(currentItems == null || currentItems.size() != list.size()) return false;
		for(int i = list.size(); --i >= 0;)
		{
			Object obj1 = list.get(i);
			Object obj2 = currentItems.get(i);
			if(obj1 instanceof GProp)
			{
				// Images etc. are compared on identity
				if(obj1 != obj2) return false;
			}
			else if(!obj1.equals(obj2)) return false;
		}
		return true;
	}

	/**
	 * If this method triggers, then neither
	 * {@link #moveTrackedToRetained()} nor {@link #releaseTracked()}
	 * has been called.
	 */
	private void assertNoTrackedAssets()
	{
		assert trackedInfos.isEmpty() : "Tracked asset: " + trackedInfos;
	}

	/**
	 * Releases any previous retained infos, moves all tracked infos to retained and
	 * clears tracked infos.
	 */
	private void moveTrackedToRetained()
	{
		releaseRetained();
		retainedInfos.addAll(trackedInfos);
		trackedInfos.clear();
	}

	/**
	 * Releases any tracked infos and clears tracked infos.
	 */
	private void releaseTracked()
	{
		for(ImageInfo info : trackedInfos)
		{
			info.release();
		}
		trackedInfos.clear();
	}

	/**
	 * A null reference yields null and nothing is tracked. Every info returned here must end in
	 * releaseTracked or moveTrackedToRetained.
	 */
	private ImageInfo grabInfo(AssetReference ref)
	{
		if(ref == null) return null;
		ImageInfo info = ImageInfo.grab(ref, definition);
		trackedInfos.add(info);
		return info;
	}

	/**
	 * Releases any previous retained infos.
	 */
	private void releaseRetained()
	{
		for(ImageInfo info : retainedInfos)
		{
			info.release();
		}
		retainedInfos.clear();
	}

	/**
	 * Shows the image of the selected Location Image or Large Image part together with its locations.
	 */
	private void refreshImageView()
	{
		// Each selected item is mapped to the parent whose image is shown. A location maps to its
		// parent container, and a definition, style or resolution maps to itself. Two selected
		// items with different parents make the selection mixed, which stops the scan. Nothing
		// recognized falls back to the definition.
		ILastVerified selectedParentCnr = null;
		boolean mixedSelection = false;
		ArrayList<PropCnr> styleLocations = new ArrayList<>();

		for(GProp<?> prop : Activator.getSelectedGProps(viewer.getSelection()))
		{
			ILastVerified newParent = null;

			// A selected location
			PropCnr locator = null;

			Class<?> selectedType = prop.getClass();

			switch(kind)
			{
			case 1: // Location PropCnr
				if(selectedType.equals(EditorImagesDefinition.class))
				{
					newParent = (ILastVerified)prop;
				}
				else if(selectedType.equals(EditorImageStyleLocation.class))
				{
					// Selected PropCnr is a style child
					newParent = (ILastVerified)prop.getParent();
					locator = (PropCnr)prop;
				}
				else if(selectedType.equals(EditorImageStylesResolution.class))
				{
					// Selected PropCnr is a resolution
					newParent = (ILastVerified)prop;
				}
				break;

			default: // Large Image PropCnr
				if(selectedType.equals(EditorImagesDefinition.class))
				{
					newParent = (ILastVerified)prop;
				}
				else if(selectedType.equals(EditorImagesStyle.class))
				{
					// Selected PropCnr is a style
					newParent = (ILastVerified)prop;
				}
				else if(selectedType.equals(EditorImagesResolution.class))
				{
					// Selected PropCnr is a resolution
					newParent = (ILastVerified)prop;
				}
				else if(selectedType.equals(EditorImageLocation.class))
				{
					// Selected PropCnr is a location child
					newParent = (ILastVerified)prop.getParent();
					locator = (PropCnr)prop;
				}
				break;
			}
			if(selectedParentCnr != null && selectedParentCnr != newParent)
			{
				mixedSelection = true;
				break;
			}
			selectedParentCnr = newParent;
			if(locator != null) styleLocations.add(locator);
		}
		final ILastVerified parentCnr = selectedParentCnr != null ? selectedParentCnr : (ILastVerified)definition;

		// Only assets from this point on.
		assertNoTrackedAssets();

		// The entries compared against the shown ones to detect changes.
		final ArrayList<Object> imageEntries = new ArrayList<Object>();

		// The entry list doubles as the change key for sameItems: an optional mixed marker, a
		// marker of 1 without selected locations and 2 with them, the parent compared by identity,
		// then one collected entry for the base and one per resolution.
		if(mixedSelection) imageEntries.add(Boolean.TRUE);

		if(styleLocations.isEmpty())
		{
			imageEntries.add(1);
			imageEntries.add(parentCnr);
		}
		else
		{
			// Locations present
			imageEntries.add(2);
			imageEntries.add(parentCnr);
		}

		String groupName = null;

		// For location images a selected resolution gives the panel title; the base entry is
		// collected first, then each resolution with a non-zero density, reading the locations
		// from the definition and scaling them.
		if(kind == 1)
		{ // Location images
			if(parentCnr instanceof EditorImageStylesResolution) groupName = ((EditorImageStylesResolution)parentCnr).getCNText(0);
			collectStyleInfo(imageEntries, (IStyledImageBase)parentCnr, 0.0, null);

			EditorImageStylesResolution[] props = ((PropCnr)parentCnr).getProps(EditorImageStylesResolution.class);
			Arrays.sort(props, ImageDesignerProp.IMAGE_COMPARATOR);
			for(EditorImageStylesResolution res : props)
			{
				double densityScale = res.getDevicePixelRatio();
				if(densityScale != 0) collectStyleInfo(imageEntries, res, densityScale, definition);
			}
		}
		else
		{ // Large images
			// For large images any selected part other than the definition gives the panel title;
			// resolutions collect the definition's locations and styles at their own density.
			if(parentCnr != definition) groupName = ((IEditorImage)parentCnr).getCNText(0);
			collectImagesInfo(imageEntries, (IImagesBase)parentCnr, 0.0, null);

			EditorImagesResolution[] props = ((PropCnr)parentCnr).getProps(EditorImagesResolution.class);
			Arrays.sort(props, ImageDesignerProp.IMAGE_COMPARATOR);
			for(EditorImagesResolution res : props)
			{
				double densityScale = res.getDevicePixelRatio();
				if(densityScale != 0) collectImagesInfo(imageEntries, res, densityScale, definition);
			}
		}
		// A null currentItems marks the first refresh, when the content layout and backgrounds are
		// set up once.
		if(currentItems == null)
		{
			GridLayout gridLayout = new GridLayout(1, true);
			gridLayout.marginHeight = 16;
			gridLayout.marginWidth = 16;
			gridLayout.verticalSpacing = 16;
			contentComposite.setLayout(gridLayout);
			contentComposite.setBackground(appUI.widgetBackground);
			scrolledComposite.setBackground(appUI.widgetBackground);
		}
		// An unchanged list means the infos grabbed for it are not needed; otherwise they replace
		// the retained infos and the controls are rebuilt.
		if(sameItems(imageEntries))
		{
			releaseTracked();
			return;
		}
		moveTrackedToRetained();
		currentItems = imageEntries;

		// Dispose previous controls
		for(Control control : contentComposite.getChildren())
		{
			control.dispose();
		}

		Composite container = new ImageGroupPanel(this, contentComposite, groupName, definition, null);
		if(kind == 1)
		{
			// Location image: the style entry follows the parent, after the optional mixed selection marker
			ImageStyleEntry fillEntry = (ImageStyleEntry)imageEntries.get(mixedSelection ? 3 : 2);
			// Without an image reference there is no image to show the locations on.
			if(fillEntry.imageInfo == null)
			{
				// The base entry sits right after the parent, at index 2, or 3 when the mixed
				// marker comes first. Without an image there is nothing to place locations on, so
				// the panel stays empty.
				onLayout();
				return;
			}

			// The control shows the base image at the current zoom and drags the unscaled base
			// locations kept in locationSet.
			ImagesControl<EditorImageStyleLocation> items = new ImagesControl<>(((ImageGroupPanel)container).imageContainer, SWT.BORDER, zoom, fillEntry.imageInfo, this, (IEditorImage)parentCnr);
			((ImageGroupPanel)container).applySizeLayout(items);
			// Moving a location writes its xo and yo props in one step named Set image location;
			// the move counts as accepted when PropHelper.setValue returns null.
			items.setItems(new IEditedImageLocation<EditorImageStyleLocation>()
			{
				@Override
				public Position getLocation(EditorImageStyleLocation location)
				{
					return location.getLocation();
				}

				@Override
				public boolean setLocation(EditorImageStyleLocation location, int x, int y)
				{
					GProp<?>[] props = { location.getProp("xo"), location.getProp("yo") };
					Object[] newProps = { Integer.valueOf(x), Integer.valueOf(y) };
					assert props[0] != null && props[1] != null : "Location error: 'xo' or 'yo' is null in property: " + location;
					return PropHelper.setValue("Set image location", props, newProps, ImageDefinitionEditor.this) == null;
				}

				@Override
				public Composite createToolTip(Composite parent, EditorImageStyleLocation item)
				{
					return item.createTooltip(parent);
				}

				@Override
				public Size getImageSize()
				{
					return ((IStyledImageBase)parentCnr).getImageSize();
				}
			}, fillEntry.toLocationArray());
		}
		else
		{
			// Large Image definition
			EditorImageLocation[] items = ((PropCnr)parentCnr).getProps(EditorImageLocation.class);
			// Large image locations are shown in IMAGE_COMPARATOR order on the parent's own image.
			Arrays.sort(items, ImageDesignerProp.IMAGE_COMPARATOR);
			// The images control gets the parent's image info from grabInfo and edits the parent's
			// locations; drags are written back through the same xo and yo props.
			ImagesControl<EditorImageLocation> imagesControl = new ImagesControl<>(((ImageGroupPanel)container).imageContainer, SWT.BORDER, zoom, grabInfo(((IImagesBase)parentCnr).getAssetReference()), this, (IEditorImage)parentCnr);
			((ImageGroupPanel)container).applySizeLayout(imagesControl);
			imagesControl.setItems(new IEditedImageLocation<EditorImageLocation>()
			{
				@Override
				public Position getLocation(EditorImageLocation location)
				{
					return location.getLocation();
				}

				@Override
				public boolean setLocation(EditorImageLocation location, int x, int y)
				{
					GProp<?>[] props = { location.getProp("xo"), location.getProp("yo") };
					Object[] newProps = { Integer.valueOf(x), Integer.valueOf(y) };
					assert props[0] != null && props[1] != null : "Location error: 'xo' or 'yo' is null in property: " + location;
					return PropHelper.setValue("Set image location", props, newProps, ImageDefinitionEditor.this) == null;
				}

				@Override
				public Composite createToolTip(Composite parent, EditorImageLocation item)
				{
					return item.createTooltip(parent);
				}

				@Override
				public Size getImageSize()
				{
					return ((IImagesBase)parentCnr).getImageSize();
				}
			}, items);
		}
		onLayout();
	}

	/**
	 * Adds an entry with the image of {@code parentCnr} and its style locations to {@code imageEntries}. When
	 * {@code imagesCnrPropCnr} is given, the locations are taken from it and scaled by {@code densityScale}.
	 */
	private void collectStyleInfo(ArrayList<Object> imageEntries, final IStyledImageBase parentCnr, final double densityScale, final PropCnr imagesCnrPropCnr)
	{
		// For a resolution, the image comes from the resolution and the locations from the
		// definition. A resolution without an image adds no entry, while the base always adds one,
		// even without an image, which keeps the index used by refreshImageView valid.
		final ImageInfo parentInfo = grabInfo(parentCnr.getAssetReference());
		if(parentInfo == null && imagesCnrPropCnr != null) return;

		PropCnr entryCnr = imagesCnrPropCnr != null ? imagesCnrPropCnr : (PropCnr)parentCnr;
		ImageStyleEntry fillEntry = new ImageStyleEntry(parentInfo);
		EditorImageStyleLocation[] list = entryCnr.getProps(EditorImageStyleLocation.class);
		Arrays.sort(list, ImageDesignerProp.IMAGE_COMPARATOR);
		for(EditorImageStyleLocation location : list)
		{
			String entryId = location.getTypeString();
			Position position = location.getLocation();
			if(entryId != null && position != null)
			{
				// Resolution locations are scaled into the resolution's pixels: at density 2.0 a
				// location at (10, 20) is stored as (20, 40). They are keyed by type string, so a
				// later location with the same type replaces an earlier one.
				if(imagesCnrPropCnr != null)
				{
					// Scale to the resolution
					position.x *= densityScale;
					position.y *= densityScale;
				}
				fillEntry.locations.put(entryId, position);
			}
			// Only the unscaled locations are kept for editing
			if(imagesCnrPropCnr == null)
			{
				// Only base locations go into locationSet, since these are the ones the control
				// edits and that hashCode covers.
				if(!fillEntry.locationSet.contains(location)) fillEntry.locationSet.add(location);
			}
		}
		imageEntries.add(fillEntry);
	}

	/**
	 * Builds one TypeMap for the base or a resolution. The base image's locations go in under the
	 * style key "", and each style image adds the same container's locations under its type
	 * string. Styles or bases without an image add nothing. For a resolution, the images come from
	 * the resolution and the locations and styles from the definition.
	 */
	private void collectImagesInfo(ArrayList<Object> imageEntries, final IImagesBase parentCnr, final double densityScale, final PropCnr imagesCnrPropCnr)
	{
		boolean isResolution = imagesCnrPropCnr != null;
		PropCnr entryCnr = imagesCnrPropCnr != null ? imagesCnrPropCnr : (PropCnr)parentCnr;

		ImageInfo info = grabInfo(parentCnr.getAssetReference());
		// The collected TypeMap is added to imageEntries, so the locations and styles of large
		// images affect change detection.
		TypeMap entryList = new TypeMap();
		if(info != null)
		{
			collectLocations(entryList, "", entryCnr, info, densityScale, isResolution);
		}

		EditorImagesStyle[] styles = entryCnr.getProps(EditorImagesStyle.class);
		Arrays.sort(styles, ImageDesignerProp.IMAGE_COMPARATOR);
		for(EditorImagesStyle style : styles)
		{
			String entryId = style.getTypeString();
			info = grabInfo(style.getAssetReference());
			if(info != null)
			{
				collectLocations(entryList, entryId, entryCnr, info, densityScale, isResolution);
			}
		}
		imageEntries.add(entryList);
	}

	/**
	 * Collects the locations of {@code propCnr} into {@code entryMap}, grouped by location name, density scale and
	 * style type. When {@code rescale} is set, the locations are scaled by {@code densityScale}.
	 */
	private void collectLocations(final TypeMap entryMap, final String entryId, PropCnr propCnr, ImageInfo info, double densityScale, boolean rescale)
	{
		// Each location lands in a group keyed by location name, then density, then style key, and
		// that group keeps the image it belongs to. At density 2.0 with rescale set, a location at
		// (4, 8) is stored as (8, 16); locations without a position are skipped.
		EditorImageLocation[] locationList = propCnr.getProps(EditorImageLocation.class);
		Arrays.sort(locationList, ImageDesignerProp.IMAGE_COMPARATOR);
		for(EditorImageLocation location : locationList)
		{
			String type = location.getPropName();
			Position position = location.getLocation();
			if(position == null) continue;

			if(rescale)
			{
				position.x *= densityScale;
				position.y *= densityScale;
			}

			LocationGroup locationGroup = entryMap.getOrCreate(type).getOrCreate(densityScale, entryId, info);
			locationGroup.positions.add(position);
		}
	}

	/**
	 * Marks the page as not loaded, registers the callbacks once, then hides the browser and loads
	 * the page; initPage shows it again when the page reports back.
	 */
	private void loadPage(String htmlFile)
	{
		pageLoaded = false;
		if(initFunction == null)
		{
			initFunction = new BrowserFunction(browser, "onJSInitialized")
			{
				@Override
				public Object function(Object[] arguments)
				{
					// Posted to the display thread as on the SVG path: evaluate is not answered
					// inside the browser's own callback.
					Display.getDefault().asyncExec(() ->
					{
						// The work is posted to the display thread, and the browser may be gone by
						// the time it runs.
						if(!browser.isDisposed()) initPage();
					});
					return null;
				}
			};

			new BrowserFunction(browser, "onJSClick")
			{
				// One argument is an icon's property name; its definition is selected in the tree
				// later on the display thread. Two arguments are a bit position and an on or off
				// state for styleFlags.
				@Override
				public Object function(Object[] arguments)
				{
					try
					{
						switch(arguments.length)
						{
						case 1:
							// Single icon, navigate to definition
							String propName = (String)arguments[0];
							EditorFontIconDefinition def = definition.getProp(propName, EditorFontIconDefinition.class);
							if(def != null)
							{
								browser.getDisplay().asyncExec(() ->
								{
									if(!tree.isDisposed())
									{
										viewer.setSelection(new StructuredSelection(def.getDesigner()));
										tree.setFocus();
									}
								});
							}
							break;

						case 2:
							// Base style property
							Double bitPos = (Double)arguments[0];
							// JavaScript numbers arrive as Double, so the position is converted to
							// an int shift: arguments 3.0 and true set the bit of value 8, and 0.0
							// and false clear the bit of value 1.
							int flag = 1 << bitPos.intValue();
							// lastStyleFlags is set too, so the following update does not send
							// setStyles back to the page where the click came from.
							lastStyleFlags = styleFlags = ((Boolean)arguments[1]).booleanValue() ? styleFlags | flag : styleFlags & ~flag;
							updateFontIconView();
							break;
						}
					}
					catch(Exception e)
					{
						ILog.SEVERE(getClass(), "Failure processing JS click event", e);
					}
					return null;
				}
			};
		}
		browser.setVisible(false);
		browser.setUrl(JSFiles.getFileUrl(htmlFile));
	}

	private void initPage()
	{
		// Runs once per page load; the background colour and the font family name are sent before
		// the first full update.
		pageLoaded = true;
		RGB bg = ApplicationUI.getInstance().widgetBackground.getRGB();
		browser.evaluate("document.body.style.backgroundColor='rgb(" + bg.red + "," + bg.green + "," + bg.blue + ")';");
		EditorFontIconsDefinition iconsDef = (EditorFontIconsDefinition)definition;
		String fontFamily = iconsDef.getString("$fontFamily", iconsDef.getCNText(0));
		// The name is HTML-escaped and its single quotes are escaped because it is inserted into a
		// single-quoted JavaScript literal.
		fontFamily = HTMLUtilities.escapeTagValueString(fontFamily).replace("'", "\\'");
		browser.evaluate("document.getElementById('fontFamily').innerHTML='" + fontFamily + "';");
		updateFontIconView();
		browser.setVisible(true);
	}

	private void updateFontIconView()
	{
		// The very first call, with fontIconState -1, gets through so it can start loading a page;
		// later calls wait for the page.
		if(fontIconState >= 0 && !pageLoaded) return;
		if(!(definition instanceof EditorFontIconsDefinition))
		{
			ILog.SEVERE(getClass(), "Expected image to be a Font Icon definition, got " + definition);
			return;
		}
		EditorFontIconsDefinition iconsDef = (EditorFontIconsDefinition)definition;
		GProp[] props = Activator.getSelectedGProps(viewer.getSelection());
		// The single-icon page is used only when exactly one icon definition is selected; anything
		// else shows the overview of all icons.
		EditorFontIconDefinition iconDef = props.length == 1 && props[0] instanceof EditorFontIconDefinition ? (EditorFontIconDefinition)props[0] : null;
		if(iconDef == null)
		{
			// Switching to the overview clears the caches and loads the page, then returns;
			// initPage calls back into this method once the page is ready. With nothing selected,
			// the root is selected too.
			if(fontIconState != 0)
			{
				fontIconState = 0;
				lastIconsHtml = null;
				lastDefaultCSS = null;
				lastFontFaceCSS = null;
				lastFontSize = null;
				lastStatesCSS = null;
				loadPage("fontIcon/fontIcons.html");
				if(props.length == 0) viewer.setSelection(new StructuredSelection(iconsDef.getDesigner()));
				return;
			}

			// Each block below sends its part of the page only when the text differs from the
			// cached value.
			String fontSize = fontSizePX + "px";
			if(!fontSize.equals(lastFontSize))
			{
				lastFontSize = fontSize;
				browser.evaluate("document.getElementById('fontSize').innerHTML='" + fontSize + "';document.getElementById('iconSize').innerHTML='#icons{font-size:" + fontSize + ";}';");
			}

			String css = iconsDef.getFontFiles().getLocalFontFaceCSS(null);
			if(!css.equals(lastFontFaceCSS))
			{
				lastFontFaceCSS = css;
				if(css.isEmpty()) css = "";
				else css = "@font-face{" + css.replace('\r', ' ').replace('\n', ' ').replace("\\", "\\\\").replace("'", "\\'") + "}";
				browser.evaluate("document.getElementById('fontFaceCSS').innerHTML='" + css + "';");
			}
			css = iconsDef.getString("$default");
			if(!css.equals(lastDefaultCSS))
			{
				lastDefaultCSS = css;
				css = "#icons>div>div>i{" + css.replace('\r', ' ').replace('\n', ' ').replace("\\", "\\\\").replace("'", "\\'") + "}";
				browser.evaluate("document.getElementById('iconCSS').innerHTML='" + css + "';");
			}

			// Icons are filtered by a case-insensitive substring of the filter text, and icons
			// without content are skipped.
			String filterString = this.filter.getTextComponent().getText().toLowerCase();
			StringBuilder html = new StringBuilder();
			int styleNr = 0;
			for(EditorFontIconDefinition icon : iconsDef.getProps(EditorFontIconDefinition.class))
			{
				String name = icon.getPropName();
				if(!filterString.isEmpty() && !name.toLowerCase().contains(filterString)) continue;

				KString content = icon.getPropValue(Atom.TEXT, KString.class);
				if(content == null || content.isEmpty()) continue;
				String idStyle = "<div>";
				css = icon.getString("$default");
				// An icon with its own $default CSS gets a style element scoped to a numbered
				// wrapper id, so its CSS applies only to that icon.
				if(css != null)
				{
					idStyle = "<style type=\"text/css\">#icon-style-" + styleNr + ">i{" + css + "}</style>" + //
						"<div id=\"icon-style-" + styleNr + "\">";
					styleNr++;
				}
				html.append("<div onclick=\"onJSClick('" + name + "');\">").append(idStyle).append("<i>").append(content.getRawHTMLString()).append("</i><code>").append(HTMLUtilities.escapeTagValueString(name)).append("</code></div></div>");
			}
			css = html.toString();
			if(!css.equals(lastIconsHtml))
			{
				lastIconsHtml = css;
				css = css.replace("\\", "\\\\").replace("'", "\\'");
				browser.evaluate("document.getElementById('icons').innerHTML='" + css + "';");
			}
			return;
		}

		// Font Icon editor
		if(fontIconState != 1)
		{
			// Entering the single-icon page clears every cache and loads the page, then returns;
			// initPage calls back into this method once the page is ready.
			fontIconState = 1;
			lastPreviewsContent = null;
			lastSelectContent = null;
			lastRtlContent = null;
			lastStateContent = null;
			lastDefaultCSS = null;
			lastFontFaceCSS = null;
			lastIconName = null;
			lastFontSize = null;
			lastStatesCSS = null;
			lastStyleFlags = -1;
			loadPage("fontIcon/fontIcon.html");
			return;
		}

		// Font Icon frame
		String style;
		// Each content variant falls back to the main content when empty; the RTL select variant
		// also falls back to the main content, not to the RTL one.
		String iconName = iconDef.getPropName();
		String rawHTML;
		KString content = iconDef.getPropValue(Atom.TEXT, KString.class);
		if(content == null || content.isEmpty()) rawHTML = "?";
		else rawHTML = content.getRawHTMLString();
		String rawRtlHTML;
		content = iconDef.getPropValue("rtlContent", KString.class);
		if(content == null || content.isEmpty()) rawRtlHTML = rawHTML;
		else rawRtlHTML = content.getRawHTMLString();
		String rawSelectHTML;
		content = iconDef.getPropValue("selectContent", KString.class);
		if(content == null || content.isEmpty()) rawSelectHTML = rawHTML;
		else rawSelectHTML = content.getRawHTMLString();
		String rawRtlSelectHTML;
		content = iconDef.getPropValue("rtlSelectContent", KString.class);
		if(content == null || content.isEmpty()) rawRtlSelectHTML = rawHTML;
		else rawRtlSelectHTML = content.getRawHTMLString();

		String previewHTML;
		// Only the RTL and Select bits choose the preview: flags 1 show RTL, 8 show Select and 9
		// show RTL Select, while other bits do not matter. After masking, the default branch can
		// only be 9.
		switch(styleFlags & 9) // 9 = RTL (1) + Select (8)
		{
		case 0:
			previewHTML = rawHTML;
			break;

		case 1:
			previewHTML = rawRtlHTML;
			break;

		case 8:
			previewHTML = rawSelectHTML;
			break;

		default:
			previewHTML = rawRtlSelectHTML;
			break;
		}

		String fontSize = fontSizePX + "px";
		if(!fontSize.equals(lastFontSize))
		{
			lastFontSize = fontSize;
			browser.evaluate("document.getElementById('fontSize').innerHTML='" + fontSize + "';document.getElementById('iconSize').innerHTML='.icon{font-size:" + fontSize + ";}';");
		}

		if(!iconName.equals(lastIconName))
		{
			lastIconName = iconName;
			iconName = HTMLUtilities.escapeTagValueString(iconName).replace("'", "\\'");
			browser.evaluate("document.getElementById('iconName').innerHTML='" + iconName + "';");
		}

		String css = iconsDef.getFontFiles().getLocalFontFaceCSS(null);
		if(!css.equals(lastFontFaceCSS))
		{
			lastFontFaceCSS = css;
			css = "@font-face{" + css.replace('\r', ' ').replace('\n', ' ').replace("\\", "\\\\").replace("'", "\\'") + "}";
			browser.evaluate("document.getElementById('fontFaceCSS').innerHTML='" + css + "';");
		}
		css = iconsDef.getString("$default");
		if(!css.equals(lastDefaultCSS))
		{
			lastDefaultCSS = css;
			css = ".icon>div{" + css.replace('\r', ' ').replace('\n', ' ').replace("\\", "\\\\").replace("'", "\\'") + "}";
			browser.evaluate("document.getElementById('iconCSS').innerHTML='" + css + "';");
		}

		// Icon frames with style
		style = previewHTML;
		// Each content variant goes to its own target on the page and is resent only when it
		// changed since the last call.
		if(!style.equals(lastPreviewsContent))
		{
			lastPreviewsContent = style;
			style = style.replace('\r', ' ').replace('\n', ' ').replace("\\", "\\\\").replace("'", "\\'");
			browser.evaluate("setPreviewsContent('" + style + "');");
		}

		// Big icon
		style = rawHTML;
		if(!style.equals(lastStateContent))
		{
			lastStateContent = style;
			style = style.replace('\r', ' ').replace('\n', ' ').replace("\\", "\\\\").replace("'", "\\'");
			browser.evaluate("setStateContent('" + style + "');");
		}

		style = rawRtlHTML;
		if(!style.equals(lastRtlContent))
		{
			lastRtlContent = style;
			style = style.replace('\r', ' ').replace('\n', ' ').replace("\\", "\\\\").replace("'", "\\'");
			browser.evaluate("document.getElementById('icon_rtl').innerHTML='" + style + "';");
		}

		style = rawSelectHTML;
		if(!style.equals(lastSelectContent))
		{
			lastSelectContent = style;
			style = style.replace('\r', ' ').replace('\n', ' ').replace("\\", "\\\\").replace("'", "\\'");
			browser.evaluate("document.getElementById('icon_select').innerHTML='" + style + "';");
		}

		// Not sent again after a click from the page, because onJSClick already matches
		// lastStyleFlags to the new flags.
		if(styleFlags != lastStyleFlags)
		{
			lastStyleFlags = styleFlags;
			browser.evaluate("setStyles(" + styleFlags + ");");
		}

		String[] iconsStates = iconDef.getStatesCSS();
		// Arrays.equals also treats a null cache as different, so the first pass always sends the
		// state CSS.
		if(!Arrays.equals(iconsStates, lastStatesCSS))
		{
			lastStatesCSS = iconsStates;

			StringBuilder sb = new StringBuilder();
			// Reads the first eight state strings. State 0 applies to .icon>div directly, and each
			// later state is prefixed with its class from IImageStyle.TYPES, so it applies only
			// when that class is set.
			for(int i = 0; i < 8; i++)
			{
				if(i > 0) sb.append('.').append(IImageStyle.TYPES[i]);
				sb.append(".icon>div{").append(iconsStates[i]).append('}');
			}
			style = sb.toString().replace('\r', ' ').replace('\n', ' ').replace("\\", "\\\\").replace("'", "\\'");
			browser.evaluate("document.getElementById('stateStyle').innerHTML='" + style + "';");
		}
	}

	private void updateSvgView()
	{
		if(!(definition instanceof EditorSVGDefinition))
		{
			ILog.SEVERE(getClass(), "Expected image to be an SVG definition, got " + definition);
			return;
		}
		EditorSVGDefinition svgDef = (EditorSVGDefinition)definition;

		// SVG editor
		if(svgInitFunction == null)
		{
			// On the first call the page is loaded and the root is selected, then the method
			// returns. The init callback sets svgReady, sends the SVG, shows the browser and
			// resets both scales to 1.0.
			svgInitFunction = new BrowserFunction(browser, "onJSInitialized")
			{
				@Override
				public Object function(Object[] args)
				{
					Display.getDefault().asyncExec(() ->
					{
						if(!browser.isDisposed())
						{
							svgReady = true;
							updateSvgView();
							browser.setVisible(true);
							zoomScale = lastZoomScale = 1.0;
						}
					});
					return null;
				}
			};

			// SVG Definition frame
			browser.setVisible(false);
			browser.setUrl(JSFiles.getFileUrl("svgDefinition/svgDefinition.html"));

			// Navigate to SVG definition
			viewer.setSelection(new StructuredSelection(svgDef.getDesigner()));
			return;
		}
		// Calls before the page is ready are ignored; the init callback runs the update itself.
		if(!svgReady) return;

		String psReferencePropName = svgDef.getReferencePropName();
		SVGInfo svgInfo = svgDef.getSVGInfo();

		String svg = "";
		double width = 0;
		double height = 0;
		// Without SVG info an empty SVG of size 0 x 0 is sent.
		if(svgInfo != null)
		{
			width = svgInfo.getWidth();
			height = svgInfo.getHeight();
			String svgForHTML = svgInfo.getSVGForHTML();
			if(svgForHTML != null) svg = svgForHTML;
		}

		// Base64 for the name and the markup keeps quotes and backslashes out of the single-quoted
		// JavaScript arguments, so they need no escaping.
		if(lastSvgWidth != width || lastSvgHeight != height || !psReferencePropName.equals(lastReferencePropName) || !svg.equals(lastSVG))
		{
			lastSvgWidth = width;
			lastSvgHeight = height;
			lastReferencePropName = psReferencePropName;
			lastSVG = svg;

			String encodedProp = Utilities.encodeBase64(psReferencePropName);
			String encodedSvg = Utilities.encodeBase64(svg);
			String script = "setSVG('" + //
				Utilities.getShortestDouble(width) + "','" + Utilities.getShortestDouble(height) + "','" + //
				encodedProp + "','" + encodedSvg + "');";
			browser.evaluate(script);
		}
	}

	/**
	 * Steps by 0.25, with 0.1 as the single step below 0.25: going down from 0.5 gives 0.25 then
	 * 0.1, going up gives 0.25 then 0.5. Stepping up stops at 10.0 and reset returns to 1.0.
	 * Multiples of 0.25 are exact doubles, so the equality tests hold.
	 */
	private void zoomSvg(int step)
	{
		if(step == 0)
		{
			if(zoomScale == 1) return; // Default is 100%
			zoomScale = 1.0;
		}
		else if(step < 0)
		{
			if(zoomScale <= 0.1) return; // Minimum is 10%
			if(zoomScale == 0.25) zoomScale = 0.1;
			else zoomScale -= 0.25;
		}
		else
		{
			if(zoomScale >= 10.0) return; // Maximum is 1000%
			if(zoomScale == 0.1) zoomScale = 0.25;
			else zoomScale += 0.25;
		}
		if(lastZoomScale != zoomScale)
		{
			lastZoomScale = zoomScale;
			// Locale.ENGLISH keeps the decimal point a period whatever the user's locale, giving
			// for example setScale(1.250000);.
			browser.evaluate(String.format(Locale.ENGLISH, "setScale(%f);", Double.valueOf(zoomScale)));
		}
	}

	/**
	 * One collected location image, either the base or a resolution, used in the entry list that
	 * sameItems compares. equals compares the image info by identity and the map of positions by
	 * type; the edited locations are in locationSet.
	 */
	class ImageStyleEntry
	{
		final ImageInfo imageInfo;
		final HashMap<String, Position> locations = new HashMap<String, Position>();
		final LinkedHashSet<EditorImageStyleLocation> locationSet = new LinkedHashSet<EditorImageStyleLocation>();

		ImageStyleEntry(ImageInfo imageInfo)
		{
			this.imageInfo = imageInfo;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(obj instanceof ImageStyleEntry)
			{
				ImageStyleEntry other = (ImageStyleEntry)obj;
				if(imageInfo != other.imageInfo || !locations.equals(other.locations)) return false;
				return true;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			int hash = 71 * Objects.hashCode(imageInfo);

			for(EditorImageStyleLocation location : locationSet)
			{
				hash = hash * 31 + location.hashCode();
			}

			return hash;
		}

		private EditorImageStyleLocation[] toLocationArray()
		{
			return locationSet.toArray(new EditorImageStyleLocation[locationSet.size()]);
		}
	}

	/**
	 * A reference path with every style name that uses it. equals and hashCode look only at the
	 * path and the ordered style names, not the owner, so sameItems treats a rebuilt group with
	 * the same path and names as unchanged. Ordering compares the owners with IMAGE_COMPARATOR.
	 */
	class ReferenceGroup implements Comparable
	{
		final PropCnr owner;
		final AssetReference assetRef;
		final String reference;
		final ArrayList<String> styleStrings = new ArrayList<String>();

		private ReferenceGroup(PropCnr owner, AssetReference assetRef, String reference, EditorImageStyle style)
		{
			this.owner = owner;
			this.assetRef = assetRef;
			this.reference = reference;
			if(style == null)
			{
				styleStrings.add("(default)");
			}
			else
			{
				styleStrings.add(style.getStyleString());
			}
		}

		@Override
		public boolean equals(Object obj)
		{
			if(obj instanceof ReferenceGroup)
			{
				ReferenceGroup other = (ReferenceGroup)obj;
				if(!reference.equals(other.reference) || !styleStrings.equals(other.styleStrings)) return false;
				return true;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			int hash = 71 * reference.hashCode();

			for(String entry : styleStrings)
			{
				hash = hash * 31 + entry.hashCode();
			}

			return hash;
		}

		String styleText()
		{
			// The constructor always adds one style name, so this returns null only if the list
			// was emptied afterwards; the names are joined one per line.
			if(styleStrings.isEmpty()) return null;

			StringBuilder sb = new StringBuilder();
			for(String entry : styleStrings)
			{
				if(sb.length() > 0) sb.append('\n');
				sb.append(entry);
			}

			return sb.toString();
		}

		public int compareImages(ReferenceGroup other)
		{
			return ImageDesignerProp.IMAGE_COMPARATOR.compare(owner, other.owner);
		}

		@Override
		public int compareTo(Object other)
		{
			return compareImages((ReferenceGroup)other);
		}
	}

	/**
	 * The key collected for one large image or resolution: location name to a ScaleMap. Its
	 * equality decides whether refreshImageView rebuilds after a location or style moved.
	 */
	private class TypeMap
	{
		private final HashMap<String, ScaleMap> byType = new HashMap<String, ImageDefinitionEditor.ScaleMap>();

		private ScaleMap getOrCreate(String type)
		{
			ScaleMap scaledMap = byType.get(type);
			if(scaledMap == null)
			{
				scaledMap = new ScaleMap();
				byType.put(type, scaledMap);
			}
			return scaledMap;
		}

		@Override
		public int hashCode()
		{
			int h = 71;
			for(Map.Entry<String, ScaleMap> entry : byType.entrySet())
			{
				h = h * 31 + entry.getValue().hashCode();
				h = h * 31 + entry.getKey().hashCode();
			}
			return h;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(obj instanceof TypeMap)
			{
				return byType.equals(((TypeMap)obj).byType);
			}
			return false;
		}
	}

	private class ScaleMap
	{
		/** density scale, type -> group */
		private final HashMap<Double, HashMap<String, LocationGroup>> byScale = new HashMap<Double, HashMap<String, LocationGroup>>();

		/**
		 * Creates the density and style maps on demand. A repeated density and style key must come
		 * with the same image info, which the assertion checks.
		 */
		private LocationGroup getOrCreate(double scale, String entryId, ImageInfo info)
		{
			HashMap<String, LocationGroup> typeMapping = byScale.get(scale);
			if(typeMapping == null)
			{
				typeMapping = new HashMap<String, LocationGroup>();
				byScale.put(scale, typeMapping);
			}
			LocationGroup locationGroup = typeMapping.get(entryId);
			if(locationGroup == null)
			{
				locationGroup = new LocationGroup(info);
				typeMapping.put(entryId, locationGroup);
			}
			else
			{
				assert info == locationGroup.info : "ImageInfo is different";
			}
			return locationGroup;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(obj instanceof ScaleMap)
			{
				return byScale.equals(((ScaleMap)obj).byScale);
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			int h = 71;
			for(Map.Entry<Double, HashMap<String, LocationGroup>> entry : byScale.entrySet())
			{
				h = h * 31 + entry.getKey().hashCode();
				h *= 47;
				for(Map.Entry<String, LocationGroup> entry2 : entry.getValue().entrySet())
				{
					h = h * 31 + entry2.getKey().hashCode() * 31 + entry2.getValue().hashCode();
				}
			}
			return h;
		}
	}

	/**
	 * Positions that share a location name, density and style key, with the image they are drawn
	 * on; equality needs the very same info object and equal position sets.
	 */
	private class LocationGroup
	{
		private final ImageInfo info;
		private final HashSet<Position> positions = new HashSet<Position>();

		private LocationGroup(ImageInfo info)
		{
			this.info = info;
		}

		@Override
		public int hashCode()
		{
			int h = 71 * info.hashCode();
			for(Position p : positions)
			{
				h = h * 31 + p.hashCode();
			}
			return h;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(obj instanceof LocationGroup)
			{
				LocationGroup other = (LocationGroup)obj;
				return info == other.info && positions.equals(other.positions);
			}
			return false;
		}
	}
}
