/*
 * Pulls pending goods-receipt (GRN) sync tasks from one or more local interlink databases and
 * replays each one into the current database as a new GRN, together with its stock-bill (STB)
 * header and detail rows. syncList reads data ids from interlink.cfg and gathers unsuspended GRN
 * tasks, tagging each row with the data id it came from. synchronize locks one task, maps the
 * unit, warehouse and document number to destination values, and then either abolishes the
 * mirrored document (action "V") or calls generate and then execute, all through a GrnSyncHome
 * waiter; it deletes the task last. generate resolves the originating document chain, inserts the
 * new rows, logs the link and starts receiving on the origin document. Any failure is formatted
 * into errMsg, and every method except syncList also marks the transaction for rollback.
 */
package com.jalratro.crosslink.threecolor.ci.in.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.in.homeintf.GrnSyncHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class GrnSyncWaiter implements GrnSyncHome {
	/**
	 * Confirms and then receives the GRN named by dataKey, whose element 0 is the destination unit
	 * id, while running as that unit's tenant with passkey rights. It returns true on success; on
	 * any Throwable it formats errMsg, sets rollback and returns false.
	 */
	public boolean execute(Object dataKey, VariantHolder<String> errMsg) throws RemoteException {
		try {
			// 入货单对象
			GoodsReceiptNoteHome goodsReceiptNote = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
			// 当前数据租户
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// 当前用户密码
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			// Records whether the user already held the passkey, so that the finally block revokes
			// only a grant made here.
			boolean hasPasskey = sysUserPa.hasPasskey();
			
			try {
				// 注册租户为主机单位ID
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", (BigDecimal)((Object[])dataKey)[0]);
				
				// 提升密码权限
				sysUserPa.grantPasskey();
				
				// 发起数量确认
				if (!goodsReceiptNote.confirm(dataKey, null, errMsg)) {
					throw new Exception(errMsg.value);
				}
				
				// 收货
				if (!goodsReceiptNote.receive(dataKey, null, errMsg)) {
					throw new Exception(errMsg.value);
				}
			} finally {
				// 重新注册租户
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
				
				// 还原密码权限
				if (!hasPasskey) {
					sysUserPa.revokePasskey();
				}
			}

			return true;
		} catch (Throwable t) {
			ExceptionFormat.format(t, errMsg);
			
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Undoes a mirrored GRN. dataKey is the destination key {unitId, docNumber}, and srcDataKey is
	 * the source key that identifies the sync log row. A received document is reverse-received
	 * first, then abolished, and then its STB and GRN rows and the log row are deleted.
	 */
	public boolean abolish(Object srcDataKey, Object dataKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) dataKey)[0];
			String docNumber = (String) ((Object[]) dataKey)[1];
			// 连接
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// 单据状态
			String progress = "PG";
			
			st.prepare("SELECT PROGRESS FROM GRN WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
            st.setString("GRN_NUM", docNumber);
            ResultSet rs = st.executeQuery();
            
            if (rs.next()) {
            	progress = rs.getString("PROGRESS");
            } 
            rs.close();
			// 入货单对象
			GoodsReceiptNoteHome goodsReceiptNote = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
			
			// 当前用户密码
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			boolean hasPasskey = sysUserPa.hasPasskey();
			
			try {
				// 提升密码权限
				sysUserPa.grantPasskey();
				
				// Only a document already at progress "RD" needs its receipt reversed before it
				// can be abolished.
				if (progress.equals("RD")) {
					// 反入库
					if (!goodsReceiptNote.reverseReceive(dataKey, null, errMsg)) {
						throw new Exception(errMsg.value);
					}
				}
				// 作废
				if (!goodsReceiptNote.abolish(dataKey, null, errMsg)) {
					throw new Exception(errMsg.value);
				}
			} finally {
				// 还原密码权限
				if (!hasPasskey) {
					sysUserPa.revokePasskey();
				}
			}

			// The STB rows share the GRN number as STB_NUM, because generate writes both under
			// destDocNum. The child tables are cleared before the STB and GRN headers.
			st.prepare("DELETE FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("STB_NUM", docNumber);
			st.executeUpdate();
			
			st.prepare("DELETE FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("STB_NUM", docNumber);
			st.executeUpdate();
			
			st.prepare("DELETE FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("STB_NUM", docNumber);
			st.executeUpdate();
			
			st.prepare("DELETE FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("STB_NUM", docNumber);
			st.executeUpdate();
			
			st.prepare("DELETE FROM GRN WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("GRN_NUM", docNumber);
			st.executeUpdate();
			
			// Removes the IC log row for this source GRN. DATA_ID comes from the data id currently
			// set in ShareSync.
			st.prepare("DELETE FROM INTF_DOC_SYN_LOG " +
					" WHERE DATA_DICT = :DATA_DICT " +
					" AND DATA_ID = :DATA_ID " +
					" AND SRC_DOC_TYPE = :SRC_DOC_TYPE " +
					" AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID " +
					" AND SRC_DOC_NUM = :SRC_DOC_NUM");
			st.setString("DATA_DICT", "IC");
			st.setString("DATA_ID", ShareSync.getDataId());
			st.setString("SRC_DOC_TYPE", "GRN");
			st.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal)((Object[]) srcDataKey)[0]);
			st.setString("SRC_DOC_NUM", (String)((Object[]) srcDataKey)[1]);
			st.executeUpdate();
			
			st.close();
			
			return true;
		} catch (Throwable t) {
			ExceptionFormat.format(t, errMsg);
			
			TxUnit.setRollback();
			return false;
		}
	}

    /**
     * Fills the RecordSet held in _listRs with pending GRN tasks. The DataId property in
     * interlink.cfg lists data ids separated by ";". For example, "1;2" reads from the connections
     * "InterLink.DB.Local1" and "InterLink.DB.Local2". The method returns true with the list
     * untouched when DataId is missing or empty. It does not set rollback on failure.
     */
    public boolean syncList(VariantHolder<Object> _listRs,
            VariantHolder<String> errMsg) throws RemoteException {
        try {
            RecordSet listRs =  (RecordSet) _listRs.value;
		    Properties prop = new Properties();
		    FileInputStream fis = new FileInputStream(
			    System.getProperty("user.dir") + "/interlink.cfg");
		    try {
		        prop.load(fis);
		    } finally {
		        fis.close();
		    }
		    String dataIds = prop.getProperty("DataId");
		    if(dataIds!=null && dataIds.length()>0){
			    String[] dataIdArray = dataIds.split(";");
			    for(int i=0;i<dataIdArray.length;i++){
			        String dataId = dataIdArray[i];
			        NamedStatement st = new NamedStatement(TxUnit.getConnection("InterLink.DB.Local"+dataId));
			        //读出需要处理的数据
			        st.prepare("SELECT DOC_UNIT_ID, DOC_NUM, DOC_ACTION, DOC_NUM AS DATA_ID " +
			        		"FROM INTF_DOC_SYN_TASK " +
			        		"WHERE DOC_TYPE = :DOC_TYPE " +
			        		"AND SUSPENDED = :SUSPENDED ORDER BY REG_TIME");
			        st.setString("DOC_TYPE", "GRN");
			        st.setString("SUSPENDED", "F");
			        
			        // An empty list is loaded directly. Once any data id has added rows, the next
			        // data id's rows are appended one by one through copyFrom.
			        if(listRs!=null && listRs.recordCount()==0){
			            RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
			            for(int j = 0; j<listRs.recordCount(); j++){
			                listRs.getRecord(j).getField("DATA_ID").setString(dataId);
			            }
			            listRs.post();
			        }else{
			            RecordSet rs = new RecordSet();
			            RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);
			            if(rs!=null && rs.recordCount()>0){
			                Record tempRc = null;
			                for(int j = 0; j<rs.recordCount(); j++){
			                    tempRc = rs.getRecord(j);	
			                    Record rc = listRs.append();
			                    rc.copyFrom(tempRc, null);
			                    rc.getField("DATA_ID").setString(dataId);
			                    rc.post();
			                }	
			                listRs.post();
			            }
			        }	
			        st.close();
			    }
			    return true;
		    }
		// Reached only when DataId is missing or empty.
		return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);

            return false;
        }
    }

	/**
	 * Handles one task row: dataKey holds [0] unit id, [1] GRN number, [2] action and [3] data id.
	 * The destination key {destUnitId, destDocNum} is left in rqstData.value for the caller. The
	 * task is deleted only after its action succeeds.
	 */
	public boolean synchronize(Object dataKey, VariantHolder<Object> rqstData, VariantHolder<String> errMsg) throws RemoteException {
		try{
		    // Must run before any ShareSync.getDefaultDs call, including the source statement
		    // below and the st2 statement in generate.
		    ShareSync.setDefaultDs((String)((Object[])dataKey)[3]);
			BigDecimal unitId = (BigDecimal) ((Object[]) dataKey)[0];
			String docNumber = (String) ((Object[]) dataKey)[1];
			String action = (String) ((Object[]) dataKey)[2];
			SyncLogHome SyncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// A false result from the lock aborts the call before any source data is read.
			if (!SyncLog.lockDocTask("GRN", dataKey, "IC", errMsg)) {
				throw new Exception(errMsg.value);
			}
			NamedStatement 	st = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			GrnSyncHome grnSync = WaiterFactory.getWaiter(GrnSyncHome.class);
            
            // Builds the destination number from the data id, for example data id "1" with "G001"
            // gives "@1@G001". Data id "2" drops the id, giving "@G001".
            String destDocNum = "@"+ ShareSync.getDataId() +"@"+ docNumber;
            if(ShareSync.getDataId()!=null && ShareSync.getDataId().equals("2")){
            	destDocNum = "@"+docNumber;
			}
            // A first guess from the unit mapping alone. It is replaced below when the source STB
            // row exists.
            BigDecimal destUnitId = ShareSync.getMapUnit(unitId, true);
			rqstData.value = new Object[] { destUnitId, destDocNum };
			//仓库信息
			st.prepare("SELECT * FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
            st.setString("STB_NUM", docNumber);
			RecordSet srcDs2 = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs2);
			BigDecimal destWarehId = null;
			// With an STB row, the warehouse and the destination unit are both mapped from the
			// pair (unit, warehouse). WAREH_ID in that record is rewritten to the destination
			// warehouse before the record goes to generate.
			if (srcDs2 != null && srcDs2.recordCount() > 0) {
			    destWarehId = ShareSync.getMapUnit(new BigDecimal[] {unitId, srcDs2.getRecord(0).getField("WAREH_ID").getNumber()}, true);
			    destUnitId=ShareSync.getDomainMapUnit(new BigDecimal[] {unitId, srcDs2.getRecord(0).getField("WAREH_ID").getNumber()}, true);
			    rqstData.value = new Object[]{destUnitId, destDocNum}; 
			    srcDs2.getRecord(0).getField("WAREH_ID").setNumber(destWarehId);       
			}
			
			// 仓库归属单位与财务单位不同时，以归属单位为目标单位
			if(destWarehId!=null){
			    NamedStatement newSt = new NamedStatement(TxUnit.getConnection());
			    newSt.prepare("SELECT WAREH_ID, OWNER_ID, FSCL_UNIT_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID AND FSCL_UNIT_ID = :FSCL_UNIT_ID AND OWNER_ID <> FSCL_UNIT_ID");
			    newSt.setBigDecimal("WAREH_ID", destWarehId);
			    newSt.setBigDecimal("FSCL_UNIT_ID", destUnitId);
			    ResultSet rs = newSt.executeQuery();
			    if(rs.next()){
			        destUnitId = rs.getBigDecimal("OWNER_ID");
			    }
			    rs.close();
			    newSt.close();
			    rqstData.value = new Object[]{destUnitId, destDocNum};              
			}
			// Action "V" voids the document: dataKey serves as the source key and the computed
			// destination key is the one abolished.
			if (action.equals("V")) {
				
				if (!grnSync.abolish(dataKey, rqstData.value, errMsg)) {
					throw new Exception(errMsg.value);
				}
			} else {
			    try{
			    	// The outer join keeps the GRN even when no receiving-mode mapping exists,
			    	// leaving DEST_RMODE null. DISP_UNIT_ID is copied into DEST_DELIV_UNIT_ID so
			    	// the mapped value can be stored without losing the original.
			    	st.prepare("SELECT A.*, C.DEST_RMODE, A.DISP_UNIT_ID AS DEST_DELIV_UNIT_ID FROM (GRN A LEFT OUTER JOIN INTF_RMODE_MAP C ON (A.RCV_MODE = C.SRC_RMODE)) WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :GRN_NUM");
			    	st.setBigDecimal("UNIT_ID", unitId);
	                st.setString("GRN_NUM", docNumber);
				
					RecordSet srcDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs);
					if (srcDs != null && srcDs.recordCount() > 0) {
					    // The source delivery unit is read before DEST_DELIV_UNIT_ID is
					    // overwritten. Both mappings below use the original pair of delivery unit
					    // and DISP_WAREH_ID.
					    BigDecimal delivUnitId = srcDs.getRecord(0).getField("DEST_DELIV_UNIT_ID").getNumber();
					    BigDecimal destDelivUnitId=ShareSync.getDomainMapUnit(new BigDecimal[] {delivUnitId, srcDs.getRecord(0).getField("DISP_WAREH_ID").getNumber()}, true);
					    srcDs.getRecord(0).getField("DEST_DELIV_UNIT_ID").setNumber(destDelivUnitId);
					                
					    // DISP_WAREH_ID is overwritten last because the domain mapping above also
					    // needs its source value.
					    BigDecimal destRcvWarehId = ShareSync.getMapUnit(new BigDecimal[] {delivUnitId, srcDs.getRecord(0).getField("DISP_WAREH_ID").getNumber()}, true);
					    srcDs.getRecord(0).getField("DISP_WAREH_ID").setNumber(destRcvWarehId);                                        
					} 
								
					st.prepare("SELECT * FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
	                st.setString("STB_NUM", docNumber);

					RecordSet srcDtlDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDtlDs);
					// Maps the product identifiers in the detail rows before they are passed on.
					ShareSync.parseMapProduct(srcDtlDs, true);
					st.prepare("SELECT * FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
	                st.setString("STB_NUM", docNumber);

					RecordSet srcBxiDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcBxiDs);
					
					st.prepare("SELECT * FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
	                st.setString("STB_NUM", docNumber);

					RecordSet srcBoxDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcBoxDs);
					
					// generate reads this array by position, so the order GRN, STB, STB_DTL must
					// stay fixed.
					if (!grnSync.generate(dataKey, new RecordSet[] { srcDs, srcDs2, srcDtlDs, srcBxiDs, srcBoxDs }, rqstData, errMsg)) {
						throw new Exception(errMsg.value);
					}
					
					// Confirms and receives the newly inserted GRN under its destination key.
					if (!grnSync.execute(rqstData.value, errMsg)) {
						throw new Exception(errMsg.value);
					}		    	
			    }catch(Throwable e){
			    	throw new Exception(e.getMessage());
			    }
			}
			
			// Reached only after abolish, or after both generate and execute, have succeeded, so a
			// failed task stays queued.
			if (!SyncLog.deleteDocTask("GRN", dataKey, "IC", errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			st.close();
			
			return true;
		} catch (Throwable t) {
			ExceptionFormat.format(t, errMsg);
			
			TxUnit.setRollback();
			// Failures are also appended to log/GrnSyncError.log under the working directory.
			ShareSync.regErrorLog(t, System.getProperty("user.dir") + "/log/GrnSyncError.log");
			return false;
		}
	}
	/**
	 * Inserts the destination GRN, STB and STB_DTL rows. rqstData is the RecordSet array built by
	 * synchronize, and rspnData.value holds {destUnitId, destDocNum}. st uses the current
	 * (destination) connection and st2 the source data source. The method then logs the link and,
	 * when there is an origin document, starts receiving on it and updates its warehouse receiving
	 * task.
	 */
	public boolean generate(Object dataKey, Object rqstData, VariantHolder<Object> rspnData,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			RecordSet srcDs = ((RecordSet[]) rqstData)[0];
			RecordSet srcDs2 = ((RecordSet[]) rqstData)[1];
			RecordSet srcDtlDs = ((RecordSet[]) rqstData)[2];
			BigDecimal unitId = (BigDecimal) ((Object[]) dataKey)[0];
			String docNumber = (String) ((Object[]) dataKey)[1];
			BigDecimal destUnitId = (BigDecimal) ((Object[]) rspnData.value)[0];
			String destDocNum = (String) ((Object[]) rspnData.value)[1];
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			NamedStatement st2 = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			
			SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			
			// Relies on record 0 of both the GRN and STB sets, so the source GRN and STB rows must
			// exist.
			BigDecimal destDelivUnitId = srcDs.getRecord(0).getField("DEST_DELIV_UNIT_ID").getNumber();
			String srcDocType = srcDs2.getRecord(0).getField("SRC_DOC_TYPE").getString();
			BigDecimal srcDocUnitId = srcDs2.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber();
			String srcDocNum = srcDs2.getRecord(0).getField("SRC_DOC_NUM").getString();
			
			//寻找源单据类型、单位、编号
			if (srcDocType != null && (srcDocType.equals("AOR") || srcDocType.equals("ADN") || srcDocType.equals("PSN"))) {
                // An original (unmirrored) number is converted to its counterpart type, and the
                // number is prefixed with the source unit id and a separator. For example, AOR
                // from unit 100 with "C01" becomes PUC with 100 + separator + "C01". ADN uses
                // separator kind 1, while AOR and PSN use kind 0.
                if (!srcDocNum.startsWith("@") && !srcDocNum.startsWith("#@")) {//原始单据
                	// AOR - PUC
                	// ADN - PUO
                	// PSN - CPE
                    if (srcDocType.equals("AOR")) {
                    	srcDocType = "PUC";
                        srcDocNum = srcDocUnitId + ShareSync.getSeparator(destDelivUnitId, 0) + srcDocNum;
                        srcDocUnitId = unitId;
					} else if (srcDocType.equals("ADN")) {
						srcDocType = "PUO";
                        srcDocNum = srcDocUnitId + ShareSync.getSeparator(destDelivUnitId, 1) + srcDocNum;
                        srcDocUnitId = unitId;
					} else if (srcDocType.equals("PSN")) {
						srcDocType = "CPE";
                        srcDocNum = srcDocUnitId + ShareSync.getSeparator(destDelivUnitId, 0) + srcDocNum;
                        srcDocUnitId = unitId;
					}
                } else {
                    // For an ADN marked "#@", the contract number of the source STB replaces the
                    // origin, typed as AOR, before the log lookup. The values are left unchanged
                    // when no row matches.
                    if (srcDocType.equals("ADN") && srcDocNum.startsWith("#@")) {
                    	//从源库入货单对应的出入库单取合同号
                    	st2.prepare("SELECT A.UNIT_ID, B.CNT_NUM FROM GRN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :GRN_NUM");
                    	st2.setBigDecimal("UNIT_ID", unitId);
                    	st2.setString("GRN_NUM", docNumber);
                    	ResultSet rs = st2.executeQuery();
                    	
                    	if (rs.next()) {
                    		srcDocType = "AOR";
                            srcDocUnitId = rs.getBigDecimal("UNIT_ID");
                            srcDocNum = rs.getString("CNT_NUM");
                    		rs.close();
						}
                    }
                	// Translates the mirrored document back through the CI log, matching on the
                	// destination type, unit and number to find the source. If no log row is
                	// found, an exception naming srcDocNum is thrown.
                	st.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND DEST_DOC_TYPE = :DEST_DOC_TYPE AND DEST_DOC_UNIT_ID = :DEST_DOC_UNIT_ID AND DEST_DOC_NUM = :DEST_DOC_NUM");
                	st.setString("DATA_DICT", "CI");
					st.setString("DATA_ID", ShareSync.getDataId());
					st.setString("DEST_DOC_TYPE", srcDocType);
					st.setBigDecimal("DEST_DOC_UNIT_ID", srcDocUnitId);
					st.setString("DEST_DOC_NUM", srcDocNum);
                	ResultSet rs = st.executeQuery();
                	
                	if (rs.next()) {
                		srcDocType = rs.getString("SRC_DOC_TYPE");
                        srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
                        srcDocNum = rs.getString("SRC_DOC_NUM");
                		rs.close();
					} else {// 如果原始单据没有同步就需提示报错
		                throw new Exception("\u539f\u59cb\u5355\u636e\u3010" + srcDocNum + "\u3011\u5c1a\u672a\u540c\u6b65\u3002");
                	}
                    /*
                     * 如果记录为销售合同，反查对应一筆采购合同
                     */
                    if (srcDocType.equals("SLC")) {
                    	st.prepare("SELECT B.UNIT_ID, B.PUC_NUM FROM SLC A INNER JOIN PUC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
                    	st.setBigDecimal("UNIT_ID", srcDocUnitId);
                    	st.setString("SLC_NUM", srcDocNum);
                    	
                    	rs = st.executeQuery();
                    	
                    	if (rs.next()) {
                        	srcDocType = "PUC";
                            srcDocUnitId = rs.getBigDecimal("UNIT_ID");
                            srcDocNum = rs.getString("PUC_NUM");
                        		
                    		rs.close();
						} else {
			                throw new Exception("\u627e\u4e0d\u5230\u9500\u552e\u5408\u540c\u3010" + srcDocNum + "\u3011\u5bf9\u5e94\u7684\u91c7\u8d2d\u5408\u540c\u3002");
                    	}
					} /*
                       * 如果记录为销售单，反查对应一筆采购单
                       */
                    else if (srcDocType.equals("SLO")) {
                    	st.prepare("SELECT B.UNIT_ID, B.PUO_NUM FROM SLO A INNER JOIN PUO B ON (A.PSO_NUM = B.PSO_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
                    	st.setBigDecimal("UNIT_ID", srcDocUnitId);
                    	st.setString("SLO_NUM", srcDocNum);
                    	
                    	rs = st.executeQuery();
                    	
                    	if (rs.next()) {
                        	srcDocType = "PUO";
                            srcDocUnitId = rs.getBigDecimal("UNIT_ID");
                            srcDocNum = rs.getString("PUO_NUM");
                        		
                    		rs.close();
						} else {
			                throw new Exception("\u627e\u4e0d\u5230\u9500\u552e\u5355\u3010" + srcDocNum + "\u3011\u5bf9\u5e94\u7684\u91c7\u8d2d\u5355\u3002");
                    	}
					} else if (srcDocType.equals("CPR")) {
                    	st.prepare("SELECT B.UNIT_ID, B.CPE_NUM FROM CPR A INNER JOIN CPE B ON (A.CPN_NUM = B.CPN_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
                    	st.setBigDecimal("UNIT_ID", srcDocUnitId);
                    	st.setString("CPR_NUM", srcDocNum);
                    	
                    	rs = st.executeQuery();
                    	
                    	if (rs.next()) {
                        	srcDocType = "CPE";
                            srcDocUnitId = rs.getBigDecimal("UNIT_ID");
                            srcDocNum = rs.getString("CPE_NUM");
                        		
                    		rs.close();
						} else {
			                throw new Exception("\u627e\u4e0d\u5230\u8d60\u9001\u5355\u3010" + srcDocNum + "\u3011\u5bf9\u5e94\u7684\u53d7\u8d60\u5355\u3002");
                    	}
					}
				}
            } else {
                srcDocType = null;
                srcDocUnitId = null;
                srcDocNum = null;
            }
			
			 // START: Generates Next Stage Document

			st.prepare("SELECT * FROM GRN WHERE 1 = 2");

			RecordSet destDs = new RecordSet();

			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs);

			// Inserts GRN Record
			HashMap<String, String> map = new HashMap<String, String>();

			// Pairs GRN columns with the source fields that hold their mapped values, so the
			// mapped delivery unit, warehouse and receiving mode are written.
			map.put("DELIV_UNIT_ID", "DEST_DELIV_UNIT_ID");
			map.put("DELIV_WAREH_ID", "DISP_WAREH_ID");
			map.put("RCV_MODE", "DEST_RMODE");

			ShareSync.buildInsertSql(st, "GRN", new String[] { "DELIV_TIME" });
			ShareSync.setParameters(st, srcDs.getRecord(0), null, null, true, null, destDs.getFormat(), map);

			// The explicit values set after setParameters supply the destination key and fixed
			// flags. The new GRN starts at progress "PG".
			st.setBigDecimal("UNIT_ID", destUnitId);
            st.setString("GRN_NUM", destDocNum);
			st.setString("FSCL_RCV_MODE", srcDs.getRecord(0).getField("DEST_RMODE").getString());
			st.setBigDecimal("DELIV_FSCL_UNIT_ID", srcDs.getRecord(0).getField("DEST_DELIV_UNIT_ID").getNumber());
			st.setString("ACPT_REQD", "F");
			st.setString("PA_REQD", "F");
			st.setString("PROGRESS", "PG");				
			st.executeUpdate();

			// Inserts STB Record

			st.prepare("SELECT * FROM STB WHERE 1 = 2");

			RecordSet destDs2 = new RecordSet();

			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs2);

			map.clear();
			map.put("DR_TYPE", "STB_TYPE");
			
			ShareSync.buildInsertSql(st, "STB", null);
			ShareSync.setParameters(st,srcDs2.getRecord(0),
					null,null,
					true, null, destDs2.getFormat(),map);

			st.setBigDecimal("UNIT_ID", destUnitId);
            st.setString("STB_NUM", destDocNum);
            //成本组默认为1
			st.setBigDecimal("COST_GRP_ID", BigDecimal.ONE);
			// The resolved origin, or null when the source type is not AOR, ADN or PSN.
			st.setString("SRC_DOC_TYPE", srcDocType);
			st.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
			st.setString("SRC_DOC_NUM", srcDocNum);
			st.setString("BOX_REQD", "F");
			st.setString("BOX_SCHD", "F");
			st.setString("LOC_ADOPTED", "F");
			// The expected total is taken from the source STB's total quantity.
			st.setBigDecimal("TTL_EXPD_QTY", srcDs2.getRecord(0).getField("TTL_QTY").getNumber());
			st.setString("FSCL_DATE_APTD", "T");
			st.setString("INST_STL", "F");
			st.setString("BRDG_MODE", "D");
			st.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
			st.setString("EFFECTIVE", "F");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			
			//若有此字段
			if (st.getSql().indexOf(":REVERSED") > 0) {
				st.setString("REVERSED", "F");
			}
			
			//若有此字段
			if (st.getSql().indexOf(":IS_REV") > 0) {
				st.setString("IS_REV", "F");
			}

			st.executeUpdate();

			// Inserts STB Detail Records
			
			if (srcDtlDs.recordCount() > 0) {
				st.prepare("SELECT * FROM STB_DTL WHERE 1 = 2");

				RecordSet destDtlDs = new RecordSet();

				RecordSetHelper.loadFromResultSet(st.executeQuery(), destDtlDs);
				map.clear();
				map.put("MKV", "MK_VAL");
				ShareSync.buildInsertSql(st, "STB_DTL", null);
				for (int i = 0; i < srcDtlDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcDtlDs.getRecord(i), null, null, true, null, destDtlDs.getFormat(),map);
					st.setBigDecimal("UNIT_ID", destUnitId);
                    st.setString("STB_NUM", destDocNum);
					st.setBigDecimal("EXPD_QTY", srcDtlDs.getRecord(i).getField("QTY").getNumber());						
					// The final price is the unit price times the discount rate, rounded half-up
					// to 4 places. For example, 12.50 × 0.85 = 10.625 gives 10.6250, and 3.3333 ×
					// 0.9 = 2.99997 gives 3.0000.
					st.setBigDecimal("FNL_PRICE", srcDtlDs.getRecord(i).getField("UNIT_PRICE").getNumber().multiply(srcDtlDs.getRecord(i).getField("DISC_RATE").getNumber()).setScale(4, BigDecimal.ROUND_HALF_UP));
					st.executeUpdate();
				}
			}
			// END: Generates Next Stage Document
			
			SyncLogHome SyncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			
			// Registers the link from the source GRN key to the destination GRN key in the IC
			// dictionary.
			if (!SyncLog.regDocLog("GRN", dataKey, "GRN", rspnData.value, "IC", errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			if (srcDocType != null) {
				// The home class is resolved from the origin document type, and that waiter must
				// implement DocReceivable.
				DocReceivable docReceivable = (DocReceivable) WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(srcDocType)));
				
				if (!docReceivable.startReceive(new Object[] { srcDocUnitId, srcDocNum }, errMsg)) {
					throw new Exception(errMsg.value);
				}

				// ------Source Task Removal Logic Start-----------
				st.prepare("SELECT * FROM WAREH_RCV_TASK A  WHERE A.UNIT_ID = :UNIT_ID AND A.TASK_DOC_TYPE = :TASK_DOC_TYPE AND A.TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND A.TASK_DOC_NUM = :TASK_DOC_NUM");
				st.setBigDecimal("UNIT_ID", destUnitId);
				st.setString("TASK_DOC_TYPE", srcDocType);
				st.setBigDecimal("TASK_DOC_UNIT_ID", srcDocUnitId);
				st.setString("TASK_DOC_NUM", srcDocNum);

				RecordSet taskRs = new RecordSet();

				RecordSetHelper.loadFromResultSet(st.executeQuery(), taskRs);

				if (taskRs != null && taskRs.recordCount() > 0) {

					boolean multiImpl = BoolStr.getBoolean(taskRs.getRecord(0).getField("MULTI_IMPL").getString());

					if (multiImpl) {

						st.prepare("UPDATE WAREH_RCV_TASK SET IMPL_TIMES = IMPL_TIMES + 1 WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM");
					} else {

						st.prepare("DELETE FROM WAREH_RCV_TASK WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM");
					}
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("TASK_DOC_TYPE", srcDocType);
					st.setBigDecimal("TASK_DOC_UNIT_ID", srcDocUnitId);
					st.setString("TASK_DOC_NUM", srcDocNum);
					st.executeUpdate();
				}
				// ------Source Task Removal Logic Ended-----------
			}
			st.close();
			st2.close();
			return true;
		} catch (Throwable t) {
			ExceptionFormat.format(t, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}
}
