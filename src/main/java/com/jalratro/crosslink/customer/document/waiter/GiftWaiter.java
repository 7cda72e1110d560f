/*
 * Reads and writes gift records (a GIFT row joined to its product class, plus shop and shop-group
 * child rows) inside the current TxUnit connection. The read methods (get, list, validate,
 * listValid) each rebuild the same set of allowed hierarchy ids from the CUSTOMER_SERVICE_SCOPE
 * parameter and the owner's joined hierarchies, then append a WHERE clause to giftSelect. The
 * write methods (add, modify, remove) check a permission through SysUserPaHome, save through one
 * ResolveHelper reused across the parent and child tables, and register the change with
 * SysDownloadControlHome. Failures in add, modify and remove format the error and mark the
 * transaction for rollback.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.document.homeintf.GiftHome;
import com.jalratro.crosslink.customer.types.CustomerServiceScopeParser;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class GiftWaiter implements GiftHome {
	/**
	 * The INNER JOIN to PROD_CLS means a gift row with no matching product class is never
	 * returned, and GIFT_CODE and GIFT_NAME come from that product class. The LEFT JOIN keeps
	 * gifts whose operator is missing, leaving OPR_CODE and OPR_NAME null. The trailing space lets
	 * callers append a WHERE clause directly, and the column aliases are the field names that list
	 * maps in variableMap.
	 */
	private static final String giftSelect = "SELECT A.GIFT_ID, A.OWNER_ID, A.UNIT_HIER_ID, A.UNLIMITED, A.PNT_NEEDED, "
			+ "B.PROD_CLS_CODE AS GIFT_CODE, B.PROD_NAME AS GIFT_NAME, B.QTY_DIGIT, A.PS_QTY, A.ACT_FML, A.PUBL_DATE, "
			+ "A.ACTIVE, A.GIFT_PROP_1, A.GIFT_PROP_2, A.OPR_ID, A.UPD_TIME, "
			+ "C.PRSNL_CODE AS OPR_CODE, C.FULL_NAME AS OPR_NAME FROM "
			+ "((GIFT A INNER JOIN PROD_CLS B ON (A.GIFT_ID = B.PROD_CLS_ID))"
			+ "LEFT OUTER JOIN SYS_PRSNL C ON (A.OPR_ID = C.PRSNL_ID)) ";

	/**
	 * Shop child rows: the INNER JOIN to SHOP drops links to missing shops. SHOP_NUM is looked up
	 * per shop and shop owner in SYS_UNIT_OWNER, and SHOP_NAME comes from SYS_UNIT. Both are outer
	 * joins, so either may be null.
	 */
	private static final String shopSelect = "SELECT A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME FROM "
			+ "(((GIFT_SHOP A INNER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID))"
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B.SHOP_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) ";

	/**
	 * Shop-group child rows, each joined to SYS_UG for its number and name.
	 */
	private static final String shopUgSelect = "SELECT A.UG_ID, B.UG_NUM, B.UG_NAME FROM "
			+ "GIFT_SHOP_UG A INNER JOIN SYS_UG B ON (A.UG_ID = B.UG_ID) ";

	/**
	 * Fills empty record sets with the column layout of the gift, shop and shop-group queries.
	 * Each query runs with an always-false condition, so only the metadata is loaded. A null
	 * holder value gets three new transient sets, while a null slot in a supplied array is
	 * skipped. The array must have at least three slots.
	 */
	public boolean getStructure(VariantHolder<Object> recordSets,
			VariantHolder<String> error) {
		try {
			if (recordSets.value == null) {
				recordSets.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}

			// The slots are fixed: 0 is the gift, 1 is the shop links and 2 is the shop-group
			// links. The same order is used by get, add and modify.
			RecordSet gift = ((RecordSet[]) recordSets.value)[0];
			RecordSet giftShop = ((RecordSet[]) recordSets.value)[1];
			RecordSet giftShopUg = ((RecordSet[]) recordSets.value)[2];
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			if (gift != null) {
				statement.prepare(giftSelect + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						gift);
			}

			if (giftShop != null) {
				statement.prepare(shopSelect + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						giftShop);
			}

			if (giftShopUg != null) {
				statement.prepare(shopUgSelect + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						giftShopUg);
			}

			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Loads one gift and, only if it exists, its shop and shop-group rows. A null recordSets turns
	 * the call into an existence check. A missing gift returns false with a "does not exist"
	 * message built from the product class code, while any exception is rethrown as
	 * RemoteException rather than returned as false.
	 */
	public boolean get(Object key, VariantHolder<Object> recordSets,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal giftId;
			BigDecimal ownerId;
			// The key is either {giftId, ownerId} or a bare giftId, in which case the owner comes
			// from the session's OWNER_ID topic.
			if (key instanceof Object[]) {
				giftId = (BigDecimal) ((Object[]) key)[0];
				ownerId = (BigDecimal) ((Object[]) key)[1];
			} else {
				giftId = (BigDecimal) key;
				ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
						.getTopic("OWNER_ID");
			}

			if (recordSets != null && recordSets.value == null) {
				recordSets.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}

			// Slot 0 is read without a length check. Slots 1 and 2 are optional, so a one-element
			// array loads only the gift row.
			RecordSet gift = recordSets != null ? ((RecordSet[]) recordSets.value)[0]
					: null;
			RecordSet giftShop = recordSets != null
					&& ((RecordSet[]) recordSets.value).length > 1 ? ((RecordSet[]) recordSets.value)[1]
					: null;
			RecordSet giftUg = recordSets != null
					&& ((RecordSet[]) recordSets.value).length > 2 ? ((RecordSet[]) recordSets.value)[2]
					: null;

			// Collect the owner's joined unit hierarchies that the customer
			// service scope allows.
			Object[] scopeParts = CustomerServiceScopeParser.parse(
					WaiterFactory
							.getWaiter(SysParameterHome.class).getValue(
							"CUSTOMER_SERVICE_SCOPE"), "C");
			// Only elements 1 and 2 of the parsed scope are used here. When element 1 is false the
			// hierarchy list stays empty and no hierarchy condition is added. A null element 2
			// means every joined hierarchy is accepted.
			boolean hierCharset = (Boolean) scopeParts[1];
			String[] allowedHierIds = (String[]) scopeParts[2];

			String joinedUnitHierIds = "";
			if (hierCharset) {
				SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory
						.getWaiter(SysUnitHierarchyHome.class);
				VariantHolder joinedHolder = new VariantHolder();
				joinedHolder.value = new RecordSet();
				if (!sysUnitHierarchyHome.listJoined(ownerId, joinedHolder,
						error)) {
					throw new Exception(error.value);
				}

				RecordSet joinedHierarchies = (RecordSet) joinedHolder.value;

				for (int i = 0; i < joinedHierarchies.recordCount(); ++i) {
					String unitHierId = joinedHierarchies.getRecord(i)
							.getField("UNIT_HIER_ID").getString();
					// Matching ignores case, but the id is appended as it appears in the joined
					// record. For example, joined H1, H2 and H3 with allowed {"h1", "H3"} give
					// 'H1','H3'.
					if (allowedHierIds != null) {
						boolean matched = false;
						String[] candidates = allowedHierIds;
						int count = allowedHierIds.length;

						for (int j = 0; j < count; ++j) {
							String allowed = candidates[j];
							if (allowed.equalsIgnoreCase(unitHierId)) {
								matched = true;
								break;
							}
						}

						if (!matched) {
							continue;
						}
					}

					// A comma goes before every entry except the first, so the text drops straight
					// into an IN list.
					if (joinedUnitHierIds.length() > 0) {
						joinedUnitHierIds = new StringBuilder(
								String.valueOf(joinedUnitHierIds)).append(",")
								.toString();
					}

					joinedUnitHierIds = new StringBuilder(
							String.valueOf(joinedUnitHierIds)).append("'")
							.append(unitHierId).append("'").toString();
				}
			}

			StringBuffer sql = new StringBuffer();
			sql.append("WHERE ");
			sql.append("(");
			sql.append("A.GIFT_ID = :GIFT_ID");
			sql.append(" AND ");
			sql.append("(");
			sql.append("A.OWNER_ID = :OWNER_ID");
			// Here the hierarchy test is ANDed with the owner match. The gift must belong to
			// ownerId and either sit in an allowed hierarchy or have no hierarchy. The two closing
			// parentheses below close the owner group and the outer group.
			if (joinedUnitHierIds.length() > 0) {
				sql.append(" AND ");
				sql.append("(");
				sql.append("A.UNIT_HIER_ID");
				sql.append(" IN ");
				sql.append("(");
				sql.append(joinedUnitHierIds);
				sql.append(")");
				sql.append(" OR ");
				sql.append("A.UNIT_HIER_ID IS NULL");
				sql.append(")");
			}

			sql.append(")");
			sql.append(")");
			Connection db = TxUnit.getConnection();
			NamedStatement giftSt = new NamedStatement(db);
			giftSt.prepare(giftSelect + sql.toString());
			giftSt.setBigDecimal("GIFT_ID", giftId);
			giftSt.setBigDecimal("OWNER_ID", ownerId);
			ResultSet giftRs = giftSt.executeQuery();
			boolean exists;
			// When a gift set is supplied, existence is the loaded row count. Otherwise one next()
			// call answers the question, and the result set is closed by hand.
			if (gift != null) {
				RecordSetHelper.loadFromResultSet(giftRs, gift);
				exists = gift.recordCount() > 0;
			} else {
				exists = giftRs.next();
				giftRs.close();
			}

			// The statement is re-prepared for each child query, so the parameters must be bound
			// again after each prepare.
			if (exists && giftShop != null) {
				giftSt.prepare(shopSelect + " WHERE A.GIFT_ID = :GIFT_ID AND "
						+ "A.OWNER_ID = :OWNER_ID");
				giftSt.setBigDecimal("GIFT_ID", giftId);
				giftSt.setBigDecimal("OWNER_ID", ownerId);
				RecordSetHelper.loadFromResultSet(giftSt.executeQuery(),
						giftShop);
			}

			if (exists && giftUg != null) {
				giftSt.prepare(shopUgSelect + " WHERE A.GIFT_ID = :GIFT_ID AND "
						+ "A.OWNER_ID = :OWNER_ID");
				giftSt.setBigDecimal("GIFT_ID", giftId);
				giftSt.setBigDecimal("OWNER_ID", ownerId);
				RecordSetHelper.loadFromResultSet(giftSt.executeQuery(),
						giftUg);
			}

			// The error text is set without throwing, so callers get false plus a message rather
			// than an exception.
			if (!exists) {
				ProductClassHome home = WaiterFactory.getWaiter(ProductClassHome.class);
				error.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("GIFT"),
						home.getCode(giftId));
			}

			return exists;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists the gifts visible to the session owner, filtered by caller criteria and composed with
	 * ProvideHelper along with the ordering column B.PROD_CLS_CODE. A failed GIFT_VIEW permission
	 * check, like any exception, ends in false with the message in error.
	 */
	public boolean list(Object criteria, VariantHolder<Object> recordSets,
			VariantHolder<String> error) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate((BigDecimal) null, "GIFT_VIEW",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			RecordSet gift = (RecordSet) recordSets.value;
			// Keys are the record-set field names (the aliases in giftSelect), and values are the
			// qualified column expressions they stand for. A field added to giftSelect needs an
			// entry here to be usable in criteria.
			HashMap<Object, Object> variableMap = new HashMap();
			variableMap.put("GIFT_ID", "A.GIFT_ID");
			variableMap.put("OWNER_ID", "A.OWNER_ID");
			variableMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			variableMap.put("UNLIMITED", "A.UNLIMITED");
			variableMap.put("PNT_NEEDED", "A.PNT_NEEDED");
			variableMap.put("GIFT_CODE", "B.PROD_CLS_CODE");
			variableMap.put("GIFT_NAME", "B.PROD_NAME");
			variableMap.put("QTY_DIGIT", "B.QTY_DIGIT");
			variableMap.put("PS_QTY", "A.PS_QTY");
			variableMap.put("ACT_FML", "A.ACT_FML");
			variableMap.put("PUBL_DATE", "A.PUBL_DATE");
			variableMap.put("ACTIVE", "A.ACTIVE");
			variableMap.put("GIFT_PROP_1", "A.GIFT_PROP_1");
			variableMap.put("GIFT_PROP_2", "A.GIFT_PROP_2");
			variableMap.put("OPR_ID", "A.OPR_ID");
			variableMap.put("UPD_TIME", "A.UPD_TIME");
			variableMap.put("OPR_CODE", "C.PRSNL_CODE");
			variableMap.put("OPR_NAME", "C.FULL_NAME");

			// Collect the owner's joined unit hierarchies that the customer
			// service scope allows.
			Object[] scopeParts = CustomerServiceScopeParser.parse(
					WaiterFactory
							.getWaiter(SysParameterHome.class).getValue(
							"CUSTOMER_SERVICE_SCOPE"), "C");
			boolean hierCharset = (Boolean) scopeParts[1];
			String[] allowedHierIds = (String[]) scopeParts[2];

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			String joinedUnitHierIds = "";
			if (hierCharset) {
				SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory
						.getWaiter(SysUnitHierarchyHome.class);
				VariantHolder joinedHolder = new VariantHolder();
				joinedHolder.value = new RecordSet();
				if (!sysUnitHierarchyHome.listJoined(ownerId, joinedHolder,
						error)) {
					throw new Exception(error.value);
				}

				RecordSet joinedHierarchies = (RecordSet) joinedHolder.value;

				for (int i = 0; i < joinedHierarchies.recordCount(); ++i) {
					String unitHierId = joinedHierarchies.getRecord(i)
							.getField("UNIT_HIER_ID").getString();
					if (allowedHierIds != null) {
						boolean matched = false;
						String[] candidates = allowedHierIds;
						int count = allowedHierIds.length;

						for (int j = 0; j < count; ++j) {
							String allowed = candidates[j];
							if (allowed.equalsIgnoreCase(unitHierId)) {
								matched = true;
								break;
							}
						}

						if (!matched) {
							continue;
						}
					}

					if (joinedUnitHierIds.length() > 0) {
						joinedUnitHierIds = new StringBuilder(
								String.valueOf(joinedUnitHierIds)).append(",")
								.toString();
					}

					joinedUnitHierIds = new StringBuilder(
							String.valueOf(joinedUnitHierIds)).append("'")
							.append(unitHierId).append("'").toString();
				}
			}

			// Unlike get, the hierarchy branch is ORed. A gift is visible if the session owner
			// owns it, or if it lies in an allowed joined hierarchy where the EXISTS below finds
			// the session owner under the gift's owner.
			StringBuffer sql = new StringBuffer();
			sql.append("(");
			sql.append("A.OWNER_ID = :OWNER_ID");
			if (joinedUnitHierIds.length() > 0) {
				sql.append(" OR ");
				sql.append("(");
				sql.append("A.UNIT_HIER_ID");
				sql.append(" IN ");
				sql.append("(");
				sql.append(joinedUnitHierIds);
				sql.append(")");
				sql.append(" AND ");
				sql.append("EXISTS ");
				sql.append("(");
				// Z2 is the gift owner's node in the gift's hierarchy. Z1 must be the session
				// owner (UNIT_ID), with a HIERARCHY matching the pattern built from Z2's
				// HIERARCHY, Z2's unit id and a separator, followed by a wildcard, so Z1's path
				// continues below Z2's.
				sql.append("SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 ");
				sql.append("WHERE Z2.UNIT_HIER_ID = A.UNIT_HIER_ID AND Z2.UNIT_ID = A.OWNER_ID AND ");
				sql.append("Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ ");
				sql.append("$NUMBERTOSTR$(Z2.UNIT_ID) $+$ ");
				sql.append("'").append('\u007c').append("%' AND Z1.UNIT_ID = :UNIT_ID");
				sql.append(")");
				sql.append(")");
			}

			sql.append(")");
			Connection db = TxUnit.getConnection();
			NamedStatement giftSt = new NamedStatement(db);
			ProvideHelper.composeSql(giftSt, giftSelect, sql.toString(), "", "",
					"B.PROD_CLS_CODE", criteria, variableMap);
			giftSt.setBigDecimal("OWNER_ID", ownerId);
			// UNIT_ID exists in the SQL only when the hierarchy branch was appended, so it is
			// bound only then. OWNER_ID and UNIT_ID both take the session owner.
			if (joinedUnitHierIds.length() > 0) {
				giftSt.setBigDecimal("UNIT_ID", ownerId);
			}

			RecordSetHelper.loadFromResultSet(giftSt.executeQuery(), gift);
			giftSt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Inserts one new gift with its shop and shop-group rows, taking the owner from the session.
	 * It returns the new key {giftId, ownerId} in newKeyHolder and, if requested, delta copies of
	 * the saved sets.
	 */
	public boolean add(Object key, Object modifiedSets,
			VariantHolder<Object> newKeyHolder,
			VariantHolder<Object> resultSets, VariantHolder<String> error) {
		try {
			DeltaRecordSet gift = ((DeltaRecordSet[]) modifiedSets)[0];
			DeltaRecordSet giftShop = ((DeltaRecordSet[]) modifiedSets)[1];
			DeltaRecordSet giftShopUg = ((DeltaRecordSet[]) modifiedSets)[2];
			// Exactly one gift record with state 1 is required. Anything else fails before any
			// write.
			if (gift.recordCount() != 1 || gift.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate((BigDecimal) null, "GIFT_ADD",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			BigDecimal giftId;
			// A key array with a non-null first element overrides the GIFT_ID in the new record.
			// Otherwise the record's own GIFT_ID is used.
			if (key != null && ((Object[]) key)[0] != null) {
				giftId = (BigDecimal) ((Object[]) key)[0];
			} else {
				giftId = gift.getNewRecord(0).getField("GIFT_ID").getNumber();
			}

			newKeyHolder.value = new Object[] { giftId, ownerId };
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// The operator id, code, name and update time are stamped onto the new record before
			// saving, so both the stored row and the returned delta carry them.
			gift.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			gift.getNewRecord(0)
					.getField("OPR_CODE")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_CODE"));
			gift.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			gift.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "GIFT";
			resolveHelper.option = 1;
			resolveHelper.childTables = new String[] { "GIFT_SHOP",
					"GIFT_SHOP_UG" };
			// The same foreign-key map stays set while the helper is switched to each child table,
			// and every save uses the session owner, not any OWNER_ID in the record.
			HashMap<String, BigDecimal> fk = new HashMap();
			fk.put("GIFT_ID", giftId);
			fk.put("OWNER_ID", ownerId);
			resolveHelper.foreignKeyValues = fk;
			resolveHelper.save(gift);
			// Child tables are saved only when non-empty, and childTables is cleared because a
			// child table has none of its own.
			if (giftShop.recordCount() > 0) {
				resolveHelper.table = "GIFT_SHOP";
				resolveHelper.childTables = null;
				resolveHelper.save(giftShop);
			}

			if (giftShopUg.recordCount() > 0) {
				resolveHelper.table = "GIFT_SHOP_UG";
				resolveHelper.childTables = null;
				resolveHelper.save(giftShopUg);
			}

			// Four delta sets are created, and slots 0 to 2 receive the saved gift, shop and
			// shop-group sets in input order.
			if (resultSets != null) {
				DeltaRecordSet[] results = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(gift, results[0]);
				RecordSetHelper.saveToDeltaRecordSet(giftShop, results[1]);
				RecordSetHelper.saveToDeltaRecordSet(giftShopUg, results[2]);
				resultSets.value = results;
			}

			// Registered under the global id with the gift code passed twice and flag "O". Remove
			// uses "D" for the same registration.
			SysDownloadControlHome sysDownloadControlHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			sysDownloadControlHome.register((String) null, Global.GLOBAL_ID,
					"GIFT", gift.getNewRecord(0).getField("GIFT_CODE")
							.getString(), gift.getNewRecord(0)
							.getField("GIFT_CODE").getString(), "O");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Saves changes to an existing gift. GIFT_ID and OWNER_ID are read from the first new record,
	 * so the caller's record defines the resulting key, and an old key that differs is moved
	 * first. A denied GIFT_MODIFY check throws into the catch, giving false and a rollback.
	 */
	public boolean modify(Object key, Object modifiedSets,
			VariantHolder<Object> newKeyHolder,
			VariantHolder<Object> resultSets, VariantHolder<String> error) {
		try {
			DeltaRecordSet gift = ((DeltaRecordSet[]) modifiedSets)[0];
			DeltaRecordSet giftShop = ((DeltaRecordSet[]) modifiedSets)[1];
			DeltaRecordSet giftShopUg = ((DeltaRecordSet[]) modifiedSets)[2];
			if (WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate((BigDecimal) null, "GIFT_MODIFY",
							Global.UNKNOWN_ID, error)) {
				Date now = WaiterFactory
						.getWaiter(SysInformationHome.class).now();
				gift.getNewRecord(0)
						.getField("OPR_ID")
						.setNumber(
								(BigDecimal) WaiterFactory.getSession()
										.getContext().getTopic("USER_ID"));
				gift.getNewRecord(0)
						.getField("OPR_CODE")
						.setString(
								(String) WaiterFactory.getSession().getContext()
										.getTopic("USER_CODE"));
				gift.getNewRecord(0)
						.getField("OPR_NAME")
						.setString(
								(String) WaiterFactory.getSession().getContext()
										.getTopic("USER_NAME"));
				gift.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);
				BigDecimal giftKey = gift.getNewRecord(0).getField("GIFT_ID")
						.getNumber();
				BigDecimal ownerKey = gift.getNewRecord(0).getField("OWNER_ID")
						.getNumber();

				newKeyHolder.value = new Object[] { giftKey, ownerKey };
				ResolveHelper resolveHelper = new ResolveHelper();
				resolveHelper.db = TxUnit.getConnection();
				resolveHelper.table = "GIFT";
				resolveHelper.option = 1;
				resolveHelper.childTables = new String[] { "GIFT_SHOP",
						"GIFT_SHOP_UG" };
				// Arrays.equals compares elements with BigDecimal.equals, which counts scale. So
				// {1, 5} against {1.0, 5} differs and changeKey runs even though the numbers are
				// equal.
				if (!Arrays.equals((Object[]) key,
						(Object[]) newKeyHolder.value)) {
					resolveHelper.changeKey(key, newKeyHolder.value);
				}

				HashMap<String, BigDecimal> fk = new HashMap();
				fk.put("GIFT_ID", giftKey);
				fk.put("OWNER_ID", ownerKey);
				resolveHelper.foreignKeyValues = fk;
				resolveHelper.save(gift);
				if (giftShop.recordCount() > 0) {
					resolveHelper.table = "GIFT_SHOP";
					resolveHelper.childTables = null;
					resolveHelper.save(giftShop);
				}

				if (giftShopUg.recordCount() > 0) {
					resolveHelper.table = "GIFT_SHOP_UG";
					resolveHelper.childTables = null;
					resolveHelper.save(giftShopUg);
				}

				if (resultSets != null) {
					DeltaRecordSet[] results = new DeltaRecordSet[] {
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(gift, results[0]);
					RecordSetHelper.saveToDeltaRecordSet(giftShop, results[1]);
					RecordSetHelper.saveToDeltaRecordSet(giftShopUg, results[2]);
					resultSets.value = results;
				}

				SysDownloadControlHome sysDownloadControlHome = WaiterFactory
						.getWaiter(SysDownloadControlHome.class);
				sysDownloadControlHome.register((String) null,
						Global.GLOBAL_ID, "GIFT", gift.getNewRecord(0)
								.getField("GIFT_CODE").getString(), gift
								.getNewRecord(0).getField("GIFT_CODE")
								.getString(), "O");
				return true;
			} else {
				throw new Exception(error.value);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a gift and its child rows by key, then registers the deletion and writes an audit
	 * entry. The key must be an Object[] whose first element is the gift id.
	 */
	public boolean remove(Object key, VariantHolder<String> error) {
		try {
			BigDecimal giftId = (BigDecimal) ((Object[]) key)[0];
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate((BigDecimal) null, "GIFT_DELETE",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "GIFT";
			resolveHelper.childTables = new String[] { "GIFT_SHOP",
					"GIFT_SHOP_UG" };
			resolveHelper.removeByKey(key);
			// The code is read from the product class after the GIFT delete. It comes from
			// PROD_CLS, a different table from the removed GIFT rows, so it is still found.
			String giftCode = WaiterFactory.getWaiter(
					ProductClassHome.class).getCode(giftId);
			SysDownloadControlHome sysDownloadControlHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			sysDownloadControlHome.register((String) null, Global.GLOBAL_ID,
					"GIFT", giftCode, giftCode, "D");
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					(String) null, "GIFT_DELETE",
					new Object[] { giftCode });
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Checks that one gift is visible to the owner (defaulting to the session owner) and, when
	 * shopId is given, that the gift may be used at that shop. The matching row is loaded into
	 * recordSets.value, which must already hold a RecordSet. A miss returns false with a "does not
	 * exist" message, and exceptions also return false.
	 */
	public boolean validate(BigDecimal giftId, BigDecimal ownerId,
			BigDecimal shopId, VariantHolder<Object> recordSets,
			VariantHolder<String> error) throws RemoteException {
		try {
			RecordSet gift = (RecordSet) recordSets.value;
			if (ownerId == null) {
				ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
						.getTopic("OWNER_ID");
			}

			NamedStatement giftSt = new NamedStatement(TxUnit.getConnection());
			Object[] scopeParts = CustomerServiceScopeParser.parse(
					WaiterFactory
							.getWaiter(SysParameterHome.class).getValue(
							"CUSTOMER_SERVICE_SCOPE"), "C");
			boolean hierCharset = (Boolean) scopeParts[1];
			String[] allowedHierIds = (String[]) scopeParts[2];

			String joinedUnitHierIds = "";
			if (hierCharset) {
				SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory
						.getWaiter(SysUnitHierarchyHome.class);
				VariantHolder joinedHolder = new VariantHolder();
				joinedHolder.value = new RecordSet();
				if (!sysUnitHierarchyHome.listJoined(ownerId, joinedHolder,
						error)) {
					throw new Exception(error.value);
				}

				RecordSet joinedHierarchies = (RecordSet) joinedHolder.value;

				for (int i = 0; i < joinedHierarchies.recordCount(); ++i) {
					String unitHierId = joinedHierarchies.getRecord(i)
							.getField("UNIT_HIER_ID").getString();
					if (allowedHierIds != null) {
						boolean matched = false;
						String[] allowed = allowedHierIds;
						int count = allowedHierIds.length;

						for (int j = 0; j < count; ++j) {
							String candidate = allowed[j];
							if (candidate.equalsIgnoreCase(unitHierId)) {
								matched = true;
								break;
							}
						}

						if (!matched) {
							continue;
						}
					}

					if (joinedUnitHierIds.length() > 0) {
						joinedUnitHierIds = new StringBuilder(String
								.valueOf(joinedUnitHierIds)).append(",")
								.toString();
					}

					joinedUnitHierIds = new StringBuilder(String
							.valueOf(joinedUnitHierIds)).append("'")
							.append(unitHierId).append("'").toString();
				}
			}

			StringBuffer sql = new StringBuffer();
			sql.append(" WHERE ");
			sql.append("(");
			sql.append("A.GIFT_ID = :GIFT_ID");
			sql.append(" AND ");
			sql.append("(");
			sql.append("A.OWNER_ID = :OWNER_ID");
			if (joinedUnitHierIds.length() > 0) {
				sql.append(" OR ");
				sql.append("(");
				sql.append("A.UNIT_HIER_ID");
				sql.append(" IN ");
				sql.append("(");
				sql.append(joinedUnitHierIds);
				sql.append(")");
				sql.append(" AND ");
				sql.append("EXISTS ");
				sql.append("(");
				sql.append("SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 ");
				sql.append("WHERE Z2.UNIT_HIER_ID = A.UNIT_HIER_ID AND Z2.UNIT_ID = A.OWNER_ID AND ");
				sql.append("Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ ");
				sql.append("$NUMBERTOSTR$(Z2.UNIT_ID) $+$ ");
				sql.append("'").append('\u007c').append("%' AND Z1.UNIT_ID = :UNIT_ID");
				sql.append(")");
				sql.append(")");
			}

			sql.append(")");
			sql.append(")");
			// The shop test passes when the gift is unlimited ('T'), when GIFT_SHOP links it to
			// the shop directly, or when one of its shop groups in GIFT_SHOP_UG lists the shop as
			// a SYS_UG_DTL member.
			if (shopId != null) {
				sql.append(" AND (A.UNLIMITED = :UNLIMITED OR EXISTS(SELECT 1 FROM GIFT_SHOP X"
						+ " WHERE X.GIFT_ID = A.GIFT_ID AND X.OWNER_ID = A.OWNER_ID AND X.SHOP_ID = :SHOP_ID)"
						+ " OR EXISTS(SELECT 1 FROM GIFT_SHOP_UG Y INNER JOIN SYS_UG_DTL Z ON (Y.UG_ID = Z.UG_ID)"
						+ " WHERE Y.GIFT_ID = A.GIFT_ID AND Y.OWNER_ID = A.OWNER_ID AND Z.MBR_ID = :SHOP_ID_2))");
			}

			giftSt.prepare(giftSelect + sql.toString());
			giftSt.setBigDecimal("GIFT_ID", giftId);
			giftSt.setBigDecimal("OWNER_ID", ownerId);
			if (joinedUnitHierIds.length() > 0) {
				giftSt.setBigDecimal("UNIT_ID", ownerId);
			}

			// The shop id is bound under two names because the two EXISTS subqueries use separate
			// named parameters.
			if (shopId != null) {
				giftSt.setString("UNLIMITED", "T");
				giftSt.setBigDecimal("SHOP_ID", shopId);
				giftSt.setBigDecimal("SHOP_ID_2", shopId);
			}

			RecordSetHelper.loadFromResultSet(giftSt.executeQuery(), gift);
			boolean valid = gift.recordCount() > 0;
			if (!valid) {
				ProductClassHome home = WaiterFactory.getWaiter(ProductClassHome.class);
				error.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("GIFT"),
						home.getCode(giftId));
			}

			giftSt.close();
			return valid;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Loads every gift visible to the owner (or the session owner when null) and, when shopId is
	 * given, usable at that shop, using the same filters as validate without the gift id. The rows
	 * go into the RecordSet held by recordSets, ordered by gift code. An empty result still
	 * returns true.
	 */
	public boolean listValid(BigDecimal ownerId, BigDecimal shopId,
			VariantHolder<Object> recordSets, VariantHolder<String> error)
			throws RemoteException {
		try {
			RecordSet gift = (RecordSet) recordSets.value;
			if (ownerId == null) {
				ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
						.getTopic("OWNER_ID");
			}

			NamedStatement giftSt = new NamedStatement(TxUnit.getConnection());
			Object[] scopeParts = CustomerServiceScopeParser.parse(
					WaiterFactory
							.getWaiter(SysParameterHome.class).getValue(
							"CUSTOMER_SERVICE_SCOPE"), "C");
			boolean hierCharset = (Boolean) scopeParts[1];
			String[] allowedHierIds = (String[]) scopeParts[2];

			String joinedUnitHierIds = "";
			if (hierCharset) {
				SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory
						.getWaiter(SysUnitHierarchyHome.class);
				VariantHolder joinedHolder = new VariantHolder();
				joinedHolder.value = new RecordSet();
				if (!sysUnitHierarchyHome.listJoined(ownerId, joinedHolder,
						error)) {
					throw new Exception(error.value);
				}

				RecordSet joinedHierarchies = (RecordSet) joinedHolder.value;

				for (int i = 0; i < joinedHierarchies.recordCount(); ++i) {
					String unitHierId = joinedHierarchies.getRecord(i)
							.getField("UNIT_HIER_ID").getString();
					if (allowedHierIds != null) {
						boolean matched = false;
						String[] allowed = allowedHierIds;
						int count = allowedHierIds.length;

						for (int j = 0; j < count; ++j) {
							String candidate = allowed[j];
							if (candidate.equalsIgnoreCase(unitHierId)) {
								matched = true;
								break;
							}
						}

						if (!matched) {
							continue;
						}
					}

					if (joinedUnitHierIds.length() > 0) {
						joinedUnitHierIds = new StringBuilder(String
								.valueOf(joinedUnitHierIds)).append(",")
								.toString();
					}

					joinedUnitHierIds = new StringBuilder(String
							.valueOf(joinedUnitHierIds)).append("'")
							.append(unitHierId).append("'").toString();
				}
			}

			StringBuffer sql = new StringBuffer();
			sql.append(" WHERE ");
			sql.append("(");
			sql.append("A.OWNER_ID = :OWNER_ID");
			if (joinedUnitHierIds.length() > 0) {
				sql.append(" OR ");
				sql.append("(");
				sql.append("A.UNIT_HIER_ID");
				sql.append(" IN ");
				sql.append("(");
				sql.append(joinedUnitHierIds);
				sql.append(")");
				sql.append(" AND ");
				sql.append("EXISTS ");
				sql.append("(");
				sql.append("SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 ");
				sql.append("WHERE Z2.UNIT_HIER_ID = A.UNIT_HIER_ID AND Z2.UNIT_ID = A.OWNER_ID AND ");
				sql.append("Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ ");
				sql.append("$NUMBERTOSTR$(Z2.UNIT_ID) $+$ ");
				sql.append("'").append('\u007c').append("%' AND Z1.UNIT_ID = :UNIT_ID");
				sql.append(")");
				sql.append(")");
			}

			sql.append(")");
			if (shopId != null) {
				sql.append(" AND (A.UNLIMITED = :UNLIMITED OR EXISTS(SELECT 1 FROM GIFT_SHOP X"
						+ " WHERE X.GIFT_ID = A.GIFT_ID AND X.OWNER_ID = A.OWNER_ID AND X.SHOP_ID = :SHOP_ID)"
						+ " OR EXISTS(SELECT 1 FROM GIFT_SHOP_UG Y INNER JOIN SYS_UG_DTL Z ON (Y.UG_ID = Z.UG_ID)"
						+ " WHERE Y.GIFT_ID = A.GIFT_ID AND Y.OWNER_ID = A.OWNER_ID AND Z.MBR_ID = :SHOP_ID_2))");
			}

			// The ORDER BY must come after every condition, including the optional shop clause.
			sql.append(" ORDER BY B.PROD_CLS_CODE");
			giftSt.prepare(giftSelect + sql.toString());
			giftSt.setBigDecimal("OWNER_ID", ownerId);
			if (joinedUnitHierIds.length() > 0) {
				giftSt.setBigDecimal("UNIT_ID", ownerId);
			}

			if (shopId != null) {
				giftSt.setString("UNLIMITED", "T");
				giftSt.setBigDecimal("SHOP_ID", shopId);
				giftSt.setBigDecimal("SHOP_ID_2", shopId);
			}

			RecordSetHelper.loadFromResultSet(giftSt.executeQuery(), gift);
			giftSt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}
}
