package com.jalratro.crosslink.retail.counter.client;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.math.BigDecimal;
import java.sql.Time;
import java.util.ArrayList;
import java.util.ResourceBundle;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * 零售收银核心功能框
 */
public class CounterFrame extends FunctionFrame {
	
	private StorageDataSet uidDataSet;
	private StorageDataSet detailSet;
	private StorageDataSet detailDataSet;
	private StorageDataSet masterDataSet;
	private JLabel counterLabel;
	private JRadioButton cashRadio;
	private JRadioButton deliveryRadio;
	private JRadioButton bookingRadio;
	private JMenuItem menuItem;
	private JLabel infoLabel;
	private JTextField inputField;
	private JRadioButton returnRadio;
	private JRadioButton returnRadio2;
	
	private String counterMode = "SS";
	
	private boolean uidAdopted = true;//产品唯一识别号启用
	private boolean locAdopted = true;
	private boolean allowAnySlNum =true;
	private boolean docUidEnabled = true;
	private boolean ready = true;
	
	private String currentKey;
	//渠道类型
	private String channelType;
	//是否需要分配品牌标记
	private boolean brandEnabled = false;
	private String brandLevel2 = "";
	//品牌交易模式
	private String brandMode = "";
	private String lastBrand;
	
	private RecordSet lineSet;
	private RecordSet deliverableItems =null;

	private long timeOffset = 0;
	private ArrayList<String> keyList=new ArrayList<String>();
	
	private static ResourceBundle resourceBundle =
			ResourceBundle.getBundle(
				CounterFrame.class.getPackage().getName() + ".Res");

	/**
	 * 商品录入（条形码）
	 */
	private void applyRecord(Record entry,
			RecordSet uids, RecordSet poList, boolean newLine) {
		// 应用一行记录
		BigDecimal lineNum = null;

		if (!returnRadio2.isSelected() && !bookingRadio.isSelected()) {
			if (returnRadio.isSelected() && !masterDataSet.isNull("SL_RLB_NUM")
					|| deliveryRadio.isSelected() || cashRadio.isSelected()) {
				int index = -1;
				// 按原单明细校验商品及数量上限
				int limitIndex = this.deliverableItems.locate(0, new String[] { "PROD_ID" },
						new Object[] { entry.getField("PROD_ID").getNumber() }, 0);
				// A product absent from the deliverable items of the source document cannot be
				// entered in these modes.
				if (limitIndex < 0) {
					throw new RuntimeException(resourceBundle.getString("MSG_PRODUCT_EXCEEDS_LIMIT"));
				}
				// Prices come from the source document line, not from the scanned entry.
				entry.getField("UNIT_PRICE").setNumber(
						this.deliverableItems.getRecord(limitIndex).getField("UNIT_PRICE").getNumber());
				entry.getField("DISC_RATE").setNumber(
						this.deliverableItems.getRecord(limitIndex).getField("DISC_RATE").getNumber());
				entry.getField("FNL_PRICE").setNumber(
						this.deliverableItems.getRecord(limitIndex).getField("FNL_PRICE").getNumber());
				Record limitEntry = this.deliverableItems.getRecord(limitIndex);
				BigDecimal limitQty = limitEntry.getField("QTY").getNumber();
				BigDecimal qty = entry.getField("QTY").getNumber();
				DataRow row;
				if (counterMode.equals("ML")) {
					row = new DataRow(this.detailDataSet,
							new String[] { "COUNTER_ID", "PROD_ID", "ORG_UNIT_PRICE", "ORG_DISC_RATE", "RT_MODE",
									"SELLER_ID", "GROUP_ID" });
				} else {
					row = new DataRow(this.detailDataSet,
							new String[] { "PROD_ID", "ORG_UNIT_PRICE", "ORG_DISC_RATE", "RT_MODE", "SELLER_ID",
									"GROUP_ID" });
				}
				if (counterMode.equals("ML")) {
					row.setBigDecimal("COUNTER_ID", entry.getField("COUNTER_ID")
							.getNumber());
				}
				row.setBigDecimal("PROD_ID", entry.getField("PROD_ID").getNumber());
				row.setBigDecimal("ORG_UNIT_PRICE", entry.getField("ORG_UNIT_PRICE").getNumber());
				row.setBigDecimal("ORG_DISC_RATE", entry.getField("ORG_DISC_RATE").getNumber());
				row.setString("RT_MODE", entry.getField("RT_MODE").getString());
				row.setBigDecimal("SELLER_ID", entry.getField("SELLER_ID").getNumber());
				row.setBigDecimal("GROUP_ID", entry.getField("GROUP_ID").getNumber());
				this.detailDataSet.first();
				// Mode 32 seeks from the first row and mode 2 continues to the next match, so the
				// loops below step through duplicate lines until one with the wanted sign of QTY
				// is found.
				boolean found = this.detailDataSet.locate(row, 32);
				// Delivery lines carry positive quantities and return or cash lines negative ones,
				// so only a line of the same sign is merged with.
				if (deliveryRadio.isSelected()) {
					do {
						if (!found || this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) >= 0) {
							break;
						}
						found = this.detailDataSet.locate(row, 2);
					} while (!found || this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) < 0);
				} else {
					while (found && this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) > 0) {
						found = this.detailDataSet.locate(row, 2);
						if (found && this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) <= 0) {
							break;
						}
					}
				}
				// Only lines of the global group are merged; rows of other groups always get a new
				// line.
				if (entry.getField("GROUP_ID").getNumber().compareTo(Global.GLOBAL_ID) == 0 && found) {
					// 更新数量
					if ((returnRadio.isSelected() || cashRadio.isSelected())
							&& (this.detailDataSet.getBigDecimal("QTY").add(qty).compareTo(BigDecimal.ZERO) > 0
									|| this.detailDataSet.getBigDecimal("QTY").add(qty).compareTo(limitQty) < 0)
							|| deliveryRadio.isSelected()
							&& (this.detailDataSet.getBigDecimal("QTY").add(qty).compareTo(BigDecimal.ZERO) < 0
									|| this.detailDataSet.getBigDecimal("QTY").add(qty).compareTo(limitQty) > 0)) {
						throw new RuntimeException(resourceBundle.getString("MSG_PRODUCT_EXCEEDS_LIMIT"));
					}
					this.detailDataSet.setBigDecimal("QTY", this.detailDataSet.getBigDecimal("QTY").add(qty));
				} else {
					if ((returnRadio.isSelected() || cashRadio.isSelected())
							&& (qty.compareTo(BigDecimal.ZERO) > 0 || qty.compareTo(limitQty) < 0)
							|| deliveryRadio.isSelected()
							&& (qty.compareTo(BigDecimal.ZERO) < 0 || qty.compareTo(limitQty) > 0)) {
						throw new RuntimeException(resourceBundle.getString("MSG_PRODUCT_EXCEEDS_LIMIT"));
					}
					this.detailDataSet.last();
					this.detailDataSet.insertRow(false);
					// 读入商品信息
					DataSetHelper.loadRowFromRecord(this.detailDataSet, entry, true);
					this.detailDataSet.setString("RT_MODE", "NM");
					// Returns keep the source line and row numbers only when any sales number is
					// not allowed; delivery and cash always keep them.
					if (deliveryRadio.isSelected() || cashRadio.isSelected()
							|| returnRadio.isSelected() && !allowAnySlNum) {
						this.detailDataSet.setBigDecimal("LINE_NUM", limitEntry.getField("LINE_NUM").getNumber());
						this.detailDataSet.setBigDecimal("ROW_NUM", limitEntry.getField("ROW_NUM").getNumber());
					}

					// 读入促销关联单
					if (poList != null && poList.recordCount() > 0) {
						for (int iIdx = 0; iIdx < poList.recordCount(); iIdx++) {
							this.detailSet.last();
							this.detailSet.insertRow(false);
							DataSetHelper.loadRowFromRecord(this.detailSet, poList
									.getRecord(iIdx), true);
							this.detailSet.post();
						}
					}
				}
				this.calcLineAmount();
				// 按原单金额折算本行金额
				this.detailDataSet.setBigDecimal("VAL",
						this.detailDataSet.getBigDecimal("QTY")
								.multiply(this.deliverableItems.getRecord(limitIndex).getField("VAL").getNumber())
								.divide(this.deliverableItems.getRecord(limitIndex).getField("QTY").getNumber(), 2, 4));
				lineNum = this.detailDataSet.getBigDecimal("LINE_NUM");
			} else if (returnRadio.isSelected() && masterDataSet.isNull("SL_RLB_NUM")) {
				DataRow row = new DataRow(this.detailDataSet,
						new String[] { "PROD_ID", "ORG_UNIT_PRICE", "ORG_DISC_RATE" });
				row.setBigDecimal("PROD_ID", entry.getField("PROD_ID").getNumber());
				row.setBigDecimal("ORG_UNIT_PRICE", entry.getField("UNIT_PRICE").getNumber());
				row.setBigDecimal("ORG_DISC_RATE", entry.getField("DISC_RATE").getNumber());
				this.detailDataSet.first();
				boolean found = this.detailDataSet.locate(row, 32);
				while (found && this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) > 0) {
					found = this.detailDataSet.locate(row, 2);
					if (found && this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) <= 0) {
						break;
					}
				}
				if (found) {
					if (this.detailDataSet.getBigDecimal("QTY").add(entry.getField("QTY").getNumber())
							.compareTo(BigDecimal.ZERO) > 0) {
						throw new RuntimeException(resourceBundle.getString("MSG_PRODUCT_EXCEEDS_LIMIT"));
					}
					this.detailDataSet.setBigDecimal("QTY", this.detailDataSet.getBigDecimal("QTY").add(
							entry.getField("QTY").getNumber()));
				} else {
					if (entry.getField("QTY").getNumber().compareTo(BigDecimal.ZERO) > 0) {
						throw new RuntimeException(resourceBundle.getString("MSG_PRODUCT_EXCEEDS_LIMIT"));
					}
					this.detailDataSet.last();
					this.detailDataSet.insertRow(false);
					// 读入商品信息
					DataSetHelper.loadRowFromRecord(this.detailDataSet, entry, true);
					this.detailDataSet.setString("RT_MODE", "NM");

					// 读入促销关联单
					if (poList != null && poList.recordCount() > 0) {
						for (int iIdx = 0; iIdx < poList.recordCount(); iIdx++) {
							this.detailSet.last();
							this.detailSet.insertRow(false);
							DataSetHelper.loadRowFromRecord(this.detailSet, poList
									.getRecord(iIdx), true);
							this.detailSet.post();
						}
					}
				}
				this.calcLineAmount();
				lineNum = this.detailDataSet.getBigDecimal("LINE_NUM");
				if (this.detailDataSet.getString("RT_MODE").equals("NM")) {
					this.applyDiscount(true);
				}
			}
		} else {
			// The promotion policy is tried only for global-group rows that are either already
			// marked PS or sold with positive quantity; a failed policy turns PS back into NM.
			if (entry.getField("GROUP_ID").getNumber().compareTo(Global.GLOBAL_ID) == 0
					&& (entry.getField("RT_MODE").getString().equals("PS") || entry.getField(
					"QTY").getNumber().compareTo(BigDecimal.ZERO) > 0)) {
				if (this.applyPolicy(entry)) {
					entry.getField("RT_MODE").setString("PS");
					this.refreshDescription();
				} else {
					if (entry.getField("RT_MODE").getString().equals("PS")) {
						entry.getField("RT_MODE").setString("NM");
					}
				}
			}

			// 合并同一商品、价格及策略的行
			boolean found = false;
			if (newLine) {
				// Lines merge only on an identical product, original price, original discount,
				// mode, seller and group, plus counter in ML mode and booking mode when booking.
				String key = "PROD_ID"
						+ ";ORG_UNIT_PRICE"
						+ ";ORG_DISC_RATE"
						+ ";RT_MODE" + ";SELLER_ID"
						+ ";GROUP_ID";
				if (counterMode.equals("ML")) {
					key = key + ";COUNTER_ID";
				}
				if (bookingRadio.isSelected()) {
					key = key + ";BKS_MODE";
				}
				DataRow row = new DataRow(this.detailDataSet, key.split(";"));
				if (counterMode.equals("ML")) {
					row.setBigDecimal("COUNTER_ID", entry.getField("COUNTER_ID")
							.getNumber());
				}
				row.setBigDecimal("PROD_ID", entry.getField("PROD_ID").getNumber());
				row.setBigDecimal("ORG_UNIT_PRICE", entry.getField("ORG_UNIT_PRICE").getNumber());
				row.setBigDecimal("ORG_DISC_RATE", entry.getField("ORG_DISC_RATE").getNumber());
				row.setString("RT_MODE", entry.getField("RT_MODE").getString());
				row.setBigDecimal("SELLER_ID", entry.getField("SELLER_ID").getNumber());
				row.setBigDecimal("GROUP_ID", entry.getField("GROUP_ID").getNumber());
				if (bookingRadio.isSelected()) {
					row.setString("BKS_MODE", entry.getField("BKS_MODE").getString());
				}
				this.detailDataSet.first();
				found = this.detailDataSet.locate(row, 32);
				// Return lines (negative QTY) and lines linked to promotions (LINKS above zero)
				// are never merged into.
				while (found
						&& (this.detailDataSet.getBigDecimal("QTY")
								.compareTo(BigDecimal.ZERO) < 0 || detailDataSet
								.getBigDecimal("LINKS")
								.compareTo(BigDecimal.ZERO) > 0)) {
					found = this.detailDataSet.locate(row, 2);
				}
			}

			if (entry.getField("GROUP_ID").getNumber().compareTo(Global.GLOBAL_ID) == 0 && found) {
				// 更新数量
				this.detailDataSet.setBigDecimal("QTY", this.detailDataSet.getBigDecimal("QTY").add(
						entry.getField("QTY").getNumber()));
			} else {
				this.detailDataSet.last();
				this.detailDataSet.insertRow(false);
				// 读入商品信息
				DataSetHelper.loadRowFromRecord(this.detailDataSet, entry, true);

				// 读入促销关联单
				if (poList != null && poList.recordCount() > 0) {
					for (int iIdx = 0; iIdx < poList.recordCount(); iIdx++) {
						this.detailSet.last();
						this.detailSet.insertRow(false);
						DataSetHelper.loadRowFromRecord(this.detailSet, poList
								.getRecord(iIdx), true);
						this.detailSet.post();
					}
				}
			}
			this.calcLineAmount();
			lineNum = this.detailDataSet.getBigDecimal("LINE_NUM");
			if (!this.detailDataSet.getString("RT_MODE").equals("PS")) {
				// Without a source receipt, pricing is recomputed from scratch; the channel type
				// sets the order in which discount, special prices and promotions are applied, and
				// any other channel type only resets pricing.
				if (masterDataSet.isNull("SL_RLB_NUM")) {
					// 按渠道类型决定各项价格处理的顺序
					this.resetPricing();
					if (channelType.equals("CM")) {
						this.applyDiscount(true);
						this.applySpecialPrices();
						this.applyPromotionPolicies();
					} else if (channelType.equals("SP")) {
						this.applySpecialPrices();
						this.applyDiscount(false);
						this.applyPromotionPolicies();
					} else if (channelType.equals("WP")) {
						this.applySpecialPrices();
						this.applyPromotionPolicies();
						this.applyDiscount(false);
					}
					this.updatePricingSummary();
					this.refreshDescription();
				} else {
					this.applyDiscount(true);
				}
			}
		}
		

		// Each unique ID adds its QTY to an existing row; when the total reaches zero, as when an
		// ID is scanned and then returned, the row is removed.
		if ((uidAdopted || docUidEnabled) && uids != null) {
			// 读入商品唯一识别号信息
			DataRow row = new DataRow(this.uidDataSet, "PROD_UID");
			for (int i = 0; i < uids.recordCount(); i++) {
				Record entry1 = uids.getRecord(i);
				row.setString("PROD_UID", entry1.getField("PROD_UID").getString());
				if (this.uidDataSet.locate(row, 32)) {
					this.uidDataSet.setBigDecimal("QTY", this.uidDataSet.getBigDecimal("QTY").add(
							entry1.getField("QTY").getNumber()));
					if (this.uidDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
						this.uidDataSet.deleteRow();
					} else {
						this.uidDataSet.post();
					}
				} else {
					this.uidDataSet.insertRow(false);
					this.uidDataSet.setString("PROD_UID", entry1.getField("PROD_UID").getString());
					this.uidDataSet.setBigDecimal("PROD_ID", entry1.getField("PROD_ID")
							.getNumber());
					this.uidDataSet.setBigDecimal("QTY", entry1.getField("QTY").getNumber());
					// When no line was produced, the UID is tied to the first detail line with the
					// same product, otherwise to the unknown ID.
					if (lineNum == null) {
						DataRow row1 = new DataRow(this.detailDataSet, "PROD_ID");
						row1.setBigDecimal("PROD_ID", entry1.getField("PROD_ID")
								.getNumber());
						if (this.detailDataSet.locate(row1, 32)) {
							lineNum = detailDataSet.getBigDecimal("LINE_NUM");
						}
					}
					this.uidDataSet.setBigDecimal("LINE_NUM",
							lineNum != null ? lineNum : Global.UNKNOWN_ID);
					this.uidDataSet.post();
				}
			}
		}
		// 刷新合计信息
		this.recalcTotals();
		//刷新消费者抬头信息
		this.refreshCustomerDisplay();
	}

	private void loadTppRows(StorageDataSet tppLimitSet, RecordSet tpps) {
		for (int i = 0; i < tpps.recordCount(); i++) {
			// 读入一行记录
			Record tpp = tpps.getRecord(i);
			tppLimitSet.insertRow(false);
			tppLimitSet.setBigDecimal("RETAILER_ID", tpp.getField("RETAILER_ID")
					.getNumber());
			tppLimitSet.setString("TPP_NUM", tpp.getField("TPP_NUM").getString());
			tppLimitSet.setString("TPP_NAME", tpp.getField("TPP_NAME").getString());
			String type = tpp.getField("TPP_TYPE").getString();
			tppLimitSet.setString("TPP_TYPE", type);
			// TPP_TYPE must be at least two characters: the first is the kind and the second the
			// property, or substring throws.
			tppLimitSet.setString("TPP_KIND", type.substring(0, 1));
			tppLimitSet.setString("TPP_PROP", type.substring(1, 2));
			String oldBrand=null;
			if (!tpp.getField("BRAND_ID").isNull()){
				oldBrand=tpp.getField("BRAND_ID").getString();
				tppLimitSet.setString("BRAND_ID", oldBrand);
			}			
			tppLimitSet.setString("CUST_SCP", tpp.getField("CUST_SCP").getString());
			tppLimitSet.setString("CUST_LMT", tpp.getField("CUST_LMT").getString());
			tppLimitSet.setString("CUST_GRD",tpp.getField("CUST_GRD").getString());
			if (!tpp.getField("CUST_GR_TIMES").isNull())
				tppLimitSet.setBigDecimal("CUST_GR_TIMES", tpp.getField(
					"CUST_GR_TIMES").getNumber());
			tppLimitSet.setString("ACT_FML", tpp.getField("ACT_FML").getString());
			if (!tpp.getField("FROM_TIME").isNull())
				tppLimitSet.setTime("FROM_TIME",
					new Time(tpp.getField("FROM_TIME").getTime().getTime()));
			if (!tpp.getField("TO_TIME").isNull())
				tppLimitSet.setTime("TO_TIME",
					new Time(tpp.getField("TO_TIME").getTime().getTime()));
			// TPP_PARM holds "|"-separated name=value pairs, e.g. "MIN_QTY=2|PROD_CODE=A1" sets
			// MIN_QTY and PROD_CODE on this row; pairs with an empty name or value are skipped.
			String[] parameters = tpp.getField("TPP_PARM").getString().split(
					"\\|");
			for (int k = 0; k < parameters.length; k++) {
				String[] pair = parameters[k].split("=");
				if (pair.length > 1 && pair[0].length() > 0
						&& pair[1].length() > 0) {
					String colName = pair[0];
					String value = pair[1];
					// Only columns of data type 16 (string) or 10 (BigDecimal) take a value; other
					// types are ignored, and a name with no matching column fails in getColumn.
					int colType = tppLimitSet.getColumn(colName).getDataType();
					if (colType == 16)
						tppLimitSet.setString(colName, value);
					else if (colType == 10)
						tppLimitSet.setBigDecimal(colName, new BigDecimal(value));
				}
			}
			
			// 为商品代码追加品牌条件（启用品牌分配且级别为SH时除外）
			if (oldBrand != null && oldBrand.length() > 0) {

				// The brand condition is added unless brand assignment is enabled and the second
				// brand level is SH.
				if (!brandEnabled
						|| !brandLevel2.equalsIgnoreCase("SH")) {
					
					String oldCode = tppLimitSet.getString("PROD_CODE");
					
					// 获得新的组促销的POS代码记录
					StringBuffer newCode = new StringBuffer();
					// PROD_CODE groups are split on "+" and items within a group on ";"; each item
					// gets a brand condition, e.g. brand 7 turns "A;B+C" into
					// "A:BRAND_ID@7;B:BRAND_ID@7+C:BRAND_ID@7".
					String[] array0 = oldCode.split("\\+");
					
					for (int i0 = 0; i0 < array0.length; i0++) {
						if (i0 > 0) {
							newCode.append('+');
						}
						String[] array1 = array0[i0].split(";");
						for (int i1 = 0; i1 < array1.length; i1++) {
							if (i1 > 0) {
								newCode.append(';');
							}
							// An empty item gets the bare brand condition with no ":" before it,
							// so the item matches on brand alone.
							if (array1[i1].length() > 0) {
								newCode.append(array1[i1]);
								newCode.append(':');
							}
							// Brand mode MB matches on the main brand column; every other mode
							// matches on BRAND_ID.
							newCode
									.append((brandMode.equalsIgnoreCase("MB") ? "MAIN_BRAND_ID@"
											: "BRAND_ID@"))
									.append(oldBrand);
						}
					}
					tppLimitSet.setString("PROD_CODE", newCode.toString());
				}
			}
			// Every row loaded here starts valid; the row is posted only after PROD_CODE has been
			// rewritten.
			tppLimitSet.setString("VALID", "T");
			tppLimitSet.post();
		}
	}

	
}
