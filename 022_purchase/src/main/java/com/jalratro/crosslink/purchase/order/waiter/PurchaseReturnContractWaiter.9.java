package com.jalratro.crosslink.purchase.order.waiter;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class PurchaseReturnContractWaiter implements PurchaseReturnContractHome {
	private static final ResourceBundle B = ResourceBundle
			.getBundle(PurchaseReturnContractWaiter.class.getPackage()
					.getName()
					+ ".Res");

	public boolean modify(Object key, Object recordSets,
			VariantHolder<Object> newKey, VariantHolder<Object> deltaRecordSets,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 处理主表
			DeltaRecordSet main = ((DeltaRecordSet[]) recordSets)[0];
			// 处理从表
			DeltaRecordSet detail = ((DeltaRecordSet[]) recordSets)[1];
			// 处理箱码表
			DeltaRecordSet box = ((DeltaRecordSet[]) recordSets)[2];
			DeltaRecordSet auxCstm = ((DeltaRecordSet[]) recordSets)[3];

			if ((main.recordCount() != 1)
					|| (main.getState(0) != 2))
				throw new IllegalArgumentException();

			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			BigDecimal currentVendeeId = main.getNewRecord(0)
					.getField("VENDER_ID").getNumber();

			Object[] oldKey;
			String newPrcNum = (String) ((Object[]) key)[1];
			String rtcNum = null;
			if (newKey.value == null) {
				newKey.value = key;
			} else {
				oldKey = (Object[]) newKey.value;
				BigDecimal oldOwnerId = (BigDecimal) oldKey[0];
				String oldPrcNum = (String) oldKey[1];
				// The caller changed the owner or number. The PRC key (and its PRC_AC children) is
				// moved from the incoming key to the one held in newKey, so later steps work on
				// newKey's values.
				if ((((BigDecimal) ((Object[]) key)[0]).compareTo(oldOwnerId) != 0)
						|| (!newPrcNum.equals(oldPrcNum))) {

					resolveHelper.table = "PRC";
					resolveHelper.childTables = new String[] { "PRC_AC" };
					resolveHelper.changeKey(key, newKey.value);

					// With uniquely numbered documents the RTC number follows the PRC number, so
					// RTC and its children are renamed as well, and the sales side SRC too when it
					// was generated from this contract.
					if (BoolStr
							.getBoolean(sysParameterHome
									.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
						resolveHelper.table = "RTC";
						resolveHelper.childTables = new String[] { "SRC",
								"RTC_DTL", "RTC_BXI" };
						resolveHelper.changeKey(newPrcNum, oldPrcNum);

						// rtcNum is set here only on a renumber under unique numbering; otherwise
						// it is read from the stored record below.
						rtcNum = oldPrcNum;

						if (BoolStr.getBoolean(main.getOldRecord(0)
								.getField("SRC_GEN").getString())) {
							resolveHelper.table = "SRC";
							resolveHelper.childTables = new String[] { "SRC_AC" };
							resolveHelper.changeKey(new Object[] {
									currentVendeeId, newPrcNum },
									new Object[] { currentVendeeId, oldPrcNum });
						}
					}

					resolveHelper.childTables = null;
				}
			}
			// From here on ownerId and prcNum come from newKey, which is either the unchanged key
			// or the key after renaming.
			oldKey = (Object[]) newKey.value;
			BigDecimal ownerId = (BigDecimal) oldKey[0];
			String prcNum = (String) oldKey[1];

			if (rtcNum == null)
				rtcNum = main.getOldRecord(0).getField("RTC_NUM").getString();
			main.getNewRecord(0).getField("RTC_NUM").setString(rtcNum);

			// When a sales return contract was generated, the vendor is locked: the stored
			// VENDER_ID overwrites any edit. The privilege check below still uses the edited
			// vendor read earlier.
			if (BoolStr.getBoolean(main.getOldRecord(0).getField("SRC_GEN")
					.getString())) {
				main.getNewRecord(0).getField("VENDER_ID")
						.copyFrom(main.getOldRecord(0).getField("VENDER_ID"));
			}
			String strRegField = sysParameterHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			BigDecimal warehouseId = main.getNewRecord(0)
					.getField("VDE_WAREH_ID").getNumber();
			// The privilege field decides what is checked: vendor only, warehouse only, both must
			// pass, or for any other value either one passing is enough.
			if (strRegField.equals("VENDER")) {
				if (!userPaHome
						.validate(null, "PURCHASE_RETURN_CONTRACT_MODIFY",
								currentVendeeId, error)) {
					throw new Exception(error.value);
				}
			} else if (strRegField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_MODIFY",
						warehouseId, error)) {
					throw new Exception(error.value);
				}
			} else if (strRegField.equals("VENDER AND WAREHOUSE")) {
				if ((!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_MODIFY", currentVendeeId,
						error))
						|| (!userPaHome.validate(null,
								"PURCHASE_RETURN_CONTRACT_MODIFY", warehouseId,
								error))) {
					throw new Exception(error.value);
				}
			} else {
				if ((!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_MODIFY", currentVendeeId,
						error))
						&& (!userPaHome.validate(null,
								"PURCHASE_RETURN_CONTRACT_MODIFY", warehouseId,
								error)))
					throw new Exception(error.value);
			}

			// The document must belong to the session's current owner unit.
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(ownerId))
				throw new IllegalArgumentException();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The no-op update takes a row lock on the PRC row and only matches while it is not
			// suspended; a count other than 1 means the contract is missing or suspended, so
			// modification is refused.
			stmt
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setString("PRC_NUM", prcNum);
			stmt.setString("SUSPENDED", "F");

			if (stmt.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("PRC"),
								prcNum));

			// Same locking trick on RTC: the return contract must still be in progress "PG" and
			// not cancelled, otherwise the edit is rejected before anything is written.
			stmt
					.prepare("UPDATE RTC SET PROGRESS = PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			stmt.setString("RTC_NUM", rtcNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("CANCELLED", "F");

			if (stmt.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("PRC"),
								prcNum));
			Date now = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();

			// 自动确定是否为账外客户
			VariantHolder<Object> domainBean = new VariantHolder<Object>();
			domainBean.value = null;
			// Whether the vendor is an off-book party is derived from the domain lookup; if it is
			// not, automatic SRC generation and checking are forced off.
			boolean isVdeInvd = ((SysDomainHome) WaiterFactory
					.getWaiter(SysDomainHome.class)).get(currentVendeeId,
					domainBean, error);
			main.getNewRecord(0).getField("VDR_INVD").setString(
					BoolStr.getString(isVdeInvd));
			if (!isVdeInvd) {
				main.getNewRecord(0).getField("SRC_AUTO_GEN").setString(
						"F");
				main.getNewRecord(0).getField("SRC_AUTO_CHK").setString(
						"F");
			}
			// 自动填入单据日期和操作人
			if (main.getNewRecord(0).getField("DOC_DATE").isNull())
				main.getNewRecord(0).getField("DOC_DATE").setDate(now);
			main.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			main.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_CODE"));
			main.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			main.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// 自动根据参数填入到期日期
			if (main.getNewRecord(0).getField("EXPD_DATE").isNull()) {
				// An empty parameter leaves EXPD_DATE null. Otherwise the period is applied to
				// today's date with the time stripped, and the result is stored as a SQL date.
				String validPeriod = sysParameterHome.getValue(
						"PSC_DEFAULT_VALID_PERIOD").trim().toUpperCase();
				Date d = null;
				if (validPeriod.length() > 0) {
					d = DateUtilities.skip(DateUtilities.getDateSection(now),
							validPeriod, true);
					d = new java.sql.Date(d.getTime());
					main.getNewRecord(0).getField("EXPD_DATE").setDate(
							(java.sql.Date) d);
				}
			}

			// 保存主表数据
			resolveHelper.table = "RTC";
			// The same main record is saved twice, first into RTC with the derived and status
			// columns left out, then into PRC, so shared columns end up in both tables.
			resolveHelper.option = 1;
			HashMap<Object, Object> foreignKeyValues = new HashMap<Object, Object>();
			foreignKeyValues.put("RTC_NUM", rtcNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.omitFields = new String[] { "VENDEE_ID",
					"VDE_INVD", "PRC_GEN", "PRC_AUTO_GEN", "TASKS_IN_DELIV",
					"TASKS_IN_RCV", "PRC_AUTO_CHK", "TTL_DELIV_QTY",
					"TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX",
					"TTL_DELIV_MKV", "TTL_RCV_QTY", "TTL_RCV_BOX",
					"TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "CHKR_ID",
					"CHK_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED",
					"CANCELLED", "ST_RTC_NUM", "END_RTC_NUM" };
			resolveHelper.save(main);
			// 同时保存到 PRC 表
			foreignKeyValues = new HashMap<Object, Object>();
			foreignKeyValues.put("UNIT_ID", ownerId);
			foreignKeyValues.put("PRC_NUM", prcNum);

			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.table = "PRC";
			resolveHelper.save(main);

			if (detail.recordCount() > 0) {
				// 保存从表数据
				resolveHelper.table = "RTC_DTL";
				resolveHelper.omitFields = new String[] { "DELIV_QTY",
						"DELIV_VAL", "DELIV_TAX", "DELIV_MKV", "RCV_QTY",
						"RCV_VAL", "RCV_TAX", "RCV_MKV" };
				foreignKeyValues.clear();
				foreignKeyValues.put("RTC_NUM", rtcNum);
				resolveHelper.save(detail);

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[4];
				aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				aggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
				aggregates[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX");
				aggregates[3] = new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV");

				// Totals are re-summed from the saved RTC rows and copied into the main record so
				// the returned delta carries them; they are not written again here.
				Object[] result = resolveHelper.aggregate(aggregates, "RTC");
				if (main.recordCount() == 1) {
					main.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) result[0]);
					main.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) result[1]);
					main.getNewRecord(0).getField("TTL_TAX").setNumber(
							(BigDecimal) result[2]);
					main.getNewRecord(0).getField("TTL_MKV").setNumber(
							(BigDecimal) result[3]);
				}
			}
			if (box.recordCount() > 0) {
				// 保存箱码数据
				resolveHelper.table = "RTC_BXI";
				resolveHelper.omitFields = new String[] { "DELIV_BOX",
						"RCV_BOX", };
				foreignKeyValues.clear();
				foreignKeyValues.put("RTC_NUM", rtcNum);
				// The listener is set only for the box save and cleared right after, so it does
				// not fire on the later PRC_AC save.
				resolveHelper.listener = ((EigenStringHome) WaiterFactory
						.getWaiter(EigenStringHome.class)).getResolveListener();
				resolveHelper.save(box);
				resolveHelper.listener = null;

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(0, "BOX",
						"TTL_BOX");
				Object[] result = resolveHelper.aggregate(aggregates, "RTC");
				if (main.recordCount() == 1) {
					main.getNewRecord(0).getField("TTL_BOX").setNumber(
							(BigDecimal) result[0]);
				}
			}
			if (auxCstm.recordCount() > 0) {
				// 保存附加表记录
				resolveHelper.table = "PRC_AC";
				foreignKeyValues.clear();
				foreignKeyValues.put("UNIT_ID", ownerId);
				foreignKeyValues.put("PRC_NUM", prcNum);
				resolveHelper.save(auxCstm);
			}

			// The caller gets the four record sets back in their input order, including the totals
			// filled in above.
			if (deltaRecordSets != null) {
				DeltaRecordSet[] result = { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(main, result[0]);
				RecordSetHelper.saveToDeltaRecordSet(detail, result[1]);
				RecordSetHelper.saveToDeltaRecordSet(box, result[2]);
				RecordSetHelper.saveToDeltaRecordSet(auxCstm, result[3]);

				deltaRecordSets.value = result;
			}

			// 合约类型变更时，同步更新对应销售退货合约的类型信息
			Object[] peerKey = (Object[]) getPeerKey(key);
			BigDecimal peerKeyUnitId = null;
			String peerKeyPrcNum = null;
			if (peerKey != null) {
				peerKeyUnitId = (BigDecimal) peerKey[0];
				peerKeyPrcNum = (String) peerKey[1];
			}

			if ((peerKeyUnitId != null) && (peerKeyPrcNum != null)) {
				String oldPrcType = main.getOldRecord(0).getField("PRC_TYPE")
						.getString();
				String newPrcType = main.getNewRecord(0).getField("PRC_TYPE")
						.getString();
				// A change of contract type is copied to the peer sales return contract, using the
				// SRC type mapped from the RTC type; no mapping row aborts the whole modify.
				if (!newPrcType.equals(oldPrcType)) {
					String rtcType = main.getNewRecord(0).getField("RTC_TYPE")
							.getString();

					stmt
							.prepare("SELECT SRC_TYPE, SR_BRDG_MODE, AF_REQD FROM SRC_TYPE "
									+ " WHERE RTC_TYPE = :RTC_TYPE ");
					stmt.setString("RTC_TYPE", rtcType);
					ResultSet rset = stmt.executeQuery();
					if (!rset.next())
						throw new Exception(MessageFormat.format(B
								.getString("MSG_SRC_TYPE_NOT_EXISTS"), rtcType));

					String srcType = rset.getString("SRC_TYPE");
					String srBrdgMode = rset.getString("SR_BRDG_MODE");
					String afReqd = rset.getString("AF_REQD");
					rset.close();

					stmt
							.prepare("UPDATE SRC SET SRC_TYPE = :SRC_TYPE,"
									+ " SR_BRDG_MODE = :SR_BRDG_MODE, AF_REQD = :AF_REQD "
									+ " WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");

					stmt.setString("SRC_TYPE", srcType);
					stmt.setString("SR_BRDG_MODE", srBrdgMode);
					stmt.setString("AF_REQD", afReqd);
					stmt.setBigDecimal("UNIT_ID", peerKeyUnitId);
					stmt.setString("SRC_NUM", peerKeyPrcNum);

					stmt.executeUpdate();
				}
			}

			stmt.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	public boolean remove(Object key, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Deletion needs an unsuspended PRC row, locked by this no-op update.
			stmt
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setString("PRC_NUM", prcNum);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
								DataModel.getDefault().getCaption("PRC"),
								prcNum));

			stmt.prepare("SELECT A.RTC_NUM, "
					+ " B.VDE_WAREH_ID, B.SRC_AUTO_GEN, B.SRC_GEN, B.VENDER_ID, B.ST_RTC_NUM, C.SRC_NUM "
					+ "FROM "
					+ "((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ "LEFT OUTER JOIN SRC C ON (B.RTC_NUM = C.RTC_NUM))"
					+ "WHERE " + "A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setString("PRC_NUM", prcNum);
			ResultSet rset = stmt.executeQuery();
			// The PRC was just matched, so the joined row is expected; the left join leaves
			// SRC_NUM null when no sales return contract exists.
			rset.next();
			String rtcNum = rset.getString("RTC_NUM");
			boolean bSRC_AUTO_GEN = BoolStr.getBoolean(rset
					.getString("SRC_AUTO_GEN"));
			boolean bSRC_GEN = BoolStr.getBoolean(rset.getString("SRC_GEN"));
			BigDecimal currentVendeeId = rset.getBigDecimal("VENDER_ID");
			BigDecimal warehouseId = rset.getBigDecimal("VDE_WAREH_ID");
			String srcNum = rset.getString("SRC_NUM");
			String STRtcNum = rset.getString("ST_RTC_NUM");
			rset.close();
			// Clears PRC_GEN on the RTC; only allowed while it is in progress "PG" or "CN" and not
			// cancelled.
			stmt
					.prepare("UPDATE RTC SET PRC_GEN = :PRC_GEN WHERE RTC_NUM = :RTC_NUM AND (PROGRESS = :PROGRESS1 OR PROGRESS = :PROGRESS2 ) AND CANCELLED = :CANCELLED");
			stmt.setString("RTC_NUM", rtcNum);
			stmt.setString("PROGRESS1", "PG");
			stmt.setString("PROGRESS2", "CN");
			stmt.setString("CANCELLED", "F");
			stmt.setString("PRC_GEN", "F");
			if (stmt.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
								DataModel.getDefault().getCaption("PRC"),
								prcNum));

			// Same privilege rules as modify, checked against the stored vendor and warehouse.
			String strRegField = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			if (strRegField.equals("VENDER")) {
				if (!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_DELETE", currentVendeeId,
						error)) {
					throw new Exception(error.value);
				}
			} else if (strRegField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_DELETE", warehouseId, error)) {
					throw new Exception(error.value);
				}
			} else if (strRegField.equals("VENDER AND WAREHOUSE")) {
				if ((!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_DELETE", currentVendeeId,
						error))
						|| (!userPaHome.validate(null,
								"PURCHASE_RETURN_CONTRACT_DELETE", warehouseId,
								error))) {
					throw new Exception(error.value);
				}
			} else {
				if ((!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_DELETE", currentVendeeId,
						error))
						&& (!userPaHome.validate(null,
								"PURCHASE_RETURN_CONTRACT_DELETE", warehouseId,
								error)))
					throw new Exception(error.value);
			}

			if (STRtcNum != null) {
				// 清空 RTC 中的 ST_RTC_NUM
				stmt
						.prepare("UPDATE RTC SET ST_RTC_NUM = NULL WHERE RTC_NUM = :RTC_NUM");
				stmt.setString("RTC_NUM", rtcNum);
				stmt.executeUpdate();
			}

			stmt
					.prepare("DELETE FROM PRC_AC WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setString("PRC_NUM", prcNum);
			stmt.executeUpdate();
			// 删除
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "PRC";
			resolveHelper.removeByKey(key);
			// An automatically generated sales return contract is removed too. It belongs to the
			// vendor's unit, so OWNER_ID is switched to the vendor and a passkey granted; the
			// finally block restores both, revoking the passkey only if it was not held before.
			if (bSRC_AUTO_GEN && bSRC_GEN) {
				boolean oldPasskey = userPaHome.hasPasskey();
				try {
					userPaHome.grantPasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", currentVendeeId);

					if (!((SalesReturnContractHome) WaiterFactory
							.getWaiter(SalesReturnContractHome.class)).remove(
							new Object[] { currentVendeeId, srcNum }, error))
						throw new Exception(error.value);
				} finally {
					if (!oldPasskey) {
						userPaHome.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", ownerId);
				}
			}

			// The RTC rows are deleted only when no sales contract was generated; otherwise RTC
			// stays, with PRC_GEN set to "F".
			if (!bSRC_GEN) {
				stmt.prepare("DELETE FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM");
				stmt.setString("RTC_NUM", rtcNum);
				stmt.executeUpdate();
				stmt.prepare("DELETE FROM RTC_BXI WHERE RTC_NUM = :RTC_NUM");
				stmt.setString("RTC_NUM", rtcNum);
				stmt.executeUpdate();
				stmt.prepare("DELETE FROM RTC WHERE RTC_NUM = :RTC_NUM");
				stmt.setString("RTC_NUM", rtcNum);
				stmt.executeUpdate();
			}

			// A linked ST_RTC_NUM contract is detached after the reference was cleared above.
			if (STRtcNum != null) {
				SalesReturnContractHome saleCntHome = ((SalesReturnContractHome) WaiterFactory
						.getWaiter(SalesReturnContractHome.class));
				if (!saleCntHome.detach(saleCntHome.getKeyByInnerId(STRtcNum),
						error)) {
					throw new Exception(error.value);
				}
			}

			Object[] vars = {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), prcNum };
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class))
					.audit(null, "PURCHASE_RETURN_CONTRACT_DELETE", vars);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}
}
