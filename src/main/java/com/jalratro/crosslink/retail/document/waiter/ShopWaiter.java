/*
 * Maintains shop records: reads a shop and its child rows, lists shops under several filters, and
 * carries out adds, edits and logical deletes. Record sets travel in eight-slot arrays in a fixed
 * order: shop, employees, SP formulas, rent values, competitors, pay modes, GP formulas and
 * attributes. Add and modify write in a fixed order. First the permission check, then the shared
 * SYS_UNIT row and, on add, the warehouse row. Next the SHOP row with its unit-owner and unit-type
 * registrations, then the child tables, then overlap checks on dated child rows, then download
 * registrations. Every statement runs on the TxUnit connection, and add, modify and remove mark
 * that transaction for rollback on any exception and report it through accidentInfo.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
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
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysOwnerPersonnelHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Every method takes the shop id, code or number from its key or parameter and the owner from the
 * session topic OWNER_ID. The only exceptions are listByEmployee, which takes the owner from its
 * key, and listCounter, which has no owner filter.
 */
public class ShopWaiter implements ShopHome {
	/**
	 * Loaded once, when the class initialises, from the "Res" bundle in this class's package. It
	 * supplies the texts for the license limit, period overlap, unsettled shop, cash balance and
	 * single-owner errors.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(ShopWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Checks that the number of active shops does not exceed the licensed limit.
	 * 
	 * @throws Exception
	 */
	private void checkLicenseLimit() throws Exception {
		// -1 means "no limit". It only changes when the license's "shops" property holds a number.
		int limit = -1;

		// Any failure while reading the license leaves limit at -1, and the count is then skipped
		// instead of blocking the save. This covers a missing session owner, a missing license, a
		// missing or empty property, or text that Integer.parseInt rejects.
		try {
			String limitStr = WaiterFactory.getSession().getOwner()
					.getLicense().getProperty("shops");

			if (limitStr != null && limitStr.length() > 0) {
				limit = Integer.parseInt(limitStr);
			}
		} catch (Exception e) {
			// Ignore exceptions
		}

		// A limit of zero or below turns the check off. For example, a property of "0" parses to 0
		// and no count is run.
		if (limit > 0) {
			int count = 0;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Counts stored shops whose status is "A" and whose type is not "CT". Both callers
			// invoke this before helper.save writes the SHOP row, so the count covers what is
			// already stored.
			statement.prepare("SELECT COUNT(*) AS CNT FROM SHOP WHERE SHOP_TYPE <> :SHOP_TYPE AND SHOP_STATUS = :SHOP_STATUS");

			statement.setString("SHOP_TYPE", "CT");
			statement.setString("SHOP_STATUS", "A");

			ResultSet resultSet = statement.executeQuery();

			if (resultSet.next()) {
				count = resultSet.getInt("CNT");
			}

			resultSet.close();

			statement.close();

			// Only a count strictly above the limit fails. With limit 5, a count of 5 passes and a
			// count of 6 throws. The message receives the limit as its only argument.
			if (count > limit) {
				throw new Exception(
						MessageFormat.format(
								messages.getString("MSG_SHOPS_EXCEED_LICENSE_LIMIT"),
								limit));
			}
		}
	}

	/**
	 * Gives the caller column layouts without data. Each supplied record set is loaded from its
	 * select with a condition that never holds, so only the result metadata arrives. A null slot
	 * is skipped. Errors are not thrown: they are written into accidentInfo and the method returns
	 * false.
	 */
	public boolean getStructure(VariantHolder<Object> recordSets,
			VariantHolder<String> accidentInfo) throws RemoteException {
		try {
			// When the caller passes an empty holder, eight fresh TransientRecordSets are made so
			// every slot gets a layout.
			if (recordSets.value == null) {
				recordSets.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}

			// All eight slots are indexed without a length check. An array shorter than eight
			// throws ArrayIndexOutOfBoundsException, which the catch below turns into a false
			// result.
			RecordSet shopRecordSet = ((RecordSet[]) recordSets.value)[0];
			RecordSet shopEmpRecordSet = ((RecordSet[]) recordSets.value)[1];
			RecordSet shopSPFmlRecordSet = ((RecordSet[]) recordSets.value)[2];
			RecordSet shopRentValRecordSet = ((RecordSet[]) recordSets.value)[3];
			RecordSet shopCptrRecordSet = ((RecordSet[]) recordSets.value)[4];
			RecordSet shopPayModeRecordSet = ((RecordSet[]) recordSets.value)[5];
			RecordSet shopGPFmlRecordSet = ((RecordSet[]) recordSets.value)[6];
			RecordSet shopAttrRecordSet = ((RecordSet[]) recordSets.value)[7];

			// One statement is prepared again for each slot and closed once at the end.
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			if (shopRecordSet != null) {
				// "1 = 2" is false for every row, so loadFromResultSet sees the columns of the
				// shop select but no records.
				statement.prepare(ShopWaiter.shopSelectSql + " WHERE 1 = 2");

				RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopRecordSet);
			}

			if (shopEmpRecordSet != null) {
				statement.prepare(ShopWaiter.employeeSelectSql + " WHERE 1 = 2");

				RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopEmpRecordSet);
			}

			if (shopSPFmlRecordSet != null) {
				statement.prepare(ShopWaiter.spFmlSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopSPFmlRecordSet);
			}

			if (shopRentValRecordSet != null) {
				statement.prepare(ShopWaiter.rentValSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopRentValRecordSet);
			}

			if (shopCptrRecordSet != null) {
				statement.prepare(ShopWaiter.competitorSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopCptrRecordSet);
			}

			if (shopPayModeRecordSet != null) {
				statement.prepare(ShopWaiter.payModeSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						shopPayModeRecordSet);
			}

			if (shopGPFmlRecordSet != null) {
				statement.prepare(ShopWaiter.gpFmlSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						shopGPFmlRecordSet);
			}

			if (shopAttrRecordSet != null) {
				statement.prepare(ShopWaiter.attrSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						shopAttrRecordSet);
			}

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, accidentInfo);

			return false;
		}
	}

	/**
	 * Base select for one shop row, with no WHERE clause: get, list and listCounter append their
	 * own conditions. SHOP is inner-joined to SYS_UNIT_OWNER and SYS_UNIT, so a shop missing
	 * either row is never returned. Every other join is a left outer join, so absent lookups give
	 * nulls. E is joined only so callers can filter on E.UNIT_TYPE. The literal 'SHOP_AREA_CODE'
	 * is the area type that callers swap for the SHOP_AREA_TYPE parameter. Each join closes one
	 * opening parenthesis, so adding a join needs one more "(" after FROM.
	 */
	static private final String shopSelectSql = "SELECT A.SHOP_ID, A.OWNER_ID, "
			+ "B.UNIT_CODE AS SHOP_CODE, Y.UNIT_NUM AS SHOP_NUM, B.UNIT_NAME AS SHOP_NAME, B.INPUT_CODE, "
			+ "B.LIC_TYPE, B.LIC_NUM, B.TEL_NUM, B.FAX_NUM, B.EMAIL_ADDR, B.POSTCODE, "
			+ "B.PROVINCE, B.CITY, B.DISTRICT, B.ADDRESS, B.WEBSITE, "
			+ "B.LM_ID, G.PRSNL_CODE AS LM_CODE, G.FULL_NAME AS LM_NAME, "
			+ "B.SHARED, B.CTRL_UNIT_ID,  J.UNIT_CODE AS CTRL_UNIT_CODE, J.UNIT_NAME AS CTRL_UNIT_NAME, "
			+ "B.RECRUITABLE, B.SEQ_NUM, B.UNIT_STATUS, B.REMARKS, "
			+ "A.SHOP_TYPE, A.PARN_SHOP_ID, Q.UNIT_NUM AS CMS_UNIT_NUM, P.UNIT_NAME AS CMS_UNIT_NAME, "
			+ "A.IS_CMS, A.CMS_UNIT_ID, "
			+ "T.UNIT_NUM AS PARN_SHOP_NUM, F.UNIT_NAME AS PARN_SHOP_NAME, "
			+ "A.MAN_ID, M.PRSNL_NUM AS MAN_NUM, H.FULL_NAME AS MAN_NAME, "
			+ "A.ADS_ID, "
			+ "A.OPR_ID, I.PRSNL_CODE AS OPR_CODE, I.FULL_NAME AS OPR_NAME, "
			+ "A.BRAND_ID, A.SHOP_AREA_CODE, S.LONG_DESC AS SHOP_AREA_NAME, "
			+ "A.DPS_ID, R.DPS_NAME, "
			+ "A.DFLT_RCC_ID, P1.RCC_NAME, "
			+ "A.EX_SYS_ID, A.AT_FLR, "
			+ "X.OWNER_ID AS PARN_OWNER_ID, V.UNIT_CODE AS PARN_OWNER_CODE, V.UNIT_NAME AS PARN_OWNER_NAME, "
			+ "A.SHOP_PROP, A.SHOP_MODE, A.SHOP_STL_MODE, "
			+ "A.OPEN_DATE, A.CLS_DATE, A.ACREAGE, A.ACR_LVL, A.SALES_LVL, A.ADM_WGT,  "
			+ "A.MIN_RT_DISC_RATE, A.ABE_VAL, A.VIP_DISC_FML, A.PNT_ACC_FML, A.PNT_ENC_FML, "
			+ "A.EGC_PS_FML, A.GC_FML, A.UNIV_RENT_VAL, A.RENT_VAL, "
			+ "A.UNIV_SP_FML, A.SP_FML, A.VIP_ACPT, A.DEP_ACPT, A.CT_DEP, "
			+ "A.CC_ENABLED, A.SV_ENABLED, "
			+ "A.DFLT_SV_WAREH_ID, O.UNIT_NUM AS DFLT_SV_WAREH_NUM, N.UNIT_NAME AS DFLT_SV_WAREH_NAME, "
			+ "C.LOC_ADOPTED, C.UID_ADOPTED, "
			+ "C.FSCL_UNIT_ID, A.FSCL_DATE, A.SHOP_STATUS, A.UPD_TIME "
			+ "FROM ((((((((((((((((((((("
			+ "SHOP A INNER JOIN SYS_UNIT_OWNER Y ON (A.OWNER_ID = Y.OWNER_ID AND A.SHOP_ID = Y.UNIT_ID)) "
			+ "INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN WAREH C ON (A.SHOP_ID = C.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_CLSF E ON (A.OWNER_ID = E.OWNER_ID AND A.SHOP_ID = E.UNIT_ID)) "
			+ "LEFT OUTER JOIN SHOP X ON (A.PARN_SHOP_ID = X.SHOP_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT F ON (A.PARN_SHOP_ID = F.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER T ON (X.OWNER_ID = T.OWNER_ID AND X.SHOP_ID = T.UNIT_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT U ON (U.UNIT_ID = X.SHOP_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT V ON (V.UNIT_ID = X.OWNER_ID)) "
			+ " LEFT OUTER JOIN SYS_PRSNL G ON (B.LM_ID = G.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.MAN_ID = H.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.MAN_ID = M.PRSNL_ID AND A.OWNER_ID = M.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT J ON (B.CTRL_UNIT_ID = J.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT N ON (A.DFLT_SV_WAREH_ID = N.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER O ON (O.UNIT_ID = A.DFLT_SV_WAREH_ID AND O.OWNER_ID = A.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT P ON (A.CMS_UNIT_ID = P.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER Q ON (Q.UNIT_ID = A.CMS_UNIT_ID AND Q.OWNER_ID = A.OWNER_ID))"
			+ " LEFT OUTER JOIN DPS R ON (A.DPS_ID = R.DPS_ID)) "
			+ " LEFT OUTER JOIN RCC P1 ON (A.DFLT_RCC_ID = P1.RCC_ID)) "
			+ " LEFT OUTER JOIN AREA_DTL S ON (S.AREA_TYPE = 'SHOP_AREA_CODE' AND A.SHOP_AREA_CODE = S.AREA_CODE)) ";

	/**
	 * The inner select joins SHOP_EMP to SHOP to carry the shop's OWNER_ID. With that, the
	 * employee number is read from SYS_PRSNL_OWNER for the shop's own owner. The inner join to
	 * SYS_PRSNL drops assignments whose personnel row is missing. Callers filter on A.SHOP_ID,
	 * which is the derived table's column.
	 */
	static private final String employeeSelectSql = "SELECT "
			+ "A.EMPL_ID, C.PRSNL_NUM AS EMPL_NUM, A.MIN_RT_DISC_RATE, A.SMPD_CODE, B.FULL_NAME AS EMPL_NAME "
			+ "FROM "
			+ "((("
			+ "SELECT A.SHOP_ID, A.MIN_RT_DISC_RATE, A.SMPD_CODE, B.OWNER_ID, A.EMPL_ID FROM SHOP_EMP A "
			+ "INNER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID)) A "
			+ "INNER JOIN SYS_PRSNL B ON (A.EMPL_ID = B.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.OWNER_ID = C.OWNER_ID AND A.EMPL_ID = C.PRSNL_ID))";

	/**
	 * The pay mode is left-joined, so a formula row whose PAY_MODE_ID has no PAY_MODE row still
	 * appears, with null code and name. Callers append an unqualified SHOP_ID condition, which
	 * resolves to SHOP_SP_FML.
	 */
	static private final String spFmlSelectSql = "SELECT A.FROM_DATE, A.TO_DATE, A.SP_FML, A.PAY_MODE_ID, B.PAY_MODE_CODE, B.PAY_MODE_NAME, A.REMARKS "
			+ "FROM (SHOP_SP_FML A LEFT OUTER JOIN PAY_MODE B ON (A.PAY_MODE_ID=B.PAY_MODE_ID)) ";

	/**
	 * The trailing space lets callers append " WHERE ..." directly.
	 */
	static private final String rentValSelectSql = "SELECT FROM_DATE,TO_DATE,RENT_VAL FROM SHOP_RENT_VAL ";

	/**
	 * Competitor names come from COMPETITOR by a left join, so unknown competitors still list with
	 * a null name.
	 */
	static private final String competitorSelectSql = "SELECT A.CPTR_ID, B.CPTR_NAME, A.SHOP_MODE, "
			+ "A.OPEN_DATE, A.CLS_DATE, A.ACREAGE, A.RANK "
			+ "FROM (SHOP_CPTR A LEFT OUTER JOIN COMPETITOR B ON (A.CPTR_ID=B.CPTR_ID))";

	/**
	 * PAY_MODE_ALIAS falls back to the pay mode's own name when the shop has no alias. Because of
	 * the left join, that fallback is null when the PAY_MODE row is missing.
	 */
	static private final String payModeSelectSql = "SELECT A.PAY_MODE_ID, "
			+ "$IIF$(A.PAY_MODE_ALIAS IS NULL, B.PAY_MODE_NAME, A.PAY_MODE_ALIAS) AS PAY_MODE_ALIAS , "
			+ "B.PAY_MODE_CODE, B.PAY_MODE_NAME "
			+ "FROM (SHOP_PAY_MODE A LEFT OUTER JOIN PAY_MODE B ON(A.PAY_MODE_ID=B.PAY_MODE_ID)) ";

	/**
	 * The GP formula rows are dated periods. add and modify check them for overlap after saving.
	 */
	static private final String gpFmlSelectSql = "SELECT "
			+ "FROM_DATE, TO_DATE, GC_FML, VIP_DISC_FML, PNT_ACC_FML, PNT_ENC_FML, EGC_PS_FML, REMARKS "
			+ "FROM SHOP_GP_FML ";

	/**
	 * There is no trailing space here. That works only because every caller starts its appended
	 * text with a space, as in " WHERE SHOP_ID = :SHOP_ID".
	 */
	static private final String attrSelectSql = "SELECT ATTR_TYPE, ATTR_VAL "
			+ "FROM SHOP_ATTR";

	/**
	 * Key forms: Object[] {shop number as String or shop id as BigDecimal, owner id as
	 * BigDecimal}; a BigDecimal shop id; or anything else, treated as a String unit code. The
	 * method loads the shop row and, if it is found, the child rows for each supplied slot. It
	 * returns whether the shop exists. On a miss it writes MSG_UNKNOWN_OBJECT into accidentInfo.
	 * Unlike the list methods, it rethrows errors as RemoteException.
	 */
	public boolean get(Object key, VariantHolder<Object> recordSets,
			VariantHolder<String> accidentInfo) throws RemoteException {
		try {
			// A null holder means existence is checked only. A holder with a null value receives
			// eight new transient record sets.
			if (recordSets != null && recordSets.value == null) {
				recordSets.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}

			RecordSet shopRecordSet = null;
			RecordSet shopEmpRecordSet = null;
			RecordSet shopSPFmlRecordSet = null;
			RecordSet shopRentValRecordSet = null;
			RecordSet shopCptrRecordSet = null;
			RecordSet shopPayModeRecordSet = null;
			RecordSet shopGPFmlRecordSet = null;
			RecordSet shopAtrrRecordSet = null;

			// Each slot is read only when the array is long enough. A one-element array fetches
			// just the shop row, and child slots past the end stay null, so their queries are
			// skipped.
			if (recordSets != null && ((RecordSet[]) recordSets.value).length > 0) {
				shopRecordSet = ((RecordSet[]) recordSets.value)[0];
			}

			if (recordSets != null && ((RecordSet[]) recordSets.value).length > 1) {
				shopEmpRecordSet = ((RecordSet[]) recordSets.value)[1];
			}

			if (recordSets != null && ((RecordSet[]) recordSets.value).length > 2) {
				shopSPFmlRecordSet = ((RecordSet[]) recordSets.value)[2];
			}

			if (recordSets != null && ((RecordSet[]) recordSets.value).length > 3) {
				shopRentValRecordSet = ((RecordSet[]) recordSets.value)[3];
			}

			if (recordSets != null && ((RecordSet[]) recordSets.value).length > 4) {
				shopCptrRecordSet = ((RecordSet[]) recordSets.value)[4];
			}

			if (recordSets != null && ((RecordSet[]) recordSets.value).length > 5) {
				shopPayModeRecordSet = ((RecordSet[]) recordSets.value)[5];
			}

			if (recordSets != null && ((RecordSet[]) recordSets.value).length > 6) {
				shopGPFmlRecordSet = ((RecordSet[]) recordSets.value)[6];
			}

			if (recordSets != null && ((RecordSet[]) recordSets.value).length > 7) {
				shopAtrrRecordSet = ((RecordSet[]) recordSets.value)[7];
			}

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			// When the parameter is empty, the literal 'SHOP_AREA_CODE' stays as the area type.
			// Otherwise that literal is replaced. For example, a value of ZONE makes the join read
			// S.AREA_TYPE = 'ZONE'.
			String shopAreaTypeCode = sysParameterHome.getValue("SHOP_AREA_TYPE");

			boolean exists = false;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Deleted units and deleted shops (status "D") are excluded, and the unit must be
			// classified "SH". The trailing "AND " is completed by the key-specific condition
			// below.
			String sql = (shopAreaTypeCode.length() == 0 ? ShopWaiter.shopSelectSql
					: ShopWaiter.shopSelectSql.replace("'SHOP_AREA_CODE'", "'"
									+ shopAreaTypeCode + "'"))
					+ " WHERE B.UNIT_STATUS <> :UNIT_STATUS AND A.SHOP_STATUS <> :SHOP_STATUS AND E.UNIT_TYPE = :UNIT_TYPE AND ";

			// An array key holds the shop number or id followed by the owner id
			if (key.getClass().isArray()) {
				// For an array key, the owner id in the second element narrows the match. This
				// matters because shop numbers are stored per owner in SYS_UNIT_OWNER.
				sql += "A.OWNER_ID = :OWNER_ID AND ";

				// A String first element is compared with the owner-specific number Y.UNIT_NUM.
				// Any other type is taken as the shop id.
				if (((Object[]) key)[0] instanceof String) {
					sql += "Y.UNIT_NUM = :SHOP_NUM";
				} else {
					sql += "A.SHOP_ID = :SHOP_ID";
				}
			} else if (key instanceof BigDecimal) {
				sql += "A.SHOP_ID = :SHOP_ID";
			} else {
				// Any key that is neither an array nor a BigDecimal is bound with setString below.
				// A key of another type therefore fails at the cast and surfaces as a
				// RemoteException.
				sql += "B.UNIT_CODE = :SHOP_CODE";
			}

			statement.prepare(sql);

			// The binding repeats the branch above. Each parameter name set here must match a
			// placeholder that branch added to the SQL.
			if (key.getClass().isArray()) {
				if (((Object[]) key)[0] instanceof String) {
					statement.setString("SHOP_NUM", (String) ((Object[]) key)[0]);
				} else {
					statement.setBigDecimal("SHOP_ID", (BigDecimal) ((Object[]) key)[0]);
				}

				statement.setBigDecimal("OWNER_ID", (BigDecimal) ((Object[]) key)[1]);
			} else if (key instanceof BigDecimal) {
				statement.setBigDecimal("SHOP_ID", (BigDecimal) key);
			} else {
				statement.setString("SHOP_CODE", (String) key);
			}

			// "D" is used for both the unit and the shop status exclusion. "SH" is the unit
			// classification for shops.
			statement.setString("UNIT_STATUS", "D");
			statement.setString("SHOP_STATUS", "D");
			statement.setString("UNIT_TYPE", "SH");

			ResultSet resultSet = statement.executeQuery();

			// With a shop record set, existence means at least one row was loaded. Without one,
			// only the first row is tested and the result set is closed directly.
			if (shopRecordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, shopRecordSet);

				exists = shopRecordSet.recordCount() > 0;
			} else {
				exists = resultSet.next();

				resultSet.close();
			}

			if (exists) {
				// The child queries need the numeric shop id. If the key is a number or code, it
				// comes from SHOP_ID of the first loaded record. So a caller that looks up by code
				// or number must pass slot 0 to get child rows keyed correctly.
				BigDecimal shopId = null;

				if (!(key instanceof BigDecimal)) {

					if (shopRecordSet != null) {
						shopId = shopRecordSet.getRecord(0).getField("SHOP_ID")
								.getNumber();
					}
				} else if (key instanceof BigDecimal) {
					shopId = (BigDecimal) key;
				}

				if (shopEmpRecordSet != null) {
					// The employee select's WHERE refers to A.SHOP_ID, the derived table's column,
					// not the SHOP table.
					statement.prepare(ShopWaiter.employeeSelectSql + " WHERE A.SHOP_ID = :SHOP_ID");

					statement.setBigDecimal("SHOP_ID", shopId);

					RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopEmpRecordSet);
				}

				if (shopSPFmlRecordSet != null) {
					statement.prepare(ShopWaiter.spFmlSelectSql + " WHERE SHOP_ID = :SHOP_ID");

					statement.setBigDecimal("SHOP_ID", shopId);

					RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopSPFmlRecordSet);
				}

				if (shopRentValRecordSet != null) {
					statement.prepare(ShopWaiter.rentValSelectSql + " WHERE SHOP_ID = :SHOP_ID");

					statement.setBigDecimal("SHOP_ID", shopId);

					RecordSetHelper.loadFromResultSet(statement.executeQuery(),
							shopRentValRecordSet);
				}

				if (shopCptrRecordSet != null) {
					statement.prepare(ShopWaiter.competitorSelectSql + " WHERE SHOP_ID = :SHOP_ID");

					statement.setBigDecimal("SHOP_ID", shopId);

					RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopCptrRecordSet);
				}

				if (shopPayModeRecordSet != null) {
					// Only pay modes whose PAY_MODE row has DELETED = "F" are returned. A shop pay
					// mode with no PAY_MODE row also drops out, because its B.DELETED is null and
					// does not equal "F".
					statement.prepare(ShopWaiter.payModeSelectSql + " WHERE SHOP_ID = :SHOP_ID AND B.DELETED = :DELETED");

					statement.setBigDecimal("SHOP_ID", shopId);
					statement.setString("DELETED", "F");

					RecordSetHelper.loadFromResultSet(statement.executeQuery(),
							shopPayModeRecordSet);
				}

				if (shopGPFmlRecordSet != null) {
					statement.prepare(ShopWaiter.gpFmlSelectSql + " WHERE SHOP_ID = :SHOP_ID");

					statement.setBigDecimal("SHOP_ID", shopId);

					RecordSetHelper.loadFromResultSet(statement.executeQuery(),
							shopGPFmlRecordSet);

				}
				if (shopAtrrRecordSet != null) {
					statement.prepare(ShopWaiter.attrSelectSql + " WHERE SHOP_ID = :SHOP_ID");

					statement.setBigDecimal("SHOP_ID", shopId);

					RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopAtrrRecordSet);

				}
			} else if (key.getClass().isArray()) {
				// For any array key, the message uses the shop-number caption, with the key's
				// first element as the value.
				accidentInfo.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
						.getCaption("SHOP.SHOP_NUM"), ((Object[]) key)[0]);
			} else {
				// A numeric key is reported with the shop-id caption, and any other key with the
				// shop-code caption.
				accidentInfo.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"),
						(key instanceof BigDecimal) ? DataModel.getDefault().getCaption(
								"SHOP.SHOP_ID") : DataModel.getDefault().getCaption(
								"SHOP.SHOP_CODE"), key);
			}

			// The statement is closed only on the normal path. Found and not-found both reach this
			// point.
			statement.close();

			return exists;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Loads every non-deleted shop of the session owner into recordSets.value, which must be a
	 * single RecordSet. parameter is passed unchanged to ProvideHelper.composeSql, together with
	 * the field-to-column map. The SHOP_VIEW permission decides whether all shops or only some
	 * shop ids are visible.
	 */
	public boolean list(Object parameter, VariantHolder<Object> recordSets,
			VariantHolder<String> accidentInfo) throws RemoteException {

		try {
			RecordSet shopRecordSet = (RecordSet) recordSets.value;
			BigDecimal ownerID = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The condition starts with the owner and status filters, so it is never empty. The
			// length test below therefore always adds " AND ".
			StringBuffer conditionSql = new StringBuffer("A.OWNER_ID = :OWNER_ID AND B.UNIT_STATUS <> :UNIT_STATUS AND A.SHOP_STATUS <> :SHOP_STATUS AND E.UNIT_TYPE = :UNIT_TYPE");

			VariantHolder noRestrict = new VariantHolder();
			VariantHolder restricts = new VariantHolder();

			// examine fills noRestrict with a Boolean and, when that is false, fills restricts
			// with the permitted shop ids as BigDecimal[].
			if (!sysUserPaHome.examine(null, "SHOP_VIEW", noRestrict, restricts,
					accidentInfo)) {
				throw new Exception(accidentInfo.value);
			}

			// The permitted ids are written into the SQL as literal numbers, not bound. For
			// example, restricts {101, 205} appends " AND (A.SHOP_ID IN (101,205))".
			if (!((Boolean) noRestrict.value)) {
				BigDecimal[] restrictMemo = (BigDecimal[]) restricts.value;
				if (conditionSql.length() > 0) {
					conditionSql.append(" AND ");
				}

				conditionSql.append("(A.SHOP_ID IN (");

				for (int i = 0; i < restrictMemo.length; i++) {
					if (i > 0) {
						conditionSql.append(",");
					}

					conditionSql.append(restrictMemo[i]);
				}

				conditionSql.append("))");
			}

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Maps record-set field names to the qualified columns of shopSelectSql. Every table
			// alias used here must exist in that select, or the composed SQL will not run.
			HashMap map = new HashMap();
			map.put("SHOP_ID", "A.SHOP_ID");

			map.put("OWNER_ID", "A.OWNER_ID");
			map.put("SHOP_CODE", "B.UNIT_CODE");
			map.put("SHOP_NUM", "Y.UNIT_NUM");

			map.put("SHOP_NAME", "B.UNIT_NAME");
			map.put("INPUT_CODE", "B.INPUT_CODE");
			map.put("LIC_TYPE", "B.LIC_TYPE");
			map.put("LIC_NUM", "B.LIC_NUM");
			map.put("TEL_NUM", "B.TEL_NUM");
			map.put("FAX_NUM", "B.FAX_NUM");
			map.put("EMAIL_ADDR", "B.EMAIL_ADDR");
			map.put("POSTCODE", "B.POSTCODE");
			map.put("PROVINCE", "B.PROVINCE");
			map.put("CITY", "B.CITY");
			map.put("DISTRICT", "B.DISTRICT");
			map.put("ADDRESS", "B.ADDRESS");
			map.put("WEBSITE", "B.WEBSITE");
			map.put("LM_ID", "B.LM_ID");
			map.put("LM_CODE", "G.PRSNL_CODE");
			map.put("LM_NAME", "G.FULL_NAME");
			map.put("SHARED", "B.SHARED");
			map.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
			map.put("CTRL_UNIT_CODE", "J.UNIT_CODE");
			map.put("CTRL_UNIT_NAME", "J.UNIT_NAME");
			map.put("RECRUITABLE", "B.RECRUITABLE");
			map.put("SEQ_NUM", "B.SEQ_NUM");
			map.put("UNIT_STATUS", "B.UNIT_STATUS");
			map.put("REMARKS", "B.REMARKS");
			map.put("SHOP_TYPE", "A.SHOP_TYPE");
			map.put("PARN_OWNER_ID", "X.OWNER_ID");
			map.put("PARN_OWNER_CODE", "V.UNIT_CODE");
			map.put("PARN_OWNER_NAME", "V.UNIT_NAME");
			map.put("PARN_SHOP_ID", "A.PARN_SHOP_ID");
			map.put("PARN_SHOP_NUM", "T.UNIT_NUM");
			map.put("PARN_SHOP_NAME", "F.UNIT_NAME");
			map.put("CMS_UNIT_NUM", "Q.UNIT_NUM");
			map.put("CMS_UNIT_NAME", "P.UNIT_NAME");
			map.put("IS_CMS", "A.IS_CMS");
			map.put("CMS_UNIT_ID", "A.CMS_UNIT_ID");
			map.put("PARN_SHOP_NUM", "T.UNIT_NUM");
			map.put("PARN_SHOP_NAME", "F.UNIT_NAME");
			map.put("MAN_ID", "A.MAN_ID");
			map.put("MAN_NUM", "M.PRSNL_NUM");
			map.put("MAN_NAME", "H.FULL_NAME");
			map.put("ADS_ID", "A.ADS_ID");
			map.put("OPR_ID", "A.OPR_ID");
			map.put("OPR_CODE", "I.PRSNL_CODE");
			map.put("OPR_NAME", "I.FULL_NAME");
			map.put("BRAND_ID", "A.BRAND_ID");
			map.put("SHOP_AREA_CODE", "A.SHOP_AREA_CODE");
			map.put("SHOP_AREA_NAME", "S.LONG_DESC");
			map.put("DPS_ID", "A.DPS_ID");
			map.put("DPS_NAME", "R.DPS_NAME");
			map.put("DFLT_RCC_ID", "A.DFLT_RCC_ID");
			map.put("RCC_NAME", "P1.RCC_NAME");
			map.put("EX_SYS_ID", "A.EX_SYS_ID");
			map.put("AT_FLR", "A.AT_FLR");
			map.put("PARN_OWNER_ID", "X.OWNER_ID");
			map.put("PARN_OWNER_CODE", "V.UNIT_CODE");
			map.put("PARN_OWNER_NAME", "V.UNIT_NAME");

			map.put("SHOP_PROP", "A.SHOP_PROP");
			map.put("SHOP_MODE", "A.SHOP_MODE");
			map.put("SHOP_STL_MODE", "A.SHOP_STL_MODE");
			map.put("OPEN_DATE", "A.OPEN_DATE");
			map.put("CLS_DATE", "A.CLS_DATE");
			map.put("ACREAGE", "A.ACREAGE");
			map.put("ACR_LVL", "A.ACR_LVL");
			map.put("SALES_LVL", "A.SALES_LVL");
			map.put("MIN_RT_DISC_RATE", "A.MIN_RT_DISC_RATE");
			map.put("ABE_VAL", "A.ABE_VAL");
			map.put("VIP_DISC_FML", "A.VIP_DISC_FML");
			map.put("PNT_ACC_FML", "A.PNT_ACC_FML");
			map.put("PNT_ENC_FML", "A.PNT_ENC_FML");
			map.put("EGC_PS_FML", "A.EGC_PS_FML");
			map.put("GC_FML", "A.GC_FML");
			map.put("UNIV_RENT_VAL", "A.UNIV_RENT_VAL");
			map.put("RENT_VAL", "A.RENT_VAL");
			map.put("UNIV_SP_FML", "A.UNIV_SP_FML");
			map.put("SP_FML", "A.SP_FML");
			map.put("VIP_ACPT", "A.VIP_ACPT");
			map.put("DEP_ACPT", "A.DEP_ACPT");
			map.put("CT_DEP", "A.CT_DEP");
			map.put("CC_ENABLED", "A.CC_ENABLED");
			map.put("SV_ENABLED", "A.SV_ENABLED");
			map.put("DFLT_SV_WAREH_ID", "A.DFLT_SV_WAREH_ID");
			map.put("DFLT_SV_WAREH_NUM", "O.UNIT_NUM");
			map.put("DFLT_SV_WAREH_NAME", "N.UNIT_NAME");
			map.put("FSCL_DATE", "A.FSCL_DATE");
			map.put("SHOP_STATUS", "A.SHOP_STATUS");
			map.put("UPD_TIME", "A.UPD_TIME");

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			String shopAreaTypeCode = sysParameterHome.getValue("SHOP_AREA_TYPE");

			// The area-type substitution matches get's. Parameters are bound only after composeSql
			// has built the statement, and their names must match the placeholders in
			// conditionSql.
			ProvideHelper.composeSql(statement, shopAreaTypeCode.length() == 0 ? ShopWaiter.shopSelectSql
					: ShopWaiter.shopSelectSql.replace("'SHOP_AREA_CODE'", "'"
									+ shopAreaTypeCode + "'"), conditionSql.toString(), "",
					"", "Y.UNIT_NUM", parameter, map);
			statement.setBigDecimal("OWNER_ID", ownerID);
			statement.setString("UNIT_STATUS", "D");
			statement.setString("SHOP_STATUS", "D");
			statement.setString("UNIT_TYPE", "SH");

			RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopRecordSet);

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, accidentInfo);

			return false;
		}

	}

	/**
	 * Registers a shop. If key is null, a new SYS_UNIT is created, its id lands in newKey, and a
	 * warehouse is created with the same id. If key is set, the existing unit keeps its id, and a
	 * warehouse is created only when none exists. Then come the SHOP row, owner number and unit
	 * types, children, overlap checks and download registration. delta must hold at least seven
	 * DeltaRecordSets, and the eighth (attributes) is optional.
	 */
	public boolean add(Object key, Object delta, VariantHolder<Object> newKey,
			VariantHolder<Object> terminalRecordSets,
			VariantHolder<String> accidentInfo) throws RemoteException {
		try {

			// Only the first record of each delta is treated as the shop itself. Slots 1 to 6 are
			// indexed without a length check.
			DeltaRecordSet shopDeltaRecordSet = ((DeltaRecordSet[]) delta)[0];
			DeltaRecordSet shopEmpDeltaRecordSet = ((DeltaRecordSet[]) delta)[1];
			DeltaRecordSet shopSPFmlDeltaRecordSet = ((DeltaRecordSet[]) delta)[2];
			DeltaRecordSet shopRentValDeltaRecordSet = ((DeltaRecordSet[]) delta)[3];
			DeltaRecordSet shopCptrDeltaRecordSet = ((DeltaRecordSet[]) delta)[4];
			DeltaRecordSet shopPayModeDeltaRecordSet = ((DeltaRecordSet[]) delta)[5];
			DeltaRecordSet shopGpFmlDeltaRecordSet = ((DeltaRecordSet[]) delta)[6];

			DeltaRecordSet shopAttrDeltaRecordSet = null;
			if (((DeltaRecordSet[]) delta).length > 7) {
				shopAttrDeltaRecordSet = ((DeltaRecordSet[]) delta)[7];
			}
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");

			boolean hasOwnerId = false;

			// The type is read before the unit and shop records are rewritten. It later chooses
			// which extra unit type the shop is registered under.
			String type = shopDeltaRecordSet.getNewRecord(0).getField("SHOP_TYPE").getString();

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// The SHOP_ADD permission is checked with Global.UNKNOWN_ID before anything is
			// written.
			if (!sysUserPaHome.validate(null, "SHOP_ADD", Global.UNKNOWN_ID,
					accidentInfo)) {
				throw new Exception(accidentInfo.value);
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);

			// 处理SYS_UNIT
			HashMap map = new HashMap();
			SysUnitHome sysUnitHome = WaiterFactory
					.getWaiter(SysUnitHome.class);
			VariantHolder sysUnitOldRecordSetVH = new VariantHolder();

			sysUnitOldRecordSetVH.value = new RecordSet();

			// Entries pair SYS_UNIT field names with shop field names where they differ. For
			// example, UNIT_CODE takes SHOP_CODE and UNIT_NUM takes SHOP_NUM.
			map.clear();
			map.put("UNIT_ID", "SHOP_ID");
			map.put("UNIT_NUM", "SHOP_NUM");
			map.put("UNIT_CODE", "SHOP_CODE");
			map.put("UNIT_NAME", "SHOP_NAME");
			map.put("SHOP_AREA_NAME", "S.LONG_DESC");
			map.put(null, "OPR_ID");
			map.put(null, "OPR_CODE");
			map.put(null, "OPR_NAME");
			map.put(null, "UPD_TIME");

			// A new unit starts as one empty record appended to the structure. An existing unit
			// must be found, or the add fails.
			if (key == null) {
				if (!sysUnitHome.getStructure(sysUnitOldRecordSetVH, accidentInfo)) {
					throw new Exception(accidentInfo.value);
				}

				((RecordSet) sysUnitOldRecordSetVH.value).append(); // Append
				// record
			} else {
				if (!sysUnitHome.get(key, sysUnitOldRecordSetVH, accidentInfo)) {
					throw new Exception(accidentInfo.value);
				}
			}

			RecordSet sysUnitOldRecordSet = (RecordSet) sysUnitOldRecordSetVH.value;

			// Shop values are copied onto the unit record. Then saveToDeltaRecordSet turns that
			// record into the delta handed to SysUnitHome.
			sysUnitOldRecordSet.getRecord(0).copyFrom(
					shopDeltaRecordSet.getNewRecord(0), map);

			DeltaRecordSet sysUnitDeltaRecordSet = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(sysUnitOldRecordSet,
					sysUnitDeltaRecordSet);

			VariantHolder sysUnitNewRecordSetsVH = new VariantHolder();
			sysUnitNewRecordSetsVH.value = new DeltaRecordSet();

			// After SysUnitHome.add has put the new id into newKey, backfill pulls the generated
			// values back into the unit record. That way the copyTo below carries the new UNIT_ID
			// into SHOP_ID.
			if (key == null) {
				if (!sysUnitHome.add(key, sysUnitDeltaRecordSet, newKey,
						sysUnitNewRecordSetsVH, accidentInfo)) {
					throw new Exception(accidentInfo.value);
				}

				RecordSetHelper.backfillFromDeltaRecordSet(sysUnitOldRecordSet,
						(DeltaRecordSet) sysUnitNewRecordSetsVH.value);
			} else {
				// The unit is changed only when the delta holds exactly one record and the unit's
				// CTRL_UNIT_ID equals the session owner. Otherwise the existing SYS_UNIT row is
				// left as it is.
				newKey.value = key;

				// 判断是否是新自动注册店
				if ((sysUnitDeltaRecordSet.recordCount() == 1)
						&& (sysUnitOldRecordSet.getRecord(0).getField("CTRL_UNIT_ID")
								.getNumber().compareTo(ownerId) == 0)) {

					// The passkey is granted for the call to SysUnitHome.modify. In the finally
					// block it is revoked only if hasPasskey was false before, so a passkey the
					// caller already held stays in place whether modify succeeds or throws.
					boolean hasPadlock = sysUserPaHome.hasPasskey();
					try {
						sysUserPaHome.grantPasskey();

						if (!sysUnitHome.modify(key, sysUnitDeltaRecordSet, newKey,
								sysUnitNewRecordSetsVH, accidentInfo)) {
							throw new Exception(accidentInfo.value);
						}
					} finally {
						if (!hasPadlock) {
							sysUserPaHome.revokePasskey();
						}
					}

					RecordSetHelper.backfillFromDeltaRecordSet(sysUnitOldRecordSet,
							(DeltaRecordSet) sysUnitNewRecordSetsVH.value);
				}
			}

			// The same pairs are used in the other direction. Unit values, including the new or
			// given UNIT_ID, are copied into the shop's new record before the warehouse and SHOP
			// rows are built from it.
			map.clear();
			map.put("UNIT_ID", "SHOP_ID");
			map.put("UNIT_CODE", "SHOP_CODE");
			map.put("UNIT_NAME", "SHOP_NAME");
			map.put("OPR_ID", null);
			map.put("OPR_CODE", null);
			map.put("OPR_NAME", null);
			map.put("UPD_TIME", null);
			map.put("SHOP_AREA_NAME", "S.LONG_DESC");

			// 处理记录 (before the warehouse, which takes the shop's unit id and control unit)
			sysUnitOldRecordSet.getRecord(0).copyTo(
					shopDeltaRecordSet.getNewRecord(0), map);

			// 处理Warehouse

			WarehouseHome warehHome = WaiterFactory
					.getWaiter(WarehouseHome.class);

			VariantHolder warehOldRecordSetVH = new VariantHolder();

			warehOldRecordSetVH.value = new RecordSet();

			boolean warehExists = false;

			// With a new unit, the warehouse starts from an empty structure record. With an
			// existing unit, the warehouse is loaded by the same key, and an empty record is
			// appended when none is found.
			if (key == null) {
				if (!warehHome.getStructure(warehOldRecordSetVH, accidentInfo)) {
					throw new Exception(accidentInfo.value);
				}

				((RecordSet) warehOldRecordSetVH.value).append(); // Append
				// record
			} else {
				warehExists = warehHome.get(key, warehOldRecordSetVH, accidentInfo);

				if (!warehExists) {
					((RecordSet) warehOldRecordSetVH.value).append(); // Append
					// record
				}
			}

			map.clear();
			map.put("WAREH_ID", "SHOP_ID");
			map.put("WAREH_NUM", "SHOP_NUM");
			map.put("WAREH_CODE", "SHOP_CODE");
			map.put("WAREH_NAME", "SHOP_NAME");
			map.put("SHOP_AREA_NAME", "S.LONG_DESC");

			RecordSet warehOldRecordSet = (RecordSet) warehOldRecordSetVH.value;

			// The warehouse takes the shop's id, number, code and name. Its status is set to "A"
			// whatever the shop's status is.
			warehOldRecordSet.getRecord(0).copyFrom(
					shopDeltaRecordSet.getNewRecord(0), map);
			warehOldRecordSet.getRecord(0).getField("WAREH_STATUS").setString("A");

			DeltaRecordSet warehDeltaRecordSet = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(warehOldRecordSet,
					warehDeltaRecordSet);

			VariantHolder warehNewRecordSetsVH = new VariantHolder();

			warehNewRecordSetsVH.value = new DeltaRecordSet();

			// A warehouse is added only for a new unit or a missing warehouse. It receives the
			// shop's id as its key, so both rows share one id. An existing warehouse is not
			// updated, even though its delta was built.
			if ((key == null) || !((Boolean) warehExists)) {
				if (!warehHome.add((BigDecimal) newKey.value, warehDeltaRecordSet,
						newKey, warehNewRecordSetsVH, accidentInfo)) {
					throw new Exception(accidentInfo.value);
				}

				RecordSetHelper.backfillFromDeltaRecordSet(warehOldRecordSet,
						(DeltaRecordSet) warehNewRecordSetsVH.value);
			}

			// One timestamp, taken once, serves as both the default fiscal date and UPD_TIME.
			Date sysDate = sysInformationHome.now();

			// The owner always comes from the session. FSCL_DATE is filled only when the caller
			// left it null. The operator fields come from the session user.
			shopDeltaRecordSet.getNewRecord(0).getField("OWNER_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
							"OWNER_ID"));

			if (shopDeltaRecordSet.getNewRecord(0).getField("FSCL_DATE").isNull()) {
				shopDeltaRecordSet.getNewRecord(0).getField("FSCL_DATE")
						.setDate(sysDate);
			}

			shopDeltaRecordSet.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
							"USER_ID"));
			shopDeltaRecordSet.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_CODE"));
			shopDeltaRecordSet.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			shopDeltaRecordSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(
					new Timestamp(sysDate.getTime()));

			// The helper is set up for SHOP with six child table names, SHOP_ID mapped to the shop
			// id, and SHOP_STATUS = "D" as the deleted mark. SHOP_ATTR is not among the child
			// names.
			helper.table = "SHOP";

			helper.childTables = new String[] { "SHOP_EMP", "SHOP_SP_FML",
					"SHOP_RENT_VAL", "SHOP_CPTR", "SHOP_PAY_MODE", "SHOP_GP_FML" };
			helper.option = 1;

			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("SHOP_ID", newKey.value);
			helper.foreignKeyValues = foreignKeyValues;

			HashMap deletedMarks = new HashMap();
			deletedMarks.put("SHOP_STATUS", "D");
			helper.deletedMarks = deletedMarks;

			// The license limit is checked only when the new shop is saved as active ("A"), and
			// before its row is written.
			if (shopDeltaRecordSet.getNewRecord(0).getField("SHOP_STATUS")
					.getString().equals("A")) {
				checkLicenseLimit();
			}

			SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class);

			VariantHolder ownerResult = new VariantHolder();
			ownerResult.value = new RecordSet();

			// A shop may belong to one owner only. Check the units' owner list: a list with the
			// session owner plus others fails; a list with only other owners fails; a list with
			// just the session owner updates that owner's number; an empty list adds the session
			// owner. For example, {O1} with session O1 updates, and {O2} throws.
			if (!sysUnitOwnerHome.list((BigDecimal) newKey.value, ownerResult,
					accidentInfo)) {
				throw new Exception(accidentInfo.value);
			}

			RecordSet unitOwnerRecordSet = (RecordSet) ownerResult.value;

			// 单店控制多平台判断;
			for (int i = 0; i < unitOwnerRecordSet.recordCount(); i++) {
				if (unitOwnerRecordSet.getRecord(i).getField("OWNER_ID").getNumber()
						.equals(ownerId)) {
					hasOwnerId = true;

					break;
				}
			}

			if (((hasOwnerId) && (unitOwnerRecordSet.recordCount() > 1))
					|| (!hasOwnerId && (unitOwnerRecordSet.recordCount() >= 1))) {
				throw new Exception(messages.getString("MSG_SHOP_CAN_HAS_ONLY_ONE_OWNER"));

			}

			// 注册unit_owner
			if (hasOwnerId) {
				if (!sysUnitOwnerHome.setNumber((BigDecimal) newKey.value, ownerId,
						shopDeltaRecordSet.getNewRecord(0).getField("SHOP_NUM").getString(),
						accidentInfo)) {
					throw new Exception(accidentInfo.value);
				}
			} else {
				sysUnitOwnerHome.add((BigDecimal) newKey.value, ownerId, shopDeltaRecordSet
						.getNewRecord(0).getField("SHOP_NUM").getString());
			}

			SysUnitTypeHome sysUnitTypeHome = WaiterFactory
					.getWaiter(SysUnitTypeHome.class);

			// Every shop gets unit type "SH" plus one type from its shop type: "SS" gives "SS",
			// "ML" gives "SM", "CT" gives "ST", and anything else gives "ES". modify and remove
			// use the same mapping, so all three must change together.
			sysUnitTypeHome.add((BigDecimal) newKey.value, ownerId, "SH");

			// 店注册店类型SS,ML,CT ES
			if (type.equals("SS")) { // 加盟店SS
				sysUnitTypeHome.add((BigDecimal) newKey.value, ownerId, "SS");
			} else if (type.equals("ML")) { // 商盟店ML
				sysUnitTypeHome.add((BigDecimal) newKey.value, ownerId, "SM");
			} else if (type.equals("CT")) { // 合作店CT
				sysUnitTypeHome.add((BigDecimal) newKey.value, ownerId, "ST");
			} else { //直营店=自营店
				sysUnitTypeHome.add((BigDecimal) newKey.value, ownerId, "ES");
			}

			// The SHOP row is written after the owner and type registrations and before the child
			// rows.
			helper.save(shopDeltaRecordSet);

			// 处理子表

			helper.deletedMarks = null;

			helper.childTables = null;

			// An empty child delta is skipped. Attributes are saved only when the caller sent an
			// eighth slot.
			if (shopEmpDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_EMP";
				helper.save(shopEmpDeltaRecordSet);
			}

			if (shopSPFmlDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_SP_FML";
				helper.save(shopSPFmlDeltaRecordSet);
			}

			if (shopRentValDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_RENT_VAL";
				helper.save(shopRentValDeltaRecordSet);
			}

			if (shopCptrDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_CPTR";
				helper.save(shopCptrDeltaRecordSet);
			}

			if (shopPayModeDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_PAY_MODE";
				helper.save(shopPayModeDeltaRecordSet);
			}

			if (shopGpFmlDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_GP_FML";
				helper.save(shopGpFmlDeltaRecordSet);
			}
			if (shopAttrDeltaRecordSet != null
					&& shopAttrDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_ATTR";
				helper.save(shopAttrDeltaRecordSet);
			}

			// The overlap checks run after saving and read back every stored period of the shop,
			// so new rows are compared with existing ones. A failure throws RemoteException, which
			// the catch below turns into a rollback and a false result.
			BigDecimal shopid = (BigDecimal) newKey.value;
			// 添加判断店铺fromdate，todate重叠区间的错误报错
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			NamedStatement SQLstatement = new NamedStatement(TxUnit.getConnection());
			RecordSet shopSPFmlrs;
			if (shopSPFmlDeltaRecordSet.recordCount() > 0) {
				shopSPFmlrs = new RecordSet();

				// Sorting by pay mode and then start date puts each pay mode's periods next to
				// each other. The continue below skips pairs that cross from one pay mode to the
				// next.
				SQLstatement.prepare("SELECT PAY_MODE_ID, FROM_DATE, TO_DATE FROM SHOP_SP_FML WHERE SHOP_ID=:SHOP_ID ORDER BY PAY_MODE_ID,FROM_DATE ");
				SQLstatement.setBigDecimal("SHOP_ID", shopid);
				RecordSetHelper.loadFromResultSet(SQLstatement.executeQuery(), shopSPFmlrs);
				for (int i = 0; i < shopSPFmlrs.recordCount() - 1; i++) {

					if (!shopSPFmlrs.getRecord(i).getField("PAY_MODE_ID")
							.getNumber().equals(
									shopSPFmlrs.getRecord(i + 1).getField("PAY_MODE_ID")
											.getNumber())) {
						continue;
					}

					// Rows are sorted by start date, so checking neighbours is enough: if row i
					// overlaps a later row j, its TO_DATE is at least row j's FROM_DATE, which is
					// at least row i+1's. Equal dates count as overlap. A period ending on day 10
					// clashes with one starting on day 10, and one starting on day 11 passes.
					if (shopSPFmlrs.getRecord(i).getField("TO_DATE").getDate()
							.compareTo(
									shopSPFmlrs.getRecord(i + 1).getField("FROM_DATE")
											.getDate()) >= 0) {
						// The message receives the first period's from and to dates, then the
						// second period's, each formatted as yyyyMMdd.
						throw new RemoteException(MessageFormat.format(
								messages.getString("MSG_OVERLAPPED_PERIOD_IN_SHOP_SP_CONFIG"), sdf
										.format(shopSPFmlrs.getRecord(i).getField(
												"FROM_DATE").getDate()), sdf.format(shopSPFmlrs
										.getRecord(i).getField("TO_DATE").getDate()),
								sdf.format(shopSPFmlrs.getRecord(i + 1).getField(
										"FROM_DATE").getDate()), sdf.format(shopSPFmlrs
										.getRecord(i + 1).getField("TO_DATE").getDate())));

					}
				}
			}

			RecordSet shopRentValrs;
			if (shopRentValDeltaRecordSet.recordCount() > 0) {
				shopRentValrs = new RecordSet();
				// Rent periods are checked across the whole shop, with no grouping, using the same
				// neighbour rule.
				SQLstatement.prepare("SELECT FROM_DATE,TO_DATE FROM SHOP_RENT_VAL WHERE SHOP_ID=:SHOP_ID ORDER BY FROM_DATE ");
				SQLstatement.setBigDecimal("SHOP_ID", shopid);
				RecordSetHelper.loadFromResultSet(SQLstatement.executeQuery(), shopRentValrs);

				for (int i = 0; i < shopRentValrs.recordCount() - 1; i++) {
					if (shopRentValrs.getRecord(i).getField("TO_DATE").getDate()
							.compareTo(
									shopRentValrs.getRecord(i + 1).getField("FROM_DATE")
											.getDate()) >= 0) {
						throw new RemoteException(MessageFormat.format(
								messages.getString("MSG_OVERLAPPED_PERIOD_IN_SHOP_RENT_CONFIG"),
								sdf.format(shopRentValrs.getRecord(i).getField("FROM_DATE")
										.getDate()), sdf.format(shopRentValrs.getRecord(i)
										.getField("TO_DATE").getDate()), sdf
										.format(shopRentValrs.getRecord(i + 1).getField(
												"FROM_DATE").getDate()), sdf.format(shopRentValrs
										.getRecord(i + 1).getField("TO_DATE").getDate())));
					}
				}
			}

			RecordSet shopGpFmlrs;
			if (shopGpFmlDeltaRecordSet.recordCount() > 0) {
				shopGpFmlrs = new RecordSet();
				// GP formula periods are checked across the whole shop, like rent periods.
				SQLstatement.prepare("SELECT FROM_DATE, TO_DATE FROM SHOP_GP_FML WHERE SHOP_ID=:SHOP_ID ORDER BY FROM_DATE ");
				SQLstatement.setBigDecimal("SHOP_ID", shopid);
				RecordSetHelper.loadFromResultSet(SQLstatement.executeQuery(), shopGpFmlrs);

				for (int i = 0; i < shopGpFmlrs.recordCount() - 1; i++) {
					if (shopGpFmlrs.getRecord(i).getField("TO_DATE").getDate()
							.compareTo(
									shopGpFmlrs.getRecord(i + 1).getField("FROM_DATE")
											.getDate()) >= 0) {
						throw new RemoteException(MessageFormat.format(
								messages.getString("MSG_OVERLAPPED_PERIOD_IN_SHOP_GP_CONFIG"), sdf
										.format(shopGpFmlrs.getRecord(i).getField("FROM_DATE")
												.getDate()), sdf.format(shopGpFmlrs.getRecord(i)
										.getField("TO_DATE").getDate()),
								sdf.format(shopGpFmlrs.getRecord(i + 1).getField(
										"FROM_DATE").getDate()), sdf.format(shopGpFmlrs
										.getRecord(i + 1).getField("TO_DATE").getDate())));

					}
				}
			}

			// Eight delta sets are returned. Only the first holds data: the shop delta, now
			// carrying the id, owner, operator and update time filled in above.
			if (terminalRecordSets != null) {
				DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(shopDeltaRecordSet, deltaRecordSets[0]);

				terminalRecordSets.value = deltaRecordSets;
			}

			// This is the session owner written into the record earlier, so it matches ownerId.
			BigDecimal ownerID = shopDeltaRecordSet.getNewRecord(0).getField("OWNER_ID")
					.getNumber();

			String unitNum = shopDeltaRecordSet.getNewRecord(0).getField("SHOP_NUM")
					.getString();

			// 处理同步to
			SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);

			SysDownloadControlHome sysDownloadControlHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);

			BigDecimal unitID = (BigDecimal) newKey.value;

			// Download registrations happen only when the unit has an exchange mapping. The shop
			// is registered by its number.
			String[] UNitMapArray = sysDataExchangePlugInHome.getUnitMap(unitID);

			if ((UNitMapArray != null) && (UNitMapArray.length > 0)) {
				// UNIT

				sysDownloadControlHome.register(UNitMapArray, ownerID, "SHOP", unitNum,
						unitNum, "O");

				// 掌柜
				SysOwnerPersonnelHome sysOwnerPersonnelHome = WaiterFactory
						.getWaiter(SysOwnerPersonnelHome.class);

				SysUserHome sysUserHome = WaiterFactory
						.getWaiter(SysUserHome.class);

				String personnelNum;

				// Every employee row in the delta is registered, whatever its state.
				for (int i = 0; i < shopEmpDeltaRecordSet.recordCount(); i++) {
					BigDecimal personnelID = shopEmpDeltaRecordSet.getNewRecord(i).getField(
							"EMPL_ID").getNumber();

					personnelNum = null;

					// Any failure looking up the employee's number for this owner is ignored, and
					// that employee is then skipped.
					try {
						personnelNum = sysOwnerPersonnelHome
								.getNumber(personnelID, ownerID);
					} catch (Exception e) {
						// Do nothing
					}

					if (personnelNum != null) {
						sysDownloadControlHome.register(UNitMapArray, ownerID, "EMPLOYEE",
								personnelNum, personnelNum, "O");

						// The SYS_USER registration is added only when a user exists for the same
						// personnel and owner pair.
						if (sysUserHome.get(new Object[] { personnelID, ownerId },
								new VariantHolder(), accidentInfo)) {
							sysDownloadControlHome.register(UNitMapArray, ownerID,
									"SYS_USER", personnelNum, personnelNum, "O");
						}
					}

				}

			}

			// Runs after all writes with the name of this method and the new id. If it throws, the
			// catch below still rolls the whole add back.
			WedgeManager.run(ShopWaiter.class.getName() + ".add", newKey.value);

			return true;
		} catch (Exception e) {
			// Every failure ends here, including the overlap RemoteExceptions: the message goes
			// into accidentInfo, the transaction is marked for rollback, and false is returned.
			ExceptionFormat.format(e, accidentInfo);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Updates an existing shop whose id is key, which is cast to BigDecimal throughout. The old
	 * and new values of type, status and fiscal date are read from record 0 of the shop delta.
	 * They drive the settlement check, fiscal date reset and unit type change below. The order of
	 * steps matches add, without the warehouse.
	 */
	public boolean modify(Object key, Object delta, VariantHolder<Object> newKey,
			VariantHolder<Object> terminalRecordSets,
			VariantHolder<String> accidentInfo) throws RemoteException {
		try {
			DeltaRecordSet shopDeltaRecordSet = ((DeltaRecordSet[]) delta)[0];
			DeltaRecordSet shopEmpDeltaRecordSet = ((DeltaRecordSet[]) delta)[1];
			DeltaRecordSet shopSPFmlDeltaRecordSet = ((DeltaRecordSet[]) delta)[2];
			DeltaRecordSet shopRentValDeltaRecordSet = ((DeltaRecordSet[]) delta)[3];
			DeltaRecordSet shopCptrDeltaRecordSet = ((DeltaRecordSet[]) delta)[4];
			DeltaRecordSet shopPayModeDeltaRecordSet = ((DeltaRecordSet[]) delta)[5];
			DeltaRecordSet shopGPFmlDeltaRecordSet = ((DeltaRecordSet[]) delta)[6];
			DeltaRecordSet shopAttrDeltaRecordSet = null;
			if (((DeltaRecordSet[]) delta).length > 7) {
				shopAttrDeltaRecordSet = ((DeltaRecordSet[]) delta)[7];
			}
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");

			String oldType = shopDeltaRecordSet.getOldRecord(0).getField("SHOP_TYPE")
					.getString();

			String newType = shopDeltaRecordSet.getNewRecord(0).getField("SHOP_TYPE")
					.getString();

			String oldStatus = shopDeltaRecordSet.getOldRecord(0).getField(
					"SHOP_STATUS").getString();

			String newStatus = shopDeltaRecordSet.getNewRecord(0).getField(
					"SHOP_STATUS").getString();

			Date oldFSCLDate = shopDeltaRecordSet.getOldRecord(0).getField("FSCL_DATE")
					.getDate();

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// The SHOP_MODIFY permission is checked before anything is written.
			if (!sysUserPaHome.validate(null, "SHOP_MODIFY", Global.UNKNOWN_ID,
					accidentInfo)) {
				throw new Exception(accidentInfo.value);
			}

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			
			// The caller's fiscal date is replaced by the stored one, so it cannot be changed
			// directly. Only a switch from "I" back to "A" sets a new one.
			shopDeltaRecordSet.getNewRecord(0).getField("FSCL_DATE").setDate(shopDeltaRecordSet.getOldRecord(0).getField("FSCL_DATE").getDate());

			// A shop cannot go from "A" to "I" while RLB has any row for it with kind "S",
			// progress "EX", and a fiscal date on or after the shop's current fiscal date.
			if (oldStatus.equals("A") && newStatus.equals("I")) {
				NamedStatement statement = new NamedStatement(
						TxUnit.getConnection());

				statement
						.prepare("SELECT COUNT(*) AS CNT FROM RLB WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE >= :FSCL_DATE AND RLB_KIND = :RLB_KIND AND PROGRESS = :PROGRESS");

				statement.setBigDecimal("SHOP_ID", (BigDecimal) key);
				statement.setDate("FSCL_DATE", new java.sql.Date(oldFSCLDate
						.getTime()));
				statement.setString("RLB_KIND", "S");
				statement.setString("PROGRESS", "EX");

				ResultSet rlbResultSet = statement.executeQuery();

				if (rlbResultSet.next() && rlbResultSet.getInt("CNT") > 0) {
					throw new Exception(messages.getString("MSG_SHOP_MUST_BE_SETTLED"));
				}

				statement.close();
			} else if (oldStatus.equals("I") && newStatus.equals("A")) {
				shopDeltaRecordSet.getNewRecord(0).getField("FSCL_DATE").setDate(
						sysInformationHome.date());
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			// 处理SYS_UNIT
			HashMap map = new HashMap();

			// newKey is set before the unit modify, which receives it as its output holder.
			newKey.value = key;
			SysUnitHome sysUnitHome = WaiterFactory
					.getWaiter(SysUnitHome.class);
			VariantHolder sysUnitOldRecordSetVH = new VariantHolder();

			sysUnitOldRecordSetVH.value = new RecordSet();

			// Unlike add, UNIT_NUM is not copied. Number changes go through setNumber further
			// down.
			map.clear();
			map.put("UNIT_ID", "SHOP_ID");
			map.put("UNIT_CODE", "SHOP_CODE");
			map.put("UNIT_NAME", "SHOP_NAME");
			map.put("SHOP_AREA_NAME", "S.LONG_DESC");
			map.put(null, "OPR_ID");
			map.put(null, "OPR_CODE");
			map.put(null, "OPR_NAME");
			map.put(null, "UPD_TIME");

			if (!sysUnitHome.get(key, sysUnitOldRecordSetVH, accidentInfo)) {
				throw new Exception(accidentInfo.value);
			}

			RecordSet sysUnitOldRecordSet = (RecordSet) sysUnitOldRecordSetVH.value;

			sysUnitOldRecordSet.getRecord(0).copyFrom(
					shopDeltaRecordSet.getNewRecord(0), map);

			DeltaRecordSet sysUnitDeltaRecordSet = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(sysUnitOldRecordSet,
					sysUnitDeltaRecordSet);

			VariantHolder sysUnitNewRecordSetsVH = new VariantHolder();

			sysUnitNewRecordSetsVH.value = new DeltaRecordSet();

			// 判断是否是新自动注册店

			if (sysUnitDeltaRecordSet.recordCount() == 1
					&& sysUnitOldRecordSet.getRecord(0).getField("CTRL_UNIT_ID")
							.getNumber().equals(ownerId)) {
				// As in add, the passkey is removed afterwards only if the caller did not already
				// hold it.
				boolean hasPadlock = sysUserPaHome.hasPasskey();

				try {
					sysUserPaHome.grantPasskey();

					if (!sysUnitHome.modify(key, sysUnitDeltaRecordSet, newKey,
							sysUnitNewRecordSetsVH, accidentInfo)) {
						throw new Exception(accidentInfo.value);
					}
				} finally {
					if (!hasPadlock) {
						sysUserPaHome.revokePasskey();
					}
				}
			}
			// This runs in both cases. When the unit was not modified, the holder still contains
			// the empty DeltaRecordSet created above.
			RecordSetHelper.backfillFromDeltaRecordSet(sysUnitOldRecordSet,
					(DeltaRecordSet) sysUnitNewRecordSetsVH.value);

			// 更新店类型 本店OWNER_ID属于本店舖
			if (!newType.equals(oldType)) {

				SysUnitTypeHome sysUnitTypeHome = WaiterFactory
						.getWaiter(SysUnitTypeHome.class);

				// 移除原类型
				if (oldType.equals("SS")) {
					sysUnitTypeHome.remove((BigDecimal) key, ownerId, "SS");
				} else if (oldType.equals("ML")) {
					sysUnitTypeHome.remove((BigDecimal) key, ownerId, "SM");
				} else if (oldType.equals("CT")) {
					sysUnitTypeHome.remove((BigDecimal) key, ownerId, "ST");
				} else {
					sysUnitTypeHome.remove((BigDecimal) key, ownerId, "ES");
				}

				// 注册新的类型
				if (newType.equals("SS")) {
					sysUnitTypeHome.add((BigDecimal) key, ownerId, "SS");
				} else if (newType.equals("ML")) {
					sysUnitTypeHome.add((BigDecimal) key, ownerId, "SM");
				} else if (newType.equals("CT")) {
					sysUnitTypeHome.add((BigDecimal) key, ownerId, "ST");
				} else {
					sysUnitTypeHome.add((BigDecimal) key, ownerId, "ES");
				}
			}

			// 处理SHOP

			map.clear();
			map.put("UNIT_ID", "SHOP_ID");
			map.put("UNIT_CODE", "SHOP_CODE");
			map.put("UNIT_NAME", "SHOP_NAME");
			map.put("SHOP_AREA_NAME", "S.LONG_DESC");
			map.put("OPR_ID", null);
			map.put("OPR_CODE", null);
			map.put("OPR_NAME", null);
			map.put("UPD_TIME", null);

			// The unit's id, code and name flow back into the shop record. The owner is then
			// forced to the session owner, and the operator and update time are set afresh.
			sysUnitOldRecordSet.getRecord(0).copyTo(
					shopDeltaRecordSet.getNewRecord(0), map);
			shopDeltaRecordSet.getNewRecord(0).getField("OWNER_ID").setNumber(
					ownerId);

			shopDeltaRecordSet.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
							"USER_ID"));
			shopDeltaRecordSet.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_CODE"));
			shopDeltaRecordSet.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			shopDeltaRecordSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(
					new Timestamp(sysInformationHome.now().getTime()));

			// The helper is configured as in add, except that the shop id comes from key.
			helper.table = "SHOP";

			helper.childTables = new String[] { "SHOP_EMP", "SHOP_SP_FML",
					"SHOP_RENT_VAL", "SHOP_CPTR", "SHOP_PAY_MODE", "SHOP_GP_FML" };
			helper.option = 1;

			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("SHOP_ID", key);
			helper.foreignKeyValues = foreignKeyValues;

			HashMap deletedMarks = new HashMap();
			deletedMarks.put("SHOP_STATUS", "D");
			helper.deletedMarks = deletedMarks;

			// Any save with the new status "A" runs the limit check, including shops that were
			// already active.
			if (shopDeltaRecordSet.getNewRecord(0).getField("SHOP_STATUS")
					.getString().equals("A")) {
				checkLicenseLimit();
			}

			// 是否需要调整unit_owner
			SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class);

			VariantHolder variantHolder = new VariantHolder();
			variantHolder.value = new RecordSet();

			// The owner-specific number is updated only when the number actually changed.
			if (!shopDeltaRecordSet.getNewRecord(0).getField("SHOP_NUM").getString()
					.equals(
							shopDeltaRecordSet.getOldRecord(0).getField("SHOP_NUM")
									.getString())) {
				if (!sysUnitOwnerHome.setNumber((BigDecimal) key, ownerId,
						shopDeltaRecordSet.getNewRecord(0).getField("SHOP_NUM")
								.getString(), accidentInfo)) {
					throw new Exception(accidentInfo.value);
				}

			}

			// OWNER_ID is listed in omitFields for the SHOP save. The field is not cleared
			// afterwards, so it stays listed for the child saves too.
			helper.omitFields = new String[] { "OWNER_ID" };

			helper.save(shopDeltaRecordSet);

			// 处理子表

			helper.deletedMarks = null;

			helper.childTables = null;

			if (shopEmpDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_EMP";
				helper.save(shopEmpDeltaRecordSet);
			}

			if (shopSPFmlDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_SP_FML";
				helper.save(shopSPFmlDeltaRecordSet);
			}

			if (shopRentValDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_RENT_VAL";
				helper.save(shopRentValDeltaRecordSet);
			}

			if (shopCptrDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_CPTR";
				helper.save(shopCptrDeltaRecordSet);
			}

			if (shopPayModeDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_PAY_MODE";
				helper.save(shopPayModeDeltaRecordSet);
			}

			if (shopGPFmlDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_GP_FML";
				helper.save(shopGPFmlDeltaRecordSet);
			}
			// 属性变更处理
			if (shopAttrDeltaRecordSet != null
					&& shopAttrDeltaRecordSet.recordCount() > 0) {
				helper.table = "SHOP_ATTR";
				helper.save(shopAttrDeltaRecordSet);
			}

			// newKey was set to key above and may have been rewritten by SysUnitHome.modify. The
			// overlap checks and download registration use this value.
			BigDecimal shopid = (BigDecimal) newKey.value;
			// 添加判断店铺fromdate，todate重叠区间的错误报错
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			NamedStatement SQLstatement = new NamedStatement(TxUnit
					.getConnection());
			RecordSet shopSPFmlrs;
			// These overlap checks repeat add's: stored rows are reread after saving and
			// neighbouring periods are compared, with equal boundary dates counted as overlap.
			if (shopSPFmlDeltaRecordSet.recordCount() > 0) {
				shopSPFmlrs = new RecordSet();

				SQLstatement
						.prepare("SELECT PAY_MODE_ID,FROM_DATE,TO_DATE FROM SHOP_SP_FML WHERE SHOP_ID=:SHOP_ID ORDER BY PAY_MODE_ID,FROM_DATE ");
				SQLstatement.setBigDecimal("SHOP_ID", shopid);
				RecordSetHelper.loadFromResultSet(SQLstatement.executeQuery(),
						shopSPFmlrs);
				for (int i = 0; i < shopSPFmlrs.recordCount() - 1; i++) {

					if (!shopSPFmlrs.getRecord(i).getField("PAY_MODE_ID")
							.getNumber().equals(
									shopSPFmlrs.getRecord(i + 1).getField(
											"PAY_MODE_ID").getNumber())) {
						continue;
					}

					if (shopSPFmlrs.getRecord(i).getField("TO_DATE").getDate()
							.compareTo(
									shopSPFmlrs.getRecord(i + 1).getField(
											"FROM_DATE").getDate()) >= 0) {
						throw new RemoteException(
								MessageFormat
										.format(
												messages
														.getString("MSG_OVERLAPPED_PERIOD_IN_SHOP_SP_CONFIG"),
												sdf.format(shopSPFmlrs.getRecord(
														i).getField("FROM_DATE")
														.getDate()),
												sdf.format(shopSPFmlrs.getRecord(
														i).getField("TO_DATE")
														.getDate()),
												sdf.format(shopSPFmlrs.getRecord(
														i + 1).getField(
														"FROM_DATE").getDate()),
												sdf.format(shopSPFmlrs.getRecord(
														i + 1).getField("TO_DATE")
														.getDate())));

					}
				}
			}

			RecordSet shopRentValrs;
			if (shopRentValDeltaRecordSet.recordCount() > 0) {
				shopRentValrs = new RecordSet();
				SQLstatement
						.prepare("SELECT FROM_DATE,TO_DATE FROM SHOP_RENT_VAL WHERE SHOP_ID=:SHOP_ID ORDER BY FROM_DATE ");
				SQLstatement.setBigDecimal("SHOP_ID", shopid);
				RecordSetHelper.loadFromResultSet(SQLstatement.executeQuery(),
						shopRentValrs);

				for (int i = 0; i < shopRentValrs.recordCount() - 1; i++) {
					if (shopRentValrs.getRecord(i).getField("TO_DATE").getDate()
							.compareTo(
									shopRentValrs.getRecord(i + 1).getField(
											"FROM_DATE").getDate()) >= 0) {
						throw new RemoteException(
								MessageFormat
										.format(
												messages
														.getString("MSG_OVERLAPPED_PERIOD_IN_SHOP_RENT_CONFIG"),
												sdf.format(shopRentValrs
														.getRecord(i).getField(
																"FROM_DATE").getDate()),
												sdf.format(shopRentValrs
														.getRecord(i).getField("TO_DATE")
														.getDate()),
												sdf.format(shopRentValrs
														.getRecord(i + 1).getField(
																"FROM_DATE").getDate()),
												sdf.format(shopRentValrs
														.getRecord(i + 1).getField(
																"TO_DATE").getDate())));
					}
				}
			}

			RecordSet shopGpFmlrs;
			if (shopGPFmlDeltaRecordSet.recordCount() > 0) {
				shopGpFmlrs = new RecordSet();
				SQLstatement
						.prepare("SELECT FROM_DATE, TO_DATE FROM SHOP_GP_FML WHERE SHOP_ID=:SHOP_ID ORDER BY FROM_DATE ");
				SQLstatement.setBigDecimal("SHOP_ID", shopid);
				RecordSetHelper.loadFromResultSet(SQLstatement.executeQuery(),
						shopGpFmlrs);

				for (int i = 0; i < shopGpFmlrs.recordCount() - 1; i++) {
					if (shopGpFmlrs.getRecord(i).getField("TO_DATE").getDate()
							.compareTo(
									shopGpFmlrs.getRecord(i + 1).getField(
											"FROM_DATE").getDate()) >= 0) {
						throw new RemoteException(
								MessageFormat
										.format(
												messages
														.getString("MSG_OVERLAPPED_PERIOD_IN_SHOP_GP_CONFIG"),
												sdf.format(shopGpFmlrs.getRecord(i)
														.getField("FROM_DATE")
														.getDate()),
												sdf.format(shopGpFmlrs.getRecord(i)
														.getField("TO_DATE")
														.getDate()),
												sdf.format(shopGpFmlrs.getRecord(
														i + 1).getField("FROM_DATE")
														.getDate()),
												sdf.format(shopGpFmlrs.getRecord(
														i + 1).getField("TO_DATE")
														.getDate())));

					}
				}
			}

			SQLstatement.close();
			if (terminalRecordSets != null) {
				DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(shopDeltaRecordSet, deltaRecordSets[0]);

				terminalRecordSets.value = deltaRecordSets;
			}
			BigDecimal ownerID = shopDeltaRecordSet.getNewRecord(0).getField("OWNER_ID")
					.getNumber();

			String unitNum = shopDeltaRecordSet.getNewRecord(0).getField("SHOP_NUM")
					.getString();

			// 处理同步to
			SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);

			SysDownloadControlHome sysDownloadControlHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);

			BigDecimal unitID = shopid;

			String[] UNitMapArray = sysDataExchangePlugInHome.getUnitMap(unitID);

			if ((UNitMapArray != null) && (UNitMapArray.length > 0)) {
				// UNIT

				sysDownloadControlHome.register(UNitMapArray, ownerID, "SHOP", unitNum,
						unitNum, "O");

				// 掌柜
				SysOwnerPersonnelHome sysOwnerPersonnelHome = WaiterFactory
						.getWaiter(SysOwnerPersonnelHome.class);

				SysUserHome sysUserHome = WaiterFactory
						.getWaiter(SysUserHome.class);

				// Only employee rows in state 1 or 2 are registered for download. Rows in any
				// other state are skipped.
				for (int i = 0; i < shopEmpDeltaRecordSet.recordCount(); i++) {
					if (shopEmpDeltaRecordSet.getState(i) == 1
							|| shopEmpDeltaRecordSet.getState(i) == 2) {

						BigDecimal personnelID = shopEmpDeltaRecordSet.getNewRecord(
								i).getField("EMPL_ID").getNumber();

						String personnelNum = null;

						try {
							personnelNum = sysOwnerPersonnelHome.getNumber(
									personnelID, ownerID);
						} catch (Exception e) {
							// Do nothing
						}

						if (personnelNum != null) {

							sysDownloadControlHome.register(UNitMapArray, ownerID,
									"EMPLOYEE", personnelNum, personnelNum, "O");

							if (sysUserHome.get(new Object[] { personnelID, ownerId },
									new VariantHolder(), accidentInfo)) {
								sysDownloadControlHome.register(UNitMapArray, ownerID,
										"SYS_USER", personnelNum, personnelNum, "O");
							}
						}

					}
				}

			}

			// Runs with this method's name and the original key, after every write. If it throws,
			// the modify rolls back.
			WedgeManager.run(ShopWaiter.class.getName() + ".modify", key);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, accidentInfo);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes a shop by id. It checks the SHOP_DELETE permission, that no settlement is open, and
	 * that the cash balance is zero. Then it marks the SHOP row deleted, physically deletes six
	 * child tables, and removes the shop's unit types. Finally it drops the owner link or the
	 * warehouse, registers a download and writes an audit entry.
	 */
	public boolean remove(Object key, VariantHolder<String> accidentInfo)
			throws RemoteException {

		try {
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");

			// 权限处理
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null, "SHOP_DELETE", Global.UNKNOWN_ID,
					accidentInfo)) {
				throw new Exception(accidentInfo.value);
			}

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			statement.prepare("SELECT SHOP_TYPE, FSCL_DATE FROM SHOP WHERE SHOP_ID = :SHOP_ID");

			statement.setBigDecimal("SHOP_ID", (BigDecimal) key);

			ResultSet result = statement.executeQuery();

			// These are the defaults when no SHOP row is found. An empty type skips the
			// type-specific removal. A date at millisecond 0 makes the settlement check count RLB
			// rows of any later fiscal date.
			String shopType = "";
			java.sql.Date date = new java.sql.Date(0L);

			if (result.next()) {
				shopType = result.getString("SHOP_TYPE");
				date = result.getDate("FSCL_DATE");
			}

			result.close();

			// This is the same open-settlement rule used when modify deactivates a shop. It is
			// measured from the shop's stored fiscal date.
			statement
					.prepare("SELECT COUNT(*) AS CNT FROM RLB WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE >= :FSCL_DATE AND RLB_KIND = :RLB_KIND AND PROGRESS = :PROGRESS");
			statement.setBigDecimal("SHOP_ID", (BigDecimal) key);
			statement.setDate("FSCL_DATE", date);
			statement.setString("RLB_KIND", "S");
			statement.setString("PROGRESS", "EX");

			ResultSet rlbResultSet = statement.executeQuery();

			if (rlbResultSet.next() && rlbResultSet.getInt("CNT") > 0) {
				throw new Exception(messages.getString("MSG_SHOP_MUST_BE_SETTLED"));
			}

			// The balance is summed over all SC rows of the shop. With no rows, SUM is null and
			// the check passes. Any non-zero total, positive or negative, blocks the delete.
			// compareTo is used, so 0.00 counts as zero.
			statement
					.prepare("SELECT SUM(BALANCE) AS SHOP_BALANCE FROM SC WHERE SHOP_ID = :SHOP_ID");
			statement.setBigDecimal("SHOP_ID", (BigDecimal) key);

			ResultSet scResultSet = statement.executeQuery();

			if (scResultSet.next()) {
				BigDecimal balance = scResultSet.getBigDecimal("SHOP_BALANCE");
				if (balance != null
						&& (balance.compareTo(BigDecimal.ZERO) != 0)) {
					throw new Exception(messages
							.getString("MSG_SHOP_CASH_BALANCE_MUST_BE_ZERO"));
				}
			}

			// The owner for the download registration comes from the unit's "SH" classification
			// row. The first row returned wins. The type removals use the session owner instead.
			BigDecimal unitID = (BigDecimal) key;
			BigDecimal ownerid = null;

			statement
					.prepare("SELECT OWNER_ID FROM SYS_UNIT_CLSF WHERE UNIT_ID = :UNIT_ID AND UNIT_TYPE = :UNIT_TYPE");
			statement.setBigDecimal("UNIT_ID", unitID);
			statement.setString("UNIT_TYPE", "SH");

			ResultSet rs = statement.executeQuery();

			if (rs.next()) {
				ownerid = rs.getBigDecimal("OWNER_ID");
			}
			rs.close();

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			// 逻辑删除SHOP
			helper.table = "SHOP";
			// The SHOP row is kept: SHOP_STATUS becomes "D" and UPD_TIME is set. The marks are
			// cleared afterwards so later helper use is not affected.
			HashMap map = new HashMap();
			map.put("SHOP_STATUS", "D");
			map.put("UPD_TIME", sysInformationHome.now());
			helper.deletedMarks = map;
			helper.removeByKey(key);
			helper.deletedMarks = null;

			// 物理删除店内附属表
			String[] childTables = new String[] { "SHOP_EMP", "SHOP_SP_FML",
					"SHOP_RENT_VAL", "SHOP_CPTR", "SHOP_PAY_MODE", "SHOP_GP_FML" };

			// Child rows are deleted outright, on the same connection and inside the same
			// transaction as the logical delete.
			for (int i = 0; i < childTables.length; i++) {
				statement.prepare("DELETE FROM " + childTables[i]
						+ " WHERE SHOP_ID = :SHOP_ID");
				statement.setBigDecimal("SHOP_ID", (BigDecimal) key);
				statement.executeUpdate();
			}

			// 删除店类型
			SysUnitTypeHome sysUnitTypeHome = WaiterFactory
					.getWaiter(SysUnitTypeHome.class);

			sysUnitTypeHome.remove((BigDecimal) key, ownerId, "SH");

			// This runs only when a shop row was found. The shop type maps to the same extra unit
			// type that add registered.
			if (!shopType.equals("") && shopType.length() > 0) {
				// 删除另外一个本店独有的类型
				if (shopType.equals("SS")) {
					sysUnitTypeHome.remove((BigDecimal) key, ownerId, "SS");
				} else if (shopType.equals("ML")) {
					sysUnitTypeHome.remove((BigDecimal) key, ownerId, "SM");
				} else if (shopType.equals("CT")) {
					sysUnitTypeHome.remove((BigDecimal) key, ownerId, "ST");
				} else {
					sysUnitTypeHome.remove((BigDecimal) key, ownerId, "ES");
				}
			}
			VariantHolder sysUnitRecordSetVH = new VariantHolder();

			sysUnitRecordSetVH.value = new RecordSet();

			SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class);

			// 判断UNIT_ID有没有多个UNIT_TYPE
			if (!sysUnitTypeHome.list((BigDecimal) key, ownerId, sysUnitRecordSetVH,
					accidentInfo)) {
				throw new Exception(accidentInfo.value);
			}

			RecordSet sysUnitRecordSet = (RecordSet) sysUnitRecordSetVH.value;

			boolean hasWarehouse = false;

			if (sysUnitRecordSet.recordCount() != 0) {
				for (int i = 0; i < sysUnitRecordSet.recordCount(); i++) {
					if (sysUnitRecordSet.getRecord(i).getField("UNIT_TYPE")
							.getString().equals("WH")) {
						hasWarehouse = true;
					}
				}
			} else {
				// 删除所有UNIT_ID相应的UNIT_OWNER关系
				sysUnitOwnerHome.remove((BigDecimal) key, ownerId);
			}

			if (hasWarehouse == true) {
				// 删除Warehouse
				WarehouseHome warehHome = WaiterFactory
						.getWaiter(WarehouseHome.class);

				if (!warehHome.remove(key, accidentInfo)) {
					throw new Exception(accidentInfo.value);
				}
			}

			// The number is read after any owner-link removal. It is used as the key for the
			// download registration and in the audit entry.
			String unitNum = sysUnitOwnerHome.getNumber((BigDecimal) key, ownerId);

			statement.close();

			/* 店同步 */
			SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);

			String[] UNitMapArray = sysDataExchangePlugInHome.getUnitMap(unitID);

			WaiterFactory
					.getWaiter(SysDownloadControlHome.class).register(UNitMapArray,
					ownerid, "SHOP", unitNum, unitNum, "O");

			// The audit entry for SHOP_DELETE carries the session owner's code and the shop
			// number.
			Object[] objects = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					unitNum };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"SHOP_DELETE", objects);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, accidentInfo);

			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Lists shops below the session owner in the unit hierarchy unitHierID. The owner's own stored
	 * path is extended into a LIKE pattern that matches every descendant's path. The results are
	 * shops that are classified "SH", whose unit is not deleted, and whose SHOP row is not
	 * deleted. The map passed to composeSql is empty.
	 */
	public boolean listSubordinate(String unitHierID, Object parameter,
			VariantHolder<Object> recordSets, VariantHolder<String> accidentInfo)
			throws RemoteException {
		try {
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			HashMap map = new HashMap();
			RecordSet shopRecordSet;
			BigDecimal ownerId;

			shopRecordSet = (RecordSet) recordSets.value;
			ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID");

			statement
					.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");

			statement.setString("UNIT_HIER_ID", unitHierID);
			statement.setBigDecimal("UNIT_ID", ownerId);

			ResultSet resultSet = statement.executeQuery();
			String hierarchy;

			if (resultSet.next()) {
				// For a stored path H and owner id 7, the pattern is H followed by "7|%". That
				// matches paths that continue below the owner, not the owner's own row.
				hierarchy = resultSet.getString("HIERARCHY") + ownerId + "|%";
			} else {
				// When the owner is not in this hierarchy, the pattern is just "*".
				hierarchy = "*";
			}

			// SHOP is left-joined, but the condition G.SHOP_STATUS <> :SHOP_STATUS is never true
			// for a null status. Units with no SHOP row therefore do not appear.
			ProvideHelper
					.composeSql(
							statement,
							"SELECT A.UNIT_ID AS SHOP_ID, A.OWNER_ID, F.UNIT_CODE AS OWNER_CODE, F.UNIT_NAME AS OWNER_NAME, A.HIERARCHY, "
									+ "B.UNIT_NAME AS SHOP_NAME, B.UNIT_CODE AS SHOP_CODE, C.UNIT_NUM AS SHOP_NUM, G.FSCL_DATE "
									+ "FROM (("
									+ "("
									+ "(SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.OWNER_ID = C.OWNER_ID AND A.UNIT_ID = C.UNIT_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT_CLSF D ON (A.OWNER_ID = D.OWNER_ID AND A.UNIT_ID = D.UNIT_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT F ON (A.OWNER_ID = F.UNIT_ID)) "
									+ "LEFT OUTER JOIN SHOP G ON (A.UNIT_ID = G.SHOP_ID)",
							"A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.HIERARCHY LIKE :HIERARCHY AND B.UNIT_STATUS <> :UNIT_STATUS "
									+ "AND D.UNIT_TYPE = :UNIT_TYPE AND G.SHOP_STATUS <> :SHOP_STATUS",
							"", "", "A.HIERARCHY, C.UNIT_NUM", parameter, map);

			statement.setString("UNIT_HIER_ID", unitHierID);
			statement.setString("UNIT_STATUS", "D");
			statement.setString("HIERARCHY", hierarchy);
			statement.setString("UNIT_TYPE", "SH");
			statement.setString("SHOP_STATUS", "D");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopRecordSet);

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, accidentInfo);

			return false;
		}
	}

	/**
	 * Lists the shops whose parent is parnshopId, whose type is "CT", and whose status is not "D".
	 * It uses the full shop select with the same area-type substitution as get and list. There is
	 * no owner condition, so children under any owner are returned.
	 */
	public boolean listCounter(BigDecimal parnshopId, Object parameter,
			VariantHolder<Object> recordSets, VariantHolder<String> accidentInfo)
			throws RemoteException {
		try {
			RecordSet shopRecordSet = (RecordSet) recordSets.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			HashMap map = new HashMap();

			// As in list, each entry maps a record-set field to a column of shopSelectSql, for use
			// by ProvideHelper.composeSql.
			map.put("OWNER_ID", "A.OWNER_ID");
			map.put("SHOP_ID", "A.SHOP_ID");
			map.put("SHOP_NUM", "Y.UNIT_NUM");
			map.put("SHOP_NAME", "B.UNIT_NAME");
			map.put("SHOP_STATUS", "A.SHOP_STATUS");
			map.put("SHOP_CODE", "B.UNIT_CODE");
			map.put("LM_CODE", "G.PRSNL_CODE");
			map.put("LM_NAME", "G.FULL_NAME");
			map.put("PARN_SHOP_NUM", "T.UNIT_NUM");
			map.put("PARN_SHOP_NAME", "F.UNIT_NAME");
			map.put("MAN_NUM", "M.PRSNL_NUM");
			map.put("MAN_NAME", "H.FULL_NAME");
			map.put("OPR_CODE", "I.PRSNL_CODE");
			map.put("OPR_NAME", "I.FULL_NAME ");
			map.put("DFLT_SV_WAREH_NUM", "O.UNIT_NUM");
			map.put("DFLT_SV_WAREH_NAME", "N.UNIT_NAME");
			map.put("INPUT_CODE", "B.INPUT_CODE");
			map.put("LIC_TYPE", "B.LIC_TYPE");
			map.put("LIC_NUM", " B.LIC_NUM");
			map.put("TEL_NUM", "B.TEL_NUM");
			map.put("FAX_NUM", "B.FAX_NUM");
			map.put("EMAIL_ADDR", "B.EMAIL_ADDR");
			map.put("POSTCODE", "B.POSTCODE");
			map.put("ADDRESS", "B.ADDRESS");
			map.put("WEBSITE", "B.WEBSITE");
			map.put("LM_ID", "B.LM_ID");
			map.put("SHARED", "B.SHARED");
			map.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
			map.put("RECRUITABLE", "B.RECRUITABLE");
			map.put("SEQ_NUM", "B.SEQ_NUM");
			map.put("UNIT_STATUS", "B.UNIT_STATUS");
			map.put("REMARKS", "B.REMARKS");
			map.put("PARN_SHOP_ID", "A.PARN_SHOP_ID");
			map.put("MAN_ID", "A.MAN_ID");
			map.put("ADS_ID", "A.ADS_ID");
			map.put("AD_NAME", "J.AD_NAME");
			map.put("OPR_ID", "A.OPR_ID");
			map.put("SHOP_PROP", "A.SHOP_PROP");
			map.put("OPEN_DATE", "A.OPEN_DATE");
			map.put("CLS_DATE", "A.CLS_DATE");
			map.put("ACREAGE", "A.ACREAGE");
			map.put("ACR_LVL", "A.ACR_LVL");
			map.put("SALES_LVL", "A.SALES_LVL");
			map.put("ABE_VAL", "A.ABE_VAL");
			map.put("GC_FML", "A.GC_FML");
			map.put("VIP_DISC_FML", "A.VIP_DISC_FML");
			map.put("PNT_ACC_FML", "A.PNT_ACC_FML");
			map.put("PNT_ENC_FML", "A.PNT_ENC_FML");
			map.put("EGC_PS_FML", "A.EGC_PS_FML");
			map.put("UNIV_RENT_VAL", "A.UNIV_RENT_VAL");
			map.put("RENT_VAL", "A.RENT_VAL");
			map.put("UNIV_SP_FML", "A.UNIV_SP_FML");
			map.put("SP_FML", "A.SP_FML");
			map.put("CT_DEP", "A.CT_DEP");
			map.put("CC_ENABLED", "A.CC_ENABLED");
			map.put("DFLT_SV_WAREH_ID", "A.DFLT_SV_WAREH_ID");
			map.put("FSCL_DATE", "A.FSCL_DATE");
			map.put("UPD_TIME", "A.UPD_TIME");
			map.put("SHOP_AREA_NAME", "S.LONG_DESC");
			map.put("SHOP_TYPE", "A.SHOP_TYPE");

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			String shopAreaTypeCode = sysParameterHome.getValue("SHOP_AREA_TYPE");

			ProvideHelper
					.composeSql(
							statement,
							shopAreaTypeCode.length() == 0 ? ShopWaiter.shopSelectSql
									: ShopWaiter.shopSelectSql.replace(
											"'SHOP_AREA_CODE'", "'" + shopAreaTypeCode
													+ "'"),
							"A.PARN_SHOP_ID=:PARN_SHOP_ID AND A.SHOP_TYPE=:SHOP_TYPE AND "
									+ " A.SHOP_STATUS<>:SHOP_STATUS AND E.UNIT_TYPE = :UNIT_TYPE",
							"", "A.SHOP_ID, A.PARN_SHOP_ID ", "", parameter, map);

			// The bind names must match the placeholders in the condition passed to composeSql.
			statement.setBigDecimal("PARN_SHOP_ID", parnshopId);
			statement.setString("SHOP_TYPE", "CT");
			statement.setString("SHOP_STATUS", "D");
			statement.setString("UNIT_TYPE", "SH");

			RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopRecordSet);

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, accidentInfo);

			return false;
		}
	}

	/**
	 * Lists the non-deleted shops, other than type "CT", to which an employee is assigned. The key
	 * is Object[] {employee id, owner id}, so the owner comes from the caller rather than the
	 * session. The WEB@RETAIL check runs first, and any failure from it is reported through
	 * accidentInfo like other errors.
	 */
	public boolean listByEmployee(Object key,
			VariantHolder<Object> recordSets, VariantHolder<String> accidentInfo)
			throws RemoteException {
		try {
			AttributeJudger.checkEnabled("WEB@RETAIL");

			BigDecimal emplId = (BigDecimal) ((Object[]) key)[0];

			BigDecimal ownerId = (BigDecimal) ((Object[]) key)[1];

			RecordSet shopRecordSet = (RecordSet) recordSets.value;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The inner join to SHOP_EMP keeps only shops the employee is assigned to.
			// MIN_RT_DISC_RATE is the employee's own rate for that shop, taken from SHOP_EMP, not
			// the shop-level column.
			statement
					.prepare("SELECT A.SHOP_ID, B.UNIT_CODE AS SHOP_CODE, C.UNIT_NUM AS SHOP_NUM, B.UNIT_NAME AS SHOP_NAME, A.SHOP_TYPE, D.MIN_RT_DISC_RATE "
							+ "FROM ((SHOP A INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (A.SHOP_ID = C.UNIT_ID AND A.OWNER_ID = C.OWNER_ID)) INNER JOIN SHOP_EMP D ON (A.SHOP_ID = D.SHOP_ID) WHERE "
							+ "A.OWNER_ID = :OWNER_ID AND A.SHOP_TYPE <> :SHOP_TYPE AND A.SHOP_STATUS <> :SHOP_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND D.EMPL_ID = :EMPL_ID");

			statement.setBigDecimal("OWNER_ID", ownerId);
			statement.setString("SHOP_TYPE", "CT");
			statement.setString("SHOP_STATUS", "D");
			statement.setString("UNIT_STATUS", "D");
			statement.setBigDecimal("EMPL_ID", emplId);

			RecordSetHelper.loadFromResultSet(statement.executeQuery(), shopRecordSet);

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, accidentInfo);

			return false;
		}
	}

}
