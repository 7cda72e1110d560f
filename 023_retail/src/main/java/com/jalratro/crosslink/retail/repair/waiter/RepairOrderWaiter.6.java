package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.RepairOrderHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class RepairOrderWaiter implements RepairOrderHome {

	public boolean add(Object key, Object imported,
			VariantHolder<Object> pKey, VariantHolder<Object> exported,
			VariantHolder<String> errorBuffer) throws RemoteException {
		try {
			DeltaRecordSet rpoDRS = ((DeltaRecordSet[]) imported)[0];
			DeltaRecordSet rpoPpyDRS = ((DeltaRecordSet[]) imported)[1];
			DeltaRecordSet rpoSpyDRS = ((DeltaRecordSet[]) imported)[2];
			DeltaRecordSet rpoOpDRS = ((DeltaRecordSet[]) imported)[3];
			// Exactly one header record in state 1 (new) is accepted; anything else is refused
			// before any work is done.
			if (!(rpoDRS.recordCount() == 1 && rpoDRS.getState(0) == 1)) {
				throw new IllegalArgumentException();
			}
			if(rpoDRS.getNewRecord(0).getField("REG_WAREH_ID").isNull()){
				throw new IllegalArgumentException();
			}
			BigDecimal unitID = rpoDRS.getNewRecord(0).getField("UNIT_ID").getNumber();
			//验证权限
			SysUserPaHome sysUserPaWaiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaWaiter.validate(null, "REPAIR_ORDER_ADD", unitID,
					errorBuffer)) {
				throw new Exception((String) errorBuffer.value);
			}
			Object APP_KEY = null;
			String rpoNum;
			// 如果没有填单据编号，自动取编号
			if (key == null || key.toString().length() == 0)
				rpoNum = (String) ((SysRefNumberHome) WaiterFactory
						.getWaiter(SysRefNumberHome.class)).fetch("RPO_NUM",
						unitID, 1);
			else
				rpoNum = (String) key;
			// Set before saving so the caller receives the number even when it was generated.
			pKey.value = rpoNum;
			Date now = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();
			if (rpoDRS.getNewRecord(0).getField("DOC_DATE").isNull())
				rpoDRS.getNewRecord(0).getField("DOC_DATE").setDate(now);
			String trackingNumber = rpoDRS.getNewRecord(0).getField("REP_TRK_NUM")
				.getString();
			BigDecimal whId = rpoDRS.getNewRecord(0).getField("REG_WAREH_ID").getNumber();
			
			rpoDRS.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			rpoDRS.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NUMBER"));
			rpoDRS.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			rpoDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			rpoDRS.getNewRecord(0).getField("EFFECTIVE").setString(
					"F");
			String progress = rpoDRS.getNewRecord(0).getField("PROGRESS").getString();
			rpoDRS.getNewRecord(0).getField("PROGRESS").setString(
					"PG");
			rpoDRS.getNewRecord(0).getField("SUSPENDED").setString(
					"F");
			rpoDRS.getNewRecord(0).getField("CANCELLED").setString(
					"F");
			rpoDRS.getNewRecord(0).getField("DS_STLD").setString(
					"F");
			rpoDRS.getNewRecord(0).getField("RT_STLD").setString(
					"F");
			rpoDRS.getNewRecord(0).getField("FEE_STLD").setString(
					"F");
			rpoDRS.getNewRecord(0).getField("MON_STLD").setString(
					"F");
			// 以上是初始化字段

			// 保存到数据库
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			if(trackingNumber!=null && !trackingNumber.equals("")){
				// A non-empty tracking number must be unique across all repair orders; null or ""
				// skips the check.
				stmt.prepare("SELECT REP_TRK_NUM FROM RPO WHERE REP_TRK_NUM =:REP_TRK_NUM ");
				stmt.setString("REP_TRK_NUM",trackingNumber);
				ResultSet rs = stmt.executeQuery();
				if(rs.next())
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),DataModel.getDefault().getCaption("RPO.REP_TRK_NUM"),trackingNumber));
				rs.close();
			}
			// 设置主表
			rh.table = "RPO";
			// 设置子表
			rh.childTables = new String[] { "RPO_PPY", "RPO_SPY"};
			// Child rows are linked to the header through RPO_NUM, taken from foreignKeyValues.
			rh.option = 1;
			// 外键
			HashMap keyValues = new HashMap();
			keyValues.put("RPO_NUM", rpoNum);
			rh.foreignKeyValues = keyValues;
			// 保存时忽略的字段
			rh.omitFields = new String[] { "STL_FSCL_DATE", "REP_DESC","REP_FEE", "STL_VAL","STLR_ID" ,"STL_TIME"};
			// 保存
			rh.save(rpoDRS);
			// The caller's requested progress was read before being forced to "PG"; the order is
			// always stored as "PG" first and only then moved on through confirm and, for "RG",
			// register, so those steps run their own checks against a saved row.
			if (progress!=null && (progress.equals("CN") ||
					progress.equals("RG"))) {
				VariantHolder vhConfirm = new VariantHolder();
				
				// Slots 1 and 2 stay null; only the header (0) and slot 3 are prepared for confirm
				// to fill.
				RecordSet[] confirm_rss = new RecordSet[4];
				confirm_rss[0] = new RecordSet();
				confirm_rss[3] = new RecordSet();
				vhConfirm.value = confirm_rss;
				
				RepairOrderHome rpo = (RepairOrderHome) WaiterFactory.getWaiter(RepairOrderHome.class);
				if (!rpo.confirm(pKey.value, vhConfirm, errorBuffer)) {
					throw new Exception((String) errorBuffer.value);
				}
				// 如果Progress是登账
				if (progress.equals("RG")) {
					HashMap options = new HashMap();
					RecordSet paramRS = new RecordSet();
					
					VariantHolder exportedRS = new VariantHolder();
					exportedRS.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};					
					HashMap fieldMap = new HashMap();
					if(!rpo.getStructure(exportedRS, errorBuffer))
					        throw new IllogicException((String) errorBuffer.value);
					RecordSet rpoPpyRS = ((RecordSet[])exportedRS.value)[1];
					fieldMap.clear();
					for (int i = 0; i < rpoPpyDRS.recordCount(); i++) {
						rpoPpyRS.append();
						// fieldMap is empty, so fields are copied by matching name; the RPO_PPY
						// rows are copied in the structure returned by getStructure, giving
						// register a plain record set of the new line values.
						rpoPpyRS.getRecord(i).copyFrom(rpoPpyDRS.getNewRecord(i), (HashMap)fieldMap);
						rpoPpyRS.post();
					}
					options.put("RPO_PPY", rpoPpyRS);
					options.put("WAREH_ID", whId);
					// 调用
					if (!rpo.register(pKey.value, options, vhConfirm,
							errorBuffer)) {
						throw new Exception((String) errorBuffer.value);
					}
				}
				// Replaces the client record with the row confirm or register returned, so
				// exported carries the final server state rather than the forced "PG" values.
				rpoDRS.getNewRecord(0).copyFrom(
						((RecordSet[]) vhConfirm.value)[0].getRecord(0), null);
			}
			// 把exported用delta结果集包一遍
			DeltaRecordSet[] deltaRSs = new DeltaRecordSet[4];
			deltaRSs[0] = new DeltaRecordSet();
			deltaRSs[1] = new DeltaRecordSet();
			deltaRSs[2] = new DeltaRecordSet();
			deltaRSs[3] = new DeltaRecordSet();
			
			RecordSetHelper.saveToDeltaRecordSet(rpoDRS, deltaRSs[0]);
			RecordSetHelper.saveToDeltaRecordSet(rpoPpyDRS, deltaRSs[1]);
			// Slots 2 and 3 of the input may be null; the matching exported slots are then empty
			// delta sets rather than null.
			if(rpoSpyDRS!=null)
				RecordSetHelper.saveToDeltaRecordSet(rpoSpyDRS, deltaRSs[2]);
			if(rpoOpDRS!=null)
				RecordSetHelper.saveToDeltaRecordSet(rpoOpDRS, deltaRSs[3]);
			exported.value = deltaRSs;

			return true;
		} catch (Exception ex) {
			// Every failure, including the bare IllegalArgumentException checks, becomes a message
			// in errorBuffer and marks the whole transaction for rollback, so nothing written
			// earlier in the call is kept.
			ExceptionFormat.format(ex, errorBuffer);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean modify(Object key, Object imported,
			VariantHolder<Object> nKey, VariantHolder<Object> exported,
			VariantHolder<String> errorBuffer) throws RemoteException {
		try {
			DeltaRecordSet rpoDRS = ((DeltaRecordSet[]) imported)[0];
			DeltaRecordSet rpoPpyDRS = ((DeltaRecordSet[]) imported)[1];
			DeltaRecordSet rpoSpyDRS = ((DeltaRecordSet[]) imported)[2];
			DeltaRecordSet rpoOpDRS = ((DeltaRecordSet[]) imported)[3];
			if (!(rpoDRS.recordCount() == 1 && rpoDRS.getState(0) == 2)) {
				throw new IllegalArgumentException();
			}
			//验证权限
			SysUserPaHome sysUserPaWaiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Unit comes from the session, not the record; the next check refuses a record whose
			// UNIT_ID differs, so an order cannot be moved to another unit.
			BigDecimal unitID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if (!sysUserPaWaiter.validate(null, "REPAIR_ORDER_MODIFY", unitID,
					errorBuffer)) {
				throw new Exception((String) errorBuffer.value);
			}
			//unit_id原值不能变化
			if(unitID.compareTo(rpoDRS.getNewRecord(0).getField("UNIT_ID").getNumber())!=0)
				throw new IllegalArgumentException();
			//变为已确认的不能修改
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The no-op UPDATE matches only an order still in progress "PG", not suspended or
			// cancelled, and owned by the session unit; it also takes a row lock so the later save
			// works on a row no other transaction can change meanwhile. Anything other than
			// exactly one updated row rejects the change.
			stmt.prepare("UPDATE RPO SET PROGRESS = PROGRESS "
					+ "WHERE RPO_NUM = :RPO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
					+ " AND UNIT_ID = :UNIT_ID");
			stmt.setString("RPO_NUM", (String) key);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setBigDecimal("UNIT_ID", unitID);
			if (stmt.executeUpdate() != 1) {
				throw new Exception(
						MessageFormat
								.format(DataModel.getDefault()
										.getSentence(
												"MSG_DOC_CAN_NOT_BE_MODIFIED"),
										DataModel.getDefault()
												.getCaption("RPO"), (String) key));
			}
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			// 如果修改单据编号，调用ResolveHelper.changeKey
			if (nKey.value == null) {
				nKey.value = key;
			} else {
				// A new key that differs from the old one renames the order in RPO and all three
				// child tables before the save, so the save and later checks must use nKey, not
				// key.
				if (!((String) key).equals((String) nKey.value)) {
					// 设置主表
					rh.table = "RPO";
					// 设置子表
					rh.childTables = new String[] { "RPO_PPY", "RPO_SPY",
							"RPO_OP"};
					rh.changeKey(key, nKey.value);
					// Cleared so the changeKey child list does not leak into the save below, which
					// sets its own list without RPO_OP.
					rh.childTables = null;
				}
			}
			String rpoNum = (String) nKey.value;
			Date now = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();
			
			if (rpoDRS.getNewRecord(0).getField("DOC_DATE").isNull())
				rpoDRS.getNewRecord(0).getField("DOC_DATE").setDate(now);
			String trackingNumber = rpoDRS.getNewRecord(0).getField("REP_TRK_NUM")
				.getString();
			BigDecimal whId = rpoDRS.getNewRecord(0).getField("REG_WAREH_ID").getNumber();
			String progress = rpoDRS.getNewRecord(0).getField("PROGRESS").getString();
			rpoDRS.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			rpoDRS.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NUMBER"));
			rpoDRS.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			rpoDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			if(trackingNumber!=null && !trackingNumber.equals("")){
				// Excludes the order itself so keeping its own tracking number is not taken as a
				// duplicate.
				stmt.prepare("SELECT REP_TRK_NUM FROM RPO WHERE REP_TRK_NUM =:REP_TRK_NUM AND RPO_NUM <> :RPO_NUM");
				stmt.setString("REP_TRK_NUM",trackingNumber);
				stmt.setString("RPO_NUM",(String)nKey.value);
				ResultSet rs = stmt.executeQuery();
				if(rs.next())
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),DataModel.getDefault().getCaption("RPO.REP_TRK_NUM"),trackingNumber));
				rs.close();
			}
			// 设置主表
			rh.table = "RPO";
			// 设置子表
			rh.childTables = new String[] { "RPO_PPY", "RPO_SPY"};
			rh.option =  1;
			// 外键
			HashMap keyValues = new HashMap();
			keyValues.put("RPO_NUM", rpoNum);
			rh.foreignKeyValues = keyValues;
			// 保存时忽略的字段
			rh.omitFields = new String[] { "CLS_FSCL_DATE", "REP_RSLT", "REP_TYPE","REP_DESC",
					"REP_FEE", "REP_FEE", "STL_VAL","CUR_STEP_NUM","CHKR_ID"
					,"CHK_TIME","STLR_ID","STL_TIME","EFFECTIVE","PROGRESS","SUSPENDED"
					,"CANCELLED", "DS_STLD", "RT_STLD", "FEE_STLD", "MON_STLD"};
			// 保存
			rh.save(rpoDRS);
			// Only "CN" and "AM" trigger confirm here, so the "RG" branch below is never entered
			// from modify; an "AM" request is confirmed but not registered.
			if (progress!=null && (progress.equals("CN") ||
					progress.equals("AM"))) {
				VariantHolder vhConfirm = new VariantHolder();
				
				RecordSet[] confirm_rss = new RecordSet[4];
				confirm_rss[0] = new RecordSet();
				confirm_rss[3] = new RecordSet();
				vhConfirm.value = confirm_rss;
				
				RepairOrderHome rpo = (RepairOrderHome) WaiterFactory.getWaiter(RepairOrderHome.class);
				if (!rpo.confirm(nKey.value, vhConfirm, errorBuffer)) {
					throw new Exception((String) errorBuffer.value);
				}
				// 如果Progress是登账
				if (progress.equals("RG")) {
					HashMap options = new HashMap();
					RecordSet paramRS = new RecordSet();
					
					VariantHolder exportedRS = new VariantHolder();
					exportedRS.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};					
					HashMap fieldMap = new HashMap();
					if(!rpo.getStructure(exportedRS, errorBuffer))
					        throw new IllogicException((String) errorBuffer.value);
					//append参数
					((RecordSet[])exportedRS.value)[1].append();
					RecordSet rpoPpyRS = ((RecordSet[])exportedRS.value)[1];
					fieldMap.clear();
					for (int i = 0; i < rpoPpyDRS.recordCount(); i++) {
						rpoPpyRS.append();
						rpoPpyRS.getRecord(i).copyFrom(rpoPpyDRS.getNewRecord(i), (HashMap)fieldMap);
						rpoPpyRS.post();
					}
					options.put("RPO_PPY", rpoPpyRS);
					options.put("WAREH_ID", whId);
					// 调用
					if (!rpo.register(nKey.value, options, vhConfirm,
							errorBuffer)) {
						throw new Exception((String) errorBuffer.value);
					}
				}
				rpoDRS.getNewRecord(0).copyFrom(
						((RecordSet[]) vhConfirm.value)[0].getRecord(0), null);
			}


			// 把exported用delta结果集包一遍
			DeltaRecordSet[] deltaRSs = new DeltaRecordSet[4];
			deltaRSs[0] = new DeltaRecordSet();
			deltaRSs[1] = new DeltaRecordSet();
			deltaRSs[2] = new DeltaRecordSet();
			deltaRSs[3] = new DeltaRecordSet();
			
			RecordSetHelper.saveToDeltaRecordSet(rpoDRS, deltaRSs[0]);
			RecordSetHelper.saveToDeltaRecordSet(rpoPpyDRS, deltaRSs[1]);
			if(rpoSpyDRS!=null)
				RecordSetHelper.saveToDeltaRecordSet(rpoSpyDRS, deltaRSs[2]);
			if(rpoOpDRS!=null)
				RecordSetHelper.saveToDeltaRecordSet(rpoOpDRS, deltaRSs[3]);
			exported.value = deltaRSs;

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorBuffer);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean remove(Object key, VariantHolder<String> errorBuffer)
			throws RemoteException {
		try {
			String rpoNum = (String) key;		
			SysUserPaHome sysUserPaWaiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			BigDecimal unitID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if (!sysUserPaWaiter.validate(null, "REPAIR_ORDER_DELETE", unitID,
					errorBuffer)) {
				throw new Exception((String) errorBuffer.value);
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Same locking no-op UPDATE as in modify, but deletion is also allowed once the order
			// reaches "CN"; any other progress, a suspension or a cancellation makes the count
			// differ from one and the delete is refused.
			stmt.prepare("UPDATE RPO SET PROGRESS = PROGRESS "
					+ "WHERE RPO_NUM = :RPO_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"+
					" AND UNIT_ID = :UNIT_ID");
			stmt.setString("RPO_NUM", rpoNum);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setBigDecimal("UNIT_ID", unitID);
			
			if (stmt.executeUpdate() != 1) {
				throw new Exception(
						MessageFormat
								.format(DataModel.getDefault()
										.getSentence(
												"MSG_DOC_CAN_NOT_BE_DELETED"),
										DataModel.getDefault()
												.getCaption("RPO"), rpoNum));
			}
			
			//确保这个单据单位不变
			stmt.prepare("SELECT UNIT_ID FROM RPO WHERE RPO_NUM = :RPO_NUM");
			stmt.setString("RPO_NUM",rpoNum);
			ResultSet rs = stmt.executeQuery();
			BigDecimal theUnitId = null;
			if (rs.next()){
				theUnitId = rs.getBigDecimal("UNIT_ID");
			}
			rs.close();
			// Unit check after the lock: if the row vanished, theUnitId stays null and equals
			// fails, so a missing order is rejected too.
			if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(theUnitId))
				throw new IllegalArgumentException();
			
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			// 主表
			rh.table = "RPO";
			// 子表
			rh.childTables = new String[] { "RPO_OP",  "RPO_PPY", "RPO_SPY"};
			// 根据主键删除
			rh.removeByKey(key);
			// Audit
			Object[] arg = new Object[] { rpoNum};
			SysAuditHome sysAudit = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			// Only deletion is audited, after the rows are gone and within the same transaction.
			sysAudit.audit(null, "REPAIR_ORDER_DELETE", arg);
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorBuffer);
			TxUnit.setRollback();

			return false;
		}
	}

}
