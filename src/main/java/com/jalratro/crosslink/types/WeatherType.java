/*
 * Declares only the weather type table identifier, with no weather codes.
 */
package com.jalratro.crosslink.types;

/**
 * 天气类型代码表
 *
 */
public interface WeatherType {
	public static final String ID_STRING = "WTHR_TYPE";
}
