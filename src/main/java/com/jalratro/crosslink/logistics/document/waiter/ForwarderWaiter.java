/*
 * Serves forwarder records for the session's owner. Reads go through one wide join over the
 * forwarder, partner, company and unit tables, and writes go to a forwarder row plus attribute
 * rows. The read methods fill caller-supplied record sets: the first holds the forwarder detail
 * and the second holds the attributes. list also narrows rows to the user's readable keys when the
 * user lacks full view access. Writes take a two-element DeltaRecordSet array and push the partner
 * record through PartnerHome before saving. They then stamp owner, operator and time, save both
 * tables, and keep the unit's owner link and type in step. The session topic OWNER_ID scopes every
 * query and key, and add, modify and remove mark the transaction for rollback on any failure.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.logistics.document.homeintf.ForwarderHome;
import com.jalratro.crosslink.partner.document.homeintf.PartnerHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Holds no instance state, only the two static queries, so each call works from its arguments, the
 * session context and the transaction connection.
 */
public class ForwarderWaiter implements ForwarderHome {
	/**
	 * The inner joins to PARTNER, SYS_UNIT_OWNER and SYS_UNIT mean a forwarder lacking any of
	 * those rows is not returned, while company, personnel and warehouse joins are outer so their
	 * columns come back null instead. Each default warehouse is joined twice: SYS_UNIT_OWNER gives
	 * its number as seen by the company (OWNER_ID = COMPANY_ID), and SYS_UNIT gives its name. The
	 * text ends after the last join with a trailing space, so callers append "WHERE ..." directly.
	 */
	private final static String FORWARDER_DETAIL_SQL = "SELECT A.OWNER_ID, "
			+ "A.FWDR_ID, A.FGT_ABL, A.FWDR_STATUS, A.OPR_ID, "
			+ "G.PRSNL_CODE AS OPR_CODE, G.FULL_NAME AS OPR_NAME, A.UPD_TIME, "
			+ "E.UNIT_NUM AS FWDR_NUM, "
			+ "B.PCR_LVL, B.MAN_COND, B.DFLT_DELIV_MTHD, B.PTNR_STATUS, "
			+ "C.NAT_TAX_NUM, C.LOC_TAX_NUM, C.REG_FUND, C.BANK,C.BANK_AC_NUM, C.SD_PLCY_ID, "
			+ "C.DFLT_PU_WAREH_ID, L.UNIT_NUM AS DFLT_PU_WAREH_NUM, M.UNIT_NAME AS DFLT_PU_WAREH_NAME, "
			+ "C.DFLT_RP_WAREH_ID, N.UNIT_NUM AS DFLT_RP_WAREH_NUM, O.UNIT_NAME AS DFLT_RP_WAREH_NAME, "
			+ "C.DFLT_SL_WAREH_ID, P.UNIT_NUM AS DFLT_SL_WAREH_NUM, Q.UNIT_NAME AS DFLT_SL_WAREH_NAME, "
			+ "C.DFLT_RS_WAREH_ID, R.UNIT_NUM AS DFLT_RS_WAREH_NUM, S.UNIT_NAME AS DFLT_RS_WAREH_NAME, "
			+ "C.DFLT_INF_WAREH_ID, T.UNIT_NUM AS DFLT_INF_WAREH_NUM, U.UNIT_NAME AS DFLT_INF_WAREH_NAME, "
			+ "C.DFLT_TRAN_WAREH_ID, Z.UNIT_NUM AS DFLT_TRAN_WAREH_NUM, Y.UNIT_NAME AS DFLT_TRAN_WAREH_NAME, "
			+ "C.DFLT_REP_WAREH_ID, RP.UNIT_NUM AS DFLT_REP_WAREH_NUM, RP1.UNIT_NAME AS DFLT_REP_WAREH_NAME, "
			+ "C.DFLT_RHD_WAREH_ID, RD.UNIT_NUM AS DFLT_RHD_WAREH_NUM, RD1.UNIT_NAME AS DFLT_RHD_WAREH_NAME, "
			+ "C.FSCL_UNIT_ID, "
			+ "D.UNIT_CODE AS FWDR_CODE, D.UNIT_NAME AS FWDR_NAME, "
			+ "D.INPUT_CODE, D.LIC_TYPE, D.LIC_NUM, D.TEL_NUM, D.FAX_NUM, D.EMAIL_ADDR, "
			+ "D.POSTCODE, D.PROVINCE, D.CITY, D.DISTRICT, D.UNIT_STATUS, D.REMARKS, D.ADDRESS, "
			+ "D.WEBSITE, D.LM_ID, I.PRSNL_CODE AS LM_CODE, I.FULL_NAME AS LM_NAME, D.SHARED, "
			+ "D.CTRL_UNIT_ID, J.UNIT_CODE AS CTRL_UNIT_CODE, J.UNIT_NAME AS CTRL_UNIT_NAME, "
			+ "D.RECRUITABLE, D.SEQ_NUM, "
			+ "B.DFLT_FWDR_ID, W.UNIT_NUM AS DFLT_FWDR_NUM, V.UNIT_NAME AS DFLT_FWDR_NAME "
			+ "FROM (((((((((((((((((((((((((FORWARDER A "
			+ "INNER JOIN PARTNER B ON (B.PTNR_ID = A.FWDR_ID AND A.OWNER_ID = B.OWNER_ID)) "
			+ "LEFT OUTER JOIN COMPANY C ON (A.FWDR_ID = C.COMPANY_ID)) "
			+ "INNER JOIN SYS_UNIT_OWNER E ON (A.FWDR_ID = E.UNIT_ID AND A.OWNER_ID = E.OWNER_ID)) "
			+ "INNER JOIN SYS_UNIT D ON (A.FWDR_ID = D.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_ID = G.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL I ON (D.LM_ID = I.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT J ON (D.CTRL_UNIT_ID = J.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER L ON (C.DFLT_PU_WAREH_ID = L.UNIT_ID AND C.COMPANY_ID = L.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT M ON (C.DFLT_PU_WAREH_ID = M.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER N ON (C.DFLT_RP_WAREH_ID = N.UNIT_ID AND C.COMPANY_ID = N.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT O ON (C.DFLT_RP_WAREH_ID = O.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER P ON (C.DFLT_SL_WAREH_ID = P.UNIT_ID AND C.COMPANY_ID = P.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT Q ON (C.DFLT_SL_WAREH_ID = Q.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (C.DFLT_RS_WAREH_ID = R.UNIT_ID AND C.COMPANY_ID = R.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT S ON (C.DFLT_RS_WAREH_ID = S.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER T ON (C.DFLT_INF_WAREH_ID = T.UNIT_ID AND C.COMPANY_ID = T.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT U ON (C.DFLT_INF_WAREH_ID = U.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER Z ON (C.DFLT_TRAN_WAREH_ID = Z.UNIT_ID AND C.COMPANY_ID = Z.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT Y ON (C.DFLT_TRAN_WAREH_ID = Y.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER W ON (B.DFLT_FWDR_ID = W.UNIT_ID AND B.OWNER_ID = W.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT V ON (B.DFLT_FWDR_ID = V.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER RP ON (C.DFLT_REP_WAREH_ID = RP.UNIT_ID AND C.COMPANY_ID = RP.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT RP1 ON (C.DFLT_REP_WAREH_ID = RP1.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER RD ON (C.DFLT_RHD_WAREH_ID = RD.UNIT_ID AND C.COMPANY_ID = RD.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT RD1 ON (C.DFLT_RHD_WAREH_ID = RD1.UNIT_ID)) ";

	/**
	 * Unlike the detail query this has no trailing space, so callers prefix their WHERE clause
	 * with a space.
	 */
	private final static String FORWARDER_ATTR_SQL = "SELECT ATTR_TYPE, ATTR_VAL "
			+ "FROM FWDR_ATTR";
	
	/**
	 * Gives a new forwarder its current accounts by copying every account type that a template
	 * forwarder has, then optionally adds one more account of the PS_CA_TYPE type. Types the
	 * forwarder already has are skipped. For example, if the template has types X and Y and the
	 * forwarder already has X, only Y is added.
	 */
	private void initCurrentAccounts(BigDecimal fwdrId)
			throws Exception {
		// Captured before the context is switched to the template owner, so it can be restored and
		// used as the owner of every new account.
		final BigDecimal owner = (BigDecimal)WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
		final SysParameterHome sysParameterHome = WaiterFactory
				.getWaiter(SysParameterHome.class);
		final VariantHolder ownerIdValueHolder = new VariantHolder();
		final VariantHolder messageValueHolder = new VariantHolder();
		CurrentAccountHome currentAccountHome = WaiterFactory
				.getWaiter(CurrentAccountHome.class);
		final VariantHolder deltaRecordSetHolder = new VariantHolder();
		// getStructure is called only for the record format; an empty result set is enough for it
		// to be filled.
		ownerIdValueHolder.value = new RecordSet();
		if (!currentAccountHome.getStructure(ownerIdValueHolder,
				messageValueHolder)) {
			throw new Exception((String)messageValueHolder.value);
		}
		final RecordSet currentAccountTemplets = (RecordSet)ownerIdValueHolder.value;
		// One-record work set built on that format and cleared before each insert, so each add
		// call sends exactly one new record.
		final RecordSet currentAccounts = new RecordSet(currentAccountTemplets
				.getFormat());
		final VariantHolder deletedKeysValueHolder = new VariantHolder();
		final DeltaRecordSet templetDrs = new DeltaRecordSet();
		// Both template parameters are checked with length(), so an empty value means no template
		// domain or no template forwarder.
		final String templetDomainCode = sysParameterHome.getValue(
				"TEMPLET_DOMAIN_ID");
		final String templetFwdrCode = sysParameterHome.getValue(
				"TEMPLET_FORWARDER_CODE");
		// Without a template domain, the template accounts are looked up under the current owner.
		BigDecimal templetOwnerId = owner;
		if (templetDomainCode.length()>0) {
			final SysDomainHome sysDomainHome = WaiterFactory
				.getWaiter(SysDomainHome.class);
			ownerIdValueHolder.value = new RecordSet();
			if (sysDomainHome.get(templetDomainCode, ownerIdValueHolder,
				messageValueHolder)) {
				// Takes the UNIT_ID of the first returned record; if the lookup fails,
				// templetOwnerId keeps its earlier value.
				templetOwnerId = ((RecordSet)ownerIdValueHolder.value).
					getRecord(0).getField("UNIT_ID").getNumber();
			}
		}
		BigDecimal templetFwdrId = null;
		if (templetFwdrCode.length()>0) {
			final SysUnitHome sysUnitHome = WaiterFactory.getWaiter(
				SysUnitHome.class);
			ownerIdValueHolder.value = new RecordSet();
			if (sysUnitHome.get(templetFwdrCode, ownerIdValueHolder, 
				messageValueHolder)) {
				templetFwdrId = ((RecordSet)ownerIdValueHolder.value).
					getRecord(0).getField("UNIT_ID").getNumber();
			}
		}			
		RecordSet templetCurrentAccounts = null;
		// Template accounts are copied only when a template forwarder was found; otherwise only
		// the auto-generate step below can create an account.
		if (templetOwnerId != null && templetFwdrId != null) {
			// CurrentAccountHome.list reads the owner from the session, so the topic is pointed at
			// the template owner for this one call.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
				templetOwnerId);
			try {
				ConditionTree filter = new ConditionTree();
				HashMap parmMap = new HashMap();
				filter.setRoot(new ConditionJointNode(
					"AND"));
				// Leaf test CA_UNIT_ID = template forwarder id, bound through setNumber below.
				ConditionLeafNode clnFwdrId = new ConditionLeafNode(
					"CA_UNIT_ID", 1,
					"=");
				clnFwdrId.setNumber(templetFwdrId);
				// This second setRoot makes the leaf the root in place of the AND node, so the
				// filter is the single CA_UNIT_ID comparison.
				filter.setRoot(clnFwdrId);
				parmMap.put("filter", filter);
				ownerIdValueHolder.value = new RecordSet();
				if (!currentAccountHome.list(parmMap, ownerIdValueHolder,
					messageValueHolder)) {
					throw new Exception((String)messageValueHolder.value);
				}
				templetCurrentAccounts = (RecordSet)ownerIdValueHolder.value;
			} finally {
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
					owner);
			}
		}
		if (templetCurrentAccounts != null) {
			for (int i = 0;i < templetCurrentAccounts.recordCount();i++) {
				// The account key is {owner, forwarder id, account type}; the type is taken from
				// the template record.
				final Object[] keyValues=new Object[]{owner,fwdrId,
					templetCurrentAccounts.getRecord(i).getField("CA_TYPE").
						getString()};
				ownerIdValueHolder.value = new RecordSet();
				// A failed get is read as "no such account yet", and only then is a copy inserted.
				if (!currentAccountHome.get(
						keyValues,
						ownerIdValueHolder,
						messageValueHolder)) {
					currentAccounts.clear();
					templetDrs.clear();
					currentAccounts.append();
					// The copied record then gets UNIT_ID set to the current owner and CA_UNIT_ID
					// set to the new forwarder, so it no longer points at the template.
					currentAccounts.getRecord(0).copyFrom(
							templetCurrentAccounts.getRecord(i),null);
					currentAccounts.getRecord(0).getField("UNIT_ID").setNumber(
							owner);
					currentAccounts.getRecord(0).getField("CA_UNIT_ID").setNumber(
							fwdrId);
					// Posts the edited record before it is turned into a delta for add.
					currentAccounts.post();
					RecordSetHelper.saveToDeltaRecordSet(currentAccounts,
							templetDrs);
					if (!currentAccountHome.add(null,templetDrs,
							deletedKeysValueHolder,deltaRecordSetHolder,
							messageValueHolder)) {
						throw new Exception((String)messageValueHolder.value);
					}
				}
			}
		}
		if (BoolStr.getBoolean(sysParameterHome.getValue(
				"CA_AUTO_GENERATE"))) {
			final String caType = sysParameterHome.getValue("PS_CA_TYPE");
			if (!currentAccountHome.get(
					new Object[]{owner,fwdrId,caType},
					new VariantHolder(),
					messageValueHolder)) {
				currentAccounts.clear();
				templetDrs.clear();
				currentAccounts.append();
				currentAccounts.getRecord(0).getField("CA_UNIT_ID").setNumber(
						fwdrId);
				currentAccounts.getRecord(0).getField("CA_TYPE").setString(
						caType);
				currentAccounts.getRecord(0).getField("BAL_DIR").setString(
						"D");
				currentAccounts.getRecord(0).getField("BLO_MODE").setString(
						"A");
				currentAccounts.getRecord(0).getField("CA_STATUS").setString(
						"A");
				RecordSetHelper.saveToDeltaRecordSet(currentAccounts,
						templetDrs);
				if (!currentAccountHome.add(null,templetDrs,
						deletedKeysValueHolder,deltaRecordSetHolder,
						messageValueHolder)) {
					throw new Exception((String)messageValueHolder.value);
				}
			}
		}
	}	
	
	/**
	 * Fills the caller's record sets with column formats only; no rows are read. Errors are
	 * returned as false with the message set, not thrown.
	 */
	public boolean getStructure(VariantHolder<Object> fwdr, VariantHolder<String> messageValueHolder) throws RemoteException {
		try {
			// With no holder value, both set slots are created; a caller may pass its own array
			// with a null slot to skip that query.
			if (fwdr.value == null) {
				fwdr.value = new RecordSet[] { 
						new TransientRecordSet(), 	// Forwarder SQL
						new TransientRecordSet(), 	// Forwarder Attributes
				};
			}
			
			RecordSet fwdrRs = ((RecordSet[])fwdr.value)[0];
			RecordSet fwdrAttrRs = ((RecordSet[])fwdr.value)[1];
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			if (fwdrRs != null) {
				// "1 = 2" is never true, so the query returns no rows and only the column layout
				// is loaded.
				ns.prepare(FORWARDER_DETAIL_SQL + "WHERE 1 = 2");
				ResultSet rs = ns.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, fwdrRs);
			}
			
			if (fwdrAttrRs != null) {
				ns.prepare(FORWARDER_ATTR_SQL + " WHERE 1 = 2");
				ResultSet rs = ns.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, fwdrAttrRs);
			}
			// The same NamedStatement is prepared twice in turn and closed once here.
			ns.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageValueHolder);
			return false;
		}		
	}

	/**
	 * Loads one non-deleted forwarder for the given owner, with its attributes when the caller
	 * asked for them. Unlike the other methods, exceptions are rethrown as RemoteException rather
	 * than returned as false.
	 */
	public boolean get(Object keyValues, VariantHolder<Object> result,
			VariantHolder<String> messageValueHolder) throws RemoteException {
		// keyValues:{FWDR_ID/FWDR_NUM,owner_id}

		try {
			RecordSet fwdrRs = null;
			RecordSet fwdrAttrRs = null;
			
			// A holder with a null value gets both the detail and the attribute set; a null holder
			// means only an existence check is wanted.
			if (result != null && result.value == null) {
				result.value = new RecordSet[] { 
						new TransientRecordSet(), 	// Forwarder SQL
						new TransientRecordSet(), 	// Forwarder Attributes
				};
			}
			
			if (result != null && result.value != null) {
				// A single RecordSet in the holder receives only the detail row, and fwdrAttrRs
				// stays null so the attribute query is skipped.
				if (result.value.getClass().isArray()) {
					fwdrRs = ((RecordSet[])result.value)[0];
					fwdrAttrRs = ((RecordSet[])result.value)[1];
				} else {
					fwdrRs = (RecordSet)result.value;
				}
			}
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
	
			// Get forwarder from database
			BigDecimal ownerId = null;
			ownerId = (BigDecimal)((Object[])keyValues)[1];
			// The key type decides the match: a BigDecimal is matched against A.FWDR_ID, and a
			// String against the owner-scoped number E.UNIT_NUM.
			String sql = FORWARDER_DETAIL_SQL + "WHERE A.FWDR_STATUS <> :FWDR_STATUS AND A.OWNER_ID = :OWNER_ID AND ";
			if (((Object[])keyValues)[0] instanceof BigDecimal) {
				sql += "A.FWDR_ID = :FWDR_ID ";
			} else if (((Object[])keyValues)[0] instanceof String) {
				sql += "E.UNIT_NUM = :FWDR_NUM ";
			}
			ns.prepare(sql);

			// Rows whose status is "D", the value that remove writes as its deleted mark, are
			// excluded.
			ns.setString("FWDR_STATUS", "D");
			ns.setBigDecimal("OWNER_ID", ownerId);
			if (((Object[])keyValues)[0] instanceof BigDecimal) {
				ns.setBigDecimal("FWDR_ID", (BigDecimal)((Object[])keyValues)[0]);
			} else if (((Object[])keyValues)[0] instanceof String) {
				ns.setString("FWDR_NUM", (String)((Object[])keyValues)[0]);
			}

			ResultSet rs = ns.executeQuery();

			// With a target set, existence means at least one row was loaded; without one, the
			// first rs.next() decides and the result set is closed.
			boolean exists = true;
			if (fwdrRs != null) {
				RecordSetHelper.loadFromResultSet(rs, fwdrRs);
				exists = (fwdrRs.recordCount() > 0);
			} else {
				exists = rs.next();
				rs.close();
			}

			// Get forwarder attributes from database
			if (exists && fwdrAttrRs != null) {
				// The attribute query binds the forwarder id: the key itself, or the FWDR_ID of
				// the loaded row when the key is a number.
				ns.prepare(FORWARDER_ATTR_SQL + " WHERE FWDR_ID = :FWDR_ID AND OWNER_ID = :OWNER_ID");
				ns.setBigDecimal("FWDR_ID", ((Object[])keyValues)[0] instanceof BigDecimal
						? (BigDecimal)((Object[])keyValues)[0]
						: fwdrRs.getRecord(0).getField("FWDR_ID").getNumber());
				ns.setBigDecimal("OWNER_ID", ownerId);

				rs = ns.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, fwdrAttrRs);
			}
	
			ns.close();
						
			// On a miss the message names the forwarder caption and the key exactly as the caller
			// passed it, and false is returned with no exception.
			if (!exists) {
				messageValueHolder.value = 
					MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_UNKNOWN_OBJECT"), 
							DataModel.getDefault().getCaption("FORWARDER"), 
							((Object[])keyValues)[0]);
			}
					
			return exists;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists non-deleted forwarders of the session owner into the caller's RecordSet, after
	 * applying the caller's query parameters and the user's view rights.
	 */
	public boolean list(Object parameters, VariantHolder<Object> values,
			VariantHolder<String> messageValueHolder) throws RemoteException {
		// RecordSet[0] = fwdrRs
		
		try {
			// values.value must already hold a RecordSet; the rows are loaded into it directly.
			RecordSet fwdrRs = (RecordSet)values.value;
	
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
	
			// Maps each result field name to its qualified column in the detail query, so
			// conditions given by field name can be turned into SQL by composeSql.
			final HashMap conditions = new HashMap();
            conditions.put("OWNER_ID",
				"A.OWNER_ID");
            conditions.put("FWDR_ID",
				"A.FWDR_ID");
            conditions.put("FGT_ABL",
				"A.FGT_ABL");
            conditions.put("FWDR_STATUS",
				"A.FWDR_STATUS");
            conditions.put("OPR_ID",
				"A.OPR_ID");
            conditions.put("OPR_CODE",
				"G.PRSNL_CODE");
            conditions.put("OPR_NAME",
				"G.FULL_NAME");
            conditions.put("UPD_TIME",
				"A.UPD_TIME");
            conditions.put("FWDR_NUM",
				"E.UNIT_NUM");
            conditions.put("PCR_LVL",
				"B.PCR_LVL");
            conditions.put("MAN_COND",
				"B.MAN_COND");
            conditions.put("DFLT_DELIV_MTHD",
				"B.DFLT_DELIV_MTHD");
            conditions.put("PTNR_STATUS",
				"B.PTNR_STATUS");
            conditions.put("NAT_TAX_NUM",
				"C.NAT_TAX_NUM");
            conditions.put("LOC_TAX_NUM",
				"C.LOC_TAX_NUM");
            conditions.put("REG_FUND",
				"C.REG_FUND");
            conditions.put("BANK",
				"C.BANK");
            conditions.put("BANK_AC_NUM",
				"C.BANK_AC_NUM");
            conditions.put("SD_PLCY_ID",
				"C.SD_PLCY_ID");
            conditions.put("DFLT_PU_WAREH_ID",
				"C.DFLT_PU_WAREH_ID");
            conditions.put("DFLT_PU_WAREH_NUM",
				"L.UNIT_NUM");
            conditions.put("DFLT_PU_WAREH_NAME",
				"M.UNIT_NAME");
            conditions.put("DFLT_RP_WAREH_ID",
				"C.DFLT_RP_WAREH_ID");
            conditions.put("DFLT_RP_WAREH_NUM",
				"N.UNIT_NUM");
            conditions.put("DFLT_RP_WAREH_NAME",
				"O.UNIT_NAME");
            conditions.put("DFLT_SL_WAREH_ID",
				"C.DFLT_SL_WAREH_ID");
            conditions.put("DFLT_SL_WAREH_NUM",
				"P.UNIT_NUM");
            conditions.put("DFLT_SL_WAREH_NAME",
				"Q.UNIT_NAME");
            conditions.put("DFLT_RS_WAREH_ID",
				"C.DFLT_RS_WAREH_ID");
            conditions.put("DFLT_RS_WAREH_NUM",
				"R.UNIT_NUM");
            conditions.put("DFLT_RS_WAREH_NAME",
				"S.UNIT_NAME");
            conditions.put("DFLT_INF_WAREH_ID",
				"C.DFLT_INF_WAREH_ID");
            conditions.put("DFLT_INF_WAREH_NUM",
				"T.UNIT_NUM");
            conditions.put("DFLT_INF_WAREH_NAME",
				"U.UNIT_NAME");
            conditions.put("DFLT_REP_WAREH_ID",
				"C.DFLT_REP_WAREH_ID");
            conditions.put("DFLT_REP_WAREH_NUM",
				"RP.UNIT_NUM");
            conditions.put("DFLT_REP_WAREH_NAME",
				"RP1.UNIT_NAME");
            conditions.put("DFLT_RHD_WAREH_ID",
				"C.DFLT_RHD_WAREH_ID");
            conditions.put("DFLT_RHD_WAREH_NUM",
				"RD.UNIT_NUM");
            conditions.put("DFLT_RHD_WAREH_NAME",
				"RD1.UNIT_NAME");
            conditions.put("FSCL_UNIT_ID",
				"C.FSCL_UNIT_ID");
            conditions.put("FWDR_CODE",
				"D.UNIT_CODE");
            conditions.put("FWDR_NAME",
				"D.UNIT_NAME");
            conditions.put("INPUT_CODE",
				"D.INPUT_CODE");
            conditions.put("LIC_TYPE",
				"D.LIC_TYPE");
            conditions.put("LIC_NUM",
				"D.LIC_NUM");
            conditions.put("TEL_NUM",
				"D.TEL_NUM");
            conditions.put("FAX_NUM",
				"D.FAX_NUM");
            conditions.put("EMAIL_ADDR",
				"D.EMAIL_ADDR");
            conditions.put("POSTCODE",
				"D.POSTCODE");
            conditions.put("PROVINCE",
				"D.PROVINCE");
            conditions.put("CITY",
				"D.CITY");
            conditions.put("DISTRICT",
				"D.DISTRICT");
            conditions.put("UNIT_STATUS",
				"D.UNIT_STATUS");
            conditions.put("REMARKS",
				"D.REMARKS");
            conditions.put("ADDRESS",
				"D.ADDRESS");
            conditions.put("WEBSITE",
				"D.WEBSITE");
            conditions.put("LM_ID",
				"D.LM_ID");
            conditions.put("LM_CODE",
				"I.PRSNL_CODE");
            conditions.put("LM_NAME",
				"I.FULL_NAME");
            conditions.put("SHARED",
				"D.SHARED");
            conditions.put("CTRL_UNIT_ID",
				"D.CTRL_UNIT_ID");
            conditions.put("CTRL_UNIT_CODE",
				"J.UNIT_CODE");
            conditions.put("CTRL_UNIT_NAME",
				"J.UNIT_NAME");
            conditions.put("RECRUITABLE",
				"D.RECRUITABLE");
            conditions.put("SEQ_NUM",
				"D.SEQ_NUM");
            conditions.put("DFLT_FWDR_ID",
				"B.DFLT_FWDR_ID");
            conditions.put("DFLT_FWDR_NUM",
				"W.UNIT_NUM");
            conditions.put("DFLT_FWDR_NAME",
				"V.UNIT_NAME");
			
			// The base filter is always applied, whatever the caller's parameters: deleted rows
			// are excluded and rows are limited to the session owner.
			final java.lang.StringBuffer where = new java.lang.StringBuffer(
				"A.FWDR_STATUS <> :FWDR_STATUS AND " 
					+ 	"A.OWNER_ID = :OWNER_ID ");

			final VariantHolder functionNamesValueHolder = new VariantHolder();
			final VariantHolder readableKeysValueHolder = new VariantHolder();
			final SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
				SysUserPaHome.class);
			// examine reports in functionNamesValueHolder whether the user has full FORWARDER_VIEW
			// access, and in readableKeysValueHolder the forwarder ids the user may read.
			if(!sysUserPaHome.examine(null, "FORWARDER_VIEW",
				functionNamesValueHolder,
				readableKeysValueHolder,
				messageValueHolder)){
					throw new Exception(
						messageValueHolder.value);
			}
			// Without full access, restrict to the readable forwarders
			if(!(Boolean)functionNamesValueHolder.value){
				// The readable ids are written into the SQL as literals, not bound parameters.
				final BigDecimal[] fKeys = (BigDecimal[]) 
					readableKeysValueHolder.value;
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append("(A.FWDR_ID IN (");
				// For keys [5, 9] the loop yields " AND (A.FWDR_ID IN (5,9))".
				for (int i = 0;i < fKeys.length;i++) {
					if (i > 0) {
						where.append(",");
					}
					where.append(fKeys[i]);
				}
				where.append("))");
			}
			
			// composeSql combines the detail query, the where text and the caller's parameters
			// into ns; the two named parameters are bound only after that.
			ProvideHelper.composeSql(ns,
					FORWARDER_DETAIL_SQL, where.toString(), "", "", 
					"E.UNIT_NUM", parameters, conditions);

			ns.setString("FWDR_STATUS", "D");
			// The owner is taken from the session context, not from the caller's parameters.
			ns.setBigDecimal("OWNER_ID", (BigDecimal)WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));
			
			ResultSet rs = ns.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, fwdrRs);
			
			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageValueHolder);
			return false;
		}		
	}

	/**
	 * Creates a forwarder: it finds or creates the partner record first, because the partner
	 * supplies the forwarder id. It then saves the forwarder and attribute rows, links the unit to
	 * the owner, and sets up current accounts and, optionally, a domain. Any failure formats the
	 * message, marks the transaction for rollback and returns false.
	 */
	public boolean add(Object keyValues, Object values,
			VariantHolder<Object> newKeyValuesValueHolder, VariantHolder<Object> newValuesValueHolder,
			VariantHolder<String> messageValueHolder) throws RemoteException {
		
		try {
			// values must be a DeltaRecordSet array, with the forwarder changes in slot 0 and the
			// attribute changes in slot 1.
			DeltaRecordSet fwdrDrs = ((DeltaRecordSet[])values)[0]; 
			DeltaRecordSet fwdrAttrDrs = ((DeltaRecordSet[])values)[1];
			
			// Starts as the caller's keys; partnerHome.add below may replace it. Later steps cast
			// it to Object[] and read the forwarder id from slot 0 and the owner from slot 1.
			newKeyValuesValueHolder.value = keyValues;
			
			final  SysUserPaHome sysUserPaHome=WaiterFactory
				.getWaiter(SysUserPaHome.class);
			// Permission is checked before anything is written.
			if (!sysUserPaHome.validate(null,"FORWARDER_ADD",Global.UNKNOWN_ID,
						messageValueHolder)){
					throw new Exception(messageValueHolder.value);
			}
			
			final BigDecimal owner=(BigDecimal)WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");				
				
			int res=0;
			int res1=0;
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			
			// 获取当前服务时间
			SysInformationHome sysInfoHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			
			SysParameterHome sysParameterHome = WaiterFactory
				.getWaiter(SysParameterHome.class);
			
			// Copies partner fields to and from forwarder fields by name, for example PTNR_CODE
			// from FWDR_CODE.
			HashMap partnerFieldsReference = new HashMap();
			boolean partnerCreated = false;
			partnerFieldsReference.clear();
			partnerFieldsReference.put("PTNR_ID",
					"FWDR_ID");
			partnerFieldsReference.put("PTNR_NUM",
					"FWDR_NUM");
			partnerFieldsReference.put("PTNR_CODE",
					"FWDR_CODE");
			partnerFieldsReference.put("PTNR_NAME",
					"FWDR_NAME");
			
			((Object[])keyValues)[1] = owner;
			// Slot 1 of keyValues was just overwritten with the session owner; slot 0 is the
			// forwarder id, and null means a brand-new partner.
			final Object newKeyValues = ((Object[])keyValues)[0];
			PartnerHome partnerHome = WaiterFactory.getWaiter(
					PartnerHome.class);
			// PartnerTbl
			VariantHolder partnerValuesValueHolder = new VariantHolder();
			partnerValuesValueHolder.value = new RecordSet();
			VariantHolder deltaRecordSetHolder = new VariantHolder();
			// A null id always creates a partner; a given id reuses the existing partner and falls
			// back to creating one only when get fails.
			if (newKeyValues==null) {
				if (!partnerHome.getStructure(partnerValuesValueHolder, messageValueHolder)) {
					throw new Exception(messageValueHolder.value);
				}
				((RecordSet)partnerValuesValueHolder.value).append();
				partnerCreated = true;
			} else {
				if (partnerHome.get(keyValues, partnerValuesValueHolder, messageValueHolder)) {
					newKeyValuesValueHolder.value = keyValues;
				} else {
					if (!partnerHome.getStructure(partnerValuesValueHolder, messageValueHolder)) {
						throw new Exception(messageValueHolder.value);
					}
					((RecordSet)partnerValuesValueHolder.value).append();
					partnerCreated = true;
				}
			}
			final RecordSet partnerRs = (RecordSet)partnerValuesValueHolder.value;
			// The partner record takes the forwarder's id, number, code and name from the first
			// new forwarder record.
			partnerRs.getRecord(0)
					.copyFrom(fwdrDrs.getNewRecord(0), partnerFieldsReference);
			DeltaRecordSet partnerDrs = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(partnerRs, partnerDrs);
			deltaRecordSetHolder.value = new DeltaRecordSet();
			// A new partner gets SHARED "F", UNIT_STATUS "A" and RECRUITABLE "F" on its delta
			// before it is added.
			if(partnerCreated){
				partnerDrs.getNewRecord(0).getField("SHARED").setString("F");
				partnerDrs.getNewRecord(0).getField("UNIT_STATUS").setString("A");
				partnerDrs.getNewRecord(0).getField("RECRUITABLE").setString("F");
				if(!partnerHome.add(keyValues, partnerDrs, newKeyValuesValueHolder, deltaRecordSetHolder, messageValueHolder)){
					throw new Exception(messageValueHolder.value);
				}
			} else{
				// An existing partner is updated only when the delta has exactly one record and
				// the partner's CTRL_UNIT_ID equals the session owner; otherwise it is left as it
				// is.
				if(partnerDrs.recordCount()==1
						&&partnerRs.getRecord(0).getField("CTRL_UNIT_ID").getNumber().compareTo(owner)==0){
				if(!partnerHome.modify(keyValues, partnerDrs, newKeyValuesValueHolder, deltaRecordSetHolder, messageValueHolder)){
						throw new Exception(messageValueHolder.value);
					}
				}
				
			}
			// Writes values returned by partnerHome, such as a generated id, back into partnerRs.
			// The copyTo that follows then puts them into the forwarder record.
			RecordSetHelper.backfillFromDeltaRecordSet(partnerRs,
					(DeltaRecordSet)deltaRecordSetHolder.value);	

			// Set fields for Forwarder
			partnerRs.getRecord(0).copyTo(fwdrDrs.getNewRecord(0), partnerFieldsReference);

			// Owner, operator id, code, name and update time are always taken from the session and
			// server time, overriding any values the caller sent.
			fwdrDrs.getNewRecord(0).getField("OWNER_ID").
				setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

			fwdrDrs.getNewRecord(0).getField("OPR_ID").
			setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			fwdrDrs.getNewRecord(0).getField("OPR_CODE").
			setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			fwdrDrs.getNewRecord(0).getField("OPR_NAME").
			setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));

			fwdrDrs.getNewRecord(0).getField("UPD_TIME").
			setTimestamp(sysInfoHome.now());

			// Modify table FORWARDER
			resolveHelper.table = "FORWARDER";
			resolveHelper.option = 1;
			
			HashMap fkvs = new HashMap();
			// The forwarder row's key columns are bound from newKeyValuesValueHolder, which holds
			// the partner's keys at this point.
			fkvs.put("OWNER_ID", ((Object[])newKeyValuesValueHolder.value)[1]);
			fkvs.put("FWDR_ID", ((Object[])newKeyValuesValueHolder.value)[0]);
			resolveHelper.foreignKeyValues = fkvs;
			
			HashMap dms = new HashMap();
			// FWDR_STATUS "D" is the deleted mark ResolveHelper uses for this table.
			dms.put("FWDR_STATUS", "D");
			resolveHelper.deletedMarks = dms;

			SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(
					SysUnitOwnerHome.class);
			SysUnitTypeHome sysUnitTypeHome = WaiterFactory.getWaiter(
					SysUnitTypeHome.class);
			VariantHolder unitOwnerListVh = new VariantHolder();
			unitOwnerListVh.value = new RecordSet();
			
			// Lists the owners already linked to the unit, to decide between updating the number
			// and adding a new link.
			if (!sysUnitOwnerHome.list(((BigDecimal)((Object[])newKeyValuesValueHolder.value)[0]),
					unitOwnerListVh, messageValueHolder)){
				throw new Exception(messageValueHolder.value);
			}
			
			RecordSet unitOwnerRs = (RecordSet) unitOwnerListVh.value;
			
			boolean isUnitCreatedByOwner = false;
			// For example, if the unit already has owner rows for owners 3 and 7 and the session
			// owner is 7, the loop stops at 7 and setNumber updates the number.
			for(int i = 0; i < unitOwnerRs.recordCount(); i ++){
				if(unitOwnerRs.getRecord(i).getField("OWNER_ID").getNumber().equals(owner)){
					isUnitCreatedByOwner = true;
					break;
				}
			}
			// An existing link only has its number updated, and a failure there aborts. The add in
			// the else branch has its result ignored.
			if(isUnitCreatedByOwner){
				if(!sysUnitOwnerHome.setNumber(((BigDecimal)((Object[])newKeyValuesValueHolder.value)[0]),
						owner, fwdrDrs.getNewRecord(0).getField("FWDR_NUM").getString(), messageValueHolder)){
					throw new Exception(messageValueHolder.value);
				}
			} else{
				//Insert relation into UNIT_OWNER table
				sysUnitOwnerHome.add(((BigDecimal)((Object[])newKeyValuesValueHolder.value)[0]),
					owner, fwdrDrs.getNewRecord(0).getField("FWDR_NUM").getString());
			}
			//Register the forwarder unit type
			sysUnitTypeHome.add(((BigDecimal)((Object[])newKeyValuesValueHolder.value)[0]),
				owner, "FW");
			// The forwarder row is saved only after the partner, owner link and unit type are in
			// place.
			resolveHelper.save(fwdrDrs);

			// Attribute rows are saved with no deleted mark and no child tables, so the settings
			// made for FORWARDER do not carry over.
			resolveHelper.deletedMarks = null;
			// Modify table FWDR_ATTR
			resolveHelper.table = "FWDR_ATTR";
			resolveHelper.childTables = null;
			resolveHelper.save(fwdrAttrDrs);

			// The returned deltas are rebuilt from the saved ones, so the caller sees the stamped
			// owner, operator and time.
			DeltaRecordSet[] drsArray = new DeltaRecordSet[2];
			
			drsArray[0] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(fwdrDrs, drsArray[0]);
			
			drsArray[1] = new DeltaRecordSet(); 
			RecordSetHelper.saveToDeltaRecordSet(fwdrAttrDrs, drsArray[1]);
			
			if (newValuesValueHolder != null) {
				newValuesValueHolder.value = drsArray;
			}
			
			// Current accounts are created only after the forwarder row is saved, using the final
			// forwarder id.
			final BigDecimal unitId=((BigDecimal)((Object[])newKeyValuesValueHolder.value)[0]);
			initCurrentAccounts(unitId);//创建往来帐
			
			// FORWARDER_AS_DOMAIN_BY_DEFAULT is read as a boolean flag through BoolStr.
			boolean asDomainByDefault =BoolStr.getBoolean(sysParameterHome.getValue(
					"FORWARDER_AS_DOMAIN_BY_DEFAULT"));
			final SysDomainHome sysDomainHome=WaiterFactory
				.getWaiter(SysDomainHome.class);
			// Passing null as the holder asks only whether a domain for this unit exists.
			boolean exist =sysDomainHome.get(unitId,null, messageValueHolder);
			if(asDomainByDefault&&!exist){
				// Forwarder is in candidate mode
				if(!sysDomainHome.confirmCandidate(unitId,messageValueHolder)){
					throw new Exception(messageValueHolder.value);
				}
				// Forwarder has been confirmed as a domain
			}			
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageValueHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates an existing forwarder. The partner must already exist, or the method fails. It then
	 * saves both tables and updates the owner-scoped number when it has changed. keyValues is used
	 * as the caller gives it; unlike add, its owner slot is not overwritten.
	 */
	public boolean modify(Object keyValues, Object values, VariantHolder<Object> newKeyValuesValueHolder, VariantHolder<Object> newValuesValueHolder,
			VariantHolder<String> messageValueHolder) throws RemoteException {
		// keyValues:{FWDR_ID,owner_id}
		
		try {
			DeltaRecordSet fwdrDrs = ((DeltaRecordSet[])values)[0]; 
			DeltaRecordSet fwdrAttrDrs = ((DeltaRecordSet[])values)[1];
			
			BigDecimal owner=(BigDecimal)WaiterFactory.getSession().getContext()
				.getTopic("OWNER_ID");				
			
			final  SysUserPaHome sysUserPaHome=WaiterFactory
				.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,"FORWARDER_MODIFY",Global.UNKNOWN_ID,
						messageValueHolder)){
					throw new Exception(messageValueHolder.value);
			}
			
			final ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			
			// 获取当前服务时间
			SysInformationHome sysInfoHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// The forwarder row's key columns below are read from this holder, so it must hold
			// {FWDR_ID, OWNER_ID}.
			newKeyValuesValueHolder.value = keyValues;
			
			// Unlike add, PTNR_NUM is not mapped here, so the forwarder number is never copied
			// into or back from the partner.
			HashMap partnerFieldsReference = new HashMap();
			partnerFieldsReference.clear();
			partnerFieldsReference.put("PTNR_ID",
					"FWDR_ID");
			partnerFieldsReference.put("PTNR_CODE",
					"FWDR_CODE");
			partnerFieldsReference.put("PTNR_NAME",
					"FWDR_NAME");
			
			PartnerHome partnerHome = WaiterFactory.getWaiter(
					PartnerHome.class);
				// PartnerTbl
			VariantHolder partnerValuesValueHolder = new VariantHolder();
			partnerValuesValueHolder.value = new RecordSet();
			// A missing partner is an error here, with partnerHome's message passed on.
			if (partnerHome.get(keyValues, partnerValuesValueHolder, messageValueHolder)) {
					newKeyValuesValueHolder.value = keyValues;
			} else {
				throw new Exception(messageValueHolder.value);
			}
			final RecordSet partnerRs = (RecordSet)partnerValuesValueHolder.value;
			partnerRs.getRecord(0)
					.copyFrom(fwdrDrs.getNewRecord(0), partnerFieldsReference);
			DeltaRecordSet partnerDrs = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(partnerRs, partnerDrs);
			// As in add, the partner is only modified when the delta holds one record and the
			// partner's CTRL_UNIT_ID equals the session owner; otherwise it is only read back.
			if(partnerDrs.recordCount()==1
						&&partnerRs.getRecord(0).getField("CTRL_UNIT_ID").getNumber().compareTo(owner)==0){
					VariantHolder deltaRecordSetHolder = new VariantHolder();
					deltaRecordSetHolder.value = new DeltaRecordSet();
					if(!partnerHome.modify(keyValues, partnerDrs, newKeyValuesValueHolder, deltaRecordSetHolder, messageValueHolder)){
						throw new Exception(messageValueHolder.value);
					}
					RecordSetHelper.backfillFromDeltaRecordSet(partnerRs,
						(DeltaRecordSet)deltaRecordSetHolder.value);	
				}
				
				// Set fields for Forwarder
			partnerRs.getRecord(0).copyTo(fwdrDrs.getNewRecord(0), partnerFieldsReference);

			// Owner, operator and time are restamped from the session on every modify.
			fwdrDrs.getNewRecord(0).getField("OWNER_ID").
					setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			fwdrDrs.getNewRecord(0).getField("OPR_ID").
			setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			fwdrDrs.getNewRecord(0).getField("OPR_CODE").
			setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			fwdrDrs.getNewRecord(0).getField("OPR_NAME").
			setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
				
			fwdrDrs.getNewRecord(0).getField("UPD_TIME").
			setTimestamp(sysInfoHome.now());
			
			//Modify unit's number in SYS_UNIT_OWNER table
			if(!fwdrDrs.getNewRecord(0).getField("FWDR_NUM").getString().equals(
				fwdrDrs.getOldRecord(0).getField("FWDR_NUM").getString()))
				if(!WaiterFactory.getWaiter(SysUnitOwnerHome.class).setNumber(
					((BigDecimal)((Object[])keyValues)[0]),
					owner, fwdrDrs.getNewRecord(0).getField("FWDR_NUM").getString(), messageValueHolder)){
	
					// The number in SYS_UNIT_OWNER is changed before the FORWARDER row is saved,
					// and only when the new and old FWDR_NUM differ.
					throw new Exception(messageValueHolder.value);
				}
				
			// Modify table FORWARDER
			resolveHelper.table = "FORWARDER";
			// Unlike add, no deleted mark is set before the FORWARDER save here.
			resolveHelper.option = 1;
			
			HashMap fkvs = new HashMap();
			fkvs.put("FWDR_ID", ((Object[])newKeyValuesValueHolder.value)[0]);
			fkvs.put("OWNER_ID", ((Object[])newKeyValuesValueHolder.value)[1]);
			resolveHelper.foreignKeyValues = fkvs;
						
			// fwdrDrs carries both the old and the new record, which ResolveHelper uses to save
			// the change.
			resolveHelper.save(fwdrDrs);

			resolveHelper.deletedMarks = null;
			// Modify table FWDR_ATTR
			resolveHelper.table = "FWDR_ATTR";
			resolveHelper.childTables = null;
			resolveHelper.save(fwdrAttrDrs);

			// The deltas returned to the caller reflect the stamped fields.
			DeltaRecordSet[] drsArray = new DeltaRecordSet[2];
			
			drsArray[0] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(fwdrDrs, drsArray[0]);
			
			drsArray[1] = new DeltaRecordSet(); 
			RecordSetHelper.saveToDeltaRecordSet(fwdrAttrDrs, drsArray[1]);
			
			if (newValuesValueHolder != null) {
				newValuesValueHolder.value = drsArray;
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageValueHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a forwarder for the session owner. It writes the deleted mark on the FORWARDER row,
	 * drops the forwarder unit type, and removes the owner link once the unit has no type left.
	 * The delete is then audited with the owner code and unit number.
	 */
	@SuppressWarnings("unchecked")
	public boolean remove(Object keyValues, VariantHolder<String> messageValueHolder)
			throws RemoteException {
		// keyValues:{fwdrId,OWNER_ID}
		
		try {
			
			final SysUserPaHome sysUserPaHome=WaiterFactory
				.getWaiter(SysUserPaHome.class);
			// Permission is checked before anything is changed.
			if (!sysUserPaHome.validate(null,"FORWARDER_DELETE",Global.UNKNOWN_ID,
						messageValueHolder)){
					throw new Exception(messageValueHolder.value);
			}
			
			// Mark the FORWARDER row as deleted
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "FORWARDER";
			
			HashMap dms = new HashMap();
			dms.put("FWDR_STATUS", "D");
			resolveHelper.deletedMarks = dms;
			
			// keyValues is {fwdrId, ownerId}; the owner slot is set to the session owner, which
			// the type and owner-link steps below also use.
			((Object[])keyValues)[1] = WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// With deletedMarks set, removeByKey applies FWDR_STATUS "D" to the keyed row, which
			// get and list then skip.
			resolveHelper.removeByKey(keyValues);
			
			// Remove unit's relation to owner from UNIT_OWNER table
			SysUnitTypeHome sysUnitTypeHome = WaiterFactory.getWaiter(
				SysUnitTypeHome.class);
			SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(
				SysUnitOwnerHome.class);
			
			final BigDecimal owner = (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
				"OWNER_ID");
				
			// The forwarder id comes from slot 0 of the caller's keys; the owner was set into slot
			// 1 above.
			final BigDecimal unitId = (BigDecimal) ((Object[])keyValues)[0];
			
			//mark this unit as delete unit type
			sysUnitTypeHome.remove(unitId, owner, "FW");
			
			//Query for the type of the unit
			VariantHolder unitTypeListVh = new VariantHolder();
			unitTypeListVh.value = new RecordSet();
			
			// Lists the unit's remaining types for this owner. If none remain, the owner link is
			// removed, so a unit still registered under another type keeps its link.
			if (!sysUnitTypeHome.list(unitId, 
					owner, unitTypeListVh, messageValueHolder)){
				throw new Exception(messageValueHolder.value);
			}
			RecordSet unitTypeRs = (RecordSet) unitTypeListVh.value;
			//if no other type, remove the unit from owner
			if(unitTypeRs.recordCount() == 0) sysUnitOwnerHome.remove(unitId, owner);
			
			// The number is read after the owner link may already have been removed.
			final String unitNum=sysUnitOwnerHome.getNumber(unitId,owner);
			final Object[] paramValues=new Object[]{
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				unitNum
			};
			final SysAuditHome sysAuditHome=WaiterFactory.
				getWaiter(SysAuditHome.class);
			// The audit entry carries the session OWNER_CODE and the unit number as its
			// parameters.
			sysAuditHome.audit(null,"FORWARDER_DELETE",paramValues);
	
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageValueHolder);
			TxUnit.setRollback();
			return false;
		}
	}
}
