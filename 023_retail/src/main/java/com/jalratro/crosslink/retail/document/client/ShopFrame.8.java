package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.util.HashMap;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ShopFrame extends MasterDetailFrame {

  private JLabel captionLabel;

  private JLabel infoLabel;

  private StorageDataSet rentValDataSet;

  private StorageDataSet spFmlDataSet;

  private JdbTable rentValTable;

  private JdbTable spFmlTable;

  private JdbComboBox shopTypeComboBox;

  private StorageDataSet payModeDataSet;

  private JdbTable payModeTable;

  private StorageDataSet attrSet;

  private PropertyListPanel attrListPanel;

  private boolean addressManualDisabled = false;

  private boolean addressModifiable;

  private RecordSet attrRecordSet = new RecordSet();

  private class PayModeDeleteAction extends AbstractAction {

    PayModeDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      // The icon resource is only loaded at run time, not inside a visual designer.
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      
      // An empty set still passes when a new row is being edited, so that unposted row can be
      // deleted.
      if(!payModeDataSet.isOpen()||(payModeDataSet.isEmpty()&&!payModeDataSet.isEditingNewRow()))	
      return;
      
      // Internal row ids are collected first because each deleteRow shifts the visible positions;
      // deleting by the selected indices directly would hit the wrong rows after the first delete.
      if(payModeTable.getSelectedRowCount()>1){
      	int[] rows = payModeTable.getSelectedRows();
      	long[] n=new long[rows.length];
      	for (int i=0; i<rows.length; i++){
      		payModeDataSet.goToRow(rows[i]);
      		n[i]=payModeDataSet.getInternalRow();
      	}
      	for (long x : n){
      		payModeDataSet.goToInternalRow(x);
      		payModeDataSet.deleteRow();
      	}
      } else
      payModeDataSet.deleteRow();
      	
    }
  }

  private class PayModeNewAction extends AbstractAction {

    PayModeNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!payModeDataSet.isOpen())
        return;

      try {
        // A failed insert goes to the registered DataSet exception listeners for display; with
        // none registered it is rethrown to the caller.
        payModeDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(payModeDataSet, payModeTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class RentValClearAction extends AbstractAction {

    RentValClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Clearing needs an open set that has rows or a new row being edited; otherwise there is
      // nothing to remove.
      if (!rentValDataSet.isOpen()||(rentValDataSet.isEmpty()&&!rentValDataSet.isEditingNewRow()))
        return;

      rentValDataSet.deleteAllRows();
    }
  }

  private class RentValDeleteAction extends AbstractAction {

    RentValDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!rentValDataSet.isOpen()||(rentValDataSet.isEmpty()&&!rentValDataSet.isEditingNewRow()))	
      return;
      
      // Same two-pass delete as the pay-mode table: remember internal row ids, then delete by id,
      // since visible row numbers move as rows are removed.
      if(rentValTable.getSelectedRowCount()>1){
      	int[] rows = rentValTable.getSelectedRows();
      	long[] n=new long[rows.length];
      	for (int i=0; i<rows.length; i++){
      		rentValDataSet.goToRow(rows[i]);
      		n[i]=rentValDataSet.getInternalRow();
      	}
      	for (long x : n){
      		rentValDataSet.goToInternalRow(x);
      		rentValDataSet.deleteRow();
      	}
      	
      } else
      rentValDataSet.deleteRow();
      
    }
  }

  private class RentValNewAction extends AbstractAction {

    RentValNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINE"));
    }

    /**
     * Inserting is ignored while the set is closed.
     */
    public void actionPerformed(ActionEvent e) {
      if (!rentValDataSet.isOpen())
        return;

      try {
        rentValDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(rentValDataSet, spFmlTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class ShopAttrDataSetLoadListener implements LoadListener {

    public void dataLoaded(LoadEvent e) {
      // Marks the attribute set as loading so other listeners can tell these changes come from a
      // load; the finally block clears the mark even if filling the panel fails.
      detailLoadings.put(attrSet, true);

      try {
        // With rows present the panel gets a fresh copy in attrRecordSet; an empty set loads null
        // so the panel shows no attributes.
        if (attrSet.getRowCount() > 0) {
          // Cleared first so attributes from the previously loaded shop don't remain in the reused
          // record set.
          attrRecordSet.clear();
          DataSetHelper.saveToRecordSet(attrSet, attrRecordSet, true, null);
          attrListPanel.load(attrRecordSet);
        } else {
          attrListPanel.load(null);
        }
      } catch (Exception ex) {
        // Failures while filling the attribute panel are ignored.
      } finally {
        detailLoadings.put(attrSet, false);
      }
    }
  }

  private class SpFmlClearAction extends AbstractAction {

    SpFmlClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!spFmlDataSet.isOpen()||(spFmlDataSet.isEmpty()&&!spFmlDataSet.isEditingNewRow()))
        return;

      spFmlDataSet.deleteAllRows();
    }
  }

  private class SpFmlDataSetEditListener extends EditAdapter {
    @Override
    public void inserted(DataSet dataSet) {
      // Every newly inserted row starts with PAY_MODE_ID set to Global.GLOBAL_ID.
      dataSet.setBigDecimal("PAY_MODE_ID",Global.GLOBAL_ID);
    }
	}

  private class SpFmlDeleteAction extends AbstractAction {

    SpFmlDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!spFmlDataSet.isOpen()||(spFmlDataSet.isEmpty()&&!spFmlDataSet.isEditingNewRow()))	
      return;
      
      // Selected rows are mapped to internal ids before any delete, because removing a row
      // renumbers the ones after it.
      if(spFmlTable.getSelectedRowCount()>1){
      	int[] rows = spFmlTable.getSelectedRows();
      	long[] n=new long[rows.length];
      	for (int i=0; i<rows.length; i++){
      		spFmlDataSet.goToRow(rows[i]);
      		n[i]=spFmlDataSet.getInternalRow();
      	}
      	for (long x : n){
      		spFmlDataSet.goToInternalRow(x);
      		spFmlDataSet.deleteRow();
      	}
      } else
      spFmlDataSet.deleteRow();
      
    }
  }

  private class SpFmlNewAction extends AbstractAction {
    SpFmlNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!spFmlDataSet.isOpen())
        return;

      try {
        spFmlDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(spFmlDataSet, spFmlTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class UnitAddressAction extends AbstractAction {

    UnitAddressAction() {
      super(DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/link.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getPopUp("SYS_UNIT.ADDRESS"));
    }

    public void actionPerformed(ActionEvent e) {
      // The dialog is editable only when the frame allows changes and the address is modifiable; a
      // null result means nothing is to be applied.
      HashMap addressMap = SysUnitAddressDialog.edit(ShopFrame.this,
          masterDataSet.getBigDecimal("SHOP_ID"), canModify
              && addressModifiable, !addressManualDisabled);

      if (addressMap == null)
        return;

      // Flag the master as loading and mute its events so values written from the dialog don't set
      // off the edit listeners that react to user edits; the finally block restores both even if
      // writing a value fails.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);

      try {
        Variant of = new Variant();
        Variant nf = new Variant();
        boolean changed = false;

        // Keys with no matching master column are skipped, so the dialog may return extra fields.
        for (String key : (Set<String>) addressMap.keySet()) {
          if (masterDataSet.hasColumn(key) == null)
            continue;

          // The dialog value is converted to the column's data type before comparing, so equal
          // values of different Java types don't count as a change.
          of.setAsObject(addressMap.get(key), masterDataSet.getColumn(key)
              .getDataType());
          masterDataSet.getVariant(key, nf);

          if (!of.equals(nf)) {
            masterDataSet.loadValue(key, of);

            changed = true;
          }
        }

        // Post and merge only when a value actually differs, so the address values are taken into
        // the master as loaded data and the record isn't left marked as modified.
        if (changed) {
          masterDataSet.post();
          masterDataSet.mergeChanges(true);
        }
      } finally {
        masterLoading = false;
        masterDataSet.enableDataSetEvents(true);
      }
    }
  }
}
