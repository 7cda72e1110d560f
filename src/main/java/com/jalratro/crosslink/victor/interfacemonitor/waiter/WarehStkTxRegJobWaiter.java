/*
 * Builds a task filter map from a HashMap of options and uses it to register warehouse stock
 * transactions through ExtInterfaceDocTaskHome. SUB_TASK_ID becomes a "bound" tree that splits
 * documents by DOC_NUM modulo a total. FILTER becomes an AND tree of field equality or IN tests,
 * and MAX_ROWS becomes a row limit. The call runs with a passkey granted and USER_ID set to 1, and
 * both are undone afterward. Any failure is formatted into errMsg and reported as false.
 */
package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.WarehStkTxRegJobHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.HashMap;

public class WarehStkTxRegJobWaiter implements WarehStkTxRegJobHome {

  public boolean execute(Object options, VariantHolder<String> errMsg) {
    try {
      HashMap<String, Object> opt = (HashMap<String, Object>) options;
      String subTaskId = (String) opt.get("SUB_TASK_ID");
      String filter = (String) opt.get("FILTER");
      // A missing MAX_ROWS yields 0, which later means no maxRows entry is added; a non-Integer
      // value throws ClassCastException and ends in the catch.
      int maxRows = opt.containsKey("MAX_ROWS") ? ((Integer) opt.get("MAX_ROWS"))
          .intValue() : 0;

      HashMap<String, Object> taskFilter = new HashMap<String, Object> ();

      // 组装分段过滤条件
      ConditionTree boundTree = new ConditionTree();
      boundTree.setRoot(new ConditionJointNode("AND"));
      if (subTaskId != null && subTaskId.length() > 0) {
        int pos = subTaskId.indexOf('@');
        // Without '@' no leaf is added; a non-numeric part on either side throws
        // NumberFormatException, which the outer catch turns into false.
        if (pos >= 0) {
          int id = Integer.parseInt(subTaskId.substring(0, pos));
          int total = Integer.parseInt(subTaskId.substring(pos + 1));
          // For "2@5" the leaf holds "2" and its expression takes the last four DOC_NUM characters
          // as a number modulo 5, so this sub-task takes documents whose remainder is 2.
          ConditionLeafNode node = new ConditionLeafNode(Integer.toString(id),
              101, "=");
          node.setExpression("$MOD$($STRTONUMBER$($RIGHT$(DOC_NUM, 4)), " + total + ")");
          boundTree.addChildLast(boundTree.getRoot(), node);
        }
      }
      boundTree.shear();
      if (!boundTree.isEmpty()) {
        taskFilter.put("bound", boundTree);
      }
      // 外部传入的过滤条件
      if (filter != null && filter.length() > 0) {
        ConditionTree filterTree = new ConditionTree();
        filterTree.setRoot(new ConditionJointNode("AND"));

        // FILTER is expected as "FIELD=a,b;OTHER=c"; a pair without '=' makes express[1] throw, so
        // the whole call returns false.
        String[] fieldParam = filter.split(";");

        for (int i = 0; fieldParam != null && fieldParam.length > 0 && i < fieldParam.length; i++) {
          String fieldExpress = fieldParam[i];
          String[] express = fieldExpress.split("=");
          String fieldName = express[0];
          String fieldVal = express[1];
          String[] multyVal = fieldVal.split(",");

          // More than one comma-separated value gives an upper-cased IN node with trimmed values,
          // while a single value gives an = node.
          if (multyVal != null && multyVal.length > 1) {
            ConditionLeafNode node = new ConditionLeafNode(fieldName.trim().
                toUpperCase(), 22, "IN");
            String[] values = new String[multyVal.length];
            for (int j = 0; j < multyVal.length; j++) {
              values[j] = multyVal[j] != null ? multyVal[j].trim() : null;
            }
            node.setStringList(values);
            filterTree.addChildLast(filterTree.getRoot(), node);
          }
          else {
            ConditionLeafNode node = new ConditionLeafNode(fieldName.trim().
                toUpperCase(), 22, "=");
            node.setString(fieldVal != null ? fieldVal.trim() : null);
            filterTree.addChildLast(filterTree.getRoot(), node);
          }
        }
        taskFilter.put("filter", filterTree);
      }

      // 最大读取行数
      if (maxRows > 0) {
        taskFilter.put("maxRows", maxRows);
      }

      // 临时授予通行权限后登记仓库库存事务
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Remembered so the finally block revokes the passkey only when this call was the one that
      // granted it.
      boolean hasPasskey = sysUserPa.hasPasskey();
      try {
        sysUserPa.grantPasskey();
        WaiterFactory.getSession().getContext().registerTopic("USER_ID", BigDecimal.ONE);
        ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory.
                                                          getWaiter(ExtInterfaceDocTaskHome.class);
        // errMsg.value is rethrown so the catch below formats it the same way as other failures.
        if (!extInterfaceDocTaskHome.regWarehStkTx(taskFilter, errMsg)) {
          throw new Exception(errMsg .value);
        }
      }
      finally {
        if (!hasPasskey) {
          sysUserPa.revokePasskey();
        }
        // USER_ID is cleared on both the success and the failure path.
        WaiterFactory.getSession().getContext().registerTopic("USER_ID", null);
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }
}
