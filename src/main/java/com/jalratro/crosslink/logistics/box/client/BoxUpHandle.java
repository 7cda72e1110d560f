/*
 * Callback contract whose execute receives a mutable holder for a report item and may throw any
 * exception.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.jalratro.econnect.dataformat.VariantHolder;

public interface BoxUpHandle{
	public void execute(VariantHolder<Object> p_reportItem) throws Exception;
}
