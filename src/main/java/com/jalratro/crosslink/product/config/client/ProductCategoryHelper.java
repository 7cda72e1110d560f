/*
 * Keeps a client-side copy of all product categories fetched through an RMI stub, plus two derived
 * caches of subsets by category level and by ID length. The subsets are built lazily by scanning
 * the full list and cloning matching records, and clear empties them together with the main copy
 * so they cannot outlive it. get looks up a single category by ID and throws when it is not in the
 * list.
 */
package com.jalratro.crosslink.product.config.client;

import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;

import java.text.MessageFormat;
import java.util.HashMap;

public class ProductCategoryHelper {
	private static RecordSet cachedRecordSet = null;

	/**
	 * Keyed by PROD_CAT_LVL value; each entry holds clones of the matching records.
	 */
	private static HashMap<Integer, RecordSet> recordSetsByLevel = new HashMap<Integer, RecordSet>();

	/**
	 * Keyed by the character length of PROD_CAT_ID.
	 */
	private static HashMap<Integer, RecordSet> recordSetsByIdLength = new HashMap<Integer, RecordSet>();

	static {
		BufferPool.register(ProductCategoryHelper.class, "clear");
	}

	public synchronized static void load() {
		if (cachedRecordSet == null) {
			ProductCategory bean = (new RMIProxy(Consumer
					.getDefaultConsumer().getSession()))
					.newStub(ProductCategory.class);
			VariantHolder result = new VariantHolder();
			result.value = new TransientRecordSet();
			VariantHolder errorMessage = new VariantHolder();

			try {
				if (!bean.list(null, result, errorMessage)) {
					// The plain Exception is caught just below and rethrown as a RuntimeException
					// with only its message, as are exceptions from the stub itself.
					throw new Exception((String) errorMessage.value);
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}

			cachedRecordSet = (RecordSet) result.value;
		}
	}

	public synchronized static void clear() {
		cachedRecordSet = null;
		// The derived maps are cleared here because they were built from the list being dropped.
		recordSetsByLevel.clear();
		recordSetsByIdLength.clear();
	}

	public static RecordSet getRecordSet() {
		if (cachedRecordSet == null) {
			load();
		}

		return cachedRecordSet;
	}

	public static RecordSet getRecordSetByLevel(int prodCatLvl) {
		if (cachedRecordSet == null) {
			load();
		}

		RecordSet result = recordSetsByLevel.get(prodCatLvl);

		// A level with no matching categories still yields an empty set that gets cached, so it is
		// not rescanned; for example with levels 1, 1 and 2 in the list, level 2 gives one record
		// and level 5 an empty set.
		if (result == null) {
			result = new RecordSet(cachedRecordSet.getFormat());

			for (int repeat = 0; repeat < cachedRecordSet.recordCount(); repeat++) {
				Record record = cachedRecordSet.getRecord(repeat);

				if (record.getField("PROD_CAT_LVL").getNumber().intValue() == prodCatLvl) {
					// A clone is appended, not the record from the main list.
					result.append((Record) record.clone());
				}
			}

			recordSetsByLevel.put(prodCatLvl, result);
		}

		return result;
	}

	public static RecordSet getRecordSetByIdLength(int idLength) {
		if (cachedRecordSet == null) {
			load();
		}

		RecordSet result = recordSetsByIdLength.get(idLength);

		if (result == null) {
			result = new RecordSet(cachedRecordSet.getFormat());

			for (int repeat = 0; repeat < cachedRecordSet.recordCount(); repeat++) {
				Record record = cachedRecordSet.getRecord(repeat);

				// Selects by ID length, for example "01" has length 2 and "0102" has length 4.
				if (record.getField("PROD_CAT_ID").getString().length() == idLength) {
					result.append((Record) record.clone());
				}
			}

			recordSetsByIdLength.put(idLength, result);
		}

		return result;
	}

	public static Record get(String productCategoryId) {
		if (cachedRecordSet == null) {
			getRecordSet();
		}

		// A negative index means no record has this PROD_CAT_ID; a found record is returned from
		// the main list itself, not as a clone.
		int index = cachedRecordSet.locate(0, "PROD_CAT_ID", productCategoryId,
				0);

		if (index >= 0) {
			return cachedRecordSet.getRecord(index);
		} else {
			// The error text is the MSG_UNKNOWN_OBJECT sentence with the PROD_CAT_ID caption and
			// the requested ID filled in.
			throw new RuntimeException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("PROD_CAT.PROD_CAT_ID"),
					productCategoryId));
		}
	}

}
