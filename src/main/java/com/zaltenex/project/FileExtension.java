/*
 * Maps each kind of module file to its file name suffix and icon name, loading the icon image once
 * on first use.
 */
package com.zaltenex.project;

import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public enum FileExtension {
	VIRTUAL_SPACE(".iiziVS", "virtualspace.gif"),
	CONNECTOR(".iiziConnector", "connector.gif"),
	TEXT(".iiziText", "text_table.png"),
	TRANSLATION(".iiziXlate", "translate.gif"),
	PANEL(".iiziPanel", "panel.png"),
	IMAGE(".iiziImage", "image.png"),
	SELECTOR(".iiziSel", "selector.gif"),
	STYLE(".iiziStyle", "style.png"),
	ANY("", "file.gif"),
	PLUG_IN(null, null);

	public final String extension;
	public final String imageName;

	/**
	 * Filled by getImage on its first call and reused afterwards.
	 */
	private Image image;

	public Image getImage() {
		if (image != null) {
			return image;
		}
		return image = ApplicationUI.getInstance().getImage(imageName);
	}
	/**
	 * Not cached: asks the registry on every call.
	 */
	public ImageDescriptor getImageDescriptor() {
		return ImageRegistry.getInstance().get(imageName);
	}

	FileExtension(String extension, String imageName) {
		this.extension = extension;
		this.imageName = imageName;
	}
}
