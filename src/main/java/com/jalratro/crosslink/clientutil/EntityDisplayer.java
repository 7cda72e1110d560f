/*
 * Opens a detail window for an entity, given its name and key. Each known master-data name maps to
 * a frame whose showByKey opens that record. "DOC" and any name DocHelper accepts as a document
 * type go through DocHelper. Any other name falls back to the workbench base class. When the class
 * is initialized, the static block replaces the inherited defaultDisplayer with an instance of
 * this subclass.
 */
package com.jalratro.crosslink.clientutil;

import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.customer.document.client.CustomerFrame;
import com.jalratro.crosslink.finance.document.client.CashAccountFrame;
import com.jalratro.crosslink.finance.document.client.CurrentAccountFrame;
import com.jalratro.crosslink.humanresource.document.client.EmployeeFrame;
import com.jalratro.crosslink.logistics.document.client.ForwarderFrame;
import com.jalratro.crosslink.logistics.document.client.WarehouseFrame;
import com.jalratro.crosslink.material.document.client.BOMFrame;
import com.jalratro.crosslink.product.document.client.ProductClassFrame;
import com.jalratro.crosslink.purchase.document.client.VenderFrame;
import com.jalratro.crosslink.retail.document.client.ShopFrame;
import com.jalratro.crosslink.sales.document.client.VendeeFrame;

import java.awt.Component;
import java.util.HashMap;

public class EntityDisplayer extends
		com.jalratro.workbench.clientutil.EntityDisplayer {

	static {
		defaultDisplayer = new EntityDisplayer();
	}

	/**
	 * Returns true once a frame has been asked to show the key. It returns false only when a
	 * document type or key can't be resolved, and otherwise returns whatever the base class
	 * returns.
	 */
	@Override
	public boolean display(Component parent, String entityName,
			HashMap<String, String> parameters, Object value) {
		boolean bReturn = true;

		if (entityName.equals("PRODUCT_CLASS")) {
			new ProductClassFrame()
					.showByKey(parent, value);
		} else if (entityName.equals("BOM")) {
			new BOMFrame()
					.showByKey(parent, value);
		} else if (entityName.equals("VENDER")) {
			new VenderFrame()
					.showByKey(parent, value);
		} else if (entityName.equals("VENDEE")) {
			new VendeeFrame()
					.showByKey(parent, value);
		} else if (entityName.equals("WAREHOUSE")) {
			new WarehouseFrame()
					.showByKey(parent, value);
		} else if (entityName.equals("FORWARDER")) {
			new ForwarderFrame()
					.showByKey(parent, value);
		} else if (entityName.equals("CUSTOMER")) {
			new CustomerFrame()
					.showByKey(parent, value);
		} else if (entityName.equals("SHOP")) {
			new ShopFrame()
					.showByKey(parent, value);
		} else if (entityName.equals("CURRENT_ACCOUNT")) {
			new CurrentAccountFrame()
					.showByKey(parent, value);
		} else if (entityName.equals("CASH_ACCOUNT")) {
			new CashAccountFrame()
					.showByKey(parent, value);
		} else if (entityName.equals("EMPLOYEE")) {
			new EmployeeFrame()
					.showByKey(parent, value);
		} else if (entityName.equals("DOC")
				|| DocHelper.isDocType(entityName)) {
			String docType = null;
			Object keyValue = null;

			// A document-type entity name is itself the type, and the whole value is the key. For
			// the generic "DOC" name, the type comes from the DOC_TYPE parameter, or else from the
			// first element of an array value.
			if (DocHelper.isDocType(entityName)) {
				docType = entityName;
				keyValue = value;
			} else {
				if (parameters != null && parameters.containsKey("DOC_TYPE")) {
					docType = parameters.get("DOC_TYPE");
					keyValue = value;
				} else if (value.getClass().isArray()) {
					Object[] array = (Object[]) value;

					// Turns an array value into a type and a key. For example, {"SO", 42} gives
					// type "SO" with key 42, and {"SO", 1, 2} gives type "SO" with key Object[]{1,
					// 2}. An array shorter than two leaves both null.
					if (array.length >= 2) {
						docType = (String) array[0];

						if (array.length == 2) {
							keyValue = array[1];
						} else {
							keyValue = new Object[array.length - 1];
							System.arraycopy(array, 1, keyValue, 0,
									array.length - 1);
						}
					}
				}
			}

			// A missing type or key makes the call report failure without opening anything.
			if (docType == null || keyValue == null) {
				return false;
			} else {
				// A String key containing '=' is handed over as a key string rather than as a
				// single key value.
				if (keyValue instanceof String
						&& ((String) keyValue).indexOf('=') >= 0) {
					DocHelper.showByKeyString(parent, docType,
							(String) keyValue);
				} else {
					DocHelper.showByKey(parent, docType, keyValue);
				}
			}
		} else {
			bReturn = super.display(parent, entityName, parameters, value);
		}

		return bReturn;
	}
}
