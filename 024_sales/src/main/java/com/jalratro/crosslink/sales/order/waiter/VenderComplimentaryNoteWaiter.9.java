package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

public class VenderComplimentaryNoteWaiter
    implements VenderComplimentaryNoteHome {
  
  
  
  /**
   * <Method>vendeeUnchecked</Method>
   *
   * <Description>供应商商务客户综合开票单送反审批</Description>
   *
   * @param key
   *   String 综合开票单内码（CPN_NUM）
   * @param errorMessage
   * @return Boolean
   *   True if unchecked successfully; otherwise False and error occurred
   */
  public boolean vendeeUnchecked(Object key, VariantHolder<String> errorMessage) {    
    try {
      Connection con = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(con);

      String customerId = "UNIT_ID";
      String installmentNo = "CPN_NUM";
      String cprNum = "CPR_NUM";
      String cprAutoChk = "CPR_AUTO_CHK";
      String progress = "PROGRESS";

      String sql = "SELECT B." + customerId + ", B." + cprNum + ", A." + cprAutoChk + ", A." + progress + " " +
            "FROM (CPN A INNER JOIN CPR B ON (A." + installmentNo + " = B." + installmentNo + "))" +
            "WHERE A." + installmentNo + " = :" + installmentNo;

      stmt.prepare(sql);
      stmt.setString(installmentNo, (String) key);
      ResultSet rset = stmt.executeQuery();
      // Only the first joined row is read; if the note has no CPR row, the getters below fail and
      // the catch returns false after marking rollback.
      rset.next();
      boolean autoChk = BoolStr.getBoolean(rset.getString(cprAutoChk));
      String myProgress = rset.getString(progress);

      BigDecimal customerIdLocal = rset.getBigDecimal(customerId);
      String cprNumLocal = rset.getString(cprNum);

      // The key handed on is {UNIT_ID, CPR_NUM} from the joined row, not the CPN_NUM passed in.
      Object[] myKey = new Object[] {customerIdLocal, cprNumLocal};

      // Uncheck is delegated only when auto check is set and progress is "RK"; otherwise the
      // delivery is deregistered with the same unit id and CPR number key.
      if (autoChk && myProgress.equals("RK")) {
        if (!((VenderComplimentaryNoteHome) WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class)).
            uncheck(myKey, null, errorMessage)) {
          // A false result from uncheck is turned into an exception so that the single catch below
          // formats the message and marks the transaction for rollback.
          throw new Exception(errorMessage.value);
        }
      } else {
        deregisterDelivery(myKey);
      }
    } catch(Exception e) {
      ExceptionFormat.format(e, errorMessage);
      // Every failure marks the whole transaction for rollback, so work already done in it is
      // undone as well.
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * <Method>vendeeReceived</Method>
   *
   * <Description>商务客户(开票方)综合开票单接单</Description>
   *
   * @param presetKey
   * @param key
   * @param errorMessage
   * @return Boolean
   *   Always True
   */
  public boolean vendeeReceived(Object presetKey, Object key,
                                VariantHolder<String> errorMessage) {
    return true;
  }


  /**
   * <Method>vendeeReverseReceived</Method>
   *
   * <Description>商务客户(开票方)综合开票单接单反收</Description>
   *
   * @param presetKey
   * @param key
   * @param errorMessage
   * @return Boolean
   *   Always True
   */
  public boolean vendeeReverseReceived(Object presetKey, Object key,
                                       VariantHolder<String> errorMessage) {
    return true;
  }

  /**
   * <Method>vendeeAbolished</Method>
   *
   * <Description>供(收)货商商务客户(开票方)综合开票单作废</Description>
   *
   * @param key
   * @param errorMessage
   * @return Boolean
   *   True if abolished successfully; otherwise False and error occurred
   */
  public boolean vendeeAbolished(Object key, VariantHolder<String> errorMessage) {
    try {
      if (!cancelNote(key, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
    } catch(Exception e) {
      ExceptionFormat.format(e, errorMessage);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * <Method>enquireTodo</Method>
   *
   * <Description>查询待办事宜</Description>
   *
   * @param key
   *   Object[]
   *   key[1] - BigDecimal UNIT_ID
   * @param progress
   * @param count
   *   BigDecimal[] VENDER_ID 集合
   * @param todoCount
   * @param rawFilter
   *   条件树XML串
   * @param filter
   * @return Boolean
   *   True if enquired successfully; otherwise False and error occurred
   */
  public boolean enquireTodo(Object key,
                             String progress,
                             BigDecimal[] count,
                             VariantHolder<Integer> todoCount,
                             VariantHolder<String> rawFilter,
                             VariantHolder<String> filter) {
    try {
      // The key must be an Object[] whose element 1 is the BigDecimal unit id; any other shape is
      // caught and reported as false.
      BigDecimal unitId = (BigDecimal)((Object[])key)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      ConditionTree filterTree = new ConditionTree();
      filterTree.setRoot(new ConditionJointNode("AND"));
      // Only the suffix of progress is tested, so any value ending in "TO_CONFIRM" or "TO_CHECK"
      // matches; every other value, including one that is not recognised, selects notes with
      // PROGRESS "ISN".
      if (progress.endsWith("TO_CONFIRM")) { //待接单
        ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "=");
        leaf.setString("PG");
        filterTree.addChildLast(filterTree.getRoot(), leaf);
      } else if (progress.endsWith("TO_CHECK")) { //待审核
        // TO_CHECK accepts either "CN" or "RK", so both are grouped under an OR beneath the AND
        // root.
        ConditionJointNode joint = new ConditionJointNode("OR");
        filterTree.addChildLast(filterTree.getRoot(), joint);

        ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "=");
        leaf.setString("CN");
        filterTree.addChildLast(joint, leaf);

        leaf = new ConditionLeafNode("PROGRESS", 22, "=");
        leaf.setString("RK");
        filterTree.addChildLast(joint, leaf);
      } else { //执行中
        ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "ISN");
        filterTree.addChildLast(filterTree.getRoot(), leaf);
      }

      ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED", 22, "=");
      leaf.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), leaf);

      leaf = new ConditionLeafNode("SUSPENDED", 22, "=");
      leaf.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), leaf);

      // A null or empty vendor id array adds no vendor condition, which counts every vendor; a
      // non-empty array limits the count to any listed id, for example {3, 7} gives VENDER_ID = 3
      // OR VENDER_ID = 7.
      if (count != null && count.length > 0) {
        ConditionJointNode joint = new ConditionJointNode("OR");
        filterTree.addChildLast(filterTree.getRoot(), joint);

        for (int i = 0; i < count.length; i++) {
          leaf = new ConditionLeafNode("VENDER_ID", 1, "=");
          leaf.setNumber(count[i]);
          filterTree.addChildLast(joint, leaf);
        }
      }

      HashMap argMap = new HashMap();
      argMap.put("filter", filterTree);

      // The filter tree is combined by the helper with the fixed UNIT_ID condition, and the
      // parameter is bound only after composing.
      ProvideHelper.composeSql(stmt,
                               "SELECT COUNT(*) AS CNT FROM CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)",
                               "A.UNIT_ID = :UNIT_ID", "", "", "", argMap, null);
      stmt.setBigDecimal("UNIT_ID", unitId);
      ResultSet rs = stmt.executeQuery();
      if (rs.next()) {
        todoCount.value = rs.getInt("CNT");
      } else {
        todoCount.value = 0;
      }
      stmt.close();
      // The filter is marshalled after the query so the caller gets the same conditions that were
      // used for the count.
      rawFilter.value = new String(filterTree.marshal());
    }
    catch (Exception e) {
      // Unlike the other methods, a failure here sets no error text and does not mark a rollback.
      return false;
    }
    return true;
  }
}
