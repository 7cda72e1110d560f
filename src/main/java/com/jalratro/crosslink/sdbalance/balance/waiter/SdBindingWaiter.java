/*
 * Reads and adjusts the bindings between supply and demand document lines for the unit taken from
 * the session's OWNER_ID. list loads SD_BND rows, joined with unit, product and product class
 * data, into a RecordSet the caller supplies. bind applies each input record's QTY to the matching
 * SUP row, then the DMD row, then the SD_BND pair row, checking the stored quantities after each
 * step. unbind negates the quantities and runs them back through bind. All three report failure by
 * filling errorHolder and returning false, and bind and unbind also mark the transaction for
 * rollback.
 */
package com.jalratro.crosslink.sdbalance.balance.waiter;

import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class SdBindingWaiter implements SdBindingHome {

	/**
	 * Supplies the error texts for IllogicException from the bundle named after this package plus
	 * ".Res".
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(SdBindingWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Has no WHERE clause, because composeSql adds the conditions; the aliases A to D are the ones
	 * fieldMap in list refers to.
	 */
	private static final String bindingViewSql = "SELECT "
			+ "A.UNIT_ID, B.UNIT_CODE, "
			+ " A.SUP_DOC_TYPE, A.SUP_DOC_NUM, A.DMD_DOC_TYPE, A.DMD_DOC_NUM, A.PROD_ID, "
			+ "C.PROD_CODE, C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, C.COLOR_ID, "
			+ "C.SPEC_ID, C.EDITION, D.SPEC_GRP_ID, A.QTY "
			+ "FROM (((SD_BND A  INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
			+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) ";

	/**
	 * Moves a quantity from EXPD_BND_QTY to BND_QTY on one supply line, so the same value is bound
	 * to both parameters; for example EXPD_BND_QTY 10, BND_QTY 0 and qty 4 give 6 and 4, and a
	 * negative qty moves it back.
	 */
	private static final String supplyBindSql = "UPDATE SUP "
			+ "SET EXPD_BND_QTY = EXPD_BND_QTY - :EXPD_BND_QTY, "
			+ "BND_QTY = BND_QTY + :BND_QTY "
			+ "WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND "
			+ "SUP_DOC_NUM = :SUP_DOC_NUM AND PROD_ID = :PROD_ID";

	/**
	 * Does the same move on a demand line, keyed by the demand document instead of the supply
	 * document.
	 */
	private static final String demandBindSql = "UPDATE DMD "
			+ "SET EXPD_BND_QTY = EXPD_BND_QTY - :EXPD_BND_QTY, "
			+ "BND_QTY = BND_QTY + :BND_QTY "
			+ "WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE AND "
			+ "DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_ID = :PROD_ID";

	/**
	 * Adds qty to an existing pair row; when it updates no row, bind inserts the pair instead.
	 */
	private static final String sdBindQtySql = "UPDATE SD_BND "
			+ "SET QTY = QTY + :QTY "
			+ "WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE "
			+ "AND SUP_DOC_NUM = :SUP_DOC_NUM AND DMD_DOC_TYPE = :DMD_DOC_TYPE "
			+ "AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_ID = :PROD_ID";

	/**
	 * Loads into the RecordSet that result.value must already hold, rather than creating one, and
	 * limits the rows to the session's owner unit.
	 */
	@SuppressWarnings("unchecked")
	public boolean list(Object criteria, VariantHolder<Object> result,
			VariantHolder<String> errorHolder) {

		try {
			AttributeJudger.checkEnabled("SD-BALANCE");

			// Maps each criteria field name to its table-qualified column, so composeSql can turn
			// caller criteria into SQL against the joined aliases.
			Map fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");

			fieldMap.put("SUP_DOC_TYPE", "A.SUP_DOC_TYPE");
			fieldMap.put("SUP_DOC_NUM", "A.SUP_DOC_NUM");
			fieldMap.put("DMD_DOC_TYPE", "A.DMD_DOC_TYPE");
			fieldMap.put("DMD_DOC_NUM", "A.DMD_DOC_NUM");
			fieldMap.put("PROD_ID", "A.PROD_ID");

			fieldMap.put("PROD_CODE", "C.PROD_CODE");
			fieldMap.put("PROD_CLS_ID", "C.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
			fieldMap.put("PROD_NAME", "D.PROD_NAME");
			fieldMap.put("COLOR_ID", "C.COLOR_ID");
			fieldMap.put("SPEC_ID", "C.SPEC_ID");
			fieldMap.put("EDITION", "C.EDITION");

			fieldMap.put("SPEC_GRP_ID", "D.SPEC_GRP_ID");

			fieldMap.put("QTY", "A.QTY");

			RecordSet records = (RecordSet) result.value;
			BigDecimal unitId;
			unitId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
			SysUserPaHome sysUserPA = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Passes Global.UNKNOWN_ID as the unit, while bind passes the owner unit; on refusal
			// the message left in errorHolder becomes the exception.
			if (!sysUserPA.validate(null, "SD_BINDING_VIEW", Global.UNKNOWN_ID,
					errorHolder))
				throw new Exception(errorHolder.value);

			Connection conn = TxUnit.getConnection();
			NamedStatement st = new NamedStatement(conn);
			// The fixed condition names the :UNIT_ID parameter, so it is bound only after the SQL
			// has been composed.
			ProvideHelper.composeSql(st, bindingViewSql, "A.UNIT_ID = :UNIT_ID",
					"", "", "A.PROD_ID", criteria, fieldMap);

			st.setBigDecimal("UNIT_ID", unitId);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), records);
			st.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	/**
	 * Each record must carry SUP_DOC_TYPE, SUP_DOC_NUM, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_ID and
	 * QTY; any failure on any record rolls back the updates from every earlier record.
	 */
	public boolean bind(Object input, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			RecordSet records = (RecordSet) input;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			BigDecimal unitId;
			unitId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
			SysUserPaHome sysUserPA = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPA.validate(null, "SD_BINDING_MODIFY", unitId,
					errorHolder))
				throw new Exception(errorHolder.value);
			String supDocType = "";
			String supDocNum = "";
			String dmdDocType = "";
			String dmdDocNum = "";

			BigDecimal prodId = null;
			BigDecimal qty = null;
			BigDecimal expdBndQty = null;
			BigDecimal bndQty = null;
			// Reuses one NamedStatement throughout, so each step calls prepare again and rebinds
			// every parameter it uses.
			for (int i = 0; i < records.recordCount(); i++) {
				Record record = records.getRecord(i);

				supDocType = record.getField("SUP_DOC_TYPE").getString();
				supDocNum = record.getField("SUP_DOC_NUM").getString();
				dmdDocType = record.getField("DMD_DOC_TYPE").getString();
				dmdDocNum = record.getField("DMD_DOC_NUM").getString();
				prodId = record.getField("PROD_ID").getNumber();
				qty = record.getField("QTY").getNumber();

				// 更新入库端平衡信息
				st.prepare(supplyBindSql);

				st.setBigDecimal("EXPD_BND_QTY", qty);
				st.setBigDecimal("BND_QTY", qty);
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("SUP_DOC_TYPE", supDocType);
				st.setString("SUP_DOC_NUM", supDocNum);
				st.setBigDecimal("PROD_ID", prodId);

				// Zero rows means there is no supply line for this unit, document and product, so
				// nothing is bound.
				int updateRowCount = st.executeUpdate();

				if (updateRowCount == 0) {
					throw new IllogicException(messages
							.getString("MSG_UNKNOWN_SUPPLY"));
				}

				// Reads the supply line back inside the same transaction to check what the update
				// left.
				st.prepare("SELECT EXPD_BND_QTY, BND_QTY FROM SUP WHERE "
						+ "UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE "
						+ "AND SUP_DOC_NUM = :SUP_DOC_NUM AND PROD_ID = :PROD_ID");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("SUP_DOC_TYPE", supDocType);
				st.setString("SUP_DOC_NUM", supDocNum);
				st.setBigDecimal("PROD_ID", prodId);
				ResultSet supQtyResultSet = st.executeQuery();
				// The update has just matched this row, so next() is expected to land on it.
				supQtyResultSet.next();
				BigDecimal supExpdBndQty = supQtyResultSet
						.getBigDecimal("EXPD_BND_QTY");
				BigDecimal supBndQty = supQtyResultSet.getBigDecimal("BND_QTY");
				// Rejects a bind that drives EXPD_BND_QTY below zero while BND_QTY is positive;
				// for example EXPD_BND_QTY 3 and qty 5 leave -2 and 5, which throws.
				if (supExpdBndQty.compareTo(BigDecimal.ZERO) < 0
						&& supBndQty.compareTo(BigDecimal.ZERO) > 0)
					throw new IllogicException(
							messages
									.getString("MSG_INSUFFECIENT_EXPD_BND_QTY_IN_SUPPLY"));
				// A positive qty must not leave BND_QTY below zero on the supply line.
				if (supBndQty.compareTo(BigDecimal.ZERO) < 0
						&& qty.compareTo(BigDecimal.ZERO) > 0)
					throw new IllogicException(
							messages
									.getString("MSG_BND_QTY_IN_SUPPLY_MUST_BE_NO_LESS_THAN_ZERO"));

				// 更新需求端平衡信息
				st.prepare(demandBindSql);
				st.setBigDecimal("EXPD_BND_QTY", qty);
				st.setBigDecimal("BND_QTY", qty);
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("DMD_DOC_TYPE", dmdDocType);
				st.setString("DMD_DOC_NUM", dmdDocNum);
				st.setBigDecimal("PROD_ID", prodId);

				// Zero rows means there is no demand line for this unit, document and product.
				updateRowCount = st.executeUpdate();
				if (updateRowCount == 0) {
					throw new IllogicException(messages
							.getString("MSG_UNKNOWN_DMD"));
				}

				st.prepare("SELECT EXPD_BND_QTY, BND_QTY FROM DMD WHERE "
						+ "UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE "
						+ "AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_ID = :PROD_ID");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("DMD_DOC_TYPE", dmdDocType);
				st.setString("DMD_DOC_NUM", dmdDocNum);
				st.setBigDecimal("PROD_ID", prodId);
				ResultSet dmdQtyResultSet = st.executeQuery();
				dmdQtyResultSet.next();
				BigDecimal dmdExpdBndQty = dmdQtyResultSet
						.getBigDecimal("EXPD_BND_QTY");
				BigDecimal dmdBndQty = dmdQtyResultSet.getBigDecimal("BND_QTY");
				// Applies the same two rules as the supply side, to the demand line, with the same
				// message keys.
				if (dmdExpdBndQty.compareTo(BigDecimal.ZERO) < 0
						&& dmdBndQty.compareTo(BigDecimal.ZERO) > 0)
					throw new IllogicException(
							messages
									.getString("MSG_INSUFFECIENT_EXPD_BND_QTY_IN_SUPPLY"));
				if (dmdBndQty.compareTo(BigDecimal.ZERO) < 0
						&& qty.compareTo(BigDecimal.ZERO) > 0)
					throw new IllogicException(
							messages
									.getString("MSG_BND_QTY_IN_SUPPLY_MUST_BE_NO_LESS_THAN_ZERO"));

				// 更新流向平衡信息
				st.prepare(sdBindQtySql);
				st.setBigDecimal("QTY", qty);
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("SUP_DOC_TYPE", supDocType);
				st.setString("SUP_DOC_NUM", supDocNum);
				st.setString("DMD_DOC_TYPE", dmdDocType);
				st.setString("DMD_DOC_NUM", dmdDocNum);
				st.setBigDecimal("PROD_ID", prodId);

				// No pair row exists yet, so a new row is created that holds qty as its whole
				// quantity.
				updateRowCount = st.executeUpdate();
				if (updateRowCount == 0) {
					st
							.prepare("INSERT INTO SD_BND (UNIT_ID, "
									+ "SUP_DOC_TYPE, SUP_DOC_NUM, "
									+ "DMD_DOC_TYPE, DMD_DOC_NUM, "
									+ "PROD_ID, QTY) "
									+ "VALUES (:UNIT_ID, "
									+ ":SUP_DOC_TYPE, :SUP_DOC_NUM, "
									+ ":DMD_DOC_TYPE, :DMD_DOC_NUM, "
									+ ":PROD_ID, :QTY)");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("SUP_DOC_TYPE", supDocType);
					st.setString("SUP_DOC_NUM", supDocNum);
					st.setString("DMD_DOC_TYPE", dmdDocType);
					st.setString("DMD_DOC_NUM", dmdDocNum);
					st.setBigDecimal("PROD_ID", prodId);
					st.setBigDecimal("QTY", qty);
					st.executeUpdate();
				}

				// Reads the pair quantity back after the update or insert, to decide whether to
				// delete it or reject it.
				st.prepare("SELECT QTY FROM SD_BND WHERE "
						+ "UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE "
						+ "AND SUP_DOC_NUM = :SUP_DOC_NUM AND DMD_DOC_TYPE = :DMD_DOC_TYPE "
						+ "AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_ID = :PROD_ID");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("SUP_DOC_TYPE", supDocType);
				st.setString("SUP_DOC_NUM", supDocNum);
				st.setString("DMD_DOC_TYPE", dmdDocType);
				st.setString("DMD_DOC_NUM", dmdDocNum);
				st.setBigDecimal("PROD_ID", prodId);
				ResultSet sdBndResultSet = st.executeQuery();
				sdBndResultSet.next();
				BigDecimal sdQty = sdBndResultSet.getBigDecimal("QTY");
				// A pair whose quantity reaches exactly zero is removed, so a full unbind leaves
				// no SD_BND row behind.
				if (sdQty.compareTo(BigDecimal.ZERO) == 0) {
					st
							.prepare("DELETE FROM SD_BND "
									+ "WHERE UNIT_ID = :UNIT_ID AND "
									+ "SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM "
									+ "AND DMD_DOC_TYPE = :DMD_DOC_TYPE AND DMD_DOC_NUM = :DMD_DOC_NUM "
									+ "AND PROD_ID = :PROD_ID");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("SUP_DOC_TYPE", supDocType);
					st.setString("SUP_DOC_NUM", supDocNum);
					st.setString("DMD_DOC_TYPE", dmdDocType);
					st.setString("DMD_DOC_NUM", dmdDocNum);
					st.setBigDecimal("PROD_ID", prodId);
					st.executeUpdate();
				}
				// A negative pair quantity means more was unbound than was bound; the throw leads
				// to the rollback in the catch.
				if (sdQty.compareTo(BigDecimal.ZERO) < 0)
					throw new IllogicException(
							messages
									.getString("MSG_SD_BND_QTY_MUST_BE_NO_LESS_THAN_ZERO"));
			}
			st.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// Undoes the SUP, DMD and SD_BND changes from every record processed so far, not only
			// the failing one.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Flips the sign of each QTY in place, so the caller's records keep the negated values
	 * afterwards; for example QTY 4 becomes -4, which raises EXPD_BND_QTY by 4 and lowers BND_QTY
	 * and the pair quantity by 4.
	 */
	public boolean unbind(Object input, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			RecordSet records = (RecordSet) input;
			Record record = null;
			for (int i = 0; i < records.recordCount(); i++) {
				
				record = records.getRecord(i);
				record.getField("QTY").setNumber(
						record.getField("QTY").getNumber().negate());				
			}
			// Calls bind through WaiterFactory rather than directly, and turns its false result
			// into an exception so the rollback below runs.
			if (!WaiterFactory.getWaiter(SdBindingHome.class)
					.bind(input, errorHolder))
				throw new Exception(errorHolder.value);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}

	}

}
