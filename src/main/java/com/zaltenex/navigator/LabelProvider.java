/*
 * Supplies tree and table labels for navigator elements: images, plain and styled text,
 * descriptions, per-column text and images, and colours. Each query picks a source by element type
 * in a fixed order: registered projects (images only), INavigatorPresentation nodes, GProp values
 * through DesignerProp statics, Java elements when FLAG_JAVA_SUPPORT is set, and finally a
 * DesignerProp adapter from the platform adapter manager. The current flags are passed into every
 * such call. init links the provider to its viewer, which copies the viewer's flags and keeps them
 * current through onNewFlags until dispose removes the listener.
 */
package com.zaltenex.navigator;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.GProp;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.navigator.ICommonContentExtensionSite;
import org.eclipse.ui.navigator.ICommonLabelProvider;
import org.eclipse.ui.navigator.INavigatorContentService;

public class LabelProvider extends StyledCellLabelProvider
        implements IProviderFlagsChangeListener, DelegatingStyledCellLabelProvider.IStyledLabelProvider,
        ITableColorProvider, ITableLabelProvider, ICommonLabelProvider {

    /**
     * Created on first use by the static getters below and shared by every LabelProvider instance.
     */
    private static JavaElementLabelProvider javaLabelProvider;
    private static JavaElementLabelProvider javaLabelProviderLargeImages;

    /**
     * The navigators valid label provider flags.
     */
    private int flags;

    /**
     * The viewer this label provider is attached to, if it could be obtained.
     */
    private CommonViewerEx viewer;

    /**
     * Returns the shared <code>JavaElementLabelProvider</code> for Java related resources.
     *
     * @return the common Java element label provider instance
     */
    public static JavaElementLabelProvider getJavaElementLabelProvider() {
        // Built on the first call; the large-image variant differs only in the flag value passed
        // to its constructor.
        if (javaLabelProvider == null) {
            javaLabelProvider = new JavaElementLabelProvider(256);
        }
        return javaLabelProvider;
    }

    /**
     * Returns the shared <code>JavaElementLabelProvider</code> for Java related resources.
     *
     * @return the common Java element label provider instance
     */
    public static JavaElementLabelProvider getJavaElementLabelProvider_LargeImages() {
        if (javaLabelProviderLargeImages == null) {
            javaLabelProviderLargeImages = new JavaElementLabelProvider(18);
        }
        return javaLabelProviderLargeImages;
    }

    /**
     * Creates a new label provider for the navigator viewer.
     */
    public LabelProvider() {
        super();
        // Normal flags apply until init copies the viewer's own flags.
        this.flags = INavigatorPresentation.FLAGS_NORMAL;
    }

    /**
     * Creates a new label provider for the navigator viewer.
     *
     * @param flags provider flags to control labelling
     */
    public LabelProvider(int flags) {
        super();
        this.flags = flags;
    }

    /**
     * Receives new flags for the navigators view update.
     *
     * @param flags flags that changed
     */
    @Override
    public void onNewFlags(int flags) {
        // Called back by the viewer after init registered this provider, so later label queries
        // use the viewer's current flags.
        this.flags = flags;
    }

    /**
     * Sets new default label flags.
     *
     * @param flags the label flags to set
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns the label flags identifying what elements to show within a view.
     *
     * @return label flags identifying what elements to show within a view
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Hook to {@link Viewer}s which display this label.
     * <p>
     * Note: this as a pure hack, and depends on how the navigator has implemented {@link ICommonContentExtensionSite}.
     * To use it, we need to do some interesting stuff to get access to their <code>getViewer()</code> method.
     *
     * @param aConfig what viewer and configuration this label is associated with.
     */
    public void init(ICommonContentExtensionSite aConfig) {
        // Only a successful lookup is kept; if it fails, viewer stays null and a later init call
        // tries again.
        if (viewer == null) {
            // Ugly hack depending on how the Common Navigator implemented ICommonContentExtensionSite:
            INavigatorContentService iNavigatorContentService = aConfig.getService();
            try {
                // Calls a public no-argument getViewer found on the service's runtime class by
                // reflection. A missing method, a failed call, or a viewer that is not a
                // CommonViewerEx (ClassCastException) all end in the catch, leaving viewer null
                // and the constructor flags in use.
                viewer = (CommonViewerEx) iNavigatorContentService.getClass().getMethod("getViewer").invoke(iNavigatorContentService);
            } catch (Exception eIgnore) {
            }
            if (viewer != null) {
                // Take the viewer's flags before listening so labels match it at once, then follow
                // its changes through onNewFlags.
                flags = viewer.getProviderFlags();
                viewer.addFlagsListener(this);
            }
        }
    }

    public void restoreState(IMemento aMemento) {
    }

    public void saveState(IMemento aMemento) {
    }

    @Override
    public void dispose() {
        super.dispose();
        if (viewer != null) {
            // Unregister from the viewer that init hooked, so flag changes no longer reach this
            // disposed provider.
            viewer.removeFlagsListener(this);
        }
    }

    public boolean isLabelProperty(Object element, String property) {
        // Any property change on any element counts as affecting its label, so the viewer updates
        // the label every time.
        return true;
    }

    /**
     * Method declared on ILabelProvider.
     */
    public Image getImage(Object element) {
        // Projects get an image only when registered with ProjectManager; an unregistered project
        // returns null instead of reaching the later branches.
        if (element instanceof IProject) {
            IProject project = (IProject) element;
            ProjectManager projectManager = ProjectManager.getInstance();
            if (projectManager.isRegistered(project)) {
                int severity = 0;
                try {
                    // Highest problem-marker severity over the project and all its members; a
                    // closed or missing project throws, leaving 0.
                    severity = project.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
                } catch (CoreException ex) {
                    // project doesn't exist or is not open
                }
                Image image = ApplicationUI.getInstance().imageIizi;
                // Severity 0 (no problems, or info only) keeps the plain image; warnings and
                // errors get a decorated one.
                if (severity > 0) {
                    image = ApplicationUI.getInstance().getDecoratedImage(image, severity);
                }
                return image;
            }
            return null;
        } else if (element instanceof INavigatorPresentation) {
            INavigatorPresentation cachePresentation = (INavigatorPresentation) element;
            Image image = cachePresentation.getCNImage(flags);
            // Only DesignerProp nodes carry an error severity, so other presentations return their
            // image undecorated, and a null image is returned as null.
            if (image != null && cachePresentation instanceof DesignerProp) {
                return ApplicationUI.getInstance().getDecoratedImage(image, ((DesignerProp) cachePresentation).getErrorSeverity());
            }
            return image;
        } else if (element instanceof GProp) {
            return DesignerProp.getCNImage((GProp) element, flags);
        } else if (((flags & INavigatorPresentation.FLAG_JAVA_SUPPORT) != 0) && (element instanceof IJavaElement)) {
            return getJavaElementLabelProvider().getImage(element);
        } else {
            IAdapterManager adapterManager = Platform.getAdapterManager();
            // Last resort: ask the platform whether the element adapts to DesignerProp; elements
            // with no adapter get no image.
            DesignerProp cachePresentation = adapterManager.getAdapter(element, DesignerProp.class);
            if (cachePresentation != null) {
                Image image = cachePresentation.getCNImage(flags);
                if (image != null) {
                    return ApplicationUI.getInstance().getDecoratedImage(image, cachePresentation.getErrorSeverity());
                }
                return image;
            }
        }

        return null;
    }

    /**
     * Returns the string label of the given object.
     *
     * @param element ab object to get a label for
     * @return the object's string label
     */
    public String getText(Object element) {
        if (element instanceof INavigatorPresentation) {
            return ((INavigatorPresentation) element).getCNText(flags);
        } else if (element instanceof GProp) {
            return DesignerProp.getCNText((GProp) element, flags);
        } else if (((flags & INavigatorPresentation.FLAG_JAVA_SUPPORT) != 0) && (element instanceof IJavaElement)) {
            return getJavaElementLabelProvider().getText(element);
        } else {
            // Elements matching no branch and with no DesignerProp adapter get null text.
            IAdapterManager adapterManager = Platform.getAdapterManager();
            DesignerProp cacheNode = adapterManager.getAdapter(element, DesignerProp.class);
            return cacheNode != null ? cacheNode.getCNText(flags) : null;
        }
    }

    public StyledString getStyledText(Object element) {
        if (element instanceof INavigatorPresentation) {
            // Follows the same type order as getText; Java elements use the shared provider's
            // styled label.
            return ((INavigatorPresentation) element).getCNStyledText(flags);
        } else if (element instanceof GProp) {
            return DesignerProp.getCNStyledText((GProp) element, flags);
        } else if (((flags & INavigatorPresentation.FLAG_JAVA_SUPPORT) != 0) && (element instanceof IJavaElement)) {
            return getJavaElementLabelProvider().getStyledText(element);
        } else {
            IAdapterManager adapterManager = Platform.getAdapterManager();
            DesignerProp cacheNode = adapterManager.getAdapter(element, DesignerProp.class);
            return cacheNode != null ? cacheNode.getCNStyledText(flags) : null;
        }
    }

    public String getDescription(Object element) {
        if (element instanceof INavigatorPresentation) {
            return ((INavigatorPresentation) element).getCNDescription(flags);
        } else if (element instanceof GProp) {
            return DesignerProp.getCNDescription((GProp) element, flags);
        } else if (((flags & INavigatorPresentation.FLAG_JAVA_SUPPORT) != 0) && (element instanceof IJavaElement)) {
            // For example, label "Foo.java" and path "/app/src/Foo.java" give "Foo.java -
            // /app/src/Foo.java".
            String label = getJavaElementLabelProvider().getText(element);
            if (label != null) {
                return label + " - " + ((IJavaElement) element).getPath().toString();
            }
        }
        // Reached for unmatched elements, for Java elements when Java support is off, and for Java
        // elements whose label is null.
        IAdapterManager adapterManager = Platform.getAdapterManager();
        DesignerProp cacheNode = adapterManager.getAdapter(element, DesignerProp.class);
        if (cacheNode != null) {
            return cacheNode.getCNDescription(flags);
        }

        return null;
    }

    @Override
    public Image getColumnImage(Object element, int column) {
        // Column 0 reuses getImage, so the first column shows the same decorated image as the
        // tree. Other columns get no project or Java handling.
        if (column == 0) {
            return getImage(element);
        }
        if (element instanceof INavigatorPresentation) {
            return ((INavigatorPresentation) element).getCNImage(column, flags);
        } else if (element instanceof GProp) {
            return DesignerProp.getCNImage((GProp) element, column, flags);
        } else {
            IAdapterManager adapterManager = Platform.getAdapterManager();
            DesignerProp cacheNode = adapterManager.getAdapter(element, DesignerProp.class);
            return cacheNode != null ? cacheNode.getCNImage(column, flags) : null;
        }
    }

    @Override
    public String getColumnText(Object element, int column) {
        // Column 0 reuses getText, so the first column shows the element's main label.
        if (column == 0) {
            return getText(element);
        }
        if (element instanceof INavigatorPresentation) {
            return ((INavigatorPresentation) element).getCNText(column, flags);
        } else if (element instanceof GProp) {
            return DesignerProp.getCNText((GProp) element, column, flags);
        } else {
            IAdapterManager adapterManager = Platform.getAdapterManager();
            DesignerProp cacheNode = adapterManager.getAdapter(element, DesignerProp.class);
            return cacheNode != null ? cacheNode.getCNText(column, flags) : null;
        }
    }

    @Override
    public Color getForeground(Object element, int column) {
        // Colours come only from GProp values or a DesignerProp adapter; INavigatorPresentation
        // nodes are not asked directly, and unmatched elements get null, the default colour.
        if (element instanceof GProp) {
            return DesignerProp.getCNForeground((GProp) element, column, flags);
        } else {
            IAdapterManager adapterManager = Platform.getAdapterManager();
            DesignerProp cacheNode = adapterManager.getAdapter(element, DesignerProp.class);
            return cacheNode != null ? cacheNode.getCNForeground(column, flags) : null;
        }
    }

    @Override
    public Color getBackground(Object element, int column) {
        if (element instanceof GProp) {
            return DesignerProp.getCNBackground((GProp) element, column, flags);
        } else {
            IAdapterManager adapterManager = Platform.getAdapterManager();
            DesignerProp cacheNode = adapterManager.getAdapter(element, DesignerProp.class);
            return cacheNode != null ? cacheNode.getCNBackground(column, flags) : null;
        }
    }
}
