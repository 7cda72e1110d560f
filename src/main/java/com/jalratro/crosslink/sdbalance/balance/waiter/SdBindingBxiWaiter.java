/*
 * Lists, creates, adjusts and removes box bindings between supply and demand documents, always
 * scoped to the unit stored as OWNER_ID in the session context. list builds a filtered query over
 * the binding table joined to unit, product class and SAT tables, and loads the rows into the
 * caller's RecordSet. bind applies each input record's BOX as a signed amount. It moves that
 * amount from expected-bound to bound on the matching supply row and demand row, re-reading each
 * row to check the result. It then adds the amount to the binding row, inserting the row if absent
 * and deleting it when it reaches zero. unbind negates every BOX and sends the records through
 * bind, so both paths share the same checks, and both call TxUnit.setRollback on failure.
 */
package com.jalratro.crosslink.sdbalance.balance.waiter;

import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingBxiHome;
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
import java.util.ResourceBundle;

/**
 * Each method returns true on success, or false with the formatted exception text placed in
 * message instead of throwing.
 */
public class SdBindingBxiWaiter implements SdBindingBxiHome {

	/**
	 * Loads the Res bundle from this class's package; bind takes all of its error texts from it by
	 * key.
	 */
	private static final ResourceBundle messageBundle = 
			ResourceBundle.getBundle(SdBindingBxiWaiter.class.getPackage().getName() + ".Res");
	
	/**
	 * The INNER JOINs drop any binding whose unit or product class row is missing, while the LEFT
	 * OUTER JOIN keeps bindings with no matching SAT row, leaving SAT_NUM null. There is no WHERE
	 * clause here; list passes its filter to ProvideHelper.composeSql separately.
	 */
	private static final String listQuery = "SELECT " +
						"A.UNIT_ID, " +
						"B.UNIT_CODE, " +
						" A.SUP_DOC_TYPE, " +
						"A.SUP_DOC_NUM, " +
						"A.DMD_DOC_TYPE, " +
						"A.DMD_DOC_NUM, " +
						"A.PROD_CLS_ID, " +
						" C.PROD_CLS_CODE, " +
						"C.PROD_NAME, " +
						"A.COLOR_ID, " +
						"A.EDITION, " +
						"A.EGN_STR, " +
						"A.SAT_ID, " +
						"D.SAT_NUM, " +
						"A.UNIT_QTY, " +
						"C.SPEC_GRP_ID, " +
						"A.BOX " +
					"FROM ((" +
						"(" +
						"SD_BND_BXI A " +
						" INNER JOIN " +
						"SYS_UNIT B " +
						"ON " +
						"(" +
						"A.UNIT_ID = B.UNIT_ID" +
						")" +
						") " +
						"INNER JOIN " +
						"PROD_CLS C " +
						"ON " +
						"(" +
						"A.PROD_CLS_ID = C.PROD_CLS_ID" +
						")" +
						") " +
						"LEFT OUTER JOIN " +
						"SAT D " +
						"ON " +
						"(" +
						"A.SAT_ID = D.SAT_ID" +
						")" +
						")";
	
	/**
	 * A single statement shifts the amount between the two columns, so EXPD_BND_BOX + BND_BOX on
	 * the row stays the same. Example: EXPD_BND_BOX 10, BND_BOX 2, amount 3 gives 7 and 5; amount
	 * -3 gives 13 and -1.
	 */
	private static final String supplyUpdateSql = "UPDATE SUP_BXI " +
			"SET EXPD_BND_BOX = EXPD_BND_BOX - :EXPD_BND_BOX, " +
			"BND_BOX = BND_BOX + :BND_BOX " +
			"WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE " +
			"AND SUP_DOC_NUM = :SUP_DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID " +
			"AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR";
	
	/**
	 * Same shift as the supply update, applied to the demand row keyed by demand document type and
	 * number.
	 */
	private static final String demandUpdateSql = "UPDATE DMD_BXI " +
			"SET EXPD_BND_BOX = EXPD_BND_BOX - :EXPD_BND_BOX, " +
			"BND_BOX = BND_BOX + :BND_BOX " +
			"WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
			"AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID " +
			"AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR";
	
	/**
	 * Adds the signed amount to an existing binding row's BOX; when no row matches, bind inserts
	 * one instead.
	 */
	private static final String bindingUpdateSql = "UPDATE SD_BND_BXI " +
			"SET BOX = BOX + :BOX " +
			"WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE " +
			"AND SUP_DOC_NUM = :SUP_DOC_NUM AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
			"AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID " +
			"AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR";

	/**
	 * Runs the module check, then the view permission, then the query; any exception, including a
	 * failed permission, becomes a false return with message set.
	 */
	@Override
	public boolean list(Object criteria, VariantHolder<Object> result,
			VariantHolder<String> message) {
		
		try {

			AttributeJudger.checkEnabled("SD-BALANCE");
			
			// Maps each field name a caller may use in criteria to its table-qualified column in
			// listQuery; the map is handed to ProvideHelper.composeSql together with the criteria.
			HashMap queryMap = new HashMap();
			
			queryMap.put("UNIT_ID", "A.UNIT_ID");
			queryMap.put("UNIT_CODE", "B.UNIT_CODE");
			queryMap.put("SUP_DOC_TYPE", "A.SUP_DOC_TYPE");
			queryMap.put("SUP_DOC_NUM", "A.SUP_DOC_NUM");
			queryMap.put("DMD_DOC_TYPE", "A.DMD_DOC_TYPE");
			queryMap.put("DMD_DOC_NUM", "A.DMD_DOC_NUM");
			queryMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			queryMap.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
			queryMap.put("PROD_NAME", "C.PROD_NAME");
			queryMap.put("COLOR_ID", "A.COLOR_ID");
			queryMap.put("EDITION", "A.EDITION");
			queryMap.put("EGN_STR", "A.EGN_STR");
			queryMap.put("SAT_ID", "A.SAT_ID");
			queryMap.put("SAT_NUM", "D.SAT_NUM");
			queryMap.put("UNIT_QTY", "A.UNIT_QTY");
			queryMap.put("SPEC_GRP_ID", "C.SPEC_GRP_ID");
			queryMap.put("BOX", "A.BOX");

			// result.value must already hold a RecordSet, because the rows are loaded into that
			// object and no new one is created; any other type fails the cast and is reported
			// through message.
			RecordSet rs = (RecordSet) result.value;
		
			// The owner id from the session context is the UNIT_ID that every query and update in
			// this class is restricted to.
			BigDecimal uid = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			
			// The view check passes Global.UNKNOWN_ID as the third argument, whereas bind passes
			// the owner id.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"SD_BINDING_BXI_VIEW", Global.UNKNOWN_ID, message)) {
				// validate has already written the reason into message; rethrowing it sends that
				// text through ExceptionFormat in the catch.
				throw new Exception(message.value);
			}
			
			Connection con = TxUnit.getConnection();
			
			final String DEFAULT_IDIF = "A.PROD_CLS_ID";

			NamedStatement namedStatement = new NamedStatement(con);
	
			// The default condition adds a :UNIT_ID placeholder, so UNIT_ID has to be bound after
			// composeSql and before executeQuery.
			ProvideHelper.composeSql(namedStatement,
					listQuery,
					"A.UNIT_ID = :UNIT_ID", // DEFAULT_WHERE
					"", 
					"",
					DEFAULT_IDIF, criteria, queryMap);

			namedStatement.setBigDecimal("UNIT_ID", uid);
			
			// Copies every returned row into the caller's RecordSet.
			RecordSetHelper.loadFromResultSet(namedStatement
					.executeQuery(), rs);

			namedStatement.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Records are processed in order, each with the same sequence: supply update and check, demand
	 * update and check, binding upsert, zero-delete or negative check. The first exception stops
	 * the loop, and the catch calls TxUnit.setRollback.
	 */
	@Override
	public boolean bind(Object in, VariantHolder<String> message)
			throws RemoteException {
		try {
			
			// Each record must carry SUP_DOC_TYPE, SUP_DOC_NUM, DMD_DOC_TYPE, DMD_DOC_NUM,
			// PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY and BOX. BOX is signed:
			// positive from a direct call, negated when it comes through unbind.
			RecordSet rs = (RecordSet) in;
			
			// One statement object is reused for every query and update in the loop; each prepare
			// replaces the previous SQL, so all parameters are set again after it.
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			
			BigDecimal uid = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			
			// Requires the modify permission for the owner unit before anything is written.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"SD_BINDING_BXI_MODIFY", uid, message)) {
				throw new Exception(message.value);
			}
			
			String supDocType = "";
			String supDocNum = "";
			String dmdDocType = "";
			String dmdDocNum = "";
			BigDecimal prodClsId = null;
			BigDecimal colorId = null;
			String edition = "";
			String egnStr = "";
			BigDecimal satId = null;
			BigDecimal unitQty = null;
			BigDecimal box = null;
			
			BigDecimal satNum = null;
			BigDecimal prodClsCode = null;
			BigDecimal unitCode = null;
			
			for (int i = 0; i < rs.recordCount(); i++) {
				
				Record r = rs.getRecord(i);
				
				supDocType = r.getField("SUP_DOC_TYPE").getString();
				supDocNum = r.getField("SUP_DOC_NUM").getString();
				dmdDocType = r.getField("DMD_DOC_TYPE").getString();
				dmdDocNum = r.getField("DMD_DOC_NUM").getString();
				prodClsId = r.getField("PROD_CLS_ID").getNumber();
				colorId = r.getField("COLOR_ID").getNumber();
				edition = r.getField("EDITION").getString();
				egnStr = r.getField("EGN_STR").getString();
				satId = r.getField("SAT_ID").getNumber();
				unitQty = r.getField("UNIT_QTY").getNumber();
				box = r.getField("BOX").getNumber();
				
				// 证明供应匹配数量成功
				namedStatement.prepare(supplyUpdateSql);
				
				// Both parameters get the same amount, so the supply row's total of expected-bound
				// and bound boxes is unchanged by a binding.
				namedStatement.setBigDecimal("EXPD_BND_BOX", box);
				namedStatement.setBigDecimal("BND_BOX", box); // expdBndBoxIncrement == bndBoxIncrement
				namedStatement.setBigDecimal("UNIT_ID", uid);
				namedStatement.setString("SUP_DOC_TYPE", supDocType);
				namedStatement.setString("SUP_DOC_NUM", supDocNum);
				namedStatement.setBigDecimal("COLOR_ID", colorId);
				namedStatement.setString("EDITION", edition);
				namedStatement.setString("EGN_STR", egnStr);
				namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
				
				// No updated row means the owner unit has no supply line with this document and
				// product key.
				if (namedStatement.executeUpdate() == 0) {
					
					throw new IllogicException(messageBundle.getString("MSG_UNKNOWN_SUPPLY"));
				}
				
				// 核查匹配后数量是否大于等于0
				namedStatement.prepare("SELECT EXPD_BND_BOX, BND_BOX " +
						"FROM SUP_BXI " +
						"WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE " +
						"AND SUP_DOC_NUM = :SUP_DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID " +
						"AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");
				namedStatement.setBigDecimal("UNIT_ID", uid);
				namedStatement.setString("SUP_DOC_TYPE", supDocType);
				namedStatement.setString("SUP_DOC_NUM", supDocNum);
				namedStatement.setBigDecimal("COLOR_ID", colorId);
				namedStatement.setString("EDITION", edition);
				namedStatement.setString("EGN_STR", egnStr);
				namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
				ResultSet supplyRs = namedStatement.executeQuery();
				
				// The row is known to exist because the update above matched it, so the result of
				// next() is not checked.
				supplyRs.next();
				
				BigDecimal supplyExpdBndBox = supplyRs.getBigDecimal("EXPD_BND_BOX");
				BigDecimal supplyBndBox = supplyRs.getBigDecimal("BND_BOX");
				
				// Rejects a negative expected-bound count only while the bound count is positive.
				// Example: EXPD_BND_BOX 2, BND_BOX 1, box 3 gives -1 and 4, which throws.
				if (supplyExpdBndBox.compareTo(BigDecimal.ZERO) < 0 && supplyBndBox.compareTo(BigDecimal.ZERO) > 0) {
					
					throw new IllogicException(messageBundle.getString("MSG_INSUFFECIENT_EXPD_BND_BOX_IN_SUPPLY"));
				}
				
				// Fires only when box is positive. A negative box from unbind that takes BND_BOX
				// below zero, such as BND_BOX 2 with box -3, is not rejected by this condition.
				if (supplyBndBox.compareTo(BigDecimal.ZERO) < 0 && box.compareTo(BigDecimal.ZERO) > 0) {
					
					throw new IllogicException(messageBundle.getString("MSG_BND_BOX_IN_SUPPLY_MUST_BE_NO_LESS_THAN_ZERO"));
				}
				
				// 证明需求匹配数量成功
				namedStatement.prepare(demandUpdateSql);
				
				namedStatement.setBigDecimal("EXPD_BND_BOX", box);
				namedStatement.setBigDecimal("BND_BOX", box); // expdBndBoxIncrement == bndBoxIncrement
				namedStatement.setBigDecimal("UNIT_ID", uid);
				namedStatement.setString("DMD_DOC_TYPE", dmdDocType);
				namedStatement.setString("DMD_DOC_NUM", dmdDocNum);
				namedStatement.setBigDecimal("COLOR_ID", colorId);
				namedStatement.setString("EDITION", edition);
				namedStatement.setString("EGN_STR", egnStr);
				namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
				
				// No updated row means the owner unit has no demand line with this document and
				// product key.
				if (namedStatement.executeUpdate() == 0) {
					
					throw new IllogicException(messageBundle.getString("MSG_UNKNOWN_DMD"));
				}
				
				// 核查匹配后数量是否大于等于0
				namedStatement.prepare("SELECT EXPD_BND_BOX, BND_BOX " +
						"FROM DMD_BXI " +
						"WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
						"AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID " +
						"AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");
				namedStatement.setBigDecimal("UNIT_ID", uid);
				namedStatement.setString("DMD_DOC_TYPE", dmdDocType);
				namedStatement.setString("DMD_DOC_NUM", dmdDocNum);
				namedStatement.setBigDecimal("COLOR_ID", colorId);
				namedStatement.setString("EDITION", edition);
				namedStatement.setString("EGN_STR", egnStr);
				namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
				ResultSet demandRs = namedStatement.executeQuery();
				
				demandRs.next();
				
				BigDecimal demandExpdBndBox = demandRs.getBigDecimal("EXPD_BND_BOX");
				BigDecimal demandBndBox = demandRs.getBigDecimal("BND_BOX");
				
				// The demand-side checks apply the same two conditions as the supply side and
				// report the same message keys.
				if (demandExpdBndBox.compareTo(BigDecimal.ZERO) < 0 && demandBndBox.compareTo(BigDecimal.ZERO) > 0) {
					
					throw new IllogicException(messageBundle.getString("MSG_INSUFFECIENT_EXPD_BND_BOX_IN_SUPPLY"));
				}
				
				if (demandBndBox.compareTo(BigDecimal.ZERO) < 0 && box.compareTo(BigDecimal.ZERO) > 0) {
					
					throw new IllogicException(messageBundle.getString("MSG_BND_BOX_IN_SUPPLY_MUST_BE_NO_LESS_THAN_ZERO"));
				}
				
				// 证明已绑定数量更新成功
				namedStatement.prepare(bindingUpdateSql);
				namedStatement.setBigDecimal("BOX", box);
				namedStatement.setBigDecimal("UNIT_ID", uid);
				namedStatement.setString("SUP_DOC_TYPE", supDocType);
				namedStatement.setString("SUP_DOC_NUM", supDocNum);
				namedStatement.setString("DMD_DOC_TYPE", dmdDocType);
				namedStatement.setString("DMD_DOC_NUM", dmdDocNum);
				namedStatement.setBigDecimal("COLOR_ID", colorId);
				namedStatement.setString("EDITION", edition);
				namedStatement.setString("EGN_STR", egnStr);
				namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
				
				// A zero count means there is no binding row for this supply, demand and product
				// key yet, so one is inserted with box as its starting BOX. SAT_ID and UNIT_QTY
				// are written only on insert; an existing row keeps its own values.
				if (namedStatement.executeUpdate() == 0) {
					
					namedStatement.prepare("INSERT INTO SD_BND_BXI " +
							"(UNIT_ID, SUP_DOC_TYPE, SUP_DOC_NUM, DMD_DOC_TYPE, " +
							"DMD_DOC_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " +
							"SAT_ID, UNIT_QTY, BOX) " +
							"VALUES (:UNIT_ID, :SUP_DOC_TYPE, :SUP_DOC_NUM, :DMD_DOC_TYPE, " +
							":DMD_DOC_NUM, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, " +
							":SAT_ID, :UNIT_QTY, :BOX)");
					
					namedStatement.setBigDecimal("UNIT_ID", uid);
					namedStatement.setString("SUP_DOC_TYPE", supDocType);
					namedStatement.setString("SUP_DOC_NUM", supDocNum);
					namedStatement.setString("DMD_DOC_TYPE", dmdDocType);
					namedStatement.setString("DMD_DOC_NUM", dmdDocNum);
					namedStatement.setBigDecimal("COLOR_ID", colorId);
					namedStatement.setString("EDITION", edition);
					namedStatement.setString("EGN_STR", egnStr);
					namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
					namedStatement.setBigDecimal("SAT_ID", satId);
					namedStatement.setBigDecimal("UNIT_QTY", unitQty);
					namedStatement.setBigDecimal("BOX", box);
					
					namedStatement.executeUpdate();
				}
				
				// 核查已绑定数量是否大于等于0
				namedStatement.prepare("SELECT BOX " +
						"FROM SD_BND_BXI " +
						"WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE " +
						"AND SUP_DOC_NUM = :SUP_DOC_NUM AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
						"AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID " +
						"AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");
				namedStatement.setBigDecimal("UNIT_ID", uid);
				namedStatement.setString("SUP_DOC_TYPE", supDocType);
				namedStatement.setString("SUP_DOC_NUM", supDocNum);
				namedStatement.setString("DMD_DOC_TYPE", dmdDocType);
				namedStatement.setString("DMD_DOC_NUM", dmdDocNum);
				namedStatement.setBigDecimal("COLOR_ID", colorId);
				namedStatement.setString("EDITION", edition);
				namedStatement.setString("EGN_STR", egnStr);
				namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
				
				ResultSet bndBindingRs = namedStatement.executeQuery();
				
				// The row exists here, either from the update or from the insert just above.
				bndBindingRs.next();
				
				BigDecimal bndBox = bndBindingRs.getBigDecimal("BOX");
				
				// A binding that has returned to zero is deleted, so list no longer shows it.
				// Example: BOX 5 and unbind amount -5 leave 0, and the row is removed.
				if (bndBox.compareTo(BigDecimal.ZERO) == 0) {
					
					namedStatement.prepare("DELETE FROM SD_BND_BXI " +
							"WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE " +
							"AND SUP_DOC_NUM = :SUP_DOC_NUM AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
							"AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID " +
							"AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");
					
					namedStatement.setBigDecimal("UNIT_ID", uid);
					namedStatement.setString("SUP_DOC_TYPE", supDocType);
					namedStatement.setString("SUP_DOC_NUM", supDocNum);
					namedStatement.setString("DMD_DOC_TYPE", dmdDocType);
					namedStatement.setString("DMD_DOC_NUM", dmdDocNum);
					namedStatement.setBigDecimal("COLOR_ID", colorId);
					namedStatement.setString("EDITION", edition);
					namedStatement.setString("EGN_STR", egnStr);
					namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
					
					namedStatement.executeUpdate();
				}
				
				// A negative result, such as BOX 2 with amount -5 giving -3, throws, which sends
				// control to the catch that calls TxUnit.setRollback.
				if (bndBox.compareTo(BigDecimal.ZERO) < 0) {
					
					throw new IllogicException(messageBundle.getString("MSG_SD_BND_BOX_MUST_BE_NO_LESS_THAN_ZERO"));
				}
			}
			
			namedStatement.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reuses bind with negated amounts instead of running separate SQL, so every supply, demand
	 * and binding check applies to unbinding in the same way.
	 */
	@Override
	public boolean unbind(Object in, VariantHolder<String> message)
			throws RemoteException {

		try {
			RecordSet rs = (RecordSet) in;
			
			Object out = null;

			// reverse bindings
			for (int i = 0; i < rs.recordCount(); i++) {
				// The negation is written into the caller's records and stays there after the
				// method returns. A record without a BOX number fails here, and the exception is
				// reported through message.
				Record r = rs.getRecord(i);
				r.getField("BOX").setNumber(
					r.getField("BOX").getNumber().negate());
			}
			
			// bind is obtained through WaiterFactory, and it carries out the modify permission
			// check; unbind has no permission check of its own.
			if (!WaiterFactory.getWaiter(
					SdBindingBxiHome.class).bind(in, message)) {
				throw new Exception(message.value);
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

}
