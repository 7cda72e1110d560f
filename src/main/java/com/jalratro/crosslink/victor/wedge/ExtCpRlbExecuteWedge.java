/*
 * Runs an external wedge on a retail bill key, then queues that bill as an RLB interface task. run
 * creates the class named by the string through reflection and passes it the same key before
 * calling registerTask, so if the loaded wedge fails, nothing is registered. registerTask reads
 * the bill header through RetailBillHome and skips bills whose number starts with CP_ or sessions
 * whose user code starts with INTF. Otherwise it registers a pending task under process 20006 and
 * sends it at once when the EXT_AUTO_EXECUTE_PROCESS_ID parameter lists that process.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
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
import java.util.Map;
import java.util.ResourceBundle;

public class ExtCpRlbExecuteWedge implements Wedge {
	/**
	 * Loaded when the class is initialised, from the Res bundle of this package; getBundle throws
	 * MissingResourceException if that bundle is absent.
	 */
	public static ResourceBundle res = ResourceBundle
			.getBundle(ExtCpRlbExecuteWedge.class.getPackage().getName()
					+ ".Res");

	@Override
	public Object run(Object value) throws Exception {
		try {
			// The class is resolved by name at run time and needs a public no-argument
			// constructor, or these calls throw and no task is registered.
			Class<?> sapPayWedge = Class.forName("com.taldevo.crosslink.wedge.RlbExecuteWedge");
			Wedge wedge = (Wedge) sapPayWedge.newInstance();
			wedge.run(value);
					
			registerTask(value);
		} catch (Exception ex) {
			// Only the message survives the rethrow; the original exception type and stack trace
			// are lost.
			throw new Exception(ex.getMessage());
		}
		return true;
	}

	public void registerTask(Object key) throws Exception {
		// Key layout: unit id at index 0 and document number at index 1; the whole array is also
		// passed to RetailBillHome.get.
		BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
		String docNum = (String) ((Object[]) key)[1];
		VariantHolder<String> errMsg = new VariantHolder<String>();
		VariantHolder<Object> data = new VariantHolder<Object>();
		// Seven empty record sets are supplied for get to fill; only index 0, the bill header, is
		// read.
		data.value = new RecordSet[] { new TransientRecordSet(),
				new TransientRecordSet(), new TransientRecordSet(),
				new TransientRecordSet(), new TransientRecordSet(),
				new TransientRecordSet(), new TransientRecordSet() };

		RetailBillHome retailBillHome = WaiterFactory
				.getWaiter(RetailBillHome.class);
		if (!retailBillHome.get(key, data, errMsg)) {
			throw new Exception(errMsg.value);
		}

		RecordSet ds = ((RecordSet[]) data.value)[0];
		Record rc = ds.getRecord(0);

		String srcDocType = null;
		String srcDocNum = null;
		BigDecimal srcDocUnitId = null;

		BigDecimal delivWarehId = rc.getField("SHOP_ID").getNumber();

		BigDecimal rcvUnitId = null;
		BigDecimal rcvWarehId = null;

		SysParameterHome sysParameterHome = WaiterFactory
				.getWaiter(SysParameterHome.class);
		SysUnitHome sysUnitHome = WaiterFactory
				.getWaiter(SysUnitHome.class);

		String hqCode = sysParameterHome.getValue("EXT_HQ_CODE");
		// A missing or blank EXT_HQ_CODE gives id 1; otherwise the code is looked up as a unit.
		BigDecimal hqId = (hqCode == null || hqCode.trim().length() <= 0) ? BigDecimal.ONE
				: sysUnitHome.getId(hqCode);
		
		String userCode = (String) WaiterFactory.getSession().getContext()
				.getTopic("USER_CODE");
		
		String autoProcessId = sysParameterHome
				.getValue("EXT_AUTO_EXECUTE_PROCESS_ID");
		boolean autoExecute = false;
		String[] processIds = null;
		if (autoProcessId != null && autoProcessId.trim().length() > 0) {
			processIds = autoProcessId.split(";");
		}
		
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		
		// These exits come after the bill lookup, so a failed get still throws for CP_ documents
		// and INTF users.
		if(docNum.startsWith("CP_")) {
			return;
		}
		
		if (userCode != null && userCode.startsWith("INTF")) {
			return;
		}
		ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory
				.getWaiter(ExtInterfaceDocTaskHome.class);

		Map<String, Object> options = new HashMap<String, Object>();

		String intfDict = "";
		String processId = "";
		
		intfDict = ExtInterfaceDict.DRP_CP;
		processId = "20006";
		
		options.put("INTF_DICT", intfDict);
		options.put("PROCESS_ID", processId);
		options.put("TASK_DOC_TYPE", "RLB");
		options.put("TASK_DOC_UNIT_ID", unitId);
		options.put("TASK_DOC_NUM", docNum);
		options.put("TASK_DOC_DATE", new java.sql.Date(rc.getField("DOC_DATE")
				.getDate().getTime()));
		// The issuing unit and the bill's shop fill the delivering side; the receiving and source
		// fields stay null.
		options.put("DELIV_UNIT_ID", unitId);
		options.put("DELIV_WAREH_ID", delivWarehId);
		options.put("RCV_UNIT_ID", rcvUnitId);
		options.put("RCV_WAREH_ID", rcvWarehId);
		options.put("TASK_SRC_DOC_TYPE", srcDocType);
		options.put("TASK_SRC_DOC_UNIT_ID", srcDocUnitId);
		options.put("TASK_SRC_DOC_NUM", srcDocNum);
		options.put("TTL_QTY", rc.getField("TTL_QTY").getNumber());
		options.put("TTL_VAL", rc.getField("TTL_VAL").getNumber());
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

		Object[] taskKey = new Object[] { intfDict, processId, "RLB", unitId,
				docNum };
		if (!extInterfaceDocTaskHome.register(taskKey, (HashMap<String, Object>) options, errMsg)) {
			throw new Exception(errMsg.value);
		}
		
		// Matching ignores case but not spaces: "20004;20006" matches 20006, but "20004; 20006"
		// does not, because the split parts keep the leading space.
		for(int i=0;processIds!=null && i<processIds.length;i++) {
			String process = processIds[i];
			if(process.equalsIgnoreCase(processId)) {
				autoExecute = true;
				break;
			}
		}
		// send runs after register has succeeded, so a send failure throws with the task already
		// registered.
		if (autoExecute
			&& !extInterfaceDocTaskHome.send(taskKey, errMsg)) {
			throw new Exception(errMsg.value);
		}
	}
}
