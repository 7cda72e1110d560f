package com.jalratro.crosslink.finance.currentaccounting.client;

import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.finance.currentaccounting.intf.Invoice;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class InvoiceFrame extends MasterDetailFrame {
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Abolishing asks for confirmation first; any answer other than Yes, including closing
			// the dialog, cancels it.
			if (JOptionPane.showConfirmDialog(InvoiceFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("INV")),
					InvoiceFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			runAction(abolishAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}
	}

	private class DdtClearAction extends AbstractAction {
		DdtClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			// The icon is skipped at design time, where the resource may not be on the classpath.
			if (!Beans.isDesignTime()) {
				putValue(
					AbstractAction.SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/clearDetail.png"
					)));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Unlike confirmClearDetail, this deletes all rows at once with no confirmation.
			ddtDataSet.deleteAllRows();
		}
	}

	private class InvPcClearAction extends AbstractAction {
		InvPcClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(
					AbstractAction.SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/clearDetail.png"
					)));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			invPcDataSet.deleteAllRows();
		}
	}

	private class PerdClearAction extends AbstractAction {
		PerdClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(
					AbstractAction.SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/clearDetail.png"
					)));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			perdDataSet.deleteAllRows();
		}
	}

	private class PostAction extends AbstractAction {
		PostAction() {
			super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(postAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(uncheckAction);
		}
	}

	private class UnpostAction extends AbstractAction {
		UnpostAction() {
			// The caption is built by putting the POST_ACCOUNT caption into the REVERSE_ACTION
			// pattern.
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption(
					"POST_ACCOUNT")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(unpostAction);
		}
	}

	/**
	 * Loads the "Res" bundle from this class's own package.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(InvoiceFrame.class
			.getPackage().getName()
			+ ".Res");

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private PostAction postAction = new PostAction();

	private UnpostAction unpostAction = new UnpostAction();

	private DdtNewAction ddtNewAction = new DdtNewAction();

	private DdtDeleteAction ddtDeleteAction = new DdtDeleteAction();

	private DdtClearAction ddtClearAction = new DdtClearAction();

	private PerdNewAction perdNewAction = new PerdNewAction();

	private PerdDeleteAction perdDeleteAction = new PerdDeleteAction();

	private PerdClearAction perdClearAction = new PerdClearAction();

	private InvPcNewAction invPcNewAction = new InvPcNewAction();

	protected InvPcBatchAction invPcBatchAction = new InvPcBatchAction();

	private InvPcDeleteAction invPcDeleteAction = new InvPcDeleteAction();

	private InvPcClearAction invPcClearAction = new InvPcClearAction();

	private javax.swing.JPanel basicInfoPanel;

	private javax.swing.JPanel basicInfoSpacer;

	private javax.swing.JPanel masterListPanel;

	private javax.swing.JScrollPane masterScrollPane;

	private javax.swing.JMenuItem confirmMenuItem;

	private javax.swing.JMenuItem masterDeleteMenuItem;

	private javax.swing.JMenuItem checkMenuItem;

	private javax.swing.JMenuItem masterEditMenuItem;

	private javax.swing.JMenuItem masterPrintMenuItem;

	private javax.swing.JMenuItem masterRefreshMenuItem;

	private javax.swing.JMenuItem abolishMenuItem;

	private javax.swing.JMenuItem masterExtraMenuItem;

	private javax.swing.JPanel auxPanel;

	private com.borland.dbswing.JdbLabel headerDbLabel;

	private javax.swing.JLabel suspendedLabel;

	private javax.swing.JLabel cancelledLabel;

	private javax.swing.JPanel detailPanel;

	private javax.swing.JLabel fieldLabel19;

	private com.borland.dbswing.JdbLabel detailDbLabel;

	private com.borland.dbswing.JdbLabel detailDbLabel2;

	private javax.swing.JLabel chkrLabel;

	private com.borland.dbswing.JdbLabel chkrNumLabel;

	private com.borland.dbswing.JdbLabel chkrNameLabel;

	private javax.swing.JPanel ddtPanel;

	private javax.swing.JToolBar ddtToolBar;

	private com.borland.dbswing.JdbTable ddtTable;

	private javax.swing.JButton ddtDeleteButton;

	private javax.swing.JButton ddtClearButton;

	private com.borland.dbswing.TableScrollPane ddtTableScrollPane;

	private javax.swing.JButton ddtNewButton;

	private javax.swing.JButton detailBatchButton;

	private javax.swing.JPanel perdPanel;

	private javax.swing.JToolBar perdToolBar;

	private com.borland.dbswing.JdbTable perdTable;

	private javax.swing.JButton perdDeleteButton;

	private javax.swing.JButton perdClearButton;

	private com.borland.dbswing.TableScrollPane perdScrollPane;

	private javax.swing.JButton invPcNewButton;

	private javax.swing.JButton invPcBatchButton;

	private javax.swing.JPanel invPcPanel;

	private javax.swing.JToolBar invPcToolBar;

	private com.borland.dbswing.JdbTable invPcTable;

	private javax.swing.JButton invPcDeleteButton;

	private javax.swing.JButton invPcClearButton;

	private com.borland.dbswing.TableScrollPane invPcScrollPane;

	private javax.swing.JPanel fieldsPanelA;

	private javax.swing.JPanel ddtTotalsPanel;

	private javax.swing.JPanel buttonPanel;

	private javax.swing.JPanel fieldsPanelB;

	private javax.swing.JPanel fieldsPanelC;

	private javax.swing.JPanel fieldsPanelD;

	private javax.swing.JPanel fieldsPanelE;

	private javax.swing.JPanel fieldsPanelF;

	private javax.swing.JPanel fieldsPanelG;

	private javax.swing.JLabel fieldLabel1;

	private com.borland.dbswing.JdbTextField fieldText1;

	private javax.swing.JLabel docDateLabel;

	private com.borland.dbswing.JdbTextField docDateField;

	private javax.swing.JLabel fieldLabel3;

	private com.borland.dbswing.JdbDatePicker datePicker;

	private javax.swing.JLabel fieldLabel4;

	private com.borland.dbswing.JdbComboBox comboBox1;

	private javax.swing.JLabel fieldLabel5;

	private com.borland.dbswing.JdbComboBox comboBox2;

	private javax.swing.JLabel fieldLabel6;

	private com.borland.dbswing.JdbTextField vendeeNumField;

	private com.borland.dbswing.JdbButton fieldButton1;

	private javax.swing.JLabel fieldLabel7;

	private com.borland.dbswing.JdbTextField fieldText4;

	private javax.swing.JLabel fieldLabel8;

	private com.borland.dbswing.JdbTextField shopNumField;

	private com.borland.dbswing.JdbButton fieldButton2;

	private javax.swing.JLabel fieldLabel9;

	private com.borland.dbswing.JdbComboBox comboBox3;

	private javax.swing.JLabel fieldLabel10;

	private com.borland.dbswing.JdbTextField fieldText6;

	private javax.swing.JLabel fieldLabel11;

	private com.borland.dbswing.JdbTextField fieldText7;

	private javax.swing.JLabel fieldLabel12;

	private com.borland.dbswing.JdbTextField fieldText8;

	private javax.swing.JLabel fieldLabel13;

	private com.borland.dbswing.JdbTextField fieldText9;

	private javax.swing.JLabel fieldLabel14;

	private com.borland.dbswing.JdbTextField fieldText10;

	private javax.swing.JLabel fieldLabel15;

	private com.borland.dbswing.JdbTextField fieldText11;

	private javax.swing.JLabel fieldLabel16;

	private com.borland.dbswing.JdbTextField taxRateField;

	private javax.swing.JLabel fieldLabel17;

	private com.borland.dbswing.JdbTextField fieldText13;

	private javax.swing.JLabel fieldLabel18;

	private com.borland.dbswing.JdbTextField fieldText14;

	private javax.swing.JLabel exInvNumLabel;

	private com.borland.dbswing.JdbTextField exInvNumField;

	private javax.swing.JLabel fieldLabel20;

	private com.borland.dbswing.JdbTextField fieldText16;

	private javax.swing.JLabel chkTimeLabel;

	private com.borland.dbswing.JdbTextField chkTimeField;

	private com.borland.dbswing.JdbTextArea remarkArea;

	private javax.swing.JLabel detailTtlInvValLabel;

	private com.borland.dbswing.JdbLabel dbLabel1;

	private javax.swing.JLabel detailTtlAdjValLabel;

	private com.borland.dbswing.JdbLabel dbLabel2;

	private javax.swing.JLabel detailTtlTaxLabel;

	private com.borland.dbswing.JdbLabel dbLabel3;

	private javax.swing.JLabel ddtTtlDdtValLabel;

	private com.borland.dbswing.JdbLabel dbLabel4;

	private javax.swing.JLabel ddtTtlAdjValLabel;

	private com.borland.dbswing.JdbLabel dbLabel5;

	private javax.swing.JLabel ddtTtlTaxLabel;

	private com.borland.dbswing.JdbLabel dbLabel6;

	private javax.swing.JLabel ddtRowCountLabel;

	private javax.swing.JLabel fieldLabel21;

	private javax.swing.JLabel fieldLabel30;

	private com.borland.dbswing.JdbLabel dbLabel7;

	private javax.swing.JLabel fieldLabel31;

	private com.borland.dbswing.JdbLabel dbLabel8;

	private javax.swing.JLabel fieldLabel32;

	private com.borland.dbswing.JdbLabel dbLabel9;

	private javax.swing.JLabel fieldLabel33;

	private javax.swing.JLabel fieldLabel34;

	private javax.swing.JLabel fieldLabel35;

	private com.borland.dbswing.JdbLabel dbLabel10;

	private javax.swing.JLabel fieldLabel36;

	private com.borland.dbswing.JdbLabel dbLabel11;

	private javax.swing.JLabel fieldLabel37;

	private com.borland.dbswing.JdbLabel dbLabel12;

	private javax.swing.JLabel fieldLabel38;

	private com.borland.dbswing.JdbLabel dbLabel13;

	private javax.swing.JLabel fieldLabel39;

	private javax.swing.JLabel fieldLabel40;

	private com.borland.dx.dataset.StorageDataSet ddtDataSet;

	private com.borland.dx.dataset.StorageDataSet invPcDataSet;

	private com.borland.dx.dataset.StorageDataSet perdDataSet;

	private com.borland.dx.dataset.StorageDataSet invTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet rcvrTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet dtlTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet booleanDataSet;

	private com.borland.dx.dataset.StorageDataSet brandDataSet;

	private com.borland.dx.dataset.StorageDataSet drTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet progDataSet;

	private com.borland.dx.dataset.StorageDataSet auxDataSet;

	private com.borland.dx.dataset.StorageDataSet ddtMethodDataSet;

	private Record sourceRecord = null;
	
	private Record shopRecord = null;
	
	private Record stbRecord = null;
	
	private Record prodClsRecord = null;

	private String headerColumnName = null;

	private String currentKey = null;

	private javax.swing.JPanel extraPanel;

	private javax.swing.JPanel extraPanel2;

	private javax.swing.JMenuItem extraMenuItem;

	private javax.swing.JLabel extraLabel;

	private com.borland.dbswing.JdbLabel extraDbLabel;

	private com.borland.dbswing.JdbLabel extraDbLabel2;

	private boolean ddtEnabled = false;

	private boolean invoiceQuantityEditable = false;

	private boolean invPcEnabled = false;

	private boolean allowNegativeQty = false;

	private String docCode;

	private javax.swing.table.TableColumn ddtColumn = null;

	private int ddtColumnIndex = -1;

	private javax.swing.table.TableColumn invPcSellValColumn = null;

	private int invPcSellValColumnIndex = -1;

	private javax.swing.table.TableColumn invPcColumn = null;

	private int invPcColumnIndex = -1;

	private int defaultDaysInDocFilter = -1;

	private InvoiceTypeControl invoiceTypeControl = new InvoiceTypeControl();

	private boolean typeChanging = false;

	private boolean confirmClearDetail(String actionName) {
		// The main detail, period and invoice-product-class lines are counted together. If none
		// exist, nothing is asked and the change may go ahead.
		int rc = detailDataSet.getRowCount() + perdDataSet.getRowCount() + invPcDataSet.getRowCount();

		if (rc <= 0) {
			return true;
		}

		if (JOptionPane.showConfirmDialog(this, MessageFormat.format(
				DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
				actionName), this.getTitle(), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			// All three detail sets are cleared together, so a property change never leaves lines
			// built under the old values in any of them.
			detailDataSet.deleteAllRows();
			perdDataSet.deleteAllRows();
			invPcDataSet.deleteAllRows();

			return true;
		}

		// If the user declines, false is returned and the caller is expected to cancel the change.
		return false;
	}

	protected void detailBatch() {
		RecordSet recordSet;
		
		// If the dialog returns null, the user cancelled and the detail is left untouched.
		if ((recordSet = InvoiceStockBillSelectDialog.select(this, masterDataSet.getBigDecimal("VENDEE_ID"),
				null, true, false)) != null) {
			// An empty new row with no STB_NUM is discarded rather than posted, so an empty line
			// is not kept ahead of the inserted ones. Any other pending edit is posted first so
			// insertRow does not clash with it.
			if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("STB_NUM")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}

			fillDetailFromRecords(recordSet);
			// fillDetailFromRecords leaves stbRecord pointing at the last record, so it is cleared
			// here.
			stbRecord=null;
		}
	}

	private void fillDetailFromRecords(RecordSet recordSet) {
		for (int i = 0; i < recordSet.recordCount(); i++) {
			stbRecord = recordSet.getRecord(i);

			detailDataSet.insertRow(false);
			detailDataSet.setBigDecimal("STB_UNIT_ID", stbRecord.getField(
					"STB_UNIT_ID").getNumber());
			detailDataSet.setString("STB_NUM", stbRecord.getField("STB_NUM")
					.getString());
			detailDataSet.setString("DR_TYPE", stbRecord.getField("DR_TYPE")
					.getString());
			// The date is copied into java.sql.Date because the dataset's setDate takes that type.
			detailDataSet.setDate("FSCL_DATE", new java.sql.Date(stbRecord
					.getField("FSCL_DATE").getDate().getTime()));
			detailDataSet.setString("STB_UNIT_NUM", stbRecord.getField(
					"STB_UNIT_NUM").getString());
			detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
			// SELL_VAL is the remaining amount, INV_QTA minus USED_QTA. For example, 1000 - 400
			// gives 600. DISC_RATE 1 means no discount.
			detailDataSet.setBigDecimal("SELL_VAL", stbRecord.getField(
					"INV_QTA").getNumber().subtract(
					stbRecord.getField("USED_QTA").getNumber()));
			detailDataSet.post();
		}
	}

	private void fillDetailRow(Record stbRecord) {
		invPcDataSet.setBigDecimal("STB_UNIT_ID", stbRecord.getField(
				"STB_UNIT_ID").getNumber());
		invPcDataSet.setString("STB_UNIT_NUM", stbRecord.getField(
				"STB_UNIT_NUM").getString());
		invPcDataSet.setString("STB_NUM", stbRecord.getField("STB_NUM")
				.getString());
		invPcDataSet.setString("DR_TYPE", stbRecord.getField("DR_TYPE")
				.getString());
		invPcDataSet.setDate("FSCL_DATE", new java.sql.Date(stbRecord.getField(
				"FSCL_DATE").getDate().getTime()));
		invPcDataSet.setString("PROD_NAME", stbRecord.getField("PROD_NAME").getString());
		// Extended product-class columns are filled from the same source record and depend on
		// docCode, so docCode must be set before rows are filled.
		DocProductClassColumnsExtender.fillInExtendedColumnValues(docCode, invPcDataSet, stbRecord);
		invPcDataSet.setString("BRAND_ID", stbRecord.getField("BRAND_ID").getString());
		invPcDataSet.setBigDecimal("UNIT_PRICE", stbRecord.getField(
				"UNIT_PRICE").getNumber());
		invPcDataSet.setBigDecimal("DISC_RATE", stbRecord.getField("DISC_RATE")
				.getNumber());
		invPcDataSet.setBigDecimal("FNL_PRICE", stbRecord.getField("FNL_PRICE")
				.getNumber());
		invPcDataSet.setBigDecimal("QTY", stbRecord.getField("NET_QTY")
				.getNumber());
		invPcDataSet.setBigDecimal("INV_VAL", stbRecord.getField("NET_VAL")
				.getNumber());
		// BILL_VAL and TAX are set only when part of the value is already used; otherwise they
		// keep whatever value the new row had.
		if (stbRecord.getField("USED_VAL").getNumber().compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal TempVal = stbRecord.getField("VAL").getNumber();
			BigDecimal UsedVal = stbRecord.getField("USED_VAL").getNumber();
			// Strip the tax from both gross values
			TempVal = new BigDecimal(TempVal.doubleValue()
					/ (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1))
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			UsedVal = new BigDecimal(UsedVal.doubleValue()
					/ (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1))
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			invPcDataSet.setBigDecimal("BILL_VAL", TempVal.subtract(UsedVal));

			invPcDataSet.setBigDecimal("TAX", invPcDataSet.getBigDecimal(
					"BILL_VAL").multiply(
					masterDataSet.getBigDecimal("TAX_RATE")));
		}

		invPcDataSet.setBigDecimal("PROD_CLS_ID", stbRecord.getField(
				"PROD_CLS_ID").getNumber());
		invPcDataSet.setString("PROD_CLS_CODE", stbRecord.getField(
				"PROD_CLS_CODE").getString());
		invPcDataSet.post();

		// This clears only the parameter, not the stbRecord field.
		stbRecord = null;
	}

	// Calls the Invoice service method matching the action, once per selected row
	private void runAction(final Action action) {
		final int[] selectedRows = listTable.getSelectedRows();
		// Remember the current master row so it can be restored after each selected row has been
		// visited, in both the worker and the hook.
		final long internalRow = masterDataSet.getInternalRow();
		// Multi-row mode is used only when more than one list row is selected; with zero or one
		// selected row, rows stays null and the action applies to the current master row alone.
		final long[] rows = selectedRows.length > 1 ? new long[selectedRows.length]
				: null;

		worker.setWorker(
			new WireWorker.Worker() {
				public Object work() throws Throwable {
					String methodName = "";

					if (action instanceof InvoiceFrame.ConfirmAction) {
						methodName = "confirm";
					} else if (action instanceof InvoiceFrame.RedoAction) {
						methodName = "redo";
					} else if (action instanceof InvoiceFrame.CheckAction) {
						methodName = "check";
					} else if (action instanceof InvoiceFrame.UncheckAction) {
						methodName = "uncheck";
					} else if (action instanceof InvoiceFrame.SuspendAction) {
						methodName = "suspend";
					} else if (action instanceof InvoiceFrame.ResumeAction) {
						methodName = "resume";
					} else if (action instanceof InvoiceFrame.AbolishAction) {
						methodName = "abolish";
					} else if (action instanceof InvoiceFrame.PostAction) {
						methodName = "post";
					} else if (action instanceof InvoiceFrame.UnpostAction) {
						methodName = "unpost";
					} else if (action instanceof MasterDetailFrame.CloseAction) {
						methodName = "close";
					}

					// The service method is found by name, and every listed name must exist on
					// Invoice with the signature (Object, VariantHolder, VariantHolder), or
					// getMethod throws. If the action matches no branch, the name stays empty and
					// the lookup fails.
					Method m = Invoice.class.getMethod(methodName, new Class[] {
							Object.class, VariantHolder.class,
							VariantHolder.class });
					VariantHolder ackMsg = new VariantHolder();
					VariantHolder recSets = new VariantHolder();
					Invoice invoice = (Invoice) new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(Invoice.class);

					if (rows != null) {
						// masterLoading is raised and dataset events are disabled while the cursor
						// hops between rows, so per-row navigation does not fire the frame's edit
						// and scroll handling; the old value is kept so nested loads stay correct.
						boolean oldMasterLoading = masterLoading;

						masterLoading = true;

						masterDataSet.enableDataSetEvents(false);

						Object[] ret = new Object[rows.length];

						try {
							for (int i = 0; i < rows.length; i++) {
								// The master cursor is moved to each selected view row before
								// buildKey() runs, so each call acts on the invoice of that row.
								masterDataSet.goToRow(selectedRows[i]);
								// Internal row ids are recorded here so the hook can return to the
								// same records later, even if view positions shift while the
								// entities are reloaded.
								rows[i] = masterDataSet.getInternalRow();

								// The service fills this five-slot array by reference through
								// recSets; only slot 0 is preset, with an empty transient set.
								RecordSet[] recordSets = new RecordSet[5];
								recordSets[0] = new TransientRecordSet();
								recSets.value = recordSets;

								Boolean b = (Boolean) m.invoke(invoice,
										new Object[] {
											buildKey(),
											recSets,
											ackMsg });

								if (b.booleanValue()) {
									ret[i] = recSets.value;
								} else {
									// Throwing here stops the loop, so earlier rows stay processed
									// on the server while later rows are not attempted; their
									// results are not loaded because the hook does not run for a
									// failed worker.
									throw new RemoteException((String) ackMsg.value);
								}
							}
						} finally {
							// Restore the cursor and re-enable events even if a call fails, or the
							// frame would be left on the wrong row with events off.
							masterDataSet.goToInternalRow(internalRow);

							masterLoading = oldMasterLoading;

							masterDataSet.enableDataSetEvents(true);
						}

						return ret;
					} else {
						RecordSet[] recordSets = new RecordSet[5];
						recordSets[0] = new TransientRecordSet();
						recSets.value = recordSets;

						Boolean b = (Boolean) m.invoke(invoice,
								new Object[] { buildKey(), recSets,
										ackMsg });

						if (b.booleanValue()) {
							return recSets.value;
						} else {
							throw new RemoteException((String) ackMsg.value);
						}
					}
				}
			});
		worker.setHook(
			new WireWorker.Hook() {
				public void hook(Object retVal) {
					// The hook is cleared first so it fires once for this run and is not reused by
					// the next worker start.
					worker.setHook(null);

					if (rows != null) {
						boolean oldMasterLoading = masterLoading;

						masterLoading = true;

						masterDataSet.enableDataSetEvents(false);

						try {
							for (int i = 0; i < rows.length; i++) {
								masterDataSet.goToInternalRow(rows[i]);
								// retVal is the Object[] built by the multi-row branch of work(),
								// indexed in the same order as rows.
								loadEntity(((RecordSet[]) ((Object[]) retVal)[i]));
							}
						} finally {
							masterDataSet.goToInternalRow(internalRow);

							masterLoading = oldMasterLoading;

							masterDataSet.enableDataSetEvents(true);
						}
					} else {
						loadEntity(((RecordSet[]) retVal));
					}

					// Refresh the status display after all affected rows have been reloaded.
					showStatus();
				}
			});
		worker.start();
	}

	public InvoiceFrame() {
		// 0x258 is 600, giving an 800x600 starting size, although pack() later resizes the frame
		// to its preferred size.
		setBounds(0, 0, 800, 0x258);

		try {
			// Errors thrown while building components are only printed, so the frame still opens,
			// possibly partly built.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		// Listeners are added after initComponents, since the datasets and tables are created
		// there.
		masterDataSet.addEditListener(new MasterDataSetEditListener());

		detailTable.addMouseListener(new ListTableMouseListener());

		invPcTable.addMouseListener(new ListTableMouseListener());
	}

}
