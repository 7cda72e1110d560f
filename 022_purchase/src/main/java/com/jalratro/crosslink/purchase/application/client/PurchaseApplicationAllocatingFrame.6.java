package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class PurchaseApplicationAllocatingFrame extends FunctionFrame {
	private static ResourceBundle resources = ResourceBundle
			.getBundle((new StringBuilder(PurchaseApplicationAllocatingFrame.class
					.getPackage().getName())).append(".Res").toString());

	private JPanel topPanel;
	private JCheckBox autoCheckBox;
	private JdbTable sourceTable;
	private JdbTable detailTable;
	private JdbTable venderTable;
	private JCheckBox allocCheckBox;
	private TableScrollPane tableScrollPane;
	private JdbTable resultTable;
	private JPanel bottomPanel;

	/**
	 * Next JOB_DOC_NUM to assign, kept as decimal text and starting at "1".
	 */
	private String countText = BigDecimal.ONE.toString();
	
    private StorageDataSet allocDetailDataSet;
    private StorageDataSet allocDataSet;
    private TdDataSet allocDataSet3;
    private StorageDataSet allocBxiDataSet;
    private TdDataSet allocBoxDataSet;
    private StorageDataSet destDataSet;
    private RecordSet[] recordSets;

    private TdDataSet allocTdDataSet;

    private boolean batchAllocating = false;
    private boolean venderMode = false;
    /**
     * While true, the listeners skip their processing. This is used during programmatic edits to
     * prevent them from running again.
     */
    private boolean suppressEvents = false;

    private HashMap<String, ArrayList<String>> columnsByTable;

    private boolean initialized = false;

    private DestinationNewAction destinationNewAction = new DestinationNewAction();

    private boolean allocating = false;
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

		public void actionPerformed(ActionEvent e) {
			// When the frame is not yet in editing mode, editing is turned on for this one action
			// and turned off again afterwards.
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

		public void actionPerformed(ActionEvent e) {
			boolean macro = false;
			if (!initialized) {
				enableEditing();
				macro = true;
			}

            long internalRows[];
            if(venderTable.getSelectedRowCount() > 1) {
                int selectedRows[] = venderTable.getSelectedRows();
                internalRows = new long[selectedRows.length];
                for(int i = 0; i < selectedRows.length; i++) {
                    // Selected view rows are turned into internal row ids first, because deleting
                    // shifts row positions and plain indices would point at the wrong rows.
                    destDataSet.goToRow(selectedRows[i]);
                    internalRows[i] = destDataSet.getInternalRow();
                }

            } else {
                // With one row or no selection, only the current destDataSet row is deleted.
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
                if(destDataSet.getInternalRow() != internalRow)
                    destDataSet.goToInternalRow(internalRow);
                // Before a destination line is deleted, every result row with the same JOB_DOC_NUM
                // is removed, so no result is left pointing at a deleted line.
                DataRow toDeleteRow = new DataRow(resultTable.getDataSet(), "JOB_DOC_NUM");
                toDeleteRow.setString("JOB_DOC_NUM", destDataSet.getString("JOB_DOC_NUM"));
                while(resultTable.getDataSet().locate(toDeleteRow, 32))
                    resultTable.getDataSet().deleteRow();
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

		public void actionPerformed(ActionEvent e) {
			boolean macro = false;
			try {
				if (!initialized) {
					enableEditing();
					macro = true;
				}
				destDataSet.insertRow(false);
				// JOB_DOC_NUM is assigned from a counter that starts at 1 and goes up with each
				// new line: 1, 2, 3 and so on. Deleting lines does not reuse numbers.
				destDataSet.setString("JOB_DOC_NUM", countText);

				countText = (new BigDecimal(countText)).add(BigDecimal.ONE)
						.toString();

				destDataSet.post();
			} catch (DataSetException ex) {
				// When exception listeners are registered, the error is sent to them and the
				// action returns without rethrowing.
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
         * Keeps allocTdDataSet in step with ALLOC_BOX edits. A zero value removes the matching
         * allocation row, and any other value creates the row if needed and sets BOX.
         */
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            if(!PurchaseApplicationAllocatingFrame.this.suppressEvents && 
                column.getColumnName().equals("ALLOC_BOX") && newValue != null) {
                // Unticks allocCheckBox through doClick, so its own listener runs as if the user
                // had clicked it.
                if(allocCheckBox.isSelected())
                    allocCheckBox.doClick();
                // Events are suppressed while allocTdDataSet is being edited, so these nested
                // changes do not trigger this listener again. The previous flag is restored in the
                // finally block, which keeps nested calls correct.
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
                    DataRow toLocateRow = new DataRow(allocTdDataSet, filterColumnPositions);
                    toLocateRow.setBigDecimal("UNIT_ID", dataSet.getBigDecimal("UNIT_ID"));
                    toLocateRow.setString("PUA_NUM", dataSet.getString("PUA_NUM"));
                    toLocateRow.setString("JOB_DOC_NUM", dataSet.getString("JOB_DOC_NUM"));
                    toLocateRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
                    toLocateRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
                    toLocateRow.setString("EDITION", dataSet.getString("EDITION"));
                    toLocateRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
                    // The allocation row is identified by the full key, including JOB_DOC_NUM, so
                    // each destination line keeps its own row per product.
                    boolean found = allocTdDataSet.locate(toLocateRow, 32);
                    if(newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                        if(found)
                            allocTdDataSet.deleteRow();
                    } else {
                        if(!found) {
                            allocTdDataSet.insertRow(false);
                            // A new row copies the source columns first. Destination-specific
                            // fields are then overwritten from the current destDataSet row.
                            dataSet.copyTo(allocTdDataSet);
                            SpecHelper.fillInEigenString(allocTdDataSet.getString("EGN_STR"), allocTdDataSet, "QTY", true);
                            allocTdDataSet.setString("JOB_DOC_NUM", destDataSet.getString("JOB_DOC_NUM"));
                            // In vender mode the vender comes from the destination line. Otherwise
                            // it comes from the current detail allocation row.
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
					// Posts even when nothing was inserted or changed, for example after a zero
					// value with no matching row.
					allocTdDataSet.post();

					updateActionStates();
					
	            	if (macro) {
	            		disableEditing();
	            	}
                }
            }
        }

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			// Runs only on a real change to ALLOC_BOX. Re-entering the same value skips the
			// checks, and so does any change made while events are suppressed.
			if (!suppressEvents && column.getColumnName().equals("ALLOC_BOX")
					&& (newValue.getBigDecimal().compareTo(
							dataSet.getBigDecimal("ALLOC_BOX")) != 0)) {
				// A negative allocation is rejected before any state changes, so the aggregate
				// totals stay untouched.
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

				DataRow row = new DataRow(destDataSet, "JOB_DOC_NUM");
				row.setString("JOB_DOC_NUM", dataSet.getString("JOB_DOC_NUM")); //$NON-NLS-1$

				// Positions destDataSet on the destination line that matches this row's
				// JOB_DOC_NUM, so that the required-field checks below look at that line.
				destDataSet.locate(row, 32);
				// A missing PUC_TYPE, or a missing vender when in vender mode, only shows a
				// message and returns. The value is not rejected by an exception, and editing mode
				// entered here is not undone.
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
				
				// Finds the aggregate row in recordSets[1] for the product keyed by unit,
				// application number, class, color, edition and spec string. The key values come
				// from allocBoxDataSet, not from the dataSet being validated.
				int row_adt = recordSets[1].locate(0,
						new String[] { "UNIT_ID", "PUA_NUM", "PROD_CLS_ID",
								"COLOR_ID", "EDITION", "EGN_STR" },
						new Object[] { allocBoxDataSet.getBigDecimal("UNIT_ID"),
								allocBoxDataSet.getString("PUA_NUM"),
								allocBoxDataSet.getBigDecimal("PROD_CLS_ID"),
								allocBoxDataSet.getBigDecimal("COLOR_ID"),
								allocBoxDataSet.getString("EDITION"),
								allocBoxDataSet.getString("EGN_STR") }, 0);

				// Setting the allocation to zero always succeeds: the row's previous ALLOC_BOX is
				// taken off the aggregate total and no limit check is made. The method returns
				// while still in editing mode if it entered it here.
				if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
					recordSets[1].getRecord(row_adt).getField("ALLOC_BOX")
							.setNumber(
									recordSets[1].getRecord(row_adt)
											.getField("ALLOC_BOX").getNumber()
											.subtract(
													dataSet.getBigDecimal("ALLOC_BOX")));
					return;
				}

				// Boxes still free for this product are TASK_BOX minus what is already allocated
				// in total. For example, with a task of 10 and 7 allocated, 3 are available.
				BigDecimal available_box = recordSets[1].getRecord(row_adt)
						.getField("TASK_BOX").getNumber().subtract(
								recordSets[1].getRecord(row_adt).getField(
										"ALLOC_BOX").getNumber());
				// Only the change counts against availability. Raising a row from 2 to 4 needs 2
				// free boxes, not 4.
				BigDecimal alloc_increase = newValue.getBigDecimal().subtract(
						dataSet.getBigDecimal("ALLOC_BOX"));
				// Both limits must hold: the increase fits within the free boxes, and the new
				// value does not exceed this row's own TASK_BOX. If either fails, the aggregate is
				// left unchanged.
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

    private class DlpBxiTdDataSetDataChangeListener extends DataChangeAdapter {

        public void dataChanged(DataChangeEvent e) {
			if (!suppressEvents) {
				updateActionStates();
			}
        }

    }

    private class DetailSpreadedCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			boolean macro = false;
			if (!initialized) {
				enableEditing();
				macro = true;
			}
			
			try {
				// Posts pending detail edits before the dataset is swapped. If posting fails, the
				// checkbox is flipped back so it still matches the dataset that is shown.
				if (detailTable.getDataSet() != null)
					detailTable.getDataSet().post();
			} catch (DataSetException ex) {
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
			suppressEvents = true;
			allocating = true;
			try {
				if (autoCheckBox.isSelected()) {
					// The table is detached first so that it never shows a view whose source is
					// being rebound.
					detailTable.setDataSet(null);
					// In batch mode the summary view is built over allocBxiDataSet. Otherwise
					// allocDataSet is posted and then wrapped by allocDataSet3.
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
				
				refreshSelection();

				// Refilters after the swap so the new view shows the current selection.
				detailTable.getDataSet().refilter();

				updateActionStates();
				
	        	if (macro) {
	        		disableEditing();
	        	}
			}

			// Moves back to the current row to refresh the position in the newly bound dataset.
			// This is skipped when the view is empty.
			if (detailTable.getDataSet().getRowCount() > 0) {
				detailTable.getDataSet().goToRow(
						detailTable.getDataSet().getRow());
			}
		}
    }

    
}
