package com.zaltenex.run.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.run.IRuntimeBuilder;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;

/**
 * Designer for the iiziRun Builder container; the container itself cannot be moved or deleted.
 */
public class EditorRuntimeBuilderDesignerProp extends DesignerProp
{
	EditorRuntimeBuilderDesignerProp(PropCnr p)
	{
		super(p);
	}
	
  @Override
  protected PropertyEditorSetup getPropertyEditorSetup()
  {
    // A configured builder supplies its own property editor setup; without one the default builder
    // setup is used.
    if(this.propertyContainer instanceof EditorRuntimeBuilderProps)
    {
      IRuntimeBuilder rtb = ((EditorRuntimeBuilderProps)this.propertyContainer).runtimeBuilder;
      if(rtb != null)return rtb.getPropertyEditorSetup();
    }
    return Activator.setupRuntimeBuilder;
  }
	
	/**
	 * @param viewFlags as for other methods
	 * @return image for the iiziRun Builder container, otherwise <code>null</code>
	 */
  @Override
	public Image getCNImage(int viewFlags)
	{
		String imgName = null;
		if(this.propertyContainer instanceof EditorRuntimeBuilderProps)
		{
			imgName = "iizi_run.png";
		}
		return imgName != null ? ApplicationUI.getInstance().getImage(imgName): null;
	}

	/**
	 * @param viewFlags as for other methods
	 * @return text describing the container
	 */
	@Override
	public String getCNText(int viewFlags)
	{
		if(this.propertyContainer instanceof EditorRuntimeBuilderProps)
		{
			return "iiziRun Builder";
		}
		return super.getCNText(viewFlags);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "iiziRun Builder configuration";
	}

	/**
	 * Checks whether an operation may be performed on the container.
	 * @param operation the operation
	 * @return reason why the operation is refused, or <code>null</code>
	 */
  @Override
	public String canPerform(int operation)
	{
		switch(operation)
		{
		case OP_MOVE: // move
			if(this.propertyContainer instanceof EditorRuntimeBuilderProps)
				return "Cannot move container";
			return null;
		case OP_DELETE: // delete
			if(this.propertyContainer instanceof EditorRuntimeBuilderProps)
				return "Cannot delete container";
			return null;
		default:
			return super.canPerform(operation);
		}
	}
}
