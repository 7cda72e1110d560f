/*
 * Copies order rows (ORD, ORD_DTL, ORD_BXI) from a per-task source data source into SLC, PSC,
 * PSC_DTL and PSC_BXI rows on the current connection, and removes those rows when the task's
 * action is "A". syncList gathers pending, unsuspended AOR tasks from every configured local
 * database. synchronize handles one task: it locks it, maps units, warehouses and products, calls
 * generate to insert the rows and execute to confirm and check the contract, and deletes the task
 * once all of that succeeds. Each method reports failure by returning false with errMsg filled in.
 * All methods except syncList also mark the TxUnit transaction for rollback, so synchronize turns
 * a false result from its own calls into an exception.
 */
package com.jalratro.crosslink.threecolor.ci.in.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.in.homeintf.OrdSyncHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DataMall;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class OrdSyncWaiter implements OrdSyncHome {

	/**
	 * Confirms and then checks the sales contract identified by key, holding the passkey for both
	 * calls. A false result from either call becomes an exception, so the catch fills errMsg and
	 * marks rollback.
	 */
	public boolean execute(Object key, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			SalesContractHome salesContract = WaiterFactory.getWaiter(SalesContractHome.class);
			
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Recorded before granting, so the finally block revokes the passkey only when this
			// call granted it, and a caller that already held one keeps it.
			boolean hasPasskey = sysUserPa.hasPasskey();
			
			try {
				sysUserPa.grantPasskey();
				
				// Confirm must succeed before check runs; the first false result stops the
				// sequence.
				if (!salesContract.confirm(key, null, errMsg)) throw new Exception(errMsg.value);
				
				if (!salesContract.check(key, null, errMsg)) throw new Exception(errMsg.value);
			} finally {
				if (!hasPasskey) sysUserPa.revokePasskey();
			}			
			
			return true;
		}catch(Throwable e) {
			ExceptionFormat.format(e, errMsg);
			
			TxUnit.setRollback();
			
			return false;
		}
	}

	/**
	 * destKey is {unit id, contract number} of the SLC, as synchronize builds it. srcKey is {unit
	 * id, order number, ...} of the source order, used only to pick the sync log entry deleted
	 * last.
	 */
	public boolean abolish(Object srcKey, Object destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId =  (BigDecimal)((Object[])destKey)[0];
			String docNumber = (String)((Object[])destKey)[1];
			
			SalesContractHome salesContract = WaiterFactory
			.getWaiter(SalesContractHome.class);
	
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Same save, grant and restore passkey pattern as in execute.
			boolean hasPasskey = sysUserPa.hasPasskey();
			
			try {
				sysUserPa.grantPasskey();
				
				if (!salesContract.abolish(destKey, null, errMsg)) throw new Exception(errMsg.value);
			}finally {
				if (!hasPasskey) sysUserPa.revokePasskey();
			}
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			String pscNum = null;
			// PSC_NUM ties the SLC row to the PSC header and its detail tables. If no SLC row
			// matches, pscNum stays null and that null is bound in every delete below.
			st.prepare("SELECT PSC_NUM FROM SLC WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("SLC_NUM", docNumber);
			ResultSet rs = st.executeQuery();
			
			if(rs.next()){
				pscNum = rs.getString("PSC_NUM");
			}	
			rs.close();
			
			// Both detail tables are cleared before the PSC header, and the SLC and PUC rows with
			// the same PSC_NUM are deleted after it.
			st.prepare("DELETE FROM PSC_DTL WHERE PSC_NUM = :PSC_NUM");
			st.setString("PSC_NUM", pscNum);
			st.executeUpdate();
			
			st.prepare("DELETE FROM PSC_BXI WHERE PSC_NUM = :PSC_NUM");
			st.setString("PSC_NUM", pscNum);
			st.executeUpdate();
			
			st.prepare("DELETE FROM PSC WHERE PSC_NUM = :PSC_NUM");
			st.setString("PSC_NUM", pscNum);
			st.executeUpdate();

			st.prepare("DELETE FROM SLC WHERE PSC_NUM = :PSC_NUM");
			st.setString("PSC_NUM", pscNum);
			st.executeUpdate();
			
			st.prepare("DELETE FROM PUC WHERE PSC_NUM = :PSC_NUM");
			st.setString("PSC_NUM", pscNum);
			st.executeUpdate();
			
			// Removes the log entry that generate registers through regDocLog: doc type AOR,
			// dictionary IC, the current data id, and the source order's unit and number.
			st.prepare("DELETE FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID" +
					" AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID" +
					" AND SRC_DOC_NUM = :SRC_DOC_NUM");			
			
			st.setString("SRC_DOC_TYPE", "AOR");
			st.setString("DATA_DICT", "IC");
			st.setString("DATA_ID", ShareSync.getDataId());
			st.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal)((Object[])srcKey)[0]);
			st.setString("SRC_DOC_NUM", (String)((Object[])srcKey)[1]);
			st.executeUpdate();
			
			st.close();
			
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			
			TxUnit.setRollback();
			
			return false;
		}
	}

	/**
	 * srcKey is {unit id, order number, action, data source name}. destKey receives {destination
	 * unit id, destination contract number} before either branch runs.
	 */
	public boolean synchronize(Object srcKey, VariantHolder<Object> destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// Must come first, because getDefaultDs below chooses the connection the ORD tables
			// are read from.
			ShareSync.setDefaultDs((String)((Object[])srcKey)[3]);
			
			BigDecimal unitId = (BigDecimal)((Object[])srcKey)[0];
			String docNumber = (String)((Object[])srcKey)[1];
			String action = (String)((Object[])srcKey)[2];
			
			SyncLogHome SyncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// The matching deleteDocTask runs only after the chosen action has fully succeeded.
			if (!SyncLog.lockDocTask("AOR", srcKey, "IC", errMsg)) throw new Exception(errMsg.value);
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			// Later calls go through the OrdSyncHome waiter rather than straight to this instance.
			OrdSyncHome ordSync = WaiterFactory.getWaiter(OrdSyncHome.class);
			
			st.prepare("SELECT * FROM ORD WHERE UNIT_ID = :UNIT_ID AND ORD_NUM = :ORD_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("ORD_NUM", docNumber);
			RecordSet srcDs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs);
			
			BigDecimal venderId = null;
			// venderId stays null when the order no longer exists in the source.
			if (srcDs != null && srcDs.recordCount() > 0)
				venderId = srcDs.getRecord(0).getField("VENDER_ID").getNumber();
			
			BigDecimal destVendeeId = null;
			BigDecimal destUnitId = null;
			if (srcDs.recordCount() > 0) {
				// The vendee is mapped from the order's unit and receiving warehouse. The
				// destination unit is mapped from the vendor and its admin warehouse.
				destVendeeId = ShareSync.getDomainMapUnit(new BigDecimal[] {unitId, srcDs.getRecord(0).getField("RCV_WAREH_ID").getNumber()}, true);
				destUnitId = ShareSync.getDomainMapUnit(new BigDecimal[] {venderId, srcDs.getRecord(0).getField("ADM_WAREH_ID").getNumber()}, true);
			} else {
				// With no source order, the destination unit is read back from the SLC already
				// created under the prefixed number, so abolish can still find it; destVendeeId
				// stays null.
				NamedStatement destSt = new NamedStatement(TxUnit.getConnection());
				destSt.prepare("SELECT UNIT_ID FROM SLC WHERE SLC_NUM = :SLC_NUM");
				destSt.setString("SLC_NUM", new StringBuilder("@").append(ShareSync.getDataId()).append("@").append(docNumber).toString());
				ResultSet destRs = destSt.executeQuery();
				if (destRs.next()) destUnitId = destRs.getBigDecimal("UNIT_ID");
				destRs.close();
				destSt.close();
			}
			// Destination numbers are the source number prefixed with the data id; for example,
			// data id 07 and order A100 give "@07@A100".
			String destDocNum = new StringBuilder("@").append(ShareSync.getDataId()).append("@").append(docNumber).toString();
			destKey.value = new Object[] { destUnitId, destDocNum };
			
			// Action "A" removes the destination documents; any other action builds them from the
			// source rows.
			if (action.equals("A")) {
				if (!ordSync.abolish(srcKey, destKey.value, errMsg)) throw new Exception(errMsg.value);
			}else {
				try {
					if (srcDs != null && srcDs.recordCount() > 0) {
						// The header is rewritten in place so that generate copies destination
						// ids. VENDER_ID becomes destUnitId and UNIT_ID becomes destVendeeId,
						// which generate later binds as VENDEE_ID.
						srcDs.getRecord(0).getField("VENDER_ID").setNumber(destUnitId);
						srcDs.getRecord(0).getField("UNIT_ID").setNumber(destVendeeId);
						
						// venderId and unitId still hold the source ids, because they were read
						// before the header fields above were overwritten.
						BigDecimal destVdrWarehId = ShareSync.getMapUnit(new BigDecimal[] {venderId, srcDs.getRecord(0).getField("ADM_WAREH_ID").getNumber()}, true);
						srcDs.getRecord(0).getField("ADM_WAREH_ID").setNumber(destVdrWarehId);
						
						BigDecimal destVdeWarehId = ShareSync.getMapUnit(new BigDecimal[] {unitId, srcDs.getRecord(0).getField("RCV_WAREH_ID").getNumber()}, true);
						srcDs.getRecord(0).getField("RCV_WAREH_ID").setNumber(destVdeWarehId);
					}
					
					st.prepare("SELECT * FROM ORD_DTL WHERE UNIT_ID = :UNIT_ID AND ORD_NUM = :ORD_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("ORD_NUM", docNumber);
					RecordSet srcDtlDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDtlDs);
					
					// Applies the product mapping to the detail rows before generate copies them.
					ShareSync.parseMapProduct(srcDtlDs, true);
					
					st.prepare("SELECT * FROM ORD_BXI WHERE UNIT_ID = :UNIT_ID AND ORD_NUM = :ORD_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("ORD_NUM", docNumber);
					RecordSet srcBxiDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcBxiDs);
					
					// generate expects the header, ORD_DTL and ORD_BXI sets in this order.
					if (!ordSync.generate(srcKey, new RecordSet[] {srcDs, srcDtlDs, srcBxiDs}, destKey, errMsg))
						throw new Exception(errMsg.value);
					
					// If execute fails, the rows just inserted are deleted again through a
					// connection taken from DataMall for the session owner's default_data_source,
					// not from TxUnit. Errors there are only printed, and the original errMsg is
					// still thrown.
					if (!ordSync.execute(destKey.value, errMsg)){
						try{
							NamedStatement crSt = new NamedStatement(DataMall.getConnection(
									WaiterFactory.getSession().getOwner().getParameters().getProperty(
									"default_data_source")));
							
							String pscNum = null;
							crSt.prepare("SELECT PSC_NUM FROM SLC WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM");
							crSt.setBigDecimal("UNIT_ID", destUnitId);
							crSt.setString("SLC_NUM", destDocNum);
							ResultSet rs = crSt.executeQuery();
							
							if(rs.next()){
								pscNum = rs.getString("PSC_NUM");
							}	
							rs.close();
									
							crSt.prepare("DELETE FROM PSC_DTL WHERE PSC_NUM = :PSC_NUM");
							crSt.setString("PSC_NUM", pscNum);
							crSt.executeUpdate();
							
							crSt.prepare("DELETE FROM PSC_BXI WHERE PSC_NUM = :PSC_NUM");
							crSt.setString("PSC_NUM", pscNum);
							crSt.executeUpdate();
							
							crSt.prepare("DELETE FROM PSC WHERE PSC_NUM = :PSC_NUM");
							crSt.setString("PSC_NUM", pscNum);
							crSt.executeUpdate();

							crSt.prepare("DELETE FROM SLC WHERE PSC_NUM = :PSC_NUM");
							crSt.setString("PSC_NUM", pscNum);
							crSt.executeUpdate();
							
							crSt.prepare("DELETE FROM PUC WHERE PSC_NUM = :PSC_NUM");
							crSt.setString("PSC_NUM", pscNum);
							crSt.executeUpdate();
							
							crSt.prepare("DELETE FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID" +
									" AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID" +
									" AND SRC_DOC_NUM = :SRC_DOC_NUM");			
							
							crSt.setString("SRC_DOC_TYPE", "AOR");
							crSt.setString("DATA_DICT", "IC");
							crSt.setString("DATA_ID", ShareSync.getDataId());
							crSt.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal)((Object[])srcKey)[0]);
							crSt.setString("SRC_DOC_NUM", (String)((Object[])srcKey)[1]);
							crSt.executeUpdate();
							
							crSt.close();
						}catch(Exception e){
							e.printStackTrace();
						}
						
						throw new Exception(errMsg.value);	
					}					
				}catch (Throwable e1) {
					ordSync.abolish(srcKey, destKey.value, errMsg);
					
					throw new Exception(e1.getMessage());
				}
			}
			
			// Reached only when every step succeeded; this removes the task locked at the start.
			if (!SyncLog.deleteDocTask("AOR", srcKey, "IC", errMsg)) throw new Exception(errMsg.value);
			st.close();
			
			return true;
		} catch(Throwable e) {
			ExceptionFormat.format(e, errMsg);
			
			TxUnit.setRollback();
			
			// Besides filling errMsg, the error is passed to regErrorLog with log/PorSyncError.log
			// under the working directory.
			ShareSync.regErrorLog(e, 
					new StringBuilder(String.valueOf(System.getProperty("user.dir"))).append("/log/PorSyncError.log").toString());
			
			return false;
		}
	}

	
	/**
	 * data is a RecordSet[] of {header, detail, box-item}, and destKey.value already holds
	 * {destination unit id, contract number}. It inserts one SLC row, one PSC row, then one
	 * PSC_DTL row and one PSC_BXI row per source row, all under a newly fetched PSC number.
	 */
	public boolean generate(Object srcKey, Object data, VariantHolder<Object> destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			RecordSet srcDs = ((RecordSet[])data)[0];
			RecordSet srcDtlDs = ((RecordSet[])data)[1];
			RecordSet srcBxiDs = ((RecordSet[])data)[2];
			
			BigDecimal destUnitId = (BigDecimal)((Object[])destKey.value)[0];
			String destDocNum = (String)((Object[])destKey.value)[1];
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			SysRefNumberHome generator = WaiterFactory.getWaiter(SysRefNumberHome.class);
			// A single new number, shared by every row inserted below.
			String pscNum = (String)generator.fetch("PSC_NUM", Global.GLOBAL_ID, 1);
			
			SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			
			String pscType = null;
			String slcType = null;
			// Only the first PSC_TYPE/SLC_TYPE pair the query returns is used; both stay null if
			// the join is empty.
			st.prepare("SELECT A.PSC_TYPE, B.SLC_TYPE FROM PSC_TYPE A INNER JOIN SLC_TYPE B ON (A.PSC_TYPE = B.PSC_TYPE)");
			ResultSet rs = st.executeQuery();
			
			if(rs.next()){
				pscType = rs.getString("PSC_TYPE");
				slcType = rs.getString("SLC_TYPE");
			}
			
			// WHERE 1 = 2 returns no rows, only the column layout that is passed to setParameters
			// as the destination format.
			st.prepare("SELECT A.UNIT_ID, A.SLC_NUM, A.SLC_TYPE, A.CHKR_ID, A.CHK_TIME, A.SL_BRDG_MODE, A.AF_REQD, A.AF_BND, A.PU_CTRL, A.PU_FWDD, A.SUSPENDED, B.* FROM (SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) WHERE 1 = 2");
			RecordSet destDs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs);	
			
			// Builds the SLC insert without the CHKR_ID, CHK_TIME, AF_BNDR_ID and AF_BND_TIME
			// columns.
			ShareSync.buildInsertSql(st, "SLC", new String[] {"CHKR_ID", "CHK_TIME", "AF_BNDR_ID", "AF_BND_TIME"});
			ShareSync.setParameters(st, srcDs.getRecord(0), null, null, true, null, destDs.getFormat(), null);
			st.setBigDecimal("UNIT_ID", destUnitId);
			st.setString("SLC_NUM", destDocNum);
			st.setString("PSC_NUM", pscNum);
			st.setString("SLC_TYPE", slcType);
			
			String ordProp = srcDs.getRecord(0).getField("ORD_PROP").getString();
			String orType = srcDs.getRecord(0).getField("OR_TYPE").getString();
			// The lookup key is trimmed ORD_PROP + "+" + trimmed OR_TYPE, with blanks treated as
			// empty; for example, " N " and null give "N+". A non-null result overrides both
			// SLC_TYPE and PSC_TYPE.
			String docType = ShareSync.getPscDocType(new StringBuilder(
					ordProp != null && ordProp.trim().length() != 0 ? ordProp.trim() : "").append("+").append(
					orType != null && orType.trim().length() != 0 ? orType.trim() : "").toString());
			
			if (docType != null) st.setString("SLC_TYPE", docType);
			
			st.setString("SL_BRDG_MODE", "D");
			st.setString("SUSPENDED", "F");
			
			st.setString("AF_REQD", "F");
			st.setString("AF_BND", "F");
			st.setString("PU_CTRL", "I");
			st.setString("PU_FWDD", "F");
			if (st.getSql().indexOf(":PU_CTRL") > 0) st.setString("PU_CTRL", "I");
			st.executeUpdate();

			// Name pairs for columns whose names differ between the source rows and PSC, such as
			// VENDEE_ID with UNIT_ID and TTL_QTY with TTL_ORD_QTY. The map is cleared and refilled
			// for each later table.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("VENDEE_ID", "UNIT_ID");
			map.put("VDR_WAREH_ID", "ADM_WAREH_ID");
			map.put("VDE_WAREH_ID", "RCV_WAREH_ID");
			map.put("EXPD_DATE", "EXP_DATE");
			map.put("TTL_QTY", "TTL_ORD_QTY");
			map.put("TTL_VAL", "TTL_ORD_VAL");
			map.put("TTL_TAX", "TTL_ORD_TAX");
			map.put("TTL_MKV", "TTL_ORD_MKV");
			
			ShareSync.buildInsertSql(st, "PSC", null);
			ShareSync.setParameters(st, srcDs.getRecord(0), null, null, true, null, destDs.getFormat(), map);
			st.setString("PSC_NUM", pscNum);
			st.setString("PSC_TYPE", pscType);
			if (docType != null) st.setString("PSC_TYPE", docType);
			st.setString("RQD_CTRL", "PD");
			// UNIT_ID here already holds the mapped vendee id that synchronize set, and VENDER_ID
			// receives the destination unit.
			st.setBigDecimal("VENDEE_ID", srcDs.getRecord(0).getField("UNIT_ID").getNumber());
			st.setBigDecimal("VENDER_ID", destUnitId);
			st.setString("VDE_INVD", "T");
			st.setString("PUC_AUTO_GEN", "T");
			st.setString("PUC_GEN", "F");
			st.setString("PUC_AUTO_CHK", "T");
			st.setString("IS_PU_ITMD", "F");
			st.setString("VDR_INVD", "T");
			st.setString("SLC_AUTO_GEN", "T");
			st.setString("SLC_GEN", "T");
			st.setString("SLC_AUTO_CHK", "T");
			st.setString("IS_SL_ITMD", "F");
			st.setString("DR_DIFF_JGD", "R");
			st.setString("IMPL_BY_INS", "T");
			st.setString("MULTI_IMPL", "T");
			st.setBigDecimal("TASKS_IN_DELIV", BigDecimal.ZERO);
			st.setBigDecimal("TASKS_IN_RCV", BigDecimal.ZERO);

			// These are bound after the block above, so RQD_CTRL is SG when the insert runs.
			st.setString("IS_SPOT", "T");
			st.setString("PRC_SITE", "CT");
			st.setString("RQD_CTRL", "SG");
			st.setString("SPL_ENABLED", "T");
			st.setString("IS_CMS", "F");
			st.setString("MFZ_ENABLED", "T");
			st.setString("PS_MFZ_SITE", "AD");
			st.setString("GM_ENABLED", "F");
			st.setString("PLAN_CTRL", "F");
			st.setString("PS_STL_MTHD", "DP");
			st.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
			st.setString("EFFECTIVE", "F");
			st.setString("PROGRESS", "PG");
			st.setString("CANCELLED", "F");
			st.setString("RENEWED", "F");
			st.executeUpdate();

			// The detail and box-item inserts are skipped when their source sets are empty; the
			// SLC and PSC rows are inserted either way.
			if (srcDtlDs.recordCount() > 0) {
				st.prepare("SELECT * FROM PSC_DTL WHERE 1 = 2");
				RecordSet destDtlDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destDtlDs);
				
				map.clear();
				map.put("QTY", "ORD_QTY");
				map.put("VAL", "ORD_VAL");
				map.put("TAX", "ORD_TAX");
				map.put("MKV", "ORD_MKV");
				
				ShareSync.buildInsertSql(st, "PSC_DTL", null);
				for (int i = 0; i < srcDtlDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcDtlDs.getRecord(i), null, null, true, null, destDtlDs.getFormat(), map);
					st.setString("PSC_NUM", pscNum);
					st.setBigDecimal("RTNA_RATE", BigDecimal.ZERO);
					// Final price is unit price times discount rate, rounded half up to four
					// places; for example, 9.99 × 0.333 = 3.32667 gives 3.3267.
					st.setBigDecimal("FNL_PRICE", srcDtlDs.getRecord(i).getField("UNIT_PRICE").getNumber().multiply(srcDtlDs.getRecord(i).getField("DISC_RATE").getNumber()).setScale(4, BigDecimal.ROUND_HALF_UP));
					st.executeUpdate();
				}
			}
			
			if (srcBxiDs.recordCount() > 0) {
				EigenStringHome eigenString = WaiterFactory.getWaiter(EigenStringHome.class);
				st.prepare("SELECT * FROM PSC_BXI WHERE 1 = 2");
				RecordSet destBxiDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destBxiDs);
				
				map.clear();
				map.put("EGN_STR", "EIGEN_STR");
				map.put("BOX", "ORD_QTY");
				
				ShareSync.buildInsertSql(st, "PSC_BXI", null);
				for (int i = 0; i < srcBxiDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcBxiDs.getRecord(i), null, null, true, null, destBxiDs.getFormat(), map);
					st.setString("PSC_NUM", pscNum);
					st.setString("EDITION", "#");
					st.executeUpdate();
					eigenString.register(srcBxiDs.getRecord(i).getField("EIGEN_STR").getString());
				}
				
				// This runs after all details are inserted because it takes the latest REQD_DATE
				// among this PSC's PSC_DTL rows of the same product class and color.
				st.prepare("UPDATE PSC_BXI SET REQD_DATE = (SELECT MAX(REQD_DATE) FROM PSC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.PSC_NUM = PSC_BXI.PSC_NUM AND B.PROD_CLS_ID = PSC_BXI.PROD_CLS_ID AND B.COLOR_ID = PSC_BXI.COLOR_ID) WHERE PSC_NUM = :PSC_NUM");
				st.setString("PSC_NUM", pscNum);
				st.executeUpdate();
			}
	
			SyncLogHome syncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// Links the source AOR key to the new SLC key in the IC log; abolish deletes the entry
			// with the same source key.
			if (!syncLog.regDocLog("AOR", srcKey, "SLC", destKey.value, "IC", errMsg)) throw new Exception(errMsg.value);
			
			st.close();
			
			return true;
			
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			
			TxUnit.setRollback();
			
			return false;
		}
	}

	/**
	 * Fills the RecordSet in data.value with pending AOR tasks from every data id in interlink.cfg
	 * under the working directory. It returns true with nothing added when DataId is missing or
	 * empty, and unlike the other methods it does not mark rollback on failure.
	 */
	public boolean syncList(VariantHolder<Object> data, VariantHolder<String> errMsg)
		throws RemoteException {
		try {
			RecordSet listRs = (RecordSet)data.value;
			
			Properties prop = new Properties();
			FileInputStream fis = new FileInputStream(new StringBuilder(String.valueOf(System.getProperty("user.dir"))).append("/interlink.cfg").toString());
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			String dataIds = prop.getProperty("DataId");
			if (dataIds == null || dataIds.length() <= 0) return true;
			
			// DataId is a semicolon-separated list, and each entry has its own local connection;
			// for example, "01;02" reads InterLink.DB.Local01 and then InterLink.DB.Local02.
			String[] dataIdArray = dataIds.split(";");
			String dataId;
			NamedStatement st;
			for (int i = 0; i < dataIdArray.length; i++) {
				dataId = dataIdArray[i];
				st = new NamedStatement(TxUnit.getConnection(new StringBuilder("InterLink.DB.Local").append(dataId).toString()));
				// DATA_ID is selected as a copy of DOC_NUM only so each row has that column; it is
				// then overwritten with the data id the row came from. Within each database, rows
				// come oldest REG_TIME first.
				st.prepare("SELECT DOC_UNIT_ID, DOC_NUM, DOC_ACTION, DOC_NUM AS DATA_ID FROM INTF_DOC_SYN_TASK" +
						" WHERE DOC_TYPE = :DOC_TYPE AND SUSPENDED = :SUSPENDED ORDER BY REG_TIME");
				st.setString("DOC_TYPE", "AOR");
				st.setString("SUSPENDED", "F");
				// An empty list is loaded directly. Once it has rows, rows from later databases
				// are appended as copies, so earlier results are kept.
				if (listRs != null && listRs.recordCount() == 0) {
					RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
					for (int j = 0; j < listRs.recordCount(); j++) {
						listRs.getRecord(j).getField("DATA_ID").setString(dataId);
					}
					listRs.post();
				}else {
					RecordSet rs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);
					if (rs != null && rs.recordCount() > 0) {
						Record tempRc = null;
						for (int j = 0; j < rs.recordCount(); j++) {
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
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			
			return false;
		}		
	}
	
}
