package com.jalratro.crosslink.retail.counter.client;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.assistant.client.CounterPriceDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.client.SysUserValidateDialog;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CounterFrame extends FunctionFrame {
	private class DetailDataSetNavigationListener implements
		NavigationListener {
	public void navigated(NavigationEvent e) {
		updateSettleAction();
	}
}

private class DetailDataSetQtyColumnChangeListener extends
		ColumnChangeAdapter {
	public void changed(DataSet dataSet, Column column, Variant newValue) {
		recalcTotals();
	}
}

private class DetailPriceAction extends AbstractAction {
	DetailPriceAction() {
		super(resourceBundle.getString("ACT_DETAIL_PRICE"), null);
		putValue(Action.SHORT_DESCRIPTION, resourceBundle
				.getString("ACT_B_DETAIL_PRICE"));
	}

	public void actionPerformed(ActionEvent e) {
		if (!wireWorker.isIdle()) {
			return;
		}

		Record APVR = null;

		if (masterDataSet.isNull("APVR_ID") && !approveAccess) {
			APVR = SysUserValidateDialog.validate(CounterFrame.this);
			if (APVR == null) {
				return;
			}

			VariantHolder funcRight = new VariantHolder();
			if (!SysUserPaHelper
					.validate(
							new BigDecimal[] { APVR.getField("USER_ID")
									.getNumber(),
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID") },
							"RETAIL_BILL_APPROVE", Global.UNKNOWN_ID, funcRight)) {
				throw new RuntimeException((String) funcRight.value);
			}
		}

		masterDataSet.setString("APV_REQD", "T");

		if (masterDataSet.isNull("APVR_ID")) {
			if (approveAccess) {
				masterDataSet.setBigDecimal("APVR_ID", (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("USER_ID"));
				masterDataSet.setString("APVR_NUM", (String) Consumer
						.getDefaultConsumer().getEnv("USER_NUMBER"));
				masterDataSet.setString("APVR_PSWD", (String) Consumer
						.getDefaultConsumer().getEnv("USER_PASSWORD"));
			} else {
				masterDataSet.setBigDecimal("APVR_ID", APVR.getField("USER_ID")
						.getNumber());
				masterDataSet.setString("APVR_NUM", APVR.getField("USER_NUM")
						.getString());
				masterDataSet.setString("APVR_PSWD", APVR
						.getField("USER_PSWD").getString());
			}
		}

		HashMap row = new HashMap();

		row.put("UNIT_PRICE", detailDataSet.getBigDecimal("UNIT_PRICE"));
		row
				.put("DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));
		row.put("FNL_PRICE", detailDataSet.getBigDecimal("FNL_PRICE"));
		row.put("QTY", detailDataSet.getBigDecimal("QTY"));
		row.put("VAL", detailDataSet.getBigDecimal("VAL"));

		Variant v1 = new Variant();
		Variant v2 = new Variant();

		int i = 0;
		BigDecimal maxVal = BigDecimal.ZERO;
		BigDecimal rowMaxVal = BigDecimal.ZERO;
		for (i = 0; i < detailDataSet.getRowCount(); i++) {
			detailDataSet.getVariant("UNIT_PRICE", i, v1);
			if (v1.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
				detailDataSet.getVariant("FNL_PRICE", i, v1);
			}
			detailDataSet.getVariant("QTY", i, v2);
			rowMaxVal = v1.getBigDecimal().multiply(v2.getBigDecimal());
			if (i == 0) {
				maxVal = rowMaxVal;
			} else if (maxVal.compareTo(rowMaxVal) > 0) {
				maxVal = rowMaxVal;
			}
		}

		row.put("MAX_VAL", maxVal);

		if (!detailDataSet.isNull("MPR_RSN")) {
			row.put("MPR_RSN", detailDataSet.getString("MPR_RSN"));
		}

		row.put("KEYPAD_ENABLED", keypadEnabled);

		VariantHolder success = new VariantHolder();

		if (CounterPriceDialog
				.price(CounterFrame.this, null, row, adjustBase, success)) {
			if (((Boolean) success.value).booleanValue()) {
				detailDataSet.first();
				while (detailDataSet.inBounds()) {
					boolean priceChanged = true;
					boolean allocReqd = false;
					if (row.get("UNIT_PRICE") != null) {
						detailDataSet.setBigDecimal("UNIT_PRICE",
								(BigDecimal) row.get("UNIT_PRICE"));
						detailDataSet.setBigDecimal("FNL_PRICE",
								((BigDecimal) row.get("UNIT_PRICE"))
										.multiply(detailDataSet
												.getBigDecimal("DISC_RATE")));
					} else if (row.get("DISC_RATE") != null) {
						detailDataSet.setBigDecimal("DISC_RATE",
								(BigDecimal) row.get("DISC_RATE"));
						detailDataSet.setBigDecimal("FNL_PRICE", detailDataSet
								.getBigDecimal("UNIT_PRICE").multiply(
										(BigDecimal) row.get("DISC_RATE")));
					} else if (row.get("FNL_PRICE") != null) {
						BigDecimal fnlPrice = (BigDecimal) row.get("FNL_PRICE");
						if (detailDataSet.getBigDecimal("UNIT_PRICE")
								.compareTo(BigDecimal.ZERO) == 0) {
							detailDataSet.setBigDecimal("UNIT_PRICE", fnlPrice);
							detailDataSet.setBigDecimal("DISC_RATE",
									BigDecimal.ONE);
						} else {
							detailDataSet.setBigDecimal("DISC_RATE", fnlPrice
									.divide(detailDataSet
											.getBigDecimal("UNIT_PRICE"),
											detailDataSet.getColumn("DISC_RATE")
													.getScale(),
											BigDecimal.ROUND_HALF_UP));
						}
						detailDataSet.setBigDecimal("FNL_PRICE",
								(BigDecimal) row.get("FNL_PRICE"));
					} else if (row.get("DISC_VAL") != null
							|| row.get("VAL") != null) {
						if (row.get("DISC_VAL") != null) {
							BigDecimal discVal = (BigDecimal) row
									.get("DISC_VAL");
							row.put("VAL", detailDataSet.getBigDecimal("VAL")
									.subtract(discVal));
						}
						BigDecimal val = (BigDecimal) row.get("VAL");

						if (detailDataSet.getBigDecimal("QTY").compareTo(
								BigDecimal.ZERO) == 0
								|| detailDataSet.getBigDecimal("QTY")
										.compareTo(BigDecimal.ZERO) > 0
								&& val.compareTo(BigDecimal.ZERO) < 0
								|| detailDataSet.getBigDecimal("QTY")
										.compareTo(BigDecimal.ZERO) < 0
								&& val.compareTo(BigDecimal.ZERO) > 0) {
							detailDataSet.next();
							continue;
						}

						if (roundUnit != null) {
							val = roundUnit.round(val);
							row.put("VAL", val);
						}
						detailDataSet.setBigDecimal("FNL_PRICE", val
								.divide(detailDataSet.getBigDecimal("QTY"),
										detailDataSet.getColumn("FNL_PRICE")
												.getScale(),
										BigDecimal.ROUND_HALF_UP));
						if (detailDataSet.getBigDecimal("UNIT_PRICE")
								.compareTo(BigDecimal.ZERO) == 0) {
							detailDataSet.setBigDecimal("UNIT_PRICE",
									detailDataSet.getBigDecimal("FNL_PRICE"));
							detailDataSet.setBigDecimal("DISC_RATE",
									BigDecimal.ONE);
						} else {
							detailDataSet.setBigDecimal("DISC_RATE",
									detailDataSet.getBigDecimal("FNL_PRICE")
											.divide(
													detailDataSet
															.getBigDecimal("UNIT_PRICE"),
													detailDataSet.getColumn(
															"DISC_RATE")
															.getScale(),
													BigDecimal.ROUND_HALF_UP));
						}

						allocReqd = true;
					} else {
						priceChanged = false;
					}

					if (priceChanged) {
						if (detailDataSet.getBigDecimal("DISC_RATE")
								.compareTo(BigDecimal.ONE) > 0) {
							throw new RuntimeException(
									MessageFormat
											.format(
													DataModel
															.getDefault()
															.getSentence(
																	"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
													DataModel
															.getDefault()
															.getCaption(
																	"RLB_DTL.DISC_RATE"),
													BigDecimal.ONE));
						}

						detailDataSet.setBigDecimal("ORG_UNIT_PRICE",
								detailDataSet.getBigDecimal("UNIT_PRICE"));
						detailDataSet.setBigDecimal("ORG_DISC_RATE",
								detailDataSet.getBigDecimal("DISC_RATE"));
						detailDataSet.setBigDecimal("ORG_FNL_PRICE",
								detailDataSet.getBigDecimal("FNL_PRICE"));

						detailDataSet.setBigDecimal("VIP_DISC_RATE",
								detailDataSet.getBigDecimal("DISC_RATE"));
						detailDataSet.setBigDecimal("SGL_DISC_RATE",
								detailDataSet.getBigDecimal("DISC_RATE"));
						detailDataSet.setBigDecimal("WHL_DISC_RATE",
								detailDataSet.getBigDecimal("DISC_RATE"));

						calculateLineValues();

						if (allocReqd && priceChanged && row.get("VAL") != null) {
							BigDecimal val = (BigDecimal) row.get("VAL");
							if (detailDataSet.getBigDecimal("QTY").compareTo(
									BigDecimal.ZERO) != 0) {
								detailDataSet.setBigDecimal("FNL_PRICE", val
										.divide(detailDataSet
												.getBigDecimal("QTY"),
												detailDataSet.getColumn(
														"FNL_PRICE").getScale(),
												BigDecimal.ROUND_HALF_UP));
							}
							detailDataSet.setBigDecimal("VAL", val);
						}
					}

					detailDataSet.setString("RT_MODE", "MP");

					if (row.get("MPR_RSN") != null) {
						detailDataSet.setString("MPR_RSN", (String) row
								.get("MPR_RSN"));
					}

					detailDataSet.post();
					detailDataSet.next();
				}
			} else {
				detailDataSet.setBigDecimal("UNIT_PRICE", (BigDecimal) row
						.get("UNIT_PRICE"));
				detailDataSet.setBigDecimal("DISC_RATE", (BigDecimal) row
						.get("DISC_RATE"));
				detailDataSet
						.setBigDecimal("FNL_PRICE", (BigDecimal) row
								.get("FNL_PRICE"));

				detailDataSet.setBigDecimal("ORG_UNIT_PRICE", (BigDecimal) row
						.get("UNIT_PRICE"));
				detailDataSet.setBigDecimal("ORG_DISC_RATE", (BigDecimal) row
						.get("DISC_RATE"));
				detailDataSet.setBigDecimal("ORG_FNL_PRICE", (BigDecimal) row
						.get("FNL_PRICE"));

				detailDataSet.setBigDecimal("VIP_DISC_RATE", detailDataSet
						.getBigDecimal("DISC_RATE"));
				detailDataSet.setBigDecimal("SGL_DISC_RATE", detailDataSet
						.getBigDecimal("DISC_RATE"));
				detailDataSet.setBigDecimal("WHL_DISC_RATE", detailDataSet
						.getBigDecimal("DISC_RATE"));

				detailDataSet.setString("RT_MODE", "MP");

				if (row.get("MPR_RSN") != null) {
					detailDataSet.setString("MPR_RSN", (String) row
							.get("MPR_RSN"));
				}

				calculateLineValues();

				BigDecimal val = (BigDecimal) row.get("VAL");

				if (val != null) {
					if (roundUnit != null) {
						val = roundUnit.round(val);
					}
					detailDataSet.setBigDecimal("VAL", val);

					if (detailDataSet.getBigDecimal("QTY").compareTo(
							BigDecimal.ZERO) != 0) {
						detailDataSet.setBigDecimal("FNL_PRICE", val
								.divide(detailDataSet.getBigDecimal("QTY"),
										detailDataSet.getColumn("FNL_PRICE")
												.getScale(),
										BigDecimal.ROUND_HALF_UP));
					}

					detailDataSet.post();
				}
			}

			recalcTotals();

			runInlets("detailPrice");

			refreshCustomerDisplay();
		}
	}
}

private StorageDataSet detailDataSet;

private StorageDataSet masterDataSet;

private class DetailRemarkAction extends AbstractAction {
	DetailRemarkAction() {
		super(resourceBundle.getString("ACT_DETAIL_REMARK"), null);
		putValue(Action.SHORT_DESCRIPTION, resourceBundle
				.getString("ACT_B_DETAIL_REMARK"));
	}

	public void actionPerformed(ActionEvent e) {
		if (!wireWorker.isIdle()) {
			return;
		}

		Object dummy = null;

		HashMap row = new HashMap();
		row.put("REMARKS", detailDataSet.getString("REMARKS"));
		row.put("RLB_DTL_ATTR_1", detailDataSet.getString("RLB_DTL_ATTR_1"));
		row.put("RLB_DTL_ATTR_2", detailDataSet.getString("RLB_DTL_ATTR_2"));

		HashMap rst = RetailDetailRemarksInputDialog.input(CounterFrame.this,
				null, row);
		if (rst != null) {

			detailDataSet.setString("REMARKS", (String) rst.get("REMARKS"));
			detailDataSet.setString("RLB_DTL_ATTR_1", (String) rst
					.get("RLB_DTL_ATTR_1"));
			detailDataSet.setString("RLB_DTL_ATTR_2", (String) rst
					.get("RLB_DTL_ATTR_2"));

			runInlets("detailRemark");
		}
	}
}

private SettleAction settleAction = new SettleAction();

private JLabel infoLabel;

private JTextField inputField;

private BigDecimal adjustBase = null;

private VisibleWireWorker wireWorker = new VisibleWireWorker();

private boolean ready = true;

private RoundUnit roundUnit = null;

private String currentMode;

private boolean keypadEnabled = false;

private boolean approveAccess = false;

private ArrayList<String> keyList = new ArrayList<>();

private static ResourceBundle resourceBundle = ResourceBundle
		.getBundle(CounterFrame.class.getPackage().getName() + ".Res");
}
