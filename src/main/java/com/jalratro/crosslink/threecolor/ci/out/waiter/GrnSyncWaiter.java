/*
 * Synchronizes a goods-received notice from the transaction's default database into a target data
 * source and a remote web service. The notice is a GRN row with its STB, STB_DTL, STB_BXI and
 * STB_BOX rows. synchronize is the entry point: it sets the target data source from srcKey[3] and
 * locks the task. For action V it abolishes the target copy; otherwise it reads and remaps the
 * source rows, has generate insert them into the target tables, then calls execute so the remote
 * service receives the document. execute and abolish both read interlink.cfg and call the service
 * at the host stored under ShareSync.getDataId(); abolish also removes the INTF_DOC_SYN_LOG row
 * that generate registers. Each method catches failures in its body and reports them by returning
 * false with the message in errMsg.
 */
package com.jalratro.crosslink.threecolor.ci.out.waiter;

import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.EgnStrUtilHome;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.GrnSyncHome;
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
 * 入库通知单同步。
 */
public class GrnSyncWaiter implements GrnSyncHome {
	
	/**
	 * 在目标系统执行入库通知单接收。
	 * 
	 * @param key 目标单据关键字
	 * @param errMsg 错误消息
	 * @return 如果成功，则返回true；否则false
	 * @exception RemoteException 远程异常
	 */
	public boolean execute(Object key, VariantHolder<String> errMsg)
			throws RemoteException {
		
		// key must be an Object[] whose [0] is the BigDecimal target unit id and [1] the target
		// document number, as synchronize builds it; a failed cast lands in the catch below and
		// yields false.
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String docNumber = (String)((Object[])key)[1];
			
			// The config file is read from the process working directory on every call, so edits
			// to interlink.cfg are picked up by the next call; a missing file raises an exception
			// that ends in a false return.
			Properties prop = new Properties();
			FileInputStream fis = new FileInputStream(System.getProperty("user.dir")+"/interlink.cfg");
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			
			// The host part comes from the property named by the current data id, so each target
			// data source needs its own entry in interlink.cfg.
			Client client = new Client(new URL("http://" + prop.getProperty(ShareSync.getDataId()) + "/HqtSyncSvc.dll/wsdl/IHqtSync"));
			//远程服务中的方法名称
			Object[] results = client.invoke("GrnReceive", new Object[]{"IN$" + prop.getProperty("Session") + "$1", unitId, docNumber});
			// GrnReceive is called with a session string built as "IN$" + Session + "$1", the unit
			// id and the document number; only the first result is used, as a status string.
			String str = (String)results[0];
			// A reply starting with F signals failure and the first two characters are dropped, so
			// a reply such as "F:no stock" becomes the message "no stock". An empty reply makes
			// substring throw, which also ends in false.
			if (str.substring(0,1).equals("F"))
			{
				throw new Exception(str.substring(2,str.length()));	//执行交接方法错误
			}
			
			return true;
			
		} catch(Throwable e) {
			
			// On any failure the formatted message goes to errMsg and the current transaction unit
			// is marked for rollback.
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
			
		}
		
	}
	
	/**
	 * 撤销入库通知单同步。
	 * 
	 * @param srcKey 与源单参数srcKey相同
	 * @param destKey 与目标单参数destKey相同
	 * @param errMsg 错误消息
	 * @return 如果成功，则返回true；否则false
	 * @exception RemoteException 远程异常
	 */
	public boolean abolish(Object srcKey, Object destKey, VariantHolder<String> errMsg)
			throws RemoteException {
		
		// Works like execute but calls GrnAbolish with destKey, then removes the local sync-log
		// entry keyed by srcKey; the log row is deleted only after the remote call reports
		// success, so a remote failure leaves it in place.
		try {
			BigDecimal unitId = (BigDecimal)((Object[])destKey)[0];
			String docNumber = (String)((Object[])destKey)[1];
			
			Properties prop = new Properties();
			FileInputStream fis = new FileInputStream(System.getProperty("user.dir")+"/interlink.cfg");
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			
			Client client = new Client(new URL("http://" + prop.getProperty(ShareSync.getDataId()) + "/HqtSyncSvc.dll/wsdl/IHqtSync"));
			//远程服务中的方法名称
			Object[] results = client.invoke("GrnAbolish", new Object[]{"IN$" + prop.getProperty("Session") + "$1", unitId, docNumber});
			String str = (String)results[0];
			if (str.substring(0,1).equals("F"))
			{
				throw new Exception(str.substring(2,str.length()));	//执行交接方法错误
			}
			
			// The delete runs on the transaction's default connection, the same one generate uses
			// to look up INTF_DOC_SYN_LOG, not on the target data source.
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("DELETE FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
			st.setString("DATA_DICT", "CI");
			st.setString("DATA_ID", ShareSync.getDataId());
			st.setString("SRC_DOC_TYPE", "GRN");
			st.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal)((Object[])srcKey)[0]);
			st.setString("SRC_DOC_NUM", (String)((Object[])srcKey)[1]);
			st.executeUpdate();
			st.close();

			return true;
			
		} catch(Throwable e) {
			
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
			
		}
		
	}
	
	/**
	 * 同步入库通知单。
	 * 
	 * @param srcKey 源单据关键字。srcKey是Object[]，长度固定为4。<p>
	 *        srcKey[0] : 源单据所属单位标识，BigDecimal<p>
	 *        srcKey[1] : 源单据号，String<p>
	 *        srcKey[2] : 同步动作，String，V表示作废<p>
	 *        srcKey[3] : 配置名称
	 * @param destKey 目标单据关键字。destKey是Object[]，长度固定为2。<p>
	 *        destKey[0] : 目标单据所属单位标识，BigDecimal<p>
	 *        destKey[1] : 目标单据号，String
	 * @param errMsg 错误消息
	 * @return 如果成功，则返回true；否则false
	 * @exception RemoteException 远程异常
	 */
	public boolean synchronize(Object srcKey, VariantHolder<Object> destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		
		// Setting the default data source first is required: generate and the ADJS branch open
		// their target connections through ShareSync.getDefaultDs(), so this call decides which
		// database receives the copy.
		try {
			ShareSync.setDefaultDs((String)((Object[])srcKey)[3]);
			BigDecimal unitId = (BigDecimal)((Object[])srcKey)[0];
			String docNumber = (String)((Object[])srcKey)[1];
			String action = (String)((Object[])srcKey)[2];
			
			//排斥性检查
			SyncLogHome SyncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// lockDocTask performs the exclusivity check for this GRN task; when it fails its
			// message is already in errMsg and is rethrown so the outer catch records it.
			if (!SyncLog.lockDocTask("GRN", srcKey, "CI", errMsg))
				throw new Exception(errMsg.value);

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			
			//同步单据
			GrnSyncHome grnSync = WaiterFactory.getWaiter(GrnSyncHome.class);
			
			// The target key is the mapped unit id plus the source number prefixed with "@", e.g.
			// source G0001 becomes @G0001. It is stored in destKey before either branch, so
			// generate, execute and abolish all see it, and the caller gets it even on failure.
			BigDecimal destUnitId = ShareSync.getMapUnit(unitId);
			String destDocNum = "@" + docNumber;
			
			destKey.value = new Object[]{destUnitId, destDocNum};
			
			// Action V only abolishes the target copy and its log entry; no source rows are read
			// and generate is not called.
			if (action.equals("V")) {
				//作废动作
				if (!grnSync.abolish(srcKey, destKey.value, errMsg))
					throw new Exception(errMsg.value);
			} else {
				try {
					// DEST_RMODE comes from INTF_RMODE_MAP when a mapping for RCV_MODE exists and
					// falls back to FSCL_RCV_MODE otherwise; DELIV_WAREH_NUM is the delivering
					// warehouse's unit number, which generate later uses to find a handler.
					st.prepare("SELECT A.*, $IIF$(B.DEST_RMODE IS NULL, A.FSCL_RCV_MODE, B.DEST_RMODE) AS DEST_RMODE, C.UNIT_NUM AS DELIV_WAREH_NUM FROM ((GRN A LEFT OUTER JOIN INTF_RMODE_MAP B ON (A.RCV_MODE = B.SRC_RMODE)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.DELIV_WAREH_ID = C.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :GRN_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("GRN_NUM", docNumber);
					RecordSet srcDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs);
	
					// The original delivering unit is saved before the field is overwritten, so
					// the mapping below works from the source id rather than from the value
					// written on the next line.
					BigDecimal srcDelivUnitId = srcDs.getRecord(0).getField("DELIV_UNIT_ID").getNumber();
					if (srcDs.getRecord(0).getField("DELIV_UNIT_ID").getNumber().compareTo(unitId)==0)
						srcDs.getRecord(0).getField("DELIV_UNIT_ID").setNumber(destUnitId);
					//分配至单位
					if (srcDs != null && srcDs.recordCount() > 0) {
						BigDecimal delivUnitId = srcDelivUnitId;
						// Replaces the delivering unit with its mapped id and the delivering
						// warehouse with the id mapped from the (unit, warehouse) pair, before the
						// record is handed to generate.
						srcDs.getRecord(0).getField("DELIV_UNIT_ID").setNumber(ShareSync.getMapUnit(delivUnitId));
						BigDecimal destDelivWarehId = ShareSync.getMapUnit(new BigDecimal[]{delivUnitId, srcDs.getRecord(0).getField("DELIV_WAREH_ID").getNumber()});
						srcDs.getRecord(0).getField("DELIV_WAREH_ID").setNumber(destDelivWarehId);
					}
					// STB rows share the GRN's unit and number, so the same docNumber keys the
					// STB, STB_DTL, STB_BXI and STB_BOX reads.
					st.prepare("SELECT * FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("STB_NUM", docNumber);
					RecordSet srcDs2 = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs2);
					//仓库
					if (srcDs2 != null && srcDs2.recordCount() > 0) {
						// The receiving warehouse is mapped from the pair of source unit id and
						// warehouse id.
						BigDecimal destWarehId = ShareSync.getMapUnit(new BigDecimal[]{unitId, srcDs2.getRecord(0).getField("WAREH_ID").getNumber()});
						srcDs2.getRecord(0).getField("WAREH_ID").setNumber(destWarehId);
					}
					st.prepare("SELECT * FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("STB_NUM", docNumber);
					RecordSet srcDtlDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDtlDs);
					// parseMapProduct is applied to the detail rows before generate copies them.
					ShareSync.parseMapProduct(srcDtlDs);
					
					st.prepare("SELECT * FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("STB_NUM", docNumber);
					RecordSet srcBxiDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcBxiDs);
					// STB_BXI and STB_BOX rows are passed on without any remapping.
					st.prepare("SELECT * FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("STB_NUM", docNumber);
					RecordSet srcBoxDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcBoxDs);
					
					// The array order must match the indexes generate reads: GRN, STB, STB_DTL,
					// STB_BXI, STB_BOX.
					if (!grnSync.generate(srcKey, new RecordSet[] {srcDs, srcDs2, srcDtlDs, srcBxiDs, srcBoxDs}, destKey, errMsg))
						throw new Exception(errMsg.value);
					
					// execute runs only after generate has succeeded, so a failure here means
					// target rows and a sync-log entry already exist and must be removed.
					if(!grnSync.execute(destKey.value, errMsg)) {
						//回滚
						try {
							// Cleanup uses connections taken directly from DataMall rather than
							// through TxUnit: the target data source for the document tables,
							// deleted by the target key, and the session owner's
							// default_data_source for the sync log, deleted by the source key.
							NamedStatement delSt = new NamedStatement(DataMall.getConnection(ShareSync.getDefaultDs()));
							NamedStatement crSt = new NamedStatement(DataMall.getConnection(WaiterFactory.getSession().getOwner().getParameters().getProperty("default_data_source")));

							delSt.prepare("DELETE FROM GRN WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
							delSt.setBigDecimal("UNIT_ID", destUnitId);
							delSt.setString("GRN_NUM", destDocNum);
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
	
							crSt.prepare("DELETE FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
							crSt.setString("DATA_DICT", "CI");
							crSt.setString("DATA_ID", ShareSync.getDataId());
							crSt.setString("SRC_DOC_TYPE", "GRN");
							crSt.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal)((Object[])srcKey)[0]);
							crSt.setString("SRC_DOC_NUM", (String)((Object[])srcKey)[1]);
							crSt.executeUpdate();
							crSt.close();
						} catch (Exception e) {
							// Cleanup errors are only printed, so the execute failure message in
							// errMsg is what gets thrown next.
							e.printStackTrace();
						}
						throw new Exception(errMsg.value);
					}

					// Receive mode ADJS additionally creates a SAN document in the target with the
					// same unit and number as the new GRN and points the target STB at it. The
					// test uses the source GRN's own RCV_MODE, not DEST_RMODE.
					if (srcDs.getRecord(0).getField("RCV_MODE").getString().equals("ADJS")) {
						//盘件
						String sadType = "OTH";
						// SAD_TYPE is taken from the source SAN only when the STB's source
						// document is a SAN. Otherwise, or when no SAN row is found, it stays OTH,
						// and a found ORC is also stored as OTH.
						if ("SAN".equals(srcDs2.getRecord(0).getField("SRC_DOC_TYPE").getString())) {
							st.prepare("SELECT SAD_TYPE FROM SAN WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
							st.setBigDecimal("UNIT_ID", srcDs2.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber());
							st.setString("SAN_NUM", srcDs2.getRecord(0).getField("SRC_DOC_NUM").getString());
							ResultSet rs = st.executeQuery();
							if(rs.next()) {
								sadType = rs.getString("SAD_TYPE");
								if (sadType.equals("ORC"))
									sadType = "OTH";
							}
							rs.close();
						}
						// Runs on the target data source's connection through TxUnit, unlike the
						// cleanup above. The SAN header is filled from the STB record with CHKR_ID
						// paired to OPR_ID in the column map, then the fixed status values are set
						// over the copied ones.
						NamedStatement st2 = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
						st2.prepare("SELECT * FROM SAN WHERE 1 = 2");
						RecordSet destDs = new RecordSet();
						RecordSetHelper.loadFromResultSet(st2.executeQuery(), destDs);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("CHKR_ID", "OPR_ID");
						ShareSync.buildInsertSql(st2, "SAN", null);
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
						// Re-links the target STB to the SAN just inserted, which shares
						// destUnitId and destDocNum.
						st2.prepare("UPDATE STB SET SRC_DOC_TYPE = :SRC_DOC_TYPE, SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID, SRC_DOC_NUM = :SRC_DOC_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
						st2.setBigDecimal("UNIT_ID", destUnitId);
						st2.setString("STB_NUM", destDocNum);
						st2.setString("SRC_DOC_TYPE", "SAN");
						st2.setBigDecimal("SRC_DOC_UNIT_ID", destUnitId);
						st2.setString("SRC_DOC_NUM", destDocNum);
						st2.executeUpdate();
						st2.close();
					}
				} catch (Throwable e1) {
					//撤销目标单据
					grnSync.abolish(srcKey, destKey.value, errMsg);
					// abolish's result is ignored and only the original error's message is
					// rethrown, so the outer catch formats that message into errMsg.
					throw new Exception(e1.getMessage());
				}
			}
			//删除INTF_DOC_SYN_TASK任务
			if (!SyncLog.deleteDocTask("GRN", srcKey, "CI", errMsg))
				throw new Exception(errMsg.value);
			
			st.close();
			
			return true;
			
		} catch(Throwable e) {
			
			// Besides setting errMsg and marking rollback, the exception is written to
			// log/GrnSyncError.log under the working directory.
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			ShareSync.regErrorLog(e,System.getProperty("user.dir")+"/log/GrnSyncError.log");
			return false;
			
		}
		
	}
	
	/**
	 * 生成目标GRN单据。
	 * 
	 * @param srcKey 源单据关键字，与参数srcKey相同
	 * @param data 源单据对象，data是RecordSet[]，长度固定为5。<p>
	 *        data[0]: 源GRN数据集，只包含一条记录，与GRN表结构相同<p>
	 *        data[1]: 源STB数据集，只包含一条记录，与STB表结构相同<p>
	 *        data[2]: 源STB_DTL数据集，与STB_DTL表结构相同<p>
	 *        data[3]: 源STB_BXI数据集，与STB_BXI表结构相同<p>
	 *        data[4]: 源STB_BOX数据集，与STB_BOX表结构相同
	 * @param destKey 如果成功，则返回生成后的目标单据关键字
	 *        destKey是Object[]，长度固定为2。<p>
	 *        destKey[0] : 生成后的目标单据所属单位标识，BigDecimal<p>
	 *        destKey[1] : 生成后的目标单据号，String
	 * @param errMsg 错误消息
	 * @return 如果成功，则返回true；否则false
	 * @exception RemoteException 远程异常
	 */
	public boolean generate(Object srcKey, Object data, VariantHolder<Object> destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		
		// data is the RecordSet[5] built by synchronize, whose records already carry mapped units,
		// warehouses and products; destKey.value must already hold the target unit and number. All
		// document inserts go through one statement on the target data source's connection.
		try {
			RecordSet srcDs = ((RecordSet[])data)[0];
			RecordSet srcDs2 = ((RecordSet[])data)[1];
			RecordSet srcDtlDs = ((RecordSet[])data)[2];
			RecordSet srcBxiDs = ((RecordSet[])data)[3];
			RecordSet srcBoxDs = ((RecordSet[])data)[4];
			BigDecimal unitId = (BigDecimal)((Object[])srcKey)[0];
			BigDecimal destUnitId = (BigDecimal)((Object[])destKey.value)[0];
			String destDocNum = (String)((Object[])destKey.value)[1];
			NamedStatement st = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			// Each flag is set when COMP_CTRL has a row for that unit. Because of the else-if, a
			// row matching both ids only sets unitIsSubComp, which still triggers both later
			// checks that depend on these flags.
			Boolean unitIsSubComp = false;
			Boolean delivUnitIsSubComp = false;
			// This DELIV_UNIT_ID is the value synchronize already replaced with the mapped id.
			BigDecimal delivUnitId = srcDs.getRecord(0).getField("DELIV_UNIT_ID").getNumber();
			st.prepare("SELECT UNIT_ID FROM COMP_CTRL WHERE UNIT_ID IN (:UNIT_ID, :UNIT_ID_2)");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setBigDecimal("UNIT_ID_2", delivUnitId);
			RecordSet ds = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			for (int i=0; i<ds.recordCount(); i++) {
				if (!unitIsSubComp && ds.getRecord(i).getField("UNIT_ID").getNumber().compareTo(unitId)==0)
					unitIsSubComp = true;
				else if (!delivUnitIsSubComp && ds.getRecord(i).getField("UNIT_ID").getNumber().compareTo(delivUnitId)==0)
						delivUnitIsSubComp = true;
			}
			BigDecimal hdlrId = null;
			// The delivering warehouse's unit number is looked up as a personnel number; a match
			// becomes the STB handler, otherwise HDLR_ID is not overridden.
			String delivWarehNum = srcDs.getRecord(0).getField("DELIV_WAREH_NUM").getString();
			if (delivWarehNum!=null && delivWarehNum.length()>0) {
				st.prepare("SELECT PRSNL_ID FROM SYS_PRSNL WHERE PRSNL_NUM = :PRSNL_NUM");
				st.setString("PRSNL_NUM", delivWarehNum);
				ResultSet rs = st.executeQuery();
				if (rs.next())
					hdlrId = rs.getBigDecimal("PRSNL_ID");
				rs.close();
			}
			String srcDocType = srcDs2.getRecord(0).getField("SRC_DOC_TYPE").getString();
			BigDecimal srcDocUnitId = srcDs2.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber();
			String srcDocNum = srcDs2.getRecord(0).getField("SRC_DOC_NUM").getString();
			// The source-document link is kept only when neither unit is in COMP_CTRL and the
			// STB's source type is SRC; in every other case all three reference fields are written
			// as null.
			if (unitIsSubComp || delivUnitIsSubComp || srcDocType == null || !srcDocType.equals("SRC")) {
				srcDocType = null;
				srcDocUnitId = null;
				srcDocNum = null;
			} else {
				// A source number that contains the unit's separator after position 0 is itself a
				// composite key. With separator "-", "1001-R88" becomes type ACR, unit 1001 and
				// number R88. A non-numeric unit part makes BigDecimal throw, which ends in false.
				String sep = ShareSync.getSeparator(unitId, 0);
				int idx = srcDocNum.indexOf(sep);				
				if (idx > 0) {
					String[] parts = srcDocNum.split(sep);
					srcDocType = "ACR";
					srcDocUnitId = new BigDecimal(parts[0]);
					srcDocNum = parts[1];
				} else {
					// Otherwise the referenced document must already be in the sync log. Its
					// target type, unit and number replace the source reference, and a missing
					// entry aborts generation with a not-yet-synchronized message.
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
					} else
						throw new Exception("原始单据【" + srcDocNum + "】尚未同步。");
					rs.close();
				}
			}
			// Starts from the mapped receive mode read by synchronize; PURC becomes AGOR when the
			// source unit is in COMP_CTRL.
			String rcvMode = srcDs.getRecord(0).getField("DEST_RMODE").getString();
			if (unitIsSubComp && rcvMode!=null && rcvMode.equals("PURC")) {
				rcvMode = "AGOR";
			}
			//目标单据
			st.prepare("SELECT * FROM GRN WHERE 1 = 2");	//GRN
			// The WHERE 1 = 2 query returns no rows and only supplies the target table's column
			// format for setParameters.
			RecordSet destDs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs);
			// The map pairs column names that differ between target and source, e.g. RCV_MODE with
			// DEST_RMODE; it is cleared and refilled for each table.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("RCV_MODE", "DEST_RMODE");
			map.put("DISP_UNIT_ID", "DELIV_UNIT_ID");
			map.put("DISP_WAREH_ID", "DELIV_WAREH_ID");
			ShareSync.buildInsertSql(st, "GRN", new String[]{ "DELIV_TIME" });
			ShareSync.setParameters(st, srcDs.getRecord(0), null, null, true, null, destDs.getFormat(), map);
			// These sets come after setParameters, so the target key, the resolved mode and PG
			// progress replace the copied source values.
			st.setBigDecimal("UNIT_ID", destUnitId);
			st.setString("GRN_NUM", destDocNum);
			st.setString("RCV_MODE", rcvMode);
			st.setString("PROGRESS", "PG");
			st.executeUpdate();
			st.prepare("SELECT * FROM STB WHERE 1 = 2");	//STB
			RecordSet destDs2 = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs2);
			map.clear();
			map.put("STB_TYPE", "DR_TYPE");
			ShareSync.buildInsertSql(st, "STB", null);
			ShareSync.setParameters(st, srcDs2.getRecord(0), null, null, true, null, destDs2.getFormat(), map);
			st.setBigDecimal("UNIT_ID", destUnitId);
			st.setString("STB_NUM", destDocNum);
			st.setString("SRC_DOC_TYPE", srcDocType);
			st.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
			st.setString("SRC_DOC_NUM", srcDocNum);
			if(hdlrId!=null)
				st.setBigDecimal("HDLR_ID", hdlrId);
			// Both box flags are derived from whether any STB_BOX rows exist for the source
			// document.
			st.setString("BOX_REQD", BoolStr.getString(srcBoxDs.recordCount() > 0));
			st.setString("BOX_SCHD", BoolStr.getString(srcBoxDs.recordCount() > 0));
			st.setString("EFFICIENT", "F");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			// OPR_ID is bound to the interface user only when the built insert contains that
			// parameter; indexOf > 0 is enough because the statement cannot begin with it.
			if(st.getSql().indexOf(":OPR_ID")>0) {
				//操作员
				st.setBigDecimal("OPR_ID", ShareSync.getIntfUser());
			}
			st.executeUpdate();
			// Each detail line is written under the target key with MK_DISC_RATE set to 1.
			if (srcDtlDs.recordCount() > 0) {
				st.prepare("SELECT * FROM STB_DTL WHERE 1 = 2");	//STB_DTL
				RecordSet destDtlDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destDtlDs);
				map.clear();
				map.put("MK_VAL", "MKV");
				ShareSync.buildInsertSql(st, "STB_DTL", null);
				for (int i=0; i<srcDtlDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcDtlDs.getRecord(i), null, null, true, null, destDtlDs.getFormat(), map);
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("STB_NUM", destDocNum);
					st.setBigDecimal("MK_DISC_RATE", BigDecimal.ONE);
					st.executeUpdate();
				}
			}
			// INS_NUM is renumbered 1, 2, 3 in source order regardless of the source values. A
			// null SAT_ID defaults to Global.GLOBAL_ID, and each EGN_STR is registered with
			// EgnStrUtilHome after its row is inserted.
			int insNum = 0;
			if (srcBxiDs.recordCount() > 0) {
				EgnStrUtilHome egnStrUtil = WaiterFactory.getWaiter(EgnStrUtilHome.class);
				st.prepare("SELECT * FROM STB_BXI WHERE 1 = 2");	//STB_BXI
				RecordSet destBxiDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destBxiDs);
				map.clear();
				map.put("EIGEN_STR", "EGN_STR");
				map.put("QTY", "BOX");
				ShareSync.buildInsertSql(st, "STB_BXI", null);
				for (int i=0; i<srcBxiDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcBxiDs.getRecord(i), null, null, true, null, destBxiDs.getFormat(), map);
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("STB_NUM", destDocNum);
					st.setBigDecimal("INS_NUM", new BigDecimal(++insNum));
					if(srcBxiDs.getRecord(i).getField("SAT_ID").isNull())
						st.setBigDecimal("SAT_ID", Global.GLOBAL_ID);
					st.executeUpdate();
					egnStrUtil.register(srcBxiDs.getRecord(i).getField("EGN_STR").getString());	//注册异号串状态
				}
			}
			if (srcBoxDs.recordCount() > 0) {
				st.prepare("SELECT * FROM STB_BOX WHERE 1 = 2");	//STB_BOX
				RecordSet destBoxDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destBoxDs);
				map.clear();
				map.put("BOX_BC", "BOX_CODE");
				map.put("IC_DC", "BOX");
				ShareSync.buildInsertSql(st, "STB_BOX", null);
				// Box rows are copied with FINISHED reset to F on every row.
				for (int i=0; i<srcBoxDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcBoxDs.getRecord(i), null, null, true, null, destBoxDs.getFormat(), map);
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("STB_NUM", destDocNum);
					st.setString("FINISHED", "F");
					st.executeUpdate();
				}
			}
			//登记SYN_LOG
			SyncLogHome syncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// Records the source GRN to target GRN mapping that abolish later deletes.
			if (!syncLog.regDocLog("GRN", srcKey, "GRN", destKey.value, "CI", errMsg))
				throw new Exception(errMsg.value);
			
			st.close();
			return true;
		} catch(Throwable e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
		
	}

	/**
	 * 装载GRN同步任务列表。
	 * 
	 * @param data 任务列表，data是RecordSet
	 * @param errMsg 错误消息
	 * @return 如果成功，则返回true；否则false
	 * @exception RemoteException 远程异常
	 */
	public boolean syncList(VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		
		// Fills the RecordSet passed in data.value with unsuspended GRN tasks ordered by
		// registration time, each carrying a DATA_ID for the target it belongs to. Unlike the
		// other methods, a failure here does not mark the transaction for rollback.
		try {
			RecordSet listRs = (RecordSet)data.value;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// With data-id mapping on, DATA_ID comes from the UNIT row matching the STB's unit and
			// warehouse; the inner joins drop tasks with no STB row or no such UNIT row.
			if (ShareSync.enableDataIdMap()) {
				st.prepare("SELECT A.DOC_UNIT_ID, A.DOC_NUM, A.DOC_ACTION, D.DATA_ID FROM ((INTF_DOC_SYN_TASK A INNER JOIN STB C ON (A.DOC_UNIT_ID = C.UNIT_ID AND A.DOC_NUM = C.STB_NUM)) INNER JOIN UNIT D ON (C.UNIT_ID = D.N_UNIT_ID AND C.WAREH_ID = D.N_SHOP_ID)) WHERE A.DOC_TYPE = :DOC_TYPE AND A.SUSPENDED = :SUSPENDED ORDER BY A.REG_TIME");
				st.setString("DOC_TYPE", "GRN");
				st.setString("SUSPENDED", "F");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
				st.close();
			} else {
				// Here DOC_NUM is selected as DATA_ID only to create the column, which the loop
				// below overwrites or removes.
				st.prepare("SELECT DOC_UNIT_ID, DOC_NUM, DOC_ACTION, DOC_NUM AS DATA_ID FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = :DOC_TYPE AND SUSPENDED = :SUSPENDED ORDER BY REG_TIME");
				st.setString("DOC_TYPE", "GRN");
				st.setString("SUSPENDED", "F");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
				if (listRs != null && listRs.recordCount() > 0) {
					// Walking backwards lets delete(i) remove a row without shifting the rows not
					// yet visited.
					for(int i=listRs.recordCount()-1; i>=0; i--) {
						String dataId = null;
						// Only the first returned row is read: the brand description of a product
						// line, or BRAND_ID when the description is blank. For example, a blank
						// description with BRAND_ID 12 gives DATA_ID "12".
						st.prepare("{TOP = 1}SELECT A.UNIT_ID, A.GRN_NUM, F.BRAND_ID, F.DESCRIPTION FROM (((((GRN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM)) LEFT OUTER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN BRAND F ON (E.BRAND_ID = F.BRAND_ID)) WHERE A.UNIT_ID = :DOC_UNIT_ID AND A.GRN_NUM = :DOC_NUM");
						st.setBigDecimal("DOC_UNIT_ID", listRs.getRecord(i).getField("DOC_UNIT_ID").getNumber());
						st.setString("DOC_NUM", listRs.getRecord(i).getField("DOC_NUM").getString());
						ResultSet rs = st.executeQuery();
						if (rs.next()) {
							dataId = rs.getString("DESCRIPTION");
							if (dataId==null || dataId.trim().length()==0)
								dataId = rs.getString("BRAND_ID");
						}
						rs.close();
						// Tasks whose document yields no brand value are removed from this list
						// only; their INTF_DOC_SYN_TASK rows are untouched.
						if (dataId==null || dataId.length()==0) {
							listRs.delete(i);
						} else {
							listRs.getRecord(i).getField("DATA_ID").setString(dataId);
						}
					}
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
