/*
 * Maintains spec scopes: SPEC_SCP header rows and their SPEC_SCP_DTL detail rows. Detail reads
 * join SPEC to add each linked spec's code, group, number, name and description. Reads use
 * NamedStatement; get and getStructure use a two-element RecordSet array, with the header at 0 and
 * the detail at 1. add, modify and remove check a SPEC_SCOPE_* permission, then drive one
 * ResolveHelper and register SPEC_SCOPE download control. Detail rows are saved exactly as the
 * caller sent them: no defaults, generated IDs or delete flags. get throws RemoteException on
 * failure, while the others return false with message filled.
 */
package com.jalratro.crosslink.product.config.waiter;

import com.jalratro.crosslink.product.config.homeintf.SpecScopeHome;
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
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Waiter类SpecScopeWaiter, 维护表 SPEC_SCP 及其关联下级表 SPEC_SCP_DTL<br>
 */
public class SpecScopeWaiter
  implements SpecScopeHome {
  /**
   * 查询语句模板：SPEC_SCP
   */
  private final static String SPEC_SCP_SELECT =
    "SELECT SPEC_SCP_ID, SPEC_GRP_ID, SPEC_SCP_NAME, DESCRIPTION FROM SPEC_SCP ";
  /**
   * 查询语句模板：SPEC_SCP_DTL
   */
  private final static String SPEC_SCP_DTL_SELECT =
    "SELECT A.SPEC_SCP_ID, A.SPEC_ID, B.SPEC_CODE, B.SPEC_GRP_ID, B.SPEC_NUM, B.SPEC_NAME, B.DESCRIPTION FROM (SPEC_SCP_DTL A INNER JOIN SPEC B ON (A.SPEC_ID = B.SPEC_ID))";

  /**
   * 服务方法：获取返回数据的RecordSet的结构
   *
   * @param data VariantHolder 返回数据
   * @param message VariantHolder 返回不能满足服务请求时的原因
   * @return boolean 是否能满足请求
   */
  public boolean getStructure(VariantHolder<Object> data,
                              VariantHolder<String> message) throws RemoteException {
    try {
      // A null holder value gets two empty RecordSets. A supplied array may hold null in either
      // slot to skip loading that table's structure.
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
      // 查询表 SPEC_SCP 的结构
      statement.prepare(SPEC_SCP_SELECT + "WHERE 1 = 2");
      // The condition 1 = 2 is never true, so the query yields only the column layout, with zero
      // rows.
      ResultSet rs = statement.executeQuery();
      if (header != null) {
        RecordSetHelper.loadFromResultSet(rs, header);
      }
      if (detail != null) {
        // 查询表 SPEC_SCP_DTL 的结构
        statement.prepare(SPEC_SCP_DTL_SELECT + "WHERE 1 = 2");
        // The join template ends with a closing parenthesis, so WHERE follows it directly. The
        // result's columns come from both SPEC_SCP_DTL and SPEC.
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), detail);
      }
      statement.close();
      return true;
    } catch (Exception e) {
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
      // The key must be a String; any other type raises a cast failure, which becomes a
      // RemoteException.
      String SPEC_SCP_ID = (String)key;

      // With data null, no RecordSets are filled and only existence is checked.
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
      // 查询表 SPEC_SCP 的记录
      statement.prepare(SPEC_SCP_SELECT +
                        " WHERE SPEC_SCP_ID = :SPEC_SCP_ID ");
      statement.setString("SPEC_SCP_ID", SPEC_SCP_ID);
      ResultSet rs = statement.executeQuery();
      if (header != null) {
        RecordSetHelper.loadFromResultSet(rs, header);
        // When a header RecordSet is supplied, existence means at least one row was loaded.
        // Otherwise rs.next() decides.
        result = header.recordCount() > 0;
      } else {
        result = rs.next();
        rs.close();
      }
      statement.close();
      // The detail is loaded only when the scope exists. SpecGroupWaiter.get, by contrast, loads
      // its detail either way.
      if (result) { // 存在
        if (detail != null) {
          // 查询表 SPEC_SCP_DTL 的记录
          statement.prepare(SPEC_SCP_DTL_SELECT +
                            "WHERE A.SPEC_SCP_ID = :SPEC_SCP_ID");
          statement.setString("SPEC_SCP_ID", SPEC_SCP_ID);
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), detail);
        }
      } else { // 不存在
        // The template is formatted in a single pass, with the caption as argument 0 and the key
        // as argument 1. message must be non-null when the key is absent.
        message.value = MessageFormat.format(DataModel.getDefault().
                                             getSentence("MSG_UNKNOWN_OBJECT"),
                                             DataModel.getDefault().
                                             getCaption("SPEC_SCP"), SPEC_SCP_ID);
      }
      return result;
    } catch (Exception e) {
        // Any failure leaves as a RemoteException with the formatted text, rather than as false.
        throw new RemoteException(ExceptionFormat.format(e));
    }
  }
  /**
   * 服务方法：根据约束条件获取列表数据
   *
   * @param constraint Object：约束条件
   * @param data VariantHolder：返回数据
   * @param message VariantHolder：返回不能满足服务请求时的原因
   * @return boolean：是否能满足请求
   * @exception RemoteException：表示远程或数据库故障的异常
   */
  public boolean list(Object constraint, VariantHolder<Object> data,
                      VariantHolder<String> message) throws RemoteException {
    try {
      // data.value must already hold a single RecordSet.
      RecordSet header = (RecordSet)data.value;

      // 构造预编译执行的对象及数据装载容器
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // The SELECT is composed from the template plus the caller's constraint, with no fixed
      // condition.
      ProvideHelper.composeSql(statement, SPEC_SCP_SELECT, "", "",
                               "", "SPEC_SCP_ID", constraint, null);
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
   * @exception RemoteException：表示远程或数据库故障的异常
   */
  public boolean add(Object key, Object data, VariantHolder<Object> key2,
                     VariantHolder<Object> data2, VariantHolder<String> message) throws
      RemoteException {
    try {
    	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SPEC_SCOPE_ADD", Global.UNKNOWN_ID,
                   message))
         throw new Exception(message.value);
    	// key2 is set only after permission passes, so on refusal it keeps the caller's value.
    	// SpecGroupWaiter.add does the opposite.
    	key2.value = key;
      // 实例化数据解析对象
      ResolveHelper resolveHelper = new ResolveHelper();
      // 设置与数据库事务关联的的Connection
      resolveHelper.db = TxUnit.getConnection();
      // 设置正在处理的表名
      resolveHelper.table = "SPEC_SCP";
      // 设置下级表的表名数组
      resolveHelper.childTables = new String[] {"SPEC_SCP_DTL"};
      // 设置字段取值模式
      resolveHelper.option = 1;
      // 表 SPEC_SCP
      DeltaRecordSet header = ((DeltaRecordSet[])data)[0];
      // 相应的下级表 SPEC_SCP_DTL
      DeltaRecordSet detail = ((DeltaRecordSet[])data)[1];

      //表SPEC_SCP外键值
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      // 表 SPEC_SCP外键值
      foreignKeyValues.put("SPEC_SCP_ID", key2.value);
      // The new scope key becomes the SPEC_SCP_ID foreign-key value for both saves.
      resolveHelper.foreignKeyValues = foreignKeyValues;
      // 将表 SPEC_SCP 的ChangeList写入数据库执行
      resolveHelper.save(header);

      // 设置正在处理的表名
      resolveHelper.table = "SPEC_SCP_DTL";
      // 设置下级表的表名数组
      resolveHelper.childTables = null;
      // The detail is saved as sent, with no deletedMarks. data2 is not assigned, so the caller
      // gets no result rows back.
      resolveHelper.save(detail);

      // 通知下载控制
      WaiterFactory.getWaiter(SysDownloadControlHome.class).
      	register(null, Global.GLOBAL_ID, "SPEC_SCOPE", "*", "*", "O");

      // 处理完毕
      return true;
    } catch (Exception e) {
        // A refused permission, or a failure in either save or in the registration, ends here. The
        // text goes into message and rollback is requested.
        ExceptionFormat.format(e, message);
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
   * @exception RemoteException：表示远程或数据库故障的异常
   */
  public boolean modify(Object key, Object data, VariantHolder<Object> key2,
                        VariantHolder<Object> data2, VariantHolder<String> message) throws
      RemoteException {
    // An empty key2 means the key is unchanged. For example, key "S1" with key2 null gives key2
    // "S1", and changeKey is skipped.
    if (key2.value == null) {
      key2.value = key;
    }
    try {
    	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SPEC_SCOPE_MODIFY", Global.UNKNOWN_ID,
                   message))throw new Exception(message.value);;
      // 实例化数据解析对象
      ResolveHelper resolveHelper = new ResolveHelper();
      // 设置与数据库事务关联的Connection
      resolveHelper.db = TxUnit.getConnection();
      // 设置正在处理的表名
      resolveHelper.table = "SPEC_SCP";
      // 设置下级表的表名数组
      resolveHelper.childTables = new String[] {"SPEC_SCP_DTL"};
      // 设置字段取值模式
      resolveHelper.option = 1;

      // 如果主记录的键名被修改则先改变键值
      if (!key.equals(key2.value)) {
        // changeKey runs before either save, with the new key first and the old key second.
        resolveHelper.changeKey(key, key2.value);
      }

      // 表 SPEC_SCP
      DeltaRecordSet header = ((DeltaRecordSet[])data)[0];
      // 相应的下级表 SPEC_SCP_DTL
      DeltaRecordSet detail = ((DeltaRecordSet[])data)[1];

      // 设置外键值数组
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      // The foreign-key value is key2.value, the key before any change.
      foreignKeyValues.put("SPEC_SCP_ID", key2.value);
      resolveHelper.foreignKeyValues = foreignKeyValues;

      // 将表 SPEC_SCP 的ChangeList写入数据库执行
      resolveHelper.save(header);

      // 设置正在处理的表名
      resolveHelper.table = "SPEC_SCP_DTL";
      // 设置下级表的表名数组
      resolveHelper.childTables = null;

      // As in add, the detail rows are saved unchanged and data2 is left unassigned.
      resolveHelper.save(detail);

      // 通知下载控制
      WaiterFactory.getWaiter(SysDownloadControlHome.class).
      	register(null, Global.GLOBAL_ID, "SPEC_SCOPE", "*", "*", "O");

      // 处理完毕
      return true;
    } catch (Exception e) {
        // Rollback is requested here to cover changeKey and both saves.
        ExceptionFormat.format(e, message);
        TxUnit.setRollback();
        return false;
    }
  }
  /**
   * 服务方法：删除一条记录
   *
   * @param key Object：要删除数据的键
   * @param message VariantHolder：返回不能满足服务请求时的原因
   * @return boolean：是否能满足请求
   * @exception RemoteException：表示远程或数据库故障的异常
   */
  public boolean remove(Object key, VariantHolder<String> message) throws
      RemoteException {
    try {
    	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SPEC_SCOPE_DELETE", Global.UNKNOWN_ID,
                   message))throw new Exception(message.value);
      // 实例化数据解析对象
      ResolveHelper resolveHelper = new ResolveHelper();
      // 设置与数据库事务关联的Connection
      resolveHelper.db = TxUnit.getConnection();
      // 设置正在处理的表名
      resolveHelper.table = "SPEC_SCP";
      // 设置下级表的表名数组
      resolveHelper.childTables = new String[] {"SPEC_SCP_DTL"};
      // Unlike the group remove, childTables is set to SPEC_SCP_DTL before removeByKey. No flag
      // update is issued afterwards.
      resolveHelper.removeByKey(key);

      // 通知下载控制
      WaiterFactory.getWaiter(SysDownloadControlHome.class).
      	register(null, Global.GLOBAL_ID, "SPEC_SCOPE", "*", "*", "O");

      // 处理完毕
      return true;
    } catch (Exception e) {
        // A refused permission or a failed removal or registration reports false and requests
        // rollback.
        ExceptionFormat.format(e, message);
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
      // data.value must already be a single RecordSet.
      RecordSet detail = (RecordSet)data.value;

      // 构造预编译执行的对象及数据装载容器
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // There is no fixed condition, so the caller's constraint alone filters the rows. The order
      // columns are qualified with alias A because of the join.
      ProvideHelper.composeSql(statement, SPEC_SCP_DTL_SELECT, "", "",
                               "A.SPEC_SCP_ID, A.SPEC_ID", "", constraint, null);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), detail);
      statement.close();
      return true;
    } catch (Exception e) {
        ExceptionFormat.format(e, message);
        return false;
    }
  }
}
