/*
 * Edits minimum, best and maximum stock limits for pairs of a unit side and a product side, and
 * sends them to the StockPolicy remote service. The mode radios and the scope combo decide the
 * unit key columns, and the dimension checkboxes decide the product key columns; changing either
 * clears the grids whose keys they shape. BuildAction crosses the product grid with the unit grid
 * into the result grid, and ExecuteAction sends the result rows with an environment map on the
 * shared worker. Records picked in dialogs are parked in fields such as prodRecord so column
 * validators can skip a server lookup, and suppressEvents turns several validators off during bulk
 * copies.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.logistics.document.intf.StockPolicy;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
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
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class StockPolicyFrame extends FunctionFrame {

  /**
   * Empty panel in the last column of the dimension row. Its weight of 1.0 takes the spare width,
   * so the dimension checkboxes stay packed to the left.
   */
  private javax.swing.JPanel filterSpacerPanel;

  private javax.swing.JPanel dimensionPanel;

  private javax.swing.JToolBar mainToolBar;

  private javax.swing.JButton closeButton;

  private javax.swing.JButton executeButton;

  /**
   * Assisted input panel at the bottom of the product tab. It is shown through assistInputCheck
   * and reports entered codes to the listener set up in the constructor, which adds or updates
   * product rows.
   */
  private ProductInputPanel productInputPanel;

  private javax.swing.JPanel optionPanel;

  private javax.swing.JLabel modeLabel;

  /**
   * Makes the two mode radios exclusive. Neither radio is selected until prepared selects unit
   * mode.
   */
  private javax.swing.ButtonGroup modeGroup;

  private javax.swing.JRadioButton unitModeButton;

  private javax.swing.JRadioButton warehouseModeButton;

  private javax.swing.JLabel scopeLabel;

  /**
   * Holds CodeValue items built from the STK_LMT_SCP code table. The selected code ("GL", "CP" or
   * "LU"), together with the mode, decides the unit key columns, the visible unit columns and
   * whether the unit tab is enabled.
   */
  private javax.swing.JComboBox scopeComboBox;

  /**
   * Enabled, and checked by default, only under scope "GL". ExecuteAction sends its state to the
   * server as RSV_UNIT "T" or "F".
   */
  private javax.swing.JCheckBox reserveUnitCheck;

  private javax.swing.JLabel unitHierLabel;

  /**
   * CodeValue items of the unit hierarchies. The selected id is kept in unitHierId for unit
   * pickers and for unit and warehouse number lookups.
   */
  private javax.swing.JComboBox unitHierCombo;

  private javax.swing.JCheckBox colorCheck;

  private javax.swing.JCheckBox editionCheck;

  private javax.swing.JCheckBox specCheck;

  /**
   * Enabled only while specCheck is checked. When it is checked, SAT_NUM replaces SPEC_ID in the
   * product key, and the spread view and assisted input are disabled.
   */
  private javax.swing.JCheckBox satCheck;

  private javax.swing.JTabbedPane tabbedPane;

  private javax.swing.JPanel resultPanel;

  private javax.swing.JToolBar resultToolBar;

  private javax.swing.JButton resultNewButton;

  private javax.swing.JButton resultDeleteButton;

  private javax.swing.JButton resultClearButton;

  private javax.swing.JButton buildButton;

  private TableScrollPane resultScrollPane;

  /**
   * Result grid. Its rows are what ExecuteAction sends; they come from BuildAction or are entered
   * by hand.
   */
  private JdbTable resultTable;

  private JPanel northPanel;

  private JPanel optionFillerPanel;

  private javax.swing.JCheckBox assistInputCheck;

  private JPanel unitPanel;

  private JToolBar unitToolBar;

  private JButton unitNewButton;

  private JButton unitBatchButton;

  private JButton unitDeleteButton;

  private JButton unitClearButton;

  private TableScrollPane unitScrollPane;

  private JdbTable unitTable;

  private JPanel productPanel;

  private JToolBar productToolBar;

  private JButton productNewButton;

  private JButton productBatchButton;

  private JButton productDeleteButton;

  private JButton productClearButton;

  private JButton productImportButton;

  private TableScrollPane productScrollPane;

  private JdbTable productTable;

  private JPanel southPanel;

  private JCheckBox spreadOutCheck;

  /**
   * Product-side rows hold the class, an optional colour, edition, spec or SAT, and the three
   * limits. CheckBoxItemListener rebuilds its index on the dimension key, so locate calls can find
   * duplicates.
   */
  private StorageDataSet productDataSet;

  /**
   * Pivot view over productDataSet. It is configured in prepared and attached to productTable only
   * while spreadOutCheck is checked.
   */
  private TdDataSet spreadDataSet;

  /**
   * Result rows carry the unit columns and the product columns under the same names. This lets
   * BuildAction copy values across by column name and locate rows by the combined key.
   */
  private StorageDataSet resultDataSet;

  /**
   * Unit-side rows hold a category, a unit or a warehouse, depending on mode and scope.
   */
  private StorageDataSet unitDataSet;

  /**
   * Guards the one-time load in internalFrameOpened. Only the success hook of that load clears it.
   */
  private boolean firstOpen = true;

  /**
   * Set by checkPrivileges on the worker thread and read in the load hook, where a false value
   * raises the frame event.
   */
  private boolean hasPrivilege = false;

  /**
   * These four lookup datasets are filled in prepared from the record sets of prepareData. They
   * back the pick lists of EDITION_DESC, COLOR_CODE and COLOR_NAME, CAT_NAME, and SPEC_NUM and
   * SPEC_NAME in both the product and result grids.
   */
  private StorageDataSet editionDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet categoryDataSet;

  private StorageDataSet specDataSet;

  /**
   * Id of the selected unit hierarchy, or null when nothing or a blank id is selected. It is
   * passed to the unit pickers, to the batch unit add and to the unit and warehouse number
   * lookups.
   */
  private String unitHierId = null;

  /**
   * One worker serves both the initial load and ExecuteAction. Each use sets its own worker body
   * and hook before calling start.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * These five records carry what dialogs, batch adds, import and assisted input have already
   * fetched over to the column validators. The matching validator uses such a record instead of a
   * server query, and then sets it back to null. For class, unit and warehouse this happens only
   * when the record's code equals the new value; the product code and colour validators use their
   * record whenever it is set.
   */
  private Record prodClsRecord = null;

  private Record prodRecord = null;

  private Record colorRecord = null;

  private Record unitRecord = null;

  private Record warehRecord = null;

  /**
   * Raised by ProdImportAction and BuildAction around their copies. While it is set, the SAT,
   * class code, colour id, unit number and warehouse number validators return at once. The product
   * code and limit validators do not read it.
   */
  private boolean suppressEvents = false;

  /**
   * Read on the worker in prepareData and handed to productInputPanel at the end of prepared.
   */
  private boolean freezeAtWrong;

  /**
   * Frame-specific messages from the package's Res bundle, loaded once when the class is
   * initialised.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(StockPolicyFrame.class.getPackage().getName() + ".Res");

  /**
   * Each action may be shared by a button and is enabled or disabled centrally, in showStatus and
   * in the option listeners.
   */
  private UnitNewAction unitNewAction = new UnitNewAction();

  private UnitBatchAction unitBatchAction = new UnitBatchAction();

  private UnitDeleteAction unitDeleteAction = new UnitDeleteAction();

  private UnitClearAction unitClearAction = new UnitClearAction();

  private ProdNewAction prodNewAction = new ProdNewAction();

  private ProdBatchAction prodBatchAction = new ProdBatchAction();

  private ProdDeleteAction prodDeleteAction = new ProdDeleteAction();

  private ProdClearAction prodClearAction = new ProdClearAction();

  private ProdImportAction prodImportAction = new ProdImportAction();

  private ResultNewAction resultNewAction = new ResultNewAction();

  private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();

  private ResultClearAction resultClearAction = new ResultClearAction();

  private BuildAction buildAction = new BuildAction();

  private CloseAction closeAction = new CloseAction();

  private ExecuteAction executeAction = new ExecuteAction();

  /**
     * Construct a StockPolicyFrame object.
     */
  public StockPolicyFrame() {
    // These bounds are superseded by pack below, which sizes the frame from the preferred sizes of
    // its content.
    setBounds(0,0,800,600);

    try {
      // Builds every control, dataset and column. The listener assigned below relies on
      // productInputPanel, which is created here.
      buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();

    // Assisted input adds or updates product rows from scanned or typed codes. It is ignored while
    // the product grid is read-only.
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet recordSet) {
        if (!productTable.isEditable()) {
          return;
        }

        int i;
        String prodCode;
        boolean found;
        BigDecimal qty;
        // The current edit is posted first so locate sees committed rows.
        productDataSet.post();

        // Duplicates are found by PROD_CODE alone. Assisted input can be turned on only when
        // colour, edition and spec are all checked, so a code then stands for a single row.
        DataRow lookupRow = new DataRow(productDataSet,"PROD_CODE");
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        for (i = 0; i < recordSet.recordCount(); i++) {
          prodRecord = recordSet.getRecord(i);
          prodCode = prodRecord.getField("PROD_CODE").getString();
          qty = prodRecord.getField("QTY").getNumber();
          found = false;
          lookupRow.setString("PROD_CODE",prodCode);
          if (productDataSet.locate(lookupRow,Locate.FIRST)) {
            // An existing code fails when the panel is neither accumulating nor overwriting.
            // Otherwise all three limits are either increased by the quantity or replaced by it.
            // Example: BEST 5 with input 3 gives 8 when accumulating and 3 when overwriting.
            if (!accumulative && !overwrite) {
              // The loop stops at the first duplicate. Rows added or updated earlier in the same
              // batch stay in the grid.
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                  new Object[] {DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),prodCode}));
            } else {
              found = true;

              // The located row is edited in place. Each limit setter runs the limit validator, so
              // a sum or replacement that breaks the MIN, BEST, MAX order among non-zero values is
              // rejected.
              productDataSet.editRow();
              productDataSet.setBigDecimal("BEST_STK",accumulative ? productDataSet.getBigDecimal("BEST_STK").add(qty) : qty);
              productDataSet.setBigDecimal("MIN_STK",accumulative ? productDataSet.getBigDecimal("MIN_STK").add(qty) : qty);
              productDataSet.setBigDecimal("MAX_STK",accumulative ? productDataSet.getBigDecimal("MAX_STK").add(qty) : qty);
              productDataSet.post();
              // prodRecord is dropped after an update so a later code edit queries the server.
              prodRecord = null;
              productDataSet.goToRow(productDataSet.getRow());
            }
          }

          if (!found) {
            productDataSet.insertRow(false);
            // prodRecord is set before PROD_CODE so the code validator fills ids from this record
            // without a remote lookup.
            prodRecord = recordSet.getRecord(i);
            productDataSet.setString("PROD_CODE",prodCode);
            // A new row starts with all three limits equal to the entered quantity. For example,
            // input 4 gives MIN 4, BEST 4 and MAX 4, which the limit validator accepts.
            productDataSet.setBigDecimal("BEST_STK",qty);
            productDataSet.setBigDecimal("MIN_STK",qty);
            productDataSet.setBigDecimal("MAX_STK",qty);
            productDataSet.post();
          }
        }
        // Row counts may have changed, so the action and control state is refreshed.
        showStatus();
      }
    };
  }

  /**
     * Build all components.
     * @throws Exception
     */
  private void buildComponents() throws Exception {
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    setClosable(true);
    // Closing is handled by the frame listener, which interrupts the worker before disposal, so
    // the default close is disabled.
    this.addInternalFrameListener(new ThisInternalFrameListener());
    setTitle(DataModel.getDefault().getCaption("STOCK_POLICY"));
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // The lookup datasets are created before any column refers to them in a PickListDescriptor.
    // They stay empty until prepared loads them.
    productDataSet = new StorageDataSet();
    resultDataSet = new StorageDataSet();
    unitDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    categoryDataSet = new StorageDataSet();
    mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text after setAction leaves an icon-only button. The action's SHORT_DESCRIPTION
    // still supplies the tooltip.
    closeButton.setText("");
    mainToolBar.add(closeButton);
    mainToolBar.addSeparator();

    executeButton = new JButton();
    executeButton.setAction(executeAction);
    executeButton.setText("");
    mainToolBar.add(executeButton);

    optionPanel = new JPanel();
    GridBagLayout gbl_optionPanel = new GridBagLayout();
    // Column plan: 1 holds the mode label, 2 and 3 the mode radios, 5 and 6 the scope, 8 and 9 the
    // hierarchy, and 10 the filler. Columns 0, 4 and 7 are 5-pixel gaps. Rows 1 and 3 are 5-pixel
    // gaps, and row 2 holds the reserve check and the dimension checkboxes.
    gbl_optionPanel.columnWidths = new int[] {5,0,0,0,5,0,0,5,0,5,5};
    gbl_optionPanel.rowHeights = new int[] {0,5,0,5};
    optionPanel.setLayout(gbl_optionPanel);
    optionPanel.setBorder(new TitledBorder(null,DataModel.getDefault().getCaption("OPTION"),TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION,null,null));
    modeLabel = new JLabel();
    modeLabel.setText(DataModel.getDefault().getLabel("MODE"));
    optionPanel.add(modeLabel,new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
        new Insets(0,0,0,0),0,0));

    modeGroup = new ButtonGroup();

    unitModeButton = new JRadioButton();
    unitModeButton.setText(DataModel.getDefault().getCaption("SYS_UNIT_CLSF"));
    // Each radio gets its own ModeActionListener. ActionEvents come from clicks, so the
    // setSelected call in prepared does not run it.
    unitModeButton.addActionListener(new ModeActionListener());
    modeGroup.add(unitModeButton);
    optionPanel.add(unitModeButton,new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
        new Insets(0,0,0,0),0,0));

    warehouseModeButton = new JRadioButton();
    warehouseModeButton.setText(resourceBundle.getString("MSG_BY_WAREHOUSE"));
    warehouseModeButton.addActionListener(new ModeActionListener());
    modeGroup.add(warehouseModeButton);
    optionPanel.add(warehouseModeButton,new GridBagConstraints(3,0,1,1,0.0,0.0,GridBagConstraints.WEST,
        GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

    scopeLabel = new JLabel();
    scopeLabel.setText(DataModel.getDefault().getLabel("SCOPE"));
    optionPanel.add(scopeLabel,new GridBagConstraints(5,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
        new Insets(0,0,0,0),0,0));

    scopeComboBox = new JComboBox();
    // Scope changes rebuild the unit and result layouts. prepared also calls this listener by hand
    // after it fills the combo.
    scopeComboBox.addItemListener(new ScopeComboItemListener());
    optionPanel.add(scopeComboBox,new GridBagConstraints(6,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
        new Insets(0,0,0,0),0,0));

    unitHierLabel = new JLabel();
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    optionPanel.add(unitHierLabel,new GridBagConstraints(8,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
        new Insets(0,0,0,0),0,0));

    unitHierCombo = new JComboBox();
    // The prototype value fixes the combo width at twelve characters whatever the hierarchy names
    // are.
    unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',12));
    unitHierCombo.addItemListener(new UnitHierComboItemListener());
    optionPanel.add(unitHierCombo,new GridBagConstraints(9,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
        new Insets(0,0,0,0),0,0));

    optionFillerPanel = new JPanel();
    // A weight of 1.0 on the filler takes the spare width, so the option controls stay packed to
    // the left.
    optionPanel.add(optionFillerPanel,new GridBagConstraints(10,0,1,1,1.0,0.0,GridBagConstraints.CENTER,
        GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

    northPanel = new JPanel();
    northPanel.setLayout(new BorderLayout());
    northPanel.add(mainToolBar,BorderLayout.NORTH);
    // The option panel takes the centre of northPanel, under the main toolbar.
    northPanel.add(optionPanel);

    reserveUnitCheck = new JCheckBox();
    reserveUnitCheck.setText(resourceBundle.getString("MSG_RESERVE_UNIT_SETTING"));
    // Placed in row 2 and spanning the mode columns 1 to 3.
    optionPanel.add(reserveUnitCheck,new GridBagConstraints(1,2,3,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
        new Insets(0,0,0,0),0,0));

    dimensionPanel = new JPanel();
    GridBagLayout gbl_dimensionPanel = new GridBagLayout();
    gbl_dimensionPanel.columnWidths = new int[] {0,0,0,0,7};
    dimensionPanel.setLayout(gbl_dimensionPanel);
    // The dimension checkboxes share row 2 under the scope and hierarchy columns 5 to 9.
    optionPanel.add(dimensionPanel,new GridBagConstraints(5,2,5,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,
        new Insets(0,0,0,0),0,0));

    colorCheck = new JCheckBox();
    dimensionPanel.add(colorCheck,new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,
        new Insets(0,0,0,0),0,0));
    colorCheck.setText(DataModel.getDefault().getCaption("COLOR"));
    // All four dimension checkboxes use CheckBoxItemListener. Toggling any of them empties the
    // product and result grids and rebuilds the product index.
    colorCheck.addItemListener(new CheckBoxItemListener());

    specCheck = new JCheckBox();
    dimensionPanel.add(specCheck,new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,
        0,0,0),0,0));
    specCheck.setText(DataModel.getDefault().getCaption("SPEC"));
    specCheck.addItemListener(new CheckBoxItemListener());

    editionCheck = new JCheckBox();
    dimensionPanel.add(editionCheck,new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,
        0,0,0),0,0));
    editionCheck.addItemListener(new CheckBoxItemListener());
    editionCheck.setText(DataModel.getDefault().getCaption("PROD_CLS.EDITION"));

    satCheck = new JCheckBox();
    dimensionPanel.add(satCheck,new GridBagConstraints(3,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,
        0),0,0));
    satCheck.setText(DataModel.getDefault().getCaption("SAT"));
    satCheck.addItemListener(new CheckBoxItemListener());

    filterSpacerPanel = new JPanel();
    filterSpacerPanel.setLayout(new BorderLayout());
    dimensionPanel.add(filterSpacerPanel,new GridBagConstraints(4,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,
        new Insets(0,0,0,0),0,0));

    productToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getLabel("TOOL_BAR_OF"),
        new Object[] {DataModel.getDefault().getCaption("PRODUCT")}));
    productNewButton = new JButton();
    productNewButton.setAction(prodNewAction);
    productNewButton.setText("");

    productBatchButton = new JButton();
    productBatchButton.setAction(prodBatchAction);
    productBatchButton.setText("");
    productDeleteButton = new JButton();
    productDeleteButton.setAction(prodDeleteAction);
    productDeleteButton.setText("");

    productClearButton = new JButton();
    productClearButton.setAction(prodClearAction);
    productClearButton.setText("");
    productToolBar.add(productNewButton);

    productToolBar.add(productBatchButton);
    productToolBar.add(productDeleteButton);

    productToolBar.add(productClearButton);
    productImportButton = new JButton();
    productImportButton.setAction(prodImportAction);
    productImportButton.setText("");
    productToolBar.addSeparator();
    // Import sits after a separator. showStatus enables it only in category mode without SAT.
    productToolBar.add(productImportButton);

    assistInputCheck = new JCheckBox();
    assistInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
    assistInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    productToolBar.addSeparator();
    productToolBar.add(assistInputCheck);

    spreadOutCheck = new JCheckBox();
    // An ActionListener is used because setSelected fires no ActionEvent. The rollback in
    // DetailSpreadedCheckActionListener can therefore flip the box without re-entering the
    // listener.
    spreadOutCheck.addActionListener(new DetailSpreadedCheckActionListener());
    spreadOutCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));

    productToolBar.add(spreadOutCheck);
    // The spread key and value settings are filled in prepared, once the spec values have been
    // loaded.
    spreadDataSet = new TdDataSet();
    Column productModelColumn1 = new Column();
    productModelColumn1.setVisible(0);
    // Each column takes its name from the field part of its model, as later calls such as
    // getColumn("PROD_CODE") show. Hidden id columns hold the keys behind the visible codes.
    productModelColumn1.setModel("PRODUCT.PROD_ID");
    Column productModelColumn2 = new Column();
    productModelColumn2.addColumnCustomEditListener(new ProdDataSetProdCodeColumnCustomEditListener());
    productModelColumn2.addColumnChangeListener(new ProdDataSetProdCodeColumnChangeListener());
    productModelColumn2.setVisible(0);
    // PROD_CODE starts hidden and without a custom editor. CheckBoxItemListener turns both on when
    // colour, edition and spec are all checked.
    productModelColumn2.setCustomEditable(false);
    productModelColumn2.setModel("PRODUCT.PROD_CODE");
    Column productClassModelColumn1 = new Column();
    productClassModelColumn1.setModel("PROD_CLS.PROD_CLS_ID");
    productClassModelColumn1.setVisible(0);
    Column productClassModelColumn2 = new Column();
    productClassModelColumn2.setCustomEditable(true);
    // Typing or picking a class code resolves the class through
    // ProdDataSetProdClsCodeColumnChangeListener, which also fills PROD_NAME and SPEC_GRP_ID.
    productClassModelColumn2.addColumnCustomEditListener(new ProdDataSetProdClsCodeColumnCustomEditListener());
    productClassModelColumn2.addColumnChangeListener(new ProdDataSetProdClsCodeColumnChangeListener());
    productClassModelColumn2.setModel("PROD_CLS.PROD_CLS_CODE");
    // The highlighted header marks the columns the user fills in. Name columns filled by lookups
    // keep the default colour.
    productClassModelColumn2.setHeaderForeground(SystemColor.activeCaption);
    Column productClassModelColumn5 = new Column();
    productClassModelColumn5.setModel("PROD_CLS.PROD_NAME");
    productClassModelColumn5.setEditable(false);
    Column productClassModelColumn3 = new Column();
    productClassModelColumn3.setVisible(0);
    productClassModelColumn3.setModel("PROD_CLS.EDITION");
    Column productClassModelColumn4 = new Column();
    productClassModelColumn4.setHeaderForeground(SystemColor.activeCaption);
    productClassModelColumn4.setModel("SYS_CODE_DESC.EDITION_DESC");
    // Choosing a description writes the matching CODE of editionDataSet into EDITION. The cell
    // shows the DESCRIPTION for the stored EDITION.
    productClassModelColumn4.setPickList(new PickListDescriptor(editionDataSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},
        new String[] {"EDITION"},"DESCRIPTION",true));
    Column colorModelColumn1 = new Column();
    colorModelColumn1.setVisible(0);
    colorModelColumn1.setModel("COLOR.COLOR_ID");
    // A COLOR_ID change is either checked against the row's class or, for a colour picked without
    // a class, used to fill that class.
    colorModelColumn1.addColumnChangeListener(new ProdDataSetColorIdColumnChangeListener());
    Column colorModelColumn2 = new Column();
    colorModelColumn2.setCustomEditable(true);
    colorModelColumn2.setModel("COLOR.COLOR_CODE");
    colorModelColumn2.setHeaderForeground(SystemColor.activeCaption);
    colorModelColumn2.setCustomEditable(true);
    colorModelColumn2.addColumnCustomEditListener(new ProdDataSetColorCodeCustomEditListener());
    // The colour code and name are shown through pick lists on colorDataSet keyed by COLOR_ID, so
    // setting COLOR_ID is enough to display them.
    colorModelColumn2.setCalcType(3);
    colorModelColumn2.setPickList(new PickListDescriptor(colorDataSet,new String[] {"COLOR_ID"},new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"},"COLOR_CODE",true));
    Column colorModelColumn3 = new Column();
    colorModelColumn3.setModel("COLOR.COLOR_NAME");
    colorModelColumn3.setEditable(false);
    colorModelColumn3.setPickList(new PickListDescriptor(colorDataSet,new String[] {"COLOR_ID"},new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"},"COLOR_NAME",true));
    Column specModelColumn1 = new Column();
    specModelColumn1.setVisible(0);
    specModelColumn1.setModel("SPEC.SPEC_ID");
    Column specModelColumn2 = new Column();
    specModelColumn2.setVisible(0);
    // SPEC_GRP_ID is set by the class lookup. The SAT lookup and the header grouping set up in
    // prepared both read it.
    specModelColumn2.setModel("PROD_CLS.SPEC_GRP_ID");
    Column specModelColumn3 = new Column();
    specModelColumn3.setModel("SPEC.SPEC_NUM");
    specModelColumn3.setHeaderForeground(SystemColor.activeCaption);
    specModelColumn3.setPickList(new PickListDescriptor(specDataSet,new String[] {"SPEC_ID"},new String[] {"SPEC_NUM"},new String[] {
        "SPEC_ID"},"SPEC_NUM",true));
    // The spec columns start hidden. CheckBoxItemListener shows them while spec is checked and SAT
    // is not.
    specModelColumn3.setVisible(0);
    Column specModelColumn5 = new Column();
    specModelColumn5.setModel("SPEC.SPEC_NAME");
    specModelColumn5.setVisible(0);
    specModelColumn5.setPickList(new PickListDescriptor(specDataSet,new String[] {"SPEC_ID"},new String[] {"SPEC_NAME"},new String[] {
        "SPEC_ID"},"SPEC_NAME",true));
    specModelColumn5.setEditable(false);
    Column satModelColumn1 = new Column();
    satModelColumn1.setModel("SAT.SAT_ID");
    satModelColumn1.setVisible(0);
    Column satModelColumn2 = new Column();
    satModelColumn2.setHeaderForeground(SystemColor.activeCaption);
    satModelColumn2.setModel("SAT.SAT_NUM");
    // SAT_NUM resolves SAT_ID within the row's spec group.
    satModelColumn2.addColumnChangeListener(new ProdDataSetSatNumColumnChangeListener());
    Column satModelColumn3 = new Column();
    satModelColumn3.setModel("SAT.SAT_NAME");
    satModelColumn3.setVisible(0);
    satModelColumn3.setEditable(false);
    Column warehStkLmtModelColumn3 = new Column();
    warehStkLmtModelColumn3.setHeaderForeground(SystemColor.activeCaption);
    warehStkLmtModelColumn3.setModel("WAREH_STK_LMT.MIN_STK");
    // The three limit columns share one validator that keeps their order among non-zero values.
    // The grid order is MIN, BEST, MAX.
    warehStkLmtModelColumn3.addColumnChangeListener(new ProdAndResultDataSetQtyColumnChangeListener());
    Column warehStkLmtModelColumn2 = new Column();
    warehStkLmtModelColumn2.setHeaderForeground(SystemColor.activeCaption);
    warehStkLmtModelColumn2.setModel("WAREH_STK_LMT.BEST_STK");
    warehStkLmtModelColumn2.addColumnChangeListener(new ProdAndResultDataSetQtyColumnChangeListener());
    Column warehStkLmtModelColumn1 = new Column();
    warehStkLmtModelColumn1.setHeaderForeground(SystemColor.activeCaption);
    warehStkLmtModelColumn1.setModel("WAREH_STK_LMT.MAX_STK");
    warehStkLmtModelColumn1.addColumnChangeListener(new ProdAndResultDataSetQtyColumnChangeListener());

    // The order of this array is the grid's column order.
    productDataSet.setColumns(new Column[] {productModelColumn1,productModelColumn2,productClassModelColumn1,productClassModelColumn2,
        productClassModelColumn5,productClassModelColumn3,productClassModelColumn4,colorModelColumn1,colorModelColumn2,colorModelColumn3,
        specModelColumn1,specModelColumn2,specModelColumn3,specModelColumn5,satModelColumn1,satModelColumn2,satModelColumn3,
        warehStkLmtModelColumn3,warehStkLmtModelColumn2,warehStkLmtModelColumn1});

    productDataSet.open();
    // Inserts and deletes on products only refresh the action state. Unlike units and results,
    // product rows get no check before they are added.
    productDataSet.addEditListener(new ProdEditListener());
    productTable = new JdbTable();
    productTable.setName("productTable");
    productTable.setDataSet(productDataSet);
    productScrollPane = new TableScrollPane();
    productScrollPane.setViewportView(productTable);
    // Scroll pane sizes are given in row heights so they scale with the table font.
    productScrollPane.setPreferredSize(new Dimension(productTable.getRowHeight() * 35,productTable.getRowHeight() * 18));
    productPanel = new JPanel();
    productPanel.setLayout(new BorderLayout());
    productPanel.add(productToolBar,BorderLayout.NORTH);
    productPanel.add(productScrollPane);
    productInputPanel = new ProductInputPanel();
    productInputPanel.setVisible(false);
    // Hidden until assistInputCheck is checked.
    productPanel.add(productInputPanel,BorderLayout.SOUTH);

    unitToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getLabel("TOOL_BAR_OF"),new Object[] {
        DataModel.getDefault().getCaption("SYS_UNIT")}));
    unitNewButton = new JButton();
    unitToolBar.add(unitNewButton);
    unitNewButton.setAction(unitNewAction);
    unitNewButton.setText("");

    unitBatchButton = new JButton();
    unitToolBar.add(unitBatchButton);
    unitBatchButton.setAction(unitBatchAction);
    unitBatchButton.setText("");

    unitDeleteButton = new JButton();
    unitToolBar.add(unitDeleteButton);
    unitDeleteButton.setAction(unitDeleteAction);
    unitDeleteButton.setText("");

    unitClearButton = new JButton();
    unitToolBar.add(unitClearButton);
    unitClearButton.setAction(unitClearAction);
    unitClearButton.setText("");
    unitDataSet = new StorageDataSet();
    Column CATModelColumn1 = new Column();
    CATModelColumn1.setVisible(0);
    CATModelColumn1.setModel("CAT_STK_LMT.CAT_ID");
    // Setting CAT_ID, directly or through the CAT_NAME pick list, can enable batch unit add.
    CATModelColumn1.addColumnChangeListener(new UnitDataSetCatNameChangeListener());
    Column CATModelColumn2 = new Column();
    CATModelColumn2.setModel("SYS_CODE_DESC.CAT_NAME");
    CATModelColumn2.setHeaderForeground(SystemColor.activeCaption);
    // The category pick list maps categoryDataSet CODE into CAT_ID and shows DESCRIPTION. The
    // category code type was read from a system parameter in prepareData.
    CATModelColumn2.setPickList(new PickListDescriptor(categoryDataSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},new String[] {
        "CAT_ID"},"DESCRIPTION",true));
    Column sysUnitModelColumn1 = new Column();
    sysUnitModelColumn1.setModel("SYS_UNIT.UNIT_ID");
    sysUnitModelColumn1.setVisible(0);
    Column sysUnitModelColumn2 = new Column();
    sysUnitModelColumn2.setModel("SYS_UNIT_OWNER.UNIT_NUM");
    sysUnitModelColumn2.setHeaderForeground(SystemColor.activeCaption);
    sysUnitModelColumn2.setCustomEditable(true);
    sysUnitModelColumn2.addColumnChangeListener(new UnitDataSetUnitNumChangeListener());
    // UNIT_NUM is resolved against the selected hierarchy, and its custom editor opens a picker
    // limited to that hierarchy.
    sysUnitModelColumn2.addColumnCustomEditListener(new UnitDataSetUnitNumColumnCustomEditListener());
    Column sysUnitModelColumn3 = new Column();
    sysUnitModelColumn3.setModel("SYS_UNIT.UNIT_NAME");
    sysUnitModelColumn3.setEditable(false);
    Column warehModelColumn1 = new Column();
    warehModelColumn1.setVisible(0);
    warehModelColumn1.setModel("WAREH.WAREH_ID");
    Column warehModelColumn2 = new Column();
    warehModelColumn2.setModel("WAREH.WAREH_NUM");
    warehModelColumn2.addColumnCustomEditListener(new UnitDataSetWarehNumColumnCustomEditListener());
    warehModelColumn2.addColumnChangeListener(new UnitDataSetWarehNumChangeListener());
    warehModelColumn2.setHeaderForeground(SystemColor.activeCaption);
    // WAREH_NUM maps a hierarchy node onto WAREH_ID and WAREH_NAME.
    warehModelColumn2.setCustomEditable(true);
    Column warehModelColumn3 = new Column();
    warehModelColumn3.setEditable(false);
    warehModelColumn3.setModel("WAREH.WAREH_NAME");
    unitDataSet.setColumns(new Column[] {CATModelColumn1,CATModelColumn2,sysUnitModelColumn1,sysUnitModelColumn2,sysUnitModelColumn3,
        warehModelColumn1,warehModelColumn2,warehModelColumn3});
    unitDataSet.open();
    // Unit rows are checked before they are added, against the key columns of the current mode and
    // scope.
    unitDataSet.addEditListener(new UnitEditListener());
    unitTable = new JdbTable();
    unitTable.setName("unitTable");
    unitTable.setDataSet(unitDataSet);
    unitScrollPane = new TableScrollPane();
    unitScrollPane.setViewportView(unitTable);
    // The unit grid is sized to five rows, the product and result grids to eighteen.
    unitScrollPane.setPreferredSize(new Dimension(unitTable.getRowHeight() * 25,unitTable.getRowHeight() * 5));
    unitPanel = new JPanel();
    unitPanel.setLayout(new BorderLayout());
    unitPanel.add(unitToolBar,BorderLayout.NORTH);
    unitPanel.add(unitScrollPane);

    resultToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getLabel("TOOL_BAR_OF"),new Object[] {
        DataModel.getDefault().getCaption("RESULT")}));
    resultNewButton = new JButton();
    resultToolBar.add(resultNewButton);
    resultNewButton.setAction(resultNewAction);
    resultNewButton.setText("");

    resultDeleteButton = new JButton();
    resultToolBar.add(resultDeleteButton);
    resultDeleteButton.setAction(resultDeleteAction);
    resultDeleteButton.setText("");

    resultClearButton = new JButton();
    resultToolBar.add(resultClearButton);
    resultClearButton.setAction(resultClearAction);
    resultClearButton.setText("");
    resultToolBar.addSeparator();
    buildButton = new JButton();
    resultToolBar.add(buildButton);
    buildButton.setAction(buildAction);
    buildButton.setText("");
    // Result columns repeat the unit and product columns with the same models and listeners, so
    // values typed straight into the result grid are resolved in the same way.
    resultDataSet = new StorageDataSet();
    Column CATModelColumn4 = new Column();
    CATModelColumn4.setVisible(0);
    CATModelColumn4.setModel("CAT_STK_LMT.CAT_ID");
    Column CATModelColumn5 = new Column();
    CATModelColumn5.setModel("SYS_CODE_DESC.CAT_NAME");
    CATModelColumn5.setHeaderForeground(SystemColor.activeCaption);
    CATModelColumn5.setPickList(new PickListDescriptor(categoryDataSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},new String[] {
        "CAT_ID"},"DESCRIPTION",true));
    Column sysUnitModelColumn4 = new Column();
    sysUnitModelColumn4.setModel("SYS_UNIT.UNIT_ID");
    sysUnitModelColumn4.setVisible(0);
    Column sysUnitModelColumn5 = new Column();
    sysUnitModelColumn5.setModel("SYS_UNIT_OWNER.UNIT_NUM");
    sysUnitModelColumn5.setHeaderForeground(SystemColor.activeCaption);
    sysUnitModelColumn5.setCustomEditable(true);
    sysUnitModelColumn5.addColumnChangeListener(new UnitDataSetUnitNumChangeListener());
    sysUnitModelColumn5.addColumnCustomEditListener(new UnitDataSetUnitNumColumnCustomEditListener());
    Column sysUnitModelColumn6 = new Column();
    sysUnitModelColumn6.setModel("SYS_UNIT.UNIT_NAME");
    sysUnitModelColumn6.setEditable(false);
    Column warehModelColumn4 = new Column();
    warehModelColumn4.setVisible(0);
    warehModelColumn4.setModel("WAREH.WAREH_ID");
    Column warehModelColumn5 = new Column();
    warehModelColumn5.setModel("WAREH.WAREH_NUM");
    warehModelColumn5.addColumnCustomEditListener(new UnitDataSetWarehNumColumnCustomEditListener());
    warehModelColumn5.addColumnChangeListener(new UnitDataSetWarehNumChangeListener());
    warehModelColumn5.setHeaderForeground(SystemColor.activeCaption);
    warehModelColumn5.setCustomEditable(true);
    Column warehModelColumn6 = new Column();
    warehModelColumn6.setEditable(false);
    warehModelColumn6.setModel("WAREH.WAREH_NAME");
    // WAREH_NAME starts hidden in the result grid but visible in the unit grid.
    // ScopeComboItemListener shows it in both when warehouse mode uses scope "LU".
    warehModelColumn6.setVisible(0);
    Column productClassModelColumn6 = new Column();
    productClassModelColumn6.setModel("PROD_CLS.PROD_CLS_ID");
    productClassModelColumn6.setVisible(0);
    Column productClassModelColumn7 = new Column();
    productClassModelColumn7.setCustomEditable(true);
    productClassModelColumn7.addColumnCustomEditListener(new ProdDataSetProdClsCodeColumnCustomEditListener());
    productClassModelColumn7.addColumnChangeListener(new ProdDataSetProdClsCodeColumnChangeListener());
    productClassModelColumn7.setModel("PROD_CLS.PROD_CLS_CODE");
    productClassModelColumn7.setHeaderForeground(SystemColor.activeCaption);
    Column productClassModelColumn8 = new Column();
    productClassModelColumn8.setModel("PROD_CLS.PROD_NAME");
    productClassModelColumn8.setEditable(false);
    Column productClassModelColumn9 = new Column();
    productClassModelColumn9.setVisible(0);
    productClassModelColumn9.setModel("PROD_CLS.EDITION");
    Column productClassModelColumn10 = new Column();
    productClassModelColumn10.setHeaderForeground(SystemColor.activeCaption);
    productClassModelColumn10.setModel("SYS_CODE_DESC.EDITION_DESC");
    productClassModelColumn10.setPickList(new PickListDescriptor(editionDataSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},
        new String[] {"EDITION"},"DESCRIPTION",true));
    Column colorModelColumn4 = new Column();
    colorModelColumn4.setVisible(0);
    colorModelColumn4.setModel("COLOR.COLOR_ID");
    colorModelColumn4.addColumnChangeListener(new ProdDataSetColorIdColumnChangeListener());
    Column colorModelColumn5 = new Column();
    colorModelColumn5.setHeaderForeground(SystemColor.activeCaption);
    colorModelColumn5.setModel("COLOR.COLOR_CODE");
    colorModelColumn5.setCustomEditable(true);
    colorModelColumn5.addColumnCustomEditListener(new ProdDataSetColorCodeCustomEditListener());
    colorModelColumn5.setCalcType(3);
    colorModelColumn5.setPickList(new PickListDescriptor(colorDataSet,new String[] {"COLOR_ID"},new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"},"COLOR_CODE",true));
    Column colorModelColumn6 = new Column();
    colorModelColumn6.setModel("COLOR.COLOR_NAME");
    colorModelColumn6.setEditable(false);
    colorModelColumn6.setPickList(new PickListDescriptor(colorDataSet,new String[] {"COLOR_ID"},new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"},"COLOR_NAME",true));
    Column specModelColumn4 = new Column();
    specModelColumn4.setVisible(0);
    specModelColumn4.setModel("SPEC.SPEC_ID");
    Column specModelColumn8 = new Column();
    specModelColumn8.setVisible(0);
    specModelColumn8.setModel("PROD_CLS.SPEC_GRP_ID");
    Column specModelColumn6 = new Column();
    specModelColumn6.setModel("SPEC.SPEC_NUM");
    specModelColumn6.setHeaderForeground(SystemColor.activeCaption);
    specModelColumn6.setPickList(new PickListDescriptor(specDataSet,new String[] {"SPEC_ID"},new String[] {"SPEC_NUM"},new String[] {
        "SPEC_ID"},"SPEC_NUM",true));
    specModelColumn6.setVisible(0);
    Column specModelColumn7 = new Column();
    specModelColumn7.setModel("SPEC.SPEC_NAME");
    specModelColumn7.setVisible(0);
    specModelColumn7.setPickList(new PickListDescriptor(specDataSet,new String[] {"SPEC_ID"},new String[] {"SPEC_NAME"},new String[] {
        "SPEC_ID"},"SPEC_NAME",true));
    specModelColumn7.setEditable(false);
    Column satModelColumn4 = new Column();
    satModelColumn4.setModel("SAT.SAT_ID");
    satModelColumn4.setVisible(0);
    Column satModelColumn5 = new Column();
    satModelColumn5.setHeaderForeground(SystemColor.activeCaption);
    satModelColumn5.setModel("SAT.SAT_NUM");
    satModelColumn5.addColumnChangeListener(new ProdDataSetSatNumColumnChangeListener());
    Column satModelColumn6 = new Column();
    satModelColumn6.setModel("SAT.SAT_NAME");
    satModelColumn6.setVisible(0);
    satModelColumn6.setEditable(false);
    Column warehStkLmtModelColumn13 = new Column();
    warehStkLmtModelColumn13.setHeaderForeground(SystemColor.activeCaption);
    warehStkLmtModelColumn13.setModel("WAREH_STK_LMT.MIN_STK");
    warehStkLmtModelColumn13.addColumnChangeListener(new ProdAndResultDataSetQtyColumnChangeListener());
    Column warehStkLmtModelColumn12 = new Column();
    warehStkLmtModelColumn12.setHeaderForeground(SystemColor.activeCaption);
    warehStkLmtModelColumn12.setModel("WAREH_STK_LMT.BEST_STK");
    warehStkLmtModelColumn12.addColumnChangeListener(new ProdAndResultDataSetQtyColumnChangeListener());
    Column warehStkLmtModelColumn11 = new Column();
    warehStkLmtModelColumn11.setHeaderForeground(SystemColor.activeCaption);
    warehStkLmtModelColumn11.setModel("WAREH_STK_LMT.MAX_STK");
    warehStkLmtModelColumn11.addColumnChangeListener(new ProdAndResultDataSetQtyColumnChangeListener());
    resultDataSet.setColumns(new Column[] {CATModelColumn4,CATModelColumn5,sysUnitModelColumn4,sysUnitModelColumn5,sysUnitModelColumn6,
        warehModelColumn4,warehModelColumn5,warehModelColumn6,productClassModelColumn6,productClassModelColumn7,productClassModelColumn8,
        productClassModelColumn9,productClassModelColumn10,colorModelColumn4,colorModelColumn5,colorModelColumn6,specModelColumn4,
        specModelColumn8,specModelColumn6,specModelColumn7,satModelColumn4,satModelColumn5,satModelColumn6,warehStkLmtModelColumn13,
        warehStkLmtModelColumn12,warehStkLmtModelColumn11});
    resultDataSet.open();
    // Every unit and product key must be set before a result row is added.
    resultDataSet.addEditListener(new ResultEditListener());
    resultTable = new JdbTable();
    resultTable.setName("resultTable");
    resultTable.setDataSet(resultDataSet);
    resultScrollPane = new TableScrollPane();
    resultScrollPane.setViewportView(resultTable);
    resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() * 35,resultTable.getRowHeight() * 18));
    resultPanel = new JPanel();
    resultPanel.setLayout(new BorderLayout());
    resultPanel.add(resultToolBar,BorderLayout.NORTH);
    resultPanel.add(resultScrollPane);
    tabbedPane = new JTabbedPane();
    tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_UNIT"),null,unitPanel,null);
    tabbedPane.addTab(DataModel.getDefault().getCaption("PRODUCT"),null,productPanel,null);
    // Tabs are found later with indexOfComponent, so their order here can change without breaking
    // the enable logic.
    tabbedPane.addTab(DataModel.getDefault().getCaption("RESULT"),null,resultPanel,null);
    // Left empty here. On first open the worker is attached to it.
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(northPanel,BorderLayout.NORTH);
    getContentPane().add(tabbedPane);
    getContentPane().add(southPanel,BorderLayout.SOUTH);
  }

  /**
     * Check privileges.
     */

  protected void checkPrivileges() throws Exception {

    VariantHolder hasPaHolder = new VariantHolder();

    // Runs on the worker thread right after prepareData. The outcome is kept in hasPrivilege for
    // the load hook, and the holder's value is not read.
    hasPrivilege = SysUserPaHelper.validate(null,"STOCK_POLICY",Global.UNKNOWN_ID,hasPaHolder);
  }

  /**
   * With any of colour, edition or spec checked, products are picked and matched on class plus
   * those dimensions. Otherwise product classes are picked and one row is added per class.
   */
  private void addProductLines() {
    RecordSet recordSet;

    // Example: colour and edition checked, spec not, gives the lookup key PROD_CLS_ID, COLOR_ID,
    // EDITION. Two picked products that differ only in spec then become a single row.
    if (colorCheck.isSelected() || editionCheck.isSelected() || specCheck.isSelected()) {
      recordSet = ProductSelectDialog.select(this,null,true,false);
      if (recordSet == null) {
        return;
      }

      // The buffer never starts empty, so every appended name gets its comma.
      StringBuffer lookupBuffer = new StringBuffer("PROD_CLS_ID");
      if (colorCheck.isSelected()) {
        if (lookupBuffer.length() > 0) {
          lookupBuffer.append(",");
        }
        lookupBuffer.append("COLOR_ID");
      }
      if (editionCheck.isSelected()) {
        if (lookupBuffer.length() > 0) {
          lookupBuffer.append(",");
        }
        lookupBuffer.append("EDITION");
      }
      // SPEC_ID takes part in matching only without SAT, in line with getProductKeyColumns.
      if (specCheck.isSelected() && !satCheck.isSelected()) {
        if (lookupBuffer.length() > 0) {
          lookupBuffer.append(",");
        }
        lookupBuffer.append("SPEC_ID");
      }

      String[] lookupColumns = lookupBuffer.toString().split(",");
      DataRow lookupRow = null;
      if (lookupColumns.length > 0) {
        lookupRow = new DataRow(productDataSet,lookupColumns);
      }

      for (int i = 0; i < recordSet.recordCount(); i++) {
        prodRecord = recordSet.getRecord(i);
        for (int j = 0; j < lookupColumns.length; j++) {
          if (lookupColumns[j].trim().length() == 0) {
            continue;
          }
          // Lookup values are copied by column type. A column of any other type is left unset in
          // lookupRow.
          int type = productDataSet.getColumn(lookupColumns[j]).getDataType();
          if (type == Variant.BIGDECIMAL) {
            lookupRow.setBigDecimal(lookupColumns[j],prodRecord.getField(lookupColumns[j]).getNumber());
          } else if (type == Variant.STRING) {
            lookupRow.setString(lookupColumns[j],prodRecord.getField(lookupColumns[j]).getString());
          }
        }
        // Duplicates already in the grid are skipped. Only PROD_CODE is set, and its change
        // listener fills the other columns from prodRecord.
        if (!productDataSet.locate(lookupRow,Locate.FIRST)) {
          productDataSet.insertRow(false);
          productDataSet.setString("PROD_CODE",prodRecord.getField("PROD_CODE").getString());
          productDataSet.post();
        }
        // prodRecord is cleared even after a skipped duplicate, so it cannot leak into a later
        // manual edit.
        prodRecord = null;
      }

    } else {
      // The class branch makes no duplicate check. Each picked class adds a row, even when that
      // class is already in the grid.
      recordSet = ProductClassSelectDialog.select(this,null,true,false);
      if (recordSet == null) {
        return;
      }

      // A blank new row with no class is cancelled so posting does not fail on required columns.
      if (productDataSet.isEditingNewRow() && productDataSet.isNull("PROD_CLS_ID")) {
        productDataSet.cancel();
      } else {
        productDataSet.post();
      }

      for (int i = 0; i < recordSet.recordCount(); i++) {
        prodClsRecord = recordSet.getRecord(i);
        productDataSet.insertRow(false);
        // prodClsRecord is set first so the class code validator uses it without another server
        // call. The validator clears it, and it is cleared again here.
        productDataSet.setString("PROD_CLS_CODE",prodClsRecord.getField("PROD_CLS_CODE").getString());
        prodClsRecord = null;
        productDataSet.post();
      }
    }
  }

  /**
   * Batch add for units works only in scope "LU". Category mode picks "VE" units and warehouse
   * mode picks "WH" nodes, both within the selected hierarchy.
   */
  private void addUnitLines() {
    RecordSet resultRecordSet;
    if (((CodeValue)scopeComboBox.getSelectedItem()).code.toString().equals("LU")) {
      if (unitModeButton.isSelected()) {
        // The category of the current row is copied onto every picked unit. The first unit fills
        // the current row and each further unit gets a new row.
        String catValue = unitDataSet.getString("CAT_ID");
        // The picker is limited to the owner from the client environment and to unitHierId.
        resultRecordSet = SysHierarchyUnitSelectDialog.select(this,(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
            unitHierId,new String[] {"VE"},new String[] {"VE"},true);
        if (resultRecordSet != null) {
          for (int i = 0; i < resultRecordSet.recordCount(); i++) {
            // The first picked unit goes into the current row, the one whose category was just
            // set; setting that category is what enabled this action in category mode.
            if (i > 0) {
              unitDataSet.insertRow(false);
            }
            // unitRecord is set before UNIT_NUM is assigned so its validator takes the picked
            // record instead of querying again.
            unitRecord = resultRecordSet.getRecord(i);
            unitDataSet.setString("CAT_ID",catValue);
            unitDataSet.setString("UNIT_NUM",resultRecordSet.getRecord(i).getField("UNIT_NUM").getString());
            unitDataSet.post();
          }
        }
      } else {
        // Warehouse mode: each picked warehouse gets a new row without a category, because the
        // warehouse keys hold only the warehouse id, number and name.
        resultRecordSet = SysHierarchyUnitSelectDialog.select(this,(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
            unitHierId,new String[] {"VE","WH"},new String[] {"WH"},true);
        if (resultRecordSet != null && resultRecordSet.recordCount() > 0) {
          for (int i = 0; i < resultRecordSet.recordCount(); i++) {
            // warehRecord plays the same role for the warehouse number validator.
            warehRecord = resultRecordSet.getRecord(i);
            unitDataSet.insertRow(false);
            unitDataSet.setString("WAREH_NUM",resultRecordSet.getRecord(i).getField("UNIT_NUM").getString());
          }
        }
      }
      // Posts the last row handled. In category mode the loop has already posted each row.
      unitDataSet.post();
    } else {
      return;
    }
  }

  /**
   * Prepare data.
   */
  protected Object prepareData() throws Exception {

    // Slot order is shared with prepared(): 0 colours, 1 editions, 2 categories, 3 scopes, 4
    // specs, 5 to 7 spec spread settings, 8 unit hierarchies.
    Object[] dataInObject = new Object[9];

    // Runs on the worker thread from internalFrameOpened. Only server reads happen here; the
    // results reach the controls through prepared.
    dataInObject[0] = ColorHelper.getRecordSet();
    dataInObject[1] = SysCodeHelper.getRecordSet("EDITION");

    // The category code type is read from a system parameter. When the value holds a separator,
    // only the part after ':' is used as the code type.
    String categoryProperty = SysParameterHelper.getValue("CATEGORY_FIELD_IN_WAREHOUSE_STOCK_LIMIT_CONTROL");
    // Example: a value "A:B" gives the code type "B". A value without ':' is used whole.
    if (categoryProperty.indexOf(':') >= 0) {
      categoryProperty = categoryProperty.substring(categoryProperty.indexOf(':') + 1);
    }
    dataInObject[2] = SysCodeHelper.getRecordSet(categoryProperty);
    dataInObject[3] = SysCodeHelper.getRecordSet("STK_LMT_SCP");
    dataInObject[4] = SpecHelper.getRecordSet();
    dataInObject[5] = SpecHelper.getSpecValues();
    dataInObject[6] = SpecHelper.getSpecCaptions();
    dataInObject[7] = SpecHelper.getDefaultSpecNumber();
    dataInObject[8] = SysUnitHierarchyHelper.getJoinedRecordSet();

    // Controls whether the assisted input panel locks on an invalid formula, read from a patterned
    // code table under the "$STP" key.
    freezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
        .get(new String[] {"$STP"},null));

    return dataInObject;
  }

  /**
   * Show loaded data.
   */
  protected void prepared(Object dataInObject) {

    // Runs on the UI thread from the load hook and receives the array built by prepareData.
    Object[] objectArray = (Object[])dataInObject;
    DataSetHelper.loadFromRecordSet(colorDataSet,(RecordSet)objectArray[0]);
    DataSetHelper.loadFromRecordSet(editionDataSet,(RecordSet)objectArray[1]);
    DataSetHelper.loadFromRecordSet(categoryDataSet,(RecordSet)objectArray[2]);
    DataSetHelper.loadFromRecordSet(specDataSet,(RecordSet)objectArray[4]);

    // Product headers are grouped by SPEC_GRP_ID, using the header mode, fixed line count and
    // group map from SpecHelper.
    productTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    productTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    productTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    productTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Spread view settings: product rows are pivoted by spec number within each spec group, and
    // the three limits become the editable spread values.
    spreadDataSet.setKeyColumns(new String[] {"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME","EDITION:#*=EDITION_DESC","SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
    spreadDataSet.setValueColumns(new String[] {"MIN_STK=#S","BEST_STK=#S","MAX_STK=#S"});
    spreadDataSet.setEnabledValueColumns(new String[] {"MIN_STK","BEST_STK","MAX_STK"});
    // Slots 5 to 7 supply the spec values, their captions and the default spec number for the
    // spread.
    spreadDataSet.setExpandedKeyValues((ArrayList)objectArray[5]);
    spreadDataSet.setExpandedKeyCaptions((HashMap)objectArray[6]);
    spreadDataSet.setExpandedKeyName("SPEC_NUM");
    spreadDataSet.setDefaultExpandedKeyValue((Variant)objectArray[7]);

    Vector recordVector = new Vector();
    RecordSet records = (RecordSet)objectArray[3];
    int cpIndex = 0;
    Record record = null;
    // The default scope is "CP" when present, else the first entry.
    for (int i = 0; i < records.recordCount(); i++) {
      String code = records.getRecord(i).getField("CODE").getString();
      if (code.equals("CP")) {
        cpIndex = i;
      }
      recordVector.add(new CodeValue(code,records.getRecord(i).getField("DESCRIPTION").getString()));
    }
    scopeComboBox.setModel(new DefaultComboBoxModel(recordVector));

    // SAT stays disabled until spec is checked. The checkbox listener is called once to set
    // initial column visibility and the index.
    satCheck.setEnabled(false);
    new CheckBoxItemListener().itemStateChanged(new ItemEvent(colorCheck,ItemEvent.ITEM_STATE_CHANGED,colorCheck.getSelectedObjects(),
        ItemEvent.DESELECTED));

    // setSelectedIndex fires no item event when the selection does not change, for instance when
    // "CP" is already first. The scope listener is therefore called by hand below to lay out the
    // grids for the default scope.
    if (recordVector.size() > 0) {
      scopeComboBox.setSelectedIndex(cpIndex);
    }

    // setSelected fires no ActionEvent, so ModeActionListener does not run here. The scope list
    // still holds every entry of the code table, "GL" included.
    unitModeButton.setSelected(true);
    new ScopeComboItemListener().itemStateChanged(new ItemEvent(scopeComboBox,ItemEvent.ITEM_STATE_CHANGED,scopeComboBox
        .getSelectedObjects(),ItemEvent.SELECTED));

    recordVector = new Vector();
    records = (RecordSet)objectArray[8];
    for (int i = 0; i < records.recordCount(); i++) {
      recordVector.add(new CodeValue(records.getRecord(i).getField("UNIT_HIER_ID").getString(),
          records.getRecord(i).getField("UNIT_HIER_NAME").getString()));
    }
    unitHierCombo.setModel(new DefaultComboBoxModel(recordVector));
    // The first hierarchy is selected. setSelectedIndex(0) would throw on an empty list.
    if (recordVector.size() > 0) {
      unitHierCombo.setSelectedIndex(0);
    }
    // Called by hand for the same reason as the scope listener. On this first call unitHierId is
    // still null, so no unit rows are dropped.
    new UnitHierComboItemListener().itemStateChanged(new ItemEvent(unitHierCombo,ItemEvent.ITEM_STATE_CHANGED,
        unitHierCombo.getSelectedObjects(),ItemEvent.SELECTED));

    boolean existMax = false;
    boolean existMin = false;
    boolean existBest = false;
    // Parameter value is a ';'-separated list of limit column names. A limit not named, or an
    // empty parameter, hides that column in both grids.
    String effStockLimitFields = SysParameterHelper.getValue("EFFICIENT_STOCK_LIMIT_FIELDS");
    if (effStockLimitFields != null && effStockLimitFields.trim().length() > 0) {
      String[] span = effStockLimitFields.split(";");
      for (int i = 0; i < span.length; i++) {
        if (span[i].equals("MAX_STK")) {
          existMax = true;
        }
        if (span[i].equals("MIN_STK")) {
          existMin = true;
        }
        if (span[i].equals("BEST_STK")) {
          existBest = true;
        }
      }
    }

    if (existMax) {
      productDataSet.getColumn("MAX_STK").setVisible(1);
      resultDataSet.getColumn("MAX_STK").setVisible(1);
    } else {
      productDataSet.getColumn("MAX_STK").setVisible(0);
      resultDataSet.getColumn("MAX_STK").setVisible(0);
    }
    if (existMin) {
      productDataSet.getColumn("MIN_STK").setVisible(1);
      resultDataSet.getColumn("MIN_STK").setVisible(1);
    } else {
      productDataSet.getColumn("MIN_STK").setVisible(0);
      resultDataSet.getColumn("MIN_STK").setVisible(0);
    }
    if (existBest) {
      productDataSet.getColumn("BEST_STK").setVisible(1);
      resultDataSet.getColumn("BEST_STK").setVisible(1);
    } else {
      productDataSet.getColumn("BEST_STK").setVisible(0);
      resultDataSet.getColumn("BEST_STK").setVisible(0);
    }
    productInputPanel.setFreezeAtWrong(freezeAtWrong);
  }

  /**
   * Update the enabled state of actions and controls.
   */
  protected void showStatus() {
    // Import needs category mode and no SAT, matching the guard in ProdImportAction.
    prodImportAction.setEnabled(unitModeButton.isSelected() && !satCheck.isSelected());

    // Execute needs at least one result row.
    if (resultDataSet.rowCount() > 0) {
      executeAction.setEnabled(true);
    } else {
      executeAction.setEnabled(false);
    }

    if (unitDataSet.rowCount() > 0) {
      unitDeleteAction.setEnabled(true);
      unitClearAction.setEnabled(true);
    } else {
      unitDeleteAction.setEnabled(false);
      unitClearAction.setEnabled(false);
    }

    if (productDataSet.rowCount() > 0) {
      prodDeleteAction.setEnabled(true);
      prodClearAction.setEnabled(true);
    } else {
      prodDeleteAction.setEnabled(false);
      prodClearAction.setEnabled(false);
    }

    // Assisted input and the spread view need a full SKU key (colour, edition and spec) and are
    // unavailable with SAT.
    if (colorCheck.isSelected() && editionCheck.isSelected() && specCheck.isSelected()) {
      assistInputCheck.setEnabled(!satCheck.isSelected());
      spreadOutCheck.setEnabled(!satCheck.isSelected());
    } else {
      // Without the full key the assisted panel is hidden as well as disabled, even if its
      // checkbox stays checked.
      productInputPanel.setVisible(false);
      assistInputCheck.setEnabled(false);
      spreadOutCheck.setEnabled(false);
    }

    // While result rows exist, build needs rows in both the unit grid and the product grid.
    if (resultDataSet.rowCount() > 0) {
      resultDeleteAction.setEnabled(true);
      resultClearAction.setEnabled(true);
      if (unitDataSet.rowCount() > 0 && productDataSet.rowCount() > 0) {
        buildAction.setEnabled(true);
      } else {
        buildAction.setEnabled(false);
      }
    } else {
      resultDeleteAction.setEnabled(false);
      resultClearAction.setEnabled(false);

      // Without result rows, building needs products, and it needs units too unless the mode has
      // no unit dimension (warehouse with "CP").
      boolean globalAndWarehouse = warehouseModeButton.isSelected() && ((CodeValue)scopeComboBox.getSelectedItem()).code.toString()
          .equals("CP");

      if (productDataSet.rowCount() > 0) {
        if (globalAndWarehouse) {
          buildAction.setEnabled(true);
        } else {
          if (unitDataSet.rowCount() < 0) {
            buildAction.setEnabled(false);
          } else {
            buildAction.setEnabled(true);
          }
        }
      } else {
        buildAction.setEnabled(false);
      }
    }
  }

  /**
   * The returned keys depend on mode and scope. Category mode gives CAT_ID, plus unit id, number
   * and name for "LU". Warehouse mode gives warehouse id, number and name for "LU", and an empty
   * array otherwise.
   */
  private String[] getUnitKeyColumns() {
    // scope stays null when the combo has no selection.
    String scope = null;
    if (scopeComboBox.getSelectedItem() != null) {
      scope = ((CodeValue)scopeComboBox.getSelectedItem()).code.toString();
    }
    StringBuffer unitBuffer = new StringBuffer("");

    if (unitBuffer.length() > 0) {
      unitBuffer.append(",");
    }
    if (unitModeButton.isSelected()) {
      unitBuffer.append("CAT_ID");
      // scope is null only when the combo has no selection. Callers run after the combo has been
      // filled.
      if (scope.equals("LU")) {
        unitBuffer.append(",").append("UNIT_ID,UNIT_NUM,UNIT_NAME");
      }
    } else {
      if (scope.equals("LU")) {
        unitBuffer.append("WAREH_ID,WAREH_NUM,WAREH_NAME");
      } else {
        unitBuffer.append("");
      }
    }
    // The empty case is handled on its own because "".split(",") returns one empty string, not an
    // empty array.
    String[] keyColumns;
    if (unitBuffer.length() > 0) {
      keyColumns = unitBuffer.toString().split(",");
    } else {
      keyColumns = new String[] {};
    }
    return keyColumns;
  }

  /**
   * The product key always starts with class id, code and name, followed by the checked
   * dimensions. SAT_NUM replaces SPEC_ID when SAT is on. Example: colour and spec checked gives
   * PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, COLOR_ID, SPEC_ID.
   */
  private String[] getProductKeyColumns() {
    // The three class columns are always present, so the product key has at least three names.
    StringBuffer prodBuffer = new StringBuffer("PROD_CLS_ID,PROD_CLS_CODE,PROD_NAME");
    if (colorCheck.isSelected()) {
      prodBuffer.append(",").append("COLOR_ID");
    }
    if (editionCheck.isSelected()) {
      prodBuffer.append(",").append("EDITION");
    }
    if (satCheck.isSelected()) {
      prodBuffer.append(",").append("SAT_NUM");
    } else {
      if (specCheck.isSelected()) {
        prodBuffer.append(",").append("SPEC_ID");
      }
    }

    String[] keyColumns;
    if (prodBuffer.length() > 0) {
      keyColumns = prodBuffer.toString().split(",");
    } else {
      keyColumns = new String[] {};
    }
    return keyColumns;
  }

  /**
   * Called before a unit row is added. Each unit key for the current mode and scope must be
   * non-null. With no unit keys, nothing is checked.
   */
  private void validateUnitRow(ReadWriteRow row,ReadRow srcRow) throws Exception {
    // The key is recomputed from the current options on each call, so a row is checked against the
    // mode and scope in force when it is added.
    String[] unitKeys = getUnitKeyColumns();

    if (unitKeys.length == 0 || unitKeys[0].trim().length() == 0) {
      return;
    }
    // Values are read from unitDataSet, and the first null key in key order is reported. Example:
    // category mode, scope "LU", a category set but no unit picked; UNIT_ID is null and is
    // reported before UNIT_NUM.
    for (int i = 0; i < unitKeys.length; i++) {
      if (unitDataSet.isNull(unitKeys[i])) {
        throw new ColumnRequiredException(row.getColumn(unitKeys[i]),unitTable);
      }
    }
  }

  /**
   * Called before a result row is added. Every unit key and every product key must be set.
   */
  private void validateResultRow(ReadWriteRow row,ReadRow srcRow) throws Exception {
    // Example: warehouse mode with scope "CP" has no unit keys, so only the product keys are
    // checked. Category mode with scope "GL" puts CAT_ID in front of them.
    String[] unitKeys = getUnitKeyColumns();
    String[] prodKeys = getProductKeyColumns();
    String[] allKeys = new String[unitKeys.length + prodKeys.length];

    System.arraycopy(unitKeys,0,allKeys,0,unitKeys.length);
    System.arraycopy(prodKeys,0,allKeys,unitKeys.length,prodKeys.length);

    if (allKeys.length == 0 || allKeys[0].trim().length() == 0) {
      return;
    }
    // Values are read from resultDataSet, and the exception names the first missing column of the
    // combined key.
    for (int i = 0; i < allKeys.length; i++) {
      if (resultDataSet.isNull(allKeys[i])) {
        throw new ColumnRequiredException(row.getColumn(allKeys[i]),resultTable);
      }
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
      // doDefaultCloseAction raises the closing event, which ThisInternalFrameListener handles by
      // interrupting the worker and disposing the frame. The default close operation itself does
      // nothing.
      doDefaultCloseAction();
    }
  }

  private class ExecuteAction extends AbstractAction {
    public ExecuteAction() {
      super(DataModel.getDefault().getCaption("GENERATE"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("RUN"));
    }

    public void actionPerformed(ActionEvent e) {
      // Pending result edits are posted before the worker reads resultDataSet on the background
      // thread.
      resultDataSet.post();
      // The worker body builds the request and calls the server off the UI thread. The hook runs
      // after the body returns.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {

          HashMap environment = new HashMap();
          // The environment map tells the server the grouping (SAT or not), the mode (category or
          // warehouse), the scope code and whether unit settings are reserved.
          if (satCheck.isSelected()) {
            environment.put("BY_SAT",true);
          } else {
            environment.put("BY_SAT",false);
          }

          if (unitModeButton.isSelected()) {
            environment.put("MODE","CAT");
          } else {
            environment.put("MODE","WAREH");
          }

          // The record format must list the columns in the same order as the result keys: unit
          // keys, then SAT_ID when SAT is on, then product keys, then the three limits.
          // saveToRecordSet fills it by these column models.
          RecordFormat format = new RecordFormat("@");
          RecordFieldFormat fieldFormat = null;

          // A scope code other than the three listed puts no SCOPE entry into the map.
          String scope = ((CodeValue)scopeComboBox.getSelectedItem()).code.toString().trim();
          if (scope.equals("GL")) {
            environment.put("SCOPE","GL");
          } else if (scope.equals("CP")) {
            environment.put("SCOPE","CP");
          } else if (scope.equals("LU")) {
            environment.put("SCOPE","LU");
          }

          if (reserveUnitCheck.isSelected()) {
            environment.put("RSV_UNIT","T");
          } else {
            environment.put("RSV_UNIT","F");
          }

          // Unit keys come first in the format. In warehouse mode with scope "CP" there are none.
          String[] unitKeys = getUnitKeyColumns();
          Column column = null;
          // Unit key columns are taken from unitDataSet because it holds the column models.
          // resultDataSet has columns with the same models.
          for (int i = 0; i < unitKeys.length; i++) {
            column = unitDataSet.getColumn(unitKeys[i]);
            fieldFormat = new RecordFieldFormat(column.getModel());
            format.appendField(fieldFormat);
          }

          // SAT_ID follows the unit keys when SAT is on. It is not one of the product keys, which
          // hold SAT_NUM instead.
          if (satCheck.isSelected()) {
            fieldFormat = new RecordFieldFormat("SAT.SAT_ID");
            format.appendField(fieldFormat);
          }
          String[] prodKeys = getProductKeyColumns();
          for (int i = 0; i < prodKeys.length; i++) {
            column = productDataSet.getColumn(prodKeys[i]);
            fieldFormat = new RecordFieldFormat(column.getModel());
            format.appendField(fieldFormat);
          }

          // The limits close the format in the order MIN, MAX, BEST, which differs from the grid
          // order MIN, BEST, MAX.
          fieldFormat = new RecordFieldFormat("WAREH_STK_LMT.MIN_STK");
          format.appendField(fieldFormat);

          fieldFormat = new RecordFieldFormat("WAREH_STK_LMT.MAX_STK");
          format.appendField(fieldFormat);

          fieldFormat = new RecordFieldFormat("WAREH_STK_LMT.BEST_STK");
          format.appendField(fieldFormat);

          RecordSet resultRecordSet = new RecordSet(format);
          DataSetHelper.saveToRecordSet(resultDataSet,resultRecordSet,false,null);
          VariantHolder message = new VariantHolder();

          // A StockPolicy stub is created from the client session on each run.
          StockPolicy stkPlc = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockPolicy.class);
          try {
            // A false return carries the server reason in message. Any exception is rethrown as a
            // RuntimeException with only its message, which the worker reports.
            if (!stkPlc.execute(environment,resultRecordSet,message)) {
              throw new Exception((String)message.value);
            }
          } catch (Exception exception) {
            throw new RuntimeException(exception.getMessage());
          }
          // The hook receives this true value and clears the result grid.
          return new Boolean(true);
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object dataInObject) {
          // The result grid is cleared only after a successful run. On failure the rows remain for
          // correction.
          if (((Boolean)dataInObject).booleanValue()) {
            resultDataSet.deleteAllRows();
            resultDataSet.post();
            showStatus();
          }
        }
      });
      // start runs the body and hook just set. The load hook has already cleared the corrector and
      // resumer.
      wireWorker.start();
    }
  }

  private class ScopeComboItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {

      DefaultComboBoxModel model = (DefaultComboBoxModel)scopeComboBox.getModel();
      String scope = null;

      // A null item means the scope list is empty, and nothing is changed.
      CodeValue item = (CodeValue)model.getSelectedItem();
      if (item != null) {
        scope = item.code.toString();

        // Changing the scope drops all unit and result rows, because their key columns depend on
        // the scope. The tables are detached while columns change visibility and reattached below.
        unitDataSet.deleteAllRows();
        unitTable.setDataSet(null);
        resultDataSet.deleteAllRows();
        resultTable.setDataSet(null);

        StringBuffer unitBuffer = new StringBuffer("");
        // Scope "GL" keys units by category only. Reserve-unit is offered and turned on by default
        // only here.
        if (scope.equals("GL")) {
          // Scope "GL": units are keyed by category only. Batch add is off because there are no
          // units to pick.
          unitBatchAction.setEnabled(false);
          unitBuffer.append("CAT_ID");
          tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(unitPanel),true);
          unitDataSet.getColumn("CAT_NAME").setVisible(1);
          unitDataSet.getColumn("UNIT_NUM").setVisible(0);
          unitDataSet.getColumn("UNIT_NAME").setVisible(0);
          unitDataSet.getColumn("WAREH_NUM").setVisible(0);
          unitDataSet.getColumn("WAREH_NAME").setVisible(0);
          resultDataSet.getColumn("CAT_NAME").setVisible(1);
          resultDataSet.getColumn("UNIT_NUM").setVisible(0);
          resultDataSet.getColumn("UNIT_NAME").setVisible(0);
          resultDataSet.getColumn("WAREH_NUM").setVisible(0);
          resultDataSet.getColumn("WAREH_NAME").setVisible(0);

          reserveUnitCheck.setEnabled(true);
          reserveUnitCheck.setSelected(true);
        } else if (scope.equals("CP")) {
          // Scope "CP": category mode keeps the category column. Warehouse mode has no unit key,
          // so the unit tab is disabled and all its columns are hidden.
          unitBatchAction.setEnabled(false);
          if (unitModeButton.isSelected()) {
            unitBuffer.append("CAT_ID");
            tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(unitPanel),true);
            unitDataSet.getColumn("CAT_NAME").setVisible(1);
            unitDataSet.getColumn("UNIT_NUM").setVisible(0);
            unitDataSet.getColumn("UNIT_NAME").setVisible(0);
            unitDataSet.getColumn("WAREH_NUM").setVisible(0);
            unitDataSet.getColumn("WAREH_NAME").setVisible(0);
            resultDataSet.getColumn("CAT_NAME").setVisible(1);
            resultDataSet.getColumn("UNIT_NUM").setVisible(0);
            resultDataSet.getColumn("UNIT_NAME").setVisible(0);
            resultDataSet.getColumn("WAREH_NUM").setVisible(0);
            resultDataSet.getColumn("WAREH_NAME").setVisible(0);
          } else {
            unitDataSet.deleteAllRows();
            unitDataSet.getColumn("CAT_NAME").setVisible(0);
            unitDataSet.getColumn("UNIT_NUM").setVisible(0);
            unitDataSet.getColumn("UNIT_NAME").setVisible(0);
            unitDataSet.getColumn("WAREH_NUM").setVisible(0);
            unitDataSet.getColumn("WAREH_NAME").setVisible(0);

            // The product tab is selected first, so the unit tab is not left showing once it is
            // disabled.
            if (tabbedPane.getSelectedIndex() == tabbedPane.indexOfComponent(unitPanel)) {
              tabbedPane.setSelectedComponent(productPanel);
            }
            tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(unitPanel),false);
            resultDataSet.getColumn("CAT_NAME").setVisible(0);
            resultDataSet.getColumn("UNIT_NUM").setVisible(0);
            resultDataSet.getColumn("UNIT_NAME").setVisible(0);
            resultDataSet.getColumn("WAREH_NUM").setVisible(0);
            resultDataSet.getColumn("WAREH_NAME").setVisible(0);
          }
          reserveUnitCheck.setEnabled(false);
          reserveUnitCheck.setSelected(false);
        } else if (scope.equals("LU")) {
          tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(unitPanel),true);
          if (unitModeButton.isSelected()) {
            unitBatchAction.setEnabled(false);
            // Category mode with "LU": the index key is CAT_ID, UNIT_NUM. Batch add stays off
            // until a category is set on a unit row.
            unitBuffer.append("CAT_ID").append(",").append("UNIT_NUM");
            unitDataSet.getColumn("UNIT_NUM").setVisible(1);
            unitDataSet.getColumn("UNIT_NAME").setVisible(1);
            unitDataSet.getColumn("WAREH_NUM").setVisible(0);
            unitDataSet.getColumn("WAREH_NAME").setVisible(0);
            unitDataSet.getColumn("CAT_NAME").setVisible(1);

            resultDataSet.getColumn("UNIT_NUM").setVisible(1);
            resultDataSet.getColumn("UNIT_NAME").setVisible(1);
            resultDataSet.getColumn("WAREH_NUM").setVisible(0);
            resultDataSet.getColumn("WAREH_NAME").setVisible(0);
            resultDataSet.getColumn("CAT_NAME").setVisible(1);
          } else {
            // Warehouse mode with "LU": warehouses can be picked at once, so batch add is enabled
            // now.
            unitBatchAction.setEnabled(true);
            unitBuffer.append("WAREH_NUM");
            unitDataSet.getColumn("UNIT_NUM").setVisible(0);
            unitDataSet.getColumn("UNIT_NAME").setVisible(0);
            unitDataSet.getColumn("CAT_NAME").setVisible(0);
            unitDataSet.getColumn("WAREH_NUM").setVisible(1);
            unitDataSet.getColumn("WAREH_NAME").setVisible(1);
            resultDataSet.getColumn("CAT_NAME").setVisible(0);
            resultDataSet.getColumn("UNIT_NUM").setVisible(0);
            resultDataSet.getColumn("UNIT_NAME").setVisible(0);
            resultDataSet.getColumn("WAREH_NUM").setVisible(1);
            resultDataSet.getColumn("WAREH_NAME").setVisible(1);
          }
          reserveUnitCheck.setEnabled(false);
          reserveUnitCheck.setSelected(false);
        }

        unitTable.setDataSet(unitDataSet);
        resultTable.setDataSet(resultDataSet);

        // The unit grid is indexed on the scope's key columns, ascending. With an empty key, as
        // for "CP" in warehouse mode, the previous indexes are left in place.
        boolean[] descending = new boolean[1];
        String[] span = unitBuffer.toString().split(",");
        if (span.length > 0 && span[0].trim().length() > 0) {
          descending[0] = false;
          // Old indexes are dropped first, so only UIDX$ on the new key remains. It sorts
          // ascending on every key column using the default locale.
          unitDataSet.dropAllIndexes();
          unitDataSet.addIndex(new SortDescriptor("UIDX$",unitBuffer.toString().split(","),descending,
              Locale.getDefault().toString(),3),null);
        }
        showStatus();
      }
    }
  }

  /**
   * Switching mode clears units and results, because their keys change with the mode.
   */
  private class ModeActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      if (unitDataSet.rowCount() > 0) {
        unitDataSet.deleteAllRows();
      }

      if (resultDataSet.rowCount() > 0) {
        resultDataSet.deleteAllRows();
      }
      DefaultComboBoxModel model = (DefaultComboBoxModel)scopeComboBox.getModel();
      int index = -1;

      // The loop keeps the index of the last "GL" entry, or -1 when there is none.
      for (int i = 0; i < model.getSize(); i++) {
        if (((CodeValue)model.getElementAt(i)).code.toString().equals("GL")) {
          index = i;
        }
      }

      // "GL" is offered only in category mode. Its entry is read back from the STK_LMT_SCP code
      // table when missing, and removed in warehouse mode, where reserve-unit is also turned off.
      if (unitModeButton.isSelected()) {
        if (index == -1) {
          Record tmp = SysCodeHelper.getByCode("STK_LMT_SCP","GL");
          // The restored "GL" entry is appended at the end of the list, so after a trip through
          // warehouse mode its position can differ from the code table order.
          model.addElement(new CodeValue(tmp.getField("CODE").getString(),tmp.getField("DESCRIPTION").getString()));
        }
      } else {
        if (index != -1) {
          model.removeElement(model.getElementAt(index));
        }
        reserveUnitCheck.setSelected(false);
        reserveUnitCheck.setEnabled(false);
      }
      // The scope listener is invoked by hand because a model change may not fire an item event.
      // It rebuilds columns and index for the new mode.
      new ScopeComboItemListener().itemStateChanged(new ItemEvent(scopeComboBox,ItemEvent.ITEM_STATE_CHANGED,scopeComboBox
          .getSelectedObjects(),ItemEvent.SELECTED));
    }
  }

  private class CheckBoxItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Any dimension change clears products and results, because the product key columns depend
      // on the checked dimensions.
      productDataSet.deleteAllRows();
      productTable.setDataSet(null);
      resultDataSet.deleteAllRows();
      resultTable.setDataSet(null);

      // The index key starts with PROD_CLS_ID and grows with the checked dimensions. Example:
      // colour and spec checked, SAT not, gives PROD_CLS_ID, COLOR_ID, SPEC_ID; checking SAT then
      // adds SAT_ID.
      StringBuffer lookupBuffer = new StringBuffer("PROD_CLS_ID");
      if (colorCheck.isSelected()) {
        lookupBuffer.append(",COLOR_ID");
        productDataSet.getColumn("COLOR_CODE").setVisible(1);
        productDataSet.getColumn("COLOR_NAME").setVisible(1);
        resultDataSet.getColumn("COLOR_CODE").setVisible(1);
        resultDataSet.getColumn("COLOR_NAME").setVisible(1);
      } else {
        productDataSet.getColumn("COLOR_CODE").setVisible(0);
        productDataSet.getColumn("COLOR_NAME").setVisible(0);
        resultDataSet.getColumn("COLOR_CODE").setVisible(0);
        resultDataSet.getColumn("COLOR_NAME").setVisible(0);
      }

      if (editionCheck.isSelected()) {
        lookupBuffer.append(",EDITION");
        productDataSet.getColumn("EDITION_DESC").setVisible(1);
        resultDataSet.getColumn("EDITION_DESC").setVisible(1);
      } else {
        productDataSet.getColumn("EDITION_DESC").setVisible(0);
        resultDataSet.getColumn("EDITION_DESC").setVisible(0);
      }

      // SAT can be chosen only together with spec. Unchecking spec also unchecks and disables SAT.
      if (specCheck.isSelected()) {
        lookupBuffer.append(",SPEC_ID");
        satCheck.setEnabled(true);
        productDataSet.getColumn("SPEC_NAME").setVisible(1);
        productDataSet.getColumn("SPEC_NAME").setVisible(1);
        resultDataSet.getColumn("SPEC_NAME").setVisible(1);
        resultDataSet.getColumn("SPEC_NAME").setVisible(1);
      } else {
        // If SAT was checked, setSelected(false) fires satCheck's own item event. This listener
        // then runs once more, nested, before the current call goes on.
        satCheck.setSelected(false);
        satCheck.setEnabled(false);

        productDataSet.getColumn("SPEC_NUM").setVisible(0);
        productDataSet.getColumn("SPEC_NAME").setVisible(0);
        resultDataSet.getColumn("SPEC_NUM").setVisible(0);
        resultDataSet.getColumn("SPEC_NAME").setVisible(0);
      }

      // With SAT on, the spec number and name are hidden and the SAT number is shown instead,
      // because SAT replaces spec as the key.
      if (satCheck.isSelected()) {
        lookupBuffer.append(",SAT_ID");
        productDataSet.getColumn("SAT_NUM").setVisible(1);
        productDataSet.getColumn("SPEC_NUM").setVisible(0);
        productDataSet.getColumn("SPEC_NAME").setVisible(0);
        resultDataSet.getColumn("SAT_NUM").setVisible(1);
        resultDataSet.getColumn("SPEC_NUM").setVisible(0);
        resultDataSet.getColumn("SPEC_NAME").setVisible(0);
      } else {
        productDataSet.getColumn("SAT_NUM").setVisible(0);
        resultDataSet.getColumn("SAT_NUM").setVisible(0);
        if (specCheck.isSelected()) {
          productDataSet.getColumn("SPEC_NUM").setVisible(1);
          productDataSet.getColumn("SPEC_NAME").setVisible(1);
          resultDataSet.getColumn("SPEC_NUM").setVisible(1);
          resultDataSet.getColumn("SPEC_NAME").setVisible(1);
        } else {
          productDataSet.getColumn("SPEC_NUM").setVisible(0);
          productDataSet.getColumn("SPEC_NAME").setVisible(0);
          resultDataSet.getColumn("SPEC_NUM").setVisible(0);
          resultDataSet.getColumn("SPEC_NAME").setVisible(0);
        }
      }

      // With colour, edition and spec all checked, a row is one product (SKU). The product code is
      // then the editable key and the dimension columns become read-only, and the index is keyed
      // on PROD_ID alone.
      if (colorCheck.isSelected() && editionCheck.isSelected() && specCheck.isSelected()) {
        productDataSet.getColumn("PROD_CODE").setVisible(1);
        productDataSet.getColumn("PROD_CODE").setCustomEditable(true);
        productDataSet.getColumn("PROD_CLS_CODE").setEditable(false);
        productDataSet.getColumn("COLOR_CODE").setEditable(false);
        productDataSet.getColumn("EDITION_DESC").setEditable(false);
        productDataSet.getColumn("SPEC_NUM").setEditable(false);
        lookupBuffer = new StringBuffer("PROD_ID");
      } else {
        productDataSet.getColumn("PROD_CODE").setVisible(0);
        productDataSet.getColumn("PROD_CODE").setCustomEditable(false);
        productDataSet.getColumn("PROD_CLS_CODE").setEditable(true);
        productDataSet.getColumn("COLOR_CODE").setEditable(true);
        productDataSet.getColumn("EDITION_DESC").setEditable(true);
        productDataSet.getColumn("SPEC_NUM").setEditable(true);
      }
      productTable.setDataSet(productDataSet);
      resultTable.setDataSet(resultDataSet);

      String[] lookupColumns = lookupBuffer.toString().split(",");
      // Every index column sorts ascending.
      boolean[] descending = new boolean[lookupColumns.length];

      for (int i = 0; i < descending.length; i++) {
        descending[i] = false;
      }
      descending[0] = false;

      // The product grid is indexed on the dimension key so that locate calls in the batch add and
      // import find duplicates.
      productDataSet.dropAllIndexes();
      productDataSet.addIndex(new SortDescriptor("UIDX$",lookupColumns,descending,Locale.getDefault().toString(),3),
          null);

      // The enabled state depends on the checked dimensions, so it is refreshed last.
      showStatus();
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // revalidate lays out the product tab again after the panel appears or disappears.
      productInputPanel.setVisible(assistInputCheck.isSelected());
      productInputPanel.revalidate();
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      // Initial data and privileges are loaded only on the first open, on a background worker. The
      // hook runs afterwards on the UI thread.
      if (!firstOpen) {
        return;
      }

      wireWorker.attachDesktop(getTitle(),3,southPanel,new Component[] {mainToolBar,tabbedPane});
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // prepareData runs before checkPrivileges, so the privilege check happens after the
          // lookup data has loaded.
          Object dataInObject = prepareData();
          checkPrivileges();

          return dataInObject;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object dataInObject) {
          // The hooks are cleared first so later uses of the shared worker, such as Execute, do
          // not repeat the open logic.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          if (!hasPrivilege) {
            // Without the privilege, or if loading fails or is cancelled, the frame raises the
            // custom event 25550.
            fireInternalFrameEvent(25550);
          }
          // Only this success hook clears firstOpen.
          firstOpen = false;

          // The loaded data is shown even when the privilege event was fired above.
          prepared(dataInObject);

          showStatus();
        }
      });

      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable throwable) {
          fireInternalFrameEvent(25550);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          fireInternalFrameEvent(25550);
        }
      });
      wireWorker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // The load or run in progress is interrupted before disposal.
      wireWorker.interrupt();
      dispose();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      JToolBar[] toolBars;
      toolBars = new JToolBar[] {mainToolBar,resultToolBar,unitToolBar,productToolBar};

      // Toolbars dragged out into their own windows are disposed with the frame.
      for (int i = 0,n = toolBars.length; i < n; i++) {
        Container container = toolBars[i].getTopLevelAncestor();
        if (container != null && container instanceof Window) {
          ((Window)container).dispose();
        }
      }
    }
  }

  private class ProdDataSetSatNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet,Column column,Variant newValue) {
      // suppressEvents is raised during import and result building. Those copy ids directly and
      // must not trigger remote lookups for every cell.
      if (suppressEvents) {
        return;
      }

      // An empty SAT number clears SAT_ID. Otherwise the SAT is resolved within the row's spec
      // group, so SPEC_GRP_ID must already be set by the class lookup.
      if (newValue.getString().length() == 0) {
        dataSet.setAssignedNull("SAT_ID");
      } else {
        // The row's SPEC_GRP_ID and the entered number select the record. Only SAT_ID is written
        // back to the row.
        Record specAttributeSetTemplete = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),newValue.getString());
        dataSet.setBigDecimal("SAT_ID",specAttributeSetTemplete.getField("SAT_ID").getNumber());
      }
    }
  }

  private class ProdAndResultDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    /**
     * This validator does not read suppressEvents, so limits copied by import and by build are
     * checked as well.
     */
    public void validate(DataSet dataSet,Column column,Variant newValue) throws Exception,DataSetException {
      // A zero value skips every check, and a zero on the other columns also disables the
      // comparison against them. Zero therefore means "not set".
      if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
        return;
      }
      // The rule kept is MIN <= BEST <= MAX among the non-zero values. Example: with BEST=10 and
      // MAX=20, MIN=12 is rejected against BEST, MIN=8 is accepted, and MIN=0 is always accepted.
      if (column.getColumnName().equals("MIN_STK")) {
        BigDecimal maxStk = dataSet.getBigDecimal("MAX_STK");
        BigDecimal bestStk = dataSet.getBigDecimal("BEST_STK");

        // BEST is checked before MAX, so when both bounds are broken only the BEST message is
        // shown.
        if (bestStk.compareTo(BigDecimal.ZERO) != 0 && newValue.getBigDecimal().compareTo(bestStk) > 0) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
              new Object[] {DataModel.getDefault().getCaption("WAREH_STK_LMT.MIN_STK"),
                  DataModel.getDefault().getCaption("WAREH_STK_LMT.BEST_STK")}));
        } else if (maxStk.compareTo(BigDecimal.ZERO) != 0 && newValue.getBigDecimal().compareTo(maxStk) > 0) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
              new Object[] {DataModel.getDefault().getCaption("WAREH_STK_LMT.MIN_STK"),
                  DataModel.getDefault().getCaption("WAREH_STK_LMT.MAX_STK")}));
        }
      } else if (column.getColumnName().equals("BEST_STK")) {
        // Example for BEST with MIN 5 and MAX 20: 3 is rejected against MIN, 25 is rejected
        // against MAX, and 12 is accepted.
        BigDecimal maxStk = dataSet.getBigDecimal("MAX_STK");
        BigDecimal minStk = dataSet.getBigDecimal("MIN_STK");

        if (minStk.compareTo(BigDecimal.ZERO) != 0 && newValue.getBigDecimal().compareTo(minStk) < 0) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),new Object[] {DataModel.getDefault().getCaption("WAREH_STK_LMT.BEST_STK"),
              DataModel.getDefault().getCaption("WAREH_STK_LMT.MIN_STK")}));
        } else if (maxStk.compareTo(BigDecimal.ZERO) != 0 && newValue.getBigDecimal().compareTo(maxStk) > 0) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
              new Object[] {DataModel.getDefault().getCaption("WAREH_STK_LMT.BEST_STK"),
                  DataModel.getDefault().getCaption("WAREH_STK_LMT.MAX_STK")}));
        }
      } else if (column.getColumnName().equals("MAX_STK")) {
        // Example for MAX with MIN 5 and BEST 12: 10 is rejected against BEST, and 15 is accepted.
        // MIN is compared only when BEST does not reject first; for example, MIN 5, BEST 0 and MAX
        // 4 is rejected against MIN.
        BigDecimal bestStk = dataSet.getBigDecimal("BEST_STK");
        BigDecimal minStk = dataSet.getBigDecimal("MIN_STK");

        if (bestStk.compareTo(BigDecimal.ZERO) != 0 && newValue.getBigDecimal().compareTo(bestStk) < 0) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),new Object[] {DataModel.getDefault().getCaption("WAREH_STK_LMT.MAX_STK"),
              DataModel.getDefault().getCaption("WAREH_STK_LMT.BEST_STK")}));
        } else if (minStk.compareTo(BigDecimal.ZERO) != 0 && newValue.getBigDecimal().compareTo(minStk) < 0) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),new Object[] {DataModel.getDefault().getCaption("WAREH_STK_LMT.MAX_STK"),
              DataModel.getDefault().getCaption("WAREH_STK_LMT.MIN_STK")}));
        }
      }
    }
  }

  private class ResultEditListener extends EditAdapter {

    public void adding(DataSet dataSet,ReadWriteRow readWriteRow) throws Exception {
      validateResultRow(readWriteRow,null);
    }
  }

  private class ProdEditListener extends EditAdapter {

    public void deleted(DataSet dataSet) {
      showStatus();
    }

    public void inserted(DataSet dataSet) {
      showStatus();
    }
  }

  private class ProdDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet,Column column,Variant newValue) throws Exception {
      String code = newValue.getString();
      // An empty code clears the product id and every field it filled, so the row no longer refers
      // to a product.
      if (code.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
        dataSet.setAssignedNull("SPEC_ID");
      } else {
        // When prodRecord is already set, the row came from the selection dialog, the batch add or
        // the assisted input, so the server lookup is skipped and that record is used as it is.
        if (prodRecord == null) {
          VariantHolder holder = new VariantHolder();
          holder.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          // The server lookup resolves the typed code. A false result raises the returned message
          // as the error.
          if (!ProductHelper.getByNumber(code,true,StockPolicyFrame.this,holder,message)) {
            throw new Exception((String)message.value);
          }
          prodRecord = ((RecordSet)holder.value).getRecord(0);
          // The new value is replaced by the code the server returns, so the cell shows the stored
          // form of the code.
          newValue.setString(prodRecord.getField("PROD_CODE").getString());
        }
        // The finally block clears prodRecord even when a copy fails, so a stale record is not
        // reused.
        try {
          dataSet.setBigDecimal("PROD_ID",prodRecord.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",prodRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",prodRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",prodRecord.getField("PROD_NAME").getString());
          dataSet.setBigDecimal("COLOR_ID",prodRecord.getField("COLOR_ID").getNumber());
          dataSet.setString("EDITION",prodRecord.getField("EDITION").getString());
          dataSet.setBigDecimal("SPEC_ID",prodRecord.getField("SPEC_ID").getNumber());
        } finally {
          prodRecord = null;
        }
      }
    }
  }

  private class ProdDataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet,Column column) {
      // The picker's first record is parked in prodRecord, so the change listener copies it
      // without another lookup. A cancelled picker returns null and parks nothing.
      RecordSet recordSet = ProductSelectDialog.select(StockPolicyFrame.this,null,false,false);
      Variant newValue;
      if (recordSet != null) {
        prodRecord = recordSet.getRecord(0);
        newValue = new Variant(Variant.STRING);
        newValue.setString(prodRecord.getField("PROD_CODE").getString());
        return newValue;
      }
      return null;
    }
  }

  private class ProdDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet,Column column,Variant newValue) throws Exception {
      if (suppressEvents) {
        return;
      }

      String code = newValue.getString();
      // An empty class code clears the class id, the name and the spec group. Colour and edition
      // are left as they are.
      if (code.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
      } else {
        // A server lookup runs only when there is no cached record or the cached record belongs to
        // another code. A pick from the dialog, or a batch insert that sets prodClsRecord first,
        // reuses the record already fetched.
        if (prodClsRecord == null || !code.equals(prodClsRecord.getField("PROD_CLS_CODE").getString())) {
          VariantHolder hd1 = new VariantHolder();
          hd1.value = new TransientRecordSet[] {new TransientRecordSet(),null};
          VariantHolder hd2 = new VariantHolder();
          if (!ProductClassHelper.get(code,true,StockPolicyFrame.this,hd1,hd2)) {
            throw new Exception((String)hd2.value);
          }
          // Only the first record set of the pair, and its first record, are used.
          prodClsRecord = ((RecordSet[])hd1.value)[0].getRecord(0);
          newValue.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
        }

        try {
          dataSet.setBigDecimal("PROD_CLS_ID",prodClsRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_NAME",prodClsRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",prodClsRecord.getField("SPEC_GRP_ID").getString());

          final BigDecimal colorId;
          // Example: a class with MULTI_COLOR false and a COLOR_ID gives that colour as the
          // default. A multi-colour class, or one without a colour, gives none.
          if (!BoolStr.getBoolean(prodClsRecord.getField("MULTI_COLOR").getString()) && !prodClsRecord.getField("COLOR_ID").isNull()) {
            colorId = prodClsRecord.getField("COLOR_ID").getNumber();
          } else {
            colorId = null;
          }
          final String edition;
          if (!BoolStr.getBoolean(prodClsRecord.getField("MULTI_EDITION").getString()) && !prodClsRecord.getField("EDITION").isNull()) {
            edition = prodClsRecord.getField("EDITION").getString();
          } else {
            edition = null;
          }

          // Default colour and edition are written only on the product grid, and only when the
          // class is single-colour or single-edition and has a value. They are deferred with
          // invokeLater because this runs inside column validation, before the new class code is
          // posted.
          if (dataSet == productDataSet && (colorId != null || edition != null)) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                if (colorId != null) {
                  dataSet.setBigDecimal("COLOR_ID",colorId);
                }
                if (edition != null) {
                  dataSet.setString("EDITION",edition);
                }
              }
            });
          }
        } finally {
          // Cleared even on failure, so the next edit with a different code does its own lookup.
          prodClsRecord = null;
        }
      }
    }
  }

  private class ProdDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet,Column column) {
      // The picked class is parked in prodClsRecord. Its code equals the returned value, so the
      // change listener reuses it.
      RecordSet recordSet = ProductClassSelectDialog.select(StockPolicyFrame.this,null,false,false);
      Variant newValue;
      if (recordSet != null) {
        prodClsRecord = recordSet.getRecord(0);
        newValue = new Variant(Variant.STRING);
        newValue.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
        return newValue;
      }
      return null;
    }
  }

  private class ProdDataSetColorCodeCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet,Column column) {
      Variant newValue;
      RecordSet recordSet;
      // Without a class the general product-colour picker is used. With a class, that class id is
      // passed to the picker.
      if (dataSet.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(StockPolicyFrame.this,null,false,false);
      } else {
        recordSet = ColorInProductSelectDialog.select(StockPolicyFrame.this,dataSet.getBigDecimal("PROD_CLS_ID"),false);
      }

      if (recordSet != null) {
        // colorRecord is left set for ProdDataSetColorIdColumnChangeListener, which skips the
        // server check while it is set and clears it afterwards.
        colorRecord = recordSet.getRecord(0);
        newValue = new Variant(Variant.STRING);
        newValue.setString(colorRecord.getField("COLOR_CODE").getString());
        return newValue;
      }
      return null;
    }
  }

  private class ProdDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet,Column column,Variant newValue) throws RemoteException {
      if (suppressEvents) {
        return;
      }

      // This check runs only for a typed colour. While prodClsRecord is set, the colour is being
      // filled by the class lookup and is accepted as given.
      if (prodClsRecord == null && !newValue.isNull()) {
        // A colour picked in the dialog skips the server check; a typed colour is checked here.
        if (colorRecord == null) {
          // A typed colour cannot be checked without a product class, so the class code column is
          // reported as required.
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }

          VariantHolder vh = new VariantHolder();
          try {
            // The colour is checked against the pair (class id, colour id). Any failure, including
            // a remote error, becomes a RuntimeException that carries the server message.
            if (!ProductColorHelper.get(new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"),newValue.getBigDecimal()},null,vh)) {
              throw new RuntimeException((String)vh.value);
            }
          } catch (Exception ex) {
            throw new RuntimeException((String)vh.value);
          }
        }

        try {
          // The class fields are copied from colorRecord only when the row has no class yet. The
          // row then takes its class from the colour picked in the product-colour dialog.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",colorRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE",colorRecord.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME",colorRecord.getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID",colorRecord.getField("SPEC_GRP_ID").getString());
            // Neither the product dataset nor the result dataset defines QTY_DIGIT, so for them
            // this copy is skipped.
            if (dataSet.hasColumn("QTY_DIGIT") != null) {
              dataSet.setBigDecimal("QTY_DIGIT",colorRecord.getField("QTY_DIGIT").getNumber());
            }
          }
        } finally {
          colorRecord = null;
        }
      }
    }
  }

  private class DetailSpreadedCheckActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // The edit is posted before the dataset is swapped. If posting fails, the checkbox is set
      // back and the error is shown through the shared listeners, or rethrown when none exist.
      try {
        productTable.getDataSet().post();
      } catch (DataSetException dataSetException) {
        spreadOutCheck.setSelected(!spreadOutCheck.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(productDataSet,productTable,dataSetException));

          return;
        } else {
          throw dataSetException;
        }
      }
      if (spreadOutCheck.isSelected()) {
        // The pivot reads productDataSet, and the table switches between the two datasets.
        spreadDataSet.setDataSet(productDataSet);
        productTable.setDataSet(spreadDataSet);
      } else {
        spreadDataSet.setDataSet(null);
        productTable.setDataSet(productDataSet);
      }
      // The current row is revisited so the table syncs with the newly attached dataset.
      productTable.getDataSet().goToRow(productTable.getDataSet().getRow());
    }
  }

  private class UnitHierComboItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent arg0) {

      if (unitHierCombo.getSelectedItem() != null) {
        String strUnitHierId = "";
        // A blank id counts as no hierarchy and sets unitHierId to null.
        strUnitHierId = ((CodeValue)unitHierCombo.getSelectedItem()).code.toString().trim();

        if (strUnitHierId.length() > 0) {
          // Changing hierarchy discards unit rows picked from the old one. The first selection,
          // when unitHierId is still null, keeps them.
          if (unitDataSet.rowCount() != 0 && unitHierId != null && !strUnitHierId.toString().equals(unitHierId)) {
            // Example: switching hierarchy with three unit rows deletes all three. Result rows are
            // not touched.
            unitDataSet.deleteAllRows();
            unitDataSet.post();
          }
          unitHierId = strUnitHierId.toString();
        } else {
          unitHierId = null;
        }
      } else {
        unitHierId = null;
      }
    }
  }

  private class UnitNewAction extends AbstractAction {

    UnitNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      try {
        // When the new row is added, UnitEditListener checks its keys through validateUnitRow.
        unitDataSet.insertRow(false);
        showStatus();
      } catch (DataSetException de) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(productDataSet,productTable,de));

          return;
        } else {
          throw de;
        }
      }
    }
  }

  private class UnitBatchAction extends AbstractAction {
    public UnitBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent ev) {
      if (!productDataSet.isOpen()) {
        return;
      }
      // addUnitLines acts only under scope "LU". Under any other scope it returns, and only the
      // state refresh runs.
      addUnitLines();
      showStatus();
    }
  }

  private class UnitDeleteAction extends AbstractAction {
    UnitDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      // With several rows selected, internal row ids are collected first because positions shift
      // as rows are deleted.
      if (unitTable.getSelectedRowCount() > 1) {
        int[] selectedRows = unitTable.getSelectedRows();
        long[] rowIds = new long[selectedRows.length];
        for (int i = 0; i < rowIds.length; i++) {
          unitDataSet.goToRow(selectedRows[i]);
          rowIds[i] = unitDataSet.getInternalRow();
        }
        // Example: rows 1 and 3 are selected. After row 1 is deleted, the former row 3 sits at
        // position 2, but its internal id still finds it.
        for (long rowId:rowIds) {
          unitDataSet.goToInternalRow(rowId);
          unitDataSet.deleteRow();
        }
      } else {
        // With one row selected or none, the current row is deleted.
        unitDataSet.deleteRow();
      }
      unitDataSet.post();
      showStatus();
    }
  }

  private class UnitClearAction extends AbstractAction {
    UnitClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      // Clearing units leaves product and result rows in place.
      unitDataSet.deleteAllRows();
      unitDataSet.post();
      showStatus();
    }
  }

  private class UnitEditListener extends EditAdapter {

    public void adding(DataSet dataSet,ReadWriteRow readWriteRow) throws Exception {
      validateUnitRow(readWriteRow,null);
    }
  }

  private class UnitDataSetUnitNumChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet,Column column,Variant newValue) {
      if (suppressEvents) {
        return;
      }

      // An empty unit number is stored as an assigned null, and the unit id and name are cleared.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("UNIT_ID");
        dataSet.setAssignedNull("UNIT_NAME");
      } else {
        // The hierarchy node is fetched only when the cached unitRecord is missing or belongs to
        // another unit number. The custom-edit dialog and the batch add set unitRecord beforehand
        // so that no second remote call is made.
        if (unitRecord == null || !unitRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
          SysUnitHierarchy unitHier = new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(SysUnitHierarchy.class);
          VariantHolder holder = new VariantHolder();
          holder.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          try {
            // The lookup is limited to the current unit hierarchy and the owner taken from the
            // client environment, with node kind "VE". A failure is raised as a DataAwareException
            // bound to the edited column.
            if (!unitHier.getNode(unitHierId,(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),newValue.toString(),
                new String[] {"VE"},holder,message)) {
              throw new Exception((String)message.value);
            }
            unitRecord = ((RecordSet)holder.value).getRecord(0);
          } catch (Exception e) {
            throw new DataAwareException(1004,e.getMessage(),column);
          }
        }
        // unitRecord is set at this point, either by the lookup above or as a matching record left
        // by the picker or the batch add.
        dataSet.setBigDecimal("UNIT_ID",unitRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("UNIT_NAME",unitRecord.getField("UNIT_NAME").getString());
        // unitRecord is cleared after use so the next edit is validated again.
        unitRecord = null;
      }
    }
  }

  private class UnitDataSetUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet,Column column) {
      RecordSet recordSet = null;
      Variant newValue = new Variant(Variant.STRING);
      // The picker is limited to the owner and the selected hierarchy. Its first record is parked
      // in unitRecord for the change listener.
      recordSet = SysHierarchyUnitSelectDialog.select(StockPolicyFrame.this,(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          unitHierId,new String[] {"VE"},new String[] {"VE"},false);
      if (recordSet != null) {
        unitRecord = recordSet.getRecord(0);
        newValue.setString(unitRecord.getField("UNIT_NUM").getString());
        return newValue;
      }
      return null;
    }
  }

  private class UnitDataSetCatNameChangeListener extends ColumnChangeAdapter {

    /**
     * In category mode with scope "LU", choosing a category enables batch unit add, which copies
     * that category onto the picked units.
     */
    public void changed(DataSet dataSet,Column column,Variant newValue) {
      // Nothing here turns the action off again. ScopeComboItemListener does that on its next run.
      if (unitModeButton.isSelected() && ((CodeValue)scopeComboBox.getSelectedItem()).code.toString().equals("LU")) {
        unitBatchAction.setEnabled(true);
      }
    }
  }

  private class UnitDataSetWarehNumChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet,Column column,Variant newValue) {
      if (suppressEvents) {
        return;
      }

      // An empty number is stored as an assigned null, and the warehouse id and name are cleared.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      } else {
        // For warehouses the cache key is the record's UNIT_NUM, because warehouse nodes come back
        // from the hierarchy service in unit form.
        if (warehRecord == null || !warehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
          VariantHolder holder = new VariantHolder();
          holder.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          SysUnitHierarchy unitHier = new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(SysUnitHierarchy.class);
          try {
            // A typed warehouse number is looked up within unitHierId, whereas the picker is not
            // restricted to it. A failure is bound to the edited column.
            if (!unitHier.getNode(unitHierId,(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),newValue.toString(),
                new String[] {"WH"},holder,message)) {
              throw new Exception((String)message.value);
            }
            warehRecord = ((RecordSet)holder.value).getRecord(0);
          } catch (Exception e) {
            throw new DataAwareException(1004,e.getMessage(),column);
          }
        }
        // UNIT_ID and UNIT_NAME of the hierarchy node become WAREH_ID and WAREH_NAME on the row.
        dataSet.setBigDecimal("WAREH_ID",warehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("WAREH_NAME",warehRecord.getField("UNIT_NAME").getString());
        // Cleared after use, so the next value is looked up unless a picker sets the record again.
        warehRecord = null;
      }
    }
  }

  private class UnitDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet,Column column) {
      RecordSet recordSet = null;
      Variant newValue = new Variant(Variant.STRING);
      // Unlike the unit picker, the warehouse picker is not restricted to the selected hierarchy,
      // which is why null is passed. It browses "VE" and "WH" nodes but returns only "WH" ones.
      recordSet = SysHierarchyUnitSelectDialog.select(StockPolicyFrame.this,(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          null,new String[] {"VE","WH"},new String[] {"WH"},false);
      if (recordSet != null && recordSet.recordCount() > 0) {
        warehRecord = recordSet.getRecord(0);
        newValue.setString(warehRecord.getField("UNIT_NUM").getString());
        return newValue;
      }
      return null;
    }
  }

  private class ResultDeleteAction extends AbstractAction {
    ResultDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      // Uses the same delete-by-internal-id scheme as UnitDeleteAction, on the result grid.
      if (resultTable.getSelectedRowCount() > 1) {
        int[] selectedRows = resultTable.getSelectedRows();
        long[] rowIds = new long[selectedRows.length];
        for (int i = 0; i < rowIds.length; i++) {
          resultDataSet.goToRow(selectedRows[i]);
          rowIds[i] = resultDataSet.getInternalRow();
        }
        for (long rowId:rowIds) {
          resultDataSet.goToInternalRow(rowId);
          resultDataSet.deleteRow();
        }
      } else {
        resultDataSet.deleteRow();
      }
      resultDataSet.post();
      showStatus();
    }
  }

  private class ResultClearAction extends AbstractAction {
    ResultClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      // Clearing results leaves units and products in place, so the build can be run again.
      resultDataSet.deleteAllRows();
      resultDataSet.post();
      showStatus();
    }
  }

  private class ResultNewAction extends AbstractAction {
    ResultNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("NEW_LINE"));
    }

    /**
     * Insert errors go to the shared DataSetException listeners when there are any, and are
     * rethrown otherwise.
     */
    public void actionPerformed(java.awt.event.ActionEvent ev) {
      try {
        // When the new row is added, ResultEditListener checks it through validateResultRow.
        resultDataSet.insertRow(false);
        showStatus();
      } catch (DataSetException de) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(resultDataSet,resultTable,de));

          return;
        } else {
          throw de;
        }
      }
    }
  }

  private class ProdNewAction extends AbstractAction {
    ProdNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      if (!productDataSet.isOpen()) {
        return;
      }

      try {
        // The table may show the spread view, so the row is inserted into whichever dataset is
        // attached.
        DataSet dataSet = productTable.getDataSet();
        // When the table has no dataset attached, the product dataset is used.
        if (dataSet == null) {
          dataSet = productDataSet;
        }
        dataSet.insertRow(false);
        showStatus();
      } catch (DataSetException de) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(productDataSet,productTable,de));

          return;
        } else {
          throw de;
        }
      }
    }
  }

  private class ProdBatchAction extends AbstractAction {
    public ProdBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!productDataSet.isOpen()) {
        return;
      }
      // addProductLines picks either products or classes, depending on the checked dimensions.
      addProductLines();
      showStatus();
    }
  }

  private class ProdDeleteAction extends AbstractAction {

    ProdDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("DELETE_LINE"));

    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      // Selected positions are turned into internal row ids before any row is deleted, as in
      // UnitDeleteAction.
      if (productTable.getSelectedRowCount() > 1) {
        int[] selectedRows = productTable.getSelectedRows();
        long[] rowIds = new long[selectedRows.length];
        for (int i = 0; i < rowIds.length; i++) {
          productDataSet.goToRow(selectedRows[i]);
          rowIds[i] = productDataSet.getInternalRow();
        }
        for (long rowId:rowIds) {
          productDataSet.goToInternalRow(rowId);
          productDataSet.deleteRow();
        }
      } else {
        productDataSet.deleteRow();
      }
      productDataSet.post();
      showStatus();
    }
  }

  private class ProdClearAction extends AbstractAction {

    ProdClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("CLEAR_LINES"));

    }

    public void actionPerformed(ActionEvent e) {
      // Clearing products leaves units and results untouched.
      productDataSet.deleteAllRows();
      productDataSet.post();
      showStatus();
    }
  }

  private class ProdImportAction extends AbstractAction {

    ProdImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/import.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("IMPORT"));

    }

    public void actionPerformed(ActionEvent e) {

      RecordSet recordSet = null;
      // The import source exists only in category mode. In warehouse mode recordSet stays null and
      // the action only refreshes the state.
      if (unitModeButton.isSelected()) {
        CategoryStockLimitFrame categoryStockLimitFrame = new CategoryStockLimitFrame();
        // CategoryStockLimitFrame.select supplies the records to import, or null.
        recordSet = categoryStockLimitFrame.select(StockPolicyFrame.this,null,true,true);
      }

      if (recordSet == null) {
        showStatus();
        return;
      }

      // A blank new row with no class is discarded instead of posted, so posting it cannot raise a
      // required-column error before the import.
      if (productDataSet.isEditingNewRow() && productDataSet.isNull("PROD_CLS_ID")) {
        productDataSet.cancel();
      } else {
        productDataSet.post();
      }

      // This lookup key mirrors getProductKeyColumns, except that SAT_NUM is left out. With SAT
      // on, rows match on class, colour and edition only.
      StringBuffer lookupBuffer = new StringBuffer("PROD_CLS_ID,PROD_CLS_CODE,PROD_NAME");
      if (colorCheck.isSelected()) {
        lookupBuffer.append(",COLOR_ID");
      }
      if (editionCheck.isSelected()) {
        lookupBuffer.append(",EDITION");
      }
      if (specCheck.isSelected() && !satCheck.isSelected()) {
        lookupBuffer.append(",SPEC_ID");
      }

      String[] lookupColumns = lookupBuffer.toString().split(",");
      DataRow lookupRow = new DataRow(productDataSet,lookupColumns);
      Object value = null;
      try {
        // Events are suppressed while imported rows are copied. The import record already carries
        // ids, codes and names, so the column validators must not query the server for each value.
        suppressEvents = true;
        for (int i = 0; i < recordSet.recordCount(); i++) {
          prodRecord = recordSet.getRecord(i);
          for (int j = 0; j < lookupColumns.length; j++) {
            int type = productDataSet.getColumn(lookupColumns[j]).getDataType();
            if (type == Variant.BIGDECIMAL) {
              value = prodRecord.getField(lookupColumns[j]).getNumber();
              lookupRow.setBigDecimal(lookupColumns[j],(BigDecimal)value);
            } else if (type == Variant.STRING) {
              value = prodRecord.getField(lookupColumns[j]).getString();
              lookupRow.setString(lookupColumns[j],(String)value);
            }
          }
          // An existing row with the same key is reused, so a repeated import overwrites its
          // limits instead of adding a duplicate line.
          if (!productDataSet.locate(lookupRow,Locate.FIRST)) {
            // New rows get only the lookup columns. With SAT on no SAT number is copied, and
            // PROD_CODE is not set here.
            productDataSet.insertRow(false);
            for (int j = 0; j < lookupColumns.length; j++) {
              int type = productDataSet.getColumn(lookupColumns[j]).getDataType();
              if (type == Variant.BIGDECIMAL) {
                productDataSet.setBigDecimal(lookupColumns[j],prodRecord.getField(lookupColumns[j]).getNumber());
              } else if (type == Variant.STRING) {
                productDataSet.setString(lookupColumns[j],prodRecord.getField(lookupColumns[j]).getString());
              }
            }
          }
          // Only limit columns made visible by the EFFICIENT_STOCK_LIMIT_FIELDS parameter are
          // copied. The hidden ones keep their current value.
          if (productDataSet.getColumn("MAX_STK").getVisible() == 1) {
            productDataSet.setBigDecimal("MAX_STK",prodRecord.getField("MAX_STK").getNumber());
          }
          if (productDataSet.getColumn("MIN_STK").getVisible() == 1) {
            productDataSet.setBigDecimal("MIN_STK",prodRecord.getField("MIN_STK").getNumber());
          }
          if (productDataSet.getColumn("BEST_STK").getVisible() == 1) {
            productDataSet.setBigDecimal("BEST_STK",prodRecord.getField("BEST_STK").getNumber());
          }
          // Each record is posted before the next locate, so later records in the same import
          // match rows added by earlier ones.
          productDataSet.post();
          prodRecord = null;
        }
      } finally {
        // Reset in finally, so a failing record does not leave the validators switched off.
        suppressEvents = false;
      }

      showStatus();
    }
  }

  private class BuildAction extends AbstractAction {
    BuildAction() {
      super(DataModel.getDefault().getCaption("GENERATE"),null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/generate.png")));
      }
      putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("GENERATE"));
    }

    /**
     * Pending edits in both grids are posted first so the checks and the copy below see their
     * values.
     */
    public void actionPerformed(ActionEvent e) {
      unitDataSet.post();
      productDataSet.post();

      String[] prodKeys = getProductKeyColumns();
      // Every product row must have all key columns for the current dimensions and at least one of
      // the three limits. The first failure stops the build before any result row is written.
      for (int i = 0; i < productDataSet.rowCount(); i++) {
        productDataSet.goToRow(i);
        // The snapshot row only supplies the Column object for the error.
        DataRow dataRow = new DataRow(productDataSet);
        productDataSet.getDataRow(dataRow);
        for (int j = 0; j < prodKeys.length; j++) {
          if (productDataSet.isNull(prodKeys[j])) {
            throw new ColumnRequiredException(dataRow.getColumn(prodKeys[j]),productTable);
          }
        }

        // Zero is not null, so a row whose three limits are all zero passes this check.
        if (productDataSet.isNull("MIN_STK") && productDataSet.isNull("BEST_STK") && productDataSet.isNull("MAX_STK")) {
          throw new RuntimeException(resourceBundle.getString("MSG_LMT_STK_CAN_NOT_BOTH_NULL"));
        }
      }

      String[] unitKeys = getUnitKeyColumns();
      String[] allKeys = new String[unitKeys.length + prodKeys.length];
      System.arraycopy(unitKeys,0,allKeys,0,unitKeys.length);
      System.arraycopy(prodKeys,0,allKeys,unitKeys.length,prodKeys.length);
      // The lookup row for the result spans unit keys followed by product keys, in the same order
      // getUnitKeyColumns and getProductKeyColumns return them.
      DataRow row = new DataRow(resultDataSet,allKeys);
      // In warehouse mode with scope "CP" no unit dimension exists, so each product row maps to
      // one result row. In every other case the product rows are crossed with the unit rows.
      boolean globalAndWarehouse = warehouseModeButton.isSelected()
          && ((CodeValue)scopeComboBox.getSelectedItem()).code.toString().equals("CP");

      int type;
      try {
        // Events are suppressed because the ids and names copied from the product and unit grids
        // are already resolved.
        suppressEvents = true;
        // Products form the outer loop and units the inner loop, so result rows are added grouped
        // by product.
        for (int i = 0; i < productDataSet.rowCount(); i++) {
          productDataSet.goToRow(i);
          if (globalAndWarehouse) {
            for (int j = 0; j < prodKeys.length; j++) {
              type = productDataSet.getColumn(prodKeys[j]).getDataType();
              if (type == Variant.BIGDECIMAL) {
                // Only product keys are set in the lookup row here. The unit key list is empty in
                // this case, so they make up the whole key.
                row.setBigDecimal(prodKeys[j],productDataSet.getBigDecimal(prodKeys[j]));
              } else if (type == Variant.STRING) {
                row.setString(prodKeys[j],productDataSet.getString(prodKeys[j]));
              }
            }
            // An existing result row with the same keys is kept unchanged, so a rebuild adds only
            // new combinations and never overwrites limits edited in the result grid.
            if (!resultDataSet.locate(row,Locate.FIRST)) {
              resultDataSet.insertRow(false);
              resultDataSet.setBigDecimal("MIN_STK",productDataSet.getBigDecimal("MIN_STK"));
              resultDataSet.setBigDecimal("BEST_STK",productDataSet.getBigDecimal("BEST_STK"));
              resultDataSet.setBigDecimal("MAX_STK",productDataSet.getBigDecimal("MAX_STK"));
              for (int j = 0; j < prodKeys.length; j++) {
                type = productDataSet.getColumn(prodKeys[j]).getDataType();
                if (type == Variant.BIGDECIMAL) {
                  resultDataSet.setBigDecimal(prodKeys[j],productDataSet.getBigDecimal(prodKeys[j]));
                } else if (type == Variant.STRING) {
                  resultDataSet.setString(prodKeys[j],productDataSet.getString(prodKeys[j]));
                }
              }
              resultDataSet.post();
            }
          } else {
            // Cross product: for example, 3 unit rows and 4 product rows yield up to 12 result
            // rows, minus those already present.
            for (int j = 0; j < unitDataSet.rowCount(); j++) {
              unitDataSet.goToRow(j);
              for (int k = 0; k < unitKeys.length; k++) {
                type = unitDataSet.getColumn(unitKeys[k]).getDataType();
                if (type == Variant.BIGDECIMAL) {
                  row.setBigDecimal(unitKeys[k],unitDataSet.getBigDecimal(unitKeys[k]));
                } else if (type == Variant.STRING) {
                  row.setString(unitKeys[k],unitDataSet.getString(unitKeys[k]));
                }
              }
              for (int k = 0; k < prodKeys.length; k++) {
                type = productDataSet.getColumn(prodKeys[k]).getDataType();
                if (type == Variant.BIGDECIMAL) {
                  row.setBigDecimal(prodKeys[k],productDataSet.getBigDecimal(prodKeys[k]));
                } else if (type == Variant.STRING) {
                  row.setString(prodKeys[k],productDataSet.getString(prodKeys[k]));
                }
              }
              if (!resultDataSet.locate(row,Locate.FIRST)) {
                resultDataSet.insertRow(false);
                // The limits come from the product row only. The unit row supplies keys but no
                // quantities.
                resultDataSet.setBigDecimal("MIN_STK",productDataSet.getBigDecimal("MIN_STK"));
                resultDataSet.setBigDecimal("BEST_STK",productDataSet.getBigDecimal("BEST_STK"));
                resultDataSet.setBigDecimal("MAX_STK",productDataSet.getBigDecimal("MAX_STK"));
                for (int k = 0; k < unitKeys.length; k++) {
                  type = unitDataSet.getColumn(unitKeys[k]).getDataType();
                  if (type == Variant.BIGDECIMAL) {
                    resultDataSet.setBigDecimal(unitKeys[k],unitDataSet.getBigDecimal(unitKeys[k]));
                  } else if (type == Variant.STRING) {
                    resultDataSet.setString(unitKeys[k],unitDataSet.getString(unitKeys[k]));
                  }
                }
                for (int k = 0; k < prodKeys.length; k++) {
                  type = productDataSet.getColumn(prodKeys[k]).getDataType();
                  if (type == Variant.BIGDECIMAL) {
                    resultDataSet.setBigDecimal(prodKeys[k],productDataSet.getBigDecimal(prodKeys[k]));
                  } else if (type == Variant.STRING) {
                    resultDataSet.setString(prodKeys[k],productDataSet.getString(prodKeys[k]));
                  }
                }
                // Each new row is posted before the next locate, so duplicate unit or product rows
                // yield a single result row.
                resultDataSet.post();
              }
            }
          }
        }
      } finally {
        suppressEvents = false;
      }
      // Result counts have changed, so actions such as Execute are re-evaluated.
      showStatus();
    }
  }
}
