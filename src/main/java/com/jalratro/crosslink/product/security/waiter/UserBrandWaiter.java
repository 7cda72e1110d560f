/*
 * Reads and saves one user's brand and brand-group assignments within an owner unit, and decides
 * whether a user may use a brand. Every public method takes userOwner as an Object array of user
 * ID then owner ID, both BigDecimal. Each method reports failure by returning false with a message
 * in error, never by throwing. The list methods fill a caller-supplied RecordSet. The flush
 * methods check the USER_BRAND_MODIFY permission, save row deltas through ResolveHelper on the
 * current TxUnit connection, and register a download-control entry. validate and listValidated
 * read two system parameters to pick which of the unit and user brand tables limit a user.
 */
package com.jalratro.crosslink.product.security.waiter;

import com.jalratro.crosslink.product.security.homeintf.UnitBrandHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelOwnerHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class UserBrandWaiter implements UserBrandHome {
	/**
	 * Message texts come from the Res bundle in this class's package; validate uses
	 * MSG_USER_BRAND_NOT_GRANTED from it.
	 */
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle(UserBrandWaiter.class.getPackage().getName() + ".Res");
	/**
	 * Shared column list and join for listBrands, which appends its own WHERE and ORDER BY clause.
	 */
	private static final String brandListSql = "SELECT A.BRAND_ID, B.BRAND_NAME "
			+ "FROM USER_BRAND A INNER JOIN BRAND B ON (A.BRAND_ID = B.BRAND_ID)";

	/**
	 * Builds userOwner from the session context topics USER_ID and OWNER_ID, in the same order the
	 * public methods unpack it; validate and listValidated use it when the caller passes null.
	 */
	private Object getUserOwnerIds() {
		return new Object[] {
				WaiterFactory.getSession().getContext().getTopic("USER_ID"),
				WaiterFactory.getSession().getContext().getTopic("OWNER_ID") };
	}

	/**
	 * Loads the brands of one user in one owner unit, with names joined from BRAND and ordered by
	 * brand ID, into the RecordSet the caller put in result.value. A null userOwner binds both IDs
	 * as null, and under SQL equality that matches no rows. A missing RecordSet fails the cast or
	 * load and goes down the error path.
	 */
	@SuppressWarnings("unchecked")
	public boolean listBrands(Object userOwner, VariantHolder<Object> result,
			VariantHolder<String> error) {
		try {
			BigDecimal userId = null;
			BigDecimal ownerId = null;
			if (userOwner != null) {
				userId = (BigDecimal) ((Object[]) userOwner)[0];
				ownerId = (BigDecimal) ((Object[]) userOwner)[1];
			}

			RecordSet rs = (RecordSet) result.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare(brandListSql
					+ " WHERE A.USER_ID = :USER_ID AND A.OWNER_ID = :OWNER_ID ORDER BY A.BRAND_ID");
			statement.setBigDecimal("USER_ID", userId);
			statement.setBigDecimal("OWNER_ID", ownerId);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Applies the row changes in a DeltaRecordSet to USER_BRAND for one user and owner. Any
	 * failure, the permission check included, formats the error and marks the transaction for
	 * rollback, so partly saved rows are discarded with it.
	 */
	@SuppressWarnings("unchecked")
	public boolean flushBrands(Object userOwner, Object deltas,
			VariantHolder<Object> result, VariantHolder<String> error) {
		try {
			// check permission
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "USER_BRAND_MODIFY", Global.UNKNOWN_ID,
							error)) {
				// Throwing the refusal routes it through the same catch, so the message is
				// reformatted by ExceptionFormat and rollback is set.
				throw new Exception(error.value);
			}

			BigDecimal userId = null;
			BigDecimal ownerId = null;
			if (userOwner != null) {
				userId = (BigDecimal) ((Object[]) userOwner)[0];
				ownerId = (BigDecimal) ((Object[]) userOwner)[1];
			}
			DeltaRecordSet rds = (DeltaRecordSet) deltas;

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			// The adapter checks each inserted or updated brand against the owner unit through
			// UnitBrandHome before the row is kept.
			helper.listener = new UserBrandAdapter(ownerId);
			helper.table = "USER_BRAND";
			helper.option = 1;
			// USER_ID and OWNER_ID go to the helper as foreign-key values, tying the saved rows to
			// this user and owner.
			HashMap<String, Object> foreignKeyMap = new HashMap<String, Object>();
			foreignKeyMap.put("USER_ID", userId);
			foreignKeyMap.put("OWNER_ID", ownerId);
			helper.foreignKeyValues = foreignKeyMap;

			helper.save(rds);

			// result is optional here; nothing is handed back through it.
			if (result != null) {
				result.value = null;
			}

			// After the save, a change is registered under USER_BRAND_PRIVILEGE for the user's
			// number in this owner, using the user map from the data-exchange plug-in. This step
			// sits inside the same try, so a failure here also rolls back the saved rows.
			SysPersonnelOwnerHome personnelOwnerHome = WaiterFactory
					.getWaiter(SysPersonnelOwnerHome.class);
			String userNumber = personnelOwnerHome.getNumber(userId, ownerId);
			SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome sysDownloadControlHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			sysDownloadControlHome.register(sysDataExchangePlugInHome
					.getUserMap(userId, ownerId), ownerId,
					"USER_BRAND_PRIVILEGE",
					userNumber,
					userNumber,
					"O");

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Works like listBrands, but reads USER_BG joined to BG and returns each group ID and name.
	 */
	public boolean listBrandGroups(Object userOwner,
			VariantHolder<Object> result, VariantHolder<String> error) {
		try {
			BigDecimal userId = null;
			BigDecimal ownerId = null;
			if (userOwner != null) {
				userId = (BigDecimal) ((Object[]) userOwner)[0];
				ownerId = (BigDecimal) ((Object[]) userOwner)[1];
			}
			RecordSet rs = (RecordSet) result.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("SELECT A.BG_ID, B.BG_NAME "
					+ "FROM USER_BG A INNER JOIN BG B ON (A.BG_ID = B.BG_ID)"
					+ " WHERE A.USER_ID = :USER_ID AND A.OWNER_ID = :OWNER_ID"
					+ " ORDER BY A.BG_ID ");
			statement.setBigDecimal("USER_ID", userId);
			statement.setBigDecimal("OWNER_ID", ownerId);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Saves brand-group deltas to USER_BG with no listener, so unlike flushBrands the group rows
	 * are not checked against the unit's brands. It registers the same USER_BRAND_PRIVILEGE tag,
	 * so group changes trigger the same download as brand changes.
	 */
	public boolean flushBrandGroups(Object userOwner, Object deltas,
			VariantHolder<Object> result, VariantHolder<String> error) {
		try {
			// check permission
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "USER_BRAND_MODIFY", Global.UNKNOWN_ID,
							error)) {
				throw new Exception(error.value);
			}

			BigDecimal userId = null;
			BigDecimal ownerId = null;
			if (userOwner != null) {
				userId = (BigDecimal) ((Object[]) userOwner)[0];
				ownerId = (BigDecimal) ((Object[]) userOwner)[1];
			}
			DeltaRecordSet rds = (DeltaRecordSet) deltas;
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "USER_BG";
			helper.option = 1;
			HashMap<String, Object> foreignKeyMap = new HashMap<String, Object>();
			foreignKeyMap.put("USER_ID", userId);
			foreignKeyMap.put("OWNER_ID", ownerId);
			helper.foreignKeyValues = foreignKeyMap;
			helper.save(rds);

			if (result != null) {
				result.value = null;
			}
			SysPersonnelOwnerHome personnelOwnerHome = WaiterFactory
					.getWaiter(SysPersonnelOwnerHome.class);
			String userNumber = personnelOwnerHome.getNumber(userId, ownerId);
			SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome sysDownloadControlHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			sysDownloadControlHome.register(sysDataExchangePlugInHome
					.getUserMap(userId, ownerId), ownerId,
					"USER_BRAND_PRIVILEGE",
					userNumber,
					userNumber,
					"O");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Returns true when the user may use brandId, taking the session IDs if userOwner is null.
	 * Only the direct assignment tables are checked here, not brand groups as in listValidated.
	 * For example, with both parameters on, a row must exist in UNIT_BRAND for the owner and in
	 * USER_BRAND for that user and owner.
	 */
	public boolean validate(Object userOwner, String brandId,
			VariantHolder<String> error) {
		try {
			if (userOwner == null) {
				userOwner = getUserOwnerIds();
			}
			BigDecimal userId = null;
			BigDecimal ownerId = null;
			if (userOwner != null) {
				userId = (BigDecimal) ((Object[]) userOwner)[0];
				ownerId = (BigDecimal) ((Object[]) userOwner)[1];
			}

			// SA needs no validation;
			if (userId.compareTo(Global.SA_ID) == 0) {
				return true;
			}

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			boolean unitBrandControlEnabled = BoolStr.getBoolean(sysParameterHome.getValue("UNIT_BRAND_CONTROL_ENABLED")); // 启用经销商品牌控制功能
			boolean userBrandControlEnabled = BoolStr.getBoolean(sysParameterHome.getValue("USER_BRAND_CONTROL_ENABLED")); // 启用操作员品牌分配功能

			// With both parameters off, no query runs and every brand is allowed.
			if (unitBrandControlEnabled || userBrandControlEnabled) {
				NamedStatement statement = new NamedStatement(TxUnit
						.getConnection());
				// Each branch prepares one of three existence queries and binds only the IDs its
				// text names. Unit control only checks UNIT_BRAND. User control only checks
				// USER_BRAND. Both together require the brand in both tables.
				if (unitBrandControlEnabled && userBrandControlEnabled) {
					statement
							.prepare("SELECT 1 FROM UNIT_BRAND A "
									+ "INNER JOIN USER_BRAND B ON (A.UNIT_ID = B.OWNER_ID AND A.BRAND_ID = B.BRAND_ID)"
									+ " WHERE A.UNIT_ID = :UNIT_ID AND B.USER_ID = :USER_ID AND A.BRAND_ID = :BRAND_ID");
					statement.setBigDecimal("UNIT_ID", ownerId);
					statement.setBigDecimal("USER_ID", userId);
				} else if (unitBrandControlEnabled && !userBrandControlEnabled) {
					statement
							.prepare("SELECT 1 FROM UNIT_BRAND WHERE UNIT_ID = :UNIT_ID AND BRAND_ID = :BRAND_ID");
					statement.setBigDecimal("UNIT_ID", ownerId);
				} else if (!unitBrandControlEnabled && userBrandControlEnabled) {
					statement
							.prepare("SELECT 1 FROM USER_BRAND WHERE USER_ID = :USER_ID AND OWNER_ID = :UNIT_ID AND BRAND_ID = :BRAND_ID");
					statement.setBigDecimal("UNIT_ID", ownerId);
					statement.setBigDecimal("USER_ID", userId);
				}
				// Bound after the branches because all three query texts use BRAND_ID.
				statement.setString("BRAND_ID", brandId);
				// Any returned row is enough; an empty result means the brand is not granted and
				// becomes the formatted error.
				if (!statement.executeQuery().next()) {
					throw new Exception(MessageFormat.format(bundle
							.getString("MSG_USER_BRAND_NOT_GRANTED"), brandId));
				}
				statement.close();
			}

			return true;
		} catch (Exception e) {
			// The raw message is copied without ExceptionFormat, and no rollback is set, since
			// this method only reads.
			error.value = e.getMessage();
			return false;
		}
	}

	/**
	 * Reports the brands the user may use. allBrand true means no restriction, and brandIds is
	 * then left untouched. Otherwise brandIds.value gets a String array, which may be empty. Null
	 * IDs become Global.UNKNOWN_ID, so the queries bind that value instead of null.
	 */
	public boolean listValidated(Object userOwner,
			VariantHolder<Boolean> allBrand, VariantHolder<Object> brandIds,
			VariantHolder<String> error) {
		try {
			if (userOwner == null) {
				userOwner = getUserOwnerIds();
			}
			BigDecimal userId = null;
			BigDecimal ownerId = null;
			if (userOwner != null) {
				userId = (BigDecimal) ((Object[]) userOwner)[0];
				ownerId = (BigDecimal) ((Object[]) userOwner)[1];
			}
			if (userId == null) {
				userId = Global.UNKNOWN_ID;
			}
			if (ownerId == null) {
				ownerId = Global.UNKNOWN_ID;
			}

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			boolean unitBrandControlEnabled = BoolStr.getBoolean(sysParameterHome.getValue("UNIT_BRAND_CONTROL_ENABLED")); // 启用经销商品牌控制功能
			boolean userBrandControlEnabled = BoolStr.getBoolean(sysParameterHome.getValue("USER_BRAND_CONTROL_ENABLED")); // 启用操作员品牌分配功能
			// The SA user gets all brands. Otherwise user-level control is lifted for the SA_ID of
			// the owner's first domain record and for GLOBAL_ID, while unit-level control still
			// applies to them.
			if (userId.compareTo(Global.SA_ID) == 0) {
				unitBrandControlEnabled = false;
				userBrandControlEnabled = false;
			} else if (userBrandControlEnabled) {
				boolean saOrGlobal = false;
				SysDomainHome sysDomainHome = WaiterFactory
						.getWaiter(SysDomainHome.class);
				VariantHolder domains = new VariantHolder();
				domains.value = new RecordSet();
				// If the domain lookup fails, saOrGlobal stays false and user-level control stays
				// on.
				if (sysDomainHome.get(ownerId, domains, error)) {
					saOrGlobal = userId.compareTo(((RecordSet) domains.value).getRecord(
							0).getField("SA_ID").getNumber()) == 0
							|| userId.compareTo(Global.GLOBAL_ID) == 0;
				}
				if (saOrGlobal) {
					userBrandControlEnabled = false;
				}
			}
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Starts as false and becomes true only in the final branch, where neither control
			// applies.
			allBrand.value = false;
			// Intersection of two unions. The first is brands the unit holds directly or through
			// its groups' BG_DTL rows; the second is the same for the user within the owner. Each
			// named placeholder occurs once, so every one is bound even where values repeat.
			// Example: the unit has A and B plus a group giving C, and the user has B plus a group
			// giving C and D, so the result is B and C.
			if (unitBrandControlEnabled && userBrandControlEnabled) {
				statement
						.prepare("SELECT A.BRAND_ID FROM (SELECT BRAND_ID FROM UNIT_BRAND WHERE UNIT_ID = :UNIT_ID_1 UNION"
								+ " SELECT C.BRAND_ID FROM ((UNIT_BG A INNER JOIN BG B ON (A.BG_ID = B.BG_ID)) INNER JOIN BG_DTL C ON (B.BG_ID = C.BG_ID))"
								+ " WHERE A.UNIT_ID = :UNIT_ID_2) A "
								+ "INNER JOIN (SELECT BRAND_ID FROM USER_BRAND WHERE OWNER_ID = :OWNER_ID_1 AND"
								+ " USER_ID = :USER_ID_1 UNION SELECT C.BRAND_ID FROM ((USER_BG A INNER JOIN BG B ON (A.BG_ID = B.BG_ID))"
								+ " INNER JOIN BG_DTL C ON (B.BG_ID = C.BG_ID)) WHERE A.OWNER_ID = :OWNER_ID_2 AND"
								+ " A.USER_ID = :USER_ID_2) B ON (A.BRAND_ID = B.BRAND_ID)");
				statement.setBigDecimal("UNIT_ID_1", ownerId);
				statement.setBigDecimal("UNIT_ID_2", ownerId);
				statement.setBigDecimal("OWNER_ID_1", ownerId);
				statement.setBigDecimal("USER_ID_1", userId);
				statement.setBigDecimal("OWNER_ID_2", ownerId);
				statement.setBigDecimal("USER_ID_2", userId);
			} else if (unitBrandControlEnabled && !userBrandControlEnabled) {
				// Unit control alone gives the unit's direct brands united with those from its
				// brand groups.
				statement
						.prepare("SELECT BRAND_ID FROM UNIT_BRAND WHERE UNIT_ID = :UNIT_ID_1 UNION"
								+ " SELECT C.BRAND_ID FROM ((UNIT_BG A INNER JOIN BG B ON (A.BG_ID = B.BG_ID)) INNER JOIN BG_DTL C ON (B.BG_ID = C.BG_ID))"
								+ " WHERE A.UNIT_ID = :UNIT_ID_2");
				statement.setBigDecimal("UNIT_ID_1", ownerId);
				statement.setBigDecimal("UNIT_ID_2", ownerId);
			} else if (!unitBrandControlEnabled && userBrandControlEnabled) {
				// User control alone gives the user's direct brands in this owner united with
				// those from the user's brand groups.
				statement
						.prepare("SELECT BRAND_ID FROM USER_BRAND WHERE OWNER_ID = :OWNER_ID_1 AND USER_ID = :USER_ID_1 UNION"
								+ " SELECT C.BRAND_ID FROM ((USER_BG A INNER JOIN BG B ON (A.BG_ID = B.BG_ID)) INNER JOIN BG_DTL C ON (B.BG_ID = C.BG_ID))"
								+ " WHERE A.OWNER_ID = :OWNER_ID_2 AND A.USER_ID = :USER_ID_2");
				statement.setBigDecimal("OWNER_ID_1", ownerId);
				statement.setBigDecimal("USER_ID_1", userId);
				statement.setBigDecimal("OWNER_ID_2", ownerId);
				statement.setBigDecimal("USER_ID_2", userId);
			} else {
				allBrand.value = true;
			}
			// Copies BRAND_ID in row order into a String array. UNION removes duplicates, so a
			// brand reached both directly and through a group appears once.
			if (!allBrand.value) {
				RecordSet rs = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
				String[] result = new String[rs.recordCount()];
				for (int i = 0; i < rs.recordCount(); i++) {
					result[i] = rs.getRecord(i).getField("BRAND_ID").getString();
				}
				brandIds.value = result;
			}
			statement.close();
			return true;
		} catch (Exception e) {
			error.value = e.getMessage();
			return false;
		}
	}

	/**
	 * Resolve listener used by flushBrands; it keeps the owner ID given at creation for the
	 * per-row brand checks.
	 */
	private class UserBrandAdapter extends ResolveAdapter {
		private BigDecimal ownerId = null;

		public UserBrandAdapter(BigDecimal ownerId) {
			this.ownerId = ownerId;
		}

		/**
		 * Rejects an inserted row whose brand UnitBrandHome does not validate for the owner,
		 * throwing DataException with that message. It returns false once the check passes.
		 */
		public boolean beforeInsert(Record record) throws DataException {
			try {
				String brandId = record.getField("BRAND_ID").getString();

				UnitBrandHome unitBrandHome = WaiterFactory
						.getWaiter(UnitBrandHome.class);
				VariantHolder error = new VariantHolder();
				if (!unitBrandHome.validate(ownerId, brandId, error)) {
					throw new Exception((String) error.value);
				}

				return false;
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}

		/**
		 * Validates the old record's BRAND_ID, not the new one, so an update that changes the
		 * brand is checked against the value being replaced.
		 */
		public boolean beforeUpdate(Record oldRecord, Record newRecord)
				throws DataException {
			try {
				String brandId = oldRecord.getField("BRAND_ID").getString();

				UnitBrandHome unitBrandHome = WaiterFactory
						.getWaiter(UnitBrandHome.class);
				VariantHolder error = new VariantHolder();
				if (!unitBrandHome.validate(ownerId, brandId, error)) {
					throw new Exception((String) error.value);
				}

				return false;
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}
	}
}
