package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
	private static final String STB_UID_QUERY = "SELECT A.PROD_UID, "
			+ "A.PROD_ID, A.QTY FROM STB_UID A";

	/**
	 * Computes the reward for one goods delivery note as its total qualifying value times
	 * rewardRatio, capped at rewardLimit. The reward is written to each detail line and to the
	 * header, TAX is recomputed on the non-reward share, TTL_TAX is re-aggregated, and any
	 * rounding drift is absorbed. Returns the header reward, or zero.
	 */
	private BigDecimal calculateReward(BigDecimal unitId, String stbNum,
			BigDecimal rewardRatio, BigDecimal rewardLimit) throws Exception {
		try {
			String where = "";

			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);

			String categoryRange = sysParameterHome
					.getValue("REWARD_PRODUCT_CATEGORY_RANGE");

			if (categoryRange != null && categoryRange.length() > 0) {
				where += "C.PROD_CAT_ID IN (";

				// Entries are separated by ';' and each one is quoted into the IN list as given.
				// An empty entry produces ''.
				String[] categories = categoryRange.split(String.valueOf(';'));

				for (int i = 0; i < categories.length; i++) {
					where += (i > 0 ? "," : "") + "'" + categories[i] + "'";
				}

				where += ")";
			}

			String dateRange = sysParameterHome
					.getValue("REWARD_PRODUCT_SALES_DATE_RANGE");

			if (dateRange != null && dateRange.length() > 0) {
				where += (where.length() > 0 ? " AND (" : "(");

				String[] ranges = dateRange.split(String.valueOf(';'));

				for (int i = 0; i < ranges.length; i++) {
					// Each date range must be written as "from,to". An entry without a comma
					// throws ArrayIndexOutOfBoundsException.
					String fromDate = ranges[i].split(",")[0];
					String toDate = ranges[i].split(",")[1];

					where += (i > 0 ? " OR " : "")
							+ "C.SALES_DATE BETWEEN $STRTODATE$('" + fromDate
							+ "') AND $STRTODATE$('" + toDate + "')";
				}

				where += ")";
			}

			NamedStatement namedStatement = new NamedStatement(
					TxUnit.getConnection());

			BigDecimal ttlVal = BigDecimal.ZERO;

			// When either filter is configured, the total is summed only over the matching detail
			// lines. Otherwise the header's stored TTL_VAL is used as is.
			if ((categoryRange != null && categoryRange.length() != 0)
					|| (dateRange != null && dateRange.length() != 0)) {
				namedStatement
						.prepare("SELECT SUM(A.VAL) AS TTL_VAL FROM ((STB_DTL A "
								+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
								+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM"
								+ (where.length() > 0 ? " AND " + where : ""));

				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setString("STB_NUM", stbNum);

				ResultSet resultSet = namedStatement.executeQuery();

				if (resultSet.next()) {
					ttlVal = resultSet.getBigDecimal("TTL_VAL");
					ttlVal = ttlVal == null ? BigDecimal.ZERO : ttlVal;
				}

				resultSet.close();
			} else {
				namedStatement
						.prepare("SELECT TTL_VAL FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");

				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setString("STB_NUM", stbNum);

				ResultSet resultSet = namedStatement.executeQuery();

				if (resultSet.next()) {
					ttlVal = resultSet.getBigDecimal("TTL_VAL");
					ttlVal = ttlVal == null ? BigDecimal.ZERO : ttlVal;
				}

				resultSet.close();
			}

			// With no positive qualifying value there is nothing to reward. The method returns
			// early and leaves the STB_DTL and STB rows unchanged.
			if (ttlVal.compareTo(BigDecimal.ZERO) <= 0) {
				return BigDecimal.ZERO;
			}

			BigDecimal ttlRwd = ttlVal.multiply(rewardRatio).setScale(2,
					BigDecimal.ROUND_HALF_UP);

			// A negative limit is treated as zero, so the reward is capped to nothing rather than
			// turning negative.
			if (rewardLimit.compareTo(BigDecimal.ZERO) < 0) {
				rewardLimit = BigDecimal.ZERO;
			}

			// When the cap applies, the ratio is recomputed from the capped total so the per-line
			// update spreads exactly the cap. For example, VAL 10000, ratio 0.05 and limit 300
			// give 500.00, which is capped to 300.00 with ratio 0.0300.
			if (ttlRwd.compareTo(rewardLimit) > 0) {
				ttlRwd = rewardLimit;

				rewardRatio = ttlRwd.divide(ttlVal, 4,
						BigDecimal.ROUND_HALF_UP);
			}

			// Calculate the reward for each detail of the goods delivery note.
			namedStatement
					.prepare("UPDATE STB_DTL SET "
							+ "RWD = $ROUND$(VAL * "
							+ rewardRatio
							+ ","
							+ 2
							+ "), "
							+ "TAX = $ROUND$((VAL * (1 - "
							+ rewardRatio
							+ ")) * TAX_RATE / (1 + TAX_RATE),"
							+ 2
							+ ") "
							+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM"
							+ (where.length() > 0 ? " AND EXISTS"
									+ "(SELECT 1 FROM PRODUCT B "
									+ "INNER JOIN PROD_CLS C "
									+ "ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
									+ "WHERE B.PROD_ID = STB_DTL.PROD_ID AND "
									+ where + ")" : ""));

			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("STB_NUM", stbNum);

			namedStatement.executeUpdate();

			namedStatement
					.prepare("UPDATE STB SET TTL_RWD = :TTL_RWD "
							+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");

			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("STB_NUM", stbNum);

			namedStatement.setBigDecimal("TTL_RWD", ttlRwd);

			namedStatement.executeUpdate();

			// Aggregate the tax value of each detail of the goods delivery note
			// to its principal table.
			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();

			resolveHelper.table = "STB_DTL";

			HashMap foreignKeyValues = new HashMap();

			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("STB_NUM", stbNum);

			resolveHelper.foreignKeyValues = foreignKeyValues;

			// This step must run after the TAX update, since TTL_TAX on STB is rebuilt from the
			// new per-line TAX values.
			resolveHelper.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
					0, "TAX", "TTL_TAX"), },
					"STB");

			// Check whether the total reward value is matched.
			BigDecimal ttlRwd2 = ttlRwd;

			namedStatement
					.prepare("SELECT SUM(RWD) AS TTL_RWD "
							+ "FROM STB_DTL "
							+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");

			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("STB_NUM", stbNum);

			ResultSet resultSet = namedStatement.executeQuery();

			if (resultSet.next()) {
				ttlRwd2 = resultSet.getBigDecimal("TTL_RWD");
			}

			resultSet.close();

			// When the per-line RWD values, each rounded to 2 places, do not add up to the header
			// total, the whole difference is taken off a single line. For example, a 300.00 cap
			// spread over three lines at 100.00 each stays exact, but rounding can leave the sum
			// 0.01 off. If SUM(RWD) is null because no line matched, ttlRwd2 becomes null and
			// compareTo throws.
			if (ttlRwd2.compareTo(ttlRwd) != 0) {
				BigDecimal prodId = null;

				// The correction goes to the highest-valued qualifying line, so the largest line
				// absorbs the rounding drift. The same filter is reused so only lines that
				// actually received a reward are candidates.
				namedStatement.prepare("SELECT A.PROD_ID, A.VAL FROM ((STB_DTL A "
						+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
						+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
						+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
						+ (where.length() > 0 ? " AND " + where : "")
						+ " ORDER BY A.VAL DESC");

				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setString("STB_NUM", stbNum);

				ResultSet resultSet2 = namedStatement.executeQuery();

				if (resultSet2.next()) {
					prodId = resultSet2.getBigDecimal("PROD_ID");
				}

				resultSet2.close();

				if (prodId != null) {
					namedStatement
							.prepare("UPDATE STB_DTL SET "
									+ "RWD = RWD - :RWD "
									+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM "
									+ "AND PROD_ID = :PROD_ID");

					namedStatement.setBigDecimal("UNIT_ID", unitId);
					namedStatement.setString("STB_NUM", stbNum);
					namedStatement.setBigDecimal("PROD_ID", prodId);

					namedStatement.setBigDecimal("RWD", ttlRwd2.subtract(ttlRwd));

					namedStatement.executeUpdate();
				}
			}

			namedStatement.close();

			return ttlRwd;
		} catch (Exception e) {
			throw new Exception(ExceptionFormat.format(e));
		}
	}

	/**
	 * Removes the reward from one note. RWD and TTL_RWD are set to NULL, TAX is recomputed on the
	 * full VAL, and TTL_TAX is re-aggregated.
	 */
	private void clearReward(BigDecimal unitId, String stbNum) throws Exception {
		try {
			NamedStatement namedStatement = new NamedStatement(
					TxUnit.getConnection());

			// Clear the reward of each detail of the goods delivery note.
			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();

			resolveHelper.table = "STB_DTL";

			HashMap foreignKeyValues = new HashMap();

			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("STB_NUM", stbNum);

			resolveHelper.foreignKeyValues = foreignKeyValues;

			// The tax share inside a tax-inclusive value is VAL*r/(1+r). For example, VAL 113 at
			// rate 0.13 gives TAX 13.00.
			namedStatement
					.prepare("UPDATE STB_DTL SET RWD = NULL, TAX = $ROUND$((VAL * TAX_RATE / (1 + TAX_RATE)),2) "
							+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");

			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("STB_NUM", stbNum);

			namedStatement.executeUpdate();

			namedStatement
					.prepare("UPDATE STB SET TTL_RWD = NULL "
							+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");

			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("STB_NUM", stbNum);

			namedStatement.executeUpdate();

			// Aggregate the tax value of each detail of the goods delivery note
			// to its principal table.
			resolveHelper.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
					0, "TAX", "TTL_TAX"), },
					"STB");

			namedStatement.close();
		} catch (Exception e) {
			throw new Exception(ExceptionFormat.format(e));
		}
	}

	/**
	 * Rebuilds the box-content quantities from the delivery lines. Counters are zeroed first, then
	 * each line's BOX count is added to the matching master rows and per-product detail rows of
	 * the same note. Rows with no matching key are skipped.
	 */
	private void distributeBoxContents(RecordSet stbDetails,
			RecordSet boxContentMaster, RecordSet boxContentDetails)
			throws Exception {
		NamedStatement namedStatement = new NamedStatement(
				TxUnit.getConnection());

		namedStatement
				.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, "
						+ "TTL_QTY AS UNIT_QTY FROM BOX WHERE BOX_CODE = :BOX_CODE "
						+ "AND BXI_ENABLED = :BXI_ENABLED");

		namedStatement.setString("BXI_ENABLED", "T");

		NamedStatement namedStatement2 = new NamedStatement(
				TxUnit.getConnection());

		namedStatement2
				.prepare("SELECT PROD_ID, QTY FROM BOX_DTL WHERE BOX_CODE = :BOX_CODE");

		// Zeroing must come before accumulation, otherwise earlier totals would be double-counted.
		if (boxContentMaster != null) {
			/*
			 * Clear all the value fields of the box content master dataset for
			 * the EGN packages.
			 */
			for (int m = 0; m < boxContentMaster.recordCount(); m++) {
				boxContentMaster.getRecord(m).getField("BOX")
						.setNumber(BigDecimal.ZERO);
			}
		}

		/*
		 * Clear all the value fields of the box content detail dataset for the
		 * detailed items.
		 */
		for (int d = 0; d < boxContentDetails.recordCount(); d++) {
			boxContentDetails.getRecord(d).getField("QTY")
					.setNumber(BigDecimal.ZERO);
		}

		Object egnUnitQty = null;

		for (int i = 0; i < stbDetails.recordCount(); i++) {
			String stbNum = stbDetails.getRecord(i).getField("STB_NUM")
					.getString();
			String boxCode = stbDetails.getRecord(i).getField("BOX_CODE")
					.getString();
			BigDecimal boxQty = stbDetails.getRecord(i).getField("BOX")
					.getNumber();

			// A box's EGN definition can match several master rows, and each of them receives the
			// full box count.
			if (boxContentMaster != null) {
				// Aggregate the EGN packages.
				namedStatement.setString("BOX_CODE", boxCode);

				ResultSet boxResultSet = namedStatement.executeQuery();

				while (boxResultSet.next()) {
					BigDecimal prodClsId = boxResultSet
							.getBigDecimal("PROD_CLS_ID");
					BigDecimal colorId = boxResultSet.getBigDecimal("COLOR_ID");
					String edition = boxResultSet.getString("EDITION");
					String egnStr = boxResultSet.getString("EGN_STR");

					int l = boxContentMaster.locate(0, new String[] {
							"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR",
							"STB_NUM" }, new Object[] { prodClsId, colorId,
							edition, egnStr, stbNum }, 0);

					if (l >= 0) {
						boxContentMaster
								.getRecord(l)
								.getField("BOX")
								.setNumber(
										(boxContentMaster.getRecord(l)
														.getField("BOX")
														.getNumber()).add(
														boxQty));
					}
				}

				boxResultSet.close();
			}

			if (boxContentDetails != null) {
				namedStatement2.setString("BOX_CODE", boxCode);

				ResultSet resultSet = namedStatement2.executeQuery();

				while (resultSet.next()) {
					BigDecimal prodId = resultSet.getBigDecimal("PROD_ID");
					BigDecimal qty = resultSet.getBigDecimal("QTY");

					/*
					 * Aggregate the quantity of each different type of product.
					 */
					int k = boxContentDetails.locate(0, new String[] {
							"PROD_ID", "STB_NUM" }, new Object[] { prodId,
							stbNum }, 0);

					if (k >= 0) {
						boxContentDetails
								.getRecord(k)
								.getField("QTY")
								.setNumber(
										(boxContentDetails.getRecord(k)
												.getField("QTY").getNumber())
												.add(qty.multiply(boxQty)));
					}
				}

				resultSet.close();
			}
		}

		namedStatement.close();
		namedStatement2.close();
	}

	/**
	 * Expands each delivery line's box count into per-product quantities through the EGN table and
	 * adds them into egnItems, keyed by product and note.
	 */
	private void distributeEgnQuantities(RecordSet stbDetails,
			RecordSet egnItems) throws Exception {
		NamedStatement namedStatement = new NamedStatement(
				TxUnit.getConnection());

		namedStatement
				.prepare("SELECT A.PROD_ID, B.QTY * :BOX AS QTY "
						+ "FROM (PRODUCT A "
						+ "LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) "
						+ "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID "
						+ "AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR "
						+ "ORDER BY A.PROD_ID");

		/*
		 * Clear all the value fields of the EGN items dataset for the detailed
		 * items.
		 */
		for (int d = 0; d < egnItems.recordCount(); d++) {
			egnItems.getRecord(d).getField("QTY").setNumber(BigDecimal.ZERO);
		}

		for (int i = 0; i < stbDetails.recordCount(); i++) {
			namedStatement.setBigDecimal("PROD_CLS_ID", stbDetails
					.getRecord(i).getField("PROD_CLS_ID").getNumber());
			namedStatement.setBigDecimal("COLOR_ID", stbDetails.getRecord(i)
					.getField("COLOR_ID").getNumber());
			namedStatement.setString("EDITION", stbDetails.getRecord(i)
					.getField("EDITION").getString());
			namedStatement.setString("EGN_STR", stbDetails.getRecord(i)
					.getField("EGN_STR").getString());
			namedStatement.setBigDecimal("BOX", stbDetails.getRecord(i)
					.getField("BOX").getNumber());

			ResultSet resultSet = namedStatement.executeQuery();

			while (resultSet.next()) {
				BigDecimal prodId = resultSet.getBigDecimal("PROD_ID");
				String stbNum = stbDetails.getRecord(i).getField("STB_NUM")
						.getString();
				BigDecimal qty = resultSet.getBigDecimal("QTY");

				/*
				 * Aggregate the quantity of each different type of product.
				 */
				int k = egnItems.locate(0,
						new String[] { "PROD_ID", "STB_NUM" }, new Object[] {
								prodId, stbNum }, 0);

				if (k >= 0) {
					egnItems.getRecord(k)
							.getField("QTY")
							.setNumber(
									(egnItems.getRecord(k).getField("QTY")
											.getNumber()).add(qty));
				}
			}

			resultSet.close();
		}

		namedStatement.close();
	}
}
