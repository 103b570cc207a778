package com.zaltenex.editor;

import com.zaltenex.navigator.INavigatorPresentation;
import com.zaltenex.navigator.IViewerComparator;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * A node in the property navigator.
 *
 */
class NavigatorNode implements INavigatorPresentation, IAdaptable {
	/**
	 * Null only for the root node; children always get their parent through addChild.
	 */
	private final NavigatorNode parent;
	private LinkedHashSet<GProp<?>> props;
	private LinkedHashSet<GProp<?>> extraProps;
	/**
	 * Stays null until the first child is added, so null means "leaf" to hasChildren and
	 * printTree.
	 */
	private LinkedHashMap<Object, NavigatorNode> children;
	private IJavaElement javaElement;
	private DesignerProp designerProp;
	private ILabelProvider labelProvider;

	/**
	 * Instantiates a new navigator node.
	 */
	NavigatorNode() {
		this.parent = null;
	}

	/**
	 * Instantiates a new navigator node.
	 *
	 * @param parent the parent
	 */
	private NavigatorNode(NavigatorNode parent) {
		this.parent = parent;
	}

	/**
	 * Adds the child.
	 *
	 * @param childKey the child key
	 * @return the navigator node
	 */
	NavigatorNode addChild(Object childKey) {
		NavigatorNode child = new NavigatorNode(this);
		// A key that is neither an IJavaElement nor a DesignerProp throws ClassCastException here.
		if (childKey instanceof IJavaElement) {
			child.javaElement = (IJavaElement) childKey;
		} else {
			child.designerProp = (DesignerProp) childKey;
		}
		if (children == null)
			children = new LinkedHashMap<Object, NavigatorNode>();
		// A repeated key replaces the earlier child node, keeping its original position in the
		// order.
		children.put(childKey, child);
		return child;
	}

	/**
	 * Checks for children.
	 *
	 * @return true, if successful
	 */
	boolean hasChildren() {
		if (children != null)
			return true;
		return false;
	}

	/**
	 * Gets the child.
	 *
	 * @param key the key
	 * @return the child
	 */
	NavigatorNode getChild(Object key) {
		return (children == null) ? null : children.get(key);
	}

	/**
	 * Adds the prop.
	 *
	 * @param prop the prop
	 */
	void addProp(GProp<?> prop) {
		if (props == null)
			props = new LinkedHashSet<GProp<?>>();
		props.add(prop);
	}

	/**
	 * Adds the extra prop.
	 *
	 * @param prop the prop
	 */
	void addExtraProp(GProp<?> prop) {
		if (extraProps == null)
			extraProps = new LinkedHashSet<GProp<?>>();
		extraProps.add(prop);
	}
	
	/**
	 * Sets the java element.
	 *
	 * @param element the element
	 */
	void setJavaElement(IJavaElement element) {
		// A null element is ignored so an existing element is never cleared.
		if (element != null)
			this.javaElement = element;
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.navigator.INavigatorPresentation#getCNParent(int)
	 */
	@Override
	public Object getCNParent(int presentationFlags) {
		return parent;
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.navigator.INavigatorPresentation#getCNCategory()
	 */
	@Override
	public int getCNCategory() {
		// The lowest category, so these nodes sort ahead of other categories.
		return Integer.MIN_VALUE;
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.navigator.INavigatorPresentation#getCNComparator()
	 */
	@Override
	public IViewerComparator getCNComparator() {
		return INavigatorPresentation.DEFAULT_COMPARATOR;
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.navigator.INavigatorPresentation#hasCNChildren(int)
	 */
	@Override
	public boolean hasCNChildren(int presentationFlags) {
		if (children != null)
			return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.navigator.INavigatorPresentation#getCNChildren(int)
	 */
	@Override
	public Object[] getCNChildren(int presentationFlags) {
		ArrayList<Object> list = new ArrayList<Object>();
		if (children != null)
			list.addAll(children.values());
		return list.toArray();
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.navigator.INavigatorPresentation#getCNImage(int)
	 */
	@Override
	public Image getCNImage(int presentationFlags) {
		// Java element nodes need a label provider set first; other nodes need a designerProp, so
		// the root fails here.
		return (javaElement != null) ? labelProvider.getImage(javaElement) : designerProp.getCNImage(presentationFlags);
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.navigator.INavigatorPresentation#getCNImage(int, int)
	 */
	@Override
	public Image getCNImage(int columnIndex, int presentationFlags) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.navigator.INavigatorPresentation#getCNText(int)
	 */
	@Override
	public String getCNText(int presentationFlags) {
		return (javaElement != null) ? labelProvider.getText(javaElement) : designerProp.getCNText(presentationFlags);
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.navigator.INavigatorPresentation#getCNText(int, int)
	 */
	@Override
	public String getCNText(int columnIndex, int presentationFlags) {
		return getCNText(presentationFlags);
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.navigator.INavigatorPresentation#getCNStyledText(int)
	 */
	@Override
	public StyledString getCNStyledText(int presentationFlags) {
		if (javaElement != null) {
			String text = labelProvider.getText(javaElement);
			return (text != null) ? new StyledString(text) : null;
		}
		return designerProp.getCNStyledText(presentationFlags);
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.navigator.INavigatorPresentation#getCNDescription(int)
	 */
	@Override
	public String getCNDescription(int presentationFlags) {
		if (javaElement != null)
			return labelProvider.getText(javaElement);
		return designerProp.getCNDescription(presentationFlags);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.equals(IJavaElement.class))
			return adapter.cast(javaElement);
		if (adapter.equals(DesignerProp.class))
			return adapter.cast(designerProp);
		// GProp requests return the prop container, not the DesignerProp itself.
		if (adapter.equals(GProp.class))
			return adapter.cast(designerProp.getPropCnr());
		return null;
	}

	/**
	 * Sets the label provider.
	 *
	 * @param provider the new label provider
	 */
	void setLabelProvider(ILabelProvider provider) {
		// Propagates to the whole subtree, so children added later do not get the provider.
		this.labelProvider = provider;
		if (children != null) {
			for (NavigatorNode child : children.values()) {
				child.setLabelProvider(provider);
			}
		}
	}
	
	/**
	 * Prints the tree.
	 *
	 * @param indent the indent
	 */
	void printTree(String indent) {
		if (children != null) {
			String str = indent;
			if (parent != null)
				str += "<" + getCNText(0) + "> ";
			for (NavigatorNode child : children.values()) {
				child.printTree(str);
			}
		} else {
			if (javaElement == null) {
				// Leaves with no Java element are expected to have extra props; a null set throws
				// here.
				for (GProp<?> prop : extraProps) {
					System.out.println(indent + "[" + prop.getClass().getName() + "] fullRef = " + prop.getFullPropName());
				}
			} else {
				System.out.println(indent + "[" + javaElement.getClass().getName() + "] " + javaElement.getElementName());
			}
		}
	}
}
