package com.jalratro.crosslink.purchase.fair.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class PurchaseFairOrderFrame extends FunctionFrame {
	private static ResourceBundle resources = ResourceBundle.getBundle(
			PurchaseFairOrderFrame.class.getPackage().getName() + ".Res");

	private JToolBar mainToolBar;

	private JButton refreshButton;

	private JPanel mainPanel;

	private JPanel cardPanel;

	private JPanel westPanel;

	private JLabel fairLabel;

	private JComboBox fairCombo;

	private JdbComboBox puiNumCombo;

	private JLabel puiNumLabel;

	private JPanel detailPanel;

	private JdbTable detailTable;

	private JdbButton actionButton;

	private JTextField inputField;

	private JComboBox puiTypeCombo;

	private JCheckBox spreadCheckBox;

	private StorageDataSet detailDataSet2;

	private TdDataSet detailDataSet;

	private StorageDataSet bxiDataSet;

	private TdDataSet bxiDataSet2;

	private RecordSet rtoRecordSet = null;
	private boolean bxiEnabled = false;

	private boolean exitPending = false;

	private boolean firstOpen = true;

	private boolean dataModified = false;

	private boolean ignoreChanges = false;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private boolean autoRefresh = true;

	private RefreshAction refreshAction = new RefreshAction();
	private SaveAction saveAction = new SaveAction();

	private class SaveAction extends AbstractAction {
		public SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				this
						.putValue(
								Action.SMALL_ICON,
								new ImageIcon(
										this
												.getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/save.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SAVE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Pending edits are posted first so the delta holds what is on screen. In box mode the
			// box rows are saved; otherwise the detail rows are saved.
			DeltaRecordSet detailDeltaRecordSet2 = new DeltaRecordSet();
			if (bxiEnabled) {
				bxiDataSet2.post();
				DataSetHelper.saveToDeltaRecordSet(bxiDataSet2,
						detailDeltaRecordSet2, false, false);
			} else {
				if (spreadCheckBox.isSelected()) {
					detailDataSet.post();
				}
				detailDataSet2.post();
				DataSetHelper.saveToDeltaRecordSet(detailDataSet2,
						detailDeltaRecordSet2, false, false);
			}

			// Ratio rules are checked only when rules exist and the quantities are shown per spec:
			// in box mode, or with the spread view on.
			if (rtoRecordSet != null
					&& rtoRecordSet.recordCount() > 0
					&& (bxiEnabled || spreadCheckBox.isSelected())) { // 有多箱比管理,且箱规/等单量比描述展开(数据同步)
				StorageDataSet dataSet = bxiEnabled ? bxiDataSet2 : detailDataSet;
				String qtyColumnName = bxiEnabled ? "UNIT_QTY" : "QTY$SUM";
				dataSet.first();
				BigDecimal specId = null;
				BigDecimal qty = BigDecimal.ZERO;
				StringBuffer sb = null;
				String tmps = "";
				ArrayList errMsgs = new ArrayList();
				String[] detailCols = { "PROD_CLS.PROD_CLS_CODE",
						"COLOR.COLOR_NAME", "SYS_CODE_DESC.EDITION_DESC",
						"SPEC_SCP.SPEC_SCP_NAME", "PROD_CAT.PROD_CAT_NAME",
						"SYS_CODE_DESC.GENDER_DESC" };
				// The check walks every row of the chosen set. Rows with zero quantity or with no
				// spec breakdown are skipped without checking any rule.
				while (dataSet.inBounds()) {
					// 如果有真实分单行数据关联的件数列大于0,则校验规则(bxiEnabled或者展开等单量比)
					if (dataSet.getBigDecimal(qtyColumnName).compareTo(BigDecimal.ZERO) == 0) {
						dataSet.next();
						continue;
					}

					String egnStr;
					BigDecimal rate;
					if (bxiEnabled) {
						egnStr = dataSet.getString("EGN_STR");
						rate = dataSet.getBigDecimal("BOX");
					} else {
						DataRow rowToCalc = new DataRow(dataSet);
						dataSet.getDataRow(detailTable.getSelectedRow(),
								rowToCalc);
						egnStr = SpecHelper.calculateEigenString(rowToCalc,
								"SPEC_GRP_ID", "QTY");
						rate = BigDecimal.ONE;
					}

					if (egnStr.length() == 0) {
						dataSet.next();
						continue;
					}

					String gender = dataSet.getString("GENDER");
					BigDecimal specToralQty = dataSet.getBigDecimal(qtyColumnName);
					String specScpId = dataSet.isNull("SPEC_SCP_ID") ? dataSet
							.getString("SPEC_GRP_ID") : dataSet
							.getString("SPEC_SCP_ID");
					if (dataSet.isNull("SPEC_SCP_ID")) {
						detailCols[3] = "SPEC_SCP.SPEC_SCP_NAME";
					}
					String prodCatId = dataSet.getString("PROD_CAT_ID");
					BigDecimal[][] eigenItems = SpecHelper.splitEigenString(egnStr);
					HashMap inputSpecQtyMap = new HashMap();

					for (int n = 0; n < eigenItems.length; ++n) {
						BigDecimal qty2;
						// In box mode each spec quantity is per box, so it is multiplied by the
						// box count; 2 per box over 3 boxes gives 6. In the other mode the rate is
						// one.
						inputSpecQtyMap.put(eigenItems[n][0],
								(qty2 = eigenItems[n][1]).multiply(rate)); // 规格数量
					}

					Record rtoRecord = null;
					BigDecimal inputRto = null;
					for (int i = 0; i < rtoRecordSet.recordCount(); i++) {
						rtoRecord = rtoRecordSet.getRecord(i);
						// A rule applies only when it has at least one limit and each of its
						// scope, gender and category fields is "*" or matches the row. A category
						// matches by prefix, so a rule for "01" covers a row category "0102".
						if ((!rtoRecord.getField("MAX_RTO").isNull() || !rtoRecord
								.getField("MIN_RTO").isNull()) // 只有数量比值有效才进行校验(暂不判断其他条件为空的情况)
								&& (rtoRecord.getField("SPEC_SCP_ID")
										.getString().equals("*") || rtoRecord
										.getField("SPEC_SCP_ID").getString()
										.equals(specScpId)) // 只有分区或者特殊分区相符才校验
								&& (rtoRecord.getField("GENDER").getString()
										.equals("*") || rtoRecord.getField(
										"GENDER").getString().equals(gender))
								&& (rtoRecord.getField("PROD_CAT_ID")
										.getString().equals("*") || prodCatId
										.startsWith(rtoRecord.getField(
												"PROD_CAT_ID").getString()))) {
							if (inputSpecQtyMap.get(rtoRecord.getField(
									"SPEC_ID").getNumber()) == null) {
								// A spec named by the rule but absent from the row counts as a
								// ratio of zero, so a minimum limit can still flag it.
								inputRto = BigDecimal.ZERO;
							} else {
								inputRto = (BigDecimal) inputSpecQtyMap
										.get(rtoRecord.getField("SPEC_ID")
												.getNumber()); // 输入框中的规格数量
								// The ratio is this spec's quantity over the row's total, rounded
								// half-up to four places; 6 of a total of 16 gives 0.3750. A zero
								// total never reaches here because rows with a zero quantity are
								// skipped above.
								inputRto = inputRto.divide(specToralQty, 4,
										BigDecimal.ROUND_HALF_UP);
							}

							if ((!rtoRecord.getField("MAX_RTO").isNull() && inputRto
									.compareTo(rtoRecord.getField("MAX_RTO")
											.getNumber()) > 0)
									|| (!rtoRecord.getField("MIN_RTO").isNull() && inputRto
											.compareTo(rtoRecord.getField(
													"MIN_RTO").getNumber()) < 0)) {
								sb = new StringBuffer();

								for (int i2 = 0; i2 < detailCols.length; i2++) {
									if (i2 == 0) {
										sb.append(System
												.getProperty("line.separator"));
									}
									// Each message line is built from the detail columns. The part
									// after the dot is the column read from the row, and the full
									// name is the caption key.
									sb
											.append((i2 != 0 ? ";" : "")
													+ DataModel
															.getDefault()
															.getCaption(
																	detailCols[i2])
													+ ":"
													+ dataSet
															.getString(detailCols[i2]
																	.substring(
																			detailCols[i2]
																					.indexOf('.') + 1,
																			detailCols[i2]
																					.length())));

								}

								// The same row text can break several rules; each text is kept
								// once so the prompt lists a row only once.
								if (!errMsgs.contains(sb.toString())) {
									errMsgs.add(sb.toString());
								}
							}
						}
					}
					dataSet.next();
				}

				if (errMsgs.size() > 0) {
					StringBuffer msg = new StringBuffer(
							resources
									.getString("MSG_TFR_DTL_HAS_CONFLICT_WITH_TFR_SPECT")
									+ sb.toString());

					msg.append(System.getProperty("line.separator"));
					msg.append("MSG_CONTINUE_SAVING_PROMPT");
					// Any answer other than Yes stops the save before the server is called.
					if (JOptionPane
							.showConfirmDialog(PurchaseFairOrderFrame.this, msg
									.toString(), PurchaseFairOrderFrame.this
									.getTitle(), JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE) != 0) {
						return;
					}
				}
			}

			// This runs away from the UI thread and reads the combos and master row as they stand
			// when it runs.
			class SaveWorker implements WireWorker.Worker {
				private Object data;

				public SaveWorker(Object data) {
					this.data = data;
				}

				public Object work() throws Throwable {
					PurchaseFairOrder purchaseFairOrder = (PurchaseFairOrder) (new RMIProxy(
							Consumer.getDefaultConsumer().getSession()))
							.newStub(PurchaseFairOrder.class);
					VariantHolder mfiDataHolder = new VariantHolder();
					mfiDataHolder.value = new TransientRecordSet[3];
					for (int i = 0; i < 3; ++i) {
						((TransientRecordSet[]) mfiDataHolder.value)[i] = new TransientRecordSet();
					}
					VariantHolder message = new VariantHolder();
					HashMap intentInput = new HashMap();
					intentInput.put("PUI_TYPE", ((CodeValue) puiTypeCombo
							.getSelectedItem()).code.toString());
					intentInput.put("BXI_ENABLED", bxiEnabled);
					intentInput.put("RCV_WAREH_ID", masterDataSet
							.getBigDecimal("WAREH_ID"));
					// When there is no order number yet, an intent is built on the server first
					// and its new number is used for the store. When a number already exists, this
					// step is skipped.
					if (masterDataSet.getString("PUI_NUM").length() == 0
							&& !purchaseFairOrder.buildIntent(((CodeValue) fairCombo
									.getSelectedItem()).code.toString(),
									intentInput, mfiDataHolder, message)) {
						throw new Exception((String) message.value);
					}
					String puiNum = "";
					if (masterDataSet.getString("PUI_NUM").length() == 0) {
						puiNum = ((DeltaRecordSet[]) mfiDataHolder.value)[0]
								.getNewRecord(0).getField("PUI_NUM")
								.getString();
					} else {
						puiNum = masterDataSet.getString("PUI_NUM");
					}
					VariantHolder kdpDataHolder = new VariantHolder();
					if (!purchaseFairOrder.store(((CodeValue) fairCombo
							.getSelectedItem()).code.toString(), puiNum, data,
							kdpDataHolder, message)) {
						throw new Exception((String) message.value);
					}
					// The hook reads the first element to get the new order number, so this order
					// must stay as it is.
					return new Object[] { mfiDataHolder.value,
							kdpDataHolder.value };
				}
			}

			wireWorker.setWorker(new SaveWorker(detailDeltaRecordSet2));
			class SaveHook implements WireWorker.Hook {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					String puiNum = "";
					// A newly created number is added to the combo and selected. Changes are
					// ignored during that, so the selection does not trigger a reload.
					if (masterDataSet.getString("PUI_NUM").length() == 0) {
						DeltaRecordSet puiDeltaRecordSet = ((DeltaRecordSet[]) ((Object[]) result)[0])[0];
						if (puiDeltaRecordSet.recordCount() > 0) {
							puiNum = puiDeltaRecordSet.getNewRecord(0)
									.getField("PUI_NUM").getString();
							puiNumCombo.addItem(puiNum);
							ignoreChanges = true;
							try {
								puiNumCombo.setSelectedIndex(puiNumCombo
										.getItemCount() - 1);
							} finally {
								ignoreChanges = false;
							}
						}
					}
					if (bxiEnabled) {
						// Once the server accepts the save, local changes are marked as saved.
						// Moving back to the same row refreshes the bound controls.
						bxiDataSet2.mergeChanges(false);
						if (bxiDataSet2.getRow() >= 0) {
							bxiDataSet2.goToRow(bxiDataSet2.getRow());
						}
					} else {
						detailDataSet2.mergeChanges(false);
						if (detailDataSet2.getRow() >= 0) {
							detailDataSet2.goToRow(detailDataSet2.getRow());
						}
					}
					inputField.setText(null);

					inputField.requestFocusInWindow();

					// The frame is unlocked only after a save succeeds. The closing handler relies
					// on this to decide whether to dispose.
					applyEditLocked(false);
					refreshControlStates();
				}
			}

			wireWorker.setHook(new SaveHook());
			wireWorker.start();
		}
	}

	private StorageDataSet masterDataSet;

	private StorageDataSet prodClsDataSet;

	private StorageDataSet typeDataSet;

	private Record fairRecord;

	/**
	 * This switches the table between the spread view and the plain detail set. It posts any
	 * pending edit first so the edit is not lost in the switch.
	 */
	private class SpreadedCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				// Undo the check box change when the pending edit cannot be posted
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet2, detailTable, ex));
					return;
				}
				throw ex;
			}
			if (spreadCheckBox.isSelected()) {
				detailDataSet.setDataSet(detailDataSet2);
				detailTable.setDataSet(detailDataSet);
			} else {
				detailDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet2);
			}
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			refreshControlStates();
		}
	}

	private class SumAction extends AbstractAction {
		SumAction() {
			super(resources.getString("PURCHASE_FAIR_ORDER_LIST"), null);
			if (!Beans.isDesignTime()) {
				this
						.putValue(
								Action.SMALL_ICON,
								new ImageIcon(
										this
												.getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/sum.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, resources
					.getString("PURCHASE_FAIR_ORDER_LIST"));
		}

		public void actionPerformed(ActionEvent e) {
			new PurchaseFairOrderListFrame().bindParent();
		}
	}

	/**
	 * Choosing another fair clears every detail, box and class set and goes back to the plain
	 * detail card. It reloads only when a warehouse and a fair code are both set.
	 */
	private class TfrNameComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			detailDataSet2.empty();
			detailDataSet2.reset();
			bxiDataSet.empty();
			bxiDataSet.reset();
			bxiDataSet2.empty();
			bxiDataSet2.reset();
			prodClsDataSet.empty();
			prodClsDataSet.reset();
			bxiEnabled = false;
			((CardLayout) cardPanel.getLayout()).show(cardPanel, detailPanel
					.getName());
			if (typeDataSet.rowCount() > 0) {
				puiTypeCombo.setSelectedIndex(0);
			}
			resetView();
			refreshControlStates();
			if (masterDataSet.getString("WAREH_NUM").length() != 0
					&& fairCombo.getSelectedItem() != null
					&& ((CodeValue) fairCombo.getSelectedItem()).code
							.toString().length() != 0) {
				refreshButton.doClick();
			}
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			if (e.getSource() == null) {
				return;
			}

			if (isEditLocked()) {
				switch (JOptionPane
						.showConfirmDialog(
								PurchaseFairOrderFrame.this,
								DataModel
										.getDefault()
										.getSentence(
												"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
								PurchaseFairOrderFrame.this.getTitle(),
								JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE)) {
				case JOptionPane.YES_OPTION:
					// This saves and registers a cleaner that closes the frame only if the save
					// unlocked it. A failed or cancelled save leaves the frame open.
					if (isEditLocked()) {
						wireWorker.setCleaner(new WireWorker.Cleaner() {
							public void clean() {
								wireWorker.setCleaner(null);

								if (!isEditLocked()) {
									PurchaseFairOrderFrame.this.dispose();
								}
							}
						});
						saveAction
								.actionPerformed(new ActionEvent(
										saveAction,
										0,
										(String) saveAction
												.getValue(Action.ACTION_COMMAND_KEY)));
					}
					break;
				// Leaving without saving stops any running work before the frame is disposed.
				case JOptionPane.NO_OPTION:
					wireWorker.interrupt();
					dispose();
					break;
				case JOptionPane.CANCEL_OPTION:
					break;
				// Closing the dialog without a choice is handled like No.
				default:
					wireWorker.interrupt();
					dispose();
					break;
				}
			} else {
				wireWorker.interrupt();
				dispose();
			}
		}

		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!firstOpen) {
				return;
			}

			// Initial loading runs only on the first open. The privilege check runs after the data
			// load, inside the same worker.
			wireWorker.attachDesktop(PurchaseFairOrderFrame.this.getTitle(), 3,
					westPanel, new Component[] { mainPanel });
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object ret = loadInitData();

					checkPrivilege();

					return ret;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					firstOpen = false;

					int ok = 1;
					try {
						applyInitData(result);
					} catch (Throwable t) {
						ok = 0;

						JOptionPane.showMessageDialog(
								PurchaseFairOrderFrame.this, ExceptionFormat
										.format(t), PurchaseFairOrderFrame.this
										.getTitle(), JOptionPane.ERROR_MESSAGE);
					}
					// After a failed apply, a close is always requested. A successful apply also
					// requests a close unless an exit is already pending.
					if (!exitPending || ok == 0) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}

					refreshControlStates();
				}
			});
			// If loading fails or is cancelled, all handlers are cleared and the frame asks to
			// close.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable t) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.start();
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// Toolbars dragged out into their own windows are disposed with the frame, so no
			// floating window is left open.
			for (JToolBar toolBar : new JToolBar[] { mainToolBar }) {
				Container container = toolBar.getTopLevelAncestor();
				if (container instanceof Window) {
					((Window) container).dispose();
				}
			}
		}
	}
}
