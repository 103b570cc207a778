/*
 * Refreshes error state for a container that must be both a PropCnr and an IPropDesigner, or the
 * casts throw ClassCastException. It notifies the designer at once. Then, if the model has
 * finished loading and is not disposed, it queues a verification whose completion notifies the
 * designer again. A folder whose settings carry tree errors is also printed to standard error.
 */
package com.zaltenex.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleModel;
import com.galvedor.prop.ISynchronizeMarkers;
import com.galvedor.prop.PropCnr;

public interface ISynchronizeEclipseMarkers extends ISynchronizeMarkers {
	
	public default void synchronizeEclipseMarkers() {
    	PropCnr cnr = (PropCnr) this;
    	if (!cnr.isDisposed()) {
    		if (this instanceof FolderPropCnr f) {
    			EditorFolderSettingsProp folderSettings = f.getSettings();
    	     	if ((folderSettings != null) && (folderSettings.hasPropTreeError(true))) {
    	     		System.err.println("ISynchronizeEclipseMarkers -> ERROR = " + f.getIFolder());	
    	     	}
    	    }
    		DesignerProp designer = ((IPropDesigner) this).getDesigner();
    		designer.onPropErrorChanged();

    		ModuleModel model = designer.getModel();
    		if ((model != null) && model.hasCompletedLoading() && !model.isDisposed()) {
    			PropHelper.queueVerify(cnr, model.getKStringInfoProvider(),
    				() -> designer.onPropErrorChanged());
    		}
    	}
    }
}
