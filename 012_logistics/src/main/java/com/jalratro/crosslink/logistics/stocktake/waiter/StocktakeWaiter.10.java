package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class StocktakeWaiter implements StocktakeHome {
	public boolean enquireTodo(Object entityKey, String todoType, BigDecimal[] warehIds, VariantHolder<Integer> toDoCount,
			VariantHolder<String> filterInJson, VariantHolder<String> toDoChecked) {
        try {
        	//单位
            BigDecimal unitId = (BigDecimal)((Object[])entityKey)[1];
            //执行SQL获取盘点单条数
            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            ConditionTree condTree = new ConditionTree();
            condTree.setRoot(new ConditionJointNode("AND"));
            //有关“stage”TO do类型的条件
            if(todoType.endsWith("TO_CONFIRM")) {
            	ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", 22, "=");
                progress.setString("PG");
                condTree.addChildLast(condTree.getRoot(),progress);
            }else if(todoType.endsWith("TO_CHECK")) {
            	ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", 22, "=");
                progress.setString("CN");
                condTree.addChildLast(condTree.getRoot(),progress);
            }else if(todoType.endsWith("TO_POST")){
            	ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", 22, "=");
                progress.setString("CK");
                condTree.addChildLast(condTree.getRoot(),progress);
            }else {
            	ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", 22, "ISN");
            	condTree.addChildLast(condTree.getRoot(),progress);
            }
            
            ConditionLeafNode cancelled = new ConditionLeafNode("CANCELLED", 22, "=");
            cancelled.setString("F");
            condTree.addChildLast(condTree.getRoot(),cancelled);
            
            ConditionLeafNode suspended = new ConditionLeafNode("SUSPENDED", 22, "=");
            suspended.setString("F");
            condTree.addChildLast(condTree.getRoot(),suspended);
            //仓库
            if(warehIds != null && warehIds.length > 0) {
            	ConditionJointNode cond = new ConditionJointNode("OR");
            	condTree.addChildLast(condTree.getRoot(),cond);
            	for (int i = 0 ; i < warehIds.length ; i ++) {
	            	ConditionLeafNode warehIdLeaf = new ConditionLeafNode("WAREH_ID", 1, "=");
	            	warehIdLeaf.setNumber(warehIds[i]);
	            	condTree.addChildLast(cond,warehIdLeaf); 
            	}
            }
            //获取跟踪日期系统参数
            SysParameterHome sysParamHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            Integer cacheDays = 3;
            try {
            	cacheDays = new Integer(new PatternedCodeTable(sysParamHome.getValue("TODO_TRACE_DAYS")).get(new String[] {"STT"}, null));
            }catch(Exception e) {
            	//读取失败时使用默认值
            }
            
          //生效单据的最早日期
            Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            // Counts back from the server's current time, so with now on the 10th and 3 days the
            // cutoff is the 7th at the same clock time.
            calendar.add(Calendar.DATE, -cacheDays);
            Date traceDate = calendar.getTime();
            //有关单据日期的限制条件
            ConditionLeafNode docDate = new ConditionLeafNode("DOC_DATE", 11, ">");
            docDate.setDate(traceDate);
            condTree.addChildLast(condTree.getRoot(),docDate);
           
            
            HashMap map = new HashMap();
            map.put("filter", condTree);
            // Builds the count with UNIT_ID as a fixed clause and the condition tree passed as
            // "filter", so the same tree can be marshalled below for the to-do list.
            ProvideHelper.composeSql(namedStatement,"SELECT COUNT(*) AS CNT FROM STT", "UNIT_ID = :UNIT_ID", "", "", "", map, null);
            namedStatement.setBigDecimal("UNIT_ID",unitId);
            ResultSet rs = namedStatement.executeQuery();
            //获取ToDo数量
            if(rs.next()) {
            	toDoCount.value = rs.getInt("CNT");
            }else {
            	toDoCount.value = 0;
            }
            namedStatement.close();
            filterInJson.value = new String(condTree.marshal());
            return true;
        } catch (Exception e) {
            // Any failure, including a bad entityKey cast, returns false and may leave the holders
            // unset.
            return false;
        }
    }
}
