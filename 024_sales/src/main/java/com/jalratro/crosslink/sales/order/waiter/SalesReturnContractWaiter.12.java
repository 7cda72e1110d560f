package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.partner.order.homeintf.RtContractHome;
import com.jalratro.crosslink.product.document.homeintf.ProductBxiHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.document.homeintf.SalesAgreementHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationOrderHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtqQuotaHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtvQuotaHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SalesReturnContractWaiter implements SalesReturnContractHome {

	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(
			SalesReturnContractWaiter.class.getPackage().getName() + ".Res");

	public boolean check(Object request, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
        try {
        	Object[] param = (Object[]) request;
            BigDecimal unitId = (BigDecimal) param[0];      // 当前单位ID
            String srcNum = (String) param[1];              // 客户退货通知单号

			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date nowTimestamp = sysInformationHome.now();
			Date today = sysInformationHome.date();

            // The notice is stamped first and only while it is not suspended. Zero rows means it
            // does not exist for this unit or is suspended, and the whole check stops before
            // anything else changes.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // 审核客户退货通知单
            ns.prepare("UPDATE SRC SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
                       "WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM " +
                       "AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            ns.setTimestamp("CHK_TIME", new Timestamp(nowTimestamp.getTime()));
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SRC_NUM", srcNum);
            ns.setString("SUSPENDED", "F");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                 DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                 DataModel.getDefault().getCaption("SRC"), srcNum));
            }

            ns.prepare("SELECT A.RTC_NUM, B.VENDER_ID, B.PROGRESS, B.VDR_WAREH_ID, "+
            		"B.MULTI_IMPL, B.RTNA_INVD," +
            		"B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, "+
            		"B.VENDEE_ID, C.PRC_NUM, B.VDE_INVD, "+
                    "B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.ACC_VAL, "+
            		"B.BXI_ENABLED, B.PRC_GEN, B.ACC_ENABLED, B.RTN_ACC_SITE, "+
                    "B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.END_RTC_NUM, "+
                    "B.TRAN_UNIT_ID, B.PSC_REQD, B.PSC_NUM, B.END_UNIT_ID, B.END_WAREH_ID "+
            		"FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
            		"LEFT OUTER JOIN PRC C ON (B.RTC_NUM = C.RTC_NUM))" +
                       "WHERE A.UNIT_ID = :UNIT_ID " +
                       "AND A.SRC_NUM = :SRC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SRC_NUM", srcNum);
            ResultSet rs = ns.executeQuery();

            // The notice was just updated in this transaction, so the joined row is assumed to
            // exist. The left join to PRC leaves PRC_NUM null when no purchase return contract
            // exists yet.
            rs.next();

            String rtcNum = rs.getString("RTC_NUM");
            boolean isGenerate = BoolStr.getBoolean(rs.getString("PRC_GEN"));
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            String progress = rs.getString("PROGRESS");
            String accountSite = rs.getString("RTN_ACC_SITE");
            boolean isBxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean isInvoiceable = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
            boolean isEnableAccounting = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
            BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
            boolean isVdeInvoiceable = BoolStr.getBoolean(rs.getString("VDE_INVD"));
            String srcDocType = rs.getString("SRC_DOC_TYPE");
            String srcDocNum = rs.getString("SRC_DOC_NUM");
            BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
            BigDecimal vderFinanceUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
            BigDecimal vdeFinanceUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
            BigDecimal transitUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
            BigDecimal accVal = rs.getBigDecimal("ACC_VAL");
            boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
            boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
            String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
            String endRtcNum = rs.getString("END_RTC_NUM");
            boolean pscReqd = BoolStr.getBoolean(rs.getString("PSC_REQD"));
            String pscNum = rs.getString("PSC_NUM");
            BigDecimal endUnitId = rs.getBigDecimal("END_UNIT_ID");
            BigDecimal endWarehId = rs.getBigDecimal("END_WAREH_ID");

            rs.close();

			// 验证权限
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String salesDataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

            // SALES_DATA_PRIVILEGE_FIELD chooses which data the user must hold the check privilege
            // on. "VENDEE AND WAREHOUSE" requires both, and any other value accepts either one.
            // Only the "VENDEE" and "WAREHOUSE" values check a single field.
            if (salesDataPrivilegeField.equals("VENDEE")) {
            	if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vendeeId, message)) {
            		throw new Exception(message.value);
            	}
            } else if (salesDataPrivilegeField.equals("WAREHOUSE")) {
            	if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vdrWarehId, message)) {
            		throw new Exception(message.value);
            	}
            } else if (salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
            	if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vendeeId, message)
            		|| !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vdrWarehId, message)) {
            		throw new Exception(message.value);
            	}
            } else {
            	// Both validations here must fail before the check is refused. message holds
            	// whatever the second call left in it.
            	if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vendeeId, message)
            		&& !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_CHECK", vdrWarehId, message)) {
            		throw new Exception(message.value);
            	}
            }

            String newProgress;
            String effective;
            // Only a contract still in progress "CN" that has already generated a purchase return
            // contract moves to "RK" and stays ineffective; every other case becomes "CK" and
            // effective at once. Later steps key off newProgress, so this choice decides whether
            // the regulation order is notified and whether a receiving task is registered.
            if (progress.equals("CN") && isGenerate) {
            	newProgress = "RK";
            	effective = "F";
            } else {
            	newProgress = "CK";
            	effective = "T";
            }

            // 审核客户退货合同
            ns.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, " +
            		"EFFECTIVE = :EFFECTIVE " +
                    "WHERE RTC_NUM = :RTC_NUM " +
            		"AND PROGRESS IN (:PROG_1, :PROG_2) " +
                    "AND CANCELLED = :CANCELLED");
            ns.setString("NEW_PROGRESS", newProgress);
            ns.setString("EFFECTIVE", effective);
            ns.setString("RTC_NUM", rtcNum);
            ns.setString("PROG_1", "CN");
            ns.setString("PROG_2", "EK");
            ns.setString("CANCELLED", "F");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                 DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                 DataModel.getDefault().getCaption("SRC"), srcNum));
            }

            // 如果是从调剂单生成的客户退货通知单，则通知调剂单发货方已审核
            if (srcDocType != null && srcDocUnitId != null
            	&& srcDocUnitId.compareTo(venderId) == 0
                && srcDocType.equals("RGO")
                && newProgress.equals("CK")
            	) {

            	Object[] regOrderKey = new Object[]{
            		srcDocUnitId, srcDocNum};
            	if (!((RegulationOrderHome) WaiterFactory
            			.getWaiter(RegulationOrderHome.class)).
            			deliveryUnitChecked(regOrderKey, message)) {
            		throw new Exception(message.value);
            	}
            }

            // The PSC limit is checked after the progress update, so the sums also count this
            // contract, which has just become effective. A contract left at "RK" is ineffective
            // and drops out of these sums.
            if(pscReqd) {
                // 检查退货数量是否超出关联的PSC
                String err = "";

                if(isBxiEnabled) {
                    ProductBxiHome productBxiHome = (ProductBxiHome) WaiterFactory
                            .getWaiter(ProductBxiHome.class);

                    // Each row is a box group whose effective, uncancelled return total exceeds
                    // the PSC delivered boxes. A group missing from PSC_BXI counts as delivered
                    // zero, so its whole total is over. For example, 12 boxes returned against 10
                    // delivered reports 2.
                    ns.prepare("SELECT B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                            + "A.CR_BOX "
                            + "- $IIF$(C.PROD_CLS_ID IS NULL, 0, C.DELIV_BOX) AS OVER_BOX "
                            + "FROM (((SELECT A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, "
                            + "SUM(B.BOX) AS CR_BOX "
                            + "FROM (RTC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) "
                            + "WHERE A.PSC_NUM = :PSC_NUM "
                            + "AND A.EFFECTIVE = '" + "T" + "' "
                            + "AND A.CANCELLED = '" + "F" + "' "
                            + "GROUP BY A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR) A "
                            + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
                            + "LEFT OUTER JOIN PSC_BXI C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID AND "
                            + "A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)) "
                            + "WHERE C.PROD_CLS_ID IS NULL OR " + "A.CR_BOX" + " > C.DELIV_BOX");
                    ns.setString("PSC_NUM", pscNum);
                    rs = ns.executeQuery();
                    while (rs.next()) {
                        Object[] prodClsId = new Object[] {
                                rs.getString("PROD_CLS_CODE"),
                                rs.getBigDecimal("COLOR_ID"),
                                rs.getString("EDITION"),
                                rs.getString("EGN_STR")
                        };
                        if (err.length() > 0) {
                            err += "\n";
                        }
                        err += MessageFormat.format(resourceBundle.getString("MSG_BOX_OVER_THAN_PSC"),
                                productBxiHome.getDescription(prodClsId),
                                DataModel.getDefault().getCaption("PSC"), rs.getBigDecimal("OVER_BOX"));
                    }
                    rs.close();
                    // Every exceeding group is collected first and the error is thrown once, so
                    // the user sees all the lines together.
                    if (err.length() > 0) {
                        throw new Exception(err);
                    }
                }
                
                // The same over-limit test is run per product on detail quantities. It also runs
                // when box mode is enabled, so both limits must hold.
                ns.prepare("SELECT B.PROD_CODE, A.CR_QTY " + "- $IIF$(C.PROD_ID IS NULL, " + "0, C.DELIV_QTY) AS OVER_QTY "
                        + "FROM (((SELECT A.PSC_NUM, B.PROD_ID, " + "SUM(B.QTY) AS CR_QTY "
                        + "FROM (RTC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) " + "WHERE A.PSC_NUM = :PSC_NUM "
                        + "AND A.EFFECTIVE = '" + "T" + "' " + "AND A.CANCELLED = '" + "F" + "' "
                        + "GROUP BY A.PSC_NUM, B.PROD_ID) A " + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                        + "LEFT OUTER JOIN PSC_DTL C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_ID = C.PROD_ID)) "
                        + "WHERE C.PROD_ID IS NULL OR " + "A.CR_QTY" + " > C.DELIV_QTY");
                ns.setString("PSC_NUM", pscNum);
                rs = ns.executeQuery();
                err = "";
                while (rs.next()) {
                    if (err.length() > 0) {
                        err += "\n";
                    }
                    err += MessageFormat.format(resourceBundle.getString("MSG_QTY_OVER_THAN_PSC"),
                            rs.getString("PROD_CODE"),
                            DataModel.getDefault().getCaption("PSC"), rs.getBigDecimal("OVER_QTY"));
                }
                rs.close();
                if (err.length() > 0) {
                    throw new Exception(err);
                }
            
			}

			// 冻结客户的退货额度
            if(!isSrItmd && !isPrItmd) {
                if (isInvoiceable) {
                    SalesAgreementHome salesAgreementHome = (SalesAgreementHome) WaiterFactory.getWaiter(SalesAgreementHome.class);
                    VariantHolder salesAgreementHolder = new VariantHolder();
                    RecordSet[] rcdsArray = new RecordSet[4];
                    rcdsArray[0] = new RecordSet();
                    salesAgreementHolder.value = rcdsArray;
                        
                    if (!salesAgreementHome.getByVender(vendeeId, salesAgreementHolder, message)) {
                        throw new Exception(message.value);
                    }
                    // RTN_CTRL on the vendee's sales agreement picks the quota kind. "Q" freezes
                    // quantity per product class, "V" freezes the contract total value, and any
                    // other value freezes nothing. Record 0 is read without a check, so a vendee
                    // with no agreement record fails here.
                    String rtnCtrl = ((RecordSet[]) salesAgreementHolder.value)[0].getRecord(0).getField("RTN_CTRL").getString();
                    if(rtnCtrl.equals("Q")) {
                        RecordSet recordset = new RecordSet();

                        // 从数据库中获取合同中的产品分类及其数量
                        ns.prepare("SELECT B.PROD_CLS_ID, SUM(A.QTY) AS QTY FROM ( RTC_DTL A INNER JOIN PRODUCT B "
                                + "ON (A.PROD_ID = B.PROD_ID))" + "WHERE A.RTC_NUM = :RTC_NUM GROUP BY B.PROD_CLS_ID ");
                        ns.setString("RTC_NUM", rtcNum);
                        RecordSetHelper.loadFromResultSet(ns.executeQuery(), recordset);

                        if (!(((SalesRtqQuotaHome) WaiterFactory
                                .getWaiter(SalesRtqQuotaHome.class))
                                .freeze(vendeeId, "SRC", unitId, srcNum, recordset,
                                        message))) {
                            throw new Exception(message.value);
                        }
                    } else if(rtnCtrl.equals("V")) {
                        ns.prepare("SELECT TTL_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
                        ns.setString("RTC_NUM", rtcNum);
                        ns.executeQuery();
                        ResultSet rsSR = ns.executeQuery();
                        rsSR.next();
                        BigDecimal ttlVal = rsSR.getBigDecimal("TTL_VAL");
                        rsSR.close();
                        if (!((SalesRtvQuotaHome) WaiterFactory.getWaiter(SalesRtvQuotaHome.class))
                                    .freeze(vendeeId, "SRC", unitId, srcNum, ttlVal, message)) {
                            throw new Exception(message.value);
                        }
                    }
                }
            }

            RecordSet rstSet = new RecordSet();

            if(!isSrItmd && !isPrItmd) {
                if(isBxiEnabled) {
                    // 合同产品分类、颜色、版次、EGN_STR、SAT_ID、单位数量及手数
                    ns.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                            + "A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM RTC_BXI A "
                            + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.RTC_NUM = :RTC_NUM");
                    ns.setString("RTC_NUM", rtcNum);
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rstSet);

                    // 登记待处理库存
                    if (!((AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class))
                            .registerPending((vdrWarehId == null ? venderId
                                    : vdrWarehId), "EP", "SRC", unitId, srcNum,
                                            rstSet, false, message)) {
                        throw new Exception(message.value);
                    }

                    // 登记供应量
                    if (!((SupplyBxiHome) WaiterFactory.getWaiter(SupplyBxiHome.class))
                            .register(unitId, "SRC", srcNum, rstSet, message)) {
                        throw new Exception(message.value);
                    }

                }
                else {
                    // 合同产品及数量
                    ns.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((RTC_DTL A "
                            + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                            + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                            + "WHERE A.RTC_NUM = :RTC_NUM ");
                    ns.setString("RTC_NUM", rtcNum);
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rstSet);

                    // 登记待处理库存
                    if (!((StockHome) WaiterFactory.getWaiter(StockHome.class))
                            .registerPending((vdrWarehId == null || vdrWarehId
                                    .compareTo(BigDecimal.ZERO) == 0 ? venderId
                                    : vdrWarehId), "EP",
                                    "SRC", unitId, srcNum, rstSet,
                                    false, message)) {
                        throw new Exception(message.value);
                    }

                    // 登记供应量
                    if (!((SupplyHome) WaiterFactory.getWaiter(SupplyHome.class))
                            .register(unitId, "SRC", srcNum, rstSet,
                                            message)) {
                        throw new Exception(message.value);
                    }
                }
            }

			// 记账
            if (vderFinanceUnitId == null) {
            	vderFinanceUnitId = new BigDecimal(venderId.intValue());
            }
            if (vdeFinanceUnitId == null) {
            	vdeFinanceUnitId = new BigDecimal(vendeeId.intValue());
            }

            // Intermediate contracts book the money when INTERMEDIATE_PS_MONEY_CONTROLLER is "I".
            // Plain contracts book it when they have no intermediate contract, or when they have
            // one and the setting is "E". This way a chain is booked at only one level.
            if (((isSrItmd || isPrItmd) 
            		&& sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I"))
            	|| ((!isSrItmd && !isPrItmd) 
            		&& itmdRtcNum != null && sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E"))
            	|| ((!isSrItmd && !isPrItmd) && itmdRtcNum == null)
            ) {
                BigDecimal cntrlUnitId;
                String ctrlMode = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
            	// The transit unit takes the counter-party's place only when one is set and
            	// TRANSIT_PS_MONEY_CONTROL_MODE is "T".
            	if (transitUnitId != null && ctrlMode.equals("T"))
            		cntrlUnitId = transitUnitId;
            	else 
            		cntrlUnitId = vdeFinanceUnitId;
                        
                if (cntrlUnitId != null 
            		&& vderFinanceUnitId.compareTo(cntrlUnitId) != 0) {
                    if (isEnableAccounting && accountSite.equals("CK")) {
                        BigDecimal currentAccountingBookId = getCurrentAccountId(vderFinanceUnitId, cntrlUnitId);
                        if (currentAccountingBookId != null) {
                            CurrentAccountBookerHome CurrentAccountBookerHome = (CurrentAccountBookerHome) WaiterFactory
                                    .getWaiter(CurrentAccountBookerHome.class);
                            String transType;
                            String transSubType;
                            transType = "RV";
                            transSubType = null;
                            if(accVal == null) {
                                accVal = BigDecimal.ZERO;
                            }
                            // A null or zero amount is skipped, so no empty booking is written.
                            if (accVal.compareTo(BigDecimal.ZERO) != 0) {
                                if (!CurrentAccountBookerHome.accredit(vderFinanceUnitId,
                                        currentAccountingBookId, today,
                                        "SRC", unitId, srcNum,
                                        transType, transSubType, BigDecimal.ZERO,
                                        accVal, "", message)) {
    
                                    throw new Exception(message.value);
                                }
                            }
                        }
                    }
                }
            }

            // 已生成采购退货合同时，以客户身份通知其已审核
            if (isGenerate) {
            	// The purchase return contract is notified as the vendee. A passkey is granted and
            	// OWNER_ID is switched to the vendee for the call. The finally block revokes only
            	// a passkey granted here and always restores OWNER_ID to this unit, even when the
            	// call fails.
            	boolean hasPasskey = sysUserPaHome.hasPasskey();
            	try {
                    sysUserPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vendeeId);

            		if (!((PurchaseReturnContractHome) WaiterFactory.getWaiter(PurchaseReturnContractHome.class))
                			.venderChecked(rtcNum, message)) {
                		throw new Exception(message.value);
                    }
                } finally {
                    if (!hasPasskey) {
                        sysUserPaHome.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                }
            }

			// 注册接收任务
            if (!isSrItmd && !isPrItmd && !isVdeInvoiceable
            		&& newProgress.equals("CK") && (endRtcNum == null)
            		&& (srcDocType == null || !srcDocType.equals("RGO"))
            	) {
            	registerReceivingTask(request, null);
			}

            // 生成执行合同
            ns.prepare("SELECT PROGRESS, EXEC_RTC_NUM, END_RTC_NUM FROM RTC WHERE RTC_NUM = :RTC_NUM");
            ns.setString("RTC_NUM", rtcNum);
            ResultSet rcdset = ns.executeQuery();
            rcdset.next();
            String progress1 = rcdset.getString("PROGRESS");
            String execRtcNum = rcdset.getString("EXEC_RTC_NUM");
            String endRtc = rcdset.getString("END_RTC_NUM");
            rcdset.close();
            if ((isSrItmd || isPrItmd) && progress1.equals("CK")&& (execRtcNum == null)) {
                VariantHolder variantHolder = new VariantHolder();

                if (!((RtContractHome) WaiterFactory.getWaiter(RtContractHome.class))
                		.generateExecutiveContract(rtcNum, variantHolder, message)) {
                    throw new Exception(message.value);
                }
            }

            // 如果配置为自动转发，且合同已审核并未转发，则生成转发合同
            String autoForward = sysParameterHome.getValue("SALES_RETURN_CONTRACT_AUTO_FORWARD");
            // Auto-forward sends a copy to END_UNIT_ID with the current vendor warehouse as the
            // receiving warehouse. The null END_RTC_NUM check keeps a contract from being
            // forwarded twice.
            if (progress1.equals("CK") && endUnitId != null
                	&& BoolStr.getBoolean(autoForward)
                	&& endRtc == null) {
          		boolean hasPasskey = sysUserPaHome.hasPasskey();
           		try {
           			sysUserPaHome.grantPasskey();
                    SalesReturnContractHome salesReturnContractHome = (SalesReturnContractHome)
            			WaiterFactory.getWaiter(SalesReturnContractHome.class);
                    
                    HashMap mmap = new HashMap();
                    VariantHolder outputHolder = new VariantHolder();
                    mmap.put("PROGRESS", "CK");
                    mmap.put("VENDER_ID", endUnitId);
                    mmap.put("VDR_WAREH_ID", endWarehId);
                    mmap.put("VDE_WAREH_ID", vdrWarehId);
                    
                    if (!salesReturnContractHome.generatePrc(request, mmap, outputHolder, message)) {
                        throw new Exception(message.value);
                    }
           		} finally {
           			if (!hasPasskey) {
           				sysUserPaHome.revokePasskey();
           			}
           		}
            }

			WedgeManager.run(SalesReturnContractWaiter.class.getName() + ".check",
					request);

            // 发送消息
    		SysMessageHome smh = (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);
    		smh.broadcast("SALES_RETURN_CONTRACT_CHECKED", unitId, vendeeId, new Object[] {srcNum},
    			"UNIT_ID=" + unitId + ";SRC_NUM=" + srcNum);

            // 记录审计日志
            Object[] auditArgs = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), srcNum};
            SysAuditHome sah = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
            sah.audit(null, "SALES_RETURN_CONTRACT_CHECK", auditArgs);

			// Without a result holder the method returns true. Otherwise the outcome depends on
			// loading the checked contract into result.
			return (result == null ? true : ((SalesReturnContractHome) WaiterFactory
					.getWaiter(SalesReturnContractHome.class)).get(request,
					result, message));
        } catch (Exception e) {
        	ExceptionFormat.format(e, message);
        	TxUnit.setRollback();
        	return false;
        }
	}

}
