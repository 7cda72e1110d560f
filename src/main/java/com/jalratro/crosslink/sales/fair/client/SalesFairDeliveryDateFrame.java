/*
 * Lists and edits the delivery-date rows of one sales fair in a workbench frame, one row per
 * product class or product, color, edition, spec and participant group. Either bindParent or
 * showByNumber first fills the fair number, the multi-color, multi-edition and multi-spec flags,
 * and the checked and closed states. prepareData fetches the lookup record sets, using the fair
 * number for the participant groups. prepared loads them into the pick-list data sets and then
 * sorts and hides columns according to the flags, so the flags must already be set when it runs.
 * Custom-edit dialogs hand their picked record to a column change listener through shared fields,
 * and the listener turns codes into IDs and clears that field. listEntity and flushEntity read and
 * write the rows through the remote SalesFair service.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SalesFairDeliveryDateFrame extends SingleDataSetFrame {
  private JTextField tfrNameField;
  private JLabel tfrNameLabel;
  private JTextField tfrNumField;
  private JLabel tfrNumLabel;
  /**
   * In-memory lookup tables that back the pick lists of the color, edition, spec,
   * participant-group and spec-group columns; prepared fills them.
   */
  private StorageDataSet colorDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet pgpDataSet;
  private StorageDataSet specGroupDataSet;
  /**
   * Record picked in a dialog by a custom-edit listener, read by the matching change listener for
   * the same edit and then reset to null by it, so a later typed code is looked up again.
   */
  private Record productRecord = null;
  private Record productClassRecord = null;
  private Record colorRecord = null;
  /**
   * Checked and closed states of the fair; together with the updatable-table parameter they decide
   * in checkPrivileges whether rows may be changed.
   */
  private boolean checked = false;
  private boolean closed = false;
  /**
   * Semicolon-separated table names read from the system parameters; checkPrivileges looks for
   * TFR_DTL_DVD among them.
   */
  private String updatableDataTables;
  /**
   * Fair number passed to every remote SalesFair call; it must be set before prepareData,
   * listEntity or flushEntity run.
   */
  private String salesFairNumber;
  /**
   * Copied from the fair record; they pick the sort keys, the visible columns and which dimensions
   * validateData requires or overwrites with placeholders.
   */
  private boolean multiColor = false;
  private boolean multiEdition = false;
  private boolean multiSpec = false;
  /**
   * Frame list owned by the opener; bindParent adds this frame to it and the close listener
   * removes it again. It stays null when the frame is opened by showByNumber.
   */
  private ArrayList<JInternalFrame> parentFrames;

  /**
   * Messages from the Res bundle of this package; the spec-group check formats its error from it.
   */
  private static ResourceBundle resources = ResourceBundle
          .getBundle(SalesFairDeliveryDateFrame.class.getPackage().getName() +
                     ".Res");
  
  /**
   * Chooses sort keys from the eight combinations of the three flags, then shows and enables
   * columns to match. For example, a fair with only multiColor set sorts by PROD_CLS_CODE,
   * COLOR_ID, DVD_PGP_NUM; when all three are set rows are keyed by PROD_CODE instead of the class
   * code.
   */
  private void updateColumnVisibility() {
    String[] sortColumns;
    if (multiColor && multiEdition && multiSpec) {
      sortColumns = new String[]{"PROD_CODE", "DVD_PGP_NUM"};
    } else if (multiColor && multiEdition && !multiSpec) {
      sortColumns = new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "DVD_PGP_NUM"};
    } else if (multiColor && !multiEdition && multiSpec) {
      sortColumns = new String[]{"PROD_CLS_CODE", "COLOR_ID", "SPEC_ID", "DVD_PGP_NUM"};
    } else if (multiColor && !multiEdition && !multiSpec) {
      sortColumns = new String[]{"PROD_CLS_CODE", "COLOR_ID", "DVD_PGP_NUM"};
    } else if (!multiColor && multiEdition && multiSpec) {
      sortColumns = new String[]{"PROD_CLS_CODE", "EDITION", "SPEC_ID", "DVD_PGP_NUM"};
    } else if (!multiColor && multiEdition && !multiSpec) {
      sortColumns = new String[]{"PROD_CLS_CODE", "EDITION", "DVD_PGP_NUM"};
    } else if (!multiColor && !multiEdition && multiSpec) {
      sortColumns = new String[]{"PROD_CLS_CODE", "SPEC_ID", "DVD_PGP_NUM"};
    } else {
      sortColumns = new String[]{"PROD_CLS_CODE", "DVD_PGP_NUM"};
    }
    // Every sort column is ascending.
    boolean[] descending = new boolean[sortColumns.length];
    for (int i = 0; i < descending.length; i++) {
      descending[i] = false;
    }
    // Applies the sort through the named index "UIDX$" using the default locale's collation.
    dataSet.setSort(new SortDescriptor(
        "UIDX$",
        sortColumns,
        descending,
        Locale.getDefault().toString(),
        3));
    
    // When color, edition and spec are all split, rows are keyed by product code
    boolean pidImp = (multiColor && multiEdition && multiSpec);
    dataSet.getColumn("PROD_CODE").setVisible(pidImp ? 1 : 0);
    dataSet.getColumn("PROD_CLS_CODE").setVisible(pidImp ? 0 : 1);
    dataSet.getColumn("COLOR_NAME").setVisible(multiColor ? 1 : 0);
    // Color and edition can be picked only when that dimension is split and the row is not keyed
    // by product, since a product row takes both from the product record.
    dataSet.getColumn("COLOR_NAME").setEditable(multiColor && !pidImp);
    dataSet.getColumn("EDITION_DESC").setVisible(multiEdition ? 1 : 0);
    dataSet.getColumn("EDITION_DESC").setEditable(multiEdition && !pidImp);
    dataSet.getColumn("SPEC_CODE").setVisible(multiSpec ? 1 : 0);
    dataSet.getColumn("SPEC_NUM").setVisible(multiSpec ? 1 : 0);
    dataSet.getColumn("SPEC_NAME").setVisible(multiSpec ? 1 : 0);
    // Detaching and re-attaching the data set makes the table pick up the changed sort and column
    // settings.
    listTable.setDataSet(null);
    listTable.setDataSet(dataSet);
  }
  
  /**
   * Builds the columns and title panel, reads the updatable-table parameter that checkPrivileges
   * later splits, and registers a close listener. Exceptions from building the components are only
   * printed, so the frame is still created.
   */
  public SalesFairDeliveryDateFrame() {
    setBounds(0, 0, 500, 375);
    try {
      initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    updatableDataTables = SysParameterHelper.getValue(
        "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
    // On close the frame removes itself from the opener's list; the null check covers frames
    // opened by showByNumber, which set no list.
    addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameClosed(InternalFrameEvent e) {
        super.internalFrameClosed(e);
        if (parentFrames != null) {
          parentFrames.remove(SalesFairDeliveryDateFrame.this);
        }
      }
    });

    this.pack();
    UIHelper.enableHyperlink(tfrNumLabel, true);
  }
  
  /**
   * Defines the twenty row columns and lays out the title panel. Hidden ID columns hold the keys
   * sent to the server, while visible code and name columns are filled either by dialogs through
   * custom-edit listeners or by pick lists that copy a looked-up ID back into the row. The order
   * of the array given to setColumns is the order the columns have in the data set.
   */
  private void initComponents() throws Exception {
    colorDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    pgpDataSet = new StorageDataSet();
    specGroupDataSet = new StorageDataSet();

    Column col0 = new Column();
    col0.setVisible(0);
    col0.setModel("PRODUCT.PROD_ID");

    Column col1 = new Column();
    // Product code: the custom-edit listener opens the product dialog, and the change listener
    // resolves the code and fills class, color, edition and spec from the product.
    col1.addColumnCustomEditListener(new SalesFairDeliveryDateFrame.
                                     DataSetProdCodeColumnCustomEditListener());
    col1.addColumnChangeListener(new SalesFairDeliveryDateFrame.
                                 DataSetProdCodeColumnChangeListener());
    col1.setVisible(0);
    col1.setCustomEditable(true);
    col1.setHeaderForeground(SystemColor.activeCaption);
    col1.setModel("PRODUCT.PROD_CODE");
    
    Column col1x = new Column();
    col1x.setVisible(0);
    col1x.setModel("TFR_DTL_DVD.PROD_CLS_ID");
    
    Column col1y = new Column();
    // Product class code, the visible key when the row is not keyed by product; its listeners pick
    // or resolve the class and fill PROD_CLS_ID, name, edition and spec group.
    col1y.addColumnCustomEditListener(new SalesFairDeliveryDateFrame.
                                     DataSetProdClsCodeColumnCustomEditListener());
    col1y.addColumnChangeListener(new SalesFairDeliveryDateFrame.
                                 DataSetProdClsCodeColumnChangeListener());
    col1y.setCustomEditable(true);
    col1y.setHeaderForeground(SystemColor.activeCaption);
    col1y.setModel("PROD_CLS.PROD_CLS_CODE");
    
    Column col1z = new Column();
    col1z.setEditable(false);
    col1z.setModel("PROD_CLS.PROD_NAME");

    Column col1A = new Column();
    // Hidden color ID; its change listener checks that the color belongs to the row's product
    // class.
    col1A.addColumnChangeListener(new SalesFairDeliveryDateFrame.
                               DataSetColorIdColumnChangeListener());
    col1A.setVisible(0);
    col1A.setModel("TFR_DTL_DVD.COLOR_ID");

    Column col1B = new Column();
    col1B.setVisible(0);
    col1B.addColumnCustomEditListener(new SalesFairDeliveryDateFrame.
                                     DataSetColorCodeColumnCustomEditListener());
    // Matching colorDataSet on COLOR_ID in both directions: choosing a code writes the row's
    // COLOR_ID, and an existing COLOR_ID shows its code.
    col1B.setPickList(new PickListDescriptor(colorDataSet,
                                             new String[] {"COLOR_ID"},
                                             new String[] {"COLOR_CODE"},
                                             new String[] {"COLOR_ID"},
                                             "COLOR_CODE", true));
    col1B.setCustomEditable(true);
    col1B.setModel("COLOR.COLOR_CODE");
    col1B.setHeaderForeground(SystemColor.activeCaption);

    Column col1C = new Column();
    col1C.setVisible(0);
    col1C.setEditable(false);
    col1C.setPickList(new PickListDescriptor(colorDataSet,
                                             new String[] {"COLOR_ID"},
                                             new String[] {"COLOR_NAME"},
                                             new String[] {"COLOR_ID"},
                                             "COLOR_NAME", true));
    col1C.setModel("COLOR.COLOR_NAME");
    
    Column col1D = new Column();
    col1D.setVisible(0);
    col1D.setModel("TFR_DTL_DVD.EDITION");
    col1D.setHeaderForeground(SystemColor.activeCaption);
    
    Column col1E = new Column();
    col1E.setVisible(0);
    // Edition description shown from the system codes; choosing one writes the code into the
    // hidden EDITION column.
    col1E.setPickList(new PickListDescriptor(editionDataSet, new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"},
                                             "DESCRIPTION", true));
    col1E.setModel("SYS_CODE_DESC.EDITION_DESC");

    Column col1F = new Column();
    col1F.setVisible(0);
    col1F.setModel("PROD_CLS.SPEC_GRP_ID");
    
    Column col1G = new Column();
    // Spec group name is a display lookup keyed by the SPEC_GRP_ID that the product or class
    // listeners fill.
    col1G.setPickList(new PickListDescriptor(specGroupDataSet, new String[] {
        "SPEC_GRP_ID"}, new String[] {"SPEC_GRP_NAME"},
                                             new String[] {"SPEC_GRP_ID"},
                                             "SPEC_GRP_NAME", true));
    col1G.setModel("SPEC_GRP.SPEC_GRP_NAME");
    col1G.setVisible(0);

    Column col1H = new Column();
    // Hidden spec ID; its change listener rejects a spec outside the row's spec group.
    col1H.addColumnChangeListener(new SalesFairDeliveryDateFrame.
                               DataSetSpecIdColumnChangeListener());
    col1H.setVisible(0);
    col1H.setModel("TFR_DTL_DVD.SPEC_ID");
    
    Column col1I = new Column();
    col1I.setVisible(0);
    col1I.setPickList(new PickListDescriptor(specDataSet, new String[] {
        "SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"},
                                             "SPEC_CODE", true));
    col1I.setModel("SPEC.SPEC_CODE");
    col1I.setHeaderForeground(SystemColor.activeCaption);
    
    Column col1J = new Column();
    col1J.setPickList(new PickListDescriptor(specDataSet, new String[] {
        "SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"},
                                             "SPEC_NUM", true));
    col1J.setVisible(0);
    col1J.setEditable(false);
    col1J.setModel("SPEC.SPEC_NUM");
    
    Column col1K = new Column();
    col1K.setVisible(0);
    col1K.setEditable(false);
    col1K.setPickList(new PickListDescriptor(specDataSet,
                                             new String[] {"SPEC_ID"},
                                             new String[] {"SPEC_NAME"},
                                             new String[] {"SPEC_ID"},
                                             "SPEC_NAME", true));
    col1K.setModel("SPEC.SPEC_NAME");


    Column col2N = new Column();
    col2N.setModel("TFR_DTL_DVD.DVD_PGP_NUM");
    col2N.setVisible(0);    
    
    Column col2 = new Column();
    // Participant-group name picked from pgpDataSet, which holds only the groups kept by prepared;
    // the choice writes PGP_NUM into DVD_PGP_NUM.
    col2.setPickList(new PickListDescriptor(pgpDataSet, new String[] {
        "PGP_NUM"}, new String[] {"PGP_NAME"}, new String[] {"DVD_PGP_NUM"},
                                            "PGP_NAME", true));
    col2.setModel("TFR_DVD_PGP.DVD_PGP_NAME");
    col2.setHeaderForeground(SystemColor.activeCaption);

    Column col3 = new Column();
    col3.setHeaderForeground(SystemColor.activeCaption);
    col3.setModel("TFR_DTL_DVD.DELIV_DATE");

    Column col4 = new Column();
    col4.setModel("TFR_DTL_DVD.WAVE_NUM");

    

    dataSet.setColumns(new Column[] {col0, col1, col1x, col1y, col1z, col1A, col1B, col1C, col1D, col1E, col1F, col1G, col1H, col1I, col1J, col1K, col2N, col2, col3, col4});
    dataSet.open();
    
    titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                          getCaption("INFO"),
                                          TitledBorder.DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION, null, null));
    this.setTitle(DataModel.getDefault().getCaption(
        "TFR_DTL_DVD"));
    // Size is given in row heights: with a row height of 16 the table prefers 480 by 240 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
                                                 listTable.getRowHeight() * 15));
    // Grid columns 0, 3 and 6 and row 1 are 5-pixel spacers; number label and field sit in columns
    // 1 and 2, name label and field in 4 and 5, and the name field's weight of 1.0 gives it all
    // spare width.
    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {0,5};
    gridBagLayout.columnWidths = new int[] {5,0,0,5,0,0,5};
    titlePanel.setLayout(gridBagLayout);
    tfrNumLabel = new JLabel();
    tfrNumLabel.setText(DataModel.getDefault().getLabel(
        "TFR.TFR_NUM"));
    titlePanel.add(tfrNumLabel,
                   new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));
    tfrNumField = new JTextField();
    tfrNumField.setColumns(10);
    tfrNumField.setEditable(false);
    // Double-clicking the read-only fair number opens that fair's own frame.
    tfrNumField.addMouseListener(new SalesFairDeliveryDateFrame.
                                 TfrNumFieldMouseListener());
    titlePanel.add(tfrNumField,
                   new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));
    tfrNameLabel = new JLabel();
    tfrNameLabel.setText(DataModel.getDefault().getLabel(
        "TFR.TFR_NAME"));
    titlePanel.add(tfrNameLabel,
                   new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));
    tfrNameField = new JTextField();
    tfrNameField.setEditable(false);
    titlePanel.add(tfrNameField,
                   new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Sets the five columns that identify a row and gathers the lookup data in a fixed order that
   * prepared relies on: colors, edition codes, specs, the participant groups of this fair from the
   * server, and spec groups. A failed remote call raises RemoteException carrying the server's
   * message.
   */
  protected Object prepareData() throws Exception {
    
    keyColumns = new String[] {
        "PROD_CLS_ID", "COLOR_ID", "EDITION", "SPEC_ID", "DVD_PGP_NUM"};
    
    RecordSet[] data = new RecordSet[5];
    VariantHolder e;

    data[0] = ColorHelper.getRecordSet();
    data[1] = SysCodeHelper.getRecordSet("EDITION");
    data[2] = SpecHelper.getRecordSet();

    Consumer consumer = Consumer.getDefaultConsumer();
    SalesFair salesFair = new RMIProxy(consumer.getSession()).
        newStub(SalesFair.class);
    VariantHolder resultSet = new VariantHolder();
    resultSet.value = new TransientRecordSet();
    e = new VariantHolder();
    // Result and error come back through holders; a false return means failure, and the holder
    // then carries the message text.
    if (!salesFair.listParticipantGroup(salesFairNumber, null, resultSet, e)) {
      throw new RemoteException( (String) e.value);
    }
    data[3] = (RecordSet) resultSet.value;

    data[4] = SpecGroupHelper.getRecordSet();

    return data;
  }

  /**
   * Loads each lookup record set into its data set by the index order of prepareData. Only
   * participant groups whose PGP_TYPE equals "DD" are copied into pgpDataSet, so the group pick
   * list offers no others.
   */
  protected void prepared(Object data) {
    RecordSet[] rs = (RecordSet[]) data;
    DataSetHelper.loadFromRecordSet(colorDataSet, rs[0]);
    DataSetHelper.loadFromRecordSet(editionDataSet, rs[1]);
    DataSetHelper.loadFromRecordSet(specDataSet, rs[2]);
    DataSetHelper.loadFromRecordSet(specGroupDataSet, rs[4]);

    RecordSet recSet = rs[3];
    // pgpDataSet takes its columns from the record format of the result before it is opened and
    // filled row by row.
    DataSetHelper.loadMetaFromRecordFormat(pgpDataSet, recSet.getFormat());
    pgpDataSet.open();
    for (int i = 0; i < recSet.recordCount(); i++) {
      if (recSet.getRecord(i).getField("PGP_TYPE").getString().equals("DD")) {
        pgpDataSet.insertRow(false);
        DataSetHelper.loadRowFromRecord(pgpDataSet, recSet.
                                        getRecord(i));
        pgpDataSet.post();
      }
    }

    // Needs the three multi flags, which bindParent or showByNumber set before this point.
    updateColumnVisibility();
    
  }

  /**
   * Works out whether rows may be changed, then asks the user privilege service. The branches
   * reduce to this: when TFR_DTL_DVD is listed in the parameter, edits are allowed while the fair
   * is open, checked or not; otherwise only while it is neither checked nor closed. For example, a
   * checked open fair with "X;TFR_DTL_DVD" allows edits, but with "X" it does not, and a closed
   * fair never does.
   */
  protected void checkPrivileges() throws Exception {
    String[] tables = updatableDataTables.split(";");
    ArrayList<String> dataTables = new ArrayList<String>();
    for (String t : tables) {
      dataTables.add(t);
    }
    boolean validEdit = false;
    
    if (dataTables != null && dataTables.contains("TFR_DTL_DVD")) {
      if (checked) {
        validEdit = (checked && !closed && dataTables.contains("TFR_DTL_DVD"));
      } else {
        validEdit = (!checked && !closed);
      }
    } else {
      validEdit = (!checked && !closed);
    }

    VariantHolder e;

    e = new VariantHolder();
    // Viewing depends only on the SALES_FAIR_VIEW privilege, regardless of the fair's state.
    canView = SysUserPaHelper.validate(null, "SALES_FAIR_VIEW",
                                       Global.UNKNOWN_ID, e);

    e = new VariantHolder();
    // Insert, modify and delete share one result: the state rule above and the SALES_FAIR_MODIFY
    // privilege.
    canInsert = validEdit &&
                SysUserPaHelper.validate(null, "SALES_FAIR_MODIFY",
                                         Global.UNKNOWN_ID, e);
    canModify = canInsert;
    canDelete = canInsert;
  }

  /**
   * Always reports true, so rows of this frame are saved through flushEntity.
   */
  protected boolean isEntityFlushable() {
    return true;
  }

  /**
   * Checks a row before it is posted, stopping at the first missing value and pointing the table
   * at the offending column. A dimension the fair does not split is overwritten with its
   * placeholder, Global.UNKNOWN_ID or "#", so a single-color fair stores UNKNOWN_ID whatever color
   * was entered. Missing edition and participant group are reported on the visible EDITION_DESC
   * and DVD_PGP_NAME columns, because EDITION and DVD_PGP_NUM are hidden.
   */
  protected void validateData(ReadWriteRow row, ReadRow rowBefore) throws
      Exception {

    if (row.isNull("PROD_CLS_ID")) {
      throw new ColumnRequiredException(row.getColumn("PROD_CLS_ID"), listTable);
    }
    
    if (!multiColor) {
      row.setBigDecimal("COLOR_ID", Global.UNKNOWN_ID);
    } else {
      if (row.getString("COLOR_CODE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), listTable);
      }
    }

    if (!multiEdition) {
      row.setString("EDITION", "#");
    } else {
      if (row.getString("EDITION").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("EDITION_DESC"),
                                          listTable);
      }
    }

    if (!multiSpec) {
      row.setBigDecimal("SPEC_ID", Global.UNKNOWN_ID);
    } else {
      if (row.getString("SPEC_CODE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("SPEC_CODE"), listTable);
      }
    }

    if (row.isNull("DVD_PGP_NUM")) {
      throw new ColumnRequiredException(row.getColumn("DVD_PGP_NAME"),
                                        listTable);
    }

    if (row.isNull("DELIV_DATE")) {
      throw new ColumnRequiredException(row.getColumn("DELIV_DATE"), listTable);
    }

  }

  /**
   * Fetches the delivery-date rows of the current fair for the given key from the server and
   * returns the record set in the holder; on failure the server message is raised as
   * RemoteException.
   */
  protected Object listEntity(Object key) throws Exception {
    VariantHolder e;

    VariantHolder resultSet = new VariantHolder();
    resultSet.value = new TransientRecordSet();

    Consumer consumer = Consumer.getDefaultConsumer();
    SalesFair salesFair = new RMIProxy(consumer.getSession()).
        newStub(SalesFair.class);

    e = new VariantHolder();
    if (!salesFair.listDeliveryDate(salesFairNumber, key, resultSet, e)) {
      throw new RemoteException((String) e.value);
    }

    return resultSet.value;
  }

  /**
   * Sends the changed rows of the current fair to the server and returns whatever the server puts
   * in the result holder; a false return raises RemoteException with the server message.
   */
  protected Object flushEntity(Object rowset) throws Exception {
    VariantHolder e;

    VariantHolder resultSet = new VariantHolder();

    Consumer consumer = Consumer.getDefaultConsumer();
    SalesFair salesFair = new RMIProxy(consumer.getSession()).
        newStub(SalesFair.class);

    e = new VariantHolder();
    if (!salesFair.flushDeliveryDate(salesFairNumber,
                                  rowset, resultSet,
                                  e)) {
      throw new RemoteException((String) e.value);
    }

    return resultSet.value;
  }
  
  /**
   * Opens the frame for the fair in the current row of the opener's data set, copying its number,
   * name, flags and states, registering in the opener's frame list and adding itself to the work
   * area. Flags are copied before show so that prepared sees them.
   */
  public void bindParent(ArrayList<JInternalFrame> frames, StorageDataSet parentDataSet) {
    this.salesFairNumber = parentDataSet.getString("TFR_NUM");
    this.tfrNumField.setText(parentDataSet.getString("TFR_NUM"));
    this.tfrNameField.setText(parentDataSet.getString("TFR_NAME"));
    this.multiColor = BoolStr.getBoolean(parentDataSet.getString("MULTI_COLOR"));
    this.multiEdition = BoolStr.getBoolean(parentDataSet.getString("MULTI_EDITION"));
    this.multiSpec = BoolStr.getBoolean(parentDataSet.getString("MULTI_SPEC"));
    this.checked = BoolStr.getBoolean(parentDataSet.getString("CHECKED"));
    this.closed = BoolStr.getBoolean(parentDataSet.getString("CLOSED"));
    frames.add(this);
    this.parentFrames = frames;

    Workbench.workArea.add(this);
    this.show();
  }

  /**
   * When the number is "@", the default fair number comes from the system parameters. Any failure,
   * including a missing fair, is shown as an error, and the frame is then never shown.
   */
  public void showByNumber(String tfrNum) {
    if (tfrNum.equals("@")) {
      this.salesFairNumber = SysParameterHelper.getValue("DEFAULT_SALES_FAIR_NUMBER");
    } else {
      this.salesFairNumber = tfrNum;
    }
    VariantHolder resultSet = new VariantHolder();
    resultSet.value = new TransientRecordSet();
    VariantHolder errMessage = new VariantHolder();
    Consumer consumer = Consumer.getDefaultConsumer();
    SalesFair salesFair = new RMIProxy(consumer.getSession()).newStub(SalesFair.class);
    try {
      // A false return is turned into an exception, so the catch block shows the server message in
      // a dialog.
      if (!salesFair.get(salesFairNumber, resultSet, errMessage)) {
        throw new Exception((String)errMessage.value);
      }
      RecordSet rs = (RecordSet) resultSet.value;
      // The flags and states come from the first record of the result; a result without records
      // fails here and is also shown as an error.
      this.multiColor = BoolStr.getBoolean(rs.getRecord(0).getField("MULTI_COLOR").getString());
      this.multiEdition = BoolStr.getBoolean(rs.getRecord(0).getField(
          "MULTI_EDITION").getString());
      this.multiSpec = BoolStr.getBoolean(rs.getRecord(0).getField("MULTI_SPEC").getString());
      this.checked = BoolStr.getBoolean(rs.getRecord(0).getField("CHECKED").getString());
      this.closed = BoolStr.getBoolean(rs.getRecord(0).getField("CLOSED").getString());
      this.tfrNumField.setText(rs.getRecord(0).getField("TFR_NUM").getString());
      this.tfrNameField.setText(rs.getRecord(0).getField("TFR_NAME").getString());
      Workbench.workArea.add(this);
      this.show();
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(null, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * On a double or later click with a non-blank fair number, opens a SalesFairFrame for that
   * number with this frame as its owner.
   */
  private class TfrNumFieldMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2 && tfrNumField.getText().trim().length()!=0) {
        SalesFairFrame frame = new SalesFairFrame();
        frame.showByKey(SalesFairDeliveryDateFrame.this, tfrNumField.getText().trim());
      }
    }
  }

  /**
   * Opens the product dialog; the first chosen record is kept in productRecord for the change
   * listener and its code is returned as the new value. When the dialog returns nothing, null is
   * returned.
   */
  private class DataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column propertyColumn) {
      RecordSet recSetProduct;
      if ((recSetProduct = ProductSelectDialog.select(
          SalesFairDeliveryDateFrame.this, null, false, false)) != null) {
        productRecord = recSetProduct.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(productRecord.getField("PROD_CODE").getString());
        return v;
      } else {
        return null;
      }
    }
  }

  /**
   * Resolves the entered product code. An empty code nulls all eight columns derived from a
   * product. Otherwise the dialog record is reused when its code equals the value; any other code
   * is looked up by number, and the value is replaced by the code from the found record. Class,
   * name, spec group, color, edition and spec are then copied from the product.
   */
  private class DataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column propertyColumn, Variant newValue) throws
        Exception {
      String code = newValue.getString();
      if (code.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
        dataSet.setAssignedNull("SPEC_ID");
      } else {
        if (productRecord == null ||
            !productRecord.getField("PROD_CODE").getString().equals(code)) {
          VariantHolder e = new VariantHolder();
          VariantHolder recSets = new VariantHolder();
          recSets.value = new TransientRecordSet();
          if (!ProductHelper.getByNumber(code, true,
                                         SalesFairDeliveryDateFrame.this,
                                         recSets, e)) {
            throw new Exception( (String) e.value);
          }
          RecordSet recordSet = (RecordSet) recSets.value;
          productRecord = recordSet.getRecord(0);
          // Rewrites the entered value with the product's own code, so the row stores the code as
          // the server returned it.
          newValue.setString(productRecord.getField("PROD_CODE").getString());
        }
        try {
          dataSet.setBigDecimal("PROD_ID",
                                productRecord.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", productRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", productRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID", productRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("COLOR_ID", productRecord.getField("COLOR_ID").getNumber());
          dataSet.setString("EDITION", productRecord.getField("EDITION").getString());
          dataSet.setBigDecimal("SPEC_ID", productRecord.getField("SPEC_ID").getNumber());
        }
        finally {
          // Clearing the record in finally means a failure while copying still leaves no stale
          // pick for the next edit.
          productRecord = null;
        }
      }
    }
  }
  /**
   * Opens the product-class dialog and hands the first chosen record to the class change listener
   * through productClassRecord; returns the class code, or null when nothing is chosen.
   */
  private class DataSetProdClsCodeColumnCustomEditListener
	    implements ColumnCustomEditListener {
	  public Variant customEdit(DataSet dataSet, Column propertyColumn) {
		RecordSet recSet;
	    if ( (recSet = ProductClassSelectDialog.select(
	                                               SalesFairDeliveryDateFrame.this, null,
	                                               false, false)) != null) {
	      productClassRecord = recSet.getRecord(0);
	      Variant v = new Variant(Variant.STRING);
	      v.setString(productClassRecord.getField("PROD_CLS_CODE").getString());
	      return v;
	    }
	    else {
	      return null;
	    }
	  }
	}
  /**
   * Resolves the entered class code. An empty code nulls only PROD_CLS_ID, PROD_NAME and
   * SPEC_GRP_ID; color, edition and spec stay as they were. Otherwise the dialog record is reused
   * when its code matches, else the class is fetched into the first of two record sets. When the
   * row already has a real color, the class-and-color pair must exist, or PROD_CLS_ID is nulled
   * again and the edit fails with the server message.
   */
  private class DataSetProdClsCodeColumnChangeListener
	      extends ColumnChangeAdapter {
	    public void validate(DataSet dataSet, Column propertyColumn, Variant newValue) throws
	        Exception {
	      String prodClsCode = newValue.getString();
	      if (prodClsCode.length() == 0) {
	        dataSet.setAssignedNull("PROD_CLS_ID");
	        dataSet.setAssignedNull("PROD_NAME");
	        dataSet.setAssignedNull("SPEC_GRP_ID");
	      }
	      else {
	        if (productClassRecord == null ||
	            !productClassRecord.getField("PROD_CLS_CODE").getString().equals(prodClsCode)) {
	          VariantHolder e = new VariantHolder();
	          VariantHolder recSets = new VariantHolder();
	          TransientRecordSet[] classRecordSets = new TransientRecordSet[2];
	          classRecordSets[0] = new TransientRecordSet();
	          recSets.value = classRecordSets;
	          if (!ProductClassHelper.get(prodClsCode, true,
	                                         SalesFairDeliveryDateFrame.this, recSets, e)) {
	            throw new Exception( (String) e.value);
	          }
	          RecordSet[] recordSets = (RecordSet[]) recSets.value;
	          productClassRecord = recordSets[0].getRecord(0);
	          newValue.setString(productClassRecord.getField("PROD_CLS_CODE").getString());
	        }
	        try {
	          dataSet.setBigDecimal("PROD_CLS_ID",
	                                productClassRecord.getField("PROD_CLS_ID").getNumber());
	          // A null color or the UNKNOWN_ID placeholder needs no pairing check.
	          if (dataSet.isNull("COLOR_ID") || dataSet.getBigDecimal("COLOR_ID").equals(
	              Global.UNKNOWN_ID)) {
	          }
	          else {
	            VariantHolder e = new VariantHolder();
	            if (!ProductColorHelper.get(new Object[] {
	                                        dataSet.getBigDecimal("PROD_CLS_ID"),
	                                        dataSet.getBigDecimal("COLOR_ID")}, null, e)) {
	              dataSet.setAssignedNull("PROD_CLS_ID");
	              throw new Exception( (String) e.value);
	            }
	          }

	          // Name, edition and spec group are copied only after the color check passes.
	          dataSet.setString("PROD_NAME", productClassRecord.getField("PROD_NAME").getString());
	          dataSet.setString("EDITION", productClassRecord.getField("EDITION").getString());
	          dataSet.setString("SPEC_GRP_ID", productClassRecord.getField("SPEC_GRP_ID").getString());
	        }
	        finally {
	        	productClassRecord = null;
	        }
	      }
	    }
	  }
  /**
   * Without a product class the dialog lists product colors of all classes, so a pick can also
   * supply the class; with a class it lists only that class's colors. The first chosen record goes
   * to colorRecord and its code is returned, or null when nothing is chosen.
   */
  private class DataSetColorCodeColumnCustomEditListener
	    implements ColumnCustomEditListener {
	  public Variant customEdit(DataSet dataSet, Column propertyColumn) {
		RecordSet recSet;
	    if (dataSet.isNull("PROD_CLS_ID")) {
	      if ( (recSet = ProductColorSelectDialog.select(
	    		  SalesFairDeliveryDateFrame.this, null, false, false)) != null) {
		      colorRecord = recSet.getRecord(0);
		      Variant v = new Variant(Variant.STRING);
		      v.setString(colorRecord.getField("COLOR_CODE").getString());
		      return v;
	      }
	    } else {
	      if ( (recSet = ColorInProductSelectDialog.select(
	    		  SalesFairDeliveryDateFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"),false)) != null) {
		      colorRecord = recSet.getRecord(0);
		      Variant v = new Variant(Variant.STRING);
		      v.setString(colorRecord.getField("COLOR_CODE").getString());
		      return v;
	      }
	    }
	    return null;
	  }
  }
  
  private class DataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
	    public void validate(DataSet dataSet, Column propertyColumn, Variant newValue) throws
	        Exception {

	      // Checks run only when no specific product is set, and, without a class, only for a
	      // dialog pick, which then fills the class. Rows keyed by
	      // product code take their color from the product record instead.
	      if (!dataSet.isNull("PROD_ID") || (dataSet.isNull("PROD_CLS_ID") && colorRecord == null)) {
	    	  return;
	      }

	      // Null and UNKNOWN_ID colors are accepted without any check.
	      if (newValue.isNull() ||
	          newValue.getBigDecimal().equals(Global.UNKNOWN_ID)) {
	      }
	      else {
	        // A color typed or taken from the pick list is checked against the row's class; a
	        // dialog pick is not checked again because the dialog already offered only matching
	        // colors.
	        if (colorRecord == null) {
	          VariantHolder e = new VariantHolder();
	          if (!ProductColorHelper.get(new Object[] {
	                                      dataSet.getBigDecimal("PROD_CLS_ID"),
	                                      newValue.getBigDecimal()}, null, e)) {
	            throw new Exception( (String) e.value);
	          }
	        }
	        try {
	          // The class can be null here only for a dialog pick, since the early return covers a
	          // null class without colorRecord, so colorRecord then supplies the class, spec
	          // group, code and name.
	          if (dataSet.isNull("PROD_CLS_ID")) {
	            dataSet.setBigDecimal("PROD_CLS_ID",
	                                  colorRecord.getField("PROD_CLS_ID").getNumber());
	            dataSet.setString("SPEC_GRP_ID",
	                              colorRecord.getField("SPEC_GRP_ID").getString());
	            dataSet.setString("PROD_CLS_CODE",
	                              colorRecord.getField("PROD_CLS_CODE").getString());
	            dataSet.setString("PROD_NAME",
	                              colorRecord.getField("PROD_NAME").getString());
	          }
	        }
	        finally {
	          colorRecord = null;
	        }
	      }
	    }
	  }
  
  /**
   * For rows keyed by class, with no product set, rejects a real spec whose spec group differs
   * from the row's SPEC_GRP_ID. The message names the row's spec group and the chosen spec. Null
   * and UNKNOWN_ID specs pass without a check.
   */
  private class DataSetSpecIdColumnChangeListener
  		extends ColumnChangeAdapter {
	    public void validate(DataSet dataSet, Column propertyColumn, Variant newValue) throws
	        Exception {
	      if ( !dataSet.isNull("PROD_ID") || dataSet.isNull("PROD_CLS_ID")) {
	    	  return;
	      }
	      if (newValue.isNull() ||
	          newValue.getBigDecimal().equals(Global.UNKNOWN_ID)) {
	      }
	      else {
	    	  Record specRowBak = SpecHelper.getBySpecId(newValue.getBigDecimal());
          if (!specRowBak.getField("SPEC_GRP_ID").getString().equals(dataSet.getString("SPEC_GRP_ID"))) {
            throw new Exception(MessageFormat.format(resources.getString("MSG_SPEC_NOT_FOUND_IN_GROUP"),dataSet.getString("SPEC_GRP_NAME"),specRowBak.getField("SPEC_NAME").getString()));
          }
	      }
	    }
	  }
	  
}
