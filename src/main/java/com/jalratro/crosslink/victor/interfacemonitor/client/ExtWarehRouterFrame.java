/*
 * Maintains records that pair an external system id with a warehouse, all held in the single
 * dataset supplied by SingleDataSetFrame. initialize defines the columns and lays out a filter
 * bar. The warehouse code column gets a select-dialog editor and a validator that fill the hidden
 * id and the name. prepareData loads the external-system code lookup and sets key columns, and
 * prepared then fills the picklist dataset and the filter combo from it. The editor and validator
 * share warehRecord, so a unit chosen in the dialog is reused without a second lookup. buildFilter
 * turns the filter bar into an AND condition tree.
 */
package com.jalratro.crosslink.victor.interfacemonitor.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.victor.interfacemonitor.intf.ExtWarehRouter;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ExtWarehRouterFrame extends SingleDataSetFrame {
// Panels and controls
    private JLabel                   warehCodeFilterLabel;
    private JPanel                   warehCodeFilterPanel;
    private JTextField               warehCodeFilterField;
    private JButton                  warehCodeFilterButton;
    private JPanel                   simpleFilterPaddingPanel;
// Variables
    private Record                   warehRecord;
    /**
     * Local copy of the EXT_SYS_ID code list, used as the picklist source for the description
     * column. It stays empty until prepared loads it.
     */
    private StorageDataSet           extSysIdDataSet;
    private JLabel                   extSysIdFilterLabel;
    /**
     * Holds CodeValue items. The first item has an empty code, which buildFilter reads as no
     * filter on external system.
     */
    private JComboBox extSysIdFilterCombo;

// MasterDataSet Listeners
    private class MasterDataSetWarehCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
      /**
       * Opens the unit select dialog for type "WH" and returns the code of the first returned
       * record. It returns null when the dialog yields no record set.
       */
      public Variant customEdit(DataSet dataSet, Column column) {
        RecordSet rs = null;
        if ((rs = SysUnitSelectDialog.
             select(ExtWarehRouterFrame.this, "WH", null, false, false)) != null) {
          Variant v = new Variant(Variant.STRING);
          // Kept so validate can match the returned code against this record and skip a server
          // lookup.
          warehRecord = rs.getRecord(0);
          v.setString(warehRecord.getField("UNIT_CODE").getString());
          return v;
        }
        else {
          return null;
        }
      }
    }

    private class MasterDataSetWarehCodeColumnChangeListener
      extends ColumnChangeAdapter {
      /**
       * Resolves the typed or picked warehouse code into WAREH_ID and WAREH_NAME, or clears all
       * three when the code is empty.
       */
      public void validate(DataSet dataSet, Column column, Variant value) {
        if (value.getString().length() == 0) {
          value.setNull(1);
          dataSet.setAssignedNull("WAREH_ID");
          dataSet.setAssignedNull("WAREH_NAME");
        }
        else {
          // A server lookup runs only when no record is cached or the cached code differs from the
          // value, for example when the user typed the code instead of using the dialog.
          if (warehRecord == null ||
              !warehRecord.getField("UNIT_CODE").getString().equals(value.
              getString())) {
            VariantHolder data = new VariantHolder();
            data.value = new TransientRecordSet();
            VariantHolder errMsg = new VariantHolder();
            try {
              // A false result is turned into an Exception carrying errMsg's text. The catch below
              // then wraps it like any other failure of the lookup.
              if (!SysUnitHelper.get(null, value.toString(), null, true,
                                     ExtWarehRouterFrame.this, data, errMsg)) {
                throw new Exception( (String) errMsg.value);
              }
              warehRecord = ( (RecordSet) data.value).getRecord(0);
              // The value is replaced by the code as stored on the unit record, not as typed.
              value.setString(warehRecord.getField("UNIT_CODE").getString());
            }
            catch (Exception e) {
              // Every lookup failure becomes a DataAwareException with code 1004, tied to this
              // column and carrying the original message.
              throw new DataAwareException(1004,
                                           e.getMessage(), column, null);
            }
          }
          dataSet.setBigDecimal("WAREH_ID",
                                warehRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("WAREH_NAME",
                            warehRecord.getField("UNIT_NAME").getString());
          // Clearing the record stops a later edit of another row from reusing this unit.
          warehRecord = null;
        }
      }
    }

// Button Listeners
    private class WarehCodeFilterButtonActionListener
      implements ActionListener {
      /**
       * Only fills the filter text field. It changes neither the dataset nor warehRecord.
       */
      public void actionPerformed(ActionEvent e) {
        RecordSet rs = null;
        if ((rs = SysUnitSelectDialog.
             select(ExtWarehRouterFrame.this, "WH", null, false, false)) != null) {
          warehCodeFilterField.setText(rs.getRecord(0).getField("UNIT_CODE").
                                       getString());
        }
      }
    }
    /**
     * Errors from initialize are printed and the frame is still packed.
     */
    public ExtWarehRouterFrame() {
        try {
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pack();
    }

    private void initialize() throws Exception {
      extSysIdDataSet = new StorageDataSet();

      // Hidden key column. It is written through the picklist on the description column.
      Column dataSetExtSysId = new Column();
      dataSetExtSysId.setVisible(0);
      dataSetExtSysId.setModel("EXT_WAREH_ROUTER.EXT_SYS_ID");

      Column dataSetExtSysIdDesc = new Column();
      dataSetExtSysIdDesc.setHeaderForeground(SystemColor.activeCaption);
      // The picklist copies CODE from extSysIdDataSet into EXT_SYS_ID and shows DESCRIPTION. The
      // last argument is passed as true.
      dataSetExtSysIdDesc.setPickList(new PickListDescriptor(extSysIdDataSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"EXT_SYS_ID"},
          "DESCRIPTION", true));
      dataSetExtSysIdDesc.setModel("SYS_CODE_DESC.EXT_SYS_ID_DESC");

      // Hidden key column, filled only by the warehouse code validator.
      Column dataSetWarehId = new Column();
      dataSetWarehId.setModel("EXT_WAREH_ROUTER.WAREH_ID");
      dataSetWarehId.setVisible(0);
      Column dataSetWarehCode = new Column();
      dataSetWarehCode.setHeaderForeground(SystemColor.activeCaption);
      // Custom editing routes the cell editor to customEdit, and the change listener then
      // validates whatever value results.
      dataSetWarehCode.setCustomEditable(true);
      dataSetWarehCode.addColumnCustomEditListener(new
          MasterDataSetWarehCodeColumnCustomEditListener());
      dataSetWarehCode.addColumnChangeListener(new
                                               MasterDataSetWarehCodeColumnChangeListener());
      dataSetWarehCode.setModel("WAREH.WAREH_CODE");

      // Read-only because its value comes from the validator.
      Column dataSetWarehName = new Column();
      dataSetWarehName.setModel("WAREH.WAREH_NAME");
      dataSetWarehName.setEditable(false);

      // Operator and operation time columns are display-only here.
      Column dataSetOprId = new Column();
      dataSetOprId.setModel("EXT_WAREH_ROUTER.OPR_ID");
      dataSetOprId.setVisible(0);
      Column dataSetOprCode = new Column();
      dataSetOprCode.setModel("OPR.OPR_CODE");
      dataSetOprCode.setEditable(false);
      Column dataSetOprName = new Column();
      dataSetOprName.setModel("OPR.OPR_NAME");
      dataSetOprName.setEditable(false);

      Column dataSetOpTime = new Column();
      dataSetOpTime.setModel("EXT_WAREH_ROUTER.OP_TIME");
      dataSetOpTime.setEditable(false);

      Column dataSetRemarks = new Column();
      dataSetRemarks.setModel("EXT_WAREH_ROUTER.REMARKS");


      // The array order sets the dataset's column order.
      dataSet.setColumns(new Column[] {
                         dataSetExtSysId,
                         dataSetExtSysIdDesc,
                         dataSetWarehId,
                         dataSetWarehCode,
                         dataSetWarehName,
                         dataSetOprId,
                         dataSetOprCode,
                         dataSetOprName,
                         dataSetOpTime,
                         dataSetRemarks
      });

      setTitle(DataModel.getDefault().getCaption("EXT_WAREH_ROUTER"));
      GridBagLayout filterSimplePanelLayout = new GridBagLayout();
      // Filter controls sit at grid columns 1, 2, 4, 5 and 6. The 5-pixel entries at columns 0, 3
      // and 9 act as gaps between groups.
      filterSimplePanelLayout.rowHeights = new int[] {0, 5};
        filterSimplePanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        filterSimplePanel.setLayout(filterSimplePanelLayout);
        // The list is sized in row-height units: 35 row heights wide and 18 tall.
        listTablePane.setPreferredSize(new Dimension(
            listTable.getRowHeight() * 35, listTable.getRowHeight() * 18));
        warehCodeFilterLabel = new JLabel();
        filterSimplePanel.add(warehCodeFilterLabel, new GridBagConstraints(
            1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        warehCodeFilterLabel.setText(DataModel.getDefault().getLabel(
            "WAREH.WAREH_CODE"));
        warehCodeFilterPanel = new JPanel();
        warehCodeFilterPanel.setLayout(new BorderLayout());
        filterSimplePanel.add(warehCodeFilterPanel, new GridBagConstraints(
            2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        warehCodeFilterField = new JTextField();
        warehCodeFilterField.setColumns(15);
        warehCodeFilterPanel.add(warehCodeFilterField);
        warehCodeFilterButton = new JButton();
        warehCodeFilterButton.addActionListener(new
                                                WarehCodeFilterButtonActionListener());
        warehCodeFilterButton.setMargin(new Insets(0, 0, 0, 0));
        warehCodeFilterButton.setIcon(new ImageIcon(this.getClass().
            getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        warehCodeFilterPanel.add(warehCodeFilterButton, BorderLayout.EAST);

        extSysIdFilterLabel = new JLabel();
        filterSimplePanel.add(extSysIdFilterLabel,
            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
        extSysIdFilterLabel.setText(DataModel.getDefault().getLabel(
            "EXT_WAREH_ROUTER.EXT_SYS_ID"));
        extSysIdFilterCombo = new JComboBox();
        // A prototype of ten 'A' characters fixes the combo's width regardless of the descriptions
        // loaded later.
        extSysIdFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        filterSimplePanel.add(extSysIdFilterCombo,
            new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));


        simpleFilterPaddingPanel = new JPanel();
        simpleFilterPaddingPanel.setLayout(new BorderLayout());
        // With weightx 1.0 this empty panel takes all spare width, so the filter controls stay
        // packed to the left.
        filterSimplePanel.add(simpleFilterPaddingPanel, new GridBagConstraints(
            6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * Returns a one-element array holding the EXT_SYS_ID code record set, which prepared unpacks
     * by index 0.
     */
    protected Object prepareData() {
      entityClass = ExtWarehRouter.class;
      keyColumns = new String[] {"EXT_SYS_ID", "WAREH_ID"};
      uniqueColumns = new String[] {"EXT_SYS_ID", "WAREH_ID"};

      RecordSet[] lookupSets = new RecordSet[1];
      lookupSets[0] = SysCodeHelper.getRecordSet("EXT_SYS_ID");
      return lookupSets;
    }

    protected void prepared(Object value) {
      Object[] lookupSets = (Object[])value;

      // The picklist dataset is loaded from a clone of the lookup record set.
      RecordSet extSysIdDs = (RecordSet)((RecordSet)lookupSets[0]).clone();
      DataSetHelper.loadFromRecordSet(extSysIdDataSet, extSysIdDs);

      // The filter field takes the WAREH_CODE column's character case and precision, so the filter
      // text follows the same case and length limits as the column.
      warehCodeFilterField.setDocument(new DBPlainDocument(dataSet.
          getColumn("WAREH_CODE").getCharacterCase(), dataSet.getColumn(
          "WAREH_CODE").getPrecision()));

      Vector<CodeValue> extSysIdCt = new Vector<CodeValue>();
      // The leading empty entry lets the user choose no external-system filter.
      extSysIdCt.add(new CodeValue("", ""));
      for (int i = 0; i < ((RecordSet)lookupSets[0]).recordCount(); i++) {
          String extSysId = ((RecordSet)lookupSets[0]).getRecord(i).
              getField("CODE").getString();
        extSysIdCt.add(new CodeValue(
             extSysId,
              ( (RecordSet)lookupSets[0]).getRecord(i).getField("DESCRIPTION").
            getString()));
      }
      extSysIdFilterCombo.setModel(new DefaultComboBoxModel(extSysIdCt));

    }

    /**
     * Each flag comes from its own right checked against Global.UNKNOWN_ID. errMsg is shared, so
     * after all four calls it holds only what the last call left.
     */
    protected void checkPrivileges() throws Exception {
      VariantHolder errMsg = new VariantHolder();

      canView = SysUserPaHelper.validate(null, "EXT_WAREH_ROUTER_VIEW", Global.UNKNOWN_ID,
                                         errMsg);
      canInsert = SysUserPaHelper.validate(null, "EXT_WAREH_ROUTER_ADD",
                                           Global.UNKNOWN_ID, errMsg);
      canModify = SysUserPaHelper.validate(null, "EXT_WAREH_ROUTER_MODIFY",
                                           Global.UNKNOWN_ID, errMsg);
      canDelete = SysUserPaHelper.validate(null, "EXT_WAREH_ROUTER_DELETE",
                                           Global.UNKNOWN_ID, errMsg);
    }

    /**
     * Both parts of the key must be non-empty before a row is accepted. The exception refers to
     * the offending column and listTable.
     */
    protected void validateData(ReadWriteRow newRow, ReadRow oldRow) throws Exception {
      if (newRow.getString("EXT_SYS_ID").length() == 0) {
        throw new ColumnRequiredException(newRow.getColumn("EXT_SYS_ID"), listTable);
      }
      if (newRow.getString("WAREH_CODE").length() == 0) {
        throw new ColumnRequiredException(newRow.getColumn("WAREH_CODE"), listTable);
      }
    }

    /**
     * Each call replaces the tree with a fresh AND root, so filters from earlier calls never
     * remain. For example, with external system "X" chosen and the code field blank, the tree gets
     * one EXT_SYS_ID leaf.
     */
    protected void buildFilter() {
      filterTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node;
      // The cast assumes the combo holds CodeValue items, which holds once prepared has set its
      // model.
      String extSysId = ((CodeValue) extSysIdFilterCombo.getSelectedItem()).code.toString().trim();
      if (extSysId.length() != 0) {
        node = new ConditionLeafNode("EXT_SYS_ID", 22, "LL");
        node.setString(extSysId);
        filterTree.addChildLast(filterTree.getRoot(), node);
      }
      String warehCode = warehCodeFilterField.getText().trim();
      if (warehCode.length() != 0) {
        // Built the same way as the external-system leaf, with the trimmed code field text as its
        // value.
        node = new ConditionLeafNode("WAREH_CODE", 22, "LL");
        node.setString(warehCode);
        filterTree.addChildLast(filterTree.getRoot(), node);
      }
    }
}
