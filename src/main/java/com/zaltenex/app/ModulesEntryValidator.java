/*
 * Checks a comma-separated list of Module names entered in a property editor and describes which
 * extra Modules a build will pull in. validate rejects empty, self-referencing, unknown and
 * repeated names. It then follows the edited Module's references transitively and requires every
 * Module reached to appear in the list. getDescription reruns validate and reads the reference and
 * dependency fields it leaves behind, so the two methods share state through this instance.
 */
package com.zaltenex.app;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.editor.IEntryValidator;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ModulesEntryValidator implements IEntryValidator {
	
	private LinkedHashSet<String> selectedModuleNames = new LinkedHashSet<>();
	
	private String[] moduleNameReferences;
	
	private final LinkedHashSet<String> resolvedDependencies = new LinkedHashSet<>();
	

	@Override
	public String validate(IPropertyEditorController propertyEditorController, PropertyEditorInfo propertyEditorInfo, PropCnr[] cnrs,
			String newValue, String[] peProperties) {
		
		ModuleModel moduleModel = propertyEditorController.getModuleModel();
		var baseProjectName = moduleModel.getProject().getName();
		
		selectedModuleNames.clear();
		// String.split drops trailing empty pieces, so "a," is accepted, while "a,,b" or an empty
		// value yields an empty piece and is rejected.
		for (var moduleName : newValue.split(",")) {
			if (moduleName.trim().isEmpty()) {
				return "Empty Module name is not allowed";
			} else if (moduleName.equals(baseProjectName)) {
				return "Cannot specify its own Module name: " + moduleName;
			} else if (!ProjectManager.getInstance().isRegistered(moduleName)) {
				return "Module project not found: " + moduleName;
			} else if (!selectedModuleNames.add(moduleName)) {
				return "Module already specified: " + moduleName;
			}
		}
		resolvedDependencies.clear();
		
		moduleNameReferences = moduleModel.getModuleNameReferences();
		for (var moduleName : moduleNameReferences) {
			resolvedDependencies.add(moduleName);
		}
		
		// Now we have to resolve nested Module dependencies.
		int numberOfDependencies;
		// Repeats until a pass adds nothing. Example: A references B and B references C; the first
		// pass grows the set from {B} to {B, C}, the second adds nothing, and the loop ends.
		do {
			numberOfDependencies = resolvedDependencies.size();
			// Iterates over a copy because addAll below grows the set being walked.
			for (var moduleName : new ArrayList<String>(resolvedDependencies)) {
				var moduleModelReference = ProjectManager.getInstance().getModuleModel(moduleName);
				if (moduleModelReference == null) {
					return "Dependency to Module project not found: " + moduleName;
				}
				var referencesOfReference = moduleModelReference.getModuleNameReferences();
				resolvedDependencies.addAll(List.of(referencesOfReference));
			}
			
		} while (resolvedDependencies.size() != numberOfDependencies);
		
		
		// Check for missing dependencies
		var missingModules = new ArrayList<String>(resolvedDependencies);
		missingModules.removeAll(selectedModuleNames);
		// A reference cycle can bring the edited Module back into the set, and a Module never
		// needs to list itself.
		missingModules.remove(baseProjectName);
		
		// With A, B and C as above and the value "B", only C is missing, so the single-name
		// message is returned.
		if (missingModules.size() == 1) {
			return "Dependent Module must be specified: " + missingModules.get(0);
			
		} else if (!missingModules.isEmpty()) {
			return "Dependent Modules must be specified:\n  - " + String.join("\n  - ", missingModules);
		}
		return null;
	}
	
	@Override
	public String getDescription(IPropertyEditorController propertyEditorController, PropertyEditorInfo propertyEditorInfo,
			PropCnr[] cnrs, String[] peProperties) {
		
		String newValue = cnrs[0].getString(propertyEditorInfo.atom);
		if (newValue == null) {
			newValue = "";
		}
		
		// Called for its effect on resolvedDependencies and moduleNameReferences, which the text
		// below is built from.
		validate(propertyEditorController, propertyEditorInfo, cnrs, newValue, null);
		
		String result = "";
		if (resolvedDependencies.size() == 1) {
			result = result + "\nOne additional Module project included: " + resolvedDependencies.iterator().next();
			
		} else if (!resolvedDependencies.isEmpty()) {
			result = result + "\nAdditional Module projects included:\n  - " + String.join("\n  - ", resolvedDependencies);
		}
		
		var baseProjectName = propertyEditorController.getModuleModel().getProject().getName();
		if (moduleNameReferences != null) {
			if (moduleNameReferences.length == 1) {
				result = result + "\nThe Module project " + baseProjectName + " depends on " + moduleNameReferences[0];
				
			} else if (moduleNameReferences.length > 0) {
				result = result + "\nThe Module project " + baseProjectName + " depends on:\n  - " + String.join("\n  - ", moduleNameReferences);
			}
		}
		
		return "all modules to include." + result;
	}
	
}
