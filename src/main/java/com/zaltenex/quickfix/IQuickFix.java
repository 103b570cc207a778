package com.zaltenex.quickfix;

import java.util.Map;

/**
 * Interface for a general quick-fix.
 * 
 * @see IQuickFixer
 */
public interface IQuickFix {

	/**
	 * @return the ID of this quick-fix
	 */
	String getID();

	/**
	 * Gets attributes of the IQuickFix being inserted. Returned Map should contain
	 * String key and values as String, Integer, Boolean, etc.
	 * 
	 * @return attributes of this fixer (String key and String, Integer, Boolean, etc as value)
	 */
	Map<String, Object> getAttributes();

}
