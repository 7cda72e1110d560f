package com.jalratro.crosslink.retail.counter.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.retail.assistant.client.CounterValueAdjustDialog;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.AsynchronousInputDevice;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.client.SysUserValidateDialog;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CounterFrame extends FunctionFrame {
	private StorageDataSet payDataSet;
	private StorageDataSet billHeaderSet;
	private StorageDataSet uidDataSet;
	private StorageDataSet detailSet;
	private StorageDataSet detailDataSet;
	private StorageDataSet masterDataSet;
	private StorageDataSet rlbTppDataSet;
	private StorageDataSet attributeDataSet;
	private JdbTextField customerCodeField;
	private JRadioButton cashRadio;
	private JRadioButton deliveryRadio;
	private JRadioButton bookingRadio;
	private JPanel hintPanel;
	private KeypadPanel keypadPanel;
	private JMenuItem cancelMenuItem;
	private JMenuItem customerOrderMenuItem;
	private JTextField inputField;
	private JRadioButton returnRadio;
	private JRadioButton returnRadio2;
	private JPanel inputPanel;
	private JPanel bottomPanel;
	private TableScrollPane detailScroll;
	private JToolBar detailToolBar;
	private JToolBar mainToolBar;
	private StorageDataSet counterSet;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private boolean firstOpen = true;
	private BigDecimal shopId;
	private BigDecimal adjustBase = null;
	private Date fiscalDate;
	private Date createDate;
	private String counterMode = "SS";
	private boolean locAdopted = true;
	
	
	private boolean editable = true;
	private boolean counterRequired = true;

	private String currentKey;
	private PatternedCodeTable codeTable = null;
	private String currentMode;

	private boolean keypadEnabled = false;
	private ArrayList<AsynchronousInputDevice> inputDevices = new ArrayList<AsynchronousInputDevice>();
	private boolean deviceReadyFlag = false;
	private BigDecimal[] lineValues = null;
	private boolean counterAccess = false;
	private boolean approveAccess = false;
	private boolean keypadWasEnabled = false;
	
	private ArrayList<String> keyList = new ArrayList<String>();
	
	private String exchangeCode;

	
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CounterFrame.class
			.getPackage().getName() + ".Res");

	private class SlRlbNumFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2
					&& CounterFrame.this.customerCodeField.getText().length() > 0) {
				Object[] key = new Object[] { CounterFrame.this.shopId,
						CounterFrame.this.customerCodeField.getText() };
				DocHelper.showByKey(CounterFrame.this, "RLB", key);
			}
		}
	}

	@SuppressWarnings("serial")
	private class TotalValueAction extends AbstractAction {
		TotalValueAction() {
			super(CounterFrame.resourceBundle.getString("ACT_TOTAL_VALUE"),
					null);
			this.putValue(Action.SHORT_DESCRIPTION, CounterFrame.resourceBundle
					.getString("ACT_B_TOTAL_VALUE"));
		}

		public void actionPerformed(ActionEvent e) {
			if ( !CounterFrame.this.wireWorker.isIdle() ) {
				return;
			}
			
			if ( CounterFrame.this.masterDataSet.getBigDecimal("TTL_PAY_VAL")
					.compareTo(BigDecimal.ZERO) != 0 ) {
				Record currentUser = null;
				if ( CounterFrame.this.masterDataSet.isNull("APVR_ID")
						&& !CounterFrame.this.approveAccess ) {
					currentUser = SysUserValidateDialog
							.validate(CounterFrame.this);
					if ( currentUser == null ) {
						return;
					} else {
						VariantHolder msg = new VariantHolder();

						if ( !SysUserPaHelper.validate(
								new BigDecimal[] {
										currentUser.getField("USER_ID")
												.getNumber(),
										(BigDecimal) Consumer
												.getDefaultConsumer().getEnv(
														"OWNER_ID") },
								"RETAIL_BILL_APPROVE", Global.UNKNOWN_ID, msg) ) {
							throw new RuntimeException((String) msg.value);
						}
					}

				}
				CounterFrame.this.masterDataSet.setString("APV_REQD", "T");

				if ( CounterFrame.this.masterDataSet.isNull("APVR_ID") ) {
					if ( CounterFrame.this.approveAccess ) {
						CounterFrame.this.masterDataSet
								.setBigDecimal("APVR_ID",
										(BigDecimal) Consumer
												.getDefaultConsumer().getEnv(
														"USER_ID"));
						CounterFrame.this.masterDataSet.setString("APVR_NUM",
								(String) Consumer.getDefaultConsumer().getEnv(
										"USER_NUMBER"));
						CounterFrame.this.masterDataSet.setString("APVR_PSWD",
								(String) Consumer.getDefaultConsumer().getEnv(
										"USER_PASSWORD"));
					} else {
						CounterFrame.this.masterDataSet.setBigDecimal(
								"APVR_ID", currentUser.getField("USER_ID")
										.getNumber());
						CounterFrame.this.masterDataSet.setString("APVR_NUM",
								currentUser.getField("USER_NUM").getString());
						CounterFrame.this.masterDataSet.setString("APVR_PSWD",
								currentUser.getField("USER_PSWD").getString());
					}
				}

				HashMap map = new HashMap();
				map.put("TITLE", CounterFrame.resourceBundle
						.getString("ACT_TOTAL_VALUE"));
				map.put("KEYPAD_ENABLED", Boolean.valueOf(CounterFrame.this.keypadEnabled));

				HashMap inArgs = new HashMap();
				inArgs.put("VAL", CounterFrame.this.masterDataSet
						.getBigDecimal("TTL_PAY_VAL"));
				if ( CounterValueAdjustDialog.adjust(CounterFrame.this, map,
						inArgs) ) {
					BigDecimal newValue = (BigDecimal) inArgs.get("VAL");
					String reason = (String) inArgs.get("MPR_RSN");

					CounterFrame.this.applyDiscount(newValue, reason,
							CounterFrame.this.adjustBase);
					CounterFrame.this.refreshCustomerDisplay();

				}

				return;
			} else {
				return;
			}
		}
	};

	@SuppressWarnings("serial")
	private class TotalValueAdjustAction extends AbstractAction {
		TotalValueAdjustAction() {
			super(CounterFrame.resourceBundle
					.getString("ACT_TOTAL_VALUE_ADJUST"), null);
			this.putValue(Action.SHORT_DESCRIPTION,
					CounterFrame.resourceBundle
							.getString("ACT_B_TOTAL_VALUE_ADJUST"));
		}

		public void actionPerformed(ActionEvent e) {
			if ( !CounterFrame.this.wireWorker.isIdle() ) {
				return;
			}

			HashMap map = new HashMap();
			map.put("TITLE", CounterFrame.resourceBundle
					.getString("ACT_TOTAL_VALUE_ADJUST"));
			if ( CounterFrame.this.lineValues != null ) {
				if ( CounterFrame.this.lineValues[0] != null ) {
					map.put("MIN_VAL",
							CounterFrame.this.masterDataSet
									.getBigDecimal("TTL_PAY_VAL").add(
											CounterFrame.this.lineValues[0]));
				}
				if ( CounterFrame.this.lineValues[1] != null ) {
					map.put("MAX_VAL",
							CounterFrame.this.masterDataSet
									.getBigDecimal("TTL_PAY_VAL").add(
											CounterFrame.this.lineValues[1]));
				}

			}

			HashMap inArgs = new HashMap();
			map.put("KEYPAD_ENABLED", Boolean.valueOf(CounterFrame.this.keypadEnabled));
			inArgs.put("VAL", CounterFrame.this.masterDataSet
					.getBigDecimal("TTL_PAY_VAL"));
			if ( CounterValueAdjustDialog.adjust(CounterFrame.this, map, inArgs) ) {
				BigDecimal newValue = (BigDecimal) inArgs.get("VAL");
				String reason = (String) inArgs.get("MPR_RSN");

				CounterFrame.this.applyDiscount(newValue, reason,
						(BigDecimal) null);
				CounterFrame.this.runInlets("totalValueAdjust");
				CounterFrame.this.refreshCustomerDisplay();
			}

			return;
		}
	};

	@SuppressWarnings("serial")
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
			this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
					.getClassLoader().getResource(
							"com/jalratro/workbench/resources/"
									+ "buttons/suspend.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SUSPEND"));
		}

		public void actionPerformed(ActionEvent e) {
			if ( !CounterFrame.this.wireWorker.isIdle() ) {
				return;
			}

			CounterFrame.this.masterDataSet.setBigDecimal("SHOP_ID",
					CounterFrame.this.shopId);
			CounterFrame.this.masterDataSet.setDate("FSCL_DATE",
					new java.sql.Date(CounterFrame.this.fiscalDate.getTime()));

			CounterFrame.this.masterDataSet.setBigDecimal("UNIT_ID",
					(BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID"));

			CounterFrame.this.masterDataSet.setString("SHOP_TYPE",
					CounterFrame.this.counterMode);
			CounterFrame.this.masterDataSet.setString("LOC_ADOPTED",
					BoolStr.getString(CounterFrame.this.locAdopted));
			CounterFrame.this.masterDataSet.setString("CUST_VALD", "F");
			if ( CounterFrame.this.masterDataSet.getString("APV_REQD")
					.length() == 0 ) {
				CounterFrame.this.masterDataSet.setString("APV_REQD", "F");
			}

			if ( CounterFrame.this.counterMode.equals("ML")
					&& !CounterFrame.this.counterRequired
					&& !CounterFrame.this.detailDataSet.isEmpty() ) {
				CounterFrame.this.masterDataSet
						.setBigDecimal("COUNTER_ID",
								CounterFrame.this.detailDataSet
										.getBigDecimal("COUNTER_ID"));
			}
			if ( CounterFrame.this.returnRadio2.isSelected()
					|| CounterFrame.this.returnRadio.isSelected()
					|| CounterFrame.this.deliveryRadio.isSelected() ) {
				CounterFrame.this.masterDataSet.setString("RLB_KIND", "S");
			} else {
				CounterFrame.this.masterDataSet.setString("RLB_KIND", "B");
			}
			if ( !(CounterFrame.this.returnRadio2.isSelected() || CounterFrame.this.returnRadio
					.isSelected()) ) {
				if ( CounterFrame.this.bookingRadio.isSelected() ) {
					CounterFrame.this.masterDataSet.setAssignedNull("SL_RLB_NUM");
					CounterFrame.this.masterDataSet.setAssignedNull("BK_RLB_NUM");
				} else if ( CounterFrame.this.deliveryRadio.isSelected() ) {
					CounterFrame.this.masterDataSet.setAssignedNull("SL_RLB_NUM");
				} else if ( CounterFrame.this.cashRadio.isSelected() ) {
					CounterFrame.this.masterDataSet.setAssignedNull("SL_RLB_NUM");
				}
			} else if ( !CounterFrame.this.editable
					&& !CounterFrame.this.deviceReadyFlag ) {
				CounterFrame.this.masterDataSet.setAssignedNull("SL_RLB_NUM");
				CounterFrame.this.masterDataSet.setAssignedNull("BK_RLB_NUM");
			}

			boolean rgFound = false;

			if ( CounterFrame.this.bookingRadio.isSelected() ) {
				Variant v = new Variant();

				for (int i = 0; i < CounterFrame.this.detailDataSet.getRowCount(); i++) {

					CounterFrame.this.detailDataSet.getVariant("BKS_MODE", i,
							v);
					if ( !v.isNull() && v.getString().equals("RG") ) {
						rgFound = true;
						break;
					}
				}
				if ( !rgFound ) {
					if ( CounterFrame.this.masterDataSet.getString("CUO_NUM")
							.equals("#") ) {

						CounterFrame.this.masterDataSet.setAssignedNull("CUO_NUM");
					}
				}
			}

			CounterFrame.this.masterDataSet.setString("PROGRESS", "PG");

			CounterFrame.this.masterDataSet.post();
			CounterFrame.this.detailDataSet.post();
			CounterFrame.this.payDataSet.post();
			CounterFrame.this.billHeaderSet.post();
			CounterFrame.this.uidDataSet.post();
			CounterFrame.this.detailSet.post();

			CounterFrame.this.billHeaderSet.first();

			// copy each row into payDataSet under the negated line number
			while (CounterFrame.this.billHeaderSet.inBounds()) {
				if ( CounterFrame.this.billHeaderSet.isNull("LINE_NUM") ) {
					CounterFrame.this.billHeaderSet.setBigDecimal("LINE_NUM",
							CounterFrame.this.billHeaderSet
									.getBigDecimal("MAX_LINE_NUM"));
				}

				CounterFrame.this.payDataSet.insertRow(false);
				CounterFrame.this.billHeaderSet.copyTo(CounterFrame.this.payDataSet);
				CounterFrame.this.payDataSet.setBigDecimal("LINE_NUM",
						CounterFrame.this.billHeaderSet.getBigDecimal(
								"LINE_NUM").negate());
				CounterFrame.this.payDataSet.post();
				CounterFrame.this.billHeaderSet.next();
			}

			CounterFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					RetailBill retailBill = (RetailBill) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(RetailBill.class);
					VariantHolder ret = new VariantHolder();
					DeltaRecordSet[] requestDataSet = new DeltaRecordSet[] {
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet() };
					DataSetHelper.saveToDeltaRecordSet(
							CounterFrame.this.masterDataSet, requestDataSet[0], false, false);
					DataSetHelper.saveToDeltaRecordSet(
							CounterFrame.this.detailDataSet, requestDataSet[1], false, false);
					DataSetHelper.saveToDeltaRecordSet(CounterFrame.this.payDataSet,
							requestDataSet[2], false, false);
					DataSetHelper.saveToDeltaRecordSet(CounterFrame.this.uidDataSet,
							requestDataSet[3], false, false);
					DataSetHelper.saveToDeltaRecordSet(CounterFrame.this.detailSet,
							requestDataSet[4], false, false);
					DataSetHelper.saveToDeltaRecordSet(
							CounterFrame.this.attributeDataSet, requestDataSet[5], false, false);
					DataSetHelper.saveToDeltaRecordSet(CounterFrame.this.rlbTppDataSet,
							requestDataSet[6], false, false);

					VariantHolder out = new VariantHolder();
					VariantHolder rlbNum = new VariantHolder();
					if ( !CounterFrame.this.masterDataSet.isNull("RLB_NUM") ) {
						if ( requestDataSet[0].recordCount() == 0 ) {
							requestDataSet[0].setTrace(false);

							Record r = new Record(requestDataSet[0].getFormat());
							DataRow row = new DataRow(
									CounterFrame.this.masterDataSet);
							CounterFrame.this.masterDataSet.getDataRow(row);
							DataSetHelper.saveRowToRecord(row, r);

							requestDataSet[0].append(
									(int) CounterFrame.this.masterDataSet
											.getInternalRow(), 2, r, (Record) r
											.clone());

							requestDataSet[0].setTrace(true);
						}
						if ( !retailBill
								.modify(
										new Object[] {
												CounterFrame.this.shopId,
												CounterFrame.this.masterDataSet
														.getString("RLB_NUM") },
										requestDataSet, rlbNum, out, ret) ) {
							throw new Exception((String) ret.value);
						}
					} else {
						if ( !retailBill.add(null, requestDataSet, rlbNum, out,
								ret) ) {
							throw new Exception((String) ret.value);
						}
					}

					return out.value;
				}
			});

			CounterFrame.this.wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					CounterFrame.this.wireWorker.setHook(null);

					CounterFrame.this.runInlets("suspend");
					CounterFrame.this.resetOrder();
				}
			});

			CounterFrame.this.wireWorker.start();
		}
	};

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			CounterFrame.this.hintPanel.setMinimumSize(CounterFrame.this.hintPanel.getSize());
			if ( !CounterFrame.this.firstOpen ) {
				return;
			}

			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { CounterFrame.this.counterSet }, CounterFrame.this);

			CounterFrame.this.wireWorker.attachDesktop(CounterFrame.this.getTitle(),
					3, CounterFrame.this.bottomPanel, new Component[] {
							CounterFrame.this.mainToolBar,
							CounterFrame.this.inputPanel });

			CounterFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object ret1 = CounterFrame.this.loadCounterSettings();
					CounterFrame.this.checkAccess();

					return ret1;
				}
			});

			CounterFrame.this.wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result1) {
					CounterFrame.this.wireWorker.setHook(null);
					CounterFrame.this.wireWorker.setCorrector(null);
					CounterFrame.this.wireWorker.setResumer(null);

					CounterFrame.this.firstOpen = false;
					boolean success = true;
					try {
						CounterFrame.this.loadCounterData(result1);
					} catch (Exception e) {
						success = false;

						JOptionPane.showMessageDialog(CounterFrame.this,
								ExceptionFormat.format(e),
								CounterFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
					}
					if ( !CounterFrame.this.counterAccess || !success ) {
						CounterFrame.this
								.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				}
			});

			CounterFrame.this.wireWorker
					.setCorrector(new WireWorker.Corrector() {
						public void correct(Throwable t) {
							CounterFrame.this
									.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					});

			CounterFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					CounterFrame.this
							.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			CounterFrame.this.wireWorker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			if ( CounterFrame.this.detailDataSet.getRowCount() > 0 ) {
				int answer = JOptionPane.showConfirmDialog(CounterFrame.this,
						CounterFrame.resourceBundle
								.getString("MSG_EXIT_COUNTER_PROMPT"),
						CounterFrame.this.getTitle(), JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);

				switch (answer) {
				case JOptionPane.OK_OPTION:
					CounterFrame.this.wireWorker.interrupt();

					CounterFrame.this.dispose();
					break;
				case JOptionPane.CANCEL_OPTION:
					break;
				default:
					CounterFrame.this.wireWorker.interrupt();

					CounterFrame.this.dispose();
				}
			} else {
				CounterFrame.this.wireWorker.interrupt();

				CounterFrame.this.dispose();
			}
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			CounterFrame.this.keypadWasEnabled = FloatingKeypad.isEnabled();
			FloatingKeypad.setEnabled(CounterFrame.this.keypadWasEnabled && !CounterFrame.this.keypadPanel.isVisible());
			CounterFrame.this.bindKeys();
		}

		public void internalFrameDeactivated(InternalFrameEvent e) {
			FloatingKeypad.setEnabled(CounterFrame.this.keypadWasEnabled);
			CounterFrame.this.clearKeyBindings();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			for (AsynchronousInputDevice inputDevice : CounterFrame.this.inputDevices) {
				try {
					inputDevice.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			JToolBar[] toolBars = new JToolBar[] { CounterFrame.this.mainToolBar,
					CounterFrame.this.detailToolBar };

			for (JToolBar toolBar : toolBars) {
				Container ancestor = toolBar.getTopLevelAncestor();

				if ( ancestor instanceof Window ) {
					((Window) ancestor).dispose();
				}
			}

			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { CounterFrame.this.counterSet });

			CounterFrame.this.clearKeyBindings();
		}
	};

}
