/*
 * Expires customer points by turning, for each owner and unit hierarchy pair, every customer's
 * points that exceed what was earned since a cutoff date into batch point adjustment bills. purge
 * picks the pairs, reads that owner's parameters, runs one customer query, and groups the ordered
 * rows so each group is added, confirmed, checked and executed as one bill. The session OWNER_ID
 * and USER_ID topics are overwritten during the work and restored in finally blocks.
 */
package com.jalratro.crosslink.customer.point.waiter;

import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import com.jalratro.crosslink.customer.point.homeintf.PointPurgeHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 顾客积分自动清理器(PointPurge)Home实现
 *
 */
public class PointPurgeWaiter implements PointPurgeHome {
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(PointPurgeWaiter.class.getPackage().getName() + ".Res");

	/**
	 * parameters must be a HashMap with a Boolean GLOBAL entry and optional UNIT_HIER_ID and
	 * CUST_NUM strings; any exception, including a missing GLOBAL entry failing to unbox, ends in
	 * the catch block with a false result.
	 */
	public boolean purge(Object parameters, VariantHolder<String> message) {
		try {
			HashMap parameterMap = (HashMap) parameters;
			boolean global = ((Boolean) parameterMap.get("GLOBAL"))
					.booleanValue();
			String unitHierId = ((String) parameterMap.get("UNIT_HIER_ID"));
			// An empty hierarchy id counts as none, so the query matches rows whose UNIT_HIER_ID
			// is NULL.
			if (unitHierId != null && unitHierId.length() == 0)
				unitHierId = null;
			String custNum = ((String) parameterMap.get("CUST_NUM"));
			StringBuffer customer = new StringBuffer();
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			BigDecimal[] custOwnerIds = new BigDecimal[0];
			String[] unitHierIds = new String[0];
			// Global mode takes every distinct OWNER_ID and UNIT_HIER_ID pair from CUST into two
			// index-aligned arrays; CUST_NUM is not applied here, since customer stays empty.
			if (global) {
				statement
						.prepare("SELECT DISTINCT OWNER_ID, UNIT_HIER_ID FROM CUST");
				ResultSet rs = statement.executeQuery();
				ArrayList ownerIdList = new ArrayList();
				ArrayList unitHierIdList = new ArrayList();
				while (rs.next()) {
					ownerIdList.add(rs.getBigDecimal("OWNER_ID"));
					unitHierIdList.add(rs.getString("UNIT_HIER_ID"));
				}
				rs.close();
				custOwnerIds = 
						(BigDecimal[]) ownerIdList.toArray(new BigDecimal[0]);
				unitHierIds = (String[]) unitHierIdList
						.toArray(new String[0]);
			} else {
				// Non-global mode uses only the session's OWNER_ID, or Global.UNKNOWN_ID when it
				// is unset.
				BigDecimal custOwnerId = 
					(BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
				if (custOwnerId == null)
					custOwnerId = 
						Global.UNKNOWN_ID;
				// With a hierarchy given, its root UNIT_ID must equal the current owner, otherwise
				// the purge is refused.
				if (unitHierId != null) {
					SysUnitHierarchyHome sysUnitHierarchyHome = 
						WaiterFactory
							.getWaiter(SysUnitHierarchyHome.class);
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					if (!sysUnitHierarchyHome.getRoot(unitHierId, result,
							message))
						throw new Exception(message.value);
					 BigDecimal unitId = 
						((RecordSet) result.value).getRecord(0).getField(
								"UNIT_ID").getNumber();
					if (unitId.compareTo(custOwnerId) != 0) {
						throw new Exception(messages
								.getString("MSG_POINT_IN_HIERARCHY_CAN_ONLY_BE_PURGED_BY_HQ"));
					} else
						custOwnerId = unitId;
				}

				// CUST_NUM is a semicolon-separated list of number prefixes; "A1; B2" yields AND
				// (1 = 2 OR B.PRSNL_NUM LIKE 'A1%' OR B.PRSNL_NUM LIKE 'B2%'), where 1 = 2 lets
				// every prefix start with OR, and blank items are skipped.
				if (custNum != null && custNum.trim().length() > 0) {
					customer.append("AND (1 = 2");
					String[] custNumArray = custNum.split(";");
					for (int i = 0, count = custNumArray.length; i < count; 
						i++) {
						String custNumItem = custNumArray[i].trim();
						if (custNumItem.length() > 0) {
							// 转义单引号,防止拼接进SQL字面量时被注入
							customer.append(" OR B.PRSNL_NUM LIKE '"
									+ custNumItem.replace("'", "''") + "%'");
						}
					}
					customer.append(") ");
				}

				custOwnerIds = new BigDecimal[] { custOwnerId };
				unitHierIds = new String[] { unitHierId };
			}

			SysInformationHome sysInformationHome = 
			  WaiterFactory
						.getWaiter(SysInformationHome.class);
			Date currDate = sysInformationHome.date();

			SysParameterHome sysParameterHome = 
				WaiterFactory
						.getWaiter(SysParameterHome.class);
			boolean attached = false;
			// Original topics are saved so both finally blocks can restore them.
			BigDecimal origOwnerId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			BigDecimal origSessionSaId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID");
			try {
			// A session without a user gets Global.SA_ID as USER_ID for the calls below.
			if (origSessionSaId == null)
				WaiterFactory.getSession().getContext().registerTopic(
						"USER_ID", Global.SA_ID);
			SysUserPaHome sysUserPaHome = 
				WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The POINT_PURGE permission check runs only when the session already had an OWNER_ID.
			if (origOwnerId != null) 
				if (!sysUserPaHome.validate(null, "POINT_PURGE", 
						Global.UNKNOWN_ID, message))
					throw new Exception(message.value);

			int i;
			String validPeriod;
			String custPntFmt;
			Date fscalDate;
			boolean super_;
			boolean skipCheck;
			BatchPointAdjustmentBillHome bpb = WaiterFactory
							.getWaiter(BatchPointAdjustmentBillHome.class);
			VariantHolder result = new VariantHolder();
			RecordSet bpb_h = null;
			RecordSet bpb_components = null;
			BigDecimal custId, pntEnc;
			String varReason;
			String varOwnerId = "#", origUser = "#";
			BigDecimal custOwnerIdTemp = Global.UNKNOWN_ID;

			// Each pair's owner is registered as OWNER_ID before its parameters are read.
			for (i = 0; i < custOwnerIds.length; ++i) {
				BigDecimal custOwnerId = custOwnerIds[i];
				unitHierId = unitHierIds[i];
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", custOwnerId);
				validPeriod = sysParameterHome.getValue("POINT_VALID_PERIOD")
						.trim();
				// A blank POINT_VALID_PERIOD skips the owner, so none of its points expire.
				if (validPeriod.length() == 0)
					continue;
				// Cutoff date from the current date and the period; PA_TX rows dated on or after
				// it count as still active.
				fscalDate = DateUtilities.skip(currDate, validPeriod, false);
				// With EXPIRED_POINT_BENEFICIARY equal to REG_UNIT in any case, REG_UNIT_ID, or
				// OWNER_ID when null, becomes the beneficiary unit used for grouping; otherwise
				// OWNER_ID is.
				super_ = sysParameterHome.getValue(
						"EXPIRED_POINT_BENEFICIARY").toUpperCase().equals(
						"REG_UNIT");
				// True selects per-brand balances from CUST_BRAND and splits bills by brand too.
				skipCheck = BoolStr.getBoolean(sysParameterHome.getValue(
						"CUSTOMER_BRAND_CONTROL"));
				if (skipCheck == false) {
					// Expired amount is PNT_AVL minus PNT_PS summed since the cutoff, a null sum
					// counting as 0: PNT_AVL 500 with 320 earned since gives PNT_ENC 180. Only
					// positive results are kept, and the ORDER BY keeps each group's rows
					// contiguous for the loop below.
					custPntFmt = "(A.PNT_AVL - $IIF$(C.PNT_ACT IS NULL, 0, C.PNT_ACT)) AS PNT_ENC ";
					statement
							.prepare("SELECT A.UNIT_HIER_ID, A.CUST_ID, " + 
									(super_ ? "$IIF$(A.REG_UNIT_ID IS NULL, " +
											"A.OWNER_ID, A.REG_UNIT_ID)" : "A.OWNER_ID")
									+ 
									" AS REG_UNIT_ID, "
									+ custPntFmt
									+ 
									"FROM $@ACCESS@(($CUST A INNER JOIN SYS_PRSNL_OWNER B "
									+ 
									"ON (A.OWNER_ID = B.OWNER_ID AND A.CUST_ID = B.PRSNL_ID)$@ACCESS@)$ "
									+ 
									"LEFT OUTER JOIN "
									+ 
									"(SELECT CUST_ID, CUST_OWNER_ID, SUM(PNT_PS) AS PNT_ACT "
									+ 
									"FROM PA_TX WHERE FSCL_DATE >= :FROM_DATE " +
											"GROUP BY CUST_ID, CUST_OWNER_ID) C "
									+ 
									"ON (A.CUST_ID = C.CUST_ID AND A.OWNER_ID = C.CUST_OWNER_ID)$@ACCESS@)$ "
									
									+ 
									"WHERE A.OWNER_ID = :OWNER_ID AND A.CUST_STATUS <> '"
									+ 
									"D" + 
									"' AND "
									+ 
									(unitHierId == null ? 
									"A.UNIT_HIER_ID IS NULL AND " : 
									"A.UNIT_HIER_ID = :UNIT_HIER_ID AND ") + 
									"(A.PNT_AVL - $IIF$(C.PNT_ACT IS NULL, 0, C.PNT_ACT)) > 0 "
									+ customer.toString()
									+ 
									" ORDER BY A.UNIT_HIER_ID, "
									+ 
									(super_ ? "$IIF$(A.REG_UNIT_ID IS NULL, " +
											"A.OWNER_ID, A.REG_UNIT_ID)" : "A.OWNER_ID")
									+ ", A.CUST_ID");
				} else {
					// Same calculation per brand, ordered by hierarchy, brand, beneficiary unit
					// and customer.
					custPntFmt = "(A2.PNT_AVL - $IIF$(C.PNT_ACT IS NULL, 0, C.PNT_ACT)) AS PNT_ENC ";
					statement
							.prepare("SELECT A.UNIT_HIER_ID, A2.BRAND_ID, A.CUST_ID, " + 
									(super_ ? "$IIF$(A.REG_UNIT_ID IS NULL, " +
											"A.OWNER_ID, A.REG_UNIT_ID)" : "A.OWNER_ID")
									+ 
									" AS REG_UNIT_ID, "
									+ custPntFmt
									+ 
									"FROM $@ACCESS@((($CUST A INNER JOIN SYS_PRSNL_OWNER B "									
									+ 
									"ON (A.OWNER_ID = B.OWNER_ID AND A.CUST_ID = B.PRSNL_ID)$@ACCESS@)$ "
									+ 
									"INNER JOIN CUST_BRAND A2 "
									+ 
									"ON (A.CUST_ID = A2.CUST_ID AND A.OWNER_ID = A2.OWNER_ID)$@ACCESS@)$ "
									
									+ 
									"LEFT OUTER JOIN "
									+ 
									"(SELECT CUST_ID, CUST_OWNER_ID, BRAND_ID, SUM(PNT_PS) AS PNT_ACT "
									+ 
									"FROM PA_TX WHERE FSCL_DATE >= :FROM_DATE " +
											"GROUP BY CUST_ID, CUST_OWNER_ID, BRAND_ID) C "
									+ 
									"ON (A2.CUST_ID = C.CUST_ID AND A2.OWNER_ID = C.CUST_OWNER_ID AND A2.BRAND_ID = C.BRAND_ID)$@ACCESS@)$ "
									
									+ 
									"WHERE A.OWNER_ID = :OWNER_ID AND A.CUST_STATUS <> '"
									+ 
									"D" + 
									"' AND "
									+ 
									(unitHierId == null ? 
									"A.UNIT_HIER_ID IS NULL AND " : 
									"A.UNIT_HIER_ID = :UNIT_HIER_ID AND ") + 
									"(A2.PNT_AVL - $IIF$(C.PNT_ACT IS NULL, 0, C.PNT_ACT)) > 0 "
									+ customer.toString()
									+ 
									" ORDER BY A.UNIT_HIER_ID, A2.BRAND_ID, "
									+ 
									(super_ ? "$IIF$(A.REG_UNIT_ID IS NULL, " +
											"A.OWNER_ID, A.REG_UNIT_ID)" : "A.OWNER_ID")
									+ ", A.CUST_ID");
				}
				statement.setDate("FROM_DATE", new java.sql.Date(fscalDate.getTime()));
				statement.setBigDecimal("OWNER_ID", custOwnerId);
				if (unitHierId != null) 
					statement.setString("UNIT_HIER_ID", unitHierId);
				RecordSet custRecordSet = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						custRecordSet);
				if (custRecordSet.recordCount() != 0) {
					// 按品牌和受益单位分组,每组生成一张积分调整单
					for (int j = 0; j < custRecordSet.recordCount(); j++) {
						// A group starts at the first row or when the brand (brand mode) or
						// beneficiary unit changes; rows (brand X, unit 1), (X, 1), (Y, 1) make
						// two bills of two and one customers.
						if (j == 0
								|| (skipCheck && !custRecordSet.getRecord(j)
										.getField("BRAND_ID").getString()
										.equals(varOwnerId))
								|| (custRecordSet.getRecord(j).getField(
										"REG_UNIT_ID").getNumber().compareTo(
										custOwnerIdTemp) != 0)) {
							varOwnerId = (skipCheck ? custRecordSet.getRecord(
									j).getField("BRAND_ID").getString() : null);
							custOwnerIdTemp = custRecordSet.getRecord(j)
									.getField("REG_UNIT_ID").getNumber();
							// getStructure supplies fresh header and component sets, so each bill
							// starts empty.
							result.value = new RecordSet[] { new RecordSet(),
									new RecordSet() };
							if (!bpb.getStructure(result, message))
								throw new Exception(message.value);							
							bpb_h = ((RecordSet[]) result.value)[0];
							bpb_components = ((RecordSet[]) result.value)[1];
							Record bpb_h_rec = bpb_h.append();
							if (unitHierId != null && unitHierId.length() > 0)
								bpb_h_rec.getField("UNIT_HIER_ID")
										.setString(unitHierId);
							if (varOwnerId != null && varOwnerId.length() > 0)
								bpb_h_rec.getField("BRAND_ID").setString(
										varOwnerId);
							
							bpb_h_rec.post();
						}
						Record record2 = bpb_components.append();
						custId = custRecordSet.getRecord(j).getField("CUST_ID")
								.getNumber();
						record2.getField("CUST_ID").setNumber(custId);
						record2.getField("CUST_OWNER_ID").setNumber(
								custOwnerId);
						// Each component carries the expired amount as PNT_ENC, zero PNT_PS and
						// the loop owner as CUST_OWNER_ID.
						record2.getField("PNT_PS")
								.setNumber(BigDecimal.ZERO);
						pntEnc = custRecordSet.getRecord(j)
								.getField("PNT_ENC").getNumber();
						record2.getField("PNT_ENC").setNumber(pntEnc);
						record2.post();
						// The group ends at the last row or when the next row differs; testing the
						// last row first keeps getRecord(j + 1) in range.
						if (j == custRecordSet.recordCount() - 1
								|| (skipCheck && !custRecordSet.getRecord(
										j + 1).getField("BRAND_ID")
										.getString().equals(varOwnerId))
								|| (custRecordSet.getRecord(j + 1).getField(
										"REG_UNIT_ID").getNumber().compareTo(
										custOwnerIdTemp) != 0)) {
							VariantHolder bpbRecord = new VariantHolder();
							VariantHolder bpbKeyRecord = new VariantHolder();
							DeltaRecordSet[] result2 = new DeltaRecordSet[] {
									new DeltaRecordSet(),
									new DeltaRecordSet() };
							RecordSetHelper.saveToDeltaRecordSet(bpb_h,
									result2[0]);
							RecordSetHelper.saveToDeltaRecordSet(bpb_components,
									result2[1]);
							// Only a passkey granted here is revoked afterwards.
							attached = sysUserPaHome.hasPasskey();
							// PA_BOOKER.SKIP_CUST_STATUS_CHECKING is set to T for this bill; its
							// old value, kept in varReason, is put back or the entry removed
							// afterwards.
							origUser = "PA_BOOKER.SKIP_CUST_STATUS_CHECKING";
							varReason = (String) WaiterFactory
									.getEnv(origUser);
							WaiterFactory.registerEnv(origUser, "T");
							try {
								sysUserPaHome.grantPasskey();
								// The bill is created with the beneficiary unit as OWNER_ID.
								WaiterFactory
										.getSession()
										.getContext()
										.registerTopic("OWNER_ID",
												custOwnerIdTemp);
								// add returns the keys used by confirm, check and execute in that
								// order; the first false stops the chain and its message is
								// thrown.
								if (!bpb.add(null, result2, bpbRecord,
										bpbKeyRecord, message)
										|| !bpb.confirm(bpbRecord.value, null,
												message)
										|| !bpb.check(bpbRecord.value, null,
												message)
										|| !bpb.execute(bpbRecord.value, null,
												message)) {
									throw new Exception(message.value);
								}
							} finally {
								if (!attached)
									sysUserPaHome.revokePasskey();
								// Restores the session's original OWNER_ID and the running USER_ID
								// after every bill, even on failure.
								WaiterFactory.getSession().getContext()
										.registerTopic("OWNER_ID", origOwnerId);
								WaiterFactory.getSession().getContext()
										.registerTopic("USER_ID",
												origSessionSaId != null ? origSessionSaId
														: Global.SA_ID);
								if (varReason == null)
									WaiterFactory.deregisterEnv(origUser);
								else
									WaiterFactory.registerEnv(origUser,
											varReason);
							}
						}
					}
				}
			}
			} finally {
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", origOwnerId);
				WaiterFactory.getSession().getContext().registerTopic(
						"USER_ID", origSessionSaId);
			}
			statement.close();
			return true;
		} catch (Exception ex) {
			// The exception text goes into message and the transaction unit is flagged for
			// rollback.
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
