/*
 * Serves the SLI_TYPE configuration table to remote callers, with every read built on one SELECT
 * that joins each SLI_TYPE row to its PSI_TYPE row. getStructure, get and list run that query on
 * the TxUnit connection and load the rows into the caller's RecordSet, each adding its own WHERE
 * clause. get reports failure by throwing, and the other methods return false and fill the error
 * holder. flush first checks add, modify and delete rights for the record states present, saves
 * the delta to SLI_TYPE, audits each deletion, and calls TxUnit.setRollback on any failure.
 */
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.SliTypeHome;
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

public class SliTypeWaiter implements SliTypeHome {

	/**
	 * An empty result from the never-true WHERE 1 = 2 gives the caller the joined columns with no
	 * data. A null params.value is first replaced by a new TransientRecordSet.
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
	String sliType = (String)keys;
	// 客户端需要结果集时初始化
	if (params != null) {
		// When params is null, get only checks that the key exists and loads nothing.
		if (params.value == null) {
			params.value = new TransientRecordSet();
		}
	}
	RecordSet record = (params == null) ? null : (RecordSet) params.value;

	//获得数据库连接并将SQL语句初始化到NamedStatement
	NamedStatement stat = new NamedStatement(TxUnit.getConnection());

	stat.prepare(this.baseSelectSql +
	"WHERE A.SLI_TYPE = :SLI_TYPE");
	//设定参数的值
	stat.setString("SLI_TYPE",sliType);
	//执行查询
	ResultSet resultSet = stat.executeQuery();
	boolean qualified;
	// Existence is taken from the loaded row count when a record set exists. Otherwise one next()
	// call decides it, and the result set is closed here.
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

	// An unknown key throws with the MSG_UNKNOWN_OBJECT sentence filled with the SLI_TYPE caption
	// and the key. So a normal return always gives true.
	if (!qualified) {
		//如果不存在抛出异常
		throw new Exception(MessageFormat.format(
				DataModel.getDefault().
				getSentence("MSG_UNKNOWN_OBJECT")
				, DataModel.getDefault().
				getCaption("SLI_TYPE")
				, sliType));
	}
	return qualified;
	}
	catch (Exception ex) {
		// The caller gets a RemoteException with the formatted message, and error is not filled.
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
    try {
    //设置查询条件字段与物理字段的匹配表
	HashMap<String,String> hsc = new HashMap<String,String>();
	// Maps each condition field name to its qualified column, with A being SLI_TYPE and B being
	// PSI_TYPE, so a name resolves to a single table in the join.
	hsc.put("SLI_TYPE", "A.SLI_TYPE");
	hsc.put("DESCRIPTION", "A.DESCRIPTION");
	hsc.put("PSI_TYPE", "A.PSI_TYPE");
	hsc.put("ACTIVE", "A.ACTIVE");
	hsc.put("RCV_WAREH_REQD", "B.RCV_WAREH_REQD");
	hsc.put("PUI_AUTO_GEN", "B.PUI_AUTO_GEN");
	hsc.put("PUI_AUTO_CHK", "B.PUI_AUTO_CHK");
	hsc.put("DELIV_WAREH_REQD", "B.DELIV_WAREH_REQD");
	hsc.put("SLI_AUTO_GEN", "B.SLI_AUTO_GEN");
	hsc.put("SLI_AUTO_CHK", "B.SLI_AUTO_CHK");
	hsc.put("TF_REQD", "B.TF_REQD");
	hsc.put("RQD_CTRL", "B.RQD_CTRL");
	hsc.put("RQD_CTRL_ALT", "B.RQD_CTRL_ALT");
	hsc.put("BXI_ENABLED", "B.BXI_ENABLED");
	hsc.put("BXI_ENABLED_ALT", "B.BXI_ENABLED_ALT");
	hsc.put("PSC_TYPE", "B.PSC_TYPE");
	hsc.put("ACTIVE", "A.ACTIVE");
		//初始化服务器端结果集
		RecordSet rs = (RecordSet) params.value;
		//获取数据库连接并将SQL语句初始化到NamedStatement
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		// SLI_TYPE is passed as the ordering column, and composeSql puts the finished statement
		// into ns. The RecordSet in params.value must already exist, since list does not create
		// one.
		ProvideHelper.
			composeSql(ns, this.baseSelectSql, "", "", "", "SLI_TYPE", condition , hsc);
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
    // The same DeltaRecordSet serves the rights checks, the save and the audit loop.
    DeltaRecordSet rds = (DeltaRecordSet)params;

    SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class);
    /** 判断权限 (记录状态: 1 新增, 2 修改, 3 删除) */
    for (int i = 0; i < rds.recordCount(); i++) {
    	// Each right is checked only for the first record in its state. For example, states 3, 3,
    	// 2 call validate twice: SLI_TYPE_DELETE at index 0 and SLI_TYPE_MODIFY at index 2.
    	if (rds.getState(i) == 1 && !sp_ARL) {

        	// A refusal throws before any write, carrying the message validate left in error.
        	if (!paHome.validate(null, "SLI_TYPE_ADD", Global.UNKNOWN_ID, error)) {
               throw new Exception(error.value);
            }
            sp_ARL = true;
        }
        if (rds.getState(i) == 2 && !sp_PCH) {

        	if (!
             paHome.validate(null, "SLI_TYPE_MODIFY", Global.UNKNOWN_ID, error)) {
            	throw new Exception(error.value);
            }
            sp_PCH = true;
        }
        if (rds.getState(i) == 3 && !sp_DTL) {

        	if (!paHome.validate(null, "SLI_TYPE_DELETE", Global.UNKNOWN_ID, error)) {
            	throw new Exception(error.value);
            }
            sp_DTL = true;
        }
        // After all three rights pass, the remaining records cannot trigger another check.
        if (sp_ARL && sp_PCH && sp_DTL)
            break;
    }
    //建立ResolveHelper对象
    ResolveHelper rr = new ResolveHelper();
    // The save goes to the SLI_TYPE table through the same TxUnit connection the queries use.
    rr.db = TxUnit.getConnection();
    //定义表名
    rr.table = "SLI_TYPE";
    rr.option = 1;
    //保存更新数据
  	rr.save((DeltaRecordSet)params);
    // The client receives no change set back.
    persistentChanges.value = null;

    SysAuditHome auditHome =  WaiterFactory.getWaiter(SysAuditHome.class);

    // Each deleted record gets one audit entry with its SLI_TYPE key, written only after the save
    // returned.
    for (int i = 0; i < rds.recordCount(); i++) {
    	if (rds.getState(i) == 3) {
        	auditHome.audit(null, "SLI_TYPE_DELETE", rds.getNewRecord(i).getField("SLI_TYPE").
                            getString());
        }
    }
	   return true;
	}
	catch (Exception ex) {
		ExceptionFormat.format(ex, error);
		// Every failure in flush, whether from a right, the save or an audit, marks the
		// transaction for rollback and returns false with error filled.
		TxUnit.setRollback();
		return false;
	}
}

  // ~ 私有SQL语句 //////////////////////////////////////////////////////////

private static final String baseSelectSql = "SELECT A.SLI_TYPE, A.DESCRIPTION, A.PSI_TYPE, A.ACTIVE, "+
"B.RCV_WAREH_REQD, B.PUI_AUTO_GEN, B.PUI_AUTO_CHK, "+
"B.DELIV_WAREH_REQD, B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, "+
"B.TRAN_UNIT_REQD, B.TF_REQD, B.RQD_CTRL, "+
"B.RQD_CTRL_ALT, B.BXI_ENABLED, B.BXI_ENABLED_ALT, "+
"B.PSC_TYPE, B.PROD_CAT_ID "+
"FROM SLI_TYPE A INNER JOIN PSI_TYPE B ON (A.PSI_TYPE =B.PSI_TYPE)";

}
