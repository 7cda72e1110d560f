package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 盘库单服务通过类
 */
public class StocktakeWaiter implements StocktakeHome {

	private static final ResourceBundle messages = ResourceBundle
			.getBundle(StocktakeWaiter.class.getPackage().getName() + ".Res");
	
	@Override
	public boolean add(Object docKey, Object deltaRecordSetSource,
			VariantHolder<Object> actualKeyHolder,
			VariantHolder<Object> successDeltaRecordSetHolder,
			VariantHolder<String> messagesHolder) throws RemoteException {
		try {
			DeltaRecordSet _drsStt = ((DeltaRecordSet[]) deltaRecordSetSource)[0];
			DeltaRecordSet _drsSttZone = ((DeltaRecordSet[]) deltaRecordSetSource)[1];
			DeltaRecordSet _drsSttLoc = ((DeltaRecordSet[]) deltaRecordSetSource)[2];
			DeltaRecordSet _drsSttProdCat = ((DeltaRecordSet[]) deltaRecordSetSource)[3];
			DeltaRecordSet _drsSttProdCls = ((DeltaRecordSet[]) deltaRecordSetSource)[4];
			DeltaRecordSet _drsSttBrand = ((DeltaRecordSet[]) deltaRecordSetSource)[5];

			// Exactly one header row is accepted. State 1 marks it as a new record; modify
			// requires state 2 instead.
			if (_drsStt.recordCount() != 1)
				throw new IllegalArgumentException();
			if (_drsStt.getState(0) != 1)
				throw new IllegalArgumentException();

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			/////////////////////////////////////////////////////////////////
			// 检查是否有新增盘库单的权限
			/////////////////////////////////////////////////////////////////
			BigDecimal wareId = _drsStt.getNewRecord(0).getField("WAREH_ID")
					.getNumber();
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Rights are checked against the warehouse on the incoming record. A failed check
			// throws with the message filled in by validate, which leads to rollback below.
			if (!sysUserPaHome.validate(null, "STOCKTAKE_ADD", wareId,
					messagesHolder))
				throw new Exception(messagesHolder.value);

			String sttNum;
			// With no key, or a key with no number, a fresh number is fetched for the owner.
			// Otherwise the caller's number is used as given. The resolved pair is returned
			// through actualKeyHolder.
			if (docKey == null || ((Object[]) docKey)[1] == null) {
				SysRefNumberHome sysRefNumberHome = (SysRefNumberHome) WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				sttNum = (String) sysRefNumberHome.fetch("STT_NUM", ownerId, 1);
			} else {
				sttNum = (String) ((Object[]) docKey)[1];
			}
			actualKeyHolder.value = new Object[] { ownerId, sttNum };

			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();

			if (_drsStt.getNewRecord(0).getField("DOC_DATE").isNull()) {
				_drsStt.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			if (_drsStt.getNewRecord(0).getField("FSCL_DATE").isNull()) {
				_drsStt.getNewRecord(0).getField("FSCL_DATE").setDate(now);
			}
			// New documents always start with zero totals, whatever the client sent.
			_drsStt.getNewRecord(0).getField("TTL_EXPD_QTY").setNumber(
					BigDecimal.ZERO);
			_drsStt.getNewRecord(0).getField("TTL_EXPD_BOX").setNumber(
					BigDecimal.ZERO);
			_drsStt.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(
					BigDecimal.ZERO);
			_drsStt.getNewRecord(0).getField("TTL_ACT_BOX").setNumber(
					BigDecimal.ZERO);
			_drsStt.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			_drsStt.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			_drsStt.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			_drsStt.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// Initial state: not effective, in progress ("PG"), not suspended, not cancelled. The
			// state checks in modify and remove rely on these values.
			_drsStt.getNewRecord(0).getField("EFFECTIVE").setString("F");
			_drsStt.getNewRecord(0).getField("PROGRESS").setString("PG");
			_drsStt.getNewRecord(0).getField("SUSPENDED").setString("F");
			_drsStt.getNewRecord(0).getField("CANCELLED").setString("F");

			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "STT";
			resolveHelper.option = 1;
			// Every saved row, header and details alike, receives UNIT_ID and STT_NUM from this
			// map, so detail rows are linked to the resolved key.
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", ownerId);
			foreignKeyValues.put("STT_NUM", sttNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// Approval and posting fields are never written on insert.
			resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
					"ACCK_ID", "POST_TIME" };
			resolveHelper.save(_drsStt);

			// Empty detail sets are skipped. omitFields is reset because the helper is shared and
			// would otherwise keep the header's list.
			if (_drsSttZone.recordCount() > 0) {
				resolveHelper.table = "STT_ZONE";
				resolveHelper.omitFields = null;
				resolveHelper.save(_drsSttZone);
			}

			if (_drsSttLoc.recordCount() > 0) {
				resolveHelper.table = "STT_LOC";
				resolveHelper.omitFields = null;
				resolveHelper.save(_drsSttLoc);
			}

			if (_drsSttProdCat.recordCount() > 0) {
				resolveHelper.table = "STT_PROD_CAT";
				resolveHelper.omitFields = null;
				resolveHelper.save(_drsSttProdCat);
			}

			if (_drsSttBrand.recordCount() > 0) {
				resolveHelper.table = "STT_BRAND";
				resolveHelper.omitFields = null;
				resolveHelper.save(_drsSttBrand);
			}

			if (_drsSttProdCls.recordCount() > 0) {
				resolveHelper.table = "STT_PROD_CLS";
				resolveHelper.omitFields = null;
				resolveHelper.save(_drsSttProdCls);
			}

			if (successDeltaRecordSetHolder != null) {
				// Only indexes 0 to 5 are filled. Any extra slots stay empty record sets.
				DeltaRecordSet[] _s = new DeltaRecordSet[] { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(_drsStt,
						((DeltaRecordSet[]) _s)[0]);
				RecordSetHelper.saveToDeltaRecordSet(_drsSttZone,
						((DeltaRecordSet[]) _s)[1]);
				RecordSetHelper.saveToDeltaRecordSet(_drsSttLoc,
						((DeltaRecordSet[]) _s)[2]);
				RecordSetHelper.saveToDeltaRecordSet(_drsSttProdCat,
						((DeltaRecordSet[]) _s)[3]);
				RecordSetHelper.saveToDeltaRecordSet(_drsSttProdCls,
						((DeltaRecordSet[]) _s)[4]);
				RecordSetHelper.saveToDeltaRecordSet(_drsSttBrand,
						((DeltaRecordSet[]) _s)[5]);
				successDeltaRecordSetHolder.value = _s;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messagesHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean modify(Object key, Object deltaRecordSetSource,
			VariantHolder<Object> actualKeyHolder,
			VariantHolder<Object> successDeltaRecordSetHolder,
			VariantHolder<String> messagesHolder) throws RemoteException {
		try {
			DeltaRecordSet _drsStt = ((DeltaRecordSet[]) deltaRecordSetSource)[0];
			DeltaRecordSet _drsSttZone = ((DeltaRecordSet[]) deltaRecordSetSource)[1];
			DeltaRecordSet _drsSttLoc = ((DeltaRecordSet[]) deltaRecordSetSource)[2];
			DeltaRecordSet _drsSttProdCat = ((DeltaRecordSet[]) deltaRecordSetSource)[3];
			DeltaRecordSet _drsSttProdCls = ((DeltaRecordSet[]) deltaRecordSetSource)[4];
			DeltaRecordSet _drsSttBrand = ((DeltaRecordSet[]) deltaRecordSetSource)[5];

			if (_drsStt.recordCount() != 1)
				throw new IllegalArgumentException();
			if (_drsStt.getState(0) != 2)
				throw new IllegalArgumentException();

			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();

			// The incoming key must belong to the session's owner before any key change is made.
			// The resolved key is checked again below.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(((Object[]) key)[0]))
				throw new IllegalArgumentException();

			// A null holder means the key is unchanged. Otherwise the holder carries the target
			// key for a rename.
			if (actualKeyHolder.value == null) {
				actualKeyHolder.value = key;
			} else {
				BigDecimal actualUnitId = (BigDecimal) ((Object[]) actualKeyHolder.value)[0];
				String actualSttNum = (String) ((Object[]) actualKeyHolder.value)[1];
				// A differing unit id or number renames the document. changeKey carries the new
				// key into the listed child tables so detail rows stay attached.
				if (((BigDecimal) ((Object[]) key)[0])
						.compareTo(actualUnitId) != 0
						|| !((String) ((Object[]) key)[1])
								.equals(actualSttNum)) {
					resolveHelper.table = "STT";
					resolveHelper.childTables = new String[] { "STT_ZONE",
							"STT_LOC", "STT_PROD_CAT", "STT_BRAND",
							"STT_PROD_CLS" };
					resolveHelper.changeKey(key, actualKeyHolder.value);
					// Cleared so later saves on this helper do not act on child tables.
					resolveHelper.childTables = null;
				}
			}
			BigDecimal ownerId = (BigDecimal) ((Object[]) actualKeyHolder.value)[0];
			String sttNum = (String) ((Object[]) actualKeyHolder.value)[1];
			// The key in force after any rename must also belong to the session owner.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(ownerId))
				throw new IllegalArgumentException();

			/////////////////////////////////////////////////////////////////
			// 检查是否有修改盘库单的权限
			/////////////////////////////////////////////////////////////////
			BigDecimal wareId = _drsStt.getNewRecord(0).getField("WAREH_ID")
					.getNumber();
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "STOCKTAKE_MODIFY", wareId,
					messagesHolder))
				throw new Exception(messagesHolder.value);

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());
			// Locks the header row for this transaction: updating PROGRESS to itself writes
			// nothing but only matches a row still in progress ("PG"), not suspended and not
			// cancelled. If the count is not exactly 1, the document has moved on or is missing,
			// and the edit is refused before any detail rows are touched.
			namedStatement
					.prepare("UPDATE STT SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			namedStatement.setBigDecimal("UNIT_ID", ownerId);
			namedStatement.setString("STT_NUM", sttNum);
			namedStatement.setString("PROGRESS", "PG");
			namedStatement.setString("SUSPENDED", "F"); // 未挂起
			namedStatement.setString("CANCELLED", "F"); // 未作废
			if (namedStatement.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("STT"), sttNum));

			namedStatement
					.prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
			namedStatement.setBigDecimal("UNIT_ID", ownerId);
			namedStatement.setString("STT_NUM", sttNum);
			ResultSet resultSet = namedStatement.executeQuery();
			// The locking update above matched exactly one row, so this row is present and next()
			// is not checked.
			resultSet.next();
			BigDecimal storedWareId = resultSet.getBigDecimal("WAREH_ID");
			resultSet.close();
			// A second permission check on the warehouse already stored. It runs only when the
			// stored warehouse differs from the incoming one or the incoming one is null, so the
			// user needs modify rights on both the old and new warehouse to move a document
			// between them.
			if (storedWareId != null
					&& (wareId == null || storedWareId.compareTo(wareId) != 0)
					&& !sysUserPaHome.validate(null, "STOCKTAKE_MODIFY",
							storedWareId, messagesHolder))
				throw new Exception(messagesHolder.value);

			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();

			if (_drsStt.getNewRecord(0).getField("DOC_DATE").isNull()) {
				_drsStt.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			if (_drsStt.getNewRecord(0).getField("FSCL_DATE").isNull()) {
				_drsStt.getNewRecord(0).getField("FSCL_DATE").setDate(now);
			}
			_drsStt.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			_drsStt.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			_drsStt.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			_drsStt.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			resolveHelper.table = "STT";
			// Approval, posting and status fields are left out so that an edit can never change
			// the document's state. State moves only through other operations.
			resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
					"ACCK_ID", "POST_TIME", "EFFECTIVE", "PROGRESS",
					"SUSPENDED", "CANCELLED" };
			resolveHelper.option = 1;
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", ownerId);
			foreignKeyValues.put("STT_NUM", sttNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.save(_drsStt);

			if (_drsSttZone.recordCount() > 0) {
				resolveHelper.table = "STT_ZONE";
				resolveHelper.omitFields = null;
				resolveHelper.save(_drsSttZone);
			}

			if (_drsSttLoc.recordCount() > 0) {
				resolveHelper.table = "STT_LOC";
				resolveHelper.omitFields = null;
				resolveHelper.save(_drsSttLoc);
			}

			if (_drsSttProdCat.recordCount() > 0) {
				resolveHelper.table = "STT_PROD_CAT";
				resolveHelper.omitFields = null;
				resolveHelper.save(_drsSttProdCat);
			}

			if (_drsSttBrand.recordCount() > 0) {
				resolveHelper.table = "STT_BRAND";
				resolveHelper.omitFields = null;
				resolveHelper.save(_drsSttBrand);
			}

			if (_drsSttProdCls.recordCount() > 0) {
				resolveHelper.table = "STT_PROD_CLS";
				resolveHelper.omitFields = null;
				resolveHelper.save(_drsSttProdCls);
			}

			if (successDeltaRecordSetHolder != null) {
				DeltaRecordSet[] _s = new DeltaRecordSet[] { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(_drsStt,
						((DeltaRecordSet[]) _s)[0]);
				RecordSetHelper.saveToDeltaRecordSet(_drsSttZone,
						((DeltaRecordSet[]) _s)[1]);
				RecordSetHelper.saveToDeltaRecordSet(_drsSttLoc,
						((DeltaRecordSet[]) _s)[2]);
				RecordSetHelper.saveToDeltaRecordSet(_drsSttProdCat,
						((DeltaRecordSet[]) _s)[3]);
				RecordSetHelper.saveToDeltaRecordSet(_drsSttProdCls,
						((DeltaRecordSet[]) _s)[4]);
				RecordSetHelper.saveToDeltaRecordSet(_drsSttBrand,
						((DeltaRecordSet[]) _s)[5]);
				successDeltaRecordSetHolder.value = _s;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messagesHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean remove(Object key, VariantHolder<String> messagesHolder)
			throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
			String sttNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(ownerId))
				throw new IllegalArgumentException();

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());
			// The same self-assigning update acts as a row lock plus state check for deletion,
			// allowing progress "PG" or "CN" only, and never a suspended or cancelled document.
			namedStatement
					.prepare("UPDATE STT SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			namedStatement.setBigDecimal("UNIT_ID", ownerId);
			namedStatement.setString("STT_NUM", sttNum);
			namedStatement.setString("PROG_1", "PG");
			namedStatement.setString("PROG_2", "CN");
			namedStatement.setString("SUSPENDED", "F"); // 未挂起
			namedStatement.setString("CANCELLED", "F"); // 未作废
			if (namedStatement.executeUpdate() != 1)
				throw new Exception(MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
								.getDefault().getCaption("STT"), sttNum));

			// A row count above zero means some STL row still refers to this stocktake, so
			// deletion is refused. The self-assignment changes no data in STL.
			namedStatement
					.prepare("UPDATE STL SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
			namedStatement.setBigDecimal("UNIT_ID", ownerId);
			namedStatement.setString("STT_NUM", sttNum);
			if (namedStatement.executeUpdate() > 0)
				throw new Exception(MessageFormat.format(messages
						.getString("MSG_STT_CAN_NOT_BE_DELETED_WHILE_BOUND_WITH_STL"), sttNum));

			namedStatement
					.prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
			namedStatement.setBigDecimal("UNIT_ID", ownerId);
			namedStatement.setString("STT_NUM", sttNum);
			ResultSet resultSet = namedStatement.executeQuery();
			// The state check above proved the row exists, so next() is expected to succeed. The
			// warehouse is read from the database because remove receives only a key.
			resultSet.next();
			BigDecimal wareId = resultSet.getBigDecimal("WAREH_ID");
			resultSet.close();

			/////////////////////////////////////////////////////////////////
			// 检查是否有删除盘库单的权限
			/////////////////////////////////////////////////////////////////
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "STOCKTAKE_DELETE", wareId,
					messagesHolder))
				throw new Exception(messagesHolder.value);

			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "STT";
			// Detail rows in these tables are removed along with the header.
			resolveHelper.childTables = new String[] { "STT_ZONE", "STT_LOC",
					"STT_PROD_CAT", "STT_PROD_CLS", "STT_STK", "STT_AST", "STT_BST"};
			resolveHelper.removeByKey(key);

			Object[] auditArguments = {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), sttNum };
			SysAuditHome sysAuditHome = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			// The deletion is audited with the owner code and number, within the same transaction.
			sysAuditHome.audit(ownerId, "STOCKTAKE_DELETE", auditArguments);

			// Runs hooks registered under this method name after the delete. An exception thrown
			// there rolls back the whole removal.
			WedgeManager.run(StocktakeWaiter.class.getName() + ".remove", key);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messagesHolder);
			TxUnit.setRollback();
			return false;
		}
	}

}
