/*
 * Adds close and reuse actions, each marked TxMode.COMMIT, to a goods moving application service
 * that also carries the to-do operations of SysTodoHome.
 */
package com.jalratro.crosslink.logistics.moving.homeintf;

import com.jalratro.crosslink.logistics.moving.intf.GoodsMovingApplication;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface GoodsMovingApplicationHome extends GoodsMovingApplication,
		SysTodoHome {
	// 关闭
	@TxMode(TxMode.COMMIT)
	public abstract boolean close(Object obj, VariantHolder<String> message);

	// 重启
	@TxMode(TxMode.COMMIT)
	public abstract boolean reuse(Object obj, VariantHolder<String> message);
}
