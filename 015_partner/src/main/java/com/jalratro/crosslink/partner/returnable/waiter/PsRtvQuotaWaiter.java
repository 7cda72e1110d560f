/*
 * Keeps one balance row per VENDER_ID, VENDEE_ID and PSA_CTLR in RTV_QTA, and looks up the rate
 * used to build it. getByVendee and getByVender first read PSA_CTLR and then choose a rate by
 * priority. calculate rebuilds the RTV_QTA and USED_VAL totals from document tables over a date
 * range. accumulate, consume and freeze add a delta to a single column, inserting a zero-filled
 * row when none exists; freeze also records the amount per document in RTV_QTA_PG, which defreeze
 * subtracts back and deletes. Every method uses TxUnit's connection and returns false with
 * errorMsg filled on failure; each writing method also calls TxUnit.setRollback.
 */
package com.jalratro.crosslink.partner.returnable.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtvQuotaHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class PsRtvQuotaWaiter implements PsRtvQuotaHome {

	/**
	 * Loaded from a bundle named after this package plus ".Res"; the code here reads only the
	 * MSG_DEFICIENT_RTV_QTA message from it.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(PsRtvQuotaWaiter.class
			.getPackage().getName() + ".Res");

	/**
	 * Resolves one rate for a vendee of the given vender in two queries. PSA_CTLR comes from the
	 * VENDEE row, with the vender as OWNER_ID, and then scopes the rate query.
	 */
	@Override
	public boolean getByVendee(BigDecimal vendeeId, BigDecimal venderId, String scType,
			BigDecimal prodClsId, VariantHolder<BigDecimal> rate, VariantHolder<String> errorMsg) {
		try {
			NamedStatement nSt = new NamedStatement(TxUnit.getConnection());

			nSt.prepare("SELECT PSA_CTLR FROM VENDEE WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :VENDER_ID");
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setBigDecimal("VENDER_ID", venderId);
			ResultSet rs = nSt.executeQuery();
			rs.next();
			String psaCtlr = rs.getString("PSA_CTLR");
			rs.close();

			// PSA is cross-joined with PROD_CLS so every class is paired with the agreement row.
			// PROD_RTR adds a class-specific rate and PSA_RTR adds an agreement rate. Both joins
			// are outer, so a row comes back whenever PSA matches the key and class, and either
			// rate may be null.
			nSt.prepare(" SELECT A.DFLT_RTNA_RATE AS DFLT_RTNA_RATE, C.RTNA_RATE AS PSA_RTNA_RATE, B.RTNA_RATE AS PROD_RTNA_RATE "
					+ " FROM (( SELECT A.DFLT_RTNA_RATE, A.VENDER_ID, A.VENDEE_ID, A.PSA_CTLR, B.PROD_CAT_ID, B.PROD_CLS_ID "
					+ " FROM PSA A, PROD_CLS B ) A LEFT OUTER JOIN PROD_RTR B ON (A.VENDER_ID = B.VENDER_ID AND A.VENDEE_ID = B.VENDEE_ID AND A.PSA_CTLR = B.PSA_CTLR AND A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN PSA_RTR C ON (A.VENDER_ID = C.VENDER_ID AND A.VENDEE_ID = C.VENDEE_ID AND A.PSA_CTLR = C.PSA_CTLR AND "
					+ " (C.PSC_TYPE = :GLOBAL_STRING_ID OR C.PSC_TYPE = :PSC_TYPE) AND "
					+ " (C.PROD_CAT_ID = :GLOBAL_STRING_ID OR A.PROD_CAT_ID = C.PROD_CAT_ID)) WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR AND A.PROD_CLS_ID = :PROD_CLS_ID");

			nSt.setBigDecimal("VENDER_ID", venderId);
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			// "*" is the wildcard for PSA_RTR. A row whose PSC_TYPE or PROD_CAT_ID is "*" matches
			// any scType or category.
			nSt.setString("GLOBAL_STRING_ID", "*");
			nSt.setString("PSA_CTLR", psaCtlr);
			nSt.setBigDecimal("PROD_CLS_ID", prodClsId);
			nSt.setString("PSC_TYPE", scType);
			rs = nSt.executeQuery();
			// Only the first result row is read, even if several PSA_RTR rows match.
			if (rs.next()) {
				BigDecimal dfltRtnaRate = rs.getBigDecimal("DFLT_RTNA_RATE");
				BigDecimal psaRtnaRate = rs.getBigDecimal("PSA_RTNA_RATE");
				BigDecimal prodRtnaRate = rs.getBigDecimal("PROD_RTNA_RATE");
				rs.close();

				// 优先级： 商品 > 协议合同 > 缺省
				if (prodRtnaRate != null) {
					// Example: PROD_RTNA_RATE null, PSA_RTNA_RATE 0.05 and DFLT_RTNA_RATE 0.03
					// give 0.05.
					rate.value = prodRtnaRate;
				} else if (psaRtnaRate != null) {
					rate.value = psaRtnaRate;
				} else {
					// If DFLT_RTNA_RATE is also null, rate.value is set to null.
					rate.value = dfltRtnaRate;
				}
				nSt.close();
				return true;
			}
			// If no PSA/PROD_CLS row matches, the rate is zero and the call still succeeds, so
			// callers cannot tell this from a configured zero rate.
			rate.value = new BigDecimal(0);
			nSt.close();
			return true;
		} catch (Exception ex) {
			// Only reads happen here, so failure fills errorMsg without marking the transaction
			// for rollback.
			ExceptionFormat.format(ex, errorMsg);
			return false;
		}

	}

	/**
	 * Same rate resolution as getByVendee, but PSA_CTLR is read from the VENDER table, with the
	 * vendee as OWNER_ID.
	 */
	@Override
	public boolean getByVender(BigDecimal venderId, BigDecimal vendeeId, String scType,
			BigDecimal prodClsId, VariantHolder<BigDecimal> rate, VariantHolder<String> errorMsg) {
		try {
			NamedStatement nSt = new NamedStatement(TxUnit.getConnection());

			nSt.prepare("SELECT PSA_CTLR FROM VENDER WHERE OWNER_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID");
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setBigDecimal("VENDER_ID", venderId);
			ResultSet rs = nSt.executeQuery();
			rs.next();
			String psaCtlr = rs.getString("PSA_CTLR");
			rs.close();

			nSt.prepare(" SELECT A.DFLT_RTNA_RATE AS DFLT_RTNA_RATE, C.RTNA_RATE AS PSA_RTNA_RATE, B.RTNA_RATE AS PROD_RTNA_RATE "
					+ " FROM (( SELECT * FROM PSA A, PROD_CLS B ) A LEFT OUTER JOIN PROD_RTR B ON (A.VENDER_ID = B.VENDER_ID AND A.VENDEE_ID = B.VENDEE_ID AND A.PSA_CTLR = B.PSA_CTLR AND A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN PSA_RTR C ON (A.VENDER_ID = C.VENDER_ID AND A.VENDEE_ID = C.VENDEE_ID AND A.PSA_CTLR = C.PSA_CTLR AND "
					+ " (C.PSC_TYPE = :GLOBAL_STRING_ID OR C.PSC_TYPE = :PSC_TYPE) AND "
					+ " (C.PROD_CAT_ID = :GLOBAL_STRING_ID OR A.PROD_CAT_ID = C.PROD_CAT_ID)) WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR AND A.PROD_CLS_ID = :PROD_CLS_ID");

			nSt.setBigDecimal("VENDER_ID", venderId);
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setString("GLOBAL_STRING_ID", "*");
			nSt.setString("PSA_CTLR", psaCtlr);
			nSt.setBigDecimal("PROD_CLS_ID", prodClsId);
			nSt.setString("PSC_TYPE", scType);
			rs = nSt.executeQuery();
			if (rs.next()) {
				BigDecimal dfltRtnaRate = rs.getBigDecimal("DFLT_RTNA_RATE");
				BigDecimal psaRtnaRate = rs.getBigDecimal("PSA_RTNA_RATE");
				BigDecimal prodRtnaRate = rs.getBigDecimal("PROD_RTNA_RATE");
				rs.close();

				// 优先级： 商品 > 协议合同 > 缺省
				if (prodRtnaRate != null) {
					rate.value = prodRtnaRate;
				} else if (psaRtnaRate != null) {
					rate.value = psaRtnaRate;
				} else {
					rate.value = dfltRtnaRate;
				}
				nSt.close();
				return true;
			}
			// Matches getByVendee: a missing PSA/PROD_CLS row yields zero and true.
			rate.value = BigDecimal.ZERO;
			nSt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMsg);
			return false;
		}
	}

	/**
	 * param must hold FROM_DATE and TO_DATE as java.util.Date and CALC_RTV_QTA and CALC_USED_VAL
	 * as Boolean. A missing flag fails on unboxing and the call returns false. PROD_CLS_LIST is
	 * optional.
	 */
	@Override
	public boolean calculate(BigDecimal venderId, BigDecimal vendeeId, String psaCtlr,
			HashMap<String, Object> param, VariantHolder<String> errorMsg) {
		try {
			Date fromDate = (Date) param.get("FROM_DATE");
			Date toDate = (Date) param.get("TO_DATE");
			Boolean calcRtvQta = (Boolean) param.get("CALC_RTV_QTA");
			Boolean calcUsedVal = (Boolean) param.get("CALC_USED_VAL");
			BigDecimal[] prodClsList = (BigDecimal[]) param.get("PROD_CLS_LIST");
			// With both flags false the database is never touched.
			if (!calcRtvQta && !calcUsedVal) {
				return true;
			}

			NamedStatement nSt = new NamedStatement(TxUnit.getConnection());

			// Both sums share this filter: header dates inclusive on both ends, plus the vendee
			// and vender.
			String where = "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID ";
			// The class IDs are inlined as literals. For example, [3, 7] appends "AND
			// C.PROD_CLS_ID IN (3,7) ". A null or empty list adds no class filter.
			if (prodClsList != null && prodClsList.length > 0) {
				String idList = "";
				for (int i = 0; i < prodClsList.length; i++) {
					if (i > 0) {
						idList += ",";
					}
					idList += prodClsList[i];
				}
				where += "AND C.PROD_CLS_ID IN (" + idList + ") ";
			}

			// 累计额度
			BigDecimal ttlRtvQta = BigDecimal.ZERO;
			BigDecimal ttlUsedVal = BigDecimal.ZERO;
			// The granted total sums RCV_VAL, or DELIV_VAL when psaCtlr is "R". The used total
			// below picks the opposite column.
			if (calcRtvQta) {
				String amtFld = "RCV_VAL";
				if (psaCtlr != null && psaCtlr.equals("R")) {
					amtFld = "DELIV_VAL";
				}
				// The inner query groups PSC_DTL lines by vender, vendee, class and line rate,
				// summing both value columns. The outer query multiplies the chosen column by the
				// PROD_RTR rate where a row with the same PSA_CTLR and class and INST_CTRL 'T'
				// exists, otherwise by the line's own rate. Example: RCV_VAL 1000 at line rate
				// 0.05 gives 50, or 100 if PROD_RTR holds 0.1.
				nSt.prepare("SELECT SUM(" + "A" + "." + amtFld
						+ " * $IIF$(B.RTNA_RATE IS NULL, A.RTNA_RATE, B.RTNA_RATE)) AS TTL_RTV_QTA "
						+"FROM (SELECT B.VENDER_ID, B.VENDEE_ID, C.PROD_CLS_ID, A.RTNA_RATE, SUM(A.DELIV_VAL) AS DELIV_VAL, SUM(A.RCV_VAL) AS RCV_VAL "
						+ "FROM (((PSC_DTL A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
						+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
						+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
						+ where + "GROUP BY B.VENDER_ID, B.VENDEE_ID, C.PROD_CLS_ID, A.RTNA_RATE"
						+ ") A LEFT OUTER JOIN PROD_RTR B ON (A.VENDER_ID = B.VENDER_ID AND A.VENDEE_ID = B.VENDEE_ID AND B.PSA_CTLR = :PSA_CTLR"
						+ " AND A.PROD_CLS_ID = B.PROD_CLS_ID AND B.INST_CTRL = '" + "T"
						+ "')");
				nSt.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
				nSt.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
				nSt.setBigDecimal("VENDEE_ID", vendeeId);
				nSt.setBigDecimal("VENDER_ID", venderId);
				nSt.setString("PSA_CTLR", psaCtlr);
				RecordSet rs = new RecordSet();
				RecordSetHelper.loadFromResultSet(nSt.executeQuery(), rs);
				// The aggregate query yields a single row, read as record 0.
				ttlRtvQta = rs.getRecord(0).getField("TTL_RTV_QTA").getNumber();
			}
			// Only RTC_DTL lines whose RTC header has RTNA_INVD 'T' count as used. PSA_CTLR is not
			// bound because this query does not reference it.
			if (calcUsedVal) {
				String amtFld = "DELIV_VAL";
				if (psaCtlr != null && psaCtlr.equals("R")) {
					amtFld = "RCV_VAL";
				}
				nSt.prepare("SELECT SUM(" + "A" + "." + amtFld
						+ ") AS TTL_USED_VAL " + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
						+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
						+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " + where
						+ "AND B.RTNA_INVD = :RTNA_INVD");
				nSt.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
				nSt.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
				nSt.setBigDecimal("VENDEE_ID", vendeeId);
				nSt.setBigDecimal("VENDER_ID", venderId);
				nSt.setString("RTNA_INVD", "T");
				RecordSet rs = new RecordSet();
				RecordSetHelper.loadFromResultSet(nSt.executeQuery(), rs);
				ttlUsedVal = rs.getRecord(0).getField("TTL_USED_VAL").getNumber();
			}

			// 更新累计额度
			nSt.prepare("UPDATE RTV_QTA SET "
					+ (calcRtvQta ? "RTV_QTA = :RTV_QTA" : "")
					+ (calcRtvQta && calcUsedVal ? ", " : "")
					+ (calcUsedVal ? ("USED_VAL = :USED_VAL") : "")
					+ " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR ");
			// The UPDATE sets only the requested columns. With only calcUsedVal it reads "SET
			// USED_VAL = :USED_VAL"; with both flags it sets both, separated by a comma.
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setBigDecimal("VENDER_ID", venderId);
			nSt.setString("PSA_CTLR", psaCtlr);
			if (calcRtvQta) {
				nSt.setBigDecimal("RTV_QTA", ttlRtvQta);
			}
			if (calcUsedVal) {
				nSt.setBigDecimal("USED_VAL", ttlUsedVal);
			}
			// If the update does not touch exactly one row, a new row is inserted. A total that
			// was not requested is written as zero, since it still holds its initial
			// BigDecimal.ZERO.
			if (nSt.executeUpdate() != 1) {
				nSt.prepare("INSERT INTO RTV_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, RTV_QTA, ADJ_QTA, USED_VAL, FRZ_VAL) VALUES ("
						+ ":VENDER_ID, :VENDEE_ID, :PSA_CTLR, :RTV_QTA, :ADJ_QTA, :USED_VAL, :FRZ_VAL)");
				nSt.setBigDecimal("VENDEE_ID", vendeeId);
				nSt.setBigDecimal("VENDER_ID", venderId);
				nSt.setString("PSA_CTLR", psaCtlr);
				nSt.setBigDecimal("RTV_QTA", ttlRtvQta);
				nSt.setBigDecimal("ADJ_QTA", BigDecimal.ZERO);
				nSt.setBigDecimal("USED_VAL", ttlUsedVal);
				nSt.setBigDecimal("FRZ_VAL", BigDecimal.ZERO);
				nSt.executeUpdate();
			}

			nSt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMsg);
			// Any failure, including a failed insert, marks the surrounding transaction for
			// rollback before returning false.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Adds to RTV_QTA only when the system parameter allows it; otherwise it succeeds without
	 * writing.
	 */
	@Override
	public boolean accumulate(BigDecimal venderId, BigDecimal vendeeId, String psaCtlr,
			BigDecimal rtvQta, VariantHolder<String> errorMsg) {
		try {
			// 精确到2位小数
			BigDecimal newRtvQta = rtvQta.setScale(2, BigDecimal.ROUND_HALF_UP);

			SysParameterHome sysParaWtr = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			// Rounding happens before this check, so a null rtvQta fails even when the parameter
			// is off.
			boolean rtvQtaGrantedInstantly = BoolStr
					.getBoolean(sysParaWtr.getValue("RETURNABLE_QUOTA_GRANTED_INSTANTLY"));
			if (!rtvQtaGrantedInstantly) {
				return true;
			}

			NamedStatement nSt = new NamedStatement(TxUnit.getConnection());
			// The increment is done in SQL, so the stored value stays the running sum. A negative
			// rtvQta lowers it.
			nSt.prepare("UPDATE RTV_QTA SET RTV_QTA = RTV_QTA + :RTV_QTA WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR");
			nSt.setBigDecimal("VENDER_ID", venderId);
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setBigDecimal("RTV_QTA", newRtvQta);
			nSt.setString("PSA_CTLR", psaCtlr);
			// No existing row means the amount becomes the starting RTV_QTA, with the other three
			// columns zero.
			if (nSt.executeUpdate() == 0) {
				nSt.prepare("INSERT INTO RTV_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, RTV_QTA, ADJ_QTA, USED_VAL, FRZ_VAL) VALUES ("
						+ ":VENDER_ID, :VENDEE_ID, :PSA_CTLR, :RTV_QTA, 0, 0, 0)");
				nSt.setBigDecimal("VENDER_ID", venderId);
				nSt.setBigDecimal("VENDEE_ID", vendeeId);
				nSt.setString("PSA_CTLR", psaCtlr);
				nSt.setBigDecimal("RTV_QTA", newRtvQta);
				nSt.executeUpdate();
			}
			nSt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Adds to USED_VAL, creating the row if needed, and then rejects the change if the balance
	 * goes below zero.
	 */
	@Override
	public boolean consume(BigDecimal venderId, BigDecimal vendeeId, String psaCtlr,
			BigDecimal usedVal, VariantHolder<String> errorMsg) {
		try {
			// 精确到2位小数
			BigDecimal newUsedVal = usedVal.setScale(2, BigDecimal.ROUND_HALF_UP);

			NamedStatement nSt = new NamedStatement(TxUnit.getConnection());

			// 消耗已使用金额
			nSt.prepare("UPDATE RTV_QTA SET USED_VAL = USED_VAL + :USED_VAL WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR");
			nSt.setBigDecimal("VENDER_ID", venderId);
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setString("PSA_CTLR", psaCtlr);
			nSt.setBigDecimal("USED_VAL", newUsedVal);
			// A row created here starts with RTV_QTA 0, so any positive amount makes the balance
			// negative and fails the check below.
			if (nSt.executeUpdate() == 0) {
				nSt.prepare("INSERT INTO RTV_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, RTV_QTA, ADJ_QTA, USED_VAL, FRZ_VAL) VALUES ("
						+ ":VENDER_ID, :VENDEE_ID, :PSA_CTLR, 0, 0, :USED_VAL, 0)");
				nSt.setBigDecimal("VENDER_ID", venderId);
				nSt.setBigDecimal("VENDEE_ID", vendeeId);
				nSt.setString("PSA_CTLR", psaCtlr);
				nSt.setBigDecimal("USED_VAL", newUsedVal);
				nSt.executeUpdate();
			}

			// 退货额度余额不足
			if (newUsedVal.compareTo(BigDecimal.ZERO) > 0) {
				// The no-op UPDATE works as a conditional test: it touches the row only when
				// RTV_QTA + ADJ_QTA - USED_VAL - FRZ_VAL is negative after the increment. Example:
				// 100 + 0 - (90 + 10) - 5 = -5, so it throws. The catch then calls setRollback.
				// Zero or negative amounts skip the test.
				nSt.prepare("UPDATE RTV_QTA SET USED_VAL = USED_VAL"
						+ " WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"
						+ " AND (RTV_QTA + ADJ_QTA - USED_VAL - FRZ_VAL < 0)");
				nSt.setBigDecimal("VENDER_ID", venderId);
				nSt.setBigDecimal("VENDEE_ID", vendeeId);
				nSt.setString("PSA_CTLR", psaCtlr);
				if (nSt.executeUpdate() == 1) {
					throw new Exception(bundle.getString("MSG_DEFICIENT_RTV_QTA"));
				}
			}

			nSt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reserves frzVal against the balance and records the same amount for the document in
	 * RTV_QTA_PG, so defreeze can release it later.
	 */
	@Override
	public boolean freeze(BigDecimal venderId, BigDecimal vendeeId, String psaCtlr, String docType,
			BigDecimal docUnitId, String docNum, BigDecimal frzVal, VariantHolder<String> errorMsg) {
		try {
			// 精确到2位小数
			frzVal = frzVal.setScale(2, BigDecimal.ROUND_HALF_UP);

			NamedStatement nSt = new NamedStatement(TxUnit.getConnection());

			// 冻结额度
			nSt.prepare("UPDATE RTV_QTA SET FRZ_VAL = FRZ_VAL + :FRZ_VAL WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR");
			nSt.setBigDecimal("VENDER_ID", venderId);
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setString("PSA_CTLR", psaCtlr);
			nSt.setBigDecimal("FRZ_VAL", frzVal);
			if (nSt.executeUpdate() == 0) {
				nSt.prepare("INSERT INTO RTV_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, RTV_QTA, ADJ_QTA, USED_VAL, FRZ_VAL) VALUES ("
						+ ":VENDER_ID, :VENDEE_ID, :PSA_CTLR, 0, 0, 0, :FRZ_VAL)");
				nSt.setBigDecimal("VENDER_ID", venderId);
				nSt.setBigDecimal("VENDEE_ID", vendeeId);
				nSt.setString("PSA_CTLR", psaCtlr);
				nSt.setBigDecimal("FRZ_VAL", frzVal);
				nSt.executeUpdate();
			}

			// 退货额度余额不足
			nSt.prepare("UPDATE RTV_QTA SET FRZ_VAL = FRZ_VAL"
					+ " WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"
					+ " AND (RTV_QTA + ADJ_QTA - USED_VAL - FRZ_VAL < 0)");
			nSt.setBigDecimal("VENDER_ID", venderId);
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setString("PSA_CTLR", psaCtlr);
			// The && short-circuits, so for a non-positive frzVal the check statement is never
			// executed.
			if (frzVal.compareTo(BigDecimal.ZERO) > 0 && nSt.executeUpdate() == 1) {
				throw new Exception(bundle.getString("MSG_DEFICIENT_RTV_QTA"));
			}

			// 关联单据
			nSt.prepare("UPDATE RTV_QTA_PG SET FRZ_VAL = FRZ_VAL + :FRZ_VAL WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
			nSt.setBigDecimal("VENDER_ID", venderId);
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setString("PSA_CTLR", psaCtlr);
			nSt.setString("DOC_TYPE", docType);
			nSt.setBigDecimal("DOC_UNIT_ID", docUnitId);
			nSt.setString("DOC_NUM", docNum);
			nSt.setBigDecimal("FRZ_VAL", frzVal);
			if (nSt.executeUpdate() == 0) {
				nSt.prepare("INSERT INTO RTV_QTA_PG (VENDER_ID, VENDEE_ID, PSA_CTLR, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, FRZ_VAL) VALUES ("
						+ ":VENDER_ID, :VENDEE_ID, :PSA_CTLR, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :FRZ_VAL)");
				nSt.setBigDecimal("VENDER_ID", venderId);
				nSt.setBigDecimal("VENDEE_ID", vendeeId);
				nSt.setString("PSA_CTLR", psaCtlr);
				nSt.setString("DOC_TYPE", docType);
				nSt.setBigDecimal("DOC_UNIT_ID", docUnitId);
				nSt.setString("DOC_NUM", docNum);
				nSt.setBigDecimal("FRZ_VAL", frzVal);
				nSt.executeUpdate();
			}

			nSt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Releases whatever amount freeze recorded for the document. If no row exists, nothing is
	 * subtracted, the delete touches nothing, and the result is true.
	 */
	@Override
	public boolean defreeze(BigDecimal venderId, BigDecimal vendeeId, String psaCtlr,
			String docType, BigDecimal docUnitId, String docNum, VariantHolder<String> errorMsg) {
		try {
			NamedStatement nSt = new NamedStatement(TxUnit.getConnection());

			nSt.prepare("SELECT FRZ_VAL FROM RTV_QTA_PG WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
			nSt.setBigDecimal("VENDER_ID", venderId);
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setString("PSA_CTLR", psaCtlr);
			nSt.setString("DOC_TYPE", docType);
			nSt.setBigDecimal("DOC_UNIT_ID", docUnitId);
			nSt.setString("DOC_NUM", docNum);
			RecordSet rs = new RecordSet();
			RecordSetHelper.loadFromResultSet(nSt.executeQuery(), rs);

			// 解冻额度
			nSt.prepare("UPDATE RTV_QTA SET FRZ_VAL = FRZ_VAL - :FRZ_VAL WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR");
			nSt.setBigDecimal("VENDER_ID", venderId);
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setString("PSA_CTLR", psaCtlr);

			BigDecimal amount = BigDecimal.ZERO;
			for (int i = 0; i < rs.recordCount(); i++) {
				amount = rs.getRecord(i).getField("FRZ_VAL").getNumber();
				// Rounded again to 2 places before subtracting, matching the scale freeze used.
				amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
				nSt.setBigDecimal("FRZ_VAL", amount);
				nSt.executeUpdate();
			}

			// 删除单据关联
			nSt.prepare("DELETE FROM RTV_QTA_PG WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
			nSt.setBigDecimal("VENDER_ID", venderId);
			nSt.setBigDecimal("VENDEE_ID", vendeeId);
			nSt.setString("PSA_CTLR", psaCtlr);
			nSt.setString("DOC_TYPE", docType);
			nSt.setBigDecimal("DOC_UNIT_ID", docUnitId);
			nSt.setString("DOC_NUM", docNum);
			nSt.executeUpdate();

			nSt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}

}
