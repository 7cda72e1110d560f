package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.FiscalMemberHome;
import com.jalratro.crosslink.finance.document.homeintf.FiscalWarehouseHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * The companies of the session owner's fiscal unit (COMPANY.FSCL_UNIT_ID = OWNER_ID). The owner
 * must be fiscally independent (its own fiscal unit) to recruit; it stays a member of itself and
 * cannot be dismissed. A recruited company's warehouses that have no fiscal unit join the owner's
 * fiscal unit, and a dismissed company's warehouses leave it, both through FiscalWarehouseHome
 * as the account book's claim and disclaim do. Failures return false with the text in message.
 */
public class FiscalMemberWaiter implements FiscalMemberHome {

	private static final ResourceBundle messages = ResourceBundle
			.getBundle(FiscalMemberWaiter.class.getPackage().getName() + ".Res");

	/** Members and candidates have the same columns, which the screen moves rows between. */
	private static final String companySql = "SELECT A.COMPANY_ID AS UNIT_ID, A.COMPANY_ID, "
			+ "C.UNIT_NUM, B.UNIT_CODE, B.UNIT_NAME FROM ((COMPANY A INNER JOIN SYS_UNIT B ON "
			+ "(A.COMPANY_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON "
			+ "(C.OWNER_ID = :OWNER_ID AND A.COMPANY_ID = C.UNIT_ID))";

	public boolean list(Object criteria, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("FINANCE.INDEPENDENT");
			validate("FISCAL_MEMBER_VIEW", messageHolder);
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("UNIT_ID", "A.COMPANY_ID");
			fieldMap.put("COMPANY_ID", "A.COMPANY_ID");
			fieldMap.put("UNIT_NUM", "C.UNIT_NUM");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			load("A.FSCL_UNIT_ID = :FSCL_UNIT_ID", criteria, fieldMap, recordSetHolder);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}

	/**
	 * Companies numbered by the session owner that belong to no fiscal unit yet.
	 */
	public boolean listCandidates(VariantHolder<Object> recordSetHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			load("A.FSCL_UNIT_ID IS NULL AND C.UNIT_ID IS NOT NULL", null, null, recordSetHolder);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}

	public boolean recruit(BigDecimal company, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			validate("FISCAL_MEMBER_ADD", messageHolder);
			BigDecimal ownerId = ownerId();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// No-op update: locks the owner and checks that it is its own fiscal unit.
			stmt.prepare("UPDATE COMPANY SET FSCL_UNIT_ID = FSCL_UNIT_ID WHERE COMPANY_ID = "
					+ ":COMPANY_ID AND FSCL_UNIT_ID = COMPANY_ID");
			stmt.setBigDecimal("COMPANY_ID", ownerId);
			if (stmt.executeUpdate() != 1)
				throw new Exception(messages.getString("MSG_COMPANY_IS_NOT_FISCALLY_INDENPENDENT"));
			stmt.prepare("UPDATE COMPANY SET FSCL_UNIT_ID = :FSCL_UNIT_ID WHERE COMPANY_ID = "
					+ ":COMPANY_ID AND FSCL_UNIT_ID IS NULL");
			stmt.setBigDecimal("FSCL_UNIT_ID", ownerId);
			stmt.setBigDecimal("COMPANY_ID", company);
			if (stmt.executeUpdate() != 1)
				throw new Exception(messages.getString("MSG_COMPANY_CAN_NOT_BE_RECRUITED"));
			moveWarehouses(stmt, "SELECT WAREH_ID FROM WAREH WHERE OWNER_ID = :OWNER_ID AND "
					+ "FSCL_UNIT_ID IS NULL", company, ownerId, Global.GLOBAL_ID);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * The screen passes the member row's UNIT_ID, which is the company id.
	 */
	public boolean dismiss(BigDecimal fiscalMemberId, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			validate("FISCAL_MEMBER_DELETE", messageHolder);
			BigDecimal ownerId = ownerId();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Only a member of the owner's fiscal unit other than the owner itself can leave.
			stmt.prepare("UPDATE COMPANY SET FSCL_UNIT_ID = NULL WHERE COMPANY_ID = :COMPANY_ID "
					+ "AND FSCL_UNIT_ID = :FSCL_UNIT_ID AND COMPANY_ID <> FSCL_UNIT_ID");
			stmt.setBigDecimal("COMPANY_ID", fiscalMemberId);
			stmt.setBigDecimal("FSCL_UNIT_ID", ownerId);
			if (stmt.executeUpdate() != 1)
				throw new Exception(messages.getString("MSG_COMPANY_CAN_NOT_BE_DISMISSED"));
			moveWarehouses(stmt, "SELECT WAREH_ID FROM WAREH WHERE OWNER_ID = :OWNER_ID AND "
					+ "FSCL_UNIT_ID = :FSCL_UNIT_ID", fiscalMemberId, null, null);
			stmt.prepare("SELECT UNIT_CODE FROM SYS_UNIT WHERE UNIT_ID = :UNIT_ID");
			stmt.setBigDecimal("UNIT_ID", fiscalMemberId);
			RecordSet codes = new RecordSet();
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), codes);
			stmt.close();
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"FISCAL_MEMBER_DELETE", new Object[] {
							WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
							codes.recordCount() > 0 ? codes.getRecord(0).getField("UNIT_CODE")
									.getString() : fiscalMemberId });
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Gives the company's warehouses picked by sql (OWNER_ID = the company; FSCL_UNIT_ID, when
	 * named, = the session owner) the fiscal unit and cost group given, null for none.
	 */
	private void moveWarehouses(NamedStatement stmt, String sql, BigDecimal company,
			BigDecimal fiscalUnitId, BigDecimal costGroupId) throws Exception {
		stmt.prepare(sql);
		stmt.setBigDecimal("OWNER_ID", company);
		if (sql.contains(":FSCL_UNIT_ID"))
			stmt.setBigDecimal("FSCL_UNIT_ID", ownerId());
		RecordSet warehouses = new RecordSet();
		RecordSetHelper.loadFromResultSet(stmt.executeQuery(), warehouses);
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("FSCL_UNIT_ID", fiscalUnitId);
		values.put("COST_GRP_ID", costGroupId);
		FiscalWarehouseHome fiscalWarehouseHome = WaiterFactory
				.getWaiter(FiscalWarehouseHome.class);
		for (int i = 0; i < warehouses.recordCount(); i++)
			fiscalWarehouseHome.change(warehouses.getRecord(i).getField("WAREH_ID").getNumber(),
					values);
	}

	private void load(String where, Object criteria, HashMap<String, String> fieldMap,
			VariantHolder<Object> recordSetHolder) throws Exception {
		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
		ProvideHelper.composeSql(stmt, companySql, where, "", "", "C.UNIT_NUM", criteria,
				fieldMap);
		stmt.setBigDecimal("OWNER_ID", ownerId());
		if (where.contains(":FSCL_UNIT_ID"))
			stmt.setBigDecimal("FSCL_UNIT_ID", ownerId());
		RecordSetHelper.loadFromResultSet(stmt.executeQuery(), (RecordSet) recordSetHolder.value);
		stmt.close();
	}

	private static void validate(String privilege, VariantHolder<String> messageHolder)
			throws Exception {
		if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				privilege, Global.UNKNOWN_ID, messageHolder))
			throw new Exception(messageHolder.value);
	}

	private static BigDecimal ownerId() {
		return (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
	}
}
