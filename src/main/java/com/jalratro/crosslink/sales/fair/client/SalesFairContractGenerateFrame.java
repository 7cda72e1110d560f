/*
 * Lists SLI or IBI documents that belong to a chosen TFR record, and generates contracts for the
 * selected rows through remote service calls. prepareData fetches code lists, type lists and unit
 * hierarchies, and prepared loads them into the type pick-list datasets and three combo boxes.
 * Before each listEntity call, beforeRefresh rebuilds the inherited filterTree from the TFR number
 * and unit hierarchy fields. The SLI and IBI radio buttons decide which service methods, columns,
 * progress combo and document key are used, and switching between them empties the list. The TFR
 * picker and the TFR_NUM validator share tfrRecord. Generation runs on the inherited worker, and
 * its hook removes the processed rows from the list.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.internalbusiness.config.intf.IbiType;
import com.jalratro.crosslink.sales.config.intf.SliType;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFairContractGenerate;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Single-dataset frame whose dataSet holds candidate documents. initComponents disables and hides
 * the new, save, cancel and delete actions, so the frame can only list rows, show details and
 * generate.
 */
public class SalesFairContractGenerateFrame extends SingleDataSetFrame {

  /**
   * Replaces filterTree with a fresh AND root built from the toolbar fields. Existing conditions
   * are copied off first and attached back as a child of the new root. Example: TFR number "F01"
   * with the blank unit hierarchy gives AND(TFR_NUM = "F01", previous conditions). Returning true
   * lets the refresh continue.
   */
  protected boolean beforeRefresh() {
    // The copy must be taken before setRoot below discards the old root. It is null for an empty
    // tree, and then nothing is re-added.
    ConditionTree conditionTree =
      filterTree.isEmpty() ? null :
      filterTree.derive(filterTree.getRoot());

    filterTree.setRoot(new ConditionJointNode("AND"));

    // Taken from the field's text. Blank text adds no TFR condition.
    String tfrNum = tfrNumField.getText().trim();

    if (tfrNum.length() != 0) {
      ConditionLeafNode leafNode = new ConditionLeafNode("TFR_NUM", 22, "=");

      leafNode.setString(tfrNum);

      filterTree.addChildLast(filterTree.getRoot(), leafNode);
    }

    // The first combo entry is the blank CodeValue added in prepared. Its empty code adds no unit
    // hierarchy condition.
    String unitHierId = ((CodeValue)unitHierComboBox.getSelectedItem()).
      code.toString();

    if (unitHierId.trim().length() != 0) {
      ConditionLeafNode leafNode = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");

      leafNode.setString(unitHierId);

      filterTree.addChildLast(filterTree.getRoot(), leafNode);
    }

    if (conditionTree != null) {
      filterTree.addChildLast(filterTree.getRoot(), conditionTree,
        conditionTree.getRoot());
    }

    filterTree.shear();

    return true;
  }

  /**
   * Asks the contract-generate service for the documents of the TFR number currently held in
   * tfrDataSet, passing the framework's param through unchanged. Rows come back in ve, which is
   * seeded with an empty TransientRecordSet. When the call returns false, vm holds the message and
   * it is raised as a RemoteException.
   */
  protected Object listEntity(Object param) throws Exception {
    VariantHolder ve = new VariantHolder();
    VariantHolder vm = new VariantHolder();

    ve.value = new TransientRecordSet();

    SalesFairContractGenerate salesFairContractGenerate =
      (new RMIProxy(
        Consumer.getDefaultConsumer().getSession())).newStub(
      SalesFairContractGenerate.class);
    // Read from the dataset row, whereas beforeRefresh reads the text field.
    String tfrNum = tfrDataSet.getString("TFR_NUM");

    // The radio choice selects listSli or listIbi. dataSet carries the columns of both sources, so
    // either result can be loaded.
    if (sliRadioButton.isSelected()) {
      if (!salesFairContractGenerate.listSli(tfrNum, param, ve, vm)) {
        throw new RemoteException((String)vm.value);
      }
    } else if (ibiRadioButton.isSelected()) {
      if (!salesFairContractGenerate.listIbi(tfrNum, param, ve, vm)) {
        throw new RemoteException((String)vm.value);
      }
    }

    return ve.value;
  }

  /**
   * Generate and detail are enabled only while rows exist. Both radio listeners and the generate
   * hook call this, so the buttons follow the list as it is emptied or shrinks.
   */
  protected void showStatus() {
    super.showStatus();

    if (dataSet.rowCount() > 0) {
      generateAction.setEnabled(true);
      detailAction.setEnabled(true);
    } else {
      generateAction.setEnabled(false);
      detailAction.setEnabled(false);
    }
  }

  /**
   * Fills a five-slot array whose positions prepared relies on. Slot 0 holds the "PSC_PROG" codes,
   * 1 the "IBC_PROG" codes, 2 the SLI types, 3 the IBI types and 4 the unit hierarchy records. A
   * failed type list call raises its vm message as a RemoteException.
   */
  protected Object prepareData() throws Exception {
    RecordSet[] result = new RecordSet[5];
    result[0] = SysCodeHelper.getRecordSet("PSC_PROG");
    result[1] = SysCodeHelper.getRecordSet("IBC_PROG");
    result[4] = SysUnitHierarchyHelper.getJoinedRecordSet();

    VariantHolder ve = new VariantHolder();
    VariantHolder vm = new VariantHolder();

    ve.value = new TransientRecordSet();

    SliType sliType =
      (new RMIProxy(Consumer.getDefaultConsumer().getSession())).
      newStub(SliType.class);

    if (!sliType.list(null, ve, vm)) {
      throw new RemoteException((String)vm.value);
    } else {
      result[2] = (RecordSet)ve.value;
    }

    // A fresh record set is needed here, otherwise the IBI list would be written into the object
    // already stored in slot 2.
    ve.value = new TransientRecordSet();

    IbiType ibiType =
      (new RMIProxy(Consumer.getDefaultConsumer().getSession())).
      newStub(IbiType.class);

    if (!ibiType.list(null, ve, vm)) {
      throw new RemoteException((String)vm.value);
    } else {
      result[3] = (RecordSet)ve.value;
    }

    return result;
  }

  /**
   * Loads the type lists into the datasets that back the SLI_TYPE_DESC and IBI_TYPE_DESC pick
   * lists. It then builds the combo models from the fetched codes.
   */
  protected void prepared(Object result) {
    RecordSet[] resultSet = (RecordSet[])result;

    DataSetHelper.loadFromRecordSet(sliTypeDataSet, resultSet[2]);
    DataSetHelper.loadFromRecordSet(ibiTypeDataSet, resultSet[3]);

    RecordSet joinedRecordSet = resultSet[4];
    Vector col = new Vector();

    // The blank first entry means no unit hierarchy filter, both in beforeRefresh and in the TFR
    // picker.
    col.add(new CodeValue("", ""));

    for (int i = 0; i < joinedRecordSet.recordCount(); i++) {
      col.add(new CodeValue(joinedRecordSet.getRecord(i).getField(
        "UNIT_HIER_ID").getString(),
        joinedRecordSet.getRecord(i).getField("UNIT_HIER_NAME").getString()));
    }

    unitHierComboBox.setModel(new DefaultComboBoxModel(col));

    // cursor is the index of the last entry added to v0, so selectIndex points into the filtered
    // list, not into the record set. Example: codes PG, XX, RK give v0 = [PG, RK], and the "RK"
    // entry ends at selectIndex 1.
    int cursor = -1;
    int selectIndex = -1;
    Vector v0 = new Vector();
    RecordSet pscProgRecordSet = resultSet[0];

    // Only the codes "PG", "CN" and "RK" are offered. Records with other codes are skipped.
    for (int i = 0; i < pscProgRecordSet.recordCount(); i++) {
      String code = pscProgRecordSet.getRecord(i).getField("CODE").getString();

      if (code.equals("PG") || code.equals("CN") || code.equals("RK")) {
        v0.add(
          new CodeValue(code,
                        pscProgRecordSet.getRecord(i).getField("DESCRIPTION").
                        getString()));
        cursor++;

        if (code.equals("RK")) {
          selectIndex = cursor;
        }
      }
    }

    pscProgComboBox.setModel(new DefaultComboBoxModel(v0));

    // When no "RK" code arrived, the combo keeps the model's own default: its first entry, or
    // nothing if the list is empty.
    if (selectIndex >= 0) {
      pscProgComboBox.setSelectedIndex(selectIndex);
    }

    // Resets the same bookkeeping for the IBC list, which keeps "PG", "CN" and "CK" and preselects
    // "CK".
    v0 = new Vector();
    cursor = -1;

    selectIndex = -1;

    RecordSet ibcProgRecordSet = resultSet[1];

    for (int i = 0; i < ibcProgRecordSet.recordCount(); i++) {
      String code = ibcProgRecordSet.getRecord(i).getField("CODE").getString();

      if (code.equals("PG") || code.equals("CN") || code.equals("CK")) {
        v0.add(
          new CodeValue(code,
                        ibcProgRecordSet.getRecord(i).getField("DESCRIPTION").
                        getString()));
        cursor++;

        if (code.equals("CK")) {
          selectIndex = cursor;
        }
      }
    }

    ibcProgComboBox.setModel(new DefaultComboBoxModel(v0));

    if (selectIndex >= 0) {
      ibcProgComboBox.setSelectedIndex(selectIndex);
    }
  }

  /**
   * canView comes from checking the "SALES_FAIR_CONTRACT_GENERATE" function against
   * Global.UNKNOWN_ID. vm is a holder that receives the validator's message.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder vm = new VariantHolder();

    canView =
      SysUserPaHelper.validate(null, "SALES_FAIR_CONTRACT_GENERATE",
                               Global.UNKNOWN_ID, vm);
   
  }

  /**
   * An exception from initComponents is only printed, and pack still runs on whatever was built.
   */
  public SalesFairContractGenerateFrame() {
    setBounds(0, 0, 800, 400);

    try {
      initComponents();
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    pack();
  }

  /**
   * Builds the datasets, toolbar and option panel in order. The pick-list datasets must exist
   * before dataSet's columns refer to them, and dataSet must be open before the SLI radio
   * selection fires its listener.
   */
  private void initComponents() throws Exception {

    // Holds the TFR number and name that the option panel fields are bound to. TFR_NUM gets a
    // custom editor (the picker) and a change listener (validation).
    tfrDataSet = new StorageDataSet();
    {
      com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
      column.setModel("TFR.TFR_NUM");
      column.addColumnCustomEditListener(new TfrDataSetTfrNumColumnCustomEditListener());
      column.addColumnChangeListener(new TfrDataSetTfrNumColumnChangeListener());

      com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
      column2.setModel("TFR.TFR_NAME");

      com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
      column3.setModel("TFR.DELETED");

      com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
      column4.setModel("TFR.CHECKED");

      com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
      column5.setModel("TFR.CLOSED");

      tfrDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                            column, column2, column3, column4, column5});
    }
    tfrDataSet.open();
    sliTypeDataSet = new StorageDataSet();
    ibiTypeDataSet = new StorageDataSet();
    {
      com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
      // Hidden columns carry keys that are not shown, such as UNIT_ID, which generation and the
      // detail view pass to the services.
      column.setVisible(0);
      column.setModel("SLI.UNIT_ID");

      com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
      column2.setModel("PSI.DOC_DATE");

      com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
      column3.setModel("SLI.SLI_NUM");

      com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
      column4.setVisible(0);
      column4.setModel("SLI.SLI_TYPE");

      com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
      // Shows the SLI type description by matching SLI_TYPE against sliTypeDataSet, which prepared
      // fills.
      column5.setPickList(new PickListDescriptor(sliTypeDataSet,
        new String [] {"SLI_TYPE"}, new String [] {"DESCRIPTION"}, new String [] {"SLI_TYPE"}, "DESCRIPTION", true));
      column5.setModel("SLI_TYPE.SLI_TYPE_DESC");

      com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
      // Hidden at creation, but the SLI radio listener makes PSI_TYPE visible and the IBI listener
      // hides it again.
      column6.setVisible(0);
      column6.setModel("PSI.PSI_TYPE");

      com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
      column7.setModel("SLI.PSI_NUM");

      //ibi
      com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
      column8.setModel("IBI.IBI_NUM");

      com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
      column9.setVisible(0);
      column9.setModel("IBI.IBI_TYPE");

      com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
      // Same lookup as the SLI pick list, using IBI_TYPE against ibiTypeDataSet.
      column10.setPickList(new PickListDescriptor(ibiTypeDataSet,
        new String [] {"IBI_TYPE"}, new String [] {"DESCRIPTION"}, new String [] {"IBI_TYPE"}, "DESCRIPTION", true));
        
      column10.setModel("IBI_TYPE.IBI_TYPE_DESC");


      com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
      column11.setVisible(0);
      column11.setModel("PSI.VENDEE_ID");

      com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
      column12.setCustomEditable(true);
      column12.setModel("VENDEE.VENDEE_NUM");

      com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
      column13.setModel("VENDEE.VENDEE_NAME");

      com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
      column14.setVisible(0);
      column14.setModel("PSI.RCV_WAREH_ID");

      com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
      column15.setModel("RCV_WAREH.RCV_WAREH_NUM");

      com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
      column16.setModel("RCV_WAREH.RCV_WAREH_NAME");

      com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
      column17.setVisible(0);
      column17.setModel("PSI.DELIV_WAREH_ID");

      com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
      column18.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

      com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
      column19.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

      com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();
      column20.setModel("PSI.TTL_QTY");

      com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();
      column21.setModel("PSI.TTL_BOX");

      com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();
      column22.setModel("PSI.TTL_VAL");

      com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();
      column23.setModel("PSI.TTL_TAX");

      com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();
      column24.setModel("PSI.TTL_MKV");

      // One column set serves both sources. The radio listeners toggle the source-specific columns
      // rather than rebuilding the dataset.
      dataSet.setColumns(new com.borland.dx.dataset.Column[] {column,
                         column2, column3, column4, column5, column6, column7,
                         column8, column9, column10, column11, column12,
                         column13, column14, column15, column16, column17,
                         column18, column19, column20, column21, column22,
                         column23,column24});
    }
    dataSet.open();
    // The list is read-only. The generate hook turns delete on only while it removes processed
    // rows.
    dataSet.setEditable(false);

    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("GENERATOR_OF"),MessageFormat.format(DataModel.getDefault().getCaption("CONTRACT_OF"),
      DataModel.getDefault().getCaption("TFR"))));
      
    // Sized in row heights, so the pane is 35 rows wide and 15 rows tall at the current font.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 15)); 
    
    listTable.addMouseListener(new ListTableMouseListener());
    
    generateButton = new JButton();
    generateButton.setAction(generateAction);
    // The caption is cleared so the toolbar shows only the icon. The action's SHORT_DESCRIPTION
    // still supplies the tooltip.
    generateButton.setText("");
    mainToolBar.add(generateButton);

    mainToolBar.addSeparator();

    detailButton = new JButton();
    detailButton.setAction(detailAction);
    detailButton.setText("");
    mainToolBar.add(detailButton);

    mainToolBar.addSeparator();

    unitHierLabel = new JLabel();
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    mainToolBar.add(unitHierLabel);
    unitHierComboBox = new JComboBox();
    unitHierComboBox.setEditable(false);
    // A prototype of ten 'A' characters fixes the combo width whatever the hierarchy names are.
    unitHierComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
    10));
    mainToolBar.add(unitHierComboBox);

    titlePanel.setBorder(new TitledBorder(null,
      DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
      TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout gridBagLayout = new GridBagLayout();

    gridBagLayout.rowHeights = new int[] {0,5};
    // Columns of width 5 are spacers. Column 1-2 holds the TFR number, 4-5 the name, 7-8 the
    // source radios and 10 the progress card.
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    titlePanel.setLayout(gridBagLayout);

    tfrNumLabel = new JLabel();
    tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
    titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                                                       0.0, GridBagConstraints.WEST,
                                                       GridBagConstraints.NONE,
                                                       new Insets(0, 0, 0, 0),
                                                       0, 0));

    tfrNumPanel = new JPanel();
    tfrNumPanel.setLayout(new java.awt.BorderLayout());
    titlePanel.add(tfrNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));

    tfrNumField = new JdbTextField();
    tfrNumField.setColumns(8);
    tfrNumField.setDataSet(tfrDataSet);
    tfrNumField.setColumnName("TFR_NUM");
    tfrNumPanel.add(tfrNumField);

    findButton = new JdbButton();
    findButton.setDataSet(tfrDataSet);
    findButton.setColumnName("TFR_NUM");
    findButton.setMargin(new Insets(0, 0, 0, 0));
    findButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    tfrNumPanel.add(findButton, BorderLayout.EAST);

    tfrNameLabel = new JLabel();
    tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
    titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
                                                        0.0,GridBagConstraints.CENTER,
                                                        GridBagConstraints.NONE,
                                                        new Insets(0, 0, 0, 0),
                                                        0, 0));
    tfrNameField = new JdbTextField();
    // Display only. The TFR_NUM change listener writes TFR_NAME.
    tfrNameField.setEditable(false);
    tfrNameField.setColumns(20);
    tfrNameField.setDataSet(tfrDataSet);
    tfrNameField.setColumnName("TFR_NAME");
    titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));

    sourceLabel = new JLabel();
    sourceLabel.setText(DataModel.getDefault().getLabel("SOURCE"));
    titlePanel.add(sourceLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));

    radioPanel = new JPanel();
    GridBagLayout radioPanelLayout = new GridBagLayout();
    radioPanelLayout.columnWidths = new int[] {5,5};
    radioPanel.setLayout(radioPanelLayout);
    titlePanel.add(radioPanel, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));

    // Switches between the PSC and IBC progress combos. The names given through setName are the
    // card keys the radio listeners pass to show.
    cardLayout = new CardLayout();
    cardPanel = new JPanel();
    cardPanel.setLayout(cardLayout);
    titlePanel.add(cardPanel, new GridBagConstraints(10, 0, 1, 1, 2.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));

    pscStatusPanel = new JPanel();
    GridBagLayout pscStatusPanelLayout = new GridBagLayout();
    pscStatusPanelLayout.columnWidths = new int[] {5,5};
    pscStatusPanel.setLayout(pscStatusPanelLayout);
    pscStatusPanel.setName("pscStatus");
    cardPanel.add(pscStatusPanel,pscStatusPanel.getName());
    
    pscProgLabel = new JLabel();
    pscStatusPanel.add(pscProgLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    pscProgLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.PSC_PROG_DESC"));
    pscProgComboBox = new JComboBox();
    pscProgComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
    pscStatusPanel.add(pscProgComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    
    ibcStatusPanel = new JPanel();
    GridBagLayout ibcStatusPanelLayout = new GridBagLayout();
    
    ibcStatusPanelLayout.columnWidths = new int[] {5,5};
    ibcStatusPanel.setLayout(ibcStatusPanelLayout);
    ibcStatusPanel.setName("ibcStatus");
    cardPanel.add(ibcStatusPanel,ibcStatusPanel.getName());
    
    ibcProgLabel = new JLabel();
    ibcProgLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.IBC_PROG_DESC"));
    ibcStatusPanel.add(ibcProgLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    
    ibcProgComboBox = new JComboBox();
    ibcProgComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
    ibcStatusPanel.add(ibcProgComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    
    // The group keeps the two radios exclusive, so the SLI and IBI branches in the actions never
    // both run.
    ButtonGroup buttonGroup = new ButtonGroup();

    sliRadioButton = new JRadioButton();
    sliRadioButton.addItemListener(new SalesExpectationRadioItemListener());
    radioPanel.add(sliRadioButton, new GridBagConstraints(0, 0, 1, 1, 0.0,
      0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    buttonGroup.add(sliRadioButton);
    sliRadioButton.setText(DataModel.getDefault().getCaption("SLI"));
    // Selecting here fires the SLI listener already attached. That sets the filter schema to
    // "PSC", shows the PSC card and hides the IBI columns before the frame is first displayed.
    sliRadioButton.setSelected(true);

    ibiRadioButton = new JRadioButton();
    ibiRadioButton.addItemListener(new InnerExpectationRadioItemListener());
    radioPanel.add(ibiRadioButton, new GridBagConstraints(1, 0, 1, 1, 0.0,
      0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    buttonGroup.add(ibiRadioButton);
    ibiRadioButton.setText(DataModel.getDefault().getCaption("IBI"));

    // The frame never edits documents, so the inherited editing actions are disabled and their
    // buttons hidden.
    newAction.setEnabled(false);
    newButton.setVisible(false);

    saveAction.setEnabled(false);
    saveButton.setVisible(false);

    cancelAction.setEnabled(false);
    cancelButton.setVisible(false);
    // hide the separator that follows the cancel button
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton)+1).setVisible(false);
    
    deleteAction.setEnabled(false);
    deleteButton.setVisible(false);
  }

  /**
   * Last TFR record picked or fetched. The validator skips its remote lookup when this record's
   * TFR_NUM equals the new value, and resets it to null when validation fails.
   */
  private Record tfrRecord = null;
  /**
   * Shared with every generate call of a run. Only "PROGRESS" is put, overwritten at the start of
   * each run.
   */
  private HashMap<String, Object> generateParams = new HashMap<String, Object>();
  /**
   * Opens the TFR selection restricted to CLOSED = "F", CHECKED = "T" and, when chosen, the unit
   * hierarchy. The first selected record becomes tfrRecord before its number is returned. The
   * dataset then assigns that number, which triggers validate, and validate finds the matching
   * record and makes no remote call. Returns null when nothing is selected.
   */
  private class TfrDataSetTfrNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      com.jalratro.econnect.condutil.ConditionTree conditionTree =
          new  com.jalratro.econnect.condutil.ConditionTree();
      conditionTree.setRoot(new  com.jalratro.econnect.condutil.ConditionJointNode(
          "AND"));

      com.jalratro.econnect.condutil.ConditionLeafNode leaf3 =
        new  com.jalratro.econnect.condutil.ConditionLeafNode("CLOSED", 22, "=");
      leaf3.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf3);

      com.jalratro.econnect.condutil.ConditionLeafNode leaf4 =
        new  com.jalratro.econnect.condutil.ConditionLeafNode("CHECKED", 22, "=");
      leaf4.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf4);

      String unitHierId = ((CodeValue)unitHierComboBox.getSelectedItem()).
        code.toString();

      if (unitHierId.trim().length() != 0) {
        ConditionLeafNode leafNode = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");

        leafNode.setString(unitHierId);

        conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
      }

      // Only record 0 of the selection is used.
      RecordSet rs = new SalesFairFrame().select(SalesFairContractGenerateFrame.this, conditionTree, false);

      if (rs != null) {
        tfrRecord = rs.getRecord(0);

        Variant var = new Variant(16);

        var.setString(tfrRecord.getField("TFR_NUM").getString());
        return var;
      }
      return null;
    }
  }

  /**
   * An empty number clears TFR_NAME. Any other number is checked against tfrRecord or fetched
   * through SalesFair.get, and a record that is closed ("T") or not checked ("F") is rejected with
   * a formatted message. Every failure resets tfrRecord and is rethrown as a DataAwareException
   * tied to the column and tfrNumField, so the new value is refused. Example: typing "F02" while
   * tfrRecord holds "F01" fetches "F02".
   */
  private class TfrDataSetTfrNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      String tfrNum = newValue.getString().trim();

      if (tfrNum.length() == 0) {
        dataSet.setAssignedNull("TFR_NAME");
      } else {

        if ( (tfrRecord == null) ||
            (!tfrRecord.getField("TFR_NUM").getString().equals(tfrNum))) {
          SalesFair salesFair = new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).newStub(SalesFair.class);

          VariantHolder vm = new VariantHolder();
          VariantHolder ve = new VariantHolder();
          ve.value = new TransientRecordSet();

          try {
            if (!salesFair.get(tfrNum, ve, vm)) {
              throw new Exception( (String) vm.value);
            }

            tfrRecord = ((RecordSet) ve.value).getRecord(0);

            if ( (tfrRecord.getField("CLOSED").getString().equals("T") ||
                  tfrRecord.getField("CHECKED").
                  getString().equals("F"))) {
              throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                DataModel.getDefault().getCaption("TFR"), newValue.getString()));
            }
          } catch (Exception e) {
            tfrRecord = null;
            throw new DataAwareException(1004, e.getMessage(), column, tfrNumField);
          }
        }

        // Reached with tfrRecord matching tfrNum, either from the picker or from the fetch above.
        dataSet.setString("TFR_NAME", tfrRecord.getField("TFR_NAME").getString());
      }
    }
  }

  /**
   * Initialised with the field declarations, which run before the constructor body, so
   * initComponents sees a non-null action in setAction.
   */
  private GenerateAction generateAction = new GenerateAction();
  private class GenerateAction extends AbstractAction {
    GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader()
                               .getResource(
            "com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
    }

    public void actionPerformed(ActionEvent ae) {

      // The progress code comes from whichever combo belongs to the selected source, and is sent
      // as "PROGRESS".
      if(sliRadioButton.isSelected()){
        generateParams.put("PROGRESS", ((CodeValue)pscProgComboBox.getSelectedItem()).code.toString());
      }else if(ibiRadioButton.isSelected()){
        generateParams.put("PROGRESS", ((CodeValue)ibcProgComboBox.getSelectedItem()).code.toString());        
      }

      final ArrayList<Long> list = new ArrayList<Long>();
      final ArrayList<BigDecimal> unitIdList = new ArrayList<BigDecimal>();
      final ArrayList<String> docNumList = new ArrayList<String>();
      // These are view indexes, and goToRow moves dataSet's cursor to each one. Internal row ids
      // are saved as well so the hook can delete the rows later, when view indexes would shift
      // after every deletion.
      int [] selectedRows = listTable.getSelectedRows();

      for (int i = 0; i < selectedRows.length; i++) {
        dataSet.goToRow(selectedRows[i]);
        unitIdList.add(dataSet.getBigDecimal("UNIT_ID"));
        if(sliRadioButton.isSelected()){
          docNumList.add(dataSet.getString("SLI_NUM"));
        }else if(ibiRadioButton.isSelected()){
          docNumList.add(dataSet.getString("IBI_NUM"));
        }
        list.add(new Long(dataSet.getInternalRow()));
      }

      // Copied into final arrays so the anonymous worker reads a fixed snapshot of the selection.
      final BigDecimal[] uIds = unitIdList.toArray(new BigDecimal[0]);
      final String[] dNums = docNumList.toArray(new String[0]);
      // Makes one remote call per selected document, in selection order. The first failure throws
      // its vm message and stops the rest, and documents generated before it are not undone. The
      // interrupt check between calls lets a cancelled worker stop after the current document.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {

          VariantHolder vi = new VariantHolder();
          VariantHolder vp = new VariantHolder();
          VariantHolder vm = new VariantHolder();

          SalesFairContractGenerate salesFairContractGenerate =
            (new RMIProxy(
              Consumer.getDefaultConsumer().getSession())).newStub(
            SalesFairContractGenerate.class);

          for (int i = 0; i < dNums.length; i++){
            if(sliRadioButton.isSelected()){
              // vp and vi receive the service's output, which this method does not read.
              if (!salesFairContractGenerate.generateSlc(uIds[i] ,dNums[i], generateParams, vp, vm)) {
                throw new Exception((String)vm.value);
              }
            }else if(ibiRadioButton.isSelected()){
              if (!salesFairContractGenerate.generateIbc(uIds[i] ,dNums[i], generateParams, vi, vm)) {
                throw new Exception((String)vm.value);
              }
            }
            if (Thread.interrupted())
              throw new InterruptedException();
          }
          return null;
        }
      });

      // The hook clears itself, the corrector and the resumer so they do not carry over to the
      // worker's next job.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          // loading is raised around the deletions and lowered in finally, even if a deletion
          // throws.
          loading = true;

          try {
            dataSet.setEnableDelete(true);

            // Deletes by the internal ids captured before the worker started.
            for (Long rowId : list) {
              dataSet.goToInternalRow(rowId.longValue());
              dataSet.deleteRow();
            }

            dataSet.setEnableDelete(false);
          } finally {
            loading = false;
          }
          JOptionPane.showMessageDialog(SalesFairContractGenerateFrame.this,
                                        DataModel.getDefault().getSentence("MSG_DONE"),
                                        SalesFairContractGenerateFrame.this.getTitle(),
                                        JOptionPane.INFORMATION_MESSAGE);

          // The list has shrunk, so the button state is recomputed. It disables both actions once
          // every row is gone.
          showStatus();
        }
      });
      worker.start();
    }
  }

  private CardLayout cardLayout;
  /**
   * Ignores deselection events. On selection it sets the filter schema to "PSC", shows the PSC
   * card, shows the SLI columns and hides the IBI ones. It then empties the list with the table
   * detached, because the old rows belong to the other source.
   */
  private class SalesExpectationRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() != e.SELECTED) {
        return;
      }
      if(sliRadioButton.isSelected()){
        dataSetFilterPanel.setSchema("PSC");
        cardLayout.show(cardPanel, "pscStatus");
        dataSet.getColumn("IBI_NUM").setVisible(0);
        dataSet.getColumn("IBI_TYPE_DESC").setVisible(0);
        dataSet.getColumn("SLI_NUM").setVisible(1);
        dataSet.getColumn("SLI_TYPE_DESC").setVisible(1);
        dataSet.getColumn("PSI_TYPE").setVisible(1);
        dataSet.getColumn("PSI_NUM").setVisible(1);
        listTable.setDataSet(null);
        dataSet.empty();
        listTable.setDataSet(dataSet);

      }
      // The list is now empty, so this disables generate and detail until the next refresh.
      showStatus();
    }
  }

  /**
   * Mirror of the SLI listener for IBI. It uses schema "IBC" and the IBC card, and hides SLI_NUM,
   * SLI_TYPE_DESC, PSI_TYPE and PSI_NUM.
   */
  private class InnerExpectationRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() != e.SELECTED) {
        return;
      }

      if(ibiRadioButton.isSelected()){
        dataSetFilterPanel.setSchema("IBC");
        cardLayout.show(cardPanel, "ibcStatus");
        dataSet.getColumn("IBI_NUM").setVisible(1);
        dataSet.getColumn("IBI_TYPE_DESC").setVisible(1);
        dataSet.getColumn("SLI_NUM").setVisible(0);
        dataSet.getColumn("SLI_TYPE_DESC").setVisible(0);
        dataSet.getColumn("PSI_TYPE").setVisible(0);
        dataSet.getColumn("PSI_NUM").setVisible(0);
        listTable.setDataSet(null);
        dataSet.empty();
        listTable.setDataSet(dataSet);

      }
      showStatus();
    }
  }

  /**
   * Declared with a field initialiser for the same reason as generateAction, since both showStatus
   * and initComponents use it.
   */
  private DetailAction detailAction = new DetailAction();
  private class DetailAction extends AbstractAction {
    DetailAction() {
      super(DataModel.getDefault().getCaption("DETAIL_INFO"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader()
                               .getResource(
            "com/jalratro/workbench/resources/buttons/log.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DETAIL_INFO"));
    }

    /**
     * Opens the document at dataSet's current row, keyed by UNIT_ID and the SLI or IBI number of
     * the selected source. Does nothing on an empty list.
     */
    public void actionPerformed(ActionEvent ae) {
      if (dataSet.isEmpty()) {
        return;
      }
      if(sliRadioButton.isSelected()){
        DocHelper.showByKey(SalesFairContractGenerateFrame.this, "SLI", new Object[] {dataSet.getBigDecimal("UNIT_ID"),dataSet.getString("SLI_NUM")});
      }else if(ibiRadioButton.isSelected()){
        DocHelper.showByKey(SalesFairContractGenerateFrame.this, "IBI", new Object[] {dataSet.getBigDecimal("UNIT_ID"),dataSet.getString("IBI_NUM")});
      }
    }
  }

  /**
   * A double-click opens the same view as the detail action.
   */
  private class ListTableMouseListener extends MouseAdapter {

    public void mouseClicked(MouseEvent e) {
      // showStatus enables detailAction only while rows exist, so this also blocks clicks on an
      // empty list.
      if (!detailAction.isEnabled()) {
        return;
      }

      if (e.getClickCount() >= 2 && dataSet.getRowCount()>0) {
        if(sliRadioButton.isSelected()){
          // A row with a blank document number is not opened.
          if(dataSet.getString("SLI_NUM").trim().length() > 0){
            DocHelper.showByKey(SalesFairContractGenerateFrame.this, "SLI", new Object[] {dataSet.getBigDecimal("UNIT_ID"),dataSet.getString("SLI_NUM")});
          }
        }else if(ibiRadioButton.isSelected()){
            if(dataSet.getString("IBI_NUM").trim().length() > 0){
              DocHelper.showByKey(SalesFairContractGenerateFrame.this, "IBI", new Object[] {dataSet.getBigDecimal("UNIT_ID"),dataSet.getString("IBI_NUM")});
          }
        }
      }
    }

  }

  private javax.swing.JLabel pscProgLabel;
  private javax.swing.JComboBox pscProgComboBox;
  private javax.swing.JPanel cardPanel;
  private javax.swing.JPanel pscStatusPanel;
  private javax.swing.JPanel ibcStatusPanel;
  private javax.swing.JLabel ibcProgLabel;
  private javax.swing.JComboBox ibcProgComboBox;
  private com.borland.dbswing.JdbButton findButton;
  /**
   * Backs the TFR number and name fields in the option panel. listEntity reads TFR_NUM from it.
   */
  private com.borland.dx.dataset.StorageDataSet tfrDataSet;
  /**
   * Filled in prepared and used as the lookup source of the SLI type pick list.
   */
  private com.borland.dx.dataset.StorageDataSet sliTypeDataSet;
  private com.borland.dx.dataset.StorageDataSet ibiTypeDataSet;
  /**
   * Passed to DataAwareException so a validation failure is reported against this field.
   */
  private com.borland.dbswing.JdbTextField tfrNumField;
  private javax.swing.JLabel tfrNumLabel;
  private javax.swing.JPanel tfrNumPanel;
  private javax.swing.JRadioButton ibiRadioButton;
  private javax.swing.JPanel radioPanel;
  private javax.swing.JLabel sourceLabel;
  /**
   * Starts selected. Every action reads this radio and ibiRadioButton to choose the SLI or IBI
   * path.
   */
  private javax.swing.JRadioButton sliRadioButton;
  private javax.swing.JButton generateButton;
  private javax.swing.JButton detailButton;
  private javax.swing.JLabel unitHierLabel;
  /**
   * Its model is built in prepared. beforeRefresh and the TFR picker read the selected entry's
   * code as the unit hierarchy filter.
   */
  private javax.swing.JComboBox unitHierComboBox;
  private javax.swing.JLabel tfrNameLabel;
  private com.borland.dbswing.JdbTextField tfrNameField;
}
