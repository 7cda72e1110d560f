/*
 * Serves the administrative-area document: one AREA master row per area type, its AREA_DTL area
 * rows, and AREA_ITM adjacency rows keyed by area type and centre area code. Read methods build
 * SQL from the two base queries, run it through a NamedStatement on the TxUnit connection, and
 * load the rows into caller-supplied RecordSets through RecordSetHelper. Write methods first check
 * a permission through SysUserPaHome. add and modify then hand DeltaRecordSets to a single
 * ResolveHelper, which is retargeted from AREA to AREA_DTL between the two saves. Every write
 * failure calls TxUnit.setRollback, and add, modify and remove register an AREA download entry
 * once their data work succeeds.
 */
package com.jalratro.crosslink.config.waiter;

import com.jalratro.crosslink.config.homeintf.AreaHome;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * 行政区域子单据操作类<br>
 * 组成资料：区域行政分类信息、区域信息、区域相邻信息
 */
public class AreaWaiter implements AreaHome {
    /**
	 * 行政区域类别信息表的查询SQL语句，即行政区域类别的主资料记录查询
     */
	private static final String SELECT_AREA_JOIN =
		  "SELECT A.AREA_TYPE, A.DESCRIPTION, A.OPR_ID, B.PRSNL_CODE AS OPR_CODE, "
		+ "B.FULL_NAME AS OPR_NAME, A.UPD_TIME FROM "
        + "(AREA A LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID)) "
		;
    /**
	 * 行政区域信息表的查询SQL语句，即行政区域资料记录查询
     */
	private static final String SELECT_AREA_DTL =
	      "SELECT AREA_CODE, AREA_LVL, PARN_AREA_CODE, DESCRIPTION, LONG_DESC FROM AREA_DTL "
	    ;
    
    /**
     * 返回主表和子表的空记录及结构，将数据表的结构赋给主、子表的行集合对象
     * @param arecords 输入的结果集  (RecordSet[])，其中arecords[0]保存行政区域类别 (AREA)主
     *                 资料表的记录及结构，而arecords[1]保存行政区域资料 (AREA_DTL)子资料表的记录及结构
     * @param err 异常信息 (String)
     * @return 执行结果 (true: 所有数据操作都成功，此时err参数为null或空值,
     *                   false: 有部分或全部数据操作都失败，此时错误原因保存在err参数中)
     */
    public boolean getStructure(VariantHolder<Object> arecords, VariantHolder<String> err) {
        try {
            // define the records structure and content
            if (arecords.value == null) {
                // A null holder value gets two fresh TransientRecordSets. An array supplied by the
                // caller must have at least two elements, and a null slot skips loading that
                // table.
                arecords.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
            }
            
            RecordSet mrecords = ((RecordSet[])arecords.value)[0];
            RecordSet srecords = ((RecordSet[])arecords.value)[1];
            
            NamedStatement nstat = new NamedStatement(TxUnit.getConnection());
            // The condition 1=2 is always false, so the query returns no rows and loading it
            // copies only the column layout of the joined AREA query into the master set.
            nstat.prepare(SELECT_AREA_JOIN + "WHERE 1=2");
            ResultSet rs = nstat.executeQuery();
            if (mrecords != null) { RecordSetHelper.loadFromResultSet(rs, mrecords); }
            if (srecords != null) {
                // The same statement is re-prepared for the detail query, which gives the second
                // set the AREA_DTL columns and no rows.
                nstat.prepare(SELECT_AREA_DTL + "WHERE 1=2");
                RecordSetHelper.loadFromResultSet(nstat.executeQuery(), srecords); 
            }
            nstat.close();
            
            return true;
        } catch (Exception exp) {
            // Errors are reported through err and a false result rather than thrown, unlike in
            // get.
            ExceptionFormat.format(exp, err);
            
            return false;
        }
    }
    
    /**
     * 回传指定主键的记录
     * @param key 主键 (String)，即区域类别
     * @param arecords 资料集 (RecordSet[])，其中arecords[0]保存行政区域类别 (AREA)主
     *                 资料表的记录，而arecords[1]保存行政区域资料 (AREA_DTL)子资料表的记录
     * @param err 异常信息 (String)
     * @return 执行结果 (true: 找到指定的记录,
     *                   false: 没有找到记录，此时err参数返回说明)
     * @throws RemoteException;
     */
    public boolean get(Object key, VariantHolder<Object> arecords, VariantHolder<String> err) throws RemoteException {
    	try {
    		// Unlike getStructure, arecords itself may be null here; then the method only checks
    		// whether the area type exists.
    		if (arecords != null && arecords.value == null) {
    			arecords.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
    		}
    		String atype = (String)key;
        
    		RecordSet mrecords = (arecords != null) ? ((RecordSet[])arecords.value)[0] : null;
    		RecordSet srecords = (arecords != null) ? ((RecordSet[])arecords.value)[1] : null;
        
    		String sql = SELECT_AREA_JOIN + "WHERE A.AREA_TYPE = :AREA_TYPE";
        
    		NamedStatement nstat = new NamedStatement(TxUnit.getConnection());
    		nstat.prepare(sql);
    		nstat.setString("AREA_TYPE", atype);
        
    		ResultSet rs = nstat.executeQuery();
    		boolean rc;
    		// With a master set, the row count decides the result. Without one, the first
    		// rs.next() decides it, so a null holder still tells whether the area type exists.
    		if (mrecords != null) {
    			RecordSetHelper.loadFromResultSet(rs, mrecords);
    			rc = mrecords.recordCount() > 0;
    		} else { rc = rs.next(); }
        
    		if (rc) {
    			//如果不为null,读明细资料（若有于区域子资料表中）
    			if (srecords != null) {
    				// Detail rows are loaded only after the master row is found, and they are
    				// ordered by AREA_LVL and then AREA_CODE.
    				nstat.prepare(SELECT_AREA_DTL + "WHERE AREA_TYPE = :AREA_TYPE ORDER BY AREA_LVL, AREA_CODE");
    				nstat.setString("AREA_TYPE", atype);
    				RecordSetHelper.loadFromResultSet(nstat.executeQuery(), srecords);
    			}
    		} else {
    			// A missing area type is not an exception: err gets the MSG_UNKNOWN_OBJECT
    			// sentence filled with the AREA caption and the requested type, and the method
    			// returns false.
    			err.value = MessageFormat.format(DataModel.getDefault()
    					.getSentence("MSG_UNKNOWN_OBJECT"),
    					new Object[] { DataModel.getDefault().getCaption("AREA"), atype });
    		}
        
    		nstat.close();
        
    		return rc;
    	} catch (Exception exp) {
    		// Database failures surface as RemoteException, so callers must tell a false result
    		// (not found) apart from a thrown error.
    		throw new RemoteException(ExceptionFormat.format(exp));
    	}
    }

    /**
     * 传回所有的资料 (用于主资料)
     * @param params 查询条件 (Object)
     * @param arecords 资料集 (RecordSet)
     * @param err 异常信息 (String)
     * @return 执行结果 (true: 所有数据操作都成功，此时err参数为null或空值,
     *                   false: 有部分或全部数据操作都失败，此时错误原因保存在err参数中)
     */
    public boolean list(Object params, VariantHolder<Object> arecords, VariantHolder<String> err) {
        try {
            // load the records content
            RecordSet records = (RecordSet)arecords.value;
            // Maps each output column of the joined query to its table-qualified SQL expression.
            // The map is passed to ProvideHelper.composeSql together with the caller's params.
            HashMap<String, String> cmap = new HashMap<String, String>();
            cmap.put("AREA_TYPE", "A.AREA_TYPE");
            cmap.put("DESCRIPTION", "A.DESCRIPTION");
            cmap.put("OPR_ID", "A.OPR_ID");
            cmap.put("OPR_CODE", "B.PRSNL_CODE");
            cmap.put("OPR_NAME", "B.FULL_NAME");
            cmap.put("UPD_TIME", "A.UPD_TIME");
        
        	// 权限验证
    		if (!WaiterFactory
    				.getWaiter(SysUserPaHome.class).validate(null, "AREA_VIEW", Global.UNKNOWN_ID, err)) {
                // A failed AREA_VIEW check is turned into an exception carrying err.value as
                // validate left it, so the shared catch formats err and returns false.
                throw new Exception(err.value);
    		}
            
            // 从页面限制条件中获取查询条件
            NamedStatement nstat = new NamedStatement(TxUnit.getConnection());
            // No prepare call follows; the statement is executed directly after composeSql has
            // built it from SELECT_AREA_JOIN and params.
            ProvideHelper.composeSql(nstat, SELECT_AREA_JOIN, "", "", "", "A.AREA_TYPE", params, cmap);
        
            RecordSetHelper.loadFromResultSet(nstat.executeQuery(), records);
            nstat.close();
            
            return true;
        } catch (Exception exp) {
            ExceptionFormat.format(exp, err);
            
            return false;
        }
    }

    /**
     * 加入一笔主记录及明细资料
     * @param param 主键，即区域类别
     * @param arecords 输入的新增资料 (DeltaRecordSet[])，arecords[0]为主记录，arecords[1]为明细记录
     * @param newParam 返回的主键
     * @param rrecords 返回的记录集
     * @param err 异常信息 (String)
     * @return 执行结果 (true: 所有数据操作都成功，此时err参数为null或空值,
     *                   false: 有部分或全部数据操作都失败，此时错误原因保存在err参数中)
     */
    public boolean add(Object param, Object arecords, VariantHolder<Object> newParam,
                       VariantHolder<Object> rrecords, VariantHolder<String> err) {
        try {
            // The returned key is always the key that was passed in; add never renames the area
            // type.
            newParam.value = param;
            
            // is authorized
    		if (!WaiterFactory
    				.getWaiter(SysUserPaHome.class).validate(null, "AREA_ADD", Global.UNKNOWN_ID, err)) {
                throw new Exception(err.value);
    		}
            
            // arecords must be a DeltaRecordSet array, with the master changes at index 0 and the
            // detail changes at index 1.
            DeltaRecordSet msrc = ((DeltaRecordSet[])arecords)[0];
            DeltaRecordSet ssrc = ((DeltaRecordSet[])arecords)[1];

            // The first new master record has OPR_ID, OPR_CODE and OPR_NAME overwritten from the
            // session topics USER_ID, USER_CODE and USER_NAME. Its UPD_TIME is set from
            // SysInformationHome.now, replacing whatever the client sent.
            SysInformationHome sieh = WaiterFactory.getWaiter(SysInformationHome.class);
           //更新OPR_ID \OPR_CODE\OPR_NAME\UPD_TIME
            msrc.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().
                                                                  getContext().getTopic("USER_ID"));
            msrc.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().
                                                                    getContext().getTopic("USER_CODE"));
            msrc.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().
                                                                    getContext().getTopic("USER_NAME"));
            msrc.getNewRecord(0).getField("UPD_TIME").setTimestamp(sieh.now());
            
            // One ResolveHelper writes both levels. AREA is saved with AREA_DTL and AREA_ITM named
            // as child tables, and foreignKeyValues binds AREA_TYPE to the new key.
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "AREA";
            rh.childTables = new String[] { "AREA_DTL", "AREA_ITM" };
            rh.option = 1;
            HashMap<String, Object> fkvs = new HashMap<String, Object>();
            fkvs.put("AREA_TYPE", newParam.value);
            rh.foreignKeyValues = fkvs;
            rh.save(msrc); //写主记录
            
            // Only the table and the child list are switched before the detail save; the AREA_TYPE
            // binding set for the master save stays in place.
            rh.table = "AREA_DTL";
            rh.childTables = new String[] { "AREA_ITM" };
            rh.save(ssrc);
            // The applied changes are copied into fresh DeltaRecordSets in the same master/detail
            // order. rrecords is optional and is filled only when it is given.
            DeltaRecordSet[] rets = new DeltaRecordSet[] { new DeltaRecordSet(), 
            												new DeltaRecordSet() };
            RecordSetHelper.saveToDeltaRecordSet(msrc, rets[0]);
            RecordSetHelper.saveToDeltaRecordSet(ssrc, rets[1]);
            
            if (rrecords != null) { rrecords.value = rets; }
            
            //登记下载接口信息
            SysDownloadControlHome sdch = WaiterFactory
            		.getWaiter(SysDownloadControlHome.class);
            // Registration runs only after both saves have succeeded; if it fails, the catch still
            // calls TxUnit.setRollback.
            sdch.register(null, Global.GLOBAL_ID, "AREA", "*", "*", "O");
            
            return true;
        } catch (Exception exp) {
		    ExceptionFormat.format(exp, err);
            // Every failure ends in TxUnit.setRollback before returning false, including a denied
            // AREA_ADD permission.
            TxUnit.setRollback();
		
		    return false;
        }
    }
        
    /**
     * 更新&删除指定主键的一笔主记录及明细资料
     * @param param 主键
     * @param arecords 更新&删除资料(类型为DeltaRecordSet[])
     * @param newParam 更新后的新主键
     * @param rrecords 均返回的资料集
     * @param err 异常信息 (String)
     * @return 执行结果 (true: 所有数据操作都成功，此时err参数为null或空值,
     *                   false: 有部分或全部数据操作都失败，此时错误原因保存在err参数中)
     */
    public boolean modify(Object param, Object arecords, VariantHolder<Object> newParam,
            			VariantHolder<Object> rrecords, VariantHolder<String> err) {
        try {
            // A caller may request a key change by preloading newParam with the new area type;
            // otherwise the key stays param.
            if (newParam.value == null) {
                newParam.value = param;
            }

            // is authorized
    		if (!WaiterFactory
    				.getWaiter(SysUserPaHome.class).validate(null, "AREA_MODIFY", Global.UNKNOWN_ID, err)) {
                throw new Exception(err.value);
    		}            
            
            //update the master record content and change the primary key
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "AREA";
            rh.childTables = new String[] { "AREA_DTL", "AREA_ITM" };
            rh.option = 1;
            // The key is renamed first, so the later saves run against the new AREA_TYPE. For
            // example, param "N1" with newParam "N2" calls changeKey("N1", "N2") and then binds
            // AREA_TYPE to "N2". param must not be null, because equals is called on it.
            if (!param.equals(newParam.value)) {
                rh.changeKey(param, newParam.value);
            }
            
            //更新OPR_ID \OPR_CODE\OPR_NAME\UPD_TIME
            SysInformationHome sieh = WaiterFactory.getWaiter(SysInformationHome.class);
            
            // As in add, the first new master record gets the session operator and the current
            // time before it is saved.
            DeltaRecordSet msrc = ((DeltaRecordSet[])arecords)[0];
            DeltaRecordSet ssrc = ((DeltaRecordSet[])arecords)[1];

            msrc.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().
                                                                  getContext().getTopic("USER_ID"));
            msrc.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().
                                                                    getContext().getTopic("USER_CODE"));
            msrc.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().
                                                                    getContext().getTopic("USER_NAME"));
            msrc.getNewRecord(0).getField("UPD_TIME").setTimestamp(sieh.now());
    		
	    	// foreignKeyValues is set after changeKey and holds the new key value, and it stays
	    	// set for both the master save and the detail save.
	    	HashMap<String, Object> hm1 = new HashMap<String, Object>();
	    	hm1.put("AREA_TYPE", newParam.value);
	    	rh.foreignKeyValues = hm1;     
            rh.save(msrc);
            
            // 保存明细记录
            rh.table = "AREA_DTL";
            rh.childTables = new String[] { "AREA_ITM" };
            rh.save(ssrc);
            
            // Unlike add, the result copies are built only when rrecords is given.
            if (rrecords != null) {
                DeltaRecordSet[] rets = new DeltaRecordSet[] { new DeltaRecordSet(), 
                												new DeltaRecordSet() };
                RecordSetHelper.saveToDeltaRecordSet(msrc, rets[0]);
                RecordSetHelper.saveToDeltaRecordSet(ssrc, rets[1]);
                
				rrecords.value = rets;
            }
            
            //登记下载接口信息
            SysDownloadControlHome sdch = WaiterFactory
            		.getWaiter(SysDownloadControlHome.class);
            sdch.register(null, Global.GLOBAL_ID, "AREA", "*", "*", "O");
            
            return true;
        } catch (Exception exp) {
            ExceptionFormat.format(exp, err);
            // Any failure, including one after changeKey has already run, ends in
            // TxUnit.setRollback.
            TxUnit.setRollback();
            
            return false;
        }
    }
    
    /**
     * 删除指定主键的一笔主记录及明细资料
     * @param param 主键
     * @param err 异常信息 (String)
     * @return 执行结果 (true: 所有数据操作都成功，此时err参数为null或空值,
     *                   false: 有部分或全部数据操作都失败，此时错误原因保存在err参数中)
     */
    public boolean remove(Object param, VariantHolder<String> err) {
        try {
            // is authorized
    		if (!WaiterFactory
    				.getWaiter(SysUserPaHome.class).validate(null, "AREA_DELETE", Global.UNKNOWN_ID, err)) {
                throw new Exception(err.value);
    		}    
            
            ResolveHelper rh = new ResolveHelper();
            
	    	rh.db = TxUnit.getConnection();
	    	rh.table = "AREA";
	    	rh.childTables = new String[] { "AREA_DTL", "AREA_ITM" };
	    	rh.option = 1;
            // The helper is set up as in add and modify, with AREA_DTL and AREA_ITM named as
            // children of AREA, before removeByKey(param) runs.
            rh.removeByKey(param);
            
            //登记下载接口信息
            SysDownloadControlHome sdch = WaiterFactory
            		.getWaiter(SysDownloadControlHome.class);
            sdch.register(null, Global.GLOBAL_ID, "AREA", "*", "*", "O");
            
            //注册日志
            Object[] katrb = new Object[] { param };
            // The AREA_DELETE audit entry carries the removed key. It is written only after the
            // removal and the download registration have succeeded.
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "AREA_DELETE", katrb);
            
            return true;
        } catch (Exception exp) {
            ExceptionFormat.format(exp, err);
            TxUnit.setRollback();
            
            return false;
        }
    }

    /**
	   * 回传指定区域代码的记录
	   * @param areaType 区域别 (String)
	   * @param areaCode 区域代码 (String)
	   * @param arecords 资料集返回的记录集
	   * @param err 若获取过程中有异常则返回该参数为异常信息
	   * @return 执行结果
	   */
	  public boolean getByCode(String areaType, String areaCode, VariantHolder<Object> arecords, 
								VariantHolder<String> err) throws RemoteException {
	    try {
			NamedStatement nstat = new NamedStatement(TxUnit.getConnection());
			RecordSet records = (RecordSet) arecords.value;
			// Both type and code are bound, because an area code is looked up within its area
			// type.
			nstat.prepare(SELECT_AREA_DTL + " WHERE AREA_TYPE = :AREA_TYPE AND AREA_CODE = :AREA_CODE");
	    	nstat.setString("AREA_TYPE", areaType);
	    	nstat.setString("AREA_CODE", areaCode);
			
			ResultSet rs = nstat.executeQuery();
			boolean rc;
			
			// As in get, a null set means the method only tests whether the row exists.
			if (records != null) {
				RecordSetHelper.loadFromResultSet(rs, records);
					
				rc = records.recordCount() > 0;
			} else {
	    		rc = rs.next();
			}
				
			// A missing row sets err to MSG_UNKNOWN_OBJECT and returns false, while database
			// errors are thrown as RemoteException.
			if (!rc) {
	    		err.value = MessageFormat.format(DataModel.getDefault()
	    										.getSentence("MSG_UNKNOWN_OBJECT"),
	    										new Object[] {DataModel.getDefault().getCaption("AREA"), areaType});
			}
				
	    	nstat.close();
				
	    	return rc;
	    } catch (Exception exp) {
			throw new RemoteException(ExceptionFormat.format(exp));
	    }
	  }

	/**
	 * 列出指定区域别及上级区域的子区域
	 * @param areaType 区域别 (String)
	 * @param parentCode 上级区域
	 * @param arecords 资料集返回的记录集
	 * @param err 若获取过程中有异常则返回该参数为异常信息
	 * @return 执行结果
	 */
	public boolean listChildren(String areaType, String parentCode, VariantHolder<Object> arecords, 
									VariantHolder<String> err) {
	    try {
			NamedStatement nstat = new NamedStatement(TxUnit.getConnection());
			RecordSet records = (RecordSet) arecords.value;                             
			
			// A null or empty parentCode selects the top-level areas through PARN_AREA_CODE IS
			// NULL, because = NULL matches nothing in SQL. For example, parentCode "" yields "...
			// AND PARN_AREA_CODE IS NULL" and binds only AREA_TYPE.
			String sql = SELECT_AREA_DTL + " WHERE AREA_TYPE = :AREA_TYPE AND " 
						+ ((parentCode == null || parentCode.length() == 0) ? "PARN_AREA_CODE IS NULL" : "PARN_AREA_CODE = :PARN_AREA_CODE");
					
			nstat.prepare(sql);
	    	nstat.setString("AREA_TYPE", areaType);
	            
			// The parent parameter is bound only when the SQL contains it; this uses the same test
			// that built the query text.
			if (parentCode != null && parentCode.length() > 0)
				nstat.setString("PARN_AREA_CODE", parentCode);
	    	RecordSetHelper.loadFromResultSet(nstat.executeQuery(), records);
	    	nstat.close();    
				
	    	return true;
	    } catch (Exception exp) {
			ExceptionFormat.format(exp, err);
			return false;
	    }
	}

	/**
	 * 获取相邻区域资料构成的集合
	 * @param areaType 区域别 (String)
	 * @param areaCode 相邻地区 (中心点) (String)
	 * @param arecords 资料集
	 * @param err 若获取过程中有异常则返回该参数为异常信息
	 * @return 执行结果
	 */
	public boolean listIntimacy(String areaType, String areaCode, VariantHolder<Object> arecords, 
								VariantHolder<String> err) {
	    try {
			RecordSet records = (RecordSet) arecords.value;  		
	    	NamedStatement nstat = new NamedStatement(TxUnit.getConnection());
	    
			//先获取上级区域
			String sql = "SELECT PARN_AREA_CODE FROM AREA_DTL WHERE AREA_TYPE = :AREA_TYPE AND AREA_CODE = :AREA_CODE";
			nstat.prepare(sql);
			nstat.setString("AREA_TYPE", areaType);
			nstat.setString("AREA_CODE", areaCode);
			ResultSet rs = nstat.executeQuery();
			String parentAreaCode = null;
	            
	    	if (rs.next()) {
	        		parentAreaCode = rs.getString("PARN_AREA_CODE");
	    	}
			// The first result set is closed before nstat is re-prepared for the sibling query.
			rs.close();
	    
			// Siblings are the areas of the same type under the same parent, excluding the centre
			// itself. The left join keeps siblings that have no AREA_ITM row for this centre, with
			// INTIMACY null. For example, with centre C under parent P, siblings S1 and S2, and
			// only C→S1 stored, S1 gets its INTIMACY and S2 gets null.
			sql = "SELECT A.AREA_CODE AS SBL_AREA_CODE, A.DESCRIPTION AS SBL_AREA_DESC, B.INTIMACY"
				+ " FROM (AREA_DTL A LEFT OUTER JOIN AREA_ITM B ON (A.AREA_TYPE = B.AREA_TYPE AND B.AREA_CODE = :AREA_CODE_2 AND A.AREA_CODE = B.SBL_AREA_CODE))"
				+ " WHERE A.AREA_TYPE = :AREA_TYPE AND A.PARN_AREA_CODE " + (parentAreaCode == null ? "IS NULL" : "= :PARN_AREA_CODE") 
				+ " AND A.AREA_CODE <> :AREA_CODE_1";
	    
	    	nstat.prepare(sql);
	    	nstat.setString("AREA_TYPE", areaType);
	    	if (parentAreaCode != null)
	          	nstat.setString("PARN_AREA_CODE", parentAreaCode);
	    	// The centre code appears twice in the SQL, once in the join and once in the
	    	// exclusion, so it is bound under two names.
	    	nstat.setString("AREA_CODE_1", areaCode);
			nstat.setString("AREA_CODE_2", areaCode);
	    	
	    	RecordSetHelper.loadFromResultSet(nstat.executeQuery(), records);
	    	nstat.close();
	  
	    	return true;
	    } catch (Exception exp) {
			ExceptionFormat.format(exp, err);
			return false;
	    }
	}

		
	/**
	 * 刷新相邻资料
	 * @param areaType 区域别 (String)
	 * @param areaCode 相邻地区 (中心点) (String)
	 * @param arecords 需要刷新的资料集 (DeltaRecordSet)
	 * @param err 异常信息
	 * @return 执行结果
	 */
	public boolean fulshIntimacy(String areaType, String areaCode, Object arecords, 
								VariantHolder<String> err) {
		try {
			if (!WaiterFactory
		    				.getWaiter(SysUserPaHome.class).validate(null, "AREA_MODIFY", Global.UNKNOWN_ID, err)) {
		                // Editing adjacency is guarded by the same AREA_MODIFY permission as
		                // modify.
		                throw new Exception(err.value);
 			}    
			// arecords must be a DeltaRecordSet, and its INTIMACY field decides how each modified
			// row is written.
			DeltaRecordSet rp2m = (DeltaRecordSet)arecords;
			                    
			// 按INTIMACY的新旧值把修改过的记录改为新增、删除或未修改状态
			for (int i = 0; i < rp2m.recordCount(); ++i) {                 
				// Only modified rows (state 2) are examined. INTIMACY null→5 becomes 1 (add),
				// 5→null becomes 3 (delete), 5→5 becomes 0 (unchanged), and 5→7 stays 2.
				// BigDecimal.compareTo ignores scale, so 5 and 5.00 count as equal.
				if (rp2m.getState(i) == 2) {                    
					if (rp2m.getOldRecord(i).getField("INTIMACY").isNull() 
							&& !rp2m.getNewRecord(i).getField("INTIMACY").isNull()) {                    	
						rp2m.setState(i, 1);                                        
					} else if (!rp2m.getOldRecord(i).getField("INTIMACY").isNull() 
								&& rp2m.getNewRecord(i).getField("INTIMACY").isNull()) {                    	
						rp2m.setState(i, 3);                                        
					} else if (!rp2m.getOldRecord(i).getField("INTIMACY").isNull() 
							   && !rp2m.getNewRecord(i).getField("INTIMACY").isNull() 
							   && rp2m.getOldRecord(i).getField("INTIMACY").getNumber().compareTo(
										rp2m.getNewRecord(i).getField("INTIMACY").getNumber()) == 0) {                                            
						rp2m.setState(i, 0);                    
					}                
				} else {                    
					// Rows in any other state are set to 0, so only a changed INTIMACY leads to a
					// write.
					rp2m.setState(i, 0);                    
				}                
            }
			
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
            
			// AREA_ITM rows are written against the centre area: AREA_TYPE and AREA_CODE come from
			// the arguments through foreignKeyValues.
			rh.table = "AREA_ITM";
			HashMap<String, Object> hm = new HashMap<String, Object>(); 
			hm.put("AREA_TYPE", areaType);                       
			hm.put("AREA_CODE", areaCode);
			rh.foreignKeyValues = hm; 
			rh.option = 2;
                        
			rh.save(rp2m);                

			return true;
		} catch (Exception exp) {
			ExceptionFormat.format(exp, err);			
			TxUnit.setRollback();
			
			return false;
		}
	 }
  
}
