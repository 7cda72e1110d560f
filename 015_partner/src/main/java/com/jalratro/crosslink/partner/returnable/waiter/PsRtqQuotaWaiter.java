/*
 * Keeps per-partner, per-product-class return quota rows in RTQ_QTA, keyed by vender, vendee,
 * PSA_CTLR and PROD_CLS_ID. Each row holds a quota (RTQ_QTA), an adjustment (ADJ_QTA), a used
 * quantity (USED_QTY), a frozen quantity (FRZ_QTY) and an expiry date. calculate rebuilds quota
 * and used quantity from document tables over a date range, accumulate adds to the quota, and
 * consume adds to the used quantity. freeze adds to the frozen quantity and records per-document
 * detail in RTQ_QTA_PG, which defreeze later reads back, subtracts and deletes. Each method works
 * on TxUnit's connection, updates first and inserts when no row was hit, and on any exception
 * writes errorHolder, calls TxUnit.setRollback and returns false.
 */
package com.jalratro.crosslink.partner.returnable.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtqQuotaHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no instance state; every call prepares and binds its own statements on the connection from
 * TxUnit.
 */
public class PsRtqQuotaWaiter implements PsRtqQuotaHome {

	/**
	 * Message texts are loaded once from the bundle named Res in this class's package;
	 * MSG_DEFICIENT_RTQ_QTA is formatted with the failing product class as its single argument.
	 */
	private static final ResourceBundle resources=ResourceBundle.getBundle(
		PsRtqQuotaWaiter.class.getPackage().getName()+".Res");

	/**
	 * Overwrites quota and/or used quantity per product class from documents dated FROM_DATE to
	 * TO_DATE inclusive. The quota branch runs before the used-quantity branch, and both share the
	 * where clause and the two statement objects.
	 */
	public boolean calculate(BigDecimal venderId, BigDecimal vendeeId, String psaCtlr, HashMap<String, Object> params, VariantHolder<String> errorHolder) {
		try {
			Date fromDate=(Date)params.get("FROM_DATE");
			Date toDate=(Date)params.get("TO_DATE");
			Boolean calcRtqQuota=(Boolean)params.get("CALC_RTQ_QTA");
			Boolean calcUsedQty=(Boolean)params.get("CALC_USED_QTY");
			Date expdDate=(Date)params.get("EXPD_DATE");
			BigDecimal[] prodClsList=(BigDecimal[])params.get("PROD_CLS_LIST");

			// Both flags are unboxed, so a missing CALC_RTQ_QTA or CALC_USED_QTY raises
			// NullPointerException, and the catch turns that into a false return; when both are
			// false nothing is read or written.
			if (!calcRtqQuota && !calcUsedQty) {
				return true;
			}

			String whereClause;

			// Alias B is the document header (PSC for quota, RTC for used quantity) and C is
			// PRODUCT, so this clause fits both queries below.
			whereClause="WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID ";
			// A null or empty list means all classes; otherwise the ids are joined by their
			// decimal text, e.g. {3, 17} appends "AND C.PROD_CLS_ID IN (3,17) ".
			if (prodClsList != null && prodClsList.length > 0) {
				String prodClsIds="";

				for (int i=0; i < prodClsList.length; i++) {
					if (i > 0) {
						prodClsIds+=",";
					}
					prodClsIds+=prodClsList[i];
				}
				whereClause+="AND C.PROD_CLS_ID IN ("+prodClsIds+") ";
			}

			// statement is re-prepared for each SQL text, which discards earlier bindings, so
			// every parameter is bound again after each prepare.
			NamedStatement statement=new NamedStatement(TxUnit.getConnection());
			NamedStatement insertStatement=new NamedStatement(TxUnit.getConnection());
			int i;

			// 计算不可退货限额
			if (calcRtqQuota) {
				// The inner query sums delivered and received quantities per class and per detail
				// RTNA_RATE; the outer query multiplies each sum by the PROD_RTR rate when a
				// matching row with INST_CTRL 'T' exists, else by the detail rate. PSA_CTLR "R"
				// takes DELIV_QTY, anything else RCV_QTY. Example: class 5 with 200 delivered at
				// rate 0.1 and 50 at 0.2 gives 30, but a PROD_RTR rate of 0.05 gives 12.5.
				statement.prepare("SELECT A.PROD_CLS_ID, SUM("+        // 将可退量之和乘以可退比率即为不可退货限额
					((psaCtlr != null && psaCtlr.equals("R")) ? "A.DELIV_QTY" : "A.RCV_QTY")+" * "+
					"$IIF$(B.RTNA_RATE IS NULL, A.RTNA_RATE, B.RTNA_RATE)) AS RTQ_QTA "+ // 优先使用可退货比率设置中的可退比率
					"FROM (SELECT B.VENDER_ID, B.VENDEE_ID, C.PROD_CLS_ID, A.RTNA_RATE, "+
					"SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.RCV_QTY) AS RCV_QTY "+
					"FROM (((PSC_DTL A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "+
					"INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "+
					"INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "+
					whereClause+
					"GROUP BY B.VENDER_ID, B.VENDEE_ID, C.PROD_CLS_ID, A.RTNA_RATE "+
					") A LEFT OUTER JOIN PROD_RTR B ON (A.VENDER_ID = B.VENDER_ID AND A.VENDEE_ID = B.VENDEE_ID AND B.PSA_CTLR = :PSA_CTLR"+
					" AND A.PROD_CLS_ID = B.PROD_CLS_ID AND B.INST_CTRL = '"+"T"+"') "+ // 可退货比率设置优先级高于商品分类明细
					"GROUP BY A.PROD_CLS_ID"                                              // 按商品分类合计指定期间内的数量
					);
				statement.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
				statement.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
				statement.setBigDecimal("VENDEE_ID", vendeeId);
				statement.setBigDecimal("VENDER_ID", venderId);
				statement.setString("PSA_CTLR", psaCtlr);

				RecordSet rows=new RecordSet();

				RecordSetHelper.loadFromResultSet(statement.executeQuery(), rows);

				// Assigns rather than adds, so a recalculation replaces the earlier quota and
				// leaves ADJ_QTA, USED_QTY and FRZ_QTY untouched on existing rows.
				statement.prepare("UPDATE RTQ_QTA SET RTQ_QTA = :RTQ_QTA "+
					" WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR "+
					" AND PROD_CLS_ID = :PROD_CLS_ID "
					);
				// The fixed keys are bound once here; inside the loop only PROD_CLS_ID and RTQ_QTA
				// change.
				statement.setBigDecimal("VENDEE_ID", vendeeId);
				statement.setBigDecimal("VENDER_ID", venderId);
				statement.setString("PSA_CTLR", psaCtlr);
				insertStatement.prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, "
					+"PROD_CLS_ID, RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY, EXPD_DATE) "+
					"VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, "+
					":RTQ_QTA, :ADJ_QTA, :USED_QTY, :FRZ_QTY, :EXPD_DATE)"
					);
				insertStatement.setBigDecimal("VENDEE_ID", vendeeId);
				insertStatement.setBigDecimal("VENDER_ID", venderId);
				insertStatement.setString("PSA_CTLR", psaCtlr);
				insertStatement.setBigDecimal("ADJ_QTA", BigDecimal.ZERO);
				insertStatement.setBigDecimal("USED_QTY", BigDecimal.ZERO);
				insertStatement.setBigDecimal("FRZ_QTY", BigDecimal.ZERO);
				// EXPD_DATE reaches only rows inserted below; rows that already exist keep their
				// stored expiry.
				if (expdDate == null) {
					insertStatement.setDate("EXPD_DATE", null);
				} else {
					insertStatement.setDate("EXPD_DATE", new java.sql.Date(expdDate.getTime()));
				}

				// Any update count other than exactly one falls back to an insert. Classes missing
				// from the query result are left as they were, not reset to zero.
				for (i=0; i < rows.recordCount(); i++) {
					BigDecimal prodClsId=rows.getRecord(i).getField("PROD_CLS_ID").getNumber();
					BigDecimal qta=rows.getRecord(i).getField("RTQ_QTA").getNumber();

					statement.setBigDecimal("PROD_CLS_ID", prodClsId);
					statement.setBigDecimal("RTQ_QTA", qta);
					if (statement.executeUpdate() != 1) {
						insertStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
						insertStatement.setBigDecimal("RTQ_QTA", qta);
						insertStatement.executeUpdate();
					}
				}
			}

			// 计算已用量
			if (calcUsedQty) {
				// Sums returned quantities per class from RTC_DTL, counting only headers with
				// RTNA_INVD = 'T'. The column choice is the reverse of the quota query: "R" takes
				// RCV_QTY, anything else DELIV_QTY.
				statement.prepare("SELECT C.PROD_CLS_ID, SUM("+
					((psaCtlr != null && psaCtlr.equals("R")) ? "A.RCV_QTY" : "A.DELIV_QTY")+
					") AS USED_QTY "+
					"FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "+
					"INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "+
					"INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "+
					whereClause+
					"AND B.RTNA_INVD = :RTNA_INVD "+
					"GROUP BY C.PROD_CLS_ID" // 按商品分类合计指定期间内的退货数量
					);
				// PSA_CTLR is not bound here because this query does not reference it.
				statement.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
				statement.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
				statement.setBigDecimal("VENDEE_ID", vendeeId);
				statement.setBigDecimal("VENDER_ID", venderId);
				statement.setString("RTNA_INVD", "T");

				RecordSet rows=new RecordSet();

				RecordSetHelper.loadFromResultSet(statement.executeQuery(), rows);

				// Again assigns rather than adds, so used quantity is rebuilt from the returns in
				// the range.
				statement.prepare("UPDATE RTQ_QTA SET USED_QTY = :USED_QTY "+
					"WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID "+
					"AND PSA_CTLR = :PSA_CTLR "+
					"AND PROD_CLS_ID = :PROD_CLS_ID "
					);
				statement.setBigDecimal("VENDEE_ID", vendeeId);
				statement.setBigDecimal("VENDER_ID", venderId);
				statement.setString("PSA_CTLR", psaCtlr);
				// Rows created here get zero quota, adjustment and frozen quantity, and EXPD_DATE
				// is not in the column list.
				insertStatement.prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, "
					+"PROD_CLS_ID, RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY) "+
					"VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, "+
					":RTQ_QTA, :ADJ_QTA, :USED_QTY, :FRZ_QTY)"
					);
				insertStatement.setBigDecimal("VENDEE_ID", vendeeId);
				insertStatement.setBigDecimal("VENDER_ID", venderId);
				insertStatement.setString("PSA_CTLR", psaCtlr);
				insertStatement.setBigDecimal("RTQ_QTA", BigDecimal.ZERO);
				insertStatement.setBigDecimal("ADJ_QTA", BigDecimal.ZERO);
				insertStatement.setBigDecimal("FRZ_QTY", BigDecimal.ZERO);

				for (i=0; i < rows.recordCount(); i++) {
					BigDecimal prodClsId=rows.getRecord(i).getField("PROD_CLS_ID").getNumber();
					BigDecimal usedQty=rows.getRecord(i).getField("USED_QTY").getNumber();

					statement.setBigDecimal("PROD_CLS_ID", prodClsId);
					statement.setBigDecimal("USED_QTY", usedQty);
					if (statement.executeUpdate() != 1) {
						insertStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
						insertStatement.setBigDecimal("USED_QTY", usedQty);
						insertStatement.executeUpdate();
					}
				}
			}

			statement.close();
			insertStatement.close();

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Adds each record's QTY to the class quota, but only while the system parameter
	 * RETURNABLE_QUOTA_GRANTED_INSTANTLY reads as true. No availability check is made, so a
	 * negative QTY simply lowers the quota.
	 */
	public boolean accumulate(BigDecimal venderId, BigDecimal vendeeId, String psaCtlr, RecordSet records, VariantHolder<String> errorHolder) {
		try {
			// 1. 获取系统参数RETURNABLE_QUOTA_GRANTED_INSTANTLY
			if (!BoolStr.getBoolean(((SysParameterHome)WaiterFactory.getWaiter(
					SysParameterHome.class)).getValue("RETURNABLE_QUOTA_GRANTED_INSTANTLY"))) {
				return true; // 若为否则不做处理，直接返回执行成功
			}

			// 2. 累计不可退货限额
			NamedStatement statement=new NamedStatement(TxUnit.getConnection());
			NamedStatement insertStatement;

			// The increment is relative, so records repeating a class add up: class 7 with QTY 10
			// and 5 raises RTQ_QTA by 15.
			statement.prepare("UPDATE RTQ_QTA SET RTQ_QTA = RTQ_QTA + :RTQ_QTA"+
				" WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"+
				" AND PROD_CLS_ID = :PROD_CLS_ID");
			statement.setBigDecimal("VENDER_ID", venderId);
			statement.setBigDecimal("VENDEE_ID", vendeeId);
			statement.setString("PSA_CTLR", psaCtlr);

			insertStatement=new NamedStatement(TxUnit.getConnection());
			// A new row starts with quota equal to the rounded QTY and zero for the other amounts.
			insertStatement.prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR"
				+ ", PROD_CLS_ID, RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY)"
				+ " VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, :RTQ_QTA, 0, 0, 0)"
				);
			insertStatement.setBigDecimal("VENDER_ID", venderId);
			insertStatement.setBigDecimal("VENDEE_ID", vendeeId);
			insertStatement.setString("PSA_CTLR", psaCtlr);
			for (int i=0; i < records.recordCount(); i++) {
				Record record=records.getRecord(i);

				// QTY is rounded half-up to four places, e.g. 2.34565 becomes 2.3457, and the
				// insert below uses the same rounding.
				statement.setBigDecimal("RTQ_QTA", record.getField("QTY").getNumber()
					.setScale(4, BigDecimal.ROUND_HALF_UP));
				statement.setBigDecimal("PROD_CLS_ID",
					record.getField("PROD_CLS_ID").getNumber());
				// Zero rows updated means the class has no quota row yet, so one is inserted with
				// this amount.
				if (statement.executeUpdate() == 0) {
					insertStatement.setBigDecimal("RTQ_QTA", record.getField("QTY")
						.getNumber().setScale(4, BigDecimal.ROUND_HALF_UP));
					insertStatement.setBigDecimal("PROD_CLS_ID",
						record.getField("PROD_CLS_ID").getNumber());
					insertStatement.executeUpdate();
				}
			}

			// 3. 关闭Statement
			statement.close();
			insertStatement.close();

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Adds each record's QTY to USED_QTY, then fails the whole call as soon as a positive addition
	 * leaves a class expired or with negative availability.
	 */
	public boolean consume(BigDecimal venderId, BigDecimal vendeeId, String psaCtlr, RecordSet records, VariantHolder<String> errorHolder) {
		try {
			// 1. 获取当前时间
			Date now=((SysInformationHome)WaiterFactory.
				getWaiter(SysInformationHome.class)).now();

			// 2. 累计已用量
			NamedStatement statement=new NamedStatement(TxUnit.getConnection());
			NamedStatement insertStatement;
			NamedStatement deficientStatement;

			statement.prepare("UPDATE RTQ_QTA SET USED_QTY = USED_QTY + :USED_QTY"+
				" WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"+
				" AND PROD_CLS_ID = :PROD_CLS_ID");
			statement.setBigDecimal("VENDER_ID", venderId);
			statement.setBigDecimal("VENDEE_ID", vendeeId);
			statement.setString("PSA_CTLR", psaCtlr);

			insertStatement=new NamedStatement(TxUnit.getConnection());
			insertStatement.prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR"
				+ ", PROD_CLS_ID, RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY)"
				+ " VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, 0, 0, :USED_QTY, 0)"
				);
			insertStatement.setBigDecimal("VENDER_ID", venderId);
			insertStatement.setBigDecimal("VENDEE_ID", vendeeId);
			insertStatement.setString("PSA_CTLR", psaCtlr);

			deficientStatement=new NamedStatement(TxUnit.getConnection());
			// A no-op update whose row count signals the condition: 1 means the row has expired or
			// RTQ_QTA + ADJ_QTA - USED_QTY - FRZ_QTY is negative. Example: quota 100, adjustment
			// 10, used 95 after the addition and frozen 20 gives -5, so the call fails. A null
			// EXPD_DATE never satisfies the date test, leaving only the balance test.
			deficientStatement.prepare("UPDATE RTQ_QTA "+
				"SET USED_QTY = USED_QTY "+ // 不修改数据，仅用于检测是否满足条件
				"WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID "+
				"AND PSA_CTLR = :PSA_CTLR AND PROD_CLS_ID = :PROD_CLS_ID "+
				"AND (EXPD_DATE <= :EXPD_DATE OR (RTQ_QTA + ADJ_QTA - USED_QTY - FRZ_QTY < 0))"
				);
			deficientStatement.setBigDecimal("VENDER_ID", venderId);
			deficientStatement.setBigDecimal("VENDEE_ID", vendeeId);
			deficientStatement.setString("PSA_CTLR", psaCtlr);
			deficientStatement.setDate("EXPD_DATE", new java.sql.Date(now.getTime()));

			BigDecimal zero=BigDecimal.ZERO;
			BigDecimal qty;
			BigDecimal prodClsId;

			for (int i=0; i < records.recordCount(); i++) {
				Record record=records.getRecord(i);

				// 逐笔取得退货数量和商品分类ID
				qty=record.getField("QTY").getNumber().setScale(4, BigDecimal.ROUND_HALF_UP);
				prodClsId=record.getField("PROD_CLS_ID").getNumber();

				// 累加
				statement.setBigDecimal("USED_QTY", qty);
				statement.setBigDecimal("PROD_CLS_ID", prodClsId);
				// A newly inserted row has zero quota, so any positive quantity on it yields a
				// negative balance and the check below fails: 0 + 0 - qty - 0 < 0.
				if (statement.executeUpdate() == 0) {
					insertStatement.setBigDecimal("USED_QTY", qty);
					insertStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
					insertStatement.executeUpdate();
				}

				// 若qty为正则累计后满足可用不可退货限额可能为负，抛出异常“可用不可退货限额不足”
				if (qty.compareTo(zero) > 0) {
					deficientStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
					if (deficientStatement.executeUpdate() == 1) {
						// The message is given the raw product class id; freeze passes the class
						// code instead.
						throw new Exception(MessageFormat.format(
							resources.getString("MSG_DEFICIENT_RTQ_QTA"),
							prodClsId));
					}
				}
			}

			// 3. 关闭Statement
			statement.close();
			insertStatement.close();
			deficientStatement.close();

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Works like consume but on FRZ_QTY, and also records the frozen amount per document (docType,
	 * docUnitId, docNum) and class in RTQ_QTA_PG so that defreeze can reverse exactly what this
	 * document froze.
	 */
	public boolean freeze(BigDecimal venderId, BigDecimal vendeeId,
			String psaCtlr, String docType, BigDecimal docUnitId, String docNum,
			RecordSet records, VariantHolder<String> errorHolder) {
		try {
			// 1. 获取当前时间
			Date now=((SysInformationHome)WaiterFactory.
				getWaiter(SysInformationHome.class)).now();

			// 2. 冻结可用不可退货限额
			NamedStatement statement=new NamedStatement(TxUnit.getConnection());
			NamedStatement insertStatement;
			NamedStatement deficientStatement;
			NamedStatement pgStatement;
			NamedStatement pgInsertStatement;

			statement.prepare("UPDATE RTQ_QTA SET FRZ_QTY = FRZ_QTY + :FRZ_QTY"+
				" WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"+
				" AND PROD_CLS_ID = :PROD_CLS_ID");
			statement.setBigDecimal("VENDER_ID", venderId);
			statement.setBigDecimal("VENDEE_ID", vendeeId);
			statement.setString("PSA_CTLR", psaCtlr);

			insertStatement=new NamedStatement(TxUnit.getConnection());
			insertStatement.prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR"
				+ ", PROD_CLS_ID, RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY)"
				+ " VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, 0, 0, 0, :FRZ_QTY)"
				);
			insertStatement.setBigDecimal("VENDER_ID", venderId);
			insertStatement.setBigDecimal("VENDEE_ID", vendeeId);
			insertStatement.setString("PSA_CTLR", psaCtlr);

			deficientStatement=new NamedStatement(TxUnit.getConnection());
			deficientStatement.prepare("UPDATE RTQ_QTA "+
				"SET FRZ_QTY = FRZ_QTY "+ // 不修改数据，仅用于检测是否满足条件
				"WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID "+
				"AND PSA_CTLR = :PSA_CTLR AND PROD_CLS_ID = :PROD_CLS_ID "+
				"AND (EXPD_DATE <= :EXPD_DATE OR (RTQ_QTA + ADJ_QTA - USED_QTY - FRZ_QTY < 0))"
				);
			deficientStatement.setBigDecimal("VENDER_ID", venderId);
			deficientStatement.setBigDecimal("VENDEE_ID", vendeeId);
			deficientStatement.setString("PSA_CTLR", psaCtlr);
			deficientStatement.setDate("EXPD_DATE", new java.sql.Date(now.getTime()));

			// The detail row is located by the document keys as well as the partner and class
			// keys.
			pgStatement=new NamedStatement(TxUnit.getConnection());
			pgStatement.prepare("UPDATE RTQ_QTA_PG SET FRZ_QTY = FRZ_QTY + :FRZ_QTY"+
				" WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"+
				" AND PROD_CLS_ID = :PROD_CLS_ID"+
				" AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM"); // 按退货单信息定位
			pgStatement.setBigDecimal("VENDER_ID", venderId);
			pgStatement.setBigDecimal("VENDEE_ID", vendeeId);
			pgStatement.setString("PSA_CTLR", psaCtlr);
			pgStatement.setString("DOC_TYPE", docType);
			pgStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
			pgStatement.setString("DOC_NUM", docNum);

			pgInsertStatement=new NamedStatement(TxUnit.getConnection());
			pgInsertStatement.prepare("INSERT INTO RTQ_QTA_PG (VENDER_ID, VENDEE_ID, "
				+"PSA_CTLR, PROD_CLS_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, FRZ_QTY)"
				+ " VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR"
				+ ", :PROD_CLS_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :FRZ_QTY)" // 增加冻结明细
				);
			pgInsertStatement.setBigDecimal("VENDER_ID", venderId);
			pgInsertStatement.setBigDecimal("VENDEE_ID", vendeeId);
			pgInsertStatement.setString("PSA_CTLR", psaCtlr);
			pgInsertStatement.setString("DOC_TYPE", docType);
			pgInsertStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
			pgInsertStatement.setString("DOC_NUM", docNum);

			BigDecimal zero=BigDecimal.ZERO;
			BigDecimal qty;
			BigDecimal prodClsId;

			for (int i=0; i < records.recordCount(); i++) {
				Record record=records.getRecord(i);

				// 逐笔取得退货数量和商品分类ID
				qty=record.getField("QTY").getNumber().setScale(4, BigDecimal.ROUND_HALF_UP);
				prodClsId=record.getField("PROD_CLS_ID").getNumber();

				// 累加
				statement.setBigDecimal("FRZ_QTY", qty);
				statement.setBigDecimal("PROD_CLS_ID", prodClsId);
				if (statement.executeUpdate() == 0) {
					insertStatement.setBigDecimal("FRZ_QTY", qty);
					insertStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
					insertStatement.executeUpdate();
				}

				// 若qty为正则累计后满足可用不可退货限额可能为负，抛出异常“可用不可退货限额不足”
				if (qty.compareTo(zero) > 0) {
					deficientStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
					if (deficientStatement.executeUpdate() == 1) {
						// The message names the class by the code returned from
						// ProductClassHome.getCode rather than by its id.
						throw new Exception(MessageFormat.format(
							resources.getString("MSG_DEFICIENT_RTQ_QTA"),
							((ProductClassHome)WaiterFactory.getWaiter(
								ProductClassHome.class)).getCode(prodClsId)));
					}
				}

				// 增加对冻结明细的操作
				pgStatement.setBigDecimal("FRZ_QTY", qty);
				pgStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
				if (pgStatement.executeUpdate() == 0) {
					pgInsertStatement.setBigDecimal("FRZ_QTY", qty);
					pgInsertStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
					pgInsertStatement.executeUpdate();
				}
			}

			// 3. 关闭Statement
			statement.close();
			insertStatement.close();
			deficientStatement.close();
			pgStatement.close();
			pgInsertStatement.close();

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses one document's freezes by reading its RTQ_QTA_PG rows, subtracting each amount from
	 * RTQ_QTA.FRZ_QTY and then deleting those rows; the read has to come before the delete.
	 */
	public boolean defreeze(BigDecimal venderId, BigDecimal vendeeId,
			String psaCtlr, String docType, BigDecimal docUnitId, String docNum,
			VariantHolder<String> errorHolder) {
		try {
			// 1. 根据退货单信息和冻结明细确定需要取消冻结的商品分类和冻结量
			NamedStatement statement=new NamedStatement(TxUnit.getConnection());

			statement.prepare("SELECT PROD_CLS_ID, FRZ_QTY FROM RTQ_QTA_PG "+
				"WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"+
				" AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM"
				);
			statement.setBigDecimal("VENDER_ID", venderId);
			statement.setBigDecimal("VENDEE_ID", vendeeId);
			statement.setString("PSA_CTLR", psaCtlr);
			statement.setString("DOC_TYPE", docType);
			statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
			statement.setString("DOC_NUM", docNum);

			RecordSet rows=new RecordSet();

			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rows);

			// 2. 取消相应可用不可退货限额冻结
			NamedStatement updateStatement=new NamedStatement(TxUnit.getConnection());

			// Subtraction only raises availability, so unlike freeze no deficiency check follows.
			updateStatement.prepare("UPDATE RTQ_QTA SET FRZ_QTY = FRZ_QTY - :FRZ_QTY"+
				" WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"+
				" AND PROD_CLS_ID = :PROD_CLS_ID");
			updateStatement.setBigDecimal("VENDER_ID", venderId);
			updateStatement.setBigDecimal("VENDEE_ID", vendeeId);
			updateStatement.setString("PSA_CTLR", psaCtlr);

			BigDecimal qty;
			BigDecimal prodClsId;

			for (int i=0; i < rows.recordCount(); i++) {
				Record record=rows.getRecord(i);

				// 逐笔取得冻结数量和商品分类ID
				qty=record.getField("FRZ_QTY").getNumber().setScale(4, BigDecimal.ROUND_HALF_UP);
				prodClsId=record.getField("PROD_CLS_ID").getNumber();

				// 累减
				updateStatement.setBigDecimal("FRZ_QTY", qty);
				updateStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
				// The update count is ignored; a class without an RTQ_QTA row is skipped silently.
				updateStatement.executeUpdate();
			}

			// 3. 删除指定退货单相关的冻结明细
			statement.prepare("DELETE FROM RTQ_QTA_PG "+
				"WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"+
				" AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM"
				);
			statement.setBigDecimal("VENDER_ID", venderId);
			statement.setBigDecimal("VENDEE_ID", vendeeId);
			statement.setString("PSA_CTLR", psaCtlr);
			statement.setString("DOC_TYPE", docType);
			statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
			statement.setString("DOC_NUM", docNum);
			statement.executeUpdate();

			// 4. 关闭Statement
			updateStatement.close();
			statement.close();

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

}
