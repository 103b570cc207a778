package com.zaltenex.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;

/** Job 13: the new-panel wizard writes a panel that opens in the panel editor; the device list comes from viewports.csv. */
class PanelEditorInEclipse
{
	@AfterEach
	void close()
	{
		EditorProjects.closeEditors();
	}

	@Test
	void newPanelWizardCreatesAPanelThatOpensInThePanelEditor() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		assertTrue(EditorProjects.finish(NewPanelWizard::new, "MainPanel"));
		IFile file = model.getPanelModuleFolder().getDirectory().getFile("MainPanel.iiziPanel");
		assertTrue(file.exists(), file + " not created");
		assertInstanceOf(PanelEditor.class, EditorProjects.open(file));
	}

	@Test
	void defaultDevicesAreTheNamedAppleDevicesInBothOrientations() throws Exception
	{
		EditorProjects.started();
		List<String> devices = UIDevices.getDefaultDevices().stream().map(d -> d.getName() + " " + d.getWidth() + "x" + d.getHeight()).toList();
		assertEquals(14, devices.size(), devices.toString());
		assertTrue(devices.contains("iPhone 6 375x667") && devices.contains("iPhone 6 667x375"), devices.toString());
		assertTrue(devices.contains("iPad Pro 12.9 1024x1366"), devices.toString());
	}
}
