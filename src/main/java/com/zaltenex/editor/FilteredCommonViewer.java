/*
 * Wraps a navigator tree viewer so that its end-node text filter is always the last entry in the
 * filter list and the label provider uses the same filter. init() builds the content and label
 * providers, wraps the label provider in a tooltip-capable decorator and stores it; the
 * constructor then hands that stored provider the filter and installs the filter set unless
 * setFilters has already run. Several overrides only widen access to superclass methods for other
 * packages.
 */
package com.zaltenex.editor;

import com.zaltenex.swt.IFilter;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class FilteredCommonViewer extends CommonViewerEx
{
	private final EndNodeTextFilter	endNodeFilter		= new EndNodeTextFilter();
	private FilterLabelProvider		contentLabelProvider;
	private boolean					filtersApplied;

	public FilteredCommonViewer(Composite parent, int style, IFilter filter)
	{
		this(parent, style, filter, 48);
	}

	public FilteredCommonViewer(Composite parent, int style, IFilter filter,
			int dndDropCenter)
	{
		super(parent, style, dndDropCenter);
		// The filter is wired here rather than in init() because the label provider that init()
		// stored in contentLabelProvider is completed with it on the next line; that field must
		// already be set when this runs.
		endNodeFilter.initialize(this, filter);
		contentLabelProvider.setFilter(endNodeFilter);
		// Skipped when setFilters already ran, so filters set earlier are not replaced by the
		// end-node filter alone.
		if (!filtersApplied)
			setFilters();
	}

	@Override
	// Allow access to other packages
	public void setComparator(ViewerComparator comparator)
	{
		super.setComparator(comparator);
	}

	@Override
	public void addPostSelectionChangedListener(ISelectionChangedListener
	    listener)
	{
		super.addPostSelectionChangedListener(listener);
	}

	@Override
	// Allow access to other packages
	public Tree getTree()
	{
		return super.getTree();
	}

	public void setInput0(Object input)
	{
		super.setInput(input);
	}

	@Override
	// Allow access to other packages
	public void expandToLevel(int level)
	{
		super.expandToLevel(level);
	}

	/**
	 * Init viewer: override in order to customize viewer content/label providers
	 * and initialize drag and drop handlers, if required
	 */
	@Override
	protected void init()
	{
		// Hash lookup lets the viewer map elements to tree items without a linear search.
		setUseHashlookup(true);
		setContentProvider(getNavigatorContentService().createCommonContentProvider());

		FilterLabelProvider labelProvider = new FilterLabelProvider(getNavigatorContentService().createCommonLabelProvider(), endNodeFilter);

		// Use decorator to support viewer tooltips
		setLabelProvider(new NavigatorDecoratingLabelProviderEx(labelProvider));

		initDragAndDrop();

		// Save for filter initialization in the constructor
		this.contentLabelProvider = labelProvider;
	}

	@Override
	public void setLabelProvider(IBaseLabelProvider labelProvider)
	{
		super.setLabelProvider(labelProvider);
	}

	@Override
	public void setFilters(ViewerFilter... filters)
	{
		// Marks the filters as set so the constructor does not install its default set afterwards.
		filtersApplied = true;
		// The end-node filter always goes last; for example, two filters passed in become an array
		// of three with endNodeFilter at index 2, and null or an empty array yields just
		// endNodeFilter.
		if (filters == null || filters.length == 0)
			filters = new ViewerFilter[] { endNodeFilter };
		else
		{
			int length = filters.length;
			ViewerFilter[] newFilters = new ViewerFilter[length + 1];
			System.arraycopy(filters, 0, newFilters, 0, length);
			newFilters[length] = endNodeFilter;
			filters = newFilters;
		}

		super.setFilters(filters);
	}

	public EndNodeTextFilter getFilterInstance()
	{
		return endNodeFilter;
	}
}
