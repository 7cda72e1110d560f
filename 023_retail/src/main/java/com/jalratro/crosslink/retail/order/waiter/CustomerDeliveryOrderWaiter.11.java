package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.transport.homeintf.CourierReceiptHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerInvoiceHome;
import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {
    private static final ResourceBundle messages = ResourceBundle
            .getBundle(CustomerDeliveryOrderWaiter.class.getPackage()
                    .getName()
                    + ".Res");

    
    /**
     * 撤销发货
     * @param key Object 订货单号，类型为String型
     * @param extra Object 扩展数据
     * @param message VariantHolder 传递错误信息的容器
     * @return boolean 成功为true，失败为false
     */
    public boolean reverseDeliver(Object key, Object extra,
            VariantHolder<String> message) {
        try {
            String cdoNum = (String) key;
            NamedStatement sth = new NamedStatement(TxUnit.getConnection());
            // The guarded update only succeeds for a non-suspended order at DD; zero rows means
            // the order is not in a reversible state, and the message names it.
            sth
                    .prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS "
                            + "WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
            sth.setString("CDO_NUM", cdoNum);
            sth.setString("NEW_PROGRESS", "HO");
            sth.setString("PROGRESS", "DD");
            sth.setString("SUSPENDED", "F");
            if (sth.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                        new Object[] {
                                DataModel.getDefault().getCaption("CDO"),
                                cdoNum }));
            }
            sth
                    .prepare("SELECT A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, A.FSCL_DATE, A.DELIV_FSCL_UNIT_ID, B.RCC_ID, R.RT_SITE FROM "
                            + "((CDO A INNER JOIN CUO B ON(A.CUO_NUM = B.CUO_NUM)) "
                            + "INNER JOIN RCC R ON (B.RCC_ID = R.RCC_ID)) WHERE CDO_NUM = :CDO_NUM");
            sth.setString("CDO_NUM", cdoNum);
            ResultSet rs = sth.executeQuery();
            // The row exists because the update above matched it; the inner joins assume the CUO
            // and RCC rows are present too.
            rs.next();
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal delivFsclUnitId = rs.getBigDecimal("DELIV_FSCL_UNIT_ID");
            String rccId = rs.getString("RCC_ID");
            String rtSite = rs.getString("RT_SITE");
            java.sql.Date fsclDate = rs.getDate("FSCL_DATE");
            rs.close();
            //检查结算状态
            RetailSettleHome rsh = (RetailSettleHome) WaiterFactory
            .getWaiter(RetailSettleHome.class);
            // Settlement status is checked before stock is touched, so a closed settlement period
            // stops the reversal while nothing has changed yet.
            if (!rsh.checkStatus(rccId, delivFsclUnitId, fsclDate, message)) {
                throw new Exception(message.value);	
            }
            //修改仓库库存
            RecordSet products = new RecordSet();
            sth
                    .prepare("SELECT A.PROD_ID, A.QTY, C.STK_ADOPTED FROM "
                            + "(CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN "
                            + "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) WHERE A.CDO_NUM = :CDO_NUM");
            sth.setString("CDO_NUM", cdoNum);
            RecordSetHelper.loadFromResultSet(sth.executeQuery(), products);
            StockHome sh = (StockHome) WaiterFactory.getWaiter(StockHome.class);
            // The order's detail lines are registered as pending stock at the delivering
            // warehouse; any failure rolls back the progress change too.
            if (!sh.registerPending(delivWarehId, "CM",
                    "CDO", Global.GLOBAL_ID, cdoNum, products, false,
                    message)) {
                throw new Exception(message.value);
            }
            // Route path rows for this order are only removed when the return site is not WH;
            // rtSite must not be null here.
            if (!rtSite.equals("WH")) {
                sth.prepare("DELETE FROM RTT_PATH "
                        + "WHERE RCC_ID = :RCC_ID AND DOC_TYPE = :DOC_TYPE AND DOC_NUM = :DOC_NUM");
                sth.setString("RCC_ID", rccId);
                sth.setString("DOC_TYPE", "CDO");
                sth.setString("DOC_NUM", cdoNum);
                sth.executeUpdate();
            }
            sth.close();
            // Extension hooks run only after every step succeeded, keyed by the full method name.
            WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()
                    + ".reverseDeliver", key);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Every failure marks the whole transaction for rollback, so earlier updates in this
            // method are undone together.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 开始配货
     * @param key Object 订货单号，类型为String型
     * @param message VariantHolder 传递错误信息的容器
     * @return boolean 成功为true，失败为false
     */
    public boolean startDeliver(Object key, VariantHolder<String> message) {
        try {
            String cdoNum = (String) key;
            NamedStatement sth = new NamedStatement(TxUnit.getConnection());
            // The no-op update (PROGRESS = PROGRESS) only proves the order exists, is not
            // suspended and has no refusal kind, and locks the row for the rest of the
            // transaction; zero rows means it cannot start delivery.
            sth.prepare("UPDATE CDO SET PROGRESS = PROGRESS "
                    + "WHERE CDO_NUM = :CDO_NUM AND SUSPENDED = :SUSPENDED AND RFS_KIND IS NULL");
            sth.setString("CDO_NUM", cdoNum);
            sth.setString("SUSPENDED", "F");
            if (sth.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
                        new Object[] {
                                DataModel.getDefault().getCaption("CDO"),
                                cdoNum }));
            }
            sth
                    .prepare("SELECT A.CUO_NUM, A.FWDR_ID, B.CIV_REQD, A.DELIV_WAY, "
                            + "A.DELIV_WAREH_ID, A.FCH_SHOP_ID, B.RCC_ID, B.FREE_PSTG, "
                            + "A.PROGRESS, A.CUST_NAME, A.CUST_TEL_NUM, A.CUST_MBL_NUM, "
                            + "A.CUST_PSTD, A.CUST_PVN, A.CUST_CTY, A.CUST_DIST, A.CUST_ADDR, "
                            + "A.CUST_COM, A.REMARKS "
                            + "FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
            sth.setString("CDO_NUM", cdoNum);
            RecordSet data = new RecordSet();
            RecordSetHelper.loadFromResultSet(sth.executeQuery(), data);
            Record record = data.getRecord(0);
            String civReqd = record.getField("CIV_REQD").getString();
            String delivWay = record.getField("DELIV_WAY").getString();
            BigDecimal fwdrId = !record.getField("FWDR_ID").isNull() ? record
                    .getField("FWDR_ID").getNumber() : null;
            BigDecimal delivWarehId = record.getField("DELIV_WAREH_ID")
                    .getNumber();
            BigDecimal fschShopId = record.getField("FCH_SHOP_ID").getNumber();
            String rccId = record.getField("RCC_ID").getString();
            String freePstg = record.getField("FREE_PSTG").getString();
            String progress = record.getField("PROGRESS").getString();
            // One statement covers both paths: orders at CK or UT delivered by D, or by S from a
            // warehouse other than the pickup shop, move to DG; an order at PK with S and the same
            // warehouse and shop stays PK. Any other combination updates zero rows and is rejected
            // below.
            sth.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE "
                    + "CDO_NUM = :CDO_NUM AND "
                    + "((PROGRESS IN (:PROG1, :PROG12) AND (DELIV_WAY = :DELIV_WAY1 OR (DELIV_WAY = :DELIV_WAY2 AND DELIV_WAREH_ID <> FCH_SHOP_ID)))  OR "
                    + "(PROGRESS = :PROG2 AND (DELIV_WAY = :DELIV_WAY3 AND DELIV_WAREH_ID = FCH_SHOP_ID))) "
                    + "AND SUSPENDED = :SUSPENDED");
            sth.setString("CDO_NUM", cdoNum);
            // NEW_PROGRESS only matters if the WHERE matches; a PK order can only match the PK
            // branch, so it keeps PK, and every other matching order becomes DG.
            if (!progress.equals("PK")) {//配货后配单
                sth.setString("NEW_PROGRESS", "DG");
            } else { //拣货后配货
                sth.setString("NEW_PROGRESS", "PK");
            }
            sth.setString("DELIV_WAY1", "D");
            sth.setString("DELIV_WAY2", "S");
            sth.setString("DELIV_WAY3", "S");
            sth.setString("PROG1", "CK");
			sth.setString("PROG12", "UT");
            sth.setString("PROG2", "PK");
            sth.setString("SUSPENDED", "F");
            if (sth.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
                        new Object[] {
                                DataModel.getDefault().getCaption("CDO"),
                                cdoNum }));
            }
            //准备数据
            SysUserPaHome suph = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sph = (SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String civSite = sph
                    .getValue("CUSTOMER_INVOICE_AUTO_GENERATE_SITE");
            //生成发票
            if (BoolStr.getBoolean(civReqd)
                    && civSite.equals("DG")) {
                createInvoiceFromOrder(cdoNum);
            }
            // && binds tighter than ||, so this reads D, or (S and the pickup shop differs from
            // the warehouse), matching the update above; S with the same shop needs no courier
            // receipt.
            if (delivWay.equals("D")
                    || delivWay.equals("S")
                    && fschShopId.compareTo(delivWarehId) != 0) { //送货上门自动生成快递单
                CourierReceiptHome crh = (CourierReceiptHome) WaiterFactory
                        .getWaiter(CourierReceiptHome.class);
                VariantHolder vh = new VariantHolder();
                vh.value = new RecordSet[] {
                        new RecordSet(), new RecordSet() };
                if (!crh.getStructure(vh, message)) {
                    throw new Exception(message.value);
                }
                RecordSet delvDl = ((RecordSet[]) vh.value)[0], payDl = ((RecordSet[]) vh.value)[1];
                Record delv = delvDl.append();
                if (fwdrId != null) {
                    delv.getField("FWDR_ID").setNumber(fwdrId);
                }
                if (delivWarehId != null) {
                    delv.getField("WAREH_ID").setNumber(delivWarehId);
                    WarehouseHome wh = (WarehouseHome) WaiterFactory
                            .getWaiter(WarehouseHome.class);
                    vh = new VariantHolder();
                    vh.value = new TransientRecordSet();
                    // If the warehouse lookup fails, the sender fields stay empty and the receipt
                    // is still created; the failure text may remain in message.
                    if (wh.get(delivWarehId, vh, message)) {
                        Record wr = ((RecordSet) vh.value).getRecord(0);
                        delv.getField("ORIGIN").setString(wr.getField("CITY").getString());
                        delv.getField("FROM_PSTD").setString(wr.getField("POSTCODE").getString());
                        delv.getField("FROM_PVN").setString(wr.getField("PROVINCE").getString());
                        delv.getField("FROM_CTY").setString(wr.getField("CITY").getString());
                        delv.getField("FROM_DIST").setString(wr.getField("DISTRICT").getString());
                        delv.getField("FROM_ADDR").setString(wr.getField("ADDRESS").getString());
                        delv.getField("FROM_COM").setString(wr.getField("CTRL_UNIT_NAME").getString());
                        delv.getField("SNDR_NAME").setString(wr.getField("LM_NAME").getString());
                        delv.getField("SNDR_TEL_NUM").setString(wr.getField("TEL_NUM").getString());
                        delv.getField("SNDR_MBL_NUM").setString(wr.getField("TEL_NUM").getString());
                    }
                }
                delv.getField("RCC_ID").setString(rccId);
                // The owning unit comes from the session context topic OWNER_ID, not from the
                // order.
                delv.getField("UNIT_ID").setNumber(
                        (BigDecimal) (WaiterFactory.getSession().getContext()
                                .getTopic("OWNER_ID")));
				delv.getField("FREE_PSTG").setString(freePstg);
                if (delivWay.equals("D")) {
                    delv.getField("DESTINATION").setString(
                            record.getField("CUST_CTY").getString());
                    delv.getField("TO_PSTD").setString(record.getField("CUST_PSTD").getString());
                    delv.getField("TO_PVN").setString(record.getField("CUST_PVN").getString());
                    delv.getField("TO_CTY").setString(record.getField("CUST_CTY").getString());
                    delv.getField("TO_DIST").setString(record.getField("CUST_DIST").getString());
                    delv.getField("TO_ADDR").setString(record.getField("CUST_ADDR").getString());
                    delv.getField("TO_COM").setString(record.getField("CUST_COM").getString());
                    delv.getField("RCVR_NAME").setString(record.getField("CUST_NAME").getString());
                    delv.getField("RCVR_TEL_NUM").setString(record.getField("CUST_TEL_NUM").getString());
                    delv.getField("RCVR_MBL_NUM").setString(record.getField("CUST_MBL_NUM").getString());
                } else {
                    ShopHome sh = (ShopHome) WaiterFactory.getWaiter(ShopHome.class);
                    vh = new VariantHolder();
                    vh.value = new TransientRecordSet[] {
                            new TransientRecordSet() };
                    // As with the warehouse, a failed shop lookup leaves the receiver fields empty
                    // without aborting.
                    if (sh.get(fschShopId, vh, message)) {
                        Record sr = ((RecordSet[]) vh.value)[0].getRecord(0);
                        delv.getField("DESTINATION").setString(sr.getField("CITY").getString());
                        delv.getField("TO_PSTD").setString(sr.getField("POSTCODE").getString());
                        delv.getField("TO_PVN").setString(sr.getField("PROVINCE").getString());
                        delv.getField("TO_CTY").setString(sr.getField("CITY").getString());
                        delv.getField("TO_DIST").setString(sr.getField("DISTRICT").getString());
                        delv.getField("TO_ADDR").setString(sr.getField("ADDRESS").getString());
                        delv.getField("TO_COM").setString(sr.getField("CTRL_UNIT_NAME").getString());
                        delv.getField("RCVR_NAME").setString(sr.getField("LM_NAME").getString());
                        delv.getField("RCVR_TEL_NUM").setString(sr.getField("TEL_NUM").getString());
                        delv.getField("RCVR_MBL_NUM").setString(sr.getField("TEL_NUM").getString());
                    }
                }
                delv.getField("REMARKS").setString(record.getField("REMARKS").getString()); 
                delv.post();
                Record pay = payDl.append();
                pay.getField("SRC_DOC_TYPE").setString("CDO");
                pay.getField("SRC_DOC_NUM").setString(cdoNum);
                pay.post();
                // The two record sets are turned into deltas in the same order getStructure
                // returned them: index 0 the receipt header, index 1 the source document link back
                // to this order.
                DeltaRecordSet[] drsa = new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet() };
                RecordSetHelper.saveToDeltaRecordSet(delvDl, drsa[0]);
                RecordSetHelper.saveToDeltaRecordSet(payDl, drsa[1]);
                vh = new VariantHolder();
                // The passkey is granted only for the courier receipt add and revoked in finally
                // unless the user already held it, so an existing grant is never taken away.
                boolean grantPasskey = suph.hasPasskey();
				suph.grantPasskey();
 				try {
					if (!crh.add(null, drsa, vh, null, message)) {
                    throw new Exception(message.value);
					}
				} finally {
					if (!grantPasskey) {
						suph.revokePasskey();
					}
				}
             }
            sth.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 终止配货
     * @param key Object 订货单号，类型为String型
     * @param message VariantHolder 传递错误信息的容器
     * @return boolean 成功为true，失败为false
     */
    public boolean stopDeliver(Object key,
            VariantHolder<String> message) {
        try {
            String cdoNum = (String) key;
            NamedStatement sth = new NamedStatement(TxUnit.getConnection());
            String coucKind = ((SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class))
                    .getValue("CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
            String newProgress;
            // Without an undertake control parameter of M or O the order goes back to CK; with
            // either it goes back to UT, the two states startDeliver accepts.
            if (coucKind == null
                    || (!coucKind.equals("M") && !coucKind
                            .equals("O"))) {
                newProgress = "CK";
            } else {
                newProgress = "UT";
            }
            sth
                    .prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS "
                            + "WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
            sth.setString("CDO_NUM", cdoNum);
            sth.setString("NEW_PROGRESS", newProgress);
            sth.setString("PROGRESS", "DG");
            sth.setString("SUSPENDED", "F");
            if (sth.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
                        new Object[] {
                                DataModel.getDefault().getCaption("CDO"),
                                cdoNum }));
            }
            sth.prepare("SELECT A.CUO_NUM, A.CRR_NUM, A.CIV_NUM FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
            sth.setString("CDO_NUM", cdoNum);
            ResultSet order = sth.executeQuery();
            order.next();
            String civNum = order.getString("CIV_NUM");
            order.close();
            // An attached invoice is abolished when delivery stops, since startDeliver may have
            // generated it.
            if (civNum != null && civNum.length() > 0) {
                CustomerInvoiceHome cih = (CustomerInvoiceHome) WaiterFactory
                        .getWaiter(CustomerInvoiceHome.class);
                if (!cih.abolish(civNum, null, message)) {
                    throw new Exception(message.value);
                }
            }
            // Only courier receipts that are neither effective nor cancelled are abolished; an
            // effective receipt is left as is.
            sth.prepare("SELECT A.CRR_NUM FROM (CRR_DOC A INNER JOIN CRR B ON (A.CRR_NUM = B.CRR_NUM)) WHERE A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_NUM = :SRC_DOC_NUM AND B.EFFECTIVE = :EFFECTIVE AND B.CANCELLED = :CANCELLED");
            sth.setString("SRC_DOC_TYPE", "CDO");
            sth.setString("SRC_DOC_NUM", cdoNum);
            sth.setString("EFFECTIVE", "F");
            sth.setString("CANCELLED", "F");
            RecordSet data = new RecordSet();
            RecordSetHelper.loadFromResultSet(sth.executeQuery(), data);
            if (data.recordCount() > 0) {
                CourierReceiptHome crh = (CourierReceiptHome) WaiterFactory
                        .getWaiter(CourierReceiptHome.class);
                for (int i = 0; i < data.recordCount(); i++) {
                    if (!crh.abolish(data.getRecord(i).getField("CRR_NUM").getString(), null, message)) {
                        throw new Exception(message.value);
                    }
                }
            }
            sth.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 发货
     * @param key Object 订货单号，类型为String型
     * @param extra Object 扩展数据，类型为RecordSet[]
     * @param message VariantHolder 传递错误信息的容器
     * @return boolean 成功为true，失败为false
     */
    public boolean takeAway(Object key, Object extra,
            VariantHolder<String> message) {
        try {
            String cdoNum = (String) key;
            NamedStatement sth = new NamedStatement(TxUnit.getConnection());
            // Handover is only allowed from DG; zero rows means the order is not in delivery or is
            // suspended.
            sth
                    .prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE "
                            + "CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
            sth.setString("CDO_NUM", cdoNum);
            sth.setString("NEW_PROGRESS", "HO");
            sth.setString("PROGRESS", "DG");
            sth.setString("SUSPENDED", "F");
            if (sth.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_TAKE_AWAY"),
                        new Object[] {
                                DataModel.getDefault().getCaption("CDO"),
                                cdoNum }));
            }
            //结算基数
            sth.prepare("SELECT DELIV_WAY FROM CDO WHERE CDO_NUM = :CDO_NUM");
            sth.setString("CDO_NUM", cdoNum);
            ResultSet order = sth.executeQuery();
            order.next();
            String delivWay = order.getString("DELIV_WAY");
            order.close();
            // The statement is closed here and a new one is opened only when auto delivery is on.
            sth.close();
            // Settlement is done after the progress moves to HO; the last flag is true only for
            // delivery way D, and extra must be a RecordSet array.
            settleDeliveryOrder(cdoNum, false, delivWay
                    .equals("D"),
                    (RecordSet[]) extra);
            //自动发货
            if (BoolStr.getBoolean(((SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class))
                    .getValue("SCATTERED_ORDER_AUTO_DELIVER_WHEN_TAKEN_OVER"))) {
                sth = new NamedStatement(TxUnit.getConnection());
                // Only the first STB_DOC row found for this order is used.
                sth.prepare("SELECT B.UNIT_ID, B.STB_NUM FROM (CDO A INNER JOIN STB_DOC B ON (A.CDO_NUM = B.SRC_DOC_NUM AND B.SRC_DOC_TYPE = 'CDO'))"
                        + "WHERE A.CDO_NUM = :CDO_NUM");
                sth.setString("CDO_NUM", cdoNum);
                ResultSet bill = sth.executeQuery();
                BigDecimal unitId = null;
                String stbNum = null;
                if (bill.next()) {
                    unitId = bill.getBigDecimal("UNIT_ID");
                    stbNum = bill.getString("STB_NUM");
                }
                bill.close();
                if (stbNum != null) {
					// The query looks for any order on the same bill that has not reached HO; no
					// such row means every order is handed over, and only then is the goods
					// delivery note delivered.
					sth.prepare("SELECT B.PROGRESS FROM (STB_DOC A LEFT OUTER JOIN "
                        + "CDO B ON (B.CDO_NUM = A.SRC_DOC_NUM))"
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE "
                        + "AND B.PROGRESS <> :PROGRESS");
                    sth.setBigDecimal("UNIT_ID", unitId);
                    sth.setString("STB_NUM", stbNum);
                    sth.setString("SRC_DOC_TYPE", "CDO");
                    sth.setString("PROGRESS", "HO");
                    bill = sth.executeQuery();
                    boolean handOver = !bill.next();
                    bill.close();
                    if (handOver) { //全部签收
                        GoodsDeliveryNoteHome gdnh = (GoodsDeliveryNoteHome) WaiterFactory
                                .getWaiter(GoodsDeliveryNoteHome.class);
                        if (!gdnh.deliver(new Object[] {
                                unitId, stbNum }, null, message)) {
                            throw new Exception(message.value);
                        }
                    }
                }
                sth.close();
            }
            WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()
                    + ".takeAway", key);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

 }
