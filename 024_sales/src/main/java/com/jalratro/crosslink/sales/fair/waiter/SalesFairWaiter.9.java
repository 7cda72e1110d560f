package com.jalratro.crosslink.sales.fair.waiter;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.purchase.config.homeintf.PuiTypeHome;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * Generates purchase intents for a fair from its IBI documents. Every step runs inside the current
 * TxUnit transaction and reports failure through errorHolder instead of throwing.
 */
public class SalesFairWaiter implements SalesFairHome {
	private static final String waveQuery = "SELECT "
			+ "A.TFR_NUM, A.WAVE_NUM, A.WAVE_PGP_NUM, "
			+ "A.SW_NUM, A.FROM_DATE, A.TO_DATE "
			+ "FROM (TFR_WAVE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";

	/**
	 * Builds one purchase intent from the effective IBI documents of a fair that have BXI
	 * disabled, with one priced detail line per product. Returns true without building anything
	 * when no such IBI exists. On any failure it marks the transaction for rollback, puts the
	 * message in errorHolder and returns false.
	 */
	private boolean generateFromIbi(BigDecimal vendorId, BigDecimal unitId,
			BigDecimal warehouseId, BigDecimal taxRate, boolean notFoundAsZero,
			String tfrNum, VariantHolder<String> errorHolder) {
		try {
			BigDecimal ownerUnitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			VariantHolder variantHolder = new VariantHolder();
			TransientRecordSet[] masterRecordSets = new TransientRecordSet[] {
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };
			variantHolder.value = masterRecordSets;

			if (!((PurchaseIntentHome) WaiterFactory
					.getWaiter(PurchaseIntentHome.class)).getStructure(
					variantHolder, errorHolder))
				throw new Exception(errorHolder.value);

			RecordSet psiRecordSet = ((RecordSet[]) variantHolder.value)[0];
			RecordSet psiDtlRecordSet = ((RecordSet[]) variantHolder.value)[1];
			NamedStatement statement;

			statement = new NamedStatement(TxUnit.getConnection());
			statement
					.prepare("SELECT "
							+ "A.UNIT_ID, A.IBI_NUM, A.IBI_TYPE "
							+ "FROM IBI A "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.TFR_NUM = :TFR_NUM AND "
							+ "A.EFFECTIVE = :EFFECTIVE AND A.BXI_ENABLED = :BXI_ENABLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("TFR_NUM", tfrNum);
			statement.setString("EFFECTIVE", "T");
			statement.setString("BXI_ENABLED", "F");

			RecordSet ibiRecordSet = new RecordSet();

			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					ibiRecordSet);

			// Placeholders for the IBI numbers in the IN clause; the leading '' keeps the list non-empty
			String ibiNums = "'',";

			int ibiCount = ibiRecordSet.recordCount();

			for (int i = 0; i < ibiCount; i++) {
				ibiNums = ibiNums + ":IBI_NUM_" + i + ",";
			}

			// Drops the trailing comma, so two IBIs give "'',:IBI_NUM_0,:IBI_NUM_1". The leading
			// '' always leaves at least one item in the IN list.
			if ((ibiNums.trim().length() > 0) && (ibiNums.contains(","))) {
				ibiNums = ibiNums.substring(0, ibiNums.length() - 1);
			}

			// The intent is built and confirmed only when at least one IBI matched. With no IBI
			// the method still returns true.
			if (ibiRecordSet.recordCount() > 0) {
				statement.prepare("SELECT "
						+ "A.PUI_TYPE "
						+ "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "
						+ "WHERE A.UNIT_ID = :UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM AND "
						+ "B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID ");
				statement.setBigDecimal("UNIT_ID", ownerUnitId);
				statement.setString("SRC_DOC_NUM", "*");
				statement.setString("SRC_DOC_TYPE", "SLI");
				statement.setBigDecimal("SRC_DOC_UNIT_ID", unitId);

				ResultSet rs = statement.executeQuery();

				String puiType = "";

				if (rs.next()) {
					puiType = rs.getString("PUI_TYPE");
				}

				rs.close();

				// The PUI type comes from the first match in this order: an earlier PSI sourced
				// from SLI for this unit, then one sourced from IBI, then the first configured PUI
				// type.
				if (puiType.length() == 0) {
					statement.prepare("SELECT "
							+ "A.PUI_TYPE "
							+ "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM AND "
							+ "B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID ");
					statement.setBigDecimal("UNIT_ID", ownerUnitId);
					statement.setString("SRC_DOC_NUM", "*");
					statement.setString("SRC_DOC_TYPE", "IBI");
					statement.setBigDecimal("SRC_DOC_UNIT_ID", unitId);

					ResultSet rs2 = statement.executeQuery();

					if (rs2.next()) {
						puiType = rs2.getString("PUI_TYPE");
					}

					rs2.close();
				}

				PuiTypeHome puiTypeHome = (PuiTypeHome) WaiterFactory
						.getWaiter(PuiTypeHome.class);
				VariantHolder variantHolder2 = new VariantHolder();

				if (puiType.length() == 0) {
					variantHolder2.value = new TransientRecordSet();

					if (!puiTypeHome.list(null, variantHolder2, errorHolder)) {
						throw new Exception(errorHolder.value);
					}

					RecordSet puiTypeRecordSet = (RecordSet) variantHolder2.value;

					// With no PUI type configured the fallback has nothing to pick, so this is
					// raised as a logic error instead of producing an intent without a type.
					if (puiTypeRecordSet.recordCount() == 0) {
						throw new IllogicException(MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_TABLE_CAN_NOT_BE_EMPTY"), DataModel
								.getDefault().getCaption("PUI_TYPE")));
					}

					puiType = puiTypeRecordSet.getRecord(0).getField("PUI_TYPE")
							.getString();
				}

				variantHolder2.value = new TransientRecordSet();

				if (!puiTypeHome.get(puiType, variantHolder2, errorHolder)) {
					throw new Exception(errorHolder.value);
				}

				Record puiTypeRecord = ((RecordSet) variantHolder2.value)
						.getRecord(0);
				Record psiRecord = psiRecordSet.append();
				psiRecord.getField("PUI_TYPE").setString(puiType);
				psiRecord.getField("PSI_TYPE").setString(
						puiTypeRecord.getField("PSI_TYPE").getString());
				psiRecord.getField("RCV_WAREH_ID").setNumber(warehouseId);
				psiRecord.getField("VENDER_ID").setNumber(vendorId);
				psiRecord.getField("PUI_AUTO_GEN").setString(
						puiTypeRecord.getField("PUI_AUTO_GEN").getString());
				psiRecord.getField("PUI_AUTO_CHK").setString(
						puiTypeRecord.getField("PUI_AUTO_CHK").getString());
				psiRecord.getField("SLI_AUTO_GEN").setString(
						puiTypeRecord.getField("SLI_AUTO_GEN").getString());
				psiRecord.getField("SLI_AUTO_CHK").setString(
						puiTypeRecord.getField("SLI_AUTO_CHK").getString());
				psiRecord.getField("TFR_NUM").setString(tfrNum);
				psiRecord.getField("RQD_CTRL").setString(
						puiTypeRecord.getField("RQD_CTRL").getString());
				psiRecord.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
				// The intent header is marked as sourced from IBI with number "*", whichever
				// lookup supplied the PUI type. Later runs for the same unit then find this PSI in
				// the IBI lookup.
				psiRecord.getField("SRC_DOC_TYPE").setString("IBI");
				psiRecord.getField("SRC_DOC_NUM").setString("*");
				psiRecord.getField("BXI_ENABLED").setString("F");
				psiRecord.post();
				statement
						.prepare("SELECT "
								+ "A.PROD_ID, C.PROD_CLS_ID, "
								+ "SUM(A.QTY) AS QTY "
								+ "FROM (IBI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
								+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.IBI_NUM IN ("
								+ ibiNums
								+ ") "
								+ "GROUP BY A.PROD_ID, C.PROD_CLS_ID ");
				statement.setBigDecimal("UNIT_ID", unitId);
				for (int i = 0; i < ibiCount; i++) {
					statement.setString("IBI_NUM_" + i, ibiRecordSet
							.getRecord(i).getField("IBI_NUM").getString());
				}

				RecordSet ibiDetailRecordSet = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						ibiDetailRecordSet);

				Object variantHolder3 = null;
				Object variantHolder4 = null;
				Object variantHolder5 = null;

				PurchasePriceHome purchasePriceHome = (PurchasePriceHome) WaiterFactory
						.getWaiter(PurchasePriceHome.class);
				ProductClassHome productClassHome = (ProductClassHome) WaiterFactory
						.getWaiter(ProductClassHome.class);
				RetailPriceHome retailPriceHome = (RetailPriceHome) WaiterFactory
						.getWaiter(RetailPriceHome.class);
				VariantHolder priceHolder = new VariantHolder();
				priceHolder.value = new PriceValue();
				VariantHolder priceHolder2 = new VariantHolder();
				priceHolder2.value = new PriceValue();
				VariantHolder variantHolder6 = new VariantHolder();
				RecordSet[] productClassRecordSets = new RecordSet[2];
				productClassRecordSets[0] = new RecordSet();
				variantHolder6.value = productClassRecordSets;

				String priceSource = ((SysParameterHome) WaiterFactory
						.getWaiter(SysParameterHome.class))
						.getValue("PSI_PRICE_SOURCE");

				int detailCount = ibiDetailRecordSet.recordCount();

				for (int j = 0; j < detailCount; j++) {
					BigDecimal prodClsId = ibiDetailRecordSet.getRecord(j)
							.getField("PROD_CLS_ID").getNumber();
					PriceValue priceValue;
					// With the "TP" price source the class list price is used as is: discount 1
					// and tax rate 0, so TAX comes out 0 for these lines.
					if (priceSource.equals("TP")) {
						if (!productClassHome.get(prodClsId, variantHolder6,
								errorHolder)) {
							throw new Exception(errorHolder.value);
						}

						Record productClassRecord = ((RecordSet[]) variantHolder6
								.value)[0].getRecord(0);

						priceValue = new PriceValue();
						priceValue.unitPrice = productClassRecord.getField(
								"LST_PRICE").getNumber();
						priceValue.discountRate = BigDecimal.ONE;
						priceValue.finalPrice = productClassRecord.getField(
								"LST_PRICE").getNumber();
						priceValue.taxRate = BigDecimal.ZERO;
					} else {
						if (!purchasePriceHome.get(ownerUnitId, vendorId, "FT",
								null, prodClsId, priceHolder, errorHolder)) {
							// When notFoundAsZero is set, a missing purchase price gives a
							// zero-priced line at the caller's taxRate instead of failing the
							// whole intent.
							if (notFoundAsZero) {
								((PriceValue) priceHolder.value).prodClsId = prodClsId;
								((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
								((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
								((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
								((PriceValue) priceHolder.value).taxRate = taxRate;
							} else {
								throw new Exception(errorHolder.value);
							}
						}

						priceValue = (PriceValue) priceHolder.value;
					}

					PriceValue priceValue2 = null;

					// The retail price is looked up per warehouse, or under Global.GLOBAL_ID when
					// no warehouse is given. If no price is found, MK_UNIT_PRICE and MKV are left
					// unset.
					if (retailPriceHome
							.get(ownerUnitId,
									(warehouseId == null ? Global.GLOBAL_ID
											: warehouseId), "PB", prodClsId,
									priceHolder2, errorHolder)) {
						priceValue2 = (PriceValue) priceHolder2.value;
					}

					Record psiDetailRecord = psiDtlRecordSet.append();
					psiDetailRecord.getField("PROD_ID").setNumber(
							ibiDetailRecordSet.getRecord(j).getField("PROD_ID")
									.getNumber());
					psiDetailRecord.getField("UNIT_PRICE").setNumber(
							priceValue.unitPrice);
					psiDetailRecord.getField("DISC_RATE").setNumber(
							priceValue.discountRate);
					psiDetailRecord.getField("FNL_PRICE").setNumber(
							priceValue.finalPrice);
					psiDetailRecord.getField("TAX_RATE").setNumber(
							priceValue.taxRate);
					psiDetailRecord.getField("QTY").setNumber(
							ibiDetailRecordSet.getRecord(j).getField("QTY")
									.getNumber());
					psiDetailRecord.getField("VAL").setNumber(
							ibiDetailRecordSet.getRecord(j).getField("QTY")
									.getNumber().multiply(priceValue.finalPrice));
					// The final price includes tax, so the tax part is VAL * rate / (1 + rate),
					// rounded half up to 2 places. For example, qty 2 at 117 with rate 0.17 gives
					// 234 * 0.17 / 1.17 = 34.00.
					psiDetailRecord
							.getField("TAX")
							.setNumber(
									ibiDetailRecordSet
											.getRecord(j)
											.getField("QTY")
											.getNumber()
											.multiply(priceValue.finalPrice)
											.multiply(priceValue.taxRate)
											.divide(priceValue.taxRate.add(BigDecimal.ONE), 2, 4));

					if (priceValue2 != null) {
						psiDetailRecord
								.getField("MK_UNIT_PRICE")
								.setNumber(
										priceValue2.finalPrice);
						// Market value is retail final price * qty, rounded half up to 2 places.
						// For example, 59.90 * 3 = 179.70.
						psiDetailRecord.getField("MKV")
								.setNumber(
										priceValue2.finalPrice
												.multiply(
														ibiDetailRecordSet
																.getRecord(j)
																.getField("QTY")
																.getNumber())
												.setScale(2, 4));
					}

					psiDetailRecord.post();
				}

				// The intent is confirmed only after the header and every detail line have been
				// posted into the record sets held by variantHolder.
				if (!confirmFairTransaction(vendorId, unitId, variantHolder,
						errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			statement.close();

			return true;
		} catch (Exception e) {
			// Marks the whole transaction for rollback, so rows written by earlier calls in the
			// same transaction are undone as well.
			TxUnit.setRollback();
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * Builds one purchase intent from the effective IBI documents of a fair that have BXI enabled.
	 * Box lines are copied as they are, and the priced product lines are derived from them by
	 * fillPricedProductLines. The empty-input and failure behaviour is the same as
	 * generateFromIbi.
	 */
	private boolean generateFromBxi(BigDecimal vendorId, BigDecimal unitId,
			BigDecimal warehouseId, BigDecimal taxRate, boolean notFoundAsZero,
			String tfrNum, VariantHolder<String> errorHolder) {
		try {
			BigDecimal ownerUnitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			VariantHolder variantHolder = new VariantHolder();
			TransientRecordSet[] masterRecordSets = new TransientRecordSet[] {
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };
			variantHolder.value = masterRecordSets;

			if (!((PurchaseIntentHome) WaiterFactory
					.getWaiter(PurchaseIntentHome.class)).getStructure(
					variantHolder, errorHolder))
				throw new Exception(errorHolder.value);

			RecordSet psiRecordSet = ((RecordSet[]) variantHolder.value)[0];
			RecordSet psiDetailRecordSet = ((RecordSet[]) variantHolder.value)[1];
			// The third record set holds the box lines. Only this variant fills it.
			RecordSet psiBxiRecordSet = ((RecordSet[]) variantHolder.value)[2];
			NamedStatement statement;

			statement = new NamedStatement(TxUnit.getConnection());
			statement
					.prepare("SELECT "
							+ "A.UNIT_ID, A.IBI_NUM, A.IBI_TYPE "
							+ "FROM IBI A "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.TFR_NUM = :TFR_NUM AND "
							+ "A.EFFECTIVE = :EFFECTIVE AND A.BXI_ENABLED = :BXI_ENABLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("TFR_NUM", tfrNum);
			statement.setString("EFFECTIVE", "T");
			statement.setString("BXI_ENABLED", "T");

			RecordSet ibiRecordSet = new RecordSet();

			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					ibiRecordSet);

			// Placeholders for the IBI numbers in the IN clause; the leading '' keeps the list non-empty
			String ibiNums = "'',";

			int ibiCount = ibiRecordSet.recordCount();

			for (int i = 0; i < ibiCount; i++) {
				ibiNums = ibiNums + ":IBI_NUM_" + i + ",";
			}

			// Drops the trailing comma after the last placeholder. The leading '' always keeps at
			// least one item in the IN list.
			if ((ibiNums.trim().length() > 0) && (ibiNums.contains(","))) {
				ibiNums = ibiNums.substring(0, ibiNums.length() - 1);
			}

			if (ibiRecordSet.recordCount() > 0) {
				statement.prepare("SELECT "
						+ "A.PUI_TYPE "
						+ "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "
						+ "WHERE A.UNIT_ID = :UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM AND "
						+ "B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID ");
				statement.setBigDecimal("UNIT_ID", ownerUnitId);
				statement.setString("SRC_DOC_NUM", "*");
				statement.setString("SRC_DOC_TYPE", "SLI");
				statement.setBigDecimal("SRC_DOC_UNIT_ID", unitId);

				ResultSet rs = statement.executeQuery();

				String puiType = "";

				if (rs.next()) {
					puiType = rs.getString("PUI_TYPE");
				}

				rs.close();

				// The PUI type is looked up in this order: an SLI-sourced PSI, then an IBI-sourced
				// PSI, then the first configured type.
				if (puiType.length() == 0) {
					statement.prepare("SELECT "
							+ "A.PUI_TYPE "
							+ "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM AND "
							+ "B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID ");
					statement.setBigDecimal("UNIT_ID", ownerUnitId);
					statement.setString("SRC_DOC_NUM", "*");
					statement.setString("SRC_DOC_TYPE", "IBI");
					statement.setBigDecimal("SRC_DOC_UNIT_ID", unitId);

					ResultSet rs2 = statement.executeQuery();

					if (rs2.next()) {
						puiType = rs2.getString("PUI_TYPE");
					}

					rs2.close();
				}

				PuiTypeHome puiTypeHome = (PuiTypeHome) WaiterFactory
						.getWaiter(PuiTypeHome.class);
				VariantHolder variantHolder2 = new VariantHolder();

				if (puiType.length() == 0) {
					variantHolder2.value = new TransientRecordSet();

					if (!puiTypeHome.list(null, variantHolder2, errorHolder)) {
						throw new Exception(errorHolder.value);
					}

					RecordSet puiTypeRecordSet = (RecordSet) variantHolder2.value;

					if (puiTypeRecordSet.recordCount() == 0) {
						throw new IllogicException(MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_TABLE_CAN_NOT_BE_EMPTY"), DataModel
								.getDefault().getCaption("PUI_TYPE")));
					}

					puiType = puiTypeRecordSet.getRecord(0).getField("PUI_TYPE")
							.getString();
				}

				variantHolder2.value = new TransientRecordSet();

				if (!puiTypeHome.get(puiType, variantHolder2, errorHolder)) {
					throw new Exception(errorHolder.value);
				}

				Record puiTypeRecord = ((RecordSet) variantHolder2.value)
						.getRecord(0);
				Record psiRecord = psiRecordSet.append();
				psiRecord.getField("PUI_TYPE").setString(puiType);
				psiRecord.getField("PSI_TYPE").setString(
						puiTypeRecord.getField("PSI_TYPE").getString());
				psiRecord.getField("RCV_WAREH_ID").setNumber(warehouseId);
				psiRecord.getField("VENDER_ID").setNumber(vendorId);
				psiRecord.getField("PUI_AUTO_GEN").setString(
						puiTypeRecord.getField("PUI_AUTO_GEN").getString());
				psiRecord.getField("PUI_AUTO_CHK").setString(
						puiTypeRecord.getField("PUI_AUTO_CHK").getString());
				psiRecord.getField("SLI_AUTO_GEN").setString(
						puiTypeRecord.getField("SLI_AUTO_GEN").getString());
				psiRecord.getField("SLI_AUTO_CHK").setString(
						puiTypeRecord.getField("SLI_AUTO_CHK").getString());
				psiRecord.getField("TFR_NUM").setString(tfrNum);
				psiRecord.getField("RQD_CTRL").setString(
						puiTypeRecord.getField("RQD_CTRL").getString());
				psiRecord.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
				psiRecord.getField("SRC_DOC_TYPE").setString("IBI");
				psiRecord.getField("SRC_DOC_NUM").setString("*");
				// Marks the header as BXI-enabled, which sets it apart from intents built from
				// IBIs with BXI disabled.
				psiRecord.getField("BXI_ENABLED").setString("T");
				psiRecord.post();
				// Box counts are summed across all selected IBIs for each distinct class, colour,
				// edition, EGN_STR, SAT_ID and unit quantity. Lines that differ only in unit
				// quantity stay separate.
				statement
						.prepare("SELECT "
								+ "A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
								+ "A.SAT_ID, A.UNIT_QTY, SUM(A.BOX) AS BOX "
								+ "FROM (IBI_BXI A INNER JOIN IBI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBI_NUM = B.IBI_NUM)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.IBI_NUM IN ("
								+ ibiNums
								+ ") "
								+ "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID , A.UNIT_QTY");
				statement.setBigDecimal("UNIT_ID", unitId);
				for (int i = 0; i < ibiCount; i++) {
					statement.setString("IBI_NUM_" + i, ibiRecordSet
							.getRecord(i).getField("IBI_NUM").getString());
				}

				RecordSet ibiDetailRecordSet = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						ibiDetailRecordSet);

				int detailCount = ibiDetailRecordSet.recordCount();

				for (int j = 0; j < detailCount; j++) {
					Record psiBxiRecord = psiBxiRecordSet.append();
					psiBxiRecord.getField("PROD_CLS_ID").setNumber(
							ibiDetailRecordSet.getRecord(j)
									.getField("PROD_CLS_ID").getNumber());
					psiBxiRecord.getField("COLOR_ID").setNumber(
							ibiDetailRecordSet.getRecord(j)
									.getField("COLOR_ID").getNumber());
					psiBxiRecord.getField("EDITION").setString(
							ibiDetailRecordSet.getRecord(j)
									.getField("EDITION").getString());
					psiBxiRecord.getField("EGN_STR").setString(
							ibiDetailRecordSet.getRecord(j)
									.getField("EGN_STR").getString());
					psiBxiRecord.getField("SAT_ID").setNumber(
							ibiDetailRecordSet.getRecord(j).getField("SAT_ID")
									.getNumber());
					psiBxiRecord.getField("UNIT_QTY").setNumber(
							ibiDetailRecordSet.getRecord(j)
									.getField("UNIT_QTY").getNumber());
					psiBxiRecord.getField("BOX").setNumber(
							ibiDetailRecordSet.getRecord(j).getField("BOX")
									.getNumber());
					psiBxiRecord.post();
				}

				// Product lines are priced from the aggregated box rows, not from IBI_DTL. Their
				// order relative to the box copy does not matter, but both must be complete before
				// confirmation.
				if (!fillPricedProductLines(ibiDetailRecordSet,
						psiDetailRecordSet, vendorId, warehouseId, taxRate,
						notFoundAsZero, errorHolder)) {
					throw new Exception(errorHolder.value);
				}

				if (!confirmFairTransaction(vendorId, unitId, variantHolder,
						errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			statement.close();

			return true;
		} catch (Exception e) {
			TxUnit.setRollback();
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

}
