package com.jalratro.crosslink.sales.fair.waiter;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class SalesFairWaiter implements SalesFairHome {

	private static final String waveQuery = "SELECT A.TFR_NUM, A.WAVE_NUM, A.WAVE_PGP_NUM, A.SW_NUM, A.FROM_DATE, A.TO_DATE "
			+ "FROM (TFR_WAVE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";


	/**
	 * 由产品集合填充出价产品行
	 *
	 * @param globalProductSet 商品组合
	 * @param productLineSet 被填充的产品行
	 * @param ptpId 对方伙伴ID
	 * @param allowMissingPrice 取不到采购价时以零价填充而不报错
	 */
	private boolean fillPricedProductLines(RecordSet globalProductSet,
			RecordSet productLineSet, BigDecimal ptpId, BigDecimal pbOwnerId,
			BigDecimal sw, boolean allowMissingPrice,
			VariantHolder<String> messageHolder) {

		try {

			// One RecordSet is reused for every EGN row, and one prepared statement is re-bound
			// and run again for each row.
			RecordSet productSet = new RecordSet();
			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());
			// 此查询只搜出款号,颜色,版本对应的全部尺码及产品
			namedStatement
					.prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, "
							+ "A.EDITION, A.COLOR_ID, A.SPEC_ID, B.QTY * :BOX AS QTY "
							+ "FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) "
							+ "WHERE A.PROD_CLS_ID = :PROD_CLS_ID "
							+ "AND A.COLOR_ID = :COLOR_ID "
							+ "AND A.EDITION = :EDITION "
							+ "AND B.EGN_STR = :EGN_STR "
							+ "ORDER BY A.PROD_ID");

			PurchasePriceHome purchasePrice = (PurchasePriceHome) WaiterFactory
					.getWaiter(PurchasePriceHome.class);
			ProductClassHome productClass = (ProductClassHome) WaiterFactory
					.getWaiter(ProductClassHome.class);
			RetailPriceHome retailPrice = (RetailPriceHome) WaiterFactory
					.getWaiter(RetailPriceHome.class);

			// This holder's PriceValue is shared across every product row; purchasePrice.get fills
			// it, and a missing price overwrites its fields in place.
			VariantHolder<Object> priceValue = new VariantHolder<Object>();
			priceValue.value = new PriceValue();

			VariantHolder<Object> retailPriceValue = new VariantHolder<Object>();
			retailPriceValue.value = new PriceValue();

			VariantHolder<Object> listPriceSet = new VariantHolder<Object>();
			RecordSet[] listPriceSets = new RecordSet[2];
			listPriceSets[0] = new RecordSet();
			listPriceSet.value = listPriceSets;

			// The caller's owner in the session context is the buyer side of the purchase price
			// lookup.
			BigDecimal globalOwnerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// PSI_PRICE_SOURCE decides the price basis: "TP" means list price from the product
			// class, and any other value means purchase price.
			String priceSrc = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class))
					.getValue("PSI_PRICE_SOURCE");

			// 清除原记录
			for (int i = productLineSet.recordCount() - 1; i >= 0; i--) {
				productLineSet.delete(i);
			}

			// globalProductSet为EGN明细,具体到尺码了
			for (int i = 0; i < globalProductSet.recordCount(); i++) {
				Record globalProductRecord = globalProductSet.getRecord(i);

				// 组合索引: 产品类型 + 颜色 + 版本 + 尺码
				namedStatement.setBigDecimal("PROD_CLS_ID", globalProductRecord
						.getField("PROD_CLS_ID").getNumber());
				namedStatement.setBigDecimal("COLOR_ID", globalProductRecord
						.getField("COLOR_ID").getNumber());
				namedStatement.setString("EDITION", globalProductRecord
						.getField("EDITION").getString());
				namedStatement.setString("EGN_STR", globalProductRecord
						.getField("EGN_STR").getString());
				namedStatement.setBigDecimal("BOX", globalProductRecord
						.getField("BOX").getNumber());

				ResultSet resultSet2 = namedStatement.executeQuery();
				RecordSetHelper.loadFromResultSet(resultSet2, productSet);

				Record productRecord = null;
				for (int j = 0; j < productSet.recordCount(); j++) {
					// Product lines are keyed by PROD_ID, so several EGN rows that resolve to the
					// same product add to one line instead of creating duplicates.
					int k = productLineSet.locate(0, "PROD_ID", productSet
							.getRecord(j).getField("PROD_ID").getNumber(), 0);

					if (k >= 0) {
						// 存在才累加
						productRecord = productLineSet.getRecord(k);
						BigDecimal QTY = productRecord
								.getField("QTY") // 同尺码(同一行)的合并
								.getNumber().add(
										productSet.getRecord(j).getField("QTY")
												.getNumber());
						productRecord.getField("QTY").setNumber(QTY);
					} else {
						// 不存在才新增
						productRecord = productLineSet.append();
						// 主要信息取EGN
						productRecord.copyFrom(globalProductRecord, null);
						// 只复盖尺码相关信息...其它全走EGN信息
						productRecord.getField("PROD_ID").setNumber(
								productSet.getRecord(j).getField("PROD_ID")
										.getNumber());
						productRecord.getField("PROD_CODE").setString(
								productSet.getRecord(j).getField("PROD_CODE")
										.getString());
						productRecord.getField("COLOR_ID").setNumber(
								productSet.getRecord(j).getField("COLOR_ID")
										.getNumber());
						productRecord.getField("EDITION").setString(
								productSet.getRecord(j).getField("EDITION")
										.getString());
						productRecord.getField("SPEC_ID").setNumber(
								productSet.getRecord(j).getField("SPEC_ID")
										.getNumber());
						productRecord.getField("QTY").setNumber(
								productSet.getRecord(j).getField("QTY")
										.getNumber());

					}

					// Prices are looked up by product class, so all sizes and colours of a class
					// get the same price.
					BigDecimal PROD_CLS_ID = productSet.getRecord(j)
							.getField("PROD_CLS_ID").getNumber();

					PriceValue finalPriceValue = null;
					if (priceSrc.equals("TP")) {
						// 获取吊牌价
						if (!productClass.get(PROD_CLS_ID, listPriceSet,
								messageHolder)) {
							throw new Exception(messageHolder.value);
						}
						// 以吊牌价作为价格
						Record priceSetRecord = ((RecordSet[]) listPriceSet.value)[0]
								.getRecord(0);
						finalPriceValue = new PriceValue();
						finalPriceValue.unitPrice = priceSetRecord
								.getField("LST_PRICE").getNumber();
						finalPriceValue.discountRate = BigDecimal.ONE;
						finalPriceValue.finalPrice = priceSetRecord
								.getField("LST_PRICE").getNumber();
						finalPriceValue.taxRate = BigDecimal.ZERO;
					} else {

						// 获取产品价格
						if (!purchasePrice.get(globalOwnerId, ptpId,
								"FT", null,
								PROD_CLS_ID, priceValue, messageHolder)) {
							// With allowMissingPrice set, a failed lookup gives a zero price, so
							// VAL and TAX become 0, and the tax rate becomes sw. Otherwise the
							// whole fill fails.
							if (!allowMissingPrice)
								throw new Exception(messageHolder.value);
							else {
								((PriceValue) priceValue.value).prodClsId = PROD_CLS_ID;

								((PriceValue) priceValue.value).unitPrice = BigDecimal.ZERO; // 每件产品销售单价
								((PriceValue) priceValue.value).discountRate = BigDecimal.ONE; // 每件产品销售折扣
								((PriceValue) priceValue.value).finalPrice = BigDecimal.ZERO; // 每件产品销售单价
								((PriceValue) priceValue.value).taxRate = sw;
							}
						}

						finalPriceValue = (PriceValue) priceValue.value;
					}
					PriceValue marketPriceValue = null;
					// 批发价格
					if (retailPrice.get(globalOwnerId, pbOwnerId == null ? Global.GLOBAL_ID
							: pbOwnerId, "PB",
							PROD_CLS_ID, retailPriceValue, messageHolder)) {
						marketPriceValue = (PriceValue) retailPriceValue.value;
					}

					// 填充计算数据
					productRecord.getField("UNIT_PRICE").setNumber(
							finalPriceValue.unitPrice);
					productRecord.getField("DISC_RATE").setNumber(
							finalPriceValue.discountRate);
					productRecord.getField("FNL_PRICE").setNumber(
							finalPriceValue.finalPrice);
					productRecord.getField("TAX_RATE").setNumber(
							finalPriceValue.taxRate);
					// VAL and TAX use the quantity of the current product row times the final
					// price.
					productRecord.getField("VAL").setNumber(
							productSet.getRecord(j).getField("QTY").getNumber()
									.multiply(finalPriceValue.finalPrice));

					// 税 = 含税总价 * 税率 / (1 + 税率)
					productRecord.getField("TAX").setNumber(
							productSet.getRecord(j).getField("QTY").getNumber()
									.multiply(finalPriceValue.finalPrice)
									.multiply(finalPriceValue.taxRate).divide(
											finalPriceValue.taxRate.add(

											BigDecimal.ONE), 2, 4));

					// 等于空说明取不到批发价
					if (marketPriceValue != null) {

						productRecord.getField("MK_UNIT_PRICE").setNumber(
								marketPriceValue.finalPrice);
						// MKV is the market price times the row quantity, rounded half up to 2
						// decimals; for example, 59.995 × 1 becomes 60.00.
						productRecord.getField("MKV").setNumber(
								(marketPriceValue.finalPrice
										.multiply(productSet.getRecord(j)
												.getField("QTY").getNumber()))
										.setScale(2, 4));
					}
					productRecord.post();
				}
			}
			namedStatement.close();

			return true;
		} catch (Exception e) {
			// Every failure, including price lookup errors, is turned into messageHolder text and
			// a false result.
			ExceptionFormat.format(e, messageHolder);

			return false;
		}
	}

	/**
	 * 以 ownerId 新增并确认采购意向, 再以 toOwnerId 确认关联的销售意向并检查采购意向
	 */
	private boolean confirmFairTransaction(BigDecimal toOwnerId,
			BigDecimal ownerId, VariantHolder<Object> checkParameterHolder,
			VariantHolder<String> messageHolder) {
		try {

			// checkParameterHolder.value must be a RecordSet array with at least three entries, in
			// the order PFR, PFW, PFP; each one is turned into a delta for purchaseIntent.add.
			RecordSet PFRSet = ((RecordSet[]) checkParameterHolder.value)[0];
			RecordSet PFWSet = ((RecordSet[]) checkParameterHolder.value)[1];
			RecordSet PFPSet = ((RecordSet[]) checkParameterHolder.value)[2];
			DeltaRecordSet deltaRecordSet[] = new DeltaRecordSet[3];
			deltaRecordSet[0] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(PFRSet, deltaRecordSet[0]);
			deltaRecordSet[1] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(PFWSet, deltaRecordSet[1]);
			deltaRecordSet[2] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(PFPSet, deltaRecordSet[2]);

			// The session owner and the passkey state are saved here so that each phase below can
			// switch identity and then switch back.
			BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			boolean oldHasPasskey = sysUserPa.hasPasskey();

			PurchaseIntentHome purchaseIntent = (PurchaseIntentHome) WaiterFactory
					.getWaiter(PurchaseIntentHome.class);
			VariantHolder<Object> purchaseIntentKey = new VariantHolder<Object>();

			VariantHolder<Object> purchaseIntentRecordSet = new VariantHolder<Object>();
			purchaseIntentRecordSet.value = new TransientRecordSet[] {
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };

			// Phase one runs as ownerId, the buyer: it adds the purchase intent and confirms it.
			// Confirming fills purchaseIntentRecordSet, which phase two reads.
			try {
				WaiterFactory.getSession().getContext()
						.registerTopic("OWNER_ID", ownerId);
				sysUserPa.grantPasskey();

				// 新增采购意向
				if (!purchaseIntent.add(null, deltaRecordSet,
						purchaseIntentKey, null, messageHolder)) {
					throw new Exception(messageHolder.value);
				}

				// 确认采购意向
				if (!purchaseIntent.confirm(purchaseIntentKey.value,
						purchaseIntentRecordSet, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", oldOwnerId);
			} finally {
				// The passkey is revoked only if the user did not hold it before, so a passkey the
				// caller already had survives every phase.
				if (!oldHasPasskey) {
					sysUserPa.revokePasskey();
				}
			}

			// Phase two runs as toOwnerId, the seller, and needs the key and record sets that
			// phase one produced.
			try {
				WaiterFactory.getSession().getContext()
						.registerTopic("OWNER_ID", toOwnerId);
				sysUserPa.grantPasskey();

				// 销售意向未生成时确认候选
				RecordSet _salesIntentSet = (RecordSet) ((Object[]) purchaseIntentRecordSet.value)[0];
				SalesIntentHome salesIntent = (SalesIntentHome) WaiterFactory
						.getWaiter(SalesIntentHome.class);
				// SLI_GEN "F" means no sales intent has been generated yet, so the candidate is
				// confirmed under the PSI number.
				if (_salesIntentSet.getRecord(0).getField("SLI_GEN")
						.getString().equals("F")) {
					if (!salesIntent.confirmCandidate(_salesIntentSet
							.getRecord(0).getField("PSI_NUM").getString(), null,
							messageHolder)) {
						throw new Exception(messageHolder.value);
					}
				}

				// 检查采购意向关联的销售意向
				NamedStatement namedStatement = new NamedStatement(TxUnit
						.getConnection());
				// The left join on SLI can return a row with null UNIT_ID and SLI_NUM when no
				// sales intent exists; check is called with those values too.
				namedStatement
						.prepare("SELECT C.UNIT_ID, C.SLI_NUM  FROM ((PUI A INNER JOIN  "
								+ "PSI B ON (A.PSI_NUM = B.PSI_NUM))"
								+ "LEFT OUTER JOIN SLI C ON (A.PSI_NUM = C.PSI_NUM))"
								+ "WHERE A.UNIT_ID = :UNIT_ID AND "
								+ "A.PUI_NUM = :PUI_NUM");

				namedStatement.setBigDecimal("UNIT_ID",
						(BigDecimal) ((Object[]) purchaseIntentKey.value)[0]);
				namedStatement.setString("PUI_NUM",
						(String) ((Object[]) purchaseIntentKey.value)[1]);

				ResultSet resultSet = namedStatement.executeQuery();
				while (resultSet.next()) {
					if (!salesIntent.check(new Object[] {
							resultSet.getBigDecimal("UNIT_ID"),
							resultSet.getString("SLI_NUM") }, null,
							messageHolder)) {
						throw new Exception(messageHolder.value);
					}
				}
				resultSet.close();
				namedStatement.close();

				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", oldOwnerId);
			} finally {
				if (!oldHasPasskey) {
					sysUserPa.revokePasskey();
				}
			}
			// Phase three re-reads the purchase intent after the sales side has changed it and
			// checks it when its progress is CN or RK.
			try {

				WaiterFactory.getSession().getContext()
						.registerTopic("OWNER_ID", toOwnerId);
				sysUserPa.grantPasskey();

				// 重新读取采购意向
				VariantHolder<Object> purchaseIntentRecordSet1 = new VariantHolder<Object>();
				purchaseIntentRecordSet1.value = new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };

				if (!purchaseIntent.get(purchaseIntentKey.value,
						purchaseIntentRecordSet1, messageHolder)) {
					throw new Exception(messageHolder.value);
				}

				RecordSet purchaseIntentSet = (RecordSet) ((Object[]) purchaseIntentRecordSet1.value)[0];
				int counter = purchaseIntentSet.recordCount();
				for (int i = 0; i < counter; i++) {
					// 进度为 CN 或 RK 时检查采购意向
					if ((purchaseIntentSet.getRecord(0).getField("PROGRESS")
							.getString().equals("CN") || purchaseIntentSet
							.getRecord(0).getField("PROGRESS").getString()
							.equals("RK"))) {
						if (!purchaseIntent.check(purchaseIntentKey.value,
								null, messageHolder)) {
							throw new Exception(messageHolder.value);
						}
					}
				}
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", oldOwnerId);

			} finally {
				if (!oldHasPasskey) {
					sysUserPa.revokePasskey();
				}
			}
			return true;
		} catch (Exception e) {
			// Any failure in any phase marks the whole transaction for rollback, so a purchase
			// intent is never kept without its sales side.
			TxUnit.setRollback();
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}

	/**
	 * 列出参加者的尺码配比
	 */
	public boolean listParticipantSpecPercentage(Object StringTfrNumber,
			String StringPtpType, BigDecimal BigDecimalPtpId,
			String StringOrdType, Object checkParameter,
			VariantHolder<Object> recordSet,
			VariantHolder<String> messageHolder) {

		try {

			String StringTfredNumber = (String) StringTfrNumber;
			RecordSet recordSet_ = (RecordSet) recordSet.value;

			// 取SPCT_PGP_NUM
			String StringSpctPGPNum = "";
			NamedStatement namedStatement_ = new NamedStatement(TxUnit
					.getConnection());
			namedStatement_
					.prepare("SELECT SPCT_PGP_NUM FROM TFR_PTP WHERE "
							+ "TFR_NUM = :TFR_NUM AND PTP_TYPE = :PTP_TYPE AND "
							+ "PTP_ID = :PTP_ID AND ORD_TYPE = :ORD_TYPE");
			namedStatement_.setString("TFR_NUM", StringTfredNumber);
			namedStatement_.setString("PTP_TYPE", StringPtpType);
			namedStatement_.setBigDecimal("PTP_ID", BigDecimalPtpId);
			namedStatement_.setString("ORD_TYPE", StringOrdType);

			ResultSet resultSet_ = namedStatement_.executeQuery();
			if (resultSet_.next()) {
				StringSpctPGPNum = resultSet_.getString("SPCT_PGP_NUM");
			}
			// columnMap maps the filter names used by checkParameter to the qualified columns, so
			// composeSql can add conditions on aliases A and C.
			HashMap columnMap = new HashMap();
			columnMap.put("TFR_NUM", "A.TFR_NUM");
			columnMap.put("SPCT_PGP_NUM", "A.SPCT_PGP_NUM");

			columnMap.put("PROD_CAT_ID", "A.PROD_CAT_ID");
			columnMap.put("GENDER", "C.GENDER");
			columnMap.put("SPEC_SCP_ID", "A.SPEC_SCP_ID");
			columnMap.put("SPEC_ID", "A.SPEC_ID");

			columnMap.put("PTP_TYPE", "C.PTP_TYPE");
			columnMap.put("PTP_ID", "C.PTP_ID");
			columnMap.put("ORD_TYPE", "C.ORD_TYPE");

			columnMap.put("DFLT_BEST_RTO", "A.DFLT_BEST_RTO");
			columnMap.put("DFLT_MAX_RTO", "A.DFLT_MAX_RTO");
			columnMap.put("DFLT_MIN_RTO", "A.DFLT_MIN_RTO");
			columnMap.put("BEST_RTO", "C.BEST_RTO");
			columnMap.put("MAX_RTO", "C.MAX_RTO");
			columnMap.put("MIN_RTO", "C.MIN_RTO");
			// The participant subquery C is left joined, so every default ratio row of the group
			// is returned. FUD is 'T' only where the participant has its own ratios, and then C's
			// BEST, MAX and MIN ratios sit beside the defaults.
			ProvideHelper
					.composeSql(
							namedStatement_,
							"SELECT A.TFR_NUM, A.SPCT_PGP_NUM, A.PROD_CAT_ID, A.GENDER, "
									+ "A.SPEC_SCP_ID, A.SPEC_ID, C.PTP_TYPE, C.PTP_ID, C.ORD_TYPE, "
									+ "D.SPEC_GRP_ID, "
									+ "A.BEST_RTO AS DFLT_BEST_RTO, A.MAX_RTO AS DFLT_MAX_RTO, A.MIN_RTO AS DFLT_MIN_RTO, "
									+ "C.BEST_RTO AS BEST_RTO, C.MAX_RTO AS MAX_RTO, C.MIN_RTO AS MIN_RTO, "
									+ "$IIF$(C.TFR_NUM IS NOT NULL, 'T', 'F') AS FUD "
									+ "FROM (((TFR_SPCT A INNER JOIN "
									+ "TFR B ON (A.TFR_NUM = B.TFR_NUM)) LEFT OUTER JOIN "
									+ "(SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, A.ORD_TYPE, "
									+ "A.SPCT_PGP_NUM, B.PROD_CAT_ID, B.GENDER, B.SPEC_SCP_ID, B.SPEC_ID, "
									+ "B.BEST_RTO, B.MAX_RTO, B.MIN_RTO FROM TFR_PTP A INNER JOIN TFR_PTP_SPCT B "
									+ "ON (A.TFR_NUM = B.TFR_NUM AND A.PTP_TYPE = B.PTP_TYPE AND "
									+ "A.PTP_ID = B.PTP_ID AND A.ORD_TYPE = B.ORD_TYPE) "
									+ "WHERE  "
									+ "A.TFR_NUM = :TFR_NUM_1 AND A.PTP_TYPE = :PTP_TYPE AND "
									+ "A.PTP_ID = :PTP_ID AND A.ORD_TYPE = :ORD_TYPE) C "
									+ "ON (A.TFR_NUM = C.TFR_NUM AND A.SPCT_PGP_NUM = C.SPCT_PGP_NUM AND A.PROD_CAT_ID = C.PROD_CAT_ID AND "
									+ "A.GENDER = C.GENDER AND A.SPEC_SCP_ID = C.SPEC_SCP_ID AND A.SPEC_ID = C.SPEC_ID)) "
									+ "LEFT OUTER JOIN "
									+ "SPEC_SCP D ON(A.SPEC_SCP_ID = D.SPEC_SCP_ID))",
							"A.TFR_NUM = :TFR_NUM_2 AND A.SPCT_PGP_NUM = :SPCT_PGP_NUM ",
							"",
							"",
							" C.PTP_TYPE, C.PTP_ID, C.ORD_TYPE, A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, A.SPEC_ID",
							checkParameter, columnMap);

			// The transfer number is bound under two names because it appears both inside subquery
			// C and in the outer where clause.
			namedStatement_.setString("TFR_NUM_1", StringTfredNumber);
			namedStatement_.setString("PTP_TYPE", StringPtpType);
			namedStatement_.setBigDecimal("PTP_ID", BigDecimalPtpId);
			namedStatement_.setString("ORD_TYPE", StringOrdType);
			namedStatement_.setString("SPCT_PGP_NUM", StringSpctPGPNum);
			namedStatement_.setString("TFR_NUM_2", StringTfredNumber);

			ResultSet resultSet = namedStatement_.executeQuery();
			// Results are loaded into the caller's RecordSet; recordSet.value must already hold a
			// RecordSet.
			RecordSetHelper.loadFromResultSet(resultSet, recordSet_);

			namedStatement_.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}

}
