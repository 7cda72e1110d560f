package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class PurchaseContractGenerateFrame extends FunctionFrame {
	private JPanel contentPanel;
	
	private JdbTable resultTable;
	
	private DataSetFilterPanel allocationFilterPanel;
	private JCheckBox allocationFilterCheckBox;
	
	private JCheckBox spreadedCheckBox;
	
	private boolean clearing = false;

	private JdbComboBox pucTypeCombo;
	private JCheckBox allocateCheckBox;
	private JButton actionButton;
	
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private StorageDataSet demandDetailSet;
	private StorageDataSet destinationDataSet;
	
	private StorageDataSet allocationSet;
	
	private TdDataSet resultTdDataSet;
	private TdDataSet demandBxiSet;
	private TdDataSet allocateBoxDataSet;
	private TdDataSet allocTdDataSet;
	
    private boolean allocating3 = false;
	private boolean allocating2 = false;
	
	private boolean dirty = false;
	private boolean deleteInProgress = false;
	private boolean autoAllocate = false;
	private boolean deletingRow = false;
	private boolean rowsLocked = false;
	private boolean boxMode = false;

	private DemandClearButtonAction demandClearAction = new DemandClearButtonAction();
	
	/**
	 * Identifies which data set buildLocateRow should shape a locate row for.
	 */
	private enum DataSetType {DMD_DTL,
		DMD_TD_DTL, DMD_BXI,
		DST_DTL, DST_TD_DTL, DST_BXI, RST_DTL_ALLOC,
		RST_BXI_ALLOC};

    private class ResultShieldCheckItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if(allocationFilterCheckBox.isSelected()) {
				allocationFilterPanel.setVisible(true);
			}
			else {
				allocationFilterPanel.setVisible(false);
			}
		}
    }
    
    private class ResultSpreadedCheckItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Post the pending edit before switching views. If posting fails, the checkbox is
			// flipped back so it matches the view still shown. The exception is rethrown only when
			// no exception listener is registered.
			try {
				resultTable.getDataSet().post();
			} catch (DataSetException e1) {
				spreadedCheckBox.setSelected(!spreadedCheckBox.isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                        new ExceptionEvent(allocationSet, resultTable, e1));
                }
                else {
                    throw e1;
                }
				return;
			}
			
			if(spreadedCheckBox.isSelected()) {
				resultTdDataSet.setDataSet(allocationSet);
				resultTable.setDataSet(resultTdDataSet);
			}
			else {
				resultTdDataSet.setDataSet(null);
				resultTable.setDataSet(allocationSet);
			}
			// Re-select the current row so the table stays on the same record after its data set
			// is swapped.
			resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
			updateControlStates();
		}
    }
	
	
    private class ResultDataSetRowFilterListener implements RowFilterListener {
		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// While dirty, every row passes, so edited rows never vanish from view mid-edit.
			if(dirty) {
				response.add();
				return;
			}
			
			if(allocationFilterPanel.match(row) ) {
				response.add();
			}
			else {
				response.ignore();
			}
		}
    }
    
    private class ResultBxiTdDataSetRowFilterListener implements RowFilterListener {
		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			if(dirty) {
				response.add();
				return;
			}
			
			if(allocationFilterPanel.match(row) ) {
				response.add();
			}
			else {
				response.ignore();
			}
		}
    }
    
    
    
    private class ResultBxiTdDataSetLoadRowListener implements LoadRowListener {
		@Override
		public void loadRow(int rowNumber, ReadWriteRow row) {
            // A missing color lookup is swallowed, leaving COLOR_CODE unset instead of aborting
            // the row load.
            try {
				row.setString("COLOR_CODE", 
					ColorHelper.getByColorId(
						row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
            } catch (Exception e) {

			}
            
            String eigenString = row.getString("EGN_STR");
            SpecHelper.fillInEigenString(eigenString, row, "QTY", true);
            
            // Only rows with an unknown SAT_ID get a bulk spec. Its id is the text before the
            // first '=' in EGN_STR, so EGN_STR must start with a number there, or BigDecimal
            // throws.
            if(row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID)==0) {
	            BigDecimal blkSpecId = new BigDecimal(
	                    eigenString.split("=")[0]);
	            row.setBigDecimal("BLK_SPEC_ID", blkSpecId);
	            row.setString("BLK_SPEC_NUM", 
	                SpecHelper.getBySpecId(blkSpecId)
	                    .getField("SPEC_NUM").getString());
            }
            else {
	            row.setAssignedNull("BLK_SPEC_ID");
	            row.setAssignedNull("BLK_SPEC_NUM");            	
            }
		}
    }
	
	private class ResultClearButtonAction extends AbstractAction {
		public ResultClearButtonAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
				putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(!wireWorker.isIdle()) {
				return;
			}
			
			DataSet dataSet = boxMode 
				? allocTdDataSet 
						: allocationSet;
		    // deleteAllRows is skipped on a closed or empty set, unless a new row is still being
		    // edited.
		    if (dataSet.isOpen() && (!dataSet.isEmpty() ||
                dataSet.isEditingNewRow())) {
				dataSet.deleteAllRows();
			}
		}
	}
	
	private class ResultDeleteButtonAction extends AbstractAction {
		
		public ResultDeleteButtonAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
				putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if(!wireWorker.isIdle()) {
				return;
			}

            DataSet dataSet = resultTable.getDataSet();
			// The table may have no data set bound. The fallback follows boxMode, as the clear
			// action does.
			if(dataSet == null) {
				dataSet = boxMode 
					? allocTdDataSet 
							: allocationSet;
			}
			if (dataSet.isOpen() && (!dataSet.isEmpty() ||
                dataSet.isEditingNewRow())) {
                if (resultTable.getSelectedRowCount() > 1) {
                    int[] selectedRows = resultTable.getSelectedRows();

                    // Remember internal rows first, since deleting shifts the visible row numbers
                    long[] internalRows = new long[selectedRows.length];

                    for (int i = 0; i < selectedRows.length; i++) {
                        dataSet.goToRow(selectedRows[i]);
                        internalRows[i] = dataSet.getInternalRow();
                    }

                    for (long l : internalRows) {
                        dataSet.goToInternalRow(l);
                        dataSet.deleteRow();
                    }
                }
                else {
                    dataSet.deleteRow();
                }
			}
		}
	}
	
	private class ResultDataSetEditListener extends EditAdapter {
		
        @Override
		public void adding(DataSet dataSet,	ReadWriteRow insertRow) throws Exception {
			checkRowBeforePost(dataSet, insertRow, null);
		}

		@Override
		public void deleting(DataSet dataSet) throws Exception {
			// Skip releasing quantity during a bulk clear, while rows are locked, inside an
			// allocation cascade, when a release is already running, or for a new row that was
			// never posted.
			if (clearing || rowsLocked || allocating3 || deletingRow || dataSet.isEditingNewRow()) {
				return;
			}
			
			// A zero-quantity row holds nothing to release.
			if(dataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO)==0) {
				return;
			}
			
			try {
				// deletingRow guards the release, so column listeners triggered by releaseQty do
				// not re-adjust demand totals. The finally clears it even on failure.
				deletingRow = true;
				releaseQty(dataSet);
			} finally {
				deletingRow = false;
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow readRow) throws Exception {
			checkRowBeforePost(dataSet, row, readRow);
		}

		@Override
		public void added(DataSet dataSet) {
			updateControlStates();
			updateQtyTotal();
		}

		@Override
		public void deleted(DataSet dataSet) {
			// During a bulk clear, totals are not recomputed after each row.
			if (clearing) {
				return;
			}
			
			updateQtyTotal();
		}

	}
    
    private class ResultDataSetDmdQtyChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column changedColumn, Variant newValue) {
			// These flags stop re-entry. Writing QTY into destinationDataSet below may fire
			// listeners that would otherwise echo the change back here.
			if (allocating2 || clearing || allocating3 || deletingRow) {
				return;
			}
			try {
				// Set allocating3 before touching destinationDataSet, so the deleting and changed
				// listeners ignore the cascade. It is reset in finally even if locate or the write
				// throws.
				allocating3 = true;
				
				DataRow locateRow = buildLocateRow(DataSetType.DST_DTL);
				locateRow.setBigDecimal("VENDER_ID", dataSet.getBigDecimal("VENDER_ID"));
				locateRow.setString("DMD_DOC_TYPE", dataSet.getString("DMD_DOC_TYPE"));
				locateRow.setString("DMD_DOC_NUM", dataSet.getString("DMD_DOC_NUM"));
				locateRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
				
				// Rows are matched on vender, demand document and product. With no match the edit
				// stays local to the result row.
				if(destinationDataSet.locate(locateRow, 32)) {
					destinationDataSet.setBigDecimal("QTY", newValue.getBigDecimal());
				}
			}
			finally {
				allocating3 = false;
				
				updateControlStates();
			}
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			if (allocating2 || clearing || allocating3 || deletingRow) {
				return;
			}
			// Re-entering the same value is a no-op, so demand totals are not adjusted twice.
			if (!newValue.isNull() &&
			        dataSet.getBigDecimal("QTY").compareTo(newValue.getBigDecimal()) == 0) {
				return;
			}
			// An empty or null entry is taken as zero and stored at once, bypassing the stock
			// checks below.
			if (newValue.isNull() || newValue.toString().trim().length() == 0) {
                newValue.setBigDecimal(BigDecimal.ZERO);
                dataSet.setBigDecimal("QTY", BigDecimal.ZERO);
                return;
			}
			// Negative quantities are refused, and the cell reverts to the row's current QTY.
			if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
			    JOptionPane.showMessageDialog(
			    		PurchaseContractGenerateFrame.this,
                        MessageFormat.format(
                        		DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                        		DataModel.getDefault().getCaption("B$DOC_DTL.DMD_QTY"),
                                BigDecimal.ZERO.toString()),
                        getTitle(), 0);
                newValue.setBigDecimal(dataSet.getBigDecimal("QTY"));
			    return;
			}
	        // The previous deleteInProgress value is restored rather than cleared, so a validation
	        // running inside an outer delete does not reset that outer flag.
	        boolean oldDeleteInProgress = deleteInProgress;
			try {
			    deleteInProgress = true;
				
				DataRow locateRow = buildLocateRow(DataSetType.DMD_DTL);
				locateRow.setString("DMD_DOC_TYPE", dataSet.getString("DMD_DOC_TYPE"));
				locateRow.setString("DMD_DOC_NUM", dataSet.getString("DMD_DOC_NUM"));
				locateRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
				
				// The locate result is not checked, so the UAL_QTY comparison below reads
				// whichever demand row is current if no match is found.
				demandDetailSet.locate(locateRow, 32);
			}
			finally {
			    deleteInProgress = oldDeleteInProgress;
			}
			
			// Reject when the increase over the row's current quantity exceeds the demand line's
			// unallocated quantity. Example: QTY 3 raised to 8 needs UAL_QTY of at least 5;
			// lowering a quantity gives a negative delta, which always passes and hands quantity
			// back.
			if(demandDetailSet.getBigDecimal("UAL_QTY").compareTo(
					newValue.getBigDecimal().subtract(dataSet.getBigDecimal("QTY")))<0) {
				JOptionPane.showMessageDialog(
						PurchaseContractGenerateFrame.this,
                        MessageFormat.format(
                        		DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                        		DataModel.getDefault().getCaption("ALLOCATE") 
                        			+ DataModel.getDefault().getCaption("PSC_DTL.QTY"),
                                DataModel.getDefault().getCaption("B$DOC_DTL.DMD_QTY")),
                        getTitle(), 0);
				newValue.setBigDecimal(dataSet.getBigDecimal("QTY"));
			}
			else {
				// Apply only the delta to ASG_QTY, then recompute UAL_QTY as DMD_QTY minus
				// ASG_QTY, so both stay consistent. Example: DMD 10, ASG 4, QTY 3 to 8 gives ASG
				// 9, UAL 1.
				demandDetailSet.setBigDecimal("ASG_QTY", 
						demandDetailSet.getBigDecimal("ASG_QTY").add(
								newValue.getBigDecimal().subtract(dataSet.getBigDecimal("QTY"))));
				demandDetailSet.setBigDecimal("UAL_QTY", 
						demandDetailSet.getBigDecimal("DMD_QTY").subtract(
						demandDetailSet.getBigDecimal("ASG_QTY")));
			}
		}
	
    }
	
    private class ResultBxiTdDataSetEditListener extends EditAdapter {
    	
        @Override
		public void adding(DataSet dataSet, ReadWriteRow insertRow) throws Exception {
			checkRowBeforePost(dataSet, insertRow, null);		
		}

		@Override
		public void deleted(DataSet dataSet) {
            if (clearing) {
                return;
            }
            updateBoxTotals();
		}

		@Override
		public void deleting(DataSet dataSet) throws Exception {
			// Unlike the detail listener, this one does not check deletingRow or isEditingNewRow
			// before releasing boxes.
			if (clearing || rowsLocked || allocating3) {
				return;
			}
			
			if(dataSet.getBigDecimal("BOX").compareTo(BigDecimal.ZERO)==0) {
				return;
			}
			
			try {
				deletingRow = true;
				releaseBoxes(dataSet);
			} finally {
				deletingRow = false;
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow readRow) throws Exception {
			checkRowBeforePost(dataSet, row, readRow);
		}

		@Override
		public void added(DataSet dataSet) {
			updateControlStates();
			updateBoxTotals();
		}
		
    }
    
    private class ResultBxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column changedColumn, Variant newValue) {
			if (allocating2 || clearing || allocating3 || deletingRow) {
				return;
			}

            // Only BOX changes are pushed to allocateBoxDataSet. Edits to other columns are left
            // alone.
            if (changedColumn.getColumnName().equals("BOX")) {
    			try {
    				allocating3 = true;
    				
    				// A box row is identified by vender, demand document, class, color, edition
    				// and eigen string together.
    				DataRow locateRow = buildLocateRow(DataSetType.DST_BXI);
    				locateRow.setBigDecimal("VENDER_ID", dataSet.getBigDecimal("VENDER_ID"));
        			locateRow.setString("DMD_DOC_TYPE", dataSet.getString("DMD_DOC_TYPE"));
        			locateRow.setString("DMD_DOC_NUM", dataSet.getString("DMD_DOC_NUM"));
    				locateRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
    				locateRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
    				locateRow.setString("EDITION", dataSet.getString("EDITION"));
    				locateRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
    				
    				if(allocateBoxDataSet.locate(locateRow, 32)) {
    					allocateBoxDataSet.setBigDecimal("BOX", newValue.getBigDecimal());
    				}
    			}
    			finally {
    				allocating3 = false;
    				
    				updateControlStates();
    			}

    			return;
            }
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			if (allocating2 || clearing || allocating3 || deletingRow) {
				return;
			}
			
            if (column.getColumnName().equals("BOX")) {
				if (!newValue.isNull() &&
				        dataSet.getBigDecimal("BOX").compareTo(newValue.getBigDecimal()) == 0) {
					return;
				}
				if (newValue.isNull() || newValue.toString().trim().length() == 0) {
	                newValue.setBigDecimal(BigDecimal.ZERO);
	                dataSet.setBigDecimal("BOX", BigDecimal.ZERO);
				}
				else if(newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
				    JOptionPane.showMessageDialog(
				    		PurchaseContractGenerateFrame.this,
	                        MessageFormat.format(
	                        		DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
	                        		DataModel.getDefault().getCaption("B$DOC_BXI.DMD_BOX"),
	                                BigDecimal.ZERO.toString()),
	                        getTitle(), 0);
	                newValue.setBigDecimal(dataSet.getBigDecimal("BOX"));
				}
				else {
					boolean oldDeleteInProgress = deleteInProgress;
					try {
					    deleteInProgress = true;
						
						DataRow locateRow = buildLocateRow(DataSetType.DMD_BXI);
						locateRow.setString("DMD_DOC_TYPE", dataSet.getString("DMD_DOC_TYPE"));
						locateRow.setString("DMD_DOC_NUM", dataSet.getString("DMD_DOC_NUM"));
						locateRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
						locateRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
						locateRow.setString("EDITION", dataSet.getString("EDITION"));
						locateRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
						
						demandBxiSet.locate(locateRow, 32);
					}
					finally {
					    deleteInProgress = oldDeleteInProgress;
					}
					
					// Box counts follow the same delta rule as quantities: the increase in BOX
					// must not exceed the demand box line's UAL_BOX, and a decrease always passes.
					if(demandBxiSet.getBigDecimal("UAL_BOX").compareTo(
							newValue.getBigDecimal().subtract(dataSet.getBigDecimal("BOX")))<0) {
						JOptionPane.showMessageDialog(
								PurchaseContractGenerateFrame.this,
		                        MessageFormat.format(
		                        		DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
		                        		DataModel.getDefault().getCaption("ALLOCATE") 
		                        			+ DataModel.getDefault().getCaption("PSC_DTL.QTY"),
		                                DataModel.getDefault().getCaption("B$DOC_BXI.DMD_BOX")),
		                        getTitle(), 0);
						newValue.setBigDecimal(dataSet.getBigDecimal("BOX"));
					}
					else {
						// The box delta is added to ASG_QTY, and UAL_BOX is recomputed from
						// DMD_BOX minus that ASG_QTY.
						demandBxiSet.setBigDecimal("ASG_QTY", 
								demandBxiSet.getBigDecimal("ASG_QTY").add(
										newValue.getBigDecimal().subtract(dataSet.getBigDecimal("BOX"))));
						demandBxiSet.setBigDecimal("UAL_BOX", 
								demandBxiSet.getBigDecimal("DMD_BOX").subtract(
								demandBxiSet.getBigDecimal("ASG_QTY")));
					}
				}            	
				return;
            }
		}
	
    }
	
}
