// Stand-in for the runtime library type com.galvedor.prop.IPropCnrChoiceOption (no registry serves it).
package com.galvedor.prop;

/**
 * One option of a choice between containers (an enum constant naming the container's property).
 */
public interface IPropCnrChoiceOption<VALUE> {

	String name();

	String getPropName();

	/**
	 * @return the option stored as that value, or null.
	 */
	IPropCnrChoiceOption<?> getChoice(int value);

}
