/*
 * Moves SPN documents from a source database into PRN documents in a target data source, and runs
 * their execution and cancellation through a web service client whose host comes from
 * interlink.cfg. synchronize is the entry point: it locks the task and reads the SPN header,
 * detail and scope rows. It then passes them to generate through a waiter obtained from
 * WaiterFactory, calls execute with the destination key set beforehand, and finally deletes the
 * task. abolish cancels remotely and drops the sync log row, and syncList reads the pending task
 * queue. Each method reports failure by filling errMsg and returning false, and all but syncList
 * also mark the transaction for rollback.
 */
package com.jalratro.crosslink.threecolor.ci.out.waiter;

import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.SpnSyncHome;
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
import java.util.HashMap;
import java.util.Properties;

import org.codehaus.xfire.client.Client;

/**
 * Holds no fields, so each call reloads the configuration and opens its statements afresh.
 */
public class SpnSyncWaiter implements SpnSyncHome {

	public SpnSyncWaiter() {
		super();
	}

	/**
	 * 执行模式时
	 * key [0]单位ID,[1]单据号
	 * 返回true为执行完成，false失败，自动回滚
	 */
	public boolean execute(Object key,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// key must be an Object[] with a BigDecimal unit ID at [0] and a String document
			// number at [1]; any other shape fails the cast and ends in the catch below.
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String docNumber = (String)((Object[])key)[1];
			// The config file is reread on every call from the process working directory; a
			// missing file throws and the method returns false.
			Properties prop = new Properties();
			FileInputStream fis = new FileInputStream(System.getProperty("user.dir") + "/" + "interlink.cfg");
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			// The host comes from the property named by ShareSync.getDataId(), so each data ID can
			// point at its own service host.
			Client client = new Client(
				new URL("http://" + prop.getProperty(ShareSync.getDataId()) + "/HqtSyncSvc.dll/wsdl/IHqtSync"));
			// The first argument is built from the Session property; for example, Session=S7 gives
			// "IN$S7$1".
			Object[] results = client.invoke("PrnExecute", new Object[] {"IN$" + prop.getProperty("Session") + "$1", unitId, docNumber});
			String str = (String)results[0];
			// A reply starting with F is a failure, and its text from the third character on
			// becomes the message, so "F:busy" gives "busy". An empty reply or a lone "F" throws
			// from substring and also ends as a failure.
			if (str.substring(0, 1).equals("F"))
				throw new Exception(str.substring(2, str.length()));
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e,errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 取消执行模式时
	 * 返回true为取消完成，false失败，自动回滚
	 */
	public boolean abolish(Object srcKey, Object destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// The remote cancel uses the destination key, while the log delete below uses the
			// source key; both are Object[] of unit ID and document number.
			BigDecimal unitId = (BigDecimal)((Object[])destKey)[0];
			String docNumber = (String)((Object[])destKey)[1];
			Properties prop = new Properties();
			FileInputStream fis = new FileInputStream(System.getProperty("user.dir") + "/" + "interlink.cfg");
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			Client client = new Client(
				new URL("http://" + prop.getProperty(ShareSync.getDataId()) + "/HqtSyncSvc.dll/wsdl/IHqtSync"));
			Object[] results = client.invoke("PrnAbolish", new Object[] {"IN$" + prop.getProperty("Session") + "$1", unitId, docNumber});
			String str = (String)results[0];
			if (str.substring(0, 1).equals("F"))
				throw new Exception(str.substring(2, str.length()));
			// Runs only after the remote cancel succeeded, on the InterLink.DB.Local connection,
			// and removes the log entry for this SPN under dictionary CI and the current data ID.
			NamedStatement st = new NamedStatement(TxUnit.getConnection("InterLink.DB.Local"));
			st.prepare(
				"DELETE FROM INTF_DOC_SYN_LOG " +
				"WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM"
			);
			st.setString("DATA_DICT", "CI");
			st.setString("DATA_ID", ShareSync.getDataId());
			st.setString("SRC_DOC_TYPE", "SPN");
			st.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal)((Object[])srcKey)[0]);
			st.setString("SRC_DOC_NUM", (String)((Object[])srcKey)[1]);
			st.executeUpdate();
			st.close();
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e,errMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * 同步处理,返回true为成功,false失败，自动回滚
	 * srcKey 传入:[0]源单据单位ID,[1]源单据编号,[3]源默认数据源
	 * destKey.value 回传目标单据信息
	 */
	public boolean synchronize(Object srcKey, VariantHolder<Object> destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// srcKey[3] names the default data source and is set first because generate and the
			// cleanup below read it through ShareSync.getDefaultDs(); index 2 is not read here.
			ShareSync.setDefaultDs((String)((Object[])srcKey)[3]);
			BigDecimal unitId = (BigDecimal)((Object[])srcKey)[0];
			String docNumber = (String)((Object[])srcKey)[1];
			SyncLogHome SyncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// Locks the sync task for this source document; a false result stops the run with the
			// lock's message.
			if (!SyncLog.lockDocTask("SPN", srcKey, "CI", errMsg))
				throw new Exception(errMsg.value);
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			SpnSyncHome spnSync = WaiterFactory.getWaiter(SpnSyncHome.class);
			BigDecimal destUnitId = ShareSync.getMapUnit(unitId);	
			// The destination number is the source number with an @ prefix, so SPN A001 becomes
			// PRN @A001, while the unit ID is translated by getMapUnit.
			String destDocNum = "@" + docNumber;
			// destKey is filled before generate because generate reads the destination unit and
			// number from destKey.value.
			destKey.value = new Object[] {destUnitId, destDocNum};
			try {	
				st.prepare(
					"SELECT * FROM SPN WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM"
				);
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("SPN_NUM", docNumber);
				RecordSet srcDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(),srcDs);
				st.prepare(
					"SELECT * FROM SPN_DTL WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM"
				);
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("SPN_NUM", docNumber);
				RecordSet srcDtlDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDtlDs);	
				ShareSync.parseMapProdCls(srcDtlDs);
				st.prepare(
					"SELECT * FROM SPN_SCP WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM"
				);
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("SPN_NUM", docNumber);
				RecordSet srcScpDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), srcScpDs);
				// The three record sets go in the order generate reads them: header, detail,
				// scope.
				if (!spnSync.generate(srcKey, new RecordSet[] {srcDs, srcDtlDs, srcScpDs}, destKey, errMsg))
					throw new Exception(errMsg.value);
				// execute receives the same destination key under which generate inserted the PRN
				// rows.
				if (!spnSync.execute(destKey.value, errMsg)) {
					// 执行失败时清除已生成的目标单据及同步日志
					try {
						// Cleanup uses DataMall connections rather than TxUnit ones: the PRN
						// deletes go to the default data source and the log delete to the session
						// owner's default_data_source. Any error here is only printed, so the
						// execute error message is still thrown.
						NamedStatement delSt = new NamedStatement(DataMall.getConnection(ShareSync.getDefaultDs()));
						NamedStatement crSt = new NamedStatement(DataMall.getConnection(WaiterFactory.getSession().getOwner().getParameters().getProperty("default_data_source")));
						delSt.prepare("DELETE FROM PRN WHERE UNIT_ID = :UNIT_ID AND PRN_NUM = :PRN_NUM");
						delSt.setBigDecimal("UNIT_ID", destUnitId);
						delSt.setString("PRN_NUM", destDocNum);
						delSt.executeUpdate();
						delSt.prepare("DELETE FROM PRN_DTL WHERE UNIT_ID = :UNIT_ID AND PRN_NUM = :PRN_NUM");
						delSt.setBigDecimal("UNIT_ID", destUnitId);
						delSt.setString("PRN_NUM", destDocNum);
						delSt.executeUpdate();
						delSt.prepare("DELETE FROM PRN_SCP WHERE UNIT_ID = :UNIT_ID AND PRN_NUM = :PRN_NUM");
						delSt.setBigDecimal("UNIT_ID", destUnitId);
						delSt.setString("PRN_NUM", destDocNum);
						delSt.executeUpdate();
						delSt.close();
						crSt.prepare(
							"DELETE FROM INTF_DOC_SYN_LOG " +
							"WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM"
						);
						crSt.setString("DATA_DICT", "CI");
						crSt.setString("DATA_ID", ShareSync.getDataId());
						crSt.setString("SRC_DOC_TYPE", "SPN");
						crSt.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal)((Object[])srcKey)[0]);
						crSt.setString("SRC_DOC_NUM", (String)((Object[])srcKey)[1]);
						crSt.executeUpdate();
						crSt.close();
					} catch (Exception e) {e.printStackTrace();}
					throw new Exception(errMsg.value);
				}
			} catch (Throwable e) {
				// Any failure inside is rethrown as a plain Exception carrying only the message,
				// which the outer catch formats.
				throw new Exception(e.getMessage());
			}
			// The task is removed only after generate and execute both succeeded.
			if (!SyncLog.deleteDocTask("SPN", srcKey, "CI", errMsg))
				throw new Exception(errMsg.value);
			st.close();
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e,errMsg);
			TxUnit.setRollback();
			// Besides the rollback, the failure is passed to regErrorLog with the path
			// log\SpnSyncError.log under the working directory.
			ShareSync.regErrorLog(
				e, 
				System.getProperty("user.dir") + "\\" + "log" +  
				"\\" + "SpnSyncError.log"
			);
			return false;
		}
	}

	/**
	 * 单据产生时,返回true为成功,false失败，自动回滚
	 * data 传入数据源(RecordSet[]):[0]源单主表,[1]源单明细,[2]源单范围
	 * destKey.value 目标单据信息:[0]单位ID,[1]单据号
	 */
	public boolean generate(
			Object srcKey, Object data,
			VariantHolder<Object> destKey, 
			VariantHolder<String> errMsg
	) throws RemoteException {
		try {
			RecordSet srcDs = ((RecordSet[])data)[0];
			RecordSet srcDtlDs = ((RecordSet[])data)[1];
			RecordSet srcScpDs = ((RecordSet[])data)[2];
			BigDecimal destUnitId = (BigDecimal)((Object[])destKey.value)[0];
			String destDocNum = (String)((Object[])destKey.value)[1];
			// Inserts go to the default data source set by synchronize.
			NamedStatement st = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			// WHERE 1 = 2 returns no rows, so the query yields only the PRN column format, which
			// setParameters uses to copy matching source fields.
			st.prepare(
				"SELECT * FROM PRN WHERE 1 = 2"
			);
			RecordSet destDs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs);
			// Pairs EXP_DATE with EXPD_DATE so these differently named columns are matched during
			// the copy.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("EXP_DATE", "EXPD_DATE");
			ShareSync.buildInsertSql(st, "PRN", null);
			ShareSync.setParameters(
				st, srcDs.getRecord(0), 
				null, null, true, null, 
				destDs.getFormat(), map
			);
			// Key and status columns are bound after the copy, so they take these values rather
			// than copied ones.
			st.setBigDecimal("UNIT_ID", destUnitId );
			st.setString("PRN_NUM", destDocNum );
			st.setString("PRN_TYPE", "WS");
			// A source PRC_SCP of D becomes G on the PRN, and any other value becomes U; the same
			// flag decides whether scope rows are copied.
			boolean isGlobal = srcDs.getRecord(0).getField("PRC_SCP").getString().equals("D");
			if (isGlobal)
				st.setString("PRC_SCP", "G");
			else
				st.setString("PRC_SCP", "U");
			st.setString("PROGRESS", "PG" );
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.executeUpdate();
			// An empty detail set inserts nothing; each detail row keeps its copied columns but
			// gets the destination unit and number.
			if (srcDtlDs.recordCount() > 0) {
				st.prepare(
					"SELECT * FROM PRN_DTL WHERE 1 = 2"
				);
				RecordSet destDtlDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destDtlDs);
				ShareSync.buildInsertSql(st, "PRN_DTL", null);
				for (int i = 0; i < srcDtlDs.recordCount(); i++) {
					ShareSync.setParameters(
						st, srcDtlDs.getRecord(i), 
						null, null, true, null, 
						destDtlDs.getFormat(), null
					);
					st.setBigDecimal("UNIT_ID", destUnitId );
					st.setString("PRN_NUM", destDocNum );
					st.executeUpdate();
				}
			}
			if (srcScpDs.recordCount() > 0) {
				// Scope rows are copied only when the document is not global (PRC_SCP U).
				if (!isGlobal) {
					st.prepare(
						"SELECT * FROM PRN_SCP WHERE 1 = 2"
					);
					RecordSet destBxiDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), destBxiDs);
					// The same map object is reused, now pairing REL_UNIT_ID with VENDEE_ID for
					// scope rows.
					map.clear();
					map.put("REL_UNIT_ID", "VENDEE_ID");
					ShareSync.buildInsertSql(st, "PRN_SCP", null);
					for (int i = 0; i < srcScpDs.recordCount(); i++) {
						BigDecimal vendeeId = srcScpDs.getRecord(i).getField("VENDEE_ID").getNumber();
						// Rows whose VENDEE_ID is zero or less are skipped. The others have the ID
						// translated by getMapUnit and written back into the source record before
						// it is copied.
						if (vendeeId.compareTo(BigDecimal.ZERO) > 0) {
							vendeeId = ShareSync.getMapUnit(vendeeId);
							srcScpDs.getRecord(i).getField("VENDEE_ID").setNumber(vendeeId);
							ShareSync.setParameters(
								st, srcScpDs.getRecord(i), 
								null, null, true, null, 
								destBxiDs.getFormat(), map
							);
							st.setBigDecimal("UNIT_ID", destUnitId );
							st.setString("PRN_NUM", destDocNum );
							st.executeUpdate();
						}
					}
				}
			}
			SyncLogHome syncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// Registers the link from SPN to WPR under CI; a false result ends in the rollback
			// path, undoing nothing already committed elsewhere but marking this transaction.
			if (!syncLog.regDocLog("SPN", srcKey, "WPR", destKey.value, "CI", errMsg))
				throw new Exception(errMsg.value);
			st.close();
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e,errMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * 同步单据列表
	 * false，单据列表读取失败
	 * 传出：data.value 待同步单据列表
	 */
	public boolean syncList(VariantHolder<Object> data, 
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// data.value must already hold a RecordSet; the query rows are loaded into it for the
			// caller.
			RecordSet listRs = (RecordSet)data.value;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// Lists unsuspended SPN tasks with the oldest registration first, and returns the unit
			// hierarchy description under the column name DATA_ID.
			st.prepare(
				"SELECT A.DOC_UNIT_ID, A.DOC_NUM, A.DOC_ACTION, C.DESCRIPTION AS DATA_ID " +
				"FROM ((INTF_DOC_SYN_TASK A INNER JOIN SPN B ON (A.DOC_UNIT_ID = B.UNIT_ID AND A.DOC_NUM = B.SPN_NUM)) INNER JOIN SYS_UNIT_HIER C ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID)) " +
				"WHERE A.DOC_TYPE = :DOC_TYPE AND A.SUSPENDED = :SUSPENDED " +
				"ORDER BY A.REG_TIME"
			);
			st.setString("DOC_TYPE", "SPN");
			st.setString("SUSPENDED", "F");
			RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
			st.close();
			return true;
		} catch (Throwable e) {
			// Unlike the other methods, a failed read does not mark the transaction for rollback.
			ExceptionFormat.format(e,errMsg);
			return false;
		}
	}
}
