package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.document.homeintf.SalesAgreementHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtqQuotaHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtvQuotaHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

public class SalesReturnContractWaiter implements SalesReturnContractHome {
    
	/*	Key Array	[0]		UNIT_ID	BigDecimal	*/
	/*	Key Array	[1]		SRC_NUM	String		*/
    private void deregisterReceivingTask(Object keyArray)
        throws Exception {
        BigDecimal id = (BigDecimal) ((Object []) keyArray)[0];
        String num = (String) ((Object []) keyArray)[1];
        
        // The statement is closed only on the normal path. If deregister fails, the exception
        // skips close.
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        
        ns.prepare("SELECT C.OWNER_ID AS RCV_UNIT_ID " +
            "FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) " +
                "LEFT OUTER JOIN WAREH C ON (B.VDR_WAREH_ID = C.WAREH_ID) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
        ns.setBigDecimal("UNIT_ID", id);
        ns.setString("SRC_NUM", num);
        
        ResultSet rs = ns.executeQuery();
        
        // With no matching SRC row, no task is deregistered and nothing fails.
        if (rs.next()) {
            BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
            // When the vendor warehouse has no owner, or there is no warehouse, the task is
            // deregistered under this contract's own unit.
            if (rcvUnitId == null) {
                rcvUnitId = id;
            }
            rs.close();
            
            GoodsReceivingTaskHome home = (GoodsReceivingTaskHome)
                WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
            
            VariantHolder message = new VariantHolder();
            
            if (!home.deregister(rcvUnitId, "SRC", id, num, message)) {
                throw new Exception((String) message.value);
            }
        }
        
        ns.close();
    }
    
    
	/*	Key Array	[0]		UNIT_ID	BigDecimal	*/
	/*	Key Array	[1]		SRC_NUM	String		*/
    private boolean settleSalesReturn(Object keyArray,
        VariantHolder<String> message) {
        try {
        	// Saved before any work so the finally block near the end can put OWNER_ID back after
        	// it is switched to the executing contract's unit.
        	BigDecimal savedOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

        	BigDecimal id = (BigDecimal) ((Object []) keyArray)[0];
            String num = (String) ((Object []) keyArray)[1];
            
	        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
	
	        ns.prepare("SELECT A.RTC_NUM, B.VENDER_ID, B.VDR_WAREH_ID, B.VENDEE_ID, " +
	        	"B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.RTNA_INVD, B.BXI_ENABLED, " +
	            "B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM, B.END_RTC_NUM " +
	            "FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
	            "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
	        ns.setBigDecimal("UNIT_ID", id);
	        ns.setString("SRC_NUM", num);
	        
	        ResultSet rs = ns.executeQuery();
	        
	        // The row is assumed to exist. If it does not, reading from the cursor raises, and the
	        // catch turns that into a rollback and a false return.
	        rs.next();
	        String rtcNum = rs.getString("RTC_NUM");
	        boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
	        boolean rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
	        BigDecimal vdeeId = rs.getBigDecimal("VENDEE_ID");
	        
	        // When the RTC names no vendor warehouse, the vendor ID itself is used as the stock
	        // location for pending deregistration.
	        BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
	        if (vdrWarehId == null) {
	            vdrWarehId = rs.getBigDecimal("VENDER_ID");
	        }
	        
	        BigDecimal vdrFsclUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
	        BigDecimal vdeFsclUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
	        BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
	        
	        boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
	        boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
	        String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
	        String execRtcNum = rs.getString("EXEC_RTC_NUM");
	        String endRtcNum = rs.getString("END_RTC_NUM");
            
	        rs.close();
	        
	        // Return quota is released only for a direct contract, one that is not intermediate on
	        // either side, with RTNA_INVD set. The vendee's agreement decides whether the "Q" or
	        // "V" quota applies; any other RTN_CTRL releases nothing.
	        if ((!isSrItmd) && (!isPrItmd) && rtnaInvd) {
	        	SalesAgreementHome salesAgreementHome = (SalesAgreementHome) WaiterFactory.getWaiter(
	    	            SalesAgreementHome.class);
	        	
	    		VariantHolder page = new VariantHolder();
	    		// getByVender expects a four-slot page array whose first record set is created by
	    		// the caller. Only record 0 of that set is read.
	    		RecordSet[] pages = new RecordSet[4];
	    		pages[0] = new RecordSet();
	            page.value = pages;
	            
	            if (!salesAgreementHome.getByVender(vdeeId, page, message)) {
	            	throw new Exception((String) message.value);
	            }
	            
	            String rtnCtrl = ((RecordSet[]) page.value)[0].getRecord(0).getField("RTN_CTRL").getString();
	            
	            if (rtnCtrl.equals("Q")) {
		        	SalesRtqQuotaHome salesRtqQuotaHome = (SalesRtqQuotaHome) WaiterFactory.getWaiter(
	    	            SalesRtqQuotaHome.class);
		        	
		            if (!salesRtqQuotaHome.defreeze(vdeeId, "SRC", id, num, message)) {
		            	throw new Exception((String) message.value);
		            }
	            } else if (rtnCtrl.equals("V")) {
		        	SalesRtvQuotaHome salesRtvQuotaHome = (SalesRtvQuotaHome) WaiterFactory.getWaiter(
	    	            SalesRtvQuotaHome.class);
		        	
		            if (!salesRtvQuotaHome.defreeze(vdeeId, "SRC", id, num, message)) {
		            	throw new Exception((String) message.value);
		            }
	            }
	        }
	        
	        RecordSet rcs = new RecordSet();
            
	        // Stock, supply and receiving-task bookkeeping applies only to the direct contract;
	        // intermediate contracts skip it.
	        if ((!isSrItmd) && (!isPrItmd)) {
		        if (bxiEnabled) {
			        AssortedStockHome home = (AssortedStockHome)
			            WaiterFactory.getWaiter(AssortedStockHome.class);
		            
		            // Both pending registrations, "EP" and "IT", are removed for this contract
		            // before the received-minus-shipped difference is registered as supply.
		            if (!home.deregisterPending(vdrWarehId, "EP", "SRC", id, num, message)) {
		                throw new Exception((String) message.value);
		            }
		            if (!home.deregisterPending(vdrWarehId, "IT", "SRC", id, num, message)) {
		                throw new Exception((String) message.value);
		            }
			        
	                // QTY is received boxes minus shipped boxes, with missing receipts taken as 0.
	                // For example, 3 boxes shipped and none received gives -3. Rows with a zero
	                // difference are left out.
	                ns.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, " +
	                        "$IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX AS QTY " +
	                    "FROM RTC_BXI " +
	                    "WHERE RTC_NUM = :RTC_NUM AND ($IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX) <> 0");
	                ns.setString("RTC_NUM", rtcNum);
	                
	                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rcs);
		            
		            SupplyBxiHome supplyBxiHome = (SupplyBxiHome) WaiterFactory.getWaiter(
				            SupplyBxiHome.class);
			            
			            if (!supplyBxiHome.register(id, "SRC", num, rcs, message)) {
			            	throw new Exception((String) message.value);
			            }

		        } else {
			        StockHome home = (StockHome)
			            WaiterFactory.getWaiter(StockHome.class);
		            
		            if (!home.deregisterPending(vdrWarehId, "EP", "SRC", id, num, message)) {
		                throw new Exception((String) message.value);
		            }
		            if (!home.deregisterPending(vdrWarehId, "IT", "SRC", id, num, message)) {
		                throw new Exception((String) message.value);
		            }
			        
	                // Same difference per product. For example, QTY 10 with RCV_QTY 8 gives -2.
	                ns.prepare("SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY " +
	                    "FROM RTC_DTL A " +
	                    "WHERE A.RTC_NUM = :RTC_NUM AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY) <> 0");
	                ns.setString("RTC_NUM", rtcNum);
	                
	                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rcs);
		            
		            SupplyHome supplyHome = (SupplyHome) WaiterFactory.getWaiter(
				            SupplyHome.class);
			            
			            if (!supplyHome.register(id, "SRC", num, rcs, message)) {
			            	throw new Exception((String) message.value);
			            }
		        }
	            
	            // The receiving task is deregistered last, after stock and supply are settled.
	            deregisterReceivingTask(keyArray);
	        }
	        
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
				
			// Revocation runs in three cases: an intermediate contract when the controller
			// parameter is "I", a non-intermediate contract that has an intermediate RTC when it
			// is "E", and a contract with no intermediate RTC regardless of the parameter.
			if ((isSrItmd || isPrItmd) && sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")
					|| !isSrItmd && !isPrItmd && (itmdRtcNum != null) && sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E")
					|| !isSrItmd && !isPrItmd && (itmdRtcNum == null)) {
		        // Revoke FSCL_BK
				
	            String transitMode = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
	            
	            BigDecimal atoaId = null;
	            
		        // In transit mode "T", with a transit unit present, the counter party is the
		        // transit unit; otherwise it is the vendee's fiscal unit.
		        if (tranUnitId != null && transitMode.equals("T")) {
		        	atoaId = tranUnitId;
		        } else {
		        	atoaId = vdeFsclUnitId;
		        }
	            
	            // Nothing is revoked when either fiscal unit is missing or both sides are the same
	            // unit, because there is no current account between a unit and itself.
	            if (vdrFsclUnitId != null && atoaId != null && vdrFsclUnitId.compareTo(atoaId) != 0) {
	                CurrentAccountBookerHome currentAccountBookerHome = (CurrentAccountBookerHome) WaiterFactory.getWaiter(
	                        CurrentAccountBookerHome.class);
	                
	                SysInformationHome sysInformationHome =
	                    (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
	                
	                Date sysDate = sysInformationHome.date();
	                
		            if (!currentAccountBookerHome.revoke(vdrFsclUnitId, Global.GLOBAL_ID, sysDate,
	            			"SRC", id, num, "RV", null, "", message)) {
		            	throw new Exception((String) message.value);
		            }
	            }
			}
				
			if ((!isSrItmd) && (!isPrItmd)) {
				// The query finds whether any RTC line was delivered in a quantity different from
				// what was received. One matching row is enough to register a single TDF event.
				ns.prepare("SELECT B.DR_DIFF_JGD, B.VDE_WAREH_ID, B.VDR_WAREH_ID " +
	                    "FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
	                        "INNER JOIN RTC_DTL C ON (B.RTC_NUM = C.RTC_NUM))" +
	                    "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM AND B.PRC_GEN = :PRC_GEN AND $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)" +
	                    "<> $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)");
				ns.setBigDecimal("UNIT_ID", id);
				ns.setString("SRC_NUM", num);
				ns.setString("PRC_GEN", "T");
				
				rs = ns.executeQuery();
					
				if (rs.next()) {
					TdfEventHome tdfEventHome = (TdfEventHome) WaiterFactory.getWaiter(TdfEventHome.class);

                    // The event source is the peer document in slots 0 to 2, followed by this SRC
                    // in slots 3 to 5. The warehouse lookups below rely on that order.
                    Object []src = new Object[] {
                            ((BigDecimal) ((Object []) getPeerKey(keyArray))[0]),
                            getPeerType(),
                            ((String) ((Object []) getPeerKey(keyArray))[1]),
                            id,
                            "SRC",
                            num
                        };
                    
                    BigDecimal delivWarehId = null;
                    BigDecimal rcvWarehId = null;
                    
					HashMap tdf = new HashMap();
					
					delivWarehId = rs.getBigDecimal("VDE_WAREH_ID");
					rcvWarehId = rs.getBigDecimal("VDR_WAREH_ID");
					
					tdf.put("DR_DIFF_JGD", rs.getString("DR_DIFF_JGD"));
					
					rs.close();
					
	                // With no vendee warehouse on the RTC, the latest effective delivery ("D")
	                // record of the peer document is used; the value stays null if there is none.
	                if (delivWarehId == null) {
	                    ns.prepare("SELECT WAREH_ID " +
	                            "FROM STB " +
	                            "WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID " +
	                            "AND SRC_DOC_TYPE = :SRC_DOC_TYPE " +
	                            "AND SRC_DOC_NUM = :SRC_DOC_NUM " +
	                            "AND DR_TYPE= :DR_TYPE " +
	                            "AND EFFECTIVE = :EFFECTIVE " +
	                            "ORDER BY  OP_TIME DESC");
	                    ns.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) src[0]);
	                    ns.setString("SRC_DOC_TYPE", (String) src[1]);
	                    ns.setString("SRC_DOC_NUM", (String) src[2]);
	                    ns.setString("DR_TYPE", "D");
	                    ns.setString("EFFECTIVE", "T");
	                    
	                    ResultSet dRs = ns.executeQuery();
	                    
	                    if (dRs.next()) {
	                        delivWarehId = dRs.getBigDecimal("WAREH_ID");
	                    }
	                    
	                    dRs.close();
	                }
	                
	                // Likewise, the receiving warehouse falls back to the latest effective receipt
	                // ("R") record of this SRC.
	                if (rcvWarehId == null) {
	                    ns.prepare("SELECT WAREH_ID " +
	                            "FROM STB " +
	                            "WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID " +
	                            "AND SRC_DOC_TYPE = :SRC_DOC_TYPE " +
	                            "AND SRC_DOC_NUM = :SRC_DOC_NUM " +
	                            "AND DR_TYPE= :DR_TYPE " +
	                            "AND EFFECTIVE = :EFFECTIVE " +
	                            "ORDER BY  OP_TIME DESC");
	                    ns.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) src[3]);
	                    ns.setString("SRC_DOC_TYPE", (String) src[4]);
	                    ns.setString("SRC_DOC_NUM", (String) src[5]);
	                    ns.setString("DR_TYPE", "R");
	                    ns.setString("EFFECTIVE", "T");
	                    
	                    ResultSet dRs = ns.executeQuery();
	                    
	                    if (dRs.next()) {
	                        rcvWarehId = dRs.getBigDecimal("WAREH_ID");
	                    }
	                    
	                    dRs.close();
	                }
	                
                    tdf.put("DELIV_WAREH_ID", delivWarehId);
                    tdf.put("RCV_WAREH_ID", rcvWarehId);
                    
                    if (!tdfEventHome.register(src, tdf, message)) {
                    	throw new Exception((String) message.value);
                    }
					
				}
			}
	        	
	        if ((!isSrItmd) && (!isPrItmd)) {
		        // Close PRC
		        
	            ns.prepare("UPDATE RTC " +
	                "SET PROGRESS = PROGRESS " +
	                "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS");
	            ns.setString("RTC_NUM", rtcNum);
	            ns.setString("PROGRESS", "CK");
				
				// The update is executed only when endRtcNum is non-null, because &&
				// short-circuits.
				if (endRtcNum != null && ns.executeUpdate() != 0) {
			        SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(
		                    SysUserPaHome.class);
		            
		            // The passkey is granted only for the purchase-side close. The finally block
		            // revokes it only if the user did not already hold it, so an existing grant
		            // survives.
		            boolean hasPasskey = sysUserPaHome.hasPasskey();
		            
	                try {
	                    sysUserPaHome.grantPasskey();
	        	        
	                    PurchaseReturnContractHome purchaseReturnContractHome = (PurchaseReturnContractHome) WaiterFactory.getWaiter(
	                            PurchaseReturnContractHome.class);
	        	    	
	        	        if (!purchaseReturnContractHome.close(purchaseReturnContractHome.getKeyByInnerId(rtcNum),
	                            null, message)) {
	                    	throw new Exception((String) message.value);
	        	        }        

	                } finally {
	                	if (!hasPasskey) {
		                    sysUserPaHome.revokePasskey();
	                	}
	                }
				}
	        } else {
	        	// Intermediate contract: close the sales return contract of the executing RTC
	        	
		        ns.prepare("SELECT UNIT_ID, SRC_NUM " +
		            "FROM SRC " +
		            "WHERE RTC_NUM = :RTC_NUM");
		        ns.setString("RTC_NUM", execRtcNum);
		        rs = ns.executeQuery();
		        // next() is not checked. If no SRC refers to execRtcNum, reading from the cursor
		        // raises and the catch below rolls back.
		        rs.next();
		        BigDecimal execSrcUnitId = rs.getBigDecimal("UNIT_ID");
		        String execSrcNum = rs.getString("SRC_NUM");
		        rs.close();

	        	SalesReturnContractHome salesReturnContractHome =
	                    (SalesReturnContractHome) WaiterFactory.getWaiter(SalesReturnContractHome.class);
	        	
	        	Object[] setSrProgressEndKeyArray = new Object[] {execSrcUnitId, execSrcNum};
	        	
	        	try {
		    		// The nested close runs under the owner unit of the executing contract. The
		    		// finally block restores the saved owner even when the close fails.
		    		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", execSrcUnitId);
		    		
		    		VariantHolder msgRsp = new VariantHolder();
		            // close expects a four-slot record set holder for its response.
		            msgRsp.value = new RecordSet[] {new RecordSet(), new RecordSet(),
	                    new RecordSet(), new RecordSet()
		                    };
		        	
			        if (!salesReturnContractHome.close(setSrProgressEndKeyArray, msgRsp, message)) {
		        		throw new Exception((String) message.value);
			        }
	        	} finally {
		    		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", savedOwnerId);
	        	}
	        }
            
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
    
}
