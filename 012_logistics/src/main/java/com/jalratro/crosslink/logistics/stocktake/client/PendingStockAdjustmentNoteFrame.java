package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.stocktake.intf.PendingStockAdjustmentNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public class PendingStockAdjustmentNoteFrame extends MasterDetailFrame {
	static final private ResourceBundle resourceBundle = ResourceBundle
			.getBundle(PendingStockAdjustmentNoteFrame.class.getPackage()
					.getName()
					+ ".Res");

	private JdbTextField headerTextField;

	private JdbTextField referenceTextField;

	private JLabel headerLabel;

	private JLabel statusLabel;

	private JPanel boxPanel;

	private JPanel bxiPanel;

	private JMenuItem boxMenuItem;

	private JMenuItem bxiMenuItem;

	private JdbLabel acckNameLabel;

	private TdDataSet bxiDataSet;

	private JPanel detailCountPanel;

	private JdbLabel detailLabel;

	private JLabel detailCountLabel;

	private RecordSet detailRecordSet = null;

	private Record warehRecord = null;

	private boolean detailLoaded = false;

	private TdDataSet detailDataSet;

	private Record selectedRecord = null;

	private Record originalRecord = null;

	private Record draftRecord = null;

	private boolean allowNegativeBox = false;

	private boolean checked;

	private boolean boxInputFreezeAtWrong;

	private boolean boxUnitVisible;

	private boolean bxiUnitVisible = false;

	private boolean abolished = false;

	private boolean bindFreeOwner = false;

	private boolean autoCheck = true;

	private boolean bulkBxiEnabled = true;

	private String lastWarehNum = "";

	private String productBxiStockLimit;

	private String pssScope;

	/**
	 * Starts as Global.UNKNOWN_ID, meaning no warehouse has been chosen yet.
	 */
	private BigDecimal lastWarehId = Global.UNKNOWN_ID;

	private String lastOprNum = "";

	private TableColumn detailLocColumn = null;

	private int detailLocColumnIndex = -1;

	private TableColumn assortedLocColumn = null;

	private int assortedLocColumnIndex = -1;

	private TableColumn boxedLocColumn = null;

	private int boxedLocColumnIndex = -1;

	/**
	 * Read once from the consumer environment when the frame is built; used to limit the warehouse
	 * and personnel pickers to this owner.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private BxiNewAction bxiNewAction = new BxiNewAction();

	/**
	 * Adds an empty row to the bxi grid; the false argument is passed straight to insertRow.
	 */
	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(PendingStockAdjustmentNoteFrame.class
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			try {
				bxiDataSet.insertRow(false);
			} catch (DataSetException e) {
				// Errors are sent to the registered DataSet exception listeners, which show them
				// against the grid; the exception is rethrown only when no listener is registered.
				if ((DataSetException.getExceptionListeners() != null))
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiDataSet, bxiTable, e));
				else
					throw e;
			}
		}
	}

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(PendingStockAdjustmentNoteFrame.class
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent event) {
			// Removes every line in the bxi dataset at once, with no confirmation step.
			bxiDataSet.deleteAllRows();
		}
	}

	private BoxNewAction boxNewAction = new BoxNewAction();

	/**
	 * Same insert-and-report handling as the bxi action, applied to the box grid and its dataset.
	 */
	private class BoxNewAction extends AbstractAction {
		BoxNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(PendingStockAdjustmentNoteFrame.class
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			try {
				boxDataSet.insertRow(false);
			} catch (DataSetException e) {
				if ((DataSetException.getExceptionListeners() != null))
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(boxDataSet, boxTable, e));
				else
					throw e;
			}
		}
	}

	private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

	private BoxClearAction boxClearAction = new BoxClearAction();

	private class BoxClearAction extends AbstractAction {
		BoxClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(PendingStockAdjustmentNoteFrame.class
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent event) {
			boxDataSet.deleteAllRows();
		}
	}

	private ConfirmAction confirmAction = new ConfirmAction();

	/**
	 * Confirm, redo, check, uncheck and suspend all hand themselves to runAction, which uses the
	 * action's class to pick the remote method name.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent event) {
			runAction(confirmAction);
		}
	}

	private RedoAction redoAction = new RedoAction();

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent event) {
			runAction(redoAction);
		}
	}

	private CheckAction checkAction = new CheckAction();

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent event) {
			runAction(checkAction);
		}
	}

	private UncheckAction uncheckAction = new UncheckAction();

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent event) {
			runAction(uncheckAction);
		}
	}

	private SuspendAction suspendAction = new SuspendAction();

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent event) {
			runAction(suspendAction);
		}
	}

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private PostAction postAction = new PostAction();

	private UnpostAction unpostAction = new UnpostAction();

	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

	private JLabel boxLineCountLabel;

	private JLabel boxLabel;

	private JPanel boxLineCountPanel;

	private JPanel mainPanel;

	private JdbTable boxTable;

	private TableScrollPane boxScrollPane;

	private JButton bxiDeleteButton;

	private JButton bxiNewButton;

	private JButton bxiBatchButton;

	private JPanel boxSouthPanel;

	private JButton boxClearButton;

	private JButton boxDeleteButton;

	private JButton abolishButton;

	private JToolBar toolBar;

	private JPanel boxedPanel;

	private JButton bxiClearButton;

	private JToolBar bxiToolBar;

	private JLabel bxiLineCountValueLabel;

	private JLabel bxiLineCountLabel;

	private JPanel bxiButtonPanel;

	private JPanel bxiTablePanel;

	private JPanel boxTablePanel;

	private JdbTable bxiTable;

	private TableScrollPane bxiScrollPane;

	private JMenuItem bxiMenu;

	private JPanel assortedPanel;

	private JCheckBox assisLocationCheckBox;

	private JCheckBox assisInputCheckBox;

	private JCheckBox assisInfoCheckBox;

	private JMenuItem abolishMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem confirmMenuItem;

	private JPanel headerPanel;

	private JPanel generalPanel;

	private JdbTextField dateTextField;

	private JLabel dateLabel;

	private JdbTextField remarkField;

	private JdbTextField opTimeTextField;

	private JLabel opTimeLabel;

	private JLabel remarkLabel;

	private JPanel basicInfoPanel;

	private JdbLabel oprNameLabel;

	private JLabel hintLabel;

	private JdbButton warehButton;

	private JdbTextField warehNumTextField;

	private JPanel ownerPanel;

	private JLabel operatorLabel;

	private JdbLabel acckNumLabel;

	private JLabel acckLabel;

	private JdbLabel chkrNameLabel;

	private JdbLabel chkrNumLabel;

	private JdbLabel oprNumLabel;

	private JdbTextArea remarkTextArea;

	private JLabel checkerLabel;

	private JLabel accountantLabel;

	private JPanel commentPanel;

	private JdbComboBox typeComboBox;

	private JdbTextField noteNumTextField;

	private JdbComboBox stateComboBox;

	private JdbDatePicker docDatePicker;

	private JdbTextField warehNameTextField;

	private JdbComboBox progressComboBox;

	private JLabel typeLabel;

	private JLabel noteNumLabel;

	private JLabel stateLabel;

	private JLabel docDateLabel;

	private JLabel warehLabel;

	private JdbTextField quantityTextField;

	private JdbTextField amountTextField;

	private JLabel quantityLabel;

	private JLabel amountLabel;

	private ProductInputPanel productInputPanel;

	private JPanel productInputContainer;

	private LocationInputPanel detailLocationInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JPanel detailInputPanel;

	private StorageDataSet boxDataSet;

	private StorageDataSet bxiDataSet2;

	private StorageDataSet specDataSet;

	private StorageDataSet sizeDataSet;

	private StorageDataSet unitDataSet;

	private StorageDataSet stateDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet typeDataSet;

	private StorageDataSet warehDataSet;

	private StorageDataSet locationDataSet;

	private JPanel detailTablePanel;

	private JScrollPane remarkScrollPane;

	private JMenuItem postMenuItem;

	private JLabel assortedLocLabel;

	private JLabel boxedLocLabel;

	private ProductBxiInputPanel productBxiInputPanel;

	private JButton importFromDcButton;

	private JPanel bxiInputContainer;

	private LocationInputPanel bxiLocationInputPanel;

	private JPanel bxiLocationPanel;

	private JCheckBox bxiAssisInputCheckBox;

	private BoxInputPanel boxInputPanel;

	private JPanel boxInputContainer;

	private LocationInputPanel boxLocationInputPanel;

	private JPanel boxLocationPanel;

	private JCheckBox boxAssisInputCheckBox;

	private JLabel checkTimeLabel;

	private JdbLabel checkTimeValueLabel;

	private JLabel acckTimeLabel;

	private JdbLabel acckTimeValueLabel;

	private JLabel oprTimeLabel;

	private JdbLabel oprTimeValueLabel;

	private Record currentRecord = null;

	private Record productRecord = null;

	private Record batchRecord = null;

	private Record locationRecord2 = null;

	private Record locationRecord = null;

	private String dataCollectorDevice = null;

	private String dataCollectorFormatFile = null;

	private String boxCodeMatchingRule = null;

	private Pattern boxCodePattern = null;

	private String docProductFormula;

	/**
	 * -1 marks that no date range has been set.
	 */
	private int dateRangeDays = -1;

	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"WAREH_NUM", "OPR_NUM", "CHKR_NUM", "ACCK_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem item,
							VariantHolder<Object> value) {
						String[] stringArray = null;
						Object object = null;
						// The picker returns unit numbers for the warehouse condition and
						// personnel numbers for the operator, checker and accountant conditions;
						// both dialogs are limited to this consumer's OWNER_ID.
						if (item.name.equals("WAREH_NUM")) {
							RecordSet recordSet;
							if ((recordSet = SysOwnerUnitSelectDialog.select(
									PendingStockAdjustmentNoteFrame.this, ownerId, "WH",
									null, true, true)) != null) {
								// Several picked rows become a String array of numbers; a single
								// row becomes a plain String. A null from the dialog, meaning
								// cancelled, leaves value untouched.
								if (recordSet.recordCount() > 1) {
									stringArray = new String[recordSet.recordCount()];
									for (int i = 0; i < recordSet.recordCount(); i++)
										stringArray[i] = recordSet.getRecord(i)
												.getField("UNIT_NUM")
												.getString();

									object = stringArray;
								} else
									object = recordSet.getRecord(0).getField(
											"UNIT_NUM").getString();
							}
						} else if (item.name.equals("OPR_NUM")
								|| item.name.equals("CHKR_NUM")
								|| item.name.equals("ACCK_NUM")) {
							RecordSet recordSet;
							if ((recordSet = SysOwnerPersonnelSelectDialog
									.select(PendingStockAdjustmentNoteFrame.this,
											ownerId, "US", null, true, true)) != null) {
								if (recordSet.recordCount() > 1) {
									stringArray = new String[recordSet
											.recordCount()];
									for (int i = 0; i < recordSet
											.recordCount(); i++)
										stringArray[i] = recordSet
												.getRecord(i)
												.getField("PRSNL_NUM")
												.getString();
									object = stringArray;
								} else
									object = recordSet.getRecord(0).getField(
											"PRSNL_NUM").getString();
							}
						}
						// stringArray is only set together with object, so the second assignment
						// decides the result and the first one has no separate effect.
						if (stringArray != null)
							value.value = stringArray;
						if (object != null)
							value.value = object;

						// true tells the condition helper a value was picked; false means the
						// dialog was cancelled or the item name is not one of the four bound
						// above.
						return (object != null) ? true : false;
					}
				});
	}

	// Calls the remote note method matching the action, for every selected row when several are selected.
	private void runAction(final Action action) {
		// Captures the selection and the current internal row before the worker runs, so the
		// background work and the hook both act on the rows selected when the action was started,
		// even if the selection changes meanwhile.
		final int rows[] = listTable.getSelectedRows();
		final long savedRow = masterDataSet.getInternalRow();
		// Non-null only when more than one row is selected; this null check is what switches both
		// the worker and the hook between the multi-row path and the single current-row path. With
		// zero or one selected row the current master row is used.
		final long[] rowIds = (rows.length > 1) ? new long[rows.length] : null;

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String methodName = "";

				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof CheckAction)
					methodName = "check";
				else if (action instanceof UncheckAction)
					methodName = "uncheck";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				else if (action instanceof AbolishAction)
					methodName = "abolish";
				else if (action instanceof PostAction)
					methodName = "post";
				else if (action instanceof UnpostAction)
					methodName = "unpost";

				// All note actions share the signature (Object key, VariantHolder params,
				// VariantHolder out), so one reflective lookup covers every action. An action type
				// not listed above leaves the name empty and getMethod throws
				// NoSuchMethodException inside the worker.
				Method method = PendingStockAdjustmentNote.class.getMethod(
						methodName, new Class[] { Object.class,
								VariantHolder.class, VariantHolder.class });
				VariantHolder out = new VariantHolder();
				VariantHolder params = new VariantHolder();

				PendingStockAdjustmentNote pendingStockAdjustmentNote = (PendingStockAdjustmentNote) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(PendingStockAdjustmentNote.class);

				if (rowIds != null) {
					// Raising masterLoading and turning off dataset events while stepping through
					// rows keeps each goToRow from firing the frame's row-change handling; both
					// are restored in the finally block even when a remote call fails.
					boolean saveFlag = masterLoading;
					masterLoading = true;

					masterDataSet.enableDataSetEvents(false);

					Object[] dataArray = new Object[rowIds.length];

					try {
						for (int i = 0; i < rowIds.length; i++) {
							// The row must be made current first because buildKey() reads the key
							// from the current master row; rows[i] is a view index and is turned
							// into a stable internal row id, which the hook later uses to return
							// to the same record.
							masterDataSet.goToRow(rows[i]);

							rowIds[i] = masterDataSet.getInternalRow();

							// A fresh holder array is built for each call so every row's result
							// stays in its own slot of dataArray; slot 0 starts as an empty
							// TransientRecordSet and the remaining three start as null.
							params.value = new RecordSet[] { new TransientRecordSet(), null, null, null };

							// The remote methods report failure by returning false with the
							// message in out.value; turning that into a RemoteException stops the
							// loop at the first failing row, so rows after it are never sent.
							if (!((Boolean) method.invoke(
									pendingStockAdjustmentNote, buildKey(),
									params, out)).booleanValue())
								throw new RemoteException((String) out.value);

							dataArray[i] = params.value;
						}
						return dataArray;
					} finally {
						// Always returns to the row that was current before the loop, so the
						// user's position is kept after the batch, whether it succeeded or failed.
						masterDataSet.goToInternalRow(savedRow);

						masterLoading = saveFlag;

						masterDataSet.enableDataSetEvents(true);
					}
				}
				// Single-row path, used when zero or one row is selected: acts on the current
				// master row only.
				params.value = new RecordSet[] { new TransientRecordSet(), null, null, null };

				if (!((Boolean) method.invoke(pendingStockAdjustmentNote,
						buildKey(), params, out)).booleanValue())
					throw new RemoteException((String) out.value);

				return params.value;
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object data) {
				// The hook is cleared first so it runs only for this action and is not reused by a
				// later start of the shared worker.
				worker.setHook(null);

				if (rowIds != null) {
					boolean saveFlag = masterLoading;
					masterLoading = true;

					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rowIds.length; i++) {
							// Uses the internal row ids saved by the worker rather than view
							// indexes, because reloading earlier rows can change view order;
							// data[i] lines up with rowIds[i] since both were filled in the same
							// loop.
							masterDataSet.goToInternalRow(rowIds[i]);

							loadEntity((RecordSet[]) ((Object[]) data)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(savedRow);

						masterLoading = saveFlag;

						masterDataSet.enableDataSetEvents(true);
					}
				} else
					loadEntity((RecordSet[]) data);

				// Status is refreshed once after all rows are reloaded, with the original row
				// current again.
				showStatus();
			}
		});

		worker.start();
	}

}
