/*
 * Keeps delivery-difference events, keyed by unit id and goods delivery note number, moving
 * through a small state cycle. register inserts a pending "PG" row, confirm moves it from "PG" to
 * "CN" and records the settlement details, redo moves it back from "CN" to "PG", and deregister
 * deletes it. get and list read events through one shared join query. confirm and redo first check
 * the user's permission against the warehouse on the matching stock bill. Every mutating method
 * marks the transaction for rollback when it fails.
 */
package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.DdfEventHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DdfEventWaiter implements DdfEventHome {
	/**
	 * Starts from DELIV_DIFF_EVT and left-joins the delivery note, stock bill, receiving unit and
	 * warehouse, issuing warehouse and handler. Warehouse numbers come from SYS_UNIT_OWNER through
	 * the warehouse's OWNER_ID, and names come from SYS_UNIT. The text ends with a space so
	 * callers can append a WHERE clause directly. Because callers filter on A columns, events
	 * without a matching delivery note are not returned.
	 */
	private static final String deliveryDiffEventSelectSql =
		"SELECT A.UNIT_ID, A.GDN_NUM, A.DELIV_MODE, A.RCV_UNIT_ID, D.UNIT_CODE AS RCV_UNIT_NUM, D.UNIT_NAME AS RCV_UNIT_NAME, " +
	    "A.RCV_WAREH_ID,E.UNIT_NUM AS RCV_WAREH_NUM, F.UNIT_NAME AS RCV_WAREH_NAME, B.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, " +
	    "H.UNIT_NAME AS WAREH_NAME,B.DOC_DATE, B.TTL_EXPD_QTY, B.TTL_QTY,  C.DDF_STL_MTHD, C.PROGRESS, C.HDLR_ID, " +
	    "I.PRSNL_NUM AS HDLR_NUM, J.FULL_NAME AS HDLR_NAME, C.HDL_TIME, C.REMARKS " +
	    "FROM (((((((((((DELIV_DIFF_EVT C " +
	    " LEFT OUTER JOIN GDN A ON (A.UNIT_ID = C.UNIT_ID AND A.GDN_NUM = C.GDN_NUM)) " +
	    "LEFT OUTER JOIN STB B ON(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) " +
	    "LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_UNIT_ID = D.UNIT_ID)) " +
	    "LEFT OUTER JOIN WAREH F1 ON (A.RCV_WAREH_ID = F1.WAREH_ID)) " +
	    "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (F1.OWNER_ID = E.OWNER_ID AND F1.WAREH_ID = E.UNIT_ID)) " +
	    "LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID)) " +
	    "LEFT OUTER JOIN WAREH H1 ON (B.WAREH_ID = H1.WAREH_ID)) " +
	    "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (H1.OWNER_ID = G.OWNER_ID AND H1.WAREH_ID = G.UNIT_ID)) " +
	    "LEFT OUTER JOIN SYS_UNIT H ON (B.WAREH_ID = H.UNIT_ID)) " +
	    "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (C.UNIT_ID = I.OWNER_ID AND C.HDLR_ID = I.PRSNL_ID)) " +
	    "LEFT OUTER JOIN SYS_PRSNL J ON (C.HDLR_ID = J.PRSNL_ID)) ";

	/**
	 * keys must be an Object[] of {BigDecimal unit id, String note number}. When values is given,
	 * matching rows are loaded into its record set; when values is null, only existence is
	 * checked. Any failure is rethrown as RemoteException rather than reported as false.
	 */
	public boolean get(Object keys, VariantHolder<Object> values,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) keys)[0];
			String gdnNum = (String) ((Object[])(keys))[1];
			
			// An empty holder gets a fresh TransientRecordSet, so a caller can pass a holder with
			// no value and read the rows back from it.
			if (values != null && values.value == null) {
            	values.value = new TransientRecordSet();
            }
			
			RecordSet rs = values != null ? (RecordSet) values.value : null;
			
			NamedStatement jstmt = new NamedStatement(TxUnit.getConnection());
			jstmt.prepare(
					deliveryDiffEventSelectSql +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM");
			jstmt.setBigDecimal("UNIT_ID", unitId);
			jstmt.setString("GDN_NUM", gdnNum);
			
			boolean existing;
			ResultSet j = jstmt.executeQuery();
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(j, rs);
				existing = rs.recordCount() > 0;
			} else {
				// Only existence is needed here, so at most one row is read before the result set
				// is closed.
				existing = j.next();
				j.close();
			}
			jstmt.close();
			
			// A missing event is reported through message, which must therefore be non-null, and
			// the method still returns false.
			if (!existing)
				message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("DELIV_DIFF_EVT"),
						gdnNum);

			return existing;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * values.value must already hold a RecordSet, since none is created here. Rows are limited to
	 * the session's OWNER_ID, to the warehouses the user may view and to the user's starting date.
	 */
	public boolean list(Object criterions, VariantHolder<Object> values,
			VariantHolder<String> message) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) values.value;
			
			// Maps the client-facing field names, which match the select aliases, to qualified
			// columns so criteria in criterions can be translated into SQL.
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("UNIT_ID", "A.UNIT_ID");
			m.put("GDN_NUM", "A.GDN_NUM");
			m.put("DELIV_MODE", "A.DELIV_MODE");
			m.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
			m.put("RCV_UNIT_NUM", "D.UNIT_CODE");
			m.put("RCV_UNIT_NAME", "D.UNIT_NAME");
			m.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			m.put("RCV_WAREH_NUM", "E.UNIT_NUM");
			m.put("RCV_WAREH_NAME", "F.UNIT_NAME");

			m.put("WAREH_ID", "B.WAREH_ID");
			m.put("WAREH_NUM", "G.UNIT_NUM");
			m.put("WAREH_NAME", "H.UNIT_NAME");
			m.put("TTL_EXPD_QTY", "B.TTL_EXPD_QTY");
			m.put("TTL_QTY", "B.TTL_QTY");
			m.put("DOC_DATE", "B.DOC_DATE");
			
			m.put("DDF_STL_MTHD", "C.DDF_STL_MTHD");
			m.put("PROGRESS", "C.PROGRESS");
			m.put("HDLR_ID", "C.HDLR_ID");
			m.put("HDLR_NUM", "I.PRSNL_NUM");
			m.put("HDLR_NAME", "J.FULL_NAME");
			m.put("HDL_TIME", "C.HDL_TIME");
			m.put("REMARKS", "C.REMARKS");

			NamedStatement jstmt = new NamedStatement(TxUnit.getConnection());

			// The owner filter is always present. Its UNIT_ID parameter is only bound after
			// composeSql has built the statement.
			StringBuffer qryConditions = new StringBuffer("A.UNIT_ID = :UNIT_ID");

			VariantHolder allWarehouses = new VariantHolder();
			VariantHolder validWarehIDs = new VariantHolder();

			SysUserPaHome sysUserPa = WaiterFactory
			.getWaiter(SysUserPaHome.class);
			
			// examine reports in allWarehouses whether DDF_EVENT_VIEW covers every warehouse. If
			// it does not, validWarehIDs holds a BigDecimal[] of the permitted ids.
			if (!sysUserPa.examine(null, "DDF_EVENT_VIEW", allWarehouses, validWarehIDs, message))
				throw new Exception(message.value);

			if (!((Boolean) allWarehouses.value).booleanValue()) {
				BigDecimal warehIds[] = (BigDecimal[]) validWarehIDs.value;

				if (qryConditions.length() > 0)
					qryConditions.append(" AND ");
				// The ids are written into the SQL as literals. For example, ids 3 and 7 produce
				// "A.UNIT_ID = :UNIT_ID AND (B.WAREH_ID IN (3,7))".
				qryConditions.append("(B.WAREH_ID IN (");
				for (int i = 0; i < warehIds.length; ++i) {
					if (i > 0)
						qryConditions.append(",");
					qryConditions.append(warehIds[i]);
				}
				qryConditions.append("))");
			}
			
			VariantHolder startingDate = new VariantHolder();
			
			if (!sysUserPa.getStartingDate(null,
					startingDate, message))
				throw new Exception(message.value);

			// When the user has a starting date, it is formatted as eight yyyyMMdd digits inside
			// the $STRTODATE$ placeholder. Events whose stock bill date is earlier are then
			// excluded.
			if (startingDate.value != null) {
				if (qryConditions.length() > 0)
					qryConditions.append(" AND ");
				qryConditions.append("(B.DOC_DATE >= $STRTODATE$('");
				qryConditions.append(new SimpleDateFormat("yyyyMMdd")
						.format((Date) startingDate.value));
				qryConditions.append("'))");
			}

			ProvideHelper.composeSql(jstmt, deliveryDiffEventSelectSql,
					qryConditions.toString(),
					"",
					"",
					"A.GDN_NUM",
					criterions,
					m);
			jstmt.setBigDecimal("UNIT_ID", (java.math.BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID"));

			RecordSetHelper.loadFromResultSet(jstmt.executeQuery(), rs);

			jstmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * values must be a HashMap that supplies DDF_STL_MTHD and REMARKS. The session's USER_ID
	 * becomes the handler, and the system clock from SysInformationHome becomes the handling time.
	 */
	public boolean confirm(Object keys, Object values,
			VariantHolder<Object> rawRecordValues,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[])(keys))[0];
			String gdnNum = (String) ((Object[])(keys))[1];
			BigDecimal useId = (BigDecimal) WaiterFactory.getSession().getContext()
			.getTopic("USER_ID");
			SysInformationHome sysInformation = WaiterFactory
			.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			HashMap gdnInfo = (HashMap) values;
			
			// If no stock bill matches the note number, the permission check runs against
			// Global.UNKNOWN_ID.
			BigDecimal warehId = Global.UNKNOWN_ID;
			
			NamedStatement jstmt = new NamedStatement(TxUnit.getConnection());
			jstmt.prepare(
					"SELECT WAREH_ID FROM STB " +
					"WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM ");
			jstmt.setBigDecimal("UNIT_ID", unitId);
			jstmt.setString("STB_NUM", gdnNum);
			
			ResultSet qryWarehIdRS = jstmt.executeQuery();
			
			if (qryWarehIdRS.next()) {
				warehId = qryWarehIdRS.getBigDecimal("WAREH_ID");
			}
			qryWarehIdRS.close();
			
			SysUserPaHome sysUserPa = WaiterFactory
			.getWaiter(SysUserPaHome.class);
			
			// The DDF_EVENT_CONFIRM permission is checked for the bill's warehouse before anything
			// is written.
			if (!sysUserPa.validate(null, "DDF_EVENT_CONFIRM", warehId, message))
				throw new Exception(message.value);
			
			// The same statement object is re-prepared. The PROGRESS = :PROGRESS condition makes
			// the update a guarded transition, so only a pending event can be confirmed.
			jstmt
					.prepare("UPDATE DELIV_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, DDF_STL_MTHD = :DDF_STL_MTHD, HDLR_ID = :HDLR_ID, " +
							"HDL_TIME = :HDL_TIME, REMARKS = :REMARKS " +
							"WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS");
			jstmt.setBigDecimal("UNIT_ID", unitId);
			jstmt.setString("GDN_NUM", gdnNum);
			jstmt.setString("PROGRESS", "PG");
			jstmt.setString("NEW_PROGRESS", "CN");
			jstmt.setString("DDF_STL_MTHD", ((String)gdnInfo.get("DDF_STL_MTHD")));
			jstmt.setString("REMARKS", ((String)gdnInfo.get("REMARKS")));
			jstmt.setBigDecimal("HDLR_ID", useId);
			jstmt.setTimestamp("HDL_TIME", new Timestamp(now.getTime()));

			// Zero updated rows means the event is missing or not pending ("PG"). That case raises
			// IllogicException with a can-not-be-confirmed message.
			if (jstmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("DELIV_DIFF_EVT"), gdnNum));

			jstmt.close();

			// When a holder is supplied, the refreshed event is reloaded through the DdfEventHome
			// waiter, and get's result becomes this method's result.
			return rawRecordValues == null ? true : WaiterFactory
					.getWaiter(DdfEventHome.class).get(keys, rawRecordValues,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			// Marking the transaction for rollback undoes any update already made when a later
			// step fails.
			TxUnit.setRollback();
			return false;
		}
	}


	/**
	 * Mirrors confirm but requires the DDF_EVENT_REDO permission. It reverts a confirmed event to
	 * pending.
	 */
	public boolean redo(Object keys, VariantHolder<Object> rawRecordValues,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[])(keys))[0];
			String gdnNum = (String) ((Object[])(keys))[1];
			
			BigDecimal warehId = Global.UNKNOWN_ID;
			
			NamedStatement jstmt = new NamedStatement(TxUnit.getConnection());
			jstmt.prepare(
					"SELECT WAREH_ID FROM STB " +
					"WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM ");
			jstmt.setBigDecimal("UNIT_ID", unitId);
			jstmt.setString("STB_NUM", gdnNum);
			
			ResultSet qryWarehIdRS = jstmt.executeQuery();
			
			if (qryWarehIdRS.next()) {
				warehId = qryWarehIdRS.getBigDecimal("WAREH_ID");
			}
			qryWarehIdRS.close();
			
			SysUserPaHome sysUserPa = WaiterFactory
			.getWaiter(SysUserPaHome.class);
			
			if (!sysUserPa.validate(null, "DDF_EVENT_REDO", warehId, message))
				throw new Exception(message.value);
			
			jstmt
					.prepare("UPDATE DELIV_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, DDF_STL_MTHD = :DDF_STL_MTHD, HDLR_ID = :HDLR_ID, " +
							"HDL_TIME = :HDL_TIME, REMARKS = :REMARKS " +
							"WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS");
			jstmt.setBigDecimal("UNIT_ID", unitId);
			jstmt.setString("GDN_NUM", gdnNum);
			// The transition only applies from "CN" back to "PG". The settlement method, remarks,
			// handler and time are cleared so the event looks unhandled again.
			jstmt.setString("PROGRESS", "CN");
			jstmt.setString("NEW_PROGRESS", "PG");
			jstmt.setString("DDF_STL_MTHD", null);
			jstmt.setString("REMARKS", null);
			jstmt.setBigDecimal("HDLR_ID", null);
			jstmt.setTimestamp("HDL_TIME", null);

			// Zero rows means the event is missing or not confirmed, which is reported as
			// can-not-be-redone.
			if (jstmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("DELIV_DIFF_EVT"), gdnNum));

			jstmt.close();

			return rawRecordValues == null ? true : WaiterFactory
					.getWaiter(DdfEventHome.class).get(keys, rawRecordValues,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Creates a pending event for a delivery note. keys uses the same {unit id, note number}
	 * layout as the other methods.
	 */
	public boolean register(Object keys, VariantHolder<String> message) {
		try {
			
			// When the DELIVERY_DIFFERENCE_EVENT_ENABLED parameter is off, the method returns true
			// without inserting anything. Callers therefore proceed as if registration succeeded.
			boolean ddEvtEnabled = BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue("DELIVERY_DIFFERENCE_EVENT_ENABLED"));
			
			if (!ddEvtEnabled)
				return true;
			
			BigDecimal unitId = (BigDecimal) ((Object[])(keys))[0];
			String gdnNum = (String) ((Object[])(keys))[1];
			
			NamedStatement insert = new NamedStatement(TxUnit
					.getConnection());
			insert
					.prepare("INSERT INTO DELIV_DIFF_EVT(UNIT_ID, GDN_NUM, PROGRESS) VALUES (:UNIT_ID, :GDN_NUM, :PROGRESS )");
			insert.setBigDecimal("UNIT_ID", unitId);
			insert.setString("GDN_NUM", gdnNum);
			// New events always start as "PG", which is the state confirm expects.
			insert.setString("PROGRESS", "PG");
			insert.executeUpdate();
			insert.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Removes the event for the given note whatever its progress.
	 */
	public boolean deregister(Object keys, VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[])(keys))[0];
			String gdnNum = (String) ((Object[])(keys))[1];
			
			NamedStatement delete = new NamedStatement(TxUnit
					.getConnection());
			delete
					.prepare("DELETE FROM DELIV_DIFF_EVT " +
							"WHERE  UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
			delete.setBigDecimal("UNIT_ID", unitId);
			delete.setString("GDN_NUM", gdnNum);
			
			// Deleting zero rows is not treated as an error, so the method still returns true.
			delete.executeUpdate();
			delete.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			TxUnit.setRollback();
			return false;
		}
	}
}
