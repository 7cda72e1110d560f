package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContractGenerate;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class PurchaseContractGenerateFrame extends FunctionFrame {
    private boolean clearing = false;
    private JRadioButton sdbModeRadio;
    private JRadioButton docModeRadio;
    private JdbComboBox pucTypeCombo;
    private JLabel bxiEnabledLabel;
    private JdbComboBox bxiEnabledCombo;
    private DataSetFilterPanel filterPanel;
    private JCheckBox filterOptionCheckBox;
    private JComboBox docTypeCombo;
    private JLabel fromDateLabel;
    private JDatePicker fromDatePicker;
    private JLabel toDateLabel;
    private JDatePicker toDatePicker;
    private JButton searchButton;
    private JdbTable destinationTable;
    private JCheckBox autoAllocateCheckBox;
    private DataSetFilterPanel demandFilterPanel;
    private JCheckBox autoActionCheck;
    private JCheckBox docTypeOptionCheck;
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    private StorageDataSet configSet;
    private StorageDataSet demandSet;
    private StorageDataSet demandDetailSet;
    private StorageDataSet venderDataSet;
    private StorageDataSet destinationDataSet;
    private StorageDataSet allocationSet;
    
    private StorageDataSet bxiDemandSet; 
    private TdDataSet bxiView;
    private StorageDataSet demandBxiDataSet;
    private TdDataSet demandBxiSet;
    private StorageDataSet destinationBxiDataSet;
    private TdDataSet allocateBoxDataSet;
    private StorageDataSet allocDataSet;
    private TdDataSet allocTdDataSet;  
    
    private boolean allocating3 = false;
    private boolean allocating2 = false;
    private boolean deleteInProgress = false;
    private boolean autoAllocate = false;
    private boolean deletingRow = false;
    private boolean navigationBlocked = false;
    private boolean bxiMode = false;     
    private DemandClearButtonAction demandClearButtonAction = new DemandClearButtonAction();
    private VenderClearButtonAction venderClearButtonAction = new VenderClearButtonAction();
    
    private enum DataSetType { 
    	DMD_DTL, DMD_TD_DTL, DMD_BXI, 
    	DST_DTL, DST_TD_DTL, DST_BXI, 
    	RST_DTL_ALLOC, RST_BXI_ALLOC, 
    };
    
    private class DestinationDeleteButtonAction extends AbstractAction {
        public DestinationDeleteButtonAction() { 
        	super(DataModel.getDefault().getCaption("DELETE_LINE"), (Icon)(null)); 
        	if (!Beans.isDesignTime()) { 
        		this.putValue(Action.SMALL_ICON, new ImageIcon(PurchaseContractGenerateFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png"))); 
        		this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE")); 
        	} 
        }    
        public void actionPerformed(ActionEvent e) {
            if(!wireWorker.isIdle()) {
                return;
            } 
            DataSet ds = destinationTable.getDataSet();            
            if(ds == null) {
                ds = bxiMode ? allocateBoxDataSet : destinationDataSet;
            }
            // Nothing is deleted on a closed set, or on an empty one unless a new row is being
            // edited. An unposted new row can still be discarded.
            if(!ds.isOpen() || (ds.isEmpty() && !ds.isEditingNewRow())) {
                return;
            }
            if (destinationTable.getSelectedRowCount() > 1) {
            	int[] selectedRows = destinationTable.getSelectedRows();
            	long[] internalRows = new long[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++) {
                	// Moving the cursor to every selected row first, then reading its internal id,
                	// captures the full selection before anything is removed.
                	ds.goToRow(selectedRows[i]);
                	internalRows[i] = ds.getInternalRow();
                }
                
                // Rows are deleted by internal row id, not by view position, because each delete
                // shifts the positions of the rows after it. Deleting by the saved view indexes
                // would remove the wrong rows or run past the end.
                for (long row : internalRows) {
                	ds.goToInternalRow(row);
                	ds.deleteRow();
                }
            } else {
            	ds.deleteRow();
            }
        }
    }
    
    private class DestinationDataSetDmdQtyChangeListener extends ColumnChangeAdapter { 
        @Override
        public void changed(DataSet data, Column column, Variant value) {
            // The guard flags stop this listener from running again while allocation, clearing or
            // row deletion is already changing the destination rows. Without it, writing the
            // allocation set could feed back into this same handler.
            if(allocating2 || clearing || allocating3 || deletingRow) {
                return;
            }
            try {
                // The allocating3 flag also silences the demand navigation listener, so locating
                // rows in the allocation set does not start refreshAllocation part way through.
                allocating3 = true;                
                refilterTable(true);                
                DataRow r = buildLocateRow(DataSetType.RST_DTL_ALLOC);
                r.setBigDecimal("VENDER_ID",     data.getBigDecimal("VENDER_ID"));
                r.setString("DMD_DOC_TYPE",      data.getString("DMD_DOC_TYPE"));
                r.setString("DMD_DOC_NUM",       data.getString("DMD_DOC_NUM"));
                r.setBigDecimal("PROD_ID",       data.getBigDecimal("PROD_ID"));
                // A quantity of zero removes the matching allocation row rather than storing a
                // zero line. A non-zero quantity inserts or updates the row located by vendor,
                // document type, document number and product.
                if(value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                    if(allocationSet.locate(r, com.borland.dx.dataset.Locate.FIRST)) {
                    	allocationSet.deleteRow();
                    }
                } else {
                    saveRow(allocationSet, "QTY", data, r, getColumnNames(allocationSet));
                }
            } finally {
                refilterTable(false);                
                allocating3 = false;
                updateControlStates();
            }
        }
    	
        @Override
        public void validate(DataSet data, Column column, Variant value) throws Exception, DataSetException {
            if(allocating2 || clearing || allocating3 || deletingRow) {
                return;
            } 
            // Work is done only when the value is null or differs from the current QTY. Setting
            // the same quantity again leaves the demand totals as they are.
            if(value.isNull() || data.getBigDecimal("QTY").compareTo(value.getBigDecimal()) != 0) {
                // Null or blank input is treated as zero, so the zero branch in changed() then
                // removes the allocation row.
                if (value.isNull() || (value.toString().trim().length() == 0)) {
                    value.setBigDecimal(BigDecimal.ZERO);
                    data.setBigDecimal("QTY", BigDecimal.ZERO);
                } else if(value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    JOptionPane.showMessageDialog(PurchaseContractGenerateFrame.this,
                        MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("B$DOC_DTL.DMD_QTY"),
                            BigDecimal.ZERO.toString()
                        ),
                        PurchaseContractGenerateFrame.this.getTitle(),
                        JOptionPane.ERROR_MESSAGE
                    );
                    // A negative entry is rejected by putting back the previous QTY, so the column
                    // never holds a value below zero.
                    value.setBigDecimal(data.getBigDecimal("QTY"));
                    return;
                } else {
                    if(autoAllocate || autoAllocateCheckBox.isSelected()) {
                        // Move the demand detail cursor to the row matching the edited destination row
                        boolean prevDeletionInProgress = deleteInProgress;
                        try {
                            // Setting deleteInProgress here keeps the navigation listener from
                            // calling refreshAllocation while the demand cursor is only being
                            // repositioned.
                            deleteInProgress = true;
                            DataRow gr = buildLocateRow(DataSetType.DMD_DTL);
                            gr.setString("DMD_DOC_TYPE", data.getString("DMD_DOC_TYPE"));
                            gr.setString("DMD_DOC_NUM",  data.getString("DMD_DOC_NUM"));
                            gr.setBigDecimal("PROD_ID",  data.getBigDecimal("PROD_ID"));
                            demandDetailSet.locate(gr, com.borland.dx.dataset.Locate.FIRST);
                        } finally {
                            deleteInProgress = prevDeletionInProgress;                        
                        }
                    }
                    // Only the change in quantity is checked against the unallocated amount. For
                    // example, with QTY 10 and UAL_QTY 5, the new value 15 passes (15 - 10 = 5,
                    // not below 5), but 16 is refused.
                    if(demandDetailSet.getBigDecimal("UAL_QTY").compareTo(value.getBigDecimal().subtract(data.getBigDecimal("QTY"))) < 0) {
                        JOptionPane.showMessageDialog(PurchaseContractGenerateFrame.this,
                            MessageFormat.format(
                                DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                                DataModel.getDefault().getCaption("ALLOCATE") + DataModel.getDefault().getCaption("PSC_DTL.QTY"),
                                DataModel.getDefault().getCaption("B$DOC_DTL.DMD_QTY")
                            ),
                            PurchaseContractGenerateFrame.this.getTitle(),
                            JOptionPane.ERROR_MESSAGE
                         );
                        value.setBigDecimal(data.getBigDecimal("QTY"));
                    } else {
                        // ASG_QTY moves by the same difference, so 10 to 15 adds 5. UAL_QTY is
                        // then worked out again as DMD_QTY minus ASG_QTY. For example, with
                        // DMD_QTY 20 and ASG_QTY 15, UAL_QTY becomes 5.
                        demandDetailSet.setBigDecimal("ASG_QTY",
                            demandDetailSet.getBigDecimal("ASG_QTY").add(
                               value.getBigDecimal().subtract(
                                   data.getBigDecimal("QTY")
                               )
                            )
                        );
                        demandDetailSet.setBigDecimal("UAL_QTY",
                            demandDetailSet.getBigDecimal("DMD_QTY").subtract(demandDetailSet.getBigDecimal("ASG_QTY"))
                        );
                    }
                }
            }
        }
    } 
        
    private class DmdDataSetRowFilterListener implements RowFilterListener {
        public void filterRow(ReadRow set, RowFilterResponse response) {
            if(demandFilterPanel.match(set)) {
                response.add();
            } else {
                response.ignore();
            }
            
        }
    }
    
    private class DocModeRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
             // Any failure while loading document types is ignored, so the rest of the mode switch
             // still runs.
             try {
                 loadDocTypes();
             } catch( Exception e) {}
             
             // When BXI_ENABLED is true the schema is "DOC", and when it is false the schema is
             // "DOC_BXI". Both branches set the same PROGRESS = CK and SUSPENDED = F bound.
             if(BoolStr.getBoolean(configSet.getString("BXI_ENABLED"))) {
                 String docType;
                 if(docTypeCombo.getSelectedItem() != null) {
                     docType = ((CodeValue)docTypeCombo.getSelectedItem()).code.toString();
                 } else {
                     docType = "";
                 }
                 
                 ConditionTree bound = new ConditionTree();
                 ConditionJointNode root = new ConditionJointNode("AND");
                 bound.setRoot(root);
                 ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", 22, "=");
                 progress.setString("CK");
                 bound.addChildLast(bound.getRoot(), progress);
                 ConditionLeafNode suspended = new ConditionLeafNode("SUSPENDED", 22, "=");
                 suspended.setString("F");
                 bound.addChildLast(bound.getRoot(), suspended);
                 filterPanel.getVariables().put("PRIV_PCG","PURCHASE_CONTRACT_GENERATE");
                 filterPanel.getVariables().put("DOC_TYPE", docType);
                 filterPanel.getVariables().put("BOUND", bound);
                 filterPanel.setSchema("DOC"); 
             } else {
                 String docType;
                 if(docTypeCombo.getSelectedItem() != null) {
                     docType = ((CodeValue)docTypeCombo.getSelectedItem()).code.toString();
                 } else {
                     docType = "";
                 }
                 
                 ConditionTree bound = new ConditionTree();
                 ConditionJointNode root = new ConditionJointNode("AND");
                 bound.setRoot(root);
                 ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", 22, "=");
                 progress.setString("CK");
                 bound.addChildLast(bound.getRoot(), progress);
                 ConditionLeafNode suspended = new ConditionLeafNode("SUSPENDED", 22, "=");
                 suspended.setString("F");
                 bound.addChildLast(bound.getRoot(), suspended);
                 filterPanel.getVariables().put("PRIV_PCG","PURCHASE_CONTRACT_GENERATE");
                 filterPanel.getVariables().put("DOC_TYPE", docType);
                 filterPanel.getVariables().put("BOUND", bound);
                 filterPanel.setSchema("DOC_BXI");                 
             }

             fromDateLabel.setVisible(true);
             fromDatePicker.setVisible(true);
             fromDatePicker.setEnabled(true);
             toDateLabel.setVisible(true);
             toDatePicker.setVisible(true);
             toDatePicker.setEnabled(true);  
             
             try {
            	 // Setting clearing while every set is emptied stops the column change and
            	 // navigation listeners from acting on each row as it is deleted.
            	 clearing = true;
                 demandSet.deleteAllRows();
                 bxiDemandSet.deleteAllRows();
                 bxiView.deleteAllRows();
                 demandDetailSet.deleteAllRows();
                 demandBxiDataSet.deleteAllRows();
                 demandBxiSet.deleteAllRows();
                 venderDataSet.deleteAllRows();
                 destinationDataSet.deleteAllRows();
                 destinationBxiDataSet.deleteAllRows();    
                 allocateBoxDataSet.deleteAllRows();
                 allocationSet.deleteAllRows();
                 allocDataSet.deleteAllRows();
                 allocTdDataSet.deleteAllRows();                        
             } finally {
            	 clearing = false;
             }
             updateControlStates();  
       }
    }  
    
    private class DmdBxiTdDataSetRowFilterListener implements RowFilterListener {
        public void filterRow(ReadRow set, RowFilterResponse response) {
            if(demandFilterPanel.match(set)) {
                response.add();
            } else {
                response.ignore();
            }
        }
    }
    
    private class DmdBxiTdDataSetLoadRowListener implements LoadRowListener {

        public void loadRow(int row, ReadWriteRow wr) {
            try {
                wr.setString("COLOR_CODE",
                    ColorHelper.getByColorId(wr.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
            } catch(Exception e) {
            }
            
            // EGN_STR is used as-is. A null value would make the split below fail, because only
            // the color lookup is wrapped in a try block.
            String eigenString = wr.getString("EGN_STR");            
            SpecHelper.fillInEigenString(eigenString, wr, "QTY", true);
            
            // For rows whose SAT_ID is the unknown id, the block spec id is taken from the text
            // before the first "=" in EGN_STR. It must parse as a number and match a known spec,
            // or this throws. All other rows have the block spec fields set to null.
            if(wr.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                String[] eigenNums = eigenString.split("=");
                BigDecimal blkSpecId = new BigDecimal(eigenNums[0]);
                wr.setBigDecimal("BLK_SPEC_ID", blkSpecId);
                wr.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
            } else {
                wr.setAssignedNull("BLK_SPEC_ID");
                wr.setAssignedNull("BLK_SPEC_NUM");
            }   
            
        }
    }

    
    private class DmdDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent event) {            
            // Allocation is not refreshed when both detail sets are empty, or while any bulk
            // change flag is set. In those states the cursor moves come from the code itself, not
            // from the user.
            if((demandDetailSet.isEmpty() && demandBxiSet.isEmpty()) || allocating2 || deleteInProgress || deletingRow
            		|| navigationBlocked || clearing || allocating3) {
                return;
            } 
            refreshAllocation();
        }
    }     
  
    private class GenerateAction extends AbstractAction {
        public GenerateAction() { 
        	super(DataModel.getDefault().getCaption("GENERATE"), (Icon)(null)); 
        	if (!Beans.isDesignTime()) { 
        		this.putValue(Action.SMALL_ICON, new ImageIcon(PurchaseContractGenerateFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/generate.png"))); 
        		this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE")); 
        	} 
        }   
        public void actionPerformed(ActionEvent e) {

            wireWorker.setWorker(
                new WireWorker.Worker() {
                    public Object work() throws Throwable {
                        RecordSet rs = new RecordSet();
                        // In bxi mode the box allocation set is sent; otherwise the plain
                        // allocation set is sent. Only one of them goes to the server.
                        if(bxiMode) {
                        	DataSetHelper.saveToRecordSet(allocTdDataSet, rs, true, null);
                        } else {
                            DataSetHelper.saveToRecordSet(allocationSet, rs, true, null);
                        }
                         
                        HashMap<String, Object> options = new HashMap<String, Object>();
                        // If neither mode radio button is selected, no SOURCE option is put in the
                        // map.
                        if(sdbModeRadio.isSelected()) {
                            options.put("SOURCE", "DMD");
                        } else if(docModeRadio.isSelected()) {
                            options.put("SOURCE", "DOC");
                        }
                        options.put("FINISH_PURCHASE", BoolStr.getString(docTypeOptionCheck.isSelected()));

                         
                        // These required-field checks run inside the worker. Throwing here ends
                        // the run before the remote call, and the exception message tells the user
                        // which field is missing.
                        if(configSet.isNull("PUC_TYPE")) {
                            pucTypeCombo.requestFocusInWindow();
                            throw new Exception(
                                MessageFormat.format(
                                    DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                    DataModel.getDefault().getCaption("PUC_TYPE")
                                )
                            );
                        }                          
                        options.put("PUC_TYPE", configSet.getString("PUC_TYPE"));                         

                        
                        if(configSet.isNull("BXI_ENABLED")) {
                        	bxiEnabledCombo.requestFocusInWindow();
                            throw new Exception(
                                MessageFormat.format(
                                    DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                    DataModel.getDefault().getCaption("PSC.BXI_ENABLED")
                                )
                            );
                        }                          
                        options.put("BXI_ENABLED", configSet.getString("BXI_ENABLED")); 
                        
                        // With auto action selected, PROGRESS is sent as "CK". Otherwise it is
                        // sent as an empty string.
                        if(autoActionCheck.isSelected()) {
                            options.put("PROGRESS", "CK");
                        } else {
                        	options.put("PROGRESS", "");
                        }
                        
                            
                        PurchaseContractGenerate generater = (PurchaseContractGenerate)new RMIProxy(
                            Consumer.getDefaultConsumer().getSession()
                        ).newStub(PurchaseContractGenerate.class);
                        
                        VariantHolder fgScheme = new VariantHolder();
                        // A false result from generate is turned into an error that uses the
                        // message the server placed in fgScheme.
                        if(generater.generate(options, rs, fgScheme)) {
                            return rs;
                        } else {
                            throw new Exception((String)fgScheme.value);
                        }  
                    }
                }
            );
            wireWorker.setHook(
                new WireWorker.Hook() {

                    // The hook runs only after a successful generate and empties every working
                    // set, so allocations that were already sent cannot be sent twice. The
                    // clearing flag is not set here.
                    public void hook(Object obj) {
                        demandSet.deleteAllRows();
                        bxiDemandSet.deleteAllRows();
                        bxiView.deleteAllRows();
                        demandDetailSet.deleteAllRows();
                        demandBxiSet.deleteAllRows();
                        demandBxiSet.deleteAllRows();
                        venderDataSet.deleteAllRows();
                        destinationDataSet.deleteAllRows();
                        destinationBxiDataSet.deleteAllRows();
                        allocateBoxDataSet.deleteAllRows();
                        allocationSet.deleteAllRows();
                        allocDataSet.deleteAllRows();
                        allocTdDataSet.deleteAllRows();
                        
                        updateControlStates();
                    }
                }
            );

            // The generate button returns at once and the worker runs the remote call.
            // updateControlStates runs only from the hook.
            wireWorker.start();
        }
        
    } 
    
}
