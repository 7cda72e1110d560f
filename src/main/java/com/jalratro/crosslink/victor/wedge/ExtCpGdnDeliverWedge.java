/*
 * Wedge that, given a goods delivery note key, may register an interface document task for it and
 * optionally send that task at once. registerTask loads the note through GoodsDeliveryNoteHome,
 * reads header fields and system parameters, and stops early for RLB-sourced notes, CP_ note
 * numbers and INTF user codes. Only notes shipped from a CP warehouse are registered with
 * ExtInterfaceDocTaskHome; the task is sent immediately when its process id is listed in
 * EXT_AUTO_EXECUTE_PROCESS_ID.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

public class ExtCpGdnDeliverWedge implements Wedge{
	public static ResourceBundle res = ResourceBundle.getBundle(ExtCpGdnDeliverWedge.class.getPackage().getName()+".Res");
	@Override
	public Object run(Object value) throws Exception {					
		try {			
			this.registerTask(value);
			return true;
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
	}
	
	public void registerTask(Object key) throws Exception{
		// The key must be an Object[] whose first element is the unit id (BigDecimal) and second
		// the note number (String); the same array is passed unchanged to the note lookup.
		BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
		String docNum = (String) ((Object[]) key)[1];
			
		VariantHolder<String> errMsg = new VariantHolder<String>();

		VariantHolder<Object> data = new VariantHolder<Object>();
		// Six empty record sets are supplied for get to fill; only the first one is read below.
		data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };
		GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory
					.getWaiter(GoodsDeliveryNoteHome.class);
			
		if (!goodsDeliveryNoteHome.get(key, data, errMsg)) {
			throw new Exception(errMsg.value);
		}

		RecordSet ds = ((RecordSet[]) data.value)[0];
		RecordSet dtlDs = ((RecordSet[]) data.value)[0];
			
		// Assumes the header set holds at least one record; the source document, warehouses and
		// receiving unit are taken from it.
		Record rc = ds.getRecord(0);
			
		String srcDocType = rc.getField("SRC_DOC_TYPE").getString();
		String srcDocNum = rc.getField("SRC_DOC_NUM").getString();
		BigDecimal srcDocUnitId = rc.getField("SRC_DOC_UNIT_ID").getNumber();
		rc.getField("DELIV_MODE").getString();
		BigDecimal warehId = rc.getField("WAREH_ID").getNumber();
		BigDecimal rcvUnitId = rc.getField("RCV_UNIT_ID").getNumber();
		BigDecimal rcvWarehId = rc.getField("RCV_WAREH_ID").getNumber();
			
		// An empty or missing detail set ends the method without registering anything.
		if(dtlDs == null || dtlDs.recordCount() == 0) return;
			
		SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
		SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
			
		String hqCode = sysParameterHome.getValue("EXT_HQ_CODE");
		BigDecimal hqId = (hqCode != null && hqCode.trim().length() > 0)?sysUnitHome.getId(hqCode):BigDecimal.ONE;
			
		String userCode = (String)WaiterFactory.getSession().getContext().getTopic("USER_CODE");
		String autoProcessId = sysParameterHome.getValue("EXT_AUTO_EXECUTE_PROCESS_ID");
		boolean autoExecute = false;
		String [] processIds = null;
		// EXT_AUTO_EXECUTE_PROCESS_ID is a semicolon-separated list, e.g. "20001;20012" gives two
		// ids; a blank or null value leaves processIds null, so no task is auto-sent.
		if(autoProcessId != null && autoProcessId.trim().length() > 0){
			processIds = autoProcessId.split(";");
		}
			
		String exchangeDocType = sysParameterHome.getValue("EXT_INTERFACE_EXCHANGE_DELIV_RCV_TASK_DOC_TYPE");
		String [] exchangeDocTypes = null;
		if(exchangeDocType != null && exchangeDocType.trim().length() > 0){
			exchangeDocTypes = exchangeDocType.split(";");
		}
		boolean exchange = false;
		for(int i = 0 ; exchangeDocTypes != null && i < exchangeDocTypes.length ; i ++){
			String docType = exchangeDocTypes[i];
			if(docType.equalsIgnoreCase("GDN")){
				exchange = true;
				break;
			}
		}
		new NamedStatement(TxUnit
				.getConnection());

		if (srcDocType != null && srcDocType.equals("RLB")) {
			return;
		}

		if (docNum != null && docNum.startsWith("CP_")) {
			return;
		}
		
		// Notes created by interface users are not registered again
		if (userCode != null && userCode.startsWith("INTF")) {
			return;
		}
		
		ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
		HashMap <String,Object> options = new HashMap <String,Object>();
		
		String intfDict="";
		String processId="";
		if(DataHelper.isCpWareh(warehId)){
			intfDict = ExtInterfaceDict.DRP_CP;
			
			// Process id 20012 is used for SAN or STT source documents and 20001 for all others;
			// the chosen id also decides auto-sending below.
			if("SAN".equals(srcDocType)|| "STT".equals(srcDocType)){
				processId = "20012";
			}
			else{
				processId = "20001";
			}

			options.put("INTF_DICT", intfDict);
			options.put("PROCESS_ID", processId);
			options.put("TASK_DOC_TYPE", "GDN");
			options.put("TASK_DOC_UNIT_ID", unitId);
			options.put("TASK_DOC_NUM", docNum);
			options.put("TASK_DOC_DATE", new java.sql.Date(rc.getField("DOC_DATE").getDate().getTime()));
			options.put("DELIV_UNIT_ID", unitId);
			options.put("DELIV_WAREH_ID", warehId);
			options.put("RCV_UNIT_ID", rcvUnitId);
			options.put("RCV_WAREH_ID", rcvWarehId);
			options.put("TASK_SRC_DOC_TYPE", srcDocType);
			options.put("TASK_SRC_DOC_UNIT_ID", srcDocUnitId);
			options.put("TASK_SRC_DOC_NUM", srcDocNum);
			options.put("TTL_QTY", rc.getField("TTL_QTY").getNumber());
			options.put("TTL_VAL", rc.getField("TTL_VAL").getNumber());
			// New tasks start as pending, with no handling time, log or related document; those
			// fields are left for later processing.
			options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
			options.put("HANDLED_TIME", null);
			options.put("HANDLED_LOG", null);
			options.put("REL_DOC_TYPE", null);
			options.put("REL_DOC_UNIT_ID", null);
			options.put("REL_DOC_NUM", null);
			options.put("REL_SRC_DOC_TYPE", null);
			options.put("REL_SRC_DOC_UNIT_ID", null);
			options.put("REL_SRC_DOC_NUM", null);
			options.put("REMARKS", rc.getField("REMARKS").getString());

			
			// The task key order is interface dictionary, process id, document type GDN, unit id,
			// note number; the same order is rebuilt from INTF_DICT to TASK_DOC_NUM when error
			// tasks are reset.
			Object[] taskKey = new Object[]{intfDict,processId,"GDN",unitId,docNum};
			
			// A false register result is raised with its errMsg, so the wedge caller sees the
			// failure and no send is attempted.
			if(!extInterfaceDocTaskHome.register(taskKey, options, errMsg)){
				throw new Exception(errMsg.value);
			}			
			// Case-insensitive match of the chosen process id against the configured list; e.g.
			// with the list "20012", a task for process 20001 is only registered, not sent.
			for(int i = 0 ; processIds != null && i < processIds.length ; i++){
				String process = processIds[i];
				if(process.equalsIgnoreCase(processId)){
					autoExecute = true;
					break;
				}
			}
			if(autoExecute){
				if(!extInterfaceDocTaskHome.send(taskKey, errMsg)){
					throw new Exception(errMsg.value);
				}
			}
		}
	}	
}
