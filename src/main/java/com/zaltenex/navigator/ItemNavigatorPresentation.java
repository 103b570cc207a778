/*
 * Holds a fixed title, image, description and parent for one navigator node and answers the
 * INavigatorPresentation queries from them, ignoring the flags argument throughout. Plain text is
 * the title followed by any additional text. Styled text is either supplied or built from the same
 * two parts on first request and then kept. Children are collected through add and handed out as
 * an array, so hasCNChildren turns true after the first add.
 */
package com.zaltenex.navigator;

import java.util.ArrayList;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class ItemNavigatorPresentation implements INavigatorPresentation {

    private final String title;
    private final Image image;
    private final String description;

    private final Object parent;

    private StyledString styledText;
    private String additionalText;
    private ArrayList<Object> children;

    public ItemNavigatorPresentation(String title, Image image, Object parent) {
        // The description defaults to the title, so getCNDescription returns the bare title rather
        // than falling back to getCNText with its additional text.
        this(title, null, image, title, parent);
    }

    public ItemNavigatorPresentation(String title, Image image, String description, Object parent) {
        this(title, null, image, description, parent);
    }

    /**
     * The styled text must not be null, since the title is read from its string; it is later
     * returned as is, so additional text never appears in the styled label.
     */
    public ItemNavigatorPresentation(StyledString styledText, Image image, Object parent) {
        this.title = styledText.getString();
        this.styledText = styledText;
        this.image = image;
        this.description = this.title;
        this.parent = parent;
    }

    public ItemNavigatorPresentation(StyledString styledText, Image image, String description, Object parent) {
        this.title = styledText.getString();
        this.styledText = styledText;
        this.image = image;
        this.description = description;
        this.parent = parent;
    }

    /**
     * A null styledText is allowed here; getCNStyledText then builds it from the title and
     * additional text on first call.
     */
    public ItemNavigatorPresentation(String title, StyledString styledText, Image image, String description, Object parent) {
        this.title = title;
        this.styledText = styledText;
        this.image = image;
        this.description = description;
        this.parent = parent;
    }

    public void setAdditionalText(String additionalText) {
        this.additionalText = additionalText;
    }

    @Override
    public Object getCNParent(int flags) {
        return parent;
    }

    @Override
    public int getCNCategory() {
        // Every instance reports the same category, so when the viewer comparator sorts by
        // category these nodes stay together and are then ordered by text.
        return 1000;
    }

    @Override
    public IViewerComparator getCNComparator() {
        return null;
    }

    @Override
    public boolean hasCNChildren(int flags) {
        if (children != null) {
            return true;
        }
        return false;
    }

    @Override
    public Object[] getCNChildren(int flags) {
        return children != null ? children.toArray() : EMPTY_ARRAY;
    }

    @Override
    public Image getCNImage(int flags) {
        return image;
    }

    @Override
    public Image getCNImage(int column, int flags) {
        return null;
    }

    @Override
    public String getCNText(int flags) {
        // Joins without a separator: title "Tasks" and additional text " (3)" give "Tasks (3)".
        // With no title only the additional text is returned, and null when both are null.
        return additionalText == null ? title : (title == null ? additionalText : title + additionalText);
    }

    @Override
    public String getCNText(int column, int flags) {
        return getCNText(flags);
    }

    @Override
    public StyledString getCNStyledText(int flags) {
        // Built once and cached, so setAdditionalText must be called before the first styled-text
        // request for the decoration to show.
        if (styledText == null) {
            styledText = new StyledString();
            if (title != null)
                styledText.append(title);
            if (additionalText != null)
                styledText.append(additionalText, StyledString.DECORATIONS_STYLER);
        }
        return styledText;
    }

    @Override
    public String getCNDescription(int flags) {
        return description != null ? description : getCNText(flags);
    }

    /**
     * Adds a child item to this presentation.
     *
     * @param item the child item to add
     */
    public void add(Object item) {
        // The list is created on the first add, so a node that never had a child reports none and
        // returns the shared empty array.
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(item);
    }
}
