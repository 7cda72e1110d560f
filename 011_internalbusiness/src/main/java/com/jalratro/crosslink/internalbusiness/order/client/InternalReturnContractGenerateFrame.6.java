package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContractGenerate;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSplitPane;
import javax.swing.event.InternalFrameEvent;

public class InternalReturnContractGenerateFrame extends FunctionFrame {
    private JdbTable groupTable;
    private StorageDataSet groupDataSet;
    private JCheckBox autoActionCheckBox;
    private JComboBox groupByComboBox;
    private JSplitPane mainSplitPane;
    private ProductInputPanel productInputPanel;
    private TdDataSet bxiDetailData;
    private StorageDataSet groupDetailDataSet;
    private StorageDataSet bxiBackup;
    private TdDataSet bxiGroupData;
    private JCheckBox assistInputCheckBox;
    private StorageDataSet ircTypeDataSet;
    private StorageDataSet bxiSummaryDataSet;
    private StorageDataSet headerData;
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    private boolean suppressEvents = false;
    private boolean filterDisabled = false;
    private boolean bxiEnabled = false;
    private boolean accumulating = false;
    private boolean autoCalcQty = true;
    private BigDecimal selectedId = Global.UNKNOWN_ID;
    private BigDecimal currentId = Global.UNKNOWN_ID;
    private Record blkSpecRecord = null;
    private String defaultFilterType = "DOC";
	private String delivWarehGroupCode = "DELIV_WAREH";
	private String currentDocType = defaultFilterType;
	private JCheckBox delivWarehCheckBox;
	private String textValue = null;
	private JdbTable resultTable;
	private JButton actionButton;
	private StorageDataSet sourceDataSet;
	private DocTypeControl docTypeControl = new DocTypeControl();
	private HashMap<String, RecordSet> groupCache = new HashMap<>();
	private HashMap<String, RecordSet> bxiCache = new HashMap<>();
	private ArrayList<String> columnList = null;
    private class CloseAction extends AbstractAction {

        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            // Icons are loaded only at run time; in a design tool the resource lookup is skipped.
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLOSE"));
        }

        /**
         * Firing the closing event sends the close button through the frame's normal closing
         * handlers.
         */
        public void actionPerformed(ActionEvent e) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    private enum DataSetType {
		DTL,
    	TD_DTL,
    	BXI,
    	GROUP,
    	DTL_K, 
    	BXI_K
    }

    class DocTypeControl {

		private String docType;
		private boolean rcvWarehReqd = false;
		private boolean delivWarehReqd = false;
	    boolean ibcReqd;
	    boolean splEnabled;

	    void resetTypeSettings() {
			docType = null;
			rcvWarehReqd = false;
			delivWarehReqd = false;
			ibcReqd = false;
			splEnabled = false;
		}
	    
	    /**
	     * Reads IRC_TYPE from the current headerData row, so it must be called after that row
	     * holds the new type.
	     */
	    void loadTypeSettings() {
	    	resetTypeSettings();
	    	docType = headerData.getString("IRC_TYPE");
	    	Variant v = new Variant();
	    	// docType is matched against each IRC_TYPE row, and the first match wins. With no
	    	// match, or a null docType, all flags keep their reset value of false.
	    	for (int i = 0; i < ircTypeDataSet.getRowCount(); i++) {
	    		ircTypeDataSet.getVariant("IRC_TYPE",  i,  v);
	    		if (!v.getString().equals(docType)) continue;
	    		ircTypeDataSet.getVariant("RCV_WAREH_REQD", i, v);
	    		rcvWarehReqd = BoolStr.getBoolean(v.getString());
	    		ircTypeDataSet.getVariant("DELIV_WAREH_REQD", i, v);
	    		delivWarehReqd = BoolStr.getBoolean(v.getString());
	    		ircTypeDataSet.getVariant("SPL_ENABLED", i, v);
	    		splEnabled = BoolStr.getBoolean(v.getString());
	    		ircTypeDataSet.getVariant("IBC_REQD", i, v);
	    		ibcReqd = BoolStr.getBoolean(v.getString());
	    		break;
	    	}
	    	
	    }

    }

    private class GenerateAction extends AbstractAction {

        public GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/generate.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "GENERATE"));
        }

        public void actionPerformed(ActionEvent e) {
        	checkReturnType();
        	resultTable.getDataSet().post();
        	// The pending edit is posted first so the row count includes it. With no rows, nothing
        	// is sent and the frame is not made busy.
        	if (resultTable.getDataSet().rowCount() == 0) return;
        	if (delivWarehCheckBox.isSelected()) {
        		// Posted only in delivering-warehouse mode, so warehouse edits still open in the
        		// group table reach the details before they are sent.
        		groupDataSet.post();
        	}
            setBusy(true);

            class GenerateWorker implements WireWorker.Worker {

                @Override
                public Object work() throws Throwable {
                    HashMap params = new HashMap<>();
                    params.put("GROUP_BY", currentDocType);
                    params.put("IRC_TYPE", headerData.getString("IRC_TYPE"));
                    // The server receives the flag as "T" or "F".
                    params.put("BXI_ENABLED", bxiEnabled ? "T" : "F");
                    if (autoActionCheckBox.isSelected()) {
                        // "CK" is sent when the automatic action box is ticked, and an empty
                        // string otherwise.
                        params.put("PROGRESS", "CK");
                    } else {
                        params.put("PROGRESS", "");
                    }
                    RecordSet entryData = new RecordSet();
                    // The payload comes from the same dataset that updating writes to:
                    // bxiGroupData with BXI, groupDetailDataSet without it.
                    if (bxiEnabled) {
                        DataSetHelper.saveToRecordSet(bxiGroupData, entryData,
                                true, null);
                    } else {
                        DataSetHelper.saveToRecordSet(groupDetailDataSet,
                                entryData, true, null);
                    }
                    VariantHolder msg = new VariantHolder();
                    if (!((InternalReturnContractGenerate) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(InternalReturnContractGenerate.class))
                            .generate(params, entryData, msg)) {
                        throw new RemoteException((String) msg.value);
                    }
                    return null;
                }

            }

            wireWorker.setWorker(new GenerateWorker());

            class GenerateHook implements WireWorker.Hook {

                @Override
                public void hook(Object retValue) {
                    // Hook, corrector and resumer are cleared so a later start of the shared
                    // wireWorker does not reuse this run's callbacks.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    // After a successful generate, every working set and both caches are emptied,
                    // so cached group or BXI data from the generated batch cannot return.
                    sourceDataSet.deleteAllRows();
                    bxiSummaryDataSet.deleteAllRows();
                    bxiDetailData.deleteAllRows();
                    groupDataSet.deleteAllRows();
                    groupDetailDataSet.deleteAllRows();
                    bxiBackup.deleteAllRows();
                    bxiGroupData.deleteAllRows();
                    filterDisabled = false;
                    groupCache.clear();
                    bxiCache.clear();
                    JOptionPane.showMessageDialog(InternalReturnContractGenerateFrame.this,
                            DataModel.getDefault().getSentence("MSG_DONE"),
                            getTitle(), 1);
                    refreshState();
                }

            }

            wireWorker.setHook(new GenerateHook());
            wireWorker.start();
        }
    }

    private class ResultBxiDataSetBlkSpecNumColumnCustomEditListener
            implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selectedRec = SpecInProductSelectDialog
                    .select(
                        InternalReturnContractGenerateFrame.this,
                        dataSet.getBigDecimal("PROD_CLS_ID"), false
                    );
                // Cancelling the dialog returns null, which leaves the cell unchanged.
                if (selectedRec != null) {
                    // The whole first selected record is kept in blkSpecRecord for later use. Only
                    // its SPEC_NUM is returned as the cell value.
                    blkSpecRecord = selectedRec.getRecord(0);
                    Variant v = new Variant(16);
                    v.setString(selectedRec.getRecord(0).getField("SPEC_NUM").getString());
                    return v;
                }
            return null;
        }

    }

    private class ResultBxiDataSetColorCodeColumnCustomEditListener
            implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // The BXI and group columns delegate to the listeners of the same column in
            // groupDetailDataSet. This keeps lookup and validation identical in all views, and
            // those listeners must be installed before these are used.
            return groupDetailDataSet.getColumn("COLOR_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class ResultBxiDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws DataSetException, Exception {
            groupDetailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }

    }

    private class ResultBxiDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            groupDetailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }

    }

    private class ResultBxiDataSetProdClsCodeColumnCustomEditListener
            implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return groupDetailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class ResultBxiDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception, DataSetException {
            groupDetailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }

    }

    private class GroupByComboActionListener implements java.awt.event.ActionListener {

    	public void actionPerformed(java.awt.event.ActionEvent event) {
    		String selectedDocType = ((CodeValue)groupByComboBox.getSelectedItem()).code.toString();
    		    		
    		// Picking the current grouping again is ignored, so rows already entered are not
    		// thrown away.
    		if (currentDocType.equals(selectedDocType)) return;

    		// Group and source rows are built for the old grouping key, so they are emptied before
    		// the key changes.
    		groupDataSet.empty();
    		sourceDataSet.empty();

    		currentDocType = selectedDocType;
    		
    		if (currentDocType.equals(delivWarehGroupCode)
    				&& !delivWarehCheckBox.isSelected()) {
    			// doClick is used so the checkbox's own listeners run. Grouping by delivering
    			// warehouse requires the box ticked, and the next line locks it in that state.
    			delivWarehCheckBox.doClick();
    		}
    		delivWarehCheckBox.setEnabled(!currentDocType.equals(delivWarehGroupCode));
    		bindDataSets();
    		refreshColumns();
        }
    }

    private class GroupDataSetDelivWarehNumColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws DataSetException, Exception {
            groupDetailDataSet.getColumn("DELIV_WAREH_NUM").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }

    }

    private class GroupDataSetDelivWarehNumColumnCustomEditListener
            implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return groupDetailDataSet.getColumn("DELIV_WAREH_NUM")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class GroupDataSetEditListener extends EditAdapter {

        @Override
        public void adding(DataSet dataSet, ReadWriteRow newRow)
                throws Exception {
            // A new group row is checked against the header before it is added; there is no old
            // row, so null is passed.
            validateHeader(newRow, null);
        }

        @Override
        public void deleting(DataSet dataSet) throws Exception {
            // Deleting an unposted new row, or deleting under suppressEvents, skips
            // removeGroupEntry because no detail rows depend on it. The finally block always
            // clears the busy state.
            if (suppressEvents || dataSet.isEditingNewRow()) return;
            try {
                setBusy(true);
                removeGroupEntry(dataSet);
            } finally {
                setBusy(false);
            }
        }

        @Override
        public void updating(DataSet dataSet, ReadWriteRow newRow,
                ReadRow oldRow) throws Exception {
            validateHeader(newRow, oldRow);
            // validateHeader runs before this check, so a row is validated even while events are
            // suppressed or while the rows are being accumulated.
            if (suppressEvents || accumulating) {
                return;
            }
            // Detail rows are only rewritten when the receiving warehouse really changed: null to
            // value, value to null, or different text. A change of delivering warehouse also
            // counts, except when grouping by delivering warehouse. In that mode the delivering
            // warehouse is the group key and is not copied.
            if (newRow.isNull("RCV_WAREH_NUM") ^ oldRow.isNull("RCV_WAREH_NUM")
            	|| !newRow.isNull("RCV_WAREH_NUM") 
            		&& !oldRow.isNull("RCV_WAREH_NUM") 
            		&& !newRow.getString("RCV_WAREH_NUM")
            			.equals(oldRow.getString("RCV_WAREH_NUM"))
                || !currentDocType.equals(delivWarehGroupCode) 
                	&& (newRow.isNull("DELIV_WAREH_NUM") 
                			^ oldRow.isNull("DELIV_WAREH_NUM")
                	|| !newRow.isNull("DELIV_WAREH_NUM") 
                		&& !oldRow.isNull("DELIV_WAREH_NUM") 
                		&& !newRow.getString("DELIV_WAREH_NUM")
                		.equals(oldRow.getString("DELIV_WAREH_NUM")))) {
            	// With BXI enabled the detail rows live in bxiGroupData; otherwise they live in
            	// groupDetailDataSet. Both must have the GROUP key columns.
            	StorageDataSet currDataSet = (bxiEnabled) ? bxiGroupData : groupDetailDataSet;
            	DataRow key =  new DataRow(currDataSet, getKeyColumns(DataSetType.GROUP));
            	// DOC groups match detail rows by IBC_NUM. Every other grouping matches them by
            	// DELIV_WAREH_ID.
            	if (currentDocType.equals(defaultFilterType)) {
            		key.setString("IBC_NUM", newRow.getString("IBC_NUM"));
            	} else {
            		key.setBigDecimal("DELIV_WAREH_ID", newRow.getBigDecimal("DELIV_WAREH_ID"));
            	}
    			// If the first locate finds nothing, the loop runs once and writes nothing.
    			boolean found = false;
    			// copy the group row's warehouses and remarks to every matching detail row
    			currDataSet.first();
    			try {
    				// Set before the loop so that the posts below do not trigger this listener
    				// again, and so the navigation listener skips refreshState. The finally block
    				// clears it even if a post throws.
    				accumulating = true;
    				do {
    					if (!found) {
    						// 32: locate the first match
        					found = (currDataSet.locate(key, 32));
    					}
    					if (found) {
    						// Only DOC mode copies the delivering warehouse. In the other modes it
    						// is the key that found these rows, and it must stay unchanged.
    						if (currentDocType.equals(defaultFilterType)) {
    							currDataSet.setBigDecimal("DELIV_WAREH_ID", newRow.getBigDecimal("DELIV_WAREH_ID"));
    							currDataSet.setString("DELIV_WAREH_NUM", newRow.getString("DELIV_WAREH_NUM"));
        						currDataSet.setString("DELIV_WAREH_NAME", newRow.getString("DELIV_WAREH_NAME"));
    						}
    						currDataSet.setBigDecimal("RCV_WAREH_ID", newRow.getBigDecimal("RCV_WAREH_ID"));
    						currDataSet.setString("RCV_WAREH_NUM", newRow.getString("RCV_WAREH_NUM"));
    						currDataSet.setString("RCV_WAREH_NAME", newRow.getString("RCV_WAREH_NAME"));
    						
    						currDataSet.setString("REMARKS", newRow.getString("REMARKS"));
        					currDataSet.post();
        				}
    				
    				// 2: locate the next match
    				} while (found && currDataSet.locate(key, 2));
    			} finally {
    				accumulating = false;
    			}
            }
        }

    }

    private class GroupDataSetIbcNumColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws DataSetException, Exception {
            groupDetailDataSet.getColumn("IBC_NUM").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }

    }

    private class GroupDataSetIbcNumColumnCustomEditListener
            implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return groupDetailDataSet.getColumn("IBC_NUM")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class GroupDataSetNavigationListener implements
            NavigationListener {

        public void navigated(NavigationEvent event) {
            if (suppressEvents || accumulating) {
               return;    
            }
            setBusy(false);
            // Toolbar state is refreshed after each user move in the group table, but not during
            // bulk updates or suppressed events.
            refreshState();
        }

    }

    private class GroupDataSetRcvWarehNumColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws DataSetException, Exception {
            groupDetailDataSet.getColumn("RCV_WAREH_NUM").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }

    }

    private class GroupDataSetRcvWarehNumColumnCustomEditListener
            implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return groupDetailDataSet.getColumn("RCV_WAREH_NUM")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class GroupDeleteAction extends AbstractAction {

        GroupDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Nothing happens when the set is closed, or when it is empty and has no unposted new
            // row.
            if (!groupDataSet.isOpen()
                    || groupDataSet.isEmpty()
                    && !groupDataSet.isEditingNewRow()) {
                return;
            }
            // Internal row ids are collected before any delete, because deleting shifts the
            // visible indexes. For example, with rows 2 and 3 selected, deleting row 2 moves the
            // old row 3 to index 2.
            if (groupTable.getSelectedRowCount() > 1) {
                int[] rows = groupTable.getSelectedRows();
                long[] internalRows = new long[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    groupDataSet.goToRow(rows[i]);
                    internalRows[i] = groupDataSet.getInternalRow();
                }
                for (long k : internalRows) {
                    groupDataSet.goToInternalRow(k);
                    groupDataSet.deleteRow();
                }
            } else {
                groupDataSet.deleteRow();
            }
            refreshState();
        }
    }

    private class GroupNewAction extends AbstractAction {

        public GroupNewAction() {
            super(DataModel.getDefault().getCaption("NEW"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/add.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
        }

        public void actionPerformed(ActionEvent e) {
        	checkReturnType();
            try {
                // New group rows always go after the last row. The false argument is passed to
                // insertRow unchanged.
                groupDataSet.last();
                groupDataSet.insertRow(false);
                refreshState();
            } catch (DataSetException dse) {
                // When exception listeners are registered, they report the error against the group
                // table; without them the exception is rethrown to the caller.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(groupDataSet, groupTable, dse));
                } else {
                    throw dse;
                }
            }
        }
    }

    private class OptionDataSetIrcTypeColumnChangeListener extends ColumnChangeAdapter {

    	@Override
    	public void changed(DataSet dataSet, Column column, Variant newValue) {
    		// Clearing the return type drops all type flags. Any other value reloads them from
    		// ircTypeDataSet.
    		if (newValue.isNull()) {
    			docTypeControl.resetTypeSettings();    			
    		} else {
    			docTypeControl.loadTypeSettings();
    		}
    	}

    }

}
