/*
 * Adds three topic names to the workbench EnvironmentTopic set; each constant's value equals its
 * own field name.
 */
package com.jalratro.crosslink.types;

/**
 * 运行环境主题定义
 *
 */
public interface EnvironmentTopic
	extends com.jalratro.workbench.types.EnvironmentTopic {
	
	public static final String OFFLINE_TRANSACTION =
		"OFFLINE_TRANSACTION";
	
	public static final String OFFLINE_REFERENCE_NUMBER =
		"OFFLINE_REFERENCE_NUMBER";

	public static final String CUSTOMER_NUMBER =
		"CUSTOMER_NUMBER";
}
