/*
 * Reads and writes company records, which are stored as a SYS_UNIT row for the general unit data
 * joined one to one with a COMPANY row for tax, bank, default-warehouse and operator data. Every
 * read goes through the shared select, which adds a number and a name for each default warehouse.
 * add and modify first write the SYS_UNIT part through SysUnitHome, using a name map between
 * UNIT_* and COMPANY_* fields. They then copy the resulting unit values back into the caller's
 * delta and save the COMPANY row with ResolveHelper. add, modify and remove each finish by
 * registering the company code with download control, and on any exception they mark the
 * transaction for rollback.
 */
package com.jalratro.crosslink.document.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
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
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class CompanyWaiter implements CompanyHome {

	/**
	 * Each default warehouse is joined twice: to SYS_UNIT_OWNER, matching both the warehouse id
	 * and this company as owner, for its number, and to SYS_UNIT for its name. Left outer joins
	 * keep companies with unset defaults, while the inner join returns only units that have a
	 * COMPANY row. The string ends in a space, so callers can append a WHERE clause directly.
	 */
	private static final String COMPANY_SELECT_SQL = "SELECT A.UNIT_ID AS COMPANY_ID, A.UNIT_CODE AS COMPANY_CODE, A.UNIT_NAME AS COMPANY_NAME, "
			+ "A.INPUT_CODE, A.LIC_TYPE, A.LIC_NUM, A.TEL_NUM, A.FAX_NUM, A.EMAIL_ADDR, A.POSTCODE, A.PROVINCE, A.CITY, A.DISTRICT, "
			+ "A.SEQ_NUM, A.UNIT_STATUS, A.ADDRESS, A.WEBSITE, A.SHARED, A.CTRL_UNIT_ID, A.RECRUITABLE, A.REMARKS,"
			+ "A.LM_ID, D.PRSNL_CODE AS LM_CODE, D.FULL_NAME AS LM_NAME, E.UNIT_CODE AS CTRL_UNIT_CODE, E.UNIT_NAME AS CTRL_UNIT_NAME, "
			+ "B.NAT_TAX_NUM, B.LOC_TAX_NUM, B.REG_FUND, B.BANK, B.BANK_AC_NUM, B.SD_PLCY_ID,"

			+ "B.DFLT_PU_WAREH_ID, F.UNIT_NUM AS DFLT_PU_WAREH_NUM, G.UNIT_NAME AS DFLT_PU_WAREH_NAME, "
			+ "B.DFLT_RP_WAREH_ID, H.UNIT_NUM AS DFLT_RP_WAREH_NUM, I.UNIT_NAME AS DFLT_RP_WAREH_NAME, "
			+ "B.DFLT_SL_WAREH_ID, J.UNIT_NUM AS DFLT_SL_WAREH_NUM, K.UNIT_NAME AS DFLT_SL_WAREH_NAME, "
			+ "B.DFLT_RS_WAREH_ID, L.UNIT_NUM AS DFLT_RS_WAREH_NUM, M.UNIT_NAME AS DFLT_RS_WAREH_NAME, "
			+ "B.DFLT_INF_WAREH_ID, N.UNIT_NUM AS DFLT_INF_WAREH_NUM, O.UNIT_NAME AS DFLT_INF_WAREH_NAME, "
			+ "B.DFLT_TRAN_WAREH_ID, Q.UNIT_NUM AS DFLT_TRAN_WAREH_NUM, R.UNIT_NAME AS DFLT_TRAN_WAREH_NAME, "
			+ "B.DFLT_REP_WAREH_ID, S.UNIT_NUM AS DFLT_REP_WAREH_NUM, S1.UNIT_NAME AS DFLT_REP_WAREH_NAME, "
			+ "B.DFLT_RHD_WAREH_ID, T.UNIT_NUM AS DFLT_RHD_WAREH_NUM, T1.UNIT_NAME AS DFLT_RHD_WAREH_NAME, "

			+ "B.FSCL_UNIT_ID, B.OPR_ID, P.PRSNL_CODE AS OPR_CODE, P.FULL_NAME AS OPR_NAME, B.UPD_TIME "

			+ "FROM ((((((((((((((((((((SYS_UNIT A INNER JOIN COMPANY B ON(A.UNIT_ID = B.COMPANY_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL D ON (A.LM_ID = D.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT E ON (A.CTRL_UNIT_ID = E.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.DFLT_PU_WAREH_ID = F.UNIT_ID AND B.COMPANY_ID = F.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT G ON (B.DFLT_PU_WAREH_ID = G.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (B.DFLT_RP_WAREH_ID = H.UNIT_ID AND B.COMPANY_ID = H.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT I ON (B.DFLT_RP_WAREH_ID = I.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (B.DFLT_SL_WAREH_ID = J.UNIT_ID AND B.COMPANY_ID = J.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT K ON (B.DFLT_SL_WAREH_ID = K.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER L ON (B.DFLT_RS_WAREH_ID = L.UNIT_ID AND B.COMPANY_ID = L.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT M ON (B.DFLT_RS_WAREH_ID = M.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.DFLT_INF_WAREH_ID = N.UNIT_ID AND B.COMPANY_ID = N.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT O ON (B.DFLT_INF_WAREH_ID = O.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER Q ON (B.DFLT_TRAN_WAREH_ID = Q.UNIT_ID AND B.COMPANY_ID = Q.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT R ON (B.DFLT_TRAN_WAREH_ID = R.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER S ON (B.DFLT_REP_WAREH_ID = S.UNIT_ID AND B.COMPANY_ID = S.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT S1 ON (B.DFLT_REP_WAREH_ID = S1.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER T ON (B.DFLT_RHD_WAREH_ID = T.UNIT_ID AND B.COMPANY_ID = T.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT T1 ON (B.DFLT_RHD_WAREH_ID = T1.UNIT_ID)) "

			+ "LEFT OUTER JOIN SYS_PRSNL P ON (A.OPR_ID = P.PRSNL_ID)) ";

	public CompanyWaiter() {
	}

	/**
	 * Fills the holder with an empty record set that carries only the select's columns, so a
	 * client can build new records against the same layout that get and list return.
	 */
	public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			// A caller may pass an empty holder, in which case a TransientRecordSet is created to
			// receive the columns.
			if (result.value == null) {
				result.value = new TransientRecordSet();
			}

			RecordSet rs = (RecordSet) result.value;

			if (rs == null) {
				rs = new RecordSet();
			}

			NamedStatement datarst = new NamedStatement(TxUnit.getConnection());

			// The condition 1 = 2 matches no row, so the query returns column metadata without
			// loading any data.
			datarst.prepare(COMPANY_SELECT_SQL + " WHERE 1 = 2");

			RecordSetHelper.loadFromResultSet(datarst.executeQuery(), rs);

			datarst.close();

			return true;
		} catch (Exception e) {
			// Errors are reported only through message and the false result, and the transaction
			// is not marked for rollback because nothing was written.
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Looks up one company that is not flagged D in UNIT_STATUS. A BigDecimal filter is matched
	 * against the unit id, and any other filter is treated as a String code. Passing a null result
	 * turns the call into a pure existence check.
	 */
	public boolean get(Object filter, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			if (result != null && result.value == null) {
				result.value = new TransientRecordSet();
			}

			RecordSet rs = result != null ? (RecordSet) result.value : null;

			StringBuffer SQL = new StringBuffer(COMPANY_SELECT_SQL);

			// No leading space is needed because the shared select already ends in one.
			SQL.append("WHERE A.UNIT_STATUS <> :UNIT_STATUS AND ");

			if (filter instanceof BigDecimal) {
				SQL.append("A.UNIT_ID = :COMPANY_ID ");
			} else {
				SQL.append("A.UNIT_CODE = :COMPANY_CODE ");
			}

			NamedStatement datarst = new NamedStatement(TxUnit.getConnection());

			datarst.prepare(SQL.toString());
			datarst.setString("UNIT_STATUS", "D");

			if (filter instanceof BigDecimal) {
				datarst.setBigDecimal("COMPANY_ID", (BigDecimal) filter);
			} else {
				datarst.setString("COMPANY_CODE", (String) filter);
			}

			ResultSet resultset = datarst.executeQuery();
			boolean process = true;

			// With a record set, success means at least one row was loaded. Without one, only the
			// first row is probed and the cursor is closed at once.
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(resultset, rs);
				process = rs.recordCount() > 0;
			} else {
				process = resultset.next();
				resultset.close();
			}

			datarst.close();

			// Builds the not-found message. For an id filter, the unit code is looked up through
			// SysUnitHome so the message can show a code rather than the raw number. For example,
			// a filter of "C01" with no match gives MSG_UNKNOWN_OBJECT formatted with the COMPANY
			// caption and "C01".
			if (process == false) {
				String code = "";

				if (filter instanceof BigDecimal) {
					SysUnitHome home = WaiterFactory
							.getWaiter(SysUnitHome.class);

					code = home.getCode((BigDecimal) filter);
				} else {
					code = filter.toString();
				}

				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
						DataModel.getDefault().getCaption("COMPANY"), code });
			}

			return process;
		} catch (Exception e) {
			// Unlike the other methods, this one throws instead of returning false, and it fills
			// message only in the not-found case.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * A null key creates a new SYS_UNIT row for the company. A non-null key reuses the existing
	 * unit and rewrites it only under the ownership condition below. In every case, a COMPANY row
	 * is then inserted under the unit's id.
	 */
	public boolean add(Object key, Object input, VariantHolder<Object> output,
			VariantHolder<Object> outputDeltaRecordSet, VariantHolder<String> message) {
		try {
			// Remembers the session's OWNER_ID topic so the finally block can restore it after
			// temporarily switching owners.
			BigDecimal originalTopicControllingUnitId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();

			DeltaRecordSet delta = (DeltaRecordSet) input;
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			HashMap nameMap = new HashMap();

			// Save to SYS_UNIT
			SysUnitHome sysUnitHome = WaiterFactory
					.getWaiter(SysUnitHome.class);
			VariantHolder companyHolder = new VariantHolder();

			companyHolder.value = new RecordSet();

			nameMap.clear();

			// Maps SYS_UNIT field names to the matching company field names, so copyFrom and
			// copyTo move the id, number, code and name between the unit record and the company
			// delta.
			nameMap.put("UNIT_ID", "COMPANY_ID");
			nameMap.put("UNIT_NUM", "COMPANY_NUM");
			nameMap.put("UNIT_CODE", "COMPANY_CODE");
			nameMap.put("UNIT_NAME", "COMPANY_NAME");

			if (key == null) {
				if (sysUnitHome.getStructure(companyHolder, message) == false) {
					throw new Exception(message.value);
				}

				((RecordSet) companyHolder.value).append();
			} else {
				if (sysUnitHome.get(key, companyHolder, message) == false) {
					throw new Exception(message.value);
				}
			}

			RecordSet company = (RecordSet) companyHolder.value;

			// Applies the caller's new values from the first delta record onto the unit record
			// before that record is turned into a unit delta.
			company.getRecord(0).copyFrom(delta.getNewRecord(0), nameMap);

			DeltaRecordSet companySetDelta = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(company, companySetDelta);

			VariantHolder companyUpdateDeltaRecordSet = new VariantHolder();

			companyUpdateDeltaRecordSet.value = new DeltaRecordSet();

			// When a new unit is added, SysUnitHome.add places the new unit id in output. Later
			// steps use that id as both COMPANY_ID and FSCL_UNIT_ID.
			if (key == null) {
				if (sysUnitHome.add(key, companySetDelta, output,
						companyUpdateDeltaRecordSet, message) == false) {
					throw new Exception(message.value);
				}
			} else if (companySetDelta.recordCount() == 1
					&& (company.getRecord(0).getField("CTRL_UNIT_ID")
							.getNumber()
							.compareTo(originalTopicControllingUnitId) == 0 || company
							.getRecord(0).getField("UNIT_ID").getNumber()
							.compareTo(originalTopicControllingUnitId) == 0)) {
				// The unit is rewritten only if it is the current owner itself or is controlled by
				// it. For that call, the passkey is granted and OWNER_ID is switched to the unit's
				// controlling unit. The finally block revokes the passkey only when the user did
				// not already hold it, and always restores the original OWNER_ID, even when the
				// unit write fails.
				boolean has_permission = sysUserPaHome.hasPasskey();

				sysUserPaHome.grantPasskey();
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID",
						company.getRecord(0).getField("CTRL_UNIT_ID").getNumber());
				try {
					if (sysUnitHome.modify(key, companySetDelta, output,
							companyUpdateDeltaRecordSet, message) == false) {
						throw new Exception(message.value);
					}
				} finally {
					if (has_permission == false) {
						sysUserPaHome.revokePasskey();
					}

					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID",
							originalTopicControllingUnitId);
				}
			} else {
				// The existing unit is left unchanged, and its key becomes the id used for the
				// COMPANY row.
				output.value = key;
			}

			// Pulls back values the unit write returned, then copies the unit fields into the
			// delta so the saved COMPANY row and the returned delta agree with SYS_UNIT. In the
			// else branch, the update delta is still the empty one created above.
			RecordSetHelper.backfillFromDeltaRecordSet(company,
					(DeltaRecordSet) companyUpdateDeltaRecordSet.value);
			company.getRecord(0).copyTo(delta.getNewRecord(0), nameMap);

			// Save to COMPANY
			delta.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			delta.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			delta.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			delta.getNewRecord(0).getField("UPD_TIME").setTimestamp(
					sysInformationHome.now());
			delta.getNewRecord(0).getField("FSCL_UNIT_ID").setNumber(
					(BigDecimal) output.value);

			resolveHelper.table = "COMPANY";
			resolveHelper.option = 1;

			HashMap map = new HashMap();

			// Forces COMPANY_ID to the unit id, so the COMPANY row shares its key with its
			// SYS_UNIT row.
			map.put("COMPANY_ID", output.value);
			resolveHelper.foreignKeyValues = map;
			resolveHelper.save(delta);

			// The output delta is optional here, and a copy of the saved delta is returned only
			// when a holder is given.
			if (outputDeltaRecordSet != null) {
				DeltaRecordSet delta2 = new DeltaRecordSet();

				RecordSetHelper.saveToDeltaRecordSet(delta, delta2);
				outputDeltaRecordSet.value = delta2;
			}

			// Register the company for data exchange download
			BigDecimal id = delta.getNewRecord(0).getField(
					"COMPANY_ID").getNumber();
			String code = delta.getNewRecord(0).getField(
					"COMPANY_CODE").getString();
			SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome sysDownloadControlHome = com.jalratro.econnect.plant.WaiterFactory
					.getWaiter(SysDownloadControlHome.class);

			// Registers the company under GLOBAL_ID for the units that getUnitMap returns for this
			// id, with the code passed as both the code and the name argument.
			sysDownloadControlHome.register(sysDataExchangePlugInHome.getUnitMap(id),
					com.jalratro.workbench.types.Global.GLOBAL_ID,
					"COMPANY", code, code, "O");

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Rolling back the transaction also undoes any SYS_UNIT row written earlier in this
			// call.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Updates the unit part under the same ownership condition as add, then updates the COMPANY
	 * row. If that row does not exist yet, it is inserted instead. The filter must be the company
	 * id as a BigDecimal, because it is cast as one for the existence query.
	 */
	public boolean modify(Object filter, Object input, VariantHolder<Object> output,
			VariantHolder<Object> outputDeltaRecordSet, VariantHolder<String> message) {
		try {
			BigDecimal originalTopicControllingUnitId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();

			DeltaRecordSet delta = (DeltaRecordSet) input;
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);

			// Set before any write, so output carries the id even when the unit itself is not
			// rewritten.
			output.value = filter;

			// Save to SYS_UNIT
			SysUnitHome sysUnitHome = WaiterFactory
					.getWaiter(SysUnitHome.class);
			VariantHolder companyHolder = new VariantHolder();

			companyHolder.value = new RecordSet();

			// Fails with the unit lookup's own message when no unit matches the filter.
			if (sysUnitHome.get(filter, companyHolder, message) == false) {
				throw new Exception(message.value);
			}

			HashMap nameMap = new HashMap();

			nameMap.clear();

			nameMap.put("UNIT_ID", "COMPANY_ID");
			nameMap.put("UNIT_NUM", "COMPANY_NUM");
			nameMap.put("UNIT_CODE", "COMPANY_CODE");
			nameMap.put("UNIT_NAME", "COMPANY_NAME");

			RecordSet company = (RecordSet) companyHolder.value;

			company.getRecord(0).copyFrom(delta.getNewRecord(0), nameMap);

			DeltaRecordSet companySetDelta = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(company, companySetDelta);

			// The same owner check and passkey and OWNER_ID swap as in add. Here, the backfill
			// happens only when the unit was actually written.
			if (companySetDelta.recordCount() == 1
					&& (company.getRecord(0).getField("CTRL_UNIT_ID")
							.getNumber()
							.compareTo(originalTopicControllingUnitId) == 0 || company
							.getRecord(0).getField("UNIT_ID").getNumber()
							.compareTo(originalTopicControllingUnitId) == 0)) {
				boolean has_permission = sysUserPaHome.hasPasskey();

				sysUserPaHome.grantPasskey();
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID",
						company.getRecord(0).getField("CTRL_UNIT_ID").getNumber());
				try {
					VariantHolder companyUpdateDeltaRecordSet = new VariantHolder();

					companyUpdateDeltaRecordSet.value = new DeltaRecordSet();

					if (sysUnitHome.modify(filter, companySetDelta, output,
							companyUpdateDeltaRecordSet, message) == false) {
						throw new Exception(message.value);
					}

					RecordSetHelper.backfillFromDeltaRecordSet(company,
							(DeltaRecordSet) companyUpdateDeltaRecordSet.value);
				} finally {
					if (has_permission == false) {
						sysUserPaHome.revokePasskey();
					}

					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID",
							originalTopicControllingUnitId);
				}
			}

			company.getRecord(0).copyTo(delta.getNewRecord(0), nameMap);

			// Unlike add, the operator code is read from the USER_CODE topic.
			delta.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			delta.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_CODE"));
			delta.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			delta.getNewRecord(0).getField("UPD_TIME").setTimestamp(
					sysInformationHome.now());

			// Checks whether a COMPANY row exists, which decides between updating it and inserting
			// it.
			NamedStatement datarst = new NamedStatement(TxUnit.getConnection());

			datarst
					.prepare("SELECT COMPANY_ID FROM COMPANY WHERE COMPANY_ID = :COMPANY_ID ");
			datarst.setBigDecimal("COMPANY_ID", (BigDecimal) filter);

			ResultSet resultset = datarst.executeQuery();

			if (resultset.next()) {
				// On update, FSCL_UNIT_ID is left out, so the stored value is never changed by
				// modify.
				resolveHelper.omitFields = new String[] { "FSCL_UNIT_ID" };
			} else {
				// No COMPANY row yet: insert it instead of updating
				delta.setState(0, 1);
				// A newly inserted row gets the company's own id as FSCL_UNIT_ID, the same as in
				// add.
				delta.getNewRecord(0).getField(
						"FSCL_UNIT_ID").setNumber(
						(BigDecimal) output.value);
			}

			resultset.close();
			datarst.close();

			resolveHelper.table = "COMPANY";
			resolveHelper.option = 1;

			HashMap map = new HashMap();

			map.put("COMPANY_ID", filter);
			resolveHelper.foreignKeyValues = map;
			resolveHelper.save(delta);

			// Unlike add, a holder for the output delta is required here. A null holder raises an
			// exception, which rolls the transaction back.
			DeltaRecordSet delta2 = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(delta, delta2);
			outputDeltaRecordSet.value = delta2;

			// Register the company for data exchange download
			BigDecimal id = delta.getNewRecord(0).getField(
					"COMPANY_ID").getNumber();
			String code = delta.getNewRecord(0).getField(
					"COMPANY_CODE").getString();
			SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome sysDownloadControlHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);

			sysDownloadControlHome.register(sysDataExchangePlugInHome.getUnitMap(id),
					com.jalratro.workbench.types.Global.GLOBAL_ID,
					"COMPANY", code, code, "O");

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes only the COMPANY row by key and leaves the SYS_UNIT row in place. The filter must be
	 * a BigDecimal id.
	 */
	public boolean remove(Object filter, VariantHolder<String> message)
			throws RemoteException {
		try {
			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "COMPANY";
			resolveHelper.removeByKey(filter);

			// Register the company for data exchange download
			BigDecimal id = (BigDecimal) filter;
			SysUnitHome sysUnitHome = WaiterFactory
					.getWaiter(SysUnitHome.class);
			// The code can still be read after the delete because it comes from the SYS_UNIT row,
			// which this method keeps.
			String code = sysUnitHome.getCode(id);
			SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome sysDownloadControlHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);

			sysDownloadControlHome.register(sysDataExchangePlugInHome.getUnitMap(id),
					com.jalratro.workbench.types.Global.GLOBAL_ID,
					"COMPANY", code, code, "O");

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Loads the companies that match the filter into the record set the caller already placed in
	 * output. A null output value will fail and return false.
	 */
	public boolean list(Object filter, VariantHolder<Object> output,
			VariantHolder<String> message) {
		try {
			RecordSet rs = (RecordSet) output.value;
			Connection con = TxUnit.getConnection();

			NamedStatement datarst = new NamedStatement(con);
			HashMap fieldNameMap = new HashMap();

			// Lets filter expressions on COMPANY_CODE and COMPANY_NAME resolve to the qualified
			// SYS_UNIT columns of the shared select.
			fieldNameMap.put("COMPANY_CODE",
					"A.UNIT_CODE");
			fieldNameMap.put("COMPANY_NAME",
					"A.UNIT_NAME");
			ProvideHelper.composeSql(datarst, COMPANY_SELECT_SQL, "", "", "", "",
					filter, fieldNameMap);
			RecordSetHelper.loadFromResultSet(datarst.executeQuery(), rs);
			datarst.close();

			return true;
		} catch (Exception e) {
			// Like getStructure, this read reports errors without marking the transaction for
			// rollback.
			ExceptionFormat.format(e, message);

			return false;
		}
	}

}
