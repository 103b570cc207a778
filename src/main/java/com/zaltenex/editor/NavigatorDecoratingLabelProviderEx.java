/*
 * Navigator label provider that lets a DesignerProp adapted from each element override tool tip
 * behaviour. It defers to the inherited navigator provider whenever no adapter is found or the
 * adapter supplies no setting.
 */
package com.zaltenex.editor;

import com.zaltenex.prop.DesignerProp;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.internal.navigator.NavigatorDecoratingLabelProvider;

/**
 * Extended navigator label provider that takes tool tip settings from the
 * DesignerProp adapter of an element. Based on Eclipse internal
 * NavigatorDecoratingLabelProvider.
 */
@SuppressWarnings("restriction")
public class NavigatorDecoratingLabelProviderEx extends NavigatorDecoratingLabelProvider {

	public NavigatorDecoratingLabelProviderEx(ILabelProvider provider) {
		super(provider);
	}

	@Override
	public boolean useNativeToolTip(Object object) {
		DesignerProp prop = Platform.getAdapterManager().getAdapter(object, DesignerProp.class);
		// When the property has its own tool tip, the native tool tip is turned off and
		// getToolTipText returns no text, so only the property's tool tip shows.
		if (prop != null && prop.hasCNToolTip(null)) {
			return false;
		} else {
			return super.useNativeToolTip(object);
		}

	}
	
	@Override
	public String getToolTipText(Object element) {
		DesignerProp prop = Platform.getAdapterManager().getAdapter(element, DesignerProp.class);
		if (prop != null && prop.hasCNToolTip(null)) {
			return null;
		} else {
			return super.getToolTipText(element);
		}
	}
	
	@Override
	public int getToolTipTimeDisplayed(Object object) {
		DesignerProp prop = Platform.getAdapterManager().getAdapter(object, DesignerProp.class);
		if (prop != null) {
			int result = prop.getCNToolTipTimeDisplayed(null);
			// A negative value means no setting: -1 falls back to the inherited time, while 0 is
			// returned as is.
			if (result >= 0) {
				return result;
			}
		}
		return super.getToolTipTimeDisplayed(object);
	}
	
	@Override
	public int getToolTipDisplayDelayTime(Object object) {
		DesignerProp prop = Platform.getAdapterManager().getAdapter(object, DesignerProp.class);
		if (prop != null) {
			int result = prop.getCNToolTipDisplayDelayTime(null);
			if (result >= 0) {
				return result;
			}
		}
		return super.getToolTipDisplayDelayTime(object);
	}

	@Override
	public Point getToolTipShift(Object object) {
		DesignerProp prop = Platform.getAdapterManager().getAdapter(object, DesignerProp.class);
		if (prop != null) {
			Point result = prop.getCNToolTipShift(null);
			// A null shift likewise falls back to the inherited one.
			if (result != null) {
				return result;
			}
		}
		return super.getToolTipShift(object);
	}

}
