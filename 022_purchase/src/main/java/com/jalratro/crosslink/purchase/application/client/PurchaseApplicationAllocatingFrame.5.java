package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

/**
 * CL采购申请拆单功能窗口
 */
public class PurchaseApplicationAllocatingFrame extends FunctionFrame {

	private JPanel topPanel;
	private JdbTable allocTable;
	/** 拆分类型选择框 */
	private JComboBox destTypeCombo;
	private JCheckBox allocateNewCheckBox;
	private JCheckBox prodCheckBox;
	private JdbTable detailTable;
	private JButton actionButton;
	private TableScrollPane tableScrollPane;
	private JdbTable resultTable;
	private JPanel contentPanel;
	private StorageDataSet allocDetailDataSet;
	private StorageDataSet allocDataSet;
	private TdDataSet allocDataSet3;
	private StorageDataSet allocBxiDataSet;
	private TdDataSet allocBoxDataSet;
	private StorageDataSet allocationData;
	private StorageDataSet allocDataSet2;
	private TdDataSet destinationQtyView;
	private StorageDataSet boxLookupDataSet;
	private TdDataSet allocTdDataSet;
	/** 拆分类型数据集 */
	private StorageDataSet pucTypeDataSet;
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
	 * Allocates all chosen rows in one call instead of row by row.
	 */
	private boolean batchAllocating = false;
	
	//拆单期间置为真，分配结束后再恢复
	private boolean suppressEvents = false;	
	
	private ArrayList<JInternalFrame> openFrames;
	private HashMap<String, ArrayList<String>> columnsByTable;
	/**
	 * Set by {@link #enableEditing()} and cleared by {@link #disableEditing()}.
	 */
	private boolean initialized = false;
	/**
	 * The <b>NEW</b> action.
	 */
	private DestinationNewAction destinationNewAction = new DestinationNewAction();
	private boolean busy = false;
	
	
	/**
	 * 允许输入
	 */
	private void enableEditing() {		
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
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Remembers whether this action switched editing on itself, so the finally block
			// switches it off again only in that case and leaves an already editable frame as it
			// was.
			boolean unInitialized = false;

			if(!initialized) {
				unInitialized = true;
				enableEditing();
			}
			
			long[] rows;

			// With several rows selected, the view positions are turned into internal row ids
			// first, because allocating can move the cursor and change view positions while the
			// loop runs.
			if(detailTable.getSelectedRowCount() > 1) {
				final int[] selectedRows = detailTable.getSelectedRows();
				
				rows = new long[selectedRows.length];
				
				for(int i = 0;i < selectedRows.length;i++) {
					detailTable.getDataSet().goToRow(selectedRows[i]);
					rows[i] = detailTable.getDataSet().getInternalRow();
				}
			} else {
				// With one or no selected rows, the current row is allocated.
				rows = new long[] {detailTable.getDataSet().getInternalRow()};
			}

			// Saves the current suppression flag and restores it in the finally block, so a nested
			// or repeated run does not clear suppression that an outer caller set.
			Boolean automaticViewRefresh = suppressEvents;
			suppressEvents = true;

			try {
				if(!batchAllocating) {
					//row by row
					for(long row : rows) {
						// Moves only when the cursor is not already on the row, to avoid extra
						// navigation events before each allocation.
						if(detailTable.getDataSet().getInternalRow() != row)
							detailTable.getDataSet().goToInternalRow(row);

						allocateRows();
					}
				}
				//one-time-trip
				else {
					// Batch mode hands the whole selection to one call instead of visiting each
					// row.
					allocateRecords(AllocateType.SINGLE);
				}
			} finally {
				suppressEvents = automaticViewRefresh;
				updateActionStates();

				if(unInitialized)
					disableEditing();
			}
			
			// Goes back to the current row after allocating so the detail table shows the restored
			// position.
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
			// Enables editing only when it is off, and the finally block disables it again only if
			// this action enabled it.
			boolean unInitialized = false;

			if(!initialized) {
				unInitialized = true;
				enableEditing();
			}

			Boolean automaticViewRefresh = suppressEvents;
			suppressEvents = true;

			try {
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
					// Batch mode allocates every detail row in one call.
					allocateRecords(AllocateType.ALL);
				}
			} finally {
				suppressEvents = automaticViewRefresh;
				updateActionStates();

				if(unInitialized)
					disableEditing();
			}

			// Goes back to the current row after the walk, which leaves the cursor past the last
			// row.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
		} // actionPerformed
	}

	/**
	 * Signifies the type of allocating to perform.
	 */
	private enum AllocateType {SINGLE, ALL};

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
		 * Closes screen.
		 * 
		 * @param ae The action event.
		 */
		public void actionPerformed(ActionEvent ae) {
			// Fires the closing event instead of disposing directly, so closing listeners still
			// run.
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
			// A deleted destination row changes what is allocated, so the selection is refreshed
			// before allocating again.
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
			// Insert rights may be off while this listener writes the new row, so editing is
			// switched on for the duration and restored afterwards.
			boolean unInitialized = false;

			if(!initialized) {
				unInitialized = true;
				enableEditing();
			}
			
			try {
				// With exactly one PUC type there is no choice to make, so that type wins over the
				// combo box.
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
			// The selection is refreshed before allocating only when new rows are meant to be
			// allocated at once.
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
			// Adds have no original values, so null is passed.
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
			// An empty end unit code clears the unit and, because a warehouse depends on its unit,
			// the warehouse fields as well.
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
					VariantHolder records = new VariantHolder();

					records.value = new TransientRecordSet();

					VariantHolder error = new VariantHolder();

					try {
						// Looks up the code as a "VE" unit under the owner unit; a failed lookup
						// raises a column-bound error with code 1004 and the lookup message.
						if(!SysUnitHelper.get(unitId, proposedValue.toString(), "VE", true, PurchaseApplicationAllocatingFrame.this, records, error))
							throw new Exception((String) error.value);

						endUnitRecord = ((RecordSet) records.value).getRecord(0);
						// Puts the looked up UNIT_NUM back into the proposed value, so the column
						// holds the canonical number.
						proposedValue.setString(endUnitRecord.getField("UNIT_NUM").getString());
					} catch(Exception exception) {
						throw new DataAwareException(1004, exception.getMessage(), column);
					}
				}

				dataSet.setBigDecimal("END_UNIT_ID", endUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("END_UNIT_NAME", endUnitRecord.getField("UNIT_NAME").getString());

				// Any new end unit clears the warehouse, which must then be chosen again under
				// that unit.
				dataSet.setAssignedNull("END_WAREH_ID");
				dataSet.setAssignedNull("END_WAREH_CODE");
				dataSet.setAssignedNull("END_WAREH_NAME");

				// Cleared after use, so the next validation looks the code up again unless the
				// dialog picked a record in between.
				endUnitRecord = null;
			}
		}
	}

	/**
	 * <i>Lookup</i> dialog for the end unit code.
	 */
	private class DestAllocDataSetEndUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Delegates lookup to a selection of units.
		 * 
		 * @param dataSet The destination allocation data set.
		 * @param column The end unit code column.
		 * @see #endUnitRecord
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet records;

			// The picked record is kept in endUnitRecord, so the following validation of the
			// returned code skips the lookup; a cancelled dialog returns null and leaves the value
			// unchanged.
			if((records = SysOwnerUnitSelectDialog.select(PurchaseApplicationAllocatingFrame.this, unitId, "VE", null, false, true)) != null) {
				endUnitRecord = records.getRecord(0);
				
				final Variant proposedVariant = new Variant(Variant.STRING);
				
				proposedVariant.setString(endUnitRecord.getField("UNIT_NUM").getString());

				return proposedVariant;
			} else {
				return null;
			}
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
			// An empty end warehouse code clears only the warehouse fields; the end unit stays.
			if(proposedValue.getString().length() == 0) {

				/*
				 * De-associate.
				 */
				proposedValue.setNull(1);
				dataSet.setAssignedNull("END_WAREH_ID");
				dataSet.setAssignedNull("END_WAREH_NAME");
			}
			else {
				// A warehouse is looked up under the end unit, so a null or zero end unit id is
				// refused before any lookup.
				final BigDecimal endUnitId = dataSet.getBigDecimal("END_UNIT_ID");

				if(endUnitId == null || endUnitId.intValue() == 0)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("END_UNIT.END_UNIT_CODE")));

				/*
				 * Lookup.
				 */
				if(endWarehRecord == null || !endWarehRecord.getField("UNIT_NUM").getString().equals(proposedValue.getString())) {
					VariantHolder records = new VariantHolder();

					records.value = new TransientRecordSet();

					VariantHolder error = new VariantHolder();

					try {
						// Looks up the code as a "WH" unit under the end unit; failure becomes a
						// column-bound error with code 1004.
						if(!SysUnitHelper.get(endUnitId, proposedValue.toString(), "WH", true, PurchaseApplicationAllocatingFrame.this, records, error)) //$NON-NLS-1$
							throw new Exception((String) error.value);

						endWarehRecord = ((RecordSet) records.value).getRecord(0);
						proposedValue.setString(endWarehRecord.getField("UNIT_NUM").getString());
					} catch(Exception exception) {
						throw new DataAwareException(1004, exception.getMessage(), column);
					}
				}

				dataSet.setBigDecimal("END_WAREH_ID", endWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("END_WAREH_NAME", endWarehRecord.getField("UNIT_NAME").getString());

				// Cleared after use so that a later edit does not reuse this record.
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
			RecordSet records;
			// Without an end unit the dialog is not opened; the user is told the end unit is
			// required and null is returned.
			final BigDecimal endUnitId = dataSet.getBigDecimal("END_UNIT_ID");

			if(endUnitId == null || endUnitId.intValue() == 0) {
				dataSet.setAssignedNull("END_UNIT_ID");
				dataSet.setAssignedNull("END_WAREH_NAME");

				JOptionPane.showMessageDialog(PurchaseApplicationAllocatingFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("END_UNIT.END_UNIT_CODE")), getTitle(), 0);
			} else if((records = SysOwnerUnitSelectDialog.select(PurchaseApplicationAllocatingFrame.this, endUnitId, "WH", null, false, true)) != null) { //$NON-NLS-1$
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
			// An empty vender number clears the vender id, code and name.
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
					// Always looks the number up as a "VD" unit under the owner unit, even after a
					// dialog pick; failure becomes a column-bound error with code 1004.
					if(!SysUnitHelper.get(unitId, proposedValue.toString(), "VD", true, PurchaseApplicationAllocatingFrame.this, records, error))
						throw new Exception((String) error.value);

					colorRecord = ((RecordSet) records.value).getRecord(0);
					// Puts the looked up UNIT_NUM back into the proposed value; VENDER_CODE gets
					// UNIT_CODE, which can differ from the number.
					proposedValue.setString(colorRecord.getField("UNIT_NUM").getString());
				} catch(Exception exception) {
					throw new DataAwareException(1004, exception.getMessage(), column);
				}

				dataSet.setBigDecimal("VENDER_ID", colorRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("VENDER_CODE", colorRecord.getField("UNIT_CODE").getString());
				dataSet.setString("VENDER_NAME", colorRecord.getField("UNIT_NAME").getString());

				// Cleared after filling the vender columns.
				colorRecord = null;
			}
		}
	}
	/**
	 * <i>Lookup</i> dialog for the vender number.
	 */
	private class DestAllocDataSetVenderNumColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Delegates lookup to a selection of units.
		 * 
		 * @param dataSet The destination allocation data set.
		 * @param column The vender number column.
		 * @see #colorRecord
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet records;

			// A cancelled dialog returns null and leaves the vender number unchanged.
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

}
