package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class RegulationApplicationWaiter implements RegulationApplicationHome {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean listCandidate(Object filter, VariantHolder<Object> detector,
			VariantHolder<String> info) throws RemoteException {
		try {
			RecordSet rs = (RecordSet)detector.value;
			
			// Maps client filter field names to qualified columns so composeSql can translate the
			// filter into SQL over the joined query.
			HashMap fmt = new HashMap();
			fmt.put("GBA_TYPE", "A.GBA_TYPE");
			fmt.put("TRAN_WAREH_ID", "A.TRAN_WAREH_ID");
			fmt.put("TRAN_WAREH_NUM", "C.UNIT_NUM");
			fmt.put("TRAN_WAREH_NAME", "D.UNIT_NAME");
			
			fmt.put("TTL_QTY", "A.TTL_QTY");
			fmt.put("TTL_BOX", "A.TTL_BOX");
			fmt.put("REMARKS", "A.REMARKS");
			
			fmt.put("GBA_NUM", "A.GBA_NUM");
			
			fmt.put("SRC_UNIT_ID", "A.SRC_UNIT_ID");
			fmt.put("SRC_UNIT_CODE", "F.UNIT_CODE");
			fmt.put("SRC_UNIT_NUM", "F1.UNIT_NUM");
			fmt.put("SRC_UNIT_NAME", "F.UNIT_NAME");
			
			fmt.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			fmt.put("DELIV_WAREH_NUM", "H.UNIT_NUM");
			fmt.put("DELIV_WAREH_NAME", "G.UNIT_NAME");
			
			fmt.put("DEST_UNIT_ID", "A.DEST_UNIT_ID");
			fmt.put("DEST_UNIT_CODE", "I.UNIT_CODE");
			
			fmt.put("DEST_UNIT_NUM", "II.UNIT_NUM");
			fmt.put("DEST_UNIT_NAME", "I.UNIT_NAME");
			fmt.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			fmt.put("RCV_WAREH_NUM", "J.UNIT_NUM");
			fmt.put("RCV_WAREH_NAME", "K.UNIT_NAME");
			
			final String SQL_GBA = "SELECT " +
			"A.GBA_NUM, A.DOC_DATE, A.GBA_TYPE, A.BXI_ENABLED, " +
			 " A.TRAN_WAREH_ID, C.UNIT_NUM AS TRAN_WAREH_NUM, D.UNIT_NAME AS TRAN_WAREH_NAME," +
			 " A.SRC_UNIT_ID, F1.UNIT_NUM AS SRC_UNIT_NUM, F.UNIT_CODE AS SRC_UNIT_CODE, F.UNIT_NAME AS SRC_UNIT_NAME," +
			 " A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME," +
			 " A.DEST_UNIT_ID, II.UNIT_NUM AS DEST_UNIT_NUM, I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME," +
			 " A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME," +
			 "  A.TTL_QTY, A.TTL_BOX, A.REMARKS FROM" +
			 " (((((((((((GBA A LEFT OUTER JOIN SYS_UNIT B ON (A.TRAN_UNIT_ID = B.UNIT_ID))" +
			 

			 " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.TRAN_UNIT_ID = C.OWNER_ID AND A.TRAN_WAREH_ID = C.UNIT_ID))" +
			 " LEFT OUTER JOIN SYS_UNIT D ON (A.TRAN_WAREH_ID = D.UNIT_ID))" +
			 
			 " LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID))" +
			 
			 " LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.SRC_UNIT_ID = F1.UNIT_ID AND A.TRAN_UNIT_ID = F1.OWNER_ID))" +
			 
			 "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND A.SRC_UNIT_ID = G.OWNER_ID))" +
			 " LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID))" +
			 
			 " LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID))" +
			 
			 " LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.DEST_UNIT_ID = II.UNIT_ID AND A.TRAN_UNIT_ID = II.OWNER_ID))" +
			 
			 "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND A.DEST_UNIT_ID = J.OWNER_ID))" +
			 " LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID)) ";
			
			final String SQL_GBA_F = ""
					+ " A.TRAN_UNIT_ID = :UNIT_ID"
					+ " AND A.RGA_GEN = :RGA_GEN"
					+ " AND A.PROGRESS = :PROGRESS"
					+ " AND A.CANCELLED = :CANCELLED";
			
			SysUserPaHome up = (SysUserPaHome)WaiterFactory.getWaiter(
					SysUserPaHome.class);

			StringBuffer wcPlus = new StringBuffer();
			

			VariantHolder b = new VariantHolder();
			VariantHolder ids = new VariantHolder();

			if (!up.examine(null, "REGULATION_APPLICATION_VIEW", b, ids,info)) {
				throw new Exception((String)info.value);
			}
			// A false result means the user's view right is limited to the returned unit ids.
			// Those ids are joined as a comma list, e.g. [3, 7] gives "3,7".
			if (!(Boolean)b.value) {
				BigDecimal[] a = (BigDecimal[])ids.value;
				if (wcPlus.length() > 0) {
					wcPlus.append(" AND ");
				}
				
				StringBuffer t = new StringBuffer();
				for (int i = 0; i < a.length; i++) {
					if (i > 0) {
						t.append(",");
					}
					
					t.append(a[i]);
				}
				SysParameterHome spo = (SysParameterHome)WaiterFactory.getWaiter(
						SysParameterHome.class);
				// The parameter selects which unit column the ids restrict. Any value other than
				// the three named ones falls back to source OR destination.
				String field = spo.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
				wcPlus.append("(");
				if(field.equals("DELIVER")){
					wcPlus.append("A.SRC_UNIT_ID IN (");
					wcPlus.append(t+")");
				}else if(field.equals("RECEIVER")){
					wcPlus.append("A.DEST_UNIT_ID IN (");
					wcPlus.append(t+")");	
				}else if(field.equals("DELIVER AND RECEIVER")){
					wcPlus.append("A.SRC_UNIT_ID IN (");
					wcPlus.append(t+") ");
					wcPlus.append("AND A.DEST_UNIT_ID IN (");
					wcPlus.append(t+")");
				}else{
					wcPlus.append("A.SRC_UNIT_ID IN (");
					wcPlus.append(t+") ");
					wcPlus.append("OR A.DEST_UNIT_ID IN (");
					wcPlus.append(t+")");
				}
				wcPlus.append(")");
			}
			// join the privilege condition to the fixed filter
			if (wcPlus.length() > 0) {
				wcPlus.append(" AND");
			}
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(stat,
					SQL_GBA, wcPlus.toString().concat(SQL_GBA_F), "", "",
					"A.GBA_NUM", filter, fmt);
			stat.setBigDecimal("UNIT_ID",
					(BigDecimal)WaiterFactory.getSession().getContext().getTopic(
							"OWNER_ID"));
			// Candidates are GBAs of the session's unit that have no RGA generated yet, are at
			// progress 'CN', and are not cancelled.
			stat.setString("RGA_GEN", "F");
			stat.setString("PROGRESS", "CN");
			stat.setString("CANCELLED", "F");
			RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);
			
			stat.close();

			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, info);
		}
		
		return false;
	}
	

	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	@Override
	public boolean modify(Object key,
			Object allRs,
			VariantHolder<Object> newKey, VariantHolder<Object> allResultSets,
			VariantHolder<String> info) throws RemoteException {
		try {
			DeltaRecordSet[] rs = (DeltaRecordSet[])allRs;
			DeltaRecordSet master = rs[0];
			DeltaRecordSet detail = rs[1];
			DeltaRecordSet bxiDtl = rs[2];

			// Exactly one master row is accepted, and it must be in state 2; any other shape is
			// rejected before privileges are checked.
			if ((master.recordCount() != 1) ||
			(master.getState(0) != 2)) {
				throw new IllegalArgumentException();
			}
			//收货单位权限
			BigDecimal destUint_id = master.getNewRecord(0).getField("DEST_UNIT_ID").getNumber();
			//配货单位权限
			BigDecimal srcUint_id = master.getNewRecord(0).getField("SRC_UNIT_ID").getNumber();
			
			SysUserPaHome up = (SysUserPaHome)WaiterFactory.getWaiter(
					SysUserPaHome.class);
			SysParameterHome home = (SysParameterHome)WaiterFactory.getWaiter(
					SysParameterHome.class);
			
			String _field = home.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
			if(_field.equals("DELIVER")){
				if (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
						srcUint_id, info)) {
					throw new Exception((String)info.value);
				}
			}else if(_field.equals("RECEIVER")){
				if (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
						destUint_id, info)) {
					throw new Exception((String)info.value);
				}
			}else if(_field.equals("DELIVER AND RECEIVER")){
				// Both units must pass validation. The second check runs only if the first
				// succeeds, so info carries whichever check failed.
				if (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
						srcUint_id, info) || (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
								destUint_id, info))) {
					throw new Exception((String)info.value);
				}
			}else{
				// In the default mode, modify is refused only when the user may act on neither the
				// source nor the destination unit. This mirrors the OR filter in listCandidate.
				if (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
						srcUint_id, info) && (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
								destUint_id, info))) {
					
					throw new Exception((String)info.value);
				}
			}
			
			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			

			// The key is an Object array of (unit id, document number). The old number is kept
			// because the GBA, ROA and RIA rows share it and are renamed below.
			String oldGbaNum = (String)((Object[])(key))[1];
			String gbaNum = null;

			if (newKey.value == null) {
				newKey.value = key;
			} else {
				BigDecimal unit_id = (BigDecimal)((Object[])newKey.
						value)[0];
				String outp_num = (String)((Object[])newKey.value)[1];

				// Renaming happens only when the new key differs from the old one in unit id
				// (compared numerically) or number. Otherwise the keys stay as they are.
				if ((((BigDecimal)((Object[])key)[0]).compareTo(unit_id) != 0) ||
								(!((String)((Object[])key)[1]).
				equals(outp_num))) {
					rh.table = "RGA";

					rh.changeKey(key, newKey.value);

					// Only when the parameter PS_DOCUMENT_UNIQUED_NUMBERED is true does the GBA
					// number follow the RGA number. The GBA and its child tables are re-keyed, and
					// gbaNum records the new value.
					if (BoolStr.getBoolean(home.getValue(
							"PS_DOCUMENT_UNIQUED_NUMBERED"))) {
						rh.table = "GBA";
						rh.childTables = new String[] {
								"ROA", "RIA", "GBA_DTL", "GBA_BXI", "GBA_DTL_ALLOC",
								"GBA_BXI_ALLOC"
				};
						rh.changeKey(oldGbaNum, outp_num);

						gbaNum = outp_num;

						// ROA and RIA rows are re-keyed only if the stored master says they were
						// generated. They are keyed by source and destination unit respectively.
						if (BoolStr.getBoolean(master.getOldRecord(0).
								getField("ROA_GEN").getString())) {
							rh.table = "ROA";

							rh.changeKey(new Object[] {
									srcUint_id, oldGbaNum
						}, new Object[] {
									srcUint_id, outp_num
						});
						}

						if (BoolStr.getBoolean(master.getOldRecord(0).
								getField("RIA_GEN").getString())) {
							rh.table = "RIA";

							rh.changeKey(new Object[] {
									destUint_id, oldGbaNum
						}, new Object[] {
									destUint_id, outp_num
						});
						}
					}
				}
			}

			BigDecimal unit_id = (BigDecimal)((Object[])newKey.value)[0];
			String outp_num = (String)((Object[])newKey.value)[1];

			if (gbaNum == null) {
				gbaNum = master.getOldRecord(0).getField("GBA_NUM").getString();
			}

			master.getNewRecord(0).getField("GBA_NUM").setString(gbaNum);

			// The unit part of the key must equal the session's OWNER_ID, so a user can only
			// modify documents of the unit they are logged in as.
			if (!WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID").equals(unit_id)) {
				throw new IllegalArgumentException();
			}
			
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			// A no-op update used as a guard: it matches exactly one row only while the RGA with
			// this key exists and SUSPENDED is 'F', so any other count aborts the modify.
			stat.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID " +
					"AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
			stat.setBigDecimal("UNIT_ID", unit_id);
			stat.setString("RGA_NUM", outp_num);
			stat.setString("SUSPENDED", "F");
			if (stat.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("RGA"),
								outp_num));
			}

			// Same guard for the GBA: it must still be in progress 'PG' and not cancelled. The
			// error message still names the RGA caption and number.
			stat.prepare("UPDATE GBA SET PROGRESS = PROGRESS WHERE GBA_NUM = :GBA_NUM " +
					"AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			stat.setString("GBA_NUM", gbaNum);
			stat.setString("PROGRESS", "PG");
			stat.setString("CANCELLED", "F");
			if (stat.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("RGA"),
								outp_num));
			}
			stat.close();


			SysInformationHome sysh = (SysInformationHome)WaiterFactory.getWaiter(
					SysInformationHome.class);

			java.util.Date now = sysh.now();

			if (master.getNewRecord(0).getField("DOC_DATE").isNull()) {
				master.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}

			SysDomainHome dh = null;
			VariantHolder dx = new VariantHolder();
			dx.value = null;

			dh = (SysDomainHome)WaiterFactory.getWaiter(SysDomainHome.class);

			// A true result from dh.get marks the destination unit as having a domain. Without
			// one, automatic RIA generation, checking and binding are forced off.
			boolean f = dh.get(master.getNewRecord(0).getField(
					"DEST_UNIT_ID").getNumber(), dx, info);

			master.getNewRecord(0).getField("DEST_UNIT_INVD").setString(BoolStr.getString(
					f));

			if (!f) {
				master.getNewRecord(0).getField("RIA_AUTO_GEN").setString("F");
				master.getNewRecord(0).getField("RIA_AUTO_CHK").setString("F");
				master.getNewRecord(0).getField("RIQ_BND").setString("F");
			}
			
			// The same rule applies to the source unit and the ROA flags.
			f = dh.get(master.getNewRecord(0).getField(
					"SRC_UNIT_ID").getNumber(), dx, info);
			master.getNewRecord(0).getField("SRC_UNIT_INVD").setString(BoolStr.getString(
					f));
			
			if (!f) {
				master.getNewRecord(0).getField("ROA_AUTO_GEN").setString("F");
				master.getNewRecord(0).getField("ROA_AUTO_CHK").setString("F");
				master.getNewRecord(0).getField("ROQ_BND").setString("F");
			}
			
			master.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal)WaiterFactory.getSession().getContext().getTopic(
							"USER_ID"));
			master.getNewRecord(0).getField("OPR_CODE").setString(
					(String)WaiterFactory.getSession().getContext().getTopic(
							"USER_CODE"));
			master.getNewRecord(0).getField("OPR_NAME").setString(
					(String)WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// The master row is saved twice: first into GBA under the resolved GBA number, then
			// into RGA under the new key. CHKR_ID and CHK_TIME are omitted from the GBA save.
			rh.table = "GBA";
			rh.option = 1;

			HashMap fks = new HashMap();
			fks.put("GBA_NUM", gbaNum);
			rh.foreignKeyValues = fks;
			rh.omitFields = new String[] {
					"CHKR_ID", "CHK_TIME"
			};
			rh.save(master);
			fks.clear();

			fks.put("UNIT_ID", unit_id);
			fks.put("RGA_NUM", outp_num);

			rh.foreignKeyValues = fks;
			rh.table = "RGA";

			rh.save(master);

			// Detail lines are saved under the GBA number, then TTL_QTY is recomputed from their
			// QTY sum so the header matches the lines.
			if (detail.recordCount() > 0) {
				rh.table = "GBA_DTL";
				fks.clear();
				fks.put("GBA_NUM", gbaNum);
				rh.save(detail);

				ResolveHelper.Aggregate as[] = new ResolveHelper.Aggregate[1];
				as[0] = new ResolveHelper.Aggregate(
						0, "QTY", "TTL_QTY");
				Object[] agVals = rh.aggregate(as, "GBA");

				if (master.recordCount() == 1) {
					master.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)agVals[0]);
				}
			}

			if (bxiDtl.recordCount() > 0) {
				rh.table = "GBA_BXI";
				fks.clear();
				fks.put("GBA_NUM", gbaNum);

				// Box lines are saved with the resolve listener from EigenStringHome, which is
				// then cleared so it does not apply to later saves. TTL_BOX is recomputed from the
				// BOX sum.
				rh.listener = ((EigenStringHome)WaiterFactory.
						getWaiter(EigenStringHome.class)).getResolveListener();
				rh.save(bxiDtl);
				rh.listener = null;

				ResolveHelper.Aggregate[] as = new ResolveHelper.
						Aggregate[1];
						as[0] = new ResolveHelper.Aggregate(
								0, "BOX", "TTL_BOX");
						Object[] agVals = rh.aggregate(as, "GBA");

						if (master.recordCount() == 1) {
							master.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal)agVals[0]);
						}
			}

			// When the caller asks for them, the saved master, detail and box sets are copied into
			// fresh delta record sets and returned.
			if (allResultSets != null) {
				DeltaRecordSet[] rec = new DeltaRecordSet[3];

				for (int i = 0; i < rec.length; i++) {
					rec[i] = new DeltaRecordSet();
				}

				RecordSetHelper.saveToDeltaRecordSet(master, rec[0]);

				RecordSetHelper.saveToDeltaRecordSet(detail, rec[1]);

				RecordSetHelper.saveToDeltaRecordSet(bxiDtl, rec[2]);

				allResultSets.value = rec;
			}

			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, info);

			// Any failure marks the transaction for rollback, so key changes and saves made before
			// the error are not committed.
			TxUnit.setRollback();
		}

		return false;
	}
}
