package com.jalratro.crosslink.retail.order.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.retail.document.client.MallCounterSelectDialog;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CustomerSubscribeFrame extends FunctionFrame {
	private JTextField shopNumField;

	private JCheckBox hintCheckBox;

	private JPanel hintPanel;

	private JPanel basicPanel;

	private JdbComboBox rccComboBox;

	private JdbDatePicker datePicker;

	private JdbComboBox enableCombo;

	private JdbButton fchShopNumButton;

	private JdbTextField custNumField2;

	private JLabel custLabel;

	private JdbTextField freightField;

	private JdbTextField custNumField;

	private javax.swing.JTabbedPane tabbedPane;

	/**
	 * 移动更正键盘启用
	 */
	private boolean keypadEnabled = false;

	/**
	 * 卡数据
	 */
	private Record cardRecord = null;

	private BigDecimal unitId; // 主体

	private BigDecimal shopId; // 门店
	
	private com.borland.dx.dataset.StorageDataSet masterDataSet;
	
	private String pendingText = "";
	
	/**
	 * 本地品牌标识
	 */
	private String brandId = null;

	/**
	 * 电话号理格式
	 */
	private String phonePattern = "";

	private Record counterRecord = null;

	private String lastText = "";

	private CashDrawer cashDrawer = null;

	private boolean fillingFromCard = false;

	private boolean sellerRequired = true;

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(CustomerSubscribeFrame.class.getPackage().getName()
					+ ".Res");

	private class HintSwitchAction extends AbstractAction {
		public HintSwitchAction() {
			super(DataModel.getDefault().getCaption("PROMPT"), null);
			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("PROMPT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// When triggered from a menu or key rather than the check box, the box is toggled here
			// so the panel and box stay in step.
			if (e.getSource() != hintCheckBox) {
				hintCheckBox.setSelected(!hintCheckBox.isSelected());
			}

			hintPanel.setVisible(hintCheckBox.isSelected());

			updateHintLayout();
		}
	}

	private class HelpAction extends AbstractAction {
		HelpAction() {
			super(DataModel.getDefault().getCaption("HELP"), null);

			this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
					.getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons"
									+ "/help.png")));

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("HELP"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Help is ignored while a background call is running.
			if (!wireWorker.isIdle()) {
				return;
			}

			HelpManager.getDefault().showTopic(
					CustomerSubscribeFrame.this.getClass().getName());
		}
	}

	private class HomeAction extends AbstractAction {
		HomeAction() {
			super(DataModel.getDefault().getCaption("HOME"), null);

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("HOME"));
		}

		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (tabbedPane.getSelectedComponent() != basicPanel) {
				tabbedPane.setSelectedComponent(basicPanel);
			}

			rccComboBox.requestFocusInWindow();
		}
	}


	private class MasterDataSetAddressColumnCustAddrEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			// Each pair maps a dataset column to an address part; the editor reads and writes all
			// five together.
			String link = "CUST_PSTD:POSTCODE;CUST_PVN:PROVINCE;CUST_CTY:CITY"
					+ ";CUST_DIST:DISTRICT;CUST_ADDR:ADDRESS";

			HashMap<String, String> map;

			if ((map = AddressEditor.defaultEditor.edit(
					CustomerSubscribeFrame.this, "CUO.CUST_ADDR", AddressEditor
							.getAddress(dataSet, link))) != null) {
				AddressEditor.setAddress(dataSet, link, map);

				Variant value = new Variant();

				// The edited column's own value is returned after the editor has already written
				// every address column.
				value.setString(dataSet.getString(column.getColumnName()));

				return value;
			}

			return null;
		}
	}
	
	/**
	 * 卡号码列改变监听器
	 *
	 */
	private class MasterDataSetCardNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant action) {
			// Writing the customer fields below fires other column listeners; this guard stops
			// them re-entering card lookup while the card is being applied.
			if (fillingFromCard) {
				return;
			}

			if (action.getString().length() == 0) {
				action.setNull(1);
			} else {
				Card card = (Card) new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Card.class);

				VariantHolder rs = new VariantHolder();

				rs.value = new TransientRecordSet();

				String cardNum = action.getString();

				VariantHolder errMsg = new VariantHolder();

				try {
					if (!card.checkUsable(cardNum, rs, errMsg)) {
						throw new Exception((String) errMsg.value);
					}

					cardRecord = ((RecordSet) rs.value).getRecord(0);

					/** 卡检测，仅能对状态为启用的卡操作 */
					if (!cardRecord.getField("CARD_STATUS").getString()
							.equals("A")) {
						cardRecord = null;

						action.setNull(1);

						throw new Exception(MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_OBJECT_IS_NOT_VALID"), DataModel
								.getDefault().getCaption("CARD"), cardNum));
					}

					// fillingFromCard is raised only around the writes and always reset in
					// finally, so a failed write cannot leave the validators switched off.
					fillingFromCard = true;

					try {
						dataSet.setBigDecimal("CUST_ID",
								cardRecord.getField("CUST_ID").getNumber());
						dataSet.setBigDecimal("CUST_OWNER_ID", cardRecord
								.getField("OWNER_ID").getNumber());
						dataSet.setString("CUST_NUM", cardRecord.getField(
								"CUST_NUM").getString());
						dataSet.setString("CUST_NAME", cardRecord.getField(
								"CUST_NAME").getString());
					} finally {
						fillingFromCard = false;
					}

				} catch (Exception e) {
					// Every failure is rethrown as a data-aware error tied to custNumField so
					// focus returns there.
					throw new DataAwareException(1004,
							e.getMessage(), column, custNumField);
				} finally {
					// The card record is dropped after every attempt, success or failure, so
					// nothing from one card leaks into the next lookup.
					cardRecord = null;
				}
			}
		}
	}
	
	/**
	 * 免费配送改变监听器
	 *
	 */
	private class MasterDataSetColumnFreePstgChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant action) {
			// Free postage "T" clears the freight and locks its field; the field is editable only
			// when the dataset allows updates and postage is not free.
			boolean value = !action.isNull() && action.getString().equals("T");

			if (value) {
				dataSet.setAssignedNull("FREIGHT");
			}

			freightField.setEditable(masterDataSet.isEnableUpdate() && !value);
		}
	}
	
	private class MasterDataSetCounterNumColumnChangeListener extends
	ColumnChangeAdapter {

	@Override
	public void validate(DataSet dataSet, Column column, Variant action)
			throws Exception {

		// An empty counter number stores null and clears the counter id, name, brand and cached
		// record together so no stale counter survives.
		if (action.getString().length() == 0) {
			action.setNull(1);

			dataSet.setAssignedNull("COUNTER_ID");
			dataSet.setAssignedNull("COUNTER_NAME");

			brandId = null;
			counterRecord = null;
		} else {
			// counterRecord is reused when it already matches the typed number, so a pick from the
			// counter dialog is not fetched again from the server.
			if (counterRecord == null
					|| !counterRecord.getField("SHOP_NUM").getString().equals(
							action.getString())) {
				Shop shop = (Shop) new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Shop.class);

				VariantHolder rs = new VariantHolder();

				// Shop.get fills a four-slot array; only slot 0 is read here, so only it is
				// allocated.
				rs.value = new RecordSet[] { new TransientRecordSet(), null,
						null, null };

				VariantHolder errMsg = new VariantHolder();

				Object[] params = new Object[] { action.getString(), unitId }; 

				try {
					if (!shop.get(params, rs, errMsg)) {
						throw new Exception((String) errMsg.value);
					}

					counterRecord = ((RecordSet[]) rs.value)[0].getRecord(0);

				} catch (Exception e) {
					throw new DataAwareException(1004,
							e.getMessage(), column);
				}
			}

			// A counter is accepted only when its parent shop equals this frame's shopId;
			// otherwise the counter fields are blanked and brandId cleared, but the value still
			// passes validation.
			if (counterRecord.getField("PARN_SHOP_ID").getNumber().compareTo(
					shopId) != 0) {
				JOptionPane
						.showMessageDialog(
								CustomerSubscribeFrame.this,
								resourceBundle
										.getString("MSG_COUNTER_IS_NOT_BELONG_TO_SHOP"),
								CustomerSubscribeFrame.this.getTitle(),
								1);

				dataSet.setBigDecimal("COUNTER_ID", null);
				dataSet.setString("COUNTER_NUM", "");
				dataSet.setString("COUNTER_NAME", "");

				brandId = null;
			} else {
				dataSet.setBigDecimal("COUNTER_ID", counterRecord.getField(
						"SHOP_ID").getNumber());
				dataSet.setString("COUNTER_NAME", counterRecord.getField(
						"SHOP_NAME").getString());
				dataSet.setBigDecimal("OWNER_ID", counterRecord.getField(
						"OWNER_ID").getNumber());

				brandId = counterRecord.getField("BRAND_ID").getString();
			}

			// Whether a seller is required follows the counter's SV_ENABLED flag, set even when
			// the counter was rejected for belonging to another shop.
			sellerRequired = BoolStr.getBoolean(counterRecord
					.getField("SV_ENABLED").getString());
		}
	}
}
	private class MasterDataSetCounterNumColumnCustomEditListener implements
	ColumnCustomEditListener {

	@Override
	public Variant customEdit(DataSet dataSet, Column column) {
		ConditionTree conditionTree = new ConditionTree();

		// The counter dialog lists only shops with status "A".
		ConditionLeafNode node = new ConditionLeafNode("SHOP_STATUS", 22, "=");
		node.setString("A");
		conditionTree.setRoot(node);

		HashMap<String, Object> sysVars = new HashMap<String, Object>();
		
		sysVars.put("KEYPAD_ENABLED", keypadEnabled);
		
		RecordSet recordSet;
		
		if ((recordSet = MallCounterSelectDialog
				.select(CustomerSubscribeFrame.this, sysVars, shopId,
						conditionTree, false, true)) != null) {
			// The chosen record is cached so the validator that follows does not fetch it again.
			counterRecord = recordSet.getRecord(0);

			Variant value = new Variant(16);

			value.setString(counterRecord.getField("SHOP_NUM").getString());

			return value;
		}

		return null;
	}
}

	/**
	 * 客户手机号码改变监听器
	 *
	 */
	private class MasterDataSetCustMblNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant action) {
			// Blank input or an empty pattern skips the check, so the mobile number is only
			// validated when a pattern has been set.
			if (fillingFromCard || action.getString().length() == 0
					|| pendingText.length() == 0) {
				return;
			}

			if (!java.util.regex.Pattern.compile(pendingText)
					.matcher(action.getString()).matches()) {
				throw new DataSetException(DataModel.getDefault().getSentence(
						"MSG_INVALID_MOBILE_NUMBER"));
			}
		}
	}

	/**
	 * 客户电话号码改改变监听器
	 *
	 */
	private class MasterDataSetCustTelNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant action) {
			// Blank input or an empty phonePattern skips the check; otherwise the whole number
			// must match the pattern.
			if (fillingFromCard || action.getString().length() == 0
					|| phonePattern.length() == 0) {
				return;
			}

			if (!java.util.regex.Pattern.compile(phonePattern)
					.matcher(action.getString()).matches()) {
				throw new DataSetException(DataModel.getDefault().getSentence(
						"MSG_INVALID_PHONE_NUMBER"));
			}
		}
	}

	/**
	 * 配送方式改变监听器
	 *
	 */
	private class MasterDataSetDelivWayColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant action) {
			// Delivery way "S" forces free postage and enables the pickup shop controls; any other
			// way clears a set pickup shop.
			boolean value = !action.isNull() && action.getString().equals("S");

			if (value) {
				dataSet.setString("FREE_PSTG", "T");
			} else {
				if (!dataSet.isNull("FCH_SHOP_NUM")) {
					dataSet.setAssignedNull("FCH_SHOP_NUM");
				}
			}

			custLabel.setForeground(value ? SystemColor.activeCaption : null);
			custNumField2.setEditable(value);
			fchShopNumButton.setEnabled(value);
			// The combo box is disabled exactly while the pickup shop controls are enabled.
			enableCombo.setEnabled(!value);
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		@Override
		public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
			// Row validation and action refresh are skipped while card data is being written, so a
			// half-filled row is not checked.
			if (fillingFromCard) {
				return;
			}

			validateRow(dataSet, row);
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (fillingFromCard) {
				return;
			}

			CustomerSubscribeFrame.this.refreshActions();
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow newRow,
				ReadRow oldRow) throws Exception {
			if (fillingFromCard) {
				return;
			}

			validateRow(dataSet, newRow);
		}
	}

	/**
	 * 提货门店编号监听器
	 *
	 */

	private class MasterDataSetFchShopNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant action)
				throws Exception {
			// A pickup shop can only be checked against a retail circle, so RCC_ID must be chosen
			// first; focus moves to its combo box.
			if (dataSet.getString("RCC_ID").length() == 0) {
				rccComboBox.requestFocusInWindow();

				throw new ColumnRequiredException(
						dataSet.getColumn("RCC_ID"), rccComboBox);
			}

			if (action.getString().length() == 0) {
				action.setNull(1);

				dataSet.setAssignedNull("FCH_UNIT_ID");
				dataSet.setAssignedNull("FCH_SHOP_ID");
				dataSet.setAssignedNull("FCH_SHOP_NAME");
			} else {
				try {
					VariantHolder errMsg = new VariantHolder();

					// unitRecord is reused when it matches the typed number, which keeps a
					// selection from the unit dialog without a second lookup.
					if (unitRecord == null
							|| !unitRecord.getField("UNIT_NUM").getString()
									.equals(action.getString())) {
						VariantHolder rs = new VariantHolder();

						rs.value = new TransientRecordSet();

						if (!SysUnitHelper.get(dataSet
								.getBigDecimal("UNIT_ID"),
								action.toString(), "SM;SS", true,
								CustomerSubscribeFrame.this, rs, errMsg)) {
							throw new Exception((String) errMsg.value);
						}

						unitRecord = ((RecordSet) rs.value).getRecord(0);

						// The entered text is replaced by the number the server returns, so the
						// stored value always matches the unit record.
						action.setString(unitRecord.getField("UNIT_NUM")
								.getString());
					}

					RetailCircle retailCircle = (RetailCircle) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(RetailCircle.class);

					VariantHolder rs = new VariantHolder();

					// RetailCircle.get fills a three-slot array; slot 1 holds the circle's shops
					// searched below.
					rs.value = new TransientRecordSet[] { null,
							new TransientRecordSet(), null };

					if (!retailCircle.get(dataSet.getString("RCC_ID"), rs,
							errMsg)) {
						throw new Exception((String) errMsg.value);
					}

					RecordSet r = ((RecordSet[]) rs.value)[1];

					// A shop outside the chosen circle is rejected and the field is put back to
					// its previous FCH_SHOP_NUM value.
					int index = r.locate(0, "SHOP_NUM", action.getString(),
							32);

					if (index >= 0) {
						dataSet.setBigDecimal("FCH_UNIT_ID", r.getRecord(index)
								.getField("OWNER_ID").getNumber());
					} else {
						// 提货门店不属于该零售圈
						unitRecord = null;

						action.setString(dataSet.getString("FCH_SHOP_NUM"));

						throw new Exception(MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_INVALID_OBJECT"), DataModel
								.getDefault().getCaption("FCH_SHOP.FCH_SHOP_NUM"),
								action.getString()));
					}

					dataSet.setBigDecimal("FCH_SHOP_ID", unitRecord.getField(
							"UNIT_ID").getNumber());
					dataSet.setString("FCH_SHOP_NAME", unitRecord.getField(
							"UNIT_NAME").getString());
				} catch (Exception e) {
					throw new DataAwareException(1004,
							e.getMessage(), column, shopNumField);
				}

				// Cleared after a successful check so the next edit looks the unit up afresh.
				unitRecord = null;
			}
		}
	}

	private class MasterDataSetFchShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			// Same rule as validation: the pickup shop dialog needs a retail circle first.
			if (dataSet.getString("RCC_ID").length() == 0) {
				rccComboBox.requestFocusInWindow();

				throw new ColumnRequiredException(
						dataSet.getColumn("RCC_ID"), rccComboBox);
			}

			RecordSet recordSet;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					CustomerSubscribeFrame.this, dataSet
							.getBigDecimal("UNIT_ID"), "SM;SS", null, false,
					true, dataSet.isEditingNewRow() ? "CUSTOMER_ORDER_ADD"
							: "CUSTOMER_ORDER_MODIFY")) != null) {
				unitRecord = recordSet.getRecord(0);

				Variant value = new Variant(16);

				value.setString(unitRecord.getField("UNIT_NUM").getString());

				return value;
			}

			return null;
		}
	}

	private JButton actionButton;

	private Record unitRecord = null;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private RecordSet recordSet = null;
}
