package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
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
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.logistics.receiving.intf.ReceivePlan;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class ReceivingAllocateFrame extends FunctionFrame {
  private java.lang.String lastKey;

  private JSplitPane splitPane;
  private JComboBox comboBox2;
  private JCheckBox pucCheckBox;
  private JCheckBox puoCheckBox;
  private JCheckBox srcCheckBox;
  private JButton allocateButton;
  private JButton cancelButton;
  private JCheckBox filterCheckBox;
  private JButton perspectiveButton;
  private JPopupMenu perspectivePopupMenu;
  private JMenuItem allocatingMenuItem;
  private JTabbedPane mainTabbedPane;
  private JdbTable receiveTable;
  private JPanel allocPanel;
  private JdbTable allocTable;
  private DataSetFilterPanel filterPanel;

  private StorageDataSet masterDataSet;
  private StorageDataSet rcpDtlDataSet;
  private TdDataSet rcpDtlTdDataSet;
  private StorageDataSet boxStorageDataSet;
  private TdDataSet allocTdDataSet;
  private TdDataSet srcDocTdDataSet;
  private StorageDataSet allocDataSet2;
  private TdDataSet allocView;
  private StorageDataSet allocDataSet;
  private TdDataSet allocTdDataSet2;

  private boolean dirty = false;

  private boolean allocateAllMode = false;

  private boolean suppressEvents = false;

  private RecordSet requirementRecordSet;

  private Index requirementIndex;

  private VisibleWireWorker worker = new VisibleWireWorker();

  private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  private class RcpBxiAllocTdDataSetDataChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent e) {
      if (suppressEvents) {
        return;
      }

      dirty = true;
      updateControls();
    }
  }

  private class RcpBxiAllocTdDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) throws Exception {
      if (suppressEvents) {
        return;
      }

      // Guard against re-entry: the adjustments below post to other data sets whose listeners
      // would otherwise mark the frame dirty or start another cascade.
      suppressEvents = true;
      // ALLOC_BOX is read-only in the grid, so it is opened for editing only for this programmatic
      // write and closed again in the finally block.
      allocTdDataSet.getColumn("ALLOC_BOX").setEditable(true);
      try {
        // Allocations are keyed by product class, color, edition and eigen string; the row being
        // deleted must carry all four values.
        DataRow keyDataRow = new DataRow(allocTdDataSet,
                                         new String[] {"PROD_CLS_ID", "COLOR_ID",
                                         "EDITION", "EGN_STR"});
        keyDataRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        keyDataRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        keyDataRow.setString("EDITION", dataSet.getString("EDITION"));
        keyDataRow.setString("EGN_STR", dataSet.getString("EGN_STR"));

        // 32: locate the first matching row
        if (allocTdDataSet.locate(keyDataRow, 32)) {
          // Return the deleted row's boxes to the matching allocation total, e.g. ALLOC_BOX 10
          // with BOX 3 leaves 7. If no allocation row matches, nothing is adjusted.
          allocTdDataSet.setBigDecimal("ALLOC_BOX",
              allocTdDataSet.getBigDecimal("ALLOC_BOX").subtract(dataSet.getBigDecimal("BOX")));
          allocTdDataSet.post();
        }

        // The source document row is matched on both the document identity and the product key, so
        // only the allocation from this exact document line is cleared.
        DataRow srcDocDataRow = new DataRow(srcDocTdDataSet,
                                            new String[] {"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE",
                                            "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                            "EDITION", "EGN_STR"});
        srcDocDataRow.setBigDecimal("SRC_DOC_UNIT_ID", dataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
        srcDocDataRow.setString("SRC_DOC_TYPE", dataSet.getString("SRC_DOC_TYPE"));
        srcDocDataRow.setString("SRC_DOC_NUM", dataSet.getString("SRC_DOC_NUM"));
        srcDocDataRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        srcDocDataRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        srcDocDataRow.setString("EDITION", dataSet.getString("EDITION"));
        srcDocDataRow.setString("EGN_STR", dataSet.getString("EGN_STR"));

        if (srcDocTdDataSet.locate(srcDocDataRow, 32)) {
          // The source line's allocation is reset to zero rather than reduced, unlike the total
          // above.
          srcDocTdDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
          srcDocTdDataSet.post();
        }
      } finally {
        suppressEvents = false;
        allocTdDataSet.getColumn("ALLOC_BOX").setEditable(false);
      }
    }
  }

  private class RcpBxiAllocTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int rowIndex, ReadWriteRow row) {
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
    }
  }

  private class RcpBxiAllocTdDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow row, RowFilterResponse response) {
      // A row is hidden only when the filter check box is on and the filter panel rejects the row.
      if (filterCheckBox.isSelected() && !filterPanel.match(row)) {
        response.ignore();
      } else {
        response.add();
      }

      // While the filter panel is hidden, every row is added, whatever the check box state.
      if (!filterPanel.isVisible()) {
        response.add();
      }
    }
  }

  private class RcpBxiTdDataSetNavigationListener implements
      com.borland.dx.dataset.NavigationListener {
    public void navigated(com.borland.dx.dataset.NavigationEvent e) {
      if (suppressEvents) {
        return;
      }

      // Allocations are reloaded on navigation only after preprocessing has turned on allocate-all
      // mode and while the receive grid shows the allocation set. The reload runs with events
      // suppressed so that its own row changes do not cause it to run again.
      if (receiveTable.getDataSet() == allocTdDataSet && allocateAllMode) {
        suppressEvents = true;
        try {
          reloadAllocations();
        } finally {
          suppressEvents = false;
        }
      }
    }
  }

  private class RcpBxiTdDataSetColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {
    public void validate(com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant value) {

      if (suppressEvents) {
        return;
      }

      if (column.getColumnName().equals("SAT_NUM")) {
        // Any change to SAT_NUM first clears SAT_ID. An empty number therefore leaves the row with
        // no assortment.
        dataSet.setAssignedNull("SAT_ID");

        if (value.getString().length() == 0) {
          return;
        }

        Record satRecord = SatHelper.getBySatNumber(dataSet.getString(
            "SPEC_GRP_ID"), value.getString());
        String eigenString = satRecord.getField("EGN_STR").getString();

        // The assortment's eigen string spreads its quantities into the QTY$ columns. UNIT_QTY is
        // then taken from their total in QTY$SUM, so the fill has to come first.
        SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
        dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
        dataSet.setBigDecimal("UNIT_QTY", dataSet.getBigDecimal("QTY$SUM"));
        dataSet.setString("EGN_STR", eigenString);
      } else {
        // Hand edits to a QTY$ cell on a row that came from an assortment break the link to it.
        // When the value or its null state differs from the current one, SAT_ID and SAT_NUM are
        // cleared.
        if (column.getColumnName().startsWith("QTY$")) {
          if (!dataSet.isNull("SAT_ID")) {
            if ((value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.
                getColumnName())) != 0) ||
                (value.isNull() != dataSet.isNull(column.getColumnName()))) {
              dataSet.setAssignedNull("SAT_ID");
              dataSet.setAssignedNull("SAT_NUM");
            }
          }
        }
      }
    }
  }

  private class RcpBxiDataSetColorIdColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {
    public void validate(com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant value) throws DataSetException, Exception {
      // The column rules below forward to the listeners already set up on the detail data set, so
      // both sets validate in the same way.
      rcpDtlDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
          dataSet, column, value);
    }
  }

  private class RcpBxiDataSetColorCodeColumnCustomEditListener implements
      com.borland.dx.dataset.ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(
        com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column) {
      return rcpDtlDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().
          customEdit(dataSet, column);
    }
  }

  private class RcpBxiDataSetProdClsCodeColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {
    public void validate(com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant value) throws Exception {

      rcpDtlDataSet.getColumn("PROD_CLS_CODE").
          getColumnChangeListener().validate(dataSet, column, value);
    }
  }

  private class RcpBxiDataSetProdClsCodeColumnCustomEditListener implements
      com.borland.dx.dataset.ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(
        com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column) {

      return rcpDtlDataSet.getColumn("PROD_CLS_CODE").
          getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class RcpBxiDataSetQtyColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {
    public void validate(com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant value) {

      if (suppressEvents) {
        return;
      }

      if (!value.isNull()) {
        // Quantities are rounded half-up to the row's QTY_DIGIT scale, e.g. 2.345 at 2 digits
        // becomes 2.35. Null values are passed through untouched.
        value.setBigDecimal(value.getBigDecimal().setScale(dataSet.getBigDecimal(
            "QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class RcpBxiDataSetProdCodeColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {
    public void validate(com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant value) throws Exception, DataSetException {
      rcpDtlDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
          dataSet, column, value);
    }
  }

  private class RcpBxiTdDataSetTdKeysValidateListener implements
      com.borland.dx.dataset.TdKeysValidateListener {
    public void validate(com.borland.dx.dataset.TdDataSet dataSet,
                         com.borland.dx.dataset.ReadWriteRow row) {
      rcpDtlTdDataSet.getKeysValidateListener().validate(dataSet, row);
    }
  }

  private class RcpBxiTdDataSetDataChangeListener extends
      com.borland.dx.dataset.DataChangeAdapter {
    public void dataChanged(com.borland.dx.dataset.DataChangeEvent e) {
      if (suppressEvents) {
        return;
      }

      dirty = true;
      // Any edit of the receive rows ends allocate-all mode, so navigation stops reloading
      // allocations until preprocessing runs again.
      allocateAllMode = false;
      updateControls();
    }
  }

  private class RcpBxiTdDataSetLoadRowListener implements
      com.borland.dx.dataset.LoadRowListener {
    public void loadRow(int rowIndex, com.borland.dx.dataset.ReadWriteRow row) {
      try {
        // A color that cannot be resolved leaves COLOR_CODE unset instead of failing the row load.
        row.setString("COLOR_CODE", ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).
                      getField("COLOR_CODE").getString());
      } catch (Exception e) {
			}
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
    }
  }

  private class RcpBxiTdDataSetEditListener extends
      com.borland.dx.dataset.EditAdapter {
    public void modifying(com.borland.dx.dataset.DataSet dataSet) {
      if (suppressEvents) {
        return;
      }

      // Controls are refreshed only on the first change, which avoids a refresh on every
      // keystroke.
      if (!dirty) {
        dirty = true;
        updateControls();
      }
    }

    public void adding(com.borland.dx.dataset.DataSet dataSet,
                       com.borland.dx.dataset.ReadWriteRow row) {
      validateBoxRow(dataSet, row);
    }

    public void updating(com.borland.dx.dataset.DataSet dataSet,
                         com.borland.dx.dataset.ReadWriteRow insertRow,
                         com.borland.dx.dataset.ReadRow deleteRow) {
      validateBoxRow(dataSet, insertRow);
    }

    @Override
    public void deleting(com.borland.dx.dataset.DataSet dataSet) {
      if (suppressEvents) {
        return;
      }

      // The filter is switched off before the cascade, so the locate loop below can see every
      // allocation row and not just the visible ones.
      if (filterCheckBox.isSelected()) {
        filterCheckBox.doClick();
      }

      suppressEvents = true;
      try {
        DataRow keyDataRow = new DataRow(allocTdDataSet2,
                                         new String[] {"PROD_CLS_ID", "COLOR_ID",
                                         "EDITION", "EGN_STR"});
        keyDataRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        keyDataRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        keyDataRow.setString("EDITION", dataSet.getString("EDITION"));
        keyDataRow.setString("EGN_STR", dataSet.getString("EGN_STR"));

        // 32: locate the first matching row
        while (allocTable.getDataSet().locate(keyDataRow, 32)) {
          allocTable.getDataSet().deleteRow();
        }
      } finally {
        suppressEvents = false;
      }
    }
  }

  // Begin Command Methods

  private class NewAction
      extends AbstractAction {
    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);

      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/add.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
    }

    public void actionPerformed(ActionEvent e) {
      // Nothing happens until the master data set has been opened.
      if (!masterDataSet.isOpen()) {
        return;
      }

      // All dependent sets are emptied and reset before the new master row is inserted, so no
      // detail or allocation rows are left over from the previous document.
      comboBox2.setSelectedIndex(0);
      masterDataSet.empty();
      masterDataSet.reset();
      rcpDtlDataSet.empty();
      rcpDtlDataSet.reset();
      rcpDtlTdDataSet.empty();
      rcpDtlTdDataSet.reset();
      boxStorageDataSet.empty();
      boxStorageDataSet.reset();
      allocTdDataSet.empty();
      allocTdDataSet.reset();
      allocDataSet2.empty();
      allocDataSet2.reset();
      allocView.empty();
      allocView.reset();
      allocDataSet.empty();
      allocDataSet.reset();
      allocTdDataSet2.empty();
      allocTdDataSet2.reset();

      masterDataSet.insertRow(false);
      dirty = true;
      updateControls();
    }
  }

  private class PerspectiveAction
      extends AbstractAction {
    public PerspectiveAction() {
      super(DataModel.getDefault().getCaption("PERSPECTIVE"), null);

      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/functions.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("PERSPECTIVE"));
    }

    public void actionPerformed(ActionEvent e) {
      perspectivePopupMenu.show(perspectiveButton, 0,
                                perspectiveButton.getHeight());
    }
  }

  private class PreprocessAction
      extends AbstractAction {
    public PreprocessAction() {
      super(DataModel.getDefault().getCaption("PREPROCESS"), null);

      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/apply.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PREPROCESS"));
    }

    public void actionPerformed(ActionEvent e) {
      // Index 0 is the unselected entry, so preprocessing needs a real reference selection.
      if (comboBox2.getSelectedIndex() <= 0) {
        return;
      }

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          ReceivePlan plan = (ReceivePlan) new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(ReceivePlan.class);

          // The requirement query is keyed by the owner from the session environment and the
          // selected reference text.
          Object[] refKey = new Object[] {
              ownerId,
              comboBox2.getSelectedItem().toString()};

          HashMap params = new HashMap();
          params.put("PUC", pucCheckBox.isSelected());
          params.put("PUO", puoCheckBox.isSelected());
          params.put("SRC", srcCheckBox.isSelected());

          VariantHolder outputRecordSet = new VariantHolder();
          outputRecordSet.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();

          if (!plan.listRequirement(refKey, params, null, outputRecordSet,
                                    message)) {
            throw new Exception((String) message.value);
          }

          requirementRecordSet = (RecordSet) outputRecordSet.value;

          // Boxed receiving matches requirements by product class, color, edition and eigen
          // string. Otherwise it matches by PROD_ID. Both orders then sort by required date,
          // document date and source document.
          if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
            requirementIndex = new Index(new String[] {
                "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "REQD_DATE",
                "DOC_DATE", "SRC_DOC_TYPE", "SRC_DOC_NUM"});
          } else {
            requirementIndex = new Index(new String[] {
                "PROD_ID", "REQD_DATE", "DOC_DATE", "SRC_DOC_TYPE",
                "SRC_DOC_NUM"});
          }

          requirementIndex.build(requirementRecordSet);

          return null;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook clears itself, so later worker runs do not repeat this completion step.
          worker.setHook(null);

          allocateAllMode = true;

          if (receiveTable.getDataSet().getRowCount() > 0) {
            // Going to the current row raises a navigation event, which loads the allocations for
            // the focused row now that allocate-all mode is on.
            receiveTable.getDataSet().goToRow(receiveTable.getDataSet().getRow());
          }

          updateControls();
        }
      });
      worker.start();
    }
  }

  private class PerspectiveMenuItemActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The allocating menu item shows the split pane; any other item shows the allocation panel.
      mainTabbedPane.setSelectedComponent(
          (e.getSource() == allocatingMenuItem) ? splitPane :
          allocPanel);
    }
  }

  // End Command Methods
}
