package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

/**
 * Ordered property list for editing a gauge, grouped a-e.
 */
public class EUIGauge0 extends EUIComp0
{
	/**
	 * Entries like "min=gaugeMin" pair the prop name with a gauge-specific key; the hook group
	 * must stay in line with EUIGauge.annotationTypes.
	 */
	static final Object[] transferProps =
	{
	// 0 GProp Essentials a
	"$", "%extends", "%extendsPrivate", "%extendsFinal",
	// 1 GProp UI Essentials b
	Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE, "type=gaugeType", "style=gaugeStyle", "min=gaugeMin", "max=gaugeMax",
	// 2 GProp UI Event Hooks c
	"$OnUICreate", "$OnUIDestroy", "$OnUIFocus", "$OnUIValueChange",
	// 3 GProp UI Styles d
	"value=gaugeValue", Atom.VSFIELD, Atom.ENABLED, Atom.VISIBLE, Atom.CSS_CLASSNAME,
	// 4 Gauge specific props e
	"area=gaugeArea", "mode=gaugeMode", "major=gaugeMajor", "minor=gaugeMinor", "mint=gaugeMint", "snap=gaugeSnap", "duration=gaugeDuration"
	};

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return componentEditProps;
	}

	/**
	 * Built from transferProps, which is declared earlier and so already set.
	 */
	private final static PropCnrEditorProperties	componentEditProps	= new PropCnrEditorProperties( Activator.setupPanel, transferProps );
}
