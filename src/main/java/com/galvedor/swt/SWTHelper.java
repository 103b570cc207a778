package com.galvedor.swt;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Locale;

import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class SWTHelper {

	/** Fits columns to current table/tree width so that no sideways scrolling occurs
	 * 
	 * @param table */
	public static void resizeColumns(Table table) {
		// The loop starts at the last index and pre-decrements, so it subtracts every column
		// except the last; with 3 columns it visits 1 and 0. A table with no columns gives index
		// -1 and getColumn then throws.
		int remainingWidth = table.getClientArea().width;
		int LastColumnIndex = table.getColumnCount() - 1;
		for(int i=LastColumnIndex; --i>=0; ) {
			remainingWidth -= table.getColumn(i).getWidth();
		}
		TableColumn column = table.getColumn(LastColumnIndex);
		// Packing first gives the width the last column's content needs; it is only widened to
		// fill the rest, never shrunk below that, so a narrow client area may still scroll
		// sideways.
		column.pack();
		int requiredWidth = column.getWidth();
		if (remainingWidth > requiredWidth) {
			column.setWidth(remainingWidth);
		}
	}
	
	/** Fits columns to current table/tree width so that no sideways scrolling occurs
	 * 
	 * @param table */
	public static void resizeColumns(Tree table) {
		// Same rule as the Table version: all columns but the last are subtracted, and a tree with
		// no columns makes getColumn(-1) throw.
		int remainingWidth = table.getClientArea().width;
		int LastColumnIndex = table.getColumnCount() - 1;
		for(int i=LastColumnIndex; --i>=0; ) {
			remainingWidth -= table.getColumn(i).getWidth();
		}
		TreeColumn column = table.getColumn(LastColumnIndex);
		// The last column keeps its packed width unless the space left over is larger.
		column.pack();
		int requiredWidth = column.getWidth();
		if (remainingWidth > requiredWidth) {
			column.setWidth(remainingWidth);
		}
	}
	
	/** This method adds SWT.Resize event to resize 
	 * table/tree columns when SWT Parent changes
	 * 
	 * First use SWTHelper.addTableColumnResizer(table), after SWT Layout
 	 * 
	 * @param table */
	public static void addTableColumnResizer(Table table) {
		final Table tableCopy = table;
		ControlAdapter ca = new ControlAdapter() {
			// Coalesces a burst of resize events into one deferred resize; the flag is cleared
			// inside the runnable so the next resize after it runs schedules again.
			private boolean resizePending;
		  public void controlResized(ControlEvent e) {
		  	if(!resizePending) {
		  		resizePending = true;
		  		// Deferred so the columns are measured after the parent's layout has given the
		  		// table its new size.
		  		Display.getDefault().asyncExec(() -> {
		  			resizePending = false;
		  			// The table may be disposed between scheduling and running, so it is checked
		  			// before use.
		  			if(!tableCopy.isDisposed()) {
		  				resizeColumns(tableCopy);
		  			}
		  		});
		  	}
		  }
		};
		// The listener is on the parent, so the columns follow the parent's size changes.
		table.getParent().addControlListener(ca);
	}
	
	/** This method adds SWT.Resize event to resize 
	 * table/tree columns when SWT Parent changes
	 * 
	 * First use SWTHelper.addTreeColumnResizer(tree) after SWT Layout
 	 * 
	 * @param tree */
	public static void addTreeColumnResizer(Tree tree) {
		final Tree treeCopy = tree;
		ControlAdapter ca = new ControlAdapter() {
			// Collapses several resize events into one deferred resize, as in
			// addTableColumnResizer.
			private boolean resizePending;
		  public void controlResized(ControlEvent e) {
		  	if(!resizePending) {
		  		resizePending = true;
		  		Display.getDefault().asyncExec(() -> {
		  			resizePending = false;
		  			// The tree can be disposed before the deferred runnable runs.
		  			if(!treeCopy.isDisposed()) {
		  				resizeColumns(treeCopy);
		  			}
		  		});
		  	}
		  }
		};
		tree.getParent().addControlListener(ca);
	}
	
	/** Manages sorting for each column individually using the comparator 
	 * provided with TableSorter.setComparator method, or, by default, COLLATOR.
	 * 
	 * Keys kept in TableItem will be kept when the line sorts,
	 * the keys are passed to this method to instruct which keys must
	 * be kept
	 * 
	 * @param table
	 * @param columnKeys
	 */
	public static void addTableSorter(Table table, String... columnKeys) {
		new TableSorter(table, columnKeys);
	}
	
	/**
	 * Shared by every table set up with addEditableTableColumn, so they hold the most recent edit
	 * of any such table; editedLine is not reset when the editor closes.
	 */
	private static int editedLine;
	private static Text editedText;
	
  public static TableEditor addEditableTableColumn(final Table table, final int column, int minimumWidth, ModifyListener alsoCallThis) {
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.verticalAlignment = SWT.CENTER;
		editor.grabHorizontal = true;
		editor.minimumWidth = minimumWidth;
		
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Only one Text editor exists per TableEditor; selecting a row disposes the
				// previous one first.
				Control oldEditor = editor.getEditor();
				if(oldEditor != null) {
					oldEditor.dispose();
				}
				final TableItem item = (TableItem)event.item;
				if(item == null) {
					return;
				}
				Color foreground = item.getForeground(column);
				Color background = item.getBackground(column);
				
				// Stored statically so getEditedTableText can report it; the dispose listener
				// below clears it only if it is still the current one.
				final Text text = (editedText = new Text(table, SWT.NONE));
				text.addDisposeListener(new DisposeListener() {
          public void widgetDisposed(DisposeEvent e) {
          	if(e.widget == editedText) {
          		editedText = null;
          	}
          }
				});
				text.setForeground(foreground);
				text.setBackground(background);
				text.setText(item.getText(column));
				text.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						// Take the contents of the text widget and update the table/tree widget accordingly
						Text text = (Text)editor.getEditor();
						// The listener looks up the editor's current control and item rather than
						// capturing them, so edits always go to the row the editor is attached to.
						editor.getItem().setText(column, text.getText());
					}});
				if(alsoCallThis != null) {
					text.addModifyListener(alsoCallThis);
				}
				
				// Set editor focus
				text.selectAll();
				text.setFocus();
				// Attaching the Text to the editor places it over the selected cell.
				editor.setEditor(text, item, column);
				
				// Searches from the end for the selected item's row index; if it is not found,
				// editedLine keeps its earlier value.
				int count = table.getItemCount();
				while(--count >= 0) {
					if(item == table.getItem(count)) {
						editedLine = count;
						break;
					}
				}
			}
		});
		return editor;
	}
	
	/** This method can be used if the class needs to know which line is currently being edited.
	 * getEditedTableText() can also be used to just know if the line is being edited or not
	 * 
	 * @return int
	 * 
	 */
	public static int getEditedTableLine() {
		return editedLine;
	}
	
	/** This method can be used if the class needs to know which line/text is currently being edited.
	 * Returns null if there is no editing.
	 * 
	 * getEditedTableLine() can be used to know the line number being edited
	 *
	 * @return Text
	 * 
	 */
	public static Text getEditedTableText() {
		return editedText;
	}
	
	/** Creates width x height image with a single color
	 * 
	 * @param rgb
	 * @param width
	 * @param height
	 * 
	 * @return Image
	 * @see SWTHelper#createImage(Color, int, int)
	 */
	public static Image createImage(int rgb, int width, int height) {
		// Unpacks 0xRRGGBB; 0x336699 gives red 0x33, green 0x66, blue 0x99. The red value is not
		// masked, so bits above 24 stay in it.
		return createImage(rgb >> 16, (rgb >> 8) & 0xFF, rgb & 0xFF, width, height);
	}

	/** Creates width x height image with a single color,
	 *  optionally adding a 1-pixel border
	 * 
	 * @param rgb
	 * @param width
	 * @param height
	 * @param hasBorder - if true, adds a 1-pixel border with system-default border-color on each side
	 * 
	 * @return Image
	 * @see SWTHelper#createImage(Color, int, int, boolean)
	 */
	public static Image createImage(int rgb, int width, int height, boolean hasBorder) {
		return createImage(rgb >> 16, (rgb >> 8) & 0xFF, rgb & 0xFF, width, height, hasBorder);
	}
	
	/** Creates an image width x height image with a single color and no border
	 * 
	 * @param red
	 * @param green
	 * @param blue
	 * @param width
	 * @param height
	 * 
	 * @return Image
	 * @see SWTHelper#createImage(Color, int, int)
	 */
	public static Image createImage(int red, int green, int blue, int width, int height) {
		return createImage(red, green, blue, width, height, false);
	}

	/** Creates an image width x height image with a single color,
	 *  optionally adding a 1-pixel border
	 * 
	 * @param red
	 * @param green
	 * @param blue
	 * @param width
	 * @param height
	 * @param hasBorder
	 * 
	 * @return Image
	 * @see SWTHelper#createImage(Color, int, int, boolean)
	 */
	public static Image createImage(int red, int green, int blue, int width, int height, boolean hasBorder) {
		Display display = Display.getDefault();
		Color color = new Color(display, red, green, blue);
		Image image = createImage(color, width, height, hasBorder);
		// The temporary color can be disposed once painting is done, because the image keeps the
		// drawn pixels; the caller owns the returned image.
		color.dispose();
		return image;
	}
	
	/**
	 * Creates an image the size width x height, of just a single color and no added border.
	 * The passed color is NOT deleted, the code must dispose of it separately.
	 * 
	 * @param color
	 * @param width
	 * @param height
	 * 
	 * @return Image
	 * @see SWTHelper#createImage(Color, int, int, boolean)
	 */
	public static Image createImage(Color color, int width, int height) {
		return createImage(color, width, height, false);
	}
	
	/**
	 * Creates an image the size width x height, of just a single color
	 * The passed color is NOT deleted, the code must dispose of it separately
	 * 
	 * @param color
	 * @param width
	 * @param height
	 * @param hasBorder - adds 1-pixel border around color in system black
	 * 
	 * @return Image
	 */
	public static Image createImage(Color color, int width, int height, boolean hasBorder) {
		Display display = Display.getDefault();
		Image image = new Image(display, width,height);
		GC gc = new GC(image); 
		
		// With a border the whole image is filled black, then the inside is filled inset by one
		// pixel; a 10x10 image gets an 8x8 colored area.
		if(hasBorder) {
			gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
			gc.fillRectangle(0,0,width,height);
			gc.setBackground(color);
			gc.fillRectangle(1,1,width-2, height-2);
		} else {
			gc.setBackground(color);
			gc.fillRectangle(0,0,width,height);
		}
		
		// The GC must be disposed before the image is returned; the caller owns and disposes the
		// image.
		gc.dispose();
		
		return image;
	}

	public static void showPopupMenu(Menu menu, ToolItem toolItem) {
		Rectangle rect = toolItem.getBounds();
		Point pt = new Point(rect.x, rect.y);
		// Tool item bounds are relative to the tool bar, so they are mapped to display
		// coordinates, and the menu is placed just below the item.
		pt = toolItem.getParent().toDisplay(pt);
		menu.setLocation(pt.x, pt.y + rect.height);
		menu.setVisible(true);
	}

	public static void showPopupMenu(IzMenu menu, ToolItem toolItem) {
		Rectangle rect = toolItem.getBounds();
		Point pt = new Point(rect.x, rect.y);
		pt = toolItem.getParent().toDisplay(pt);
		menu.setLocation(pt.x, pt.y + rect.height);
		menu.setVisible(true);
	}

	public static void showPopupMenu(Menu menu, Control control) {
		showPopupMenu(menu, control, 0, 0);
	}

	public static void showPopupMenu(IzMenu menu, Control control) {
		showPopupMenu(menu, control, 0, 0);
	}

	public static void showPopupMenu(Menu menu, Control control, int offsetX, int offsetY) {
		Rectangle rect = control.getBounds();
		Point pt = new Point(rect.x + offsetX, rect.y + offsetY);
		// Control bounds are in the parent's coordinates, so the point is mapped through the
		// parent; the menu opens below the control plus the offsets.
		pt = control.getParent().toDisplay(pt);
		showPopupMenu(menu, pt.x, pt.y + rect.height);
	}

	public static void showPopupMenu(IzMenu menu, Control control, int offsetX, int offsetY) {
		Rectangle rect = control.getBounds();
		Point pt = new Point(rect.x + offsetX, rect.y + offsetY);
		pt = control.getParent().toDisplay(pt);
		showPopupMenu(menu, pt.x, pt.y + rect.height);
	}

	public static void showPopupMenu(Menu menu, int x, int y) {
		menu.setLocation(x,y);
		menu.setVisible(true);
	}

	public static void showPopupMenu(IzMenu menu, int x, int y) {
		menu.setLocation(x,y);
		menu.setVisible(true);
	}

	public static void showPopupMenu(Menu menu) {
		menu.setLocation(Display.getDefault().getCursorLocation());
		menu.setVisible(true);
	}

	public static void showPopupMenu(IzMenu menu) {
		menu.setLocation(Display.getDefault().getCursorLocation());
		menu.setVisible(true);
	}
	
	/** Speeds up treeViewer.expandAll() by setRedraw(false)
	 * and then setRedraw(true) 
	 * 
	 * @param treeViewer
	 */
	public static void expandAll(TreeViewer treeViewer) {
		Control control = treeViewer.getControl();
		control.setRedraw(false);
		try {
			treeViewer.expandAll();
		} finally {
			// Redraw is turned back on in finally, so an exception during expansion cannot leave
			// the tree frozen.
			control.setRedraw(true);
		}
	}
	
	/** Helper method to recurse child Controls and find and return the single focus Control
	 * 
	 * @param composite
	 * @return Control or null if none have focus
	 */
	public static Control getFocusControl(Composite composite) {
		// Depth-first search that returns the first control reporting focus, checking each child
		// before its descendants.
		if(composite.isFocusControl()) {
			return composite;
		}
		for(Control control : composite.getChildren()) {
			if(control.isFocusControl()) {
				return control;
			}
			if(control instanceof Composite) {
				control = getFocusControl((Composite)control);
				if(control != null) {
					return control;
				}
			}
		}
		return null;
	}
	
	
	/** Fixes combo scrolling up and down as page is scrolled
	 * 
	 * @param combo
	 */
	public static void fixComboMWScroll(Control combo) {
		ComboScrollFilter.install(combo);
	}
	
	/** Enables or disables the control and, for a Composite, all its children recursively
	 * 
	 * @param control
	 * @param enabled
	 */
	public static void setEnabledRecursive(Control control, boolean enabled) {
		// The parent is set first; every child is then set to the same state, even children that
		// were set on their own before.
		control.setEnabled(enabled);
		if(control instanceof Composite) {
			for(Control child : ((Composite)control).getChildren()) {
				setEnabledRecursive(child, enabled);
			}
		}
	}
	
	/**
	 * Lets an entire dialog be moved by dragging the mouse on the Shell itself
	 * 
	 * @param shell
	 */
	public static void enableDialogMove(Shell shell) {
		new SWTHelper.WindowMover(shell);
	}
	
	public static boolean isUsingMSIE() {
		// Returns true only on Windows with the default browser (Internet Explorer): false on other
		// systems and once Edge or WebKit was chosen; before createBrowser has run on Windows,
		// browserType is 0 and the result is true.
		if(!SystemConfig.isWindows || browserType > 1) {
			return false;
		} else {
			return true;
		}
	}
	
	public static int getBrowserType() {
		return browserType;
	}
	
	// 0 = not determined yet, 1 = default, 2 = Microsoft Edge, 3 = WebKit
	private static int browserType;
	
	/**
	 * Creates a Browser; on the first call on Windows, Microsoft Edge support is detected
	 * and used when available.
	 *  
	 * @param parent 
	 * @param setupColor if not null, sets this color as the Browser background
	 * 
	 * @return Browser
	 */
	public static Browser createBrowser(Composite parent, Color setupColor) {
		int style = SWT.NONE;
		String browserAnnounce = null;
		Browser result = null;
		// Remembers the type this call started with, so the choice is announced only when it
		// changes.
		int previousBrowserType = browserType;
		
		// The system property is read only while the type is still undetermined; "default" and
		// unknown values leave it at 0, which leads to run-time detection.
		if(browserType == 0) {
			String browserRequest = System.getProperty("com.iizi.browser");
			if(browserRequest != null) {
				switch(browserRequest.toLowerCase(Locale.ENGLISH)) {
				case "edge":
					browserType = 2;
					break;
				case "webkit":
					browserType = 3;
					break;
				case "default":
					break;
				default:
					ILog.INFO(SWTHelper.class, "Browser specification of \"com.iizi.browser\" is unknown: \"" + browserRequest + "\"");
				}
			}
		}
		
		switch(browserType) {
		case 0:
			if(SystemConfig.isWindows) {
				// detects Edge browser support at run-time
				Version ver = getEclipseVersion();
				if(ver != null) {
					int major = ver.getMajor();
					int minor = ver.getMinor();
					// Edge is tried only when the platform version is 4.21 or later.
					if(major > 4 || (major == 4 && minor >= 21)) {
						try {
							result = new Browser(parent, SWT.EDGE);
							final String edgeName = result.getBrowserType();
							// The SWT.EDGE style alone is not relied on; the created browser's
							// reported type must name Edge, otherwise it is discarded.
							if(edgeName.toLowerCase(Locale.ENGLISH).contains("edge")) {
								browserType = 2;
								ILog.INFO(SWTHelper.class, "Microsoft Edge browser support detected, it will be used as default internal browser");
							} else {
								result.dispose();
							}
						} catch(Throwable e) {
							ILog.WARNING(SWTHelper.class, "Attempt to use Microsoft Edge browser failed: default internal browser (MSIE 11) will be used: " + e.getMessage() + "\n" +
							        "Support for Microsoft Edge browser can be installed from the link below:\n" + 
							        "https://developer.microsoft.com/en-us/microsoft-edge/webview2/\n" +
							        "Please use the latest version for Windows x64.");
						} finally {
							// Any browser created for a failed detection is disposed and set to
							// null, so a new one is made with the default style below.
							if(result != null && browserType != 2) {
								try {
									result.dispose();
								} catch(Throwable e) {
									ILog.SEVERE(SWTHelper.class, "Failed dispose of browser", e);
								}
								result = null;
							}
						}
					}
				}
			}
			if(result != null) {
				// the Edge browser created for detection is the one returned
				break;
			}
			// Detection failed or was not attempted, so the default browser is fixed for all later
			// calls.
			browserType = 1;
			if(browserType != previousBrowserType) {
				browserAnnounce = "Default";
			}
			break;
		case 2:
			style = SWT.EDGE;
			if(browserType != previousBrowserType) {
				browserAnnounce = "Microsoft Edge";
			}
			break;
		case 3:
			style = SWT.WEBKIT;
			if(browserType != previousBrowserType) {
				browserAnnounce = "WebKit";
			}
			break;
		// Out-of-range values are reset to the default type.
		default:
			if(browserType != previousBrowserType) {
				browserType = 1;
				browserAnnounce = "Default";
			}
		}
		
		if(result == null) {
			if(browserAnnounce != null) {
				ILog.INFO(SWTHelper.class, browserAnnounce + " internal browser will be used");
			}
			result = new Browser(parent, style);
		}
		if(setupColor != null) {
			result.setBackground(setupColor);
			try {
				RGB color = setupColor.getRGB();
				// The background is also set on the page itself; evaluate may fail, for example
				// when no document is loaded yet, so errors are logged and the browser is still
				// returned.
				result.evaluate("document.body.style.backgroundColor='rgb(" + color.red + "," + color.green + "," + color.blue + ")';");
			} catch(Throwable e) {
				ILog.SEVERE(SWTHelper.class, "Failed browser.evaluate", e);
			}
		}
		return result;
	}
	
	/** 
	 * Acts just like createBrowser() when there is no error,
	 * but intercepts any throw and replaces its Composite with
	 * a placeholder Composite with a Text that shows the error,
	 * with the stack trace as tool tip
	 *
	 * @param parent
	 * @param setupColor
	 * 
	 * @return Composite
	 */
	public static Composite createBrowserOrCompositeForFailure(Composite parent, Color setupColor) {
		Browser browser = null;

		try {
			// The color is applied here instead of in createBrowser, so an evaluate failure goes
			// to the placeholder path rather than only being logged.
			browser = createBrowser(parent, null);
			if(setupColor != null) {
				browser.setBackground(setupColor);
				
				RGB color = setupColor.getRGB();
				browser.evaluate("document.body.style.backgroundColor='rgb(" + color.red + "," + color.green + "," + color.blue + ")';");
			}
			return browser;
		} catch (Throwable browserE) {
			ILog.SEVERE(SWTHelper.class, "Failed Browser Composite creation: creating a replacement Composite: " + browserE);
			if(browser != null) {
				browser.dispose();
			}
			// The placeholder takes the browser's place under the parent and shows the error text,
			// with the stack trace as tool tip.
			Composite parkingSpace = new Composite(parent, SWT.NONE);
			parkingSpace.setLayout(new FillLayout());
			
			Text text = new Text(parkingSpace, SWT.WRAP | SWT.MULTI |
					SWT.READ_ONLY | SWT.BORDER);
			text.setText(browserE.toString());
			text.setToolTipText(Utilities.getStackTrace(browserE));
			return parkingSpace;
		}
	}
	
	private static class WindowMover implements MouseListener, MouseMoveListener {
		private final Shell shell;
		private boolean dragging;
		private int dragStartX;
		private int dragStartY;
		
		private WindowMover(Shell shell) {
			this.shell = shell;
			shell.addMouseListener(this);
			shell.addMouseMoveListener(this);
		}
		
		public void mouseDoubleClick(MouseEvent event) {
			
		}

		public void mouseDown(MouseEvent event) {
			dragging = true;
			dragStartX = event.x;
			dragStartY = event.y;
		}

		public void mouseUp(MouseEvent event) {
			dragging = false;
		}

		public void mouseMove(MouseEvent event) {
			if(!dragging) {
				return;
			}
			Point start = shell.getLocation();
			// Mouse coordinates are relative to the shell, which moves with the drag, so the
			// offset from the press point is added to the current location each time.
			shell.setLocation(start.x + (event.x - dragStartX), start.y + (event.y - dragStartY));
		}
	}

	/**
	 * Installs a warning label on the text box when Caps Lock is on.
	 * 
	 * @param text
	 */
	public static void addCapsLockWarning(Text text) {
		// The "CAPS" data key makes installation happen once per Text.
		if(text.getData("CAPS") == null) {
			text.setData("CAPS", new CapsLockWarning(text));
		}
	}
	
	private static class CapsLockWarning {
		private final Text text;
		private final ControlDecoration decoration;
		/**
		 * A single listener instance is kept so the same object can be removed from the display
		 * filters on dispose.
		 */
		private final Listener filter = (event) -> updateVisibility();
		private boolean capsLockOn;
		
		private CapsLockWarning(Text text) {
			this.text = text;
			decoration = new ControlDecoration(text, SWT.TOP | SWT.RIGHT);
			decoration.hide();
			decoration.setDescriptionText("Warning: Caps Lock in on");
			decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING).getImage());
			
			Display display = text.getDisplay();
			// Display filters outlive the Text, so they are removed when it is disposed, and the
			// decoration is disposed with it.
			text.addListener(SWT.Dispose, (event) -> {
				display.removeFilter(SWT.KeyDown, filter);
				display.removeFilter(SWT.KeyUp, filter);
				display.removeFilter(SWT.FocusIn, filter);
				display.removeFilter(SWT.FocusOut, filter);
				display.removeFilter(SWT.Hide, filter);
				display.removeFilter(SWT.Show, filter);

				if(capsLockOn) {
					decoration.hide();
				}
				decoration.dispose();
			});
			
			// these events keep the decoration in step with focus, visibility
			// and a possibly switched Caps Lock
			display.addFilter(SWT.KeyDown, filter);
			display.addFilter(SWT.KeyUp, filter);
			display.addFilter(SWT.FocusIn, filter);
			display.addFilter(SWT.FocusOut, filter);
			display.addFilter(SWT.Hide, filter);
			display.addFilter(SWT.Show, filter);
			
			updateVisibility();
		}
		
		private void updateVisibility() {
			boolean on = false;
			try {
				// The warning shows only while the Text has focus and is visible; AWT may be
				// unavailable or unable to read Caps Lock, and then the warning stays hidden.
				on = (text.isFocusControl() && text.isVisible()
				    && Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
			} catch (Throwable e) {}
			// The decoration is shown or hidden only when the state changes.
			if(on != capsLockOn) {
				capsLockOn = on;
				try {
					if(capsLockOn) {
						decoration.show();
					} else {
						decoration.hide();
					}
				} catch(Throwable e) {}
			}
		}
	}
	
	/**
	 * The version is cached once found; null results are not cached, so the registry is searched
	 * again on the next call.
	 */
	public static Version getEclipseVersion() {
		if(eclipseVersion != null) {
			return eclipseVersion;
		}

		final String productID = "org.eclipse.platform.ide";
        
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("org.eclipse.core.runtime.products");
        if(point == null) {
        	return null;
        }
        
        IExtension[] extensions = point.getExtensions();
        for(IExtension ext : extensions) {
            if(productID.equals(ext.getUniqueIdentifier())) {
            	
            	IContributor contrib = ext.getContributor();
            	if(contrib == null) {
            		continue;
            	}
            	
            	Bundle bundle = Platform.getBundle(contrib.getName());
            	if(bundle == null) {
            		continue;
            	}
            	
            	eclipseVersion = bundle.getVersion();
            	break;
            }
        }
		return eclipseVersion;
	}
	
	private static Version eclipseVersion;
	
	public static void addMenuSeparator(Menu menu) {
		new MenuItem(menu, SWT.SEPARATOR);
	}
}
