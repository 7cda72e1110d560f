package com.jalratro.crosslink.internalbusiness.intent.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

public class InternalIntentFrame extends MasterDetailFrame {

	private JPanel basicInfoPanel = null;

	private JLabel delivWarehLabel = null;

    private JdbTextField delivWarehNumField = null;

	private JLabel rcvWarehLabel = null;

	private JdbTextField textField = null;

	private JLabel tfrNumLabel = null;

	private JdbTextField tfrNumField = null;

	private JLabel infoLabel = null;

	private JLabel cancelLabel = null;

	private ConditionTree conditionTree = new ConditionTree();

	private TdDataSet detailTdDataSet;

	private JdbTable bxiTable = null;

	private JPanel bxiDetailPanel = null;

	private ProductInputPanel productInputPanel = null;

	private JPanel bxiInputHolder = null;

	private JdbLabel infoLabel2 = null;

	private ProductBxiInputPanel productBxiInputPanel = null;

	private String bxiSelectCondition = null;

	private HashMap<String, Object> bxiSelectParams = null;

	private JdbTextField ibiNumField = null;

	private JdbButton lookupButton = null;

	private JdbDatePicker reqdDatePicker = null;

	private JdbComboBox reqdCtrlCombo = null;

	private JPanel orderPanel;

	private JdbComboBox ordTypeCombo;

	private boolean ordTypeRequired = false;

	private JdbComboBox ibiTypeCombo;

	private StorageDataSet ibiTypeDataSet;

	private IbiTypeControl ibiTypeControl = new IbiTypeControl();

    private JdbComboBox bxiEnabledCombo;

    private JMenuItem menuItem;

    private String dataCollectorDevice = null;

    private String dataCollectorFormatFile = null;

    private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();

	private TableColumn detailReqdDateColumn = null;

	private int detailReqdDateColumnIndex = -1;

	private TableColumn reqdDateColumn = null;

	private int reqdDateColumnIndex = -1;

    private ConfirmAction confirmAction = new ConfirmAction();

    private RedoAction redoAction = new RedoAction();

    private CheckAction checkAction = new CheckAction();

    private UncheckAction uncheckAction = new UncheckAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private AbolishAction abolishAction = new AbolishAction();

    private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

    protected void checkPrivileges() throws Exception {
	    VariantHolder vh = new VariantHolder();

	    canView = SysUserPaHelper.validate(null, "INTERNAL_INTENT_VIEW", Global.UNKNOWN_ID, vh);
	    canInsert = SysUserPaHelper.validate(null, "INTERNAL_INTENT_ADD", Global.UNKNOWN_ID, vh);
	    canModify = SysUserPaHelper.validate(null, "INTERNAL_INTENT_MODIFY", Global.UNKNOWN_ID, vh);
	    canDelete = SysUserPaHelper.validate(null, "INTERNAL_INTENT_DELETE", Global.UNKNOWN_ID, vh);
    }

    @Override
    protected void showStatus() {
		super.showStatus();

        // With no rows and no new row in progress, there is nothing to edit, so all registered
        // components are disabled. Otherwise they follow canModifyRow, and a new row is always
        // editable.
        if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) {
            for (DataSetAware c : dataAwareComponents)
                DataSetHelper.enableDataAwareComponent(c, false);
        } else {
            boolean _editable = masterDataSet.isEditingNewRow() || canModifyRow();
            for (DataSetAware c : dataAwareComponents)
                DataSetHelper.enableDataAwareComponent(c, _editable);

		}
        // With no current row, the row-status pass does not run for actions, so they are switched
        // off here.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            checkAction.setEnabled(false);
            uncheckAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
		}
	}

    @Override
    protected void showDetailStatus() {
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));

		// Detail rows can be edited directly only when BXI is off. When BXI_ENABLED is true, input
		// goes through the BXI panel instead, and this must be stored before
		// super.showDetailStatus reads detailEditables.
		detailEditables.put(detailDataSet, !bxiEnabled);

        super.showDetailStatus();

        // detail import action
        boolean detailAddable = detailNewAction.isEnabled() && (dataCollectorDevice != null) && (dataCollectorDevice.length() > 0)
                && (dataCollectorFormatFile != null) && (dataCollectorFormatFile.length() > 0);
        // Setting the opposite value first means the enabled state always changes, the same way
        // the row actions are handled below.
        detailImportAction.setEnabled(!detailAddable);
        detailImportAction.setEnabled(detailAddable);
	}

	/**
	 * Only a "PG" document that is neither suspended nor cancelled can be edited.
	 */
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		if (progress.equals("PG") && !suspended && !cancelled) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletion also allows "CN", but still not when the document is suspended or cancelled.
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		if ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void showRowStatus() {
		// The product condition is rebuilt for every row. With an empty PROD_CAT_ID the AND root
		// has no children, so the product pickers are not limited by category.
		conditionTree.setRoot(new ConditionJointNode("AND"));

		String prodCatId = masterDataSet.getString("PROD_CAT_ID");
		if (prodCatId.length() != 0) {
			ConditionLeafNode conditionLeafNode = new ConditionLeafNode("PROD_CAT_ID", 22, "LL");

			conditionLeafNode.setString(prodCatId);

			conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);
		}

		productInputPanel.setBound(conditionTree);
		productBxiInputPanel.setBound(conditionTree);

		// This loads the type rules for the current IBI_TYPE. They set which warehouse and
		// transfer fields are marked required, and whether the number, required-date mode and BXI
		// flag can be changed.
		ibiTypeControl.load(masterDataSet.getString("IBI_TYPE"), ibiTypeDataSet);
		delivWarehLabel.setForeground(ibiTypeControl.delivWarehReqd ? SystemColor.activeCaption : null);
		rcvWarehLabel.setForeground(ibiTypeControl.rcvWarehReqd ? SystemColor.activeCaption : null);
		tfrNumLabel.setForeground(ibiTypeControl.tfReqd ? SystemColor.activeCaption : null);
		// The document number can be typed in or looked up only when the type does not carry a
		// product category.
		ibiNumField.setEditable(
				masterDataSet.isEnableUpdate() && (ibiTypeControl.prodCatId == null || ibiTypeControl.prodCatId.length() <= 0));
		lookupButton.setEnabled(
				masterDataSet.isEnableUpdate() && (ibiTypeControl.prodCatId == null || ibiTypeControl.prodCatId.length() <= 0));

		reqdCtrlCombo.setEnabled(masterDataSet.isEnableUpdate() && ibiTypeControl.rqdCtrlAlt);

        // The header required-date picker is used only in "SG" mode. The per-line REQD_DATE
        // columns are shown only in "PD" mode.
        reqdDatePicker.setEnabled(masterDataSet.getString("RQD_CTRL").equals("SG"));

        if (!masterDataSet.getString("RQD_CTRL").equals("PD")) {
            // When RQD_CTRL is not "PD", the REQD_DATE column is taken out of the view. The column
            // object and its position are kept so the same column can be put back later. The
            // search runs from the end and stops at the first match.
            for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
                TableColumn tc = detailTable.getColumnModel().getColumn(i);

                if (tc.getIdentifier().equals("REQD_DATE")) {
                    detailReqdDateColumn = tc;
                    detailReqdDateColumnIndex = i;

                    detailTable.getColumnModel().removeColumn(tc);

					break;
				}
			}

            for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
                TableColumn tc = bxiTable.getColumnModel().getColumn(i);

                if (tc.getIdentifier().equals("REQD_DATE")) {
                    reqdDateColumn = tc;
                    reqdDateColumnIndex = i;

                    bxiTable.getColumnModel().removeColumn(tc);

					break;
				}
			}
		} else {
			// Restoring works only if the column was removed earlier. The existence check stops it
			// from being added twice when this method runs repeatedly on "PD" rows.
			if (detailReqdDateColumn != null) {
				boolean exists = false;
                for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
                    TableColumn tc = detailTable.getColumnModel().getColumn(i);

                    if (tc.getIdentifier().equals("REQD_DATE")) {
						exists = true;
						break;
					}
				}

				if (!exists) {
                    // addColumn appends at the end, so the column is then moved back to its saved
                    // index. If the table now has fewer columns than that index, it stays at the
                    // end.
                    detailTable.getColumnModel().addColumn(detailReqdDateColumn);
                    if (detailReqdDateColumnIndex < detailTable.getColumnModel().getColumnCount())
                        detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().getColumnCount() - 1,
								detailReqdDateColumnIndex);
				}
			}

			if (reqdDateColumn != null) {
				boolean exists = false;
                for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
                    TableColumn tc = bxiTable.getColumnModel().getColumn(i);

                    if (tc.getIdentifier().equals("REQD_DATE")) {
						exists = true;
						break;
					}
				}

				if (!exists) {
                    bxiTable.getColumnModel().addColumn(reqdDateColumn);
                    if (reqdDateColumnIndex < bxiTable.getColumnModel().getColumnCount())
                        bxiTable.getColumnModel().moveColumn(bxiTable.getColumnModel().getColumnCount() - 1,
								reqdDateColumnIndex);
				}
			}
		}

		bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && ibiTypeControl.bxiEnabledAlt);

		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		// The BXI tab is left before it is disabled, so a disabled tab never stays selected.
		if (!bxiEnabled && detailPane.getSelectedComponent() == bxiDetailPanel)
			detailPane.setSelectedComponent(detailPanel);

		detailPane.setEnabledAt(detailPane.indexOfComponent(bxiDetailPanel), bxiEnabled);

		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		infoLabel.setVisible(suspended);
		cancelLabel.setVisible(cancelled);

        // actions
        boolean confirmable = false, redoable = false, checkable = false, uncheckable = false, suspendable = false,
                resumable = false, abolishable = false;

		VariantHolder message = new VariantHolder();

        // if master data set has modified contents, do not take actions
        if (!isModified()) {
            // multi rows selected
            if (listTable.getSelectedRowCount() > 1) {
				// Row events are switched off and masterLoading is forced true while the cursor
				// walks the selected rows, so the walk does not set off the row-change handling
				// that called this method. The finally block restores the row, the events and the
				// previous masterLoading value even if a check throws.
				boolean acceptEvent = masterLoading;
				masterLoading = true;

				masterDataSet.enableDataSetEvents(false);

                // The cursor position is saved before goToRow moves it, so the row the user was on
                // is current again afterwards.
                int rowIndex = masterDataSet.getRow();
				try {
                    int[] selRows = listTable.getSelectedRows();

                    // Each flag starts true and is ANDed across every selected row, so an action
                    // is offered only when all selected rows allow it. One suspended row, for
                    // example, turns off confirm for the whole selection.
                    confirmable = true;
                    redoable = true;
                    checkable = true;
                    uncheckable = true;
                    suspendable = true;
                    resumable = true;
                    abolishable = true;

                    boolean reusable = true, closable = true;

                    for (int row : selRows) {
						masterDataSet.goToRow(row);

						String rowProgress = masterDataSet.getString("PROGRESS");
						boolean rowSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						boolean rowCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

						// The order of the terms matters. Once a flag is false, && skips
						// canAccessWarehouse for the remaining rows, so the permission lookup runs
						// only while the action is still possible.
						confirmable = confirmable && rowProgress.equals("PG") && !rowSuspended
                                && !rowCancelled && canAccessWarehouse("INTERNAL_INTENT_CONFIRM", message);
						redoable = redoable && rowProgress.equals("CN") && !rowSuspended && !rowCancelled
                                && canAccessWarehouse("INTERNAL_INTENT_REDO", message);
						checkable = checkable && rowProgress.equals("CN") && !rowSuspended && !rowCancelled
                                && canAccessWarehouse("INTERNAL_INTENT_CHECK", message);
						uncheckable = uncheckable && rowProgress.equals("CK") && !rowSuspended && !rowCancelled
                                && canAccessWarehouse("INTERNAL_INTENT_UNCHECK", message);
                        suspendable = suspendable && !rowSuspended && !rowCancelled && !rowProgress.equals("RD")
                                && canAccessWarehouse("INTERNAL_INTENT_SUSPEND", message);
						resumable = resumable && rowSuspended && !rowCancelled
                                && canAccessWarehouse("INTERNAL_INTENT_RESUME", message);
						abolishable = abolishable && !rowCancelled && !rowSuspended
                                && (rowProgress.equals("PG") || rowProgress.equals("CN") || rowProgress.equals("CK"))
                                && canAccessWarehouse("INTERNAL_INTENT_ABOLISH", message);
                        reusable = reusable && rowProgress.equals("CL") && !rowSuspended && !rowCancelled
                                && canAccessWarehouse("INTERNAL_INTENT_REUSE", message);
						closable = closable && rowProgress.equals("CK") && !rowSuspended && !rowCancelled
                                && canAccessWarehouse("INTERNAL_INTENT_CLOSE", message);
					}
				} finally {
					masterDataSet.goToRow(rowIndex);

					masterDataSet.enableDataSetEvents(true);
					masterLoading = acceptEvent;
				}
			} else {
                boolean canConfirm = progress.equals("PG") && !suspended && !cancelled;
                boolean canRedo = progress.equals("CN") && !suspended && !cancelled;
                boolean canCheck = progress.equals("CN") && !suspended && !cancelled;
                boolean canUncheck = progress.equals("CK") && !suspended && !cancelled;
                boolean canSuspend = !suspended && !cancelled && !progress.equals("CL");
                boolean canResume = suspended && !cancelled;
                boolean canAbolish = !suspended && !cancelled
                        && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"));
                boolean canClose = progress.equals("CK") && !suspended && !cancelled;
                boolean canReuse = progress.equals("CL") && !suspended && !cancelled;

                confirmable = canConfirm && canAccessWarehouse("INTERNAL_INTENT_CONFIRM", message);
                redoable = canRedo && canAccessWarehouse("INTERNAL_INTENT_REDO", message);
                checkable = canCheck && canAccessWarehouse("INTERNAL_INTENT_CHECK", message);
                uncheckable = canUncheck && canAccessWarehouse("INTERNAL_INTENT_UNCHECK", message);
				suspendable = canSuspend && canAccessWarehouse("INTERNAL_INTENT_SUSPEND", message);
				resumable = canResume && canAccessWarehouse("INTERNAL_INTENT_RESUME", message);
                abolishable = canAbolish && canAccessWarehouse("INTERNAL_INTENT_ABOLISH", message);
                boolean closable = canClose && canAccessWarehouse("INTERNAL_INTENT_CLOSE", message);
                boolean reusable = canReuse && canAccessWarehouse("INTERNAL_INTENT_REUSE", message);
            }
        }

        // each action is toggled first so that its enabled state always changes
        confirmAction.setEnabled(!confirmable);
        confirmAction.setEnabled(confirmable);
        redoAction.setEnabled(!redoable);
        redoAction.setEnabled(redoable);
        checkAction.setEnabled(!checkable);
        checkAction.setEnabled(checkable);
        uncheckAction.setEnabled(!uncheckable);
        uncheckAction.setEnabled(uncheckable);
        suspendAction.setEnabled(!suspendable);
        suspendAction.setEnabled(suspendable);
        resumeAction.setEnabled(!resumable);
        resumeAction.setEnabled(resumable);
        abolishAction.setEnabled(!abolishable);
        abolishAction.setEnabled(abolishable);
	}

    private int dateRangeDays = -1;

	@Override
	protected void initializeFilter(DataSet filterDataSet) {
		// The filter defaults to the last dateRangeDays days, today included. For example, 7 gives
		// a FROM date six days before today. Each date is set only if the filter has that column,
		// and nothing is set when dateRangeDays is not positive.
		if (dateRangeDays > 0) {
			Calendar now = Calendar.getInstance();

			String name = "DOC_DATE#TO_DATE";

			if (filterDataSet.hasColumn(name) != null)
				filterDataSet.setDate(name, new Date(now.getTimeInMillis()));

			name = "DOC_DATE#FROM_DATE";

			if (filterDataSet.hasColumn(name) != null) {
				now.add(Calendar.DATE, -(dateRangeDays - 1));

				filterDataSet.setDate(name, new Date(now.getTimeInMillis()));
			}
		}
	}

	protected void detailBatch() {
		RecordSet recordSet;

        if ((recordSet = ProductSelectDialog.selectEr(this, bxiSelectCondition, bxiSelectParams, conditionTree,
                true, false)) != null) {
			// A new line with no product yet is dropped, not posted, so the batch does not leave
			// an empty line in front of the selected products. Any other pending line is posted
			// first.
			if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}

            for (int i = 0; i < recordSet.recordCount(); ++i) {
				productRecord = recordSet.getRecord(i);

				// Each selected product becomes a new line with quantity 1. A price is applied
				// only when the table shows detailTdDataSet, and a pricing failure is rethrown as
				// DataSetException so it reaches the dataset error handling.
				detailDataSet.insertRow(false);

				detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());

				if (detailTable.getDataSet() == detailTdDataSet) {
					try {
						applyPrice(detailDataSet);
					} catch (Exception e) {
						throw new DataSetException(e.getMessage());
					}
				}

				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);

				detailDataSet.post();
			}

		}
	}

    private Record productRecord = null;

	protected void prepareReport() {
		VariantHolder message = new VariantHolder();

        // If the print registration for this document fails, the report is stopped, and the
        // returned message is used as the error text.
        if (!DocPrintHelper.register("IBI", masterDataSet.getBigDecimal("UNIT_ID"),
                masterDataSet.getString("IBI_NUM"), message)) {
			throw new RuntimeException((String) message.value);
		}
	}

	protected Object buildReportDataSource(String fileName) {
        // The report property detailIndex is 1-based, so 1 selects the first detail dataset. A
        // missing or non-numeric value throws NumberFormatException.
        return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("IBI", fileName, "detailIndex")) - 1);
    }

    protected void validateMaster(ReadWriteRow masterRow, ReadRow oldRow) throws Exception {
        if (masterRow.getString("IBI_TYPE").length() == 0) {
            throw new ColumnRequiredException(masterRow.getColumn("IBI_TYPE"), ibiTypeCombo);
        }

        if (masterRow.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(masterRow.getColumn("BXI_ENABLED"), bxiEnabledCombo);
        }

        if (masterRow.getString("RQD_CTRL").length() == 0) {
            throw new ColumnRequiredException(masterRow.getColumn("RQD_CTRL"), reqdCtrlCombo);
        }

        // The basic info tab is brought forward first, so the field named in the required error is
        // visible.
        if (ibiTypeControl.tfReqd && masterRow.getString("TFR_NUM").length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel)
                detailPane.setSelectedComponent(basicInfoPanel);

            throw new ColumnRequiredException(masterRow.getColumn("TFR_NUM"), tfrNumField);
        }

        // The type rules are reloaded from the row being validated, because the cached rules may
        // belong to a different row.
        ibiTypeControl.load(masterRow.getString("IBI_TYPE"), ibiTypeDataSet);
        if (ibiTypeControl.delivWarehReqd && masterRow.getString("DELIV_WAREH_NUM").length() == 0) {
            throw new ColumnRequiredException(masterRow.getColumn("DELIV_WAREH_NUM"), delivWarehNumField);
        }

        if (ibiTypeControl.rcvWarehReqd && masterRow.getString("RCV_WAREH_NUM").length() == 0) {
            throw new ColumnRequiredException(masterRow.getColumn("RCV_WAREH_NUM"), textField);
        }

		// The sending and receiving warehouses must differ. Two empty values are allowed, because
		// the check only applies when a sending warehouse is given.
		if (masterRow.getString("DELIV_WAREH_NUM").length() != 0
				&& masterRow.getString("DELIV_WAREH_NUM").equals(masterRow.getString("RCV_WAREH_NUM"))) {
			throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                    masterRow.getColumn("DELIV_WAREH_NUM").getCaption(),
                    masterRow.getColumn("RCV_WAREH_NUM").getCaption()));
		}

		// The order tab is shown first, so the user lands on the missing order type.
		if (ordTypeRequired && masterRow.getString("ORD_TYPE").length() == 0) {
			if (detailPane.getSelectedComponent() != orderPanel)
				detailPane.setSelectedComponent(orderPanel);

			throw new ColumnRequiredException(masterRow.getColumn("ORD_TYPE"), ordTypeCombo);
		}
	}
}
