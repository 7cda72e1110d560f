/*
 * Maintains spec groups: SPEC_GRP header rows, each with its SPEC detail rows. The read methods
 * run named-parameter queries through NamedStatement and load the results into RecordSets. get and
 * getStructure hold those RecordSets in a two-element array, with the header at index 0 and the
 * detail at index 1. add, modify and remove first check a SPEC_GROUP_* permission through
 * SysUserPaHome. add and modify then drive one ResolveHelper, saving the header before they
 * repoint it at SPEC for the detail save. SPEC rows are kept and flagged DELETED 'T', while active
 * rows carry 'F'. Write failures fill message and request a rollback, but get throws
 * RemoteException.
 */
package com.jalratro.crosslink.product.config.waiter;

import com.jalratro.crosslink.product.config.homeintf.SpecGroupHome;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Waiter类SpecGroupWaiter, 维护表 SPEC_GRP 及其关联下级表 SPEC。<br>
 */
public class SpecGroupWaiter
  implements SpecGroupHome {

  /**
   * 查询语句模板：SPEC_GRP
   */
  private final static String SPEC_GRP_SELECT =
    "SELECT SPEC_GRP_ID, SPEC_GRP_NAME, DESCRIPTION FROM SPEC_GRP ";
  /**
   * 查询语句模板：SPEC
   */
  private final static String SPEC_SELECT =
    "SELECT SPEC_ID, SPEC_CODE, SPEC_GRP_ID, SPEC_NUM, SPEC_NAME, PROPORTION, DESCRIPTION, DELETED FROM SPEC ";
  /**
   * 服务方法：获取返回数据的RecordSet的结构
   *
   * @param data VariantHolder 返回数据
   * @param message VariantHolder 返回不能满足服务请求时的原因
   * @return boolean 是否能满足请求
   */
  public boolean getStructure(VariantHolder<Object> data,
                              VariantHolder<String> message) {
    try {
      // A null holder value gets a fresh pair of empty RecordSets. A caller that supplies its own
      // array can put null in either slot to skip loading that table's structure.
      if (data.value == null) {
        // 创建数据容器：RecordSet数组
        data.value = new RecordSet[] {
                new TransientRecordSet(), new TransientRecordSet()};
      }

      // 获取RecordSet
      RecordSet header = ((RecordSet[])data.value)[0];
      RecordSet detail = ((RecordSet[])data.value)[1];
      // 构造预编译执行的对象及数据装载容器
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // 查询表 SPEC_GRP 的结构
      statement.prepare(SPEC_GRP_SELECT + "WHERE 1 = 2");
      // The condition 1 = 2 is never true, so the query returns the column layout with zero rows.
      // loadFromResultSet then only shapes the RecordSet's fields.
      ResultSet rs = statement.executeQuery();
      if (header != null) {
        RecordSetHelper.loadFromResultSet(rs, header);
      }
      if (detail != null) {
        // 查询表 SPEC 的结构
        statement.prepare(SPEC_SELECT + "WHERE 1 = 2");
        // The same NamedStatement is re-prepared for the SPEC template, so one statement object
        // serves both tables.
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), detail);
      }
      statement.close();
      return true;
    } catch (Exception e) {
        // Errors are turned into text in message and reported as false. get reports failures by
        // throwing instead.
        ExceptionFormat.format(e, message);
        return false;
    }
  }
  /**
   * 服务方法：获得指定键的那一条记录
   *
   * @param key Object：要得到数据的键
   * @param data VariantHolder：返回数据
   * @param message VariantHolder：返回不能满足服务请求时的原因
   * @return boolean：是否能满足请求
   * @exception RemoteException：表示远程或数据库故障的异常
   */
  public boolean get(Object key, VariantHolder<Object> data,
                     VariantHolder<String> message) throws RemoteException {
    try {
      // The key must be a String; any other type fails the cast. That ClassCastException is caught
      // below and rethrown as RemoteException.
      java.lang.String SPEC_GRP_ID = (java.lang.String)key;

      // With data null, both RecordSets stay null, so the method only checks whether the group
      // exists and loads nothing.
      if ((data != null) && (data.value == null)) {
        // 创建数据容器：RecordSet数组
        data.value = new RecordSet[] {
                new TransientRecordSet(), new TransientRecordSet()};
      }
      // 获取RecordSet
      RecordSet header = (data != null) ? ((RecordSet[])data.value)[0] : null;
      RecordSet detail = (data != null) ? ((RecordSet[])data.value)[1] : null;
      // 构造预编译执行的对象及数据装载容器
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      boolean result;
      // 查询表 SPEC_GRP 的记录
      statement.prepare(SPEC_GRP_SELECT + " WHERE SPEC_GRP_ID = :SPEC_GRP_ID");
      statement.setString("SPEC_GRP_ID", SPEC_GRP_ID);
      ResultSet rs = statement.executeQuery();
      if (header != null) {
        RecordSetHelper.loadFromResultSet(rs, header);
        // When a header RecordSet is supplied, the group exists if at least one row was loaded
        // into it. Without one, rs.next() answers the same question directly.
        result = header.recordCount() > 0;
      } else {
        result = rs.next();
        rs.close();
      }

      // The detail is queried whether or not the header row was found. It holds only SPEC rows
      // with DELETED 'F', ordered by SPEC_NUM.
      if (detail != null) {
        // 查询表 SPEC 的有效记录
        statement.prepare(SPEC_SELECT +
                          "WHERE SPEC_GRP_ID = :SPEC_GRP_ID AND DELETED = :DELETED ORDER BY SPEC_NUM");
        statement.setString("SPEC_GRP_ID", SPEC_GRP_ID);
        statement.setString("DELETED", "F");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), detail);
      }
      statement.close();

      // The not-found text is built in two passes. The sentence template is formatted with the
      // SPEC_GRP caption first, then the result is formatted with the key. message must be
      // non-null when the key is absent.
      if (!result) { // 不存在
        message.value = MessageFormat.format(MessageFormat.format(DataModel.
                getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                DataModel.getDefault().getCaption("SPEC_GRP")),
                SPEC_GRP_ID);
      }
      statement.close();
      return result;
    } catch (Exception e) {
    	// Unlike the other methods here, any failure, including a bad key type, leaves as a
    	// RemoteException carrying the formatted text.
    	throw new RemoteException( ExceptionFormat.format(e));
    }
  }
  /**
   * 服务方法：根据约束条件获取列表数据
   *
   * @param constraint Object：约束条件
   * @param data VariantHolder：返回数据
   * @param message VariantHolder：返回不能满足服务请求时的原因
   * @return boolean：是否能满足请求
   */
  public boolean list(Object constraint, VariantHolder<Object> data,
                      VariantHolder<String> message) {
    try {
      // Here data.value must already hold a single RecordSet, not the two-element array that get
      // and getStructure use.
      RecordSet header = (RecordSet)data.value;

      // 构造预编译执行的对象及数据装载容器
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // The SELECT is composed from the template plus the caller's constraint. No fixed filter is
      // added, so rows are not screened the way listDetail screens SPEC rows.
      ProvideHelper.composeSql(statement, SPEC_GRP_SELECT, "", "",
                               "SPEC_GRP_ID", "", constraint, null);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), header);
      statement.close();
      return true;
    } catch (Exception e) {
        ExceptionFormat.format(e, message);
        return false;
    }
  }
  /**
   * 服务方法：增加一条记录
   *
   * @param key Object：新记录的键名
   * @param data Object：新记录内容
   * @param key2 VariantHolder：返回数据的键名
   * @param data2 VariantHolder：返回数据的内容
   * @param message VariantHolder：返回不能满足服务请求时的原因
   * @return boolean：是否能满足请求
   */
  public boolean add(Object key, Object data, VariantHolder<Object> key2,
                     VariantHolder<Object> data2, VariantHolder<String> message) {
    try {
      // key2 echoes the caller's key before the permission check, so it is set even if add is
      // refused.
      key2.value = key;
    	// If permission SPEC_GROUP_ADD is refused, the text in the holder given to validate
    	// becomes the exception message. The catch then reports it and requests rollback.
    	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SPEC_GROUP_ADD", Global.UNKNOWN_ID,
                   message))
       throw new Exception(message.value);

      // 实例化数据解析对象
      ResolveHelper resolveHelper = new ResolveHelper();
      // 设置与数据库事务关联的Connection
      resolveHelper.db = TxUnit.getConnection();
      // 设置正在处理的表名
      resolveHelper.table = "SPEC_GRP";
      // 设置下级表的表名数组
      resolveHelper.childTables = new String[] {"SPEC"};
      // 设置字段取值模式
      resolveHelper.option = 1;
      // 表 SPEC_GRP
      DeltaRecordSet header = ((DeltaRecordSet[])data)[0];
      // 相应的下级表 SPEC
      DeltaRecordSet detail = ((DeltaRecordSet[])data)[1];
      //表SPEC_GRP外键值
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      // 表 SPEC_GRP外键值
      foreignKeyValues.put("SPEC_GRP_ID", key2.value);
      // The map is set before the header save and still holds the new group key during the SPEC
      // save.
      resolveHelper.foreignKeyValues = foreignKeyValues;
      // 将表 SPEC_GRP 的ChangeList写入数据库执行
      resolveHelper.save(header);
      // 设置正在处理的表名
      resolveHelper.table = "SPEC";
      // 设置下级表的表名数组
      resolveHelper.childTables = null;
      // 表 SPEC 各记录的 DELETED 字段缺省为 "F" （表示有效）
      SysRefNumberHome ref = WaiterFactory.getWaiter(
          SysRefNumberHome.class);
      // Every detail row is treated as new here: each one gets DELETED 'F' and a freshly fetched
      // SPEC_ID before the save. modify, by contrast, only touches rows in state 1.
      for (int i = 0; i < detail.recordCount(); i++) {
        detail.getNewRecord(i).getField("DELETED").setString("F");
        //SPEC_ID采用系统产生
        BigDecimal SPEC_ID = (BigDecimal) ref.fetch("SPEC_ID", Global.GLOBAL_ID, 1);
        detail.getNewRecord(i).getField("SPEC_ID").setNumber(SPEC_ID);
      }
      // 设置被删除的字段
      HashMap<String, String> deletedMarks = new HashMap<String, String>();
      // deletedMarks is assigned only after the header save, so only the SPEC save receives it.
      // Its 'T' value is the counterpart of the 'F' filter in get and listDetail.
      deletedMarks.put("DELETED", "T");
      resolveHelper.deletedMarks = deletedMarks;
      // 将表 SPEC的ChangeList写入数据库执行
      resolveHelper.save(detail);

      // 处理完毕
      DeltaRecordSet[] result = new DeltaRecordSet[] {
          new DeltaRecordSet(),
          new DeltaRecordSet()};
      // The copies are made after the loop, so the returned detail carries the SPEC_ID values
      // assigned above. The header goes to index 0 and the detail to index 1.
      RecordSetHelper.saveToDeltaRecordSet(header, result[0]);
      RecordSetHelper.saveToDeltaRecordSet(detail, result[1]);
      data2.value = result;

      // 通知下载控制
      WaiterFactory.getWaiter(SysDownloadControlHome.class).
      register(null, Global.GLOBAL_ID, "SPEC", "*", "*", "O");
      // true is reached only after the SPEC download-control registration. An exception from that
      // call still lands in the catch and triggers rollback.
      return true;
    } catch (Exception e) {
        ExceptionFormat.format(e, message);
        // Rollback is requested on the TxUnit transaction whose connection both saves used, so a
        // failure in the SPEC save also covers the header written just before it.
        TxUnit.setRollback();
        return false;
    }
  }
  /**
   * 服务方法：修改一条记录
   *
   * @param key Object：修改后的键名
   * @param data Object：修改的内容
   * @param key2 VariantHolder：修改前的键名（如果返回值是false则无效）
   * @param data2 VariantHolder：修改的结果
   * @param message VariantHolder：返回不能满足服务请求时的原因
   * @return boolean：是否能满足请求
   */
  public boolean modify(Object key, Object data, VariantHolder<Object> key2,
                        VariantHolder<Object> data2,
                        VariantHolder<String> message)  {
    // An empty key2 means the old key equals the new one. For example, key "G1" with key2 null
    // gives key2 "G1", the equals test holds, and changeKey is skipped.
    if (key2.value == null) {
      key2.value = key;
    }
    try {
    	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SPEC_GROUP_MODIFY", Global.UNKNOWN_ID,
                   message))throw new Exception(message.value);
      // 实例化数据解析对象
      ResolveHelper resolveHelper = new ResolveHelper();
      // 设置与数据库事务关联的Connection
      resolveHelper.db = TxUnit.getConnection();
      // 设置正在处理的表名
      resolveHelper.table = "SPEC_GRP";
      // 设置下级表的表名数组
      resolveHelper.childTables = new String[] {"SPEC"};
      // 设置字段取值模式
      resolveHelper.option = 1;

      // 如果主记录的键名被修改则先改变键值
      if (!key.equals(key2.value)) {
        // changeKey runs before either save, with the new key first and the old key second.
        resolveHelper.changeKey(key, key2.value);
      }

      // 表 SPEC_GRP
      DeltaRecordSet header = ((DeltaRecordSet[])data)[0];
      // 相应的下级表 SPEC
      DeltaRecordSet detail = ((DeltaRecordSet[])data)[1];

      // 设置外键值数组
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      // The foreign-key value is key2.value, the key as it stood before the change, not the new
      // key argument.
      foreignKeyValues.put("SPEC_GRP_ID", key2.value);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      // 将表 SPEC_GRP 的ChangeList写入数据库执行
      resolveHelper.save(header);

      // 设置正在处理的表名
      resolveHelper.table = "SPEC";
      // 设置下级表的表名数组
      resolveHelper.childTables = null;

      SysRefNumberHome ref = WaiterFactory.getWaiter(
                             SysRefNumberHome.class);
      // 对于新增加的记录 DELETED 字段应该缺省为 "F" （表示有效）
      for (int i = 0; i < detail.recordCount(); i++) {
        // Only rows in state 1 receive the 'F' flag and a generated SPEC_ID. Rows in any other
        // state keep the values the caller sent.
        if (detail.getState(i) == 1) {
          detail.getNewRecord(i).getField("DELETED").setString("F");
          BigDecimal SPEC_ID = (BigDecimal) ref.fetch("SPEC_ID",Global.GLOBAL_ID, 1);
          detail.getNewRecord(i).getField("SPEC_ID").setNumber(SPEC_ID);
        }
      }
      // 设置被删除的字段
      HashMap<String, String> deletedMarks = new HashMap<String, String>();
      deletedMarks.put("DELETED", "T");
      resolveHelper.deletedMarks = deletedMarks;
      // 将表 SPEC 的ChangeList写入数据库执行
      resolveHelper.save(detail);

      // 处理完毕
      DeltaRecordSet[] result = new DeltaRecordSet[] {
          new DeltaRecordSet(),
          new DeltaRecordSet()};
      // The returned copies reflect the defaults and IDs set in the loop above.
      RecordSetHelper.saveToDeltaRecordSet(header, result[0]);
      RecordSetHelper.saveToDeltaRecordSet(detail, result[1]);
      data2.value = result;
      // 通知下载控制
      WaiterFactory.getWaiter(SysDownloadControlHome.class).
      register(null, Global.GLOBAL_ID, "SPEC", "*", "*", "O");
      // As in add, success is reported only after the download-control registration for SPEC.
      return true;
    } catch (Exception e) {
        ExceptionFormat.format(e, message);
        // Requesting rollback here covers changeKey and both saves made earlier in this call.
        TxUnit.setRollback();
        return false;
    }
  }
  /**
   * 服务方法：删除一条记录
   * 考虑到SPEC_GRP_ID作为外键值记录在了表Spec的SPEC_GRP_ID上，此时可以将表SPEC在SPEC_GRP_ID上对应下的记录对应删除
   *  @param key Object：要删除数据的键
   * @param message VariantHolder：返回不能满足服务请求时的原因
   * @return boolean：是否能满足请求
   */
  public boolean remove(Object key, VariantHolder<String> message) {
    try {
    	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SPEC_GROUP_DELETE", Global.UNKNOWN_ID,
                   message))throw new Exception(message.value);
      // 实例化数据解析对象
      ResolveHelper resolveHelper = new ResolveHelper();
      // 设置与数据库事务关联的Connection
      resolveHelper.db = TxUnit.getConnection();
      // 设置正在处理的表名
      resolveHelper.table = "SPEC_GRP";
      // 删除表 SPEC_GRP 的记录
      resolveHelper.removeByKey(key);
      // 表SPEC逻辑删除
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // SPEC rows are not deleted. Every row of the group is set to 'T' regardless of its current
      // flag, which hides them from get and listDetail.
      ns.prepare("UPDATE SPEC SET DELETED = :DELETED "+
                 " WHERE SPEC_GRP_ID = :SPEC_GRP_ID ");
      // key.toString() is used here, whereas get casts the key to String.
      ns.setString("SPEC_GRP_ID", key.toString());
      ns.setString("DELETED", "T");
      ns.executeUpdate();
      // 通知下载控制
      WaiterFactory.getWaiter(SysDownloadControlHome.class).
          register(null, Global.GLOBAL_ID, "SPEC", "*", "*", "O");
      // The audit entry is written last, after the flag update and the download registration. Of
      // the write methods in this class, only remove records an audit.
      WaiterFactory.getWaiter(SysAuditHome.class).
        audit(null, "SPEC_GROUP_DELETE", key);
      // 处理完毕
      return true;
    } catch (Exception e) {
        ExceptionFormat.format(e, message);
        // A failed audit or registration also requests rollback, covering the group deletion and
        // the SPEC flag update.
        TxUnit.setRollback();
        return false;
    }
  }
  /**
   * 服务方法：根据约束条件获取明细列表数据
   *
   * @param constraint Object：约束条件
   * @param data VariantHolder：返回数据
   * @param message VariantHolder：返回不能满足服务请求时的原因
   * @return boolean：是否能满足请求
   */
public boolean listDetail(Object constraint, VariantHolder<Object> data,
                            VariantHolder<String> message) {
    try {
      // As in list, data.value must already be a single RecordSet.
      RecordSet detail = (RecordSet)data.value;

      // 构造预编译执行的对象及数据装载容器
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // A fixed condition DELETED = :DELETED is handed to composeSql along with the caller's
      // constraint. Rows are ordered by group, then SPEC_NUM.
      ProvideHelper.composeSql(statement, SPEC_SELECT,
                               "DELETED = :DELETED", "",
                               "SPEC_GRP_ID, SPEC_NUM", "", constraint, null);
      // The parameter is bound only after composeSql, because it exists only once the statement
      // has been built. Binding 'F' keeps flagged specs out of the result.
      statement.setString("DELETED", "F");
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), detail);
      statement.close();
      return true;
    } catch (Exception e) {
        ExceptionFormat.format(e, message);
        return false;
    }
  }
}
