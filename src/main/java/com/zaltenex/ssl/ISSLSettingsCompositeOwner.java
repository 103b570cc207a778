/*
 * Lets an SSL settings composite report status changes and run validation with progress.
 */
package com.zaltenex.ssl;

import org.eclipse.jface.operation.IRunnableWithProgress;

public interface ISSLSettingsCompositeOwner
{

void onStatusUpdate();

void onPerformValidation(IRunnableWithProgress validationProcess);
}
