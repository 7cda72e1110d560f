/*
 * Pushes a locally stored document, keyed by unit id and document number, into a destination
 * database and a remote SOAP service, and can undo that push. synchronize is the entry point: it
 * takes the task lock through the sync-log waiter, reads the header and its STB, STB_DTL, STB_BXI
 * and STB_BOX rows, and maps unit, warehouse and product ids through ShareSync. It then calls
 * generate to insert copies under the mapped unit with an "@"-prefixed number, and execute to
 * notify the remote service. abolish cancels the remote copy and deletes the sync log. execute,
 * abolish, synchronize and generate report failure through errMsg and a false result, flagging the
 * transaction unit for rollback; syncList builds the list of pending tasks.
 */
package com.jalratro.crosslink.threecolor.ci.out.waiter;

import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.EgnStrUtilHome;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.GdnSyncHome;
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
import com.jalratro.workbench.types.BoolStr;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

import org.codehaus.xfire.client.Client;

/**
 * Holds no fields; inputs arrive in the key arrays, and shared context such as the data id and
 * default data source is read from ShareSync.
 */
public class GdnSyncWaiter implements GdnSyncHome {
	/**
	 * key is [destination unit id, destination document number], the same layout synchronize puts
	 * in destKey. Returns true unless the remote GdnDeliver reply starts with F or any step
	 * throws; a config read failure also ends in the catch.
	 */
	public boolean execute(Object key, VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNumber = (String) ((Object[]) key)[1];
			
			Properties prop = new Properties();
			// The config file is interlink.cfg in user.dir.
			java.io.FileInputStream fis = new java.io.FileInputStream(System.getProperty("user.dir")+"/interlink.cfg");
			try {
				// The stream is closed in finally, so a malformed file still releases it; a
				// missing file throws before this try and is reported through the outer catch.
				prop.load(fis);
			} finally {
				fis.close();
			}
			
			// The host comes from the property whose name is the current data id, so each data id
			// can point at its own service host.
			Client client = new Client(new java.net.URL("http://"+prop.getProperty(ShareSync.getDataId())+"/HqtSyncSvc.dll/wsdl/IHqtSync"));
			// The first argument wraps the Session property, e.g. Session=42 gives "IN$42$1",
			// followed by the unit id and document number.
			Object[] results = client.invoke("GdnDeliver", new Object[] { "IN$"+prop.getProperty("Session")+"$1", unitId, docNumber });

			String str = (String) results[0];
			// A reply is read as a status letter, one separator character and a message: "F:bad
			// unit" throws with "bad unit". Any reply not starting with F counts as success, and
			// an empty reply throws from substring and is reported like any other failure.
			if (str.substring(0, 1).equals("F")) {
				throw new Exception(str.substring(2, str.length()));
			}

			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			// Flags the current transaction unit for rollback before returning false, so earlier
			// writes in that unit are not kept with this failure.
			TxUnit.setRollback();
			return false;
		}	
	}
	
	/**
	 * srcKey names the local source document and destKey the generated copy, both as [unit id,
	 * number]. The remote GdnAbolish call is made with destKey, and only after it succeeds is the
	 * sync-log row for srcKey deleted.
	 */
	public boolean abolish(Object srcKey, Object destKey, VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) destKey)[0];
			String docNumber = (String) ((Object[]) destKey)[1];
			
			Properties prop = new Properties();
			java.io.FileInputStream fis = new java.io.FileInputStream(System.getProperty("user.dir")+"/interlink.cfg");
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			
			Client client = new Client(new java.net.URL("http://"+prop.getProperty(ShareSync.getDataId())+"/HqtSyncSvc.dll/wsdl/IHqtSync"));
			Object[] results = client.invoke("GdnAbolish", new Object[] { "IN$"+prop.getProperty("Session")+"$1", unitId, docNumber });

			String str = (String) results[0];
			// Same reply convention as execute; a leading F aborts before the log delete, so a
			// refused cancellation leaves the log row in place.
			if (str.substring(0, 1).equals("F")) {
				throw new Exception(str.substring(2, str.length()));
			}
			
			// delete log
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// The row is matched on dictionary CI, the current data id and type GDN, plus the
			// source unit id and number; it runs on the transaction unit's connection, whereas
			// generate writes on ShareSync's default data source.
			st.prepare("DELETE FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
			st.setString("DATA_DICT", "CI");
			st.setString("DATA_ID", ShareSync.getDataId());
			st.setString("SRC_DOC_TYPE", "GDN");
			st.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) ((Object[]) srcKey)[0]);
			st.setString("SRC_DOC_NUM", (String) ((Object[]) srcKey)[1]);
			st.executeUpdate();
			st.close();
			
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}			
	}
	
	public boolean synchronize(Object srcKey, VariantHolder<Object> destKey, VariantHolder<String> errMsg) throws RemoteException {
		try {			
			// Must run first: generate, the cleanup after a failed delivery and the SAN insert
			// below all read this value back through getDefaultDs.
			ShareSync.setDefaultDs((String) ((Object[]) srcKey)[3]);
			BigDecimal unitId = (BigDecimal) ((Object[]) srcKey)[0];
			String docNumber = (String) ((Object[]) srcKey)[1];
			String action = (String) ((Object[]) srcKey)[2];
			SyncLogHome SyncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			
			// The task lock is taken before any reads or writes; deleteDocTask at the end is
			// reached only when every step succeeded.
			if (!SyncLog.lockDocTask("GDN", srcKey, "CI", errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection());		
			// generate, execute and abolish are reached through the GdnSyncHome waiter obtained
			// from WaiterFactory, not by direct calls on this object.
			GdnSyncHome gdnSync = WaiterFactory.getWaiter(GdnSyncHome.class);		
			BigDecimal destUnitId = ShareSync.getMapUnit(unitId);
			String destDocNum = "@"+docNumber;
			
			// destKey is filled before either branch, so abolish and the cleanup block can address
			// the copy even when generate fails partway.
			destKey.value = new Object[] { destUnitId, destDocNum };
			
			if (action.equals("V")) {
				// Voiding reads no source rows; abolish does the remote cancel and removes the log
				// row.
				if (!gdnSync.abolish(srcKey, destKey.value, errMsg)) {
					throw new Exception(errMsg.value);
				}
			} else {
				try {
					// DEST_DMODE is B.DEST_DMODE when the delivery mode has a row in
					// INTF_DMODE_MAP, and A.FSCL_DELIV_MODE when it does not.
					st.prepare("SELECT A.*, $IIF$(B.DEST_DMODE IS NULL, A.FSCL_DELIV_MODE, B.DEST_DMODE) AS DEST_DMODE FROM (GDN A LEFT OUTER JOIN INTF_DMODE_MAP B ON (A.DELIV_MODE = B.SRC_DMODE)) WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("GDN_NUM", docNumber);
					RecordSet srcDs = new RecordSet();
					
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs);
					
					// Captured before the own-unit substitution below; the mapping block then sets
					// RCV_UNIT_ID from the mapped value of this original id, which for the
					// own-unit case is destUnitId as well.
					BigDecimal srcRcvUnitId = srcDs.getRecord(0).getField("RCV_UNIT_ID").getNumber();
					
					//要货对象 = 本方，改成对方
					if (srcDs.getRecord(0).getField("RCV_UNIT_ID").getNumber().compareTo(unitId) == 0) {             
						srcDs.getRecord(0).getField("RCV_UNIT_ID").setNumber(destUnitId);             
					}         
					
					// map receipt unit and warehouse    
					if (srcDs != null && srcDs.recordCount() > 0) {
						BigDecimal rcvUnitId = srcRcvUnitId;
						BigDecimal destRcvUnitId = ShareSync.getMapUnit(rcvUnitId);
										
						srcDs.getRecord(0).getField("RCV_UNIT_ID").setNumber(destRcvUnitId);
								
						// Warehouses are mapped by the pair [receiving unit, warehouse], using the
						// original, unmapped receiving unit id.
						BigDecimal destRcvWarehId = ShareSync.getMapUnit(new BigDecimal[] { rcvUnitId, 
																														srcDs.getRecord(0).getField("RCV_WAREH_ID").getNumber() });
											
						srcDs.getRecord(0).getField("RCV_WAREH_ID").setNumber(destRcvWarehId);
					}
					
					// STB rows use the same unit id and number as the header, so the same key
					// loads the stock part; its WAREH_ID is mapped with the sending unit id.
					st.prepare("SELECT * FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("STB_NUM", docNumber);
					RecordSet srcDs2 = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs2);
					
					// map warehouse
					if (srcDs2 != null && srcDs2.recordCount() > 0) {
						BigDecimal destWarehId = ShareSync.getMapUnit(new BigDecimal[] { unitId,
																														 srcDs2.getRecord(0).getField("WAREH_ID").getNumber() });
						
						srcDs2.getRecord(0).getField("WAREH_ID").setNumber(destWarehId);
					}
					st.prepare("SELECT * FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("STB_NUM", docNumber);
					RecordSet srcDtlDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDtlDs);
						
					// Product mapping is applied to the detail rows before they are passed to
					// generate.
					ShareSync.parseMapProduct(srcDtlDs);
						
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
							
					// generate unpacks this array by index as header, STB, STB_DTL, STB_BXI,
					// STB_BOX; the order must stay in step with it.
					if (!gdnSync.generate(srcKey, new RecordSet[] { srcDs, srcDs2, srcDtlDs, srcBxiDs, srcBoxDs }, destKey, errMsg)) {
						throw new Exception(errMsg.value);
					}
							
					if (!gdnSync.execute(destKey.value, errMsg)) {
						// remote delivery failed: remove the generated documents and the sync log
						try{
							
							// Cleanup opens connections by data source name: destination rows on
							// the data source set from srcKey, and the log on the session owner's
							// default_data_source property.
							NamedStatement delSt = new NamedStatement(DataMall.getConnection(ShareSync.getDefaultDs()));
							NamedStatement crSt = new NamedStatement(DataMall.getConnection(WaiterFactory.getSession().getOwner().getParameters().getProperty("default_data_source")));
							// Reverses generate's ADN update: an ADN that this STB cites moves
							// back from DG to CK. It must run before the STB delete, because the
							// subquery finds the ADN number through that STB row.
							delSt.prepare("UPDATE ADN SET PROGRESS = 'CK' WHERE PROGRESS = 'DG' AND UNIT_ID = :UNIT_ID AND ADN_NUM = (SELECT SRC_DOC_NUM FROM STB WHERE UNIT_ID = :UNIT_ID_2 AND STB_NUM = :STB_NUM AND SRC_DOC_TYPE = :SRC_DOC_TYPE)");
							delSt.setBigDecimal("UNIT_ID", destUnitId);
							delSt.setBigDecimal("UNIT_ID_2", destUnitId);
							delSt.setString("STB_NUM", destDocNum);
							delSt.setString("SRC_DOC_TYPE", "ADN");
							delSt.executeUpdate();
							
							delSt.prepare("DELETE FROM GDN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
							delSt.setBigDecimal("UNIT_ID", destUnitId);
							delSt.setString("GDN_NUM", destDocNum);
							delSt.executeUpdate();
							
							delSt.prepare("DELETE FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
							delSt.setBigDecimal("UNIT_ID", destUnitId);
							delSt.setString("STB_NUM", destDocNum);
							delSt.executeUpdate();
							
							delSt.prepare("DELETE FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
							delSt.setBigDecimal("UNIT_ID", destUnitId);
							delSt.setString("STB_NUM", destDocNum);	
							delSt.executeUpdate();
							
							delSt.prepare("DELETE FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
							delSt.setBigDecimal("UNIT_ID", destUnitId);
							delSt.setString("STB_NUM", destDocNum);							
							delSt.executeUpdate();
							
							delSt.prepare("DELETE FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
							delSt.setBigDecimal("UNIT_ID", destUnitId);
							delSt.setString("STB_NUM", destDocNum);							
							delSt.executeUpdate();
							
							delSt.close();
							
							// delete log
							crSt.prepare("DELETE FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
							crSt.setString("DATA_DICT", "CI");
							crSt.setString("DATA_ID", ShareSync.getDataId());
							crSt.setString("SRC_DOC_TYPE", "GDN");
							crSt.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) ((Object[]) srcKey)[0]);
							crSt.setString("SRC_DOC_NUM", (String) ((Object[]) srcKey)[1]);
							crSt.executeUpdate();
							crSt.close();
							
						}catch(Exception e){
							
							// Cleanup errors are only printed; the delivery error already in
							// errMsg is the one thrown next.
							e.printStackTrace();
						}						
						
						// This throw lands in the catch of the enclosing try, which also calls
						// abolish before rethrowing.
						throw new Exception(errMsg.value);
					}
					
					// The check uses the source DELIV_MODE, not the mapped DEST_DMODE; only ADJS
					// deliveries get an extra SAN row in the destination.
					if (srcDs.getRecord(0).getField("DELIV_MODE").getString().equals("ADJS")) {
						String sadType = "OTH";
						
						// SAD_TYPE is copied from the source SAN when the STB came from one; a
						// non-SAN source or a missing SAN row keeps OTH, and ORC also becomes OTH.
						if ("SAN".equals(srcDs2.getRecord(0).getField("SRC_DOC_TYPE").getString())) {
							st.prepare("SELECT SAD_TYPE FROM SAN WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
							st.setBigDecimal("UNIT_ID", srcDs2.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber());
							st.setString("SAN_NUM", srcDs2.getRecord(0).getField("SRC_DOC_NUM").getString());
							
							ResultSet rs = st.executeQuery();
							
							if (rs.next()) {
								sadType = rs.getString("SAD_TYPE");
								
								if (sadType.equals("ORC")) {
									sadType = "OTH";
								}
							}
							
							rs.close();
						}
						
						// Written on the same data source as generate's inserts, with SAN_NUM
						// equal to the destination GDN number; the destination STB is then
						// repointed at this SAN as its source document.
						NamedStatement st2 = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
						st2.prepare("SELECT * FROM SAN WHERE 1 = 2");
						RecordSet destDs = new RecordSet();
						RecordSetHelper.loadFromResultSet(st2.executeQuery(), destDs);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("CHKR_ID", "OPR_ID");
						ShareSync.buildInsertSql(st2, "SAN", null);
						// Column values come from the source STB record; the explicit sets that
						// follow override the key and status columns.
						ShareSync.setParameters(st2, srcDs2.getRecord(0), null, null, true, null, destDs.getFormat(), map);
						st2.setBigDecimal("UNIT_ID", destUnitId);
						st2.setString("SAN_NUM", destDocNum);
						st2.setString("SAD_TYPE", sadType);
						st2.setString("STK_FORM", "BN");
						st2.setString("EFFICIENT", "T");
						st2.setString("PROGRESS", "EX");
						st2.setString("SUSPENDED", "F");
						st2.setString("CANCELLED", "F");
						st2.executeUpdate();
						st2.prepare("UPDATE STB SET SRC_DOC_TYPE = :SRC_DOC_TYPE, SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID, SRC_DOC_NUM = :SRC_DOC_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
						st2.setBigDecimal("UNIT_ID", destUnitId);
						st2.setString("STB_NUM", destDocNum);
						st2.setString("SRC_DOC_TYPE", "SAN");
						st2.setBigDecimal("SRC_DOC_UNIT_ID", destUnitId);
						st2.setString("SRC_DOC_NUM", destDocNum);
						st2.executeUpdate();
						st2.close();
					}
				} catch (Throwable e) {
					// Any failure after destKey is set, including a failed delivery, triggers
					// abolish; its result is ignored and the original message is rethrown, and the
					// outer catch then rewrites errMsg from it.
					gdnSync.abolish(srcKey, destKey.value, errMsg);
					throw new Exception(e.getMessage());
				}
			}
			
			// Reached for both the void and the generate path; it releases the task taken by
			// lockDocTask.
			if (!SyncLog.deleteDocTask("GDN", srcKey, "CI", errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			st.close();
			
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			// Only synchronize writes this error file; the path is relative to user.dir, like the
			// config file.
			ShareSync.regErrorLog(e, System.getProperty("user.dir")+"/log/GdnSyncError.log");
			return false;
		}		
	}
	
	/**
	 * data must be the five-record-set array built by synchronize, and destKey must already hold
	 * [destination unit id, destination number]. Inserts the GDN, STB, STB_DTL, STB_BXI and
	 * STB_BOX copies on ShareSync's default data source, rewrites the STB's source-document
	 * reference to a destination document (creating an ADN through SloSyncHome when needed),
	 * advances a referenced ADN and registers the GDN-to-GDN log entry.
	 */
	public boolean generate(Object srcKey, Object data, VariantHolder<Object> destKey, VariantHolder<String> errMsg) throws RemoteException {
		try {
			RecordSet srcDs = ((RecordSet[]) data)[0];
			RecordSet srcDs2 = ((RecordSet[]) data)[1];
			RecordSet srcDtlDs = ((RecordSet[]) data)[2];
			RecordSet srcBxiDs = ((RecordSet[]) data)[3];
			RecordSet srcBoxDs = ((RecordSet[]) data)[4];			
			BigDecimal unitId = (BigDecimal) ((Object[]) srcKey)[0];
			BigDecimal destUnitId = (BigDecimal) ((Object[]) destKey.value)[0];
			String destDocNum = (String) ((Object[]) destKey.value)[1];
			NamedStatement st = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));			
			Boolean unitIsSubComp = false;
			Boolean rcvUnitIsSubComp = false;
			BigDecimal rcvUnitId = srcDs.getRecord(0).getField("RCV_UNIT_ID").getNumber();
			
			// Sets unitIsSubComp and rcvUnitIsSubComp from COMP_CTRL membership of the sending and
			// receiving units; the source-document translation below runs only when neither is
			// set.
			st.prepare("SELECT UNIT_ID FROM COMP_CTRL WHERE UNIT_ID IN (:UNIT_ID, :UNIT_ID_2)");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setBigDecimal("UNIT_ID_2", rcvUnitId);
			
			RecordSet ds = new RecordSet();
			
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			
			// With else-if, one row sets at most one flag: when both ids are equal the single
			// returned row sets only unitIsSubComp, and rcvUnitIsSubComp stays false.
			for (int i = 0; i < ds.recordCount(); i++) {
				if (!unitIsSubComp && ds.getRecord(i).getField("UNIT_ID").getNumber().compareTo(unitId) == 0) {
					unitIsSubComp = true;
				} else if (!rcvUnitIsSubComp && ds.getRecord(i).getField("UNIT_ID").getNumber().compareTo(rcvUnitId) == 0) {
					rcvUnitIsSubComp = true;
				}
			}
			
			String srcDocType = srcDs2.getRecord(0).getField("SRC_DOC_TYPE").getString();
			BigDecimal srcDocUnitId = srcDs2.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber();
			String srcDocNum = srcDs2.getRecord(0).getField("SRC_DOC_NUM").getString();
			String cntNum = null;
			
			// SLC, SLO and CPR sources become AOR, ADN and PSN in one of two ways: a number
			// containing the unit's separator carries the destination unit and number itself,
			// otherwise the sync log supplies the destination document.
			if (!unitIsSubComp && !rcvUnitIsSubComp && srcDocType != null && (srcDocType.equals("SLC") || srcDocType.equals("SLO") || srcDocType.equals("CPR"))) {
				// The second argument selects the separator kind: 1 for SLO, 0 for SLC and CPR.
				String sep = ShareSync.getSeparator(unitId, srcDocType.equals("SLO") ? 1 : 0);
				int idx = srcDocNum.indexOf(sep);
				
				// idx > 0 requires at least one character before the separator. With separator "-"
				// and number "30-A100", parts gives unit 30 and number A100; split reads sep as a
				// regular expression, and only the first two parts are used.
				if (idx > 0) {
					String[] parts = srcDocNum.split(sep);
					
					if (srcDocType.equals("SLC")) {
						srcDocType = "AOR";
					} else if (srcDocType.equals("SLO")) {
						srcDocType = "ADN";
					} else if (srcDocType.equals("CPR")) {
						srcDocType = "PSN";
					}
					
					srcDocUnitId = new BigDecimal(parts[0]);
					srcDocNum = parts[1];
				} else {
					// The log is read through the transaction unit's default connection; a missing
					// entry aborts with a message that the original document has not been
					// synchronized yet.
					NamedStatement st2 = new NamedStatement(TxUnit.getConnection());					
					st2.prepare("SELECT DEST_DOC_TYPE, DEST_DOC_UNIT_ID, DEST_DOC_NUM FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
					st2.setString("DATA_DICT", "CI");
					st2.setString("DATA_ID", ShareSync.getDataId());
					st2.setString("SRC_DOC_TYPE", srcDocType);
					st2.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
					st2.setString("SRC_DOC_NUM", srcDocNum);
					
					ResultSet rs = st2.executeQuery();
					
					if (rs.next()) {
						srcDocType = rs.getString("DEST_DOC_TYPE");
						srcDocUnitId = rs.getBigDecimal("DEST_DOC_UNIT_ID");
						srcDocNum = rs.getString("DEST_DOC_NUM");
					} else {
						throw new Exception("原始单据【"+srcDocNum+"】尚未同步。");
					}
					
					rs.close();
					
					// An AOR target gets a companion ADN numbered "#" plus the destination number,
					// e.g. "#@G001", created through generateByGdn only if it does not exist yet;
					// the STB then cites that ADN, and cntNum keeps the AOR number.
					if (srcDocType.equals("AOR")) {
						cntNum = srcDocNum;
						BigDecimal adnUnitId = destUnitId;
						String adnNum = '#'+destDocNum;
						
						st.prepare("SELECT ADN_NUM FROM ADN WHERE UNIT_ID = :UNIT_ID AND ADN_NUM = :ADN_NUM");
						st.setBigDecimal("UNIT_ID", adnUnitId);
						st.setString("ADN_NUM", adnNum);
						
						rs = st.executeQuery();
						
						if (!rs.next()) {
							SloSyncHome sloSync = WaiterFactory.getWaiter(SloSyncHome.class);
							HashMap<String, Object> options = new HashMap<String, Object>();
							
							options.put("ORD_NUM", cntNum);
							
							VariantHolder<Object> destAdnKey = new VariantHolder();
							
							destAdnKey.value = new Object[] { adnUnitId, adnNum };
							
							if (!sloSync.generateByGdn(data, options, destAdnKey, errMsg)) {
								throw new Exception(errMsg.value);
							}
						}
						
						rs.close();
						
						srcDocType = "ADN";
						srcDocUnitId = adnUnitId;
						srcDocNum = adnNum;
					} else if (srcDocType.equals("ADN")) {
						// For an ADN target, cntNum is the ADN's ORD_NUM, or stays null if the ADN
						// row is not found.
						st.prepare("SELECT VENDEE_ID, ORD_NUM FROM ADN WHERE UNIT_ID = :UNIT_ID AND ADN_NUM = :ADN_NUM");
						st.setBigDecimal("UNIT_ID", srcDocUnitId);
						st.setString("ADN_NUM", srcDocNum);
						
						rs = st.executeQuery();
						
						if (rs.next()) {
							cntNum = rs.getString("ORD_NUM");
						}
					}					
				}
			} else {
				// Otherwise the destination STB is inserted with no source-document reference.
				srcDocType = null;
				srcDocUnitId = null;
				srcDocNum = null;
			}
				
			String delivMode = srcDs.getRecord(0).getField("DEST_DMODE").getString();
			
			// map delivery mode here.
			if (unitIsSubComp && delivMode != null && delivMode.equals("PUCR")) {
				// Other delivery modes, and PUCR for a unit not flagged in COMP_CTRL, pass through
				// unchanged.
				delivMode = "AGCR";
			}
				
			// WHERE 1 = 2 returns no rows; the query only supplies the GDN column format for
			// setParameters.
			st.prepare("SELECT * FROM GDN WHERE 1 = 2");
			RecordSet destDs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("DELIV_MODE", "DEST_DMODE");
			ShareSync.buildInsertSql(st, "GDN", new String[] { "DELIV_TIME" });
			ShareSync.setParameters(st, srcDs.getRecord(0), null, null, true, null, destDs.getFormat(), map);
			st.setBigDecimal("UNIT_ID", destUnitId);
			st.setString("GDN_NUM", destDocNum);
			st.setString("DELIV_MODE", delivMode);
			// The copy always starts at progress PG, whatever the source progress was.
			st.setString("PROGRESS", "PG");		
			st.executeUpdate();
			st.prepare("SELECT * FROM STB WHERE 1 = 2");
			RecordSet destDs2 = new RecordSet();			
			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs2);
			map.clear();
			map.put("STB_TYPE", "DR_TYPE");
			ShareSync.buildInsertSql(st, "STB", null);
			ShareSync.setParameters(st, srcDs2.getRecord(0), null, null, true, null, destDs2.getFormat(), map);
			st.setBigDecimal("UNIT_ID", destUnitId);
			st.setString("STB_NUM", destDocNum);
			st.setString("CNT_NUM", cntNum);
			st.setString("SRC_DOC_TYPE", srcDocType);
			st.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
			st.setString("SRC_DOC_NUM", srcDocNum);
			// BOX_REQD and BOX_SCHD are both true exactly when the source has STB_BOX rows.
			st.setString("BOX_REQD", BoolStr.getString(srcBoxDs.recordCount() > 0));
			st.setString("BOX_SCHD", BoolStr.getString(srcBoxDs.recordCount() > 0));
			// The destination STB is inserted with EFFICIENT set to F.
			st.setString("EFFICIENT", "F");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			
			// OPR_ID is bound only when the built SQL contains that parameter; indexOf > 0
			// suffices because the statement cannot begin with it.
			if (st.getSql().indexOf(":OPR_ID") > 0) {
				st.setBigDecimal("OPR_ID", ShareSync.getIntfUser());
			}
			
			st.executeUpdate();
				
			if (srcDtlDs.recordCount() > 0) {
				st.prepare("SELECT * FROM STB_DTL WHERE 1 = 2");
				RecordSet destDtlDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destDtlDs);
				map.clear();
				map.put("MK_VAL", "MKV");				
				ShareSync.buildInsertSql(st, "STB_DTL", null);
					
				for (int i = 0; i < srcDtlDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcDtlDs.getRecord(i), null, null, true, null, destDtlDs.getFormat(), map);
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("STB_NUM", destDocNum);
					// MK_DISC_RATE is set to 1 on every copied detail row, whatever the source row
					// held.
					st.setBigDecimal("MK_DISC_RATE", BigDecimal.ONE);				
					st.executeUpdate();
				}
			}			
				
			int insNum = 0;
				
			if (srcBxiDs.recordCount() > 0) {
				EgnStrUtilHome egnStrUtil = WaiterFactory.getWaiter(EgnStrUtilHome.class);
					
				st.prepare("SELECT * FROM STB_BXI WHERE 1 = 2");
				RecordSet destBxiDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destBxiDs);
				map.clear();
				map.put("EIGEN_STR", "EGN_STR");
				map.put("QTY", "BOX");
				ShareSync.buildInsertSql(st, "STB_BXI", null);
				
				for (int i = 0; i < srcBxiDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcBxiDs.getRecord(i), null, null, true, null, destBxiDs.getFormat(), map);
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("STB_NUM", destDocNum);
					// INS_NUM is renumbered 1, 2, 3 in the order the rows were loaded, ignoring
					// the source numbering.
					st.setBigDecimal("INS_NUM", new BigDecimal(++insNum));
					
					// Rows with a null SAT_ID get Global.GLOBAL_ID; others keep their copied
					// value.
					if (srcBxiDs.getRecord(i).getField("SAT_ID").isNull()) {
						st.setBigDecimal("SAT_ID", Global.GLOBAL_ID);
					}
					
					st.executeUpdate();
					// Each row's EGN_STR is registered right after that row is inserted.
					egnStrUtil.register(srcBxiDs.getRecord(i).getField("EGN_STR").getString());
				}
			}
				
			if (srcBoxDs.recordCount() > 0) {
				st.prepare("SELECT * FROM STB_BOX WHERE 1 = 2");
				RecordSet destBoxDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destBoxDs);
				map.clear();
				map.put("BOX_BC", "BOX_CODE");
				map.put("IC_DC", "BOX");				
				ShareSync.buildInsertSql(st, "STB_BOX", null);
					
				for (int i = 0; i < srcBoxDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcBoxDs.getRecord(i), null, null, true, null, destBoxDs.getFormat(), map);
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("STB_NUM", destDocNum);
					// Every copied box starts with FINISHED set to F.
					st.setString("FINISHED", "F");
					st.executeUpdate();
				}
			}
				
			// update adn
			st.prepare("UPDATE ADN SET PROGRESS = 'DG' WHERE PROGRESS = 'CK' AND UNIT_ID = :UNIT_ID AND ADN_NUM = (SELECT SRC_DOC_NUM FROM STB WHERE UNIT_ID = :UNIT_ID_2 AND STB_NUM = :STB_NUM AND SRC_DOC_TYPE = :SRC_DOC_TYPE)");
			st.setBigDecimal("UNIT_ID", destUnitId);
			st.setBigDecimal("UNIT_ID_2", destUnitId);
			st.setString("STB_NUM", destDocNum);
			st.setString("SRC_DOC_TYPE", "ADN");
			st.executeUpdate();				

			SyncLogHome syncLog = WaiterFactory.getWaiter(SyncLogHome.class);			

			// The entry links srcKey to destKey; abolish and the cleanup in synchronize delete it
			// by the source key.
			if (!syncLog.regDocLog("GDN", srcKey, "GDN", destKey.value, "CI", errMsg)) {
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
	 * Fills the RecordSet passed in data.value with pending, non-suspended GDN tasks, oldest
	 * REG_TIME first, each with a DATA_ID column. Failures return false with errMsg set, without
	 * flagging rollback; only SELECTs are issued.
	 */
	public boolean syncList(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException {
		try {
			RecordSet listRs = (RecordSet) (data.value);
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
				
			if (ShareSync.enableDataIdMap()) {
				// DATA_ID comes from UNIT, matched on the STB's unit and warehouse; the inner
				// joins drop tasks with no matching STB or UNIT row.
				st.prepare("SELECT A.DOC_UNIT_ID, A.DOC_NUM, A.DOC_ACTION, D.DATA_ID FROM ((INTF_DOC_SYN_TASK A INNER JOIN STB C ON (A.DOC_UNIT_ID = C.UNIT_ID AND A.DOC_NUM = C.STB_NUM)) INNER JOIN UNIT D ON (C.UNIT_ID = D.N_UNIT_ID AND C.WAREH_ID = D.N_SHOP_ID)) WHERE A.DOC_TYPE = :DOC_TYPE AND A.SUSPENDED = :SUSPENDED ORDER BY A.REG_TIME");
				st.setString("DOC_TYPE", "GDN");
				st.setString("SUSPENDED", "F");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
				st.close();
			}else {
				// DATA_ID starts as a copy of DOC_NUM only so the column exists; each row's value
				// is replaced below, or the row is deleted.
				st.prepare("SELECT DOC_UNIT_ID, DOC_NUM, DOC_ACTION, DOC_NUM AS DATA_ID FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = :DOC_TYPE AND SUSPENDED = :SUSPENDED ORDER BY REG_TIME");
				st.setString("DOC_TYPE", "GDN");
				st.setString("SUSPENDED", "F");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
					
				if (listRs != null && listRs.recordCount() > 0) {
					// Iterating from the end means delete(i) cannot shift rows that have not been
					// visited yet.
					for (int i = listRs.recordCount() - 1; i >= 0; i--) {
						String dataId = null;
							
						// find brand description, falling back to brand id
						st.prepare("{TOP = 1}SELECT A.UNIT_ID, A.GDN_NUM, F.BRAND_ID, F.DESCRIPTION FROM (((((GDN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM)) LEFT OUTER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN BRAND F ON (E.BRAND_ID = F.BRAND_ID)) WHERE A.UNIT_ID = :DOC_UNIT_ID AND A.GDN_NUM = :DOC_NUM");
						st.setBigDecimal("DOC_UNIT_ID", listRs.getRecord(i).getField("DOC_UNIT_ID").getNumber());
						st.setString("DOC_NUM", listRs.getRecord(i).getField("DOC_NUM").getString());
								
						ResultSet rs = st.executeQuery();
								
						if (rs.next()) {
							dataId = rs.getString("DESCRIPTION");

							// A blank description falls back to BRAND_ID; with no joined row, or
							// both values empty, the task is removed from the list.
							if (dataId == null || dataId.trim().length() == 0) {
								dataId = rs.getString("BRAND_ID");
							}
						}
								
						rs.close();
								
						if (dataId != null && dataId.length() != 0) {
							listRs.getRecord(i).getField("DATA_ID").setString(dataId);
						} else {
							listRs.delete(i);
						}
					}
						
					// post is called once, after all rows have been updated or deleted.
					listRs.post();
				}
					
				st.close();
			}
			
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
}
