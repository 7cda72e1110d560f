/*
 * Serves the sync-task table INTF_DOC_SYN_TASK: it reads the table layout, fetches one task by its
 * four-part key, lists tasks under a filter, removes or batch-saves rows, and releases suspended
 * tasks. Every method catches all exceptions, writes the message into errMsg through
 * ExceptionFormat and returns false instead of throwing. Writing methods first check a permission
 * through SysUserPaHome and mark the transaction for rollback on failure. Listing and releasing
 * can run against another database named "InterLink.DB.Local" plus a dataId; the other methods use
 * the default TxUnit connection.
 */
package com.jalratro.crosslink.threecolor.ci.common.waiter;

import com.jalratro.crosslink.threecolor.ci.common.homeintf.IntfUntranHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class IntfUntranWaiter
  implements IntfUntranHome
{
  /**
   * LEFT OUTER JOINs keep task rows whose unit or code description is missing, leaving
   * DOC_UNIT_CODE or DOC_TYPE_NAME null. The CODE_TYPE test sits in the join condition, so it
   * limits only the description lookup and never drops tasks.
   */
  private static String SQL_SELECT =
    "SELECT A.DOC_TYPE, C.DESCRIPTION AS DOC_TYPE_NAME, B.UNIT_CODE AS DOC_UNIT_CODE, A.DOC_UNIT_ID, A.DOC_NUM, A.DOC_ACTION, A.SUSPENDED, A.REG_TIME, A.IS_PASS, A.REMARKS FROM ((INTF_DOC_SYN_TASK A " +
    "LEFT OUTER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT_ID)) " +
    "LEFT OUTER JOIN SYS_CODE_DTL C ON (A.DOC_TYPE = C.CODE AND C.CODE_TYPE = 'DOC_TYPE'))";

  /**
   * Same as SQL_SELECT except that DOC_UNIT_CODE comes from B.UNIT_NUM; listDoc uses it for the
   * dataId database.
   */
  private static String SQL_SELECT_INTERLINK =
   "SELECT A.DOC_TYPE, C.DESCRIPTION AS DOC_TYPE_NAME, B.UNIT_NUM AS DOC_UNIT_CODE, A.DOC_UNIT_ID, A.DOC_NUM, A.DOC_ACTION, A.SUSPENDED, A.REG_TIME, A.IS_PASS, A.REMARKS FROM ((INTF_DOC_SYN_TASK A " +
    "LEFT OUTER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT_ID)) " +
    "LEFT OUTER JOIN SYS_CODE_DTL C ON (A.DOC_TYPE = C.CODE AND C.CODE_TYPE = 'DOC_TYPE'))";

  public IntfUntranWaiter() {}

  public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errMsg)
  {
    try
    {
      RecordSet ds = (RecordSet)data.value;
      Connection db = TxUnit.getConnection();
      NamedStatement st = new NamedStatement(db);


      // The always-false condition returns no rows, so loadFromResultSet gives ds only the column
      // layout of SQL_SELECT.
      st.prepare(SQL_SELECT + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
    }return false;
  }

  public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg)
    throws RemoteException
  {
    try
    {
      // key must be an Object[] of docType, docUnitId, docNum and docAction in that order; a
      // shorter array or other element types end in the catch with a false result.
      String docType = (String)((Object[])key)[0];
     
      BigDecimal docUnitId = (BigDecimal)((Object[])key)[1];
     
      String docNum = (String)((Object[])key)[2];
      
      String docAction = (String)((Object[])key)[3];

      RecordSet ds = (RecordSet)data.value;
      Connection db = TxUnit.getConnection();
      NamedStatement st = new NamedStatement(db);
      st.prepare(SQL_SELECT + " WHERE A.DOC_TYPE = :DOC_TYPE AND A.DOC_UNIT_ID = :DOC_UNIT_ID " + "AND DOC_NUM = :DOC_NUM AND DOC_ACTION = :DOC_ACTION ");
      st.setString("DOC_TYPE", docType);
      st.setBigDecimal("DOC_UNIT_ID", docUnitId);

      st.setString("DOC_NUM", docNum);
      st.setString("DOC_ACTION", docAction);

      ResultSet rs = st.executeQuery();
      // When data.value is null the rows are not loaded and only rs.next() decides found, so
      // callers can test whether a task exists without supplying a RecordSet.
      boolean found;
      if(ds != null) {
          RecordSetHelper.loadFromResultSet(rs, ds);

          found = ds.recordCount() > 0;
      }else{
          found = rs.next();
      }
      // A missing task returns false with a formatted not-found message that names docNum, rather
      // than an exception text.
      if (!found) {
        errMsg.value = MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] { "未发送列表", docNum });
      }

      return found;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
    }return false;
  }

  public boolean list(Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg)
    throws RemoteException
  {
    // Null options make listDoc take the local branch and list only tasks whose IS_PASS is null or
    // empty.
    return listDoc(null, filter, list, errMsg);
  }

  public boolean listDoc(Object options, Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg)
    throws RemoteException
  {
    try
    {

    // fieldMap maps client column names to qualified SQL columns and is handed to composeSql
    // together with the filter; both branches fill the same keys and differ only for
    // DOC_UNIT_CODE.
    HashMap<String, String> fieldMap = new HashMap<String, String>();
    // options is read as a HashMap; the local branch runs when it is null, empty or has no dataId
    // entry.
    if (options == null || ((HashMap)options).size() <= 0 || (((HashMap)options).get("dataId") == null)) {
    	//本部的数据
    	fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
        fieldMap.put("DOC_TYPE_NAME", "C.DESCRIPTION");
        fieldMap.put("DOC_UNIT_CODE", "B.UNIT_CODE");
        fieldMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
        fieldMap.put("DOC_NUM", "A.DOC_NUM");
        fieldMap.put("DOC_ACTION", "A.DOC_ACTION");
        fieldMap.put("SUSPENDED", "A.SUSPENDED");
        fieldMap.put("REG_TIME", "A.REG_TIME");
        fieldMap.put("IS_PASS", "A.IS_PASS");
        fieldMap.put("REMARKS", "A.REMARKS");
      RecordSet ds = (RecordSet)list.value;
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // When BoolStr.getBoolean reads the IS_PASS option as true, only rows with IS_PASS = 'T' are
      // listed; otherwise only rows whose IS_PASS is null or empty are listed. The text "
      // A.DOC_UNIT_ID, A.REG_TIME" follows the two empty arguments.
      ProvideHelper.composeSql(st, SQL_SELECT, (options != null) &&
        (BoolStr.getBoolean((String)((HashMap)options).get("IS_PASS"))) ?
        " A.IS_PASS = 'T' " : " A.IS_PASS IS NULL OR A.IS_PASS = ''", "", "", " A.DOC_UNIT_ID, A.REG_TIME", filter,
        fieldMap);
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
    }else {
    	// Here options holds a dataId; for example, dataId 3 runs the query on connection
    	// "InterLink.DB.Local3" with SQL_SELECT_INTERLINK.
    	HashMap<String, Object> map=((HashMap)options);
        if(map.get("dataId") !=null){
	        //经纪人的数据
	        RecordSet ds = (RecordSet)list.value;
	        fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
	        fieldMap.put("DOC_TYPE_NAME", "C.DESCRIPTION");
	        fieldMap.put("DOC_UNIT_CODE", "B.UNIT_NUM");
	        fieldMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
	        fieldMap.put("DOC_NUM", "A.DOC_NUM");
	        fieldMap.put("DOC_ACTION", "A.DOC_ACTION");
	        fieldMap.put("SUSPENDED", "A.SUSPENDED");
	        fieldMap.put("REG_TIME", "A.REG_TIME");
	        fieldMap.put("IS_PASS", "A.IS_PASS");
	        fieldMap.put("REMARKS", "A.REMARKS");
	        NamedStatement st = new NamedStatement(TxUnit.getConnection("InterLink.DB.Local"+map.get("dataId")));
	
	        // Same IS_PASS choice as the local branch, with the results loaded into list.value.
	        ProvideHelper.composeSql(st, SQL_SELECT_INTERLINK, (options != null) &&
	            (BoolStr.getBoolean((String)((HashMap)options).get("IS_PASS"))) ?
	            " A.IS_PASS = 'T' " : " A.IS_PASS IS NULL OR A.IS_PASS = '' ", "", "", " A.DOC_UNIT_ID, A.REG_TIME", filter,
	            fieldMap);
	        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
        }
    }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
    }return false;
  }

  public boolean remove(Object key, VariantHolder<String> errMsg)
    throws RemoteException
  {
    try
    {
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Deletion requires the INTERFACE_CONTROL_DELETE right; a refusal is rethrown with the text
      // validate left in errMsg, so the same text reaches the catch.
      if (!sysUserPa.validate(null, "INTERFACE_CONTROL_DELETE", Global.UNKNOWN_ID, errMsg)) throw new Exception(errMsg.value);

      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();
      resolver.table = "INTF_DOC_SYN_TASK";
      // Rows are removed from INTF_DOC_SYN_TASK by the given key through ResolveHelper on the
      // default connection.
      resolver.removeByKey(key);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      // Marks the current transaction for rollback so that nothing done in it is kept.
      TxUnit.setRollback();
    }return false;
  }

  public boolean flush(Object data, VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
  {
    try
    {
      DeltaRecordSet parmList = (DeltaRecordSet)data;








      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);









      // Each flag records that one right has already passed, so validate runs at most once per
      // kind, however many records share that state.
      boolean canAdd = false;boolean canModify = false;boolean canDelete = false;

      for (int i = 0; i < parmList.recordCount(); i++)
      {
        // Record state 1 needs INTERFACE_CONTROL_ADD, state 2 needs INTERFACE_CONTROL_MODIFY and
        // state 3 needs INTERFACE_CONTROL_DELETE; other states need no check. For example, five
        // records all in state 2 call validate only once.
        if (parmList.getState(i) == 1) { if (!canAdd) {
            if (!sysUserPa.validate(null, "INTERFACE_CONTROL_ADD", Global.UNKNOWN_ID, errMsg)) throw new Exception(errMsg.value);
            canAdd = true;
          } } else if (parmList.getState(i) == 2) { if (!canModify) {
            if (!sysUserPa.validate(null, "INTERFACE_CONTROL_MODIFY", Global.UNKNOWN_ID, errMsg)) throw new Exception(errMsg.value);
            canModify = true;
          } } else if ((parmList.getState(i) == 3) && 
          (!canDelete)) {
          if (!sysUserPa.validate(null, "INTERFACE_CONTROL_DELETE", Global.UNKNOWN_ID, errMsg)) throw new Exception(errMsg.value);
          canDelete = true;
        }

        // Once all three rights are confirmed, no later record can need another check, so the scan
        // stops early.
        if (canAdd && canModify && canDelete) break;
      }
      // Saving starts only after every needed right has passed, so a refused right leaves the
      // table untouched.
      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();

      resolver.table = "INTF_DOC_SYN_TASK";
      resolver.option = 1;

      resolver.save(parmList);

      // Nothing is sent back to the caller after a save.
      dataBackfill.value = null;

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      e.printStackTrace();
      // Any failure, including a refused right or a save error, marks the transaction for
      // rollback.
      TxUnit.setRollback();
    }return false;
  }


  /**
   * key is an Object[] of dataId, docType, docUnitId, docNum and docAction, with an optional sixth
   * handling mode; unlike in get, the first element picks the database.
   */
  public boolean sent(Object key, VariantHolder<String> errMsg)
    throws RemoteException
  {
    try
    {
        String dataId = (String)((Object[])key)[0];
        String docType = (String)((Object[])key)[1];

        BigDecimal docUnitId = (BigDecimal)((Object[])key)[2];

        String docNum = (String)((Object[])key)[3];

        String docAction = (String)((Object[])key)[4];
        
        // Without a sixth element the mode is SUSPENDED, which takes the release branch below;
        // only "IS_PASS" selects the marking branch.
        String handleAction = "SUSPENDED";
        //取得处理状态
        if((((Object[])key).length)>5){
        	handleAction=(String)((Object[])key)[5];
        }
        
        
      
      
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Both modes require only the INTERFACE_CONTROL_VIEW right.
      if (!sysUserPa.validate(null, "INTERFACE_CONTROL_VIEW", Global.UNKNOWN_ID, errMsg)) throw new Exception(errMsg.value);
      // A non-empty dataId selects the connection "InterLink.DB.Local" plus dataId, the same
      // naming listDoc uses; a null or empty dataId passes an empty name.
      NamedStatement st = new NamedStatement(TxUnit.getConnection((dataId != null)&&(dataId.length() > 0)?"InterLink.DB.Local"+dataId:""));
      // IS_PASS mode sets IS_PASS to 'T' and leaves SUSPENDED alone, which moves the task into
      // listDoc's IS_PASS = 'T' list. Any other mode sets SUSPENDED to 'F' and empties IS_PASS,
      // which keeps the task in the not-passed list.
      if(handleAction !=null && handleAction.equals("IS_PASS")){
    	  //标记发放
    	  st.prepare("UPDATE INTF_DOC_SYN_TASK SET IS_PASS = 'T', REMARKS = :REMARKS WHERE " + "SUSPENDED = :SUSPENDED_1 AND DOC_TYPE = :DOC_TYPE " + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM " + "AND DOC_ACTION = :DOC_ACTION");
      }else{
    	  //发放
    	  st.prepare("UPDATE INTF_DOC_SYN_TASK SET SUSPENDED = 'F', IS_PASS = '', REMARKS = :REMARKS WHERE " + "SUSPENDED = :SUSPENDED_1 AND DOC_TYPE = :DOC_TYPE " + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM " + "AND DOC_ACTION = :DOC_ACTION");
      }
      // REMARKS is cleared in both modes. Only rows that are still suspended ('T') match, so
      // repeating a release finds no row.
      st.setString("REMARKS",null);
      st.setString("SUSPENDED_1", "T");

      st.setString("DOC_TYPE", docType);

      st.setBigDecimal("DOC_UNIT_ID", docUnitId);

      st.setString("DOC_NUM", docNum);

      st.setString("DOC_ACTION", docAction);

      // When no row matches, an exception is thrown whose text joins the key parts with '|', for
      // example AOR|12|N001|D; the catch turns it into errMsg and a rollback.
      if (st.executeUpdate() == 0) throw new Exception("发送记录：" + docType + "|" + docUnitId + "|" + docNum + "|" + docAction + 
        "不存在");
      st.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      System.out.println(errMsg.value);
      // Marks the transaction for rollback whenever the update failed or matched nothing.
      TxUnit.setRollback();
    }return false;
  }


}
