/*
 * Runs one pass of a job that sends pending external interface documents. execute turns the job
 * options into bound, filter and row-limit entries for listSendTask. It then grants a passkey,
 * registers USER_ID 1 in the session context, and calls send for each returned task record,
 * logging failed sends through registerImplTimes. The finally block restores the passkey state and
 * clears USER_ID before the method returns true, or false with the exception text in errMsg.
 */
package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskSendJobHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.HashMap;

public class ExtInterfaceDocTaskSendJobWaiter implements ExtInterfaceDocTaskSendJobHome {

	@Override
	public boolean execute(Object options, VariantHolder<String> errMsg) {
		try {
			
			// Retrieve job options and parse it
			HashMap<String, Object> opt = (HashMap<String, Object>) options;
			// options must be a HashMap; any other type throws ClassCastException here, and the
			// outer catch reports it in errMsg.
			String subTaskId = (String) opt.get("SUB_TASK_ID");
			String filter = (String)opt.get("FILTER");
            int maxRows = 0;
            if (opt.containsKey("MAX_ROWS")) {
            	maxRows = (Integer) opt
                .get("MAX_ROWS");
            }
			
			// Prepare bound filter
			HashMap<String, Object> taskFilter = new HashMap<String, Object>();
			ConditionTree boundTree = new ConditionTree();
			boundTree.setRoot(new ConditionJointNode("AND"));
            if (subTaskId != null && subTaskId.length() > 0) {
            	int pos;
            	// With "0@3", a TASK_DOC_NUM ending "0120" matches because 120 mod 3 is 0. Jobs
            	// sharing the same total with ids 0 to total-1 split the tasks, since each number
            	// has exactly one remainder.
            	if ((pos = subTaskId.indexOf((int) '@')) >= 0) {
            		int id = Integer.parseInt(subTaskId.substring(0, pos));
            		int total = Integer.parseInt(subTaskId.substring(pos + 1));
					ConditionLeafNode node = new ConditionLeafNode(
							Integer.toString(id), 101, "=");
					node.setExpression("$MOD$($STRTONUMBER$($RIGHT$(TASK_DOC_NUM, 4)), " + total + ")");
					boundTree.addChildLast(boundTree.getRoot(), node);
            	}
            }
			// The tree is added as "bound" only if it is non-empty after shear, so a missing or
			// '@'-less SUB_TASK_ID leaves the key out.
			boundTree.shear();
			if (!boundTree.isEmpty()) {
                taskFilter.put("bound", boundTree);
            }
			
			// Prepare user filter
			if (filter != null && filter.length() > 0) {
				ConditionTree filterTree = new ConditionTree();
				filterTree.setRoot(new ConditionJointNode("AND"));
				// "FIELD_A=X;FIELD_B=Y,Z" yields FIELD_A = 'X' AND FIELD_B IN ('Y','Z'). Field
				// names are trimmed and uppercased, and values are trimmed.
				String[] fieldParam = filter.split(";");
				for (int i = 0; fieldParam != null && fieldParam.length > 0 && i < fieldParam.length; i++) {
					String fieldExpress = fieldParam[i];
					// An entry lacking "=" makes express[1] throw ArrayIndexOutOfBoundsException,
					// so one malformed entry fails the whole run.
					String[] express = fieldExpress.split("=");
					String fieldName = express[0];
					String fieldVal = express[1];
					String[] multyVal = fieldVal.split(",");
					if (multyVal != null && multyVal.length > 1) {
						ConditionLeafNode node = new ConditionLeafNode(fieldName.trim().toUpperCase(), 22, "IN");
						String[] values = new String[multyVal.length];
						for (int j = 0; j < multyVal.length; j++) {
							values[j] = multyVal[j] != null ? multyVal[j].trim() : null;
						}
						node.setStringList(values);
						filterTree.addChildLast(filterTree.getRoot(), node);
					} else {
						ConditionLeafNode node = new ConditionLeafNode(fieldName.trim().toUpperCase(), 22, "=");
						node.setString(fieldVal != null ? fieldVal.trim() : null);
						filterTree.addChildLast(filterTree.getRoot(), node);
					}
				}
				
				taskFilter.put("filter", filterTree);
			}
			// A zero or negative MAX_ROWS adds no "maxRows" key, which leaves the row count up to
			// listSendTask.
			if (maxRows > 0) {
                taskFilter.put("maxRows", maxRows);
            }
			
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Captured before grantPasskey so that a passkey held by the caller survives the
			// finally block.
			boolean hasPasskey = sysUserPa.hasPasskey();
			try {
				// 授权
				sysUserPa.grantPasskey();
				ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
				// 获取待处理任务列表
				VariantHolder<Object> list = new VariantHolder<Object>();
				list.value = new TransientRecordSet();
				// A false return carries its reason in errMsg, and it is rethrown so the catch
				// block formats it before false is returned.
				if (!scalerInterfaceDocTaskHome.listSendTask(taskFilter, list, errMsg)) {
					throw new Exception(errMsg.value);
				}
				RecordSet taskRs = (RecordSet) list.value;
				//注册此线程的USER_ID为1
				WaiterFactory.getSession().getContext()
							.registerTopic("USER_ID", BigDecimal.ONE);
				for (int i = 0; i < taskRs.recordCount(); i++) {
					Record rc = taskRs.getRecord(i);
					Object taskKey = new Object[] { 
							(Object) rc.getField("INTF_DICT").getString(),
	                        (Object) rc.getField("PROCESS_ID").getString(),
	                        (Object) rc.getField("TASK_DOC_TYPE").getString(),
	                        (Object) rc.getField("TASK_DOC_UNIT_ID").getNumber(),
	                        (Object) rc.getField("TASK_DOC_NUM").getString() };
					// 处理文档
					if (!scalerInterfaceDocTaskHome.send(taskKey, errMsg)) {
						//更新接口任务接口处理次数
		                String handledLog = errMsg.value;
		                if (!scalerInterfaceDocTaskHome.registerImplTimes(
		                        taskKey, handledLog, errMsg)) {
		                    // Reached only when recording the failure also fails; the message
		                    // names the document type caption and TASK_DOC_NUM, and the exception
		                    // ends the loop for all remaining records.
		                    errMsg.value = DataModel.getDefault().getCaption(
		                            rc.getField("TASK_DOC_TYPE").getString())
		                            .concat("[" + rc.getField("TASK_DOC_NUM").getString() + "]\t")
		                            .concat(errMsg.value);
		                    throw new Exception(errMsg.value);
		                }
					}
				}
			} finally {
				// 释放权限
				if (!hasPasskey) {
					// Revoked only when this method granted it, which leaves the caller's earlier
					// authorization in place.
					sysUserPa.revokePasskey();
				}
				WaiterFactory.getSession().getContext()
						.registerTopic("USER_ID", null);
			}
			// Reached after every record is handled; failed sends whose attempts were recorded
			// still give true.
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
		}
		return false;
	}

}
