/*
 * Moves a unit's account book from its current fiscal period to the next one, and back again, for
 * the unit held in the session's OWNER_ID topic. carryFoward checks permission, locks and reads
 * the AB_PF row, and refuses to run while held stock or unsettled shops remain. It then writes
 * snapshot rows for the closing period into WAREH_FSCL_H, GEN_LEDG_H, SUB_LEDG_H, STK_LEDG_H and
 * STK_COST_H, each built from the previous period's snapshot plus this period's documents, and
 * advances CUR_FSCL_YEAR/CUR_FSCL_PERD. carryBackward deletes the previous period's snapshots and
 * makes that period current again. The unit variants temporarily swap OWNER_ID and grant a
 * passkey, then call the same methods through the home interface.
 */
package com.jalratro.crosslink.finance.carry.waiter;

import com.jalratro.crosslink.finance.carry.homeintf.AccountBookCarryHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostAmortizationBillHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookReadmeHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Every public method returns true on success. On any exception it writes the formatted text into
 * msg, calls TxUnit.setRollback and returns false, so callers test the boolean rather than
 * catching.
 */
public class AccountBookCarryWaiter implements AccountBookCarryHome {
	/**
	 * Bundle named Res in this class's package. A key missing from it makes getString throw inside
	 * the try blocks, which turns into a false result with the exception text in msg.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(AccountBookCarryWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Closes the session owner's current period and opens the next, in a fixed order: permission,
	 * row lock, profile read, neighbouring periods, status gate, blocking checks, snapshot
	 * inserts, optional pending-value clearing, the IWM cost refresh, advancing the profile, then
	 * broadcast, audit and wedge hooks. All statements use TxUnit's connection, so writes already
	 * made before a failure are left to the setRollback call in the catch.
	 */
	public boolean carryFoward(VariantHolder<String> msg) {
		try {
			// The ACCOUNT_BOOK_CARRY check is made against Global.UNKNOWN_ID. On refusal, validate
			// leaves its reason in msg, and the exception rethrows that text so the catch copies
			// it back.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "ACCOUNT_BOOK_CARRY",
							Global.UNKNOWN_ID, msg)) {
				throw new Exception(msg.value);
			}

			// A single NamedStatement is re-prepared for each step below, so parameters have to be
			// bound after the matching prepare call.
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The unit whose book is carried; unitCarryForward replaces this topic for the
			// duration of a nested call.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// No-op update to lock the account book profile row
			statement
					.prepare("UPDATE AB_PF SET AB_STATUS = AB_STATUS  WHERE UNIT_ID = :UNIT_ID");
			statement.setBigDecimal("UNIT_ID", ownerId);
			// Zero rows locked means the owner has no AB_PF row, so there is no book to carry.
			if (statement.executeUpdate() == 0) {
				throw new Exception(
						messageBundle.getString("MSG_UNKNOWN_AB_PF"));
			}

			// C is the owner's own FSCL_PERD row for the current period and B is the row under
			// GLOBAL_ID. The $IIF$ takes C's dates when C has them and B's otherwise, so a unit
			// without its own calendar uses the global one. Both joins are left outer, so a period
			// found in neither table yields null dates.
			statement
					.prepare("SELECT A.INIT_FSCL_YEAR, A.INIT_FSCL_PERD, $IIF$(C.FROM_DATE IS NULL, B.FROM_DATE, C.FROM_DATE) AS FROM_DATE, $IIF$(C.TO_DATE IS NULL, B.TO_DATE, C.TO_DATE) AS TO_DATE, A.CUR_FSCL_YEAR, A.CUR_FSCL_PERD, A.COST_MODE, A.AB_STATUS "
							+ "FROM ((AB_PF A LEFT OUTER JOIN FSCL_PERD B ON (A.CUR_FSCL_YEAR = B.FSCL_YEAR AND A.CUR_FSCL_PERD = B.FSCL_PERD AND B.UNIT_ID = :UNIT_ID_2)) "
							+ "LEFT OUTER JOIN FSCL_PERD C ON (A.CUR_FSCL_YEAR = C.FSCL_YEAR AND A.CUR_FSCL_PERD = C.FSCL_PERD AND A.UNIT_ID = C.UNIT_ID)) "
							+ "WHERE A.UNIT_ID = :UNIT_ID_1");

			statement.setBigDecimal("UNIT_ID_1", ownerId);
			statement.setBigDecimal("UNIT_ID_2", Global.GLOBAL_ID);

			ResultSet resultSet = statement.executeQuery();

			// The lock update above matched this UNIT_ID, so a row exists and the result of next()
			// is not tested.
			resultSet.next();

			// These bound every document query below; BETWEEN includes both ends. A null date here
			// throws when it is converted with getTime further down, and the carry fails.
			Date fromDate = resultSet.getDate("FROM_DATE");
			Date toDate = resultSet.getDate("TO_DATE");

			BigDecimal initFiscalYear = resultSet.getBigDecimal("INIT_FSCL_YEAR");
			BigDecimal initFiscalPeriod = resultSet.getBigDecimal("INIT_FSCL_PERD");
			BigDecimal fiscalYear = resultSet.getBigDecimal("CUR_FSCL_YEAR");
			BigDecimal fiscalPeriod = resultSet.getBigDecimal("CUR_FSCL_PERD");

			String costMode = resultSet.getString("COST_MODE");
			String abStatus = resultSet.getString("AB_STATUS");

			resultSet.close();

			AccountBookReadmeHome accountBookReadmeHome = WaiterFactory
					.getWaiter(AccountBookReadmeHome.class);

			VariantHolder fiscalYearHolder = new VariantHolder();
			VariantHolder fiscalPeriodHolder = new VariantHolder();

			// These remain UNKNOWN_ID when the current period is the initial one, so every
			// previous-snapshot branch below filters on UNKNOWN_ID instead of a real period.
			BigDecimal previousFiscalYear = Global.UNKNOWN_ID;
			BigDecimal previousFiscalPeriod = Global.UNKNOWN_ID;

			// The previous period is looked up only when the current period differs from
			// INIT_FSCL_YEAR/INIT_FSCL_PERD. For example, init year 5 period 1 with current year 5
			// period 1 skips the lookup.
			if ((initFiscalYear.compareTo(fiscalYear) != 0)
					|| (initFiscalPeriod.compareTo(fiscalPeriod) != 0)) {
				if (!accountBookReadmeHome.getPreviousPeriod(fiscalYearHolder,
						fiscalPeriodHolder, msg)) {
					throw new Exception(msg.value);
				}

				previousFiscalYear = (BigDecimal) fiscalYearHolder.value;
				previousFiscalPeriod = (BigDecimal) fiscalPeriodHolder.value;
			}
			
			BigDecimal nextFiscalYear = null;
			BigDecimal nextFiscalPeriod = null;

			// The next period is always looked up, reusing the same holders. It is written into
			// AB_PF at the end and compared with today's period in the IWM branch.
			if (!accountBookReadmeHome.getNextPeriod(fiscalYearHolder,
					fiscalPeriodHolder, msg)) {
				throw new Exception(msg.value);
			}

			nextFiscalYear = (BigDecimal) fiscalYearHolder.value;
			nextFiscalPeriod = (BigDecimal) fiscalPeriodHolder.value;
			
			// Status gate. Under cost mode PWM the book must have status D (the key asks for it to
			// be costed); every other mode requires N. A null COST_MODE or AB_STATUS throws
			// NullPointerException here and fails the call.
			if (costMode.equals("PWM")) {
				if (!abStatus.equals("D")) {
					throw new Exception(messageBundle
							.getString("MSG_AB_STATUS_MUST_BE_COSTED"));
				}
			} else if (!abStatus.equals("N")) {
				throw new Exception(messageBundle
						.getString("MSG_AB_STATUS_MUST_BE_NORMAL"));
			}

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			// Unless STOCK_HOLDEN_ALLOWED_WHEN_CARRY_OVER is true, the carry is refused while any
			// warehouse and product still has held quantity. The query adds the previous
			// snapshot's nonzero FNL_HLDN to this period's movements on HLDN_WAREH_ID, counting
			// plus for DR_TYPE D and minus otherwise, over effective and uncancelled STB headers,
			// and keeps nonzero totals. For example, held 5, a D line of 3 and another line of 8
			// give 5+3-8 = 0, so nothing is reported.
			if (!BoolStr
					.getBoolean(sysParameterHome
							.getValue("STOCK_HOLDEN_ALLOWED_WHEN_CARRY_OVER"))) {
				statement
						.prepare("SELECT A.WAREH_ID, B.UNIT_CODE, A.PROD_ID, SUM(A.FNL_HLDN) AS FNL_HLDN "
								+ "FROM ((SELECT WAREH_ID, PROD_ID, A.FNL_HLDN FROM STK_LEDG_H A WHERE UNIT_ID = "
								+ ownerId
								+ " AND FSCL_YEAR = "
								+ previousFiscalYear
								+ " AND FSCL_PERD = "
								+ previousFiscalPeriod
								+ " AND A.FNL_HLDN <> 0 "
								+ "UNION ALL "
								+ "SELECT E.HLDN_WAREH_ID AS WAREH_ID, V.PROD_ID, "
								+ "SUM($IIF$(E.DR_TYPE = '"
								+ "D"
								+ "', V.QTY, - V.QTY)) AS FNL_HLDN "
								+ "FROM (STB_DTL V "
								+ "INNER JOIN STB E ON (V.UNIT_ID = E.UNIT_ID AND V.STB_NUM = E.STB_NUM)) "
								+ "WHERE E.HLDN_WAREH_ID IS NOT NULL AND E.FSCL_UNIT_ID = "
								+ ownerId
								+ " AND E.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE "
								+ "AND E.EFFECTIVE = '"
								+ "T"
								+ "' AND E.CANCELLED = '"
								+ "F"
								+ "' GROUP BY E.HLDN_WAREH_ID, V.PROD_ID "
								+ ") A INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
								+ "GROUP BY A.WAREH_ID, B.UNIT_CODE, A.PROD_ID "
								+ "HAVING SUM(A.FNL_HLDN) <> 0 ");
				statement.setDate("FROM_DATE", new java.sql.Date(fromDate
						.getTime()));
				statement.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));

				RecordSet unresolvedWarehouses = new RecordSet();

				// Rows are grouped by warehouse and product, so a warehouse code appears once for
				// each product it still holds.
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						unresolvedWarehouses);

				if (unresolvedWarehouses.recordCount() > 0) {
					String warehouseList = "";

					// Codes are joined with ", ", except that a line separator replaces the comma
					// before every twelfth entry. For example, 13 codes give 12 on the first line
					// and 1 on the second.
					for (int i = 0; i < unresolvedWarehouses.recordCount(); i++) {
						if (i > 0) {
							if (i % 12 == 0) {
								warehouseList = warehouseList
										+ System.getProperty("line.separator");
							} else {
								warehouseList = warehouseList + ", ";
							}
						}

						warehouseList = warehouseList
								+ unresolvedWarehouses.getRecord(i).getField(
										"UNIT_CODE").getString();
					}

					// MessageFormat puts the joined list into the {0} slot of the bundle text.
					throw new Exception(
							MessageFormat
									.format(
											messageBundle
													.getString("MSG_QTY_HLDN_MUST_BE_RESOLVED_BEFORE_CARRY_FORWARD"),
											new Object[] { warehouseList }));
				}
			}

			statement
					.prepare("SELECT B.UNIT_CODE, B.UNIT_NAME FROM ((SHOP A INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) INNER JOIN WAREH C ON (A.SHOP_ID = C.WAREH_ID))"
							+ "WHERE C.FSCL_UNIT_ID = :FSCL_UNIT_ID AND A.FSCL_DATE <= :TO_DATE AND A.SHOP_STATUS NOT IN (:SHOP_STATUS_1, :SHOP_STATUS_2)");

			statement.setBigDecimal("FSCL_UNIT_ID", ownerId);
			statement.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
			statement.setString("SHOP_STATUS_1", "I");
			statement.setString("SHOP_STATUS_2", "D");

			RecordSet unsoldShops = new RecordSet();

			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					unsoldShops);

			if (unsoldShops.recordCount() > 0) {
				String unsoldShopList = "";

				// Same twelve-per-line layout as the warehouse list, with each entry written as
				// code|name.
				for (int i = 0; i < unsoldShops.recordCount(); i++) {
					if (i > 0) {
						if (i % 12 == 0) {
							unsoldShopList = unsoldShopList
									+ System.getProperty("line.separator");
						} else {
							unsoldShopList = unsoldShopList + ", ";
						}
					}

					unsoldShopList = unsoldShopList
							+ unsoldShops.getRecord(i).getField("UNIT_CODE")
									.getString()
							+ "|"
							+ unsoldShops.getRecord(i).getField("UNIT_NAME")
									.getString();
				}

				throw new Exception(
						MessageFormat
								.format(
										messageBundle
												.getString("MSG_ALL_SHOPS_MUST_BE_SETTLED_BEFORE_CARRY_FORWARD"),
										new Object[] { unsoldShopList }));
			}

			// Records which warehouses belong to the owner, and their cost group, for the closing
			// period (fiscalYear/fiscalPeriod, not the next one). For each warehouse, the latest
			// WAREH_FSCL_TX row dated on or before the period end that has both UNIT_ID and
			// COST_GRP_ID overrides WAREH's own FSCL_UNIT_ID and COST_GRP_ID. Warehouses left
			// without a cost group either way are skipped.
			statement
					.prepare("INSERT INTO WAREH_FSCL_H (UNIT_ID, FSCL_YEAR, FSCL_PERD, WAREH_ID, COST_GRP_ID) "
							+ "SELECT "
							+ ownerId
							+ " AS UNIT_ID, "
							+ fiscalYear
							+ " AS FSCL_YEAR, "
							+ fiscalPeriod
							+ " AS FSCL_PERD, A.WAREH_ID, "
							+ "$IIF$(B.COST_GRP_ID IS NULL, A.COST_GRP_ID, B.COST_GRP_ID) AS COST_GRP_ID "
							+ "FROM WAREH A LEFT OUTER JOIN ("
							+ "SELECT A.WAREH_ID, A.UNIT_ID, A.COST_GRP_ID "
							+ "FROM WAREH_FSCL_TX A INNER JOIN ("
							+ "SELECT A.WAREH_ID, MAX(A.FSCL_DATE) AS FSCL_DATE "
							+ "FROM WAREH_FSCL_TX A "
							+ "WHERE A.FSCL_DATE <= :FSCL_DATE AND "
							+ "A.UNIT_ID IS NOT NULL AND A.COST_GRP_ID IS NOT NULL "
							+ "GROUP BY A.WAREH_ID) B "
							+ "ON (A.WAREH_ID = B.WAREH_ID AND A.FSCL_DATE = B.FSCL_DATE)) B "
							+ "ON (A.WAREH_ID = B.WAREH_ID) "
							+ "WHERE $IIF$(B.UNIT_ID IS NULL, A.FSCL_UNIT_ID, B.UNIT_ID) = :OWNER_ID AND "
							+ "$IIF$(B.COST_GRP_ID IS NULL, A.COST_GRP_ID, B.COST_GRP_ID) IS NOT NULL");
			statement.setBigDecimal("OWNER_ID", ownerId);
			// FSCL_DATE is the closing period's last day, so transfers dated after it do not
			// count.
			statement.setDate("FSCL_DATE", new java.sql.Date(toDate.getTime()));
			statement.executeUpdate();

			// General-ledger snapshot per account. The opening side is the previous snapshot's
			// final balances; the movements are DB_VAL/CR_VAL summed over effective vouchers dated
			// in the period. ACCOUNT.BAL_DIR picks the final form. For example, opening debit 100,
			// credit 0, period debit 30, credit 50: D gives FNL_DB_BAL 80 and FNL_CR_BAL 0; C
			// gives FNL_CR_BAL -80 and FNL_DB_BAL 0; any other value gives 130 and 50.
			statement
					.prepare("INSERT INTO GEN_LEDG_H (UNIT_ID, FSCL_YEAR, FSCL_PERD, AC_ID, INIT_DB_BAL, INIT_CR_BAL, DB_VAL, CR_VAL, FNL_DB_BAL, FNL_CR_BAL) "
							+ "SELECT "
							+ ownerId
							+ " AS UNIT_ID, "
							+ fiscalYear
							+ " AS FSCL_YEAR, "
							+ fiscalPeriod
							+ " AS FSCL_PERD, A.AC_ID, "
							+ "A.INIT_DB_BAL AS INIT_DB_BAL, A.INIT_CR_BAL AS INIT_CR_BAL, "
							+ "A.DB_VAL AS DB_VAL, A.CR_VAL AS CR_VAL, "
							+ "$IIF$(B.BAL_DIR = '"
							+ "D"
							+ "', INIT_DB_BAL - INIT_CR_BAL + DB_VAL - CR_VAL, "
							+ "$IIF$(B.BAL_DIR = '"
							+ "C"
							+ "', 0, INIT_DB_BAL + DB_VAL)) AS FNL_DB_BAL, "
							+ "$IIF$(B.BAL_DIR = '"
							+ "D"
							+ "', 0, "
							+ "$IIF$(B.BAL_DIR = '"
							+ "C"
							+ "', INIT_CR_BAL - INIT_DB_BAL + CR_VAL - DB_VAL, "
							+ "INIT_CR_BAL + CR_VAL)) AS FNL_CR_BAL "
							+ "FROM (( "
							+ "SELECT A.AC_ID, SUM(A.INIT_DB_BAL) AS INIT_DB_BAL, SUM(A.INIT_CR_BAL) AS INIT_CR_BAL, "
							+ "SUM(A.DB_VAL) AS DB_VAL, SUM(A.CR_VAL) AS CR_VAL, SUM(A.FNL_DB_BAL) AS FNL_DB_BAL, SUM(A.FNL_CR_BAL) AS FNL_CR_BAL "
							+ "FROM ("
							+ "SELECT AC_ID, A.FNL_DB_BAL AS INIT_DB_BAL, A.FNL_CR_BAL AS INIT_CR_BAL, "
							+ "0 AS DB_VAL, 0 AS CR_VAL, 0 AS FNL_DB_BAL, 0 AS FNL_CR_BAL "
							+ "FROM GEN_LEDG_H A "
							+ "WHERE UNIT_ID = "
							+ ownerId
							+ " AND FSCL_YEAR = "
							+ previousFiscalYear
							+ " AND FSCL_PERD = "
							+ previousFiscalPeriod
							+ " "
							+ "UNION ALL "
							+ "SELECT V.AC_ID, 0 AS INIT_DB_BAL, 0 AS INIT_CR_BAL, "
							+ "SUM(V.DB_VAL) AS DB_VAL, SUM(V.CR_VAL) AS CR_VAL, 0 AS FNL_DB_BAL, 0 AS FNL_CR_BAL "
							+ "FROM (VCH_DTL V "
							+ "INNER JOIN VCH E ON (V.UNIT_ID = E.UNIT_ID AND V.VCH_NUM = E.VCH_NUM))"
							+ "WHERE E.UNIT_ID = "
							+ ownerId
							+ " AND E.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE "
							+ " AND E.EFFECTIVE = '"
							+ "T"
							+ "' GROUP BY V.AC_ID) A GROUP BY A.AC_ID "
							+ ")A INNER JOIN ACCOUNT B ON (A.AC_ID = B.AC_ID))");
			// Both voucher-date bounds are the closing period's range; the previous-snapshot
			// branch takes its period from the inlined values instead.
			statement.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
			statement.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
			statement.executeUpdate();

			// Same balance rules, keyed by AC_ITEM_ID and AC_ID. Movements come from VCH_ITEM
			// joined to its VCH_DTL line by LINE_NUM. They count only where that line's AC_ID is
			// one that AC_USG lists for the item's AC_TYPE in the item's unit. Lines are not
			// summed per voucher here; the outer GROUP BY does all the summing.
			statement
					.prepare("INSERT INTO SUB_LEDG_H (UNIT_ID, FSCL_YEAR, FSCL_PERD, AC_ITEM_ID, AC_ID, INIT_DB_BAL, INIT_CR_BAL, DB_VAL, CR_VAL, FNL_DB_BAL, FNL_CR_BAL) "
							+ "SELECT "
							+ ownerId
							+ " AS UNIT_ID, "
							+ fiscalYear
							+ " AS FSCL_YEAR, "
							+ fiscalPeriod
							+ " AS FSCL_PERD, A.AC_ITEM_ID, A.AC_ID, "
							+ "A.INIT_DB_BAL AS INIT_DB_BAL, A.INIT_CR_BAL AS INIT_CR_BAL, "
							+ "A.DB_VAL AS DB_VAL, A.CR_VAL AS CR_VAL, "
							+ "$IIF$(B.BAL_DIR = '"
							+ "D"
							+ "', INIT_DB_BAL - INIT_CR_BAL + DB_VAL - CR_VAL, "
							+ "$IIF$(B.BAL_DIR = '"
							+ "C"
							+ "', 0, INIT_DB_BAL + DB_VAL)) AS FNL_DB_BAL, "
							+ "$IIF$(B.BAL_DIR = '"
							+ "D"
							+ "', 0, "
							+ "$IIF$(B.BAL_DIR = '"
							+ "C"
							+ "', INIT_CR_BAL - INIT_DB_BAL + CR_VAL - DB_VAL, "
							+ "INIT_CR_BAL + CR_VAL)) AS FNL_CR_BAL "
							+ "FROM (( "
							+ "SELECT A.AC_ITEM_ID, A.AC_ID, SUM(A.INIT_DB_BAL) AS INIT_DB_BAL, SUM(A.INIT_CR_BAL) AS INIT_CR_BAL, "
							+ "SUM(A.DB_VAL) AS DB_VAL, SUM(A.CR_VAL) AS CR_VAL, SUM(A.FNL_DB_BAL) AS FNL_DB_BAL, SUM(A.FNL_CR_BAL) AS FNL_CR_BAL "
							+ "FROM ("
							+ "SELECT AC_ITEM_ID, AC_ID, A.FNL_DB_BAL AS INIT_DB_BAL, A.FNL_CR_BAL AS INIT_CR_BAL, "
							+ "0 AS DB_VAL, 0 AS CR_VAL, 0 AS FNL_DB_BAL, 0 AS FNL_CR_BAL "
							+ "FROM SUB_LEDG_H A "
							+ "WHERE UNIT_ID = "
							+ ownerId
							+ " AND FSCL_YEAR = "
							+ previousFiscalYear
							+ " AND FSCL_PERD = "
							+ previousFiscalPeriod
							+ " "
							+ "UNION ALL "
							+ "SELECT V.AC_ITEM_ID, G.AC_ID, 0 AS INIT_DB_BAL, 0 AS INIT_CR_BAL, "
							+ "W.DB_VAL, W.CR_VAL, 0 AS FNL_DB_BAL, 0 AS FNL_CR_BAL "
							+ "FROM ((((VCH_ITEM V "
							+ "INNER JOIN VCH_DTL W ON (V.UNIT_ID = W.UNIT_ID AND V.VCH_NUM = W.VCH_NUM AND V.LINE_NUM = W.LINE_NUM))"
							+ "INNER JOIN VCH E ON (V.UNIT_ID = E.UNIT_ID AND V.VCH_NUM = E.VCH_NUM))"
							+ "INNER JOIN AC_ITEM F ON (V.AC_ITEM_ID = F.AC_ITEM_ID))"
							+ "INNER JOIN AC_USG G ON (F.UNIT_ID = G.UNIT_ID AND F.AC_TYPE = G.AC_TYPE))"
							+ "WHERE W.AC_ID = G.AC_ID AND E.UNIT_ID = "
							+ ownerId
							+ " AND E.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE "
							+ " AND E.EFFECTIVE = '"
							+ "T"
							+ "') A GROUP BY A.AC_ITEM_ID, A.AC_ID "
							+ ")A INNER JOIN ACCOUNT B ON (A.AC_ID = B.AC_ID))");
			statement.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
			statement.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
			statement.executeUpdate();

			// Stock snapshot per warehouse and product, only for warehouses with STK_ADOPTED T.
			// Three sources are combined: previous FNL_STK/FNL_HLDN as the opening figures;
			// effective STB lines on WAREH_ID, where DR_TYPE D goes to DELIV_* and any other type
			// to RCV_*; and held lines on HLDN_WAREH_ID, plus for D and minus otherwise. For
			// example, opening 10, received 4, delivered 6 gives FNL_STK 8. Rows whose figures are
			// all zero are not written.
			statement
					.prepare("INSERT INTO STK_LEDG_H (UNIT_ID, FSCL_YEAR, FSCL_PERD, WAREH_ID, PROD_ID, INIT_STK, INIT_HLDN, RCV_QTY, RCV_VAL, DELIV_QTY, DELIV_VAL, HLD_QTY, HLD_VAL, FNL_STK, FNL_HLDN) "
							+ "SELECT "
							+ ownerId
							+ " AS UNIT_ID, "
							+ fiscalYear
							+ " AS FSCL_YEAR, "
							+ fiscalPeriod
							+ " AS FSCL_PERD, "
							+ "A.WAREH_ID, A.PROD_ID, A.INIT_STK, A.INIT_HLDN, "
							+ "A.RCV_QTY, A.RCV_VAL, "
							+ "A.DELIV_QTY, A.DELIV_VAL, "
							+ "A.HLD_QTY, A.HLD_VAL, "
							+ "A.FNL_STK, A.FNL_HLDN "
							+ "FROM ("
							+ "SELECT A.WAREH_ID, A.PROD_ID, "
							+ "SUM(A.INIT_STK) AS INIT_STK, SUM(A.INIT_HLDN) AS INIT_HLDN, "
							+ "SUM(A.RCV_QTY) AS RCV_QTY, SUM(A.RCV_VAL) AS RCV_VAL, "
							+ "SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.DELIV_VAL) AS DELIV_VAL, "
							+ "SUM(A.HLD_QTY) AS HLD_QTY, SUM(A.HLD_VAL) AS HLD_VAL, "
							+ "SUM(A.INIT_STK + A.RCV_QTY - A.DELIV_QTY) AS FNL_STK, "
							+ "SUM(A.INIT_HLDN + A.HLD_QTY) AS FNL_HLDN "
							+ "FROM ("
							+ "SELECT WAREH_ID, PROD_ID, "
							+ "FNL_STK AS INIT_STK, FNL_HLDN AS INIT_HLDN, "
							+ "0 AS RCV_QTY, 0 AS RCV_VAL, 0 AS DELIV_QTY, 0 AS DELIV_VAL, "
							+ "0 AS HLD_QTY, 0 AS HLD_VAL "
							+ "FROM STK_LEDG_H "
							+ "WHERE UNIT_ID = "
							+ ownerId
							+ " AND FSCL_YEAR = "
							+ previousFiscalYear
							+ " AND FSCL_PERD = "
							+ previousFiscalPeriod
							+ " "
							+ "UNION ALL "
							+ "SELECT E.WAREH_ID, V.PROD_ID, "
							+ "0 AS INIT_STK, 0 AS INIT_HLDN, "
							+ "$IIF$(E.DR_TYPE = '"
							+ "D"
							+ "', 0, SUM(V.QTY)) AS RCV_QTY, "
							+ "$IIF$(E.DR_TYPE = '"
							+ "D"
							+ "', 0, SUM(V.VAL)) AS RCV_VAL, "
							+ "$IIF$(E.DR_TYPE = '"
							+ "D"
							+ "', SUM(V.QTY), 0) AS DELIV_QTY, "
							+ "$IIF$(E.DR_TYPE = '"
							+ "D"
							+ "', SUM(V.VAL), 0) AS DELIV_VAL, "
							+ "0 AS HLD_QTY, 0 AS HLD_VAL "
							+ "FROM (STB_DTL V "
							+ "INNER JOIN STB E ON (V.UNIT_ID = E.UNIT_ID AND V.STB_NUM = E.STB_NUM)) "
							+ "WHERE E.FSCL_UNIT_ID = "
							+ ownerId
							+ " AND E.FSCL_DATE BETWEEN :FROM_DATE_1 AND :TO_DATE_1 "
							+ "AND E.EFFECTIVE = '"
							+ "T"
							+ "' GROUP BY E.WAREH_ID, E.DR_TYPE, V.PROD_ID "
							+ "UNION ALL "
							+ "SELECT E.HLDN_WAREH_ID AS WAREH_ID, V.PROD_ID, "
							+ "0 AS INIT_STK, 0 AS INIT_HLDN, "
							+ "0 AS RCV_QTY, 0 AS RCV_VAL, 0 AS DELIV_QTY, 0 AS DELIV_VAL, "
							+ "SUM($IIF$(E.DR_TYPE = '"
							+ "D"
							+ "', V.QTY, - V.QTY)) AS HLD_QTY, "
							+ "SUM($IIF$(E.DR_TYPE = '"
							+ "D"
							+ "', V.VAL, - V.VAL)) AS HLD_VAL "
							+ "FROM (STB_DTL V "
							+ "INNER JOIN STB E ON (V.UNIT_ID = E.UNIT_ID AND V.STB_NUM = E.STB_NUM)) "
							+ "WHERE E.HLDN_WAREH_ID IS NOT NULL AND E.FSCL_UNIT_ID = "
							+ ownerId
							+ " AND E.FSCL_DATE BETWEEN :FROM_DATE_2 AND :TO_DATE_2 "
							+ "AND E.EFFECTIVE = '"
							+ "T"
							+ "' GROUP BY E.HLDN_WAREH_ID, V.PROD_ID "
							+ ") A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID) "
							+ "WHERE B.STK_ADOPTED = :STK_ADOPTED "
							+ "GROUP BY A.WAREH_ID, A.PROD_ID "
							+ ") A "
							+ "WHERE A.INIT_STK <> 0 OR A.INIT_HLDN <> 0 OR "
							+ "A.RCV_QTY <> 0 OR A.RCV_VAL <> 0 OR "
							+ "A.DELIV_QTY <> 0 OR A.DELIV_VAL <> 0 OR "
							+ "A.HLD_QTY <> 0 OR A.HLD_VAL <> 0 OR "
							+ "A.FNL_STK <> 0 OR A.FNL_HLDN <> 0");
			// Both date pairs carry the same closing-period range; _1 filters the WAREH_ID
			// movements and _2 the held movements.
			statement.setDate("FROM_DATE_1", new java.sql.Date(fromDate.getTime()));
			statement.setDate("TO_DATE_1", new java.sql.Date(toDate.getTime()));
			statement.setDate("FROM_DATE_2", new java.sql.Date(fromDate.getTime()));
			statement.setDate("TO_DATE_2", new java.sql.Date(toDate.getTime()));
			statement.setString("STK_ADOPTED", "T");
			statement.executeUpdate();

			// PWM copies cost figures rather than recomputing them. For each cost group and
			// product class, INIT_* comes from the previous snapshot, FNL_UNIT_COST and FNL_PG_VAL
			// come from live STK_COST, and ADJ_VAL is the period's effective CMB AMOR plus CAB
			// MARG. Each branch puts 0 in the columns it does not supply, so SUM just merges them.
			// For example, previous 2.5, STK_COST 2.7, AMOR 10 and MARG -4 give 2.5, 2.7 and
			// ADJ_VAL 6.
			if (costMode.equals("PWM")) {
				statement
						.prepare("INSERT INTO STK_COST_H (UNIT_ID, COST_GRP_ID, FSCL_YEAR, FSCL_PERD, PROD_CLS_ID, INIT_UNIT_COST, FNL_UNIT_COST, ADJ_VAL, INIT_PG_VAL, FNL_PG_VAL) "
								+ "SELECT "
								+ ownerId
								+ " AS UNIT_ID, A.COST_GRP_ID, "
								+ fiscalYear
								+ " AS FSCL_YEAR, "
								+ fiscalPeriod
								+ " AS FSCL_PERD, A.PROD_CLS_ID, "
								+ "SUM(A.INIT_UNIT_COST) AS INIT_UNIT_COST, SUM(A.FNL_UNIT_COST) AS FNL_UNIT_COST, "
								+ "SUM(A.ADJ_VAL) AS ADJ_VAL, SUM(A.INIT_PG_VAL) AS INIT_PG_VAL, "
								+ "SUM(A.FNL_PG_VAL) AS FNL_PG_VAL  "
								+ "FROM ( "
								+ "SELECT A.COST_GRP_ID, A.PROD_CLS_ID, A.FNL_UNIT_COST AS INIT_UNIT_COST, "
								+ "0 AS FNL_UNIT_COST, 0 AS ADJ_VAL, A.FNL_PG_VAL AS INIT_PG_VAL, 0 AS FNL_PG_VAL "
								+ "FROM STK_COST_H A "
								+ "WHERE A.UNIT_ID = "
								+ ownerId
								+ " AND A.FSCL_YEAR = "
								+ previousFiscalYear
								+ " AND A.FSCL_PERD = "
								+ previousFiscalPeriod
								+ " "
								+ "UNION ALL "
								+ "SELECT COST_GRP_ID, PROD_CLS_ID, 0 AS INIT_UNIT_COST, "
								+ "UNIT_COST AS FNL_UNIT_COST, 0 AS ADJ_VAL, 0 AS INIT_PG_VAL, PG_VAL AS FNL_PG_VAL "
								+ "FROM STK_COST "
								+ "WHERE UNIT_ID = "
								+ ownerId
								+ " "
								+ "UNION ALL "
								+ "SELECT A.COST_GRP_ID, B.PROD_CLS_ID, 0 AS INIT_UNIT_COST, "
								+ "0 AS FNL_UNIT_COST, SUM(B.AMOR) AS ADJ_VAL, 0 AS INIT_PG_VAL, 0 AS FNL_PG_VAL "
								+ "FROM (CMB A INNER JOIN CMB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CMB_NUM = B.CMB_NUM)) "
								+ "WHERE A.UNIT_ID = "
								+ ownerId
								+ " AND A.EFFECTIVE = '"
								+ "T"
								+ "' AND A.FSCL_DATE BETWEEN :FROM_DATE_1 AND :TO_DATE_1 "
								+ "GROUP BY A.COST_GRP_ID, B.PROD_CLS_ID "
								+ "UNION ALL "
								+ "SELECT A.COST_GRP_ID, B.PROD_CLS_ID, 0 AS INIT_UNIT_COST, "
								+ "0 AS FNL_UNIT_COST, SUM(B.MARG) AS ADJ_VAL, 0 AS INIT_PG_VAL, 0 AS FNL_PG_VAL "
								+ "FROM (CAB A INNER JOIN CAB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CAB_NUM = B.CAB_NUM)) "
								+ "WHERE A.UNIT_ID = "
								+ ownerId
								+ " AND A.EFFECTIVE = '"
								+ "T"
								+ "' AND A.FSCL_DATE BETWEEN :FROM_DATE_2 AND :TO_DATE_2 "
								+ "GROUP BY A.COST_GRP_ID, B.PROD_CLS_ID "
								+ ") A GROUP BY A.COST_GRP_ID, A.PROD_CLS_ID");
				statement.setDate("FROM_DATE_1", new java.sql.Date(fromDate
						.getTime()));
				statement.setDate("TO_DATE_1", new java.sql.Date(toDate.getTime()));
				statement.setDate("FROM_DATE_2", new java.sql.Date(fromDate
						.getTime()));
				statement.setDate("TO_DATE_2", new java.sql.Date(toDate.getTime()));
				statement.executeUpdate();
			} else {
				// Other modes recompute closing cost. The inner part values final stock: previous
				// quantities (FNL_STK+FNL_HLDN) at the previous FNL_UNIT_COST, the previous
				// FNL_PG_VAL as cost with no quantity, and effective STB QTY/COST (plus for
				// DR_TYPE R on COST_GRP_ID, the opposite sign on HLDN_COST_GRP_ID). CMB AMOR and
				// CAB MARG are added as cost only. Nonzero quantity gives ROUND(cost/qty,4) and
				// FNL_PG_VAL 0. For example, 120 units costing 250 give 2.0833. Zero quantity puts
				// ROUND(cost,2) into FNL_PG_VAL.
				statement
						.prepare("INSERT INTO STK_COST_H (UNIT_ID, COST_GRP_ID, FSCL_YEAR, FSCL_PERD, PROD_CLS_ID, INIT_UNIT_COST, FNL_UNIT_COST, ADJ_VAL, INIT_PG_VAL, FNL_PG_VAL) "
								+ "SELECT "
								+ ownerId
								+ " AS UNIT_ID, A.COST_GRP_ID, "
								+ fiscalYear
								+ " AS FSCL_YEAR, "
								+ fiscalPeriod
								+ " AS FSCL_PERD, A.PROD_CLS_ID, SUM(A.INIT_UNIT_COST) AS INIT_UNIT_COST, "
								+ "$IIF$(SUM(A.FNL_STK) = 0, $IIF$(SUM(A.UNIT_COST) = 0, SUM(A.INIT_UNIT_COST), SUM(A.UNIT_COST)), SUM(A.FNL_UNIT_COST)) AS FNL_UNIT_COST, "
								+ "SUM(A.ADJ_VAL) AS ADJ_VAL, SUM(A.INIT_PG_VAL) AS INIT_PG_VAL, SUM(A.FNL_PG_VAL) AS FNL_PG_VAL  "
								+ "FROM ("
								+ "SELECT A.COST_GRP_ID, A.PROD_CLS_ID, A.FNL_UNIT_COST AS INIT_UNIT_COST, "
								+ "0 AS FNL_UNIT_COST, 0 AS ADJ_VAL, A.FNL_PG_VAL AS INIT_PG_VAL, 0 AS FNL_PG_VAL, "
								+ "0 AS UNIT_COST, 0 AS FNL_STK, 1 AS  EFFECTIVE "
								+ "FROM STK_COST_H A "
								+ "WHERE A.UNIT_ID = "
								+ ownerId
								+ " AND A.FSCL_YEAR = "
								+ previousFiscalYear
								+ " AND A.FSCL_PERD = "
								+ previousFiscalPeriod
								+ " "
								+ "UNION ALL "
								+ "SELECT A.COST_GRP_ID, A.PROD_CLS_ID, 0 AS INIT_UNIT_COST, "
								+ "0 AS FNL_UNIT_COST, 0 AS ADJ_VAL, 0 AS INIT_PG_VAL, 0 AS FNL_PG_VAL, "
								+ "A.UNIT_COST, 0 AS FNL_STK, 0 AS  EFFECTIVE "
								+ "FROM STK_COST A "
								+ "WHERE A.UNIT_ID = "
								+ ownerId
								+ " "
								+ "UNION ALL "
								+ "SELECT A.COST_GRP_ID, A.PROD_CLS_ID, 0 AS INIT_UNIT_COST, "
								+ " $IIF$(SUM(A.FNL_STK) <> 0, $ROUND$(SUM(A.FNL_COST) / SUM(A.FNL_STK), "
								+ 4
								+ "), 0) AS FNL_UNIT_COST, SUM(A.ADJ_VAL) AS ADJ_VAL, 0 AS INIT_PG_VAL, "
								+ "$IIF$(SUM(A.FNL_STK) <> 0, 0, $ROUND$(SUM(A.FNL_COST), "
								+ 2
								+ ")) AS FNL_PG_VAL, "
								+ "0 AS UNIT_COST, SUM(A.FNL_STK) AS FNL_STK, 1 AS  EFFECTIVE "
								+ "FROM ("
								+ "SELECT A.COST_GRP_ID, A.PROD_CLS_ID, 0 AS ADJ_VAL, A.FNL_STK AS FNL_STK, "
								+ "(A.FNL_STK * B.FNL_UNIT_COST) AS FNL_COST "
								+ "FROM ("
								+ "(SELECT A.UNIT_ID, A.FSCL_YEAR, A.FSCL_PERD, C.COST_GRP_ID, B.PROD_CLS_ID, "
								+ "SUM(A.FNL_STK + A.FNL_HLDN) AS FNL_STK "
								+ "FROM (STK_LEDG_H A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
								+ "INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID) "
								+ "WHERE A.UNIT_ID = "
								+ ownerId
								+ " AND A.FSCL_YEAR = "
								+ previousFiscalYear
								+ " AND A.FSCL_PERD = "
								+ previousFiscalPeriod
								+ " "
								+ "GROUP BY A.UNIT_ID, A.FSCL_YEAR, A.FSCL_PERD, C.COST_GRP_ID, B.PROD_CLS_ID "
								+ ") A "
								+ "LEFT OUTER JOIN STK_COST_H B "
								+ "ON (A.UNIT_ID = B.UNIT_ID AND A.FSCL_YEAR = B.FSCL_YEAR AND "
								+ "A.FSCL_PERD = B.FSCL_PERD AND "
								+ "A.COST_GRP_ID = B.COST_GRP_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) "
								+ "UNION ALL "
								+ "SELECT A.COST_GRP_ID, A.PROD_CLS_ID, 0 AS ADJ_VAL, 0 AS FNL_STK, A.FNL_PG_VAL AS FNL_COST "
								+ "FROM STK_COST_H A "
								+ "WHERE A.UNIT_ID = "
								+ ownerId
								+ " AND A.FSCL_YEAR = "
								+ previousFiscalYear
								+ " AND A.FSCL_PERD = "
								+ previousFiscalPeriod
								+ " AND A.FNL_PG_VAL <> 0 "
								+ "UNION ALL "
								+ "SELECT A.COST_GRP_ID, C.PROD_CLS_ID, 0 AS ADJ_VAL, SUM($IIF$(A.DR_TYPE = '"
								+ "R"
								+ "', B.QTY, - B.QTY)) AS FNL_STK, SUM($IIF$(A.DR_TYPE = '"
								+ "R"
								+ "', B.COST, - B.COST)) AS FNL_COST "
								+ "FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
								+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) "
								+ "WHERE A.FSCL_UNIT_ID = "
								+ ownerId
								+ " AND A.EFFECTIVE = '"
								+ "T"
								+ "' AND A.FSCL_DATE BETWEEN :FROM_DATE_1 AND :TO_DATE_1 "
								+ "GROUP BY A.COST_GRP_ID, C.PROD_CLS_ID "
								+ "UNION ALL "
								+ "SELECT A.HLDN_COST_GRP_ID AS COST_GRP_ID, C.PROD_CLS_ID, 0 AS ADJ_VAL, SUM($IIF$(A.DR_TYPE = '"
								+ "R"
								+ "', - B.QTY, B.QTY)) AS FNL_STK, SUM($IIF$(A.DR_TYPE = '"
								+ "R"
								+ "', - B.COST, B.COST)) AS FNL_COST "
								+ "FROM ((STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
								+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
								+ "WHERE A.FSCL_UNIT_ID = "
								+ ownerId
								+ " AND A.EFFECTIVE = '"
								+ "T"
								+ "' AND A.HLDN_WAREH_ID IS NOT NULL AND "
								+ "A.FSCL_DATE BETWEEN :FROM_DATE_2 AND :TO_DATE_2 "
								+ "GROUP BY A.HLDN_COST_GRP_ID, C.PROD_CLS_ID "
								+ "UNION ALL "
								+ "SELECT A.COST_GRP_ID, B.PROD_CLS_ID, SUM(B.AMOR) AS ADJ_VAL, 0 AS FNL_STK, SUM(B.AMOR) AS FNL_COST "
								+ "FROM (CMB A INNER JOIN CMB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CMB_NUM = B.CMB_NUM)) "
								+ "WHERE A.UNIT_ID = "
								+ ownerId
								+ " AND A.EFFECTIVE = '"
								+ "T"
								+ "' AND A.FSCL_DATE BETWEEN :FROM_DATE_3 AND :TO_DATE_3 "
								+ "GROUP BY A.COST_GRP_ID, B.PROD_CLS_ID "
								+ "UNION ALL "
								+ "SELECT A.COST_GRP_ID, B.PROD_CLS_ID, SUM(B.MARG) AS ADJ_VAL, 0 AS FNL_STK, SUM(B.MARG) AS FNL_COST "
								+ "FROM (CAB A INNER JOIN CAB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CAB_NUM = B.CAB_NUM)) "
								+ "WHERE A.UNIT_ID = "
								+ ownerId
								+ " AND A.EFFECTIVE = '"
								+ "T"
								+ "' AND A.FSCL_DATE BETWEEN :FROM_DATE_4 AND :TO_DATE_4 "
								+ "GROUP BY A.COST_GRP_ID, B.PROD_CLS_ID "
								+ ") A "
								+ "GROUP BY A.COST_GRP_ID, A.PROD_CLS_ID "
								+ "HAVING SUM(A.FNL_COST) IS NOT NULL"
								+ ") A GROUP BY A.COST_GRP_ID, A.PROD_CLS_ID "
								+ "HAVING SUM(A.EFFECTIVE) > 0");
				// All four date pairs carry the same closing-period range.
				statement.setDate("FROM_DATE_1", new java.sql.Date(fromDate
						.getTime()));
				statement.setDate("TO_DATE_1", new java.sql.Date(toDate.getTime()));
				statement.setDate("FROM_DATE_2", new java.sql.Date(fromDate
						.getTime()));
				statement.setDate("TO_DATE_2", new java.sql.Date(toDate.getTime()));
				statement.setDate("FROM_DATE_3", new java.sql.Date(fromDate
						.getTime()));
				statement.setDate("TO_DATE_3", new java.sql.Date(toDate.getTime()));
				statement.setDate("FROM_DATE_4", new java.sql.Date(fromDate
						.getTime()));
				statement.setDate("TO_DATE_4", new java.sql.Date(toDate.getTime()));
				statement.executeUpdate();
			}

			// When CLEAR_PENDING_VALUE_WHEN_CARRY_OVER is set and the mode is IWM or PWM, each
			// nonzero FNL_PG_VAL just written is cancelled. This is done by posting stock cost
			// amortization bills whose AMOR is its negation, after which the snapshot value is
			// zeroed.
			if (BoolStr
					.getBoolean(sysParameterHome.getValue("CLEAR_PENDING_VALUE_WHEN_CARRY_OVER"))
					&& (costMode.equals("IWM") || costMode.equals("PWM"))) {
				// Ordering by COST_GRP_ID lets the loop below start a new bill each time the id
				// changes.
				statement.prepare("SELECT COST_GRP_ID, PROD_CLS_ID, - FNL_PG_VAL AS AMOR FROM STK_COST_H WHERE UNIT_ID = :UNIT_ID AND FSCL_YEAR = :FSCL_YEAR AND FSCL_PERD = :FSCL_PERD AND FNL_PG_VAL <> 0 ORDER BY COST_GRP_ID, PROD_CLS_ID");
				statement.setBigDecimal("UNIT_ID", ownerId);
				statement.setBigDecimal("FSCL_YEAR", fiscalYear);
				statement.setBigDecimal("FSCL_PERD", fiscalPeriod);

				RecordSet pendingValueSet = new RecordSet();

				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						pendingValueSet);

				if (pendingValueSet.recordCount() > 0) {
					VariantHolder structureHolder = new VariantHolder();

					// Index 0 is meant for bill headers and index 1 for bill lines; both are read
					// back as RecordSets once getStructure has filled them.
					structureHolder.value = new TransientRecordSet[] {
							new TransientRecordSet(), new TransientRecordSet() };

					StockCostAmortizationBillHome stockCostAmortizationBillHome = WaiterFactory
							.getWaiter(StockCostAmortizationBillHome.class);

					if (!stockCostAmortizationBillHome.getStructure(
							structureHolder, msg)) {
						throw new Exception(msg.value);
					}

					RecordSet bills = ((RecordSet[]) structureHolder.value)[0];
					RecordSet lines = ((RecordSet[]) structureHolder.value)[1];

					// The group whose lines are collecting in lines; null until the first record
					// has been read.
					BigDecimal entryCostGroupId = null;

					// One amortization bill per cost group; the extra pass flushes the last group
					for (int i = 0; i <= pendingValueSet.recordCount(); i++) {
						// Stays null on the extra pass, which forces the open group to be flushed.
						BigDecimal currentCostGroupId = null;

						if (i < pendingValueSet.recordCount()) {
							currentCostGroupId = pendingValueSet.getRecord(i)
									.getField("COST_GRP_ID").getNumber();
						}

						// Flushes when a group is open and either the id changed or the input ran
						// out. For example, groups 7,7,9: at i=2 the id is 9, so group 7 is billed
						// with two lines; at i=3 the id is null, so group 9 is billed with one
						// line and the loop breaks.
						if ((entryCostGroupId != null)
								&& ((currentCostGroupId == null) || (currentCostGroupId
										.compareTo(entryCostGroupId) != 0))) {
							Record bill = bills.append();

							// The bill is dated at the closing period's end and carries the group
							// being flushed, not the current record's group.
							bill.getField("FSCL_DATE").setDate(toDate);
							bill.getField("COST_GRP_ID").setNumber(
									entryCostGroupId);
							bill.post();

							// Headers and lines are turned into deltas in that order, matching the
							// array order that add receives.
							DeltaRecordSet deltas[] = new DeltaRecordSet[] {
									new DeltaRecordSet(),
									new DeltaRecordSet() };

							RecordSetHelper.saveToDeltaRecordSet(bills,
									deltas[0]);
							RecordSetHelper.saveToDeltaRecordSet(lines,
									deltas[1]);

							VariantHolder billNumberHolder = new VariantHolder();

							// add returns the new bill number in billNumberHolder. The number then
							// goes through confirm, check and post in that order, and any false
							// result aborts the whole carry with msg.
							if (!stockCostAmortizationBillHome.add(null, deltas,
									billNumberHolder, new VariantHolder(), msg)) {
								throw new Exception(msg.value);
							}

							if (!stockCostAmortizationBillHome.confirm(
									billNumberHolder.value, null, msg)) {
								throw new Exception(msg.value);
							}

							if (!stockCostAmortizationBillHome.check(
									billNumberHolder.value, null, msg)) {
								throw new Exception(msg.value);
							}

							if (!stockCostAmortizationBillHome.post(
									billNumberHolder.value, null, msg)) {
								throw new Exception(msg.value);
							}

							// Without clearing, the next group's deltas would also carry this
							// group's header and lines.
							bills.clear();
							lines.clear();
						}

						// Ends the extra pass after its flush, before any line is read past the
						// last record.
						if (i >= pendingValueSet.recordCount()) {
							break;
						}

						Record line = lines.append();

						line
								.getField("PROD_CLS_ID")
								.setNumber(
										pendingValueSet.getRecord(i).getField(
												"PROD_CLS_ID").getNumber());
						line.getField("AMOR").setNumber(
								pendingValueSet.getRecord(i).getField("AMOR")
										.getNumber());
						line.post();

						// Updated only after the line is added, so the comparison on the next pass
						// sees the group this line belongs to.
						entryCostGroupId = currentCostGroupId;
					}

					// With the bills posted, the pending values are zeroed, so the next carry
					// starts its INIT_PG_VAL from 0.
					statement.prepare("UPDATE STK_COST_H SET FNL_PG_VAL = 0 WHERE UNIT_ID = :UNIT_ID AND FSCL_YEAR = :FSCL_YEAR AND FSCL_PERD = :FSCL_PERD AND FNL_PG_VAL <> 0");
					statement.setBigDecimal("UNIT_ID", ownerId);
					statement.setBigDecimal("FSCL_YEAR", fiscalYear);
					statement.setBigDecimal("FSCL_PERD", fiscalPeriod);
					statement.executeUpdate();
				}
			}

			// IWM only, and only when today's date, from SysInformationHome, falls in the period
			// about to become current. In that case live STK_COST is brought in line with a cost
			// recomputed from the just-written snapshot and every later effective document.
			if (costMode.equals("IWM")) {
				Date currentDate = WaiterFactory
						.getWaiter(SysInformationHome.class).date();

				VariantHolder currentFiscalYearHolder = new VariantHolder();
				VariantHolder currentFiscalPeriodHolder = new VariantHolder();

				if (!accountBookReadmeHome.getPeriodByDate(currentDate,
						currentFiscalYearHolder, currentFiscalPeriodHolder, msg)) {
					throw new Exception(msg.value);
				}

				if (((BigDecimal) currentFiscalYearHolder.value)
						.compareTo(nextFiscalYear) == 0
						&& ((BigDecimal) currentFiscalPeriodHolder.value)
								.compareTo(nextFiscalPeriod) == 0) {
					RecordSet unitCostSet = new RecordSet();

					// Same valuation as the STK_COST_H insert, but it starts from the closing
					// period's snapshot and counts documents with FSCL_DATE after TO_DATE, with no
					// upper bound. Zero stock gives a null unit cost, which the outer $IIF$
					// replaces with STK_COST.UNIT_COST. The WHERE clause keeps only changes:
					// groups missing from STK_COST with nonzero stock or pending value, and
					// existing groups whose unit cost or PG_VAL differ.
					statement
							.prepare("SELECT A.COST_GRP_ID, A.PROD_CLS_ID, $IIF$(A.FNL_UNIT_COST IS NULL, B.UNIT_COST, A.FNL_UNIT_COST) AS FNL_UNIT_COST, A.FNL_PG_VAL FROM (SELECT "
									+ ownerId
									+ " AS UNIT_ID, A.COST_GRP_ID, A.PROD_CLS_ID, SUM(A.FNL_STK) AS FNL_STK, "
									+ " $IIF$(SUM(A.FNL_STK) <> 0, $ROUND$(SUM(A.FNL_COST) / SUM(A.FNL_STK), "
									+ 4
									+ "), NULL) AS FNL_UNIT_COST, "
									+ "$IIF$(SUM(A.FNL_STK) <> 0, 0, $ROUND$(SUM(A.FNL_COST), "
									+ 2
									+ ")) AS FNL_PG_VAL "
									+ "FROM ("
									+ "SELECT A.COST_GRP_ID, A.PROD_CLS_ID, A.FNL_STK AS FNL_STK, "
									+ "(A.FNL_STK * B.FNL_UNIT_COST) AS FNL_COST "
									+ "FROM ("
									+ "(SELECT A.UNIT_ID, A.FSCL_YEAR, A.FSCL_PERD, C.COST_GRP_ID, B.PROD_CLS_ID, "
									+ "SUM(A.FNL_STK + A.FNL_HLDN) AS FNL_STK "
									+ "FROM (STK_LEDG_H A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
									+ "INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID) "
									+ "WHERE A.UNIT_ID = "
									+ ownerId
									+ " AND A.FSCL_YEAR = "
									+ fiscalYear
									+ " AND A.FSCL_PERD = "
									+ fiscalPeriod
									+ " "
									+ "GROUP BY A.UNIT_ID, A.FSCL_YEAR, A.FSCL_PERD, C.COST_GRP_ID, B.PROD_CLS_ID "
									+ ") A "
									+ "LEFT  OUTER JOIN STK_COST_H B "
									+ "ON (A.UNIT_ID = B.UNIT_ID AND A.FSCL_YEAR = B.FSCL_YEAR AND "
									+ "A.FSCL_PERD = B.FSCL_PERD AND "
									+ "A.COST_GRP_ID = B.COST_GRP_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) "
									+ "UNION ALL "
									+ "SELECT A.COST_GRP_ID, A.PROD_CLS_ID, 0 AS FNL_STK, A.FNL_PG_VAL AS FNL_COST "
									+ "FROM STK_COST_H A "
									+ "WHERE A.UNIT_ID = "
									+ ownerId
									+ " AND A.FSCL_YEAR = "
									+ fiscalYear
									+ " AND A.FSCL_PERD = "
									+ fiscalPeriod
									+ " AND A.FNL_PG_VAL <> 0 "
									+ "UNION ALL "
									+ "SELECT A.COST_GRP_ID, C.PROD_CLS_ID, SUM($IIF$(A.DR_TYPE = '"
									+ "R"
									+ "', B.QTY, - B.QTY)) AS FNL_STK, SUM($IIF$(A.DR_TYPE = '"
									+ "R"
									+ "', B.COST, - B.COST)) AS FNL_COST "
									+ "FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) "
									+ "WHERE A.FSCL_UNIT_ID = "
									+ ownerId
									+ " AND A.EFFECTIVE = '"
									+ "T"
									+ "' AND A.FSCL_DATE > :DATE_1 "
									+ "GROUP BY A.COST_GRP_ID, C.PROD_CLS_ID "
									+ "UNION ALL "
									+ "SELECT A.HLDN_COST_GRP_ID AS COST_GRP_ID, C.PROD_CLS_ID, SUM($IIF$(A.DR_TYPE = '"
									+ "R"
									+ "', - B.QTY, B.QTY)) AS FNL_STK, SUM($IIF$(A.DR_TYPE = '"
									+ "R"
									+ "', - B.COST, B.COST)) AS FNL_COST "
									+ "FROM ((STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
									+ "WHERE A.FSCL_UNIT_ID = "
									+ ownerId
									+ " AND A.EFFECTIVE = '"
									+ "T"
									+ "' AND A.HLDN_WAREH_ID IS NOT NULL AND "
									+ "A.FSCL_DATE > :DATE_2 "
									+ "GROUP BY A.HLDN_COST_GRP_ID, C.PROD_CLS_ID "
									+ "UNION ALL "
									+ "SELECT A.COST_GRP_ID, B.PROD_CLS_ID, 0 AS FNL_STK, SUM(B.AMOR) AS FNL_COST "
									+ "FROM (CMB A INNER JOIN CMB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CMB_NUM = B.CMB_NUM)) "
									+ "WHERE A.UNIT_ID = "
									+ ownerId
									+ " AND A.EFFECTIVE = '"
									+ "T"
									+ "' AND A.FSCL_DATE > :DATE_3 "
									+ "GROUP BY A.COST_GRP_ID, B.PROD_CLS_ID "
									+ "UNION ALL "
									+ "SELECT A.COST_GRP_ID, B.PROD_CLS_ID, 0 AS FNL_STK, SUM(B.MARG) AS FNL_COST "
									+ "FROM (CAB A INNER JOIN CAB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CAB_NUM = B.CAB_NUM)) "
									+ "WHERE A.UNIT_ID = "
									+ ownerId
									+ " AND A.EFFECTIVE = '"
									+ "T"
									+ "' AND A.FSCL_DATE > :DATE_4 "
									+ "GROUP BY A.COST_GRP_ID, B.PROD_CLS_ID "
									+ ") A "
									+ "GROUP BY A.COST_GRP_ID, A.PROD_CLS_ID "
									+ "HAVING SUM(A.FNL_COST) IS NOT NULL) A "
									+ "LEFT OUTER JOIN STK_COST B "
									+ "ON (A.UNIT_ID = B.UNIT_ID AND A.COST_GRP_ID = B.COST_GRP_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID) "
									+ "WHERE (B.UNIT_ID IS NULL AND (A.FNL_STK <> 0 OR A.FNL_PG_VAL <> 0)) OR "
									+ "(B.UNIT_ID IS NOT NULL AND ((A.FNL_UNIT_COST IS NOT NULL AND A.FNL_UNIT_COST <> B.UNIT_COST) OR A.FNL_PG_VAL <> B.PG_VAL))");
					// All four bounds are the closing period's end, and the SQL compares against
					// them with a strict greater-than.
					statement
							.setDate("DATE_1", new java.sql.Date(toDate.getTime()));
					statement
							.setDate("DATE_2", new java.sql.Date(toDate.getTime()));
					statement
							.setDate("DATE_3", new java.sql.Date(toDate.getTime()));
					statement
							.setDate("DATE_4", new java.sql.Date(toDate.getTime()));
					RecordSetHelper.loadFromResultSet(statement.executeQuery(),
							unitCostSet);

					if (unitCostSet.recordCount() > 0) {
						// Separate statements keep the update and the insert prepared for the
						// whole loop. UNIT_ID is bound once because it never changes.
						NamedStatement updateStatement = new NamedStatement(TxUnit
								.getConnection());
						NamedStatement insertStatement = new NamedStatement(TxUnit
								.getConnection());

						updateStatement
								.prepare("UPDATE STK_COST SET UNIT_COST = :UNIT_COST, PG_VAL = :PG_VAL WHERE UNIT_ID = :UNIT_ID AND COST_GRP_ID = :COST_GRP_ID AND PROD_CLS_ID = :PROD_CLS_ID");
						updateStatement.setBigDecimal("UNIT_ID", ownerId);

						insertStatement
								.prepare("INSERT INTO STK_COST (UNIT_ID, COST_GRP_ID, PROD_CLS_ID, UNIT_COST, PG_VAL) VALUES (:UNIT_ID, :COST_GRP_ID, :PROD_CLS_ID, :UNIT_COST, :PG_VAL)");
						insertStatement.setBigDecimal("UNIT_ID", ownerId);

						for (int i = 0; i < unitCostSet.recordCount(); i++) {
							Record cost = unitCostSet.getRecord(i);

							BigDecimal costGroupId = cost.getField("COST_GRP_ID")
									.getNumber();
							BigDecimal productClassId = cost.getField(
									"PROD_CLS_ID").getNumber();
							BigDecimal unitCost = cost.getField("FNL_UNIT_COST")
									.getNumber();
							BigDecimal pgValue = cost.getField("FNL_PG_VAL")
									.getNumber();

							updateStatement.setBigDecimal("COST_GRP_ID",
									costGroupId);
							updateStatement.setBigDecimal("PROD_CLS_ID",
									productClassId);
							updateStatement.setBigDecimal("UNIT_COST", unitCost);
							updateStatement.setBigDecimal("PG_VAL", pgValue);

							// An upsert per cost group and product class: update first, insert
							// only when no row matched. For a group absent from STK_COST and with
							// zero stock, unitCost arrives null and is passed as null.
							if (updateStatement.executeUpdate() == 0) {
								insertStatement.setBigDecimal("COST_GRP_ID",
										costGroupId);
								insertStatement.setBigDecimal("PROD_CLS_ID",
										productClassId);
								insertStatement.setBigDecimal("UNIT_COST", unitCost);
								insertStatement.setBigDecimal("PG_VAL", pgValue);
								insertStatement.executeUpdate();
							}
						}

						updateStatement.close();
						insertStatement.close();
					}
				}
			}

			// Moves the book forward: the next period becomes current and the status goes back to
			// N, whatever it was before.
			statement
					.prepare("UPDATE AB_PF SET AB_STATUS = :AB_STATUS, CUR_FSCL_YEAR = :CUR_FSCL_YEAR, CUR_FSCL_PERD = :CUR_FSCL_PERD WHERE UNIT_ID = :UNIT_ID");
			
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("CUR_FSCL_YEAR", nextFiscalYear);
			statement.setBigDecimal("CUR_FSCL_PERD", nextFiscalPeriod);
			statement.setString("AB_STATUS", "N");

			if (statement.executeUpdate() == 0) {
				throw new Exception(
						messageBundle.getString("MSG_UNKNOWN_AB_PF"));
			}

			statement.close();

			// Messages and audit run only after every write has succeeded. The broadcast carries
			// the closed period number; the audit records owner code, year and period.
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("ACCOUNT_BOOK_CARRY_FORWARD_DONE", ownerId,
							Global.UNKNOWN_ID, new Object[] { fiscalPeriod },
							null);

			Object[] params = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), fiscalYear, fiscalPeriod };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "ACCOUNT_BOOK_CARRY_FORWARD", params);

			// Hooks registered under this key receive ownerId and the year and period concatenated
			// as strings. For example, year 5 period 3 gives "53", and year 5 period 12 gives
			// "512".
			WedgeManager.run(AccountBookCarryWaiter.class.getName()
					+ ".carryForward", new Object[] {
					ownerId, fiscalYear.toString().concat(fiscalPeriod.toString())});

			return true;
		} catch (Exception exception) {
			// Validation refusals, SQL errors and nested bill failures all end here.
			ExceptionFormat.format(exception, msg);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Reopens the previous period. It is found through getPreviousPeriod, its rows are deleted
	 * from the five snapshot tables, and it becomes CUR_FSCL_YEAR/CUR_FSCL_PERD again with status
	 * N. Only ACCOUNT_BOOK_UNCARRY permission and status N are required; none of the stock or shop
	 * checks run here.
	 */
	public boolean carryBackward(VariantHolder<String> msg) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "ACCOUNT_BOOK_UNCARRY",
							Global.UNKNOWN_ID, msg)) {
				throw new Exception(msg.value);
			}

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// No-op update to lock the account book profile row
			statement
					.prepare("UPDATE AB_PF SET AB_STATUS = AB_STATUS  WHERE UNIT_ID = :UNIT_ID");
			statement.setBigDecimal("UNIT_ID", ownerId);
			if (statement.executeUpdate() == 0) {
				throw new Exception(
						messageBundle.getString("MSG_UNKNOWN_AB_PF"));
			}

			statement
					.prepare("SELECT A.AB_STATUS FROM AB_PF A WHERE A.UNIT_ID = :UNIT_ID");
			statement.setBigDecimal("UNIT_ID", ownerId);

			ResultSet resultSet = statement.executeQuery();

			// The lock update matched this UNIT_ID, so a row exists.
			resultSet.next();

			String abStatus = resultSet.getString("AB_STATUS");

			AccountBookReadmeHome accountBookReadmeHome = WaiterFactory
					.getWaiter(AccountBookReadmeHome.class);

			VariantHolder fiscalYearHolder = new VariantHolder();
			VariantHolder fiscalPeriodHolder = new VariantHolder();

			BigDecimal previousFiscalYear = Global.UNKNOWN_ID;
			BigDecimal previousFiscalPeriod = Global.UNKNOWN_ID;

			// Unlike carryFoward, the previous period is always looked up. If it cannot be found,
			// msg carries the reason and nothing has been deleted yet.
			if (!accountBookReadmeHome.getPreviousPeriod(fiscalYearHolder,
					fiscalPeriodHolder, msg)) {
				throw new Exception(msg.value);
			}

			BigDecimal fiscalYear = (BigDecimal) fiscalYearHolder.value;
			BigDecimal fiscalPeriod = (BigDecimal) fiscalPeriodHolder.value;

			// The status is tested before any delete, so a refused call leaves the snapshots in
			// place.
			if (!abStatus.equals("N")) {
				throw new Exception(messageBundle
						.getString("MSG_AB_STATUS_MUST_BE_NORMAL"));
			}

			// Each delete is limited to this owner and the reopened period; snapshots of earlier
			// periods stay.
			statement
					.prepare("DELETE FROM WAREH_FSCL_H WHERE UNIT_ID = :UNIT_ID AND FSCL_YEAR = :FSCL_YEAR AND FSCL_PERD = :FSCL_PERD");
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("FSCL_YEAR", fiscalYear);
			statement.setBigDecimal("FSCL_PERD", fiscalPeriod);
			statement.executeUpdate();

			statement
					.prepare("DELETE FROM GEN_LEDG_H WHERE UNIT_ID = :UNIT_ID AND FSCL_YEAR = :FSCL_YEAR AND FSCL_PERD = :FSCL_PERD");
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("FSCL_YEAR", fiscalYear);
			statement.setBigDecimal("FSCL_PERD", fiscalPeriod);
			statement.executeUpdate();

			statement
					.prepare("DELETE FROM SUB_LEDG_H WHERE UNIT_ID = :UNIT_ID AND FSCL_YEAR = :FSCL_YEAR AND FSCL_PERD = :FSCL_PERD");
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("FSCL_YEAR", fiscalYear);
			statement.setBigDecimal("FSCL_PERD", fiscalPeriod);
			statement.executeUpdate();

			statement
					.prepare("DELETE FROM STK_LEDG_H WHERE UNIT_ID = :UNIT_ID AND FSCL_YEAR = :FSCL_YEAR AND FSCL_PERD = :FSCL_PERD");
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("FSCL_YEAR", fiscalYear);
			statement.setBigDecimal("FSCL_PERD", fiscalPeriod);
			statement.executeUpdate();

			statement
					.prepare("DELETE FROM STK_COST_H WHERE UNIT_ID = :UNIT_ID AND FSCL_YEAR = :FSCL_YEAR AND FSCL_PERD = :FSCL_PERD");
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("FSCL_YEAR", fiscalYear);
			statement.setBigDecimal("FSCL_PERD", fiscalPeriod);
			statement.executeUpdate();

			// Making the reopened period current again means the next carryFoward rebuilds exactly
			// the rows deleted above.
			statement
					.prepare("UPDATE AB_PF SET AB_STATUS = :AB_STATUS, CUR_FSCL_YEAR = :CUR_FSCL_YEAR, CUR_FSCL_PERD = :CUR_FSCL_PERD WHERE UNIT_ID = :UNIT_ID");
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("CUR_FSCL_YEAR", fiscalYear);
			statement.setBigDecimal("CUR_FSCL_PERD", fiscalPeriod);
			statement.setString("AB_STATUS", "N");
			statement.executeUpdate();

			statement.close();

			Object[] params = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), fiscalYear, fiscalPeriod };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "ACCOUNT_BOOK_CARRY_BACKWARD", params);

			// These hooks receive only ownerId, not the reopened period.
			WedgeManager.run(AccountBookCarryWaiter.class.getName()
					+ ".carryBackward", new Object[] { ownerId });

			return true;
		} catch (Exception exception) {
			ExceptionFormat.format(exception, msg);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Carries the book of unitId rather than the session owner. unitId must equal OWNER_ID or be a
	 * subordinate of it, and it must be a BigDecimal, since any other type fails the cast and
	 * returns false. Permission is checked against UNKNOWN_ID for the caller's own unit and
	 * against unitId otherwise.
	 */
	public boolean unitCarryForward(Object unitId, VariantHolder<String> msg) {
		try {
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			if ((((BigDecimal) unitId).compareTo(ownerId) != 0)
					&& (!WaiterFactory
							.getWaiter(SysUnitHierarchyHome.class)
							.isSubordinate(null, ownerId, (BigDecimal) unitId))) {
				throw new Exception(
						messageBundle
								.getString("MSG_SYS_UNIT_EXCEED_SCOPE_LIMIT"));
			}

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null, "ACCOUNT_BOOK_CARRY",
					(((BigDecimal) unitId).compareTo(ownerId) == 0) ? Global.UNKNOWN_ID
							: (BigDecimal) unitId, msg)) {
				throw new Exception(msg.value);
			}

			// Records whether a passkey was already held, so the finally block revokes only one
			// granted here.
			boolean hasPasskey = sysUserPaHome.hasPasskey();

			try {
				sysUserPaHome.grantPasskey();

				// Swapped so the nested carryFoward reads unitId as its owner, including in its
				// own validate call.
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", (BigDecimal) unitId);

				// The nested call has already filled msg and flagged rollback on failure;
				// rethrowing sends the same text through this method's catch.
				if (!WaiterFactory
						.getWaiter(AccountBookCarryHome.class).carryFoward(msg)) {
					throw new Exception(msg.value);
				}
			}

			finally {
				// Runs even when the nested call fails, so a passkey the caller already had is
				// never removed.
				if (!hasPasskey) {
					sysUserPaHome.revokePasskey();
				}

				// The original owner is restored whatever happens, so the session does not stay
				// pointed at unitId.
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", ownerId);
			}

			return true;
		} catch (Exception exception) {
			ExceptionFormat.format(exception, msg);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * The same wrapper around carryBackward, using ACCOUNT_BOOK_UNCARRY and the
	 * MSG_SHOP_EXCEED_SCOPE_LIMIT text when unitId is outside the caller's scope.
	 */
	public boolean unitCarryBackward(Object unitId, VariantHolder<String> msg) {
		try {
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			if ((((BigDecimal) unitId).compareTo(ownerId) != 0)
					&& (!WaiterFactory
							.getWaiter(SysUnitHierarchyHome.class)
							.isSubordinate(null, ownerId, (BigDecimal) unitId))) {
				throw new Exception(
						messageBundle
								.getString("MSG_SHOP_EXCEED_SCOPE_LIMIT"));
			}

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null, "ACCOUNT_BOOK_UNCARRY",
					(((BigDecimal) unitId).compareTo(ownerId) == 0) ? Global.UNKNOWN_ID
							: (BigDecimal) unitId, msg)) {
				throw new Exception(msg.value);
			}

			// As in unitCarryForward, only a passkey granted here is revoked afterwards.
			boolean hasPasskey = sysUserPaHome.hasPasskey();

			try {
				sysUserPaHome.grantPasskey();

				// OWNER_ID is swapped so carryBackward deletes unitId's snapshots.
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", (BigDecimal) unitId);

				if (!WaiterFactory
						.getWaiter(AccountBookCarryHome.class).carryBackward(msg)) {
					throw new Exception(msg.value);
				}
			}

			finally {
				if (!hasPasskey) {
					sysUserPaHome.revokePasskey();
				}

				// The caller's OWNER_ID comes back even when the nested uncarry fails.
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", ownerId);
			}

			return true;
		} catch (Exception exception) {
			ExceptionFormat.format(exception, msg);

			TxUnit.setRollback();

			return false;
		}
	}
}
