package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReceivingReportFrame extends MasterDetailFrame {
  	private Record cachedSpecRecord = null;
  	private boolean clearing = false;
  	private boolean showAllLines = false;
  	private boolean allowNegative = false;
  	private boolean boxCheckEnabled;
	private class BxiRejectDataSetRowFilterListener implements RowFilterListener {
    	public void filterRow(ReadRow readDataRow, RowFilterResponse response) {
        	// Keeps only rejection rows whose LINE_NUM equals the current LINE_NUM of
        	// rejectDataSet. Setting showAllLines lets every row through.
        	if (showAllLines || rejectDataSet.getBigDecimal("LINE_NUM").compareTo(readDataRow.getBigDecimal("LINE_NUM")) == 0) {
        		response.add();
        	} else {
        		response.ignore();
        	}
    	}
  	}
	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    	public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
        	// While clearing, the dependent-field updates below are skipped so that resetting the
        	// row does not set off lookups or cascade nulls.
        	if (clearing) {
            	return;
        	}
        	if (column.getColumnName().equals("SAT_NUM")) {
            	// Any change to the assortment number voids the resolved SAT_ID first, so an empty
            	// entry leaves the row without an assortment.
            	dataSet.setAssignedNull("SAT_ID");
            	if (value.getString().length() == 0) {
                	return;
            	}
            	// An assortment and a block spec cannot both describe the row, so the block spec
            	// number is cleared when one was set.
            	if (!dataSet.isNull("BLK_SPEC_ID")) {
                	dataSet.setAssignedNull("BLK_SPEC_NUM");
            	}
            	// Assumes the lookup returns a record; an unknown number fails here before any
            	// quantity column is touched.
            	Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), value.getString());
            	String eigenStr = satRecord.getField("EGN_STR").getString();
            	// Spreads the eigen string into the QTY$ columns before SAT_ID is set, so the QTY$
            	// handler sees SAT_ID still null and does not undo the assortment.
            	SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
            	dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
            	dataSet.setString("EGN_STR", eigenStr);
        	} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
            	if (value.isNull() || value.getString().length() <= 0) {
                	dataSet.setAssignedNull("BLK_SPEC_ID");
                	// Only a block-spec row carries UNKNOWN_ID in SAT_ID, so clearing the block
                	// spec also clears that marker. A real assortment id is left alone.
                	if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                    	dataSet.setAssignedNull("SAT_ID");
                	}
            	} else {
                	// cachedSpecRecord may already hold a record; the lookup runs only when it is
                	// null. It is consumed once and reset to null right after, so a stale record
                	// never serves a second edit.
                	if (cachedSpecRecord == null) {
                    	VariantHolder recordSetHolder = new VariantHolder();
                    	recordSetHolder.value = new TransientRecordSet();
                    	VariantHolder messageHolder = new VariantHolder();
                    	try {
                        	if (!ProductHelper.getByNumber(new Object[] { dataSet.getString("PROD_CLS_CODE"),
                                                             dataSet.getString("COLOR_CODE"),
                                                             "#" + value.getString(),
                                                             dataSet.getString("EDITION") }, false, null,
                                                             recordSetHolder,
                                                             messageHolder)) {
                            	throw new Exception((String) messageHolder.value);
                        	}
                        	cachedSpecRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
                    	} catch (Exception ex) {
                        	// Lookup failures are rethrown as DataSetException so the edit is
                        	// rejected with the server message.
                        	throw new DataSetException(ex.getMessage());
                    	}
                	}
                	BigDecimal blkSpecId = cachedSpecRecord.getField("SPEC_ID").getNumber();
                	cachedSpecRecord = null;
                	// SAT_NUM and BLK_SPEC_ID are nulled before the quantities are filled. The
                	// QTY$ handler then finds SAT_ID null and does not cascade while the new
                	// quantities are written.
                	dataSet.setAssignedNull("SAT_NUM");
                	dataSet.setAssignedNull("BLK_SPEC_ID");
                	// Builds a single-spec eigen string of the form "id=1". For spec id 42 this
                	// gives "42=1", one unit in that spec's QTY column.
                	String eigenStr = blkSpecId + "=" + 1;
                	SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
                	// UNKNOWN_ID in SAT_ID marks the row as a block-spec row rather than a real
                	// assortment. The load listener relies on this marker.
                	dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                	dataSet.setString("EGN_STR", eigenStr);
                	dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecId);
            	}
        	} else if (column.getColumnName().startsWith("QTY$")) {
            	// A manual quantity edit that really changes the value or its nullness breaks the
            	// assortment or block spec. Rewriting the same value keeps them.
            	if (!dataSet.isNull("SAT_ID") &&
                	!(value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) == 0
                	&& value.isNull() == dataSet.isNull(column.getColumnName()))) {
                	dataSet.setAssignedNull("SAT_ID");
                	dataSet.setAssignedNull("SAT_NUM");
                	if (!dataSet.isNull("BLK_SPEC_ID")) {
                    	dataSet.setAssignedNull("BLK_SPEC_NUM");
                	}
            	}
        	} else if (column.getColumnName().equals("RCV_BOX")) {
            	// A null box count is accepted without checks.
            	if (value.isNull() || clearing) {
                	return;
            	}
            	// Negative received box counts are rejected unless allowNegative is set. The
            	// message names zero as the lower bound.
            	if (!allowNegative && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                	throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                                DataModel.getDefault().getCaption("RCR_BXI.RCV_BOX"),
                                                                0));
            	}
        	}
    	}
    }
	private class BxiTableMouseListener extends MouseAdapter {
    	public void mouseClicked(MouseEvent me) {
        	// A double-click opens box editing only for a line that has rejection data and only
        	// when the master is not box-scheduled.
        	if (boxCheckEnabled && me.getClickCount() >= 2) {
            	if (rejectDataSet.getRowCount() > 0
                	&& !BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"))
                	&& !rejectDataSet.isNull("LINE_NUM")) {
                	// Editing is allowed only when both the frame's detail-editable flag for
                	// rejectDataSet and the dataset itself permit it.
                	setBoxEditable(((Boolean) detailEditables.get(rejectDataSet)).booleanValue() &&
                               	rejectDataSet.isEditable());
            	}
        	}
    	}
    }
	private class BxiProcTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    	public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
        	if (clearing) {
            	return;
        	}
        	// A null Variant carries no new value to validate, so the handler stops here.
        	if (value == null) {
            	return;
        	}
        	if (column.getColumnName().equals("SAT_NUM")) {
            	dataSet.setAssignedNull("SAT_ID");
            	if (value.getString().length() == 0) {
                	return;
            	}
            	if (!dataSet.isNull("BLK_SPEC_ID")) {
                	dataSet.setAssignedNull("BLK_SPEC_NUM");
            	}
            	Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), value.getString());
            	String eigenStr = satRecord.getField("EGN_STR").getString();
            	SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
            	dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
            	dataSet.setString("EGN_STR", eigenStr);
        	} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
            	if (value.isNull() || value.getString().length() <= 0) {
                	dataSet.setAssignedNull("BLK_SPEC_ID");
                	if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                    	dataSet.setAssignedNull("SAT_ID");
                	}
            	} else {
                	if (cachedSpecRecord == null) {
                    	VariantHolder recordSetHolder = new VariantHolder();
                    	recordSetHolder.value = new TransientRecordSet();
                    	VariantHolder messageHolder = new VariantHolder();
                    	try {
                        	if (!ProductHelper.getByNumber(new Object[] { dataSet.getString("PROD_CLS_CODE"),
                                                             dataSet.getString("COLOR_CODE"),
                                                             "#" + value.getString(),
                                                             dataSet.getString("EDITION") }, false, null,
                                                             recordSetHolder,
                                                             messageHolder)) {
                            	throw new Exception((String) messageHolder.value);
                        	}
                        	cachedSpecRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
                    	} catch (Exception ex) {
                        	throw new DataSetException(ex.getMessage());
                    	}
                	}
                	BigDecimal blkSpecId = cachedSpecRecord.getField("SPEC_ID").getNumber();
                	cachedSpecRecord = null;
                	dataSet.setAssignedNull("SAT_NUM");
                	dataSet.setAssignedNull("BLK_SPEC_ID");
                	String eigenStr = blkSpecId + "=" + 1;
                	SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
                	dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                	dataSet.setString("EGN_STR", eigenStr);
                	dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecId);
            	}
        	} else if (column.getColumnName().equals("QTY$") || column.getColumnName().startsWith("QTY$")) {
            	if (!dataSet.isNull("SAT_ID") &&
                	!(value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) == 0
                	&& value.isNull() == dataSet.isNull(column.getColumnName()))) {
                	dataSet.setAssignedNull("SAT_ID");
                	dataSet.setAssignedNull("SAT_NUM");
                	if (!dataSet.isNull("BLK_SPEC_ID")) {
                    	dataSet.setAssignedNull("BLK_SPEC_NUM");
                	}
            	}
        	} else if (column.getColumnName().equals("BOX")) {
            	DataRow lineKeyRow = new DataRow(rejectDataSet, new String[] { "LINE_NUM" });
            	// The check applies only when the box count drops to a non-zero value and the line
            	// is not yet accepted. The line must also already have damage records in
            	// boxRecordSet3.
            	boolean checkLockedBox = boxCheckEnabled
               	 	&& value.getBigDecimal().compareTo(BigDecimal.ZERO) != 0
                   	&& value.getBigDecimal().compareTo(dataSet.getBigDecimal("BOX")) < 0
                   	&& boxRecordSet3.recordCount() > 0
                   	&& boxRecordSet3.locate(0, "LINE_NUM",
                   		dataSet.getBigDecimal("LINE_NUM"), 32) >= 0
                   	&& !BoolStr.getBoolean(dataSet.getString("ACCEPTED"));
           	 	if (checkLockedBox) {
               		lineKeyRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("LINE_NUM"));
               		if (rejectDataSet.locate(lineKeyRow, 32)
                   			&& rejectDataSet.getBigDecimal("RCV_BOX").compareTo(BigDecimal.ZERO) > 0) {
                   		BigDecimal lockedBox = rejectDataSet.getBigDecimal("REJ_BOX");
                   		// The received box count is projected by applying the same delta as the
                   		// BOX change. For RCV_BOX 10, BOX 8 and a new value of 5, the result is 7.
                   		BigDecimal newBox = rejectDataSet.getBigDecimal("RCV_BOX").add(value.getBigDecimal().subtract(dataSet.getBigDecimal("BOX")));
                   		// Received boxes may not fall below the already rejected REJ_BOX count.
                   		// The user is warned and the value reverts to the current BOX.
                   		if (newBox.compareTo(lockedBox) < 0) {
                     		JOptionPane.showMessageDialog(ReceivingReportFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
                                                            DataModel.getDefault().getCaption("RCR_BXI.RCV_BOX")),
                                                        getTitle(), 0);
                     		value.setBigDecimal(dataSet.getBigDecimal("BOX"));
                   		}
               		}
           		}
           		// The quantity is distributed even when the value was reverted, using whatever
           		// value now holds.
           		distributeQuantity(value, column, false);
           	} else if (column.getColumnName().equals("ACCEPTED")) {
           		// Acceptance is applied only when the flag actually changes from a non-null
           		// previous value.
           		if (!dataSet.isNull("ACCEPTED")
                   		&& !dataSet.getString("ACCEPTED").equals(value.getString())) {
               		applyAcceptance(value, column, false);
            	}
        	}
    	}
	}
	private class BxiProcDeleteAction extends AbstractAction {
    	BxiProcDeleteAction() {
        	super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
        	if (!Beans.isDesignTime())
            	putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                                                                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        	putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    	}
    	public void actionPerformed(ActionEvent ae) {
        	// With a multi-selection, internal row ids are collected first, because deleting rows
        	// shifts the visual row indexes used to find them.
        	long[] rowIds = bxiProcTable.getSelectedRowCount() > 1
                       	? new long[bxiProcTable.getSelectedRowCount()]
                       	: new long[] { boxDataSet3.getInternalRow() };
        	if (bxiProcTable.getSelectedRowCount() > 1) {
            	int[] selectedRows = bxiProcTable.getSelectedRows();
            	for (int i = 0; i < selectedRows.length; ++i) {
                	boxDataSet3.goToRow(selectedRows[i]);
                	rowIds[i] = boxDataSet3.getInternalRow();
            	}
        	}

        	for (long rowId : rowIds) {
            	// The cursor moves only when needed, since the previous delete may already have
            	// left it on the target row.
            	if (rowId != boxDataSet3.getInternalRow())
            		boxDataSet3.goToInternalRow(rowId);
            	boxDataSet3.deleteRow();
        	}
    	}
    }
	private class BxiProcTdDataSetLoadRowListener implements LoadRowListener {
    	public void loadRow(int rowOrdinal, ReadWriteRow readWriteRow) {
        	try {
            	// A failed color lookup is ignored, so a row still loads without its COLOR_CODE.
            	BigDecimal colorId = readWriteRow.getBigDecimal("COLOR_ID");
            	Record colorRecord = ColorHelper.getByColorId(colorId);
            	String colorCode = colorRecord.getField("COLOR_CODE").getString();
            	readWriteRow.setString("COLOR_CODE", colorCode);
        	} catch (Exception ex) {
        	}
        	String eigenStr = readWriteRow.getString("EGN_STR");
        	SpecHelper.fillInEigenString(eigenStr, readWriteRow, "QTY", true);
        	// UNKNOWN_ID marks a block-spec row. Its eigen string is "id=1", so the part before
        	// "=" is the block spec id used to restore BLK_SPEC_ID and its number.
        	if (readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            	String[] specInfo = eigenStr.split("=");
            	BigDecimal blkSpecId = new BigDecimal(specInfo[0]);
            	readWriteRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
            	Record specRecord = SpecHelper.getBySpecId(blkSpecId);
            	readWriteRow.setString("BLK_SPEC_NUM", specRecord.getField("SPEC_NUM").getString());
        	} else {
            	readWriteRow.setAssignedNull("BLK_SPEC_ID");
            	readWriteRow.setAssignedNull("BLK_SPEC_NUM");
        	}
        	// Events are suppressed during the reset so listeners on the cache do not fire for
        	// every load or store.
        	cacheDataSet.enableDataSetEvents(false);
        	try {
            	cacheDataSet.reset();
        	} finally {
            	cacheDataSet.enableDataSetEvents(true);
        	}
    	}
    }
	private class BxiProcTdDataSetStoreListener implements StoreListener {
    	public void dataStored(StoreEvent e) {
        	cacheDataSet.enableDataSetEvents(false);
        	try {
            	cacheDataSet.reset();
        	} finally {
            	cacheDataSet.enableDataSetEvents(true);
        	}
    	}
  	}
  	private class BxiProcTdDataSetEditListener extends EditAdapter {
    	public void deleting(DataSet dataSet) throws Exception {
          	// Rows removed while details load or the frame clears skip the damage cleanup.
          	if ((Boolean) detailLoadings.get(boxDataSet3) || clearing) {
            	return;
          	}
          	// A row with zero boxes has nothing to undo.
          	if (dataSet.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) == 0)
            	return;
          	// BOX is zeroed before deletion. Damage records for an unaccepted line are then
          	// removed, because they would otherwise outlive their line.
          	dataSet.setBigDecimal("BOX", BigDecimal.ZERO);
          	if (!boxCheckEnabled || boxRecordSet3 == null
              	|| boxRecordSet3.recordCount() <= 0
              	|| BoolStr.getBoolean(dataSet.getString("ACCEPTED")))
              	return;
          	int row = -1;
          	boolean changed = false;
          	// Repeats the locate because one line can own several damage records. Each delete
          	// shifts the later ones.
          	while ((row = boxRecordSet3.locate(0, "LINE_NUM", dataSet.getBigDecimal("LINE_NUM"), 32)) >= 0) {
              	boxRecordSet3.delete(row);
              	changed = true;
          	}
          	if (changed) {
            	// The dialog dataset is rebuilt only when records were actually removed.
            	fillDataSet(dialogDataSet, boxRecordSet3);
          	}
    	}
  	}
	private class BxiProcDmgButtonActionListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
          	// The damage dialog opens read-only when the table is not editable, nothing is
          	// selected, or the line is already accepted.
          	boolean editable = bxiProcTable.isEditable()
                  	&& bxiProcTable.getSelectedRowCount() > 0
                  	&& !BoolStr.getBoolean(boxDataSet3.getString("ACCEPTED"));
          	// The current line is copied into a standalone Record so the dialog works on a
          	// snapshot, not on the live dataset row.
          	RecordFormat recordFormat = new RecordFormat("@");
          	DataSetHelper.saveMetaToRecordFormat(boxDataSet3, recordFormat);
          	Record lineRecord = new Record(recordFormat);
          	DataSetHelper.saveRowToRecord(boxDataSet3, lineRecord);
          	if (ReceivingReportBxiDmgDialog.show(ReceivingReportFrame.this,
              	editable, lineRecord, boxRecordSet3)) {
              	// A confirmed dialog refreshes dialogDataSet only if it was opened editable. A
              	// read-only view cannot have changed boxRecordSet3.
              	if (editable) {
                	fillDataSet(dialogDataSet, boxRecordSet3);
              	}
          	}
        }
    }
	private class BxiProcTableMouseListener extends MouseAdapter {
    	public void mouseClicked(MouseEvent me) {
        	// A double-click on an unaccepted line opens the same damage dialog. Here editability
        	// follows only the table.
        	if (boxCheckEnabled && me.getClickCount() >= 2) {
            	if (boxDataSet3.getRowCount() > 0
                	&& !boxDataSet3.isNull("LINE_NUM")
                	&& !BoolStr.getBoolean(boxDataSet3.getString("ACCEPTED"))) {
                	RecordFormat recordFormat = new RecordFormat("@");
                	DataSetHelper.saveMetaToRecordFormat(boxDataSet3, recordFormat);
                	Record lineRecord = new Record(recordFormat);
                	DataSetHelper.saveRowToRecord(boxDataSet3, lineRecord);
                	if (ReceivingReportBxiDmgDialog.show(ReceivingReportFrame.this,
                    		bxiProcTable.isEditable(), lineRecord, boxRecordSet3))
                    	fillDataSet(dialogDataSet, boxRecordSet3);
            	}
        	}
    	}
    }
  	private JCheckBox bxiLineProcCheckBox;
  	private JPanel boxPanel2;
 	
	private JLabel infoLabel2;
	private JdbLabel infoLabel;
	private JdbTable bxiProcTable;
	private StorageDataSet cacheDataSet;
	private TdDataSet rejectDataSet;
	private TdDataSet boxDataSet3;
	private RecordSet boxRecordSet3;
  	private StorageDataSet dialogDataSet;
}
