/*
 * Copies sales outbound documents (SLO) into ADN, ADN_DTL and ADN_BXI rows on a separate
 * destination data source, then asks a remote web service to check them. The same remote service
 * is used to cancel them again. syncList builds the list of pending SLO tasks. synchronize drives
 * one task: it locks the task, maps the source keys to destination keys, calls generate to write
 * the rows, calls execute for the remote check, and then removes the task. State is shared through
 * ShareSync: synchronize must set the default data source before generate and the cleanup code
 * read it. Every step writes or reads sync-log rows that tie a source key to its destination key.
 * generateByGdn and addByGdn build an ADN from record sets that the caller supplies, without a
 * sync log.
 */
package com.jalratro.crosslink.threecolor.ci.out.waiter;

import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.EgnStrUtilHome;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.SloSyncHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DataMall;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.codehaus.xfire.client.Client;

/**
 * Each operation catches every Throwable, writes the message into errMsg, marks the transaction
 * for rollback and returns false instead of throwing. Callers chain operations by turning a false
 * result back into an exception.
 */
public class SloSyncWaiter implements SloSyncHome{

	/**
	 * key is an array holding the destination unit id and the document number. The method sends
	 * these to the remote AdnCheck call with a session token built as IN$ plus the Session
	 * property plus $1. A reply whose first character is F is a failure, and the text from its
	 * third character on becomes the error: for a reply "F:abc" the message is "abc". An empty
	 * reply fails at substring and is reported through the same catch.
	 */
	@Override
	public boolean execute(Object key, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String docNumber = (String) ((Object[]) key)[1];
            
            Properties  prop = new Properties();
            // interlink.cfg is read from the working directory on every call, and the stream is
            // closed in finally even if load throws. The endpoint host is the property whose key
            // is ShareSync.getDataId().
            FileInputStream fis=new  FileInputStream(System.getProperty("user.dir") + "/interlink.cfg"); 
            try {
                prop.load(fis);
            } finally {
                fis.close();
            }
    		Client client = new Client(new URL("http://" + prop.getProperty(ShareSync.getDataId()) + "/HqtSyncSvc.dll/wsdl/IHqtSync"));
    		Object[] results = client.invoke("AdnCheck", new Object[] {"IN$" + prop.getProperty("Session") + "$1", unitId, docNumber});
    		String str = (String)results[0];
    		if (str.substring(0,1).equals("F")) {
    			throw new Exception(str.substring(2,str.length()));
    		}
            return true;
        } catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Uses the same endpoint and token as execute but calls AdnAbolish with destKey. After the
	 * remote call succeeds, it deletes the SLO sync-log row only when srcKey is non-null.
	 * generateByGdn passes null, so that path never touches the log.
	 */
	@Override
	public boolean abolish(Object srcKey, Object destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) destKey)[0];
            String docNumber = (String) ((Object[]) destKey)[1];
            
            Properties  prop = new Properties();
            FileInputStream fis=new  FileInputStream(System.getProperty("user.dir") + "/interlink.cfg"); 
            try {
                prop.load(fis);
            } finally {
                fis.close();
            }
    		Client client = new Client(new URL("http://" + prop.getProperty(ShareSync.getDataId()) + "/HqtSyncSvc.dll/wsdl/IHqtSync"));
    		Object[] results = client.invoke("AdnAbolish", new Object[] {"IN$" + prop.getProperty("Session") + "$1", unitId, docNumber});
    		String str = (String)results[0];
    		// A reply starting with F aborts the method before the log row is deleted, so the log
    		// keeps its entry when the remote cancel fails.
    		if (str.substring(0,1).equals("F")) {
    			throw new Exception(str.substring(2,str.length()));
    		}
            
            if(srcKey != null) {
            	NamedStatement st = new NamedStatement(TxUnit.getConnection());
            	st.prepare("DELETE FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
            	st.setString ("DATA_DICT", "CI");
                st.setString ("DATA_ID", ShareSync.getDataId());
                st.setString ("SRC_DOC_TYPE", "SLO");
                st.setBigDecimal ("SRC_DOC_UNIT_ID", (BigDecimal) ((Object[]) srcKey)[0]);
                st.setString ("SRC_DOC_NUM", (String) ((Object[]) srcKey)[1]);
                st.executeUpdate();
                st.close();
            }
            return true;
        } catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * srcKey is an array of unit id, document number, action code and data source name. destKey
	 * receives the destination unit id and number, whether the step succeeds or fails.
	 */
	@Override
	public boolean synchronize(Object srcKey, VariantHolder<Object> destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// This must come first, because generate and the cleanup at 162 read
			// ShareSync.getDefaultDs().
			ShareSync.setDefaultDs((String) ((Object[])srcKey)[3]) ;
			
			BigDecimal unitId = (BigDecimal) ((Object[])srcKey)[0];
			String docNumber = (String) ((Object[])srcKey)[1];
			String action = (String)((Object[])srcKey)[2];
			
			SyncLogHome SyncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// The task is locked before anything is read or written. If the lock fails, the outer
			// catch reports the error and nothing else runs.
			if(!SyncLog.lockDocTask("SLO", srcKey, "CI", errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			
			// The nested calls go through the waiter that WaiterFactory returns, not through this
			// instance directly.
			SloSyncHome sloSync = WaiterFactory.getWaiter(SloSyncHome.class);
			
			BigDecimal destUnitId = ShareSync.getMapUnit(unitId);
			// The destination number is the source number with an @ prefix, so S001 becomes @S001
			// under the mapped unit id.
			String destDocNum = "@" + docNumber;
			
			destKey.value = new Object[] { destUnitId, destDocNum };
			
			// Action "A" only cancels the remote document. Any other action value reads the source
			// rows and generates the destination rows.
			if(action.equals("A")) {
				if(!sloSync.abolish(srcKey, destKey.value, errMsg)) {
					throw new Exception(errMsg.value);
				}
			} else {
				try {
					st.prepare("SELECT B.*, A.UNIT_ID, A.SLO_NUM, D.SLC_NUM, C.VENDEE_ID FROM (((SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) INNER JOIN PSC C ON (B.PSC_NUM = C.PSC_NUM)) INNER JOIN SLC D ON (C.PSC_NUM = D.PSC_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
		    		st.setBigDecimal("UNIT_ID", unitId);
		    		st.setString("SLO_NUM", docNumber);
					RecordSet srcDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs);
					if(srcDs!=null && srcDs.recordCount()>0) {
						// vendeeId is captured before VENDEE_ID is overwritten with its mapped
						// value. This lets RCV_WAREH_ID be mapped under the source vendee id,
						// while DELIV_WAREH_ID is mapped under the source unit id.
						BigDecimal vendeeId = srcDs.getRecord(0).getField("VENDEE_ID").getNumber();
						srcDs.getRecord(0).getField("VENDEE_ID").setNumber(ShareSync.getMapUnit(vendeeId));
						srcDs.getRecord(0).getField("DELIV_WAREH_ID").setNumber(ShareSync.getMapUnit(new BigDecimal[]{unitId, srcDs.getRecord(0).getField("DELIV_WAREH_ID").getNumber()}));
						srcDs.getRecord(0).getField("RCV_WAREH_ID").setNumber(ShareSync.getMapUnit(new BigDecimal[]{vendeeId, srcDs.getRecord(0).getField("RCV_WAREH_ID").getNumber()}));
					}
					
					st.prepare("SELECT B.* FROM SLO A INNER JOIN PSO_DTL B ON (A.PSO_NUM = B.PSO_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
		    		st.setBigDecimal("UNIT_ID", unitId);
		    		st.setString("SLO_NUM", docNumber);
		    		RecordSet srcDtlDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDtlDs);
					
					// Product references in the detail rows are translated through the product
					// mapping before generate copies them.
					ShareSync.parseMapProduct(srcDtlDs);
					
					st.prepare("SELECT B.* FROM SLO A INNER JOIN PSO_BXI B ON (A.PSO_NUM = B.PSO_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
		    		st.setBigDecimal("UNIT_ID", unitId);
		    		st.setString("SLO_NUM", docNumber);
		    		RecordSet srcBxiDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcBxiDs);
					
					// The record sets are passed in the fixed order header, detail, box, which
					// matches the indices that generate reads.
					if(!sloSync.generate(srcKey, new RecordSet[] {srcDs,srcDtlDs,srcBxiDs}, destKey, errMsg)) {
						throw new Exception(errMsg.value);
					}
					// If the remote check fails, the ADN rows just written and the sync-log row
					// are deleted through separate connections. Errors during this cleanup are
					// only printed, so the check's own message still reaches the caller.
					if(!sloSync.execute(destKey.value, errMsg)) {
						try {
							// delSt uses the destination data source where ADN lives. crSt uses
							// the session's default_data_source, which holds the sync log.
							NamedStatement delSt = new NamedStatement(DataMall.getConnection(ShareSync.getDefaultDs()));
							NamedStatement crSt = new NamedStatement(DataMall.getConnection(WaiterFactory.getSession().getOwner().getParameters().getProperty("default_data_source")));
							
							delSt.prepare("DELETE FROM ADN WHERE UNIT_ID = :UNIT_ID AND ADN_NUM = :ADN_NUM");
		                    delSt.setBigDecimal("UNIT_ID", destUnitId);
		                    delSt.setString("ADN_NUM", destDocNum);
		                    delSt.executeUpdate();
		                    delSt.prepare("DELETE FROM ADN_DTL WHERE UNIT_ID = :UNIT_ID AND ADN_NUM = :ADN_NUM");
		                    delSt.setBigDecimal("UNIT_ID", destUnitId);
		                    delSt.setString("ADN_NUM", destDocNum);
		                    delSt.executeUpdate();
		                    delSt.prepare("DELETE FROM ADN_BXI WHERE UNIT_ID = :UNIT_ID AND ADN_NUM = :ADN_NUM");
		                    delSt.setBigDecimal("UNIT_ID", destUnitId);
		                    delSt.setString("ADN_NUM", destDocNum);
		                    delSt.executeUpdate();
		                    delSt.close();
		                    
		                    crSt.prepare("DELETE FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
		                    crSt.setString ("DATA_DICT", "CI");
		                    crSt.setString ("DATA_ID", ShareSync.getDataId());
		                    crSt.setString ("SRC_DOC_TYPE", "SLO");
		                    crSt.setBigDecimal ("SRC_DOC_UNIT_ID", (BigDecimal) ((Object[]) srcKey)[0]);
		                    crSt.setString ("SRC_DOC_NUM", (String) ((Object[]) srcKey)[1]);
		                    crSt.executeUpdate();
		                    crSt.close();
						} catch(Exception e) {
							e.printStackTrace();
						}
						// This throw is caught at 192, so a failed check also triggers a remote
						// abolish.
						throw new Exception(errMsg.value);
					}
				} catch (Throwable e) {
					// The result of abolish is ignored. The rethrow carries the original message,
					// and the outer catch formats that message over anything abolish wrote into
					// errMsg.
					sloSync.abolish(srcKey, destKey.value, errMsg);
					throw new Exception(e.getMessage());
				}
			}

			// The task is removed only after every earlier step has succeeded. Any failure skips
			// this call.
			if(!SyncLog.deleteDocTask("SLO", srcKey, "CI", errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			st.close();
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			// Besides errMsg, each failure is appended to log/SloSyncError.log under the working
			// directory.
			ShareSync.regErrorLog(e, System.getProperty("user.dir") + "/log/SloSyncError.log");
			return false;
		}
	}

	/**
	 * Writes one ADN header, its detail rows and its box rows on the default data source, all
	 * keyed by destKey. It then records the SLO-to-ADN link in the sync log. data must hold the
	 * header, detail and box record sets in that order, and the header must have at least one
	 * record.
	 */
	@Override
	public boolean generate(Object srcKey, Object data,
			VariantHolder<Object> destKey, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			RecordSet srcDs = ((RecordSet[])data)[0];
			RecordSet srcDtlDs = ((RecordSet[])data)[1];
			RecordSet srcBxiDs = ((RecordSet[])data)[2];
			
			BigDecimal unitId = (BigDecimal) ((Object[])srcKey)[0];
			BigDecimal destUnitId = (BigDecimal) ((Object[])destKey.value)[0];
			String destDocNum = (String) ((Object[])destKey.value)[1];
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			
			String slcNum = srcDs.getRecord(0).getField("SLC_NUM").getString();
			String ordNum = "";
			
			String sep = "@";
			
			// For example, SLC_NUM "C10@ORD7" gives idx 3 and ORD_NUM "ORD7". A number with no @
			// (idx -1), or with @ only at position 0, falls to the sync-log lookup.
			int idx = slcNum.lastIndexOf(sep);
			
			// Order number: text after the last separator, otherwise the synced contract's destination number
			if(idx>0) {
				ordNum = slcNum.substring(idx+1);
			} else {
				NamedStatement st2 = new NamedStatement(TxUnit.getConnection());
				st2.prepare("SELECT DEST_DOC_NUM FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
				st2.setString ("DATA_DICT", "CI");
				st2.setString ("DATA_ID", ShareSync.getDataId());
				st2.setString ("SRC_DOC_TYPE", "SLC");
				st2.setBigDecimal ("SRC_DOC_UNIT_ID", unitId);
				st2.setString ("SRC_DOC_NUM", slcNum);
				ResultSet rs = st2.executeQuery();
				// If the contract has no SLC sync-log row, the method throws and generate aborts.
				if(rs.next()) {
					ordNum = rs.getString("DEST_DOC_NUM");
				} else {
					throw new Exception("对应合同【" + slcNum + "】尚未同步。");
				}
				rs.close();
			}
			
	    	SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
	    	Date now = sysInformation.now();
			
			// WHERE 1 = 2 returns no rows. Only the column layout of ADN is kept, as the format
			// passed to setParameters.
			st.prepare("SELECT * FROM ADN WHERE 1 = 2");
            RecordSet destDs = new RecordSet();
            RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs);
            
            // Each key is an ADN column and each value is the source field that feeds it; for
            // example, DELIV_WAREH_ID is a field of the header that synchronize loads.
            HashMap<String, String> map = new HashMap<String, String>();
            
            map.put("WAREH_ID","DELIV_WAREH_ID");
            map.put("REQD_TIME","REQD_DATE");
            
            /* Use administrate to update */
            map.put("TTL_ADM_QTY","TTL_QTY");
            map.put("TTL_ADM_VAL","TTL_VAL");
            map.put("TTL_ADM_TAX","TTL_TAX");
            map.put("TTL_ADM_MKV","TTL_MKV");
            
            ShareSync.buildInsertSql(st, "ADN", new String[]{"TTL_DELIV_QTY", "TTL_DELIV_VAL", "TTL_DELIV_TAX", "TTL_DELIV_MKV", "TTL_DELIV_BOX", "TTL_RCV_QTY", "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "TTL_RCV_BOX", "CHKR_ID"});
            
            ShareSync.setParameters(st, srcDs.getRecord(0), null, null, true, null, destDs.getFormat(), map);
            
	    	// The keys and fixed status values are bound after setParameters, so they replace any
	    	// value copied from the source for those parameters.
	    	st.setBigDecimal ("UNIT_ID", destUnitId);
	    	st.setString ("ADN_NUM", destDocNum);
	    	st.setString ("ORD_NUM", ordNum);
	    	st.setTimestamp ("ADM_TIME", new Timestamp(now.getTime()));
	    	st.setString ("EFFICIENT", "F");
	    	st.setString ("PROGRESS", "PG");
	    	st.setString ("SUSPENDED", "F");
	    	st.setString ("CANCELLED", "F");
            
            // OPR_ID and CHKR_ID are bound only when the generated SQL contains those parameters.
            // A test of > 0 is enough because the statement text cannot begin with a parameter.
            if(st.getSql().indexOf(":OPR_ID") > 0) st.setBigDecimal ("OPR_ID", ShareSync.getIntfUser());
            if(st.getSql().indexOf(":CHKR_ID") > 0) st.setBigDecimal ("CHKR_ID", ShareSync.getIntfUser());
            
            st.executeUpdate();
			
			// The detail block is skipped for an order with no detail rows. The same statement is
			// re-prepared for each table.
			if(srcDtlDs.recordCount() > 0){
				st.prepare("SELECT * FROM ADN_DTL WHERE 1 = 2");
	            RecordSet destDtlDs = new RecordSet();
	            RecordSetHelper.loadFromResultSet(st.executeQuery(), destDtlDs);
	            
	            map.clear();
            
	            /* Use administrate to update */
	            map.put("ADM_QTY","QTY");
	            map.put("ADM_VAL","VAL");
	            map.put("ADM_TAX","TAX");
	            map.put("ADM_MKV","MKV");
	            
	            ShareSync.buildInsertSql(st, "ADN_DTL", new String[]{"DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV", "RCV_QTY", "RCV_VAL", "RCV_TAX", "RCV_MKV"});
	            
	            for(int i=0; i<srcDtlDs.recordCount(); i++){
	            	ShareSync.setParameters(st, srcDtlDs.getRecord(i), null, null, true, null, destDtlDs.getFormat(), map);
		            st.setBigDecimal ("UNIT_ID", destUnitId);
	            	st.setString ("ADN_NUM", destDocNum);
	            	// Every detail row gets the destination keys and a fixed MK_DISC_RATE of 1.
	            	st.setBigDecimal ("MK_DISC_RATE", BigDecimal.ONE);
	            	st.executeUpdate();
			    }
			}
			
			// INS_NUM numbers the box rows 1, 2, 3 and so on in record order, because the
			// pre-increment makes the first value 1.
			int insNum = 0;
			if(srcBxiDs.recordCount() > 0) {
				EgnStrUtilHome egnStrUtil = WaiterFactory.getWaiter(EgnStrUtilHome.class);
				
				st.prepare("SELECT * FROM ADN_BXI WHERE 1 = 2");
	            RecordSet destBxiDs = new RecordSet();
	            RecordSetHelper.loadFromResultSet(st.executeQuery(), destBxiDs);
	            
	            map.clear();
	            
	            map.put("EIGEN_STR", "EGN_STR");
				
	            /* Use administrate to update */
	            map.put("ADM_QTY", "BOX");
	            
	            ShareSync.buildInsertSql(st, "ADN_BXI", new String[]{"DELIV_QTY", "RCV_QTY"});
	            
				for(int i=0; i<srcBxiDs.recordCount(); i++){
					ShareSync.setParameters(st, srcBxiDs.getRecord(i), null, null, true, null, destBxiDs.getFormat(), map);
			    	st.setBigDecimal ("UNIT_ID", destUnitId);
			    	st.setString ("ADN_NUM", destDocNum);
			    	st.setBigDecimal ("INS_NUM", new BigDecimal(++insNum));
			    	// A box row with no SAT_ID gets Global.GLOBAL_ID.
			    	if(srcBxiDs.getRecord(i).getField("SAT_ID").isNull()) {
			    		st.setBigDecimal ("SAT_ID", Global.GLOBAL_ID);
			    	}
			    	st.executeUpdate();
			    		
			    	// Each box row's EGN_STR is registered after its insert succeeds.
			    	egnStrUtil.register(srcBxiDs.getRecord(i).getField("EGN_STR").getString());
			    }
			}
			
			SyncLogHome syncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// This links the SLO source key to the ADN destination key. abolish and the cleanup in
			// synchronize delete this entry again.
			if(!syncLog.regDocLog("SLO", srcKey, "ADN", destKey.value, "CI", errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			st.close();
	        return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Builds an ADN with addByGdn at a destKey chosen by the caller, then runs the remote check.
	 * On either failure it cancels remotely with a null srcKey, so no sync-log row is touched.
	 * Unlike synchronize, it does not delete any local ADN rows.
	 */
	@Override
	public boolean generateByGdn(Object data, HashMap<String, Object> options,
			VariantHolder<Object> destKey, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			SloSyncHome sloSync;
			sloSync = WaiterFactory.getWaiter(SloSyncHome.class);
			try {
				if(!sloSync.addByGdn(data, options, destKey, errMsg)) {
					throw new Exception(errMsg.value);
				}
				if(!sloSync.execute(destKey.value, errMsg)) {
					throw new Exception(errMsg.value);
				}
			} catch (Throwable e) {
				sloSync.abolish(null, destKey.value, errMsg);
				throw new Exception(e.getMessage());
			}
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		} 
	}

	/**
	 * data holds four record sets: the header, a second header supplying totals, the detail rows
	 * and the box rows. Unlike generate, this method writes no sync log and does not bind OPR_ID
	 * or CHKR_ID. ORD_NUM comes from options.
	 */
	@Override
	public boolean addByGdn(Object data, HashMap<String, Object> options,
			VariantHolder<Object> destKey, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			RecordSet srcDs = ((RecordSet[])data)[0];
			RecordSet srcDs2 = ((RecordSet[])data)[1];
			RecordSet srcDtlDs = ((RecordSet[])data)[2];
			RecordSet srcBxiDs = ((RecordSet[])data)[3];
			
			BigDecimal destUnitId = (BigDecimal) ((Object[])destKey.value)[0];
			String destDocNum = (String) ((Object[])destKey.value)[1];
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			
			
	    	SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
	    	Date now = sysInformation.now();
	    	
			st.prepare("SELECT * FROM ADN WHERE 1 = 2");
            RecordSet destDs = new RecordSet();
            RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs);
            
            HashMap<String, String> map = new HashMap<String, String>();
            
            // VENDEE_ID is taken from the RCV_UNIT_ID of the first header record.
            map.put("VENDEE_ID","RCV_UNIT_ID");
            
            ShareSync.buildInsertSql(st, "ADN", new String[]{"TTL_DELIV_QTY", "TTL_DELIV_VAL", "TTL_DELIV_TAX", "TTL_DELIV_MKV", "TTL_DELIV_BOX", "TTL_RCV_QTY", "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "TTL_RCV_BOX", "CHKR_ID"});
            
            ShareSync.setParameters(st, srcDs.getRecord(0), null, null, true, null, destDs.getFormat(), map);
            
            map.clear();
            
            /* Use administrate to update */
            map.put("TTL_ADM_QTY","TTL_QTY");
            map.put("TTL_ADM_VAL","TTL_VAL");
            map.put("TTL_ADM_TAX","TTL_TAX");
            map.put("TTL_ADM_MKV","TTL_MKV");
            map.put("TTL_ADM_BOX","TTL_BOX");
            
            // A second pass over srcDs2 fills the TTL_ADM totals, including TTL_ADM_BOX, with
            // false as the fifth argument where the first pass used true.
            ShareSync.setParameters(st, srcDs2.getRecord(0), null, null, false, null, destDs.getFormat(), map);
            
	    	st.setBigDecimal ("UNIT_ID", destUnitId);
	    	st.setString ("ADN_NUM", destDocNum);
	    	// If options has no ORD_NUM, null is bound.
	    	st.setString ("ORD_NUM", (String)options.get("ORD_NUM"));
	    	st.setTimestamp ("ADM_TIME", new Timestamp(now.getTime()));
	    	st.setString ("EFFICIENT", "F");
	    	st.setString ("PROGRESS", "PG");
	    	st.setString ("SUSPENDED", "F");
	    	st.setString ("CANCELLED", "F");
            
            st.executeUpdate();
			
			if(srcDtlDs.recordCount() > 0){
				st.prepare("SELECT * FROM ADN_DTL WHERE 1 = 2");
	            RecordSet destDtlDs = new RecordSet();
	            RecordSetHelper.loadFromResultSet(st.executeQuery(), destDtlDs);
	            
	            map.clear();
            
	            /* Use administrate to update */
	            map.put("ADM_QTY","QTY");
	            map.put("ADM_VAL","VAL");
	            map.put("ADM_TAX","TAX");
	            map.put("ADM_MKV","MKV");
	            
	            ShareSync.buildInsertSql(st, "ADN_DTL", new String[]{"DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV", "RCV_QTY", "RCV_VAL", "RCV_TAX", "RCV_MKV"});
	            
	            for(int i=0; i<srcDtlDs.recordCount(); i++){
	            	ShareSync.setParameters(st, srcDtlDs.getRecord(i), null, null, true, null, destDtlDs.getFormat(), map);
		            st.setBigDecimal ("UNIT_ID", destUnitId);
	            	st.setString ("ADN_NUM", destDocNum);
	            	st.setBigDecimal ("MK_DISC_RATE", BigDecimal.ONE);
	            	st.executeUpdate();
			    }
			}
			
			int insNum = 0;
			if(srcBxiDs.recordCount() > 0) {
				EgnStrUtilHome egnStrUtil = WaiterFactory.getWaiter(EgnStrUtilHome.class);
				
				st.prepare("SELECT * FROM ADN_BXI WHERE 1 = 2");
	            RecordSet destBxiDs = new RecordSet();
	            RecordSetHelper.loadFromResultSet(st.executeQuery(), destBxiDs);
	            
	            map.clear();
	            
	            map.put("EIGEN_STR", "EGN_STR");
				
	            /* Use administrate to update */
	            map.put("ADM_QTY", "BOX");
	            
	            ShareSync.buildInsertSql(st, "ADN_BXI", new String[]{"DELIV_QTY", "RCV_QTY"});
	            
				for(int i=0; i<srcBxiDs.recordCount(); i++){
					ShareSync.setParameters(st, srcBxiDs.getRecord(i), null, null, true, null, destBxiDs.getFormat(), map);
			    	st.setBigDecimal ("UNIT_ID", destUnitId);
			    	st.setString ("ADN_NUM", destDocNum);
			    	// INS_NUM starts at 1 and follows record order, as in generate.
			    	st.setBigDecimal ("INS_NUM", new BigDecimal(++insNum));
			    	if(srcBxiDs.getRecord(i).getField("SAT_ID").isNull()) {
			    		st.setBigDecimal ("SAT_ID", Global.GLOBAL_ID);
			    	}
			    	st.executeUpdate();
			    		
			    	egnStrUtil.register(srcBxiDs.getRecord(i).getField("EGN_STR").getString());
			    }
			}
			st.close();
	        return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Fills data.value with the SLO tasks that are not suspended, ordered by registration time.
	 * Each task carries a DATA_ID naming its target. Unlike the other operations, a failure here
	 * does not mark a rollback.
	 */
	@Override
    public boolean syncList(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException {
        try {
            RecordSet listRs = (RecordSet) data.value;
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            
            if(ShareSync.enableDataIdMap()) {
            	// With data-id mapping, DATA_ID comes from the UNIT row that matches the
            	// contract's vendor id and vendor warehouse. The inner join drops tasks that have
            	// no such unit.
            	st.prepare("SELECT A.DOC_UNIT_ID, A.DOC_NUM, A.DOC_ACTION, D.DATA_ID FROM ((((INTF_DOC_SYN_TASK A INNER JOIN SLO X ON (A.DOC_UNIT_ID = X.UNIT_ID AND A.DOC_NUM = X.SLO_NUM)) INNER JOIN PSO Y ON (X.PSO_NUM = Y.PSO_NUM)) INNER JOIN PSC Z ON (Y.PSC_NUM = Z.PSC_NUM)) INNER JOIN UNIT D ON (Z.VENDER_ID = D.N_UNIT_ID AND Z.VDR_WAREH_ID = D.N_SHOP_ID)) WHERE A.DOC_TYPE = :DOC_TYPE AND A.SUSPENDED = :SUSPENDED ORDER BY A.REG_TIME");
            	st.setString("DOC_TYPE", "SLO");
            	st.setString("SUSPENDED", "F");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
                st.close();
            } else {
            	// DOC_NUM is aliased as DATA_ID only to create the column; the loop below
            	// overwrites it or removes the row.
            	st.prepare("SELECT DOC_UNIT_ID, DOC_NUM, DOC_ACTION, DOC_NUM AS DATA_ID FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = :DOC_TYPE AND SUSPENDED = :SUSPENDED ORDER BY REG_TIME");
            	st.setString("DOC_TYPE", "SLO");
            	st.setString("SUSPENDED", "F");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
                
                if(listRs != null && listRs.recordCount() > 0) {
                	// The loop walks backwards so that delete(i) never shifts rows that have not
                	// yet been visited.
                	for(int i=listRs.recordCount()-1; i>=0; i--) {
                		String dataId = null;
                		st.prepare("{TOP = 1}SELECT A.UNIT_ID, A.SLO_NUM, F.BRAND_ID, F.DESCRIPTION FROM (((((SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) INNER JOIN PSO_DTL C ON (B.PSO_NUM = C.PSO_NUM)) LEFT OUTER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN BRAND F ON (E.BRAND_ID = F.BRAND_ID)) WHERE A.UNIT_ID = :DOC_UNIT_ID AND A.SLO_NUM = :DOC_NUM");
                		st.setBigDecimal("DOC_UNIT_ID", listRs.getRecord(i).getField("DOC_UNIT_ID").getNumber());
                		st.setString("DOC_NUM", listRs.getRecord(i).getField("DOC_NUM").getString());
                		
                		ResultSet rs = st.executeQuery();
                		// Only the first returned row is read. DESCRIPTION is preferred and
                		// BRAND_ID is used when the description is blank, so a brand with
                		// description "  " and id "B1" gives "B1".
                		if(rs.next()) {
                			dataId = rs.getString("DESCRIPTION");
                			if(dataId==null || dataId.trim().length()==0) {
                				dataId = rs.getString("BRAND_ID");
                			}
                		}
                		rs.close();
                		
                		// A task whose products yield no brand is removed from the list and is not
                		// synced from it.
                		if(dataId==null || dataId.length()==0) {
                			listRs.delete(i);
                		} else {
                			listRs.getRecord(i).getField("DATA_ID").setString(dataId);
                		}
                	}
                	// post applies the DATA_ID edits and the deletions to the record set returned
                	// in data.
                	listRs.post();
                }
                
                st.close();
            }
            return true;
        } catch (Throwable t) {
            ExceptionFormat.format(t, errMsg);
            return false;
        }
    }

}
