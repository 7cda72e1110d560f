/*
 * Declares a home interface that joins the SalesIntent service and SysTodoHome contracts and adds
 * nine key-based operations, each marked TxMode.COMMIT, each returning a boolean and writing a
 * text message into the supplied VariantHolder.
 */
package com.jalratro.crosslink.sales.intent.homeintf;

import com.jalratro.crosslink.sales.intent.intf.SalesIntent;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface SalesIntentHome extends SalesIntent, SysTodoHome {
	@TxMode(TxMode.COMMIT)
    public abstract boolean close (Object key, VariantHolder<String> message);
	@TxMode(TxMode.COMMIT)
    public abstract boolean reuse (Object key, VariantHolder<String> message);
	/**
	 * Unlike the other operations here, attach takes a second key, refKey, alongside the key of
	 * the record it acts on.
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean attach (Object key, Object refKey, VariantHolder<String> message);
	@TxMode(TxMode.COMMIT)
    public abstract boolean detach (Object key, VariantHolder<String> message);
	@TxMode(TxMode.COMMIT)
    public abstract boolean vendeeChecked (Object key, VariantHolder<String> message);
	@TxMode(TxMode.COMMIT)
    public abstract boolean vendeeUnchecked (Object key, VariantHolder<String> message);
	@TxMode(TxMode.COMMIT)
    public abstract boolean vendeeClosed (Object key, VariantHolder<String> message);
	@TxMode(TxMode.COMMIT)
    public abstract boolean vendeeReused (Object key, VariantHolder<String> message);
	@TxMode(TxMode.COMMIT)
    public abstract boolean vendeeAbolished(Object key, VariantHolder<String> message);
}
