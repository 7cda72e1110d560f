/*
 * Serves the batch point adjustment document kept in table BPB, with its lines in BPB_DTL. It
 * loads, lists, creates and edits documents and moves them through a progress cycle whose last
 * step books each line's points to the customer's account and queues notices. Every entry point
 * works on a key array of unit id then document number and opens statements on TxUnit's
 * connection. Write operations report failure by filling errorMessage and returning false after
 * TxUnit.setRollback, so state updates made earlier in the same call are undone. Progress runs PG,
 * CN, CK, EX through add, confirm, check and execute, with redo and uncheck stepping back, and the
 * SUSPENDED and CANCELLED flags block every step.
 */
package com.jalratro.crosslink.customer.point.waiter;

import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.customer.document.homeintf.CustomerRatingHome;
import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Each state change is one guarded UPDATE whose WHERE clause carries the required PROGRESS,
 * SUSPENDED and CANCELLED values. A count of zero matched rows means the document is absent or in
 * the wrong state, and the method turns that into a localized DataModel sentence naming the
 * document.
 */
public class BatchPointAdjustmentBillWaiter implements
		BatchPointAdjustmentBillHome {
	/**
	 * Loaded once, when the class is initialized, from the Res bundle in this class's package, and
	 * a missing bundle makes class loading fail. Only the service-range message is taken from it;
	 * all other messages come from DataModel sentences.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(BatchPointAdjustmentBillWaiter.class.getPackage()
					.getName()
					+ ".Res");

	/**
	 * Fills structures.value with header and detail record sets that carry column layouts but no
	 * rows. A null holder value gets two fresh TransientRecordSets, while a caller-supplied array
	 * may hold null in either slot to skip that part. Failure returns false with errorMessage set
	 * and does not mark rollback, since nothing is written.
	 */
	public boolean getStructure(VariantHolder<Object> structures,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			if (structures.value == null) {
				structures.value = new RecordSet[2];
				((RecordSet[]) structures.value)[0] = new TransientRecordSet();
				((RecordSet[]) structures.value)[1] = new TransientRecordSet();
			}
			RecordSet headerStructure = ((RecordSet[]) structures.value)[0];
			RecordSet detailStructure = ((RecordSet[]) structures.value)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			if (headerStructure != null) {
				// WHERE 1 = 2 matches no row, so loadFromResultSet takes only the column metadata
				// of headerSelectSql.
				statement
						.prepare(headerSelectSql
								+ " WHERE 1 = 2");
				RecordSetHelper
						.loadFromResultSet(statement.executeQuery(), headerStructure);
			}

			if (detailStructure != null) {
				statement.prepare(detailSelectSql
								+ " WHERE 1 = 2");
				RecordSetHelper
						.loadFromResultSet(statement.executeQuery(), detailStructure);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}

	/**
	 * Loads one document by key, an Object array of unit id and document number. records may be
	 * null, and then only existence is tested; otherwise records.value holds header and detail
	 * sets, created when null. A document that isn't found returns false with
	 * MSG_DOC_DOES_NOT_EXIST, while any exception is rethrown as RemoteException instead of
	 * returning false as the other methods do.
	 */
	public boolean get(Object key, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];

			if (records != null && records.value == null) {
				records.value = new RecordSet[2];
				((RecordSet[]) records.value)[0] = new TransientRecordSet();
				((RecordSet[]) records.value)[1] = new TransientRecordSet();
			}

			RecordSet headerRecords = records != null ? ((RecordSet[]) records.value)[0]
					: null;
			RecordSet detailRecords = records != null ? ((RecordSet[]) records.value)[1]
					: null;

			boolean success;
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// Alias A means BPB in the header text and BPB_DTL in the detail text, so the same key
			// condition works for both queries.
			statement
					.prepare(headerSelectSql
							+ " WHERE A.UNIT_ID = :UNIT_ID AND A.BPB_NUM = :BPB_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);

			ResultSet resultSet = statement.executeQuery();

			// With no header set to fill, one next() call is enough to decide whether the document
			// exists.
			if (headerRecords != null) {
				RecordSetHelper.loadFromResultSet(resultSet, headerRecords);
				success = headerRecords.recordCount() > 0;
			} else {
				success = resultSet.next();
			}

			// Details load whether or not the header was found; the result depends only on the
			// header.
			if (detailRecords != null) {
				statement
						.prepare(detailSelectSql
								+ " WHERE A.UNIT_ID = :UNIT_ID AND A.BPB_NUM = :BPB_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("BPB_NUM", docNum);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), detailRecords);
			}
			
			if (!success) {
				errorMessage.value = MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_DOES_NOT_EXIST"), DataModel
								.getDefault().getCaption("BPB"), docNum);
			}
			return success;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Delegates to listLower with no hierarchy, which limits results to documents of the session's
	 * own unit.
	 */
	public boolean list(Object criteria, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) throws RemoteException {
		return listLower(null, criteria, records, errorMessage);
	}

	/**
	 * Inserts a new document from deltas, an array of header and detail DeltaRecordSets. The
	 * header must hold exactly one record in state 1, whereas modify demands state 2. The owning
	 * unit always comes from the session's OWNER_ID and never from key, which only supplies an
	 * optional document number. keys receives the final key, and resultDeltas receives copies of
	 * both deltas carrying the server-set fields.
	 */
	public boolean add(Object key, Object deltas,
			VariantHolder<Object> keys, VariantHolder<Object> resultDeltas,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			DeltaRecordSet headerDelta = ((DeltaRecordSet[]) deltas)[0];
			DeltaRecordSet detailDelta = ((DeltaRecordSet[]) deltas)[1];

			if (headerDelta.recordCount() != 1
					|| headerDelta.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_ADD", Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			String docNum = null;

			// A null key or a null number draws the next BPB_NUM for this unit from
			// SysRefNumberHome; otherwise the caller's number is used as given.
			if (key == null || ((Object[]) key)[1] == null) {
				docNum = (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("BPB_NUM", unitId, 1);
			} else {
				docNum = (String) ((Object[]) key)[1];
			}
			keys.value = new Object[] { unitId, docNum };

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();

			// DOC_DATE and FSCL_DATE are defaulted only when left empty. The single value now is
			// reused for every stamp in this call, so all the stamps agree.
			if (headerDelta.getNewRecord(0).getField("DOC_DATE").isNull())
				headerDelta.getNewRecord(0).getField("DOC_DATE")
						.setDate(now);

			if (headerDelta.getNewRecord(0).getField("FSCL_DATE").isNull())
				headerDelta.getNewRecord(0).getField("FSCL_DATE")
						.setDate(now);

			// Totals start at zero and are replaced by the aggregates below only when detail lines
			// are saved, so a document added without lines keeps zero totals.
			headerDelta.getNewRecord(0).getField("TTL_ADJ_QTY")
					.setNumber(BigDecimal.ZERO);
			headerDelta.getNewRecord(0).getField("TTL_PNT_PS")
					.setNumber(BigDecimal.ZERO);
			headerDelta.getNewRecord(0).getField("TTL_PNT_ENC")
					.setNumber(BigDecimal.ZERO);

			// Operator id, number, name and time are always overwritten from the session, whatever
			// the client sent.
			headerDelta.getNewRecord(0).getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession().getContext()
									.getTopic("USER_ID"));
			headerDelta.getNewRecord(0).getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			headerDelta.getNewRecord(0).getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			headerDelta.getNewRecord(0).getField("OP_TIME")
					.setTimestamp(now);

			// A new document starts in PG, not effective, not suspended and not cancelled; these
			// are the values the later guarded UPDATEs test for.
			headerDelta.getNewRecord(0).getField("EFFECTIVE")
					.setString("F");
			headerDelta.getNewRecord(0).getField("PROGRESS")
					.setString("PG");
			headerDelta.getNewRecord(0).getField("SUSPENDED")
					.setString("F");
			headerDelta.getNewRecord(0).getField("CANCELLED")
					.setString("F");

			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "BPB";
			resolveHelper.option = 1;

			// The same map stays on resolveHelper for the BPB_DTL save below, because only table
			// and omitFields change between the two saves.
			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("BPB_NUM", docNum);

			resolveHelper.foreignKeyValues = foreignKeyValues;
			// Checker and executor columns are left out of the insert; check and execute fill them
			// later through their own UPDATEs.
			resolveHelper.omitFields = new String[] {
					"CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME" };
			resolveHelper.save(headerDelta);

			// With no detail records, both the detail save and the aggregation are skipped.
			if (detailDelta.recordCount() > 0) {
				resolveHelper.table = "BPB_DTL";
				resolveHelper.omitFields = null;
				resolveHelper.save(detailDelta);

				// 1 = distinct count, 0 = sum
				ResolveHelper.Aggregate[] aggregations = {
						new ResolveHelper.Aggregate(1, "CUST_ID", "TTL_ADJ_QTY"), 
						new ResolveHelper.Aggregate(0, "PNT_PS", "TTL_PNT_PS"), 
						new ResolveHelper.Aggregate(0, "PNT_ENC", "TTL_PNT_ENC")
				};
				
				// Results come back in the order of the aggregations array: index 0 is the
				// distinct customer count, and 1 and 2 are the PNT_PS and PNT_ENC sums. For lines
				// with CUST_ID 7, 7, 9 and PNT_PS 10, 5, 20, the header gets TTL_ADJ_QTY 2 and
				// TTL_PNT_PS 35.
				Object[] aggregation = resolveHelper.aggregate(aggregations, "BPB");
				if(headerDelta.recordCount() == 1) {
					headerDelta.getNewRecord(0).getField("TTL_ADJ_QTY").setNumber((BigDecimal) aggregation[0]);	
					headerDelta.getNewRecord(0).getField("TTL_PNT_PS").setNumber((BigDecimal) aggregation[1]);	
					headerDelta.getNewRecord(0).getField("TTL_PNT_ENC").setNumber((BigDecimal) aggregation[2]);	
				}
			}

			// The returned deltas are fresh copies made after all server-side field changes, so
			// the caller sees the generated number, the stamps and the totals.
			DeltaRecordSet[] finalDeltas = new DeltaRecordSet[2];
			finalDeltas[0] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(headerDelta, finalDeltas[0]);
			finalDeltas[1] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(detailDelta, finalDeltas[1]);
			resultDeltas.value = finalDeltas;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			// Marks the surrounding transaction for rollback, so a header saved before a failing
			// detail save is not kept.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Saves changes to an existing document and may move it to a new key. newKey is the wanted key
	 * and oldKey the current one; when oldKey.value is null it is set to newKey. The document must
	 * belong to the session's unit and still be in PG, neither suspended nor cancelled.
	 */
	public boolean modify(Object newKey, Object deltas,
			VariantHolder<Object> oldKey, VariantHolder<Object> resultDeltas,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			DeltaRecordSet headerDelta = ((DeltaRecordSet[]) deltas)[0];
			DeltaRecordSet detailDelta = ((DeltaRecordSet[]) deltas)[1];

			if (headerDelta.recordCount() != 1
					|| headerDelta.getState(0) != 2) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_MODIFY", Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();

			if (oldKey.value == null) {
				oldKey.value = newKey;
			} else {
				BigDecimal prevUnitId = (BigDecimal) ((Object[]) oldKey.value)[0];
				String prevDocNum = (String) ((Object[]) oldKey.value)[1];

				// The unit ids are compared with compareTo, so 5 and 5.00 count as equal, and the
				// numbers with equals. Only a real difference calls changeKey, with BPB_DTL named
				// as a child table.
				if (((BigDecimal) ((Object[]) newKey)[0])
						.compareTo(prevUnitId) != 0
						|| !((String) ((Object[]) newKey)[1]).equals(prevDocNum)) {
					resolveHelper.table = "BPB";
					resolveHelper.childTables = new String[] { "BPB_DTL" };
					resolveHelper.changeKey(newKey, oldKey.value);
					resolveHelper.childTables = null;
				}
			}

			BigDecimal unitId = (BigDecimal) ((Object[]) oldKey.value)[0];
			String docNum = (String) ((Object[]) oldKey.value)[1];
			// The session's OWNER_ID topic must equal the key's unit id, so a document of another
			// unit is refused before anything is written.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				throw new IllegalArgumentException();
			}

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// SET PROGRESS = PROGRESS changes no value; the statement only counts rows with this
			// key that are PG, not suspended and not cancelled. Any count other than exactly one
			// stops the edit with MSG_DOC_CAN_NOT_BE_MODIFIED.
			statement
					.prepare("UPDATE BPB SET PROGRESS = PROGRESS "
							+ "WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			statement.setString("PROGRESS", "PG");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("BPB"), docNum));
			}

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();

			// Same empty-date defaults and operator stamping as in add, using one server time for
			// every stamp.
			if (headerDelta.getNewRecord(0).getField("DOC_DATE").isNull())
				headerDelta.getNewRecord(0).getField("DOC_DATE")
						.setDate(now);

			if (headerDelta.getNewRecord(0).getField("FSCL_DATE").isNull())
				headerDelta.getNewRecord(0).getField("FSCL_DATE")
						.setDate(now);

			headerDelta.getNewRecord(0).getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession().getContext()
									.getTopic("USER_ID"));
			headerDelta.getNewRecord(0).getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			headerDelta.getNewRecord(0).getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			headerDelta.getNewRecord(0).getField("OP_TIME")
					.setTimestamp(now);

			resolveHelper.table = "BPB";
			resolveHelper.option = 1;

			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("BPB_NUM", docNum);

			resolveHelper.foreignKeyValues = foreignKeyValues;
			// Totals are left out of the header save, so totals sent by the client never reach the
			// row, and the header delta only gets new totals from the aggregation below when
			// detail records are saved. Checker and executor columns stay reserved for check and
			// execute.
			resolveHelper.omitFields = new String[] { "TTL_ADJ_QTY", "TTL_PNT_PS", "TTL_PNT_ENC", "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME" };
			resolveHelper.save(headerDelta);

			if (detailDelta.recordCount() > 0) {
				resolveHelper.table = "BPB_DTL";
				resolveHelper.omitFields = null;
				resolveHelper.save(detailDelta);

				// 1 = distinct count, 0 = sum
				ResolveHelper.Aggregate[] aggregations = {
						new ResolveHelper.Aggregate(1, "CUST_ID", "TTL_ADJ_QTY"), 
						new ResolveHelper.Aggregate(0, "PNT_PS", "TTL_PNT_PS"), 
						new ResolveHelper.Aggregate(0, "PNT_ENC", "TTL_PNT_ENC")
				};
				
				Object[] aggregation = resolveHelper.aggregate(aggregations, "BPB");
				if(headerDelta.recordCount() == 1) {
					headerDelta.getNewRecord(0).getField("TTL_ADJ_QTY").setNumber((BigDecimal) aggregation[0]);	
					headerDelta.getNewRecord(0).getField("TTL_PNT_PS").setNumber((BigDecimal) aggregation[1]);	
					headerDelta.getNewRecord(0).getField("TTL_PNT_ENC").setNumber((BigDecimal) aggregation[2]);	
				}
			}
			DeltaRecordSet[] finalDeltas = new DeltaRecordSet[3];

			finalDeltas[0] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(headerDelta, finalDeltas[0]);
			finalDeltas[1] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(detailDelta, finalDeltas[1]);
			resultDeltas.value = finalDeltas;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a document together with its BPB_DTL lines. The owner check runs before the
	 * permission check. Only documents in PG or CN that are neither suspended nor cancelled can be
	 * deleted; others get MSG_DOC_CAN_NOT_BE_DELETED.
	 */
	public boolean remove(Object key, VariantHolder<String> errorMessage)
			throws RemoteException {
		try {

			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_DELETE", Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			//delete
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The no-op UPDATE tests the state through its row count before any row is removed;
			// exactly one row must match.
			statement.prepare("UPDATE BPB SET PROGRESS = PROGRESS "
							+ "WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
						.getDefault().getCaption("BPB"), docNum));
			}

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "BPB";
			// childTables names BPB_DTL, so removeByKey is given the detail table as well as BPB
			// for the same key array.
			resolveHelper.childTables = new String[] { "BPB_DTL" };
			resolveHelper.removeByKey(key);
			statement.close();

			// The audit arguments are the session's OWNER_CODE and the document number, the same
			// pair every audited action here uses.
			Object[] auditArg = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), docNum };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "BATCH_POINT_ADJUSTMENT_BILL_DELETE", auditArg);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a document from PG to CN after three checks: an optional rule against empty documents,
	 * the document's own unit hierarchy, and each line customer's unit and hierarchy. The state
	 * UPDATE runs before the range checks, so a failed check depends on the rollback flag in the
	 * catch block to undo it. When records is given, the refreshed document is loaded into it.
	 */
	public boolean confirm(Object key, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_CONFIRM", Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			SysParameterHome sysParamterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is read as a patterned table keyed by the
			// document code BPB. When that entry reads as true, a document with no BPB_DTL rows
			// cannot be confirmed.
			PatternedCodeTable paramValue = new PatternedCodeTable(
					sysParamterHome
							.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
			if (BoolStr.getBoolean(paramValue
					.get(new String[] { "BPB" }, null))) {
				statement.prepare("SELECT COUNT(*) AS CNT FROM BPB_DTL "
								+ "WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("BPB_NUM", docNum);
				ResultSet resultSet = statement.executeQuery();

				// No count row is treated the same as a count of zero lines.
				if (!resultSet.next() || resultSet.getInt("CNT") == 0) {
					errorMessage.value = MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("BPB"), docNum);
					throw new Exception(errorMessage.value);
				}
				resultSet.close();
			}

			statement
					.prepare("UPDATE BPB SET PROGRESS = :NEW_PROGRESS "
							+ "WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			statement.setString("PROGRESS", "PG");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CN");

			// Here the only failure is zero matched rows, whereas modify and remove demand exactly
			// one.
			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("BPB"), docNum));
			}

			// check whether unit hierachy is in services range
			statement.prepare("SELECT UNIT_HIER_ID FROM BPB WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			ResultSet resultSet3 = statement.executeQuery();
			resultSet3.next();
			String unitHierId = resultSet3.getString("UNIT_HIER_ID");

			// A document with no hierarchy is compared as the empty string. That skips the
			// membership test, and the customer check below then compares against the empty
			// string.
			if (unitHierId == null) {
				unitHierId = "";
			} else {
				SysUnitHierarchyHome unitHierHome = WaiterFactory
						.getWaiter(SysUnitHierarchyHome.class);
				VariantHolder unitHiers = new VariantHolder();
				unitHiers.value = new RecordSet();
				
				if (!unitHierHome.listJoined(unitId, unitHiers, errorMessage)) {
					throw new Exception(errorMessage.value);
				}

				RecordSet rsUnitHiers = (RecordSet) unitHiers.value;
				int recordIndex = -1;

				// locate gives the index of the first joined hierarchy whose UNIT_HIER_ID equals
				// the document's, or a negative number when the unit has none. A negative result
				// stops the confirm with the bundle message.
				recordIndex = rsUnitHiers.locate(0,
						new String[] { "UNIT_HIER_ID" },
						new Object[] { unitHierId }, 0);

				if (recordIndex < 0) {
					throw new Exception(messageBundle.getString("MSG_OPERATION_EXCEEDS_SERVICE_RANGE"));
				}
			}

			// check whether customer unit hierachy is in services range
			statement.prepare(detailSelectSql
							+ " WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			RecordSet rsDetailConfirm = new RecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsDetailConfirm);
			
			BigDecimal custId = null;
			BigDecimal custUnitId = null;
			String custUnitHierId = null;

			CustomerHome customerHome = WaiterFactory
					.getWaiter(CustomerHome.class);

			VariantHolder customer = new VariantHolder();

			for (int i = 0; i < rsDetailConfirm.recordCount(); i++) {
				custId = rsDetailConfirm.getRecord(i).getField("CUST_ID")
						.getNumber();
				custUnitId = rsDetailConfirm.getRecord(i).getField(
						"CUST_OWNER_ID").getNumber();

				// Only the first slot of the three-slot array holds a record set; the customer
				// header loaded into it supplies UNIT_HIER_ID.
				customer.value = new RecordSet[3];
				((RecordSet[]) customer.value)[0] = new RecordSet();
				if (!customerHome.get(new Object[] { custId, custUnitId }, customer,
						errorMessage)) {
					throw new Exception(errorMessage.value);
				}

				if (((RecordSet[]) customer.value)[0].getRecord(0).getField(
						"UNIT_HIER_ID").isNull()) {
					custUnitHierId = null;
				} else {
					custUnitHierId = ((RecordSet[]) customer.value)[0]
							.getRecord(0).getField("UNIT_HIER_ID").getString();
				}

				if (custUnitHierId == null) {
					custUnitHierId = "";
				}

				// A line passes when its customer belongs to the document's unit, or when the
				// customer's hierarchy equals the document's. With document unit 5 in hierarchy
				// H1, a customer of unit 8 in H1 passes, one of unit 8 in H2 or with no hierarchy
				// fails, and any customer of unit 5 passes. When both hierarchies are empty, the
				// strings also match.
				if (custUnitId.compareTo(unitId) != 0
						&& !custUnitHierId.equals(unitHierId)) {
					throw new Exception(messageBundle
							.getString("MSG_OPERATION_EXCEEDS_SERVICE_RANGE"));
				}
			}

			statement.close();

			// Broadcasts BATCH_POINT_ADJUSTMENT_BILL_CONFIRMED for the unit, with the document
			// number as argument and a locator string such as UNIT_ID=5;BPB_NUM=B1.
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("BATCH_POINT_ADJUSTMENT_BILL_CONFIRMED", unitId,
							Global.UNKNOWN_ID, new Object[] { docNum },
							"UNIT_ID=" + unitId + ";BPB_NUM=" + docNum);

			// The refreshed document is read through the waiter from WaiterFactory rather than by
			// calling get on this instance, and its result is returned as is.
			return records == null ? true
					: WaiterFactory
							.getWaiter(BatchPointAdjustmentBillHome.class).get(
							key, records, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Returns a confirmed document from CN to PG so it can be edited again; this step is neither
	 * audited nor broadcast.
	 */
	public boolean redo(Object key, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_REDO", Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			statement
					.prepare("UPDATE BPB SET PROGRESS = :NEW_PROGRESS "
							+ "WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "PG");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("BPB"), docNum));
			}

			statement.close();

			return records == null ? true
					: WaiterFactory
							.getWaiter(BatchPointAdjustmentBillHome.class).get(
							key, records, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a document from CN to CK. The same UPDATE records the session user as checker and the
	 * server time, so state and checker always change together. It then broadcasts and audits.
	 */
	public boolean check(Object key, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];
			
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if (!userPaHome.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_CHECK", Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE BPB SET PROGRESS = :NEW_PROGRESS, "
						+ " CHKR_ID = :CHKR_ID,"
						+ " CHK_TIME = :CHK_TIME "
						+ "WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CK");

			statement.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			// The Date from SysInformationHome becomes a Timestamp, so CHK_TIME keeps the time of
			// day.
			statement
					.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
						.getDefault().getCaption("BPB"), docNum));
			}

			statement.close();

			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("BATCH_POINT_ADJUSTMENT_BILL_CHECKED", unitId,
							Global.UNKNOWN_ID,
							new Object[] { docNum }, "UNIT_ID="
									+ unitId + ";BPB_NUM=" + docNum);

			Object[] auditArg = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), docNum };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "BATCH_POINT_ADJUSTMENT_BILL_CHECK", auditArg);

			return records == null ? true
					: WaiterFactory
							.getWaiter(BatchPointAdjustmentBillHome.class).get(
							key, records, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses check by moving CK back to CN. CHKR_ID and CHK_TIME are cleared so a later check
	 * stamps them afresh. The step is audited but not broadcast.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if (!userPaHome.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_UNCHECK", Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
						
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE BPB SET PROGRESS = :NEW_PROGRESS, "
						+ " CHKR_ID = NULL,"
						+ " CHK_TIME = NULL "
						+ "WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			statement.setString("PROGRESS", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CN");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
						.getDefault().getCaption("BPB"), docNum));
			}

			statement.close();

			Object[] auditArg = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), docNum };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "BATCH_POINT_ADJUSTMENT_BILL_UNCHECK", auditArg);

			return records == null ? true
					: WaiterFactory
							.getWaiter(BatchPointAdjustmentBillHome.class).get(
							key, records, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED to T on a document whose PROGRESS is anything but EX and that is neither
	 * suspended nor cancelled. While suspended, every other state UPDATE in this class matches no
	 * row, because each requires SUSPENDED = F; only resume accepts T.
	 */
	public boolean suspend(Object key, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if (!userPaHome.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_SUSPEND", Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
						
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			statement
					.prepare("UPDATE BPB SET SUSPENDED = :NEW_SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			statement.setString("PROGRESS", "EX");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_SUSPENDED", "T");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
						.getDefault().getCaption("BPB"), docNum));
			}

			statement.close();

			Object[] auditArg = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), docNum };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "BATCH_POINT_ADJUSTMENT_BILL_SUSPEND", auditArg);

			return records == null ? true
					: WaiterFactory
							.getWaiter(BatchPointAdjustmentBillHome.class).get(
							key, records, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears the suspension without testing PROGRESS, so the document continues in whatever
	 * progress it had.
	 */
	public boolean resume(Object key, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if (!userPaHome.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_RESUME", Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			statement
					.prepare("UPDATE BPB SET SUSPENDED = :NEW_SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			statement.setString("SUSPENDED", "T");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_SUSPENDED", "F");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("BPB"), docNum));
			}

			statement.close();

			Object[] auditArg = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), docNum };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "BATCH_POINT_ADJUSTMENT_BILL_RESUME", auditArg);

			return records == null ? true
					: WaiterFactory
							.getWaiter(BatchPointAdjustmentBillHome.class).get(
							key, records, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Cancels a document in PG, CN or CK and forces EFFECTIVE to F. An executed document can't be
	 * abolished. No UPDATE here accepts CANCELLED = T, so within this class a cancellation is
	 * final.
	 */
	public boolean abolish(Object key, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if (!userPaHome.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_ABOLISH", Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
					
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			statement.prepare("UPDATE BPB SET CANCELLED = :NEW_CANCELLED,EFFECTIVE=:NEW_EFFECTIVE "
							+ " WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("PROG_3", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_CANCELLED", "T");
			statement.setString("NEW_EFFECTIVE", "F");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
						.getDefault().getCaption("BPB"), docNum));
			}

			statement.close();
			
			Object[] auditArg = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), docNum };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "BATCH_POINT_ADJUSTMENT_BILL_ABOLISH", auditArg);

			return records == null ? true
					: WaiterFactory
							.getWaiter(BatchPointAdjustmentBillHome.class).get(
							key, records, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Final step: moves CK to EX, sets EFFECTIVE to T, and records the executor, the execution
	 * time and the document's own unit as fiscal unit. Then, for every line with a non-zero
	 * adjustment, it books the points through PointAccountBookerHome, optionally re-rates the
	 * customer and prepares a notice. Notices are collected during the loop and posted only after
	 * every line is booked, so a booking failure throws before any message is posted.
	 */
	public boolean execute(Object key, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if (!userPaHome.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_EXECUTE", Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE BPB "
							+ "SET PROGRESS = :NEW_PROGRESS,"
							+ " EFFECTIVE = :NEW_EFFECTIVE,"
							+ "EXTR_ID = :EXTR_ID,"
							+ " EXEC_TIME = :EXEC_TIME,"
							+ " FSCL_UNIT_ID = :FSCL_UNIT_ID "
							+ "WHERE UNIT_ID = :UNIT_ID "
							+ "AND BPB_NUM = :BPB_NUM "
							+ "AND SUSPENDED = :SUSPENDED "
							+ "AND PROGRESS = :PROGRESS "
							+ "AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			statement.setString("PROGRESS", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "EX");
			statement.setString("NEW_EFFECTIVE", "T");
			statement.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			statement
					.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));
			statement.setBigDecimal("FSCL_UNIT_ID", unitId);

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel
						.getDefault().getCaption("BPB"), docNum));
			}

			// book points and send SMS
			statement
					.prepare("SELECT FSCL_UNIT_ID, FSCL_DATE, BRAND_ID FROM BPB WHERE UNIT_ID = :UNIT_ID AND BPB_NUM = :BPB_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			ResultSet resultSet = statement.executeQuery();
			resultSet.next();
			BigDecimal fiscalUnitId = resultSet.getBigDecimal("FSCL_UNIT_ID");
			java.sql.Date fiscalDate = resultSet.getDate("FSCL_DATE");
			String brandId = resultSet.getString("BRAND_ID");
			resultSet.close();

			// Gives one row per line with the customer's SMS flag, registration unit, mobile
			// number, number within the owner unit, name and service unit. The inner join to CUST
			// drops lines with no matching customer row.
			statement
					.prepare("SELECT A.CUST_ID, A.CUST_OWNER_ID, A.CARD_NUM, A.PNT_PS, A.PNT_ENC, A.REMARKS, "
							+ "B.SMS_ENABLED, B.REG_UNIT_ID, C.MOBILE_NUM, D.PRSNL_NUM AS CUST_NUM, C.FULL_NAME AS CUST_NAME, "
							+ "F.UNIT_CODE AS SV_UNIT_CODE, F.TEL_NUM AS SV_TEL_NUM "
							+ "FROM (((BPB_DTL A INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID)) "
							+ "LEFT OUTER JOIN SYS_PRSNL C ON (A.CUST_ID = C.PRSNL_ID)) "
							+ "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (B.CUST_ID = D.PRSNL_ID AND B.OWNER_ID = D.OWNER_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT F ON (B.SV_UNIT_ID = F.UNIT_ID) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.BPB_NUM = :BPB_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("BPB_NUM", docNum);
			resultSet = statement.executeQuery();
			RecordSet customers = new RecordSet();
			RecordSetHelper.loadFromResultSet(resultSet, customers);

			BigDecimal custId = null;
			BigDecimal custUnitId = null;
			String custNumber = null;
			String cardNum = null;
			String mobileNum = null;
			java.math.BigDecimal pointPs = null;
			java.math.BigDecimal pointEnc = null;
			String remarks = null;
			StringBuffer receivers = new StringBuffer();

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			PointAccountBookerHome pointAccountBookerHome = WaiterFactory
					.getWaiter(PointAccountBookerHome.class);
			CustomerRatingHome customerRatingHome = WaiterFactory.getWaiter(CustomerRatingHome.class);
			HashMap<String, String> cntxtPrmtr = new HashMap<String, String>();
			cntxtPrmtr.put("BRAND_ID", brandId);
			HashMap<String, Object> cntxtPrmtr0 = new HashMap<String, Object>();
			// Environment parameters are resolved for the owner of the first line's customer, or
			// for the document's unit when there are no lines, so all lines share one set of
			// settings.
			cntxtPrmtr0.put("OWNER_ID", customers.recordCount() > 0 ? customers
					.getRecord(0).getField("CUST_OWNER_ID").getNumber() : unitId);
			boolean instantRating = BoolStr.getBoolean(sysParameterHome
					.getValueByEnv("CUSTOMER_INSTANT_RATING", cntxtPrmtr0));
			// The trigger list is upper-cased and closed with ';' so each entry can be found as
			// docType plus ';'. For example, POINT_ADJUST;POINT_EARN becomes
			// POINT_ADJUST;POINT_EARN; and contains POINT_ADJUST;.
			String custSmsTriggerPoints = sysParameterHome.getValueByEnv(
					"CUSTOMER_SMS_TRIGGER_POINTS", cntxtPrmtr0).toUpperCase()
					+ ';';
			String docType = "POINT_ADJUST";
			String ruleDefinition = sysParameterHome.getValueByEnv(
					"CUSTOMER_SMS_SENDER", cntxtPrmtr0);
			PatternedCodeTable ruleCodeTable = new PatternedCodeTable(
					ruleDefinition);
			// CUSTOMER_SMS_SENDER chooses the sending unit. Any value other than REG_UNIT_SA or
			// BIZ_UNIT_SA, including no entry, falls back to OWNER_SA.
			String smsSender = ruleCodeTable.get(new String[] { docType }, null);
			if (smsSender == null
					|| !(smsSender.equalsIgnoreCase("REG_UNIT_SA") || smsSender
							.equalsIgnoreCase("BIZ_UNIT_SA"))) {
				smsSender = "OWNER_SA";
			}

			ArrayList<HashMap<String, Object>> smsQs = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> smsQ;

			String smsMsg = null;
			HashMap<String, Object> tplteVales = new HashMap<String, Object>();

			// The template is the CUST_SMS_TEMPLET code description for POINT_ADJUST; it is read
			// once and filled per customer.
			String tplte = WaiterFactory
					.getWaiter(SysCodeHome.class).getCodeDescription(
					"CUST_SMS_TEMPLET", docType);

			SymbolParser tplteSymbolParser = new SymbolParser(tplte,
					'{', '}');
			int curPos;
			int sveCurPos = 0;
			boolean triggered = false;
			String[] rceivingChnnel = {};

			if (custSmsTriggerPoints.indexOf(docType + ';') >= 0) {
				// Channels come from CUSTOMER_SMS_WAYS for this document type, defaulting to SMS,
				// and are split on '+', so SMS+X yields the channels SMS and X.
				String channels = new PatternedCodeTable(sysParameterHome.getValueByEnv(
						"CUSTOMER_SMS_WAYS", cntxtPrmtr0)).get(
						new String[] { docType }, null);
				if (channels == null || channels.length() == 0) {
					channels = "SMS";
				}
				rceivingChnnel = channels.split("\\+");

				triggered = true;
			}

			// Prepared once and re-bound per customer inside the loop; statement1 likewise serves
			// the contact lookups.
			statement
					.prepare("SELECT PNT_AVL, RATING_PNT FROM CUST WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");

			NamedStatement statement1 = new NamedStatement(TxUnit
					.getConnection());
			statement1
					.prepare("SELECT EA_TYPE, EA_ID FROM CUST_EA WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");

			for (int i = 0; i < customers.recordCount(); i++) {
				pointPs = customers.getRecord(i).getField("PNT_PS").getNumber();
				pointEnc = customers.getRecord(i).getField("PNT_ENC").getNumber();

				// A line with both PNT_PS and PNT_ENC equal to zero is skipped entirely: no
				// booking, no rating and no notice.
				if (pointPs.compareTo(BigDecimal.ZERO) != 0 || pointEnc.compareTo(BigDecimal.ZERO) != 0) {
					custId = customers.getRecord(i).getField("CUST_ID").getNumber();
					custUnitId = customers.getRecord(i).getField("CUST_OWNER_ID").getNumber();
					BigDecimal regUnitId;
					// A customer without a registration unit uses its owner unit, which matters
					// only when the sender rule is REG_UNIT_SA.
					if (customers.getRecord(i).getField("REG_UNIT_ID").isNull()) {
						regUnitId = custUnitId;
					} else {
						regUnitId = customers.getRecord(i).getField("REG_UNIT_ID").getNumber();
					}
					mobileNum = customers.getRecord(i).getField("MOBILE_NUM").getString();
					cardNum = customers.getRecord(i).getField("CARD_NUM").getString();
					remarks = customers.getRecord(i).getField("REMARKS").getString();
					// Each booking passes the document's unit, BPB as source code and the document
					// number, along with both point amounts and the line remarks. A refusal aborts
					// execute and rolls back everything, including the EX update.
					if (!pointAccountBookerHome.updateBalance(unitId, custId, custUnitId,
							brandId, fiscalUnitId, fiscalDate, cardNum, "BPB",
							unitId, docNum, pointPs,
							pointEnc, remarks, errorMessage)) {
						throw new Exception(errorMessage.value);
					}

					if (instantRating) {
						VariantHolder ratings = new VariantHolder();
						// The brand map is passed as context to instantRate; the returned ratings
						// are not used here.
						if (!customerRatingHome.instantRate(new Object[] { custId,
								custUnitId }, (HashMap) cntxtPrmtr, ratings, errorMessage)) {
							throw new Exception(errorMessage.value);
						}
					}

					// receivers is reused across customers and emptied first, so one customer's
					// addresses never carry into the next customer's notice.
					receivers.setLength(0);

					// 符合条件接收短信
					if (triggered && custId != null && custId.compareTo(Global.GLOBAL_ID) != 0) {
						RecordSet contacts = new RecordSet();
						statement1.setBigDecimal("CUST_ID", custId);
						statement1.setBigDecimal("OWNER_ID", custUnitId);
						RecordSetHelper.loadFromResultSet(statement1.executeQuery(), contacts);

						curPos = -1;
						for (String channel : rceivingChnnel) {
							// The mobile number is added only when SMS_ENABLED reads as true and
							// the number is non-empty.
							if (channel.equals("SMS")) { // 发送到手机
								if (BoolStr.getBoolean(
										customers.getRecord(i).getField("SMS_ENABLED").getString()
										) && mobileNum != null && mobileNum.length() > 0) {
									receivers.append(receivers.length() > 0 ? ";" : "");
									receivers.append(mobileNum);
								}
							} else { // 发送到EA
								// Any other channel is taken as an EA_TYPE, and the first contact
								// of that type is added as channel:address, so channels SMS+X can
								// give <mobile>;X:<address>. A channel with no matching contact
								// adds nothing.
								curPos = contacts.locate(0, "EA_TYPE", channel, 0);
								if (curPos >= 0) {
									String address = contacts.getRecord(curPos).getField("EA_ID").getString();
									receivers.append(receivers.length() > 0 ? ";" : "");
									receivers.append(channel).append(":").append(address);
								}
							}
						}
					}

					// A notice is built only when at least one receiver was found.
					if (triggered && receivers != null && receivers.toString().length() > 0) {
						statement.setBigDecimal("CUST_ID", custId);
						statement.setBigDecimal("OWNER_ID", custUnitId);

						// PNT_AVL and RATING_PNT are read after updateBalance and instantRate have
						// run for this customer, so the notice reflects whatever those calls
						// changed.
						resultSet = statement.executeQuery();
						resultSet.next();
						BigDecimal pntAvl = resultSet.getBigDecimal("PNT_AVL");
						BigDecimal ratingPnt = resultSet.getBigDecimal("RATING_PNT");
						resultSet.close();

						BigDecimal senderUnitId;
						// BIZ_UNIT_SA sends from the document's unit, REG_UNIT_SA from the
						// registration unit, and the default from the customer's owner unit.
						if (smsSender.equalsIgnoreCase("BIZ_UNIT_SA")) {
							senderUnitId = unitId;
						} else if (smsSender.equalsIgnoreCase("REG_UNIT_SA")) {
							senderUnitId = regUnitId;
						} else {
							senderUnitId = custUnitId;
						}

						tplteVales.put("CUST_NUM", customers.getRecord(i).getField("CUST_NUM").getString());
						tplteVales.put("CUST_NAME", customers.getRecord(i).getField("CUST_NAME").getString());
						tplteVales.put("SV_UNIT_CODE", customers.getRecord(i).getField("SV_UNIT_CODE").getString());
						tplteVales.put("SV_TEL_NUM", customers.getRecord(i).getField("SV_TEL_NUM").getString());
						// The kk pattern prints hours 1 to 24, so midnight appears as 24.
						tplteVales.put("TX_TIME", (new SimpleDateFormat("yyyy-MM-dd kk:mm:ss")).format(now));
						// Point amounts are rounded half up to two decimals, so 3.456 prints as
						// 3.46 and 2 as 2.00.
						tplteVales.put("PNT_PS", pointPs.setScale(2, BigDecimal.ROUND_HALF_UP));
						tplteVales.put("PNT_ENC", pointEnc.setScale(2, BigDecimal.ROUND_HALF_UP));
						tplteVales.put("PNT_AVL", pntAvl);
						tplteVales.put("RATING_PNT", ratingPnt);

						smsMsg = "";
						sveCurPos = 0;
						// A new parser is made for each customer so matching restarts at the start
						// of the template, and sveCurPos is reset with it.
						tplteSymbolParser = new SymbolParser(tplte, '{', '}');

						// Text between symbols is copied and each brace symbol is replaced by its
						// value; a symbol with no value is dropped. With the template Dear
						// {CUST_NAME}: {PNT_PS} and the values Ann and 5.00, the result is Dear
						// Ann: 5.00.
						while (tplteSymbolParser.find()) {
							smsMsg = smsMsg + tplte.substring(sveCurPos, tplteSymbolParser.getBeginIndex());
							Object tplteVale = tplteVales.get(tplteSymbolParser.getNet());
							if (tplteVale != null) {
								smsMsg = smsMsg + tplteVale;
							}
							sveCurPos = tplteSymbolParser.getEndIndex();
						}
						smsMsg = smsMsg + tplte.substring(sveCurPos);

						// SNDR_ID stays null; the queue entry carries the sending unit, the
						// receivers joined by ';' and the filled text.
						smsQ = new HashMap<String, Object>();
						smsQ.put("UNIT_ID", senderUnitId);
						smsQ.put("SNDR_ID", null);
						smsQ.put("TO_NUM", receivers.toString());
						smsQ.put("CONTENT", smsMsg);
						smsQs.add(smsQ);
					}
				}
			}

			statement1.close();

			// Posting happens once per collected notice, in line order, after the booking loop has
			// finished.
			if (smsQs.size() > 0) {
				SmsQueueHome smsQueueHome = WaiterFactory
						.getWaiter(SmsQueueHome.class);
				for (int i = 0; i < smsQs.size(); i++) {
					smsQueueHome.post(smsQs.get(i), null, errorMessage);
				}
			}

			statement.close();

			// end send SMS

			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("BATCH_POINT_ADJUSTMENT_BILL_EXECUTED", unitId,
							Global.UNKNOWN_ID,
							new Object[] { docNum }, "UNIT_ID="
									+ unitId + ";BPB_NUM=" + docNum);

			Object[] auditArg = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), docNum };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "BATCH_POINT_ADJUSTMENT_BILL_EXECUTE", auditArg);

			// WedgeManager is invoked last, under this class's name plus .execute with the key,
			// after booking, notices, broadcast and audit.
			WedgeManager.run(BatchPointAdjustmentBillWaiter.class.getName()
					+ ".execute", key);

			return records == null ? true
					: WaiterFactory
							.getWaiter(BatchPointAdjustmentBillHome.class).get(
							key, records, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Lists document headers into records.value, which must already be a single RecordSet. With
	 * unitHierId null, only documents of the session's unit are listed. Otherwise it lists
	 * documents of units whose path in that hierarchy starts with the session unit's path, widened
	 * by the units the user may view when the VIEW permission does not cover all units. The
	 * criteria object, the starting date and the unit conditions are combined by
	 * ProvideHelper.composeSql.
	 */
	public boolean listLower(String unitHierId, Object criteria,
			VariantHolder<Object> records, VariantHolder<String> errorMessage)
			throws RemoteException {
		try {
			VariantHolder isAllUnits = new VariantHolder();
			VariantHolder unitIds = new VariantHolder();
			
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if (!userPaHome.examine(null, "BATCH_POINT_ADJUSTMENT_BILL_VIEW",
					isAllUnits, unitIds, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			RecordSet recordSet = (RecordSet) records.value;

			// Maps criteria field names to the qualified columns of headerSelectSql, so composeSql
			// can turn the caller's filters into SQL.
			HashMap<String, String> fieldNameMap = new HashMap<String, String>();

			fieldNameMap.put("UNIT_ID", "A.UNIT_ID");
			fieldNameMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldNameMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldNameMap.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
			fieldNameMap.put("FSCL_UNIT_CODE", "K.UNIT_CODE");
			fieldNameMap.put("FSCL_UNIT_NAME", "K.UNIT_NAME");
			fieldNameMap.put("BPB_NUM", "A.BPB_NUM");
			fieldNameMap.put("DOC_DATE", "A.DOC_DATE");
			fieldNameMap.put("FSCL_DATE", "A.FSCL_DATE");
			fieldNameMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			fieldNameMap.put("BRAND_ID", "A.BRAND_ID");
			fieldNameMap.put("PAJ_RSN", "A.PAJ_RSN");
			fieldNameMap.put("TTL_ADJ_QTY", "A.TTL_ADJ_QTY");
			fieldNameMap.put("TTL_PNT_PS", "A.TTL_PNT_PS");
			fieldNameMap.put("TTL_PNT_ENC", "A.TTL_PNT_ENC");
			fieldNameMap.put("OPR_ID", "A.OPR_ID");
			fieldNameMap.put("OPR_NUM", "G.PRSNL_NUM");
			fieldNameMap.put("OPR_NAME", "H.FULL_NAME");
			fieldNameMap.put("OP_TIME", "A.OP_TIME");
			fieldNameMap.put("CHKR_ID", "A.CHKR_ID");
			fieldNameMap.put("CHKR_NUM", "I.PRSNL_NUM");
			fieldNameMap.put("CHKR_NAME", "J.FULL_NAME");
			fieldNameMap.put("CHK_TIME", "A.CHK_TIME");
			fieldNameMap.put("EXTR_ID", "A.EXTR_ID");
			fieldNameMap.put("EXTR_NUM", "E.PRSNL_NUM");
			fieldNameMap.put("EXTR_NAME", "F.FULL_NAME");
			fieldNameMap.put("EXEC_TIME", "A.EXEC_TIME");
			fieldNameMap.put("EFFECTIVE", "A.EFFECTIVE");
			fieldNameMap.put("PROGRESS", "A.PROGRESS");
			fieldNameMap.put("SUSPENDED", "A.SUSPENDED");
			fieldNameMap.put("CANCELLED", "A.CANCELLED");
			fieldNameMap.put("REMARKS", "A.REMARKS");

			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");


			String unitHierId_Child = null;
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			String sqlString = headerSelectSql
					+ (unitHierId == null ? ""
							: " INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.UNIT_ID = Z.UNIT_ID)");

			StringBuffer whereCondition = new StringBuffer();

			if (unitHierId == null) {
				whereCondition.append("A.UNIT_ID = :UNIT_ID");
			} else {
				// The session unit's HIERARCHY path in the chosen hierarchy becomes a LIKE prefix:
				// if the stored path is 1|5|, the pattern 1|5|% matches every unit whose path
				// starts with 1|5|.
				statement
						.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL "
								+ "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				statement.setString("UNIT_HIER_ID", unitHierId);
				statement.setBigDecimal("UNIT_ID", unitId);
				ResultSet resultSet = statement.executeQuery();
				if (resultSet.next()) {
					unitHierId_Child = resultSet.getString("HIERARCHY");
				}
				resultSet.close();

				whereCondition.append("Z.UNIT_HIER_ID = :UNIT_HIER_ID AND Z.HIERARCHY LIKE :HIERARCHY");
			}

			VariantHolder startingDate = new VariantHolder();
			if (!userPaHome.getStartingDate(null, startingDate, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			if (startingDate.value != null) {
				if (whereCondition.length() > 0) {
					whereCondition.append(" AND ");
				}
				// Documents dated before the user's starting date are hidden; the date is embedded
				// as a yyyyMMdd string inside the $STRTODATE$ token.
				whereCondition.append("(A.DOC_DATE >= $STRTODATE$('"
						+ (new SimpleDateFormat("yyyyMMdd"))
								.format((Date) startingDate.value) + "'))");
			}

			// if not view all units, then add unit where condition
			if (!(Boolean) isAllUnits.value && unitHierId != null) {
				BigDecimal[] unitIdsArr = (BigDecimal[]) unitIds.value;

				StringBuffer sqlTxt = new StringBuffer();
				sqlTxt.append("SELECT A.UNIT_ID, A.HIERARCHY ");
				sqlTxt.append("FROM SYS_UNIT_HIER_DTL A ");
				sqlTxt
						.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");
				// Permitted unit ids go straight into the IN list, and their paths then build one
				// OR term per unit that matches the unit itself or any unit whose path starts with
				// its path plus its id and '|'. For unit 9 with path 1|5|, the term is Z.UNIT_ID =
				// 9 OR Z.HIERARCHY LIKE '1|5|9|%'.
				for (int i = 0; i < unitIdsArr.length; i++) {
					if (i > 0) {
						sqlTxt.append(",");
					}
					sqlTxt.append(unitIdsArr[i]);
				}
				sqlTxt.append(")");

				statement.prepare(sqlTxt.toString());
				statement.setString("UNIT_HIER_ID", unitHierId);
				RecordSet rs = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);

				// The session unit's own documents are always included through A.UNIT_ID.
				whereCondition.append(" AND (A.UNIT_ID = " + unitId);

				String hierStr;
				for (int i = 0; i < rs.recordCount(); i++) {
					BigDecimal unitIdRs = rs.getRecord(i).getField("UNIT_ID")
							.getNumber();
					hierStr = rs.getRecord(i).getField("HIERARCHY").getString();
					whereCondition.append(" OR Z.UNIT_ID = " + unitIdRs
							+ " OR Z.HIERARCHY LIKE '" + hierStr + unitIdRs
							+ '|' + "%'");
				}
				whereCondition.append(")");
			}

			// call static function to compose sql
			ProvideHelper.composeSql(statement, sqlString, whereCondition
					.toString(), "", "", "BPB_NUM", criteria, fieldNameMap);

			// Parameters are bound after composeSql, which builds the final statement; the
			// HIERARCHY value appends % to the path read above.
			if (unitHierId == null) {
				statement.setBigDecimal("UNIT_ID", unitId);
			} else {
				statement.setString("UNIT_HIER_ID", unitHierId);
				statement.setString("HIERARCHY", unitHierId_Child + "%");
			}

			RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);

			statement.close();

		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
		return true;
	}

	/**
	 * Counts a unit's documents that await a given step. docId carries the unit id at index 1. The
	 * type suffix picks the PROGRESS condition: TO_CONFIRM counts PG, TO_CHECK CN and TO_EXECUTE
	 * CK, while anything else uses the ISN operator with no value. Suspended and cancelled
	 * documents are never counted. ftd receives the marshalled filter, and any failure returns
	 * false without a message.
	 */
	public boolean enquireTodo(Object docId, String type, BigDecimal[] mids,
			VariantHolder<Integer> todo, VariantHolder<String> ftd,
			VariantHolder<String> err) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) docId)[1];

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			ConditionTree filter = new ConditionTree();

			filter.setRoot(new ConditionJointNode("AND"));

			// 22 = string operand type
			ConditionLeafNode node;
			if (type.endsWith("TO_CONFIRM")) {
				node = new ConditionLeafNode("PROGRESS",
						22, "=");
				node.setString("PG");
				filter.addChildLast(filter.getRoot(), node);
			} else if (type.endsWith("TO_CHECK")) {
				node = new ConditionLeafNode("PROGRESS",
						22, "=");
				node.setString("CN");
				filter.addChildLast(filter.getRoot(), node);
			} else if (type.endsWith("TO_EXECUTE")) {
				node = new ConditionLeafNode("PROGRESS",
						22, "=");
				node.setString("CK");
				filter.addChildLast(filter.getRoot(), node);
			} else {
				node = new ConditionLeafNode("PROGRESS",
						22, "ISN");
				filter.addChildLast(filter.getRoot(), node);
			}

			node = new ConditionLeafNode("CANCELLED", 22,
					"=");
			node.setString("F");
			filter.addChildLast(filter.getRoot(), node);

			node = new ConditionLeafNode("SUSPENDED", 22,
					"=");
			node.setString("F");
			filter.addChildLast(filter.getRoot(), node);

			HashMap<String, Object> condition = new HashMap<String, Object>();

			condition.put("filter", filter);

			// composeSql merges the filter tree, passed under the key filter, with the fixed
			// UNIT_ID condition. The table has no alias here, so the column names are plain.
			ProvideHelper.composeSql(statement, "SELECT COUNT(*) AS CNT FROM BPB", "UNIT_ID = :UNIT_ID", "", "", "", condition, null);

			statement.setBigDecimal("UNIT_ID", unitId);
			ResultSet resultSet = statement.executeQuery();

			if (resultSet.next()) {
				todo.value = resultSet.getInt("CNT");
			} else {
				todo.value = 0;
			}

			statement.close();

			ftd.value = new String(filter.marshal());
		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	/**
	 * Shared header SELECT with no WHERE clause; callers append conditions on alias A, and
	 * listLower may first add a join. Units and people are outer joined, so a document with no
	 * checker or executor still appears. Person numbers come from the SYS_PRSNL_OWNER rows of the
	 * document's unit.
	 */
	private static final String headerSelectSql =
		"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.BPB_NUM, "
		+ "A.DOC_DATE, A.FSCL_DATE, A.UNIT_HIER_ID, A.FSCL_UNIT_ID, "
		+ "K.UNIT_CODE AS FSCL_UNIT_CODE, K.UNIT_NAME AS FSCL_UNIT_NAME, A.BRAND_ID, "
		+ "A.PAJ_RSN, A.TTL_ADJ_QTY, A.TTL_PNT_PS, A.TTL_PNT_ENC, "
		+ "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, "
		+ "A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
		+ "A.EXTR_ID, E.PRSNL_NUM AS EXTR_NUM, F.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, "
		+ "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
		+ "FROM ((((((((BPB A "
		+ "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
		+ "LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID)) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.EXTR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
		+ "LEFT OUTER JOIN SYS_PRSNL F ON (A.EXTR_ID = F.PRSNL_ID)) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
		+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) "
		+ "LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID)) ";

	/**
	 * Shared detail SELECT on BPB_DTL as A. It adds the customer's number and name plus card data
	 * through CARD and DA, and all joins are outer, so a line without card or person rows still
	 * loads.
	 */
	private static final String detailSelectSql =
			"SELECT A.CUST_ID, D.PRSNL_NUM AS CUST_NUM, E.FULL_NAME AS CUST_NAME,"
			+ " A.CUST_OWNER_ID, A.CARD_NUM, B.DA_ID, C.DA_SN, A.PNT_PS, A.PNT_ENC,"
			+ " A.LINE_NUM, A.REMARKS FROM ((((BPB_DTL A"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.CUST_ID = D.PRSNL_ID"
			+ " AND A.CUST_OWNER_ID = D.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL E ON (A.CUST_ID = E.PRSNL_ID))"
			+ " LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM))"
			+ "LEFT OUTER JOIN DA C ON (B.DA_ID = C.DA_ID))";
}
