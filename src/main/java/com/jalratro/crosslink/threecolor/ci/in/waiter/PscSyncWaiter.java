/*
 * Turns replenishment rows staged in D_ReplenishmentOrder_TMP into confirmed documents. syncList
 * reads a SYS_LOG entry, groups the staged rows it points to, translates source-side codes into
 * unit and shop numbers through UNIT, and passes each group as a Psc to synchronize. synchronize
 * resolves codes to ids and builds master and detail value maps in instance fields. It then
 * creates a sales contract or an internal contract, whose fill methods price each detail line and
 * use the last* fields as a one-entry lookup cache. After a document is created, its staged rows
 * are copied to a backup table and deleted from staging.
 */
package com.jalratro.crosslink.threecolor.ci.in.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.partner.returnable.homeintf.PsRtRateHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.in.homeintf.PscSyncHome;
import com.jalratro.crosslink.threecolor.ci.in.types.DataHelper;
import com.jalratro.crosslink.threecolor.ci.in.types.LoggerManager;
import com.jalratro.crosslink.threecolor.ci.in.types.Psc;
import com.jalratro.crosslink.threecolor.ci.in.types.PscItem;
import com.jalratro.crosslink.threecolor.ci.in.types.ResultData;
import com.jalratro.crosslink.threecolor.ci.in.types.ResultDataItem;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The fields below hold per-call state that synchronize rebuilds, so calls on one instance must
 * not overlap; syncList reaches synchronize through WaiterFactory rather than calling it on this
 * instance.
 */
public class PscSyncWaiter implements PscSyncHome {

	public static ResourceBundle res = ResourceBundle.getBundle(PscSyncWaiter.class.getPackage().getName() + ".Res");
	
	/**
	 * Master column values keyed by column name, filled by synchronize and turned into the master
	 * record by DataHelper.bulidMasterData in addPscDoc or addIbcDoc.
	 */
	private Map<String, String> dsMap = null;
    
    /**
     * One map per accepted Psc item, in item order, turned into detail records by
     * DataHelper.bulidDetailData.
     */
    private List<Map<String, String>> dtlDsList = null;
    
    /**
     * venderId owns the sales contract and vendeeId owns the internal contract, both through the
     * OWNER_ID topic; isVendee decides which of the two kinds is created.
     */
    BigDecimal venderId = null;
    BigDecimal vendeeId = null;
    boolean isVendee = false;

	/**
	 * The last* fields hold the keys and results of the most recent price, rate and retail
	 * lookups, so consecutive detail lines with equal keys skip the home calls. Both fill methods
	 * share them, and synchronize clears them so no value carries over between documents.
	 */
	private BigDecimal lastVendeeId = null;

	private BigDecimal lastShopId = null;

	private String lastPscType = null;

	private String lastXpType = null;

	private BigDecimal lastProdClsId = null;

	/**
	 * A null value forces a fresh price lookup in either fill method, even when every key matches.
	 */
	private PriceValue lastPrice = null;

	private BigDecimal lastRtnaRate = null;

	private PriceValue lastRetailPrice = null;

	/**
	 * Cache keys used only by fillInIbcProductInfo, together with lastProdClsId.
	 */
	private BigDecimal lastDelivWarehId = null;

	private BigDecimal lastRcvWarehId = null;
	
	/**
	 * Returns false with errMsg filled and the transaction marked for rollback when anything
	 * inside the try fails. The cast of data to Psc sits before the try, so any other type
	 * propagates as an exception instead.
	 */
	public boolean synchronize(Object data, VariantHolder<String> errMsg) throws Exception {
        
	    // Both maps and all cached lookups are rebuilt on every call, because the fill methods
	    // compare against the last* values and would otherwise reuse prices from the previous
	    // document.
	    dsMap = new HashMap<String, String>();
	    dtlDsList = new ArrayList<Map<String, String>>();
	    dsMap.clear();
	    dtlDsList.clear();
	    venderId = null;
	    vendeeId = null;
	    isVendee = false;
        
	    lastVendeeId = null;
		lastShopId = null;
		lastPscType = null;
		lastXpType = null;
		lastProdClsId = null;
		lastPrice = null;
		lastRtnaRate = null;
		lastRetailPrice = null;
		lastDelivWarehId = null;
		lastRcvWarehId = null;
	    
		Psc psc = (Psc) data;
		
		Map<String, String> dataMap = new HashMap<String, String>();
		List<ResultDataItem> errorList = new ArrayList<ResultDataItem>();
		
		// Remembers whether the caller already held the passkey, so the finally block revokes only
		// a passkey granted here.
		boolean hasPasskey = false;
		
		SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        
        try {
            
        	// getDataMap resolves the Psc codes into ids in dataMap, including keys of the form
        	// "$" plus product code for product class ids. A true result means it collected
        	// errors; they are thrown as an F result so the catch reports them.
        	if (DataHelper.getDataMap(psc, dataMap, errorList)) {
        		ResultData rd = new ResultData("F", errorList.toArray(new ResultDataItem[0]));
        		throw new Exception(rd.toString());
        	}
        	
        	hasPasskey = sysUserPa.hasPasskey(); 
    		sysUserPa.grantPasskey();
    		
    		// A vender code without a mapping makes new BigDecimal(null) throw, which ends as a
    		// failed sync. The vendee id falls back to the vendee warehouse mapping when the
    		// vendee code has none.
    		venderId = new BigDecimal(dataMap.get(psc.getVenderCode()));
        	vendeeId = new BigDecimal(dataMap.get(psc.getVendeeCode()) == null ? 
        			dataMap.get(psc.getVdeWarehCode()) : dataMap.get(psc.getVendeeCode()));
        	isVendee = DataHelper.isVendee(vendeeId, venderId);
        	
        	// Fixed master defaults for the generated documents. PUC_TYPE and SLC_TYPE hold a
        	// token that names the PSC_TYPE key of this same map.
        	dsMap.put("VDE_INVD", "T");
            dsMap.put("PUC_AUTO_GEN", "T");
            dsMap.put("PUC_GEN", "T");
            dsMap.put("PUC_AUTO_CHK", "T");
            dsMap.put("IS_PU_ITMD", "F");
            dsMap.put("VDR_INVD", "T");
            dsMap.put("SLC_AUTO_GEN", "T");
            dsMap.put("SLC_GEN", "T");
            dsMap.put("SLC_AUTO_CHK", "T");
            dsMap.put("IS_SL_ITMD", "F");
            dsMap.put("DR_DIFF_JGD", "D");
            dsMap.put("IMPL_BY_INS", "F");
            dsMap.put("MULTI_IMPL", "F");
            dsMap.put("IS_SPOT", "F");
            dsMap.put("PRC_SITE", "CT");
            dsMap.put("RQD_CTRL", "SG");
            dsMap.put("EXBL_RATE", "0");
            dsMap.put("SPL_ENABLED", "T");
            dsMap.put("IS_CMS", "F");
            dsMap.put("PS_STL_MTHD", "DP");
            dsMap.put("MFZ_ENABLED", "T");
            dsMap.put("PS_MFZ_SITE", "CK");
            dsMap.put("GM_ENABLED", "F");
            dsMap.put("PLAN_CTRL", "F");
            dsMap.put("BXI_ENABLED", "F");
            dsMap.put("TTL_TAX", "0");
            dsMap.put("PUC_TYPE", "$@PSC_TYPE@$");
            dsMap.put("PU_BRDG_MODE", "D");
            dsMap.put("AC_REQD", "F");
            dsMap.put("AC_BND", "F");
            dsMap.put("SL_FWDD", "F");
            dsMap.put("SLC_TYPE", "$@PSC_TYPE@$");
            dsMap.put("SL_BRDG_MODE", "D");
            dsMap.put("AF_REQD", "F");
            dsMap.put("AF_BND", "F");
            dsMap.put("PU_FWDD", "F");
            dsMap.put("DOC_DATE", psc.getDocDate());
            dsMap.put("PSC_TYPE", "Z006");
            dsMap.put("VENDER_CODE", psc.getVenderCode());
            dsMap.put("VENDEE_CODE", psc.getVendeeCode());
            dsMap.put("VDR_WAREH_CODE", psc.getVdrWarehCode());
            dsMap.put("VDE_WAREH_CODE", psc.getVdeWarehCode());
            // UNIT_ID and VENDER_ID both take the vender's id, so a non-E retail lookup in
            // fillInPscProductInfo prices against the vender.
            dsMap.put("UNIT_ID", dataMap.get(psc.getVenderCode()));
            dsMap.put("VENDER_ID", dataMap.get(psc.getVenderCode()));
            dsMap.put("VENDEE_ID", dataMap.get(psc.getVendeeCode()));
            dsMap.put("VDR_WAREH_ID", dataMap.get(psc.getVdrWarehCode()));
            dsMap.put("VDE_WAREH_ID", dataMap.get(psc.getVdeWarehCode()));
            dsMap.put("TTL_QTY", "0");
            dsMap.put("TTL_VAL", "0");
            dsMap.put("REMARKS", "【TOC补货】");
            //sys_unit.unit_name
            if (psc.getSupplyWarehCode()!=null && psc.getVdrWarehCode()!=null && !psc.getSupplyWarehCode().equalsIgnoreCase(psc.getVdrWarehCode())){
            	NamedStatement crSt = new NamedStatement(TxUnit.getConnection());
            	crSt.prepare("SELECT UNIT_NAME FROM SYS_UNIT WHERE UNIT_CODE = :UNIT_CODE");
            	crSt.setString("UNIT_CODE", psc.getSupplyWarehCode());
             
            	ResultSet rs = crSt.executeQuery();
            	String name = "";
             
            	if (rs.next()) name = rs.getString("UNIT_NAME");
            	rs.close();
            	crSt.close();
            	dsMap.put("REMARKS", "【" + psc.getSupplyWarehCode() + (name!=null && name.length()>0 ? "" : "") + name + "】+【TOC补货】");
            }
            // Source remarks get a "|" separator appended; missing or empty remarks become an
            // empty string.
            dsMap.put("SRC_REMARKS", psc.getRemarks() != null && psc.getRemarks().length() > 0 ? psc.getRemarks() + "|" : "");
            
            // fillInIbcProductInfo reads these two ids as its warehouse cache keys.
            dsMap.put("DELIV_WAREH_ID", dataMap.get(psc.getVdrWarehCode()));
            dsMap.put("RCV_WAREH_ID", dataMap.get(psc.getVdeWarehCode()));
            dsMap.put("IBC_TYPE", "N003");
        	    	    
        	// Items with no product code, or a code that getDataMap did not resolve, are dropped
        	// without an error, so the document can have fewer lines than the Psc. A Psc without
        	// items yields an empty detail list.
        	if (psc.getItem() != null && psc.getItem().length > 0) {
		    	for (PscItem item : psc.getItem()) {
		    		if (item.getProdCode() == null || dataMap.get(item.getProdCode()) == null)
		    	  	  continue;
		    	  	
		    	  	Map<String, String> dtlDsMap = new HashMap<String, String>();
		    	  	// Rates and prices start at neutral values; the fill methods overwrite prices
		    	  	// and rates, and valueFieldChanged recomputes VAL, TAX and MKV from QTY.
		    	  	// UNIT_PRICE holds a token naming the FNL_PRICE key.
		    	  	dtlDsMap.put("RTNA_RATE", "0");
		    	  	dtlDsMap.put("UNIT_PRICE", "$@FNL_PRICE@$");
		    	  	dtlDsMap.put("DISC_RATE", "1");
		    	  	dtlDsMap.put("TAX_RATE", "0");
		    	  	dtlDsMap.put("MK_UNIT_PRICE", "0");
		    	  	dtlDsMap.put("TAX", "0");
		    	  	dtlDsMap.put("MKV", "0");            
		    	  	dtlDsMap.put("PROD_CODE", item.getProdCode());
		    	  	dtlDsMap.put("PROD_ID", dataMap.get(item.getProdCode()));
		    	  	// The product class id is stored in dataMap under "$" plus the product code.
		    	  	dtlDsMap.put("PROD_CLS_ID", dataMap.get("$"+item.getProdCode()));
		    	  	dtlDsMap.put("FNL_PRICE", item.getFnlPrice());
		    	  	dtlDsMap.put("QTY", item.getQty());
		    	  	dtlDsMap.put("VAL", item.getVal());
		    	  	dtlDsMap.put("REMARKS", item.getRemarks()); 
		    	  	dtlDsList.add(dtlDsMap);
		    	}
	    	}
    	
        	String posNum = "";
        	
        	//发货方与经销商有关系时为“ps_doc”，反之无关在“ibc_doc”
        	if (isVendee && psc.getDocType() != null && psc.getDocType().equals("1")) {
        		Object key = addPscDoc(psc.getCheck());
        		posNum = DataHelper.composePosNum("SLC",  psc.getVenderCode(), (String)((Object[])key)[1]);
        	}
        	else {
        		Object key = addIbcDoc(psc.getCheck());
        		posNum = DataHelper.composePosNum("IBC",  psc.getVenderCode(), (String)((Object[])key)[1]);
        	}
        	
        	// Backup and delete use the Interface.DB.Local connection and run only after the
        	// document exists. They match staged rows by the old source-side codes, because
        	// syncList replaced the codes on the Psc with this system's numbers. Each copied row
        	// carries posNum in INTF_DOC_NUM.
        	NamedStatement st = new NamedStatement(TxUnit.getConnection("Interface.DB.Local"));
        	st.prepare("INSERT INTO D_ReplenishmentOrder_BAK (DATA_ID, DOC_DATE, D_RO_CustomerCode, A.D_RO_ParentCustCode, D_RO_ProductCode," + 
        			" D_RO_ColorCode, D_RO_SizeCode, D_RO_RealQty, D_RO_CustProperty, D_RO_SupplyCustCode, B_CustomerSupplyCode, PROD_IS_EXISTS, " + 
        			" INTF_DOC_NUM) (" + 
        			" SELECT A.DATA_ID, A.DOC_DATE, A.D_RO_CustomerCode, A.D_RO_ParentCustCode, A.D_RO_ProductCode, A.D_RO_ColorCode, A.D_RO_SizeCode," + 
        			" A.D_RO_RealQty, A.D_RO_CustProperty, A.D_RO_SupplyCustCode, A.B_CustomerSupplyCode, A.PROD_IS_EXISTS, '" + posNum + "' AS INTF_DOC_NUM" + 
        			" FROM D_ReplenishmentOrder_TMP A" + 
        			" WHERE A.DATA_ID = :DATA_ID AND A.DOC_DATE = :DOC_DATE AND A.D_RO_CustProperty = :DOC_TYPE" + 
        			" AND A.D_RO_ParentCustCode = :VENDER_CODE AND A.D_RO_CustomerCode = :VDE_WAREH_CODE" + 
        			" AND A.B_CustomerSupplyCode = :VDR_WAREH_CODE AND A.D_RO_SupplyCustCode = :SUPPLY_WAREH_CODE)");
        	st.setString("DATA_ID", psc.getDataId());
    		// DOC_DATE must be in yyyy-MM-dd form. A parse failure here, or a non-numeric type in
    		// Integer.valueOf, ends as a failed sync.
    		st.setDate("DOC_DATE", new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd").parse(psc.getDocDate()).getTime()));
    		st.setInt("DOC_TYPE", Integer.valueOf(psc.getDocType()));
    		st.setString("VENDER_CODE", psc.getOldVenderCode());
    		st.setString("VDE_WAREH_CODE", psc.getOldVdeWarehCode());
    		st.setString("VDR_WAREH_CODE", psc.getOldVdrWarehCode());
    		st.setString("SUPPLY_WAREH_CODE", psc.getOldSupplyWarehCode());
    		st.executeUpdate();
    		st.close();
    		
    		// Deleting the group from staging keeps later syncList runs from selecting it again. A
    		// sync that throws before this point leaves the rows in place.
    		st.prepare("DELETE FROM D_ReplenishmentOrder_TMP WHERE DATA_ID = :DATA_ID AND DOC_DATE = :DOC_DATE AND D_RO_CustProperty = :DOC_TYPE" + 
        			" AND D_RO_ParentCustCode = :VENDER_CODE AND D_RO_CustomerCode = :VDE_WAREH_CODE" + 
        			" AND B_CustomerSupplyCode = :VDR_WAREH_CODE AND D_RO_SupplyCustCode = :SUPPLY_WAREH_CODE");
        	st.setString("DATA_ID", psc.getDataId());
    		st.setDate("DOC_DATE", new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd").parse(psc.getDocDate()).getTime()));
    		st.setInt("DOC_TYPE", Integer.valueOf(psc.getDocType()));
    		st.setString("VENDER_CODE", psc.getOldVenderCode());
    		st.setString("VDE_WAREH_CODE", psc.getOldVdeWarehCode());
    		st.setString("VDR_WAREH_CODE", psc.getOldVdrWarehCode());
    		st.setString("SUPPLY_WAREH_CODE", psc.getOldSupplyWarehCode());
    		st.executeUpdate();
    		st.close();
    		
        } catch (Exception e) {
        	// Every failure, including errors from the homes, becomes a false return with errMsg
        	// filled.
        	ExceptionFormat.format(e, errMsg);
        	TxUnit.setRollback();
        	return false;
        } finally {
        	
			// Runs on success and failure alike, so a passkey granted in this call never outlives
			// it.
			if (!hasPasskey)
				sysUserPa.revokePasskey();
        }
        
        return true;	
	}
	
	/**
	 * Builds, prices, adds, confirms and, when check is above zero, checks a sales contract from
	 * dsMap and dtlDsList. getStructure fills six empty record sets with the contract layout; only
	 * the master and detail sets are filled, though all six delta sets go to add. Any failing step
	 * throws with the home's message.
	 */
	private Object addPscDoc(int check) throws Exception {
		
		SalesContractHome salesContractHome = WaiterFactory.getWaiter(SalesContractHome.class);
        
		VariantHolder<Object> data = new VariantHolder<Object>();
		VariantHolder<String> errMsg = new VariantHolder<String>();
        RecordSet[] ds = null;
		
		data.value = new TransientRecordSet[] { new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
        
        if (!salesContractHome.getStructure(data, errMsg))
            throw new Exception(errMsg.value);
        
        ds = ((RecordSet[]) data.value);
        RecordSet ds1 = ds[0];
        RecordSet detailDs = ds[1];
        
        DataHelper.bulidMasterData(ds1, dsMap);
        
        DataHelper.bulidDetailData(detailDs, dtlDsList); 
        
        // Pricing must happen before the delta sets are saved, because the deltas capture the
        // records as they are at that moment.
        fillInPscProductInfo(ds1, detailDs); 
        
        // The sales contract is registered as owned by the vender.
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);
    	DeltaRecordSet[] delta = new DeltaRecordSet[]{new DeltaRecordSet(),
                new DeltaRecordSet(), new DeltaRecordSet(),
                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
        
        RecordSetHelper.saveToDeltaRecordSet(ds1, delta[0]);
        RecordSetHelper.saveToDeltaRecordSet(detailDs, delta[1]);
        
        VariantHolder<Object> newKey = new VariantHolder<Object>();
        if (!salesContractHome.add(null, delta, newKey, null, errMsg))
            throw new Exception(errMsg.value);
        
        // Between add and confirm, the PSC behind the new SLC gets DEPOSIT set to its own TTL_VAL.
        // That SLC is found by newKey's unit id (element 0) and number (element 1).
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
        st.prepare("UPDATE PSC SET DEPOSIT = TTL_VAL WHERE PSC_NUM = (SELECT PSC_NUM FROM SLC WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM)");
        st.setBigDecimal("UNIT_ID", (BigDecimal)(((Object[])newKey.value)[0]));
        st.setString("SLC_NUM", (String)((Object[])newKey.value)[1]);
        st.executeUpdate();
        
        if (!salesContractHome.confirm(newKey.value, null, errMsg))
            throw new Exception(errMsg.value);
        
        // check 0 stops after confirm; syncList uses this path as its second attempt.
        if (check > 0) {
	        if (!salesContractHome.check(newKey.value, null, errMsg)){
	        	System.out.println(errMsg.value);
	            throw new Exception(errMsg.value);    	
	        }        	
        }
        
        return newKey.value;
	}
	
	/**
	 * Same sequence as addPscDoc for an internal contract, minus the deposit update. It also
	 * overwrites a few entries in the shared dsMap first; synchronize rebuilds dsMap on every
	 * call, so these overrides never reach a later document.
	 */
	private Object addIbcDoc(int check) throws Exception {
		
		InternalContractHome internalContractHome = WaiterFactory.getWaiter(InternalContractHome.class);
        
		VariantHolder<Object> data = new VariantHolder<Object>();
		VariantHolder<String> errMsg = new VariantHolder<String>();
        RecordSet[] ds = null;
		
		data.value = new TransientRecordSet[] { new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
        
        if (!internalContractHome.getStructure(data, errMsg))
            throw new Exception(errMsg.value);
        
        ds = ((RecordSet[]) data.value);
        RecordSet ds1 = ds[0];
        RecordSet detailDs = ds[1];
        
        dsMap.put("DR_DIFF_JGD", "R");
        
        dsMap.put("IMPL_BY_INS", "F");
        dsMap.put("MULTI_IMPL", "F");
        dsMap.put("SPL_ENABLED", "F");
        
        //填充主表
        DataHelper.bulidMasterData(ds1, dsMap);
        
        //填充从表
        DataHelper.bulidDetailData(detailDs, dtlDsList);
        
        fillInIbcProductInfo(ds1, detailDs);
        
        // The internal contract is registered as owned by the vendee.
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vendeeId);
    	DeltaRecordSet[] delta = new DeltaRecordSet[]{new DeltaRecordSet(),
                new DeltaRecordSet(), new DeltaRecordSet(),
                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
        
        RecordSetHelper.saveToDeltaRecordSet(ds1, delta[0]);
        RecordSetHelper.saveToDeltaRecordSet(detailDs, delta[1]);
        
        VariantHolder<Object> newKey = new VariantHolder<Object>();
        VariantHolder<Object> dataBackfill = new VariantHolder<Object>();
        if (!internalContractHome.add(null, delta, newKey, dataBackfill, errMsg))
            throw new Exception(errMsg.value);
        
        if (!internalContractHome.confirm(newKey.value, null, errMsg))
            throw new Exception(errMsg.value);
        
        if (check > 0) {
	        if (!internalContractHome.check(newKey.value, null, errMsg)){
	        	System.out.println(errMsg.value);
	            throw new Exception(errMsg.value);    	
	        }    
        }
        
        return newKey.value;
	}

	 /**
     * 获取P/S订单明细中各产品的销售价信息
     * 
     * @param masterRs
     * @param detailRs
     * @throws Exception
     */
    private void fillInPscProductInfo(RecordSet masterRs, RecordSet detailRs)
            throws Exception {
        // Nothing is priced for a missing or empty detail set. All master values below come from
        // record 0.
        if (detailRs == null || detailRs.recordCount() <= 0) {
            return;
        }
        BigDecimal vendeeId = masterRs.getRecord(0).getField("VENDEE_ID")
                .getNumber();
        BigDecimal venderId = masterRs.getRecord(0).getField("VENDER_ID")
                .getNumber();

        // The transaction type is CM when IS_CMS is true, else SP when IS_SPOT is true, else FT.
        // synchronize puts F in both flags, which yields FT.
        String xpType = BoolStr.getBoolean(
                masterRs.getRecord(0).getField("IS_CMS").getString()) ? "CM"
                : BoolStr.getBoolean(
                        masterRs.getRecord(0).getField("IS_SPOT").getString()) ? "SP"
                        : "FT";
        String pscType = masterRs.getRecord(0).getField("PSC_TYPE").getString();

        // A null vender warehouse falls back to GLOBAL_ID for the retail lookup.
        BigDecimal shopId = masterRs.getRecord(0).getField("VDR_WAREH_ID")
                .isNull() ? Global.GLOBAL_ID : masterRs.getRecord(0).getField(
                "VDR_WAREH_ID").getNumber();

        BigDecimal prodClsId;
        VariantHolder<String> errMsg = new VariantHolder<String>();
        BigDecimal defaultTaxRate = BigDecimal.ZERO;
        boolean salesPriceAbsentable = false;
        String pscRetailPriceSource = null;

        // If reading a parameter fails, values read before it are kept and only the tax rate
        // resets to zero. SALES_PRICE_ABSENTABLE then stays false and the retail source stays
        // null.
        try {
        	SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
        	defaultTaxRate = new BigDecimal(
        			sysParameterHome.getValue("DEFAULT_TAX_RATE"));
        	salesPriceAbsentable = BoolStr
        			.getBoolean(sysParameterHome
        					.getValue("SALES_PRICE_ABSENTABLE"));
        	
        	pscRetailPriceSource = sysParameterHome.getValue("PSC_RETAIL_PRICE_SOURCE");
        } catch (Exception e) {
        	defaultTaxRate = BigDecimal.ZERO;
        }

        // Walks from the last record down, so delete(i) shifts only records that were already
        // processed.
        for (int i = detailRs.recordCount() - 1; i >= 0; i--) {

            prodClsId = detailRs.getRecord(i).getField("PROD_CLS_ID")
                    .getNumber();

            // Example: records 0:X, 1:X, 2:Y. At i=2, Y queries; at i=1, X differs from Y and
            // queries; at i=0, X matches and reuses lastPrice.
            if (!vendeeId.equals(lastVendeeId) || !xpType.equals(lastXpType)
                    || !pscType.equals(lastPscType)
                    || !prodClsId.equals(lastProdClsId) || lastPrice == null) {

                SalesPriceHome salesPrice = WaiterFactory
                        .getWaiter(SalesPriceHome.class);
                VariantHolder<PriceValue> price = new VariantHolder<PriceValue>();
                price.value = new PriceValue();
                // A missing sales price becomes a zero price with discount 1 and the default tax
                // rate when SALES_PRICE_ABSENTABLE is set. Otherwise the line is deleted without
                // updating the cache keys, so the next line queries again.
                if (!salesPrice.get(venderId, vendeeId, xpType, pscType,
                        prodClsId, price, errMsg)) {
                    if (salesPriceAbsentable) {
                        price.value.prodClsId = prodClsId;
                        price.value.unitPrice = BigDecimal.ZERO;
                        price.value.discountRate = BigDecimal.ONE;
                        price.value.finalPrice = BigDecimal.ZERO;
                        price.value.taxRate = defaultTaxRate;
                    } else {
                        detailRs.delete(i);
                        continue;
                    }
                }
                lastPrice = price.value;
            }

            // The return rate is cached without xpType. A failed lookup throws and aborts the
            // whole document; a null rate becomes zero.
            if (!vendeeId.equals(lastVendeeId) || !pscType.equals(lastPscType)
                    || !prodClsId.equals(lastProdClsId)) {
                // 获取产品的回退率
                PsRtRateHome salesRtRate = WaiterFactory
                        .getWaiter(PsRtRateHome.class);
                VariantHolder<BigDecimal> returnableRate = new VariantHolder<BigDecimal>();
                if (!salesRtRate.getByVender(venderId, vendeeId, pscType,
                        prodClsId, returnableRate, errMsg))
                    throw new Exception(errMsg.value);
                lastRtnaRate = returnableRate.value;
                if (lastRtnaRate == null)
                    lastRtnaRate = BigDecimal.ZERO;
            }

            // The retail price is cached per shop and product class, independently of the sales
            // price cache.
            if (!shopId.equals(lastShopId) || !prodClsId.equals(lastProdClsId)) {
            	 VariantHolder<PriceValue> price = new VariantHolder<PriceValue>();
            	 RetailPriceHome retailPrice = WaiterFactory
                 .getWaiter(RetailPriceHome.class);
            	 
            	 BigDecimal unitId;
            	 //判断零售价取销售方或者客户方
                 if ("E".equals(pscRetailPriceSource)) {
                  unitId = masterRs.getRecord(0).getField("VENDEE_ID").getNumber();
                  shopId = masterRs.getRecord(0).getField("VDE_WAREH_ID").isNull() ? Global.GLOBAL_ID : masterRs.getRecord(0).getField("VDE_WAREH_ID").getNumber();
                 }
                 else {
                  unitId = masterRs.getRecord(0).getField("UNIT_ID").getNumber();
                 }
                 // A failed retail lookup clears lastRetailPrice, so MK_UNIT_PRICE on this line
                 // keeps whatever value the record held.
                 if (retailPrice.get(unitId, shopId, "PB", prodClsId, price, errMsg))
                     lastRetailPrice = price.value;
                else
                    lastRetailPrice = null;
            }

            // Keys are stored only after every lookup for this line succeeded or fell back, so a
            // deleted line never updates them.
            lastVendeeId = vendeeId;
            lastShopId = shopId;
            lastPscType = pscType;
            lastXpType = xpType;
            lastProdClsId = prodClsId;

            // Each surviving line gets its rate, prices and tax rate from the cache, whether they
            // were just looked up or reused.
            detailRs.getRecord(i).getField("RTNA_RATE").setNumber(lastRtnaRate);
            detailRs.getRecord(i).getField("UNIT_PRICE")
                    .setNumber(lastPrice.unitPrice);
            detailRs.getRecord(i).getField("DISC_RATE")
                    .setNumber(lastPrice.discountRate);
            detailRs.getRecord(i).getField("FNL_PRICE")
                    .setNumber(lastPrice.finalPrice);

            	if (lastRetailPrice != null) {
            		detailRs.getRecord(i).getField("MK_UNIT_PRICE")
            		.setNumber(lastRetailPrice.finalPrice);
            	}

            detailRs.getRecord(i).getField("TAX_RATE")
                    .setNumber(lastPrice.taxRate);

            // 重新计算金额方面的值(采购金额,采购税额,零售价金额)
            valueFieldChanged(detailRs.getRecord(i));
        }
        // Posts once after the loop, covering both deletions and field changes.
        detailRs.post();
    }

    /**
     * 获取内部交易订单明细中各产品的采购/销售价信息
     * 
     * @param masterRs
     * @param detailRs
     * @throws Exception
     */
    private void fillInIbcProductInfo(RecordSet masterRs, RecordSet detailRs)
            throws Exception {
        // Nothing is priced for an empty detail set. The unit, both warehouses and the spot flag
        // come from master record 0.
        if (detailRs == null || detailRs.recordCount() <= 0) {
            return;
        }
        BigDecimal unitId = masterRs.getRecord(0).getField("UNIT_ID")
                .getNumber();
        BigDecimal delivWarehId = masterRs.getRecord(0).getField(
                "DELIV_WAREH_ID").getNumber();
        BigDecimal rcvWarehId = masterRs.getRecord(0)
                .getField("RCV_WAREH_ID").getNumber();
        boolean isSpot = BoolStr.getBoolean(masterRs.getRecord(0).getField(
                "IS_SPOT").getString());

        String ibcPriceSource = ""; // 内部交易采购参考价/销售价来源
        boolean internalPriceAbsentable = false; // 内部交易采购/销售没价时是否参与订单
        BigDecimal defaultTaxRate = BigDecimal.ZERO;

        // If reading a parameter fails before INTERNAL_BUSINESS_PRICE_SOURCE is read, the source
        // stays empty, which sends every line to the retail price branch at the end of the chain.
        try {
        	SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
        	ibcPriceSource = sysParameterHome.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");
            internalPriceAbsentable = BoolStr.getBoolean(sysParameterHome.getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
            defaultTaxRate = new BigDecimal(sysParameterHome.getValue("DEFAULT_TAX_RATE"));
        } catch (Exception e) {
        	defaultTaxRate = BigDecimal.ZERO;
        }

        BigDecimal prodClsId;
        VariantHolder<String> errMsg = new VariantHolder<String>();
        // Walks backward for the same reason as the sales contract fill: delete(i) must not shift
        // unprocessed records.
        for (int i = detailRs.recordCount() - 1; i >= 0; i--) {

            prodClsId = detailRs.getRecord(i).getField("PROD_CLS_ID")
                    .getNumber();

            // The cache key is delivery warehouse, receiving warehouse and product class. Each
            // fresh lookup also clears lastRetailPrice, so the retail fallback below runs again
            // for the new key.
            if (!delivWarehId.equals(lastDelivWarehId)
                    || !rcvWarehId.equals(lastRcvWarehId)
                    || !prodClsId.equals(lastProdClsId) || lastPrice == null) {

                VariantHolder<PriceValue> price = new VariantHolder<PriceValue>();
                price.value = new PriceValue();
                lastRetailPrice = null;

                if(ibcPriceSource.trim().equals("PP"))
    	  		{
                    // 获取采购参考价
                    PurchasePriceHome purchasePrice = WaiterFactory.
                    	getWaiter(PurchasePriceHome.class);
                    // Looks up the purchase price for the unit at GLOBAL_ID, type SP for spot and
                    // FT otherwise, with a null qualifier. A miss gives a zero price when
                    // INTERNAL_BUSINESS_PRICE_ABSENTABLE is set, else the line is deleted.
                    if (!purchasePrice.get(unitId, Global.GLOBAL_ID, isSpot ? "SP" : "FT",
                    		null, prodClsId, price, errMsg))
                    {
                    	if (internalPriceAbsentable)
                    	{
                    		price.value.prodClsId = prodClsId;
    						price.value.unitPrice = BigDecimal.ZERO;
    						price.value.discountRate = BigDecimal.ONE;
    						price.value.finalPrice = BigDecimal.ZERO;
    						price.value.taxRate = defaultTaxRate;
    						lastPrice = price.value;
                    	}
                    	else
                    	{
	                        detailRs.delete(i);
	                        continue;
                    	}
                    }
                    else
                    {
                	    lastPrice = price.value;
                    }
    	  		}                
    	  		else if(ibcPriceSource.trim().equals("SP"))
				{
					//获取销售参考价
					SalesPriceHome salesPrice = WaiterFactory.
						getWaiter(SalesPriceHome.class);
					// Uses the same arguments and missing-price rule as the purchase branch, taken
					// from the sales price list.
					if (!salesPrice.get(unitId, Global.GLOBAL_ID, isSpot ? "SP" : "FT", 
								null, prodClsId, price, errMsg))
					{
						if (internalPriceAbsentable)
                    	{
                    		price.value.prodClsId = prodClsId;
    						price.value.unitPrice = BigDecimal.ZERO;
    						price.value.discountRate = BigDecimal.ONE;
    						price.value.finalPrice = BigDecimal.ZERO;
    						price.value.taxRate = defaultTaxRate;
    						lastPrice = price.value;
                    	}
						else
                    	{
							detailRs.delete(i);
	                        continue;
                    	}
					}
					else
					{
						lastPrice = price.value;
					}
				}
    	  		else if(ibcPriceSource.trim().equals("UC"))
				{
					//获取库存移动平均值
					StockCostHome stockCost = WaiterFactory.
						getWaiter(StockCostHome.class);
					// The stock cost serves as both unit and final price with discount 1. A
					// missing cost follows the absentable rule.
					VariantHolder<BigDecimal> unitCost = new VariantHolder<BigDecimal>();
					if (stockCost.getByUnit(unitId, Global.GLOBAL_ID, prodClsId,
							unitCost, errMsg))
					{
						lastPrice = new PriceValue();
						lastPrice.unitPrice = unitCost.value;
						lastPrice.discountRate = BigDecimal.ONE;
						lastPrice.finalPrice = unitCost.value;
					}
					else
					{
						if (internalPriceAbsentable)
                    	{
                    		price.value.prodClsId = prodClsId;
    						price.value.unitPrice = BigDecimal.ZERO;
    						price.value.discountRate = BigDecimal.ONE;
    						price.value.finalPrice = BigDecimal.ZERO;
    						price.value.taxRate = defaultTaxRate;
    						lastPrice = price.value;
                    	}
						else
                    	{
    						detailRs.delete(i);
    	                    continue;
                    	}
					}
				}
    	  		else if(ibcPriceSource.trim().equals("TP"))
				{
    	  			// Any failed product class read deletes the line whatever the absentable
    	  			// setting; continue still runs the finally block. Otherwise LST_PRICE of the
    	  			// first returned record becomes both unit and final price.
    	  			Record rc = null;
    	  			try
    	  			{
						//获取产品类建议零售价
						VariantHolder<Object> data = new VariantHolder<Object>();
			            RecordSet[] ds = null;
						
						TransientRecordSet[] dataSets = new TransientRecordSet[2];
						dataSets[0] = new TransientRecordSet();
						data.value = dataSets;
						
						ProductClassHome productClassHome = WaiterFactory.
							getWaiter(ProductClassHome.class);
						if (!productClassHome.get(prodClsId, data, errMsg))
						{
							detailRs.delete(i);
		                    continue;
						}
						
						ds = ((RecordSet[]) data.value);
						rc = ds[0].getRecord(0);
						
						lastPrice = new PriceValue();
						lastPrice.unitPrice = rc.getField("LST_PRICE").getNumber();
						lastPrice.discountRate = BigDecimal.ONE;
						lastPrice.finalPrice = rc.getField("LST_PRICE").getNumber();
    	  			}
    	  			finally
    	  			{
    	  				rc = null;
    	  			}
				}
                else
                {
                	// 获取销售价
                	RetailPriceHome retailPrice = WaiterFactory
                	.getWaiter(RetailPriceHome.class);
                
                	// Any other source value, including an empty one, prices from the retail list
                	// of the receiving warehouse. A found price also becomes the retail price used
                	// for MK_UNIT_PRICE.
                	if (retailPrice.get(unitId, rcvWarehId, "PB", prodClsId,
                			price, errMsg)) {
                		lastPrice = price.value;
                		
                		lastRetailPrice = lastPrice;
                    } else {
                    	if (internalPriceAbsentable)
                    	{
                    		price.value.prodClsId = prodClsId;
    						price.value.unitPrice = BigDecimal.ZERO;
    						price.value.discountRate = BigDecimal.ONE;
    						price.value.finalPrice = BigDecimal.ZERO;
    						price.value.taxRate = defaultTaxRate;
    						lastPrice = price.value;
                    	}
                    	else
                    	{
	                        detailRs.delete(i);
	                        continue;
                    	}
                    }
                }
                
                // Internal contract lines always carry a zero tax rate, whatever the source
                // returned, so valueFieldChanged gives them zero TAX (VAL / 1 * 0).
                lastPrice.taxRate = BigDecimal.ZERO;
                
                // Sources other than a successful retail branch still look up a retail price for
                // MK_UNIT_PRICE. A miss leaves it null, and the field is then left untouched.
                if (lastRetailPrice == null) {
                	RetailPriceHome retailPrice = WaiterFactory
                	.getWaiter(RetailPriceHome.class);
                
	                if (retailPrice.get(unitId, rcvWarehId, "PB",
	                		prodClsId, price, errMsg)) {
	                    lastRetailPrice = price.value;
	                } 
                }
            }
            
            // Reached only by lines that were not deleted, so a deleted line never updates the
            // cache keys.
            lastDelivWarehId = delivWarehId;
            lastRcvWarehId = rcvWarehId;
            lastProdClsId = prodClsId;

            detailRs.getRecord(i).getField("UNIT_PRICE")
                    .setNumber(lastPrice.unitPrice);
            detailRs.getRecord(i).getField("DISC_RATE")
                    .setNumber(lastPrice.discountRate);
            detailRs.getRecord(i).getField("FNL_PRICE")
                    .setNumber(lastPrice.finalPrice);
            detailRs.getRecord(i).getField("TAX_RATE")
                    .setNumber(lastPrice.taxRate);
            
            if (lastRetailPrice != null)
            	detailRs.getRecord(i).getField("MK_UNIT_PRICE")
            		.setNumber(lastRetailPrice.finalPrice);

            // 重新计算采购金额,采购税额
            valueFieldChanged(detailRs.getRecord(i));
        }

        detailRs.post();
    }

    /**
     * 按指定的规则重新计算金额方面的值,如后处理调用等.
     * 
     * @param record
     */
    private void valueFieldChanged(Record record) {
        // Derives VAL, TAX and MKV from QTY, FNL_PRICE, TAX_RATE and MK_UNIT_PRICE. Both fill
        // methods call it per line after setting prices.
        if (record == null)
            return;

        // A null or non-positive QTY zeroes VAL, TAX and MKV, but only those fields that already
        // hold a value; null fields stay null.
        if (record.getField("QTY").isNull()
                || record.getField("QTY").getNumber().compareTo(BigDecimal.ZERO) <= 0) {
            if (!record.getField("VAL").isNull())
                record.getField("VAL").setNumber(BigDecimal.ZERO);

            if (!record.getField("TAX").isNull())
                record.getField("TAX").setNumber(BigDecimal.ZERO);

            if (!record.getField("MKV").isNull())
                record.getField("MKV").setNumber(BigDecimal.ZERO);
        } else {
            if (record.getField("FNL_PRICE").isNull()) {
                record.getField("VAL").setNumber(BigDecimal.ZERO);
            } else {
                // VAL = FNL_PRICE × QTY computed in double, for example 12.5 × 4 = 50. A null
                // final price gives zero.
                record.getField("VAL").setNumber(
                        new BigDecimal(record.getField("FNL_PRICE").getNumber()
                                .doubleValue()
								* 
						record.getField("QTY").getNumber().doubleValue()));
            }
            if (record.getField("TAX_RATE").isNull()) {
                record.getField("TAX").setNumber(BigDecimal.ZERO);
            } else {
                // Treats VAL as tax-inclusive and extracts the tax as VAL / (1 + rate) × rate. For
                // example, VAL 113 and rate 0.13 give 113 / 1.13 × 0.13 = 13.
                record.getField("TAX").setNumber(
                        new BigDecimal(record.getField("VAL").getNumber()
                                .doubleValue()
                                / (1 + record.getField("TAX_RATE").getNumber()
                                        .doubleValue())
                                * record.getField("TAX_RATE").getNumber()
                                        .doubleValue()));
            }
            if (record.getField("MK_UNIT_PRICE").isNull()) {
                record.getField("MKV").setNumber(BigDecimal.ZERO);
            } else {
                // MKV = MK_UNIT_PRICE × QTY, for example 20 × 4 = 80; a null retail price gives
                // zero.
                record.getField("MKV").setNumber(
                        new BigDecimal(record.getField("MK_UNIT_PRICE")
                                .getNumber().doubleValue()
								*
                         		record.getField("QTY").getNumber()
                                .doubleValue()));
            }
        }
    }
    
    /**
	 * 按日志提取当日补单数据并逐单同步
	 *
	 * @param data
	 * @param errMsg
	 * @return true/false
	 */
	public boolean syncList(VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		
		//提取出日志
		
		try {
			// One statement on the Interface.DB.Local connection serves every query below and is
			// re-prepared each time.
			NamedStatement st = new NamedStatement(TxUnit
					.getConnection("Interface.DB.Local"));
			
			RecordSet logTypeListRs = new RecordSet();
			
			Properties prop = new Properties();
			// Reads interlink.cfg from the working directory. A missing file throws, so the method
			// returns false before any query runs.
			FileInputStream fis = new FileInputStream(System
					.getProperty("user.dir")
					+ "/interlink.cfg");
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}

			// Three built-in log types separated by semicolons; a LOG_TYPE property in the config
			// adds more.
			String logTypeValue = "三彩补单;丽雪补单;伊布都补单";
			String logType = prop.getProperty("LOG_TYPE");
			
			List<String> typeList = new ArrayList<String>();
			
			// Merges the built-in list with the configured one, keeping the first occurrence of
			// each name. For example, built-in "a;b" plus configured "b;c" gives a, b, c.
			if (((logTypeValue != null && logTypeValue.trim().length() > 0) || 
					(logType != null && logType.trim().length() > 0))){
					
				logTypeValue = logTypeValue.trim();
				String[] logTypeArray = logTypeValue.split(";");
				
				if (logTypeArray != null && logTypeArray.length > 0) {
					for (String type : logTypeArray) {
						if (!typeList.contains(type))
							typeList.add(type);
					}
				}
				
				if (logType != null) {
					logType = logType.trim();
					logTypeArray = logType.split(";");
					
					if (logTypeArray != null && logTypeArray.length > 0) {
						for (String type : logTypeArray) {
							if (!typeList.contains(type))
								typeList.add(type);
						}
					}
				}
			}
			
			// Each type is quoted and joined with ", " into the IN list.
			if (typeList != null && typeList.size() > 0) {
				StringBuffer sql = new StringBuffer("");
			
				for (int i=0; i < typeList.size(); i++) {
					String type = typeList.get(i);
					
					if (sql.length() > 0)
						sql.append(", ");
					sql.append("'" + type + "'");
				}
				
				// TOP = 1 returns a single log row, the earliest by CREATE_DATE within the window
				// bounded by the $NOW$ and $DATEVALUE$(getdate()) expressions. Only that one entry
				// is processed per run.
				st.prepare("{TOP = 1}SELECT LOG_TYPE, DATA_ID, $DATEVALUE$(CREATE_DATE) AS CREATE_DATE, ID FROM SYS_LOG WHERE LOG_TYPE IN ("
								+ sql.toString()
								+ ") AND CREATE_DATE < $NOW$ AND CREATE_DATE > $DATEVALUE$(getdate()) ORDER BY CREATE_DATE");
				RecordSetHelper.loadFromResultSet(st.executeQuery(),
						logTypeListRs);
			}
			
			// 开始循环日志，拿DATA_ID和CREATE_DATE去提取需要出供货审核单的订单明细
			if (logTypeListRs != null && logTypeListRs.recordCount() > 0) {
				for (int g = 0; g < logTypeListRs.recordCount(); g++) {
					
					RecordSet listRs = null;
					
					// Groups the staged rows of the logged data id and date into at most 100 order
					// headers by document type and the four party and warehouse codes. The inner
					// joins require LD_STATUS A for both the supply-side and the customer-side
					// UNIT rows.
					st
					.prepare("{TOP=100} SELECT A.DATA_ID, A.DOC_DATE, A.D_RO_CustProperty AS DOC_TYPE," + 
						" A.D_RO_ParentCustCode AS VENDER_CODE, A.D_RO_CustomerCode AS VDE_WAREH_CODE," + 
						" A.B_CustomerSupplyCode AS VDR_WAREH_CODE, A.D_RO_SupplyCustCode AS SUPPLY_WAREH_CODE" + 
						" FROM ((D_ReplenishmentOrder_TMP A LEFT OUTER JOIN UNIT B ON (B.DATA_ID = A.DATA_ID AND B.O_SHOP_NUM = A.B_CustomerSupplyCode))" + 
						" LEFT OUTER JOIN UNIT C ON (C.DATA_ID = A.DATA_ID AND C.O_SHOP_NUM = A.D_RO_CustomerCode))" + 
						" WHERE A.DATA_ID = :DATA_ID AND A.DOC_DATE = :DOC_DATE AND B.LD_STATUS = :STATUS AND C.LD_STATUS = :STATUS_1" + 
						" GROUP BY A.DATA_ID, A.DOC_DATE, A.D_RO_CustProperty, A.D_RO_ParentCustCode, A.D_RO_CustomerCode," + 
						" A.B_CustomerSupplyCode, A.D_RO_SupplyCustCode" + 
						" ORDER BY A.DATA_ID, A.DOC_DATE, A.D_RO_CustProperty, A.D_RO_ParentCustCode, A.D_RO_CustomerCode," + 
						" A.B_CustomerSupplyCode, A.D_RO_SupplyCustCode");
					st.setString("DATA_ID", logTypeListRs.getRecord(g)
							.getField("DATA_ID").getString());
					st.setDate("DOC_DATE", new java.sql.Date(logTypeListRs.getRecord(g)
							.getField("CREATE_DATE").getDate().getTime()));
					// The customer-side and supply-side units must both have status A.
					st.setString("STATUS", "A");
					st.setString("STATUS_1", "A");
					
					listRs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(),
							listRs);
					
					if (listRs != null && listRs.recordCount() > 0) {
						String dataId = null;
						java.util.Date docDate = null;
						int docType = 0;
						String venderCode = null;
						String vdeWarehCode = null;
						String vdrWarehCode = null;
						String supplyWarehCode = null;
						int qty = 0;
						
						// Each group is synchronized through the home obtained here, one document
						// per group.
						PscSyncHome pscSync = WaiterFactory
								.getWaiter(PscSyncHome.class);
						
						for (int m = 0; m < listRs.recordCount(); m++) {
							dataId = listRs.getRecord(m).getField("DATA_ID").getString();
							docDate = listRs.getRecord(m).getField("DOC_DATE").getDate();
							docType = listRs.getRecord(m).getField("DOC_TYPE").getInt();
							venderCode = listRs.getRecord(m).getField("VENDER_CODE").getString();
							vdeWarehCode = listRs.getRecord(m).getField("VDE_WAREH_CODE").getString();
							vdrWarehCode = listRs.getRecord(m).getField("VDR_WAREH_CODE").getString();
							supplyWarehCode = listRs.getRecord(m).getField("SUPPLY_WAREH_CODE").getString();
							
							// Loads the detail rows of one group with the same seven keys that
							// synchronize later uses to back up and delete them.
							st.prepare("SELECT DATA_ID, DOC_DATE, D_RO_CustomerCode," + 
									" D_RO_ParentCustCode, D_RO_ProductCode, D_RO_ColorCode, D_RO_SizeCode, D_RO_RealQty," + 
									" D_RO_CustProperty, D_RO_SupplyCustCode, B_CustomerSupplyCode FROM D_ReplenishmentOrder_TMP" + 
									" WHERE DATA_ID = :DATA_ID AND DOC_DATE = :DOC_DATE AND D_RO_CustProperty = :DOC_TYPE" + 
									" AND D_RO_ParentCustCode = :VENDER_CODE AND D_RO_CustomerCode = :VDE_WAREH_CODE" + 
									" AND B_CustomerSupplyCode = :VDR_WAREH_CODE AND D_RO_SupplyCustCode = :SUPPLY_WAREH_CODE");

							st.setString("DATA_ID", dataId);
							st.setDate("DOC_DATE", new java.sql.Date(docDate.getTime()));
							st.setInt("DOC_TYPE", docType);
							st.setString("VENDER_CODE", venderCode);
							st.setString("VDE_WAREH_CODE", vdeWarehCode);
							st.setString("VDR_WAREH_CODE", vdrWarehCode);
							st.setString("SUPPLY_WAREH_CODE", supplyWarehCode);
							
							RecordSet pscRs = new RecordSet();
							RecordSetHelper.loadFromResultSet(st.executeQuery(),
									pscRs);
							
							// A group whose detail rows are gone yields no document.
							if (pscRs != null && pscRs.recordCount() > 0) {
								Psc psc = new Psc();
								psc.setDataId(dataId);
								String date = new SimpleDateFormat("yyyy-MM-dd").format(docDate);
								psc.setDocDate(date);
								psc.setDocType(String.valueOf(docType));
								
								// The old source-side codes are kept, so synchronize can match the
								// staged rows after the codes below are replaced.
								psc.setOldVenderCode(venderCode);
								psc.setOldVdrWarehCode(vdrWarehCode);
								psc.setOldVdeWarehCode(vdeWarehCode);
								psc.setOldSupplyWarehCode(supplyWarehCode);
								
								st.
								prepare("SELECT A.* FROM UNIT A WHERE A.DATA_ID = :DATA_ID AND A.O_SHOP_NUM = :O_SHOP_NUM");
								st.setString("DATA_ID", dataId);
								st.setString("O_SHOP_NUM", vdeWarehCode);
								ResultSet rs = st.executeQuery();
								
								// The customer shop maps to the vendee and its warehouse; a
								// non-blank LD_UNIT_NUM overrides the vendee code.
								if (rs.next()) {
									psc.setVendeeCode(rs.getString("N_UNIT_NUM"));
									psc.setVdeWarehCode(rs.getString("N_SHOP_NUM"));
									
									String ldUnitNum = rs.getString("LD_UNIT_NUM");
									if (ldUnitNum != null && ldUnitNum.trim().length() > 0) {
										psc.setVendeeCode(ldUnitNum.trim());
									}									
								}
								else {
									// Each lookup miss writes to the dated error log under the
									// working directory and skips only this group.
									ShareSync.regErrorLog(new Exception("[DATA_ID=" + dataId + ",O_SHOP_NUM=" + vdeWarehCode + "] cann't find [O_UNIT_NUM,N_UNIT_NUM]."),
											System.getProperty("user.dir") + "/log/" + date + "_PscSyncError.log");
									continue;
								}								
								
								// The supply-side shop provides the vender code and vender
								// warehouse.
								st.
								prepare("SELECT A.* FROM UNIT A WHERE A.DATA_ID = :DATA_ID AND A.O_SHOP_NUM = :O_SHOP_NUM");
								st.setString("DATA_ID", dataId);
								st.setString("O_SHOP_NUM", vdrWarehCode);
								rs = st.executeQuery();
								
								if (rs.next()) {
									psc.setVenderCode(rs.getString("N_UNIT_NUM"));
									psc.setVdrWarehCode(rs.getString("N_SHOP_NUM"));
								}
								else {
									ShareSync.regErrorLog(new Exception("[DATA_ID=" + dataId + ",O_UNIT_NUM=" + venderCode + ",O_SHOP_NUM=" + vdrWarehCode + "] cann't find [N_UNIT_NUM,N_SHOP_NUM]."),
											System.getProperty("user.dir") + "/log/" + date + "_PscSyncError.log");
									continue;
								}
								
								// The supply warehouse code is taken only from N_SHOP_NUM.
								st.
								prepare("SELECT A.* FROM UNIT A WHERE A.DATA_ID = :DATA_ID AND A.O_SHOP_NUM = :O_SHOP_NUM");
								st.setString("DATA_ID", dataId);
								st.setString("O_SHOP_NUM", supplyWarehCode);
								rs = st.executeQuery();
								
								if (rs.next()) {
									psc.setSupplyWarehCode(rs.getString("N_SHOP_NUM"));
								}
								else {
									ShareSync.regErrorLog(new Exception("[DATA_ID=" + dataId + ",O_SHOP_NUM=" + supplyWarehCode + "] cann't find [N_SHOP_NUM]."),
											System.getProperty("user.dir") + "/log/" + date + "_PscSyncError.log");
									continue;
								}
								rs.close();
								
								// One item per staged row, built from product, color and size
								// codes with the quantity as text.
								PscItem[] items = new PscItem[pscRs.recordCount()];
								
								for (int n = 0; n < pscRs.recordCount(); n++) {
									qty = pscRs.getRecord(n).getField("D_RO_RealQty").getInt();
									
									String prodClsCode = pscRs.getRecord(n).getField("D_RO_ProductCode").getString(); 
									String colorCode = pscRs.getRecord(n).getField("D_RO_ColorCode").getString();
									String specCode = pscRs.getRecord(n).getField("D_RO_SizeCode").getString();
									
									PscItem item = new PscItem(prodClsCode, colorCode, specCode, String.valueOf(qty));
									items[n] = item;
								}
								
								psc.setItem(items);
								
								// Tries first with the check step. If that fails, synchronize has
								// already rolled back and reported, and a second attempt stops
								// after confirm. Only when both fail is the error logged and the
								// group left in staging.
								try {
									psc.setCheck(1);
									if (!pscSync.synchronize(psc, errMsg)){
										psc.setCheck(0);
										if (!pscSync.synchronize(psc, errMsg)){
											ShareSync.regErrorLog(new Exception(errMsg.value), 
													System.getProperty("user.dir") + "/log/" + date + "_PscSyncError.log");
											continue;
										}
									}									
									// Each successfully synchronized Psc is passed to
									// LoggerManager.
									LoggerManager.log("Psc", psc);
									
								} catch (Throwable e) {
									// Any other throwable from one group is logged, and the loop
									// moves on to the next group.
									ExceptionFormat.format(e, errMsg);
									ShareSync.regErrorLog(new Exception(errMsg.value),
											System.getProperty("user.dir") + "/log/" + date + "_PscSyncError.log");	
									continue;
								}
							}
						}
					}
				}
			}
			
			// Returns true even when some groups failed; those failures appear only in the error
			// log files.
			st.close();
			return true;
		} catch (Throwable e) {
			// Failures outside the per-group handling, such as the config read or the log queries,
			// end the whole run with false.
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
}
