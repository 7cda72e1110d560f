package com.jalratro.crosslink.victor.interfacemonitor.waiter;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.retail.document.homeintf.SellerGroupHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.EntityMonoEditable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.homeintf.SysInformationHome;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {
	
	private List<HashMap<String, Object> > getRlbSellers(Object key) throws Exception {
		List<HashMap<String, Object> > sellerList = new ArrayList<HashMap<String, Object> >();

		BigDecimal _ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		
		VariantHolder<Object> _data = new VariantHolder<Object>();
		VariantHolder<String> _errMsg = new VariantHolder<String>();
		_data.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet() };
		RetailBillHome retailBillHome = (RetailBillHome)WaiterFactory.getWaiter(RetailBillHome.class);
		if (!retailBillHome.get(key, _data, _errMsg)) {  
			throw new Exception((String) _errMsg.value);
		}  
		RecordSet ds = ((RecordSet[]) _data.value)[0];
		RecordSet dtlDs = ((RecordSet[]) _data.value)[1];
		RecordSet slrDs = ((RecordSet[]) _data.value)[4];
		
		BigDecimal shopId = (BigDecimal) ((Object[])key)[0];
		BigDecimal unitId = ds.getRecord(0).getField("UNIT_ID").getNumber();
		BigDecimal sellerId = dtlDs.getRecord(0).getField("SELLER_ID").getNumber();
		
	    if (sellerId == null || sellerId.compareTo(BigDecimal.ZERO) == 0) {
	    	WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", _ownerId);
	    	return sellerList;
	    }
	    
	    SysPersonnelHome prsnl = (SysPersonnelHome) WaiterFactory.getWaiter(SysPersonnelHome.class);
	    VariantHolder<Object> prsnlData = new VariantHolder<Object>();
        prsnlData.value = new TransientRecordSet();
	    
	    // seller groups are read under the bill's unit; the original owner is restored at the end
	    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",  unitId);
	    SellerGroupHome sg = (SellerGroupHome) WaiterFactory.getWaiter(SellerGroupHome.class);
        VariantHolder<Object> sgData = new VariantHolder<Object>();
        sgData.value = new TransientRecordSet();
        HashMap<String, Object> filter = new HashMap<String, Object>();
	    ConditionTree filterTree = new ConditionTree();
		filterTree.setRoot(new ConditionJointNode("AND"));
		ConditionLeafNode node = new ConditionLeafNode("SHOP_ID", 1, "=");
		node.setNumber(shopId);
		filterTree.addChildLast(filterTree.getRoot(), node);
		filter.put("filter", filterTree); 
	    if(!sg.list(filter, sgData, _errMsg)){
			throw new Exception((String) _errMsg.value);
		}
	    RecordSet sgRecordSet = (RecordSet) sgData.value;
	    
	    int index = sgRecordSet.locate(0, "SG_ID", sellerId, 0);
	    
	    if(index>=0){
		    _data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet()};
		    Object sgKey = new Object[]{shopId,sellerId};
		    if (!sg.get(sgKey, _data, _errMsg)) {  
				throw new Exception((String) _errMsg.value);
			}
		    RecordSet dtlRs = ((RecordSet[]) _data.value)[1];
		    if(dtlRs.recordCount()>0){
		    	for(int i=0;i<dtlRs.recordCount();i++){
		    		HashMap<String, Object> sellerMap = new HashMap<String, Object>();
		    		sellerMap.put("sellerCode", dtlRs.getRecord(i).getField("EMPL_NUM").getString());
		    		sellerMap.put("weight", dtlRs.getRecord(i).getField("WEIGHT").getNumber());
		    		sellerList.add(sellerMap);
		    	}
		    }else if(slrDs.recordCount()>0){
		    	for(int i=0;i<slrDs.recordCount();i++){
		    		BigDecimal slrId = slrDs.getRecord(i).getField("SELLER_ID").getNumber();
		    		BigDecimal weight = slrDs.getRecord(i).getField("WEIGHT").getNumber();
		    		HashMap<String, Object> sellerMap = new HashMap<String, Object>();
		    		sellerMap.put("sellerCode", prsnl.getCode(slrId));
		    		sellerMap.put("weight", weight);
		    		sellerList.add(sellerMap);
		    	}
		    }
	    }else{
	    	HashMap<String, Object> sellerMap = new HashMap<String, Object>();
    		sellerMap.put("sellerCode", prsnl.getCode(sellerId));
    		sellerMap.put("weight", BigDecimal.ONE);
    		sellerList.add(sellerMap);
	    }
	    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", _ownerId);
		return sellerList;
	}
	
	private void regCustSynStatus(Object key,HashMap<String, Object> option) throws Exception{
	    
        try{
        	
        	NamedStatement st = new NamedStatement(TxUnit.getConnection());
	        BigDecimal custId = (BigDecimal) ((Object[])key)[0];
	    	BigDecimal custOwnerId =  (BigDecimal) ((Object[])key)[1];

    		String synFlag = (String) option.get("SYN_FLAG");
    		String synMsg = (String) option.get("SYN_MSG");
    		synMsg = synMsg!=null && synMsg.trim().length() > 250 ? synMsg.substring(0,200) : synMsg;
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	    	SysInformationHome sysInformation = (SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();

	    	// each attribute is updated, and inserted when no row exists yet
	    	String updateSql1 = "UPDATE CUST_ATTR SET ATTR_VAL=:SYN_FLAG WHERE CUST_ID=:CUST_ID AND OWNER_ID=:OWNER_ID "
	    			+ "AND ATTR_TYPE='SYN_FLAG'";
	    	String updateSql2 = "UPDATE CUST_ATTR SET ATTR_VAL=:SYN_MSG WHERE CUST_ID=:CUST_ID AND OWNER_ID=:OWNER_ID "
	    			+ "AND ATTR_TYPE='SYN_MSG'";
	    	String updateSql3 = "UPDATE CUST_ATTR SET ATTR_VAL=:SYN_TIME WHERE CUST_ID=:CUST_ID AND OWNER_ID=:OWNER_ID "
	    			+ "AND ATTR_TYPE='SYN_TIME'";
	    	
	    	String insertSql = "INSERT INTO CUST_ATTR (CUST_ID,OWNER_ID,ATTR_TYPE,ATTR_VAL) "
	    			+ "VALUES (:CUST_ID, :OWNER_ID, :ATTR_TYPE, :ATTR_VAL)";
	    	st.prepare(updateSql1);
	    	st.setBigDecimal("CUST_ID", custId);
	    	st.setBigDecimal("OWNER_ID", custOwnerId);
	    	st.setString("SYN_FLAG", synFlag);
	    	if(st.executeUpdate() ==0 ){
	    		st.prepare(insertSql);
		    	st.setBigDecimal("CUST_ID", custId);
		    	st.setBigDecimal("OWNER_ID", custOwnerId);
		    	st.setString("ATTR_TYPE", "SYN_FLAG");
		    	st.setString("ATTR_VAL", synFlag);
		    	st.executeUpdate();
	    	} 
	    	
	    	st.prepare(updateSql2);
	    	st.setBigDecimal("CUST_ID", custId);
	    	st.setBigDecimal("OWNER_ID", custOwnerId);
	    	st.setString("SYN_MSG", synMsg);
	    	if(st.executeUpdate() ==0 ){
	    		st.prepare(insertSql);
		    	st.setBigDecimal("CUST_ID", custId);
		    	st.setBigDecimal("OWNER_ID", custOwnerId);
		    	st.setString("ATTR_TYPE", "SYN_MSG");
		    	st.setString("ATTR_VAL", synMsg);
		    	st.executeUpdate();
	    	} 

	    	st.prepare(updateSql3);
	    	st.setBigDecimal("CUST_ID", custId);
	    	st.setBigDecimal("OWNER_ID", custOwnerId);
	    	st.setString("SYN_TIME", sdf.format(now.getTime()));
	    	if(st.executeUpdate() ==0 ){
	    		st.prepare(insertSql);
		    	st.setBigDecimal("CUST_ID", custId);
		    	st.setBigDecimal("OWNER_ID", custOwnerId);
		    	st.setString("ATTR_TYPE", "SYN_TIME");
		    	st.setString("ATTR_VAL", sdf.format(now.getTime()));
		    	st.executeUpdate();
	    	} 
	    	
	    	st.close();
	    	
        }catch(Exception e){
        	throw new Exception(e.getMessage());
        }
    }

	@Override
	public boolean modify(String ClazzName, Object key, Object data,
			VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			EntityMonoEditable clazz = (EntityMonoEditable) WaiterFactory.getWaiter(Class.forName(ClazzName));
			if (!clazz.modify(key, data, newKey, dataBackfill, errMsg)) {
				throw new Exception((String) errMsg.value);
			}
			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean add(String ClazzName, Object key, Object data,
			VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
			VariantHolder<String> errMsg) throws RemoteException {
		try { 
			EntityMonoEditable clazz = (EntityMonoEditable) WaiterFactory.getWaiter(Class.forName(ClazzName));
			if (!clazz.add(key, data, newKey, dataBackfill, errMsg)) {
				throw new Exception((String) errMsg.value);
			}
			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
}
