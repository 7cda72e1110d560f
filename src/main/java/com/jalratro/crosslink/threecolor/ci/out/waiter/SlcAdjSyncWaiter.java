/*
 * Copies one adjustment record of an SLC document into ORD_CHG, ORD_DTL_AT and ORD_CHG_BXI rows
 * under a derived destination key, then asks a remote SOAP service to apply it. synchronize drives
 * the sequence: lock the task through SyncLogHome, read header, detail and BXI record sets from
 * the PSC tables, build the destination key, call generate and execute through the waiter from
 * WaiterFactory, call abolish if either fails, and finally delete the task. ShareSync carries
 * shared state: synchronize sets the default data source from srcKey[3], and generate and abolish
 * write through that data source. Each method reports failure by filling errMsg and returning
 * false, and every method except syncList also calls TxUnit.setRollback. syncList builds the list
 * of pending SLC tasks, each with a DATA_ID.
 */
package com.jalratro.crosslink.threecolor.ci.out.waiter;

import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.EgnStrUtilHome;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.SlcAdjSyncHome;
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

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

import org.codehaus.xfire.client.Client;

/**
 * Keys are Object arrays of unit id (BigDecimal), document number (String) and record number
 * (BigDecimal); the source key given to synchronize also holds a data source name at index 3.
 */
public class SlcAdjSyncWaiter implements SlcAdjSyncHome {

	/**
	 * destKey is the array synchronize builds as (destination unit id, destination document
	 * number, record number). Those three values are sent to the OrdAdjExecute operation, and the
	 * call returns true unless an exception occurs.
	 */
	public boolean execute(Object destKey, VariantHolder<String> errMsg) throws RemoteException {
		try {
		
			BigDecimal unitId = (BigDecimal) ((Object[]) destKey)[0];
			String docNumber = (String) ((Object[]) destKey)[1];
			BigDecimal rcdNum = (BigDecimal) ((Object[]) destKey)[2];
			
			Properties prop = new Properties();
	    	// The file is resolved against user.dir, so the working directory of the process
	    	// decides which interlink.cfg is read; the finally block closes the stream even when
	    	// load fails.
	    	FileInputStream fis = new FileInputStream(System.getProperty("user.dir") + "/interlink.cfg");
	    	try {
	    		prop.load(fis);
	    	} finally {
	    		fis.close();
	    	}
	    	
			// The host comes from the property whose key is the current data id. If that property
			// is absent, string concatenation puts the text "null" into the URL.
			Client client = new Client(new URL("http://" + prop.getProperty(ShareSync.getDataId()) + "/HqtSyncSvc.dll/wsdl/IHqtSync"));
	    	
	        // invoke the "OrdAdjExecute" operation; a result starting with "F" carries the error message.
	        Object[] results = client.invoke("OrdAdjExecute", new Object[] {"IN$" + prop.getProperty("Session") + "$1", unitId, docNumber, rcdNum});
	        // Only the first returned value is read, and it is treated as a status string.
	        String str = (String) results[0];
	        
	        // Only the first character is tested. The thrown message drops the first two
	        // characters, so "F:bad unit" becomes "bad unit". An empty result makes substring
	        // throw, which also lands in the catch.
	        if(str.substring(0, 1).equals("F")) {
	        	throw new Exception(str.substring(2, str.length()));
	        }
	        
			return true;
		}
		catch ( Throwable e) {
			ExceptionFormat.format(e, errMsg);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Removes the rows generate wrote for this destination key on the default data source
	 * connection. It then deletes the matching INTF_DOC_ADJ_SYN_LOG entry on the TxUnit
	 * connection, keyed by the source key.
	 */
	public boolean abolish(Object srcKey, Object destKey, VariantHolder<String> errMsg) throws RemoteException {
		try {
		
			BigDecimal unitId = (BigDecimal) ((Object[]) destKey)[0];
			String docNumber = (String) ((Object[]) destKey)[1];
			BigDecimal rcdNum = (BigDecimal) ((Object[]) destKey)[2];
			
			NamedStatement delSt = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			
			
			delSt.prepare("DELETE FROM ORD_CHG"
					+ " WHERE UNIT_ID = :UNIT_ID"
					+ " AND ORD_NUM = :ORD_NUM"
					+ " AND RCD_NUM = :RCD_NUM");
			delSt.setBigDecimal("UNIT_ID", unitId);
			delSt.setString("ORD_NUM", docNumber);
			// generate stores RCD_NUM negated, so the deletes must match the negation: for record
			// number 3 they remove rows with RCD_NUM -3. The same negation is applied to all three
			// tables.
			delSt.setBigDecimal("RCD_NUM", rcdNum.negate());
			delSt.executeUpdate();
			
			delSt.prepare("DELETE FROM ORD_DTL_AT"
					+ " WHERE UNIT_ID = :UNIT_ID"
					+ " AND ORD_NUM = :ORD_NUM"
					+ " AND RCD_NUM = :RCD_NUM");
			delSt.setBigDecimal("UNIT_ID", unitId);
			delSt.setString("ORD_NUM", docNumber);
			delSt.setBigDecimal("RCD_NUM", rcdNum.negate());
			delSt.executeUpdate();
			
			delSt.prepare("DELETE FROM ORD_CHG_BXI"
					+ " WHERE UNIT_ID = :UNIT_ID"
					+ " AND ORD_NUM = :ORD_NUM"
					+ " AND RCD_NUM = :RCD_NUM");
			delSt.setBigDecimal("UNIT_ID", unitId);
			delSt.setString("ORD_NUM", docNumber);
			delSt.setBigDecimal("RCD_NUM", rcdNum.negate());
			delSt.executeUpdate();
			
			// The log row is matched by DATA_DICT "CI", the current data id, type "SLC" and the
			// three parts of srcKey.
			st.prepare("DELETE FROM INTF_DOC_ADJ_SYN_LOG"
					+ " WHERE DATA_DICT   = :DATA_DICT"
					+ "   AND DATA_ID     = :DATA_ID"
					+ "   AND SRC_DOC_TYPE = :SRC_DOC_TYPE"
					+ "   AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID"
					+ "   AND SRC_DOC_NUM = :SRC_DOC_NUM"
					+ "   AND SRC_RCD_NUM = :SRC_RCD_NUM");
				
			st.setString("DATA_DICT", "CI");
			st.setString("DATA_ID", ShareSync.getDataId());
			st.setString("SRC_DOC_TYPE", "SLC");
			st.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal)((Object[])srcKey)[0]);
			st.setString("SRC_DOC_NUM", (String)((Object[])srcKey)[1]);
			st.setBigDecimal("SRC_RCD_NUM", (BigDecimal)((Object[])srcKey)[2]);
			
			st.executeUpdate();
			
			// The statements are closed only on the success path; if a delete throws, control goes
			// straight to the catch.
			delSt.close();
			st.close();
			
			return true;
		}
		catch ( Throwable e) {
			ExceptionFormat.format(e, errMsg);

			TxUnit.setRollback();

			return false;
		}
	}

	public boolean synchronize(Object srcKey, VariantHolder<Object> destKey, VariantHolder<String> errMsg)
			throws RemoteException {
		
		try {
			
			// This must run before anything else, because generate and abolish later read the
			// default data source through ShareSync.
			ShareSync.setDefaultDs((String)((Object[])srcKey)[3]);
			
			BigDecimal unitId = (BigDecimal) ((Object[]) srcKey)[0];
			String docNumber = (String) ((Object[]) srcKey)[1];
			BigDecimal rcdNum = (BigDecimal) ((Object[]) srcKey)[2];
			
			SyncLogHome SyncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			
			// The task is locked before any source data is read, and a lock failure ends the call
			// with the message the lock reported.
			if(!SyncLog.lockDocAdjTask("SLC", srcKey, "CI", errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			
			SlcAdjSyncHome slcAdjSync = WaiterFactory.getWaiter(SlcAdjSyncHome.class);
			
			// C.* adds the PSC_CHG row for the requested record number to the SLC/PSC header
			// fields.
			st.prepare("SELECT A.UNIT_ID, A.SLC_NUM, B.VENDER_ID, B.VENDEE_ID, C.*"
					+ " FROM ((SLC A"
					+ " INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM))"
					+ " INNER JOIN PSC_CHG C ON (A.PSC_NUM = C.PSC_NUM))"
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM AND C.RCD_NUM = :RCD_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("SLC_NUM", docNumber);
			st.setBigDecimal("RCD_NUM", rcdNum);
			
			RecordSet srcDs = new RecordSet();
			
			RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs);
			
			// The first header row supplies the vendor id, which picks the separator used to split
			// the document number.
			BigDecimal venderId = srcDs.getRecord(0).getField("VENDER_ID").getNumber();
			String sep = ShareSync.getSeparator(venderId, 0);
			String destDocNum = docNumber;
			// lastIndexOf returns -1 when the separator is absent. With separator "-", "A01-0042"
			// has idx 3, so destDocNum is "0042". When there is no separator, or it sits at index
			// 0, "@" is prefixed instead, so "0042" becomes "@0042".
			int idx = docNumber.lastIndexOf(sep);
			if(idx > 0) {
				destDocNum = docNumber.substring(idx+1);
			} else {
				destDocNum = "@" + docNumber;
			}
			
			BigDecimal vendeeId = srcDs.getRecord(0).getField("VENDEE_ID").getNumber();
			BigDecimal destUnitId = ShareSync.getMapUnit(vendeeId);
			
			// The key is stored before generate runs so that generate, execute and abolish all
			// read the same values. The record number passes through unchanged.
			destKey.value = new Object[] {destUnitId, destDocNum, rcdNum};
			
			// Any failure in generating or executing reaches the catch below. There abolish
			// removes what was written, and only the message is rethrown to the outer catch.
			try {
				
				st.prepare("SELECT B.UNIT_PRICE, B.DISC_RATE, B.TAX_RATE, B.MK_UNIT_PRICE, B.REQD_DATE, C.*"
						+ " FROM ((SLC A"
						+ " INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM))"
						+ " INNER JOIN PSC_CHG_DTL C ON (B.PSC_NUM = C.PSC_NUM AND B.PROD_ID = C.PROD_ID))"
						+ " WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM AND C.RCD_NUM = :RCD_NUM");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("SLC_NUM", docNumber);
				st.setBigDecimal("RCD_NUM", rcdNum);
				
				RecordSet srcDtlDs = new RecordSet();
				
				RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDtlDs);
				
				// The detail rows pass through parseMapProduct before generate copies them.
				ShareSync.parseMapProduct(srcDtlDs);
				
				// NEW_QTY is the current box count and OLD_QTY is that count minus the adjustment:
				// BOX 10 with ADJ_BOX 4 gives NEW_QTY 10 and OLD_QTY 6.
				st.prepare("SELECT B.SAT_ID, B.UNIT_QTY, B.BOX AS NEW_QTY, B.BOX - C.ADJ_BOX AS OLD_QTY, C.*"
						+ " FROM ((SLC A"
						+ " INNER JOIN PSC_BXI B ON (A.PSC_NUM = B.PSC_NUM))"
						+ " INNER JOIN PSC_CHG_BXI C ON (B.PSC_NUM = C.PSC_NUM AND B.PROD_CLS_ID = C.PROD_CLS_ID AND B.COLOR_ID = C.COLOR_ID AND B.EDITION = C.EDITION AND B.EGN_STR = C.EGN_STR))"
						+ " WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM AND C.RCD_NUM = :RCD_NUM");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("SLC_NUM", docNumber);
				st.setBigDecimal("RCD_NUM", rcdNum);
				
				RecordSet srcBxiDs = new RecordSet();
				
				RecordSetHelper.loadFromResultSet(st.executeQuery(), srcBxiDs);
				
				// generate and execute are called on the waiter from WaiterFactory, not directly
				// on this instance.
				if(slcAdjSync.generate(srcKey, new RecordSet[] {srcDs, srcDtlDs, srcBxiDs}, destKey, errMsg)) {
					
					if(!slcAdjSync.execute(destKey.value, errMsg)) {
						// remote execution failed: remove the generated rows and the adjustment log entry
						try {
							
							// crSt takes its connection from DataMall, using the session owner's
							// default_data_source parameter rather than TxUnit. Any error during
							// this cleanup is only printed, and the message from execute is still
							// thrown.
							NamedStatement delSt = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
							NamedStatement crSt = new NamedStatement(DataMall.getConnection(WaiterFactory.getSession().getOwner().getParameters().getProperty("default_data_source")));
							
							
							delSt.prepare("DELETE FROM ORD_CHG"
									+ " WHERE UNIT_ID = :UNIT_ID"
									+ " AND ORD_NUM = :ORD_NUM"
									+ " AND RCD_NUM = :RCD_NUM");
							delSt.setBigDecimal("UNIT_ID", unitId);
							delSt.setString("ORD_NUM", docNumber);
							delSt.setBigDecimal("RCD_NUM", rcdNum.negate());
							delSt.executeUpdate();
							
							delSt.prepare("DELETE FROM ORD_DTL_AT"
									+ " WHERE UNIT_ID = :UNIT_ID"
									+ " AND ORD_NUM = :ORD_NUM"
									+ " AND RCD_NUM = :RCD_NUM");
							delSt.setBigDecimal("UNIT_ID", unitId);
							delSt.setString("ORD_NUM", docNumber);
							delSt.setBigDecimal("RCD_NUM", rcdNum.negate());
							delSt.executeUpdate();
							
							delSt.prepare("DELETE FROM ORD_CHG_BXI"
									+ " WHERE UNIT_ID = :UNIT_ID"
									+ " AND ORD_NUM = :ORD_NUM"
									+ " AND RCD_NUM = :RCD_NUM");
							delSt.setBigDecimal("UNIT_ID", unitId);
							delSt.setString("ORD_NUM", docNumber);
							delSt.setBigDecimal("RCD_NUM", rcdNum.negate());
							delSt.executeUpdate();
							
							delSt.close();
							
							crSt.prepare("DELETE FROM INTF_DOC_ADJ_SYN_LOG"
									+ " WHERE DATA_DICT   = :DATA_DICT"
									+ "   AND DATA_ID     = :DATA_ID"
									+ "   AND SRC_DOC_TYPE = :SRC_DOC_TYPE"
									+ "   AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID"
									+ "   AND SRC_DOC_NUM = :SRC_DOC_NUM"
									+ "   AND SRC_RCD_NUM = :SRC_RCD_NUM");
								
							crSt.setString("DATA_DICT", "CI");
							crSt.setString("DATA_ID", ShareSync.getDataId());
							crSt.setString("SRC_DOC_TYPE", "SLC");
							crSt.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal)((Object[])srcKey)[0]);
							crSt.setString("SRC_DOC_NUM", (String)((Object[])srcKey)[1]);
							crSt.setBigDecimal("SRC_RCD_NUM", (BigDecimal)((Object[])srcKey)[2]);
							
							crSt.executeUpdate();
							
							crSt.close();
						} catch(Exception e) {
							e.printStackTrace();
						}
						// Rethrowing here sends control to the catch below, so abolish also runs
						// after a failed execute.
						throw new Exception(errMsg.value);
					}
					
				} else {
					
					throw new Exception(errMsg.value);
					
				}
				
			} catch (Throwable e1) {
				
				// The result of abolish is ignored. The outer catch formats e1's message, not
				// anything abolish puts into errMsg.
				slcAdjSync.abolish(srcKey, destKey.value, errMsg);
				
				throw new Exception(e1.getMessage());
			}
			
			// The task is deleted only after both generate and execute succeed, so a failed
			// document stays in the task list.
			if(!SyncLog.deleteDocAdjTask("SLC", srcKey, "CI", errMsg)) {
				throw new Exception(errMsg.value);
			}

			st.close();
			
			return true;
		}
		catch ( Throwable e) {
			// Besides filling errMsg and flagging rollback, the error is passed to regErrorLog
			// with log/SlcAdjSyncError.log under the working directory.
			ExceptionFormat.format(e, errMsg);

			TxUnit.setRollback();
			
			ShareSync.regErrorLog(e, System.getProperty("user.dir") + "/log/SlcAdjSyncError.log");

			return false;
		}
	}

	/**
	 * data must be the three record sets (header, detail, BXI) in that order. The header gives one
	 * ORD_CHG row, each detail row one ORD_DTL_AT row and each BXI row one ORD_CHG_BXI row, all
	 * keyed by the destination unit id, document number and negated record number. The adjustment
	 * log is registered last with type "AOR".
	 */
	public boolean generate(Object srcKey, Object data, VariantHolder<Object> destKey, VariantHolder<String> errMsg)
			throws RemoteException {
		
		
		try {
			
			RecordSet srcDs = ((RecordSet[]) data)[0];
			RecordSet srcDtlDs = ((RecordSet[]) data)[1];
			RecordSet srcBxiDs = ((RecordSet[]) data)[2];
			
			BigDecimal destUnitId = (BigDecimal)((Object[])destKey.value)[0];
			String destDocNum = (String)((Object[])destKey.value)[1];
			BigDecimal destRcdNum = (BigDecimal)((Object[])destKey.value)[2];
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			
			// "WHERE 1 = 2" returns no rows, only the column layout. That format is given to
			// setParameters for the destination table.
			st.prepare("SELECT * FROM ORD_CHG WHERE 1 = 2");
			RecordSet destDs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs);
			ShareSync.buildInsertSql(st, "ORD_CHG", null);
			ShareSync.setParameters(st, srcDs.getRecord(0), null, null, true, null, destDs.getFormat(), null);
			
			st.setBigDecimal("UNIT_ID", destUnitId);
			st.setString("ORD_NUM", destDocNum);
			// The key fields are set after setParameters, so they replace whatever values were
			// copied from the source row.
			st.setBigDecimal("RCD_NUM", destRcdNum.negate());

			st.executeUpdate();
	
			if(srcDtlDs.recordCount() > 0) {
				// The detail insert is prepared only when there are detail rows; with none, no
				// ORD_DTL_AT row is written.
				st.prepare("SELECT * FROM ORD_DTL_AT WHERE 1 = 2");
				RecordSet destDtlDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destDtlDs);

				ShareSync.buildInsertSql(st, "ORD_DTL_AT", null);

				for (int i = 0; i < srcDtlDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcDtlDs.getRecord(i), null, null, true, null, destDtlDs.getFormat(), null);
					
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("ORD_NUM", destDocNum);
					st.setBigDecimal("RCD_NUM", destRcdNum.negate());
					
					st.executeUpdate();
				}
				
			}
			
			// INS_NUM numbers the BXI rows from 1 in source order, so three rows get 1, 2 and 3.
			int insNum = 0;

			if(srcBxiDs.recordCount() > 0) {
				EgnStrUtilHome egnStrUtil =  WaiterFactory.getWaiter(EgnStrUtilHome.class);
				st.prepare("SELECT * FROM ORD_CHG_BXI WHERE 1 = 2");
				RecordSet destBxiDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destBxiDs);
				HashMap<String, String> map = new HashMap<String, String>();
				// This map is passed to setParameters for the BXI rows only, pairing EIGEN_STR
				// with EGN_STR.
				map.put("EIGEN_STR", "EGN_STR");
				
				ShareSync.buildInsertSql(st, "ORD_CHG_BXI", null);

				for (int i = 0; i < srcBxiDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcBxiDs.getRecord(i), null, null, true, null, destBxiDs.getFormat(), map);
					
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("ORD_NUM", destDocNum);
					st.setBigDecimal("RCD_NUM", destRcdNum.negate());
					st.setBigDecimal("INS_NUM", new BigDecimal(++insNum));
					// A null SAT_ID in the source row is replaced by Global.GLOBAL_ID. Otherwise
					// the value set by setParameters stays.
					if(srcBxiDs.getRecord(i).getField("SAT_ID").isNull()) {
						st.setBigDecimal("SAT_ID", Global.GLOBAL_ID);
					}
					
					st.executeUpdate();
					
					// Each row's EGN_STR is registered with EgnStrUtilHome right after its insert
					// succeeds.
					egnStrUtil.register(srcBxiDs.getRecord(i).getField("EGN_STR").getString());
				}
				
			}
			
			SyncLogHome syncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			
			// A failed log registration becomes an exception, so generate returns false and flags
			// rollback.
			if(!syncLog.regDocAdjLog("SLC", srcKey, "AOR", destKey.value, "CI", errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			st.close();
			
			return true;
		}
		catch ( Throwable e) {
			ExceptionFormat.format(e, errMsg);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Fills the caller's RecordSet with unsuspended SLC tasks, oldest REG_TIME first, each
	 * carrying a DATA_ID. Unlike the other methods, a failure here does not flag rollback.
	 */
	public boolean syncList(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException {
		
		try {
			
			RecordSet listRs = (RecordSet) data.value;
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			
			if (ShareSync.enableDataIdMap()) {
				
				// DATA_ID comes from the UNIT row that matches the vendor and vendor warehouse.
				// The inner joins drop any task that has no such match.
				st.prepare("SELECT A.DOC_UNIT_ID, A.DOC_NUM, A.RCD_NUM, D.DATA_ID"
						+ " FROM (((INTF_DOC_ADJ_SYN_TASK A"
						+ " INNER JOIN SLC B ON (A.DOC_UNIT_ID = B.UNIT_ID AND A.DOC_NUM = B.SLC_NUM))"
						+ " INNER JOIN PSC C ON (B.PSC_NUM = C.PSC_NUM))"
						+ " INNER JOIN UNIT D ON (C.VENDER_ID = D.N_UNIT_ID AND C.VDR_WAREH_ID = D.N_SHOP_ID))"
						+ " WHERE A.DOC_TYPE = :DOC_TYPE AND A.SUSPENDED = :SUSPENDED"
						+ " ORDER BY A.REG_TIME");
				
				st.setString("DOC_TYPE", "SLC");
				st.setString("SUSPENDED", "F");
				
				RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
				
				st.close();
				
			} else {
				
				// DOC_NUM only fills the DATA_ID column here; the loop below overwrites it or
				// deletes the row.
				st.prepare("SELECT DOC_UNIT_ID, DOC_NUM, RCD_NUM, DOC_NUM AS DATA_ID"
						+ " FROM INTF_DOC_ADJ_SYN_TASK"
						+ " WHERE DOC_TYPE = :DOC_TYPE AND SUSPENDED = :SUSPENDED"
						+ " ORDER BY REG_TIME");
				
				st.setString("DOC_TYPE", "SLC");
				st.setString("SUSPENDED", "F");
				
				RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
				
				if(listRs != null && listRs.recordCount() > 0) {
					// The loop runs backwards so that deleting row i does not shift the rows still
					// to be visited.
					for(int i = listRs.recordCount() - 1; i >= 0; i--) {
						String dataId = null;
						
						// Only the first matching row is read. The brand DESCRIPTION is preferred,
						// with BRAND_ID as the fallback when the description is null or blank.
						st.prepare("{TOP = 1}SELECT A.UNIT_ID, A.SLC_NUM, F.BRAND_ID, F.DESCRIPTION"
								+ " FROM (((((SLC A"
								+ " INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM))"
								+ " INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM))"
								+ " LEFT OUTER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID))"
								+ " LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID))"
								+ " LEFT OUTER JOIN BRAND F ON (E.BRAND_ID = F.BRAND_ID))"
								+ " WHERE A.UNIT_ID = :DOC_UNIT_ID AND A.SLC_NUM = :DOC_NUM");
						
						st.setBigDecimal("DOC_UNIT_ID", listRs.getRecord(i).getField("DOC_UNIT_ID").getNumber());
						st.setString("DOC_NUM", listRs.getRecord(i).getField("DOC_NUM").getString());
						
						ResultSet rs = st.executeQuery();
						if(rs.next()) {
							dataId = rs.getString("DESCRIPTION");
							if(dataId == null || dataId.trim().length() == 0) {
								dataId = rs.getString("BRAND_ID");
							}
						}
						rs.close();
						
						// A task with no brand value is removed: a blank DESCRIPTION together with
						// a null BRAND_ID deletes the row.
						if(dataId != null && dataId.length() != 0) {
							listRs.getRecord(i).getField("DATA_ID").setString(dataId);
						} else {
							listRs.delete(i);
						}
					}
					
					// post is called once, after all updates and deletes on the list.
					listRs.post();
				}
				
				st.close();
				
				
			}
			
			return true;
			
		}
		catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			
			return false;
		}
	}
}
