/*
 * Supplies the customer hot hint: getData fetches the record for a field value through the remote
 * Customer service, getDisplayer opens the full customer frame for that value, and getTitle gives
 * the hint's caption.
 */
package com.jalratro.crosslink.customer.document.client;

import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.HotHintBasicParser;
import com.jalratro.workbench.client.HotHintDetailDisplayable;
import com.jalratro.workbench.desktop.Workbench;

public class CustomerHotHintParser extends HotHintBasicParser {
	/**
	 * Returns the first record of the single rowset the service fills, or null when get returns
	 * false or throws; an exception is only printed.
	 */
	protected Object getData(Object fieldValue) {
		VariantHolder fatalHolder = new VariantHolder();
		VariantHolder dataHolder = new VariantHolder();
		RecordSet rs = new TransientRecordSet();
		
		dataHolder.value = new RecordSet[] { rs };
		
		Customer customer = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(Customer.class);
		
		try {
			if (customer.get(fieldValue, dataHolder, fatalHolder))
				return ((RecordSet[])dataHolder.value)[0].getRecord(0);
			else
				return null;
		}
		catch (Exception e) {
			e.printStackTrace();
			
			return null;
		}
	}
	
	protected HotHintDetailDisplayable getDisplayer() {
		return new HotHintDetailDisplayable() {
			public void display(Object fieldValue) {
				// Opens a new CustomerFrame on the workbench desktop frame, keyed by the same
				// field value.
				new CustomerFrame().showByKey(Workbench.desktopFrame, fieldValue);
			}
        };
	}
	
	protected String getTitle() {
		return DataModel.getDefault().getCaption("CUSTOMER");
	}
}
