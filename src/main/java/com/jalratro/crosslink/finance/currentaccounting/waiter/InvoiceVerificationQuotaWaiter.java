/*
 * Keeps a per-delivery invoice quota in IVV_QTA, keyed by owner UNIT_ID, STB_UNIT_ID and STB_NUM,
 * with per-invoice usage rows in IVV_QTA_USED. register creates a quota row, consume adds usage
 * and recomputes CLOSED, and deregister removes or zeroes an unused quota. get, list and listUsed
 * read these tables, and listProductClassByVender and checkProductClass compare STB_DTL totals per
 * product class with IVV_PC invoice lines. Every method builds its own NamedStatement on
 * TxUnit.getConnection(), so all steps run in the caller's transaction unit. All methods except
 * get report failures through message and a false return; deregister and consume also call
 * TxUnit.setRollback.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceVerificationQuotaHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 发票额度<br>控制额度以发票记录为基础，此额度是否启用受制于发票核销是否启用
 */
public class InvoiceVerificationQuotaWaiter implements
		InvoiceVerificationQuotaHome {
	/**
	 * Loaded once from the package's "Res" bundle; it supplies the MSG_IVV_QTA_HAS_BEEN_USED,
	 * MSG_IVV_USED_QTA_EXCEEDS_LIMIT, MSG_USED_QTA_EXCEEDS_LIMIT and MSG_PRODUCT_EXCEEDS_LIMIT
	 * patterns, each formatted with one argument.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle.getBundle(InvoiceVerificationQuotaWaiter.class
			.getPackage().getName()
			+ ".Res");

	/**
	 * CA_UNIT_ID comes from the GDN row's RCV_FSCL_UNIT_ID when one exists, otherwise from the GRN
	 * row's DELIV_FSCL_UNIT_ID. NET_QTA is INV_QTA minus USED_QTA, so 100 with 30 used gives 70.
	 * Callers append a WHERE clause, so the statement must end without one.
	 */
	private static final String listSql = "SELECT "
			+ "A.UNIT_ID, A.STB_UNIT_ID, A.STB_NUM, S.UNIT_CODE AS STB_UNIT_NUM, B.DR_TYPE, B.CA_UNIT_ID, B.FSCL_DATE, D.UNIT_NUM AS CA_UNIT_NUM, C.UNIT_NAME AS CA_UNIT_NAME, A.INV_QTA, A.USED_QTA, "
			+ "(A.INV_QTA - A.USED_QTA) AS NET_QTA, A.CLOSED FROM "
			+ "(((IVV_QTA A INNER JOIN (SELECT A.UNIT_ID, A.STB_NUM, A.DR_TYPE, A.FSCL_DATE, $IIF$(B.RCV_FSCL_UNIT_ID IS NOT NULL, B.RCV_FSCL_UNIT_ID, C.DELIV_FSCL_UNIT_ID) AS CA_UNIT_ID FROM ((STB A LEFT OUTER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) LEFT OUTER JOIN GRN C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.GRN_NUM))) B ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM))"
			+ "LEFT OUTER JOIN SYS_UNIT C ON (B.CA_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.UNIT_ID = D.OWNER_ID AND B.CA_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT S ON (A.STB_UNIT_ID = S.UNIT_ID) ";
	/**
	 * Selects the per-invoice usage rows that consume accumulates; callers append the WHERE clause
	 * on the three key columns.
	 */
	private static final String usedSql = "SELECT UNIT_ID, STB_UNIT_ID, STB_NUM, IVV_NUM, VAL FROM IVV_QTA_USED ";

	/**
	 * 根据发货单的ID和Number取得发票可开额度信息
	 */
	public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			// key must be an Object[] of {owner unit id, STB unit id, STB number}; any other shape
			// fails the cast and surfaces as a RemoteException.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal stbUnitId = (BigDecimal) ((Object[]) key)[1];
			String stbNum = (String) ((Object[]) key)[2];

			// A holder with no value gets a fresh TransientRecordSet, so the caller receives the
			// loaded rows in it.
			if (null != result && null == result.value) {
				result.value = new TransientRecordSet();
			}

			// A null result holder means only existence is wanted, and the query is read just far
			// enough to see one row.
			RecordSet recordSet = null != result ? (RecordSet) result.value : null;

			boolean found = false;

		    NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			// The key matches at most one quota row, so the record set holds zero or one record.
			namedStatement.prepare(listSql + " WHERE A.UNIT_ID = :UNIT_ID "
					+ "AND A.STB_UNIT_ID = :STB_UNIT_ID AND A.STB_NUM = :STB_NUM");

			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
			namedStatement.setString("STB_NUM", stbNum);

			ResultSet resultSet = namedStatement.executeQuery();

			// In this branch found comes from the loaded record count; in the other it comes from
			// advancing the cursor once.
			if (null != recordSet) {
				RecordSetHelper.loadFromResultSet(resultSet,
						recordSet);

				found = recordSet.recordCount() > 0;
			} else {
				found = resultSet.next();

				resultSet.close();
			}

			namedStatement.close();

			// The not-found message is built from the platform's MSG_UNKNOWN_OBJECT sentence, the
			// IVV_QTA caption and the STB number; message must be non-null here, or the assignment
			// throws and surfaces as a RemoteException.
			if (!found) {
				message.value = MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
								.getCaption("IVV_QTA"), stbNum);
			}

			return found;
		} catch (Exception e) {
			// Unlike the other methods, get turns every failure, including bad key casts and SQL
			// errors, into a RemoteException instead of returning false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * 获取发票可开额度信息列表（仅显示当前OWNER实体的数据）
	 */
	public boolean list(Object params, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		// result.value must already hold a RecordSet; list does not create one.
		RecordSet recordSet = (RecordSet) result.value;

		try {
			// 检查应用是否启用
			AttributeJudger
					.checkEnabled("FINANCE.INVOICE");

			// 检查用户是否有查看权限
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null,
							"INVOICE_VERIFICATION_QUOTA_VIEW",
							Global.UNKNOWN_ID, message)) {
				// Turns a refused permission into an exception, so the catch returns false with
				// the validator's message.
				throw new Exception(message.value);
			}

			// Pairs each output column name with the SQL expression behind it, so that composeSql
			// can apply filters and ordering from params to real columns. NET_QTA maps to the
			// expression, not the alias.
			HashMap<String, String> columnMap = new HashMap<String, String>();

			columnMap.put("UNIT_ID", "A.UNIT_ID");
			columnMap.put("STB_UNIT_ID", "A.STB_UNIT_ID");
			columnMap.put("STB_UNIT_NUM", "S.UNIT_CODE");
			columnMap.put("STB_NUM", "A.STB_NUM");
			columnMap.put("DR_TYPE", "B.DR_TYPE");
			columnMap.put("FSCL_DATE", "B.FSCL_DATE");
			columnMap.put("CA_UNIT_ID", "B.CA_UNIT_ID");
			columnMap.put("CA_UNIT_NUM", "D.UNIT_NUM");
			columnMap.put("CA_UNIT_NAME", "C.UNIT_NAME");
			columnMap.put("INV_QTA", "A.INV_QTA");
			columnMap.put("USED_QTA", "A.USED_QTA");
			columnMap.put("NET_QTA", "(A.INV_QTA - A.USED_QTA)");
			columnMap.put("CLOSED", "A.CLOSED");

		    // Rows are limited to the OWNER_ID stored in the session context, which is bound to
		    // :UNIT_ID below.
		    BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			// composeSql prepares listSql with the fixed owner condition plus whatever params
			// contributes, so :UNIT_ID must be set only after this call.
			ProvideHelper.composeSql(namedStatement, listSql, "A.UNIT_ID = :UNIT_ID",
					"", "A.STB_NUM", "A.STB_NUM", params, columnMap);

			namedStatement.setBigDecimal("UNIT_ID", unitId);

			ResultSet resultSet = namedStatement.executeQuery();

			RecordSetHelper.loadFromResultSet(resultSet, recordSet);

			namedStatement.close();

		} catch (Exception e) {
			// The exception text goes into message and the method returns false instead of
			// throwing.
			ExceptionFormat.format(e, message);

			return false;
		}

		return true;
	}

	/***
	 * 根据发货单的ID和Number获取某个发票的核销额度使用情况
	 */
	public boolean listUsed(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			// Same three-element key as get: owner unit id, STB unit id, STB number.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal stbUnitId = (BigDecimal) ((Object[]) key)[1];
			String stbNum = (String) ((Object[]) key)[2];
			// result.value must already be a RecordSet; listUsed loads rows into it and never
			// creates one.
			RecordSet recordSet = (RecordSet) result.value;

		    NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

    		namedStatement.prepare(usedSql + " WHERE UNIT_ID = :UNIT_ID "
					+ "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM");

			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
			namedStatement.setString("STB_NUM", stbNum);

			ResultSet resultSet = namedStatement.executeQuery();

			// A quota with no usage yields an empty record set and still returns true.
			RecordSetHelper
					.loadFromResultSet(resultSet, recordSet);

			namedStatement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}

		return true;
	}

	/**
	 * 产生发货单的发票核销额度；启用零值额度时，额度为0且明细全部无数量则不产生
	 */
	public boolean register(BigDecimal unitId, BigDecimal stbUnitId,
			String stbNum, BigDecimal invQta, VariantHolder<String> message) {
		try {
			// Both switches are read on every call, so parameter changes take effect without a
			// restart.
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			boolean controlEnabled = BoolStr.getBoolean(sysParameterHome
					.getValue("INVOICE_VERIFICATION_QUOTA_CONTROL"));

			// When this switch is on, a zero quota is stored only if the delivery has at least one
			// line with a non-zero quantity.
			boolean allWeightZeroEnabled = BoolStr
					.getBoolean(sysParameterHome
							.getValue("INVOICE_VERIFICATION_QUOTA_ZERO_VALUE_ENABLED"));

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// With quota control off, nothing is inserted and the method still returns true.
			boolean allowed = controlEnabled;

			// Only the zero-quota case with the zero-value switch on is checked; a zero quota with
			// the switch off is inserted unconditionally.
			if (allowed && invQta.compareTo(BigDecimal.ZERO) == 0
					&& allWeightZeroEnabled) {
				namedStatement
						.prepare("SELECT COUNT(*) AS CNT FROM STB_DTL WHERE UNIT_ID = :UNIT_ID "
								+ "AND STB_NUM = :STB_NUM AND QTY<>0");
				// STB_DTL rows belong to the delivery's own unit, so stbUnitId, not the owner
				// unitId, goes into UNIT_ID.
				namedStatement.setBigDecimal("UNIT_ID", stbUnitId);
				namedStatement.setString("STB_NUM", stbNum);

				ResultSet resultSet = namedStatement.executeQuery();

				// Example: a delivery with lines of quantity 0 and 5 gives CNT 1, so the zero
				// quota row is created; all lines at 0 gives CNT 0 and no row.
				if (resultSet.next() && resultSet.getInt("CNT") > 0) {
					allowed = true;
				} else {
					allowed = false;
				}

				resultSet.close();
			}

			if (allowed) {
				namedStatement
						.prepare("INSERT INTO IVV_QTA(UNIT_ID, STB_UNIT_ID, STB_NUM, INV_QTA, USED_QTA, CLOSED) VALUES(:UNIT_ID, :STB_UNIT_ID, :STB_NUM, :INV_QTA, :USED_QTA, :CLOSED)");

				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
				namedStatement.setString("STB_NUM", stbNum);
				namedStatement.setBigDecimal("INV_QTA", invQta);
				// A new quota starts with nothing used and CLOSED 'F', so listProductClassByVender
				// includes it.
				namedStatement.setBigDecimal("USED_QTA", BigDecimal.ZERO);
				namedStatement.setString("CLOSED", "F");

				namedStatement.executeUpdate();
				namedStatement.close();
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}

		return true;
	}

	/**
	 * 注销发货单的发票额度：额度已被使用时报错；无使用明细时删除额度记录，否则将额度置为0
	 */
	public boolean deregister(BigDecimal unitId, BigDecimal stbUnitId,
			String stbNum, VariantHolder<String> message) {
		try {
			// A missing quota row is not an error: the method skips every step and returns true.
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			// This update changes nothing; its affected-row count shows whether the quota row
			// exists, and it takes the write lock on that row before USED_QTA is read.
			namedStatement
					.prepare("UPDATE IVV_QTA SET USED_QTA = USED_QTA WHERE UNIT_ID = :UNIT_ID "
							+ "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM ");

			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
			namedStatement.setString("STB_NUM", stbNum);

			if (1 == namedStatement.executeUpdate()) {
				namedStatement
						.prepare("SELECT USED_QTA FROM IVV_QTA WHERE UNIT_ID = :UNIT_ID "
								+ "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM ");

				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
				namedStatement.setString("STB_NUM", stbNum);

				ResultSet resultSet = namedStatement.executeQuery();

				// The preceding update affected exactly one row, so this cursor has a row to read.
				resultSet.next();

				// Any non-zero USED_QTA, positive or negative, blocks deregistration; the thrown
				// message goes into message and the transaction is flagged for rollback.
				if (resultSet.getBigDecimal("USED_QTA").compareTo(
						BigDecimal.ZERO) != 0) {
					throw new Exception(MessageFormat.format(messageBundle
							.getString("MSG_IVV_QTA_HAS_BEEN_USED"), stbNum));
				}

				// Another no-op update, used only to count the usage rows for this delivery.
				namedStatement
						.prepare("UPDATE IVV_QTA_USED SET VAL = VAL WHERE UNIT_ID = :UNIT_ID "
								+ "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM ");

				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
				namedStatement.setString("STB_NUM", stbNum);

				// USED_QTA can be zero while usage rows remain, for example +30 on one invoice and
				// −30 on another. In that case the row is kept with INV_QTA set to 0; with no
				// usage rows it is deleted.
				if (0 == namedStatement.executeUpdate()) {
					namedStatement
							.prepare("DELETE FROM IVV_QTA WHERE UNIT_ID = :UNIT_ID "
									+ "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM");

					namedStatement.setBigDecimal("UNIT_ID", unitId);
					namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
					namedStatement.setString("STB_NUM", stbNum);

					namedStatement.executeUpdate();
				} else {
					namedStatement
							.prepare("UPDATE IVV_QTA SET INV_QTA = :IVV_QTA WHERE UNIT_ID = :UNIT_ID "
									+ "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM ");

					namedStatement.setBigDecimal("UNIT_ID", unitId);
					namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
					namedStatement.setString("STB_NUM", stbNum);
					namedStatement.setBigDecimal("IVV_QTA", BigDecimal.ZERO);
					namedStatement.executeUpdate();
				}
			}

			namedStatement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			// deregister and consume flag the transaction for rollback on failure; the other
			// methods only fill message.
			TxUnit.setRollback();

			return false;
		}

		return true;
	}

	/**
	 * 使用发票额度：累加已使用额度与发票使用明细，并根据已使用额度更新核销状态。
	 */
	public boolean consume(BigDecimal unitId, BigDecimal stbUnitId,
			String stbNum, String ivvNum, BigDecimal usedQta,
			VariantHolder<String> message) {
		try {
			// Amounts are rounded half-up to two decimals before use; for example 12.345 becomes
			// 12.35, and the same rounded value is added to both USED_QTA and the per-invoice VAL.
			BigDecimal val = usedQta.setScale(2,
					BigDecimal.ROUND_HALF_UP);
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			if (null == val) {
				val = BigDecimal.ZERO;
			}

			// USED_QTA is increased before the limit check below. If that check fails, the
			// exception path calls TxUnit.setRollback so the increase can be undone with the rest
			// of the transaction unit.
			namedStatement
					.prepare("UPDATE IVV_QTA SET USED_QTA = USED_QTA + :USED_QTA WHERE UNIT_ID = :UNIT_ID "
							+ "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM ");

			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
			namedStatement.setString("STB_NUM", stbNum);
			namedStatement.setBigDecimal("USED_QTA", val);

			// No affected row means there is no quota row for this key, and consume fails with the
			// limit message.
			if (0 == namedStatement.executeUpdate()) {
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_IVV_USED_QTA_EXCEEDS_LIMIT"), stbNum));
			}

			// The totals are read back after the increase, so usedQtaTotal already includes this
			// call's amount.
			namedStatement
					.prepare("SELECT INV_QTA, USED_QTA FROM IVV_QTA WHERE UNIT_ID = :UNIT_ID "
							+ "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM ");

			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
			namedStatement.setString("STB_NUM", stbNum);

			ResultSet resultSet = namedStatement.executeQuery();

			resultSet.next();

			// 发票额度本金
			BigDecimal invQta = resultSet.getBigDecimal("INV_QTA").setScale(
					2, BigDecimal.ROUND_HALF_UP);

			BigDecimal usedQtaTotal = resultSet.getBigDecimal("USED_QTA")
					.setScale(2,
							BigDecimal.ROUND_HALF_UP);

			resultSet.close();

			// Usage must have the quota's sign and must not exceed it in size. Quota 100.00 with
			// 120.00 used fails on size. Quota −50.00 with 10.00 used fails on sign. Quota 0 with
			// 0 used passes.
			if ((invQta.signum() * usedQtaTotal.signum() < 0)
					|| (invQta.abs().compareTo(usedQtaTotal.abs()) < 0)) {
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_USED_QTA_EXCEEDS_LIMIT"), stbNum));
			}

			// Updates the existing usage row for this invoice first, and inserts one only if none
			// was updated.
			namedStatement
					.prepare("UPDATE IVV_QTA_USED SET VAL = VAL + :VAL WHERE UNIT_ID = :UNIT_ID "
							+ "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM AND IVV_NUM = :IVV_NUM");

			namedStatement.setBigDecimal("VAL", val);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
			namedStatement.setString("STB_NUM", stbNum);
			namedStatement.setString("IVV_NUM", ivvNum);

			if (0 == namedStatement.executeUpdate()) {
				namedStatement
						.prepare("INSERT INTO IVV_QTA_USED (UNIT_ID, STB_UNIT_ID, STB_NUM, IVV_NUM, VAL) VALUES (:UNIT_ID, :STB_UNIT_ID, :STB_NUM, :IVV_NUM, :VAL)");

				namedStatement.setBigDecimal("VAL", val);
				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
				namedStatement.setString("STB_NUM", stbNum);
				namedStatement.setString("IVV_NUM", ivvNum);

				namedStatement.executeUpdate();
			} else {
				// When an existing row was updated, it is removed if it dropped to zero. For
				// example, an earlier 30 followed by a −30 reversal leaves VAL 0, and the row is
				// deleted.
				namedStatement
						.prepare("DELETE FROM IVV_QTA_USED WHERE UNIT_ID = :UNIT_ID "
								+ "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM "
								+ "AND IVV_NUM = :IVV_NUM AND VAL = 0");

				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
				namedStatement.setString("STB_NUM", stbNum);
				namedStatement.setString("IVV_NUM", ivvNum);

				namedStatement.executeUpdate();
			}

			// Both values are rounded to two decimals, so a quota of 100.004 counts as fully used
			// at 100.00.
			boolean closed = 0 == invQta.compareTo(usedQtaTotal);

			boolean allWeightZeroEnabled = BoolStr
					.getBoolean(WaiterFactory
							.getWaiter(SysParameterHome.class)
							.getValue("INVOICE_VERIFICATION_QUOTA_ZERO_VALUE_ENABLED"));

			// With zero-value quotas enabled, a fully used amount is not enough. The quota stays
			// open while any product class still has quantity left to invoice.
			if (closed && allWeightZeroEnabled) {
				namedStatement
						.prepare("SELECT COUNT(*) AS CNT FROM $@ACCESS@(("
								+ "$( SELECT A.UNIT_ID, A.STB_UNIT_ID, A.STB_NUM, B.DR_TYPE, D.PROD_CLS_ID, SUM($IIF$(B.DR_TYPE = 'R', C.QTY, - C.QTY)) AS QTY, "
								+ "SUM($IIF$(B.DR_TYPE = 'R', C.VAL, - C.VAL)) AS VAL FROM $@ACCESS@((($IVV_QTA A INNER JOIN ( "
								+ "SELECT A.UNIT_ID, A.STB_NUM, A.DR_TYPE FROM STB A ) B ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)$@ACCESS@)$ "
								+ "INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM)$@ACCESS@)$ INNER JOIN PRODUCT D "
								+ "ON (C.PROD_ID = D.PROD_ID)$@ACCESS@)$ WHERE A.UNIT_ID = :UNIT_ID_1 AND A.STB_UNIT_ID = :STB_UNIT_ID_1 "
								+ "AND A.STB_NUM = :STB_NUM_1 GROUP BY A.UNIT_ID, A.STB_UNIT_ID, A.STB_NUM, B.DR_TYPE, D.PROD_CLS_ID) A "
								+ "LEFT OUTER JOIN ( SELECT B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID, SUM(B.QTY) AS QTY, SUM(B.INV_VAL) AS VAL "
								+ "FROM IVV A INNER JOIN IVV_PC B ON (A.UNIT_ID = B.UNIT_ID AND A.IVV_NUM = B.IVV_NUM) "
								+ "WHERE A.UNIT_ID = :UNIT_ID_2 AND A.EFFECTIVE = 'T' GROUP BY B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID) B "
								+ "ON (A.STB_UNIT_ID = B.STB_UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ "
								+ "INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ WHERE A.QTY - $IIF$(B.QTY IS NULL, 0, "
								+ "B.QTY) <> 0 AND A.UNIT_ID = :UNIT_ID "
								+ "AND A.STB_UNIT_ID = :STB_UNIT_ID AND A.STB_NUM = :STB_NUM");

				// The statement uses three numbered copies of the parameters, and every name must
				// be bound, even where two copies carry the same value.
				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setBigDecimal("UNIT_ID_1", unitId);
				namedStatement.setBigDecimal("UNIT_ID_2", unitId);
				namedStatement.setBigDecimal("STB_UNIT_ID_1", stbUnitId);
				namedStatement.setString("STB_NUM_1", stbNum);
				namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
				namedStatement.setString("STB_NUM", stbNum);

				resultSet = namedStatement.executeQuery();

				int count = 0;

				// CNT counts product classes whose signed delivered quantity ('R' lines positive,
				// others negative) minus the quantity on effective IVV_PC lines is not zero.
				// Delivered 10 with 10 invoiced leaves no count; with 8 invoiced it counts 1.
				if (resultSet.next()) {
					count = resultSet.getInt("CNT");
				}

				// 统计仍有未开票数量的产品类别
				closed = 0 == count;

				resultSet.close();
			}

			// CLOSED is rewritten on every call, so a later reversal can set it back to 'F'.
			namedStatement
					.prepare("UPDATE IVV_QTA SET CLOSED = :CLOSED WHERE UNIT_ID = :UNIT_ID "
							+ "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM ");

			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setBigDecimal("STB_UNIT_ID", stbUnitId);
			namedStatement.setString("STB_NUM", stbNum);
			namedStatement.setString("CLOSED", closed ? "T" : "F");

			namedStatement.executeUpdate();
			namedStatement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			TxUnit.setRollback();

			return false;
		}

		return true;
	}

	/**
	 * 根据往来单位（CA_UNIT_ID）列出当前OWNER未核销发货单的产品类别及其开票情况
	 */
	public boolean listProductClassByVender(BigDecimal caUnitId,
			Object params, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			String sql = "SELECT A.STB_UNIT_ID, S.UNIT_CODE AS STB_UNIT_NUM, A.STB_NUM, A.WAREH_ID, E.UNIT_NUM AS WAREH_NUM, "
					+ "F.UNIT_NAME AS WAREH_NAME, A.FSCL_DATE, A.DR_TYPE, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_CAT_ID, C.PROD_NAME, C.BRAND_ID, A.UNIT_PRICE, A.DISC_RATE, "
					+ "A.FNL_PRICE, A.QTY, A.VAL, B.QTY AS USED_QTY, B.VAL AS USED_VAL, A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) AS NET_QTY, "
					+ "A.VAL - $IIF$(B.VAL IS NULL, 0, B.VAL) AS NET_VAL, A.DELIV_MODE, A.RCV_MODE FROM $@ACCESS@(((((("
					+ "$( SELECT A.UNIT_ID, A.STB_UNIT_ID, A.STB_NUM, B.WAREH_ID, B.FSCL_DATE, B.DR_TYPE, D.PROD_CLS_ID, B.DELIV_MODE, B.RCV_MODE, SUM($IIF$(B.DR_TYPE = 'R', C.QTY, - C.QTY)) AS QTY, "
					+ "SUM($IIF$(B.DR_TYPE = 'R', C.VAL, - C.VAL)) AS VAL, $ROUND$(SUM(C.UNIT_PRICE * C.QTY) / SUM(C.QTY), 4) AS UNIT_PRICE, "
					+ "$IIF$(SUM(C.UNIT_PRICE * C.QTY) = 0, 1, $ROUND$(SUM(C.VAL) / SUM(C.UNIT_PRICE * C.QTY), 4)) AS DISC_RATE, "
					+ "$ROUND$(SUM(C.VAL) / SUM(C.QTY), 4) AS FNL_PRICE FROM $@ACCESS@((($IVV_QTA A INNER JOIN ( "
					+ "SELECT A.UNIT_ID, A.STB_NUM, A.WAREH_ID, A.FSCL_DATE, A.DR_TYPE, B.DELIV_MODE, C.RCV_MODE, $IIF$(B.RCV_FSCL_UNIT_ID IS NOT NULL, B.RCV_FSCL_UNIT_ID, C.DELIV_FSCL_UNIT_ID) "
					+ "AS CA_UNIT_ID FROM ((STB A LEFT OUTER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) "
					+ "LEFT OUTER JOIN GRN C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.GRN_NUM))) B ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)$@ACCESS@)$ "
					+ "INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM)$@ACCESS@)$ INNER JOIN PRODUCT D ON "
					+ "(C.PROD_ID = D.PROD_ID)$@ACCESS@)$ WHERE A.UNIT_ID = :UNIT_ID_1 "
					+ "AND A.CLOSED = 'F' AND B.CA_UNIT_ID = :CA_UNIT_ID_1 GROUP BY A.UNIT_ID, A.STB_UNIT_ID, A.STB_NUM, B.WAREH_ID, B.FSCL_DATE, B.DR_TYPE, D.PROD_CLS_ID, B.DELIV_MODE, B.RCV_MODE HAVING SUM(C.QTY) <> 0) A "
					+ "LEFT OUTER JOIN ( SELECT B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID, SUM(B.QTY) AS QTY, SUM(B.INV_VAL) AS VAL "
					+ "FROM IVV A INNER JOIN IVV_PC B ON (A.UNIT_ID = B.UNIT_ID AND A.IVV_NUM = B.IVV_NUM) "
					+ "WHERE A.UNIT_ID = :UNIT_ID_2 AND A.EFFECTIVE = 'T' GROUP BY B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID) B "
					+ "ON (A.STB_UNIT_ID = B.STB_UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ "
					+ "INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN SYS_UNIT S ON (A.STB_UNIT_ID = S.UNIT_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN WAREH D ON (A.WAREH_ID = D.WAREH_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (D.WAREH_ID = E.UNIT_ID AND D.OWNER_ID = E.OWNER_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN SYS_UNIT F ON (A.WAREH_ID = F.UNIT_ID)$@ACCESS@)$ ";

			// Maps output column names to source expressions for composeSql; NET_QTY and NET_VAL
			// are absent, so they cannot be referenced through params.
			HashMap<String, String> columnMap = new HashMap<String, String>();

			columnMap.put("STB_UNIT_ID", "A.STB_UNIT_ID");
			columnMap.put("STB_UNIT_NUM", "S.UNIT_CODE");
			columnMap.put("STB_NUM", "A.STB_NUM");
			columnMap.put("WAREH_ID", "A.WAREH_ID");
			columnMap.put("WAREH_NUM", "E.UNIT_NUM");
			columnMap.put("WAREH_NAME", "F.UNIT_NAME");
			columnMap.put("FSCL_DATE", "A.FSCL_DATE");
			columnMap.put("DR_TYPE", "A.DR_TYPE");
			columnMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			columnMap.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
			columnMap.put("PROD_NAME", "C.PROD_NAME");
			columnMap.put("PROD_CAT_ID", "C.PROD_CAT_ID");
			columnMap.put("BRAND_ID", "C.BRAND_ID");
			columnMap.put("QTY", "A.QTY");
			columnMap.put("VAL", "A.VAL");
			columnMap.put("USED_QTY", "B.QTY");
			columnMap.put("USED_VAL", "B.VAL");
			columnMap.put("DELIV_MODE", "A.DELIV_MODE");
			columnMap.put("RCV_MODE", "A.RCV_MODE");
			columnMap.put("UNIT_PRICE", "A.UNIT_PRICE");
			columnMap.put("DISC_RATE", "A.DISC_RATE");

			// The owner again comes from the session's OWNER_ID topic; caUnitId selects the
			// counterparty.
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			RecordSet recordSet = (RecordSet) result.value;

		    NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			// The fixed condition drops product classes whose remaining quantity after effective
			// invoices is zero, so only classes with something left to invoice are returned.
			ProvideHelper.composeSql(namedStatement, sql,
					"A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) <> 0", "",
					"A.STB_NUM", "A.STB_NUM", params, columnMap);

			// Only these three parameters appear in sql itself; any others come from composeSql.
			namedStatement.setBigDecimal("UNIT_ID_1", unitId);
			namedStatement.setBigDecimal("CA_UNIT_ID_1", caUnitId);
			namedStatement.setBigDecimal("UNIT_ID_2", unitId);

			ResultSet resultSet = namedStatement.executeQuery();

			RecordSetHelper
					.loadFromResultSet(resultSet, recordSet);

			namedStatement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}

		return true;
	}

	/**
	 * 检查产品类别（是否超额）
	 */
	public boolean checkProductClass(BigDecimal unitId,
			BigDecimal stbUnitId, String stbNum, String ivvNum,
			VariantHolder<String> message) {
		try {
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			// Selects the product classes on invoice ivvNum for this delivery where invoiced
			// totals exceed the delivery's signed totals. Invoiced totals cover effective invoices
			// plus ivvNum itself, whether or not it is effective yet. Delivered 10 with 12
			// invoiced is flagged; delivered −5 (a return) with −7 invoiced is also flagged, since
			// it goes past in the negative direction. A value overrun alone is enough.
			namedStatement
					.prepare("SELECT A.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME FROM "
							+ "$@ACCESS@((($IVV_PC A INNER JOIN ( SELECT B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID, SUM(B.INV_VAL) "
							+ "AS VAL, SUM(B.QTY) AS QTY FROM IVV A INNER JOIN IVV_PC B ON (A.UNIT_ID = B.UNIT_ID AND A.IVV_NUM = B.IVV_NUM) "
							+ "WHERE A.UNIT_ID = :UNIT_ID_1 AND (A.EFFECTIVE = 'T' OR A.IVV_NUM = :IVV_NUM_1) "
							+ "GROUP BY B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID) B ON (A.STB_UNIT_ID = B.STB_UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ "
							+ "LEFT OUTER JOIN ( SELECT B.UNIT_ID, B.STB_NUM, C.PROD_CLS_ID, SUM($IIF$(A.DR_TYPE = 'R', B.QTY, - B.QTY)) "
							+ "AS QTY, SUM($IIF$(A.DR_TYPE = 'R', B.VAL, - B.VAL)) AS VAL FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID "
							+ "AND A.STB_NUM = B.STB_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) "
							+ "GROUP BY B.UNIT_ID, B.STB_NUM, C.PROD_CLS_ID) C ON (A.STB_UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ "
							+ "INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$ WHERE A.UNIT_ID = :UNIT_ID_2 AND A.IVV_NUM = :IVV_NUM_2 AND "
							+ " A.STB_UNIT_ID = :STB_UNIT_ID_2 AND "
							+ "A.STB_NUM = :STB_NUM_2 AND(($IIF$(C.QTY IS NULL, 0, C.QTY) >= 0 AND (B.QTY > $IIF$(C.QTY IS NULL, 0, C.QTY))) OR "
							+ "($IIF$(C.QTY IS NULL, 0, C.QTY) < 0 AND (B.QTY < $IIF$(C.QTY IS NULL, 0, C.QTY))) OR ($IIF$(C.VAL IS NULL, 0, C.VAL) >= 0 AND "
							+ "(B.VAL > $IIF$(C.VAL IS NULL, 0, C.VAL))) OR ($IIF$(C.VAL IS NULL, 0, C.VAL) < 0 AND (B.VAL < $IIF$(C.VAL IS NULL, 0, C.VAL)))) ");

			// IVV_NUM_1 adds the invoice being checked to the effective totals; IVV_NUM_2 limits
			// the outer rows to that invoice's own lines.
			namedStatement.setBigDecimal("UNIT_ID_1", unitId);
			namedStatement.setBigDecimal("UNIT_ID_2", unitId);
			namedStatement.setString("IVV_NUM_1", ivvNum);
			namedStatement.setString("IVV_NUM_2", ivvNum);
			namedStatement.setBigDecimal("STB_UNIT_ID_2", stbUnitId);
			namedStatement.setString("STB_NUM_2", stbNum);

			ResultSet resultSet = namedStatement.executeQuery();
			// The first row means at least one class is over its limit.
			boolean valid = resultSet.next();

			if (valid) {
				String prodClsCodes = resultSet.getString("PROD_CLS_CODE");

				// Remaining codes are joined with ";" after the first one and placed into the
				// MSG_PRODUCT_EXCEEDS_LIMIT message.
				while (resultSet.next()) {
					prodClsCodes = prodClsCodes + ";";
					prodClsCodes = prodClsCodes
							+ resultSet.getString("PROD_CLS_CODE");
				}

				message.value = MessageFormat.format(messageBundle
						.getString("MSG_PRODUCT_EXCEEDS_LIMIT"), prodClsCodes);
			}

			resultSet.close();
			namedStatement.close();

			// Returns true only when no class is over its limit; false means either an overrun or
			// an error, and message says which.
			return !valid;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}
}
