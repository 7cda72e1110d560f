package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.document.homeintf.FiscalWarehouseHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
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
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Holds no instance fields, only the static message bundle, so one instance can serve any number
 * of calls. Each call takes its connection from TxUnit and its owner and user from the session
 * context. Nested work on units, owners, rights and documents goes through waiters obtained from
 * WaiterFactory, including this class's own interface for get, isEmpty and enableUID.
 */
public class WarehouseWaiter implements WarehouseHome {

	public WarehouseWaiter() {
	}

	/**
	 * Loaded once when the class is initialised, from a bundle named Res in this class's package.
	 * Every MSG_* key read through resources must exist there; otherwise getString throws
	 * MissingResourceException, which the calling method's catch turns into a failure like any
	 * other.
	 */
	private static final ResourceBundle resources = ResourceBundle
			.getBundle(WarehouseWaiter.class.getPackage().getName() + ".Res");


	/**
	 * Describes the warehouse record without reading data. The select ends in WHERE 1 = 2, so it
	 * returns no rows and loadFromResultSet only sets up the columns of the holder's record set.
	 * The column list and joins are the same as in baseQuery and in the literal used by list, so
	 * records from get, list and this method share one layout; a column added to one of the three
	 * has to be added to the other two.
	 */
	public boolean getStructure(VariantHolder<Object> recordSetHolder, VariantHolder<String> errorHolder) {
		try {
			if (recordSetHolder.value == null)
				recordSetHolder.value = new TransientRecordSet();
			// When the holder already contains a record set, that object receives the columns.
			RecordSet resultData = (RecordSet)recordSetHolder.value;
			if (resultData == null)
				resultData = new RecordSet();
			// The statement runs on the transaction's connection from TxUnit, so the structure
			// query sees the same database session as the writes made in this transaction.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT A.OWNER_ID, J.UNIT_CODE AS OWNER_CODE, J.UNIT_NAME AS OWNER_NAME, "
							+ "A.WAREH_ID, B.UNIT_CODE AS WAREH_CODE, B.UNIT_NAME AS WAREH_NAME, "
							+ "A.STK_ADOPTED, A.UID_ADOPTED, A.WAREH_PROP,A.NEG_STK, A.NEG_ATK, A.AST_ADOPTED, "
							+ "A.BST_ADOPTED, A.LOC_ADOPTED,A.CLN_AREA_ADOPTED, A.NEG_LOC_STK, A.NEG_LOC_ATK,"
							+ "A.DELIV_LOC_ID, F.LOC_NUM AS DELIV_LOC_NUM, F.LOC_NAME AS DELIV_LOC_NAME,"
							+ "A.RCV_LOC_ID, G.LOC_NUM AS RCV_LOC_NUM, G.LOC_NAME AS RCV_LOC_NAME, "
							+ "A.PCK_LOC_ID, H.LOC_NUM AS PCK_LOC_NUM, H.LOC_NAME AS PCK_LOC_NAME, "
							+ "A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, A.UPD_TIME, "
							+ "A.UPK_LOC_ID, I.LOC_NUM AS UPK_LOC_NUM, I.LOC_NAME AS UPK_LOC_NAME, "
							+ "K.UNIT_NUM AS WAREH_NUM, A.CLN_RCK_REQD, A.ACPT_UID_REQD, A.PA_UID_REQD, "
							+ "A.PICK_UID_REQD, A.RCK_UID_REQD, A.BOX_UID_REQD, A.FSCL_UNIT_ID, "
							+ "Z.UNIT_CODE AS FSCL_UNIT_CODE, Z.UNIT_NAME AS FSCL_UNIT_NAME, A.WAREH_STATUS, "
							+ "A.COST_GRP_ID, A.PROP_OWNER_ID, Y.UNIT_CODE AS PROP_OWNER_CODE, Y.UNIT_NAME AS PROP_OWNER_NAME, "
	                        + "CG.COST_GRP_NAME, B.INPUT_CODE, "
	                        + "B.LIC_TYPE, B.LIC_NUM, B.TEL_NUM, B.FAX_NUM, B.EMAIL_ADDR, B.POSTCODE, B.PROVINCE, "
	                        + "B.CITY, B.DISTRICT, B.ADDRESS, B.WEBSITE, B.LM_ID, C.PRSNL_CODE AS LM_CODE, "
	                        + "C.FULL_NAME AS LM_NAME, B.SHARED, "
	                        + "B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS CTRL_UNIT_NAME, "
	                        + "B.RECRUITABLE, B.SEQ_NUM, B.UNIT_STATUS, B.REMARKS FROM ((((((((((((((WAREH A INNER JOIN SYS_UNIT B "
							+ "ON (A.WAREH_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_CLSF M "
							+ "ON (A.WAREH_ID = M.UNIT_ID AND A.OWNER_ID = M.OWNER_ID AND M.UNIT_TYPE = 'WH')) "
							+ "LEFT OUTER JOIN WAREH_LOC F ON (A.DELIV_LOC_ID = F.LOC_ID AND A.WAREH_ID = F.WAREH_ID)) "
							+ "LEFT OUTER JOIN WAREH_LOC G ON (A.RCV_LOC_ID = G.LOC_ID AND A.WAREH_ID = G.WAREH_ID)) "
							+ "LEFT OUTER JOIN WAREH_LOC H ON (A.PCK_LOC_ID = H.LOC_ID AND A.WAREH_ID = H.WAREH_ID)) "
							+ "LEFT OUTER JOIN WAREH_LOC I ON (A.UPK_LOC_ID = I.LOC_ID AND A.WAREH_ID = I.WAREH_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT J ON (A.OWNER_ID = J.UNIT_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT_OWNER K ON (A.OWNER_ID = K.OWNER_ID AND A.WAREH_ID = K.UNIT_ID)) "
							+ "LEFT OUTER JOIN SYS_PRSNL C ON (B.LM_ID = C.PRSNL_ID)) "
							+ "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT D ON (B.CTRL_UNIT_ID = D.UNIT_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT Z ON (A.FSCL_UNIT_ID = Z.UNIT_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT Y ON (A.PROP_OWNER_ID = Y.UNIT_ID)) "
							+ "LEFT OUTER JOIN COST_GRP CG ON (A.FSCL_UNIT_ID = CG.UNIT_ID "
							+ "AND A.COST_GRP_ID = CG.COST_GRP_ID)) "
							+ " WHERE 1 = 2");
			// Loading an empty result still gives the record set its fields, and those fields are
			// all this method delivers; no record is appended.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), resultData);
			stmt.close();
			return true;
		} catch (Exception e) {
			// The message goes into errorHolder and the method returns false. No rollback is
			// requested, because nothing was changed.
			ExceptionFormat.format(e ,errorHolder);
			return false;
		}
	}

	/**
	 * Shared by get, which appends its own WHERE clause; the trailing space keeps that clause
	 * apart from the last join.
	 */
	private static final String baseQuery = 	"SELECT A.OWNER_ID, J.UNIT_CODE AS OWNER_CODE, J.UNIT_NAME AS OWNER_NAME, "
			+ "A.WAREH_ID, B.UNIT_CODE AS WAREH_CODE, B.UNIT_NAME AS WAREH_NAME, "
			+ "A.STK_ADOPTED, A.UID_ADOPTED, A.WAREH_PROP,A.NEG_STK, A.NEG_ATK, A.AST_ADOPTED, "
			+ "A.BST_ADOPTED, A.LOC_ADOPTED,A.CLN_AREA_ADOPTED, A.NEG_LOC_STK, A.NEG_LOC_ATK,"
			+ "A.DELIV_LOC_ID, F.LOC_NUM AS DELIV_LOC_NUM, F.LOC_NAME AS DELIV_LOC_NAME,"
			+ "A.RCV_LOC_ID, G.LOC_NUM AS RCV_LOC_NUM, G.LOC_NAME AS RCV_LOC_NAME, "
			+ "A.PCK_LOC_ID, H.LOC_NUM AS PCK_LOC_NUM, H.LOC_NAME AS PCK_LOC_NAME, "
			+ "A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, A.UPD_TIME, "
			+ "A.UPK_LOC_ID, I.LOC_NUM AS UPK_LOC_NUM, I.LOC_NAME AS UPK_LOC_NAME, "
			+ "K.UNIT_NUM AS WAREH_NUM, A.CLN_RCK_REQD, A.ACPT_UID_REQD, A.PA_UID_REQD, "
			+ "A.PICK_UID_REQD, A.RCK_UID_REQD, A.BOX_UID_REQD, A.FSCL_UNIT_ID, "
			+ "Z.UNIT_CODE AS FSCL_UNIT_CODE, Z.UNIT_NAME AS FSCL_UNIT_NAME, A.WAREH_STATUS, "
			+ "A.COST_GRP_ID, A.PROP_OWNER_ID, Y.UNIT_CODE AS PROP_OWNER_CODE, Y.UNIT_NAME AS PROP_OWNER_NAME, "
            + "CG.COST_GRP_NAME, B.INPUT_CODE, "
            + "B.LIC_TYPE, B.LIC_NUM, B.TEL_NUM, B.FAX_NUM, B.EMAIL_ADDR, B.POSTCODE, B.PROVINCE, "
            + "B.CITY, B.DISTRICT, B.ADDRESS, B.WEBSITE, B.LM_ID, C.PRSNL_CODE AS LM_CODE, "
            + "C.FULL_NAME AS LM_NAME, B.SHARED, "
            + "B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS CTRL_UNIT_NAME, "
            + "B.RECRUITABLE, B.SEQ_NUM, B.UNIT_STATUS, B.REMARKS FROM ((((((((((((((WAREH A INNER JOIN SYS_UNIT B "
			+ "ON (A.WAREH_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_CLSF M "
			+ "ON (A.WAREH_ID = M.UNIT_ID AND A.OWNER_ID = M.OWNER_ID AND M.UNIT_TYPE = 'WH')) "
			+ "LEFT OUTER JOIN WAREH_LOC F ON (A.DELIV_LOC_ID = F.LOC_ID AND A.WAREH_ID = F.WAREH_ID)) "
			+ "LEFT OUTER JOIN WAREH_LOC G ON (A.RCV_LOC_ID = G.LOC_ID AND A.WAREH_ID = G.WAREH_ID)) "
			+ "LEFT OUTER JOIN WAREH_LOC H ON (A.PCK_LOC_ID = H.LOC_ID AND A.WAREH_ID = H.WAREH_ID)) "
			+ "LEFT OUTER JOIN WAREH_LOC I ON (A.UPK_LOC_ID = I.LOC_ID AND A.WAREH_ID = I.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT J ON (A.OWNER_ID = J.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER K ON (A.OWNER_ID = K.OWNER_ID AND A.WAREH_ID = K.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL C ON (B.LM_ID = C.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT D ON (B.CTRL_UNIT_ID = D.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT Z ON (A.FSCL_UNIT_ID = Z.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT Y ON (A.PROP_OWNER_ID = Y.UNIT_ID)) "
			+ "LEFT OUTER JOIN COST_GRP CG ON (A.FSCL_UNIT_ID = CG.UNIT_ID "
			+ "AND A.COST_GRP_ID = CG.COST_GRP_ID))"
			+ " ";
	
	/**
	 * Loads one warehouse that is not marked deleted and whose unit is not marked deleted, and
	 * returns whether it was found. With a holder, the row goes into the holder's record set,
	 * which is created as a TransientRecordSet when the holder is empty; with a null holder the
	 * call only tests existence. A BigDecimal id that matches no warehouse falls back to the
	 * company with that id, turned into a row shaped like a warehouse.
	 */
	public boolean get(Object key, VariantHolder<Object> recordSetHolder, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The base query ends with a space, the status filters follow, and exactly one key
			// condition from the branches below completes the trailing AND. Any new key form needs
			// both a condition here and a matching binding further down.
			StringBuilder sql =
                new StringBuilder(baseQuery).append("WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND ");
            // A holder whose value is null gets a fresh TransientRecordSet. A holder that already
            // has a record set keeps it and receives the row there. A null holder leaves
            // resultData null, which selects the existence test below.
            if (recordSetHolder != null && recordSetHolder.value == null)
                recordSetHolder.value = new TransientRecordSet();
            RecordSet resultData = 
                recordSetHolder != null ? (RecordSet) recordSetHolder.value : null;
            // Key forms: an array {number or code, owner id}, a BigDecimal warehouse id, or a
            // String unit code. An array whose first item is a String is looked up by the owner's
            // warehouse number in K.UNIT_NUM.
            if (key.getClass().isArray()) {
                // For an array key, item 1 is always the owner id and item 0 decides the column.
                // Example: {"W01", ownerId} filters on K.UNIT_NUM = 'W01', so the number is looked
                // up in that owner's link. {id, ownerId} filters on A.WAREH_ID together with the
                // owner.
                sql.append("A.OWNER_ID = :OWNER_ID AND ");
                if (((Object[]) key)[0] instanceof String)
                    sql.append("K.UNIT_NUM = :WAREH_NUM");
                else
                    sql.append("A.WAREH_ID = :WAREH_ID");
            }
            else if (key instanceof BigDecimal)
                sql.append("A.WAREH_ID = :WAREH_ID");
            else
                sql.append("B.UNIT_CODE = :WAREH_CODE"); 
            stmt.prepare(sql.toString());
            // Deleted warehouses, and deleted units behind them, are never returned.
            stmt.setString("WAREH_STATUS", "D");
            stmt.setString("UNIT_STATUS", "D");
            // The bindings repeat the type tests used to build the SQL text, so every named
            // parameter set here matches a condition appended above; the two blocks have to change
            // together.
            if (key.getClass().isArray()) {
                if (((Object[]) key)[0] instanceof String)
                    stmt.setString("WAREH_NUM", (String) ((Object[]) key)[0]);
                else
                    stmt.setBigDecimal("WAREH_ID", (BigDecimal) ((Object[]) key)[0]);
                // Item 1 is cast to BigDecimal, so an owner id of any other type ends in a
                // ClassCastException, which the catch below turns into RemoteException.
                stmt.setBigDecimal("OWNER_ID", (BigDecimal) ((Object[]) key)[1]);
            }
            else if (key instanceof BigDecimal)
                stmt.setBigDecimal("WAREH_ID", (BigDecimal) key);
            else
                stmt.setString("WAREH_CODE", (String) key);
            ResultSet result = stmt.executeQuery();
            boolean result_ = false;
            if (resultData != null) {
                // loadFromResultSet fills the caller's record set, and found means that it now
                // holds at least one record.
                RecordSetHelper.loadFromResultSet(result, resultData);
                result_ = resultData.recordCount() > 0;
            }
            else {
                // Without a holder the query only tests existence, and the result set is closed
                // here.
                result_ = result.next();
                result.close();
            }
            stmt.close();

            // Not a warehouse: fall back to the company with this id and present it as a plain warehouse
            if (!result_ && key instanceof BigDecimal) {
                CompanyHome companyWaiter = WaiterFactory
                        .getWaiter(CompanyHome.class);
                VariantHolder holder_ = new VariantHolder();
                RecordSet resultData_ = null;
                if (resultData != null) {
                    // A separate record set receives the company row; the warehouse record set is
                    // filled from it. When the caller passed no holder, only existence is checked.
                    resultData_ = new RecordSet();
                    holder_.value = resultData_;
                }
                // CompanyHome.get may write its own error into errorHolder. When it also fails,
                // that text is replaced by the unknown-object message below. When it succeeds,
                // result_ turns true and the caller receives the company as a warehouse.
                result_ = companyWaiter.get(key, holder_, errorHolder);
                if (resultData != null && result_) {
                    // The warehouse query returned no record here, since result_ was false, so
                    // after append the new row is record 0. The company row sits in resultData_,
                    // loaded by CompanyHome.get.
                    resultData.append();
                    // Tracing is switched off while the fields are filled, so the synthetic row
                    // does not appear as a user change; it is switched back on afterwards.
                    resultData.setTrace(false);
                    Record record_ = resultData.getRecord(0);
                    record_.copyFrom(resultData_.getRecord(0), null);
                    // WAREH_ID takes the key itself, so the synthetic row carries the company id
                    // as its warehouse id.
                    record_.getField("WAREH_ID").setNumber(
                            (BigDecimal) key);
                    // The flags give a warehouse that keeps stock and uses no other feature.
                    // STK_ADOPTED, NEG_ATK and NEG_STK are "T". UID_ADOPTED, AST_ADOPTED,
                    // BST_ADOPTED, LOC_ADOPTED, CLN_AREA_ADOPTED, CLN_RCK_REQD and the five
                    // *_UID_REQD flags are "F".
                    record_.getField("STK_ADOPTED").setString(
                            "T");
                    record_.getField("UID_ADOPTED").setString(
                            "F");
                    record_.getField("NEG_ATK").setString("T");
                    record_.getField("NEG_STK").setString("T");
                    record_.getField("AST_ADOPTED").setString(
                            "F");
                    record_.getField("BST_ADOPTED").setString(
                            "F");
                    record_.getField("LOC_ADOPTED").setString(
                            "F");
                    record_.getField("CLN_AREA_ADOPTED").setString(
                            "F");
                    record_.getField("CLN_RCK_REQD").setString(
                            "F");
                    record_.getField("ACPT_UID_REQD").setString(
                            "F");
                    record_.getField("PA_UID_REQD").setString(
                            "F");
                    record_.getField("PICK_UID_REQD").setString(
                            "F");
                    record_.getField("RCK_UID_REQD").setString(
                            "F");
                    record_.getField("BOX_UID_REQD").setString(
                            "F");
                    // Status "A" is set explicitly, so the synthetic row does not carry the "D"
                    // mark that the query above filters out.
                    record_.getField("WAREH_STATUS").setString(
                            "A");                    
                    resultData.setTrace(true);
                }
            }

            // The error names the first array item, or the key itself, so the message shows what
            // the caller searched for.
            if (!result_)
                errorHolder.value = MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_UNKNOWN_OBJECT"),
                                        DataModel
                                                .getDefault().getCaption(
                                                        "WAREH"),
                                        key.getClass().isArray() ? ((Object[]) key)[0]
                                                : key);
            // True for a warehouse row or a company fallback. errorHolder is written only when the
            // result is false, so on success it keeps whatever it held before the call.
            return result_;
		} catch (Exception e) {
			// Unlike the other methods, failures here are rethrown as RemoteException instead of
			// being written into errorHolder.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists the session owner's warehouses that are not marked deleted and that the user may view,
	 * narrowed by the client filter in key. The fields map and segment go to
	 * ProvideHelper.composeSql together with the full select. This method then binds owner and
	 * status and loads every row into the record set already held by recordSetHolder. A failed
	 * rights check or query returns false with the message in errorHolder.
	 */
	public boolean list(Object key, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) {
		try {
		    // Maps client field names to SQL columns so ProvideHelper can turn the filter in key
		    // into a WHERE clause.
		    HashMap fields = new HashMap();
		    
		    fields.put("WAREH_ID", "A.WAREH_ID");
		    
		    fields.put("OWNER_ID", "A.OWNER_ID");

		    fields.put("WAREH_CODE", "B.UNIT_CODE");

		    fields.put("WAREH_NAME", "B.UNIT_NAME");

		    fields.put("STK_ADOPTED", "A.STK_ADOPTED");

		    fields.put("UID_ADOPTED", "A.UID_ADOPTED");

		    fields.put("WAREH_PROP", "A.WAREH_PROP");

		    fields.put("NEG_STK", "A.NEG_STK");

		    fields.put("NEG_ATK", "A.NEG_ATK");

		    fields.put("AST_ADOPTED", "A.AST_ADOPTED");

		    fields.put("BST_ADOPTED", "A.BST_ADOPTED");

		    fields.put("LOC_ADOPTED", "A.LOC_ADOPTED");

		    fields.put("NEG_LOC_STK", "A.NEG_LOC_STK");

		    fields.put("NEG_LOC_ATK", "A.NEG_LOC_ATK");

		    fields.put("DELIV_LOC_ID", "A.DELIV_LOC_ID");

		    fields.put("DELIV_LOC_NUM", "F.LOC_NUM");

		    fields.put("DELIV_LOC_NAME", "F.LOC_NAME");

		    fields.put("RCV_LOC_ID", "A.RCV_LOC_ID");

		    fields.put("RCV_LOC_NUM", "G.LOC_NUM");

		    fields.put("RCV_LOC_NAME", "G.LOC_NAME");

		    fields.put("PCK_LOC_ID", "A.PCK_LOC_ID");

		    fields.put("PCK_LOC_NUM", "H.LOC_NUM");

		    fields.put("PCK_LOC_NAME", "H.LOC_NAME");

		    fields.put("OPR_ID", "A.OPR_ID");

		    fields.put("OPR_CODE", "E.PRSNL_CODE");

		    fields.put("OPR_NAME", "E.FULL_NAME");

		    fields.put("UPD_TIME", "A.UPD_TIME");

		    fields.put("UPK_LOC_ID", "A.UPK_LOC_ID");

		    fields.put("UPK_LOC_NUM", "I.LOC_NUM");

		    fields.put("UPK_LOC_NAME", "I.LOC_NAME");

		    // WAREH_NUM filters on K.UNIT_NUM, the number stored for the unit in its
		    // SYS_UNIT_OWNER link. A filter by number therefore matches only through the joined
		    // owner link.
		    fields.put("WAREH_NUM", "K.UNIT_NUM");

		    fields.put("ACPT_UID_REQD", "A.ACPT_UID_REQD");

		    fields.put("PA_UID_REQD", "A.PA_UID_REQD");

		    fields.put("PICK_UID_REQD", "A.PICK_UID_REQD");

		    fields.put("RCK_UID_REQD", "A.RCK_UID_REQD");

		    fields.put("BOX_UID_REQD", "A.BOX_UID_REQD");

		    fields.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");

		    fields.put("FSCL_UNIT_CODE", "Z.UNIT_CODE");

		    fields.put("FSCL_UNIT_NAME", "Z.UNIT_NAME");

		    fields.put("COST_GRP_ID", "A.COST_GRP_ID");

		    // COST_GRP_NAME comes through CG, which joins on both A.FSCL_UNIT_ID and
		    // A.COST_GRP_ID. A cost group id that does not belong to the warehouse's fiscal unit
		    // therefore gives a null name, not a wrong one.
		    fields.put("COST_GRP_NAME", "CG.COST_GRP_NAME");

		    fields.put("PROP_OWNER_ID", "A.PROP_OWNER_ID");

		    fields.put("PROP_OWNER_CODE", "Y.UNIT_CODE");

		    fields.put("PROP_OWNER_NAME", "Y.UNIT_NAME");

		    fields.put("WAREH_STATUS", "A.WAREH_STATUS");

		    fields.put("INPUT_CODE", "B.INPUT_CODE");

		    fields.put("LIC_TYPE", "B.LIC_TYPE");

		    fields.put("LIC_NUM", "B.LIC_NUM");

		    fields.put("TEL_NUM", "B.TEL_NUM");

		    fields.put("FAX_NUM", "B.FAX_NUM");

		    fields.put("EMAIL_ADDR", "B.EMAIL_ADDR");

		    fields.put("POSTCODE", "B.POSTCODE");

		    fields.put("PROVINCE", "B.PROVINCE");

		    fields.put("CITY", "B.CITY");

		    fields.put("DISTRICT", "B.DISTRICT");

		    fields.put("ADDRESS", "B.ADDRESS");

		    fields.put("WEBSITE", "B.WEBSITE");

		    fields.put("LM_ID", "B.LM_ID");

		    fields.put("LM_CODE", "C.PRSNL_CODE");

		    fields.put("LM_NAME", "C.FULL_NAME");

		    fields.put("SHARED", "B.SHARED");

		    fields.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");

		    fields.put("CTRL_UNIT_CODE", "D.UNIT_CODE");

		    fields.put("CTRL_UNIT_NAME", "D.UNIT_NAME");

		    fields.put("RECRUITABLE", "B.RECRUITABLE");

		    fields.put("SEQ_NUM", "B.SEQ_NUM");

		    fields.put("UNIT_STATUS", "B.UNIT_STATUS");

		    fields.put("REMARKS", "B.REMARKS");

		    // The base condition holds two named parameters, :OWNER_ID and :WAREH_STATUS. They are
		    // bound only after composeSql has readied the statement, so any parameter added to the
		    // segment needs its own binding there.
		    String segment ="A.OWNER_ID = :OWNER_ID AND A.WAREH_STATUS <> :WAREH_STATUS";
		    // examine sets flag to a Boolean and, for a restricted user, sets paRights to a
		    // BigDecimal[]. The casts below rely on those types.
		    VariantHolder flag = new VariantHolder();
		    VariantHolder paRights = new VariantHolder();
		    SysUserPaHome sysUserPaWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
		    // flag is true when the user may view every warehouse. Otherwise paRights holds the
		    // permitted ids, which are listed in an IN clause. An empty rights array gives "IN
		    // ()".
		    if (!sysUserPaWaiter.examine(null, "WAREHOUSE_VIEW",flag , paRights,
		    		errorHolder))
		        throw new Exception(errorHolder.value);
		    // Restrict to the warehouses the user has rights on
		    if (!(Boolean) flag.value) {
		        // The ids are written into the SQL text, not bound. Example: rights {3, 7} turn
		        // the segment into A.OWNER_ID = :OWNER_ID AND A.WAREH_STATUS <> :WAREH_STATUS AND
		        // (A.WAREH_ID IN (3,7)). A comma goes before every id but the first.
		        BigDecimal[] obj_rights = (BigDecimal[]) paRights.value;
		        // The segment always starts non-empty, so " AND " is always added here.
		        if (segment.length() > 0)
		            segment = segment + " AND ";
		        segment = segment + "(A.WAREH_ID IN (";
		        for (int i = 0; i < obj_rights.length; i++) {
		            if (i > 0)
		                segment = segment + ",";
		            segment = segment + obj_rights[i];
		        }
		        segment = segment + "))";
		    }
			// The holder must already contain a RecordSet. Unlike get, list creates none, and the
			// rows are loaded straight into the caller's object.
			final RecordSet data = (RecordSet) recordSetHolder.value;
			// composeSql receives this statement, the full select, the segment, the ordering
			// column, the client filter and the field map. After it returns, the code only binds
			// and executes, so composeSql leaves the statement prepared.
			final NamedStatement stmt = new NamedStatement(TxUnit
					.getConnection());

			// K.UNIT_NUM is passed as the ordering column, so rows come sorted by the owner's
			// warehouse number.
			ProvideHelper.composeSql(
					stmt,
					"SELECT A.OWNER_ID, J.UNIT_CODE AS OWNER_CODE, J.UNIT_NAME AS OWNER_NAME, A.WAREH_ID, B.UNIT_CODE AS WAREH_CODE, B.UNIT_NAME AS WAREH_NAME, A.STK_ADOPTED, A.UID_ADOPTED, A.WAREH_PROP,A.NEG_STK, A.NEG_ATK, A.AST_ADOPTED, A.BST_ADOPTED, A.LOC_ADOPTED,A.CLN_AREA_ADOPTED, A.NEG_LOC_STK, A.NEG_LOC_ATK,A.DELIV_LOC_ID, F.LOC_NUM AS DELIV_LOC_NUM, F.LOC_NAME AS DELIV_LOC_NAME,A.RCV_LOC_ID, G.LOC_NUM AS RCV_LOC_NUM, G.LOC_NAME AS RCV_LOC_NAME, A.PCK_LOC_ID, H.LOC_NUM AS PCK_LOC_NUM, H.LOC_NAME AS PCK_LOC_NAME, A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, A.UPD_TIME, A.UPK_LOC_ID, I.LOC_NUM AS UPK_LOC_NUM, I.LOC_NAME AS UPK_LOC_NAME, K.UNIT_NUM AS WAREH_NUM, A.CLN_RCK_REQD, A.ACPT_UID_REQD, A.PA_UID_REQD, A.PICK_UID_REQD, A.RCK_UID_REQD, A.BOX_UID_REQD, A.FSCL_UNIT_ID, Z.UNIT_CODE AS FSCL_UNIT_CODE, Z.UNIT_NAME AS FSCL_UNIT_NAME, A.WAREH_STATUS, A.COST_GRP_ID, A.PROP_OWNER_ID, Y.UNIT_CODE AS PROP_OWNER_CODE, Y.UNIT_NAME AS PROP_OWNER_NAME, CG.COST_GRP_NAME, B.INPUT_CODE, B.LIC_TYPE, B.LIC_NUM, B.TEL_NUM, B.FAX_NUM, B.EMAIL_ADDR, B.POSTCODE, B.PROVINCE, B.CITY, B.DISTRICT, B.ADDRESS, B.WEBSITE, B.LM_ID, C.PRSNL_CODE AS LM_CODE, C.FULL_NAME AS LM_NAME, B.SHARED, B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS CTRL_UNIT_NAME, B.RECRUITABLE, B.SEQ_NUM, B.UNIT_STATUS, B.REMARKS FROM ((((((((((((((WAREH A INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_CLSF M ON (A.WAREH_ID = M.UNIT_ID AND A.OWNER_ID = M.OWNER_ID AND M.UNIT_TYPE = 'WH')) LEFT OUTER JOIN WAREH_LOC F ON (A.DELIV_LOC_ID = F.LOC_ID AND A.WAREH_ID = F.WAREH_ID)) LEFT OUTER JOIN WAREH_LOC G ON (A.RCV_LOC_ID = G.LOC_ID AND A.WAREH_ID = G.WAREH_ID)) LEFT OUTER JOIN WAREH_LOC H ON (A.PCK_LOC_ID = H.LOC_ID AND A.WAREH_ID = H.WAREH_ID)) LEFT OUTER JOIN WAREH_LOC I ON (A.UPK_LOC_ID = I.LOC_ID AND A.WAREH_ID = I.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT J ON (A.OWNER_ID = J.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER K ON (A.OWNER_ID = K.OWNER_ID AND A.WAREH_ID = K.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL C ON (B.LM_ID = C.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT D ON (B.CTRL_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Z ON (A.FSCL_UNIT_ID = Z.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y ON (A.PROP_OWNER_ID = Y.UNIT_ID)) LEFT OUTER JOIN COST_GRP CG ON (A.FSCL_UNIT_ID = CG.UNIT_ID AND A.COST_GRP_ID = CG.COST_GRP_ID)) ",
					segment, "", "", "K.UNIT_NUM", key, fields);
			
			// Results are limited to the session owner's warehouses, and deleted ones are
			// excluded.
			BigDecimal ownerId = (BigDecimal) WaiterFactory
            .getSession().getContext().getTopic(
                    "OWNER_ID");
			stmt.setBigDecimal("OWNER_ID", ownerId);
			stmt.setString("WAREH_STATUS", "D");
			
            final ResultSet resultSet = stmt.executeQuery();

			RecordSetHelper.loadFromResultSet(resultSet, data);

			stmt.close();

			return true;
		} catch (Exception e) {
			// A refused rights check arrives here as an exception carrying the text examine put
			// into errorHolder, and ExceptionFormat writes it back there.
			ExceptionFormat.format(e,errorHolder);
			return false;
		}
	}

	/**
	 * Creates a warehouse from new record 0 of data, a DeltaRecordSet. With key null, a new
	 * SYS_UNIT is made from the warehouse code and name; with a key, the existing unit of that id
	 * becomes the warehouse. The record is then completed from a template warehouse, system
	 * parameters and fixed defaults. It is stamped with owner, fiscal unit and operator, linked
	 * and classified, and saved to WAREH. It then gets the template's receiving and delivery modes
	 * and is registered for download. newKey returns the warehouse id and newData the saved
	 * record.
	 */
	public boolean add(Object key, Object data,
			VariantHolder<Object> newKey, VariantHolder<Object> newData, VariantHolder<String> errorHolder) {
		try {
            SysUserPaHome paWaiter = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // Remembers whether a passkey was already granted, so the finally block revokes only
            // one granted here.
            boolean pkGrantedLocal = paWaiter.hasPasskey();
            // The inner try only guards the passkey. Exceptions still reach the outer catch, after
            // the finally block has revoked any passkey granted here.
            try {
                
                // newKey is handed to sysUnitHome.add below. Its final value is the warehouse id
                // used by the owner link, the unit types, the WAREH row, the mode copies and the
                // hooks.
                newKey.value = key;
                
                // Only new record 0 of the delta is read and changed. It is filled in place, so
                // the same object is saved to WAREH and returned in newData.
                DeltaRecordSet criterion = (DeltaRecordSet) data;
    
                // The right is checked against Global.UNKNOWN_ID, because no warehouse id exists
                // yet.
                if (!paWaiter.validate(null, "WAREHOUSE_ADD", Global.UNKNOWN_ID,
                        errorHolder))
                    throw new Exception(errorHolder.value);
                
                // The session owner must be set, since equals is called on it. Example: owner 5
                // with WAREH_ID 5 in the new record stops the add with
                // MSG_WAREH_AND_ITS_OWNER_CAN_NOT_BE_THE_SAME.
                BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
                // A warehouse may not be its own owner unit.
                if (ownerId.equals(criterion.getNewRecord(0).getField("WAREH_ID").getNumber()))
                	throw new Exception(resources.getString("MSG_WAREH_AND_ITS_OWNER_CAN_NOT_BE_THE_SAME"));
                
                ResolveHelper resolveHelper = new ResolveHelper();
                resolveHelper.db = TxUnit.getConnection();

                SysInformationHome sysInformationHome = WaiterFactory
            			.getWaiter(SysInformationHome.class);
				SysUnitTypeHome sysUnitTypeHome = WaiterFactory
						.getWaiter(SysUnitTypeHome.class);  
				HashMap transMap = new HashMap();
                // The passkey is granted after the WAREHOUSE_ADD check, so the nested unit and
                // owner calls run without further rights checks.
                paWaiter.grantPasskey();
                
                SysUnitHome sysUnitHome = WaiterFactory
                        .getWaiter(SysUnitHome.class);
                VariantHolder unitData_ = new VariantHolder();
                unitData_.value = new RecordSet();
                transMap.clear();
                // The unit's UNIT_* fields map to the WAREH_* fields of the warehouse record.
                transMap.put("UNIT_ID", "WAREH_ID");
                transMap.put("UNIT_CODE", "WAREH_CODE");
                transMap.put("UNIT_NAME", "WAREH_NAME");
                // With no key, a new unit is built from the empty structure and added. With a key,
                // the existing unit is reused.
                if (key == null) {
                    // getStructure gives an empty unit record set, and append adds the single
                    // record that receives the warehouse code and name. For an existing unit, get
                    // loads its current record instead. An error from either call stops the add.
                    if (!sysUnitHome.getStructure(unitData_, errorHolder))
                        throw new Exception(errorHolder.value);
                    ((RecordSet) unitData_.value).append();
                }
                else if (!sysUnitHome.get(key, unitData_, errorHolder))
                    throw new Exception(errorHolder.value);
                RecordSet unitRecordSet = (RecordSet) unitData_.value;
                unitRecordSet.getRecord(0).copyFrom(
                        criterion.getNewRecord(0), transMap);
    
                // delta_ carries the unit change that sysUnitHome.add or modify receives. The
                // existing-unit branch reads its record count to see whether the copy changed
                // anything.
                DeltaRecordSet delta_ = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(unitRecordSet, delta_);
                VariantHolder newData_ = new VariantHolder();
                newData_.value = new DeltaRecordSet();
                if (key == null) {
                    // sysUnitHome.add stores the unit and reports into newKey and newData_. The
                    // backfill copies the stored values into unitRecordSet, so the copy into the
                    // warehouse record below sees them.
                    if (!sysUnitHome.add(key, delta_, newKey, newData_, errorHolder))
                        throw new Exception(errorHolder.value);
                    RecordSetHelper.backfillFromDeltaRecordSet(unitRecordSet,
                            (DeltaRecordSet) newData_.value);
                }
                else {
                	// For an existing unit, the warehouse id is the unit id given as key.
                	newKey.value = key;
                    // An existing unit is changed only when the copy produced a change and the
                    // unit is controlled by the current owner; units of other owners are left as
                    // they are.
                    if (delta_.recordCount() == 1
                            && unitRecordSet.getRecord(0).getField(
                                    "CTRL_UNIT_ID").getNumber()
                                    .compareTo(ownerId) == 0) {
                        // Example: with CTRL_UNIT_ID 5 and session owner 5, a changed name is
                        // written to SYS_UNIT. With CTRL_UNIT_ID 9, the unit keeps its stored
                        // values and the warehouse is still created on it.
                        if (!sysUnitHome.modify(key, delta_, newKey, newData_,
                                errorHolder))
                            throw new Exception(errorHolder.value);
                        RecordSetHelper.backfillFromDeltaRecordSet(unitRecordSet,
                                (DeltaRecordSet) newData_.value);
                    }
                }
                // Copying back fills WAREH_ID and the code and name with the stored unit values,
                // including an id assigned by sysUnitHome.add.
                unitRecordSet.getRecord(0).copyTo(criterion.getNewRecord(0), transMap);
                
                BigDecimal templetWarehId = null;
                NamedStatement stmt = new NamedStatement(TxUnit
                        .getConnection());
                SysParameterHome configWaiter = WaiterFactory
                        .getWaiter(SysParameterHome.class);
                String templetCode = configWaiter.getValue("TEMPLET_WAREHOUSE_CODE");
                // An empty TEMPLET_WAREHOUSE_CODE means no template. An unknown code also leaves
                // templetWarehId null.
                if (templetCode.length() > 0) {
                    // Only the first matching WAREH row is used. stmt is reused for the mode
                    // copies further down and closed only after the download data has been read.
                    stmt.prepare("SELECT A.WAREH_ID FROM WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID) "
                            + " WHERE B.UNIT_CODE = :UNIT_CODE");
                    stmt.setString("UNIT_CODE", templetCode);
                    ResultSet result = stmt.executeQuery();
                    if (result.next())
                        templetWarehId = result.getBigDecimal("WAREH_ID");
                    result.close();
                }
                // Fill empty fields from the template warehouse
                Record templetRecord = null;
                if (templetWarehId != null) {
                    // The template is read through the WarehouseHome waiter, so it passes the same
                    // filters as get. A template marked deleted is not returned as a warehouse,
                    // although get's company fallback may still answer for its id. If get throws,
                    // the exception ends the add through the outer catch.
                    WarehouseHome warehouseWaiter = WaiterFactory
                            .getWaiter(WarehouseHome.class);
                    VariantHolder tdat = new VariantHolder();
                    tdat.value = new RecordSet();
                    if (warehouseWaiter.get(templetWarehId, tdat,
                            errorHolder))
                        templetRecord = ((RecordSet) tdat.value).getRecord(0); 
                    if (templetRecord != null)         
                        for (int i = 0; i < templetRecord.fieldCount(); i++) {
                            // Fields are walked by position in the template's record format, and
                            // each name is then looked up in the new record. A name the new record
                            // lacks gives a null field and is skipped.
                            String fieldName = templetRecord
                                    .getFormat().getFields().get(i).getName();
                            // Identity, owner, operator, time and control fields are never taken
                            // from the template. Other fields are copied only where the new record
                            // is null.
                            if (!fieldName.equals("WAREH_ID")
                            		&& !fieldName.equals("WAREH_CODE")
                            		&& !fieldName.equals("WAREH_NUM")
                            		&& !fieldName.equals("WAREH_NAME")
                            		&& !fieldName.equals("OWNER_ID")
                            		&& !fieldName.equals("OWNER_CODE")
                            		&& !fieldName.equals("OPR_ID")
                            		&& !fieldName.equals("OPR_CODE")
                            		&& !fieldName.equals("OPR_NAME")
                            		&& !fieldName.equals("UPD_TIME")
                            		&& !fieldName.equals("FSCL_DATE")
                            		&& !fieldName.equals("CTRL_UNIT_ID")
                            		&& !fieldName.equals("CTRL_UNIT_CODE")
                            		&& !fieldName.equals("CTRL_UNIT_NAME")) {
                                RecordField field = criterion.getNewRecord(0)
                                        .getField(fieldName);
                                // Only null fields take the template value, so anything the caller
                                // sent wins. Fields stamped later, such as FSCL_UNIT_ID, are
                                // overwritten regardless.
                                if (field != null && field.isNull())
                                    field.copyFrom(templetRecord.getField(fieldName));
                            }
                        }
                }
                
                // Flags still empty take the system parameter when it is set; otherwise they get a
                // fixed default ("T" for stock and UID, "F" for the other stock kinds).
                if (criterion.getNewRecord(0).getField("STK_ADOPTED")
                        .getString().length() == 0) {
                    // These defaults run after the template copy, so precedence goes caller value,
                    // template value, parameter, fixed fallback. Example: STK_ADOPTED empty in
                    // both the record and the template, with WAREHOUSE_DEFAULT_STOCK_ADOPTED
                    // empty, gives "T"; with the parameter set to "F" it gives "F".
                    String parmValue = configWaiter
                            .getValue("WAREHOUSE_DEFAULT_STOCK_ADOPTED");
                    criterion.getNewRecord(0).getField("STK_ADOPTED")
                            .setString(
                                    parmValue.length() == 0 ? "T"
                                            : parmValue);                    
                }

                if (criterion.getNewRecord(0).getField("UID_ADOPTED")
                        .getString().length() == 0) {
                    String parmValue = configWaiter
                            .getValue("WAREHOUSE_DEFAULT_UID_ADOPTED");
                    criterion.getNewRecord(0).getField("UID_ADOPTED")
                            .setString(
                                    parmValue.length() == 0 ? "T"
                                            : parmValue);                    
                }
                // The five *_UID_REQD flags (ACPT, PA, PICK, RCK and BOX) have no parameter, and
                // each empty one becomes "F".
                if (criterion.getNewRecord(0).getField("ACPT_UID_REQD").getString().length() == 0) {
                	criterion.getNewRecord(0).getField("ACPT_UID_REQD").setString("F");
                }
                
                if (criterion.getNewRecord(0).getField("PA_UID_REQD").getString().length() == 0) {
                	criterion.getNewRecord(0).getField("PA_UID_REQD").setString("F");
                }

                if (criterion.getNewRecord(0).getField("PICK_UID_REQD").getString().length() == 0) {
                	criterion.getNewRecord(0).getField("PICK_UID_REQD").setString("F");
                }
                
                if (criterion.getNewRecord(0).getField("RCK_UID_REQD").getString().length() == 0) {
                	criterion.getNewRecord(0).getField("RCK_UID_REQD").setString("F");
                }
                
                if (criterion.getNewRecord(0).getField("BOX_UID_REQD").getString().length() == 0) {
                	criterion.getNewRecord(0).getField("BOX_UID_REQD").setString("F");
                }
                
                if (criterion.getNewRecord(0).getField("AST_ADOPTED")
                        .getString().length() == 0) {
                    String parmValue = configWaiter
                            .getValue("WAREHOUSE_DEFAULT_ASSORTED_STOCK_ADOPTED");
                    criterion.getNewRecord(0).getField("AST_ADOPTED")
                            .setString(
                                    parmValue.length() == 0 ? "F"
                                            : parmValue);
                }
                
                if (criterion.getNewRecord(0).getField("BST_ADOPTED")
                        .getString().length() == 0) {
                    String parmValue = configWaiter
                            .getValue("WAREHOUSE_DEFAULT_BOXED_STOCK_ADOPTED");
                    criterion.getNewRecord(0).getField("BST_ADOPTED")
                            .setString(
                                    parmValue.length() == 0 ? "F"
                                            : parmValue);                    
                }
                
                if (criterion.getNewRecord(0).getField("LOC_ADOPTED")
                        .getString().length() == 0) {
                    String parmValue = configWaiter
                            .getValue("WAREHOUSE_DEFAULT_LOCATION_ADOPTED");
                    criterion.getNewRecord(0).getField("LOC_ADOPTED")
                            .setString(
                                    parmValue.length() == 0 ? "F"
                                            : parmValue);                    
                }
                
                // CLN_AREA_ADOPTED and CLN_RCK_REQD take no parameter and default to "F".
                if (criterion.getNewRecord(0).getField("CLN_AREA_ADOPTED")
                        .getString().length() == 0) {
                    criterion.getNewRecord(0).getField("CLN_AREA_ADOPTED")
                            .setString("F");                    
                }
                
                if (criterion.getNewRecord(0).getField("CLN_RCK_REQD")
                        .getString().length() == 0) {
                    criterion.getNewRecord(0).getField("CLN_RCK_REQD")
                            .setString("F");                    
                }
                
                // Example: an empty NEG_STK becomes "T" when
                // WAREHOUSE_DEFAULT_NEGATIVE_STOCK_ALLOWED is "T", and "F" when that parameter is
                // empty. NEG_LOC_STK follows the same rule with its own parameter, while NEG_ATK
                // and NEG_LOC_ATK always default to "T".
                if (criterion.getNewRecord(0).getField("NEG_STK")
                        .getString().length() == 0) {
                    String parmValue = configWaiter
                    .getValue("WAREHOUSE_DEFAULT_NEGATIVE_STOCK_ALLOWED");
                    criterion.getNewRecord(0).getField("NEG_STK")
                            .setString(parmValue.length() == 0 ? "F" : parmValue);                    
                }
                
                if (criterion.getNewRecord(0).getField("NEG_ATK")
                        .getString().length() == 0) {
                    criterion.getNewRecord(0).getField("NEG_ATK")
                            .setString("T");                    
                }
                
                if (criterion.getNewRecord(0).getField("NEG_LOC_STK")
                        .getString().length() == 0) {
                    String parmValue = configWaiter
                    .getValue("WAREHOUSE_DEFAULT_NEGATIVE_LOCATION_STOCK_ALLOWED");
                    criterion.getNewRecord(0).getField("NEG_LOC_STK")
                            .setString(parmValue.length() == 0 ? "F" : parmValue);                    
                }
                
                if (criterion.getNewRecord(0).getField("NEG_LOC_ATK")
                        .getString().length() == 0) {
                    criterion.getNewRecord(0).getField("NEG_LOC_ATK")
                            .setString("T");                    
                }
                
                // A null cost group becomes Global.GLOBAL_ID.
                if (criterion.getNewRecord(0).getField("COST_GRP_ID").isNull())
                    criterion.getNewRecord(0).getField("COST_GRP_ID").setNumber(Global.GLOBAL_ID);
                
                // The owner company must exist under the session owner id. Its record gives the
                // fiscal unit, and a missing company stops the add with CompanyHome's message.
                CompanyHome companyHome = WaiterFactory.getWaiter(CompanyHome.class);
                VariantHolder compHolder = new VariantHolder();
                compHolder.value = new RecordSet();
                if (!companyHome.get(ownerId, compHolder, errorHolder))
                    throw new Exception(errorHolder.value);
                // The fiscal unit is the owner company's own fiscal unit, or the company itself
                // when it has none.
                if (!((RecordSet)compHolder.value).getRecord(0).getField("FSCL_UNIT_ID").isNull())
                	criterion.getNewRecord(0).getField("FSCL_UNIT_ID").setNumber(((RecordSet)compHolder.value).getRecord(0).getField("FSCL_UNIT_ID").getNumber());
                else
                	criterion.getNewRecord(0).getField("FSCL_UNIT_ID").setNumber(((RecordSet)compHolder.value).getRecord(0).getField("COMPANY_ID").getNumber());
                
                // OWNER_ID, OPR_ID, OPR_CODE, OPR_NAME and UPD_TIME are set unconditionally from
                // the session and SysInformationHome.now(). Values sent by the caller for these
                // fields therefore never reach WAREH.
                criterion.getNewRecord(0).getField("OWNER_ID").setNumber(ownerId);
                
                criterion.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
                criterion.getNewRecord(0).getField("OPR_CODE").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
                criterion.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
                criterion.getNewRecord(0).getField("UPD_TIME").setTimestamp(
						sysInformationHome.now());
                // The WAREH row is written through ResolveHelper with the warehouse id from
                // newKey, and with the same "D" mark in WAREH_STATUS that modify and remove use.
                resolveHelper.table = "WAREH";
                resolveHelper.option = 1;
                HashMap foreignKeyValues = new HashMap();
                foreignKeyValues.put("WAREH_ID", newKey.value);
                resolveHelper.foreignKeyValues = foreignKeyValues;
                
                HashMap deletedMarks = new HashMap();
            	deletedMarks.put("WAREH_STATUS", "D");
                resolveHelper.deletedMarks = deletedMarks;
                
                boolean insertSysUnitOWN = false;
                SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
                VariantHolder resultData_ = new VariantHolder();
                resultData_.value = new RecordSet();
                // The unit may hold at most one owner link, and only the current owner's. That
                // link is renumbered; without it a new link is added. Any other link fails the
                // add.
                if (!sysUnitOwnerHome.list((BigDecimal)newKey.value, resultData_, errorHolder))
                	throw new Exception(errorHolder.value);
                // recordSet lists every owner link of the unit, whatever owner made it, and the
                // loop stops at the first link of the current owner.
                RecordSet recordSet = (RecordSet)resultData_.value;
                for (int i = 0; i < recordSet.recordCount(); i++)
                	if (recordSet.getRecord(i).getField("OWNER_ID").getNumber().equals(ownerId)){
                    	insertSysUnitOWN = true;
                    	break;
                    }
                // Examples: no links gives a new link. Only the current owner's link gives a
                // renumbering with WAREH_NUM. The current owner's link plus another one, or only
                // another owner's link, fails with MSG_WAREH_CAN_NOT_HAS_MORE_THAN_ONE_OWNER.
                if ((insertSysUnitOWN && recordSet.recordCount() > 1) || (!insertSysUnitOWN && recordSet.recordCount() >= 1))
                	throw new Exception(resources.getString("MSG_WAREH_CAN_NOT_HAS_MORE_THAN_ONE_OWNER"));
                if (insertSysUnitOWN) {
                	if(!sysUnitOwnerHome.setNumber((BigDecimal) newKey.value, ownerId, criterion.getNewRecord(0).getField("WAREH_NUM").getString(), errorHolder))
                		throw new Exception(errorHolder.value);
                } else {
                	// A new link stores WAREH_NUM as this owner's number for the unit. get and
                	// list read it back through K.UNIT_NUM.
                	sysUnitOwnerHome.add((BigDecimal) newKey.value, ownerId, criterion.getNewRecord(0).getField("WAREH_NUM").getString());
                }
                
                // The unit is classified "WH" under the owner and "SW" under the fiscal unit.
                sysUnitTypeHome.add((BigDecimal) newKey.value, ownerId,"WH");
                // The "SW" entry uses the FSCL_UNIT_ID set above from the owner company. That is
                // the company itself when it has no fiscal unit, so both calls can name the same
                // unit.
                sysUnitTypeHome.add((BigDecimal) newKey.value, criterion.getNewRecord(0).getField("FSCL_UNIT_ID").getNumber(),"SW");
                
                // save writes new record 0 of criterion to WAREH, including the WAREH_ID copied
                // back from the unit record.
                resolveHelper.save(criterion);

                // Copy the delivery and receiving modes of the template warehouse
                if (templetWarehId != null) {
                    BigDecimal warehId = (BigDecimal) newKey.value;
                    // Both halves of the UNION read WAREH_DMODE for the new id. Template modes are
                    // copied only when the new warehouse has no delivery modes yet.
                    stmt.prepare("SELECT WAREH_ID FROM WAREH_DMODE WHERE WAREH_ID = :WAREH_ID_1 "
                                    + "UNION SELECT WAREH_ID FROM WAREH_DMODE WHERE WAREH_ID = :WAREH_ID_2");
                    stmt.setBigDecimal("WAREH_ID_1", warehId);
                    stmt.setBigDecimal("WAREH_ID_2", warehId);
                    ResultSet result = stmt.executeQuery();
                    boolean cloned = result.next();
                    result.close();

                    if (!cloned) {
                        // The template rows are loaded fully into a record set first, because stmt
                        // is then re-prepared for the INSERT and can no longer serve the query.
                        stmt.prepare("SELECT * FROM WAREH_RMODE WHERE WAREH_ID = :WAREH_ID");
                        stmt.setBigDecimal("WAREH_ID", templetWarehId);

                        RecordSet rec = new RecordSet();
                        RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                rec);
                        stmt
                                .prepare("INSERT INTO WAREH_RMODE "
                                        + "(WAREH_ID, RCV_MODE, AUTO_EXEC, BOX_REQD, BOX_SCHD, ACPT_REQD, PA_REQD, "
                                        + "DIFF_MTRD, DIFF_CTRL, MNL_RWD, INST_STL, FIXED_UNIT_PRICE, DELIV_UNIT_REQD, "
                                        + "DELIV_WAREH_REQD) VALUES "
                                        + "(:WAREH_ID, :RCV_MODE, :AUTO_EXEC, :BOX_REQD, :BOX_SCHD, :ACPT_REQD, :PA_REQD, "
                                        + ":DIFF_MTRD, :DIFF_CTRL, :MNL_RWD, :INST_STL, :FIXED_UNIT_PRICE, :DELIV_UNIT_REQD, "
                                        + ":DELIV_WAREH_REQD)");
                        Record trec = null;
                        // Each template receiving-mode row becomes one row for the new warehouse.
                        // WAREH_ID is replaced by newKey.value, and the other thirteen columns are
                        // copied as strings.
                        for (int i = 0; i < rec.recordCount(); i++) {
                            trec = rec.getRecord(i);
                            stmt.setBigDecimal("WAREH_ID",
                                    (BigDecimal) newKey.value);
                            stmt.setString("RCV_MODE", trec
                                    .getField("RCV_MODE").getString());
                            stmt.setString("AUTO_EXEC", trec.getField(
                                    "AUTO_EXEC").getString());
                            stmt.setString("BOX_REQD", trec.getField(
                                    "BOX_REQD").getString());
                            stmt.setString("BOX_SCHD", trec.getField(
                                    "BOX_SCHD").getString());
                            stmt.setString("ACPT_REQD", trec.getField(
                                    "ACPT_REQD").getString());
                            stmt.setString("PA_REQD", trec.getField("PA_REQD")
                                    .getString());
                            stmt.setString("DIFF_MTRD", trec.getField(
                                    "DIFF_MTRD").getString());
                            stmt.setString("DIFF_CTRL", trec.getField(
                                    "DIFF_CTRL").getString());
                            stmt.setString("MNL_RWD", trec.getField("MNL_RWD")
                                    .getString());
                            stmt.setString("INST_STL", trec.getField(
                                    "INST_STL").getString());
                            stmt.setString("FIXED_UNIT_PRICE", trec.getField(
                                    "FIXED_UNIT_PRICE").getString());
                            stmt.setString("DELIV_UNIT_REQD", trec.getField(
                                    "DELIV_UNIT_REQD").getString());
                            stmt.setString("DELIV_WAREH_REQD", trec.getField(
                                    "DELIV_WAREH_REQD").getString());
                            stmt.executeUpdate();
                        }

                        // Delivery modes are copied the same way: the template rows are loaded
                        // into a fresh record set first, then thirteen columns are copied as
                        // strings and WAREH_ID is replaced.
                        stmt.prepare("SELECT * FROM WAREH_DMODE WHERE WAREH_ID = :WAREH_ID");
                        stmt.setBigDecimal("WAREH_ID", templetWarehId);

                        rec = new RecordSet();
                        RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                rec);
                        stmt
                                .prepare("INSERT INTO WAREH_DMODE "
                                        + "(WAREH_ID, DELIV_MODE, AUTO_EXEC, PICK_REQD, RCK_REQD, "
                                        + "BOX_REQD, BOX_SCHD, DIFF_MTRD, DIFF_CTRL, MNL_RWD, "
                                        + "INST_STL, FIXED_UNIT_PRICE, RCV_UNIT_REQD, RCV_WAREH_REQD) VALUES "
                                        + "(:WAREH_ID, :DELIV_MODE, :AUTO_EXEC, :PICK_REQD, :RCK_REQD, "
                                        + ":BOX_REQD, :BOX_SCHD, :DIFF_MTRD, :DIFF_CTRL, :MNL_RWD, "
                                        + ":INST_STL, :FIXED_UNIT_PRICE, :RCV_UNIT_REQD, :RCV_WAREH_REQD)");
                        for (int i = 0; i < rec.recordCount(); i++) {
                            trec = rec.getRecord(i);
                            stmt.setBigDecimal("WAREH_ID",
                                    (BigDecimal) newKey.value);
                            stmt.setString("DELIV_MODE", trec.getField(
                                    "DELIV_MODE").getString());
                            stmt.setString("AUTO_EXEC", trec.getField(
                                    "AUTO_EXEC").getString());
                            stmt.setString("PICK_REQD", trec.getField(
                                    "PICK_REQD").getString());
                            stmt.setString("RCK_REQD", trec.getField(
                                    "RCK_REQD").getString());
                            stmt.setString("BOX_REQD", trec.getField(
                                    "BOX_REQD").getString());
                            stmt.setString("BOX_SCHD", trec.getField(
                                    "BOX_SCHD").getString());
                            stmt.setString("DIFF_MTRD", trec.getField(
                                    "DIFF_MTRD").getString());
                            stmt.setString("DIFF_CTRL", trec.getField(
                                    "DIFF_CTRL").getString());
                            stmt.setString("MNL_RWD", trec.getField("MNL_RWD")
                                    .getString());
                            stmt.setString("INST_STL", trec.getField(
                                    "INST_STL").getString());
                            stmt.setString("FIXED_UNIT_PRICE", trec.getField(
                                    "FIXED_UNIT_PRICE").getString());
                            stmt.setString("RCV_UNIT_REQD", trec.getField(
                                    "RCV_UNIT_REQD").getString());
                            stmt.setString("RCV_WAREH_REQD", trec.getField(
                                    "RCV_WAREH_REQD").getString());

                            stmt.executeUpdate();
                        }
                    }
                }                
    
                // newData gets the completed record as a delta, so the caller sees the id,
                // defaults, template values and stamps chosen here. A null newData skips this
                // step.
                if (newData != null) {
                    DeltaRecordSet data_ = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(criterion, data_);
                    newData.value = data_;
                }
                // The download registration takes WAREH_ID, OWNER_ID and WAREH_NUM from the
                // completed record, after all stamps and defaults.
                BigDecimal warehId = criterion.getNewRecord(0).getField(
						"WAREH_ID").getNumber();
				BigDecimal unitId = criterion.getNewRecord(0).getField(
						"OWNER_ID").getNumber();
				String unitNum = criterion.getNewRecord(0).getField(
						"WAREH_NUM").getString();
				
				stmt.close();
				
				SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
						.getWaiter(SysDataExchangePlugInHome.class);
				SysDownloadControlHome sysDownloadControlHome = WaiterFactory
						.getWaiter(SysDownloadControlHome.class);
				// The download control entry gets the unit map of the new warehouse, the owner,
				// and WAREH_NUM twice. modify and remove make the same call, so every change to a
				// warehouse is registered the same way.
				sysDownloadControlHome.register(sysDataExchangePlugInHome
						.getUnitMap(warehId), unitId,
						"WAREHOUSE", unitNum, unitNum,
						"O");
            }
            finally {
                // Revoked only if granted in this call, so an outer passkey remains.
                if (!pkGrantedLocal)
                    paWaiter.revokePasskey();
            }

            // Hooks registered for ".add" run after the passkey is revoked and receive the new
            // key.
            WedgeManager.run(WarehouseWaiter.class.getName() + ".add", newKey.value);
							
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,errorHolder);
			// On any failure the whole transaction is marked for rollback, including unit, owner
			// and type changes already made.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Changes the warehouse with id key from new record 0 of data. The unit behind it is reloaded
	 * and merged with the new code and name, and it is saved when it changed and the current owner
	 * controls it. The merged values are copied back and operator and time are stamped. A changed
	 * WAREH_NUM renumbers the owner link. The WAREH row is then saved without OWNER_ID,
	 * FSCL_UNIT_ID, COST_GRP_ID or the five *_ADOPTED flags, followed by the download registration
	 * and the .modify hooks.
	 */
	public boolean modify(Object key, Object data,
			VariantHolder<Object> newKey, VariantHolder<Object> newData,VariantHolder<String> errorHolder) {
		try {
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
		    
			DeltaRecordSet criterion = (DeltaRecordSet) data;
			
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			SysUserPaHome paWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The right is checked against Global.UNKNOWN_ID, not the warehouse id, and before the
			// passkey is granted, so the passkey never stands in for WAREHOUSE_MODIFY.
			if (!paWaiter.validate(null, "WAREHOUSE_MODIFY", Global.UNKNOWN_ID, errorHolder))
			    throw new Exception(errorHolder.value);
			newKey.value = key;
			// pkGrantedLocal is read before granting, so the finally block revokes only a passkey
			// granted by this call. The passkey covers the unit and owner-link calls and is gone
			// before the WAREH save.
			boolean pkGrantedLocal = paWaiter.hasPasskey();
			try {
                paWaiter.grantPasskey();

                SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
                VariantHolder holder = new VariantHolder();
                holder.value = new RecordSet();
                // A key that names no unit stops the modify here with SysUnitHome's message.
                if (!sysUnitHome.get(key, holder, errorHolder))
                    throw new Exception(errorHolder.value);
                HashMap map = new HashMap();
                   
                map.clear();
                map.put("UNIT_ID", "WAREH_ID");
                map.put("UNIT_CODE", "WAREH_CODE");
                map.put("UNIT_NAME", "WAREH_NAME");
                RecordSet recordSet = (RecordSet)holder.value;
                // The map copies WAREH_ID, WAREH_CODE and WAREH_NAME from the warehouse record
                // into UNIT_ID, UNIT_CODE and UNIT_NAME of the loaded unit.
                recordSet.getRecord(0).copyFrom(criterion.getNewRecord(0), map);
                
                DeltaRecordSet delta_ = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(recordSet, delta_);
                // Unit fields are written back only when they changed and the unit is controlled
                // by the current owner.
                if (delta_.recordCount() == 1
                        && recordSet.getRecord(0).getField("CTRL_UNIT_ID").getNumber()
                                .equals(ownerId)){
                    // Example: a renamed warehouse whose unit has CTRL_UNIT_ID equal to the
                    // session owner gets its unit renamed in SYS_UNIT. A unit controlled by
                    // another owner is not written.
                    VariantHolder holder_ = new VariantHolder();
                    holder_.value = new DeltaRecordSet();
                    if (!sysUnitHome.modify(key, delta_, newKey, holder_, errorHolder))
                        throw new Exception(errorHolder.value);
                    RecordSetHelper.backfillFromDeltaRecordSet(recordSet, (DeltaRecordSet) holder_.value);
                }
                
                // copyTo writes UNIT_ID, UNIT_CODE and UNIT_NAME back into WAREH_ID, WAREH_CODE
                // and WAREH_NAME, including any values the backfill took from SysUnitHome.modify.
                recordSet.getRecord(0).copyTo(criterion.getNewRecord(0), map);
				// The operator fields and UPD_TIME are stamped from the session and
				// SysInformationHome on every modify, so the caller cannot choose them.
				criterion.getNewRecord(0).getField("OPR_ID").setNumber(
						(BigDecimal) WaiterFactory.getSession().getContext()
								.getTopic("USER_ID"));
				criterion.getNewRecord(0).getField("OPR_CODE").setString(
						(String) WaiterFactory.getSession().getContext().getTopic(
								"USER_CODE"));
				criterion.getNewRecord(0).getField("OPR_NAME").setString(
						(String) WaiterFactory.getSession().getContext().getTopic(
								"USER_NAME"));
				criterion.getNewRecord(0).getField("UPD_TIME").setTimestamp(
						sysInformationHome.now());
				
                // The owner link is renumbered only when WAREH_NUM actually changed.
                if (!criterion.getNewRecord(0).getField("WAREH_NUM").getString().equals(criterion.getOldRecord(0).getField("WAREH_NUM").getString())) {
                	// The numbers are compared as stored strings. Example: old "01" and new "1"
                	// count as a change and renumber the link, while an unchanged number leaves
                	// SysUnitOwnerHome untouched.
                	SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
                	if (!sysUnitOwnerHome.setNumber((BigDecimal)key, ownerId, criterion.getNewRecord(0).getField("WAREH_NUM").getString(), errorHolder))
                		throw new Exception(errorHolder.value);
                }
				
			}
			finally {
                if (!pkGrantedLocal)
                    paWaiter.revokePasskey();
			}
			resolveHelper.table = "WAREH";
            resolveHelper.option = 1;
            // Stock, UID and other flags are switched only through the enable methods.
            resolveHelper.omitFields = new String[] { "FSCL_UNIT_ID","COST_GRP_ID","STK_ADOPTED", "UID_ADOPTED", "AST_ADOPTED", "BST_ADOPTED", "LOC_ADOPTED"};
            HashMap deletedMarks = new HashMap();
            deletedMarks.put("WAREH_STATUS", "D");
            resolveHelper.deletedMarks = deletedMarks;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("WAREH_ID", newKey.value);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            // OWNER_ID is excluded so a modify cannot move the warehouse to another owner.
            resolveHelper.omitFields = new String[] {"OWNER_ID", "FSCL_UNIT_ID","COST_GRP_ID","STK_ADOPTED", "UID_ADOPTED", "AST_ADOPTED", "BST_ADOPTED", "LOC_ADOPTED"};
            // save runs after the passkey has been revoked. The unit and owner-link changes above
            // are already made, and a failure here rolls them back through the catch.
            resolveHelper.save(criterion);

			// newData returns the record as saved by this call, stamps included. A null newData
			// skips this step.
			if (newData != null) {
				DeltaRecordSet data_ = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(criterion, data_);
				newData.value = data_;
			}
			BigDecimal warehId = criterion.getNewRecord(0).getField(
					"WAREH_ID").getNumber();
			BigDecimal unitId = criterion.getNewRecord(0).getField(
					"OWNER_ID").getNumber();
			String unitNum = criterion.getNewRecord(0).getField(
					"WAREH_NUM").getString();
			SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome sysDownloadControlHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			// The registration uses WAREH_NUM from the new record, so after a renumbering the new
			// number is sent.
			sysDownloadControlHome.register(sysDataExchangePlugInHome
					.getUnitMap(warehId), unitId,
					"WAREHOUSE", unitNum, unitNum,
					"O");

            // Hooks registered for ".modify" run after saving and receive the original key.
            WedgeManager.run(WarehouseWaiter.class.getName() + ".modify", key);
							
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes the warehouse whose BigDecimal id is key, in a fixed order. It checks the right,
	 * then reads the stock flag, owner and fiscal unit from WAREH. It dismisses the warehouse from
	 * a separate fiscal unit and switches stock off. It removes the "SW" and "WH" entries and
	 * refuses while an "SH" entry remains. It marks WAREH deleted along with its mode rows and
	 * drops the owner link when nothing else is left. Finally it registers the download and writes
	 * an audit entry.
	 */
	public boolean remove(Object key,VariantHolder<String> errorHolder) {
		try {
            SysUserPaHome paWaiter = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!paWaiter.validate(null, "WAREHOUSE_DELETE", Global.UNKNOWN_ID,
                    errorHolder))
                throw new Exception(errorHolder.value);
            BigDecimal warehId = (BigDecimal)key;
            boolean stkAdopted = false;
            BigDecimal ownerId = null, fsclUnitId = null;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt
                    .prepare("SELECT A.STK_ADOPTED, A.OWNER_ID, A.FSCL_UNIT_ID FROM WAREH A "
                            + "WHERE A.WAREH_ID = :WAREH_ID");
            stmt.setBigDecimal("WAREH_ID", warehId);
            ResultSet result = stmt.executeQuery();
            // A key with no WAREH row leaves stkAdopted false and both ids null, so the stock
            // switch-off and the fiscal steps are skipped.
            if (result.next()) {
                stkAdopted = BoolStr.getBoolean(result
                        .getString("STK_ADOPTED"));
                ownerId = result.getBigDecimal("OWNER_ID");
                fsclUnitId = result.getBigDecimal("FSCL_UNIT_ID");
            }
            result.close();
            
            // Dismiss the warehouse from its fiscal unit, acting as that unit
            BigDecimal curOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // The fiscal unit is dismissed only when it differs from the owner, because the
            // fiscal-warehouse link exists only in that case. ownerId is read from the WAREH row,
            // so a key with no row leaves ownerId null and fsclUnitId null, and this test is
            // skipped.
            if (fsclUnitId != null && ownerId.compareTo(fsclUnitId) != 0) {
                // Example: owner 5 with FSCL_UNIT_ID 5 skips the dismissal. Owner 5 with
                // FSCL_UNIT_ID 8 calls dismiss while OWNER_ID is 8, then restores the session
                // owner saved in curOwnerId.
                FiscalWarehouseHome fWarehWaiter = WaiterFactory.getWaiter(FiscalWarehouseHome.class);
                try {
                    // dismiss works under the session's current owner, so OWNER_ID is switched to
                    // the fiscal unit for the call. The finally block restores the caller's owner
                    // even when dismiss throws. Without that, the rest of the session would run
                    // under the wrong owner.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", fsclUnitId);
                    if (!fWarehWaiter.dismiss(warehId, errorHolder))
                        throw new Exception(errorHolder.value);
                }
                finally {
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", curOwnerId);
                }
            }
            
            // Stock is switched off before the unit classifications and the row are removed.
            // enableStock(false) refuses a non-empty warehouse, so a warehouse holding stock
            // cannot be deleted; the error message comes back through errorHolder.
            if (stkAdopted && !enableStock(key, false, errorHolder))
                throw new Exception(errorHolder.value);
            
                
            // add created the "SW" entry under the fiscal unit, so it is removed under the same
            // id, and only when a fiscal unit was read.
            SysUnitTypeHome sysUnitTypeHome = WaiterFactory.getWaiter(SysUnitTypeHome.class);
            if (fsclUnitId != null)
                sysUnitTypeHome.remove((BigDecimal)key, fsclUnitId, "SW");
            // The "WH" entry is removed under the owner read from WAREH, which can differ from the
            // session owner.
            sysUnitTypeHome.remove((BigDecimal)key, ownerId, "WH");
            VariantHolder holder = new VariantHolder();
            holder.value = new RecordSet();
            // After removing this owner's "WH" classification, the remaining classifications are
            // listed. Any "SH" entry blocks the delete. The exception makes the transaction roll
            // back, which also undoes the removals just made.
            if (!sysUnitTypeHome.list((BigDecimal) key, ownerId, holder, errorHolder))
                throw new Exception(errorHolder.value);
            RecordSet recordSet = (RecordSet)holder.value;
            for (int i = 0; i < recordSet.recordCount(); i++){
                // Example: a unit still holding "SH" under this owner fails with
                // MSG_WAREH_CAN_NOT_BE_DELETED_WHEN_IS_SHOP. A unit whose only entry was "WH"
                // gives an empty list and continues.
                if (recordSet.getRecord(i).getField("UNIT_TYPE").getString().equals("SH"))
                    throw new Exception(resources.getString("MSG_WAREH_CAN_NOT_BE_DELETED_WHEN_IS_SHOP"));
            }
            
            ResolveHelper resolveHelper = new ResolveHelper();
        	resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "WAREH";
			// Child tables are named so removeByKey also handles the delivery and receiving mode
			// rows for this warehouse. deletedMarks turns the WAREH delete into WAREH_STATUS =
			// "D", which get and list then filter out.
			resolveHelper.childTables = new String[] {"WAREH_DMODE",
							"WAREH_RMODE"};
			
			HashMap deletedMarks = new HashMap();
	    	deletedMarks.put("WAREH_STATUS", "D");
	        resolveHelper.deletedMarks = deletedMarks;
	                    
            // removeByKey runs only after every check has passed, so a refused delete reaches the
            // rollback without having touched WAREH.
            resolveHelper.removeByKey(key);
            
            // The owner numbering link is removed only when the unit has no other classification
            // left under this owner. A unit still classified some other way keeps its number.
            if(recordSet.recordCount()==0){
            	SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
            	sysUnitOwnerHome.remove((BigDecimal)key, ownerId);
            }
            
			// The number is read after removeByKey, so it must still be available from the owner
			// link. When that link was removed just above, the result depends on
			// SysUnitOwnerHome.getNumber; it is passed as is to the download register and the
			// audit.
			String warehNum = WaiterFactory.getWaiter(SysUnitOwnerHome.class).getNumber(
					warehId, ownerId);

			stmt.close();
			SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome sysDownloadControlHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			// Registration and audit use the ownerId read from WAREH, not the session owner. The
			// audit arguments are the session's OWNER_CODE and the warehouse number read above.
			sysDownloadControlHome.register(sysDataExchangePlugInHome
					.getUnitMap(warehId), ownerId,
					"WAREHOUSE", warehNum, warehNum,
					"O");

            Object[] args_ = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),warehNum};
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            sysAuditHome.audit((BigDecimal)key,"WAREHOUSE_MONITOR_DELETE",args_);            
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Switches stock keeping for the warehouse in key. Disabling needs the flag at "T" and a fully
	 * empty warehouse; it switches UID off first, then deletes the twelve warehouse and location
	 * balance and progress tables. Enabling needs the flag at "F"; it releases stock held for this
	 * warehouse through a delivery or receipt note, then zeroes the owner's remaining STB balance
	 * through a stock adjustment note. Only then is STK_ADOPTED written and an audit entry made,
	 * and any failure rolls all of it back.
	 */
	public boolean enableStock(Object key, boolean enable, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
            SysUserPaHome paWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Unlike add and modify, the right is checked against this warehouse's id. remove
            // reaches this method after its own WAREHOUSE_DELETE check, so both rights apply
            // there.
            if (!paWaiter.validate(null, "WAREHOUSE_MODIFY", (BigDecimal)key, errorHolder))
                throw new Exception(errorHolder.value);
            
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            BigDecimal warehId = (BigDecimal)key;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Checks the current state without changing it
            stmt.prepare("UPDATE WAREH SET STK_ADOPTED = STK_ADOPTED "
                            + "WHERE WAREH_ID = :WAREH_ID AND STK_ADOPTED = :STK_ADOPTED");
            // The expected current state is the opposite of the requested one: enabling needs "F"
            // now, disabling needs "T" now.
            stmt.setString("STK_ADOPTED", enable ? "F" : "T");
            stmt.setBigDecimal("WAREH_ID", warehId);
			// Zero matched rows means the warehouse is missing or already in the requested state.
			// Example: enableStock(id, true) on a warehouse whose STK_ADOPTED is "T" fails with
			// MSG_FAILED_TO_ENABLE_STOCK before anything is changed.
			if (stmt.executeUpdate() != 1)
				throw new Exception(resources.getString(enable ? "MSG_FAILED_TO_ENABLE_STOCK" : "MSG_FAILED_TO_DISABLE_STOCK"));
			
			if (!enable) {
                // isEmpty and enableUID are called through the WarehouseHome waiter. Both report
                // by returning false with the message in errorHolder, which is rethrown here.
                WarehouseHome warehouseWaiter = WaiterFactory.getWaiter(WarehouseHome.class);
                // Disabling stock requires a fully empty warehouse (full = true checks every
                // quantity column). Only then are the stock tables wiped below.
                if (!warehouseWaiter.isEmpty(key, true, errorHolder))
					throw new Exception(errorHolder.value);
				boolean uidAdopted = false;
                stmt.prepare("SELECT UID_ADOPTED FROM WAREH "
                                + "WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
				ResultSet result = stmt.executeQuery();
				if (result.next())
					uidAdopted = BoolStr.getBoolean(result
							.getString("UID_ADOPTED"));
				// The row exists, because the flag check above matched it, so uidAdopted reflects
				// the stored UID_ADOPTED.
				result.close();
				// UID tracking depends on stock, so it is switched off first; that also resolves
				// the UID conflict records for this warehouse.
				if (uidAdopted) 
                    if (!warehouseWaiter.enableUID(key, false, errorHolder))
						throw new Exception(errorHolder.value);
                 
                // clear WAREH_STK_PG
                stmt.prepare("DELETE FROM WAREH_STK_PG WHERE WAREH_ID = :WAREH_ID");
                // Twelve deletes follow, one each for WAREH_STK, WAREH_AST, WAREH_BST, LOC_STK,
                // LOC_AST and LOC_BST and one each for their _PG tables. Every prepare is followed
                // by its own WAREH_ID binding.
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                
                // clear WAREH_STK
                stmt.prepare("DELETE FROM WAREH_STK WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();

                // clear WAREH_AST_PG
                stmt.prepare("DELETE FROM WAREH_AST_PG WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                // clear WAREH_AST
                stmt.prepare("DELETE FROM WAREH_AST WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                // clear WAREH_BST_PG
                stmt.prepare("DELETE FROM WAREH_BST_PG WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                // clear WAREH_BST
                stmt.prepare("DELETE FROM WAREH_BST WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                // clear LOC_STK_PG
                stmt.prepare("DELETE FROM LOC_STK_PG WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                // clear LOC_STK
                stmt.prepare("DELETE FROM LOC_STK WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                // clear LOC_AST_PG
                stmt.prepare("DELETE FROM LOC_AST_PG WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                // clear LOC_AST
                stmt.prepare("DELETE FROM LOC_AST WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                // clear LOC_BST_PG
                stmt.prepare("DELETE FROM LOC_BST_PG WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                // clear LOC_BST
                stmt.prepare("DELETE FROM LOC_BST WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
            }
			 
            if (enable) {
                // The passkey lets the document waiters below run without the caller holding their
                // own rights. It is revoked in finally only if this call granted it, so an outer
                // grant stays in place.
                boolean pkGrantedLocal = paWaiter.hasPasskey();
                paWaiter.grantPasskey();
                try {  
                    SysParameterHome parameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
                    // The parameter is consulted only when held stock exists, and it is compared
                    // with equals, so only exactly "D" or "R" selects a document.
                    String holder = parameterHome.getValue(
                        "TRANSFER_STOCK_HOLDER");
                    // Stock held for this warehouse is cleared by a delivery or a receipt note
                    RecordSet recordSet = new RecordSet();
                    // Stock booked elsewhere but held for this warehouse (HLDN_WAREH_ID). Debits
                    // ('D') count positive and other entries count negative, and products whose
                    // net is zero are dropped by HAVING. Example: a debit of 5 and a credit of 2
                    // give a held quantity of 3.
                    stmt.prepare(
                        "SELECT B.PROD_ID, SUM($IIF$(A.DR_TYPE = 'D', B.QTY, - B.QTY)) AS QTY "
                        + "FROM STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.HLDN_WAREH_ID = :WAREH_ID AND A.EFFECTIVE = :EFFECTIVE "
                        + "GROUP BY B.PROD_ID HAVING SUM($IIF$(A.DR_TYPE = 'D', B.QTY, - B.QTY)) <> 0");
                    // UNIT_ID binds the session owner, so only that owner's effective STB entries
                    // held for this warehouse are summed.
                    stmt.setBigDecimal("UNIT_ID", ownerId);
                    stmt.setBigDecimal("WAREH_ID", warehId);
                    stmt.setString("EFFECTIVE", "T");
                    ResultSet result = stmt.executeQuery();
                    RecordSetHelper.loadFromResultSet(result, recordSet);
                    
                    // With no held stock, no delivery or receipt note is made and the parameter's
                    // value does not matter.
                    if (recordSet.recordCount() > 0) {
                        VariantHolder docData = new VariantHolder();
                        RecordSet headerData = new RecordSet(), 
                                footerData =  new RecordSet(), 
                                detailData = new RecordSet(), 
                                optionsData = new RecordSet(),
                                resultData_ = null;
                        // TRANSFER_STOCK_HOLDER decides which document releases held stock. "D"
                        // issues a delivery note with negated quantities, "R" issues a receipt
                        // note with the quantities as they are. Any other value, including an
                        // empty one, stops the enable with MSG_STOCK_HOLDEN_CAN_NOT_BE_CLEARED.
                        if (holder.equals("D")) {
                            // getStructure fills the four record sets in the order header, detail,
                            // footer, options; the indexes 0 to 3 below and the delta array rely
                            // on that order.
                            docData.value = new RecordSet[] {
                                    new RecordSet(), new RecordSet(),
                                    new RecordSet(), new RecordSet() };
                            GoodsDeliveryNoteHome gdnWaiter = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
                            if (!gdnWaiter.getStructure(docData, errorHolder))
                                throw new Exception(errorHolder.value);
                            headerData = ((RecordSet[]) docData.value)[0];
                            detailData = ((RecordSet[]) docData.value)[1];
                            footerData = ((RecordSet[]) docData.value)[2];
                            optionsData = ((RecordSet[]) docData.value)[3];
                            
                            Record record_ = headerData.append();
                            record_.getField("UNIT_ID").setNumber(ownerId);
                            record_.getField("WAREH_ID").setNumber(warehId);
                            // The delivery goes from this warehouse back to itself as receiving
                            // unit, so stock is only rebalanced inside the warehouse.
                            record_.getField("RCV_UNIT_ID").setNumber(warehId);
                            record_.getField("DELIV_MODE").setString("OTHR");
                            record_.getField("LOC_ADOPTED").setString("F");
                            record_.getField("PICK_REQD").setString("F");
                            record_.getField("RCK_REQD").setString("F");
                            record_.getField("VEH_REQD").setString("F");
                            record_.getField("CNSN_REQD").setString("F");
                            record_.getField("BXI_ENABLED").setString("F");
                            record_.getField("BOX_REQD").setString("F");
                            record_.getField("BOX_SCHD").setString("F");
                            record_.getField("FSCL_DATE_APTD").setString("F");
                            record_.getField("COST_CHG").setString("F");
                            // The header flags and POST_CTRL "U" are set explicitly. Fields not
                            // named here stay as append created them.
                            record_.getField("POST_CTRL").setString("U");
                            record_.post();
                            
                            for (int i = 0; i < recordSet.recordCount(); i++) {
                                Record record = detailData.append();
                                record.getField("PROD_ID").setNumber(recordSet.getRecord(i).getField("PROD_ID").getNumber());
                                record.getField("LINE_NUM").setNumber(new BigDecimal(i+1));
                                // Prices, tax and value are zero and DISC_RATE is one, so the
                                // lines carry quantity only.
                                record.getField("UNIT_PRICE").setNumber(BigDecimal.ZERO);
                                record.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                                record.getField("FNL_PRICE").setNumber(BigDecimal.ZERO);
                                record.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                                record.getField("TAX").setNumber(BigDecimal.ZERO);
                                // The held sum is positive for a net debit, so it is negated for
                                // the delivery line. Example: a held 3 becomes expected and actual
                                // quantity -3.
                                record.getField("EXPD_QTY").setNumber(recordSet.getRecord(i).getField("QTY").getNumber().negate());
                                record.getField("QTY").setNumber(recordSet.getRecord(i).getField("QTY").getNumber().negate());
                                record.getField("VAL").setNumber(BigDecimal.ZERO);
                                record.post();
                            }
                            // Each record set becomes a delta in the same header, detail, footer,
                            // options order, and the array goes to the note's add as one document.
                            DeltaRecordSet[] deltaData = new DeltaRecordSet[] {
                                    new DeltaRecordSet(), new DeltaRecordSet(),
                                    new DeltaRecordSet(), new DeltaRecordSet() };
                            RecordSetHelper.saveToDeltaRecordSet(headerData, deltaData[0]);
                            RecordSetHelper.saveToDeltaRecordSet(detailData, deltaData[1]);
                            RecordSetHelper.saveToDeltaRecordSet(footerData, deltaData[2]);
                            RecordSetHelper.saveToDeltaRecordSet(optionsData, deltaData[3]);
                            VariantHolder newKey = new VariantHolder();
                            // Add, confirm and deliver run in order; each step needs the key
                            // returned by add. Any failure throws, and the outer catch then marks
                            // the transaction for rollback.
                            if (!gdnWaiter.add(null, deltaData, newKey, new VariantHolder(), errorHolder))
                                throw new Exception(errorHolder.value);
                            // confirm and deliver take the key that add placed in newKey, and
                            // their second argument is passed as null.
                            if (!gdnWaiter.confirm(newKey.value, null, errorHolder))
                                throw new Exception(errorHolder.value);
                            if (!gdnWaiter.deliver(newKey.value, null, errorHolder))
                                throw new Exception(errorHolder.value);
                        }
                        else if (holder.equals("R")) {
                            docData.value = new RecordSet[] {
                                    new RecordSet(), new RecordSet(),
                                    new RecordSet(), new RecordSet() };
                            GoodsReceiptNoteHome grnWaiter = WaiterFactory
                                    .getWaiter(GoodsReceiptNoteHome.class);
                            if (!grnWaiter.getStructure(docData, errorHolder))                                               
                                throw new Exception(errorHolder.value);
                            headerData = ((RecordSet[]) docData.value)[0];
                            detailData = ((RecordSet[]) docData.value)[1];
                            footerData = ((RecordSet[]) docData.value)[2];
                            optionsData = ((RecordSet[]) docData.value)[3];
                            Record record_ = headerData.append();
                            record_.getField("UNIT_ID").setNumber(ownerId);
                            record_.getField("WAREH_ID").setNumber(warehId);
                            // The receipt comes into this warehouse from the owner itself as
                            // delivering unit, with RCV_MODE "OTHR" and the optional header flags
                            // set to "F".
                            record_.getField("DELIV_UNIT_ID").setNumber(ownerId);
                            record_.getField("RCV_MODE").setString("OTHR");
                            record_.getField("LOC_ADOPTED").setString("F");
                            record_.getField("BXI_ENABLED").setString("F");
                            record_.getField("BOX_REQD").setString("F");
                            record_.getField("BOX_SCHD").setString("F");
                            record_.getField("PA_REQD").setString("F");
                            record_.getField("ACPT_REQD").setString("F");
                            record_.getField("FSCL_DATE_APTD").setString("F");
                            record_.getField("COST_CHG").setString("F");
                            record_.getField("POST_CTRL").setString("U");
                            record_.post();
                            
                            for (int i = 0; i < recordSet.recordCount(); i++) {
                                Record record = detailData.append();
                                record.getField("PROD_ID").setNumber(recordSet.getRecord(i).getField("PROD_ID").getNumber());
                                record.getField("LINE_NUM").setNumber(new BigDecimal(i+1));
                                record.getField("UNIT_PRICE").setNumber(BigDecimal.ZERO);
                                record.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                                record.getField("FNL_PRICE").setNumber(BigDecimal.ZERO);
                                record.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                                record.getField("TAX").setNumber(BigDecimal.ZERO);
                                // For a receipt the held sum is used unchanged, because the
                                // receipt note books in the same direction the STB sum was built.
                                record.getField("EXPD_QTY").setNumber(recordSet.getRecord(i).getField("QTY").getNumber());
                                record.getField("QTY").setNumber(recordSet.getRecord(i).getField("QTY").getNumber());
                                record.getField("VAL").setNumber(BigDecimal.ZERO);
                                record.post();
                            }
                            DeltaRecordSet[] delta = new DeltaRecordSet[] {
                                    new DeltaRecordSet(), new DeltaRecordSet(),
                                    new DeltaRecordSet(), new DeltaRecordSet() };
                            RecordSetHelper.saveToDeltaRecordSet(headerData, delta[0]);
                            RecordSetHelper.saveToDeltaRecordSet(detailData, delta[1]);
                            RecordSetHelper.saveToDeltaRecordSet(footerData, delta[2]);
                            RecordSetHelper.saveToDeltaRecordSet(optionsData, delta[3]);
                                  
                            
                            VariantHolder newData_ = new VariantHolder();
                            VariantHolder newKey_ = new VariantHolder();
                            // add, confirm and receive run in this order, each using the key add
                            // returned. Any false result throws, so the rollback removes the note
                            // again.
                            if (!grnWaiter.add(null, delta, newKey_, newData_, errorHolder))
                                throw new Exception(errorHolder.value);
                            if (!grnWaiter.confirm(newKey_.value, null, errorHolder))
                                throw new Exception(errorHolder.value);
                            if (!grnWaiter.receive(newKey_.value, null, errorHolder))
                                throw new Exception(errorHolder.value);
                        }
                        else
                            throw new Exception(resources.getString("MSG_STOCK_HOLDEN_CAN_NOT_BE_CLEARED"));
                    }

                    // Remaining stock balance is cleared by a stock adjustment note
                    stmt.prepare(
                        "SELECT B.PROD_ID, SUM($IIF$(A.DR_TYPE = 'D', - B.QTY, B.QTY)) AS QTY "
                        + "FROM STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.WAREH_ID = :WAREH_ID AND A.EFFECTIVE = :EFFECTIVE "
                        + "GROUP BY B.PROD_ID HAVING SUM($IIF$(A.DR_TYPE = 'D', - B.QTY, B.QTY)) <> 0");
                    // This sum uses the opposite sign: debits count negative and other entries
                    // positive. It covers STB entries booked on this warehouse rather than held
                    // for it. Example: a debit of 10 and another entry of 4 give -6, and the
                    // adjustment line below gets QTY 6.
                    stmt.setBigDecimal("UNIT_ID", ownerId);
                    stmt.setBigDecimal("WAREH_ID", warehId);
                    stmt.setString("EFFECTIVE", "T");
                    result = stmt.executeQuery();
                    // recordSet is reused from the held-stock query. loadFromResultSet is expected
                    // to replace its rows; the count below must reflect only this second query.
                    RecordSetHelper.loadFromResultSet(result, recordSet);
                   
                    // When every product nets to zero, no adjustment note is made, and enabling
                    // goes straight to the flag update.
                    if (recordSet.recordCount() > 0) {
                        StockAdjustmentNoteHome sanWaiter = WaiterFactory
                                .getWaiter(StockAdjustmentNoteHome.class);
                        VariantHolder docData = new VariantHolder();
                        docData.value = new RecordSet[] {
                                new RecordSet(), new RecordSet(),
                                new RecordSet(), new RecordSet() };
                        if (!sanWaiter.getStructure(docData, errorHolder))                                               
                            throw new Exception(errorHolder.value); 
                        RecordSet headerData = ((RecordSet[]) docData.value)[0];
                        RecordSet detailData = ((RecordSet[]) docData.value)[1];
                        RecordSet footerData = ((RecordSet[]) docData.value)[2];
                        RecordSet optionsData = ((RecordSet[]) docData.value)[3];
                        Record record_ = headerData.append();
                        // Only WAREH_ID, LOC_ADOPTED and STK_FORM are set on the header. The key
                        // is cast again here and has the same value as warehId.
                        record_.getField("WAREH_ID").setNumber((BigDecimal)key);
                        record_.getField("LOC_ADOPTED").setString("F");
                        // Bulk form, with every line on Global.GLOBAL_ID as location and location
                        // handling off, because the adjustment works on whole-warehouse stock, not
                        // per location.
                        record_.getField("STK_FORM").setString(StockForm.BULK);
                        record_.post();
                                                
                        for (int i = 0; i < recordSet.recordCount(); i++) {
                            Record record = detailData.append();
                            record.getField("PROD_ID").setNumber(recordSet.getRecord(i).getField("PROD_ID").getNumber());
                            record.getField("LINE_NUM").setNumber(new BigDecimal(i+1));
                            // ROW_NUM repeats LINE_NUM, so each product is one numbered row from 1
                            // upwards.
                            record.getField("ROW_NUM").setNumber(new BigDecimal(i+1));
                            record.getField("LOC_ID").setNumber(Global.GLOBAL_ID);
                            // The quantity is the negated sum. Example: a sum of -6 becomes 6, and
                            // a sum of 2 becomes -2.
                            record.getField("QTY").setNumber(recordSet.getRecord(i).getField("QTY").getNumber().negate());
                            record.post();
                        }
                        DeltaRecordSet[] delta = new DeltaRecordSet[] {
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet() };
                        RecordSetHelper.saveToDeltaRecordSet(headerData, delta[0]);
                        RecordSetHelper.saveToDeltaRecordSet(detailData, delta[1]);
                        RecordSetHelper.saveToDeltaRecordSet(footerData, delta[2]);
                        RecordSetHelper.saveToDeltaRecordSet(optionsData, delta[3]);
                        VariantHolder newKey_ = new VariantHolder();
                        
                        // The note is taken through add, confirm, check and post so the adjustment
                        // is booked before STK_ADOPTED is turned on.
                        if (!sanWaiter.add(null, delta, newKey_, null, errorHolder))
                            throw new Exception(errorHolder.value);
                        if (!sanWaiter.confirm(newKey_.value, null, errorHolder))
                            throw new Exception(errorHolder.value);
                        if (!sanWaiter.check(newKey_.value, null, errorHolder))
                            throw new Exception(errorHolder.value);
                        if (!sanWaiter.post(newKey_.value, null, errorHolder))
                            throw new Exception(errorHolder.value);
                    }
                }
                finally {
                    // Revoked only when granted here, so a caller's passkey survives. The final
                    // flag update below runs after the revoke.
                    if (!pkGrantedLocal)
                        paWaiter.revokePasskey();
                }
            }

			// The final flag write happens only after all clearing and documents succeeded; any
			// earlier failure throws and leaves STK_ADOPTED unchanged after rollback.
			stmt.prepare("UPDATE WAREH SET STK_ADOPTED = :NEW_STK_ADOPTED "
							+ "WHERE WAREH_ID = :WAREH_ID");
			stmt.setString("NEW_STK_ADOPTED", enable ? "T" : "F");
			stmt.setBigDecimal("WAREH_ID", warehId);
			stmt.executeUpdate();
			stmt.close();

			// The audit arguments are the session's OWNER_CODE and this warehouse's unit code, and
			// the action name follows enable.
			Object[] args_ = {
	                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
	                WaiterFactory.getWaiter(SysUnitHome.class).getCode((BigDecimal)key)};
	        SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
	        sysAuditHome.audit((BigDecimal)key,enable ? "WAREHOUSE_ENABLE_STOCK" : "WAREHOUSE_DISABLE_STOCK", args_);                   
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Switches UID tracking for the warehouse in key after a compare-and-set on UID_ADOPTED.
	 * Disabling settles the UIDs in conflict here. A UID equal to its product code is deleted when
	 * its quantities elsewhere sum to zero. Other UIDs are pointed at the one other warehouse
	 * holding a single unit. Then this warehouse's conflict rows are deleted, and UIDs still
	 * pointing at it lose their warehouse. Enabling creates product-code UIDs and conflict rows
	 * from the non-zero on-hand stock of products whose class has UID_ADOPTED "T".
	 */
	public boolean enableUID(Object key, boolean enable,VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			BigDecimal warehId = (BigDecimal)key;
			SysUserPaHome paWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!paWaiter.validate(null, "WAREHOUSE_MODIFY", (BigDecimal)key, errorHolder))
				throw new Exception(errorHolder.value);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The same compare-and-set pattern as the stock flag: exactly one row must move from
			// the old state to the new one, or the call fails.
			stmt.prepare("UPDATE WAREH SET UID_ADOPTED = :NEW_UID_ADOPTED "
							+ " WHERE WAREH_ID = :WAREH_ID AND UID_ADOPTED = :UID_ADOPTED");
			stmt.setString("NEW_UID_ADOPTED", enable ? "T" : "F");
			stmt.setString("UID_ADOPTED", enable ? "F" : "T");
			stmt.setBigDecimal("WAREH_ID", warehId);
			// Example: enableUID(id, false) on a warehouse whose UID_ADOPTED is already "F"
			// updates no row and fails with MSG_FAILED_TO_DISABLE_UID.
			if (stmt.executeUpdate() != 1)
				throw new Exception(resources.getString(enable ? "MSG_FAILED_TO_ENABLE_UID" : "MSG_FAILED_TO_DISABLE_UID"));
			
			if (!enable) {
				// For each UID in conflict here, sums the absolute quantities of its conflict rows
				// in other warehouses. The HAVING keeps UIDs with at most one unit left elsewhere.
				// MAX(D.WAREH_ID) names that other warehouse when exactly one exists.
				stmt
						.prepare("SELECT B.PROD_UID, C.PROD_CODE, MAX(D.WAREH_ID) AS WAREH_ID, "
										+ "SUM($ABS$(D.QTY)) AS QTY FROM ((PROD_UID_CNFL A INNER "
										+ "JOIN PROD_UID_FILE B ON (A.PROD_UID = B.PROD_UID)) "
										+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) LEFT "
										+ "OUTER JOIN PROD_UID_CNFL D ON (A.PROD_UID = D.PROD_UID "
										+ "AND A.WAREH_ID <> D.WAREH_ID) WHERE A.WAREH_ID = "
										+ ":WAREH_ID GROUP BY B.PROD_UID, C.PROD_CODE "
										+ "HAVING SUM($ABS$(D.QTY)) <= 1");
				// Example: a UID in conflict here with one unit in warehouse 7 yields WAREH_ID 7
				// and QTY 1. A UID with no conflict row in another warehouse gets a null sum from
				// the outer join, which HAVING rejects. Such a UID skips the loop and is handled
				// by the final UPDATE.
				stmt.setBigDecimal("WAREH_ID", warehId);

				RecordSet recordSet = new RecordSet();
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						recordSet);

				// ustmt and dstmt are prepared once before the loop and only rebound per row,
				// which leaves stmt free for the statements after the loop.
				NamedStatement ustmt = new NamedStatement(
						TxUnit.getConnection()), dstmt = new NamedStatement(
						TxUnit.getConnection());
				ustmt
						.prepare("UPDATE PROD_UID_FILE SET WAREH_ID = :WAREH_ID, "
								+ "CONFLICTED = :CONFLICTED WHERE PROD_UID = :PROD_UID");
				// CONFLICTED is "F" for every updated row, so it is bound once, outside the loop.
				ustmt.setString("CONFLICTED", "F");
				dstmt
						.prepare("DELETE FROM PROD_UID_FILE WHERE PROD_UID = :PROD_UID");
				for (int i = 0; i < recordSet.recordCount(); i++) {
					String uid = recordSet.getRecord(i).getField("PROD_UID")
							.getString();
					String prodCode = recordSet.getRecord(i).getField(
							"PROD_CODE").getString();
					BigDecimal warehId_ = recordSet.getRecord(i).getField(
							"WAREH_ID").getNumber();
					BigDecimal qty = recordSet.getRecord(i).getField("QTY")
							.getNumber();

					// A UID equal to the product code only stands for the product itself
					if (uid.equalsIgnoreCase(prodCode)) {
						// Example: a product-code UID with QTY 0 is deleted, and one with QTY 1 is
						// left as it is. Either way the loop moves on without the update.
						if (qty.intValue() == 0) {
							dstmt.setString("PROD_UID", uid);
							dstmt.executeUpdate();
						}
						continue;
					}

					// With exactly one unit elsewhere the UID file is pointed at that warehouse.
					// Otherwise it is pointed at this warehouse, which the update below clears to
					// NULL; CONFLICTED is reset to "F" for every row.
					if (qty.intValue() == 1)
						ustmt.setBigDecimal("WAREH_ID", warehId_);
					else
						ustmt.setBigDecimal("WAREH_ID", warehId);

					ustmt.setString("PROD_UID", uid);
					ustmt.executeUpdate();
				}

				// Conflict rows of this warehouse are deleted after the loop, because the loop's
				// query reads them.
				stmt.prepare("DELETE FROM PROD_UID_CNFL WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", warehId);
				stmt.executeUpdate();

				// Any UID still pointing at this warehouse loses its location, since the warehouse
				// no longer tracks UIDs.
				stmt
						.prepare("UPDATE PROD_UID_FILE SET WAREH_ID = NULL WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", warehId);
				stmt.executeUpdate();
			} else {
				// Enabling creates one UID record per stocked product of a UID class, keyed by the
				// product code and flagged conflicted. The outer join with "D.PROD_UID IS NULL"
				// skips products that already have such a record, so a second enable inserts no
				// duplicates.
				stmt
						.prepare("INSERT INTO PROD_UID_FILE (PROD_UID, PROD_ID, "
								+ " CONFLICTED) SELECT B.PROD_CODE, B.PROD_ID, 'T' AS "
								+ "CONFLICTED FROM ((WAREH_STK A INNER JOIN PRODUCT B "
								+ "ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C "
								+ "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN "
								+ "PROD_UID_FILE D ON (B.PROD_CODE = D.PROD_UID) WHERE "
								+ "A.WAREH_ID = :WAREH_ID AND A.STK_ON_HAND <> 0 AND "
								+ "C.UID_ADOPTED = :UID_ADOPTED AND D.PROD_UID IS NULL");
				// Both inserts take products whose STK_ON_HAND in WAREH_STK is not zero and whose
				// class has UID_ADOPTED "T". The UID text is the product code.
				stmt.setBigDecimal("WAREH_ID", warehId);
				stmt.setString("UID_ADOPTED", "T");
				stmt.executeUpdate();

				// Each stocked UID product also gets a conflict row carrying the on-hand quantity,
				// which the disable path above sums.
				stmt
						.prepare("INSERT INTO PROD_UID_CNFL (PROD_UID, WAREH_ID, QTY) "
								+ "SELECT B.PROD_CODE, A.WAREH_ID, A.STK_ON_HAND FROM (WAREH_STK "
								+ "A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN "
								+ "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) WHERE "
								+ "A.WAREH_ID = :WAREH_ID AND A.STK_ON_HAND <> 0 AND C.UID_ADOPTED "
								+ "= :UID_ADOPTED");
				// Example: a product with 5 on hand gets a conflict row with QTY 5 for this
				// warehouse. A later disable of this warehouse sums only rows of other warehouses,
				// so this row never counts in its own sum.
				stmt.setBigDecimal("WAREH_ID", warehId);
				stmt.setString("UID_ADOPTED", "T");
				stmt.executeUpdate();
			}
			stmt.close();
			Object[] args_ = {
	                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
	                WaiterFactory.getWaiter(SysUnitHome.class).getCode((BigDecimal)key)};
	        SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
	        sysAuditHome.audit((BigDecimal)key,enable ? "WAREHOUSE_ENABLE_UID" : "WAREHOUSE_DISABLE_UID", args_);                   
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Switches assorted stock for the warehouse in key with the same compare-and-set on
	 * AST_ADOPTED. Disabling deletes the warehouse's rows in WAREH_AST, WAREH_AST_PG, LOC_AST and
	 * LOC_AST_PG, while enabling only sets the flag. Unlike enableStock, it runs no emptiness
	 * check, creates no documents and grants no passkey, and it ends with an audit entry.
	 */
	public boolean enableAssortedStock(Object key, boolean enable,VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			SysUserPaHome paWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!paWaiter.validate(null, "WAREHOUSE_MODIFY", (BigDecimal)key, errorHolder))
				throw new Exception(errorHolder.value);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The assorted-stock flag uses the same compare-and-set pattern; one updated row is
			// required.
			stmt.prepare("UPDATE WAREH SET AST_ADOPTED = :NEW_AST_ADOPTED "
							+ " WHERE WAREH_ID = :WAREH_ID AND AST_ADOPTED = :AST_ADOPTED");
			stmt.setString("NEW_AST_ADOPTED", enable ? "T" : "F");
			stmt.setString("AST_ADOPTED", enable ? "F" : "T");
			stmt.setBigDecimal("WAREH_ID", (BigDecimal)key);
			// Example: disabling a warehouse whose AST_ADOPTED is "F" updates no row and fails
			// with MSG_FAILED_TO_DISABLE_ASSORTED_STOCK before any delete runs.
			if (stmt.executeUpdate() != 1)
				throw new Exception(resources.getString(enable ? "MSG_FAILED_TO_ENABLE_ASSORTED_STOCK" : "MSG_FAILED_TO_DISABLE_ASSORTED_STOCK"));

			// Turning assorted stock off drops its warehouse and location balances along with
			// their progress tables.
			if (!enable) {
				stmt.prepare("DELETE FROM WAREH_AST WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", (BigDecimal)key);
				stmt.executeUpdate();
				
				stmt.prepare("DELETE FROM WAREH_AST_PG WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", (BigDecimal)key);
				stmt.executeUpdate();
				
				stmt.prepare("DELETE FROM LOC_AST WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", (BigDecimal)key);
				stmt.executeUpdate();		
				
				stmt.prepare("DELETE FROM LOC_AST_PG WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", (BigDecimal)key);
				stmt.executeUpdate();	
			}			
			stmt.close();
			Object[] args_ = {
	                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
	                WaiterFactory.getWaiter(SysUnitHome.class).getCode((BigDecimal)key)};
	        SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
	        
	        // The audit action follows enable, and its arguments are the session's OWNER_CODE and
	        // this unit's code.
	        sysAuditHome.audit((BigDecimal)key,enable ? "WAREHOUSE_ENABLE_ASSORTED_STOCK" : "WAREHOUSE_DISABLE_ASSORTED_STOCK", args_);                   
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}
		
	/**
	 * Mirrors enableAssortedStock for BST_ADOPTED: the compare-and-set must update one row.
	 * Disabling deletes the warehouse's rows in WAREH_BST, WAREH_BST_PG, LOC_BST and LOC_BST_PG,
	 * and enabling only sets the flag before the audit entry.
	 */
	public boolean enableBoxedStock(Object key, boolean enable,VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			SysUserPaHome paWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!paWaiter.validate(null, "WAREHOUSE_MODIFY", (BigDecimal)key, errorHolder))
				throw new Exception(errorHolder.value);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The boxed-stock flag uses the same compare-and-set pattern; one updated row is
			// required.
			stmt.prepare("UPDATE WAREH SET BST_ADOPTED = :NEW_BST_ADOPTED "
							+ " WHERE WAREH_ID = :WAREH_ID AND BST_ADOPTED = :BST_ADOPTED");
			stmt.setString("NEW_BST_ADOPTED", enable ? "T" : "F");
			stmt.setString("BST_ADOPTED", enable ? "F" : "T");
			stmt.setBigDecimal("WAREH_ID", (BigDecimal)key);
			// Example: enabling with BST_ADOPTED already "T" fails with
			// MSG_FAILED_TO_ENABLE_BOXED_STOCK, and nothing is deleted.
			if (stmt.executeUpdate() != 1)
				throw new Exception(resources.getString(enable ? "MSG_FAILED_TO_ENABLE_BOXED_STOCK" : "MSG_FAILED_TO_DISABLE_BOXED_STOCK"));

			// Turning boxed stock off drops its warehouse and location balances along with their
			// progress tables.
			if (!enable) {
				stmt.prepare("DELETE FROM WAREH_BST WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", (BigDecimal)key);
				stmt.executeUpdate();
				
				stmt.prepare("DELETE FROM WAREH_BST_PG WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", (BigDecimal)key);
				stmt.executeUpdate();
				
				stmt.prepare("DELETE FROM LOC_BST WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", (BigDecimal)key);
				stmt.executeUpdate();		
				
				stmt.prepare("DELETE FROM LOC_BST_PG WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", (BigDecimal)key);
				stmt.executeUpdate();	
			}
			stmt.close();
			Object[] args_ = {
	                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
	                WaiterFactory.getWaiter(SysUnitHome.class).getCode((BigDecimal)key)};
	        SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
	        sysAuditHome.audit((BigDecimal)key,enable ? "WAREHOUSE_ENABLE_BOXED_STOCK" : "WAREHOUSE_DISABLE_BOXED_STOCK", args_);                   
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Switches location handling for the warehouse in key. Three counts first refuse the switch
	 * while unfinished RLB documents, or pending delivery or receiving STB entries, exist under
	 * the current setting. Enabling then sets the flag, refuses balance and logical cluster
	 * warehouses, requires a delivery location and copies all warehouse balances onto it.
	 * Disabling deletes location balances and clears the default locations together with the flag.
	 * Validators listed in WarehouseValidator.properties run last, and then the change is audited.
	 */
	public boolean enableLocation(Object key, boolean enable,VariantHolder<String> errorHolder)
            throws RemoteException {
        try {
            SysUserPaHome paWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
            if (!paWaiter.validate(null, "WAREHOUSE_MODIFY", (BigDecimal)key, errorHolder))
                throw new Exception(errorHolder.value);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            BigDecimal warehId = (BigDecimal)key;
            
            // Refuses the switch while a document of type RLB for this warehouse is not in
            // progress "PS" or "CL" and was made under the current location setting. The last
            // condition makes the check apply only when the flag would really change.
            stmt.prepare("SELECT COUNT(*) AS CNT FROM (RLB A INNER JOIN WAREH B ON (A.SHOP_ID = B.WAREH_ID)) " +
            		"WHERE B.WAREH_ID = :WAREH_ID AND A.PROGRESS NOT IN (:RLB_PG1, :RLB_PG2) AND A.LOC_ADOPTED = B.LOC_ADOPTED " +
            		"AND B.LOC_ADOPTED <> :LOC_ADOPTED_NEW");
    	    stmt.setBigDecimal("WAREH_ID", warehId);
    	    stmt.setString("RLB_PG1", "PS");
    	    stmt.setString("RLB_PG2", "CL");
    	    // Example: enabling a warehouse whose LOC_ADOPTED is already "T" makes B.LOC_ADOPTED
    	    // <> 'T' false, so this count and the two below are 0. The call then fails later, at
    	    // the flag update.
    	    stmt.setString("LOC_ADOPTED_NEW", enable ? "T" : "F");
            ResultSet result = stmt.executeQuery();
            boolean unfinished = false;
            if (result.next() && result.getInt("CNT") > 0)
            	unfinished = true;
            result.close();
            // IllogicException carries the message with the warehouse id, the document caption and
            // the ENABLE or DISABLE caption. The catch treats it like any other exception and
            // rolls back.
            if (unfinished)
            	throw new IllogicException(MessageFormat.format(resources.getString("MSG_WAREH_CAN_NOT_CHANGE_LOC_ADOPTED_DUE_TO_UNFINISHED_DOC"), warehId,
            			DataModel.getDefault().getCaption("RLB"),
            			enable ? DataModel.getDefault().getCaption("ENABLE") : DataModel.getDefault().getCaption("DISABLE")));
            
            // Counts delivery entries (DR_TYPE "D") that are neither cancelled nor effective yet,
            // were made under the current location setting, and are not GDN placeholder entries
            // with number "*".
            stmt.prepare("SELECT COUNT(*) AS CNT FROM (STB A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) " +
            		"WHERE A.DR_TYPE = :DR_TYPE AND CANCELLED = :CANCELLED AND B.WAREH_ID = :WAREH_ID AND (A.SRC_DOC_TYPE <> :SRC_DOC_TYPE OR " +
            		"A.SRC_DOC_NUM <> :SRC_DOC_NUM) AND A.EFFECTIVE = :EFFECTIVE AND A.LOC_ADOPTED = B.LOC_ADOPTED " +
            		"AND B.LOC_ADOPTED <> :LOC_ADOPTED_NEW");
            stmt.setBigDecimal("WAREH_ID", warehId);
            stmt.setString("DR_TYPE", "D");
            stmt.setString("CANCELLED", "F");
            // Example: an entry with source GDN and number "*" is not counted. A GDN entry with
            // any other number, or another source with number "*", is counted.
            stmt.setString("SRC_DOC_TYPE", "GDN");
            stmt.setString("SRC_DOC_NUM", "*");
            stmt.setString("EFFECTIVE", "F");
            stmt.setString("LOC_ADOPTED_NEW", enable ? "T" : "F");
            result = stmt.executeQuery();
            unfinished = false;
            if (result.next() && result.getInt("CNT") > 0)
            	unfinished = true;
            result.close();
            if (unfinished)
            	throw new IllogicException(MessageFormat.format(resources.getString("MSG_WAREH_CAN_NOT_CHANGE_LOC_ADOPTED_DUE_TO_UNFINISHED_DOC"), warehId,
            			DataModel.getDefault().getCaption("GDN"), enable ? DataModel.getDefault().getCaption("ENABLE") :
                            DataModel.getDefault().getCaption("DISABLE")));
            
            // The same check for receiving entries (DR_TYPE "R"), excluding GRN placeholders.
            stmt.prepare("SELECT COUNT(*) AS CNT FROM (STB A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) " +
                        "WHERE A.DR_TYPE = :DR_TYPE AND CANCELLED = :CANCELLED AND B.WAREH_ID = :WAREH_ID AND A.EFFECTIVE = :EFFECTIVE " +
                        "AND (A.SRC_DOC_TYPE <> :SRC_DOC_TYPE OR A.SRC_DOC_NUM <> :SRC_DOC_NUM) AND A.LOC_ADOPTED = B.LOC_ADOPTED " +
                        "AND B.LOC_ADOPTED <> :LOC_ADOPTED_NEW");
            stmt.setBigDecimal("WAREH_ID", warehId);
            stmt.setString("DR_TYPE", "R");
            stmt.setString("CANCELLED", "F");
            stmt.setString("SRC_DOC_TYPE", "GRN");
            stmt.setString("SRC_DOC_NUM", "*");
            stmt.setString("EFFECTIVE", "F");
            stmt.setString("LOC_ADOPTED_NEW", enable ? "T" : "F");
            result = stmt.executeQuery();
            unfinished = false;
            if (result.next() && result.getInt("CNT") > 0)
                unfinished = true;
            result.close();
            if (unfinished)
                throw new IllogicException(MessageFormat.format(resources.getString("MSG_WAREH_CAN_NOT_CHANGE_LOC_ADOPTED_DUE_TO_UNFINISHED_DOC"), warehId,
                        DataModel.getDefault().getCaption("GRN"), enable ? DataModel.getDefault().getCaption("ENABLE") :
                                DataModel.getDefault().getCaption("DISABLE")));
            
            if (enable) {
                stmt.prepare("UPDATE WAREH SET LOC_ADOPTED = :NEW_LOC_ADOPTED " +
                		" WHERE WAREH_ID = :WAREH_ID AND LOC_ADOPTED = :LOC_ADOPTED");
                stmt.setString("NEW_LOC_ADOPTED", "T");
                stmt.setString("LOC_ADOPTED", "F");
                stmt.setBigDecimal("WAREH_ID", warehId);
                // The flag is set before the cluster checks. A failure in them throws, and the
                // rollback also undoes this update.
                if (stmt.executeUpdate() != 1)
                    throw new Exception(resources.getString("MSG_FAILED_TO_ENABLE_LOCATION"));
                
                // A warehouse used as a cluster's balance warehouse, or listed as a logical
                // warehouse in a cluster, may not get locations.
                stmt.prepare("SELECT COUNT(*) AS CNT FROM WAREH_CLU WHERE BAL_WAREH_ID = :WAREH_ID");
                // The cluster checks come after the flag update and throw on the first hit,
                // balance warehouse before logical warehouse. Each throws with a message naming
                // the warehouse id.
                stmt.setBigDecimal("WAREH_ID", warehId);
                result = stmt.executeQuery();
                if (result.next() && result.getInt("CNT") > 0)
                    throw new Exception(MessageFormat.format(resources.getString("MSG_WAREH_CAN_NOT_ENABLE_LOCATION_DUE_TO_BE_BAL_WAREH"), warehId));
                result.close();
                
                stmt.prepare("SELECT COUNT(*) AS CNT FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                result = stmt.executeQuery();
                if (result.next() && result.getInt("CNT") > 0)
                    throw new Exception(MessageFormat.format(resources.getString("MSG_WAREH_CAN_NOT_ENABLE_LOCATION_DUE_TO_BE_LGC_WAREH"), warehId));
                result.close();
                
                BigDecimal delivLocId;
                stmt.prepare("SELECT DELIV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                result = stmt.executeQuery();
                // The row is known to exist because the flag update above matched it. A missing
                // delivery location stops the enable, since all stock is placed there.
                result.next();
                if ((delivLocId = result.getBigDecimal("DELIV_LOC_ID")) == null) 
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_ITEM_HAS_NOT_BEEN_SET"), DataModel.getDefault()
                            .getCaption("DELIV_LOC")));
                result.close();
                
                // Move the whole warehouse stock onto the delivery location
                stmt.prepare(
                    "INSERT INTO LOC_STK (WAREH_ID, PROD_ID, LOC_ID, STK_ON_HAND, QTY_CMTD, QTY_EXPD, QTY_AST, QTY_BXD, QTY_PCKD) " + 
                    "SELECT WAREH_ID, PROD_ID, " + delivLocId + ", STK_ON_HAND, 0, 0, QTY_AST, QTY_BXD, QTY_PCKD " +
                    "FROM WAREH_STK WHERE WAREH_ID = " + warehId);
                // Both ids are concatenated into the SQL text, so this statement and the two below
                // have no parameters to bind. STK_ON_HAND, QTY_AST, QTY_BXD and QTY_PCKD are
                // copied, while QTY_CMTD and QTY_EXPD start at 0. Example: 12 on hand and 3
                // committed in the warehouse become 12 on hand and 0 committed on the delivery
                // location.
                stmt.executeUpdate();
                
                stmt.prepare(
                    "INSERT INTO LOC_AST (WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, LOC_ID, SAT_ID, UNIT_QTY, STK_ON_HAND, QTY_CMTD, QTY_EXPD) " + 
                    "SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " + delivLocId + ", SAT_ID, UNIT_QTY, STK_ON_HAND, 0, 0 " +
                    "FROM WAREH_AST WHERE WAREH_ID = " + warehId);
                // Assorted balances move to the delivery location with UNIT_QTY and STK_ON_HAND
                // kept and with QTY_CMTD and QTY_EXPD reset to 0.
                stmt.executeUpdate();
                
                stmt.prepare(
                    "INSERT INTO LOC_BST (WAREH_ID, BOX_CODE, LOC_ID, BXI_ENABLED, STK_ON_HAND, QTY_EXPD, QTY_CMTD) " + 
                    "SELECT WAREH_ID, BOX_CODE, " + delivLocId + ", BXI_ENABLED, STK_ON_HAND, 0, 0 " +
                    "FROM WAREH_BST WHERE WAREH_ID = " + warehId);
                // Boxed balances move the same way, keeping BXI_ENABLED and STK_ON_HAND and
                // resetting QTY_EXPD and QTY_CMTD to 0.
                stmt.executeUpdate();
            }
            else {
            	// Disabling drops all location balances and progress rows. The flag update clears
            	// the four default location ids, because they refer to locations no longer in use.
            	stmt.prepare("DELETE FROM LOC_STK WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                
                stmt.prepare("DELETE FROM LOC_STK_PG WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                
                stmt.prepare("DELETE FROM LOC_AST WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                
                stmt.prepare("DELETE FROM LOC_AST_PG WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                
                stmt.prepare("DELETE FROM LOC_BST WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                
                stmt.prepare("DELETE FROM LOC_BST_PG WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.executeUpdate();
                
                stmt.prepare("UPDATE WAREH SET LOC_ADOPTED = :NEW_LOC_ADOPTED, " +
                	"DELIV_LOC_ID = NULL, RCV_LOC_ID = NULL, PCK_LOC_ID = NULL, UPK_LOC_ID = NULL " + 
                    " WHERE WAREH_ID = :WAREH_ID AND LOC_ADOPTED = :LOC_ADOPTED");
                stmt.setString("NEW_LOC_ADOPTED", "F");
                stmt.setString("LOC_ADOPTED", "T");
                stmt.setBigDecimal("WAREH_ID", warehId);
                // Example: disabling a warehouse already at "F" passes the checks above and runs
                // the deletes, then matches no row here and fails. The rollback then restores the
                // deleted rows.
                if (stmt.executeUpdate() != 1)
                    throw new Exception(resources.getString("MSG_FAILED_TO_DISABLE_LOCATION")); 
            }
            stmt.close();
            
            // Run the validators registered in WarehouseValidator.properties for this operation
            String propFile = (WarehouseWaiter.class.getPackage().getName() + ".").replace('.', '/') + "WarehouseValidator.properties";
    		// The resource path is the package with dots turned into slashes plus the file name,
    		// here com/jalratro/crosslink/logistics/document/waiter/WarehouseValidator.properties.
    		// It is read through this class's class loader.
    		Properties validators = new Properties();
    		// A missing or unreadable file is ignored, so no validators run.
    		try {
    			// getResourceAsStream gives null for a missing file, Properties.load then throws,
    			// and the empty catch ignores that, so the validators map stays empty.
    			validators.load(WarehouseWaiter.class.getClassLoader().getResourceAsStream(propFile));
    		} catch (Exception e) {
    			
    		}
    		// Keys look like "enableLocation#<flag>@<class name>". Each matching class is
    		// instantiated and must implement WarehouseValidator; an exception from it rolls back
    		// the whole switch.
    		String prefix = "enableLocation#" + BoolStr.getString(enable) + "@";
    		// Only keys are read, and their values are ignored. Properties is a hash table, so
    		// matching validators run in no defined order.
    		for (Iterator iter = validators.keySet().iterator(); iter.hasNext(); ) {
    			String key_ = (String)iter.next();
    			// The class named after the prefix is loaded with Class.forName and created
    			// through its public no-argument constructor. validate then gets the warehouse id,
    			// the operation name and the flag as BoolStr text. A missing class, a failed cast
    			// or a validator exception ends in the catch and rolls back.
    			if (key_.startsWith(prefix))
    				((WarehouseValidator)Class.forName(key_.substring(prefix.length())).newInstance()).validate(warehId, "enableLocation", BoolStr.getString(enable));
    		}
    		
            Object[] args_ = {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    WaiterFactory.getWaiter(SysUnitHome.class).getCode((BigDecimal)key)};
            // The audit runs only after every validator has passed, with the session's OWNER_CODE
            // and this unit's code as arguments.
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    (BigDecimal)key, enable ? "WAREHOUSE_ENABLE_LOCATION" : "WAREHOUSE_DISABLE_LOCATION", args_);                   
                
            return true;
        } catch (Exception e) {
               ExceptionFormat.format(e, errorHolder);
               TxUnit.setRollback();
               return false;
        }
	}
	
	/**
	 * Checks WAREH_STK for the warehouse in key and returns true only when no row has a non-zero
	 * value in the tested columns. With full, it tests STK_ON_HAND, QTY_EXPD, QTY_IN_TRAN,
	 * QTY_BKD, QTY_CMTD, QTY_HLDN, QTY_AST, QTY_BXD and QTY_PCKD; otherwise it tests only
	 * STK_ON_HAND and QTY_HLDN. It changes nothing and requests no rollback.
	 */
	public boolean isEmpty(Object key, boolean full, VariantHolder<String> errorHolder) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The full check counts every quantity column. The short check only looks at on-hand
            // and held stock.
            if (full) {	
            	stmt.prepare("SELECT COUNT(*) AS CNT FROM WAREH_STK WHERE WAREH_ID = "
                                    + ":WAREH_ID AND (STK_ON_HAND <> 0 OR QTY_EXPD <> 0 "
                                    + "OR QTY_IN_TRAN <> 0 OR QTY_BKD <> 0 OR QTY_CMTD <> 0 "
                                    + "OR QTY_HLDN <> 0 OR QTY_AST <> 0 OR QTY_BXD <> 0 OR QTY_PCKD <> 0 ) ");
            }
            else
            	stmt.prepare("SELECT COUNT(*) AS CNT FROM WAREH_STK WHERE WAREH_ID = "
                                    + ":WAREH_ID AND (STK_ON_HAND <> 0 OR QTY_HLDN <> 0) ");
			stmt.setBigDecimal("WAREH_ID", (BigDecimal) key);
			ResultSet result = stmt.executeQuery();
			int count = 0;
			// A warehouse without any WAREH_STK row counts as empty. Example: a single row with
			// STK_ON_HAND 0 and QTY_CMTD 2 passes the short check but fails the full one.
			if (result.next())
				count = result.getInt("CNT");
			result.close();
			stmt.close();
			// A non-empty warehouse is reported as an error through errorHolder, with the unit
			// code in the message, and the method returns false.
			if (count != 0)
                throw new Exception(MessageFormat.format(resources
                        .getString("MSG_WAREHOUSE_IS_NOT_EMPTY"), WaiterFactory
                        .getWaiter(SysUnitHome.class).getCode((BigDecimal) key)));
            return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,errorHolder);
			return false;
		}
	}	
}
