/*
 * Caches two record sets fetched from the server in static fields: all spec scopes and all
 * scope-detail rows. Every accessor calls load when its set is null and then reads from the cache.
 * clear drops both sets, and it is registered with the buffer pool so the next access refetches
 * them.
 */
package com.jalratro.crosslink.product.config.client;

import com.jalratro.crosslink.product.config.intf.SpecScope;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;

import java.text.MessageFormat;

/**
 * 定义项范围助手类
 * 
 */
public class SpecScopeHelper {
	/**
	 * 范围录数据集
	 */
	private static RecordSet scopeRecordSet = null;

	/**
	 * 明细录数据集
	 */
	private static RecordSet detailRecordSet = null;

	static {
		// The method is registered by name, so renaming clear would break the pool's callback.
		BufferPool.register(SpecScopeHelper.class, "clear");
	}

	/**
	 * Synchronized so that concurrent callers do not fetch twice. Each set is fetched only while
	 * null. A failed call turns the server message in oMV1 into a RuntimeException and leaves the
	 * field null, so a later call tries again.
	 */
	public synchronized static void load() {
		if (scopeRecordSet == null) {
			SpecScope specScope = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(SpecScope.class);
			VariantHolder oIV = new VariantHolder();
			// The empty TransientRecordSet is the output container, and the result is read back
			// from oIV.value.
			oIV.value = new TransientRecordSet();
			VariantHolder oMV1 = new VariantHolder();

			try {
				if (!specScope.list(null, oIV, oMV1)) {
					throw new Exception((String) oMV1.value);
				}
			} catch (Exception ex) {
				// Only the message is kept, not the original exception.
				throw new RuntimeException(ex.getMessage());
			}

			scopeRecordSet = (RecordSet) oIV.value;
		}

		if (detailRecordSet == null) {
			SpecScope specScope = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(SpecScope.class);
			VariantHolder oIV = new VariantHolder();
			oIV.value = new TransientRecordSet();
			VariantHolder oMV1 = new VariantHolder();

			try {
				if (!specScope.listDetail(null, oIV, oMV1)) {
					throw new Exception((String) oMV1.value);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage());
			}

			detailRecordSet = (RecordSet) oIV.value;
		}
	}

	public synchronized static void clear() {
		scopeRecordSet = null;

		detailRecordSet = null;
	}

	/**
	 * 获取范围录数据集
	 * 
	 * @return 范围录数据集
	 */
	public static RecordSet getRecordSet() {
		// This null check is unsynchronized, but load checks again under its lock.
		if (scopeRecordSet == null) {
			load();
		}

		return scopeRecordSet;
	}

	/**
	 * 根据主键获取范围录
	 * 
	 * @param scopeId
	 *            范围ID
	 * @return 范围录
	 */
	public static Record getByScopeId(String scopeId) {
		if (scopeRecordSet == null) {
			load();
		}

		int rowIndex = scopeRecordSet.locate(0, "SPEC_SCP_ID", scopeId, 0);

		// A negative index means no scope matched, and the RuntimeException names both the ID
		// caption and the scopeId that was searched for.
		if (rowIndex >= 0) {
			return scopeRecordSet.getRecord(rowIndex);
		} else {
			DataModel dataModel = DataModel.getDefault();

			throw new RuntimeException(MessageFormat.format(dataModel
					.getSentence("MSG_UNKNOWN_OBJECT"), dataModel
					.getCaption("SPEC_SCP.SPEC_SCP_ID"), scopeId));
		}
	}

	/**
	 * 获取明细录数据集
	 * 
	 * @return 明细录数据集
	 */
	public static RecordSet getDetailRecordSet() {
		if (detailRecordSet == null) {
			load();
		}

		return detailRecordSet;
	}

	/**
	 * 根据范围ID检索明细录
	 * 
	 * @param scopeId
	 *            范围ID
	 * @return 明细录数据集
	 */
	public static RecordSet getDetailRecordSetByGroupId(String scopeId) {
		if (detailRecordSet == null) {
			load();
		}

		// Matches on SPEC_SCP_ID and returns clones of the matching records in a new set with the
		// same format. For example, with three detail rows of which two belong to S1, the result
		// for S1 holds two rows. A scope with no rows gives an empty set.
		RecordSet temp = new RecordSet(detailRecordSet.getFormat());

		for (int i = 0; i < detailRecordSet.recordCount(); i++) {
			Record record = detailRecordSet.getRecord(i);

			if (record.getField("SPEC_SCP_ID").getString().equals(scopeId)) {
				temp.append((Record) record.clone());
			}
		}

		return temp;
	}
}
