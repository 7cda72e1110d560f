/*
 * Applies point bookings to a customer: each brand entry adds PNT_PS and takes off PNT_ENC on the
 * customer row and, for a brand, on its CUST_BRAND row, then tests the balance, checks settlement
 * limits along the unit hierarchy and writes a PA_TX row, plus PA_XU_TX rows and pending PST_CTRL
 * totals when another unit settles. Every overload ends in the array form of updateBrandsBalance,
 * which reads the parameters once for the customer owner and calls book per brand on one shared
 * NamedStatement. It then records offline rows and runs the wedges for each new transaction.
 * Balances are updated before they are checked, so a failed check relies on the rollback to undo
 * them.
 */
package com.jalratro.crosslink.customer.point.waiter;

import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Books point movements of a customer, the point mirror of DepositAccountBookerWaiter: the
 * customer's available points (CUST.PNT_AVL, and CUST_BRAND.PNT_AVL of a brand under brand
 * control), one PA_TX row per booking, the cross-unit registration of the customer's unit
 * hierarchy (PA_XU_TX, PST_CTRL pending totals) and PA_OF_TX for offline bookings. The home's
 * parameters are, in order: unit, customer, customer owner, [brand,] fiscal unit (optional),
 * fiscal date, card number, document type, document unit, document number, points earned (PNT_PS),
 * points encashed (PNT_ENC), remarks, message. Every method returns false with the message filled
 * and the transaction marked for rollback on any failure.
 */
public class PointAccountBookerWaiter implements PointAccountBookerHome {

	private static final ResourceBundle messages = ResourceBundle
			.getBundle(PointAccountBookerWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Single-brand form: wraps the brand and its two amounts into one-element arrays.
	 */
	public boolean updateBalance(BigDecimal unitId, BigDecimal custId, BigDecimal custOwnerId, String brandId,
			BigDecimal fsclUnitId, Date date, String cardNum, String docType, BigDecimal docUnitId, String docNum,
			BigDecimal pntPs, BigDecimal pntEnc, String remarks, VariantHolder<String> errMsg) {
		return updateBrandsBalance(unitId, custId, custOwnerId, fsclUnitId, date, cardNum, docType, docUnitId,
				docNum, new String[] { brandId }, new BigDecimal[] { pntPs }, new BigDecimal[] { pntEnc }, remarks,
				errMsg);
	}

	/** Without a fiscal unit: the unit is the fiscal unit. */
	public boolean updateBalance(BigDecimal unitId, BigDecimal custId, BigDecimal custOwnerId, String brandId,
			Date date, String cardNum, String docType, BigDecimal docUnitId, String docNum, BigDecimal pntPs,
			BigDecimal pntEnc, String remarks, VariantHolder<String> errMsg) {
		return updateBalance(unitId, custId, custOwnerId, brandId, null, date, cardNum, docType, docUnitId, docNum,
				pntPs, pntEnc, remarks, errMsg);
	}

	/** Without a fiscal unit: the unit is the fiscal unit. */
	public boolean updateBrandsBalance(BigDecimal unitId, BigDecimal custId, BigDecimal custOwnerId, Date date,
			String cardNum, String docType, BigDecimal docUnitId, String docNum, String[] brandIds,
			BigDecimal[] pntPs, BigDecimal[] pntEnc, String remarks, VariantHolder<String> errMsg) {
		return updateBrandsBalance(unitId, custId, custOwnerId, null, date, cardNum, docType, docUnitId, docNum,
				brandIds, pntPs, pntEnc, remarks, errMsg);
	}

	/**
	 * Books the points of each brand (index-aligned arrays; pntPs or pntEnc may be null = all zero;
	 * a null brand books on the customer only). An offline booking (env OFFLINE_TRANSACTION) gets
	 * one reference number for all its rows, published as env OFFLINE_REFERENCE_NUMBER.
	 */
	public boolean updateBrandsBalance(BigDecimal unitId, BigDecimal custId, BigDecimal custOwnerId,
			BigDecimal fsclUnitId, Date date, String cardNum, String docType, BigDecimal docUnitId, String docNum,
			String[] brandIds, BigDecimal[] pntPs, BigDecimal[] pntEnc, String remarks, VariantHolder<String> errMsg) {
		try {
			// The fiscal unit defaults to the booking unit; precheck validates the fiscal date
			// against it, and under intra-unit settlement it is also the settling unit.
			if (fsclUnitId == null)
				fsclUnitId = unitId;
			// One statement on the transaction's connection serves every query and update of this
			// call; book and checkLimits prepare it anew before each statement and close each
			// result set before moving on.
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			HashMap<String, Object> env = new HashMap<String, Object>();
			// Parameters are resolved in the customer owner's environment, so the owner's settings
			// apply whichever unit books.
			env.put("OWNER_ID", custOwnerId);
			HashMap cfg = WaiterFactory.getWaiter(SysParameterHome.class).getKeysMapByEnv(
					new String[] { "NEGATIVE_POINT_ALLOWED", "POINT_XU_INSTANT_REGISTER",
							"INTRA_UNIT_POINT_SETTLE_ENABLED", "CUSTOMER_RATING_POINT_SOURCE" }, env);
			boolean intra = BoolStr.getBoolean((String) cfg.get("INTRA_UNIT_POINT_SETTLE_ENABLED"));
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			// A missing env value means an online booking.
			Boolean offline = (Boolean) WaiterFactory.getEnv("OFFLINE_TRANSACTION");
			SysRefNumberHome srnh = WaiterFactory.getWaiter(SysRefNumberHome.class);
			// The offline reference is the session's USER_CODE followed by the unit's next
			// PA_OF_TX_REF_NUM; example: user code AB and number 17 give AB17.
			String refNum = offline != null && offline.booleanValue()
					? WaiterFactory.getSession().getContext().getTopic("USER_CODE") + ""
							+ srnh.fetch("PA_OF_TX_REF_NUM", unitId, 1)
					: null;
			ArrayList<BigDecimal> txIds = new ArrayList<BigDecimal>();
			// brandIds must not be null, and pntPs and pntEnc, when given, must be at least as
			// long as it.
			for (int i = 0; i < brandIds.length; i++) {
				// Missing amounts book as zero, so a pure earning or a pure encashment can pass
				// one array as null.
				BigDecimal ps = pntPs == null || pntPs[i] == null ? BigDecimal.ZERO : pntPs[i];
				BigDecimal enc = pntEnc == null || pntEnc[i] == null ? BigDecimal.ZERO : pntEnc[i];
				// An empty brand id is the same as null: the booking touches the customer row
				// only.
				String brandId = brandIds[i] == null || brandIds[i].length() == 0 ? null : brandIds[i];
				txIds.add(book(st, cfg, intra, now, srnh, unitId, custId, custOwnerId, brandId, fsclUnitId, date,
						cardNum, docType, docUnitId, docNum, ps, enc, remarks));
			}
			// Every PA_TX row of this call is recorded under the same reference, with CANCELLED
			// and CHECKED starting as F.
			if (refNum != null) {
				st.prepare("INSERT INTO PA_OF_TX (UNIT_ID, PA_TX_ID, REF_NUM, CANCELLED, CHECKED)"
						+ " VALUES (:UNIT_ID, :PA_TX_ID, :REF_NUM, 'F', 'F')");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("REF_NUM", refNum);
				for (BigDecimal txId : txIds) {
					st.setBigDecimal("PA_TX_ID", txId);
					st.executeUpdate();
				}
				WaiterFactory.registerEnv("OFFLINE_REFERENCE_NUMBER", refNum);
			}
			st.close();
			// Wedges run only after every booking has succeeded, once per transaction id with the
			// booking unit; an exception from one lands in the catch and rolls the whole call
			// back.
			for (BigDecimal txId : txIds)
				WedgeManager.run(PointAccountBookerWaiter.class.getName() + ".updateBalance",
						new Object[] { unitId, txId });
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/** One booking: balances, limits, PA_TX and the hierarchy registration; returns PA_TX_ID. */
	private BigDecimal book(NamedStatement st, HashMap cfg, boolean intra, Date now, SysRefNumberHome srnh,
			BigDecimal unitId, BigDecimal custId, BigDecimal custOwnerId, String brandId, BigDecimal fsclUnitId,
			Date date, String cardNum, String docType, BigDecimal docUnitId, String docNum, BigDecimal ps,
			BigDecimal enc, String remarks) throws Exception {
		// With CUSTOMER_RATING_POINT_SOURCE set to PNT_ADD_UP, earned points also raise
		// RATING_PNT.
		boolean rating = "PNT_ADD_UP".equalsIgnoreCase((String) cfg.get("CUSTOMER_RATING_POINT_SOURCE"));
		// A null column counts as zero. Example: PNT_AVL 100 with PNT_PS 20 and PNT_ENC 50 becomes
		// 70, while PNT_ADD_UP grows by 20 only, since encashment never lowers it.
		String set = " SET PNT_AVL = $IIF$(PNT_AVL IS NULL, 0, PNT_AVL) + :PNT_PS - :PNT_ENC,"
				+ " PNT_ADD_UP = $IIF$(PNT_ADD_UP IS NULL, 0, PNT_ADD_UP) + :PNT_PS"
				+ (rating ? ", RATING_PNT = $IIF$(RATING_PNT IS NULL, 0, RATING_PNT) + :PNT_PS" : "");
		// The update locks the customer row and proves the customer is active, unless the caller
		// (the point purge) set the env PA_BOOKER.SKIP_CUST_STATUS_CHECKING to T.
		boolean anyStatus = "T".equals(WaiterFactory.getEnv("PA_BOOKER.SKIP_CUST_STATUS_CHECKING"));
		st.prepare("UPDATE CUST" + set + " WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID"
				+ (anyStatus ? "" : " AND CUST_STATUS = 'A'"));
		st.setBigDecimal("PNT_PS", ps);
		st.setBigDecimal("PNT_ENC", enc);
		st.setBigDecimal("CUST_ID", custId);
		st.setBigDecimal("OWNER_ID", custOwnerId);
		// Zero rows means no such customer, or an inactive one when the status is checked; both
		// give the same message.
		if (st.executeUpdate() == 0)
			throw new IllogicException(messages.getString("MSG_INVALID_CUST_STATUS"));
		// A brand balance is kept in addition to the customer total, not instead of it.
		if (brandId != null) {
			st.prepare("UPDATE CUST_BRAND" + set + " WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID"
					+ " AND BRAND_ID = :BRAND_ID");
			st.setString("BRAND_ID", brandId);
			if (st.executeUpdate() == 0) {
				st.prepare("INSERT INTO CUST_BRAND (CUST_ID, OWNER_ID, BRAND_ID, CST_ADD_UP, PNT_ADD_UP, PNT_AVL,"
						+ " RATING_PNT) VALUES (:CUST_ID, :OWNER_ID, :BRAND_ID, 0, :PNT_PS, :PNT_AVL, :RATING_PNT)");
				// Example: a first brand booking of 30 earned and 10 encashed starts PNT_AVL at
				// 20, PNT_ADD_UP at 30 and RATING_PNT at 30 or 0 by the rating setting, with
				// CST_ADD_UP at 0.
				st.setBigDecimal("PNT_AVL", ps.subtract(enc));
				st.setBigDecimal("RATING_PNT", rating ? ps : BigDecimal.ZERO);
				st.executeUpdate();
			}
		}
		// Balances are read after the update, so the test below and the PA_TX row see the new
		// values; with a null brand the left join yields a null brand balance, which is not used.
		st.prepare("SELECT A.UNIT_HIER_ID, A.PNT_AVL, B.PNT_AVL AS BRAND_PNT_AVL FROM CUST A LEFT OUTER JOIN"
				+ " CUST_BRAND B ON (A.CUST_ID = B.CUST_ID AND A.OWNER_ID = B.OWNER_ID AND B.BRAND_ID = :BRAND_ID)"
				+ " WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID");
		st.setString("BRAND_ID", brandId);
		ResultSet rs = st.executeQuery();
		// The row is there because the customer update above matched it.
		rs.next();
		String hierId = rs.getString("UNIT_HIER_ID");
		// balance is the one being booked, the brand's or the customer's, while custBalance is
		// always the customer total.
		BigDecimal balance = rs.getBigDecimal(brandId == null ? "PNT_AVL" : "BRAND_PNT_AVL");
		BigDecimal custBalance = rs.getBigDecimal("PNT_AVL");
		// Example for the test below: balance 10 with ps 0 and enc 30 becomes -20 and is refused
		// unless NEGATIVE_POINT_ALLOWED; a booking with ps at least enc is never refused there,
		// even on a negative balance.
		rs.close();
		// A booking that lowers the points may not leave them negative unless allowed.
		if (ps.compareTo(enc) < 0 && !BoolStr.getBoolean((String) cfg.get("NEGATIVE_POINT_ALLOWED"))
				&& (balance.signum() < 0 || custBalance.signum() < 0))
			throw new IllogicException(messages.getString("MSG_DEFICIENT_POINT"));
		// A null chain means the owner settles and no cross-unit rows are written.
		ArrayList<BigDecimal> chain = checkLimits(st, hierId, custOwnerId, unitId, fsclUnitId, date, ps, enc, intra);
		// The PA_TX id is numbered per booking unit.
		BigDecimal txId = (BigDecimal) srnh.fetch("PA_TX_ID", unitId, 1);
		st.prepare("INSERT INTO PA_TX (UNIT_ID, PA_TX_ID, FSCL_DATE, TX_TIME, TX_DATE, CUST_ID, CUST_OWNER_ID,"
				+ " BRAND_ID, CARD_NUM, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, PNT_PS, PNT_ENC, PNT_AVL, REMARKS) VALUES"
				+ " (:UNIT_ID, :PA_TX_ID, :FSCL_DATE, :TX_TIME, :TX_DATE, :CUST_ID, :CUST_OWNER_ID, :BRAND_ID,"
				+ " :CARD_NUM, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :PNT_PS, :PNT_ENC, :PNT_AVL, :REMARKS)");
		st.setBigDecimal("UNIT_ID", unitId);
		st.setBigDecimal("PA_TX_ID", txId);
		// FSCL_DATE is the caller's fiscal date, while TX_TIME and TX_DATE come from the system
		// time read once per call, TX_DATE with its time part removed.
		st.setDate("FSCL_DATE", new java.sql.Date(date.getTime()));
		st.setTimestamp("TX_TIME", new java.sql.Timestamp(now.getTime()));
		st.setDate("TX_DATE", new java.sql.Date(DateUtilities.getDateSection(now).getTime()));
		st.setBigDecimal("CUST_ID", custId);
		st.setBigDecimal("CUST_OWNER_ID", custOwnerId);
		st.setString("BRAND_ID", brandId);
		st.setString("CARD_NUM", cardNum);
		st.setString("DOC_TYPE", docType);
		st.setBigDecimal("DOC_UNIT_ID", docUnitId);
		st.setString("DOC_NUM", docNum);
		st.setBigDecimal("PNT_PS", ps);
		st.setBigDecimal("PNT_ENC", enc);
		// PNT_AVL records the balance after this booking, the brand's when a brand is given.
		st.setBigDecimal("PNT_AVL", balance);
		st.setString("REMARKS", remarks);
		st.executeUpdate();
		// Cross-unit registration: every unit from below the owner down to the settling unit.
		if (chain != null) {
			// Instant registration marks each PA_XU_TX row registered and adds the amounts to that
			// settling unit's pending totals at once; otherwise the rows start unregistered and
			// PST_CTRL is left as it is.
			boolean instant = BoolStr.getBoolean((String) cfg.get("POINT_XU_INSTANT_REGISTER"));
			for (BigDecimal stlUnitId : chain) {
				st.prepare("INSERT INTO PA_XU_TX (UNIT_HIER_ID, OWNER_ID, STL_UNIT_ID, UNIT_ID, PA_TX_ID, REGISTERING,"
						+ " REGISTERED) VALUES (:UNIT_HIER_ID, :OWNER_ID, :STL_UNIT_ID, :UNIT_ID, :PA_TX_ID, 'F', :REGISTERED)");
				st.setString("UNIT_HIER_ID", hierId);
				st.setBigDecimal("OWNER_ID", custOwnerId);
				st.setBigDecimal("STL_UNIT_ID", stlUnitId);
				st.setBigDecimal("UNIT_ID", unitId);
				st.setBigDecimal("PA_TX_ID", txId);
				st.setString("REGISTERED", BoolStr.getString(instant));
				st.executeUpdate();
				if (!instant)
					continue;
				st.prepare("UPDATE PST_CTRL SET PG_PNT_PS = $IIF$(PG_PNT_PS IS NULL, 0, PG_PNT_PS) + :PNT_PS,"
						+ " PG_PNT_ENC = $IIF$(PG_PNT_ENC IS NULL, 0, PG_PNT_ENC) + :PNT_ENC"
						+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				st.setBigDecimal("PNT_PS", ps);
				st.setBigDecimal("PNT_ENC", enc);
				st.setString("UNIT_HIER_ID", hierId);
				st.setBigDecimal("UNIT_ID", stlUnitId);
				if (st.executeUpdate() == 0) {
					// A new control row settles from the day before the booking date.
					st.prepare("INSERT INTO PST_CTRL (UNIT_HIER_ID, UNIT_ID, PS_ENABLED, ENC_ENABLED, LAST_STL_DATE,"
							+ " PG_PNT_PS, PG_PNT_ENC) VALUES (:UNIT_HIER_ID, :UNIT_ID, 'T', 'T', :LAST_STL_DATE, :PNT_PS, :PNT_ENC)");
					// Example: a booking dated the 15th creates a row settled up to the 14th, so
					// later checks refuse dates before the 14th for that unit.
					st.setDate("LAST_STL_DATE", new java.sql.Date(DateUtilities.skip(date, "1D", false).getTime()));
					st.executeUpdate();
				}
			}
		}
		return txId;
	}

	/**
	 * Checks the fiscal date and that the settling unit (the fiscal unit under intra-unit
	 * settlement, else the unit) is the customer's owner or lies below it in the customer's unit
	 * hierarchy, then the settlement controls (PST_CTRL) of the unit and of every unit between it
	 * and the owner. Returns the units to register the booking for (null: the owner settles).
	 */
	private ArrayList<BigDecimal> checkLimits(NamedStatement st, String hierId, BigDecimal ownerId, BigDecimal unitId,
			BigDecimal fsclUnitId, Date date, BigDecimal ps, BigDecimal enc, boolean intra) throws Exception {
		VariantHolder<String> msg = new VariantHolder<String>();
		// The fiscal date is validated for the fiscal unit through the account book, whichever
		// unit settles.
		if (!WaiterFactory.getWaiter(AccountBookHome.class).precheck(fsclUnitId, date,
				new VariantHolder(), msg))
			throw new Exception(msg.value);
		BigDecimal settleUnitId = intra ? fsclUnitId : unitId;
		// A customer outside any hierarchy can only be booked by its owner, and under intra-unit
		// settlement only with the owner as fiscal unit too.
		if (hierId == null || hierId.length() == 0) {
			if (unitId.compareTo(ownerId) == 0 && settleUnitId.compareTo(ownerId) == 0)
				return null;
			throw new IllogicException(messages.getString("MSG_POINT_TRANSACTION_EXCEEDS_RANGE"));
		}
		// The owner settling its own points needs no limit check, even when another unit books
		// under intra-unit settlement.
		if (settleUnitId.compareTo(ownerId) == 0)
			return null;
		String ownerHier = hierarchy(st, hierId, ownerId);
		String settleHier = hierarchy(st, hierId, settleUnitId);
		// The settling unit's HIERARCHY must be strictly longer than the owner's and start with
		// it, or the booking is out of range; a unit missing from the hierarchy gets null and is
		// refused as well.
		if (ownerHier == null || settleHier == null || settleHier.length() <= ownerHier.length()
				|| !settleHier.startsWith(ownerHier))
			throw new IllogicException(messages.getString("MSG_POINT_TRANSACTION_EXCEEDS_RANGE"));
		ArrayList<BigDecimal> chain = new ArrayList<BigDecimal>();
		// Example: owner 1 with HIERARCHY "9|" and settling unit 5 with "9|1|3|" leave "1|3|"; 1
		// is the owner and is skipped, so the chain becomes 3 and then 5.
		for (String unit : settleHier.substring(ownerHier.length()).split("\\|"))
			if (unit.length() > 0 && new BigDecimal(unit).compareTo(ownerId) != 0)
				chain.add(new BigDecimal(unit));
		// HIERARCHY holds the units above a unit: the settling unit itself ends the chain.
		chain.add(settleUnitId);
		// Under intra-unit settlement the booking unit may lie off the chain; it is then checked
		// first but not registered.
		ArrayList<BigDecimal> checked = new ArrayList<BigDecimal>(chain);
		if (!checked.contains(unitId))
			checked.add(0, unitId);
		// net is positive when more is encashed than earned, and pending takes the same sign:
		// PG_PNT_ENC minus PG_PNT_PS.
		BigDecimal net = enc.subtract(ps);
		for (BigDecimal dstUnitId : checked) {
			st.prepare("SELECT LAST_STL_DATE, PS_ENABLED, ENC_ENABLED, MAX_BAL, MIN_BAL, PG_PNT_PS, PG_PNT_ENC"
					+ " FROM PST_CTRL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
			st.setString("UNIT_HIER_ID", hierId);
			st.setBigDecimal("UNIT_ID", dstUnitId);
			ResultSet rs = st.executeQuery();
			if (!rs.next()) {
				// A unit without a control row has no limits.
				rs.close();
				continue;
			}
			Date lastStlDate = rs.getDate("LAST_STL_DATE");
			boolean psEnabled = BoolStr.getBoolean(rs.getString("PS_ENABLED"));
			boolean encEnabled = BoolStr.getBoolean(rs.getString("ENC_ENABLED"));
			BigDecimal maxBal = rs.getBigDecimal("MAX_BAL");
			BigDecimal minBal = rs.getBigDecimal("MIN_BAL");
			BigDecimal pending = nz(rs.getBigDecimal("PG_PNT_ENC")).subtract(nz(rs.getBigDecimal("PG_PNT_PS")));
			rs.close();
			// A booking dated before a unit's last settled date is refused; that date itself is
			// allowed.
			if (lastStlDate != null && lastStlDate.compareTo(date) > 0)
				throw new IllogicException(MessageFormat.format(
						messages.getString("MSG_POINT_TRANSACTION_IS_NOT_ALLOWED_BEFORE_LAST_SETTLED_DATE"),
						new SimpleDateFormat("yyyy-MM-dd").format(lastStlDate)));
			if (!psEnabled && ps.signum() != 0)
				throw new IllogicException(messages.getString("MSG_POINT_PRESENT_IS_FORBIDDEN"));
			if (!encEnabled && enc.signum() != 0)
				throw new IllogicException(messages.getString("MSG_POINT_ENCASH_IS_FORBIDDEN"));
			// Only net-encashing bookings meet MAX_BAL. Example: net 80 with pending 50 and
			// MAX_BAL 100 gives 130 and is refused with an excess of 30.
			if (maxBal != null && net.signum() > 0 && net.add(pending).compareTo(maxBal) > 0)
				throw new IllogicException(MessageFormat.format(
						messages.getString("MSG_POINT_TRANSACTION_EXCEEDS_SETTLEMENT_MAX_BALANCE_LIMIT"),
						unitCode(dstUnitId), net.add(pending).subtract(maxBal)));
			// Only net-earning bookings meet MIN_BAL. Example: net -80 with pending -50 and
			// MIN_BAL -100 gives -130 and is refused with a shortfall of 30.
			if (minBal != null && net.signum() < 0 && net.add(pending).compareTo(minBal) < 0)
				throw new IllogicException(MessageFormat.format(
						messages.getString("MSG_POINT_TRANSACTION_EXCEEDS_SETTLEMENT_MIN_BALANCE_LIMIT"),
						unitCode(dstUnitId), minBal.subtract(net.add(pending))));
		}
		return chain;
	}

	/**
	 * Returns the unit's HIERARCHY in that hierarchy, or null when the unit has no row in it.
	 */
	private static String hierarchy(NamedStatement st, String hierId, BigDecimal unitId) throws Exception {
		st.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
		st.setString("UNIT_HIER_ID", hierId);
		st.setBigDecimal("UNIT_ID", unitId);
		ResultSet rs = st.executeQuery();
		String hierarchy = rs.next() ? rs.getString("HIERARCHY") : null;
		rs.close();
		return hierarchy;
	}

	/**
	 * Unit code for the limit messages.
	 */
	private static String unitCode(BigDecimal unitId) throws Exception {
		return WaiterFactory.getWaiter(SysUnitHome.class).getCode(unitId);
	}

	/**
	 * Unset pending totals count as zero.
	 */
	private static BigDecimal nz(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
