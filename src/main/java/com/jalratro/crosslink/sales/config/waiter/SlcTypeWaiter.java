/*
 * Serves the SLC_TYPE configuration table to remote callers, with every read built on one SELECT
 * that joins each SLC_TYPE row to its PSC_TYPE row. getStructure, get and list run that query on
 * the TxUnit connection and load the rows into the caller's RecordSet; they differ only in the
 * WHERE clause they add. get reports failure by throwing, while getStructure, list and flush
 * return false and fill the error holder. flush checks the user's add, modify and delete rights,
 * saves the delta to SLC_TYPE, audits each deletion, and calls TxUnit.setRollback on any failure.
 */
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.SlcTypeHome;
import com.jalratro.crosslink.types.Global;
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

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SlcTypeWaiter implements SlcTypeHome {

  /**
   * Returns the column layout of the joined query without any rows: WHERE 1 = 2 is never true, so
   * the result set is empty and loading it fills in only the field definitions. A null
   * params.value is replaced by a new TransientRecordSet first, and the caller reads it back from
   * the holder.
   */
  public boolean getStructure(VariantHolder<Object> params,
                              VariantHolder<String> error) throws RemoteException{
    try {
      if (params.value == null)
			params.value = new TransientRecordSet();
		//取得服务器端的结果集对象
		RecordSet record = (RecordSet) params.value;

      //获得数据库连接并将SQL语句初始化到NamedStatement
      NamedStatement stmt =
          new NamedStatement(TxUnit.getConnection());
      stmt.prepare(baseSelectSql + "WHERE 1 = 2");
      RecordSetHelper.
			loadFromResultSet(stmt.executeQuery(), //执行查询
	            record);                   		 //将结果集加载到数据模式对象
    	//关闭连接
      stmt.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      return false;
    }
  }

  /**
 * Gets the record with the given key; throws if it does not exist.
 */
public boolean get(Object keys, VariantHolder<Object> params, VariantHolder<String> error) throws RemoteException{

	try {
	//取得主键值
	String slcType = (String)keys;
	// 客户端需要结果集时初始化
	if (params != null) {
		// A null params means the caller wants only an existence check, so no record set is
		// created and record below stays null.
		if (params.value == null) {
			params.value = new TransientRecordSet();
		}
	}
	RecordSet record = (params == null) ? null : (RecordSet) params.value;

	//获得数据库连接并将SQL语句初始化到NamedStatement
	NamedStatement stat = new NamedStatement(TxUnit.getConnection());

	stat.prepare(this.baseSelectSql +
	"WHERE A.SLC_TYPE = :SLC_TYPE");
	//设定参数的值
	stat.setString("SLC_TYPE",slcType);
	//执行查询
	ResultSet resultSet = stat.executeQuery();
	boolean qualified;
	// With a record set, existence is judged by the number of rows loaded. Without one, a single
	// next() call decides it, and the result set is closed here because nothing else reads it.
	if (record != null) {
		RecordSetHelper.
      loadFromResultSet(resultSet, record);
		qualified = record.recordCount() > 0;
	}
	else {
		qualified = resultSet.next();
		resultSet.close();
	}
	stat.close();

	// A missing key is an error rather than a false result. The message fills the
	// MSG_UNKNOWN_OBJECT sentence with the SLC_TYPE caption and the key, so whenever get returns
	// at all, it returns true.
	if (!qualified) {
		//如果不存在抛出异常
		throw new Exception(MessageFormat.format(
				DataModel.getDefault().
				getSentence("MSG_UNKNOWN_OBJECT")
				, DataModel.getDefault().
				getCaption("SLC_TYPE")
				, slcType));
	}
	return qualified;
	}
	catch (Exception ex) {
		// Failures here leave error untouched and reach the caller as a RemoteException carrying
		// the formatted message.
		throw new RemoteException(
			ExceptionFormat.format(ex));
	}
}//~ get

/**
 * Returns a list of dataset.
 */
  public boolean list(Object condition,
                      VariantHolder<Object> params,
                      VariantHolder<String> error) throws RemoteException {
    // params.value must already hold a RecordSet, because list does not create one the way
    // getStructure and get do.
    try {
		//初始化服务器端结果集
		RecordSet rs = (RecordSet) params.value;
		//获取数据库连接并将SQL语句初始化到NamedStatement
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		// The names both joined tables hold (PSC_TYPE, DESCRIPTION) are mapped to their A. columns;
		// the others reach composeSql as they are. A.SLC_TYPE is the ordering column.
		HashMap map = new HashMap();
		map.put("PSC_TYPE", "A.PSC_TYPE");
		map.put("DESCRIPTION", "A.DESCRIPTION");
		// The three empty strings and the ordering column are passed by position, and composeSql
		// writes the finished statement into ns before it runs.
		ProvideHelper.
			composeSql(ns, this.baseSelectSql, "", "", "", "A.SLC_TYPE", condition , map);
		//执行查询
        RecordSetHelper.
            loadFromResultSet(ns.executeQuery(), //执行查询
                              rs); //将结果集加载到数据模式对象
		//关闭连接
		ns.close();
		return true;
	}
	catch (Exception ex) {
		ExceptionFormat.format(ex, error);
		return false;
	}
}

/**
 * This method is only used to resolve the record set
 */
public boolean flush(Object params, VariantHolder<Object> persistentChanges, VariantHolder<String> error) throws RemoteException{
	try {
	//是否增加权限标识
	boolean sp_ARL = false;
	//是否修改权限标识
	boolean sp_PCH = false;
	//是否删除权限标识
	boolean sp_DTL = false;
    // params must be a DeltaRecordSet, and the same set is read three times: for the rights
    // checks, for the save, and again for the audit.
    DeltaRecordSet rds = (DeltaRecordSet)params;

    SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class);
    /** 判断权限 (记录状态: 1 新增, 2 修改, 3 删除) */
    for (int i = 0; i < rds.recordCount(); i++) {
    	// Each right is validated at most once per flush, the first time a record in its state
    	// appears. For example, states 2, 2, 1, 2 validate SLC_TYPE_MODIFY at index 0 and
    	// SLC_TYPE_ADD at index 2, and the loop runs to the end because no delete was seen.
    	if (rds.getState(i) == 1 && !sp_ARL) {

        	// A refused right stops the flush before anything is written. The message validate
        	// leaves in error becomes the exception text, and the catch formats it back into
        	// error.
        	if (!paHome.validate(null, "SLC_TYPE_ADD", Global.UNKNOWN_ID, error)) {
               throw new Exception(error.value);
            }
            sp_ARL = true;
        }
        if (rds.getState(i) == 2 && !sp_PCH) {

        	if (!
             paHome.validate(null, "SLC_TYPE_MODIFY", Global.UNKNOWN_ID, error)) {
            	throw new Exception(error.value);
            }
            sp_PCH = true;
        }
        if (rds.getState(i) == 3 && !sp_DTL) {

        	if (!paHome.validate(null, "SLC_TYPE_DELETE", Global.UNKNOWN_ID, error)) {
            	throw new Exception(error.value);
            }
            sp_DTL = true;
        }
        // Once all three rights are confirmed, no later record can need another check, so the scan
        // stops early.
        if (sp_ARL && sp_PCH && sp_DTL)
            break;
    }
    //建立ResolveHelper对象
    ResolveHelper  rr = new ResolveHelper();
    // Changes are written through the same TxUnit connection the queries use.
    rr.db = TxUnit.getConnection();
    //定义表名
    rr.table = "SLC_TYPE";
    rr.option = 1;
    //保存更新数据
  	rr.save((DeltaRecordSet)params);
    // Nothing is handed back to the client after the save.
    persistentChanges.value = null;

    SysAuditHome auditHome =  WaiterFactory.getWaiter(SysAuditHome.class);

    // Deletions are audited only after the save has succeeded, with one entry per deleted record
    // keyed by its SLC_TYPE value. An audit that throws still lands in the catch.
    for (int i = 0; i < rds.recordCount(); i++) {
    	if (rds.getState(i) == 3) {
        	auditHome.audit(null, "SLC_TYPE_DELETE", rds.getNewRecord(i).getField("SLC_TYPE").
                            getString());
        }
    }
	   return true;
	}
	catch (Exception ex) {
		ExceptionFormat.format(ex, error);
		// A refused right, a failed save or a failed audit all end here. Each marks the
		// transaction for rollback and is reported through error with false.
		TxUnit.setRollback();
		return false;
	}
}

  // ~ 私有SQL语句 //////////////////////////////////////////////////////////

  private static final String baseSelectSql =
    "SELECT A.SLC_TYPE, A.DESCRIPTION, A.PSC_TYPE, A.SL_BRDG_MODE, A.SL_BRDG_MODE_ALT, "
    + "B.IS_SL_ITMD, B.IS_SL_ITMD_ALT, B.IS_PU_ITMD, B.IS_PU_ITMD_ALT, "

    + "A.AF_REQD, A.AF_REQD_ALT, A.ACTIVE, "
    + "B.RCV_WAREH_REQD, B.PUC_AUTO_GEN, B.PUC_AUTO_CHK, "
    + "B.DELIV_WAREH_REQD, B.SLC_AUTO_GEN, B.SLC_AUTO_CHK, "
    + "B.TRAN_UNIT_REQD, B.DR_DIFF_JGD, B.DR_DIFF_JGD_ALT, "

    + "B.MULTI_IMPL, B.MULTI_IMPL_ALT, B.IMPL_BY_INS, B.IMPL_BY_INS_ALT, "
    + "B.IS_SPOT, B.IS_SPOT_ALT, B.PRC_SITE, B.PRC_SITE_ALT, "

    + " B.RQD_CTRL, B.RQD_CTRL_ALT, B.FIXED_UNIT_PRICE, B.SPL_ENABLED, "
    + " B.SPL_ENABLED_ALT, B.EXBL_RATE, B.IS_CMS, B.IS_CMS_ALT, "

    + " B.PS_STL_MTHD, B.PS_STL_MTHD_ALT, B.MFZ_ENABLED, B.MFZ_ENABLED_ALT, "
    + " B.PS_MFZ_SITE, B.PS_MFZ_SITE_ALT, B.DPST_RATE, B.GM_ENABLED, B.GM_ENABLED_ALT, B.GM_RATE, "
    + " B.BXI_ENABLED, B.BXI_ENABLED_ALT, B.PLAN_CTRL, B.PLAN_CTRL_ALT, B.PROD_CAT_ID "
    + " FROM (SLC_TYPE A INNER JOIN PSC_TYPE B ON (A.PSC_TYPE = B.PSC_TYPE))";

}
