/*
 * Reads and maintains warehouses held for the session owner, where each warehouse is a WAREH row
 * tied to a SYS_UNIT row. Reads use one shared join query and report trouble through errorHolder
 * or a RemoteException. add and modify first write code and name changes to the unit record
 * through SysUnitHome, copy the unit's values back onto the incoming delta, stamp fixed and
 * operator fields, then save WAREH and register a download entry. remove marks the WAREH row
 * deleted, drops its unit types and, once none remain, the owner link. Every write marks the
 * transaction for rollback when anything fails.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.CommissionedWarehouseHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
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
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Keeps no per-call state: each method takes its connection from TxUnit and its owner, user and
 * helper homes from WaiterFactory, so calls do not depend on order.
 */
public class CommissionedWarehouseWaiter implements CommissionedWarehouseHome {

    /**
     * Resolved once when the class loads, from the Res bundle in this class's own package; a
     * missing bundle therefore fails class initialization rather than a single call.
     */
    private static final ResourceBundle messageBundle = ResourceBundle
            .getBundle(CommissionedWarehouseWaiter.class.getPackage().getName()
                    + ".Res");

    /**
     * Base query for getStructure, get and list; it ends with a space and no WHERE, so each caller
     * appends its own condition. The inner joins need both a SYS_UNIT row and a SYS_UNIT_CLSF row,
     * and each classification row of the unit yields its own result row; list narrows this by
     * G.UNIT_TYPE. The outer joins leave owner number, operator, manager, controlling unit, cost
     * group and fiscal unit null instead of dropping the warehouse, and the cost group must match
     * on both fiscal unit and group id.
     */
    private static final String selectSql = "SELECT "
            + "A.WAREH_ID, A.OWNER_ID, "
            + "B.UNIT_CODE AS WAREH_CODE, B.UNIT_NAME AS WAREH_NAME, "
            + "A.STK_ADOPTED, A.UID_ADOPTED,"
            + "A.NEG_STK, A.NEG_ATK, "
            + "A.AST_ADOPTED, A.BST_ADOPTED, "
            + "A.LOC_ADOPTED, A.CLN_AREA_ADOPTED, "
            + "A.NEG_LOC_STK, A.NEG_LOC_ATK,"
            + "A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, A.UPD_TIME, "
            + "K.UNIT_NUM AS WAREH_NUM, "
            + "A.CLN_RCK_REQD, A.ACPT_UID_REQD, A.PA_UID_REQD, A.PICK_UID_REQD, "
            + "A.RCK_UID_REQD, A.BOX_UID_REQD, A.FSCL_UNIT_ID, "
            + "Z.UNIT_CODE AS FSCL_UNIT_CODE, Z.UNIT_NAME AS FSCL_UNIT_NAME, A.WAREH_STATUS, "
            + "A.COST_GRP_ID, CG.COST_GRP_NAME, "
            + "B.INPUT_CODE, B.LIC_TYPE, B.LIC_NUM, B.TEL_NUM, B.FAX_NUM, B.EMAIL_ADDR, "
            + "B.POSTCODE, B.ADDRESS, B.WEBSITE, "
            + "B.LM_ID, C.PRSNL_CODE AS LM_CODE, C.FULL_NAME AS LM_NAME, "
            + "B.SHARED, B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS CTRL_UNIT_NAME, "
            + "B.RECRUITABLE, B.SEQ_NUM, B.UNIT_STATUS, B.REMARKS "
            + "FROM ((((((((WAREH A "
            + "INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
            + "INNER JOIN SYS_UNIT_CLSF G ON(B.UNIT_ID = G.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER K ON (A.OWNER_ID = K.OWNER_ID AND A.WAREH_ID = K.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL C ON(B.LM_ID = C.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL E ON(A.OPR_ID = E.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT D ON(B.CTRL_UNIT_ID = D.UNIT_ID)) "
            + "LEFT OUTER JOIN COST_GRP CG ON(A.FSCL_UNIT_ID = CG.UNIT_ID AND A.COST_GRP_ID = CG.COST_GRP_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT Z ON(A.FSCL_UNIT_ID = Z.UNIT_ID)) ";

    /**
     * Returns true only when no WAREH_STK row of the warehouse has a nonzero quantity in the
     * checked columns. A nonzero count is raised as an exception so the shared catch fills
     * errorHolder and false is returned. The key must be a BigDecimal; any other type fails the
     * cast and ends in the same catch.
     */
    @Override
    public boolean isEmpty(Object warehId, boolean forDeleting,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Deleting uses the stricter test over nine quantity columns; otherwise only on-hand
            // and held stock count.
            if (forDeleting) {
                stmt
                        .prepare("SELECT COUNT(*) AS CNT FROM WAREH_STK WHERE WAREH_ID = :WAREH_ID AND ("
                                + "STK_ON_HAND <> 0 OR "
                                + "QTY_EXPD <> 0 OR "
                                + "QTY_IN_TRAN <> 0 OR "
                                + "QTY_BKD <> 0 OR "
                                + "QTY_CMTD <> 0 OR "
                                + "QTY_HLDN <> 0 OR "
                                + "QTY_AST <> 0 OR "
                                + "QTY_BXD <> 0 OR "
                                + "QTY_PCKD <> 0 ) ");
                stmt.setBigDecimal("WAREH_ID", (BigDecimal) warehId);

                ResultSet rs = stmt.executeQuery();

                // COUNT(*) always yields exactly one row, so next() needs no check; no matching
                // rows gives CNT 0.
                rs.next();
                BigDecimal cnt = rs.getBigDecimal("CNT");

                rs.close();

                stmt.close();
                // compareTo ignores scale, so a count read back as 0 or 0.00 is treated the same.
                if (cnt.compareTo(BigDecimal.ZERO) != 0) {
                    throw new Exception(messageBundle
                            .getString("MSG_WAREHOUSE_IS_NOT_EMPTY"));
                }
            } else {
                // Example: a row with STK_ON_HAND 0, QTY_HLDN 0 and QTY_IN_TRAN 5 is counted by
                // the deleting query (CNT 1, not empty) but not by this one (CNT 0, returns true).
                stmt
                        .prepare("SELECT COUNT(*) AS CNT FROM WAREH_STK WHERE WAREH_ID = :WAREH_ID AND (STK_ON_HAND <> 0 OR QTY_HLDN <> 0) ");
                stmt.setBigDecimal("WAREH_ID", (BigDecimal) warehId);

                ResultSet rs = stmt.executeQuery();

                rs.next();
                BigDecimal cnt = rs.getBigDecimal("CNT");

                rs.close();

                stmt.close();
                if (cnt.compareTo(BigDecimal.ZERO) != 0) {

                    throw new Exception(messageBundle
                            .getString("MSG_WAREHOUSE_IS_NOT_EMPTY"));
                }
            }
            // Reached only when the chosen count was zero.
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
        }
        return false;
    }

    /**
     * Resolves the warehouse assigned to a vender: the vender comes from VenderHome, its
     * CMSD_WAREH_ID is read, and get on this home is called with an [id, owner] key. The owner is
     * element 1 of the vender key, so vender must be an Object[] of at least two elements whose
     * second is a BigDecimal. A failed vender lookup returns false with VenderHome's message,
     * while a vender with no warehouse raises a RemoteException.
     */
    @Override
    public boolean getByVender(Object vender, VariantHolder<Object> holder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            VenderHome venderHome = WaiterFactory
                    .getWaiter(VenderHome.class);
            VariantHolder venderHolder = new VariantHolder();
            venderHolder.value = new RecordSet();
            if (!venderHome.get(vender, venderHolder, errorHolder)) {
                return false;
            }
            RecordSet rs = (RecordSet) venderHolder.value;
            // Only the first vender record is read.
            Record record = rs.getRecord(0);
            if (record.getField("CMSD_WAREH_ID").isNull()) {
                // The message gets VENDER_NUM as its single argument.
                throw new Exception(MessageFormat.format(messageBundle
                        .getString("MSG_COMMISSIONED_WAREHOUSE_HAS_NOT_BEEN_SPECIFIED"),
                        record.getField("VENDER_NUM").getString()));
            }
            BigDecimal cwId = record.getField("CMSD_WAREH_ID").getNumber();

            CommissionedWarehouseHome cmsdHome = WaiterFactory
                    .getWaiter(CommissionedWarehouseHome.class);
            // A BigDecimal first element makes get filter by A.WAREH_ID together with A.OWNER_ID.
            return cmsdHome
                    .get(new Object[] {
                            cwId,
                            ((Object[]) vender)[1] }, holder, errorHolder);
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }

    }

    /**
     * Fills holder with the column layout of selectSql and no records, since WHERE 1 = 2 matches
     * nothing. A set already in holder is reused; an empty holder gets a new TransientRecordSet.
     */
    @Override
    public boolean getStructure(VariantHolder<Object> holder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            if (holder.value == null) {
                holder.value = new TransientRecordSet();
            }
            RecordSet rs = (RecordSet) holder.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(selectSql + " WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
        }
        return false;
    }

    /**
     * Finds one warehouse. Accepted keys: {String, owner} matches K.UNIT_NUM and owner;
     * {BigDecimal, owner} matches A.WAREH_ID and owner; a BigDecimal matches A.WAREH_ID; anything
     * else is cast to String and matches B.UNIT_CODE. A null holder turns the call into an
     * existence check. errorHolder must be non-null, since a miss writes to it.
     */
    @Override
    public boolean get(Object key, VariantHolder<Object> holder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            String sqlPart = selectSql + "WHERE A.WAREH_STATUS <> "
                    + ":WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND ";
            String sql;
            if (holder != null && holder.value == null) {
                holder.value = new TransientRecordSet();
            }
            RecordSet rs = holder != null ? (RecordSet) holder.value : null;
            // The SQL text and the bindings are chosen by the same tests in two separate passes; a
            // new key form must be added to both, or a named parameter is left unbound.
            if (key.getClass().isArray()) {
                sql = sqlPart + "A.OWNER_ID = :OWNER_ID AND ";
                if (((Object[]) key)[0] instanceof String) {
                    sql += "K.UNIT_NUM = :WAREH_NUM";
                } else {
                    sql += "A.WAREH_ID = :WAREH_ID";
                }
            } else {
                if (key instanceof BigDecimal) {
                    sql = sqlPart + "A.WAREH_ID = :WAREH_ID";
                } else {
                    sql = sqlPart + "B.UNIT_CODE = :WAREH_CODE";
                }
            }
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(sql);
            // Both statuses are compared with "D", the deleted mark that remove writes, so removed
            // warehouses or units are not found.
            stmt.setString("WAREH_STATUS", "D");
            stmt.setString("UNIT_STATUS", "D");
            if (key.getClass().isArray()) {
                if (((Object[]) key)[0] instanceof String) {
                    stmt.setString("WAREH_NUM", (String) ((Object[]) key)[0]);
                } else {
                    stmt.setBigDecimal("WAREH_ID",
                            (BigDecimal) ((Object[]) key)[0]);
                }
                stmt.setBigDecimal("OWNER_ID",
                        (BigDecimal) ((Object[]) key)[1]);
            } else {
                if (key instanceof BigDecimal) {
                    stmt.setBigDecimal("WAREH_ID", (BigDecimal) key);
                } else {
                    stmt.setString("WAREH_CODE", (String) key);
                }
            }
            ResultSet resultSet = stmt.executeQuery();
            boolean found;

            // With a holder the rows are loaded and counted; without one, the first next() alone
            // answers, and the result set is closed here because nothing else reads it.
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(resultSet, rs);
                found = rs.recordCount() > 0;
            } else {
                found = resultSet.next();
                resultSet.close();
            }
            stmt.close();
            // A miss is not an exception: errorHolder gets the unknown-object sentence with the
            // WAREH caption and the first key element, so key {"W01", ownerId} reports "W01".
            if (!found) {
                errorHolder.value = MessageFormat.format(
                        DataModel.getDefault()
                                .getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("WAREH"), key
                                .getClass().isArray() ? ((Object[]) key)[0]
                                : key);
            }
            return found;
        } catch (Exception e) {
            // Any SQL or cast failure surfaces as a RemoteException instead of through
            // errorHolder.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Lists the session owner's warehouses that are not marked deleted and whose classification is
     * "DW", further narrowed by filter and by the user's view permission.
     * AttributeJudger.checkEnabled is called before any query is built. resultHolder must already
     * hold a RecordSet, because none is created here.
     */
    @Override
    public boolean list(Object filter, VariantHolder<Object> resultHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            AttributeJudger.checkEnabled("FINANCE.CONSIGMENT");

            // Maps each result field name to its qualified column in selectSql; the map is handed
            // to composeSql together with filter.
            HashMap<String, String> progressEntries = new HashMap<String, String>();

            progressEntries.put("WAREH_ID", "A.WAREH_ID");
            progressEntries.put("OWNER_ID", "A.OWNER_ID");
            progressEntries.put("WAREH_CODE", "B.UNIT_CODE");
            progressEntries.put("WAREH_NAME", "B.UNIT_NAME");
            progressEntries.put("OPR_ID", "A.OPR_ID");
            progressEntries.put("OPR_CODE", "E.PRSNL_CODE");
            progressEntries.put("OPR_NAME", "E.FULL_NAME");
            progressEntries.put("UPD_TIME", "A.UPD_TIME");
            progressEntries.put("WAREH_NUM", "K.UNIT_NUM");
            progressEntries.put("COST_GRP_ID", "A.COST_GRP_ID");
            progressEntries.put("COST_GRP_NAME", "CG.COST_GRP_NAME");
            progressEntries.put("FSCL_UNIT_CODE", "Z.UNIT_CODE");
            progressEntries.put("FSCL_UNIT_NAME", "Z.UNIT_NAME");
            progressEntries.put("UNIT_TYPE", "G.UNIT_TYPE");
            progressEntries.put("WAREH_STATUS", "A.WAREH_STATUS");

            progressEntries.put("INPUT_CODE", "B.INPUT_CODE");
            progressEntries.put("LIC_TYPE", "B.LIC_TYPE");
            progressEntries.put("LIC_NUM", "B.LIC_NUM");
            progressEntries.put("TEL_NUM", "B.TEL_NUM");
            progressEntries.put("FAX_NUM", "B.FAX_NUM");
            progressEntries.put("EMAIL_ADDR", "B.EMAIL_ADDR");
            progressEntries.put("POSTCODE", "B.POSTCODE");
            progressEntries.put("ADDRESS", "B.ADDRESS");
            progressEntries.put("WEBSITE", "B.WEBSITE");
            progressEntries.put("LM_ID", "B.LM_ID");
            progressEntries.put("LM_CODE", "C.PRSNL_CODE");
            progressEntries.put("LM_NAME", "C.FULL_NAME");
            progressEntries.put("SHARED", "B.SHARED");
            progressEntries.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
            progressEntries.put("CTRL_UNIT_CODE", "D.UNIT_CODE");
            progressEntries.put("CTRL_UNIT_NAME", "D.UNIT_NAME");
            progressEntries.put("RECRUITABLE", "B.RECRUITABLE");
            progressEntries.put("SEQ_NUM", "B.SEQ_NUM");
            progressEntries.put("UNIT_STATUS", "B.UNIT_STATUS");
            progressEntries.put("REMARKS", "B.REMARKS");

            // The base condition is never empty, so the buf.length() test below always adds the
            // AND.
            StringBuffer buf = new StringBuffer(
                    "A.OWNER_ID = :OWNER_ID AND "
                            + "A.WAREH_STATUS <> :WAREH_STATUS AND G.UNIT_TYPE = :UNIT_TYPE");

            // 判定是否需要按当前用户的业务权限将查询限定为“A.WAREH_ID IN ( 可查看的ID列表 )”
            VariantHolder accessFlag = new VariantHolder();
            VariantHolder ids = new VariantHolder();

            // examine fills accessFlag and ids; a false return is raised with the message it left
            // in errorHolder.
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).examine(null,
                    "COMMISSIONED_WAREHOUSE_VIEW", accessFlag, ids, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // When access is restricted the allowed ids are written into the SQL text, not bound:
            // ids {12, 40} append " AND(A.WAREH_ID IN (12,40))".
            if (!(Boolean) accessFlag.value) {
                BigDecimal[] allowedIds = (BigDecimal[]) ids.value;

                if (buf.length() > 0) {
                    buf.append(" AND");
                }
                buf.append("(A.WAREH_ID IN (");
                for (int c = 0; c < allowedIds.length; c++) {
                    if (c > 0) {
                        buf.append(",");
                    }
                    buf.append(allowedIds[c]);
                }
                buf.append("))");
            }

            RecordSet rs = (RecordSet) resultHolder.value;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(stmt, selectSql, buf.toString(), "", "",
                    "K.UNIT_NUM", filter, progressEntries);

            // The three named parameters are bound only after composeSql has prepared the
            // statement; the owner comes from the session topic OWNER_ID.
            stmt.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("OWNER_ID"));
            stmt.setString("WAREH_STATUS", "D");
            stmt.setString("UNIT_TYPE", "DW");

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);

            return true;
        } catch (Exception e) {
            // Failures, including permission and attribute checks, return false with the formatted
            // message in errorHolder.
            ExceptionFormat.format(e, errorHolder);
        }

        return false;
    }

    /**
     * Creates a warehouse for the session owner. A null key creates a new SYS_UNIT row; a non-null
     * key reuses an existing unit and changes it only when the owner controls it. Then the WAREH
     * row gets fixed settings, owner and operator fields, an owner link and the "DW" and "SW" unit
     * types, and is saved. Any failure sets errorHolder, marks the transaction for rollback and
     * returns false.
     */
    @Override
    public boolean add(Object key, Object delta,
            VariantHolder<Object> resultHolder, VariantHolder<Object> deltaHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // For a new unit, whatever unitHome.add leaves in resultHolder.value is used below as
            // the warehouse id for the WAREH key, owner link, unit types and download entry.
            resultHolder.value = key;
            DeltaRecordSet rs = (DeltaRecordSet) delta;

            // Permission is checked before any write, with Global.UNKNOWN_ID as the object id.
            if(!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
	               "COMMISSIONED_WAREHOUSE_ADD", Global.UNKNOWN_ID,
	               errorHolder)) {
	           throw new Exception(errorHolder.value);
	       }
	       
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID");

            ResolveHelper helper;
            boolean found = false;
            
            BigDecimal warehId = rs.getNewRecord(0).getField("WAREH_ID").getNumber();
            
            // A warehouse may not be its own owner: a WAREH_ID equal to the session OWNER_ID is
            // rejected.
            if (ownerId.compareTo(warehId) == 0) {
                throw new Exception(messageBundle
                        .getString("MSG_WAREHOUSE_AND_ITS_OWNER_CAN_NOT_BE_THE_SAME"));
            }

            helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            String table = "WAREH";

            SysInformationHome informationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            SysUnitTypeHome unitTypeHome = WaiterFactory
                    .getWaiter(SysUnitTypeHome.class);
            
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            
            SysUnitHome unitHome = WaiterFactory.getWaiter(SysUnitHome.class);
			VariantHolder<Object> oldValueHolder = new VariantHolder<Object>();

			oldValueHolder.value = new RecordSet();
			fieldMap.clear();
			// Maps SYS_UNIT field names to WAREH delta names; copyFrom pulls id, code and name
			// from the delta into the unit record, and copyTo later writes the unit's values back.
			fieldMap.put("UNIT_ID", "WAREH_ID");
			fieldMap.put("UNIT_CODE", "WAREH_CODE");
			fieldMap.put("UNIT_NAME", "WAREH_NAME");
			// A new unit starts as one appended empty record with the unit layout; an existing one
			// starts from its stored values, so unmapped fields keep what is already there.
			if (key == null) {
				if (!unitHome.getStructure(oldValueHolder, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				((RecordSet) oldValueHolder.value).append();
			}
			else {
				if (!unitHome.get(key, oldValueHolder, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}
			RecordSet oldValueSet = (RecordSet) oldValueHolder.value;

			oldValueSet.getRecord(0).copyFrom(rs.getNewRecord(0), fieldMap);
			
            VariantHolder<Object> deltaHolder1 = new VariantHolder<Object>();
            DeltaRecordSet rs1 = new DeltaRecordSet();
			// The edited unit record becomes the delta rs1 that unitHome.add or modify accept.
			RecordSetHelper.saveToDeltaRecordSet(oldValueSet,rs1);
			
			deltaHolder1.value = new DeltaRecordSet();
			
            // A new unit always starts with SHARED "F", UNIT_STATUS "A" and RECRUITABLE "F",
            // whatever the caller sent.
            if (key == null) {
            	rs1.getNewRecord(0).getField("SHARED").setString("F");
            	rs1.getNewRecord(0).getField("UNIT_STATUS").setString("A");
            	rs1.getNewRecord(0).getField("RECRUITABLE").setString("F");
            	if (!unitHome.add(key, rs1, resultHolder,
							deltaHolder1, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
            	
            	// Backfilling copies the values returned by unitHome.add into oldValueSet, so
            	// copyTo below carries them into the WAREH delta.
            	RecordSetHelper.backfillFromDeltaRecordSet(oldValueSet,(DeltaRecordSet) deltaHolder1.value);
            }
            else {
            	
            	resultHolder.value = key;
            	// Otherwise the unit is left unchanged and only its current id, code and name are
            	// copied to the delta.
            	if (rs1.recordCount() == 1 && // 仅有新记录
						oldValueSet.getRecord(0).getField("CTRL_UNIT_ID").getNumber().compareTo(ownerId) == 0) {// 控制单位为当前货主
					if (!unitHome.modify(key, rs1, resultHolder,
							deltaHolder1, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					RecordSetHelper.backfillFromDeltaRecordSet(oldValueSet,(DeltaRecordSet) deltaHolder1.value);
				}
			}
            // Overwrites WAREH_ID, WAREH_CODE and WAREH_NAME in the caller's delta with the unit's
            // values, so the WAREH row shares the unit's id even when the caller left it empty.
            oldValueSet.getRecord(0).copyTo(rs.getNewRecord(0),fieldMap);
            
            // These stock and scanning settings are forced on every add, whatever the caller sent.
            rs.getNewRecord(0).getField("STK_ADOPTED").setString("T"); // 库存管理
            rs.getNewRecord(0).getField("UID_ADOPTED").setString(("F")); // 不采用商品序列号管理
            rs.getNewRecord(0).getField("LOC_ADOPTED").setString("F"); // 不采用仓位管理
            rs.getNewRecord(0).getField("CLN_AREA_ADOPTED").setString("F"); //不采用质检待检区管理
            rs.getNewRecord(0).getField("CLN_RCK_REQD").setString("F"); //不需要质检上架
            rs.getNewRecord(0).getField("NEG_LOC_ATK").setString("T");
            rs.getNewRecord(0).getField("NEG_LOC_STK").setString("T");
            rs.getNewRecord(0).getField("NEG_ATK").setString("T");
            rs.getNewRecord(0).getField("NEG_STK").setString("T");
            rs.getNewRecord(0).getField("AST_ADOPTED").setString("F"); //不使用组装功能
            rs.getNewRecord(0).getField("BST_ADOPTED").setString("F"); //不使用拆分功能
            
            rs.getNewRecord(0).getField("ACPT_UID_REQD").setString("F"); // 不需要收货扫描序列号
            rs.getNewRecord(0).getField("PA_UID_REQD").setString("F"); // 不需要上架扫描序列号
            rs.getNewRecord(0).getField("PICK_UID_REQD").setString("F"); // 不需要拣货扫描序列号
            rs.getNewRecord(0).getField("RCK_UID_REQD").setString("F"); // 不需要复核扫描序列号
            rs.getNewRecord(0).getField("BOX_UID_REQD").setString("F"); // 不需要打包扫描序列号
            
            // Only the cost group keeps a caller value; an empty one defaults to Global.GLOBAL_ID,
            // while fiscal unit and owner always become the session owner.
            if (rs.getNewRecord(0).getField("COST_GRP_ID").isNull()) {
            	rs.getNewRecord(0).getField("COST_GRP_ID").setNumber(Global.GLOBAL_ID); // 成本组
            }
            rs.getNewRecord(0).getField("FSCL_UNIT_ID").setNumber(ownerId); // 记账单位
            rs.getNewRecord(0).getField("OWNER_ID").setNumber(ownerId);
            // Operator fields come from the session topics USER_ID, USER_NUMBER and USER_NAME, and
            // the update time from SysInformationHome.now().
            rs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("USER_ID"));
            rs.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession()
                    .getContext().getTopic("USER_NUMBER"));
            rs.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession()
                    .getContext().getTopic("USER_NAME"));
            rs.getNewRecord(0).getField("UPD_TIME")
                    .setTimestamp(informationHome.now());

            helper.table = table;
            helper.option = 1;

            HashMap<String, Object> keys = new HashMap<String, Object>();

            // foreignKeyValues carries the warehouse id taken from resultHolder, which by now is
            // either the caller's key or the id left by unitHome.add.
            keys.put("WAREH_ID", resultHolder.value);

            helper.foreignKeyValues = keys;

            // 删除时将状态标记为“D”
            HashMap<String, Object> deletedValues = new HashMap<String, Object>();

            deletedValues.put("WAREH_STATUS", "D");
            helper.deletedMarks = deletedValues;

            SysUnitOwnerHome unitOwnerHome = WaiterFactory
                    .getWaiter(SysUnitOwnerHome.class);
            VariantHolder<Object> ownersHolder = new VariantHolder<Object>();

            ownersHolder.value = new RecordSet();

            // At most one owner link may exist, and only for the session owner.
            if (!unitOwnerHome.list((BigDecimal) resultHolder.value,
                    ownersHolder, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            RecordSet owners = (RecordSet) ownersHolder.value;

            for (int i = 0; i < owners.recordCount(); i++) {
                // BigDecimal equals also compares scale, so owner 5 and 5.00 count as different
                // here.
                if (owners.getRecord(i).getField("OWNER_ID").getNumber()
                        .equals(ownerId)) {
                    found = true;
                    break;
                }
            }
            // Cases: no link adds one; one link for this owner is renumbered; one link for another
            // owner or two or more links fail. Example: links {7} with session owner 9 gives found
            // false and count 1, so the call fails.
            if ((found && owners.recordCount() > 1)
                    || (!found && owners.recordCount() >= 1)) {
                throw new Exception(messageBundle
                        .getString("MSG_WAREH_HAS_MORE_THAN_ONE_OWNER"));
            }
            if (found) {
                if (!unitOwnerHome.setNumber((BigDecimal) resultHolder.value,
                        ownerId, rs.getNewRecord(0).getField("WAREH_NUM")
                                .getString(), errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else {
                // A new link is created with the WAREH_NUM from the delta; its return value is not
                // checked.
                unitOwnerHome.add((BigDecimal) resultHolder.value, ownerId, rs
                        .getNewRecord(0).getField("WAREH_NUM").getString());
            }

            // remove deletes these two types and "CW" again for the same owner.
            unitTypeHome.add((BigDecimal) resultHolder.value, ownerId, "DW");
            
            unitTypeHome.add((BigDecimal) resultHolder.value, ownerId, "SW");
            
            // Writes the WAREH row last, after the unit, owner link and types; any exception
            // before or after this still reaches the catch and TxUnit.setRollback.
            helper.save(rs);

            // deltaHolder is optional; when given it receives a copy of the saved delta.
            if (deltaHolder != null) {
                DeltaRecordSet savedDelta = new DeltaRecordSet();

                RecordSetHelper.saveToDeltaRecordSet(rs, savedDelta);
                deltaHolder.value = savedDelta;
            }

            final BigDecimal ownerNumId = rs.getNewRecord(0).getField("OWNER_ID").getNumber();
            final String ownerNumber = rs.getNewRecord(0).getField("WAREH_NUM").getString();
            SysDataExchangePlugInHome plugInHome = WaiterFactory
                    .getWaiter(SysDataExchangePlugInHome.class);
            SysDownloadControlHome downloadControlHome = WaiterFactory
                    .getWaiter(SysDownloadControlHome.class);

            // The download entry is registered under "WAREHOUSE" with the owner and WAREH_NUM, the
            // same call modify and remove make.
            downloadControlHome.register(plugInHome.getUnitMap((BigDecimal) resultHolder.value),
                    ownerNumId, "WAREHOUSE", ownerNumber, ownerNumber, "O");

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
        }

        return false;
    }

    /**
     * Updates an existing warehouse: permission check, unit update when the owner controls the
     * unit, copy-back of id, code and name, operator and time stamps, owner-link renumbering when
     * WAREH_NUM changed, then the WAREH save and a download entry. delta must carry both an old
     * and a new record 0.
     */
    @Override
    public boolean modify(Object key, Object delta,
            VariantHolder<Object> resultHolder, VariantHolder<Object> deltaHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID");
            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();

            DeltaRecordSet rs = (DeltaRecordSet) delta;

            SysInformationHome informationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            
           if(!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
               "COMMISSIONED_WAREHOUSE_MODIFY", Global.UNKNOWN_ID,
               errorHolder)) {
               throw new Exception(errorHolder.value);
           }

            resultHolder.value = key;
            resultHolder.value = key;
            
            SysUnitHome unitHome = WaiterFactory.getWaiter(SysUnitHome.class);

			VariantHolder<Object> oldValueHolder = new VariantHolder<Object>();

			oldValueHolder.value = new RecordSet();
			// key is passed straight to SysUnitHome.get, so it must identify the unit as that home
			// expects.
			if (!unitHome.get(key, oldValueHolder, errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.clear();
			fieldMap.put("UNIT_ID", "WAREH_ID");
			fieldMap.put("UNIT_CODE", "WAREH_CODE");
			fieldMap.put("UNIT_NAME", "WAREH_NAME");
			RecordSet oldValueSet = (RecordSet) oldValueHolder.value;

			oldValueSet.getRecord(0).copyFrom(rs.getNewRecord(0), fieldMap);
			
			VariantHolder<Object> deltaHolder1 = new VariantHolder<Object>();
            DeltaRecordSet rs1 = new DeltaRecordSet();
			
			RecordSetHelper.saveToDeltaRecordSet(oldValueSet,rs1);
			
			// Same rule as in add, but with equals, which also compares scale: a CTRL_UNIT_ID of
			// 5.00 does not equal owner 5 here, while compareTo in add treats them as equal.
			if (rs1.recordCount() == 1 && 
												// 仅有新记录
					oldValueSet.getRecord(0).getField("CTRL_UNIT_ID").getNumber().equals(ownerId) ) {
				// 控制单位为当前货主
				deltaHolder1.value = new DeltaRecordSet();
				if (!unitHome.modify(key, rs1, resultHolder, deltaHolder1,
						errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				RecordSetHelper.backfillFromDeltaRecordSet(oldValueSet,(DeltaRecordSet) deltaHolder1.value);
			}
			// The unit's id, code and name overwrite the delta even when the unit itself was not
			// modified.
			oldValueSet.getRecord(0).copyTo(rs.getNewRecord(0),fieldMap);
			// The operator code comes from the session topic USER_CODE here, while add reads
			// USER_NUMBER.
			rs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("USER_ID"));
            rs.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession()
                    .getContext().getTopic("USER_CODE"));
            rs.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession()
                    .getContext().getTopic("USER_NAME"));
            rs.getNewRecord(0).getField("UPD_TIME")
                    .setTimestamp(informationHome.now());

            // The owner link is renumbered only when the delta's old and new WAREH_NUM differ as
            // strings.
            final String newWarehouseNum = rs.getNewRecord(0).getField("WAREH_NUM").getString();
            final String oldWarehouseNum = rs.getOldRecord(0).getField("WAREH_NUM").getString();

            if (!newWarehouseNum.equals(oldWarehouseNum)) {
                SysUnitOwnerHome unitOwnerHome = WaiterFactory
                        .getWaiter(SysUnitOwnerHome.class);

                if (!unitOwnerHome.setNumber((BigDecimal) key, ownerId,
                        rs.getNewRecord(0).getField("WAREH_NUM").getString(),
                        errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            helper.table = "WAREH";
            helper.option = 1;
            // This omit list is replaced below by one that also holds OWNER_ID.
            helper.omitFields = new String[] { "FSCL_UNIT_ID", "COST_GRP_ID",
                    "STK_ADOPTED", "UID_ADOPTED", "AST_ADOPTED", "BST_ADOPTED",
                    "LOC_ADOPTED" };

            HashMap<String, Object> deletedValues = new HashMap<String, Object>();

            deletedValues.put("WAREH_STATUS", "D");
            helper.deletedMarks = deletedValues;

            HashMap<String, Object> keys = new HashMap<String, Object>();

            keys.put("WAREH_ID", resultHolder.value);

            helper.foreignKeyValues = keys;
            
            helper.omitFields = new String[] {"OWNER_ID", "FSCL_UNIT_ID", "COST_GRP_ID",
                    "STK_ADOPTED", "UID_ADOPTED", "AST_ADOPTED", "BST_ADOPTED",
                    "LOC_ADOPTED"};
            helper.save(rs);

            if (deltaHolder != null) {
                DeltaRecordSet savedDelta = new DeltaRecordSet();

                RecordSetHelper.saveToDeltaRecordSet(rs, savedDelta);
                deltaHolder.value = savedDelta;
            }

            // The warehouse id is read from the saved delta, not from key, to find the unit map
            // for the download entry.
            final BigDecimal warehId = rs.getNewRecord(0).getField("WAREH_ID").getNumber();
            final BigDecimal ownerNumId = rs.getNewRecord(0).getField("OWNER_ID").getNumber();
            final String ownerNumber = rs.getNewRecord(0).getField("WAREH_NUM").getString();
            SysDataExchangePlugInHome plugInHome = WaiterFactory
                    .getWaiter(SysDataExchangePlugInHome.class);
            SysDownloadControlHome downloadControlHome = WaiterFactory
                    .getWaiter(SysDownloadControlHome.class);

            downloadControlHome.register(plugInHome.getUnitMap(warehId),
                    ownerNumId, "WAREHOUSE", ownerNumber, ownerNumber, "O");

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
        }

        return false;
    }

    /**
     * Deletes a warehouse: permission check, owner read from the WAREH row, removal of its "DW",
     * "SW" and "CW" types, the row marked deleted with its child tables named, the owner link
     * dropped once no types remain, then a download entry and an audit record. key must be a
     * BigDecimal warehouse id.
     */
    @Override
    public boolean remove(Object key, VariantHolder<String> errorHolder)
            throws RemoteException {

        try {
           if(!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
               "COMMISSIONED_WAREHOUSE_DELETE", Global.UNKNOWN_ID,
               errorHolder)) {
               throw new Exception(errorHolder.value);
           }

            BigDecimal warehId = (BigDecimal) key;
            BigDecimal ownerId = null;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The owner is read from the stored WAREH row, not from the session; when no row
            // exists ownerId stays null and the calls below receive null.
            stmt.prepare("SELECT A.OWNER_ID FROM WAREH A "
                            + "WHERE A.WAREH_ID = :WAREH_ID");
            stmt.setBigDecimal("WAREH_ID", warehId);

            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                ownerId = rs.getBigDecimal("OWNER_ID");
            }
            rs.close();

            // remove org_unit_type from commissioned
            SysUnitTypeHome unitTypeHome = WaiterFactory
                    .getWaiter(SysUnitTypeHome.class);

            // The "DW", "SW" and "CW" types are removed for this owner.
            unitTypeHome.remove((BigDecimal) key, ownerId, "DW");
            unitTypeHome.remove((BigDecimal) key, ownerId, "SW");
            
            // remove org_unit_type from commissioned
            unitTypeHome.remove((BigDecimal) key, ownerId, "CW");

            // Unit types still held by this warehouse and owner after the removals above decide
            // whether the owner link may go.
            VariantHolder<Object> resultSet = new VariantHolder<Object>();

            resultSet.value = new RecordSet();
            if (!unitTypeHome.list((BigDecimal) key, ownerId, resultSet,
                    errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            RecordSet unitTypes = (RecordSet) resultSet.value;

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "WAREH";
            // WAREH_DMODE and WAREH_RMODE are named as child tables for removeByKey, and the row
            // gets WAREH_STATUS "D", the mark that get and list exclude.
            helper.childTables = new String[] { "WAREH_DMODE", "WAREH_RMODE" };
            HashMap<String, Object> deletedValues = new HashMap<String, Object>();

            deletedValues.put("WAREH_STATUS", "D");
            helper.deletedMarks = deletedValues;
            helper.removeByKey(key);

            // The number is read before the owner link may be removed below, so the download
            // record receives it.
            String ownerNumber = WaiterFactory.getWaiter(SysUnitOwnerHome.class)
            .getNumber(warehId, ownerId);

            // remove commissioned_warehouse org_unit_owner
            if (unitTypes.recordCount() == 0) {
                // Example: if the warehouse still holds another type for this owner, the list is
                // not empty and the link stays.
                WaiterFactory.getWaiter(SysUnitOwnerHome.class)
                        .remove((BigDecimal) key, ownerId);
            }

            stmt.close();
                        
            // 发送下载数据
            SysDataExchangePlugInHome plugInHome = WaiterFactory
                    .getWaiter(SysDataExchangePlugInHome.class);
            SysDownloadControlHome downloadControlHome = WaiterFactory
                    .getWaiter(SysDownloadControlHome.class);

            // The entry uses the owner read from WAREH and the number read before the link
            // removal.
            downloadControlHome.register(plugInHome.getUnitMap(warehId),
                    ownerId, "WAREHOUSE", ownerNumber, ownerNumber,
                    "O");
            
            // The audit record carries the session OWNER_CODE and the warehouse's owner number
            // along with the deleted id.
            Object[] extra = {
        		WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        		ownerNumber
        	};
        	
            SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			auditHome.audit((BigDecimal) key, "COMMISSIONED_WAREHOUSE_DELETE", extra);
			
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            // Any failure, including a denied permission, formats the message, marks the
            // transaction for rollback and returns false.
            TxUnit.setRollback();
        }

        return false;
    }

}
