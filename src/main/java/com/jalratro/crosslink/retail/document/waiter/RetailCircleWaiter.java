/*
 * Serves retail circles: a header row in RCC plus member shops in RCC_SHOP and member warehouses
 * in RCC_WAREH. Callers pass these as one array of three record sets, always in the order header,
 * shops, warehouses. Reads run the three SELECT constants with different WHERE clauses on the
 * transaction connection from TxUnit. Writes first check the user's permission through
 * SysUserPaHome and then save through ResolveHelper; on failure they mark the transaction for
 * rollback. Every successful write registers a "RETAIL_CIRCLE" download change, deletions are
 * audited, and the lookup-by-member methods first collect RCC_IDs from a link table and then bind
 * them as numbered parameters.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.homeintf.RetailCircleHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Implements RetailCircleHome. It holds no instance state: every method builds its own
 * NamedStatement or ResolveHelper on TxUnit's current connection, so all work joins whatever
 * transaction TxUnit has open.
 */
public class RetailCircleWaiter implements RetailCircleHome {
	/**
	 * Message bundle loaded from "Res" in this class's package; add and modify read the four "not
	 * in unit" and "not in hierarchy" messages from it.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(RetailCircleWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Header query with no WHERE clause; callers append one. Every join is a left outer join, so a
	 * circle row is returned even when its owner, transfer unit, main store, default warehouse or
	 * operator is missing, and those columns are then null. The nested parentheses must stay
	 * balanced with the number of joins, and the aliases here (A, B, T1, M2, E, H and so on) are
	 * the ones list's fieldMap points at.
	 */
	private static final String rccSelectSql = "SELECT A.RCC_ID, A.OWNER_ID, "
			+ "B.UNIT_CODE AS OWNER_CODE, B.UNIT_NAME AS OWNER_NAME, "
			+ "A.RCC_NAME, A.UNIT_HIER_ID,A.RT_SITE, "
			+ "A.DFLT_SV_WAREH_ID, E.UNIT_NUM AS DFLT_SV_WAREH_NUM, "
			+ "F.UNIT_NAME AS DFLT_SV_WAREH_NAME, D.OWNER_ID AS DFLT_SV_UNIT_ID, "
			+ " A.TRAN_UNIT_ID, $IIF$(A.TRAN_UNIT_ID = A.OWNER_ID , '*', T1.UNIT_NUM) AS TRAN_UNIT_NUM, "
			+ "T2.UNIT_NAME AS TRAN_UNIT_NAME, A.MAIN_STORE_ID, M2.UNIT_NUM AS MAIN_STORE_NUM, M1.UNIT_NAME AS MAIN_STORE_NAME, M3.OWNER_ID AS MAIN_STORE_UNIT_ID, "
			+ " A.RO_DISC_FML, A.RI_DISC_FML, A.SV_CMS_FML, A.RT_CMS_FML, A.ORD_ALLOC_FML, "
			+ "A.STK_PUBL_RATE, A.STK_PUBL_CTRL, A.ADM_STK_SRC, "
			+ " A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, G.FULL_NAME AS OPR_NAME, "
			+ "A.UPD_TIME, A.REMARKS, A.TF_DISC_FML "
			+ " FROM ((((((((((((RCC A "
			+ " LEFT OUTER JOIN SYS_UNIT B ON (A.OWNER_ID =B.UNIT_ID )) "
			+ " LEFT OUTER JOIN SYS_UNIT_HIER_DTL C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID AND A.TRAN_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER T1 ON (C.OWNER_ID = T1.OWNER_ID AND C.UNIT_ID = T1.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT"
			+ " T2 ON (A.TRAN_UNIT_ID = T2.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT M1 ON (A.MAIN_STORE_ID = M1.UNIT_ID)) LEFT OUTER JOIN SHOP M3 ON (A.MAIN_STORE_ID = M3.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER M2 ON (M3.OWNER_ID = M2.OWNER_ID AND M3.SHOP_ID = M2.UNIT_ID)) "
			+ " LEFT OUTER JOIN WAREH D ON (A.DFLT_SV_WAREH_ID = D.WAREH_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER E ON (D.WAREH_ID = E.UNIT_ID AND D.OWNER_ID = E.OWNER_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT F ON (A.DFLT_SV_WAREH_ID = F.UNIT_ID)) "
			+ " LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_ID = G.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OWNER_ID = H.OWNER_ID AND A.OPR_ID = H.PRSNL_ID))";

	/**
	 * Shop detail query. SHOP_NUM comes from the SYS_UNIT_OWNER row keyed by the shop's own
	 * OWNER_ID, while code and name come from SYS_UNIT; the default warehouse is resolved the same
	 * way through WAREH and its owner.
	 */
	private static final String rccShopSelectSql = "SELECT A.SHOP_ID, "
			+ "B.OWNER_ID, C.UNIT_NUM AS SHOP_NUM, "
			+ "D.UNIT_CODE AS SHOP_CODE, D.UNIT_NAME AS SHOP_NAME, "
			+ "A.DFLT_SV_WAREH_ID ," +

			"F.UNIT_NUM AS DFLT_SV_WAREH_NUM, " + 
			"G.UNIT_CODE AS DFLT_SV_WAREH_CODE, G.UNIT_NAME AS DFLT_SV_WAREH_NAME, "
			+ "A.RI_DISC_FML, A.SV_CMS_FML" + " FROM ((((((RCC_SHOP A "
			+ " LEFT OUTER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID )) "
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B.SHOP_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) "
			+ " LEFT OUTER JOIN WAREH E ON (A.DFLT_SV_WAREH_ID = E.WAREH_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER F ON (E.WAREH_ID = F.UNIT_ID AND E.OWNER_ID = F.OWNER_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT G ON (A.DFLT_SV_WAREH_ID = G.UNIT_ID)) ";

	/**
	 * Warehouse detail query; WAREH_NUM comes from the owner-specific SYS_UNIT_OWNER row and
	 * FSCL_UNIT_ID straight from WAREH.
	 */
	private static final String rccWarehSelectSql = "SELECT A.WAREH_ID, "
			+ "B.OWNER_ID, B.FSCL_UNIT_ID, C.UNIT_NUM AS WAREH_NUM, "
			+ "D.UNIT_CODE AS WAREH_CODE, D.UNIT_NAME AS WAREH_NAME, "
			+ "A.STK_PUBL_RATE, A.RO_DISC_FML, A.RT_CMS_FML " + " FROM (((RCC_WAREH A "
			+ " LEFT OUTER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B.WAREH_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) ";

	/**
	 * Binds values in list order to parameters named prefix plus index. For example, prefix
	 * "RCC_ID_" with ["X","Y"] sets RCC_ID_0 to "X" and RCC_ID_1 to "Y", matching the placeholders
	 * the list methods build from the list's size. An empty list binds nothing.
	 */
	private static void setStrings(NamedStatement stmt, String prefix,
			List<String> values) throws Exception {
		for (int i = 0; i < values.size(); i++)
			stmt.setString(prefix + i, values.get(i));
	}

	/**
	 * Loads only the column layout of the three queries into the caller's record sets. If
	 * data.value is null, three new TransientRecordSets are created and handed back. A null entry
	 * in a supplied array skips that query. Failures are reported through error with a false
	 * return, not thrown.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> data,
			VariantHolder<String> error) {
		RecordSet rcc, shop, wareh;
		NamedStatement stmt;

		try {
			if (data.value == null)
				data.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };

			rcc = ((RecordSet[]) data.value)[0];
			shop = ((RecordSet[]) data.value)[1];
			wareh = ((RecordSet[]) data.value)[2];

			// One statement object is re-prepared for each query and closed once at the end.
			stmt = new NamedStatement(TxUnit.getConnection());

			if (rcc != null) {
				// The condition 1 = 2 matches no row, so loadFromResultSet receives the columns
				// with no data.
				stmt.prepare(rccSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rcc);
			}

			if (shop != null) {
				stmt.prepare(rccShopSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), shop);
			}

			if (wareh != null) {
				stmt.prepare(rccWarehSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), wareh);
			}

			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
		}

		return false;
	}

	/**
	 * Loads one circle by its RCC_ID; key must be a String. With data null it only tests whether
	 * the circle exists. An array shorter than three leaves the missing record sets null, so their
	 * queries are skipped. Exceptions are rethrown as RemoteException rather than written to
	 * error.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> data,
			VariantHolder<String> error) throws RemoteException {
		String rccId;
		RecordSet rcc, shop, wareh;
		NamedStatement stmt;

		try {
			rccId = (String) key;
			// A new three-set array is created only when a holder is given but empty; an array the
			// caller supplies is used as it is.
			if (data != null && data.value == null)
				data.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };

			rcc = shop = wareh = null;
			if (data != null && ((RecordSet[]) data.value).length > 0)
				rcc = ((RecordSet[]) data.value)[0];
			if (data != null && ((RecordSet[]) data.value).length > 1)
				shop = ((RecordSet[]) data.value)[1];
			if (data != null && ((RecordSet[]) data.value).length > 2)
				wareh = ((RecordSet[]) data.value)[2];

			boolean retval = false;
			int state = 0;

			stmt = new NamedStatement(TxUnit.getConnection());

			ResultSet rs;
			stmt.prepare(rccSelectSql
					+ " WHERE A.RCC_ID = :RCC_ID ");
			stmt.setString("RCC_ID", rccId);
			rs = stmt.executeQuery();

			// Without a header set the header query is still run, and retval comes from whether it
			// yields any row; the result set is closed here because nothing else consumes it.
			if (rcc != null) {
				RecordSetHelper.loadFromResultSet(rs, rcc);
				retval = rcc.recordCount() > 0;
			} else {
				retval = rs.next();
				rs.close();
			}

			// Shop and warehouse rows load only when the header exists. Otherwise error receives
			// MSG_UNKNOWN_OBJECT, formatted with the caption of RCC.RCC_ID and the key, and false
			// is returned.
			if (retval) {
				if (shop != null) {
					stmt.prepare(rccShopSelectSql + " WHERE A.RCC_ID = :RCC_ID");
					stmt.setString("RCC_ID", rccId);
					RecordSetHelper
							.loadFromResultSet(stmt.executeQuery(), shop);
				}

				if (wareh != null) {
					stmt.prepare(rccWarehSelectSql + " WHERE RCC_ID = :RCC_ID");
					stmt.setString("RCC_ID", rccId);
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
							wareh);
				}
			} else
				error.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("RCC.RCC_ID"), key);

			stmt.close();

			return retval;
		} catch (Exception ex) {
			throw new RemoteException(ExceptionFormat.format(ex));
		}
	}

	/**
	 * Lists the circles of the session's owner into data.value, which here is a single RecordSet,
	 * not an array. The "RETAIL.ORDER" attribute check runs before any statement is built. Errors
	 * are reported through error with a false return.
	 */
	@Override
	public boolean list(Object key, VariantHolder<Object> data,
			VariantHolder<String> error) {
		RecordSet rcc;
		NamedStatement stmt;

		try {
			AttributeJudger.checkEnabled("RETAIL.ORDER");

			rcc = (RecordSet) data.value;

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			stmt = new NamedStatement(TxUnit.getConnection());

			// Maps client column names to the aliased SQL expressions of rccSelectSql.
			// ProvideHelper.composeSql receives this map together with key, so every entry must
			// name an expression reachable through the aliases of that query.
			Map<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("RCC_ID", "A.RCC_ID");
			fieldMap.put("OWNER_ID", "A.OWNER_ID");
			fieldMap.put("OWNER_CODE", "B.UNIT_CODE");
			fieldMap.put("OWNER_NAME", "B.UNIT_NAME");
			fieldMap.put("RCC_NAME", "A.RCC_NAME");
			fieldMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			fieldMap.put("UNIT_HIER_NAME", "C.UNIT_HIER_NAME");

			fieldMap.put("DFLT_SV_WAREH_ID", "A.DFLT_SV_WAREH_ID");
			fieldMap.put("DFLT_SV_WAREH_NUM", "E.UNIT_NUM");
			fieldMap.put("DFLT_SV_WAREH_CODE", "F.UNIT_CODE");
			fieldMap.put("DFLT_SV_WAREH_NAME", "F.UNIT_NAME");

			fieldMap.put("STK_PUBL_RATE", "A.STK_PUBL_RATE");

			fieldMap.put("RT_SITE", "A.RT_SITE");
			fieldMap.put("TRAN_UNIT_ID", "A.TRAN_UNIT_ID");
			fieldMap.put("TRAN_UNIT_NUM", "T1.UNIT_NUM");
			fieldMap.put("TRAN_UNIT_NAME", "T2.UNIT_NAME");

			fieldMap.put("MAIN_STORE_ID", "A.MAIN_STORE_ID");
			fieldMap.put("MAIN_STORE_NUM", "M2.UNIT_NUM");
			fieldMap.put("MAIN_STORE_NAME", "M1.UNIT_NAME");			

			fieldMap.put("RO_DISC_FML", "A.RO_DISC_FML");
			fieldMap.put("RI_DISC_FML", "A.RI_DISC_FML");
			fieldMap.put("SV_CMS_FML", "A.SV_CMS_FML");
			fieldMap.put("RT_CMS_FML", "A.RT_CMS_FML");
			fieldMap.put("STK_PUBL_CTRL", "A.STK_PUBL_CTRL");
			fieldMap.put("ADM_STK_SRC", "A.ADM_STK_SRC");

			fieldMap.put("OPR_ID", "A.OPR_ID");
			fieldMap.put("OPR_NUM", "H.PRSNL_NUM");
			fieldMap.put("OPR_NAME", "G.FULL_NAME");

			fieldMap.put("UPD_TIME", "A.UPD_TIME");
			fieldMap.put("REMARKS", "A.REMARKS");
			fieldMap.put("TF_DISC_FML", "A.TF_DISC_FML");

			// The statement is not prepared here: composeSql builds and prepares it with the fixed
			// owner condition, so OWNER_ID can only be bound after this call returns.
			ProvideHelper.composeSql(stmt, rccSelectSql,
					"A.OWNER_ID = :OWNER_ID ", "", "", "A.RCC_ID",
					key, fieldMap);
			stmt.setBigDecimal("OWNER_ID",ownerId);

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rcc);
			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			return false;
		}
	}

	/**
	 * Creates a circle. sets must be a DeltaRecordSet array of header, shops and warehouses, and
	 * value becomes the RCC_ID foreign key on every saved row. The steps in order: check
	 * permission, resolve the owner, stamp the operator and time, validate each member, save the
	 * header and then the children, build the result, register the download change. Any exception
	 * rolls the transaction back and returns false.
	 */
	@Override
	public boolean add(Object value, Object sets,
			VariantHolder<Object> resultValue, VariantHolder<Object> resultSets,
			VariantHolder<String> error) {
		DeltaRecordSet rcc, shop, wareh;
		ResolveHelper helper;
		NamedStatement stmt;

		try {
			rcc = ((DeltaRecordSet[]) sets)[0];
			shop = ((DeltaRecordSet[]) sets)[1];
			wareh = ((DeltaRecordSet[]) sets)[2];

			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// On a failed check the message is already in error.value; rethrowing it routes
			// control to the catch block, which formats it and sets the rollback.
			if (!userPa.validate(null, "RETAIL_CIRCLE_ADD", Global.UNKNOWN_ID,
					error))
				throw new Exception(error.value);

			stmt = new NamedStatement(TxUnit.getConnection());

			// The owner comes from the first new header record and falls back to the session's
			// OWNER_ID when that field is null. The resolved value is then written back into the
			// record.
			BigDecimal ownerId = rcc.getNewRecord(0).getField("OWNER_ID")
					.getNumber();

			if (ownerId == null)
				ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
						.getTopic("OWNER_ID");

			SysInformationHome info = WaiterFactory
					.getWaiter(SysInformationHome.class);
			helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			resultValue.value = value;
			// Owner, operator id, number, name and update time are overwritten from the session
			// and from SysInformationHome.now(), so client values for these fields never reach the
			// database.
			rcc.getNewRecord(0).getField("OWNER_ID").setNumber(ownerId);
			rcc.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			rcc.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			rcc.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			rcc.getNewRecord(0).getField("UPD_TIME")
					.setTimestamp(new Timestamp(info.now().getTime()));

			// UNIT_HIER_ID decides how members are validated. If it is non-empty, every shop and
			// warehouse must be subordinate within that hierarchy for ownerId. If it is empty,
			// each must instead have a SYS_UNIT_OWNER row for ownerId.
			String unitHierId = rcc.getNewRecord(0).getField("UNIT_HIER_ID")
					.getString();
			SysUnitHierarchyHome unitHier = WaiterFactory
					.getWaiter(SysUnitHierarchyHome.class);

			if (shop != null && shop.recordCount() > 0)
				for (int i = 0; i < shop.recordCount(); i++) {
					// skip deleted records
					if (shop.getState(i) != 3) {
						// Validation runs on the new record of every shop row that is not in state
						// 3, so added and changed members are both checked.
						if (unitHierId.length() > 0) {
							if (!unitHier.isSubordinate(unitHierId, ownerId,
									shop.getNewRecord(i).getField("SHOP_ID")
											.getNumber()))
								throw new RemoteException(MessageFormat.format(
										resourceBundle
												.getString("MSG_SHOP_NOT_IN_UNIT_HIER"),
										shop.getNewRecord(i)
												.getField("SHOP_CODE")
												.getString(), unitHierId));
						} else {
							// A count of 0 means the shop has no owner row for ownerId. The error
							// then names SHOP_CODE together with the session's OWNER_CODE, which
							// can differ from the owner taken from the record.
							stmt.prepare("SELECT COUNT(*) AS CNT FROM SYS_UNIT_OWNER A WHERE A.UNIT_ID = :UNIT_ID AND A.OWNER_ID =:OWNER_ID");
							stmt.setBigDecimal(
									"UNIT_ID",
									shop.getNewRecord(i).getField("SHOP_ID")
											.getNumber());
							stmt.setBigDecimal("OWNER_ID", ownerId);
							ResultSet rs = stmt.executeQuery();
							int cnt = 0;
							if (rs.next())
								cnt = rs.getInt("CNT");
							rs.close();
							// The statement is closed after each check and re-prepared on the next
							// pass, so the same object can still be used later in this method.
							stmt.close();
							if (cnt <= 0)
								throw new RemoteException(MessageFormat.format(
										resourceBundle
												.getString("MSG_SHOP_NOT_IN_UNIT"),
										shop.getNewRecord(i)
												.getField("SHOP_CODE")
												.getString(),
										(String) WaiterFactory.getSession()
												.getContext()
												.getTopic("OWNER_CODE")));
						}
					}
				}
			// Warehouses get the same hierarchy-or-owner check as shops, keyed by WAREH_ID and
			// reported with WAREH_CODE and the warehouse messages.
			if (wareh != null && wareh.recordCount() > 0)
				for (int i = 0; i < wareh.recordCount(); i++) {
					if (wareh.getState(i) != 3) {
						if (unitHierId.length() > 0) {
							if (!unitHier.isSubordinate(unitHierId, ownerId,
									wareh.getNewRecord(i).getField("WAREH_ID")
											.getNumber()))
								throw new RemoteException(MessageFormat.format(
										resourceBundle
												.getString("MSG_WAREH_NOT_IN_UNIT_HIER"),
										wareh.getNewRecord(i)
												.getField("WAREH_CODE")
												.getString(), unitHierId));
						} else {
							stmt.prepare("SELECT COUNT(*) AS CNT FROM SYS_UNIT_OWNER A WHERE A.UNIT_ID = :UNIT_ID AND A.OWNER_ID =:OWNER_ID");
							stmt.setBigDecimal(
									"UNIT_ID",
									wareh.getNewRecord(i).getField("WAREH_ID")
											.getNumber());
							stmt.setBigDecimal("OWNER_ID", ownerId);
							ResultSet rs = stmt.executeQuery();
							int cnt = 0;
							if (rs.next())
								cnt = rs.getInt("CNT");
							rs.close();
							stmt.close();
							if (cnt <= 0)
								throw new RemoteException(MessageFormat.format(
										resourceBundle
												.getString("MSG_WAREH_NOT_IN_UNIT"),
										wareh.getNewRecord(i)
												.getField("WAREH_CODE")
												.getString(),
										(String) WaiterFactory.getSession()
												.getContext()
												.getTopic("OWNER_CODE")));
						}
					}
				}

			// The helper is configured once and reused for all three tables, with only table
			// changing between saves. option 1 and the RCC_ID foreign key value therefore apply to
			// the shop and warehouse rows as well.
			helper.table = "RCC";
			helper.option = 1;
			HashMap<String, Object> fieldValues = new HashMap<String, Object>();
			fieldValues.put("RCC_ID", value);
			helper.foreignKeyValues = fieldValues;

			// The header is saved before the children.
			helper.save(rcc);

			if (shop.recordCount() > 0) {
				helper.table = "RCC_SHOP";
				helper.save(shop);
			}

			if (wareh.recordCount() > 0) {
				helper.table = "RCC_WAREH";
				helper.save(wareh);
			}

			// Only the header delta is copied back into the result; the shop and warehouse entries
			// in the returned array are new, empty DeltaRecordSets.
			if (resultSets != null) {
				sets = new DeltaRecordSet[] { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(rcc,
						((DeltaRecordSet[]) sets)[0]);

				resultSets.value = sets;
			}
			SysDownloadControlHome download = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			download.register(null, Global.GLOBAL_ID, "RETAIL_CIRCLE", "*",
					"*", "O");

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates a circle under key, following the same sequence as add: a RETAIL_CIRCLE_MODIFY
	 * check, owner resolution, operator and time stamping, member validation, then the header save
	 * before the children. resultKey echoes key back, and key is also the RCC_ID foreign key for
	 * the saved rows.
	 */
	@Override
	public boolean modify(Object key, Object sets,
			VariantHolder<Object> resultKey, VariantHolder<Object> resultSets,
			VariantHolder<String> error) {
		DeltaRecordSet rcc, shop, wareh;
		ResolveHelper helper;
		NamedStatement stmt;

		try {
			rcc = ((DeltaRecordSet[]) sets)[0];
			shop = ((DeltaRecordSet[]) sets)[1];
			wareh = ((DeltaRecordSet[]) sets)[2];

			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "RETAIL_CIRCLE_MODIFY",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			stmt = new NamedStatement(TxUnit.getConnection());

			// As in add, a null OWNER_ID in the record falls back to the session owner before it
			// is written back.
			BigDecimal ownerId = rcc.getNewRecord(0)
					.getField("OWNER_ID").getNumber();

			if (ownerId == null)
				ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
						.getTopic("OWNER_ID");

			SysInformationHome info = WaiterFactory
					.getWaiter(SysInformationHome.class);
			helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			resultKey.value = key;
			rcc.getNewRecord(0).getField("OWNER_ID").setNumber(ownerId);
			rcc.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			rcc.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			rcc.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			rcc.getNewRecord(0).getField("UPD_TIME")
					.setTimestamp(new Timestamp(info.now().getTime()));

			String unitHierId = rcc.getNewRecord(0).getField("UNIT_HIER_ID")
					.getString();
			SysUnitHierarchyHome unitHier = WaiterFactory
					.getWaiter(SysUnitHierarchyHome.class);

			// Deleted members (state 3) are skipped, so removing a shop that has since left the
			// owner or hierarchy still succeeds.
			if (shop != null && shop.recordCount() > 0)
				for (int i = 0; i < shop.recordCount(); i++) {
					if (shop.getState(i) != 3) {
						if (unitHierId.length() > 0) {
							if (!unitHier.isSubordinate(unitHierId, ownerId,
									shop.getNewRecord(i).getField("SHOP_ID")
											.getNumber()))
								throw new RemoteException(MessageFormat.format(
										resourceBundle
												.getString("MSG_SHOP_NOT_IN_UNIT_HIER"),
										shop.getNewRecord(i)
												.getField("SHOP_CODE")
												.getString(), unitHierId));
						} else {
							stmt.prepare("SELECT COUNT(*) AS CNT FROM SYS_UNIT_OWNER A WHERE A.UNIT_ID = :UNIT_ID AND A.OWNER_ID =:OWNER_ID");
							stmt.setBigDecimal(
									"UNIT_ID",
									shop.getNewRecord(i).getField("SHOP_ID")
											.getNumber());
							stmt.setBigDecimal("OWNER_ID", ownerId);
							ResultSet rs = stmt.executeQuery();
							int cnt = 0;
							if (rs.next())
								cnt = rs.getInt("CNT");
							rs.close();
							stmt.close();
							if (cnt <= 0)
								throw new RemoteException(MessageFormat.format(
										resourceBundle
												.getString("MSG_SHOP_NOT_IN_UNIT"),
										shop.getNewRecord(i)
												.getField("SHOP_CODE")
												.getString(),
										(String) WaiterFactory.getSession()
												.getContext()
												.getTopic("OWNER_CODE")));
						}
					}
				}
			// Warehouse rows are checked after all shops; the first failing member of either kind
			// aborts the whole save.
			if (wareh != null && wareh.recordCount() > 0)
				for (int i = 0; i < wareh.recordCount(); i++) {
					if (wareh.getState(i) != 3) {
						if (unitHierId.length() > 0) {
							if (!unitHier.isSubordinate(unitHierId, ownerId,
									wareh.getNewRecord(i).getField("WAREH_ID")
											.getNumber()))
								throw new RemoteException(MessageFormat.format(
										resourceBundle
												.getString("MSG_WAREH_NOT_IN_UNIT_HIER"),
										wareh.getNewRecord(i)
												.getField("WAREH_CODE")
												.getString(), unitHierId));
						} else {
							stmt.prepare("SELECT COUNT(*) AS CNT FROM SYS_UNIT_OWNER A WHERE A.UNIT_ID = :UNIT_ID AND A.OWNER_ID =:OWNER_ID");
							stmt.setBigDecimal(
									"UNIT_ID",
									wareh.getNewRecord(i).getField("WAREH_ID")
											.getNumber());
							stmt.setBigDecimal("OWNER_ID", ownerId);
							ResultSet rs = stmt.executeQuery();
							int cnt = 0;
							if (rs.next())
								cnt = rs.getInt("CNT");
							rs.close();
							stmt.close();
							if (cnt <= 0)
								throw new RemoteException(MessageFormat.format(
										resourceBundle
												.getString("MSG_WAREH_NOT_IN_UNIT"),
										wareh.getNewRecord(i)
												.getField("WAREH_CODE")
												.getString(),
										(String) WaiterFactory.getSession()
												.getContext()
												.getTopic("OWNER_CODE")));
						}
					}
				}

			// All three saves use key as RCC_ID, so incoming child rows are attached to this
			// circle whatever RCC_ID they carry.
			helper.table = "RCC";
			helper.option = 1;
			HashMap<String, Object> fieldValues = new HashMap<String, Object>();
			fieldValues.put("RCC_ID", key);
			helper.foreignKeyValues = fieldValues;

			helper.save(rcc);

			if (shop.recordCount() > 0) {
				helper.table = "RCC_SHOP";
				helper.save(shop);
			}

			if (wareh.recordCount() > 0) {
				helper.table = "RCC_WAREH";
				helper.save(wareh);
			}

			// As in add, only the header delta is returned to the caller.
			if (resultSets != null) {
				sets = new DeltaRecordSet[] { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(rcc,
						((DeltaRecordSet[]) sets)[0]);

				resultSets.value = sets;
			}
			SysDownloadControlHome download = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			download.register(null, Global.GLOBAL_ID, "RETAIL_CIRCLE", "*",
					"*", "O");

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a circle by key after a RETAIL_CIRCLE_DELETE permission check. Listing RCC_SHOP and
	 * RCC_WAREH as child tables lets removeByKey remove the member rows together with the header.
	 */
	@Override
	public boolean remove(Object key, VariantHolder<String> error) {
		ResolveHelper helper;

		try {
			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "RETAIL_CIRCLE_DELETE",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			helper.table = "RCC";
			helper.childTables = new String[] { "RCC_SHOP", "RCC_WAREH" };

			helper.removeByKey(key);
			SysDownloadControlHome download = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			download.register(null, Global.GLOBAL_ID, "RETAIL_CIRCLE", "*",
					"*", "O");

			// The audit entry is written after the delete and the download registration, with the
			// key as its only argument; a failure here also rolls the delete back.
			SysAuditHome audit=WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] args=new Object[1];
			args[0]=key;			
			audit.audit(null, "RETAIL_CIRCLE_DELETE", args);			
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Saves a batch of header changes held in value, a single DeltaRecordSet. The permission for
	 * each change kind is checked at most once. For example, states [1, 1, 3] validate
	 * RETAIL_CIRCLE_ADD at index 0, skip index 1 and validate RETAIL_CIRCLE_DELETE at index 2,
	 * while MODIFY is never checked. The loop stops early once all three kinds have passed.
	 */
	@Override
	public boolean flush(Object value, VariantHolder<Object> resultValue,
			VariantHolder<String> error) {
		SysUserPaHome userPa;
		boolean addLog;
		boolean modifyLog;
		boolean delLog;
		ResolveHelper helper;

		try {
			DeltaRecordSet delta = (DeltaRecordSet) value;
			userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			// check each permission once per kind of change
			addLog = modifyLog = delLog = false;
			for (int i = 0; i < delta.recordCount(); i++) {
				if (delta.getState(i) == 1) {
					if (addLog == false) {
						if (!userPa.validate(null, "RETAIL_CIRCLE_ADD", Global.UNKNOWN_ID, error))
							throw new Exception(error.value);
						addLog = true;
					}
				} else if (delta.getState(i) == 2) {
					if (modifyLog == false) {
						if (!userPa.validate(null, "RETAIL_CIRCLE_MODIFY", Global.UNKNOWN_ID, error))
							throw new Exception(error.value);
						modifyLog = true;
					}
				} else if (delta.getState(i) == 3) {
					if (delLog == false) {
						if (!userPa.validate(null, "RETAIL_CIRCLE_DELETE", Global.UNKNOWN_ID, error))
							throw new Exception(error.value);
						delLog = true;
					}
				}
				if (addLog == true && modifyLog == true && delLog == true)
					break;
			}
			helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			// With RCC_SHOP and RCC_WAREH as child tables, deleting a header in this batch also
			// takes its member rows.
			helper.table = "RCC";
			helper.childTables = new String[] { "RCC_SHOP", "RCC_WAREH" };
			helper.option = 1;
			helper.save((DeltaRecordSet) value);

			resultValue.value = null;
			SysDownloadControlHome download = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			download.register(null, Global.GLOBAL_ID, "RETAIL_CIRCLE", "*",
					"*", "O");

			SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
			// A delete audit entry is written for every state-3 record, using that record's
			// RCC_ID, only after the save has succeeded.
			for (int i = 0; i < delta.recordCount(); i++)
				if (delta.getState(i) == 3) {
					Object[] args = new Object[1];
					args[0] = delta.getNewRecord(i).getField("RCC_ID").getString();
					audit.audit(null, "RETAIL_CIRCLE_DELETE", args);
				}
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Lists circles owned by value, or by the session owner when value is null, together with
	 * every circle whose UNIT_HIER_ID belongs to a hierarchy returned by
	 * SysUnitHierarchyHome.listJoinedEx for value. If that lookup fails, its message in error is
	 * rethrown and false is returned.
	 */
	@Override
	public boolean listJoined(BigDecimal value, VariantHolder<Object> data,
			VariantHolder<String> error) {
		RecordSet rcc;
		NamedStatement stmt;

		try {
			rcc = (RecordSet) data.value;

			// owner of the current session, used when no owner is given
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			stmt = new NamedStatement(TxUnit.getConnection());

			SysUnitHierarchyHome unitHierarchy = WaiterFactory
					.getWaiter(SysUnitHierarchyHome.class);
			VariantHolder<Object> unitHierHolder = new VariantHolder<Object>();
			unitHierHolder.value = new RecordSet();
			String in = "";
			List<String> hierIds = new ArrayList<String>();

			if (unitHierarchy.listJoinedEx(value, unitHierHolder, error)) {
				RecordSet unitHierSet = (RecordSet) unitHierHolder.value;

				// Builds one placeholder per hierarchy. For ids "H1" and "H2", in becomes
				// ":UNIT_HIER_ID_0,:UNIT_HIER_ID_1", and setStrings later binds H1 and H2 to those
				// names.
				for (int i = 0; i < unitHierSet.recordCount(); i++) {
					String s = unitHierSet.getRecord(i).getField("UNIT_HIER_ID")
							.getString();
					if (in.length() > 0)
						in += ",";
					in += ":UNIT_HIER_ID_" + hierIds.size();
					hierIds.add(s);
				}
				StringBuffer whereClause = new StringBuffer(
						"A.OWNER_ID = :OWNER_ID ");

				// An empty hierarchy list adds no OR clause, so only the owner condition remains.
				whereClause
						.append(in.length() > 0 ? (" OR (A.UNIT_HIER_ID IN ("
								+ in + "))") : "");

				ProvideHelper.composeSql(stmt, rccSelectSql,
						whereClause.toString(), "", "", "A.RCC_ID", null, null);
				stmt.setBigDecimal("OWNER_ID", value == null ? ownerId : value);
				setStrings(stmt, "UNIT_HIER_ID_", hierIds);

				RecordSetHelper
						.loadFromResultSet(stmt.executeQuery(), rcc);
				stmt.close();
			} else
				throw new Exception(error.value);

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			return false;
		}
	}

	/**
	 * Finds the circles containing a shop in two steps: RCC_IDs are read from RCC_SHOP, then
	 * loaded through rccSelectSql with one numbered parameter per id. The same statement is
	 * reused, since composeSql re-prepares it after the first result set is closed.
	 */
	@Override
	public boolean listByShop(BigDecimal value, VariantHolder<Object> data,
			VariantHolder<String> error) {
		RecordSet rcc;
		NamedStatement stmt;

		try {
			rcc = (RecordSet) data.value;

			stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT A.RCC_ID FROM RCC_SHOP A WHERE A.SHOP_ID = :SHOP_ID");

			stmt.setBigDecimal("SHOP_ID", value);
			String rccIn = "";
			List<String> rccIds = new ArrayList<String>();
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String rccId = rs.getString("RCC_ID");
				if (rccId != null && rccIn.length() > 0)
					rccIn += ",";

				rccIn += ":RCC_ID_" + rccIds.size();
				rccIds.add(rccId);
			}
			rs.close();

			// When no id was found, the literal '#' keeps the IN list non-empty so the SQL remains
			// valid.
			ProvideHelper.composeSql(stmt, rccSelectSql, "A.RCC_ID IN ("
					+ (rccIn.length() > 0 ? rccIn : "'#'") + ")", "", "",
					"A.RCC_ID", null, null);
			setStrings(stmt, "RCC_ID_", rccIds);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rcc);
			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			return false;
		}
	}

	/**
	 * Same two-step lookup as listByShop, starting from RCC_WAREH and the given warehouse.
	 */
	@Override
	public boolean listByWarehouse(BigDecimal value, VariantHolder<Object> data,
			VariantHolder<String> error) {
		RecordSet rcc;
		NamedStatement stmt;

		try {
			rcc = (RecordSet) data.value;

			stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare("SELECT A.RCC_ID FROM RCC_WAREH A WHERE A.WAREH_ID =:WAREH_ID ");

			stmt.setBigDecimal("WAREH_ID", value);
			String rccIn = "";
			List<String> rccIds = new ArrayList<String>();
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String rccId = rs.getString("RCC_ID");
				if (rccId != null && rccIn.length() > 0)
					rccIn += ",";

				rccIn += ":RCC_ID_" + rccIds.size();
				rccIds.add(rccId);
			}
			rs.close();

			ProvideHelper.composeSql(stmt, rccSelectSql, "A.RCC_ID IN ("
					+ (rccIn.length() > 0 ? rccIn : "'#'") + ")", "", "",
					"A.RCC_ID", null, null);
			setStrings(stmt, "RCC_ID_", rccIds);

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rcc);
			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			return false;
		}
	}

	/**
	 * Lists the shops of the circles that contain warehId, limited to rccId when it is non-null.
	 * The inner join drops RCC_SHOP rows whose shop is missing from SHOP. A shop that belongs to
	 * several matching circles yields one row per circle.
	 */
	@Override
	public boolean listShopByWarehouse(BigDecimal warehId, String rccId,
			VariantHolder<Object> data, VariantHolder<String> error) {
		RecordSet shop;
		NamedStatement stmt;

		try {
			shop = (RecordSet) data.value;

			stmt = new NamedStatement(TxUnit.getConnection());

			// The RCC_ID filter is added to the SQL only when rccId is non-null, and its parameter
			// is bound under the same condition so both stay in step.
			stmt.prepare("SELECT A.RCC_ID FROM RCC_WAREH A WHERE A.WAREH_ID =:WAREH_ID"
					+ (rccId == null ? "" : " AND A.RCC_ID = :RCC_ID"));

			stmt.setBigDecimal("WAREH_ID", warehId);
			if (rccId != null)
				stmt.setString("RCC_ID", rccId);

			String rccIn = "";
			List<String> rccIds = new ArrayList<String>();
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String id = rs.getString("RCC_ID");
				if (id != null && rccIn.length() > 0)
					rccIn += ",";

				rccIn += ":RCC_ID_" + rccIds.size();
				rccIds.add(id);
			}
			rs.close();

			ProvideHelper
					.composeSql(
							stmt,
							"SELECT A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, D.UNIT_CODE AS SHOP_CODE, D.UNIT_NAME AS SHOP_NAME "
									+ " FROM (((RCC_SHOP A "
									+ " INNER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID)) "
									+ " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B.SHOP_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)) "
									+ " LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) ",
							"A.RCC_ID IN (" + (rccIn.length() > 0 ? rccIn : "'#'") + ")", "",
							"", "A.SHOP_ID", null, null);
			setStrings(stmt, "RCC_ID_", rccIds);
			RecordSetHelper
					.loadFromResultSet(stmt.executeQuery(), shop);
			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			return false;
		}
	}

	/**
	 * The reverse of listShopByWarehouse: it lists the warehouses of the circles that contain
	 * shopId, optionally limited to rccId. Missing WAREH rows are dropped by the inner join, and a
	 * warehouse in several matching circles appears once per circle.
	 */
	@Override
	public boolean listWarehouseByShop(BigDecimal shopId, String rccId,
			VariantHolder<Object> data, VariantHolder<String> error) {
		RecordSet wareh;
		NamedStatement stmt;

		try {
			wareh = (RecordSet) data.value;

			stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare("SELECT A.RCC_ID FROM RCC_SHOP A WHERE A.SHOP_ID =:SHOP_ID"
					+ (rccId == null ? "" : " AND A.RCC_ID = :RCC_ID"));

			stmt.setBigDecimal("SHOP_ID", shopId);
			if (rccId != null)
				stmt.setString("RCC_ID", rccId);
			String rccIn = "";
			List<String> rccIds = new ArrayList<String>();
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String id = rs.getString("RCC_ID");
				if (id != null && rccIn.length() > 0)
					rccIn += ",";

				rccIn += ":RCC_ID_" + rccIds.size();
				rccIds.add(id);
			}
			rs.close();

			ProvideHelper
					.composeSql(
							stmt,
							"SELECT A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_CODE AS WAREH_CODE, D.UNIT_NAME AS WAREH_NAME "
									+ " FROM (((RCC_WAREH A "
									+ "  INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "
									+ " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B.WAREH_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)) "
									+ " LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) ",
							"A.RCC_ID IN (" + (rccIn.length() > 0 ? rccIn : "'#'") + ")",
							"", "", "A.WAREH_ID", null, null);
			setStrings(stmt, "RCC_ID_", rccIds);
			RecordSetHelper
					.loadFromResultSet(stmt.executeQuery(), wareh);
			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			return false;
		}
	}

	/**
	 * Returns true when RCC_SHOP has at least one row pairing rccId with shopId, and false when
	 * the count is 0 or no row comes back. error is never written; failures are thrown as
	 * RemoteException carrying only the exception's message.
	 */
	@Override
	public boolean isShopMember(String rccId, BigDecimal shopId,
			VariantHolder<String> error) throws RemoteException {
		boolean retval;
		NamedStatement stmt;

		try {
			retval = false;

			stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT COUNT(*) AS CNT FROM RCC_SHOP WHERE RCC_ID = :RCC_ID AND SHOP_ID = :SHOP_ID");

			stmt.setString("RCC_ID", rccId);
			stmt.setBigDecimal("SHOP_ID", shopId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				retval = rs.getInt("CNT") > 0;
			rs.close();

			stmt.close();

			return retval;
		} catch (Exception ex) {
			throw new RemoteException(ex.getMessage());
		}
	}

	/**
	 * Warehouse counterpart of isShopMember: it counts RCC_WAREH rows for the pair and reports
	 * failures the same way.
	 */
	@Override
	public boolean isWarehouseMember(String rccId, BigDecimal warehId,
			VariantHolder<String> error) throws RemoteException {
		boolean retval;
		NamedStatement stmt;

		try {
			retval = false;

			stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare(("SELECT COUNT(*) AS CNT FROM RCC_WAREH WHERE RCC_ID = :RCC_ID AND WAREH_ID = :WAREH_ID"));

			stmt.setString("RCC_ID", rccId);
			stmt.setBigDecimal("WAREH_ID", warehId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				retval = rs.getInt("CNT") > 0;
			rs.close();
			stmt.close();

			return retval;
		} catch (Exception ex) {
			throw new RemoteException(ex.getMessage());
		}
	}
}
