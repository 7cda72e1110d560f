/*
 * Lists material requirement lines for one source document type (outsourced, customer-supplied or
 * manufactured) and lets the user turn the listed lines into material requirements on the server.
 * prepareData fetches the lookup record sets and the deliverable warehouse types; prepared loads
 * them into local data sets and combos and sets a default filter bound. listEntity fetches the
 * rows for the current radio and document-group choice, and the two item listeners reshape the
 * grid columns whenever either choice changes. masterDataSet holds the header inputs (requirement
 * type, delivery warehouse, progress), which GenerateAction sends together with every listed row.
 * showStatus decides when generating is allowed.
 */
package com.jalratro.crosslink.material.plan.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysUnitHelper;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.material.plan.intf.MaterialRequirement;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * The frame is view-only. Rows come from the server and are never inserted, edited or deleted
 * here; the only write is the generate action.
 */
public class MaterialRequirementFrame extends SingleDataSetFrame {
  /**
   * Captions for the mode radios and the document-group label come from the "Res" bundle in this
   * class's own package. All other captions come from DataModel.
   */
  private static ResourceBundle bundle
      = ResourceBundle.getBundle(MaterialRequirementFrame.class.getPackage().getName()
                                 + ".Res");

  private JPanel spacerPanel;
  private JLabel modelLabel;
  private JRadioButton outsourcedRadio;
  private JRadioButton customerSuppliedRadio;
  private JRadioButton manufactureRadio;
  private ButtonGroup modeGroup;
  private JLabel docGroupLabel;
  private JComboBox docGroupCombo;
  private JButton generateButton;
  private JCheckBox optionCheck;
  private JdbComboBox mrqTypeCombo;
  private JdbLabel mrqTypeLabel;
  private JdbButton delivWarehFindButton;
  private JdbTextField delivWarehNumField;
  private JdbLabel delivWarehNumLabel;
  private JPanel delivWarehPanel;
  private JdbTextField delivWarehNameField;
  private JdbLabel delivWarehNameLabel;
  private JdbComboBox progressCombo;
  private JdbLabel progressLabel;
  private StorageDataSet brandDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet specDataSet;

  /**
   * One-row header data set that is not part of the listed grid. It carries the requirement type,
   * delivery warehouse id, number and name, and the progress code that GenerateAction reads.
   */
  private StorageDataSet masterDataSet;
  private StorageDataSet mrqTypeDataSet;
  private StorageDataSet progressDataSet;

  /**
   * Semicolon-separated warehouse unit types set in prepareData. Both the warehouse lookup and the
   * warehouse selection dialog receive it.
   */
  private String delivWarehTypes;
  /**
   * Warehouse record cached between customEdit and validate, so a value picked in the dialog is
   * not looked up again. validate clears it after each use.
   */
  private Record currentDelivWareh = null;

  /**
   * Follows the DELIV_WAREH_REQD flag of the selected requirement type. showStatus only uses it to
   * highlight the warehouse label; generating does not enforce it.
   */
  private boolean delivWarehRequired = false;

  private GenerateAction generateAction = new GenerateAction();

  /**
   * Toolbar action that submits the listed rows with the header choices to
   * MaterialRequirement.generateMrq. The call runs on the frame's WireWorker, and a confirmation
   * appears when it finishes.
   */
  private class GenerateAction
      extends AbstractAction {
    GenerateAction() {
      super(MessageFormat.format(
          DataModel.getDefault().getCaption("GENERATOR_OF"),
          DataModel.getDefault().getCaption("MRT")),
            null);
      // The icon is loaded only at run time, because getResource may not resolve in a GUI
      // designer.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().
                               getResource(
          "com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(SHORT_DESCRIPTION,
               MessageFormat.format(
                   DataModel.getDefault().getCaption("GENERATOR_OF"),
                   DataModel.getDefault().getCaption("MRT")));
    }

    public void actionPerformed(ActionEvent e) {
      if(listTable.getDataSet().rowCount()<0){
        return;
      }
      // Generation needs a requirement type. An empty code raises ColumnRequiredException bound to
      // mrqTypeCombo, and nothing is sent to the server.
      if(masterDataSet.getString("MRQ_TYPE").length()==0){
        throw new ColumnRequiredException(masterDataSet.getColumn(
          "MRQ_TYPE"), mrqTypeCombo);
      }
      // The work block runs under the worker, while the Swing fields are read inside it. The
      // header values are therefore taken as they stand when the worker executes.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          HashMap map = new HashMap();
          com.jalratro.crosslink.material.plan.intf.
              MaterialRequirement agent = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                  com.jalratro.crosslink.material.plan.intf.
                  MaterialRequirement.class);
          VariantHolder r = new VariantHolder();
          map.put("MRQ_TYPE", masterDataSet.getString("MRQ_TYPE"));
          map.put("PROGRESS", masterDataSet.getString("PROGRESS"));
          // DELIV_WAREH_ID is sent only when the number field shows text. An empty field leaves
          // the key out of the map instead of sending null.
          if (delivWarehNumField.getText().trim().length() > 0) {
            map.put("DELIV_WAREH_ID", masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
          }
          // DOC_TYPE follows the same radio-to-code mapping as listEntity: outsourced to PUC,
          // customer-supplied to SLC, manufacture to MFO. In practice showStatus only enables this
          // action for PUC or MFO.
          if (outsourcedRadio.isSelected()) {
            map.put("DOC_TYPE", "PUC");
          }
          else if (customerSuppliedRadio.isSelected()) {
            map.put("DOC_TYPE", "SLC");
          }
          else if (manufactureRadio.isSelected()) {
            map.put("DOC_TYPE", "MFO");
          }

          // The whole local grid data set is serialised into a RecordSet. Every listed row is
          // sent, not only a selection.
          RecordSet rs = new RecordSet();
          DataSetHelper.saveToRecordSet(dataSet, rs, true, null);
          // A false return means the server refused. r then holds the message, which is rethrown
          // as a RemoteException for the worker to report.
          if (!agent.generateMrq(map, rs, r)) {
            throw new RemoteException( (String) r.value);
          }

          return null;
        }
      });
      // The hook runs after the work succeeds. It first clears the hook, corrector and resumer so
      // that the next task started on the shared worker does not inherit this completion logic.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          // showStatus recomputes the enabled state of the actions before the done message is
          // shown.
          showStatus();
          JOptionPane.showMessageDialog(MaterialRequirementFrame.this,
                                        DataModel.getDefault().getSentence(
              "MSG_DONE"),
                                        getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
      });
      worker.start();
    }
  }

  /**
   * A failure while building components is only printed. The frame is still packed, so a partial
   * UI can appear instead of the constructor failing.
   */
  public MaterialRequirementFrame() {
    super();

    try {
      initComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  /**
   * Only the view right is checked, against the unknown id. Insert, modify and delete are always
   * off, matching the hidden edit buttons set up in initComponents.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder rEffected = new VariantHolder();
    canView = SysUserPaHelper.validate(
        null, "MATERIAL_REQUIREMENT_VIEW",
        Global.UNKNOWN_ID, rEffected);
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  /**
   * Builds both data sets and the UI. Grid columns are later found by the part after the dot in
   * their model, for example "PUC.PUC_NUM" becomes "PUC_NUM", so the listeners and DataSetHelper
   * depend on these model strings.
   */
  private void initComponents() throws Exception {
    brandDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    mrqTypeDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();

    // The three hidden document-number columns below start invisible. DocFilterComboItemListener
    // and ModeRadioItemListener later show the one that matches the current mode when documents
    // are grouped.
    masterDataSet = new StorageDataSet();
    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("PUC.PUC_NUM");
    Column column2 = new Column();
    column2.setModel("SLC.SLC_NUM");
    column2.setVisible(0);
    Column column3 = new Column();
    column3.setModel("MFO.MFO_NUM");
    column3.setVisible(0);
    Column column4 = new Column();
    column4.setModel("MTU.RCV_UNIT_ID");
    column4.setVisible(0);
    Column column5 = new Column();
    column5.setModel("MTU.RCV_WAREH_ID");
    column5.setVisible(0);
    Column column6 = new Column();
    column6.setModel("MRT.MTRL_ID");
    column6.setVisible(0);
    Column column7 = new Column();
    column7.setModel("PROD_CLS.PROD_CLS_ID");
    column7.setVisible(0);
    Column column8 = new Column();
    column8.setModel("PROD_CLS.PROD_CLS_CODE");
    column8.setVisible(0);
    Column column9 = new Column();
    column9.setModel("PRODUCT.PROD_ID");
    column9.setVisible(0);
    Column column10 = new Column();
    column10.setModel("MTRL.MTRL_CODE");
    Column column11 = new Column();
    column11.setModel("MTRL.MTRL_NAME");
    Column column12 = new Column();
    column12.setModel("MRT.REQD_QTY");
    Column column13 = new Column();
    column13.setModel("MRT.DR_QTY");
    Column column14 = new Column();
    column14.setModel("MRT.RTN_QTY");
    Column column15 = new Column();
    column15.setModel("MRT.ARV_QTY");
    column15.setVisible(0);
    Column column16 = new Column();
    column16.setModel("MRT.GB_QTY");
    column16.setVisible(0);
    Column column17 = new Column();
    column17.setModel("WAREH_STK.STK_ON_HAND");
    Column column18 = new Column();
    column18.setModel("WAREH_STK.QTY_EXPD");
    Column column19 = new Column();
    column19.setModel("WAREH_STK.QTY_IN_TRAN");
    Column column20 = new Column();
    column20.setModel("MRT.TD_QTY");
    Column column21 = new Column();
    column21.setModel("MRT.TR_QTY");
    column21.setVisible(0);
    Column column22 = new Column();
    column22.setModel("MRT.SHT_QTY");
    // Column visibility set here is only the initial state. The mode listener rewrites the
    // visibility of the document-number and quantity columns on each mode switch.
    dataSet.setColumns(new Column[] {column1, column2, column3, column4, column5,
               column6, column7, column8, column9, column10,
               column11, column12, column13, column14, column15,
               column16, column17, column18, column19, column20,
               column21, column22});
    // Changing MRQ_TYPE fires MrqDataSetMrqTypeColumnChangeListener, which refreshes
    // delivWarehRequired. The code is normally written by the pick list on MRQ_TYPE_DESC below.
    Column column201 = new Column();
    column201.setModel("MRQ.MRQ_TYPE");
    column201.addColumnChangeListener(new MrqDataSetMrqTypeColumnChangeListener());
    column201.setVisible(0);
    Column column202 = new Column();
    column202.setModel("MRQ_TYPE.MRQ_TYPE_DESC");
    // The pick list matches mrqTypeDataSet's MRQ_TYPE, displays its DESCRIPTION, and copies the
    // chosen row's MRQ_TYPE into this data set's MRQ_TYPE. The combo therefore shows text while
    // the hidden column keeps the code.
    column202.setPickList(new PickListDescriptor(
        mrqTypeDataSet, new String[] {"MRQ_TYPE"},
        new String[] {"DESCRIPTION"}, new String[] {"MRQ_TYPE"},
        "DESCRIPTION", true));
    Column column203 = new Column();
    column203.setModel("MTU.DELIV_WAREH_ID");
    column203.setVisible(0);
    Column column204 = new Column();
    // The warehouse number has two listeners. The custom edit one opens a selection dialog from
    // the find button; the change one validates typed or picked numbers and fills DELIV_WAREH_ID
    // and DELIV_WAREH_NAME.
    column204.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    column204.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    column204.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    Column column205 = new Column();
    column205.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
    Column column206 = new Column();
    column206.setModel("MTU.PROGRESS");
    column206.setVisible(0);
    Column column207 = new Column();
    column207.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // The progress pick list works like the type pick list: the CODE of the chosen progressDataSet
    // row is copied into PROGRESS, and DESCRIPTION is shown.
    column207.setPickList(new PickListDescriptor(
        progressDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"},
        "DESCRIPTION", true));
    masterDataSet.setColumns(new Column[] {
                             column201, column202, column203, column204,
                             column205, column206, column207});
    masterDataSet.open();
    setTitle(DataModel.getDefault().getCaption("MRT"));

    // The list pane is sized from the row height: 40 row heights wide and 15 tall, so it scales
    // with the font.
    listTablePane.setPreferredSize(
            new Dimension(listTable.getRowHeight() * 40,
                          listTable.getRowHeight() * 15));

    generateButton = new JButton();
    generateButton.setAction(generateAction);
    // The text is blanked after setAction so the button shows only the icon, with the caption left
    // as the tooltip. It stays disabled until showStatus enables the action.
    generateButton.setText("");
    generateButton.setEnabled(false);
    mainToolBar.add(generateButton);

    mainToolBar.addSeparator();

    // The option check box shows or hides the header title panel. It starts selected, so the
    // header is visible.
    optionCheck = new JCheckBox();
    optionCheck.addActionListener(new OptionCheckListener());
    optionCheck.setText(DataModel.getDefault().getCaption("OPTION"));
    optionCheck.setSelected(true);
    mainToolBar.add(optionCheck);

    titlePanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("INFO"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
            null, null));
    // The 5-pixel columns 0, 3, 6, 9, 12 and 15 space out the label/field pairs placed in columns
    // 1-2, 4-5, 7-8 and 10-11.
    GridBagLayout gridBagLayout41 = new GridBagLayout();
    int[] i41 = new int[] {0, 5};
    gridBagLayout41.rowHeights = i41;
    int[] i42 = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout41.columnWidths = i42;
    titlePanel.setLayout(gridBagLayout41);
    mrqTypeLabel = new JdbLabel();
    mrqTypeLabel.setText(DataModel.getDefault().getLabel(
        "MRQ.MRQ_TYPE"));
    titlePanel.add(mrqTypeLabel,
                   new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE, new Insets(0,
        0, 0, 0), 0, 0));
    mrqTypeCombo = new JdbComboBox();
    mrqTypeCombo.setDataSet(masterDataSet);
    mrqTypeCombo.setColumnName("MRQ_TYPE_DESC");
    mrqTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    titlePanel.add(mrqTypeCombo,
                   new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumLabel = new JdbLabel();
    delivWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NUM"));
    titlePanel.add(delivWarehNumLabel,
                   new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE, new Insets(0,
        0, 0, 0), 0, 0));
    delivWarehPanel = new JPanel();
    delivWarehPanel.setLayout(new BorderLayout());
    titlePanel.add(delivWarehPanel,
                   new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    delivWarehPanel.add(delivWarehNumField);
    delivWarehFindButton = new JdbButton();
    delivWarehFindButton.setDataSet(masterDataSet);
    delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehPanel.add(delivWarehFindButton, BorderLayout.EAST);
    delivWarehNameLabel = new JdbLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NAME"));
    titlePanel.add(delivWarehNameLabel,
                   new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE, new Insets(0,
        0, 0, 0), 0, 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    // The name is read-only. It is filled only by the warehouse number validation.
    delivWarehNameField.setEditable(false);
    titlePanel.add(delivWarehNameField,
                   new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));
    progressLabel = new JdbLabel();
    progressLabel.setText(DataModel.getDefault().getLabel(
        "MTU.PROGRESS"));
    titlePanel.add(progressLabel,
                   new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE, new Insets(0,
        0, 0, 0), 0, 0));
    progressCombo = new JdbComboBox();
    progressCombo.setEditable(false);
    progressCombo.setDataSet(masterDataSet);
    progressCombo.setColumnName("PROGRESS_DESC");
    titlePanel.add(progressCombo,
                   new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));
    // Rows 0 and 2 hold the mode radios and the document-group combo, with 5-pixel gaps in rows 1
    // and 3. The spacer in row 3 has weighty 1.0 and takes all extra height, keeping the controls
    // at the top.
    GridBagLayout gridBagLayout31 = new GridBagLayout();
    int[] i31 = new int[] {0, 5, 0, 5};
    gridBagLayout31.rowHeights = i31;
    int[] i32 = new int[] {5, 0, 0, 0, 0, 5};
    gridBagLayout31.columnWidths = i32;
    filterModePanel.setLayout(gridBagLayout31);
    modeGroup = new ButtonGroup();
    modelLabel = new JLabel();
    filterModePanel.add(modelLabel,
                        new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    modelLabel.setText(bundle.getString("MODEL"));
    outsourcedRadio = new JRadioButton();
    filterModePanel.add(outsourcedRadio,
                        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    // Outsourced is the initial mode. This matches the column visibility set above, so no listener
    // has to run before the first list.
    outsourcedRadio.setSelected(true);
    outsourcedRadio.setText(bundle.getString("MSG_OUTSOURED_MATERIAL"));
    outsourcedRadio.addItemListener(new ModeRadioItemListener());
    modeGroup.add(outsourcedRadio);
    customerSuppliedRadio = new JRadioButton();
    filterModePanel.add(customerSuppliedRadio,
                        new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    customerSuppliedRadio.setText(bundle.getString(
        "CUSTOMER_SUPPLIED_MATERIAL"));
    customerSuppliedRadio.addItemListener(new ModeRadioItemListener());
    modeGroup.add(customerSuppliedRadio);
    manufactureRadio = new JRadioButton();
    filterModePanel.add(manufactureRadio,
                        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    manufactureRadio.setText(bundle.getString("MANUFACTURE_MATERIAL"));
    manufactureRadio.addItemListener(new ModeRadioItemListener());
    modeGroup.add(manufactureRadio);
    docGroupLabel = new JLabel();
    filterModePanel.add(docGroupLabel,
                        new GridBagConstraints(1, 2, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    docGroupLabel.setText(bundle.getString("DOC_GROUP"));
    docGroupCombo = new JComboBox();
    filterModePanel.add(docGroupCombo,
                        new GridBagConstraints(2, 2, 3, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    // The prototype value keeps the combo narrow, about three characters, whatever the description
    // lengths in the model are.
    docGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 3));
    docGroupCombo.addItemListener(new DocFilterComboItemListener());
    spacerPanel = new JPanel();
    spacerPanel.setLayout(new BorderLayout());
    filterModePanel.add(spacerPanel,
                        new GridBagConstraints(1, 3, 1, 1, 0, 1.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

    // The inherited edit actions are disabled and their buttons hidden, together with the toolbar
    // component that follows the cancel button. Only the list, generate and option controls
    // remain.
    newAction.setEnabled(false);
    newButton.setVisible(false);
    saveAction.setEnabled(false);
    saveButton.setVisible(false);
    cancelAction.setEnabled(false);
    cancelButton.setVisible(false);
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).
        setVisible(false);
    deleteAction.setEnabled(false);
    deleteButton.setVisible(false);
    maxRowsControlEnabled = false;
  }

  /**
   * Reacts to the document-group choice, a boolean code. The grid is emptied and detached first,
   * so rows fetched under the old grouping are never shown with the new columns. This listener has
   * no state check, so it runs on both the deselect and the select event of one change.
   */
  private class DocFilterComboItemListener
      implements java.awt.event.ItemListener {
    public void itemStateChanged(ItemEvent e) {
      listTable.setDataSet(null);
      dataSet.empty();

      // When grouping is on, only the current mode's number column is made visible. The other two
      // were already hidden by the mode listener. When grouping is off, all three are hidden.
      if (BoolStr.getBoolean( ( (CodeValue) docGroupCombo.getSelectedItem()).
                             code.toString())) {
        if (modeGroup.getSelection() == outsourcedRadio.getModel()) {
          dataSet.getColumn("PUC_NUM").setVisible(1);
        }
        else if (modeGroup.getSelection() == customerSuppliedRadio.getModel()) {
          dataSet.getColumn("SLC_NUM").setVisible(1);
        }
        else if (modeGroup.getSelection() == manufactureRadio.getModel()) {
          dataSet.getColumn("MFO_NUM").setVisible(1);
        }
      }
      else {
        dataSet.getColumn("PUC_NUM").setVisible(0);
        dataSet.getColumn("SLC_NUM").setVisible(0);
        dataSet.getColumn("MFO_NUM").setVisible(0);
      }
      // Sort items are rebuilt because the set of visible columns changed. The table is detached
      // and reattached so it rebuilds its columns.
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet, omitSortItems);
      sortListPanel.setItems(sortItems);
      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);

      showStatus();
    }
  }

  /**
   * Switches the grid between modes. Outsourced and manufacture show the DR, RTN, TD and SHT
   * quantities; customer-supplied shows ARV, GB and TR instead. Each mode also shows its own
   * document-number column when grouping is on.
   */
  private class ModeRadioItemListener
      implements java.awt.event.ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // A ButtonGroup switch fires a DESELECTED event on the old radio and a SELECTED event on the
      // new one. Ignoring the first keeps the grid from being rebuilt twice.
      if (e.getStateChange() != ItemEvent.SELECTED) {
        return;
      }
      listTable.setDataSet(null);
      dataSet.empty();

      if (modeGroup.getSelection() == outsourcedRadio.getModel()) {
        dataSet.getColumn("SLC_NUM").setVisible(0);
        dataSet.getColumn("MFO_NUM").setVisible(0);
        dataSet.getColumn("DR_QTY").setVisible(1);
        dataSet.getColumn("RTN_QTY").setVisible(1);
        dataSet.getColumn("ARV_QTY").setVisible(0);
        dataSet.getColumn("GB_QTY").setVisible(0);
        dataSet.getColumn("TD_QTY").setVisible(1);
        dataSet.getColumn("TR_QTY").setVisible(0);
        dataSet.getColumn("SHT_QTY").setVisible(1);

        if (BoolStr.getBoolean( ( (CodeValue) docGroupCombo.getSelectedItem()).
                               code.toString())) {
          dataSet.getColumn("PUC_NUM").setVisible(1);
        }
        else {
          dataSet.getColumn("PUC_NUM").setVisible(0);
        }
      }
      else if (modeGroup.getSelection() == customerSuppliedRadio.getModel()) {
        dataSet.getColumn("PUC_NUM").setVisible(0);
        dataSet.getColumn("MFO_NUM").setVisible(0);
        dataSet.getColumn("DR_QTY").setVisible(0);
        dataSet.getColumn("RTN_QTY").setVisible(0);
        dataSet.getColumn("ARV_QTY").setVisible(1);
        dataSet.getColumn("GB_QTY").setVisible(1);
        dataSet.getColumn("TD_QTY").setVisible(0);
        dataSet.getColumn("TR_QTY").setVisible(1);
        dataSet.getColumn("SHT_QTY").setVisible(0);

        if (BoolStr.getBoolean( ( (CodeValue) docGroupCombo.getSelectedItem()).
                               code.toString())) {
          dataSet.getColumn("SLC_NUM").setVisible(1);
        }
        else {
          dataSet.getColumn("SLC_NUM").setVisible(0);
        }
      }
      else if (modeGroup.getSelection() == manufactureRadio.getModel()) {
        dataSet.getColumn("PUC_NUM").setVisible(0);
        dataSet.getColumn("SLC_NUM").setVisible(0);
        dataSet.getColumn("DR_QTY").setVisible(1);
        dataSet.getColumn("RTN_QTY").setVisible(1);
        dataSet.getColumn("ARV_QTY").setVisible(0);
        dataSet.getColumn("GB_QTY").setVisible(0);
        dataSet.getColumn("TD_QTY").setVisible(1);
        dataSet.getColumn("TR_QTY").setVisible(0);
        dataSet.getColumn("SHT_QTY").setVisible(1);

        if (BoolStr.getBoolean( ( (CodeValue) docGroupCombo.getSelectedItem()).
                               code.toString())) {
          dataSet.getColumn("MFO_NUM").setVisible(1);
        }
        else {
          dataSet.getColumn("MFO_NUM").setVisible(0);
        }
      }
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet, omitSortItems);
      sortListPanel.setItems(sortItems);
      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);

      // The filter panel schema follows the mode, using the same PUC/SLC/MFO codes sent to the
      // server. If neither of the first two radios is selected, MFO is used.
      dataSetFilterPanel.setSchema(outsourcedRadio.isSelected() ? "PUC" :
                                   customerSuppliedRadio.isSelected() ? "SLC" :
                                   "MFO");

      showStatus();
    }
  }

  private class OptionCheckListener
      implements java.awt.event.ActionListener {
    public void actionPerformed(ActionEvent e) {
      titlePanel.setVisible(optionCheck.isSelected());
    }
  }

  /**
   * Fetches the rows for the current choices. BY_DOC carries the document-group code as a data
   * right, and DOC_TYPE carries the mode. bound is the filter passed through from the framework.
   */
  protected Object listEntity(Object bound) throws Exception {
    HashMap dataRights = new HashMap();
    dataRights.put("BY_DOC",
                   ( (CodeValue) docGroupCombo.getSelectedItem()).code.
                   toString());

    HashMap args = new HashMap();
    if (outsourcedRadio.isSelected()) {
      args.put("DOC_TYPE", "PUC");
    }
    else if (customerSuppliedRadio.isSelected()) {
      args.put("DOC_TYPE", "SLC");
    }
    else if (manufactureRadio.isSelected()) {
      args.put("DOC_TYPE", "MFO");
    }

    // bListed is given an empty TransientRecordSet before the call for the server side to fill;
    // that same object is returned as the list data.
    VariantHolder bListed = new VariantHolder();
    bListed.value = new TransientRecordSet();
    VariantHolder rDetails = new VariantHolder();

    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(com.jalratro.crosslink.material.plan.intf.
                  MaterialRequirement.class).list(dataRights, args, bound,
        bListed, rDetails)) {
      throw new RemoteException( (String) rDetails.value);
    }
    return bListed.value;
  }

  /**
   * Attaches a value picker to the product class code condition. The product class dialog supplies
   * the code, or several codes, instead of typed text.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[] {"PROD_CLS_CODE"},
        new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder result) {
        Object value = null;
        RecordSet records;
        if (item.name.equals("PROD_CLS_CODE")) {
          if ( (records = ProductClassSelectDialog.
                          select(
                              MaterialRequirementFrame.this,
                              null, true, false)) != null) {
            // With several selected classes the condition value becomes a String array of codes;
            // with one it is a plain String. For example, picking two classes yields a two-element
            // array.
            if (records.recordCount() > 1) {
              value = new String[records.recordCount()];
              for (int i = 0, count = records.recordCount(); i < count; i++) {
                ( (String[]) value) [i] = records.getRecord(i).getField(
                    "PROD_CLS_CODE").getString();
              }
            }
            else {
              value = records.getRecord(0).getField("PROD_CLS_CODE").getString();
            }
          }
        }

        // Returning false when nothing was picked leaves the condition's result untouched, because
        // result.value is only set for a non-null value.
        if (value != null) {
          result.value = value;
        }

        if (value != null) {
          return true;
        }
        else {
          return false;
        }
      }
    });
  }

  /**
   * Expects the seven-element array from prepareData. Index 0 is the boolean codes for the
   * document-group combo, 1 colours, 2 specs, 3 editions, 4 brands, 5 progress codes and 6 the
   * requirement types allowed for MRQ.
   */
  protected void prepared(Object data) throws Exception {
    RecordSet[] rsArray = (RecordSet[]) data;
    DataSetHelper.loadFromRecordSet(colorDataSet, rsArray[1]);
    DataSetHelper.loadFromRecordSet(specDataSet, rsArray[2]);
    DataSetHelper.loadFromRecordSet(editionDataSet, rsArray[3]);
    DataSetHelper.loadFromRecordSet(brandDataSet, rsArray[4]);
    DataSetHelper.loadFromRecordSet(mrqTypeDataSet, rsArray[6]);

    Vector vec = new Vector();
    // Records are read from last to first, so the combo lists them in reverse order and its first
    // item comes from the last record. This reversal decides which grouping value is preselected.
    for (int i = rsArray[0].recordCount() - 1; i >= 0; i--) {
      vec.add(new CodeValue(rsArray[0].getRecord(i).getField("CODE").getString(),
                            rsArray[0].getRecord(i).getField("DESCRIPTION").
                            getString()));
    }
    docGroupCombo.setModel(new DefaultComboBoxModel(vec));

    RecordSet tempRs = rsArray[5];
    String progress;
    // Only progress codes CK and CN are kept. The loop runs backwards so that deleting index i
    // does not shift the records that are still to be visited.
    for (int i = tempRs.recordCount() - 1; i >= 0; i--) {
      progress = tempRs.getRecord(i).getField("CODE").getString();
      if (progress.equals("CK") ||
          progress.equals("CN")) {
      }
      else {
        tempRs.delete(i);
      }
    }
    DataSetHelper.loadFromRecordSet(progressDataSet, tempRs);

    // Selecting the first entry of each combo writes its code into masterDataSet through the pick
    // list. For the type this also fires the MRQ_TYPE change listener, so delivWarehRequired
    // starts in step with the default type.
    if (mrqTypeDataSet.rowCount() > 0) {
      mrqTypeCombo.setSelectedIndex(0);
    }
    if (progressDataSet.rowCount() > 0) {
      progressCombo.setSelectedIndex(0);
    }

    // The default BOUND filter is EFFECTIVE = "T" AND CANCELLED = "F", encoded and stored as a
    // filter panel variable.
    ConditionTree ct = new ConditionTree();
    ct.setRoot(new ConditionJointNode("AND"));
    ConditionLeafNode effectiveNode = new ConditionLeafNode("EFFECTIVE",
        RecordFieldFormat.STRING, "=");
    effectiveNode.setString("T");
    ct.addChildLast(ct.getRoot(), effectiveNode);
    ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED",
        RecordFieldFormat.STRING, "=");
    cancelledNode.setString("F");
    ct.addChildLast(ct.getRoot(), cancelledNode);
    dataSetFilterPanel.getVariables().put("BOUND", ct.encode());
  }

  /**
   * Gathers everything that prepared needs and sets entityClass to the MaterialRequirement
   * interface. The array order must match the indexes read in prepared.
   */
  protected Object prepareData() throws Exception {
    entityClass = com.jalratro.crosslink.material.plan.intf.
        MaterialRequirement.class;

    RecordSet[] rsArray = new RecordSet[7];
    rsArray[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    rsArray[1] = ColorHelper.getRecordSet();
    rsArray[2] = SpecHelper.getRecordSet();
    rsArray[3] = SysCodeHelper.getRecordSet("EDITION");
    rsArray[4] = BrandHelper.getRecordSet();
    rsArray[5] = SysCodeHelper.getRecordSet("MTU_PROG");
    rsArray[6] = BusinessTypeHelper.getByUserDocType(null, "MRQ");

    // The MRQ entry of the DELIVERABLE_WAREHOUSE_TYPES parameter gives the allowed warehouse unit
    // types, and pipes are turned into semicolons, so "A|B" becomes "A;B". A missing or empty
    // entry falls back to "WH".
    delivWarehTypes = new PatternedCodeTable(SysParameterHelper.getValue(
        "DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {"MRQ"}, null);
    if (delivWarehTypes != null && delivWarehTypes.length() > 0) {
      delivWarehTypes = delivWarehTypes.replaceAll("\\|", ";");
    }
    else {
      delivWarehTypes = "WH";
    }
    return rsArray;
  }

  /**
   * Besides the inherited status, this enables generating only when rows are listed, the mode is
   * outsourced or manufacture, and document grouping is on. For customer-supplied mode, or
   * grouping off, it stays disabled.
   */
  protected void showStatus() {
    super.showStatus();

    generateAction.setEnabled(
        dataSet.rowCount() > 0 &&
        (outsourcedRadio.isSelected() || manufactureRadio.isSelected())
        && BoolStr.getBoolean( ( (CodeValue) docGroupCombo.getSelectedItem()).
                              code.toString()));

    // A null foreground makes the label fall back to its inherited colour, so only required types
    // highlight it.
    delivWarehNumLabel.setForeground(delivWarehRequired ?
                                     SystemColor.activeCaption :
                                     null);
  }

  /**
   * Keeps delivWarehRequired in step with the requirement type. If the code is not found in
   * mrqTypeDataSet, for example when it is cleared, the previous flag value stays.
   */
  private class MrqDataSetMrqTypeColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {
    public void changed(com.borland.dx.dataset.DataSet dataSet,
                        com.borland.dx.dataset.Column column,
                        com.borland.dx.dataset.Variant value) {
      DataRow row = new DataRow(mrqTypeDataSet, new String[] {"MRQ_TYPE"});
      row.setString("MRQ_TYPE", value.getString());
      if (mrqTypeDataSet.locate(row, Locate.FIRST)) {
        delivWarehRequired = BoolStr.getBoolean(mrqTypeDataSet.getString(
            "DELIV_WAREH_REQD"));
      }

      showStatus();
    }
  }

  private class MasterDataSetDelivWarehNumColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {
    /**
     * Runs on every warehouse number change. An empty value nulls the number, id and name
     * together, so a cleared field never leaves a stale id behind.
     */
    public void validate(com.borland.dx.dataset.DataSet dataSet,
                         com.borland.dx.dataset.Column column,
                         com.borland.dx.dataset.Variant value) {
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
        return;
      }

      // The server lookup is skipped only when the cached record from customEdit has the same
      // UNIT_NUM. A typed number, or a picked one edited afterwards, is looked up by owner, number
      // and the allowed types.
      if (currentDelivWareh == null ||
          !currentDelivWareh.getField("UNIT_NUM").getString().equals(value.
          getString())) {
        VariantHolder rRecordSet = new VariantHolder();
        rRecordSet.value = new TransientRecordSet();
        VariantHolder rDetails = new VariantHolder();
        try {
          if (!SysUnitHelper.get( (BigDecimal) Consumer.getDefaultConsumer().
                                 getEnv("OWNER_ID"),
                                 value.getString(), delivWarehTypes, true,
                                 MaterialRequirementFrame.this,
                                 rRecordSet, rDetails)) {
            throw new Exception( (String) rDetails.value);
          }
          // The first returned record is used as the matching warehouse.
          currentDelivWareh = ( (RecordSet) rRecordSet.value).getRecord(0);
        }
        catch (Exception e) {
          // Any lookup failure becomes a DataAwareException with code 1004 tied to the number
          // field, which rejects the value.
          throw new DataAwareException(1004,
                                       e.getMessage(), column, delivWarehNumField);
        }
      }

      dataSet.setBigDecimal("DELIV_WAREH_ID", currentDelivWareh.getField(
          "UNIT_ID").getNumber());
      dataSet.setString("DELIV_WAREH_NAME", currentDelivWareh.getField(
          "UNIT_NAME").getString());
      // The cache is cleared after use, so the next edit looks the number up again unless it comes
      // straight from the dialog.
      currentDelivWareh = null;
    }
  }

  /**
   * The find button's editor opens the owner unit dialog limited to delivWarehTypes. The picked
   * record is cached and its number returned as the new column value, which then passes through
   * validate without a second lookup.
   */
  private class MasterDataSetDelivWarehNumColumnCustomEditListener
      implements com.borland.dx.dataset.ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.
        DataSet dataSet, com.borland.dx.dataset.Column column) {
      RecordSet records;
      if ( (records = SysOwnerUnitSelectDialog.select(
          MaterialRequirementFrame.this, (BigDecimal) Consumer.
          getDefaultConsumer().getEnv("OWNER_ID"), delivWarehTypes,
          "WAREH_OF_DELIV_MODE", "MTAP", null, false, true, null)) != null) {
        currentDelivWareh = records.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(currentDelivWareh.getField("UNIT_NUM").getString());
        return value;
      }

      // Returning null when the dialog is cancelled leaves the current warehouse number unchanged.
      return null;
    }
  }
}
