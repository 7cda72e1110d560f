/*
 * Builds an internal frame that turns purchase demand into purchase contract lines. The refresh
 * action loads rows from the server into a source table. Select moves them into a demand table,
 * and allocation spreads each demand row over the vendors listed beside it. The per-vendor amounts
 * collect in a result table, which the generate action sends back to the server. Every step has a
 * quantity form and a box form, chosen by the BXI_ENABLED option held in bxiMode. Listeners check
 * shared boolean flags (clearing, allocating, allocating2, allocating3, deletingRow,
 * deleteInProgress, dirty) so that a value written into one data set is not echoed back into the
 * set it came from.
 */
package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContractGenerate;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sdbalance.config.intf.SdPolicy;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Purchase contract generation frame. Displays purchase demand details and
 * moves selected rows into destination tables.
 * 
 * <div lang="zh_CN">
 * 采购合同生成页面，展示采购需求明细并将所选行写入目标表。
 * </div>
 */

public class PurchaseContractGenerateFrame extends FunctionFrame {
  /**
   * Toolbar close command. Its action fires the internal frame closing event, the same one the
   * frame fires itself when loading fails. That event runs the internalFrameClosing handler
   * registered in the constructor, which interrupts wireWorker and disposes the frame.
   */
  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // Icons are only loaded outside design time, so a visual editor does not need the button
      // image resources on its class path; the caption from DataModel still labels the action.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // 25550: internal frame closing event
      PurchaseContractGenerateFrame.this.fireInternalFrameEvent(25550);
    }
  }

  /**
   * Deletes the current vendor row while no remote call is running. The vendor deleting listener
   * added in the constructor then calls removeVender for that VENDER_ID, so the vendor's
   * destination and result rows go with it.
   */
  private class VenderDeleteButtonAction extends AbstractAction {
    public VenderDeleteButtonAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (wireWorker.isIdle()) {
        if (venderDataSet.isOpen()) {
          // A row still being inserted counts as deletable even when the set reports itself empty,
          // so an unposted new vendor row can be thrown away with this button.
          if (!venderDataSet.isEmpty() || venderDataSet.isEditingNewRow()) {
            venderDataSet.deleteRow();
          }

        }
      }
    }
  }

  /**
   * Adds a blank vendor row for the user to type a vendor number into. The VENDER_NUM custom-edit
   * and validate listeners then resolve the vendor ID, name and default warehouses. Nothing
   * happens while wireWorker is busy or venderDataSet is closed.
   */
  private class VenderNewButtonAction extends AbstractAction
  {
    public VenderNewButtonAction()
    {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime())
      {
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
        putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
      }
    }

    public void actionPerformed(ActionEvent e)
    {
      if (PurchaseContractGenerateFrame.this.venderDataSet.isOpen() && PurchaseContractGenerateFrame.this.wireWorker.isIdle())
      {
        try
        {
          // The cursor is moved to the last row before insertRow(false), which inserts next to the
          // current row, so the new vendor row is placed at the end of the list.
          PurchaseContractGenerateFrame.this.venderDataSet.last();
          PurchaseContractGenerateFrame.this.venderDataSet.insertRow(false);
        }
        catch (DataSetException dataSetException)
        {
          // Dataset errors are handed to the registered exception listeners with the vendor table
          // as the component to report against. Only when no listener is registered does the
          // exception propagate out of actionPerformed.
          if (DataSetException.getExceptionListeners() != null)
          {
            DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(PurchaseContractGenerateFrame.this.venderDataSet, PurchaseContractGenerateFrame.this.venderTable, dataSetException));
          }
          else
          {
            throw dataSetException;
          }
        }
      }

      return;
    }
  }

  /**
   * Empties the result set of the current mode: allocTdDataSet in box mode, allocationSet
   * otherwise. It does nothing while wireWorker is busy or when the chosen set is closed, or empty
   * with no row being inserted.
   */
  private class ResultClearButtonAction extends AbstractAction {
    public ResultClearButtonAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
        putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (wireWorker.isIdle()) {

        DataSet ds = bxiMode ? allocTdDataSet : allocationSet;
        if (ds.isOpen()) {
          if (!ds.isEmpty() || ds.isEditingNewRow()) {
            ds.deleteAllRows();
          }
        }
      }
    }
  }

  /**
   * Deletes the selected result rows. It works on whatever data set resultTable currently shows,
   * which may be the resultTdDataSet view when the result spread-out box is checked. It falls back
   * to a raw result set, chosen by boxMode, only when the table has no data set bound.
   */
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
      if(dataSet == null) {
        dataSet = boxMode 
          ? allocTdDataSet 
              : allocationSet;
      }
      if (dataSet.isOpen() && (!dataSet.isEmpty() ||
        dataSet.isEditingNewRow())) {
        // Several selected rows take the two-pass path below; a single selection just deletes the
        // current row of the bound set in the else branch.
        if (resultTable.getSelectedRowCount() > 1) {
          int[] selectedRows = resultTable.getSelectedRows();

          // Remember internal rows first, since deleting shifts the visible row numbers
          long[] internalRows = new long[selectedRows.length];

          for (int i = 0; i < selectedRows.length; i++) {
            dataSet.goToRow(selectedRows[i]);
            internalRows[i] = dataSet.getInternalRow();
          }

          // Example: selecting view rows 1 and 4 stores two internal ids. Both rows are then
          // deleted, even though the first delete moves the second row up to view index 3.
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

  /**
   * Edit hooks on allocationSet, the quantity-mode result set. Inserts and updates go through
   * checkRowBeforePost. Deleting a row returns its quantity to the demand through releaseQty.
   * After adds and deletes, the quantity total label is recomputed.
   */
  private class ResultDataSetEditListener extends EditAdapter {
		
    @Override
    public void adding(DataSet dataSet,	ReadWriteRow insertRow) throws Exception {
      // A null old row marks this as an insert. For allocationSet, checkRowBeforePost only
      // requires QTY to be set and then refreshes the total.
      checkRowBeforePost(dataSet, insertRow, null);
    }

    @Override
    public void deleting(DataSet dataSet) throws Exception {
      // The release is skipped in several cases: during a bulk clear, while rows are locked, while
      // another listener is already propagating a value (allocating3), during a release already
      // running, and for an unposted insert that never took any quantity from the demand.
      if (clearing || rowsLocked || allocating3 || deletingRow || dataSet.isEditingNewRow()) {
        return;
      }
			
      // A zero QTY has nothing to give back to the demand row, so no destination or demand lookups
      // are made.
      if(dataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO)==0) {
        return;
      }
			
      try {
        // deletingRow stays true while releaseQty writes the destination and demand rows. Their
        // column listeners then return early instead of writing back into this set. The finally
        // block resets the flag even if the release throws.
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
      // A newly added result row can enable the delete, clear and generate actions, so button
      // states are refreshed before the total.
      updateControlStates();
      updateQtyTotal();
    }

    @Override
    public void deleted(DataSet dataSet) {
      // Bulk clears skip the per-row total recomputation; the frame recomputes states after the
      // clear instead.
      if (clearing) {
        return;
      }
			
      updateQtyTotal();
    }

  }

  /**
   * Listener on allocationSet's QTY column. validate checks an edited quantity against the
   * unallocated amount of the matching demand row and moves the difference between UAL_QTY and
   * ASG_QTY. changed then copies the accepted value into the matching destinationDataSet row, so
   * both tables show the same allocation.
   */
  private class ResultDataSetDmdQtyChangeListener extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column changedColumn, Variant newValue) {
      // Any of these flags means the value is being written by code: a destination rebuild, a bulk
      // clear, propagation from the destination listener, or a release. Writing it on to
      // destinationDataSet would then loop back through DestinationDataSetDmdQtyChangeListener.
      if (allocating2 || clearing || allocating3 || deletingRow) {
        return;
      }
      try {
        // allocating3 makes the destination QTY listener ignore the value written below, so it is
        // not validated against the demand a second time.
        allocating3 = true;
				
        // The destination row is found by vendor, demand document type and number, and product,
        // the same four columns that identify a quantity-mode result row.
        DataRow locateRow = buildLocateRow(DataSetType.DST_DTL);
        locateRow.setBigDecimal("VENDER_ID", dataSet.getBigDecimal("VENDER_ID"));
        locateRow.setString("DMD_DOC_TYPE", dataSet.getString("DMD_DOC_TYPE"));
        locateRow.setString("DMD_DOC_NUM", dataSet.getString("DMD_DOC_NUM"));
        locateRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
				
        // Destination rows exist only for the demand row that refreshAllocation last rebuilt them
        // from. A result row for another demand row finds no destination match and writes nothing.
        if(destinationDataSet.locate(locateRow, 32)) {
          destinationDataSet.setBigDecimal("QTY", newValue.getBigDecimal());
        }
      }
      finally {
        allocating3 = false;
				
        // Runs in finally so button states follow the result set even when writing the destination
        // fails.
        updateControlStates();
      }
    }

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      if (allocating2 || clearing || allocating3 || deletingRow) {
        return;
      }
      // An unchanged quantity needs no demand adjustment, so validation stops before any lookup.
      if (!newValue.isNull() &&
          dataSet.getBigDecimal("QTY").compareTo(newValue.getBigDecimal()) == 0) {
        return;
      }
      // A null or blank entry becomes zero. The column is set to zero directly as well, and
      // validation returns without touching ASG_QTY or UAL_QTY.
      if (newValue.isNull() || newValue.toString().trim().length() == 0) {
        newValue.setBigDecimal(BigDecimal.ZERO);
        dataSet.setBigDecimal("QTY", BigDecimal.ZERO);
        return;
      }
      // Negative quantities are refused. The user gets an error dialog, and newValue is reset to
      // the current QTY so the edit has no effect.
      if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        JOptionPane.showMessageDialog(
            PurchaseContractGenerateFrame.this,
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                DataModel.getDefault().getCaption("B$DOC_DTL.DMD_QTY"),
                BigDecimal.ZERO.toString()),
            getTitle(), JOptionPane.ERROR_MESSAGE);
        newValue.setBigDecimal(dataSet.getBigDecimal("QTY"));
        return;
      }
      // deleteInProgress is raised while demandDetailSet is moved. DmdDataSetNavigationListener
      // then does not rebuild the destination rows in the middle of a result edit. The previous
      // value is restored rather than simply cleared, so an outer caller that set it keeps it set.
      boolean oldDeleteInProgress = deleteInProgress;
      try {
        deleteInProgress = true;
				
        DataRow locateRow = buildLocateRow(DataSetType.DMD_DTL);
        locateRow.setString("DMD_DOC_TYPE", dataSet.getString("DMD_DOC_TYPE"));
        locateRow.setString("DMD_DOC_NUM", dataSet.getString("DMD_DOC_NUM"));
        locateRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
				
        // Positions demandDetailSet on the demand row with the same document type, number and
        // product, whose UAL_QTY, ASG_QTY and DMD_QTY the checks below read and update.
        demandDetailSet.locate(locateRow, 32);
      }
      finally {
        deleteInProgress = oldDeleteInProgress;
      }
			
      // The increase must fit into what is still unallocated. Example: QTY going from 5 to 8 is an
      // increase of 3. With UAL_QTY 2, 2 < 3, so the edit is refused and 5 restored; with UAL_QTY
      // 4 it is accepted.
      if(demandDetailSet.getBigDecimal("UAL_QTY").compareTo(
          newValue.getBigDecimal().subtract(dataSet.getBigDecimal("QTY")))<0) {
        JOptionPane.showMessageDialog(
            PurchaseContractGenerateFrame.this,
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                DataModel.getDefault().getCaption("ALLOCATE") 
                  + DataModel.getDefault().getCaption("PSC_DTL.QTY"),
                DataModel.getDefault().getCaption("B$DOC_DTL.DMD_QTY")),
            getTitle(), JOptionPane.ERROR_MESSAGE);
        newValue.setBigDecimal(dataSet.getBigDecimal("QTY"));
      }
      else {
        // An accepted edit adds the difference to ASG_QTY, and UAL_QTY is recomputed as DMD_QTY
        // minus ASG_QTY. Example: DMD_QTY 10, ASG_QTY 6, QTY from 5 to 8 gives ASG_QTY 9 and
        // UAL_QTY 1. Lowering the quantity uses a negative difference in the same formula.
        demandDetailSet.setBigDecimal("ASG_QTY", 
            demandDetailSet.getBigDecimal("ASG_QTY").add(
                newValue.getBigDecimal().subtract(dataSet.getBigDecimal("QTY"))));
        demandDetailSet.setBigDecimal("UAL_QTY", 
            demandDetailSet.getBigDecimal("DMD_QTY").subtract(
            demandDetailSet.getBigDecimal("ASG_QTY")));
      }
    }
	
  }

  /**
   * Box-mode counterpart of ResultDataSetEditListener, attached to allocTdDataSet. It validates
   * inserts and updates, returns boxes to the demand on delete through releaseBoxes, and refreshes
   * the box totals after adds and deletes.
   */
  private class ResultBxiTdDataSetEditListener extends EditAdapter {
    	
    @Override
    public void adding(DataSet dataSet, ReadWriteRow insertRow) throws Exception {
      // For allocTdDataSet, checkRowBeforePost requires BOX, checks SAT_ID and recalculates the
      // eigen string before the row is stored.
      checkRowBeforePost(dataSet, insertRow, null);		
    }

    @Override
    public void deleted(DataSet dataSet) {
      if (clearing) {
        return;
      }
      // Bulk clears skip recomputing the box totals for every removed row.
      updateBoxTotals();
    }

    @Override
    public void deleting(DataSet dataSet) throws Exception {
      // During bulk clears, locked rows or propagation from another listener, deleted boxes are
      // not returned to the demand row.
      if (clearing || rowsLocked || allocating3) {
        return;
      }
			
      // A result row with zero boxes has nothing to return to demandBxiSet.
      if(dataSet.getBigDecimal("BOX").compareTo(BigDecimal.ZERO)==0) {
        return;
      }
			
      try {
        // deletingRow silences the box column listeners while releaseBoxes writes to
        // allocateBoxDataSet and demandBxiSet. It is reset in finally.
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

  /**
   * Column listener on allocTdDataSet that acts only on BOX. validate checks an increase against
   * the demand row's UAL_BOX and moves the difference into ASG_QTY. changed mirrors the accepted
   * value into the matching allocateBoxDataSet row.
   */
  private class ResultBxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column changedColumn, Variant newValue) {
      if (allocating2 || clearing || allocating3 || deletingRow) {
        return;
      }

      if (changedColumn.getColumnName().equals("BOX")) {
        try {
          allocating3 = true;
    				
          // Box rows are keyed down to the eigen string EGN_STR, together with vendor, document,
          // product class, color and edition. Two boxings of the same product therefore stay
          // separate rows.
          DataRow locateRow = buildLocateRow(DataSetType.DST_BXI);
          locateRow.setBigDecimal("VENDER_ID", dataSet.getBigDecimal("VENDER_ID"));
          locateRow.setString("DMD_DOC_TYPE", dataSet.getString("DMD_DOC_TYPE"));
          locateRow.setString("DMD_DOC_NUM", dataSet.getString("DMD_DOC_NUM"));
          locateRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
          locateRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
          locateRow.setString("EDITION", dataSet.getString("EDITION"));
          locateRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
    				
          // Only a destination box row that refreshAllocation built for the current demand row can
          // be found; for other rows nothing is mirrored.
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
        // A null or blank box count becomes zero, written to the column directly, with no change
        // to the demand counters.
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
              getTitle(), JOptionPane.ERROR_MESSAGE);
          newValue.setBigDecimal(dataSet.getBigDecimal("BOX"));
        }
        else {
          // Same save-and-restore of deleteInProgress as in the quantity listener, so moving
          // demandBxiSet to the matching demand row does not trigger refreshAllocation.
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
						
            // The demand box row is matched on document, product class, color, edition and eigen
            // string, the same key buildLocateRow gives DMD_BXI.
            demandBxiSet.locate(locateRow, 32);
          }
          finally {
            deleteInProgress = oldDeleteInProgress;
          }
					
          // Example: BOX going from 2 to 5 needs 3 more boxes. With UAL_BOX 1 the edit is refused
          // and 2 restored; with UAL_BOX 3 it passes.
          if(demandBxiSet.getBigDecimal("UAL_BOX").compareTo(
              newValue.getBigDecimal().subtract(dataSet.getBigDecimal("BOX")))<0) {
            JOptionPane.showMessageDialog(
                PurchaseContractGenerateFrame.this,
                MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                    DataModel.getDefault().getCaption("ALLOCATE") 
                      + DataModel.getDefault().getCaption("PSC_DTL.QTY"),
                    DataModel.getDefault().getCaption("B$DOC_BXI.DMD_BOX")),
                getTitle(), JOptionPane.ERROR_MESSAGE);
            newValue.setBigDecimal(dataSet.getBigDecimal("BOX"));
          }
          else {
            // In box mode ASG_QTY counts assigned boxes, and UAL_BOX becomes DMD_BOX minus
            // ASG_QTY. Example: DMD_BOX 6, ASG_QTY 2, BOX from 2 to 5 gives ASG_QTY 5 and UAL_BOX
            // 1.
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

  /**
   * Loaded once per class from the Res bundle of this package. It supplies the
   * ELIMINATE_THE_GENERATED caption and the MSG_VENDER_MUST_BE_SET message.
   */
  private static ResourceBundle resourceBundle = java.util.ResourceBundle.getBundle(PurchaseContractGenerateFrame.class.
      getPackage().getName() + ".Res");

  /**
   * Creates every storage data set with its column models, wraps several of them in TdDataSet
   * views, attaches their listeners, and lays out all Swing components. It runs from the
   * constructor before any data is loaded. The pick lists refer to reference sets such as
   * docTypeDataSet, colorDataSet and specDataSet, which stay empty until applyLoadedData fills
   * them.
   */
  private void buildUi() throws Exception {

    /**
     * 构建所有数据集
     */
    configSet = new StorageDataSet();
    businessTypeDataSet = new StorageDataSet();
    booleanDataSet = new StorageDataSet();
    demandSet = new StorageDataSet();
    docTypeDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();
    demandDetailSet = new StorageDataSet();
    venderDataSet = new StorageDataSet();
    destinationDataSet = new StorageDataSet();
    allocationSet = new StorageDataSet();
    bxiDemandSet = new StorageDataSet();
    demandBxiDataSet = new StorageDataSet();
    destinationBxiDataSet = new StorageDataSet();
    allocDataSet = new StorageDataSet();

    /**
     * config set 选项配置
     */
    {
      // configSet holds the frame options: the purchase type code with its description pick list,
      // and the BXI_ENABLED flag with its description. Changing PUC_TYPE or BXI_ENABLED runs the
      // listeners that reconfigure the whole frame.
      Column column1 = new Column();
      column1.addColumnChangeListener(new OptionDataSetPucTypeColumnChangeListener());
      column1.setVisible(0);
      column1.setModel("PUC.PUC_TYPE");

      Column column2 = new Column();
      // The description column is a pick list over businessTypeDataSet that writes the chosen
      // PUC_TYPE back into this row. That is how pucTypeCombo, bound to PUC_TYPE_DESC, changes the
      // code column.
      column2.setPickList(new PickListDescriptor(businessTypeDataSet,
          new String[] { "PUC_TYPE" },
          new String[] { "DESCRIPTION" }, new String[] { "PUC_TYPE" },
          "DESCRIPTION", true));
      column2.setModel("PUC_TYPE.PUC_TYPE_DESC");

      Column column3 = new Column();
      column3.addColumnChangeListener(new OptionDataSetBxiEnabledColumnChangeListener());
      column3.setVisible(0);
      column3.setModel("PSC.BXI_ENABLED");

      Column column4 = new Column();
      // Same pattern for the box flag: the description is picked from booleanDataSet and the code
      // written into BXI_ENABLED, which triggers the mode switch listener.
      column4.setPickList(new PickListDescriptor(booleanDataSet,
          new String[] { "CODE" },
          new String[] { "DESCRIPTION" },
          new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
      column4.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

      configSet.setColumns(new Column[] { column1, column2, column3,
          column4 });
    }

    /****************************************************************************************************************************
     * demand set data
     ***************************************************************************************************************************/
    {
      // demandSet receives the server's demand list in quantity mode. It carries vendor, unit,
      // warehouse, document, product, spec, edition, quantity, operator and checker columns, many
      // of them given setVisible(0).
      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("UNIT_PROD_CLS.VENDER_ID");

      Column column2 = new Column();
      column2.setVisible(0);
      column2.setModel("VENDER.VENDER_NUM");

      Column column3 = new Column();
      column3.setVisible(0);
      column3.setModel("VENDER.VENDER_NAME");

      Column column4 = new Column();
      column4.setVisible(0);
      column4.setModel("DMD.UNIT_ID");

      Column column5 = new Column();
      column5.setVisible(0);
      column5.setModel("SYS_UNIT.UNIT_CODE");

      Column column6 = new Column();
      column6.setVisible(0);
      column6.setModel("SYS_UNIT.UNIT_NAME");

      Column column7 = new Column();
      column7.setVisible(0);
      column7.setModel("DMD.UNIT_ID");
      // Two columns use the DMD.UNIT_ID model; setColumnName gives this one the separate name
      // DMD_UNIT_ID so both fit in one set. updateView switches the visibility of DMD_UNIT_NUM and
      // DMD_UNIT_NAME by mode.
      column7.setColumnName("DMD_UNIT_ID");

      Column column8 = new Column();
      column8.setModel("DMD_UNIT.DMD_UNIT_NUM");

      Column column9 = new Column();
      column9.setModel("DMD_UNIT.DMD_UNIT_NAME");

      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("PSC.VDE_WAREH_ID");
      // The warehouse ID columns take contract models but are renamed DMD_WAREH_ID and
      // SUP_WAREH_ID, so the source set uses demand-side names for them.
      column10.setColumnName("DMD_WAREH_ID");

      Column column11 = new Column();
      column11.setModel("DMD_WAREH.DMD_WAREH_NUM");

      Column column12 = new Column();
      column12.setModel("DMD_WAREH.DMD_WAREH_NAME");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("PSC.VDR_WAREH_ID");
      column13.setColumnName("SUP_WAREH_ID");

      Column column14 = new Column();
      column14.setModel("SUP_WAREH.SUP_WAREH_NUM");

      Column column15 = new Column();
      column15.setModel("SUP_WAREH.SUP_WAREH_NAME");

      Column column16 = new Column();
      column16.setVisible(0);
      column16.setModel("DMD.DMD_DOC_TYPE");

      Column column17 = new Column();
      // Pick-list columns look up a description for a code in the same row, here the DMD_DOC_TYPE
      // code against docTypeDataSet's CODE and DESCRIPTION.
      column17.setPickList(new PickListDescriptor(docTypeDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
      column17.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");

      Column column18 = new Column();
      column18.setModel("DMD.DMD_DOC_NUM");

      Column column19 = new Column();
      column19.setVisible(0);
      column19.setModel("DMD.PROD_ID");

      Column column20 = new Column();
      column20.setModel("PRODUCT.PROD_CODE");
      column20.setEditable(false);

      Column column21 = new Column();
      column21.setEditable(false);
      column21.setModel("PROD_CLS.PROD_NAME");

      Column column22 = new Column();
      column22.setVisible(0);
      column22.setModel("PROD_CLS.PROD_CLS_ID");

      Column column23 = new Column();
      column23.setVisible(0);
      column23.setModel("PROD_CLS.PROD_CLS_CODE");

      Column column24 = new Column();
      column24.setVisible(0);
      column24.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column25 = new Column();
      column25.setVisible(0);
      column25.setModel("PRODUCT.COLOR_ID");

      Column column26 = new Column();
      // Color code and name are both pick lists over colorDataSet keyed by COLOR_ID, so either
      // resolves from the same ID.
      column26
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_CODE" },
              new String[] { "COLOR_ID" }, "COLOR_CODE", true));
      column26.setVisible(0);
      column26.setModel("COLOR.COLOR_CODE");

      Column column27 = new Column();
      column27
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_NAME" },
              new String[] { "COLOR_ID" }, "COLOR_NAME", true));
      column27.setModel("COLOR.COLOR_NAME");

      Column column28 = new Column();
      column28.setVisible(0);
      column28.setModel("PRODUCT.SPEC_ID");

      Column column29 = new Column();
      column29.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
          new String[] { "SPEC_ID" }, "SPEC_CODE", true));
      column29.setVisible(0);
      column29.setModel("SPEC.SPEC_CODE");

      Column column30 = new Column();
      column30.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column30.setVisible(0);
      column30.setModel("SPEC.SPEC_NUM");

      Column column31 = new Column();
      column31.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "SPEC_ID" }, "SPEC_NAME", true));
      column31.setModel("SPEC.SPEC_NAME");

      Column column32 = new Column();
      column32.setModel("PRODUCT.EDITION");
      column32.setVisible(0);

      Column column33 = new Column();
      column33.setModel("SYS_CODE_DESC.EDITION_DESC");
      column33.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));

      Column column34 = new Column();
      column34.setVisible(0);
      column34.setModel("PROD_CLS.PROD_CAT_ID");

      Column column35 = new Column();
      column35.setModel("PROD_CAT.PROD_CAT_NAME");

      Column column36 = new Column();
      column36.setVisible(0);
      column36.setModel("PROD_CLS.BRAND_ID");

      Column column37 = new Column();
      column37.setVisible(0);
      column37.setModel("PROD_CLS.YEAR_VAL");

      Column column38 = new Column();
      column38.setModel("B$DOC_DTL.DMD_QTY");

      Column column39 = new Column();
      column39.setVisible(0);
      // The operator ID column gets an explicit data type instead of relying only on its model.
      column39.setDataType(10);
      column39.setModel("PSC.OPR_ID");

      Column column40 = new Column();
      column40.setVisible(0);
      column40.setModel("OPR.OPR_CODE");

      Column column41 = new Column();
      column41.setVisible(0);
      column41.setModel("OPR.OPR_NAME");

      Column column42 = new Column();
      column42.setVisible(0);
      column42.setModel("PUC.CHKR_ID");

      Column column43 = new Column();
      column43.setVisible(0);
      column43.setModel("CHKR.CHKR_NUM");

      Column column44 = new Column();
      column44.setVisible(0);
      column44.setModel("CHKR.CHKR_NAME");

      // The order of this array is the column order of demandSet.
      demandSet.setColumns(new Column[] { column1, column2, column3,
          column4, column5, column6, column7, column8, column9,
          column10, column11, column12, column13, column14, column15,
          column16, column17, column18, column19, column20, column21,
          column22, column23, column24, column25, column26, column27,
          column28, column29, column30, column31, column32, column33,
          column34, column35, column36, column37, column38, column39,
          column40, column41, column42, column43, column44 });

      // Source rows are not editable in the table; they are only moved into the demand set by the
      // select actions.
      demandSet.setEditable(false);
    }

    // demandDataSet is the TdDataSet view over demandSet that sourceTable switches to when the
    // source spread-out box is checked. Its key and value columns are configured in
    // applyLoadedData.
    demandDataSet = new TdDataSet();

    /**
     * bxi demand data set
     */
    {
      // bxiDemandSet is the box-mode source. It adds eigen string, assortment (SAT), bulk-spec,
      // box unit and box count columns and uses DMD_BOX where the quantity set uses DMD_QTY.
      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("UNIT_PROD_CLS.VENDER_ID");

      Column column2 = new Column();
      column2.setVisible(0);
      column2.setModel("VENDER.VENDER_NUM");

      Column column3 = new Column();
      column3.setVisible(0);
      column3.setModel("VENDER.VENDER_NAME");

      Column column4 = new Column();
      column4.setVisible(0);
      column4.setModel("DMD_BXI.UNIT_ID");

      Column column5 = new Column();
      column5.setVisible(0);
      column5.setModel("SYS_UNIT.UNIT_CODE");

      Column column6 = new Column();
      column6.setVisible(0);
      column6.setModel("SYS_UNIT.UNIT_NAME");

      Column column7 = new Column();
      column7.setVisible(0);
      column7.setModel("DMD.UNIT_ID");
      column7.setColumnName("DMD_UNIT_ID");

      Column column8 = new Column();
      column8.setModel("DMD_UNIT.DMD_UNIT_NUM");

      Column column9 = new Column();
      column9.setModel("DMD_UNIT.DMD_UNIT_NAME");

      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("PSC.VDE_WAREH_ID");
      column10.setColumnName("DMD_WAREH_ID");

      Column column11 = new Column();
      column11.setModel("DMD_WAREH.DMD_WAREH_NUM");

      Column column12 = new Column();
      column12.setModel("DMD_WAREH.DMD_WAREH_NAME");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("DMD_BXI.DMD_DOC_TYPE");

      Column column14 = new Column();
      column14.setPickList(new PickListDescriptor(docTypeDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
      column14.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");

      Column column15 = new Column();
      column15.setModel("DMD_BXI.DMD_DOC_NUM");

      Column column16 = new Column();
      column16.setVisible(0);
      column16.setModel("PROD_CLS.PROD_CLS_ID");

      Column column17 = new Column();
      column17.setVisible(0);
      column17.setModel("PROD_CLS.PROD_CLS_CODE");

      Column column18 = new Column();
      column18.setModel("PROD_CLS.PROD_NAME");

      Column column19 = new Column();
      column19.setVisible(0);
      column19.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column20 = new Column();
      column20.setVisible(0);
      column20.setModel("PRODUCT.COLOR_ID");

      Column column21 = new Column();
      column21
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_CODE" },
              new String[] { "COLOR_ID" }, "COLOR_CODE", true));
      column21.setVisible(0);
      column21.setModel("COLOR.COLOR_CODE");

      Column column22 = new Column();
      column22
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_NAME" },
              new String[] { "COLOR_ID" }, "COLOR_NAME", true));
      column22.setModel("COLOR.COLOR_NAME");

      Column column23 = new Column();
      column23.setVisible(0);
      column23.setModel("PRODUCT.SPEC_ID");

      Column column24 = new Column();
      column24.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column24.setWidth(6);
      column24.setVisible(0);
      column24.setModel("SPEC.SPEC_NUM");

      Column column25 = new Column();
      column25.setModel("PRODUCT.EDITION");
      column25.setVisible(0);

      Column column26 = new Column();
      column26.setModel("SYS_CODE_DESC.EDITION_DESC");
      column26.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));

      Column column27 = new Column();
      column27.setVisible(0);
      column27.setModel("DMD_BXI.EGN_STR");

      Column column28 = new Column();
      column28.setVisible(0);
      column28.setModel("DMD_BXI.SAT_ID");

      Column column29 = new Column();
      column29.setModel("SAT.SAT_NUM");

      Column column30 = new Column();
      column30.setModel("SAT.SAT_NAME");
      column30.setPickList(new PickListDescriptor(satDataSet,
          new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
          new String[] { "SAT_ID" }, "SAT_NAME", true));
      column30.setVisible(0);

      // The BLK_SPEC_* columns reuse the SPEC models under new names. The load-row listeners fill
      // them from the eigen string for rows whose SAT_ID is unknown.
      Column column31 = new Column();
      column31.setModel("SPEC.SPEC_ID");
      column31.setColumnName("BLK_SPEC_ID");
      column31.setVisible(0);

      Column column32 = new Column();
      column32.setModel("SPEC.SPEC_NUM");
      column32.setColumnName("BLK_SPEC_NUM");
      column32.setVisible(0);

      Column column33 = new Column();
      column33.setModel("SPEC.SPEC_NAME");
      column33.setColumnName("BLK_SPEC_NAME");
      column33.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "BLK_SPEC_ID" }, "SPEC_NAME",
          true));
      column33.setVisible(0);

      Column column34 = new Column();
      column34.setModel("BXI_UNIT.BXI_UNIT_CODE");

      Column column35 = new Column();
      column35.setModel("BXI_UNIT.BXI_UNIT_NAME");

      Column column36 = new Column();
      column36.setModel("DMD_BXI.UNIT_QTY");

      Column column37 = new Column();
      column37.setModel("B$DOC_BXI.DMD_BOX");

      Column column38 = new Column();
      column38.setModel("EGN_TBL_DTL.QTY");

      Column column39 = new Column();
      column39.setVisible(0);
      column39.setDataType(10);
      column39.setModel("PSC.OPR_ID");

      Column column40 = new Column();
      column40.setVisible(0);
      column40.setModel("OPR.OPR_CODE");

      Column column41 = new Column();
      column41.setVisible(0);
      column41.setModel("OPR.OPR_NAME");

      Column column42 = new Column();
      column42.setVisible(0);
      column42.setModel("PUC.CHKR_ID");

      Column column43 = new Column();
      column43.setVisible(0);
      column43.setModel("CHKR.CHKR_NUM");

      Column column44 = new Column();
      column44.setVisible(0);
      column44.setModel("CHKR.CHKR_NAME");

      // The array order differs from the numbering (for example column36 sits after column30), and
      // the set's column order follows this array.
      bxiDemandSet.setColumns(new Column[] { column1, column2, column3,
          column4, column5, column6, column7, column8, column9,
          column10, column11, column12, column13, column14, column15,
          column16, column17, column18, column19, column20, column21,
          column22, column25, column26, column27, column28, column29,
          column30, column36, column31, column32, column33, column23,
          column24, column34, column35, column37, column38, column39,
          column40, column41, column42, column43, column44 });
      bxiDemandSet.setEditable(false);
      bxiDemandSet.open();

      // bxiView is the view over bxiDemandSet that sourceTable shows in box mode. Its load-row
      // listener fills COLOR_CODE, the QTY value columns and the bulk-spec columns for each row.
      bxiView = new TdDataSet();
      bxiView.setDataSet(bxiDemandSet);
      bxiView.addLoadRowListener(new SourceBxiTdDataSetLoadRowListener());
      bxiView.open();
    }

    /**
     * 分摊需求数据集
     */
    {
      // demandDetailSet is the quantity-mode demand table, holding rows moved from demandSet with
      // DMD_QTY, the unallocated UAL_QTY and the allocated ASG_QTY.
      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("UNIT_PROD_CLS.VENDER_ID");

      Column column2 = new Column();
      column2.setVisible(0);
      column2.setModel("VENDER.VENDER_NUM");

      Column column3 = new Column();
      column3.setVisible(0);
      column3.setModel("VENDER.VENDER_NAME");

      Column column4 = new Column();
      column4.setVisible(0);
      column4.setModel("DMD.UNIT_ID");

      Column column5 = new Column();
      column5.setVisible(0);
      column5.setModel("SYS_UNIT.UNIT_CODE");

      Column column6 = new Column();
      column6.setVisible(0);
      column6.setModel("SYS_UNIT.UNIT_NAME");

      Column column7 = new Column();
      column7.setVisible(0);
      column7.setModel("DMD.DMD_DOC_TYPE");

      Column column8 = new Column();
      column8.setPickList(new PickListDescriptor(docTypeDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
      column8.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
      column8.setEditable(false);

      Column column9 = new Column();
      column9.setModel("DMD.DMD_DOC_NUM");
      column9.setEditable(false);

      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("DMD.PROD_ID");

      Column column11 = new Column();
      column11.setModel("PRODUCT.PROD_CODE");
      column11.setEditable(false);

      Column column12 = new Column();
      column12.setEditable(false);
      column12.setModel("PROD_CLS.PROD_NAME");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("PROD_CLS.PROD_CLS_ID");

      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("PROD_CLS.PROD_CLS_CODE");

      Column column15 = new Column();
      column15.setVisible(0);
      column15.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column16 = new Column();
      column16.setVisible(0);
      column16.setModel("PRODUCT.COLOR_ID");

      Column column17 = new Column();
      column17
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_CODE" },
              new String[] { "COLOR_ID" }, "COLOR_CODE", true));
      column17.setVisible(0);
      column17.setModel("COLOR.COLOR_CODE");

      Column column18 = new Column();
      column18.setEditable(false);
      column18
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_NAME" },
              new String[] { "COLOR_ID" }, "COLOR_NAME", true));
      column18.setModel("COLOR.COLOR_NAME");

      Column column19 = new Column();
      column19.setVisible(0);
      column19.setModel("PRODUCT.SPEC_ID");

      Column column20 = new Column();
      column20.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
          new String[] { "SPEC_ID" }, "SPEC_CODE", true));
      column20.setVisible(0);
      column20.setModel("SPEC.SPEC_CODE");

      Column column21 = new Column();
      column21.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column21.setWidth(6);
      column21.setVisible(0);
      column21.setModel("SPEC.SPEC_NUM");

      Column column22 = new Column();
      column22.setEditable(false);
      column22.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "SPEC_ID" }, "SPEC_NAME", true));
      column22.setModel("SPEC.SPEC_NAME");

      Column column23 = new Column();
      column23.setModel("PRODUCT.EDITION");
      column23.setVisible(0);

      Column column24 = new Column();
      column24.setModel("SYS_CODE_DESC.EDITION_DESC");
      column24.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));

      Column column25 = new Column();
      column25.setModel("B$DOC_DTL.DMD_QTY");

      Column column26 = new Column();
      column26.setModel("B$DOC_DTL.UAL_QTY");
      // ASG_QTY reuses the UAL_QTY model under another name, so it has the same type. Validate
      // listeners and the allocation actions keep it equal to DMD_QTY minus UAL_QTY.
      column26.setColumnName("ASG_QTY");
      column26.setVisible(0);

      Column column27 = new Column();
      column27.setModel("B$DOC_DTL.UAL_QTY");

      // The set lists UAL_QTY before ASG_QTY, although ASG_QTY was created first.
      demandDetailSet.setColumns(new Column[] { column1, column2, column3,
          column4, column5, column6, column7, column8, column9,
          column10, column11, column12, column13, column14, column15,
          column16, column17, column18, column19, column20, column21,
          column22, column23, column24, column25, column27, column26 });
      demandDetailSet.setEditable(false);
      // Moving between demand rows runs refreshAllocation through DmdDataSetNavigationListener.
      // The row filter hides rows that fail demandFilterPanel's shield conditions.
      demandDetailSet.addNavigationListener(new DmdDataSetNavigationListener());
      demandDetailSet.addRowFilterListener(new DmdDataSetRowFilterListener());
    }

    // demandTdDataSet is the view over demandDetailSet that demandTable shows when the demand
    // spread-out box (autoAllocateCheckBox) is checked.
    demandTdDataSet = new TdDataSet();

    /**
     * 拆箱demandBxiSet 数据集
     */
    {
      // demandBxiDataSet stores the box-mode demand rows. demandBxiSet wraps it, and all box-mode
      // code reads and writes through demandBxiSet.
      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("UNIT_PROD_CLS.VENDER_ID");

      Column column2 = new Column();
      column2.setModel("VENDER.VENDER_NUM");

      Column column3 = new Column();
      column3.setModel("VENDER.VENDER_NAME");

      Column column4 = new Column();
      column4.setVisible(0);
      column4.setModel("DMD_BXI.UNIT_ID");

      Column column5 = new Column();
      column5.setVisible(0);
      column5.setModel("SYS_UNIT.UNIT_CODE");

      Column column6 = new Column();
      column6.setVisible(0);
      column6.setModel("SYS_UNIT.UNIT_NAME");

      Column column7 = new Column();
      column7.setVisible(0);
      column7.setModel("DMD_BXI.DMD_DOC_TYPE");

      Column column8 = new Column();
      column8.setPickList(new PickListDescriptor(docTypeDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
      column8.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
      column8.setEditable(false);

      Column column9 = new Column();
      column9.setModel("DMD_BXI.DMD_DOC_NUM");
      column9.setEditable(false);

      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("PROD_CLS.PROD_CLS_ID");

      Column column11 = new Column();
      column11.setVisible(0);
      column11.setModel("PROD_CLS.PROD_CLS_CODE");

      Column column12 = new Column();
      column12.setEditable(false);
      column12.setModel("PROD_CLS.PROD_NAME");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("PRODUCT.COLOR_ID");

      Column column15 = new Column();
      column15
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_CODE" },
              new String[] { "COLOR_ID" }, "COLOR_CODE", true));
      column15.setVisible(0);
      column15.setModel("COLOR.COLOR_CODE");

      Column column16 = new Column();
      column16.setEditable(false);
      column16
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_NAME" },
              new String[] { "COLOR_ID" }, "COLOR_NAME", true));
      column16.setModel("COLOR.COLOR_NAME");

      Column column17 = new Column();
      column17.setVisible(0);
      column17.setModel("PRODUCT.SPEC_ID");

      Column column18 = new Column();
      column18.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column18.setWidth(6);
      column18.setVisible(0);
      column18.setModel("SPEC.SPEC_NUM");

      Column column19 = new Column();
      column19.setModel("PRODUCT.EDITION");
      column19.setVisible(0);

      Column column20 = new Column();
      column20.setModel("SYS_CODE_DESC.EDITION_DESC");
      column20.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));

      Column column21 = new Column();
      column21.setVisible(0);
      column21.setModel("DMD_BXI.EGN_STR");

      Column column22 = new Column();
      column22.setVisible(0);
      column22.setModel("DMD_BXI.SAT_ID");

      Column column23 = new Column();
      column23.setModel("SAT.SAT_NUM");
      column23.setEditable(false);

      Column column24 = new Column();
      column24.setModel("SAT.SAT_NAME");
      column24.setPickList(new PickListDescriptor(satDataSet,
          new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
          new String[] { "SAT_ID" }, "SAT_NAME", true));
      column24.setEditable(false);
      column24.setVisible(0);

      Column column25 = new Column();
      column25.setModel("SPEC.SPEC_ID");
      column25.setColumnName("BLK_SPEC_ID");
      column25.setVisible(0);

      Column column26 = new Column();
      column26.setModel("SPEC.SPEC_NUM");
      column26.setColumnName("BLK_SPEC_NUM");
      column26.setEditable(false);
      column26.setVisible(0);

      Column column27 = new Column();
      column27.setModel("SPEC.SPEC_NAME");
      column27.setColumnName("BLK_SPEC_NAME");
      column27.setEditable(false);
      column27.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "BLK_SPEC_ID" }, "SPEC_NAME",
          true));
      column27.setVisible(0);

      Column column28 = new Column();
      column28.setEditable(false);
      column28.setModel("BXI_UNIT.BXI_UNIT_CODE");

      Column column29 = new Column();
      column29.setEditable(false);
      column29.setModel("BXI_UNIT.BXI_UNIT_NAME");

      Column column30 = new Column();
      column30.setModel("DMD_BXI.UNIT_QTY");

      Column column31 = new Column();
      column31.setModel("B$DOC_BXI.DMD_BOX");

      Column column32 = new Column();
      column32.setModel("B$DOC_BXI.UAL_BOX");

      Column column33 = new Column();
      column33.setModel("B$DOC_BXI.UAL_BOX");
      // In box mode ASG_QTY counts assigned boxes; it reuses the UAL_BOX model and is listed last.
      column33.setColumnName("ASG_QTY");
      column33.setVisible(0);

      Column column34 = new Column();
      column34.setModel("EGN_TBL_DTL.QTY");

      demandBxiDataSet.setColumns(new Column[] { column1, column2,
          column3, column4, column5, column6, column7, column8,
          column9, column10, column11, column12, column13, column14,
          column15, column16, column19, column20, column21, column22,
          column23, column24, column30, column25, column26, column27,
          column17, column18, column28, column29, column31, column32,
          column34, column33 });

      demandBxiDataSet.setEditable(false);
      demandBxiDataSet.open();

      // demandBxiSet gets the same navigation listener class as demandDetailSet, so moving between
      // box demand rows also rebuilds the destination rows. It also gets its own load-row and
      // filter listeners.
      demandBxiSet = new TdDataSet();
      demandBxiSet
          .addNavigationListener(new DmdDataSetNavigationListener());
      demandBxiSet
          .addLoadRowListener(new DmdBxiTdDataSetLoadRowListener());
      demandBxiSet
          .addRowFilterListener(new DmdBxiTdDataSetRowFilterListener());
      demandBxiSet.open();

      // The view is bound to demandBxiDataSet after its listeners are attached and it is opened.
      demandBxiSet.setDataSet(demandBxiDataSet);
    }

    /**
     * vender and destination data sets
     */
    {
      // venderDataSet lists the vendors that demand is spread over. It holds a vendor number that
      // custom-edit and validate listeners resolve to ID and name, plus supply and receiving
      // warehouse numbers resolved the same way.
      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("VENDER.VENDER_ID");

      Column column2 = new Column();
      // Custom-editable columns open a selection dialog. The chosen record is cached so that the
      // validate listener running on the returned number can skip a second lookup.
      column2.setCustomEditable(true);
      column2
          .addColumnCustomEditListener(new VenderDataSetVdrNumCustomEditListener());
      column2
          .addColumnChangeListener(new VenderDataSetVdrNumColumnChangeListener());
      column2.setModel("VENDER.VENDER_NUM");

      Column column3 = new Column();
      column3.setEditable(false);
      column3.setModel("VENDER.VENDER_NAME");

      Column column4 = new Column();
      column4.setVisible(0);
      column4.setModel("PSC.VDR_WAREH_ID");

      Column column5 = new Column();
      column5
          .addColumnChangeListener(new VenderDataSetVdrWarehNumColumnChangeListener());
      column5
          .addColumnCustomEditListener(new VenderDataSetVdrWarehNumColumnCustomEditListener());
      column5.setCustomEditable(true);
      column5.setModel("VDR_WAREH.VDR_WAREH_NUM");

      Column column6 = new Column();
      column6.setModel("VDR_WAREH.VDR_WAREH_NAME");
      column6.setEditable(false);

      Column column7 = new Column();
      column7.setVisible(0);
      column7.setModel("PSC.VDE_WAREH_ID");

      Column column8 = new Column();
      column8
          .addColumnChangeListener(new VenderDataSetVdeWarehNumColumnChangeListener());
      column8
          .addColumnCustomEditListener(new VenderDataSetVdeWarehNumColumnCustomEditListener());
      column8.setCustomEditable(true);
      column8.setModel("VDE_WAREH.VDE_WAREH_NUM");

      Column column9 = new Column();
      column9.setModel("VDE_WAREH.VDE_WAREH_NAME");
      column9.setEditable(false);

      venderDataSet.setColumns(new Column[] { column1, column2, column3,
          column4, column5, column6, column7, column8, column9 });

      // destinationDataSet shows one row per vendor for the selected demand row, with the quantity
      // allocated to that vendor. refreshAllocation rebuilds it, and editing its QTY is the main
      // way to split a demand.
      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("UNIT_PROD_CLS.VENDER_ID");

      Column column11 = new Column();
      column11.setEditable(false);
      column11.setModel("VENDER.VENDER_NUM");

      Column column12 = new Column();
      column12.setEditable(false);
      column12.setModel("VENDER.VENDER_NAME");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("PSC.VDR_WAREH_ID");

      Column column14 = new Column();
      column14.setModel("VDR_WAREH.VDR_WAREH_NUM");
      column14.setEditable(false);
      column14.setVisible(0);

      Column column15 = new Column();
      column15.setModel("VDR_WAREH.VDR_WAREH_NAME");
      column15.setEditable(false);
      column15.setVisible(0);

      Column column16 = new Column();
      column16.setVisible(0);
      column16.setModel("PSC.VDE_WAREH_ID");

      Column column17 = new Column();
      column17.setModel("VDE_WAREH.VDE_WAREH_NUM");
      column17.setEditable(false);
      column17.setVisible(0);

      Column column18 = new Column();
      column18.setModel("VDE_WAREH.VDE_WAREH_NAME");
      column18.setEditable(false);
      column18.setVisible(0);

      Column column19 = new Column();
      column19.setVisible(0);
      column19.setModel("DMD.DMD_DOC_TYPE");

      Column column20 = new Column();
      column20.setPickList(new PickListDescriptor(docTypeDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
      column20.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
      column20.setEditable(false);
      column20.setVisible(0);

      Column column21 = new Column();
      column21.setModel("DMD.DMD_DOC_NUM");
      column21.setEditable(false);
      column21.setVisible(0);

      Column column22 = new Column();
      column22.setVisible(0);
      column22.setModel("DMD.PROD_ID");

      Column column23 = new Column();
      column23.setModel("PRODUCT.PROD_CODE");
      column23.setEditable(false);
      column23.setVisible(0);

      Column column24 = new Column();
      column24.setEditable(false);
      column24.setModel("PROD_CLS.PROD_NAME");
      column24.setVisible(0);

      Column column25 = new Column();
      column25.setVisible(0);
      column25.setModel("PROD_CLS.PROD_CLS_ID");

      Column column26 = new Column();
      column26.setVisible(0);
      column26.setModel("PROD_CLS.PROD_CLS_CODE");

      Column column27 = new Column();
      column27.setVisible(0);
      column27.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column28 = new Column();
      column28.setVisible(0);
      column28.setModel("PRODUCT.COLOR_ID");

      Column column29 = new Column();
      column29
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_CODE" },
              new String[] { "COLOR_ID" }, "COLOR_CODE", true));
      column29.setVisible(0);
      column29.setModel("COLOR.COLOR_CODE");

      Column column30 = new Column();
      column30.setEditable(false);
      column30
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_NAME" },
              new String[] { "COLOR_ID" }, "COLOR_NAME", true));
      column30.setModel("COLOR.COLOR_NAME");
      column30.setVisible(0);

      Column column31 = new Column();
      column31.setVisible(0);
      column31.setModel("PRODUCT.SPEC_ID");

      Column column32 = new Column();
      column32.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
          new String[] { "SPEC_ID" }, "SPEC_CODE", true));
      column32.setVisible(0);
      column32.setModel("SPEC.SPEC_CODE");

      Column column33 = new Column();
      column33.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column33.setVisible(0);
      column33.setModel("SPEC.SPEC_NUM");

      Column column34 = new Column();
      column34.setEditable(false);
      column34.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "SPEC_ID" }, "SPEC_NAME", true));
      column34.setModel("SPEC.SPEC_NAME");
      column34.setVisible(0);

      Column column35 = new Column();
      column35.setModel("PRODUCT.EDITION");
      column35.setVisible(0);

      Column column36 = new Column();
      column36.setModel("SYS_CODE_DESC.EDITION_DESC");
      column36.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));
      column36.setEditable(false);
      column36.setVisible(0);

      Column column37 = new Column();
      // QTY edits here go through DestinationDataSetDmdQtyChangeListener. It checks them against
      // the demand row and creates, updates or deletes the matching allocationSet row.
      column37.addColumnChangeListener(new DestinationDataSetDmdQtyChangeListener());
      column37.setModel("PSC_DTL.QTY");

      destinationDataSet.setColumns(new Column[] { column10, column11,
          column12, column13, column14, column15, column16, column17,
          column18, column19, column20, column21, column22, column23,
          column24, column25, column26, column27, column28, column29,
          column30, column31, column32, column33, column34, column35,
          column36, column37 });

      // DestDataSetEditListener zeroes QTY before a destination row is deleted. After an update it
      // finishes a deferred rebuild by restoring the demand cursor saved in selectedRow.
      destinationDataSet.addEditListener(new DestDataSetEditListener());

      // Inserts are disabled except inside refreshAllocation, which enables them around its
      // rebuild loop and disables them in finally.
      destinationDataSet.setEnableInsert(false);
    }

    // destinationTdDataSet is the view over destinationDataSet that destinationTable shows when
    // the demand spread-out box is checked.
    destinationTdDataSet = new TdDataSet();

    /**
     * 拆箱目的地数据集
     */
    {
      // destinationBxiDataSet is the box-mode destination store. It plays the same per-vendor role
      // as destinationDataSet but is keyed down to the eigen string and holds BOX.
      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("UNIT_PROD_CLS.VENDER_ID");

      Column column2 = new Column();
      column2.setEditable(false);
      column2.setModel("VENDER.VENDER_NUM");

      Column column3 = new Column();
      column3.setEditable(false);
      column3.setModel("VENDER.VENDER_NAME");

      Column column4 = new Column();
      column4.setVisible(0);
      column4.setModel("PSC.VDR_WAREH_ID");

      Column column5 = new Column();
      column5.setModel("VDR_WAREH.VDR_WAREH_NUM");
      column5.setEditable(false);
      column5.setVisible(0);

      Column column6 = new Column();
      column6.setModel("VDR_WAREH.VDR_WAREH_NAME");
      column6.setEditable(false);
      column6.setVisible(0);

      Column column7 = new Column();
      column7.setVisible(0);
      column7.setModel("PSC.VDE_WAREH_ID");

      Column column8 = new Column();
      column8.setModel("VDE_WAREH.VDE_WAREH_NUM");
      column8.setEditable(false);
      column8.setVisible(0);

      Column column9 = new Column();
      column9.setModel("VDE_WAREH.VDE_WAREH_NAME");
      column9.setEditable(false);
      column9.setVisible(0);

      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("DMD_BXI.UNIT_ID");

      Column column11 = new Column();
      column11.setVisible(0);
      column11.setModel("SYS_UNIT.UNIT_CODE");

      Column column12 = new Column();
      column12.setVisible(0);
      column12.setModel("SYS_UNIT.UNIT_NAME");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("DMD_BXI.DMD_DOC_TYPE");

      Column column14 = new Column();
      column14.setPickList(new PickListDescriptor(docTypeDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
      column14.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
      column14.setEditable(false);
      column14.setVisible(0);

      Column column15 = new Column();
      column15.setModel("DMD_BXI.DMD_DOC_NUM");
      column15.setEditable(false);
      column15.setVisible(0);

      Column column16 = new Column();
      column16.setVisible(0);
      column16.setModel("PROD_CLS.PROD_CLS_ID");

      Column column17 = new Column();
      column17.setVisible(0);
      column17.setModel("PROD_CLS.PROD_CLS_CODE");

      Column column18 = new Column();
      column18.setEditable(false);
      column18.setModel("PROD_CLS.PROD_NAME");
      column18.setVisible(0);

      Column column19 = new Column();
      column19.setVisible(0);
      column19.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column20 = new Column();
      column20.setVisible(0);
      column20.setModel("PRODUCT.COLOR_ID");

      Column column21 = new Column();
      column21
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_CODE" },
              new String[] { "COLOR_ID" }, "COLOR_CODE", true));
      column21.setVisible(0);
      column21.setModel("COLOR.COLOR_CODE");

      Column column22 = new Column();
      column22.setEditable(false);
      column22
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_NAME" },
              new String[] { "COLOR_ID" }, "COLOR_NAME", true));
      column22.setModel("COLOR.COLOR_NAME");
      column22.setVisible(0);

      Column column23 = new Column();
      column23.setVisible(0);
      column23.setModel("PRODUCT.SPEC_ID");

      Column column24 = new Column();
      column24.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column24.setWidth(6);
      column24.setVisible(0);
      column24.setModel("SPEC.SPEC_NUM");

      Column column25 = new Column();
      column25.setModel("PRODUCT.EDITION");
      column25.setVisible(0);

      Column column26 = new Column();
      column26.setModel("SYS_CODE_DESC.EDITION_DESC");
      column26.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));
      column26.setEditable(false);
      column26.setVisible(0);

      Column column27 = new Column();
      column27.setVisible(0);
      column27.setModel("DMD_BXI.EGN_STR");

      Column column28 = new Column();
      column28.setVisible(0);
      column28.setModel("DMD_BXI.SAT_ID");

      Column column29 = new Column();
      column29.setModel("SAT.SAT_NUM");
      column29.setEditable(false);
      column29.setVisible(0);

      Column column30 = new Column();
      column30.setModel("SAT.SAT_NAME");
      column30.setPickList(new PickListDescriptor(satDataSet,
          new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
          new String[] { "SAT_ID" }, "SAT_NAME", true));
      column30.setEditable(false);
      column30.setVisible(0);

      Column column31 = new Column();
      column31.setModel("SPEC.SPEC_ID");
      column31.setColumnName("BLK_SPEC_ID");
      column31.setVisible(0);

      Column column32 = new Column();
      column32.setModel("SPEC.SPEC_NUM");
      column32.setColumnName("BLK_SPEC_NUM");
      column32.setEditable(false);
      column32.setVisible(0);

      Column column33 = new Column();
      column33.setModel("SPEC.SPEC_NAME");
      column33.setColumnName("BLK_SPEC_NAME");
      column33.setEditable(false);
      column33.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "BLK_SPEC_ID" }, "SPEC_NAME",
          true));
      column33.setVisible(0);

      Column column34 = new Column();
      column34.setEditable(false);
      column34.setModel("BXI_UNIT.BXI_UNIT_CODE");
      column34.setVisible(0);

      Column column35 = new Column();
      column35.setEditable(false);
      column35.setModel("BXI_UNIT.BXI_UNIT_NAME");
      column35.setVisible(0);

      Column column36 = new Column();
      column36.setEditable(false);
      column36.setModel("DMD_BXI.UNIT_QTY");
      column36.setVisible(0);

      Column column37 = new Column();
      column37.setModel("PSC_BXI.BOX");

      Column column38 = new Column();
      column38.setModel("EGN_TBL_DTL.QTY");
      column38.setEditable(false);
      column38.setVisible(0);

      destinationBxiDataSet.setColumns(new Column[] { column1, column2,
          column3, column4, column5, column6, column7, column8,
          column9, column10, column11, column12, column13, column14,
          column15, column16, column17, column18, column19, column20,
          column21, column22, column25, column26, column27, column28,
          column29, column30, column36, column31, column32, column33,
          column23, column24, column34, column35, column37, column38 });

      // The store is opened before the view that wraps it is created.
      destinationBxiDataSet.open();

      // A single TdDataSet is stored in three fields, so allocateBoxDataSet, destinationBxiView
      // and destinationBxiTdDataSet all refer to the same view over destinationBxiDataSet.
      allocateBoxDataSet = destinationBxiView = destinationBxiTdDataSet = new TdDataSet();
      destinationBxiTdDataSet.setDataSet(destinationBxiDataSet);
      // As with destinationDataSet, inserts stay off outside refreshAllocation. The edit listener
      // removes the matching result box row on delete, and the column listener mirrors BOX edits
      // into allocTdDataSet.
      destinationBxiTdDataSet.setEnableInsert(false);
      destinationBxiTdDataSet
          .addEditListener(new DestBxiTdDataSetEditListener());
      destinationBxiTdDataSet
          .addColumnChangeListener(new DestBxiTdDataSetColumnChangeListner());
      destinationBxiTdDataSet
          .addLoadRowListener(new DestinationBxiTdDataSetLoadRowListener());
      destinationBxiTdDataSet.open();
    }

    /**
     * allocationSet data set
     */
    {
      // allocationSet is the quantity-mode result: one row per vendor, demand document and product
      // with the allocated QTY, plus supply document columns. GenerateAction sends its rows to the
      // server.
      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("UNIT_PROD_CLS.VENDER_ID");

      Column column2 = new Column();
      column2.setEditable(false);
      column2.setModel("VENDER.VENDER_NUM");

      Column column3 = new Column();
      column3.setEditable(false);
      column3.setModel("VENDER.VENDER_NAME");

      Column column4 = new Column();
      column4.setVisible(0);
      column4.setModel("PSC.VDR_WAREH_ID");

      Column column5 = new Column();
      column5.setModel("VDR_WAREH.VDR_WAREH_NUM");
      column5.setEditable(false);
      column5.setVisible(0);

      Column column6 = new Column();
      column6.setModel("VDR_WAREH.VDR_WAREH_NAME");
      column6.setEditable(false);
      column6.setVisible(0);

      Column column7 = new Column();
      column7.setVisible(0);
      column7.setModel("PSC.VDE_WAREH_ID");

      Column column8 = new Column();
      column8.setModel("VDE_WAREH.VDE_WAREH_NUM");
      column8.setEditable(false);
      column8.setVisible(0);

      Column column9 = new Column();
      column9.setModel("VDE_WAREH.VDE_WAREH_NAME");
      column9.setEditable(false);
      column9.setVisible(0);

      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("DMD.DMD_DOC_TYPE");

      Column column11 = new Column();
      column11.setPickList(new PickListDescriptor(docTypeDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
      column11.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
      column11.setEditable(false);

      Column column12 = new Column();
      column12.setModel("DMD.DMD_DOC_NUM");
      column12.setEditable(false);

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("SUP.SUP_DOC_TYPE");

      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("SUP.SUP_DOC_NUM");
      column14.setEditable(false);

      Column column15 = new Column();
      column15.setVisible(0);
      column15.setModel("DMD.PROD_ID");

      Column column16 = new Column();
      column16.setModel("PRODUCT.PROD_CODE");
      column16.setEditable(false);

      Column column17 = new Column();
      column17.setEditable(false);
      column17.setModel("PROD_CLS.PROD_NAME");

      Column column18 = new Column();
      column18.setVisible(0);
      column18.setModel("PROD_CLS.PROD_CLS_ID");

      Column column19 = new Column();
      column19.setVisible(0);
      column19.setModel("PROD_CLS.PROD_CLS_CODE");

      Column column20 = new Column();
      column20.setVisible(0);
      column20.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column21 = new Column();
      column21.setVisible(0);
      column21.setModel("PRODUCT.COLOR_ID");

      Column column22 = new Column();
      column22
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_CODE" },
              new String[] { "COLOR_ID" }, "COLOR_CODE", true));
      column22.setVisible(0);
      column22.setModel("COLOR.COLOR_CODE");
      column22.setEditable(false);

      Column column23 = new Column();
      column23.setEditable(false);
      column23
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_NAME" },
              new String[] { "COLOR_ID" }, "COLOR_NAME", true));
      column23.setModel("COLOR.COLOR_NAME");

      Column column24 = new Column();
      column24.setVisible(0);
      column24.setModel("PRODUCT.SPEC_ID");

      Column column25 = new Column();
      column25.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
          new String[] { "SPEC_ID" }, "SPEC_CODE", true));
      column25.setVisible(0);
      column25.setModel("SPEC.SPEC_CODE");

      Column column26 = new Column();
      column26.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column26.setWidth(6);
      column26.setVisible(0);
      column26.setModel("SPEC.SPEC_NUM");

      Column column27 = new Column();
      column27.setEditable(false);
      column27.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "SPEC_ID" }, "SPEC_NAME", true));
      column27.setModel("SPEC.SPEC_NAME");

      Column column28 = new Column();
      column28.setModel("PRODUCT.EDITION");
      column28.setVisible(0);

      Column column29 = new Column();
      column29.setModel("SYS_CODE_DESC.EDITION_DESC");
      column29.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));
      column29.setEditable(false);

      Column column30 = new Column();
      // QTY edits here are validated against the demand and mirrored into destinationDataSet by
      // ResultDataSetDmdQtyChangeListener.
      column30.addColumnChangeListener(new ResultDataSetDmdQtyChangeListener());
      column30.setModel("PSC_DTL.QTY");

      allocationSet.setColumns(new Column[] { column1, column2, column3,
          column4, column5, column6, column7, column8, column9,
          column10, column11, column12, column13, column14, column15,
          column16, column17, column18, column19, column20, column21,
          column22, column23, column24, column25, column26, column27,
          column28, column29, column30 });

      // The row filter applies allocationFilterPanel unless dirty is set. The edit listener keeps
      // the demand counters and the total label in step with the rows.
      allocationSet.addRowFilterListener(new ResultDataSetRowFilterListener());
      allocationSet.addEditListener(new ResultDataSetEditListener());
      allocationSet.open();
    }

    // resultTdDataSet is the view over allocationSet that resultTable shows when the result
    // spread-out box is checked.
    resultTdDataSet = new TdDataSet();

    /**
     * 拆箱分摊后的resultSet
     */
    {
      // allocDataSet stores the box-mode results. allocTdDataSet wraps it, and box-mode code, the
      // result table and GenerateAction use allocTdDataSet.
      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("UNIT_PROD_CLS.VENDER_ID");

      Column column2 = new Column();
      column2.setEditable(false);
      column2.setModel("VENDER.VENDER_NUM");

      Column column3 = new Column();
      column3.setEditable(false);
      column3.setModel("VENDER.VENDER_NAME");

      Column column4 = new Column();
      column4.setVisible(0);
      column4.setModel("PSC.VDR_WAREH_ID");

      Column column5 = new Column();
      column5.setModel("VDR_WAREH.VDR_WAREH_NUM");
      column5.setEditable(false);
      column5.setVisible(0);

      Column column6 = new Column();
      column6.setModel("VDR_WAREH.VDR_WAREH_NAME");
      column6.setEditable(false);
      column6.setVisible(0);

      Column column7 = new Column();
      column7.setVisible(0);
      column7.setModel("PSC.VDE_WAREH_ID");

      Column column8 = new Column();
      column8.setModel("VDE_WAREH.VDE_WAREH_NUM");
      column8.setEditable(false);
      column8.setVisible(0);

      Column column9 = new Column();
      column9.setModel("VDE_WAREH.VDE_WAREH_NAME");
      column9.setEditable(false);
      column9.setVisible(0);

      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("DMD_BXI.DMD_DOC_TYPE");

      Column column11 = new Column();
      column11.setPickList(new PickListDescriptor(docTypeDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
      column11.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
      column11.setEditable(false);

      Column column12 = new Column();
      column12.setModel("DMD_BXI.DMD_DOC_NUM");
      column12.setEditable(false);

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("SUP_BXI.SUP_DOC_TYPE");

      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("SUP_BXI.SUP_DOC_NUM");
      column14.setEditable(false);

      Column column15 = new Column();
      column15.setVisible(0);
      column15.setModel("PROD_CLS.PROD_CLS_ID");

      Column column16 = new Column();
      column16.setVisible(0);
      column16.setModel("PROD_CLS.PROD_CLS_CODE");
      column16.setEditable(false);

      Column column17 = new Column();
      column17.setEditable(false);
      column17.setModel("PROD_CLS.PROD_NAME");

      Column column18 = new Column();
      column18.setVisible(0);
      column18.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column19 = new Column();
      column19.setVisible(0);
      column19.setModel("PRODUCT.COLOR_ID");

      Column column20 = new Column();
      column20
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_CODE" },
              new String[] { "COLOR_ID" }, "COLOR_CODE", true));
      column20.setVisible(0);
      column20.setModel("COLOR.COLOR_CODE");
      column20.setEditable(false);

      Column column21 = new Column();
      column21.setEditable(false);
      column21
          .setPickList(new PickListDescriptor(colorDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_NAME" },
              new String[] { "COLOR_ID" }, "COLOR_NAME", true));
      column21.setModel("COLOR.COLOR_NAME");

      Column column22 = new Column();
      column22.setVisible(0);
      column22.setModel("PRODUCT.SPEC_ID");

      Column column23 = new Column();
      column23.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column23.setWidth(6);
      column23.setVisible(0);
      column23.setModel("SPEC.SPEC_NUM");

      Column column24 = new Column();
      column24.setModel("PRODUCT.EDITION");
      column24.setEditable(false);
      column24.setVisible(0);

      Column column25 = new Column();
      column25.setModel("SYS_CODE_DESC.EDITION_DESC");
      column25.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));
      column25.setEditable(false);

      Column column26 = new Column();
      column26.setVisible(0);
      column26.setModel("DMD_BXI.EGN_STR");

      Column column27 = new Column();
      column27.setVisible(0);
      column27.setModel("DMD_BXI.SAT_ID");

      Column column28 = new Column();
      column28.setModel("SAT.SAT_NUM");
      column28.setEditable(false);

      Column column29 = new Column();
      column29.setModel("SAT.SAT_NAME");
      column29.setPickList(new PickListDescriptor(satDataSet,
          new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
          new String[] { "SAT_ID" }, "SAT_NAME", true));
      column29.setEditable(false);
      column29.setVisible(0);

      Column column30 = new Column();
      column30.setModel("SPEC.SPEC_ID");
      column30.setColumnName("BLK_SPEC_ID");
      column30.setVisible(0);

      Column column31 = new Column();
      column31.setModel("SPEC.SPEC_NUM");
      column31.setColumnName("BLK_SPEC_NUM");
      column31.setEditable(false);
      column31.setVisible(0);

      Column column32 = new Column();
      column32.setModel("SPEC.SPEC_NAME");
      column32.setColumnName("BLK_SPEC_NAME");
      column32.setEditable(false);
      column32.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "BLK_SPEC_ID" }, "SPEC_NAME",
          true));
      column32.setVisible(0);

      Column column33 = new Column();
      column33.setEditable(false);
      column33.setModel("BXI_UNIT.BXI_UNIT_CODE");

      Column column34 = new Column();
      column34.setEditable(false);
      column34.setModel("BXI_UNIT.BXI_UNIT_NAME");

      Column column35 = new Column();
      column35.setEditable(false);
      column35.setModel("DMD_BXI.UNIT_QTY");

      Column column36 = new Column();
      column36.setModel("PSC_BXI.BOX");

      Column column37 = new Column();
      column37.setModel("EGN_TBL_DTL.QTY");
      column37.setEditable(false);

      allocDataSet.setColumns(new Column[] { column1, column2, column3,
          column4, column5, column6, column7, column8, column9,
          column10, column11, column12, column13, column14, column15,
          column16, column17, column18, column19, column20, column21,
          column24, column25, column26, column27, column28, column29,
          column35, column30, column31, column32, column22, column23,
          column33, column34, column36, column37 });

      allocDataSet.open();

      // The box-result column, load-row, filter and edit listeners are all attached to the view
      // allocTdDataSet, not to allocDataSet.
      allocTdDataSet = new TdDataSet();
      allocTdDataSet.setDataSet(allocDataSet);
      allocTdDataSet
          .addColumnChangeListener(new ResultBxiTdDataSetColumnChangeListener());
      allocTdDataSet
          .addLoadRowListener(new ResultBxiTdDataSetLoadRowListener());
      allocTdDataSet
          .addRowFilterListener(new ResultBxiTdDataSetRowFilterListener());
      allocTdDataSet
          .addEditListener(new ResultBxiTdDataSetEditListener());
      allocTdDataSet.open();
    }

    /**
     * 创建界面布局
     */
    {
      // Layout: an options toolbar on top; a vertical split with the option panel above and three
      // tabs below (source, allocate, allocation result); and an extra panel at the bottom.
      setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
          "GENERATOR_OF"), DataModel.getDefault().getCaption("PUC")));
      // The window close button does nothing by itself; the internalFrameClosing listener added in
      // the constructor interrupts wireWorker and disposes the frame.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      setResizable(true);
      setIconifiable(true);
      setMaximizable(true);
      setClosable(true);

      /**
       * 工具栏
       */
      optionToolBar = new JToolBar(DataModel.getDefault().getCaption(
          "TOOL_BAR"));
      getContentPane().add(optionToolBar, BorderLayout.NORTH);

      closeButton2 = new JButton();
      // Buttons take icon, tooltip and enabled state from the shared action objects and drop the
      // text, so enabling or disabling an action also updates its button.
      closeButton2.setAction(closeAction);
      closeButton2.setText("");
      optionToolBar.add(closeButton2);

      optionToolBar.addSeparator();

      generateButton2 = new JButton();
      generateButton2.setAction(generateAction);
      generateButton2.setText("");
      optionToolBar.add(generateButton2);

      optionToolBar.addSeparator();

      // When checked, GenerateAction sends PROGRESS as CK; otherwise it sends an empty value.
      // updateControlStates forces it on and disables it in SDB mode.
      autoActionCheck = new JCheckBox();
      autoActionCheck.setText(MessageFormat.format(DataModel
          .getDefault().getCaption("AUTO_ACTION"), DataModel
          .getDefault().getCaption("CHECK")));
      optionToolBar.add(autoActionCheck);

      // This check box becomes the FINISH_PURCHASE option of generate. loadDocTypes shows it only
      // in document mode.
      docTypeOptionCheck = new JCheckBox();
      docTypeOptionCheck.setText(MessageFormat.format(DataModel
          .getDefault().getCaption("FINISH_ACTION"), DataModel
          .getDefault().getCaption("PURCHASE")));
      optionToolBar.add(docTypeOptionCheck);

      /**
       * 主面板
       */
      mainSplitPane = new JSplitPane();
      mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      mainSplitPane.setOneTouchExpandable(true);
      getContentPane().add(mainSplitPane, BorderLayout.CENTER);

      /**
       * 选项面板
       */
      optionPanel = new JPanel();
      optionPanel.setBorder(new TitledBorder(null, DataModel
          .getDefault().getCaption("OPTION"),
          TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
          null, null));
      mainSplitPane.setTopComponent(optionPanel);

      {
        GridBagLayout optionPanelLayout = new GridBagLayout();
        optionPanelLayout.rowHeights = new int[] { 0, 5 };
        optionPanelLayout.columnWidths = new int[] { 5, 0, 0, 0, 5, 0,
            0, 5, 0, 0, 5 };
        optionPanel.setLayout(optionPanelLayout);
      }
      {
        modeLabel = new JLabel();
        optionPanel.add(modeLabel, new GridBagConstraints(1, 0, 1, 1,
            0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        modeLabel.setText(DataModel.getDefault().getLabel("MODE"));
      }

      {
        // The two mode radios share a button group, so only one can be selected. Each radio's item
        // listener reloads document types, resets the filter schema and clears every data set.
        modeButtonGroup = new ButtonGroup();

        sdbModeRadio = new JRadioButton();
        sdbModeRadio.setText(DataModel.getDefault().getCaption(
            "SD_BALANCE"));
        modeButtonGroup.add(sdbModeRadio);
        sdbModeRadio.addItemListener(new SdbModeRadioItemListener());

        optionPanel.add(sdbModeRadio, new GridBagConstraints(2, 0, 1,
            1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docModeRadio = new JRadioButton();
        docModeRadio.setText(DataModel.getDefault()
            .getCaption("DOCUMENT"));
        modeButtonGroup.add(docModeRadio);
        docModeRadio
            .addItemListener(new DocModeRadioItemListener());
        optionPanel.add(docModeRadio, new GridBagConstraints(3, 0, 1,
            1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      }

      {
        groupLabel = new JLabel();
        optionPanel.add(groupLabel, new GridBagConstraints(5, 0, 1, 1,
            0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        groupLabel
            .setText(DataModel.getDefault().getLabel("PUC_TYPE"));
      }
      {
        // Both combos edit configSet. pucTypeCombo shows PUC_TYPE_DESC, whose pick list writes
        // PUC_TYPE and so triggers OptionDataSetPucTypeColumnChangeListener.
        pucTypeCombo = new JdbComboBox();
        optionPanel.add(pucTypeCombo, new GridBagConstraints(6, 0, 1,
            1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pucTypeCombo.setDataSet(configSet);
        pucTypeCombo.setColumnName("PUC_TYPE_DESC");
        // The prototype value sizes the combo to twelve 'A' characters instead of measuring every
        // item.
        pucTypeCombo.setPrototypeDisplayValue(StringUtilities
            .stringOfChar('A', 12));
      }

      {
        statusLabel = new JLabel();
        optionPanel.add(statusLabel, new GridBagConstraints(8, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        statusLabel.setText(DataModel.getDefault().getLabel(
            "PSC.BXI_ENABLED"));
      }
      {
        // bxiEnabledCombo edits BXI_ENABLED through its description pick list. updateControlStates
        // enables it only when the purchase type allows the flag to be changed (bxiEnabledAlt).
        bxiEnabledCombo = new JdbComboBox();
        optionPanel.add(bxiEnabledCombo, new GridBagConstraints(9, 0,
            1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiEnabledCombo.setDataSet(configSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities
            .stringOfChar('A', 4));
      }

      {
        // headerPanel takes the remaining width of the option row through a weightx of 1.0.
        headerPanel = new JPanel();
        headerPanel.setLayout(new BorderLayout());
        optionPanel
            .add(headerPanel, new GridBagConstraints(10, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                0, 0));
      }

      /**
       * 中间面板
       */
      tabbedPane = new JTabbedPane();
      mainSplitPane.setBottomComponent(tabbedPane);
      {
        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(
            DataModel.getDefault().getCaption("SOURCE"),
            contentPanel);
      }
      {
        lowerPanel = new JPanel();
        lowerPanel.setLayout(new BorderLayout());
        contentPanel.add(lowerPanel, BorderLayout.NORTH);

        /**
         * 工具栏
         */
        resultToolBar = new JToolBar(DataModel.getDefault()
            .getCaption("TOOL_BAR"));
        lowerPanel.add(resultToolBar, BorderLayout.NORTH);

        // These three buttons run the source refresh, select and select-all actions, in that
        // order.
        demandDeleteButton2 = new JButton();
        demandDeleteButton2.setAction(sourceRefreshAction);
        demandDeleteButton2.setText("");
        resultToolBar.add(demandDeleteButton2);

        demandClearButton2 = new JButton();
        demandClearButton2.setAction(sourceSelectAction);
        demandClearButton2.setText("");
        resultToolBar.add(demandClearButton2);

        demandAllocateButton2 = new JButton();
        demandAllocateButton2.setAction(sourceSelectAllAction);
        demandAllocateButton2.setText("");
        resultToolBar.add(demandAllocateButton2);

        resultToolBar.addSeparator();

        // allocateCheckBox switches sourceTable between demandSet and its demandDataSet view. It
        // also makes select move whole groups of rows with the same class, color and edition
        // (transferRow).
        allocateCheckBox = new JCheckBox();
        allocateCheckBox.setText(DataModel.getDefault().getCaption(
            "SPREAD_OUT"));
        allocateCheckBox
            .addItemListener(new SourceSpreadedCheckItemListener());
        resultToolBar.add(allocateCheckBox);
        resultToolBar.addSeparator();

        // When checked in document mode, refresh sends ELIMINATE_THE_GENERATED to the server.
        elGenerateCheckBox = new JCheckBox();
        elGenerateCheckBox
            .setText(resourceBundle
                .getString("ELIMINATE_THE_GENERATED"));
        resultToolBar.add(elGenerateCheckBox);
      }
      {
        resultContentPanel = new JPanel();
        resultContentPanel.setBorder(new TitledBorder(null, DataModel
            .getDefault().getCaption("FILTER_MODE"),
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
            null, null));
        lowerPanel.add(resultContentPanel, BorderLayout.WEST);

        {
          GridBagLayout resultContentPanelLayout = new GridBagLayout();
          resultContentPanelLayout.rowHeights = new int[] { 0, 5, 0,
              5 };
          resultContentPanelLayout.columnWidths = new int[] { 5, 0,
              0, 5, 0, 0, 0 };
          resultContentPanel.setLayout(resultContentPanelLayout);
        }
        {
          docTypeLabel = new JLabel();
          resultContentPanel.add(docTypeLabel,
              new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST,
                  GridBagConstraints.NONE, new Insets(0, 0,
                      0, 0), 0, 0));
          docTypeLabel.setText(DataModel.getDefault().getLabel(
              "DOC_TYPE"));
        }
        {
          // loadDocTypes fills this combo with CodeValue items, the first one blank. Choosing a
          // type rebuilds bizTypeCombo through SourceDocTypeComboItemListener.
          docTypeCombo = new JComboBox<Object>();
          resultContentPanel
              .add(docTypeCombo, new GridBagConstraints(2, 0, 1,
                  1, 1, 0, GridBagConstraints.CENTER,
                  GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
          docTypeCombo.setPrototypeDisplayValue(StringUtilities
              .stringOfChar('A', 8));
          docTypeCombo
              .addItemListener(new SourceDocTypeComboItemListener());
        }
        {
          businessTypeLabel = new JLabel();
          resultContentPanel.add(businessTypeLabel,
              new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST,
                  GridBagConstraints.NONE, new Insets(0, 0,
                      0, 0), 0, 0));
          businessTypeLabel.setText(DataModel.getDefault()
              .getLabel("BUSINESS_TYPE"));
        }
        {
          bizTypeCombo = new JComboBox<Object>();
          resultContentPanel.add(bizTypeCombo,
              new GridBagConstraints(5, 0, 1, 1, 1, 0,
                  GridBagConstraints.CENTER,
                  GridBagConstraints.HORIZONTAL, new Insets(
                      0, 0, 0, 5), 0, 0));
          bizTypeCombo.setPrototypeDisplayValue(StringUtilities
              .stringOfChar('A', 8));
        }

        {
          fromDatePicker = new JDatePicker();
          resultContentPanel
              .add(fromDatePicker, new GridBagConstraints(2, 2, 1,
                  1, 1, 0, GridBagConstraints.CENTER,
                  GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
          // Dates start empty, which leaves FROM_DATE and TO_DATE out of the refresh request.
          fromDatePicker.setDate(null);
        }
        {
          toDatePicker = new JDatePicker();
          resultContentPanel
              .add(toDatePicker, new GridBagConstraints(5, 2, 1, 1,
                  1, 0, GridBagConstraints.CENTER,
                  GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
          toDatePicker.setDate(null);
        }
        {
          fromDateLabel = new JLabel();
          resultContentPanel.add(fromDateLabel,
              new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST,
                  GridBagConstraints.NONE, new Insets(0, 0,
                      0, 0), 0, 0));
          fromDateLabel.setText(DataModel.getDefault().getLabel(
              "FROM_DATE"));
        }
        {
          toDateLabel = new JLabel();
          resultContentPanel.add(toDateLabel,
              new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST,
                  GridBagConstraints.NONE, new Insets(0, 0,
                      0, 5), 0, 0));
          toDateLabel.setText(DataModel.getDefault().getLabel(
              "TO_DATE"));
        }

        {
          datePanel = new JPanel();
          resultContentPanel.add(datePanel, new GridBagConstraints(1,
              3, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
              GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
              0, 0));
        }
      }

      // filterPanel builds the filter tree sent with refresh. The mode and BXI listeners set its
      // schema and its DOC_TYPE, BOUND and PRIV_PCG variables.
      filterPanel = new DataSetFilterPanel();
      filterPanel.setName("dataSetFilterPanel");
      filterPanel.setBorder(new TitledBorder(null, DataModel
          .getDefault().getCaption("FILTER_CONDITIONS"),
          TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
          null, null));

      lowerPanel.add(filterPanel, BorderLayout.CENTER);

      {
        demandButtonPanel = new JPanel();
        demandButtonPanel
            .setBorder(new TitledBorder(
                null,
                MessageFormat
                    .format(
                        DataModel
                            .getDefault()
                            .getCaption(
                                "LIST_OF"),
                        DataModel.getDefault()
                            .getCaption("SOURCE")),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        demandButtonPanel.setLayout(new BorderLayout());
        contentPanel.add(demandButtonPanel, BorderLayout.CENTER);
        {
          demandScrollPane2 = new TableScrollPane();
          demandButtonPanel
              .add(demandScrollPane2, BorderLayout.CENTER);
          {
            sourceTable = new JdbTable();
            sourceTable.setName("sourceTable");
            sourceTable.setDataSet(demandSet);
            demandScrollPane2.setViewportView(sourceTable);
            // Preferred size is derived from row height; a 20-pixel row, for example, asks for 900
            // by 200 pixels.
            demandScrollPane2.setPreferredSize(new Dimension(
                sourceTable.getRowHeight() * 45,
                sourceTable.getRowHeight() * 10));
          }
        }
      }
      {
        purchaseTypePanel = new JPanel();
        purchaseTypePanel.setLayout(new BorderLayout());
        contentPanel.add(purchaseTypePanel, BorderLayout.SOUTH);
        {
          sourceRowCountPanel = new JPanel();
          {
            GridBagLayout sourceRowCountPanelLayout = new GridBagLayout();
            sourceRowCountPanelLayout.rowHeights = new int[1];
            sourceRowCountPanelLayout.columnWidths = new int[2];
            sourceRowCountPanel.setLayout(sourceRowCountPanelLayout);
          }
          purchaseTypePanel
              .add(sourceRowCountPanel, BorderLayout.EAST);
          {
            rowCountLabel = new JLabel();
            sourceRowCountPanel.add(rowCountLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(5, 5,
                        5, 0), 0, 0));
            rowCountLabel.setText(DataModel.getDefault().getLabel(
                "ROW_COUNT"));
          }
          {
            sourceCountLabel = new JdbLabel();
            sourceCountLabel.setText("0");
            sourceRowCountPanel
                .add(sourceCountLabel, new GridBagConstraints(1,
                    0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(5, 0,
                        5, 5), 0, 0));
          }
        }
      }
    }
    {
      // The allocate tab holds the demand table and the vendor list side by side in the upper half
      // and the destination table in the lower half.
      allocateSplitPane = new JSplitPane();
      allocateSplitPane.setOneTouchExpandable(true);
      allocateSplitPane.setLayout(new BorderLayout());
      allocateSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      tabbedPane.addTab(DataModel.getDefault().getCaption("ALLOCATE"),
          allocateSplitPane);
      {
        demandSplitPane = new JSplitPane();
        demandSplitPane.setOneTouchExpandable(true);
        demandSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        allocateSplitPane.setTopComponent(demandSplitPane);

        {
          demandPanel = new JPanel();
          demandPanel.setLayout(new BorderLayout());
          demandPanel.setBorder(new TitledBorder(null, DataModel
              .getDefault().getCaption("DMD"),
              TitledBorder.DEFAULT_JUSTIFICATION,
              TitledBorder.DEFAULT_POSITION, null, null));
          demandSplitPane.setLeftComponent(demandPanel);
          {

            /**
             * 工具栏
             */
            demandToolBar = new JToolBar(DataModel.getDefault()
                .getCaption("TOOL_BAR"));
            demandPanel.add(demandToolBar, BorderLayout.NORTH);

            demandDeleteButton = new JButton();
            demandDeleteButton.setAction(demandDeleteAction);
            demandDeleteButton.setText("");
            demandToolBar.add(demandDeleteButton);

            demandClearButton = new JButton();
            demandClearButton.setAction(demandClearAction);
            demandClearButton.setText("");
            demandToolBar.add(demandClearButton);

            demandToolBar.addSeparator();

            demandAllocateButton = new JButton();
            demandAllocateButton.setAction(demandAllocateAction);
            demandAllocateButton.setText("");
            demandToolBar.add(demandAllocateButton);

            demandAllocateAllButton = new JButton();
            demandAllocateAllButton
                .setAction(demandAllocateAllAction);
            demandAllocateAllButton.setText("");
            demandToolBar.add(demandAllocateAllButton);

            demandToolBar.addSeparator();

            // 默认供应商
            defaultVenderCheck = new JCheckBox();
            defaultVenderCheck
                .setText(MessageFormat.format(DataModel
                    .getDefault().getCaption("DEFAULT_OF"),
                    DataModel.getDefault().getCaption(
                        "VENDER")));
            demandToolBar.add(defaultVenderCheck);

            demandToolBar.addSeparator();

            demandSelectedOnlyCheckBox = new JCheckBox();
            demandSelectedOnlyCheckBox.setText("合并");
            demandToolBar.add(demandSelectedOnlyCheckBox);
            demandSelectedOnlyCheckBox.setVisible(false);

            // The shield box shows or hides demandFilterPanel. The constructor makes changes in
            // that panel refilter the demand table while the box is checked.
            autoSplitCheckBox = new JCheckBox();
            autoSplitCheckBox.setText(DataModel.getDefault()
                .getCaption("SHIELD"));
            autoSplitCheckBox
                .addItemListener(new DemandShieldCheckItemListener());

            demandToolBar.add(autoSplitCheckBox);

            // autoAllocateCheckBox switches the demand and destination tables to their TdDataSet
            // views. Allocation, deletion and refreshAllocation then work on whole groups of the
            // same document, class, color and edition.
            autoAllocateCheckBox = new JCheckBox();
            autoAllocateCheckBox.setText(DataModel.getDefault()
                .getCaption("SPREAD_OUT"));
            autoAllocateCheckBox
                .addActionListener(new DemandSpreadedCheckActionListener());

            demandToolBar.add(autoAllocateCheckBox);

          }

          demandScrollPane = new TableScrollPane();
          demandPanel.add(demandScrollPane, BorderLayout.CENTER);

          {
            demandTable = new JdbTable();
            demandTable.setName("demandTable");
            demandTable.setDataSet(demandDetailSet);
            demandScrollPane.setViewportView(demandTable);
            // At a 20-pixel row height this asks for 600 by 120 pixels.
            demandScrollPane.setPreferredSize(new Dimension(
                demandTable.getRowHeight() * 30,
                demandTable.getRowHeight() * 6));
          }

          demandFilterPanel = new DataSetFilterPanel();
          demandFilterPanel.setName("demandShieldPanel");
          demandFilterPanel.setBorder(new TitledBorder(null,
              DataModel.getDefault().getCaption(
                  "SHIELD_CONDITIONS"),
              TitledBorder.DEFAULT_JUSTIFICATION,
              TitledBorder.DEFAULT_POSITION, null, null));
          demandPanel.add(demandFilterPanel, BorderLayout.SOUTH);
        }
        {
          venderPanel = new JPanel();
          venderPanel.setLayout(new BorderLayout());
          venderPanel
              .setBorder(new TitledBorder(
                  null,
                  MessageFormat
                      .format(
                          DataModel
                              .getDefault()
                              .getCaption(
                                  "LIST_OF"),
                          DataModel
                              .getDefault()
                              .getCaption(
                                  "VENDER")),
                  TitledBorder.DEFAULT_JUSTIFICATION,
                  TitledBorder.DEFAULT_POSITION, null,
                  null));
          demandSplitPane.setRightComponent(venderPanel);
          {
            contractToolBar = new JToolBar(DataModel.getDefault()
                .getCaption("TOOL_BAR"));
            venderPanel.add(contractToolBar, BorderLayout.NORTH);

            // The vendor toolbar buttons run the new, delete and clear vendor actions, in that
            // order.
            resultRefreshButton = new JButton();
            resultRefreshButton.setAction(venderNewAction);
            resultRefreshButton.setText("");
            contractToolBar.add(resultRefreshButton);

            contractNewButton = new JButton();
            contractNewButton.setAction(venderDeleteAction);
            contractNewButton.setText("");
            contractToolBar.add(contractNewButton);

            contractDeleteButton = new JButton();
            contractDeleteButton.setAction(venderClearAction);
            contractDeleteButton.setText("");
            contractToolBar.add(contractDeleteButton);
          }

          {
            resultScrollPane = new TableScrollPane();
            venderPanel.add(resultScrollPane, BorderLayout.CENTER);
            {
              venderTable = new JdbTable();
              venderTable.setName("venderTable");
              venderTable.setDataSet(venderDataSet);
              resultScrollPane.setViewportView(venderTable);
              resultScrollPane
                  .setPreferredSize(new Dimension(
                      venderTable.getRowHeight() * 12,
                      venderTable.getRowHeight() * 6));
            }
          }
        }

      }

      {
        destinationPanel = new JPanel();
        destinationPanel.setLayout(new BorderLayout());
        destinationPanel.setBorder(new TitledBorder(
            null,
            MessageFormat
                .format(DataModel.getDefault().getCaption(
                    "LIST_OF"), DataModel.getDefault()
                    .getCaption("DESTINATION")),
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
            null, null));
        allocateSplitPane.setBottomComponent(destinationPanel);

        /**
         * 工具栏
         */
        destinationToolBar = new JToolBar(DataModel.getDefault()
            .getCaption("TOOL_BAR"));
        destinationPanel.add(destinationToolBar, BorderLayout.NORTH);

        // Destination toolbar: delete the selected destination rows, or clear the destination and
        // result sets.
        actionButton = new JButton();
        actionButton.setAction(destinationDeleteAction);
        actionButton.setText("");
        destinationToolBar.add(actionButton);

        destinationClearButton = new JButton();
        destinationClearButton.setAction(destinationClearAction);
        destinationClearButton.setText("");
        destinationToolBar.add(destinationClearButton);
      }

      {
        destinationScrollPane = new TableScrollPane();
        destinationPanel.add(destinationScrollPane, BorderLayout.CENTER);
        {
          destinationTable = new JdbTable();
          destinationTable.setName("destinationTable");
          destinationTable.setDataSet(destinationDataSet);
          destinationScrollPane.setViewportView(destinationTable);
          destinationScrollPane
              .setPreferredSize(new Dimension(
                  destinationTable.getRowHeight() * 45,
                  destinationTable.getRowHeight() * 6));

        }
      }
    }
    {
      destinationPanel2 = new JPanel();
      destinationPanel2.setLayout(new BorderLayout());
      tabbedPane.addTab(MessageFormat.format(DataModel.getDefault()
          .getCaption("RESULT_OF"), DataModel.getDefault()
          .getCaption("ALLOCATE")), destinationPanel2);

      /**
       * result 工具栏
       */
      demandToolBar2 = new JToolBar(DataModel.getDefault().getCaption(
          "TOOL_BAR"));
      destinationPanel2.add(demandToolBar2, BorderLayout.NORTH);

      // Result toolbar: the first two buttons carry the result delete and clear actions.
      generateButton = new JButton();
      generateButton.setAction(resultDeleteAction);
      generateButton.setText("");
      demandToolBar2.add(generateButton);

      closeButton = new JButton();
      closeButton.setAction(resultClearAction);
      closeButton.setText("");
      demandToolBar2.add(closeButton);

      demandToolBar2.addSeparator();

      // The shield box only toggles the visibility of allocationFilterPanel. Changes to that panel
      // refilter the result table while the box is checked.
      allocationFilterCheckBox = new JCheckBox();
      allocationFilterCheckBox
          .addItemListener(new ResultShieldCheckItemListener());
      allocationFilterCheckBox.setText(DataModel.getDefault()
          .getCaption("SHIELD"));
      demandToolBar2.add(allocationFilterCheckBox);

      // spreadedCheckBox swaps resultTable between allocationSet and the resultTdDataSet view.
      spreadedCheckBox = new JCheckBox();
      spreadedCheckBox.setText(DataModel.getDefault()
          .getCaption("SPREAD_OUT"));
      spreadedCheckBox
          .addItemListener(new ResultSpreadedCheckItemListener());
      demandToolBar2.add(spreadedCheckBox);
      {
        resultListPanel = new JPanel();
        resultListPanel.setLayout(new BorderLayout());
        destinationPanel2.add(resultListPanel, BorderLayout.CENTER);
        resultListPanel.setBorder(new TitledBorder(
            null,
            MessageFormat.format(
                DataModel.getDefault().getCaption("LIST_OF"),
                DataModel.getDefault().getCaption("RESULT")),
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
            null, null));

        {
          resultScrollPane2 = new TableScrollPane();
          resultListPanel.add(resultScrollPane2, BorderLayout.CENTER);
          {
            resultTable = new JdbTable();
            resultTable.setName("resultTable");
            resultTable.setDataSet(allocationSet);
            resultScrollPane2.setViewportView(resultTable);
            resultScrollPane2.setPreferredSize(new Dimension(
                resultTable.getRowHeight() * 30,
                resultTable.getRowHeight() * 12));
          }
        }

        allocationFilterPanel = new DataSetFilterPanel();
        allocationFilterPanel.setName("resultShieldPanel");
        // The result shield conditions stay hidden until the shield box is checked.
        allocationFilterPanel.setVisible(false);
        allocationFilterPanel.setBorder(new TitledBorder(null,
            DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
            null, null));
        resultListPanel.add(allocationFilterPanel, BorderLayout.SOUTH);
      }
      {
        resultBottomPanel = new JPanel();
        resultBottomPanel.setLayout(new BorderLayout());
        destinationPanel2.add(resultBottomPanel, BorderLayout.SOUTH);
        {
          conditionPanel = new JPanel();
          {
            GridBagLayout conditionPanelLayout = new GridBagLayout();
            conditionPanelLayout.rowHeights = new int[1];
            conditionPanelLayout.columnWidths = new int[] { 0, 0, 0,
                0, 0, 0, 5 };
            conditionPanel.setLayout(conditionPanelLayout);
          }
          resultBottomPanel.add(conditionPanel, BorderLayout.WEST);
          {
            resultToolPanel = new JPanel();
            {
              GridBagLayout resultToolPanelLayout = new GridBagLayout();
              resultToolPanelLayout.columnWidths = new int[2];
              resultToolPanel.setLayout(resultToolPanelLayout);
            }
            conditionPanel.add(resultToolPanel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.VERTICAL, new Insets(0,
                        0, 0, 0), 0, 0));
          }
          {
            boxTotalsPanel = new JPanel();
            {
              // The box totals panel starts hidden. OptionDataSetBxiEnabledColumnChangeListener
              // shows it in box mode and hides the quantity total panel at the same time.
              boxTotalsPanel.setVisible(false);
              GridBagLayout panel5Layout = new GridBagLayout();
              panel5Layout.columnWidths = new int[4];
              boxTotalsPanel.setLayout(panel5Layout);
            }
            conditionPanel.add(boxTotalsPanel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.VERTICAL, new Insets(0,
                        0, 0, 0), 0, 0));
            {
              boxTotalLabel = new JLabel();
              boxTotalsPanel.add(boxTotalLabel,
                  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                      GridBagConstraints.WEST,
                      GridBagConstraints.NONE, new Insets(0,
                          5, 0, 0), 0, 0));
              boxTotalLabel.setText(DataModel.getDefault()
                  .getLabel("PSC.TTL_BOX"));
            }
            {
              boxTotalLabel2 = new JdbLabel();
              boxTotalsPanel.add(boxTotalLabel2,
                  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                      GridBagConstraints.CENTER,
                      GridBagConstraints.NONE, new Insets(0,
                          0, 0, 0), 0, 0));
              boxTotalLabel2.setText("0");
            }
            {
              boxQtyTotalLabel = new JLabel();
              boxTotalsPanel.add(boxQtyTotalLabel,
                  new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                      GridBagConstraints.WEST,
                      GridBagConstraints.NONE, new Insets(0,
                          5, 0, 0), 0, 0));
              boxQtyTotalLabel.setText(DataModel.getDefault()
                  .getLabel("PSC.TTL_QTY"));
            }
            {
              boxQtyTotalValue = new JdbLabel();
              boxTotalsPanel.add(boxQtyTotalValue,
                  new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                      GridBagConstraints.CENTER,
                      GridBagConstraints.NONE, new Insets(0,
                          0, 0, 0), 0, 0));
              boxQtyTotalValue.setText("0");
            }
          }
          {
            resultQtyTotalLabel = new JLabel();
            resultToolPanel.add(resultQtyTotalLabel,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 5,
                        0, 0), 0, 0));
            resultQtyTotalLabel.setText(DataModel.getDefault()
                .getLabel("PSC.TTL_QTY"));
          }
          {
            qtyTotalLabel = new JdbLabel();
            resultToolPanel.add(qtyTotalLabel,
                new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0,
                        0, 0), 0, 0));
            qtyTotalLabel.setText("0");
          }
        }
        {
          destinationBarPanel = new JPanel();
          {
            GridBagLayout resultBarPanelLayout = new GridBagLayout();
            resultBarPanelLayout.rowHeights = new int[1];
            resultBarPanelLayout.columnWidths = new int[2];
            destinationBarPanel.setLayout(resultBarPanelLayout);
          }
          resultBottomPanel.add(destinationBarPanel, BorderLayout.EAST);
          {
            contractLabel = new JLabel();
            destinationBarPanel.add(contractLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(5, 5,
                        5, 0), 0, 0));
            contractLabel.setText(DataModel.getDefault().getLabel(
                "ROW_COUNT"));
          }
          {
            // Shows the result row count that updateControlStates writes.
            contractNoLabel = new JdbLabel();
            destinationBarPanel.add(contractNoLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(5, 0,
                        5, 5), 0, 0));
            contractNoLabel.setText("0");
          }
        }
      }

      contractPanel = new JPanel();
      contractPanel.setLayout(new BorderLayout());
      getContentPane().add(contractPanel, BorderLayout.SOUTH);
      {
        southWestPanel = new JPanel();
        southWestPanel.setLayout(new BorderLayout());
        contractPanel.add(southWestPanel, BorderLayout.WEST);
      }
      {
        southCenterPanel = new JPanel();
        southCenterPanel.setLayout(new BorderLayout());
        contractPanel.add(southCenterPanel, BorderLayout.CENTER);
      }
    }
  }

  /**
   * Names the key shapes that buildLocateRow builds; each constant stands for one data set and the
   * columns that identify its rows.
   */
  private static enum DataSetType {
    DMD_DTL,
    DMD_TD_DTL,
    DMD_BXI,
    DST_DTL,
    DST_TD_DTL,
    DST_BXI,
    RST_DTL_ALLOC,
    RST_BXI_ALLOC
  };

  /**
   * Switches the frame to SDB mode. It reloads the document types from the current policy, points
   * filterPanel at the SDB or SDB_BXI schema with a fixed bound condition, hides the date range
   * and clears every data set. No state check is made, so this also runs when the radio is
   * deselected.
   */
  private class SdbModeRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // A failure to load document types is swallowed, so the rest of the switch still happens.
      try {
        loadDocTypes();
      } catch (Exception e1) {
      }

      // BXI_ENABLED picks the box schema. Both branches build the same bound tree: an AND of a
      // PROGRESS leaf set to CK and a SUSPENDED leaf set to F.
      if (BoolStr
          .getBoolean(configSet.getString("BXI_ENABLED"))) {
        String docType = docTypeCombo.getSelectedItem() != null ? ((CodeValue) docTypeCombo
            .getSelectedItem()).code.toString() : "";
        ConditionTree newBoundFilterTree = new ConditionTree();
        newBoundFilterTree.setRoot(new ConditionJointNode("AND"));
        ConditionLeafNode newBoundCondition = new ConditionLeafNode(
            "PROGRESS", 22, "=");

        newBoundCondition.setString("CK");
        newBoundFilterTree.addChildLast(newBoundFilterTree.getRoot(),
            newBoundCondition);
        newBoundCondition = new ConditionLeafNode("SUSPENDED",
            22, "=");
        newBoundCondition.setString("F");
        newBoundFilterTree.addChildLast(newBoundFilterTree.getRoot(),
            newBoundCondition);
        // DOC_TYPE is empty when no type is selected.
        filterPanel.getVariables().put(
            "DOC_TYPE",
            docType);
        filterPanel.getVariables().put("BOUND",
            newBoundFilterTree);
        filterPanel.setSchema("SDB_BXI");
      } else {
        String docType = docTypeCombo.getSelectedItem() != null ? ((CodeValue) docTypeCombo
            .getSelectedItem()).code.toString() : "";
        ConditionTree newBoundFilterTree = new ConditionTree();
        newBoundFilterTree.setRoot(new ConditionJointNode("AND"));
        ConditionLeafNode newBoundCondition = new ConditionLeafNode(
            "PROGRESS", 22, "=");

        newBoundCondition.setString("CK");
        newBoundFilterTree.addChildLast(newBoundFilterTree.getRoot(),
            newBoundCondition);
        newBoundCondition = new ConditionLeafNode("SUSPENDED",
            22, "=");
        newBoundCondition.setString("F");
        newBoundFilterTree.addChildLast(newBoundFilterTree.getRoot(),
            newBoundCondition);
        filterPanel.getVariables().put(
            "DOC_TYPE",
            docType);
        filterPanel.getVariables().put("BOUND",
            newBoundFilterTree);
        filterPanel.setSchema("SDB");
      }

      // SDB mode has no date range. Clearing the pickers also keeps FROM_DATE and TO_DATE out of
      // the next refresh.
      fromDatePicker.setDate(null);
      fromDatePicker.setEnabled(false);
      fromDateLabel.setVisible(false);
      fromDatePicker.setVisible(false);
      toDatePicker.setDate(null);
      toDatePicker.setEnabled(false);
      toDateLabel.setVisible(false);
      toDatePicker.setVisible(false);

      try {
        // clearing stays true for the whole bulk delete, so edit listeners skip releasing
        // quantities and navigation listeners skip refreshAllocation. It is reset in finally
        // before the button states are recomputed.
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
        updateControlStates();
      }
    }
  }

  /**
   * Completes each row loaded into bxiView. It looks up COLOR_CODE from COLOR_ID, hands the eigen
   * string to SpecHelper.fillInEigenString with the QTY value column, and sets the bulk-spec
   * columns.
   */
  private class SourceBxiTdDataSetLoadRowListener implements
      LoadRowListener {
    public void loadRow(int row, ReadWriteRow rwRow) {
      // If the color lookup fails, the exception is ignored and COLOR_CODE keeps whatever value
      // the row had.
      try {
        rwRow.setString(
            "COLOR_CODE",
            ColorHelper.getByColorId(
                rwRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
                .getString());
      } catch (Exception e) {
      }

      String egnStr = rwRow.getString("EGN_STR");

      SpecHelper.fillInEigenString(egnStr, rwRow, "QTY", true);

      // For an unknown SAT the spec id is taken from the head of the eigen string
      if (!rwRow.isNull("SAT_ID") && rwRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        // The bulk spec ID is the text before the first '=' of EGN_STR, parsed as a number; its
        // SPEC_NUM comes from SpecHelper. All other rows get BLK_SPEC_ID and BLK_SPEC_NUM assigned
        // null.
        BigDecimal blkSpecId = new BigDecimal(egnStr.split("=")[0]);

        rwRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
        rwRow.setString(
            "BLK_SPEC_NUM",
            SpecHelper.getBySpecId(blkSpecId)
                .getField("SPEC_NUM").getString());
      } else {
        rwRow.setAssignedNull("BLK_SPEC_ID");
        rwRow.setAssignedNull("BLK_SPEC_NUM");
      }
    }
  }

  /**
   * When a document type is selected, rebuilds bizTypeCombo from BusinessTypeHelper, with a blank
   * first entry for no business type, and passes the type to filterPanel as DOC_TYPE.
   */
  private class SourceDocTypeComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Deselect events are ignored, so the list is rebuilt once for each new selection.
      if (e.getStateChange() != ItemEvent.SELECTED)
        return;

      bizTypeCombo.removeAllItems();

      Vector<CodeValue> biz = new Vector<CodeValue>();

      // The blank entry lets refresh leave BIZ_TYPE out, because a business type is only sent when
      // its code is non-empty.
      biz.add(new CodeValue("", ""));

      if (docTypeCombo.getSelectedItem() != null) {
        RecordSet rs = BusinessTypeHelper.getByDocType(
            ((CodeValue) docTypeCombo.getSelectedItem()).code
                .toString());

        for (int i = 0; i < rs.recordCount(); i++) {
          biz.add(new CodeValue(rs.getRecord(i)
              .getField("BIZ_TYPE").getString(), rs
              .getRecord(i).getField("DESCRIPTION").getString()));
        }
      }

      bizTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(biz));

      if (docTypeCombo.getSelectedItem() != null) {
        String docType = ((CodeValue) docTypeCombo.getSelectedItem()).code
            .toString();

        filterPanel.getVariables().put(
            "DOC_TYPE", docType);
      }
    }
  }

  /**
   * Reloads the source table from the server. The worker validates the mode, purchase type, BXI
   * flag and document type, builds the config map and filter tree, and calls listRequirement. The
   * hook loads the returned record set into bxiView or demandSet.
   */
  private class SourceRefreshButtonAction extends AbstractAction {
    public SourceRefreshButtonAction() {
      super(DataModel.getDefault().getCaption("REFRESH"),
          null);

      if (!Beans.isDesignTime()) {
        this.putValue(
            AbstractAction.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/refresh.png")));
        this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
            .getDefault().getCaption("REFRESH"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      // Ignored while another remote call is running on wireWorker.
      if (!wireWorker.isIdle())
        return;

      // The old source rows are dropped before the request starts.
      if (bxiMode)
        bxiView.empty();
      else {
        demandSet.empty();
        demandSet.reset();
      }

      conditionTree.clear();

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          HashMap config = new HashMap();

          // Missing inputs focus the control concerned and throw an exception with the localized
          // required-field message from work.
          if (!sdbModeRadio.isSelected()
              && !docModeRadio.isSelected()) {
            sdbModeRadio.requestFocusInWindow();

            throw new Exception(MessageFormat.format(DataModel
                .getDefault().getSentence(
                    "MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault().getCaption(
                    "MODE")));
          }

          // MODE is SDB or DOC. ELIMINATE_THE_GENERATED is added only in document mode.
          if (sdbModeRadio.isSelected())
            config.put("MODE",
                "SDB");
          else {
            config.put("MODE",
                "DOC");

            config
                .put(
                    "ELIMINATE_THE_GENERATED",
                    elGenerateCheckBox
                        .isSelected());
          }

          if (configSet.isNull("PUC_TYPE")) {
            pucTypeCombo.requestFocusInWindow();

            throw new Exception(MessageFormat.format(DataModel
                .getDefault().getSentence(
                    "MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault().getCaption(
                    "PUC_TYPE")));
          }

          if (configSet.isNull("BXI_ENABLED")) {
            bxiEnabledCombo.requestFocusInWindow();

            throw new Exception(MessageFormat.format(DataModel
                .getDefault().getSentence(
                    "MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault().getCaption(
                    "PSC.BXI_ENABLED")));
          }

          if (docModeRadio.isSelected()
              && docTypeCombo.getSelectedItem() == null) {
            docTypeCombo.requestFocusInWindow();

            throw new Exception(MessageFormat.format(DataModel
                .getDefault().getSentence(
                    "MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault().getCaption(
                    "DOC_TYPE")));
          }

          String docType = "";

          if (docTypeCombo.getSelectedItem() != null) {
            docType = (String) ((CodeValue) docTypeCombo
                .getSelectedItem()).code;

            // BIZ_TYPE is added only in document mode and only for a non-empty code. DOC_TYPE is
            // put in the map in every case, empty when no type is selected.
            if (docModeRadio.isSelected()
                && bizTypeCombo.getSelectedItem() != null) {
              String bizType = (String) ((CodeValue) bizTypeCombo
                  .getSelectedItem()).code;

              if (bizType.length() > 0)
                config.put("BIZ_TYPE", bizType);
            }
          }

          config.put("DOC_TYPE", docType);

          if (fromDatePicker.getDate() != null)
            config
                .put("FROM_DATE", fromDatePicker
                    .getDate());

          if (toDatePicker.getDate() != null)
            config
                .put("TO_DATE", toDatePicker
                    .getDate());

          // BXI_ENABLED was already required above, so here it is copied into the request.
          if (!configSet.isNull("BXI_ENABLED")) {
            config
                .put(
                    "BXI_ENABLED",
                    configSet
                        .getString("BXI_ENABLED"));
          }

          HashMap filters = new HashMap();

          filters.put("filter", filterPanel
              .buildFilterTree());

          // listRequirement fills budgetList with the demand records, or returns false with the
          // error text in errorInfo, which becomes an exception.
          PurchaseContractGenerate generate = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(PurchaseContractGenerate.class);
          VariantHolder budgetList = new VariantHolder();

          budgetList.value = new TransientRecordSet();

          VariantHolder errorInfo = new VariantHolder();

          if (!generate.listRequirement(config, filters, budgetList,
              errorInfo))
            throw new Exception((String) errorInfo.value);
          else
            return budgetList.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook removes itself from wireWorker before loading the rows.
          wireWorker.setHook(null);

          // Rows go into the set of the mode active when the hook runs. After a non-empty load,
          // the move to the first row and the button update are queued with invokeLater.
          if (bxiMode) {
            DataSetHelper.loadFromRecordSet(bxiView,
                (RecordSet) result);

            if (!bxiView.isEmpty())
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (!bxiView.atFirst())
                    bxiView.first();

                  updateControlStates();
                }
              });
            else
              updateControlStates();
          } else {
            DataSetHelper.loadFromRecordSet(demandSet,
                (RecordSet) result);

            if (!demandSet.isEmpty())
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (!demandSet.atFirst())
                    demandSet.first();

                  updateControlStates();
                }
              });
            else
              updateControlStates();
          }
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Moves every source row into the demand set of the current mode. allocating stays true, so the
   * demand added and inserted listeners skip updateControlStates for each row.
   */
  private class SourceSelectAllButtonAction extends AbstractAction {
    public SourceSelectAllButtonAction() {
      super(DataModel.getDefault().getCaption(
          "SELECT_ALL"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(
            AbstractAction.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/selectAll.png")));
        this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
            .getDefault().getCaption("SELECT_ALL"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      try {
        allocating = true;
        if (bxiMode)
          transferRows(bxiView, demandBxiSet);
        else
          transferRows(demandSet, demandDetailSet);
      } finally {
        allocating = false;
      }
    }
  }

  /**
   * Moves only the selected source rows into the demand set of the current mode.
   */
  private class SourceSelectButtonAction extends AbstractAction {
    public SourceSelectButtonAction() {
      super(DataModel.getDefault().getCaption("SELECT"),
          null);

      if (!Beans.isDesignTime()) {
        this.putValue(
            AbstractAction.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/select.png")));
        this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
            .getDefault().getCaption("SELECT"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      int[] selectedRows = sourceTable.getSelectedRows();
      long[] selectedRowInternalRows = new long[selectedRows.length];
      DataSet dataSet = sourceTable.getDataSet();

      try {
        allocating = true;

        // Remember internal rows first, since transferring may move the view's row positions
        for (int i = 0; i < selectedRows.length; i++) {
          dataSet.goToRow(selectedRows[i]);
          selectedRowInternalRows[i] = dataSet.getInternalRow();
        }

        // In box mode, rows go from bxiView into demandBxiSet under the DMD_BXI key (document,
        // class, color, edition, eigen string).
        if (bxiMode) {
          DataRow row = buildLocateRow(DataSetType.DMD_BXI);

          for (int i = 0; i < selectedRows.length; i++) {
            dataSet
                .goToInternalRow(selectedRowInternalRows[i]);
            transferRow(bxiView, demandBxiSet, row, null);
          }
        } else {
          DataRow detailLocateRow;
          DataRow masterLocateRow = null;

          // With the spread-out box checked, a second key over demandSet is built so that
          // transferRow can pull every product row of the same document, class, color and edition.
          // Both branches use the DMD_DTL key for the demand side.
          if (allocateCheckBox.isSelected()) {
            detailLocateRow = buildLocateRow(DataSetType.DMD_DTL);
            masterLocateRow = new DataRow(demandSet, new String[] {
                "DMD_DOC_TYPE",
                "DMD_DOC_NUM",
                "PROD_CLS_ID",
                "COLOR_ID",
                "EDITION" });
          } else
            detailLocateRow = buildLocateRow(DataSetType.DMD_DTL);

          for (int i = 0; i < selectedRows.length; i++) {
            dataSet
                .goToInternalRow(selectedRowInternalRows[i]);
            transferRow(demandSet, demandDetailSet,
                detailLocateRow, masterLocateRow);
          }
        }
      } finally {
        allocating = false;
      }
    }
  }

  /**
   * Switches sourceTable between demandSet and the demandDataSet view. A pending edit is posted
   * first. If that fails, the check box is flipped back and the error goes to the exception
   * listeners, or is rethrown when none are registered.
   */
  private class SourceSpreadedCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      try {
        sourceTable.getDataSet().post();
      } catch (DataSetException ex) {
        allocateCheckBox.setSelected(!allocateCheckBox.isSelected());

        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(demandSet, sourceTable, ex));

          return;
        } else
          throw ex;
      }

      // The view wraps demandSet only while it is shown; unchecking detaches it with
      // setDataSet(null).
      if (allocateCheckBox.isSelected()) {
        demandDataSet.setDataSet(demandSet);
        sourceTable.setDataSet(demandDataSet);
      } else {
        demandDataSet.setDataSet(null);
        sourceTable.setDataSet(demandSet);
      }

      // Re-applies the current row number on whichever set is now bound, then refreshes the button
      // states for its row count.
      sourceTable.getDataSet()
          .goToRow(sourceTable.getDataSet().getRow());
      updateControlStates();
    }
  }

  /**
   * Shows allocationFilterPanel while the result shield box is checked and hides it otherwise.
   */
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

  /**
   * Result-table counterpart of the source spread-out listener. It posts pending edits, then swaps
   * resultTable between allocationSet and the resultTdDataSet view, undoing the check on a post
   * failure.
   */
  private class ResultSpreadedCheckItemListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent e) {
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
      resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
      updateControlStates();
    }
  }

  /**
   * Row filter for allocationSet. While dirty is true every row is accepted, so edits made between
   * refilterTable(true) and refilterTable(false) can reach rows the shield would hide. Otherwise a
   * row must match allocationFilterPanel.
   */
  private class ResultDataSetRowFilterListener implements RowFilterListener {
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

  /**
   * Same rule for allocTdDataSet in box mode.
   */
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

  /**
   * Completes each row loaded into allocTdDataSet the same way SourceBxiTdDataSetLoadRowListener
   * does for source rows: color code, QTY value columns from the eigen string, and bulk-spec
   * columns for unknown SATs.
   */
  private class ResultBxiTdDataSetLoadRowListener implements LoadRowListener {
    @Override
    public void loadRow(int rowNumber, ReadWriteRow row) {
      try {
        row.setString("COLOR_CODE", 
          ColorHelper.getByColorId(
            row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception e) {

      }
            
      String eigenString = row.getString("EGN_STR");
      SpecHelper.fillInEigenString(eigenString, row, "QTY", true);
            
      if(!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID)==0) {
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

  /**
   * Deletes the selected destination rows. In quantity mode DestDataSetEditListener zeroes the
   * row's QTY first, which removes its result row. In box mode DestBxiTdDataSetEditListener
   * deletes the matching allocTdDataSet row.
   */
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
        // Falls back to the mode's destination set only when destinationTable has no data set
        // bound.
        ds = bxiMode ? allocateBoxDataSet : destinationDataSet;
      }
      if(!ds.isOpen() || (ds.isEmpty() && !ds.isEditingNewRow())) {
        return;
      }
      // As in the result delete, the selected view rows are turned into internal row ids first, so
      // each delete hits the row the user picked.
      if (destinationTable.getSelectedRowCount() > 1) {
        int[] selectedRows = destinationTable.getSelectedRows();
        long[] internalRows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          ds.goToRow(selectedRows[i]);
          internalRows[i] = ds.getInternalRow();
        }
                
        for (long row : internalRows) {
          ds.goToInternalRow(row);
          ds.deleteRow();
        }
      } else {
        ds.deleteRow();
      }
    }
  }

  /**
   * QTY listener on destinationDataSet, where allocations are usually entered. validate checks an
   * increase against the demand row's UAL_QTY and updates ASG_QTY and UAL_QTY. changed creates,
   * updates or deletes the matching allocationSet row.
   */
  private class DestinationDataSetDmdQtyChangeListener extends ColumnChangeAdapter { 
    @Override
    public void changed(DataSet data, Column column, Variant value) {
      if(allocating2 || clearing || allocating3 || deletingRow) {
        return;
      }
      try {
        // allocating3 blocks ResultDataSetDmdQtyChangeListener from writing the value back here.
        // refilterTable(true) sets dirty, so saveRow and locate see every result row.
        allocating3 = true;                
        refilterTable(true);                
        DataRow r = buildLocateRow(DataSetType.RST_DTL_ALLOC);
        r.setBigDecimal("VENDER_ID",     data.getBigDecimal("VENDER_ID"));
        r.setString("DMD_DOC_TYPE",      data.getString("DMD_DOC_TYPE"));
        r.setString("DMD_DOC_NUM",       data.getString("DMD_DOC_NUM"));
        r.setBigDecimal("PROD_ID",       data.getBigDecimal("PROD_ID"));
        // A zero quantity removes the vendor's result row rather than keeping a zero line.
        if(value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
          if(allocationSet.locate(r, com.borland.dx.dataset.Locate.FIRST)) {
            allocationSet.deleteRow();
          }
        } else {
          // Otherwise saveRow updates QTY on the existing result row, or inserts a row copying the
          // shared columns of this destination row.
          saveRow(allocationSet, "QTY", data, r, getColumnNames(allocationSet));
        }
      } finally {
        // refilterTable(false) clears dirty and refilters only when allocateCheckBox is checked;
        // otherwise it leaves dirty and the filter as they are.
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
      // Validation acts only when the value is null or differs from the current QTY.
      if(value.isNull() || data.getBigDecimal("QTY").compareTo(value.getBigDecimal()) != 0) {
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
          value.setBigDecimal(data.getBigDecimal("QTY"));
          return;
        } else {
          // In auto-allocate mode destination rows come from several demand rows, so
          // demandDetailSet is first moved to the one matching this row. Otherwise the current
          // demand row, from which refreshAllocation built the destination, is used.
          if(autoAllocate || autoAllocateCheckBox.isSelected()) {
            // Move the demand detail cursor to the row matching the edited destination row
            boolean prevDeletionInProgress = deleteInProgress;
            try {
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
          // Example: DMD_QTY 10, ASG_QTY 7, UAL_QTY 3. Raising QTY from 2 to 4 needs 2, which
          // fits, so ASG_QTY becomes 9 and UAL_QTY 1; raising it to 6 needs 4 and is refused.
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

  /**
   * Shows a demand row only when it matches the shield conditions in demandFilterPanel.
   */
  private class DmdDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow set, RowFilterResponse response) {
      if(demandFilterPanel.match(set)) {
        response.add();
      } else {
        response.ignore();
      }
            
    }
  }

  /**
   * Switches the frame to document mode. It reloads the document types, sets filterPanel's DOC or
   * DOC_BXI schema with the bound condition and the PRIV_PCG variable, shows the date range and
   * clears every data set. Like the SDB listener, it runs on both select and deselect.
   */
  private class DocModeRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
       try {
         loadDocTypes();
       } catch( Exception e) {}
             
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

       // Document mode offers a date range, so both pickers are shown and enabled.
       fromDateLabel.setVisible(true);
       fromDatePicker.setVisible(true);
       fromDatePicker.setEnabled(true);
       toDateLabel.setVisible(true);
       toDatePicker.setVisible(true);
       toDatePicker.setEnabled(true);  
             
       try {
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
       // Called after clearing has been reset, so the button states reflect the emptied sets.
       updateControlStates();  
     }
  }  

  /**
   * Box-mode demand filter, matching demandBxiSet rows against demandFilterPanel.
   */
  private class DmdBxiTdDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow set, RowFilterResponse response) {
      if(demandFilterPanel.match(set)) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  /**
   * Completes each row loaded into demandBxiSet: color code, QTY value columns from the eigen
   * string, and bulk-spec ID and number for rows with an unknown SAT.
   */
  private class DmdBxiTdDataSetLoadRowListener implements LoadRowListener {

    public void loadRow(int row, ReadWriteRow wr) {
      try {
        wr.setString("COLOR_CODE",
          ColorHelper.getByColorId(wr.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch(Exception e) {
      }
            
      String eigenString = wr.getString("EGN_STR");            
      SpecHelper.fillInEigenString(eigenString, wr, "QTY", true);
            
      if(!wr.isNull("SAT_ID") && wr.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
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

  /**
   * Rebuilds the destination rows whenever a demand cursor moves. It does nothing when both demand
   * sets are empty or when a flag shows that code made the move: a rebuild, a delete, a release, a
   * clear or a propagated edit.
   */
  private class DmdDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent event) {            
      if((demandDetailSet.isEmpty() && demandBxiSet.isEmpty()) || allocating2 || deleteInProgress || deletingRow
          || navigationBlocked || clearing || allocating3) {
        return;
      } 
      refreshAllocation();
    }
  }     

  /**
   * Sends the result rows to the server to create contracts. The worker saves allocTdDataSet or
   * allocationSet to a record set, adds SOURCE, FINISH_PURCHASE, PUC_TYPE, BXI_ENABLED and
   * PROGRESS options and calls generate; the hook then empties every data set.
   */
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
            if(bxiMode) {
              DataSetHelper.saveToRecordSet(allocTdDataSet, rs, true, null);
            } else {
              DataSetHelper.saveToRecordSet(allocationSet, rs, true, null);
            }
                         
            HashMap<String, Object> options = new HashMap<String, Object>();
            // SOURCE is DMD in SDB mode and DOC in document mode. With neither radio selected it
            // is left out.
            if(sdbModeRadio.isSelected()) {
              options.put("SOURCE", "DMD");
            } else if(docModeRadio.isSelected()) {
              options.put("SOURCE", "DOC");
            }
            options.put("FINISH_PURCHASE", BoolStr.getString(docTypeOptionCheck.isSelected()));

                         
            // A missing purchase type or BXI flag focuses its combo and fails the request with a
            // required-field message.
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
                        
            if(autoActionCheck.isSelected()) {
              options.put("PROGRESS", "CK");
            } else {
              options.put("PROGRESS", "");
            }
                        
                            
            PurchaseContractGenerate generater = new RMIProxy(
              Consumer.getDefaultConsumer().getSession()
            ).newStub(PurchaseContractGenerate.class);
                        
            VariantHolder fgScheme = new VariantHolder();
            // generate returns false with the error text in fgScheme, which becomes an exception
            // from work.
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

          public void hook(Object obj) {
            // After a successful generate every table is emptied, which leaves generate disabled
            // until new result rows exist.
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

      wireWorker.start();
    }
        
  } 

  /**
   * With defaultVenderCheck on, makes sure the demand row's own vendor appears in venderDataSet,
   * appending it if no row has that VENDER_NUM. It returns false only when the default-vendor box
   * is on and the row has no vendor number, and callers skip such rows. If vendor rows exist but
   * none is current, the first is selected.
   */
  private boolean addVender(StorageDataSet set) {
    if (defaultVenderCheck.isSelected()) {
      if (set.isNull("VENDER_NUM")) {
        return false;
      }
      if (venderDataSet.isEmpty()) {
        venderDataSet.insertRow(false);
        venderDataSet.setBigDecimal("VENDER_ID",set.getBigDecimal("VENDER_ID"));
        venderDataSet.setString("VENDER_NUM",set.getString("VENDER_NUM"));
        venderDataSet.setString("VENDER_NAME",set.getString("VENDER_NAME"));
      } else {
        DataRow searchRow = new DataRow(venderDataSet,new String[]{"VENDER_NUM"});
        searchRow.setString("VENDER_NUM",set.getString("VENDER_NUM"));
        // A vendor already in the list is found by number alone and keeps its warehouses.
        if (!venderDataSet.locate(searchRow,32)) {
          if (!venderDataSet.atLast()) {
            venderDataSet.last();
          }
          venderDataSet.insertRow(false);
          venderDataSet.setBigDecimal("VENDER_ID",set.getBigDecimal("VENDER_ID"));
          venderDataSet.setString("VENDER_NUM",set.getString("VENDER_NUM"));
          venderDataSet.setString("VENDER_NAME",set.getString("VENDER_NAME"));
        }
      }
      // Posting runs the vendor edit listener, which calls checkWarehouseNums for rows the
      // purchase type requires warehouses on.
      venderDataSet.post();
    }
    if (venderDataSet.rowCount() > 0 && venderDataSet.getRow() == -1) {
      venderDataSet.goToRow(0);
    }
    return true;
  }

  /**
   * Recomputes the box-mode totals from allocTdDataSet. Total boxes is the sum of BOX, and total
   * quantity the sum of UNIT_QTY times BOX with both factors cut to int. Example: rows with
   * UNIT_QTY 12, BOX 3 and UNIT_QTY 6, BOX 2 show 5 boxes and quantity 48.
   */
  private void updateBoxTotals() {
    BigDecimal qtyTotal1 = BigDecimal.ZERO;
    BigDecimal boxTotal1 = BigDecimal.ZERO;
    RecordSet rs1 = new RecordSet();
    // The totals read a record-set copy of the view's rows rather than moving allocTdDataSet's
    // cursor.
    DataSetHelper.saveToRecordSet(allocTdDataSet,rs1,true,null);
    BigDecimal bqty;
    BigDecimal qty;
    for (int i = 0;i < rs1.recordCount(); ++i) {
      bqty = rs1.getRecord(i).getField("UNIT_QTY").getNumber();
      qty = rs1.getRecord(i).getField("BOX").getNumber();
      qtyTotal1 = qtyTotal1.add(new BigDecimal(bqty.intValue() * qty.intValue()));
      boxTotal1 = boxTotal1.add(qty);
    }
    boxQtyTotalValue.setText(qtyTotal1 + "");
    boxTotalLabel2.setText(boxTotal1 + "");
  }

  /**
   * Sums QTY over a record-set copy of allocationSet and shows the integer part; QTY values 2.5
   * and 4 display as 6.
   */
  private void updateQtyTotal() {
    BigDecimal qtyTotal = BigDecimal.ZERO;
    RecordSet rs = new RecordSet();
    DataSetHelper.saveToRecordSet(allocationSet,rs,true,null);
    for (int i = 0;i < rs.recordCount(); ++i) {
      qtyTotal = qtyTotal.add(rs.getRecord(i).getField("QTY").getNumber());
    }
    qtyTotalLabel.setText(qtyTotal.intValue() + "");
  }

  /**
   * Checks two privileges for the current user. canGenerate decides whether the frame stays open
   * after loading; bxiEnabled holds the PURCHASE_CONTRACT_CHECK result and enables autoActionCheck
   * outside SDB mode.
   */
  private void checkPermissions() throws Exception {
    VariantHolder result = new VariantHolder();
    canGenerate = SysUserPaHelper.validate(null,"PURCHASE_CONTRACT_GENERATE",Global.UNKNOWN_ID,result);
    bxiEnabled = SysUserPaHelper.validate(null,"PURCHASE_CONTRACT_CHECK",Global.UNKNOWN_ID,result);
  }

  /**
   * Rebuilds the destination rows for the current demand row: one row per vendor, copied from the
   * demand row, with the quantity taken from that vendor's result row when one exists. In
   * auto-allocate mode each vendor gets a row for every demand row of the same document, class,
   * color and edition. If the target still has an edit open, the rebuild is deferred instead.
   */
  private void refreshAllocation() {
    StorageDataSet demandSet = bxiMode ? demandBxiSet : demandDetailSet;
    // A demand row that is still being inserted has nothing to copy yet.
    if (demandSet.isEditingNewRow()) {
      return;
    }
    StorageDataSet destinationSet = bxiMode ? allocateBoxDataSet : destinationDataSet;
    final StorageDataSet targetSet = bxiMode ? allocateBoxDataSet : autoAllocateCheckBox.isSelected() ? destinationTdDataSet : destinationDataSet;
    final long row = demandSet.getInternalRow();
    // Deferred path: the pending edit is posted later (the TdDataSet view is emptied instead), and
    // the demand row number is saved in selectedRow. The destination updated listeners clear
    // autoAllocate and move the demand cursor back, which runs this method again. autoAllocate
    // keeps a second deferral from being scheduled meanwhile.
    if (targetSet.isEditing() && !autoAllocate) {
      // Finish the pending edit later and remember which demand row was selected
      autoAllocate = true;
      selectedRow = (bxiMode ? demandBxiSet : autoAllocateCheckBox.isSelected() ? demandTdDataSet : demandSet).getRow();
      SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              if (targetSet == destinationTdDataSet) {
                targetSet.empty();
              } else {
                targetSet.post();
              }
            }
          });
    } else {
      // Existing destination rows are dropped before rebuilding.
      destinationSet.empty();
      // skipAllocate or an empty demand set leave the destination empty.
      if (skipAllocate || demandSet.rowCount() == 0) {
        return;
      }
      try {
        // allocating2 makes the destination column listeners ignore the quantities written by the
        // rebuild.
        allocating2 = true;
        destinationSet.setEnableInsert(true);
        StorageDataSet allocDS = bxiMode ? allocTdDataSet : allocationSet;
        String qtyCol = bxiMode ? "BOX" : "QTY";
        // dirty is set, so result rows hidden by the shield filter can still be found by locate
        // below.
        refilterTable(true);
        DataRow locateRow = null;
        if (bxiMode) {
          locateRow = buildLocateRow(DataSetType.RST_BXI_ALLOC);
        } else {
          locateRow = buildLocateRow(DataSetType.RST_DTL_ALLOC);
          if (autoAllocateCheckBox.isSelected()) {
            destinationTdDataSet.setEnableInsert(true);
          }
        }
        // Reusable Variants for reading other demand rows by index without moving the demand
        // cursor.
        Variant tmpVarintProdClsId = new Variant();
        Variant tmpColorId = new Variant();
        Variant tmpEdtion = new Variant();
        Variant tmpDmdDocType = new Variant();
        Variant tmpDmdDocNum = new Variant();
        Variant[] tmpVarinats = new Variant[]{
          tmpVarintProdClsId,
          tmpColorId,
          tmpEdtion,
          tmpDmdDocType,
          tmpDmdDocNum
        };
        // Key values of the current demand row, compared against every demand row in the
        // auto-allocate branch.
        String edition = demandSet.getString("EDITION");
        BigDecimal prodClsId = demandSet.getBigDecimal("PROD_CLS_ID");
        BigDecimal colorId = demandSet.getBigDecimal("COLOR_ID");
        String dmdDocType = demandSet.getString("DMD_DOC_TYPE");
        String dmdDocNum = demandSet.getString("DMD_DOC_NUM");
        for (venderDataSet.first();venderDataSet.inBounds();
            venderDataSet.next()) {
          // Plain mode makes one destination row per vendor. Example: with vendors A and B and a
          // result row only for A, the destination gets two rows, A carrying its result quantity
          // and B without one.
          if (bxiMode || !autoAllocateCheckBox.isSelected()) {
            destinationSet.insertRow(false);
            // copyTo copies the demand row's values into the new destination row, and the vendor
            // columns are then overwritten with the current vendor.
            demandSet.copyTo(destinationSet);
            destinationSet.setBigDecimal("VENDER_ID",venderDataSet.getBigDecimal("VENDER_ID"));
            destinationSet.setString("VENDER_NUM",venderDataSet.getString("VENDER_NUM"));
            destinationSet.setString("VENDER_NAME",venderDataSet.getString("VENDER_NAME"));
            locateRow.setBigDecimal("VENDER_ID",destinationSet.getBigDecimal("VENDER_ID"));
            locateRow.setString("DMD_DOC_TYPE",destinationSet.getString("DMD_DOC_TYPE"));
            locateRow.setString("DMD_DOC_NUM",destinationSet.getString("DMD_DOC_NUM"));
            if (bxiMode) {
              locateRow.setBigDecimal("PROD_CLS_ID",destinationSet.getBigDecimal("PROD_CLS_ID"));
              locateRow.setBigDecimal("COLOR_ID",destinationSet.getBigDecimal("COLOR_ID"));
              locateRow.setString("EDITION",destinationSet.getString("EDITION"));
              locateRow.setString("EGN_STR",destinationSet.getString("EGN_STR"));
            } else {
              locateRow.setBigDecimal("PROD_ID",destinationSet.getBigDecimal("PROD_ID"));
            }
            // A result row for this vendor and key supplies the destination's QTY or BOX.
            if (allocDS.locate(locateRow,32)) {
              destinationSet.setBigDecimal(qtyCol,allocDS.getBigDecimal(qtyCol));
            }
            destinationSet.post();
          } else {
            // Auto-allocate: each demand row with the same class, color, edition and document
            // becomes a destination row for this vendor, so a group of product rows is split in
            // one view.
            for (int j = 0;j < demandSet.getRowCount(); ++j) {
              demandSet.getVariant("PROD_CLS_ID",j,tmpVarinats[0]);
              demandSet.getVariant("COLOR_ID",j,tmpVarinats[1]);
              demandSet.getVariant("EDITION",j,tmpVarinats[2]);
              demandSet.getVariant("DMD_DOC_TYPE",j,tmpVarinats[3]);
              demandSet.getVariant("DMD_DOC_NUM",j,tmpVarinats[4]);
              if (tmpVarinats[0].getBigDecimal().compareTo(prodClsId) != 0 || tmpVarinats[1].getBigDecimal().compareTo(colorId) != 0 || !tmpVarinats[2].getString().equals(edition) || !tmpVarinats[3].getString().equals(dmdDocType) || !tmpVarinats[4].getString().equals(dmdDocNum)) {
                continue;
              }
              destinationSet.insertRow(false);
              demandSet.goToRow(j);
              demandSet.copyTo(destinationSet);
              destinationSet.setBigDecimal("VENDER_ID",venderDataSet.getBigDecimal("VENDER_ID"));
              destinationSet.setString("VENDER_NUM",venderDataSet.getString("VENDER_NUM"));
              destinationSet.setString("VENDER_NAME",venderDataSet.getString("VENDER_NAME"));
              locateRow.setBigDecimal("VENDER_ID",destinationSet.getBigDecimal("VENDER_ID"));
              locateRow.setString("DMD_DOC_TYPE",destinationSet.getString("DMD_DOC_TYPE"));
              locateRow.setString("DMD_DOC_NUM",destinationSet.getString("DMD_DOC_NUM"));
              locateRow.setBigDecimal("PROD_ID",destinationSet.getBigDecimal("PROD_ID"));
              if (allocDS.locate(locateRow,32)) {
                destinationSet.setBigDecimal(qtyCol,allocDS.getBigDecimal(qtyCol));
              }
              destinationSet.post();
            }
          }
        }
        // The loops move the demand cursor, so the original internal row is restored at the end.
        if (row != demandSet.getInternalRow()) {
          demandSet.goToInternalRow(row);
        }
      } finally {
        // In finally, inserts are switched off again, allocating2 is cleared and the result filter
        // is reapplied, even if the rebuild fails.
        if (bxiMode) {
          allocateBoxDataSet.setEnableInsert(false);
        } else {
          destinationSet.setEnableInsert(false);
        }
        allocating2 = false;
        refilterTable(false);
      }
      // Only reached on the immediate rebuild path, not when the rebuild was deferred.
      updateControlStates();
    }
  }

  /**
   * Deletes every destination row and every result row of the given vendor, in the data set pair
   * of the current mode. The vendor deleting listener calls it between refilterTable(true) and
   * refilterTable(false).
   */
  private void removeVender(BigDecimal venderId) {
    StorageDataSet tmpD = bxiMode ? allocateBoxDataSet : destinationDataSet;
    DataRow row = new DataRow(tmpD,"VENDER_ID");
    row.setBigDecimal("VENDER_ID",venderId);
    // Starts at the first row and deletes while locate still finds a row of this vendor, so every
    // match is removed one by one.
    for (tmpD.first();tmpD.locate(row,32);) {
      tmpD.deleteRow();
    }
    tmpD = bxiMode ? allocTdDataSet : allocationSet;
    row = new DataRow(tmpD,"VENDER_ID");
    row.setBigDecimal("VENDER_ID",venderId);
    for (tmpD.first();tmpD.locate(row,32);) {
      tmpD.deleteRow();
    }
  }

  /**
   * Copies the current row of src into the current row of dst for each column name both sets have,
   * with two renames: DMD_QTY makes dst's QTY take src's UAL_QTY, and DMD_BOX makes BOX take
   * UAL_BOX. Example: a demand row with DMD_QTY 10 and UAL_QTY 4 sets QTY 4. Only columns whose
   * dst data type matches one of the two switch cases are copied.
   */
  private void copyMatchingColumns(StorageDataSet src,StorageDataSet dst) {
    String[] columns = getColumnNames(src);
    for (int i = 0,j = columns.length;i < j; ++i) {
      if (columns[i].equals("DMD_QTY")) {
        dst.setBigDecimal("QTY",src.getBigDecimal("UAL_QTY"));
      } else if (columns[i].equals("DMD_BOX")) {
        dst.setBigDecimal("BOX",src.getBigDecimal("UAL_BOX"));
      } else if (dst.hasColumn(columns[i]) != null) {
        switch (dst.getColumn(columns[i]).getDataType()) {
        case 10:
          dst.setBigDecimal(columns[i],src.getBigDecimal(columns[i]));
          break;

        case 16:
          dst.setString(columns[i],src.getString(columns[i]));
          break;
        }
      }
    }
  }

  /**
   * Writes one source row into dst. It posts any pending edit, then either updates qtyColumnName
   * on the row matching locateRow, or inserts a new row copying every column both sets share. In
   * box mode the new row's eigen string is expanded into allocTdDataSet's QTY columns. dst is
   * posted again at the end.
   */
  private void saveRow(StorageDataSet dst,String qtyColumnName,DataSet src,DataRow locateRow,String[] srcColumns) {
    dst.post();
    if (!dst.locate(locateRow,32)) {
      dst.insertRow(false);
      for (int k = 0,l = srcColumns.length;k < l; ++k) {
        // Spec, color, edition and SAT description columns are not copied, and columns missing
        // from either set are skipped.
        if (srcColumns[k].equals("SPEC_NUM") || srcColumns[k].equals("SPEC_CODE") || srcColumns[k].equals("SPEC_NAME") || srcColumns[k].equals("COLOR_NAME") || srcColumns[k].equals("COLOR_CODE") || srcColumns[k].equals("COLOR_NUM") || srcColumns[k].equals("EDITION_DESC") || srcColumns[k].equals("SAT_NAME") || src.hasColumn(srcColumns[k]) == null || dst.hasColumn(srcColumns[k]) == null) {
          continue;
        }
        switch (dst.getColumn(srcColumns[k]).getDataType()) {
        case 10:
          dst.setBigDecimal(srcColumns[k],src.getBigDecimal(srcColumns[k]));
          break;

        case 16:
          dst.setString(srcColumns[k],src.getString(srcColumns[k]));
          break;
        }
      }
      if (bxiMode) {
        SpecHelper.fillInEigenString(src.getString("EGN_STR"),allocTdDataSet,"QTY",true);
      }
    } else {
      dst.setBigDecimal(qtyColumnName,src.getBigDecimal(qtyColumnName));
    }
    dst.post();
  }

  /**
   * With hasChange true it sets dirty and refilters the data set resultTable shows, so every row
   * is visible. With false it clears dirty and refilters only when allocateCheckBox is checked;
   * otherwise it does nothing.
   */
  private void refilterTable(boolean hasChange) {
    if (hasChange || allocateCheckBox.isSelected()) {
      dirty = hasChange;
      resultTable.getDataSet().refilter();
    }
  }

  /**
   * Returns the column names of table in column order; saveRow and copyMatchingColumns use them to
   * find shared columns.
   */
  private String[] getColumnNames(StorageDataSet table) {
    Column[] columns = table.getColumns();
    String[] names = new String[columns.length];
    for (int i = 0,j = names.length;i < j; ++i) {
      names[i] = columns[i].getColumnName();
    }
    return names;
  }

  /**
   * Returns an empty DataRow over the named data set holding only its key columns; callers fill
   * the values and pass it to locate. Quantity demand rows are keyed by document and product, box
   * rows also by class, color, edition and eigen string, and destination and result rows add
   * VENDER_ID.
   */
  private DataRow buildLocateRow(DataSetType dataSetType) {
    DataRow result = null;
    switch (dataSetType) {
    case DMD_DTL:
      result = new DataRow(demandDetailSet,new String[]{
            "DMD_DOC_TYPE",
            "DMD_DOC_NUM",
            "PROD_ID"});
      break;

    case DMD_TD_DTL:
      result = new DataRow(demandTdDataSet,new String[]{
            "DMD_DOC_TYPE",
            "DMD_DOC_NUM",
            "PROD_CLS_ID",
            "COLOR_ID",
            "EDITION"});
      break;

    case DMD_BXI:
      result = new DataRow(demandBxiSet,new String[]{
            "DMD_DOC_TYPE",
            "DMD_DOC_NUM",
            "PROD_CLS_ID",
            "COLOR_ID",
            "EDITION",
            "EGN_STR"});
      break;

    case DST_DTL:
      result = new DataRow(destinationDataSet,new String[]{
            "VENDER_ID",
            "DMD_DOC_TYPE",
            "DMD_DOC_NUM",
            "PROD_ID"});
      break;

    case DST_TD_DTL:
      result = new DataRow(destinationTdDataSet,new String[]{
            "VENDER_ID",
            "DMD_DOC_TYPE",
            "DMD_DOC_NUM",
            "PROD_CLS_ID",
            "COLOR_ID",
            "EDITION"});
      break;

    case DST_BXI:
      result = new DataRow(allocateBoxDataSet,new String[]{
            "VENDER_ID",
            "DMD_DOC_TYPE",
            "DMD_DOC_NUM",
            "PROD_CLS_ID",
            "COLOR_ID",
            "EDITION",
            "EGN_STR"});
      break;

    case RST_DTL_ALLOC:
      result = new DataRow(allocationSet,new String[]{
            "VENDER_ID",
            "DMD_DOC_TYPE",
            "DMD_DOC_NUM",
            "PROD_ID"});
      break;

    case RST_BXI_ALLOC:
      result = new DataRow(allocTdDataSet,new String[]{
            "VENDER_ID",
            "DMD_DOC_TYPE",
            "DMD_DOC_NUM",
            "PROD_CLS_ID",
            "COLOR_ID",
            "EDITION",
            "EGN_STR"});
      break;

    default:
      break;
    }
    return result;
  }

  /********************************************
   *                 Member                   *
   ********************************************/

  private JSplitPane mainSplitPane;
  private JPanel optionPanel;
  private JPanel headerPanel;
  private JTabbedPane tabbedPane;
  private JPanel contractPanel;

  private JPanel southWestPanel;
  private JPanel demandPanel;
  private JPanel southCenterPanel;
  private JPanel contentPanel;
  private JSplitPane allocateSplitPane;
  private JPanel destinationPanel2;
  private JToolBar demandToolBar;
  private JPanel resultListPanel;
  private TableScrollPane resultScrollPane2;
  private JdbTable resultTable;

  private JdbLabel qtyTotalLabel;
  private DataSetFilterPanel allocationFilterPanel;
  private JPanel resultBottomPanel;
  private JPanel conditionPanel;
  private JdbLabel boxTotalLabel2;
  private JLabel boxTotalLabel;
  private JdbLabel boxQtyTotalValue;
  private JLabel boxQtyTotalLabel;
  private JdbLabel qtyTotalValue;
  private JLabel resultQtyTotalLabel;
  private JPanel resultToolPanel;
  private JPanel boxTotalsPanel;
  private JPanel destinationBarPanel;
  private JLabel contractLabel;
  private JdbLabel contractNoLabel;
  private JButton generateButton;
  private JButton closeButton;
  private JCheckBox allocationFilterCheckBox;
  private JCheckBox spreadedCheckBox;
  private JToolBar optionToolBar;
  private JButton closeButton2;
  private JButton generateButton2;
  /**
   * True during bulk deletes. Edit, column and navigation listeners then return early, so no
   * quantities are released and no allocations are rebuilt row by row.
   */
  private boolean clearing = false;
  private JLabel modeLabel;
  private JRadioButton sdbModeRadio;
  private ButtonGroup modeButtonGroup;
  private JRadioButton docModeRadio;
  private JLabel groupLabel;
  private JdbComboBox pucTypeCombo;

  private JLabel bxiEnabledLabel;
  // Swing 组件

  private JLabel statusLabel;
  private JdbComboBox bxiEnabledCombo;
  private JPanel lowerPanel;
  private JToolBar resultToolBar;
  private JPanel resultContentPanel;
  private DataSetFilterPanel filterPanel;

  private JCheckBox filterOptionCheckBox;

  private JCheckBox allocateCheckBox;
  private JPanel demandButtonPanel;
  private TableScrollPane demandScrollPane2;
  private JdbTable sourceTable;
  private JButton demandDeleteButton2;
  private JButton demandClearButton2;
  private JButton demandAllocateButton2;
  private JCheckBox autoCheck;
  private JCheckBox elGenerateCheckBox;
  private JLabel docTypeLabel;
  private JComboBox docTypeCombo;
  private JLabel businessTypeLabel;
  private JComboBox bizTypeCombo;
  private JLabel fromDateLabel;
  private JDatePicker fromDatePicker;
  private JLabel toDateLabel;
  private JDatePicker toDatePicker;

  private JButton searchButton;
  private JPanel datePanel;
  private JPanel sourceRowCountPanel;

  private JLabel rowCountLabel;
  private JLabel contractDateLabel;
  private JdbLabel sourceCountLabel;
  private JPanel purchaseTypePanel;
  private JSplitPane demandSplitPane;
  private JPanel destinationPanel;
  private JToolBar destinationToolBar;
  private JButton actionButton;
  private JButton destinationClearButton;
  private TableScrollPane destinationScrollPane;
  private JdbTable destinationTable;
  private JPanel deliveryPanel;
  private JToolBar demandToolBar2;
  private JButton demandDeleteButton;
  private JButton demandClearButton;
  private JButton demandAllocateButton;
  private JButton demandAllocateAllButton;
  private JCheckBox defaultVenderCheck;
  private JCheckBox demandSelectedOnlyCheckBox;
  private JCheckBox autoAllocateCheckBox;
  private TableScrollPane demandScrollPane;
  private JdbTable demandTable;
  private DataSetFilterPanel demandFilterPanel;

  private JPanel venderPanel;
  private JPanel destinationBodyPanel;
  private JToolBar contractToolBar;
  private JButton contractNewButton;
  private JButton contractDeleteButton;
  private TableScrollPane resultScrollPane;
  private JdbTable venderTable;

  // 内部成员
  private Record defaultWarehRecord;
  private JCheckBox autoActionCheck;
  private JCheckBox docTypeOptionCheck;
  private JButton resultRefreshButton;
  private JCheckBox autoSplitCheckBox;
  //------------------------------Variables and Constances
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * True until the first load hook runs; internalFrameOpened starts the initial load only while it
   * is true.
   */
  boolean active = true;
  /**
   * Set from the PURCHASE_CONTRACT_GENERATE privilege; when false the initial hook closes the
   * frame.
   */
  private boolean canGenerate = true;
  private boolean bxiEnabled = true;
  /**
   * From the AUTO_CHK saved option. Outside SDB mode autoActionCheck is selected only when this
   * and bxiEnabled are both true.
   */
  private boolean autoCheckEnabled = false;
  // 模块配置
  private StorageDataSet configSet;
  private StorageDataSet businessTypeDataSet;
  private StorageDataSet booleanDataSet;
  private StorageDataSet demandSet;
  private StorageDataSet docTypeDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;
  /**
   * Cleared at the start of each refresh.
   */
  private ConditionTree conditionTree = new ConditionTree();
  /**
   * All document type codes loaded at start; loadDocTypes picks combo entries from it.
   */
  private RecordSet docTypeRecordSet;

  /**
   * Company record from loadInitData; its SD_PLCY_ID chooses the policy whose lines list the SDB
   * document types.
   */
  private Record policyRecord;

  private Record companyRecord;
  private Record pendingRecord;
  private StorageDataSet demandDetailSet;
  private StorageDataSet venderDataSet; //供应商数据集
  /**
   * Vendor chosen in the vendor selection dialog. It lets the VENDER_NUM validate listener skip a
   * second lookup, and that listener resets it in finally.
   */
  private Record contextRecord;

  /**
   * Supply warehouse chosen in its dialog or found by lookup, cached between the custom edit and
   * the validate listener.
   */
  private Record vdrWarehRecord;

  private Record sourceRecord;
  /**
   * Receiving warehouse cached in the same way by the VDE_WAREH_NUM listeners.
   */
  private Record resultRecord;
  private StorageDataSet destinationDataSet;
  private StorageDataSet allocationSet;
  private TdDataSet demandDataSet;
  private TdDataSet demandTdDataSet;
  private TdDataSet destinationTdDataSet;
  private TdDataSet resultTdDataSet;

  private StorageDataSet bxiDemandSet;
  private TdDataSet bxiView;
  private StorageDataSet demandBxiDataSet;
  private TdDataSet demandBxiSet;
  private StorageDataSet destinationBxiDataSet;

  private TdDataSet destinationBxiView;

  private TdDataSet destinationBxiTdDataSet;
  private TdDataSet allocateBoxDataSet;

  private StorageDataSet allocDataSet;
  private TdDataSet allocTdDataSet;

  private boolean loadingVenders = false;

  /**
   * ';'-separated unit types used to look up receiving warehouses, from
   * RECEIVABLE_WAREHOUSE_TYPES, with WH as default.
   */
  private String rcvUnitCode;
  /**
   * ';'-separated unit types used to look up supply warehouses, from DELIVERABLE_WAREHOUSE_TYPES,
   * with WH as default.
   */
  private String currencyCode;
  /**
   * From DOC_BXI_UNIT_BINDING for PUC with F; when true, checkRowBeforePost binds the eigen string
   * of boxes with a SAT to ownerId.
   */
  private boolean docBxiUnitFinFlag = false;
  /**
   * From DOC_BXI_UNIT_BINDING for PUC with V; when true, free boxes without a SAT are bound to
   * ownerId.
   */
  private boolean docBxiUnitVendorFlag = false;
  /**
   * From DOC_BXI_UNIT_VISIBLE. When false the box unit columns are hidden; when true
   * checkRowBeforePost clears them on newly bound free boxes.
   */
  private boolean changed = false;

  /**
   * From FREE_PRODUCT_BXI_ENABLED. When false, box result rows need a SAT_ID, and with display
   * mode N the QTY value spec drops '#'.
   */
  private boolean freeProductBxiEnabled = true;
  /**
   * From BULK_PRODUCT_BXI_ENABLED; when true the bulk spec number and name columns are shown.
   */
  private boolean bulkProductBxiEnabled = true;

  /**
   * PRODUCT_BXI_DISPLAY_MODE for PUC, never null after loading; N or B shows the SAT name columns.
   */
  private String filterText = "";
  /**
   * ASSORTED_STOCK_UNIT_UNBINDING; null, N, or S with a foreign owner keeps an eigen string's
   * original owner.
   */
  private String assortedStockUnitUnbinding = null;

  /**
   * Set while a listener or allocation action writes a value into a sibling data set, so the
   * sibling's column listeners do not write it back.
   */
  private boolean allocating3 = false;

  private boolean pendingRefresh = false;
  /**
   * Set while source rows move into the demand set; the demand added and inserted listeners then
   * skip updateControlStates.
   */
  private boolean allocating = false;
  /**
   * Set during refreshAllocation's rebuild, so destination column listeners ignore the values it
   * writes.
   */
  private boolean allocating2 = false;
  /**
   * When true, the result row filters accept every row; refilterTable sets and clears it.
   */
  private boolean dirty = false;
  /**
   * Set while a demand row is deleted or located by code, so the demand navigation listener does
   * not rebuild destinations.
   */
  private boolean deleteInProgress = false;
  /**
   * True while a deferred refreshAllocation waits for a pending destination edit to post;
   * selectedRow holds the demand row to return to.
   */
  private boolean autoAllocate = false;

  private int selectedRow = -1;

  private boolean skipAllocate = false;

  private boolean removing = false;
  /**
   * True while releaseQty or releaseBoxes runs; column listeners then return early.
   */
  private boolean deletingRow = false;

  private boolean rowsLocked = false;

  private boolean boxMode = false;

  private boolean navigationBlocked = false;
  private boolean reloading = false;
  /**
   * Box mode flag, set from BXI_ENABLED by its column listener; most methods choose their data
   * sets by it.
   */
  private boolean bxiMode = false;

  /**
   * When BXI_ENABLED changes, switches the whole frame between box and quantity mode. It sets
   * bxiMode, swaps the totals panels, points filterPanel at the matching schema, disables the
   * spread-out boxes in box mode, empties and resets the data sets, and rebinds each table to the
   * mode's set or view.
   */
  private class OptionDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataset, Column column, Variant variant) {
      bxiMode = BoolStr.getBoolean(variant.getString());
      resultToolPanel.setVisible(!bxiMode);
      boxTotalsPanel.setVisible(bxiMode);
      if (bxiMode) {
        // The schema also depends on the mode radio: SDB_BXI or DOC_BXI here, SDB or DOC in the
        // quantity branch, with the same PROGRESS and SUSPENDED bound.
        if(sdbModeRadio.isSelected()) {
          String sDocType = (docTypeCombo.getSelectedItem() != null? ((CodeValue)
                                    docTypeCombo.getSelectedItem()).code.toString()
                                              : "");
          ConditionTree ctBound = new ConditionTree();
          ConditionJointNode cnJoint = new ConditionJointNode("AND");
          ctBound.setRoot(cnJoint);
          ConditionLeafNode cnLeaf = new ConditionLeafNode("PROGRESS",
              22,
              "=");
          cnLeaf.setString("CK");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          cnLeaf = new ConditionLeafNode("SUSPENDED",
                                         22,
                                         "=");
          cnLeaf.setString("F");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          filterPanel.getVariables().put("DOC_TYPE", sDocType);
          filterPanel.getVariables().put("BOUND", ctBound); 
          filterPanel.setSchema("SDB_BXI");
        } else {
          String sDocType = (docTypeCombo.getSelectedItem() != null? ((CodeValue)
                                    docTypeCombo.getSelectedItem()).code.toString()
                                              : "");
          ConditionTree ctBound = new ConditionTree();
          ConditionJointNode cnJoint = new ConditionJointNode("AND");
          ctBound.setRoot(cnJoint);
          ConditionLeafNode cnLeaf = new ConditionLeafNode("PROGRESS",
              22,
              "=");
          cnLeaf.setString("CK");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          cnLeaf = new ConditionLeafNode("SUSPENDED",
                                         22,
                                         "=");
          cnLeaf.setString("F");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          filterPanel.getVariables().put(
              "PRIV_PCG",
              "PURCHASE_CONTRACT_GENERATE");
          filterPanel.getVariables().put("DOC_TYPE", sDocType);
          filterPanel.getVariables().put("BOUND", ctBound); 
          filterPanel.setSchema("DOC_BXI");
        }
        // The spread-out views are used only in quantity mode, so their boxes are unchecked and
        // disabled in box mode.
        allocateCheckBox.setSelected(false);
        allocateCheckBox.setEnabled(false);
        autoAllocateCheckBox.setSelected(false);
        autoAllocateCheckBox.setEnabled(false);
        spreadedCheckBox.setSelected(false);
        spreadedCheckBox.setEnabled(false);
        demandSet.empty();
        demandSet.reset();
        bxiDemandSet.empty();
        bxiView.empty();
        // Each box view is re-bound to its store and its table pointed at the view; the quantity
        // branch detaches the views and binds the tables to the plain sets.
        bxiView.setDataSet(bxiDemandSet);
        sourceTable.setDataSet(bxiView);
        demandDetailSet.empty();
        demandDetailSet.reset();
        demandBxiDataSet.empty();
        demandBxiDataSet.reset();
        demandBxiSet.empty();
        demandBxiSet.reset();
        demandBxiSet.setDataSet(demandBxiDataSet);
        demandTable.setDataSet(demandBxiSet);
        destinationDataSet.empty();
        destinationDataSet.reset();
        destinationBxiDataSet.empty();
        destinationBxiDataSet.reset();
        destinationBxiView.empty();
        destinationBxiView.reset();
        destinationBxiView.setDataSet(destinationBxiDataSet);
        destinationTable.setDataSet(destinationBxiView);
        allocationSet.empty();
        allocationSet.reset();
        allocTdDataSet.deleteAllRows();
        resultTable.setDataSet(null);
        resultTable.setDataSet(allocTdDataSet);
      } else {
        if(sdbModeRadio.isSelected()) {
          String sDocType = (docTypeCombo.getSelectedItem() != null? ((CodeValue)
                                    docTypeCombo.getSelectedItem()).code.toString()
                                              : "");
          ConditionTree ctBound = new ConditionTree();
          ConditionJointNode cnJoint = new ConditionJointNode("AND");
          ctBound.setRoot(cnJoint);
          ConditionLeafNode cnLeaf = new ConditionLeafNode("PROGRESS",
              22,
              "=");
          cnLeaf.setString("CK");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          cnLeaf = new ConditionLeafNode("SUSPENDED",
                                         22,
                                         "=");
          cnLeaf.setString("F");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          filterPanel.getVariables().put("DOC_TYPE", sDocType);
          filterPanel.getVariables().put("BOUND", ctBound); 
          filterPanel.setSchema("SDB");
        } else {
          String sDocType = (docTypeCombo.getSelectedItem() != null? ((CodeValue)
                                    docTypeCombo.getSelectedItem()).code.toString()
                                              : "");
          ConditionTree ctBound = new ConditionTree();
          ConditionJointNode cnJoint = new ConditionJointNode("AND");
          ctBound.setRoot(cnJoint);
          ConditionLeafNode cnLeaf = new ConditionLeafNode("PROGRESS",
              22,
              "=");
          cnLeaf.setString("CK");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          cnLeaf = new ConditionLeafNode("SUSPENDED",
                                         22,
                                         "=");
          cnLeaf.setString("F");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          filterPanel.getVariables().put(
              "PRIV_PCG",
              "PURCHASE_CONTRACT_GENERATE");
          filterPanel.getVariables().put("DOC_TYPE", sDocType);
          filterPanel.getVariables().put("BOUND", ctBound);
          
          filterPanel.setSchema("DOC");
        }
        allocateCheckBox.setSelected(false);
        allocateCheckBox.setEnabled(true);
        autoAllocateCheckBox.setSelected(false);
        autoAllocateCheckBox.setEnabled(true);
        spreadedCheckBox.setSelected(false);
        spreadedCheckBox.setEnabled(true);
        demandSet.empty();
        demandSet.reset();
        bxiDemandSet.empty();
        bxiView.empty();
        bxiView.setDataSet(null);
        sourceTable.setDataSet(demandSet);
        demandDetailSet.empty();
        demandDetailSet.reset();
        demandBxiDataSet.empty();
        demandBxiDataSet.reset();
        demandBxiSet.empty();
        demandBxiSet.reset();
        demandBxiSet.setDataSet(null);
        demandTable.setDataSet(demandDetailSet);
        destinationDataSet.empty();
        destinationDataSet.reset();
        destinationBxiDataSet.empty();
        destinationBxiDataSet.reset();
        destinationBxiView.empty();
        destinationBxiView.reset();
        destinationBxiView.setDataSet(null);
        destinationTable.setDataSet(destinationDataSet);
        allocationSet.empty();
        allocationSet.reset();
        allocTdDataSet.deleteAllRows();
        resultTable.setDataSet(null);
        resultTable.setDataSet(allocationSet);
      }
      // updateView then adjusts column visibility and the source binding for the document or SDB
      // radio.
      updateView();
      updateControlStates();
    }
  }

  /**
   * On a new purchase type, loads its settings into pucTypeControl and copies its BXI_ENABLED
   * default into configSet, which runs the box-mode listener.
   */
  private class OptionDataSetPucTypeColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataset, Column column, Variant variant) {
      updateControlStates();
    }

    public void validate(DataSet dataset, Column column, Variant variant) {
      pucTypeControl.load(variant.getString(), businessTypeDataSet);
      // clearing is true during the write, so updateControlStates, called from the BXI listener,
      // does not reload pucTypeControl from the PUC_TYPE still in configSet before this change is
      // applied.
      clearing = true;
      try {
        configSet.setString("BXI_ENABLED",
            BoolStr.getString(pucTypeControl.bxiEnabled));
      } finally {
        clearing = false;
      }
      updateControlStates();
    }
  }

  /**
   * Holds the settings of one purchase type, read from businessTypeDataSet. The frame reads
   * delivWarehReqd, rcvWarehReqd, bxiEnabled and bxiEnabledAlt. load resets every field first, so
   * an unknown type leaves all flags false and strings null.
   */
  class PucTypeControl {
    String pucType;
    String pscType;
    boolean delivWarehReqd;
    boolean rcvWarehReqd;
    boolean slcAutoGen;
    boolean slcAutoChk;
    boolean pucAutoGen;
    boolean pucAutoChk;
    boolean bxiEnabled;
    boolean bxiEnabledAlt;
    String rqdCtrl;
    boolean rqdCtrlAlt;
    boolean acReqd;
    boolean acReqdAlt;
    String drDiffJgd;
    boolean drDiffJgdAlt;
    boolean multiImpl;
    boolean multiImplAlt;
    boolean implByIns;
    boolean implByInsAlt;
    boolean isSpot;
    boolean isSpotAlt;
    String psStlMthd;
    boolean psStlMthdAlt;
    String prcSite;
    boolean prcSiteAlt;
    String puBrdgMode;
    boolean puBrdgModeAlt;
    boolean isPuItmd;
    boolean isPuItmdAlt;
    boolean isSlItmd;
    boolean isCms;
    boolean isCmsAlt;
    boolean splEnabled;
    boolean splEnabledAlt;
    BigDecimal exblRate;
    boolean mfzEnabled;
    boolean mfzEnabledAlt;
    String psMfzSite;
    boolean psMfzSiteAlt;
    boolean gmEnabled;
    boolean gmEnabledAlt;
    boolean fixedUnitPrice;
    BigDecimal dpstRate;
    BigDecimal gmRate;
    boolean tranUnitReqd;
    boolean planCtrl;
    boolean planCtrlAlt;

    PucTypeControl() {
      reset();
    }

    void load(String pucType, DataSet pucTDS) {
      reset();
      this.pucType = pucType;
      DataRow dr = new DataRow(pucTDS, new String[] {"PUC_TYPE"});
      dr.setString("PUC_TYPE", pucType);
      // Settings are filled only when a row with this PUC_TYPE is found; booleans are decoded with
      // BoolStr from the stored strings.
      if (pucTDS.locate(dr, 32)) {
        this.pscType = pucTDS.getString("PSC_TYPE");
        this.delivWarehReqd = BoolStr.getBoolean(pucTDS.getString(
            "DELIV_WAREH_REQD"));
        this.rcvWarehReqd = BoolStr.getBoolean(pucTDS.getString("RCV_WAREH_REQD"));
        this.slcAutoGen = BoolStr.getBoolean(pucTDS.getString("SLC_AUTO_GEN"));
        this.slcAutoChk = BoolStr.getBoolean(pucTDS.getString("SLC_AUTO_CHK"));
        this.pucAutoGen = BoolStr.getBoolean(pucTDS.getString("PUC_AUTO_GEN"));
        this.pucAutoChk = BoolStr.getBoolean(pucTDS.getString("PUC_AUTO_CHK"));
        this.rqdCtrl = pucTDS.getString("RQD_CTRL");
        this.rqdCtrlAlt = BoolStr.getBoolean(pucTDS.getString("RQD_CTRL_ALT"));
        this.bxiEnabled = BoolStr.getBoolean(pucTDS.getString("BXI_ENABLED"));
        this.bxiEnabledAlt = BoolStr.getBoolean(pucTDS.getString(
            "BXI_ENABLED_ALT"));
        this.acReqd = BoolStr.getBoolean(pucTDS.getString("AC_REQD"));
        this.acReqdAlt = BoolStr.getBoolean(pucTDS.getString("AC_REQD_ALT"));
        this.drDiffJgd = pucTDS.getString("DR_DIFF_JGD");
        this.drDiffJgdAlt = BoolStr.getBoolean(pucTDS.getString(
            "DR_DIFF_JGD_ALT"));
        this.multiImpl = BoolStr.getBoolean(pucTDS.getString("MULTI_IMPL"));
        this.multiImplAlt = BoolStr.getBoolean(pucTDS.getString("MULTI_IMPL_ALT"));
        this.implByIns = BoolStr.getBoolean(pucTDS.getString("IMPL_BY_INS"));
        this.implByInsAlt = BoolStr.getBoolean(pucTDS.getString(
            "IMPL_BY_INS_ALT"));
        this.isSpot = BoolStr.getBoolean(pucTDS.getString("IS_SPOT"));
        this.isSpotAlt = BoolStr.getBoolean(pucTDS.getString("IS_SPOT_ALT"));
        this.psStlMthd = pucTDS.getString("PS_STL_MTHD");
        this.psStlMthdAlt = BoolStr.getBoolean(pucTDS.getString(
            "PS_STL_MTHD_ALT"));
        this.prcSite = pucTDS.getString("PRC_SITE");
        this.prcSiteAlt = BoolStr.getBoolean(pucTDS.getString("PRC_SITE_ALT"));
        this.puBrdgMode = pucTDS.getString("PU_BRDG_MODE");
        this.puBrdgModeAlt = BoolStr.getBoolean(pucTDS.getString(
            "PU_BRDG_MODE_ALT"));
        this.isPuItmd = BoolStr.getBoolean(pucTDS.getString("IS_PU_ITMD"));
        this.isPuItmdAlt = BoolStr.getBoolean(pucTDS.getString("IS_PU_ITMD_ALT"));
        this.isSlItmd = BoolStr.getBoolean(pucTDS.getString("IS_SL_ITMD"));
        // the loaded value is always overridden: selling intermediary stays off
        this.isSlItmd = false;
        this.isCms = BoolStr.getBoolean(pucTDS.getString("IS_CMS"));
        this.isCmsAlt = BoolStr.getBoolean(pucTDS.getString("IS_CMS_ALT"));
        this.splEnabled = BoolStr.getBoolean(pucTDS.getString("SPL_ENABLED"));
        this.splEnabledAlt = BoolStr.getBoolean(pucTDS.getString(
            "SPL_ENABLED_ALT"));
        this.exblRate = pucTDS.getBigDecimal("EXBL_RATE");
        this.mfzEnabled = BoolStr.getBoolean(pucTDS.getString("MFZ_ENABLED"));
        this.mfzEnabledAlt = BoolStr.getBoolean(pucTDS.getString(
            "MFZ_ENABLED_ALT"));
        this.psMfzSite = pucTDS.getString("PS_MFZ_SITE");
        this.psMfzSiteAlt = BoolStr.getBoolean(pucTDS.getString(
            "PS_MFZ_SITE_ALT"));
        this.gmEnabled = BoolStr.getBoolean(pucTDS.getString("GM_ENABLED"));
        this.gmEnabledAlt = BoolStr.getBoolean(pucTDS.getString("GM_ENABLED_ALT"));
        this.fixedUnitPrice = BoolStr.getBoolean(pucTDS.getString(
            "FIXED_UNIT_PRICE"));
        this.dpstRate = pucTDS.getBigDecimal("DPST_RATE");
        this.gmRate = pucTDS.getBigDecimal("GM_RATE");
        this.tranUnitReqd = BoolStr.getBoolean(pucTDS.getString("TRAN_UNIT_REQD"));
        this.planCtrl = BoolStr.getBoolean(pucTDS.getString("PLAN_CTRL"));
        this.planCtrlAlt = BoolStr.getBoolean(pucTDS.getString("PLAN_CTRL_ALT"));
      }
    }

    /**
     * Returns every setting to its default: false for flags and null for codes and rates.
     */
    void reset() {
      this.pucType = null;
      this.pscType = null;
      this.delivWarehReqd = false;
      this.rcvWarehReqd = false;
      this.slcAutoGen = false;
      this.slcAutoChk = false;
      this.pucAutoGen = false;
      this.pucAutoChk = false;
      this.rqdCtrl = null;
      this.rqdCtrlAlt = false;
      this.bxiEnabled = false;
      this.bxiEnabledAlt = false;
      this.acReqd = false;
      this.acReqdAlt = false;
      this.drDiffJgd = null;
      this.drDiffJgdAlt = false;
      this.multiImpl = false;
      this.multiImplAlt = false;
      this.implByIns = false;
      this.implByInsAlt = false;
      this.isSpot = false;
      this.isSpotAlt = false;
      this.psStlMthd = null;
      this.psStlMthdAlt = false;
      this.prcSite = null;
      this.prcSiteAlt = false;
      this.puBrdgMode = null;
      this.puBrdgModeAlt = false;
      this.isPuItmd = false;
      this.isPuItmdAlt = false;
      this.isSlItmd = false;
      this.isCms = false;
      this.isCmsAlt = false;
      this.splEnabled = false;
      this.splEnabledAlt = false;
      this.exblRate = null;
      this.mfzEnabled = false;
      this.mfzEnabledAlt = false;
      this.psMfzSite = null;
      this.psMfzSiteAlt = false;
      this.gmEnabled = false;
      this.gmEnabledAlt = false;
      this.fixedUnitPrice = false;
      this.dpstRate = null;
      this.gmRate = null;
      this.tranUnitReqd = false;
      this.planCtrl = false;
      this.planCtrlAlt = false;
    }
  }

  private DemandClearButtonAction demandClearButtonAction = new DemandClearButtonAction();

  private VenderClearButtonAction venderClearButtonAction = new VenderClearButtonAction();

  /**
   * Shows the demand unit and warehouse columns and the business type controls only in document
   * mode. It rebinds sourceTable to bxiView, demandDataSet or demandSet according to the BXI flag
   * and the source spread-out box.
   */
  private void updateView() {
    boolean bShow = docModeRadio.isSelected();
    businessTypeLabel.setVisible(bShow);
    bizTypeCombo.setVisible(bShow);
    // sourceTable is unbound while column visibility changes and rebound at the end.
    sourceTable.setDataSet(null);
    if (BoolStr.getBoolean(configSet.getString("BXI_ENABLED")))
      {
      bxiDemandSet.getColumn("DMD_UNIT_NUM").setVisible(bShow ? 1 : 0);
      bxiDemandSet.getColumn("DMD_UNIT_NAME").setVisible(bShow ? 1 : 0);
      bxiDemandSet.getColumn("DMD_WAREH_NUM").setVisible(bShow ? 1 : 0);
      bxiDemandSet.getColumn("DMD_WAREH_NAME").setVisible(bShow ? 1 : 0);
      sourceTable.setDataSet(bxiView);
      }
    else
      {
      demandSet.getColumn("DMD_UNIT_NUM").setVisible(bShow ? 1 : 0);
      demandSet.getColumn("DMD_UNIT_NAME").setVisible(bShow ? 1 : 0);
      demandSet.getColumn("DMD_WAREH_NUM").setVisible(bShow ? 1 : 0);
      demandSet.getColumn("DMD_WAREH_NAME").setVisible(bShow ? 1 : 0);

      if (allocateCheckBox.isSelected())
        {
        demandDataSet.setDataSet(demandSet);
        sourceTable.setDataSet(demandDataSet);
        }
      else
        {
        sourceTable.setDataSet(demandSet);
        }
      }
  }

  // Clears the allocated boxes of the given row and returns them to the demand.
  private void releaseBoxes(DataSet demand) {
    DataRow key = buildLocateRow(DataSetType.DST_BXI);
    key.setBigDecimal("VENDER_ID", demand.getBigDecimal("VENDER_ID"));
    key.setString("DMD_DOC_TYPE", demand.getString("DMD_DOC_TYPE"));
    key.setString("DMD_DOC_NUM", demand.getString("DMD_DOC_NUM"));
    key.setBigDecimal("PROD_CLS_ID", demand.getBigDecimal("PROD_CLS_ID"));
    key.setBigDecimal("COLOR_ID", demand.getBigDecimal("COLOR_ID"));
    key.setString("EDITION", demand.getString("EDITION"));
    key.setString("EGN_STR", demand.getString("EGN_STR"));

    // The matching destination box row is zeroed and posted; the caller's deletingRow keeps its
    // column listeners from acting.
    if (allocateBoxDataSet.locate(key, 32))
      {
      allocateBoxDataSet.setBigDecimal("BOX", BigDecimal.ZERO);
      allocateBoxDataSet.post();
      }

    DataRow key2 = buildLocateRow(DataSetType.DMD_BXI);

    key2.setString("DMD_DOC_TYPE", demand.getString("DMD_DOC_TYPE"));
    key2.setString("DMD_DOC_NUM", demand.getString("DMD_DOC_NUM"));
    key2.setBigDecimal("PROD_CLS_ID", demand.getBigDecimal("PROD_CLS_ID"));
    key2.setBigDecimal("COLOR_ID", demand.getBigDecimal("COLOR_ID"));
    key2.setString("EDITION", demand.getString("EDITION"));
    key2.setString("EGN_STR", demand.getString("EGN_STR"));
    if (demandBxiSet.locate(key2, 32))
      {
      long row = demandBxiSet.getInternalRow();

      // Example: a demand row with ASG_QTY 5 and UAL_BOX 1, releasing a row with BOX 3, ends with
      // ASG_QTY 2 and UAL_BOX 4.
      demandBxiSet.setBigDecimal(
          "ASG_QTY",
          demandBxiSet
              .getBigDecimal("ASG_QTY").subtract(
                  demand.getBigDecimal("BOX")));
      demandBxiSet.setBigDecimal(
          "UAL_BOX",
          demandBxiSet.getBigDecimal("UAL_BOX").add(
              demand.getBigDecimal("BOX")));
      demandBxiSet.post();
      // The located demand row is made current again if posting moved the cursor.
      if (demandBxiSet.getInternalRow() != row)
        {
        demandBxiSet.goToInternalRow(row);
        }
      }
  }

  // Clears the allocated quantity of the given row and returns it to the demand.
  private void releaseQty(DataSet demand) {
    DataRow key = buildLocateRow(DataSetType.DST_DTL);
    key.setBigDecimal("VENDER_ID", demand.getBigDecimal("VENDER_ID"));
    key.setString("DMD_DOC_TYPE", demand.getString("DMD_DOC_TYPE"));
    key.setString("DMD_DOC_NUM", demand.getString("DMD_DOC_NUM"));
    key.setBigDecimal("PROD_ID", demand.getBigDecimal("PROD_ID"));
    // The matching destination row is zeroed and posted while deletingRow keeps its QTY listener
    // quiet.
    if (destinationDataSet.locate(key, 32))
      {
      destinationDataSet.setBigDecimal("QTY", BigDecimal.ZERO);
      destinationDataSet.post();
      }

    DataRow key2 = buildLocateRow(DataSetType.DMD_DTL);

    key2.setString("DMD_DOC_TYPE", demand.getString("DMD_DOC_TYPE"));
    key2.setString("DMD_DOC_NUM", demand.getString("DMD_DOC_NUM"));
    key2.setBigDecimal("PROD_ID", demand.getBigDecimal("PROD_ID"));
    if (demandDetailSet.locate(key2, 32))
      {
      long row = demandDetailSet.getInternalRow();

      // Example: ASG_QTY 7 and UAL_QTY 3, releasing a result row with QTY 4, ends with ASG_QTY 3
      // and UAL_QTY 7.
      demandDetailSet.setBigDecimal(
          "ASG_QTY",
          demandDetailSet
              .getBigDecimal("ASG_QTY").subtract(
                  demand.getBigDecimal("QTY")));
      demandDetailSet.setBigDecimal(
          "UAL_QTY",
          demandDetailSet.getBigDecimal("UAL_QTY").add(
              demand.getBigDecimal("QTY")));
      demandDetailSet.post();
      if (demandDetailSet.getInternalRow() != row)
        {
        demandDetailSet.goToInternalRow(row);
        }
      }
  }

  /**
   * Moves all rows of source into destination. The row count is read first, and each transferRow
   * deletes the current source row, so the loop runs that many times starting from the first row.
   * The key shape follows the mode and the source spread-out box.
   */
  private void transferRows(DataSet source, DataSet destination) {
    int seq = source.getRowCount();
    if (seq > 0)
      {
      DataRow rightKey = null;
      DataRow leftKey;
      if (bxiMode)
        {
        leftKey =
            new DataRow(destination, new String[] { "DMD_DOC_TYPE",
                "DMD_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                "EDITION", "EGN_STR" });
        }
      else if (allocateCheckBox.isSelected())
        {
        leftKey =
            new DataRow(destination, new String[] { "DMD_DOC_TYPE",
                "DMD_DOC_NUM", "PROD_ID" });
        rightKey =
            new DataRow(source, new String[] { "DMD_DOC_TYPE",
                "DMD_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                "EDITION" });
        }
      else
        {
        leftKey =
            new DataRow(destination, new String[] { "DMD_DOC_TYPE",
                "DMD_DOC_NUM", "PROD_ID" });
        }

      source.first();
      for (int i = 0; i < seq; i++)
        {
        transferRow(source, destination, leftKey, rightKey);
        source.next();
        }
      }
  }

  /**
   * Moves the current source row into destination and deletes it from source. If destination
   * already has a row with the same key, nothing is added, so selecting a row twice does not
   * duplicate it. A new row gets UAL_QTY or UAL_BOX set from the source's DMD_QTY or DMD_BOX, so
   * the whole demand starts unallocated.
   */
  private void transferRow(DataSet source, DataSet destination,
      DataRow leftKey, DataRow rightKey) {

    if (bxiMode)
      {
      DataRow rightTempRow = new DataRow(source);
      DataRow leftTempRow = new DataRow(destination);
      if (source.getRowCount() > 0)
        {
        source.getDataRow(rightTempRow);

        rightTempRow.copyTo(leftTempRow);

        leftKey.setString("DMD_DOC_TYPE", rightTempRow
            .getString("DMD_DOC_TYPE"));
        leftKey.setString("DMD_DOC_NUM", rightTempRow
            .getString("DMD_DOC_NUM"));
        leftKey.setBigDecimal("PROD_CLS_ID", rightTempRow
            .getBigDecimal("PROD_CLS_ID"));
        leftKey.setBigDecimal("COLOR_ID", rightTempRow
            .getBigDecimal("COLOR_ID"));
        leftKey.setString("EDITION", rightTempRow.getString("EDITION"));
        leftKey
            .setString("EGN_STR", rightTempRow.getString("EGN_STR"));
        // Box rows are matched on document, class, color, edition and eigen string.
        if (!destination.locate(leftKey, 32))
          {
          destination.addRow(leftTempRow);

          destination.setBigDecimal("UAL_BOX", rightTempRow
              .getBigDecimal("DMD_BOX"));
          }
        destination.last();
        }
      source.deleteRow();

      destination.post();
      }
    else if (allocateCheckBox.isSelected())
      {
      // Spread-out path: rightKey matches document, class, color and edition, so every product row
      // of that group in demandSet is copied, not only the current one.
      DataRow rightTempRow = new DataRow(demandSet);
      DataRow leftTempRow = new DataRow(destination);
      if (demandSet.getRowCount() > 0)
        {
        demandSet.getDataRow(rightTempRow);

        rightTempRow.copyTo(leftTempRow);

        leftKey.setString("DMD_DOC_TYPE", rightTempRow
            .getString("DMD_DOC_TYPE"));
        leftKey.setString("DMD_DOC_NUM", rightTempRow
            .getString("DMD_DOC_NUM"));

        rightKey.setString("DMD_DOC_TYPE", rightTempRow
            .getString("DMD_DOC_TYPE"));
        rightKey.setString("DMD_DOC_NUM", rightTempRow
            .getString("DMD_DOC_NUM"));
        rightKey.setBigDecimal("PROD_CLS_ID", rightTempRow
            .getBigDecimal("PROD_CLS_ID"));
        rightKey.setBigDecimal("COLOR_ID", rightTempRow
            .getBigDecimal("COLOR_ID"));
        rightKey.setString("EDITION", rightTempRow.getString("EDITION"));

        // Copy every product row of the matching class/color/edition.
        if (source.locate(rightKey, 32))
          {
          source.getDataRow(rightTempRow);
          rightTempRow.copyTo(leftTempRow);
          leftKey.setBigDecimal("PROD_ID", rightTempRow
              .getBigDecimal("PROD_ID"));
          if (!destination.locate(leftKey, 32))
            {
            destination.addRow(leftTempRow);

            destination.setBigDecimal("UAL_QTY", source
                .getBigDecimal("DMD_QTY"));
            }
          // The loop keeps calling locate with another option while matches are found, reaching
          // the remaining rows of the group.
          while (source.locate(rightKey, 2))
            {
            source.getDataRow(rightTempRow);
            rightTempRow.copyTo(leftTempRow);
            leftKey.setBigDecimal("PROD_ID", rightTempRow
                .getBigDecimal("PROD_ID"));
            if (!destination.locate(leftKey, 32))
              {
              destination.addRow(leftTempRow);

              destination.setBigDecimal("UAL_QTY", source
                  .getBigDecimal("DMD_QTY"));
              }
            }
          }
        destination.last();
        }
      // Only the current source row is deleted, even when several group rows were copied.
      source.deleteRow();

      destination.post();
      }
    else
      {
      DataRow rightTempRow = new DataRow(source);
      DataRow leftTempRow = new DataRow(destination);
      if (source.getRowCount() > 0)
        {
        source.getDataRow(rightTempRow);

        rightTempRow.copyTo(leftTempRow);

        leftKey.setString("DMD_DOC_TYPE", rightTempRow
            .getString("DMD_DOC_TYPE"));
        leftKey.setString("DMD_DOC_NUM", rightTempRow
            .getString("DMD_DOC_NUM"));
        leftKey.setBigDecimal("PROD_ID", rightTempRow
            .getBigDecimal("PROD_ID"));
        if (!destination.locate(leftKey, 32))
          {
          destination.addRow(leftTempRow);

          destination.setBigDecimal("UAL_QTY", source
              .getBigDecimal("DMD_QTY"));
          }
        destination.last();
        }
      source.deleteRow();

      destination.post();
      }
  }
  private String statusMessage = "";
  /**
   * Owner unit from the consumer environment, read once when the frame is created. It scopes unit
   * lookups, the company load and eigen string binding.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * Fills docTypeCombo with a blank first entry. In SDB mode it adds the types listed in the
   * current policy's third record set that also exist in docTypeRecordSet; in document mode it
   * adds only SLC and IBC.
   */
  private void loadDocTypes() throws Exception {
    docTypeCombo.removeAllItems();
    bizTypeCombo.removeAllItems();
    Vector<CodeValue> v = new Vector<CodeValue>();
    v.add(new CodeValue("", ""));
    if (sdbModeRadio.isSelected()) {
      SdPolicy sdPolicy = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(SdPolicy.class);
      VariantHolder vh0 = new VariantHolder();
      vh0.value = new RecordSet[] { new RecordSet(), new RecordSet(),
          new RecordSet() };
      VariantHolder vh1 = new VariantHolder();
      // Needs policyRecord, which loadInitData sets from the company record; a failed policy read
      // throws the returned message.
      if (!sdPolicy.get(policyRecord.getField("SD_PLCY_ID").getString(),
          vh0, vh1))
        throw new Exception((String) vh1.value);
      RecordSet lines = ((RecordSet[]) vh0.value)[2];
      for (int i = 0; i < lines.recordCount(); i++) {
        for (int j = 0; j < docTypeRecordSet.recordCount(); j++) {
          if (lines.getRecord(i).getField("DOC_TYPE").toString()
              .equals(
                  docTypeRecordSet.getRecord(j).getField(
                      "CODE").toString())) {
            v
                .add(new CodeValue(docTypeRecordSet.getRecord(j)
                    .getField("CODE").getString(),
                    docTypeRecordSet.getRecord(j).getField(
                        "DESCRIPTION").getString()));
          }
        }
      }
    } else {
      for (int i = 0; i < docTypeRecordSet.recordCount(); i++) {
        String docType = docTypeRecordSet.getRecord(i).getField("CODE")
            .toString();
        if (docType.equals("SLC") || docType.equals("IBC")) {
          v.add(new CodeValue(docTypeRecordSet.getRecord(i).getField(
              "CODE").getString(), docTypeRecordSet.getRecord(i)
              .getField("DESCRIPTION").getString()));
        }
      }
    }
    docTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(v));
    // Document-only options are shown or hidden to match the mode, and updateView then rebinds the
    // source table.
    docTypeOptionCheck.setVisible(docModeRadio.isSelected());
    elGenerateCheckBox.setVisible(docModeRadio.isSelected());
    updateView();
  }

  /**
   * Recomputes UI state from the data. It reloads pucTypeControl unless clearing is set, enables
   * each action when its table has rows, writes the row counts, and forces autoActionCheck on in
   * SDB mode.
   */
  private void updateControlStates() {
    if (!clearing)
      pucTypeControl.load(configSet.getString("PUC_TYPE"),
          businessTypeDataSet);
    bxiEnabledCombo.setEnabled(pucTypeControl.bxiEnabledAlt);
    // Counts come from the set each table currently shows, so a TdDataSet view counts its own
    // rows.
    sourceSelectAction.setEnabled(sourceTable.getDataSet().getRowCount() > 0);
    sourceSelectAllAction.setEnabled(sourceTable.getDataSet().getRowCount() > 0);
    demandDeleteAction.setEnabled(demandTable.getDataSet().getRowCount() > 0);
    demandClearAction.setEnabled(demandTable.getDataSet().getRowCount() > 0);
    demandAllocateAction.setEnabled(demandTable.getDataSet().getRowCount() > 0);
    demandAllocateAllAction.setEnabled(demandTable.getDataSet().getRowCount() > 0);
    venderDeleteAction.setEnabled(venderDataSet.rowCount() > 0);
    venderClearAction.setEnabled(venderDataSet.rowCount() > 0);
    destinationDeleteAction.setEnabled(destinationTable.getDataSet().getRowCount() > 0);
    destinationClearAction.setEnabled(destinationTable.getDataSet().getRowCount() > 0);
    resultDeleteAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
    resultClearAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
    contractNoLabel.setText(String.valueOf(resultTable.getDataSet().getRowCount()));
    sourceCountLabel.setText(String.valueOf(sourceTable.getDataSet().getRowCount()));
    generateAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
    if (sdbModeRadio.isSelected()) {
      autoActionCheck.setSelected(true);
      autoActionCheck.setEnabled(false);
    } else {
      autoActionCheck.setEnabled(bxiEnabled);
      autoActionCheck.setSelected(bxiEnabled && autoCheckEnabled);
    }
  }

  /**
   * Validation run before a result row is inserted or updated. allocationSet requires QTY.
   * allocTdDataSet requires BOX, requires SAT_ID when free-product boxing is off, and recalculates
   * the eigen string, which may be bound to an owner. Failures switch to the result tab and throw
   * ColumnRequiredException against resultTable.
   */
  private void checkRowBeforePost(DataSet s, ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    if (s == allocationSet) {
      if (row.isNull("QTY")) {
        if (tabbedPane.getSelectedComponent() != destinationPanel2)
          tabbedPane.setSelectedComponent(destinationPanel2);
        throw new ColumnRequiredException(
            row.getColumn("QTY"), resultTable);
      }
      updateQtyTotal();
    } else if (s == allocTdDataSet) {
      if (row.isNull("BOX")) {
        if (tabbedPane.getSelectedComponent() != destinationPanel2)
          tabbedPane.setSelectedComponent(destinationPanel2);
        throw new ColumnRequiredException(row.getColumn("BOX"),
            resultTable);
      }
      if (!freeProductBxiEnabled && row.isNull("SAT_ID")) {
        if (tabbedPane.getSelectedComponent() != destinationPanel2)
          tabbedPane.setSelectedComponent(destinationPanel2);
        throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
            resultTable);
      }
      String egnStr = row.getString("EGN_STR");
      String newEgnStr = "";
      // Without a SAT the eigen string is calculated from the row's spec group and QTY columns.
      // With one, the owner part is stripped from the stored string. An empty result is refused.
      if (row.isNull("SAT_ID"))
        newEgnStr = SpecHelper
            .calculateEigenString(row, "SPEC_GRP_ID", "QTY");
      else
        newEgnStr = SpecHelper.stripEigenStringOwner(row
            .getString("EGN_STR"));
      if (newEgnStr.length() == 0) {
        if (tabbedPane.getSelectedComponent() != destinationPanel2)
          tabbedPane.setSelectedComponent(destinationPanel2);
        throw new ColumnRequiredException(row.getColumn("EGN_STR"),
            resultTable);
      }
      // Owner binding is decided only for rows without bulk spec data; other rows keep EGN_STR as
      // stored.
      if (row.isNull("BLK_SPEC_ID") || row.isNull("BLK_SPEC_NUM")
          || row.getString("BLK_SPEC_NUM").length() == 0) {
        BigDecimal egnOwner = SpecHelper.getEigenStringOwner(egnStr);
        // The original owner is kept when unbinding is unset or N, or when it is S and the owner
        // differs from ownerId.
        if (egnOwner != null
            && (assortedStockUnitUnbinding == null
                || assortedStockUnitUnbinding
                    .equalsIgnoreCase("N") || assortedStockUnitUnbinding
                .equalsIgnoreCase("S")
                && egnOwner.compareTo(ownerId) != 0)) {
          newEgnStr = SpecHelper.bindEigenStringOwner(newEgnStr,
              egnOwner);
        } else {
          // Without a stock-assortment number the box is free and bound to the owner per vendor flag.
          if (row.isNull("SAT_ID") || row.isNull("SAT_NUM")
              || row.getString("SAT_NUM").length() == 0) {
            SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
            if (docBxiUnitVendorFlag)
              newEgnStr = SpecHelper.bindEigenStringOwner(
                  newEgnStr, ownerId);
          } else if (docBxiUnitFinFlag)
            newEgnStr = SpecHelper.bindEigenStringOwner(newEgnStr,
                ownerId);
          if (changed) {
            row.setString("BXI_UNIT_CODE", null);
            row.setString("BXI_UNIT_NAME", null);
          }
        }
        row.setString("EGN_STR", newEgnStr);
      }
      // Box totals are recomputed after each checked box row.
      updateBoxTotals();
    }
  }

  /**
   * Before a vendor row is saved, requires the supply warehouse when the purchase type has
   * delivWarehReqd and the receiving warehouse when it has rcvWarehReqd, switching to the allocate
   * tab on failure.
   */
  private void checkWarehouseNums(DataSet s, ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    if (pucTypeControl.delivWarehReqd && row.getString("VDR_WAREH_NUM").length() == 0) {
      if (tabbedPane.getSelectedComponent() != allocateSplitPane)
        tabbedPane.setSelectedComponent(allocateSplitPane);
      throw new ColumnRequiredException(row.getColumn("VDR_WAREH_NUM"));
    }
    if (pucTypeControl.rcvWarehReqd && row.getString("VDE_WAREH_NUM").length() == 0) {
      if (tabbedPane.getSelectedComponent() != allocateSplitPane)
        tabbedPane.setSelectedComponent(allocateSplitPane);
      throw new ColumnRequiredException(row.getColumn("VDE_WAREH_NUM"));
    }
  }
  /**
   * Original parent of each toolbar, recorded at the end of the constructor. On close, a toolbar
   * that no longer sits under that parent has its top-level window disposed.
   */
  private HashMap<JToolBar, Container> toolBarContainers = new HashMap<>();
  //inner object definitions
  private PucTypeControl pucTypeControl = new PucTypeControl();

  //Begin Actions
  private CloseAction closeAction = new CloseAction();
  /**
   * Instance field initializers run before the constructor body, so these actions exist when
   * buildUi attaches them to buttons.
   */
  private GenerateAction generateAction = new GenerateAction();
  private SourceRefreshButtonAction sourceRefreshAction = new SourceRefreshButtonAction();
  private SourceSelectButtonAction sourceSelectAction = new SourceSelectButtonAction();
  private SourceSelectAllButtonAction sourceSelectAllAction = new SourceSelectAllButtonAction();

  private DemandDeleteButtonAction demandDeleteAction = new DemandDeleteButtonAction();
  private DemandClearButtonAction demandClearAction = new DemandClearButtonAction();

  /**
   * Deletes the selected demand rows of the current mode. deleteInProgress stops navigation from
   * rebuilding destinations between deletes. The demand edit listeners remove the matching result
   * rows on deleting and run refreshAllocation on deleted.
   */
  private class DemandDeleteButtonAction extends AbstractAction {
    public DemandDeleteButtonAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
            "DELETE_LINE"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (PurchaseContractGenerateFrame.this.demandTable
          .getSelectedRowCount() <= 0) {
        return;
      }
            
      DataSet demandDs = PurchaseContractGenerateFrame.this.bxiMode ? PurchaseContractGenerateFrame.this.demandBxiSet
          : PurchaseContractGenerateFrame.this.demandDetailSet;                    
            
      if (demandDs.isOpen()
          && (!demandDs.isEmpty() || demandDs
              .isEditingNewRow())) {
        try {
          PurchaseContractGenerateFrame.this.deleteInProgress = true;
          if (PurchaseContractGenerateFrame.this.demandTable
              .getSelectedRowCount() > 1) {
            int selectedRows[] = PurchaseContractGenerateFrame.this.demandTable
                .getSelectedRows();
            long deleteRows[] = new long[selectedRows.length];
            for (int i = 0; i < selectedRows.length; i++) {
              demandDs.goToRow(selectedRows[i]);
              deleteRows[i] = demandDs.getInternalRow();
            }
                       
            for (long r : deleteRows) {
              demandDs.goToInternalRow(r);
              demandDs.deleteRow();
            }
                      
          } else {
            demandDs.deleteRow();
          }
        } finally {
          PurchaseContractGenerateFrame.this.deleteInProgress = false;
          // Afterwards the current row is entered again, so navigation listeners see a move to the
          // row that remains selected.
          if (PurchaseContractGenerateFrame.this.demandTable
              .getDataSet().getRow() >= 0) {
            PurchaseContractGenerateFrame.this.demandTable
                .getDataSet().goToRow(
                    PurchaseContractGenerateFrame.this.demandTable
                        .getDataSet().getRow());
          }
        }
      }
    }
  }

  /**
   * Shows the demand shield panel while its check box is checked.
   */
  private class DemandShieldCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (PurchaseContractGenerateFrame.this.autoSplitCheckBox
          .isSelected()) {
        PurchaseContractGenerateFrame.this.demandFilterPanel
            .setVisible(true);
      } else {
        PurchaseContractGenerateFrame.this.demandFilterPanel
            .setVisible(false);
      }
    }
  }

  /**
   * Empties the destination and result sets of the current mode while no remote call is running.
   */
  private class DestinationClearButtonAction extends AbstractAction {
    public DestinationClearButtonAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
            "CLEAR_LINES"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (!PurchaseContractGenerateFrame.this.wireWorker.isIdle()) {
        return;
      }
      if (PurchaseContractGenerateFrame.this.bxiMode) {

        // Returns when the destination set is closed, or empty with no row being inserted.
        if (!PurchaseContractGenerateFrame.this.allocateBoxDataSet
            .isOpen()
            || PurchaseContractGenerateFrame.this.allocateBoxDataSet
                .isEmpty()
            && !PurchaseContractGenerateFrame.this.allocateBoxDataSet
                .isEditingNewRow()) {
          return;
        }

        PurchaseContractGenerateFrame.this.allocateBoxDataSet
            .deleteAllRows();
        PurchaseContractGenerateFrame.this.allocTdDataSet
            .deleteAllRows();

      } else {

        if (!PurchaseContractGenerateFrame.this.destinationDataSet
            .isOpen()
            || PurchaseContractGenerateFrame.this.destinationDataSet
                .isEmpty()
            && !PurchaseContractGenerateFrame.this.destinationDataSet
                .isEditingNewRow()) {
          return;
        }

        PurchaseContractGenerateFrame.this.destinationDataSet
            .deleteAllRows();
        PurchaseContractGenerateFrame.this.allocationSet.deleteAllRows();
      }
    }
  }

  /**
   * deleting removes the matching allocTdDataSet row of a box destination row with non-zero BOX,
   * unless a release is running. updated finishes a deferred refreshAllocation by clearing
   * autoAllocate and moving demandBxiSet back to selectedRow later on the event thread.
   */
  private class DestBxiTdDataSetEditListener extends EditAdapter {
    public void deleting(DataSet ds) throws Exception {
      if (!PurchaseContractGenerateFrame.this.clearing
          && !ds.isEditingNewRow()
          && ds.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) != 0) {
        DataRow refScDetailLocateRow = PurchaseContractGenerateFrame.this
            .buildLocateRow(DataSetType.RST_BXI_ALLOC);
        refScDetailLocateRow.setBigDecimal("VENDER_ID", ds
            .getBigDecimal("VENDER_ID"));
        refScDetailLocateRow.setString("DMD_DOC_TYPE", ds
            .getString("DMD_DOC_TYPE"));
        refScDetailLocateRow.setString("DMD_DOC_NUM", ds
            .getString("DMD_DOC_NUM"));
        refScDetailLocateRow.setBigDecimal("PROD_CLS_ID", ds
            .getBigDecimal("PROD_CLS_ID"));
        refScDetailLocateRow.setBigDecimal("COLOR_ID", ds
            .getBigDecimal("COLOR_ID"));
        refScDetailLocateRow.setString("EDITION", ds
            .getString("EDITION"));                
        refScDetailLocateRow.setString("EGN_STR", ds
            .getString("EGN_STR"));

        if (PurchaseContractGenerateFrame.this.allocTdDataSet
            .locate(refScDetailLocateRow, 32)) {
          if (!PurchaseContractGenerateFrame.this.deletingRow) {
            PurchaseContractGenerateFrame.this.allocTdDataSet
                .deleteRow();
            PurchaseContractGenerateFrame.this.allocTdDataSet
                .post();
          }
        }
      }
    }

    public void updated(DataSet ds) {
      if (PurchaseContractGenerateFrame.this.autoAllocate) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            PurchaseContractGenerateFrame.this.autoAllocate = false;
            PurchaseContractGenerateFrame.this.demandBxiSet
                .goToRow(PurchaseContractGenerateFrame.this.selectedRow);
          }
        });
      }
    }
  }

  /**
   * deleting sets a non-zero QTY to zero before the row goes; the QTY listener turns that into
   * removing the result row and returning the quantity to the demand. updated does the deferred
   * cursor restore for demandDetailSet.
   */
  private class DestDataSetEditListener extends EditAdapter {
    public void deleting(DataSet ds) throws Exception {
      if (!PurchaseContractGenerateFrame.this.clearing
          && !ds.isEditingNewRow()
          && ds.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
        ds.setBigDecimal("QTY", BigDecimal.ZERO);
      }
    }

    public void updated(DataSet ds) {
      if (PurchaseContractGenerateFrame.this.autoAllocate) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            PurchaseContractGenerateFrame.this.autoAllocate = false;
            PurchaseContractGenerateFrame.this.demandDetailSet
                .goToRow(PurchaseContractGenerateFrame.this.selectedRow);
          }
        });
      }
    }
  }

  /**
   * Switches demandTable and destinationTable between the plain sets and their demandTdDataSet and
   * destinationTdDataSet views. Pending edits in both tables are posted first; a failed post flips
   * the box back and reports the error.
   */
  private class DemandSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        PurchaseContractGenerateFrame.this.demandTable.getDataSet()
            .post();
        PurchaseContractGenerateFrame.this.destinationTable
            .getDataSet().post();
      } catch (DataSetException dataSetException) {
        PurchaseContractGenerateFrame.this.autoAllocateCheckBox
            .setSelected(!PurchaseContractGenerateFrame.this.autoAllocateCheckBox
                .isSelected());
        if (DataSetException.getExceptionListeners() != null) {

          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(
                  PurchaseContractGenerateFrame.this.demandDetailSet,
                  PurchaseContractGenerateFrame.this.demandTable,
                  dataSetException));
        } else {
          throw dataSetException;
        }
        return;
      }

      if (PurchaseContractGenerateFrame.this.autoAllocateCheckBox
          .isSelected()) {
        PurchaseContractGenerateFrame.this.demandTdDataSet
            .setDataSet(PurchaseContractGenerateFrame.this.demandDetailSet);
        PurchaseContractGenerateFrame.this.demandTable
            .setDataSet(PurchaseContractGenerateFrame.this.demandTdDataSet);
        PurchaseContractGenerateFrame.this.destinationTdDataSet
            .setDataSet(PurchaseContractGenerateFrame.this.destinationDataSet);
        PurchaseContractGenerateFrame.this.destinationTable
            .setDataSet(PurchaseContractGenerateFrame.this.destinationTdDataSet);
      } else {
        PurchaseContractGenerateFrame.this.demandTdDataSet.setDataSet(null);
        PurchaseContractGenerateFrame.this.demandTable
            .setDataSet(PurchaseContractGenerateFrame.this.demandDetailSet);
        PurchaseContractGenerateFrame.this.destinationTdDataSet.setDataSet(null);
        PurchaseContractGenerateFrame.this.destinationTable
            .setDataSet(PurchaseContractGenerateFrame.this.destinationDataSet);
      }
      // The current row is entered again on each table that has rows, so the views and the raw
      // sets agree on the cursor.
      if (PurchaseContractGenerateFrame.this.demandTable.getDataSet()
          .rowCount() > 0) {                
        PurchaseContractGenerateFrame.this.demandTable.getDataSet()
            .goToRow(
                PurchaseContractGenerateFrame.this.demandTable
                    .getDataSet().getRow());
      }
      if (PurchaseContractGenerateFrame.this.destinationTable
          .getDataSet().rowCount() > 0) {
        PurchaseContractGenerateFrame.this.destinationTable
            .getDataSet().goToRow(
                PurchaseContractGenerateFrame.this.destinationTable
                    .getDataSet().getRow());
      }
      PurchaseContractGenerateFrame.this.updateControlStates();
    }
  }

  /**
   * Box counterpart of DestinationDataSetDmdQtyChangeListener on the destination box view. BOX
   * edits are checked against demandBxiSet's UAL_BOX and written into allocTdDataSet, where zero
   * deletes the result row.
   */
  private class DestBxiTdDataSetColumnChangeListner extends
      ColumnChangeAdapter {
    public void changed(DataSet ds, Column col, Variant newValue) {
      if (PurchaseContractGenerateFrame.this.allocating2
          || PurchaseContractGenerateFrame.this.clearing
          || PurchaseContractGenerateFrame.this.allocating3
          || PurchaseContractGenerateFrame.this.deletingRow
          || !col.getColumnName().equals("BOX")) {
        return;
      }

      try {
        PurchaseContractGenerateFrame.this.allocating3 = true;
        PurchaseContractGenerateFrame.this.refilterTable(true);
        DataRow refScDetailLocateRow = PurchaseContractGenerateFrame.this
            .buildLocateRow(DataSetType.RST_BXI_ALLOC);
        refScDetailLocateRow.setBigDecimal("VENDER_ID", ds
            .getBigDecimal("VENDER_ID"));
        refScDetailLocateRow.setString("DMD_DOC_TYPE", ds
            .getString("DMD_DOC_TYPE"));
        refScDetailLocateRow.setString("DMD_DOC_NUM", ds
            .getString("DMD_DOC_NUM"));
        refScDetailLocateRow.setBigDecimal("PROD_CLS_ID", ds
            .getBigDecimal("PROD_CLS_ID"));
        refScDetailLocateRow.setBigDecimal("COLOR_ID", ds
            .getBigDecimal("COLOR_ID"));
        refScDetailLocateRow.setString("EDITION", ds.getString("EDITION"));              
        refScDetailLocateRow
            .setString("EGN_STR", ds.getString("EGN_STR"));

        if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
          if (PurchaseContractGenerateFrame.this.allocTdDataSet
              .locate(refScDetailLocateRow, 32)) {
            PurchaseContractGenerateFrame.this.allocTdDataSet
                .deleteRow();
            PurchaseContractGenerateFrame.this.allocTdDataSet
                .post();
          }
        } else {
          // saveRow copies the columns allocDataSet shares with the destination row when no result
          // row matches.
          PurchaseContractGenerateFrame.this.saveRow(
              PurchaseContractGenerateFrame.this.allocTdDataSet,
              "BOX", ds, refScDetailLocateRow,
              PurchaseContractGenerateFrame.this
                  .getColumnNames(PurchaseContractGenerateFrame.this.allocDataSet));
        }
      } finally {
        PurchaseContractGenerateFrame.this.refilterTable(false);
        PurchaseContractGenerateFrame.this.allocating3 = false;
        PurchaseContractGenerateFrame.this.updateControlStates();
      }
    }

    public void validate(DataSet ds, Column col, Variant newValue)
        throws Exception, DataSetException {
      if (PurchaseContractGenerateFrame.this.allocating2
          || PurchaseContractGenerateFrame.this.clearing
          || PurchaseContractGenerateFrame.this.allocating3
          || PurchaseContractGenerateFrame.this.deletingRow
          || !col.getColumnName().equals("BOX")) {
        return;
      }

      if (newValue.isNull()
          || ds.getBigDecimal("BOX").compareTo(
              newValue.getBigDecimal()) != 0) {
        if (newValue.isNull()
            || newValue.toString().trim().length() == 0) {
          newValue.setBigDecimal(BigDecimal.ZERO);
          ds.setBigDecimal("BOX", BigDecimal.ZERO);
        } else {
          // reject negative values
          if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
            JOptionPane.showMessageDialog(
                PurchaseContractGenerateFrame.this,
                MessageFormat.format(DataModel.getDefault()
                    .getSentence(
                        "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                    DataModel.getDefault()
                        .getCaption(
                            "B$DOC_BXI.DMD_BOX"),
                    BigDecimal.ZERO.toString()),
                PurchaseContractGenerateFrame.this.getTitle(),
                JOptionPane.ERROR_MESSAGE);

            newValue.setBigDecimal(ds.getBigDecimal("BOX"));
            return;
          }

          // check ual qty
          if (PurchaseContractGenerateFrame.this.autoAllocate) {
            boolean prevDeleteInProgress = PurchaseContractGenerateFrame.this.deleteInProgress;
            try {
              PurchaseContractGenerateFrame.this.deleteInProgress = true;

              DataRow demandLocateRow = PurchaseContractGenerateFrame.this
                  .buildLocateRow(DataSetType.DMD_BXI);
              demandLocateRow.setString("DMD_DOC_TYPE", ds
                  .getString("DMD_DOC_TYPE"));
              demandLocateRow.setString("DMD_DOC_NUM", ds
                  .getString("DMD_DOC_NUM"));
              demandLocateRow.setBigDecimal("PROD_CLS_ID", ds
                  .getBigDecimal("PROD_CLS_ID"));
              demandLocateRow.setBigDecimal("COLOR_ID", ds
                  .getBigDecimal("COLOR_ID"));
              demandLocateRow.setString("EDITION", ds
                  .getString("EDITION"));
              demandLocateRow.setString("EGN_STR", ds
                  .getString("EGN_STR"));

              PurchaseContractGenerateFrame.this.demandBxiSet
                  .locate(demandLocateRow, 32);
            } finally {
              PurchaseContractGenerateFrame.this.deleteInProgress = prevDeleteInProgress;
            }
          }

          // Example: UAL_BOX 2 and BOX raised from 1 to 4 needs 3 boxes, so the edit is refused
          // and 1 restored.
          if (PurchaseContractGenerateFrame.this.demandBxiSet
              .getBigDecimal("UAL_BOX").compareTo(
                  newValue.getBigDecimal().subtract(
                      ds.getBigDecimal("BOX"))) < 0) {
            JOptionPane
                .showMessageDialog(
                    PurchaseContractGenerateFrame.this,
                    MessageFormat.format(DataModel
                        .getDefault()
                        .getSentence(
                            "MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                        DataModel.getDefault()
                            .getCaption("ALLOCATE")
                            + DataModel
                                .getDefault()
                                .getCaption(
                                    "PSC_DTL.QTY"),
                        DataModel.getDefault()
                            .getCaption(
                                "B$DOC_BXI.DMD_BOX")),
                    PurchaseContractGenerateFrame.this
                        .getTitle(), JOptionPane.ERROR_MESSAGE);
            newValue.setBigDecimal(ds.getBigDecimal("BOX"));
            return;
          } else {
            // ok update result
            PurchaseContractGenerateFrame.this.demandBxiSet
                .setBigDecimal("ASG_QTY", PurchaseContractGenerateFrame.this.demandBxiSet
                    .getBigDecimal("ASG_QTY")
                    .add(
                        newValue.getBigDecimal()
                            .subtract(
                                ds
                                    .getBigDecimal("BOX"))));
            PurchaseContractGenerateFrame.this.demandBxiSet
                .setBigDecimal(
                    "UAL_BOX",
                    PurchaseContractGenerateFrame.this.demandBxiSet
                        .getBigDecimal("DMD_BOX")
                        .subtract(
                            PurchaseContractGenerateFrame.this.demandBxiSet
                                .getBigDecimal("ASG_QTY")));
          }
        }
      }
    }
  }

  /**
   * Completes each row of the destination box view: color code, QTY value columns from the eigen
   * string, and bulk-spec ID and number for rows with an unknown SAT.
   */
  private class DestinationBxiTdDataSetLoadRowListener implements
      LoadRowListener {
    public void loadRow(int datasetRow, ReadWriteRow row) {
      try {
        row
            .setString(
                "COLOR_CODE",
                ColorHelper
                    .getByColorId(
                        row.getBigDecimal("COLOR_ID"))
                    .getField("COLOR_CODE").getString());
      } catch (Exception e) {

      }
      String spec = row.getString("EGN_STR");
      SpecHelper.fillInEigenString(spec, row, "QTY", true);            
      if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal rowId = new BigDecimal(spec.split("=")[0]);
        row.setBigDecimal("BLK_SPEC_ID", rowId);
        row
            .setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(
                rowId).getField("SPEC_NUM").getString());
      } else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");

      }
    }
  }
  private DemandAllocateButtonAction demandAllocateAction = new DemandAllocateButtonAction();

  /**
   * Runs in the initial worker. It fetches reference record sets into an 11-slot array (booleans,
   * purchase business types, document types, colors, specs, editions, spec values, captions,
   * default spec, brands, SATs), loads the owner's company record, and reads system parameters
   * into fields. applyLoadedData reads the array by the same indexes.
   */
  private Object loadInitData() throws Exception {
    Object[] dataArray = new Object[11];

    dataArray[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    dataArray[1] = BusinessTypeHelper.getByUserDocType(null, "PUC");

    dataArray[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
    dataArray[3] = ColorHelper.getRecordSet();
    dataArray[4] = SpecHelper.getRecordSet();
    dataArray[5] = SysCodeHelper.getRecordSet("EDITION");

    dataArray[6] = SpecHelper.getSpecValues();
    dataArray[7] = SpecHelper.getSpecCaptions();
    dataArray[8] = SpecHelper.getDefaultSpecNumber();
    dataArray[9] = BrandHelper.getRecordSet();
    dataArray[10] = SatHelper.getRecordSet();

    Company company = new RMIProxy(
      Consumer.getDefaultConsumer().getSession()).newStub(Company.class);

    VariantHolder recordSetHolder = new VariantHolder();
    recordSetHolder.value = new TransientRecordSet();
    VariantHolder bigDecimalHolder = new VariantHolder();

    if (company.get(ownerId, recordSetHolder, bigDecimalHolder)) {
      RecordSet recordSet = (RecordSet) recordSetHolder.value;
      // The same company record serves as policy, default-warehouse and company record; if the
      // lookup fails they stay null.
      policyRecord = defaultWarehRecord = companyRecord = recordSet.getRecord(0);
    }

    rcvUnitCode = (new PatternedCodeTable(SysParameterHelper
      .getValue(
        "RECEIVABLE_WAREHOUSE_TYPES"
      ))).get(new String[] { "PUC" },
        null);
    // Pipe-separated type lists become ';'-separated ones, so A|B becomes A;B. Empty or missing
    // values default to WH.
    if (rcvUnitCode != null && rcvUnitCode.length() > 0)
      rcvUnitCode = rcvUnitCode.replaceAll("\\|", ";");
    else
      rcvUnitCode = "WH";

    currencyCode = (new PatternedCodeTable(SysParameterHelper
      .getValue(
        "DELIVERABLE_WAREHOUSE_TYPES"
      ))).get(new String[] { "PUC" },
        null);
    if (currencyCode != null && currencyCode.length() > 0)
      currencyCode = currencyCode.replaceAll("\\|", ";");
    else
      currencyCode = "WH";
    assortedStockUnitUnbinding = SysParameterHelper
      .getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    // Binding flags are read from one parameter table keyed by PUC with F and with V.
    PatternedCodeTable bxiBinding = new PatternedCodeTable(
      SysParameterHelper.getValue(
        "DOC_BXI_UNIT_BINDING"
      ));
    docBxiUnitFinFlag = BoolStr.getBoolean(bxiBinding.get(
      new String[] { "PUC",
        "F" }, null));
    docBxiUnitVendorFlag = BoolStr.getBoolean(bxiBinding
      .get(new String[] { "PUC",
        "V" }, null));

    changed = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper
      .getValue(
        "DOC_BXI_UNIT_VISIBLE"
      ))).get(new String[] { "PUC" },
        null));
    freeProductBxiEnabled = BoolStr
      .getBoolean((new PatternedCodeTable(SysParameterHelper
        .getValue(
          "FREE_PRODUCT_BXI_ENABLED"
        ))).get(new String[] { "PUC" },
          null));
    bulkProductBxiEnabled = BoolStr
      .getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
      .get(new String[] { "PUC" }, null));
    filterText = (new PatternedCodeTable(
      SysParameterHelper.getValue(
        "PRODUCT_BXI_DISPLAY_MODE"
      ))).get(new String[] { "PUC" },
        null);

    // A missing display mode becomes an empty string, so later equalsIgnoreCase calls on it do not
    // meet null.
    if (filterText == null) {
      filterText = "";
    }

    // Saved UI options, parsed at the end of applyLoadedData.
    statusMessage = SysParameterHelper
      .getValue("UI_PURCHASE_CONTRACT_GENERATE");

    return dataArray;
  }

  /**
   * Runs in the initial hook. It loads the reference sets, configures the multi-line spec headers
   * of the tables and the key and value columns of every TdDataSet view, adjusts optional columns
   * from the parameters, selects the first purchase type and applies the saved options.
   */
  private void applyLoadedData(Object data) {
    Object[] dataArray = (Object[]) data;

    DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) dataArray[0]);
    DataSetHelper.loadFromRecordSet(businessTypeDataSet,
      (RecordSet) dataArray[1]);
    DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) dataArray[2]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) dataArray[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) dataArray[4]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) dataArray[5]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) dataArray[10]);

    // Kept as a record set for loadDocTypes.
    docTypeRecordSet = (RecordSet) dataArray[2];

    // Spec key of source table
    sourceTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    sourceTable.setHeaderFixedLineCount(SpecHelper
      .getSpecHeaderFixedLineCount());
    sourceTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    sourceTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // The key strings use the TdDataSet column syntax. dataArray[6] to [8] supply the SPEC_NUM
    // expansion values, captions and default value for every view.
    demandDataSet
      .setKeyColumns(new String[] {
        "DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
        "DMD_DOC_NUM",
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;REQD_DATE",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "*=DMD_UNIT_NUM;DMD_UNIT_ID;DMD_UNIT_NAME;DMD_WAREH_NUM;DMD_WAREH_ID;DMD_WAREH_NAME",
      });

    demandDataSet
      .setValueColumns(new String[] { "DMD_QTY=#S", });

    demandDataSet
      .setEnabledValueColumns(new String[] { "DMD_QTY", });

    demandDataSet
        .setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

    demandDataSet
        .setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

    demandDataSet.setExpandedKeyName("SPEC_NUM");

    demandDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

    // Bulk-spec columns are shown in the box source, demand and result stores when bulk products
    // may be boxed.
    if (bulkProductBxiEnabled) {
      bxiDemandSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDemandSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      demandBxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      demandBxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      allocDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      allocDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
    }
    if (filterText.equalsIgnoreCase("N") || filterText.equalsIgnoreCase("B")) {
      bxiDemandSet.getColumn("SAT_NAME").setVisible(1);
      demandBxiDataSet.getColumn("SAT_NAME").setVisible(1);
      allocDataSet.getColumn("SAT_NAME").setVisible(1);
    }
    // isQuantity is false only when free-product boxing is off and the display mode is N; it
    // decides whether the QTY value spec gets '#'.
    boolean isQuantity = (!freeProductBxiEnabled && filterText
        .equalsIgnoreCase("N")) ? false : true;
    bxiView.setKeyColumns(new String[] {
      "DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
      "DMD_DOC_NUM",
      "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;REQD_DATE;BXI_UNIT_CODE;BXI_UNIT_NAME",
      "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
      "EDITION:#*=EDITION_DESC",
      "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
      "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
      "*=DMD_BOX;DMD_UNIT_NUM;DMD_UNIT_ID;DMD_UNIT_NAME;DMD_WAREH_NUM;DMD_WAREH_ID;DMD_WAREH_NAME",
    });

    bxiView
      .setValueColumns(new String[] { "QTY=" + (isQuantity ? "#" : "") + "S", });

    bxiView
      .setEnabledValueColumns(new String[] { "QTY", });

    bxiView.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

    bxiView.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

    bxiView.setExpandedKeyName("SPEC_NUM");

    bxiView.setDefaultExpandedKeyValue((Variant) dataArray[8]);

    // Spec key of demand table
    demandTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    demandTable.setHeaderFixedLineCount(SpecHelper
      .getSpecHeaderFixedLineCount());
    demandTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    demandTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    demandTdDataSet
      .setKeyColumns(new String[] {
        "VENDER_NUM:#*=VENDER_ID;VENDER_NAME",
        "DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
        "DMD_DOC_NUM",
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;REQD_DATE",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "*=ASG_QTY",
      });

    demandTdDataSet
      .setValueColumns(new String[] { "DMD_QTY=#S", });

    demandTdDataSet
      .setEnabledValueColumns(new String[] { "DMD_QTY", });

    demandTdDataSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

    demandTdDataSet.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

    demandTdDataSet.setExpandedKeyName("SPEC_NUM");

    demandTdDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

    demandBxiSet
      .setKeyColumns(new String[] {
        "VENDER_NUM:#*=VENDER_ID;VENDER_NAME",
        "DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
        "DMD_DOC_NUM",
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;SPEC_ID;REQD_DATE;BXI_UNIT_CODE;BXI_UNIT_NAME",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "*=DMD_BOX;UAL_BOX;ASG_QTY",
      });

    demandBxiSet
      .setValueColumns(new String[] { "QTY=" + (isQuantity ? "#" : "") + "S",
      });

    demandBxiSet
      .setEnabledValueColumns(new String[] { "QTY", });

    demandBxiSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

    demandBxiSet.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

    demandBxiSet.setExpandedKeyName("SPEC_NUM");

    demandBxiSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

    destinationTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    destinationTable.setHeaderFixedLineCount(SpecHelper
      .getSpecHeaderFixedLineCount());
    destinationTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    destinationTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    destinationTdDataSet
      .setKeyColumns(new String[] {
        "VENDER_NUM=VENDER_ID;VENDER_NAME",
        "DMD_DOC_TYPE=DMD_DOC_TYPE_DESC",
        "DMD_DOC_NUM",
        "PROD_CLS_CODE:=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;REQD_DATE",
        "COLOR_CODE:#=COLOR_ID;COLOR_NAME",
        "EDITION=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
      });

    destinationTdDataSet
      .setValueColumns(new String[] { "QTY=#S", });

    destinationTdDataSet
      .setEnabledValueColumns(new String[] { "QTY", });

    destinationTdDataSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

    destinationTdDataSet
      .setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

    destinationTdDataSet.setExpandedKeyName("SPEC_NUM");

    destinationTdDataSet
      .setDefaultExpandedKeyValue((Variant) dataArray[8]);

    allocateBoxDataSet
      .setKeyColumns(new String[] {
        "VENDER_NUM:*=VENDER_ID;VENDER_NAME",
        "DMD_DOC_TYPE=DMD_DOC_TYPE_DESC",
        "DMD_DOC_NUM",
        "PROD_CLS_CODE:=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;SPEC_ID;REQD_DATE;BXI_UNIT_CODE;BXI_UNIT_NAME",
        "COLOR_CODE:#=COLOR_ID;COLOR_NAME",
        "EDITION:#=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "*=BOX",
      });

    allocateBoxDataSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

    allocateBoxDataSet
      .setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

    allocateBoxDataSet.setExpandedKeyName("SPEC_NUM");

    allocateBoxDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

    // Spec key of result table

    resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    resultTable.setHeaderFixedLineCount(SpecHelper
      .getSpecHeaderFixedLineCount());
    resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    resultTdDataSet
      .setKeyColumns(new String[] {
        "VENDER_NUM:#*=VENDER_ID;VENDER_NAME",
        "DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
        "DMD_DOC_NUM",
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;REQD_DATE",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
      });

    resultTdDataSet
      .setValueColumns(new String[] { "QTY=#S", });

    resultTdDataSet
      .setEnabledValueColumns(new String[] { "QTY", });

    resultTdDataSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

    resultTdDataSet
      .setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

    resultTdDataSet.setExpandedKeyName("SPEC_NUM");

    resultTdDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

    allocTdDataSet
      .setKeyColumns(new String[] {
        "VENDER_NUM:#*=VENDER_ID;VENDER_NAME",
        "DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
        "DMD_DOC_NUM",
        "SUP_DOC_TYPE",
        "SUP_DOC_NUM",
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;SPEC_ID;REQD_DATE;BXI_UNIT_CODE;BXI_UNIT_NAME",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "*=BOX;VDE_WAREH_NUM;VDE_WAREH_ID;VDE_WAREH_NAME;VDR_WAREH_NUM;VDR_WAREH_ID;VDR_WAREH_NAME",
      });

    allocTdDataSet
      .setValueColumns(new String[] { "QTY=" + (isQuantity ? "#" : "") + "S",
      });

    allocTdDataSet
      .setEnabledValueColumns(new String[] { "QTY", });

    allocTdDataSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

    allocTdDataSet.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

    allocTdDataSet.setExpandedKeyName("SPEC_NUM");

    allocTdDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

    // Selects the first purchase type in pucTypeCombo when any business types were loaded.
    if (!(businessTypeDataSet == null || businessTypeDataSet.rowCount() <= 0))
      pucTypeCombo.setSelectedIndex(0);

    demandFilterPanel.setVisible(false);

     // With DOC_BXI_UNIT_VISIBLE off, the box unit columns are hidden in every box view.
     if (!changed) {
     bxiView.getColumn("BXI_UNIT_CODE").setVisible(0);
     bxiView.getColumn("BXI_UNIT_NAME").setVisible(0);
     demandBxiSet.getColumn("BXI_UNIT_CODE").setVisible(0);
     demandBxiSet.getColumn("BXI_UNIT_NAME").setVisible(0);
     allocTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
     allocTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
     }

    boolean isSDB = false;

    // Apply the saved options, given as KEY=VALUE pairs separated by ';'.
    if (statusMessage != null
      && statusMessage.trim().length() > 0) {
      String[] messages = statusMessage.split(";");
      for (String item : messages) {
        // Items without '=' or with an empty value are skipped. Example: GEN_MODE=SDB;FIN_PU=
        // clicks the SDB radio and ignores FIN_PU.
        String[] aparr = item.split("=");
        if (aparr.length < 2 || aparr[1].trim().length() == 0)
          continue;
        if (aparr[0].equals("GEN_MODE")) {
          // doClick fires the radio's listeners like a user click, so the mode switch, document
          // type load and clearing all run here.
          if (aparr[1].equals("SDB")) {
            isSDB = true;
            if (!sdbModeRadio.isSelected())
              sdbModeRadio.doClick();
          } else if (aparr[1].equals("DOC")) {
            if (!docModeRadio.isSelected())
              docModeRadio.doClick();
          }
        } else if (aparr[0].equals("AUTO_CHK")) {
          autoCheckEnabled = BoolStr.getBoolean(aparr[1]);
          // A click is made when the saved value is true and the box is unchecked; outside SDB, a
          // false value also unchecks a checked box.
          if (autoCheckEnabled && !autoActionCheck.isSelected() ||
            !isSDB && !autoCheckEnabled && autoActionCheck.isSelected())
            autoActionCheck.doClick();
        } else if (aparr[0].equals("FIN_PU")) {
          // FIN_PU, EL_GND and DFLT_VDR click their box only when it disagrees with the saved
          // value, so each box ends up matching it.
          if (BoolStr.getBoolean(aparr[1]) && !docTypeOptionCheck.isSelected()
            || !BoolStr.getBoolean(aparr[1])
            && docTypeOptionCheck.isSelected())
            docTypeOptionCheck.doClick();
        } else if (aparr[0].equals("EL_GND")) {
          if (BoolStr.getBoolean(aparr[1]) && !elGenerateCheckBox.isSelected()
            || !BoolStr.getBoolean(aparr[1])
            && elGenerateCheckBox.isSelected())
            elGenerateCheckBox.doClick();
        } else if (aparr[0].equals("DFLT_VDR")) {
          if (BoolStr.getBoolean(aparr[1]) && !defaultVenderCheck.isSelected()
            || !BoolStr.getBoolean(aparr[1])
            && defaultVenderCheck.isSelected())
            defaultVenderCheck.doClick();
        } else if (aparr[0].equals("SPREADED")) {
          // SPREADED only turns the three spread-out boxes on; a false value leaves them as they
          // are.
          if (!spreadedCheckBox.isSelected() && BoolStr.getBoolean(aparr[1]))
            spreadedCheckBox.doClick();
          if (!allocateCheckBox.isSelected() &&
            BoolStr.getBoolean(aparr[1]))
            allocateCheckBox.doClick();
          if (!autoAllocateCheckBox.isSelected() &&
            BoolStr.getBoolean(aparr[1]))
            autoAllocateCheckBox.doClick();
        }
      }
    } else if (!isSDB) {
      if (!docModeRadio.isSelected())
        docModeRadio.setSelected(true);
    }
  }

  /**
   * Initializer passed to filterPanel; it leaves the data set unchanged.
   */
  private void initDataSet(DataSet set) {}
  private DemandAllocateAllButtonAction demandAllocateAllAction = new DemandAllocateAllButtonAction();
  private VenderNewButtonAction venderNewAction = new VenderNewButtonAction();
  private VenderDeleteButtonAction venderDeleteAction = new VenderDeleteButtonAction();
  private VenderClearButtonAction venderClearAction = new VenderClearButtonAction();

  /**
   * Builds the UI, loads the saved filter panel configurations, adds a VENDER_ID index to
   * venderDataSet and attaches edit listeners to the demand and vendor sets. It then registers the
   * internal frame listener that starts the initial load on first open.
   */
  public PurchaseContractGenerateFrame() {
    try {
      this.buildUi();
    } catch (Exception e) {
      // A build failure is only printed, and the code below still runs on whatever buildUi
      // created.
      e.printStackTrace();
    }
    this.filterPanel.topGap = 0;
    this.filterPanel.bottomGap = 1;
    this.filterPanel.leftGap = 1;
    this.filterPanel.rightGap = 1;
    this.filterPanel.addLayoutListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {}
    });
    // Filter configurations are keyed by the class name with '/' separators plus '#' and the panel
    // name, e.g. com/jalratro/.../PurchaseContractGenerateFrame#dataSetFilterPanel.
    this.filterPanel.loadConfig(this.demandSet,
        this.getClass().getName().replace('.', '/') + "#" + this.filterPanel.getName()); //$NON-NLS-1$
    this.demandFilterPanel.loadConfig(this.demandDetailSet,
        PurchaseContractGenerateFrame.class.getName().replace('.', '/') + "#" + this.demandFilterPanel.getName()); //$NON-NLS-1$
    // Changing the demand shield conditions refilters the demand table, but only while the shield
    // box is checked.
    this.demandFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow row) {
        if (PurchaseContractGenerateFrame.this.autoSplitCheckBox.isSelected()) {
          PurchaseContractGenerateFrame.this.demandTable.getDataSet().refilter();
        }
      }
    });
    this.allocationFilterPanel.loadConfig(this.allocationSet,
        PurchaseContractGenerateFrame.class.getName().replace('.', '/') + "#" + this.allocationFilterPanel.getName()); //$NON-NLS-1$
    this.allocationFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow row) {
        if (PurchaseContractGenerateFrame.this.allocationFilterCheckBox.isSelected()) {
          PurchaseContractGenerateFrame.this.resultTable.getDataSet().refilter();
        }
      }
    });
    // Index UIDX$ over VENDER_ID on venderDataSet; dropping it first replaces any index with that
    // descriptor.
    SortDescriptor descriptor = new SortDescriptor("UIDX$", new String[]{"VENDER_ID"}, new boolean[1], //$NON-NLS-1$ //$NON-NLS-2$
        Locale.getDefault().toString(), 3);
    this.venderDataSet.dropIndex(descriptor, null);
    this.venderDataSet.addIndex(descriptor, null);
    // Demand detail edit hooks. deleting removes the demand row's result rows, deleted rebuilds
    // the destinations, and added and inserted refresh the buttons unless rows are being moved in.
    this.demandDetailSet.addEditListener(new EditAdapter() {
      public void added(DataSet set) {
        if (PurchaseContractGenerateFrame.this.allocating) {
          return;
        }
        PurchaseContractGenerateFrame.this.updateControlStates();
      }

      public void deleted(DataSet set) {
        if (!set.isEditingNewRow() && !PurchaseContractGenerateFrame.this.clearing) {
          PurchaseContractGenerateFrame.this.refreshAllocation();
          PurchaseContractGenerateFrame.this.updateControlStates();
        }
      }

      public void deleting(DataSet set) throws Exception {
        if (PurchaseContractGenerateFrame.this.clearing) {
          return;
        }
        try {
          PurchaseContractGenerateFrame.this.removing = true;
          PurchaseContractGenerateFrame.this.refilterTable(true);
          // In auto-allocate the group key is read from demandTdDataSet. Result rows are scanned
          // from the end, so a delete does not shift rows not yet visited; with 5 rows the loop
          // visits indexes 4 down to 0.
          if (PurchaseContractGenerateFrame.this.autoAllocateCheckBox.isSelected()) {
            BigDecimal prodClsId = PurchaseContractGenerateFrame.this.demandTdDataSet.getBigDecimal("PROD_CLS_ID"); //$NON-NLS-1$
            BigDecimal colorId = PurchaseContractGenerateFrame.this.demandTdDataSet.getBigDecimal("COLOR_ID"); //$NON-NLS-1$
            String edition = PurchaseContractGenerateFrame.this.demandTdDataSet.getString("EDITION"); //$NON-NLS-1$
            String docType = PurchaseContractGenerateFrame.this.demandTdDataSet.getString("DMD_DOC_TYPE"); //$NON-NLS-1$
            String docNum = PurchaseContractGenerateFrame.this.demandTdDataSet.getString("DMD_DOC_NUM"); //$NON-NLS-1$
            // Remove every allocation row of the same demand document, product class, color and edition.
            for (int i = PurchaseContractGenerateFrame.this.allocationSet.rowCount() - 1; i >= 0; i--) {
              PurchaseContractGenerateFrame.this.allocationSet.goToRow(i);
              if (PurchaseContractGenerateFrame.this.allocationSet.getString("DMD_DOC_TYPE").equals(docType) //$NON-NLS-1$
                  && PurchaseContractGenerateFrame.this.allocationSet.getString("DMD_DOC_NUM").equals(docNum) //$NON-NLS-1$
                  && PurchaseContractGenerateFrame.this.allocationSet.getString("EDITION").equals(edition) //$NON-NLS-1$
                  && PurchaseContractGenerateFrame.this.allocationSet.getBigDecimal("PROD_CLS_ID") //$NON-NLS-1$
                      .compareTo(prodClsId) == 0
                  && PurchaseContractGenerateFrame.this.allocationSet.getBigDecimal("COLOR_ID") //$NON-NLS-1$
                      .compareTo(colorId) == 0
                  && PurchaseContractGenerateFrame.this.allocationSet.getString("EDITION").equals(edition)) { //$NON-NLS-1$
                PurchaseContractGenerateFrame.this.allocationSet.deleteRow();
              }
            }
            return;
          }
          // Otherwise every result row for this document and product is deleted, whatever its
          // vendor.
          DataRow key = new DataRow(PurchaseContractGenerateFrame.this.allocationSet,
              new String[]{"DMD_DOC_TYPE", "DMD_DOC_NUM", "PROD_ID"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          key.setString("DMD_DOC_TYPE", set.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("DMD_DOC_NUM", set.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setBigDecimal("PROD_ID", set.getBigDecimal("PROD_ID")); //$NON-NLS-1$ //$NON-NLS-2$
          while (PurchaseContractGenerateFrame.this.allocationSet.locate(key, 32)) {
            PurchaseContractGenerateFrame.this.allocationSet.deleteRow();
          }
        } finally {
          PurchaseContractGenerateFrame.this.refilterTable(false);
          PurchaseContractGenerateFrame.this.removing = false;
        }
      }

      public void inserted(DataSet set) {
        if (PurchaseContractGenerateFrame.this.allocating) {
          return;
        }
        PurchaseContractGenerateFrame.this.updateControlStates();
      }
    });
    // Box-demand hooks. deleting removes every allocTdDataSet row with the same document, class,
    // color, edition and eigen string, under dirty so filtered rows are reached.
    this.demandBxiSet.addEditListener(new EditAdapter() {
      public void added(DataSet set) {
        if (PurchaseContractGenerateFrame.this.allocating) {
          return;
        }
        PurchaseContractGenerateFrame.this.updateControlStates();
      }

      public void deleted(DataSet set) {
        if (!set.isEditingNewRow() && !PurchaseContractGenerateFrame.this.clearing) {
          PurchaseContractGenerateFrame.this.refreshAllocation();
          PurchaseContractGenerateFrame.this.updateControlStates();
        }
      }

      public void deleting(DataSet set) throws Exception {
        if (PurchaseContractGenerateFrame.this.clearing) {
          return;
        }
        try {
          PurchaseContractGenerateFrame.this.removing = true;
          PurchaseContractGenerateFrame.this.refilterTable(true);
          DataRow key = new DataRow(PurchaseContractGenerateFrame.this.allocTdDataSet,
              new String[]{"DMD_DOC_TYPE", "DMD_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
          key.setString("DMD_DOC_TYPE", set.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("DMD_DOC_NUM", set.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setBigDecimal("PROD_CLS_ID", set.getBigDecimal("PROD_CLS_ID")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setBigDecimal("COLOR_ID", set.getBigDecimal("COLOR_ID")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("EDITION", set.getString("EDITION")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("EGN_STR", set.getString("EGN_STR")); //$NON-NLS-1$ //$NON-NLS-2$
          while (PurchaseContractGenerateFrame.this.allocTdDataSet.locate(key, 32)) {
            PurchaseContractGenerateFrame.this.allocTdDataSet.deleteRow();
          }
        } finally {
          PurchaseContractGenerateFrame.this.refilterTable(false);
          PurchaseContractGenerateFrame.this.removing = false;
        }
      }

      public void inserted(DataSet set) {
        if (PurchaseContractGenerateFrame.this.allocating) {
          return;
        }
        PurchaseContractGenerateFrame.this.updateControlStates();
      }
    });
    // Vendor edits: warehouses are checked on add and update, and deleting a saved vendor removes
    // its destination and result rows through removeVender.
    this.venderDataSet.addEditListener(new EditAdapter() {
      public void added(DataSet set) {
        if (PurchaseContractGenerateFrame.this.loadingVenders) {
          return;
        }
      }

      public void adding(DataSet set, ReadWriteRow row) throws Exception {
        PurchaseContractGenerateFrame.this.checkWarehouseNums(set, row, null);
      }

      public void deleting(DataSet set) throws Exception {
        if (!PurchaseContractGenerateFrame.this.clearing && !set.isEditingNewRow() && !set.isNull("VENDER_ID")) { //$NON-NLS-1$
          try {
            PurchaseContractGenerateFrame.this.refilterTable(true);
            PurchaseContractGenerateFrame.this.removeVender(set.getBigDecimal("VENDER_ID")); //$NON-NLS-1$
          } finally {
            PurchaseContractGenerateFrame.this.refilterTable(false);
          }
        }
      }

      public void inserted(DataSet set) {
        if (PurchaseContractGenerateFrame.this.loadingVenders) {
          return;
        }
        PurchaseContractGenerateFrame.this.updateControlStates();
      }

      public void updating(DataSet set, ReadWriteRow row, ReadRow oldRow) throws Exception {
        PurchaseContractGenerateFrame.this.checkWarehouseNums(set, row, oldRow);
      }
    });
    this.addInternalFrameListener(new InternalFrameAdapter() {
      @Override
      public void internalFrameClosed(InternalFrameEvent event) {
        // Dispose the windows of toolbars that were floated out of their original container.
        for (JToolBar bar : PurchaseContractGenerateFrame.this.toolBarContainers.keySet()) {
          if (bar.getParent() != PurchaseContractGenerateFrame.this.toolBarContainers.get(bar)) {
            Container topLevelAncestor = bar.getTopLevelAncestor();
            if (topLevelAncestor instanceof Window) {
              ((Window) topLevelAncestor).dispose();
            }
          }
        }
      }

      @Override
      public void internalFrameClosing(InternalFrameEvent event) {
        // Closing events with no source are ignored.
        if (event.getSource() == null) {
          return;
        }
        // The running remote call is interrupted before the frame is disposed.
        PurchaseContractGenerateFrame.this.wireWorker.interrupt();
        PurchaseContractGenerateFrame.this.dispose();
      }

      @Override
      public void internalFrameOpened(InternalFrameEvent event) {
        if (!PurchaseContractGenerateFrame.this.active) {
          return;
        }
        PurchaseContractGenerateFrame.this.wireWorker.attachDesktop(PurchaseContractGenerateFrame.this.getTitle(), 3,
            PurchaseContractGenerateFrame.this.demandPanel,
            new Component[]{PurchaseContractGenerateFrame.this.mainSplitPane});
        // On first open the worker loads reference data and permissions. The hook applies them and
        // keeps the frame only when canGenerate is true and applying succeeded; otherwise it fires
        // the closing event. The corrector and resumer also clear the callbacks and close the
        // frame.
        PurchaseContractGenerateFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object result = PurchaseContractGenerateFrame.this.loadInitData();
            PurchaseContractGenerateFrame.this.checkPermissions();
            return result;
          }
        });
        PurchaseContractGenerateFrame.this.wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            PurchaseContractGenerateFrame.this.wireWorker.setHook(null);
            PurchaseContractGenerateFrame.this.wireWorker.setCorrector(null);
            PurchaseContractGenerateFrame.this.wireWorker.setResumer(null);
            // active is cleared so that later open events do not start another load.
            PurchaseContractGenerateFrame.this.active = false;
            boolean ok = true;
            try {
              PurchaseContractGenerateFrame.this.applyLoadedData(result);
              PurchaseContractGenerateFrame.this.filterPanel.initializer = new DataSetFilterPanel.Initializer() {
                public void initialize(DataSet set) {
                  PurchaseContractGenerateFrame.this.initDataSet(set);
                }
              };
              PurchaseContractGenerateFrame.this.filterPanel.initializeFilter();
            } catch (Throwable t) {
              ok = false;
              JOptionPane.showMessageDialog(PurchaseContractGenerateFrame.this,
                  ExceptionFormat.format(t), PurchaseContractGenerateFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
            }
            if (PurchaseContractGenerateFrame.this.canGenerate && ok) {
              PurchaseContractGenerateFrame.this.updateControlStates();
              return;
            }
            PurchaseContractGenerateFrame.this.fireInternalFrameEvent(25550);
          }
        });
        PurchaseContractGenerateFrame.this.wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable thw) {
            PurchaseContractGenerateFrame.this.wireWorker.setHook(null);
            PurchaseContractGenerateFrame.this.wireWorker.setCorrector(null);
            PurchaseContractGenerateFrame.this.wireWorker.setResumer(null);
            PurchaseContractGenerateFrame.this.fireInternalFrameEvent(25550);
          }
        });
        PurchaseContractGenerateFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            PurchaseContractGenerateFrame.this.wireWorker.setHook(null);
            PurchaseContractGenerateFrame.this.wireWorker.setCorrector(null);
            PurchaseContractGenerateFrame.this.wireWorker.setResumer(null);
            PurchaseContractGenerateFrame.this.fireInternalFrameEvent(25550);
          }
        });
        PurchaseContractGenerateFrame.this.wireWorker.start();
      }
    });
    // Toolbar parents are recorded after pack, once the component tree is complete.
    this.pack();
    // Remember each toolbar's original parent.
    ArrayList<Component> components = new ArrayList<>();
    ContainerHelper.listComponents(this.getContentPane(), components, JToolBar.class);
    for (Component component : components) {
      this.toolBarContainers.put((JToolBar) component, component.getParent());
    }
  }

  /**
   * Allocates each given demand row fully to the current vendor. A row with unallocated amount and
   * no result row yet for that vendor and key gets a result row carrying the whole UAL amount and
   * the vendor columns. The demand row then becomes fully assigned (ASG set to DMD, UAL to 0).
   * With the default-vendor box on, addVender first adds the row's own vendor.
   */
  private void allocateSelectedRows(Long[] internalRows) {
    if (this.bxiMode) {
      DataRow key = this.buildLocateRow(DataSetType.RST_BXI_ALLOC);
      DataRow demandDetailRow = new DataRow(this.demandBxiSet);
      DataRow allocationRow = new DataRow(this.allocTdDataSet);
      for (int i = 0; i < internalRows.length; i++) {
        this.demandBxiSet.goToInternalRow(internalRows[i]);
        if (!this.addVender(this.demandBxiSet)) {
          continue;
        }
        if (this.venderDataSet.isEmpty() || this.venderTable.getSelectedRow() < 0) {
          JOptionPane.showMessageDialog(this, PurchaseContractGenerateFrame.resourceBundle.getString("MSG_VENDER_MUST_BE_SET"), this.getTitle(), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
          // In box mode a missing vendor selection ends the whole allocation.
          return;
        }
        if (this.demandBxiSet.getBigDecimal("UAL_BOX").compareTo(BigDecimal.ZERO) != 0) { //$NON-NLS-1$ //$NON-NLS-2$
          key.setBigDecimal("VENDER_ID", this.venderDataSet.getBigDecimal("VENDER_ID")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("DMD_DOC_TYPE", this.demandBxiSet.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("DMD_DOC_NUM", this.demandBxiSet.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setBigDecimal("PROD_CLS_ID", this.demandBxiSet.getBigDecimal("PROD_CLS_ID")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("EGN_STR", this.demandBxiSet.getString("EGN_STR")); //$NON-NLS-1$ //$NON-NLS-2$
          if (!this.allocTdDataSet.locate(key, 32)) {
            this.demandBxiSet.getDataRow(demandDetailRow);
            demandDetailRow.copyTo(allocationRow);
            // Example: UAL_BOX 4 creates a result row with BOX 4 and sets the demand's ASG_QTY to
            // DMD_BOX and UAL_BOX to 0.
            allocationRow.setBigDecimal("BOX", demandDetailRow.getBigDecimal("UAL_BOX")); //$NON-NLS-1$ //$NON-NLS-2$
            this.allocTdDataSet.addRow(allocationRow);
            this.copyMatchingColumns(this.venderDataSet, this.allocTdDataSet);
            SpecHelper.fillInEigenString(this.allocTdDataSet.getString("EGN_STR"), this.allocTdDataSet, "QTY", true); //$NON-NLS-1$ //$NON-NLS-2$
            this.allocTdDataSet.post();
            this.demandBxiSet.setBigDecimal("ASG_QTY", this.demandBxiSet.getBigDecimal("DMD_BOX")); //$NON-NLS-1$ //$NON-NLS-2$
            this.demandBxiSet.setBigDecimal("UAL_BOX", BigDecimal.ZERO); //$NON-NLS-1$
            this.demandBxiSet.post();
          }
        }
      }
    } else {
      DataRow key = this.buildLocateRow(DataSetType.RST_DTL_ALLOC);
      DataRow demandDetailRow = new DataRow(this.demandDetailSet);
      DataRow allocationRow = new DataRow(this.allocationSet);
      for (int i = 0; i < internalRows.length; i++) {
        this.demandDetailSet.goToInternalRow(internalRows[i]);
        if (!this.addVender(this.demandDetailSet)) {
          continue;
        }
        if (this.venderDataSet.isEmpty() || this.venderTable.getSelectedRow() < 0) {
          JOptionPane.showMessageDialog(this, PurchaseContractGenerateFrame.resourceBundle.getString("MSG_VENDER_MUST_BE_SET"), this.getTitle(), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
          // In quantity mode a missing vendor selection skips only this demand row.
          continue;
        }
        if (this.demandDetailSet.getBigDecimal("UAL_QTY").compareTo(BigDecimal.ZERO) != 0) { //$NON-NLS-1$ //$NON-NLS-2$
          key.setBigDecimal("VENDER_ID", this.venderDataSet.getBigDecimal("VENDER_ID")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("DMD_DOC_TYPE", this.demandDetailSet.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("DMD_DOC_NUM", this.demandDetailSet.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setBigDecimal("PROD_ID", this.demandDetailSet.getBigDecimal("PROD_ID")); //$NON-NLS-1$ //$NON-NLS-2$
          if (!this.allocationSet.locate(key, 32)) {
            this.allocationSet.last();
            this.demandDetailSet.getDataRow(demandDetailRow);
            demandDetailRow.copyTo(allocationRow);
            allocationRow.setBigDecimal("QTY", demandDetailRow.getBigDecimal("UAL_QTY")); //$NON-NLS-1$ //$NON-NLS-2$
            this.allocationSet.addRow(allocationRow);
            this.copyMatchingColumns(this.venderDataSet, this.allocationSet);
            this.allocationSet.post();
            this.demandDetailSet.setBigDecimal("ASG_QTY", this.demandDetailSet.getBigDecimal("DMD_QTY")); //$NON-NLS-1$ //$NON-NLS-2$
            this.demandDetailSet.setBigDecimal("UAL_QTY", BigDecimal.ZERO); //$NON-NLS-1$
            this.demandDetailSet.post();
          }
        }
      }
    }
  }

  /**
   * Allocates every demand row that still has unallocated amount to the current vendor row.
   * copyMatchingColumns makes the result QTY or BOX take the demand's UAL value, and the demand
   * row is then marked fully assigned.
   */
  private void allocateAllRows() {
    BigDecimal venderId;
    if (this.bxiMode) {
      DataRow key = this.buildLocateRow(DataSetType.RST_BXI_ALLOC);
      venderId = this.venderDataSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$
      key.setBigDecimal("VENDER_ID", venderId); //$NON-NLS-1$
      for (int i = 0; i < this.demandBxiSet.rowCount(); i++) {
        this.demandBxiSet.goToRow(i);
        if (this.demandBxiSet.getBigDecimal("UAL_BOX").compareTo(BigDecimal.ZERO) != 0) { //$NON-NLS-1$
          key.setString("DMD_DOC_TYPE", this.demandBxiSet.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("DMD_DOC_NUM", this.demandBxiSet.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setBigDecimal("PROD_CLS_ID", this.demandBxiSet.getBigDecimal("PROD_CLS_ID")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("EGN_STR", this.demandBxiSet.getString("EGN_STR")); //$NON-NLS-1$ //$NON-NLS-2$
          if (!this.allocTdDataSet.locate(key, 32)) {
            this.allocTdDataSet.last();
            this.allocTdDataSet.insertRow(false);
            this.copyMatchingColumns(this.demandBxiSet, this.allocTdDataSet);
            this.copyMatchingColumns(this.venderDataSet, this.allocTdDataSet);
            SpecHelper.fillInEigenString(this.allocTdDataSet.getString("EGN_STR"), this.allocTdDataSet, "QTY", true); //$NON-NLS-1$ //$NON-NLS-2$
            this.allocTdDataSet.post();
            this.demandBxiSet.setBigDecimal("ASG_QTY", this.demandBxiSet.getBigDecimal("DMD_BOX")); //$NON-NLS-1$ //$NON-NLS-2$
            this.demandBxiSet.setBigDecimal("UAL_BOX", BigDecimal.ZERO); //$NON-NLS-1$
            this.demandBxiSet.post();
          }
        }
      }
    } else {
      DataRow key = this.buildLocateRow(DataSetType.RST_DTL_ALLOC);
      venderId = this.venderDataSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$
      key.setBigDecimal("VENDER_ID", venderId); //$NON-NLS-1$
      for (int i = 0; i < this.demandDetailSet.rowCount(); i++) {
        this.demandDetailSet.goToRow(i);
        if (this.demandDetailSet.getBigDecimal("UAL_QTY").compareTo(BigDecimal.ZERO) != 0) { //$NON-NLS-1$
          key.setString("DMD_DOC_TYPE", this.demandDetailSet.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setString("DMD_DOC_NUM", this.demandDetailSet.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
          key.setBigDecimal("PROD_ID", this.demandDetailSet.getBigDecimal("PROD_ID")); //$NON-NLS-1$ //$NON-NLS-2$
          if (!this.allocationSet.locate(key, 32)) {
            this.allocationSet.last();
            this.allocationSet.insertRow(false);
            this.copyMatchingColumns(this.demandDetailSet, this.allocationSet);
            this.copyMatchingColumns(this.venderDataSet, this.allocationSet);
            this.allocationSet.post();
            this.demandDetailSet.setBigDecimal("ASG_QTY", this.demandDetailSet.getBigDecimal("DMD_QTY")); //$NON-NLS-1$ //$NON-NLS-2$
            this.demandDetailSet.setBigDecimal("UAL_QTY", BigDecimal.ZERO); //$NON-NLS-1$
            this.demandDetailSet.post();
          }
        }
      }
    }
  }
  private DestinationDeleteButtonAction destinationDeleteAction = new DestinationDeleteButtonAction();
  private DestinationClearButtonAction destinationClearAction = new DestinationClearButtonAction();
  private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction();
  private ResultClearButtonAction resultClearAction = new ResultClearButtonAction();

  /**
   * Empties the demand, destination and result sets of the current mode with clearing set, so no
   * quantities are returned and no refresh runs for each row.
   */
  private class DemandClearButtonAction extends AbstractAction {
    public DemandClearButtonAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
        putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) { return; }
      DataSet set = bxiMode ? demandBxiSet : demandDetailSet;
      if (!set.isOpen() || set.isEmpty() && !set.isEditingNewRow()) {
        return;
      }
      try {
        clearing = true;
        if (!bxiMode) {
          demandDetailSet.deleteAllRows();
          destinationDataSet.deleteAllRows();
          allocationSet.deleteAllRows();
        } else {
          demandBxiSet.deleteAllRows();
          allocateBoxDataSet.deleteAllRows();
          allocTdDataSet.deleteAllRows();
        }
      } finally {
        clearing = false;
        updateControlStates();
      }
    }
  }

  /**
   * Allocates the selected demand rows to the selected vendor. In auto-allocate mode the selected
   * view rows are expanded to every demandDetailSet row of the same group; otherwise view rows
   * become internal row ids. Events on the box views are off during the work, and
   * refreshAllocation rebuilds the destinations afterwards.
   */
  private class DemandAllocateButtonAction extends AbstractAction {
    public DemandAllocateButtonAction() {
      super(DataModel.getDefault().getCaption("ALLOCATE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/allocate.png")));
        putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALLOCATE"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      int[] selectedRows = demandTable.getSelectedRows();
      try {
        allocating3 = true;
        Long[] rows;
        if (autoAllocateCheckBox.isSelected()) {
          // Collect every detail row of the same document, product class, color and edition.
          DataRow groupBy = new DataRow(demandDetailSet, new String[] { "DMD_DOC_TYPE",
              "DMD_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION" });
          ArrayList<Long> allRows = new ArrayList<Long>();
          for (int i = 0; i < selectedRows.length; i++) {
            // Selected indexes refer to demandTdDataSet, the view shown in this mode.
            demandTdDataSet.goToRow(selectedRows[i]);
            groupBy.setString("DMD_DOC_TYPE", demandTdDataSet.getString("DMD_DOC_TYPE"));
            groupBy.setString("DMD_DOC_NUM", demandTdDataSet.getString("DMD_DOC_NUM"));
            groupBy.setBigDecimal("PROD_CLS_ID", demandTdDataSet
                .getBigDecimal("PROD_CLS_ID"));
            groupBy.setBigDecimal("COLOR_ID", demandTdDataSet.getBigDecimal("COLOR_ID"));
            groupBy.setString("EDITION", demandTdDataSet.getString("EDITION"));
            if (demandDetailSet.locate(groupBy, 32)) {
              allRows.add(Long.valueOf(demandDetailSet.getInternalRow()));
              // Calling locate again with the other option collects the remaining rows of the
              // group.
              while (demandDetailSet.locate(groupBy, 2)) {
                allRows.add(Long.valueOf(demandDetailSet.getInternalRow()));
              }
            }
          }
          rows = allRows.toArray(new Long[0]);
        } else {
          rows = new Long[selectedRows.length];
          DataSet dataSet = demandTable.getDataSet();
          for (int i = 0; i < rows.length; i++) {
            dataSet.goToRow(selectedRows[i]);
            rows[i] = Long.valueOf(dataSet.getInternalRow());
          }
        }
        allocateBoxDataSet.enableDataSetEvents(false);
        allocTdDataSet.enableDataSetEvents(false);
        allocateSelectedRows(rows);
      } finally {
        allocating3 = false;
        allocateBoxDataSet.enableDataSetEvents(true);
        allocTdDataSet.enableDataSetEvents(true);
        refreshAllocation();
        updateControlStates();
      }
    }
  }

  /**
   * Allocates all demand rows. With the default vendor box on, each row goes to its own vendor
   * through allocateSelectedRows; otherwise all rows go to the selected vendor through
   * allocateAllRows, which requires a vendor row.
   */
  private class DemandAllocateAllButtonAction extends AbstractAction {
    public DemandAllocateAllButtonAction() {
      super(DataModel.getDefault().getCaption("ALLOCATE_ALL"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/selectAll.png")));
        putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALLOCATE_ALL"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      // Posting first makes a vendor row that is still being typed count as existing.
      venderDataSet.post();
      if (!defaultVenderCheck.isSelected()
          && (venderDataSet.isEmpty() || venderTable.getSelectedRow() < 0)) {
        JOptionPane
            .showMessageDialog(PurchaseContractGenerateFrame.this, resourceBundle
                .getString("MSG_VENDER_MUST_BE_SET"), getTitle(),
                JOptionPane.ERROR_MESSAGE);
        return;
      }
      try {
        allocating3 = true;
        allocateBoxDataSet.enableDataSetEvents(false);
        allocTdDataSet.enableDataSetEvents(false);
        if (defaultVenderCheck.isSelected()) {
          Long[] rows = null;
          if (bxiMode) {
            rows = new Long[demandBxiSet.rowCount()];
            for (int i = 0; i < demandBxiSet.rowCount(); i++) {
              demandBxiSet.goToRow(i);
              rows[i] = Long.valueOf(demandBxiSet.getInternalRow());
            }
          } else {
            rows = new Long[demandDetailSet.rowCount()];
            for (int i = 0; i < demandDetailSet.rowCount(); i++) {
              demandDetailSet.goToRow(i);
              rows[i] = Long.valueOf(demandDetailSet.getInternalRow());
            }
          }
          allocateSelectedRows(rows);
        } else {
          allocateAllRows();
        }
      } finally {
        allocating3 = false;
        allocateBoxDataSet.enableDataSetEvents(true);
        allocTdDataSet.enableDataSetEvents(true);
        refreshAllocation();
        updateControlStates();
      }
    }
  }

  private static int[] dataSetTypeMap;

  /**
   * Removes all vendors together with their destination and result rows, and makes every demand
   * row unallocated again.
   */
  private class VenderClearButtonAction extends AbstractAction
  {
    public VenderClearButtonAction()
    {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime())
      {
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
        putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
      }
    }

    public void actionPerformed(ActionEvent e)
    {
      if (!PurchaseContractGenerateFrame.this.wireWorker.isIdle())
      {
        return;
      }

      if (PurchaseContractGenerateFrame.this.venderDataSet.isOpen() && (!PurchaseContractGenerateFrame.this.venderDataSet.isEmpty() || PurchaseContractGenerateFrame.this.venderDataSet.isEditingNewRow()))
      {
        try
        {
          PurchaseContractGenerateFrame.this.clearing = true;
          PurchaseContractGenerateFrame.this.allocationSet.deleteAllRows();
          PurchaseContractGenerateFrame.this.allocTdDataSet.deleteAllRows();
          PurchaseContractGenerateFrame.this.destinationDataSet.deleteAllRows();
          PurchaseContractGenerateFrame.this.allocateBoxDataSet.deleteAllRows();
          PurchaseContractGenerateFrame.this.venderDataSet.deleteAllRows();

          // 恢复分配条目
          StorageDataSet demand = PurchaseContractGenerateFrame.this.bxiMode ? PurchaseContractGenerateFrame.this.demandBxiSet : PurchaseContractGenerateFrame.this.demandDetailSet;
          String dmdField = PurchaseContractGenerateFrame.this.bxiMode ? "DMD_BOX" : "DMD_QTY";
          String ualField = PurchaseContractGenerateFrame.this.bxiMode ? "UAL_BOX" : "UAL_QTY";

          // Example: a demand row with DMD_QTY 10, ASG_QTY 7 and UAL_QTY 3 becomes ASG_QTY 0 and
          // UAL_QTY 10.
          for (int i = 0; i < demand.getRowCount(); i++)
          {
            demand.goToRow(i);
            demand.setBigDecimal(ualField, demand.getBigDecimal(dmdField));
            demand.setBigDecimal("ASG_QTY", BigDecimal.ZERO);
            demand.post();
          }
        }
        finally
        {
          PurchaseContractGenerateFrame.this.clearing = false;
          // refreshAllocation runs after clearing is reset; with no vendors left, the destination
          // stays empty.
          PurchaseContractGenerateFrame.this.refreshAllocation();
        }
      }

      return;
    }
  }

  /**
   * Validates a typed receiving warehouse number. An empty value clears the ID and name. Otherwise
   * the unit is looked up with the receiving unit types, unless the dialog already returned that
   * number; the number is normalized to the found unit's, and ID and name are filled in.
   */
  private class VenderDataSetVdeWarehNumColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataset, Column column, Variant newValue) throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);

        dataset.setAssignedNull("VDE_WAREH_ID"); //$NON-NLS-1$
        dataset.setAssignedNull("VDE_WAREH_NAME"); //$NON-NLS-1$
      } else {
        if (PurchaseContractGenerateFrame.this.resultRecord == null || !PurchaseContractGenerateFrame.this.resultRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) //$NON-NLS-1$
        {
          VariantHolder recordSetHolder = new VariantHolder();
          recordSetHolder.value = new TransientRecordSet();
          VariantHolder errorTextHolder = new VariantHolder();

          try {
            if (!SysUnitHelper.get(PurchaseContractGenerateFrame.this.ownerId, newValue.toString(), PurchaseContractGenerateFrame.this.rcvUnitCode, true, PurchaseContractGenerateFrame.this, recordSetHolder, errorTextHolder)) {
              throw new Exception((String) errorTextHolder.value);
            }

            PurchaseContractGenerateFrame.this.resultRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

            newValue.setString(PurchaseContractGenerateFrame.this.resultRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
          } catch (Exception e) {
            // Lookup failures are rethrown as DataAwareException tied to the column.
            throw new DataAwareException(1004, e.getMessage(), column);
          }
        }

        dataset.setBigDecimal("VDE_WAREH_ID", PurchaseContractGenerateFrame.this.resultRecord.getField("UNIT_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
        dataset.setString("VDE_WAREH_NAME", PurchaseContractGenerateFrame.this.resultRecord.getField("UNIT_NAME").getString()); //$NON-NLS-1$ //$NON-NLS-2$

        // The cached record is cleared so the next edit looks the unit up again.
        PurchaseContractGenerateFrame.this.resultRecord = null;
      }
    }
  }

  /**
   * Opens the owner unit dialog for receiving warehouses. The chosen record is cached in
   * resultRecord and its number returned as the new value, or null when nothing is chosen.
   */
  private class VenderDataSetVdeWarehNumColumnCustomEditListener implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataset, Column column) {
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(PurchaseContractGenerateFrame.this, PurchaseContractGenerateFrame.this.ownerId, PurchaseContractGenerateFrame.this.rcvUnitCode, "WAREH_OF_RCV_MODE", "PURC;CDPU", null, false, true, null); //$NON-NLS-1$

      if (recordSet != null) {
        PurchaseContractGenerateFrame.this.resultRecord = recordSet.getRecord(0);

        Variant result = new Variant(Variant.STRING);

        result.setString(PurchaseContractGenerateFrame.this.resultRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$

        return result;
      } else {
        return null;
      }
    }
  }

  /**
   * Resolves a vendor number. It clears the supply warehouse first, looks up the vendor unit (type
   * VD) and fills VENDER_ID and name. It then proposes warehouses: supply from the vendee record's
   * CPD_SL_WAREH, else the vendor's DFLT_SL_WAREH; receiving from the vendor's CPD_PU_WAREH, else
   * the company's DFLT_PU_WAREH.
   */
  private class VenderDataSetVdrNumColumnChangeListener extends ColumnChangeAdapter
  {
    public void validate(DataSet dataset, Column column, Variant newValue)
    {
      dataset.setAssignedNull("VDR_WAREH_ID"); //$NON-NLS-1$
      dataset.setAssignedNull("VDR_WAREH_NUM"); //$NON-NLS-1$
      dataset.setAssignedNull("VDR_WAREH_NAME"); //$NON-NLS-1$

      if (newValue.getString().length() == 0)
      {
        newValue.setNull(1);

        dataset.setAssignedNull("VENDER_ID"); //$NON-NLS-1$
        dataset.setAssignedNull("VENDER_NAME"); //$NON-NLS-1$
      }
      else
      {
        try
        {
          if (PurchaseContractGenerateFrame.this.contextRecord == null || !PurchaseContractGenerateFrame.this.contextRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) //$NON-NLS-1$
          {
            VariantHolder holder = new VariantHolder();
            holder.value = new TransientRecordSet();
            VariantHolder errorTextHolder = new VariantHolder();

            try
            {
              if (!SysUnitHelper.get(PurchaseContractGenerateFrame.this.ownerId, newValue.toString(), "VD", true, PurchaseContractGenerateFrame.this, holder, errorTextHolder))
              {
                throw new Exception((String) errorTextHolder.value);
              }

              PurchaseContractGenerateFrame.this.contextRecord = ((RecordSet) holder.value).getRecord(0);

              newValue.setString(PurchaseContractGenerateFrame.this.contextRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
            }
            catch (Exception e)
            {
              throw new DataAwareException(1004, e.getMessage(), column);
            }
          }

          dataset.setBigDecimal("VENDER_ID", PurchaseContractGenerateFrame.this.contextRecord.getField("UNIT_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
          dataset.setString("VENDER_NAME", PurchaseContractGenerateFrame.this.contextRecord.getField("UNIT_NAME").getString()); //$NON-NLS-1$ //$NON-NLS-2$

          {
            // 检索当前供应商信息
            Vender vender = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Vender.class);
            VariantHolder recordSetHolder = new VariantHolder();
            recordSetHolder.value = new TransientRecordSet();
            VariantHolder errorTextHolder = new VariantHolder();

            if (!vender.get(new Object[] { newValue.getString(), PurchaseContractGenerateFrame.this.ownerId }, recordSetHolder, errorTextHolder)) {
              throw new Exception((String) errorTextHolder.value);
            } else {
              Record venderRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
              // 检索缺省收/发货仓库
              Vendee vendee = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Vendee.class);
              recordSetHolder.value = new TransientRecordSet();
              Object args[] = { PurchaseContractGenerateFrame.this.ownerId, PurchaseContractGenerateFrame.this.contextRecord.getField("UNIT_ID").getNumber() }; //$NON-NLS-1$
              Record vendeeRecord = null;
              boolean getResult = vendee.get(args, recordSetHolder, errorTextHolder);
              if (getResult) {
                vendeeRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
                if (!vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
                  // Setting a warehouse number runs that column's own validate listener, which
                  // resolves its ID and name.
                  dataset.setString("VDR_WAREH_NUM", vendeeRecord.getField("CPD_SL_WAREH_NUM").getString());
                }
              }
              if (vendeeRecord == null || vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
                if (!venderRecord.getField("DFLT_SL_WAREH_ID").isNull()) {
                  dataset.setString("VDR_WAREH_NUM", venderRecord.getField("DFLT_SL_WAREH_NUM").getString());
                }
              }
							
              if (!venderRecord.getField("CPD_PU_WAREH_ID").isNull()) {
                dataset.setString("VDE_WAREH_NUM", venderRecord.getField("CPD_PU_WAREH_NUM").getString());
              } else {
                if (PurchaseContractGenerateFrame.this.defaultWarehRecord != null) {
                  if (!PurchaseContractGenerateFrame.this.defaultWarehRecord.getField("DFLT_PU_WAREH_ID").isNull()) {
                    dataset.setString("VDE_WAREH_NUM", PurchaseContractGenerateFrame.this.defaultWarehRecord.getField("DFLT_PU_WAREH_NUM").getString());
                  }
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          throw new DataAwareException(1004, e.getMessage(), column, null);
        }
        finally
        {
          // contextRecord is cleared in finally whether or not the lookup succeeded.
          PurchaseContractGenerateFrame.this.contextRecord = null;
        }
      }
    }
  }

  /**
   * Opens the owner unit dialog for vendors (type VD). The chosen record is cached in
   * contextRecord and its number returned, or null when nothing is chosen.
   */
  private class VenderDataSetVdrNumCustomEditListener implements ColumnCustomEditListener
  {
    public Variant customEdit(DataSet dataset, Column column)
    {
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(PurchaseContractGenerateFrame.this, PurchaseContractGenerateFrame.this.ownerId, "VD", null, false, true, null);

      if (recordSet != null)
      {
        PurchaseContractGenerateFrame.this.contextRecord = recordSet.getRecord(0);

        Variant result = new Variant(Variant.STRING);

        result.setString(recordSet.getRecord(0).getField("UNIT_NUM").getString()); //$NON-NLS-1$

        return result;
      }
      else
      {
        return null;
      }
    }
  }

  /**
   * Supply warehouses are looked up with the vendor's own ID as owner, so a vendor must be set
   * first.
   */
  private class VenderDataSetVdrWarehNumColumnChangeListener extends ColumnChangeAdapter
  {
    public void validate(DataSet dataset, Column column, Variant newValue)
    {
      if (newValue.getString().length() == 0)
      {
        newValue.setNull(1);

        dataset.setAssignedNull("VDR_WAREH_ID"); //$NON-NLS-1$
        dataset.setAssignedNull("VDR_WAREH_NAME"); //$NON-NLS-1$
      }
      else
      {
        BigDecimal venderID = PurchaseContractGenerateFrame.this.venderDataSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$

        // A missing or zero vendor ID only shows a message, and the typed value is kept.
        if (venderID == null || venderID.intValue() == 0)
        {
          JOptionPane.showMessageDialog(PurchaseContractGenerateFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), PurchaseContractGenerateFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$

          return;
        }

        if (PurchaseContractGenerateFrame.this.vdrWarehRecord == null || !PurchaseContractGenerateFrame.this.vdrWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) //$NON-NLS-1$
        {
          VariantHolder result = new VariantHolder();
          result.value = new TransientRecordSet();
          VariantHolder errorTextHolder = new VariantHolder();

          try
          {
            if (!SysUnitHelper.get(venderID, newValue.toString(), PurchaseContractGenerateFrame.this.currencyCode, true, PurchaseContractGenerateFrame.this, result, errorTextHolder))
            {
              throw new Exception((String) errorTextHolder.value);
            }

            PurchaseContractGenerateFrame.this.vdrWarehRecord = ((RecordSet) result.value).getRecord(0);

            newValue.setString(PurchaseContractGenerateFrame.this.vdrWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
          }
          catch (Exception e)
          {
            throw new DataAwareException(1004, e.getMessage(), column);
          }
        }

        dataset.setBigDecimal("VDR_WAREH_ID", PurchaseContractGenerateFrame.this.vdrWarehRecord.getField("UNIT_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
        dataset.setString("VDR_WAREH_NAME", PurchaseContractGenerateFrame.this.vdrWarehRecord.getField("UNIT_NAME").getString()); //$NON-NLS-1$ //$NON-NLS-2$

        PurchaseContractGenerateFrame.this.vdrWarehRecord = null;
      }
    }
  }

  /**
   * Opens the supply warehouse dialog under the current vendor, caching the chosen record in
   * vdrWarehRecord. It returns null without a vendor or when nothing is chosen.
   */
  private class VenderDataSetVdrWarehNumColumnCustomEditListener implements ColumnCustomEditListener
  {
    public Variant customEdit(DataSet dataset, Column column)
    {
      BigDecimal venderID = PurchaseContractGenerateFrame.this.venderDataSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$

      if (venderID == null || venderID.intValue() == 0)
      {
        JOptionPane.showMessageDialog(PurchaseContractGenerateFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), PurchaseContractGenerateFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$

        return null;
      }

      RecordSet recordSet = SysOwnerUnitSelectDialog.select(PurchaseContractGenerateFrame.this, venderID, PurchaseContractGenerateFrame.this.currencyCode, "WAREH_OF_DELIV_MODE", "SELL;CMSL", null, false, true, null); //$NON-NLS-1$

      if (recordSet != null)
      {
        PurchaseContractGenerateFrame.this.vdrWarehRecord = recordSet.getRecord(0);

        Variant result = new Variant(Variant.STRING);

        result.setString(PurchaseContractGenerateFrame.this.vdrWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$

        return result;
      }
      else
      {
        return null;
      }
    }
  }
}
