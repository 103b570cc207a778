/*
 * Second wizard page, which hosts a RuntimeBuilderComposite for the module chosen on the previous
 * page. The composite reports its validity through onValidate, and that sets page completion. The
 * module may not be known when createControl runs, and the user may go back and pick another one.
 * So setVisible either builds the composite late or re-applies name validators for the new model.
 * A private copy of the model is used to detect that change.
 */
package com.zaltenex.run;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.validator.IValidationMessage;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

class RuntimeBuilderConfigPage extends WizardPage implements IValidationMessage
{
  static final String className = RuntimeBuilderConfigPage.class.getName();
  
  private final NewRuntimeBuilderWizard wizard;
  /**
   * Model the composite was last built or validated against; each time the page is shown, it is
   * compared by identity with wizard.moduleModel.
   */
  private ModuleModel moduleModel;

  private Composite pageComposite;
  
  RuntimeBuilderComposite builderComposite;

  RuntimeBuilderConfigPage(NewRuntimeBuilderWizard wizard)
  {
    super(className);
    this.wizard = wizard;
    setTitle("New iiziRun Builder configuration");
    setDescription("Fill in target folder for build, select app icon and set the text table file name.");
  }

  @Override
  public void createControl(Composite parent)
  {
    GridLayout layout = new GridLayout();
    layout.verticalSpacing = 10;
    layout.horizontalSpacing = 10;
    pageComposite = new Composite(parent, SWT.NONE);
    pageComposite.setLayout(layout);
    setControl(pageComposite);
    
    // The page starts incomplete, and only the composite's onValidate callback can complete it.
    setPageComplete(false);
    moduleModel = wizard.moduleModel;
    
    // With no module chosen yet, building the composite is deferred to setVisible.
    if(this.moduleModel != null)
    {
      builderComposite = new RuntimeBuilderComposite(pageComposite, this.moduleModel, this);
    }
  }
  
  @Override
  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
    if(visible)
    {
      ModuleModel wmm = wizard.moduleModel; 
      if(builderComposite != null)
      {
        builderComposite.setFocus();
        // Identity comparison: returning with the same model object skips revalidation.
        if(wmm != moduleModel)
        {
          moduleModel = wmm;
          // The existing composite is kept; only its name validators are re-bound to the new
          // model.
          builderComposite.applyAtomNameValidators(moduleModel);
        }
      }
      else
      {
        moduleModel = wmm;
        builderComposite = new RuntimeBuilderComposite(pageComposite, moduleModel, this);
        // Relayout is needed because the composite is added after the page was first laid out.
        pageComposite.layout(true, true);
      }
    }
  }

  @Override
  public void onValidate(boolean valid)
  {
    setPageComplete(valid);
  }
}
