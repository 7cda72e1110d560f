/*
 * Runs a customer sync job: it builds the same kind of filter map as the send job and hands it to
 * a single syncCustomer call. SUB_TASK_ID "n@total" adds a modulo condition on the last four
 * characters of CUST_CODE, FILTER adds name=value conditions joined by AND, and a MAX_ROWS above
 * zero adds a row limit. The call runs with a granted passkey, which is revoked afterwards only if
 * it was not held before, and USER_ID is cleared in the finally block. Any exception, including a
 * failed sync, yields a formatted errMsg and false.
 */
package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.CustomerSyncJobHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.HashMap;

public class CustomerSyncJobWaiter implements CustomerSyncJobHome {

	@Override
	public boolean execute(Object options, VariantHolder<String> errMsg) {
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> opt = (HashMap<String, Object>)options;			
			String subTaskId = (String)opt.get("SUB_TASK_ID");
			String filter = (String)opt.get("FILTER");
			// A MAX_ROWS key with a null value fails on unboxing, and the catch below reports it.
			int maxRows = opt.containsKey("MAX_ROWS") ? (Integer)opt.get("MAX_ROWS") : 0;
			
			HashMap<String, Object> taskFilter = new HashMap<String, Object>();			
			ConditionTree boundTree = new ConditionTree();
			boundTree.setRoot(new ConditionJointNode("AND"));
			
			// 处理并发任务的子任务分拆，将全部对象分到各个子任务中执行
			// 子任务ID格式为“序号@总数”，按客户编号最后4位对总数取模的结果分配
			if(subTaskId!=null && subTaskId.length()>0) {
				int pos = subTaskId.indexOf('@');
				if(pos>=0) {
					// For "0@3", id is 0, total is 3 and the expression ends in ", 3)".
					// Non-numeric parts throw, and the job returns false.
					int id = Integer.parseInt(subTaskId.substring(0, pos));
					int total = Integer.parseInt(subTaskId.substring(pos+1));
					ConditionLeafNode node = new ConditionLeafNode(Integer.toString(id), 101, "=");
					node.setExpression("$MOD$($STRTONUMBER$($RIGHT$(CUST_CODE, 4)), " + total + ")");
					boundTree.addChildLast(boundTree.getRoot(), node);
				}
			}
			boundTree.shear();
			if(!boundTree.isEmpty()) {
				taskFilter.put("bound", boundTree);
			}
			
			//获取查询条件
			if(filter!=null &&filter.length()>0 ) {
				ConditionTree filterTree = new ConditionTree();
				filterTree.setRoot(new ConditionJointNode("AND"));
				String[] fieldParam = filter.split(";");
				// "CLS=A,B;AREA=X" yields CLS IN (A, B) AND AREA = X. An entry without '=' throws
				// on express[1]. "A," counts as a single value because split drops trailing empty
				// strings.
				for (int i = 0; fieldParam != null && fieldParam.length > 0 && i < fieldParam.length; i++) {
					String fieldExpress = fieldParam[i];
					String[] express = fieldExpress.split("=");
					String fieldName = express[0];
					String fieldVal = express[1];
					
					//多选值拆分
					String[] multyVal = fieldVal.split(",");
					if(multyVal!=null && multyVal.length>1) {
						ConditionLeafNode node = new ConditionLeafNode(fieldName.trim().toUpperCase(), 22, "IN");
						String[] values = new String[multyVal.length];
						for(int j=0;j<multyVal.length;j++) {
							values[j] = multyVal[j]!=null? multyVal[j].trim(): null;
						}
						node.setStringList(values);
						filterTree.addChildLast(filterTree.getRoot(), node);
					} else {
						// 单值按字符串等值条件处理
						ConditionLeafNode node = new ConditionLeafNode(fieldName.trim().toUpperCase(), 22, "=");
						node.setString(fieldVal!=null? fieldVal.trim(): null);
						filterTree.addChildLast(filterTree.getRoot(), node);						
					}
				}
				taskFilter.put("filter", filterTree);
			}
			if(maxRows>0) {
				// 最大处理行数
				taskFilter.put("maxRows", maxRows);
			}
		
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
	
			boolean hasPasskey = sysUserPa.hasPasskey();
			try {
				sysUserPa.grantPasskey();
				
				ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
				
				// A false return is turned into an exception so that the catch below formats it
				// and the job returns false; the finally block still runs first.
				if(!extInterfaceDocTaskHome.syncCustomer(taskFilter, errMsg)) {
					throw new Exception(errMsg.value);
				}
					
				// Registered only after syncCustomer has returned; the finally block clears it
				// again.
				WaiterFactory.getSession().getContext().registerTopic("USER_ID", BigDecimal.ONE);	// 以用户ID 1 执行

			} finally {
				if (!hasPasskey) {
					sysUserPa.revokePasskey();
				}
				WaiterFactory.getSession().getContext().registerTopic("USER_ID", null);	// 运行后清除用户标识
			}
		} catch(Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
		// Reached only when no exception was thrown.
		return true;
	}

}
