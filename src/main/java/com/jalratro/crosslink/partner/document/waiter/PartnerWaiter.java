/*
 * Reads and maintains the partner records of the session's owner unit, each joined to its shared
 * company and system-unit rows, and keeps the unit-owner and unit-type link tables in step. Reads
 * run BASE_SQL, filtered by owner and excluding rows marked "D" in PTNR_STATUS or UNIT_STATUS. add
 * and modify first copy the partner's id, number, code and name into the company record through
 * CompanyHome, then copy the company values back into the partner delta before saving it with
 * ResolveHelper, and then reconcile the SysUnitOwner number. list, add, modify and remove each
 * check a permission through SysUserPaHome first, and add, modify and remove mark the transaction
 * for rollback on any failure.
 */
package com.jalratro.crosslink.partner.document.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.partner.document.homeintf.PartnerHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * The owner id is always read from the session context topic "OWNER_ID", so callers act only on
 * their own owner's partners.
 */
public class PartnerWaiter implements PartnerHome {

	/**
	 * Loads the column layout of BASE_SQL into rs without any rows, creating a TransientRecordSet
	 * when the caller passes none; failures come back as false with the message in error rather
	 * than as an exception.
	 */
	public boolean getStructure(VariantHolder<Object> rs, VariantHolder<String> error) throws RemoteException {
		try {
			VariantHolder<Object> r = new VariantHolder<Object>();

			if (rs.value == null)
				rs.value = new TransientRecordSet();
			r.value = rs.value;
			if (r.value == null)
				r.value = new RecordSet();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			StringBuilder sb = new StringBuilder();
			sb.append(BASE_SQL);
			// "1 = 2" is never true, so the query returns no rows and only the column metadata is
			// loaded; BASE_SQL ends with a space, so no separator is needed here.
			sb.append("WHERE 1 = 2");

			stmt.prepare(sb.toString());
			// The cast needs rs.value to be a RecordSet; any other object throws, and the catch
			// reports it as false.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), (RecordSet) r.value);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * keys is an Object[] of {partner id or partner number, owner id}; when rs is null the method
	 * only tests that the partner exists. Unlike the other methods, exceptions are rethrown as
	 * RemoteException, while a missing partner returns false with a message.
	 */
	public boolean get(Object keys, VariantHolder<Object> rs, VariantHolder<String> error) throws RemoteException {
		try {
			if (rs != null && rs.value == null)
				rs.value = new TransientRecordSet();
			RecordSet r = rs != null ? (RecordSet) rs.value : null;

			StringBuilder sb = new StringBuilder();
			sb.append(BASE_SQL);
			// Rows marked deleted in either the partner or the unit table are treated as not
			// found.
			sb.append(" WHERE A.PTNR_STATUS <> :PTNR_STATUS AND C.UNIT_STATUS <> :UNIT_STATUS AND ");
			// The type of the first key picks the lookup column: {new BigDecimal(15), owner}
			// matches A.PTNR_ID, while {"P001", owner} matches X.UNIT_NUM, the owner-specific
			// number from the SYS_UNIT_OWNER join.
			if (((Object[]) keys)[0] instanceof BigDecimal)
				sb.append("A.PTNR_ID = :PTNR_ID");
			else
				sb.append("X.UNIT_NUM = :PTNR_NUM");
			sb.append(" AND A.OWNER_ID = :OWNER_ID");

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(sb.toString());

			// This test must match the one above so the bound parameter name matches the
			// placeholder written into the SQL.
			if (((Object[]) keys)[0] instanceof BigDecimal)
				stmt.setBigDecimal("PTNR_ID", (BigDecimal) ((Object[]) keys)[0]);
			else
				stmt.setString("PTNR_NUM", (String) ((Object[]) keys)[0]);
			stmt.setBigDecimal("OWNER_ID", (BigDecimal) ((Object[]) keys)[1]);

			// "D" is the deleted mark, the same one remove passes as the PTNR_STATUS mark.
			stmt.setString("PTNR_STATUS", "D");
			stmt.setString("UNIT_STATUS", "D");
			ResultSet resultSet = stmt.executeQuery();

			boolean found;
			// With a record set, every row is loaded and found means at least one record; without
			// one, a single next() decides existence and the result set is closed before the
			// statement.
			if (r != null) {
				RecordSetHelper.loadFromResultSet(resultSet, r);
				found = r.recordCount() > 0;
			} else {
				found = resultSet.next();
				resultSet.close();
			}

			stmt.close();

			// The message combines the MSG_UNKNOWN_OBJECT sentence with the PARTNER caption and
			// the first key exactly as passed, id or number.
			if (!found) {
				DataModel dm = DataModel.getDefault();
				error.value = MessageFormat.format(dm.getSentence("MSG_UNKNOWN_OBJECT"),
						new Object[] { dm.getCaption("PARTNER"), ((Object[]) keys)[0] });
			}

			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Loads into the caller's RecordSet every non-deleted partner of the session owner, with
	 * fields passed on to ProvideHelper.composeSql.
	 */
	public boolean list(Object fields, VariantHolder<Object> rs, VariantHolder<String> error) throws RemoteException {
		try {
			RecordSet r = (RecordSet) rs.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// fm pairs each column alias of BASE_SQL with its source expression, for example
			// PTNR_NUM with X.UNIT_NUM; an entry is needed here whenever a column is added to
			// BASE_SQL.
			HashMap<String, String> fm = new HashMap<String, String>();
			fm.put("OWNER_ID", "A.OWNER_ID");
			fm.put("PTNR_ID", "A.PTNR_ID");
			fm.put("PTNR_CODE", "C.UNIT_CODE");
			fm.put("PTNR_NAME", "C.UNIT_NAME");
			fm.put("PTNR_NUM", "X.UNIT_NUM");
			fm.put("PCR_LVL", "A.PCR_LVL");
			fm.put("MAN_COND", "A.MAN_COND");
			fm.put("DFLT_DELIV_MTHD", "A.DFLT_DELIV_MTHD");
			fm.put("PTNR_STATUS", "A.PTNR_STATUS");
			fm.put("DFLT_FWDR_ID", "A.DFLT_FWDR_ID");
			fm.put("DFLT_FWDR_NUM", "W.UNIT_NUM");
			fm.put("DFLT_FWDR_NAME", "V.UNIT_NAME");
			fm.put("NAT_TAX_NUM", "B.NAT_TAX_NUM");
			fm.put("LOC_TAX_NUM", "B.LOC_TAX_NUM");
			fm.put("REG_FUND", "B.REG_FUND");
			fm.put("BANK", "B.BANK");
			fm.put("SD_PLCY_ID", "B.SD_PLCY_ID");
			fm.put("BANK_AC_NUM", "B.BANK_AC_NUM");
			fm.put("DFLT_PU_WAREH_ID", "B.DFLT_PU_WAREH_ID");
			fm.put("DFLT_PU_WAREH_NUM", "L.UNIT_NUM");
			fm.put("DFLT_PU_WAREH_NAME", "M.UNIT_NAME");
			fm.put("DFLT_RP_WAREH_ID", "B.DFLT_RP_WAREH_ID");
			fm.put("DFLT_RP_WAREH_NUM", "N.UNIT_NUM");
			fm.put("DFLT_RP_WAREH_NAME", "O.UNIT_NAME");
			fm.put("DFLT_SL_WAREH_ID", "B.DFLT_SL_WAREH_ID");
			fm.put("DFLT_SL_WAREH_NUM", "P.UNIT_NUM");
			fm.put("DFLT_SL_WAREH_NAME", "Q.UNIT_NAME");
			fm.put("DFLT_RS_WAREH_ID", "B.DFLT_RS_WAREH_ID");
			fm.put("DFLT_RS_WAREH_NUM", "R.UNIT_NUM");
			fm.put("DFLT_RS_WAREH_NAME", "S.UNIT_NAME");
			fm.put("DFLT_INF_WAREH_ID", "B.DFLT_INF_WAREH_ID");
			fm.put("DFLT_INF_WAREH_NUM", "T.UNIT_NUM");
			fm.put("DFLT_INF_WAREH_NAME", "U.UNIT_NAME");
			fm.put("DFLT_TRAN_WAREH_ID", "B.DFLT_TRAN_WAREH_ID");
			fm.put("DFLT_TRAN_WAREH_NUM", "Z.UNIT_NUM");
			fm.put("DFLT_TRAN_WAREH_NAME", "Y.UNIT_NAME");
			fm.put("DFLT_REP_WAREH_ID", "B.DFLT_REP_WAREH_ID");
			fm.put("DFLT_REP_WAREH_NUM", "RP.UNIT_NUM");
			fm.put("DFLT_REP_WAREH_NAME", "RP1.UNIT_NAME");
			fm.put("DFLT_RHD_WAREH_ID", "B.DFLT_RHD_WAREH_ID");
			fm.put("DFLT_RHD_WAREH_NUM", "RD.UNIT_NUM");
			fm.put("DFLT_RHD_WAREH_NAME", "RD1.UNIT_NAME");
			fm.put("FSCL_UNIT_ID", "B.FSCL_UNIT_ID");
			fm.put("OPR_ID", "B.OPR_ID");
			fm.put("OPR_CODE", "E.PRSNL_CODE");
			fm.put("OPR_NAME", "E.FULL_NAME");
			fm.put("UPD_TIME", "B.UPD_TIME");
			fm.put("LM_ID", "C.LM_ID");
			fm.put("LM_CODE", "I.PRSNL_CODE");
			fm.put("LM_NAME", "I.FULL_NAME");
			fm.put("SHARED", "C.SHARED");
			fm.put("CTRL_UNIT_ID", "C.CTRL_UNIT_ID");
			fm.put("CTRL_UNIT_CODE", "G.UNIT_CODE");
			fm.put("CTRL_UNIT_NAME", "G.UNIT_NAME");
			fm.put("INPUT_CODE", "C.INPUT_CODE");
			fm.put("LIC_TYPE", "C.LIC_TYPE");
			fm.put("LIC_NUM", "C.LIC_NUM");
			fm.put("TEL_NUM", "C.TEL_NUM");
			fm.put("FAX_NUM", "C.FAX_NUM");
			fm.put("EMAIL_ADDR", "C.EMAIL_ADDR");
			fm.put("POSTCODE", "C.POSTCODE");
			fm.put("PROVINCE", "C.PROVINCE");
			fm.put("CITY", "C.CITY");
			fm.put("DISTRICT", "C.DISTRICT");
			fm.put("UNIT_STATUS", "C.UNIT_STATUS");
			fm.put("ADDRESS", "C.ADDRESS");
			fm.put("WEBSITE", "C.WEBSITE");
			fm.put("RECRUITABLE", "C.RECRUITABLE");
			fm.put("SEQ_NUM", "C.SEQ_NUM");
			fm.put("REMARKS", "C.REMARKS");

			// The owner comes from the session context, not from fields, so the list is always
			// scoped to the current owner.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// A failed permission check turns the message in error into an exception, which the
			// catch reports as false.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "PARTNER_VIEW",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			// The fixed conditions repeat the filter used by get: both deleted marks excluded and
			// the owner bound below; the other arguments pass through as they stand.
			ProvideHelper.composeSql(stmt, BASE_SQL, "A.PTNR_STATUS <> :PTNR_STATUS AND C.UNIT_STATUS <> :UNIT_STATUS AND "
					+ "A.OWNER_ID = :OWNER_ID", "", "", "W.UNIT_NUM", fields, fm);
			stmt.setString("PTNR_STATUS", "D");
			stmt.setString("UNIT_STATUS", "D");
			stmt.setBigDecimal("OWNER_ID", ownerId);
			// rs.value must already hold a RecordSet; list does not create one.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), r);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * keys[0] is a partner id that may be null, and nrs is a DeltaRecordSet whose first new record
	 * holds the partner values. rk returns {partner id, owner id} and ors the delta of the saved
	 * partner row.
	 */
	public boolean add(Object keys, Object nrs, VariantHolder<Object> rk, VariantHolder<Object> ors, VariantHolder<String> error)
			throws RemoteException {
		try {
			// rk starts as a fresh array; the existing-company branch below replaces it with keys
			// itself, so later writes then change the caller's array.
			rk.value = new Object[2];

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "PARTNER_ADD",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			// The partner id doubles as the company id, since BASE_SQL joins PARTNER.PTNR_ID to
			// COMPANY.COMPANY_ID.
			BigDecimal partnerId = (BigDecimal) ((Object[]) keys)[0];

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			DeltaRecordSet nr = (DeltaRecordSet) nrs;
			CompanyHome companyHome = WaiterFactory.getWaiter(CompanyHome.class);
			VariantHolder<Object> r = new VariantHolder<Object>();
			r.value = new RecordSet();
			RecordSet companies = new RecordSet();
			DeltaRecordSet dr = new DeltaRecordSet();
			VariantHolder<Object> u = new VariantHolder<Object>();
			VariantHolder<Object> rrk = new VariantHolder<Object>();

			// fm maps company fields to partner fields; copyFrom pulls the partner values into the
			// company row and copyTo later pushes the company values back.
			HashMap<String, String> fm = new HashMap<String, String>();
			fm.put("COMPANY_ID", "PTNR_ID");
			fm.put("COMPANY_NUM", "PTNR_NUM");
			fm.put("COMPANY_CODE", "PTNR_CODE");
			fm.put("COMPANY_NAME", "PTNR_NAME");

			// Three cases: a null id creates a new company; an id with an existing company may
			// update it; an id with no company creates one, passing that id to companyHome.add.
			if (partnerId == null) {
				if (!companyHome.getStructure(r, error))
					throw new Exception(error.value);
				((RecordSet) r.value).append();

				companies = (RecordSet) r.value;
				// The four mapped fields of the first new partner record fill the empty company
				// row appended just above.
				companies.getRecord(0).copyFrom(nr.getNewRecord(0), fm);
				RecordSetHelper.saveToDeltaRecordSet(companies, dr);

				// The company key comes back in rrk and becomes the partner id, and the delta in u
				// is backfilled into the company row so copyTo below carries any values filled in
				// by the save.
				if (!companyHome.add(partnerId, dr, rrk, u, error))
					throw new Exception(error.value);
				((Object[]) rk.value)[0] = rrk.value;
				RecordSetHelper.backfillFromDeltaRecordSet(companies, (DeltaRecordSet) u.value);
			} else if (companyHome.get(partnerId, r, error)) {
				companies = (RecordSet) r.value;
				companies.getRecord(0).copyFrom(nr.getNewRecord(0), fm);
				RecordSetHelper.saveToDeltaRecordSet(companies, dr);

				// rk now aliases keys, so setting rk.value[0] and rk.value[1] also writes the
				// caller's keys array.
				rrk.value = ((Object[]) keys)[0];
				rk.value = keys;
				// The company is updated only when its delta holds exactly one record and its
				// CTRL_UNIT_ID equals the session owner; otherwise it stays as stored while the
				// partner row is still saved.
				if (dr.recordCount() == 1 && companies.getRecord(0).getField("CTRL_UNIT_ID").getNumber().compareTo(ownerId) == 0) {
					if (!companyHome.modify(partnerId, dr, rrk, u, error))
						throw new Exception(error.value);
					((Object[]) rk.value)[0] = rrk.value;
					RecordSetHelper.backfillFromDeltaRecordSet(companies, (DeltaRecordSet) u.value);
				}
			} else {
				if (!companyHome.getStructure(r, error))
					throw new Exception(error.value);
				((RecordSet) r.value).append();

				companies = (RecordSet) r.value;
				companies.getRecord(0).copyFrom(nr.getNewRecord(0), fm);
				RecordSetHelper.saveToDeltaRecordSet(companies, dr);

				if (!companyHome.add(partnerId, dr, rrk, u, error))
					throw new Exception(error.value);
				((Object[]) rk.value)[0] = rrk.value;
				RecordSetHelper.backfillFromDeltaRecordSet(companies, (DeltaRecordSet) u.value);
			}

			// Copying back makes PTNR_ID, PTNR_NUM, PTNR_CODE and PTNR_NAME equal the company
			// values, including a newly generated id.
			companies.getRecord(0).copyTo(nr.getNewRecord(0), fm);
			// The owner is forced to the session owner whatever the client sent.
			nr.getNewRecord(0).getField("OWNER_ID").setNumber(ownerId);
			((Object[]) rk.value)[1] = ownerId;

			helper.table = "PARTNER";
			helper.option = 1;

			// foreignKeyValues feeds the key pair from rk into the save of the PARTNER row.
			HashMap<String, BigDecimal> fakeKeyValues = new HashMap<String, BigDecimal>();
			fakeKeyValues.put("PTNR_ID", (BigDecimal) ((Object[]) rk.value)[0]);
			fakeKeyValues.put("OWNER_ID", (BigDecimal) ((Object[]) rk.value)[1]);

			helper.foreignKeyValues = fakeKeyValues;

			HashMap<String, String> fakeDeletedMarks = new HashMap<String, String>();
			fakeDeletedMarks.put("PTNR_STATUS", "D");
			helper.deletedMarks = fakeDeletedMarks;

			helper.save(nr);

			// ors gets a delta rebuilt from nr after the save, not the delta the caller sent.
			u.value = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(nr, (DeltaRecordSet) u.value);
			ors.value = u.value;

			// Check link to SysUnitOwner
			SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
			VariantHolder<Object> rsHolder = new VariantHolder<Object>();
			rsHolder.value = new RecordSet();
			// i is declared outside the loop so that afterwards i == recordCount() means no record
			// matched and the loop ran to its end.
			int i = 0;
			// unitNum is the partner number after copyTo, that is, the company's COMPANY_NUM.
			String unitNum = nr.getNewRecord(0).getField("PTNR_NUM").getString();

			// Lists every owner link of this unit, for all owners.
			if (!sysUnitOwnerHome.list((BigDecimal) ((Object[]) rk.value)[0], rsHolder, error))
				throw new Exception(error.value);
			RecordSet unitOwners = (RecordSet) rsHolder.value;
			for (i = 0; i < unitOwners.recordCount(); i++) {
				BigDecimal unitOwnerId = unitOwners.getRecord(i).getField("OWNER_ID").getNumber();
				String numPattern = unitOwners.getRecord(i).getField("UNIT_NUM").toString();

				// On the session owner's link the stored number is updated only if it differs,
				// then the loop stops; with owners [10, 20] and owner 20, i stops at 1, so no new
				// link is added.
				if (ownerId.compareTo(unitOwnerId) == 0) {
					if (!unitNum.equals(numPattern)) {
						if (!sysUnitOwnerHome.setNumber((BigDecimal) ((Object[]) rk.value)[0], ownerId, unitNum, error))
							throw new Exception(error.value);
					}

					break;
				}
			}
			// No link exists for this owner, so one is created with the partner number.
			if (i == unitOwners.recordCount())
				sysUnitOwnerHome.add((BigDecimal) ((Object[]) rk.value)[0], ownerId, unitNum);

			// Check link to SysUnitType
			SysUnitTypeHome sysUnitTypeHome = WaiterFactory.getWaiter(SysUnitTypeHome.class);

			if (!sysUnitTypeHome.list((BigDecimal) ((Object[]) rk.value)[0], ownerId, rsHolder, error))
				throw new Exception(error.value);
			RecordSet unitTypes = (RecordSet) rsHolder.value;
			for (i = 0; i < unitTypes.recordCount(); i++) {
				String type = unitTypes.getRecord(i).getField("UNIT_TYPE").getString();

				// "PT" is the unit type this class adds and removes for partners; an existing "PT"
				// entry stops the search so it is not added twice.
				if (type.equals("PT"))
					break;
			}
			// Reached only when no "PT" entry was found for this unit and owner.
			if (i == unitTypes.recordCount())
				sysUnitTypeHome.add((BigDecimal) ((Object[]) rk.value)[0], ownerId, "PT");

			return true;
		} catch (Exception e) {
			// Any failure, including a permission or company error, is reported as false and the
			// transaction is marked for rollback.
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * keys is {partner id, owner id}; the company row must already exist, and element 1 is
	 * overwritten with the session owner.
	 */
	public boolean modify(Object keys, Object nrs, VariantHolder<Object> rk, VariantHolder<Object> ors, VariantHolder<String> error)
			throws RemoteException {
		try {
			// rk aliases keys, so the owner written below also lands in the caller's array.
			rk.value = keys;

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "PARTNER_MODIFY",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			((Object[]) rk.value)[1] = ownerId;

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			DeltaRecordSet nr = (DeltaRecordSet) nrs;
			BigDecimal partnerId = (BigDecimal) ((Object[]) rk.value)[0];

			HashMap<String, String> fm = new HashMap<String, String>();
			fm.put("COMPANY_ID", "PTNR_ID");
			fm.put("COMPANY_NUM", "PTNR_NUM");
			fm.put("COMPANY_CODE", "PTNR_CODE");
			fm.put("COMPANY_NAME", "PTNR_NAME");

			CompanyHome companyHome = WaiterFactory.getWaiter(CompanyHome.class);
			VariantHolder<Object> r = new VariantHolder<Object>();
			r.value = new RecordSet();
			// Unlike add, a missing company fails the whole call.
			if (!companyHome.get(partnerId, r, error))
				throw new Exception(error.value);
			RecordSet companies = (RecordSet) r.value;
			companies.getRecord(0).copyFrom(nr.getNewRecord(0), fm);
			DeltaRecordSet dr = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(companies, dr);

			VariantHolder<Object> u = new VariantHolder<Object>();
			VariantHolder<Object> rrk = new VariantHolder<Object>();
			// The company is updated only when its controlling unit is the session owner and its
			// delta holds exactly one record.
			if (companies.getRecord(0).getField("CTRL_UNIT_ID").getNumber().equals(ownerId) && dr.recordCount() == 1) {
				if (!companyHome.modify(partnerId, dr, rrk, u, error))
					throw new Exception(error.value);
				((Object[]) rk.value)[0] = rrk.value;
				RecordSetHelper.backfillFromDeltaRecordSet(companies, (DeltaRecordSet) u.value);
			}

			// Copying back runs even when the company was not modified, so the partner's id,
			// number, code and name always follow the stored company.
			companies.getRecord(0).copyTo(nr.getNewRecord(0), fm);

			helper.table = "PARTNER";
			helper.option = 1;

			HashMap<String, BigDecimal> fakeKeyValues = new HashMap<String, BigDecimal>();
			fakeKeyValues.put("PTNR_ID", (BigDecimal) ((Object[]) rk.value)[0]);
			fakeKeyValues.put("OWNER_ID", (BigDecimal) ((Object[]) rk.value)[1]);

			helper.foreignKeyValues = fakeKeyValues;
			helper.save(nr);

			u.value = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(nr, (DeltaRecordSet) u.value);
			ors.value = u.value;

			// Check link to SysUnitOwner
			SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);

			String unitNum = nr.getNewRecord(0).getField("PTNR_NUM").getString();

			VariantHolder<Object> rsHolder = new VariantHolder<Object>();

			// getNumber returns the stored number for this unit and owner in rsHolder, or null
			// when no link exists.
			if (!sysUnitOwnerHome.getNumber((BigDecimal) ((Object[]) rk.value)[0], (BigDecimal) ((Object[]) rk.value)[1], rsHolder,
					error))
				throw new Exception(error.value);
			// Missing link: create it; different number: update it; equal number: nothing to do.
			if (rsHolder.value == null)
				sysUnitOwnerHome.add((BigDecimal) ((Object[]) rk.value)[0], (BigDecimal) ((Object[]) rk.value)[1], unitNum);
			else if (!unitNum.equals(rsHolder.value)) {
				if (!sysUnitOwnerHome.setNumber((BigDecimal) ((Object[]) rk.value)[0], (BigDecimal) ((Object[]) rk.value)[1], unitNum,
						error))
					throw new Exception(error.value);
			}

			// Check link to SysUnitType: leave unchanged

			return true;
		} catch (Exception e) {
			// Failures are reported as false and the transaction is marked for rollback, as in
			// add.
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Only keys[0], the partner id, is read; the owner again comes from the session.
	 */
	public boolean remove(Object keys, VariantHolder<String> error) throws RemoteException {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "PARTNER_DELETE",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			BigDecimal partnerId = (BigDecimal) ((Object[]) keys)[0];
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			CurrentAccountHome caHome = WaiterFactory.getWaiter(CurrentAccountHome.class);
			VariantHolder<Object> r = new VariantHolder<Object>();
			r.value = new RecordSet();

			// All current accounts between the owner and this partner are fetched and each is
			// removed first, keyed as {owner id, account id}; the first failure aborts the whole
			// removal.
			if (!caHome.getByUnit(ownerId, partnerId, null, r, error))
				throw new Exception(error.value);
			if (((RecordSet) r.value).recordCount() > 0) { // 当存在往来账时，将其一块删除
				RecordSet ca = (RecordSet) r.value;
				for (int i = 0; i < ca.recordCount(); i++) {
					BigDecimal caId = ca.getRecord(i).getField("CA_ID").getNumber();
					if (!caHome.remove(new BigDecimal[] { ownerId, caId }, error))
						throw new Exception(error.value);
				}
			}

			// deletedMarks names PTNR_STATUS = "D", the same mark that get and list filter out.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "PARTNER";

			HashMap<String, String> fakeDeletedMarks = new HashMap<String, String>();
			fakeDeletedMarks.put("PTNR_STATUS", "D");
			helper.deletedMarks = fakeDeletedMarks;
			// Key order is {partner id, owner id}, matching the PTNR_ID and OWNER_ID key pair used
			// by add and modify.
			helper.removeByKey(new Object[] { partnerId, ownerId });

			SysUnitTypeHome sysUnitTypeHome = WaiterFactory.getWaiter(SysUnitTypeHome.class);
			// Only the "PT" type of this unit for this owner is removed; other types stay.
			sysUnitTypeHome.remove(partnerId, ownerId, "PT");

			// Check link to SysUnitOwner
			r.value = new RecordSet();
			// The owner link is removed only when no unit type at all remains for this unit and
			// owner.
			if (!sysUnitTypeHome.list(partnerId, ownerId, r, error))
				throw new Exception(error.value);
			if (((RecordSet) r.value).recordCount() == 0) {
				SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
				sysUnitOwnerHome.remove(partnerId, ownerId);
			}

			SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
			// The unit code is read after the partner row is marked deleted and is used only for
			// the audit entry.
			String code = sysUnitHome.getCode(partnerId);

			SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] args = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), code };

			// The audit arguments are the session's OWNER_CODE and the removed partner's unit
			// code.
			sysAuditHome.audit(null, "PARTNER_DELETE", args);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * PARTNER is inner-joined to SYS_UNIT, so a partner without a unit row never appears, while
	 * COMPANY is a left join, so its columns are null when missing. Each default warehouse is
	 * joined twice: SYS_UNIT_OWNER for its number, scoped to the company as owner, and SYS_UNIT
	 * for its name. The partner number and forwarder number are scoped to A.OWNER_ID instead. The
	 * trailing space lets callers append a WHERE clause directly.
	 */
	private static final String BASE_SQL = "SELECT A.OWNER_ID, " + "A.PTNR_ID, " + "C.UNIT_CODE AS PTNR_CODE, "
			+ "C.UNIT_NAME AS PTNR_NAME, " + "X.UNIT_NUM AS PTNR_NUM,A.PCR_LVL, "
			+ "A.MAN_COND, " + "A.DFLT_DELIV_MTHD, " + "A.PTNR_STATUS, " + "A.DFLT_FWDR_ID, "
			+ "W.UNIT_NUM AS DFLT_FWDR_NUM, " + "V.UNIT_NAME AS DFLT_FWDR_NAME, "
			+ "B.NAT_TAX_NUM, " + "B.LOC_TAX_NUM, " + "B.REG_FUND, " + "B.BANK, "
			+ "B.SD_PLCY_ID, " + "B.BANK_AC_NUM, " + "B.DFLT_PU_WAREH_ID, "
			+ "L.UNIT_NUM AS DFLT_PU_WAREH_NUM, " + "M.UNIT_NAME AS DFLT_PU_WAREH_NAME, "
			+ "B.DFLT_RP_WAREH_ID, " + "N.UNIT_NUM AS DFLT_RP_WAREH_NUM, "
			+ "O.UNIT_NAME AS DFLT_RP_WAREH_NAME, " + "B.DFLT_SL_WAREH_ID, "
			+ "P.UNIT_NUM AS DFLT_SL_WAREH_NUM, " + "Q.UNIT_NAME AS DFLT_SL_WAREH_NAME, "
			+ "B.DFLT_RS_WAREH_ID, " + "R.UNIT_NUM AS DFLT_RS_WAREH_NUM, "
			+ "S.UNIT_NAME AS DFLT_RS_WAREH_NAME, " + "B.DFLT_INF_WAREH_ID, "
			+ "T.UNIT_NUM AS DFLT_INF_WAREH_NUM, " + "U.UNIT_NAME AS DFLT_INF_WAREH_NAME, "
			+ "B.DFLT_TRAN_WAREH_ID, " + "Z.UNIT_NUM AS DFLT_TRAN_WAREH_NUM, "
			+ "Y.UNIT_NAME AS DFLT_TRAN_WAREH_NAME, " + "B.DFLT_REP_WAREH_ID, "
			+ "RP.UNIT_NUM AS DFLT_REP_WAREH_NUM, " + "RP1.UNIT_NAME AS DFLT_REP_WAREH_NAME, "
			+ "B.DFLT_RHD_WAREH_ID, " + "RD.UNIT_NUM AS DFLT_RHD_WAREH_NUM, "
			+ "RD1.UNIT_NAME AS DFLT_RHD_WAREH_NAME, " + "B.FSCL_UNIT_ID, " + "B.OPR_ID, "
			+ "E.PRSNL_CODE AS OPR_CODE, " + "E.FULL_NAME AS OPR_NAME, " + "B.UPD_TIME, "
			+ "C.LM_ID, " + "I.PRSNL_CODE AS LM_CODE, " + "I.FULL_NAME AS LM_NAME, "
			+ "C.SHARED, " + "C.CTRL_UNIT_ID, " + "G.UNIT_CODE AS CTRL_UNIT_CODE, "
			+ "G.UNIT_NAME AS CTRL_UNIT_NAME, " + "C.INPUT_CODE, " + "C.LIC_TYPE, "
			+ "C.LIC_NUM, " + "C.TEL_NUM, " + "C.FAX_NUM, " + "C.EMAIL_ADDR, " + "C.POSTCODE, "
			+ "C.PROVINCE, " + "C.CITY, " + "C.DISTRICT, " + "C.UNIT_STATUS, " + "C.ADDRESS, "
			+ "C.WEBSITE,  " + "C.RECRUITABLE, " + "C.SEQ_NUM, " + "C.REMARKS "
			+ "FROM (((((((((((((((((((((((((PARTNER A "
			+ "LEFT OUTER JOIN COMPANY B ON (A.PTNR_ID = B.COMPANY_ID)) "
			+ "INNER JOIN SYS_UNIT C ON (A.PTNR_ID = C.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT D ON (A.OWNER_ID = D.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL E ON (B.OPR_ID = E.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT G ON (C.CTRL_UNIT_ID = G.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL I ON (C.LM_ID = I.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER L ON (B.DFLT_PU_WAREH_ID = L.UNIT_ID AND B.COMPANY_ID = L.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT M ON (B.DFLT_PU_WAREH_ID = M.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.DFLT_RP_WAREH_ID = N.UNIT_ID AND B.COMPANY_ID = N.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT O ON (B.DFLT_RP_WAREH_ID = O.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER P ON (B.DFLT_SL_WAREH_ID = P.UNIT_ID AND B.COMPANY_ID = P.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT Q ON (B.DFLT_SL_WAREH_ID = Q.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.DFLT_RS_WAREH_ID = R.UNIT_ID AND B.COMPANY_ID = R.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT S ON (B.DFLT_RS_WAREH_ID = S.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER T ON (B.DFLT_INF_WAREH_ID = T.UNIT_ID AND B.COMPANY_ID = T.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT U ON (B.DFLT_INF_WAREH_ID = U.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT V ON (A.DFLT_FWDR_ID = V.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER W ON (A.DFLT_FWDR_ID = W.UNIT_ID AND A.OWNER_ID = W.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER X ON (A.OWNER_ID = X.OWNER_ID AND A.PTNR_ID = X.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT Y ON (B.DFLT_TRAN_WAREH_ID = Y.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER Z ON (B.DFLT_TRAN_WAREH_ID = Z.UNIT_ID AND B.COMPANY_ID = Z.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER RP ON (B.DFLT_REP_WAREH_ID = RP.UNIT_ID AND B.COMPANY_ID = RP.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT RP1 ON (B.DFLT_REP_WAREH_ID = RP1.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER RD ON (B.DFLT_RHD_WAREH_ID = RD.UNIT_ID AND B.COMPANY_ID = RD.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT RD1 ON (B.DFLT_RHD_WAREH_ID = RD1.UNIT_ID)) ";
}
