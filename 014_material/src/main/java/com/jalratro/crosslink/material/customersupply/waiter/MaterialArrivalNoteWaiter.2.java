package com.jalratro.crosslink.material.customersupply.waiter;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MaterialArrivalNoteWaiter implements MaterialArrivalNoteHome {
    /**
     * @param criteria Object[] {UnitId, String MAVNum}
     * @param recordSets RecordSet[0]: Resulting MAVHdr record, RecordSet[1]:
     *        Resulting MAVDtl records
     * @param message message
     * @return boolean
     * @exception RemoteException
     */
    @Override
	public boolean get(Object criteria, VariantHolder<Object> recordSets,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) criteria)[0];
            String mavNum = (String) ((Object[]) criteria)[1];

            // The two record sets are created only when the holder is present but empty; a caller
            // passing its own array keeps it, and its element 0 and 1 must both be RecordSet
            // instances.
            if ((recordSets != null) && (recordSets.value == null)) {
                recordSets.value = new RecordSet[2];
                ((RecordSet[]) recordSets.value)[0] = new TransientRecordSet();
                ((RecordSet[]) recordSets.value)[1] = new TransientRecordSet();
            }

            // With a null holder nothing is loaded and the method only reports whether the note
            // exists.
            RecordSet mavHdr = (recordSets == null) ? null : ((RecordSet[]) recordSets.value)[0];
            RecordSet mavDtl = (recordSets == null) ? null : ((RecordSet[]) recordSets.value)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare(
                    "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.MAV_NUM, A.MTU_NUM, B.DOC_DATE, " +
                    "A.MAV_TYPE, B.MTU_TYPE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, " +
                    "B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, " +
                    "B.MAV_AUTO_GEN, B.MAV_AUTO_CHK, B.EP_CLS_ID," +
                    "F.PROD_CLS_CODE AS EP_CLS_CODE, F.PROD_NAME AS EP_NAME, " +
                    "B.DELIV_UNIT_ID, G.UNIT_NUM AS DELIV_UNIT_NUM, H.UNIT_NAME AS DELIV_UNIT_NAME, " +
                    "B.DELIV_WAREH_ID, I.UNIT_NUM AS DELIV_WAREH_NUM, J.UNIT_NAME AS DELIV_WAREH_NAME, " +
                    "B.DELIV_UNIT_INVD, B.MRQ_AUTO_GEN, B.MRQ_GEN, B.MRQ_AUTO_CHK, B.TTL_QTY, B.TTL_VAL, " +
                    "B.TTL_DELIV_QTY, B.TTL_DELIV_VAL, B.TTL_RCV_QTY, B.TTL_RCV_VAL, " +
                    "B.OPR_ID, L.PRSNL_CODE AS OPR_CODE, L.FULL_NAME AS OPR_NAME, B.OP_TIME, " +
                    "A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, A.CHK_TIME, " +
                    "B.EFFECTIVE, B.PROGRESS, A.SUSPENDED, B.CANCELLED, B.REMARKS FROM " +
                    "((((((((((((((" +
                    "MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) " +
                	"INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
            		"LEFT OUTER JOIN WAREH E1 ON (B.RCV_WAREH_ID = E1.WAREH_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
            		"LEFT OUTER JOIN PROD_CLS F ON (B.EP_CLS_ID = F.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.RCV_UNIT_ID = G.OWNER_ID AND B.DELIV_UNIT_ID = G.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_UNIT_ID = H.UNIT_ID)) " +
                    "LEFT OUTER JOIN WAREH J1 ON (B.DELIV_WAREH_ID = J1.WAREH_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (J1.OWNER_ID = I.OWNER_ID AND J1.WAREH_ID = I.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT J ON (B.DELIV_WAREH_ID = J.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_PRSNL L ON (B.OPR_ID = L.PRSNL_ID)) " +
            		"LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.UNIT_ID = M.OWNER_ID AND A.CHKR_ID = M.PRSNL_ID)) " +
                	"LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID)) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("MAV_NUM", mavNum);

            boolean succeeded;
            ResultSet rs = stmt.executeQuery();

            // Existence is judged from the header query alone: loaded rows when a header set is
            // given, otherwise the first row of the result set.
            if (mavHdr != null) {
                RecordSetHelper.loadFromResultSet(rs, mavHdr);
                succeeded = (mavHdr.recordCount() > 0);
            } else {
                succeeded = rs.next();
            }


            // Detail rows are loaded even when the header was not found, in which case the detail
            // set stays empty because both queries filter on the same unit and number.
            if (mavDtl != null) {
                // The statement is reused for the detail query, so both parameters are bound again
                // after prepare.
                stmt.prepare(
                        DocProductClassSQLExtender.extend(
                                DocProductClassSQLExtender.getFormula("MAV"),
                                "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, " +
                                "D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, " +
                                "C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, " +
                                "B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.QTY, B.VAL, B.DELIV_QTY, B.DELIV_VAL, " +
                                "B.RCV_QTY, B.RCV_VAL, B.REMARKS " +
                                "FROM (((" +
                                "MAV A INNER JOIN MTU_DTL B ON (A.MTU_NUM = B.MTU_NUM)) " +
                                "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
                                "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))",
                                "D;C") +
                                "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("MAV_NUM", mavNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), mavDtl);
            }

            // On a missing note the message names the document caption and the requested number;
            // no exception is thrown, the caller only sees false.
            if (!succeeded) {
                message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("MAV"), mavNum);
            }

            return succeeded;
        } catch (Exception e) {
            // Any failure in get is rethrown as RemoteException, unlike list which reports it
            // through message and returns false.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * @param criteria query criteria
     * @param output RecordSet
     * @param message message
     * @return boolean
     */
    @Override
	public boolean list(Object criteria, VariantHolder<Object> output, VariantHolder<String> message) throws RemoteException {
        try {
        	// The MATERIAL feature check runs first, so a disabled feature fails through the catch
        	// before any privilege lookup or query.
        	AttributeJudger.checkEnabled("MATERIAL");
            RecordSet records = (RecordSet) output.value;
            // Maps the public field names of the criteria to the qualified columns of the list
            // query, so composeSql can turn filters and sorting on these names into SQL; each
            // value must match the select list and aliases below.
            HashMap fieldMap = new HashMap();

            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
            fieldMap.put("MAV_NUM", "A.MAV_NUM");
            fieldMap.put("MTU_NUM", "A.MTU_NUM");
            fieldMap.put("DOC_DATE", "B.DOC_DATE");
            fieldMap.put("MAV_TYPE", "A.MAV_TYPE");
            fieldMap.put("MTU_TYPE", "B.MTU_TYPE");
            fieldMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
            fieldMap.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
            fieldMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");
            fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
            fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
            fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
            fieldMap.put("MAV_AUTO_GEN", "B.MAV_AUTO_GEN");
            fieldMap.put("MAV_AUTO_CHK", "B.MAV_AUTO_CHK");
            fieldMap.put("EP_CLS_ID", "B.EP_CLS_ID");
            fieldMap.put("EP_CLS_CODE", "F.PROD_CLS_CODE");
            fieldMap.put("EP_NAME", "F.PROD_NAME");
            fieldMap.put("DELIV_UNIT_ID", "B.DELIV_UNIT_ID");
            fieldMap.put("DELIV_UNIT_NUM", "G.UNIT_NUM");
            fieldMap.put("DELIV_UNIT_NAME", "H.UNIT_NAME");
            fieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
            fieldMap.put("DELIV_WAREH_NUM", "I.UNIT_NUM");
            fieldMap.put("DELIV_WAREH_NAME", "J.UNIT_NAME");
            fieldMap.put("DELIV_UNIT_INVD", "B.DELIV_UNIT_INVD");
            fieldMap.put("MRQ_AUTO_GEN", "B.MRQ_AUTO_GEN");
            fieldMap.put("MRQ_GEN", "B.MRQ_GEN");
            fieldMap.put("MRQ_AUTO_CHK", "B.MRQ_AUTO_CHK");
            fieldMap.put("TTL_QTY", "B.TTL_QTY");
            fieldMap.put("TTL_VAL", "B.TTL_VAL");
            fieldMap.put("TTL_DELIV_QTY", "B.TTL_DELIV_QTY");
            fieldMap.put("TTL_DELIV_VAL", "B.TTL_DELIV_VAL");
            fieldMap.put("TTL_RCV_QTY", "B.TTL_RCV_QTY");
            fieldMap.put("TTL_RCV_VAL", "B.TTL_RCV_VAL");
            fieldMap.put("OPR_ID", "B.OPR_ID");
            fieldMap.put("OPR_CODE", "L.PRSNL_CODE");
            fieldMap.put("OPR_NAME", "L.FULL_NAME");
            fieldMap.put("OP_TIME", "B.OP_TIME");
            fieldMap.put("CHKR_ID", "A.CHKR_ID");
            fieldMap.put("CHKR_NUM", "M.PRSNL_NUM");
            fieldMap.put("CHKR_NAME", "N.FULL_NAME");
            fieldMap.put("CHK_TIME", "A.CHK_TIME");
            fieldMap.put("EFFECTIVE", "B.EFFECTIVE");
            fieldMap.put("PROGRESS", "B.PROGRESS");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");
            fieldMap.put("CANCELLED", "B.CANCELLED");
            fieldMap.put("REMARKS", "B.REMARKS");

          //add privilege
        StringBuffer ownerCondition = new StringBuffer("A.UNIT_ID = :UNIT_ID");
        VariantHolder privEnabled = new VariantHolder();
        VariantHolder privObjectIds = new VariantHolder();
        SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(
            SysUserPaHome.class);
        // Passing null as the first argument examines the privilege for the current session user;
        // a false result aborts the listing with the returned message.
        if (!sysUserPaHome.examine(null, "MATERIAL_ARRIVAL_NOTE_VIEW", privEnabled,
                                   privObjectIds, message
                                   )) {
          throw new Exception(
              (String) message.value);
        }
        // When the privilege is not enabled for all units, the list is limited to the unit ids
        // returned by examine; they are appended as literal numbers, so an empty array yields
        // "A.UNIT_ID IN ()", and the caller receives the database error through the catch below.
        if (!(Boolean) privEnabled.value) {
          BigDecimal[] objIds = (BigDecimal[]) privObjectIds.value;
          // ownerCondition always starts with the unit filter here, so this check is always true;
          // it keeps each added clause joined by AND if the initial condition is ever emptied.
          if (ownerCondition.length() > 0) {
        	ownerCondition.append(" AND ");
          }
          ownerCondition.append("(A.UNIT_ID IN (");
          for (int i = 0; i < objIds.length; i++) {
        	if (i > 0) {
        		ownerCondition.append(",");
        	}
        	ownerCondition.append(objIds[i]);
          }
          ownerCondition.append("))");
        }
        //填制日期
        VariantHolder startingdateValue = new VariantHolder();
        // The starting date limit applies only when the user has one set; a null value leaves the
        // date unrestricted.
        if (!sysUserPaHome.
            getStartingDate(null, startingdateValue, message)) {
          throw new Exception(
              (String) message.value);
        }
        if (startingdateValue.value != null) {
            if (ownerCondition.length() > 0) {
            	ownerCondition.append(" AND ");
              }
            
          java.util.Date docDate = (Date) startingdateValue.value;
          SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
          // The starting date is written into the SQL text as a yyyyMMdd literal, not bound; for
          // example a starting date in the year 2023, month 3, day 7 becomes
          // $STRTODATE$('20230307'), so only documents dated on or after that day are listed.
          ownerCondition.append("(B.DOC_DATE >= $STRTODATE$('" +
				sdf.format(docDate) + "'))");
        }

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The empty arguments and "MAV_NUM" are passed straight to composeSql together with
            // the criteria, the owner condition and the field map.
            ProvideHelper.composeSql(
            		stmt,
                    "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.MAV_NUM, A.MTU_NUM, B.DOC_DATE, "
                            + "A.MAV_TYPE, B.MTU_TYPE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, "
                            + "B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, "
                            + "B.MAV_AUTO_GEN, B.MAV_AUTO_CHK, B.EP_CLS_ID,"
                            + "F.PROD_CLS_CODE AS EP_CLS_CODE, F.PROD_NAME AS EP_NAME, "
                            + "B.DELIV_UNIT_ID, G.UNIT_NUM AS DELIV_UNIT_NUM, H.UNIT_NAME AS DELIV_UNIT_NAME, "
                            + "B.DELIV_WAREH_ID, I.UNIT_NUM AS DELIV_WAREH_NUM, J.UNIT_NAME AS DELIV_WAREH_NAME, "
                            + "B.DELIV_UNIT_INVD, B.MRQ_AUTO_GEN, B.MRQ_GEN, B.MRQ_AUTO_CHK, B.TTL_QTY, B.TTL_VAL, "
                            + "B.TTL_DELIV_QTY, B.TTL_DELIV_VAL, B.TTL_RCV_QTY, B.TTL_RCV_VAL, "
                            + "B.OPR_ID, L.PRSNL_CODE AS OPR_CODE, L.FULL_NAME AS OPR_NAME, B.OP_TIME, "
                            + "A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
                            + "B.EFFECTIVE, B.PROGRESS, A.SUSPENDED, B.CANCELLED, B.REMARKS FROM "
                            + "((((((((((((((" +
                        "MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) " +
                    	"INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
                		"LEFT OUTER JOIN WAREH E1 ON (B.RCV_WAREH_ID = E1.WAREH_ID)) " +
    					"LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) " +
                        "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
                		"LEFT OUTER JOIN PROD_CLS F ON (B.EP_CLS_ID = F.PROD_CLS_ID)) " +
							"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.RCV_UNIT_ID = G.OWNER_ID AND B.DELIV_UNIT_ID = G.UNIT_ID)) " +
                        "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_UNIT_ID = H.UNIT_ID)) " +
                        "LEFT OUTER JOIN WAREH J1 ON (B.DELIV_WAREH_ID = J1.WAREH_ID)) " +
    						"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (J1.OWNER_ID = I.OWNER_ID AND J1.WAREH_ID = I.UNIT_ID)) " +
                        "LEFT OUTER JOIN SYS_UNIT J ON (B.DELIV_WAREH_ID = J.UNIT_ID)) " +
    					"LEFT OUTER JOIN SYS_PRSNL L ON (B.OPR_ID = L.PRSNL_ID)) " +
                		"LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.UNIT_ID = M.OWNER_ID AND A.CHKR_ID = M.PRSNL_ID)) " +
                    	"LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID)) ",
                            ownerCondition.toString(), "", "", "MAV_NUM", criteria,
                            fieldMap);

            // UNIT_ID in the list query is bound from the session's OWNER_ID topic, not from the
            // criteria, so a caller can only list notes of the unit it is logged in as.
            stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID"));

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), records);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);

            return false;
        }
    }
}
