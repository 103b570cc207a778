package com.zaltenex.panel.prop.chart;

import com.galvedor.prop.IPropCnrChoiceOption;

import java.util.Set;

/**
 * Interface used to allow for excluding some properties, adding choice options and 
 * creating complex property names.
 *
 */
public interface IChartProps {
	
	/**
	 * The set returned may be shared and immutable (EUIChart uses Set.of), so callers must not
	 * modify it.
	 */
	Set<String> getExcluded();

	IPropCnrChoiceOption<?>[] getChoices();

	/**
	 * Change the display name of a property in the property grid.
	 * @param name  the property name
	 * @return   the display name, by default the given name
	 */
	default String getRelaceName(String name) {
		return name;
	}

}
