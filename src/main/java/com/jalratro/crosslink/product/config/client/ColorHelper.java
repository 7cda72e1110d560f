/*
 * Caches the full colour list from the Color service on the client and looks records up by
 * COLOR_ID or COLOR_CODE. load fetches it once under the class lock, and clear drops it and is
 * registered with BufferPool. Each lookup loads the list on demand. A failed fetch throws
 * RuntimeException with the server message and leaves the cache null, so the next call tries
 * again.
 */
package com.jalratro.crosslink.product.config.client;

import com.jalratro.crosslink.product.config.intf.Color;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;

import java.math.BigDecimal;

public class ColorHelper {
	private static RecordSet colorRecordSet = null;

	static {
		BufferPool.register(ColorHelper.class, "clear");
	}

	public synchronized static void load() {
		if (colorRecordSet == null) {
			Color color = new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(Color.class);
			VariantHolder output = new VariantHolder();
			output.value = new TransientRecordSet();
			VariantHolder messageHolder = new VariantHolder();
			try {
				if (!color.list(null, output, messageHolder)) {
					throw new Exception((String) messageHolder.value);
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
			colorRecordSet = (RecordSet) output.value;
		}
	}

	public synchronized static void clear() {
		colorRecordSet = null;
	}

	public static RecordSet getRecordSet() {
		if (colorRecordSet == null) {
			load();
		}
		return colorRecordSet;
	}

	/**
	 * Returns the first record whose COLOR_ID equals colorId. A miss throws a RuntimeException
	 * whose message names the column caption and the id.
	 */
	public static Record getByColorId(BigDecimal colorId) {
		if (colorRecordSet == null) {
			load();
		}
		int index = colorRecordSet.locate(0, "COLOR_ID",
				colorId, 0);
		if (index >= 0) {
			return colorRecordSet.getRecord(index);
		}
		throw new RuntimeException(java.text.MessageFormat.format(DataModel
				.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel
				.getDefault().getCaption("COLOR.COLOR_ID"), colorId));
	}

	/**
	 * Runs the same search on COLOR_CODE, with the code caption in the error message.
	 */
	public static Record getByColorCode(String colorCode) {
		if (colorRecordSet == null) {
			load();
		}
		int index = colorRecordSet.locate(0, "COLOR_CODE",
				colorCode, 0);
		if (index >= 0) {
			return colorRecordSet.getRecord(index);
		}
		throw new RuntimeException(java.text.MessageFormat.format(DataModel
				.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel
				.getDefault().getCaption("COLOR.COLOR_CODE"), colorCode));
	}
}
