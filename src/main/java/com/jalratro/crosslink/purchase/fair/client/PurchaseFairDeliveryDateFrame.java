/*
 * Shows, in an internal frame that only reads, the delivery dates of one purchase fair together
 * with product, color, edition, spec and delivery group lookups. The fair number and the fair's
 * three multi flags are set first: bindParent takes them from a parent list's current row, and
 * showByNumber reads them from the server. Both then add the frame to the workbench and show it.
 * prepareData fetches the lookup record sets and the fair's participant groups into a four-slot
 * array. prepared takes that array, fills the four lookup data sets and sets column visibility
 * from the flags. listEntity fetches the delivery date rows with the same fair number, so the fair
 * number, the flags and the lookup sets are the state these methods share.
 */
package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Read-only list of delivery dates for one purchase fair, identified by tfrNum; it is opened
 * through bindParent or showByNumber.
 */
public class PurchaseFairDeliveryDateFrame extends SingleDataSetFrame {
  private JTextField tfrNameField;
  private JLabel tfrNameLabel;
  private JTextField tfrNumField;
  private JLabel tfrNumLabel;

  /**
   * This is the parent's list of open frames; this frame adds itself on binding and removes itself
   * on close.
   */
  private ArrayList<JInternalFrame> frameList;

  /**
   * Lookup sources for the picklist columns; they start empty and are filled only in prepared,
   * where pgpDataSet also gets its columns from the server result.
   */
  private StorageDataSet colorDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet pgpDataSet;

  /**
   * bindParent or showByNumber sets these flags and updateColumnVisibility reads them; with all
   * three false the class code shows and the color, edition and spec names stay hidden.
   */
  private boolean multiColor = false;
  private boolean multiEdition = false;
  private boolean multiSpec = false;

  /**
   * The fair number sent as the key to listDeliveryDate and listParticipantGroup; it stays null
   * until bindParent or showByNumber sets it.
   */
  private String tfrNum;

  public PurchaseFairDeliveryDateFrame() {
    // pack further down resizes the frame to its components' preferred sizes, so these bounds hold
    // only until then.
    this.setBounds(0, 0, 500, 375);
    try {
      initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Removing the frame from the shared list when it closes keeps the parent from keeping a
    // reference to a closed frame.
    this.addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameClosed(InternalFrameEvent e) {
        super.internalFrameClosed(e);

        // Frames opened through showByNumber never set frameList, so for them this removal is
        // skipped.
        if (frameList != null)
          frameList.remove(PurchaseFairDeliveryDateFrame.this);
      }
    });

    pack();

    // The fair-number label is styled as a link; a double click on the number field opens the
    // fair.
    UIHelper.enableHyperlink(tfrNumLabel, true);
  }

  private void initComponents() throws Exception {
    colorDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    pgpDataSet = new StorageDataSet();

    // Most columns start hidden; updateColumnVisibility later shows the code, color, edition and
    // spec columns that suit the fair's multi flags.
    Column col1 = new Column();
    col1.setVisible(0);
    col1.setModel("PRODUCT.PROD_ID");

    Column col2 = new Column();
    col2.setVisible(0);
    col2.setModel("PRODUCT.PROD_CODE");

    Column col3 = new Column();
    col3.setVisible(0);
    col3.setModel("TFR_DTL_DVD.PROD_CLS_ID");

    Column col4 = new Column();
    col4.setModel("PROD_CLS.PROD_CLS_CODE");

    Column col5 = new Column();
    col5.setModel("PROD_CLS.PROD_NAME");

    Column col6 = new Column();
    col6.setVisible(0);
    col6.setModel("TFR_DTL_DVD.COLOR_ID");

    Column col7 = new Column();
    col7.setVisible(0);
    // The color, edition, spec and group columns are lookups keyed by ID into data sets that
    // prepared fills, so they stay blank until those sets are loaded.
    col7.setPickList(
        new PickListDescriptor(
        colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"},
        "COLOR_CODE", true));
    col7.setModel("COLOR.COLOR_CODE");

    Column col8 = new Column();
    col8.setVisible(0);
    col8.setPickList(
        new PickListDescriptor(
        colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"},
        "COLOR_NAME", true));
    col8.setModel("COLOR.COLOR_NAME");

    Column col9 = new Column();
    col9.setVisible(0);
    col9.setModel("TFR_DTL_DVD.EDITION");

    Column col10 = new Column();
    col10.setVisible(0);
    col10.setPickList(
        new PickListDescriptor(
        editionDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EDITION"},
        "DESCRIPTION", true));
    // Edition descriptions come from the EDITION system codes, matched on CODE against the row's
    // EDITION value.
    col10.setModel("SYS_CODE_DESC.EDITION_DESC");

    Column col11 = new Column();
    col11.setVisible(0);
    col11.setModel("TFR_DTL_DVD.SPEC_ID");

    // The spec code, number and name columns all look up specDataSet by the row's SPEC_ID;
    // updateColumnVisibility only ever shows the name.
    Column col12 = new Column();
    col12.setVisible(0);
    col12.setPickList(
        new PickListDescriptor(
        specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_CODE"},
        new String[] {"SPEC_ID"},
        "SPEC_CODE", true));
    col12.setModel("SPEC.SPEC_CODE");

    Column col13 = new Column();
    col13.setPickList(
        new PickListDescriptor(
        specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"},
        "SPEC_NUM", true));
    col13.setVisible(0);
    col13.setModel("SPEC.SPEC_NUM");

    // Unlike the spec code and number columns, this one is not hidden here; updateColumnVisibility
    // sets it from multiSpec later.
    Column col14 = new Column();
    col14.setPickList(
        new PickListDescriptor(
        specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NAME"},
        new String[] {"SPEC_ID"},
        "SPEC_NAME", true));
    col14.setModel("SPEC.SPEC_NAME");

    Column col15 = new Column();
    col15.setModel("TFR_DTL_DVD.DVD_PGP_NUM");
    col15.setVisible(0);

    // The delivery group name is found by matching this row's DVD_PGP_NUM against PGP_NUM in
    // pgpDataSet, so only groups that prepared keeps (type DD) can resolve to a name.
    Column col16 = new Column();
    col16.setPickList(
        new PickListDescriptor(
        pgpDataSet,
        new String[] {"PGP_NUM"},
        new String[] {"PGP_NAME"},
        new String[] {"DVD_PGP_NUM"},
        "PGP_NAME", true));
    col16.setModel("TFR_DVD_PGP.DVD_PGP_NAME");

    // This class never hides the delivery date and wave number, since they are the values the
    // frame lists.
    Column col17 = new Column();
    col17.setModel("TFR_DTL_DVD.DELIV_DATE");

    Column col18 = new Column();
    col18.setModel("TFR_DTL_DVD.WAVE_NUM");

    // Column names from these models are looked up by name in updateColumnVisibility, so renaming
    // a model breaks that lookup.
    dataSet.setColumns(new Column[] {col1, col2, col3, col4, col5, col6
                       , col7, col8, col9, col10, col11, col12, col13, col14
                       , col15, col16, col17, col18});
    // The data set is closed after its columns change so that the next open uses the new column
    // layout.
    dataSet.close();

    titlePanel.setBorder(new TitledBorder(null,
                                          DataModel.getDefault().getCaption("INFO"),
                                          TitledBorder.DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION, null,
                                          null));
    setTitle(DataModel.getDefault().getCaption("TFR_DTL_DVD"));
    // The list pane is sized in rows, so a row height of 16 gives a preferred size of 480 by 240
    // pixels, which pack then uses.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
                                                 listTable.getRowHeight() * 15));

    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] {0, 5};
    // Columns 0, 3 and 6 are 5-pixel gaps that frame the two label and field pairs in columns 1–2
    // and 4–5.
    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    titlePanel.setLayout(gridBagLayout2);

    tfrNumLabel = new JLabel();
    tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
    titlePanel.add(tfrNumLabel,
                   new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));

    tfrNumField = new JTextField();
    tfrNumField.setColumns(10);
    tfrNumField.setEditable(false);
    // The field cannot be edited, so this listener is the only way to act on it; see
    // TfrNumFieldMouseListener.
    tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
    titlePanel.add(tfrNumField,
                   new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));

    tfrNameLabel = new JLabel();
    tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
    titlePanel.add(tfrNameLabel,
                   new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));

    tfrNameField = new JTextField();
    tfrNameField.setEditable(false);
    // Only the name field has a horizontal weight (1.0), so it takes all extra width when the
    // frame widens.
    titlePanel.add(tfrNameField,
                   new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));

    // The frame is view-only, so the edit buttons are hidden along with the toolbar item after
    // Cancel, which is treated as a separator.
    newButton.setVisible(false);
    deleteButton.setVisible(false);
    saveButton.setVisible(false);
    cancelButton.setVisible(false);
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).
        setVisible(false);
  }

  protected Object prepareData() throws Exception {
    // Array slots are fixed: 0 colors, 1 editions, 2 specs, 3 fair participant groups; prepared
    // reads them by the same indexes.
    RecordSet[] data = new RecordSet[4];

    // The color, edition and spec lists are fetched through their helpers on every load, not
    // cached in this frame.
    data[0] = ColorHelper.getRecordSet();
    data[1] = SysCodeHelper.getRecordSet("EDITION");
    data[2] = SpecHelper.getRecordSet();

    // The holder starts with an empty TransientRecordSet; after the call its value is cast to
    // RecordSet for slot 3.
    VariantHolder recordSetHolder = new VariantHolder();

    recordSetHolder.value = new TransientRecordSet();

    VariantHolder messageHolder = new VariantHolder();

    // A new stub is made from the default consumer's session each time, here and in listEntity and
    // showByNumber.
    SalesFair salesFair = new RMIProxy(Consumer.getDefaultConsumer().
                                                  getSession()).newStub(SalesFair.class);

    // tfrNum must be set by bindParent or showByNumber before this runs, or the groups are listed
    // for a null fair.
    if (!salesFair.listParticipantGroup(tfrNum, null, recordSetHolder,
                                        messageHolder)) {
      // If the server refuses the listing, its message is thrown as a RemoteException and no array
      // is returned.
      throw new RemoteException((String)messageHolder.value);
    }

    data[3] = (RecordSet)recordSetHolder.value;

    return data;
  }

  protected void prepared(Object data) {
    // The cast relies on data being the four-slot array that prepareData returns.
    RecordSet[] recordSets = (RecordSet[])data;

    DataSetHelper.loadFromRecordSet(colorDataSet, recordSets[0]);
    DataSetHelper.loadFromRecordSet(editionDataSet, recordSets[1]);
    DataSetHelper.loadFromRecordSet(specDataSet, recordSets[2]);

    RecordSet partiGroup = recordSets[3];

    // The group data set takes its layout from the server result, so it copies whatever columns
    // that result has.
    DataSetHelper.loadMetaFromRecordFormat(pgpDataSet,
                                           partiGroup.getFormat());

    // The data set is opened after its columns are set and before any row is inserted.
    pgpDataSet.open();

    for (int i = 0; i < partiGroup.recordCount(); i++) {
      // Only groups of type DD are loaded, so the delivery group lookup offers only those; a null
      // PGP_TYPE would throw here.
      if (partiGroup.getRecord(i).getField("PGP_TYPE").getString().equals("DD")) {
        // Each kept group becomes one posted row; for groups of types DD, XX, DD, two rows are
        // added.
        pgpDataSet.insertRow(false);

        DataSetHelper.loadRowFromRecord(pgpDataSet,
                                        partiGroup.getRecord(i));

        pgpDataSet.post();
      }
    }

    // Visibility is set here, after the multi flags are known, rather than in initComponents.
    updateColumnVisibility();
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder messageHolder = new VariantHolder();

    // canView is the result of the view-right check; the reason for a refusal is placed in
    // messageHolder but is not read here.
    canView = SysUserPaHelper.validate(null,
                                       "PURCHASE_FAIR_VIEW",
                                       Global.UNKNOWN_ID, messageHolder);

    // Insert, modify and delete are always refused; only the view right is checked.
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  /**
   * parentKey is passed through unchanged as the row criterion, and the filled record set is
   * returned as it came back.
   */
  protected Object listEntity(Object parentKey) throws Exception {
    VariantHolder recordSetHolder = new VariantHolder();

    recordSetHolder.value = new TransientRecordSet();

    VariantHolder messageHolder = new VariantHolder();

    PurchaseFair fair = new RMIProxy(Consumer.getDefaultConsumer().
                                                   getSession()).newStub(PurchaseFair.class);

    if (!fair.listDeliveryDate(tfrNum, parentKey, recordSetHolder,
                               messageHolder)) {
      throw new RemoteException((String)messageHolder.value);
    }

    return recordSetHolder.value;
  }

  private void updateColumnVisibility() {
    // The product code column is shown only when the fair varies by color, edition and spec
    // together; otherwise the class code is shown instead.
    boolean showBoth = multiColor && multiEdition && multiSpec;

    // For example, with multiColor true, multiEdition false and multiSpec true, showBoth is false,
    // so the class code, color name and spec name show while the product code and edition
    // description are hidden.
    dataSet.getColumn("PROD_CODE").setVisible(showBoth ? 1 : 0);
    dataSet.getColumn("PROD_CLS_CODE").setVisible(showBoth ? 0 : 1);
    dataSet.getColumn("COLOR_NAME").setVisible(multiColor ? 1 : 0);
    dataSet.getColumn("EDITION_DESC").setVisible(multiEdition ? 1 : 0);
    dataSet.getColumn("SPEC_NAME").setVisible(multiSpec ? 1 : 0);

    // Resetting the table's data set makes it rebuild its columns so the new visibility takes
    // effect.
    listTable.setDataSet(null);
    listTable.setDataSet(dataSet);
  }

  /**
   * All values come from parentDataSet's current row, so the parent must be positioned on the fair
   * to show.
   */
  public void bindParent(ArrayList<JInternalFrame> frameList, StorageDataSet parentDataSet) {
    // tfrNum must be set before show, since loading uses it to query the server.
    tfrNum = parentDataSet.getString("TFR_NUM");

    tfrNumField.setText(parentDataSet.getString("TFR_NUM"));
    tfrNameField.setText(parentDataSet.getString("TFR_NAME"));
    multiColor = BoolStr.getBoolean(parentDataSet.getString("MULTI_COLOR"));
    multiEdition = BoolStr.getBoolean(parentDataSet.getString("MULTI_EDITION"));
    multiSpec = BoolStr.getBoolean(parentDataSet.getString("MULTI_SPEC"));

    // The shared list gets this frame before it is stored, and the close listener uses the stored
    // reference to take it out again.
    frameList.add(this);

    this.frameList = frameList;

    // The frame is added to the workbench's work area before show, as in showByNumber.
    Workbench.workArea.add(this);

    show();
  }

  /**
   * Unlike bindParent, this path fetches the fair from the server, so only a fair number is
   * needed.
   */
  public void showByNumber(String tfrNum) {
    // The value "@" stands for the default purchase fair number, read from system parameters.
    if (tfrNum.equals("@")) {
      this.tfrNum = SysParameterHelper.getValue(
          "DEFAULT_PURCHASE_FAIR_NUMBER");
    } else
      this.tfrNum = tfrNum;

    VariantHolder tfrHolder = new VariantHolder();

    tfrHolder.value = new TransientRecordSet();

    VariantHolder messageHolder = new VariantHolder();

    PurchaseFair fair = new RMIProxy(Consumer.getDefaultConsumer().
                                                  getSession()).newStub(PurchaseFair.class);

    try {
      // Only record 0 is read, so the lookup is assumed to return the single fair with that
      // number.
      if (!fair.get(this.tfrNum, tfrHolder, messageHolder)) {
        throw new Exception((String)messageHolder.value);
      }

      RecordSet tfr = (RecordSet)tfrHolder.value;

      // The multi flags are read from the fair record before show, so updateColumnVisibility in
      // prepared sees them.
      multiColor = BoolStr.getBoolean(tfr.getRecord(0).getField("MULTI_COLOR").
                                      getString());
      multiEdition = BoolStr.getBoolean(tfr.getRecord(0).getField(
          "MULTI_EDITION").getString());
      multiSpec = BoolStr.getBoolean(tfr.getRecord(0).getField("MULTI_SPEC").
                                     getString());

      tfrNumField.setText(tfr.getRecord(0).getField("TFR_NUM").getString());
      tfrNameField.setText(tfr.getRecord(0).getField("TFR_NAME").getString());

      Workbench.workArea.add(this);

      this.show();
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Handles clicks on the fair number field.
   */
  private class TfrNumFieldMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      // A double click on a non-empty number opens the fair's own frame for that number.
      if (e.getClickCount() >= 2 && tfrNumField.getText().trim().length() != 0) {
        PurchaseFairFrame fairFrame = new PurchaseFairFrame();

        // The trimmed text is passed, so spaces around the number do not reach showByKey.
        fairFrame.showByKey(PurchaseFairDeliveryDateFrame.this,
                                 tfrNumField.getText().trim());
      }
    }
  }
}
