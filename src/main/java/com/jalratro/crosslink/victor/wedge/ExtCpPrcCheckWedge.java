/*
 * Registers a purchase return contract as a pending PRC interface task, and sends it immediately
 * when its process ID is configured for auto-execution. registerTask loads the contract through
 * PurchaseReturnContractHome and maps the vendee as the delivering side and the vender as the
 * receiving side. It skips registration for an empty detail set, a submitting unit equal to the
 * head-office unit, a CP_ number, an INTF user, or a delivering warehouse that fails isCpWareh.
 * Otherwise it registers under a five-part key and optionally calls send.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class ExtCpPrcCheckWedge implements Wedge {
/**
 * The bundle name is this class's package plus .Res, loaded once when the class initialises. A
 * missing bundle makes class initialisation fail.
 */
public static ResourceBundle res = ResourceBundle.getBundle(ExtCpPrcCheckWedge.class.getPackage().getName() + ".Res");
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
	 * 登记采购退货单接口任务，交换过程配置为自动执行时立即发送
	 * @throws Exception
	 */
	public void registerTask(Object key) throws Exception{
		
		BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];        // 提交单位
		String docNum = (String)((Object[]) key)[1];                 // 提交单号
		VariantHolder<String> errMsg = new VariantHolder<>();
		VariantHolder<Object> data = new VariantHolder<>();
		
		// Eight empty record sets are passed for get to fill. Only index 0 (header) and index 1
		// (details) are read.
		data.value = new TransientRecordSet[]{
										new TransientRecordSet(),
										new TransientRecordSet(),
										new TransientRecordSet(),
										new TransientRecordSet(),
										new TransientRecordSet(),
										new TransientRecordSet(),
										new TransientRecordSet(),
										new TransientRecordSet()};
		
		PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
		
		if (!purchaseReturnContractHome.get(key, data, errMsg)) {
			throw new Exception(errMsg.value);
		}
		
		RecordSet rs = ((RecordSet[]) data.value)[0];
		RecordSet dtlDs = ((RecordSet[]) data.value)[1];
		Record rc = rs.getRecord(0);
		
		// 根据采购退货单表头设置接口信息
		BigDecimal rcvUnitId = rc.getField("VENDER_ID").getNumber();         // 收货单位
		BigDecimal rcvWarehId = rc.getField("VDR_WAREH_ID").getNumber();     // 收货仓库
		BigDecimal delivUnitId = rc.getField("VENDEE_ID").getNumber();       // 发货单位
		BigDecimal delivWarehId = rc.getField("VDE_WAREH_ID").getNumber();   // 发送仓库
		
		// An empty or missing detail set returns without a task and without an error.
		if (dtlDs == null ||dtlDs.recordCount() == 0) {
			return;// 明细为空时不生成接口信息
		}
		
		SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
		SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
		//读取主机单位代码 从而获取主机单位ID
		String hqCode = sysParameterHome.getValue("EXT_HQ_CODE");
		// A blank or absent EXT_HQ_CODE makes the head-office ID BigDecimal.ONE. Otherwise the
		// code is resolved through SysUnitHome.
		BigDecimal hqId = (hqCode==null || hqCode.trim().length() == 0 ) ?BigDecimal.ONE:sysUnitHome.getId(hqCode);
		String userCode = (String) WaiterFactory.getSession().getContext().getTopic("USER_CODE");//获取当前登陆用户代码
		
		String autoProcessId = sysParameterHome.getValue("EXT_AUTO_EXECUTE_PROCESS_ID");//系统参数读取交换过程ID集合 用分号区隔
		boolean autoExecute = false;//交换过程集合中包含当前过程时自动发送
		String[] processIds = null;
		if (autoProcessId != null && autoProcessId.trim().length() > 0) {
			processIds = autoProcessId.split(";");
		}
		
		// BigDecimal.equals also compares scale, so a unit ID of 1.0 does not equal ONE. Only an
		// exact match with the head-office ID stops registration here.
		if (unitId.equals(hqId)) {  // 获取主机单位信息 不是主机单位生成接口信息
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
		if (DataHelper.isCpWareh(delivWarehId)) {
			intfDict = ExtInterfaceDict.DRP_CP;
			processId = "20005";
		}else {
			return;
		}
		
		options.put("INTF_DICT", intfDict);
		options.put("PROCESS_ID", processId);
		options.put("TASK_DOC_TYPE", "PRC");
		options.put("TASK_DOC_UNIT_ID", unitId);
		options.put("TASK_DOC_NUM", docNum);
		options.put("TASK_DOC_DATE", new Date(rc.getField("DOC_DATE").getDate().getTime()));
		options.put("DELIV_UNIT_ID", delivUnitId);
		options.put("DELIV_WAREH_ID", delivWarehId);
		options.put("RCV_UNIT_ID", rcvUnitId);
	    options.put("RCV_WAREH_ID", rcvWarehId);
		// A purchase return records no source document, so all three source fields are stored as
		// null.
		options.put("TASK_SRC_DOC_TYPE", null);	// 来源单据类型
		options.put("TASK_SRC_DOC_UNIT_ID", null);	// 来源单据信息
		options.put("TASK_SRC_DOC_NUM", null);
		options.put("TTL_QTY", rc.getField("TTL_QTY").getNumber());// 总数量
		options.put("TTL_VAL", rc.getField("TTL_VAL").getNumber());// 总金额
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
		
		// The same key identifies the task for register and for send. Its third part is PRC.
		Object[] taskKey = new Object[] { intfDict, processId, "PRC", unitId, docNum };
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
			// A send failure throws after the task has already been registered.
			if (!extInterfaceDocTaskHome.send(taskKey, errMsg))
				throw new Exception(errMsg.value);
		}
		
	}

}
