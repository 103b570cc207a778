package com.zaltenex.link;

/**
 * This interface is implemented by generic classes that need to add information pages to the link wizard.
 * 
 */
public interface ILinkWizardInfo {

}
