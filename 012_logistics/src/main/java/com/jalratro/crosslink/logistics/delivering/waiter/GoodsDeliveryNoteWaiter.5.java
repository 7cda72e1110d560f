package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle(GoodsDeliveryNoteWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Copies the detail record sets (index 1 and up) into new delta record
	 * sets, optionally keeping only the given product classes and negating the
	 * quantity and value fields.
	 */
	private void buildDeltaSets(RecordSet[] rsets, DeltaRecordSet[] drsets,
			HashSet<BigDecimal> prodClsIds, boolean deltaNeg) {
		Record rec = null;
		String[] negFields = new String[] { "EXPD_QTY", "QTY", "VAL", "TAX",
				"MKV", "COST", "BOX", "EXPD_BOX" };
		// Index 0 is the header and is skipped; callers fill drsets[0] themselves. drsets must be
		// at least as long as rsets.
		for (int i = 1; i < rsets.length; i++) {
			drsets[i] = new DeltaRecordSet(rsets[i].getFormat());
			for (int j = 0; j < rsets[i].recordCount(); j++) {
				// The record is cloned so that negating fields does not change the source record
				// set.
				rec = (Record) ((Record) rsets[i].getRecord(j)).clone();
				if (prodClsIds == null
						|| prodClsIds.contains(rec.getField("PROD_CLS_ID")
								.getNumber())) {
					if (deltaNeg) {
						for (int k = 0; k < negFields.length; k++) {
							// Fields that are absent from the format or are null are left as they
							// are.
							if (rec.getField(negFields[k]) != null
									&& !rec.getField(negFields[k]).isNull()) {
								rec.getField(negFields[k]).setNumber(
										rec.getField(negFields[k]).getNumber()
												.negate());
							}
						}
					}
					// A record excluded by prodClsIds is not appended at all; it is not zeroed.
					drsets[i].append(j, 1, rec, null);
				}
			}
		}
	}

	private void createReceiptFromNote(BigDecimal deliUnitId,
			String deliStbNum, BigDecimal deliWarehId, boolean deltaNeg)
			throws Exception {
		SysUserPaHome userPa = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
		// The passkey state is recorded before granting, so the finally block revokes it only when
		// this call granted it and leaves a caller's passkey in place.
		boolean hasPasskey = userPa.hasPasskey();

		try {
			userPa.grantPasskey();

			GoodsReceiptNoteHome receipt = (GoodsReceiptNoteHome) WaiterFactory
					.getWaiter(GoodsReceiptNoteHome.class);

			GoodsDeliveryNoteHome delivering = (GoodsDeliveryNoteHome) WaiterFactory
					.getWaiter(GoodsDeliveryNoteHome.class);

			VariantHolder errcodeHolder = new VariantHolder();
			Object[] key = new Object[2];
			VariantHolder dataHolder = new VariantHolder();
			RecordSet[] drset = null;

			key[0] = deliUnitId;
			key[1] = deliStbNum;
			dataHolder.value = new RecordSet[] { new RecordSet(),
					new RecordSet() };
			// Only two record sets are requested, the header and one detail, so the receipt is
			// built from detail set 1 only.
			if (!delivering.get(key, dataHolder, errcodeHolder)) {
				throw new Exception((String) errcodeHolder.value);
			}
			drset = (RecordSet[]) dataHolder.value;

			RecordFormat recForm = null;
			RecordSet[] struct = null;
			dataHolder = new VariantHolder();
			struct = new RecordSet[5];
			struct[0] = new RecordSet();
			dataHolder.value = struct;
			if (!receipt.getStructure(dataHolder, errcodeHolder)) {
				throw new Exception((String) errcodeHolder.value);
			} else {
				struct = (RecordSet[]) dataHolder.value;
				recForm = struct[0].getFormat();
			}

			// These fields are set explicitly below from the delivery side, so they are kept out
			// of the copy.
			HashMap exclude = new HashMap();
			exclude.put("DELIV_UNIT_ID", null);
			exclude.put("DELIV_WAREH_ID", null);
			exclude.put("TRAN_UNIT_ID", null);

			Record rec = null;

			RecordSet newRset = new RecordSet(recForm);
			rec = newRset.append();
			rec.copyFrom(drset[0].getRecord(0), exclude);

			// The receipt goes into the warehouse given as deliWarehId. The note's own warehouse
			// becomes DELIV_WAREH_ID, and LGC_WAREH_ID is cleared rather than copied.
			rec.getField("WAREH_ID").setNumber(deliWarehId);
			rec.getField("LGC_WAREH_ID").clear();
			rec.getField("DELIV_UNIT_ID").setNumber(deliUnitId);
			rec.getField("DELIV_WAREH_ID").setNumber(
					drset[0].getRecord(0).getField("WAREH_ID").getNumber());
			rec.getField("TRAN_UNIT_ID").clear();
			rec.getField("RCV_MODE").setString("TRAN");

			rec.getField("BRDG_MODE").setString("D");
			rec.getField("SRC_DOC_TYPE").setString("GDN");
			rec.getField("SRC_DOC_UNIT_ID").setNumber(deliUnitId);
			rec.getField("SRC_DOC_NUM").setString(deliStbNum);

			// All box, acceptance, putaway and UID steps are switched off, so that the add,
			// confirm and receive calls below can complete in one pass.
			rec.getField("BXI_ENABLED").setString("F");
			rec.getField("BOX_REQD").setString("F");
			rec.getField("BOX_SCHD").setString("F");
			rec.getField("ACPT_REQD").setString("F");
			rec.getField("PA_REQD").setString("F");
			rec.getField("BST_ADOPTED").setString("F");
			rec.getField("AST_ADOPTED").setString("F");
			rec.getField("UID_ADOPTED").setString("F");
			rec.getField("LOC_ADOPTED").setString("F");
			rec.getField("ACPT_UID_REQD").setString("F");
			rec.getField("PA_UID_REQD").setString("F");
			rec.getField("BOX_UID_REQD").setString("F");

			rec.post();

			DeltaRecordSet[] drset2 = new DeltaRecordSet[2];

			drset2[0] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(newRset, drset2[0]);

			// When deltaNeg is true, the receipt quantities and values are negated to match a
			// reversing delivery.
			buildDeltaSets(drset, drset2, null, deltaNeg);
			VariantHolder pk2 = new VariantHolder();

			// Add, confirm and receive the new receipt note in one go
			if (!receipt.add(null, drset2, pk2, null, errcodeHolder)
					|| !receipt.confirm(pk2.value, null, errcodeHolder)
					|| !receipt.receive(pk2.value, null, errcodeHolder)) {
				throw new Exception((String) errcodeHolder.value);
			}
		} finally {
			// Revoking unconditionally would strip a passkey the caller already held.
			if (!hasPasskey) {
				userPa.revokePasskey();
			}
		}
	}

	private String[] reverseAndCopyNote(BigDecimal unitId, String stbNum,
			boolean isRev) throws Exception {
		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
		SysUserPaHome userPa = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
		boolean hasPasskey = userPa.hasPasskey();
		String newStbNumOne, newStbNumTwo;

		try {
			userPa.grantPasskey();

			GoodsDeliveryNoteHome delivering = (GoodsDeliveryNoteHome) WaiterFactory
					.getWaiter(GoodsDeliveryNoteHome.class);

			VariantHolder dataHolder = new VariantHolder();
			VariantHolder errcodeHolder = new VariantHolder();
			RecordSet[] drset = null;

			Object[] key = new Object[] { unitId, stbNum };
			// All five record sets are fetched so that every detail level is copied into both new
			// notes.
			dataHolder.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet(),
					new RecordSet() };
			if (!delivering.get(key, dataHolder, errcodeHolder)) {
				throw new Exception((String) errcodeHolder.value);
			}
			drset = (RecordSet[]) dataHolder.value;

			Record rec = null;
			DeltaRecordSet[] drset2 = null;
			RecordSet newRset = null;

			newRset = new RecordSet(drset[0].getFormat());
			drset2 = new DeltaRecordSet[5];
			rec = newRset.append();
			// The first note is the reversal. It is marked IS_REV, linked through ORG_STB_NUM, and
			// gets negated quantities from buildDeltaSets.
			rec.copyFrom(drset[0].getRecord(0), null);
			rec.getField("IS_REV").setString("T");
			rec.getField("ORG_STB_NUM").setString(stbNum);
			boolean boxSchd = BoolStr.getBoolean(rec.getField("BOX_SCHD")
					.getString())
					|| BoolStr.getBoolean(rec.getField("BOX_REQD").getString());
			// Box scheduling is kept only if the warehouse has BST_ADOPTED. If the warehouse row
			// is missing, the earlier flag stays as it is.
			if (boxSchd) {
				stmt.prepare("SELECT BST_ADOPTED FROM WAREH WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", rec.getField("WAREH_ID")
						.getNumber());
				ResultSet warehRs = stmt.executeQuery();
				if (warehRs.next()) {
					boxSchd = BoolStr.getBoolean(warehRs
							.getString("BST_ADOPTED"));
				}
				warehRs.close();
			}
			rec.getField("BOX_SCHD").setString(BoolStr.getString(boxSchd));
			rec.getField("BOX_REQD").setString("F");
			rec.getField("PICK_REQD").setString("F");
			rec.getField("RCK_REQD").setString("F");
			rec.getField("VEH_REQD").setString("F");
			rec.getField("CNSN_REQD").setString("F");
			rec.post();
			drset2[0] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(newRset, drset2[0]);

			buildDeltaSets(drset, drset2, null, true);

			dataHolder = new VariantHolder();
			if (!delivering.add(null, drset2, dataHolder, null, errcodeHolder)) {
				throw new Exception((String) errcodeHolder.value);
			}
			// The new key comes back as {unitId, stbNum}, and element 1 is the generated number.
			newStbNumOne = (String) ((Object[]) dataHolder.value)[1];

			drset2 = new DeltaRecordSet[5];
			newRset.clear();

			// The second note is an unnegated copy of the original that points back to it.
			rec = newRset.append();
			rec.copyFrom(drset[0].getRecord(0), null);
			rec.getField("IS_REV").setString("F");
			rec.getField("ORG_STB_NUM").setString(stbNum);
			rec.post();
			drset2[0] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(newRset, drset2[0]);

			buildDeltaSets(drset, drset2, null, false);

			// dataHolder is reused here; its value from the first add is replaced by this add's
			// key.
			if (!delivering.add(null, drset2, dataHolder, null, errcodeHolder)) {
				throw new Exception((String) errcodeHolder.value);
			} else {
				newStbNumTwo = (String) ((Object[]) dataHolder.value)[1];

				// Copy STB_DOC
				stmt.prepare("INSERT INTO STB_DOC (UNIT_ID, STB_NUM, SRC_DOC_TYPE, "
						+ "SRC_DOC_UNIT_ID, SRC_DOC_NUM) SELECT "
						+ unitId
						+ " AS UNIT_ID, '"
						+ newStbNumTwo
						+ "' AS STB_NUM, "
						+ "SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM "
						+ "FROM STB_DOC WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("STB_NUM", stbNum);
				stmt.executeUpdate();

				// Copy STB_DOC_DTL
				stmt.prepare("INSERT INTO STB_DOC_DTL (UNIT_ID, "
						+ "STB_NUM, SRC_DOC_TYPE, "
						+ "SRC_DOC_UNIT_ID, SRC_DOC_NUM, PROD_ID, UNIT_PRICE, "
						+ "DISC_RATE, FNL_PRICE, TAX_RATE, EXPD_QTY, QTY, VAL, TAX, PG_QTY, "
						+ "CLT_QTY, RCK_QTY) SELECT "
						+ unitId
						+ " AS UNIT_ID, "
						+ "'"
						+ newStbNumTwo
						+ "' AS STB_NUM, SRC_DOC_TYPE, "
						+ "SRC_DOC_UNIT_ID, SRC_DOC_NUM, PROD_ID, UNIT_PRICE, "
						+ "DISC_RATE, FNL_PRICE, TAX_RATE, EXPD_QTY, QTY, VAL, TAX, PG_QTY, "
						+ "CLT_QTY, RCK_QTY FROM STB_DOC_DTL "
						+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("STB_NUM", stbNum);
				stmt.executeUpdate();

				// Copy STB_DOC_UID

				stmt.prepare("INSERT INTO STB_DOC_UID (UNIT_ID, "
						+ "STB_NUM, SRC_DOC_TYPE, "
						+ "SRC_DOC_UNIT_ID, SRC_DOC_NUM, PROD_UID, PROD_ID, "
						+ "QTY) SELECT "
						+ unitId
						+ " AS UNIT_ID, "
						+ "'"
						+ newStbNumTwo
						+ "' AS STB_NUM, SRC_DOC_TYPE, "
						+ "SRC_DOC_UNIT_ID, SRC_DOC_NUM, PROD_UID, PROD_ID, QTY "
						+ "FROM STB_DOC_UID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("STB_NUM", stbNum);
				stmt.executeUpdate();
			}
		} finally {
			if (!hasPasskey) {
				userPa.revokePasskey();
			}
		}

		// stmt is closed only when no exception occurred.
		stmt.close();
		return new String[] { newStbNumOne, newStbNumTwo };
	}

	private void allocateReward(BigDecimal unitId, String stbNum,
			BigDecimal rwd) throws Exception {
		try {
			String prodCatSql = "";
			SysParameterHome sysParamHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String prodCatRange = sysParamHome
					.getValue("REWARD_PRODUCT_CATEGORY_RANGE");
			// The parameter is a ';'-separated list of category ids, and each id is quoted into an
			// IN list.
			if (prodCatRange != null && prodCatRange.length() > 0) {
				prodCatSql += "C.PROD_CAT_ID IN (";
				String[] prodCats = prodCatRange.split(String.valueOf(';'));
				for (int i = 0; i < prodCats.length; i++) {
					prodCatSql += (i > 0 ? "," : "") + "'" + prodCats[i] + "'";
				}
				prodCatSql += ")";
			}
			String prodSaleDateRange = sysParamHome
					.getValue("REWARD_PRODUCT_SALES_DATE_RANGE");
			// Each ';'-separated entry must be "start,end". An entry without a comma throws
			// ArrayIndexOutOfBoundsException. The ranges are combined with OR and then ANDed with
			// the category filter.
			if (prodSaleDateRange != null && prodSaleDateRange.length() > 0) {
				prodCatSql += (prodCatSql.length() > 0 ? " AND (" : "(");
				String[] prodSaleDates = prodSaleDateRange.split(String
						.valueOf(';'));
				for (int i = 0; i < prodSaleDates.length; i++) {
					String startSaleDate = prodSaleDates[i].split(",")[0];
					String endSaleDate = prodSaleDates[i].split(",")[1];
					prodCatSql += (i > 0 ? " OR " : "")
							+ "C.SALES_DATE BETWEEN $STRTODATE$('"
							+ startSaleDate + "') AND $STRTODATE$('"
							+ endSaleDate + "')";
				}
				prodCatSql += ")";
			}

			BigDecimal ttlVal = BigDecimal.ZERO;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT SUM(A.VAL) AS TTL_VAL FROM "
					+ "((STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
					+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE "
					+ "A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM"
					+ (prodCatSql.length() > 0 ? " AND " + prodCatSql : ""));
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("STB_NUM", stbNum);
			ResultSet stmtRs = stmt.executeQuery();
			if (stmtRs.next()) {
				ttlVal = stmtRs.getBigDecimal("TTL_VAL");
				if (ttlVal == null)
					ttlVal = BigDecimal.ZERO;
			}
			stmtRs.close();

			// This rejects a reward whose sign is opposite to the total, or whose size is larger
			// than it. It does not guard against ttlVal being zero with rwd also zero; in that
			// case the divide below throws ArithmeticException.
			if ((rwd.multiply(ttlVal)).compareTo(BigDecimal.ZERO) < 0
					|| (rwd.abs().compareTo(ttlVal.abs())) > 0)
				throw new Exception(MessageFormat.format(bundle
						.getString("MSG_REWARD_VALUE_EXCEEDS_LIMIT"),
						DataModel.getDefault().getCaption("GDN"),
						stbNum));

			// The ratio is rounded to 4 places, so per-line RWD values can sum to something other
			// than rwd. For example, rwd 100 over ttlVal 300 gives ratio 0.3333, and three lines
			// of 100 each get 33.33, which sums to 99.99. The correction step further down exists
			// to close that gap.
			BigDecimal ratio = rwd.divide(ttlVal, 4, BigDecimal.ROUND_HALF_UP);
			// Tax is recomputed on the value left after the reward, VAL * (1 - ratio), and tax is
			// taken as included in the price. For example, VAL 113, ratio 0.1 and TAX_RATE 0.13
			// give 101.7 * 0.13 / 1.13 = 11.70.
			stmt.prepare("UPDATE STB_DTL SET RWD = $ROUND$(VAL * "
					+ ratio
					+ ","
					+ 2
					+ "), "
					+ "TAX = $ROUND$((VAL * (1 - "
					+ ratio
					+ ")) * TAX_RATE / (1 + TAX_RATE),"
					+ 2
					+ ") "
					+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM"
					+ (prodCatSql.length() > 0 ? " AND EXISTS("
							+ "SELECT 1 FROM PRODUCT B INNER JOIN "
							+ "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
							+ "WHERE B.PROD_ID = STB_DTL.PROD_ID AND "
							+ prodCatSql + ")" : ""));
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("STB_NUM", stbNum);
			stmt.executeUpdate();

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "STB_DTL";
			HashMap keys = new HashMap();
			keys.put("UNIT_ID", unitId);
			keys.put("STB_NUM", stbNum);
			helper.foreignKeyValues = keys;
			// TTL_TAX on the STB header has to be re-aggregated after the line TAX values change.
			// Without this, the header total no longer matches the lines.
			ResolveHelper.Aggregate[] aggregates = { new ResolveHelper.Aggregate(
					0, "TAX", "TTL_TAX") };
			helper.aggregate(aggregates, "STB");

			// Put any rounding difference on the line with the largest value
			BigDecimal ttlRwd = rwd;
			stmt.prepare("SELECT SUM(RWD) AS TTL_RWD FROM STB_DTL WHERE "
					+ "UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("STB_NUM", stbNum);
			ResultSet ttlRwdRs = stmt.executeQuery();
			// SUM returns NULL when no lines matched. In that case ttlRwd becomes null and the
			// compareTo below throws.
			if (ttlRwdRs.next()) {
				ttlRwd = ttlRwdRs.getBigDecimal("TTL_RWD");
			}
			ttlRwdRs.close();
			// The leftover difference is subtracted from the first row in descending VAL order.
			// For example, if the lines total 99.99 against rwd 100, that row gets RWD - (-0.01),
			// so it goes up by 0.01.
			if (ttlRwd.compareTo(rwd) != 0) {
				BigDecimal largest = null;
				// This uses the same category and sales date filter as the total and the update,
				// so the adjustment lands only on a line that actually received a reward.
				stmt.prepare("SELECT A.PROD_ID, A.VAL FROM ((STB_DTL A INNER JOIN "
						+ "PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN "
						+ "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE "
						+ "A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
						+ (prodCatSql.length() > 0 ? " AND " + prodCatSql : "")
						+ " ORDER BY A.VAL DESC");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("STB_NUM", stbNum);
				ResultSet largestRs = stmt.executeQuery();
				if (largestRs.next()) {
					largest = largestRs.getBigDecimal("PROD_ID");
				}
				largestRs.close();
				if (largest != null) {
					stmt.prepare("UPDATE STB_DTL SET RWD = RWD - :RWD "
							+ "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM "
							+ "AND PROD_ID = :PROD_ID");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("STB_NUM", stbNum);
					stmt.setBigDecimal("PROD_ID", largest);
					stmt.setBigDecimal("RWD", ttlRwd.subtract(rwd));
					stmt.executeUpdate();
				}
			}

			stmt.close();
			return;
		} catch (Exception ex) {
			throw new Exception(ExceptionFormat.format(ex));
		}
	}

	private void resetRewardTax(BigDecimal unitId, String stbNum)
			throws Exception {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "STB_DTL";
			HashMap keys = new HashMap();
			keys.put("UNIT_ID", unitId);
			keys.put("STB_NUM", stbNum);
			helper.foreignKeyValues = keys;

			// This clears the reward and restores tax on the full VAL, undoing the tax change made
			// in allocateReward. Header TTL_TAX is re-aggregated afterwards for the same reason as
			// there.
			stmt.prepare("UPDATE STB_DTL SET RWD = NULL, TAX = $ROUND$((VAL "
					+ "* TAX_RATE / (1 + TAX_RATE)),2) WHERE UNIT_ID = :UNIT_ID "
					+ "AND STB_NUM = :STB_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("STB_NUM", stbNum);
			stmt.executeUpdate();

			ResolveHelper.Aggregate[] aggregates = { new ResolveHelper.Aggregate(
					0, "TAX", "TTL_TAX") };
			helper.aggregate(aggregates, "STB");

			stmt.close();
			return;
		} catch (Exception ex) {
			throw new Exception(ExceptionFormat.format(ex));
		}
	}

}
