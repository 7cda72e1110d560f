/*
 * Registers a goods receipt note as a pending interface task, and sends it at once when its
 * process ID is in the configured auto-execute list. run passes the key to registerTask, which
 * loads the note through GoodsReceiptNoteHome and reads header fields and system parameters. It
 * then returns without registering when the detail set is empty, the source type is RLB, the
 * number starts with CP_, the user code starts with INTF, or the warehouse fails
 * DataHelper.isCpWareh. Otherwise it fills an options map, registers the task, and may send it.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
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
import java.sql.Date;
import java.util.HashMap;

public class ExtCpGrnReceiveWedge implements Wedge{

	@Override
	public Object run(Object key) throws Exception {
		try {
			registerTask(key);
		} catch (Exception e) {
			
			throw new Exception(e.getMessage());
		}
		return true;
	}
	
	/**
	 * 登记收货单接口任务，交换过程配置为自动执行时立即发送
	 * @throws Exception
	 */
	public void registerTask(Object key) throws Exception{
		
		// The key must be an Object[] holding the unit ID as a BigDecimal at index 0 and the
		// document number as a String at index 1. The same array is passed whole to get below.
		BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];        // 收货单位
		String docNum = (String)((Object[]) key)[1];                 // 收货单号
		VariantHolder<String> errMsg = new VariantHolder<>();
		VariantHolder<Object> data = new VariantHolder<>();
		
		// get fills the six empty record sets passed in here. Index 0 is then read as the header
		// and index 1 as the detail lines.
		data.value = new TransientRecordSet[]{
										new TransientRecordSet(),
										new TransientRecordSet(),
										new TransientRecordSet(),
										new TransientRecordSet(),
										new TransientRecordSet(),
										new TransientRecordSet()};
		
		GoodsReceiptNoteHome goodsReceiptNoteHome = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
		
		// get signals failure by returning false and leaving the reason in errMsg, which becomes
		// the exception message.
		if (!goodsReceiptNoteHome.get(key, data, errMsg)) {
			throw new Exception(errMsg.value);
		}
		
		RecordSet ds = ((RecordSet[]) data.value)[0];
		RecordSet dtlDs = ((RecordSet[]) data.value)[1];
		// Only the first header record is read.
		Record rc = ds.getRecord(0);
		
		// 根据收货单表头设置接口信息
		String srcDocType = rc.getField("SRC_DOC_TYPE").getString();         // 供货单类型
		String srcDocNum = rc.getField("SRC_DOC_NUM").getString();           // 供货单号
		BigDecimal srcDocUnitId = rc.getField("SRC_DOC_UNIT_ID").getNumber();// 供货单位
		rc.getField("RCV_MODE").getString();                                 // 收货类型
		BigDecimal warehId = rc.getField("WAREH_ID").getNumber();            // 收货仓库
		BigDecimal delivUnitId = rc.getField("DELIV_UNIT_ID").getNumber();   // 发货单位
		BigDecimal delivWarehId = rc.getField("DELIV_WAREH_ID").getNumber(); // 发送仓库
		
		// A missing or empty detail set ends the method quietly, so run still returns true with no
		// task registered.
		if (dtlDs == null ||dtlDs.recordCount() == 0) {
			return;// 明细为空时不生成接口信息
		}
		
		SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
		SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
		//读取主机单位代码 从而获取主机单位ID
		String hqCode = sysParameterHome.getValue("EXT_HQ_CODE");
		BigDecimal hqId = (hqCode==null || hqCode.trim().length() == 0 ) ?BigDecimal.ONE:sysUnitHome.getId(hqCode);
		String userCode = (String) WaiterFactory.getSession().getContext().getTopic("USER_CODE");//获取当前登陆用户代码
		
		String autoProcessId = sysParameterHome.getValue("EXT_AUTO_EXECUTE_PROCESS_ID");//系统参数读取交换过程ID集合 用分号区隔
		boolean autoExecute = false;//交换过程集合中包含当前过程时自动发送
		String[] processIds = null;
		// For example, a value of 20002;20005 yields two IDs. A null or blank value leaves
		// processIds null, so the auto-send loop below never runs.
		if (autoProcessId != null && autoProcessId.trim().length() > 0) {
			processIds = autoProcessId.split(";");
		}
		
		String exchangeDocType = sysParameterHome.getValue("EXT_INTERFACE_EXCHANGE_DELIV_RCV_TASK_DOC_TYPE");// 读取系统参数获取交换单据类型集合
		String[] exchangeDocTypes = null;
		if (exchangeDocType != null && exchangeDocType.trim().length()>0) {
			exchangeDocTypes = exchangeDocType.split(";");
		}
		boolean exchange = false; // exchangeDocTypes 是否包含 GRN
		
		for (int i = 0; (exchangeDocTypes != null) && (i<exchangeDocTypes.length); i++) {
			String docType = exchangeDocTypes[i];
			if (docType.equalsIgnoreCase("GRN")) {
				exchange = true;
				break;
			}
		}
		
		new NamedStatement(TxUnit.getConnection());
		
		// 来源单据类型为 RLB 不生成接口信息
		if (srcDocType != null && srcDocType.equals("RLB")) {
			return;
		}
		
		// 单号以 CP_ 开头不生成接口信息
		if (docNum != null && docNum.startsWith("CP_")) {
			return;
		}
		
		//提交登陆账户为INTF开头按 不生成接口信息
		if (userCode != null && userCode.startsWith("INTF") ) {
			return;
		}
		
		ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
		HashMap<String,Object> options = new HashMap<String,Object>();
		
		String intfDict = "";	// 接口功能代码
		String processId = ""; // 交换过程ID
		// 单据信息写入接口信息表
		// 单据所属CPWH
		if (DataHelper.isCpWareh(warehId)) {
			intfDict = ExtInterfaceDict.DRP_CP;
			processId = "20002";//收货
		}else {
			return;
		}
		
		options.put("INTF_DICT", intfDict);
		options.put("PROCESS_ID", processId);
		options.put("TASK_DOC_TYPE", "GRN");
		options.put("TASK_DOC_UNIT_ID", unitId);
		options.put("TASK_DOC_NUM", docNum);
		// DOC_DATE is converted to a java.sql.Date through its millisecond value.
		options.put("TASK_DOC_DATE", new Date(rc.getField("DOC_DATE").getDate().getTime()));
		options.put("DELIV_UNIT_ID", delivUnitId);
		options.put("DELIV_WAREH_ID", delivWarehId);
		// For a receipt, the submitting unit is also the receiving unit.
		options.put("RCV_UNIT_ID", unitId);
	    options.put("RCV_WAREH_ID", warehId);
		options.put("TASK_SRC_DOC_TYPE", srcDocType);	// 来源单据类型
		options.put("TASK_SRC_DOC_UNIT_ID", srcDocUnitId);	// 来源单据信息
		options.put("TASK_SRC_DOC_NUM", srcDocNum);
		options.put("TTL_QTY", rc.getField("TTL_QTY").getNumber());// 总数量
		options.put("TTL_VAL", rc.getField("TTL_VAL").getNumber());// 总金额
		// A new task starts in pending status, with every handled field and related-document field
		// explicitly null.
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
		
		// The key holds the interface code, process ID, document type GRN, unit ID and document
		// number. send uses the same key.
		Object[] taskKey = new Object[] { intfDict, processId, "GRN", unitId, docNum };
		if (!extInterfaceDocTaskHome.register(taskKey, options, errMsg)) {
			throw new Exception(errMsg.value);
		}
		
		// 自动执行
		for (int i = 0; (processIds != null) && (i<processIds.length); i++) {
			String process = processIds[i];
			if (process.equalsIgnoreCase(processId)) {
				autoExecute = true;
				break;
			}
		}
		
		if (autoExecute) {
			// send runs only after register succeeds. A send failure throws after the task already
			// exists.
			if (!extInterfaceDocTaskHome.send(taskKey, errMsg))
				throw new Exception(errMsg.value);
		}
		
	}

}
