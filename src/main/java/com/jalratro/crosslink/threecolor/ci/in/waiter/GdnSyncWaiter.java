/*
 * Synchronizes goods delivery notes from a source data source into the current database, or voids
 * them there. synchronize is the entry point. It sets the shared source data source from srcKey[3]
 * and locks the task. It then derives the destination key and maps units and warehouses, and
 * either abolishes or generates and executes through a GdnSyncHome obtained from WaiterFactory,
 * deleting the task on success. ShareSync holds the shared data source and data ID that these
 * methods read. Every method reports failure by filling errMsg and returning false, and all but
 * syncList also mark the transaction for rollback.
 */
package com.jalratro.crosslink.threecolor.ci.in.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.in.homeintf.GdnSyncHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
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

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class GdnSyncWaiter implements GdnSyncHome {
	// 将三联接口审批通过送货单的操作
	@Override
	public boolean execute(Object key,
			VariantHolder<String> errMsg) throws RemoteException {
		// Confirms and then delivers the destination note whose key is passed in, as the system
		// administrator with a passkey granted. The session identity and passkey are restored
		// afterwards.
		try {
			GoodsDeliveryNoteHome goodsDeliveryNote = WaiterFactory
					.getWaiter(GoodsDeliveryNoteHome.class);
			
			// The caller's user ID is saved so the finally block can put it back after the
			// temporary switch to Global.SA_ID.
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			// Whether the passkey was already held is recorded first, so the finally block revokes
			// only a passkey this method granted.
			boolean hasPasskey = sysUserPa.hasPasskey();
			try {
				// 指定当前用户身份为系统管理员
				WaiterFactory.getSession().getContext()
						.registerTopic("USER_ID", Global.SA_ID);
				
				sysUserPa.grantPasskey();

				// Confirm must run before deliver. A failure at either step throws with errMsg's
				// text, so the catch turns it into a false result with rollback.
				if (!goodsDeliveryNote
						.confirm(key, null, errMsg))
					throw new Exception(errMsg.value);

				if (!goodsDeliveryNote
								.deliver(key, null, errMsg))
					throw new Exception(errMsg.value);
			} finally {
				// 恢复当前用户身份
				WaiterFactory.getSession().getContext()
						.registerTopic("USER_ID", userId);
				
				// The finally block runs before the outer catch, so the identity is restored even
				// when confirm or deliver fails.
				if (!hasPasskey) {
					sysUserPa.revokePasskey();
				}
			}

			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);

			TxUnit.setRollback();

			return false;
		}
	}

	// 将三联接口送货单作废的操作
	@Override
	public boolean abolish(Object srcKey, Object destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// destKey is the {unit ID, document number} pair that synchronize builds; srcKey is
			// used only to find the sync log row.
			BigDecimal unitId = (BigDecimal) ((Object[]) destKey)[0];
			String docNumber = (String) ((Object[]) destKey)[1];
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			
			// PROGRESS defaults to "PG" when no GDN row matches, so the reverse-delivery step
			// below is skipped in that case.
			String progress = "PG";
			st.prepare("SELECT PROGRESS FROM GDN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("GDN_NUM", docNumber);
			ResultSet rs = st.executeQuery();
			if (rs.next())
				progress = rs.getString("PROGRESS");
			rs.close();
			
			GoodsDeliveryNoteHome goodsDeliveryNote = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			boolean hasPasskey = sysUserPa.hasPasskey();
			try {
				sysUserPa.grantPasskey();
				
				// Only a note whose PROGRESS is "DD" gets reverseDeliver before abolish.
				if (progress.equals("DD")) {
					if (!goodsDeliveryNote.reverseDeliver(destKey, null, errMsg))
						throw new Exception(errMsg.value);
				}
				// 删除原始送货单
				if (!goodsDeliveryNote.abolish(destKey, null, errMsg))
					throw new Exception(errMsg.value);
			} finally {
				if (!hasPasskey) {
					sysUserPa.revokePasskey();
				}
			}
			
			// 删除箱唛信息
			st.prepare("DELETE FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("STB_NUM", docNumber);
			st.executeUpdate();
			
			// 删除送货单据箱唛信息
			st.prepare("DELETE FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("STB_NUM", docNumber);
			st.executeUpdate();
			
			// 删除明细信息
			st.prepare("DELETE FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("STB_NUM", docNumber);
			st.executeUpdate();
			
			// 删除送货单信息
			st.prepare("DELETE FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("STB_NUM", docNumber);
			st.executeUpdate();
			
			// 删除送货单据头信息
			st.prepare("DELETE FROM GDN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("GDN_NUM", docNumber);
			st.executeUpdate();
			
			// 删除跟踪表信息
			st.prepare("DELETE FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
			// The log row removed is the one regDocLog wrote in generate, matched by the source
			// key and the current ShareSync data ID.
			st.setString("SRC_DOC_TYPE", "GDN");
			st.setString("DATA_DICT", "IC");
			st.setString("DATA_ID", ShareSync.getDataId());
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

	// 同步三联接口送货单（生成并审批，或作废）
	@Override
	public boolean synchronize(Object srcKey, VariantHolder<Object> destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// srcKey is {unit ID, document number, action, data source name}. The data source must
			// be set before getDefaultDs is read below.
			ShareSync.setDefaultDs((String)((Object[]) srcKey)[3]);
			
			BigDecimal unitId = (BigDecimal) ((Object[]) srcKey)[0];
			String docNumber = (String) ((Object[]) srcKey)[1];
			String action = (String) ((Object[]) srcKey)[2];
			
			SyncLogHome SyncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// The task is locked before any work, and deleteDocTask at the end runs only when
			// every step succeeded.
			if (!SyncLog.lockDocTask("GDN", srcKey, "IC", errMsg))
				throw new Exception(errMsg.value);
			
			// Source rows are read over the ShareSync default data source. The WAREH lookup
			// further down uses TxUnit's default connection.
			NamedStatement st = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			
			GdnSyncHome gdnSync = WaiterFactory.getWaiter(GdnSyncHome.class);
			
			// Example: data ID "1" and document "A001" give "@1@A001", while data ID "2" gives
			// "@A001".
			String destDocNum = new StringBuilder("@").append(ShareSync.getDataId()).append("@").append(docNumber).toString();
			if (ShareSync.getDataId() != null && ShareSync.getDataId().equals("2"))
				destDocNum = new StringBuilder("@").append(docNumber).toString();
			
			BigDecimal destUnitId = ShareSync.getMapUnit(unitId, true);
			// destKey starts with the plain unit mapping and may be replaced twice below: by the
			// domain mapping of unit and warehouse, then by the warehouse owner.
			destKey.value =  new Object[]{destUnitId, destDocNum};
			
			st.prepare("SELECT * FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("STB_NUM", docNumber);
			RecordSet srcDs2 = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs2);
			
			BigDecimal destWarehId = null;
			if (srcDs2 != null && srcDs2.recordCount() > 0) {
				destWarehId = ShareSync.getMapUnit(new BigDecimal[] {unitId, srcDs2.getRecord(0).getField("WAREH_ID").getNumber()}, true); 
				destUnitId = ShareSync.getDomainMapUnit(new BigDecimal[] {unitId, srcDs2.getRecord(0).getField("WAREH_ID").getNumber()}, true);
				destKey.value =  new Object[]{destUnitId, destDocNum};
				// The STB record's WAREH_ID is overwritten with the mapped warehouse, so generate
				// inserts the destination warehouse.
				srcDs2.getRecord(0).getField("WAREH_ID").setNumber(destWarehId);
			}
			
			if (destWarehId != null) {
				NamedStatement newSt = new NamedStatement(TxUnit.getConnection());
				// When the mapped warehouse belongs to the destination fiscal unit but has a
				// different owner, the owner becomes the destination unit.
				newSt.prepare("SELECT WAREH_ID, OWNER_ID, FSCL_UNIT_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID AND FSCL_UNIT_ID = :FSCL_UNIT_ID AND OWNER_ID <> FSCL_UNIT_ID");
				newSt.setBigDecimal("WAREH_ID", destWarehId);
				newSt.setBigDecimal("FSCL_UNIT_ID", destUnitId);
				ResultSet rs = newSt.executeQuery();
				if (rs.next()) {
					destUnitId = rs.getBigDecimal("OWNER_ID");
				}
				rs.close();
				newSt.close();

				destKey.value =  new Object[]{destUnitId, destDocNum};
			}
			
			// Action "V" abolishes the destination note; any other action generates it and then
			// runs execute on it.
			if (action.equals("V")) {
				if (!gdnSync.abolish(srcKey, destKey.value, errMsg))
					throw new Exception(errMsg.value);
			} else {
				try {
					// The left join keeps the GDN row even without a delivery-mode mapping, in
					// which case DEST_DMODE is null. DEST_RCV_UNIT_ID starts as a copy of
					// RCV_UNIT_ID so it can be replaced by the mapped value.
					st.prepare("SELECT A.*, C.DEST_DMODE, A.RCV_UNIT_ID AS DEST_RCV_UNIT_ID FROM (GDN A LEFT OUTER JOIN INTF_DMODE_MAP C ON (A.DELIV_MODE = C.SRC_DMODE)) WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("GDN_NUM", docNumber);
					RecordSet srcDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs);
					
					if (srcDs != null && srcDs.recordCount() > 0) {
						BigDecimal rcvUnitId = srcDs.getRecord(0).getField("DEST_RCV_UNIT_ID").getNumber();
						
						// Both lookups use the original receiving unit and receiving warehouse.
						// The mapped warehouse is written back only after the unit mapping has
						// read the original.
						BigDecimal destRcvUnitId = ShareSync.getDomainMapUnit(new BigDecimal[] {rcvUnitId, srcDs.getRecord(0).getField("RCV_WAREH_ID").getNumber()}, true);
						srcDs.getRecord(0).getField("DEST_RCV_UNIT_ID").setNumber(destRcvUnitId);
						
						BigDecimal destRcvWarehId = ShareSync.getMapUnit(new BigDecimal[] {rcvUnitId, srcDs.getRecord(0).getField("RCV_WAREH_ID").getNumber()}, true);
						srcDs.getRecord(0).getField("RCV_WAREH_ID").setNumber(destRcvWarehId);
					}
					
					st.prepare("SELECT * FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("STB_NUM", docNumber);
					RecordSet srcDtlDs = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDtlDs);
					// Product fields in the detail rows are mapped before the rows are handed to
					// generate.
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
					
					// The array order {GDN, STB, STB_DTL, STB_BXI, STB_BOX} is the order generate
					// indexes into.
					if (!gdnSync.generate(srcKey, new RecordSet[] {srcDs, srcDs2, srcDtlDs, srcBxiDs, srcBoxDs}, destKey, errMsg))
						throw new Exception(errMsg.value);
					
					if (!gdnSync.execute(destKey.value, errMsg))
						throw new Exception(errMsg.value);
				} catch (Throwable e) {
					// Only the message is kept, so the outer catch formats a plain exception
					// rather than the original cause.
					throw new Exception(e.getMessage());
				}
			}
			
			if (!SyncLog.deleteDocTask("GDN", srcKey, "IC", errMsg))
				throw new Exception(errMsg.value);
			
			st.close();
			
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);

			TxUnit.setRollback();

			// On failure the error is also written to log/GdnSyncError.log under the working
			// directory.
			ShareSync.regErrorLog(e, new StringBuilder(String.valueOf(System.getProperty("user.dir"))).append("/log/GdnSyncError.log").toString());
			
			return false;
		}
	}

	// 根据源数据生成送货单
	@Override
	public boolean generate(Object srcKey,
			Object data, VariantHolder<Object> destKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// Only indices 0 to 2 of the array are read here, and each set is expected to have its
			// first record present.
			RecordSet srcDs = ((RecordSet[]) data)[0];
			RecordSet srcDs2 = ((RecordSet[]) data)[1];
			RecordSet srcDtlDs = ((RecordSet[]) data)[2];
			
			BigDecimal destUnitId = (BigDecimal) ((Object[]) destKey.value)[0];
			String destDocNum = (String) ((Object[]) destKey.value)[1];
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			NamedStatement st2 = new NamedStatement(TxUnit.getConnection(ShareSync.getDefaultDs()));
			
			SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			
			// 收货单位
			BigDecimal destcUnitId = srcDs.getRecord(0).getField("DEST_RCV_UNIT_ID").getNumber();

			// 源单据类型
			String srcDocType = srcDs2.getRecord(0).getField("SRC_DOC_TYPE").getString();
			BigDecimal srcDocUnitId = srcDs2.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber();
			String srcDocNum = srcDs2.getRecord(0).getField("SRC_DOC_NUM").getString();
			
			// Only a source of type "ACR" yields a source document. For any other type, all three
			// source fields become null, so STB gets no source reference and startDeliver is
			// skipped.
			if (srcDocType != null && srcDocType.equals("ACR")) {
				// Example: unit 101 and number "X" become "101", then whatever getSeparator
				// returns for the receiving unit, then "X".
				if (!srcDocNum.startsWith("@")) {
					srcDocType = "PRC";
					srcDocNum = new StringBuilder().append(srcDocUnitId).append(ShareSync.getSeparator(destcUnitId, 0)).append(srcDocNum).toString();
				} else {
					// A number starting with "@" was produced by a sync, so the log under
					// DATA_DICT "CI" is searched for its original source. That source is then
					// followed through SRC and RTC_NUM to its PRC.
					st.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID AND DEST_DOC_TYPE = :DEST_DOC_TYPE AND DEST_DOC_UNIT_ID = :DEST_DOC_UNIT_ID AND DEST_DOC_NUM = :DEST_DOC_NUM");
					st.setString("DATA_DICT", "CI");
					st.setString("DATA_ID", ShareSync.getDataId());
					st.setString("DEST_DOC_TYPE", srcDocType);
					st.setBigDecimal("DEST_DOC_UNIT_ID", srcDocUnitId);
					st.setString("DEST_DOC_NUM", srcDocNum);
					ResultSet rs = st.executeQuery();
					if (!rs.next())
						throw new Exception(new StringBuilder("原始单据【").append(srcDocNum).append("】尚未同步。").toString());
					
					srcDocType = rs.getString("SRC_DOC_TYPE");
					srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
					srcDocNum = rs.getString("SRC_DOC_NUM");
					rs.close();
					
					st.prepare("SELECT B.UNIT_ID, B.PRC_NUM FROM SRC A INNER JOIN PRC B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
					st.setBigDecimal("UNIT_ID", srcDocUnitId);
					st.setString("SRC_NUM", srcDocNum);
					rs = st.executeQuery();
					if (!rs.next())
						throw new Exception(new StringBuilder("找不到退销合同【").append(srcDocNum).append("】对应的退购合同。").toString());
					
					srcDocType = "PRC";
					srcDocUnitId = rs.getBigDecimal("UNIT_ID");
					srcDocNum = rs.getString("PRC_NUM");
					rs.close();
				}
			} else {
				srcDocType = null;
				srcDocUnitId = null;
				srcDocNum = null;
			}
			
			// 生成送货单
			st.prepare("SELECT * FROM GDN WHERE 1 = 2");
			RecordSet destDs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs);
			
			HashMap<String, String> map = new HashMap<String, String>();
			// Columns RCV_UNIT_ID and DELIV_MODE are paired with the DEST_RCV_UNIT_ID and
			// DEST_DMODE fields that synchronize filled with mapped values.
			map.put("RCV_UNIT_ID", "DEST_RCV_UNIT_ID");
			map.put("DELIV_MODE", "DEST_DMODE");
			
			ShareSync.buildInsertSql(st, "GDN", new String[] {"DELIV_TIME"});
			ShareSync.setParameters(st, srcDs.getRecord(0), null, null, true, null, destDs.getFormat(), map);
			// Explicit bindings after setParameters set the destination key and fixed flags, with
			// PROGRESS "PG".
			st.setBigDecimal("UNIT_ID", destUnitId);
			st.setString("GDN_NUM", destDocNum);
			st.setString("FSCL_DELIV_MODE", srcDs.getRecord(0).getField("DEST_DMODE").getString());
			st.setBigDecimal("RCV_FSCL_UNIT_ID", srcDs.getRecord(0).getField("DEST_RCV_UNIT_ID").getNumber());
			st.setString("PICK_REQD", "F");
			st.setString("RCK_REQD", "F");
			st.setString("VEH_REQD", "F");
			st.setString("CNSN_REQD", "F");
			st.setString("PROGRESS", "PG");
			st.executeUpdate();
			
			// 生成送货库存单
			st.prepare("SELECT * FROM STB WHERE 1 = 2");
			RecordSet destDs2 = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs2);
			
			map.clear();
			map.put("DR_TYPE", "STB_TYPE");
			
			ShareSync.buildInsertSql(st, "STB", null);
			ShareSync.setParameters(st, srcDs2.getRecord(0), null, null, true, null, destDs2.getFormat(), map);
			st.setBigDecimal("UNIT_ID", destUnitId);
			st.setString("STB_NUM", destDocNum);
			st.setBigDecimal("COST_GRP_ID", BigDecimal.ONE);
			st.setString("SRC_DOC_TYPE", srcDocType);
			st.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
			st.setString("SRC_DOC_NUM", srcDocNum);
			st.setString("LOC_ADOPTED", "F");
			st.setBigDecimal("TTL_EXPD_QTY", srcDs2.getRecord(0).getField("TTL_QTY").getNumber());
			st.setString("FSCL_DATE_APTD", "T");
			st.setString("INST_STL", "F");
			st.setString("BRDG_MODE", "D");
			st.setTimestamp("OP_TIME", new java.sql.Timestamp(now.getTime()));
			st.setString("EFFECTIVE", "F");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			// REVERSED and IS_REV are bound only when the SQL built by buildInsertSql contains
			// those placeholders.
			if (st.getSql().indexOf(":REVERSED") > 0)
				st.setString("REVERSED", "F");
			if (st.getSql().indexOf(":IS_REV") > 0)
				st.setString("IS_REV", "F");
			st.setString("BXI_ENABLED", "F");
			st.setString("BOX_REQD", "F");
			st.setString("BOX_SCHD", "F");
			st.executeUpdate();
			
			// With no detail rows, no STB_DTL insert is prepared at all.
			if (srcDtlDs.recordCount() > 0) {
				st.prepare("SELECT * FROM STB_DTL WHERE 1 = 2");
				RecordSet destDtlDs = new RecordSet();
				RecordSetHelper.loadFromResultSet(st.executeQuery(), destDtlDs);
				
				map.clear();
				map.put("MKV", "MK_VAL");
				
				ShareSync.buildInsertSql(st, "STB_DTL", null);
				for (int i = 0; i < srcDtlDs.recordCount(); i++) {
					ShareSync.setParameters(st, srcDtlDs.getRecord(i), null, null, true, null, destDtlDs.getFormat(), map);
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("STB_NUM", destDocNum);
					st.setBigDecimal("EXPD_QTY", srcDtlDs.getRecord(i).getField("QTY").getNumber());
					// The final price is unit price times discount rate at four decimals, rounded
					// half up. Example: 12.5 × 0.9 = 11.2500, and 10.12345 becomes 10.1235.
					st.setBigDecimal("FNL_PRICE", srcDtlDs.getRecord(i).getField("UNIT_PRICE").getNumber().multiply(srcDtlDs.getRecord(i).getField("DISC_RATE").getNumber()).setScale(4, BigDecimal.ROUND_HALF_UP));
					st.executeUpdate();
				}
			}
			
			//新增同步送货单跟踪 
			SyncLogHome syncLog = WaiterFactory.getWaiter(SyncLogHome.class);
			// The log row links the source key to the destination key; abolish later deletes it by
			// the source key.
			if (!syncLog.regDocLog("GDN", srcKey, "GDN", destKey.value, "IC", errMsg))
				throw new Exception(errMsg.value);
			
			// 如果存在源单据，则开始执行源单据的出库指令
			if (srcDocType != null) {
				// The waiter class is resolved by name from DocIntf for the source type, such as
				// "PRC", and must implement DocDeliverable.
				DocDeliverable docDeliverable = (DocDeliverable) WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(srcDocType)));
				if (!docDeliverable.startDeliver(new Object[] {srcDocUnitId, srcDocNum}, errMsg))
					throw new Exception(errMsg.value);
			}
			
			st.close();
			st2.close();

			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);

			TxUnit.setRollback();

			return false;
		}
	}

	//读取送货单同步任务列表
	@Override
	public boolean syncList(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException {
		try {
			// New task rows are appended to the caller's RecordSet; the method returns rows only
			// through it.
			RecordSet listRs = (RecordSet)data.value;
			
			Properties prop = new Properties();
	        // interlink.cfg is read from the working directory. Its DataId entry lists IDs
	        // separated by ";", so "1;2" reads from InterLink.DB.Local1 and then
	        // InterLink.DB.Local2.
	        FileInputStream fis = new FileInputStream(new StringBuilder(String.valueOf(System.getProperty("user.dir"))).append("/interlink.cfg").toString());
	        try {
	        	prop.load(fis);
	        } finally {
	        	fis.close();
	        }
	        
	        String dataIds = prop.getProperty("DataId");
	        
	        if (dataIds != null && dataIds.length() > 0) {
	        	String[] dataIdArray = dataIds.split(";");
	        	
	        	for (int i = 0; i < dataIdArray.length; i++) {
	        		String dataId = dataIdArray[i];
	        		
	        		NamedStatement st = new NamedStatement(TxUnit.getConnection(new StringBuilder("InterLink.DB.Local").append(dataId).toString()));
	        		// DOC_NUM is aliased as DATA_ID only to get a string column of that name. It
	        		// is overwritten with the data ID that owns the row.
	        		st.prepare("SELECT DOC_UNIT_ID, DOC_NUM, DOC_ACTION, DOC_NUM AS DATA_ID FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = :DOC_TYPE AND SUSPENDED = :SUSPENDED ORDER BY REG_TIME");
					st.setString("DOC_TYPE", "GDN");
					st.setString("SUSPENDED", "F");
	        		// An empty list is filled directly from the first query. Later queries, or a
	        		// list that already has rows, get copied record by record with DATA_ID set.
	        		if (listRs != null && listRs.recordCount() == 0) {
	        			RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
	        			
	        			for (int j = 0; j < listRs.recordCount(); j++) {
	        				listRs.getRecord(j).getField("DATA_ID").setString(dataId);
	        			}
	        			listRs.post();
	        		} else {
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
	        } else {
	        	// A missing or empty DataId entry still succeeds, leaving the list unchanged.
	        	return true;
	        }
		} catch (Throwable e) {
			// Unlike the other methods, a failure here does not mark the transaction for rollback.
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
}
