/*
 * Registers an interface exchange task for a delivery task and can send it as well. run reads the
 * delivery task header through GoodsDeliveryTaskHome. It then reads the task document through the
 * home class that DocIntf names for the document type. It stops with true, having done nothing,
 * when the header is missing, when the session user code is null or starts with "SW", or when the
 * document has no detail rows. Otherwise it registers a DRP_SW task, but only if the delivering
 * warehouse passes DataHelper.isSwWareh and the document type is listed in a system parameter. It
 * sends that task only if a second parameter lists its fixed process id.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * 给运送任务注册接口交换任务的过楔子.
 */
@Deprecated
public class ExtWarehDelivTaskRegisterWedge implements Wedge{
	
	@SuppressWarnings("unchecked")
	@Override
	public Object run(Object value) throws Exception {
		
		try {
			
			// value must be an Object[] of at least four items: unit id, task document type, task
			// document unit id and task document number. A shorter array or a wrong element type
			// throws, and the catch at the end rethrows that error.
			BigDecimal unitId = (BigDecimal)((Object[])value)[0];
			String taskDocType = (String)((Object[])value)[1];
			BigDecimal taskDocUnitId = (BigDecimal)((Object[])value)[2];
			String taskDocNum = (String)((Object[])value)[3];
			
			// One holder serves both reads. First it holds a single RecordSet and later an array
			// of four, so the object placed in it before each get is what that call fills.
			VariantHolder<Object> data = new VariantHolder();
			VariantHolder<String> errMsg = new VariantHolder();
			
			GoodsDeliveryTaskHome goodsDeliveryTaskHome =
				WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
			
			data.value = new RecordSet();
			// A false return ends the wedge with true and no error, so a missing delivery task
			// silently registers nothing. errMsg is ignored on this path.
			if (goodsDeliveryTaskHome.get(
					new Object[] {unitId, taskDocType ,taskDocUnitId, taskDocNum}, data, errMsg) == false) {
				return true;
			}
			
			RecordSet warehTaskDs = (RecordSet)data.value;
			// Only record 0 is read, so a successful get must yield at least one row. The
			// receiving side comes from the RCV_ columns, and the delivering side comes from the
			// plain UNIT_ID and WAREH_ID columns.
			BigDecimal rcvUnitId = warehTaskDs.getRecord(0).getField("RCV_UNIT_ID").getNumber();
			BigDecimal rcvWarehId = warehTaskDs.getRecord(0).getField("RCV_WAREH_ID").getNumber();
			
			BigDecimal delivUnitId = warehTaskDs.getRecord(0).getField("UNIT_ID").getNumber();
			BigDecimal delivWarehId = warehTaskDs.getRecord(0).getField("WAREH_ID").getNumber();
			BigDecimal ttlQty = warehTaskDs.getRecord(0).getField("TTL_QTY").getNumber();
			BigDecimal ttlVal = warehTaskDs.getRecord(0).getField("TTL_VAL").getNumber();
			Date docDate = warehTaskDs.getRecord(0).getField("TASK_DOC_DATE").getDate();
			String remarks = warehTaskDs.getRecord(0).getField("REMARKS").getString();
			
			// DocIntf.getHome turns the document type into a class name, which is loaded by
			// reflection. An unknown name throws, and the error surfaces through the catch.
			EntityMonoReadable taskDoc = (EntityMonoReadable)WaiterFactory.getWaiter(
				Class.forName(DocIntf.getHome(taskDocType)));
			
			//获取作业单的明细
			data.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet() };
			// Unlike the header read, a failed document read is an error that carries the home's
			// message.
			if (!taskDoc.get(new Object[]{taskDocUnitId, taskDocNum}, data, errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			// Element 1 of the four sets is taken as the detail rows checked for emptiness below.
			RecordSet taskDtlRs = ((RecordSet[])data.value)[1];
			
			String userCode = (String) WaiterFactory.getSession().getContext().getTopic("USER_CODE");
			// This check runs only after both reads, so users it skips can still get exceptions
			// from those reads.
			if(userCode==null || userCode.startsWith("SW"))
				return true;
			
			if(taskDtlRs == null || taskDtlRs.recordCount() == 0){
				return true;
			}
			
			SysParameterHome sysParameterHome=WaiterFactory.getWaiter(SysParameterHome.class);
			
			//自动执行的交换任务处理过程ID
			String autoProcessId = sysParameterHome.getValue("EXT_AUTO_EXECUTE_PROCESS_ID");
			boolean autoExecute = false;
			String[] processIds = null;
			// A null or blank parameter leaves processIds null. For example, "20013;20014" splits
			// into two entries. Entries are not trimmed, so " 20014" does not equal "20014".
			if(autoProcessId!=null && autoProcessId.trim().length()>0){
				processIds = autoProcessId.split(";");
			}
			
			//交换的业务单据类型
			String exchangeDocType = sysParameterHome.getValue("EXT_INTERFACE_EXCHANGE_DELIV_RCV_TASK_DOC_TYPE");
			String[] exchangeDocTypes = null;
			if(exchangeDocType!=null && exchangeDocType.trim().length()>0){
				exchangeDocTypes = exchangeDocType.split(";");
			}
			// The match ignores case, so a listed "abc" matches type "ABC". A null list leaves
			// exchange false, which means nothing is ever registered.
			boolean exchange = false;
			if (exchangeDocTypes != null) {
				for (String docType : exchangeDocTypes) {
					if (docType.equalsIgnoreCase(taskDocType)) {
						exchange = true;
						break;
					}
				}
			}

			ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome =
				WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
			
			HashMap<String, Object> options = new HashMap<String, Object>();
			String intfDict = "";
			String processId = "";
			
			// Both conditions must hold, and the test uses the delivering warehouse. Otherwise the
			// method falls through to return true.
			if (DataHelper.isSwWareh(delivWarehId) && exchange) {
				
				intfDict = ExtInterfaceDict.DRP_SW;
				// The autoExecute loop compares against this literal, so changing it also changes
				// which list entry triggers sending.
				processId = "20013";
				options.put("INTF_DICT", intfDict);
				options.put("PROCESS_ID", processId);
				options.put("TASK_DOC_TYPE", taskDocType);
				options.put("TASK_DOC_UNIT_ID", taskDocUnitId);
				options.put("TASK_DOC_NUM", taskDocNum);
				// docDate must be non-null here because getTime is called on it.
				options.put("TASK_DOC_DATE", new java.sql.Date(docDate.getTime()));
				options.put("DELIV_UNIT_ID", delivUnitId);
				options.put("DELIV_WAREH_ID", delivWarehId);
				options.put("RCV_UNIT_ID", rcvUnitId);
				options.put("RCV_WAREH_ID", rcvWarehId);
				// Source and related document keys and the handling time and log are sent as
				// explicit nulls, with status PEND, so the new task starts pending and unlinked.
				options.put("TASK_SRC_DOC_TYPE", null);
				options.put("TASK_SRC_DOC_UNIT_ID", null);
				options.put("TASK_SRC_DOC_NUM", null);
				
				options.put("TTL_QTY", ttlQty);
				options.put("TTL_VAL", ttlVal);
				
				options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
				options.put("HANDLED_TIME", null);
				options.put("HANDLED_LOG", null);
				options.put("REL_DOC_TYPE", null);
				options.put("REL_DOC_UNIT_ID", null);
				options.put("REL_DOC_NUM", null);
				options.put("REL_SRC_DOC_TYPE", null);
				options.put("REL_SRC_DOC_UNIT_ID", null);
				options.put("REL_SRC_DOC_NUM", null);
				options.put("REMARKS", remarks);
					
				// The same five-part key goes to both register and send, so send addresses the row
				// that was just registered.
				Object[] taskKey = {intfDict, processId, taskDocType, taskDocUnitId, taskDocNum};
	
				//注册任务
				if (!scalerInterfaceDocTaskHome.register(taskKey, options, errMsg)) {
					// If registration fails, the method throws before any send is attempted.
					throw new Exception(errMsg.value);
				}
				
				if(processIds!=null && processIds.length > 0){
					for(String process : processIds){
						if(process.equalsIgnoreCase(processId)){
							autoExecute = true;
							break;
						}
					}
				}
				
				//发送任务
				if (autoExecute && !scalerInterfaceDocTaskHome.send(taskKey, errMsg)) {
					throw new Exception(errMsg.value);
				}
			}				 
				
			return true;

		} catch (Exception ex) {
			// Only the message is carried into the new Exception. The original type and stack
			// trace are not attached.
			throw new Exception(ex.getMessage());
		}
	}

}
