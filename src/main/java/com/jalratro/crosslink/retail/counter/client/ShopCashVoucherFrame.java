/*
 * Edits shop cash vouchers as master rows with their payment lines as detail rows, on top of the
 * inherited master-detail frame. buildLayout declares the columns and their listeners. prepareData
 * fetches code lists, voucher types, payment modes, currencies and unit hierarchies, and prepared
 * loads them into lookup datasets by fixed slot. Column listeners resolve shop, customer, card and
 * approver numbers through remote lookups, pass dialog picks to validate through shared record
 * fields, and guard against re-entry with settingRelated and syncingColumn. showRowStatus enables
 * the five operations from PROGRESS, CANCELLED and privileges, and runOperation calls the matching
 * ShopCashVoucher method by reflection for each selected row, then reloads those rows.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.config.intf.ScvType;
import com.jalratro.crosslink.retail.counter.intf.ShopCashVoucher;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The overridden hooks below share state through the frame's fields: scvTypeControl is reloaded on
 * row and type changes and later read by validateMaster, and ownerId follows the hierarchy combo
 * and scopes customer lookups.
 */
public class ShopCashVoucherFrame extends MasterDetailFrame {
	/**
	 * Loaded once when the class initialises, from a Res bundle in this package; it supplies only
	 * the message for a mismatch between TTL_VAL and the payment sum in beforeSave.
	 */
	private static ResourceBundle bundle = ResourceBundle
			.getBundle(ShopCashVoucherFrame.class.getPackage().getName()
					+ ".Res");

	/**
	 * Per-SCV_TYPE rules read from scvTypeDataSet: default SCB_TYPE, SRP_KIND and CF_CODE values,
	 * whether each is editable and required, and whether a customer is required.
	 */
	class ScvTypeControl {
		/**
		 * The type last passed to load; reset leaves it alone, so it holds the requested type even
		 * when the lookup finds no row.
		 */
		String scvType;

		/**
		 * Default SCB_TYPE that the SCV_TYPE validate listener writes into the row; null when the
		 * type row has none or was not found.
		 */
		String scbType;

		/**
		 * Read from SCB_TYPE_ALT; it enables scbTypeCombo in showRowStatus and makes SCB_TYPE
		 * required in validateMaster.
		 */
		boolean scbReqd;

		/**
		 * Default SRP_KIND written into the row when the voucher type changes.
		 */
		String srpKind;

		/**
		 * Read from SRP_KIND_ALT; it gates srpKindCombo and the SRP_KIND requirement the same way
		 * scbReqd gates SCB_TYPE.
		 */
		boolean srpReqd;

		/**
		 * Default CF_CODE written into the row when the voucher type changes.
		 */
		String cfCode;

		/**
		 * Read from CF_CODE_ALT; it gates cfCodeCombo and the CF_CODE requirement.
		 */
		boolean cfReqd;

		/**
		 * Read from CUST_REQD; it colours custNumLabel and makes CUST_NUM required in
		 * validateMaster.
		 */
		boolean custReqd;

		/**
		 * Starts with every default null and every flag false, so nothing type-based is required
		 * until load runs.
		 */
		ScvTypeControl() {
			this.reset();
		}

		/**
		 * Clears the defaults and flags but not scvType.
		 */
		void reset() {
			this.scbType = null;
			this.scbReqd = false;
			this.srpKind = null;
			this.srpReqd = false;
			this.cfCode = null;
			this.cfReqd = false;
			this.custReqd = false;
		}

		/**
		 * Always resets first, so a type not found in scvTypeDataSet leaves every default null and
		 * every flag false.
		 */
		void load(String scvType, DataSet scvTypeDataSet) {
			// scvType is stored before reset, and reset does not touch it.
			this.scvType = scvType;

			this.reset();

			// A one-column DataRow over scvTypeDataSet serves as the search key, so only SCV_TYPE
			// takes part in the match.
			DataRow lookupRow = new DataRow(scvTypeDataSet,
					new String[] { "SCV_TYPE" });

			lookupRow.setString("SCV_TYPE", scvType);

			// Option 32 is passed to locate as the search mode; the located row becomes current in
			// scvTypeDataSet, and the getString calls below read from it.
			if (scvTypeDataSet.locate(lookupRow, Locate.FIRST)) {
				// These reads come from the row that locate made current, so every load also moves
				// scvTypeDataSet's cursor.
				this.scbType = scvTypeDataSet.getString("SCB_TYPE");
				this.scbReqd = BoolStr.getBoolean(scvTypeDataSet
						.getString("SCB_TYPE_ALT"));
				this.srpKind = scvTypeDataSet.getString("SRP_KIND");
				this.srpReqd = BoolStr.getBoolean(scvTypeDataSet
						.getString("SRP_KIND_ALT"));
				this.cfCode = scvTypeDataSet.getString("CF_CODE");
				this.cfReqd = BoolStr.getBoolean(scvTypeDataSet
						.getString("CF_CODE_ALT"));
				this.custReqd = BoolStr.getBoolean(scvTypeDataSet
						.getString("CUST_REQD"));
			}
		}
	}

	/**
	 * One instance per operation, shared with its menu item; runOperation tells the operations
	 * apart by the action's class.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private ExecuteAction executeAction = new ExecuteAction();

	private ReverseAction reverseAction = new ReverseAction();

	private AbolishAction abolishAction = new AbolishAction();

	private JPanel basicInfoPanel;

	private JPanel spacerPanel;

	private JPanel remarksPanel;

	private JScrollPane remarksScrollPane;

	private JMenuItem confirmMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem abolishMenuItem;

	private JPanel statusPanel;

	private JdbLabel progressLabel;

	private JLabel cancelLabel;

	private JPanel opPanel;

	private JLabel oprLabel;

	private JdbLabel oprNumLabel;

	private JdbLabel oprNameLabel;

	private JLabel docDateLabel;

	private JdbTextField docDateField;

	private JLabel fsclDateLabel;

	private JdbDatePicker fsclDatePicker;

	private JLabel scvTypeLabel;

	private JdbComboBox scvTypeCombo;

	private JdbTextField fsclUnitCodeField;

	private JLabel fsclUnitCodeLabel;

	private JdbTextField fsclUnitNameField;

	private JLabel fsclUnitNameLabel;

	private JLabel opTimeLabel;

	private JdbTextField opTimeField;

	private JdbTextArea remarksArea;

	/**
	 * Voucher types from ScvType.list; they feed the SCV_TYPE_DESC pick list, ScvTypeControl.load
	 * and the single-type default on insert.
	 */
	private StorageDataSet scvTypeDataSet;

	/**
	 * SCB_TYPE codes; this and the other code datasets stay empty until prepared loads them.
	 */
	private StorageDataSet scbTypeDataSet;

	private StorageDataSet srpKindDataSet;

	private StorageDataSet cfCodeDataSet;

	/**
	 * Payment modes that feed the PAY_MODE_NAME pick list on payment lines.
	 */
	private StorageDataSet payModeDataSet;

	/**
	 * BOOLEAN codes shared by every yes/no description column on both the master and the detail.
	 */
	private StorageDataSet yesNoDataSet;

	private StorageDataSet progressDataSet;

	/**
	 * Shop record picked in the shop dialog and handed to the SHOP_NUM validate listener, so that
	 * listener can skip a second lookup when the number matches.
	 */
	private Record shopRecord = null;

	/**
	 * Customer record handed from the customer dialog to the CUST_NUM validate listener; cleared
	 * once it has been applied.
	 */
	private Record custRecord;

	/**
	 * Card record held only while the CARD_NUM validate listener copies the card's customer
	 * columns.
	 */
	private Record cardRecord = null;

	/**
	 * Approver record handed from the approver dialog to the APVR_NUM validate listener.
	 */
	private Record personnelRecord;

	/**
	 * Name of the payment column whose listener is writing right now; while it is non-null, the
	 * other two amount listeners return at once.
	 */
	private String syncingColumn = null;

	/**
	 * Owner unit that scopes customer lookups: the signed-in OWNER_ID at construction, replaced by
	 * a hierarchy's root unit when a hierarchy is picked.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	/**
	 * Rules for the current voucher type; validateMaster reads whatever the last load left here.
	 */
	private ScvTypeControl scvTypeControl = new ScvTypeControl();

	/**
	 * True while a listener writes columns it has already resolved, so the customer and card
	 * listeners return early and showRowStatus keeps scvTypeControl as it is.
	 */
	private boolean settingRelated = false;

	/**
	 * Currencies with their EXCH_RATE, used by the CURR_NAME pick list and by the CURR_ID listener
	 * to fill a line's rate.
	 */
	private StorageDataSet currencyDataSet;

	private JLabel scvNumLabel;

	private JdbTextField scvNumField;

	private JPanel shopNumPanel;

	private JdbTextField shopNumField;

	private JdbButton shopNumButton;

	private JLabel shopNameLabel;

	private JdbTextField shopNameField;

	private JLabel shopNumLabel;

	private JLabel scbTypeLabel;

	private JdbComboBox scbTypeCombo;

	private JLabel srpKindLabel;

	private JdbComboBox srpKindCombo;

	private JLabel cfCodeLabel;

	private JdbComboBox cfCodeCombo;

	private JLabel footerTtlPayValLabel;

	private JdbLabel payValSumLabel;

	private JPanel rowCountPanel;

	private JLabel rowCountCaptionLabel;

	private JLabel rowCountLabel;

	private JPanel custNumPanel;

	private JdbTextField custNumField;

	private JdbButton custNumButton;

	private JLabel custNumLabel;

	private JLabel custNameLabel;

	private JdbTextField custNameField;

	private JLabel cardNumLabel;

	private JdbTextField cardNumField;

	private JLabel cardPswdLabel;

	private JPasswordField cardPswdField;

	private JLabel apvReqdLabel;

	private JdbComboBox apvReqdCombo;

	private JLabel apvrNumLabel;

	private JPanel apvrNumPanel;

	private JdbTextField apvrNumField;

	private JdbButton apvrNumButton;

	private JLabel passwordLabel;

	private JPasswordField apvrPswdField;

	private JLabel custValdLabel;

	private JdbTextField custValdField;

	private JLabel reversedLabel;

	private JdbTextField reversedField;

	private JLabel isRevLabel;

	private JdbTextField isRevField;

	private JLabel orgScvNumLabel;

	private JdbTextField orgScvNumField;

	private JLabel ttlValLabel;

	private JdbTextField ttlValField;

	private JLabel ttlPayValLabel;

	private JdbTextField ttlPayValField;

	private JLabel execTimeLabel;

	private JdbTextField execTimeField;

	private JPanel totalPanel;

	private JMenuItem executeMenuItem;

	private JMenuItem reverseMenuItem;

	private JLabel unitHierLabel;

	/**
	 * Holds CodeValue items whose first entry has a null code; every reader casts the selected
	 * item to CodeValue.
	 */
	private JComboBox unitHierCombo;

	/**
	 * Number of days covered by the default document-date filter; it stays -1 until prepareData
	 * reads DEFAULT_DAYS_IN_DOC_FILTER.
	 */
	private int defaultDays = -1;

	/**
	 * Passes itself to runOperation, which maps it to the remote confirm method.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			runOperation(confirmAction);
		}
	}

	/**
	 * Maps to the remote redo method; no confirmation is asked.
	 */
	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			runOperation(redoAction);
		}
	}

	/**
	 * Asks for confirmation before calling the remote abolish method; any answer other than Yes
	 * leaves the voucher untouched.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (JOptionPane.showConfirmDialog(
					ShopCashVoucherFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("SCV")),
					ShopCashVoucherFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			runOperation(abolishAction);
		}
	}

	/**
	 * Captioned RUN; maps to the remote execute method.
	 */
	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			runOperation(executeAction);
		}
	}

	/**
	 * Asks for confirmation, then calls the remote reverse method, the only one that also takes a
	 * log-info holder.
	 */
	private class ReverseAction extends AbstractAction {
		ReverseAction() {
			super(DataModel.getDefault().getCaption("REVERSE"), null);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (JOptionPane.showConfirmDialog(
					ShopCashVoucherFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_REVERSE_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("SCV")),
					ShopCashVoucherFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			runOperation(reverseAction);
		}
	}

	/**
	 * The detail batch operation does nothing for this voucher, and prepared also hides
	 * detailBatchButton.
	 */
	@Override
	protected void detailBatch() {
	}

	/**
	 * Runs one voucher operation remotely and reloads the affected rows from the returned records.
	 * Two or more selected rows take the multi-row path, with one remote call per row; a single
	 * selection or none acts on the current row only. The remote method reports failure by
	 * returning false with a message in errorMsgHolder, and that message is raised as a
	 * RemoteException.
	 */
	private void runOperation(final Action action) {
		// View indices of the selection, used by work() to place the cursor on each row in turn.
		final int[] selectedRows = this.listTable.getSelectedRows();
		// Internal id of the current row, restored after both the remote loop and the reload loop.
		final long row = this.masterDataSet.getInternalRow();
		// rows is non-null only for a multi-row selection; it is filled inside the worker with the
		// internal row ids, so the hook can return to each record even if view order changes.
		final long[] rows = (selectedRows.length > 1) ? new long[selectedRows.length]
				: null;

		// The remote call runs on the worker thread and the hook below applies results afterwards;
		// rows/row are captured first so both phases address the same records.
		this.worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				String operationMethodName = "";
				Method method = null;

				if (action instanceof ConfirmAction) {
					operationMethodName = "confirm";
				} else if (action instanceof RedoAction) {
					operationMethodName = "redo";
				} else if (action instanceof AbolishAction) {
					operationMethodName = "abolish";
				} else if (action instanceof ExecuteAction) {
					operationMethodName = "execute";
				} else if (action instanceof ReverseAction) {
					// Only reverse takes the extra log-info holder, so its four-argument signature
					// is looked up here; every other operation falls through to the three-argument
					// lookup below.
					operationMethodName = "reverse";

					method = ShopCashVoucher.class.getMethod(
							operationMethodName, new Class<?>[] { Object.class,
									VariantHolder.class, VariantHolder.class,
									VariantHolder.class });
				}

				// An unrecognised action leaves operationMethodName empty and getMethod throws
				// NoSuchMethodException.
				if (method == null) {
					method = ShopCashVoucher.class.getMethod(
							operationMethodName, new Class<?>[] { Object.class,
									VariantHolder.class, VariantHolder.class });
				}

				// The three holders are reused for every row; operationResultHolder gets a fresh
				// array before each call, and the error message is read only right after a false
				// return.
				VariantHolder errorMsgHolder = new VariantHolder();
				VariantHolder operationResultHolder = new VariantHolder();
				VariantHolder logInfoHolder = new VariantHolder();
				// A new remote stub over the consumer's session is created for each run.
				ShopCashVoucher shopCashVoucher = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(ShopCashVoucher.class);

				if (rows != null) {
					boolean oldMasterLoading = ShopCashVoucherFrame.this.masterLoading;
					// Events are muted and masterLoading set while the cursor walks the selection
					// so the form does not refresh or run row-change logic on each goToRow.
					ShopCashVoucherFrame.this.masterLoading = true;
					ShopCashVoucherFrame.this.masterDataSet
							.enableDataSetEvents(false);

					// Collects one result array per selected row, in selection order, for the hook
					// to apply.
					Object[] results = new Object[rows.length];

					try {
						// The first failing row throws and aborts the rest; rows already processed
						// on the server are not rolled back here, and no results reach the hook.
						for (int i = 0; i < rows.length; i++) {
							ShopCashVoucherFrame.this.masterDataSet
									.goToRow(selectedRows[i]);
							rows[i] = ShopCashVoucherFrame.this.masterDataSet
									.getInternalRow();

							// A fresh result array is made per row because results keeps a
							// reference to each one; sharing a single array would leave every
							// entry pointing at the last row's data.
							RecordSet[] resultSets = new RecordSet[5];
							// Slot 0 is preset with an empty TransientRecordSet, and slots 1 to 4
							// start null before the array is passed in.
							resultSets[0] = new TransientRecordSet();
							operationResultHolder.value = resultSets;

							if (operationMethodName.equals("reverse")) {
								// Method.invoke returns the boxed Boolean result; an exception
								// thrown inside the remote method arrives wrapped in
								// InvocationTargetException.
								if (!((Boolean) method
										.invoke(
												shopCashVoucher,
												new Object[] {
														ShopCashVoucherFrame.this
																.buildKey(),
														operationResultHolder,
														logInfoHolder,
														errorMsgHolder }))
										.booleanValue()) {
									throw new RemoteException(
											(String) errorMsgHolder.value);
								}
							} else if (!((Boolean) method
									.invoke(
											shopCashVoucher,
											new Object[] {
													ShopCashVoucherFrame.this
															.buildKey(),
													operationResultHolder,
													errorMsgHolder }))
									.booleanValue()) {
								throw new RemoteException(
										(String) errorMsgHolder.value);
							}

							// Takes whatever array the holder holds after the call.
							results[i] = operationResultHolder.value;
						}

						return results;
					} finally {
						// Restores the cursor by internal id rather than view index, and
						// re-enables events only after masterLoading has been put back.
						ShopCashVoucherFrame.this.masterDataSet
								.goToInternalRow(row);
						ShopCashVoucherFrame.this.masterLoading = oldMasterLoading;
						ShopCashVoucherFrame.this.masterDataSet
								.enableDataSetEvents(true);
					}
				}

				// Single-row path: the same preset array and the same invocation as in the loop,
				// using the current row's key.
				RecordSet[] resultSets = new RecordSet[5];
				resultSets[0] = new TransientRecordSet();
				operationResultHolder.value = resultSets;

				if (operationMethodName.equals("reverse")) {
					if (!((Boolean) method
							.invoke(
									shopCashVoucher,
									new Object[] {
											ShopCashVoucherFrame.this
													.buildKey(),
											operationResultHolder,
											logInfoHolder, errorMsgHolder }))
							.booleanValue()) {
						throw new RemoteException((String) errorMsgHolder.value);
					}
				} else if (!((Boolean) method
						.invoke(
								shopCashVoucher,
								new Object[] { ShopCashVoucherFrame.this
										.buildKey(), operationResultHolder,
										errorMsgHolder })).booleanValue()) {
					throw new RemoteException((String) errorMsgHolder.value);
				}

				// Returns a single RecordSet array, which the hook casts back without the Object[]
				// wrapper.
				return operationResultHolder.value;
			}
		});
		this.worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object result) {
				// The hook clears itself so a later worker.start() from another path does not
				// reapply these results.
				ShopCashVoucherFrame.this.worker.setHook(null);

				// The reload loop mirrors the work loop: with events muted, it visits each
				// internal row id saved there and loads that row's own result.
				if (rows != null) {
					boolean oldMasterLoading = ShopCashVoucherFrame.this.masterLoading;
					ShopCashVoucherFrame.this.masterLoading = true;
					ShopCashVoucherFrame.this.masterDataSet
							.enableDataSetEvents(false);

					try {
						// result is Object[] of RecordSet[] in the multi-row case and a single
						// RecordSet[] otherwise, matching what work() returned.
						for (int i = 0; i < rows.length; i++) {
							ShopCashVoucherFrame.this.masterDataSet
									.goToInternalRow(rows[i]);
							ShopCashVoucherFrame.this
									.loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						ShopCashVoucherFrame.this.masterDataSet
								.goToInternalRow(row);
						ShopCashVoucherFrame.this.masterLoading = oldMasterLoading;
						ShopCashVoucherFrame.this.masterDataSet
								.enableDataSetEvents(true);
					}
				} else {
					ShopCashVoucherFrame.this
							.loadEntity(((RecordSet[]) result));
				}

				// Refreshing status after reload re-evaluates which operations stay enabled for
				// the new progress values.
				ShopCashVoucherFrame.this.showStatus();
			}
		});
		// Starts the worker with the task and hook set just above; both capture rows and row from
		// this call.
		this.worker.start();
	}

	/**
	 * Sets initial 800 by 600 bounds and builds the layout, then pack resizes the frame to its
	 * preferred size. An exception during layout is only printed, so construction still completes.
	 */
	public ShopCashVoucherFrame() {
		setBounds(0, 0, 800, 600);
		try {
			buildLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();
	}

	/**
	 * Declares 60 master columns and 17 detail columns and attaches their listeners, then builds
	 * the master form, the detail tabs, the operations menu and the footers. The lookup datasets
	 * are created first because the pick-list descriptors hold references to them; they stay empty
	 * until prepared loads them.
	 */
	private void buildLayout() throws Exception // NOPMD
	{
		this.scvTypeDataSet = new StorageDataSet();
		this.scbTypeDataSet = new StorageDataSet();
		this.srpKindDataSet = new StorageDataSet();
		this.cfCodeDataSet = new StorageDataSet();
		this.yesNoDataSet = new StorageDataSet();
		this.progressDataSet = new StorageDataSet();

		Column column;
		Column column2;
		Column column3;
		Column column4;
		Column column5;
		Column column6;
		Column column7;
		Column column8;
		Column column9;
		Column column10;
		Column column11;
		Column column12;
		Column column13;
		Column column14;
		Column column15;
		Column column16;
		Column column17;
		Column column18;
		Column column19;
		Column column20;
		Column column21;
		Column column22;
		Column column23;
		Column column24;
		Column column25;
		Column column26;
		Column column27;
		Column column28;
		Column column29;
		Column column30;
		Column column31;
		Column column32;
		Column column33;
		Column column34;
		Column column35;
		Column column36;
		Column column37;
		Column column38;
		Column column39;
		Column column40;
		Column column41;
		Column column42;
		Column column43;
		Column column44;
		Column column45;
		Column column46;
		Column column47;
		Column column48;
		Column column49;
		Column column50;
		Column column51;
		Column column52;
		Column column53;
		Column column54;
		Column column55;
		Column column56;
		Column column57;
		Column column58;
		Column column59;
		Column column60;
		Column column61;
		Column column62;
		Column column63;
		Column column64;
		Column column65;
		Column column66;
		Column column67;
		Column column68;
		Column column69;
		Column column70;
		Column column71;
		Column column72;
		Column column73;
		Column column74;
		Column column75;
		Column column76;
		column = new Column();

		column.setModel("SCV.SHOP_ID");
		column.setVisible(0);
		column2 = new Column();
		// SHOP_NUM gets a custom-edit listener for the find button and a change listener that
		// resolves the shop and fills SHOP_ID and SHOP_NAME.
		column2.setModel("SHOP.SHOP_NUM");
		column2.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
		column2.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
		column3 = new Column();
		column3.setModel("SHOP.SHOP_NAME");
		column4 = new Column();
		column4.setModel("SCV.SCV_NUM");
		column5 = new Column();
		column5.setModel("SCV.DOC_DATE");
		column6 = new Column();
		column6.setModel("SCV.FSCL_DATE");
		column7 = new Column();
		column7.setModel("SCV.FSCL_UNIT_ID");
		column7.setVisible(0);
		column8 = new Column();
		column8.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
		column9 = new Column();
		column9.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
		column10 = new Column();
		column10.setVisible(0);
		column10.setModel("SCV.UNIT_ID");
		column11 = new Column();
		column11.setModel("SYS_UNIT.UNIT_CODE");
		column11.setVisible(0);
		column12 = new Column();
		column12.setModel("SYS_UNIT.UNIT_NAME");
		column12.setVisible(0);
		column13 = new Column();
		// Changing SCV_TYPE reloads scvTypeControl and writes that type's default codes.
		column13.addColumnChangeListener(new MasterDataSetScvTypeColumnChangeListener());
		column13.setVisible(0);
		column13.setModel("SCV.SCV_TYPE");
		column14 = new Column();
		// Picking a description copies the matching SCV_TYPE from scvTypeDataSet into the row,
		// which fires the SCV_TYPE listener.
		column14.setPickList(new PickListDescriptor(this.scvTypeDataSet,
				new String[] { "SCV_TYPE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SCV_TYPE" },
				"DESCRIPTION", true));
		column14.setModel("SCV_TYPE.DESCRIPTION");
		// Renamed so the combo binds to SCV_TYPE_DESC while the model stays SCV_TYPE.DESCRIPTION.
		column14.setColumnName("SCV_TYPE_DESC");
		column15 = new Column();
		column15.setVisible(0);
		column15.setModel("SCV.SCB_TYPE");
		column16 = new Column();
		// SCB_TYPE, SRP_KIND and CF_CODE follow the same pattern: a hidden code column plus a
		// description column whose pick list writes the code back.
		column16.setPickList(new PickListDescriptor(this.scbTypeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SCB_TYPE" },
				"DESCRIPTION", true));
		column16.setModel("SYS_CODE_DESC.SCB_TYPE_DESC");
		column17 = new Column();
		column17.setVisible(0);
		column17.setModel("SCV.SRP_KIND");
		column18 = new Column();
		column18.setPickList(new PickListDescriptor(this.srpKindDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SRP_KIND" },
				"DESCRIPTION", true));
		column18.setModel("SYS_CODE_DESC.SRP_KIND_DESC");
		column19 = new Column();
		column19.setVisible(0);
		column19.setModel("SCV.CF_CODE");
		column20 = new Column();
		column20.setPickList(new PickListDescriptor(this.cfCodeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CF_CODE" },
				"DESCRIPTION", true));
		column20.setModel("SYS_CODE_DESC.CF_CODE_DESC");
		column21 = new Column();
		column21.setModel("SCV.CUST_ID");
		column21.setVisible(0);
		column22 = new Column();
		column22.setModel("CUST.CUST_CODE");
		column23 = new Column();
		column23.setModel("CUST.CUST_NUM");
		// CUST_NUM is resolved through the customer dialog and a remote customer lookup, which
		// fill CUST_ID, CUST_OWNER_ID and CUST_NAME.
		column23.addColumnCustomEditListener(new MasterDataSetCustNumColumnCustomEditListener());
		column23.addColumnChangeListener(new MasterDataSetCustNumColumnChangeListener());
		column24 = new Column();
		column24.setModel("CUST.CUST_NAME");
		column25 = new Column();
		column25.setModel("SCV.CUST_OWNER_ID");
		column25.setVisible(0);
		column26 = new Column();
		// A usable card number fills the customer columns from the card record.
		column26.setModel("SCV.CARD_NUM");
		column26.addColumnChangeListener(new MasterDataSetCardNumColumnChangeListener());
		column27 = new Column();
		column27.setVisible(0);
		// Hidden slot that validateMaster fills from cardPswdField.
		column27.setModel("CARD.CARD_PSWD");
		column28 = new Column();
		column28.setVisible(0);
		column28.setModel("SCV.CUST_VALD");
		column29 = new Column();
		// CUST_VALD, like the other yes/no columns below, shows its description through
		// yesNoDataSet.
		column29.setPickList(new PickListDescriptor(this.yesNoDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CUST_VALD" },
				"DESCRIPTION", true));
		column29.setModel("SYS_CODE_DESC.CUST_VALD_DESC");
		column30 = new Column();
		column30.setModel("SCV.TTL_VAL");
		column31 = new Column();
		column31.setModel("SCV.TTL_PAY_VAL");
		column32 = new Column();
		column32.setModel("SCV.PAY_TH_VAL");
		column33 = new Column();
		column33.setVisible(0);
		// Switching APV_REQD off clears the approver, and any change refreshes the approver
		// controls.
		column33.addColumnChangeListener(new MasterDataSetApvReqdColumnChangeListener());
		column33.setModel("SCV.APV_REQD");
		column34 = new Column();
		column34.setPickList(new PickListDescriptor(this.yesNoDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "APV_REQD" },
				"DESCRIPTION", true));
		column34.setModel("SYS_CODE_DESC.APV_REQD_DESC");
		column35 = new Column();
		column35.setVisible(0);
		column35.setModel("SCV.APVR_ID");
		column36 = new Column();
		// APVR_NUM resolves an approver through the personnel dialog and a personnel lookup.
		column36.addColumnCustomEditListener(new MasterDataSetApvrNumColumnCustomEditListener());
		column36.addColumnChangeListener(new MasterDataSetApvrNumColumnChangeListener());
		column36.setModel("APVR.APVR_NUM");
		column37 = new Column();
		column37.setModel("APVR.APVR_NAME");
		column38 = new Column();
		column38.setVisible(0);
		// A second CARD_PSWD model column renamed APVR_PSWD gives the approver password its own
		// slot in the row.
		column38.setModel("CARD.CARD_PSWD");
		column38.setColumnName("APVR_PSWD");
		column39 = new Column();
		column39.setModel("SCV.OTA_ID");
		column39.setVisible(0);
		column40 = new Column();
		column40.setVisible(0);
		column40.setModel("SCV.OPR_ID");
		column41 = new Column();
		column41.setModel("OPR.OPR_NUM");
		column42 = new Column();
		column42.setModel("OPR.OPR_NAME");
		column43 = new Column();
		column43.setModel("SCV.OP_TIME");
		column44 = new Column();
		column44.setVisible(0);
		column44.setModel("SCV.EXTR_ID");
		column45 = new Column();
		column45.setModel("EXTR.EXTR_NUM");
		column46 = new Column();
		column46.setModel("EXTR.EXTR_NAME");
		column47 = new Column();
		column47.setModel("SCV.EXEC_TIME");
		column48 = new Column();
		column48.setVisible(0);
		column48.setModel("SCV.EFFECTIVE");
		column49 = new Column();
		column49.setPickList(new PickListDescriptor(this.yesNoDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" },
				"DESCRIPTION", true));
		column49.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		column50 = new Column();
		column50.setVisible(0);
		column50.setModel("SCV.PROGRESS");
		column51 = new Column();
		column51.setPickList(new PickListDescriptor(this.progressDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" },
				"DESCRIPTION", true));
		column51.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		column52 = new Column();
		column52.setVisible(0);
		column52.setModel("SCV.CANCELLED");
		column53 = new Column();
		column53.setPickList(new PickListDescriptor(this.yesNoDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" },
				"DESCRIPTION", true));
		column53.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		column54 = new Column();
		column54.setVisible(0);
		column54.setModel("SCV.REVERSED");
		column55 = new Column();
		column55.setPickList(new PickListDescriptor(this.yesNoDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "REVERSED" },
				"DESCRIPTION", true));
		column55.setModel("SYS_CODE_DESC.REVERSED_DESC");
		column56 = new Column();
		column56.setVisible(0);
		column56.setModel("SCV.IS_REV");
		column57 = new Column();
		column57.setPickList(new PickListDescriptor(this.yesNoDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "IS_REV" },
				"DESCRIPTION", true));
		column57.setModel("SYS_CODE_DESC.IS_REV_DESC");
		column58 = new Column();
		column58.setModel("SCV.ORG_SCV_NUM");
		column59 = new Column();
		column59.setModel("SCV.REMARKS");
		column60 = new Column();
		column60.setModel("SCV.SYN_SN");

		// Installs all 60 master columns in declaration order.
		this.masterDataSet.setColumns(new Column[] { column, column2, column3,
				column4, column5, column6, column7, column8, column9, column10,
				column11, column12, column13, column14, column15, column16,
				column17, column18, column19, column20, column21, column22,
				column23, column24, column25, column26, column27, column28,
				column29, column30, column31, column32, column33, column34,
				column35, column36, column37, column38, column39, column40,
				column41, column42, column43, column44, column45, column46,
				column47, column48, column49, column50, column51, column52,
				column53, column54, column55, column56, column57, column58,
				column59, column60 });
		// On insert, the edit listener fills SCV_TYPE when exactly one type exists.
		this.masterDataSet.addEditListener(new MasterDataSetEditListener());

		// Created before the detail pick lists that reference them.
		this.payModeDataSet = new StorageDataSet();
		this.currencyDataSet = new StorageDataSet();

		column61 = new Column();
		column61.setModel("SCV_PAY.LINE_NUM");
		// Line numbers are assigned in validateDetail, so this column is read-only.
		column61.setEditable(false);
		column62 = new Column();
		column62.setModel("SCV_PAY.PAY_MODE_ID");
		column62.setVisible(0);
		column63 = new Column();
		column63.setModel("PAY_MODE.PAY_MODE_NAME");
		column63.setPickList(new PickListDescriptor(this.payModeDataSet,
				new String[] { "PAY_MODE_ID" },
				new String[] { "PAY_MODE_NAME" },
				new String[] { "PAY_MODE_ID" },
				"PAY_MODE_NAME", true));
		column64 = new Column();
		column64.setModel("SCV_PAY.CURR_ID");
		column64.setVisible(0);
		// Picking a currency copies that currency's EXCH_RATE onto the line.
		column64.addColumnChangeListener(new PayDataSetCurrIdColumnChangeListener());
		column65 = new Column();
		column65.setModel("CURR_TYPE.CURR_NAME");
		column65.setPickList(new PickListDescriptor(this.currencyDataSet,
				new String[] { "CURR_ID" },
				new String[] { "CURR_NAME" },
				new String[] { "CURR_ID" },
				"CURR_NAME", true));
		column66 = new Column();
		column66.setModel("SCV_PAY.CARD_NUM");
		column67 = new Column();
		column67.setVisible(0);
		column67.setModel("CARD.CARD_PSWD");
		column68 = new Column();
		// ORG_PAY_VAL, EXCH_RATE and PAY_VAL each get a listener that derives one of the other two
		// values.
		column68.addColumnChangeListener(new PayDataSetOrgPayValColumnChangeListener());
		column68.setModel("SCV_PAY.ORG_PAY_VAL");
		column69 = new Column();
		column69.addColumnChangeListener(new PayDataSetExchRateColumnChangeListener());
		column69.setModel("SCV_PAY.EXCH_RATE");
		column70 = new Column();
		column70.addColumnChangeListener(new PayDataSetPayValColumnChangeListener());
		column70.setModel("SCV_PAY.PAY_VAL");
		column71 = new Column();
		column71.setModel("SCV_PAY.TH_RATE");
		// TH_RATE is shown but cannot be edited here.
		column71.setEditable(false);
		column72 = new Column();
		column72.setModel("SCV_PAY.REF_NUM");
		column73 = new Column();
		column73.setModel("SCV_PAY.SWF_NUM");
		column74 = new Column();
		column74.setModel("SCV_PAY.CARD_VALD");
		column74.setVisible(0);
		column75 = new Column();
		column75.setModel("SYS_CODE_DESC.CARD_VALD_DESC");
		column75.setPickList(new PickListDescriptor(this.yesNoDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CARD_VALD" },
				"DESCRIPTION", true));
		column76 = new Column();
		column76.setVisible(0);
		// Hidden aggregate of the highest LINE_NUM, used by validateDetail to number new lines.
		column76.setAgg(new AggDescriptor(null, "LINE_NUM",
				new MaxAggOperator()));
		column76.setCalcType(2);
		column76.setModel("SCV_PAY.LINE_NUM");
		column76.setColumnName("MAX_LINE_NUM");

		Column column77 = new Column();
		column77.setModel("SCV_PAY.PAY_VAL");
		column77.setVisible(0);
		// Running total of PAY_VAL shown in the footer and checked against TTL_VAL before saving.
		column77.setAgg(new AggDescriptor(null, "PAY_VAL",
				new SumAggOperator()));
		column77.setCalcType(2);
		column77.setColumnName("PAY_VAL_SUM");

		this.detailDataSet.setColumns(new Column[] { column61, column62, column63,
				column64, column65, column66, column67, column68, column69,
				column70, column71, column72, column73, column74, column75,
				column76, column77 });

		this.detailDataSet.open();

		GridBagLayout masterPanelGbl = new GridBagLayout();

		// Indices 0, 3, 6 and 9 are 5-pixel gaps, so the three label-field pairs sit in columns
		// 1-2, 4-5 and 7-8; master rows 0, 2 and 4 are separated by 5-pixel rows.
		masterPanelGbl.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		masterPanelGbl.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		this.masterPanel.setLayout(masterPanelGbl);
		setTitle(DataModel.getDefault().getCaption("SCV"));

		this.formPane.setResizeWeight(0);
		// Sized in table rows: with 20-pixel rows, the list pane prefers 240 by 200 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 12, this.listTable.getRowHeight() * 10));
		// The detail pane prefers 25 row heights wide by 12 row heights high.
		this.detailTablePane.setPreferredSize(new Dimension(this.detailTable
				.getRowHeight() * 25, this.detailTable.getRowHeight() * 12));

		this.scvNumLabel = new JLabel();
		this.masterPanel.add(this.scvNumLabel, new GridBagConstraints(1, 0, 1,
				1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.scvNumLabel.setText(DataModel.getDefault().getLabel(
				"SCV.SCV_NUM"));

		this.scvNumField = new JdbTextField();
		// The voucher number is shown but not typed here.
		this.scvNumField.setEditable(false);
		this.scvNumField.setDataSet(this.masterDataSet);
		this.scvNumField.setColumnName("SCV_NUM");
		this.scvNumField.setColumns(10);

		this.masterPanel.add(this.scvNumField, new GridBagConstraints(2, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.docDateLabel = new JLabel();
		this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1,
				1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.docDateLabel.setText(DataModel.getDefault().getLabel(
				"SCV.DOC_DATE"));

		this.docDateField = new JdbTextField();
		// The document date is read-only; the fiscal date picker below is the editable date.
		this.docDateField.setEditable(false);
		this.docDateField.setColumns(10);
		this.docDateField.setDataSet(this.masterDataSet);
		this.docDateField.setColumnName("DOC_DATE");
		this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.fsclDateLabel = new JLabel();
		this.masterPanel.add(this.fsclDateLabel, new GridBagConstraints(7, 0,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.fsclDateLabel.setText(DataModel.getDefault().getLabel(
				"SCV.FSCL_DATE"));

		this.fsclDatePicker = new JdbDatePicker();
		((JTextField) this.fsclDatePicker.getTextEditor()).setColumns(8);
		this.fsclDatePicker.setDataSet(this.masterDataSet);
		this.fsclDatePicker.setColumnName("FSCL_DATE");

		this.masterPanel.add(this.fsclDatePicker, new GridBagConstraints(8, 0,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.shopNumLabel = new JLabel();
		this.shopNumLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NUM"));
		// activeCaption marks the labels of fields that validateMaster always requires: shop,
		// voucher type, approval flag and total value.
		this.shopNumLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.shopNumLabel, new GridBagConstraints(1, 2, 1,
				1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.shopNumPanel = new JPanel();
		this.shopNumPanel.setLayout(new BorderLayout());

		this.masterPanel.add(this.shopNumPanel, new GridBagConstraints(2, 2, 1,
				1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.shopNumField = new JdbTextField();
		this.shopNumField.setDataSet(this.masterDataSet);
		this.shopNumField.setColumnName("SHOP_NUM");
		this.shopNumPanel.add(this.shopNumField);

		this.shopNumButton = new JdbButton();
		this.shopNumButton.setDataSet(this.masterDataSet);
		this.shopNumButton.setColumnName("SHOP_NUM");
		this.shopNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.shopNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.shopNumPanel.add(this.shopNumButton, BorderLayout.EAST);

		this.shopNameLabel = new JLabel();
		this.shopNameLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NAME"));
		this.masterPanel.add(this.shopNameLabel, new GridBagConstraints(4, 2,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.shopNameField = new JdbTextField();
		this.shopNameField.setDataSet(this.masterDataSet);
		this.shopNameField.setColumnName("SHOP_NAME");
		this.shopNameField.setEditable(false);
		this.masterPanel.add(this.shopNameField, new GridBagConstraints(5, 2,
				1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.scvTypeLabel = new JLabel();
		this.scvTypeLabel.setForeground(SystemColor.activeCaption);
		this.scvTypeLabel.setText(DataModel.getDefault().getLabel(
				"SCV.SCV_TYPE"));

		this.masterPanel.add(this.scvTypeLabel, new GridBagConstraints(7, 2, 1,
				1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.scvTypeCombo = new JdbComboBox();
		this.scvTypeCombo.setDataSet(this.masterDataSet);
		this.scvTypeCombo.setColumnName("SCV_TYPE_DESC");
		// An eight-letter prototype fixes the combo's preferred width whatever the length of the
		// descriptions.
		this.scvTypeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 8));

		this.masterPanel.add(this.scvTypeCombo, new GridBagConstraints(8, 2, 1,
				1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.scbTypeLabel = new JLabel();
		this.scbTypeLabel.setText(DataModel.getDefault().getLabel(
				"SCV.SCB_TYPE"));

		this.masterPanel.add(this.scbTypeLabel, new GridBagConstraints(1, 4, 1,
				1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.scbTypeCombo = new JdbComboBox();
		// A one-letter prototype keeps the preferred width small, and HORIZONTAL fill then
		// stretches the combo across its cell.
		this.scbTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 1));
		this.scbTypeCombo.setDataSet(this.masterDataSet);
		this.scbTypeCombo.setColumnName("SCB_TYPE_DESC");

		this.masterPanel.add(this.scbTypeCombo, new GridBagConstraints(2, 4, 1,
				1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.srpKindLabel = new JLabel();
		this.srpKindLabel.setText(DataModel.getDefault().getLabel(
				"SCV.SRP_KIND"));

		this.masterPanel.add(this.srpKindLabel, new GridBagConstraints(4, 4, 1,
				1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.srpKindCombo = new JdbComboBox();
		this.srpKindCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 1));
		this.srpKindCombo.setDataSet(this.masterDataSet);
		this.srpKindCombo.setColumnName("SRP_KIND_DESC");

		this.masterPanel.add(this.srpKindCombo, new GridBagConstraints(5, 4, 1,
				1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.cfCodeLabel = new JLabel();
		this.cfCodeLabel.setText(DataModel.getDefault().getLabel(
				"SCV.CF_CODE"));

		this.masterPanel.add(this.cfCodeLabel, new GridBagConstraints(7, 4, 1,
				1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.cfCodeCombo = new JdbComboBox();
		this.cfCodeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 1));
		this.cfCodeCombo.setDataSet(this.masterDataSet);
		this.cfCodeCombo.setColumnName("CF_CODE_DESC");

		this.masterPanel.add(this.cfCodeCombo, new GridBagConstraints(8, 4, 1,
				1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// The payment tab and the detail toolbar share the formatted INFO_OF caption.
		this.detailPane
				.setTitleAt(
						this.detailPane.indexOfComponent(this.detailPanel),
						MessageFormat.format(DataModel.getDefault()
								.getCaption("INFO_OF"), DataModel.getDefault()
								.getCaption("PAYMENT")));

		this.detailToolBar.setName(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault().getCaption(
				"PAYMENT")));

		this.totalPanel = new JPanel();

		GridBagLayout totalPanelGbl = new GridBagLayout();

		totalPanelGbl.rowHeights = new int[] { 5, 0, 5 };
		totalPanelGbl.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.totalPanel.setLayout(totalPanelGbl);
		this.detailFooterPanel.add(this.totalPanel, BorderLayout.WEST);

		this.footerTtlPayValLabel = new JLabel();
		this.totalPanel.add(this.footerTtlPayValLabel, new GridBagConstraints(1,
				1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.footerTtlPayValLabel.setText(DataModel.getDefault().getLabel(
				"SCV.TTL_PAY_VAL"));

		this.payValSumLabel = new JdbLabel();
		this.payValSumLabel.setDataSet(this.detailDataSet);
		this.payValSumLabel.setColumnName("PAY_VAL_SUM");
		this.totalPanel.add(this.payValSumLabel, new GridBagConstraints(2, 1, 1,
				1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Shows 0 until the bound PAY_VAL_SUM aggregate supplies a value.
		this.payValSumLabel.setText("0");

		this.rowCountPanel = new JPanel();

		GridBagLayout rowCountPanelGbl = new GridBagLayout();

		rowCountPanelGbl.rowHeights = new int[] { 5, 0, 5 };
		rowCountPanelGbl.columnWidths = new int[] { 5, 0, 0, 5 };
		this.rowCountPanel.setLayout(rowCountPanelGbl);
		this.detailFooterPanel.add(this.rowCountPanel, BorderLayout.EAST);

		this.rowCountCaptionLabel = new JLabel();
		this.rowCountCaptionLabel.setText(DataModel.getDefault().getLabel(
				"ROW_COUNT"));
		this.rowCountPanel.add(this.rowCountCaptionLabel,
				new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.rowCountLabel = new JLabel();
		this.rowCountLabel.setText("0");
		this.rowCountPanel.add(this.rowCountLabel, new GridBagConstraints(2, 1,
				1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.basicInfoPanel = new JPanel();

		GridBagLayout detailPanelGbl = new GridBagLayout();

		// Fifteen rows: even indices are 5-pixel gaps and content sits in rows 1 to 13, while row
		// 14 holds the spacer panel, whose weighty of 1.0 takes any extra height.
		detailPanelGbl.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
				5, 0, 5, 0, 5 };
		detailPanelGbl.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.basicInfoPanel.setLayout(detailPanelGbl);
		this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
				null, this.basicInfoPanel, null);

		this.custNumLabel = new JLabel();
		this.basicInfoPanel.add(this.custNumLabel, new GridBagConstraints(1, 1,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.custNumLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NUM"));

		this.custNumPanel = new JPanel();
		this.basicInfoPanel.add(this.custNumPanel, new GridBagConstraints(2, 1,
				1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.custNumPanel.setLayout(new BorderLayout());

		this.custNumField = new JdbTextField();
		this.custNumPanel.add(this.custNumField, BorderLayout.CENTER);
		this.custNumField.setColumnName("CUST_NUM");
		this.custNumField.setDataSet(this.masterDataSet);
		this.custNumField.setColumns(10);

		this.custNumButton = new JdbButton();
		this.custNumPanel.add(this.custNumButton, BorderLayout.LINE_END);
		this.custNumButton.setColumnName("CUST_NUM");
		this.custNumButton.setDataSet(this.masterDataSet);
		this.custNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.custNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.custNameLabel = new JLabel();
		this.basicInfoPanel.add(this.custNameLabel, new GridBagConstraints(4,
				1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.custNameLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NAME"));

		this.custNameField = new JdbTextField();
		this.basicInfoPanel.add(this.custNameField, new GridBagConstraints(5,
				1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.custNameField.setEditable(false);
		this.custNameField.setDataSet(this.masterDataSet);
		this.custNameField.setColumnName("CUST_NAME");
		this.custNameField.setColumns(8);

		this.cardNumLabel = new JLabel();
		this.basicInfoPanel.add(this.cardNumLabel, new GridBagConstraints(1, 3,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.cardNumLabel.setText(DataModel.getDefault().getLabel(
				"SCV.CARD_NUM"));

		this.cardNumField = new JdbTextField();
		this.basicInfoPanel.add(this.cardNumField, new GridBagConstraints(2, 3,
				1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.cardNumField.setDataSet(this.masterDataSet);
		this.cardNumField.setColumns(8);
		this.cardNumField.setColumnName("CARD_NUM");

		this.cardPswdLabel = new JLabel();
		this.basicInfoPanel.add(this.cardPswdLabel, new GridBagConstraints(4,
				3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.cardPswdLabel.setText(DataModel.getDefault().getLabel(
				"CARD.CARD_PSWD"));
		// The card and approver password controls start hidden; showStatus shows them only while
		// the row can be edited.
		this.cardPswdLabel.setVisible(false);

		this.cardPswdField = new JPasswordField();
		this.basicInfoPanel.add(this.cardPswdField, new GridBagConstraints(5,
				3, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.cardPswdField.setVisible(false);

		this.apvReqdLabel = new JLabel();
		this.apvReqdLabel.setForeground(SystemColor.activeCaption);
		this.apvReqdLabel.setText(DataModel.getDefault().getLabel(
				"SCV.APV_REQD"));
		this.basicInfoPanel.add(this.apvReqdLabel, new GridBagConstraints(1, 5,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.apvReqdCombo = new JdbComboBox();
		this.apvReqdCombo.setDataSet(this.masterDataSet);
		this.apvReqdCombo.setColumnName("APV_REQD_DESC");

		this.basicInfoPanel.add(this.apvReqdCombo, new GridBagConstraints(2, 5,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.apvrNumLabel = new JLabel();
		this.basicInfoPanel.add(this.apvrNumLabel, new GridBagConstraints(4,
				5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.apvrNumLabel.setText(DataModel.getDefault().getLabel(
				"APVR.APVR_NUM"));

		this.apvrNumPanel = new JPanel();
		this.apvrNumPanel.setLayout(new BorderLayout());
		this.basicInfoPanel.add(this.apvrNumPanel, new GridBagConstraints(5,
				5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.apvrNumField = new JdbTextField();
		this.apvrNumField.setColumnName("APVR_NUM");
		this.apvrNumField.setDataSet(this.masterDataSet);
		// The approver controls start disabled; showRowStatus enables them when APV_REQD is true.
		this.apvrNumField.setEnabled(false);
		this.apvrNumPanel.add(this.apvrNumField);

		this.apvrNumButton = new JdbButton();
		this.apvrNumButton.setColumnName("APVR_NUM");
		this.apvrNumButton.setDataSet(this.masterDataSet);
		this.apvrNumButton.setEnabled(false);
		this.apvrNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.apvrNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.apvrNumPanel.add(this.apvrNumButton, BorderLayout.LINE_END);

		this.passwordLabel = new JLabel();
		this.passwordLabel.setVisible(false);
		this.passwordLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("PASSWORD_OF"), DataModel.getDefault().getCaption(
				"APPROVE")));

		this.basicInfoPanel.add(this.passwordLabel, new GridBagConstraints(7,
				5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.apvrPswdField = new JPasswordField();
		this.apvrPswdField.setEnabled(false);
		this.apvrPswdField.setVisible(false);
		this.basicInfoPanel.add(this.apvrPswdField, new GridBagConstraints(8,
				5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.custValdLabel = new JLabel();
		this.custValdLabel.setText(DataModel.getDefault().getLabel(
				"SCV.CUST_VALD"));
		this.basicInfoPanel.add(this.custValdLabel, new GridBagConstraints(1,
				7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.custValdField = new JdbTextField();
		this.custValdField.setEditable(false);
		this.custValdField.setDataSet(this.masterDataSet);
		this.custValdField.setColumnName("CUST_VALD_DESC");
		this.custValdField.setColumns(8);
		this.basicInfoPanel.add(this.custValdField, new GridBagConstraints(2,
				7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.reversedLabel = new JLabel();
		this.reversedLabel.setText(DataModel.getDefault().getLabel(
				"SCV.REVERSED"));
		this.basicInfoPanel.add(this.reversedLabel, new GridBagConstraints(4,
				7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.reversedField = new JdbTextField();
		this.reversedField.setEditable(false);
		this.reversedField.setDataSet(this.masterDataSet);
		this.reversedField.setColumnName("REVERSED_DESC");

		this.basicInfoPanel.add(this.reversedField, new GridBagConstraints(5,
				7, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.isRevLabel = new JLabel();
		this.isRevLabel.setText(DataModel.getDefault().getLabel(
				"SCV.IS_REV"));
		this.basicInfoPanel.add(this.isRevLabel, new GridBagConstraints(7, 7,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.isRevField = new JdbTextField();
		this.isRevField.setEditable(false);
		this.isRevField.setDataSet(this.masterDataSet);
		this.isRevField.setColumnName("IS_REV_DESC");

		this.basicInfoPanel.add(this.isRevField, new GridBagConstraints(8, 7,
				1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.orgScvNumLabel = new JLabel();
		this.orgScvNumLabel.setText(DataModel.getDefault().getLabel(
				"SCV.ORG_SCV_NUM"));
		this.basicInfoPanel.add(this.orgScvNumLabel, new GridBagConstraints(1,
				9, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.orgScvNumField = new JdbTextField();
		this.orgScvNumField.setEditable(false);
		this.orgScvNumField.setDataSet(this.masterDataSet);
		this.orgScvNumField.setColumnName("ORG_SCV_NUM");

		this.basicInfoPanel.add(this.orgScvNumField, new GridBagConstraints(2,
				9, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlValLabel = new JLabel();
		this.ttlValLabel.setForeground(SystemColor.activeCaption);
		this.ttlValLabel.setText(DataModel.getDefault().getLabel(
				"SCV.TTL_VAL"));
		this.basicInfoPanel.add(this.ttlValLabel, new GridBagConstraints(4, 9,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.ttlValField = new JdbTextField();
		this.ttlValField.setDataSet(this.masterDataSet);
		this.ttlValField.setColumnName("TTL_VAL");
		this.ttlValField.setColumns(8);
		this.basicInfoPanel.add(this.ttlValField, new GridBagConstraints(5, 9,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlPayValLabel = new JLabel();
		this.ttlPayValLabel.setText(DataModel.getDefault().getLabel(
				"SCV.TTL_PAY_VAL"));
		this.basicInfoPanel.add(this.ttlPayValLabel, new GridBagConstraints(7,
				9, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.ttlPayValField = new JdbTextField();
		this.ttlPayValField.setDataSet(this.masterDataSet);
		this.ttlPayValField.setColumnName("TTL_PAY_VAL");
		this.ttlPayValField.setEditable(false);
		this.ttlPayValField.setColumns(8);

		this.basicInfoPanel.add(this.ttlPayValField, new GridBagConstraints(8,
				9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.fsclUnitCodeLabel = new JLabel();
		this.fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"FSCL_UNIT.FSCL_UNIT_CODE"));

		this.basicInfoPanel.add(this.fsclUnitCodeLabel, new GridBagConstraints(
				1, 11, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.fsclUnitCodeField = new JdbTextField();
		this.fsclUnitCodeField.setDataSet(this.masterDataSet);
		this.fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
		this.fsclUnitCodeField.setEditable(false);

		this.basicInfoPanel.add(this.fsclUnitCodeField, new GridBagConstraints(
				2, 11, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.fsclUnitNameLabel = new JLabel();
		this.fsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"FSCL_UNIT.FSCL_UNIT_NAME"));

		this.basicInfoPanel.add(this.fsclUnitNameLabel, new GridBagConstraints(
				4, 11, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.fsclUnitNameField = new JdbTextField();
		this.fsclUnitNameField.setEditable(false);
		this.fsclUnitNameField.setDataSet(this.masterDataSet);
		this.fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");

		this.basicInfoPanel.add(this.fsclUnitNameField, new GridBagConstraints(
				5, 11, 4, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.opTimeLabel = new JLabel();
		this.opTimeLabel.setText(DataModel.getDefault().getLabel(
				"SCV.OP_TIME"));

		this.basicInfoPanel.add(this.opTimeLabel,
				new GridBagConstraints(1, 13, 1, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.opTimeField = new JdbTextField();
		this.opTimeField.setDataSet(this.masterDataSet);
		this.opTimeField.setColumnName("OP_TIME");
		this.opTimeField.setEditable(false);
		this.opTimeField.setColumns(10);

		this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 13,
				1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.execTimeLabel = new JLabel();
		this.execTimeLabel.setText(DataModel.getDefault().getLabel(
				"SCV.EXEC_TIME"));

		this.basicInfoPanel.add(this.execTimeLabel, new GridBagConstraints(4,
				13, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.execTimeField = new JdbTextField();
		this.execTimeField.setEditable(false);
		this.execTimeField.setDataSet(this.masterDataSet);
		this.execTimeField.setColumnName("EXEC_TIME");
		this.execTimeField.setColumns(10);

		this.basicInfoPanel.add(this.execTimeField, new GridBagConstraints(5,
				13, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.spacerPanel = new JPanel();

		this.basicInfoPanel.add(this.spacerPanel, new GridBagConstraints(1, 14,
				8, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		this.remarksPanel = new JPanel();
		this.remarksPanel.setLayout(new BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("SCV.REMARKS"),
				null, this.remarksPanel, null);

		this.remarksScrollPane = new JScrollPane();
		this.remarksPanel.add(this.remarksScrollPane);
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScrollPane.setViewportView(this.remarksArea);

		this.confirmMenuItem = new JMenuItem();
		this.confirmMenuItem.setText(DataModel.getDefault().getCaption(
				"CONFIRM"));
		// setAction copies the action's name and enabled state onto the item, so enabling
		// confirmAction in showRowStatus also enables this menu item.
		this.confirmMenuItem.setAction(this.confirmAction);
		this.extOpMenu.add(this.confirmMenuItem);

		this.redoMenuItem = new JMenuItem();
		this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		this.redoMenuItem.setAction(this.redoAction);
		this.extOpMenu.add(this.redoMenuItem);

		this.extOpMenu.addSeparator();

		this.executeMenuItem = new JMenuItem();
		this.executeMenuItem.setAction(this.executeAction);
		this.executeMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
		this.extOpMenu.add(this.executeMenuItem);

		this.reverseMenuItem = new JMenuItem();
		this.reverseMenuItem.setAction(this.reverseAction);
		this.reverseMenuItem.setText(DataModel.getDefault().getCaption(
				"REVERSE"));
		this.extOpMenu.add(this.reverseMenuItem);

		this.extOpMenu.addSeparator();

		this.abolishMenuItem = new JMenuItem();
		this.abolishMenuItem.setAction(this.abolishAction);
		this.abolishMenuItem.setText(DataModel.getDefault()
				.getCaption("ABOLISH"));
		this.extOpMenu.add(this.abolishMenuItem);

		this.mainToolBar.addSeparator();

		this.unitHierLabel = new JLabel();
		this.unitHierLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT_HIER"));
		this.mainToolBar.add(this.unitHierLabel);

		this.unitHierCombo = new JComboBox();
		this.unitHierCombo
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
		// Selecting a hierarchy changes ownerId; afterInsert, listEntity and the shop listeners
		// read the combo's selection directly.
		this.unitHierCombo.addItemListener(new UnitHierComboItemListener());
		this.mainToolBar.add(this.unitHierCombo);

		this.statusPanel = new JPanel();
		this.formFooterPanel.add(this.statusPanel, BorderLayout.WEST);

		this.progressLabel = new JdbLabel();
		this.statusPanel.add(this.progressLabel);
		this.progressLabel.setDataSet(this.masterDataSet);
		this.progressLabel.setColumnName("PROGRESS_DESC");

		this.cancelLabel = new JLabel();
		this.cancelLabel.setForeground(SystemColor.RED);
		this.statusPanel.add(this.cancelLabel);
		// Hidden in prepared and shown per row by showRowStatus when CANCELLED is true.
		this.cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

		this.opPanel = new JPanel();

		GridBagLayout opPanelGbl = new GridBagLayout();

		opPanelGbl.rowHeights = new int[] { 5, 0, 5 };
		opPanelGbl.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0,
				5, 0, 0, 5, 0, 5 };
		this.opPanel.setLayout(opPanelGbl);
		this.formFooterPanel.add(this.opPanel, BorderLayout.EAST);

		this.oprLabel = new JLabel();
		this.opPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		this.oprNumLabel = new JdbLabel();
		this.oprNumLabel.setDataSet(this.masterDataSet);
		this.oprNumLabel.setColumnName("OPR_NUM");
		this.opPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1, 1, 1,
				0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.oprNameLabel = new JdbLabel();
		this.opPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1,
				0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel.setDataSet(this.masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");
	}

	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();
	}

	/**
	 * Sets the remote entity class and the master and detail keys, then gathers every lookup list
	 * into one nine-slot array for prepared.
	 */
	@Override
	protected Object prepareData() throws Exception {
		this.entityClass = ShopCashVoucher.class;
		this.keyColumns = new String[] { "SHOP_ID", "SCV_NUM" };
		this.detailKeyColumns.put(this.detailDataSet, new String[] {
				"LINE_NUM" });

		// Slot order is fixed: prepared() reads results[0..8] by the same indices.
		Object[] result = new Object[9];

		result[0] = SysCodeHelper.getRecordSet("SCB_TYPE"); // scbResults
		result[1] = SysCodeHelper.getRecordSet("SRP_KIND"); // srpKindResults
		result[2] = SysCodeHelper.getRecordSet("CF_CODE"); // cfCodeResults
		result[3] = SysCodeHelper.getRecordSet("BOOLEAN"); // yesNoResults
		result[4] = SysCodeHelper.getRecordSet("SCV_PROG"); // progressResults

		VariantHolder resultHolder = new VariantHolder();

		resultHolder.value = new TransientRecordSet();

		VariantHolder errorMsgHolder = new VariantHolder();
		// Voucher types come from a direct ScvType.list call with a null condition, into a holder
		// preset with an empty TransientRecordSet.
		ScvType scvType = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(ScvType.class);

		// A failed type listing aborts preparation with the server's message.
		if (!scvType.list(null, resultHolder, errorMsgHolder)) {
			throw new RemoteException((String) errorMsgHolder.value);
		}

		result[5] = (RecordSet) resultHolder.value; // scvTypeResults
		result[6] = PaymentModeHelper.getRecordSet(); // payModeResults
		result[7] = CurrencyHelper.getRecordSet(); // currencyResults
		result[8] = SysUnitHierarchyHelper.getJoinedRecordSet(); // unitHierResults

		// A missing or non-numeric parameter is ignored and leaves defaultDays at -1, which
		// disables the date default.
		try {
			// For example, a value of 7 sets defaultDays to 7; a value of 0 or below is stored,
			// but initializeFilter ignores it.
			this.defaultDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception ex) {
			// No effect.
		}

		return result;
	}

	@Override
	protected void prepared(Object data) {
		// Unpacks prepareData's array by the same slot numbers into the lookup datasets and the
		// hierarchy combo, then hides the cancel label and the batch button.
		Object[] result = (Object[]) data;

		DataSetHelper.loadFromRecordSet(this.scbTypeDataSet,
				(RecordSet) result[0]);
		DataSetHelper.loadFromRecordSet(this.srpKindDataSet,
				(RecordSet) result[1]);
		DataSetHelper.loadFromRecordSet(this.cfCodeDataSet,
				(RecordSet) result[2]);
		DataSetHelper.loadFromRecordSet(this.yesNoDataSet,
				(RecordSet) result[3]);
		DataSetHelper.loadFromRecordSet(this.progressDataSet,
				(RecordSet) result[4]);
		DataSetHelper.loadFromRecordSet(this.scvTypeDataSet,
				(RecordSet) result[5]);
		DataSetHelper.loadFromRecordSet(this.payModeDataSet,
				(RecordSet) result[6]);
		DataSetHelper.loadFromRecordSet(this.currencyDataSet,
				(RecordSet) result[7]);

		// Unit hierarchy name.
		Vector<CodeValue> unitHierVector = new Vector<CodeValue>();

		// The leading null-code entry stands for no hierarchy and is selected by default.
		unitHierVector.add(new CodeValue(null, ""));

		// After the blank entry, each hierarchy record becomes a CodeValue of UNIT_HIER_ID and
		// UNIT_HIER_NAME.
		for (int i = 0; i < ((RecordSet) result[8]).recordCount(); i++) {
			unitHierVector
					.add(new CodeValue(((RecordSet) result[8]).getRecord(i)
							.getField("UNIT_HIER_ID")
							.getString(), ((RecordSet) result[8]).getRecord(i)
							.getField("UNIT_HIER_NAME")
							.getString()));
		}

		this.unitHierCombo.setModel(new DefaultComboBoxModel(unitHierVector));
		this.unitHierCombo.setSelectedIndex(0);

		this.cancelLabel.setVisible(false);

		this.detailBatchButton.setVisible(false);
	}

	/**
	 * Sets the four basic privileges with Global.UNKNOWN_ID as the owner; the shared
	 * errorMsgHolder is filled but never read.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder errorMsgHolder = new VariantHolder();

		this.canView = SysUserPaHelper.validate(null,
				"SHOP_CASH_VOUCHER_VIEW", Global.UNKNOWN_ID, errorMsgHolder);
		this.canInsert = SysUserPaHelper.validate(null,
				"SHOP_CASH_VOUCHER_ADD", Global.UNKNOWN_ID, errorMsgHolder);
		this.canModify = SysUserPaHelper.validate(null,
				"SHOP_CASH_VOUCHER_MODIFY", Global.UNKNOWN_ID, errorMsgHolder);
		this.canDelete = SysUserPaHelper.validate(null,
				"SHOP_CASH_VOUCHER_DELETE", Global.UNKNOWN_ID, errorMsgHolder);
	}

	/**
	 * After the base refresh, adjusts the operation actions, the visibility of the password fields
	 * and the hierarchy combo.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();

		// With no row and no new row there is nothing to act on, so every extended operation is
		// disabled.
		if (!this.masterDataSet.isEditingNewRow()
				&& this.masterDataSet.isEmpty()) {
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.executeAction.setEnabled(false);
			this.reverseAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
		}

		// Password fields are shown only while the row can be edited, which canModifyRow limits to
		// PG rows that are not cancelled.
		boolean editable = this.canModifyRow()
				|| this.masterDataSet.isEditingNewRow();

		this.cardPswdLabel.setVisible(editable);
		this.cardPswdField.setVisible(editable);
		this.passwordLabel.setVisible(editable);
		this.apvrPswdField.setVisible(editable);

		// The hierarchy choice drives lookups and listing, so it is locked while a row is being
		// edited.
		this.unitHierCombo.setEnabled(!this.masterDataSet.isEditing());
	}

	/**
	 * Refreshes the controls that depend on the current row: the cancel label, the approver
	 * controls, the type-driven combos and the five operation actions.
	 */
	@Override
	protected void showRowStatus() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean cancelled = BoolStr
				.getBoolean(this.masterDataSet.getString("CANCELLED"));

		this.cancelLabel.setVisible(cancelled);

		// A true APV_REQD colours the approver label and enables the approver number, button and
		// password.
		if (BoolStr.getBoolean(this.masterDataSet.getString("APV_REQD"))) {
			this.apvrNumLabel.setForeground(SystemColor.activeCaption);
			this.apvrNumField.setEnabled(true);
			this.apvrNumButton.setEnabled(true);
			this.apvrPswdField.setEnabled(true);
		} else {
			this.apvrNumLabel.setForeground(null);
			this.apvrNumField.setEnabled(false);
			this.apvrNumButton.setEnabled(false);
			this.apvrPswdField.setEnabled(false);
		}

		// While related columns are being set, scvTypeControl was just loaded for the incoming
		// type; reloading from the row here would read the old SCV_TYPE still in the dataset.
		if (!this.settingRelated) {
			this.scvTypeControl.load(this.masterDataSet.getString("SCV_TYPE"),
					this.scvTypeDataSet);
		}

		this.custNumLabel
				.setForeground(this.scvTypeControl.custReqd ? SystemColor.activeCaption
						: null);
		// Each code combo is enabled only when updates are allowed and the type's ALT flag is
		// true.
		this.scbTypeCombo.setEnabled((this.masterDataSet.isEnableUpdate())
				&& this.scvTypeControl.scbReqd);
		this.srpKindCombo.setEnabled((this.masterDataSet.isEnableUpdate())
				&& this.scvTypeControl.srpReqd);
		this.cfCodeCombo.setEnabled((this.masterDataSet.isEnableUpdate())
				&& this.scvTypeControl.cfReqd);

		boolean canConfirm = false;
		boolean canRedo = false;
		boolean canExecute = false;
		boolean canReverse = false;
		boolean canAbolish = false;
		// REVERSED and IS_REV are compared with the literal F, so only F counts as not reversed
		// and not a reversal.
		String reversed = this.masterDataSet.getString("REVERSED");
		String isRev = this.masterDataSet.getString("IS_REV");
		VariantHolder errorMsgHolder = new VariantHolder();
		BigDecimal shopId = this.masterDataSet.getBigDecimal("SHOP_ID");

		// Operation buttons are only enabled for unmodified rows; pending edits leave them all
		// false.
		if (!this.isModified()) {
			// With several rows selected an operation is allowed only if it is allowed for every
			// row, so each flag starts true and is ANDed per row.
			if (this.listTable.getSelectedRowCount() > 1) {
				boolean oldMasterLoading = this.masterLoading;

				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);

				// A view index, restored with goToRow in the finally block.
				int oldRow = this.masterDataSet.getRow();

				try {
					canConfirm = true;
					canRedo = true;
					canExecute = true;
					canReverse = true;
					canAbolish = true;

					// Walks every selected view row, and one failing row makes a flag false for
					// the whole selection. For example, two rows at PG and CN give canAbolish true
					// but canConfirm and canRedo false.
					for (int selectedRow : this.listTable.getSelectedRows()) {
						this.masterDataSet.goToRow(selectedRow);

						// Privileges for multi-row checks use the row's UNIT_ID, while the
						// single-row branch below uses SHOP_ID.
						BigDecimal ownerId = this.masterDataSet
								.getBigDecimal("UNIT_ID");
						String rowProgress = this.masterDataSet
								.getString("PROGRESS");
						boolean rowCancelled = BoolStr.getBoolean(this.masterDataSet
								.getString("CANCELLED"));
						String rowReversed = this.masterDataSet
								.getString("REVERSED");
						String rowIsRev = this.masterDataSet.getString("IS_REV");

						// Progress codes used here: PG allows confirm and abolish, CN allows redo,
						// execute and abolish, EX allows reverse only if the voucher is neither
						// reversed nor itself a reversal. A cancelled row allows nothing.
						canConfirm = canConfirm
								&& SysUserPaHelper.validate(null,
										"SHOP_CASH_VOUCHER_CONFIRM", ownerId,
										errorMsgHolder)
								&& rowProgress.equals("PG") && !rowCancelled;
						canRedo = canRedo
								&& SysUserPaHelper.validate(null,
										"SHOP_CASH_VOUCHER_REDO", ownerId,
										errorMsgHolder)
								&& rowProgress.equals("CN") && !rowCancelled;
						canAbolish = canAbolish
								&& SysUserPaHelper.validate(null,
										"SHOP_CASH_VOUCHER_ABOLISH", ownerId,
										errorMsgHolder) && !rowCancelled
								&& (rowProgress.equals("PG") || rowProgress
										.equals("CN"));
						canExecute = canExecute
								&& SysUserPaHelper.validate(null,
										"SHOP_CASH_VOUCHER_EXECUTE", ownerId,
										errorMsgHolder)
								&& rowProgress.equals("CN") && !rowCancelled;
						canReverse = canReverse
								&& SysUserPaHelper.validate(null,
										"SHOP_CASH_VOUCHER_REVERSE", ownerId,
										errorMsgHolder)
								&& rowProgress.equals("EX")
								&& rowReversed.equals("F") && rowIsRev.equals("F")
								&& !rowCancelled;
					}
				} finally {
					// The finally restores the original row position, events and masterLoading
					// even if a privilege check throws.
					this.masterDataSet.goToRow(oldRow);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = oldMasterLoading;
				}
			} else {
				// Single row: each flag is the privilege check combined with the progress rule
				// described above, applied to the current row.
				canConfirm = SysUserPaHelper.validate(null,
						"SHOP_CASH_VOUCHER_CONFIRM", shopId, errorMsgHolder)
						&& progress.equals("PG") && !cancelled;
				canRedo = SysUserPaHelper.validate(null,
						"SHOP_CASH_VOUCHER_REDO", shopId, errorMsgHolder)
						&& progress.equals("CN") && !cancelled;
				canAbolish = SysUserPaHelper.validate(null,
						"SHOP_CASH_VOUCHER_ABOLISH", shopId, errorMsgHolder)
						&& !cancelled
						&& (progress.equals("PG") || progress.equals("CN"));
				canExecute = SysUserPaHelper.validate(null,
						"SHOP_CASH_VOUCHER_EXECUTE", shopId, errorMsgHolder)
						&& progress.equals("CN") && !cancelled;
				canReverse = SysUserPaHelper.validate(null,
						"SHOP_CASH_VOUCHER_REVERSE", shopId, errorMsgHolder)
						&& progress.equals("EX") && reversed.equals("F")
						&& isRev.equals("F") && !cancelled;
			}
		}

		// Each action is set to the opposite value first, then to the real one, so setEnabled
		// always changes the state and fires its property change.
		this.confirmAction.setEnabled(!canConfirm);
		this.confirmAction.setEnabled(canConfirm);
		this.redoAction.setEnabled(!canRedo);
		this.redoAction.setEnabled(canRedo);
		this.abolishAction.setEnabled(!canAbolish);
		this.abolishAction.setEnabled(canAbolish);
		this.executeAction.setEnabled(!canExecute);
		this.executeAction.setEnabled(canExecute);
		this.reverseAction.setEnabled(!canReverse);
		this.reverseAction.setEnabled(canReverse);
	}

	/**
	 * Fills the owner-unit columns and the approval default on a new row; under a hierarchy,
	 * UNIT_* is left for the shop listener to fill.
	 */
	@Override
	protected void afterInsert() {
		// With no hierarchy selected, the new voucher belongs to the signed-in owner unit; with
		// one selected, UNIT_* is filled from the chosen shop's owner instead.
		if (((CodeValue) this.unitHierCombo.getSelectedItem()).code == null) {
			this.masterDataSet
					.setBigDecimal("UNIT_ID",
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID"));
			this.masterDataSet
					.setString("UNIT_CODE",
							(String) Consumer.getDefaultConsumer().getEnv(
									"OWNER_CODE"));
			this.masterDataSet
					.setString("UNIT_NAME",
							(String) Consumer.getDefaultConsumer().getEnv(
									"OWNER_NAME"));
		}

		// APV_REQD defaults to F, so no approver is needed until the user changes it.
		this.masterDataSet.setString("APV_REQD", "F");
	}

	/**
	 * Lists vouchers through the base listing or, under a hierarchy, through listLower with the
	 * hierarchy id; a false return throws with the server's message.
	 */
	@Override
	protected Object listEntity(Object condition) throws Exception {
		// The first combo entry has a null code and means no hierarchy, so the default listing
		// applies; otherwise listLower restricts the list to that hierarchy.
		if (((CodeValue) this.unitHierCombo.getSelectedItem()).code == null) {
			return super.listEntity(condition);
		}

		VariantHolder resultHolder = new VariantHolder();

		resultHolder.value = new TransientRecordSet();

		VariantHolder errorMsgHolder = new VariantHolder();
		ShopCashVoucher shopCashVoucher = new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(ShopCashVoucher.class);

		if (!shopCashVoucher.listLower(
				(String) ((CodeValue) this.unitHierCombo.getSelectedItem()).code,
				condition, resultHolder, errorMsgHolder)) {
			throw new RemoteException((String) errorMsgHolder.value);
		}

		return resultHolder.value;
	}

	/**
	 * For example, a CN row returns false, so showStatus hides the password fields for it.
	 */
	@Override
	protected boolean canModifyRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));

		// Only PG rows that are not cancelled can be edited.
		if (!progress.equals("PG") || cancelled) {
			return false;
		}

		return true;
	}

	/**
	 * An EX row, or any cancelled row, returns false.
	 */
	@Override
	protected boolean canDeleteRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));

		// PG or CN rows that are not cancelled can be deleted.
		if ((!progress.equals("PG") && !progress.equals("CN")) || cancelled) {
			return false;
		}

		return true;
	}

	@Override
	protected void initializeFilter(DataSet filter) {
		// Only a positive DEFAULT_DAYS_IN_DOC_FILTER pre-fills the date filter; -1 means the
		// parameter was missing or not an integer.
		if (this.defaultDays > 0) {
			// Example: on the 10th with defaultDays 1, FROM_DATE and TO_DATE both become the 10th.
			Calendar calendar = Calendar.getInstance();

			String lookupName = "DOC_DATE#TO_DATE";

			// Each bound is set only when the filter dataset has that column.
			if (filter.hasColumn(lookupName) != null) {
				filter.setDate(lookupName, new Date(
						calendar.getTimeInMillis()));
			}

			lookupName = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(lookupName) != null) {
				// FROM_DATE covers defaultDays days counting today: defaultDays 7 on the 10th
				// gives the 4th to the 10th.
				calendar.add(Calendar.DAY_OF_MONTH,
						-(this.defaultDays - 1));
				filter.setDate(lookupName, new Date(
						calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Registers the current voucher for printing under type SCV with its SHOP_ID and SCV_NUM; a
	 * false result stops the report by throwing a RuntimeException with the returned message.
	 */
	@Override
	protected void prepareReport() {
		VariantHolder ubiHolder = new VariantHolder();

		if (!DocPrintHelper.register("SCV", this.masterDataSet
				.getBigDecimal("SHOP_ID"), this.masterDataSet
				.getString("SCV_NUM"), ubiHolder)) {
			throw new RuntimeException((String) ubiHolder.value);
		}
	}

	/**
	 * A non-numeric detailIndex makes parseInt throw NumberFormatException.
	 */
	@Override
	protected Object buildReportDataSource(String module) {
		// The report's detailIndex property is 1-based; 1 selects the first detail dataset.
		return this.detailDataSets
				.get(Integer
						.parseInt(ReportBuilder.getProperty("SCV", // NOPMD
								module, "detailIndex")) - 1);
	}

	/**
	 * Checks the required columns in a fixed order and throws at the first missing one, naming the
	 * field to focus; the passwords are copied into the row only after every check passes. The
	 * type-based checks use scvTypeControl as it was last loaded.
	 */
	@Override
	protected void validateMaster(ReadWriteRow masterRow, ReadRow oldMasterRow)
			throws Exception {
		// Text columns count as missing when their length is 0, while TTL_VAL is tested with
		// isNull.
		if (masterRow.getString("SHOP_NUM").length() == 0) {
			throw new ColumnRequiredException(masterRow
					.getColumn("SHOP_NUM"), this.shopNumField);
		}

		if (masterRow.getString("SCV_TYPE").length() == 0) {
			throw new ColumnRequiredException(masterRow
					.getColumn("SCV_TYPE"), this.scvTypeCombo);
		}

		if (this.scvTypeControl.scbReqd) {
			if (masterRow.getString("SCB_TYPE").length() == 0) {
				throw new ColumnRequiredException(masterRow
						.getColumn("SCB_TYPE"), this.scbTypeCombo);
			}
		}

		if (this.scvTypeControl.srpReqd) {
			if (masterRow.getString("SRP_KIND").length() == 0) {
				throw new ColumnRequiredException(masterRow
						.getColumn("SRP_KIND"), this.srpKindCombo);
			}
		}

		if (this.scvTypeControl.cfReqd) {
			if (masterRow.getString("CF_CODE").length() == 0) {
				throw new ColumnRequiredException(masterRow
						.getColumn("CF_CODE"), this.cfCodeCombo);
			}
		}

		// The customer requirement comes from the voucher type, and the Basic Info tab is brought
		// forward so the highlighted field is visible.
		if (this.scvTypeControl.custReqd) {
			if (masterRow.getString("CUST_NUM").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.basicInfoPanel) {
					this.detailPane.setSelectedComponent(this.basicInfoPanel);
				}

				throw new ColumnRequiredException(masterRow
						.getColumn("CUST_NUM"), this.custNumField);
			}
		}

		// APV_REQD must hold a value; when true, an approver number is also required.
		if (masterRow.getString("APV_REQD").length() == 0) {
			throw new ColumnRequiredException(masterRow
					.getColumn("APV_REQD"), this.apvReqdCombo);
		}

		if (BoolStr.getBoolean(masterRow.getString("APV_REQD"))) {
			if (masterRow.getString("APVR_NUM").length() == 0) {
				throw new ColumnRequiredException(masterRow
						.getColumn("APVR_NUM"), this.apvrNumField);
			}
		}

		// TTL_VAL is required because beforeSave compares it with the payment sum.
		if (masterRow.isNull("TTL_VAL")) {
			if (this.detailPane.getSelectedComponent() != this.basicInfoPanel) {
				this.detailPane.setSelectedComponent(this.basicInfoPanel);
			}

			throw new ColumnRequiredException(masterRow
					.getColumn("TTL_VAL"), this.ttlValField);
		}

		// The passwords live in plain Swing fields, not bound columns, so they are copied into the
		// row at validation to be saved with it.
		masterRow.setString("CARD_PSWD",
				String.valueOf(this.cardPswdField.getPassword()).trim());
		// Both passwords are trimmed, so a password made only of spaces is stored as empty.
		masterRow.setString("APVR_PSWD",
				String.valueOf(this.apvrPswdField.getPassword()).trim());
	}

	/**
	 * Checks a payment line's required values, bringing the payment tab forward for each missing
	 * one, then fills the currency, card number and line number defaults.
	 */
	@Override
	protected void validateDetail(DataSet dataSet, ReadWriteRow row,
			ReadRow oldRow) throws Exception {
		if (row.isNull("PAY_MODE_ID")) {
			if (this.detailPane.getSelectedComponent() != this.detailPanel) {
				this.detailPane.setSelectedComponent(this.detailPanel);
			}

			throw new ColumnRequiredException(row
					.getColumn("PAY_MODE_ID"),
					this.detailTable);
		}

		// A line with no currency falls back to the home currency given by HOME_CURRENCY_CODE.
		if (row.isNull("CURR_ID")) {
			// HOME_CURRENCY_CODE is resolved through CurrencyHelper to a CURR_ID for each line
			// that lacks one.
			row.setBigDecimal("CURR_ID", CurrencyHelper
					.getByCurrencyCode(
							SysParameterHelper.getValue("HOME_CURRENCY_CODE"))
					.getField("CURR_ID").getNumber());
		}

		if (row.isNull("ORG_PAY_VAL")) {
			if (this.detailPane.getSelectedComponent() != this.detailPanel) {
				this.detailPane.setSelectedComponent(this.detailPanel);
			}

			throw new ColumnRequiredException(row
					.getColumn("ORG_PAY_VAL"), this.detailTable);
		}

		if (row.isNull("EXCH_RATE")) {
			if (this.detailPane.getSelectedComponent() != this.detailPanel) {
				this.detailPane.setSelectedComponent(this.detailPanel);
			}

			throw new ColumnRequiredException(row
					.getColumn("EXCH_RATE"), this.detailTable);
		}

		if (row.isNull("PAY_VAL")) {
			if (this.detailPane.getSelectedComponent() != this.detailPanel) {
				this.detailPane.setSelectedComponent(this.detailPanel);
			}

			throw new ColumnRequiredException(row
					.getColumn("PAY_VAL"), this.detailTable);
		}

		// An empty card number is stored as "*".
		if (row.getString("CARD_NUM").length() == 0) {
			row.setString("CARD_NUM", "*");
		}

		// New lines are numbered one past the MAX_LINE_NUM aggregate, so numbering continues from
		// the highest existing line even after deletions.
		if (row.isNull("LINE_NUM")) {
			row.setBigDecimal("LINE_NUM", dataSet
					.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
		}
	}

	/**
	 * Stops the save when the totals differ by throwing a RuntimeException with the bundle
	 * message. Example: TTL_VAL 100.00 against payments of 60 and 39.50 gives a sum of 99.50, and
	 * the save stops.
	 */
	@Override
	protected boolean beforeSave() {
		try {
			// Saving requires TTL_VAL to equal the sum of line PAY_VAL exactly, compared by value
			// so scale does not matter (10.0 equals 10.00).
			if (this.masterDataSet.getBigDecimal("TTL_VAL")
					.compareTo(this.detailDataSet.getBigDecimal("PAY_VAL_SUM")) != 0) {
				throw new Exception(bundle
						.getString("MSG_SCV_PAY_VAL_SUM_MUST_EQUAL_VAL_SUM"));
			}
		} catch (Exception ex) {
			// The exception is rethrown unchecked with only its message, so the original stack is
			// not carried along.
			throw new RuntimeException(ex.getMessage());
		}

		return true;
	}

	/**
	 * Runs when a new master row is inserted.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet masterDataSet) {
			// When exactly one voucher type exists, it is filled in on insert; its validate
			// listener then applies that type's defaults.
			if (scvTypeDataSet.rowCount() == 1) {
				// Reads scvTypeDataSet's current row, which is the only type when the dataset has
				// one row.
				masterDataSet.setString("SCV_TYPE",
						scvTypeDataSet.getString("SCV_TYPE"));
			}
		}
	}

	/**
	 * Resolves a typed or picked shop number into SHOP_ID and SHOP_NAME, plus UNIT_* under a
	 * hierarchy; lookup failures are raised as DataAwareException against shopNumField.
	 */
	private class MasterDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet masterDataSet, Column column,
				Variant newValue) throws Exception {
			String unitHier = (String) ((CodeValue) unitHierCombo
					.getSelectedItem()).code;

			// An empty shop number becomes null and clears the shop columns; the owner unit is
			// cleared only under a hierarchy, because it was derived from the shop there.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				masterDataSet.setAssignedNull("SHOP_ID");
				masterDataSet.setAssignedNull("SHOP_NAME");

				if (unitHier != null) {
					masterDataSet.setAssignedNull("UNIT_ID");
					masterDataSet.setAssignedNull("UNIT_CODE");
					masterDataSet.setAssignedNull("UNIT_NAME");
				}
			} else {
				// shopRecord is reused when the custom-edit dialog already fetched the same
				// UNIT_NUM; otherwise the shop is looked up again.
				if (shopRecord == null // NOPMD
						|| !shopRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					// Without a hierarchy, the shop must be an SM or SS unit found under the row's
					// current UNIT_ID.
					if (unitHier == null) {
						VariantHolder ubiHolder = new VariantHolder();

						ubiHolder.value = new TransientRecordSet();

						VariantHolder errorMsgHolder = new VariantHolder();

						try {
							if (!SysUnitHelper.get(
									masterDataSet.getBigDecimal("UNIT_ID"),
									newValue.toString(), "SM;SS", true,
									ShopCashVoucherFrame.this, ubiHolder,
									errorMsgHolder)) {
								throw new Exception((String) errorMsgHolder.value);
							}

							// The first returned record is taken as the shop.
							shopRecord = ((RecordSet) ubiHolder.value) // NOPMD
									.getRecord(0);
							// The typed value is replaced with the canonical UNIT_NUM returned by
							// the lookup.
							newValue.setString(shopRecord.getField(
									"UNIT_NUM").getString());
						} catch (Exception ex) {
							throw new DataAwareException(
									DataAwareException.INVALID_VALUE, ex.getMessage(),
									column, shopNumField);
						}
					} else {
						// Under a hierarchy, the typed number is kept as entered and the node
						// record supplies the ids.
						SysUnitHierarchy sysUnitHierarchy = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SysUnitHierarchy.class);
						VariantHolder resultHolder = new VariantHolder();

						resultHolder.value = new TransientRecordSet();

						VariantHolder errorMsgHolder = new VariantHolder();

						try {
							// Under a hierarchy the node is found from the signed-in owner and
							// limited to SM and SS unit types.
							if (!sysUnitHierarchy.getNode(unitHier, (BigDecimal) Consumer
									.getDefaultConsumer().getEnv("OWNER_ID"),
									newValue.getString(), new String[] { "SM",
											"SS" }, resultHolder,
									errorMsgHolder)) {
								throw new Exception((String) errorMsgHolder.value);
							}

							shopRecord = ((RecordSet) resultHolder.value).getRecord(0);
						} catch (Exception ex) {
							throw new DataAwareException(
									DataAwareException.INVALID_VALUE, ex.getMessage(),
									column, shopNumField);
						}
					}
				}

				// Under a hierarchy, the voucher's owner unit follows the shop's owner; without
				// one, UNIT_* keeps its current value.
				if (unitHier != null) {
					masterDataSet.setBigDecimal("UNIT_ID",
							shopRecord.getField("OWNER_ID").getNumber());
					masterDataSet.setString("UNIT_CODE",
							shopRecord.getField("OWNER_CODE").getString());
					masterDataSet.setString("UNIT_NAME",
							shopRecord.getField("OWNER_NAME").getString());
				}

				masterDataSet.setBigDecimal("SHOP_ID",
						shopRecord.getField("UNIT_ID").getNumber());
				masterDataSet.setString("SHOP_NAME",
						shopRecord.getField("UNIT_NAME").getString());

				// shopRecord is cleared after use so a stale record never matches a later entry.
				shopRecord = null;
			}

			// Row status is refreshed so controls reflect the new shop.
			showRowStatus();
		}
	}

	/**
	 * Opens a shop dialog and returns the chosen UNIT_NUM, leaving the record in shopRecord for
	 * validate; returns null when the dialog yields no result.
	 */
	private class MasterDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet masterDataSet, Column column) {
			String unitHier = (String) ((CodeValue) unitHierCombo
					.getSelectedItem()).code;
			RecordSet result;

			// Without a hierarchy, the owner-unit dialog lists SM;SS units under the row's
			// UNIT_ID, checked against SHOP_CASH_VOUCHER_ADD.
			if (unitHier == null) {
				result = SysOwnerUnitSelectDialog.select(
						ShopCashVoucherFrame.this, masterDataSet
								.getBigDecimal("UNIT_ID"),
						"SM;SS", null, false, true, "SHOP_CASH_VOUCHER_ADD");

				if (result != null) {
					shopRecord = result.getRecord(0);

					Variant newValue = new Variant(Variant.STRING);

					newValue.setString(shopRecord.getField("UNIT_NUM")
							.getString());
					return newValue;
				}
			} else {
				// Under a hierarchy, the dialog starts from the signed-in OWNER_ID; VE, SM and SS
				// are passed in one list, and SM and SS in another.
				result = SysHierarchyUnitSelectDialog.select(// NOPMD
						ShopCashVoucherFrame.this,
						(BigDecimal) Consumer.getDefaultConsumer()
								.getEnv("OWNER_ID"), unitHier, new String[] {
								"VE", "SM", "SS" }, new String[] { "SM", "SS" },
						false, "SHOP_CASH_VOUCHER_ADD");

				if (result != null) {
					Variant newValue = new Variant(Variant.STRING);

					if (result.recordCount() > 0) {
						shopRecord = result.getRecord(0);
						newValue.setString(shopRecord.getField("UNIT_NUM")
								.getString());
					} else {
						// The hierarchy dialog can return an empty set, which becomes an empty
						// shop number and clears the shop through validate.
						newValue.setString("");
					}

					return newValue;
				}
			}

			return null;
		}
	}

	/**
	 * Resolves CUST_NUM into CUST_ID, CUST_OWNER_ID and CUST_NAME, reusing custRecord from the
	 * dialog when the numbers match.
	 */
	private class MasterDataSetCustNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet masterDataSet, Column column,
				Variant newValue) throws Exception {
			// When the card listener fills CUST_NUM from the card, this lookup is skipped because
			// the card record already supplied the customer columns.
			if (settingRelated) {
				// No action.
				return;
			}

			// Clearing the number clears all three customer columns.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				masterDataSet.setAssignedNull("CUST_ID");
				masterDataSet.setAssignedNull("CUST_OWNER_ID");
				masterDataSet.setAssignedNull("CUST_NAME");
			} else {
				// As with shops, a customer record picked in the dialog is reused when its number
				// matches.
				if (custRecord == null // NOPMD
						|| !custRecord.getField("CUST_NUM").getString()
								.equals(newValue.getString())) {
					Customer customer = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(Customer.class);
					VariantHolder resultHolder = new VariantHolder();

					// The customer get call receives a four-slot array with slot 0 preset, and the
					// customer is read from slot 0 of whatever comes back.
					RecordSet[] resultSets = new RecordSet[4];
					resultSets[0] = new TransientRecordSet();
					resultHolder.value = resultSets;

					VariantHolder errorMsgHolder = new VariantHolder();

					try {
						// Customers are looked up by number and ownerId, which follows the current
						// hierarchy root, not always the signed-in owner.
						if (!customer.get(new Object[] { newValue.getString(),
								ownerId }, resultHolder, errorMsgHolder)) {
							throw new Exception((String) errorMsgHolder.value);
						}

						// The first record of the first result set is taken as the customer.
						custRecord = ((RecordSet[]) resultHolder.value)[0]
								.getRecord(0);
					} catch (Exception ex) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								ex.getMessage(), column, custNumField);
					}
				}

				masterDataSet.setBigDecimal("CUST_ID",
						custRecord.getField("CUST_ID").getNumber());
				masterDataSet.setBigDecimal("CUST_OWNER_ID",
						custRecord.getField("OWNER_ID").getNumber());
				masterDataSet.setString("CUST_NAME", custRecord
						.getField("CUST_NAME").getString());

				custRecord = null;
			}
		}
	}

	/**
	 * Returns the picked CUST_NUM and leaves the record in custRecord for validate; returns null
	 * when nothing is picked.
	 */
	private class MasterDataSetCustNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet masterDataSet, Column column) {
			RecordSet result = CustomerSelectDialog.select(
					ShopCashVoucherFrame.this, null, false, false);

			if (result != null) {
				custRecord = result.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(custRecord.getField("CUST_NUM")
						.getString());
				return newValue;
			}

			return null;
		}
	}

	/**
	 * Checks a typed card remotely and, when it is usable and active, copies its customer into the
	 * row; failures become DataAwareException.
	 */
	private class MasterDataSetCardNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet masterDataSet, Column column,
				Variant newValue) throws Exception {
			if (settingRelated) {
				// No action.
				return;
			}

			// An empty card number is stored as null and leaves the customer columns as they are.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
			} else {
				Card card = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Card.class);
				VariantHolder resultHolder = new VariantHolder();

				resultHolder.value = new TransientRecordSet();

				String cardNum = newValue.getString();
				VariantHolder errorMsgHolder = new VariantHolder();

				try {
					// A false return from checkUsable fails with the server's message before the
					// status is checked.
					if (!card.checkUsable(cardNum, resultHolder, errorMsgHolder)) {
						throw new Exception((String) errorMsgHolder.value);
					}

					cardRecord = ((RecordSet) resultHolder.value).getRecord(0);

					// A card is only accepted when its CARD_STATUS is A; any other status is
					// rejected with the not-valid message.
					if (!cardRecord.getField("CARD_STATUS").getString()
							.equals("A")) {
						cardRecord = null;
						throw new Exception(
								MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
										DataModel.getDefault().getCaption("CARD"),
										newValue.getString()));
					}

					// settingRelated keeps the customer listener from doing a second remote lookup
					// of the customer the card already names.
					settingRelated = true;

					// The inner finally resets settingRelated even if a set fails, so later
					// customer edits are looked up again.
					try {
						masterDataSet.setBigDecimal("CUST_ID",
								cardRecord.getField("CUST_ID").getNumber());
						masterDataSet.setBigDecimal(
								"CUST_OWNER_ID", cardRecord
										.getField("OWNER_ID").getNumber());
						masterDataSet.setString("CUST_NUM",
								cardRecord.getField("CUST_NUM").getString());
						masterDataSet.setString("CUST_NAME",
								cardRecord.getField("CUST_NAME").getString());
					} finally {
						settingRelated = false;
					}
				} catch (Exception ex) {
					// Card errors are reported against the customer number field.
					throw new DataAwareException(DataAwareException.INVALID_VALUE,
							ex.getMessage(), column, custNumField);
				} finally {
					// cardRecord is always cleared; it is never kept past this call.
					cardRecord = null;
				}
			}
		}
	}

	/**
	 * Reacts after APV_REQD has changed.
	 */
	private class MasterDataSetApvReqdColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column,
				Variant newValue) {
			// Turning off approval clears the approver and its password.
			if (!BoolStr.getBoolean(newValue.toString())) {
				// Writes to the frame's masterDataSet field.
				masterDataSet.setAssignedNull("APVR_NUM");
				apvrPswdField.setText("");
			}

			// The refresh enables or disables the approver controls for the new value.
			showRowStatus();
		}
	}

	/**
	 * Resolves APVR_NUM into APVR_ID and APVR_NAME, reusing personnelRecord from the dialog when
	 * the numbers match; a lookup failure is raised against apvrNumField.
	 */
	private class MasterDataSetApvrNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet masterDataSet, Column column,
				Variant newValue) throws Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				masterDataSet.setAssignedNull("APVR_ID");
				masterDataSet.setAssignedNull("APVR_NAME");
			} else {
				// Approvers are always looked up within the signed-in owner with personnel type
				// EM, not the hierarchy root.
				BigDecimal ownerId = (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID");

				if (personnelRecord == null // NOPMD
						|| !personnelRecord.getField("PRSNL_NUM")
								.getString().equals(newValue.getString())) {
					VariantHolder resultHolder = new VariantHolder();

					resultHolder.value = new TransientRecordSet();

					VariantHolder errorMsgHolder = new VariantHolder();

					try {
						if (!SysPersonnelHelper.get(ownerId, newValue
								.toString(), "EM", true,
								ShopCashVoucherFrame.this, resultHolder,
								errorMsgHolder)) {
							throw new Exception((String) errorMsgHolder.value);
						}

						personnelRecord = ((RecordSet) resultHolder.value)
								.getRecord(0);
						// The typed value is replaced with the PRSNL_NUM returned by the lookup.
						newValue.setString(personnelRecord.getField(
								"PRSNL_NUM").getString());
					} catch (Exception ex) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								ex.getMessage(), column, apvrNumField);
					}
				}

				masterDataSet.setBigDecimal("APVR_ID", personnelRecord
						.getField("PRSNL_ID").getNumber());
				masterDataSet.setString("APVR_NAME", personnelRecord.getField(
						"FULL_NAME").getString());

				// personnelRecord is cleared so a later lookup is never short-circuited by an old
				// match.
				personnelRecord = null;
			}
		}
	}

	/**
	 * Opens the personnel dialog for EM under the signed-in owner and returns the chosen
	 * PRSNL_NUM; returns null when nothing is chosen.
	 */
	private class MasterDataSetApvrNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet masterDataSet, Column column) {
			RecordSet result = SysOwnerPersonnelSelectDialog.select(
					ShopCashVoucherFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"), "EM",
					null, false, false);

			if (result != null) {
				personnelRecord = result.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(personnelRecord.getField("PRSNL_NUM")
						.getString());
				return newValue;
			}

			return null;
		}
	}

	/**
	 * Keeps scvTypeControl and the type's default codes in step with SCV_TYPE.
	 */
	private class MasterDataSetScvTypeColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet masterDataSet, Column column,
				Variant newValue) {
			// settingRelated is false again here, so showRowStatus reloads the control from the
			// row's SCV_TYPE.
			showRowStatus();
		}

		@Override
		public void validate(DataSet masterDataSet, Column column,
				Variant newValue) throws Exception {
			// Loading the control during validate, before the value is stored, lets showRowStatus
			// in changed() see the new type's flags.
			scvTypeControl.load(newValue.getString(), scvTypeDataSet);

			// settingRelated suppresses the customer and card listeners and stops showRowStatus
			// from reloading scvTypeControl while the defaults are written.
			settingRelated = true;

			try {
				// Each default is written even when null, so switching type clears codes left over
				// from the previous type.
				masterDataSet.setString("SCB_TYPE",
						scvTypeControl.scbType);
				masterDataSet.setString("SRP_KIND",
						scvTypeControl.srpKind);
				masterDataSet.setString("CF_CODE",
						scvTypeControl.cfCode);
			} finally {
				settingRelated = false;
			}
		}
	}

	/**
	 * Keeps a line's EXCH_RATE in step with its currency.
	 */
	private class PayDataSetCurrIdColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet payDataSet, Column column, Variant newValue) {
			// Clearing the currency clears the rate; a currency not found in currencyDataSet
			// leaves the current rate as it is.
			if (newValue.isNull()) {
				payDataSet.setAssignedNull("EXCH_RATE");
			} else {
				DataRow row = new DataRow(currencyDataSet,
						new String[] { "CURR_ID" });

				row.setVariant("CURR_ID", newValue);
				// locate moves currencyDataSet to the matching row, and the rate is read from that
				// row.
				if (currencyDataSet.locate(row, Locate.FIRST)) {
					payDataSet.setBigDecimal("EXCH_RATE",
							currencyDataSet.getBigDecimal("EXCH_RATE"));
				}
			}
		}
	}

	/**
	 * Derives the missing or dependent value when PAY_VAL changes.
	 */
	private class PayDataSetPayValColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet payDataSet, Column column, Variant newValue) {
			// PAY_VAL, ORG_PAY_VAL and EXCH_RATE listeners write each other's columns;
			// syncingColumn stops the write made here from firing the other two listeners back
			// into this one. A null new value is ignored so clearing a cell never wipes the
			// others.
			if (newValue.isNull() || syncingColumn != null) {
				return;
			}

			syncingColumn = column.getColumnName();

			try {
				// With no original amount yet, derive ORG_PAY_VAL = PAY_VAL / EXCH_RATE at the
				// ORG_PAY_VAL column scale, HALF_UP; e.g. 100 / 6.5 at scale 2 gives 15.38. A zero
				// or null rate leaves it unset to avoid division by zero.
				if (payDataSet.isNull("ORG_PAY_VAL")) {
					if (!payDataSet.isNull("EXCH_RATE")
							&& payDataSet
									.getBigDecimal("EXCH_RATE")
									.compareTo(BigDecimal.ZERO) != 0) {
						payDataSet.setBigDecimal(
								"ORG_PAY_VAL", newValue
										.getBigDecimal().divide(
												payDataSet
														.getBigDecimal("EXCH_RATE"),
												payDataSet
														.getColumn(
																"ORG_PAY_VAL")
														.getScale(),
												RoundingMode.HALF_UP));
					}
				} else {
					// With an original amount present, the rate is recomputed as PAY_VAL /
					// ORG_PAY_VAL at EXCH_RATE's scale, HALF_UP; for example, 130 / 20 at scale 4
					// gives 6.5000. A zero original amount skips the update.
					if (payDataSet
							.getBigDecimal("ORG_PAY_VAL")
							.compareTo(BigDecimal.ZERO) != 0) {
						payDataSet.setBigDecimal("EXCH_RATE",
								newValue
										.getBigDecimal()
										.divide(
												payDataSet
														.getBigDecimal("ORG_PAY_VAL"),
												payDataSet
														.getColumn(
																"EXCH_RATE")
														.getScale(),
												RoundingMode.HALF_UP));
					}
				}
			} finally {
				syncingColumn = null;
			}
		}
	}

	/**
	 * Derives the rate or the paid value when ORG_PAY_VAL changes.
	 */
	private class PayDataSetOrgPayValColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet payDataSet, Column column, Variant newValue) {
			if (newValue.isNull() || syncingColumn != null) {
				return;
			}

			syncingColumn = column.getColumnName();

			try {
				// With no rate yet, infer it from PAY_VAL / ORG_PAY_VAL, only when PAY_VAL exists
				// and the new original amount is non-zero.
				if (payDataSet.isNull("EXCH_RATE")) {
					if (!payDataSet.isNull("PAY_VAL")
							&& payDataSet
									.getBigDecimal("ORG_PAY_VAL")
									.compareTo(BigDecimal.ZERO) != 0) {
						payDataSet.setBigDecimal(
								"EXCH_RATE", payDataSet
										.getBigDecimal("PAY_VAL").divide(
												newValue.getBigDecimal(),
												payDataSet
														.getColumn(
																"EXCH_RATE")
														.getScale(),
												RoundingMode.HALF_UP));
					}
				} else {
					// With a rate present, PAY_VAL becomes ORG_PAY_VAL times EXCH_RATE, unrounded;
					// for example, 20 times 6.5 gives 130.0.
					payDataSet.setBigDecimal("PAY_VAL",
							newValue.getBigDecimal().multiply(
									payDataSet
											.getBigDecimal("EXCH_RATE")));
				}
			} finally {
				syncingColumn = null;
			}
		}
	}

	/**
	 * Derives the original or paid value when EXCH_RATE changes.
	 */
	private class PayDataSetExchRateColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet payDataSet, Column column, Variant newValue) {
			if (newValue.isNull() || syncingColumn != null) {
				return;
			}

			syncingColumn = column.getColumnName();

			try {
				// With no original amount, derive ORG_PAY_VAL = PAY_VAL / new rate at the
				// ORG_PAY_VAL scale; a zero rate is skipped.
				if (payDataSet.isNull("ORG_PAY_VAL")) {
					if (!payDataSet.isNull("PAY_VAL")
							&& newValue.getBigDecimal().compareTo(
									BigDecimal.ZERO) != 0) {
						payDataSet.setBigDecimal(
								"ORG_PAY_VAL", payDataSet
										.getBigDecimal(
												"PAY_VAL")
										.divide(
												newValue.getBigDecimal(),
												payDataSet
														.getColumn(
																"ORG_PAY_VAL")
														.getScale(),
												RoundingMode.HALF_UP));
					}
				} else {
					// With an original amount present, PAY_VAL becomes the rate times ORG_PAY_VAL,
					// unrounded; for example, 6.5 times 20 gives 130.0.
					payDataSet.setBigDecimal(
							"PAY_VAL", newValue
									.getBigDecimal()
									.multiply(
											payDataSet
													.getBigDecimal("ORG_PAY_VAL")));
				}
			} finally {
				syncingColumn = null;
			}
		}
	}

	/**
	 * Keeps ownerId in step with the hierarchy combo.
	 */
	private class UnitHierComboItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent event) {
			Object unitHier = ((CodeValue) unitHierCombo.getSelectedItem()).code;

			// Picking a hierarchy points ownerId at that hierarchy's root unit; picking the blank
			// entry restores the signed-in owner. ownerId scopes the customer lookups.
			if (unitHier != null && unitHier.toString().length() > 0) {
				SysUnitHierarchy sysUnitHierarchy = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SysUnitHierarchy.class);
				VariantHolder resultHolder = new VariantHolder();

				resultHolder.value = new TransientRecordSet();

				VariantHolder errorMsgHolder = new VariantHolder();

				try {
					if (!sysUnitHierarchy.getRoot(unitHier.toString(),
							resultHolder, errorMsgHolder)) {
						throw new Exception((String) errorMsgHolder.value);
					}

					// The UNIT_ID of the first root record becomes ownerId.
					ownerId = ((RecordSet) resultHolder.value).getRecord(0)
							.getField("UNIT_ID").getNumber();
				} catch (Exception ex) {
					// Lookup errors escape the item listener as RuntimeException with no dialog.
					throw new RuntimeException(ex.toString());
				}
			} else {
				ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
						"OWNER_ID");
			}
		}
	}
}
