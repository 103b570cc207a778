package com.zaltenex.panel.prop.chart;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropCnrChoiceOption;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.chart.ChartTheme;
import com.galvedor.prop.ui.chart.UIChart;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * <p>
 * <b>Extend support for properties of type <i>UIChart</i>.</b>
 * </p>
 */
public class EUIChart extends UIChart implements IEUIComp, IChartProps {
	
	/** Styles supported by the chart */
	private static final String[] supportedStyles = new String[] { 
			"*extends", "*font", "*bg", "*text", "*border", "*outline", "*margin", "*padding", "*box", "*opacity", "*image"
	};

	/** Chart  properties */
	private UIChartDesignerProp designer = new UIChartDesignerProp(this);

	/** Image preview for design-time */
	private ImagePreview imagePreview;
	
	/** Allowed children for a UIChart  */
	private static final Class<?>[] possibleChildren = new Class<?>[] {
		EAxis2D.class
	  , EPlot2D.class
	  , ESeries.class
	};

	/** Excluded properties for the component public API */
	private static final Set<String> excluded = Set.of("visible", "enabled", "readOnly");

	/** Chart theme option */
	private static final IPropCnrChoiceOption<?>[] choices = new IPropCnrChoiceOption<?>[] {
		ChartTheme.Gradient_Julie
	};

	/** Extends supported */
	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] { 
			EUIChart.class
		  };
	
    /**
     * Component method annotation types supported.
     * <p>
     * Defines the components source code method annotation types supported for linking.
     * </p>
     */
    
    private static final AnnotationType[] methodReferenceAnnotationTypes = { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy };

	public EUIChart() {
		super();
	}

	public EUIChart(Atom name) {
		super(name);
	}

	/**
	 * Specifies the styles instance for a component applet. May be overriden if the applet utilises components
	 * with specific styles object.
	 */
	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}
	
	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		// The styles and preview props are added only when not already present, and the returned
		// instances are kept in the fields.
		styles = (Styles)maybeAddProp((IGProp)createStyles());
		imagePreview = (ImagePreview)maybeAddProp((IGProp)new ImagePreview(Atom.UI_PREVIEW));
		// Called after the predefined props exist so the editor container is created with them in
		// place.
		getEditorPropCnr(true);
	}
	
	/**
	 * Reloads the preview from the existing prop instead of creating one, keeping the field set
	 * when the chart is restored rather than built.
	 */
	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}
	
	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public UIChartDesignerProp getDesigner() {
		return designer;
	}
	
	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUIChart;
	}

	@Override
	public String getCNDescriptionType() {
		return "Chart";
	}

	@Override
	public EUIChart clone() {
		// A fresh designer bound to the clone; the inherited one would still point at the original
		// chart.
		EUIChart clone = (EUIChart) super.clone();
		clone.designer = new UIChartDesignerProp(clone);
		return clone;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}
	
	@Override
	public Set<String> getExcluded() {
		return excluded;
	}

	@Override
	public IPropCnrChoiceOption<?>[] getChoices() {
		return choices;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Chart styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Chart";
	}

	/**
	 * Selection in the extends dialog is limited to the same classes reported by
	 * getExtendsPossibleClasses.
	 */
	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}
	
    /**
     * <p>
     * Lists the types of component's source code method annotations for which method reference linking is supported.
     * </p>
     */
    
    @Override
    public AnnotationType[] getMethodReferenceAnnotationTypes() {
        return methodReferenceAnnotationTypes;
    }

	@Override
	public IStatus isLinkCapable(LinkData ctx) {
		return isUIComponentLinkCapable(ctx);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData ctx) {
		return getUIComponentLinkOperations(ctx);
	}

	/**
	 * A missing default plot is recorded as an error but verification still returns true; only a
	 * failing superclass check returns false.
	 */
	@Override
	public boolean verify(PropVerification ctx) {
		if (!super.verify(ctx)) {
			return false;
		}
		// Verify that there is a default plot in the component
		if (getDefaultPlot() == null) {
			ctx.add(new PropVerificationError("default.plot", PropVerificationError.Severity.ERROR, "Default plot", this, "Missing default plot"));
		}
		return true;
	}

	/**
	 * The transfer list is shared with EUIChart0, which also builds the editor properties from it,
	 * so one change affects both.
	 */
	@Override
	public Object[] getTransferProps() {
		return EUIChart0.transferProps;
	}
	
}
