/*
 * Runs a fair-order workflow over the PUI, PSI, SLI and TFR tables through three calls that all
 * take the session topic OWNER_ID as the acting unit. buildIntent checks that unit against a TFR.
 * It then reuses an open PUI for the same receiving warehouse and BXI flag, or creates one through
 * PurchaseIntentHome, raises its SLI_GEN flag and inserts a matching SLI row. fetch resolves a
 * product code to PROD_CLS rows preselected on the TFR. For a single match it loads detail or BXI
 * lines, with default prices, into the caller's record set. store writes the edited lines back to
 * PSI_DTL or PSI_BXI and recomputes the PSI header totals. Each call reports failure by returning
 * false with msg filled, and buildIntent and store also mark the transaction for rollback.
 */
package com.jalratro.crosslink.purchase.fair.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.config.homeintf.PuiTypeHome;
import com.jalratro.crosslink.purchase.fair.homeintf.PurchaseFairOrderHome;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no instance state. Each call reads the acting unit, the services and the system parameters
 * afresh from WaiterFactory and the session context.
 */
public class PurchaseFairOrderWaiter implements PurchaseFairOrderHome {

    /**
     * Loaded once when the class initialises, from the Res bundle in this class's package. It
     * supplies the fixed failure texts used by all three methods. A missing key throws a runtime
     * exception, which the calling method's catch turns into a false return.
     */
    private static ResourceBundle messageBundle = ResourceBundle.getBundle(
            PurchaseFairOrderWaiter.class.getPackage().getName() + ".Res");

    /**
     * Puts the PUI for the acting unit on tfrNum into result, either reusing an open one or
     * creating one. The checks run in this order: data privilege on vendor and/or warehouse,
     * membership of the unit in TFR_PTP, then its FINISHED flag. The shape of result differs by
     * path. On reuse it holds whatever intentHome.get writes. On create it holds the
     * DeltaRecordSet array from intentHome.add, with UNIT_ID and PUI_NUM patched into the first
     * new PSI record.
     */
    @Override
    public boolean buildIntent(String tfrNum, HashMap<String, Object> mapIn, VariantHolder<Object> result, VariantHolder<String> msg)
            throws RemoteException {
        try {
            // 从参数中获取相关参数
            BigDecimal rcvWarehId = (BigDecimal) mapIn.get("RCV_WAREH_ID");
            // mapIn must carry RCV_WAREH_ID as a BigDecimal, BXI_ENABLED as a Boolean and PUI_TYPE
            // as a String. A value of the wrong type throws ClassCastException, which the catch
            // below turns into a false return with msg filled.
            Boolean bxiEnabled = (Boolean) mapIn.get("BXI_ENABLED");
            String puiType = (String) mapIn.get("PUI_TYPE");

            // 获取当前供货单位
            BigDecimal ptpId = ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

            // ptpId, read just above from the session topic OWNER_ID, is the acting unit. It is
            // matched against TFR_PTP.PTP_ID, used as UNIT_ID of the PUI search and of the intent
            // key, and looked up in the unit hierarchy.
            SysUserPaHome sysUserPaWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome sysPara = WaiterFactory.getWaiter(SysParameterHome.class);

            // 从出货单中提取供应商ID及单位层次
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // One NamedStatement serves every query in this method. It is re-prepared for each
            // statement, and its parameters are bound after each prepare.
            ns.prepare("SELECT VENDER_ID, UNIT_HIER_ID FROM TFR WHERE TFR_NUM = :TFR_NUM");
            ns.setString("TFR_NUM", tfrNum);
            ResultSet rs = ns.executeQuery();
            BigDecimal supUnitId = null;
            String unitHierId = null;
            // If the TFR row is absent, supUnitId and unitHierId stay null and the hierarchy step
            // is skipped. The vendor then reaches the privilege check and the new PSI record as
            // null.
            if (rs.next()) {
                supUnitId = rs.getBigDecimal("VENDER_ID");
                unitHierId = rs.getString("UNIT_HIER_ID");
            }
            rs.close();

            // 从单位编码层次中获取当前供应商ID
            if (unitHierId != null && unitHierId.length() > 0) {
                // When the TFR names a unit hierarchy, the vendor comes from the OWNER_ID recorded
                // for the acting unit in that hierarchy instead of TFR.VENDER_ID. supUnitId is
                // cleared first, so a missing hierarchy row leaves it null rather than falling
                // back to the TFR vendor. Example: VENDER_ID 7 with a hierarchy row holding
                // OWNER_ID 12 gives 12, and no hierarchy row gives null.
                supUnitId = null;
                ns.prepare("SELECT OWNER_ID FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
                ns.setString("UNIT_HIER_ID", unitHierId);
                ns.setBigDecimal("UNIT_ID", ptpId);
                rs = ns.executeQuery();
                if (rs.next()) {
                    supUnitId = rs.getBigDecimal("OWNER_ID");
                }
                rs.close();
            }

            // 用户权限检查
            String privilege = sysPara.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            // PURCHASE_DATA_PRIVILEGE_FIELD selects what is checked. VENDER checks only the
            // vendor, WAREHOUSE only the receiving warehouse, and VENDER AND WAREHOUSE both. Any
            // other value skips both checks. On refusal, the text validate leaves in msg becomes
            // the exception message.
            if ((privilege.equals("VENDER") || privilege.equals("VENDER AND WAREHOUSE"))
                    && !sysUserPaWaiter.validate(null, "PURCHASE_FAIR_ORDER", supUnitId, msg)) {
                throw new Exception(msg.value);
            }
            if ((privilege.equals("WAREHOUSE") || privilege.equals("VENDER AND WAREHOUSE"))
                    && !sysUserPaWaiter.validate(null, "PURCHASE_FAIR_ORDER", rcvWarehId, msg)) {
                throw new Exception(msg.value);
            }

            // 验证当前单位是否属于出货单
            ns.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP WHERE TFR_NUM = :TFR_NUM AND PTP_ID = :PTP_ID");
            // COUNT(*) always yields one row, so iCount is the number of TFR_PTP rows pairing this
            // TFR with the acting unit. Zero means the unit does not take part in the TFR, and the
            // call fails before anything is written.
            ns.setString("TFR_NUM", tfrNum);
            ns.setBigDecimal("PTP_ID", ptpId);
            rs = ns.executeQuery();
            int iCount = 0;
            if (rs.next()) {
                iCount = rs.getInt("CNT");
            }
            rs.close();
            if (iCount <= 0) {
                throw new Exception(messageBundle.getString("MSG_CURRENT_UNIT_IS_NOT_BELONG_TO_TFR"));
            }

            // 判断当前单位针对该出货单设置的集货单完成标识是否已完成
            ns.prepare("SELECT FINISHED FROM TFR_PTP WHERE TFR_NUM = :TFR_NUM AND PTP_ID = :PTP_ID");
            // The count above proves the participation row exists. When its FINISHED flag reads as
            // true through BoolStr, no PUI may be built or reused for this unit.
            ns.setString("TFR_NUM", tfrNum);
            ns.setBigDecimal("PTP_ID", ptpId);
            rs = ns.executeQuery();
            String finished = "";
            if (rs.next()) {
                finished = rs.getString("FINISHED");
            }
            rs.close();
            if (BoolStr.getBoolean(finished)) {
                throw new Exception(messageBundle.getString("MSG_TFR_PTP_FAIR_ORDER_FINISHED"));
            }

            //检查该集货单下是否已有相同收货仓库和装箱设置的进行中采货意向单
            ns.prepare("SELECT A.PUI_NUM FROM PUI A INNER JOIN PSI B ON(A.PSI_NUM = B.PSI_NUM)"
                    + " WHERE A.UNIT_ID = :UNIT_ID AND B.TFR_NUM = :TFR_NUM AND B.RCV_WAREH_ID = :RCV_WAREH_ID AND B.BXI_ENABLED = :BXI_ENABLED"
                    + " AND B.PROGRESS = :PROGRESS AND A.SUSPENDED = :SUSPENDED AND B.CANCELLED = :CANCELLED");
            // Reuse test: a PUI of the acting unit whose PSI has the same TFR, receiving warehouse
            // and BXI flag, has PROGRESS PG, and is neither suspended nor cancelled. Only the
            // first matching row is taken. Without a match puiNum stays empty and the create
            // branch runs.
            ns.setBigDecimal("UNIT_ID", ptpId);
            ns.setString("TFR_NUM", tfrNum);
            ns.setBigDecimal("RCV_WAREH_ID", rcvWarehId);
            // bxiEnabled is unboxed here, so BXI_ENABLED must be present in mapIn. The flag is
            // stored as T or F both in this search and in the new PSI record, so the same value
            // must be used for a later reuse to match.
            ns.setString("BXI_ENABLED", bxiEnabled ? "T" : "F");
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            rs = ns.executeQuery();
            String puiNum = "";
            if (rs.next()) {
                puiNum = rs.getString("PUI_NUM");
            }
            rs.close();

            PurchaseIntentHome intentHome = WaiterFactory.getWaiter(PurchaseIntentHome.class);
            VariantHolder hstruct = new VariantHolder();
            // On reuse, the existing PUI is loaded by its key of acting unit and PUI number
            // straight into result. The create branch is skipped entirely, so no SLI_GEN update or
            // SLI insert happens for a reused PUI.
            if (puiNum.length() > 0) { //已存在的采货意向单:
                // 定位订货意向单
                if (!intentHome.get(new Object[]{
                        ptpId,
                        puiNum
                }, result, msg)) {
                    throw new Exception(msg.value);
                }
            } else { //无订货意向单,则自动创建订货意向单
            	PuiTypeHome puiTypeHome = WaiterFactory.getWaiter(PuiTypeHome.class);
            	VariantHolder hPuiType = new VariantHolder();
            	hPuiType.value = new TransientRecordSet();
            	// The PUI type record supplies the defaults copied onto the new PSI. Only its
            	// first record is read. A failed lookup ends the call with the type service's
            	// message.
            	if (!puiTypeHome.get(puiType, hPuiType, msg)) {
            		throw new Exception(msg.value);
            	}
            	
            	//获取采购意向类型的参数
            	String psiType = ((RecordSet)hPuiType.value).getRecord(0).getField("PSI_TYPE").getString();
            	// SLI_AUTO_GEN is written as T whatever the type record holds. The type's
            	// SLI_AUTO_CHK, PUI_AUTO_GEN, PUI_AUTO_CHK and RQD_CTRL are copied as they are.
            	String sliAutoGen = "T";
            	String sliAutoChk = ((RecordSet)hPuiType.value).getRecord(0).getField("SLI_AUTO_CHK").getString();
            	String puiAutoGen = ((RecordSet)hPuiType.value).getRecord(0).getField("PUI_AUTO_GEN").getString();
            	String puiAutoChk = ((RecordSet)hPuiType.value).getRecord(0).getField("PUI_AUTO_CHK").getString();
            	String rqdCtrl = ((RecordSet)hPuiType.value).getRecord(0).getField("RQD_CTRL").getString();

                // 获取采购意向单的结构
                hstruct.value = new TransientRecordSet[]{
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet()
                };
                // getStructure fills three empty record sets in a fixed order: index 0 is the PSI
                // header, 1 the SLI set and 2 the SLI_TYPE set. The delta array passed to add
                // keeps the same order.
                if (!intentHome.getStructure(hstruct, msg)) {
                    throw new Exception(msg.value);
                }

                RecordSet psi = ((RecordSet[]) hstruct.value)[0];
                RecordSet sli = ((RecordSet[]) hstruct.value)[1];
                RecordSet sli_type = ((RecordSet[]) hstruct.value)[2];

                //建立新的订货意向单
                Record rec = psi.append();
                // Exactly one PSI record is appended. Fields not set here keep whatever the
                // structure supplies, and the SLI and SLI_TYPE sets go to add as getStructure
                // returned them.
                rec.getField("VENDER_ID").setNumber(supUnitId);
                rec.getField("TFR_NUM").setString(tfrNum);
                rec.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
                rec.getField("PUI_TYPE").setString(puiType);
                rec.getField("PSI_TYPE").setString(psiType);
                rec.getField("BXI_ENABLED").setString(bxiEnabled ? "T" : "F");
                rec.getField("SLI_AUTO_GEN").setString(sliAutoGen);
                rec.getField("SLI_AUTO_CHK").setString(sliAutoChk);
                rec.getField("PUI_AUTO_GEN").setString(puiAutoGen);
                rec.getField("PUI_AUTO_CHK").setString(puiAutoChk);
                rec.getField("RQD_CTRL").setString(rqdCtrl);
                rec.post();

                // Each record set is converted to a DeltaRecordSet so that add receives the
                // appended PSI record as a new row. The array order must match the structure order
                // above.
                DeltaRecordSet[] drs = new DeltaRecordSet[]{
                        new DeltaRecordSet(),
                        new DeltaRecordSet(),
                        new DeltaRecordSet()
                };
                RecordSetHelper.saveToDeltaRecordSet(psi, drs[0]);
                RecordSetHelper.saveToDeltaRecordSet(sli, drs[1]);
                RecordSetHelper.saveToDeltaRecordSet(sli_type, drs[2]);
                
                //添加新的订货意向单:
                VariantHolder hKey = new VariantHolder();
                VariantHolder hOutKey = new VariantHolder();
                VariantHolder hOutKey1 = new VariantHolder();
                boolean valid = false;
                try {
                	// A passkey is granted before add and the follow-on SQL. The finally block
                	// revokes it when valid is false. valid is not changed inside this block, so
                	// the revoke runs after both success and failure.
                	sysUserPaWaiter.grantPasskey();
                	// add reports two keys. The new record keys come back through hKey as a
                	// DeltaRecordSet array, and the PUI key through hOutKey as an Object array of
                	// unit ID and PUI number. Both are read after the try block.
                	if (!intentHome.add(null, drs, hOutKey, hKey, msg)) {
                        throw new Exception(msg.value);
                    }

                    // The PSI number assigned during add is read from the first new record of the
                    // first delta set. Every statement that follows is keyed on it.
                    String psiNum = ((DeltaRecordSet[])hKey.value)[0].getNewRecord(0).getField("PSI_NUM").getString();
                    
                    Thread.sleep(1000);
                	
                	// Switches SLI_GEN from F to T only while the PSI has PROGRESS PG and VDR_INVD
                	// T. If no row matches, for example because VDR_INVD is F, the SLI step fails
                	// with the PSI number in the message and the outer catch marks the rollback.
                	ns.prepare("UPDATE PSI SET SLI_GEN = :NEW_SLI_GEN WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND VDR_INVD = :VDR_INVD AND SLI_GEN = :SLI_GEN");
                    ns.setString("NEW_SLI_GEN", "T"); //ModifiedTag
                    ns.setString("PSI_NUM", psiNum);
                    ns.setString("PROGRESS", "PG");
                    ns.setString("VDR_INVD", "T");
                    ns.setString("SLI_GEN", "F"); //OriginalTag
                    if (ns.executeUpdate() == 0) {
                    	throw new IllogicException(MessageFormat.format(messageBundle.getString("MSG_SLI_GENERATING_FAILED"), psiNum));
                    }
                    
                    //自动生成售货单:
                    ns.prepare("SELECT A.VENDER_ID, A.VENDEE_ID, A.DELIV_WAREH_ID, B.SLI_TYPE FROM PSI A LEFT OUTER JOIN SLI_TYPE B"
                    		+ " ON (A.PSI_TYPE = B.PSI_TYPE) WHERE PSI_NUM = :PSI_NUM");
                    // The LEFT OUTER JOIN keeps the PSI row even when its PSI_TYPE has no SLI_TYPE
                    // mapping, which leaves SLI_TYPE null. That case and a null VENDEE_ID are both
                    // rejected just below.
                    ns.setString("PSI_NUM", psiNum);
                    
                    ResultSet sliRs = ns.executeQuery();
                    sliRs.next();
                    BigDecimal venderId = sliRs.getBigDecimal("VENDER_ID");
                    BigDecimal vendeeId = sliRs.getBigDecimal("VENDEE_ID");
                    String sliType = sliRs.getString("SLI_TYPE");
                    sliRs.close();
                    
                    if (vendeeId == null || sliType == null) {
                    	throw new IllogicException(MessageFormat.format(messageBundle.getString("MSG_SLI_GENERATING_FAILED"), psiNum));
                    }
                    
                    SysRefNumberHome numHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
                    
                    String sliNum = "";
                    // With PS_DOCUMENT_UNIQUED_NUMBERED true, the SLI takes the PSI number, so
                    // both documents share one number. Otherwise SysRefNumberHome.fetch supplies a
                    // number under SLI_NUM for the vendor.
                    if (BoolStr.getBoolean(sysPara.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
                    	sliNum = psiNum;
                    } else {
                    	sliNum = (String)numHome.fetch("SLI_NUM", venderId, 1);
                    }
                    hOutKey1.value = new Object[] { venderId, sliNum };

                    // The SLI row belongs to the PSI vendor as its UNIT_ID, links back to the PSI
                    // number, carries the SLI_TYPE read above, and starts unsuspended.
                    ns.prepare("INSERT INTO SLI (UNIT_ID, SLI_NUM, PSI_NUM, SLI_TYPE, SUSPENDED)"
                    		+ " VALUES (:UNIT_ID, :SLI_NUM, :PSI_NUM, :SLI_TYPE, :SUSPENDED)");
                    ns.setBigDecimal("UNIT_ID", venderId);
                    ns.setString("SLI_NUM", sliNum);
                    ns.setString("PSI_NUM", psiNum);
                    ns.setString("SLI_TYPE", sliType);
                    ns.setString("SUSPENDED", "F");
                    ns.executeUpdate();
                } finally {
                	if (!valid) {
                		sysUserPaWaiter.revokePasskey();
                	}
                }
                result.value = hKey.value;
                
                //复合结构返回
                BigDecimal unitId = (BigDecimal)((Object[])hOutKey.value)[0];
                // hOutKey holds the unit ID at index 0 and the PUI number at index 1. They are
                // copied into the first new PSI record so the returned structure carries the PUI
                // key alongside the PSI data.
                String puiNumTmp = (String)((Object[])hOutKey.value)[1];
                DeltaRecordSet psiDrs = ((DeltaRecordSet[]) result.value)[0];
                psiDrs.getNewRecord(0).getField("UNIT_ID").setNumber(unitId);
                psiDrs.getNewRecord(0).getField("PUI_NUM").setString(puiNumTmp);
            }
        } catch (Exception ex) {
            // Any failure is formatted into msg and the transaction is marked for rollback. This
            // covers a ClassCastException from mapIn, a refused privilege and a failed SLI step,
            // as well as the SLI_GEN update and SLI insert made on the TxUnit connection.
            ExceptionFormat.format(ex, msg);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Looks up prodCode among the classes preselected on tfrNum, for the PUI puiNum of the acting
     * unit. result receives the matching PROD_CLS rows. With exactly one match, the caller's
     * record set in data.value is filled with lines, and default prices go into lines that have
     * none. Several matches return only the candidate list, and no match is an error.
     */
    @Override
    public boolean fetch(String tfrNum, String puiNum, String prodCode, VariantHolder<Object> result, VariantHolder<Object> data, VariantHolder<String> msg)
            throws RemoteException {
        try {
            // The PURCHASE.FAIR attribute check comes before any parameter read or query.
            AttributeJudger.checkEnabled("PURCHASE.FAIR");
            
            BigDecimal ptpId = ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            // data.value is cast at the start. It must already hold the RecordSet that the line
            // queries load into, because fetch never creates one.
            RecordSet rs = (RecordSet) data.value;

        	SysParameterHome sysPara = WaiterFactory.getWaiter(SysParameterHome.class);
        	SysUserPaHome sysUserPaWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
        	
        	// PSI_PRICE_SOURCE is upper-cased here and compared against TP below.
        	// PURCHASE_PRICE_ABSENTABLE decides whether a missing purchase price is an error or
        	// becomes a zero price.
        	String count = sysPara.getValue("PSI_PRICE_SOURCE").toUpperCase();
        	boolean absent = BoolStr.getBoolean(sysPara.getValue("PURCHASE_PRICE_ABSENTABLE"));
        	BigDecimal vtax = null;
        	// DEFAULT_TAX_RATE is used only as the tax rate of a substituted zero price. A value
        	// that is not a valid decimal, or a null one, falls back to zero.
        	try {
        		vtax = new BigDecimal(sysPara.getValue("DEFAULT_TAX_RATE"));
        	} catch (Exception ex) {
        		vtax = BigDecimal.ZERO;
        	}
            
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            
            // 判断当前单位针对该出货单设置的集货单完成标识是否已完成
            ns.prepare("SELECT FINISHED FROM TFR_PTP WHERE TFR_NUM = :TFR_NUM AND PTP_ID = :PTP_ID");
            // Same finished check as in buildIntent. fetch does no membership count, so a missing
            // TFR_PTP row leaves finished empty and is not rejected here.
            ns.setString("TFR_NUM", tfrNum);
            ns.setBigDecimal("PTP_ID", ptpId);
            ResultSet tfrPtpRs = ns.executeQuery();
            String finished = "";
            if (tfrPtpRs.next()) {
                finished = tfrPtpRs.getString("FINISHED");
            }
            tfrPtpRs.close();
            if (BoolStr.getBoolean(finished)) {
                throw new Exception(messageBundle.getString("MSG_TFR_PTP_FAIR_ORDER_FINISHED"));
            }

            String bxiEnable = "";
            String psiNum = "";
            BigDecimal venderId = null;
            BigDecimal rcvWarehId = null;

            // The PUI is located by acting unit and PUI number, and its PSI supplies the BXI flag,
            // PSI number, vendor and warehouse. With no row, the first three stay empty or null,
            // and the call fails with the nonexistent-intent message.
            ns.prepare("SELECT B.BXI_ENABLED, A.PSI_NUM, B.VENDER_ID, B.RCV_WAREH_ID FROM PUI A INNER JOIN PSI B ON(A.PSI_NUM = B.PSI_NUM)"
                    + " WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM");
            ns.setBigDecimal("UNIT_ID", ptpId);
            ns.setString("PUI_NUM", puiNum);
            ResultSet puiRs = ns.executeQuery();
            if (puiRs.next()) {
            	bxiEnable = puiRs.getString("BXI_ENABLED");
            	psiNum = puiRs.getString("PSI_NUM");
            	venderId = puiRs.getBigDecimal("VENDER_ID");
            	rcvWarehId = puiRs.getBigDecimal("RCV_WAREH_ID");
            }
            puiRs.close();
            
            if (bxiEnable.length() == 0 || psiNum.length() == 0 || venderId == null) {
            	throw new Exception(messageBundle.getString("MSG_PURCHASE_INTENT_NOT_EXISTS"));
            }
            
            //用户权限检查
            String privilege = sysPara.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            // Privilege uses the same parameter rules as buildIntent, but is checked against the
            // vendor and receiving warehouse of the PSI rather than those of the TFR.
            if ((privilege.equals("VENDER") || privilege.equals("VENDER AND WAREHOUSE")) 
            		&& !sysUserPaWaiter.validate(null, "PURCHASE_FAIR_ORDER", venderId, msg)) {
            	throw new Exception(msg.value);
            }
            if ((privilege.equals("WAREHOUSE") || privilege.equals("VENDER AND WAREHOUSE")) 
            		&& !sysUserPaWaiter.validate(null, "PURCHASE_FAIR_ORDER", rcvWarehId, msg)) {
            	throw new Exception(msg.value);
            }
            
            RecordSet crs = new RecordSet();
            
            // First search: exact PROD_CLS_CODE among classes with at least one TFR_DTL line on
            // this TFR marked PREELECTED T. The class must not have PROD_STATUS D, and must be
            // shared or controlled by the acting unit. X adds the highest WAVE_NUM and
            // MK_UNIT_PRICE per class over those lines, and A4 adds the acting unit's own prices
            // and vendor for the class when present.
            ns.prepare("SELECT A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, A1.PROD_CAT_ID, A11.PROD_CAT_NAME, A1.BRAND_ID, A1.GENDER,"
            		+ " A1.SUITE_PROP, A1.SUITE_CLS_ID, B.PROD_CLS_CODE AS SUITE_CLS_CODE, B.PROD_NAME AS SUITE_CLS_NAME, A1.MODEL, A1.SUB_MODEL,"
            		+ " A1.MAIN_STYLE, A1.ASSIS_STYLE, A1.SUB_STYLE, A1.MULTI_EDITION, A1.EDITION, A1.EDITION_CMT, A1.UOM, A1.QTY_DIGIT, A1.YEAR_VAL,"
            		+ " A1.SEASON, A1.SALES_DATE, A1.EXPD_DATE, A1.MKT_GRD, A1.MKT_SORT, A1.MKT_TYPE, A1.LST_PRICE, A1.OUT_MTRL, A1.IN_MTRL, A1.STUFFING,"
            		+ " A1.ORIGIN, A1.PROD_STD, A1.PROD_GRD, A1.BATCH_NUM, A1.SALES_CHNL, A1.PRC_LVL, A1.TECHNOLOGY, A1.DSGN_DESC, A1.SELF_MADE,"
            		+ " A1.MTRL_PERD, A1.PDN_PERD, A1.ADO_PERD, A1.MIN_PDN_QTY, A1.MIN_ADO_QTY, A1.PDN_COST, A1.END_OF_PDN, A1.MFR_BRAND_ID,"
            		+ " A1.DSGN_UNIT_ID, A7.UNIT_CODE AS DSGN_UNIT_CODE, A7.UNIT_NAME AS DSGN_UNIT_NAME, A1.PBP_NUM, A1.PROD_STYLE, A1.PROD_LINE,"
            		+ " A1.STORY_LINE, A1.UID_ADOPTED, A1.STK_GRD, A1.QC_PCT, A1.UNIT_WGT, A1.UNIT_VOL, A1.UNIT_LEN, A1.UNIT_WD, A1.UNIT_HT,"
            		+ " A1.STD_PACK_QTY, A1.STD_PACK_WGT, A1.STD_PACK_VOL, A1.STD_PACK_LEN, A1.STD_PACK_WD, A1.STD_PACK_HT, A1.PCK_TYPE,"
            		+ " A1.INNER_PCK, A1.IS_PGB, A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, A6.FULL_NAME AS STYLIST_NAME, A1.IS_SAMPLE,"
            		+ " A1.SAMPLE_NUM, A1.PROD_LINK, A1.INPUT_CODE, A1.LBL_BC, A1.SHARED, A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE,"
            		+ " A2.UNIT_NAME AS CTRL_UNIT_NAME,"
            		+ " A1.SEQ_NUM, A1.DESCRIPTION, A1.DETAIL, A1.PROD_PROP_1, A1.PROD_PROP_2, A1.MULTI_COLOR, A1.COLOR_ID, A1.COLOR_CMT,"
            		+ " A1.MULTI_SPEC, A1.SPEC_GRP_ID, A1.SPEC_SCP_ID,  A1.SPEC_ID, A1.SPEC_CMT, A1.STK_ADOPTED, A1.PROD_STATUS, A1.OPR_ID,"
            		+ " A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, A1.UPD_TIME, A1.SYN_SN, A4.SALES_MODE, A4.RT_UNIT_PRICE, A4.WS_UNIT_PRICE,"
            		+ " A4.WS_TAX_RATE, A4.PU_UNIT_PRICE, A4.PU_TAX_RATE, A4.VENDER_ID, A41.UNIT_CODE AS VENDER_CODE, A41.UNIT_NAME AS VENDER_NAME,"
            		+ " A1.MFR_ID, C.UNIT_CODE AS MFR_CODE, C.UNIT_NAME AS MFR_NAME, X.WAVE_NUM, X.MK_UNIT_PRICE"
            		
            		+ " FROM (((((((((((PROD_CLS A1 INNER JOIN (SELECT DISTINCT PROD_CLS_ID FROM TFR_DTL WHERE TFR_NUM = :TFR_NUM0"
            		+ " AND PREELECTED = '"
            		+ "T"
            		+ "') ER"
            		+ " ON (A1.PROD_CLS_ID = ER.PROD_CLS_ID))"
            		
            		+ " LEFT OUTER JOIN PROD_CAT A11 ON (A1.PROD_CAT_ID = A11.PROD_CAT_ID))"
            		+ " LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID))"
            		+ " LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID))"
            		+ " LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID))"
            		+ " LEFT OUTER JOIN SYS_UNIT A7 ON (A1.DSGN_UNIT_ID = A7.UNIT_ID))"
            		
            		+ " LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID1 AND A1.PROD_CLS_ID = A4.PROD_CLS_ID))"
            		+ " LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID))"
            		+ " LEFT OUTER JOIN PROD_CLS B ON (A1.SUITE_CLS_ID = B.PROD_CLS_ID))"
            		+ " LEFT OUTER JOIN SYS_UNIT C ON (A1.MFR_ID = C.UNIT_ID))"
            		+ " INNER JOIN (SELECT A.PROD_CLS_ID, MAX(A.WAVE_NUM) AS WAVE_NUM, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE FROM TFR_DTL A"
            		+ " WHERE A.TFR_NUM = :TFR_NUM AND A.PREELECTED = '" + "T" + "'"
            		+ " GROUP BY A.PROD_CLS_ID) X ON (A1.PROD_CLS_ID = X.PROD_CLS_ID))"
            		
            		+ " WHERE (A1.PROD_STATUS <> :PROD_STATUS AND (A1.SHARED = :SHARED OR A1.CTRL_UNIT_ID = :UNIT_ID2))"
            		+ " AND A1.PROD_CLS_CODE = :PROD_CLS_CODE "
            		+ "ORDER BY A1.PROD_CLS_CODE ");
            // Two parameters carry the same unit ID and two the same TFR number, because each
            // occurrence appears under its own name in the SQL.
            ns.setString("TFR_NUM0", tfrNum);
            ns.setBigDecimal("UNIT_ID1", ptpId);
            ns.setBigDecimal("UNIT_ID2", ptpId);
            ns.setString("PROD_STATUS", "D");
            ns.setString("TFR_NUM", tfrNum);
            ns.setString("SHARED", "T");
			ns.setString("PROD_CLS_CODE", prodCode);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), crs);
            
			// fall back to INPUT_CODE search
            if (crs.recordCount() == 0) {
            	// Runs only when the code matched nothing: the same query keyed on INPUT_CODE
            	// instead of PROD_CLS_CODE.
            	ns.prepare("SELECT A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, A1.PROD_CAT_ID, A11.PROD_CAT_NAME, A1.BRAND_ID, A1.GENDER,"
                		+ " A1.SUITE_PROP, A1.SUITE_CLS_ID, B.PROD_CLS_CODE AS SUITE_CLS_CODE, B.PROD_NAME AS SUITE_CLS_NAME, A1.MODEL, A1.SUB_MODEL,"
                		+ " A1.MAIN_STYLE, A1.ASSIS_STYLE, A1.SUB_STYLE, A1.MULTI_EDITION, A1.EDITION, A1.EDITION_CMT, A1.UOM, A1.QTY_DIGIT, A1.YEAR_VAL,"
                		+ " A1.SEASON, A1.SALES_DATE, A1.EXPD_DATE, A1.MKT_GRD, A1.MKT_SORT, A1.MKT_TYPE, A1.LST_PRICE, A1.OUT_MTRL, A1.IN_MTRL, A1.STUFFING,"
                		+ " A1.ORIGIN, A1.PROD_STD, A1.PROD_GRD, A1.BATCH_NUM, A1.SALES_CHNL, A1.PRC_LVL, A1.TECHNOLOGY, A1.DSGN_DESC, A1.SELF_MADE,"
                		+ " A1.MTRL_PERD, A1.PDN_PERD, A1.ADO_PERD, A1.MIN_PDN_QTY, A1.MIN_ADO_QTY, A1.PDN_COST, A1.END_OF_PDN, A1.MFR_BRAND_ID,"
                		+ " A1.DSGN_UNIT_ID, A7.UNIT_CODE AS DSGN_UNIT_CODE, A7.UNIT_NAME AS DSGN_UNIT_NAME, A1.PBP_NUM, A1.PROD_STYLE, A1.PROD_LINE,"
                		+ " A1.STORY_LINE, A1.UID_ADOPTED, A1.STK_GRD, A1.QC_PCT, A1.UNIT_WGT, A1.UNIT_VOL, A1.UNIT_LEN, A1.UNIT_WD, A1.UNIT_HT,"
                		+ " A1.STD_PACK_QTY, A1.STD_PACK_WGT, A1.STD_PACK_VOL, A1.STD_PACK_LEN, A1.STD_PACK_WD, A1.STD_PACK_HT, A1.PCK_TYPE,"
                		+ " A1.INNER_PCK, A1.IS_PGB, A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, A6.FULL_NAME AS STYLIST_NAME, A1.IS_SAMPLE,"
                		+ " A1.SAMPLE_NUM, A1.PROD_LINK, A1.INPUT_CODE, A1.LBL_BC, A1.SHARED, A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE,"
                		+ " A2.UNIT_NAME AS CTRL_UNIT_NAME,"
                		+ " A1.SEQ_NUM, A1.DESCRIPTION, A1.DETAIL, A1.PROD_PROP_1, A1.PROD_PROP_2, A1.MULTI_COLOR, A1.COLOR_ID, A1.COLOR_CMT,"
                		+ " A1.MULTI_SPEC, A1.SPEC_GRP_ID, A1.SPEC_SCP_ID,  A1.SPEC_ID, A1.SPEC_CMT, A1.STK_ADOPTED, A1.PROD_STATUS, A1.OPR_ID,"
                		+ " A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, A1.UPD_TIME, A1.SYN_SN, A4.SALES_MODE, A4.RT_UNIT_PRICE, A4.WS_UNIT_PRICE,"
                		+ " A4.WS_TAX_RATE, A4.PU_UNIT_PRICE, A4.PU_TAX_RATE, A4.VENDER_ID, A41.UNIT_CODE AS VENDER_CODE, A41.UNIT_NAME AS VENDER_NAME,"
                		+ " A1.MFR_ID, C.UNIT_CODE AS MFR_CODE, C.UNIT_NAME AS MFR_NAME, X.WAVE_NUM, X.MK_UNIT_PRICE"
                		
                		+ " FROM (((((((((((PROD_CLS A1 INNER JOIN (SELECT DISTINCT PROD_CLS_ID FROM TFR_DTL WHERE TFR_NUM = :TFR_NUM0"
                		+ " AND PREELECTED = '"
                		+ "T"
                		+ "') ER"
                		+ " ON (A1.PROD_CLS_ID = ER.PROD_CLS_ID))"
                		
                		+ " LEFT OUTER JOIN PROD_CAT A11 ON (A1.PROD_CAT_ID = A11.PROD_CAT_ID))"
                		+ " LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID))"
                		+ " LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID))"
                		+ " LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID))"
                		+ " LEFT OUTER JOIN SYS_UNIT A7 ON (A1.DSGN_UNIT_ID = A7.UNIT_ID))"
                		
                		+ " LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID1 AND A1.PROD_CLS_ID = A4.PROD_CLS_ID))"
                		+ " LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID))"
                		+ " LEFT OUTER JOIN PROD_CLS B ON (A1.SUITE_CLS_ID = B.PROD_CLS_ID))"
                		+ " LEFT OUTER JOIN SYS_UNIT C ON (A1.MFR_ID = C.UNIT_ID))"
                		+ " INNER JOIN (SELECT A.PROD_CLS_ID, MAX(A.WAVE_NUM) AS WAVE_NUM, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE FROM TFR_DTL A"
                		+ " WHERE A.TFR_NUM = :TFR_NUM AND A.PREELECTED = '" + "T" + "'"
                		+ " GROUP BY A.PROD_CLS_ID) X ON (A1.PROD_CLS_ID = X.PROD_CLS_ID))"
                		
                		+ " WHERE (A1.PROD_STATUS <> :PROD_STATUS AND (A1.SHARED = :SHARED OR A1.CTRL_UNIT_ID = :UNIT_ID2))"
                		+ " AND A1.INPUT_CODE = :PROD_CLS_CODE "
                		+ "ORDER BY A1.PROD_CLS_CODE ");
                ns.setString("TFR_NUM0", tfrNum);
                ns.setBigDecimal("UNIT_ID1", ptpId);
                ns.setBigDecimal("UNIT_ID2", ptpId);
                ns.setString("PROD_STATUS", "D");
                ns.setString("TFR_NUM", tfrNum);
                ns.setString("SHARED", "T");
    			ns.setString("PROD_CLS_CODE", prodCode);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), crs);

    			// for SMPD_CODE similar search
                if (crs.recordCount() == 0) {
                	// Last fallback, keyed on SMPD_CODE from TFR_DTL. X is grouped by class and
                	// SMPD_CODE here, so one class can give several X rows, but only those whose
                	// SMPD_CODE equals prodCode pass the filter.
                	ns.prepare("SELECT A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, A1.PROD_CAT_ID, A11.PROD_CAT_NAME, A1.BRAND_ID, A1.GENDER,"
                    		+ " A1.SUITE_PROP, A1.SUITE_CLS_ID, B.PROD_CLS_CODE AS SUITE_CLS_CODE, B.PROD_NAME AS SUITE_CLS_NAME, A1.MODEL, A1.SUB_MODEL,"
                    		+ " A1.MAIN_STYLE, A1.ASSIS_STYLE, A1.SUB_STYLE, A1.MULTI_EDITION, A1.EDITION, A1.EDITION_CMT, A1.UOM, A1.QTY_DIGIT, A1.YEAR_VAL,"
                    		+ " A1.SEASON, A1.SALES_DATE, A1.EXPD_DATE, A1.MKT_GRD, A1.MKT_SORT, A1.MKT_TYPE, A1.LST_PRICE, A1.OUT_MTRL, A1.IN_MTRL, A1.STUFFING,"
                    		+ " A1.ORIGIN, A1.PROD_STD, A1.PROD_GRD, A1.BATCH_NUM, A1.SALES_CHNL, A1.PRC_LVL, A1.TECHNOLOGY, A1.DSGN_DESC, A1.SELF_MADE,"
                    		+ " A1.MTRL_PERD, A1.PDN_PERD, A1.ADO_PERD, A1.MIN_PDN_QTY, A1.MIN_ADO_QTY, A1.PDN_COST, A1.END_OF_PDN, A1.MFR_BRAND_ID,"
                    		+ " A1.DSGN_UNIT_ID, A7.UNIT_CODE AS DSGN_UNIT_CODE, A7.UNIT_NAME AS DSGN_UNIT_NAME, A1.PBP_NUM, A1.PROD_STYLE, A1.PROD_LINE,"
                    		+ " A1.STORY_LINE, A1.UID_ADOPTED, A1.STK_GRD, A1.QC_PCT, A1.UNIT_WGT, A1.UNIT_VOL, A1.UNIT_LEN, A1.UNIT_WD, A1.UNIT_HT,"
                    		+ " A1.STD_PACK_QTY, A1.STD_PACK_WGT, A1.STD_PACK_VOL, A1.STD_PACK_LEN, A1.STD_PACK_WD, A1.STD_PACK_HT, A1.PCK_TYPE,"
                    		+ " A1.INNER_PCK, A1.IS_PGB, A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, A6.FULL_NAME AS STYLIST_NAME, A1.IS_SAMPLE,"
                    		+ " A1.SAMPLE_NUM, A1.PROD_LINK, A1.INPUT_CODE, A1.LBL_BC, A1.SHARED, A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE,"
                    		+ " A2.UNIT_NAME AS CTRL_UNIT_NAME,"
                    		+ " A1.SEQ_NUM, A1.DESCRIPTION, A1.DETAIL, A1.PROD_PROP_1, A1.PROD_PROP_2, A1.MULTI_COLOR, A1.COLOR_ID, A1.COLOR_CMT,"
                    		+ " A1.MULTI_SPEC, A1.SPEC_GRP_ID, A1.SPEC_SCP_ID,  A1.SPEC_ID, A1.SPEC_CMT, A1.STK_ADOPTED, A1.PROD_STATUS, A1.OPR_ID,"
                    		+ " A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, A1.UPD_TIME, A1.SYN_SN, A4.SALES_MODE, A4.RT_UNIT_PRICE, A4.WS_UNIT_PRICE,"
                    		+ " A4.WS_TAX_RATE, A4.PU_UNIT_PRICE, A4.PU_TAX_RATE, A4.VENDER_ID, A41.UNIT_CODE AS VENDER_CODE, A41.UNIT_NAME AS VENDER_NAME,"
                    		+ " A1.MFR_ID, C.UNIT_CODE AS MFR_CODE, C.UNIT_NAME AS MFR_NAME, X.WAVE_NUM, X.MK_UNIT_PRICE, X.SMPD_CODE"
                    		
                    		+ " FROM (((((((((((PROD_CLS A1 INNER JOIN (SELECT DISTINCT PROD_CLS_ID FROM TFR_DTL WHERE TFR_NUM = :TFR_NUM0"
                    		+ " AND PREELECTED = '"
                    		+ "T"
                    		+ "') ER"
                    		+ " ON (A1.PROD_CLS_ID = ER.PROD_CLS_ID))"
                    		
                    		+ " LEFT OUTER JOIN PROD_CAT A11 ON (A1.PROD_CAT_ID = A11.PROD_CAT_ID))"
                    		+ " LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID))"
                    		+ " LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID))"
                    		+ " LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID))"
                    		+ " LEFT OUTER JOIN SYS_UNIT A7 ON (A1.DSGN_UNIT_ID = A7.UNIT_ID))"
                    		
                    		+ " LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID1 AND A1.PROD_CLS_ID = A4.PROD_CLS_ID))"
                    		+ " LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID))"
                    		+ " LEFT OUTER JOIN PROD_CLS B ON (A1.SUITE_CLS_ID = B.PROD_CLS_ID))"
                    		+ " LEFT OUTER JOIN SYS_UNIT C ON (A1.MFR_ID = C.UNIT_ID))"
                    		+ " INNER JOIN (SELECT A.PROD_CLS_ID, MAX(A.WAVE_NUM) AS WAVE_NUM, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, A.SMPD_CODE FROM TFR_DTL A"
                    		+ " WHERE A.TFR_NUM = :TFR_NUM AND A.PREELECTED = '" + "T" + "'"
                    		+ " GROUP BY A.PROD_CLS_ID, A.SMPD_CODE) X ON (A1.PROD_CLS_ID = X.PROD_CLS_ID))"
                    		
                    		+ " WHERE (A1.PROD_STATUS <> :PROD_STATUS AND (A1.SHARED = :SHARED OR A1.CTRL_UNIT_ID = :UNIT_ID2))"
                    		+ " AND X.SMPD_CODE = :PROD_CLS_CODE "
                    		+ "ORDER BY A1.PROD_CLS_CODE ");
                    ns.setString("TFR_NUM0", tfrNum);
                    ns.setBigDecimal("UNIT_ID1", ptpId);
                    ns.setBigDecimal("UNIT_ID2", ptpId);
                    ns.setString("PROD_STATUS", "D");
                    ns.setString("TFR_NUM", tfrNum);
                    ns.setString("SHARED", "T");
        			ns.setString("PROD_CLS_CODE", prodCode);
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), crs);
                }
            }

            // More than one row returns the candidates at once, without price or line loading, and
            // leaves data untouched. Exactly one row goes on to load lines. Example: an INPUT_CODE
            // shared by two classes returns both classes and nothing else.
            if (crs.recordCount() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[]{
                                DataModel.getDefault().getCaption("PROD_CLS.PROD_CLS_CODE"),
                                prodCode
                        }));
            } else if (crs.recordCount() > 1) {
                result.value = crs;
                return true;
            } else if(crs.recordCount() == 1) {
                result.value = crs;
                BigDecimal prodClsId = crs.getRecord(0).getField("PROD_CLS_ID").getNumber();

            	String priceType = "FT";
            	// warehId falls back to Global.GLOBAL_ID when the PSI has no receiving warehouse.
            	// It is used only for the retail price lookup.
            	BigDecimal warehId = (rcvWarehId == null) ? Global.GLOBAL_ID : rcvWarehId;

            	VariantHolder hPrice = new VariantHolder();
            	hPrice.value = new PriceValue();
                // Price source TP uses the class list price with discount rate 1 and tax rate 0,
                // so the final price equals the list price. Example: LST_PRICE 80 gives unit and
                // final price 80. Any other source asks PurchasePriceHome for the FT price of this
                // class from the PSI vendor.
                if (count.equals("TP")) {
                	((PriceValue)hPrice.value).unitPrice = crs.getRecord(0).getField("LST_PRICE").getNumber();
                	((PriceValue)hPrice.value).discountRate = BigDecimal.ONE;
                	((PriceValue)hPrice.value).finalPrice = crs.getRecord(0).getField("LST_PRICE").getNumber();
                	((PriceValue)hPrice.value).taxRate = BigDecimal.ZERO;
                } else {
                	PurchasePriceHome purchasePriceHome = WaiterFactory.getWaiter(com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome.class);
                	if (!purchasePriceHome.get(null, venderId, priceType, null, prodClsId, hPrice, msg)) {
                		// When the lookup fails and absent prices are allowed, a zero price with
                		// discount 1 and the default tax rate takes its place, so lines still
                		// load. Otherwise the price service's message ends fetch.
                		if (!absent) {
                			throw new Exception(msg.value);
                		} else {
                    		((PriceValue)hPrice.value).prodClsId = prodClsId;
                    		((PriceValue)hPrice.value).unitPrice = BigDecimal.ZERO;
                    		((PriceValue)hPrice.value).discountRate = BigDecimal.ONE;
                    		((PriceValue)hPrice.value).finalPrice = BigDecimal.ZERO;
                    		((PriceValue)hPrice.value).taxRate = vtax;
                		}
                	}
                }

            	VariantHolder hRetailPrice = new VariantHolder();
            	hRetailPrice.value = new PriceValue();
                RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
                // The finalPrice left in hRetailPrice by this PB lookup, for the owner and
                // warehouse, becomes MK_UNIT_PRICE of unpriced lines below.
                retailPriceHome.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), warehId, "PB", prodClsId, hRetailPrice, msg);
            	
            	// The TFR's MULTI_COLOR, MULTI_EDITION and MULTI_SPEC flags decide which product
            	// attributes must agree with TFR_DTL lines in the queries below. A missing TFR row
            	// ends fetch with the unknown-object message in the else branch.
            	ns.prepare("SELECT A.MULTI_COLOR, A.MULTI_EDITION, A.MULTI_SPEC FROM TFR A WHERE A.TFR_NUM = :TFR_NUM");
            	ns.setString("TFR_NUM", tfrNum);
            	ResultSet iRs = ns.executeQuery();
            	if (iRs.next()) {
            		boolean multiColor = BoolStr.getBoolean(iRs.getString("MULTI_COLOR"));
            		boolean multiEdition = BoolStr.getBoolean(iRs.getString("MULTI_EDITION"));
            		boolean multiSpec = BoolStr.getBoolean(iRs.getString("MULTI_SPEC"));
                	iRs.close();
					//NON-BXI:
                	if (!BoolStr.getBoolean(bxiEnable)) {
                		// Without BXI, each product of the class is listed once, with its PSI_DTL
                		// values when this PSI already has a line for it. F keeps only products
                		// matching a preselected, uncancelled TFR_DTL line. An attribute whose
                		// multi flag is set must equal the product's. Otherwise the TFR line must
                		// carry Global.UNKNOWN_ID for color or spec, or '#' for edition.
                		ns.prepare("SELECT A.PROD_ID, A.PROD_CODE, B.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT, B.GENDER,"
                				+ " B.PROD_CAT_ID, D.PROD_CAT_NAME, B.SPEC_SCP_ID, E.SPEC_SCP_NAME, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.SPEC_ID,"
                				+ " C.UNIT_PRICE, C.DISC_RATE, C.LINE_NUM, C.ROW_NUM, C.REMARKS, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE,"
                				+ " C.QTY, C.VAL, C.TAX, C.MKV FROM (((((PRODUCT A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))"
                				+ " LEFT OUTER JOIN (SELECT * FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM) C ON (A.PROD_ID = C.PROD_ID))"
                				+ " LEFT OUTER JOIN PROD_CAT D ON (B.PROD_CAT_ID = D.PROD_CAT_ID))"
                				+ " LEFT OUTER JOIN SPEC_SCP E ON (B.SPEC_SCP_ID = E.SPEC_SCP_ID))"
                				
                				+ " INNER JOIN (SELECT B.PROD_ID FROM TFR_DTL A"
                				+ " INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID"
                				+ (multiColor ? " AND A.COLOR_ID = B.COLOR_ID" : " AND A.COLOR_ID = " + Global.UNKNOWN_ID)
                				+ (multiEdition ? " AND A.EDITION = B.EDITION" : " AND A.EDITION = '#'")
                				+ (multiSpec ? " AND A.SPEC_ID = B.SPEC_ID" : " AND A.SPEC_ID = " + Global.UNKNOWN_ID)
                				+ ")"
                				+ " WHERE A.TFR_NUM = :TFR_NUM"
                				+ " AND A.PREELECTED = '" + "T" + "'"
                				+ " AND A.CANCELLED = '" + "F" + "') F ON (A.PROD_ID = F.PROD_ID))"
                				+ " WHERE A.DELETED = :DELETED AND A.PROD_CLS_ID = :PROD_CLS_ID ");
                		ns.setString("PSI_NUM", psiNum);
                		ns.setString("TFR_NUM", tfrNum);
                    	ns.setString("DELETED", "F");
                    	ns.setBigDecimal("PROD_CLS_ID", prodClsId);
                    	
                    	RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
                    	
                    	for (int i = 0; i < rs.recordCount(); i++) {
                			Record rec = rs.getRecord(i);
                			
                			// A line with all five price columns null counts as not yet priced and
                			// receives the defaults. A line saved with any price keeps its own
                			// values. Example: source TP with LST_PRICE 80 gives UNIT_PRICE 80,
                			// DISC_RATE 1, FNL_PRICE 80 and TAX_RATE 0.
                			if (rec.getField("UNIT_PRICE").isNull()
                					&& rec.getField("DISC_RATE").isNull()
                					&& rec.getField("FNL_PRICE").isNull()
                					&& rec.getField("TAX_RATE").isNull()
                					&& rec.getField("MK_UNIT_PRICE").isNull()) {
                    			rec.getField("UNIT_PRICE").setNumber(((PriceValue)hPrice.value).unitPrice);
                    			rec.getField("DISC_RATE").setNumber(((PriceValue)hPrice.value).discountRate);
                    			rec.getField("FNL_PRICE").setNumber(((PriceValue)hPrice.value).finalPrice);
                    			rec.getField("TAX_RATE").setNumber(((PriceValue)hPrice.value).taxRate);
                    			rec.getField("MK_UNIT_PRICE").setNumber(((PriceValue)hRetailPrice.value).finalPrice);
                    			rec.post();
                				
                			}
						}
                		
                		// The non-BXI branch returns here, so the BXI query never runs for it.
                		return true;
                	}            	
                	
                	//BXI:
                	String SKU = "";
                	
                	//找到该小类所有SKU:
                	if (multiColor && multiEdition) {
                		// With BXI there is one line per class, color and edition combination, and
                		// this SKU subquery builds those combinations. A dimension whose TFR multi
                		// flag is set takes its values from TFR_DTL lines; otherwise it takes them
                		// from the class's undeleted PRODUCT rows. Example: MULTI_COLOR true with
                		// MULTI_EDITION false pairs each TFR color with each product edition.
                		SKU = "SELECT PROD_CLS_ID, COLOR_ID, EDITION FROM TFR_DTL WHERE TFR_NUM = :SKU_TFR_NUM"
                				+ " GROUP BY PROD_CLS_ID, COLOR_ID, EDITION";
					} else if (multiColor && !multiEdition) {
						SKU = "SELECT A.PROD_CLS_ID, A.COLOR_ID, B.EDITION FROM TFR_DTL A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)"
	                    		+ " WHERE A.TFR_NUM = :SKU_TFR_NUM AND B.DELETED = '" + "F" + "' "
	                    		+ "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, B.EDITION ";
					} else if (!multiColor && multiEdition) {
						SKU = "SELECT A.PROD_CLS_ID, B.COLOR_ID, A.EDITION FROM TFR_DTL A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)"
	                    		+ " WHERE A.TFR_NUM = :SKU_TFR_NUM AND B.DELETED = '" + "F" + "' "
	                    		+ "GROUP BY A.PROD_CLS_ID, B.COLOR_ID, A.EDITION ";
					} else {
						SKU = "SELECT A.PROD_CLS_ID, B.COLOR_ID, B.EDITION FROM TFR_DTL A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)"
	                    		+ " WHERE A.TFR_NUM = :SKU_TFR_NUM AND B.DELETED = '" + "F" + "' "
	                    		+ "GROUP BY A.PROD_CLS_ID, B.COLOR_ID, B.EDITION ";
					}

                	// Joins each combination to two sources: its PSI_BXI row for this PSI
                	// (EGN_STR, box, required date, line number) and the highest prices and
                	// amounts already stored in PSI_DTL for its products. Color and edition come
                	// from the combination when the class flag is T, else from the class. BXI_UNIT
                	// is the SYS_UNIT whose ID is the number after '@' in EGN_STR. Example: a
                	// made-up 'S@42' joins unit 42, and a string without '@' joins none.
                	ns.prepare("SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.MULTI_COLOR, $IIF$(A.MULTI_COLOR = '" + "T" + "' , B.COLOR_ID, A.COLOR_ID) AS COLOR_ID,"
                			+ " A.MULTI_EDITION, $IIF$(A.MULTI_EDITION = '" + "T" + "' , B.EDITION, A.EDITION) AS EDITION,"
                			+ " A.GENDER, A.PROD_CAT_ID, G.PROD_CAT_NAME, A.SPEC_SCP_ID, H.SPEC_SCP_NAME, A.SPEC_GRP_ID, D.EGN_STR, D.SAT_ID, F.SAT_NUM,"
                			+ " A.QTY_DIGIT, D.UNIT_QTY, D.REQD_DATE, D.BOX, D.LINE_NUM, D.REMARKS,"
                			+ " E.UNIT_PRICE, E.DISC_RATE, E.FNL_PRICE, E.TAX_RATE, E.MK_UNIT_PRICE, E.TAX, E.MKV,"
                			+ " I.UNIT_CODE AS BXI_UNIT_CODE, I.UNIT_NAME AS BXI_UNIT_NAME"
                			+ " FROM ((((((((PROD_CLS A LEFT OUTER JOIN (" + SKU + ") B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))"
                			+ " INNER JOIN (SELECT DISTINCT PROD_CLS_ID FROM TFR_DTL WHERE TFR_NUM = :TFR_NUM"
			                		+ " AND PREELECTED = '"
			                		+ "T"
			                		+ "' AND CANCELLED = '"
			                		+ "F"
			                		+ "') C"
	                		+ " ON (A.PROD_CLS_ID = C.PROD_CLS_ID))"
	                		+ " LEFT OUTER JOIN (SELECT * FROM PSI_BXI WHERE PSI_NUM = '" + psiNum + "') D"
                			+ " ON (B.PROD_CLS_ID = D.PROD_CLS_ID AND B.COLOR_ID = D.COLOR_ID AND B.EDITION = D.EDITION))"
                			+ " LEFT OUTER JOIN (SELECT C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, MAX(A.UNIT_PRICE) AS UNIT_PRICE,"
                			+ " MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE,"
                			+ " MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.TAX) AS TAX , MAX(A.MKV) AS MKV"
                			+ " FROM ((PSI_DTL A INNER JOIN PRODUCT B"
                			+ " ON(A.PROD_ID = B.PROD_ID))"
                			+ " INNER JOIN PSI_BXI C ON (B.PROD_CLS_ID = C.PROD_CLS_ID AND B.COLOR_ID = C.COLOR_ID AND B.EDITION = C.EDITION))"
                			+ " WHERE A.PSI_NUM = '" + psiNum + "' AND B.DELETED = '" + "F" + "' "
                			+ "GROUP BY C.PROD_CLS_ID, C.COLOR_ID, C.EDITION) E"
                			+ " ON (D.PROD_CLS_ID = E.PROD_CLS_ID AND D.COLOR_ID = E.COLOR_ID AND D.EDITION = E.EDITION))"
                			+ " LEFT OUTER JOIN SAT F ON (D.SAT_ID = F.SAT_ID))"
                			+ " LEFT OUTER JOIN PROD_CAT G ON (A.PROD_CAT_ID = G.PROD_CAT_ID))"
                			+ " LEFT OUTER JOIN SPEC_SCP H ON (A.SPEC_SCP_ID = H.SPEC_SCP_ID))"
                			+ " LEFT OUTER JOIN SYS_UNIT I ON (I.UNIT_ID = $IIF$($POS$(D.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(D.EGN_STR, $POS$(D.EGN_STR, '@') + 1, $STRLEN$(D.EGN_STR))), NULL))"
                			+ ") WHERE (A.PROD_STATUS <> :PROD_STATUS AND (A.SHARED = :SHARED OR A.CTRL_UNIT_ID = :CTRL_UNIT_ID))"
                			+ " AND A.PROD_CLS_ID = :PROD_CLS_ID "
                			+ "ORDER BY A.PROD_CLS_CODE, $IIF$(A.MULTI_COLOR = '" + "T" + "', B.COLOR_ID, A.COLOR_ID), "
                			+ "$IIF$(A.MULTI_EDITION = '" + "T" + "', B.EDITION, A.EDITION)");
                	// SKU_TFR_NUM is bound on its own because the SKU text is spliced into this
                	// statement with its own parameter name.
                	ns.setString("SKU_TFR_NUM", tfrNum);
                	ns.setString("TFR_NUM", tfrNum);
                	ns.setString("PROD_STATUS", "D");
                	ns.setString("SHARED", "T");
                	ns.setBigDecimal("CTRL_UNIT_ID", ptpId);
                	ns.setBigDecimal("PROD_CLS_ID", prodClsId);
                	RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
                	
                	for (int i = 0; i < rs.recordCount(); i++) {
                		Record rec = rs.getRecord(i);
                		
                		// Same default-price fill as the non-BXI branch. Combinations already
                		// priced in PSI_DTL keep their stored values.
                		if (rec.getField("UNIT_PRICE").isNull()
                				&& rec.getField("DISC_RATE").isNull()
                				&& rec.getField("FNL_PRICE").isNull()
                				&& rec.getField("TAX_RATE").isNull()
                				&& rec.getField("MK_UNIT_PRICE").isNull()) {
                			rec.getField("UNIT_PRICE").setNumber(((PriceValue)hPrice.value).unitPrice);
                			rec.getField("DISC_RATE").setNumber(((PriceValue)hPrice.value).discountRate);
                			rec.getField("FNL_PRICE").setNumber(((PriceValue)hPrice.value).finalPrice);
                			rec.getField("TAX_RATE").setNumber(((PriceValue)hPrice.value).taxRate);
                			rec.getField("MK_UNIT_PRICE").setNumber(((PriceValue)hRetailPrice.value).finalPrice);
                			rec.post();
                		}
					}
            	} else {
            		throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKONW_OBJECT"), new Object[]{
            				DataModel.getDefault().getCaption("TFR"),
            				tfrNum
            		}));
            	}
            }
        } catch (Exception ex) {
            // fetch writes nothing to the database and edits only in-memory record sets, so a
            // failure fills msg without marking a rollback.
            ExceptionFormat.format(ex, msg);
            return false;
        }
        return true;
    }

    /**
     * Saves the caller's edits to one PUI's lines and refreshes the PSI header totals. data must
     * be a DeltaRecordSet shaped like the lines fetch produces. delta receives a map with the new
     * TTL_QTY and TTL_VAL when there was at least one row; an empty delta record set writes
     * nothing and yields an empty map.
     */
    @Override
    public boolean store(String tfrNum, String puiNum, Object data, VariantHolder<HashMap<String, Object>> delta, VariantHolder<String> msg)
            throws RemoteException {
        try {
            BigDecimal ptpId = ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            // The time from SysInformationHome stamps OP_TIME on the header update in both
            // branches.
            Date date = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();
            SysUserPaHome sysUserPaWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome sysPara = WaiterFactory.getWaiter(SysParameterHome.class);
            DeltaRecordSet drs = (DeltaRecordSet) data;
            HashMap<String, Object> map = new HashMap<String, Object>();

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            String bxiEnable = "";
            String psiNum = "";
            String progress = "";
            String suspended = "";
            String cancelled = "";
            BigDecimal venderId = null;
            BigDecimal rcvWarehId = null;

            BigDecimal ttlQty = BigDecimal.ZERO;
            BigDecimal ttlVal = BigDecimal.ZERO;
            BigDecimal ttlTax = BigDecimal.ZERO;
            BigDecimal ttlMkv = BigDecimal.ZERO;

            // Along with the state flags, this query loads the stored header totals. The non-BXI
            // branch uses them as the base for incremental totals.
            ns.prepare("SELECT B.VENDER_ID, B.BXI_ENABLED, B.PROGRESS, B.PSI_NUM, A.SUSPENDED, B.CANCELLED, B.RCV_WAREH_ID, B.TTL_QTY, B.TTL_VAL, B.TTL_BOX, B.TTL_TAX, B.TTL_MKV FROM PUI A INNER JOIN PSI B ON(A.PSI_NUM = B.PSI_NUM)"
                    + " WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM");
            ns.setBigDecimal("UNIT_ID", ptpId);
            ns.setString("PUI_NUM", puiNum);
            ResultSet puiRs = ns.executeQuery();
            if (puiRs.next()) {
            	venderId = puiRs.getBigDecimal("VENDER_ID");
            	bxiEnable = puiRs.getString("BXI_ENABLED");
            	progress = puiRs.getString("PROGRESS");
            	psiNum = puiRs.getString("PSI_NUM");
            	suspended = puiRs.getString("SUSPENDED");
            	cancelled = puiRs.getString("CANCELLED");
            	rcvWarehId = puiRs.getBigDecimal("RCV_WAREH_ID");
            	ttlQty = puiRs.getBigDecimal("TTL_QTY");
            	ttlVal = puiRs.getBigDecimal("TTL_VAL");
            	ttlTax = puiRs.getBigDecimal("TTL_TAX");
            	ttlMkv = puiRs.getBigDecimal("TTL_MKV");
            }
            puiRs.close();
            
            // A missing PUI leaves progress empty, so an unknown PUI number gets the same
            // cannot-save message as one that is not PG, or is suspended or cancelled.
            if (!progress.equals("PG") || !suspended.equals("F") || !cancelled.equals("F")) {
                throw new Exception(messageBundle.getString("MSG_PURCHASE_FAIR_ORDER_CAN_NOT_BE_SAVE"));
            }
            
            //用户权限检查
            String privilege = sysPara.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            if ((privilege.equals("VENDER") || privilege.equals("VENDER AND WAREHOUSE")) 
            		&& !sysUserPaWaiter.validate(null, "PURCHASE_FAIR_ORDER", venderId, msg)) {
            	throw new Exception(msg.value);
            }
            if ((privilege.equals("WAREHOUSE") || privilege.equals("VENDER AND WAREHOUSE")) 
            		&& !sysUserPaWaiter.validate(null, "PURCHASE_FAIR_ORDER", rcvWarehId, msg)) {
            	throw new Exception(msg.value);
            }
            
            // The helper writes delta record sets through the transaction connection. Its table
            // and foreign key values are reassigned before each save or aggregate.
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.option = 1;

			//non-BXI:
            if (!BoolStr.getBoolean(bxiEnable)) {
            	// Without BXI, each delta row maps straight onto one PSI_DTL line, and an empty
            	// delta skips every write, including the header update.
            	if (drs.recordCount() > 0) {
            		BigDecimal uQty = BigDecimal.ZERO;
            		BigDecimal uVal = BigDecimal.ZERO;
            		BigDecimal uTax = BigDecimal.ZERO;
            		BigDecimal uMkv = BigDecimal.ZERO;
            		
            		// 从原有汇总值开始累加
                    uQty = uQty.add(ttlQty);
                    // Totals are updated incrementally: the stored header totals plus new minus
                    // old for each changed row, with null amounts counted as zero. Example:
                    // TTL_QTY 10, one row going from QTY 2 to 5 and another from null to 4 give 10
                    // + 3 + 4 = 17.
                    uVal = uVal.add(ttlVal);
                    uTax = uTax.add(ttlTax);
                    uMkv = uMkv.add(ttlMkv);
            		for (int row1 = 0; row1 < drs.recordCount(); row1++) {
            			// Only rows in state 2 enter the totals. Rows the caller sent in any other
            			// state leave the header totals unchanged.
            			if (drs.getState(row1) == 2) {
            				boolean oldQtyNull = drs.getOldRecord(row1).getField("QTY").isNull();
            				boolean newQtyNull = drs.getNewRecord(row1).getField("QTY").isNull();
            				boolean oldValNull = drs.getOldRecord(row1).getField("VAL").isNull();
            				boolean newValNull = drs.getNewRecord(row1).getField("VAL").isNull();
            				boolean oldTaxNull = drs.getOldRecord(row1).getField("TAX").isNull();
            				boolean newTaxNull = drs.getNewRecord(row1).getField("TAX").isNull();
            				boolean oldMkvNull = drs.getOldRecord(row1).getField("MKV").isNull();
            				boolean newMkvNull = drs.getNewRecord(row1).getField("MKV").isNull();
            				BigDecimal oldQty = oldQtyNull ? BigDecimal.ZERO : drs.getOldRecord(row1).getField("QTY").getNumber();
            				BigDecimal newQty = newQtyNull ? BigDecimal.ZERO : drs.getNewRecord(row1).getField("QTY").getNumber();
            				BigDecimal oldVal = oldValNull ? BigDecimal.ZERO : drs.getOldRecord(row1).getField("VAL").getNumber();
            				BigDecimal newVal = newValNull ? BigDecimal.ZERO : drs.getNewRecord(row1).getField("VAL").getNumber();
            				BigDecimal oldTax = oldTaxNull ? BigDecimal.ZERO : drs.getOldRecord(row1).getField("TAX").getNumber();
            				BigDecimal newTax = newTaxNull ? BigDecimal.ZERO : drs.getNewRecord(row1).getField("TAX").getNumber();
            				BigDecimal oldMkv = oldMkvNull ? BigDecimal.ZERO : drs.getOldRecord(row1).getField("MKV").getNumber();
            				BigDecimal newMkv = newMkvNull ? BigDecimal.ZERO : drs.getNewRecord(row1).getField("MKV").getNumber();
                            // A state 2 row whose QTY goes from null to a value is switched to
                            // state 1, and one going from a value to null is switched to state 3.
                            // helper.save then receives those states. The totals use the same new
                            // minus old difference either way.
                            if (drs.getState(row1) == 2) {
                                if (oldQtyNull && (!newQtyNull)) {
                                	drs.setState(row1, 1);
                                } else if ((!oldQtyNull) && newQtyNull) {
                    				drs.setState(row1, 3);
                                }
                            }

                            uQty = uQty.add(newQty.subtract(oldQty));
                            uVal = uVal.add(newVal.subtract(oldVal));
                            uTax = uTax.add(newTax.subtract(oldTax));
                            uMkv = uMkv.add(newMkv.subtract(oldMkv));
                		}
            		}

            		// Header totals and the operator stamp are written before the lines are saved.
            		// Both run in the same transaction, so a failing save is rolled back together
            		// with them through the catch.
            		ns.prepare("UPDATE PSI SET TTL_QTY = :TTL_QTY, TTL_VAL = :TTL_VAL, TTL_TAX = :TTL_TAX, TTL_MKV = :TTL_MKV, OPR_ID = :OPR_ID, OP_TIME = :OP_TIME WHERE PSI_NUM = :PSI_NUM");
            		ns.setBigDecimal("TTL_QTY", uQty);
            		ns.setBigDecimal("TTL_VAL", uVal);
            		ns.setBigDecimal("TTL_TAX", uTax);
            		ns.setBigDecimal("TTL_MKV", uMkv);
                    ns.setBigDecimal("OPR_ID", ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID")));
                    ns.setTimestamp("OP_TIME", new Timestamp(date.getTime()));
            		ns.setString("PSI_NUM", psiNum);
            		ns.executeUpdate();
            		
            		// PSI_NUM is given as the foreign key value for every line that helper.save
            		// writes to PSI_DTL.
            		helper.table = "PSI_DTL";
            		HashMap<String, Object> fkv = new HashMap<String, Object>();
            		fkv.put("PSI_NUM", psiNum);
            		helper.foreignKeyValues = fkv;
            		helper.save(drs);
            		
            		// Only quantity and value go back to the caller. Tax and market value are
            		// written to PSI but not placed in the map.
            		map.put("TTL_QTY", uQty);
                	map.put("TTL_VAL", uVal);
            	}
            } else { //bxiEnbaled
            	// With BXI, each delta row is a class, color and edition combination carrying a
            	// box count and an EGN_STR. Its product lines in PSI_DTL are derived here first,
            	// and the rows themselves are saved to PSI_BXI afterwards.
            	if (drs.recordCount() > 0) {
            		RecordSet rs = new RecordSet();
            		
            		// Expands one combination into product lines. Each product of the class, color
            		// and edition whose spec has an EGN_TBL_DTL entry for the EGN_STR gets QTY =
            		// entry QTY × box and VAL = entry QTY × box × final price. Example: entry QTY
            		// 2, box 3 and FNL_PRICE 50 give QTY 6 and VAL 300.
            		String sql = "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, A.SPEC_ID,"
            				+ " B.QTY * :BOX1 AS QTY, B.QTY * :BOX2 * :FNL_PRICE1 AS VAL"
            				+ " FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID))"
            				+ " WHERE (A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR)"
            				+ " ORDER BY A.PROD_ID";
            		EigenStringHome stringHome = WaiterFactory.getWaiter(EigenStringHome.class);
            		
            		for (int row = 0; row < drs.recordCount(); row++) {
            			Record rec = drs.getNewRecord(row);
            			BigDecimal prodClsId = rec.getField("PROD_CLS_ID").getNumber();
            			BigDecimal colorId = rec.getField("COLOR_ID").getNumber();
            			String edition = rec.getField("EDITION").getString();
            			String egnStr = rec.getField("EGN_STR").getString();
            			String oldEgnStr = drs.getOldRecord(row).getField("EGN_STR").getString();
            			String newEgnStr = drs.getNewRecord(row).getField("EGN_STR").getString();
            			boolean oldBoxIsNul = drs.getOldRecord(row).getField("BOX").isNull();
            			boolean newBoxIsNul = drs.getNewRecord(row).getField("BOX").isNull();
            			// A null box counts as zero. That makes every expanded quantity zero, and
            			// the write loop below skips zero quantities.
            			BigDecimal box = newBoxIsNul ? BigDecimal.ZERO : rec.getField("BOX").getNumber();
        				BigDecimal taxRate = rec.getField("TAX_RATE").getNumber();
        				BigDecimal mkUnitPrice = rec.getField("MK_UNIT_PRICE").getNumber();
            			
            			//Register new or changed EGN_STR
            			if(drs.getState(row) == 2) {
            				// A state 2 row that gains both EGN_STR and box is switched to state
            				// 1, and one that loses both is switched to state 3. A change to only
            				// one of the two keeps state 2.
            				if(oldEgnStr.length() == 0 && newEgnStr.length() != 0 && oldBoxIsNul && !newBoxIsNul) {
                				drs.setState(row, 1);
            				} else if(oldEgnStr.length() != 0 && newEgnStr.length() == 0 && !oldBoxIsNul && newBoxIsNul) {
                				drs.setState(row, 3);
                			}
            			}
            			
            			// EGN_STR is registered with EigenStringHome for rows in state 1, and for
            			// state 2 rows whose string differs from the old one. An unchanged string
            			// is not registered again.
            			if (drs.getState(row) == 1) {
            				stringHome.register(egnStr);
            			} else if (drs.getState(row) == 2) {
            				if (!oldEgnStr.equals(egnStr)) { //Register new changed EGN_STR
                				stringHome.register(egnStr);
            				}
            			}
            			
            			// Re-prepared for each row, because the old-string query and the PSI_DTL
            			// writes reuse ns in between.
            			ns.prepare(sql);
            			ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            			ns.setBigDecimal("COLOR_ID", colorId);
            			ns.setString("EDITION", edition);
            			ns.setString("EGN_STR", egnStr);
            			ns.setBigDecimal("BOX1", box);
            			ns.setBigDecimal("BOX2", box);
            			ns.setBigDecimal("FNL_PRICE1", rec.getField("FNL_PRICE").getNumber());
            			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            			
            			//Deletes product ID while change/delete EGN_STR
            			if (drs.getState(row) == 2 && !oldEgnStr.equals(egnStr)) {
            				// When a state 2 row changes EGN_STR, products covered by the old
            				// string but not by the new one lose their PSI_DTL line. compareTo
            				// matches IDs numerically regardless of scale. Example: old string
            				// covers products 1, 2 and 3, the new one 2, 3 and 4, so only the line
            				// for product 1 is deleted.
            				RecordSet oldSet = new RecordSet();
            				RecordSet rs1 = (RecordSet)rs.clone();
            				ns.prepare(sql);
                			ns.setBigDecimal("PROD_CLS_ID", prodClsId);
                			ns.setBigDecimal("COLOR_ID", colorId);
                			ns.setString("EDITION", edition);
                			ns.setString("EGN_STR", oldEgnStr);
                			ns.setBigDecimal("BOX1", box);
                			ns.setBigDecimal("BOX2", box);
                			ns.setBigDecimal("FNL_PRICE1", rec.getField("FNL_PRICE").getNumber());
                			RecordSetHelper.loadFromResultSet(ns.executeQuery(), oldSet);
                			for (int rows = 0; rows < oldSet.recordCount(); rows++) {
                				boolean found = false;
                				BigDecimal prodId = oldSet.getRecord(rows).getField("PROD_ID").getNumber();
                				for (int rows1 = 0; rows1 < rs1.recordCount(); rows1++) {
                					if (prodId.compareTo(rs1.getRecord(rows1).getField("PROD_ID").getNumber()) == 0) {
										found = true;
										break;
                					}
								}
                				
                				if (!found) {
                					ns.prepare("DELETE FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM AND PROD_ID = :PROD_ID");
                					ns.setString("PSI_NUM", psiNum);
                					ns.setBigDecimal("PROD_ID", prodId);
                					ns.executeUpdate();
                				}
								
							}
            			}
            			
            			//Update/insert product while change/add EGN_STR
            			for (int i = 0; i < rs.recordCount(); i++) {
                			// Each product with nonzero quantity is updated in place, and inserted
                			// only when the update finds no PSI_DTL line for it. Products with
                			// zero quantity are neither written nor deleted here.
                			BigDecimal qty = rs.getRecord(i).getField("QTY").getNumber();
                			BigDecimal val = rs.getRecord(i).getField("VAL").getNumber();
                			if (qty.compareTo(BigDecimal.ZERO) != 0) {
                    			BigDecimal prodId = rs.getRecord(i).getField("PROD_ID").getNumber();

                    			ns.prepare("UPDATE PSI_DTL SET QTY = :QTY, VAL = :VAL, TAX = :TAX, MKV = :MKV WHERE PSI_NUM = :PSI_NUM AND PROD_ID = :PROD_ID");
                    			ns.setBigDecimal("QTY", qty);
                    			ns.setBigDecimal("VAL", val);
        						// TAX treats VAL as tax-inclusive: VAL / (1 + rate) × rate,
        						// computed in double and rounded half up to two places, and zero
        						// when the rate is zero. Example: VAL 113 at rate 0.13 gives 100 ×
        						// 0.13 = 13.00.
        						ns.setBigDecimal("TAX", taxRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : new BigDecimal(val.doubleValue() / (1 + taxRate.doubleValue()) * taxRate.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
        						// MKV is the market unit price times quantity, rounded half up to
        						// two places. Example: 20 × 6 gives 120.00.
        						ns.setBigDecimal("MKV", new BigDecimal(mkUnitPrice.doubleValue() * qty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
                    			ns.setString("PSI_NUM", psiNum);
                    			ns.setBigDecimal("PROD_ID", prodId);
                    			if (ns.executeUpdate() == 0) {
									ns.prepare("INSERT INTO PSI_DTL("
											+ "PSI_NUM,"
											+ " PROD_ID,"
											+ " LINE_NUM,"
											+ " ROW_NUM,"
											+ " REQD_DATE,"
											+ " UNIT_PRICE,"
											+ " DISC_RATE,"
											+ " FNL_PRICE,"
											+ " TAX_RATE,"
											+ " MK_UNIT_PRICE,"
											+ " QTY,"
											+ " VAL,"
											+ " TAX,"
											+ " MKV,"
											+ " REMARKS) VALUES("
											+ ":PSI_NUM,"
											+ " :PROD_ID,"
											+ " :LINE_NUM,"
											+ " :ROW_NUM,"
											+ " :REQD_DATE,"
											+ " :UNIT_PRICE,"
											+ " :DISC_RATE,"
											+ " :FNL_PRICE,"
											+ " :TAX_RATE,"
											+ " :MK_UNIT_PRICE,"
											+ " :QTY,"
											+ " :VAL,"
											+ " :TAX,"
											+ " :MKV,"
											+ " :REMARKS)");
									ns.setString("PSI_NUM", psiNum);
									ns.setBigDecimal("PROD_ID", prodId);
									// LINE_NUM and ROW_NUM take the product's position in this
									// combination's expansion, counting from 0. Lines inserted
									// from different combinations can therefore carry the same
									// numbers.
									ns.setBigDecimal("LINE_NUM", new BigDecimal(i));
									ns.setBigDecimal("ROW_NUM", new BigDecimal(i));
									// Required date, prices and remarks of a new line are copied
									// from the combination row. A null required date is stored as
									// null.
									if (!rec.getField("REQD_DATE").isNull()) {
										ns.setDate("REQD_DATE", new java.sql.Date(rec.getField("REQD_DATE").getDate().getTime()));
									} else {
										ns.setDate("REQD_DATE", null);
									}
									ns.setBigDecimal("UNIT_PRICE", rec.getField("UNIT_PRICE").getNumber());
									ns.setBigDecimal("DISC_RATE", rec.getField("DISC_RATE").getNumber());
									ns.setBigDecimal("FNL_PRICE", rec.getField("FNL_PRICE").getNumber());
									ns.setBigDecimal("TAX_RATE", rec.getField("TAX_RATE").getNumber());
									ns.setBigDecimal("MK_UNIT_PRICE", rec.getField("MK_UNIT_PRICE").getNumber());
									ns.setBigDecimal("QTY", qty);
                					ns.setBigDecimal("VAL", val);
    								ns.setBigDecimal("TAX", taxRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : new BigDecimal(val.doubleValue() / (1 + taxRate.doubleValue()) * taxRate.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
    								ns.setBigDecimal("MKV", new BigDecimal(mkUnitPrice.doubleValue() * qty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
    								ns.setString("REMARKS", rec.getField("REMARKS").getString());
									ns.executeUpdate();
                    			}
                			}
            			}
    					
            		}
            		
            		//ADJUST HEAD TOTALS:
            		helper.table = "PSI_DTL";
            		// Lines are aggregated from PSI_DTL only after all product lines are written.
            		// The combination rows are then saved to PSI_BXI, and BOX is aggregated into
            		// TTL_BOX. helper.table is switched between the two, so each aggregate uses
            		// the table set at its call.
            		HashMap<String, Object> fkv = new HashMap<String, Object>();
            		fkv.put("PSI_NUM", psiNum);
            		helper.foreignKeyValues = fkv;
            		ResolveHelper.Aggregate[] agg = new ResolveHelper.Aggregate[4];
            		agg[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
            		agg[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
            		agg[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX");
            		agg[3] = new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV");
            		Object[] oDelta = helper.aggregate(agg, "PSI");
            		
            		helper.table = "PSI_BXI";
            		fkv.clear();
            		fkv.put("PSI_NUM", psiNum);
            		helper.foreignKeyValues = fkv;
            		helper.save(drs);

            		ResolveHelper.Aggregate[] agg1 = new ResolveHelper.Aggregate[1];
            		agg1[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
            		Object[] oDeltai = helper.aggregate(agg1, "PSI");

            		// oDelta is read in the order the Aggregate entries were declared: quantity,
            		// value, tax, then market value.
            		BigDecimal uQty = (BigDecimal) oDelta[0];
            		BigDecimal uVal = (BigDecimal) oDelta[1];
                    BigDecimal uTax = (BigDecimal) oDelta[2];
                    BigDecimal uMkv = (BigDecimal) oDelta[3];
            		
            		// Unlike the non-BXI branch, these totals replace the stored header values
            		// with the aggregates instead of adding differences, and TTL_BOX is written as
            		// well.
            		ns.prepare("UPDATE PSI SET TTL_QTY = :TTL_QTY, TTL_VAL = :TTL_VAL, TTL_BOX = :TTL_BOX, TTL_TAX = :TTL_TAX, TTL_MKV = :TTL_MKV, OPR_ID = :OPR_ID, OP_TIME = :OP_TIME WHERE PSI_NUM = :PSI_NUM");
            		ns.setBigDecimal("TTL_QTY", uQty);
            		ns.setBigDecimal("TTL_VAL", uVal);
            		ns.setBigDecimal("TTL_TAX", uTax);
            		ns.setBigDecimal("TTL_MKV", uMkv);
            		ns.setBigDecimal("TTL_BOX", (BigDecimal) oDeltai[0]);
                    ns.setBigDecimal("OPR_ID", ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID")));
                    ns.setTimestamp("OP_TIME", new Timestamp(date.getTime()));
            		ns.setString("PSI_NUM", psiNum);
            		ns.executeUpdate();
            		
            		map.put("TTL_QTY", uQty);
                	map.put("TTL_VAL", uVal);
            	}
            }
            
            // delta always receives a map, which is empty when the delta record set had no rows.
            delta.value = map;
        } catch (Exception ex) {
            // Failure fills msg and marks the rollback, so the line deletes, inserts, updates and
            // header totals written on the transaction connection are undone together.
            ExceptionFormat.format(ex, msg);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }
}
