package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.purchase.application.intf.PurchaseApplication;
import com.jalratro.crosslink.purchase.application.intf.PurchaseApplicationResolveUnit;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;

/**
 * Frame for allocating purchase applications.
 */
@SuppressWarnings("rawtypes")
public class PurchaseApplicationAllocatingFrame extends FunctionFrame {
    /**
     * Chooses the rows allocateRecords walks: SINGLE takes the rows selected in the detail table,
     * ALL takes every row index from zero up to the detail table's row count.
     */
    private static enum AllocateType {
        SINGLE, ALL
    }

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PurchaseApplicationAllocatingFrame.class
            .getPackage().getName() + ".Res");
    private JToolBar mainToolBar;
    private JButton closeButton;
    private JButton allocateButton;
    private JLabel infoLabel;
    private JComboBox progressCombo;
    private JPanel topPanel;
    private JPanel centerPanel;
    private JSplitPane mainSplitPane;
    private JToolBar allocToolBar;
    private JPanel allocatingPanel;
    private JCheckBox autoCheckBox;

    private JdbTable sourceTable;
    private JPanel destinationPanel2;
    private TableScrollPane destinationScrollPane;
    private JdbTable allocTable;
    private JComboBox destTypeCombo;
    private JLabel destTypeLabel;
    private JTabbedPane tabbedPane;
    private JSplitPane allocSplitPane;
    private JLabel groupLabel;
    private JPanel bottomPanel;

    private TableScrollPane groupTableScroll;

    private TableScrollPane allocScrollPane = null;
    private TableScrollPane groupScrollPane;
    private JdbTable groupTable;
    private JCheckBox puaCheck;

    private JCheckBox destCheck;

    private JCheckBox productCheck;
    private JCheckBox allocateNewCheckBox;
    private JCheckBox prodCheckBox;
    private JPanel detailPanel2;

    private JSplitPane upperSplitPane;
    private JSplitPane detailSplitPane;
    private JPanel bottomPanel2;
    private JButton actionButton2;
    private JButton allocateAllButton;
    private JCheckBox shieldCheck;
    private TableScrollPane detailTableScroll;
    private JdbTable detailTable;
    private DataSetFilterPanel filterPanel;
    private JPanel destinationPanel;
    private JPanel destTablePanel;
    private TableScrollPane destTableScroll;

    private JdbTable destTable;
    private JdbTable venderTable;
    private JToolBar destToolBar;
    private JButton destNewButton;
    private JButton destDeleteButton;
    private JButton actionButton;

    private JButton resultClearButton;
    private JButton generateAllButton;
    // filter control for the result table
    private DataSetFilterPanel resultFilterPanel;
    private JPanel resultPanel;
    private JToolBar actionToolBar;
    private JButton resultDeleteButton;

    private JCheckBox resultSpreadCheck;

    private JCheckBox resultShieldCheck;

    private JPanel resultTablePanel;

    private TableScrollPane resultTableScroll;
    private JCheckBox autoFillCheckBox;
    private JCheckBox allocCheckBox;
    private JPanel tablePanel;
    private TableScrollPane tableScrollPane;
    // table that contains detail data of allocation result
    private JdbTable resultTable;
    private JPanel detailPanel;

    private JPanel rowCountPanel;
    private JPanel headerPanel;
    private JPanel contentPanel;
    private JLabel rowCountLabel;
    private JLabel countLabel;
    /**
     * Next JOB_DOC_NUM handed to a new destination row, kept as a decimal string;
     * DestinationNewAction writes it and then adds one, so rows get "1", "2", "3" and so on, and
     * the generate hook sets it back to "1" before the destinations are cleared.
     */
    private String countText = BigDecimal.ONE.toString();
    private JCheckBox mfrAsVenderCheck;
    private JCheckBox splitByMfrCheck;
    private JCheckBox autoCloseCheckBox;
    /**
     * Header rows of the loaded documents, filled by the loadData hook from the server's list call
     * and never editable by the user; its current row's VENDER_NUM decides venderMode and supplies
     * the vender copied into result rows when the destinations carry none.
     */
    private StorageDataSet allocDetailDataSet; // PUA
    /**
     * Flat quantity allocation lines: allocate() builds one row per source quantity record per
     * destination JOB_DOC_NUM, and only ALLOC_QTY is left editable by applyData.
     */
    private StorageDataSet allocDataSet;
    /**
     * Pivot view bound to allocDataSet while the spread check box is on; applyData gives it key
     * columns and SPEC_NUM as the expanded key, and its row filter applies the same grouping rule
     * as allocDataSet's.
     */
    private TdDataSet allocDataSet3;
    /**
     * Box counterpart of allocDataSet, used when batchAllocating is set; allocate() fills it
     * through the allocBoxDataSet view and ALLOC_BOX is its only editable column.
     */
    private StorageDataSet allocBxiDataSet;
    /**
     * Pivot view over allocBxiDataSet shown in the detail table in batch mode; its column listener
     * keeps ALLOC_BOX in step with the box results and with the box totals in recordSets[1].
     */
    private TdDataSet allocBoxDataSet;
    /**
     * Destination rows, each with a JOB_DOC_NUM, PUC type, optional vender, end unit and end
     * warehouse; its edit listener regroups and reruns allocate() when rows are added or deleted,
     * so the lines always match the destination list.
     */
    private StorageDataSet destDataSet;
    /**
     * Group rows rebuilt by refreshSelection from the checked grouping keys; moving in this data
     * set refilters the detail lines so only lines matching the current group row stay visible.
     */
    private StorageDataSet allocationData;
    /**
     * Set by the loadData hook: index 0 holds every quantity source record with a running
     * ALLOC_QTY total, index 1 every box source record with a running ALLOC_BOX total; validators
     * and allocate methods compare these totals with TASK_QTY or TASK_BOX to cap new allocations.
     */
    private RecordSet[] recordSets;

    /**
     * Empty record sets in the two cloned formats, made by the load worker alongside
     * recordFormats.
     */
    private RecordSet[] recordSetTemplates;

    /**
     * Per-destination copies of the source records built by allocate(): index 0 for quantities,
     * index 1 for boxes, each record repeated once per destination with that destination's
     * JOB_DOC_NUM and a zero allocation.
     */
    private RecordSet[] allocRecordSets = new RecordSet[2];
    /**
     * Refers to the same array object as allocRecordSets, so allocateRows and allocateRecords
     * locate, by the four or seven key columns including JOB_DOC_NUM, the per-destination record
     * that allocate() built and copy it into a new result row.
     */
    private RecordSet[] docRecordSets = allocRecordSets;
    /**
     * Formats cloned in the load worker from the column metadata of allocDataSet and
     * allocBxiDataSet; allocate() creates allocRecordSets in them, so it depends on loadData
     * having finished.
     */
    private RecordFormat[] recordFormats;
    /**
     * Quantity results, one row per UNIT_ID, PUA_NUM, JOB_DOC_NUM and PROD_ID with the allocated
     * QTY plus the destination's vender, end unit and PUC type; GenerateAction sends this data set
     * to the server unless batchAllocating is set.
     */
    private StorageDataSet allocDataSet2;

    /**
     * Assigned the same TdDataSet object as resultDetailTdDataSet and destinationQtyView in
     * initComponents, so the key and value columns applyData sets here also shape the spread
     * result view.
     */
    private TdDataSet allocVendTdDataSet;

    /**
     * Same object as allocVendTdDataSet and destinationQtyView; initComponents attaches the result
     * row filter to it.
     */
    private TdDataSet resultDetailTdDataSet; // PSC_DTL_TD
    // view on allocDataSet2
    private TdDataSet destinationQtyView;
    /**
     * Box results, one row per line key with the allocated BOX; GenerateAction sends it, through
     * the allocTdDataSet view, when batchAllocating is set.
     */
    private StorageDataSet boxLookupDataSet;
    // view on boxLookupDataSet
    private TdDataSet allocTdDataSet;
    /**
     * Lookup data sets filled by applyData: spec, color and edition rows back the pick lists of
     * the line and result columns, and lookupDataSet receives the progress code rows.
     */
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet lookupDataSet;
    /** 拆分类型数据集 */
    private StorageDataSet pucTypeDataSet;

    private Record selectedRecord = null;
    /**
     * The unit picked or looked up for the end unit code.
     */
    private Record endUnitRecord = null;
    /**
     * The warehouse picked or looked up for the end warehouse code.
     */
    private Record endWarehRecord = null;
    /**
     * The vender picked or looked up for the vender number.
     */
    private Record colorRecord = null;
    /**
     * The owner unit used for lookups.
     */
    private BigDecimal unitId;
    /**
     * Selects the box record set instead of the quantity record set
     */
    private boolean batchAllocating = false;
    /**
     * True when the current header row has no VENDER_NUM and the manufacturer is not used as
     * vender; then each destination row must name its own vender, which is copied into results,
     * and the destination vender columns are shown. Set by refreshVenderColumns.
     */
    private boolean venderMode = false;
    /**
     * While true, data change, navigation, group and column listeners return early, so bulk
     * rebuilds neither call updateActionStates per row nor start nested allocation; every setter
     * saves the old value and restores it in a finally block so nested mutes unwind correctly.
     */
    private boolean suppressEvents = false;
    /**
     * List of open frames owned by the caller; bindParent adds this frame and internalFrameClosed
     * removes it.
     */
    private ArrayList<JInternalFrame> openFrames;
    /**
     * Shared map owned by the caller; its "PUA" list holds the document numbers held by open
     * frames, with bindParent adding this frame's numbers and internalFrameClosed removing one
     * occurrence of each.
     */
    private HashMap<String, ArrayList<String>> columnsByTable;
    /**
     * Numbers of the purchase application documents being split, all under owner unit unitId;
     * loadData fetches the records of each one.
     */
    private String[] docNumbers;
    // whether data is loaded when the frame is opened
    private boolean autoRefresh = true;
    /**
     * Result of the authority check run by the open worker; when false, or when applying the
     * loaded data throws, the open hook fires a closing event instead of enabling the actions.
     */
    private boolean refreshAfterWork = false;
    /**
     * System parameter value read by loadReferenceData; it sets the initial state of
     * autoCloseCheckBox and is passed to the server as the CLOSED parameter.
     */
    private String autoCloseParam = null;
    /**
     * Set by {@link #enableEditing()} and cleared by {@link #disableEditing()}.
     */
    private boolean initialized = false;

    /**
     * Single background runner shared by the open load, loadData and generate; each hook or error
     * callback first clears the hook, corrector and resumer so the next start does not reuse
     * callbacks from an earlier run.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Each action is one instance shared by its button and by updateActionStates, which enables or
     * disables it from row counts.
     */
    private CloseAction closeAction = new CloseAction();
    private GenerateAction generateAction = new GenerateAction();
    private AllocateAction allocateAction = new AllocateAction();
    private AllocateAllAction allocateAllAction = new AllocateAllAction();
    /**
     * The <b>NEW</b> action.
     */
    private DestinationNewAction destinationNewAction = new DestinationNewAction();
    private DestinationDeleteAction destinationDeleteAction = new DestinationDeleteAction();
    private DestinationClearAction destinationClearAction = new DestinationClearAction();
    private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
    private ResultClearAction resultClearAction = new ResultClearAction();

    /**
     * Opens the unit selection dialog under the owner unit unitId for the end unit code; the first
     * picked record is kept in endUnitRecord so the change listener's validate can skip a second
     * server lookup when the code matches, and a cancelled dialog returns null, leaving the cell
     * unchanged.
     */
    private class DestAllocDataSetEndUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rst = SysOwnerUnitSelectDialog.select(
                    PurchaseApplicationAllocatingFrame.this,
                    unitId, "VE", null, false, true);
            if (rst != null) {
                endUnitRecord = rst.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(endUnitRecord.getField("UNIT_NUM").getString());
                return v;
            }
            return null;
        }
    }

    /**
     * Validations and <i>lookups</i> for the end warehouse code.
     */
    private class DestAllocDataSetEndWarehCodeColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Validates and performs additional duties.
         * 
         * @param dataSet The destination allocation data set.
         * @param column The end warehouse column.
         * @param proposedValue The proposed end warehouse.
         * @see #endWarehRecord
         */
        public void validate(final DataSet dataSet, final Column column, Variant proposedValue) throws Exception {
            // Empty text unlinks the warehouse: the proposed value becomes null and the warehouse
            // ID and name are cleared so no stale ID is sent with the row.
            if(proposedValue.getString().length() == 0) {

                /*
                 * De-associate.
                 */
                proposedValue.setNull(1);
                dataSet.setAssignedNull("END_WAREH_ID");
                dataSet.setAssignedNull("END_WAREH_NAME");
            }
            else {
                // A warehouse is looked up under the row's end unit, so an end unit must be chosen
                // first; a null or zero END_UNIT_ID rejects the edit with the field-required
                // message.
                final BigDecimal endUnitId = dataSet.getBigDecimal("END_UNIT_ID");

                if(endUnitId == null || endUnitId.intValue() == 0)
                    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("END_UNIT.END_UNIT_CODE")));

                /*
                 * Lookup.
                 */
                if(endWarehRecord == null || !endWarehRecord.getField("UNIT_NUM").getString().equals(proposedValue.getString())) {
                    // The server lookup runs only when the code did not come from the dialog, i.e.
                    // endWarehRecord is null or holds a different UNIT_NUM.
                    VariantHolder records = new VariantHolder();

                    records.value = new TransientRecordSet();

                    VariantHolder error = new VariantHolder();

                    try {
                        // Searches warehouses of kind "WH" under the end unit; a false return
                        // carries the server's message in error, which is rethrown and then
                        // wrapped with code 1004 bound to this column so the grid reports it at
                        // the cell.
                        if(!SysUnitHelper.get(endUnitId, proposedValue.toString(), "WH", true, PurchaseApplicationAllocatingFrame.this, records, error)) //$NON-NLS-1$
                            throw new Exception((String) error.value);

                        // Only the first matching record is used, and its UNIT_NUM replaces what
                        // was typed so the cell shows the canonical code.
                        endWarehRecord = ((RecordSet) records.value).getRecord(0);
                        proposedValue.setString(endWarehRecord.getField("UNIT_NUM").getString());
                    } catch(Exception exception) {
                        throw new DataAwareException(1004, exception.getMessage(), column);
                    }
                }

                // Copies the ID and name of the found warehouse into the row; the record is then
                // dropped so the next validate looks up again unless the dialog fills it first.
                dataSet.setBigDecimal("END_WAREH_ID", endWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("END_WAREH_NAME", endWarehRecord.getField("UNIT_NAME").getString());

                endWarehRecord = null;
            }
        }
    }

    /**
     * <i>Lookup</i> dialog for the end warehouse code.
     */
    private class DestAllocDataSetEndWarehCodeColumnCustomEditListener implements ColumnCustomEditListener {
        /**
         * Validates lookup and uses a dialog for capturing the end warehouse.
         * 
         * @param dataSet The destination allocation data set.
         * @param column The end warehouse column.
         * @see #endWarehRecord
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            // Refuses to open the warehouse dialog until an end unit is chosen, clearing
            // END_UNIT_ID and END_WAREH_NAME and showing the field-required message instead;
            // otherwise the first picked warehouse is kept in endWarehRecord for the following
            // validate.
            RecordSet records;
            final BigDecimal endUnitId = dataSet.getBigDecimal("END_UNIT_ID");

            if(endUnitId == null || endUnitId.intValue() == 0) {
                dataSet.setAssignedNull("END_UNIT_ID");
                dataSet.setAssignedNull("END_WAREH_NAME");

                JOptionPane.showMessageDialog(PurchaseApplicationAllocatingFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("END_UNIT.END_UNIT_CODE")), getTitle(), JOptionPane.ERROR_MESSAGE);
            } else if((records = SysOwnerUnitSelectDialog.select(PurchaseApplicationAllocatingFrame.this, endUnitId, "WH", null, false, true)) != null) { //$NON-NLS-1$
                // Keeping the picked record lets the change listener accept the returned UNIT_NUM
                // without another lookup.
                endWarehRecord = records.getRecord(0);

                final Variant proposedVariant = new Variant(Variant.STRING);

                proposedVariant.setString(endWarehRecord.getField("UNIT_NUM").getString());

                return proposedVariant;
            }
            else {
                return null;
            }

            return null;
        }
    }

    /**
     * Validations and <i>lookups</i> for the vender number.
     */
    private class DestAllocDataSetVenderNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Validates and performs additional duties.
         * 
         * @param dataSet The allocation data set.
         * @param column The vender number column.
         * @param proposedValue The proposed vender number.
         * @see #colorRecord
         */
        public void validate(final DataSet dataSet, final Column column, Variant proposedValue) throws Exception, DataSetException {
            // Empty text unlinks the vender by nulling the value and clearing VENDER_ID,
            // VENDER_CODE and VENDER_NAME; any other text is looked up under the owner unit unitId
            // on every call, even when the dialog has just filled colorRecord.
            if(proposedValue.getString().length() == 0) {

                /*
                 * De-associate.
                 */
                proposedValue.setNull(1);
                dataSet.setAssignedNull("VENDER_ID");
                dataSet.setAssignedNull("VENDER_CODE");
                dataSet.setAssignedNull("VENDER_NAME");
            }
            else {
                VariantHolder records = new VariantHolder();
                VariantHolder error = new VariantHolder();
                records.value = new TransientRecordSet();

                /*
                 * Lookup.
                 */
                try {
                    // Searches units of kind "VD" under unitId; a false return throws the server
                    // message, which is wrapped as a code 1004 error bound to the vender column.
                    if(!SysUnitHelper.get(unitId, proposedValue.toString(), "VD", true, PurchaseApplicationAllocatingFrame.this, records, error))
                        throw new Exception((String) error.value);

                    colorRecord = ((RecordSet) records.value).getRecord(0);
                    proposedValue.setString(colorRecord.getField("UNIT_NUM").getString());
                } catch(Exception exception) {
                    throw new DataAwareException(1004, exception.getMessage(), column);
                }

                // Copies ID, code and name of the found unit into the destination row and drops
                // the record so it cannot leak into a later edit.
                dataSet.setBigDecimal("VENDER_ID", colorRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("VENDER_CODE", colorRecord.getField("UNIT_CODE").getString());
                dataSet.setString("VENDER_NAME", colorRecord.getField("UNIT_NAME").getString());

                colorRecord = null;
            }
        }
    }

    private class DestAllocDataSetVenderNumColumnCustomEditListener implements ColumnCustomEditListener {
        /**
         * Delegates lookup to a selection of units.
         * 
         * @param dataSet The destination allocation data set.
         * @param column The vender number column.
         * @see #colorRecord
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            // Opens the unit selection dialog of kind "VD" under unitId; the first picked record
            // goes to colorRecord and its UNIT_NUM is proposed as the new cell value, while a
            // cancelled dialog returns null.
            RecordSet records;

            if((records = SysOwnerUnitSelectDialog.select(PurchaseApplicationAllocatingFrame.this, unitId, "VD", null, false, true)) != null) {
                colorRecord = records.getRecord(0);

                final Variant proposedVariant = new Variant(Variant.STRING);

                proposedVariant.setString(colorRecord.getField("UNIT_NUM").getString());

                return proposedVariant;
            } else {
                return null;
            }
        }
    }

    private class DlpBxiTdDataSetDataChangeListener extends DataChangeAdapter {
        /**
         * Refreshes button states after edits in the box pivot view, except during bulk work muted
         * by suppressEvents.
         */
        public void dataChanged(DataChangeEvent event) {
            if (suppressEvents) {
                return;
            }
            updateActionStates();
        }
    }

    private class DetailSpreadedCheckActionListener implements ActionListener {

        /**
         * Switches the detail table between the flat line data set and a pivot view (allocDataSet3
         * over allocDataSet, or allocBoxDataSet over allocBxiDataSet in batch mode), then regroups
         * and refilters; the pending edit is posted first so it is validated before the table is
         * rebound.
         */
        public void actionPerformed(ActionEvent e) {
            // Records whether this call turned editing on, so only this call turns it off again.
            boolean macro = false;
            if (!initialized) {
                enableEditing();
                macro = true;
            }
			
            try {
                // Posting flushes a half-typed ALLOC_QTY or ALLOC_BOX through its validator before
                // the table changes data sets.
                if (detailTable.getDataSet() != null)
                    detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                // A failed post puts the check box back so it matches the view still shown; the
                // error goes to the registered exception listeners, and only when none exist is it
                // rethrown.
                autoCheckBox.setSelected(!autoCheckBox.isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(allocDataSet, detailTable, ex));
                    return;
                }
                throw ex;
            }

            Boolean bak_suppressEvents = Boolean
                    .valueOf(suppressEvents);
            // Muting listeners and setting allocating keeps row filters from hiding rows and stops
            // per-row state updates while the views are rebound.
            suppressEvents = true;
            allocating = true;
            try {
                if (autoCheckBox.isSelected()) {
                    // Detaching the table first makes it drop the columns of the previous data set
                    // before taking the new one.
                    detailTable.setDataSet(null);
                    if (batchAllocating == true) {
                        allocBoxDataSet.setDataSet(allocBxiDataSet);
                        detailTable.setDataSet(allocBoxDataSet);
                    } else {
                        allocDataSet.post();
                        allocDataSet3.setDataSet(allocDataSet);
                        detailTable.setDataSet(allocDataSet3);
                    }
                } else {
                    detailTable.setDataSet(null);
                    detailTable.setDataSet(allocDataSet);
                }
            } finally {
                suppressEvents = bak_suppressEvents
                        .booleanValue();
				
                allocating = false; 
				
                // The group keys depend on the spread state (PROD_CLS_ID when spread, PROD_ID when
                // flat), so the group rows are rebuilt after the switch.
                refreshSelection();

                // Refiltering after allocating is cleared applies the grouping and filter panel to
                // the newly bound view.
                detailTable.getDataSet().refilter();

                updateActionStates();
				
                if (macro) {
                    disableEditing();
                }
            }

            // Going to the current row again keeps the cursor valid on the new view when it has
            // rows.
            if (detailTable.getDataSet().getRowCount() > 0) {
                detailTable.getDataSet().goToRow(
                        detailTable.getDataSet().getRow());
            }
        }
    }

    private class DlpDtlDataSetDataChangeListener extends DataChangeAdapter {
        /**
         * Refreshes button states after edits of the flat quantity lines unless bulk work mutes
         * events.
         */
        public void dataChanged(DataChangeEvent event) {
            if (suppressEvents) {
                return;
            }

            updateActionStates();
        }
    }

    /** 明细数据集行过滤监听器 */
    private class DlpDtlTdDataSetRowFilterListener implements RowFilterListener {
        @Override
        public void filterRow(ReadRow row, RowFilterResponse response) {
            // The local copy shadows the field on purpose: it records the state at entry so the
            // filter turns editing off only if it turned it on.
            boolean initialized = PurchaseApplicationAllocatingFrame.this.initialized;
            if (!initialized)
                enableEditing();

            // While allocating, every row passes; otherwise a row must match the filter panel and,
            // when any group box is checked, each checked key must equal the current group row:
            // the PUA box compares PUA_NUM and UNIT_ID, the product box PROD_CLS_ID when spread or
            // PROD_ID when flat, the destination box JOB_DOC_NUM. Example: with only the PUA box
            // checked and group row P1 under unit 5, just P1 lines of unit 5 show.
            boolean match = allocating || (filterPanel.match(row)
                    && (!puaCheck.isSelected() && !prodCheckBox.isSelected() && !allocateNewCheckBox.isSelected() || (!puaCheck.isSelected() || row.getString("PUA_NUM").equals(allocationData.getString("PUA_NUM"))
                            && row.getBigDecimal("UNIT_ID").compareTo(allocationData.getBigDecimal("UNIT_ID")) == 0)
                            && (!prodCheckBox.isSelected() || (autoCheckBox.isSelected() ? row.getBigDecimal("PROD_CLS_ID").compareTo(allocationData.getBigDecimal("PROD_CLS_ID")) == 0
                                    : row.getBigDecimal("PROD_ID").compareTo(allocationData.getBigDecimal("PROD_ID")) == 0))
                            && (!allocateNewCheckBox.isSelected() || row.getString("JOB_DOC_NUM").equals(allocationData.getString("JOB_DOC_NUM")))));

            if (match)
                response.add();
            else
                response.ignore();

            if (!initialized)
                disableEditing();
        }
    }

    /** 明细数据集行变化监听器 */
    private class DlpDtlTdDataSetDataChangeListener extends DataChangeAdapter {
        @Override
        public void dataChanged(DataChangeEvent event) {
            if (suppressEvents)
                return;
            updateActionStates();
        }
    }

    /** 明细数据集载入行监听器 */
    private class DlpBxiTdDataSetLoadRowListener implements LoadRowListener {
        @Override
        public void loadRow(int index, ReadWriteRow row) {
            try {
                row.setString("COLOR_CODE", ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
        }
    }

    /** 明细数据集过滤监听器 */
    private class DlpBxiTdDataSetRowFilterListener implements RowFilterListener {
        @Override
        public void filterRow(ReadRow row, RowFilterResponse response) {
            // Same grouping rule as the quantity filters, except the product key is PROD_CLS_ID
            // when batchAllocating is set and PROD_ID otherwise, and there is no allocating
            // bypass, so every box row must match the filter panel.
            boolean match = filterPanel.match(row) && (!puaCheck.isSelected() && !prodCheckBox.isSelected() && !allocateNewCheckBox.isSelected() || (!puaCheck.isSelected() || row.getString("PUA_NUM").equals(allocationData.getString("PUA_NUM"))
                    && row.getBigDecimal("UNIT_ID").compareTo(allocationData.getBigDecimal("UNIT_ID")) == 0)
                    && (!prodCheckBox.isSelected() || (batchAllocating ? row.getBigDecimal("PROD_CLS_ID").compareTo(allocationData.getBigDecimal("PROD_CLS_ID")) == 0
                            : row.getBigDecimal("PROD_ID").compareTo(allocationData.getBigDecimal("PROD_ID")) == 0))
                    && (!allocateNewCheckBox.isSelected() || row.getString("JOB_DOC_NUM").equals(allocationData.getString("JOB_DOC_NUM"))));

            if (match)
                response.add();
            else
                response.ignore();
        }
    }

    /**
     * Builds every data set with its columns and listeners, then the Swing layout; columns take
     * their metadata from the data model through setModel("TABLE.COLUMN") and the rest of the code
     * reads them by the part after the dot, e.g. UNIT_ID, while setVisible(0) marks columns hidden
     * from the grids.
     */
    private void initComponents() throws Exception {
        specDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        lookupDataSet = new StorageDataSet();
        pucTypeDataSet = new StorageDataSet();

        allocationData = new StorageDataSet();
        allocDetailDataSet = new StorageDataSet();

        // Header columns of the loaded documents; only PUA_NUM, the date, vender, warehouses and
        // remarks are left visible.
        Column ad_unitId_Column = new Column();
        ad_unitId_Column.setVisible(0);
        ad_unitId_Column.setModel("PUA.UNIT_ID");
        Column ad_unitCode_Column = new Column();
        ad_unitCode_Column.setVisible(0);
        ad_unitCode_Column.setModel("SYS_UNIT.UNIT_CODE");
        Column ad_unitName_Column = new Column();
        ad_unitName_Column.setVisible(0);
        ad_unitName_Column.setModel("SYS_UNIT.UNIT_NAME");
        Column ad_puaNum_Column = new Column();
        ad_puaNum_Column.setModel("PUA.PUA_NUM");
        Column ad_psxNum_Column = new Column();
        ad_psxNum_Column.setVisible(0);
        ad_psxNum_Column.setModel("PUA.PSX_NUM");

        Column ad_psxDate_Column = new Column();
        ad_psxDate_Column.setModel("PSX.DOC_DATE");
        Column ad_psxType_Column = new Column();
        ad_psxType_Column.setVisible(0);
        ad_psxType_Column.setModel("PSX.PSX_TYPE");
        Column ad_venderId_Column = new Column();
        ad_venderId_Column.setVisible(0);
        ad_venderId_Column.setModel("PSX.VENDER_ID");
        Column ad_venderCode_Column = new Column();
        ad_venderCode_Column.setModel("VENDER.VENDER_NUM");
        Column ad_venderName_Column = new Column();
        ad_venderName_Column.setModel("VENDER.VENDER_NAME");
        Column ad_whsId_Column = new Column();
        ad_whsId_Column.setVisible(0);
        ad_whsId_Column.setModel("PSX.RCV_WAREH_ID");
        Column ad_whsCode_Column = new Column();
        ad_whsCode_Column.setCustomEditable(true);
        ad_whsCode_Column.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column ad_whsName_Column = new Column();
        ad_whsName_Column.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column ad_delivWhsId_Column = new Column();
        ad_delivWhsId_Column.setVisible(0);
        ad_delivWhsId_Column.setModel("PSX.DELIV_WAREH_ID");
        Column ad_delivWhsCode_Column = new Column();
        ad_delivWhsCode_Column.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
        Column ad_delivWhsName_Column = new Column();
        ad_delivWhsName_Column.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		
        Column bxiEnabled = new Column();
        bxiEnabled.setVisible(0);
        bxiEnabled.setModel("PSX.BXI_ENABLED");
        Column oprId = new Column();
        oprId.setVisible(0);
        oprId.setModel("PSX.OPR_ID");

        Column oprCode = new Column();
        oprCode.setVisible(0);
        oprCode.setModel("OPR.OPR_NUM");
        Column oprName = new Column();
        oprName.setVisible(0);
        oprName.setModel("OPR.OPR_NAME");

        Column psxOpDate = new Column();
        psxOpDate.setVisible(0);
        psxOpDate.setModel("PSX.OP_TIME");
        Column ad_remarks_Column = new Column();
        ad_remarks_Column.setModel("PSX.REMARKS");
        allocDetailDataSet.setColumns(new Column[] { ad_unitId_Column, ad_unitCode_Column, ad_unitName_Column,
                ad_puaNum_Column, ad_psxNum_Column, ad_psxDate_Column, ad_psxType_Column,
                ad_venderId_Column, ad_venderCode_Column, ad_venderName_Column, ad_whsId_Column, ad_whsCode_Column,
                ad_whsName_Column, ad_delivWhsId_Column, ad_delivWhsCode_Column, ad_delivWhsName_Column,
                oprId,oprCode,oprName,psxOpDate,
                ad_remarks_Column });
        // The header data set is opened read-only, and insert and delete stay off until
        // enableEditing opens them for code writes.
        allocDetailDataSet.open();
        allocDetailDataSet.setEditable(false);
        allocDetailDataSet.setEnableInsert(false);
        allocDetailDataSet.setEnableDelete(false);

        // Group key columns; refreshSelection fills the ones matching the checked group boxes, and
        // GroupCheckItemListener shows exactly those.
        Column totalUnitId_Column = new Column();
        totalUnitId_Column.setVisible(0);
        totalUnitId_Column.setModel("PUA.UNIT_ID");
        Column total_pua_Num_Column = new Column();
        total_pua_Num_Column.setModel("PUA.PUA_NUM");
        Column total_job_docNum_Column = new Column();
        total_job_docNum_Column.setModel("JOB_DOC.JOB_DOC_NUM");
        Column total_prod_Id_Column = new Column();
        total_prod_Id_Column.setVisible(0);
        total_prod_Id_Column.setModel("PSX_DTL.PROD_ID");
        Column total_prod_Code_Column = new Column();
        total_prod_Code_Column.setModel("PRODUCT.PROD_CODE");
        total_prod_Code_Column.setVisible(0);
        Column total_mainProdCls_Id_Column = new Column();
        total_mainProdCls_Id_Column.setVisible(0);
        total_mainProdCls_Id_Column.setModel("PROD_CLS.PROD_CLS_ID");
        Column total_mainProdClsCode_Column = new Column();
        total_mainProdClsCode_Column.setVisible(0);
        total_mainProdClsCode_Column.setModel("PROD_CLS.PROD_CLS_CODE");
        allocationData.setColumns(new Column[] { 
                  totalUnitId_Column,total_pua_Num_Column,total_job_docNum_Column,total_prod_Id_Column,total_prod_Code_Column
                 ,total_mainProdCls_Id_Column,total_mainProdClsCode_Column,
        });
        allocationData.open();
        allocationData.setEditable(false);
        allocationData.setEnableInsert(false);
        allocationData.setEnableDelete(false);
        // Moving to another group row refilters the detail lines to that group.
        allocationData
                .addNavigationListener(new GroupDataSetNavigationListener());

        // Line columns mirror a purchase detail row plus the allocation figures: TASK_QTY is the
        // line's quantity to split and ALLOC_QTY the user's allocation.
        allocDataSet = new StorageDataSet();
        Column d_unitId_Column = new Column();
        d_unitId_Column.setVisible(0);
        d_unitId_Column.setModel("PUA.UNIT_ID");
        Column d_unitCode_Column = new Column();
        d_unitCode_Column.setVisible(0);
        d_unitCode_Column.setModel("SYS_UNIT.UNIT_CODE");
        Column d_pua_Num_Column = new Column();
        d_pua_Num_Column.setVisible(0);
        d_pua_Num_Column.setModel("PUA.PUA_NUM");
        Column d_job_docNum_Column = new Column();
        d_job_docNum_Column.setVisible(0);
        d_job_docNum_Column.setModel("JOB_DOC.JOB_DOC_NUM");
        Column d_prod_Id_Column = new Column();
        d_prod_Id_Column.setVisible(0);
        d_prod_Id_Column.setModel("PSX_DTL.PROD_ID");
        Column d_prod_Code_Column = new Column();
        d_prod_Code_Column.setModel("PRODUCT.PROD_CODE");
        Column d_mainProdCls_Id_Column = new Column();
        d_mainProdCls_Id_Column.setVisible(0);
        d_mainProdCls_Id_Column.setModel("PROD_CLS.PROD_CLS_ID");
        Column d_mainProdClsCode_Column = new Column();
        d_mainProdClsCode_Column.setVisible(0);
        d_mainProdClsCode_Column.setModel("PROD_CLS.PROD_CLS_CODE");
        Column d_mainProdClsName_Column = new Column();
        d_mainProdClsName_Column.setModel("PROD_CLS.PROD_NAME");
        Column d_spec_grp_Id_Column = new Column();
        d_spec_grp_Id_Column.setVisible(0);
        d_spec_grp_Id_Column.setModel("PROD_CLS.SPEC_GRP_ID");
        Column d_qtyDecimal_Column = new Column();
        d_qtyDecimal_Column.setModel("PROD_CLS.QTY_DIGIT");
        d_qtyDecimal_Column.setVisible(0);
        Column d_color_id_Column = new Column();
        d_color_id_Column.setVisible(0);
        d_color_id_Column.setModel("COLOR.COLOR_ID");
        Column d_color_Code_Column = new Column();
        d_color_Code_Column.setVisible(0);
        // Color and spec pick lists resolve codes and names from the lookup data sets by COLOR_ID
        // or SPEC_ID, so the lines only need to carry the IDs.
        d_color_Code_Column.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        d_color_Code_Column.setModel("COLOR.COLOR_CODE");
        Column d_colorName_Column = new Column();
        d_colorName_Column.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        d_colorName_Column.setModel("COLOR.COLOR_NAME");
        Column d_spec_id_Column = new Column();
        d_spec_id_Column.setVisible(0);
        d_spec_id_Column.setModel("PRODUCT.SPEC_ID");
        Column d_spec_Code_Column = new Column();
        d_spec_Code_Column.setVisible(0);
        d_spec_Code_Column.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        d_spec_Code_Column.setModel("SPEC.SPEC_CODE");
        Column d_spec_Num_Column = new Column();
        d_spec_Num_Column.setVisible(0);
        d_spec_Num_Column.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        d_spec_Num_Column.setModel("SPEC.SPEC_NUM");
        Column d_specName_Column = new Column();
        d_specName_Column.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        d_specName_Column.setModel("SPEC.SPEC_NAME");
        Column d_editionCode_Column = new Column();
        d_editionCode_Column.setVisible(0);
        d_editionCode_Column.setModel("PRODUCT.EDITION");
        Column d_editionName_Column = new Column();
        d_editionName_Column.setModel("SYS_CODE_DESC.EDITION_DESC");
        d_editionName_Column.setPickList(new PickListDescriptor(
                editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));
        Column capLineNumColumn = new Column();
        capLineNumColumn.setVisible(0);
        capLineNumColumn.setModel("PSX_DTL.LINE_NUM");
        Column capRowNumColumn = new Column();
        capRowNumColumn.setVisible(0);
        capRowNumColumn.setModel("PSX_DTL.ROW_NUM");
        Column capReqdDateColumn = new Column();
        capReqdDateColumn.setModel("PSX_DTL.REQD_DATE");
        Column capUnitPriceColumn = new Column();
        capUnitPriceColumn.setModel("PSX_DTL.UNIT_PRICE");
        Column capDiscRateColumn = new Column();
        capDiscRateColumn.setModel("PSX_DTL.DISC_RATE");
        Column capFnlPriceColumn = new Column();
        capFnlPriceColumn.setModel("PSX_DTL.FNL_PRICE");
        Column capMkUnitPriceColumn = new Column();
        capMkUnitPriceColumn.setModel("PSX_DTL.MK_UNIT_PRICE");
        Column capAlcdQtyColumn = new Column();
        capAlcdQtyColumn.setModel("ADM_UNIT.ALCD_QTY");
        Column capAlcdValColumn = new Column();
        capAlcdValColumn.setModel("ADM_UNIT.ALCD_VAL");
        Column modelAvlBalColumn = new Column();
        modelAvlBalColumn.setModel("ADM_UNIT.TASK_QTY");
        Column modelAvlValColumn = new Column();
        modelAvlValColumn.setModel("ADM_UNIT.TASK_VAL");
        Column totalModelMkvColumn = new Column();
        totalModelMkvColumn.setModel("PSX_DTL.MKV");
        Column capRemarksColumn = new Column();
        capRemarksColumn.setModel("PSX_DTL.REMARKS");
        Column capQtyColumn = new Column();
        capQtyColumn.setModel("PSX_DTL.QTY");
        // The QTY column is renamed QTY_SUM and given a sum aggregate over TASK_QTY, and the VAL
        // column likewise becomes VAL_SUM over TASK_VAL.
        capQtyColumn.setColumnName("QTY_SUM");
        capQtyColumn.setAgg(new AggDescriptor(null, "TASK_QTY", new SumAggOperator()));
        capQtyColumn.setCalcType(2);
        Column capValColumn = new Column();
        capValColumn.setModel("PSX_DTL.VAL");
        capValColumn.setColumnName("VAL_SUM");
        capValColumn.setAgg(new AggDescriptor(null, "TASK_VAL", new SumAggOperator()));
        capValColumn.setCalcType(2);
        // The one editable line column: its change listener validates each new ALLOC_QTY against
        // the totals in recordSets[0] and mirrors it into allocDataSet2.
        Column modelAllocQty = new Column();
        modelAllocQty.setModel("DLP_DTL.ALLOC_QTY");
        modelAllocQty
                .addColumnChangeListener(new DlpDtlDataSetAllocQtyColumnChangeListener());
        modelAllocQty.setCustomEditable(true);
        Column ad_mfrId_Column = new Column();
        ad_mfrId_Column.setModel("PROD_CLS.MFR_ID");
        ad_mfrId_Column.setVisible(0);
        Column ad_mfrNum_Column = new Column();
        ad_mfrNum_Column.setModel("MFR.MFR_CODE");
        Column ad_mfrName_Column = new Column();
        ad_mfrName_Column.setModel("MFR.MFR_NAME");
        allocDataSet.setColumns(new Column[] { d_unitId_Column, d_unitCode_Column,
                d_pua_Num_Column, d_job_docNum_Column, d_prod_Id_Column,
                d_prod_Code_Column, d_mainProdCls_Id_Column,
                d_mainProdClsCode_Column, d_mainProdClsName_Column,ad_mfrId_Column,ad_mfrNum_Column,ad_mfrName_Column,
                d_spec_grp_Id_Column, d_qtyDecimal_Column,d_color_id_Column,d_color_Code_Column,d_colorName_Column,
                d_spec_id_Column, d_spec_Code_Column,d_spec_Num_Column,d_specName_Column,
                d_editionCode_Column, d_editionName_Column,
                capLineNumColumn, capRowNumColumn, capReqdDateColumn, capUnitPriceColumn,
                capDiscRateColumn, capFnlPriceColumn, capMkUnitPriceColumn,
                totalModelMkvColumn, capAlcdQtyColumn, capAlcdValColumn, modelAvlBalColumn, modelAvlValColumn,
                modelAllocQty, capRemarksColumn, capQtyColumn,
                capValColumn });
        allocDataSet.open();
        // Rows of the line data set are only added or removed by code, between enableEditing and
        // disableEditing.
        allocDataSet.setEnableInsert(false);
        allocDataSet.setEnableDelete(false);
        allocDataSet
                .addDataChangeListener(new DlpDtlDataSetDataChangeListener());
		
        allocDataSet
                .addRowFilterListener(new DlpDtlDataSetRowFilterListener());
		
        // The quantity pivot view is opened empty; it is bound to allocDataSet only when the
        // spread box is checked.
        allocDataSet3 = new TdDataSet();
        allocDataSet3.open();
        allocDataSet3
        .addDataChangeListener(new DlpDtlTdDataSetDataChangeListener());
        allocDataSet3
                .addRowFilterListener(new DlpDtlTdDataSetRowFilterListener());
		
        // Box line columns; PROD_CLS_ID, COLOR_ID, EDITION and EGN_STR identify a box line, and
        // TASK_BOX, ALLOC_BOX and BOX hold the box figures.
        allocBxiDataSet = new StorageDataSet();
        Column bxi_unit_Id_Column = new Column();
        bxi_unit_Id_Column.setVisible(0);
        bxi_unit_Id_Column.setModel("PUA.UNIT_ID");
        Column bxi_unit_code_Column = new Column();
        bxi_unit_code_Column.setVisible(0);
        bxi_unit_code_Column.setModel("SYS_UNIT.UNIT_CODE");
        Column bxi_pua_num_Column = new Column();
        bxi_pua_num_Column.setVisible(0);
        bxi_pua_num_Column.setModel("PUA.PUA_NUM");
        Column bxi_job_docNum_Column = new Column();
        bxi_job_docNum_Column.setVisible(0);
        bxi_job_docNum_Column.setModel("JOB_DOC.JOB_DOC_NUM");
        Column bxi_prod_Id_Column = new Column();
        bxi_prod_Id_Column.setVisible(0);
        bxi_prod_Id_Column.setModel("PRODUCT.PROD_ID");
        Column bxi_prod_Code_Column = new Column();
        bxi_prod_Code_Column.setModel("PRODUCT.PROD_CODE");
        Column bxi_mainProdCls_Id_Column = new Column();
        bxi_mainProdCls_Id_Column.setVisible(0);
        bxi_mainProdCls_Id_Column.setModel("PSX_BXI.PROD_CLS_ID");
        Column bxi_mainProdCls_Code_Column = new Column();
        bxi_mainProdCls_Code_Column.setModel("PROD_CLS.PROD_CLS_CODE");
        Column bxi_mainProdCls_Name_Column = new Column();
        bxi_mainProdCls_Name_Column.setModel("PROD_CLS.PROD_NAME");
        Column bxi_spec_grp_Id_Column = new Column();
        bxi_spec_grp_Id_Column.setVisible(0);
        bxi_spec_grp_Id_Column.setModel("PROD_CLS.SPEC_GRP_ID");
        Column bxi_qtyDecimal_Column = new Column();
        bxi_qtyDecimal_Column.setVisible(0);
        bxi_qtyDecimal_Column.setModel("PROD_CLS.QTY_DIGIT");
        Column bxi_bxi_color_id_Column = new Column();
        bxi_bxi_color_id_Column.setVisible(0);
        bxi_bxi_color_id_Column.setModel("PSX_BXI.COLOR_ID");
        Column bxi_bxi_color_Code_Column = new Column();
        bxi_bxi_color_Code_Column.setVisible(0);
        bxi_bxi_color_Code_Column.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        bxi_bxi_color_Code_Column.setModel("COLOR.COLOR_CODE");
		
        Column bxi_colorName_Column = new Column();
        bxi_colorName_Column.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        bxi_colorName_Column.setModel("COLOR.COLOR_NAME");
        Column bxi_all_editionCode_Column = new Column();
        bxi_all_editionCode_Column.setModel("PROD_CLS.EDITION");
        bxi_all_editionCode_Column.setVisible(0);
		
        Column bxi_all_editionName_Column = new Column();
        bxi_all_editionName_Column.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxi_all_editionName_Column.setPickList(new PickListDescriptor(
                editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));
        Column lineEgnstr_column= new Column();
        lineEgnstr_column.setVisible(0);
        lineEgnstr_column.setModel("PSX_BXI.EGN_STR");
        Column capLineNum_Column = new Column();
        capLineNum_Column.setVisible(0);
        capLineNum_Column.setModel("PSX_BXI.LINE_NUM");
		
        Column bxi_bxi_sat_Id_Column = new Column();
        bxi_bxi_sat_Id_Column.setVisible(0);
        bxi_bxi_sat_Id_Column.setModel("PSX_BXI.SAT_ID");
        Column bxi_bxi_satNum_Column = new Column();
        bxi_bxi_satNum_Column.setModel("SAT.SAT_NUM");
        Column unitQtyColumn = new Column();
        unitQtyColumn.setVisible(0);
        unitQtyColumn.setModel("PSX_BXI.UNIT_QTY");
		
        Column capReqdDate_Column = new Column();
        capReqdDate_Column.setModel("PSX_BXI.REQD_DATE");
        Column taskBoxColumn = new Column();
        taskBoxColumn.setModel("ADM_UNIT.TASK_BOX");
        Column alcdBoxColumn = new Column();
        alcdBoxColumn.setModel("ADM_UNIT.ALCD_BOX");

        Column bxi_prod_cls_spec_Id_Column = new Column();
        bxi_prod_cls_spec_Id_Column.setVisible(0);
        bxi_prod_cls_spec_Id_Column.setModel("PRODUCT.SPEC_ID");
        Column bxi_spec_Code_Column = new Column();
        bxi_spec_Code_Column.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
                bxi_spec_Code_Column.setVisible(0);
                bxi_spec_Code_Column.setModel("SPEC.SPEC_CODE");
        Column bxi_spec_Num_Column = new Column();
        bxi_spec_Num_Column.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        bxi_spec_Num_Column.setVisible(0);
        bxi_spec_Num_Column.setModel("SPEC.SPEC_NUM");
        Column bxi_specName_Column = new Column();
        bxi_specName_Column.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        bxi_specName_Column.setModel("SPEC.SPEC_NAME");
        Column selectedQtyColumn = new Column();
        selectedQtyColumn.setModel("PSX_DTL.QTY");
        Column selectedValColumn = new Column();
        selectedValColumn.setModel("PSX_DTL.VAL");
        Column unitPriceColumn = new Column();
        unitPriceColumn.setModel("PSX_DTL.UNIT_PRICE");
        Column discRateColumn = new Column();
        discRateColumn.setModel("PSX_DTL.DISC_RATE");
        Column fnlPriceColumn = new Column();
        fnlPriceColumn.setModel("PSX_DTL.FNL_PRICE");
        Column mkvColumn = new Column();
        mkvColumn.setModel("PSX_DTL.MKV");

        Column selectedUnitQtyColumn = new Column();
        selectedUnitQtyColumn.setModel("PSX_DTL.MK_UNIT_PRICE");
        Column bxiRemarksColumn = new Column();
        bxiRemarksColumn.setModel("PSX_BXI.REMARKS");
        Column allocBoxColumn = new Column();
        allocBoxColumn.setModel("DLP_BXI.ALLOC_BOX");
        Column bxi_mfrId_Column = new Column();
        bxi_mfrId_Column.setModel("PROD_CLS.MFR_ID");
        bxi_mfrId_Column.setVisible(0);
        Column bxi_mfrNum_Column = new Column();
        bxi_mfrNum_Column.setModel("MFR.MFR_CODE");
        Column bxi_mfrName_Column = new Column();
        bxi_mfrName_Column.setModel("MFR.MFR_NAME");
        allocBxiDataSet.setColumns(new Column[] { bxi_unit_Id_Column, bxi_unit_code_Column,bxi_pua_num_Column,bxi_job_docNum_Column
                ,bxi_prod_Id_Column, bxi_prod_Code_Column, bxi_mainProdCls_Id_Column,bxi_mainProdCls_Code_Column
                ,bxi_mainProdCls_Name_Column, bxi_mfrId_Column,bxi_mfrNum_Column,bxi_mfrName_Column,
                bxi_spec_grp_Id_Column,bxi_qtyDecimal_Column,bxi_bxi_color_id_Column, bxi_bxi_color_Code_Column,bxi_colorName_Column
                ,bxi_all_editionCode_Column, bxi_all_editionName_Column
                ,lineEgnstr_column,capLineNum_Column
                ,bxi_bxi_sat_Id_Column, bxi_bxi_satNum_Column,unitQtyColumn, 
                unitPriceColumn,discRateColumn,fnlPriceColumn,selectedUnitQtyColumn, capReqdDate_Column
                , taskBoxColumn,alcdBoxColumn,allocBoxColumn,
                bxi_prod_cls_spec_Id_Column,bxi_spec_Code_Column,bxi_spec_Num_Column,bxi_specName_Column,selectedQtyColumn,selectedValColumn,
                mkvColumn,bxiRemarksColumn});
        allocBxiDataSet.setEnableInsert(false);
        allocBxiDataSet.setEnableDelete(false);
        allocBxiDataSet.open();
		
        // The box pivot view carries the row loader, the grouping filter and the ALLOC_BOX
        // listener; it is bound to allocBxiDataSet here so it is ready before any mode switch.
        allocBoxDataSet = new TdDataSet();
        allocBoxDataSet
                .addDataChangeListener(new DlpBxiTdDataSetDataChangeListener());
        allocBoxDataSet
                .addLoadRowListener(new DlpBxiTdDataSetLoadRowListener());
        allocBoxDataSet
                .addRowFilterListener(new DlpBxiTdDataSetRowFilterListener());
        allocBoxDataSet
                .addColumnChangeListener(new DlpBxiTdDataSetColumnChangeListener());
        allocBoxDataSet.setDataSet(allocBxiDataSet);
		
        // Destination columns: JOB_DOC_NUM is assigned by the new-row action and kept read-only,
        // while vender, end unit and warehouse codes are typed or picked through custom editors
        // with validating change listeners.
        destDataSet = new StorageDataSet();
        Column destPua_job_docNum_Column = new Column();
        destPua_job_docNum_Column.setModel("JOB_DOC.JOB_DOC_NUM");
        destPua_job_docNum_Column.setEditable(false);
        Column destPuc_type_Column = new Column();
        destPuc_type_Column.setVisible(0);
        destPuc_type_Column.setModel("PUC.PUC_TYPE");
        Column destPuc_typeDesc_Column = new Column();
        // The PUC type description column is resolved from pucTypeDataSet by PUC_TYPE and given
        // the active caption header color.
        destPuc_typeDesc_Column.setPickList(new PickListDescriptor(pucTypeDataSet,
                new String[] { "PUC_TYPE" }, new String[] { "DESCRIPTION" },
                new String[] { "PUC_TYPE" }, "DESCRIPTION", true));
        destPuc_typeDesc_Column.setModel("PUC_TYPE.PUC_TYPE_DESC");
        destPuc_typeDesc_Column.setHeaderForeground(SystemColor.activeCaption);
        Column destVender_Id_Column = new Column();destVender_Id_Column.setVisible(0);
        destVender_Id_Column.setModel("PSC.VENDER_ID");
        Column destVender_code_Column = new Column();destVender_code_Column.setVisible(0);
        destVender_code_Column.setModel("VENDER.VENDER_CODE");
        Column destVender_num_Column = new Column();
        destVender_num_Column.setModel("VENDER.VENDER_NUM");
        // Vender number editing: the custom editor opens the selection dialog and the change
        // listener validates and fills ID, code and name.
        destVender_num_Column
        .addColumnCustomEditListener(new DestAllocDataSetVenderNumColumnCustomEditListener());

        destVender_num_Column.addColumnChangeListener(new DestAllocDataSetVenderNumColumnChangeListener());
        destVender_num_Column.setCustomEditable(true);
        Column destVender_name_Column = new Column();
        destVender_name_Column.setModel("VENDER.VENDER_NAME");
        destVender_name_Column.setEditable(false);
        Column destEndUnit_Id_Column = new Column();destEndUnit_Id_Column.setVisible(0);
        destEndUnit_Id_Column.setModel("PSX.END_UNIT_ID");
        Column destEndUnit_num_Column = new Column();
        destEndUnit_num_Column.setCustomEditable(true);
        destEndUnit_num_Column
        .addColumnCustomEditListener(new DestAllocDataSetEndUnitCodeColumnCustomEditListener());
        destEndUnit_num_Column.addColumnChangeListener(new DestAllocDataSetEndUnitCodeColumnChangeListener());
        destEndUnit_num_Column.setModel("END_UNIT.END_UNIT_CODE");
        Column destEnd_unit_name_Column = new Column();
        destEnd_unit_name_Column.setEditable(false);
        destEnd_unit_name_Column.setModel("END_UNIT.END_UNIT_NAME");
        Column destWHId_Column = new Column();
        destWHId_Column.setVisible(0);
        destWHId_Column.setModel("PSX.END_WAREH_ID");
        Column destWHCode_Column = new Column();
        destWHCode_Column.setCustomEditable(true);
        destWHCode_Column
        .addColumnCustomEditListener(new DestAllocDataSetEndWarehCodeColumnCustomEditListener());

        destWHCode_Column.addColumnChangeListener(new DestAllocDataSetEndWarehCodeColumnChangeListener());
        destWHCode_Column.setModel("END_WAREH.END_WAREH_CODE");
        Column destWHName_Column = new Column();
        destWHName_Column.setEditable(false);
        destWHName_Column.setModel("END_WAREH.END_WAREH_NAME");
        destDataSet
                .setColumns(new Column[] { destPua_job_docNum_Column,destPuc_type_Column,destPuc_typeDesc_Column
                    ,destVender_Id_Column,destVender_code_Column,destVender_num_Column,destVender_name_Column,destEndUnit_Id_Column
                    ,destEndUnit_num_Column,destEnd_unit_name_Column
                    ,destWHId_Column,destWHCode_Column,destWHName_Column});
        destDataSet.open();
        // The edit listener validates the PUC type on every post and reruns grouping and
        // allocation when destinations are added or deleted.
        destDataSet.addEditListener(new DestAllocDataSetEditListener());

        // Result columns combine the line keys with the destination's PUC type, vender and end
        // unit, plus price, quantity, value, tax and delivery and receipt figures.
        allocDataSet2 = new StorageDataSet();
        Column resultUnitId_Column = new Column();
        resultUnitId_Column.setVisible(0);
        resultUnitId_Column.setModel("PUA.UNIT_ID");
        Column result_pua_Num_Column = new Column();
        result_pua_Num_Column.setModel("PUA.PUA_NUM");
        Column result_jobdoc_Num_Column = new Column();
        result_jobdoc_Num_Column.setModel("JOB_DOC.JOB_DOC_NUM");
		
        Column result_puc_type_Column = new Column();
        result_puc_type_Column.setVisible(0);
        result_puc_type_Column.setModel("PUC.PUC_TYPE");
        Column result_puc_typeDesc_Column = new Column();
        result_puc_typeDesc_Column.setPickList(new PickListDescriptor(pucTypeDataSet,
                new String[] { "PUC_TYPE" }, new String[] { "DESCRIPTION" },
                new String[] { "PUC_TYPE" }, "DESCRIPTION", true));
        result_puc_typeDesc_Column.setModel("PUC_TYPE.PUC_TYPE_DESC");
		
        Column result_vender_Id_Column = new Column();result_vender_Id_Column.setVisible(0);
        result_vender_Id_Column.setModel("PSC.VENDER_ID");
        Column result_vender_code_Column = new Column();result_vender_code_Column.setVisible(0);
        result_vender_code_Column.setModel("VENDER.VENDER_CODE");
        Column result_vender_num_Column = new Column();
        result_vender_num_Column.setModel("VENDER.VENDER_NUM");
        Column result_vender_name_Column = new Column();
        result_vender_name_Column.setModel("VENDER.VENDER_NAME");

        Column dest_unit_Id_Column = new Column();dest_unit_Id_Column.setVisible(0);
        dest_unit_Id_Column.setModel("PSC.END_UNIT_ID");
        Column dest_unit_num_Column = new Column();
        dest_unit_num_Column.setModel("END_UNIT.END_UNIT_CODE");
        Column dest_unit_name_Column = new Column();
        dest_unit_name_Column.setModel("END_UNIT.END_UNIT_NAME");
        Column result_Prod_Id_Column = new Column();
        result_Prod_Id_Column.setVisible(0);
        result_Prod_Id_Column.setModel("PSC_DTL.PROD_ID");
        Column result_Prod_Code_Column = new Column();
        result_Prod_Code_Column.setModel("PRODUCT.PROD_CODE");
		
        Column result_mainProdClsId_Column = new Column();result_mainProdClsId_Column.setVisible(0);
        result_mainProdClsId_Column.setModel("PROD_CLS.PROD_CLS_ID");
        Column result_mainProdClsCode_Column = new Column();result_mainProdClsCode_Column.setVisible(0);
        result_mainProdClsCode_Column.setModel("PROD_CLS.PROD_CLS_CODE");
        Column result_mainProdClsName_Column = new Column();
        result_mainProdClsName_Column.setModel("PROD_CLS.PROD_NAME");
        Column result_vender_spec_gpd_Column = new Column();
        result_vender_spec_gpd_Column.setVisible(0);
        result_vender_spec_gpd_Column.setModel("PROD_CLS.SPEC_GRP_ID");
        Column result_vender_pdQtyDeciaml_Column = new Column();
        result_vender_pdQtyDeciaml_Column.setModel("PROD_CLS.QTY_DIGIT");
        result_vender_pdQtyDeciaml_Column.setVisible(0);
        Column result_color_Id_Column = new Column();
        result_color_Id_Column.setVisible(0);
        result_color_Id_Column.setModel("PRODUCT.COLOR_ID");
        Column result_Color_Code_Column = new Column();
        result_Color_Code_Column.setVisible(0);
        result_Color_Code_Column.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        result_Color_Code_Column.setModel("COLOR.COLOR_CODE");
        Column result_colorName_Column = new Column();
        result_colorName_Column.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        result_colorName_Column.setModel("COLOR.COLOR_NAME");
        Column result_resultSpec_id_Column = new Column();
        result_resultSpec_id_Column.setScale(0);
        result_resultSpec_id_Column.setVisible(0);
        result_resultSpec_id_Column.setModel("PRODUCT.SPEC_ID");
        Column result_Spec_Code_Column = new Column();
        result_Spec_Code_Column.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
                result_Spec_Code_Column.setVisible(0);
                result_Spec_Code_Column.setModel("SPEC.SPEC_CODE");
        Column result_Spec_Num_Column = new Column();
        result_Spec_Num_Column.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        result_Spec_Num_Column.setWidth(6);
        result_Spec_Num_Column.setVisible(0);
        result_Spec_Num_Column.setModel("SPEC.SPEC_NUM");
        Column result_Spec_Name_Column = new Column();
        result_Spec_Name_Column.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        result_Spec_Name_Column.setModel("SPEC.SPEC_NAME");
        Column result_Edition_Column = new Column();
        result_Edition_Column.setModel("PRODUCT.EDITION");
        result_Edition_Column.setVisible(0);
        Column result_EditionName_Column = new Column();
        result_EditionName_Column.setModel("SYS_CODE_DESC.EDITION_DESC");
        result_EditionName_Column.setPickList(new PickListDescriptor(
                editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));
        Column result_line_num_Column = new Column();
        result_line_num_Column.setVisible(0);
        result_line_num_Column.setModel("PSC_DTL.LINE_NUM");
        Column result_row_num_Column = new Column();
        result_row_num_Column.setModel("PSC_DTL.ROW_NUM");
        result_row_num_Column.setVisible(0);
        Column result_reqd_date_Column = new Column();
        result_reqd_date_Column.setModel("PSC_DTL.REQD_DATE");
        Column result_rtna_rate_Column = new Column();
        result_rtna_rate_Column.setVisible(0);
        result_rtna_rate_Column.setModel("PSC_DTL.RTNA_RATE");
        Column result_unit_price_Column = new Column();
        result_unit_price_Column.setModel("PSC_DTL.UNIT_PRICE");
        Column result_disc_rate_Column = new Column();
        result_disc_rate_Column.setModel("PSC_DTL.DISC_RATE");
        Column result_fnl_price_Column = new Column();
        result_fnl_price_Column.setModel("PSC_DTL.FNL_PRICE");
        Column result_tax_rate_Column = new Column();
        result_tax_rate_Column.setModel("PSC_DTL.TAX_RATE");
        Column result_mk_unit_column = new Column();
        result_mk_unit_column.setModel("PSC_DTL.MK_UNIT_PRICE");
        Column result_qty_Column = new Column();
        result_qty_Column.setModel("PSC_DTL.QTY");
        Column result_val_Column = new Column();
        result_val_Column.setModel("PSC_DTL.VAL");
        Column result_tax_Column = new Column();
        result_tax_Column.setModel("PSC_DTL.TAX");
        Column result_mkv_Column = new Column();
        result_mkv_Column.setModel("PSC_DTL.MKV");
		
        Column result_deliv_qty_Column = new Column();
        result_deliv_qty_Column.setModel("PSC_DTL.DELIV_QTY");
        Column result_deliv_val_Column = new Column();
        result_deliv_val_Column.setModel("PSC_DTL.DELIV_VAL");
        Column result_deliv_mkv_Column = new Column();
        result_deliv_mkv_Column.setModel("PSC_DTL.DELIV_MKV");
        Column result_deliv_tax_Column = new Column();
        result_deliv_tax_Column.setModel("PSC_DTL.DELIV_TAX");
		
        Column result_rcv_qty_Column = new Column();
        result_rcv_qty_Column.setModel("PSC_DTL.RCV_QTY");
        Column result_rcv_val_Column = new Column();
        result_rcv_val_Column.setModel("PSC_DTL.RCV_VAL");
        Column result_rcv_mkv_Column = new Column();
        result_rcv_mkv_Column.setModel("PSC_DTL.RCV_MKV");
        Column result_rcv_tax_Column = new Column();
        result_rcv_tax_Column.setModel("PSC_DTL.RCV_TAX");
        Column result_psc_dtl_remarks_Column = new Column();
        result_psc_dtl_remarks_Column.setModel("PSC_DTL.REMARKS");
        // Summary columns VAL_SUM, QTY_SUM, TAX_SUM and MKV_SUM each carry a sum aggregate over
        // VAL, QTY, TAX and MKV of the result rows.
        Column result_valSum_Column = new Column();
        result_valSum_Column.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        result_valSum_Column.setCalcType(2);
        result_valSum_Column.setModel("PSC_DTL.VAL");
        result_valSum_Column.setColumnName("VAL_SUM");
        Column result_qtySum_Column = new Column();
        result_qtySum_Column.setModel("PSC_DTL.QTY");
        result_qtySum_Column.setColumnName("QTY_SUM");
        result_qtySum_Column.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        result_qtySum_Column.setCalcType(2);
        Column result_taxSum_Column = new Column();
        result_taxSum_Column.setModel("PSC_DTL.TAX");
        result_taxSum_Column.setColumnName("TAX_SUM");
        result_taxSum_Column.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
        result_taxSum_Column.setCalcType(2);
        Column result_mkvSum_Column = new Column();
        result_mkvSum_Column.setModel("PSC_DTL.MKV");
        result_mkvSum_Column.setColumnName("MKV_SUM");
        result_mkvSum_Column.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
        result_mkvSum_Column.setCalcType(2);
        Column result_mfrId_Column = new Column();
        result_mfrId_Column.setModel("PROD_CLS.MFR_ID");
        result_mfrId_Column.setVisible(0);
        Column result_mfrNum_Column = new Column();
        result_mfrNum_Column.setModel("MFR.MFR_CODE");
        Column result_mfrName_Column = new Column();
        result_mfrName_Column.setModel("MFR.MFR_NAME");
        allocDataSet2.setColumns(new Column[] { resultUnitId_Column,
                result_pua_Num_Column, result_jobdoc_Num_Column,
                result_puc_type_Column,result_puc_typeDesc_Column,
                result_vender_Id_Column,result_vender_code_Column,result_vender_num_Column
                ,result_vender_name_Column,dest_unit_Id_Column,dest_unit_num_Column,dest_unit_name_Column,
                result_mfrId_Column,result_mfrNum_Column,result_mfrName_Column,
                result_Prod_Id_Column, result_Prod_Code_Column,result_mainProdClsId_Column,result_mainProdClsCode_Column
                ,result_mainProdClsName_Column,
                result_vender_spec_gpd_Column,result_vender_pdQtyDeciaml_Column,result_color_Id_Column
                ,result_Color_Code_Column,result_colorName_Column
                ,result_resultSpec_id_Column,result_Spec_Code_Column,result_Spec_Num_Column,result_Spec_Name_Column
                ,result_Edition_Column,result_EditionName_Column
                ,result_line_num_Column,result_row_num_Column,result_reqd_date_Column,
                result_rtna_rate_Column,result_unit_price_Column,result_disc_rate_Column,
                result_fnl_price_Column,result_tax_rate_Column,result_mk_unit_column,
                result_qty_Column,result_val_Column,result_tax_Column,result_mkv_Column,
				
                result_deliv_qty_Column,result_deliv_val_Column,result_deliv_mkv_Column,result_deliv_tax_Column,
                result_rcv_qty_Column,result_rcv_val_Column,
                result_rcv_mkv_Column,result_rcv_tax_Column,result_psc_dtl_remarks_Column,
                result_valSum_Column,result_qtySum_Column,
                result_taxSum_Column,result_mkvSum_Column});
        allocDataSet2.open();
        allocDataSet2.setEnableInsert(false);
        // Results are read-only in the grid and rows come only from allocation code; the edit
        // listener gives a deleted row's quantity back to the totals.
        allocDataSet2.setEditable(false);
        allocDataSet2.addDataChangeListener(new ResultDtlDataSetDataChangeListener());
        allocDataSet2.addEditListener(new ResultDtlDataSetEditListener());
        allocDataSet2.addRowFilterListener(new ResultDtlDataSetRowFilterListener());
        // One TdDataSet is stored under three names, so the filter attached here and the settings
        // applyData applies through allocVendTdDataSet reach the spread result view named
        // destinationQtyView.
        destinationQtyView = allocVendTdDataSet = resultDetailTdDataSet = new TdDataSet();
		
		
        resultDetailTdDataSet.open();
        resultDetailTdDataSet.addRowFilterListener(new ResultDtlTdDataSetRowFilterListener());
		
        // Box result columns, keyed like box lines plus the destination fields; BOX holds the
        // allocated boxes.
        boxLookupDataSet = new StorageDataSet();
        Column resultUnitId_Column2 = new Column();
        resultUnitId_Column2.setVisible(0);
        resultUnitId_Column2.setModel("PUA.UNIT_ID");
        Column resultPua_Num_Column2 = new Column();
        resultPua_Num_Column2.setModel("PUA.PUA_NUM");
        Column jobDoc_Num_Column2 = new Column();
        jobDoc_Num_Column2.setModel("JOB_DOC.JOB_DOC_NUM");
        Column puc_type_Column2 = new Column();
        puc_type_Column2.setVisible(0);
        puc_type_Column2.setModel("PUC.PUC_TYPE");
        Column puc_typeDesc_Column2 = new Column();
        puc_typeDesc_Column2.setPickList(new PickListDescriptor(pucTypeDataSet,
                new String[] { "PUC_TYPE" }, new String[] { "DESCRIPTION" },
                new String[] { "PUC_TYPE" }, "DESCRIPTION", true));
        puc_typeDesc_Column2.setModel("PUC_TYPE.PUC_TYPE_DESC");
        Column dest_vender_id_id_Column2 = new Column();
        dest_vender_id_id_Column2.setVisible(0);
        dest_vender_id_id_Column2.setModel("PSC.VENDER_ID");
        Column dest_vender_code_Column2 = new Column();
        dest_vender_code_Column2.setVisible(0);
        dest_vender_code_Column2.setModel("VENDER.VENDER_CODE");
        Column dest_vender_num_Column2 = new Column();
        dest_vender_num_Column2.setModel("VENDER.VENDER_NUM");
        Column dest_vender_name_Column2 = new Column();
        dest_vender_name_Column2.setModel("VENDER.VENDER_NAME");

        Column dest_unit_id_id_ID_Column2 = new Column();
        dest_unit_id_id_ID_Column2.setVisible(0);
        dest_unit_id_id_ID_Column2.setModel("PSC.END_UNIT_ID");
        Column dest_unit_id_code_Column2 = new Column();
        dest_unit_id_code_Column2.setModel("END_UNIT.END_UNIT_CODE");
        Column dest_unit_id_name_Column2 = new Column();
        dest_unit_id_name_Column2.setModel("END_UNIT.END_UNIT_NAME");
        Column pd_id_Column2 = new Column();
        pd_id_Column2.setVisible(0);
        pd_id_Column2.setModel("PSC_DTL.PROD_ID");
        Column pd_code_Column2 = new Column();
        pd_code_Column2.setModel("PRODUCT.PROD_CODE");
        Column mainProdClsId_Column2 = new Column();
        mainProdClsId_Column2.setVisible(0);
        mainProdClsId_Column2.setModel("PSC_BXI.PROD_CLS_ID");
        Column mainProdClsCode_Column2 = new Column();
        mainProdClsCode_Column2.setModel("PROD_CLS.PROD_CLS_CODE");
        Column mainProdClsName_Column2 = new Column();
        mainProdClsName_Column2.setModel("PROD_CLS.PROD_NAME");
        Column vender_spec_gpd_Column2 = new Column();
        vender_spec_gpd_Column2.setVisible(0);
        vender_spec_gpd_Column2.setModel("PROD_CLS.SPEC_GRP_ID");
        Column vender_pdQtyDeciaml_Column2 = new Column();
        vender_pdQtyDeciaml_Column2.setVisible(0);
        vender_pdQtyDeciaml_Column2.setModel("PROD_CLS.QTY_DIGIT");
        Column color_id_Column2 = new Column();
        color_id_Column2.setModel("PSC_BXI.COLOR_ID");
		
        color_id_Column2.setVisible(0);
        Column colorCode_Column2 = new Column();
        colorCode_Column2.setVisible(0);
        colorCode_Column2.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        colorCode_Column2.setModel("COLOR.COLOR_CODE");
        Column colorName_Column2 = new Column();
        colorName_Column2.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        colorName_Column2.setModel("COLOR.COLOR_NAME");
        Column edition_Column2 = new Column();
        edition_Column2.setModel("PROD_CLS.EDITION");
        edition_Column2.setVisible(0);
        Column editionName_Column2 = new Column();
        editionName_Column2.setModel("SYS_CODE_DESC.EDITION_DESC");
        editionName_Column2.setPickList(new PickListDescriptor(
                editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));
        Column egn_str_column2= new Column();
        egn_str_column2.setVisible(0);
        egn_str_column2.setModel("PSC_BXI.EGN_STR");
        Column line_num_Column2 = new Column();
        line_num_Column2.setVisible(0);
        line_num_Column2.setModel("PSC_BXI.LINE_NUM");
        Column reqd_date_Column2 = new Column();
        reqd_date_Column2.setModel("PSC_BXI.REQD_DATE");
        Column rtna_rate_Column2 = new Column();
        rtna_rate_Column2.setModel("PSC_DTL.RTNA_RATE");

        Column mk_unit_price_Column2 = new Column();
        mk_unit_price_Column2.setModel("PSC_DTL.MK_UNIT_PRICE");
        Column sat_id_Column2 = new Column();
        sat_id_Column2.setVisible(0);
        sat_id_Column2.setModel("PSC_BXI.SAT_ID");
        Column satNum_Column2 = new Column();
        satNum_Column2.setModel("SAT.SAT_NUM");
        Column unitQty_Column2 = new Column();
        unitQty_Column2.setVisible(0);
        unitQty_Column2.setModel("PSC_BXI.UNIT_QTY");
        Column box_column2 = new Column();
        box_column2.setModel("PSC_BXI.BOX");
        Column spec_id_Column2 = new Column();
        spec_id_Column2.setVisible(0);
        spec_id_Column2.setModel("PRODUCT.SPEC_ID");
        Column spec_Id_Column2 = new Column();
        spec_Id_Column2.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        spec_Id_Column2.setVisible(0);
        spec_Id_Column2.setModel("SPEC.SPEC_CODE");
        Column spec_num_Column2 = new Column();
        spec_num_Column2.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        spec_num_Column2.setVisible(0);
        spec_num_Column2.setModel("SPEC.SPEC_NUM");
        Column spec_name_Column2 = new Column();
        spec_name_Column2.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        spec_name_Column2.setModel("SPEC.SPEC_NAME");
        Column qty_Column2 = new Column();
        qty_Column2.setModel("PSC_DTL.QTY");
        Column val_Column2 = new Column();
        val_Column2.setModel("PSC_DTL.VAL");
        Column unitprice_Column2 = new Column();
        unitprice_Column2.setModel("PSC_DTL.UNIT_PRICE");
        Column disc_rate_Column2 = new Column();
        disc_rate_Column2.setModel("PSC_DTL.DISC_RATE");
        Column fnl_price_Column2 = new Column();
        fnl_price_Column2.setModel("PSC_DTL.FNL_PRICE");
        Column tax_Column2 = new Column();
        tax_Column2.setVisible(0);
        tax_Column2.setModel("PSC_DTL.TAX");
        Column mkv_Column2 = new Column();
        mkv_Column2.setVisible(0);
        mkv_Column2.setModel("PSC_DTL.MKV");
        Column tax_rate_Column2 = new Column();
        tax_rate_Column2.setModel("PSC_DTL.TAX_RATE");

        Column deliv_boxColumn2 = new Column();
        deliv_boxColumn2.setModel("PSC_BXI.DELIV_BOX");
        // built but not added to the result box columns
        Column rcv_boxColumn2 = new Column();
        rcv_boxColumn2.setModel("PSC_BXI.RCV_BOX");
        Column remarks_Column2 = new Column();
        remarks_Column2.setModel("PSC_BXI.REMARKS");
		
        Column mis_mfrId_Column = new Column();
        mis_mfrId_Column.setModel("PROD_CLS.MFR_ID");
        mis_mfrId_Column.setVisible(0);
        Column mis_mfrNum_Column = new Column();
        mis_mfrNum_Column.setModel("MFR.MFR_CODE");
        Column mis_mfrName_Column = new Column();
        mis_mfrName_Column.setModel("MFR.MFR_NAME");
        boxLookupDataSet.setColumns(new Column[] { resultUnitId_Column2, resultPua_Num_Column2,
                jobDoc_Num_Column2, puc_type_Column2,puc_typeDesc_Column2,
                dest_vender_id_id_Column2,dest_vender_code_Column2,dest_vender_num_Column2,
                dest_vender_name_Column2,dest_unit_id_id_ID_Column2,dest_unit_id_code_Column2,dest_unit_id_name_Column2,mis_mfrId_Column,mis_mfrNum_Column,mis_mfrName_Column,pd_id_Column2,pd_code_Column2,
                mainProdClsId_Column2,mainProdClsCode_Column2,
                mainProdClsName_Column2,vender_spec_gpd_Column2,vender_pdQtyDeciaml_Column2,
                color_id_Column2,colorCode_Column2,colorName_Column2,edition_Column2,editionName_Column2,
                egn_str_column2, line_num_Column2,reqd_date_Column2,rtna_rate_Column2,
                sat_id_Column2, satNum_Column2,unitQty_Column2,
                unitprice_Column2,disc_rate_Column2,fnl_price_Column2,tax_rate_Column2,
                mk_unit_price_Column2,box_column2,spec_id_Column2,spec_Id_Column2,
                spec_num_Column2,spec_name_Column2,qty_Column2,val_Column2,
                deliv_boxColumn2,tax_Column2,mkv_Column2,remarks_Column2});
        // Box results are read-only in the grid; the edit listener returns a deleted row's boxes
        // to the total in recordSets[1].
        boxLookupDataSet.setEnableInsert(false);
        boxLookupDataSet.setEditable(false);
        boxLookupDataSet
                .addEditListener(new ResultBxiDataSetEditListener());
        boxLookupDataSet.open();
        // Pivot view over the box results; allocation code inserts and locates through it, and
        // GenerateAction sends it in batch mode.
        allocTdDataSet = new TdDataSet();
        allocTdDataSet.addDataChangeListener(new ResultBxiTdDataSetDataChangeListener());
        allocTdDataSet.addRowFilterListener(new ResultBxiTdDataSetRowFilterListener());
        allocTdDataSet.setDataSet(boxLookupDataSet);
        allocTdDataSet.open();

        String title = DataModel.getDefault().getCaption(
                "PURCHASE_APPLICATION_ALLOCATING");

        this.setTitle(title);
        this.setResizable(true);
        this.setIconifiable(true);
        this.setMaximizable(true);
        this.setClosable(true);
        // Closing is left to internalFrameClosing, which asks before discarding unsent results.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addInternalFrameListener(new ThisInternalFrameListener());

        this.mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
                "TOOL_BAR"));
        getContentPane().add(mainToolBar, BorderLayout.NORTH);

        this.closeButton = new JButton();
        this.closeButton.setAction(closeAction);
        // Toolbar buttons take text, icon and tooltip from their actions; the text is then cleared
        // so only the icon shows.
        this.closeButton.setText("");
        this.mainToolBar.add(this.closeButton);

        mainToolBar.addSeparator();
        this.allocateButton = new JButton();
        this.allocateButton.setAction(generateAction);
        this.allocateButton.setText("");
        mainToolBar.add(allocateButton);

        mainToolBar.addSeparator();
        this.infoLabel = new JLabel();
        // The progress combo is filled by applyData, and its selected code is sent to the server
        // as PROGRESS.
        this.infoLabel.setText(DataModel.getDefault().getLabel("GRN.PROGRESS"));
        this.mainToolBar.add(infoLabel);
        progressCombo = new JComboBox();
        mainToolBar.add(progressCombo);
        mainToolBar.addSeparator();
        topPanel = new JPanel();
        GridBagLayout gridBagLayout11 = new GridBagLayout();
        int[] colunumWidth = { 5, 0, 0, 0 };
        gridBagLayout11.columnWidths = colunumWidth;
        topPanel.setLayout(gridBagLayout11);
        mainToolBar.add(topPanel);

        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        topPanel.add(centerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // Splitting by manufacturer gates the manufacturer-as-vender option, which stays disabled
        // until this box is checked.
        splitByMfrCheck = new JCheckBox();
        splitByMfrCheck.addItemListener(new SplittedByMfrCheckItemListener());
		
        splitByMfrCheck.setText(resources.getString("SPLITTED_BY_MFR"));
        mainToolBar.add(splitByMfrCheck);
		
        mfrAsVenderCheck = new JCheckBox();
        mfrAsVenderCheck.addItemListener(new MfrAsVenderCheckItemListener());
        mfrAsVenderCheck.setText(resources.getString("MFR_AS_VENDER"));
        mfrAsVenderCheck.setEnabled(false);
        mainToolBar.add(mfrAsVenderCheck);
		
        autoCloseCheckBox=new JCheckBox();
        // The caption is built from the close-object sentence with the PUA caption; the box state
        // is sent to the server as CLOSE_PSX.
        autoCloseCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("CLOSE_OBJECT"), DataModel.getDefault().getCaption("PUA")));
        mainToolBar.add(autoCloseCheckBox);
		
        mainSplitPane = new JSplitPane();
        mainSplitPane.setOneTouchExpandable(true);
        mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        getContentPane().add(mainSplitPane, BorderLayout.CENTER);

        upperSplitPane = new JSplitPane();
        upperSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        upperSplitPane.setOneTouchExpandable(true);
        mainSplitPane.setTopComponent(upperSplitPane);

        destinationPanel2 = new JPanel();
        destinationPanel2.setLayout(new BorderLayout());
        destinationPanel2.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("PUA"),DataModel.getDefault().getCaption("INFO")), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        upperSplitPane.setLeftComponent(destinationPanel2);
        destinationScrollPane = new TableScrollPane();
        destinationPanel2.add(destinationScrollPane, BorderLayout.CENTER);
        allocTable = new JdbTable();
        allocTable.setName("puaTable");
        allocTable.setDataSet(allocDetailDataSet);
        destinationScrollPane.setViewportView(allocTable);
        // Preferred sizes are given in table row heights, e.g. 25 by 5 rows for the header table,
        // so they scale with the font.
        destinationScrollPane.setPreferredSize(new Dimension(allocTable
                .getRowHeight() * 25, allocTable.getRowHeight() * 5));
        tabbedPane = new JTabbedPane();
        mainSplitPane.setBottomComponent(tabbedPane);
        allocatingPanel = new JPanel();
        allocatingPanel.setLayout(new GridBagLayout());
        tabbedPane.addTab(resources.getString("PERSPECTIVE_ALLOCATING"), null,
                allocatingPanel, null);
        allocToolBar = new JToolBar(DataModel.getDefault().getCaption(
                "TOOL_BAR"));
        allocatingPanel.add(allocToolBar, new GridBagConstraints(0, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        actionButton2 = new JButton();
        allocToolBar.add(this.actionButton2);

        this.actionButton2.setAction(allocateAction);
        this.actionButton2.setText("");

        allocateAllButton = new JButton();
        allocToolBar.add(this.allocateAllButton);

        this.allocateAllButton.setAction(allocateAllAction);
        this.allocateAllButton.setText("");
        allocToolBar.addSeparator();
        autoCheckBox = new JCheckBox();
		
        // The spread box in the allocating tab switches the detail table between flat lines and a
        // pivot view.
        autoCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        autoCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        allocToolBar.add(autoCheckBox);
        shieldCheck = new JCheckBox();
        shieldCheck
                .addActionListener(new ProcessingShieldCheckActionListener());
        shieldCheck.setText(DataModel.getDefault().getCaption("SHIELD"));
        allocToolBar.add(shieldCheck);
        allocToolBar.addSeparator();
        groupLabel = new JLabel();

        groupLabel.setText(DataModel.getDefault().getLabel("MANUAL_GROUP"));
        allocToolBar.add(groupLabel);
        puaCheck = new JCheckBox();
        // Grouping by document and by destination starts checked; grouping by product starts
        // unchecked.
        puaCheck.setSelected(true);
        puaCheck.addItemListener(new GroupCheckItemListener());
		
        puaCheck.setText(DataModel.getDefault().getCaption("PUA"));
        allocToolBar.add(puaCheck);
		
        // allocateNewCheckBox and destCheck are the same box, which groups lines by destination
        // JOB_DOC_NUM.
        allocateNewCheckBox = destCheck = new JCheckBox();
        destCheck.setSelected(true);
        destCheck.addItemListener(new GroupCheckItemListener());
        destCheck.setText(DataModel.getDefault().getCaption("DESTINATION"));
        allocToolBar.add(destCheck);
		
        // prodCheckBox and productCheck are the same box, which groups lines by product.
        prodCheckBox = productCheck = new JCheckBox();
        productCheck.addItemListener(new GroupCheckItemListener());
        productCheck.setText(DataModel.getDefault().getCaption("PRODUCT"));
        allocToolBar.add(productCheck);
        allocSplitPane = new JSplitPane();
        allocSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        allocSplitPane.setOneTouchExpandable(true);
        allocatingPanel.add(allocSplitPane, new GridBagConstraints(0, 1, 1, 1,
                0.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        bottomPanel = new JPanel();
        bottomPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("MANUAL_GROUP"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        bottomPanel.setLayout(new BorderLayout());
        allocSplitPane.setLeftComponent(bottomPanel);
        // allocScrollPane and groupTableScroll are the same pane; refreshSelection hides it when
        // there is at most one group row.
        allocScrollPane = groupTableScroll = new TableScrollPane();
        bottomPanel.add(groupTableScroll);
        groupTable = new JdbTable();
        groupTable.setDataSet(allocationData);
        groupTableScroll.setViewportView(groupTable);
        groupTableScroll.setPreferredSize(new Dimension(
                groupTable.getRowHeight() * 15, groupTable.getRowHeight() * 12));
        detailPanel2 = new JPanel();
        detailPanel2.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("ALLOCATE"),
                DataModel.getDefault().getCaption("DETAIL")), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        detailPanel2.setLayout(new BorderLayout());
        allocSplitPane.setRightComponent(detailPanel2);
        detailTableScroll = new TableScrollPane();
        detailPanel2.add(detailTableScroll);
        detailTable = new JdbTable();
        detailTable.setDataSet(allocDataSet);
        detailTableScroll.setViewportView(detailTable);
        detailTableScroll.setPreferredSize(new Dimension(
                detailTable.getRowHeight() * 20, detailTable.getRowHeight() * 12));
        filterPanel = new DataSetFilterPanel();
        filterPanel.setName("processingShieldPanel");
        allocatingPanel.add(filterPanel, new GridBagConstraints(0, 3, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("SHIELD_CONDITIONS"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        // The filter panel stays hidden until the shield box is checked, though the row filters
        // consult it either way.
        filterPanel.setVisible(false);

        destinationPanel = new JPanel();
        destinationPanel.setLayout(new BorderLayout());
        destinationPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
                DataModel.getDefault().getCaption("DESTINATION")), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        upperSplitPane.setRightComponent(destinationPanel);
        destToolBar = new JToolBar();
        destinationPanel.add(destToolBar, BorderLayout.NORTH);
        destNewButton = new JButton();
        destToolBar.add(this.destNewButton);

        this.destNewButton.setAction(destinationNewAction);
        this.destNewButton.setText("");

        destDeleteButton = new JButton();
        destToolBar.add(this.destDeleteButton);

        this.destDeleteButton.setAction(destinationDeleteAction);
        this.destDeleteButton.setText("");

        actionButton = new JButton();
        destToolBar.add(this.actionButton);
        this.actionButton.setAction(destinationClearAction);
        this.actionButton.setText("");
        destToolBar.addSeparator();
        destTypeLabel = new JLabel();
        destTypeLabel.setText(DataModel.getDefault().getLabel("PUC.PUC_TYPE"));
        destToolBar.add(destTypeLabel);
        destTypeCombo = new JComboBox();
        destToolBar.add(destTypeCombo);

        destTablePanel = new JPanel();
        destTablePanel.setLayout(new BorderLayout());
        destinationPanel.add(destTablePanel);
        destTableScroll = new TableScrollPane();
        destTablePanel.add(destTableScroll);
        // venderTable and destTable are the same grid, showing destDataSet.
        venderTable = destTable = new JdbTable();
        destTable.setDataSet(destDataSet);
        destTableScroll.setViewportView(destTable);
        destTableScroll.setPreferredSize(new Dimension(destTable.getRowHeight()
                * 20, destTable.getRowHeight() * 5));
        resultPanel = new JPanel();
        tabbedPane.addTab(resources.getString("PERSPECTIVE_RESULT"), null,
                resultPanel, null);
        resultPanel.setLayout(new GridBagLayout());

        actionToolBar = new JToolBar(DataModel.getDefault().getCaption(
                "DESTINATION"));

        resultPanel.add(actionToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        resultDeleteButton = new JButton();
        actionToolBar.add(this.resultDeleteButton);
        this.resultDeleteButton.setAction(resultDeleteAction);
        this.resultDeleteButton.setText("");
        resultClearButton = new JButton();
        actionToolBar.add(this.resultClearButton);
        this.resultClearButton.setAction(resultClearAction);
        this.resultClearButton.setText("");
        actionToolBar.addSeparator();
        // autoFillCheckBox and resultSpreadCheck are the same box, which switches the result table
        // to the pivot view.
        autoFillCheckBox = resultSpreadCheck = new JCheckBox();
        resultSpreadCheck
                .addActionListener(new ResultSpreadedCheckActionListener());
        resultSpreadCheck.setText(DataModel.getDefault()
                .getCaption("SPREAD_OUT"));
        actionToolBar.add(resultSpreadCheck);
        // allocCheckBox and resultShieldCheck are the same box; allocation code clicks it off
        // before changing results, which hides the result filter panel.
        allocCheckBox = resultShieldCheck = new JCheckBox();
        resultShieldCheck
                .addActionListener(new ResultShieldCheckActionListener());
        resultShieldCheck.setText(DataModel.getDefault().getCaption("SHIELD"));
        actionToolBar.add(resultShieldCheck);
        resultTablePanel = new JPanel();
        resultTablePanel.setBackground(Color.LIGHT_GRAY);
        resultTablePanel.setLayout(new BorderLayout());
        resultPanel.add(resultTablePanel, new GridBagConstraints(0, 1, 1, 1,
                0.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        resultTableScroll = new TableScrollPane();
        resultTablePanel.add(resultTableScroll, BorderLayout.CENTER);
        resultTable = new JdbTable();
        resultTable.setDataSet(allocDataSet2);
        resultTableScroll.setViewportView(resultTable);
        resultTableScroll.setPreferredSize(new Dimension(
                resultTable.getRowHeight() * 25, resultTable.getRowHeight() * 12));

        resultFilterPanel = new DataSetFilterPanel();
        resultFilterPanel.setName("resultShieldPanel");
        resultPanel.add(resultFilterPanel, new GridBagConstraints(0, 3, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        resultFilterPanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("SHIELD_CONDITIONS"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        resultFilterPanel.setVisible(false);
        detailPanel = new JPanel();

        resultPanel.add(detailPanel, new GridBagConstraints(0, 4, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        detailPanel.setLayout(new BorderLayout());
        contentPanel = new JPanel();

        detailPanel.add(contentPanel);
        rowCountPanel = new JPanel();

        detailPanel.add(rowCountPanel, BorderLayout.EAST);
        GridBagLayout gridBagLayout22 = new GridBagLayout();
        int[] rowHeight = { 0, 0, 0 };
        rowHeight[0] = 5;
        rowHeight[2] = 5;
        gridBagLayout22.rowHeights = rowHeight;
        int[] columnWidth = { 0, 0, 0, 0 };
        columnWidth[0] = 5;
        columnWidth[3] = 5;
        gridBagLayout22.columnWidths = columnWidth;
        rowCountPanel.setLayout(gridBagLayout22);
        rowCountLabel = new JLabel();

        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        rowCountPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        countLabel = new JLabel();
        // The row count starts at zero and updateActionStates sets it from the row count of the
        // data set the result table shows.
        countLabel.setText("0");
        rowCountPanel.add(countLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        bottomPanel2 = new JPanel();
        bottomPanel2.setLayout(new BorderLayout());
        // Bottom panel used by the background worker for its progress display.
        getContentPane().add(bottomPanel2, BorderLayout.SOUTH);
    }
    /**
     * Set while the quantity allocation rows are being rebuilt
     */
    private boolean allocating = false;

    private boolean changed = false;

    private class GenerateAction extends AbstractAction {
        public GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/generate.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
        }

        /**
         * Runs the generate call in the background: the options are gathered into params, the
         * result rows (box results in batch mode, quantity results otherwise) and the destination
         * rows are saved to record sets, and generatePua is called with unitId and docNumbers; a
         * false return throws the server message, and on success the hook clears results and
         * destinations and reports completion.
         */
        public void actionPerformed(ActionEvent event) {
            class Worker implements WireWorker.Worker {
                public Object work() throws Throwable {
                    VariantHolder message = new VariantHolder();
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // The selected progress item is cast to CodeValue, so the combo must hold a
                    // selection, which applyData sets up from the loaded progress codes.
                    params.put("PROGRESS", ((CodeValue) progressCombo.getSelectedItem()).code.toString());
                    params.put("CLOSED", autoCloseParam);
                    params.put("CLOSE_PSX", Boolean.valueOf(autoCloseCheckBox.isSelected()));
                    params.put("SPLITTED_BY_MFR", splitByMfrCheck.isSelected());
                    params.put("MFR_AS_VENDER", mfrAsVenderCheck.isSelected());
                    RecordSet allocatedRecordSet = new RecordSet();
                    // Choosing the data set by batchAllocating sends exactly the results the frame
                    // built: box results in batch mode, quantity results otherwise.
                    DataSetHelper.saveToRecordSet(
                            batchAllocating ? allocTdDataSet : allocDataSet2,
                            allocatedRecordSet, true, null);
                    RecordSet costRecordSet = new RecordSet();
                    DataSetHelper.saveToRecordSet(destDataSet,
                            costRecordSet, true, null);
                    // The stub talks to the server through the default consumer session.
                    PurchaseApplicationResolveUnit unit = (new RMIProxy(Consumer
                            .getDefaultConsumer().getSession()))
                            .newStub(PurchaseApplicationResolveUnit.class);
                    if (unit.generatePua(unitId, docNumbers, params,
                            costRecordSet, allocatedRecordSet, message)) {
                        return null;
                    } else {
                        throw new RemoteException((String) message.value);
                    }
                }
            }

            wireWorker.setWorker(new Worker());

            class Hook implements WireWorker.Hook {
                public void hook(Object result) {
                    // Callbacks are cleared first so later starts of the shared worker do not run
                    // this hook again.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    try {
                        // Numbering of new destinations restarts at "1" once the previous split
                        // has been sent.
                        countText = BigDecimal.ONE.toString();
                        // actionButton holds the destination clear action, so this click deletes
                        // all result rows and all destination rows.
                        actionButton.doClick();
                    } finally {
                        // The done message is shown in finally, so it appears even if clearing
                        // throws.
                        JOptionPane.showMessageDialog(PurchaseApplicationAllocatingFrame.this,
                                DataModel.getDefault().getSentence("MSG_DONE"),
                                getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }

            wireWorker.setHook(new Hook());
            wireWorker.start();
        }
    }

    private class ResultDeleteAction extends AbstractAction {
        public ResultDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        /**
         * Deletes the selected result rows; internal row IDs are collected first because each
         * delete shifts the visible positions, and allocating is set while deleting so the result
         * edit listener's locate can reach lines hidden by grouping.
         */
        public void actionPerformed(ActionEvent event) {
            boolean destroy = false;
            if (!initialized) {
                enableEditing();
                destroy = true;
            }
            try {
                long[] rows;
                // With more than one row selected each visible position is mapped to its internal
                // row; otherwise only the current row is deleted.
                if (resultTable.getSelectedRowCount() > 1) {
                    int[] selectedRows = resultTable.getSelectedRows();
                    rows = new long[selectedRows.length];
                    for(int i = 0; i < selectedRows.length; i++) {
                        resultTable.getDataSet().goToRow(selectedRows[i]);
                        rows[i] = resultTable.getDataSet().getInternalRow();
                    }
                } else {
                    rows = new long[] {resultTable.getDataSet().getInternalRow()};
                }
                allocating = true;
                allocDataSet.refilter();
                allocDataSet3.refilter();
                for(long row: rows) {
                    resultTable.getDataSet().goToInternalRow(row);
                    resultTable.getDataSet().deleteRow();
                }
                // After the deletes the normal grouping is applied again and the cleared
                // allocations show.
                allocating = false;
                allocDataSet.refilter();
                allocDataSet3.refilter();
            } finally {
                updateActionStates();
                if (destroy) {
                    disableEditing();
                }
            }
        }
    }

    private class ResultClearAction extends AbstractAction {
        public ResultClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        /**
         * Deletes every result row with allocating set, so the line filters pass all rows while
         * the deletes run, then reapplies grouping and refreshes button states.
         */
        public void actionPerformed(ActionEvent event) {
            allocating = true;
            allocDataSet.refilter();
            allocDataSet3.refilter();
            resultTable.getDataSet().deleteAllRows();
            allocating = false;
            allocDataSet.refilter();
            allocDataSet3.refilter();
            updateActionStates();
        }
    }

    private class GroupDataSetNavigationListener implements NavigationListener {
        /**
         * Refilters the detail lines when the group cursor moves: first with allocating set, which
         * shows all lines, and then, when any group box is checked, again with the grouping
         * applied so only the new group's lines remain.
         */
        public void navigated(NavigationEvent e) {
            if (PurchaseApplicationAllocatingFrame.this.suppressEvents) {
                return;
            }
            PurchaseApplicationAllocatingFrame.this.allocating = true;
            PurchaseApplicationAllocatingFrame.this.detailTable.getDataSet().refilter();
            PurchaseApplicationAllocatingFrame.this.allocating = false;

            if (!PurchaseApplicationAllocatingFrame.this.puaCheck.isSelected()
                    && !PurchaseApplicationAllocatingFrame.this.allocateNewCheckBox
                    .isSelected()
                    && !PurchaseApplicationAllocatingFrame.this.prodCheckBox.isSelected()) {
                return;
            }

            PurchaseApplicationAllocatingFrame.this.detailTable.getDataSet().refilter();
            updateActionStates();
        }
    }

    private class GroupCheckItemListener implements ItemListener {
        /**
         * Moves the grouped key columns from the detail grid to the group grid and rebuilds the
         * groups; hidden columns use the same 0 that initComponents uses, so a checked box hides
         * its column in the lines and shows it in allocationData.
         */
        public void itemStateChanged(ItemEvent e) {
            if (PurchaseApplicationAllocatingFrame.this.suppressEvents) {
                return;
            }
            PurchaseApplicationAllocatingFrame.this.allocating = true;

            // The product key shown in the group grid follows the spread state: class code when
            // spread, product code when flat.
            String prodDataIndex = (autoCheckBox.isSelected()) ? "PROD_CLS_CODE" //$NON-NLS-1$
                    : "PROD_CODE"; //$NON-NLS-1$

            // In batch mode the box lines hide PROD_CLS_ID for product grouping instead of a
            // product code.
            if (!PurchaseApplicationAllocatingFrame.this.batchAllocating) {
                allocDataSet.getColumn("PUA_NUM").setVisible(
                        PurchaseApplicationAllocatingFrame.this.puaCheck.isSelected() ? 0 : 1);
                allocDataSet.getColumn(prodDataIndex).setVisible(
                        PurchaseApplicationAllocatingFrame.this.prodCheckBox.isSelected() ? 0 : 1);
                allocDataSet.getColumn("JOB_DOC_NUM").setVisible(
                        PurchaseApplicationAllocatingFrame.this.allocateNewCheckBox.isSelected() ? 0 : 1);
            } else {
                allocBxiDataSet.getColumn("PUA_NUM").setVisible(
                        PurchaseApplicationAllocatingFrame.this.puaCheck.isSelected() ? 0 : 1);
                allocBxiDataSet.getColumn("PROD_CLS_ID").setVisible(
                        PurchaseApplicationAllocatingFrame.this.prodCheckBox.isSelected() ? 0 : 1);
                allocBxiDataSet.getColumn("JOB_DOC_NUM").setVisible(
                        PurchaseApplicationAllocatingFrame.this.allocateNewCheckBox.isSelected() ? 0 : 1);
            }

            allocationData.getColumn("PUA_NUM").setVisible(
                    PurchaseApplicationAllocatingFrame.this.puaCheck.isSelected() ? 1 : 0);
            allocationData.getColumn(prodDataIndex).setVisible(
                    PurchaseApplicationAllocatingFrame.this.prodCheckBox.isSelected() ? 1 : 0);
            allocationData.getColumn("JOB_DOC_NUM").setVisible(
                    PurchaseApplicationAllocatingFrame.this.allocateNewCheckBox.isSelected() ? 1 : 0);

            // Rebinding each table makes it pick up the changed column visibility.
            groupTable.setDataSet(null);
            groupTable.setDataSet(allocationData);

            // The detail view is rebound the same way as by the spread box, so it matches the
            // current spread state.
            if (autoCheckBox.isSelected()) {
                detailTable.setDataSet(null);
                if (PurchaseApplicationAllocatingFrame.this.batchAllocating) {
                    allocBoxDataSet.setDataSet(allocBxiDataSet);
                    detailTable.setDataSet(allocBoxDataSet);
                } else {
                    allocDataSet.post();
                    allocDataSet3.setDataSet(allocDataSet);
                    detailTable.setDataSet(allocDataSet3);
                }
            } else {
                detailTable.setDataSet(null);
                detailTable.setDataSet(allocDataSet);
            }
            // Groups are rebuilt while allocating is still set, so the detail filter does not hide
            // rows during the rebuild.
            refreshSelection();

            // Clearing allocating and refiltering applies the new grouping to the detail lines.
            PurchaseApplicationAllocatingFrame.this.allocating = false;
            detailTable.getDataSet().refilter();

            updateActionStates();
        }
    }

    private class MfrAsVenderCheckItemListener implements ItemListener {
        /**
         * Turning the manufacturer into the vender clears the vender of every destination row and
         * copies MFR_ID, MFR_CODE and MFR_NAME into the vender fields of every result row;
         * unchecking only recomputes venderMode and column visibility.
         */
        public void itemStateChanged(ItemEvent e) {
            boolean destroy = false;
            if (!PurchaseApplicationAllocatingFrame.this.initialized) {
                enableEditing();
                destroy = true;
            }
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // Each loop starts at the first row and steps with next once per row of the data
                // set's row count, touching every row exactly once.
                venderTable.getDataSet().first();
                for (int row = 0; row < venderTable.getDataSet().rowCount(); row++) {
                    venderTable.getDataSet().setAssignedNull("VENDER_ID");  //$NON-NLS-1$
                    venderTable.getDataSet().setAssignedNull("VENDER_NUM"); //$NON-NLS-1$
                    venderTable.getDataSet().setAssignedNull("VENDER_NAME"); //$NON-NLS-1$
                    venderTable.getDataSet().next();
                }
                resultTable.getDataSet().first();
                for (int row = 0; row < resultTable.getDataSet().rowCount(); row++) {
                    resultTable.getDataSet().setBigDecimal("VENDER_ID",  //$NON-NLS-1$
                            resultTable.getDataSet().getBigDecimal("MFR_ID")); //$NON-NLS-1$
                    resultTable.getDataSet().setString("VENDER_NUM",  //$NON-NLS-1$
                            resultTable.getDataSet().getString("MFR_CODE")); //$NON-NLS-1$
                    resultTable.getDataSet().setString("VENDER_NAME",  //$NON-NLS-1$
                            resultTable.getDataSet().getString("MFR_NAME")); //$NON-NLS-1$
                    resultTable.getDataSet().next();
                }
            }

            // venderMode is recomputed because it depends on this box, and the destination vender
            // columns are shown or hidden to match.
            refreshVenderColumns();
            if (destroy)
                disableEditing();
        }
    }

    private class ProcessingShieldCheckActionListener implements
            java.awt.event.ActionListener {
        /**
         * Shows the detail filter panel only while the shield box is checked.
         */
        public void actionPerformed(ActionEvent e) {
            if (shieldCheck.isSelected()) {
                filterPanel.setVisible(true);
            } else {
                filterPanel.setVisible(false);
            }
        }
    }

    private class ResultBxiTdDataSetRowFilterListener implements RowFilterListener {
        /**
         * Box results pass only when they match the result filter panel.
         */
        public void filterRow(ReadRow row, RowFilterResponse response) {
            if (resultFilterPanel.match(row)) {
                response.add();
            } else {
                response.ignore();
            }
        }
    }

    private class ResultBxiDataSetEditListener extends EditAdapter {
        /**
         * When a box result row is deleted, clears ALLOC_BOX on the matching box line and gives
         * its boxes back to the total in recordSets[1]; e.g. a total ALLOC_BOX of 7 and a deleted
         * BOX of 3 leave 4. Events are muted so clearing the line does not run the ALLOC_BOX
         * listener.
         */
        public void deleting(DataSet set) throws Exception {
            Boolean suppress = suppressEvents;
            suppressEvents = true;
            try {
                BigDecimal qty = set.getBigDecimal("BOX"); //$NON-NLS-1$
                // The line is matched on all seven keys, including the destination JOB_DOC_NUM.
                DataRow row = new DataRow(allocBoxDataSet, new String[]{
                                "UNIT_ID", "PUA_NUM", "JOB_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                "EDITION", "EGN_STR"});
                row.setBigDecimal("UNIT_ID", set.getBigDecimal("UNIT_ID"));
                row.setString("PUA_NUM", set.getString("PUA_NUM"));
                row.setString("JOB_DOC_NUM", set.getString("JOB_DOC_NUM"));
                row.setBigDecimal("PROD_CLS_ID", set
                        .getBigDecimal("PROD_CLS_ID"));
                row.setBigDecimal("COLOR_ID", set.getBigDecimal("COLOR_ID"));
                row.setString("EDITION", set.getString("EDITION"));
                row.setString("EGN_STR", set.getString("EGN_STR"));
                if (allocBoxDataSet.locate(row,
                        32)) {
                    allocBoxDataSet.setAssignedNull("ALLOC_BOX");
                }

                // The total record is matched without JOB_DOC_NUM because one total spans all
                // destinations; a negative position means no match and nothing is returned.
                int position = recordSets[1].locate(
                        0, new String[]{
                                "UNIT_ID", "PUA_NUM", "PROD_CLS_ID", "COLOR_ID",
                                "EDITION", "EGN_STR"}, new Object[]{
                                set.getBigDecimal("UNIT_ID"),
                                set.getString("PUA_NUM"),
                                set.getBigDecimal("PROD_CLS_ID"),
                                set.getBigDecimal("COLOR_ID"),
                                set.getString("EDITION"),
                                set.getString("EGN_STR")},
                        0);
                if (position >= 0) {
                    recordSets[1].getRecord(position)
                            .getField("ALLOC_BOX").setNumber(
                            recordSets[1].getRecord(position)
                                    .getField("ALLOC_BOX").getNumber()
                                    .subtract(qty));
                }
            } finally {
                suppressEvents = suppress;
            }
        }
    }

    private class ResultBxiTdDataSetDataChangeListener extends DataChangeAdapter {
        /**
         * Refreshes button states after box result edits unless bulk work mutes events.
         */
        public void dataChanged(DataChangeEvent event) {
            if (PurchaseApplicationAllocatingFrame.this.suppressEvents) {
                return;
            }
            updateActionStates();
        }
    }

    private boolean modified = false;

    private class DestinationClearAction extends AbstractAction {

        public DestinationClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null); //$NON-NLS-1$

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png"))); //$NON-NLS-1$
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLEAR_LINES")); //$NON-NLS-1$
        }

        /**
         * Deletes every result row and then every destination row, opening editing around the
         * deletes when it was closed.
         */
        public void actionPerformed(ActionEvent e) {
            boolean macro = false;
            if (!initialized) {
                enableEditing();
                macro = true;
            }

            resultTable.getDataSet().deleteAllRows();
            venderTable.getDataSet().deleteAllRows();
			
            if (macro) {
                disableEditing();
            }
        }		
    }

    private class DestinationDeleteAction extends AbstractAction {

        public DestinationDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null); //$NON-NLS-1$

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png"))); //$NON-NLS-1$
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE")); //$NON-NLS-1$
        }

        /**
         * Deletes the selected destination rows together with their results: internal row IDs are
         * collected first so later deletes do not shift the targets, then for each destination
         * every result row with its JOB_DOC_NUM is removed before the destination row itself.
         */
        public void actionPerformed(ActionEvent e) {
            boolean macro = false;
            if (!initialized) {
                enableEditing();
                macro = true;
            }

            long internalRows[];
            // With more than one row selected each visible position is mapped to its internal row;
            // otherwise only the current destination is deleted.
            if(venderTable.getSelectedRowCount() > 1) {
                int selectedRows[] = venderTable.getSelectedRows();
                internalRows = new long[selectedRows.length];
                for(int i = 0; i < selectedRows.length; i++) {
                    destDataSet.goToRow(selectedRows[i]);
                    internalRows[i] = destDataSet.getInternalRow();
                }

            } else {
                internalRows = (new long[] {
                    destDataSet.getInternalRow()
                });
            }
            long rows[] = internalRows;
            int rowCount = rows.length;
            int index = 0;
            do {
                if(index >= rowCount)
                    break;
                long internalRow = rows[index];
                // The cursor moves only when it is not already on the target row.
                if(destDataSet.getInternalRow() != internalRow)
                    destDataSet.goToInternalRow(internalRow);
                DataRow toDeleteRow = new DataRow(resultTable.getDataSet(), "JOB_DOC_NUM");
                toDeleteRow.setString("JOB_DOC_NUM", destDataSet.getString("JOB_DOC_NUM"));
                // Locating from the first row again after each delete removes every result of this
                // destination, ending when no result row with its JOB_DOC_NUM is left.
                while(resultTable.getDataSet().locate(toDeleteRow, Locate.FIRST))
                    resultTable.getDataSet().deleteRow();
                // Deleting the destination fires the edit listener's deleted handler, which
                // regroups and rebuilds the lines without this destination.
                destDataSet.deleteRow();
                index++;
            } while(true);
            
            if (macro) {
                disableEditing();
            }

			
        }

    }

    private class DestinationNewAction extends AbstractAction {

        public DestinationNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null); //$NON-NLS-1$

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/addDetail.png"))); //$NON-NLS-1$
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINE")); //$NON-NLS-1$
        }

        /**
         * Adds a destination row numbered with countText; posting runs the edit listener, which
         * sets the PUC type on insert, rejects a row without one, and on success regroups and
         * builds its lines.
         */
        public void actionPerformed(ActionEvent e) {
            boolean macro = false;
            try {
                if (!initialized) {
                    enableEditing();
                    macro = true;
                }
                destDataSet.insertRow(false);
                destDataSet.setString("JOB_DOC_NUM", countText);

                // The counter moves on before the post, so a row whose post fails still uses up
                // its number.
                countText = (new BigDecimal(countText)).add(BigDecimal.ONE)
                        .toString();

                destDataSet.post();
            } catch (DataSetException ex) {
                // A failed post goes to the registered exception listeners with the destination
                // grid as source; only when none exist is it rethrown.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(venderTable.getDataSet(),
                                    venderTable, ex));
                    return;
                }
                throw ex;
            } finally {
                if (macro) {
                    disableEditing();
                }
            }
			
            updateActionStates();
        } // actionPerformed()

    }

    private class DlpBxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {

        /**
         * After validate accepts a new ALLOC_BOX, mirrors it into the box results: the result row
         * with the same seven keys is deleted when the value is zero, otherwise created if missing
         * and its BOX set; events are muted so the result writes do not call back into these
         * listeners.
         */
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            if(!PurchaseApplicationAllocatingFrame.this.suppressEvents && 
                column.getColumnName().equals("ALLOC_BOX") && newValue != null) {
                // The result shield is clicked off first, which hides the result filter panel.
                if(allocCheckBox.isSelected())
                    allocCheckBox.doClick();
                Boolean bak_suppressEvents = Boolean.valueOf(PurchaseApplicationAllocatingFrame.this.suppressEvents);
                PurchaseApplicationAllocatingFrame.this.suppressEvents = true;
                boolean macro = false;
                if(!initialized) {
                    enableEditing();
                    macro = true;                	
                }
                try {
                    String filterColumnPositions[] = {
                        "UNIT_ID", "PUA_NUM", "JOB_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"
                    };
                    // The result row is found by the line's keys, including JOB_DOC_NUM, so each
                    // destination keeps its own result row.
                    DataRow toLocateRow = new DataRow(allocTdDataSet, filterColumnPositions);
                    toLocateRow.setBigDecimal("UNIT_ID", dataSet.getBigDecimal("UNIT_ID"));
                    toLocateRow.setString("PUA_NUM", dataSet.getString("PUA_NUM"));
                    toLocateRow.setString("JOB_DOC_NUM", dataSet.getString("JOB_DOC_NUM"));
                    toLocateRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
                    toLocateRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
                    toLocateRow.setString("EDITION", dataSet.getString("EDITION"));
                    toLocateRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
                    boolean found = allocTdDataSet.locate(toLocateRow, Locate.FIRST);
                    if(newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                        if(found)
                            allocTdDataSet.deleteRow();
                    } else {
                        // A new result row copies the line's columns, spreads EGN_STR into
                        // quantities and takes the destination fields from destDataSet's current
                        // row, which validate has moved to the row with the line's JOB_DOC_NUM.
                        if(!found) {
                            allocTdDataSet.insertRow(false);
                            dataSet.copyTo(allocTdDataSet);
                            SpecHelper.fillInEigenString(allocTdDataSet.getString("EGN_STR"), allocTdDataSet, "QTY", true);
                            allocTdDataSet.setString("JOB_DOC_NUM", destDataSet.getString("JOB_DOC_NUM"));
                            // In venderMode the destination's vender is used, otherwise the
                            // header's vender.
                            if(PurchaseApplicationAllocatingFrame.this.venderMode) {
                                allocTdDataSet.setBigDecimal("VENDER_ID", destDataSet.getBigDecimal("VENDER_ID"));
                                allocTdDataSet.setString("VENDER_NUM", destDataSet.getString("VENDER_NUM"));
                                allocTdDataSet.setString("VENDER_NAME", destDataSet.getString("VENDER_NAME"));
                            } else {
                                allocTdDataSet.setBigDecimal("VENDER_ID", allocDetailDataSet.getBigDecimal("VENDER_ID"));
                                allocTdDataSet.setString("VENDER_NUM", allocDetailDataSet.getString("VENDER_NUM"));
                                allocTdDataSet.setString("VENDER_NAME", allocDetailDataSet.getString("VENDER_NAME"));
                            }
                            allocTdDataSet.setString("END_UNIT_CODE", destDataSet.getString("END_UNIT_CODE"));
                            allocTdDataSet.setString("PUC_TYPE", destDataSet.getString("PUC_TYPE"));
                        }
                        allocTdDataSet.setBigDecimal("BOX", newValue.getBigDecimal());
                    }
                } finally {
                    PurchaseApplicationAllocatingFrame.this.suppressEvents = bak_suppressEvents
                            .booleanValue();
                    // The result row is posted in finally, whether or not the value was zero.
                    allocTdDataSet.post();

                    updateActionStates();
					
                    if (macro) {
                        disableEditing();
                    }
                }
            }
        }

        /**
         * Checks a changed ALLOC_BOX against the box totals before it is stored: negative values
         * are rejected, the line's destination must have a PUC type (and a vender in venderMode),
         * and the increase must fit both the product's remaining boxes and the line's TASK_BOX;
         * the total in recordSets[1] is updated here, so changed only mirrors the value into
         * results.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception, DataSetException {
            if (!suppressEvents && column.getColumnName().equals("ALLOC_BOX")
                    && (newValue.getBigDecimal().compareTo(
                            dataSet.getBigDecimal("ALLOC_BOX")) != 0)) {
                // A negative allocation is rejected with the no-less-than message naming the
                // ALLOC_BOX caption and zero.
                if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(
                            MessageFormat.format(
                                    DataModel
                                            .getDefault()
                                            .getSentence(
                                                    "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), //$NON-NLS-1$
                                    new Object[] {
                                            DataModel
                                                    .getDefault()
                                                    .getCaption(
                                                            "DLP_BOX.ALLOC_BOX"), //$NON-NLS-1$
                                            BigDecimal.ZERO }));
                }
                boolean macro = false;
                if (!initialized) {
                    enableEditing();
                    macro = true;
                }

                // Locating the destination by JOB_DOC_NUM also positions destDataSet for changed,
                // which copies its fields into a new result row.
                DataRow row = new DataRow(destDataSet, "JOB_DOC_NUM");
                row.setString("JOB_DOC_NUM", dataSet.getString("JOB_DOC_NUM")); //$NON-NLS-1$

                destDataSet.locate(row, Locate.FIRST);
                if (destDataSet.isNull("PUC_TYPE")) {
                    JOptionPane
                            .showMessageDialog(
                                    PurchaseApplicationAllocatingFrame.this,
                                    MessageFormat.format(
                                            DataModel
                                                    .getDefault()
                                                    .getSentence(
                                                            "MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
                                            new Object[] { DataModel
                                                    .getDefault()
                                                    .getCaption(
                                                            "PUC_TYPE.PUC_TYPE") }), //$NON-NLS-1$
                                    getTitle(), JOptionPane.YES_NO_OPTION);
                    return;
                } else if (venderMode && destDataSet.isNull("VENDER_NUM")) {
                    JOptionPane
                            .showMessageDialog(
                                    PurchaseApplicationAllocatingFrame.this,
                                    MessageFormat.format(
                                            DataModel
                                                    .getDefault()
                                                    .getSentence(
                                                            "MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
                                            new Object[] { DataModel
                                                    .getDefault()
                                                    .getCaption(
                                                            "VENDER.VENDER_NUM") }), //$NON-NLS-1$
                                    getTitle(), JOptionPane.YES_NO_OPTION);
                    return;
                }
				
                // The total record is matched on six keys without JOB_DOC_NUM, read from the
                // current row of the box pivot.
                int row_adt = recordSets[1].locate(0,
                        new String[] { "UNIT_ID", "PUA_NUM", "PROD_CLS_ID",
                                "COLOR_ID", "EDITION", "EGN_STR" },
                        new Object[] { allocBoxDataSet.getBigDecimal("UNIT_ID"),
                                allocBoxDataSet.getString("PUA_NUM"),
                                allocBoxDataSet.getBigDecimal("PROD_CLS_ID"),
                                allocBoxDataSet.getBigDecimal("COLOR_ID"),
                                allocBoxDataSet.getString("EDITION"),
                                allocBoxDataSet.getString("EGN_STR") }, 0);

                // Setting zero just gives the line's old allocation back to the total.
                if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                    recordSets[1].getRecord(row_adt).getField("ALLOC_BOX")
                            .setNumber(
                                    recordSets[1].getRecord(row_adt)
                                            .getField("ALLOC_BOX").getNumber()
                                            .subtract(
                                                    dataSet.getBigDecimal("ALLOC_BOX")));
                    return;
                }

                // Worked example: total TASK_BOX 10 with 6 already allocated leaves 4; raising a
                // line from 2 to 5 adds 3, which fits, so the total becomes 9; raising it to 7
                // adds 5 and is rejected, as is any value above the line's own TASK_BOX.
                BigDecimal available_box = recordSets[1].getRecord(row_adt)
                        .getField("TASK_BOX").getNumber().subtract(
                                recordSets[1].getRecord(row_adt).getField(
                                        "ALLOC_BOX").getNumber());
                BigDecimal alloc_increase = newValue.getBigDecimal().subtract(
                        dataSet.getBigDecimal("ALLOC_BOX"));
                if (alloc_increase.compareTo(available_box) <= 0 // (alloc_increase <= available_box)
                        && newValue.getBigDecimal().compareTo(
                                dataSet.getBigDecimal("TASK_BOX")) <= 0) {
                    recordSets[1].getRecord(row_adt).getField("ALLOC_BOX")
                            .setNumber(
                                    recordSets[1].getRecord(row_adt)
                                            .getField("ALLOC_BOX").getNumber()
                                            .add(alloc_increase));
                    if (macro) {
                        disableEditing();
                    }
                } else {
                    throw new DataSetException(
                            resources.getString("MSG_ALLOC_BOX_EXCEEDS_LIMIT"));
                }
            }
        }

    }

    /**
     * Automatic Allocating data
     */
    private void allocate() {
        // Rebuilds every allocation line from scratch: each source record is repeated once per
        // destination with that JOB_DOC_NUM and a zero allocation, then any allocation already
        // held by a matching result row is copied back; e.g. 3 source records and 2 destinations
        // give 6 lines.
        boolean mccEnableEditingInvoked = false;
        if (!this.initialized) {
            this.enableEditing();
            mccEnableEditingInvoked = true;
        }
        allocDataSet.empty(); //前后清空手工分限分派基表
        allocDataSet3.empty(); //前后清空手工合同数表

        this.allocBxiDataSet.empty(); //前后清空箱限分派基表
        this.allocBoxDataSet.empty(); //前后清空箱型分派表
        // With no destinations the lines stay empty and only the button states are refreshed.
        if (this.destDataSet.rowCount() <= 0) {
            updateActionStates();
            return;
        }
        Boolean bool = this.suppressEvents;
        this.suppressEvents = true;
        // New per-destination record sets use the formats cloned during loadData, so this depends
        // on the load having finished.
        allocRecordSets[0] = new RecordSet(recordFormats[0]); //建立RecordSet
        allocRecordSets[1] = new RecordSet(recordFormats[1]); //建立RecordSet
        // Selecting every destination row makes getSelectedRows return the index of each
        // destination.
        venderTable.selectAll();
        int[] selectedRows = venderTable.getSelectedRows();
        Variant jobDocNum = new Variant(Variant.STRING);
        // The branch follows the data set the detail table shows: flat or spread quantity lines,
        // or the box pivot; any other binding leaves the lines empty.
        if (detailTable.getDataSet() == allocDataSet || detailTable.getDataSet() == this.allocDataSet3) {
            allocating = true;
            try {
                for (int i = 0, n = selectedRows.length; i < n; i++) {
                    destDataSet.getVariant("JOB_DOC_NUM", selectedRows[i], jobDocNum);
                    for (int k = 0, m = recordSets[0].recordCount(); k < m; k++) {
                        Record fromRecord = recordSets[0].getRecord(k);
                        Record toRecord = allocRecordSets[0].append();
                        // The copy keeps every source column, then overrides the destination
                        // number and clears the allocation.
                        toRecord.copyFrom(fromRecord, null);
                        toRecord.getField("JOB_DOC_NUM").setString(jobDocNum.getString());
                        toRecord.getField("ALLOC_QTY").setNumber(BigDecimal.ZERO);
                        toRecord.post();
                    }
                }
                allocRecordSets[0].post();
                // Result rows are matched on UNIT_ID, PUA_NUM, JOB_DOC_NUM and PROD_ID so each
                // line gets back the quantity its destination already holds.
                DataRow dataRow = new DataRow(allocDataSet2,
                                                                            new String[] {"UNIT_ID", "PUA_NUM",
                                                                            "JOB_DOC_NUM", "PROD_ID"});
                for (int i = 0; i < allocRecordSets[0].recordCount(); i++) { //计算定量
                    allocDataSet.insertRow(false);
                    DataSetHelper.loadRowFromRecord(allocDataSet,
                                                                                    allocRecordSets[0].getRecord(i),
                                                                                    true);
                    dataRow.setBigDecimal("UNIT_ID", allocDataSet.getBigDecimal("UNIT_ID"));
                    dataRow.setString("PUA_NUM", allocDataSet.getString("PUA_NUM"));
                    dataRow.setString("JOB_DOC_NUM",
                                                        allocDataSet.getString("JOB_DOC_NUM"));
                    dataRow.setBigDecimal("PROD_ID", allocDataSet.getBigDecimal("PROD_ID"));
                    if (allocDataSet2.locate(dataRow, Locate.FIRST)) { //定位
                        allocDataSet.setBigDecimal("ALLOC_QTY",
                                                                             allocDataSet2.getBigDecimal("QTY"));
                    }
                    allocDataSet.post();
                }
            }
            finally {
                // allocating is cleared and the lines refiltered in finally, so grouping applies
                // again even if the rebuild throws.
                allocating = false;
                allocDataSet.refilter();
                allocDataSet3.refilter();
                this.suppressEvents = bool;
                updateActionStates();
                if (mccEnableEditingInvoked) {
                    this.disableEditing();
                }
            }
        }
        else if (detailTable.getDataSet() == this.allocBoxDataSet) {
            // Box lines are built the same way, with COLOR_CODE and the spread EGN_STR quantities
            // filled in and ALLOC_BOX restored from box results matched on seven keys.
            try {
                for (int i = 0, n = selectedRows.length; i < n; i++) {
                    destDataSet.getVariant("JOB_DOC_NUM", selectedRows[i], jobDocNum);

                    for (int k = 0, m = recordSets[1].recordCount(); k < m; k++) {
                        Record fromRecord = recordSets[1].getRecord(k);

                        Record toRecord = allocRecordSets[1].append();
                        toRecord.copyFrom(fromRecord, null);
                        toRecord.getField("JOB_DOC_NUM").setString(jobDocNum.getString());
                        toRecord.getField("ALLOC_BOX").setNumber(BigDecimal.ZERO);
                        toRecord.post();
                    }
                }
                allocRecordSets[1].post();
                DataRow dataRow = new DataRow(this.boxLookupDataSet,
                                                                            new String[] {"UNIT_ID", "PUA_NUM",
                                                                            "JOB_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                                                            "EDITION", "EGN_STR"});
                for (int i = 0; i < allocRecordSets[1].recordCount(); i++) { //计算定量
                    this.allocBoxDataSet.insertRow(false);
                    DataSetHelper.loadRowFromRecord(this.allocBoxDataSet,
                                                                                    allocRecordSets[1].getRecord(i));
                    try {
                        // A failed color lookup is printed and the line is kept without a color
                        // code.
                        String colorCode = ColorHelper.getByColorId(this.allocBoxDataSet.getBigDecimal(
                                "COLOR_ID")).getField("COLOR_CODE").getString();
                        this.allocBoxDataSet.setString("COLOR_CODE", colorCode);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    SpecHelper.fillInEigenString(allocRecordSets[1].getRecord(i).getField(
                            "EGN_STR").getString(),
                                                                             allocBoxDataSet, "QTY", true);
                    dataRow.setBigDecimal("UNIT_ID",
                                                                this.allocBoxDataSet.getBigDecimal("UNIT_ID"));
                    dataRow.setString("PUA_NUM", this.allocBoxDataSet.getString("PUA_NUM"));
                    dataRow.setString("JOB_DOC_NUM",
                                                        this.allocBoxDataSet.getString("JOB_DOC_NUM"));
                    dataRow.setBigDecimal("PROD_CLS_ID",
                                                                this.allocBoxDataSet.getBigDecimal("PROD_CLS_ID"));
                    dataRow.setBigDecimal("COLOR_ID",
                                                                this.allocBoxDataSet.getBigDecimal("COLOR_ID"));
                    dataRow.setString("EDITION", this.allocBoxDataSet.getString("EDITION"));
                    dataRow.setString("EGN_STR", this.allocBoxDataSet.getString("EGN_STR"));

                    if (boxLookupDataSet.locate(dataRow, Locate.FIRST)) { //定位
                        this.allocBoxDataSet.setBigDecimal("ALLOC_BOX",
                                                                                             this.boxLookupDataSet.
                                                                                             getBigDecimal("BOX"));
                    }
                    this.allocBoxDataSet.post();
                }
            }
            finally {
                // Posts the underlying box line data set once all rows are loaded through the
                // view.
                this.allocBxiDataSet.post();
                this.suppressEvents = bool;
                updateActionStates();
                if (mccEnableEditingInvoked) {
                    this.disableEditing();
                }
            }
        }
    }

    private void refreshSelection() {
        // Rebuilds the group rows from the checked group boxes and shows the group pane only when
        // grouping is on and there is more than one group row; e.g. two documents grouped by
        // document give two rows and show the pane, a single document gives one row and hides it.
        boolean mccEnableEditingInvoked = false;
        if (!this.initialized) {
            this.enableEditing();
            mccEnableEditingInvoked = true;
        }
        Boolean bool = this.suppressEvents;
        this.suppressEvents = true;
        try {
            // Old groups are removed first, with listeners muted so the deletes do not refilter
            // the lines.
            if (allocationData.rowCount() > 0) {
                allocationData.deleteAllRows();
            }
            boolean puaSelected = this.puaCheck.isSelected();
            boolean prodSelected = this.prodCheckBox.isSelected();
            // Grouping by job document only counts when there are destinations
            boolean jobSelected = this.allocateNewCheckBox.isSelected() && destDataSet.rowCount() > 0;
            // Grouping uses the product class when the spread box is checked, since the pivot rows
            // are per class, and the product otherwise.
            if (puaSelected || prodSelected || jobSelected) {
                String _PROD_ID = this.autoCheckBox.isSelected() ? "PROD_CLS_ID" :
                        "PROD_ID";
                String _PROD_ID_CODE = this.autoCheckBox.isSelected() ? "PROD_CLS_CODE" :
                        "PROD_CODE";

                // Seven branches cover every combination of the three keys in which at least one
                // is set; UNIT_ID always travels with PUA_NUM because a document number alone may
                // repeat across units.
                String sortedColumns[] = null;

                if (puaSelected && !prodSelected &&
                        !jobSelected) {
                    sortedColumns = new String[] {"UNIT_ID", "PUA_NUM"};
                }
                else if (puaSelected && prodSelected &&
                                 !jobSelected) {
                    sortedColumns = new String[] {"UNIT_ID", "PUA_NUM", _PROD_ID};
                }
                else if (!puaSelected && !prodSelected &&
                                 jobSelected) {
                    sortedColumns = new String[] {"JOB_DOC_NUM"};
                }
                else if (!puaSelected && prodSelected &&
                                 jobSelected) {
                    sortedColumns = new String[] {_PROD_ID, "JOB_DOC_NUM"};
                }
                else if (!puaSelected && prodSelected &&
                                 !jobSelected) {
                    sortedColumns = new String[] {_PROD_ID};
                }
                else if (puaSelected && prodSelected &&
                                 jobSelected) {
                    sortedColumns = new String[] {"UNIT_ID", "PUA_NUM", _PROD_ID,
                            "JOB_DOC_NUM"};
                }
                else if (puaSelected && !prodSelected &&
                                 jobSelected) {
                    sortedColumns = new String[] {"UNIT_ID", "PUA_NUM", "JOB_DOC_NUM"};
                }

                DataRow dataRow = new DataRow(allocationData, sortedColumns);
                // With destination grouping there is one pass per destination, walking destDataSet
                // from the last row down; otherwise one pass without moving the destination
                // cursor.
                int k = jobSelected ?
                        destDataSet.rowCount() : 1;
                // Source records come from the box set in batch mode and from the quantity set
                // otherwise.
                RecordSet _recordSet = this.batchAllocating ? recordSets[1] :
                        recordSets[0];
                for (; k > 0; k--) {
                    if (jobSelected) {
                        destDataSet.goToRow(k -1);
                    }
                    for (int i = 0; i < _recordSet.recordCount(); i++) {
                        for (int iColumn = 0; iColumn < sortedColumns.length; iColumn++) {
                            if (sortedColumns[iColumn].equals("PUA_NUM")) {
                                dataRow.setString(sortedColumns[iColumn],
                                            _recordSet.getRecord(i).getField(sortedColumns[iColumn]).getString());
                            }
                            else if (sortedColumns[iColumn].equals("UNIT_ID") ||
                                             sortedColumns[iColumn].equals(_PROD_ID)) {
                                dataRow.setBigDecimal(sortedColumns[iColumn],
                                            _recordSet.getRecord(i).getField(sortedColumns[iColumn]).getNumber());
                            }
                            else if (sortedColumns[iColumn].equals("JOB_DOC_NUM")) {
                                dataRow.setString(sortedColumns[iColumn],
                                                                    destDataSet.getString("JOB_DOC_NUM"));
                            }
                        }
                        // A group row is added only when no row with the same key values exists
                        // yet, so each key combination appears once; locate is skipped on an empty
                        // data set.
                        if (allocationData.rowCount() == 0 ||
                                !allocationData.locate(dataRow, Locate.FIRST)) { //定位
                            allocationData.insertRow(false);

                            if (puaSelected) {

                                allocationData.setBigDecimal("UNIT_ID",
                                                                                         _recordSet.getRecord(i).getField("UNIT_ID").
                                                                                         getNumber());
                                allocationData.setString("PUA_NUM",
                                                                                 _recordSet.getRecord(i).getField("PUA_NUM").
                                                                                 getString());
                            }
                            if (prodSelected) {
                                allocationData.setBigDecimal(_PROD_ID,
                                                                _recordSet.getRecord(i).getField(_PROD_ID).getNumber());
                             allocationData.setString(_PROD_ID_CODE,
                                                            _recordSet.getRecord(i).getField(_PROD_ID_CODE).getString());
                            }
                            if (jobSelected) {
                                allocationData.setString("JOB_DOC_NUM",
                                                                                 destDataSet.getString("JOB_DOC_NUM"));
                            }
                        }
                        allocationData.post();
                    }
                }
            }
        }
        finally {
            this.suppressEvents = bool;
            // Checks the group row count after the rebuild: with grouping on and more than one
            // group row the pane and divider are shown with the default divider size; otherwise
            // the pane is hidden, the divider set to zero width and the border removed.
            if ((this.puaCheck.isSelected() || this.allocateNewCheckBox.isSelected() ||
                     this.prodCheckBox.isSelected()) &&
                    allocationData.rowCount() > 1) {
                this.allocScrollPane.setVisible(true);

                this.bottomPanel.setVisible(true);
                this.allocSplitPane.setDividerSize(new JSplitPane().getDividerSize());

            }
            else {
                this.allocScrollPane.setVisible(false);

                this.bottomPanel.setVisible(false);
                this.allocSplitPane.setDividerSize(0);
                this.allocSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
            }
            // The split pane is reset to its preferred sizes so the shown or hidden pane takes
            // effect.
            this.allocSplitPane.resetToPreferredSizes();

            if (mccEnableEditingInvoked) {
                this.disableEditing();
            }
        }

    }
    // when set, result rows bypass the filter panel
    private boolean busy = false;

    private class ResultDtlDataSetEditListener extends EditAdapter {
        /**
         * When a quantity result row is deleted, clears ALLOC_QTY on the matching line and gives
         * its QTY back to the product total in recordSets[0]; e.g. a total of 30 and a deleted QTY
         * of 12 leave 18.
         */
        public void deleting(DataSet dataSet) throws Exception {
            boolean oldSuppressEvents = suppressEvents;
            suppressEvents = true;

            boolean autoEdit = false;
            if (!initialized) {
                enableEditing();
                autoEdit = true;
            }

            try {
                BigDecimal qty = dataSet.getBigDecimal("QTY");
                // The line is matched on four keys including JOB_DOC_NUM, the total on three keys
                // without it because one total spans all destinations.
                DataRow daRow = new DataRow(allocDataSet, new String[] { "UNIT_ID",
                        "PUA_NUM", "JOB_DOC_NUM", "PROD_ID" });
                daRow.setBigDecimal("UNIT_ID", dataSet.getBigDecimal("UNIT_ID"));
                daRow.setString("PUA_NUM", dataSet.getString("PUA_NUM"));
                daRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
                daRow.setString("JOB_DOC_NUM", dataSet.getString("JOB_DOC_NUM"));
                if (allocDataSet.locate(daRow, Locate.FIRST)) {
                    allocDataSet.setAssignedNull("ALLOC_QTY");
                }

                int allocTableRow = recordSets[0].locate(0, new String[] {
                        "UNIT_ID", "PUA_NUM", "PROD_ID" }, new Object[] {
                        dataSet.getBigDecimal("UNIT_ID"), dataSet.getString("PUA_NUM"),
                        dataSet.getBigDecimal("PROD_ID") }, 0);
                // A negative position means the total record was not found and is left unchanged.
                if (allocTableRow >= 0)
                    recordSets[0].getRecord(allocTableRow).getField("ALLOC_QTY")
                            .setNumber(
                                    recordSets[0].getRecord(allocTableRow).getField("ALLOC_QTY")
                                            .getNumber().subtract(qty));
            } finally {
                suppressEvents = oldSuppressEvents;
                if (autoEdit)
                    disableEditing();
            }
        }
    }

    private class ResultDtlDataSetRowFilterListener implements RowFilterListener {
        /**
         * While busy is set every result row passes; otherwise a row passes only when it matches
         * the result filter panel.
         */
        public void filterRow(ReadRow row, RowFilterResponse response) {
            boolean ok = busy ? true : resultFilterPanel.match(row);

            if (ok)
                response.add();
            else
                response.ignore();
        }
    }

    private class ResultDtlDataSetDataChangeListener extends DataChangeAdapter {
        /**
         * Refreshes button states after result changes unless bulk work mutes events.
         */
        public void dataChanged(DataChangeEvent e) {
            if (suppressEvents)
                return;

            updateActionStates();
        }
    }

    private class ResultDtlTdDataSetRowFilterListener implements
            RowFilterListener {
        /**
         * Same busy bypass as the flat result filter, for the spread result view.
         */
        public void filterRow(ReadRow row, RowFilterResponse response) {
            boolean ok = busy ? true : resultFilterPanel.match(row);

            if (ok)
                response.add();
            else
                response.ignore();
        }
    }

    private class ResultSpreadedCheckActionListener implements ActionListener {
        /**
         * Switches the result table between flat quantity results and a pivot view
         * (destinationQtyView over allocDataSet2, or allocTdDataSet over the box results in batch
         * mode); the pending edit is posted first, and a failed post reverts the check box and
         * goes to the exception listeners.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                if (resultTable.getDataSet() != null)
                    resultTable.getDataSet().post();
            } catch (DataSetException exp) {
                autoFillCheckBox.setSelected(!autoFillCheckBox.isSelected());

                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(allocDataSet2, resultTable, exp));
                    return;
                } else
                    throw exp;
            }

            // Listeners are muted while the result view is rebound, and the previous mute state is
            // restored in finally.
            boolean oldSuppressEvents = suppressEvents;
            suppressEvents = true;

            try {
                if (autoFillCheckBox.isSelected()) {
                    if (batchAllocating) {
                        allocTdDataSet.setDataSet(boxLookupDataSet);
                        resultTable.setDataSet(allocTdDataSet);
                    } else {
                        destinationQtyView.setDataSet(allocDataSet2);
                        resultTable.setDataSet(destinationQtyView);
                    }
                } else {
                    // In flat mode the pivot is detached from allocDataSet2 before the table shows
                    // the data set itself.
                    destinationQtyView.setDataSet(null);
                    resultTable.setDataSet(allocDataSet2);
                }
            } finally {
                suppressEvents = oldSuppressEvents;
            }

            // Going to the current row again keeps the cursor valid on the newly bound view when
            // it has rows.
            if (resultTable.getDataSet().getRowCount() > 0)
                resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());

            // Column visibility of the vender fields is recomputed for the newly bound view.
            refreshVenderColumns();
        }
    }

    private class ResultShieldCheckActionListener implements ActionListener {
        /**
         * Shows the result filter panel only while the result shield box is checked.
         */
        public void actionPerformed(ActionEvent e) {
            if (allocCheckBox.isSelected())
                resultFilterPanel.setVisible(true);
            else
                resultFilterPanel.setVisible(false);
        }
    }

    private class SplittedByMfrCheckItemListener implements ItemListener {
        /**
         * Checking split-by-manufacturer enables the manufacturer-as-vender box; unchecking also
         * unselects and disables it, which fires that box's listener.
         */
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                mfrAsVenderCheck.setEnabled(true);
            } else {
                mfrAsVenderCheck.setSelected(false);
                mfrAsVenderCheck.setEnabled(false);
            }
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public void internalFrameClosed(InternalFrameEvent e) {
            // dispose the windows holding floating tool bars
            JToolBar[] bars = new JToolBar[] { mainToolBar, allocToolBar,
                    destToolBar, actionToolBar };
            // Only tool bars floating in their own window have a Window as top-level ancestor;
            // docked ones are left alone.
            for (JToolBar bar : bars) {
                Container container = bar.getTopLevelAncestor();
                if (container instanceof Window) {
                    ((Window) container).dispose();
                }
            }

            openFrames.remove(PurchaseApplicationAllocatingFrame.this);

            // release the document numbers held by this frame
            ArrayList<String> vector = columnsByTable.get("PUA");
            // ArrayList.remove by value takes out one occurrence of each number, matching the
            // single add per number in bindParent.
            for (int i = 0; i < docNumbers.length; i++)
                vector.remove(docNumbers[i]);
        }

        /**
         * Asks before discarding unsent results: YES starts generate, NO disposes the frame, and
         * CANCEL or any other answer keeps it open; with no result rows the frame is disposed at
         * once.
         */
        public void internalFrameClosing(InternalFrameEvent e) {
            // Events fired without a source are ignored.
            if (e.getSource() == null)
                return;

            // Only rows of the data set the result table currently shows are counted, so a pivot
            // view counts its pivot rows.
            final boolean hasRows = resultTable.getDataSet().rowCount() > 0;

            if (hasRows) {
                String message = resources
                        .getString("MSG_EXIT_WITHOUT_GENERATE_PROMPT");

                int answer = JOptionPane.showConfirmDialog(
                        PurchaseApplicationAllocatingFrame.this, message, getTitle(),
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                switch (answer) {
                case JOptionPane.YES_OPTION: {
                    // The worker gets a callback that removes itself when the generate run ends.
                    wireWorker.setCleaner(new WireWorker.Cleaner() {
                        public void clean() {
                            wireWorker.setCleaner(null);

                            if (!hasRows)
                                dispose();
                        }
                    });

                    if (hasRows)
                        generateAction.actionPerformed(new ActionEvent(generateAction, 0,
                                (String) generateAction.getValue(Action.ACTION_COMMAND_KEY)));

                    break;
                }
                case JOptionPane.NO_OPTION:
                    dispose();
                    break;
                case JOptionPane.CANCEL_OPTION:
                    break;
                // Any answer other than yes, no or cancel, such as closing the dialog, keeps the frame
                // open like CANCEL.
                default:
                    break;
                }
            } else
                dispose();
        }

        /**
         * Starts the one background load of reference data and the authority check, showing
         * progress in bottomPanel2 alongside the tool bar and split pane; the hook applies the
         * data, and an error, a failed apply, a missing authority or a resumed run ends in a
         * closing event.
         */
        public void internalFrameOpened(InternalFrameEvent e) {
            if (!autoRefresh)
                return;

            // The 3 is passed to the worker as given, together with the title, the progress panel
            // and the components it handles during the run.
            wireWorker.attachDesktop(getTitle(), 3, bottomPanel2,
                    new Component[] { mainToolBar, mainSplitPane });
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    Object data = loadReferenceData();
                    checkResolveAuthority();
                    return data;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object data) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    // Cleared as soon as the load returns, so a later open event does not load
                    // again.
                    autoRefresh = false;

                    boolean successed = true;
                    try {
                        applyData(data);
                    } catch (Exception exp) {
                        exp.printStackTrace();

                        successed = false;
                        JOptionPane.showMessageDialog(
                                PurchaseApplicationAllocatingFrame.this,
                                ExceptionFormat.format(exp), getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    }

                    // A frame without the resolve authority, or whose data could not be applied,
                    // closes itself through the normal closing path.
                    if (!refreshAfterWork || !successed)
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    else
                        updateActionStates();
                }
            });
            // A background failure clears the callbacks and closes the frame.
            wireWorker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable t) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // Resuming also clears the callbacks and closes the frame.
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
    }

    /** 供应商分配数量变化监听器 */
    private class DlpDtlDataSetAllocQtyColumnChangeListener extends ColumnChangeAdapter {

        /**
         * After validate accepts a new ALLOC_QTY, mirrors it into allocDataSet2: the result with
         * the same four keys is deleted for zero, otherwise created if missing and its QTY set;
         * the result shield is clicked off first and events are muted while results change.
         */
        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // Muted events and a null value are ignored, so code that writes ALLOC_QTY with
            // suppressEvents set does not create results twice.
            if (suppressEvents || newValue == null)
                return;
            boolean initialized = PurchaseApplicationAllocatingFrame.this.initialized;
            if (!initialized)
                enableEditing();
            boolean allocInited = allocCheckBox.isSelected();
            if (allocInited)
                allocCheckBox.doClick();

            Boolean orig = suppressEvents;
            suppressEvents = true;

            try {
                DataSet dlpDtl = dataSet;
                StorageDataSet product = allocDataSet2;
                // Results are keyed by UNIT_ID, PUA_NUM, JOB_DOC_NUM and PROD_ID, one per line per
                // destination.
                String[] keys = new String[] { "UNIT_ID", "PUA_NUM", "JOB_DOC_NUM", "PROD_ID" };
                DataRow dr = new DataRow(product, keys);

                dr.setBigDecimal("UNIT_ID", dlpDtl.getBigDecimal("UNIT_ID"));
                dr.setString("PUA_NUM", dlpDtl.getString("PUA_NUM"));
                dr.setString("JOB_DOC_NUM", dlpDtl.getString("JOB_DOC_NUM"));
                dr.setBigDecimal("PROD_ID", dlpDtl.getBigDecimal("PROD_ID"));

                boolean result = product.locate(dr, Locate.FIRST);
                if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                    if (result)
                        product.deleteRow(); // 如果数量是0则从分配数据集中删除
                } else {
                    // A new result copies the line's columns and takes PUC type, end unit and, in
                    // venderMode, the vender from destDataSet's current row, which validate
                    // positioned by the line's JOB_DOC_NUM.
                    if (!result) {
                        product.insertRow(false);
                        dlpDtl.copyTo(product);

                        // 分配时jobDocNum改用原单据号
                        product.setString("JOB_DOC_NUM", destDataSet.getString("JOB_DOC_NUM"));

                        if (venderMode) {
                            product.setBigDecimal("VENDER_ID", destDataSet.getBigDecimal("VENDER_ID"));
                            product.setString("VENDER_NUM", destDataSet.getString("VENDER_NUM"));
                            product.setString("VENDER_NAME", destDataSet.getString("VENDER_NAME"));
                        } else {
                            product.setBigDecimal("VENDER_ID", allocDetailDataSet.getBigDecimal("VENDER_ID"));
                            product.setString("VENDER_NUM", allocDetailDataSet.getString("VENDER_NUM"));
                            product.setString("VENDER_NAME", allocDetailDataSet.getString("VENDER_NAME"));
                        }
                        product.setString("END_UNIT_CODE", destDataSet.getString("END_UNIT_CODE"));

                        product.setString("PUC_TYPE", destDataSet.getString("PUC_TYPE"));
                    }

                    product.setBigDecimal("QTY", newValue.getBigDecimal());

                    // With the manufacturer as vender, the result's vender fields are overwritten
                    // from its manufacturer columns after any vender copy.
                    if (mfrAsVenderCheck.isSelected()) {
                        product.setBigDecimal("VENDER_ID", product.getBigDecimal("MFR_ID"));
                        product.setString("VENDER_NUM", product.getString("MFR_CODE"));
                        product.setString("VENDER_NAME", product.getString("MFR_NAME"));
                    }
                    product.post();
                }
            } finally {
                suppressEvents = orig;
                updateActionStates();

                if (!initialized)
                    disableEditing();
            }
        }

        /**
         * Checks a changed ALLOC_QTY before it is stored: it is rounded to the class's QTY_DIGIT,
         * must not be negative, needs a destination PUC type (and a vender in venderMode), and its
         * increase must fit both the product's remaining quantity and the line's TASK_QTY; the
         * product total in recordSets[0] is updated here.
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception, DataSetException {
            // The unchanged-value test compares the raw input before rounding.
            if (suppressEvents || newValue.getBigDecimal().compareTo(dataSet.getBigDecimal("ALLOC_QTY")) == 0)
                return;
            boolean initialized = PurchaseApplicationAllocatingFrame.this.initialized;
            if (!initialized)
                enableEditing();

            try {
                // Rounding is half up to QTY_DIGIT places, e.g. 3.456 with QTY_DIGIT 2 becomes
                // 3.46.
                if (!newValue.isNull())
                    newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));

                if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
                    throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("DLP_DTL.ALLOC_QTY"), BigDecimal.ZERO));

                // 以下用来判断分配数量不能超出单据数量
                DataRow dr = new DataRow(destDataSet, "JOB_DOC_NUM");
                dr.setString("JOB_DOC_NUM", dataSet.getString("JOB_DOC_NUM"));
                // Locating by JOB_DOC_NUM also positions destDataSet for changed, which copies its
                // fields into a new result.
                destDataSet.locate(dr, Locate.FIRST);
                if (destDataSet.isNull("PUC_TYPE")) {
                    JOptionPane.showMessageDialog(PurchaseApplicationAllocatingFrame.this,
                            MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("PUC_TYPE.PUC_TYPE")), getTitle(),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                } else {
                    if (venderMode && destDataSet.isNull("VENDER_NUM")) {
                        JOptionPane.showMessageDialog(PurchaseApplicationAllocatingFrame.this,
                                MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                // The total is matched on UNIT_ID, PUA_NUM and PROD_ID only, since one total spans
                // all destinations.
                int row = recordSets[0].locate(0, new String[] { "UNIT_ID", "PUA_NUM", "PROD_ID" },
                        new Object[] { dataSet.getBigDecimal("UNIT_ID"), dataSet.getString("PUA_NUM"), dataSet.getBigDecimal("PROD_ID") }, 0);
                if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                    recordSets[0].getRecord(row).getField("ALLOC_QTY").setNumber(recordSets[0].getRecord(row).getField("ALLOC_QTY").getNumber().subtract(dataSet.getBigDecimal("ALLOC_QTY"))); // 先回退本次编辑的产品数量
                } else {

                    // Worked example: TASK_QTY 100 with 70 allocated leaves 30; moving a line from
                    // 20 to 45 uses 25, which fits, and the total becomes 95; moving it to 55 uses
                    // 35 and is rejected.
                    BigDecimal qtyAvailable = recordSets[0].getRecord(row).getField("TASK_QTY").getNumber().subtract(recordSets[0].getRecord(row).getField("ALLOC_QTY").getNumber()); // 当前可用数=原数量-已使用分配数（未扣除本次编辑数量）

                    BigDecimal qtyUsed = newValue.getBigDecimal().subtract(dataSet.getBigDecimal("ALLOC_QTY")); // 本次编辑使用的分配数量
                    if (qtyUsed.compareTo(qtyAvailable) > 0 || newValue.getBigDecimal().compareTo(dataSet.getBigDecimal("TASK_QTY")) > 0)
                        throw new DataSetException(resources.getString("MSG_ALLOC_QTY_EXCEEDS_LIMIT"));
                    recordSets[0].getRecord(row).getField("ALLOC_QTY").setNumber(recordSets[0].getRecord(row).getField("ALLOC_QTY").getNumber().add(qtyUsed));// 扣除本次使用数量
                }
            } finally {
                if (!initialized)
                    disableEditing();
            }
        }
    }

    /** 供应商分配数据集行过滤监听器 */
    private class DlpDtlDataSetRowFilterListener implements RowFilterListener {
        /**
         * Applies to the flat quantity lines the same grouping and filter rule as the pivot
         * filter: with allocating set every row passes, and otherwise the filter panel and each
         * checked group key must match the current group row.
         */
        @Override
        public void filterRow(ReadRow row, RowFilterResponse response) {
            boolean initialized = PurchaseApplicationAllocatingFrame.this.initialized;
            if (!initialized)
                enableEditing();

            boolean match = allocating || (filterPanel.match(row)
                    && (!puaCheck.isSelected() && !prodCheckBox.isSelected() && !allocateNewCheckBox.isSelected() || (!puaCheck.isSelected() || row.getString("PUA_NUM").equals(allocationData.getString("PUA_NUM"))
                            && row.getBigDecimal("UNIT_ID").compareTo(allocationData.getBigDecimal("UNIT_ID")) == 0)
                            && (!prodCheckBox.isSelected() || (autoCheckBox.isSelected() ? row.getBigDecimal("PROD_CLS_ID").compareTo(allocationData.getBigDecimal("PROD_CLS_ID")) == 0
                                    : row.getBigDecimal("PROD_ID").compareTo(allocationData.getBigDecimal("PROD_ID")) == 0))
                            && (!allocateNewCheckBox.isSelected() || row.getString("JOB_DOC_NUM").equals(allocationData.getString("JOB_DOC_NUM")))));

            if (match)
                response.add();
            else
                response.ignore();

            if (!initialized)
                disableEditing();
        }
    }

    /**
     * 允许输入
     */
    private void enableEditing() {		
        // Opens insert on the result and line data sets and delete on the line and group data
        // sets, then sets initialized; callers record whether they made this call and call
        // disableEditing only then, so nested handlers do not close editing too early.
        this.allocDataSet2.setEnableInsert(true);
        this.destinationQtyView.setEnableInsert(true);
        this.boxLookupDataSet.setEnableInsert(true);
        this.allocTdDataSet.setEnableInsert(true);
        this.allocDataSet.setEnableInsert(true);
        this.allocDataSet3.setEnableInsert(true);
        this.allocBxiDataSet.setEnableInsert(true);
        this.allocBoxDataSet.setEnableInsert(true);
        this.allocationData.setEnableInsert(true);
        this.allocDetailDataSet.setEnableInsert(true);
        this.allocBxiDataSet.setEnableDelete(true);
        this.allocBoxDataSet.setEnableDelete(true);
        this.allocDataSet.setEnableDelete(true);
        this.allocDataSet3.setEnableDelete(true);
        this.allocationData.setEnableDelete(true);
        this.allocDetailDataSet.setEnableDelete(true);
        this.initialized = true;
    }

    /**
     * 禁止输入
     */
    private void disableEditing() {
        // Clears initialized and turns delete off again on every data set enableEditing opened for
        // deletion, with insert set per data set as listed.
        this.boxLookupDataSet.setEnableInsert(false);
        this.allocTdDataSet.setEnableInsert(false);
        this.allocDataSet2.setEnableInsert(false);
        this.destinationQtyView.setEnableInsert(false);
        this.allocDataSet.setEnableInsert(false);
        this.allocDataSet3.setEnableInsert(false);
        this.allocBxiDataSet.setEnableInsert(true);
        this.allocBoxDataSet.setEnableInsert(true);
        this.allocationData.setEnableInsert(false);
        this.allocDetailDataSet.setEnableInsert(false);
        this.allocBxiDataSet.setEnableDelete(false);
        this.allocBoxDataSet.setEnableDelete(false);
        this.allocDataSet.setEnableDelete(false);
        this.allocDataSet3.setEnableDelete(false);
        this.allocationData.setEnableDelete(false);
        this.allocDetailDataSet.setEnableDelete(false);
        this.initialized = false;
    }	

    /**
     * 拆单
     */
    private class AllocateAction extends AbstractAction {
		
        /**
         * Creates new instance with state.
         */
        AllocateAction() {
            super(DataModel.getDefault().getCaption("ALLOCATE"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                SMALL_ICON
                , new ImageIcon(
                        getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/allocate.png")
                        )
                );
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALLOCATE"));
        }
		
        /**
         * Allocates the selected detail rows: in flat mode each selected row's internal ID is
         * collected, the cursor moved to it and allocateRows run; in batch mode allocateRecords
         * reads the selection itself; events are muted throughout and restored in finally.
         */
        @Override
        public void actionPerformed(ActionEvent ae) {
            boolean unInitialized = false;

            if(!initialized) {
                unInitialized = true;
                enableEditing();
            }
			
            long[] rows;

            // Visible positions are turned into internal row IDs before allocating, because
            // allocation can change which rows the filters show.
            if(detailTable.getSelectedRowCount() > 1) {
                final int[] selectedRows = detailTable.getSelectedRows();
				
                rows = new long[selectedRows.length];
				
                for(int i = 0;i < selectedRows.length;i++) {
                    detailTable.getDataSet().goToRow(selectedRows[i]);
                    rows[i] = detailTable.getDataSet().getInternalRow();
                }
            } else {
                rows = new long[] {detailTable.getDataSet().getInternalRow()};
            }

            Boolean automaticViewRefresh = suppressEvents;
            suppressEvents = true;

            try {
                if(!batchAllocating) {
                    //row by row
                    for(long row : rows) {
                        if(detailTable.getDataSet().getInternalRow() != row)
                            detailTable.getDataSet().goToInternalRow(row);

                        allocateRows();
                    }
                }
                //one-time-trip
                else {
                    allocateRecords(AllocateType.SINGLE);
                }
            } finally {
                suppressEvents = automaticViewRefresh;
                updateActionStates();

                if(unInitialized)
                    disableEditing();
            }
			
            // Going to the current row again refreshes the cursor on the detail view after the
            // writes.
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
        } // actionPerformed
    }

    /**
     * 全部拆单
     */
    private class AllocateAllAction extends AbstractAction {
        /**
         * Creates new instance with state.
         */
        AllocateAllAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("ALL_OF"), DataModel.getDefault().getCaption("ALLOCATE")), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON
                        , new ImageIcon(
                                getClass().getClassLoader()
                                .getResource("com/jalratro/workbench/resources/buttons/selectAll.png")
                                )
                        );
            }

            putValue(SHORT_DESCRIPTION, MessageFormat.format(DataModel.getDefault().getCaption("ALL_OF"), DataModel.getDefault().getCaption("ALLOCATE")));
        }

        /**
         * Traverses the detail table and calls {@link
         * #allocateRows()} for each row, or allocates all in one call.
         * 
         * @param ae The action event.
         */
        public void actionPerformed(ActionEvent ae) {
            // Allocates every detail row: in flat mode the cursor walks the view from first while
            // in bounds and allocateRows runs per row; in batch mode allocateRecords walks all
            // rows; events are muted and editing opened as needed.
            boolean unInitialized = false;

            if(!initialized) {
                unInitialized = true;
                enableEditing();
            }

            Boolean automaticViewRefresh = suppressEvents;
            suppressEvents = true;

            try {
                // The walk covers only the rows the detail view currently shows after grouping and
                // filtering.
                if(!batchAllocating) {
                    //row by row
                    detailTable.getDataSet().first();

                    while(detailTable.getDataSet().inBounds()) {
                        allocateRows();
                        detailTable.getDataSet().next();
                    }
                }
                //one-time-trip
                else {
                    allocateRecords(AllocateType.ALL);
                }
            } finally {
                suppressEvents = automaticViewRefresh;
                updateActionStates();

                if(unInitialized)
                    disableEditing();
            }

            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
        } // actionPerformed
    }

    /**
     * Loads, in the background, the detail records of the selected documents
     * and the list of those documents, then fills the data sets with them.
     */
    private void loadData() {
        // Runs on the worker: for each document it fetches the detail records, adds them to the
        // quantity and box record sets with UNIT_ID and PUA_NUM set, then lists the document
        // headers with one filter covering all documents; it returns the headers, the quantity
        // records and the box records in that order.
        class RecordLoadWorker implements WireWorker.Worker {
            public Object work() throws Throwable {
                VariantHolder holder = new VariantHolder();
                VariantHolder holder2 = new VariantHolder();

                RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());

                PurchaseApplication purchaseApplication = proxy
                        .newStub(PurchaseApplication.class);

                // The filter is an OR of one AND node per document, each requiring UNIT_ID equal
                // to unitId and PUA_NUM equal to that document number.
                ConditionTree ct = new ConditionTree();
                ConditionJointNode root = new ConditionJointNode("OR");

                ct.setRoot(root);

                RecordFormat puaRf = new RecordFormat("@");
                RecordFormat puarRf = new RecordFormat("@");

                // Record formats are taken from the line data sets' columns, so fetched records
                // line up with the lines allocate() later builds from them.
                DataSetHelper.saveMetaToRecordFormat(allocDataSet, puaRf);
                DataSetHelper.saveMetaToRecordFormat(allocBxiDataSet, puarRf);

                RecordSet recordSet0 = new RecordSet(puaRf);
                RecordSet recordSet1 = new RecordSet(puarRf);

                // Clones of the formats are kept in recordFormats so allocate() can create
                // per-destination record sets in the same layout.
                recordFormats = new RecordFormat[] {(RecordFormat)puaRf.clone(),
                        (RecordFormat)puarRf.clone()};
                recordSetTemplates = new RecordSet[] {new RecordSet(recordFormats[0]),
                        new RecordSet(recordFormats[1])};

                for (int i = 0; i < docNumbers.length; i++) {
                    ConditionJointNode node = new ConditionJointNode("AND");

                    ct.addChildLast(ct.getRoot(), node);

                    ConditionLeafNode label = new ConditionLeafNode("UNIT_ID", RecordFieldFormat.NUMBER, "=");

                    label.setNumber(unitId);
                    ct.addChildLast(node, label);
                    label = new ConditionLeafNode("PUA_NUM", RecordFieldFormat.STRING, "=");
                    label.setString(docNumbers[i]);
                    ct.addChildLast(node, label);

                    Object[] arg = new Object[] {unitId, docNumbers[i]};

                    // The holder gets three record sets, with slots 1 and 2 prepared for the
                    // quantity and box records read below.
                    TransientRecordSet[] trs = new TransientRecordSet[3];

                    trs[1] = new TransientRecordSet();
                    trs[2] = new TransientRecordSet();
                    holder2.value = trs;
                    // A false return throws the server message, which fails the whole load.
                    if (!purchaseApplication.get(arg, holder2, holder))
                        throw new RemoteException((String)holder.value);

                    // Each quantity record is copied and stamped with the owner unit and document
                    // number, and its ALLOC_QTY starts at zero so the running total begins empty.
                    for (int j = 0; j < ((RecordSet[])holder2.value)[1].recordCount(); j++) {
                        Record record = recordSet0.append();

                        record.copyFrom(
                                ((RecordSet[])holder2.value)[1].getRecord(j),
                                null);
                        record.post();
                        recordSet0.getCurrentRecord().getField("UNIT_ID").setNumber(unitId);
                        recordSet0.getCurrentRecord().getField("PUA_NUM").setString(
                                docNumbers[i]);
                        recordSet0.getCurrentRecord().getField("ALLOC_QTY").setNumber(BigDecimal.ZERO);
                    }

                    // Box records are copied and stamped the same way, without resetting
                    // ALLOC_BOX.
                    for (int j = 0; j < ((RecordSet[])holder2.value)[2].recordCount(); j++) {
                        Record record = recordSet1.append();

                        record.copyFrom(
                                ((RecordSet[])holder2.value)[2].getRecord(j),
                                null);
                        record.post();
                        recordSet1.getCurrentRecord().getField("UNIT_ID").setNumber(unitId);
                        recordSet1.getCurrentRecord().getField("PUA_NUM").setString(
                                docNumbers[i]);
                    }
                }

                HashMap argMap = new HashMap();

                argMap.put("filter", ct);

                VariantHolder listHolder = new VariantHolder();

                listHolder.value = new TransientRecordSet();
                // One list call with the combined filter returns the header rows of all documents.
                if (!purchaseApplication.list(argMap, listHolder, holder))
                    throw new RemoteException((String)holder.value);

                return new RecordSet[] {(RecordSet)listHolder.value, recordSet0, recordSet1};
            }
        }

        wireWorker.setWorker(new RecordLoadWorker());

        class RecordLoadHook implements WireWorker.Hook {
            /**
             * Stores the fetched records, loads the headers, rebuilds the groups, switches the
             * views for batch mode and sets vender column visibility, with editing opened for the
             * duration when it was closed.
             */
            public void hook(Object outcome) {
                wireWorker.setHook(null);
                wireWorker.setCorrector(null);
                wireWorker.setResumer(null);

                boolean shouldDisableEditing = false;

                if (!initialized) {
                    enableEditing();
                    shouldDisableEditing = true;
                }

                // The two placeholders are replaced at once by the fetched quantity and box
                // records.
                recordSets = new RecordSet[] {new RecordSet(), new RecordSet()};
                recordSets[0] = ((RecordSet[])outcome)[1];
                recordSets[1] = ((RecordSet[])outcome)[2];

                DataSetHelper.loadFromRecordSet(allocDetailDataSet, ((RecordSet[])
                        outcome)[0]);
                refreshSelection();
                hideCheckBoxes();
                refreshVenderColumns();
                if (shouldDisableEditing)
                    disableEditing();
            }
        }

        wireWorker.setHook(new RecordLoadHook());
        wireWorker.start();
    }

    /**
     * Starts {@code loadData()} and fills the lookup data-sets, the combo boxes
     * and the column settings of the allocation data-sets from the reference
     * data made by {@code loadReferenceData()}.
     * <P>
     * The parameter outcome is an array of 8 items:<BR>
     * &nbsp;&nbsp;Progress code record set (used for the progress combo-box) <BR>
     * &nbsp;&nbsp;Edition record set (used for the edition data-set) <BR>
     * &nbsp;&nbsp;Color record set (used for the color data-set) <BR>
     * &nbsp;&nbsp;Specification record set (used for the specification
     * data-set) <BR>
     * &nbsp;Spec value list (expanded key values of the Td data-sets) <BR>
     * &nbsp;Spec caption map (expanded key captions of the Td data-sets) <BR>
     * &nbsp;Default expanded-key value (of the Td data-sets) <BR>
     * &nbsp;Business type record set (used for the destination type combo-box)
     */
    private void applyData(Object outcome) throws Exception {
        // loadData only starts the background load of the documents; the rest of this method
        // configures lookups and views meanwhile, and its hook fills the lines' sources later.
        loadData();

        Object[] data = (Object[])outcome;

        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet)data[1]);
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet)data[2]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet)data[3]);
        DataSetHelper.loadFromRecordSet(lookupDataSet, (RecordSet)data[0]);

        RecordSet pucTypeRs = (RecordSet)data[7];

        DataSetHelper.loadFromRecordSet(pucTypeDataSet, pucTypeRs);

        Vector keyValue = new Vector();

        // Only the progress codes "PG" and "CN" are offered in the progress combo.
        for (int i = 0; i < ((RecordSet)data[0]).recordCount(); i++) {
            String code = ((RecordSet)data[0]).getRecord(i).getField("CODE")
                    .getString();

            if (code.equals("PG") || code.equals("CN")) {
                keyValue.add(new CodeValue(
                        code,
                        ((RecordSet)data[0]).getRecord(i).getField("DESCRIPTION")
                        .getString()));
            }
        }
        progressCombo.setModel(new DefaultComboBoxModel<CodeValue>(keyValue));

        Vector keyValue2 = new Vector();

        // The destination type combo starts with a blank entry; when real types exist the first
        // real one is selected so new destinations get a type by default.
        keyValue2.add(new CodeValue("", ""));
        for (int i = 0; i < pucTypeRs.recordCount(); i++) {
            keyValue2.add(new CodeValue(
                    pucTypeRs.getRecord(i).getField("PUC_TYPE").getString(),
                    pucTypeRs.getRecord(i).getField("DESCRIPTION").getString()));
        }
        destTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(keyValue2));
        if (destTypeCombo.getItemCount() > 1)
            destTypeCombo.setSelectedIndex(1);

        // BoolStr converts the system parameter value into the initial state of the auto-close
        // box.
        autoCloseCheckBox.setSelected(BoolStr.getBoolean(autoCloseParam));

        // The destination index covers PUC_TYPE, VENDER_ID and END_UNIT_ID when the header has no
        // vender, since each destination then names its own vender, and PUC_TYPE and END_UNIT_ID
        // otherwise.
        destDataSet.addIndex(new SortDescriptor(
                "UIDX$",
                (allocDetailDataSet.isNull("VENDER_NUM")) ?
                new String[] {"PUC_TYPE", "VENDER_ID", "END_UNIT_ID"} :
                new String[] {"PUC_TYPE", "END_UNIT_ID"},
                new boolean[1],
                Locale.getDefault().toString(), 3), null);

        // Detail and result grids get the multi-line spec headers from SpecHelper, grouped by
        // SPEC_GRP_ID.
        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        // Key and value columns define how each pivot view groups rows and which value columns it
        // sums and lets the user edit; SPEC_NUM is the expanded key, with its values, captions and
        // default taken from data[4], data[5] and data[6].
        allocDataSet3.setKeyColumns(new String[] {
                "PUA_NUM:*=UNIT_ID",
                "JOB_DOC_NUM",
                "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE",
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "MFR_CODE=MFR_ID;MFR_NAME",
                "*=REMARKS;USED_QTY;USED_VAL"
        });
        allocDataSet3.setValueColumns(new String[] { "TASK_QTY=#S", "ALLOC_QTY=#S",
                                                                    "TASK_VAL=S"
        });
        allocDataSet3.setEnabledValueColumns(new String[] { "TASK_QTY",
                                                                                 "ALLOC_QTY", "TASK_VAL"
        });
        allocDataSet3.setExpandedKeyValues( (ArrayList)data[4]);
        allocDataSet3.setExpandedKeyCaptions( (HashMap)data[5]);
        allocDataSet3.setExpandedKeyName("SPEC_NUM");
        allocDataSet3.setDefaultExpandedKeyValue( (Variant)data[6]);
        allocDataSet3.setArrangeType(TdArrangeType.byColumn);
        allocBoxDataSet.setKeyColumns(new String[] {
                "PUA_NUM:*=UNIT_ID",
                "JOB_DOC_NUM",
                "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE",
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "MFR_CODE=MFR_ID;MFR_NAME",
                "*=TASK_BOX;USED_BOX;ALLOC_BOX;REMARKS"
        });
        allocBoxDataSet.setValueColumns(new String[] { "QTY=#S"});
        allocBoxDataSet.setEnabledValueColumns(new String[] {"QTY"});
        allocBoxDataSet.setExpandedKeyValues( (ArrayList)data[4]);
        allocBoxDataSet.setExpandedKeyCaptions( (HashMap)data[5]);
        allocBoxDataSet.setExpandedKeyName("SPEC_NUM");
        allocBoxDataSet.setDefaultExpandedKeyValue( (Variant)data[6]);
        allocBoxDataSet.setArrangeType(TdArrangeType.byColumn);

        resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        resultTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        allocVendTdDataSet.setKeyColumns(new String[] {
                "PUA_NUM:*=UNIT_ID",
                "JOB_DOC_NUM",
                "PUC_TYPE=PUC_TYPE_DESC",
                "VENDER_NUM=VENDER_ID;VENDER_NAME",
                "END_UNIT_CODE=END_UNIT_ID;END_UNIT_NAME",
                "JOB_DOC_NUM",
                "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "MFR_CODE=MFR_ID;MFR_NAME",
                "*=REMARKS"
        });
        allocVendTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
                                                                             "DELIV_QTY=#S", "DELIV_VAL=S"
        });
        allocVendTdDataSet.setEnabledValueColumns(new String[] {"QTY", "VAL"});
        allocVendTdDataSet.setExpandedKeyValues( (ArrayList)data[4]);
        allocVendTdDataSet.setExpandedKeyCaptions( (HashMap)data[5]);
        allocVendTdDataSet.setExpandedKeyName("SPEC_NUM");
        allocVendTdDataSet.setDefaultExpandedKeyValue( (Variant)data[6]);
        allocTdDataSet.setKeyColumns(new String[] {
                "PUA_NUM:*=UNIT_ID",
                "JOB_DOC_NUM",
                "PUC_TYPE=PUC_TYPE_DESC",
                "VENDER_NUM=VENDER_ID;VENDER_NAME",
                "END_UNIT_CODE=END_UNIT_ID;END_UNIT_NAME",
                "JOB_DOC_NUM",
                "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "MFR_CODE=MFR_ID;MFR_NAME",
                "*=BOX;REMARKS"
        });

        allocTdDataSet.setValueColumns(new String[] { "QTY=#S"});
        allocTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
        allocTdDataSet.setExpandedKeyValues( (ArrayList)data[4]);
        allocTdDataSet.setExpandedKeyCaptions( (HashMap)data[5]);
        allocTdDataSet.setExpandedKeyName("SPEC_NUM");
        allocTdDataSet.setDefaultExpandedKeyValue( (Variant)data[6]);
        // Every line column is made read-only, then only ALLOC_QTY and ALLOC_BOX are opened again,
        // so users can change nothing but the allocation.
        for (int i = 0; i < allocDataSet.columnCount(); i++)
            allocDataSet.getColumn(i).setEditable(false);
        for (int i = 0; i < allocBxiDataSet.columnCount(); i++)
            allocBxiDataSet.getColumn(i).setEditable(false);
        allocDataSet.getColumn("ALLOC_QTY").setEditable(true);
        allocBxiDataSet.getColumn("ALLOC_BOX").setEditable(true);
        allocBoxDataSet.getColumn("ALLOC_BOX").setEditable(true);
    }

    /**
     * Runs on the worker and returns the eight reference items in the order applyData expects; it
     * also reads the auto-close parameter into autoCloseParam as a side effect.
     */
    private Object loadReferenceData() {
        Object[] data = new Object[8];

        data[0] = SysCodeHelper.getRecordSet("PSX_PROG");
        data[1] = SysCodeHelper.getRecordSet("EDITION");
        data[2] = ColorHelper.getRecordSet();
        data[3] = SpecHelper.getRecordSet();
        data[4] = SpecHelper.getSpecValues();
        data[5] = SpecHelper.getSpecCaptions();
        data[6] = SpecHelper.getDefaultSpecNumber();
        data[7] = BusinessTypeHelper.getByUserDocType(null, "PUC");
        autoCloseParam = SysParameterHelper.getValue(
                "PSX_AUTO_CLOSE_WHEN_EXPECTATION_REACHED");
        return data;
    }

    /**
     * Finds the rows of allocDataSet that have the UNIT_ID, PUA_NUM and
     * JOB_DOC_NUM of its current row and the PROD_CLS_ID, COLOR_ID and EDITION
     * of the current allocDataSet3 row.
     *
     * @return the internal row numbers of the rows found
     */
    private long[] findUnitRows() {
        // Matches allocDataSet's current document and destination keys with the current pivot
        // row's class, color and edition, so every flat line behind one pivot cell is found.
        ArrayList rows = new ArrayList();
        DataRow rowToFind = new DataRow(allocDataSet, new String[] {"UNIT_ID",
                                                                        "PUA_NUM", "JOB_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION"
        });

        rowToFind.setBigDecimal("UNIT_ID", allocDataSet.getBigDecimal("UNIT_ID"));
        rowToFind.setString("PUA_NUM", allocDataSet.getString("PUA_NUM"));
        rowToFind.setString("JOB_DOC_NUM", allocDataSet.getString("JOB_DOC_NUM"));
        rowToFind.setBigDecimal("PROD_CLS_ID",
                                                        allocDataSet3.getBigDecimal("PROD_CLS_ID"));
        rowToFind.setBigDecimal("COLOR_ID", allocDataSet3.getBigDecimal("COLOR_ID"));
        rowToFind.setString("EDITION", allocDataSet3.getString("EDITION"));

        // first match, then each following match
        if (allocDataSet.locate(rowToFind, Locate.FIRST)) {
            rows.add(allocDataSet.getInternalRow());
            while (allocDataSet.locate(rowToFind, 2))
                rows.add(allocDataSet.getInternalRow());
        }

        // The collected internal rows are unboxed into a long array in the order they were found.
        long[] indexes = new long[rows.size()];

        for (int i = 0; i < rows.size(); i++)
            indexes[i] = (Long) rows.get(i);
        return indexes;
    }

    /**
     * When allocating in batch, toggles the two option check boxes and hides them.
     */
    private void hideCheckBoxes() {
        // In batch mode both spread boxes are clicked, which fires their listeners and binds the
        // pivot views, and then hidden, leaving those views in place.
        if (batchAllocating) {
            autoCheckBox.doClick();
            autoCheckBox.setVisible(false);
            autoFillCheckBox.doClick();
            autoFillCheckBox.setVisible(false);
        }
    }

    /**
     * Enables actions from row counts: allocate needs destinations plus quantity or box lines,
     * destination delete and clear need destinations, result delete and clear need quantity or box
     * results, and generate needs destinations and result delete enabled.
     */
    private void updateActionStates() {
        if (destDataSet.getRowCount() > 0) {
            if (allocDataSet.getRowCount() > 0 || allocBoxDataSet.getRowCount() > 0) {
                allocateAction.setEnabled(true);
                allocateAllAction.setEnabled(true);
            } else {
                allocateAction.setEnabled(false);
                allocateAllAction.setEnabled(false);
            }
        } else {
            allocateAction.setEnabled(false);
            allocateAllAction.setEnabled(false);
        }

        if (destDataSet.getRowCount() > 0) {
            destinationDeleteAction.setEnabled(true);
            destinationClearAction.setEnabled(true);
        } else {
            destinationDeleteAction.setEnabled(false);
            destinationClearAction.setEnabled(false);
        }

        if (allocDataSet2.getRowCount() > 0 || allocTdDataSet.getRowCount() > 0) {
            resultDeleteAction.setEnabled(true);
            resultClearAction.setEnabled(true);
        } else {
            resultDeleteAction.setEnabled(false);
            resultClearAction.setEnabled(false);
        }

        generateAction.setEnabled(destDataSet.getRowCount() > 0 &&
                                                            resultDeleteAction.isEnabled());

        // The count shows the rows of the data set the result table currently shows, after
        // filtering.
        countLabel.setText(java.lang.Integer.toString(resultTable.getDataSet().
                getRowCount()));
    }

    /**
     * Bundle of this package named Res, read for the check box captions and for the prompt and
     * limit messages.
     */
    private static ResourceBundle resources = ResourceBundle
            .getBundle(PurchaseApplicationAllocatingFrame.class.getPackage()
                    .getName()
                    + ".Res");

    /**
     * Closes the frame.
     */
    private class CloseAction extends AbstractAction {
        /**
         * Creates new instance with state.
         */
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON
                        , new ImageIcon(
                                getClass().getClassLoader()
                                .getResource("com/jalratro/workbench/resources/buttons/close.png")
                                )
                        );
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        /**
         * Firing the closing event routes the button through the same prompt as the frame's close
         * box.
         */
        public void actionPerformed(ActionEvent e) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    /**
     * Keeps the allocation in step with edits of the destination allocation data set.
     */
    private class DestAllocDataSetEditListener extends EditAdapter {
        /**
         * Refreshes the allocating area.
         * 
         * @see #refreshSelection()
         */
        public void deleted(DataSet dataSet) {
            // Removing a destination changes the groups and the lines, so both are rebuilt;
            // allocate() keeps allocations held by remaining results.
            refreshSelection();
            allocate();
        }

        /**
         * Sets the PUC type of the inserted row, from the only PUC type row
         * or else from {@link #destTypeCombo}.
         * 
         * @param dataSet The destination allocation data set.
         */
        @Override
        public void inserted(DataSet dataSet) {
            // A new destination takes the only PUC type when exactly one exists, otherwise the
            // code of the type selected in the combo; the blank combo entry gives an empty code,
            // which validatePucType rejects on post.
            boolean unInitialized = false;

            if(!initialized) {
                unInitialized = true;
                enableEditing();
            }
			
            try {
                if(pucTypeDataSet.rowCount()==1){
                    dataSet.setString("PUC_TYPE", pucTypeDataSet.getString("PUC_TYPE"));

                }
                //Whatever we're set to, set that value
                else if(destTypeCombo.getSelectedItem() != null)
                    dataSet.setString("PUC_TYPE", ((CodeValue) destTypeCombo.getSelectedItem()).code.toString());
            } finally {
                if(unInitialized)
                    disableEditing();
            }
        }

        /**
         * Refreshes the allocation area if new rows are to be allocated at
         * once, and allocates.
         * 
         * @param dataSet The destination allocation data set.
         */
        @Override
        public void added(final DataSet dataSet) {
            // Only destination grouping depends on the destination rows, so groups are rebuilt
            // just then; allocate() always runs to build the new destination's lines.
            if(allocateNewCheckBox.isSelected())
                refreshSelection();

            allocate();
        }

        /**
         * Validates Pending Adds.
         * 
         * @param dataSet The destination allocation data set.
         * @param proposedValues The proposed POST values.
         */
        @Override
        public void adding(final DataSet dataSet, final ReadWriteRow proposedValues) throws Exception {
            // Every post of a new or edited destination must carry a PUC type.
            validatePucType(dataSet, proposedValues, null);
        }

        /**
         * Validation.
         * 
         * @param dataSet The destination allocation data set.
         * @param proposedValues The proposed POST values.
         */
        @Override
        public void updating(final DataSet dataSet, final ReadWriteRow proposedValues, final ReadRow originalValues) throws Exception {
            validatePucType(dataSet, proposedValues, originalValues);
        }
    }

    /**
     * Validations and <i>lookups</i> for the end unit code.
     */
    private class DestAllocDataSetEndUnitCodeColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Validates and performs additional duties.
         * 
         * @param dataSet The destination allocation data set.
         * @param column The end unit code column.
         * @param proposedValue The proposed end unit code value. 
         * @see #endUnitRecord
         */
        public void validate(final DataSet dataSet, final Column column, Variant proposedValue) {
            // Empty text unlinks the end unit and also clears the warehouse, since warehouses are
            // looked up under the end unit.
            if(proposedValue.getString().length() == 0) {

                /*
                 * De-associate.
                 */
                proposedValue.setNull(1);
                dataSet.setAssignedNull("END_UNIT_ID");
                dataSet.setAssignedNull("END_UNIT_NAME");

                dataSet.setAssignedNull("END_WAREH_ID");
                dataSet.setAssignedNull("END_WAREH_CODE");
                dataSet.setAssignedNull("END_WAREH_NAME");
            }
            else {
                /*
                 * Lookup.
                 */
                if(endUnitRecord == null || !endUnitRecord.getField("UNIT_NUM").getString().equals(proposedValue.getString())) {
                    // The server lookup, for units of kind "VE" under unitId, runs only when the
                    // code did not come from the dialog; failures are wrapped as code 1004 errors
                    // bound to the column.
                    VariantHolder records = new VariantHolder();

                    records.value = new TransientRecordSet();

                    VariantHolder error = new VariantHolder();

                    try {
                        if(!SysUnitHelper.get(unitId, proposedValue.toString(), "VE", true, PurchaseApplicationAllocatingFrame.this, records, error))
                            throw new Exception((String) error.value);

                        endUnitRecord = ((RecordSet) records.value).getRecord(0);
                        proposedValue.setString(endUnitRecord.getField("UNIT_NUM").getString());
                    } catch(Exception exception) {
                        throw new DataAwareException(1004, exception.getMessage(), column);
                    }
                }

                dataSet.setBigDecimal("END_UNIT_ID", endUnitRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("END_UNIT_NAME", endUnitRecord.getField("UNIT_NAME").getString());

                // A changed end unit always clears the warehouse fields, because the old warehouse
                // belongs to the old unit.
                dataSet.setAssignedNull("END_WAREH_ID");
                dataSet.setAssignedNull("END_WAREH_CODE");
                dataSet.setAssignedNull("END_WAREH_NAME");

                // The record is dropped so the next validate looks up again unless the dialog
                // fills it first.
                endUnitRecord = null;
            }
        }
    }

    /**
     * Rejects a destination whose PUC_TYPE is null or empty; the error names the PUC_TYPE_DESC
     * column the grid shows.
     */
    private void validatePucType(DataSet set, ReadWriteRow destinationaddrrow, ReadRow mem)
            throws Exception {
        if (destinationaddrrow.isNull("PUC_TYPE")
                || destinationaddrrow.getString("PUC_TYPE").length() <= 0) {
            throw new ColumnRequiredException(destinationaddrrow.getColumn("PUC_TYPE_DESC"));
        }
    }

    public PurchaseApplicationAllocatingFrame() {
        // Builds the components, loads each filter panel's saved settings and wires the filter
        // listeners; a failure inside initComponents is printed and construction goes on.
        setBounds(0, 0, 800, 600);
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Settings are stored under the class path with dots replaced by slashes plus "#" and the
        // panel name, e.g.
        // com/jalratro/crosslink/purchase/application/client/PurchaseApplicationAllocatingFrame#processingShieldPanel.
        filterPanel.loadConfig(allocDataSet,
                PurchaseApplicationAllocatingFrame.class.getName().replace('.', '/') + "#" + filterPanel.getName());
        // A changed filter refilters the detail lines and refreshes buttons only while the shield
        // box is checked.
        filterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
            public void filter(ReadRow row) {
                if (shieldCheck.isSelected()) {
                    detailTable.getDataSet().refilter();
                    updateActionStates();
                }
            }
        });

        resultFilterPanel.loadConfig(allocDataSet2,
                PurchaseApplicationAllocatingFrame.class.getName().replace('.', '/') + "#" + resultFilterPanel.getName());
        // A changed result filter refilters the results only while the result shield box is
        // checked.
        resultFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
            public void filter(ReadRow row) {
                if (allocCheckBox.isSelected()) {
                    resultTable.getDataSet().refilter();
                }
            }
        });

        pack();
    }

    /**
     * Allocates box lines in one pass: for each chosen row of allocBoxDataSet it finds its
     * per-destination source record and the product's box total, adds up to the remaining boxes to
     * the matching result, records the amount on the line and adds it to the total; a product with
     * no remaining boxes ends the whole pass.
     */
    private void allocateRecords(AllocateType method) {
        try {
            // The result shield is clicked off first, which hides the result filter panel.
            if (allocCheckBox.isSelected()) {
                allocCheckBox.doClick();
            }
            String[] polkRecord = new String[] { "UNIT_ID", "PUA_NUM", "JOB_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                    "EDITION", "EGN_STR" };
            String[] polkRecordSpec = new String[] { "UNIT_ID", "PUA_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION",
                    "EGN_STR" };
            // SINGLE walks the detail table's selected rows, ALL walks every row index up to the
            // table's row count.
            int[] arrInt = detailTable.getSelectedRows();
            int fori = 0;
            switch (method) {
                case ALL:
                    fori = detailTable.getRowCount();
                    break;
                case SINGLE:
                    fori = arrInt.length;
                    break;
            }
            for (int f = 0; f < fori; f++) {
                if (method.equals(AllocateType.SINGLE)) {
                    allocBoxDataSet.goToRow(arrInt[f]);
                } else {
                    allocBoxDataSet.goToRow(f);
                }
                Object[] puaj = new Object[] { allocBoxDataSet.getBigDecimal("UNIT_ID"),
                        allocBoxDataSet.getString("PUA_NUM"), allocBoxDataSet.getString("JOB_DOC_NUM"),
                        allocBoxDataSet.getBigDecimal("PROD_CLS_ID"), allocBoxDataSet.getBigDecimal("COLOR_ID"),
                        allocBoxDataSet.getString("EDITION"), allocBoxDataSet.getString("EGN_STR") };
                // The per-destination source record is matched on seven keys, the product total on
                // six keys without JOB_DOC_NUM.
                int docNo2 = docRecordSets[1].locate(0, polkRecord, puaj, 0);
                Object[] qtyk = new Object[] { allocBoxDataSet.getBigDecimal("UNIT_ID"),
                        allocBoxDataSet.getString("PUA_NUM"), allocBoxDataSet.getBigDecimal("PROD_CLS_ID"),
                        allocBoxDataSet.getBigDecimal("COLOR_ID"), allocBoxDataSet.getString("EDITION"),
                        allocBoxDataSet.getString("EGN_STR") };
                int indexSum = recordSets[1].locate(0, polkRecordSpec, qtyk, 0);

                // Remaining boxes are the product's TASK_BOX minus its ALLOC_BOX total; zero or
                // less returns at once, skipping any later rows too.
                BigDecimal taskBox_diff = recordSets[1].getRecord(indexSum).getField("TASK_BOX").getNumber()
                        .subtract(recordSets[1].getRecord(indexSum).getField("ALLOC_BOX").getNumber());
                if (taskBox_diff.compareTo(BigDecimal.ZERO) <= 0) {
                    return;
                }
                BigDecimal temp = BigDecimal.ZERO;
                BigDecimal qty2 = allocBoxDataSet.getBigDecimal("TASK_BOX");
                // Lines with no boxes to split are passed over.
                if (qty2.compareTo(BigDecimal.ZERO) > 0) {
                    DataRow key1 = new DataRow(allocTdDataSet, polkRecord);
                    key1.setBigDecimal("UNIT_ID", allocBoxDataSet.getBigDecimal("UNIT_ID"));
                    key1.setString("PUA_NUM", allocBoxDataSet.getString("PUA_NUM"));
                    key1.setString("JOB_DOC_NUM", allocBoxDataSet.getString("JOB_DOC_NUM"));
                    key1.setBigDecimal("PROD_CLS_ID", allocBoxDataSet.getBigDecimal("PROD_CLS_ID"));
                    key1.setBigDecimal("COLOR_ID", allocBoxDataSet.getBigDecimal("COLOR_ID"));
                    key1.setString("EDITION", allocBoxDataSet.getString("EDITION"));
                    key1.setString("EGN_STR", allocBoxDataSet.getString("EGN_STR"));
                    // A missing result row is created from the source record with COLOR_CODE and
                    // spread quantities, after the destination is checked for a PUC type (and a
                    // vender in venderMode).
                    if (!allocTdDataSet.locate(key1, Locate.FIRST)) {
                        boxLookupDataSet.insertRow(false);
                        DataSetHelper.loadRowFromRecord(allocTdDataSet,
                                docRecordSets[1].getRecord(docNo2));
                        try {
                            allocTdDataSet.setString("COLOR_CODE", ColorHelper
                                    .getByColorId(allocTdDataSet.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SpecHelper.fillInEigenString(key1.getString("EGN_STR"), allocTdDataSet, "QTY", true);

                        // The destination is found by the line's JOB_DOC_NUM so its fields go into
                        // the new result row.
                        DataRow temp_dr = new DataRow(destDataSet, "JOB_DOC_NUM");
                        temp_dr.setString("JOB_DOC_NUM", puaj[2].toString());
                        destDataSet.locate(temp_dr, Locate.FIRST);

                        if (destDataSet.isNull("PUC_TYPE")) {
                            JOptionPane.showMessageDialog(this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                            DataModel.getDefault().getCaption("PUC_TYPE.PUC_TYPE")), this.getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        if (venderMode && destDataSet.isNull("VENDER_NUM")) {
                            JOptionPane.showMessageDialog(this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                            DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), this.getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        allocTdDataSet.setString("JOB_DOC_NUM", destDataSet.getString("JOB_DOC_NUM"));
                        if (venderMode) {
                            allocTdDataSet.setBigDecimal("VENDER_ID", destDataSet.getBigDecimal("VENDER_ID"));
                            allocTdDataSet.setString("VENDER_NUM", destDataSet.getString("VENDER_NUM"));
                            allocTdDataSet.setString("VENDER_NAME", destDataSet.getString("VENDER_NAME"));
                        } else {
                            allocTdDataSet.setBigDecimal("VENDER_ID", allocDetailDataSet.getBigDecimal("VENDER_ID"));
                            allocTdDataSet.setString("VENDER_NUM", allocDetailDataSet.getString("VENDER_NUM"));
                            allocTdDataSet.setString("VENDER_NAME", allocDetailDataSet.getString("VENDER_NAME"));
                        }
                        allocTdDataSet.setString("END_UNIT_CODE", destDataSet.getString("END_UNIT_CODE"));
                        allocTdDataSet.setString("PUC_TYPE", destDataSet.getString("PUC_TYPE"));
                        if (taskBox_diff.compareTo(qty2) > 0) {
                            temp = qty2;
                        } else {
                            temp = taskBox_diff;
                        }
                        boxLookupDataSet.setBigDecimal("BOX", temp);
                        allocTdDataSet.post();
                    } else {
                        BigDecimal temp_int0 = qty2.subtract(allocTdDataSet.getBigDecimal("BOX"));
                        if (temp_int0.compareTo(taskBox_diff) <= 0) {
                            temp = temp_int0;
                        } else {
                            temp = taskBox_diff;
                        }
                        if (temp.compareTo(BigDecimal.ZERO) > 0) {
                            allocTdDataSet.setBigDecimal("BOX", allocTdDataSet.getBigDecimal("BOX").add(temp));
                            boxLookupDataSet.post();
                            allocTdDataSet.post();

                        } else {
                            temp = BigDecimal.ZERO;
                        }
                    }
                    // With the manufacturer as vender, the current result's vender fields are
                    // overwritten from its manufacturer columns.
                    if (mfrAsVenderCheck.isSelected()) {
                        resultTable.getDataSet().setBigDecimal("VENDER_ID", resultTable.getDataSet().getBigDecimal("MFR_ID"));
                        resultTable.getDataSet().setString("VENDER_NUM", resultTable.getDataSet().getString("MFR_CODE"));
                        resultTable.getDataSet().setString("VENDER_NAME", resultTable.getDataSet().getString("MFR_NAME"));
                        resultTable.getDataSet().post();
                    }
                    // Callers mute events, so writing ALLOC_BOX here skips the column listener's
                    // validate and changed, which would otherwise add the boxes to the total a
                    // second time.
                    allocBoxDataSet.setBigDecimal("ALLOC_BOX", temp);
                    recordSets[1].getRecord(indexSum).getField("ALLOC_BOX")
                            .setNumber(recordSets[1].getRecord(indexSum).getField("ALLOC_BOX").getNumber().add(temp));
                }
            }
        } finally {
            // Vender column visibility is refreshed even when the pass ends early or throws.
            refreshVenderColumns();
        }
    }

    /**
     * Allocates quantities for the current flat line, or for every flat line behind the current
     * pivot row: each line adds up to the product's remaining quantity to its result row, its
     * ALLOC_QTY is set to the result's QTY and the amount added is added to the product total; a
     * product with no remaining quantity ends the call.
     */
    private void allocateRows() {
        // busy lets every result row pass the result filters so locate finds results the filter
        // panel hides; it is cleared and the results refiltered in finally.
        this.busy = true;
        allocDataSet2.refilter();
        destinationQtyView.refilter();
        try {
            final String[] projRecord = new String[] { "UNIT_ID", "PUA_NUM", "JOB_DOC_NUM", "PROD_ID" };
            final String[] projRecordSum = new String[] { "UNIT_ID", "PUA_NUM", "PROD_ID" };
            long[] queriedInt;
            // On the flat view the current line is used; on the pivot view findUnitRows gathers
            // the flat lines behind the pivot row.
            if (detailTable.getDataSet() == allocDataSet) {
                queriedInt = new long[1];
                queriedInt[0] = allocDataSet.getInternalRow();
            } else {
                queriedInt = findUnitRows();
            }
            for (long rowNo : queriedInt) {
                if (allocDataSet.getInternalRow() != rowNo) {
                    allocDataSet.goToInternalRow(rowNo);
                }
                Object[] pk = new Object[] { allocDataSet.getBigDecimal("UNIT_ID"),
                        allocDataSet.getString("PUA_NUM"), allocDataSet.getString("JOB_DOC_NUM"),
                        allocDataSet.getBigDecimal("PROD_ID") };
                // The per-destination source record is matched on four keys, the product total on
                // three keys without JOB_DOC_NUM.
                int docNo2 = docRecordSets[0].locate(0, projRecord, pk, 0);
                Object[] qtyk = new Object[] { allocDataSet.getBigDecimal("UNIT_ID"),
                        allocDataSet.getString("PUA_NUM"), allocDataSet.getBigDecimal("PROD_ID") };
                int indexSum = recordSets[0].locate(0, projRecordSum, qtyk, 0);
                // Remaining quantity is the product's TASK_QTY minus its ALLOC_QTY total; zero or
                // less returns at once, skipping the other lines.
                BigDecimal taskQty_diff = recordSets[0].getRecord(indexSum).getField("TASK_QTY").getNumber()
                        .subtract(recordSets[0].getRecord(indexSum).getField("ALLOC_QTY").getNumber());
                if (taskQty_diff.compareTo(BigDecimal.ZERO) <= 0) {
                    return;
                }
                BigDecimal temp = BigDecimal.ZERO;
                BigDecimal qty2 = allocDataSet.getBigDecimal("TASK_QTY");
                // Lines whose TASK_QTY is not positive are passed over.
                if (qty2.compareTo(BigDecimal.ZERO) > 0) {
                    DataRow key2 = new DataRow(allocDataSet2, projRecord);
                    key2.setBigDecimal("UNIT_ID", (BigDecimal)pk[0]);
                    key2.setString("PUA_NUM", pk[1].toString());
                    key2.setString("JOB_DOC_NUM", pk[2].toString());
                    key2.setBigDecimal("PROD_ID", (BigDecimal)pk[3]);
                    if (allocDataSet2.locate(key2, Locate.FIRST)) {
                        // For an existing row only the missing part is added to QTY, e.g.
                        // line 8, QTY 5, free 10 adds 3 and gives QTY 8.
                        BigDecimal temp_int0 = qty2.subtract(allocDataSet2.getBigDecimal("QTY"));
                        if (temp_int0.compareTo(taskQty_diff) <= 0) {
                            temp = temp_int0;
                        } else {
                            temp = taskQty_diff;
                        }
                        if (temp.compareTo(BigDecimal.ZERO) > 0) {
                            allocDataSet2.setBigDecimal("QTY", allocDataSet2.getBigDecimal("QTY").add(temp));
                            allocDataSet2.post();
                        } else {
                            temp = BigDecimal.ZERO;
                        }
                    } else {
                        if (taskQty_diff.compareTo(qty2) > 0) {
                            temp = qty2;
                        } else {
                            temp = taskQty_diff;
                        }
                        allocDataSet2.insertRow(false);
                        DataSetHelper.loadRowFromRecord(allocDataSet2, docRecordSets[0]
                                .getRecord(docNo2), true);

                        // The destination is found by the line's JOB_DOC_NUM; a missing PUC type,
                        // or a missing vender in venderMode, stops the call with a message before
                        // the new row is filled in.
                        DataRow temp_dr = new DataRow(destDataSet, "JOB_DOC_NUM");
                        temp_dr.setString("JOB_DOC_NUM", pk[2].toString());
                        destDataSet.locate(temp_dr, Locate.FIRST);

                        if (destDataSet.isNull("PUC_TYPE")) {
                            JOptionPane.showMessageDialog(this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                            DataModel.getDefault().getCaption("PUC_TYPE.PUC_TYPE")), this.getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        if (venderMode && destDataSet.isNull("VENDER_NUM")) {
                            JOptionPane.showMessageDialog(this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                            DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), this.getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        allocDataSet2.setString("JOB_DOC_NUM", destDataSet.getString("JOB_DOC_NUM"));
                        if (venderMode) {
                            allocDataSet2.setBigDecimal("VENDER_ID", destDataSet.getBigDecimal("VENDER_ID"));
                            allocDataSet2.setString("VENDER_NUM", destDataSet.getString("VENDER_NUM"));
                            allocDataSet2.setString("VENDER_NAME", destDataSet.getString("VENDER_NAME"));
                        } else {
                            allocDataSet2.setBigDecimal("VENDER_ID", allocDetailDataSet.getBigDecimal("VENDER_ID"));
                            allocDataSet2.setString("VENDER_NUM", allocDetailDataSet.getString("VENDER_NUM"));
                            allocDataSet2.setString("VENDER_NAME", allocDetailDataSet.getString("VENDER_NAME"));
                        }
                        allocDataSet2.setString("END_UNIT_CODE", destDataSet.getString("END_UNIT_CODE"));
                        allocDataSet2.setString("PUC_TYPE", destDataSet.getString("PUC_TYPE"));
                        allocDataSet2.setBigDecimal("QTY", temp);
                        allocDataSet2.post();
                    }
                    // With the manufacturer as vender, the current result's vender fields are
                    // overwritten from its manufacturer columns.
                    if (mfrAsVenderCheck.isSelected()) {
                        resultTable.getDataSet().setBigDecimal("VENDER_ID", resultTable.getDataSet()
                                .getBigDecimal("MFR_ID"));
                        resultTable.getDataSet().setString("VENDER_NUM", resultTable.getDataSet()
                                .getString("MFR_CODE"));
                        resultTable.getDataSet().setString("VENDER_NAME", resultTable.getDataSet()
                                .getString("MFR_NAME"));
                        resultTable.getDataSet().post();
                    }
                    // ALLOC_QTY on the line takes the result row's QTY, as the rebuild does; the
                    // summary total is increased by this run's amount so it caps later rows of the
                    // same product.
                    allocDataSet.setBigDecimal("ALLOC_QTY", allocDataSet2.getBigDecimal("QTY"));
                    recordSets[0].getRecord(indexSum).getField("ALLOC_QTY")
                            .setNumber(recordSets[0].getRecord(indexSum).getField("ALLOC_QTY").getNumber().add(temp));
                    allocDataSet.post();
                }
            }
        } finally {
            refreshVenderColumns();
            busy = false;
            allocDataSet2.refilter();
            destinationQtyView.refilter();
        }
    }

    /**
     * Must be called once after construction: stores the caller's shared list and map, the
     * document numbers, the owner unit and the mode, registers this frame and its numbers, then
     * adds the frame to the work area and shows it, which fires the open event that starts
     * loading.
     */
    public void bindParent(ArrayList<JInternalFrame> openFrames, HashMap<String, ArrayList<String>> columnsByTable, String[] docNumbers,
            BigDecimal unitId, boolean batchAllocating) {
        this.openFrames = openFrames;
        this.columnsByTable = columnsByTable;
        this.docNumbers = docNumbers;
        this.unitId = unitId;
        // batchAllocating fixes for the frame's lifetime whether boxes or quantities are allocated
        // and which results generate sends.
        this.batchAllocating = batchAllocating;
        openFrames.add(this);
        // Each document number is added to the shared "PUA" list so others can see it is held by
        // an open frame; internalFrameClosed removes them again.
        for (int i = 0; i < docNumbers.length; i++) {
            columnsByTable.get("PUA").add(docNumbers[i]);
        }
        Workbench.workArea.add(this);
        show();
    }

    private void checkResolveAuthority() {
        VariantHolder vh = new VariantHolder();
        // The permission check for "PURCHASE_APPLICATION_RESOLVE" runs on the worker; its result
        // decides whether the frame stays open after loading.
        refreshAfterWork = SysUserPaHelper.validate(null, "PURCHASE_APPLICATION_RESOLVE", Global.UNKNOWN_ID, vh);
    }

    private void refreshVenderColumns() {
        // Reads VENDER_NUM from the current header row: with no header vender and no
        // manufacturer-as-vender, each destination must name its own vender.
        venderMode = allocDetailDataSet.isNull("VENDER_NUM") && !mfrAsVenderCheck.isSelected();
        // Destination vender number and name are shown only in venderMode, using 1 to show and 0
        // to hide as in initComponents.
        venderTable.getDataSet().getColumn("VENDER_NUM").setVisible(venderMode ? 1 : 0);
        venderTable.getDataSet().getColumn("VENDER_NAME").setVisible(venderMode ? 1 : 0);
    }
}
