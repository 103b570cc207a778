/*
 * Placeholder composite shown while projects load, holding one left-aligned label with a wait
 * image and a message, laid out in a single-column grid.
 */
package com.zaltenex.editor;

import com.zaltenex.ApplicationUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

class LoadingComposite extends Composite {

 LoadingComposite(Composite parent) {
  super(parent,SWT.NONE);
  this.setLayout(new GridLayout(1,false));
  CLabel label = new CLabel(this,SWT.LEFT);
  label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
  label.setImage(ApplicationUI.getInstance().getImage("startup_wait.png"));
  label.setText("\n   Please wait while loading projects...");
 }

}
