/*
 * Shows a modal dialog that compares received quantities with put-away quantities in up to three
 * tabs (detail lines, assorted box items and boxes) and returns whether the user chose Pass. The
 * static show method picks an owner window and builds the dialog through initialize and build. It
 * then loads the three caller-supplied record sets into read-only data sets, removes tabs and
 * disables Pass according to flags in the worker map, and blocks until the dialog is disposed.
 * While the dialog is open, ticking both comparison check boxes makes CheckItemListener call
 * applyDifference, which fills a DIFF_QTY column in every set with the received value minus the
 * put-away value; unticking one hides that column again. The Pass and Cancel actions only record
 * the outcome in passed and dispose the window.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

public class PutAwayDifferenceDialog extends JDialog {
  private CancelAction cancelAction;

  private PassAction passAction;

  /**
   * Lookup sets filled in initialize. The pick lists built in build read them to turn the stored
   * ids and codes of the display sets into visible codes, names and descriptions.
   */
  private StorageDataSet specSet;

  private StorageDataSet colorSet;

  private JTabbedPane tabbedPane;

  private JPanel boxPanel;

  private JPanel bxiPanel;

  private JPanel detailPanel;

  private JButton cancelButton;

  private JButton passButton;

  private JdbTable boxTable;

  private TableScrollPane boxScrollPane;

  /**
   * Box rows, each with a box code and its received and put-away box counts; shown on the last tab
   * only when the worker sets BOX_REQD.
   */
  private StorageDataSet boxSet;

  /**
   * Product detail rows with RCV_QTY and PA_QTY; the only set whose difference applyDifference
   * takes from _QTY fields rather than _BOX fields.
   */
  private StorageDataSet detailSet;

  private StorageDataSet editionSet;

  private JdbTable detailTable;

  private TableScrollPane detailScrollPane;

  private JdbTable bxiTable;

  private TableScrollPane bxiScrollPane;

  /**
   * Assorted box item rows per product class, colour and edition, with RCV_BOX and PA_BOX counts;
   * its tab is removed when BXI_ENABLED is false.
   */
  private StorageDataSet bxiSet;

  /**
   * Outcome read by show after the modal dialog closes. It becomes true only in PassAction;
   * closing from the title bar just disposes and leaves it false.
   */
  private boolean passed;

  private JPanel buttonPanel;

  private JdbLabel differenceLabel;

  /**
   * The names RCV and PA given to these check boxes in build are used by applyDifference as field
   * prefixes, so changing a name changes which fields are subtracted.
   */
  private JCheckBox rcvCheckBox;

  private JCheckBox paCheckBox;

  private JPanel spacerPanel;

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    /**
     * Records a refusal and disposes the window, which ends the modal wait in show.
     */
    public void actionPerformed(ActionEvent e) {
      passed = false;
      dispose();
    }
  }

  private class PassAction extends AbstractAction {
    PassAction() {
      super(DataModel.getDefault().getCaption("PASS"), null);
    }

    /**
     * The button is disabled by show when CAN_PASS is false, so this is reachable only when the
     * worker allows passing.
     */
    public void actionPerformed(ActionEvent e) {
      passed = true;
      dispose();
    }
  }

  /**
   * Shared by both check boxes. Each change recounts the ticked, visible boxes instead of keeping
   * its own state, so the result follows the current selection.
   */
  private class CheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      JCheckBox[] checks = new JCheckBox[] { rcvCheckBox, paCheckBox };
      int selected = 0;

      for (JCheckBox check : checks) {
        if (check.isVisible() && check.isSelected()) {
          selected++;
        }
      }

      // If more than two were ticked, boxes other than the one just clicked are cleared until two
      // remain, which keeps the user's latest choice.
      if (selected > 2) {
        for (JCheckBox check : checks) {
          if (check.isVisible() && check.isSelected() && check != event.getSource()) {
            check.setSelected(false);
            if (--selected <= 2) {
              break;
            }
          }
        }
      }

      // With two ticked, names are collected in array order, so RCV is the minuend and PA the
      // subtrahend: DIFF_QTY is received minus put away.
      if (selected == 2) {
        int index = 0;
        String[] edits = new String[selected];

        for (JCheckBox check : checks) {
          if (check.isSelected()) {
            edits[index] = check.getName();
            index++;
          }
        }

        applyDifference(edits[0], edits[1]);
      } else {
        detailSet.getColumn("DIFF_QTY").setVisible(0);
        bxiSet.getColumn("DIFF_QTY").setVisible(0);
        boxSet.getColumn("DIFF_QTY").setVisible(0);
      }
    }
  }

  /**
   * Recomputes DIFF_QTY for every row of all three sets from the prefixes. For example, with
   * fromCode RCV and toCode PA, a detail row with RCV_QTY 12 and PA_QTY 9 gets 3, and a box row
   * with RCV_BOX 4 and PA_BOX 5 gets -1.
   */
  private void applyDifference(String fromCode, String toCode) {
    for (StorageDataSet set : new StorageDataSet[] { detailSet, bxiSet, boxSet }) {
      set.getColumn("DIFF_QTY").setVisible(1);
      // The data sets are marked not editable, so rows are not changed in place: each set is
      // copied into a record set, edited there and then reloaded.
      RecordSet recordSet = new RecordSet();
      DataSetHelper.saveToRecordSet(set, recordSet, true, null);
      // The assorted and box sets hold box counts in _BOX fields; only the detail set holds item
      // quantities in _QTY fields.
      boolean boxed = set != detailSet;

      for (int r = 0; r < recordSet.recordCount(); r++) {
        if (boxed) {
          recordSet.getRecord(r).getField("DIFF_QTY")
              .setNumber(recordSet.getRecord(r).getField(fromCode + "_BOX").getNumber()
                  .subtract(recordSet.getRecord(r).getField(toCode + "_BOX").getNumber()));
        } else {
          recordSet.getRecord(r).getField("DIFF_QTY")
              .setNumber(recordSet.getRecord(r).getField(fromCode + "_QTY").getNumber()
                  .subtract(recordSet.getRecord(r).getField(toCode + "_QTY").getNumber()));
        }
      }

      // Posts the field edits in the record set before it is loaded back into the data set.
      recordSet.post();
      // Emptying first makes the reload replace the rows instead of adding a second copy after the
      // existing ones.
      if (!set.isEmpty()) {
        set.empty();
      }
      DataSetHelper.loadFromRecordSet(set, recordSet);
    }
  }

  /**
   * The actions must exist before build, which attaches them to the buttons. The lookup sets can
   * be filled only after build has created them. The extender then adds product class columns to
   * the detail and assorted sets using the GRN formula. An exception from build is printed and
   * construction carries on.
   */
  private void initialize() {
    cancelAction = new CancelAction();
    passAction = new PassAction();

    try {
      build();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();

    // Registers the class name as the help key on the dialog's root pane.
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

    DataSetHelper.loadFromRecordSet(colorSet, ColorHelper.getRecordSet());
    DataSetHelper.loadFromRecordSet(editionSet, SysCodeHelper.getRecordSet("EDITION"));
    DataSetHelper.loadFromRecordSet(specSet, SpecHelper.getRecordSet());

    DocProductClassColumnsExtender
        .extend(DocProductClassColumnsExtender.getFormula("GRN"), detailSet, null, null);
    DocProductClassColumnsExtender
        .extend(DocProductClassColumnsExtender.getFormula("GRN"), bxiSet, null, null);
  }

  /**
   * Every constructor runs the full initialize; show chooses among them by the type of owner
   * window it finds.
   */
  public PutAwayDifferenceDialog() {
    super();
    initialize();
  }

  public PutAwayDifferenceDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  public PutAwayDifferenceDialog(Frame owner) {
    super(owner);
    initialize();
  }

  /**
   * Creates the empty lookup sets and the three read-only display sets with their columns. It then
   * lays out the check box row with the Pass and Cancel buttons, and adds one tab per display set.
   */
  private void build() throws Exception {
    colorSet = new StorageDataSet();
    specSet = new StorageDataSet();
    editionSet = new StorageDataSet();

    detailSet = new StorageDataSet();
    detailSet.setEditable(false);
    // The id columns are hidden; they hold the keys that the pick lists below match to show codes
    // and names.
    Column stbDtlProdIdColumn = new Column();
    stbDtlProdIdColumn.setVisible(0);
    stbDtlProdIdColumn.setModel("STB_DTL.PROD_ID");
    Column productProdCodeColumn = new Column();
    productProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    Column prodClsProdNameColumn = new Column();
    prodClsProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    Column productColorIdColumn = new Column();
    productColorIdColumn.setModel("PRODUCT.COLOR_ID");
    productColorIdColumn.setVisible(0);
    Column colorColorCodeColumn = new Column();
    colorColorCodeColumn.setCustomEditable(true);
    // The pick list matches this set's COLOR_ID to COLOR_ID in colorSet and displays that row's
    // COLOR_CODE; the name column below does the same for COLOR_NAME.
    colorColorCodeColumn.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    colorColorCodeColumn.setModel("COLOR.COLOR_CODE");
    Column colorColorNameColumn = new Column();
    colorColorNameColumn.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    colorColorNameColumn.setModel("COLOR.COLOR_NAME");
    Column productEditionColumn = new Column();
    productEditionColumn.setModel("PRODUCT.EDITION");
    productEditionColumn.setVisible(0);
    Column editionDescDescriptionColumn = new Column();
    editionDescDescriptionColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    // Matches this set's EDITION to CODE in editionSet, which is loaded from the EDITION system
    // codes, and shows its DESCRIPTION.
    editionDescDescriptionColumn.setPickList(new PickListDescriptor(editionSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    Column productSpecIdColumn = new Column();
    productSpecIdColumn.setScale(0);
    productSpecIdColumn.setVisible(0);
    productSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    Column specSpecCodeColumn = new Column();
    specSpecCodeColumn.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    specSpecCodeColumn.setVisible(0);
    specSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    Column specSpecNumColumn = new Column();
    specSpecNumColumn.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    specSpecNumColumn.setWidth(6);
    specSpecNumColumn.setVisible(0);
    specSpecNumColumn.setModel("SPEC.SPEC_NUM");
    Column specSpecNameColumn = new Column();
    specSpecNameColumn.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    specSpecNameColumn.setModel("SPEC.SPEC_NAME");
    Column grnDtlRcvQtyColumn = new Column();
    grnDtlRcvQtyColumn.setModel("GRN_DTL.RCV_QTY");
    Column grnDtlPaQtyColumn = new Column();
    grnDtlPaQtyColumn.setModel("GRN_DTL.PA_QTY");
    // Starts hidden; CheckItemListener shows it only while two check boxes are ticked.
    Column grnDtlDiffQtyColumn = new Column();
    grnDtlDiffQtyColumn.setVisible(0);
    grnDtlDiffQtyColumn.setModel("GRN_DTL.DIFF_QTY");
    detailSet.setColumns(new Column[] { stbDtlProdIdColumn, productProdCodeColumn,
        prodClsProdNameColumn, productColorIdColumn, colorColorCodeColumn, colorColorNameColumn,
        productEditionColumn, editionDescDescriptionColumn, productSpecIdColumn,
        specSpecCodeColumn, specSpecNumColumn, specSpecNameColumn, grnDtlRcvQtyColumn,
        grnDtlPaQtyColumn, grnDtlDiffQtyColumn });
    detailSet.open();
    detailSet.setEditable(false);

    bxiSet = new StorageDataSet();
    bxiSet.setEditable(false);
    Column stbBxiProdClsIdColumn = new Column();
    stbBxiProdClsIdColumn.setVisible(0);
    stbBxiProdClsIdColumn.setModel("STB_BXI.PROD_CLS_ID");
    Column prodClsProdClsCodeColumn = new Column();
    prodClsProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    Column prodClsProdNameColumn1 = new Column();
    prodClsProdNameColumn1.setModel("PROD_CLS.PROD_NAME");
    Column stbBxiColorIdColumn = new Column();
    stbBxiColorIdColumn.setModel("STB_BXI.COLOR_ID");
    stbBxiColorIdColumn.setVisible(0);
    Column colorColorCodeColumn1 = new Column();
    colorColorCodeColumn1.setCustomEditable(true);
    colorColorCodeColumn1.setVisible(0);
    colorColorCodeColumn1.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    colorColorCodeColumn1.setModel("COLOR.COLOR_CODE");
    Column colorColorNameColumn1 = new Column();
    colorColorNameColumn1.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    colorColorNameColumn1.setModel("COLOR.COLOR_NAME");
    Column productEditionColumn1 = new Column();
    productEditionColumn1.setModel("PRODUCT.EDITION");
    productEditionColumn1.setVisible(0);
    Column editionDescDescriptionColumn1 = new Column();
    editionDescDescriptionColumn1.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDescDescriptionColumn1.setPickList(new PickListDescriptor(editionSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    Column stbBxiEgnStrColumn = new Column();
    stbBxiEgnStrColumn.setModel("STB_BXI.EGN_STR");
    Column stbBxiUnitQtyColumn = new Column();
    stbBxiUnitQtyColumn.setModel("STB_BXI.UNIT_QTY");
    Column grnBxiRcvBoxColumn = new Column();
    grnBxiRcvBoxColumn.setModel("GRN_BXI.RCV_BOX");
    Column grnBxiPaBoxColumn = new Column();
    grnBxiPaBoxColumn.setModel("GRN_BXI.PA_BOX");
    // Uses the same GRN_DTL.DIFF_QTY model as the detail and box sets; in this set applyDifference
    // fills it from RCV_BOX minus PA_BOX.
    Column grnDtlDiffQtyColumn1 = new Column();
    grnDtlDiffQtyColumn1.setVisible(0);
    grnDtlDiffQtyColumn1.setModel("GRN_DTL.DIFF_QTY");
    bxiSet.setColumns(new Column[] { stbBxiProdClsIdColumn, prodClsProdClsCodeColumn,
        prodClsProdNameColumn1, stbBxiColorIdColumn, colorColorCodeColumn1,
        colorColorNameColumn1, productEditionColumn1, editionDescDescriptionColumn1,
        stbBxiEgnStrColumn, stbBxiUnitQtyColumn, grnBxiRcvBoxColumn, grnBxiPaBoxColumn,
        grnDtlDiffQtyColumn1 });
    bxiSet.open();
    bxiSet.setEditable(false);

    boxSet = new StorageDataSet();
    boxSet.setEditable(false);
    Column stbBoxBoxCodeColumn = new Column();
    stbBoxBoxCodeColumn.setModel("STB_BOX.BOX_CODE");
    Column grnBoxRcvBoxColumn = new Column();
    grnBoxRcvBoxColumn.setModel("GRN_BOX.RCV_BOX");
    Column grnBoxPaBoxColumn = new Column();
    grnBoxPaBoxColumn.setModel("GRN_BOX.PA_BOX");
    Column grnDtlDiffQtyColumn2 = new Column();
    grnDtlDiffQtyColumn2.setVisible(0);
    grnDtlDiffQtyColumn2.setModel("GRN_DTL.DIFF_QTY");
    boxSet.setColumns(new Column[] { stbBoxBoxCodeColumn, grnBoxRcvBoxColumn, grnBoxPaBoxColumn,
        grnDtlDiffQtyColumn2 });
    boxSet.open();
    boxSet.setEditable(false);

    setName("GoodsReceiptDiffDialog");
    // Modal, so setVisible(true) in show blocks until an action or the close box disposes the
    // window.
    setModal(true);
    getContentPane().setLayout(new BorderLayout());
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setResizable(true);

    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("DIFFERENCE_OF"),
        DataModel.getDefault().getCaption("RECEIVE")));
    buttonPanel = new JPanel();
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    // Controls sit in row 1 between 5-pixel rows. Every column has a 5-pixel minimum, so the empty
    // column 6 keeps a gap between Pass and Cancel.
    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    buttonPanel.setLayout(gridBagLayout);
    differenceLabel = new JdbLabel();
    differenceLabel.setText(DataModel.getDefault().getLabel("DIFFERENCE"));
    buttonPanel.add(differenceLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    rcvCheckBox = new JCheckBox();
    rcvCheckBox.addItemListener(new CheckItemListener());
    rcvCheckBox.setName("RCV");
    rcvCheckBox.setText(DataModel.getDefault().getCaption("B_QTY_EXPD"));
    buttonPanel.add(rcvCheckBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    paCheckBox = new JCheckBox();
    paCheckBox.addItemListener(new CheckItemListener());
    paCheckBox.setName("PA");
    paCheckBox.setText(DataModel.getDefault().getCaption("PUT_AWAY"));
    buttonPanel.add(paCheckBox, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel = new JPanel();
    // The spacer is the only cell with horizontal weight, so it absorbs extra width and pushes
    // Pass and Cancel to the right edge.
    buttonPanel.add(spacerPanel, new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel.setLayout(new BorderLayout(0, 0));
    passButton = new JButton();
    buttonPanel.add(passButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    passButton.setAction(passAction);
    cancelButton = new JButton();
    buttonPanel.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    cancelButton.setAction(cancelAction);
    tabbedPane = new JTabbedPane();
    getContentPane().add(tabbedPane);
    detailPanel = new JPanel();
    detailPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(
        MessageFormat.format(DataModel.getDefault().getCaption("DIFFERENCE_OF"),
            DataModel.getDefault().getCaption("DETAIL")),
        null, detailPanel, null);
    detailScrollPane = new TableScrollPane();
    detailPanel.add(detailScrollPane, BorderLayout.CENTER);
    detailTable = new JdbTable();
    detailTable.setName("detailTable");
    detailTable.setDataSet(detailSet);
    detailScrollPane.setViewportView(detailTable);
    // Preferred size scales with row height, 30 row heights wide by 20 tall; the box table below
    // gets only 10 row heights of width because it has four columns.
    detailScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30,
        detailTable.getRowHeight() * 20));
    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(
        MessageFormat.format(DataModel.getDefault().getCaption("DIFFERENCE_OF"),
            DataModel.getDefault().getCaption("ASSORTED")),
        null, bxiPanel, null);
    bxiScrollPane = new TableScrollPane();
    bxiPanel.add(bxiScrollPane, BorderLayout.CENTER);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    bxiTable.setDataSet(bxiSet);
    bxiScrollPane.setViewportView(bxiTable);
    bxiScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30, bxiTable
        .getRowHeight() * 20));
    boxPanel = new JPanel();
    boxPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(
        MessageFormat.format(DataModel.getDefault().getCaption("DIFFERENCE_OF"),
            DataModel.getDefault().getCaption("BOXED")),
        null, boxPanel, null);
    boxScrollPane = new TableScrollPane();
    boxPanel.add(boxScrollPane, BorderLayout.CENTER);
    boxTable = new JdbTable();
    boxTable.setName("boxTable");
    boxTable.setDataSet(boxSet);
    boxScrollPane.setViewportView(boxTable);
    boxScrollPane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 10, boxTable
        .getRowHeight() * 20));
  }

  /**
   * Returns true only if the user pressed Pass. recordSets must hold at least three entries in the
   * order detail, assorted, boxed. worker must map BXI_ENABLED, BOX_REQD and CAN_PASS to non-null
   * values, because each is read through toString and a missing key throws a NullPointerException.
   */
  public static boolean show(final Component c, HashMap<String, Object> worker,
      RecordSet[] recordSets) {
    PutAwayDifferenceDialog dialog;

    if (c instanceof Dialog) {
      dialog = new PutAwayDifferenceDialog((Dialog) c);
    } else if (c instanceof Frame) {
      dialog = new PutAwayDifferenceDialog((Frame) c);
    } else {
      // The component is neither a Dialog nor a Frame, so its parents are searched for the nearest
      // window of either type to own the dialog; if none is found, the dialog is created without
      // an owner.
      Container p = c.getParent();
      while ((p != null) && !(p instanceof Dialog) && !(p instanceof Frame)) {
        p = p.getParent();
      }
      if (p != null) {
        if (p instanceof Dialog) {
          dialog = new PutAwayDifferenceDialog((Dialog) p);
        } else {
          dialog = new PutAwayDifferenceDialog((Frame) p);
        }
      } else {
        dialog = new PutAwayDifferenceDialog();
      }
    }

    dialog.setLocationRelativeTo(c);

    RecordSet detailRecordSet = recordSets[0];
    RecordSet bxiRecordSet = recordSets[1];
    RecordSet boxRecordSet = recordSets[2];
    // Loading after construction but before setVisible means the tables already show the caller's
    // rows when the modal dialog opens.
    DataSetHelper.loadFromRecordSet(dialog.detailSet, detailRecordSet, true, null);
    DataSetHelper.loadFromRecordSet(dialog.bxiSet, bxiRecordSet, true, null);
    DataSetHelper.loadFromRecordSet(dialog.boxSet, boxRecordSet, true, null);

    boolean bxiEnabled = BoolStr.getBoolean(worker.get("BXI_ENABLED").toString());
    boolean boxReqd = BoolStr.getBoolean(worker.get("BOX_REQD").toString());

    // Tab indexes are looked up at each removal, so removing the assorted tab first does not
    // change which tab is removed for boxes.
    if (!bxiEnabled) {
      dialog.tabbedPane.removeTabAt(dialog.tabbedPane.indexOfComponent(dialog.bxiPanel));
    }
    if (!boxReqd) {
      dialog.tabbedPane.removeTabAt(dialog.tabbedPane.indexOfComponent(dialog.boxPanel));
    }

    boolean canPass = BoolStr.getBoolean(worker.get("CAN_PASS").toString());

    dialog.passButton.setEnabled(canPass);

    // Reset before showing, so a window closed without either action reports false.
    dialog.passed = false;
    dialog.setVisible(true);

    // Read after setVisible returns, which for this modal dialog happens only once the window has
    // been disposed.
    return dialog.passed;
  }
}
