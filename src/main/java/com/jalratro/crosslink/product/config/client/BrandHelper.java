/*
 * Caches two brand lists fetched from the server on the client: every brand, and the subset the
 * current user may use. Both load lazily through the synchronized load and are dropped together by
 * clear, which is registered with BufferPool under that method name. Server failures surface as
 * RuntimeException carrying the server's message. The full list is assigned only after a
 * successful fetch, so a failed load leaves it null and the next call retries.
 */
package com.jalratro.crosslink.product.config.client;

import com.jalratro.crosslink.product.security.intf.UserBrand;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;

public class BrandHelper {
	private static RecordSet brandRecordSet = null;

	private static RecordSet validBrandRecordSet = null;

	static {
		BufferPool.register(BrandHelper.class, "clear");
	}

	/**
	 * Fills whichever cache is null. getRecordSet is called from inside load; since it runs on the
	 * same thread holding the class lock, the re-entry does not block.
	 */
	public synchronized static void load() {
		if (brandRecordSet == null) {
			com.jalratro.crosslink.product.config.intf.Brand brand = new RMIProxy(
					Consumer.getDefaultConsumer().getSession()).newStub(com.jalratro.crosslink.product.config.intf.Brand.class);
			VariantHolder output = new VariantHolder();
			output.value = new TransientRecordSet();
			VariantHolder messageHolder = new VariantHolder();
			try {
				if (!brand.list(null, output, messageHolder)) {
					throw new Exception((String) messageHolder.value);
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
			brandRecordSet = (RecordSet) output.value;
		}

		if (validBrandRecordSet == null) {
			// Starts from a copy of the full brand set, which getRecordSet loads first if needed, so
			// the filtering below leaves the shared full brand set intact.
			validBrandRecordSet = (RecordSet) getRecordSet().clone();
			UserBrand ub = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(UserBrand.class);
			VariantHolder validated = new VariantHolder();
			VariantHolder ids = new VariantHolder();
			ids.value = new String[0];
			VariantHolder messageHolder = new VariantHolder();
			try {
				if (!ub.listValidated(null, validated, ids, messageHolder)) {
					throw new Exception((String) messageHolder.value);
				}
				// When validated is true, every brand is allowed and the clone stays whole.
				// Otherwise an empty id list empties it, and a non-empty list keeps only brands
				// whose id appears in it.
				if (!((Boolean) validated.value).booleanValue()) {
					String[] idArray = (String[]) ids.value;
					if (idArray.length != 0) {
						// Walks backwards so deleting record i does not shift the records still to
						// visit. Example: for records A, B, C and ids {B}, C is deleted at i=2, B
						// is kept and A is deleted at i=0, leaving only B.
						for (int i = validBrandRecordSet.recordCount() - 1; i >= 0; i--) {

							boolean validated2 = false;
							String brandId = validBrandRecordSet.getRecord(i)
									.getField("BRAND_ID").getString();
							int j = 0;
							while (j < idArray.length) {
								if (brandId.equals(idArray[j])) {
									validated2 = true;
									break;
								}
								j++;
							}
							if (!validated2) {
								validBrandRecordSet.delete(i);
							}
						}
					} else {
						validBrandRecordSet.clear();
					}
				}
			}

			catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	public synchronized static void clear() {
		brandRecordSet = null;
		validBrandRecordSet = null;
	}

	public static RecordSet getRecordSet() {
		if (brandRecordSet == null) {
			load();
		}
		return brandRecordSet;
	}

	/**
	 * Returns the first record whose BRAND_ID equals brandId. An unknown id throws a
	 * RuntimeException built from the MSG_UNKNOWN_OBJECT sentence, the column caption and the id.
	 */
	public static Record getByBrandId(String brandId) {
		if (brandRecordSet == null) {
			load();
		}
		int index = brandRecordSet.locate(0, "BRAND_ID",
				brandId, 0);
		if (index >= 0) {
			return brandRecordSet.getRecord(index);
		}
		throw new RuntimeException(java.text.MessageFormat.format(DataModel
				.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel
				.getDefault().getCaption("BRAND.BRAND_ID"), brandId));
	}

	/**
	 * Calls load, which builds the filtered list, only while the list is null.
	 */
	public static RecordSet getValidRecordSet() {
		if (validBrandRecordSet == null) {
			load();
		}

		return validBrandRecordSet;
	}
}
