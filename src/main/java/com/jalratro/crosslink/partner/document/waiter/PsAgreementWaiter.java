/*
 * Stores and reads agreements between a vender and a vendee, each keyed by the array {venderId,
 * vendeeId, psaCtlr}. An agreement is a header row in PSA plus CHA and three detail tables:
 * PSA_DR, PSA_RTR and PSA_TR. Reads append a WHERE to fixed SELECT texts and load into a four-slot
 * RecordSet array ordered header, DR, RTR, TR. Writes take a DeltaRecordSet array in the same
 * order and pass it table by table to one ResolveHelper, whose table, childTables and
 * foreignKeyValues are reset before each save. All work runs on TxUnit's connection, and writing
 * methods check a permission first and call TxUnit.setRollback on any failure, so a partial save
 * is undone. getByVender and getByVendee resolve the controller flag and then delegate to get.
 */
package com.jalratro.crosslink.partner.document.waiter;

import com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 合作协议<br/>
 * 说明：供应商和采购商之间合作的规则，均由此协议控制<br/>
 * 备注：合作控制字的含义：<br/>
 * R：表示控制权在供应商<br/>
 * E：表示控制权在采购商<br/>
 **/
public class PsAgreementWaiter implements PsAgreementHome {

//----------------------------- Begin SQL Clause -----------------------------

	private static final String PSA_SQL = "SELECT A.VENDER_ID, K.UNIT_CODE AS VENDER_CODE, $IIF$(A.PSA_CTLR = 'R', '*', M.UNIT_NUM) AS VENDER_NUM, K.UNIT_NAME AS VENDER_NAME, A.VENDEE_ID, L.UNIT_CODE AS VENDEE_CODE, $IIF$(A.PSA_CTLR = 'E', '*', N.UNIT_NUM) AS VENDEE_NUM, L.UNIT_NAME AS VENDEE_NAME, A.PSA_CTLR, A.VDR_PSA_NUM, A.VDE_PSA_NUM, A.EFF_DATE, A.EXPD_DATE, A.PU_PRL_REF_ID, E.UNIT_NUM AS PU_PRL_REF_NUM, F.UNIT_NAME AS PU_PRL_REF_NAME, A.SL_PRL_REF_ID, G.UNIT_NUM AS SL_PRL_REF_NUM, H.UNIT_NAME AS SL_PRL_REF_NAME, A.DFLT_DISC_RATE, A.DFLT_PSC_TYPE, A.DFLT_RTC_TYPE, A.DFLT_TAX_RATE, A.PS_DPST_RATE, A.PS_GM_RATE, A.RTN_CTRL, A.DFLT_IS_CMS, A.DFLT_RTNA_RATE, A.RWD_ENC_RATE, A.RTN_ACC_RATE, A.TRAN_UNIT_ID, O.UNIT_CODE AS TRAN_UNIT_CODE, O.UNIT_NAME AS TRAN_UNIT_NAME, B.AUTH_MODE, B.MAN_MODE, B.AUTH_AREA, B.LIC_FEE, B.STL_DLY_DAYS, B.RT_PRL_REF_ID, I.UNIT_NUM AS RT_PRL_REF_NUM, J.UNIT_NAME AS RT_PRL_REF_NAME, A.UPD_TIME, A.OPR_ID, Q.PRSNL_CODE AS OPR_CODE, Q.FULL_NAME AS OPR_NAME FROM (((((((((((((((PSA A LEFT OUTER JOIN CHA B ON (A.VENDER_ID = B.VENDER_ID AND A.VENDEE_ID= B.VENDEE_ID AND A.PSA_CTLR = B.PSA_CTLR)) LEFT OUTER JOIN VENDER C ON (A.VENDER_ID = C.VENDER_ID AND A.VENDEE_ID = C.OWNER_ID AND A.PSA_CTLR = C.PSA_CTLR)) LEFT OUTER JOIN VENDEE D ON (A.VENDEE_ID = D.VENDEE_ID AND A.VENDER_ID = D.OWNER_ID AND A.PSA_CTLR = D.PSA_CTLR)) LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.PU_PRL_REF_ID = E.UNIT_ID AND A.VENDEE_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.PU_PRL_REF_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.SL_PRL_REF_ID = G.UNIT_ID AND A.VENDER_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT H ON (A.SL_PRL_REF_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER I ON (B.RT_PRL_REF_ID = I.UNIT_ID AND B.VENDER_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT J ON (B.RT_PRL_REF_ID = J.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT K ON (A.VENDER_ID = K.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT L ON (A.VENDEE_ID = L.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER M ON (A.VENDER_ID = M.UNIT_ID AND A.VENDEE_ID = M.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER N ON (A.VENDEE_ID = N.UNIT_ID AND A.VENDER_ID = N.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT O ON (A.TRAN_UNIT_ID = O.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL Q ON (A.OPR_ID = Q.PRSNL_ID))";

	/**
	 * Detail query for PSA_DR; callers append a WHERE on the agreement key using A.-prefixed
	 * columns. The LEFT JOIN keeps rows whose PROD_CAT_ID has no PROD_CAT match, such as the '*'
	 * written by add and modify, and reports their name as '0'.
	 */
	private static final String PSA_DR_SQL = "SELECT A.PSC_TYPE, A.PROD_CAT_ID, A.MIN_PRICE, A.MAX_PRICE, A.DISC_RATE, $IIF$(B.PROD_CAT_NAME IS NULL, '0', B.PROD_CAT_NAME) AS PROD_CAT_NAME FROM PSA_DR A LEFT OUTER JOIN PROD_CAT B ON (A.PROD_CAT_ID = B.PROD_CAT_ID) ";

	/**
	 * Return-rate detail query in the same shape; here an unmatched category yields a null
	 * PROD_CAT_NAME rather than '0'.
	 */
	private static final String PSA_RTR_SQL = "SELECT A.PSC_TYPE, A.PROD_CAT_ID, A.RTNA_RATE, B.PROD_CAT_NAME FROM PSA_RTR A LEFT OUTER JOIN PROD_CAT B ON (A.PROD_CAT_ID = B.PROD_CAT_ID) ";

	/**
	 * Tax-rate detail query in the same shape, joined to PROD_CAT only for the display name.
	 */
	private static final String PSA_TR_SQL = "SELECT A.PSC_TYPE, A.PROD_CAT_ID, A.TAX_RATE, B.PROD_CAT_NAME FROM PSA_TR A LEFT OUTER JOIN PROD_CAT B ON (A.PROD_CAT_ID = B.PROD_CAT_ID) ";

//------------------------------ End SQL Clause ------------------------------

	private static final ResourceBundle MESSAGES = ResourceBundle
			.getBundle(PsAgreementWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Fills record sets with the columns of the four queries but no rows, so a client can build
	 * new records. A null holder gets a fresh array of four TransientRecordSets; a supplied array
	 * needs at least four slots, and a null slot is skipped. Returns false with the formatted
	 * error instead of throwing.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder) {
		try {
			if (dataHolder.value == null) {
				dataHolder.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}
			// Slots are fixed by position: 0 header, 1 DR, 2 RTR, 3 TR; every method in this class
			// uses this order.
			RecordSet psaSet = ((RecordSet[]) dataHolder.value)[0];
			RecordSet drSet = ((RecordSet[]) dataHolder.value)[1];
			RecordSet rtrSet = ((RecordSet[]) dataHolder.value)[2];
			RecordSet trSet = ((RecordSet[]) dataHolder.value)[3];

			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			// The condition 1 = 2 matches no row, so only the column layout reaches the record
			// set. The header query runs even when slot 0 is null.
			statement.prepare(PSA_SQL + "WHERE 1 = 2"); // $NON-NLS-1$
			ResultSet resultSet = statement.executeQuery();
			if (psaSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, psaSet);
			}
			if (drSet != null) {
				statement.prepare(PSA_DR_SQL + "WHERE 1 = 2"); // $NON-NLS-1$
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						drSet);
			}
			if (rtrSet != null) {
				statement.prepare(PSA_RTR_SQL + "WHERE 1 = 2"); // $NON-NLS-1$
				RecordSetHelper
						.loadFromResultSet(statement.executeQuery(), rtrSet);
			}
			if (trSet != null) {
				statement.prepare(PSA_TR_SQL + "WHERE 1 = 2"); // $NON-NLS-1$
				RecordSetHelper
						.loadFromResultSet(statement.executeQuery(), trSet);
			}
			statement.close();
			return true;
		} catch (Exception e) {
			// The error text goes into errorHolder and the caller learns of the failure from the
			// false return.
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	/**
	 * Loads one agreement by the key array {venderId, vendeeId, psaCtlr}. With a null dataHolder
	 * it only tests existence; a holder with a null value gets four new sets. Returns whether the
	 * header row exists, and when it doesn't, errorHolder receives MSG_PSA_NOT_FOUND. Any
	 * exception, including a malformed key, is rethrown as RemoteException, unlike list and
	 * getStructure, which return false.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal venderId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal vendeeId = (BigDecimal) ((Object[]) key)[1];
			String psaCtlr = (String) ((Object[]) key)[2];

			if (dataHolder != null && dataHolder.value == null) {
				dataHolder.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}
			RecordSet psaSet = dataHolder != null ? ((RecordSet[]) dataHolder.value)[0] : null;
			// The length checks let a shorter array skip slots; example: an array of length 2
			// loads header and DR, while RTR and TR stay null and their queries are not run.
			RecordSet drSet = dataHolder != null && ((RecordSet[]) dataHolder.value).length >= 2 ? ((RecordSet[]) dataHolder.value)[1] : null;
			RecordSet rtrSet = dataHolder != null && ((RecordSet[]) dataHolder.value).length >= 3 ? ((RecordSet[]) dataHolder.value)[2] : null;
			RecordSet trSet = dataHolder != null && ((RecordSet[]) dataHolder.value).length >= 4 ? ((RecordSet[]) dataHolder.value)[3] : null;

			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			// The same three named values are set again after every prepare below, because each
			// prepare replaces the statement text.
			statement.prepare(PSA_SQL
					+ "WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR "); // $NON-NLS-1$
			statement.setBigDecimal("VENDER_ID", venderId); // $NON-NLS-1$
			statement.setBigDecimal("VENDEE_ID", vendeeId); // $NON-NLS-1$
			statement.setString("PSA_CTLR", psaCtlr); // $NON-NLS-1$
			ResultSet resultSet = statement.executeQuery();
			boolean found;
			// found comes from the loaded row count when a header set exists, otherwise from one
			// next() on the raw result, which is then closed because no loader consumes it.
			if (psaSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, psaSet);
				found = psaSet.recordCount() > 0;
			} else {
				found = resultSet.next();
				resultSet.close();
			}
			// Detail sets load even when the header is missing, so they come back empty in that
			// case.
			if (drSet != null) {
				statement.prepare(PSA_DR_SQL
						+ "WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR "); // $NON-NLS-1$
				statement.setBigDecimal("VENDER_ID", venderId); // $NON-NLS-1$
				statement.setBigDecimal("VENDEE_ID", vendeeId); // $NON-NLS-1$
				statement.setString("PSA_CTLR", psaCtlr); // $NON-NLS-1$
				RecordSetHelper
						.loadFromResultSet(statement.executeQuery(), drSet);
			}
			if (rtrSet != null) {
				statement.prepare(PSA_RTR_SQL
						+ "WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR "); // $NON-NLS-1$
				statement.setBigDecimal("VENDER_ID", venderId); // $NON-NLS-1$
				statement.setBigDecimal("VENDEE_ID", vendeeId); // $NON-NLS-1$
				statement.setString("PSA_CTLR", psaCtlr); // $NON-NLS-1$
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						rtrSet);
			}
			if (trSet != null) {
				statement.prepare(PSA_TR_SQL
						+ "WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR "); // $NON-NLS-1$
				statement.setBigDecimal("VENDER_ID", venderId); // $NON-NLS-1$
				statement.setBigDecimal("VENDEE_ID", vendeeId); // $NON-NLS-1$
				statement.setString("PSA_CTLR", psaCtlr); // $NON-NLS-1$
				RecordSetHelper
						.loadFromResultSet(statement.executeQuery(), trSet);
			}
			statement.close();

			// The message names both parties by unit code, looked up here because no header row
			// was read. The caption defaults to the VENDER label and switches to VENDEE only for
			// the flag 'E'; a null or 'R' flag keeps VENDER.
			if (!found) {
				SysUnitHome unitHome = WaiterFactory
						.getWaiter(SysUnitHome.class);
				String venderCode = unitHome.getCode(venderId);
				String vendeeCode = unitHome.getCode(vendeeId);
				String caption = DataModel.getDefault().getCaption("VENDER");
				if (psaCtlr != null && psaCtlr.equals("E")) {
					caption = DataModel.getDefault().getCaption("VENDEE");
				}
				errorHolder.value = MessageFormat.format(
						MESSAGES.getString("MSG_PSA_NOT_FOUND"), venderCode,
						vendeeCode, caption);
			}

			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists the agreements visible to the session's owner into the RecordSet already held in
	 * dataHolder, after the PS_AGREEMENT_VIEW permission check. Conditions from params are turned
	 * into SQL by ProvideHelper.composeSql using columnMap. Returns false with the error text on
	 * failure; no rollback is set since nothing is written.
	 */
	@Override
	public boolean list(Object params, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder) {
		try {
			RecordSet rs = (RecordSet) dataHolder.value;

			// 权限验证
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// validate fills errorHolder itself on refusal; throwing that text sends it through
			// the common catch, so every failure leaves the method the same way.
			if (!sysUserPa.validate(null, "PS_AGREEMENT_VIEW",
					Global.UNKNOWN_ID, errorHolder)) { // $NON-NLS-1$
				throw new Exception(errorHolder.value);
			}

			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			// Maps each output column name to the SQL expression behind it, so conditions in
			// params can be rewritten against the joined tables; a column left out here cannot be
			// addressed through params. The two NUM entries repeat the '*' substitution of
			// PSA_SQL.
			HashMap columnMap = new HashMap();
			columnMap.put("VENDER_ID", "A.VENDER_ID"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("VENDER_CODE", "K.UNIT_CODE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("VENDER_NUM", "$IIF$(A.PSA_CTLR = 'R', '*', M.UNIT_NUM)"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("VENDER_NAME", "K.UNIT_NAME"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("VENDEE_ID", "A.VENDEE_ID"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("VENDEE_CODE", "L.UNIT_CODE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("VENDEE_NUM", "$IIF$(A.PSA_CTLR = 'E', '*', N.UNIT_NUM)"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("VENDEE_NAME", "L.UNIT_NAME"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("PSA_CTLR", "A.PSA_CTLR"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("VDR_PSA_NUM", "A.VDR_PSA_NUM"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("VDE_PSA_NUM", "A.VDE_PSA_NUM"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("EFF_DATE", "A.EFF_DATE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("EXPD_DATE", "A.EXPD_DATE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("PU_PRL_REF_ID", "A.PU_PRL_REF_ID"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("PU_PRL_REF_NUM", "E.UNIT_NUM"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("PU_PRL_REF_NAME", "F.UNIT_NAME"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("SL_PRL_REF_ID", "A.SL_PRL_REF_ID"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("SL_PRL_REF_NUM", "G.UNIT_NUM"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("SL_PRL_REF_NAME", "H.UNIT_NAME"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("DFLT_DISC_RATE", "A.DFLT_DISC_RATE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("DFLT_TAX_RATE", "A.DFLT_TAX_RATE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("PS_DPST_RATE", "A.PS_DPST_RATE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("PS_GM_RATE", "A.PS_GM_RATE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("RTN_CTRL", "A.RTN_CTRL"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("DFLT_RTNA_RATE", "A.DFLT_RTNA_RATE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("DFLT_IS_CMS", "A.DFLT_IS_CMS"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("RWD_ENC_RATE", "A.RWD_ENC_RATE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("RTN_ACC_RATE", "A.RTN_ACC_RATE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("TRAN_UNIT_ID", "A.TRAN_UNIT_ID"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("DFLT_PSC_TYPE", "A.DFLT_PSC_TYPE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("DFLT_RTC_TYPE", "A.DFLT_RTC_TYPE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("AUTH_MODE", "B.AUTH_MODE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("MAN_MODE", "B.MAN_MODE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("AUTH_AREA", "B.AUTH_AREA"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("LIC_FEE", "B.LIC_FEE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("STL_DLY_DAYS", "B.STL_DLY_DAYS"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("RT_PRL_REF_ID", "B.RT_PRL_REF_ID"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("RT_PRL_REF_NUM", "I.UNIT_NUM"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("RT_PRL_REF_NAME", "J.UNIT_NAME"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("UPD_TIME", "A.UPD_TIME"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("OPR_ID", "A.OPR_ID"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("OPR_CODE", "Q.PRSNL_CODE"); // $NON-NLS-1$ // $NON-NLS-2$
			columnMap.put("OPR_NAME", "Q.FULL_NAME"); // $NON-NLS-1$ // $NON-NLS-2$

			// OWNER_ID comes from the session context, so the result depends on who is signed in.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID"); // $NON-NLS-1$

			// The fixed condition keeps agreements where the owner holds the VENDER row (C) or the
			// VENDEE row (D) for that pair and controller; the same owner id is bound under two
			// names.
			ProvideHelper.composeSql(statement, PSA_SQL,
					"C.OWNER_ID = :OWNER_ID_1 OR D.OWNER_ID = :OWNER_ID_2", "",
					"", "M.UNIT_NUM, N.UNIT_NUM", params, columnMap); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$

			statement.setBigDecimal("OWNER_ID_1", ownerId); // $NON-NLS-1$
			statement.setBigDecimal("OWNER_ID_2", ownerId); // $NON-NLS-1$

			// dataHolder.value must already hold a RecordSet; rows are loaded into the caller's
			// set.
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	/**
	 * Creates an agreement from four delta sets in slot order, with key {venderId, vendeeId,
	 * psaCtlr} echoed unchanged into keyHolder. Saves the header into PSA, then the same header
	 * into CHA, then the three detail tables, all in one transaction that is marked for rollback
	 * on any failure. When resultHolder is given it receives the saved sets copied back into delta
	 * form.
	 */
	@Override
	public boolean add(Object key, Object deltaSets,
			VariantHolder<Object> keyHolder,
			VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
		try {
			// Set first because the key map below reads the key from keyHolder.
			keyHolder.value = key;

			// 权限验证
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPa.validate(null, "PS_AGREEMENT_ADD",
					Global.UNKNOWN_ID, errorHolder)) { // $NON-NLS-1$
				throw new Exception(errorHolder.value);
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "PSA"; // $NON-NLS-1$
			helper.childTables = new String[] { "PSA_RTR", "PSA_DR", "PSA_TR" }; // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
			helper.option = 1;

			// The delta array must have four slots in header, DR, RTR, TR order; a missing slot
			// fails the cast or index and the add rolls back.
			DeltaRecordSet psaSet = ((DeltaRecordSet[]) deltaSets)[0];
			DeltaRecordSet drSet = ((DeltaRecordSet[]) deltaSets)[1];
			DeltaRecordSet rtrSet = ((DeltaRecordSet[]) deltaSets)[2];
			DeltaRecordSet trSet = ((DeltaRecordSet[]) deltaSets)[3];

			// Only new record 0 is stamped, with the operator id, code and name from the session's
			// USER_ID, USER_CODE and USER_NAME topics.
			psaSet.getNewRecord(0)
					.getField("OPR_ID") // $NON-NLS-1$
					.setNumber(
							(BigDecimal) WaiterFactory.getSession().getContext()
									.getTopic("USER_ID")); // $NON-NLS-1$
			psaSet.getNewRecord(0)
					.getField("OPR_CODE")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_CODE")); // $NON-NLS-1$
			psaSet.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME")); // $NON-NLS-1$

			SysInformationHome waiter = WaiterFactory.getWaiter(SysInformationHome.class);
			// The update time comes from SysInformationHome.now rather than from the local clock.
			psaSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(waiter.now()); //$NON-NLS-1$

			// 设定PSA表主键
			HashMap map = new HashMap();
			// The same map is set as foreignKeyValues for every table saved below, so the header
			// and its details are saved against one key.
			map.put("VENDER_ID", ((Object[]) keyHolder.value)[0]); // $NON-NLS-1$
			map.put("VENDEE_ID", ((Object[]) keyHolder.value)[1]); // $NON-NLS-1$
			map.put("PSA_CTLR", ((Object[]) keyHolder.value)[2]); // $NON-NLS-1$
			helper.foreignKeyValues = map;
			helper.save(psaSet);

			// 判断系统配置是否允许供应商对一个采购商签署分离协议
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			boolean isSeparatedAllowed = BoolStr.getBoolean(sysParameterHome.getValue("PSA_SEPARATED_ALLOWED")); //$NON-NLS-1$
			// The count runs after the header save, so it includes the new row: 2 or more means
			// the same vender and vendee already have an agreement under the other flag, and the
			// exception rolls back the insert. Example: existing (10, 20, 'R') plus new (10, 20,
			// 'E') gives CNT 2.
			if (!isSeparatedAllowed) {
				NamedStatement statement = new NamedStatement(TxUnit.getConnection());
				statement.prepare("SELECT COUNT(*) AS CNT FROM PSA WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID"); //$NON-NLS-1$
				statement.setBigDecimal("VENDER_ID", (BigDecimal) ((Object[]) keyHolder.value)[0]); //$NON-NLS-1$
				statement.setBigDecimal("VENDEE_ID", (BigDecimal) ((Object[]) keyHolder.value)[1]); //$NON-NLS-1$
				ResultSet resultSet = statement.executeQuery();
				if (resultSet.next()) {
					if (resultSet.getInt("CNT") > 1) { //$NON-NLS-1$
						throw new Exception(MESSAGES.getString("MSG_PSA_SEPARATED_IS_NOT_ALLOWED")); //$NON-NLS-1$
					}
				}
				statement.close();
			}

			// ResolveHelper:CHA
			helper.table = "CHA"; // $NON-NLS-1$
			// CHA is saved from the header set because the header carries CHA's columns
			// (AUTH_MODE, MAN_MODE, AUTH_AREA, LIC_FEE, STL_DLY_DAYS, RT_PRL_REF_ID), as read
			// through PSA_SQL's join on B; childTables is cleared for this table.
			helper.childTables = null;
			helper.option = 1;
			helper.foreignKeyValues = map;
			helper.save(psaSet);

			// ResolveHelper:PSA_DR
			helper.table = "PSA_DR"; // $NON-NLS-1$
			helper.childTables = null;
			// Empty PSC_TYPE and PROD_CAT_ID are written as '*' so no stored key part is empty;
			// example: a row entered with no type and no category is saved as ('*', '*').
			for (int i = 0; i < drSet.recordCount(); i++) {
				if (drSet.getNewRecord(i).getField("PSC_TYPE").getString().length() == 0) { //$NON-NLS-1$
					drSet.getNewRecord(i).getField("PSC_TYPE").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (drSet.getNewRecord(i).getField("PROD_CAT_ID").getString().length() == 0) { //$NON-NLS-1$
					drSet.getNewRecord(i).getField("PROD_CAT_ID").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// The price bounds belong to the key: an unbounded one is stored as GLOBAL_ID, as in modify.
				if (drSet.getNewRecord(i).getField("MIN_PRICE").isNull()) { // $NON-NLS-1$
					drSet.getNewRecord(i).getField("MIN_PRICE").setNumber(Global.GLOBAL_ID); // $NON-NLS-1$
				}
				if (drSet.getNewRecord(i).getField("MAX_PRICE").isNull()) { // $NON-NLS-1$
					drSet.getNewRecord(i).getField("MAX_PRICE").setNumber(Global.GLOBAL_ID); // $NON-NLS-1$
				}
			}
			// foreignKeyValues still holds the agreement key map set for the header when the DR
			// rows are saved.
			helper.save(drSet);

			// ResolveHelper:PSA_RTR
			helper.table = "PSA_RTR"; // $NON-NLS-1$
			// Return-rate and tax-rate rows get the same '*' defaulting; they carry no price
			// bounds.
			for (int i = 0; i < rtrSet.recordCount(); i++) {
				if (rtrSet.getNewRecord(i).getField("PSC_TYPE").getString().length() == 0) { //$NON-NLS-1$
					rtrSet.getNewRecord(i).getField("PSC_TYPE").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (rtrSet.getNewRecord(i).getField("PROD_CAT_ID").getString().length() == 0) { //$NON-NLS-1$
					rtrSet.getNewRecord(i).getField("PROD_CAT_ID").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			helper.childTables = null;
			helper.save(rtrSet);

			// ResolveHelper:PSA_TR
			helper.table = "PSA_TR"; // $NON-NLS-1$
			for (int i = 0; i < trSet.recordCount(); i++) {
				if (trSet.getNewRecord(i).getField("PSC_TYPE").getString().length() == 0) { //$NON-NLS-1$
					trSet.getNewRecord(i).getField("PSC_TYPE").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (trSet.getNewRecord(i).getField("PROD_CAT_ID").getString().length() == 0) { //$NON-NLS-1$
					trSet.getNewRecord(i).getField("PROD_CAT_ID").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			helper.childTables = null;
			helper.save(trSet);

			// Results are built only when a holder is given; each delta set is copied into a fresh
			// DeltaRecordSet.
			if (resultHolder != null) {
				DeltaRecordSet[] sets = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(),
				        new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(psaSet, sets[0]);
				RecordSetHelper.saveToDeltaRecordSet(drSet, sets[1]);
				RecordSetHelper.saveToDeltaRecordSet(rtrSet, sets[2]);
				RecordSetHelper.saveToDeltaRecordSet(trSet, sets[3]);
				resultHolder.value = sets;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// Marks the shared transaction for rollback, so rows already saved to PSA or CHA in
			// this call are undone along with the step that failed.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates an agreement, with keyHolder holding the new key; when it is null the key stays
	 * oldKey. A changed key is carried over with changeKey for PSA and its children and again for
	 * CHA, and the saves then follow the same order and defaults as add. Deleted DR records are
	 * left as they are.
	 */
	@Override
	public boolean modify(Object oldKey, Object deltaSets,
			VariantHolder<Object> keyHolder,
			VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
		// Assigned outside the try, so keyHolder is set even if the permission check fails.
		if (keyHolder.value == null)
			keyHolder.value = oldKey;

		try {
			// 权限验证
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPa.validate(null, "PS_AGREEMENT_MODIFY",
					Global.UNKNOWN_ID, errorHolder)) { // $NON-NLS-1$
				throw new Exception(errorHolder.value);
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "PSA"; // $NON-NLS-1$
			helper.childTables = new String[] { "PSA_RTR", "PSA_DR", "PSA_TR" }; // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
			helper.option = 1;

			// Arrays.equals compares the key arrays element by element; example: {10, 20, 'R'}
			// against {10, 20, 'E'} differs, so the stored rows are rekeyed before the delta is
			// saved under the new key.
			if (!Arrays.equals((Object[]) keyHolder.value, (Object[]) oldKey)) {
				helper.changeKey(oldKey, keyHolder.value);
			}

			DeltaRecordSet psaSet = ((DeltaRecordSet[]) deltaSets)[0];
			DeltaRecordSet drSet = ((DeltaRecordSet[]) deltaSets)[1];
			DeltaRecordSet rtrSet = ((DeltaRecordSet[]) deltaSets)[2];
			DeltaRecordSet trSet = ((DeltaRecordSet[]) deltaSets)[3];

			psaSet.getNewRecord(0)
					.getField("OPR_ID") // $NON-NLS-1$
					.setNumber(
							(BigDecimal) WaiterFactory.getSession().getContext()
									.getTopic("USER_ID")); // $NON-NLS-1$
			psaSet.getNewRecord(0)
					.getField("OPR_CODE")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_CODE")); // $NON-NLS-1$
			psaSet.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME")); // $NON-NLS-1$

			SysInformationHome waiter = WaiterFactory.getWaiter(SysInformationHome.class);
			psaSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(waiter.now()); //$NON-NLS-1$

			// 设定PSA表主键
			HashMap map = new HashMap();
			map.put("VENDER_ID", ((Object[]) keyHolder.value)[0]); // $NON-NLS-1$
			map.put("VENDEE_ID", ((Object[]) keyHolder.value)[1]); // $NON-NLS-1$
			map.put("PSA_CTLR", ((Object[]) keyHolder.value)[2]); // $NON-NLS-1$
			helper.foreignKeyValues = map;
			helper.save(psaSet);

			// 判断系统配置是否允许供应商对一个采购商签署分离协议
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			boolean isSeparatedAllowed = BoolStr.getBoolean(sysParameterHome.getValue("PSA_SEPARATED_ALLOWED")); //$NON-NLS-1$
			// Same separated-agreement rule as in add, counted after the header save under the new
			// key.
			if (!isSeparatedAllowed) {
				NamedStatement statement = new NamedStatement(TxUnit.getConnection());
				statement.prepare("SELECT COUNT(*) AS CNT FROM PSA WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID"); //$NON-NLS-1$
				statement.setBigDecimal("VENDER_ID", (BigDecimal) ((Object[]) keyHolder.value)[0]); //$NON-NLS-1$
				statement.setBigDecimal("VENDEE_ID", (BigDecimal) ((Object[]) keyHolder.value)[1]); //$NON-NLS-1$
				ResultSet resultSet = statement.executeQuery();
				if (resultSet.next()) {
					if (resultSet.getInt("CNT") > 1) { //$NON-NLS-1$
						throw new Exception(MESSAGES.getString("MSG_PSA_SEPARATED_IS_NOT_ALLOWED")); //$NON-NLS-1$
					}
				}
				statement.close();
			}

			// ResolveHelper:CHA
			helper.table = "CHA"; // $NON-NLS-1$
			helper.childTables = null;
			// CHA is rekeyed separately because it is not among the childTables set for PSA in
			// this method.
			if (!Arrays.equals((Object[]) keyHolder.value, (Object[]) oldKey)) {
				helper.changeKey(oldKey, keyHolder.value);
			}
			helper.option = 1;
			helper.foreignKeyValues = map;
			helper.save(psaSet);

			// ResolveHelper:PSA_DR
			helper.table = "PSA_DR"; // $NON-NLS-1$
			helper.childTables = null;
			for (int i = 0; i < drSet.recordCount(); i++) {
				// state 3: deleted record
				if (drSet.getState(i) != 3) {
					if (drSet.getNewRecord(i).getField("PSC_TYPE").getString().length() == 0) { //$NON-NLS-1$
						drSet.getNewRecord(i).getField("PSC_TYPE").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if (drSet.getNewRecord(i).getField("PROD_CAT_ID").getString().length() == 0) { //$NON-NLS-1$
						drSet.getNewRecord(i).getField("PROD_CAT_ID").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
					}

					// Unbounded price limits become GLOBAL_ID, as in add; the getField null check
					// lets a delta without the price columns pass.
					if (drSet.getNewRecord(i).getField("MIN_PRICE") != null
							&& drSet.getNewRecord(i).getField("MIN_PRICE").isNull()) { // $NON-NLS-1$
						drSet.getNewRecord(i).getField("MIN_PRICE").setNumber(Global.GLOBAL_ID); // $NON-NLS-1$
					}
					if (drSet.getNewRecord(i).getField("MAX_PRICE") != null
							&& drSet.getNewRecord(i).getField("MAX_PRICE").isNull()) { // $NON-NLS-1$
						drSet.getNewRecord(i).getField("MAX_PRICE").setNumber(Global.GLOBAL_ID); // $NON-NLS-1$
					}
				}
			}
			helper.save(drSet);

			// ResolveHelper:PSA_RTR
			helper.initValues = null;
			// initValues is cleared before the RTR save, and the TR save that follows reuses that
			// state.
			helper.table = "PSA_RTR"; // $NON-NLS-1$
			helper.childTables = null;
			for (int i = 0; i < rtrSet.recordCount(); i++) {
				if (rtrSet.getNewRecord(i).getField("PSC_TYPE").getString().length() == 0) { //$NON-NLS-1$
					rtrSet.getNewRecord(i).getField("PSC_TYPE").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (rtrSet.getNewRecord(i).getField("PROD_CAT_ID").getString().length() == 0) { //$NON-NLS-1$
					rtrSet.getNewRecord(i).getField("PROD_CAT_ID").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			helper.save(rtrSet);

			// ResolveHelper:PSA_TR
			helper.table = "PSA_TR"; // $NON-NLS-1$
			helper.childTables = null;
			for (int i = 0; i < trSet.recordCount(); i++) {
				if (trSet.getNewRecord(i).getField("PSC_TYPE").getString().length() == 0) { //$NON-NLS-1$
					trSet.getNewRecord(i).getField("PSC_TYPE").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (trSet.getNewRecord(i).getField("PROD_CAT_ID").getString().length() == 0) { //$NON-NLS-1$
					trSet.getNewRecord(i).getField("PROD_CAT_ID").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			helper.save(trSet);

			// The four result sets are created even when resultHolder is null, but they are filled
			// only when it is given.
			DeltaRecordSet[] sets = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(),
			        new DeltaRecordSet(), new DeltaRecordSet() };
			if (resultHolder != null) {
				RecordSetHelper.saveToDeltaRecordSet(psaSet, sets[0]);
				RecordSetHelper.saveToDeltaRecordSet(drSet, sets[1]);
				RecordSetHelper.saveToDeltaRecordSet(rtrSet, sets[2]);
				RecordSetHelper.saveToDeltaRecordSet(trSet, sets[3]);
				resultHolder.value = sets;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes an agreement by key after the PS_AGREEMENT_DELETE check, removing the PSA row and,
	 * through childTables, the PSA_RTR, PSA_DR, CHA and PSA_TR rows, then writes an audit entry.
	 * The audit runs in the same try, so a failure there also marks the delete for rollback.
	 */
	@Override
	public boolean remove(Object key, VariantHolder<String> errorHolder) {
		try {
			// 权限验证
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPa.validate(null, "PS_AGREEMENT_DELETE",
					Global.UNKNOWN_ID, errorHolder)) { // $NON-NLS-1$
				throw new Exception(errorHolder.value);
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "PSA"; // $NON-NLS-1$
			helper.childTables = new String[] { "PSA_RTR", "PSA_DR", "CHA", "PSA_TR" }; // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$

			// The key array is passed unchanged to removeByKey and read again afterwards for the
			// audit text.
			helper.removeByKey(key);

			BigDecimal venderId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal vendeeId = (BigDecimal) ((Object[]) key)[1];
			String psaCtlr = (String) ((Object[]) key)[2];

			SysUnitHome unitHome = WaiterFactory
					.getWaiter(SysUnitHome.class);
			SysAuditHome auditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			SysCodeHome codeHome = WaiterFactory
					.getWaiter(SysCodeHome.class);

			// The unit codes come from SysUnitHome, so they are still readable after the agreement
			// rows are gone. The flag is shown through its PS_ROLE code description, so the audit
			// arguments are {venderCode, vendeeCode, role description}.
			String venderCode = unitHome.getCode(venderId);
			String vendeeCode = unitHome.getCode(vendeeId);
			String codeDescription = codeHome.getCodeDescription("PS_ROLE", psaCtlr); //$NON-NLS-1$
			auditHome.audit(null, "PS_AGREEMENT_DELETE", new Object[] { venderCode, vendeeCode, codeDescription }); //$NON-NLS-1$

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Finds the agreement from the vender side: the controller flag is read from the VENDEE row
	 * that the vender owns for this vendee, then get loads everything. With no such row the flag
	 * stays null, and get finds nothing and reports MSG_PSA_NOT_FOUND with the VENDER caption.
	 * Errors in the lookup return false, while errors inside get still throw RemoteException.
	 */
	@Override
	public boolean getByVender(BigDecimal venderId, BigDecimal vendeeId,
			VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			String psaCtlr = null;
			statement.prepare("SELECT PSA_CTLR FROM VENDEE WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID"); //$NON-NLS-1$
			statement.setBigDecimal("VENDEE_ID", vendeeId); //$NON-NLS-1$
			statement.setBigDecimal("OWNER_ID", venderId); //$NON-NLS-1$
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				psaCtlr = resultSet.getString("PSA_CTLR"); //$NON-NLS-1$
			}
			resultSet.close();
			statement.close();
			return get(new Object[] { venderId, vendeeId, psaCtlr }, dataHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	/**
	 * Mirror of getByVender for the vendee side: ownerId is the vendee, and the flag comes from
	 * the VENDER row it owns for venderId.
	 */
	@Override
	public boolean getByVendee(BigDecimal ownerId, BigDecimal venderId,
			VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			String psaCtlr = null;
			statement.prepare("SELECT PSA_CTLR FROM VENDER WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID"); //$NON-NLS-1$
			statement.setBigDecimal("VENDER_ID", venderId); //$NON-NLS-1$
			statement.setBigDecimal("OWNER_ID", ownerId); //$NON-NLS-1$
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				psaCtlr = resultSet.getString("PSA_CTLR"); //$NON-NLS-1$
			}
			resultSet.close();
			statement.close();
			// ownerId fills the vendee slot, so the key keeps the order {venderId, vendeeId,
			// psaCtlr}.
			return get(new Object[] { venderId, ownerId, psaCtlr }, dataHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	/**
	 * Loads every agreement between two units in either direction and with either flag into the
	 * RecordSet in dataHolder. Example: venderId 10 and vendeeId 20 return rows keyed (10, 20,
	 * flag) and (20, 10, flag).
	 */
	@Override
	public boolean listByPair(BigDecimal venderId, BigDecimal vendeeId, VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) dataHolder.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
			// The leading space keeps WHERE apart from the closing parenthesis of PSA_SQL; the
			// second pair of parameters binds the two ids swapped.
			statement.prepare(PSA_SQL + " WHERE (A.VENDER_ID = :VENDER_ID_1 AND A.VENDEE_ID = :VENDEE_ID_1) OR (A.VENDER_ID = :VENDER_ID_2 AND A.VENDEE_ID = :VENDEE_ID_2)"); //$NON-NLS-1$
			statement.setBigDecimal("VENDER_ID_1", venderId); //$NON-NLS-1$
			statement.setBigDecimal("VENDEE_ID_1", vendeeId); //$NON-NLS-1$
			statement.setBigDecimal("VENDER_ID_2", vendeeId); //$NON-NLS-1$
			statement.setBigDecimal("VENDEE_ID_2", venderId); //$NON-NLS-1$
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}
}
