/*
 * Pushes SRC documents to another data source and a remote SOAP service as CRN documents, and
 * undoes them again. synchronize drives each task: it selects the data source from the key and
 * locks the task through SyncLogHome. It then reads the SRC/RTC header, maps its unit and
 * warehouse ids through ShareSync and builds the destination key (mapped unit, "@" plus the
 * document number). Next it either abolishes, or generates and then checks remotely, calling back
 * through the SrcSyncHome waiter, and finally deletes the task. execute and abolish read
 * interlink.cfg for the service host, and every method reports failure by returning false with
 * errMsg filled. syncList supplies the pending task rows that feed synchronize.
 */
package com.jalratro.crosslink.threecolor.ci.out.waiter;

import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.SrcSyncHome;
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

public class SrcSyncWaiter implements SrcSyncHome {

	@Override
	public boolean execute(Object key, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			// The key is the two-element destination key built in synchronize: mapped unit id,
			// then "@"-prefixed document number.
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String docNumber = (String)((Object[])key)[1];
			Properties prop = new Properties();
			// The config is re-read on every call from the working directory; a missing file
			// raises an exception and the method returns false.
			FileInputStream fis = new FileInputStream(System.getProperty("user.dir") + "/interlink.cfg");
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			// The host is the property whose name is ShareSync.getDataId(), so each data id can
			// point at a different service.
			Client client = new Client(new URL("http://" + prop.getProperty(ShareSync.getDataId()) + "/HqtSyncSvc.dll/wsdl/IHqtSync"));
			// The first argument is built from the Session property, e.g. Session=7 gives
			// "IN$7$1".
			Object[] results = client.invoke("CrnCheck", new Object[] {
				"IN$" + prop.getProperty("Session") + "$" + "1",
				unitId,
				docNumber
			});
			String result = (String)results[0];
			// The reply starts with "F" on failure, and the message begins at index 2, e.g. "F:bad
			// unit" becomes "bad unit". An empty or null reply throws here and is also reported as
			// false.
			if (result.substring(0, 1).equals("F")) {
				throw new Exception(result.substring(2, result.length()));
			}
	    	return true;
		} catch (Throwable e) {
			// Any Throwable is turned into errMsg and the surrounding transaction is marked for
			// rollback; callers only see the boolean.
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean abolish(Object srcKey, Object destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// The remote call uses the destination key, while the log deletion below uses the
			// source key.
			BigDecimal unitId = (BigDecimal)((Object[])destKey)[0];
			String docNumber = (String)((Object[])destKey)[1];
			Properties prop = new Properties();
			FileInputStream fis = new FileInputStream(System.getProperty("user.dir") + "/interlink.cfg");
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			Client client = new Client(new URL("http://" + prop.getProperty(ShareSync.getDataId()) + "/HqtSyncSvc.dll/wsdl/IHqtSync"));
			Object[] results = client.invoke("CrnAbolish", new Object[] {
				"IN$" + prop.getProperty("Session") + "$" + "1",
				unitId,
				docNumber
			});
			String result = (String)results[0];
			if (result.substring(0, 1).equals("F")) {
				throw new Exception(result.substring(2, result.length()));
			}
			// Runs only after the remote abolish succeeded. It removes the INTF_DOC_SYN_LOG row
			// for this source document (DATA_DICT "CI", current data id, type "SRC") on the
			// transaction's connection.
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("DELETE FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
			st.setString("DATA_DICT", "CI");
			st.setString("DATA_ID", ShareSync.getDataId());
			st.setString("SRC_DOC_TYPE", "SRC");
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

	@Override
	public boolean synchronize(Object srcKey,
			VariantHolder<Object> destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// Index 3 of srcKey names the data source. It is set first so later ShareSync calls,
			// and generate's TxUnit.getConnection(ShareSync.getDefaultDs()), use it. Indexes 0 to
			// 2 are unit id, document number and action.
			ShareSync.setDefaultDs((String)((Object[])srcKey)[3]);
			BigDecimal unitId = (BigDecimal)((Object[])srcKey)[0];
			String docNumber = (String)((Object[])srcKey)[1];
			String action = (String)((Object[])srcKey)[2];

			SyncLogHome syncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// Lock the task
			if (!syncLog.lockDocTask("SRC", srcKey, "CI", errMsg)) {
				// A failed lock stops the task before anything is read or written.
				throw new Exception(errMsg.value);
			}
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// Follow-up calls go through the waiter from WaiterFactory rather than through this
			// instance.
			SrcSyncHome srcSync = WaiterFactory.getWaiter(SrcSyncHome.class);
			// Only the first row of this header join is used below.
			st.prepare("SELECT B.*, A.UNIT_ID, A.SRC_NUM FROM SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("SRC_NUM", docNumber);
			RecordSet srcDs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs);
			BigDecimal vendeeId = srcDs.getRecord(0).getField("VENDEE_ID").getNumber();
			// Units are mapped by id alone, warehouses by the pair (owning unit, warehouse). The
			// mapped values overwrite the header record in place, so generate receives destination
			// ids.
			BigDecimal destUnitId = ShareSync.getMapUnit(vendeeId);
			BigDecimal venderId = srcDs.getRecord(0).getField("VENDER_ID").getNumber();
			BigDecimal destVenderId = ShareSync.getMapUnit(venderId);
			BigDecimal destVdrWarehId = ShareSync.getMapUnit(new BigDecimal[] {venderId, srcDs.getRecord(0).getField("VDR_WAREH_ID").getNumber()});
			BigDecimal destVdeWarehId = ShareSync.getMapUnit(new BigDecimal[] {vendeeId, srcDs.getRecord(0).getField("VDE_WAREH_ID").getNumber()});
			srcDs.getRecord(0).getField("VENDEE_ID").setNumber(destUnitId);
			srcDs.getRecord(0).getField("VENDER_ID").setNumber(destVenderId);
			srcDs.getRecord(0).getField("VDR_WAREH_ID").setNumber(destVdrWarehId);
			srcDs.getRecord(0).getField("VDE_WAREH_ID").setNumber(destVdeWarehId);
			// For example, source document "S001" becomes destination "@S001".
			String destDocNum = new StringBuilder("@").append(docNumber).toString();
			destKey.value = new Object[] {destUnitId, destDocNum};
			// Action "A" abolishes; any other value generates and checks.
			if (action.equals("A")) {
				// Abolish document
				if (!srcSync.abolish(srcKey, destKey.value, errMsg)) {
					throw new Exception(errMsg.value);
				}
			} else {
				// Any failure in generate or the remote check abolishes the destination. abolish's
				// result is ignored and it may overwrite errMsg, but the outer handler rebuilds
				// errMsg from the rethrown message, so the first failure's text wins.
				try {
					// Generate destination document
					st.prepare("SELECT B.* FROM SRC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("SRC_NUM", docNumber);
					RecordSet srcDtlDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDtlDs);
					ShareSync.parseMapProduct(srcDtlDs);
					if (!srcSync.generate(srcKey, new RecordSet[]{srcDs, srcDtlDs}, destKey, errMsg)) {
						throw new Exception(errMsg.value);
					}
					// Check destination document at the remote service
					if (!srcSync.execute(destKey.value, errMsg)) {
						NamedStatement delSt = null;
						NamedStatement crSt = null;
						try {
							delSt = new NamedStatement(DataMall.getConnection(ShareSync.getDefaultDs()));
							crSt = new NamedStatement(DataMall.getConnection(WaiterFactory.getSession().getOwner().getParameters().getProperty("default_data_source")));
							delSt.prepare("DELETE FROM CRN WHERE UNIT_ID = :UNIT_ID AND CRN_NUM = :CRN_NUM");
							delSt.setBigDecimal("UNIT_ID", destUnitId);
							delSt.setString("CRN_NUM", destDocNum);
							delSt.executeUpdate();
							delSt.prepare("DELETE FROM CRN_DTL WHERE UNIT_ID = :UNIT_ID AND CRN_NUM = :CRN_NUM");
							delSt.setBigDecimal("UNIT_ID", destUnitId);
							delSt.setString("CRN_NUM", destDocNum);
							delSt.executeUpdate();
							crSt.prepare("DELETE FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
							crSt.setString("DATA_DICT", "CI");
							crSt.setString("DATA_ID", ShareSync.getDataId());
							crSt.setString("SRC_DOC_TYPE", "SRC");
							crSt.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal)((Object[])srcKey)[0]);
							crSt.setString("SRC_DOC_NUM", (String)((Object[])srcKey)[1]);
							crSt.executeUpdate();
						} catch (Exception e) {
							// Cleanup errors are only printed, so the check's errMsg is still what
							// is thrown below.
							e.printStackTrace();
						} finally {
							try {
								if (delSt != null) {
									delSt.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								if (crSt != null) {
									crSt.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						throw new Exception(errMsg.value);
					}
				} catch (Throwable e) {
					// Abolish document
					srcSync.abolish(srcKey, destKey.value, errMsg);
					throw new Exception(e.getMessage());
				}
			}
			
			// Delete task
			if (!syncLog.deleteDocTask("SRC", srcKey, "CI", errMsg)) {
				throw new Exception(errMsg.value);
			}
			st.close();
	    	return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			// Besides errMsg, the failure is appended to log/SrcSyncError.log under the working
			// directory.
			ShareSync.regErrorLog(e, new StringBuilder(String.valueOf(System.getProperty("user.dir"))).append("/log/SrcSyncError.log").toString());
			return false;
		}
	}

	@Override
	public boolean generate(Object srcKey, Object data,
			VariantHolder<Object> destKey, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			// data is the two-element array from synchronize: the mapped header, then the detail
			// rows.
			RecordSet srcDs = ((RecordSet[])data)[0];
			RecordSet srcDtlDs = ((RecordSet[])data)[1];
			BigDecimal destUnitId = (BigDecimal)((Object[])destKey.value)[0];
			String destDocNum = (String)((Object[])destKey.value)[1];
			// Writes go to the default data source chosen in synchronize, through TxUnit.
			NamedStatement st = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			// The always-false condition returns no rows but loads CRN's column format for
			// setParameters.
			st.prepare("SELECT * FROM CRN WHERE 1 = 2");
			RecordSet destDs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs);
			// Pairs CRN column names with the differently named source columns they take values
			// from.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("DELIV_WAREH_ID", "VDE_WAREH_ID");
			map.put("RCV_WAREH_ID", "VDR_WAREH_ID");
			map.put("REQD_TIME", "REQD_DATE");
			map.put("EXP_DATE", "EXPD_DATE");
			map.put("TTL_CR_QTY", "TTL_QTY");
			map.put("TTL_CR_VAL", "TTL_VAL");
			map.put("TTL_CR_TAX", "TTL_TAX");
			map.put("TTL_CR_MKV", "TTL_MKV");
			ShareSync.buildInsertSql(st, "CRN",
					new String[]{"TTL_DELIV_QTY", "TTL_DELIV_VAL", "TTL_DELIV_TAX", "TTL_DELIV_MKV", "TTL_RCV_QTY", "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "CHKR_ID", "CHK_TIME"});
			ShareSync.setParameters(st, srcDs.getRecord(0), null, null, true, null, destDs.getFormat(), map);
			// These explicit sets come after setParameters, so the key and status columns use
			// these fixed values whatever the source held.
			st.setBigDecimal("UNIT_ID", destUnitId);
			st.setString("CRN_NUM", destDocNum);
			st.setString("CRN_TYPE", "A");
			// CR_TYPE defaults to "N" and is replaced only when getRtcDocType returns non-null for
			// the RTC_TYPE.
			st.setString("CR_TYPE", "N");
			String docType = ShareSync.getRtcDocType(srcDs.getRecord(0).getField("RTC_TYPE").getString());
			if (docType != null) {
				st.setString("CR_TYPE", docType);
			}
			st.setString("RATED", "F");
			st.setString("EFFICIENT", "F");
			st.setString("PROGRESS", "PG");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("FORWARDED", "F");
			// OPR_ID and CHKR_ID are bound only when the built SQL actually contains the
			// placeholder.
			if (st.getSql().indexOf(":OPR_ID") > 0) {
				// Substitute operator id
				st.setBigDecimal("OPR_ID", ShareSync.getIntfUser());
			}
			if (st.getSql().indexOf(":CHKR_ID") > 0) {
				// Substitute checker id
				st.setBigDecimal("CHKR_ID", ShareSync.getIntfUser());
			}
			st.executeUpdate();
			// The header is inserted even when there are no detail rows; CRN_DTL is touched only
			// when there are.
			if (srcDtlDs.recordCount() > 0) {
				st.prepare("SELECT * FROM CRN_DTL WHERE 1 = 2");
				RecordSet destDtlDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destDtlDs);
				map.clear();
				map.put("CR_QTY", "QTY");
				map.put("CR_VAL", "VAL");
				map.put("CR_TAX", "TAX");
				map.put("CR_MKV", "MKV");
				ShareSync.buildInsertSql(st, "CRN_DTL",
						new String[]{"DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV", "RCV_QTY", "RCV_VAL", "RCV_TAX", "RCV_MKV"});
				// One prepared insert is reused for each detail row, with MK_DISC_RATE forced to
				// 1.
				for (int i = 0; i < srcDtlDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcDtlDs.getRecord(i), null, null, true, null, destDtlDs.getFormat(), map);
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("CRN_NUM", destDocNum);
					st.setBigDecimal("MK_DISC_RATE", BigDecimal.ONE);
					st.executeUpdate();
				}
			}
			// Register doc-link
			SyncLogHome syncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// Records the SRC-to-ACR link under "CI"; a failure here makes generate return false
			// and roll back.
			if (!syncLog.regDocLog("SRC", srcKey, "ACR", destKey.value, "CI", errMsg)) {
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

	@Override
	public boolean syncList(VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// The caller passes a RecordSet in data.value, and it is filled in place.
			RecordSet listRs = (RecordSet)data.value;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// DATA_ID comes either from the UNIT row matching the RTC vender and vendor warehouse,
			// or per task from product brand data below.
			if (ShareSync.enableDataIdMap()) {
				// Resolve data-id through the vender unit mapping
				st.prepare(new StringBuilder("SELECT A.DOC_UNIT_ID, A.DOC_NUM, A.DOC_ACTION, D.DATA_ID")
						.append(" FROM (((INTF_DOC_SYN_TASK A INNER JOIN SRC B ON (A.DOC_UNIT_ID = B.UNIT_ID AND A.DOC_NUM = B.SRC_NUM))")
						.append(" INNER JOIN RTC C ON (B.RTC_NUM = C.RTC_NUM))")
						.append(" INNER JOIN UNIT D ON (C.VENDER_ID = D.N_UNIT_ID AND C.VDR_WAREH_ID = D.N_SHOP_ID))")
						.append(" WHERE A.DOC_TYPE = :DOC_TYPE AND A.SUSPENDED = :SUSPENDED")
						.append(" ORDER BY A.REG_TIME")
						.toString());
				st.setString("DOC_TYPE", "SRC");
				st.setString("SUSPENDED", "F");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
				st.close();
			} else {
				// DOC_NUM is aliased as DATA_ID so the column exists in listRs. Each row's value
				// is then replaced, or the row removed, in the loop.
				st.prepare("SELECT DOC_UNIT_ID, DOC_NUM, DOC_ACTION, DOC_NUM AS DATA_ID FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = :DOC_TYPE AND SUSPENDED = :SUSPENDED ORDER BY REG_TIME");
				st.setString("DOC_TYPE", "SRC");
				st.setString("SUSPENDED", "F");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
				if (listRs != null && listRs.recordCount() > 0) {
					// The loop walks backwards so delete(i) never shifts rows still to be visited.
					for (int i = listRs.recordCount() - 1; i >= 0; i--) {
						String dataId = null;
						st.prepare(new StringBuilder("{TOP = 1}SELECT A.UNIT_ID, A.SRC_NUM, F.BRAND_ID, F.DESCRIPTION")
							.append(" FROM (((((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))")
							.append(" INNER JOIN RTC_DTL C ON (B.RTC_NUM = C.RTC_NUM))")
							.append(" LEFT OUTER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID))")
							.append(" LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID))")
							.append(" LEFT OUTER JOIN BRAND F ON (E.BRAND_ID = F.BRAND_ID))")
							.append(" WHERE A.UNIT_ID = :DOC_UNIT_ID AND A.SRC_NUM = :DOC_NUM")
							.toString());
						st.setBigDecimal("DOC_UNIT_ID", listRs.getRecord(i).getField("DOC_UNIT_ID").getNumber());
						st.setString("DOC_NUM", listRs.getRecord(i).getField("DOC_NUM").getString());
						ResultSet rs = st.executeQuery();
						if (rs.next()) {
							dataId = rs.getString("DESCRIPTION");
							// A non-blank DESCRIPTION is preferred, otherwise BRAND_ID is used.
							// For example, DESCRIPTION "  " with BRAND_ID "B7" gives "B7".
							if (dataId == null || dataId.trim().length() == 0) {
								dataId = rs.getString("BRAND_ID");
							}
						}
						rs.close();
						if (dataId != null && dataId.length() != 0) {
							listRs.getRecord(i).getField("DATA_ID").setString(dataId);
						} else {
							// Tasks with no resolvable data id are dropped from the list and are
							// not synchronized on this pass.
							listRs.delete(i);
						}
					}
					// post applies the edits and deletions made to listRs.
					listRs.post();
				}
				st.close();
			}
	    	return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			// The method only reads, so on failure it reports errMsg without marking a rollback.
			return false;
		}
	}

}
