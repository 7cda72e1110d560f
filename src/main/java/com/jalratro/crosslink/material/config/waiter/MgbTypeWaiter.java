/*
 * Serves MGB_TYPE records joined with the settings of their MRM_TYPE row in four ways: an empty
 * result that carries only the column layout, one record looked up by code, a filtered list, and
 * saving a DeltaRecordSet. A save first checks the user's add, modify and delete rights for the
 * record states present. It then writes MGB_TYPE and logs each deleted code. Every statement runs
 * on the connection from TxUnit, and a failed save marks that transaction for rollback.
 */
package com.jalratro.crosslink.material.config.waiter;

import com.jalratro.crosslink.material.config.homeintf.MgbTypeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class MgbTypeWaiter implements MgbTypeHome {
   /**
    * Fields prefixed A come from MGB_TYPE and fields prefixed B come from the joined MRM_TYPE row,
    * so a type without a matching MRM_TYPE is absent from every result. WHERE text is appended
    * directly after the closing parenthesis.
    */
   private static final String BASE_SELECT =
         "SELECT "
         + "A.MGB_TYPE"
         + ", A.DESCRIPTION"
         + ", A.MRM_TYPE"
         + ", A.REL_DOC_REQD"
         + ", A.REL_DOC_TYPE"
         + ", B.DELIV_UNIT_REQD"
         + ", B.DELIV_WAREH_REQD"
         + ", B.MGB_AUTO_GEN"
         + ", B.MGB_AUTO_CHK"
         + ", B.RCV_WAREH_REQD"
         + ", B.MRN_AUTO_GEN"
         + ", B.MRN_AUTO_CHK"
         + ", A.ACTIVE"
         + " FROM MGB_TYPE A INNER JOIN MRM_TYPE B ON (A.MRM_TYPE = B.MRM_TYPE)";

//--------------------------------------------【MgbTypeWaiter】方法实现------

//类别档案结构定义
public boolean getStructure(VariantHolder<Object> key,
      VariantHolder<String> err) throws
      RemoteException {
   // 用 WHERE 1 = 2 只取字段结构，不取数据

   try {
      // An existing record set is refilled; only a null holder value gets a new one, which is
      // handed back through key.
      if (key.value == null)
         key.value = new TransientRecordSet();
      RecordSet cur = (RecordSet) key.value;
      NamedStatement ns = new NamedStatement(
         TxUnit.getConnection());
      ns.prepare(
            BASE_SELECT
            + "WHERE 1 = 2"
            );
      RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                        cur);
      ns.close();
      return true;
   }
   catch (Exception ex) {
      ExceptionFormat.format(ex, err);
      return false;
   }
}

//类别档案明细数据装载
public boolean get(Object key, VariantHolder<Object> valDs,
                   VariantHolder<String> err) throws
      RemoteException {
   try {
      // A non-String key fails this cast, and the exception reaches the caller as a
      // RemoteException through the catch below.
      String q_key = (String) key;

      // valDs为空构造一个记录集
      if (valDs != null && valDs.value == null)
         valDs.value = new TransientRecordSet();

      // A null valDs turns the call into a pure existence check: no record set is filled, and only
      // the first row is probed.
      RecordSet cur = (valDs != null) ?
                      (RecordSet) valDs.value : null;

      NamedStatement ns = new NamedStatement(
         TxUnit.getConnection());
      ns.prepare(
            BASE_SELECT
            + "WHERE A.MGB_TYPE = :MGB_TYPE"
            );

      // set values to wildcards
      ns.setString("MGB_TYPE", q_key);
      ResultSet rs = ns.executeQuery();
      boolean ret = false;

      if (cur != null) {
         RecordSetHelper.loadFromResultSet(rs, cur);
         ret = cur.recordCount() > 0;
      }
      else {
         // Without a target, rs.next() alone answers whether a row exists, and nothing else will
         // close rs.
         ret = rs.next();
         rs.close();
      }
      ns.close();

      // A miss is reported here rather than thrown. err gets the MSG_UNKNOWN_OBJECT sentence
      // formatted with the MGB_TYPE caption and the key, so a lookup of "X1" that finds nothing
      // returns false with "X1" as the second format argument.
      if (!ret)
         err.value = MessageFormat.format(
            DataModel.getDefault()
               .getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("MGB_TYPE"),
            q_key);
      return ret;
   }
   catch (Exception e) {
      // Unlike the other methods, get turns failures into a RemoteException instead of returning
      // false.
      throw new RemoteException(ExceptionFormat.format(e));
   }
}

//类别档案查询处理
public boolean list(Object key, VariantHolder<Object> valDs,
   VariantHolder<String> err) throws RemoteException {
   try {
      // Pairs each result field with its aliased column, covering all thirteen columns of
      // BASE_SELECT one to one.
      HashMap map = new HashMap();
      map.put("MGB_TYPE", "A.MGB_TYPE");
      map.put("DESCRIPTION", "A.DESCRIPTION");
      map.put("MRM_TYPE", "A.MRM_TYPE");
      map.put("REL_DOC_REQD", "A.REL_DOC_REQD");
      map.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
      map.put("DELIV_UNIT_REQD", "B.DELIV_UNIT_REQD");
      map.put("DELIV_WAREH_REQD", "B.DELIV_WAREH_REQD");
      map.put("MGB_AUTO_GEN", "B.MGB_AUTO_GEN");
      map.put("MGB_AUTO_CHK", "B.MGB_AUTO_CHK");
      map.put("RCV_WAREH_REQD", "B.RCV_WAREH_REQD");
      map.put("MRN_AUTO_GEN", "B.MRN_AUTO_GEN");
      map.put("MRN_AUTO_CHK", "B.MRN_AUTO_CHK");
      map.put("ACTIVE", "A.ACTIVE");

      // Unlike get, list creates nothing, so valDs.value must already be the RecordSet to fill.
      RecordSet destDs = (RecordSet)valDs.value;
      NamedStatement ns = new NamedStatement(TxUnit
            .getConnection());
      ProvideHelper.composeSql(ns, BASE_SELECT,
      // WHERE part
         "",
      // GROUP BY part
         "",
      // HAVING part
         "",
         "MGB_TYPE",
      // Query condition -- key
         key,
      // Fields mapping table
         map);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                        destDs);
      ns.close();
      return true;
   }
   catch (Exception ex) {
      ExceptionFormat.format(ex,err);
      return false;
   }
}

//数据更新处理
public boolean flush(Object data, VariantHolder<Object> key,
                     VariantHolder<String> err) throws
      RemoteException {
   try {
      // Each flag marks a right already granted, so each rights check runs at most once per call.
      boolean isAppend = false;
      boolean isEdit = false;
      boolean isDelete = false;
      DeltaRecordSet delta = (DeltaRecordSet) data;

      SysUserPaHome sysUserPaWaiter = WaiterFactory.getWaiter(
            SysUserPaHome.class);
      // 记录状态：1 新增，2 修改，3 删除
      for (int i = 0; i < delta.recordCount(); i++) {
         // Rights are checked only for states that actually occur. With states 2, 2, 3, for
         // example, MGB_TYPE_MODIFY is validated at index 0, index 1 is skipped, and
         // MGB_TYPE_DELETE is validated at index 2; MGB_TYPE_ADD is never asked for, and records
         // of any other state need no right here.
         if (delta.getState(i) ==
             1 && !isAppend) {
                                /* 验证用户 MGB_TYPE_ADD 权限 */
            if (sysUserPaWaiter.validate(null, "MGB_TYPE_ADD", Global.UNKNOWN_ID, err)) {
               isAppend = true;
            }
            else {
               // A refusal aborts the call before anything is written; err.value becomes the
               // exception message, which the catch below formats back into err.
               throw new Exception(err.value);
            }
         }
         if (delta.getState(i) ==
             2 && !isEdit) {
                                /* 验证用户 MGB_TYPE_MODIFY 权限 */
            if (sysUserPaWaiter.validate(null, "MGB_TYPE_MODIFY", Global.UNKNOWN_ID, err)) {
               isEdit = true;
            }
            else {
               throw new Exception(err.value);
            }         }
         if (delta.getState(i) ==
             3 && !isDelete) {
                                /* 验证用户 MGB_TYPE_DELETE 权限 */
            if (sysUserPaWaiter.validate(null, "MGB_TYPE_DELETE", Global.UNKNOWN_ID, err)) {
               isDelete = true;
            }
            else {
               throw new Exception(err.value);
            }
         }
         if (isAppend && isEdit && isDelete) {
            break;
         }
      }

      // set 'table' and 'option' before call ResolveHelper.save()
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "MGB_TYPE";
      helper.option = 1;

      // call ResolveHelper save
      helper.save(delta);
      key.value = null;

      SysAuditHome sysAuditWaiter = WaiterFactory.getWaiter(
                        SysAuditHome.class);
      // 对删除的记录记审计日志
      for (int i = 0; i < delta.recordCount(); i++) {
         // Every deleted record is logged, each with the MGB_TYPE code taken from getNewRecord.
         if (delta.getState(i) == 3)
         {
                                sysAuditWaiter.audit(null,
                      "MGB_TYPE_DELETE",
                      delta.getNewRecord(i).getField(
                            "MGB_TYPE").getString());

                        }
      }
      return true;
    }
catch (Exception ex) {
      ExceptionFormat.format(ex, err);
      // A refused right, a save error and an audit error all mark the transaction for rollback and
      // return false.
      TxUnit.setRollback();
      return false;
    }
}
//--------------------------------------------【MgbTypeWaiter】方法结束------

}
