/*
 * Runs a customer send job: it turns the job options into a query filter, lists the customers to
 * send, then sends each one in turn. A sub-task option splits customers across parallel runs, a
 * semicolon list adds field conditions, and a row limit caps the list; all three go into one map
 * that is passed to the listing call. Sending runs with a granted passkey and a session USER_ID of
 * 1, and both are undone in a finally block. Any exception ends with a formatted message in errMsg
 * and a false return.
 */
package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.CustomerSendJobHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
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

public class CustomerSendJobWaiter implements CustomerSendJobHome {

	@Override
	public boolean execute(Object options, VariantHolder<String> errMsg) {
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> opt = (HashMap<String, Object>)options;			
			String subTaskId = (String)opt.get("SUB_TASK_ID");
			String filter = (String)opt.get("FILTER");
			// MAX_ROWS must hold an Integer; a key that is present with a null value fails on
			// unboxing, and the catch below reports it. A value of zero or less adds no row limit.
			int maxRows = opt.containsKey("MAX_ROWS") ? (Integer)opt.get("MAX_ROWS") : 0;
			
			HashMap<String, Object> taskFilter = new HashMap<String, Object>();			
			ConditionTree boundTree = new ConditionTree();
			boundTree.setRoot(new ConditionJointNode("AND"));
			
			// 处理并发任务的子任务分拆，将全部对象分到各个子任务中执行
			// 子任务ID格式为“序号@总数”，按客户ID最后4位对总数取模的结果分配
			if(subTaskId!=null && subTaskId.length()>0) {
				int pos = subTaskId.indexOf('@');
				if(pos>=0) {
					// Both halves must be integers, so "2@5" gives id 2, total 5 and the
					// expression $MOD$($STRTONUMBER$($RIGHT$(CUST_ID, 4)), 5). A non-numeric part
					// throws NumberFormatException, which the outer catch turns into a false
					// return. Without '@' no condition is added.
					int id = Integer.parseInt(subTaskId.substring(0, pos));
					int total = Integer.parseInt(subTaskId.substring(pos+1));
					ConditionLeafNode node = new ConditionLeafNode(Integer.toString(id), 101, "=");
					node.setExpression("$MOD$($STRTONUMBER$($RIGHT$(CUST_ID, 4)), " + total + ")");
					boundTree.addChildLast(boundTree.getRoot(), node);
				}
			}
			// The AND root may have no children here; the tree is passed on as "bound" only when
			// it is not empty after shear.
			boundTree.shear();
			if(!boundTree.isEmpty()) {
				taskFilter.put("bound", boundTree);
			}
			
			//获取查询条件
			if(filter!=null &&filter.length()>0 ) {
				ConditionTree filterTree = new ConditionTree();
				filterTree.setRoot(new ConditionJointNode("AND"));
				// Each ';' entry has the form name=value and becomes one AND-ed condition, e.g.
				// "STATUS=A,B;TYPE=X" gives STATUS IN (A, B) and TYPE = X. An entry without '='
				// makes express[1] throw, and the job ends with false.
				String[] fieldParam = filter.split(";");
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
	
			// The current state is read before granting, so the finally block revokes only a
			// passkey that this call added and leaves one already held by the caller in place.
			boolean hasPasskey = sysUserPa.hasPasskey();
			try {
				sysUserPa.grantPasskey();
				
				ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
				
				// 获取需要发送的清单
				VariantHolder<Object> list = new VariantHolder<Object>();
				// Starts as an empty record set; the listing call may fill or replace it, and the
				// result is read back as a RecordSet.
				list.value = new TransientRecordSet();
				
				if(!extInterfaceDocTaskHome.listSendCust(taskFilter, list, errMsg)) {
					throw new Exception(errMsg.value);
				}
				RecordSet taskRs = (RecordSet)list.value;	// 返回结果集
				
				// Set after the list is fetched, so only the sendCust calls below run under it.
				WaiterFactory.getSession().getContext().registerTopic("USER_ID", BigDecimal.ONE);	// 以用户ID 1 执行
				
				for(int i=0;i<taskRs.recordCount();i++) {
					Record rc = taskRs.getRecord(i);
					// Each send is keyed by the row's CUST_ID and OWNER_ID numbers, in that order.
					Object taskKey = new Object[] {rc.getField("CUST_ID").getNumber(), rc.getField("OWNER_ID").getNumber()}; 
					if(!extInterfaceDocTaskHome.sendCust(taskKey, errMsg)) {
						// A failed send is printed and the loop continues; the job still returns
						// true, and errMsg may then hold the last failure message.
						System.out.println(errMsg.value);
					}
				}
				return true;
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
	}

}
