package com.jalratro.crosslink.material.customersupply.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialRequisitionHome;
import com.jalratro.crosslink.material.selfsupply.waiter.MaterialRequisitionWaiter;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MaterialArrivalNoteWaiter implements MaterialArrivalNoteHome {
    private static final ResourceBundle resourceBundle = ResourceBundle
            .getBundle(MaterialRequisitionWaiter.class.getPackage().getName()
                    + ".Res");

    /**
     * Marks a material arrival note as suspended. data is an Object[] holding the unit id and the
     * note number; a wrong shape or type throws and is turned into a false return.
     */
    public boolean suspend(Object data, VariantHolder<Object> holder,
                           VariantHolder<String> message) throws RemoteException {
        try {
            Object[] fields = (Object[]) data;
            BigDecimal unitId, rcvUnitId, rcvWarehId, delivUnitId;
            String mavNum, mtuNum;
            unitId = (BigDecimal) fields[0];
            mavNum = (String) fields[1];
            // 封存
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The condition on the current SUSPENDED value makes the flip conditional: zero rows
            // means the note does not exist or is already suspended, and both are reported as the
            // same error.
            stmt.prepare("UPDATE MAV "
                    + "SET SUSPENDED = :NEW_SUSPENDED "
                    + "WHERE UNIT_ID = :UNIT_ID "
                    + "AND MAV_NUM = :MAV_NUM " + "AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("MAV_NUM", mavNum);
            // 源状态
            stmt.setString("SUSPENDED", "F");
            // 目标状态
            stmt.setString("NEW_SUSPENDED", "T");

            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));
            }
            stmt.prepare("SELECT MTU_NUM "
                    + "FROM MAV " + "WHERE UNIT_ID = :UNIT_ID "
                    + "AND MAV_NUM = :MAV_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("MAV_NUM", mavNum);

            ResultSet rs = stmt.executeQuery();
            // The result of next() is not checked; the MAV row was just updated under the same
            // key, so one row is expected here.
            rs.next();
            mtuNum = rs.getString("MTU_NUM");

            stmt
                    .prepare("SELECT A.DELIV_UNIT_ID, A.RCV_WAREH_ID, C.OWNER_ID AS RCV_UNIT_ID "
                            + "FROM MTU A LEFT OUTER JOIN WAREH C ON "
                            + "(A.RCV_WAREH_ID = C.WAREH_ID) "
                            + "WHERE A.MTU_NUM = :MTU_NUM");
            stmt.setString("MTU_NUM", mtuNum);

            rs = stmt.executeQuery();
            // If no MTU matches, the getters below fail and the catch rolls everything back.
            rs.next();

            rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");

            rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
            // The receiving warehouse may have no owner or the MTU may have no warehouse, since
            // the join is outer; the note's own unit then stands in as the receiving unit for the
            // task call.
            if (rcvUnitId == null)
                rcvUnitId = unitId;

            rs.close();
            // Setting PROGRESS to itself changes nothing; the update only proves the linked MTU is
            // not cancelled and not at progress "DD", and on most databases it also locks that row
            // until the transaction ends.
            stmt
                    .prepare("UPDATE MTU "
                            + "SET PROGRESS = PROGRESS "
                            + "WHERE MTU_NUM = :MTU_NUM "
                            + "AND PROGRESS <> :PROGRESS "
                            + "AND CANCELLED = :CANCELLED");
            stmt.setString("MTU_NUM", mtuNum);
            stmt.setString("PROGRESS", "DD");
            stmt.setString("CANCELLED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));
            }

            stmt.close();

            // ==========================================================
            // 验证用户对相关仓库的数据权限
            // ==========================================================
            SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class);
            
            // The parameter picks which ids the user must hold rights on: WAREHOUSE checks only
            // the receiving warehouse, VENDEE only the delivering unit, "WAREHOUSE AND VENDEE"
            // needs both, and any other value accepts either one. A missing parameter makes equals
            // throw, which rolls back.
            String privilegeField = sysParameterHome
                    .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
            if (privilegeField.equals("WAREHOUSE")) {
                // Permission is checked after the updates; a refusal still undoes them through the
                // rollback in the catch.
                if (!userPaHome.validate(null,
                        "MATERIAL_ARRIVAL_NOTE_SUSPEND", rcvWarehId, message))
                    throw new Exception(message.value);
            } else if (privilegeField.equals("VENDEE")) {
                if (!userPaHome.validate(null,
                        "MATERIAL_ARRIVAL_NOTE_SUSPEND", delivUnitId, message))
                    throw new Exception(message.value);
            } else if (privilegeField.equals("WAREHOUSE AND VENDEE")) {
                // With ||, the second check runs only if the first passed, so message holds the
                // text of whichever check failed.
                if ((!userPaHome.validate(null,
                        "MATERIAL_ARRIVAL_NOTE_SUSPEND", rcvWarehId, message) || !userPaHome
                        .validate(null, "MATERIAL_ARRIVAL_NOTE_SUSPEND",
                                delivUnitId, message)))
                    throw new Exception(message.value);
            } else {
                // With &&, the second check runs only if the first failed; the error is raised
                // only when both fail, and message then holds the second failure's text.
                if ((!userPaHome.validate(null,
                        "MATERIAL_ARRIVAL_NOTE_SUSPEND", rcvWarehId, message) && !userPaHome
                        .validate(null, "MATERIAL_ARRIVAL_NOTE_SUSPEND",
                                delivUnitId, message)))
                    throw new Exception(message.value);
            }

            
            // 更新待办事件档及通知用户
            GoodsReceivingTaskHome goodsRecvTaskHome = (GoodsReceivingTaskHome) WaiterFactory
                    .getWaiter(GoodsReceivingTaskHome.class);
            // The goods receiving task is keyed by the receiving unit resolved above, not by the
            // caller's unit.
            if (!goodsRecvTaskHome.suspend(rcvUnitId, "MAV", unitId, mavNum,
                    null, message)) {
                throw new Exception(message.value);
            }
            //记入审核记录档
            Object[] parms = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), mavNum };
            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class))
                    .audit(unitId, "MATERIAL_ARRIVAL_NOTE_SUSPEND", parms);

            // With no holder the caller wants only success; otherwise the refreshed note is loaded
            // through the waiter factory rather than this instance, so the reload goes through
            // whatever the factory returns for the interface.
            return holder == null ? true
                    : ((MaterialArrivalNoteHome) WaiterFactory
                    .getWaiter(MaterialArrivalNoteHome.class))
                    .get(data, holder, message);
        } catch (Exception e) {
            // Every failure, including permission and state checks, ends here: the message is
            // filled, the whole transaction is marked for rollback so the MAV and MTU updates
            // above are undone, and false is returned instead of throwing.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses suspend with the same steps and permission rules; the note must currently be
     * suspended.
     */
    public boolean resume(Object data, VariantHolder<Object> holder,
                          VariantHolder<String> message) throws RemoteException {
        try {
            Object[] fields = (Object[]) data;
            BigDecimal unitId, rcvUnitId, rcvWarehId, delivUnitId;
            String mavNum, mtuNum;
            unitId = (BigDecimal) fields[0];
            mavNum = (String) fields[1];
            // 解除封存
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE MAV "
                    + "SET SUSPENDED = :NEW_SUSPENDED "
                    + "WHERE UNIT_ID = :UNIT_ID "
                    + "AND MAV_NUM = :MAV_NUM "
                    + "AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("MAV_NUM", mavNum);
            // 源状态
            stmt.setString("SUSPENDED", "T");
            // 目标状态
            stmt.setString("NEW_SUSPENDED", "F");

            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));
            }
            stmt.prepare("SELECT MTU_NUM "
                    + "FROM MAV " + "WHERE UNIT_ID = :UNIT_ID "
                    + "AND MAV_NUM = :MAV_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("MAV_NUM", mavNum);

            ResultSet rs = stmt.executeQuery();
            rs.next();
            mtuNum = rs.getString("MTU_NUM");

            stmt
                    .prepare("SELECT A.DELIV_UNIT_ID, A.RCV_WAREH_ID, C.OWNER_ID AS RCV_UNIT_ID "
                            + "FROM MTU A LEFT OUTER JOIN WAREH C ON "
                            + "(A.RCV_WAREH_ID = C.WAREH_ID) "
                            + "WHERE A.MTU_NUM = :MTU_NUM");
            stmt.setString("MTU_NUM", mtuNum);

            rs = stmt.executeQuery();
            rs.next();

            rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");

            rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
            if (rcvUnitId == null)
                rcvUnitId = unitId;
            rs.close();
            // Unlike suspend, progress is not checked here; only a cancelled MTU blocks resuming.
            stmt
                    .prepare("UPDATE MTU "
                            + "SET PROGRESS = PROGRESS "
                            + "WHERE MTU_NUM = :MTU_NUM "
                            + "AND CANCELLED = :CANCELLED");
            stmt.setString("MTU_NUM", mtuNum);
            stmt.setString("CANCELLED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));
            }

            stmt.close();
            // ==========================================================
            // 验证用户对相关仓库的数据权限
            // ==========================================================
            SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class);
            
            String privilegeField = sysParameterHome
                    .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
            if (privilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null,
                        "MATERIAL_ARRIVAL_NOTE_RESUME", rcvWarehId, message))
                    throw new Exception(message.value);
            } else if (privilegeField.equals("VENDEE")) {
                if (!userPaHome.validate(null,
                        "MATERIAL_ARRIVAL_NOTE_RESUME", delivUnitId, message))
                    throw new Exception(message.value);
            } else if (privilegeField.equals("WAREHOUSE AND VENDEE")) {
                if ((!userPaHome.validate(null,
                        "MATERIAL_ARRIVAL_NOTE_RESUME", rcvWarehId, message) || !userPaHome
                        .validate(null, "MATERIAL_ARRIVAL_NOTE_RESUME",
                                delivUnitId, message)))
                    throw new Exception(message.value);
            } else {
                if ((!userPaHome.validate(null,
                        "MATERIAL_ARRIVAL_NOTE_RESUME", rcvWarehId, message) && !userPaHome
                        .validate(null, "MATERIAL_ARRIVAL_NOTE_RESUME",
                                delivUnitId, message)))
                    throw new Exception(message.value);
            }

            // 更新待办事件档及通知用户
            GoodsReceivingTaskHome goodsRecvTaskHome = (GoodsReceivingTaskHome) WaiterFactory
                    .getWaiter(GoodsReceivingTaskHome.class);
            if (!goodsRecvTaskHome
                    .resume(rcvUnitId, "MAV", unitId, mavNum, message)) {
                throw new Exception(message.value);
            }
            //记入审核记录档
            Object[] parms = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), mavNum };
            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class))
                    .audit(unitId, "MATERIAL_ARRIVAL_NOTE_RESUME", parms);

            return holder == null ? true
                    : ((MaterialArrivalNoteHome) WaiterFactory
                    .getWaiter(MaterialArrivalNoteHome.class))
                    .get(data, holder, message);
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Abolishes a note that is not suspended: cancels its MTU, refuses if any detail line has
     * moved, calls abolish2, and clears the source mark on a generated requisition.
     */
    public boolean abolish(Object data, VariantHolder<Object> holder,
                           VariantHolder<String> message) throws RemoteException {
        try {
            Object[] key = (Object[]) data;
            BigDecimal unitId = (BigDecimal) key[0];
            String mavNum = (String) key[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // A no-op update used as a guard: zero rows means the note is missing or suspended.
            stmt.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED "
                    + "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM "
                    + "AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("MAV_NUM", mavNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));
            }
            
            // The outer join on MRQ leaves MRQ_NUM null when no requisition exists for the MTU.
            stmt.prepare("SELECT A.MTU_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID,"
                            + "B.MRQ_GEN, C.MRQ_NUM "
                            + "FROM ((MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))"
                            + "LEFT OUTER JOIN MRQ C ON (B.MTU_NUM = C.MTU_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID "
                            + "AND A.MAV_NUM = :MAV_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("MAV_NUM", mavNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            
            String mtuNum = rs.getString("MTU_NUM");
            BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
            boolean crtecsmr = BoolStr.getBoolean(rs.getString("MRQ_GEN"));
            String mrqNum = rs.getString("MRQ_NUM");
            BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");// 仓库权限检查需要
            rs.close();
            
            SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            
            String privilegeField = sysParameterHome.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
            if (privilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null,"MATERIAL_ARRIVAL_NOTE_ABOLISH", rcvWarehId, message))
                    throw new Exception(message.value);
            } else if (privilegeField.equals("VENDEE")) {
                if (!userPaHome.validate(null,"MATERIAL_ARRIVAL_NOTE_ABOLISH", delivUnitId, message))
                    throw new Exception(message.value);
            } else if (privilegeField.equals("WAREHOUSE AND VENDEE")) {
                if ((!userPaHome.validate(null,"MATERIAL_ARRIVAL_NOTE_ABOLISH", rcvWarehId, message) || 
                        !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ABOLISH",delivUnitId, message)))
                    throw new Exception(message.value);
            } else {
                if ((!userPaHome.validate(null,"MATERIAL_ARRIVAL_NOTE_ABOLISH", rcvWarehId, message)
                                && !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ABOLISH",delivUnitId, message)))
                    throw new Exception(message.value);
            }        
                        
            // Only MTUs at one of these five progress codes and not yet cancelled can be
            // abolished; others give zero rows and the abolish is refused.
            stmt.prepare("UPDATE MTU SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
                            + "WHERE MTU_NUM = :MTU_NUM "
                            + "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5) "
                            + "AND CANCELLED = :CANCELLED");
            stmt.setString("MTU_NUM", mtuNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("PROG_3", "DK");
            stmt.setString("PROG_4", "RK");
            stmt.setString("PROG_5", "CK");
            stmt.setString("CANCELLED", "F");//作废前单据应该是有效状态
            stmt.setString("NEW_CANCELLED", "T");
            stmt.setString("NEW_EFFECTIVE", "F");
            if (stmt.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                        DataModel.getDefault().getCaption(
                                                "MAV"), mavNum));
            }
            
            // This check runs after the MTU was already marked cancelled, which is safe only
            // because a failure throws and the catch rolls the cancel back. Any nonzero delivered
            // or received quantity blocks abolishing.
            stmt.prepare("SELECT COUNT(*) AS CNT FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM AND (DELIV_QTY <> 0 OR RCV_QTY <> 0)");
            stmt.setString("MTU_NUM", mtuNum);

            rs = stmt.executeQuery();
            if (rs.next() && rs.getInt("CNT") > 0) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault()
                                .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));
            }
            
            // abolish2 runs in the same transaction; its false return is turned into an exception
            // so the earlier updates roll back.
            if (!abolish2(data, message)) {
                throw new Exception(message.value);
            }
            
            // 如请购单已创建，清除请购单上的来源标志

            if (crtecsmr
                    && !((MaterialRequisitionHome) WaiterFactory
                    .getWaiter(MaterialRequisitionHome.class))
                    .receivingUnitAbolished(new Object[] { delivUnitId,
                            mrqNum }, message)) {
                throw new Exception(message.value);
            }
            
            Object[] parms = {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), mavNum };
            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId,"MATERIAL_ARRIVAL_NOTE_ABOLISH", parms);

            return (holder == null) ? true
                    : ((MaterialArrivalNoteHome) WaiterFactory.getWaiter(MaterialArrivalNoteHome.class))
                                    .get(data, holder, message);
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
        }

        // Reached only after the catch, so every failure path returns false.
        return false;
    }

}
