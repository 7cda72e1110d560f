package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * Server-side waiter for goods delivery notes. Each note is a GDN row that shares its key with an
 * STB row (GDN_NUM equals STB_NUM). Every public method takes key as Object[] {unit id, note
 * number}. Each one reports failure by returning false with the text in message, after flagging
 * the transaction for rollback.
 */
public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
	private static final String STB_UID_QUERY = "SELECT"
			+ " A.PROD_UID, A.PROD_ID, A.QTY"

			+ " FROM STB_UID A";

	public boolean redo(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
			String stbNum = (String) (((Object[]) key)[1]);
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			// 还原GDN
			statement
					.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID "
							+ "AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("GDN_NUM", stbNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("NEW_PROGRESS", "PG");
			// This is a conditional state change: it only succeeds while PROGRESS is still "CN"
			// and moves it to "PG". Zero rows means a missing note or a wrong state, which are
			// reported with the same message.
			if (statement.executeUpdate() == 0) {
				// 出库单当前状态不允许还原
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("GDN"), stbNum));
			}
			// 检查STB状态并锁定
			statement
					.prepare("UPDATE STB SET FSCL_UNIT_ID = FSCL_UNIT_ID WHERE UNIT_ID = :UNIT_ID AND "
							+ "STB_NUM = :STB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND "
							+ "LDG_STB_NUM IS NULL");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STB_NUM", stbNum);
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("GDN"), stbNum));
			}
			statement
					.prepare("SELECT WAREH_ID, LGC_WAREH_ID, TTL_RWD FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STB_NUM", stbNum);
			ResultSet rs = statement.executeQuery();
			// The row is known to exist because the locking update just matched it, so the result
			// of next() is not checked.
			rs.next();
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			BigDecimal lgcWarehId = rs.getBigDecimal("LGC_WAREH_ID");
			BigDecimal ttlRwd = rs.getBigDecimal("TTL_RWD");
			rs.close();
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"GOODS_DELIVERY_NOTE_REDO", warehId, message)) {
				throw new Exception((String) message.value);
			}
			// compareTo is used rather than equals so that a BigDecimal with a different scale,
			// such as 1 against 1.0, still matches UNKNOWN_ID.
			if (lgcWarehId != null
					&& lgcWarehId.compareTo(Global.UNKNOWN_ID) == 0) {
				statement
						.prepare("UPDATE STB SET LGC_WAREH_ID = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("STB_NUM", stbNum);
				statement.executeUpdate();
				// STB_DTL无需处理。
			}
			// 有返利时清除返利
			if (ttlRwd != null && ttlRwd.compareTo(BigDecimal.ZERO) != 0) {
				resetRewardTax(unitId, stbNum);
			}
			RecordSet docRecords = new RecordSet();
			// 查找来源单据
			statement
					.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB_DOC "
							+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STB_NUM", stbNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					docRecords);
			// When source documents are linked, each one is stopped first, then the note's details
			// and UIDs are deleted and its totals cleared. A note with no STB_DOC rows keeps its
			// lines.
			if (docRecords.recordCount() > 0) {
				// 中止源单
				for (int i = 0; i < docRecords.recordCount(); i++) {
					stopDocDeliver(
							docRecords.getRecord(i).getField("SRC_DOC_TYPE")
									.getString(), docRecords.getRecord(i)
									.getField("SRC_DOC_UNIT_ID")
									.getNumber(), docRecords.getRecord(i)
									.getField("SRC_DOC_NUM").getString(),
							message);
				}
				statement
						.prepare("DELETE FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("STB_NUM", stbNum);
				statement.executeUpdate();
				statement
						.prepare("DELETE FROM STB_UID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("STB_NUM", stbNum);
				statement.executeUpdate();
				statement
						.prepare("UPDATE STB SET TTL_QTY = 0, TTL_VAL = 0, TTL_TAX = 0, TTL_MKV = NULL, TTL_COST = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("STB_NUM", stbNum);
				statement.executeUpdate();
			}
			statement.close();
			// Registered extensions run after all database changes and inside the same
			// transaction, so an exception thrown there rolls everything back through the catch
			// block.
			WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName()
					+ ".redo", key);
			// A null result skips reloading the note. Otherwise the reloaded note becomes the
			// return value, so a failed get also reports failure.
			return (result == null) ? true
					: ((GoodsDeliveryNoteHome) WaiterFactory
							.getWaiter(GoodsDeliveryNoteHome.class)).get(
							key, result, message);
		} catch (Exception ex) {
			// Every failure, including permission and state checks, ends here. The caller gets
			// false and a formatted message, and the transaction is marked for rollback instead of
			// having the exception propagate.
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
		}
		return false;
	}

	public boolean abolish(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
			String stbNum = (String) (((Object[]) key)[1]);
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			// A single statement checks the state and cancels the note. It requires the note to be
			// unsuspended, uncancelled and not ledgered, and its GDN to have progress "PG" or
			// "CN". Zero rows means the note cannot be abolished.
			statement
					.prepare("UPDATE STB SET CANCELLED = :NEW_CANCELLED "
							+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SUSPENDED = :SUSPENDED AND "
							+ "CANCELLED = :CANCELLED AND LDG_STB_NUM IS NULL AND EXISTS(SELECT 1 FROM GDN "
							+ "WHERE UNIT_ID = STB.UNIT_ID AND GDN_NUM = STB.STB_NUM AND "
							+ "PROGRESS IN ('PG', 'CN'))");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STB_NUM", stbNum);
			statement.setString("NEW_CANCELLED", "T");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() == 0) {
				// 出库单当前状态不允许作废
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("GDN"), stbNum));
			}
			statement
					.prepare("SELECT A.WAREH_ID, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, "
							+ "A.SRC_DOC_NUM, B.PROGRESS FROM STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND "
							+ "A.STB_NUM = B.GDN_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STB_NUM", stbNum);
			ResultSet rs = statement.executeQuery();
			// A row is guaranteed because the update's EXISTS clause required the matching GDN
			// that this inner join needs.
			rs.next();
			String srcDocType = rs.getString("SRC_DOC_TYPE");
			BigDecimal srcDocUnitId =  rs.getBigDecimal("SRC_DOC_UNIT_ID");
			String srcDocNum = rs.getString("SRC_DOC_NUM");
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			String progress = rs.getString("PROGRESS");
			rs.close();
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome
					.validate(null, "GOODS_DELIVERY_NOTE_ABOLISH",
							warehId, message)) {
				throw new Exception((String) message.value);
			}
			RecordSet docRecords = new RecordSet();
			// 查找来源单据
			statement
					.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB_DOC "
							+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STB_NUM", stbNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					docRecords);
			if (docRecords.recordCount() > 0) {
				// Linked source documents are stopped only when the GDN had reached "CN". With no
				// STB_DOC rows, the single source stored on STB is stopped instead, provided all
				// three fields are present.
				if (progress.equals("CN")) {
					// 中止源单
					for (int i = 0; i < docRecords.recordCount(); i++) {
						stopDocDeliver(docRecords.getRecord(i)
								.getField("SRC_DOC_TYPE").getString(),
								docRecords.getRecord(i)
										.getField("SRC_DOC_UNIT_ID")
										.getNumber(), docRecords.getRecord(
										i).getField("SRC_DOC_NUM")
										.getString(), message);
					}
				}
			} else if (srcDocType != null && srcDocUnitId != null
					&& srcDocNum != null && srcDocNum.length() > 0) {
				// 中止源单
				stopDocDeliver(srcDocType, srcDocUnitId, srcDocNum, message);
			}
			if (srcDocType != null && srcDocUnitId != null
					&& srcDocNum != null && srcDocNum.length() > 0) {
				// A GDN source with number "*" marks a parent note. Each child that points to it
				// through LDG_STB_NUM is unlinked, abolished recursively, and then linked back.
				// The unlink is required because abolish only matches rows whose LDG_STB_NUM is
				// null.
				if (srcDocType.equals("GDN") && srcDocNum != null
						&& srcDocNum.equals("*")) {
					// 如果为总店的出库单。则需要把所有的下级店单据的转到其它单号，然后作废订单，最后还原为下级店单据
					statement
							.prepare("SELECT STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("LDG_STB_NUM", stbNum);
					RecordSet childRecords = new RecordSet();
					RecordSetHelper.loadFromResultSet(
							statement.executeQuery(), childRecords);
					statement
							.prepare("UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND "
									+ "STB_NUM = :STB_NUM");
					statement.setBigDecimal("UNIT_ID", unitId);
					// Going through WaiterFactory makes each child's abolish use the
					// factory-provided waiter rather than calling this instance directly.
					GoodsDeliveryNoteHome goodsDeliveryNoteHome = (GoodsDeliveryNoteHome) WaiterFactory
							.getWaiter(GoodsDeliveryNoteHome.class);
					// 变更为没有关联
					for (int i = 0; i < childRecords.recordCount(); i++) {
						statement.setString("STB_NUM", childRecords
								.getRecord(i).getField("STB_NUM")
								.getString());
						statement.setString("LDG_STB_NUM", null);
						statement.executeUpdate();
						// If any child fails, the whole abolish fails. Children already processed
						// are restored by the rollback.
						if (!goodsDeliveryNoteHome.abolish(new Object[] {
								unitId,
								childRecords.getRecord(i)
										.getField("STB_NUM").getString() },
								result, message)) {
							throw new Exception((String) message.value);
						}
						// 变更为原来的关联
						statement.setString("STB_NUM", childRecords
								.getRecord(i).getField("STB_NUM")
								.getString());
						statement.setString("LDG_STB_NUM", stbNum);
						statement.executeUpdate();

					}
					statement.close();
				} else {
					// Any other source has its delivery task terminated. A failure there aborts
					// the abolish with the task's message.
					GoodsDeliveryTaskHome goodsDeliveryTaskHome = (GoodsDeliveryTaskHome) WaiterFactory
							.getWaiter(GoodsDeliveryTaskHome.class);
					if (!goodsDeliveryTaskHome.terminate(unitId, srcDocType,
							srcDocUnitId, srcDocNum, message)) {
						throw new Exception((String) message.value);
					}
				}
				// 需要把SKU与单的关联关系删除
				if (srcDocType.equals("CDO")) {
					statement
							.prepare("DELETE FROM STB_DOC WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("STB_NUM", stbNum);
					statement.executeUpdate();

					statement
							.prepare("DELETE FROM STB_DOC_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("STB_NUM", stbNum);
					statement.executeUpdate();

					statement
							.prepare("DELETE FROM STB_DOC_UID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("STB_NUM", stbNum);
					statement.executeUpdate();
				}
			}
			// The audit record carries the session's OWNER_CODE and the note number.
			Object[] auditArgs = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), stbNum };
			SysAuditHome sysAuditHomeH = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHomeH.audit(unitId, "GOODS_DELIVERY_NOTE_ABOLISH",
					auditArgs);
			WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName()
					+ ".abolish", key);
			statement.close();
			return (result == null) ? true
					: ((GoodsDeliveryNoteHome) WaiterFactory
							.getWaiter(GoodsDeliveryNoteHome.class)).get(
							key, result, message);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
		}
		return false;
	}

	public boolean suspend(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
			String stbNum = (String) (((Object[]) key)[1]);
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			// The warehouse is read before the permission check so that the permission can be
			// validated per warehouse. A missing note makes getBigDecimal fail, and the failure is
			// reported through the catch block.
			statement
					.prepare("SELECT WAREH_ID FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STB_NUM", stbNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			rs.close();
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"GOODS_DELIVERY_NOTE_SUSPEND", warehId, message)) {
				throw new Exception((String) message.value);
			}
			// Suspension is allowed only while the GDN has not reached the progress value set for
			// its flag combination. When CNSN_REQD is "T" that value is "CD" whatever VEH_REQD
			// holds. Otherwise it is "VD" when VEH_REQD is "T" and "DD" when it is "F".
			statement
					.prepare("UPDATE STB SET SUSPENDED = :NEW_SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SUSPENDED = :SUSPENDED AND "
							+ "CANCELLED = :CANCELLED AND EXISTS(SELECT 1 FROM GDN WHERE "
							+ "UNIT_ID = STB.UNIT_ID AND GDN_NUM = STB.STB_NUM AND "
							+ "((CNSN_REQD = :CNSN_REQD1 AND PROGRESS <> :PROGRESS1) OR "
							+ "(VEH_REQD = :VEH_REQD2 AND CNSN_REQD = :CNSN_REQD2 AND PROGRESS <> :PROGRESS2) OR "
							+ "(VEH_REQD = :VEH_REQD3 AND CNSN_REQD = :CNSN_REQD3 AND PROGRESS <> :PROGRESS3)))");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STB_NUM", stbNum);
			statement.setString("NEW_SUSPENDED", "T");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("VEH_REQD2", "T");
			statement.setString("VEH_REQD3", "F");
			statement.setString("CNSN_REQD1", "T");
			statement.setString("CNSN_REQD2", "F");
			statement.setString("CNSN_REQD3", "F");
			statement.setString("PROGRESS1", "CD");
			statement.setString("PROGRESS2", "VD");
			statement.setString("PROGRESS3", "DD");
			// Zero rows covers a missing note, a note already suspended or cancelled, and a GDN
			// past the allowed progress.
			if (statement.executeUpdate() == 0) {
				// 出库单当前状态不允许暂停
				throw new IllogicException(
						MessageFormat
								.format(DataModel.getDefault()
										.getSentence(
												"MSG_DOC_CAN_NOT_BE_SUSPENDED"),
										DataModel.getDefault().getCaption(
												"GDN"), stbNum));
			}

			Object[] auditArgs = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), stbNum };
			SysAuditHome sysAuditHomeH = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHomeH.audit(unitId, "GOODS_DELIVERY_NOTE_SUSPEND",
					auditArgs);

			statement.close();
			return (result == null) ? true
					: ((GoodsDeliveryNoteHome) WaiterFactory
							.getWaiter(GoodsDeliveryNoteHome.class)).get(
							key, result, message);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
		}
		return false;
	}

	public boolean resume(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
			String stbNum = (String) (((Object[]) key)[1]);
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			statement
					.prepare("SELECT WAREH_ID FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STB_NUM", stbNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			rs.close();
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"GOODS_DELIVERY_NOTE_RESUME", warehId, message)) {
				throw new Exception((String) message.value);
			}
			// Resume only checks the suspended and cancelled flags; GDN progress is not consulted.
			statement
					.prepare("UPDATE STB SET SUSPENDED = :NEW_SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SUSPENDED = :SUSPENDED AND "
							+ "CANCELLED = :CANCELLED ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STB_NUM", stbNum);
			statement.setString("NEW_SUSPENDED", "F");
			statement.setString("SUSPENDED", "T");
			statement.setString("CANCELLED", "F");
			// Zero rows means the note is not currently suspended, or it has been cancelled.
			if (statement.executeUpdate() == 0) {
				// 出库单当前状态不允许恢复
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("GDN"), stbNum));
			}

			Object[] auditArgs = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), stbNum };
			SysAuditHome sysAuditHomeH = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHomeH.audit(unitId, "GOODS_DELIVERY_NOTE_RESUME",
					auditArgs);

			statement.close();
			return (result == null) ? true
					: ((GoodsDeliveryNoteHome) WaiterFactory
							.getWaiter(GoodsDeliveryNoteHome.class)).get(
							key, result, message);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
		}
		return false;
	}
}
