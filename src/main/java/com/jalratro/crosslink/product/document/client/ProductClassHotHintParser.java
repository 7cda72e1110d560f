/*
 * Supplies hot-hint data for product class codes. getData resolves the text through
 * ProductClassHelper.get with defaults disallowed, so no field search or dialog occurs, and it
 * returns the first record or null. The title comes from the PROD_CLS caption, and the detail
 * displayer opens a ProductClassFrame on the desktop frame.
 */
package com.jalratro.crosslink.product.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.client.HotHintBasicParser;
import com.jalratro.workbench.client.HotHintDetailDisplayable;
import com.jalratro.workbench.desktop.Workbench;

public class ProductClassHotHintParser extends HotHintBasicParser {

	protected Object getData(Object text) {
		VariantHolder noHolder = new VariantHolder();
		// The one-slot array asks only for the record, not detail data.
		VariantHolder dataHolder = new VariantHolder();
		dataHolder.value = new RecordSet[] { new RecordSet() };
		return ProductClassHelper.get(text, false, null, dataHolder, noHolder) ? ((RecordSet[]) dataHolder.value)[0]
				.getRecord(0)
				: null;
	}

	protected String getTitle() {
		return DataModel.getDefault().getCaption("PROD_CLS");
	}

	protected HotHintDetailDisplayable getDisplayer() {
		return new HotHintDetailDisplayable() {

			public void display(Object key) {
				new ProductClassFrame().showByKey(Workbench.desktopFrame, key);
			}

		};
	}

}
