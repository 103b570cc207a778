package com.zaltenex.panel.prop;

/**
 * Initialize sample data feature.
 * 
 */
public interface IInitializeSampleData {

	/**
	 * Initialization operation for 'Initialize with sample data' function,
	 * use in {@link #initializeSampleData(int)} method.
	 */
	public static final int INIT_OPER_MENU = 0;
	
	/**
	 * Initialization operation when creating data during drag and drop.
	 */
	public static final int INIT_OPER_DND = 1;
	
	/**
	 * Initialize to sample values, if operation is supported.
	 * 
	 * @param operation The operation to initialize, one of {@link #INIT_OPER_MENU} or {@link #INIT_OPER_DND}.
	 */
	public abstract void initializeSampleData(int operation);
}
