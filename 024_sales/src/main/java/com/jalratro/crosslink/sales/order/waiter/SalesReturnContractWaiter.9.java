package com.jalratro.crosslink.sales.order.waiter;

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
import com.jalratro.econnect.util.WedgeManager;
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

public class SalesReturnContractWaiter implements SalesReturnContractHome {
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(SalesReturnContractWaiter.class.getPackage().getName()
					+ ".Res");

	public boolean modify(Object key, Object param,
			VariantHolder<Object> lastKey, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet masterRs = (DeltaRecordSet) ((DeltaRecordSet[]) param)[0];
			DeltaRecordSet detailRs = (DeltaRecordSet) ((DeltaRecordSet[]) param)[1];
			DeltaRecordSet bxiRs = (DeltaRecordSet) ((DeltaRecordSet[]) param)[2];
			DeltaRecordSet afRs = (DeltaRecordSet) ((DeltaRecordSet[]) param)[3];

			if ((masterRs.recordCount() != 1)
					|| (masterRs.getState(0) != 2)) {
				throw new IllegalArgumentException();
			}

			SysParameterHome paramHome = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class));

			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();

			BigDecimal vendeeId = ((DeltaRecordSet) masterRs)
					.getNewRecord(0).getField("VENDEE_ID").getNumber();

			BigDecimal oldProId = null;

			String nRtcNum = (String) ((Object[]) key)[1];

			String rtcNum = null;

			if (lastKey.value == null) {
				lastKey.value = key;
			} else {
				oldProId = (BigDecimal) ((Object[]) (Object[]) lastKey.value)[0];

				String oRtcNum = (String) ((Object[]) (Object[]) lastKey.value)[1];

				// Key changed: if the unit id or the document number differs from the stored key,
				// the SRC key and its SRC_AC children are renamed before anything else is saved
				// under the new key.
				if ((((BigDecimal) ((Object[]) key)[0]).compareTo(oldProId) != 0)
						|| (!nRtcNum.equals(oRtcNum))) {
					rh.table = "SRC";
					rh.childTables = new String[] { "SRC_AC" };
					rh.changeKey(key, lastKey.value);

					// When document numbers are unique across types, the RTC number follows the
					// SRC number, so the RTC key and its PRC, RTC_DTL and RTC_BXI children are
					// renamed too, and rtcNum keeps the old value for the rest of the method.
					if (BoolStr.getBoolean(paramHome
							.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
						rh.table = "RTC";
						rh.childTables = new String[] { "PRC", "RTC_DTL",
								"RTC_BXI" };
						rh.changeKey(nRtcNum, oRtcNum);
						rtcNum = oRtcNum;

						// A generated purchase return contract is keyed by vendee and number, so
						// its PRC row and PRC_AC children are renamed with the same number change.
						if (BoolStr.getBoolean(((DeltaRecordSet) masterRs)
								.getOldRecord(0).getField("PRC_GEN")
								.getString())) {
							rh.table = "PRC";
							rh.childTables = new String[] { "PRC_AC" };
							rh.changeKey(new Object[] { vendeeId, nRtcNum },
									new Object[] { vendeeId, oRtcNum });
						}
					}

					// Cleared so later saves through the same helper do not cascade into child
					// tables.
					rh.childTables = null;
				}
			}

			// From here on oldProId and oRtcNum hold the stored key: for a first call it equals
			// key, otherwise the values read before the rename.
			oldProId = (BigDecimal) ((Object[]) (Object[]) lastKey.value)[0];

			String oRtcNum = (String) ((Object[]) (Object[]) lastKey.value)[1];

			if (rtcNum == null) {
				rtcNum = masterRs.getOldRecord(0).getField("RTC_NUM")
						.getString();
			}

			masterRs.getNewRecord(0).getField("RTC_NUM").setString(rtcNum);

			// Only the owning unit in the session may modify the document; a mismatch aborts with
			// no message.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(oldProId)) {
				throw new IllegalArgumentException();
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Locks the document row and checks that it is not suspended
			ns.prepare("UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");

			ns.setBigDecimal("UNIT_ID", oldProId);
			ns.setString("SRC_NUM", oRtcNum);
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() != 1) {
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("SRC"),
								oRtcNum));
			}

			// The shared RTC row must still be in progress "PG" and not cancelled; the no-op
			// update also locks it.
			ns.prepare("UPDATE RTC SET PROGRESS = PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");

			ns.setString("RTC_NUM", rtcNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() != 1) {
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("SRC"),
								oRtcNum));
			}

			Date now = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();

			// Once a purchase return contract has been generated, the vendee is fixed, so any new
			// vendee is discarded in favour of the old one.
			if (BoolStr.getBoolean(masterRs.getOldRecord(0).getField("PRC_GEN")
					.getString())) {
				masterRs.getNewRecord(0).getField("VENDEE_ID")
						.copyFrom(masterRs.getOldRecord(0).getField("VENDEE_ID"));
			}

			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String fieldName = paramHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
			BigDecimal vdrWarehId = ((DeltaRecordSet) masterRs)
					.getNewRecord(0).getField("VDR_WAREH_ID").getNumber();
			// SALES_DATA_PRIVILEGE_FIELD picks which data the user needs rights on: vendee,
			// warehouse, both, or, for any other value, at least one of the two.
			if (fieldName.equals("VENDEE")) {
				if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vendeeId, error))
		        {
		          throw new Exception((String)error.value);
		        }
			} else if (fieldName.equals("WAREHOUSE")) {
				if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vdrWarehId, error))
				{
		          throw new Exception((String)error.value);
				}
			} else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
				if ((!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vendeeId, error)) || (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vdrWarehId,
					error))) {
		          throw new Exception((String)error.value);
		        }
			} else {
				if ((!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vendeeId, error)) && (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_MODIFY", vdrWarehId,
					error))) {
		          throw new Exception((String)error.value);
		        }
			}
			VariantHolder domain = new VariantHolder();
			domain.value = null;

			// Whether the vendee has a domain decides VDE_INVD; without one the purchase side
			// cannot be generated or checked automatically, so both flags are forced to "F".
			boolean ido = ((SysDomainHome) WaiterFactory
					.getWaiter(SysDomainHome.class)).get(vendeeId, domain,
					error);

			masterRs.getNewRecord(0).getField("VDE_INVD")
					.setString(BoolStr.getString(ido));

			if (!ido) {
				masterRs.getNewRecord(0).getField("PRC_AUTO_GEN")
						.setString("F");
				masterRs.getNewRecord(0).getField("PRC_AUTO_CHK")
						.setString("F");
			}

			if (masterRs.getNewRecord(0).getField("DOC_DATE").isNull()) {
				masterRs.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}

			masterRs.getNewRecord(0).getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			masterRs.getNewRecord(0).getField("OPR_CODE")
					.setString(
							(String) WaiterFactory.getSession()
									.getContext().getTopic("USER_CODE"));
			masterRs.getNewRecord(0).getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession()
									.getContext().getTopic("USER_NAME"));
			masterRs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// An empty expiry date gets a default from PSC_DEFAULT_VALID_PERIOD counted from
			// today's date part; a blank parameter leaves it empty.
			if (masterRs.getNewRecord(0).getField("EXPD_DATE").isNull()) {
				String defValidPeriod = paramHome.getValue(
						"PSC_DEFAULT_VALID_PERIOD").trim().toUpperCase();

				String validPeriod = (String) null;

				if (defValidPeriod.length() > 0) {
					java.sql.Date invalidDate = null;

					invalidDate = new java.sql.Date(DateUtilities.skip(
							DateUtilities.getDateSection(now),
							defValidPeriod, true).getTime());

					masterRs.getNewRecord(0).getField("EXPD_DATE")
							.setDate(invalidDate);
				}
			}

			rh.table = "RTC";
			rh.option = 1;

			HashMap fk = new HashMap();

			fk.put("RTC_NUM", rtcNum);

			rh.foreignKeyValues = fk;
			// The master delta is saved twice, first to RTC and then to SRC; these fields are
			// omitted from the RTC save because they are owned elsewhere or track delivery and
			// receipt.
			rh.omitFields = new String[] { "VENDER_ID", "VDR_INVD",
					"SRC_AUTO_GEN", "SRC_GEN", "SRC_AUTO_CHK",
					"TASKS_IN_DELIV", "TASKS_IN_RCV", "TTL_DELIV_QTY",
					"TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX",
					"TTL_DELIV_MKV", "TTL_RCV_QTY", "TTL_RCV_BOX",
					"TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "CHKR_ID",
					"CHK_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED",
					"CANCELLED", "ST_RTC_NUM", "END_RTC_NUM" };

			rh.save(masterRs);

			// The same map object is reused: clearing and refilling it changes foreignKeyValues in
			// place for each later save.
			fk.clear();

			fk.put("UNIT_ID", oldProId);
			fk.put("SRC_NUM", oRtcNum);

			rh.foreignKeyValues = fk;
			// omitFields from the RTC save is still in effect here.
			rh.table = "SRC";

			rh.save(masterRs);

			// After detail rows are saved, RTC totals are summed from RTC_DTL and copied back into
			// the master record so the returned delta shows them.
			if (detailRs.recordCount() > 0) {
				rh.table = "RTC_DTL";
				rh.omitFields = new String[] { "DELIV_QTY", "DELIV_VAL",
						"DELIV_TAX", "DELIV_MKV", "RCV_QTY", "RCV_VAL",
						"RCV_TAX", "RCV_MKV" };

				fk.clear();

				fk.put("RTC_NUM", rtcNum);

				rh.save(detailRs);

				ResolveHelper.Aggregate[] ag = new ResolveHelper.Aggregate[4];

				ag[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				ag[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
				ag[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX");
				ag[3] = new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV");

				Object[] ret = rh.aggregate(ag, "RTC");

				if (masterRs.recordCount() == 1) {
					masterRs.getNewRecord(0).getField("TTL_QTY")
							.setNumber((BigDecimal) ret[0]);

					masterRs.getNewRecord(0).getField("TTL_VAL")
							.setNumber((BigDecimal) ret[1]);

					masterRs.getNewRecord(0).getField("TTL_TAX")
							.setNumber((BigDecimal) ret[2]);

					masterRs.getNewRecord(0).getField("TTL_MKV")
							.setNumber((BigDecimal) ret[3]);
				}
			}

			// Box rows are saved with the EigenStringHome listener attached, which is removed
			// right after so it does not apply to later saves.
			if (bxiRs.recordCount() > 0) {
				rh.table = "RTC_BXI";
				rh.omitFields = new String[] { "DELIV_BOX", "RCV_BOX" };

				fk.clear();

				fk.put("RTC_NUM", rtcNum);

				rh.listener = ((EigenStringHome) WaiterFactory
						.getWaiter(EigenStringHome.class)).getResolveListener();

				rh.save(bxiRs);

				rh.listener = null;

				ResolveHelper.Aggregate[] ag = new ResolveHelper.Aggregate[1];

				ag[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");

				Object[] ret = rh.aggregate(ag, "RTC");

				if (masterRs.recordCount() == 1) {
					masterRs.getNewRecord(0).getField("TTL_BOX")
							.setNumber((BigDecimal) ret[0]);
				}
			}

			// SRC_AF rows belong to the SRC document, keyed by unit and SRC number rather than the
			// RTC number.
			if (afRs.recordCount() > 0) {
				rh.table = "SRC_AF";

				fk.clear();

				fk.put("UNIT_ID", oldProId);
				fk.put("SRC_NUM", oRtcNum);

				rh.save(afRs);
			}

			DeltaRecordSet[] ret = new DeltaRecordSet[4];

			ret[0] = new DeltaRecordSet();
			ret[1] = new DeltaRecordSet();
			ret[2] = new DeltaRecordSet();
			ret[3] = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(masterRs, ret[0]);

			RecordSetHelper.saveToDeltaRecordSet(detailRs, ret[1]);

			RecordSetHelper.saveToDeltaRecordSet(bxiRs, ret[2]);

			RecordSetHelper.saveToDeltaRecordSet(afRs, ret[3]);

			result.value = ret;

			// Extension hooks run with the stored key, after all saves but before the purchase
			// contract sync.
			WedgeManager.run(SalesReturnContractWaiter.class.getName()
					+ ".modify", lastKey.value);

			Object[] keys = (Object[]) getPeerKey(key);

			BigDecimal prcUnitId = null;

			String prcNum = (String) null;

			if (keys != null) {
				prcUnitId = (BigDecimal) keys[0];

				prcNum = (String) keys[1];
			}

			// When the return type changes, the generated purchase return contract follows it
			if ((prcUnitId != null) && (prcNum != null)) {
				String oldSrcType = masterRs.getOldRecord(0)
						.getField("SRC_TYPE").getString();

				if (!masterRs.getNewRecord(0).getField("SRC_TYPE")
						.getString().equals(oldSrcType)) {
					String rtcType = masterRs.getNewRecord(0)
							.getField("RTC_TYPE").getString();

					ns.prepare("SELECT PRC_TYPE, PR_BRDG_MODE, AC_REQD FROM PRC_TYPE  WHERE RTC_TYPE = :RTC_TYPE ");

					ns.setString("RTC_TYPE", rtcType);

					ResultSet rs = ns.executeQuery();

					if (rs.next()) {
						String prcType = rs.getString("PRC_TYPE");

						String prBrdgMode = rs.getString("PR_BRDG_MODE");

						String acReqd = rs.getString("AC_REQD");

						rs.close();

						ns.prepare("UPDATE PRC SET PRC_TYPE = :PRC_TYPE, PR_BRDG_MODE = :PR_BRDG_MODE, AC_REQD = :AC_REQD WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");
						ns.setString("PRC_TYPE", prcType);
						ns.setString("PR_BRDG_MODE", prBrdgMode);
						ns.setString("AC_REQD", acReqd);
						ns.setBigDecimal("UNIT_ID", prcUnitId);
						ns.setString("PRC_NUM", prcNum);

						ns.executeUpdate();
					} else {
						throw new Exception(MessageFormat
								.format(
										resourceBundle
												.getString("MSG_PRC_TYPE_NOT_EXISTS"),
										new Object[] { rtcType }));
					}
				}
			}
			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
		}

		TxUnit.setRollback();

		return false;
	}

	/**
	 * Deletes a sales return contract keyed by {unit id, SRC number}, releasing the shared RTC row
	 * and, where it was generated automatically, the vendee's purchase return contract.
	 */
	public boolean remove(Object key, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];

			String srcNum = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Locks the document row and checks that it is not suspended
			ns.prepare("UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");

			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRC_NUM", srcNum);
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() != 1) {
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
								DataModel.getDefault().getCaption("SRC"),
								srcNum));
			}

			ns.prepare("SELECT A.RTC_NUM, B.VDR_WAREH_ID, B.PRC_AUTO_GEN, B.PRC_GEN, B.VENDEE_ID, B.END_RTC_NUM, C.PRC_NUM FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))LEFT OUTER JOIN PRC C ON (B.RTC_NUM = C.RTC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRC_NUM", srcNum);

			ResultSet rs = ns.executeQuery();

			// The lock above proved the SRC row exists, so the join yields a row; PRC_NUM is null
			// when no purchase contract is linked.
			rs.next();

			String rtcNum = rs.getString("RTC_NUM");

			boolean hasAutoGen = BoolStr.getBoolean(rs
					.getString("PRC_AUTO_GEN"));

			boolean gen = BoolStr
					.getBoolean(rs.getString("PRC_GEN"));

			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");

			String prcNum = rs.getString("PRC_NUM");

			String endRtcNum = rs.getString("END_RTC_NUM");

			rs.close();
			SysParameterHome paramHome = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class));
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			String fieldName = paramHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
			if (fieldName.equals("VENDEE")) {
				if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", vendeeId, error))
		        {
		          throw new Exception(error.value);
		        }
			} else if (fieldName.equals("WAREHOUSE")) {
				if (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", warehId, error))
				{
		          throw new Exception(error.value);
				}
			} else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
				if ((!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", vendeeId, error)) || (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", warehId, error))) {
		          throw new Exception(error.value);
		        }
			} else {
				if ((!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", vendeeId, error)) && (!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_DELETE", warehId, error))) {
		          throw new Exception(error.value);
		        }
			}
			// Deletion is allowed in progress "PG" or "CN" only; SRC_GEN is reset to "F" so the
			// RTC may get a new sales contract.
			ns.prepare("UPDATE RTC SET SRC_GEN = :SRC_GEN WHERE RTC_NUM = :RTC_NUM AND (PROGRESS = :PROGRESS1 OR PROGRESS = :PROGRESS2 ) AND CANCELLED = :CANCELLED");

			ns.setString("RTC_NUM", rtcNum);
			ns.setString("PROGRESS1", "PG");
			ns.setString("PROGRESS2", "CN");
			ns.setString("CANCELLED", "F");
			ns.setString("SRC_GEN", "F");

			if (ns.executeUpdate() != 1) {
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
								DataModel.getDefault().getCaption("SRC"),
								srcNum));
			}

			if (endRtcNum != null) {
				ns.prepare("UPDATE RTC SET END_RTC_NUM = NULL WHERE RTC_NUM = :RTC_NUM");
				ns.setString("RTC_NUM", rtcNum);
				ns.executeUpdate();
			}

			ns.prepare("DELETE FROM SRC_AF WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRC_NUM", srcNum);
			ns.executeUpdate();

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "SRC";

			rh.removeByKey(key);

			// Removes the automatically generated purchase return contract on behalf of the vendee
			if ((hasAutoGen) && (gen)) {
				boolean hasPasskey = sysUserPaHome.hasPasskey();

				try {
					sysUserPaHome.grantPasskey();

					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", vendeeId);

					if (!((PurchaseReturnContractHome) WaiterFactory
							.getWaiter(PurchaseReturnContractHome.class)).remove(
							new Object[] { vendeeId, prcNum }, error)) {
						throw new Exception(error.value);
					}
				} finally {
					if (!hasPasskey) {
						sysUserPaHome.revokePasskey();
					}

					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", unitId);
				}
			}

			// Without a generated purchase contract nothing else refers to the RTC, so its
			// details, box rows and header are deleted; otherwise the RTC stays.
			if (!gen) {
				ns.prepare("DELETE FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM");
				ns.setString("RTC_NUM", rtcNum);
				ns.executeUpdate();
				ns.prepare("DELETE FROM RTC_BXI WHERE RTC_NUM = :RTC_NUM");
				ns.setString("RTC_NUM", rtcNum);
				ns.executeUpdate();
				ns.prepare("DELETE FROM RTC WHERE RTC_NUM = :RTC_NUM");
				ns.setString("RTC_NUM", rtcNum);
				ns.executeUpdate();
			}

			// A linked downstream purchase contract found through END_RTC_NUM is detached, not
			// removed.
			if (endRtcNum != null) {
				PurchaseReturnContractHome purchaseHome = (PurchaseReturnContractHome) WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				Object purchaseKey = purchaseHome.getKeyByInnerId(endRtcNum);
				if (!purchaseHome.detach(purchaseKey, error)) {
					throw new Exception(error.value);
				}
			}
			Object[] arguments = new Object[2];
			arguments[0] = WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE");
			arguments[1] = srcNum;
			SysAuditHome auditHome = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
			auditHome.audit(null, "SALES_RETURN_CONTRACT_DELETE",
					arguments);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
		}

		TxUnit.setRollback();

		return false;
	}
}
