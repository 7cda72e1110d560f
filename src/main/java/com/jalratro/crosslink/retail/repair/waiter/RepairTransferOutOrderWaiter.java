/*
 * Serves the RTO document: one header row in RTO and detail rows in RTO_DTL, each tied to an RPO
 * record. getStructure, get and list read through the shared headerSelectSql and detailSelectSql,
 * and add and modify write the header and details through ResolveHelper. The other public methods
 * move the header's PROGRESS, SUSPENDED and CANCELLED columns along a fixed path: add sets PG,
 * confirm moves PG to CN, redo CN to PG, check CN to CK, uncheck CK to CN and execute CK to EX.
 * Each state-changing method tests the row with a conditional update and checks the user's
 * permission, and on any exception it formats the message and marks the transaction for rollback.
 * execute also appends a step to each linked RPO's operation history and may post stock notes
 * through addReceiptNote and addDeliveryNote, which switch the session's OWNER_ID for the length
 * of the call.
 */
package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairTransferOutOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Every public method returns true on success and false on failure, with the reason written to
 * message. Keys are always two-element arrays of {unit id as BigDecimal, RTO number as String}.
 * Any other shape fails with a ClassCastException, which is reported through message like any
 * other error.
 */
public class RepairTransferOutOrderWaiter implements RepairTransferOutOrderHome {

	/**
	 * Bundle named after this package plus ".Res". Only MSG_RHD_WAREH_HAS_NOT_BEEN_SET is read
	 * from it, in execute, formatted with a company code. It is loaded once when the class is
	 * initialised, so a missing bundle makes class initialisation fail rather than a single call.
	 */
	private final static ResourceBundle resourceBundle = ResourceBundle
	.getBundle(RepairTransferOutOrderWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Gives clients the column layout of the header and detail queries without any rows, so they
	 * can build empty forms. A caller may pass its own two-element array in recordSets.value. When
	 * that value is null, two TransientRecordSets are created and returned in it.
	 */
	public boolean getStructure(
			VariantHolder<Object> recordSets,
			VariantHolder<String> message) throws RemoteException {
			try {
				if (recordSets.value == null) {
					recordSets.value = new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet()
					};
				}

				RecordSet header = ((RecordSet[]) recordSets.value)[0];
				RecordSet detail = ((RecordSet[]) recordSets.value)[1];

				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				// WHERE 1 = 2 never matches, so loadFromResultSet receives only column metadata.
				// The header set ends up with the 36 columns of headerSelectSql and zero records.
				pstmt.prepare(headerSelectSql
							  + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(pstmt.executeQuery(),
												  header);

				// This uses the plain detail query, while get passes the same query through
				// DocProductClassSQLExtender first. Any columns the extender adds therefore appear
				// in get's detail set but not in this layout.
				pstmt.prepare(detailSelectSql
							  + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(pstmt.executeQuery(),
												  detail);

				return true;
			} catch (Exception e) {
				ExceptionFormat.format(e, message);

				return false;
			}
	}

	/**
	 * Loads one document by key. recordSets may be null to test existence only. When its value is
	 * null, two TransientRecordSets are created; otherwise the caller's own sets are filled. A
	 * missing document gives false with MSG_UNKNOWN_OBJECT in message.
	 */
	public boolean get(
			Object key,
			VariantHolder<Object> recordSets,
			VariantHolder<String> message) throws RemoteException {
			try {
				BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
				String rtoNum = (String) ((Object[]) key)[1];

				// The null test on recordSets comes first because existence-only callers pass no
				// holder at all, and reading .value would then throw.
				if (recordSets != null && recordSets.value == null) {
					recordSets.value = new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet()
					};
				}

				// header and detail both stay null when recordSets is null, which switches the
				// steps below into existence-only mode.
				RecordSet header = recordSets != null ? ((RecordSet[]) recordSets.value)[0]
																						  : null;
				RecordSet detail = recordSets != null ? ((RecordSet[]) recordSets.value)[
												  1]
												: null;

				boolean exists = false;

				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				pstmt.prepare(headerSelectSql
							  + " WHERE A.UNIT_ID = :UNIT_ID AND RTO_NUM = :RTO_NUM");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				ResultSet rs = pstmt.executeQuery();
	
				// With a header set, the document exists when at least one row was loaded. Without
				// one, a single rs.next() on the raw result decides it and no rows are copied.
				if (header != null) {
					RecordSetHelper.loadFromResultSet(rs, header);
					exists = header.recordCount() > 0;
				} else {
					exists = rs.next();
				}
	
				// Details are read only when a detail set was supplied. The extender rewrites
				// detailSelectSql using the formula fetched for "RTO" and the alias C, which names
				// the PROD_CLS join inside detailSelectSql. The key filter is appended after that
				// rewrite.
				if (detail != null) {
					pstmt.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("RTO"),
																																detailSelectSql, "C")
												+ " WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM");
					pstmt.setBigDecimal("UNIT_ID", unitId);
					pstmt.setString("RTO_NUM", rtoNum);
					RecordSetHelper.loadFromResultSet(pstmt.executeQuery(),
													  detail);
				}
	
				// A missing header is reported by formatting MSG_UNKNOWN_OBJECT with the RTO
				// number. The method returns false, and any sets that were passed in keep whatever
				// was loaded into them.
				if (!exists) {
					message.value = MessageFormat.format(DataModel.getDefault()
																												.getSentence(
																								 "MSG_UNKNOWN_OBJECT"),
														 rtoNum);
				}

				pstmt.close();

				return exists;
			} catch (Exception e) {
				ExceptionFormat.format(e, message);

				return false;
			}
	}

	/**
	 * Lists the headers of the session's owning unit that match criteria. Rows go into the record
	 * set the caller placed in records.value; unlike get, this method never creates that set.
	 */
	public boolean list(
			Object criteria,
			VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
			try {
				// The RETAIL.REPAIR attribute check runs before the permission check and before
				// any query.
				AttributeJudger.checkEnabled("RETAIL.REPAIR");

				RecordSet result = (RecordSet) records.value;
				// Maps each client field name to its qualified SQL column, for example WAREH_NUM
				// to C.UNIT_NUM and OPR_NAME to J.FULL_NAME. The keys match the column aliases
				// produced by headerSelectSql, so a filter on any listed field reaches the right
				// joined table.
				HashMap obCmp_map = new HashMap();
				obCmp_map.put("UNIT_ID", "A.UNIT_ID");
				obCmp_map.put("UNIT_CODE", "B.UNIT_CODE");
				obCmp_map.put("UNIT_NAME", "B.UNIT_NAME");
				obCmp_map.put("RTO_NUM", "A.RTO_NUM");
				obCmp_map.put("DOC_DATE", "A.DOC_DATE");
				obCmp_map.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
				obCmp_map.put("WAREH_ID", "A.WAREH_ID");
				obCmp_map.put("WAREH_NUM", "C.UNIT_NUM");
				obCmp_map.put("WAREH_NAME", "D.UNIT_NAME");
				obCmp_map.put("TO_UNIT_ID", "A.TO_UNIT_ID");
				obCmp_map.put("TO_UNIT_NUM", "F.UNIT_NUM");
				obCmp_map.put("TO_UNIT_NAME", "E.UNIT_NAME");
				obCmp_map.put("TO_WAREH_ID", "A.TO_WAREH_ID");
				obCmp_map.put("TO_WAREH_NUM", "H.UNIT_NUM");
				obCmp_map.put("TO_WAREH_NAME", "G.UNIT_NAME");
				obCmp_map.put("RTO_OP", "A.RTO_OP");
				obCmp_map.put("IS_REV", "A.IS_REV");
				obCmp_map.put("TTL_DOC", "A.TTL_DOC");
				obCmp_map.put("TTL_QTY", "A.TTL_QTY");
				obCmp_map.put("OPR_ID", "A.OPR_ID");
				obCmp_map.put("OPR_NUM", "I.PRSNL_NUM");
				obCmp_map.put("OPR_NAME", "J.FULL_NAME");
				obCmp_map.put("OP_TIME", "A.OP_TIME");
				obCmp_map.put("CHKR_ID", "A.CHKR_ID");
				obCmp_map.put("CHKR_NUM", "K.PRSNL_NUM");
				obCmp_map.put("CHKR_NAME", "L.FULL_NAME");
				obCmp_map.put("CHK_TIME", "A.CHK_TIME");
				obCmp_map.put("EXTR_ID", "A.EXTR_ID");
				obCmp_map.put("EXTR_NUM", "M.PRSNL_NUM");
				obCmp_map.put("EXTR_NAME", "N.FULL_NAME");
				obCmp_map.put("EXEC_TIME", "A.EXEC_TIME");
				obCmp_map.put("EFFECTIVE", "A.EFFECTIVE");
				obCmp_map.put("PROGRESS", "A.PROGRESS");
				obCmp_map.put("SUSPENDED", "A.SUSPENDED");
				obCmp_map.put("CANCELLED", "A.CANCELLED");
				obCmp_map.put("REMARKS", "A.REMARKS");
			
				// The fixed condition limits every listing to one unit. Its :UNIT_ID placeholder
				// is bound only after composeSql has built the final statement.
				StringBuffer startingCondition = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			
				BigDecimal userOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
				SysUserPaHome cmp_sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
				// View permission is checked against the owning unit itself, whereas the write and
				// state methods pass Global.UNKNOWN_ID.
				if (!cmp_sysUserPa.validate(null,
					"REPAIR_TRANSFER_OUT_ORDER_VIEW",
					userOwnerId,
					message))
				throw new Exception(message.value);
			
				// A per-user starting date, when one exists, adds a lower bound on DOC_DATE. The
				// date is written as an eight-digit yyyyMMdd string inside the $STRTODATE$ token,
				// exactly as shown.
				VariantHolder userStartingDate = new VariantHolder();
				if (!cmp_sysUserPa.getStartingDate(null, userStartingDate, message)) throw new Exception(message.value);
				if (userStartingDate.value != null) {
					// This length test is always true here, because the condition already starts
					// with the unit filter, so the date clause is always joined with AND.
					if (startingCondition.length() > 0)
						startingCondition.append(" AND ");
					startingCondition.append("(A.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((java.util.Date)userStartingDate.value) + "'))");
				}
			
				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				// composeSql builds the final statement from the base query, the fixed condition,
				// the criteria and obCmp_map before any parameter is bound.
				ProvideHelper.composeSql(pstmt,
					headerSelectSql,
					startingCondition.toString(),
					"", "",
					"A.RTO_NUM", criteria, obCmp_map);
				// Bound to the same session owner id that was used for the permission check.
				pstmt.setBigDecimal("UNIT_ID", userOwnerId);
				RecordSetHelper.loadFromResultSet(pstmt.executeQuery(), result);
			
				pstmt.close();

				return true;
			} catch (Exception e) {
				ExceptionFormat.format(e, message);

				return false;
			}
	}

	/**
	 * Inserts a new document from a two-element delta array: index 0 is the RTO header delta and
	 * index 1 is the RTO_DTL delta. On success newKey holds {owner unit id, RTO number}, and
	 * newKeyAndRecordSets holds copies of both deltas as saved. Any failure marks the transaction
	 * for rollback.
	 */
	public boolean add(
			Object key,
			Object delta,
			VariantHolder<Object> newKey,
			VariantHolder<Object> newKeyAndRecordSets,
			VariantHolder<String> message) throws RemoteException {
			try {
				DeltaRecordSet rto = ((DeltaRecordSet[]) delta)[0];
				DeltaRecordSet rto_Dtl = ((DeltaRecordSet[]) delta)[1];

				// Exactly one header record with state 1 is accepted. Anything else throws
				// IllegalArgumentException, which reaches the caller as false with a formatted
				// message.
				if (rto.recordCount() != 1
					|| rto.getState(0) != 1) {
					throw new IllegalArgumentException();
				}

				// The new document always belongs to the session's OWNER_ID. A unit id in the
				// incoming key is ignored; only key[1] may be used, as the number.
				BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
				SysUserPaHome sysuserpa = WaiterFactory.getWaiter(SysUserPaHome.class);

				if (!sysuserpa.validate(null,
										"REPAIR_TRANSFER_OUT_ORDER_ADD",
										Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}

				String rtoNum = null;

				// A number supplied in key[1] is used as given. When the key or its number is
				// null, SysRefNumberHome.fetch issues the next RTO_NUM for this unit, with 1 as
				// its last argument.
				if (key != null && ((Object[]) key)[1] != null) {
					rtoNum = (String) ((Object[]) key)[1];
				} else {
					SysRefNumberHome sysrefnumber = WaiterFactory.getWaiter(SysRefNumberHome.class);
					rtoNum = (String) sysrefnumber.fetch("RTO_NUM", unitId,
														 1);
				}

				newKey.value = new Object[] { unitId, rtoNum };

				SysInformationHome sysinformation = WaiterFactory.getWaiter(SysInformationHome.class);
				// One server timestamp serves both as the default DOC_DATE and as OP_TIME, so the
				// two agree when the client left DOC_DATE empty.
				java.util.Date now = sysinformation.now();

				if (rto.getNewRecord(0).getField("DOC_DATE").isNull()) {
					rto.getNewRecord(0).getField("DOC_DATE").setDate(now);
				}

				// The operator fields are overwritten from the session whatever the client sent.
				// The four status columns are forced to F, F, PG, F, which is the starting state
				// that modify, confirm, remove and abolish test for.
				rto.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
				rto.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
				rto.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
				rto.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
				rto.getNewRecord(0).getField("EFFECTIVE").setString("F");
				rto.getNewRecord(0).getField("SUSPENDED").setString("F");
				rto.getNewRecord(0).getField("PROGRESS").setString("PG");
				rto.getNewRecord(0).getField("CANCELLED").setString("F");

				// The helper writes through the transaction connection, so the header, the details
				// and any later failure commit or roll back together.
				ResolveHelper resolveHelper = new ResolveHelper();
				resolveHelper.db = TxUnit.getConnection();

				// foreignKeyValues carries the issued unit id and number to ResolveHelper, first
				// for the header and then, refilled below, for every detail row.
				HashMap foreignKeyValues = new HashMap();
				foreignKeyValues.put("UNIT_ID", unitId);
				foreignKeyValues.put("RTO_NUM", rtoNum);
				resolveHelper.foreignKeyValues = foreignKeyValues;

				resolveHelper.table = "RTO";
				resolveHelper.option = 1;
				// Checker and executor columns are left out of the insert; only check, uncheck and
				// execute write them.
				resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME" };
				resolveHelper.save(rto);

				// An empty detail delta skips the detail save. The option and omitFields set for
				// the header are still in force when RTO_DTL is saved.
				if (rto_Dtl.recordCount() > 0) {
					resolveHelper.table = "RTO_DTL";
					foreignKeyValues.clear();
					foreignKeyValues.put("UNIT_ID", unitId);
					foreignKeyValues.put("RTO_NUM", rtoNum);
					resolveHelper.foreignKeyValues = foreignKeyValues;
					resolveHelper.save(rto_Dtl);
				}

				// The returned deltas are copied from the deltas just saved, so the client sees
				// the operator, date and status values filled in by the server.
				DeltaRecordSet[] newRecordSets = new DeltaRecordSet[] {new DeltaRecordSet(),
																				   new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(rto, newRecordSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(rto_Dtl,
													 newRecordSets[1]);
				newKeyAndRecordSets.value = newRecordSets;

				return true;
			} catch (Exception e) {
				ExceptionFormat.format(e, message);
				// Set before returning, so the insert, any detail rows and the issued number's
				// effects are all undone with the transaction.
				TxUnit.setRollback();

				return false;
			}
	}

	/**
	 * Updates an existing document. key holds its current {unit id, RTO number}. newKey.value,
	 * when not null, holds a target key, and the document is renamed to it before the update. Only
	 * a document in PG that is neither suspended nor cancelled can be modified.
	 */
	public boolean modify(
			Object key,
			Object delta,
			VariantHolder<Object> newKey, VariantHolder<Object> newKeyAndRecordSets,
			VariantHolder<String> message) throws RemoteException {
			try {
				DeltaRecordSet rto = ((DeltaRecordSet[]) delta)[0];
				DeltaRecordSet rto_Dtl = ((DeltaRecordSet[]) delta)[1];

				// Exactly one header record with state 2 is accepted; any other shape throws
				// IllegalArgumentException.
				if (rto.recordCount() != 1
					|| rto.getState(0) != 2) {
					throw new IllegalArgumentException();
				}
				
				ResolveHelper resolveHelper = new ResolveHelper();
				resolveHelper.db = TxUnit.getConnection();

				// With no target key the current key is reused. Otherwise changeKey runs only when
				// unit or number differ: key {10, R1} with newKey {10, R2} renames the row, while
				// {10, R1} with {10.0, R1} does not, because compareTo ignores scale.
				if (newKey.value == null) {
					newKey.value = key;
				} else {
					BigDecimal unitId = (BigDecimal) ((Object[]) newKey.value)[0];
					String rtoNum = (String) ((Object[]) newKey.value)[1];
					
					BigDecimal origUnitId = (BigDecimal) ((Object[]) key)[0];
					String origRtoNum = (String) ((Object[]) key)[1];
					
					if (origUnitId.compareTo(unitId) != 0 || !origRtoNum.equals(rtoNum)) {
						resolveHelper.table = "RTO";
						// Naming RTO_DTL as a child table makes the detail rows move to the new
						// key together with their header.
						resolveHelper.childTables = new String[] {"RTO_DTL"};
						resolveHelper.changeKey(key, newKey.value);
						// childTables is reset to null so it does not carry over to the saves
						// below.
						resolveHelper.childTables = null;
					}

				}

				// From here on every step uses the target key. changeKey has already run before
				// the ownership and permission checks, so a failure in either relies on the
				// rollback in the catch.
				BigDecimal unitId = (BigDecimal) ((Object[]) newKey.value)[0];
				String rtoNum = (String) ((Object[]) newKey.value)[1];

				// The target unit must equal the session's OWNER_ID. BigDecimal.equals also
				// compares scale, so 10 and 10.0 count as different here.
				if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
					throw new IllegalArgumentException();
				}

				SysUserPaHome sysuserpa = WaiterFactory.getWaiter(SysUserPaHome.class);

				if (!sysuserpa.validate(null,
										"REPAIR_TRANSFER_OUT_ORDER_MODIFY",
										Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}

				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				// SET SUSPENDED = SUSPENDED changes nothing. It only makes the update count show
				// whether the row exists in PG, unsuspended and not cancelled. Any count other
				// than 1 ends with MSG_DOC_CAN_NOT_BE_MODIFIED, formatted with the RTO caption and
				// number.
				pstmt.prepare("UPDATE RTO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RTO_NUM = :RTO_NUM AND "
							  + "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROGRESS", "PG");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");

				int count = pstmt.executeUpdate();

				if (count != 1) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				SysInformationHome sysinformation = WaiterFactory.getWaiter(SysInformationHome.class);
				java.util.Date now = sysinformation.now();

				// As in add, an empty DOC_DATE takes the current server time.
				if (rto.getNewRecord(0).getField("DOC_DATE").isNull()) {
					rto.getNewRecord(0).getField("DOC_DATE").setDate(now);
				}

				// The operator and OP_TIME always move to the user making this change.
				rto.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
				rto.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
				rto.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
				rto.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

				resolveHelper.table = "RTO";
				
				HashMap foreignKeyValues = new HashMap();
				foreignKeyValues.put("UNIT_ID", unitId);
				foreignKeyValues.put("RTO_NUM", rtoNum);
				resolveHelper.option = 1;
				resolveHelper.foreignKeyValues = foreignKeyValues;
				// Besides the checker and executor columns, the four status columns are omitted. A
				// client therefore cannot change PROGRESS, EFFECTIVE, SUSPENDED or CANCELLED
				// through modify; only the state methods move them.
				resolveHelper.omitFields = new String[] {"CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED"};
				resolveHelper.save(rto);

				// The map is cleared and refilled in place. It is the same object already held in
				// resolveHelper.foreignKeyValues, so the detail save sees the target key without a
				// new assignment.
				if (rto_Dtl.recordCount() > 0) {
					resolveHelper.table = "RTO_DTL";
					foreignKeyValues.clear();
					foreignKeyValues.put("UNIT_ID", unitId);
					foreignKeyValues.put("RTO_NUM", rtoNum);
					resolveHelper.save(rto_Dtl);
				}

				DeltaRecordSet[] newRecordSets = new DeltaRecordSet[] {new DeltaRecordSet(),
																				   new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(rto, newRecordSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(rto_Dtl,
													 newRecordSets[1]);
				newKeyAndRecordSets.value = newRecordSets;

				return true;
			} catch (Exception e) {
				ExceptionFormat.format(e, message);
				TxUnit.setRollback();

				return false;
			}
	}

	/**
	 * Deletes a document in PG or CN that is neither suspended nor cancelled. It then records an
	 * audit entry with the session's OWNER_CODE and the number.
	 */
	public boolean remove(
			Object key,
			VariantHolder<String> message) throws RemoteException {
			try {
				BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
				String rtoNum = (String) ((Object[]) key)[1];

				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				// The state test runs before the permission check. A count other than 1 ends with
				// MSG_DOC_CAN_NOT_BE_DELETED.
				pstmt.prepare("UPDATE RTO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
							  + "RTO_NUM = :RTO_NUM AND "
							  + "PROGRESS IN(:PROGRESS1, :PROGRESS2) AND "
							  + "SUSPENDED = :SUSPENDED AND "
							  + "CANCELLED = :CANCELLED");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROGRESS1", "PG");
				pstmt.setString("PROGRESS2", "CN");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");

				int count = pstmt.executeUpdate();

				if (count != 1) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				SysUserPaHome sysuserpa = WaiterFactory.getWaiter(SysUserPaHome.class);

				if (!sysuserpa.validate(null,
										"REPAIR_TRANSFER_OUT_ORDER_DELETE",
										Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}

				// The row is deleted only after both the state test and the permission check have
				// passed.
				ResolveHelper resolveHelper = new ResolveHelper();
				resolveHelper.db = TxUnit.getConnection();
				resolveHelper.table = "RTO";
				resolveHelper.removeByKey(key);

				// The audit entry names the session's OWNER_CODE rather than the unit in the key.
				Object[] param = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), rtoNum };
				SysAuditHome sysaudit = WaiterFactory.getWaiter(SysAuditHome.class);
				sysaudit.audit(null, "REPAIR_TRANSFER_OUT_ORDER_DELETE", param);

				return true;
			} catch (Exception e) {
				ExceptionFormat.format(e, message);
				TxUnit.setRollback();

				return false;
			}
	}

	/**
	 * Moves a document from PG to CN, then requires verifyConfirmable to pass. Because that check
	 * runs after the update, a failing check is undone by the rollback in the catch. Afterwards it
	 * runs the wedge, broadcasts REPAIR_TRANSFER_OUT_ORDER_CONFIRMED and, when newRec is given,
	 * reloads the document.
	 */
	public boolean confirm(
			Object key,
			VariantHolder<Object> newRec,
			VariantHolder<String> message) throws RemoteException {
			try {
				BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
				String rtoNum = (String) ((Object[]) key)[1];
				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				// The no-op update tests the required state before the permission check. Zero
				// matched rows ends with MSG_DOC_CAN_NOT_BE_CONFIRMED.
				pstmt.prepare("UPDATE RTO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
							  + "RTO_NUM = :RTO_NUM AND PROGRESS = :PROGRESS AND "
							  + "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROGRESS", "PG");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");

				if (pstmt.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

				if (!userPa.validate(null,
									 "REPAIR_TRANSFER_OUT_ORDER_CONFIRM",
									 Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}

				// The real update repeats the full state condition, so if the row left that state
				// between the two statements, it matches nothing and the confirm fails.
				pstmt.prepare("UPDATE RTO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
							  + "RTO_NUM = :RTO_NUM AND PROGRESS = :PROGRESS AND "
							  + "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROGRESS", "PG");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");
				pstmt.setString("NEW_PROGRESS", "CN");

				if (pstmt.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}
				// The check runs against the rows as they stand inside this transaction, with the
				// header already in CN.
				this.verifyConfirmable(key, message);
				// The wedge key is the class name followed by ".comfirm" exactly as written, so
				// any handler has to be registered under that same string.
				WedgeManager.run(RepairTransferOutOrderWaiter.class.getName()
						 + ".comfirm", key);

				SysMessageHome sysmessage = WaiterFactory.getWaiter(SysMessageHome.class);
				// The broadcast goes to the document's unit with the number as its argument and a
				// key string such as UNIT_ID=10;RTO_NUM=R1.
				sysmessage.broadcast("REPAIR_TRANSFER_OUT_ORDER_CONFIRMED",
									 unitId, null,
									 new Object[] { rtoNum },
									 "UNIT_ID=" + unitId + ";RTO_NUM=" + rtoNum);

				// With newRec null the method simply returns true. Otherwise the result comes from
				// get, fetched through WaiterFactory, which fills newRec with the refreshed header
				// and details.
				return (newRec == null)
					   ? true
					   : WaiterFactory.getWaiter(
						RepairTransferOutOrderHome.class).get(key,
																 newRec,
																 message);
			} catch (Exception e) {
				ExceptionFormat.format(e, message);
				TxUnit.setRollback();

				return false;
			}
	}

	/**
	 * Reverses confirm, moving CN back to PG with the same test, permission check, update
	 * sequence. No wedge, broadcast or audit follows.
	 */
	public boolean redo(
			Object key,
			VariantHolder<Object> newRec,
			VariantHolder<String> message) throws RemoteException {
			try {
				BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
				String rtoNum = (String) ((Object[]) key)[1];
				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				pstmt.prepare("UPDATE RTO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
							  + "RTO_NUM = :RTO_NUM AND PROGRESS = :PROGRESS AND "
							  + "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROGRESS", "CN");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");

				// Zero matched rows means the document is not in CN, is suspended or is cancelled,
				// and ends with MSG_DOC_CAN_NOT_BE_REDONE.
				if (pstmt.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

				if (!userPa.validate(null,
									 "REPAIR_TRANSFER_OUT_ORDER_REDO",
									 Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}

				pstmt.prepare("UPDATE RTO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND RTO_NUM = :RTO_NUM AND PROGRESS = :PROGRESS AND "
							  + "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROGRESS", "CN");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");
				pstmt.setString("NEW_PROGRESS", "PG");

				if (pstmt.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				return (newRec == null)
					   ? true
					   : WaiterFactory.getWaiter(
						RepairTransferOutOrderHome.class).get(key,
																 newRec,
																 message);
			} catch (Exception e) {
				ExceptionFormat.format(e, message);
				TxUnit.setRollback();

				return false;
			}
	}

	/**
	 * Moves CN to CK, sets EFFECTIVE to T and stamps the checker with the session's USER_ID and
	 * the server time. It then runs the ".check" wedge, broadcasts
	 * REPAIR_TRANSFER_OUT_ORDER_CHECKED and writes an audit entry, in that order.
	 */
	public boolean check(
			Object key,
			VariantHolder<Object> newRec,
			VariantHolder<String> message) throws RemoteException {
			try {
				BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
				String rtoNum = (String) ((Object[]) key)[1];
				SysInformationHome sysinformation = WaiterFactory.getWaiter(SysInformationHome.class);
				// The time is read once, before any update, and becomes CHK_TIME.
				java.util.Date Now = sysinformation.now();
				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				pstmt.prepare("UPDATE RTO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
							  + "RTO_NUM = :RTO_NUM AND PROGRESS = :PROGRESS AND "
							  + "SUSPENDED = :SUSPENDED AND "
							  + "CANCELLED = :CANCELLED");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROGRESS", "CN");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");

				if (pstmt.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

				if (!userPa.validate(null,
									 "REPAIR_TRANSFER_OUT_ORDER_CHECK",
									 Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}

				// This update repeats the state condition that the test above has already matched,
				// and it writes the checker, the time and EFFECTIVE together with the new
				// PROGRESS.
				pstmt.prepare("UPDATE RTO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, "
							  + "CHK_TIME = :CHK_TIME"
							  + " WHERE UNIT_ID = :UNIT_ID AND RTO_NUM = :RTO_NUM AND PROGRESS = :PROGRESS AND "
							  + "SUSPENDED = :SUSPENDED AND "
							  + "CANCELLED = :CANCELLED");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("NEW_PROGRESS", "CK");
				pstmt.setString("NEW_EFFECTIVE", "T");
				pstmt.setBigDecimal("CHKR_ID",
									(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
										"USER_ID"));
				pstmt.setTimestamp("CHK_TIME",
								   new Timestamp(Now.getTime()));
				pstmt.setString("PROGRESS", "CN");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");
				pstmt.executeUpdate();

				// The wedge runs after the header is in CK, so handlers see the checked state.
				WedgeManager.run(RepairTransferOutOrderWaiter.class.getName() + ".check", key);

				SysMessageHome sysmessage = WaiterFactory.getWaiter(SysMessageHome.class);
				sysmessage.broadcast("REPAIR_TRANSFER_OUT_ORDER_CHECKED",
									 unitId, null,
									 new Object[] { rtoNum },
									 "UNIT_ID=" + unitId + ";RTO_NUM=" + rtoNum);

				//Audit trail
				Object[] param = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					rtoNum
				};
				SysAuditHome sysaudit = WaiterFactory.getWaiter(SysAuditHome.class);
				sysaudit.audit(null, "REPAIR_TRANSFER_OUT_ORDER_CHECK", param);

				return (newRec == null)
					   ? true
					   : WaiterFactory.getWaiter(RepairTransferOutOrderHome.class).get(
						key, newRec, message);
			} catch (Exception e) {
				ExceptionFormat.format(e, message);
				TxUnit.setRollback();

				return false;
			}
	}

	/**
	 * Moves CK back to CN, sets EFFECTIVE to F and clears CHKR_ID and CHK_TIME. An audit entry
	 * follows, but no broadcast or wedge.
	 */
	public boolean uncheck(
			Object key,
			VariantHolder<Object> newRec,
			VariantHolder<String> message) throws RemoteException {
			try {
				BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
				String rtoNum = (String) ((Object[]) key)[1];
				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				pstmt.prepare("UPDATE RTO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
							  + "RTO_NUM = :RTO_NUM AND PROGRESS = :PROGRESS AND "
							  + "SUSPENDED = :SUSPENDED AND "
							  + "CANCELLED = :CANCELLED");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROGRESS", "CK");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");

				if (pstmt.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

				if (!userPa.validate(null,
									 "REPAIR_TRANSFER_OUT_ORDER_UNCHECK",
									 Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}

				// CHKR_ID and CHK_TIME are set to NULL inside the same update, so a document in CN
				// never keeps a checker from an earlier check.
				pstmt.prepare("UPDATE RTO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, "
							  + "CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND RTO_NUM = :RTO_NUM AND PROGRESS = :PROGRESS AND "
							  + "SUSPENDED = :SUSPENDED AND "
							  + "CANCELLED = :CANCELLED");
				pstmt.setString("NEW_PROGRESS", "CN");
				pstmt.setString("NEW_EFFECTIVE", "F");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROGRESS", "CK");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");
				pstmt.executeUpdate();

				Object[] param = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					rtoNum
				};
				SysAuditHome sysaudit = WaiterFactory.getWaiter(SysAuditHome.class);
				sysaudit.audit(null, "REPAIR_TRANSFER_OUT_ORDER_UNCHECK", param);

				return (newRec == null)
					   ? true
					   : WaiterFactory.getWaiter(RepairTransferOutOrderHome.class).get(
						key, newRec, message);

			} catch (Exception e) {
				ExceptionFormat.format(e, message);
				TxUnit.setRollback();

				return false;
			}
	}

	/**
	 * Sets SUSPENDED to T on any document that is neither suspended nor cancelled, whatever its
	 * PROGRESS. Every other state method requires SUSPENDED = F, so a suspended document cannot
	 * move until resume.
	 */
	public boolean suspend(
			Object key, VariantHolder<Object> newRec,
			VariantHolder<String> message) throws RemoteException {
			try {
				BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
				String rtoNum = (String) ((Object[]) key)[1];
				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				// Here the conditional update is the state change itself. The permission check
				// follows it, so a refused user's change is undone by the rollback in the catch.
				pstmt.prepare("UPDATE RTO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
							  + "RTO_NUM = :RTO_NUM AND "
							  + "SUSPENDED = :SUSPENDED AND "
							  + "CANCELLED = :CANCELLED");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("NEW_SUSPENDED", "T");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");

				if (pstmt.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

				if (!userPa.validate(null,
									 "REPAIR_TRANSFER_OUT_ORDER_SUSPEND",
									 Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}

				Object[] param = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					rtoNum
				};
				SysAuditHome sysaudit = WaiterFactory.getWaiter(SysAuditHome.class);
				sysaudit.audit(null, "REPAIR_TRANSFER_OUT_ORDER_SUSPEND", param);

				return (newRec == null)
					   ? true
					   : WaiterFactory.getWaiter(RepairTransferOutOrderHome.class).get(
						key, newRec, message);
			} catch (Exception e) {
				ExceptionFormat.format(e, message);
				TxUnit.setRollback();

				return false;
			}
	}

	/**
	 * Sets SUSPENDED back from T to F. Unlike suspend, it tests only SUSPENDED and not CANCELLED.
	 */
	public boolean resume(
			Object key,
			VariantHolder<Object> newRec, 
			VariantHolder<String> message) throws RemoteException {
			try {
				BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
				String rtoNum = (String) ((Object[]) key)[1];
				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				pstmt.prepare("UPDATE RTO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
							  + "RTO_NUM = :RTO_NUM AND "
							  + "SUSPENDED = :SUSPENDED");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("SUSPENDED", "T");
				pstmt.setString("NEW_SUSPENDED", "F");

				if (pstmt.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

				if (!userPa.validate(null,
									 "REPAIR_TRANSFER_OUT_ORDER_RESUME",
									 Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}

				Object[] param = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					rtoNum
				};
				SysAuditHome sysaudit = WaiterFactory.getWaiter(SysAuditHome.class);
				sysaudit.audit(null, "REPAIR_TRANSFER_OUT_ORDER_RESUME", param);

				return (newRec == null)
					   ? true
					   : WaiterFactory.getWaiter(
						RepairTransferOutOrderHome.class).get(key,
																 newRec,
																 message);
			} catch (Exception e) {
				ExceptionFormat.format(e, message);
				TxUnit.setRollback();

				return false;
			}
	}

	/**
	 * Sets CANCELLED to T for a document in PG or CN that is neither suspended nor cancelled, so
	 * documents in CK or EX cannot be abolished. An audit entry follows.
	 */
	public boolean abolish(
			Object key,
			VariantHolder<Object> newRec, 
			VariantHolder<String> message) throws RemoteException {
			try {
				BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
				String rtoNum = (String) ((Object[]) key)[1];
				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				pstmt.prepare("UPDATE RTO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
							  + "RTO_NUM = :RTO_NUM AND "
							  + "PROGRESS IN(:PROGRESS1, :PROGRESS2) AND "
							  + "SUSPENDED = :SUSPENDED AND "
							  + "CANCELLED = :CANCELLED");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROGRESS1", "PG");
				pstmt.setString("PROGRESS2", "CN");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");

				if (pstmt.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

				if (!userPa.validate(null,
									 "REPAIR_TRANSFER_OUT_ORDER_ABOLISH",
									 Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}

				// Same condition as the test above, written with the PROG_1 and PROG_2 parameter
				// names.
				pstmt.prepare("UPDATE RTO SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND RTO_NUM = :RTO_NUM AND "
							  + "PROGRESS IN (:PROG_1, :PROG_2) AND "
							  + "SUSPENDED = :SUSPENDED AND "
							  + "CANCELLED = :CANCELLED");
				pstmt.setString("NEW_CANCELLED", "T");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROG_1", "PG");
				pstmt.setString("PROG_2", "CN");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");

				if (pstmt.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				Object[] param = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					rtoNum
				};
				SysAuditHome sysaudit = WaiterFactory.getWaiter(SysAuditHome.class);
				sysaudit.audit(null, "REPAIR_TRANSFER_OUT_ORDER_ABOLISH", param);

				return (newRec == null)
					   ? true
					   : WaiterFactory.getWaiter(
						RepairTransferOutOrderHome.class).get(key,
																 newRec,
																 message);
			} catch (Exception e) {
				ExceptionFormat.format(e, message);
				TxUnit.setRollback();

				return false;
			}
	}

	/**
	 * Moves CK to EX and then applies the document to its RPO records. For RT documents it first
	 * sets each linked RPO's PROGRESS. For every detail line it fills PROD_ID, appends an RPO_OP
	 * step and advances LAST_STEP_NUM. When stock management is on, it posts receipt and delivery
	 * notes for TO or RT documents. The wedge runs last, and any failure rolls back everything.
	 */
	public boolean execute(
			Object key,
			VariantHolder<Object> newRec,
			VariantHolder<String> message) throws RemoteException {
			try {
				BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
				String rtoNum = (String) ((Object[]) key)[1];
				// The session owner becomes OP_UNIT_ID of each new RPO_OP row, while the unit from
				// the key is used for every RTO lookup and as the related document unit.
				BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
											.getContext().getTopic("OWNER_ID");
				NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
				SysInformationHome sysInfom = WaiterFactory.getWaiter(SysInformationHome.class);
				java.util.Date Now = sysInfom.now();

				SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

				// Unlike the other state methods, the permission check here runs before any row is
				// touched.
				if (!userPa.validate(null,
									 "REPAIR_TRANSFER_OUT_ORDER_EXECUTE",
									 Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}

				// Zero matched rows, meaning not in CK, suspended or cancelled, ends with
				// MSG_DOC_CAN_NOT_BE_EXECUTED before any RPO work starts.
				pstmt.prepare("UPDATE RTO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, EXTR_ID = :EXTR_ID, "
							  + "EXEC_TIME = :EXEC_TIME WHERE UNIT_ID = :UNIT_ID AND RTO_NUM = :RTO_NUM AND PROGRESS = :PROGRESS "
							  + "AND SUSPENDED = :SUSPENDED AND "
							  + "CANCELLED = :CANCELLED");
				pstmt.setString("NEW_PROGRESS", "EX");
				pstmt.setString("NEW_EFFECTIVE", "T");
				pstmt.setBigDecimal("EXTR_ID",(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
				pstmt.setTimestamp("EXEC_TIME", new Timestamp(Now.getTime()));
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.setString("PROGRESS", "CK");
				pstmt.setString("SUSPENDED", "F");
				pstmt.setString("CANCELLED", "F");

				if (pstmt.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}

				// Touches every RPO referenced by this document's detail lines without changing
				// any value, before any of those rows are read below.
				pstmt.prepare("UPDATE RPO SET DOC_DATE = DOC_DATE WHERE EXISTS (SELECT 1 FROM RTO_DTL A WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM AND A.RPO_NUM = RPO.RPO_NUM)");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				pstmt.executeUpdate();

				// Reads the header fields that drive the rest of the method: the source warehouse,
				// the target unit and warehouse, RTO_OP and IS_REV.
				pstmt.prepare("SELECT A.WAREH_ID, A.UNIT_HIER_ID, A.TO_UNIT_ID, A.TO_WAREH_ID, A.RTO_OP, A.IS_REV FROM RTO A WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);

				ResultSet rto = pstmt.executeQuery();

				String unitHierId = null;
				BigDecimal warehId = null;
				BigDecimal toUnitId = null;
				BigDecimal toWarehId = null;
				String repKind = "";
				String rtoOp = "";

				rto.next();
				warehId = rto.getBigDecimal("WAREH_ID");
				toUnitId = rto.getBigDecimal("TO_UNIT_ID");
				toWarehId = rto.getBigDecimal("TO_WAREH_ID");
				rtoOp = rto.getString("RTO_OP");
				repKind = rto.getString("IS_REV");
				rto.close();

				// The confirm rules are checked again at execution time, with the header already
				// in EX. A failure throws and rolls back the whole execute.
				verifyConfirmable(key, message);

				// For RT documents, linked RPO rows get PROGRESS ST when
				// BoolStr.getBoolean(IS_REV) is true and RT otherwise. This happens before the RPO
				// query below, which therefore reads the new value.
				if(rtoOp.equals("RT")){
					pstmt.prepare("UPDATE RPO SET PROGRESS = :PROGRESS"
							  + " WHERE EXISTS (SELECT 1 FROM RTO_DTL WHERE UNIT_ID = :UNIT_ID AND RTO_NUM = :RTO_NUM AND RPO.RPO_NUM = RPO_NUM)");
					pstmt.setBigDecimal("UNIT_ID", unitId);
					pstmt.setString("RTO_NUM", rtoNum);
					if(BoolStr.getBoolean(repKind)){
						pstmt.setString("PROGRESS", "ST");
					}else{
						pstmt.setString("PROGRESS", "RT");
					}
					pstmt.executeUpdate();
				}
				//RPO_OP
				RecordSet rpo = new RecordSet();
				// One row per detail line: its RPO number and that RPO's judgement result,
				// progress, repair and replacement product ids, and last step number.
				pstmt.prepare("SELECT B.RPO_NUM, C.JDG_RSLT, C.PROGRESS, C.REP_PROD_ID, C.RPL_PROD_ID, C.LAST_STEP_NUM FROM ((RTO A INNER JOIN RTO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTO_NUM = B.RTO_NUM)) INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM))"
							  + " WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);
				RecordSetHelper.loadFromResultSet(pstmt.executeQuery(), rpo);

				// Three statements are prepared once and reused for every line: pstmtRTO fills the
				// line's PROD_ID, pstmtAdd appends an RPO_OP step, and pstmtPlus advances
				// RPO.LAST_STEP_NUM. pstmtRTO's UNIT_ID and RTO_NUM are bound once here.
				NamedStatement pstmtRTO = new NamedStatement(TxUnit.getConnection());
				NamedStatement pstmtAdd = new NamedStatement(TxUnit.getConnection());
				NamedStatement pstmtPlus = new NamedStatement(TxUnit.getConnection());

				pstmtRTO.prepare("UPDATE RTO_DTL SET PROD_ID = :PROD_ID WHERE UNIT_ID = :UNIT_ID AND RTO_NUM = :RTO_NUM AND RPO_NUM = :RPO_NUM");
				pstmtRTO.setBigDecimal("UNIT_ID", unitId);
				pstmtRTO.setString("RTO_NUM", rtoNum);

				pstmtAdd.prepare("INSERT INTO RPO_OP(RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, RPO_OP, IS_REV, CPD_UNIT_ID, CPD_WAREH_ID, PROD_ID, REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM, OPR_ID, OP_TIME, REMARKS)"
							  + " VALUES(:RPO_NUM, :STEP_NUM, :OP_UNIT_ID, :OP_WAREH_ID, :RPO_OP, :IS_REV, :CPD_UNIT_ID, :CPD_WAREH_ID, :PROD_ID, :REL_DOC_TYPE, :REL_DOC_UNIT_ID, :REL_DOC_NUM, :OPR_ID, :OP_TIME, :REMARKS)");
				pstmtPlus.prepare("UPDATE RPO SET LAST_STEP_NUM = :LAST_STEP_NUM WHERE RPO_NUM = :RPO_NUM");
				String rpoNum = "";
				String jdgRslt = "";
				String rpoProgress = "";
				BigDecimal repProdId = null;
				BigDecimal rplProdId = null;
				BigDecimal maxDtlStepNum = null;
				boolean useRepProd = false;
				boolean useRplProd = false;
				// Both flags are reset on each pass, so a product choice never carries over from
				// the previous line.
				for (int i = 0; i < rpo.recordCount(); i++) {
					useRepProd = false;
					useRplProd = false;
					rpoNum = rpo.getRecord(i).getField("RPO_NUM").getString();
					jdgRslt = rpo.getRecord(i).getField("JDG_RSLT").getString();
					rpoProgress = rpo.getRecord(i).getField("PROGRESS").getString();
					repProdId = rpo.getRecord(i).getField("REP_PROD_ID").getNumber();
					rplProdId = rpo.getRecord(i).getField("RPL_PROD_ID").getNumber();
					maxDtlStepNum = rpo.getRecord(i).getField("LAST_STEP_NUM").getNumber();

					// Chooses which product the line now carries. An empty result, P or J, or R or
					// L with progress outside RL, RI, ST and RT, uses REP_PROD_ID. L with RI, ST
					// or RT uses RPL_PROD_ID. Anything else gets null: for example R or L with RL,
					// or R after the RT branch above has set ST or RT.
					if ((jdgRslt.length() == 0) ||
						(jdgRslt.equals("P") || jdgRslt.equals("J")) ||
						((jdgRslt.equals("R") || jdgRslt.equals("L")) &&
						 !(rpoProgress.equals("RL") || rpoProgress.equals("RI") ||
						  rpoProgress.equals("ST") || rpoProgress.equals("RT")))) {
						useRepProd = true;
						pstmtRTO.setBigDecimal("PROD_ID", repProdId);
					} else if (jdgRslt.equals("L") &&
							   (rpoProgress.equals("RI") ||
								rpoProgress.equals("ST") ||
								rpoProgress.equals("RT"))) {
						useRplProd = true;
						pstmtRTO.setBigDecimal("PROD_ID", rplProdId);
					} else {
						pstmtRTO.setBigDecimal("PROD_ID", null);
					}

					// RPO_NUM is the only parameter rebound for each line; the unit and number
					// were bound before the loop.
					pstmtRTO.setString("RPO_NUM", rpoNum);

					pstmtRTO.executeUpdate();

					// The new step number is one past the RPO's last step, so LAST_STEP_NUM 3
					// gives step 4, and pstmtPlus then stores 4 as the new last step.
					pstmtAdd.setString("RPO_NUM", rpoNum);
					pstmtAdd.setBigDecimal("STEP_NUM",
										   maxDtlStepNum.add(BigDecimal.ONE));
					// The step records who acted and where (session owner, source warehouse) and
					// the counterpart (TO_UNIT_ID, TO_WAREH_ID), with RTO_OP and IS_REV copied
					// from the header.
					pstmtAdd.setBigDecimal("OP_UNIT_ID", ownerId);
					pstmtAdd.setBigDecimal("OP_WAREH_ID", warehId);
					pstmtAdd.setString("RPO_OP", rtoOp);
					pstmtAdd.setString("IS_REV", repKind);
					pstmtAdd.setBigDecimal("CPD_UNIT_ID", toUnitId);
					pstmtAdd.setBigDecimal("CPD_WAREH_ID", toWarehId);

					// The step's PROD_ID repeats the choice just written to the detail line, so
					// RTO_DTL and RPO_OP agree.
					if (useRepProd) {
						pstmtAdd.setBigDecimal("PROD_ID", repProdId);
					} else if (useRplProd) {
						pstmtAdd.setBigDecimal("PROD_ID", rplProdId);
					} else {
						pstmtAdd.setBigDecimal("PROD_ID", null);
					}

					// REL_DOC_* links the step back to this document by type RTO, unit and number.
					pstmtAdd.setString("REL_DOC_TYPE", "RTO");
					pstmtAdd.setBigDecimal("REL_DOC_UNIT_ID", unitId);
					pstmtAdd.setString("REL_DOC_NUM", rtoNum);
					pstmtAdd.setBigDecimal("OPR_ID",
										   (BigDecimal) WaiterFactory.getSession()
										   .getContext().getTopic("USER_ID"));
					pstmtAdd.setTimestamp("OP_TIME",
										  new Timestamp(Now.getTime()));
					pstmtAdd.setString("REMARKS", null);

					pstmtAdd.executeUpdate();

					pstmtPlus.setBigDecimal("LAST_STEP_NUM",
											maxDtlStepNum.add(BigDecimal.ONE));
					pstmtPlus.setString("RPO_NUM", rpoNum);
					pstmtPlus.executeUpdate();
				}

				// These three statements are closed only on the success path; an exception skips
				// this point.
				pstmtRTO.close();
				pstmtAdd.close();
				pstmtPlus.close();

				SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
				CompanyHome company = WaiterFactory.getWaiter(CompanyHome.class);

				// Transfer to stock
				VariantHolder costRecord = new VariantHolder();
				// The same holder is reused by every company.get call below, and each call
				// overwrites its value.
				costRecord.value = new RecordSet();
				HashMap environmentMap = new HashMap();
				environmentMap.put("OWNER_ID", unitId);
				// REPAIR_STOCK_MANAGEMENT is resolved here for the document's own unit. The RT
				// branch below resolves it again for each settlement warehouse owner.
				boolean stockManagement = BoolStr.getBoolean(sysParameter.getValueByEnv("REPAIR_STOCK_MANAGEMENT", environmentMap));

				// TO documents post stock only when the parameter is on for this unit.
				if (rtoOp.equals("TO") && stockManagement) {
					RecordSet product = new RecordSet();
					// Counts detail lines per product within a product class; QTY is the number of
					// lines, so three lines with product 55 give one row with QTY 3. Lines with no
					// PROD_ID are left out.
					pstmt.prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, COUNT(A.PROD_ID) AS QTY FROM ((RTO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN RTO C ON (A.UNIT_ID = C.UNIT_ID AND A.RTO_NUM = C.RTO_NUM))"
								  + " WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM AND A.PROD_ID IS NOT NULL GROUP BY B.PROD_CLS_ID, A.PROD_ID");
					pstmt.setBigDecimal("UNIT_ID", unitId);
					pstmt.setString("RTO_NUM", rtoNum);
					RecordSetHelper.loadFromResultSet(pstmt.executeQuery(), product);

					if (product.recordCount() > 0) {
						// When there are products to move, both TO_UNIT_ID and TO_WAREH_ID must be
						// set; otherwise the execute fails with MSG_DOC_CAN_NOT_BE_EXECUTED.
						if (toUnitId == null || toWarehId == null) {
							throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
						}

						BigDecimal recWarehId = null;
						RecordSet rhdWarehouse = null;
						// For a transfer to another unit, goods first go to the default received
						// warehouse of this unit's company. A null DFLT_RHD_WAREH_ID there throws
						// with the company code.
						if (unitId.compareTo(toUnitId) != 0) {
							if (company.get(unitId, costRecord, message) == true)
								;
							else {
								throw new Exception(message.value);
							}
							rhdWarehouse = (RecordSet) costRecord.value;
							recWarehId = (rhdWarehouse.getRecord(0).getField(
								"DFLT_RHD_WAREH_ID").isNull()) ? null
								: rhdWarehouse.getRecord(0).getField(
								"DFLT_RHD_WAREH_ID").getNumber();
							if (recWarehId == null) {
								throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), rhdWarehouse.getRecord(0).getField("COMPANY_CODE").getString()));
							}
						}
						// The receipt is posted before the delivery. It lands in the default
						// received warehouse and names the document's source warehouse as the
						// delivering side.
						if (unitId.compareTo(toUnitId) != 0) {
							addReceiptNote(unitId, rtoNum, unitId, recWarehId,
														 unitId, warehId,
														 "TRAN",
														 BoolStr.getBoolean(			
			  repKind),
														 product, message);
						}
						// The delivery leaves the source warehouse. Its receiver is the default
						// received warehouse for a cross-unit transfer, or TO_WAREH_ID when
						// TO_UNIT_ID equals the unit: unit 10 to unit 10 delivers straight to
						// TO_WAREH_ID with no receipt, while unit 10 to unit 20 receives and then
						// delivers.
						addDeliveryNote(unitId, rtoNum, unitId, warehId,
														unitId,
														(unitId.compareTo(toUnitId) !=
		   0) ? recWarehId : toWarehId,
														"TRAN",
														BoolStr.getBoolean(repKind),
														product, message);
					}
				}
				
				// RT documents post stock per settlement warehouse, independently of the TO branch
				// above.
				if(rtoOp.equals("RT")){
					// put it back repaired product to stock, may assign another company
					RecordSet warehouses = new RecordSet();
					// Finds each distinct settlement warehouse, with its owner, used by linked
					// RPOs of REP_KIND C judged P or J. The outer join keeps a warehouse even when
					// no WAREH row matches, and OWNER_ID is then null.
					pstmt.prepare("SELECT DISTINCT B.STL_WAREH_ID, E.OWNER_ID FROM (((RTO_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN RTO C ON (A.UNIT_ID = C.UNIT_ID AND A.RTO_NUM = C.RTO_NUM)) LEFT OUTER JOIN WAREH E ON (B.STL_WAREH_ID = E.WAREH_ID))"
							  + " WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND B.STL_WAREH_ID IS NOT NULL ");
					pstmt.setBigDecimal("UNIT_ID", unitId);
					pstmt.setString("RTO_NUM", rtoNum);
					pstmt.setString("REP_KIND", "C");
					pstmt.setString("JDG_RSLT1", "P");
					pstmt.setString("JDG_RSLT2", "J");
					
					RecordSetHelper.loadFromResultSet(pstmt.executeQuery(), warehouses);

					NamedStatement pstmtStl = new NamedStatement(TxUnit.getConnection());
					// Per settlement warehouse, counts lines by repaired product. Every parameter
					// except STL_WAREH_ID is bound once, before the loop.
					pstmtStl.prepare("SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, COUNT(B.REP_PROD_ID) AS QTY FROM (((RTO_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) INNER JOIN RTO D ON (A.UNIT_ID = D.UNIT_ID AND A.RTO_NUM = D.RTO_NUM))"
								  + " WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND B.STL_WAREH_ID = :STL_WAREH_ID GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID");
					pstmtStl.setBigDecimal("UNIT_ID", unitId);
					pstmtStl.setString("RTO_NUM", rtoNum);
					pstmtStl.setString("REP_KIND", "C");
					pstmtStl.setString("JDG_RSLT1", "P");
					pstmtStl.setString("JDG_RSLT2", "J");
					
					BigDecimal stlWarehId = null;
					BigDecimal warehOwnerId = null;
					
					HashMap ParameterMap = new HashMap();
					BigDecimal recWarehId = null;
					RecordSet rhdWarehouse = null;
					
					boolean repairStockManagement = false;
					for (int wDx = 0; wDx < warehouses.recordCount(); ++wDx) {
						stlWarehId = warehouses.getRecord(wDx).getField("STL_WAREH_ID").getNumber();
						warehOwnerId = warehouses.getRecord(wDx).getField("OWNER_ID").getNumber();
						
						ParameterMap.clear();
						ParameterMap.put("OWNER_ID", warehOwnerId);
						
						// The parameter is resolved with the warehouse owner as environment, so
						// each owner can turn stock posting on or off separately.
						repairStockManagement = BoolStr.getBoolean(sysParameter.getValueByEnv("REPAIR_STOCK_MANAGEMENT", ParameterMap));
						if (repairStockManagement){
							RecordSet product = new RecordSet();

							pstmtStl.setBigDecimal("STL_WAREH_ID", stlWarehId);
							RecordSetHelper.loadFromResultSet(pstmtStl.executeQuery(), product);

							// Get the default repaired warehouse
							if (company.get(warehOwnerId, costRecord, message) == true)
								;
							else {
								throw new Exception(message.value);
							}
							rhdWarehouse = (RecordSet) costRecord.value;
							// The owner's company must name a default received warehouse, and both
							// null and zero are rejected here, unlike the TO branch, which rejects
							// only null.
							recWarehId = rhdWarehouse.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
							if(recWarehId == null || recWarehId.compareTo(BigDecimal.ZERO) == 0){
								throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), rhdWarehouse.getRecord(0).getField("COMPANY_CODE").getString()));
							}
							
							// receive into the default repaired warehouse
							addReceiptNote(unitId, rtoNum,
									 warehOwnerId, recWarehId,
									 warehOwnerId, stlWarehId,
									 "TRAN",
									 BoolStr.getBoolean(repKind),
									 product, message);
							// deliver from the settlement warehouse
							addDeliveryNote(unitId, rtoNum,
															warehOwnerId,
															stlWarehId,
															warehOwnerId,
															recWarehId,
															"TRAN",
															BoolStr.getBoolean(repKind),
															product, message);
						}
					}
					// Closed only after all settlement warehouses have been handled.
					pstmtStl.close();
				}
				
				// The ".execute" wedge runs after all RPO steps and stock notes, so handlers see
				// the finished state.
				WedgeManager.run(RepairTransferOutOrderWaiter.class.getName()
						 + ".execute", key);

				return (newRec == null)
					   ? true
					   : WaiterFactory.getWaiter(RepairTransferOutOrderHome.class).get(
						key, newRec, message);
			} catch (Exception e) {
				ExceptionFormat.format(e, message);
				TxUnit.setRollback();

				return false;
			}
	}

	// RepairTransferOutOrderWaiter private interface
	private void verifyConfirmable(
			Object key,
			VariantHolder<String> message) throws Exception {
			// Throws IllogicException with MSG_DOC_CAN_NOT_BE_CONFIRMED unless the header exists,
			// has at least one detail line, and every linked RPO passes the rule set for its
			// RTO_OP and IS_REV. confirm and execute both call it after their own state update.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String rtoNum = (String) ((Object[]) key)[1];
			int totalCount = 0;
			ResultSet rs = null;
			NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
			pstmt.prepare("SELECT A.RTO_OP, A.IS_REV FROM RTO A WHERE A.UNIT_ID = :UNIT_ID "
							  + "AND A.RTO_NUM = :RTO_NUM");
			pstmt.setBigDecimal("UNIT_ID", unitId);
			pstmt.setString("RTO_NUM", rtoNum);

			ResultSet rto = pstmt.executeQuery();
			String rtoOp = "";
			String repKind = "";
			// A missing header goes to the final else and throws.
			if (rto.next()) {
				rtoOp = rto.getString("RTO_OP");
				repKind = rto.getString("IS_REV");
				rto.close();				

				pstmt.prepare("SELECT COUNT(*) AS CNT FROM RTO_DTL A WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM");
				pstmt.setBigDecimal("UNIT_ID", unitId);
				pstmt.setString("RTO_NUM", rtoNum);

				ResultSet count = pstmt.executeQuery();
				// A document with zero detail lines cannot pass.
				if (count.next() && (count.getInt("CNT") == 0)) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
				}
				count.close();
											
				// For RT without reversal, each line's RPO must be in ST, active and settled in
				// this document's warehouse. Its last RPO_OP step must be in this unit and
				// warehouse and must not be a TO step with IS_REV F. A single failing line is
				// enough to reject.
				if (rtoOp.equals("RT") && !BoolStr.getBoolean(repKind)) {
					// The joins match only the RPO_OP row at LAST_STEP_NUM, and inner joins drop
					// lines whose RPO or last step is missing, so such lines are never counted as
					// failures.
					pstmt.prepare("SELECT COUNT(*) AS CNT"
								  + " FROM (((RTO A INNER JOIN RTO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTO_NUM = B.RTO_NUM)) INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM)) INNER JOIN RPO_OP D ON (C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM))"
								  + " WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM AND "
								  + "(C.PROGRESS <> :PROGRESS OR C.CANCELLED <> :CANCELLED OR "
								  + "C.SUSPENDED <> :SUSPENDED OR A.WAREH_ID <> C.STL_WAREH_ID OR A.UNIT_ID <> D.OP_UNIT_ID OR "
								  + "(D.RPO_OP = :RPO_OP AND D.IS_REV = :IS_REV) OR"
								  + " A.WAREH_ID <> D.OP_WAREH_ID) ");
					pstmt.setBigDecimal("UNIT_ID", unitId);
					pstmt.setString("RTO_NUM", rtoNum);
					pstmt.setString("PROGRESS", "ST");
					pstmt.setString("CANCELLED", "F");
					pstmt.setString("SUSPENDED", "F");
					pstmt.setString("RPO_OP", "TO");
					pstmt.setString("IS_REV", "F");

					rs = pstmt.executeQuery();
					if (rs.next()) {
						totalCount = rs.getInt("CNT");
					}
					rs.close();
					if (totalCount > 0) {
						throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
					}
				}
				else if (rtoOp.equals("RT") &&
					BoolStr.getBoolean(repKind)) {
					// For RT with reversal, the rules are the same except that each RPO must be in
					// RT instead of ST.
					pstmt.prepare("SELECT COUNT(*) AS CNT"
							  + " FROM (((RTO A INNER JOIN RTO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTO_NUM = B.RTO_NUM)) INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM)) INNER JOIN RPO_OP D ON (C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM))"
							  + " WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM AND "
							  + "(C.PROGRESS <> :PROGRESS OR C.CANCELLED <> :CANCELLED OR "
							  + "C.SUSPENDED <> :SUSPENDED OR A.WAREH_ID <> C.STL_WAREH_ID OR A.UNIT_ID <> D.OP_UNIT_ID OR "
							  + "(D.RPO_OP = :RPO_OP AND D.IS_REV = :IS_REV) OR "
							  + "A.WAREH_ID <> D.OP_WAREH_ID) ");
					pstmt.setBigDecimal("UNIT_ID", unitId);
					pstmt.setString("RTO_NUM", rtoNum);
					pstmt.setString("PROGRESS", "RT");
					pstmt.setString("CANCELLED", "F");
					pstmt.setString("SUSPENDED", "F");
					pstmt.setString("RPO_OP", "TO");
					pstmt.setString("IS_REV", "F");

					rs = pstmt.executeQuery();
					if (rs.next()) {
						totalCount = rs.getInt("CNT");
					}
					rs.close();
					if (totalCount > 0) {
						throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
					}
				}
				else if (rtoOp.equals("TO") &&
					!BoolStr.getBoolean(repKind)) {
					// For TO without reversal, each RPO must be EFFECTIVE T and active, its last
					// step must be in this unit and warehouse, and that step must not be a TO step
					// with IS_REV F.
					pstmt.prepare("SELECT COUNT(*) AS CNT"
								  + " FROM (((RTO A INNER JOIN RTO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTO_NUM = B.RTO_NUM)) INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM)) INNER JOIN RPO_OP D ON (C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM))"
								  + " WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM AND "
								  + "(C.EFFECTIVE <> :EFFECTIVE OR C.CANCELLED <> :CANCELLED OR "
								  + "C.SUSPENDED <> :SUSPENDED OR (D.RPO_OP = :RPO_OP AND D.IS_REV = :IS_REV) OR A.UNIT_ID <> D.OP_UNIT_ID OR"
								  + " A.WAREH_ID <> D.OP_WAREH_ID) ");
					pstmt.setBigDecimal("UNIT_ID", unitId);
					pstmt.setString("RTO_NUM", rtoNum);
					pstmt.setString("EFFECTIVE", "T");
					pstmt.setString("CANCELLED", "F");
					pstmt.setString("SUSPENDED", "F");
					pstmt.setString("RPO_OP", "TO");
					pstmt.setString("IS_REV", "F");

					rs = pstmt.executeQuery();
					if (rs.next()) {
						totalCount = rs.getInt("CNT");
					}
					rs.close();
					if (totalCount > 0) {
						throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
					}
				}
				else if (rtoOp.equals("TO") &&
					BoolStr.getBoolean(repKind)) {
					// For TO with reversal, the last step must be exactly a TO step with IS_REV F,
					// in this unit and warehouse, on an effective, active RPO. Any other RTO_OP
					// value passes with no further check.
					pstmt.prepare("SELECT COUNT(*) AS CNT"
								  + " FROM (((RTO A INNER JOIN RTO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTO_NUM = B.RTO_NUM)) INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM)) INNER JOIN RPO_OP D ON (C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM))"
								  + " WHERE A.UNIT_ID = :UNIT_ID AND A.RTO_NUM = :RTO_NUM AND "
								  + "(C.EFFECTIVE <> :EFFECTIVE OR C.CANCELLED <> :CANCELLED OR "
								  + "C.SUSPENDED <> :SUSPENDED OR D.RPO_OP <> :RPO_OP OR D.IS_REV <> :IS_REV OR A.UNIT_ID <> D.OP_UNIT_ID OR"
								  + " A.WAREH_ID <> D.OP_WAREH_ID) ");
					pstmt.setBigDecimal("UNIT_ID", unitId);
					pstmt.setString("RTO_NUM", rtoNum);
					pstmt.setString("EFFECTIVE", "T");
					pstmt.setString("CANCELLED", "F");
					pstmt.setString("SUSPENDED", "F");
					pstmt.setString("RPO_OP", "TO");
					pstmt.setString("IS_REV", "F");

					rs = pstmt.executeQuery();
					if (rs.next()) {
						totalCount = rs.getInt("CNT");
					}
					rs.close();
					if (totalCount > 0) {
						throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
					}
				}
			} else {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("RTO"), rtoNum));
			}
	}

	/**
	 * Builds a goods delivery note from the product rows, prices each line, then adds, confirms
	 * and delivers it while the session's OWNER_ID is ownerId and a passkey is held. The first
	 * parameter becomes SRC_DOC_UNIT_ID and is also the OWNER_ID restored afterwards; every caller
	 * here passes the document's unit.
	 */
	private void addDeliveryNote(
			BigDecimal toUnitId,
			String rtoNum,
			BigDecimal ownerId,
			BigDecimal warehId,
			BigDecimal delvUnitId,
			BigDecimal delvWarehId,
			String delvMode,
			boolean isRev,
			RecordSet rto_dtl,
			VariantHolder<String> message) throws Exception {
			SysUserPaHome sysuserpa = WaiterFactory.getWaiter(SysUserPaHome.class);
			GoodsDeliveryNoteHome goodsd = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
			VariantHolder warehouse = new VariantHolder();
			WarehouseHome warehWaiter = WaiterFactory.getWaiter(WarehouseHome.class);
			RecordSet warehouseResult = null;
			warehouse.value = new RecordSet();
			// The source warehouse supplies LOC_ADOPTED and the delivery location used when
			// locations are adopted.
			if (warehWaiter.get(warehId, warehouse, message) == true) {
				warehouseResult = (RecordSet) warehouse.value;
			} else {
				throw new Exception(message.value);
			}
			String locAdopted = warehouseResult.getRecord(0).getField(
				"LOC_ADOPTED").getString();
			BigDecimal deliLocId = warehouseResult.getRecord(0).getField("DELIV_LOC_ID").getNumber();

			// The same holder is reused for the four record sets whose layout getStructure fills:
			// header, detail, and two further sets that stay empty.
			warehouse.value = new RecordSet[] { new RecordSet(),
				new RecordSet(), new RecordSet(), new RecordSet() };
			if (goodsd.getStructure(warehouse,
									message) == true) ;
			else {
				throw new Exception(message.value);
			}

			RecordSet delv_Note = ((RecordSet[]) warehouse.value)[0];
			RecordSet delv_DNote = ((RecordSet[]) warehouse.value)[1];
			RecordSet pick_Unit = ((RecordSet[]) warehouse.value)[2];
			RecordSet eqacct = ((RecordSet[]) warehouse.value)[3];

			// The header links back to this document through SRC_DOC_TYPE RTO, the unit and the
			// number. DELIV_MODE and FSCL_DELIV_MODE both take delvMode.
			Record rec = delv_Note.append();
			rec.getField("UNIT_ID").setNumber(ownerId);
			rec.getField("WAREH_ID").setNumber(warehId);
			rec.getField("RCV_UNIT_ID").setNumber(delvUnitId);
			rec.getField("RCV_WAREH_ID").setNumber(delvWarehId);
			rec.getField("LOC_ADOPTED").setString(locAdopted);
			// LOC_ID is set only when BoolStr.getBoolean(locAdopted) is true; otherwise the field
			// stays as appended.
			if (BoolStr.getBoolean(locAdopted)) {
				rec.getField("LOC_ID").setNumber(deliLocId);
			}
			rec.getField("DELIV_MODE").setString(delvMode);
			rec.getField("FSCL_DELIV_MODE").setString(delvMode);
			rec.getField("SRC_DOC_TYPE").setString("RTO");
			rec.getField("SRC_DOC_UNIT_ID").setNumber(toUnitId);
			rec.getField("SRC_DOC_NUM").setString(rtoNum);
			// Every optional handling flag is turned off, so the note can pass straight through
			// add, confirm and deliver below.
			rec.getField("PICK_REQD").setString("F");
			rec.getField("RCK_REQD").setString("F");
			rec.getField("VEH_REQD").setString("F");
			rec.getField("CNSN_REQD").setString("F");
			rec.getField("BXI_ENABLED").setString("F");
			rec.getField("BOX_REQD").setString("F");
			rec.getField("BOX_SCHD").setString("F");
			rec.getField("FSCL_DATE_APTD").setString("T");
			rec.getField("COST_CHG").setString("F");
			rec.getField("POST_CTRL").setString("F");
			rec.post();

			SysParameterHome parameter = WaiterFactory.getWaiter(SysParameterHome.class);
			PurchasePriceHome purch = WaiterFactory.getWaiter(PurchasePriceHome.class);
			SalesPriceHome sal = WaiterFactory.getWaiter(SalesPriceHome.class);
			StockCostHome price = WaiterFactory.getWaiter(StockCostHome.class);
			ProductClassHome prodClsh = WaiterFactory.getWaiter(ProductClassHome.class);
			RetailPriceHome retail = WaiterFactory.getWaiter(RetailPriceHome.class);

			String paramender = "";
			// lastPrice caches the product class of the last price lookup. Starting at
			// Global.UNKNOWN_ID forces a lookup on the first line, and lines of one class that
			// follow each other reuse the price: classes 7, 7, 9 need two lookups.
			BigDecimal lastPrice = Global.UNKNOWN_ID;
			PriceValue priceValue = null;
			VariantHolder priceRecord = new VariantHolder();
			VariantHolder warehouses = new VariantHolder();
			VariantHolder prodCls = new VariantHolder();
			if (delvMode.equals("TRAN")) {
				// TRANSFER_PRICE_SOURCE selects the source: PP purchase price, SP sales price, UC
				// unit stock cost, TP the class's LST_PRICE, and any other value the retail price
				// for the source warehouse.
				paramender = parameter.getValue("TRANSFER_PRICE_SOURCE");
				for (int i = 0; i < rto_dtl.recordCount(); ++i) {
					Record delvDtl = delv_DNote.append();
					BigDecimal proSubcId = rto_dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					
					// BigDecimal.equals also compares scale, so 7 and 7.0 count as different
					// classes and trigger another lookup.
					if (!lastPrice.equals(proSubcId)) {
						if (paramender.equals("PP")) {
							if (purch.get(ownerId, Global.GLOBAL_ID, "SP", null, proSubcId, priceRecord,message) == true) ;
							else {
								throw new IllogicException(message.value);
							}
							priceValue = (PriceValue) priceRecord.value;
						} else if (paramender.equals("SP")) {
							if (sal.get(ownerId, Global.GLOBAL_ID, "SP", null, proSubcId, priceRecord,message) == true) ;
							else {
								throw new IllogicException(message.value);
							}
							priceValue = (PriceValue) priceRecord.value;
						} else if (paramender.equals("UC")) {
							// Stock cost returns a bare amount, so a PriceValue is built with it
							// as both unit and final price and a discount rate of one.
							if (price.getByUnit(ownerId, Global.GLOBAL_ID, proSubcId,warehouses, message) == true) ;
							else {
								throw new IllogicException(message.value);
							}
							priceValue = new PriceValue();
							priceValue.unitPrice = ((BigDecimal) warehouses.value);
							priceValue.discountRate = BigDecimal.ONE;
							priceValue.finalPrice = ((BigDecimal) warehouses.value);
						} else if (paramender.equals("TP")) {
							// The product class is fetched into a header set only, and its
							// LST_PRICE is used without discount.
							prodCls.value = new RecordSet[] { new TransientRecordSet(), null };
							if (prodClsh.get(proSubcId, prodCls, message) == true) ;
							else {
								throw new IllogicException(message.value);
							}
							priceValue = new PriceValue();
							priceValue.unitPrice = (((RecordSet[]) prodCls.value)[
								0].getRecord(0).getField("LST_PRICE").getNumber());
							priceValue.discountRate = BigDecimal.ONE;
							priceValue.finalPrice = priceValue.unitPrice;
						} else {
							if (retail.get(ownerId, warehId, "PB", proSubcId,priceRecord, message) == true) ;
							else {
								throw new IllogicException(message.value);
							}
							priceValue = (PriceValue) priceRecord.value;
						}

						lastPrice = proSubcId;
					}

					// copyFrom brings over matching fields such as PROD_ID and QTY. LINE_NUM is
					// then renumbered from 1 in row order.
					delvDtl.copyFrom(rto_dtl.getRecord(i), null);
					delvDtl.getField("LINE_NUM").setNumber(
						new BigDecimal(i + 1));
					
					delvDtl.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
					delvDtl.getField("DISC_RATE").setNumber(priceValue.discountRate);
					delvDtl.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
					
					// Tax and cost are written as zero on every line.
					delvDtl.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					delvDtl.getField("TAX").setNumber(BigDecimal.ZERO);
					delvDtl.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
					delvDtl.getField("COST").setNumber(BigDecimal.ZERO);
					
					// Reversed transfers post negative quantities: a QTY of 3 becomes -3 in both
					// EXPD_QTY and QTY.
					if (isRev) {
						delvDtl.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
						delvDtl.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
					} else {
						delvDtl.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
						delvDtl.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
					}
					
					// VAL is final price times the posted quantity, computed in double and rounded
					// half up to two decimals: 12.50 times 3 gives 37.50, and with reversal
					// -37.50.
					delvDtl.getField("VAL").setNumber(new BigDecimal(
						priceValue.finalPrice.doubleValue() *
						delvDtl.getField("QTY").getNumber().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
					delvDtl.post();
				}
			} else if (delvMode.equals("PURT")) {
				for (int i = 0; i < rto_dtl.recordCount(); ++i) {
					Record delvDtl = delv_DNote.append();

					BigDecimal proSubcId = rto_dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					if (lastPrice.compareTo(proSubcId) != 0) {
						if (purch.get(ownerId, Global.GLOBAL_ID, "SP", null, proSubcId,priceRecord, message) == true) ;
						else {
							throw new IllogicException(message.value);
						}
						priceValue = (PriceValue) priceRecord.value;
						lastPrice = proSubcId;
					}
					delvDtl.copyFrom(rto_dtl.getRecord(i), null);
					delvDtl.getField("LINE_NUM").setNumber(
						new BigDecimal(i + 1));
					
					delvDtl.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
					delvDtl.getField("DISC_RATE").setNumber(priceValue.discountRate);
					delvDtl.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
					
					delvDtl.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					delvDtl.getField("TAX").setNumber(BigDecimal.ZERO);
					delvDtl.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
					delvDtl.getField("COST").setNumber(BigDecimal.ZERO);
					
					if (isRev) {
						delvDtl.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
						delvDtl.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
					} else {
						delvDtl.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
						delvDtl.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
					}

					delvDtl.getField("VAL").setNumber(new BigDecimal(
					  priceValue.finalPrice.doubleValue() *
					  delvDtl.getField("QTY").getNumber().
					  doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
					delvDtl.post();
				}
			} else if (delvMode.equals("SELL")) {
				for (int i = 0; i < rto_dtl.recordCount(); ++i) {
					Record delvDtl = delv_DNote.append();

					BigDecimal proSubcId = rto_dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					if (!lastPrice.equals(proSubcId)) {
						if (sal.get(ownerId, Global.GLOBAL_ID, "SP", null, proSubcId,priceRecord, message) == true) ;
						else {
							throw new IllogicException(message.value);
						}
						priceValue = (PriceValue) priceRecord.value;
						
						lastPrice = proSubcId;
					}
					delvDtl.copyFrom(rto_dtl.getRecord(i), null);
					delvDtl.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
					delvDtl.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
					delvDtl.getField("DISC_RATE").setNumber(priceValue.discountRate);
					delvDtl.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
					
					delvDtl.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					delvDtl.getField("TAX").setNumber(BigDecimal.ZERO);
					delvDtl.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
					delvDtl.getField("COST").setNumber(BigDecimal.ZERO);
					
					 if (isRev) {
						delvDtl.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
						delvDtl.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
					} else {
						delvDtl.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
						delvDtl.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
					}

					delvDtl.getField("VAL").setNumber(new BigDecimal(
					  priceValue.finalPrice.doubleValue() *
					  delvDtl.getField("QTY").getNumber().
					  doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
					delvDtl.post();
				}
			} else if (delvMode.equals("RETL")) {
				for (int i = 0; i < rto_dtl.recordCount(); ++i) {
					Record delvDtl = delv_DNote.append();

					BigDecimal proSubcId = rto_dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					if (!lastPrice.equals(proSubcId)) {
						if (retail.get(ownerId, warehId, "PB", proSubcId,priceRecord, message) == true) ;
						else {
							throw new IllogicException(message.value);
						}
						priceValue = (PriceValue) priceRecord.value;
						lastPrice = proSubcId;
					}
					delvDtl.copyFrom(rto_dtl.getRecord(i), null);
					delvDtl.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
					delvDtl.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
					delvDtl.getField("DISC_RATE").setNumber(priceValue.discountRate);
					delvDtl.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
					
					delvDtl.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					delvDtl.getField("TAX").setNumber(BigDecimal.ZERO);
					delvDtl.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
					delvDtl.getField("COST").setNumber(BigDecimal.ZERO);
					
					if (isRev) {
						delvDtl.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
						delvDtl.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
					} else {
						delvDtl.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
						delvDtl.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
					}

					delvDtl.getField("VAL").setNumber(new BigDecimal(
					  priceValue.finalPrice.doubleValue() *
					  delvDtl.getField("QTY").getNumber().
					  doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
					delvDtl.post();
				}
			}

			// The built record sets are copied into deltas in the order add expects: header,
			// detail and the two further sets.
			DeltaRecordSet[] newRecSets = new DeltaRecordSet[] {new DeltaRecordSet(),
																			   new DeltaRecordSet(),
																			   new DeltaRecordSet(),
																			   new DeltaRecordSet()};
			RecordSetHelper.saveToDeltaRecordSet(delv_Note, newRecSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(delv_DNote, newRecSets[1]);
			RecordSetHelper.saveToDeltaRecordSet(pick_Unit, newRecSets[2]);
			RecordSetHelper.saveToDeltaRecordSet(eqacct, newRecSets[3]);

			VariantHolder newRec = new VariantHolder();

			//temporarily change OWNER_ID for link document
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
					ownerId);
			// The earlier passkey state is remembered so that the finally block revokes only a
			// passkey granted here, leaving one granted by an outer caller in place.
			boolean passkey = sysuserpa.hasPasskey();
			sysuserpa.grantPasskey();
			try {
				// add returns the new note's key in newRec, and that key drives confirm and then
				// deliver. Any false result throws with the callee's message.
				if (goodsd.add(null, newRecSets, newRec,
												 null,
												 message) == true) ;
				else {
					throw new Exception(message.value);
				}

				if (goodsd.confirm(newRec.value, null,
												   message) == true) ;
				else {
					throw new Exception(message.value);
				}

				if (goodsd.deliver(newRec.value, null,
												   message) == true) ;
				else {
					throw new Exception(message.value);
				}
			} finally {
				// Runs even when a step fails. It revokes the passkey only if this call granted
				// it, and then registers OWNER_ID back to the first parameter rather than to the
				// value it held before.
				if (!passkey) {
					sysuserpa.revokePasskey();
				}
				
				//restore OWNER_ID for link document
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", toUnitId);
			}
	}

	/**
	 * Mirrors addDeliveryNote for goods receipt notes. It sets the delivering side in
	 * DELIV_UNIT_ID and DELIV_WAREH_ID, uses the warehouse's RCV_LOC_ID, and then adds, confirms
	 * and receives the note. Its modes are TRAN, RTRT, SLRT and PURC, with the same price caching,
	 * negation and VAL rounding.
	 */
	private void addReceiptNote(
			BigDecimal toUnitId,
			String rtoNum,
			BigDecimal ownerId,
			BigDecimal warehId,
			BigDecimal recUnitId,
			BigDecimal recWarehId,
			String rcvMode,
			boolean isRev,
			RecordSet rto_dtl,
			VariantHolder<String> message) throws Exception {
			SysUserPaHome sysuserpa = WaiterFactory.getWaiter(SysUserPaHome.class);
			GoodsReceiptNoteHome goodsn = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
			VariantHolder warehouse = new VariantHolder();
			WarehouseHome warehWaiter = WaiterFactory.getWaiter(WarehouseHome.class);
			RecordSet warehouseResult = null;
			warehouse.value = new RecordSet();
			// The receiving warehouse supplies LOC_ADOPTED and the receipt location.
			if (warehWaiter.get(warehId, warehouse, message) == true) {
				warehouseResult = (RecordSet) warehouse.value;
			} else {
				throw new Exception(message.value);
			}
			String locAdopted = warehouseResult.getRecord(0).getField(
				"LOC_ADOPTED").getString();
			BigDecimal recLocId = warehouseResult.getRecord(0).getField(
				"RCV_LOC_ID").getNumber();

			warehouse.value = new RecordSet[] { new RecordSet(),
				new RecordSet(), new RecordSet(), new RecordSet() };
			if (goodsn.getStructure(warehouse,
									message) == true) ;
			else {
				throw new Exception(message.value);
			}

			// The four sets are header, detail, and two further sets that stay empty, in the order
			// getStructure returns them.
			RecordSet rec_Note = ((RecordSet[]) warehouse.value)[0];
			RecordSet rec_DNote = ((RecordSet[]) warehouse.value)[1];
			RecordSet ins_Engagement = ((RecordSet[]) warehouse.value)[2];
			RecordSet scheduleDetail = ((RecordSet[]) warehouse.value)[3];

			Record rec = rec_Note.append();
			rec.getField("UNIT_ID").setNumber(ownerId);
			rec.getField("WAREH_ID").setNumber(warehId);
			rec.getField("DELIV_UNIT_ID").setNumber(recUnitId);
			rec.getField("DELIV_WAREH_ID").setNumber(recWarehId);
			rec.getField("LOC_ADOPTED").setString(locAdopted);
			if (BoolStr.getBoolean(locAdopted)) {
				rec.getField("LOC_ID").setNumber(recLocId);
			}
			rec.getField("RCV_MODE").setString(rcvMode);
			rec.getField("FSCL_RCV_MODE").setString(rcvMode);
			rec.getField("SRC_DOC_TYPE").setString("RTO");
			rec.getField("SRC_DOC_UNIT_ID").setNumber(toUnitId);
			rec.getField("SRC_DOC_NUM").setString(rtoNum);

			// Every optional handling flag is off, so the note can pass straight through add,
			// confirm and receive.
			rec.getField("ACPT_REQD").setString("F");
			rec.getField("PA_REQD").setString("F");
			rec.getField("BXI_ENABLED").setString("F");
			rec.getField("BOX_REQD").setString("F");
			rec.getField("BOX_SCHD").setString("F");
			rec.getField("FSCL_DATE_APTD").setString("T");
			rec.getField("COST_CHG").setString("F");
			rec.getField("POST_CTRL").setString("F");
			rec.post();

			SysParameterHome parameter = WaiterFactory.getWaiter(SysParameterHome.class);
			PurchasePriceHome purch = WaiterFactory.getWaiter(PurchasePriceHome.class);
			SalesPriceHome sal = WaiterFactory.getWaiter(SalesPriceHome.class);
			StockCostHome price = WaiterFactory.getWaiter(StockCostHome.class);
			ProductClassHome prodClsh = WaiterFactory.getWaiter(ProductClassHome.class);
			RetailPriceHome retail = WaiterFactory.getWaiter(RetailPriceHome.class);

			String paramender = "";
			BigDecimal lastPrice = Global.UNKNOWN_ID;
			PriceValue priceValue = null;
			VariantHolder priceRecord = new VariantHolder();
			VariantHolder warehouses = new VariantHolder();
			VariantHolder prodCls = new VariantHolder();
			if (rcvMode.equals("TRAN")) {
				// Same price-source switch as the delivery side: PP, SP, UC, TP, else the retail
				// price for the receiving warehouse.
				paramender = parameter.getValue("TRANSFER_PRICE_SOURCE");
				for (int i = 0; i < rto_dtl.recordCount(); ++i) {
					Record rec_DNote_Rec = rec_DNote.append();
					BigDecimal proSubcId = rto_dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					if (!lastPrice.equals(proSubcId)) {
						if (paramender.equals("PP")) {
							if (purch.get(ownerId, Global.GLOBAL_ID, "SP", null, proSubcId,priceRecord, message) == true) ;
							else {
								throw new IllogicException(message.value);
							}
							priceValue = (PriceValue) priceRecord.value;
						} else if (paramender.equals("SP")) {
							if (sal.get(ownerId, Global.GLOBAL_ID, "SP", null, proSubcId,priceRecord, message) == true) ;
							else {
								throw new IllogicException(message.value);
							}
							priceValue = (PriceValue) priceRecord.value;
						} else if (paramender.equals("UC")) {
							if (price.getByUnit(ownerId, Global.GLOBAL_ID, proSubcId,warehouses, message) == true) ;
							else {
								throw new IllogicException(message.value);
							}
							priceValue = new PriceValue();
							priceValue.unitPrice = ((BigDecimal) warehouses.value);
							priceValue.discountRate = BigDecimal.ONE;
							priceValue.finalPrice = ((BigDecimal) warehouses.value);
						} else if (paramender.equals("TP")) {
							prodCls.value = new RecordSet[] { new TransientRecordSet(), null };
							if (prodClsh.get(proSubcId, prodCls,message) == true) ;
							else {
								throw new IllogicException(message.value);
							}
							priceValue = new PriceValue();
							priceValue.unitPrice = (((RecordSet[]) prodCls.value)[
								0].getRecord(0).getField("LST_PRICE").getNumber());
							priceValue.discountRate = BigDecimal.ONE;
							priceValue.finalPrice = priceValue.unitPrice;
						} else {
							if (retail.get(ownerId, warehId, "PB",proSubcId, priceRecord, message) == true) ;
							else {
								throw new IllogicException(message.value);
							}
							priceValue = (PriceValue) priceRecord.value;
						}

						lastPrice = proSubcId;
					}

					rec_DNote_Rec.copyFrom(rto_dtl.getRecord(i), null);  
					rec_DNote_Rec.getField("LINE_NUM").setNumber(
						new BigDecimal(i + 1));
					rec_DNote_Rec.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
					rec_DNote_Rec.getField("DISC_RATE").setNumber(priceValue.discountRate);
					rec_DNote_Rec.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
					rec_DNote_Rec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("TAX").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("COST").setNumber(BigDecimal.ZERO);

					if (isRev) {
						rec_DNote_Rec.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
						rec_DNote_Rec.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
					} else {
						rec_DNote_Rec.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
						rec_DNote_Rec.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
					}
										

					rec_DNote_Rec.getField("VAL").setNumber(new BigDecimal(
						priceValue.finalPrice.doubleValue() *
						rec_DNote_Rec.getField("QTY").getNumber().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
					rec_DNote_Rec.post();
				}
			} else if (rcvMode.equals("RTRT")) {
				for (int i = 0; i < rto_dtl.recordCount(); ++i) {
					Record rec_DNote_Rec = rec_DNote.append();

					BigDecimal proSubcId = rto_dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					if (!lastPrice.equals(proSubcId)) {
						if (retail.get(ownerId, warehId, "PB",proSubcId, priceRecord, message) == true) ;
						else {
							throw new IllogicException(message.value);
						}
						priceValue = (PriceValue) priceRecord.value;
						lastPrice = proSubcId;
					}
					rec_DNote_Rec.copyFrom(rto_dtl.getRecord(i), null);
					rec_DNote_Rec.getField("LINE_NUM").setNumber(
						new BigDecimal(i + 1));
					rec_DNote_Rec.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
					rec_DNote_Rec.getField("DISC_RATE").setNumber(priceValue.discountRate);
					rec_DNote_Rec.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
					rec_DNote_Rec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("TAX").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("COST").setNumber(BigDecimal.ZERO);

					if (isRev) {
						rec_DNote_Rec.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
						rec_DNote_Rec.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
					} else {
						rec_DNote_Rec.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
						rec_DNote_Rec.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
					}

					rec_DNote_Rec.getField("VAL").setNumber(new BigDecimal(
					  priceValue.finalPrice.doubleValue() *
					  rec_DNote_Rec.getField("QTY").getNumber().
					  doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
					rec_DNote_Rec.post();
				}
			} else if (rcvMode.equals("SLRT")) {
				for (int i = 0; i < rto_dtl.recordCount(); ++i) {
					Record rec_DNote_Rec = rec_DNote.append();

					BigDecimal proSubcId = rto_dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					if (!lastPrice.equals(proSubcId)) {
						if (sal.get(ownerId, Global.GLOBAL_ID, "SP", null,proSubcId, priceRecord, message) == true) ;
						else {
							throw new IllogicException(message.value);
						}
						priceValue = (PriceValue) priceRecord.value;

						lastPrice = proSubcId;
					}
					rec_DNote_Rec.copyFrom(rto_dtl.getRecord(i), null);
					rec_DNote_Rec.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
					rec_DNote_Rec.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
					rec_DNote_Rec.getField("DISC_RATE").setNumber(priceValue.discountRate);
					rec_DNote_Rec.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
					rec_DNote_Rec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("TAX").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("COST").setNumber(BigDecimal.ZERO);

					if (isRev) {
						rec_DNote_Rec.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
						rec_DNote_Rec.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
					} else {
						rec_DNote_Rec.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
						rec_DNote_Rec.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
					}

					rec_DNote_Rec.getField("VAL").setNumber(new BigDecimal(priceValue.finalPrice.doubleValue() *
					  rec_DNote_Rec.getField("QTY").getNumber().
					  doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
					rec_DNote_Rec.post();
				}
			} else if (rcvMode.equals("PURC")) {
				for (int i = 0; i < rto_dtl.recordCount(); ++i) {
					Record rec_DNote_Rec = rec_DNote.append();

					BigDecimal proSubcId = rto_dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					if (lastPrice.compareTo(proSubcId) != 0) {
						if (purch.get(ownerId, Global.GLOBAL_ID, "SP", null, proSubcId,priceRecord, message) == true) ;
						else {
							throw new IllogicException(message.value);
						}
						priceValue = (PriceValue) priceRecord.value;
						lastPrice = proSubcId;
					}
					rec_DNote_Rec.copyFrom(rto_dtl.getRecord(i), null);
					rec_DNote_Rec.getField("LINE_NUM").setNumber(
						new BigDecimal(i + 1));
					rec_DNote_Rec.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
					rec_DNote_Rec.getField("DISC_RATE").setNumber(priceValue.discountRate);
					rec_DNote_Rec.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
					rec_DNote_Rec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("TAX").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
					rec_DNote_Rec.getField("COST").setNumber(BigDecimal.ZERO);

					if (isRev) {
						rec_DNote_Rec.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
						rec_DNote_Rec.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber().negate());
					} else {
						rec_DNote_Rec.getField("EXPD_QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
						rec_DNote_Rec.getField("QTY").setNumber(rto_dtl.getRecord(i).getField("QTY").getNumber());
					}

					rec_DNote_Rec.getField("VAL").setNumber(new BigDecimal(
					  priceValue.finalPrice.doubleValue() *
					  rec_DNote_Rec.getField("QTY").getNumber().
					  doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
					rec_DNote_Rec.post();
				}
			}

			// The deltas are built in the order add expects: header, detail and the two further
			// sets.
			DeltaRecordSet[] newRecSets = new DeltaRecordSet[] {new DeltaRecordSet(),
																			   new DeltaRecordSet(),
																			   new DeltaRecordSet(),
																			   new DeltaRecordSet()};
			RecordSetHelper.saveToDeltaRecordSet(rec_Note, newRecSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(rec_DNote, newRecSets[1]);
			RecordSetHelper.saveToDeltaRecordSet(ins_Engagement, newRecSets[2]);
			RecordSetHelper.saveToDeltaRecordSet(scheduleDetail, newRecSets[3]);
			VariantHolder newRec = new VariantHolder();
			VariantHolder newKey = new VariantHolder();

			//temporarily change OWNER_ID for link document
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);

			// Same passkey bookkeeping as in addDeliveryNote, so an outer grant survives this
			// call.
			boolean passkey = sysuserpa.hasPasskey();
			sysuserpa.grantPasskey();

			try {
				// Here add returns the note's key in newKey and its record sets in newRec, and
				// newKey then drives confirm and receive.
				if (goodsn.add(null, newRecSets, newKey, newRec,
												 message) == true) ;
				else {
					throw new Exception(message.value);
				}

				if (goodsn.confirm(newKey.value, null,
												   message) == true) ;
				else {
					throw new Exception(message.value);
				}

				if (goodsn.receive(newKey.value, null,
												   message) == true) ;
				else {
					throw new Exception(message.value);
				}
			} finally {
				// Runs even on failure: it revokes only a passkey granted here and then registers
				// OWNER_ID as the first parameter.
				if (!passkey) {
					sysuserpa.revokePasskey();
				}
				
				//restore OWNER_ID for link document
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", toUnitId);
			}
	}

	/**
	 * Base header query without WHERE; callers append their own filter or pass it to composeSql.
	 * Left outer joins keep a header row when its warehouse, target or personnel rows are missing,
	 * leaving those names null. The SYS_UNIT_OWNER joins take numbers as seen from the owning
	 * unit, or from the target unit for the target warehouse.
	 */
	private static final String headerSelectSql = "SELECT A.UNIT_ID, "
				  + "B.UNIT_CODE, "
				  + "B.UNIT_NAME, "
				  + "A.RTO_NUM, "
				  + "A.DOC_DATE, "
				  + "A.UNIT_HIER_ID, "
				  + "A.WAREH_ID, "
				  + "C.UNIT_NUM AS WAREH_NUM, "
				  + "D.UNIT_NAME AS WAREH_NAME, "
				  + "A.TO_UNIT_ID, "
				  + "F.UNIT_NUM AS TO_UNIT_NUM, "
				  + "E.UNIT_NAME AS TO_UNIT_NAME, "
				  + "A.TO_WAREH_ID, "
				  + "H.UNIT_NUM AS TO_WAREH_NUM, "
				  + "G.UNIT_NAME AS TO_WAREH_NAME, "
				  + "A.RTO_OP, "
				  + "A.IS_REV, "
				  +	"A.TTL_DOC, "
				  + "A.TTL_QTY, "
				  + "A.OPR_ID, "
				  + "I.PRSNL_NUM AS OPR_NUM, "
				  + "J.FULL_NAME AS OPR_NAME, "
				  + "A.OP_TIME, "
				  + "A.CHKR_ID, "
				  + "K.PRSNL_NUM AS CHKR_NUM, "
				  + "L.FULL_NAME AS CHKR_NAME, "
				  + "A.CHK_TIME, "
				  + "A.EXTR_ID, "
				  + "M.PRSNL_NUM AS EXTR_NUM, "
				  + "N.FULL_NAME AS EXTR_NAME, "
				  + "A.EXEC_TIME, "
				  +	"A.EFFECTIVE, "
				  + "A.PROGRESS, "
				  + "A.SUSPENDED, "
				  + "A.CANCELLED, "
				  + "A.REMARKS FROM (((((((((((((RTO A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT "
				  + "OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) LEFT "
				  + "OUTER JOIN SYS_UNIT E ON (A.TO_UNIT_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.UNIT_ID = F.OWNER_ID AND A.TO_UNIT_ID = F.UNIT_ID)) "
				  + "LEFT OUTER JOIN SYS_UNIT G ON (A.TO_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER H ON (A.TO_UNIT_ID = H.OWNER_ID AND "
				  + "A.TO_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.UNIT_ID = I.OWNER_ID AND A.OPR_ID = I.PRSNL_ID)) LEFT OUTER JOIN "
				  + "SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) LEFT "
				  + "OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.UNIT_ID = M.OWNER_ID AND A.EXTR_ID = "
				  + "M.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) ";
	/**
	 * Base detail query without WHERE. The outer joins keep lines whose PROD_ID is null or has no
	 * product row, and alias C is the product class that get passes to the extender.
	 */
	private static final String detailSelectSql = "SELECT A.RPO_NUM, "
				  + "A.PROD_ID, "
				  + "B.PROD_CODE, "
				  + "C.PROD_NAME, "
				  + "A.REMARKS FROM ((RTO_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = "
				  + "C.PROD_CLS_ID)) ";
}
