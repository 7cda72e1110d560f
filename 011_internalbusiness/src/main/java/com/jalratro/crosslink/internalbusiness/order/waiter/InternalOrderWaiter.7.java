package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class InternalOrderWaiter implements InternalOrderHome {
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(InternalOrderWaiter.class
            .getPackage().getName() + ".Res");

    /**
     * Reverts a checked internal order back to progress CN. params is an Object[] holding {unitId,
     * iboNum}.
     */
    public boolean uncheck(Object params, VariantHolder<Object> valueHolder, VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
            String iboNum = (String) ((Object[]) params)[1];

            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            // 更新IBO表
            namedStatement.prepare(
                    "UPDATE IBO "
                            + "SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL "
                            + "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS "
                            + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("IBO_NUM", iboNum);
            namedStatement.setString("PROGRESS", "CK");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_PROGRESS", "CN");
            namedStatement.setString("NEW_EFFECTIVE", "F");
            if (namedStatement.executeUpdate() == 0) { // 校验是否可以解检
                throw new IllogicException(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                DataModel.getDefault().getCaption("IBO"),
                                iboNum));
            }

            // 查寻IBO表
            namedStatement.prepare(
                    "SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND, A.DELIV_WAREH_ID, A.RCV_WAREH_ID "
                            + "FROM (IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))  "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("IBO_NUM", iboNum);
            ResultSet resultSet = namedStatement.executeQuery();
            resultSet.next();
            String ibcNum = resultSet.getString("IBC_NUM");
            BigDecimal delivWarehId = resultSet.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal rcvWarehId = resultSet.getBigDecimal("RCV_WAREH_ID");
            // A missing warehouse falls back to the unit itself. The privilege checks and stock
            // deregistration below therefore always receive a non-null id.
            if (delivWarehId == null) {
                delivWarehId = unitId;
            }
            if (rcvWarehId == null) {
                rcvWarehId = unitId;
            }
            boolean bxiEnabled = BoolStr.getBoolean(resultSet.getString("BXI_ENABLED"));
            String iboKind = resultSet.getString("IBO_KIND");
            resultSet.close();

            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

            String privilegeField = sysParameterHome.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
            // 解检此单据的前置操作
            if (privilegeField.equals("DELIVER")) {
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", delivWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else if (privilegeField.equals("RECEIVER")) {
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else if (privilegeField.equals("DELIVER AND RECEIVER")) {
                // For "DELIVER AND RECEIVER" both warehouses must pass. If the delivering side
                // fails, the receiving side is never checked, and errorHolder keeps the
                // delivering-side message.
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", delivWarehId, errorHolder)
                        || !sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else {
                // In the default branch either side is enough: the order is rejected only when the
                // user lacks the privilege on both the delivering and the receiving warehouse. The
                // second check runs only if the first fails, so errorHolder ends up holding the
                // receiving-side message.
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", delivWarehId, errorHolder)
                        && !sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            // 校验是否存在数量不为0的明细
            namedStatement.prepare(
                    "SELECT COUNT(*) AS CNT "
                            + "FROM IBO_DTL "
                            + "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND (DELIV_QTY <> 0 OR RCV_QTY <> 0)");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("IBO_NUM", iboNum);
            ResultSet resultSetDetail = namedStatement.executeQuery();
            if (resultSetDetail.next()) {
                if (resultSetDetail.getInt("CNT") > 0) {
                    throw new IllogicException(
                            MessageFormat.format(
                                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                    DataModel.getDefault().getCaption("IBO"),
                                    iboNum));
                }
            }
            resultSetDetail.close();

            // 登记点不为CN且单据类型为T时，注销待处理库存
            String pendingRegisterPoint = sysParameterHome.getValue("IBO_PENDING_STOCK_REGISTER_POINT");
            // Pending stock is touched only when the register point is something other than CN,
            // and only for kind T. The delivering warehouse gives up its "CM" entry and the
            // receiving warehouse its "EP" entry. Both must succeed, or the exception rolls back
            // the status change above.
            if (!pendingRegisterPoint.equals("CN")) {
                if (iboKind.equals("T")) {
                    // Orders with box entry enabled keep pending stock in the assorted store, so
                    // they must be deregistered there. Otherwise the pending entries would stay in
                    // the plain stock store and never be removed.
                    if (bxiEnabled) {
                        if (!((AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class)).deregisterPending(delivWarehId, "CM", "IBO", unitId, iboNum, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                        if (!((AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class)).deregisterPending(rcvWarehId, "EP", "IBO", unitId, iboNum, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                    } else {
                        if (!((StockHome) WaiterFactory.getWaiter(StockHome.class)).deregisterPending(delivWarehId, "CM", "IBO", unitId, iboNum, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                        if (!((StockHome) WaiterFactory.getWaiter(StockHome.class)).deregisterPending(rcvWarehId, "EP", "IBO", unitId, iboNum, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                    }
                }
            }

            // 查询明细数据
            RecordSet recordSetDetail = new RecordSet();
            namedStatement.prepare(
                    "SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY AS QTY, A.VAL AS VAL, A.TAX AS TAX, A.MKV AS MKV "
                            + "FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("IBO_NUM", iboNum);
            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSetDetail);
            // 查询BXI表
            RecordSet recordSetBxi = new RecordSet();
            // The box count is returned under the alias QTY so this record set has the same
            // quantity column as the detail set. Both are passed together to reverseAdmeasure.
            namedStatement.prepare(
                    "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY "
                            + "FROM IBO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("IBO_NUM", iboNum);
            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSetBxi);
            // 查询DOC_BOX表
            RecordSet recordSetBox = new RecordSet();
            // Each open box code yields one row with BOX = 1. DISTINCT keeps a box from being
            // counted twice when it is linked to the order more than once.
            namedStatement.prepare(
                    "SELECT DISTINCT BOX_CODE, 1 AS BOX "
                            + "FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED");
            namedStatement.setString("DOC_TYPE", "IBO");
            namedStatement.setBigDecimal("DOC_UNIT_ID", unitId);
            namedStatement.setString("DOC_NUM", iboNum);
            namedStatement.setString("CLOSED", "F");
            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSetBox);
            // 使用BoxHome中的解关Box方法
            if (!((BoxHome) WaiterFactory.getWaiter(BoxHome.class)).unattachByDoc("IBO", unitId, iboNum, null, "CM", errorHolder)) {
                throw new Exception(errorHolder.value);
            }
            // 内部合同冲销，登记点为CN时不冲销
            if (!pendingRegisterPoint.equals("CN")) {
                if (!((InternalContractHome) WaiterFactory.getWaiter(InternalContractHome.class)).reverseAdmeasure(new Object[]{unitId, ibcNum}, new RecordSet[]{recordSetDetail, recordSetBxi, recordSetBox}, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            this.checkDocument(params);

            // wedge
            WedgeManager.run(InternalOrderWaiter.class.getName() + ".uncheck", params);

            // 审计
            Object[] temp;
            temp = new Object[]{WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_CODE"),
                    iboNum};
            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId,
                    "INTERNAL_ORDER_UNCHECK",
                    temp);

            // 查寻
            return valueHolder == null ? true : ((InternalOrderHome) WaiterFactory.getWaiter(InternalOrderHome.class)).get(params, valueHolder, errorHolder);
        } catch (Exception e) {
            // Every failure, including a rejected privilege check, is reported through
            // errorHolder, and the transaction is marked for rollback rather than rethrown.
            // Callers must test the boolean result.
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Marks an internal order as suspended and suspends its delivery and receiving tasks. params
     * is {unitId, iboNum}. An order in progress RD, or one that is already suspended or cancelled,
     * is rejected.
     */
    public boolean suspend(Object params, VariantHolder<Object> valueHolder, VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
            String iboNum = (String) ((Object[]) params)[1];

            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            // 更新
            namedStatement.prepare(
                    "UPDATE IBO "
                            + "SET SUSPENDED = :NEW_SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS <> :PROGRESS "
                            + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("IBO_NUM", iboNum);
            namedStatement.setString("PROGRESS", "RD");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_SUSPENDED", "T");
            if (namedStatement.executeUpdate() == 0) {
                throw new IllogicException(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                DataModel.getDefault().getCaption("IBO"),
                                iboNum));
            }

            // 执行查询调入方单位ID和调出方单位ID
            namedStatement.prepare(
                    "SELECT A.RCV_WAREH_ID, A.DELIV_WAREH_ID, B.OWNER_ID AS DELIV_UNIT_ID, C.OWNER_ID AS RCV_UNIT_ID " +
                            "FROM ((IBO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)) " +
                            "LEFT OUTER JOIN WAREH C ON (A.RCV_WAREH_ID = C.WAREH_ID)) " +
                            "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("IBO_NUM", iboNum);
            ResultSet resultSet = namedStatement.executeQuery();
            resultSet.next();
            BigDecimal rcvWarehId = resultSet.getBigDecimal("RCV_WAREH_ID");
            BigDecimal delivWarehId = resultSet.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal delivUnitId = resultSet.getBigDecimal("DELIV_UNIT_ID");
            BigDecimal rcvUnitId = resultSet.getBigDecimal("RCV_UNIT_ID");
            resultSet.close();
            // Only the unit ids get a fallback here. The warehouse ids passed to the privilege
            // checks may still be null.
            if (delivUnitId == null) {
                delivUnitId = unitId;
            }
            if (rcvUnitId == null) {
                rcvUnitId = unitId;
            }
            namedStatement.close();

            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

            String privilegeField = sysParameterHome.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
            // 挂起此单据的前置操作
            if (privilegeField.equals("DELIVER")) {
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", delivWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else if (privilegeField.equals("RECEIVER")) {
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else if (privilegeField.equals("DELIVER AND RECEIVER")) {
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", delivWarehId, errorHolder)
                        || !sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else {
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", delivWarehId, errorHolder)
                        && !sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            // The delivery task is suspended under the delivering unit, and the receiving task
            // under the receiving unit. Either failure undoes the status change.
            if (!((GoodsDeliveryTaskHome) WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class)).suspend(delivUnitId, "IBO", unitId, iboNum, null, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            if (!((GoodsReceivingTaskHome) WaiterFactory.getWaiter(GoodsReceivingTaskHome.class)).suspend(rcvUnitId, "IBO", unitId, iboNum, null, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // 审计
            Object[] temp;
            temp = new Object[]{WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_CODE"),
                    iboNum};
            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId, "INTERNAL_ORDER_SUSPEND",
                    temp);

            // wedge
            WedgeManager.run(InternalOrderWaiter.class.getName() + ".suspend", params);

            // 查寻
            return valueHolder == null ? true : ((InternalOrderHome) WaiterFactory.getWaiter(InternalOrderHome.class)).get(params, valueHolder, errorHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Clears the suspended flag and resumes both logistics tasks. params is {unitId, iboNum}. Only
     * an order that is suspended and not cancelled qualifies, and progress is not checked.
     */
    public boolean resume(Object params, VariantHolder<Object> valueHolder, VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
            String iboNum = (String) ((Object[]) params)[1];

            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            // 更新
            namedStatement.prepare(
                    "UPDATE IBO "
                            + "SET SUSPENDED = :NEW_SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM "
                            + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("IBO_NUM", iboNum);
            namedStatement.setString("SUSPENDED", "T");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_SUSPENDED", "F");
            if (namedStatement.executeUpdate() == 0) {
                throw new IllogicException(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                                DataModel.getDefault().getCaption("IBO"),
                                iboNum));
            }

            // 执行查询调入方单位ID和调出方单位ID
            namedStatement.prepare(
                    "SELECT A.RCV_WAREH_ID, A.DELIV_WAREH_ID, B.OWNER_ID AS DELIV_UNIT_ID, C.OWNER_ID AS RCV_UNIT_ID " +
                            "FROM ((IBO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)) " +
                            "LEFT OUTER JOIN WAREH C ON (A.RCV_WAREH_ID = C.WAREH_ID)) " +
                            "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("IBO_NUM", iboNum);
            ResultSet resultSet = namedStatement.executeQuery();
            resultSet.next();
            BigDecimal rcvWarehId = resultSet.getBigDecimal("RCV_WAREH_ID");
            BigDecimal delivWarehId = resultSet.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal delivUnitId = resultSet.getBigDecimal("DELIV_UNIT_ID");
            BigDecimal rcvUnitId = resultSet.getBigDecimal("RCV_UNIT_ID");
            resultSet.close();
            if (delivUnitId == null) {
                delivUnitId = unitId;
            }
            if (rcvUnitId == null) {
                rcvUnitId = unitId;
            }
            namedStatement.close();

            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

            String privilegeField = sysParameterHome.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
            // 解挂此单据的前置操作
            if (privilegeField.equals("DELIVER")) {
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", delivWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else if (privilegeField.equals("RECEIVER")) {
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else if (privilegeField.equals("DELIVER AND RECEIVER")) {
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", delivWarehId, errorHolder)
                        || !sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else {
                if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", delivWarehId, errorHolder)
                        && !sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            // Tasks are resumed with the same owning units that suspend used, so each task is
            // found under the unit it was suspended with.
            if (!((GoodsDeliveryTaskHome) WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class)).resume(delivUnitId, "IBO", unitId, iboNum, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            if (!((GoodsReceivingTaskHome) WaiterFactory.getWaiter(GoodsReceivingTaskHome.class)).resume(rcvUnitId, "IBO", unitId, iboNum, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // 审计
            Object[] temp;
            temp = new Object[]{WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_CODE"),
                    iboNum};
            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId, "INTERNAL_ORDER_RESUME",
                    temp);

            // wedge
            WedgeManager.run(InternalOrderWaiter.class.getName() + ".resume", params);

            // 查寻
            return valueHolder == null ? true : ((InternalOrderHome) WaiterFactory.getWaiter(InternalOrderHome.class)).get(params, valueHolder, errorHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

}
