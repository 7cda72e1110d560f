package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Box note editor: a master row with three detail views (plain lines, BXI lines, UID rows), where
 * the box kind, progress and flags decide which view and which actions are usable.
 */
public class BoxNoteFrame extends MasterDetailFrame {
	private Record inputRecord = null;
	private boolean enabled = true;

	private ConfirmAction confirmAction = new ConfirmAction();

    private RedoAction redoAction = new RedoAction();

    private AbolishAction abolishAction = new AbolishAction();

    private PackAction packAction = new PackAction();

	private JdbComboBox boxStdNameCombo;

	private JdbComboBox boxRsnCombo;

	private JdbButton actionButton;

	private JdbTextField warehNumField;

	private JdbComboBox boxKindCombo;

	private JdbTextField amountField;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JCheckBox spreadCheckBox;

	private JCheckBox assisInfoCheckBox;

	private JLabel cancelledLabel;

	private JdbButton locButton;

	private JdbTextField locNumField;

	private JdbTextField relDocNumField;

	private JdbButton clearButton;

	private JdbTextField pckrNumField;

	private JPanel rowPanel;

	private StorageDataSet attachmentDataSet;

	private StorageDataSet uidDataSet;

	private TdDataSet detailTdDataSet;

	private StorageDataSet bxiDataSet;

	private TdDataSet auxTdDataSet;

	private JdbTable bxiTable;

	private JPanel bxiPanel;

	private JPanel panel;

	@Override
    protected void showRowStatus() {
		// Only box kinds AA and BA use the BXI tab; if it is showing when the kind changes, fall
		// back to the plain detail tab before disabling it.
		boolean bxiEnabled = masterDataSet.getString("BOX_KIND")
				.equals("AA")
				|| masterDataSet.getString("BOX_KIND").equals("BA");

		if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel)
			detailPane.setSelectedComponent(detailPanel);

		detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),
				bxiEnabled);

		String progress = masterDataSet.getString("PROGRESS");
		String boxProg = masterDataSet.getString("BOX_PROG");
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));

		cancelledLabel.setVisible(cancelled);

		boolean confirmEnabled = false;
		boolean redoEnabled = false;
        boolean abolishEnabled = false;
        boolean packEnabled = false;
        VariantHolder failureMessage = new VariantHolder();
        BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

        // Action states are only recalculated when there are no unsaved edits; otherwise all four
        // stay false and the actions end up disabled.
        if (!isModified())
        	if (listTable.getSelectedRowCount() > 1) {
                // Walking the selected rows moves the master cursor, so loading mode and dataset
                // events are switched off to keep navigation handlers from firing per row.
                boolean lastMasterLoading = masterLoading;
                
                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);

                int row = masterDataSet.getRow();

                try {
                    int[] rows = listTable.getSelectedRows();

                    // Start from true and AND in each selected row, so an action is enabled only
                    // if every selected row allows it.
                    confirmEnabled = redoEnabled = abolishEnabled = packEnabled = true;

                    for (int i = 0; i < rows.length; i++) {
                        masterDataSet.goToRow(rows[i]);
                        
                        BigDecimal checkWarehId = masterDataSet.getBigDecimal("WAREH_ID");
                        String checkProgress = masterDataSet.getString("PROGRESS");
                        boolean checkCancelled = BoolStr.getBoolean(masterDataSet
        						.getString("CANCELLED"));

                        confirmEnabled = confirmEnabled
        						&& (checkProgress.equals("PG") && !checkCancelled && SysUserPaHelper
        								.validate(null, "BOX_NOTE_CONFIRM",
        										checkWarehId, failureMessage));
                        redoEnabled = redoEnabled
        						&& (checkProgress.equals("CN") && !checkCancelled && SysUserPaHelper
        								.validate(null,
        										"BOX_NOTE_REDO", checkWarehId,
        										failureMessage));
                        abolishEnabled = abolishEnabled
        						&& (!checkCancelled && (checkProgress.equals("PG") || checkProgress
        								.equals("CN")) && SysUserPaHelper.validate(
        								null, "BOX_NOTE_ABOLISH", checkWarehId,
        								failureMessage));
                        // BOX_RSN is read from the row the cursor has been moved to, not from the
                        // current row.
                        packEnabled = packEnabled
        						&& (checkProgress.equals("CN")
        								&& !checkCancelled
        								&& masterDataSet.getString("BOX_RSN").equals("L") && SysUserPaHelper.validate(
        								null, "BOX_NOTE_PACK", checkWarehId,
        								failureMessage));
                    }
                } finally {
                    masterDataSet.goToRow(row);
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = lastMasterLoading;
                }
        	} else {
        		confirmEnabled = progress.equals("PG")
        				&& !cancelled
        				&& SysUserPaHelper.validate(null, "BOX_NOTE_CONFIRM",
        						warehId, failureMessage);
        		redoEnabled = progress.equals("CN")
        				&& !cancelled
        				&& SysUserPaHelper.validate(null, "BOX_NOTE_REDO",
        						warehId, failureMessage);
        		abolishEnabled = !cancelled
        				&& (progress.equals("PG") || progress.equals("CN"))
        				&& SysUserPaHelper.validate(null, "BOX_NOTE_ABOLISH",
        						warehId, failureMessage);
        		packEnabled = progress.equals("CN")
        				&& !cancelled
        				&& masterDataSet.getString("BOX_RSN").equals("L")
        				&& SysUserPaHelper.validate(null, "BOX_NOTE_PACK",
        						warehId, failureMessage);
        	}
        // Each flag is negated and then negated back, so it ends as computed; the first call sets
        // the opposite state, so the second call is always a real change for the action.
        confirmAction.setEnabled(confirmEnabled = !confirmEnabled);
        confirmAction.setEnabled(confirmEnabled = !confirmEnabled);
        redoAction.setEnabled(redoEnabled = !redoEnabled);
        redoAction.setEnabled(redoEnabled = !redoEnabled);
        abolishAction.setEnabled(abolishEnabled = !abolishEnabled);
        abolishAction.setEnabled(abolishEnabled = !abolishEnabled);
        packAction.setEnabled(packEnabled = !packEnabled);
        packAction.setEnabled(packEnabled = !packEnabled);

        locButton.setEnabled(locAdopted);
        locNumField.setEnabled(locAdopted);
        
		// The box standard can change only before box progress starts (empty) or while it is still
		// PG.
		boxStdNameCombo.setEnabled(boxProg.length() == 0
				|| boxProg.equals("PG"));
		
		if ((masterDataSet.getStatus() & 4) == 0) {
			boxKindCombo.setEnabled(false);
			amountField.setEditable(false);
		}
		
		// Depends on the editable state the base class has already set for the field; editAllowed
		// can only narrow it further.
		boolean pckrNumEditable = pckrNumField.isEditable() && editAllowed;
		pckrNumField.setEditable(pckrNumEditable);
		clearButton.setEnabled(pckrNumEditable);
		
		boolean uidEnabled = BoolStr.getBoolean(masterDataSet
				.getString("UID_ENABLED"));
		
		// Same fallback as for the BXI tab: leave the UID tab before disabling it.
		if (!uidEnabled && detailPane.getSelectedComponent() == rowPanel)
			detailPane.setSelectedComponent(detailPanel);
		
		detailPane.setEnabledAt(detailPane.indexOfComponent(rowPanel),
				uidEnabled);
	}

    protected void detailBatch() {
        RecordSet recordSet;

        if ((recordSet = ProductSelectDialog.select(BoxNoteFrame.this, null,
                true, false)) != null) {
            // An empty new row (no PROD_ID) is dropped rather than posted, so it cannot fail
            // validation before the batch insert.
            if (detailDataSet.isEditingNewRow()
                    && detailDataSet.isNull("PROD_ID"))
                detailDataSet.cancel();
            else
                detailDataSet.post();

            for (int i = 0; i < recordSet.recordCount(); i++) {
                inputRecord = recordSet.getRecord(i);

                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE", inputRecord.getField(
                        "PROD_CODE").getString());
                // Every product picked in the dialog is added with quantity 1.
                detailDataSet.setBigDecimal("QTY", new BigDecimal(1));
                detailDataSet.post();
            }
        }
    }

	@Override
    protected void showDetailStatus() {
        boolean uidAdopted;
        boolean uidEnabled;
        boolean detailEnabled;
        boolean bxiEditable;
        
		uidAdopted = BoolStr.getBoolean(masterDataSet
				.getString("UID_ADOPTED"));

		boolean bxiKind = masterDataSet.getString("BOX_KIND")
				.equals("AA") || masterDataSet.getString("BOX_KIND")
				.equals("BA");

		boolean bxiRegistered = masterDataSet.getString("BOX_CODE").length() > 0
				&& !masterDataSet.getString("BOX_PROG").equals("PG");

		// At most one detail view is editable: UID wins when adopted, else BXI for AA/BA kinds,
		// else plain lines. Once a box code exists and box progress has moved past PG, none is
		// editable.
		uidEnabled = uidAdopted && !bxiRegistered;
        bxiEditable = !uidEnabled && bxiKind && !bxiRegistered;
        detailEnabled = !uidEnabled && !bxiKind && !bxiRegistered;
        detailEditables.put(detailDataSet, detailEnabled);
        detailEditables.put(bxiDataSet, bxiEditable);
        detailEditables.put(uidDataSet, uidEnabled);
        // The editable map must be filled before the base class applies it.
        super.showDetailStatus();
        productInputPanel.setUIDOpen(uidEnabled);
        productInputPanel.setUIDOnly(uidEnabled);
        
        // In UID mode the plain lines are read-only, but delete and clear stay usable when there
        // are lines and the master can be updated.
        if (uidEnabled && !detailEnabled
        		&& detailTable.getDataSet().getRowCount() > 0
        		&& masterDataSet.isEnableUpdate()) {
        	detailDeleteAction.setEnabled(true);
        	detailClearAction.setEnabled(true);
        }
    }

    protected void prepareReport() {
        VariantHolder failureMessage = new VariantHolder();

        if (!DocPrintHelper.register(
                "BXN",
                masterDataSet.getBigDecimal("UNIT_ID"),
                masterDataSet.getString("BXN_NUM"),
                failureMessage))
            throw new RuntimeException((String) failureMessage.value);
    }

    protected Object buildReportDataSource(String reportName) {
        // The report property detailIndex is 1-based, while detailDataSets is 0-based; e.g.
        // detailIndex 2 selects the second detail dataset.
        return detailDataSets.get(Integer.parseInt(
                ReportBuilder.getProperty("BXN", reportName, "detailIndex"))
                - 1);
    }

	@Override
    protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        super.validateMaster(row, oldRow);
        
        if (row.getString("WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("WAREH_NUM"),
					warehNumField);
        
        if (row.getString("BOX_RSN").length() == 0)
			throw new ColumnRequiredException(row.getColumn("BOX_RSN"),
					boxRsnCombo);
        
        if (row.getString("BOX_KIND").length() == 0)
			throw new ColumnRequiredException(row.getColumn("BOX_KIND"),
					boxKindCombo);
        
		if (BoolStr.getBoolean(row.getString("LOC_ADOPTED"))
				&& row.getString("LOC_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
					locNumField);
		
		if (row.getString("REL_DOC_TYPE").length() != 0
				&& row.getString("REL_DOC_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("REL_DOC_NUM"),
					relDocNumField);
    }

    protected void validateDetail(DataSet dataSet, ReadWriteRow row,
            ReadRow oldRow) throws Exception {
        if (dataSet == detailDataSet) {
            if (row.getString("PROD_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel)
                    detailPane.setSelectedComponent(detailPanel);
                
				throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
						detailTable);
            }
            
            if (row.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel)
                    detailPane.setSelectedComponent(detailPanel);
                
				throw new ColumnRequiredException(row.getColumn("QTY"),
						detailTable);
            }
            
			// New rows always get a fresh line number, MAX_LINE_NUM + 1, even if one was copied
			// in; e.g. a max of 7 gives 8.
			if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
				row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));
            
			if (row.isNull("ROW_NUM"))
				row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal(
						"MAX_ROW_NUM").add(BigDecimal.ONE));
        } else if (dataSet == auxTdDataSet) {
            if (row.getString("PROD_CLS_CODE").length() == 0)
				throw new ColumnRequiredException(row
						.getColumn("PROD_CLS_CODE"), bxiTable);
            
            if (row.isNull("COLOR_ID"))
				throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
						bxiTable);
            
            // A SAT entry is required only when enabled is false.
            if (!enabled && row.isNull("SAT_ID"))
				throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
						bxiTable);
            
            // Without a SAT the eigen string is built from the per-spec quantities; with a SAT the
            // stored string is used after stripping its owner part.
            String eigenString = (row.isNull("SAT_ID") ? SpecHelper
					.calculateEigenString(row, "SPEC_GRP_ID", "QTY")
					: SpecHelper.stripEigenStringOwner(row
							.getString("EGN_STR")));
            
            if (eigenString.length() == 0)
				throw new ColumnRequiredException(row.getColumn("EGN_STR"),
						bxiTable);

            // UNIT_QTY takes the row total QTY$SUM; free (non-SAT) rows have that total checked.
            row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

            if (row.isNull("SAT_ID")) {
                SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
            }

            row.setString("EGN_STR", eigenString);
        }
        
		// Revalidating can change which detail view is editable, so the status is refreshed after
		// every detail row check.
		showDetailStatus();
    }

	// Keeps only the attachment codes that fit the given related document type.
	private void filterAttachmentCodes(String relDocType) {
        int count;

        // The row count is read once. deleteRow moves the cursor to the following row, so next()
        // is called only when a row is kept; otherwise rows would be skipped.
        attachmentDataSet.reset();
        count = attachmentDataSet.rowCount();
        attachmentDataSet.first();
        
        for (int i = 0; i < count; i++) {
            String attaCode = attachmentDataSet.getString("CODE");

			// For a related type other than L, R or D no row is removed and the cursor does not
			// move.
			if (relDocType.equals("L")) {
				if (!attaCode.equals("SLC") && !attaCode.equals("PRC")
						&& !attaCode.equals("CPR") && !attaCode.equals("IBC")
						&& !attaCode.equals("IRC") && !attaCode.equals("TFN"))
					attachmentDataSet.deleteRow();
				else
					attachmentDataSet.next();
			} else if (relDocType.equals("R")) {
				if (!attaCode.equals("GRN"))
					attachmentDataSet.deleteRow();
				else
					attachmentDataSet.next();
			} else if (relDocType.equals("D")) {
				if (!attaCode.equals("GDN"))
					attachmentDataSet.deleteRow();
				else
					attachmentDataSet.next();
			}
		}
    }
    
	protected boolean beforeSave() {
		boolean bxiEnabled = masterDataSet.getString("BOX_KIND")
				.equals("AA")
				|| masterDataSet.getString("BOX_KIND").equals("BA");

		// For BXI kinds the plain detail lines are rebuilt from the BXI grid before saving.
		if (bxiEnabled) {
			boolean originalBxiEnabled = true;

			// For an existing row, the kind it had before editing decides how the old detail lines
			// are treated.
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow originalMaster = new DataRow(masterDataSet);

				masterDataSet.getOriginalRow(masterDataSet, originalMaster);

				originalBxiEnabled = originalMaster.getString("BOX_KIND")
						.equals("AA")
						|| originalMaster.getString("BOX_KIND").equals("BA");
			}

			// If the note was already BXI, pending line changes are reset and the grid delta is
			// merged in; if it switched to BXI, the old plain lines are deleted first.
			if (originalBxiEnabled)
				detailDataSet.reset();
			else
				detailDataSet.deleteAllRows();

			// BXI quantities are merged into detail lines matched on class, color, spec and
			// edition, filling PROD_ID and PROD_CODE.
			DataSetHelper.mergeTdDeltaToDataSet(
					auxTdDataSet,
					new String[] { "QTY" },
					new String[1],
					detailDataSet,
					new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
							"EDITION" }, new String[] { "PROD_ID",
							"PROD_CODE" }, new String[] { "QTY" });
			// The BXI header values are copied to the master so it records the class, SAT and
			// eigen string of the box.
			masterDataSet.setString("EGN_STR", auxTdDataSet
					.getString("EGN_STR"));
			masterDataSet.setBigDecimal("SAT_ID", auxTdDataSet
					.getBigDecimal("SAT_ID"));
			masterDataSet.setString("SAT_NUM", auxTdDataSet
					.getString("SAT_NUM"));
			masterDataSet.setBigDecimal("PROD_CLS_ID", auxTdDataSet
					.getBigDecimal("PROD_CLS_ID"));
			masterDataSet.setString("PROD_CLS_CODE", auxTdDataSet
					.getString("PROD_CLS_CODE"));
			masterDataSet.setString("PROD_NAME", auxTdDataSet
					.getString("PROD_NAME"));
			masterDataSet.setString("UID_ADOPTED", auxTdDataSet
					.getString("UID_ADOPTED"));
			masterDataSet.setString("EDITION", auxTdDataSet
					.getString("EDITION"));
			masterDataSet.setBigDecimal("COLOR_ID", auxTdDataSet
					.getBigDecimal("COLOR_ID"));
		} else {
			// Non-BXI boxes must carry none of the BXI header fields, so they are explicitly set
			// to null.
			masterDataSet.setAssignedNull("EGN_STR");
			masterDataSet.setAssignedNull("SAT_ID");
			masterDataSet.setAssignedNull("SAT_NUM");
			masterDataSet.setAssignedNull("PROD_CLS_ID");
			masterDataSet.setAssignedNull("PROD_CLS_CODE");
			masterDataSet.setAssignedNull("PROD_NAME");
			masterDataSet.setAssignedNull("COLOR_ID");
			masterDataSet.setAssignedNull("PROD_ID");
			masterDataSet.setAssignedNull("EDITION");
		}
		// BXI_ENABLED is written on every save so it always matches the current box kind.
		masterDataSet.setString("BXI_ENABLED", BoolStr.getString(bxiEnabled));
		masterDataSet.post();
		return true;
	}

	private BigDecimal lastWarehId = Global.UNKNOWN_ID;

	private RecordSet recordSet = null;

	private boolean editAllowed;

	private String filter = "";

	/**
	 * Only checks when related document lines have been loaded; the cached recordSet is cleared on
	 * each navigation.
	 */
	private void checkRelDocProduct(String prodCode, BigDecimal qty) throws Exception {
        if (recordSet != null) {
            int index = -1;
            
			index = (recordSet.locate(0, "PROD_CODE", prodCode, 0));
            
            if (index < 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
                		DataModel.getDefault().getCaption(masterDataSet.getString("REL_DOC_TYPE")),
						masterDataSet.getString("REL_DOC_NUM"), prodCode));
            }
            
            // A null quantity skips the limit check; otherwise it may not exceed the quantity on
            // the related document.
            if (qty != null) {
                BigDecimal docQty = recordSet.getRecord(index).getField("QTY").getNumber();

                if (qty.compareTo(docQty) > 0) {
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
							DataModel.getDefault().getCaption("BOX_DTL.QTY"),
							docQty));
                }
            }
        }
    }
    
	private void sendAssisInfoEvent() {
		if (assisInfoCheckBox.isSelected()) {
			HashMap eventParams = new HashMap();

			// With spread on, the event describes the current class, color and edition; otherwise
			// the single product of the current line.
			if (spreadCheckBox.isSelected()) {
				eventParams.put("PROD_CLS_ID", detailTdDataSet
						.getBigDecimal("PROD_CLS_ID"));
				eventParams.put("COLOR_ID", detailTdDataSet
						.getBigDecimal("COLOR_ID"));
				eventParams.put("EDITION", detailTdDataSet
						.getString("EDITION"));
			} else {
				eventParams.put("PROD_ID", detailDataSet
						.getBigDecimal("PROD_ID"));
			}

			pssInfoPanel.sendEvent(eventParams);
		}
	}

	private void updateUnitScope() {
		// A missing warehouse is treated as UNKNOWN_ID so the change check against lastWarehId
		// still works.
		BigDecimal warehId = Global.UNKNOWN_ID;

		if (!masterDataSet.isNull("WAREH_ID"))
			warehId = masterDataSet.getBigDecimal("WAREH_ID");

		BigDecimal ownerId = (BigDecimal) Consumer
				.getDefaultConsumer().getEnv("OWNER_ID");

		boolean scopeChange = false;

		// The scope is built on the first call; afterwards it is rebuilt only when the warehouse
		// changes, and never on a warehouse change when the filter is C.
		if (pssInfoPanel.getUnitScope().recordCount() == 0) {
			pssInfoPanel.addCompany(ownerId);
			scopeChange = true;
		} else if (warehId.compareTo(lastWarehId) != 0 && !filter.equals("C"))
			scopeChange = true;

		if (scopeChange) {
			pssInfoPanel.removeWarehouses(ownerId);

			// Filter W, or D with a warehouse set, limits the scope to this note's warehouse;
			// otherwise all of the owner's warehouses are used.
			if (filter.equals("W")
					|| (filter.equals("D") && !masterDataSet
							.isNull("WAREH_ID")))
				pssInfoPanel.addWarehouses(new BigDecimal[] { masterDataSet
						.getBigDecimal("WAREH_ID") });
			else
				pssInfoPanel.addWarehouses(ownerId);

			pssInfoPanel.refreshUnitScope();
			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();
			productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productBxiInputPanel.refreshUnitScope();

			if ((!masterDataSet.isEmpty() || masterDataSet
					.isEditingNewRow())
					&& !masterDataSet.isNull("WAREH_ID")) {
				pssInfoPanel.setUnitId(masterDataSet
						.getBigDecimal("WAREH_ID"));
				productInputPanel.setUnitId(masterDataSet
						.getBigDecimal("WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet
						.getBigDecimal("WAREH_ID"));
			}
		}

		// Updated on every call, rebuilt or not, so the next call compares against the latest
		// warehouse.
		lastWarehId = warehId;
    }

	@Override
    protected void afterNavigate() {
        super.afterNavigate();

        // The unit scope is only refreshed while a panel that uses it is visible.
        if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
            updateUnitScope();

        recordSet = null;
    }
}
