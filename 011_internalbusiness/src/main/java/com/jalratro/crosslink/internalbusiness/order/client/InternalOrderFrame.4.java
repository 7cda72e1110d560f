package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InternalOrderFrame extends MasterDetailFrame
{

    /** Combo box disabled when plan control is off. */
    private JdbComboBox iboKindCombo;
    /** Delivering warehouse number field. */
    private JdbTextField delivWarehField;
    private JPanel masterPanel;
    /** BXI detail table. */
    private JdbTable bxiTable;
    /** BXI detail panel. */
    private JPanel bxiDetailPanel;
    /** Cancelled label. */
    private JLabel cancelledLabel;
    /** Suspended label. */
    private JLabel suspendedLabel;
    /** Receiving warehouse number field. */
    private JdbTextField rcvWarehNumField;
    /** IBC number field. */
    private JdbTextField ibcNumField;
    private JLabel infoLabel;
    /** Attribute panel. */
    private JPanel attributePanel;

    /** Property list panel of the attributes. */
    private PropertyListPanel propertyListPanel;

    /** Detail TD data set. */
    private TdDataSet detailTdDataSet;

    /** BXI TD detail data set. */
    private TdDataSet bxiDataSet;

    /** Attribute data set. */
    private StorageDataSet attributeDataSet;

    /** Enables the complete/restart receive actions. */
    private boolean detailEnabled = false;
    /** Binds the receiving warehouse as owner of eigen strings of SAT rows. */
    private boolean bindSatOwner = false;
    /** Binds the receiving warehouse as owner of eigen strings of free rows. */
    private boolean bindFreeOwner = false;

    /** Allows BXI rows without SAT. */
    private boolean freeProductBxiEnabled = true;

    /** Attribute records. */
    private RecordSet attributeRecords = new RecordSet();

    /** Data-set-aware components required additional enabling. */
    private ArrayList<DataSetAware> dataSetAwares = new ArrayList<DataSetAware>();

    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private ImportIbcAction importIbcAction = new ImportIbcAction();
    private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
    private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();

    /** Product record being added by the batch entry. */
    private Record currentProductRecord = null;

    /** Default number of days covered by the document date filter. */
    private int defaultDaysInDocFilter = -1;

    /**
     * Saves records from property list panel to data set.
     * 
     * @return true
     */
    @SuppressWarnings("unchecked")
    protected boolean beforeSave()
    {
        try
        {
            if (propertyListPanel.isModified()) // The property list panel was
                                                // modified
            {
                // Load/store attributes from/to the property list panel
                attributeRecords.clear();
                propertyListPanel.store(attributeRecords);

                // Merge attributes into the data set
                int row;
                // Walks backwards so that deleting the current row does not shift the rows still
                // to be visited.
                for (row = attributeDataSet.rowCount() - 1; row >= 0; row--)
                {
                    attributeDataSet.goToRow(row);

                    int recordNo;
                    // A matched record is removed from attributeRecords once it has been handled,
                    // so the append loop below only sees attribute types that are not in the data
                    // set yet.
                    if ((recordNo = attributeRecords.locate(
                                                            0,
                                                            "ATTR_TYPE", attributeDataSet.getString("ATTR_TYPE"),
                                                            0)) >= 0) // Existing
                        // attribute
                    {
                    	String attrVal = attributeRecords.getRecord(recordNo).getField("ATTR_VAL").getString();
                    	// A blank value removes the attribute rather than storing an empty string.
                    	if(attrVal.trim().length() > 0){
	                        // Change if required
	                        if (!attributeDataSet.getString("ATTR_VAL").equals(attrVal))
	                        {
	                            attributeDataSet.setString("ATTR_VAL", attrVal);
	                        }
                    	}else
                    		attributeDataSet.deleteRow();

                        // Remove from the records
                        attributeRecords.delete(recordNo);
                    }
                    else
                    {
                        // Remove from the data set
                        attributeDataSet.deleteRow();
                    }
                }

                // Append to data set
                for (row = 0; row < attributeRecords.recordCount(); row++)
                {
                	// The value is trimmed before it is tested and stored, so values made only of
                	// whitespace are never inserted.
                	String attrVal = attributeRecords.getRecord(row).getField("ATTR_VAL").getString().trim();
                	if(attrVal.length() > 0){
	                    // Insert
	                    attributeDataSet.insertRow(false);
	                    attributeDataSet.setString("ATTR_TYPE", (String)attributeRecords.getRecord(row).getField("ATTR_TYPE").getString());
	                    attributeDataSet.setString("ATTR_VAL", attrVal);
	                    attributeDataSet.post();
                	}
                }
            }
            else
            {
                // Runs verify even when nothing was edited, so required attributes are still
                // checked before the save.
                propertyListPanel.verify();
            }
        }
        catch (Exception e)
        {
            // Shows the attribute tab so the user can see which field failed. The cause is
            // rethrown unchecked with its message only, which stops the save.
            detailPane.setSelectedComponent(attributePanel);

            throw new RuntimeException(e.getMessage());
        }

        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) // BXI
                                                                        // enabled
        {
            // Create/replace detail records from BXI
            boolean resetDetail = true;
            // Bit 2 of the status marks a row that was changed after loading; only then is there
            // an original row to compare against. A new row keeps resetDetail true.
            if ((masterDataSet.getStatus() & 2) != 0)
            {
                DataRow row = new DataRow(masterDataSet);
                // The original row holds the value loaded from the server, so this tells whether
                // BXI was already enabled before this edit.
                masterDataSet.getOriginalRow(masterDataSet, row);
                resetDetail = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
            }

            // If BXI was already on, the detail rows were built from BXI before, so reset drops
            // the local edits. If BXI was just switched on, every detail row is deleted so that
            // the rebuild below does not mix with hand-entered lines.
            if (resetDetail)
                detailDataSet.reset();
            else
                detailDataSet.deleteAllRows();
            // Rebuilds the detail lines from the BXI rows. The QTY of each BXI row is multiplied
            // by its BOX count and summed into detail QTY, keyed by class, color, spec and
            // edition, while PROD_ID and PROD_CODE are carried across.
            DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
                                                new String[] { "QTY" }, new String[] { "BOX" },
                                                detailDataSet, new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" }, new String[] { "PROD_ID", "PROD_CODE" },
                                                new String[] { "QTY" });
        }

        // Always returns true; failures stop the save by throwing instead.
        return true;
    }

    /**
     * Reloads the property list panel from the attribute records.
     */
    @Override
    protected void afterCancel()
    {
        try
        {
            // Restores the panel from the last stored records only when the user changed it; any
            // load error is ignored.
            if (propertyListPanel.isModified())
                propertyListPanel.load(attributeRecords);
        }
        catch (Exception e)
        {
        }
    }

    protected void checkPrivileges() throws Exception
    {
        VariantHolder holder = new VariantHolder();
        // The same holder is reused for all four checks, so after the last call it keeps only the
        // last result.
        canView = SysUserPaHelper.validate(null, "INTERNAL_ORDER_VIEW",
                                            Global.UNKNOWN_ID,
                                            holder);
        canInsert = SysUserPaHelper.validate(null, "INTERNAL_ORDER_ADD",
                                            Global.UNKNOWN_ID,
                                            holder);
        canModify = SysUserPaHelper.validate(null, "INTERNAL_ORDER_MODIFY",
                                            Global.UNKNOWN_ID,
                                            holder);
        canDelete = SysUserPaHelper.validate(null, "INTERNAL_ORDER_DELETE",
                                            Global.UNKNOWN_ID,
                                            holder);
    }

    /**
     * Controls enabled/disabled status of data aware components; disables
     * the actions when there is no row.
     */
    @Override
    protected void showStatus()
    {
        super.showStatus();

        // Enable/disable data-aware components
        if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow())
        {
            for (DataSetAware dsa : dataSetAwares)
            {
                DataSetHelper.enableDataAwareComponent(dsa, false);
            }
        }
        else
        {
            boolean enabled = masterDataSet.isEditingNewRow() || canModifyRow();
            for (DataSetAware dsa : dataSetAwares)
            {
                DataSetHelper.enableDataAwareComponent(dsa, enabled);
            }
        }

        // When there is no current row, every workflow action is switched off here, in addition to
        // the state that showRowStatus sets.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) // The
                                                                            // data
                                                                            // set
                                                                            // is
                                                                            // empty
        {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            checkAction.setEnabled(false);
            uncheckAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
            importIbcAction.setEnabled(false);
            completeReceiveAction.setEnabled(false);
            restartReceiveAction.setEnabled(false);
        }

    }

    @Override
    protected void showDetailStatus()
    {
        // Set initial detail editable to false when bxi is enabled
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        // While BXI is on, the detail lines are rebuilt from BXI in beforeSave, so they must not
        // be edited directly.
        detailEditables.put(detailDataSet, !bxiEnabled);
        super.showDetailStatus();

        // Importing is allowed when both detail add actions are enabled, or when BXI rows can be
        // added.
        boolean enabled = (detailNewAction.isEnabled() && detailBatchAction.isEnabled()) || bxiNewAction.isEnabled();
        // The value is set to its opposite first and then to the real value, so a change event
        // fires even when the state does not change.
        importIbcAction.setEnabled(!enabled);
        importIbcAction.setEnabled(enabled);
    }

    /**
     * Only a preparing order that is neither suspended nor cancelled can be
     * modified.
     * 
     * @return true if the current row can be modified
     */
    protected boolean canModifyRow()
    {
    	String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        
        // A null PROGRESS would throw here, so every row must carry a progress code.
        if (progress.equals("PG")
                && !suspended && !cancelled) // Permission granted
        {
            return true;
        }
        else
        // Permission denied
        {
            return false;
        }
    }

    /**
     * Only a preparing or confirmed order that is neither suspended nor
     * cancelled can be deleted.
     * 
     * @return true if the current row can be deleted
     */
    protected boolean canDeleteRow()
    {
    	String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        
        // Deletion is allowed one step further than modification, that is, in both PG and CN.
        if ((progress.equals("PG") || progress.equals("CN"))
                && !suspended && !cancelled)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Shows status of the current row; controls enabled/disabled status of
     * actions; controls enabled status of the BXI detail pane; controls
     * visible status of optional labels; disables the combo box when plan
     * control is off.
     */
    @Override
    protected void showRowStatus()
    {
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));

        // Leave and disable BXI detail panel when BXI isn't enabled
        if (!bxiEnabled && detailPane.getSelectedComponent() == bxiDetailPanel)
        {
            detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiDetailPanel), bxiEnabled);
        
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        
        suspendedLabel.setVisible(suspended);
        cancelledLabel.setVisible(cancelled);
        
        boolean confirmEnabled = false;
        boolean redoEnabled = false;
        boolean checkEnabled = false;
        boolean uncheckEnabled = false;
        boolean suspendEnabled = false;
        boolean resumeEnabled = false;
        boolean abolishEnabled = false;
        boolean completeReciveEnabled = false;
        boolean restartReciveEnabled = false;
        VariantHolder validateMessage = new VariantHolder();
        // While the row has unsaved edits, every action stays false and is disabled below.
        if (!isModified())
        {
            if (listTable.getSelectedRowCount() > 1)
            {
                // Moving across the selected rows must not fire row-change handling. Events are
                // switched off and the masterLoading flag is raised, and both are restored in
                // finally along with the original row.
                boolean masterLoading = this.masterLoading;
                this.masterLoading = true;
                masterDataSet.enableDataSetEvents(false);

                int currentRow = masterDataSet.getRow();

                try
                {
                    // An action is enabled only if it applies to every selected row
                    int[] selectedRows = listTable.getSelectedRows();

                    // Each flag starts as true and is ANDed over every selected row, so one row
                    // that fails the test disables the action for the whole selection. The receive
                    // actions start from detailEnabled.
                    confirmEnabled = true;
                    checkEnabled = true;
                    suspendEnabled = true;
                    resumeEnabled = true;
                    abolishEnabled = true;
                    uncheckEnabled = true;
                    redoEnabled = true;
                    completeReciveEnabled = detailEnabled;
                    restartReciveEnabled = detailEnabled;
                    int[] arr$ = selectedRows;
                    int len$ = arr$.length;
                    for (int i$ = 0; i$ < len$; i$++)
                    {
                        int row = arr$[i$];
                        masterDataSet.goToRow(row);
                        progress = masterDataSet.getString("PROGRESS");
                        suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
                        cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
                        
                        // Because && short-circuits, the warehouse check stops running for an
                        // action once that action is already false.
                        confirmEnabled = confirmEnabled
                                            && progress.equals("PG")
                                            && !suspended && !cancelled
                                            && validateWarehouseAccess("INTERNAL_ORDER_CONFIRM", validateMessage);
                        redoEnabled = redoEnabled
                        					&& progress.equals("CN")
                        					&& !suspended && !cancelled
                        					&& validateWarehouseAccess("INTERNAL_ORDER_REDO", validateMessage);
                        checkEnabled = checkEnabled
                                            && progress.equals("CN")
                                            && !suspended && !cancelled
                                            && validateWarehouseAccess("INTERNAL_ORDER_CHECK", validateMessage);
                        uncheckEnabled = uncheckEnabled
                                            && progress.equals("CK")
                                            && !suspended && !cancelled
                                            && validateWarehouseAccess("INTERNAL_ORDER_UNCHECK", validateMessage);
                        // Suspending is allowed at any stage except RD, but not for an order that
                        // is already suspended or cancelled.
                        suspendEnabled = suspendEnabled
                                            && !progress.equals("RD")
                                            && !suspended && !cancelled
                                            && validateWarehouseAccess("INTERNAL_ORDER_SUSPEND", validateMessage);
                        resumeEnabled = resumeEnabled
                                            && suspended && !cancelled
                                            && validateWarehouseAccess("INTERNAL_ORDER_RESUME", validateMessage);
                        // Unlike the single-row case, a suspended row does not block abolishing
                        // when several rows are selected.
                        abolishEnabled = abolishEnabled
                                            && !cancelled
                                            && (progress.equals("PG")
                                                    || progress.equals("CN") || progress.equals("CK"))
                                            && validateWarehouseAccess("INTERNAL_ORDER_ABOLISH", validateMessage);
                        // The receive actions need no privilege check; they depend only on
                        // detailEnabled and on stage DD or RD.
                        completeReciveEnabled = completeReciveEnabled
                                                    && !suspended && !cancelled
                                                    && progress.equals("DD");
                        restartReciveEnabled = restartReciveEnabled
                                                  && !suspended && !cancelled
                                                  && progress.equals("RD");
                    }
                }
                finally
                {
                    masterDataSet.goToRow(currentRow);

                    masterDataSet.enableDataSetEvents(true);

                    this.masterLoading = masterLoading;
                }
            }
            else
            {
                // These are the same stage rules as the multi-row loop, applied to the current row
                // alone.
                boolean confirm = progress.equals("PG")
						             && !suspended && !cancelled;
                boolean redo = progress.equals("CN")
									  && !suspended && !cancelled;
                boolean check = progress.equals("CN")
									 && !suspended && !cancelled;
                boolean uncheck = progress.equals("CK")
									  && !suspended && !cancelled;
                boolean suspend = !suspended && !cancelled
									 && !progress.equals("RD");
                boolean resume = suspended && !cancelled;
                boolean abolish = !suspended && !cancelled
									 && (progress.equals("PG")
									|| progress.equals("CN") || progress.equals("CK"));

                confirmEnabled = confirm
                                    && validateWarehouseAccess("INTERNAL_ORDER_CONFIRM", validateMessage);
                redoEnabled = redo
				                    && validateWarehouseAccess("INTERNAL_ORDER_REDO", validateMessage);
                checkEnabled = check
                                    && validateWarehouseAccess("INTERNAL_ORDER_CHECK", validateMessage);
                uncheckEnabled = uncheck
                                  && validateWarehouseAccess("INTERNAL_ORDER_UNCHECK", validateMessage);
                suspendEnabled = suspend
                                    && validateWarehouseAccess("INTERNAL_ORDER_SUSPEND", validateMessage);
                resumeEnabled = resume
                                    && validateWarehouseAccess("INTERNAL_ORDER_RESUME", validateMessage);
                abolishEnabled = abolish
                                     && validateWarehouseAccess("INTERNAL_ORDER_ABOLISH", validateMessage);
                completeReciveEnabled = detailEnabled
                                            && !suspended && !cancelled
                                            && progress.equals("DD");
                restartReciveEnabled = detailEnabled
                                          && !suspended && !cancelled
                                          && progress.equals("RD");
            }
        }

        // The value is set to its opposite first and then to the real value, so listeners are
        // always notified even if the state is unchanged.
        confirmAction.setEnabled(!confirmEnabled);
        confirmAction.setEnabled(confirmEnabled);
        redoAction.setEnabled(!redoEnabled);
        redoAction.setEnabled(redoEnabled);
        checkAction.setEnabled(!checkEnabled);
        checkAction.setEnabled(checkEnabled);
        uncheckAction.setEnabled(!uncheckEnabled);
        uncheckAction.setEnabled(uncheckEnabled);
        suspendAction.setEnabled(!suspendEnabled);
        suspendAction.setEnabled(suspendEnabled);
        resumeAction.setEnabled(!resumeEnabled);
        resumeAction.setEnabled(resumeEnabled);
        abolishAction.setEnabled(!abolishEnabled);
        abolishAction.setEnabled(abolishEnabled);
        completeReceiveAction.setEnabled(!completeReciveEnabled);
        completeReceiveAction.setEnabled(completeReciveEnabled);
        restartReceiveAction.setEnabled(!restartReciveEnabled);
        restartReceiveAction.setEnabled(restartReciveEnabled);

        // Disable the combo when plan control isn't enabled
        if (!BoolStr.getBoolean(masterDataSet.getString("PLAN_CTRL")))
        {
            iboKindCombo.setEnabled(false);
        }
    }

    /**
     * Inits filter to cover the default number of days up to today.
     */
    @Override
    protected void initializeFilter(DataSet filter)
    {
        // A value of zero or less, including the default -1, leaves the filter dates untouched.
        if (defaultDaysInDocFilter > 0)
        {
            Calendar calendar = Calendar.getInstance();

            String key = "DOC_DATE#TO_DATE";
            if (filter.hasColumn(key) != null)
            {
                filter.setDate(key, new java.sql.Date(calendar.getTimeInMillis()));
            }

            key = "DOC_DATE#FROM_DATE";
            if (filter.hasColumn(key) != null)
            {
                // The range includes today. For example, 7 days moves the date back 6, so the
                // range runs from 6 days ago to today.
                calendar.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));

                filter.setDate(key, new java.sql.Date(calendar.getTimeInMillis()));
            }
        }
    }

    /**
     * Adds detail lines for the products picked in the product select dialog.
     */
    protected void detailBatch()
    {
        RecordSet records;
        if ((records = ProductSelectDialog.select(this, null, true, false)) != null)
        {
        	// An empty new line with no product is dropped; any other line being edited is posted
        	// before the batch starts.
        	if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID"))
        		detailDataSet.cancel();
        	else
        		detailDataSet.post();
        	
            for (int i = 0; i < records.recordCount(); i++)
            {
            	currentProductRecord = records.getRecord(i);
            	
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE", (String)currentProductRecord.getField("PROD_CODE").getString());
                // The contract defaults are filled in only when the table is showing the TD data
                // set.
                if(detailTable.getDataSet() == detailTdDataSet)
					try {
						fillLineFromContract((String)records.getRecord(i).getField("PROD_CODE").getString(), false, detailDataSet);
					} catch (Exception e) {
						throw new DataSetException(e.getMessage());
					}
                // Each picked product is added with a quantity of 1.
                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                detailDataSet.post();
            }
        }
    }

    protected void prepareReport()
    {
        VariantHolder errorMessage = new VariantHolder();
        if (!DocPrintHelper.register("IBO", (BigDecimal)masterDataSet.getBigDecimal("UNIT_ID"), (String)masterDataSet.getString("IBO_NUM"),
                                      errorMessage))
            throw new RuntimeException((String)errorMessage.value);
    }

    @SuppressWarnings("unchecked")
	protected Object buildReportDataSource(String source)
    {
        // The detailIndex report property counts from 1, while the list counts from 0. For
        // example, detailIndex 2 maps to detailDataSets.get(1).
        return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("IBO", source,
                                                                             "detailIndex")) - 1);
    }

    protected void validateMaster(ReadWriteRow masterRow, ReadRow oldMasterRow)
        throws Exception
    {
        if (masterRow.getString("IBC_NUM").length() == 0)
            throw new ColumnRequiredException(masterRow.getColumn("IBC_NUM"),
                                              ibcNumField);

        if (masterRow.getString("DELIV_WAREH_NUM").length() == 0)
            throw new ColumnRequiredException(masterRow.getColumn("DELIV_WAREH_NUM"),
                                              delivWarehField);

        if (masterRow.getString("RCV_WAREH_NUM").length() == 0)
            throw new ColumnRequiredException(masterRow.getColumn("RCV_WAREH_NUM"),
                                               rcvWarehNumField);

        // The delivering and receiving warehouses must be different.
        if (masterRow.getString("DELIV_WAREH_NUM").equals(masterRow.getString("RCV_WAREH_NUM")))
            throw new Exception(
                                MessageFormat.format(
                                                      DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                                                      masterRow.getColumn("DELIV_WAREH_NUM").getCaption(),
                                                      masterRow.getColumn("RCV_WAREH_NUM").getCaption()));
    }

    protected void validateDetail(DataSet dataSet, ReadWriteRow detailRow,
                                  ReadRow oldDetailRow)
        throws Exception
    
    {
    	if (dataSet == detailDataSet)
        {
            if (detailRow.getString("PROD_CODE").length() == 0)
            {
                if (detailPane.getSelectedComponent() != detailPanel)
                    detailPane.setSelectedComponent(detailPanel);
                throw new ColumnRequiredException(detailRow.getColumn("PROD_CODE"),
                                                  detailTable);
            }
            if (detailRow.isNull("QTY"))
            {
                if (detailPane.getSelectedComponent() != detailPanel)
                    detailPane.setSelectedComponent(detailPanel);
                throw new ColumnRequiredException(detailRow.getColumn("QTY"),
                                                  detailTable);
            }

            // A new row always takes MAX_LINE_NUM + 1, even when LINE_NUM was already copied in.
            // For example, a maximum of 5 gives 6.
            if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow())
                detailRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            // ROW_NUM is only filled in when it is empty, so existing rows keep their number.
            if (detailRow.isNull("ROW_NUM"))
                detailRow.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
            
            DocChecker.validatePrice(detailRow, null);
        }
        else if (dataSet == bxiDataSet)
        {
            if (detailRow.getString("PROD_CLS_CODE").length() == 0)
            {
                if (detailPane.getSelectedComponent() != bxiDetailPanel)
                    detailPane.setSelectedComponent(bxiDetailPanel);
                throw new ColumnRequiredException(detailRow.getColumn("PROD_CLS_CODE"),
                                                  bxiTable);
            }
            if (detailRow.isNull("COLOR_ID"))
            {
                if (detailPane.getSelectedComponent() != bxiDetailPanel)
                    detailPane.setSelectedComponent(bxiDetailPanel);
                // The error names COLOR_CODE, the visible column, even though the test is on
                // COLOR_ID.
                throw new ColumnRequiredException(detailRow.getColumn("COLOR_CODE"),
                                                  bxiTable);
            }
            if (detailRow.isNull("BOX"))
            {
                if (detailPane.getSelectedComponent() != bxiDetailPanel)
                    detailPane.setSelectedComponent(bxiDetailPanel);
                throw new ColumnRequiredException(detailRow.getColumn("BOX"),
                                                  bxiTable);
            }
            
            // A SAT is required unless free BXI rows are allowed
            if (!freeProductBxiEnabled && detailRow.isNull("SAT_ID")){
            	throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"), bxiTable);
            }
            // Calculate the eigen string without a SAT, else take the stored one without its owner
            String eigenStr = detailRow.isNull("SAT_ID") ? SpecHelper.calculateEigenString(detailRow, "SPEC_GRP_ID", "QTY") :
            		SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
            // An empty eigen string means no quantity was entered for any spec.
            if (eigenStr.length() == 0)
            {
                if (detailPane.getSelectedComponent() != bxiDetailPanel)
                    detailPane.setSelectedComponent(bxiDetailPanel);
                throw new ColumnRequiredException(detailRow.getColumn("EGN_STR"),
                                                  bxiTable);
            }
            
            try{
            	validateBxiInContract(detailRow.getString("PROD_CLS_CODE"), detailRow.getBigDecimal("COLOR_ID"),
            			detailRow.getString("EDITION"), eigenStr, dataSet);
            }catch(Exception e){
            	// Rethrown with its message only, so the cause and its stack are not kept.
            	throw new Exception(e.getMessage());
            }
            
            if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow())
                detailRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));

            // The unit quantity is the sum of the per-spec quantities.
            detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));

            // The eigen string is written back only once a receiving warehouse is set; until then
            // EGN_STR is left as it was.
            if (!masterDataSet.isNull("RCV_WAREH_ID"))
            {
            	// A row with a BLK_SPEC_ID keeps the stripped string and has no owner bound.
            	if(detailRow.isNull("BLK_SPEC_ID")){
            		if(detailRow.isNull("SAT_ID")){
	                    // Free rows are checked against their unit quantity before an owner is
	                    // bound.
	                    SpecHelper.checkFreeBxi(detailRow.getBigDecimal("UNIT_QTY"));
	                    
	                    if (bindFreeOwner)
	                    {
	                        // Bind the receiving warehouse as owner
	                        eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, masterDataSet.getBigDecimal("RCV_WAREH_ID"));
	                    }
            		}else{
	                    if (bindSatOwner)
	                    {
	                        // Bind the receiving warehouse as owner
	                        eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, masterDataSet.getBigDecimal("RCV_WAREH_ID"));
	                    }
            		}
            	}
                detailRow.setString("EGN_STR", eigenStr);
            }
           
   			DocChecker.validatePrice(detailRow, null);
   			
        }
    }
    
}
