/*
 * Abolishes the goods delivery note through GoodsDeliveryNoteHome when the system parameter
 * EXT_GDN_IS_ABOLISH_WHEN_REVERSE_DELIVER equals "T" after trimming. Otherwise it does nothing and
 * returns true.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.util.ResourceBundle;

/**
 * 提货通知单反提货操作楔子
 * 
 */
public class GdnReverseDeliveryWedge implements Wedge {

	/**
	 * Loaded from the package's Res bundle during class initialization, which fails if the bundle
	 * is missing.
	 */
	public static ResourceBundle res = ResourceBundle.getBundle(GdnReverseDeliveryWedge.class.getPackage().getName() + ".Res");

	@SuppressWarnings("unchecked")
	@Override
	public Object run(Object params) throws Exception {
		try {
			GoodsDeliveryNoteHome gdnHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
			VariantHolder<String> errMsg = new VariantHolder();
			VariantHolder<Object> data = new VariantHolder();

			// Six empty sets are passed for abolish to fill. Their contents are not read
			// afterwards.
			data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet() };

			SysParameterHome sysParameterHome=WaiterFactory.getWaiter(SysParameterHome.class);
			//反提货时作废提货通知单
			String gdnAbolishedWhenReverseDeliver = sysParameterHome.getValue("EXT_GDN_IS_ABOLISH_WHEN_REVERSE_DELIVER");
			// The comparison is case-sensitive, so "t" or a null parameter leaves the note
			// untouched.
			if(gdnAbolishedWhenReverseDeliver!=null && gdnAbolishedWhenReverseDeliver.trim().equals("T")){
				if (!gdnHome.abolish(params, data, errMsg)) {
					throw new Exception(errMsg.value);
				}
			}

			return true;

		} catch (Exception ex) {
			// Only the message survives into the new Exception.
			throw new Exception(ex.getMessage());
		} 
	}
}
