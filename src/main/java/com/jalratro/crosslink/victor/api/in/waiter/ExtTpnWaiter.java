/*
 * Keeps documents made of one header row in EXT_TPN, detail lines in EXT_TPN_DTL and scope rows in
 * EXT_TPN_SCP, all keyed by unit code, note number and external system id. Callers pass a document
 * as a three-element array whose slots 0, 1 and 2 hold the header, detail and scope record sets.
 * Keys are Object arrays in the order unit code, number, system id. getStructure, get and list
 * read through the SQL constants. add, modify and remove check a permission through SysUserPaHome
 * and write with ResolveHelper on the TxUnit connection, flagging rollback on failure. handleData
 * turns an inbound Price object into such an array, saves it through add and then calls
 * registerTask for the saved note.
 */
package com.jalratro.crosslink.victor.api.in.waiter;

import com.jalratro.crosslink.victor.api.in.homeintf.ExtTpnHome;
import com.jalratro.crosslink.victor.api.in.types.Price;
import com.jalratro.crosslink.victor.api.in.types.PriceItem;
import com.jalratro.crosslink.victor.api.in.types.PriceScpItem;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.types.ResultData;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.crosslink.victor.interfacemonitor.util.LoggerManager;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Holds no per-instance state: every method takes its connection from TxUnit and its caller
 * identity from the WaiterFactory session context, so results depend only on the arguments, the
 * database and the session topics.
 */
public class ExtTpnWaiter implements ExtTpnHome {

	/**
	 * Header query: the inner join to SYS_UNIT drops any header whose UNIT_CODE has no unit row.
	 * The outer join to SYS_PRSNL keeps headers with an unknown operator code and returns null
	 * OPR_ID and OPR_NAME for them. Callers append their own WHERE clause.
	 */
	private static final String SQL_SELECT = " SELECT  A.EXT_SYS_ID, B.UNIT_ID, A.UNIT_CODE, B.UNIT_NAME, A.TPN_NUM, A.DOC_DATE, A.TP_TYPE, A.PRC_SCP, A.RSV_UNIT, A.UNIT_HIER_ID, A.HAND_ON, A.PRC_RSN, A.EFF_DATE, A.EXPD_DATE, " +
	" E.PRSNL_ID AS OPR_ID, A.OPR_CODE, E.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
	" A.REMARKS, A.ATTR_1, " +
	" A.ATTR_2, " +
	" A.ATTR_3, " +
	" A.ATTR_4, " +
	" A.ATTR_5, " +
	" A.ATTR_6, " +
	" A.ATTR_7, " +
	" A.ATTR_8 " +
	" FROM ((EXT_TPN A INNER JOIN SYS_UNIT B ON (A.UNIT_CODE = B.UNIT_CODE)) LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_CODE = E.PRSNL_CODE)) ";

	/**
	 * Detail query; both joins are inner, so a line whose product class or unit code has no match
	 * is not returned. PROD_NAME, EDITION, QTY_DIGIT and LST_PRICE come from PROD_CLS, not from
	 * the stored line.
	 */
	private static final String SQL_SELECT_DTL = "SELECT A.EXT_SYS_ID, A.UNIT_CODE, C.UNIT_ID, C.UNIT_NAME, A.TPN_NUM, B.PROD_CLS_ID, A.PROD_CLS_CODE, B.PROD_NAME, B.EDITION, B.QTY_DIGIT, B.LST_PRICE, A.LINE_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.SPEC_OFR, A.REMARKS " +
	" FROM (EXT_TPN_DTL A INNER JOIN PROD_CLS B ON (A.PROD_CLS_CODE = B.PROD_CLS_CODE))" +
	"  INNER JOIN SYS_UNIT C ON (A.UNIT_CODE = C.UNIT_CODE) ";

	/**
	 * Scope query using three aliases of SYS_UNIT: B for the note's unit, C for the retailer and D
	 * for the shop. All joins are outer, so rows with unknown codes come back with null ids and
	 * names unless a caller's WHERE clause filters them.
	 */
	private static final String SQL_SELECT_SCP = "SELECT  A.UNIT_CODE, B.UNIT_ID, B.UNIT_NAME, C.UNIT_ID AS RETAILER_ID, A.RETAILER_NUM, C.UNIT_NAME AS RETAILER_NAME, A.SHOP_CODE, D.UNIT_CODE AS SHOP_NUM, D.UNIT_ID AS SHOP_ID, D.UNIT_NAME AS SHOP_NAME "
                                        + "FROM (((EXT_TPN_SCP A  LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_CODE = B.UNIT_CODE)) "
                                        + " LEFT OUTER JOIN SYS_UNIT C ON (A.RETAILER_NUM = C.UNIT_CODE)) LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_CODE = D.UNIT_CODE))";
	
	/**
	 * Loaded once when the class initializes, from the bundle named Res in this class's package;
	 * if that bundle cannot be found, loading the class fails.
	 */
	private static ResourceBundle res = ResourceBundle.getBundle(
			ExtTpnWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Fills the three record sets with column layouts only. Each query gets WHERE 1 = 2, which
	 * matches no row, so only result metadata is loaded. A null slot in a caller-supplied array is
	 * skipped. Errors come back through errMsg and a false result rather than being thrown.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// With no array supplied, all three slots are created, so every layout is loaded.
			if (data.value == null)
				data.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };

			RecordSet ds = ((RecordSet[]) data.value)[0];
			RecordSet dtlDs = ((RecordSet[]) data.value)[1];
			RecordSet scpDs = ((RecordSet[]) data.value)[2];

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			if (ds != null) {
				st.prepare(SQL_SELECT	+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			}

			if (dtlDs != null) {
				st.prepare(SQL_SELECT_DTL	+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
			}
			
			if(scpDs != null) {
			    st.prepare(SQL_SELECT_SCP + " WHERE 1 = 2");
			    RecordSetHelper.loadFromResultSet(st.executeQuery(), scpDs);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);

			return false;
		}
	}

	/**
	 * Loads one note by key into the three record sets, or, with data null, only tests that the
	 * header exists. The result depends on the header alone: detail and scope rows are loaded
	 * either way, and a missing note yields false with a formatted message in errMsg. Unlike the
	 * other operations, failures are thrown as RemoteException.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// A key with fewer than three elements, or with non-string parts, fails here and the
			// failure surfaces as a RemoteException.
			String unitCode = (String)(((Object[]) key)[0]);
			String tpnNum = (String)(((Object[]) key)[1]);
			String extSysId = (String)(((Object[]) key)[2]);

			if (data != null) {
				if (data.value == null)
					data.value = new RecordSet[] { new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet() };
			}

			RecordSet ds = null;
			RecordSet dtlDs = null;
			RecordSet scpDs = null;

			if (data == null) {
				ds = null;
				dtlDs = null;
				scpDs = null;
			} else {
				ds = ((RecordSet[]) data.value)[0];
				dtlDs = ((RecordSet[]) data.value)[1];
				scpDs = ((RecordSet[]) data.value)[2];
			}

			boolean found = false;

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			st.prepare(SQL_SELECT + " WHERE A.EXT_SYS_ID=:EXT_SYS_ID " +
			" AND A.UNIT_CODE = :UNIT_CODE AND A.TPN_NUM = :TPN_NUM");
			st.setString("EXT_SYS_ID", extSysId);
			st.setString("UNIT_CODE", unitCode);
			st.setString("TPN_NUM", tpnNum);

			ResultSet rs = st.executeQuery();

			// When a header record set is given, existence is its record count after loading.
			// Otherwise the first row of the cursor decides, and the cursor is closed without
			// reading further.
			if (ds != null) {
				RecordSetHelper.loadFromResultSet(rs, ds);
				found = ds.recordCount() > 0;
			} else {
				found = rs.next();
				rs.close();
			}

			// The detail SQL first passes through DocProductClassSQLExtender with the TPN formula
			// and alias B, which names PROD_CLS in SQL_SELECT_DTL. The key filter is appended
			// after the extended text.
			if (dtlDs != null) {
				st.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("TPN"),
						SQL_SELECT_DTL, "B")
						+ " WHERE A.EXT_SYS_ID=:EXT_SYS_ID " +
						" AND A.UNIT_CODE = :UNIT_CODE AND A.TPN_NUM = :TPN_NUM");
				st.setString("EXT_SYS_ID", extSysId);
				st.setString("UNIT_CODE", unitCode);
				st.setString("TPN_NUM", tpnNum);

				RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
			}
			
			// Scope rows whose retailer unit id equals Global.GLOBAL_ID are left out. Because C is
			// outer-joined, a row with no matching retailer has a null C.UNIT_ID. The comparison
			// is not true for such a row, so it is left out too.
			if(scpDs != null) {
			    st.prepare(SQL_SELECT_SCP + 
			      " WHERE A.EXT_SYS_ID=:EXT_SYS_ID " +
			      " AND A.UNIT_CODE = :UNIT_CODE AND A.TPN_NUM = :TPN_NUM AND C.UNIT_ID <> :GLOBAL_ID ");
			    st.setString("EXT_SYS_ID", extSysId);
				st.setString("UNIT_CODE", unitCode);
				st.setString("TPN_NUM", tpnNum);
				st.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);

			    RecordSetHelper.loadFromResultSet(st.executeQuery(), scpDs);
			}

			// errMsg is filled only on a miss; when the note is found, errMsg keeps whatever it
			// already held.
			if (!found) {
				errMsg.value = MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_DOES_NOT_EXIST"), DataModel
								.getDefault().getCaption("TPN"), tpnNum);
			}

			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists headers of the session's own unit (OWNER_CODE) into the RecordSet already held in
	 * list.value, once the caller passes the view permission. A starting date from SysUserPaHome,
	 * when present, also bounds DOC_DATE. Failures come back as false with the message in errMsg.
	 */
	public boolean list(Object filter, VariantHolder<Object> list,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// Pairs each result column name of SQL_SELECT with its qualified source column. The
			// map is handed to ProvideHelper.composeSql together with the caller's filter.
			java.util.HashMap<String, String> fieldMap = new java.util.HashMap<String, String>();

			fieldMap.put("EXT_SYS_ID", "A.EXT_SYS_ID");
			fieldMap.put("UNIT_ID", "B.UNIT_ID");
			fieldMap.put("UNIT_CODE", "A.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("TPN_NUM", "A.TPN_NUM");
			fieldMap.put("DOC_DATE", "A.DOC_DATE");
			fieldMap.put("TP_TYPE", "A.TP_TYPE");
			fieldMap.put("PRC_SCP", "A.PRC_SCP");
			fieldMap.put("RSV_UNIT", "A.RSV_UNIT");
			fieldMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			fieldMap.put("HAND_ON", "A.HAND_ON");
			fieldMap.put("PRC_RSN", "A.PRC_RSN");
			fieldMap.put("EFF_DATE", "A.EFF_DATE");
			fieldMap.put("EXPD_DATE", "A.EXPD_DATE");
			fieldMap.put("OPR_ID", "E.PRSNL_ID");
			fieldMap.put("OPR_CODE", "A.OPR_CODE");
			fieldMap.put("OPR_NAME", "E.FULL_NAME");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("REMARKS", "A.REMARKS");
			fieldMap.put("ATTR_1","A.ATTR_1");
			fieldMap.put("ATTR_2","A.ATTR_2");
			fieldMap.put("ATTR_3","A.ATTR_3");
			fieldMap.put("ATTR_4","A.ATTR_4");
			fieldMap.put("ATTR_5","A.ATTR_5");
			fieldMap.put("ATTR_6","A.ATTR_6");
			fieldMap.put("ATTR_7","A.ATTR_7");
			fieldMap.put("ATTR_8","A.ATTR_8");

			RecordSet ds = (RecordSet) list.value;
			Connection db = TxUnit.getConnection();
			NamedStatement st = new NamedStatement(db);

			// The unit restriction is always present, so the where text is never empty and the
			// starting-date clause is joined with AND.
			StringBuffer where = new StringBuffer("A.UNIT_CODE = :UNIT_CODE");

			String unitCode = (String) WaiterFactory.getSession().getContext()
				.getTopic("OWNER_CODE");
			
			// The view permission is checked before any query runs; a refusal becomes an exception
			// carrying the message SysUserPaHome put in errMsg.
			SysUserPaHome sysUserPa = WaiterFactory
				.getWaiter(SysUserPaHome.class);
			if (!sysUserPa.validate(null, "RETAIL_PRICING_NOTE_VIEW",
				Global.UNKNOWN_ID, errMsg)) {
			    throw new Exception(errMsg.value);
			}
			
			VariantHolder<Date> startingDate = new VariantHolder<Date>();
		
			if (!sysUserPa.getStartingDate(null, startingDate, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// The date is written into the SQL as an eight-digit year, month, day literal inside
			// the $STRTODATE$ token, so notes dated before it are excluded. A null starting date
			// leaves the list unbounded by date.
			if (startingDate.value != null) {
				if (where.length() > 0) {
					where.append(" AND ");
				}

				where
					.append("(A.DOC_DATE >= $STRTODATE$('"
						+ new SimpleDateFormat("yyyyMMdd")
							.format(startingDate.value)
						+ "'))");
			}

			// composeSql builds the statement in st from SQL_SELECT, the where text and the
			// filter, with TPN_NUM and fieldMap as further arguments. UNIT_CODE is then bound on
			// the statement it leaves in st.
			ProvideHelper.composeSql(st, SQL_SELECT, where.toString(), "",
					"", "TPN_NUM", filter, fieldMap);

			st.setString("UNIT_CODE", unitCode);
			
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			st.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);

			return false;
		}
	}

	/**
	 * Inserts a new note from three deltas: header, detail and scope. The unit always comes from
	 * the session's OWNER_CODE, never from key[0]. The final key goes to newKey, and copies of the
	 * saved deltas go to dataBackfill when one is given.
	 */
	@Override
	public boolean add(Object key, Object data, VariantHolder<Object> newKey,
			VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			DeltaRecordSet delta = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet dtlDelta = ((DeltaRecordSet[]) data)[1];
			DeltaRecordSet scpDelta = ((DeltaRecordSet[]) data)[2];

			// Exactly one header record is accepted, and it must carry delta state 1. Anything
			// else throws, and the call returns false after flagging rollback.
			if (delta.recordCount() != 1
					|| delta.getState(0) != 1)
				throw new IllegalArgumentException();

			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().
				getContext().getTopic("OWNER_ID");
			String unitCode = (String) WaiterFactory.getSession().
				getContext().getTopic("OWNER_CODE");

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPa.validate(null, "RETAIL_PRICING_NOTE_ADD",
					Global.UNKNOWN_ID, errMsg))
				throw new Exception(errMsg.value);

			String tpnNum;
			String extSysId;
			// With no key or no number in it, one TPN_NUM reference is fetched for the session
			// unit and the system id is CP. Otherwise key[1] and key[2] are used as given, so a
			// caller such as handleData keeps its own note number.
			if(key == null || ((Object[]) key)[1] == null) {
			    SysRefNumberHome generator = WaiterFactory
			    .getWaiter(SysRefNumberHome.class);
			    tpnNum = (String) generator.fetch("TPN_NUM", unitId, 1);
			    extSysId = "CP";
			}
			else {
			    tpnNum = (String)(((Object[]) key)[1]);
			    extSysId = (String)(((Object[]) key)[2]);
			}
			// newKey is set before anything is saved, so after a failed save it still holds the
			// key that was attempted.
			newKey.value = new Object[] {unitCode, tpnNum, extSysId};

			SysInformationHome sysInformation = WaiterFactory
					.getWaiter(SysInformationHome.class);

			Date now = sysInformation.now();

			// A missing document date defaults to the server time from SysInformationHome. The
			// operator code and operation time are always overwritten, whatever the caller sent.
			if (delta.getNewRecord(0).getField("DOC_DATE").isNull()) {
				delta.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}

			delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			delta.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_CODE"));

			ResolveHelper resolver = new ResolveHelper();

			resolver.db = TxUnit.getConnection();
			resolver.table = "EXT_TPN";
			resolver.option = 1;

			// One resolver saves all three tables with option 1, and this key map stays set as
			// foreignKeyValues for the header, detail and scope saves.
			HashMap<String, Object> keyValues = new HashMap<String, Object>();

			keyValues.put("EXT_SYS_ID", extSysId);
			keyValues.put("UNIT_CODE", unitCode);
			keyValues.put("TPN_NUM", tpnNum);

			resolver.foreignKeyValues = keyValues;

			// The header is saved before its detail and scope rows; empty detail or scope deltas
			// are skipped.
			resolver.save(delta);

			if (dtlDelta.recordCount() > 0) {
				resolver.table = "EXT_TPN_DTL";
				resolver.save(dtlDelta);
			}

			if(scpDelta.recordCount() > 0) {
			    resolver.table = "EXT_TPN_SCP";
			    resolver.save(scpDelta);
			}

			// handleData passes null here, so imported notes skip the backfill copies.
			if (dataBackfill != null) {
				DeltaRecordSet backfill[] = { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(delta, backfill[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtlDelta, backfill[1]);
				RecordSetHelper.saveToDeltaRecordSet(scpDelta, backfill[2]);
				dataBackfill.value = backfill;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			// The exception is not rethrown. The caller learns of the failure only from the false
			// result and errMsg, with the transaction flagged through TxUnit.setRollback.
			TxUnit.setRollback();
			
			return false;
		}
	}

	/**
	 * Updates a note, optionally renaming its key first. Both the old and the resulting unit code
	 * must equal the session's OWNER_CODE. If newKey.value is null, the old key is kept and
	 * written back to newKey. Otherwise all three parts are compared, and any difference triggers
	 * ResolveHelper.changeKey on EXT_TPN and its two child tables.
	 */
	@Override
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey,
			VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			DeltaRecordSet delta = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet dtlDelta = ((DeltaRecordSet[]) data)[1];
			DeltaRecordSet scpDelta = ((DeltaRecordSet[]) data)[2];

			if (delta.recordCount() != 1
					|| delta.getState(0) != 2)
				throw new IllegalArgumentException();

			ResolveHelper resolver = new ResolveHelper();

			resolver.db = TxUnit.getConnection();

			// equals is called on the session topic, so a session without OWNER_CODE fails here
			// with an exception that ends as a false result.
			if(!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE").equals(((Object[]) key)[0]))
			    throw new IllegalArgumentException();
			if(newKey.value == null) newKey.value = key;
			else {
			    String newUnitCode = (String)(((Object[]) newKey.value)[0]);
				String newTpnNum = (String)(((Object[]) newKey.value)[1]);
				String newExtSysId = (String)(((Object[]) newKey.value)[2]);
			    if(!((String)(((Object[]) key)[0])).equals(newUnitCode) 
			        || !((String)(((Object[]) key)[1])).equals(newTpnNum)
			        || !((String)(((Object[]) key)[2])).equals(newExtSysId)) {
			        
			        // The key change runs before the permission check and the existence test
			        // below. A failure in either leaves the rename to the rollback flagged in the
			        // catch block.
			        resolver.table = "EXT_TPN";
			        resolver.childTables = new String[] {"EXT_TPN_DTL", "EXT_TPN_SCP"};
			        resolver.changeKey(key, newKey.value);
			        // Reset to null before the same resolver is reused for the saves below.
			        resolver.childTables = null;
			    }
			}

			String unitCode = (String)(((Object[]) newKey.value)[0]);
			String tpnNum = (String)(((Object[]) newKey.value)[1]);
			String extSysId = (String)(((Object[]) newKey.value)[2]);
			
			// Checked again after a possible rename, so a new key whose unit differs from the
			// session unit is rejected.
			if(!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE").equals(unitCode))
			    throw new IllegalArgumentException();

			SysUserPaHome sysUserPa = WaiterFactory
				.getWaiter(SysUserPaHome.class);

			if (!sysUserPa.validate(null, "RETAIL_PRICING_NOTE_MODIFY",
				Global.UNKNOWN_ID, errMsg))
			    throw new Exception(errMsg.value);

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// Sets TPN_NUM to itself, changing no data. The update count confirms that exactly one
			// header matches the key; any other count throws the can-not-be-modified message.
			st.prepare("UPDATE EXT_TPN SET TPN_NUM = TPN_NUM " +
			    "WHERE UNIT_CODE = :UNIT_CODE AND TPN_NUM = :TPN_NUM AND EXT_SYS_ID = :EXT_SYS_ID ");
			st.setString("EXT_SYS_ID", extSysId);
			st.setString("UNIT_CODE", unitCode);
			st.setString("TPN_NUM", tpnNum);

			if(st.executeUpdate() != 1)
			    throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
					DataModel.getDefault().getCaption("TPN"),
					tpnNum));

			SysInformationHome sysInformation = WaiterFactory
			    .getWaiter(SysInformationHome.class);

			Date now = sysInformation.now();

			// Here the effective date, not the document date, defaults to the server time;
			// operator code and operation time are overwritten as in add.
			if(delta.getNewRecord(0).getField("EFF_DATE").isNull())
			    delta.getNewRecord(0).getField("EFF_DATE").setDate(now);

			delta.getNewRecord(0).getField("OPR_CODE").setString(
			    (String) WaiterFactory.getSession().getContext().getTopic(
			    "USER_CODE"));
			delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			resolver.table = "EXT_TPN";
			resolver.option = 1;

			HashMap<String, Object> keyValues = new HashMap<String, Object>();

			keyValues.put("EXT_SYS_ID", extSysId);
			keyValues.put("UNIT_CODE", unitCode);
			keyValues.put("TPN_NUM", tpnNum);

			resolver.foreignKeyValues = keyValues;

			resolver.save(delta);

			if (dtlDelta.recordCount() > 0) {
				resolver.table = "EXT_TPN_DTL";
				resolver.save(dtlDelta);
			}

			if(scpDelta.recordCount() > 0) {
			    resolver.table = "EXT_TPN_SCP";
			    resolver.save(scpDelta);
			}

			if (dataBackfill != null) {
				DeltaRecordSet backfill[] = { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(delta, backfill[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtlDelta, backfill[1]);
				RecordSetHelper.saveToDeltaRecordSet(scpDelta, backfill[2]);
				dataBackfill.value = backfill;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes a note. The unit must be the session's OWNER_CODE and the delete permission must
	 * pass. A no-op update then checks that exactly one header matches before the header and its
	 * detail and scope rows are removed by key.
	 */
	public boolean remove(Object key, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			String unitCode = (String)(((Object[]) key)[0]);
			String tpnNum = (String)(((Object[]) key)[1]);
			String extSysId = (String)(((Object[]) key)[2]);

			if(!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE").equals(unitCode))
                throw new IllegalArgumentException();

			SysUserPaHome sysUserPa = WaiterFactory
				.getWaiter(SysUserPaHome.class);

			if (!sysUserPa.validate(null, "RETAIL_PRICING_NOTE_DELETE",
				Global.UNKNOWN_ID, errMsg))
			    throw new Exception(errMsg.value);

		    NamedStatement st = new NamedStatement(TxUnit.getConnection());

			st.prepare("UPDATE EXT_TPN SET TPN_NUM = TPN_NUM " +
			   " WHERE UNIT_CODE = :UNIT_CODE AND TPN_NUM = :TPN_NUM AND EXT_SYS_ID= :EXT_SYS_ID ");
			st.setString("EXT_SYS_ID", extSysId);
			st.setString("UNIT_CODE", unitCode);
			st.setString("TPN_NUM", tpnNum);

			if(st.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
					DataModel.getDefault().getCaption("TPN"),
					tpnNum));

			ResolveHelper resolver = new ResolveHelper();

			resolver.db = TxUnit.getConnection();
			resolver.table = "EXT_TPN";
			// removeByKey receives the original key array, in the unit code, number, system id
			// order used throughout.
			resolver.childTables = new String[]{"EXT_TPN_DTL", "EXT_TPN_SCP"};
			resolver.removeByKey(key);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}
	
	

	/**
	 * Imports one note pushed from outside and reports the outcome as an S or E ResultData. The
	 * steps run in order: optional logging of the request, empty layouts from getStructure, and
	 * switching the session user to INTF_USER. Next come rejecting a key that already exists,
	 * resolving the unit id, and building and validating the rows. Last, add and registerTask run
	 * under the note's own unit.
	 */
	@Override
	public ResultData handleData(Object businessData) throws RemoteException {

		boolean isLog = false;
		String docNum = "";
		try {
			Price objPrice = (Price) businessData;

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			String isRegisterWmsLog = sysParameterHome
					.getValue("EXT_IS_REGISTER_EXTSYS_SEND_LOG");
			// Request logging is on only when the parameter equals T, ignoring case. Unlike the
			// failure-log flag below, the value is not trimmed, so spaces around T leave logging
			// off.
			boolean isRegistLog = (isRegisterWmsLog != null)
					&& (isRegisterWmsLog.trim().length() > 0)
					&& (isRegisterWmsLog.equalsIgnoreCase("T"));

			if (isRegistLog) {
				LoggerManager.log("CP_" + Price.class.getSimpleName(),
						objPrice);
			}

			VariantHolder<String> errMsg = new VariantHolder<String>();
			VariantHolder<Object> data = new VariantHolder<Object>();

			// Record sets and deltas use the same slot order as getStructure and add: 0 header, 1
			// detail, 2 scope.
			data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet() };

			DeltaRecordSet deltas[] = { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };

			// add and getStructure are reached through the waiter WaiterFactory returns, not by
			// direct calls on this object.
			ExtTpnHome tpnHome = WaiterFactory
					.getWaiter(ExtTpnHome.class);

			VariantHolder<Object> newKey = new VariantHolder<Object>();

			if (!tpnHome.getStructure(data, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// 获得主从表记录集
			RecordSet masterDs = ((RecordSet[]) data.value)[0];
			RecordSet detailDs = ((RecordSet[]) data.value)[1];
			RecordSet scpDs = ((RecordSet[]) data.value)[2];

			SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);

			String lachaIsLogFailedWmsGdn = sysParameter.
				getValue("EXT_IS_LOG_FAILED_WMS_GDN");// 获取系统配置

			// Until this line isLog is false, so failures in the request log, getStructure or the
			// parameter reads return without an error-log entry.
			isLog = (lachaIsLogFailedWmsGdn != null)
					&& (lachaIsLogFailedWmsGdn.trim().length() > 0)
					&& (lachaIsLogFailedWmsGdn.trim().equalsIgnoreCase("T")); // 是否记录日志

			boolean found = false;

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			String userCode = "INTF_USER";

			// The operator for the import is the INTF_USER personnel record. When it is found, its
			// id, code and name become the session's USER topics, and add later copies USER_CODE
			// into OPR_CODE. If the code is missing, the session user is left as it was.
			st.prepare("SELECT PRSNL_ID, FULL_NAME FROM SYS_PRSNL "
					+ "WHERE PRSNL_CODE = :PRSNL_CODE");
			st.setString("PRSNL_CODE", userCode);

			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				WaiterFactory.getSession().getContext()
						.registerTopic("USER_ID", rs.getBigDecimal("PRSNL_ID"));
				WaiterFactory.getSession().getContext()
						.registerTopic("USER_CODE", userCode);
				WaiterFactory.getSession().getContext()
						.registerTopic("USER_NAME", rs.getString("FULL_NAME"));
			}

			rs.close();
			st.close();

			String extSysId = objPrice.getExtSysId();// 外部系统标识

			String unitCode = objPrice.getUnitCode();// 组织代码

			docNum = objPrice.getTpnNum();// 单据编号

			// 校验单据是否存在

			st.prepare("SELECT * FROM EXT_TPN A  "
					+ " WHERE  A.EXT_SYS_ID= :EXT_SYS_ID "
					+ "AND A.UNIT_CODE = :UNIT_CODE AND A.TPN_NUM = :DOC_NUM ");

			st.setString("EXT_SYS_ID", extSysId);
			st.setString("UNIT_CODE", unitCode);
			st.setString("DOC_NUM", docNum);

			RecordSet docRs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), docRs);

			// Any existing header with the same system id, unit code and number rejects the
			// request, so resending a note fails instead of overwriting it.
			if (docRs != null && docRs.recordCount() >= 1) {
				throw new Exception("单据【" + docNum + "】在已存在,不允许重复发送.");
			}
			
			// The ONE default is never used: the unit code must be non-blank and known to
			// SYS_UNIT, or an exception is thrown. The unit id found is what add runs under.
			BigDecimal unitId = BigDecimal.ONE;
			if (unitCode != null && unitCode.trim().length() > 0) {
				st.prepare("SELECT UNIT_ID, UNIT_CODE, CTRL_UNIT_ID "
						+ "FROM SYS_UNIT " + "WHERE UNIT_CODE = :UNIT_CODE ");
				st.setString("UNIT_CODE", unitCode);
				rs = st.executeQuery();
				if (rs.next()) {
					unitId = rs.getBigDecimal("UNIT_ID");
					found = true;
				} else {
					found = false;
				}
				rs.close();
				st.close();
				if (!found) {
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_UNKNOWN_OBJECT"), DataModel
									.getDefault().getCaption("SYS_UNIT"),
							unitCode));
				}
				
			} else {
				throw new Exception("单据组织代码不能为空！");
			}

			// Header values go in as strings keyed by column name, for DataHelper to load into
			// masterDs.
			Map<String, String> dsMap = new HashMap<String, String>();
			dsMap.put("EXT_SYS_ID", extSysId);
			dsMap.put("UNIT_CODE", unitCode);
			dsMap.put("TPN_NUM", docNum);
			dsMap.put("DOC_DATE", objPrice.getDocDate());
			dsMap.put("TP_TYPE", objPrice.getTpType());
			dsMap.put("PRC_SCP", objPrice.getPrcScp());
			dsMap.put("EFF_DATE", objPrice.getEffDate());
			dsMap.put("EXPD_DATE", objPrice.getExpdDate());
			dsMap.put("REMARKS", objPrice.getRemarks());
			
			dsMap.put("ATTR_1", objPrice.getAttr_1());
			dsMap.put("ATTR_2", objPrice.getAttr_2());
			dsMap.put("ATTR_3", objPrice.getAttr_3());
			dsMap.put("ATTR_4", objPrice.getAttr_4());
			dsMap.put("ATTR_5", objPrice.getAttr_5());
			dsMap.put("ATTR_6", objPrice.getAttr_6());
			dsMap.put("ATTR_7", objPrice.getAttr_7());
			dsMap.put("ATTR_8", objPrice.getAttr_8());
			
			String errStr = "";
			List<Map<String, String>> dtlDsList = new ArrayList<Map<String, String>>();
			// Items are checked before anything is built. A bad item adds a message to errStr and
			// is skipped, so all problems are gathered and thrown together after the scope loop.
			if (objPrice.getItem() != null && objPrice.getItem().length > 0) {
				BigDecimal lineNo = BigDecimal.ZERO;
				for (PriceItem priceItem : objPrice.getItem()) {
					String prodClsCode = priceItem.getProdClsCode();
					String fnlPrice = priceItem.getFnlPrice();

					String unitPrice = priceItem.getUnitPrice();
					// A missing unit price takes the final price, a missing discount rate becomes
					// 1, and a missing tax rate becomes 0.
					unitPrice = unitPrice != null ? unitPrice : fnlPrice;

					String discRate = priceItem.getDiscRate();
					discRate = discRate != null ? discRate : "1";

					String taxRate = priceItem.getTaxRate();
					taxRate = taxRate != null ? taxRate : "0";

					String lineNum = priceItem.getLineNum();

					if (prodClsCode == null) {
						errStr += "【商品品种不能为空!】";
						continue;
					} else if (fnlPrice == null) {
						errStr += "商品品种【" + prodClsCode + "】的折后价不能为空!";
						continue;
					} else {

						if (lineNum != null && lineNum.trim().length() > 0) {
							lineNo = new BigDecimal(lineNum.trim());
						} else {
							lineNo = lineNo.add(BigDecimal.ONE);
						}

						Map<String, String> dtlDsMap = new HashMap<String, String>();
						dtlDsMap.put("PROD_CLS_CODE", prodClsCode);
						dtlDsMap.put("UNIT_PRICE", unitPrice);
						dtlDsMap.put("DISC_RATE", discRate);
						dtlDsMap.put("FNL_PRICE", fnlPrice);
						dtlDsMap.put("LINE_NUM", (lineNo.toString()));
						dtlDsMap.put("TAX_RATE", taxRate);
						dtlDsList.add(dtlDsMap);
					}

				}
				
				List<Map<String, String>> scpDtlDsList = new ArrayList<Map<String, String>>();
				
				// Scope items are read only when the item array is non-empty. An empty or missing
				// scope array is accepted and gives no scope rows. The retailer number comes from
				// getVdeCode.
				if(objPrice.getScpItem() != null && objPrice.getScpItem().length > 0){
					for(PriceScpItem priceItem : objPrice.getScpItem()) {
						String retailerNum = priceItem.getVdeCode();
						String shopNum = priceItem.getShopCode();
						if(retailerNum == null) {
							errStr += "零售商编号不能为空！";
							continue;
						}
						else if(shopNum == null) {
							errStr += "门店编号不能为空！";
							continue;
						}
						else {
							Map<String, String> dtlDsMap = new HashMap<String, String>();
							dtlDsMap.put("RETAILER_NUM", retailerNum);
							dtlDsMap.put("SHOP_CODE", shopNum);
							scpDtlDsList.add(dtlDsMap);
						}
					}
				}
				
				// One exception carries every item and scope message joined together.
				if (errStr.trim().length() > 0) {
					throw new Exception(errStr);
				}

				// Rows are built in the record sets from getStructure, then copied into the deltas
				// that add receives.
				DataHelper.bulidMasterData(masterDs, dsMap);
				DataHelper.bulidDetailData(detailDs, dtlDsList);
				DataHelper.bulidDetailData(scpDs, scpDtlDsList);

				RecordSetHelper.saveToDeltaRecordSet(masterDs, deltas[0]);
				RecordSetHelper.saveToDeltaRecordSet(detailDs, deltas[1]);
				RecordSetHelper.saveToDeltaRecordSet(scpDs, deltas[2]);

				SysUserPaHome sysUserPa = WaiterFactory
						.getWaiter(SysUserPaHome.class);

				boolean hasPasskey = sysUserPa.hasPasskey();

				BigDecimal tempUnitId = (BigDecimal) WaiterFactory
						.getSession().getContext().getTopic("OWNER_ID");
				Object tempUnitCode = WaiterFactory.getSession().getContext()
						.getTopic("OWNER_CODE");

				// The passkey, OWNER_ID and OWNER_CODE are switched only around add and task
				// registration (add keys the note under OWNER_CODE); finally restores them and
				// revokes the passkey only if the caller did not already hold one, even when add
				// fails.
				try {
					sysUserPa.grantPasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", unitId);
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_CODE", unitCode);

					// The key carries docNum and extSysId, so add keeps the sender's number
					// instead of fetching one. add ignores the key's unit code and reads
					// OWNER_CODE, registered just above. The auto-execution check that follows
					// uses process id 10003, the id registerTask registers under.
					if (!tpnHome.add(new Object[] { unitCode, docNum,
							extSysId }, deltas, newKey, null, errMsg)) {
						throw new Exception(errMsg.value);
					}
					
					// 检查是否单据全自动处理
					boolean autoExec = DataHelper.isAutoExcute("10003");
					// 注册零售价格单接口任务
					registerTask(newKey.value, autoExec);

				} catch (Exception e) {
					// Errors from add or task registration flag rollback and are rethrown with
					// their message. When the message is null, the exception's string form is
					// used, and the outer catch turns it into an E result.
					TxUnit.setRollback();
					throw new Exception(e.getMessage() == null ? "" + e
							: e.getMessage());
				} finally {
					if (!hasPasskey) {
						sysUserPa.revokePasskey();
					}
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", tempUnitId);
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_CODE", tempUnitCode);
				}

			} else {
				// Reached only when the item array is missing or empty, even if scope items were
				// sent.
				throw new Exception("商品明细或者门店为空，请下发有效的商品明细和门店!");
			}

			// Success is reported only after add and task registration both finished without an
			// exception.
			return new ResultData("S", "下发零售价格单成功");
		} catch (Exception e) {

			// The CP_TPN error-log entry is written only when the failure-log parameter was read
			// as T before the failure.
			if (isLog) {
				HashMap<String, Object> map = new HashMap<String, Object>();

				map.put("INTF_CODE", "CP_TPN");

				map.put("LOG", "零售价格单：" + docNum + "下发失败 "
						+ (e.getMessage() == null ? "" + e : e.getMessage()));
				DataHelper.logErr(map);
			}

			// The message falls back to the exception's string form when getMessage is null.
			return new ResultData("E", "下发零售价格单失败："
					+ ((e.getMessage() == null) ? ("" + e) : (e.getMessage())));
		}
	}

	
	
	/**
	 * Registers an interface task for a saved note under process id 10003. When autoExec is true,
	 * it also asks ExtInterfaceDocTaskHome to generate the task at once. The note is read back by
	 * key for its unit id, document date and remarks. A key with no matching header registers
	 * nothing and returns quietly. A refusal from register or generate is thrown with its errMsg
	 * text.
	 */
	public void registerTask(Object key,boolean autoExec) throws Exception {
		
		String unitCode = (String)(((Object[]) key)[0]);
		String docNum = (String)(((Object[]) key)[1]);
		String extSysId = (String)(((Object[]) key)[2]);
	  
		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		st.prepare("SELECT A.*, B.UNIT_ID  FROM EXT_TPN A "
				+ " INNER JOIN SYS_UNIT B ON A.UNIT_CODE=B.UNIT_CODE  "
				+ " WHERE  A.EXT_SYS_ID= :EXT_SYS_ID AND A.UNIT_CODE = :UNIT_CODE AND A.TPN_NUM = :DOC_NUM ");
		st.setString("EXT_SYS_ID", extSysId);
		st.setString("UNIT_CODE", unitCode);
		st.setString("DOC_NUM", docNum);
		ResultSet rs = st.executeQuery();
		if (rs.next()) {
			String intfDict = ExtInterfaceDict.CP_DRP; // 接口来源字典
			String processId = "10003";
			BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
			Date docDate = rs.getDate("DOC_DATE");
			String remarks = rs.getString("REMARKS");
			
			rs.close();
			st.close();
			
			// Task options carry the note's unit id, number, date and remarks with a pending
			// handled status; every other document and relation field is set to null.
			HashMap<String, Object> options = new HashMap<String, Object>();// 注册参数定义
			options.put("INTF_DICT", intfDict);
			options.put("PROCESS_ID", processId);

			// 单据注册参数
			options.put("TASK_DOC_TYPE", "GDN"); // 伪单据类型,实际类型为TPN
			options.put("TASK_DOC_UNIT_ID", unitId);
			options.put("TASK_DOC_UNIT_NUM", docNum);
			options.put("TASK_DOC_DATE", docDate);
			options.put("DELIV_UNIT_ID", null);
			options.put("DELIV_WAREH_ID", null);
			options.put("RCV_UNIT_ID", null);
			options.put("RCV_WAREH_ID", null);
			options.put("TASK_SRC_DOC_TYPE", null);
			options.put("TASK_SRC_DOC_UNIT_ID", null);
			options.put("TASK_SRC_DOC_NUM", null);
			options.put("TTL_QTY", null);
			options.put("TTL_VAL", null);
			options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
			options.put("HANDLED_TIME", null);
			options.put("HANDLED_LOG", null);
			options.put("REL_DOC_TYPE", null);
			options.put("REL_DOC_UNIT_ID", null);
			options.put("REL_DOC_NUM", null);
			options.put("REL_SRC_DOC_TYPE", null);
			options.put("REL_SRC_DOC_UNIT_ID", null);
			options.put("REL_SRC_DOC_NUM", null);
			options.put("REMARKS", remarks);

			ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory
					.getWaiter(ExtInterfaceDocTaskHome.class);
			
			VariantHolder<String> errMsg = new VariantHolder<String>();

			options.put("INTF_DICT", intfDict);
			options.put("PROCESS_ID", processId);
			// 任务注册参数
			options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
			
			// The task key holds the interface dictionary, process id, TPN, unit id and note
			// number; the same array is passed to register and generate.
			Object[] taskKey = new Object[] {intfDict, processId, "TPN", unitId, docNum};

			if (!extInterfaceDocTaskHome.register(taskKey, 
					options, errMsg)) {
				throw new Exception(errMsg.value);
			}
			if(autoExec && !extInterfaceDocTaskHome.generate(taskKey, errMsg)) {
		        throw new Exception(errMsg.value);
		    }

		} 
		rs.close();
		st.close();
}

}
