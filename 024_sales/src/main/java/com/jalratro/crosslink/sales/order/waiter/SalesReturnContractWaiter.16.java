package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

public class SalesReturnContractWaiter implements SalesReturnContractHome {
    /**
     * Rolls back a receive on a sales return contract (SRC) and everything the receive fed:
     * contract progress and received totals, delivery notes, quotas, stock, supply, current
     * accounts and linked contracts. The key is {UNIT_ID, SRC_NUM}. The data is {detail record
     * set, box-item record set}, and the same data is passed on to the linked homes. On any
     * failure the message goes into errorHolder, the transaction is marked for rollback and false
     * is returned, so work already done by earlier steps is undone with it.
     */
    public boolean reverseReceive(Object key, Object data,
                                  VariantHolder<String> errorHolder) {
        try {
            // The caller's OWNER_ID is kept here so it can be put back after the nested
            // reverseReceive on the intermediate contract, which switches the owner.
            BigDecimal topic_unit_id = (BigDecimal) WaiterFactory.getSession().
                    getContext().getTopic("OWNER_ID");
            BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
            String src_num = (String) ((Object[]) key)[1];
            RecordSet detailRecordSet = ((RecordSet[]) data)[0];
            RecordSet bxiRecordSet = ((RecordSet[]) data)[1];

            NamedStatement namedStatement = new NamedStatement(TxUnit.
                    getConnection());

            // 锁定SRC回退单据状态
            namedStatement.prepare("UPDATE SRC SET " +
                                   "SUSPENDED = SUSPENDED " + // 锁定行
                                   "WHERE UNIT_ID = :UNIT_ID AND " +
                                   "SRC_NUM = :SRC_NUM AND " +
                                   "SUSPENDED = :SUSPENDED");
            namedStatement.setBigDecimal("UNIT_ID", unit_id);
            namedStatement.setString("SRC_NUM", src_num);
            namedStatement.setString("SUSPENDED", "F"); //$NON-NLS-1$
            // The no-op update takes a row lock, so two reversals of the same SRC run one after
            // the other. Zero rows means the SRC does not exist or is suspended.
            if (namedStatement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption("SRC"), //$NON-NLS-1$
                        src_num));
            }

            // 取得RTC状态及其他信息
            namedStatement.prepare(
                    "SELECT A.RTC_NUM, B.VENDER_ID, B.VDE_INVD, B.VDR_WAREH_ID," +
                    " B.MULTI_IMPL, B.TRAN_UNIT_ID, B.PSC_NUM," + //$NON-NLS-1$
                    " B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID,"+ //$NON-NLS-1$
                    " B.BXI_ENABLED, B.PRC_GEN, B.VENDEE_ID,"+ //$NON-NLS-1$
                    " B.PROGRESS, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID,"+ //$NON-NLS-1$
                    " B.SRC_DOC_NUM, B.ACC_ENABLED," + //$NON-NLS-1$
                    " B.RTNA_INVD, RTN_ACC_SITE,"+ //$NON-NLS-1$
                    " B.TTL_VAL, B.TTL_DELIV_VAL," +
                    " $IIF$(B.TTL_RCV_VAL IS NULL, 0, B.TTL_RCV_VAL) AS OLD_RCV_VAL," + //$NON-NLS-1$
                    " ACC_VAL," + //$NON-NLS-1$
                    " B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM,"+ //$NON-NLS-1$
                    " B.EXEC_RTC_NUM, B.END_RTC_NUM"+ //$NON-NLS-1$
                    " FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" + //$NON-NLS-1$
                    "WHERE A.UNIT_ID = :UNIT_ID AND"+ //$NON-NLS-1$
                    " A.SRC_NUM = :SRC_NUM AND"+ //$NON-NLS-1$
                    " A.SUSPENDED = :SUSPENDED"); //$NON-NLS-1$
            namedStatement.setBigDecimal("UNIT_ID", unit_id);
            namedStatement.setString("SRC_NUM", src_num);
            namedStatement.setString("SUSPENDED", "F"); //$NON-NLS-1$
            java.sql.ResultSet resultSet = namedStatement.executeQuery();
            // No row means the SRC became suspended, or it has no matching RTC row.
            if (!resultSet.next()) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption("SRC"), //$NON-NLS-1$
                        src_num));
            }
            String rtc_num = resultSet.getString("RTC_NUM"); //$NON-NLS-1$
            boolean prc_gen = BoolStr.getBoolean(resultSet.
                                                 getString("PRC_GEN")); //$NON-NLS-1$
            java.math.BigDecimal vender_id = resultSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$
            java.math.BigDecimal vendee_id = resultSet.getBigDecimal("VENDEE_ID"); //$NON-NLS-1$
            boolean bxi_enabled = BoolStr.getBoolean(resultSet.getString(
                    "BXI_ENABLED")); //$NON-NLS-1$
            boolean acc_enabled = BoolStr.getBoolean(resultSet.getString(
                    "ACC_ENABLED")); //$NON-NLS-1$
            java.math.BigDecimal acc_val = resultSet.getBigDecimal("ACC_VAL"); //$NON-NLS-1$
            java.math.BigDecimal ttl_val = resultSet.getBigDecimal("TTL_VAL"); //$NON-NLS-1$
            java.math.BigDecimal ttl_deliv_val = resultSet.getBigDecimal(
                    "TTL_DELIV_VAL"); //$NON-NLS-1$
            String rtn_acc_site = resultSet.getString("RTN_ACC_SITE"); //$NON-NLS-1$
            java.math.BigDecimal
                    vdr_wareh_id = resultSet.getBigDecimal("VDR_WAREH_ID"); //$NON-NLS-1$
            // When no vendor warehouse is set, the vendor unit itself is used as the warehouse for
            // the stock registration further down.
            if (vdr_wareh_id == null) {
                vdr_wareh_id = (java.math.BigDecimal) vender_id;
            }

            String psc_num = resultSet.getString("PSC_NUM"); //$NON-NLS-1$
            boolean multi_impl = BoolStr.getBoolean(resultSet.getString(
                    "MULTI_IMPL")); //$NON-NLS-1$
            boolean vde_invd = BoolStr.getBoolean(resultSet.getString(
                    "VDE_INVD")); //$NON-NLS-1$
            java.math.BigDecimal vdr_fscal_unit_id = resultSet.getBigDecimal(
                    "VDR_FSCL_UNIT_ID"); //$NON-NLS-1$
            java.math.BigDecimal vde_fscal_unit_id = resultSet.getBigDecimal(
                    "VDE_FSCL_UNIT_ID"); //$NON-NLS-1$
            java.math.BigDecimal tran_unit_id = resultSet.getBigDecimal(
                    "TRAN_UNIT_ID"); //$NON-NLS-1$
            java.math.BigDecimal old_rcv_val = resultSet.getBigDecimal(
                    "OLD_RCV_VAL"); //$NON-NLS-1$
            String src_doc_type = resultSet.getString("SRC_DOC_TYPE"); //$NON-NLS-1$
            String src_doc_num = resultSet.getString("SRC_DOC_NUM"); //$NON-NLS-1$
            java.math.BigDecimal src_doc_unit_id = resultSet.getBigDecimal(
                    "SRC_DOC_UNIT_ID"); //$NON-NLS-1$
            String progress = resultSet.getString("PROGRESS"); //$NON-NLS-1$
            boolean rtna_invd = BoolStr.getBoolean(resultSet.getString(
                    "RTNA_INVD")); //$NON-NLS-1$
            boolean is_sr_itmd = BoolStr.getBoolean(resultSet.getString(
                    "IS_SR_ITMD")); //$NON-NLS-1$
            boolean is_pr_itmd = BoolStr.getBoolean(resultSet.getString(
                    "IS_PR_ITMD")); //$NON-NLS-1$
            String itmd_rtc_num = resultSet.getString("ITMD_RTC_NUM"); //$NON-NLS-1$
            String exec_rtc_num = resultSet.getString("EXEC_RTC_NUM"); //$NON-NLS-1$
            String end_rtc_num  = resultSet.getString("END_RTC_NUM"); //$NON-NLS-1$
            // The result set is closed before namedStatement is prepared again, because the
            // statement object is reused for every query below.
            resultSet.close();

            // 状态锁定
            namedStatement.prepare(
                    "UPDATE RTC SET " + "PROGRESS = PROGRESS " + // 锁定行
                    "WHERE RTC_NUM = :RTC_NUM AND " + "CANCELLED = :CANCELLED ");
            namedStatement.setString("RTC_NUM", rtc_num);
            namedStatement.setString("CANCELLED", "F");
            // This is a second no-op lock, on the RTC row. A cancelled contract updates zero rows
            // and cannot be reversed.
            if (namedStatement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption("SRC"), //$NON-NLS-1$
                        src_num));
            }

            SysParameterHome sysParameterHome = (SysParameterHome)
                                                WaiterFactory.getWaiter(
                    com.jalratro.workbench.config.homeintf.
                    SysParameterHome.class);
            // The parameter widens which progress states a single-implementation contract may be
            // reversed from.
            boolean sdmrEnable = BoolStr.getBoolean(sysParameterHome.getValue(
                    "SALES_RETURN_CONTRACT_SDMR_ENABLED")); //$NON-NLS-1$
            // A multi-implementation contract, or one with an execution contract, may only be
            // reversed from CK. Any other contract may be reversed from RD. It may also be
            // reversed from CK or DD, but only when SALES_RETURN_CONTRACT_SDMR_ENABLED is on.
            if (multi_impl || exec_rtc_num != null) {
                if (!progress.equals("CK")) {
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), //$NON-NLS-1$
                            DataModel.getDefault().getCaption("SRC"), //$NON-NLS-1$
                            src_num));
                }
            } else {
                if (!progress.equals("RD")) {
                    if (!sdmrEnable ||
                        (!progress.equals("CK") && !progress.equals("DD"))) {
                        throw new IllogicException(MessageFormat.format(
                                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), //$NON-NLS-1$
                                DataModel.getDefault().getCaption("SRC"), //$NON-NLS-1$
                                src_num));
                    }
                }
            }

            // 状态修改
            namedStatement.prepare(
                    "UPDATE RTC SET PROGRESS = :NEW_PROGRESS," + //$NON-NLS-1$
                    " TASKS_IN_RCV = TASKS_IN_RCV + 1 " + //$NON-NLS-1$
                    "WHERE RTC_NUM = :RTC_NUM ");
            namedStatement.setString("RTC_NUM", rtc_num); //$NON-NLS-1$
            // The progress goes back to CK for multi-implementation contracts and to RG otherwise.
            // TASKS_IN_RCV is incremented in both cases.
            if (multi_impl || exec_rtc_num != null) {
                namedStatement.setString("NEW_PROGRESS", "CK"); //$NON-NLS-1$
            } else {
                namedStatement.setString("NEW_PROGRESS", "RG"); //$NON-NLS-1$
            }
            namedStatement.executeUpdate();

            // Only a non-intermediate contract with an end contract does this step. It reverses
            // and then abolishes the effective delivery notes raised from that end purchase return
            // contract, newest fiscal date first.
            if (!is_sr_itmd && !is_pr_itmd && end_rtc_num != null) {
                com.jalratro.crosslink.logistics.delivering.homeintf.
                GoodsDeliveryNoteHome goodsDeliveryNoteHome =
                (com.jalratro.crosslink.logistics.delivering.homeintf.
                 GoodsDeliveryNoteHome)
                 WaiterFactory.getWaiter(com.jalratro.crosslink.logistics.
                                        delivering.homeintf.
                                        GoodsDeliveryNoteHome.class);

                namedStatement.prepare("SELECT STB_NUM FROM STB " +
                                                  "WHERE SRC_DOC_TYPE = :SRC_DOC_TYPE AND " +
                                                  "SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND " +
                                                  "SRC_DOC_NUM = :SRC_DOC_NUM AND " + //$NON-NLS-1$
                                                  "EFFECTIVE = :EFFECTIVE ORDER BY FSCL_DATE DESC");

                com.jalratro.crosslink.purchase.order.homeintf.
                PurchaseReturnContractHome purchaseReturnContractHome =
                (com.jalratro.crosslink.purchase.order.homeintf.
                 PurchaseReturnContractHome)
                 WaiterFactory.getWaiter(com.jalratro.crosslink.purchase.
                                        order.homeintf.
                                        PurchaseReturnContractHome.class);

                Object endPrcKey = purchaseReturnContractHome.getKeyByInnerId(
                        end_rtc_num);

                // The delivery notes belong to the end PRC, so they are looked up and handled
                // under that contract's unit, not this SRC's unit.
                namedStatement.setString("SRC_DOC_TYPE", "PRC");
                namedStatement.setBigDecimal("SRC_DOC_UNIT_ID",
					     (BigDecimal)((Object [])endPrcKey)[0]);
                namedStatement.setString("SRC_DOC_NUM", 
					 (String)((Object [])endPrcKey)[1]);
                namedStatement.setString("EFFECTIVE", "T");

                java.sql.ResultSet resultSet2 = namedStatement.executeQuery();
                java.math.BigDecimal stb_prod_id   = null;
                java.math.BigDecimal stb_qty       = null;
                // 一旦有不匹配的出库单，后续出库单均不再回退
                boolean              all_match     = true;

                while (resultSet2.next()) {
                    String stb_num = resultSet2.getString("STB_NUM");
                    if (stb_num != null) {
                        VariantHolder data2 = new VariantHolder();
                        RecordSet stbDetailRecordSet = new RecordSet();
                        RecordSet[] rsa = new RecordSet[4];
                        rsa[1] = stbDetailRecordSet;
                        data2.value = rsa;
                        if (!goodsDeliveryNoteHome.get(
                                new Object[] {
                                (BigDecimal) ((Object[]) endPrcKey)[0],
                                stb_num
                        },
                                data2,
                                errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        } else {
                            stbDetailRecordSet = ((RecordSet[]) data2.value)[1];
                            for (int i=0; i<detailRecordSet.recordCount(); ++i) {
				stb_prod_id = stbDetailRecordSet.getRecord(i).
				    getField("PROD_ID").getNumber();
				stb_qty     = stbDetailRecordSet.getRecord(i).
				    getField("QTY").getNumber();
				// A delivery line matches only when the detail set holds the same product with the
				// negated quantity. For example, a delivery quantity of 5 matches a detail row
				// with quantity -5. If any line has no match, all_match is cleared.
				if (detailRecordSet.locate(
                                        0,
                                        new String[] {
                                        "PROD_ID",
                                        "QTY"
                                },
                                        new Object[] {
                                        stb_prod_id,
                                        stb_qty.negate()
                                },
                                        0) < 0) {
                                    all_match = false;
                                    break;
                                }
                            }

                            // A note is abolished only after its deliver has been reversed. A
                            // failure in either step aborts the whole reversal.
                            if (all_match) {
                                if (!goodsDeliveryNoteHome.reverseDeliver(new Object[] {
                                        (BigDecimal) ((Object[]) endPrcKey)[0],
                                        stb_num
                                }, null,
                                                                          errorHolder)) {
                                    throw new Exception((String) errorHolder.value);
                                } else {
                                    if (!goodsDeliveryNoteHome.abolish(new Object[] {
                                            (BigDecimal) ((Object[]) endPrcKey)[0],
                                            stb_num
                                    }, null,
                                                                       errorHolder)) {
                                        throw new Exception((String) errorHolder.value);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 全量更新RTC_DTL收货数量字段
            com.jalratro.econnect.db.ResolveHelper resolveHelper = new
                    ResolveHelper();
            HashMap fieldMap = new HashMap();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "RTC_DTL"; //$NON-NLS-1$
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("RTC_NUM", rtc_num);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            resolveHelper.map = fieldMap;
            fieldMap.put("RCV_QTY", "QTY");//$NON-NLS-1$//$NON-NLS-2$
            fieldMap.put("RCV_VAL", "VAL");//$NON-NLS-1$//$NON-NLS-2$
            fieldMap.put("RCV_TAX", "TAX");//$NON-NLS-1$//$NON-NLS-2$
            fieldMap.put("RCV_MKV", "MKV");//$NON-NLS-1$//$NON-NLS-2$
            // fillIn overwrites the RCV_* columns of RTC_DTL from the QTY/VAL/TAX/MKV fields of
            // the incoming detail set. The rows are keyed to this contract by the RTC_NUM foreign
            // key.
            resolveHelper.fillIn(detailRecordSet,
                                 new String[] {
                                 "QTY", "VAL", "TAX", "MKV"
                                 },
                                 null);
            // The map is cleared because resolveHelper holds the same map object, and the
            // aggregate step must not see the fillIn mapping.
            fieldMap.clear();
            ResolveHelper.Aggregate[] aggrArray = new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0,
                                                "RCV_QTY", "TTL_RCV_QTY"), //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                    new ResolveHelper.Aggregate(0,
                                                "RCV_VAL", "TTL_RCV_VAL"), //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                    new ResolveHelper.Aggregate(0,
                                                "RCV_TAX", "TTL_RCV_TAX"), //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                    new ResolveHelper.Aggregate(0,
                                                "RCV_MKV", "TTL_RCV_MKV") //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
            };
            // This recomputes TTL_RCV_* on RTC as sums over RTC_DTL. The totals stay consistent
            // with the detail rows just written.
            resolveHelper.aggregate(aggrArray, "RTC"); //$NON-NLS-1$
            // 全量更新RTC_BXI收货数量字段
            if (bxi_enabled) {
                // The helper keeps the RTC_NUM foreign key, so only the table and the mapping
                // change for the box-item rows.
                resolveHelper.table = "RTC_BXI"; //$NON-NLS-1$
                fieldMap.put("RCV_BOX", "QTY");//$NON-NLS-1$//$NON-NLS-2$
                resolveHelper.fillIn(bxiRecordSet, new String[] {"QTY"}, //$NON-NLS-1$
                                     null);
                fieldMap.clear();
                aggrArray = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0,
                        "RCV_BOX", "TTL_RCV_BOX") //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                };
                resolveHelper.aggregate(aggrArray, "RTC"); //$NON-NLS-1$
            }

            // 订货单
            com.jalratro.crosslink.sales.order.homeintf.
            SalesContractHome
            salesContractHome =
            (com.jalratro.crosslink.sales.order.homeintf.
             SalesContractHome)
             WaiterFactory.getWaiter(com.jalratro.crosslink.sales.order.
                                            homeintf.SalesContractHome.class);
            if (psc_num != null) {
                // The linked sales contract gets the same data so it can undo its own return
                // receive.
                if (!salesContractHome.reverseReturnReceive(psc_num, data,
                        errorHolder)) {
                    throw new Exception((String) errorHolder.value);
                }
            }

            // 是否冻结销售返货额度
            if (!is_sr_itmd && !is_pr_itmd && rtna_invd) {
                // 订货方协议
                RecordSet aggrRecordSet = new RecordSet();
                com.jalratro.crosslink.sales.document.homeintf.
                SalesAgreementHome
                salesSalesAgreementHome = (com.jalratro.crosslink.sales.
                                           document.homeintf.
                                           SalesAgreementHome)WaiterFactory.
                                  getWaiter(com.jalratro.crosslink.sales.
                                            document.homeintf.
                                            SalesAgreementHome.class);
                VariantHolder data3 = new VariantHolder();
                RecordSet[] rsa = new RecordSet[4];
                rsa[0] = new RecordSet();
                data3.value = rsa;
                if (!salesSalesAgreementHome.getByVender(vendee_id, data3,
                        errorHolder)) {
                    throw new Exception((String) errorHolder.value);
                }

                // The first agreement record of the vendee is used. getByVender must return at
                // least one record.
                String rtn_ctrl =
                        ((RecordSet[]) data3.value)[0].getRecord(0).
                        getField("RTN_CTRL").getString(); //$NON-NLS-1$

                if (rtn_ctrl.equals("Q")) { //$NON-NLS-1$
                    com.jalratro.crosslink.sales.returnable.homeintf.
                    SalesRtqQuotaHome
                    salesSalesRtqQuotaHome =
                    (com.jalratro.crosslink.sales.returnable.homeintf.
                     SalesRtqQuotaHome)
                     WaiterFactory.getWaiter(com.jalratro.crosslink.sales.
                                                    returnable.homeintf.
                                                    SalesRtqQuotaHome.class);
                    // The quota is kept per product class, so the detail quantities are summed by
                    // PROD_CLS_ID first.
                    aggrRecordSet = RecordSetHelper.aggregateRecordSet(detailRecordSet, new String[] {"PROD_CLS_ID"}, new String[] {"QTY"});
                    // A clone is consumed because aggrRecordSet is still needed for the freeze in
                    // the multi-implementation branch.
                    if (!salesSalesRtqQuotaHome.consume(vendee_id, (RecordSet)aggrRecordSet.clone(),
                                               errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }
                    if (multi_impl) {
                        if (!salesSalesRtqQuotaHome.freeze(vendee_id, "SRC",
                                                  unit_id, src_num, aggrRecordSet,
                                                  errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }
                    } else {
                        // A single-implementation contract freezes the whole remaining quantity
                        // (QTY - RCV_QTY) per class, read back after the RCV_QTY rewrite above.
                        namedStatement.prepare("SELECT B.PROD_CLS_ID, SUM(A.QTY - A.RCV_QTY) AS QTY FROM ( RTC_DTL A " + //$NON-NLS-1$
                                               "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" + //$NON-NLS-1$
                                               "WHERE A.RTC_NUM = :RTC_NUM " + //$NON-NLS-1$ 
                                               "GROUP BY B.PROD_CLS_ID "); //$NON-NLS-1$
                        namedStatement.setString("RTC_NUM",rtc_num); //$NON-NLS-1$
                        RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),aggrRecordSet);
                        if (!salesSalesRtqQuotaHome.freeze(vendee_id, "SRC",
                                                  unit_id, src_num, aggrRecordSet,
                                                  errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }
                    }

                } else {
                    if (rtn_ctrl.equals("V")) { //$NON-NLS-1$
                        com.jalratro.crosslink.sales.returnable.homeintf.
                        SalesRtvQuotaHome
                        salesSalesRtvQuotaHome =
                        (com.jalratro.crosslink.sales.returnable.homeintf.
                         SalesRtvQuotaHome)
                         WaiterFactory.getWaiter(com.jalratro.crosslink.
                                                        sales.returnable.
                                                        homeintf.
                                                        SalesRtvQuotaHome.
                                                        class);
                        // TTL_RCV_VAL is read again because the aggregate step has just changed
                        // it. old_rcv_val holds the value from before the change.
                        namedStatement.prepare(
                                "SELECT TTL_RCV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
                        namedStatement.setString("RTC_NUM", rtc_num);
                        namedStatement.executeQuery();
                        java.sql.ResultSet resultSet3 = namedStatement.
                                executeQuery();
                        resultSet3.next();
                        java.math.BigDecimal rcv_val = resultSet3.
                                getBigDecimal("TTL_RCV_VAL");
                        resultSet3.close();

                        if (rcv_val == null) {
                            rcv_val = BigDecimal.ZERO;
                        }
                        // The delta is the received value that is being taken back. For example,
                        // old 1000 and new 600 gives a delta of 400, and consume(-400) returns 400
                        // to the value quota.
                        BigDecimal rcv_delta_val = old_rcv_val.subtract(
                                rcv_val);
                        if (!salesSalesRtvQuotaHome.consume(vendee_id,
                                rcv_delta_val.negate(), errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }
                        if (multi_impl) {
                            if (!salesSalesRtvQuotaHome.freeze(vendee_id, "SRC",
                                    unit_id, src_num,
                                    rcv_delta_val,
                                    errorHolder)) {
                                throw new Exception((String) errorHolder.value);
                            }
                        } else {
                            // A single-implementation contract freezes whatever of the total value
                            // is not received any more, TTL_VAL - TTL_RCV_VAL.
                            if (!salesSalesRtvQuotaHome.freeze(vendee_id, "SRC",
                                    unit_id, src_num,
                                    ttl_val.subtract(rcv_val),
                                    errorHolder)) {
                                throw new Exception((String) errorHolder.value);
                            }
                        }
                    }
                }
            }

            // 增加供货组供货额度
            if (!is_sr_itmd && !is_pr_itmd) {
                namedStatement.prepare("SELECT UG_ID " + //$NON-NLS-1$
                                               "FROM SYS_UG_DTL " + //$NON-NLS-1$
                                               "WHERE MBR_ID = :MBR_ID"); //$NON-NLS-1$
                namedStatement.setBigDecimal("MBR_ID", unit_id); //$NON-NLS-1$
                RecordSet ugIdRecordSet = new RecordSet();
                RecordSetHelper.loadFromResultSet(namedStatement.
                                                      executeQuery(),
                                                      ugIdRecordSet);
                // The received quantity per product class is negated, so accumulate lowers the
                // supply quota by what had been counted on receive. The LEFT JOIN keeps products
                // without a PRODUCT row, under a null class.
                namedStatement.prepare("SELECT " + //$NON-NLS-1$
                                               "C.PROD_CLS_ID," + //$NON-NLS-1$
                                               " (0 - SUM($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY))) AS QTY " + //$NON-NLS-1$
                                               "FROM ((RTC_DTL A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM)) " + //$NON-NLS-1$
                                               "LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) " + //$NON-NLS-1$
                                               "WHERE B.UNIT_ID = :UNIT_ID AND B.SRC_NUM = :SRC_NUM " + //$NON-NLS-1$
                                               "GROUP BY C.PROD_CLS_ID "); //$NON-NLS-1$
                namedStatement.setBigDecimal("UNIT_ID", unit_id); //$NON-NLS-1$
                namedStatement.setString("SRC_NUM", src_num); //$NON-NLS-1$
                RecordSet rcvRecordSet = new RecordSet();
                RecordSetHelper.loadFromResultSet(namedStatement.
                                                      executeQuery(),
                                                      rcvRecordSet);
                com.jalratro.crosslink.sales.supplyquota.homeintf.
                SupplyQuotaHome
                supplyQuotaHome =
                (com.jalratro.crosslink.sales.supplyquota.homeintf.
                 SupplyQuotaHome)
                 WaiterFactory.getWaiter(com.jalratro.crosslink.sales.
                                                supplyquota.homeintf.
                                                SupplyQuotaHome.class);
                // The same set is accumulated once for every user group that the SRC unit belongs
                // to. A unit in no group changes nothing.
                for (int i = 0; i < ugIdRecordSet.recordCount(); i++) {
                    if (!supplyQuotaHome.accumulate(unit_id,
                                                    ugIdRecordSet.getRecord(i).
                                                    getField("UG_ID").getNumber(),
                                                    rcvRecordSet, errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }
                }
            }

            // 释放stock
            String delivery_mode = null;
            // An invoiced vendee (VDE_INVD) registers the stock with delivery mode IT, and any
            // other vendee with EP.
            if (vde_invd) {
                delivery_mode = "IT"; //$NON-NLS-1$
            } else {
                delivery_mode = "EP"; //$NON-NLS-1$
            }
            if (!is_sr_itmd && !is_pr_itmd) {
                if (bxi_enabled) { //$NON-NLS-1$
                    com.jalratro.crosslink.logistics.stock.homeintf.
                            AssortedStockHome assortedStockHome =
                            (com.jalratro.crosslink.logistics.stock.homeintf.
                             AssortedStockHome)
                             WaiterFactory.getWaiter(com.jalratro.crosslink.
                                    logistics.stock.homeintf.
                                    AssortedStockHome.class);
                    // A multi-implementation contract registers only the incoming rows, with true
                    // as the flag. A single-implementation contract reloads the full box-item
                    // quantities of the contract and passes false.
                    if (multi_impl) {
                        if (!assortedStockHome.registerPending(vdr_wareh_id,
                                delivery_mode,
                                "SRC", unit_id, src_num,
                                bxiRecordSet, true, errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }
                    } else {
                        bxiRecordSet = new RecordSet();
                        namedStatement.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, " +
                                               "A.COLOR_ID," +
                                               " A.EDITION," +
                                               " A.EGN_STR," +
                                               " A.SAT_ID," +
                                               " A.UNIT_QTY," +
                                               " A.BOX AS QTY " +
                                               "FROM RTC_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                                               "WHERE A.RTC_NUM = :RTC_NUM");
                        namedStatement.setString("RTC_NUM", rtc_num);
                        RecordSetHelper.loadFromResultSet(namedStatement.
                                executeQuery(), bxiRecordSet);
                        if (!assortedStockHome.registerPending(vdr_wareh_id,
                                delivery_mode,
                                "SRC", unit_id, src_num,
                                bxiRecordSet, false,
                                errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }
                    }

                } else {
                    com.jalratro.crosslink.logistics.stock.homeintf.StockHome
                            stockHome =
                            (com.jalratro.crosslink.logistics.stock.
                             homeintf.StockHome)
                             WaiterFactory.getWaiter(com.jalratro.crosslink.
                                    logistics.stock.homeintf.StockHome.class);
                    if (multi_impl) {
                        if (!stockHome.registerPending(vdr_wareh_id,
                                                       delivery_mode, "SRC",
                                                       unit_id, src_num,
                                                       detailRecordSet,
                                                       true,
                                                       errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }
                    } else {
                        // The full detail quantities are read from RTC_DTL together with
                        // STK_ADOPTED from the product class, in place of the incoming rows.
                        RecordSet detailRecordSet2 = new RecordSet();
                        namedStatement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY AS QTY " +
                                               "FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
                                               "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                                               "WHERE A.RTC_NUM = :RTC_NUM");
                        namedStatement.setString("RTC_NUM", rtc_num);
                        RecordSetHelper.loadFromResultSet(namedStatement.
                                executeQuery(), detailRecordSet2);
                        if (!stockHome.registerPending(vdr_wareh_id,
                                                       delivery_mode, "SRC",
                                                       unit_id, src_num,
                                                       detailRecordSet2, false,
                                                       errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }
                    }
                }
            }

            // 释还供货存量
            RecordSet supplyRecordSet = new RecordSet();

            // Supply is given back only for single-implementation, non-intermediate contracts.
            // Only rows with a non-zero remaining quantity are sent.
            if (!is_sr_itmd && !is_pr_itmd && !multi_impl) {
                if (bxi_enabled) { //$NON-NLS-1$
                    namedStatement.prepare(
                            "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, " +
                            "UNIT_QTY, BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) AS QTY " +
                            "FROM RTC_BXI " +
                            "WHERE RTC_NUM = :RTC_NUM AND " +
                            "(BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX)) <> 0");
                    namedStatement.setString("RTC_NUM", rtc_num);
                    RecordSetHelper.loadFromResultSet(namedStatement.
                            executeQuery(), supplyRecordSet);
                    com.jalratro.crosslink.sdbalance.balance.homeintf.
                            SupplyHome
                            balanceSupplyHome =
                            (com.jalratro.crosslink.sdbalance.balance.
                             homeintf.SupplyHome)
                             WaiterFactory.getWaiter(com.jalratro.crosslink.
                                    sdbalance.balance.homeintf.SupplyHome.class);
                    if (!balanceSupplyHome.register(unit_id, "SRC", src_num,
                                                    supplyRecordSet, errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }
                } else {
                    namedStatement.prepare(
                            "SELECT A.PROD_ID, A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY " + //$NON-NLS-1$
                            "FROM RTC_DTL A WHERE A.RTC_NUM = :RTC_NUM AND " + //$NON-NLS-1$
                            "(A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0"); //$NON-NLS-1$
                    namedStatement.setString("RTC_NUM", rtc_num); //$NON-NLS-1$
                    RecordSetHelper.loadFromResultSet(namedStatement.
                            executeQuery(), supplyRecordSet);
                    com.jalratro.crosslink.sdbalance.balance.homeintf.
                            SupplyHome
                            balanceSupplyHome =
                            (com.jalratro.crosslink.sdbalance.balance.
                             homeintf.SupplyHome)
                             WaiterFactory.getWaiter(com.jalratro.crosslink.
                                    sdbalance.balance.homeintf.SupplyHome.class);
                    if (!balanceSupplyHome.register(unit_id, "SRC", src_num,
                                                    supplyRecordSet, errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }
                }

            }

            //调整应收帐款
            if (((is_sr_itmd || is_pr_itmd) && sysParameterHome.getValue(
                    "INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")) || //$NON-NLS-1$//$NON-NLS-2$
                    (!is_sr_itmd && !is_pr_itmd && itmd_rtc_num != null &&
                     sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E"))  || //$NON-NLS-1$//$NON-NLS-2$
                    (!is_sr_itmd && !is_pr_itmd && itmd_rtc_num == null)) {
                // Receivables are adjusted in three cases. The first is an intermediate contract
                // when the intermediate money controller parameter is I. The second is a contract
                // with an intermediate contract when that parameter is E. The third is a plain
                // contract with no intermediate contract.
                String tps_money_control_mode = sysParameterHome.getValue(
                        "TRANSIT_PS_MONEY_CONTROL_MODE"); //$NON-NLS-1$

                java.math.BigDecimal accrediting_unit_id = null;
                // The transit unit is credited only when one exists and the transit money control
                // mode is T. Otherwise the vendee's fiscal unit is credited.
                if (tran_unit_id != null &&
                    tps_money_control_mode.equals("T")) { //$NON-NLS-1$
                    accrediting_unit_id = tran_unit_id;
                } else {
                    accrediting_unit_id = vde_fscal_unit_id;
                }
                // Nothing is booked when either fiscal unit is missing, when both are the same
                // unit, or when accounting is disabled on the contract.
                if ( (vdr_fscal_unit_id != null) &&
                    (accrediting_unit_id != null) &&
                    (vdr_fscal_unit_id.compareTo(accrediting_unit_id) != 0) && acc_enabled) {
                    java.math.BigDecimal acc_cat_id = getCurrentAccountId(vdr_fscal_unit_id,
                            accrediting_unit_id);
                    if (acc_cat_id != null) {
                        com.jalratro.crosslink.finance.currentaccounting.
                                homeintf.CurrentAccountBookerHome
                                currentAccountBookerHome =
                                (com.jalratro.crosslink.finance.
                                 currentaccounting.homeintf.
                                 CurrentAccountBookerHome)
                                 WaiterFactory.getWaiter(com.jalratro.
                                        crosslink.finance.currentaccounting.
                                        homeintf.CurrentAccountBookerHome.class);
                        String doc_type = "RV"; //$NON-NLS-1$
                        String doc_sub_type = null;
                        java.util.Date book_date = ((com.jalratro.workbench.
                                                     homeintf.SysInformationHome)
                                                    WaiterFactory.getWaiter(
                                                            com.jalratro.
                                                            workbench.homeintf.
                                                            SysInformationHome.
                                                            class)).
                                date();
                        java.math.BigDecimal rcv_val = null;
                        namedStatement.prepare(
                                "SELECT $IIF$(TTL_RCV_VAL IS NULL, 0, TTL_RCV_VAL) AS RCV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
                        namedStatement.setString("RTC_NUM", rtc_num);
                        namedStatement.executeQuery();
                        java.sql.ResultSet rcvValSet = namedStatement.
                                executeQuery();
                        rcvValSet.next();
                        rcv_val = rcvValSet.getBigDecimal("RCV_VAL");
                        rcvValSet.close();
                        java.math.BigDecimal credit = BigDecimal.ZERO;
                        if (acc_val == null) {
                            acc_val = BigDecimal.ZERO;
                        }
                        if (ttl_deliv_val == null) {
                            ttl_deliv_val = BigDecimal.ZERO;
                        }
                        if (multi_impl) {
                            if (rtn_acc_site.equals("CK")) {
                                if (ttl_val.compareTo(BigDecimal.ZERO) != 0) {
                                    // The credit is the share of the account value that matches
                                    // the received value taken back. For example, old 1000, new
                                    // 600, ACC_VAL 500 and TTL_VAL 2000 give 400 * 500 / 2000 =
                                    // 100.00, rounded half-up to 2 places. A zero TTL_VAL leaves
                                    // the credit at zero.
                                    credit = old_rcv_val.subtract(
                                            rcv_val).multiply(acc_val).divide(
                                            ttl_val, 2, java.math.
                                            BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
                                }
                            } else if (rtn_acc_site.equals("DD")) {
                                credit = old_rcv_val.subtract(rcv_val);
                            }
                        } else {
                            // A single-implementation contract credits the whole account value
                            // when accounting happens at CK, or the whole delivered value when it
                            // happens at DD.
                            if (rtn_acc_site.equals("CK")) {
                                credit = acc_val;
                            } else {
                                if (rtn_acc_site.equals("DD")) {
                                    credit = ttl_deliv_val;
                                }
                            }
                        }

                        // A zero credit books nothing, so unmatched RTN_ACC_SITE values pass
                        // silently.
                        if (credit.compareTo(BigDecimal.ZERO) != 0) {
                            if (!currentAccountBookerHome.accredit(vdr_fscal_unit_id,
                                    acc_cat_id, book_date,
                                    "SRC", unit_id, src_num, //$NON-NLS-1$
                                    doc_type, doc_sub_type,
                                    BigDecimal.ZERO, credit, "", errorHolder)) { //$NON-NLS-1$
                                throw new Exception((String) errorHolder.value);
                            }
                        }
                    }
                }
            }

            // 采购退货合同由本单生成时，以订货方身份回退其收货
            if (prc_gen) {
                // The purchase side is reversed as the vendee. A passkey is granted, and OWNER_ID
                // is switched to the vendee for the duration of the call.
                SysUserPaHome userPasswordHome = (SysUserPaHome)
                                                 WaiterFactory.getWaiter(
                        com.jalratro.workbench.security.homeintf.
                        SysUserPaHome.class);
                boolean hasPasskey = userPasswordHome.hasPasskey();
                try {
                    userPasswordHome.grantPasskey();
                    WaiterFactory.getSession().getContext().
                            registerTopic("OWNER_ID", vendee_id);
                    com.jalratro.crosslink.purchase.order.homeintf.
                            PurchaseReturnContractHome
                            purchaseReturnContractHome =
                            (com.jalratro.crosslink.purchase.order.
                             homeintf.PurchaseReturnContractHome)
                             WaiterFactory.getWaiter(com.jalratro.
                                    crosslink.purchase.order.homeintf.
                                    PurchaseReturnContractHome.class);
                    if (!purchaseReturnContractHome.
                            venderReverseReceived(rtc_num, data, errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }
                } finally {
                    // The passkey is revoked only if it was not already held before this call, so
                    // a caller's own passkey survives.
                    if (!hasPasskey) {
                        userPasswordHome.revokePasskey();
                    }
                    // OWNER_ID is put back to the SRC unit even when the purchase-side call
                    // throws.
                    WaiterFactory.getSession().getContext().
                            registerTopic("OWNER_ID", unit_id);
                }
            } else {
                // With no generated purchase contract, delivered figures are set equal to the
                // received figures on the details, box items and contract totals.
                namedStatement.prepare(
                        "UPDATE RTC_DTL SET " + //$NON-NLS-1$
                        "DELIV_QTY = RCV_QTY," + //$NON-NLS-1$ 
                        "DELIV_VAL = RCV_VAL, " + //$NON-NLS-1$
                        "DELIV_TAX = RCV_TAX," +
                        "DELIV_MKV = RCV_MKV " + //$NON-NLS-1$ 
                        "WHERE RTC_NUM = :RTC_NUM"); //$NON-NLS-1$ 
                namedStatement.setString("RTC_NUM", rtc_num); //$NON-NLS-1$ 
                namedStatement.executeUpdate();
                namedStatement.prepare(
                        "UPDATE RTC_BXI SET " + //$NON-NLS-1$
                        "DELIV_BOX = RCV_BOX " + //$NON-NLS-1$ 
                        "WHERE RTC_NUM = :RTC_NUM"); //$NON-NLS-1$ 
                namedStatement.setString("RTC_NUM", rtc_num); //$NON-NLS-1$ 
                namedStatement.executeUpdate();
                namedStatement.prepare(
                        "UPDATE RTC SET " + //$NON-NLS-1$
                        "TTL_DELIV_QTY = TTL_RCV_QTY," + //$NON-NLS-1$ 
                        "TTL_DELIV_VAL = TTL_RCV_VAL," + //$NON-NLS-1$ 
                        "TTL_DELIV_TAX = TTL_RCV_TAX," + //$NON-NLS-1$
			"TTL_DELIV_MKV = TTL_RCV_MKV," +
                        "TTL_DELIV_BOX = TTL_RCV_BOX " + //$NON-NLS-1$ 
                        "WHERE RTC_NUM = :RTC_NUM"); //$NON-NLS-1$ 
                namedStatement.setString("RTC_NUM", rtc_num); //$NON-NLS-1$ 
                namedStatement.executeUpdate();
            }

            // 上游单据为RGO且其单位为发货方时，回退其收货
            if (src_doc_type != null && src_doc_unit_id != null && src_doc_unit_id.compareTo(vender_id) == 0 && src_doc_type.equals("RGO")) {
                // An upstream regulation order is reversed only when it was issued by the vendor
                // unit itself.
                com.jalratro.crosslink.sales.regulation.homeintf.
                RegulationOrderHome
                        regulationOrderHome =
                        (com.jalratro.crosslink.sales.regulation.homeintf.
                         RegulationOrderHome)
                        WaiterFactory.getWaiter(com.jalratro.crosslink.sales.
                                              regulation.homeintf.
                                              RegulationOrderHome.class);
                Object key2 = new Object[] {src_doc_unit_id, src_doc_num};
                if (!regulationOrderHome.transferUnitReverseReceived(key2, data,
                        errorHolder)) {
                    throw new Exception((String) errorHolder.value);
                }
            }

            // 取消所有之前接收的货到履历
            if (!is_sr_itmd && !is_pr_itmd && progress.equals("RD")) {
                // Only a contract that was reversed from RD is handled here. Its arrival event is
                // deregistered when an effective, single-implementation generated purchase
                // contract exists.
                namedStatement.prepare(
                        "SELECT A.RTC_NUM FROM SRC A " + //$NON-NLS-1$
                        "INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) " + //$NON-NLS-1$
                        "WHERE A.UNIT_ID = :UNIT_ID  " + //$NON-NLS-1$
                        "AND A.SRC_NUM = :SRC_NUM " + //$NON-NLS-1$
                        "AND B.PRC_GEN = :PRC_GEN " + //$NON-NLS-1$
                        "AND B.MULTI_IMPL = :MULTI_IMPL " + //$NON-NLS-1$
                        "AND B.EFFECTIVE = :EFFECTIVE "); //$NON-NLS-1$
                namedStatement.setBigDecimal("UNIT_ID", unit_id); //$NON-NLS-1$
                namedStatement.setString("SRC_NUM", src_num); //$NON-NLS-1$
                namedStatement.setString("PRC_GEN", "T"); //$NON-NLS-1$
                namedStatement.setString("MULTI_IMPL", "F"); //$NON-NLS-1$
                namedStatement.setString("EFFECTIVE", "T"); //$NON-NLS-1$
                java.sql.ResultSet idSet = namedStatement.executeQuery();
                if (idSet.next()) {
                    com.jalratro.crosslink.logistics.monitor.homeintf.
                            TdfEventHome
                            tdfEventHome =
                            (com.jalratro.crosslink.logistics.monitor.
                             homeintf.TdfEventHome)
                             WaiterFactory.getWaiter(com.jalratro.crosslink.
                                    logistics.monitor.homeintf.TdfEventHome.class);

                    // The key holds the peer document's unit, the peer type and the peer document
                    // number, followed by this SRC's unit, type and number.
                    Object key2 = new Object[] {(BigDecimal) ((Object[])getPeerKey(key))[0], getPeerType(),(String) ((Object[])getPeerKey(key))[1], unit_id, "SRC", src_num};
                    if (!tdfEventHome.deregister(key2, errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }
                }
                idSet.close();
            }
            // 回退中转退货合同的收货
            if (!is_sr_itmd && !is_pr_itmd && itmd_rtc_num != null) {
                // The intermediate contract's SRC is found through its RTC_NUM. It is reversed
                // recursively under its own unit as OWNER_ID, and the caller's owner is restored
                // in finally.
                namedStatement.prepare("SELECT UNIT_ID, SRC_NUM FROM SRC WHERE RTC_NUM = :RTC_NUM");
                namedStatement.setString("RTC_NUM", itmd_rtc_num);
                java.sql.ResultSet resultSet3 = namedStatement.executeQuery();
                resultSet3.next();
                java.math.BigDecimal is_unit_id = resultSet3.getBigDecimal(
                        "UNIT_ID");
                String is_src_num = resultSet3.getString(
                        "SRC_NUM");
                resultSet3.close();
                com.jalratro.crosslink.sales.order.homeintf.
                SalesReturnContractHome
                salesReturnContractHome =
                (com.jalratro.crosslink.sales.order.homeintf.
                 SalesReturnContractHome)
                 WaiterFactory.getWaiter(com.jalratro.crosslink.sales.order.
                                        homeintf.SalesReturnContractHome.class);
                Object key2 = new Object[] {is_unit_id, is_src_num};
                try {
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", is_unit_id);
                    if (!salesReturnContractHome.reverseReceive(key2, data, errorHolder)) {
                       throw new Exception((String) errorHolder.value);
                    }
                } finally {
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", topic_unit_id);
                }
            }

            // When a multi-implementation contract has no end contract and some line now has more
            // delivered than received, a receiving task is registered again.
            if (!is_sr_itmd && !is_pr_itmd && multi_impl && vde_invd) {
                boolean register_flag = false;
                if (end_rtc_num == null) {
                    namedStatement.prepare(
                        "SELECT COUNT(*) AS CNT FROM RTC_DTL " +
                        "WHERE RTC_NUM = :RTC_NUM " +
                        "AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
                    namedStatement.setString("RTC_NUM", rtc_num);
                    java.sql.ResultSet resultSet3 = namedStatement.executeQuery();
                    if (resultSet3.next() && resultSet3.getInt("CNT") > 0) {
                        register_flag = true;
                    }
                    resultSet3.close();

                    if (register_flag) {
                        registerReceivingTask(key, Boolean.valueOf(false));
                    }
                }
            }

            // A single-implementation contract with no end contract that was not at RD drops its
            // receiving task.
            if (!is_pr_itmd && !is_sr_itmd && !multi_impl && end_rtc_num == null && !progress.equals("RD")) {
                    deregisterReceivingTask(key);
            }

            return true;
        } catch (Exception e) {
            // Any failure, including those reported through errorHolder by the homes called above,
            // is formatted into errorHolder and rolls back the whole transaction.
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

}
