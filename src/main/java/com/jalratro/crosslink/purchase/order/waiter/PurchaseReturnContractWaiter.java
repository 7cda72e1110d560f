/*
 * Handles purchase return contracts, each stored as a PRC row keyed by unit id and PRC number and
 * joined by RTC_NUM to an RTC row, with detail lines in RTC_DTL, box lines in RTC_BXI and extra
 * costs in PRC_AC. The public operations move RTC.PROGRESS between its codes through conditional
 * UPDATEs whose zero row count means the document is in the wrong state. Each step then registers
 * or releases pending stock, demand, return quota, current-account bookings, delivery tasks and
 * boxes through other waiters obtained from WaiterFactory. All work shares the TxUnit connection;
 * on failure a method writes the formatted message into the caller's holder, marks the transaction
 * for rollback and returns false. Calls to the peer sales return contract grant a passkey and
 * switch the session's OWNER_ID, and finally blocks put both back.
 */
package com.jalratro.crosslink.purchase.order.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;
import com.jalratro.crosslink.config.homeintf.UnitBusinessTypeHome;
import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.partner.order.homeintf.RtContractHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.product.document.homeintf.ProductBxiHome;
import com.jalratro.crosslink.purchase.document.homeintf.PurchaseAgreementHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtqQuotaHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtvQuotaHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Implements PurchaseReturnContractHome without instance state: every field is static final and
 * set once when the class loads. Per-call data lives only in the database rows, the TxUnit
 * transaction and session context topics such as OWNER_ID, USER_ID and OWNER_CODE.
 */
public class PurchaseReturnContractWaiter implements PurchaseReturnContractHome {
	private static final String returnContractQuery;
	private static final String itemLinesQuery;
	private static final String bxiLinesQuery;
	private static final String appCostQuery;
	/**
	 * Message texts looked up by key here, such as MSG_DELIV_QTY_EXCEEDS_LIMIT,
	 * MSG_BOX_OVER_THAN_PSC and MSG_QTY_OVER_THAN_PSC, come from the bundle whose name is this
	 * package plus ".Res". The static block further down loads it.
	 */
	private static final ResourceBundle resourceBundle;

	/**
	 * Lists RTC rows that could still get a PRC for the session's unit, and loads them into the
	 * RecordSet the caller put in oRecordSetHolder. A row qualifies when the session's unit is its
	 * vendee, VDE_INVD is "T", PRC_GEN is "F", PROGRESS is "CN" and CANCELLED is "F". Client
	 * criteria in oCriterion are turned into SQL through mapNameToField. confirmCandidate is the
	 * call that turns one of these rows into a PRC.
	 */
	public boolean listCandidate(Object oCriterion,
															 VariantHolder<Object> oRecordSetHolder,
															 VariantHolder<String> oMessageHolder) throws
			RemoteException {
		try {
			RecordSet rs = (RecordSet) oRecordSetHolder.value;

			// Maps the field names the client filters and sorts on to the aliased columns of the
			// joined query. For example a criterion on VENDER_NAME becomes a condition on
			// B.UNIT_NAME and one on VDR_WAREH_NUM becomes one on C.UNIT_NUM. Only the names put
			// here are translated.
			java.util.HashMap mapNameToField = new HashMap();
			mapNameToField.put("RTC_NUM", "A.RTC_NUM");
			mapNameToField.put("DOC_DATE", "A.DOC_DATE");
			mapNameToField.put("VENDER_ID", "A.VENDER_ID");
			mapNameToField.put("VENDER_NUM", "B1.UNIT_NUM");;
			mapNameToField.put("VENDER_NAME", "B.UNIT_NAME");;
			mapNameToField.put("VDE_WAREH_ID", "A.VDE_WAREH_ID");
			mapNameToField.put("VDE_WAREH_NUM", "E.UNIT_NUM ");
			mapNameToField.put("VDE_WAREH_NAME", "F.UNIT_NAME");
			mapNameToField.put("VDR_WAREH_ID", "A.VDR_WAREH_ID");
			mapNameToField.put("VDR_WAREH_NUM", "C.UNIT_NUM");
			mapNameToField.put("VDR_WAREH_NAME", "D.UNIT_NAME");

			mapNameToField.put("TTL_QTY", "A.TTL_QTY");
			mapNameToField.put("TTL_BOX", "A.TTL_BOX");
			mapNameToField.put("TTL_VAL", "A.TTL_VAL");
			mapNameToField.put("TTL_TAX", "A.TTL_TAX");
			mapNameToField.put("TTL_MKV", "A.TTL_MKV");
			mapNameToField.put("REMARKS", "A.REMARKS");

			// Each party is joined twice. SYS_UNIT supplies the name and SYS_UNIT_OWNER supplies
			// the number as known to the owning unit. For warehouses the WAREH row is joined first
			// to find the warehouse's owner. Every join is a left outer join, so an RTC row is
			// listed even when a vender or warehouse lookup finds nothing; those columns then come
			// back null.
			String strFrom =
					"FROM ((((((((RTC A  " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER B1 ON (A.VENDEE_ID = B1.OWNER_ID AND A.VENDER_ID = B1.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) " +
					"LEFT OUTER JOIN WAREH D1 ON (A.VDR_WAREH_ID = D1.WAREH_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.OWNER_ID = C.OWNER_ID AND D1.WAREH_ID = C.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT D ON (A.VDR_WAREH_ID = D.UNIT_ID)) " +
					"LEFT OUTER JOIN WAREH F1 ON (A.VDE_WAREH_ID = F1.WAREH_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER E ON (F1.OWNER_ID = E.OWNER_ID AND F1.WAREH_ID = E.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT F ON (A.VDE_WAREH_ID = F.UNIT_ID))";

			// The AS aliases make the result fields carry the same names as the keys of
			// mapNameToField, so a column shown to the client and a criterion on it use one name,
			// e.g. VENDER_NUM.
			String strSelect =
					"SELECT A.RTC_NUM, A.DOC_DATE, A.VENDER_ID, B1.UNIT_NUM AS VENDER_NUM, B.UNIT_NAME AS VENDER_NAME, " +
					"A.VDR_WAREH_ID, C.UNIT_NUM AS VDR_WAREH_NUM, D.UNIT_NAME AS VDR_WAREH_NAME, " +
					"A.VDE_WAREH_ID, E.UNIT_NUM AS VDE_WAREH_NUM, F.UNIT_NAME AS VDE_WAREH_NAME, " +
					"A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_MKV, A.REMARKS ";

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

			// PURCHASE_DATA_PRIVILEGE_FIELD selects how row access is limited: "VENDER" by vender,
			// "WAREHOUSE" by vendee warehouse, "VENDER AND WAREHOUSE" by both, and any other value
			// by either one. The same four-way choice is repeated in most operations of this
			// class.
			String sysParamPurchaseDataPrivilegeField =
					sysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			StringBuffer sbPrivilegeWhere = new StringBuffer();

			VariantHolder oAllHolder = new VariantHolder();
			VariantHolder oUnitsHolder = new VariantHolder();

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// examine reports through oAllHolder a Boolean that says whether the user may see
			// every row for PURCHASE_RETURN_CONTRACT_VIEW, and through oUnitsHolder the permitted
			// unit ids when not. A false return is turned into an exception carrying its message.
			if (!sysUserPaHome.examine(null, "PURCHASE_RETURN_CONTRACT_VIEW",
																 oAllHolder, oUnitsHolder, oMessageHolder)) {
				throw new Exception(oMessageHolder.value);
			}

			// Users without full access get a clause that limits the rows to their permitted unit
			// ids; fully privileged users add nothing here.
			if (!( (Boolean) oAllHolder.value).booleanValue()) { //if not privilege user
				BigDecimal[] bdSysUserUnitID = (BigDecimal[]) oUnitsHolder.value;

				if (sbPrivilegeWhere.length() > 0) {
					sbPrivilegeWhere.append(" AND ");
				}

				StringBuffer sbUnitIdIn = new StringBuffer();

				// Builds a comma-separated id list from the permitted units. For example ids 101
				// and 205 give "101,205", which becomes "A.VENDER_ID IN (101,205)" in the "VENDER"
				// branch.
				for (int i = 0; i < bdSysUserUnitID.length; i++) {
					if (i > 0) {
						sbUnitIdIn.append(",");
					}
					sbUnitIdIn.append(bdSysUserUnitID[i]);
				}

				// The clause is wrapped in parentheses so that the OR of the last branch stays
				// grouped with its own two tests when further conditions are added.
				sbPrivilegeWhere.append("(");

				if (sysParamPurchaseDataPrivilegeField.equals("VENDER")) {
					sbPrivilegeWhere.append("A.VENDER_ID IN (");
					sbPrivilegeWhere.append(sbUnitIdIn + ")");
				} else if (sysParamPurchaseDataPrivilegeField.equals("WAREHOUSE")) {
					sbPrivilegeWhere.append("A.VDE_WAREH_ID IN (");
					sbPrivilegeWhere.append(sbUnitIdIn + ")");
				} else if (sysParamPurchaseDataPrivilegeField.equals(
						"VENDER AND WAREHOUSE")) {
					sbPrivilegeWhere.append("A.VENDER_ID IN (");
					sbPrivilegeWhere.append(sbUnitIdIn + ") ");
					sbPrivilegeWhere.append("AND A.VDE_WAREH_ID IN (");
					sbPrivilegeWhere.append(sbUnitIdIn + ")");
				} else {
					sbPrivilegeWhere.append("A.VENDER_ID IN (");
					sbPrivilegeWhere.append(sbUnitIdIn + ") ");
					sbPrivilegeWhere.append("OR A.VDE_WAREH_ID IN (");
					sbPrivilegeWhere.append(sbUnitIdIn + ")");
				}

				sbPrivilegeWhere.append(")");
			}

			// composeSql merges the select and join text, the fixed condition text, the client
			// criterion and the ordering on A.RTC_NUM into ns, using mapNameToField to translate
			// the criterion's field names. The named parameters in the fixed text are bound right
			// after this call.
			ProvideHelper.composeSql(
					ns,
					strSelect + strFrom, sbPrivilegeWhere.toString() +
					" A.VENDEE_ID = :VENDEE_ID AND A.VDE_INVD = :VDE_INVD AND " +
					"A.PRC_GEN = :PRC_GEN AND A.PROGRESS = :PROGRESS AND " +
					"A.CANCELLED = :CANCELLED", "", "",
					"A.RTC_NUM", oCriterion, mapNameToField
					);
			// VENDEE_ID is bound to the session topic OWNER_ID, so only contracts where the
			// caller's current unit is the vendee are listed.
			ns.setBigDecimal("VENDEE_ID",
											 (BigDecimal) WaiterFactory.getSession().getContext().
											 getTopic("OWNER_ID"));
			// With the values bound here, a row leaves this list once confirmCandidate sets
			// PRC_GEN to "T". It comes back after remove sets PRC_GEN to "F" again on an RTC still
			// at "CN".
			ns.setString("VDE_INVD", "T");
			ns.setString("PRC_GEN", "F");
			ns.setString("PROGRESS", "CN");
			ns.setString("CANCELLED", "F");
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			return true;
		}
		catch (Exception ex) {
			// This is the failure path used throughout the class: ExceptionFormat writes the
			// message into the caller's holder, TxUnit.setRollback marks the transaction, and
			// false is returned.
			ExceptionFormat.format(ex, oMessageHolder);
			TxUnit.setRollback();
			return false;
		}

	}

	/**
	 * Names "SRC" as the document type that pairs with this waiter's PRC documents; getPeerKey
	 * returns keys of that type.
	 */
	public String getPeerType() throws RemoteException {
		return "SRC";
	}

	/**
	 * Maps a PRC key {unit id, PRC number} to the key of the SRC document sharing its RTC_NUM. It
	 * reads PRC.RTC_NUM and passes it to SalesReturnContractHome.getKeyByInnerId. Any exception
	 * yields null instead of a message, and modify uses that null to skip its peer update.
	 */
	public Object getPeerKey(Object oKey) throws RemoteException {

		try {
			BigDecimal bdUnitId = (BigDecimal) ( (Object[]) oKey)[0];
			String strPrcNum = (String) ( (Object[]) oKey)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(
					"SELECT RTC_NUM " +
					"FROM PRC " +
					"WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");
			ns.setBigDecimal("UNIT_ID", bdUnitId);
			ns.setString("PRC_NUM", strPrcNum);

			ResultSet rs = ns.executeQuery();
			// The return of next() is not tested. When no PRC row matches, getString throws, the
			// catch runs and the method returns null.
			rs.next();

			String strRTCNum = rs.getString("RTC_NUM");

			SalesReturnContractHome srcHome = WaiterFactory.getWaiter(SalesReturnContractHome.class);

			return srcHome.getKeyByInnerId(strRTCNum);
		}
		catch (Exception ex) {
			return null;
		}

	}

	/**
	 * Reverse lookup from an RTC number to the key {UNIT_ID, PRC_NUM} of the PRC that references
	 * it. It returns null when no PRC row has that RTC_NUM or when any exception occurs.
	 * startDeliver and stopDeliver use it to reach the intermediate contract from ITMD_RTC_NUM.
	 */
	public Object getKeyByInnerId(Object oInnerId) throws RemoteException {
		try {
			String strRTCNum = (String) oInnerId;
			Object[] oKey = null;

			//From RTC get PRC_NUM
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(
					"SELECT UNIT_ID, PRC_NUM " +
					"FROM PRC " +
					"WHERE RTC_NUM = :RTC_NUM");
			ns.setString("RTC_NUM", strRTCNum);
			ResultSet rs = ns.executeQuery();

			// Only the first matching row is used; any further PRC rows with the same RTC_NUM are
			// ignored.
			if (rs.next()) {
				BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
				String strPRCNum = rs.getString("PRC_NUM");
				oKey = new Object[] {
						bdUnitId, strPRCNum};
			}
			rs.close();
			ns.close();

			return oKey;
		}
		catch (Exception ex) {
			return null;
		}

	}

	/**
	 * Called with an RTC number when the vender side has checked the linked sales return contract;
	 * reacts according to this contract's PROGRESS. Like the other callbacks here it reports
	 * failure through oMessageHolder and a rollback mark rather than by throwing.
	 */
	public boolean venderChecked(Object oKey, VariantHolder<String> oMessageHolder) {
		try {
			String strRTCNum = (String) oKey;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// The inner join needs a PRC row for this RTC. The return of next() is not tested, so
			// a missing row ends in the catch with an exception message.
			ns.prepare("SELECT B.UNIT_ID, B.PRC_NUM, A.VENDER_ID, A.PRC_AUTO_CHK, A.PROGRESS, A.MULTI_IMPL, A.IS_SR_ITMD, A.IS_PR_ITMD " +
								 "FROM (RTC A INNER JOIN PRC B ON (A.RTC_NUM = B.RTC_NUM))" +
								 "WHERE A.RTC_NUM = :RTC_NUM");
			ns.setString("RTC_NUM", strRTCNum);
			ResultSet rs = ns.executeQuery();
			rs.next();

			boolean bPRCAutoCHK = BoolStr.getBoolean(rs.getString("PRC_AUTO_CHK"));
			String strProgress = rs.getString("PROGRESS");
			BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
			String strPrcNum = rs.getString("PRC_NUM");
			BigDecimal bdVenderID = rs.getBigDecimal("VENDER_ID");
			boolean bISSRITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean bISPRITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));

			rs.close();

			Object[] o = new Object[] {
					bdUnitId, strPrcNum};

			// At "RK" the contract is either checked at once when PRC_AUTO_CHK is set, or a
			// PURCHASE_RETURN_CONTRACT_VENDER_CHECKED message is broadcast for a manual check. At
			// "CK", for a contract with neither IS_SR_ITMD nor IS_PR_ITMD set, a delivery task is
			// registered. Any other progress leaves everything unchanged and still returns true.
			if (strProgress.equals("RK")) {
				if (bPRCAutoCHK) {
					// The check goes through the home from WaiterFactory rather than this.check,
					// with a null result holder so that no record sets are read back. Its failure
					// message is rethrown so that this method's catch rolls back too.
					PurchaseReturnContractHome prch =
							WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
					if (!prch.check(o, null, oMessageHolder)) {
						throw new Exception(oMessageHolder.value);
					}
				}
				else {
					SysMessageHome smh = WaiterFactory.getWaiter(SysMessageHome.class);
					// The broadcast goes from the PRC's unit to the vender. It carries the PRC
					// number as its argument and a key string that names the document, for example
					// "UNIT_ID=3;PRC_NUM=P0001".
					smh.broadcast("PURCHASE_RETURN_CONTRACT_VENDER_CHECKED",
												bdUnitId, bdVenderID,
												new Object[] {
												strPrcNum},
												"UNIT_ID=" + bdUnitId + ";" +
												"PRC_NUM=" + strPrcNum);
				}
			}
			else if (!bISSRITMD && !bISPRITMD && strProgress.equals("CK")) {
				// Passing null as autoExec makes registerDeliveryTask leave AUTO_EXEC out of the
				// task attributes.
				registerDeliveryTask(o, null);
			}

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, oMessageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Links this PRC, given by key, to the contract whose RTC number is oInnerId. Its own RTC gets
	 * ST_RTC_NUM, ST_UNIT_ID and ST_WAREH_ID filled in, PRC.SR_FWDD becomes "T" and the PRC's
	 * delivery task is removed. generateSrc calls it after creating the forwarded sales return
	 * contract.
	 */
	public boolean attach(Object oKey, Object oInnerId,
												VariantHolder<String> oMessageHolder) {
		try {
			BigDecimal bdPRCUnitId = (BigDecimal) ( (Object[]) oKey)[0];
			String strPRCNum = (String) ( (Object[]) oKey)[1];
			String strRTCNum = (String) oInnerId;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Reads the RTC number of this PRC first. The update further down targets that row,
			// not the row named by oInnerId.
			ns.prepare("SELECT RTC_NUM " +
								 "FROM PRC " +
								 "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");

			ns.setBigDecimal("UNIT_ID", bdPRCUnitId);
			ns.setString("PRC_NUM", strPRCNum);

			ResultSet rsPRC_RTC_NUM = ns.executeQuery();
			rsPRC_RTC_NUM.next();
			String strPRC_RTC_NUM = rsPRC_RTC_NUM.getString("RTC_NUM");
			rsPRC_RTC_NUM.close();

			// The vendee and vendee warehouse of the other RTC become ST_UNIT_ID and ST_WAREH_ID
			// of this one.
			ns.prepare("SELECT VENDEE_ID, VDE_WAREH_ID FROM RTC WHERE RTC_NUM = :RTC_NUM");
			ns.setString("RTC_NUM", strRTCNum);

			ResultSet rsRTC = ns.executeQuery();
			rsRTC.next();
			BigDecimal bdVendeeID = rsRTC.getBigDecimal("VENDEE_ID");
			BigDecimal bdVdeWarehID = rsRTC.getBigDecimal("VDE_WAREH_ID");
			rsRTC.close();

			// ST_RTC_NUM receives oInnerId, while the WHERE clause selects this PRC's own RTC
			// through strPRC_RTC_NUM.
			ns.prepare("UPDATE RTC SET ST_RTC_NUM = :ST_RTC_NUM, ST_UNIT_ID = :ST_UNIT_ID, ST_WAREH_ID = :ST_WAREH_ID WHERE RTC_NUM = :RTC_NUM");
			ns.setString("ST_RTC_NUM", strRTCNum);
			ns.setBigDecimal("ST_UNIT_ID", bdVendeeID);
			ns.setBigDecimal("ST_WAREH_ID", bdVdeWarehID);
			ns.setString("RTC_NUM", strPRC_RTC_NUM);

			ns.executeUpdate();
			ns.close();

			// SR_FWDD "T" records on the PRC row that the contract has been forwarded; detach sets
			// it back to "F" in most cases.
			ns.prepare(
					"UPDATE PRC SET SR_FWDD = :SR_FWDD " +
					"WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");

			ns.setBigDecimal("UNIT_ID", bdPRCUnitId);
			ns.setString("PRC_NUM", strPRCNum);
			ns.setString("SR_FWDD", "T");

			ns.executeUpdate();
			ns.close();

			// deregisterDeliveryTask finds the delivering unit from the owner of the vendee
			// warehouse and asks GoodsDeliveryTaskHome to drop the PRC's task.
			deregisterDeliveryTask(oKey);

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, oMessageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Undoes attach for the PRC given by key. It clears ST_RTC_NUM on its RTC and resets SR_FWDD
	 * unless the RTC's SRC_DOC_TYPE is "SRC". When the RTC is effective it registers a new
	 * delivery task with AUTO_EXEC "F".
	 */
	public boolean detach(Object oKey,
												VariantHolder<String> oMessageHolder) {

		try {
			BigDecimal bdUnitId = (BigDecimal) ( (Object[]) oKey)[0];
			String strPRCNum = (String) ( (Object[]) oKey)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// EFFECTIVE and SRC_DOC_TYPE of the RTC are read together with its number, since both
			// decide the follow-up steps below.
			ns.prepare(
					"SELECT A.RTC_NUM, B.EFFECTIVE, B.SRC_DOC_TYPE " +
					"FROM PRC A " +
					"INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) " +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");

			ns.setBigDecimal("UNIT_ID", bdUnitId);
			ns.setString("PRC_NUM", strPRCNum);

			ResultSet rsPRC_RTC_NUM = ns.executeQuery();
			rsPRC_RTC_NUM.next();
			String strPRCRTCNum = rsPRC_RTC_NUM.getString("RTC_NUM");
			Boolean bEffective = BoolStr.getBoolean(rsPRC_RTC_NUM.getString(
					"EFFECTIVE"));
			String strSrcDocType = rsPRC_RTC_NUM.getString("SRC_DOC_TYPE");
			rsPRC_RTC_NUM.close();

			// Only ST_RTC_NUM is set to null here; ST_UNIT_ID and ST_WAREH_ID written by attach
			// stay as they are.
			ns.prepare("UPDATE RTC SET ST_RTC_NUM = NULL WHERE RTC_NUM = :RTC_NUM");
			ns.setString("RTC_NUM", strPRCRTCNum);

			ns.executeUpdate();
			ns.close();

			// A null SRC_DOC_TYPE counts as "not SRC", so SR_FWDD goes back to "F" for such
			// contracts as well.
			if (strSrcDocType == null || !strSrcDocType.equals("SRC")) {
				ns.prepare(
						//Mark SR_FWDD = FALSE
						"UPDATE PRC SET SR_FWDD = :SR_FWDD " +
						"WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");
				ns.setBigDecimal("UNIT_ID", bdUnitId);
				ns.setString("PRC_NUM", strPRCNum);
				ns.setString("SR_FWDD", "F");

				ns.executeUpdate();
				ns.close();
			}

			// bEffective is a Boolean unboxed here. Only effective contracts get a delivery task
			// again.
			if (bEffective) {
				registerDeliveryTask(oKey, Boolean.valueOf(false));
			}

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, oMessageHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Called with an RTC number when the vender side has unchecked the linked sales return
	 * contract. It is the counterpart of venderChecked.
	 */
	public boolean venderUnchecked(Object oKey, VariantHolder<String> oMessageHolder) {

		try {
			String strRTCNum = (String) oKey;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare("SELECT  B.UNIT_ID, B.PRC_NUM, A.PRC_AUTO_CHK, A.PROGRESS, A.MULTI_IMPL, A.IS_SR_ITMD, A.IS_PR_ITMD " +
								 "FROM (RTC A INNER JOIN PRC B ON (A.RTC_NUM = B.RTC_NUM))" +
								 "WHERE A.RTC_NUM = :RTC_NUM");
			ns.setString("RTC_NUM", strRTCNum);
			ResultSet rs = ns.executeQuery();
			rs.next();

			boolean bPRCAutoCHK = BoolStr.getBoolean(rs.getString("PRC_AUTO_CHK"));
			String strProgress = rs.getString("PROGRESS");
			BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
			String strPrcNum = rs.getString("PRC_NUM");
			boolean bISSRITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean bISPRITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			rs.close();

			Object[] o = new Object[] {
					bdUnitId, strPrcNum};

			// With PRC_AUTO_CHK set and progress "EK", the contract is unchecked through the home,
			// which moves it back to "CN". In every other case a contract with neither
			// intermediate flag only loses its delivery task, whatever its progress.
			if (bPRCAutoCHK && strProgress.equals("EK")) {
				PurchaseReturnContractHome prch =
						WaiterFactory.getWaiter(PurchaseReturnContractHome.class);

				if (!prch.uncheck(o, null, oMessageHolder)) {
					throw new Exception(oMessageHolder.value);
				}

			}
			else if (!bISSRITMD && !bISPRITMD) {
				deregisterDeliveryTask(o);
			}

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, oMessageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Accepts the vender's receipt notice without any change and returns true.
	 */
	public boolean venderReceived(Object oKey, Object oInnerId,
																VariantHolder<String> oMessageHolder) {
		return true;
	}

	/**
	 * Accepts the vender's reversed-receipt notice without any change and returns true.
	 */
	public boolean venderReverseReceived(Object oKey, Object oInnerId,
																			 VariantHolder<String> oMessageHolder) {
		return true;
	}

	/**
	 * Called with an RTC number when the vender side closes the linked sales return contract. For
	 * a contract with neither intermediate flag, completeReturnContract releases what the open
	 * remainder still holds. Intermediate contracts are left unchanged.
	 */
	public boolean venderClosed(Object oKey, VariantHolder<String> oMessageHolder) {
		try {
			String strRTCNum = (String) oKey;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare("SELECT A.UNIT_ID, A.PRC_NUM, B.IS_SR_ITMD, B.IS_PR_ITMD  " +
								 "FROM PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) " +
								 "WHERE A.RTC_NUM = :RTC_NUM");
			ns.setString("RTC_NUM", strRTCNum);
			ResultSet rs = ns.executeQuery();
			rs.next();

			BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
			String strPRCNum = rs.getString("PRC_NUM");
			boolean bISSRITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean bISPRITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			rs.close();

			Object[] o = new Object[] {
					bdUnitId, strPRCNum};

				// completeReturnContract reports through oMessageHolder; its text is rethrown so
				// this catch formats it again and marks the rollback.
				if (!bISSRITMD && !bISPRITMD) {
					if (!completeReturnContract(o, oMessageHolder)) {
						throw new Exception(oMessageHolder.value);
					}
				}

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, oMessageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Called with an RTC number when the vender side reopens the linked sales return contract. For
	 * a contract with neither intermediate flag, settleReturnContract registers the undelivered
	 * remainder again.
	 */
	public boolean venderReused(Object oKey, VariantHolder<String> oMessageHolder) {
		try {
			String strRTCNum = (String) oKey;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare("SELECT A.UNIT_ID, A.PRC_NUM, B.IS_SR_ITMD, B.IS_PR_ITMD " +
								 "FROM PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) " +
								 "WHERE A.RTC_NUM = :RTC_NUM");
			ns.setString("RTC_NUM", strRTCNum);
			ResultSet rs = ns.executeQuery();
			rs.next();

			BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
			String strPRCNum = rs.getString("PRC_NUM");
			boolean bISSRITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean bISPRITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			rs.close();

			Object[] o = new Object[] {
					bdUnitId, strPRCNum};

			if (!bISSRITMD && !bISPRITMD) {
				if (!settleReturnContract(o, oMessageHolder)) {
					throw new Exception(oMessageHolder.value);
				}
			}

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, oMessageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Called with an RTC number when the vender side abolishes the linked sales return contract.
	 * For a contract with neither intermediate flag, undoReturnContract releases everything
	 * registered at check time.
	 */
	public boolean venderAbolished(Object oKey, VariantHolder<String> oMessageHolder) {
		try {
			String strRTCNum = (String) oKey;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare("SELECT A.UNIT_ID, A.PRC_NUM, B.IS_SR_ITMD, B.IS_PR_ITMD " +
								 "FROM PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) " +
								 "WHERE A.RTC_NUM = :RTC_NUM");
			ns.setString("RTC_NUM", strRTCNum);
			ResultSet rs = ns.executeQuery();
			rs.next();

			BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
			String strPRCNum = rs.getString("PRC_NUM");
			boolean bISSRITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean bISPRITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			rs.close();

			Object[] o = new Object[] {
					bdUnitId, strPRCNum};

			if (!bISSRITMD && !bISPRITMD) {
				if (!undoReturnContract(o, oMessageHolder)) {
					throw new Exception(oMessageHolder.value);
				}
			}

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, oMessageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Suspends the PRC given by key and its delivery task. It sets PRC.SUSPENDED to "T", checks
	 * the user's privilege for PURCHASE_RETURN_CONTRACT_SUSPEND, requires a suitable RTC state,
	 * suspends the task and writes an audit entry. Every step after the first update relies on the
	 * catch to roll that update back on failure.
	 */
	public boolean suspend(Object key,
			VariantHolder<Object> data, VariantHolder<String> errorCode)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The SUSPENDED = "F" condition makes this update both a state test and a row lock.
			// Zero rows means the PRC is missing or already suspended, and
			// MSG_DOC_CAN_NOT_BE_SUSPENDED is thrown.
			statement
					.prepare("UPDATE PRC SET SUSPENDED = :NEW_SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);
			statement.setString("SUSPENDED", "F");
			statement.setString("NEW_SUSPENDED", "T");

			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						new Object[] {
								DataModel.getDefault().getCaption("PRC"),
								prcNum }));

			// DELIV_UNIT_ID is the owner of the vendee warehouse found through WAREH. It is null
			// when the RTC has no warehouse or no WAREH row matches.
			statement
					.prepare("SELECT B.RTC_NUM, B.VDE_WAREH_ID, B.SRC_GEN, B.VENDER_ID, C.OWNER_ID AS DELIV_UNIT_ID FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
							+ "LEFT OUTER JOIN WAREH C ON (B.VDE_WAREH_ID = C.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			String rtcNum = rs.getString("RTC_NUM");
			BigDecimal warehId = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal delivUnitId = rs
					.getBigDecimal("DELIV_UNIT_ID");

			// Without a warehouse owner the task is addressed to the PRC's own unit, which is the
			// same rule registerDeliveryTask uses to create it.
			if (delivUnitId == null)
				delivUnitId = unitId;

			rs.close();

			// The privilege check runs after the SUSPENDED update; a refusal throws and the
			// rollback mark undoes that update.
			String privilegeField = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			// In the combined cases the tests are written as !(a && b) and !(a || b), which give
			// the same result as the !a || !b and !a && !b forms used in check and confirm.
			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_SUSPEND", venderId,
								errorCode))
					throw new Exception(errorCode.value);
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_SUSPEND", warehId,
								errorCode))
					throw new Exception(errorCode.value);
			} else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_SUSPEND", venderId,
								errorCode) && userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_SUSPEND", warehId,
								errorCode)))
					throw new Exception(errorCode.value);
			} else {
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_SUSPEND", venderId,
								errorCode) || userPa
						.validate(null,
								"PURCHASE_RETURN_CONTRACT_SUSPEND", warehId,
										errorCode)))
					throw new Exception(errorCode.value);
			}

			// A no-op update on the RTC that matches only a contract that is not cancelled and is
			// not at "RD" with VDR_INVD "T" nor at "DD" with VDR_INVD "F". For example VDR_INVD
			// "T" at "CK" matches, while VDR_INVD "F" at "DD" gives zero rows and the suspension
			// is refused.
			statement
					.prepare("UPDATE RTC SET PROGRESS = PROGRESS "
							+ "WHERE RTC_NUM = :RTC_NUM AND CANCELLED = :CANCELLED " +
							" AND ((VDR_INVD = :VDR_INVD1 AND PROGRESS <> :PROG1)" +
							" OR (VDR_INVD = :VDR_INVD2 AND PROGRESS <> :PROG2))");
			statement.setString("RTC_NUM", rtcNum);
			statement.setString("CANCELLED", "F");
			statement.setString("VDR_INVD1", "T");
			statement.setString("PROG1", "RD");
			statement.setString("VDR_INVD2", "F");
			statement.setString("PROG2", "DD");

			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						new Object[] {
								DataModel.getDefault().getCaption("PRC"),
								prcNum }));

			statement.close();

			//挂起任务
			GoodsDeliveryTaskHome deliveryTaskHome = WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			// The task is named by the delivering unit, the document type "PRC" and the PRC key;
			// the fifth argument is passed as null.
			if (!deliveryTaskHome.suspend(delivUnitId, "PRC", unitId, prcNum, null,
					errorCode))
				throw new Exception(errorCode.value);

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), prcNum };

			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);

			// The audit entry records the owner code from the session and the PRC number.
			sysAuditHome.audit(null, "PURCHASE_RETURN_CONTRACT_SUSPEND", args);

			// With a null data holder only success is reported. Otherwise the document is read
			// again through the home's get, so the caller receives the stored state, including the
			// new SUSPENDED flag.
			return data == null ? true
					: WaiterFactory
							.getWaiter(PurchaseReturnContractHome.class)
							.get(key, data, errorCode);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Lifts a suspension: PRC.SUSPENDED goes from "T" to "F", the PURCHASE_RETURN_CONTRACT_RESUME
	 * privilege is checked, the delivery task is resumed and an audit entry is written.
	 */
	public boolean resume(Object key, VariantHolder<Object> data,
			VariantHolder<String> errorCode) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Matches only a suspended PRC; zero rows means it is missing or not suspended, and
			// MSG_DOC_CAN_NOT_BE_RESUMED is thrown.
			statement
					.prepare("UPDATE PRC SET SUSPENDED = :NEW_SUSPENDED "
							+ " WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM "
							+ "AND SUSPENDED = :SUSPENDED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);
			statement.setString("SUSPENDED", "T");
			statement.setString("NEW_SUSPENDED", "F");

			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						new Object[] {
								DataModel.getDefault().getCaption("PRC"),
								prcNum }));

			statement
					.prepare("SELECT B.RTC_NUM, B.VDE_WAREH_ID, B.SRC_GEN, B.VENDER_ID, C.OWNER_ID AS DELIV_UNIT_ID "
							+ "FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
							+ "LEFT OUTER JOIN WAREH C ON (B.VDE_WAREH_ID = C.WAREH_ID))" +
									" WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehId = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal delivUnitId = rs
					.getBigDecimal("DELIV_UNIT_ID");

			if (delivUnitId == null)
				delivUnitId = unitId;

			rs.close();

			// Unlike suspend, resume puts no condition on the RTC's progress; only the PRC flag
			// and the privilege decide.
			statement.close();
			String privilegeField = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_RESUME", venderId,
								errorCode))
					throw new Exception(errorCode.value);
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_RESUME", warehId,
								errorCode))
					throw new Exception(errorCode.value);
			} else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_RESUME", venderId,
								errorCode) && userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_RESUME", warehId,
								errorCode)))
					throw new Exception(errorCode.value);
			} else {
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_RESUME", venderId,
								errorCode) || userPa
						.validate(null,
								"PURCHASE_RETURN_CONTRACT_RESUME", warehId,
										errorCode)))
					throw new Exception(errorCode.value);
			}

			//恢复任务
			GoodsDeliveryTaskHome deliveryTaskHome = WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			// The resume call names the task the same way as the suspend call but takes no extra
			// null argument.
			if (!deliveryTaskHome.resume(delivUnitId, "PRC", unitId, prcNum,
					errorCode))
				throw new Exception(errorCode.value);

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), prcNum };

			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);

			sysAuditHome.audit(null, "PURCHASE_RETURN_CONTRACT_RESUME", args);

			return data == null ? true
					: WaiterFactory
							.getWaiter(PurchaseReturnContractHome.class)
							.get(key, data, errorCode);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Cancels a contract for good. The PRC must not be suspended, the user needs
	 * PURCHASE_RETURN_CONTRACT_ABOLISH, and the RTC is marked CANCELLED "T" and EFFECTIVE "F".
	 * Everything the contract registered is then released, the vender side is told when SRC_GEN is
	 * set, and a wedge and an audit entry follow.
	 */
	public boolean abolish(Object key, VariantHolder<Object> data,
			VariantHolder<String> errorCode) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// A no-op update that locks the PRC and requires it not to be suspended; zero rows
			// gives MSG_DOC_CAN_NOT_BE_ABOLISHED.
			statement
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = "
							+ ":SUSPENDED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);
			statement.setString("SUSPENDED", "F");

			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						new Object[] {
								DataModel.getDefault().getCaption("PRC"),
								prcNum }));

			// IS_SR_ITMD and IS_PR_ITMD mark intermediate contracts, which hold no stock, quota or
			// delivery task here, so the release step below is skipped for them.
			statement
					.prepare("SELECT B.RTC_NUM, B.VDE_WAREH_ID, B.SRC_GEN, B.VENDER_ID, B.IS_SR_ITMD, B.IS_PR_ITMD FROM " +
							"(PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			String rtcNum = rs.getString("RTC_NUM");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			boolean srcGen = BoolStr.getBoolean(rs.getString("SRC_GEN"));
			BigDecimal warehId = rs.getBigDecimal("VDE_WAREH_ID");
			boolean sr_itmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean pr_itmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));

			rs.close();

			String privilegeField = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_ABOLISH", venderId,
								errorCode))
					throw new Exception(errorCode.value);
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_ABOLISH", warehId,
								errorCode))
					throw new Exception(errorCode.value);
			} else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_ABOLISH", venderId,
								errorCode) && userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_ABOLISH", warehId,
								errorCode)))
					throw new Exception(errorCode.value);
			} else {
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_ABOLISH", venderId,
								errorCode) || userPa
						.validate(null,
								"PURCHASE_RETURN_CONTRACT_ABOLISH", warehId,
										errorCode)))
					throw new Exception(errorCode.value);
			}

			// Cancels only when PROGRESS is one of PG, CN, CK, EK or RK, the RTC is not cancelled,
			// no delivery or receive task is open, and no detail line has a non-zero delivered or
			// received quantity, null counting as 0. For example a "CK" contract whose only line
			// has DELIV_QTY 0 and RCV_QTY null qualifies, while DELIV_QTY 2 blocks it.
			statement
					.prepare("UPDATE RTC SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
							+ "WHERE RTC_NUM = :RTC_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5) "
							+ "AND CANCELLED = :CANCELLED " +
									"AND TASKS_IN_DELIV = 0 AND TASKS_IN_RCV = 0 AND NOT EXISTS (SELECT 1 FROM RTC_DTL " +
									"WHERE RTC_DTL.RTC_NUM = RTC.RTC_NUM AND ($IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> 0 " +
									"OR $IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0))");
			statement.setString("RTC_NUM", rtcNum);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("PROG_3", "CK");
			statement.setString("PROG_4", "EK");
			statement.setString("PROG_5", "RK");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_CANCELLED", "T");
			statement.setString("NEW_EFFECTIVE", "F");

			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						new Object[] {
								DataModel.getDefault().getCaption("PRC"),
								prcNum }));

			// For non-intermediate contracts undoReturnContract releases the quota freeze, pending
			// stock, demand, boxes, money booking, delivery task and any forwarded sales contract.
			// Its message is rethrown on failure.
			if (!sr_itmd && !pr_itmd && !undoReturnContract(key, errorCode))
				throw new Exception(errorCode.value);

			if (srcGen) {
				// The passkey state is saved before granting, so the finally block revokes the
				// passkey only when the caller did not already hold it.
				boolean ownsPasskey = userPa.hasPasskey();

				// Notify the vender's side while temporarily acting as the vender
				try {
					userPa.grantPasskey();

					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", venderId);

					if (!WaiterFactory
							.getWaiter(SalesReturnContractHome.class)
							.vendeeAbolished(rtcNum, errorCode))
						throw new Exception(errorCode.value);
				} finally {
					if (!ownsPasskey)
						userPa.revokePasskey();

					// OWNER_ID is set back to unitId from the key rather than to the value the
					// session held before the call.
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", unitId);
				}
			}

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), prcNum };

			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);

			sysAuditHome.audit(null, "PURCHASE_RETURN_CONTRACT_ABOLISH", args);

			// The wedge named after this method runs with the key once all database changes are
			// made, before the optional re-read.
			WedgeManager.run(PurchaseReturnContractWaiter.class.getName()
					+ ".abolish", key);

			return data == null ? true
					: WaiterFactory
							.getWaiter(PurchaseReturnContractHome.class)
							.get(key, data, errorCode);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);

			TxUnit.setRollback();

			return false;
		}
	}

	// Handles the delivery of a purchase return contract: resolves delivery
	// lines, updates quotas, stock, demands, boxes and accounts, and closes the
	// contract when all deliveries are done.
	public boolean deliver(Object key, Object values,
			VariantHolder<String> error) {
		try {
			boolean accEnabled;
			boolean bXIEnabled;
			String rtcNum;
			boolean allDelivered;
			boolean closed;
			boolean multiImpl;
			boolean prItmd;
			boolean splEnabled;
			boolean cMS;
			boolean rtnaInvd;
			String sSP;
			boolean srcGen;
			boolean srItmd;
			BigDecimal fnlVal;
			BigDecimal oldDelivVal;
			BigDecimal tranUnitId;
			BigDecimal vDRFSCALUnitID;
			BigDecimal vDRID;
			BigDecimal vDEWarehID;
			BigDecimal vDEID;
			BigDecimal vDEFSCALUnitID;
			// The session's OWNER_ID is saved here so it can be put back after the nested deliver
			// call on the intermediate contract near the end.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Locks the document row; fails if it is suspended
			statement
					.prepare(
							"UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);
			statement.setString("SUSPENDED", "F");
			if (statement.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			// OLD_DELIV_VAL is TTL_DELIV_VAL before this delivery, null read as 0. The quota and
			// booking steps below use it as the base for the value just delivered. The repeated
			// SUSPENDED condition makes a missing row throw MSG_DOC_CAN_NOT_STOP_DELIVER.
			statement
					.prepare(
							"SELECT A.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, B.MULTI_IMPL, B.SPL_ENABLED, B.IS_CMS, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.RTC_TYPE, B.PSC_NUM, B.BXI_ENABLED, B.SRC_GEN, B.RTNA_INVD, B.ACC_ENABLED, B.TRAN_UNIT_ID, B.ACC_VAL, B.RTN_ACC_SITE, B.TTL_VAL, $IIF$(B.TTL_DELIV_VAL IS NULL, 0, TTL_DELIV_VAL) AS OLD_DELIV_VAL, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM AND A.SUSPENDED = :SUSPENDED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);
			statement.setString("SUSPENDED", "F");
			ResultSet r = statement.executeQuery();
			if (!r.next())
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			rtcNum = r.getString("RTC_NUM");
			String rTCType = r.getString("RTC_TYPE");
			String pSCNum = r.getString("PSC_NUM");
			bXIEnabled = BoolStr.getBoolean(r.getString("BXI_ENABLED"));
			srcGen = BoolStr.getBoolean(r.getString("SRC_GEN"));
			multiImpl = BoolStr.getBoolean(r.getString("MULTI_IMPL"));
			vDEWarehID = r.getBigDecimal("VDE_WAREH_ID");
			vDRID = r.getBigDecimal("VENDER_ID");
			vDEID = r.getBigDecimal("VENDEE_ID");
			vDRFSCALUnitID = r.getBigDecimal("VDR_FSCL_UNIT_ID");
			vDEFSCALUnitID = r.getBigDecimal("VDE_FSCL_UNIT_ID");
			tranUnitId = r.getBigDecimal("TRAN_UNIT_ID");
			oldDelivVal = r.getBigDecimal("OLD_DELIV_VAL");
			accEnabled = BoolStr.getBoolean(r.getString("ACC_ENABLED"));
			fnlVal = r.getBigDecimal("ACC_VAL");
			String rTNAccSite = r.getString("RTN_ACC_SITE");
			BigDecimal rTNBAL = r.getBigDecimal("TTL_VAL");
			rtnaInvd = BoolStr.getBoolean(r.getString("RTNA_INVD"));
			splEnabled = BoolStr.getBoolean(r.getString("SPL_ENABLED"));
			cMS = BoolStr.getBoolean(r.getString("IS_CMS"));
			// sSP is passed to PurchasePriceHome.get as the price kind: "CM" when IS_CMS is set,
			// otherwise "SP".
			sSP = cMS ? "CM" : "SP";
			srItmd = BoolStr.getBoolean(r.getString("IS_SR_ITMD"));
			prItmd = BoolStr.getBoolean(r.getString("IS_PR_ITMD"));
			String iTMDRTCNum = r.getString("ITMD_RTC_NUM");
			String eXECRTCNum = r.getString("EXEC_RTC_NUM");
			r.close();
			// Closes one delivery task by decrementing TASKS_IN_DELIV. A multi-implementation
			// contract, or one with EXEC_RTC_NUM, must be at "CK" and stays there; any other
			// contract must be at "DG" and moves to "DD". Zero rows means the state does not fit,
			// and MSG_DOC_CAN_NOT_DELIVER is thrown.
			statement
					.prepare(
							"UPDATE RTC SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV - 1 WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED  ");
			statement.setString("RTC_NUM", rtcNum);
			if (multiImpl || eXECRTCNum != null) {
				statement.setString("NEW_PROGRESS", "CK");
				statement.setString("PROGRESS", "CK");
			} else {
				statement.setString("NEW_PROGRESS", "DD");
				statement.setString("PROGRESS", "DG");
			}
			statement.setString("CANCELLED", "F");
			if (statement.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			// values must be a RecordSet array whose slot 0 holds the delivered detail lines, slot
			// 1 the delivered box lines and slot 2 the box codes. The same array is passed on to
			// the purchase contract, the sales return contract and the intermediate contract.
			RecordSet dtls = ((RecordSet[]) values)[0];
			RecordSet bxis = ((RecordSet[]) values)[1];
			RecordSet boxs = ((RecordSet[]) values)[2];
			// The helper writes into RTC_DTL under this RTC_NUM. initValues and map are filled
			// further down and read through the helper's fields, which refer to these same map
			// objects.
			ResolveHelper resolveHelper = new ResolveHelper();
			HashMap<String, String> map = new HashMap<String, String>();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "RTC_DTL";
			HashMap<String, String> foreignKeyValues = new HashMap<String, String>();
			foreignKeyValues.put("RTC_NUM", rtcNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			HashMap<String, Object> initValues = new HashMap<String, Object>();
			// Listener for fillIn that prices detail records for which beforeInsert is called. It
			// captures splEnabled, prcNum, vDEID, vDRID, sSP and rTCType from this method, and
			// writes into the same initValues map the helper holds.
			class DetailAdapter extends ResolveAdapter {
				PurchasePriceHome purchasePriceHome;
				BigDecimal prodClsId = null;
				VariantHolder<String> errorHolder;
				/**
				 * The statement, its prepared product-class query and priceValue live as long as
				 * the adapter, so the query is prepared once and the last looked-up price is kept
				 * between records.
				 */
				NamedStatement statement = new NamedStatement(TxUnit.getConnection());
				ResultSet resultSet;
				PriceValue priceValue;

				public DetailAdapter() throws Exception {
					purchasePriceHome = WaiterFactory
							.getWaiter(PurchasePriceHome.class);
					errorHolder = new VariantHolder<String>();
					statement
							.prepare("SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");
					priceValue = new PriceValue();
				}

				/**
				 * Throws when SPL_ENABLED is not set on the contract. Otherwise it reads the
				 * record's product class and stores that class's purchase price, discount, final
				 * price and tax rate in initValues, with QTY, VAL and TAX set to zero.
				 */
				@Override
				public boolean beforeInsert(Record detail) throws DataException {
					try {
						if (!splEnabled)
							throw new IllogicException(MessageFormat.format(resourceBundle
									.getString("MSG_DOC_IS_NOT_SPL_ENABLED"), DataModel
									.getDefault().getCaption("PRC"), prcNum));
						VariantHolder<Object> priceValueHolder = new VariantHolder<Object>();
						priceValueHolder.value = new PriceValue();
						statement.setBigDecimal("PROD_ID", detail.getField("PROD_ID")
								.getNumber());
						resultSet = statement.executeQuery();
						resultSet.next();
						prodClsId = resultSet.getBigDecimal("PROD_CLS_ID");
						resultSet.close();
						// Prices are looked up again only when the product class changes
						if (priceValue == null || !prodClsId.equals(priceValue.prodClsId)) {
							// With detail records of product classes 7, 7 and 9 in that order,
							// PurchasePriceHome.get is called for the first and the third only;
							// the second reuses the cached priceValue.
							if (!purchasePriceHome.get(vDEID, vDRID, sSP, rTCType, prodClsId,
									(VariantHolder) priceValueHolder, errorHolder))
								throw new Exception(errorHolder.value);
							priceValue = (PriceValue) priceValueHolder.value;
						}
						initValues.put("UNIT_PRICE", priceValue.unitPrice);
						initValues.put("DISC_RATE", priceValue.discountRate);
						initValues.put("FNL_PRICE", priceValue.finalPrice);
						initValues.put("VAL", BigDecimal.ZERO);
						initValues.put("QTY", BigDecimal.ZERO);
						initValues.put("TAX_RATE", priceValue.taxRate);
						initValues.put("TAX", BigDecimal.ZERO);
						return false;
					} catch (Exception ex) {
						throw new DataException(ex.getMessage());
					}
				}
			}

			resolveHelper.listener = new DetailAdapter();
			resolveHelper.initValues = initValues;
			resolveHelper.map = map;
			// Each entry pairs an RTC_DTL delivery column with a field of the delivered records,
			// so the records' QTY, VAL, TAX and MKV go to DELIV_QTY, DELIV_VAL, DELIV_TAX and
			// DELIV_MKV.
			map.put("DELIV_QTY", "QTY");
			map.put("DELIV_VAL", "VAL");
			map.put("DELIV_TAX", "TAX");
			map.put("DELIV_MKV", "MKV");
			resolveHelper.fillIn(dtls, new String[] { "QTY", "VAL", "TAX", "MKV" },
					null);
			// The map is cleared before aggregating. The sums of the DELIV_* columns over this
			// RTC's lines are then written to the matching TTL_DELIV_* columns of the RTC row.
			map.clear();
			resolveHelper.aggregate(new ResolveHelper.Aggregate[] {
					new ResolveHelper.Aggregate(0, "DELIV_QTY", "TTL_DELIV_QTY"),
					new ResolveHelper.Aggregate(0, "DELIV_VAL", "TTL_DELIV_VAL"),
					new ResolveHelper.Aggregate(0, "DELIV_TAX", "TTL_DELIV_TAX"),
					new ResolveHelper.Aggregate(0, "DELIV_MKV", "TTL_DELIV_MKV") },
					"RTC");
			// Box lines are handled only when BXI_ENABLED is set: record field QTY fills DELIV_BOX
			// and the sum goes to TTL_DELIV_BOX.
			if (bXIEnabled) {
				resolveHelper.table = "RTC_BXI";
				map.put("DELIV_BOX", "QTY");
				resolveHelper.fillIn(bxis, new String[] { "QTY" }, null);
				map.clear();
				resolveHelper.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
						0, "DELIV_BOX", "TTL_DELIV_BOX") }, "RTC");
			}
			// A line is over-delivered when DELIV_QTY - QTY > QTY * EXBL_RATE, and lines with QTY
			// 0 are not tested. For example with QTY 10 and EXBL_RATE 0.1, DELIV_QTY 11 passes
			// because 1 > 1 is false, while 12 fails because 2 > 1.
			statement
					.prepare("SELECT C.PROD_ID, C.PROD_CODE FROM ((RTC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM))INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))WHERE A.RTC_NUM = :RTC_NUM AND B.QTY <> 0 AND (B.DELIV_QTY - B.QTY > B.QTY * A.EXBL_RATE) ");
			statement.setString("RTC_NUM", rtcNum);
			ResultSet resultSet = statement.executeQuery();
			ArrayList<String> prodCode = new ArrayList<String>();
			while (resultSet.next()) {
				String pc = resultSet.getString("PROD_CODE");
				// Only products that appear in this call's delivered records are reported;
				// dtls.locate finds the product by PROD_ID and returns a negative index when it is
				// absent.
				int i = dtls.locate(0, "PROD_ID", resultSet.getBigDecimal("PROD_ID"),
						0);
				if (i >= 0)
					prodCode.add(pc);
			}
			resultSet.close();
			// Product codes are sorted and listed ten per line: a line separator comes before
			// codes 0, 10, 20 and so on, and ", " before the rest. For example 12 codes give a
			// line of ten and a line of two. The bundle text receives the PRC caption as {0} and
			// the PRC number as {1}.
			if (prodCode != null && prodCode.size() > 0) {
				StringBuffer strBuff = new StringBuffer(
						resourceBundle.getString("MSG_DELIV_QTY_EXCEEDS_LIMIT"));
				String[] prodCodes = prodCode.toArray(new String[] {});
				Arrays.sort(prodCodes);
				for (int i = 0; i < prodCodes.length; i++) {
					if (i % 10 == 0)
						strBuff.append(System.getProperty("line.separator"));
					if (i % 10 != 0)
						strBuff.append(", ");
					strBuff.append(prodCodes[i]);
				}
				throw new IllogicException(MessageFormat.format(strBuff.toString(),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			}
			PurchaseContractHome purchaseContractHome = WaiterFactory
					.getWaiter(PurchaseContractHome.class);
			// When the RTC names a purchase contract in PSC_NUM, that contract records the same
			// delivery values; a failure aborts the whole delivery.
			if (pSCNum != null
					&& !purchaseContractHome.returnDeliver(pSCNum, values, error))
				throw new Exception(error.value);
			// Return quota is consumed only by non-intermediate contracts with RTNA_INVD set.
			// RTN_CTRL of the vender's agreement decides between a quantity quota per product
			// class ("Q") and a value quota ("V"); other values consume nothing. getByVendee needs
			// an array of four record sets with slot 0 filled in.
			if (!srItmd && !prItmd && rtnaInvd) {
				PurchaseAgreementHome purchaseAgreementHome = WaiterFactory
						.getWaiter(PurchaseAgreementHome.class);
				VariantHolder<Object> agrmValues = new VariantHolder<Object>();
				RecordSet[] agrmSets = new RecordSet[4];
				agrmSets[0] = new RecordSet();
				agrmValues.value = agrmSets;
				if (!purchaseAgreementHome.getByVendee(vDRID, agrmValues, error))
					throw new Exception(error.value);
				RecordSet[] recordSets = (RecordSet[]) agrmValues.value;
				String rTNCtrl = recordSets[0].getRecord(0).getField("RTN_CTRL").getString();
				if (rTNCtrl.equals("Q")) {
					PurchaseRtqQuotaHome purchaseRtqQuotaHome = WaiterFactory
							.getWaiter(PurchaseRtqQuotaHome.class);
					RecordSet rtqQuotaConsumptions = new RecordSet();
					// Sums the delivered QTY per PROD_CLS_ID. A multi-implementation contract
					// lowers its frozen quota by these amounts through a negated freeze, e.g. 5
					// units of class 7 freeze -5. A single delivery releases its whole freeze. In
					// both cases the delivered amounts are then consumed.
					rtqQuotaConsumptions = RecordSetHelper.aggregateRecordSet(dtls,
							new String[] { "PROD_CLS_ID" }, new String[] { "QTY" });
					if (multiImpl) {
						RecordSet rtqQuotaConsumptions_fz = (RecordSet) rtqQuotaConsumptions
								.clone();
						for (int i = 0; i < rtqQuotaConsumptions_fz.recordCount(); i++)
							rtqQuotaConsumptions_fz.getRecord(i)
									.getField("QTY")
									.setNumber(
											rtqQuotaConsumptions_fz.getRecord(i).getField("QTY")
													.getNumber().negate());
						if (!purchaseRtqQuotaHome.freeze(vDRID, "PRC", unitId, prcNum,
								rtqQuotaConsumptions_fz, error))
							throw new Exception(error.value);
					} else if (!purchaseRtqQuotaHome.defreeze(vDRID, "PRC", unitId,
							prcNum, error))
						throw new Exception(error.value);
					if (!purchaseRtqQuotaHome.consume(vDRID, rtqQuotaConsumptions, error))
						throw new Exception(error.value);
				} else if (rTNCtrl.equals("V")) {
					PurchaseRtvQuotaHome purchaseRtvQuotaHome = WaiterFactory
							.getWaiter(PurchaseRtvQuotaHome.class);
					statement
							.prepare("SELECT TTL_DELIV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
					statement.setString("RTC_NUM", rtcNum);
					statement.executeQuery();
					r = statement.executeQuery();
					r.next();
					// The value just delivered is the new TTL_DELIV_VAL minus OLD_DELIV_VAL,
					// computed in double and scaled to 2 places with rounding mode 4, which is
					// ROUND_HALF_UP. For example 250.50 - 100.00 gives 150.50, consumed from the
					// quota; a multi-implementation contract also freezes -150.50.
					BigDecimal rtvQuotaConsumptions = new BigDecimal(r.getBigDecimal("TTL_DELIV_VAL").doubleValue() - oldDelivVal.doubleValue()).setScale(2, 4);
					r.close();
					if (multiImpl) {
						if (!purchaseRtvQuotaHome.freeze(vDRID, "PRC", unitId, prcNum, rtvQuotaConsumptions.negate(), error))
							throw new Exception(error.value);
					} else if (!purchaseRtvQuotaHome.defreeze(vDRID, "PRC", unitId, prcNum, error))
						throw new Exception(error.value);
					if (!purchaseRtvQuotaHome.consume(vDRID, rtvQuotaConsumptions, error))
						throw new Exception(error.value);
				}
			}
			AssortedStockHome assortedStockHome = WaiterFactory
					.getWaiter(AssortedStockHome.class);
			StockHome stockHome = WaiterFactory
					.getWaiter(StockHome.class);
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// The pending stock type comes from the "PRC" entry of the DOC_STOCK_TYPE_HOLDING
			// pattern table. Only "CM" is kept; any other entry, a missing entry or an empty
			// parameter gives "BK".
			String dOCSTOCKTYPEHOLDING = null;
			String s = sysParameterHome.getValue("DOC_STOCK_TYPE_HOLDING");
			if (s.length() > 0) {
				PatternedCodeTable patternedCodeTable = new PatternedCodeTable(s);
				dOCSTOCKTYPEHOLDING = patternedCodeTable
						.get(new String[] { "PRC" }, null);
			}
			if (dOCSTOCKTYPEHOLDING == null || !dOCSTOCKTYPEHOLDING.equals("CM"))
				dOCSTOCKTYPEHOLDING = "BK";
			// Stock is only touched for non-intermediate contracts. A multi-implementation
			// contract registers pending again from this delivery's records with the flag true,
			// while a single delivery deregisters all its pending stock of types "BK" and "CM".
			// The stock site is the vendee warehouse, or the vendee itself when there is none.
			if (!srItmd && !prItmd) {
				if (multiImpl) {
					if (bXIEnabled) {
						if (!assortedStockHome.registerPending(
								(vDEWarehID == null) ? vDEID : vDEWarehID,
								dOCSTOCKTYPEHOLDING, "PRC", unitId, prcNum, bxis, true, error))
							throw new Exception(error.value);
					} else if (!stockHome.registerPending(
							(vDEWarehID == null) ? vDEID : vDEWarehID, dOCSTOCKTYPEHOLDING,
							"PRC", unitId, prcNum, dtls, true, error))
						throw new Exception(error.value);
				} else if (bXIEnabled) {
					if (!assortedStockHome.deregisterPending(
							(vDEWarehID == null) ? vDEID : vDEWarehID, "BK;CM", "PRC",
							unitId, prcNum, error))
						throw new Exception(error.value);
				} else if (!stockHome.deregisterPending(
						(vDEWarehID == null) ? vDEID : vDEWarehID, "BK;CM", "PRC",
						unitId, prcNum, error))
					throw new Exception(error.value);
				// After a single delivery the difference between delivered and ordered is
				// registered as demand, only for lines where it is non-zero. For example QTY 10
				// with DELIV_QTY 8 registers -2, and an exactly delivered line is left out.
				if (!multiImpl) {
					RecordSet demands = new RecordSet();
					if (bXIEnabled) {
						statement.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX AS QTY FROM RTC_BXI WHERE RTC_NUM = :RTC_NUM AND ($IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX) <> 0");
						statement.setString("RTC_NUM", rtcNum);
						RecordSetHelper.loadFromResultSet(statement.executeQuery(), demands);
						DemandBxiHome demandBxiHome = WaiterFactory
								.getWaiter(DemandBxiHome.class);
						if (!demandBxiHome.register(unitId, "PRC", prcNum, demands, error))
							throw new Exception(error.value);
					} else {
						statement.prepare("SELECT A.PROD_ID, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY AS QTY FROM RTC_DTL A WHERE A.RTC_NUM = :RTC_NUM AND ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY) <> 0");
						statement.setString("RTC_NUM", rtcNum);
						RecordSetHelper.loadFromResultSet(statement.executeQuery(), demands);
						DemandHome demandHome = WaiterFactory
								.getWaiter(DemandHome.class);
						if (!demandHome.register(unitId, "PRC", prcNum, demands, error))
							throw new Exception(error.value);
					}
				}
				BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);
				// For multi-implementation, a box record whose BOX is 1 is unattached from the
				// document with type "CM", and any other value reattaches the box. A single
				// delivery unattaches every box of the document at once.
				if (multiImpl) {
					for (int i = 0; i < boxs.recordCount(); i++)
						if (boxs.getRecord(i).getField("BOX").getNumber()
								.compareTo(BigDecimal.ONE) == 0) {
							if (!boxHome.unattach(
									boxs.getRecord(i).getField("BOX_CODE").getString(), "PRC",
									unitId, prcNum, null, "CM", error))
								throw new Exception(error.value);
						} else if (!boxHome.reattach(
								boxs.getRecord(i).getField("BOX_CODE").getString(), "PRC", unitId,
								prcNum, null, "CM", error))
							throw new Exception(error.value);
				} else if (!boxHome.unattachByDoc("PRC", unitId, prcNum, null, "CM", error))
					throw new Exception(error.value);
			}
			// Money is booked in three cases: an intermediate contract when
			// INTERMEDIATE_PS_MONEY_CONTROLLER is "I", a non-intermediate contract with
			// ITMD_RTC_NUM when it is "E", and a non-intermediate contract without ITMD_RTC_NUM
			// whatever the parameter says.
			if (((srItmd || prItmd) && sysParameterHome.getValue(
					"INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I"))
					|| (!srItmd && !prItmd && iTMDRTCNum != null && sysParameterHome.getValue(
							"INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E"))
					|| (!srItmd && !prItmd && iTMDRTCNum == null)) {
				String tRANSITPSMONEYCONTROLMODE = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
				// The booking counterpart is TRAN_UNIT_ID when it is set and
				// TRANSIT_PS_MONEY_CONTROL_MODE is "T", otherwise the vender's fiscal unit.
				BigDecimal scalUnitId = 
								tranUnitId == null || !tRANSITPSMONEYCONTROLMODE.equals("T") ? vDRFSCALUnitID : tranUnitId;
				// Nothing is booked when either fiscal unit is missing, both are the same unit,
				// accounting is off, RTN_ACC_SITE is not "CK", or ACC_VAL is null or zero.
				if (scalUnitId != null && vDEFSCALUnitID != null
						&& scalUnitId.compareTo(vDEFSCALUnitID) != 0 && accEnabled
						&& rTNAccSite.equals("CK") && fnlVal != null
						&& fnlVal.compareTo(BigDecimal.ZERO) != 0) {
					CurrentAccountBookerHome currentAccountBookerHome = WaiterFactory
							.getWaiter(CurrentAccountBookerHome.class);
					// findCurrentAccountId returns null when the vendee fiscal unit's account book
					// is switched off, and then no booking is made.
					BigDecimal caId = findCurrentAccountId(vDEFSCALUnitID,
							scalUnitId);
					if (caId != null) {
						Date date = WaiterFactory
								.getWaiter(SysInformationHome.class).date();
						String summary = "DV";
						String note = null;
						// A multi-implementation contract books the share of ACC_VAL for this
						// delivery: (OLD_DELIV_VAL - new TTL_DELIV_VAL) * ACC_VAL / TTL_VAL at 2
						// places, half up. For example old 0, new 400, ACC_VAL 50 and TTL_VAL 1000
						// give -20.00. A zero TTL_VAL or a zero result books nothing. A single
						// delivery instead revokes the document's "DV" booking under
						// Global.GLOBAL_ID.
						if (multiImpl) {
							BigDecimal fnl = BigDecimal.ZERO;
							statement
									.prepare("SELECT TTL_DELIV_VAL  FROM RTC WHERE RTC_NUM = :RTC_NUM");
							statement.setString("RTC_NUM", rtcNum);
							statement.executeQuery();
							resultSet = statement.executeQuery();
							resultSet.next();
							BigDecimal newDelivVal = resultSet.getBigDecimal("TTL_DELIV_VAL");
							resultSet.close();
							if (newDelivVal == null) {
								newDelivVal = BigDecimal.ZERO;
							}
							if (rTNBAL.compareTo(BigDecimal.ZERO) !=0) {
								fnl = oldDelivVal.subtract(newDelivVal).multiply(fnlVal)
										.divide(rTNBAL, 2, 4);
							}
							if (fnl.compareTo(BigDecimal.ZERO) != 0
									&& !currentAccountBookerHome.accredit(vDEFSCALUnitID, caId,
											date, "PRC", unitId, prcNum, summary, note, fnl,
											BigDecimal.ZERO, "", error))
								throw new Exception(error.value);
						} else if (!currentAccountBookerHome.revoke(vDEFSCALUnitID,
								Global.GLOBAL_ID, date, "PRC", unitId, prcNum, summary, note,
								"", error))
							throw new Exception(error.value);
					}
				}
			}
			// When SRC_GEN is set, the linked sales return contract is told of the delivery while
			// acting as the vender, using the passkey and OWNER_ID switch. Otherwise the received
			// figures are copied from the delivered ones at line, box and header level.
			if (srcGen) {
				SysUserPaHome sysUserPaHome = WaiterFactory
						.getWaiter(SysUserPaHome.class);
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				try {
					sysUserPaHome.grantPasskey();
					WaiterFactory
							.getSession()
							.getContext()
							.registerTopic("OWNER_ID", vDRID);
					SalesReturnContractHome salesReturnContractHome = WaiterFactory
							.getWaiter(SalesReturnContractHome.class);
					if (!salesReturnContractHome
							.vendeeDelivered(rtcNum, values, error))
						throw new Exception(error.value);
				} finally {
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					WaiterFactory
							.getSession()
							.getContext()
							.registerTopic("OWNER_ID", unitId);
				}
			} else {
				statement
						.prepare("UPDATE RTC_DTL SET RCV_QTY = DELIV_QTY,RCV_VAL = DELIV_VAL,RCV_TAX = DELIV_TAX,RCV_MKV = DELIV_MKV WHERE RTC_NUM = :RTC_NUM");
				statement.setString("RTC_NUM", rtcNum);
				statement.executeUpdate();
				statement
						.prepare("UPDATE RTC_BXI SET RCV_BOX = DELIV_BOX WHERE RTC_NUM = :RTC_NUM");
				statement.setString("RTC_NUM", rtcNum);
				statement.executeUpdate();
				statement
						.prepare("UPDATE RTC SET TTL_RCV_QTY = TTL_DELIV_QTY,TTL_RCV_VAL = TTL_DELIV_VAL,TTL_RCV_TAX = TTL_DELIV_TAX,TTL_RCV_MKV = TTL_DELIV_MKV,TTL_RCV_BOX = TTL_DELIV_BOX WHERE RTC_NUM = :RTC_NUM");
				statement.setString("RTC_NUM", rtcNum);
				statement.executeUpdate();
			}
			// allDelivered stays true unless some line has QTY above its delivered quantity, null
			// counting as 0. For example a line with QTY 10 and DELIV_QTY 9 makes it false.
			allDelivered=true;
			statement
					.prepare("SELECT COUNT(1) AS CNT FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM AND QTY > $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY)");
			statement.setString("RTC_NUM", rtcNum);
			resultSet = statement.executeQuery();
			if(resultSet.next()) {
				allDelivered=resultSet.getInt("CNT")==0;
			}
			resultSet.close();
			closed=false;
			// Automatic closing applies only when RTC_AUTO_CLOSE_WHEN_EXPECTATION_REACHED is on,
			// SRC_GEN is not set, the contract is multi-implementation, both task counters read 0
			// and every line is delivered. The close goes through PurchaseReturnContract with a
			// TransientRecordSet array whose slot 0 is filled in.
			if (BoolStr.getBoolean(sysParameterHome.getValue("RTC_AUTO_CLOSE_WHEN_EXPECTATION_REACHED")) 
						&& !srcGen && multiImpl) {
				statement.prepare("SELECT TASKS_IN_DELIV, TASKS_IN_RCV FROM RTC WHERE RTC_NUM = :RTC_NUM");
				statement.setString("RTC_NUM", rtcNum);
				resultSet = statement.executeQuery();
				resultSet.next();
				BigDecimal tiq=resultSet.getBigDecimal("TASKS_IN_DELIV");
				BigDecimal tir=resultSet.getBigDecimal("TASKS_IN_RCV");
				resultSet.close();
				// The counters are read after this method's own decrement, so a delivery that
				// closed the last open task sees 0 here.
				if (tiq.intValue()==0 && tir.intValue()==0 && allDelivered) {
					VariantHolder<Object> trs=new VariantHolder<Object>();
					TransientRecordSet[] closeSets = new TransientRecordSet[4];
					closeSets[0]=new TransientRecordSet();
					trs.value=closeSets;
					PurchaseReturnContract purchaseReturnContract = WaiterFactory
							.getWaiter(PurchaseReturnContract.class);
					if (!purchaseReturnContract.close(key, trs, error))
						throw new Exception(error.value);
					closed=true;
				}
			}
			// A multi-implementation contract that was not closed keeps a delivery task only while
			// goods remain: the task is dropped when all is delivered and registered again with
			// AUTO_EXEC "F" otherwise.
			if (!srItmd && !prItmd && multiImpl && !closed) {
				if(allDelivered) {
					this.deregisterDeliveryTask(key);
				}else {
					this.registerDeliveryTask(key, false);
				}
			}
			// When the contract has ITMD_RTC_NUM, the PRC of that intermediate contract is
			// delivered with the same values, under its own unit as OWNER_ID. The finally block
			// puts back the OWNER_ID saved at the start.
			if(!srItmd && !prItmd && iTMDRTCNum!=null) {
				statement
				.prepare("SELECT UNIT_ID, PRC_NUM FROM PRC WHERE RTC_NUM = :RTC_NUM");
				statement.setString("RTC_NUM", iTMDRTCNum);
				resultSet = statement.executeQuery();
				resultSet.next();
        
				BigDecimal uid=resultSet.getBigDecimal("UNIT_ID");
				String pn=resultSet.getString("PRC_NUM");
				resultSet.close();
				PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				Object[] prckey=new Object[] {
						uid, pn  
				};
				try {
					WaiterFactory
					.getSession()
					.getContext()
					.registerTopic("OWNER_ID", uid);
					if(!purchaseReturnContractHome.deliver(prckey, values, error))
						throw new Exception(error.value);
				} finally {
					WaiterFactory
					.getSession()
					.getContext()
					.registerTopic("OWNER_ID", ownerId);
				}
			}
      
			// Notifies the vender of the delivery with the same key string format used by the
			// other broadcasts in this class.
			SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
			sysMessageHome.broadcast("PURCHASE_RETURN_CONTRACT_DELIVERED", unitId, vDRID, new Object[]{prcNum}, "UNIT_ID=" + unitId + ";PRC_NUM=" + prcNum);
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	// Checks a purchase return contract: updates its progress, registers stock
	// and money effects, and forwards the contract when configured.
	public boolean check(Object keys, VariantHolder<Object> result,
											 VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ( (Object[]) keys)[0];
			String prcNum = (String) ( (Object[]) keys)[1];

			SysUserPaHome userPa = WaiterFactory.getWaiter(
					SysUserPaHome.class);
			SysInformationHome sysInformation = WaiterFactory.
					getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			Date date = sysInformation.date();

			NamedStatement sql = new NamedStatement(TxUnit.getConnection());

			// Stamps the checker from USER_ID and the check time. The SUSPENDED = "F" condition
			// also makes this the lock and suspension test, and zero rows throws
			// MSG_DOC_CAN_NOT_BE_CHECKED.
			sql.prepare(
					"UPDATE PRC SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			sql.setBigDecimal("CHKR_ID",
												(BigDecimal) WaiterFactory.getSession().getContext().
												getTopic("USER_ID"));
			sql.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			sql.setBigDecimal("UNIT_ID", unitId);
			sql.setString("PRC_NUM", prcNum);
			sql.setString("SUSPENDED", "F");
			if (sql.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("PRC"),
						prcNum));
			}

			ResultSet rs = null;
			String rtcNum = null;
			boolean bxiEnabled = false;
			boolean srcGen = false;
			String progress = null;
			BigDecimal vdeWarehId = null;
			BigDecimal vendeeId = null;
			BigDecimal vdrFscalUnitId = null;
			BigDecimal vdeFscalUnitId = null;
			BigDecimal tranUnitId = null;
			BigDecimal ttlVal = null;
			BigDecimal venderId = null;
			boolean rtnaInvd = false;
			boolean accEnabled = false;
			BigDecimal accVal = null;
			String rtnAccSite = null;
			boolean is_SR_ITMD = false;
			boolean is_PR_ITMD = false;
			String itmdRtcNum = null;
			boolean pscReqd = false;
			String pscNum = null;
			String stRtcNum = null;
			BigDecimal stUnitId = null;
			BigDecimal stWarehId = null;
			String srcDocType = null;
			// ACC_VAL is read with null turned into 0. The ST_* columns and SRC_DOC_TYPE decide
			// further down whether a delivery task is registered and whether the contract is
			// forwarded.
			sql.prepare(
					"SELECT B.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, B.BXI_ENABLED, B.VDR_INVD, B.TRAN_UNIT_ID, B.ACC_ENABLED, B.RTNA_INVD, RTN_ACC_SITE, B.SRC_GEN, B.PROGRESS, B.MULTI_IMPL, B.TTL_VAL, C.SRC_NUM, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, $IIF$(B.ACC_VAL IS NULL, 0, B.ACC_VAL) AS ACC_VAL, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.PSC_REQD, B.PSC_NUM, B.ST_RTC_NUM, B.ST_UNIT_ID, B.ST_WAREH_ID, B.SRC_DOC_TYPE FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))LEFT OUTER JOIN SRC C ON (B.RTC_NUM = C.RTC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			sql.setBigDecimal("UNIT_ID", unitId);
			sql.setString("PRC_NUM", prcNum);
			rs = sql.executeQuery();
			rs.next();
			rtcNum = rs.getString("RTC_NUM");
			bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			srcGen = BoolStr.getBoolean(rs.getString("SRC_GEN"));
			progress = rs.getString("PROGRESS");
			vdeWarehId = rs.getBigDecimal("VDE_WAREH_ID");
			vendeeId = rs.getBigDecimal("VENDEE_ID");
			vdrFscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
			vdeFscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
			tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
			ttlVal = rs.getBigDecimal("TTL_VAL");
			venderId = rs.getBigDecimal("VENDER_ID");
			rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
			accEnabled = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
			accVal = rs.getBigDecimal("ACC_VAL");
			rtnAccSite = rs.getString("RTN_ACC_SITE");
			is_SR_ITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			is_PR_ITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			itmdRtcNum = rs.getString("ITMD_RTC_NUM");
			pscReqd = BoolStr.getBoolean(rs.getString("PSC_REQD"));
			pscNum = rs.getString("PSC_NUM");
			stRtcNum = rs.getString("ST_RTC_NUM");
			stUnitId = rs.getBigDecimal("ST_UNIT_ID");
			stWarehId = rs.getBigDecimal("ST_WAREH_ID");
			srcDocType = rs.getString("SRC_DOC_TYPE");
			rs.close();

			SysParameterHome sysParameter = WaiterFactory.getWaiter(
					SysParameterHome.class);
			String dataPrivilegeField = sysParameter.getValue(
					"PURCHASE_DATA_PRIVILEGE_FIELD");
			if (dataPrivilegeField.equals("VENDER")) {
				//Check 2nd level privilege
				if (!userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", venderId,
														 message)) {
					throw new Exception(message.value);
				}
			}
			else if (dataPrivilegeField.equals("WAREHOUSE")) {
				//Check 2nd level privilege
				if (!userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", vdeWarehId,
														 message)) {
					throw new Exception(message.value);
				}
			}
			else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				//Check 2nd level privilege
				if (!userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", venderId,
														 message) ||
						!userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", vdeWarehId,
														 message)) {
					throw new Exception(message.value);
				}
			}
			else {
				//Check 2nd level privilege
				if (!userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", venderId,
														 message) &&
						!userPa.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK", vdeWarehId,
														 message)) {
					throw new Exception(message.value);
				}
			}

			// Starting from "CN" with SRC_GEN set, the contract moves to "EK" and stays not
			// effective. From "CN" without SRC_GEN, or from "RK", it moves to "CK" and becomes
			// effective. The update below accepts no other starting progress.
			String newProgress;
			String effective;
			if (progress.equals("CN") && srcGen) {
				newProgress = "EK"; //Executive check
				effective = "F";
			}
			else {
				newProgress = "CK"; //Check
				effective = "T";
			}
			sql.prepare(
					"UPDATE RTC SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE WHERE RTC_NUM = :RTC_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
			sql.setString("NEW_PROGRESS", newProgress);
			sql.setString("EFFECTIVE", effective);
			sql.setString("RTC_NUM", rtcNum);
			sql.setString("PROG_1", "CN"); //Confirm
			sql.setString("PROG_2", "RK"); //Revoke Check
			sql.setString("CANCELLED", "F");
			if (sql.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("PRC"),
						prcNum));
			}

			// With PSC_REQD, the returns of all effective, non-cancelled RTCs of the same PSC are
			// summed and compared with what the PSC delivered. A key missing from the PSC, or
			// exceeding it, adds one message line. For example two RTCs returning 6 and 5 of a
			// product whose PSC_DTL.DELIV_QTY is 10 report an excess of 1.
			if (pscReqd) {
				String msg = "";

				//Validate box
				if (bxiEnabled) {
					ProductBxiHome productBxi = WaiterFactory.getWaiter(
							ProductBxiHome.class);
					// The literals "T" and "F" are concatenated into the SQL text rather than
					// bound; box keys combine product class, color, edition and EGN_STR.
					sql.prepare(
							"SELECT B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR, A.CR_BOX - $IIF$(C.PROD_CLS_ID IS NULL, 0, C.DELIV_BOX) AS OVER_BOX FROM (((SELECT A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, SUM(B.BOX) AS CR_BOX FROM (RTC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) WHERE A.PSC_NUM = :PSC_NUM AND A.EFFECTIVE = '" + "T" +
							"' AND A.CANCELLED = '" + "F" +
							"' GROUP BY A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR) A " +
							"INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
							"LEFT OUTER JOIN PSC_BXI C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID AND " +
							"A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)) " +
							"WHERE C.PROD_CLS_ID IS NULL OR A.CR_BOX > C.DELIV_BOX");
					sql.setString("PSC_NUM", pscNum);
					rs = sql.executeQuery();
					while (rs.next()) {
						Object[] prodClsKey = new Object[] {
								rs.getString("PROD_CLS_CODE"),
								rs.getBigDecimal("COLOR_ID"),
								rs.getString("EDITION"),
								rs.getString("EGN_STR")};
						if (msg.length() > 0) {
							msg += "\n";
						}
						msg +=
								MessageFormat.format(resourceBundle.getString(
								"MSG_BOX_OVER_THAN_PSC"),
																		 productBxi.getDescription(prodClsKey),
																		 DataModel.getDefault().getCaption("PSC"),
																		 rs.getBigDecimal("OVER_BOX"));
					}
					rs.close();

					if (msg.length() > 0) {
						throw new Exception(msg);
					}
				}

				//Validate qty
				sql.prepare(
						"SELECT B.PROD_CODE, A.CR_QTY - $IIF$(C.PROD_ID IS NULL, 0, C.DELIV_QTY) AS OVER_QTY FROM (((SELECT A.PSC_NUM, B.PROD_ID, SUM(B.QTY) AS CR_QTY FROM (RTC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) WHERE A.PSC_NUM = :PSC_NUM AND A.EFFECTIVE = '" + "T" +
						"' AND A.CANCELLED = '" + "F" +
						"' GROUP BY A.PSC_NUM, B.PROD_ID) A " +
						"INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
						"LEFT OUTER JOIN PSC_DTL C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_ID = C.PROD_ID)) " +
						"WHERE C.PROD_ID IS NULL OR A.CR_QTY > C.DELIV_QTY");
				// Quantities are validated after boxes, and msg is reset between the two checks,
				// so a box failure throws before this query runs.
				sql.setString("PSC_NUM", pscNum);
				rs = sql.executeQuery();

				msg = "";
				while (rs.next()) {
					if (msg.length() > 0) {
						msg += "\n";
					}
					msg +=
							MessageFormat.format(resourceBundle.getString(
							"MSG_QTY_OVER_THAN_PSC"),
																	 rs.getString("PROD_CODE"),
																	 DataModel.getDefault().getCaption("PSC"),
																	 rs.getBigDecimal("OVER_QTY"));
				}
				rs.close();

				if (msg.length() > 0) {
					throw new Exception(msg);
				}
			}

			// The return quota is frozen only for non-intermediate contracts with RTNA_INVD set.
			if (!is_SR_ITMD && !is_PR_ITMD && rtnaInvd) {
				//Freeze vender Purchase return qta
				PurchaseAgreementHome purchaseAgreement = WaiterFactory.
						getWaiter(PurchaseAgreementHome.class);
				VariantHolder purchaseAgreementRecordSets = new VariantHolder();
				RecordSet[] recordSets = new RecordSet[4];
				recordSets[0] = new RecordSet();
				purchaseAgreementRecordSets.value = recordSets;

				if (!purchaseAgreement.getByVendee(venderId,
																					 purchaseAgreementRecordSets,
																					 message)) {
					throw new Exception(message.value);
				}

				String rtnCtrl = ( (RecordSet[]) purchaseAgreementRecordSets.value)[0].
						getRecord(0).getField("RTN_CTRL").getString();
				// Under "Q" the frozen amounts are the RTC_DTL quantities summed per product
				// class; under "V" the whole TTL_VAL is frozen. Other RTN_CTRL values freeze
				// nothing.
				if (rtnCtrl.equals("Q")) {
					RecordSet wrqsRecordSet = new RecordSet();

					sql.prepare(
							"SELECT B.PROD_CLS_ID, SUM(A.QTY) AS QTY FROM ( RTC_DTL A " +
							"INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
							"WHERE A.RTC_NUM = :RTC_NUM " +
							"GROUP BY B.PROD_CLS_ID "
							);
					sql.setString("RTC_NUM", rtcNum);
					RecordSetHelper.loadFromResultSet(sql.executeQuery(), wrqsRecordSet);

					PurchaseRtqQuotaHome purchaseRtqQuota = WaiterFactory.
							getWaiter(PurchaseRtqQuotaHome.class);
					if (!purchaseRtqQuota.freeze(venderId, "PRC", unitId, prcNum,
																			 wrqsRecordSet, message)) {
						throw new Exception(message.value);
					}
				}
				else if (rtnCtrl.equals("V")) {
					PurchaseRtvQuotaHome purchaseRtvQuota = WaiterFactory.
							getWaiter(PurchaseRtvQuotaHome.class);
					if (!purchaseRtvQuota.freeze(venderId, "PRC", unitId, prcNum, ttlVal,
																			 message)) {
						throw new Exception(message.value);
					}
				}
			}

			//Register pending stock & demand
			String stockType = null;
			// Same stock type rule as in deliver: only a "CM" entry for "PRC" in
			// DOC_STOCK_TYPE_HOLDING is kept, and anything else becomes "BK".
			String docStockTypeHolding = sysParameter.getValue(
					"DOC_STOCK_TYPE_HOLDING");
			if (docStockTypeHolding.length() > 0) {
				PatternedCodeTable docStockTypePct = new PatternedCodeTable(
						docStockTypeHolding);
				stockType = docStockTypePct.get(new String[] {
																								 "PRC"}, null);
			}
			if (stockType == null || !stockType.equals("CM")) {
				stockType = "BK"; //Blocked
			}
			RecordSet wrqsRecordSet = new RecordSet();
			// Registers the whole contract as pending stock and demand with the flag false. Box
			// lines report BOX as QTY, detail lines their QTY, each with STK_ADOPTED of the
			// product class. The same record set feeds both registrations, and boxes are then
			// reattached to the document.
			if (!is_SR_ITMD && !is_PR_ITMD) {
				if (bxiEnabled) { //Box enabled
					sql.prepare(
							"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM RTC_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.RTC_NUM = :RTC_NUM");
					sql.setString("RTC_NUM", rtcNum);
					RecordSetHelper.loadFromResultSet(sql.executeQuery(), wrqsRecordSet);

					AssortedStockHome stock = WaiterFactory.getWaiter(
							AssortedStockHome.class);
					if (!stock.registerPending(vdeWarehId == null ? vendeeId : vdeWarehId,
																		 stockType, "PRC", unitId, prcNum,
																		 wrqsRecordSet, false, message)) {
						throw new Exception(message.value);
					}

					DemandBxiHome demand = WaiterFactory.getWaiter(
							DemandBxiHome.class);
					if (!demand.register(unitId, "PRC", prcNum, wrqsRecordSet, message)) {
						throw new Exception(message.value);
					}
				}
				else {
					sql.prepare(
							"SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.RTC_NUM = :RTC_NUM ");
					sql.setString("RTC_NUM", rtcNum);
					RecordSetHelper.loadFromResultSet(sql.executeQuery(), wrqsRecordSet);

					StockHome stock = WaiterFactory.getWaiter(StockHome.class);
					// In the detail branch a zero VDE_WAREH_ID falls back to the vendee like a
					// null one does; the box branch tests only for null.
					if (!stock.registerPending(vdeWarehId == null ||
																		 vdeWarehId.compareTo(BigDecimal.ZERO) == 0 ?
																		 vendeeId : vdeWarehId, stockType, "PRC",
																		 unitId, prcNum, wrqsRecordSet, false,
																		 message)) {
						throw new Exception(message.value);
					}

					DemandHome demand = WaiterFactory.getWaiter(
							DemandHome.class);
					if (!demand.register(unitId, "PRC", prcNum, wrqsRecordSet, message)) {
						throw new Exception(message.value);
					}
				}

				//Reattach boxes to the document
				BoxHome box = WaiterFactory.getWaiter(BoxHome.class);
				if (!box.reattachByDoc("PRC", unitId, prcNum, null, "CM", message)) {
					throw new Exception(message.value);
				}
			} //End of "if (!is_SR_ITMD && !is_PR_ITMD)"

			// Same three money cases as in deliver, but here the full ACC_VAL is booked in one
			// accredit when accounting is on, RTN_ACC_SITE is "CK", ACC_VAL is non-zero and the
			// two fiscal units differ.
			if ( (is_SR_ITMD || is_PR_ITMD) &&
					sysParameter.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I") ||
					!is_SR_ITMD && !is_PR_ITMD && itmdRtcNum != null &&
					sysParameter.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E") ||
					!is_SR_ITMD && !is_PR_ITMD && itmdRtcNum == null) {
				//Register unpaid
				String transitPsMoneyControlMode = sysParameter.getValue(
						"TRANSIT_PS_MONEY_CONTROL_MODE");
				BigDecimal bookingUnitId = (tranUnitId != null &&
																		transitPsMoneyControlMode.equals("T")) ?
						tranUnitId : vdrFscalUnitId;
				if (bookingUnitId != null && vdeFscalUnitId != null &&
						vdeFscalUnitId.compareTo(bookingUnitId) != 0) {
					if (accEnabled && rtnAccSite.equals("CK") && accVal != null &&
							accVal.compareTo(BigDecimal.ZERO) != 0) {
						CurrentAccountBookerHome currentAccountBooker = WaiterFactory.getWaiter(
								CurrentAccountBookerHome.class);
						BigDecimal currentAccountId = findCurrentAccountId(
								vdeFscalUnitId, bookingUnitId);
						if (currentAccountId != null) {
							if (!currentAccountBooker.accredit(vdeFscalUnitId,
																								 currentAccountId, date, "PRC",
																								 unitId, prcNum, "DV", null,
																								 accVal, BigDecimal.ZERO, "",
																								 message)) {
								throw new Exception(message.value);
							}
						}
					}
				}
			}

			//Notify the sales return contract of the vendee check
			if (srcGen) {
				// The sales return contract is notified while acting as the vender, and OWNER_ID
				// is set back to unitId afterwards.
				boolean hasPasskey = userPa.hasPasskey();
				try {
					userPa.grantPasskey();
					WaiterFactory.getSession().getContext().
							registerTopic("OWNER_ID", venderId);
					SalesReturnContractHome salesReturnContract = WaiterFactory.getWaiter(
							SalesReturnContractHome.class);
					if (!salesReturnContract.vendeeChecked(rtcNum, message)) {
						throw new Exception(message.value);
					}
				}
				finally {
					if (!hasPasskey) {
						userPa.revokePasskey();
					}
					WaiterFactory.getSession().getContext().
							registerTopic("OWNER_ID", unitId);
				}
			}

			//Register delivery task
			if (!is_SR_ITMD && !is_PR_ITMD && newProgress.equals("CK")) {
				// A delivery task is registered, with AUTO_EXEC left out, only for a
				// non-intermediate contract now at "CK" that is not forwarded (ST_RTC_NUM null)
				// and whose SRC_DOC_TYPE is not "RGO".
				if (stRtcNum == null) {
					if (srcDocType == null || !srcDocType.equals("RGO")) {
						registerDeliveryTask(keys, (Boolean) null);
					}
				}
			}

			//Generate RT_EXEC
			sql.prepare("SELECT PROGRESS, EXEC_RTC_NUM, ST_RTC_NUM FROM RTC " +
									"WHERE RTC_NUM = :RTC_NUM");
			sql.setString("RTC_NUM", rtcNum);
			rs = sql.executeQuery();
			rs.next();
			// PROGRESS is read again after the peer notification rather than taken from
			// newProgress; this value drives the two generation steps below.
			String tmpProgress = rs.getString("PROGRESS");
			String execRtcNum = rs.getString("EXEC_RTC_NUM");
			String oldStRtcNum = rs.getString("ST_RTC_NUM");
			rs.close();
			// An intermediate contract that reached "CK" and has no EXEC_RTC_NUM yet gets its
			// executive contract generated through RtContractHome.
			if ( (is_SR_ITMD || is_PR_ITMD) && tmpProgress.equals("CK")) {
				if (execRtcNum == null) {
					RtContractHome rtContract = WaiterFactory.getWaiter(
							RtContractHome.class);
					if (!rtContract.generateExecutiveContract(rtcNum,
							new VariantHolder(), message)) {
						throw new Exception(message.value);
					}
				}
			}

			//Generate ST contract
			String forwardConfig = sysParameter.getValue(
					"PURCHASE_RETURN_CONTRACT_AUTO_FORWARD");
			// Auto-forwarding happens only at "CK", with ST_UNIT_ID set,
			// PURCHASE_RETURN_CONTRACT_AUTO_FORWARD true and no ST_RTC_NUM yet. Unlike the peer
			// calls above, OWNER_ID is not switched here; only the passkey is granted.
			if (tmpProgress.equals("CK") && stUnitId != null &&
					BoolStr.getBoolean(forwardConfig) && oldStRtcNum == null) {
				boolean hasPasskey = userPa.hasPasskey();
				try {
					userPa.grantPasskey();
					PurchaseReturnContract purchaseReturnContract = WaiterFactory.getWaiter(PurchaseReturnContract.class);

					HashMap header;
					header = new HashMap();
					VariantHolder stRtcNumH = new VariantHolder();

					// The header map tells generateSrc to check the new contract, to make
					// ST_UNIT_ID its vendee with ST_WAREH_ID as vendee warehouse, and to use this
					// contract's vendee warehouse as vender warehouse.
					header.put("PROGRESS", "CK");
					header.put("VENDEE_ID", stUnitId);
					header.put("VDE_WAREH_ID", stWarehId);
					header.put("VDR_WAREH_ID", vdeWarehId);

					if (!purchaseReturnContract.generateSrc(keys, header, stRtcNumH,
																									message)) {
						throw new Exception(message.value);
					}
				}
				finally {
					if (!hasPasskey) {
						userPa.revokePasskey();
					}
				}
			}

			// The wedge, the PURCHASE_RETURN_CONTRACT_CHECKED broadcast and the audit run only
			// after every earlier step succeeded.
			WedgeManager.run(PurchaseReturnContractWaiter.class.getName() + ".check",
											 keys);

			WaiterFactory.
			 getWaiter(SysMessageHome.class).broadcast(
					"PURCHASE_RETURN_CONTRACT_CHECKED", unitId, venderId,
					new Object[] {
					prcNum},
					"UNIT_ID=" + unitId + ";PRC_NUM=" + prcNum);

			Object[] auditArgs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					prcNum};
			WaiterFactory.
			 getWaiter(SysAuditHome.class).audit(null,
																						"PURCHASE_RETURN_CONTRACT_CHECK",
																						auditArgs);
			// A non-null result holder gets the document read back through the home, so the
			// returned sets show the new progress.
			return result == null ? true :
					WaiterFactory.
					 getWaiter(PurchaseReturnContractHome.class).get(keys, result,
					message);
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Second handle on the same ".Res" bundle of this package, loaded when the class initialises;
	 * confirm and modify read their messages through it.
	 */
	private static final ResourceBundle B = ResourceBundle
			.getBundle(PurchaseReturnContractWaiter.class.getPackage()
					.getName()
					+ ".Res");

	/**
	 * @param arg
	 *            (Object[]) : unitId, prcNum
	 * @param result
	 *            (VariantHolder) : result
	 * @param error
	 *            (VariantHolder) : error
	 * @return (boolean) : success flag
	 * @throws RemoteException
	 */
	public boolean confirm(Object arg, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// arg holds {unit id, PRC number}, the same key shape every key-based operation here
			// expects.
			Object[] arr = (Object[]) arg;
			BigDecimal unitId = (BigDecimal) arr[0];
			String prcNum = (String) arr[1];
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// no-op update: locks the row and fails if the document is suspended
			ps
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM "
							+ "AND SUSPENDED = :SUSPENDED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("PRC_NUM", prcNum);
			ps.setString("SUSPENDED", "F");
			if (ps.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			// ACC_RATE comes from the contract's RTC_TYPE row through a left join, so it is null
			// when the type has no row or no rate set.
			ps
					.prepare("SELECT B.VENDEE_ID, "
							+ "B.VDE_WAREH_ID, "
							+ "B.VENDER_ID, "
							+ "B.VDR_WAREH_ID, "
							+ "B.ACC_ENABLED, "
							+ "B.RTN_ACC_SITE, "
							+ " A.RTC_NUM, "
							+ "B.SRC_AUTO_GEN, "
							+ "B.SRC_GEN, "
							+ "B.BXI_ENABLED, "
							+ "B.TTL_VAL, "
							+ "C.ACC_RATE, "
							+ "B.TRAN_UNIT_ID "
							+ "FROM ((PRC A "
							+ "INNER JOIN RTC B "
							+ "ON (A.RTC_NUM = B.RTC_NUM))"
							+ "LEFT OUTER JOIN RTC_TYPE C "
							+ "ON (B.RTC_TYPE = C.RTC_TYPE))"
							+ "WHERE A.UNIT_ID = :UNIT_ID "
							+ "AND A.PRC_NUM = :PRC_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("PRC_NUM", prcNum);
			ResultSet rs = ps.executeQuery();
			rs.next();
			String rtcNum = rs.getString("RTC_NUM");
			boolean srcAutoGen = BoolStr.getBoolean(rs
					.getString("SRC_AUTO_GEN"));
			boolean srcGen = BoolStr.getBoolean(rs.getString("SRC_GEN"));
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			BigDecimal vderUnitId = rs.getBigDecimal("VENDER_ID");
			BigDecimal vderWarehId = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal vdeeUnitId = rs.getBigDecimal("VENDEE_ID");
			boolean accEnabled = BoolStr
					.getBoolean(rs.getString("ACC_ENABLED"));
			String rtnAccSite = rs.getString("RTN_ACC_SITE");
			BigDecimal ttlVal = rs.getBigDecimal("TTL_VAL");
			BigDecimal rtnAccRate = rs.getBigDecimal("ACC_RATE");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
			rs.close();
			// A transit unit, when set, must differ from both the vender and the vendee; otherwise
			// MSG_TRAN_UNIT_MUST_DIFF_FROM_VDR_AND_VDE from bundle B is thrown.
			if (tranUnitId != null) {
				if (tranUnitId.equals(vderUnitId) || tranUnitId.equals(vdeeUnitId))
					throw new Exception(B
							.getString("MSG_TRAN_UNIT_MUST_DIFF_FROM_VDR_AND_VDE"));
			}
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String field = sysParameterHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			// Here VDE_WAREH_ID, read into vderWarehId, is the warehouse tested in the "WAREHOUSE"
			// cases, as in the other operations.
			if (field.equals("VENDER")){
				if (!sysUserPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_CONFIRM", vderUnitId, error)) 
					throw new Exception(error.value);
			}else if(field.equals("WAREHOUSE")){
				if (!sysUserPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_CONFIRM", vderWarehId, error)) 
					throw new Exception(error.value);
			}else if(field.equals("VENDER AND WAREHOUSE")){
				if (!sysUserPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_CONFIRM", vderUnitId, error)  ||
					!sysUserPaHome.validate(null,
							"PURCHASE_RETURN_CONTRACT_CONFIRM", vderWarehId, error))
					throw new Exception(error.value);
			}else{
				if(!sysUserPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_CONFIRM", vderUnitId, error) && 
						!sysUserPaHome.validate(null,
								"PURCHASE_RETURN_CONTRACT_CONFIRM", vderWarehId, error)){
					throw new Exception(error.value);
				}
			}
			BigDecimal rtcent = null;
			// ACC_VAL is computed only when ACC_ENABLED is set and RTN_ACC_SITE is "CK". The rate
			// is the RTC type's ACC_RATE, or when null the vender agreement's RTN_ACC_RATE. In
			// every other case rtcent stays null and ACC_VAL is written as null.
			if (accEnabled && rtnAccSite.equals("CK")) {
				if (rtnAccRate == null) {
					PurchaseAgreementHome purchaseAgreementHome = WaiterFactory
							.getWaiter(PurchaseAgreementHome.class);
					VariantHolder res = new VariantHolder();
					RecordSet[] rsds = new RecordSet[4];
					rsds[0] = new RecordSet();
					res.value = rsds;
					if (purchaseAgreementHome.getByVendee(vderUnitId, res, error))
						rtnAccRate = ((RecordSet[]) res.value)[0].getRecord(0)
								.getField("RTN_ACC_RATE").getNumber();
					else
						throw new Exception(error.value);
				}
				// Computed in double and rounded half up to 2 places. For example TTL_VAL 1234.56
				// at rate 0.05 gives 61.728, stored as 61.73.
				rtcent = new BigDecimal(ttlVal.doubleValue()
						* rtnAccRate.doubleValue()).setScale(2,
						BigDecimal.ROUND_HALF_UP);
			}
			// Both switches read the "PRC" entry of their pattern-table parameter through BoolStr.
			boolean clearZeroDetailLineWhenConfirmed = BoolStr
					.getBoolean(new PatternedCodeTable(sysParameterHome
							.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
							.get(new String[] { "PRC" }, null));
			boolean emptyDetailCheckWhenConfirmed = BoolStr
					.getBoolean(new PatternedCodeTable(sysParameterHome
							.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
							.get(new String[] { "PRC" }, null));
			// Zero-quantity detail lines and zero-box lines are deleted first, so with both
			// switches on a contract whose lines are all zero fails the emptiness check that
			// follows.
			if (clearZeroDetailLineWhenConfirmed) {
				ps
						.prepare("DELETE FROM RTC_DTL "
								+ "WHERE RTC_NUM = :RTC_NUM AND QTY = 0");
				ps.setString("RTC_NUM", rtcNum);
				ps.executeUpdate();
				ps
						.prepare("DELETE FROM RTC_BXI "
								+ "WHERE RTC_NUM = :RTC_NUM AND BOX = 0");
				ps.setString("RTC_NUM", rtcNum);
				ps.executeUpdate();
			}
			// Only RTC_DTL is counted. A missing or zero count sets the message
			// MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED and throws it.
			if (emptyDetailCheckWhenConfirmed) {
				ps.prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL "
						+ "WHERE RTC_NUM = :RTC_NUM");
				ps.setString("RTC_NUM", rtcNum);
				ResultSet rs2 = ps.executeQuery();
				if (!rs2.next() || rs2.getInt("CNT") == 0) {
					error.value = MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("PRC"), prcNum);
					throw new Exception(error.value);
				} else
					rs2.close();
			}
			// Moves the RTC from "PG" to "CN" and stores the ACC_VAL computed above; zero rows
			// means it was not at "PG" or is cancelled.
			ps
					.prepare("UPDATE RTC "
							+ "SET PROGRESS = :NEW_PROGRESS, ACC_VAL = :ACC_VAL "
							+ "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS "
							+ "AND CANCELLED = :CANCELLED");
			ps.setString("RTC_NUM", rtcNum);
			ps.setString("PROGRESS", "PG");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_PROGRESS", "CN");
			ps.setBigDecimal("ACC_VAL", rtcent);
			if (ps.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			BigDecimal vderFscUnitId = null;
			BigDecimal vdeeFscUnitId = null;
			VariantHolder result1 = new VariantHolder();
			result1.value = new RecordSet();
			// The vendee's fiscal unit comes from its CompanyHome record and the vender's from the
			// VenderHome record keyed by {vender, vendee}. A null FSCL_UNIT_ID leaves the value
			// null, and a failed lookup aborts.
			CompanyHome companyHome = WaiterFactory
					.getWaiter(CompanyHome.class);
			if (companyHome.get(vdeeUnitId, result1, error))
				if (!((RecordSet) result1.value).getRecord(0).getField(
						"FSCL_UNIT_ID").isNull())
					vdeeFscUnitId = ((RecordSet) result1.value).getRecord(0)
							.getField("FSCL_UNIT_ID").getNumber();
				else
					;
			else
				throw new Exception(error.value);
			VenderHome venderHome = WaiterFactory
					.getWaiter(VenderHome.class);
			if (venderHome.get(new Object[] {vderUnitId, vdeeUnitId}, result1,error)) {
				if (!((RecordSet) result1.value).getRecord(0).getField(
						"FSCL_UNIT_ID").isNull()) {
					vderFscUnitId = ((RecordSet) result1.value).getRecord(0)
							.getField("FSCL_UNIT_ID").getNumber();
				}
			} else
					throw new Exception(error.value);
			// Both fiscal units are saved even when null; deliver, check and the money steps later
			// compare them to decide on bookings.
			ps
					.prepare("UPDATE RTC "
							+ "SET VDR_FSCL_UNIT_ID = :VDR_FSCL_UNIT_ID, "
							+ "VDE_FSCL_UNIT_ID = :VDE_FSCL_UNIT_ID "
							+ "WHERE RTC_NUM = :RTC_NUM ");
			ps.setString("RTC_NUM", rtcNum);
			ps.setBigDecimal("VDE_FSCL_UNIT_ID", vdeeFscUnitId);
			ps.setBigDecimal("VDR_FSCL_UNIT_ID", vderFscUnitId);
			if (ps.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			// With boxes enabled, DocumentChecker compares RTC_BXI BOX against RTC_DTL QTY for
			// this RTC and throws on a mismatch.
			if (bxiEnabled) {
				DocumentChecker.checkBxiAgainstDetail(
						TxUnit.getConnection(), "RTC_BXI", "RTC_DTL",
						new String[] { "RTC_NUM" }, new Object[] { rtcNum },
						new String[] { "BOX" }, new String[] { "QTY" });
			}
			// When SRC_AUTO_GEN is set and no SRC exists yet, the vender side's confirmCandidate
			// is called while acting as the vender, which lets the sales side build its document
			// from this RTC.
			if (!srcGen && srcAutoGen) {
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				try {
					sysUserPaHome.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", vderUnitId);
					SalesReturnContractHome salesReturnContractHome = WaiterFactory
							.getWaiter(SalesReturnContractHome.class);
					if (!salesReturnContractHome.confirmCandidate(rtcNum,
							new VariantHolder(), error))
						throw new Exception(error.value);
				} finally {
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", unitId);
				}
			}
			// The wedge and the PURCHASE_RETURN_CONTRACT_CONFIRMED broadcast run only after all
			// checks and updates have passed.
			WedgeManager.run(PurchaseReturnContractWaiter.class.getName()
					+ ".confirm", arg);
			SysMessageHome sysMessageHome = WaiterFactory
					.getWaiter(SysMessageHome.class);
			sysMessageHome
					.broadcast(
							"PURCHASE_RETURN_CONTRACT_CONFIRMED",
							unitId,
							vderUnitId,
							new Object[] { prcNum },
							"UNIT_ID=" + unitId + ";PRC_NUM=" + prcNum);
			if (result == null)
				return true;
			else {
				PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				return purchaseReturnContractHome.get(arg, result, error);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * @param arg
	 *            (Object[]) : unitId, prcNum
	 * @param result
	 *            (VariantHolder) : result
	 * @param error
	 *            (VariantHolder) : error
	 * @return (boolean) : success flag
	 * @throws RemoteException
	 */
	public boolean redo(Object arg, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException 
			{
		try {
			Object[] arr = (Object[]) arg;
			BigDecimal unitId = (BigDecimal) arr[0];
			String prcNum = (String) arr[1];
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// no-op update: locks the row and fails if the document is suspended
			ps
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM "
							+ "AND SUSPENDED = :SUSPENDED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("PRC_NUM", prcNum);
			ps.setString("SUSPENDED", "F");
			if (ps.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			// The SRC_DOC_* columns identify the document this contract came from; only an "RGO"
			// of the vender's unit is inspected below.
			ps.prepare("SELECT A.RTC_NUM, B.VDE_WAREH_ID, B.SRC_AUTO_GEN, B.SRC_GEN, "
					+ "B.VENDER_ID, C.SRC_NUM, B.SRC_DOC_TYPE, B.SRC_DOC_NUM, B.SRC_DOC_UNIT_ID "
					+ "FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ "LEFT OUTER JOIN SRC C ON (B.RTC_NUM = C.RTC_NUM))"
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("PRC_NUM", prcNum);
			ResultSet rs = ps.executeQuery();
			rs.next();
			String rtcNum = rs.getString("RTC_NUM");
			String srcDocType = rs.getString("SRC_DOC_TYPE");
			String srcDocNum = rs.getString("SRC_DOC_NUM");
			BigDecimal vderUnitId = rs.getBigDecimal("VENDER_ID");
			BigDecimal vderWareUnitId = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
			rs.close();
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			String field = sysParameterHome
			.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			if(field.equals("VENDER")){
				if (!sysUserPaHome.validate(null,"PURCHASE_RETURN_CONTRACT_REDO", vderUnitId, error)) 
					throw new Exception(error.value);
			}else if(field.equals("WAREHOUSE")){
				if (!sysUserPaHome.validate(null,"PURCHASE_RETURN_CONTRACT_REDO", vderWareUnitId, error))
					throw new Exception(error.value);
			}else if(field.equals("VENDER AND WAREHOUSE")){
				if (!sysUserPaHome.validate(null,"PURCHASE_RETURN_CONTRACT_REDO", vderUnitId, error) || 
					!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_REDO", vderWareUnitId, error))
					throw new Exception(error.value);
			}else{
				if(!sysUserPaHome.validate(null,"PURCHASE_RETURN_CONTRACT_REDO", vderUnitId, error) && 
						!sysUserPaHome.validate(null,"PURCHASE_RETURN_CONTRACT_REDO", vderWareUnitId, error)){
					throw new Exception(error.value);
				}
			}
			// Reverses confirm: the RTC goes from "CN" back to "PG", and zero rows throws
			// MSG_DOC_CAN_NOT_BE_REDONE. ACC_VAL and the fiscal units written by confirm are left
			// as they are.
			ps
					.prepare("UPDATE RTC "
							+ "SET PROGRESS = :NEW_PROGRESS "
							+ "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS "
							+ "AND CANCELLED = :CANCELLED");
			ps.setString("RTC_NUM", rtcNum);
			ps.setString("PROGRESS", "CN");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_PROGRESS", "PG");
			if (ps.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			// A contract created from an "RGO" of the vender cannot be redone while that RGO is at
			// "CN"; in that case MSG_DOC_CAN_NOT_BE_REDONE is thrown.
			if (srcDocType != null && vderUnitId != null
					&& srcDocUnitId.compareTo(vderUnitId) == 0) {
				if (srcDocType.equals("RGO")) {
					ps
							.prepare("SELECT PROGRESS FROM RGO "
									+ "WHERE UNIT_ID = :UNIT_ID AND RGO_NUM = :RGO_NUM");
					ps.setBigDecimal("UNIT_ID", srcDocUnitId);
					ps.setString("RGO_NUM", srcDocNum);
					ResultSet rs2 = ps.executeQuery();
					rs2.next();
					if (rs2.getString("PROGRESS").equals("CN"))
						throw new IllogicException(
								MessageFormat.format(DataModel
										.getDefault()
										.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
										DataModel.getDefault().getCaption("PRC"),
										prcNum));
				}
			}
			// Runs the wedge named after this method with arg, then re-reads the document when a
			// result holder is given.
			WedgeManager.run(PurchaseReturnContractWaiter.class.getName()
					+ ".redo", arg);
			if (result == null)
				return true;
			else {
				PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				return purchaseReturnContractHome.get(arg, result, error);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Saves client edits of a contract still at "PG". recordSets holds four DeltaRecordSets:
	 * header, RTC_DTL lines, RTC_BXI lines and PRC_AC costs. newKey carries the stored key when
	 * the document is being renumbered. Totals are recomputed, changed sets are returned, and a
	 * PRC_TYPE change is passed on to the peer SRC.
	 */
	public boolean modify(Object key, Object recordSets,
			VariantHolder<Object> newKey, VariantHolder<Object> deltaRecordSets,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 处理主表
			DeltaRecordSet main = ((DeltaRecordSet[]) recordSets)[0];
			// 处理从表
			DeltaRecordSet detail = ((DeltaRecordSet[]) recordSets)[1];
			// 处理箱码表
			DeltaRecordSet box = ((DeltaRecordSet[]) recordSets)[2];
			DeltaRecordSet auxCstm = ((DeltaRecordSet[]) recordSets)[3];

			// Exactly one header record is accepted, and it must be in state 2; anything else
			// throws IllegalArgumentException before any write.
			if ((main.recordCount() != 1)
					|| (main.getState(0) != 2))
				throw new IllegalArgumentException();

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			// currentVendeeId holds the new header's VENDER_ID; it is the id used in the "VENDER"
			// privilege tests and in the SRC renumbering key below.
			BigDecimal currentVendeeId = main.getNewRecord(0)
					.getField("VENDER_ID").getNumber();

			Object[] oldKey;
			String newPrcNum = (String) ((Object[]) key)[1];
			String rtcNum = null;
			// A null newKey.value means no renumbering and the key is used as given. Otherwise
			// newKey.value holds the stored key and key the requested one.
			if (newKey.value == null) {
				newKey.value = key;
			} else {
				oldKey = (Object[]) newKey.value;
				BigDecimal oldOwnerId = (BigDecimal) oldKey[0];
				String oldPrcNum = (String) oldKey[1];
				// When unit or PRC number differ, changeKey is applied to PRC with PRC_AC as child
				// table, given key and newKey.value.
				if ((((BigDecimal) ((Object[]) key)[0]).compareTo(oldOwnerId) != 0)
						|| (!newPrcNum.equals(oldPrcNum))) {

					resolveHelper.table = "PRC";
					resolveHelper.childTables = new String[] { "PRC_AC" };
					resolveHelper.changeKey(key, newKey.value);

					// With PS_DOCUMENT_UNIQUED_NUMBERED, RTC numbers equal PRC numbers, so RTC
					// with its SRC, RTC_DTL and RTC_BXI children and, for SRC_GEN contracts, the
					// SRC row with SRC_AC are renumbered alike. rtcNum then becomes oldPrcNum.
					if (BoolStr
							.getBoolean(sysParameterHome
									.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
						resolveHelper.table = "RTC";
						resolveHelper.childTables = new String[] { "SRC",
								"RTC_DTL", "RTC_BXI" };
						resolveHelper.changeKey(newPrcNum, oldPrcNum);

						rtcNum = oldPrcNum;

						if (BoolStr.getBoolean(main.getOldRecord(0)
								.getField("SRC_GEN").getString())) {
							resolveHelper.table = "SRC";
							resolveHelper.childTables = new String[] { "SRC_AC" };
							resolveHelper.changeKey(new Object[] {
									currentVendeeId, newPrcNum },
									new Object[] { currentVendeeId, oldPrcNum });
						}
					}

					resolveHelper.childTables = null;
				}
			}
			// From here on the key in newKey.value is the one used for every check and save.
			oldKey = (Object[]) newKey.value;
			BigDecimal ownerId = (BigDecimal) oldKey[0];
			String prcNum = (String) oldKey[1];

			// Without renumbering, the RTC number is taken from the old header record and written
			// into the new one, so a client value in RTC_NUM is replaced.
			if (rtcNum == null)
				rtcNum = main.getOldRecord(0).getField("RTC_NUM").getString();
			main.getNewRecord(0).getField("RTC_NUM").setString(rtcNum);

			// For SRC_GEN contracts the vender cannot be changed: the old VENDER_ID is copied back
			// into the new record.
			if (BoolStr.getBoolean(main.getOldRecord(0).getField("SRC_GEN")
					.getString())) {
				main.getNewRecord(0).getField("VENDER_ID")
						.copyFrom(main.getOldRecord(0).getField("VENDER_ID"));
			}
			String strRegField = sysParameterHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			BigDecimal warehouseId = main.getNewRecord(0)
					.getField("VDE_WAREH_ID").getNumber();
			if (strRegField.equals("VENDER")) {
				if (!userPaHome
						.validate(null, "PURCHASE_RETURN_CONTRACT_MODIFY",
								currentVendeeId, error)) {
					throw new Exception(error.value);
				}
			} else if (strRegField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_MODIFY",
						warehouseId, error)) {
					throw new Exception(error.value);
				}
			} else if (strRegField.equals("VENDER AND WAREHOUSE")) {
				if ((!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_MODIFY", currentVendeeId,
						error))
						|| (!userPaHome.validate(null,
								"PURCHASE_RETURN_CONTRACT_MODIFY", warehouseId,
								error))) {
					throw new Exception(error.value);
				}
			} else {
				if ((!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_MODIFY", currentVendeeId,
						error))
						&& (!userPaHome.validate(null,
								"PURCHASE_RETURN_CONTRACT_MODIFY", warehouseId,
								error)))
					throw new Exception(error.value);
			}

			// The document must belong to the session's current unit; otherwise
			// IllegalArgumentException is thrown.
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(ownerId))
				throw new IllegalArgumentException();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Locks the PRC and requires exactly one unsuspended row; any other count throws
			// MSG_DOC_CAN_NOT_BE_MODIFIED.
			stmt
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setString("PRC_NUM", prcNum);
			stmt.setString("SUSPENDED", "F");

			if (stmt.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("PRC"),
								prcNum));

			// Only a non-cancelled RTC at "PG" may be edited; this no-op update doubles as its row
			// lock.
			stmt
					.prepare("UPDATE RTC SET PROGRESS = PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			stmt.setString("RTC_NUM", rtcNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("CANCELLED", "F");

			if (stmt.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("PRC"),
								prcNum));
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// 自动确定是否为账外客户
			VariantHolder<Object> domainBean = new VariantHolder<Object>();
			domainBean.value = null;
			// SysDomainHome.get is called with the header's VENDER_ID, and its boolean result is
			// stored as VDR_INVD. When it is false, SRC_AUTO_GEN and SRC_AUTO_CHK are forced to
			// "F".
			boolean isVdeInvd = WaiterFactory
					.getWaiter(SysDomainHome.class).get(currentVendeeId,
					domainBean, error);
			main.getNewRecord(0).getField("VDR_INVD").setString(
					BoolStr.getString(isVdeInvd));
			if (!isVdeInvd) {
				main.getNewRecord(0).getField("SRC_AUTO_GEN").setString(
						"F");
				main.getNewRecord(0).getField("SRC_AUTO_CHK").setString(
						"F");
			}
			// 自动填入单据日期和操作人
			if (main.getNewRecord(0).getField("DOC_DATE").isNull())
				main.getNewRecord(0).getField("DOC_DATE").setDate(now);
			// The operator fields are overwritten on every save from the session's USER_ID,
			// USER_CODE and USER_NAME, with OP_TIME set to the current time.
			main.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			main.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_CODE"));
			main.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			main.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// 自动根据参数填入到期日期
			if (main.getNewRecord(0).getField("EXPD_DATE").isNull()) {
				// A missing EXPD_DATE gets today's date moved by PSC_DEFAULT_VALID_PERIOD, trimmed
				// and upper-cased, through DateUtilities.skip. An empty parameter leaves it null.
				String validPeriod = sysParameterHome.getValue(
						"PSC_DEFAULT_VALID_PERIOD").trim().toUpperCase();
				Date d = null;
				if (validPeriod.length() > 0) {
					d = DateUtilities.skip(DateUtilities.getDateSection(now),
							validPeriod, true);
					d = new java.sql.Date(d.getTime());
					main.getNewRecord(0).getField("EXPD_DATE").setDate(
							(java.sql.Date) d);
				}
			}

			// 保存主表数据
			resolveHelper.table = "RTC";
			// The RTC header is saved under its RTC_NUM. omitFields keeps the listed state,
			// counter, totals and link columns out of the save, so a client cannot change progress
			// or delivered figures through modify.
			resolveHelper.option = 1;
			HashMap<Object, Object> foreignKeyValues = new HashMap<Object, Object>();
			foreignKeyValues.put("RTC_NUM", rtcNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.omitFields = new String[] { "VENDEE_ID",
					"VDE_INVD", "PRC_GEN", "PRC_AUTO_GEN", "TASKS_IN_DELIV",
					"TASKS_IN_RCV", "PRC_AUTO_CHK", "TTL_DELIV_QTY",
					"TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX",
					"TTL_DELIV_MKV", "TTL_RCV_QTY", "TTL_RCV_BOX",
					"TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "CHKR_ID",
					"CHK_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED",
					"CANCELLED", "ST_RTC_NUM", "END_RTC_NUM" };
			resolveHelper.save(main);
			// 同时保存到 PRC 表
			foreignKeyValues = new HashMap<Object, Object>();
			foreignKeyValues.put("UNIT_ID", ownerId);
			foreignKeyValues.put("PRC_NUM", prcNum);

			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.table = "PRC";
			// The same header record is then saved to PRC under UNIT_ID and PRC_NUM; omitFields
			// still holds the RTC list.
			resolveHelper.save(main);

			// Detail lines are saved without their delivery and receipt columns. The RTC totals
			// are then re-aggregated from all lines and copied into the returned header record.
			if (detail.recordCount() > 0) {
				// 保存从表数据
				resolveHelper.table = "RTC_DTL";
				resolveHelper.omitFields = new String[] { "DELIV_QTY",
						"DELIV_VAL", "DELIV_TAX", "DELIV_MKV", "RCV_QTY",
						"RCV_VAL", "RCV_TAX", "RCV_MKV" };
				foreignKeyValues.clear();
				foreignKeyValues.put("RTC_NUM", rtcNum);
				resolveHelper.save(detail);

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[4];
				aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				aggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
				aggregates[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX");
				aggregates[3] = new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV");

				Object[] result = resolveHelper.aggregate(aggregates, "RTC");
				if (main.recordCount() == 1) {
					main.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) result[0]);
					main.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) result[1]);
					main.getNewRecord(0).getField("TTL_TAX").setNumber(
							(BigDecimal) result[2]);
					main.getNewRecord(0).getField("TTL_MKV").setNumber(
							(BigDecimal) result[3]);
				}
			}
			if (box.recordCount() > 0) {
				// 保存箱码数据
				resolveHelper.table = "RTC_BXI";
				resolveHelper.omitFields = new String[] { "DELIV_BOX",
						"RCV_BOX", };
				foreignKeyValues.clear();
				foreignKeyValues.put("RTC_NUM", rtcNum);
				// Box lines are saved through the listener supplied by EigenStringHome, which is
				// cleared right after so that later saves run without it; TTL_BOX is then
				// re-aggregated.
				resolveHelper.listener = WaiterFactory
						.getWaiter(EigenStringHome.class).getResolveListener();
				resolveHelper.save(box);
				resolveHelper.listener = null;

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(0, "BOX",
						"TTL_BOX");
				Object[] result = resolveHelper.aggregate(aggregates, "RTC");
				if (main.recordCount() == 1) {
					main.getNewRecord(0).getField("TTL_BOX").setNumber(
							(BigDecimal) result[0]);
				}
			}
			// Extra-cost rows are keyed by the PRC's unit and number rather than by RTC_NUM.
			if (auxCstm.recordCount() > 0) {
				// 保存附加表记录
				resolveHelper.table = "PRC_AC";
				foreignKeyValues.clear();
				foreignKeyValues.put("UNIT_ID", ownerId);
				foreignKeyValues.put("PRC_NUM", prcNum);
				resolveHelper.save(auxCstm);
			}

			// When the caller wants the resulting deltas, each of the four sets is converted into
			// a fresh DeltaRecordSet in the same order.
			if (deltaRecordSets != null) {
				DeltaRecordSet[] result = { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(main, result[0]);
				RecordSetHelper.saveToDeltaRecordSet(detail, result[1]);
				RecordSetHelper.saveToDeltaRecordSet(box, result[2]);
				RecordSetHelper.saveToDeltaRecordSet(auxCstm, result[3]);

				deltaRecordSets.value = result;
			}

			// 合约类型变更时，同步更新对应销售退货合约的类型信息
			Object[] peerKey = (Object[]) getPeerKey(key);
			BigDecimal peerKeyUnitId = null;
			String peerKeyPrcNum = null;
			if (peerKey != null) {
				peerKeyUnitId = (BigDecimal) peerKey[0];
				peerKeyPrcNum = (String) peerKey[1];
			}

			if ((peerKeyUnitId != null) && (peerKeyPrcNum != null)) {
				String oldPrcType = main.getOldRecord(0).getField("PRC_TYPE")
						.getString();
				String newPrcType = main.getNewRecord(0).getField("PRC_TYPE")
						.getString();
				// Only a changed PRC_TYPE triggers the update. SRC_TYPE, SR_BRDG_MODE and AF_REQD
				// are read from the SRC_TYPE row of the new RTC_TYPE, and a missing row throws
				// MSG_SRC_TYPE_NOT_EXISTS.
				if (!newPrcType.equals(oldPrcType)) {
					String rtcType = main.getNewRecord(0).getField("RTC_TYPE")
							.getString();

					stmt
							.prepare("SELECT SRC_TYPE, SR_BRDG_MODE, AF_REQD FROM SRC_TYPE "
									+ " WHERE RTC_TYPE = :RTC_TYPE ");
					stmt.setString("RTC_TYPE", rtcType);
					ResultSet rset = stmt.executeQuery();
					if (!rset.next())
						throw new Exception(MessageFormat.format(B
								.getString("MSG_SRC_TYPE_NOT_EXISTS"), rtcType));

					String srcType = rset.getString("SRC_TYPE");
					String srBrdgMode = rset.getString("SR_BRDG_MODE");
					String afReqd = rset.getString("AF_REQD");
					rset.close();

					// Writes the three values onto the peer SRC row found through getPeerKey.
					stmt
							.prepare("UPDATE SRC SET SRC_TYPE = :SRC_TYPE,"
									+ " SR_BRDG_MODE = :SR_BRDG_MODE, AF_REQD = :AF_REQD "
									+ " WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");

					stmt.setString("SRC_TYPE", srcType);
					stmt.setString("SR_BRDG_MODE", srBrdgMode);
					stmt.setString("AF_REQD", afReqd);
					stmt.setBigDecimal("UNIT_ID", peerKeyUnitId);
					stmt.setString("SRC_NUM", peerKeyPrcNum);

					stmt.executeUpdate();
				}
			}

			stmt.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	public boolean remove(Object key, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Locks the PRC and requires exactly one unsuspended row; any other count throws
			// MSG_DOC_CAN_NOT_BE_DELETED.
			stmt
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setString("PRC_NUM", prcNum);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
								DataModel.getDefault().getCaption("PRC"),
								prcNum));

			stmt.prepare("SELECT A.RTC_NUM, "
					+ " B.VDE_WAREH_ID, B.SRC_AUTO_GEN, B.SRC_GEN, B.VENDER_ID, B.ST_RTC_NUM, C.SRC_NUM "
					+ "FROM "
					+ "((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ "LEFT OUTER JOIN SRC C ON (B.RTC_NUM = C.RTC_NUM))"
					+ "WHERE " + "A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setString("PRC_NUM", prcNum);
			ResultSet rset = stmt.executeQuery();
			rset.next();
			String rtcNum = rset.getString("RTC_NUM");
			boolean bSRC_AUTO_GEN = BoolStr.getBoolean(rset
					.getString("SRC_AUTO_GEN"));
			boolean bSRC_GEN = BoolStr.getBoolean(rset.getString("SRC_GEN"));
			BigDecimal currentVendeeId = rset.getBigDecimal("VENDER_ID");
			BigDecimal warehouseId = rset.getBigDecimal("VDE_WAREH_ID");
			String srcNum = rset.getString("SRC_NUM");
			String STRtcNum = rset.getString("ST_RTC_NUM");
			rset.close();
			// Only a non-cancelled RTC at "PG" or "CN" can lose its PRC. Setting PRC_GEN to "F"
			// puts a "CN" RTC with VDE_INVD "T" back into listCandidate's results.
			stmt
					.prepare("UPDATE RTC SET PRC_GEN = :PRC_GEN WHERE RTC_NUM = :RTC_NUM AND (PROGRESS = :PROGRESS1 OR PROGRESS = :PROGRESS2 ) AND CANCELLED = :CANCELLED");
			stmt.setString("RTC_NUM", rtcNum);
			stmt.setString("PROGRESS1", "PG");
			stmt.setString("PROGRESS2", "CN");
			stmt.setString("CANCELLED", "F");
			stmt.setString("PRC_GEN", "F");
			if (stmt.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
								DataModel.getDefault().getCaption("PRC"),
								prcNum));

			// The privilege check follows the two updates above; a refusal rolls them back through
			// the catch.
			String strRegField = WaiterFactory.getWaiter(SysParameterHome.class).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			if (strRegField.equals("VENDER")) {
				if (!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_DELETE", currentVendeeId,
						error)) {
					throw new Exception(error.value);
				}
			} else if (strRegField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_DELETE", warehouseId, error)) {
					throw new Exception(error.value);
				}
			} else if (strRegField.equals("VENDER AND WAREHOUSE")) {
				if ((!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_DELETE", currentVendeeId,
						error))
						|| (!userPaHome.validate(null,
								"PURCHASE_RETURN_CONTRACT_DELETE", warehouseId,
								error))) {
					throw new Exception(error.value);
				}
			} else {
				if ((!userPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_DELETE", currentVendeeId,
						error))
						&& (!userPaHome.validate(null,
								"PURCHASE_RETURN_CONTRACT_DELETE", warehouseId,
								error)))
					throw new Exception(error.value);
			}

			// A forwarded contract has its own RTC's ST_RTC_NUM cleared before the rows go, and
			// the forwarded sales contract is detached further down.
			if (STRtcNum != null) {
				// 清空 RTC 中的 ST_RTC_NUM
				stmt
						.prepare("UPDATE RTC SET ST_RTC_NUM = NULL WHERE RTC_NUM = :RTC_NUM");
				stmt.setString("RTC_NUM", rtcNum);
				stmt.executeUpdate();
			}

			stmt
					.prepare("DELETE FROM PRC_AC WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setString("PRC_NUM", prcNum);
			stmt.executeUpdate();
			// 删除
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "PRC";
			// removeByKey deletes the PRC row for key, after the PRC_AC rows that reference it
			// were deleted.
			resolveHelper.removeByKey(key);
			if (bSRC_AUTO_GEN && bSRC_GEN) {
				boolean oldPasskey = userPaHome.hasPasskey();
				try {
					userPaHome.grantPasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", currentVendeeId);

					if (!WaiterFactory
							.getWaiter(SalesReturnContractHome.class).remove(
							new Object[] { currentVendeeId, srcNum }, error))
						throw new Exception(error.value);
				} finally {
					if (!oldPasskey) {
						userPaHome.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", ownerId);
				}
			}

			// Without SRC_GEN the RTC belongs to this side only, so its lines, box lines and
			// header are deleted. With SRC_GEN the RTC rows are left in place.
			if (!bSRC_GEN) {
				stmt.prepare("DELETE FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM");
				stmt.setString("RTC_NUM", rtcNum);
				stmt.executeUpdate();
				stmt.prepare("DELETE FROM RTC_BXI WHERE RTC_NUM = :RTC_NUM");
				stmt.setString("RTC_NUM", rtcNum);
				stmt.executeUpdate();
				stmt.prepare("DELETE FROM RTC WHERE RTC_NUM = :RTC_NUM");
				stmt.setString("RTC_NUM", rtcNum);
				stmt.executeUpdate();
			}

			// The forwarded sales contract's key is looked up from ST_RTC_NUM and that contract is
			// detached.
			if (STRtcNum != null) {
				SalesReturnContractHome saleCntHome = WaiterFactory
						.getWaiter(SalesReturnContractHome.class);
				if (!saleCntHome.detach(saleCntHome.getKeyByInnerId(STRtcNum),
						error)) {
					throw new Exception(error.value);
				}
			}

			Object[] vars = {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), prcNum };
			WaiterFactory.getWaiter(SysAuditHome.class)
					.audit(null, "PURCHASE_RETURN_CONTRACT_DELETE", vars);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	static {
		// Holds the same header select and 28-join chain that get builds inline, without a WHERE
		// clause.
		returnContractQuery = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, B.VENDEE_ID,"
				+ " B.PRC_GEN, A.PRC_NUM, A.RTC_NUM, A.PRC_TYPE, A.PR_BRDG_MODE, "
				+ " B.IS_PR_ITMD, B.IS_SR_ITMD, B.DOC_DATE, B.RTC_TYPE,"
				+ " B.PSC_REQD, B.PSC_NUM, Z.PUC_NUM, B.MULTI_IMPL, B.TASKS_IN_DELIV,"
				+ " B.TASKS_IN_RCV, U.PSA_CTLR, B.VENDER_ID, F.UNIT_CODE AS VENDER_CODE, F.UNIT_NAME AS VENDER_NAME, R.UNIT_NUM AS VENDER_NUM,"
				+ " B.VDE_FSCL_UNIT_ID, B.VDR_INVD, M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, M.UNIT_NAME AS VDE_FSCL_UNIT_NAME,"
				+ " B.ST_UNIT_ID, S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, H.UNIT_NAME AS ST_WAREH_NAME,"
				+ " B.VDE_WAREH_ID, V.UNIT_NUM AS VDE_WAREH_NUM, W.UNIT_NAME AS VDE_WAREH_NAME,"
				+ " B.SPL_ENABLED, B.EXBL_RATE, B.VDE_INVD, B.PRC_AUTO_GEN, B.PRC_AUTO_CHK,"
				+ " B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, N.UNIT_NAME AS VDR_FSCL_UNIT_NAME,"
				+ " B.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME, B.END_WAREH_ID, D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME,"
				+ " B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, Y.UNIT_NAME AS VDR_WAREH_NAME,"
				+ " B.TRAN_UNIT_ID, X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME,"
				+ " B.SRC_AUTO_GEN, B.SRC_AUTO_CHK, B.SRC_GEN, B.DR_DIFF_JGD,"
				+ " B.PRC_SITE, B.REQD_DATE, B.IS_CMS, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, B.ACC_VAL,"
				+ " B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.PROD_CAT_ID, Q.PROD_CAT_NAME,"
				+ " B.RTN_TYPE, B.EXPD_DATE, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_ADDR,"
				+ " B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV,"
				+ " B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, B.TTL_DELIV_VAL, B.TTL_DELIV_TAX, B.TTL_DELIV_MKV,"
				+ " B.TTL_RCV_QTY, B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, B.TTL_RCV_MKV,"
				+ " B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME,"
				+ " B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM,"
				+ " B.REMARKS, A.CHKR_ID, "
				+ " K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED,"
				+ " A.AC_REQD, A.AC_BND, A.AC_BNDR_ID, P.PRSNL_NUM AS AC_BNDR_NUM, O.FULL_NAME AS AC_BNDR_NAME, A.AC_BND_TIME, A.SR_FWDD,"
				+ " B.PRC_ATTR_1, B.PRC_ATTR_2, B.SRC_ATTR_1, B.SRC_ATTR_2 "
				+ " FROM ((((((((((((((((((((((((((((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
				+ " INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID AND B.END_WAREH_ID = D.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL O ON (A.AC_BNDR_ID = O.PRSNL_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AC_BNDR_ID = P.PRSNL_ID))"
				+ " LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID AND B.ST_UNIT_ID = S2.UNIT_ID)) "
				+ " LEFT OUTER JOIN SYS_UNIT S ON (B.ST_UNIT_ID = S.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID)) "
				+ " LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID)) "
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDEE_ID = X2.OWNER_ID AND B.TRAN_UNIT_ID = X2.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT Y2 ON (B.TRAN_UNIT_ID = Y2.UNIT_ID))"
				+ " LEFT OUTER JOIN VENDER U ON (B.VENDEE_ID = U.OWNER_ID AND B.VENDER_ID = U.VENDER_ID)) LEFT OUTER JOIN PUC Z ON (B.PSC_NUM = Z.PSC_NUM))";

		// Detail-line select joining RTC_DTL with PRODUCT and PROD_CLS, without a WHERE clause.
		itemLinesQuery = "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, "
				+ "C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, "
				+ " B.TAX, B.MKV, B.DELIV_QTY, B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL, B.RCV_TAX, B.RCV_MKV, B.REMARKS"
				+ " FROM (((PRC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";

		// Box-line select; prices come from the per-class maximum over RTC_DTL. For an EGN_STR
		// such as "ab@42" the last join picks SYS_UNIT 42, and without an '@' it matches nothing.
		bxiLinesQuery = "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, "
				+ "B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM,"
				+ " B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.BOX, B.DELIV_BOX, B.RCV_BOX, B.REMARKS, "
				+ "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, "
				+ " D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV "
				+ " FROM ((((("
				+ "PRC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN "
				+ " PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN "
				+ " (SELECT "
				+ " A.RTC_NUM, B.PROD_CLS_ID, "
				+ " MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, "
				+ " MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, "
				+ " MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV "
				+ " FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
				+ " GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D "
				+ " ON (B.RTC_NUM = D.RTC_NUM AND "
				+ " B.PROD_CLS_ID = D.PROD_CLS_ID)) "
				+ " LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) "
				+ " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, "
				+ "$STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";

		// Extra-cost select over PRC_AC joined with PROD_CLS, without a WHERE clause.
		appCostQuery = "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.APP_COST "
				+ "FROM ((PRC A INNER JOIN PRC_AC B ON "
				+ "(A.UNIT_ID = B.UNIT_ID AND A.PRC_NUM = B.PRC_NUM)) INNER JOIN "
				+ " PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";

		// Loads the ".Res" bundle of this package. It is assigned here, after the query strings,
		// because the field is static final.
		resourceBundle = ResourceBundle.getBundle(PurchaseReturnContractWaiter.class
				.getPackage().getName()
				+ ".Res");
	}

	/**
	 * Registers the PRC's delivery task with GoodsDeliveryTaskHome using attributes read from the
	 * RTC: warehouse, document date, delivery mode, receiving unit and warehouse, MULTI_IMPL and
	 * the quantity and value still to deliver. When no PRC row matches, nothing is registered and
	 * no error is raised.
	 */
	private void registerDeliveryTask(Object key,
			Boolean autoExec) throws Exception {
		BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
		String prcNum = (String) (((Object[]) key)[1]);

		NamedStatement statement = new NamedStatement(TxUnit.getConnection());

		// The quantity and value are what remains. For example TTL_QTY 100 with TTL_DELIV_QTY 40
		// gives 60, and a null delivered total counts as 0, so a fresh contract reports its full
		// totals.
		statement.prepare(
				"SELECT B.DOC_DATE, B.MULTI_IMPL, B.IS_CMS,"
						+ " B.VDE_WAREH_ID, C.OWNER_ID AS DELIV_UNIT_ID,"
						+ " B.VENDER_ID, B.VDR_WAREH_ID,"
						+ " B.TTL_QTY - $IIF$(B.TTL_DELIV_QTY IS NULL, 0, B.TTL_DELIV_QTY) AS TTL_QTY,"
						+ " B.TTL_VAL - $IIF$(B.TTL_DELIV_VAL IS NULL, 0, B.TTL_DELIV_VAL) AS TTL_VAL,"
						+ " B.REMARKS" + " FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
						+ " LEFT OUTER JOIN WAREH C ON (B.VDE_WAREH_ID = C.WAREH_ID)"
						+ " WHERE A.UNIT_ID = " + ":UNIT_ID AND A.PRC_NUM = " + ":PRC_NUM");
		statement.setBigDecimal("UNIT_ID", unitId);
		statement.setString("PRC_NUM", prcNum);

		ResultSet resultSet = statement.executeQuery();

		if (resultSet.next()) {
			HashMap taskAttrs = new HashMap();

			taskAttrs.put("WAREH_ID", resultSet.getBigDecimal("VDE_WAREH_ID"));
			taskAttrs.put("TASK_DOC_DATE", resultSet.getDate("DOC_DATE"));
			// DELIV_MODE is "CDPR" when IS_CMS is set and "PURT" otherwise.
			taskAttrs.put("DELIV_MODE",
					BoolStr.getBoolean(resultSet.getString("IS_CMS"))
							? "CDPR" : "PURT");
			taskAttrs.put("RCV_UNIT_ID", resultSet.getBigDecimal("VENDER_ID"));
			taskAttrs.put("RCV_WAREH_ID",
					resultSet.getBigDecimal("VDR_WAREH_ID"));
			taskAttrs.put("MULTI_IMPL", resultSet.getString("MULTI_IMPL"));
			taskAttrs.put("TTL_QTY", resultSet.getBigDecimal("TTL_QTY"));
			taskAttrs.put("TTL_VAL", resultSet.getBigDecimal("TTL_VAL"));

			// A null autoExec leaves AUTO_EXEC out of the attributes; TRUE or FALSE is stored
			// through BoolStr.getString.
			if (autoExec != null) {
				taskAttrs.put("AUTO_EXEC", BoolStr.getString(autoExec));
			}

			taskAttrs.put("REMARKS", resultSet.getString("REMARKS"));

			BigDecimal unitId2 = resultSet.getBigDecimal("DELIV_UNIT_ID");

			// Fall back to the contract's own unit when the warehouse has no owner
			if (unitId2 == null) {
				unitId2 = unitId;
			}

			resultSet.close();

			GoodsDeliveryTaskHome taskWaiter = WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			VariantHolder bool = new VariantHolder();

			// The task is registered under the delivering unit, and the task waiter's failure
			// message arrives through bool.value and is thrown.
			if (!taskWaiter.register(unitId2, "PRC", unitId, prcNum, taskAttrs,
					bool)) {
				throw new Exception((String) (bool.value));
			}
		}

		statement.close();
	}

	/**
	 * Removes the PRC's delivery task. The delivering unit is found from the owner of the vendee
	 * warehouse, falling back to the PRC's own unit, the same rule registerDeliveryTask uses.
	 */
	private void deregisterDeliveryTask(Object key) throws Exception {
		BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
		String prcNum = (String) (((Object[]) key)[1]);

		NamedStatement statement = new NamedStatement(TxUnit.getConnection());

		statement.prepare(
				"SELECT C.OWNER_ID AS DELIV_UNIT_ID"
						+ " FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
						+ " LEFT OUTER JOIN WAREH C ON (B.VDE_WAREH_ID = C.WAREH_ID)"
						+ " WHERE A.UNIT_ID = " + ":UNIT_ID AND A.PRC_NUM = " + ":PRC_NUM");
		statement.setBigDecimal("UNIT_ID", unitId);
		statement.setString("PRC_NUM", prcNum);

		ResultSet resultSet = statement.executeQuery();

		// When no PRC row matches, nothing is deregistered and no error is raised.
		if (resultSet.next()) {
			BigDecimal unitId2 = resultSet.getBigDecimal("DELIV_UNIT_ID");

			if (unitId2 == null) {
				unitId2 = unitId;
			}

			resultSet.close();

			GoodsDeliveryTaskHome taskWaiter = WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			VariantHolder bool = new VariantHolder();

			if (!taskWaiter.deregister(unitId2, "PRC", unitId, prcNum, bool)) {
				throw new Exception((String) (bool.value));
			}
		}

		statement.close();
	}

	/**
	 * Releases everything check registered, for abolish and venderAbolished. For a
	 * non-intermediate contract this means the quota freeze, pending stock, demand and boxes; then
	 * the money booking under the usual controller rule and the delivery task. A forwarded sales
	 * contract is detached and may be abolished. Any failure formats errorHolder, marks rollback
	 * and returns false.
	 */
	private boolean undoReturnContract(Object args_addr,
																		 VariantHolder<String> errorHolder) {
		try {
			BigDecimal unit_id = (BigDecimal) ( (Object[]) args_addr)[0];
			String prc_num = (String) ( (Object[]) args_addr)[1];

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare(
					"SELECT A.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, " +
					"B.RTNA_INVD, B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, " +
					"B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.IS_SR_ITMD, B.IS_PR_ITMD, " +
					"B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.PROGRESS " +
					"FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			statement.setBigDecimal("UNIT_ID", unit_id);
			statement.setString("PRC_NUM", prc_num);
			ResultSet rs = statement.executeQuery();
			rs.next();

			String rtc_num = rs.getString("RTC_NUM");
			boolean bxi_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
			boolean rtna_invd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
			BigDecimal vde_wareh_id = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal vendee_id = rs.getBigDecimal("VENDEE_ID");
			BigDecimal vdr_fscl_unit_id = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
			BigDecimal vde_fscl_unit_id = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
			BigDecimal tran_unit_id = rs.getBigDecimal("TRAN_UNIT_ID");

			boolean is_sr_itmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean is_pr_itmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			String itmd_rtc_num = rs.getString("ITMD_RTC_NUM");
			String st_rtc_num = rs.getString("ST_RTC_NUM");
			rs.close();

			// detach quota
			if (!is_sr_itmd && !is_pr_itmd) {
				// The vender agreement's RTN_CTRL decides which quota freeze is released; other
				// values release nothing.
				if (rtna_invd) {
					PurchaseAgreementHome paHome = WaiterFactory.getWaiter(PurchaseAgreementHome.class);
					VariantHolder paSet = new VariantHolder();
					paSet.value = new RecordSet[4];
					( (RecordSet[]) paSet.value)[0] = new RecordSet();
					if (!paHome.getByVendee(vender_id, paSet, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					String rtn_ctrl = ( (RecordSet[]) paSet.value)[0].getRecord(0).
							getField("RTN_CTRL").getString();
					if (rtn_ctrl.equals("Q")) {
						// process quota
						PurchaseRtqQuotaHome rtqHome = WaiterFactory.getWaiter(
										PurchaseRtqQuotaHome.class);
						if (!rtqHome.defreeze(vender_id,
																	"PRC",
																	unit_id,
																	prc_num,
																	errorHolder)) {
							throw new Exception(errorHolder.value);
						}
					}
					else if (rtn_ctrl.equals("V")) {
						// process value quota
						PurchaseRtvQuotaHome rtvHome = WaiterFactory.getWaiter(
										PurchaseRtvQuotaHome.class);
						if (!rtvHome.defreeze(vender_id,
																	"PRC",
																	unit_id,
																	prc_num,
																	errorHolder)) {
							throw new Exception(errorHolder.value);
						}
					}
				}
			}
			// detach stock demand
			if (!is_sr_itmd && !is_pr_itmd) {
				// Pending stock is released for both types "BK" and "CM" at the vendee warehouse,
				// or at the vendee when there is none, together with the matching demand.
				if (bxi_enabled == true) {
					// detach assorted stock demand
					AssortedStockHome asHome = WaiterFactory.getWaiter(AssortedStockHome.class);
					if (!asHome.deregisterPending(vde_wareh_id == null ? vendee_id :
																				vde_wareh_id, "BK;CM",
																				"PRC", unit_id, prc_num, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					DemandBxiHome demandHome = WaiterFactory.getWaiter(DemandBxiHome.class);
					if (!demandHome.deregister(unit_id, "PRC", prc_num, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}
				else {
					// detach stock demand
					StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
					if (!stockHome.
							deregisterPending(vde_wareh_id == null ? vendee_id : vde_wareh_id,
																"BK;CM", "PRC", unit_id, prc_num, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					DemandHome demandHome = WaiterFactory.getWaiter(DemandHome.class);
					if (!demandHome.deregister(unit_id, "PRC", prc_num, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}
				// unattach boxes from the document
				BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);
				// Every box still attached to the document with type "CM" is released.
				if(!boxHome.unattachByDoc("PRC", unit_id, prc_num, null,"CM", errorHolder)){
					throw new Exception(errorHolder.value);
				}
			}
			SysParameterHome sysp = WaiterFactory.getWaiter(
					SysParameterHome.class);
			// Same three money-controller cases as in check; in each of them a "DV" booking on
			// differing fiscal units is revoked under Global.GLOBAL_ID, without the ACC_VAL test
			// check applies.
			if (((is_sr_itmd || is_pr_itmd) &&
					 sysp.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")) ||
					(!is_sr_itmd && !is_pr_itmd && itmd_rtc_num != null &&
					 sysp.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E")) ||(!is_sr_itmd && !is_pr_itmd && itmd_rtc_num == null)) {
				String tran_ps_cont_mode = sysp.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
				// The counterpart fiscal unit is chosen by the same rule as at check time, so the
				// revoke matches the booking made then.
				BigDecimal unit_id_from = tran_unit_id != null && tran_ps_cont_mode.equals("T") ? tran_unit_id : vdr_fscl_unit_id;

				if (vde_fscl_unit_id != null &&
						unit_id_from != null &&
						vde_fscl_unit_id.compareTo(unit_id_from) != 0) {
					CurrentAccountBookerHome bookHome = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);

					// get workdate
					SysInformationHome sysinfoHome = WaiterFactory.getWaiter(
									SysInformationHome.class);
					Date bkd = sysinfoHome.date();

					if (!bookHome.revoke(vde_fscl_unit_id, Global.GLOBAL_ID,
															 bkd, "PRC", unit_id, prc_num, "DV", null, "",
															 errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}
			}

			// Intermediate contracts hold no delivery task, so only the others have theirs
			// removed.
			if ( (!is_sr_itmd && !is_pr_itmd)) {
				deregisterDeliveryTask(args_addr);
			}

			// detach sales return contract
			if (st_rtc_num != null && st_rtc_num.length() > 0) {
				String src_num = null;

				// The forwarded sales contract is found by its RTC number in SRC; when none
				// matches, src_num stays null and is still passed to detach.
				statement.prepare(
						"SELECT A.SRC_NUM FROM SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.RTC_NUM = :RTC_NUM");
				statement.setString("RTC_NUM", st_rtc_num);
				rs = statement.executeQuery();
				if (rs.next()) {
					src_num = rs.getString("SRC_NUM");
				}
				rs.close();

				SalesReturnContractHome srcHome = WaiterFactory.getWaiter(
								SalesReturnContractHome.class);
				// detach is called with this PRC's unit id and the SRC number, and ST_RTC_NUM on
				// this RTC is cleared right after.
				if (!srcHome.detach(new Object[] {unit_id, src_num}, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				statement.prepare(
						"UPDATE RTC SET ST_RTC_NUM = NULL WHERE RTC_NUM = :RTC_NUM");
				statement.setString("RTC_NUM", rtc_num);
				statement.executeUpdate();

				// auto abolish sales return contract
				SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class);
				// With auto-forwarding on, the forwarded sales contract is abolished only when its
				// RTC is still not cancelled, found by the no-op update returning 1.
				if (BoolStr.getBoolean(sysp.getValue(
						"PURCHASE_RETURN_CONTRACT_AUTO_FORWARD"))) {
					statement.prepare(
							"UPDATE RTC SET CANCELLED = CANCELLED WHERE RTC_NUM = :RTC_NUM AND CANCELLED = :CANCELLED ");
					statement.setString("RTC_NUM", st_rtc_num);
					statement.setString("CANCELLED", "F");
					if (statement.executeUpdate() == 1) {
						// Skips the abolish when the environment entry RT_AUTO_FORWARD_SAVEPOINT
						// equals the forwarded RTC number. uncheck sets that entry to its own RTC
						// number around the abolish it starts.
						String txId = (String)WaiterFactory.getEnv("RT_AUTO_FORWARD_SAVEPOINT");
						if(txId == null || !txId.equals(st_rtc_num)){
							boolean hasPasskey = paHome.hasPasskey();
							try{
								paHome.grantPasskey();
								if (!srcHome.abolish(new Object[] {unit_id, src_num},
																		 null, errorHolder)) {
									throw new Exception(errorHolder.value);
								}
							}finally{
								if(!hasPasskey){
									paHome.revokePasskey();
								}
							}
						}
					}
				}
			}
			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Finds the current account between a unit and a partner. It returns null when
	 * AccountBookHome.precheck reports the unit's book switched off. Otherwise it returns CA_ID of
	 * the first record CurrentAccountHome.getByUnit gives for the PS_CA_TYPE account type.
	 */
	private BigDecimal findCurrentAccountId(BigDecimal unitId,
																					BigDecimal partnerId) throws Exception {
		VariantHolder errorHolder = new VariantHolder();

		// check currentaccount on/off
		AccountBookHome bookHome = WaiterFactory.getWaiter(AccountBookHome.class);
		VariantHolder turnOff = new VariantHolder();
		// precheck puts a Boolean into turnOff; a false return of precheck itself is thrown with
		// its message.
		if (!bookHome.precheck(unitId, null, turnOff, errorHolder)) {
			throw new Exception( (String) errorHolder.value);
		}
		if ( ( (Boolean) turnOff.value).booleanValue()) {
			return null;
		}

		// check ca_type
		SysParameterHome sysp = WaiterFactory.getWaiter(SysParameterHome.class);
		String caType = sysp.getValue("PS_CA_TYPE");

		CurrentAccountHome caHome = WaiterFactory.getWaiter(
				CurrentAccountHome.class);
		VariantHolder caSet = new VariantHolder();
		RecordSet caRs;
		caSet.value = caRs = new RecordSet();
		if (!caHome.getByUnit(unitId, partnerId, caType, caSet, errorHolder)) {
			throw new Exception( (String) errorHolder.value);
		}

		// The first record is used; the number of accounts a unit and partner may have is decided
		// inside CurrentAccountHome.
		return caRs.getRecord(0).getField("CA_ID").getNumber();
	}

	/**
	 * Settles a purchase return contract identified by the key {unit id, PRC number}. It freezes
	 * return quota, registers pending stock, demand and accredits, then updates related contracts.
	 * It returns true on success. On any failure it returns false, puts the formatted error in
	 * message and marks the transaction for rollback.
	 */
	private boolean settleReturnContract(Object key, VariantHolder<String> message) {
	  try{
		// The session's OWNER_ID is saved so it can be put back after reusing the executive
		// contract under its own unit.
		BigDecimal term = ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

		// -- prc query --
		BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
		String prcNum = (String) ((Object[]) key)[1];

		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
		// Reads the header with ACC_VAL and TTL_DELIV_VAL turned to 0 when null, so the remainder
		// arithmetic below works on undelivered contracts too.
		stmt.prepare(
			"SELECT A.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, " +
			"B.ACC_ENABLED, B.RTNA_INVD, RTN_ACC_SITE, B.IS_SR_ITMD, B.IS_PR_ITMD," +
			" B.ITMD_RTC_NUM, B.EXEC_RTC_NUM, B.ST_RTC_NUM, B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, " +
			"B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.SRC_DOC_TYPE, " +
			"$IIF$(B.ACC_VAL IS NULL, 0, B.ACC_VAL) AS ACC_VAL, B.TTL_VAL, " +
			"$IIF$(B.TTL_DELIV_VAL IS NULL, 0, TTL_DELIV_VAL) AS DELIV_VAL FROM " +
			"(PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
			"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
		stmt.setBigDecimal("UNIT_ID", unitId);
		stmt.setString("PRC_NUM", prcNum);
		ResultSet rs = stmt.executeQuery();
		rs.next();

		String rtcNum = rs.getString("RTC_NUM");
		boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
		BigDecimal warehId = rs.getBigDecimal("VDE_WAREH_ID");
		BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");

		BigDecimal vderFsclUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
		BigDecimal vdeFsclUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
		BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");

		BigDecimal delivVal = rs.getBigDecimal("DELIV_VAL");
		BigDecimal ttlVal = rs.getBigDecimal("TTL_VAL");
		BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
		boolean rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));

		boolean accEnabled = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
		BigDecimal accVal = rs.getBigDecimal("ACC_VAL");
		String rtnAccSite = rs.getString("RTN_ACC_SITE");

		boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
		boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
		String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
		String execRtcNum = rs.getString("EXEC_RTC_NUM");
		String stRtcNum = rs.getString("ST_RTC_NUM");
		String srcDocType = rs.getString("SRC_DOC_TYPE");

		rs.close();


		// -- freeze rtq/rtv quota --
		if (!isSrItmd && !isPrItmd && rtnaInvd) {
		  // query return control of the vender's agreement
		  PurchaseAgreementHome pah = WaiterFactory.
			  getWaiter(PurchaseAgreementHome.class);
		  VariantHolder varhOut = new VariantHolder();
		  RecordSet rsOut[] = new RecordSet[4];
		  rsOut[0] = new RecordSet();
		  varhOut.value = rsOut;

		  if (!pah.getByVendee(venderId, varhOut, message)) {
			throw new Exception(message.value);
		  }

		  RecordSet[] recordSets = ( (RecordSet[]) varhOut.value);
		  String rtnCtrl = recordSets[0].getRecord(0).getField("RTN_CTRL").getString();
		  if (rtnCtrl.equals("Q")) {
			// query the qty in each product class
			RecordSet rs1 = new RecordSet();
			stmt.prepare(
				"SELECT B.PROD_CLS_ID, SUM(A.QTY- $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY)) AS QTY " +
				"FROM ( RTC_DTL A INNER JOIN PRODUCT B ON " +
				"(A.PROD_ID = B.PROD_ID))WHERE A.RTC_NUM = :RTC_NUM GROUP BY B.PROD_CLS_ID ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RTC_NUM", rtcNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);

			PurchaseRtqQuotaHome rtqQuh = WaiterFactory.
				getWaiter(PurchaseRtqQuotaHome.class);
			if (!rtqQuh.freeze(venderId, "PRC", unitId, prcNum, rs1, message)) {
			  throw new Exception(message.value);
			}
		  }
		  else if (rtnCtrl.equals("V")) {
			// compute the value not yet delivered
			BigDecimal rtvValue = new BigDecimal(ttlVal.doubleValue() -
												 delivVal.doubleValue()).setScale(
				2, BigDecimal.ROUND_HALF_UP);

			// Under "V" the value still open, TTL_VAL minus the delivered value computed in
			// double, is frozen. For example 1000 with 400 delivered freezes 600.00.
			PurchaseRtvQuotaHome rtvQuh = WaiterFactory.
				getWaiter(PurchaseRtvQuotaHome.class);
			if (! (rtvQuh.freeze(venderId, "PRC", unitId, prcNum, rtvValue,
								 message))) {
			  throw new Exception(message.value);
			}
		  }
		}

		// -- get stock type --
		SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
		// Same stock type rule as check: only a "CM" entry for "PRC" is kept, anything else
		// becomes "BK".
		String stockType = null;
		String v = sph.getValue("DOC_STOCK_TYPE_HOLDING");
		if (v.length() > 0) {
		  stockType = new PatternedCodeTable(v).get(new String[] {"PRC"}, null);
		}

		if (stockType == null || !stockType.equals("CM")) {
		  stockType = "BK";
		}

		// -- register pending --
		RecordSet rs1 = new RecordSet();
		if (!isSrItmd && !isPrItmd) {
		  if (bxiEnabled) {
			// Only the undelivered remainder is registered as pending. For example a box line with
			// BOX 5 and DELIV_BOX 2 registers 3, and lines with nothing left are not included.
			stmt.prepare(
			   "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, " +
			   "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, " +
			   "(A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) AS QTY " +
			   "FROM RTC_BXI A " +
			   "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
			   "WHERE A.RTC_NUM = :RTC_NUM AND " +
			   "(A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) <> 0");
			stmt.setString("RTC_NUM", rtcNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);

			//  pending
			AssortedStockHome ash = WaiterFactory.getWaiter(AssortedStockHome.class);
			// The same remainder rows that go to stock are then registered as demand.
			if (!ash.registerPending(warehId == null ? vendeeId : warehId,
									 stockType, "PRC", unitId, prcNum, rs1, false,
									 message)) {
			  throw new Exception(message.value);
			}

			DemandBxiHome dbh = WaiterFactory.getWaiter(DemandBxiHome.class);
			if (! dbh.register(unitId, "PRC", prcNum, rs1, message)) {
			  throw new Exception(message.value);
			}
		  }
		  else{
			stmt.prepare(
				"SELECT A.PROD_ID, C.STK_ADOPTED, " +
				"(A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) AS QTY " +
				"FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
				"INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
				"WHERE A.RTC_NUM = :RTC_NUM AND " +
				"(A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0");
			stmt.setString("RTC_NUM", rtcNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);

			//  pending
			StockHome sh = WaiterFactory.getWaiter(StockHome.class);
			if (!sh.registerPending(warehId == null ? vendeeId : warehId,
									 stockType, "PRC", unitId, prcNum, rs1, false,
									 message)) {
			  throw new Exception(message.value);
			}

			DemandBxiHome dbh = WaiterFactory.getWaiter(DemandBxiHome.class);
			if (! dbh.register(unitId, "PRC", prcNum, rs1, message)) {
			  throw new Exception(message.value);
			}
		  }


		  // -- reattach box --
		  BoxHome bh = WaiterFactory.getWaiter(BoxHome.class);
		  // Boxes of the document are reattached with type "CM", as at check time.
		  if (!bh.reattachByDoc("PRC", unitId, prcNum, null, "CM",
								message)) {
			throw new Exception(message.value);
		  }
		}

		// -- intermediate money controller --
		if ( (isSrItmd || isPrItmd) &&
			sph.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I") ||
			(!isSrItmd && !isPrItmd && itmdRtcNum != null &&
			 sph.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E")) ||
			(!isSrItmd && !isPrItmd && itmdRtcNum == null)) {

		  // -- get the controller unit --
		  BigDecimal unitId1 = null;
		  // Same choice of counterpart as in check: the transit unit under mode "T", otherwise the
		  // vender's fiscal unit.
		  String tpmc = sph.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
		  if (tranUnitId != null && tpmc.equals("T")) {
			unitId1 = tranUnitId;
		  }
		  else {
			unitId1 = vderFsclUnitId;
		  }

		  // -- make accredit --
		  if (unitId1 != null && vdeFsclUnitId != null &&
			  unitId1.compareTo(vdeFsclUnitId) != 0) {
			// Books the undelivered share of ACC_VAL: (TTL_VAL - delivered) * ACC_VAL / TTL_VAL,
			// half up to 2 places. For example (1000 - 400) * 50 / 1000 gives 30.00. A zero
			// TTL_VAL or a zero result books nothing.
			if (accEnabled && rtnAccSite.equals("CK") && accVal != null &&
				accVal.compareTo(BigDecimal.ZERO) != 0) {
			  CurrentAccountBookerHome cabh = WaiterFactory.
				  getWaiter(CurrentAccountBookerHome.class);
			  BigDecimal caId = findCurrentAccountId(vdeFsclUnitId, unitId1);

			  if (caId != null) {
				Date date = WaiterFactory.getWaiter(
					SysInformationHome.class).date();
				String cab10Type = "DV";
				String contractNum = null;

				  if (delivVal == null) {
					  delivVal = BigDecimal.ZERO;
				  }

				  BigDecimal value = BigDecimal.ZERO;
				  if (ttlVal.compareTo(BigDecimal.ZERO) != 0) {
					  value = ttlVal.subtract(delivVal).multiply(accVal).divide(ttlVal, 2, BigDecimal.ROUND_HALF_UP);
				  }

				  if (value.compareTo(BigDecimal.ZERO) != 0) {
					  if (! (cabh.accredit(vdeFsclUnitId, caId, date, "PRC", unitId,
										   prcNum, cab10Type, contractNum, value,
										   BigDecimal.ZERO, "", message))) {
						  throw new Exception(message.value);
					  }
				  }
			  }
			}
		  }
		}

		// -- register delivery task --
		if (!isSrItmd && !isPrItmd && stRtcNum != null &&
			(srcDocType == null || !srcDocType.equals("RGO"))) {
		  // The task gets AUTO_EXEC "F", and only when the contract is non-intermediate, has
		  // ST_RTC_NUM set and SRC_DOC_TYPE is not "RGO".
		  registerDeliveryTask(key, Boolean.FALSE);
		}

		// -- change progress --
		if (isSrItmd || isPrItmd) {
		  // For an intermediate contract, the PRC of its executive contract is found from
		  // EXEC_RTC_NUM and reused under that PRC's unit, with four empty record sets to receive
		  // the result.
		  stmt.prepare("SELECT UNIT_ID, PRC_NUM FROM PRC WHERE RTC_NUM = :RTC_NUM");
		  stmt.setString("RTC_NUM", execRtcNum);
		  rs = stmt.executeQuery();
		  rs.next();

		  BigDecimal prcUnitId = rs.getBigDecimal("UNIT_ID");
		  String prcNum1 = rs.getString("PRC_NUM");
		  rs.close();

		  PurchaseReturnContractHome prch = WaiterFactory.
			  getWaiter(PurchaseReturnContractHome.class);
		  Object[] prcKey = new Object[] {prcUnitId, prcNum1};
		  try {
			  WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prcUnitId);
			  VariantHolder varhOut1 = new VariantHolder();
			  RecordSet rsOut1[] = new RecordSet[4];
			  rsOut1[0] = new RecordSet();
			  rsOut1[1] = new RecordSet();
			  rsOut1[2] = new RecordSet();
			  rsOut1[3] = new RecordSet();
			  varhOut1.value = rsOut1;
			  if (! (prch.reuse(prcKey, varhOut1, message))) {
				throw new Exception(message.value);
			  }
		  }finally {
			  WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", term);
		}
		}
		else {
		  // -- check whether the return contract is closed --
		  stmt.prepare(
			  "UPDATE RTC SET PROGRESS = PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS");
		  // A no-op update that tests whether this RTC is at "CL". It only runs when ST_RTC_NUM is
		  // set, because the && stops before it otherwise.
		  stmt.setString("RTC_NUM", rtcNum);
		  stmt.setString("PROGRESS", "CL");
		  if ( ( (stRtcNum != null) && (stmt.executeUpdate() != 0))) {
			// -- change sales return's progress state --
			// set passkey true
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			boolean isPassKey = userPa.hasPasskey();
			try {
			  userPa.grantPasskey();

			  // reuse sales return
			  SalesReturnContractHome srch = WaiterFactory.
				  getWaiter(SalesReturnContractHome.class);
			  // The forwarded sales contract is reused while holding the passkey; its key comes
			  // from this RTC number through getKeyByInnerId.
			  if (!srch.reuse(srch.getKeyByInnerId(rtcNum), null, message)) {
				throw new Exception(message.value);
			  }
			}
			finally {
			  if (!isPassKey) {
				userPa.revokePasskey();
			  }
			}
		  }
		}
		return true;
	  }
	  catch (Exception ex) {
		ExceptionFormat.format(ex, message);
	  }

	  // Reached only from the catch, since the try returns true on success.
	  TxUnit.setRollback();
	  return false;
	}

	/**
	 * Completes a closed purchase return contract given as {UNIT_ID, PRC_NUM}: the reverse of
	 * settleReturnContract for what is left undelivered. A direct contract releases its frozen
	 * return quota, its pending stock and demand and its boxes, and drops its delivery task; the
	 * accredit booked for it is revoked under the same money-controller rule; an intermediate
	 * contract closes its executing contract instead. Any failure puts the formatted error in
	 * errorHolder, marks the transaction for rollback and returns false.
	 */
	private boolean completeReturnContract(Object key, VariantHolder<String> errorHolder) {
		// Saved before the try so that the finally block can put OWNER_ID back on every path,
		// including success when it was not changed.
		BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare(
					"SELECT A.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, B.RTNA_INVD, " +
					"B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, " +
					"B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM " +
					"FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) " +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PRC_NUM", prcNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			boolean rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehId = rs.getBigDecimal("VDE_WAREH_ID");
			// Stock is addressed at the vendee when there is no vendee warehouse, decided once
			// here for both stock homes below.
			if (warehId == null) {
				warehId = rs.getBigDecimal("VENDEE_ID");
			}
			BigDecimal vdrFsclUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
			BigDecimal vdeFsclUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
			boolean itmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"))
					|| BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
			String execRtcNum = rs.getString("EXEC_RTC_NUM");
			rs.close();

			if (!itmd) {
				// The quota frozen by settleReturnContract follows the vender agreement's RTN_CTRL.
				if (rtnaInvd) {
					VariantHolder agreement = new VariantHolder();
					agreement.value = new RecordSet[] {new RecordSet(), null, null, null};
					if (!WaiterFactory.getWaiter(PurchaseAgreementHome.class)
							.getByVendee(venderId, agreement, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					// Only "Q" and "V" release a freeze; the two ifs cannot both apply to one
					// RTN_CTRL value.
					String rtnCtrl = ((RecordSet[]) agreement.value)[0].getRecord(0).getField("RTN_CTRL").getString();
					if (rtnCtrl.equals("Q") && !WaiterFactory.getWaiter(
							PurchaseRtqQuotaHome.class).defreeze(venderId, "PRC", unitId, prcNum, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					if (rtnCtrl.equals("V") && !WaiterFactory.getWaiter(
							PurchaseRtvQuotaHome.class).defreeze(venderId, "PRC", unitId, prcNum, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}
				// The && stops at the first failure, so a failed deregisterPending skips the
				// demand release. Either failure, or a failed box unattach, throws the message
				// left in errorHolder.
				boolean released = bxiEnabled
						? WaiterFactory.getWaiter(AssortedStockHome.class)
								.deregisterPending(warehId, "BK;CM", "PRC", unitId, prcNum, errorHolder)
							&& WaiterFactory.getWaiter(DemandBxiHome.class)
								.deregister(unitId, "PRC", prcNum, errorHolder)
						: WaiterFactory.getWaiter(StockHome.class)
								.deregisterPending(warehId, "BK;CM", "PRC", unitId, prcNum, errorHolder)
							&& WaiterFactory.getWaiter(DemandHome.class)
								.deregister(unitId, "PRC", prcNum, errorHolder);
				if (!released || !WaiterFactory.getWaiter(BoxHome.class)
						.unattachByDoc("PRC", unitId, prcNum, null, "CM", errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
			String controller = sph.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER");
			// && binds tighter than ||, so these are the same three money-controller cases written
			// with parentheses in the other methods.
			if (itmd && controller.equals("I") || !itmd && itmdRtcNum != null && controller.equals("E")
					|| !itmd && itmdRtcNum == null) {
				BigDecimal fromUnitId = tranUnitId != null
						&& sph.getValue("TRANSIT_PS_MONEY_CONTROL_MODE").equals("T") ? tranUnitId : vdrFsclUnitId;
				if (fromUnitId != null && vdeFsclUnitId != null && fromUnitId.compareTo(vdeFsclUnitId) != 0) {
					Date date = WaiterFactory.getWaiter(SysInformationHome.class).date();
					if (!WaiterFactory.getWaiter(CurrentAccountBookerHome.class)
							.revoke(vdeFsclUnitId, Global.GLOBAL_ID, date, "PRC", unitId, prcNum, "DV", null, "",
									errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}
			}

			if (!itmd) {
				deregisterDeliveryTask(key);
			} else {
				// The executing contract is closed under its own unit, as OWNER_ID is read from the
				// session context.
				stmt.prepare("SELECT UNIT_ID, PRC_NUM FROM PRC WHERE RTC_NUM = :RTC_NUM");
				stmt.setString("RTC_NUM", execRtcNum);
				rs = stmt.executeQuery();
				rs.next();
				Object[] execKey = new Object[] {rs.getBigDecimal("UNIT_ID"), rs.getString("PRC_NUM")};
				rs.close();
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", execKey[0]);
				VariantHolder output = new VariantHolder();
				output.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
				if (!WaiterFactory.getWaiter(PurchaseReturnContractHome.class)
						.close(execKey, output, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}
			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			TxUnit.setRollback();
			return false;
		}
		finally {
			// Runs on every exit, so the executive contract's close cannot leave OWNER_ID set to
			// another unit.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
		}
	}

	/**
	 * Fills the record sets in recordSetsHolder with the columns of the header, line, box-line and
	 * extra-cost queries. The caller passes null slots for sets it does not need. A null holder
	 * value is replaced by four new TransientRecordSets. Failures only format the message; nothing
	 * is written, so no rollback is marked.
	 */
	public boolean getStructure(VariantHolder<Object> recordSetsHolder,
															VariantHolder<String> errorHolder) throws
			RemoteException {
		try {
			if (recordSetsHolder.value == null) {
				recordSetsHolder.value = new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet(),
				};
			}
			RecordSet prcSet = ( (RecordSet[]) recordSetsHolder.value)[0];
			RecordSet itemSet = ( (RecordSet[]) recordSetsHolder.value)[1];
			RecordSet bxiSet = ( (RecordSet[]) recordSetsHolder.value)[2];
			RecordSet appCostSet = ( (RecordSet[]) recordSetsHolder.value)[3];
			NamedStatement statement = new NamedStatement(TxUnit.
					getConnection());
			// The queries match no rows; they only load the record set structures.
			if (prcSet != null) {
				statement.
						prepare("SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME," + " B.VENDEE_ID," + " B.PRC_GEN, A.PRC_NUM, A.RTC_NUM, A.PRC_TYPE, A.PR_BRDG_MODE," + "  B.IS_PR_ITMD, B.IS_SR_ITMD, B.DOC_DATE, B.RTC_TYPE, B.PSC_REQD, B.PSC_NUM, Z.PUC_NUM," + " B.MULTI_IMPL, B.TASKS_IN_DELIV, B.TASKS_IN_RCV, U.PSA_CTLR," + " B.VENDER_ID, F.UNIT_CODE AS VENDER_CODE, F.UNIT_NAME AS VENDER_NAME, R.UNIT_NUM AS VENDER_NUM," + " B.VDE_FSCL_UNIT_ID, B.VDR_INVD, M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, M.UNIT_NAME AS VDE_FSCL_UNIT_NAME," +
								" B.ST_UNIT_ID, S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, H.UNIT_NAME AS ST_WAREH_NAME, B.VDE_WAREH_ID, V.UNIT_NUM AS VDE_WAREH_NUM, W.UNIT_NAME AS VDE_WAREH_NAME," +
								" B.SPL_ENABLED, B.EXBL_RATE, B.VDE_INVD," +
								" B.PRC_AUTO_GEN, B.PRC_AUTO_CHK, B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, N.UNIT_NAME AS VDR_FSCL_UNIT_NAME," +
								" B.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME, B.END_WAREH_ID, D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME, B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, Y.UNIT_NAME AS VDR_WAREH_NAME," +
								" B.TRAN_UNIT_ID, X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME," +
								" B.SRC_AUTO_GEN, B.SRC_AUTO_CHK, B.SRC_GEN, B.DR_DIFF_JGD, B.PRC_SITE, B.REQD_DATE, B.IS_CMS, B.RTNA_INVD, B.ACC_ENABLED," +
								" B.RTN_ACC_SITE, B.ACC_VAL, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM," +
								" B.PROD_CAT_ID, Q.PROD_CAT_NAME, B.RTN_TYPE, B.EXPD_DATE, B.DELIV_MTHD," +
								" B.DELIV_PSTD, B.DELIV_ADDR, B.BXI_ENABLED," +
								" B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV," +
								" B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, B.TTL_DELIV_VAL, B.TTL_DELIV_TAX, B.TTL_DELIV_MKV," +
								" B.TTL_RCV_QTY, B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, B.TTL_RCV_MKV," +
								" B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME," + " B.OP_TIME, B.EFFECTIVE, B.PROGRESS, B.CANCELLED," +
								" B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM," + " B.REMARKS," +
								" A.CHKR_ID, " + // A.CHKR_ID 可能为空
								" K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED, A.AC_REQD, A.AC_BND," +
								" A.AC_BNDR_ID, P.PRSNL_NUM AS AC_BNDR_NUM, O.FULL_NAME AS AC_BNDR_NAME, A.AC_BND_TIME," +
								" A.SR_FWDD, B.PRC_ATTR_1, B.PRC_ATTR_2, B.SRC_ATTR_1, B.SRC_ATTR_2 " +

								" FROM ((((((((((((((((((((((((((((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
								" INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID))" +

								" LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID AND B.END_WAREH_ID = D.UNIT_ID))" + //可能为空
								" LEFT OUTER JOIN SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID))" + " LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID))" + " LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID))" +

								" LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID))" + // B.ST_UNIT_ID 可能为空
								" LEFT OUTER JOIN SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID))" + " LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID))" + " LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID))" +
								" LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID))" +
								" LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID))" +
								" LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))" +
								" LEFT OUTER JOIN SYS_PRSNL O ON (A.AC_BNDR_ID = O.PRSNL_ID))" +
								" LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AC_BNDR_ID = P.PRSNL_ID))" +
								" LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID))" +
								" LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID AND B.ST_UNIT_ID = S2.UNIT_ID))" + // B.ST_UNIT_ID 可能为空
								"  LEFT OUTER JOIN SYS_UNIT S ON (B.ST_UNIT_ID = S.UNIT_ID))" +

								" LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID))" + // B.END_UNIT_ID 可能为空
								"  LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID))" +
								" LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID))" +
								" LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID))" + " LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID))" +
								" LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID))" +

								"  LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDEE_ID = X2.OWNER_ID AND B.TRAN_UNIT_ID = X2.UNIT_ID))" + // B.TRAN_UNIT_ID 可能为空
								" LEFT OUTER JOIN SYS_UNIT Y2 ON (B.TRAN_UNIT_ID = Y2.UNIT_ID))" +

								" LEFT OUTER JOIN VENDER U ON (B.VENDEE_ID = U.OWNER_ID AND B.VENDER_ID = U.VENDER_ID))" + " LEFT OUTER JOIN PUC Z ON (B.PSC_NUM = Z.PSC_NUM))" + //PSC_NUM可能为空


								" WHERE 1 = 2");

				RecordSetHelper.loadFromResultSet(statement.executeQuery(), prcSet);
			}
			if (itemSet != null) {
				statement.
						prepare("SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
										+ "D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, " +
										"B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, " +
										" B.TAX, B.MKV, B.DELIV_QTY, B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL," +
										" B.RCV_TAX, B.RCV_MKV, B.REMARKS FROM (((PRC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM))" +
										" INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))" +
										" INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))" +
										" WHERE 1 = 2");

				RecordSetHelper.loadFromResultSet(statement.executeQuery(), itemSet);
			}

			if (bxiSet != null) {
				statement.
						prepare(
								"SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID," +
								" C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM," +
								" B.UNIT_QTY, B.BOX, B.DELIV_BOX, B.RCV_BOX, B.REMARKS, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME," +
								"  D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV" +
								"  FROM (((((PRC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM))" +
								" INNER JOIN " +
								" PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
								" LEFT OUTER JOIN " +
								" (SELECT" +
								"  A.RTC_NUM, B.PROD_CLS_ID," +
								"  MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE," +
								"  MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE," +
								"  MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV" +
								"  FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)" +
								"  GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D" +
								"  ON (B.RTC_NUM = D.RTC_NUM AND" +
								"  B.PROD_CLS_ID = D.PROD_CLS_ID))" +
								"  LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))" +
								"  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) WHERE 1 = 2"
								);

				RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiSet);
			}

			if (appCostSet != null) {
				statement.
						prepare("SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.APP_COST" +
										" FROM ((PRC A INNER JOIN PRC_AC B ON (A.UNIT_ID = B.UNIT_ID AND A.PRC_NUM = B.PRC_NUM))" +
										" INNER JOIN " + " PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
										"WHERE 1 = 2"
										);

				RecordSetHelper.loadFromResultSet(statement.executeQuery(), appCostSet);
			}

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * Reads the PRC given by key into the four record sets of output: header, detail lines, box
	 * lines and extra costs. A null output only tests whether the document exists. It returns
	 * false with MSG_DOC_DOES_NOT_EXIST when the header is missing. Many operations here call it
	 * through the home to return fresh data after a change.
	 */
	public boolean get(Object key, VariantHolder<Object> output, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			java.math.BigDecimal unitId = (java.math.BigDecimal)((Object[])key)[0];
			String prcNum = (String)((Object[])key)[1];

			// An output holder with a null value gets four new TransientRecordSets; individual
			// null slots are skipped below.
			if (output != null && output.value == null) {
				output.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
			}

			RecordSet contract = output != null ? ((RecordSet[])output.value)[0] : null;
			RecordSet lines = output != null ? ((RecordSet[])output.value)[1] : null;
			RecordSet bxiLines = output != null ? ((RecordSet[])output.value)[2] : null;
			RecordSet appCosts = output != null ? ((RecordSet[])output.value)[3] : null;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The same header select and joins as the static returnContractQuery, limited to one
			// PRC by its unit and number.
			stmt.prepare(
"SELECT" +
" A.UNIT_ID," +
" C.UNIT_CODE," +
" C.UNIT_NAME," +
" B.VENDEE_ID," +
" B.PRC_GEN," +
" A.PRC_NUM,"+
" A.RTC_NUM," +
" A.PRC_TYPE," +
" A.PR_BRDG_MODE, " +
" B.IS_PR_ITMD,"+
" B.IS_SR_ITMD,"+
" B.DOC_DATE," +
" B.RTC_TYPE," +
" B.PSC_REQD," +
" B.PSC_NUM," +
" Z.PUC_NUM," +
" B.MULTI_IMPL," +
" B.TASKS_IN_DELIV," +
" B.TASKS_IN_RCV," +
" U.PSA_CTLR," +
" B.VENDER_ID," +
" F.UNIT_CODE AS VENDER_CODE," +
" F.UNIT_NAME AS VENDER_NAME," +
" R.UNIT_NUM AS VENDER_NUM," +
" B.VDE_FSCL_UNIT_ID," +
" B.VDR_INVD," +
" M.UNIT_CODE AS VDE_FSCL_UNIT_CODE," +
" M.UNIT_NAME AS VDE_FSCL_UNIT_NAME," +
" B.ST_UNIT_ID," +
" S2.UNIT_NUM AS ST_UNIT_NUM," +
" S.UNIT_NAME AS ST_UNIT_NAME," +
" B.ST_WAREH_ID," +
" G.UNIT_NUM AS ST_WAREH_NUM," +
" H.UNIT_NAME AS ST_WAREH_NAME," +
" B.VDE_WAREH_ID," +
" V.UNIT_NUM AS VDE_WAREH_NUM," +
" W.UNIT_NAME AS VDE_WAREH_NAME," +
" B.SPL_ENABLED," +
" B.EXBL_RATE," +
" B.VDE_INVD," +
" B.PRC_AUTO_GEN," +
" B.PRC_AUTO_CHK," +
	" B.VDR_FSCL_UNIT_ID," +
	" N.UNIT_CODE AS VDR_FSCL_UNIT_CODE," +
	" N.UNIT_NAME AS VDR_FSCL_UNIT_NAME," +
" B.END_UNIT_ID," +
" T2.UNIT_NUM AS END_UNIT_NUM," +
" T.UNIT_NAME AS END_UNIT_NAME," +
" B.END_WAREH_ID," +
" D.UNIT_NUM AS END_WAREH_NUM," +
" E.UNIT_NAME AS END_WAREH_NAME," +
" B.VDR_WAREH_ID," +
	" X.UNIT_NUM AS VDR_WAREH_NUM," +
	" Y.UNIT_NAME AS VDR_WAREH_NAME," +
" B.TRAN_UNIT_ID," +
	" X2.UNIT_NUM AS TRAN_UNIT_NUM," +
	" Y2.UNIT_NAME AS TRAN_UNIT_NAME," +
" B.SRC_AUTO_GEN," +
" B.SRC_AUTO_CHK," +
" B.SRC_GEN," +
" B.DR_DIFF_JGD," +
" B.PRC_SITE," +
" B.REQD_DATE," +
" B.IS_CMS," +
" B.RTNA_INVD," +
" B.ACC_ENABLED," +
" B.RTN_ACC_SITE," +
" B.ACC_VAL," +
" B.SRC_DOC_TYPE," +
" B.SRC_DOC_UNIT_ID," +
" B.SRC_DOC_NUM," +
" B.PROD_CAT_ID," +
" Q.PROD_CAT_NAME," +
" B.RTN_TYPE," +
" B.EXPD_DATE," +
" B.DELIV_MTHD," +
" B.DELIV_PSTD," +
" B.DELIV_ADDR," +
" B.BXI_ENABLED," +
" B.TTL_QTY," +
" B.TTL_BOX," +
" B.TTL_VAL," +
" B.TTL_TAX," +
" B.TTL_MKV," +
" B.TTL_DELIV_QTY," +
" B.TTL_DELIV_BOX," +
" B.TTL_DELIV_VAL," +
" B.TTL_DELIV_TAX," +
" B.TTL_DELIV_MKV," +
" B.TTL_RCV_QTY," +
" B.TTL_RCV_BOX," +
" B.TTL_RCV_VAL," +
" B.TTL_RCV_TAX," +
" B.TTL_RCV_MKV," +
" B.OPR_ID," +
" J.PRSNL_CODE AS OPR_CODE," +
" J.FULL_NAME AS OPR_NAME," +
" B.OP_TIME," +
" B.EFFECTIVE," +
" B.PROGRESS," +
" B.CANCELLED," +
" B.EXEC_RTC_NUM," +
" B.ITMD_RTC_NUM," +
" B.ST_RTC_NUM," +
" B.END_RTC_NUM," +
" B.REMARKS," +
" A.CHKR_ID, " +
" K.PRSNL_NUM AS CHKR_NUM," +
" L.FULL_NAME AS CHKR_NAME," +
" A.CHK_TIME," +
" A.SUSPENDED," +
" A.AC_REQD," +
" A.AC_BND," +
" A.AC_BNDR_ID," +
" P.PRSNL_NUM AS AC_BNDR_NUM," +
" O.FULL_NAME AS AC_BNDR_NAME," +
" A.AC_BND_TIME," +
" A.SR_FWDD," +
" B.PRC_ATTR_1," +
" B.PRC_ATTR_2," +
" B.SRC_ATTR_1," +
" B.SRC_ATTR_2 " +
" FROM ((((((((((((((((((((((((((((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
" INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID))" +
" LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID AND B.END_WAREH_ID = D.UNIT_ID))" +
" LEFT OUTER JOIN SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID))" +
" LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID))" +
" LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID))" +
" LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID))" +
" LEFT OUTER JOIN SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID))" +
" LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID))" +
" LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID))" +
" LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID))" +
" LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID))" +
" LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))" +
" LEFT OUTER JOIN SYS_PRSNL O ON (A.AC_BNDR_ID = O.PRSNL_ID))" +
" LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AC_BNDR_ID = P.PRSNL_ID))" +
" LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID))" +
	" LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID AND B.ST_UNIT_ID = S2.UNIT_ID)) " +
" LEFT OUTER JOIN SYS_UNIT S ON (B.ST_UNIT_ID = S.UNIT_ID))" +
	" LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID)) " +
" LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID))" +
" LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID))" +
" LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID))" +
	" LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID))" +
	" LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID)) " +
	" LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDEE_ID = X2.OWNER_ID AND B.TRAN_UNIT_ID = X2.UNIT_ID))" +
	" LEFT OUTER JOIN SYS_UNIT Y2 ON (B.TRAN_UNIT_ID = Y2.UNIT_ID))" +
" LEFT OUTER JOIN VENDER U ON (B.VENDEE_ID = U.OWNER_ID AND B.VENDER_ID = U.VENDER_ID))" +
" LEFT OUTER JOIN PUC Z ON (B.PSC_NUM = Z.PSC_NUM))" +
"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM"
			);

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PRC_NUM", prcNum);

			ResultSet rs = stmt.executeQuery();

			boolean masterFound;

			// Without a header set, masterFound comes straight from rs.next(); with one, from the
			// number of records loaded.
			if (contract != null) {
				RecordSetHelper.loadFromResultSet(rs, contract);
				masterFound = contract.recordCount() > 0;
			} else {
				masterFound = rs.next();
			}

			if (lines != null) {
				// DocProductClassSQLExtender extends the line query with the "PRC" formula using
				// the PROD_CLS alias "D"; the WHERE clause is added to the extended text.
				stmt.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PRC"),
					"SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT," +
					" C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE," +
					" B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, " +
					" B.TAX, B.MKV, B.DELIV_QTY, B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL," +
					" B.RCV_TAX, B.RCV_MKV, B.REMARKS" +
					" FROM (((PRC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM))" +
					" INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))" +
					" INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))",
					"D")
				+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM"
				);

				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("PRC_NUM", prcNum);

				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), lines);
			}

			if (bxiLines != null) {
				// Box lines get the same extension, here naming "C", the PROD_CLS alias in this
				// query.
				stmt.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PRC"),
					"SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID," +
					" B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.BOX, B.DELIV_BOX," +
					" B.RCV_BOX, B.REMARKS," +
					" G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, " +
					" D.UNIT_PRICE," +
					" D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV " +
					" FROM (((((PRC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM))" +
					" INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
					" LEFT OUTER JOIN " +
					" (SELECT " +
					" A.RTC_NUM, B.PROD_CLS_ID, " +
					" MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, " +
					" MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, " +
					" MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV " +
					" FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
					" GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D " +
					" ON (B.RTC_NUM = D.RTC_NUM AND " +
					" B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
					" LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) " +
					" LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID =" +
					// the unit id follows the '@' in EGN_STR
					" $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)" +
					")) ",
					"C")
				+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM"
				);

				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("PRC_NUM", prcNum);

				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiLines);
			}

			if (appCosts != null) {
				stmt.prepare(
				"SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.APP_COST" +
				" FROM ((PRC A INNER JOIN PRC_AC B ON (A.UNIT_ID = B.UNIT_ID AND A.PRC_NUM = B.PRC_NUM))" +
				" INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
				"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM"
				);

				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("PRC_NUM", prcNum);

				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), appCosts);
			}

			// The sub-sets are still loaded when the header is missing; they are then simply
			// empty.
			if (!masterFound) {
				errorMessage.value = MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
					DataModel.getDefault().getCaption("PRC"),
					prcNum
				);
			}

			return masterFound;

		} catch (Exception e) {
			// Unlike the other operations, any error is thrown as a RemoteException carrying the
			// formatted text rather than returned as false, and no rollback is marked.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/*
	 * Lists the return contracts of the current owner unit, restricted by the
	 * user's data privileges and starting date, into the record set held by
	 * results.
	 */
	public boolean list(Object criteria, VariantHolder<Object> results,
			VariantHolder<String> errorOut) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) results.value;
			// Maps every header field name to its aliased column so that client criteria and
			// ordering can refer to any returned field.
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("UNIT_ID", "A.UNIT_ID");
			map.put("UNIT_CODE", "C.UNIT_CODE");
			map.put("UNIT_NAME", "C.UNIT_NAME");
			map.put("VENDEE_ID", "B.VENDEE_ID");
			map.put("PRC_NUM", "A.PRC_NUM");
			map.put("RTC_NUM", "A.RTC_NUM");

			map.put("PRC_TYPE", "A.PRC_TYPE");
			map.put("DOC_DATE", "B.DOC_DATE");
			map.put("RTC_TYPE", "B.RTC_TYPE");
			map.put("PSC_REQD", "B.PSC_REQD");
			map.put("PSC_NUM", "B.PSC_NUM");
			map.put("PUC_NUM", "Z.PUC_NUM");
			map.put("MULTI_IMPL", "B.MULTI_IMPL");

			map.put("TASKS_IN_DELIV", "B.TASKS_IN_DELIV");
			map.put("TASKS_IN_RCV", "B.TASKS_IN_RCV");

			map.put("VENDER_ID", "B.VENDER_ID");
			map.put("VENDER_CODE", "F.UNIT_CODE");
			map.put("VENDER_NAME", "F.UNIT_NAME");
			map.put("VENDER_NUM", "R.UNIT_NUM");

			map.put("VDE_FSCL_UNIT_ID", "B.VDE_FSCL_UNIT_ID");
			map.put("VDR_INVD", "B.VDR_INVD");
			map.put("VDE_FSCL_UNIT_CODE", "M.UNIT_CODE");
			map.put("VDE_FSCL_UNIT_NAME", "M.UNIT_NAME");

			map.put("ST_UNIT_ID", "B.ST_UNIT_ID");
			map.put("ST_UNIT_NUM", "S2.UNIT_NUM");
			map.put("ST_UNIT_NAME", "S.UNIT_NAME");
			map.put("ST_WAREH_ID", "B.ST_WAREH_ID");
			map.put("ST_WAREH_NUM", "G.UNIT_NUM");
			map.put("ST_WAREH_NAME", "H.UNIT_NAME");

			map.put("VDE_WAREH_ID", "B.VDE_WAREH_ID");
			map.put("VDE_WAREH_NUM", "V.UNIT_NUM");
			map.put("VDE_WAREH_NAME", "W.UNIT_NAME");
			map.put("SPL_ENABLED", "B.SPL_ENABLED");
			map.put("EXBL_RATE", "B.EXBL_RATE");
			map.put("VDE_INVD", "B.VDE_INVD");
			map.put("PRC_AUTO_GEN", "B.PRC_AUTO_GEN");
			map.put("PRC_AUTO_CHK", "B.PRC_AUTO_CHK");

			map.put("VDR_FSCL_UNIT_ID", "B.VDR_FSCL_UNIT_ID");
			map.put("VDR_FSCL_UNIT_CODE", "N.UNIT_CODE");
			map.put("VDR_FSCL_UNIT_NAME", "N.UNIT_NAME");

			map.put("END_UNIT_ID", "B.END_UNIT_ID");
			map.put("END_UNIT_NUM", "T2.UNIT_NUM");
			map.put("END_UNIT_NAME", "T.UNIT_NAME");
			map.put("END_WAREH_ID", "B.END_WAREH_ID");
			map.put("END_WAREH_NUM", "D.UNIT_NUM");
			map.put("END_WAREH_NAME", "E.UNIT_NAME");

			map.put("VDR_WAREH_ID", "B.VDR_WAREH_ID");
			map.put("VDR_WAREH_NUM", "X.UNIT_NUM");
			map.put("VDR_WAREH_NAME", "Y.UNIT_NAME");

			map.put("SRC_AUTO_GEN", "B.SRC_AUTO_GEN");
			map.put("SRC_AUTO_CHK", "B.SRC_AUTO_CHK");
			map.put("SRC_GEN", "B.SRC_GEN");
			map.put("DR_DIFF_JGD", "B.DR_DIFF_JGD");
			map.put("PRC_SITE", "B.PRC_SITE");
			map.put("REQD_DATE", "B.REQD_DATE");
			map.put("IS_CMS", "B.IS_CMS");
			map.put("RTNA_INVD", "B.RTNA_INVD");
			map.put("ACC_ENABLED", "B.ACC_ENABLED");
			map.put("RTN_ACC_SITE", "B.RTN_ACC_SITE");
			map.put("ACC_VAL", "B.ACC_VAL");
			map.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
			map.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");
			map.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");
			map.put("PROD_CAT_ID", "B.PROD_CAT_ID");
			map.put("PROD_CAT_NAME", "Q.PROD_CAT_NAME");
			map.put("RTN_TYPE", "B.RTN_TYPE");

			map.put("EXPD_DATE", "B.EXPD_DATE");
			map.put("DELIV_MTHD", "B.DELIV_MTHD");
			map.put("DELIV_PSTD", "B.DELIV_PSTD");
			map.put("DELIV_ADDR", "B.DELIV_ADDR");

			map.put("BXI_ENABLED", "B.BXI_ENABLED");
			map.put("TTL_QTY", "B.TTL_QTY");
			map.put("TTL_BOX", "B.TTL_BOX");
			map.put("TTL_VAL", "B.TTL_VAL");
			map.put("TTL_TAX", "B.TTL_TAX");
			map.put("TTL_MKV", "B.TTL_MKV");
			map.put("TTL_DELIV_QTY", "B.TTL_DELIV_QTY");
			map.put("TTL_DELIV_BOX", "B.TTL_DELIV_BOX");
			map.put("TTL_DELIV_VAL", "B.TTL_DELIV_VAL");
			map.put("TTL_DELIV_TAX", "B.TTL_DELIV_TAX");
			map.put("TTL_DELIV_MKV", "B.TTL_DELIV_MKV");
			map.put("TTL_RCV_QTY", "B.TTL_RCV_QTY");
			map.put("TTL_RCV_BOX", "B.TTL_RCV_BOX");
			map.put("TTL_RCV_VAL", "B.TTL_RCV_VAL");
			map.put("TTL_RCV_TAX", "B.TTL_RCV_TAX");
			map.put("TTL_RCV_MKV", "B.TTL_RCV_MKV");

			map.put("OPR_ID", "B.OPR_ID");
			map.put("OPR_CODE", "J.PRSNL_CODE");
			map.put("OPR_NAME", "J.FULL_NAME");
			map.put("OP_TIME", "B.OP_TIME");
			map.put("EFFECTIVE", "B.EFFECTIVE");
			map.put("PROGRESS", "B.PROGRESS");
			map.put("CANCELLED", "B.CANCELLED");

			map.put("REMARKS", "B.REMARKS");

			map.put("CHKR_ID", "A.CHKR_ID");
			map.put("CHKR_NUM", "K.PRSNL_NUM");
			map.put("CHKR_NAME", "L.FULL_NAME");
			map.put("CHK_TIME", "A.CHK_TIME");
			map.put("SUSPENDED", "A.SUSPENDED");
			map.put("AC_REQD", "A.AC_REQD");
			map.put("AC_BND", "A.AC_BND");
			map.put("AC_BNDR_ID", "A.AC_BNDR_ID");
			map.put("AC_BNDR_NUM", "P.PRSNL_NUM");
			map.put("AC_BNDR_NAME", "O.FULL_NAME");
			map.put("AC_BND_TIME", "A.AC_BND_TIME");
			map.put("SR_FWDD", "A.SR_FWDD");
			map.put("PRC_ATTR_1", "B.PRC_ATTR_1");
			map.put("PRC_ATTR_2", "B.PRC_ATTR_2");
			map.put("SRC_ATTR_1", "B.SRC_ATTR_1");
			map.put("SRC_ATTR_2", "B.SRC_ATTR_2");

			// Header select with all joins, the same shape as get's, without a WHERE clause.
			String deliveryUrl = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, B.VENDEE_ID, B.PRC_GEN, "
					+ "A.PRC_NUM, A.RTC_NUM, A.PRC_TYPE, A.PR_BRDG_MODE,  B.IS_PR_ITMD, B.IS_SR_ITMD, B.DOC_DATE, "
					+ "B.RTC_TYPE, B.PSC_REQD, B.PSC_NUM, Z.PUC_NUM, B.MULTI_IMPL, B.TASKS_IN_DELIV, B.TASKS_IN_RCV, U.PSA_CTLR, "
					+ "B.VENDER_ID, F.UNIT_CODE AS VENDER_CODE, F.UNIT_NAME AS VENDER_NAME, R.UNIT_NUM AS VENDER_NUM, "
					+ "B.VDE_FSCL_UNIT_ID, B.VDR_INVD, M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, "
					+ "B.ST_UNIT_ID, S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, H.UNIT_NAME AS ST_WAREH_NAME, "
					+ "B.VDE_WAREH_ID, V.UNIT_NUM AS VDE_WAREH_NUM, W.UNIT_NAME AS VDE_WAREH_NAME, B.SPL_ENABLED, B.EXBL_RATE, B.VDE_INVD, "
					+ "B.PRC_AUTO_GEN, B.PRC_AUTO_CHK, B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, "
					+ "B.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME, B.END_WAREH_ID, D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME, "
					+ "B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, Y.UNIT_NAME AS VDR_WAREH_NAME, B.TRAN_UNIT_ID, X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME, "
					+ "B.SRC_AUTO_GEN, B.SRC_AUTO_CHK, B.SRC_GEN, B.DR_DIFF_JGD, B.PRC_SITE, B.REQD_DATE, B.IS_CMS, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, "
					+ "B.ACC_VAL, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.PROD_CAT_ID, Q.PROD_CAT_NAME, B.RTN_TYPE, B.EXPD_DATE, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_ADDR, "
					+ "B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, B.TTL_DELIV_VAL, B.TTL_DELIV_TAX, B.TTL_DELIV_MKV, "
					+ "B.TTL_RCV_QTY, B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, B.TTL_RCV_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME, "
					+ "B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM, B.REMARKS, "
					+ "A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED, A.AC_REQD, A.AC_BND, A.AC_BNDR_ID, P.PRSNL_NUM AS AC_BNDR_NUM, O.FULL_NAME AS AC_BNDR_NAME, A.AC_BND_TIME, A.SR_FWDD, "
					+ "B.PRC_ATTR_1, B.PRC_ATTR_2, B.SRC_ATTR_1, B.SRC_ATTR_2 " + " FROM (((((((((((((((((((((((((((("
					+ "PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN "
					+ "SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID AND B.END_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) LEFT OUTER JOIN "
					+ "SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN "
					+ "SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL O ON (A.AC_BNDR_ID = O.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AC_BNDR_ID = P.PRSNL_ID)) LEFT OUTER JOIN PROD_CAT Q ON "
					+ "(B.PROD_CAT_ID = Q.PROD_CAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID AND B.ST_UNIT_ID = S2.UNIT_ID))  "
					+ "LEFT OUTER JOIN SYS_UNIT S ON (B.ST_UNIT_ID = S.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID))  "
					+ "LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN "
					+ "SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = "
					+ "Y.UNIT_ID))  LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDEE_ID = X2.OWNER_ID AND B.TRAN_UNIT_ID = X2.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y2 ON (B.TRAN_UNIT_ID = Y2.UNIT_ID)) "
					+ "LEFT OUTER JOIN VENDER U ON (B.VENDEE_ID = U.OWNER_ID AND B.VENDER_ID = U.VENDER_ID)) LEFT OUTER JOIN PUC Z ON (B.PSC_NUM = Z.PSC_NUM))";

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			// The unit condition is always present, so every later clause is added after " AND ".
			StringBuffer whereClause = new StringBuffer(" A.UNIT_ID = :UNIT_ID");

			SysUserPaHome sup = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			SysParameterHome parameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String tag = parameterHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			VariantHolder aor = new VariantHolder();
			VariantHolder wpc = new VariantHolder();
			BigDecimal self = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// Same examine call as listCandidate; the id list and the four-way privilege clause
			// are built the same way, but on B.VENDER_ID and B.VDE_WAREH_ID.
			if (!sup.examine(null, "PURCHASE_RETURN_CONTRACT_VIEW",
					aor, wpc, errorOut)) {
				throw new Exception(errorOut.value);
			}
			// Without access to all rows, restrict to the permitted vendors and/or warehouses.
			if (!((Boolean) aor.value).booleanValue()) {
				BigDecimal[] wp = (BigDecimal[]) wpc.value;
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				StringBuffer wps = new StringBuffer();
				for (int i = 0; i < wp.length; ++i) {
					if (i > 0) {
						wps.append(",");
					}
					wps.append(wp[i]);
				}
				whereClause.append("(");
				if (tag.equals("VENDER")) {
					whereClause.append("B.VENDER_ID IN (");
					whereClause.append(wps + ")");
				} else if (tag.equals("WAREHOUSE")) {
					whereClause.append("B.VDE_WAREH_ID IN (");
					whereClause.append(wps + ")");
				} else if (tag.equals("VENDER AND WAREHOUSE")) {
					whereClause.append("B.VENDER_ID IN (");
					whereClause.append(wps + ") ");
					whereClause.append("AND B.VDE_WAREH_ID IN (");
					whereClause.append(wps + ")");
				} else {
					whereClause.append("B.VENDER_ID IN (");
					whereClause.append(wps + ") ");
					whereClause.append("OR B.VDE_WAREH_ID IN (");
					whereClause.append(wps + ")");
				}
				whereClause.append(")");
			}
			// getStartingDate may give a date before which documents are hidden from the user;
			// null adds no condition.
			VariantHolder sda = new VariantHolder();
			if (!sup.getStartingDate(null, sda, errorOut)) {
				throw new Exception(errorOut.value);
			}
			if (sda.value != null) {
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				// The date is written as eight digits, year, month, day, and converted back in SQL
				// by $STRTODATE$.
				whereClause
						.append("(B.DOC_DATE >= $STRTODATE$("
								+ "'"
								+ new SimpleDateFormat("yyyyMMdd")
										.format((Date) sda.value) + "'))");
			}
			// Rows are ordered by A.PRC_NUM, and UNIT_ID is bound to the session's OWNER_ID.
			ProvideHelper.composeSql(stat, deliveryUrl,
					whereClause.toString(), "", "", "A.PRC_NUM", criteria, map);
			stat.setBigDecimal("UNIT_ID", self);
			RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);
			stat.close();
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorOut);
			// A failure formats the message and returns false without marking rollback, since only
			// reads were made.
			return false;
		}
		return true;
	}

	/**
	 * add
	 * 
	 * @param keyParams
	 *            Object - [0] BigDecimal: UnitId; [1]: String: PRC_NUM
	 * @param sets
	 *            Object - RS[0]:RTC [1]:RTC_DTL [2]:RTC_BXI [3]:PRC_AC
	 * @param keyHolder
	 *            VariantHolder
	 * @param setsHolder
	 *            VariantHolder
	 * @param errorHolder
	 *            VariantHolder
	 * @return boolean
	 * @throws RemoteException
	 */
	@SuppressWarnings("unchecked")
	public boolean add(Object keyParams, Object sets,
			VariantHolder<Object> keyHolder, VariantHolder<Object> setsHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			DeltaRecordSet rsRTC = ((DeltaRecordSet[]) sets)[0]; // RTC
			DeltaRecordSet rsRTCDtl = ((DeltaRecordSet[]) sets)[1]; // RTC_DTL
			DeltaRecordSet rsRTCBxi = ((DeltaRecordSet[]) sets)[2]; // RTC_BXI
			DeltaRecordSet rsPRCAC = ((DeltaRecordSet[]) sets)[3]; // PRC_AC
			
			// Exactly one header record, in the new state (1)
			if (rsRTC.recordCount() != 1 || rsRTC.getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			
			// The new contract belongs to the session's current unit, which becomes its PRC unit
			// and, unless given, its vendee.
			BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");	
			
			// User PA
			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			
			// The privilege check uses the vender and vendee warehouse as sent by the client,
			// before any warehouse default is filled in below.
			BigDecimal venderId = rsRTC.getNewRecord(0).getField("VENDER_ID").getNumber();
			
			SysParameterHome parameterHome = null;
			parameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			String privilegeField = parameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			
			BigDecimal vdeWarehId = rsRTC.getNewRecord(0).getField("VDE_WAREH_ID").getNumber();

			if (privilegeField.equals("VENDER")) {
				if(!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD", venderId, errorHolder)) {
    				throw new Exception(errorHolder.value);
    			}
			}
			else if (privilegeField.equals("WAREHOUSE")) {				
				if(!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",  vdeWarehId, errorHolder)) {
    				throw new Exception(errorHolder.value);
    			}
			}
			else if (privilegeField.equals("VENDER AND WAREHOUSE")) {				
				if(!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",  venderId, errorHolder)
					||!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",  vdeWarehId, errorHolder)) {
    				throw new Exception(errorHolder.value);
    			}
			}
			else {
				if(!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",  venderId, errorHolder) 
					&& !userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",  vdeWarehId, errorHolder)) {
    				throw new Exception(errorHolder.value);
    			}
			}
			
			// RTC_NUM is always fetched from the global RTC_NUM sequence. A PRC number in
			// keyParams[1] is used as given; otherwise, with PS_DOCUMENT_UNIQUED_NUMBERED, the PRC
			// takes the RTC number, and without it a PRC_NUM is fetched for the unit.
			String rtcNum="";
			String prcNum="";
			boolean docUnqNumbered = BoolStr.getBoolean(parameterHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
			
			// 获取退货合同单号
			SysRefNumberHome refNumberHome = null;
			refNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
			rtcNum = (String)refNumberHome.fetch("RTC_NUM", Global.GLOBAL_ID, 1);
			
			// With PS_DOCUMENT_UNIQUED_NUMBERED and a given PRC number, the fetched RTC number is
			// replaced by that number, so both documents share one number, e.g. "R100" for both.
			if(keyParams!= null && ((Object[])keyParams)[1] != null) {
				prcNum = (String)((Object[])keyParams)[1];
				if(docUnqNumbered == true) {
					rtcNum = prcNum;
				}
			}
			else {
				if(docUnqNumbered == true) {
					prcNum = rtcNum;
				}
				else {
					prcNum = (String)refNumberHome.fetch("PRC_NUM", unitId, 1);
				}
			}
			
			// Set primary key
			rsRTC.getNewRecord(0).getField("PRC_NUM").setString(prcNum);

			// keyHolder receives {unit id, PRC number}, the key every later operation expects.
			keyHolder.value = new Object[] { unitId, prcNum };
			
			SysInformationHome sysInfoHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date nowDate = sysInfoHome.now();

			// DOC_DATE defaults to the current time from SysInformationHome when the client left
			// it empty.
			if (rsRTC.getNewRecord(0).getField("DOC_DATE").isNull()) {
				rsRTC.getNewRecord(0).getField("DOC_DATE").setDate(nowDate);
			}

			// Set VENDEE ID
			if (rsRTC.getNewRecord(0).getField("VENDEE_ID").isNull()) {
				rsRTC.getNewRecord(0).getField("VENDEE_ID").setNumber(unitId);
			}

			// Set VDE_WAREH_ID from the vender, else from the vendee
			if(rsRTC.getNewRecord(0).getField("VDE_WAREH_ID").isNull()) {
				// Get Vender Record
				VenderHome venderHome = WaiterFactory
						.getWaiter(VenderHome.class);
				VariantHolder recordHolder = new VariantHolder();
				recordHolder.value = new TransientRecordSet();

				Object[] venderKey = { rsRTC.getNewRecord(0).getField("VENDER_ID").getNumber(), unitId };
				Record recordVender = null;
				// A missing vendee warehouse is taken from the vender record's CPD_RP_WAREH_ID. If
				// that lookup fails or the field is null, the vendee record's DFLT_RP_WAREH_ID is
				// used instead, and a failed vendee lookup aborts.
				if (venderHome.get(venderKey, recordHolder, errorHolder)) {
					recordVender = ((RecordSet) recordHolder.value).getRecord(0);
					
					//  CPD_RP_WAREH_ID
					if(!recordVender.getField("CPD_RP_WAREH_ID").isNull()){
						rsRTC.getNewRecord(0).getField("VDE_WAREH_ID").setNumber(recordVender.getField("CPD_RP_WAREH_ID").getNumber());
					}
				}
				
				if(recordVender == null || recordVender.getField("CPD_RP_WAREH_ID").isNull()) {
					VendeeHome vendeeHome = WaiterFactory
							.getWaiter(VendeeHome.class);

					recordHolder.value = new TransientRecordSet();

					Object[] vendeeKey = {unitId, rsRTC.getNewRecord(0).getField("VENDER_ID").getNumber() };
	
					if (!vendeeHome.get(vendeeKey, recordHolder, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					
					Record recordVendee = ((RecordSet) recordHolder.value).getRecord(0);
					
					// DFLT_RP_WAREH_ID
					if(!recordVendee.getField("DFLT_RP_WAREH_ID").isNull()){
						rsRTC.getNewRecord(0).getField("VDE_WAREH_ID").setNumber(recordVendee.getField("DFLT_RP_WAREH_ID").getNumber());
					}
				}
			}

			// The RTC number chosen above overwrites whatever the client placed in RTC_NUM.
			rsRTC.getNewRecord(0).getField("RTC_NUM").setString(rtcNum);

			// AC_BND is "T" exactly when extra-cost records are sent with the contract.
			rsRTC.getNewRecord(0).getField("AC_BND").setString(BoolStr.getString(rsPRCAC.recordCount() > 0));
			
			// PRC_AUTO_GEN, PRC_AUTO_CHK and MULTI_IMPL default to "F" only when the client left
			// them empty.
			if (rsRTC.getNewRecord(0).getField("PRC_AUTO_GEN").isNull()) {
				rsRTC.getNewRecord(0).getField("PRC_AUTO_GEN").setString("F");
			}
			if (rsRTC.getNewRecord(0).getField("PRC_AUTO_CHK").isNull()) {
				rsRTC.getNewRecord(0).getField("PRC_AUTO_CHK").setString("F");
			}
			if (rsRTC.getNewRecord(0).getField("MULTI_IMPL").isNull()) {
				rsRTC.getNewRecord(0).getField("MULTI_IMPL").setString("F");
			}
			
			// A contract added here is never SRC_GEN and never forwarded; those flags are set by
			// other paths.
			rsRTC.getNewRecord(0).getField("SRC_GEN").setString("F");
			rsRTC.getNewRecord(0).getField("SR_FWDD").setString("F");
			
			VariantHolder domain = new VariantHolder();
			domain.value = null;
			// The boolean result of SysDomainHome.get for the vender becomes VDR_INVD; when it is
			// false, the SRC auto flags are forced to "F", as in modify.
			boolean isVender = WaiterFactory.getWaiter(SysDomainHome.class).get(venderId, domain, errorHolder);

			rsRTC.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(isVender));
			if(isVender == false) {
				rsRTC.getNewRecord(0).getField("SRC_AUTO_GEN").setString("F");
				rsRTC.getNewRecord(0).getField("SRC_AUTO_CHK").setString("F");
			}

			rsRTC.getNewRecord(0).getField("TASKS_IN_DELIV").setNumber(
					BigDecimal.ZERO);
			rsRTC.getNewRecord(0).getField("TASKS_IN_RCV").setNumber(
					BigDecimal.ZERO);
			
			rsRTC.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
			rsRTC.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
			rsRTC.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
			rsRTC.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO);
			rsRTC.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);
			
			rsRTC.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			rsRTC.getNewRecord(0).getField("OPR_CODE").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			rsRTC.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			rsRTC.getNewRecord(0).getField("OP_TIME").setTimestamp(nowDate);

			// A new contract starts at "PG", not effective, not suspended and not cancelled, with
			// task counters and totals at zero until the lines are aggregated.
			rsRTC.getNewRecord(0).getField("EFFECTIVE").setString("F");
			rsRTC.getNewRecord(0).getField("PROGRESS").setString("PG");
			rsRTC.getNewRecord(0).getField("SUSPENDED").setString("F");
			rsRTC.getNewRecord(0).getField("CANCELLED").setString("F");
						
			// Same expiry default as modify: today's date moved by PSC_DEFAULT_VALID_PERIOD when
			// that parameter is not empty.
			if (rsRTC.getNewRecord(0).getField("EXPD_DATE").isNull()) {
				String validPeriod = parameterHome.getValue("PSC_DEFAULT_VALID_PERIOD").trim().toUpperCase();
				Date valueDate = null;
				if(validPeriod.length() > 0) {
					valueDate = new java.sql.Date(DateUtilities.skip(DateUtilities.getDateSection(nowDate), validPeriod, true).getTime());
					rsRTC.getNewRecord(0).getField("EXPD_DATE").setDate(valueDate);
				}
			}
					
			// The header is saved to RTC and then to PRC from one record. foreignKeyValues
			// supplies UNIT_ID, PRC_NUM, VENDEE_ID and the flags VDE_INVD "T" and PRC_GEN "T";
			// delivered and received totals, check stamps and link numbers are omitted.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "RTC";
			helper.option = 1;
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("PRC_NUM", prcNum);
			foreignKeyValues.put("VENDEE_ID", unitId);
			foreignKeyValues.put("VDE_INVD", "T");
			foreignKeyValues.put("PRC_GEN", "T");
			helper.foreignKeyValues = foreignKeyValues;
			helper.omitFields = new String[] { "TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX", "TTL_DELIV_MKV",
					"TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", 
					"CHKR_ID", "CHK_TIME" , "ST_RTC_NUM", "END_RTC_NUM"};
			helper.save(rsRTC);
			helper.table = "PRC";
			helper.save(rsRTC);

			// Save RTC_DTL
			if(rsRTCDtl.recordCount() > 0){
				// Lines are keyed by RTC_NUM. The map is cleared and refilled in place, since the
				// helper holds this same map object.
				helper.table = "RTC_DTL";
				helper.omitFields = new String[] {	"DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV",
													"RCV_QTY", "RCV_VAL", "RCV_TAX", "RCV_MKV"};
				foreignKeyValues.clear();
				foreignKeyValues.put("RTC_NUM", rtcNum);
				helper.save(rsRTCDtl);
				
				ResolveHelper.Aggregate[] values = new ResolveHelper.Aggregate[4];
				values[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				values[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
				values[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX");
				values[3] = new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV");
				
				// The sums of QTY, VAL, TAX and MKV over the saved lines become the RTC totals and
				// are copied into the header record returned to the client.
				Object[] result = helper.aggregate(values,"RTC");
				
				if(rsRTC.recordCount() == 1) {
					rsRTC.getNewRecord(0).getField("TTL_QTY").setNumber(((BigDecimal)result[0]));
					rsRTC.getNewRecord(0).getField("TTL_VAL").setNumber(((BigDecimal)result[1]));
					rsRTC.getNewRecord(0).getField("TTL_TAX").setNumber(((BigDecimal)result[2]));
					rsRTC.getNewRecord(0).getField("TTL_MKV").setNumber(((BigDecimal)result[3]));
				}
			}
			
			// Save RTC_BXI
			if (rsRTCBxi.recordCount() > 0) {
				helper.table = "RTC_BXI";
				helper.omitFields = new String[] { "DELIV_BOX", "RCV_BOX"};
				foreignKeyValues.clear();
				foreignKeyValues.put("RTC_NUM", rtcNum);
				// Box lines are saved through the EigenStringHome listener, which is cleared
				// afterwards; TTL_BOX is then aggregated the same way.
				helper.listener = WaiterFactory
						.getWaiter(EigenStringHome.class).getResolveListener();
				helper.save(rsRTCBxi);
				helper.listener = null;
				
				ResolveHelper.Aggregate[] values = new ResolveHelper.Aggregate[1];
				values[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
				
				Object[] result = helper.aggregate(values, "RTC");
				
				if(rsRTC.recordCount() == 1) {
					rsRTC.getNewRecord(0).getField("TTL_BOX").setNumber(((BigDecimal)result[0]));
				}
			}

			// Save PRC_AC
			if (rsPRCAC.recordCount() > 0) {
				// Extra-cost rows are keyed by the PRC's unit and number.
				helper.table = "PRC_AC";
				foreignKeyValues.clear();
				foreignKeyValues.put("UNIT_ID", unitId);
				foreignKeyValues.put("PRC_NUM", prcNum);
				helper.save(rsPRCAC);
			}

			// Build sets
			if (setsHolder != null) {
				// When the caller asks for them, the saved sets are returned as four fresh
				// DeltaRecordSets in header, line, box, cost order.
				DeltaRecordSet[] returnSets = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(rsRTC, returnSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(rsRTCDtl, returnSets[1]);
				RecordSetHelper.saveToDeltaRecordSet(rsRTCBxi, returnSets[2]);
				RecordSetHelper.saveToDeltaRecordSet(rsPRCAC, returnSets[3]);

				setsHolder.value = returnSets;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses check. It clears the check stamp, moves RTC progress back, releases the quota
	 * freeze, pending stock, demand, boxes and money booking, notifies the vender side and drops
	 * the delivery task. It also removes an executive contract, abolishes an auto-forwarded sales
	 * contract, and finishes with wedge, audit and an optional re-read.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			NamedStatement nsta = new NamedStatement(TxUnit.getConnection());
			// Clearing CHKR_ID and CHK_TIME also locks the PRC; zero rows means missing or
			// suspended and throws MSG_DOC_CAN_NOT_BE_UNCHECKED.
			nsta.prepare(
					"UPDATE PRC SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			nsta.setString("SUSPENDED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
								DataModel.getDefault().getCaption("SRC"), prcNum));
			nsta.prepare("SELECT B.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, B.BXI_ENABLED, B.VDR_INVD, "
					+ "B.SRC_GEN, B.PROGRESS, B.MULTI_IMPL, B.TTL_VAL, C.SRC_NUM, B.RTNA_INVD, B.VENDER_ID, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.TRAN_UNIT_ID, "
					+ "B.IS_SR_ITMD, B.IS_PR_ITMD, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.ST_RTC_NUM FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ "LEFT OUTER JOIN SRC C ON (B.RTC_NUM = C.RTC_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			ResultSet rs = nsta.executeQuery();
			rs.next();
			String rtcNum = rs.getString("RTC_NUM");
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			boolean srcGen = BoolStr.getBoolean(rs.getString("SRC_GEN"));
			String progress = rs.getString("PROGRESS");
			BigDecimal vdeWarehId = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal vdrFscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
			BigDecimal vdeFscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			boolean rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
			boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			String execRtcNum = rs.getString("EXEC_RTC_NUM");
			String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
			String stRtcNum = rs.getString("ST_RTC_NUM");
			rs.close();
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			String privilegeField = sysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			if (privilegeField.equals("VENDER")) {
				if (!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", venderId, message))
					throw new Exception(message.value);
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", vdeWarehId, message))
					throw new Exception(message.value);
			} else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", venderId,
						message)
						|| !sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", vdeWarehId,
								message))
					throw new Exception(message.value);
			} else if (!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", venderId,
					message)
					&& !sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", vdeWarehId,
							message)) {
				throw new Exception(message.value);
			}
			String newProgress;
			// From "CK" with SRC_GEN the contract goes to "RK"; in every other accepted case, "EK"
			// or "CK" without SRC_GEN, it goes to "CN". It also becomes not effective.
			if (progress.equals("CK") && srcGen) {
				newProgress = "RK";
			} else {
				newProgress = "CN";
			}
			// Refused while any delivery or receive task is open or any line has a non-zero
			// delivered or received quantity, null counting as 0.
			nsta.prepare(
					"UPDATE RTC SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE WHERE RTC_NUM = :RTC_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED "
							+ "AND TASKS_IN_DELIV = 0 AND TASKS_IN_RCV = 0 " + "AND NOT EXISTS (" + "SELECT 1 FROM RTC_DTL "
							+ "WHERE RTC_DTL.RTC_NUM = RTC.RTC_NUM AND ("
							+ "$IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> 0 OR "
							+ "$IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0))");
			nsta.setString("RTC_NUM", rtcNum);
			nsta.setString("NEW_PROGRESS", newProgress);
			nsta.setString("EFFECTIVE", "F");
			nsta.setString("PROG_1", "EK");
			nsta.setString("PROG_2", "CK");
			nsta.setString("CANCELLED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			if (isSrItmd || isPrItmd) {
				// An intermediate contract can only be unchecked once its executive contract is back to CN
				nsta.prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");
				nsta.setString("RTC_NUM", execRtcNum);
				rs = nsta.executeQuery();
				rs.next();
				if (!rs.getString("PROGRESS").equals("CN")) {
					rs.close();
					throw new IllogicException(
							MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
									DataModel.getDefault().getCaption("PRC"), prcNum));
				}
			}
			// Same quota release as undoReturnContract: RTN_CTRL "Q" or "V" of the vender's
			// agreement picks the home whose freeze is released.
			if (!isSrItmd && !isPrItmd && rtnaInvd) {
				PurchaseAgreementHome purchaseAgreementHome = WaiterFactory
						.getWaiter(PurchaseAgreementHome.class);
				VariantHolder purchaseAgreementVh = new VariantHolder();
				purchaseAgreementVh.value = new RecordSet[4];
				((RecordSet[]) purchaseAgreementVh.value)[0] = new RecordSet();
				if (!purchaseAgreementHome.getByVendee(venderId, purchaseAgreementVh, message))
					throw new Exception(message.value);
				String rtnCtrl = ((RecordSet[]) purchaseAgreementVh.value)[0].getRecord(0).getField("RTN_CTRL")
						.getString();
				if (rtnCtrl.equals("Q")) {
					if (!WaiterFactory.getWaiter(PurchaseRtqQuotaHome.class).defreeze(venderId,
							"PRC", unitId, prcNum, message))
						throw new Exception(message.value);
				} else if (rtnCtrl.equals("V")) {
					if (!WaiterFactory.getWaiter(PurchaseRtvQuotaHome.class).defreeze(venderId,
							"PRC", unitId, prcNum, message))
						throw new Exception(message.value);
				}
			}
			// Releases pending stock of types "BK" and "CM" with its demand, then unattaches the
			// document's boxes.
			if (!isSrItmd && !isPrItmd) {
				if (bxiEnabled) {
					if (!WaiterFactory.getWaiter(AssortedStockHome.class).deregisterPending(
							(vdeWarehId == null) ? vendeeId : vdeWarehId, "BK;CM", "PRC", unitId, prcNum,
							message))
						throw new Exception(message.value);
					if (!WaiterFactory.getWaiter(DemandBxiHome.class).deregister(unitId, "PRC", prcNum,
							message))
						throw new Exception(message.value);
				} else {
					if (!WaiterFactory.getWaiter(StockHome.class).deregisterPending(
							(vdeWarehId == null) ? vendeeId : vdeWarehId, "BK;CM", "PRC", unitId, prcNum,
							message))
						throw new Exception(message.value);
					if (!WaiterFactory.getWaiter(DemandHome.class).deregister(unitId, "PRC", prcNum,
							message))
						throw new Exception(message.value);
				}
				if (!WaiterFactory.getWaiter(BoxHome.class).unattachByDoc("PRC", unitId, prcNum, null, "CM",
						message))
					throw new Exception(message.value);
			}
			// Revokes the "DV" booking under the same three money-controller cases and the same
			// counterpart choice as check.
			if ((((isSrItmd || isPrItmd) && sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I"))
					|| (!isSrItmd && !isPrItmd && itmdRtcNum != null && sysParameterHome
							.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E")))
					|| (!isSrItmd && !isPrItmd && itmdRtcNum == null)) {
				String tranPsMoneyControlMode = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
				BigDecimal controllerId = (tranUnitId == null || !tranPsMoneyControlMode.equals("T")) ? vdrFscalUnitId
						: tranUnitId;
				if (controllerId != null && vdeFscalUnitId != null && vdeFscalUnitId.compareTo(controllerId) != 0) {
					CurrentAccountBookerHome currentAccountBookerHome = WaiterFactory
							.getWaiter(CurrentAccountBookerHome.class);
					Date txnDate = WaiterFactory.getWaiter(SysInformationHome.class).date();
					if (!currentAccountBookerHome.revoke(vdeFscalUnitId, Global.GLOBAL_ID, txnDate, "PRC", unitId, prcNum, "DV",
							null, "", message))
						throw new Exception(message.value);
				}
			}
			// The sales return contract is notified while acting as the vender, and OWNER_ID is
			// set back to unitId in finally.
			if (srcGen) {
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				try {
					sysUserPaHome.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);
					if (!WaiterFactory.getWaiter(SalesReturnContractHome.class)
							.vendeeUnchecked(rtcNum, message))
						throw new Exception(message.value);
				} finally {
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
				}
			}
			if (!isSrItmd && !isPrItmd)
				deregisterDeliveryTask(key);
			// An intermediate contract that was at "CK" has its executive contract removed through
			// RtContractHome.
			if ((isSrItmd || isPrItmd) && progress.equals("CK")) {
				RtContractHome rtContractHome = WaiterFactory.getWaiter(RtContractHome.class);
				if (!rtContractHome.removeExecutiveContract(rtcNum, message))
					throw new Exception(message.value);
			}
			// With auto-forwarding on, a forwarded sales contract that is still not cancelled is
			// abolished while holding the passkey.
			String transpondValue = sysParameterHome.getValue("PURCHASE_RETURN_CONTRACT_AUTO_FORWARD");
			if (stRtcNum != null && stRtcNum.length() > 0
					&& BoolStr.getBoolean(transpondValue)) {
				// Locks the forwarded contract and checks that it is not cancelled
				nsta.prepare("UPDATE RTC SET CANCELLED = CANCELLED WHERE RTC_NUM = :RTC_NUM AND CANCELLED = :CANCELLED ");
				nsta.setString("RTC_NUM", stRtcNum);
				nsta.setString("CANCELLED", "F");
				if (nsta.executeUpdate() == 1) {
					String stSrcNum = null;
					nsta.prepare("SELECT A.SRC_NUM FROM SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.RTC_NUM = :RTC_NUM");
					nsta.setString("RTC_NUM", stRtcNum);
					rs = nsta.executeQuery();
					if (rs.next()) {
						stSrcNum = rs.getString("SRC_NUM");
					}
					rs.close();

					// RT_AUTO_FORWARD_SAVEPOINT holds this RTC number during the abolish;
					// undoReturnContract compares it with its ST_RTC_NUM to skip its own abolish
					// call.
					String varKey = "RT_AUTO_FORWARD_SAVEPOINT";
					String old = (String) WaiterFactory.getEnv(varKey);
					WaiterFactory.registerEnv(varKey, rtcNum);

					boolean hasPasskey = sysUserPaHome.hasPasskey();
					try {
						sysUserPaHome.grantPasskey();
						if (!WaiterFactory.getWaiter(SalesReturnContractHome.class)
								.abolish(new Object[] { unitId, stSrcNum }, null, message))
							throw new Exception(message.value);
					} finally {
						// The previous environment value is put back, or the entry removed when
						// there was none, so nested uses keep their own value.
						if (old != null)
							WaiterFactory.registerEnv(varKey, old);
						else
							WaiterFactory.deregisterEnv(varKey);

						if (!hasPasskey)
							sysUserPaHome.revokePasskey();
					}
				}
			}

			// Wedge and audit run after every release step has succeeded.
			WedgeManager.run(String.valueOf(PurchaseReturnContractWaiter.class.getName()) + ".uncheck", key);
			Object[] auditProperties = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), prcNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"PURCHASE_RETURN_CONTRACT_UNCHECK", auditProperties);
			return (result == null) ? true : WaiterFactory
					.getWaiter(PurchaseReturnContractHome.class).get(key, result, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Opens one delivery on a checked contract: TASKS_IN_DELIV is incremented and a
	 * single-delivery contract moves from "CK" to "DG", while a multi-implementation one stays at
	 * "CK". The same call is passed on to the intermediate contract, and a single-delivery
	 * contract's delivery task is dropped.
	 */
	public boolean startDeliver(Object key, VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];
			NamedStatement nsta = new NamedStatement(TxUnit.getConnection());
			// Locks the document row and checks that it is not suspended
			nsta.prepare(
					"UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			nsta.setString("SUSPENDED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			nsta.prepare(
					"SELECT A.RTC_NUM, B.VDR_INVD, B.MULTI_IMPL, B.IS_PR_ITMD, B.IS_SR_ITMD, B.ITMD_RTC_NUM FROM "
							+ "(PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			ResultSet rs = nsta.executeQuery();
			rs.next();
			String rtcNum = rs.getString("RTC_NUM");
			boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
			boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
			rs.close();
			// The RTC must be at "CK" and not cancelled; zero rows throws
			// MSG_DOC_CAN_NOT_START_DELIVER.
			nsta.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV + 1 WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
			nsta.setString("RTC_NUM", rtcNum);
			if (multiImpl) {
				nsta.setString("NEW_PROGRESS", "CK");
			} else {
				nsta.setString("NEW_PROGRESS", "DG");
			}
			nsta.setString("PROGRESS", "CK");
			nsta.setString("CANCELLED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			// A non-intermediate contract with ITMD_RTC_NUM starts delivery on that contract too,
			// found through getKeyByInnerId.
			if (!(isSrItmd || isPrItmd) && (itmdRtcNum != null)) {
				PurchaseReturnContractHome prcHome = WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				if (!prcHome.startDeliver(prcHome.getKeyByInnerId(itmdRtcNum), message))
					throw new Exception(message.value);
			}
			// A multi-implementation contract keeps its task, since deliver decides afterwards
			// whether goods remain.
			if (!isSrItmd && !isPrItmd && !multiImpl) {
				deregisterDeliveryTask(key);
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses startDeliver: TASKS_IN_DELIV is decremented and the RTC returns to "CK", from "DG"
	 * for single delivery or from "CK" for multi-implementation. The call is passed on to the
	 * intermediate contract, and a single-delivery contract gets its task back with AUTO_EXEC "F".
	 */
	public boolean stopDeliver(Object key, VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];
			NamedStatement nsta = new NamedStatement(TxUnit.getConnection());
			// Locks the document row and checks that it is not suspended
			nsta.prepare(
					"UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			nsta.setString("SUSPENDED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			nsta.prepare(
					"SELECT A.RTC_NUM, B.VDR_INVD, B.MULTI_IMPL, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM FROM "
							+ "(PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			ResultSet rs = nsta.executeQuery();
			rs.next();
			String rtcNum = rs.getString("RTC_NUM");
			boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
			boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
			rs.close();
			// Zero rows, from a wrong progress or cancellation, throws
			// MSG_DOC_CAN_NOT_STOP_DELIVER.
			nsta.prepare(
					"UPDATE RTC SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV - 1 WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
			nsta.setString("RTC_NUM", rtcNum);
			if (multiImpl) {
				nsta.setString("NEW_PROGRESS", "CK");
				nsta.setString("PROGRESS", "CK");
			} else {
				nsta.setString("NEW_PROGRESS", "CK");
				nsta.setString("PROGRESS", "DG");
			}
			nsta.setString("CANCELLED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			// The intermediate contract named by ITMD_RTC_NUM stops its delivery as well.
			if (!(isSrItmd || isPrItmd) && (itmdRtcNum != null)) {
				PurchaseReturnContractHome prcHome = WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				if (!prcHome.stopDeliver(prcHome.getKeyByInnerId(itmdRtcNum), message))
					throw new Exception(message.value);
			}
			// Single delivery dropped its task in startDeliver, so it is registered again here.
			if (!isSrItmd && !isPrItmd && !multiImpl) {
				registerDeliveryTask(key, Boolean.valueOf(false));
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses a delivery with the record sets the caller passes. It reopens a delivery task count
	 * and rewrites delivered figures and totals. It returns quota, re-registers pending stock,
	 * demand and boxes, re-books money and notifies the vender side or copies receipts. Finally it
	 * passes the call on to the intermediate contract.
	 */
	public boolean reverseDeliver(Object keys,
									Object recordSets,
									VariantHolder<String> error){
		try {
			// Saved so OWNER_ID can be put back after the nested call on the intermediate
			// contract.
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			BigDecimal unitId = (BigDecimal)(((Object[])keys)[0]);
			String prcNum = (String)(((Object[])keys)[1]);

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare(
					"UPDATE PRC SET SUSPENDED = SUSPENDED " +
					"WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED"
			);
			namedStatement.setBigDecimal("UNIT_ID",unitId);
			namedStatement.setString("PRC_NUM",prcNum);
			namedStatement.setString("SUSPENDED","F");
			if(namedStatement.executeUpdate() == 0){
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
						DataModel.getDefault().getCaption("PRC"),
						prcNum
					)
				);
			}

			// DELIV_VAL here is TTL_DELIV_VAL before the reversal, null read as 0, and is the base
			// for the quota and booking differences below.
			namedStatement.prepare(
					"SELECT A.RTC_NUM, B.VENDER_ID, B.VENDEE_ID, B.VDE_WAREH_ID, B.MULTI_IMPL, B.RTNA_INVD, B.RTN_ACC_SITE, B.VDR_INVD, " +
					"B.PSC_NUM, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.SRC_GEN, B.ACC_ENABLED, B.ACC_VAL, B.TTL_VAL, " +
					"$IIF$(B.TTL_DELIV_VAL IS NULL, 0, B.TTL_DELIV_VAL) AS DELIV_VAL, " +
					"B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM, B.TRAN_UNIT_ID " +
					"FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM AND A.SUSPENDED = :SUSPENDED"
			);
			namedStatement.setBigDecimal("UNIT_ID",unitId);
			namedStatement.setString("PRC_NUM",prcNum);
			namedStatement.setString("SUSPENDED","F");
			ResultSet mainResultSet = namedStatement.executeQuery();
			if(!mainResultSet.next()){
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
						DataModel.getDefault().getCaption("PRC"),
						prcNum
					)
				);
			}
			String rtcNum = mainResultSet.getString("RTC_NUM");
			boolean bxiEnabled = BoolStr.getBoolean(mainResultSet.getString("BXI_ENABLED"));
			boolean srcGen = BoolStr.getBoolean(mainResultSet.getString("SRC_GEN"));
			boolean multiImpl = BoolStr.getBoolean(mainResultSet.getString("MULTI_IMPL"));
			BigDecimal warehId = mainResultSet.getBigDecimal("VDE_WAREH_ID");
			if(warehId == null){
				warehId = mainResultSet.getBigDecimal("VENDEE_ID");
			}
			String pscNum = mainResultSet.getString("PSC_NUM");
			BigDecimal vdrFscUnitId = mainResultSet.getBigDecimal("VDR_FSCL_UNIT_ID");
			BigDecimal vdeFscUnitId = mainResultSet.getBigDecimal("VDE_FSCL_UNIT_ID");
			BigDecimal tranUnitId = mainResultSet.getBigDecimal("TRAN_UNIT_ID");
			BigDecimal deliverVal = mainResultSet.getBigDecimal("DELIV_VAL");
			boolean rtnInvd = BoolStr.getBoolean(mainResultSet.getString("RTNA_INVD"));
			BigDecimal vdeId = mainResultSet.getBigDecimal("VENDER_ID");
			boolean accEnabled = BoolStr.getBoolean(mainResultSet.getString("ACC_ENABLED"));
			BigDecimal accVal = mainResultSet.getBigDecimal("ACC_VAL");
			String rtnAccSite = mainResultSet.getString("RTN_ACC_SITE");
			BigDecimal ttl_val = mainResultSet.getBigDecimal("TTL_VAL");
			boolean isSrItmd = BoolStr.getBoolean(mainResultSet.getString("IS_SR_ITMD"));
			boolean isPrItmd = BoolStr.getBoolean(mainResultSet.getString("IS_PR_ITMD"));
			String itmdRtcNum = mainResultSet.getString("ITMD_RTC_NUM");
			String execRtcNum = mainResultSet.getString("EXEC_RTC_NUM");
			boolean vdrInvd = BoolStr.getBoolean(mainResultSet.getString("VDR_INVD"));
			mainResultSet.close();

			// Increments TASKS_IN_DELIV. A single-delivery contract without EXEC_RTC_NUM goes from
			// "DD" back to "DG"; others must be and stay at "CK". With VDR_INVD set, any line with
			// a non-zero RCV_QTY blocks the reversal.
			String progress = "CK";
			String sqlStatement = "SELECT 1 FROM RTC_DTL A WHERE A.RTC_NUM = RTC.RTC_NUM AND A.RCV_QTY <> 0";
			namedStatement.prepare(
					"UPDATE RTC SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV + 1 " +
					"WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED " +
					(vdrInvd ? "AND NOT EXISTS(" + sqlStatement +")" : "")
			);
			namedStatement.setString("RTC_NUM",rtcNum);
			if(!multiImpl && execRtcNum == null){
				namedStatement.setString("NEW_PROGRESS","DG");
				namedStatement.setString("PROGRESS","DD");
			}
			else{
				namedStatement.setString("NEW_PROGRESS",progress);
				namedStatement.setString("PROGRESS",progress);
			}
			namedStatement.setString("CANCELLED","F");
			if(namedStatement.executeUpdate() == 0){
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
						DataModel.getDefault().getCaption("PRC"),
						prcNum
					)
				);
			}

			// recordSets uses the same layout as deliver: slot 0 detail lines, slot 1 box lines,
			// slot 2 box codes.
			RecordSet dtlRecords = ((RecordSet[])recordSets)[0];
			RecordSet bxiRecords = ((RecordSet[])recordSets)[1];
			RecordSet boxRecords = ((RecordSet[])recordSets)[2];

			ResolveHelper resolveHelper = new ResolveHelper();
			HashMap<String, String> map = new HashMap<String, String>();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "RTC_DTL";
			HashMap<String, String> foreignKeyValues = new HashMap<String, String>();
			foreignKeyValues.put("RTC_NUM", rtcNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.map = map;
			// The same column mapping as deliver writes the records' QTY, VAL, TAX and MKV into
			// the delivery columns, and the RTC totals are then re-aggregated. Unlike deliver, no
			// pricing listener is set.
			map.put("DELIV_QTY","QTY");
			map.put("DELIV_VAL","VAL");
			map.put("DELIV_TAX","TAX");
			map.put("DELIV_MKV","MKV");
			//行刷单据
			resolveHelper.fillIn(dtlRecords,new String[]{"QTY","VAL","TAX","MKV"},null);
			map.clear();
			//主刷行
			resolveHelper.aggregate(
				new ResolveHelper.Aggregate[]{
					new ResolveHelper.Aggregate(
						0,
						"DELIV_QTY",
						"TTL_DELIV_QTY"
					),
					new ResolveHelper.Aggregate(
						0,
						"DELIV_VAL",
						"TTL_DELIV_VAL"
					),
					new ResolveHelper.Aggregate(
						0,
						"DELIV_TAX",
						"TTL_DELIV_TAX"
					),
					new ResolveHelper.Aggregate(
						0,
						"DELIV_MKV",
						"TTL_DELIV_MKV"
					)
				},
				"RTC"
			);

			// Box lines are filled and TTL_DELIV_BOX summed only when BXI_ENABLED is set.
			if(bxiEnabled){
				resolveHelper.table = "RTC_BXI";
				map.put("DELIV_BOX","QTY");
				resolveHelper.fillIn(bxiRecords,new String[]{"QTY"},null);
				map.clear();
				resolveHelper.aggregate(
					new ResolveHelper.Aggregate[]{
						new ResolveHelper.Aggregate(
							0,
							"DELIV_BOX",
							"TTL_DELIV_BOX"
						)
					},
					"RTC"
				);
			}

			PurchaseContractHome purchaseContractHome = WaiterFactory.getWaiter(
				PurchaseContractHome.class
			);

			// The linked purchase contract reverses its return delivery with the same record sets.
			if(pscNum != null && !purchaseContractHome.reverseReturnDeliver(pscNum,recordSets,error)){
				throw new Exception(error.value);
			}

			SysParameterHome parameterHome = WaiterFactory.getWaiter(
				SysParameterHome.class
			);

			String stockType = null;
			String docStockTypeHolding = parameterHome.getValue("DOC_STOCK_TYPE_HOLDING");
			if(docStockTypeHolding.length() > 0){
				stockType = new PatternedCodeTable(docStockTypeHolding).get(new String[]{"PRC"},null);
			}
			if(stockType == null || !stockType.equals("CM")){
				stockType = "BK";
			}

			// Quota is restored only for non-intermediate contracts with RTNA_INVD, by the
			// agreement's RTN_CTRL.
			if(!isSrItmd && !isPrItmd && rtnInvd){
				PurchaseAgreementHome purchaseAgreementHome = WaiterFactory.getWaiter(
					PurchaseAgreementHome.class
				);
				VariantHolder<RecordSet[]> docObjectsHolder = new VariantHolder<RecordSet[]>();
				docObjectsHolder.value = new RecordSet[4];
				docObjectsHolder.value[0] = new RecordSet();
				if(!purchaseAgreementHome.getByVendee(
					vdeId,
					(VariantHolder) docObjectsHolder,
					error
				)){
					throw new Exception(error.value);
				}
				String rtnCtrl = docObjectsHolder.value[0].getRecord(0).getField("RTN_CTRL").getString();

				if(rtnCtrl.equals("Q")){
					PurchaseRtqQuotaHome purchaseRtqQuotaHome = WaiterFactory.getWaiter(
						PurchaseRtqQuotaHome.class
					);
					RecordSet freezeDetails = new RecordSet();
					//消耗额取负值
					RecordSet tempDetails = RecordSetHelper.aggregateRecordSet(
						dtlRecords,
						new String[]{"PROD_CLS_ID"},
						new String[]{"QTY"}
					);
					// Consumes the negated per-class sums, giving the quota back. For example
					// reversing 5 units of class 7 consumes -5; a multi-implementation contract
					// then freezes +5 again from tempDetails.
					freezeDetails = (RecordSet)tempDetails.clone();
					for(int i = 0; i < freezeDetails.recordCount(); i++){
						freezeDetails.getRecord(i).getField("QTY").setNumber(
							freezeDetails.getRecord(i).getField("QTY").getNumber().negate()
						);
					}
					if(!purchaseRtqQuotaHome.consume(vdeId,freezeDetails,error)){
						throw new Exception(error.value);
					}

					if(multiImpl){
						if(!purchaseRtqQuotaHome.freeze(vdeId,"PRC",unitId,prcNum,tempDetails,error)){
							throw new Exception(error.value);
						}
					}
					else{
						// For single delivery, the per-class amounts this query returns are loaded
						// into tempDetails and frozen again.
						namedStatement.prepare(
								"SELECT B.PROD_CLS_ID, SUM(A.QTY- $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY)) AS QTY " +
								"FROM ( RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
								"WHERE A.RTC_NUM = :RTC_NUM GROUP BY B.PROD_CLS_ID "
						);
						namedStatement.setBigDecimal("UNIT_ID",unitId);
						namedStatement.setString("RTC_NUM",rtcNum);
						RecordSetHelper.loadFromResultSet(
							namedStatement.executeQuery(),
							tempDetails
						);
						if(!purchaseRtqQuotaHome.freeze(vdeId,"PRC",unitId,prcNum,tempDetails,error)){
							throw new Exception(error.value);
						}
					}
				}
				else if(rtnCtrl.equals("V")){
					PurchaseRtvQuotaHome purchaseRtvQuotaHome = WaiterFactory.getWaiter(
						PurchaseRtvQuotaHome.class
					);
					namedStatement.prepare("SELECT TTL_DELIV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
					namedStatement.setString("RTC_NUM",rtcNum);
					ResultSet rs = namedStatement.executeQuery();
					rs = namedStatement.executeQuery();
					rs.next();
					// freezeVal is the new TTL_DELIV_VAL minus the value before the reversal, half
					// up to 2 places. For example 250 - 400 gives -150.00, consumed to return
					// 150.00 of quota; a multi-implementation contract freezes +150.00.
					BigDecimal actuallyVal = rs.getBigDecimal("TTL_DELIV_VAL");
					BigDecimal freezeVal = new BigDecimal(actuallyVal.doubleValue()-deliverVal.doubleValue()).setScale(
						2,
						BigDecimal.ROUND_HALF_UP
					);
					rs.close();
					if(!purchaseRtvQuotaHome.consume(vdeId,freezeVal,error)){
						throw new Exception(error.value);
					}

					// For single delivery the value freeze is released with defreeze rather than
					// frozen again.
					if(multiImpl){
						if(!purchaseRtvQuotaHome.freeze(vdeId,"PRC",unitId,prcNum,freezeVal.negate(),error)){
							throw new Exception(error.value);
						}
					}
					else{
						BigDecimal defreezeVal = new BigDecimal(ttl_val.doubleValue()-actuallyVal.doubleValue()).setScale(
							2,
							BigDecimal.ROUND_HALF_UP
						);
						if(!purchaseRtvQuotaHome.defreeze(vdeId,
							"PRC",
							unitId,
							prcNum,
							error)
						){
							throw new Exception(error.value);
						}
					}
				}
			}

			AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(
				AssortedStockHome.class
			);
			StockHome stockHome = WaiterFactory.getWaiter(
				StockHome.class
			);
			//冻结库存上架

			if(!isSrItmd && !isPrItmd){
				// A multi-implementation contract registers pending from this call's records with
				// the flag true. A single-delivery contract registers the full line or box
				// quantities with the flag false.
				if(multiImpl){
					if(bxiEnabled){
						if(!assortedStockHome.registerPending(warehId,
							stockType,
							"PRC",
							unitId,
							prcNum,
							bxiRecords,
							true,
							error)
						){
							throw new Exception(error.value);
						}
					}
					else{
						if(!stockHome.registerPending(warehId,
							stockType,
							"PRC",
							unitId,
							prcNum,
							dtlRecords,
							true,
							error)
						){
							throw new Exception(error.value);
						}
					}
				}
				else{
					RecordSet stockRecords = new RecordSet();
					if(bxiEnabled){
						namedStatement.prepare(
								"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY " +
								"FROM RTC_BXI A " +
								"INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
								"WHERE A.RTC_NUM = :RTC_NUM"
						);
						namedStatement.setString("RTC_NUM",rtcNum);
						RecordSetHelper.loadFromResultSet(
							namedStatement.executeQuery(),
							stockRecords
						);
						if(!assortedStockHome.registerPending(warehId,
							stockType,
							"PRC",
							unitId,
							prcNum,
							stockRecords,
							false,
							error)
						){
							throw new Exception(error.value);
						}
					}
					else{
						namedStatement.prepare(
							"SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((RTC_DTL A " +
								"INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
								"INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
								"WHERE A.RTC_NUM = :RTC_NUM");
						namedStatement.setString("RTC_NUM",rtcNum);
						RecordSetHelper.loadFromResultSet(
							namedStatement.executeQuery(),
							stockRecords
						);
						if(!stockHome.registerPending(warehId,
							stockType,
							"PRC",
							unitId,
							prcNum,
							stockRecords,
							false,
							error)
						){
							throw new Exception(error.value);
						}
					}
				}
				// Single delivery registers what remains undelivered as demand, e.g. QTY 10 with
				// DELIV_QTY 6 after the reversal gives 4; fully delivered lines are left out.
				if(!multiImpl){
					RecordSet demandRecords = new RecordSet();
					if(bxiEnabled){
						namedStatement.prepare(
							"SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) AS QTY " +
								"FROM RTC_BXI " +
								"WHERE RTC_NUM = :RTC_NUM " +
								"AND (BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX)) <> 0"
						);
						namedStatement.setString("RTC_NUM",rtcNum);
						RecordSetHelper.loadFromResultSet(
							namedStatement.executeQuery(),
							demandRecords
						);
						DemandBxiHome demandBxiHome = WaiterFactory.getWaiter(
							DemandBxiHome.class
						);
						if(!demandBxiHome.register(unitId,
							"PRC",
							prcNum,
							demandRecords,
							error)
						){
							throw new Exception(error.value);
						}
					}
					else{
						namedStatement.prepare(
							"SELECT A.PROD_ID, (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) AS QTY " +
								"FROM RTC_DTL A " +
								"WHERE A.RTC_NUM = :RTC_NUM " +
								"AND (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0"
						);
						namedStatement.setString("RTC_NUM",rtcNum);
						RecordSetHelper.loadFromResultSet(
							namedStatement.executeQuery(),
							demandRecords
						);
						DemandHome demandHome = WaiterFactory.getWaiter(
							DemandHome.class
						);
						if(!demandHome.register(unitId,
							"PRC",
							prcNum,
							demandRecords,
							error)
						){
							throw new Exception(error.value);
						}
					}
				}

				BoxHome boxHome = WaiterFactory.getWaiter(
					BoxHome.class
				);
				// Boxes follow deliver's rule in reverse for multi-implementation, record by
				// record on BOX equal to 1; single delivery reattaches every box of the document.
				if(multiImpl){
					for(int i = 0; i < boxRecords.recordCount(); i++){
						if(boxRecords.getRecord(i).getField("BOX").getNumber().compareTo(BigDecimal.ONE) == 0){
							if(!boxHome.unattach(boxRecords.getRecord(i).getField("BOX_CODE").getString(),
								"PRC",
								unitId,
								prcNum,
								null,
								"CM",
								error)
							){
								throw new Exception(error.value);
							}
						}
						else{
							if(!boxHome.reattach(boxRecords.getRecord(i).getField("BOX_CODE").getString(),
								"PRC",
								unitId,
								prcNum,
								null,
								"CM",
								error)
							){
								throw new Exception(error.value);
							}
						}
					}
				}
				else{
					if(!boxHome.reattachByDoc(
						"PRC",
						unitId,
						prcNum,
						null,
						"CM",
						error)
					){
						throw new Exception(error.value);
					}
				}
	        }

		    //应收款上账
		    if(((isSrItmd || isPrItmd) &&
		      parameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")) ||
		      (!isSrItmd && !isPrItmd && itmdRtcNum != null &&
		      parameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E")) ||
		      (!isSrItmd && !isPrItmd && itmdRtcNum == null)){

		    	// Same three money-controller cases and counterpart rule as deliver.
		    	String transitPsMoeyControlMode = parameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
		    	//对于三方交易,资金控制模式为中转库时,
		    	//以交货方财务单位对中转方财务单位账户上账.
		    	//否则,与两方交易一样,由交货方财务单位对采购方上账.
		    	BigDecimal finUnitId = tranUnitId != null && transitPsMoeyControlMode.equals("T") ?
		    			tranUnitId : vdrFscUnitId;

		        // Nothing is booked when a fiscal unit is missing, both are the same unit,
		        // accounting is off, RTN_ACC_SITE is not "CK", or ACC_VAL is null or zero.
		        if(!(vdeFscUnitId == null || finUnitId == null ||
					vdeFscUnitId.compareTo(finUnitId) == 0) &&
					accEnabled && rtnAccSite.equals("CK") &&
					accVal != null && accVal.compareTo(BigDecimal.ZERO) != 0){
					//根据交货方向和表头上的对方财务单位确定往来户,
					//用供方财务单位做往来户的借方,需方财务单位的贷方.
					BigDecimal ccId = findCurrentAccountId(vdeFscUnitId, finUnitId);
					if(ccId != null){
						CurrentAccountBookerHome currentAccountBookerHome =
							WaiterFactory.getWaiter(
								CurrentAccountBookerHome.class
							);
						SysInformationHome sysInformationHome =
	   		    			WaiterFactory.getWaiter(
	   		    				SysInformationHome.class
	   		    			);
						Date occurDate = sysInformationHome.date();
						String docTypeId = "DV";
						String memo = null;
						BigDecimal creditVal = null;

						// A multi-implementation contract books (old - new TTL_DELIV_VAL) *
						// ACC_VAL / TTL_VAL half up to 2 places. For example old 400, new 250,
						// ACC_VAL 50 and TTL_VAL 1000 give 7.50. A zero result books nothing.
						if(multiImpl){
							//对于多次交货的情况,根据累进分别计算各次上账金额.
							creditVal = BigDecimal.ZERO;
				        	namedStatement.prepare("SELECT TTL_DELIV_VAL  " +
				        			"FROM RTC WHERE RTC_NUM = :RTC_NUM");
				        	namedStatement.setString("RTC_NUM", rtcNum);

				        	namedStatement.executeQuery();
				        	ResultSet lastTimes = namedStatement.executeQuery();
				        	lastTimes.next();
				        	BigDecimal lastDelivVal = lastTimes.getBigDecimal("TTL_DELIV_VAL");
				        	lastTimes.close();

				        	if(lastDelivVal == null){
				        		lastDelivVal = BigDecimal.ZERO;
				        	}

				        	if(ttl_val.compareTo(BigDecimal.ZERO) != 0){
								creditVal = deliverVal.subtract(lastDelivVal).multiply(accVal).divide(ttl_val,2,BigDecimal.ROUND_HALF_UP);
							}

							if(creditVal.compareTo(BigDecimal.ZERO) != 0 && !currentAccountBookerHome .accredit(
								vdeFscUnitId,
								ccId,
								occurDate,
								"PRC",
								unitId,
								prcNum,
								docTypeId,
								memo,
								creditVal,
								BigDecimal.ZERO,
								"",
								error
								)
							){
								throw new Exception(error.value);
							}
						}else{
							// A single-delivery contract books the full ACC_VAL again.
							if(!currentAccountBookerHome .accredit(
								vdeFscUnitId,
								ccId,
								occurDate,
								"PRC",
								unitId,
								prcNum,
								docTypeId,
								memo,
								accVal,
								BigDecimal.ZERO,
								"",
								error
								)
							){
								throw new Exception(error.value);
							}
						}
					}
		        }
		    }

			// When SRC_GEN is set the linked sales contract reverses its side while acting as the
			// vender; otherwise receipts are copied from deliveries as deliver does.
			if(srcGen){
				SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
					SysUserPaHome.class
				);
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				try{
					sysUserPaHome.grantPasskey();

					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vdeId);

					SalesReturnContractHome sr = WaiterFactory.getWaiter(
						SalesReturnContractHome.class
					);
					if(!sr.vendeeReverseDelivered(rtcNum,recordSets,error)){
						throw new Exception(error.value);
					}
				} finally{
					if(!hasPasskey){
						sysUserPaHome.revokePasskey();
					}

					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
				}
			}
			else{
				//自动确收
				namedStatement.prepare(
					"UPDATE RTC_DTL SET " +
					"RCV_QTY = DELIV_QTY," +
					"RCV_VAL = DELIV_VAL," +
					"RCV_TAX = DELIV_TAX," +
					"RCV_MKV = DELIV_MKV " +
					"WHERE RTC_NUM = :RTC_NUM"
				);
				namedStatement.setString("RTC_NUM",rtcNum);
				namedStatement.executeUpdate();

				//自动确收箱数
				namedStatement.prepare(
					"UPDATE RTC_BXI SET " +
					"RCV_BOX = DELIV_BOX " +
					"WHERE RTC_NUM = :RTC_NUM"
				);
				namedStatement.setString("RTC_NUM",rtcNum);
				namedStatement.executeUpdate();

				//刷主
				namedStatement.prepare(
					"UPDATE RTC SET " +
					"TTL_RCV_QTY = TTL_DELIV_QTY," +
					"TTL_RCV_VAL = TTL_DELIV_VAL," +
					"TTL_RCV_TAX = TTL_DELIV_TAX," +
					"TTL_RCV_MKV = TTL_DELIV_MKV," +
					"TTL_RCV_BOX = TTL_DELIV_BOX " +
					"WHERE RTC_NUM = :RTC_NUM"
				);
				namedStatement.setString("RTC_NUM",rtcNum);
				namedStatement.executeUpdate();
			}
			// A multi-implementation contract gets its delivery task registered again with
			// AUTO_EXEC "F", since goods are open again.
			if(!isPrItmd && !isSrItmd && multiImpl){
				registerDeliveryTask(keys, false);
			}
			// The intermediate contract is reversed with the same record sets under its own unit;
			// the finally block puts back the saved OWNER_ID.
			if(!isSrItmd && !isPrItmd && itmdRtcNum != null){
				namedStatement.prepare("SELECT UNIT_ID, PRC_NUM FROM PRC WHERE RTC_NUM = :RTC_NUM");
				namedStatement.setString("RTC_NUM",itmdRtcNum);
				ResultSet resultSet = namedStatement.executeQuery();
				resultSet.next();
				BigDecimal unitIdB = resultSet.getBigDecimal("UNIT_ID");
				String prcNumB = resultSet.getString("PRC_NUM");
				resultSet.close();

				PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				Object[] keysB = new Object[]{unitIdB,prcNumB};
				try{
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitIdB);
					if(!purchaseReturnContractHome.reverseDeliver(keysB,recordSets,error)){
						throw new Exception(error.value);
					}
				} finally{
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
				}
			}
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Closes a multi-implementation contract by hand. It checks the PURCHASE_RETURN_CONTRACT_CLOSE
	 * privilege and requires the intermediate contract to be closed already. It moves the RTC from
	 * "CK" to "CL", completes a non-intermediate contract, notifies the vender side, broadcasts
	 * and audits. deliver's automatic close and completeReturnContract call it as well.
	 */
	public boolean close(Object input, VariantHolder<Object> output,
											 VariantHolder<String> exceptionMessage) throws
			RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ( (Object[]) input)[0];
			String PRC_NUM = (String) ( (Object[]) input)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
					SysUserPaHome.class);
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());

			// Lock the document row and make sure it is not suspended.
			ps.prepare(
					"UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			ps.setBigDecimal("UNIT_ID", UNIT_ID);
			ps.setString("PRC_NUM", PRC_NUM);
			ps.setString("SUSPENDED", "F");
			if (ps.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().
																 getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
																 DataModel.getDefault().getCaption("PRC"),
																 PRC_NUM));
			}

			// ITMD_RTC_NUM is read to make sure any intermediate contract reached "CL" first.
			ps.prepare(
					"SELECT B.RTC_NUM, B.VDE_WAREH_ID, B.SRC_GEN, B.VENDER_ID, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM" +
					" FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			ps.setBigDecimal("UNIT_ID", UNIT_ID);
			ps.setString("PRC_NUM", PRC_NUM);
			ResultSet rs = ps.executeQuery();
			rs.next();
			String RTC_NUM = rs.getString("RTC_NUM");
			BigDecimal VENDER_ID = rs.getBigDecimal("VENDER_ID");
			boolean SRC_GEN = BoolStr.getBoolean(rs.getString("SRC_GEN"));
			BigDecimal VDE_WAREH_ID = rs.getBigDecimal("VDE_WAREH_ID");
			boolean IS_SR_ITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean IS_PR_ITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			String ITMD_RTC_NUM = rs.getString("ITMD_RTC_NUM");
			rs.close();

			String PURCHASE_DATA_PRIVILEGE_FIELD = WaiterFactory.
					getWaiter(SysParameterHome.class).getValue(
					"PURCHASE_DATA_PRIVILEGE_FIELD");

			// Same four-way privilege rule as the other operations, for
			// PURCHASE_RETURN_CONTRACT_CLOSE.
			if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
				if (! (sysUserPaHome.validate(null,
																			"PURCHASE_RETURN_CONTRACT_CLOSE",
																			VENDER_ID, exceptionMessage))) {
					throw new Exception(exceptionMessage.value);
				}
			}
			else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
				if (! (sysUserPaHome.validate(null,
																			"PURCHASE_RETURN_CONTRACT_CLOSE",
																			VDE_WAREH_ID, exceptionMessage))) {
					throw new Exception(exceptionMessage.value);
				}
			}
			else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals(
					"VENDER AND WAREHOUSE"))
			{
				if (! (sysUserPaHome.validate(null,
																			"PURCHASE_RETURN_CONTRACT_CLOSE",
																			VENDER_ID, exceptionMessage) &&
							 sysUserPaHome.validate(null,
																			"PURCHASE_RETURN_CONTRACT_CLOSE",
																			VDE_WAREH_ID, exceptionMessage))) {
					throw new Exception(exceptionMessage.value);
				}
			}
			else {
				if (!sysUserPaHome.validate(null,
																		"PURCHASE_RETURN_CONTRACT_CLOSE",
																		VENDER_ID, exceptionMessage) &&
						!sysUserPaHome.validate(null,
																		"PURCHASE_RETURN_CONTRACT_CLOSE",
																		VDE_WAREH_ID, exceptionMessage)) {
					throw new Exception(exceptionMessage.value);
				}
			}

			// A non-intermediate contract with ITMD_RTC_NUM can only close once that RTC is at
			// "CL"; otherwise MSG_DOC_CAN_NOT_BE_CLOSED is thrown.
			if (!IS_SR_ITMD && !IS_PR_ITMD && ITMD_RTC_NUM != null) {
				ps.prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");
				ps.setString("RTC_NUM", ITMD_RTC_NUM);
				rs = ps.executeQuery();
				rs.next();
				if (!rs.getString("PROGRESS").equals("CL")) {
					rs.close();
					throw new IllogicException(MessageFormat.format(DataModel.
							getDefault().
							getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
							DataModel.getDefault().getCaption("PRC"),
							PRC_NUM));

				}
			}

			// Only a non-cancelled, multi-implementation RTC at "CK" with no open delivery or
			// receive task can close; single-delivery contracts end at "DD" through deliver
			// instead.
			ps.prepare(
					"UPDATE RTC SET PROGRESS = :NEW_PROGRESS WHERE RTC_NUM = :RTC_NUM AND TASKS_IN_DELIV = 0 AND TASKS_IN_RCV = 0 AND PROGRESS = :PROGRESS  AND MULTI_IMPL = :MULTI_IMPL AND CANCELLED = :CANCELLED");
			ps.setString("RTC_NUM", RTC_NUM);
			ps.setString("MULTI_IMPL", "T");
			ps.setString("PROGRESS", "CK");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_PROGRESS", "CL");
			if (ps.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.
						getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
						DataModel.getDefault().getCaption(
						"PRC"), PRC_NUM));
			}

			// completeReturnContract releases the undelivered remainder's quota, pending stock,
			// demand, boxes, booking and delivery task.
			if (!IS_SR_ITMD && !IS_PR_ITMD)
			{
				if (!completeReturnContract(input, exceptionMessage))
				{
					throw new Exception(exceptionMessage.value);
				}
			}

			// The vender side is told of the close while acting as the vender; OWNER_ID goes back
			// to UNIT_ID afterwards.
			if (SRC_GEN) {
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				try {
					sysUserPaHome.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
							VENDER_ID);
					if (!WaiterFactory.getWaiter(
							SalesReturnContractHome.class).vendeeClosed(RTC_NUM, exceptionMessage)) {
						throw new Exception(exceptionMessage.value);
					}
				}
				finally {
					if (!hasPasskey) {
						sysUserPaHome.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
							UNIT_ID);
				}
			}

			// Sends the same PURCHASE_RETURN_CONTRACT_DELIVERED message that deliver sends.
			WaiterFactory.getWaiter(SysMessageHome.class).
					broadcast("PURCHASE_RETURN_CONTRACT_DELIVERED",
										UNIT_ID, VENDER_ID, new Object[] {PRC_NUM},
										"UNIT_ID=" + UNIT_ID + ";PRC_NUM=" + PRC_NUM);

			Object params[] = {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					PRC_NUM};
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "PURCHASE_RETURN_CONTRACT_CLOSE", params);

			// Returns the re-read document when output is given, as the other operations do.
			return (output == null) ? true :
					WaiterFactory.getWaiter(
					 PurchaseReturnContractHome.class).get(input, output, exceptionMessage);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, exceptionMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reopens a closed contract. It requires the intermediate contract, if any, to be at "CL",
	 * moves the RTC from "CL" to "CK" and stamps operator and time. settleReturnContract then
	 * registers the open remainder again, the vender side is told, and an audit entry is written.
	 */
	public boolean reuse(Object input, VariantHolder<Object> output,
											 VariantHolder<String> exceptionMessage) throws
			RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ( (Object[]) input)[0];
			String PRC_NUM = (String) ( (Object[]) input)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
					SysUserPaHome.class);
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());

			// Lock the document row and make sure it is not suspended.
			ps.prepare(
					"UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			ps.setBigDecimal("UNIT_ID", UNIT_ID);
			ps.setString("PRC_NUM", PRC_NUM);
			ps.setString("SUSPENDED", "F");
			if (ps.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
						DataModel.getDefault().getCaption("PRC"),
						PRC_NUM));
			}

			ps.prepare(
					"SELECT B.RTC_NUM, B.VDE_WAREH_ID, B.SRC_GEN, B.VENDER_ID, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM" +
					" FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			ps.setBigDecimal("UNIT_ID", UNIT_ID);
			ps.setString("PRC_NUM", PRC_NUM);
			ResultSet rs = ps.executeQuery();
			rs.next();
			String RTC_NUM = rs.getString("RTC_NUM");
			BigDecimal VENDER_ID = rs.getBigDecimal("VENDER_ID");
			boolean SRC_GEN = BoolStr.getBoolean(rs.getString("SRC_GEN"));
			BigDecimal VDE_WAREH_ID = rs.getBigDecimal("VDE_WAREH_ID");
			boolean IS_SR_ITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean IS_PR_ITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			String ITMD_RTC_NUM = rs.getString("ITMD_RTC_NUM");
			rs.close();

			String PURCHASE_DATA_PRIVILEGE_FIELD = WaiterFactory.
					getWaiter(SysParameterHome.class).getValue(
					"PURCHASE_DATA_PRIVILEGE_FIELD");

			if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
				if (! (sysUserPaHome.validate(null,
																			"PURCHASE_RETURN_CONTRACT_REUSE",
																			VENDER_ID, exceptionMessage))) {
					throw new Exception(exceptionMessage.value);
				}
			}
			else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
				if (! (sysUserPaHome.validate(null,
																			"PURCHASE_RETURN_CONTRACT_REUSE",
																			VDE_WAREH_ID, exceptionMessage))) {
					throw new Exception(exceptionMessage.value);
				}
			}
			else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals(
					"VENDER AND WAREHOUSE")) {
				if (! (sysUserPaHome.validate(null,
																			"PURCHASE_RETURN_CONTRACT_REUSE",
																			VENDER_ID, exceptionMessage) && sysUserPaHome
							 .validate(null,
												 "PURCHASE_RETURN_CONTRACT_REUSE",
												 VDE_WAREH_ID, exceptionMessage))) {
					throw new Exception(exceptionMessage.value);
				}
			}
			else {
				if (!sysUserPaHome.validate(null,
																		"PURCHASE_RETURN_CONTRACT_REUSE",
																		VENDER_ID, exceptionMessage) &&
						!sysUserPaHome.validate(null,
																		"PURCHASE_RETURN_CONTRACT_REUSE",
																		VDE_WAREH_ID, exceptionMessage)) {
					throw new Exception(exceptionMessage.value);
				}
			}

			// Same intermediate test as close: ITMD_RTC_NUM must be at "CL", otherwise
			// MSG_DOC_CAN_NOT_BE_REUSED is thrown.
			if (!IS_SR_ITMD && !IS_PR_ITMD && ITMD_RTC_NUM != null) {
				ps.prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");
				ps.setString("RTC_NUM", ITMD_RTC_NUM);
				rs = ps.executeQuery();
				rs.next();
				if (!rs.getString("PROGRESS").equals("CL")) {
					rs.close();
					throw new IllogicException(MessageFormat.format(DataModel.
							getDefault().
							getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
							DataModel.getDefault().getCaption("PRC"),
							PRC_NUM));

				}
			}

			Date now = WaiterFactory.getWaiter(
					SysInformationHome.class).now();

			// Only a non-cancelled RTC at "CL" is reopened; OPR_ID and OP_TIME record who reopened
			// it and when.
			ps.prepare(
					"UPDATE RTC SET PROGRESS = :NEW_PROGRESS, OPR_ID = :OPR_ID, OP_TIME = :OP_TIME WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			ps.setString("RTC_NUM", RTC_NUM);
			ps.setString("PROGRESS", "CL");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_PROGRESS", "CK");
			ps.setBigDecimal("OPR_ID",
											 (BigDecimal) WaiterFactory.getSession().getContext().
											 getTopic("USER_ID"));
			ps.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
			if (ps.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.
						getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
						DataModel.getDefault().getCaption(
						"PRC"), PRC_NUM));
			}

			// Only non-intermediate contracts hold stock and quota, so only they are settled
			// again.
			if (!IS_SR_ITMD && !IS_PR_ITMD)
			{
				if (!settleReturnContract(input, exceptionMessage))
				{
					throw new Exception(exceptionMessage.value);
				}
			}

			// The vender side reopens its contract while acting as the vender; OWNER_ID goes back
			// to UNIT_ID afterwards.
			if (SRC_GEN) {
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				try {
					sysUserPaHome.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
							VENDER_ID);
					if (!WaiterFactory.getWaiter(
							SalesReturnContractHome.class).vendeeReused(RTC_NUM, exceptionMessage)) {
						throw new Exception(exceptionMessage.value);
					}
				}
				finally {
					if (!hasPasskey) {
						sysUserPaHome.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
							UNIT_ID);
				}
			}

			Object params[] = {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					PRC_NUM};
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "PURCHASE_RETURN_CONTRACT_REUSE", params);

			return (output == null) ? true :
					WaiterFactory.getWaiter(
					 PurchaseReturnContractHome.class).get(input, output, exceptionMessage);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, exceptionMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Creates the PRC for an RTC named by input, when the vender side asks. The RTC must be at
	 * "CN" with VDE_INVD "T" and PRC_GEN "F", which is then set to "T". The new key {vendee, PRC
	 * number} is written to output.value, so output must be non-null.
	 */
	public boolean confirmCandidate(Object input, VariantHolder<Object> output,
																	VariantHolder<String> exceptionMessage) throws
			RemoteException {
		try {
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());

			String RTC_NUM = (String) input;
			// Setting PRC_GEN to "T" under these conditions also keeps a second call from creating
			// another PRC: it finds zero rows and throws MSG_DOC_GENERATING_FAILED.
			ps.prepare(
					"UPDATE RTC SET PRC_GEN = :NEW_PRC_GEN WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND VDE_INVD = :VDE_INVD AND PRC_GEN = :PRC_GEN");
			ps.setString("NEW_PRC_GEN", "T");
			ps.setString("RTC_NUM", RTC_NUM);
			ps.setString("PROGRESS", "CN");
			ps.setString("VDE_INVD", "T");
			ps.setString("PRC_GEN", "F");
			if (ps.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
															 getSentence("MSG_DOC_GENERATING_FAILED"),
															 DataModel.getDefault().getCaption("RTC"),
															 RTC_NUM,
															 DataModel.getDefault().getCaption("PRC")));
			}

			// PRC_TYPE, PR_BRDG_MODE and AC_REQD come from the PRC_TYPE row of the RTC's type, all
			// null when no row matches.
			ps.prepare(
					"SELECT A.VENDEE_ID, A.VDE_WAREH_ID, A.VENDER_ID, B.PRC_TYPE, B.PR_BRDG_MODE, B.AC_REQD" +
					" FROM (RTC A LEFT OUTER JOIN PRC_TYPE B ON (A.RTC_TYPE = B.RTC_TYPE)) WHERE RTC_NUM = :RTC_NUM");
			ps.setString("RTC_NUM", RTC_NUM);
			ResultSet rs = ps.executeQuery();
			rs.next();
			BigDecimal VENDEE_ID = rs.getBigDecimal("VENDEE_ID");
			BigDecimal VDE_WAREH_ID = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal VENDER_ID = rs.getBigDecimal("VENDER_ID");
			String PRC_TYPE = rs.getString("PRC_TYPE");
			String PR_BRDG_MODE = rs.getString("PR_BRDG_MODE");
			String AC_REQD = rs.getString("AC_REQD");
			rs.close();
			// A null VENDEE_ID aborts with the same generation-failed message.
			if (VENDEE_ID == null) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
															 getSentence("MSG_DOC_GENERATING_FAILED"),
															 DataModel.getDefault().getCaption("RTC"),
															 RTC_NUM,
															 DataModel.getDefault().getCaption("PRC")));
			}

			// Check the user's data privilege
			SysParameterHome sysParameterHome = WaiterFactory.
					getWaiter(SysParameterHome.class);
			String PURCHASE_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue(
					"PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
					SysUserPaHome.class);

			// The privilege checked is PURCHASE_RETURN_CONTRACT_ADD, the same one add uses, since
			// this creates a new PRC.
			if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
				if (! (sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",
																			VENDER_ID, exceptionMessage))) {
					throw new Exception(exceptionMessage.value);
				}
			}
			else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
				if (! (sysUserPaHome.validate(null,
																			"PURCHASE_RETURN_CONTRACT_ADD",
																			VDE_WAREH_ID, exceptionMessage))) {
					throw new Exception(exceptionMessage.value);
				}
			}
			else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals(
					"VENDER AND WAREHOUSE"))
			{
				if (! (sysUserPaHome.validate(null,
																			"PURCHASE_RETURN_CONTRACT_ADD",
																			VENDER_ID, exceptionMessage) &&
							 sysUserPaHome.validate(null,
																			"PURCHASE_RETURN_CONTRACT_ADD",
																			VDE_WAREH_ID, exceptionMessage))) {
					throw new Exception(exceptionMessage.value);
				}
			}
			else {
				if (!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",
																		VENDER_ID, exceptionMessage) &&
						!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",
																		VDE_WAREH_ID, exceptionMessage)) {
					throw new Exception(exceptionMessage.value);
				}
			}

			// UnitBusinessTypeHome confirms that the vendee may use this PRC_TYPE for "PRC"
			// documents.
			if (! WaiterFactory.getWaiter(
					UnitBusinessTypeHome.class).validate(VENDEE_ID, "PRC", PRC_TYPE, exceptionMessage)) {
				throw new Exception(exceptionMessage.value);
			}

			SysRefNumberHome sysRefNumberHome = WaiterFactory.
					getWaiter(SysRefNumberHome.class);
			String PRC_NUM;
			// With PS_DOCUMENT_UNIQUED_NUMBERED the PRC reuses the RTC number; otherwise a PRC_NUM
			// is fetched for the vendee unit.
			if (BoolStr.getBoolean(sysParameterHome.getValue(
														 "PS_DOCUMENT_UNIQUED_NUMBERED"))) {
				PRC_NUM = RTC_NUM;
			}
			else {
				PRC_NUM = (String) sysRefNumberHome.fetch("PRC_NUM", VENDEE_ID, 1);
			}
			output.value = new Object[] {
					VENDEE_ID, PRC_NUM};

			// The parameter named :SRC_NUM carries the PRC number into the PRC_NUM column.
			ps.prepare(
					"INSERT INTO PRC (UNIT_ID, PRC_NUM, RTC_NUM, PRC_TYPE, PR_BRDG_MODE, SUSPENDED, AC_REQD, AC_BND, SR_FWDD)" +
					" VALUES (:UNIT_ID, :SRC_NUM, :RTC_NUM, :PRC_TYPE, :PR_BRDG_MODE, :SUSPENDED, :AC_REQD, :AC_BND, :SR_FWDD)");
			ps.setBigDecimal("UNIT_ID", VENDEE_ID);
			ps.setString("SRC_NUM", PRC_NUM);
			ps.setString("RTC_NUM", RTC_NUM);
			ps.setString("PRC_TYPE", PRC_TYPE);
			// PR_BRDG_MODE defaults to "D" when the type gives none.
			if (PR_BRDG_MODE == null) {
				ps.setString("PR_BRDG_MODE", "D");
			}
			else {
				ps.setString("PR_BRDG_MODE", PR_BRDG_MODE);
			}
			ps.setString("SUSPENDED", "F");
			// AC_REQD is "F" when there is no PRC type, otherwise the type's value, which may
			// itself be null.
			if (PRC_TYPE == null) {
				ps.setString("AC_REQD", "F");
			}
			else {
				ps.setString("AC_REQD", AC_REQD);
			}
			ps.setString("AC_BND", "F");
			ps.setString("SR_FWDD", "F");
			ps.executeUpdate();

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, exceptionMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Counts the unit's contracts waiting for a to-do step and returns the matching filter in
	 * marshalled form. Types ending in TO_CONFIRM match "PG", TO_CHECK match "CN" or "RK", and
	 * TO_CLOSE match multi-implementation contracts at "CK". Cancelled and suspended ones are
	 * excluded, and ids limits the venders. Failures return false without any message.
	 */
	public boolean enquireTodo(
			Object context,
			String todoType,
			BigDecimal[] ids,
			VariantHolder<Integer> count,
			VariantHolder<String> filter,
			VariantHolder<String> message) {
		try {
			// The unit whose documents are counted is slot 1 of context.
			BigDecimal ownerUnitId = (BigDecimal) ((Object[]) context)[1];
			NamedStatement readStatement = new NamedStatement(
					TxUnit.getConnection());
			ConditionTree conditionTree = new ConditionTree();
			conditionTree.setRoot(new ConditionJointNode("AND"));
			if (todoType.endsWith("TO_CONFIRM")) {
				ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
						"PROGRESS", RecordFieldFormat.STRING, "=");
				conditionLeafNode.setString("PG");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionLeafNode);
			} else if (todoType
					.endsWith("TO_CHECK")) {
				// The OR node under the AND root lets either "CN" or "RK" match.
				ConditionJointNode conditionJointNode = new ConditionJointNode(
						"OR");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionJointNode);
				ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
						"PROGRESS", RecordFieldFormat.STRING, "=");
				conditionLeafNode.setString("CN");
				conditionTree.addChildLast(conditionJointNode,
						conditionLeafNode);
				conditionLeafNode = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				conditionLeafNode.setString("RK");
				conditionTree.addChildLast(conditionJointNode,
						conditionLeafNode);
			} else if (todoType
					.endsWith("TO_CLOSE")) {
				// TO_CLOSE adds two leaves directly under the AND root, so both PROGRESS "CK" and
				// MULTI_IMPL "T" must hold.
				ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
						"PROGRESS", RecordFieldFormat.STRING, "=");
				conditionLeafNode.setString("CK");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionLeafNode);
				conditionLeafNode = new ConditionLeafNode("MULTI_IMPL",
						RecordFieldFormat.STRING, "=");
				conditionLeafNode.setString("T");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionLeafNode);
			} else {
				// Other to-do types: no progress yet
				ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
						"PROGRESS", RecordFieldFormat.STRING, "ISN");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionLeafNode);
			}
			// These two leaves are added for every to-do type, whatever branch ran above.
			ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
					"CANCELLED", RecordFieldFormat.STRING, "=");
			conditionLeafNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(),
					conditionLeafNode);
			conditionLeafNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING,
					"=");
			conditionLeafNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(),
					conditionLeafNode);
			// Each vender id becomes one equality leaf under a shared OR node, so a row matches
			// any listed vender; a null or empty array adds no vender condition.
			if (ids != null && ids.length > 0) {
				ConditionJointNode conditionJointNode = new ConditionJointNode(
						"OR");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionJointNode);
				for (int i = 0; i < ids.length; i++) {
					conditionLeafNode = new ConditionLeafNode(
							"VENDER_ID",
							RecordFieldFormat.NUMBER,
							"=");
					conditionLeafNode.setNumber(ids[i]);
					conditionTree.addChildLast(conditionJointNode,
							conditionLeafNode);
				}
			}
			HashMap<String, Object> filterMap = new HashMap<String, Object>();
			filterMap.put("filter",
					conditionTree);
			// The condition tree goes in under the key "filter" as the criterion, and no field map
			// is passed.
			ProvideHelper
					.composeSql(
							readStatement,
							"SELECT COUNT(*) AS CNT FROM PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)",
							"A.UNIT_ID = :UNIT_ID", "", "", "", filterMap,
							null);
			readStatement.setBigDecimal("UNIT_ID", ownerUnitId);
			ResultSet rs = readStatement.executeQuery();
			if (rs.next()) {
				count.value = rs.getInt("CNT");
			} else {
				count.value = 0;
			}
			readStatement.close();
			// The same tree is marshalled into filter.value, so a client can open the list that
			// produced the count.
			filter.value = new String(conditionTree.marshal());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds and confirms a sales return contract from this PRC, then links the two. context is
	 * the PRC key. key is a HashMap with the new contract's VENDEE_ID, warehouses, optional
	 * TRAN_UNIT_ID, attribute fields and PROGRESS. src receives the new contract's key. With
	 * PROGRESS "CK" the new contract is also checked.
	 */
	public boolean generateSrc(
			Object context,
			Object key,
			VariantHolder<Object> src,
			VariantHolder<String> err)
			throws RemoteException {
		try {
			// The key used throughout is the PRC key passed as context; the map in key carries
			// only the target header values.
			BigDecimal ownerUnitId = (BigDecimal) ((Object[]) context)[0];
			// Make sure the PRC exists and is not suspended
			String prcNum = (String) ((Object[]) context)[1];
			HashMap<String, Object> prcTranMap = (HashMap<String, Object>) key;
			BigDecimal vendeeId = (BigDecimal) prcTranMap.get("VENDEE_ID");
			NamedStatement versionStatement = new NamedStatement(
					TxUnit.getConnection());
			// Locks the PRC and requires it to exist and not be suspended, else
			// MSG_OBJECT_IS_NOT_VALID is thrown.
			versionStatement
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			versionStatement.setBigDecimal("UNIT_ID", ownerUnitId);
			versionStatement.setString("PRC_NUM", prcNum);
			versionStatement.setString("SUSPENDED", "F");
			if (versionStatement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			}
			// Get original PRC
			PurchaseReturnContractHome home = WaiterFactory
					.getWaiter(PurchaseReturnContractHome.class);
			VariantHolder originalMasters = new VariantHolder();
			originalMasters.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet() };
			// All four sets of the PRC are read through the home's get and serve as the source of
			// the new contract.
			if (!home.get(context, originalMasters, err)) {
				throw new Exception(err.value);
			}
			// The price kind used for every line comes from the PRC's IS_CMS: "CM" when set,
			// otherwise "SP".
			RecordSet rsPRC = ((RecordSet[]) originalMasters.value)[0];
			RecordSet rsPRITEM = ((RecordSet[]) originalMasters.value)[1];
			RecordSet rsPOALOG = ((RecordSet[]) originalMasters.value)[2];
			RecordSet rsAFPSTL = ((RecordSet[]) originalMasters.value)[3];

			// Prepare settings variables
			String dfltSrcType = BoolStr.getBoolean(rsPRC.getRecord(0)
					.getField("IS_CMS").getString()) ? "CM"
					: "SP";
			// Vendee, RTC number and RTC type of the original PRC
			BigDecimal dbven_id = rsPRC.getRecord(0).getField("VENDEE_ID")
					.getNumber();
			String rtcNum = rsPRC.getRecord(0).getField("RTC_NUM").getString();
			String rtcType = rsPRC.getRecord(0).getField("RTC_TYPE")
					.getString();
			// Make sure the RTC is checked, not cancelled and not yet handled
			versionStatement
					.prepare("UPDATE RTC SET PROGRESS = PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND ST_RTC_NUM IS NULL");
			// The RTC must be at "CK", not cancelled, and not forwarded yet (ST_RTC_NUM null),
			// otherwise MSG_OBJECT_IS_NOT_VALID is thrown.
			versionStatement.setString("PROGRESS", "CK");
			versionStatement.setString("RTC_NUM", rtcNum);
			versionStatement.setString("CANCELLED", "F");
			if (versionStatement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			}
			// Get vendee's PSA_CTLR value
			String vdePsaCtlr = null;
			// PSA_CTLR of the target vendee is read under this contract's vendee as owner.
			versionStatement
					.prepare("SELECT PSA_CTLR FROM VENDEE WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID ");
			versionStatement.setBigDecimal("VENDEE_ID", vendeeId);
			versionStatement.setBigDecimal("OWNER_ID", dbven_id);
			ResultSet rs = versionStatement.executeQuery();
			if (rs.next()) {
				vdePsaCtlr = rs.getString("PSA_CTLR");
			}
			rs.close();
			// Get PSA's DFLT_IS_CMS value if vendee & vender has a PSA
			String psaDfltIsCms = null;
			if (vdePsaCtlr != null) {
				// With a PSA_CTLR, the PSA between this vendee, as vender, and the target vendee
				// supplies DFLT_IS_CMS.
				versionStatement
						.prepare("SELECT DFLT_IS_CMS FROM PSA WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR ");
				versionStatement.setBigDecimal("VENDER_ID", dbven_id);
				versionStatement.setBigDecimal("VENDEE_ID", vendeeId);
				versionStatement.setString("PSA_CTLR", vdePsaCtlr);
				rs = versionStatement.executeQuery();
				if (rs.next()) {
					psaDfltIsCms = rs.getString("DFLT_IS_CMS");
				}
				rs.close();
			}

			// Get information of generated SRC
			versionStatement
					.prepare("SELECT B.SRC_TYPE, C.SR_BRDG_MODE, D.IS_CMS FROM (((RTC A LEFT OUTER JOIN SRC_TYPE B ON (A.RTC_TYPE = B.RTC_TYPE)) LEFT OUTER JOIN SRC C ON (A.RTC_NUM = C.RTC_NUM)) LEFT OUTER JOIN RTC_TYPE D ON (A.RTC_TYPE = D.RTC_TYPE)) WHERE A.RTC_NUM = :RTC_NUM");
			// SRC_TYPE comes from the SRC_TYPE row of the RTC type and SR_BRDG_MODE from an SRC
			// already joined to this RTC, if any.
			versionStatement.setString("RTC_NUM", rtcNum);
			rs = versionStatement.executeQuery();
			rs.next();
			String srcType = rs.getString("SRC_TYPE");
			String srBrdgMode = rs.getString("SR_BRDG_MODE");
			// Without a PSA default, IS_CMS of the RTC type is used.
			if (psaDfltIsCms == null) {
				psaDfltIsCms = rs.getString("IS_CMS");
			}
			rs.close();

			SalesReturnContractHome srcHome = WaiterFactory
					.getWaiter(SalesReturnContractHome.class);
			VariantHolder srcDefStrut = new VariantHolder();
			srcDefStrut.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet() };
			DeltaRecordSet[] deltaResults = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			// The empty sales-side sets come from SalesReturnContractHome.getStructure, so the
			// records appended below have its columns.
			if (!srcHome.getStructure(srcDefStrut, err)) {
				throw new Exception(err.value);
			}
			RecordSet rsSRC = ((RecordSet[]) srcDefStrut.value)[0];
			RecordSet rsSRITEM = ((RecordSet[]) srcDefStrut.value)[1];
			RecordSet rsSOALOG = ((RecordSet[]) srcDefStrut.value)[2];
			RecordSet rsAFSSTL = ((RecordSet[]) srcDefStrut.value)[3];

			// Generate master record for SRC
			HashMap<String, String> tranMap = new HashMap<String, String>();
			// tranMap pairs sales-side header fields with PRC fields for copyFrom. VENDER_ID is
			// paired with VENDEE_ID and VDR_FSCL_UNIT_ID with VDE_FSCL_UNIT_ID, and the other
			// listed fields with null. The fields set explicitly below are written after the copy.
			tranMap.put("VENDEE_ID", null);
			tranMap.put("VDE_FSCL_UNIT_ID", null);
			tranMap.put("VDE_WAREH_ID", null);
			tranMap.put("VENDER_ID", "VENDEE_ID");
			tranMap.put("VDR_FSCL_UNIT_ID", "VDE_FSCL_UNIT_ID");
			tranMap.put("VDR_WAREH_ID", null);
			tranMap.put("CANCELLED", null);
			tranMap.put("SRC_DOC_TYPE", null);
			tranMap.put("SRC_DOC_UNIT_ID", null);
			tranMap.put("SRC_DOC_NUM", null);
			tranMap.put("ST_UNIT_ID", null);
			tranMap.put("ST_WAREH_ID", null);
			tranMap.put("END_UNIT_ID", null);
			tranMap.put("END_WAREH_ID", null);
			Record rcSRC = rsSRC.append();
			rcSRC.copyFrom(rsPRC.getRecord(0), tranMap);
			// Vendee and both warehouses come from the caller's map; TRAN_UNIT_ID is written only
			// when the map has one.
			rcSRC.getField("VENDEE_ID").setNumber(vendeeId);
			rcSRC.getField("VDE_WAREH_ID").setNumber(
					(java.math.BigDecimal) prcTranMap.get("VDE_WAREH_ID"));
			rcSRC.getField("VDR_WAREH_ID").setNumber(
					(java.math.BigDecimal) prcTranMap.get("VDR_WAREH_ID"));
			if (prcTranMap.get("TRAN_UNIT_ID") != null) {
				rcSRC.getField("TRAN_UNIT_ID").setNumber(
						(java.math.BigDecimal) prcTranMap.get("TRAN_UNIT_ID"));
			}
			rcSRC.getField("SRC_TYPE").setString(srcType);
			// SR_BRDG_MODE defaults to "D"; the PRC flags are set to "T" and the AF and forwarding
			// flags to "F".
			rcSRC.getField("SR_BRDG_MODE").setString(
					srBrdgMode != null ? srBrdgMode : "D");
			rcSRC.getField("AF_REQD").setString("F");
			rcSRC.getField("AF_BND").setString("F");
			rcSRC.getField("PR_FWDD").setString("F");
			rcSRC.getField("PRC_AUTO_GEN").setString("T");
			rcSRC.getField("PRC_AUTO_CHK").setString("T");
			if (psaDfltIsCms != null) {
				rcSRC.getField("IS_CMS").setString(psaDfltIsCms);
			}
			rcSRC.getField("PRC_ATTR_1")
					.setString((String) prcTranMap.get("PRC_ATTR_1"));
			rcSRC.getField("PRC_ATTR_2")
					.setString((String) prcTranMap.get("PRC_ATTR_2"));
			rcSRC.getField("SRC_ATTR_1")
					.setString((String) prcTranMap.get("SRC_ATTR_1"));
			rcSRC.getField("SRC_ATTR_2")
					.setString((String) prcTranMap.get("SRC_ATTR_2"));
			rcSRC.post();

			// Prepare variables for price
			VariantHolder<PriceValue> rpPV = null;
			// ppPV caches the last purchase price per product class, as deliver's detail adapter
			// does with its own cache.
			PriceValue ppPV = new PriceValue();
			PriceValue rpActPV = new PriceValue();
			BigDecimal vder_whid = (BigDecimal) prcTranMap.get("VDR_WAREH_ID");
			BigDecimal vde_whid = (BigDecimal) prcTranMap.get("VDE_WAREH_ID");

			// select prod_cls_id
			versionStatement
					.prepare("SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");

			// purchase price variable
			VariantHolder ppvh = new VariantHolder();
			ppvh.value = new PriceValue();
			PurchasePriceHome ppHome = WaiterFactory
					.getWaiter(PurchasePriceHome.class);
			// retail price variable, get parameter value
			VariantHolder rpvh = new VariantHolder();
			rpvh.value = new PriceValue();
			RetailPriceHome rpHome = WaiterFactory
					.getWaiter(RetailPriceHome.class);
			SysParameterHome sph = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// With PSC_RETAIL_PRICE_SOURCE "E" the retail price is taken for the target vendee and
			// its warehouse. Otherwise it is taken for this contract's vendee and the vender
			// warehouse from the map, or Global.GLOBAL_ID when that is null.
			String pscSetted = sph
					.getValue("PSC_RETAIL_PRICE_SOURCE");
			// "E": retail price of the vendee's warehouse, else of the vender's
			BigDecimal price_vende_id = vendeeId;
			BigDecimal price_ware_id = vde_whid;
			if (!"E".equals(pscSetted)) {
				price_vende_id = dbven_id;
				price_ware_id = vder_whid == null ? Global.GLOBAL_ID : vder_whid;
			}
			// Add SRITEM records
			for (int i = 0; i < rsPRITEM.recordCount(); i++) {
				// Each PRC line is copied, then repriced: the product class is read with the
				// statement prepared once before the loop.
				rcSRC = rsSRITEM.append();
				rcSRC.copyFrom(rsPRITEM.getRecord(i), null);
				versionStatement.setBigDecimal("PROD_ID", rcSRC.getField(
						"PROD_ID").getNumber());
				rs = versionStatement.executeQuery();
				rs.next();
				BigDecimal prodClsId = rs.getBigDecimal("PROD_CLS_ID");
				rs.close();
				// Calc. price and amount
				if (ppPV == null || !prodClsId.equals(ppPV.prodClsId)) {
					// Get the purchase price for the item
					if (!ppHome.get(vendeeId, dbven_id, dfltSrcType, rtcType,
							prodClsId, ppvh, err)) {
						throw new Exception(err.value);
					}
					ppPV = (PriceValue) ppvh.value;
				}
				// Get the market price for the item
				rpActPV = null;
				// A failed retail-price lookup is not an error; MK_UNIT_PRICE and MKV are simply
				// left null.
				if (rpHome.get(price_vende_id, price_ware_id,
						"PB", prodClsId, rpvh, err)) {
					rpActPV = (PriceValue) rpvh.value;
				}
				// Update unit price, discount rate, final price, tax rate
				rcSRC.getField("UNIT_PRICE").setNumber(ppPV.unitPrice);
				// Unit price, discount, final price and tax rate all come from the purchase price
				// of the line's product class.
				rcSRC.getField("DISC_RATE").setNumber(ppPV.discountRate);
				rcSRC.getField("FNL_PRICE").setNumber(ppPV.finalPrice);
				rcSRC.getField("TAX_RATE").setNumber(ppPV.taxRate);
				if (rpActPV != null) {
					rcSRC.getField("MK_UNIT_PRICE").setNumber(rpActPV.finalPrice);
				} else {
					rcSRC.getField("MK_UNIT_PRICE").setNumber(null);
				}
				// Calculate value/tax and market value
				BigDecimal qty = rcSRC.getField("QTY").getNumber();
				// VAL is the final price times QTY; TAX is the tax part contained in VAL, VAL / (1
				// + rate) * rate, computed in double. For example VAL 113 at rate 0.13 gives 13.
				// MKV is the market unit price times QTY.
				rcSRC.getField("VAL").setNumber(ppPV.finalPrice.multiply(qty));
				rcSRC.getField("TAX").setNumber(
						new BigDecimal(rcSRC.getField("VAL").getDouble()
								/ (1 + ppPV.taxRate.doubleValue())
								* ppPV.taxRate.doubleValue()));
				BigDecimal mkUnitPrice = rcSRC.getField("MK_UNIT_PRICE").getNumber();
				rcSRC.getField("MKV").setNumber(
						mkUnitPrice != null ? mkUnitPrice.multiply(qty) : null);
			}
			// Add POALOG records
			if (rsPOALOG != null) {
				// Box lines and extra costs are copied unchanged when present.
				for (int i = 0; i < rsPOALOG.recordCount(); i++) {
					rcSRC = rsSOALOG.append();
					rcSRC.copyFrom(rsPOALOG.getRecord(i), null);
				}
			}
			// Add AFPSTL records
			if (rsAFPSTL != null) {
				for (int i = 0; i < rsAFPSTL.recordCount(); i++) {
					rcSRC = rsAFSSTL.append();
					rcSRC.copyFrom(rsAFPSTL.getRecord(i), null);
				}
			}

			// Apply to record set to generate SRC
			RecordSetHelper.saveToDeltaRecordSet(rsSRC, deltaResults[0]);
			// The four built sets are turned into deltas and passed to add, which receives no key,
			// so the sales side numbers the new contract itself.
			RecordSetHelper.saveToDeltaRecordSet(rsSRITEM, deltaResults[1]);
			RecordSetHelper.saveToDeltaRecordSet(rsSOALOG, deltaResults[2]);
			RecordSetHelper.saveToDeltaRecordSet(rsAFSSTL, deltaResults[3]);
			// The new contract is added and confirmed in one step; either failure aborts with err.
			if (!srcHome.add(null, deltaResults, src, null, err)
					|| !srcHome.confirm(src.value, null, err)) {
				throw new Exception(err.value);
			}
			// The RTC number of the new contract is read from its header delta and used to link
			// both sides: this PRC's attach records it as ST_RTC_NUM, and the sales contract
			// attaches back to this RTC.
			String generatedSrcNum = deltaResults[0].getNewRecord(0).getField(
					"RTC_NUM").getString();

			// Build PRC/SRC relation
			if (!home.attach(context, generatedSrcNum, err)
					|| !srcHome.attach(src.value, rtcNum, err)) {
				throw new Exception(err.value);
			}

			// Update sub doc's PR_BRDG_MODE
			versionStatement
					.prepare("UPDATE PRC SET PR_BRDG_MODE = :PR_BRDG_MODE WHERE RTC_NUM = :RTC_NUM");
			// Copies this PRC's PR_BRDG_MODE onto every PRC row whose RTC_NUM is the new
			// contract's RTC number.
			versionStatement.setString("PR_BRDG_MODE", rsPRC.getRecord(0)
					.getField("PR_BRDG_MODE").getString());
			versionStatement.setString("RTC_NUM", generatedSrcNum);
			versionStatement.executeUpdate();

			// Check the generated SRC when the requested progress is CK
			if (prcTranMap.get("PROGRESS").toString().equals("CK")) {
				// Checks the new contract when the map's PROGRESS is "CK"; the map must contain
				// PROGRESS, since toString is called on it.
				if (!srcHome.check(src.value, null, err)) {
					throw new Exception(err.value);
				}
			}
			versionStatement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, err);
			TxUnit.setRollback();
			return false;
		}
	}

}
