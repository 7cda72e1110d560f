/*
 * Runs an internal frame in which scanned boxes are listed and each box's per-spec quantities are
 * divided between two split grids, then sent to a remote split service. A scanned code is fetched
 * and checked remotely. It is then added as one row to the list and to split 1 with its full
 * quantities, and as one empty row to split 2, and editing split 1 moves each difference into
 * split 2. Two shared flags tie the listeners together: loading mutes the quantity, navigation and
 * warehouse listeners during inserts, and showAll lifts the row filters that otherwise show only
 * the current list box. The run action keeps only boxes whose split changed, sends them on a
 * worker, and on success removes them from all three grids. Reference data and the permission
 * check load on the same worker when the frame opens, and a load failure or a denied permission
 * fires the same frame event as the close button.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.intf.AssortedBoxSplit;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.client.WarehouseFrame;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.stock.intf.BoxedStock;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class AssortedBoxSplitFrame extends FunctionFrame {

  /**
   * Bundle named Res in this class's own package. It supplies only the check box and mode radio
   * texts. Every other caption, label and message comes from the DataModel.
   */
  private static ResourceBundle messages = ResourceBundle
      .getBundle(AssortedBoxSplitFrame.class.getPackage().getName() + ".Res");

  private JPanel southTopPanel;
  private JPanel southPanel;
  private JPanel inputPanel;
  private BoxInputPanel boxInput;
  private LocationInputPanel locationInput;
  private JButton deleteButton;
  private JButton clearButton;
  private JButton runButton;
  private JdbTable splitted2Table;
  private TableScrollPane splitted2Scroll;
  private JdbTable splitted1Table;
  private JPanel listSummaryPanel;
  private JPanel listStatusLeftPanel;
  private JLabel lineCountValue;
  private JLabel lineCountLabel;
  private JPanel listStatusPanel;
  private JPanel listPanel;
  private JdbTable listTable;
  private TableScrollPane listScroll;
  private TableScrollPane splitted1Scroll;
  private JPanel splitted2Panel;
  private JPanel splitted1Panel;
  private JButton closeButton;
  private JPanel centerPanel;
  private JPanel optionPanel;
  private JLabel warehNumLabel;
  private JPanel warehNumPanel;
  private JdbTextField warehNumField;
  private JdbButton findWarehButton;
  private JLabel warehNameLabel;
  private JdbTextField warehNameField;
  private JRadioButton outsideRadio;
  private JRadioButton insideRadio;
  private JLabel modeLabel;
  private JSplitPane splitPane;
  private JToolBar toolBar;
  private JToolBar listToolBar;
  /**
   * Holds the chosen warehouse's WAREH_ID, WAREH_NUM and WAREH_NAME for the option panel fields.
   * WAREH_ID is what the split call and the boxed stock location filter read, and a null WAREH_NUM
   * is what the run action checks in inside mode.
   */
  private StorageDataSet warehSet;
  /**
   * Each TdDataSet view below is built on the StorageDataSet of the same role by setDataSet in
   * buildUI. The listeners, row filters and the expanded QTY$n layout are attached to the views,
   * and the clear action and list delete listener also act on these sources directly.
   */
  private StorageDataSet splitted1Source;
  private StorageDataSet splitted2Source;
  private StorageDataSet listSource;
  private TdDataSet listData;
  private TdDataSet splitted1Data;
  private TdDataSet splitted2Data;
  /**
   * Lookup sets filled by loadReferenceData. The color, edition, spec and document type sets back
   * the pick-list columns that resolve IDs and codes into codes, names and descriptions in all
   * three grids.
   */
  private StorageDataSet colorSet;
  private StorageDataSet editionSet;
  private StorageDataSet boolSet;
  private StorageDataSet specSet;
  /**
   * Raw spec records, kept beside specSet. Calls to locate on SPEC_ID here check spec IDs from
   * eigen strings and map them to SPEC_NAME for captions and to SPEC_NUM for the list's columns.
   */
  private RecordSet specRecords;
  /**
   * The list's expanded key values, set once from reference data. The list is expanded by
   * SPEC_NUM, so a list column QTY$n belongs to the spec number at position n in this list, which
   * the split 1 validate listener relies on.
   */
  private ArrayList<Variant> specValues;
  private StorageDataSet docTypeSet;
  /**
   * Both come from the chosen warehouse's LOC_ADOPTED and BST_ADOPTED flags, set by the warehouse
   * number validate listener. Together with the inside radio they decide whether a box gets a
   * location and whether it is typed or looked up.
   */
  private boolean locAdopted;
  private boolean bstAdopted;
  /**
   * True only inside the box input listener's loop. The split 1 column listener, the list
   * navigation listener and the warehouse number validate listener each return at once while it is
   * set.
   */
  private boolean loading = false;
  private JCheckBox displaySplittedCheck;
  /**
   * Read by both split row filters. While it is true, every split row passes. Each place that sets
   * it resets it in a finally block, so an exception never leaves the filters open.
   */
  private boolean showAll = false;
  /**
   * Spec IDs of the split grids' current layout, rebuilt by loadEigenString from one box's eigen
   * string. Position n is column QTY$n in both split grids. The field stays null until
   * loadEigenString first runs.
   */
  private ArrayList<Variant> expandedKeyValues;
  /**
   * Spec names keyed by the same Variant objects as expandedKeyValues, handed to both split grids
   * as column captions.
   */
  private HashMap<Variant, String> specCaptions;

  /**
   * The four actions are shared by the buttons and by code. updateListState toggles three of them,
   * the warehouse listener calls the clear action directly, and the closing handler calls the
   * execute action directly.
   */
  private AssortedBoxSplitFrame.CloseAction closeAction = new AssortedBoxSplitFrame.CloseAction();
  private AssortedBoxSplitFrame.ExecuteAction executeAction = new AssortedBoxSplitFrame.ExecuteAction();
  private AssortedBoxSplitFrame.ListDeleteAction deleteAction = new AssortedBoxSplitFrame.ListDeleteAction();
  private AssortedBoxSplitFrame.ListClearAction clearAction = new AssortedBoxSplitFrame.ListClearAction();
  /**
   * One worker serves both the startup load and every split run. Each job's callbacks clear hook,
   * corrector and resumer when they fire, so the next job starts with only what it installs.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Written by checkPermission on the worker thread and read once by the startup hook. A false
   * value there fires the close event.
   */
  private boolean hasPermission = false;
  /**
   * Reused for every display of split results. The result hook clears it and gives it a new OR
   * root each time.
   */
  private ConditionTree conditionTree = new ConditionTree();
  /**
   * Set by the find button's custom edit and consumed by the number's validate listener, which
   * clears it in a finally block. While it matches the new number, the remote warehouse lookup is
   * skipped.
   */
  private Record currentWarehRecord = null;

  /**
   * Builds the UI, then wires the location panel to the box panel and installs the box input
   * listener, which does the whole work from scan to grid rows. Reference data is not loaded here
   * but when the frame opens.
   */
  public AssortedBoxSplitFrame() {
    this.setBounds(0, 0, 720, 540);
    // Closing is decided by internalFrameClosing, which may ask the user or refuse.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());

    try {
      this.buildUI();
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.pack();

    // After a location is entered, focus moves on to the box input.
    this.locationInput.setNextComponent(this.boxInput);
    // Receives the scanned codes as one record set and handles them in order. An empty set returns
    // before any flag is touched.
    this.boxInput.listener = new BoxInputListener() {
      @Override
      public void input(RecordSet records) throws Exception {
        if (records.recordCount() == 0) {
          return;
        }

        // Both stay null in outside mode or inside a warehouse without locations, so the location
        // columns of the new rows are left unset in those cases.
        String locNum = null;
        BigDecimal locId = null;

        // The holders are reused for every box in the loop. The location holder gets a fresh
        // result set before each lookup.
        VariantHolder locHolder = new VariantHolder();
        VariantHolder messageHolder = new VariantHolder();
        // A boxed stock stub is created only when each box's location must be looked up. It stays
        // null otherwise and is then never called.
        BoxedStock boxedStock = null;

        // Location data is needed only inside a warehouse that adopts locations. With boxed stock
        // adopted, each box's location is looked up per box. Otherwise the one location typed in
        // the location panel is used and is required.
        if (AssortedBoxSplitFrame.this.insideRadio.isSelected() && AssortedBoxSplitFrame.this.locAdopted) {
          if (AssortedBoxSplitFrame.this.bstAdopted) {
            boxedStock = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(BoxedStock.class);
          } else {
            if (AssortedBoxSplitFrame.this.locationInput.getLocationData() == null) {
              JOptionPane.showMessageDialog(AssortedBoxSplitFrame.this,
                  MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                      .getCaption("WAREH_LOC.LOC_NUM")),
                  AssortedBoxSplitFrame.this.getTitle(),
                  javax.swing.JOptionPane.ERROR_MESSAGE);
              return;
            }
            locNum = AssortedBoxSplitFrame.this.locationInput
                .getLocationData().getField("LOC_NUM").getString();
            locId = AssortedBoxSplitFrame.this.locationInput
                .getLocationData().getField("LOC_ID").getNumber();
          }
        }

        // One box stub is created per input and used for every scanned code.
        Box box = new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(Box.class);
        // row is a search key with only BOX_CODE, used to find an existing list row with the same
        // code before a new one is inserted.
        VariantHolder boxHolder = new VariantHolder();
        DataRow row = new DataRow(AssortedBoxSplitFrame.this.listData,
            "BOX_CODE");

        // loading turns off the split 1 quantity listeners and the list navigation listener while
        // rows are inserted. showAll keeps the filters from hiding rows that were just added. Both
        // are reset in finally, even if a box fails.
        AssortedBoxSplitFrame.this.loading = true;
        AssortedBoxSplitFrame.this.showAll = true;
        try {
          // With showAll already on, refiltering lets each split view show every row. Inserts for
          // any box then stay visible and the views are not repositioned to a single box mid-loop.
          AssortedBoxSplitFrame.this.refilterSplits();

          for (int i1 = 0; i1 < records.recordCount(); i1++) {
            String boxCode = records.getRecord(i1).getField("BOX_CODE")
                .getString();

            // Get location
            if (AssortedBoxSplitFrame.this.insideRadio.isSelected() && AssortedBoxSplitFrame.this.locAdopted) {
              if (AssortedBoxSplitFrame.this.bstAdopted) {
                locHolder.value = new TransientRecordSet();
                // The filter reads WAREH_ID = chosen warehouse AND BOX_CODE = scanned code. Only
                // the first returned location record is used below, even if several come back.
                ConditionTree locFilter = new ConditionTree(new ConditionJointNode("AND"));
                ConditionLeafNode leafNode = new ConditionLeafNode("WAREH_ID", 1, "=");
                leafNode.setNumber(AssortedBoxSplitFrame.this.warehSet.getBigDecimal("WAREH_ID"));
                locFilter.addChildLast(locFilter.getRoot(), leafNode);
                leafNode = new ConditionLeafNode("BOX_CODE", 22, "=");
                leafNode.setString(boxCode);
                locFilter.addChildLast(locFilter.getRoot(), leafNode);

                // A failed call or an empty result means the box is not stored in this warehouse.
                // The whole input stops here, and boxes already added stay in the list.
                if (!boxedStock.listLocation(1,
                    locFilter, locHolder, messageHolder)
                    || ((RecordSet) locHolder.value).recordCount() == 0) {
                  JOptionPane.showMessageDialog(AssortedBoxSplitFrame.this,
                      MessageFormat.format(DataModel.getDefault()
                          .getSentence("MSG_BOX_NOT_FOUND_IN_WAREHOUSE"),
                          boxCode, AssortedBoxSplitFrame.this.warehSet
                              .getString("WAREH_NUM")),
                      AssortedBoxSplitFrame.this.getTitle(),
                      javax.swing.JOptionPane.ERROR_MESSAGE);
                  return;
                }

                // Only record 0 is read. Its LOC_NUM and LOC_ID become this box's location for all
                // three grids.
                Record record = ((RecordSet) locHolder.value).getRecord(0);

                locNum = record.getField("LOC_NUM").getString();
                locId = record.getField("LOC_ID").getNumber();
              }
            }

            // Get box
            boxHolder.value = new TransientRecordSet[] {
                new TransientRecordSet(), new TransientRecordSet(),
                new TransientRecordSet() };

            // Element 0 of the returned array holds the box header. If it is empty, the code is
            // skipped silently.
            if (!box.get(boxCode, boxHolder, messageHolder)) {
              throw new Exception((String) messageHolder.value);
            }

            RecordSet boxRecords = ((RecordSet[]) boxHolder.value)[0];

            if (boxRecords.recordCount() > 0) {
              Record record = boxRecords.getRecord(0);

              // Only boxes with PROGRESS "PK" and an enabled BXI flag can be split. Any other box
              // aborts the input with an error.
              if (!record.getField("PROGRESS").getString().equals("PK")
                  || !BoolStr.getBoolean(record.getField("BXI_ENABLED")
                      .getString())) {
                throw new Exception(MessageFormat.format(DataModel
                    .getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
                    DataModel.getDefault().getCaption("BOX"), boxCode));
              }

              // The key row gets the code only after the PROGRESS and BXI checks, so the duplicate
              // test below only ever sees codes of splittable boxes.
              row.setString("BOX_CODE", boxCode);

              // The box's eigen string is read once here. It sets the list's quantities, the split
              // layout and split 1's quantities.
              String eigenString = record.getField("EGN_STR").getString();

              // A box code already in the list is rejected, so each box appears at most once in
              // each of the three grids.
              if (AssortedBoxSplitFrame.this.listData.locate(row, Locate.FIRST)) {
                throw new Exception(MessageFormat
                    .format(
                        DataModel.getDefault().getSentence(
                            "MSG_OBJECT_HAS_EXISTED"),
                        DataModel.getDefault().getCaption("BOX"), boxCode));
              }

              // The list row gets the full quantity per spec from the eigen string. The split
              // grids are then re-laid out for this box's specs.
              AssortedBoxSplitFrame.this.listData.insertRow(false);
              // The list row takes matching fields from the box record first. SpecHelper's
              // fillInEigenString then writes its QTY$n columns from the eigen string, with
              // missing specs cleared.
              DataSetHelper.loadRowFromRecord(
                  AssortedBoxSplitFrame.this.listData, record);
              SpecHelper.fillInEigenString(eigenString,
                  AssortedBoxSplitFrame.this.listData, "QTY", true);
              // The location is stamped only when the warehouse adopts locations and a location
              // number is known for this box.
              if (AssortedBoxSplitFrame.this.locAdopted && locNum != null) {
                AssortedBoxSplitFrame.this.listData.setBigDecimal("LOC_ID",
                    locId);
                AssortedBoxSplitFrame.this.listData
                    .setString("LOC_NUM", locNum);
              }
              AssortedBoxSplitFrame.this.listData.post();
              // Called after the list row is posted and before the split rows are inserted. The
              // split inserts then land in a layout that has one QTY$n column for each of this
              // box's known specs, which fillInEigenString below depends on.
              AssortedBoxSplitFrame.this.loadEigenString(eigenString);

              // Fill in split1
              AssortedBoxSplitFrame.this.splitted1Data.insertRow(false);
              DataSetHelper.loadRowFromRecord(
                  AssortedBoxSplitFrame.this.splitted1Data, record);
              // Uses this class's fillInEigenString, which maps specs to columns by position in
              // expandedKeyValues as just rebuilt. Split 1 therefore starts with the box's full
              // quantity for each known spec. Example: expanded keys [3, 5] and string "3=4|5=6"
              // give QTY$0=4 and QTY$1=6.
              AssortedBoxSplitFrame.this.fillInEigenString(eigenString,
                  AssortedBoxSplitFrame.this.splitted1Data, "QTY", true);
              if (AssortedBoxSplitFrame.this.locAdopted && locNum != null) {
                AssortedBoxSplitFrame.this.splitted1Data.setBigDecimal(
                    "LOC_ID", locId);
                AssortedBoxSplitFrame.this.splitted1Data.setString("LOC_NUM",
                    locNum);
              }
              AssortedBoxSplitFrame.this.splitted1Data.post();

              // Fill in split2
              AssortedBoxSplitFrame.this.splitted2Data.insertRow(false);
              // Split 2 starts as the other half of the same box: the same header fields, but
              // SAT_NUM and SAT_ID cleared, EGN_STR null, and no quantities written here.
              DataSetHelper.loadRowFromRecord(
                  AssortedBoxSplitFrame.this.splitted2Data, record);
              AssortedBoxSplitFrame.this.splitted2Data
                  .setAssignedNull("SAT_NUM");
              AssortedBoxSplitFrame.this.splitted2Data
                  .setAssignedNull("SAT_ID");
              AssortedBoxSplitFrame.this.splitted2Data.setString("EGN_STR",
                  null);
              if (AssortedBoxSplitFrame.this.locAdopted && locNum != null) {
                AssortedBoxSplitFrame.this.splitted2Data.setBigDecimal(
                    "LOC_ID", locId);
                AssortedBoxSplitFrame.this.splitted2Data.setString("LOC_NUM",
                    locNum);
              }
              AssortedBoxSplitFrame.this.splitted2Data.post();
              // With boxed stock, locNum is cleared after each box so that a value from one box is
              // not carried over to the next one. A location typed in the panel applies to all boxes.
              if (AssortedBoxSplitFrame.this.bstAdopted) {
                locNum = null;
              }
            }
          }
        } finally {
          AssortedBoxSplitFrame.this.showAll = false;
          AssortedBoxSplitFrame.this.loading = false;
        }

        // After loading ends, the list is moved to its current row again, so the split grids can
        // follow that row.
        AssortedBoxSplitFrame.this.listData.goToRow(AssortedBoxSplitFrame.this.listData
            .getRow());
      }
    };
  }

  /**
   * Builds an eigen string from the QTY$n columns of row. It has the form "specId=qty" joined by
   * "|", in ascending spec ID order, and skips null and zero quantities. Quantities keep at most
   * four decimals with trailing zeros dropped. Example: keys [5, 3] with QTY$0=2.5000 and QTY$1=1
   * give "3=1|5=2.5". If QTY$1 were 0, the result would be "5=2.5".
   */
  public String calculateEigenString(ReadWriteRow row, String fieldPrefix) {
    StringBuffer buffer = new StringBuffer();

    if (this.expandedKeyValues == null) {
      SpecHelper.listLayout(null, null);
    }

    // The IDs are copied out and sorted as an array, so expandedKeyValues itself keeps the order
    // that numbers the QTY$n columns.
    ArrayList list = new ArrayList();

    // Prints at most four fraction digits with no trailing zeros and no grouping. Example: 2.5000
    // prints as 2.5, 10 as 10, and 1.23456 rounds to 1.2346.
    DecimalFormat format = new DecimalFormat("#########0.####");

    for (int i = 0; i < this.expandedKeyValues.size(); i++) {
      list.add(this.expandedKeyValues.get(i).getBigDecimal());
    }

    BigDecimal[] decimals = (BigDecimal[]) list.toArray(new BigDecimal[0]);

    // Sorting by spec ID makes the string independent of column order. It is compared as a string
    // against the list's eigen string when the split runs.
    Arrays.sort(decimals);

    // One Variant is reset to each sorted ID in turn and used only as the key for indexOf.
    Variant variant = new Variant();
    BigDecimal[] sortedDecimals = decimals;
    int length = decimals.length;

    for (int i = 0; i < length; i++) {
      BigDecimal decimal = sortedDecimals[i];

      variant.setBigDecimal(decimal);

      // The sorted ID is mapped back to its column index. Variant equality is what finds the
      // position here.
      int indexOf = this.expandedKeyValues.indexOf(variant);

      if (indexOf < 0) {
        continue;
      }

      if (row.isNull(fieldPrefix + "$" + indexOf)) {
        continue;
      }

      BigDecimal qty = row.getBigDecimal(fieldPrefix + "$" + indexOf);

      // compareTo is used rather than equals, so 0, 0.0 and 0.0000 all count as zero and are left
      // out of the string.
      if (qty.compareTo(BigDecimal.ZERO) != 0) {
        if (buffer.length() > 0) {
          buffer.append("|");
        }

        // The spec ID is written with BigDecimal.toString, so it appears exactly as stored, while
        // only the quantity goes through the decimal format.
        buffer.append(decimal.toString());
        buffer.append("=");
        buffer.append(format.format(qty));
      }
    }

    // An empty string results when expandedKeyValues is empty or every quantity is null or zero.
    return buffer.toString();
  }

  /**
   * Runs on the worker thread as part of the startup job, after the reference data fetch. The
   * answer lands in hasPermission and the holder's contents are not read.
   */
  private void checkPermission() throws Exception {
    VariantHolder holder = new VariantHolder();

    this.hasPermission = SysUserPaHelper.validate(null,
        "ASSORTED_BOX_SPLIT", Global.UNKNOWN_ID, holder);
  }

  /**
   * Keeps only the spec IDs from the eigen string that exist in the spec records, then relays out
   * both split grids with one quantity column per kept spec.
   */
  private void loadEigenString(String eigenString) {
    // Each pair holds a spec ID at [0] and its quantity at [1], the same layout fillInEigenString
    // reads.
    BigDecimal[][] pairs = SpecHelper.splitEigenString(eigenString);
    // New lists are created on every call, so the split grids never share a list object with an
    // earlier layout. Column order follows the order of the pairs in the string, not spec ID
    // order.
    this.expandedKeyValues = new ArrayList();
    this.specCaptions = new HashMap();

    for (int i = 0; i < pairs.length; i++) {
      Variant variant = new Variant();
      // Spec IDs missing from specRecords are dropped, so every kept column has a caption from
      // SPEC_NAME. Example: pairs for IDs 3, 9 and 5 with 9 unknown give keys [3, 5] and columns
      // QTY$0 and QTY$1.
      int locate = this.specRecords.locate(0, "SPEC_ID", pairs[i][0], 0);

      if (locate >= 0) {
        variant.setBigDecimal(pairs[i][0]);

        Record record = this.specRecords.getRecord(locate);

        this.expandedKeyValues.add(variant);
        this.specCaptions.put(variant, record.getField("SPEC_NAME")
            .getString());
      }
    }

    // If no known spec is found, both split grids keep their previous layout.
    if (this.expandedKeyValues.size() <= 0) {
      return;
    }

    // Pending edits are posted before the expanded keys change, because the QTY$n columns are
    // rebuilt.
    this.splitted1Data.post();
    this.splitted2Data.post();
    // Split 1 gets its new keys and captions while its table is detached below. Split 2's table is
    // detached before its keys change.
    this.splitted1Data.setExpandedKeyValues(this.expandedKeyValues);
    this.splitted1Data.setExpandedKeyCaptions(this.specCaptions);
    // Detaching and reattaching the table makes it pick up the rebuilt column set.
    this.splitted1Table.setDataSet(null);
    this.splitted1Table.setDataSet(this.splitted1Data);
    this.splitted2Table.setDataSet(null);
    this.splitted2Data.setExpandedKeyValues(this.expandedKeyValues);
    this.splitted2Data.setExpandedKeyCaptions(this.specCaptions);
    this.splitted2Table.setDataSet(this.splitted2Data);
  }

  /**
   * Writes the quantities of an eigen string into fieldName$n columns. Index n follows
   * expandedKeyValues. Columns whose spec is not in the string are set to unassigned null when
   * clearMissing is true, and otherwise left as they were.
   */
  public void fillInEigenString(String eigenString, ReadWriteRow row,
      String fieldName, boolean clearMissing) {
    // Pairs are read as spec ID and quantity. Only pairs whose spec ID is found in
    // expandedKeyValues are written.
    BigDecimal[][] decimals = SpecHelper.splitEigenString(eigenString);
    HashMap<Integer, Integer> map = new HashMap();

    if (this.expandedKeyValues == null || this.specCaptions == null) {
      SpecHelper.listLayout(null, null);
    }

    Variant variant = new Variant();

    // Each pair's spec ID is checked against specRecords before it is looked up among the current
    // column keys.
    for (int i = 0; i < decimals.length; i++) {
      if (this.specRecords.locate(0, "SPEC_ID", decimals[i][0], 0) >= 0) {
        variant.setBigDecimal(decimals[i][0]);
      }

      int indexOf = this.expandedKeyValues.indexOf(variant);

      if (indexOf >= 0) {
        // map goes from column index to pair index in the eigen string.
        map.put(new Integer(indexOf), new Integer(i));
      }
    }

    // Every column of the current layout is visited once. Example: keys [3, 5], string "5=2" with
    // spec 5 in specRecords, and clearMissing true set QTY$1 to 2 and QTY$0 to unassigned null.
    for (int i = 0; i < this.expandedKeyValues.size(); i++) {
      Integer pairIndex = map.get(new Integer(i));

      if (pairIndex == null) {
        if (clearMissing) {
          row.setUnassignedNull(fieldName + "$" + i);
        }
      } else {
        row.setBigDecimal(fieldName + "$" + i,
            decimals[pairIndex.intValue()][1]);
      }
    }
  }

  /**
   * Reapplies both split filters, moves each split grid to its first row when it has one, and
   * refreshes the list actions and the row count.
   */
  private void refilterSplits() {
    // Both filters compare against listData's current BOX_CODE. After the list moves or showAll
    // changes, the views show the new set of rows only once this runs.
    this.splitted1Data.refilter();
    this.splitted2Data.refilter();

    // goToRow(0) is skipped on an empty view. A non-empty view always ends on its first row after
    // a refilter.
    if (this.splitted1Data.rowCount() > 0) {
      this.splitted1Data.goToRow(0);
    }

    if (this.splitted2Data.rowCount() > 0) {
      this.splitted2Data.goToRow(0);
    }

    this.updateListState();
  }

  /**
   * Defines the columns of the warehouse set and the three grid sources, wraps the sources in
   * views with their listeners, then lays out the toolbar, option panel, list, split pane and
   * input panels. Keys, value columns and the expanded spec layout are not set here.
   * loadReferenceData sets them once the worker has fetched the reference data.
   */
  private void buildUI() throws Exception {
    // The lookup sets start empty. The pick-list descriptors below refer to them by object, so
    // rows resolve once loadReferenceData fills them.
    this.boolSet = new StorageDataSet();
    this.warehSet = new StorageDataSet();
    this.editionSet = new StorageDataSet();
    this.listSource = new StorageDataSet();
    this.colorSet = new StorageDataSet();
    this.specSet = new StorageDataSet();
    this.docTypeSet = new StorageDataSet();
    this.splitted1Source = new StorageDataSet();

    // Warehouse dataset
    Column warehIdColumn = new Column();

    warehIdColumn.setModel("SAN.WAREH_ID");

    Column warehNumColumn = new Column();

    // Warehouse numbers are held in upper case in this column.
    warehNumColumn.setCharacterCase(CharacterCase.upperCase);
    // The custom edit listener serves the find button and the change listener validates every new
    // number. They share currentWarehRecord, so a picked warehouse is not fetched a second time.
    warehNumColumn.addColumnCustomEditListener(new ListDataSetWarehNumColumnCustomEditListener());
    warehNumColumn.addColumnChangeListener(new ListDataSetWarehNumColumnChangeListener());
    warehNumColumn.setModel("WAREH.WAREH_NUM");

    Column warehNameColumn = new Column();

    warehNameColumn.setModel("WAREH.WAREH_NAME");
    this.warehSet.setColumns(new Column[] { warehIdColumn, warehNumColumn,
        warehNameColumn });
    this.warehSet.open();

    // List source
    Column boxCodeColumn = new Column();

    boxCodeColumn.setModel("BOX.BOX_CODE");

    Column prodClsIdColumn = new Column();

    prodClsIdColumn.setModel("BOX.PROD_CLS_ID");
    prodClsIdColumn.setVisible(0);

    Column prodClsCodeColumn = new Column();

    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

    Column prodNameColumn = new Column();

    prodNameColumn.setModel("PROD_CLS.PROD_NAME");

    Column colorIdColumn = new Column();

    colorIdColumn.setModel("BOX.COLOR_ID");
    colorIdColumn.setVisible(0);

    Column colorCodeColumn = new Column();

    colorCodeColumn.setModel("COLOR.COLOR_CODE");
    colorCodeColumn.setVisible(0);
    // COLOR_CODE and COLOR_NAME are both resolved from colorSet through the row's COLOR_ID, so the
    // two display columns follow the ID.
    colorCodeColumn.setPickList(new PickListDescriptor(this.colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    colorCodeColumn.setCalcType(3);

    Column colorNameColumn = new Column();

    colorNameColumn.setModel("COLOR.COLOR_NAME");
    colorNameColumn.setPickList(new PickListDescriptor(this.colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    colorNameColumn.setCalcType(3);
    colorNameColumn.setEditable(false);

    Column editionColumn = new Column();

    editionColumn.setModel("PRODUCT.EDITION");
    editionColumn.setVisible(0);

    Column editionDescColumn = new Column();

    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDescColumn.setEditable(false);
    // The edition description is matched by CODE in editionSet against the row's EDITION value.
    editionDescColumn.setPickList(new PickListDescriptor(this.editionSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));

    Column prodIdColumn = new Column();

    prodIdColumn.setModel("BOX.PROD_ID");
    prodIdColumn.setVisible(0);

    Column prodCodeColumn = new Column();

    prodCodeColumn.setModel("PRODUCT.PROD_CODE");

    Column egnStrColumn = new Column();

    egnStrColumn.setModel("BOX.EGN_STR");
    egnStrColumn.setVisible(0);

    Column satIdColumn = new Column();

    satIdColumn.setModel("BOX.SAT_ID");
    satIdColumn.setVisible(0);

    Column satNumColumn = new Column();

    satNumColumn.setModel("SAT.SAT_NUM");

    Column specGrpIdColumn = new Column();

    specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    specGrpIdColumn.setVisible(0);

    Column srcDocTypeColumn = new Column();

    srcDocTypeColumn.setVisible(0);
    srcDocTypeColumn.setModel("BOX.SRC_DOC_TYPE");

    Column srcDocTypeDescColumn = new Column();

    // The source document type description is matched by CODE in docTypeSet against SRC_DOC_TYPE.
    srcDocTypeDescColumn.setPickList(new PickListDescriptor(
        this.docTypeSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
        "DESCRIPTION", true));
    srcDocTypeDescColumn
        .setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

    Column srcDocUnitIdColumn = new Column();

    srcDocUnitIdColumn.setVisible(0);
    srcDocUnitIdColumn.setModel("BOX.SRC_DOC_UNIT_ID");

    Column srcDocUnitCodeColumn = new Column();

    srcDocUnitCodeColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
    srcDocUnitCodeColumn.setVisible(0);

    Column srcDocUnitNameColumn = new Column();

    srcDocUnitNameColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");
    srcDocUnitNameColumn.setVisible(0);

    Column srcDocNumColumn = new Column();

    srcDocNumColumn.setModel("BOX.SRC_DOC_NUM");

    Column qtyDigitColumn = new Column();

    qtyDigitColumn.setVisible(0);
    qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

    Column unitQtyColumn = new Column();

    unitQtyColumn.setModel("BOX_BXI.UNIT_QTY");
    unitQtyColumn.setVisible(0);

    Column specIdColumn = new Column();

    specIdColumn.setVisible(0);
    specIdColumn.setModel("PRODUCT.SPEC_ID");

    Column specCodeColumn = new Column();

    // SPEC_CODE, SPEC_NUM and SPEC_NAME are each resolved from specSet through the row's SPEC_ID.
    specCodeColumn.setPickList(new PickListDescriptor(this.specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    specCodeColumn.setVisible(0);
    specCodeColumn.setModel("SPEC.SPEC_CODE");
    specCodeColumn.setCalcType(3);

    Column specNumColumn = new Column();

    specNumColumn.setPickList(new PickListDescriptor(this.specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    specNumColumn.setVisible(0);
    specNumColumn.setModel("SPEC.SPEC_NUM");
    specNumColumn.setCalcType(3);

    Column specNameColumn = new Column();

    specNameColumn.setEditable(false);
    specNameColumn.setPickList(new PickListDescriptor(this.specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    specNameColumn.setModel("SPEC.SPEC_NAME");
    specNameColumn.setCalcType(3);

    Column qtyColumn = new Column();

    qtyColumn.setModel("BOX_DTL.QTY");

    Column locIdColumn = new Column();

    locIdColumn.setVisible(0);
    locIdColumn.setModel("WAREH_LOC.LOC_ID");

    Column locNumColumn = new Column();

    // LOC_NUM starts visible in the list. The warehouse number listener later sets its visibility
    // in all three grids from the location flags.
    locNumColumn.setModel("WAREH_LOC.LOC_NUM");
    this.listSource.setColumns(new Column[] { boxCodeColumn,
        srcDocTypeColumn, srcDocTypeDescColumn, srcDocUnitIdColumn,
        srcDocUnitCodeColumn, srcDocNumColumn, srcDocUnitNameColumn,
        prodIdColumn, prodCodeColumn, prodClsIdColumn, prodClsCodeColumn,
        prodNameColumn, specGrpIdColumn, qtyDigitColumn, colorIdColumn,
        colorCodeColumn, colorNameColumn, editionColumn, editionDescColumn,
        egnStrColumn, satIdColumn, satNumColumn, unitQtyColumn,
        specIdColumn, specCodeColumn, specNumColumn, specNameColumn,
        qtyColumn, locIdColumn, locNumColumn });
    this.listSource.open();
    // The load-row listener fills list quantities from EGN_STR. The edit listener carries list
    // deletions into the split sets. The navigation listener relays out and refilters the split
    // grids whenever the list moves.
    this.listData = new TdDataSet();
    this.listData.addLoadRowListener(new ListTdDataSetLoadRowListener());
    this.listData.addEditListener(new ListTdDataSetEditListener());
    this.listData.addNavigationListener(new ListTdDataSetNavigationListener());
    this.listData.setDataSet(this.listSource);

    // Split1 source
    Column split1BoxCodeColumn = new Column();
    split1BoxCodeColumn.setModel("BOX.BOX_CODE");
    split1BoxCodeColumn.setVisible(0);
    Column split1ProdClsIdColumn = new Column();
    split1ProdClsIdColumn.setModel("BOX.PROD_CLS_ID");
    split1ProdClsIdColumn.setVisible(0);
    Column split1ProdClsCodeColumn = new Column();
    split1ProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    split1ProdClsCodeColumn.setVisible(0);
    Column split1ProdNameColumn = new Column();
    split1ProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    split1ProdNameColumn.setVisible(0);
    Column split1ColorIdColumn = new Column();
    split1ColorIdColumn.setModel("BOX.COLOR_ID");
    split1ColorIdColumn.setVisible(0);
    Column split1ColorCodeColumn = new Column();
    split1ColorCodeColumn.setModel("COLOR.COLOR_CODE");
    split1ColorCodeColumn.setVisible(0);
    split1ColorCodeColumn.setPickList(new PickListDescriptor(this.colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    split1ColorCodeColumn.setCalcType(3);
    Column split1ColorNameColumn = new Column();
    split1ColorNameColumn.setModel("COLOR.COLOR_NAME");
    split1ColorNameColumn.setPickList(new PickListDescriptor(this.colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    split1ColorNameColumn.setCalcType(3);
    split1ColorNameColumn.setVisible(0);
    Column split1EditionColumn = new Column();
    split1EditionColumn.setModel("PRODUCT.EDITION");
    split1EditionColumn.setVisible(0);
    Column split1EditionDescColumn = new Column();
    split1EditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    split1EditionDescColumn.setEditable(false);
    split1EditionDescColumn.setPickList(new PickListDescriptor(this.editionSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    split1EditionDescColumn.setVisible(0);
    Column split1ProdIdColumn = new Column();
    split1ProdIdColumn.setModel("BOX.PROD_ID");
    split1ProdIdColumn.setVisible(0);
    Column split1ProdCodeColumn = new Column();
    split1ProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    split1ProdCodeColumn.setVisible(0);
    Column split1EgnStrColumn = new Column();
    split1EgnStrColumn.setModel("BOX.EGN_STR");
    split1EgnStrColumn.setVisible(0);
    Column split1SatIdColumn = new Column();
    split1SatIdColumn.setModel("BOX.SAT_ID");
    split1SatIdColumn.setVisible(0);
    Column split1SatNumColumn = new Column();
    split1SatNumColumn.setModel("SAT.SAT_NUM");
    split1SatNumColumn.setEditable(false);
    split1SatNumColumn.setVisible(0);
    Column split1SpecGrpIdColumn = new Column();
    split1SpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    split1SpecGrpIdColumn.setVisible(0);
    Column split1QtyDigitColumn = new Column();
    split1QtyDigitColumn.setVisible(0);
    split1QtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    Column split1UnitQtyColumn = new Column();
    split1UnitQtyColumn.setModel("BOX_BXI.UNIT_QTY");
    split1UnitQtyColumn.setVisible(0);
    Column split1SpecIdColumn = new Column();
    split1SpecIdColumn.setVisible(0);
    split1SpecIdColumn.setModel("PRODUCT.SPEC_ID");
    Column split1SpecCodeColumn = new Column();
    split1SpecCodeColumn.setPickList(new PickListDescriptor(this.specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    split1SpecCodeColumn.setVisible(0);
    split1SpecCodeColumn.setModel("SPEC.SPEC_CODE");
    split1SpecCodeColumn.setCalcType(3);
    Column split1SpecNumColumn = new Column();
    split1SpecNumColumn.setPickList(new PickListDescriptor(this.specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    split1SpecNumColumn.setVisible(0);
    split1SpecNumColumn.setModel("SPEC.SPEC_NUM");
    split1SpecNumColumn.setCalcType(3);
    Column split1SpecNameColumn = new Column();
    split1SpecNameColumn.setEditable(false);
    split1SpecNameColumn.setPickList(new PickListDescriptor(this.specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    split1SpecNameColumn.setModel("SPEC.SPEC_NAME");
    split1SpecNameColumn.setCalcType(3);
    Column split1QtyColumn = new Column();
    split1QtyColumn.setModel("BOX_DTL.QTY");
    Column split1LocIdColumn = new Column();
    split1LocIdColumn.setVisible(0);
    split1LocIdColumn.setModel("WAREH_LOC.LOC_ID");
    Column split1LocNumColumn = new Column();
    split1LocNumColumn.setModel("WAREH_LOC.LOC_NUM");
    split1LocNumColumn.setVisible(0);
    this.splitted1Source.setColumns(new Column[] { split1BoxCodeColumn,
        split1ProdIdColumn, split1ProdCodeColumn, split1ProdClsIdColumn,
        split1ProdClsCodeColumn, split1ProdNameColumn, split1SpecGrpIdColumn,
        split1QtyDigitColumn, split1ColorIdColumn, split1ColorCodeColumn,
        split1ColorNameColumn, split1EditionColumn, split1EditionDescColumn,
        split1EgnStrColumn, split1SatIdColumn, split1SatNumColumn,
        split1UnitQtyColumn, split1SpecIdColumn, split1SpecCodeColumn,
        split1SpecNumColumn, split1SpecNameColumn, split1QtyColumn,
        split1LocIdColumn, split1LocNumColumn });
    this.splitted1Source.open();
    // Split 1 has two listeners: a column listener for the quantity cap, the mirror into split 2
    // and the eigen string, and a row filter on the current list box.
    this.splitted1Data = new TdDataSet();
    this.splitted1Data.addColumnChangeListener(new Splitted1TdDataSetColumnChangeListener());
    this.splitted1Data.addRowFilterListener(new Splitted1TdDataSetRowFilterListener());
    this.splitted1Data.setDataSet(this.splitted1Source);

    // Split2 source
    this.splitted2Source = new StorageDataSet();
    // Split 2 cannot be edited directly. It changes only through split 1's validate listener.
    this.splitted2Source.setEditable(false);

    // Same column definitions and order as split 1. The run action relies on this when it copies
    // split 2 records into split 1's record format.
    Column split2BoxCodeColumn = new Column();
    split2BoxCodeColumn.setModel("BOX.BOX_CODE");
    split2BoxCodeColumn.setVisible(0);
    Column split2ProdClsIdColumn = new Column();
    split2ProdClsIdColumn.setModel("BOX.PROD_CLS_ID");
    split2ProdClsIdColumn.setVisible(0);
    Column split2ProdClsCodeColumn = new Column();
    split2ProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    split2ProdClsCodeColumn.setVisible(0);
    Column split2ProdNameColumn = new Column();
    split2ProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    split2ProdNameColumn.setVisible(0);
    Column split2ColorIdColumn = new Column();
    split2ColorIdColumn.setModel("BOX.COLOR_ID");
    split2ColorIdColumn.setVisible(0);
    Column split2ColorCodeColumn = new Column();
    split2ColorCodeColumn.setModel("COLOR.COLOR_CODE");
    split2ColorCodeColumn.setVisible(0);
    split2ColorCodeColumn.setPickList(new PickListDescriptor(this.colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    split2ColorCodeColumn.setCalcType(3);
    Column split2ColorNameColumn = new Column();
    split2ColorNameColumn.setModel("COLOR.COLOR_NAME");
    split2ColorNameColumn.setPickList(new PickListDescriptor(this.colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    split2ColorNameColumn.setCalcType(3);
    split2ColorNameColumn.setVisible(0);
    Column split2EditionColumn = new Column();
    split2EditionColumn.setModel("PRODUCT.EDITION");
    split2EditionColumn.setVisible(0);
    Column split2EditionDescColumn = new Column();
    split2EditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    split2EditionDescColumn.setPickList(new PickListDescriptor(this.editionSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    split2EditionDescColumn.setVisible(0);
    Column split2ProdIdColumn = new Column();
    split2ProdIdColumn.setModel("BOX.PROD_ID");
    split2ProdIdColumn.setVisible(0);
    Column split2ProdCodeColumn = new Column();
    split2ProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    split2ProdCodeColumn.setVisible(0);
    Column split2EgnStrColumn = new Column();
    split2EgnStrColumn.setModel("BOX.EGN_STR");
    split2EgnStrColumn.setVisible(0);
    Column split2SatIdColumn = new Column();
    split2SatIdColumn.setModel("BOX.SAT_ID");
    split2SatIdColumn.setVisible(0);
    Column split2SatNumColumn = new Column();
    split2SatNumColumn.setModel("SAT.SAT_NUM");
    split2SatNumColumn.setVisible(0);
    Column split2SpecGrpIdColumn = new Column();
    split2SpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    split2SpecGrpIdColumn.setVisible(0);
    Column split2QtyDigitColumn = new Column();
    split2QtyDigitColumn.setVisible(0);
    split2QtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    Column split2UnitQtyColumn = new Column();
    split2UnitQtyColumn.setModel("BOX_BXI.UNIT_QTY");
    split2UnitQtyColumn.setVisible(0);
    Column split2SpecIdColumn = new Column();
    split2SpecIdColumn.setVisible(0);
    split2SpecIdColumn.setModel("PRODUCT.SPEC_ID");
    Column split2SpecCodeColumn = new Column();
    split2SpecCodeColumn.setPickList(new PickListDescriptor(this.specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    split2SpecCodeColumn.setVisible(0);
    split2SpecCodeColumn.setModel("SPEC.SPEC_CODE");
    split2SpecCodeColumn.setCalcType(3);
    Column split2SpecNumColumn = new Column();
    split2SpecNumColumn.setPickList(new PickListDescriptor(this.specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    split2SpecNumColumn.setVisible(0);
    split2SpecNumColumn.setModel("SPEC.SPEC_NUM");
    split2SpecNumColumn.setCalcType(3);
    Column split2SpecNameColumn = new Column();
    split2SpecNameColumn.setEditable(false);
    split2SpecNameColumn.setPickList(new PickListDescriptor(this.specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    split2SpecNameColumn.setModel("SPEC.SPEC_NAME");
    split2SpecNameColumn.setCalcType(3);
    Column split2QtyColumn = new Column();
    split2QtyColumn.setModel("BOX_DTL.QTY");
    Column split2LocIdColumn = new Column();
    split2LocIdColumn.setVisible(0);
    split2LocIdColumn.setModel("WAREH_LOC.LOC_ID");
    Column split2LocNumColumn = new Column();
    split2LocNumColumn.setModel("WAREH_LOC.LOC_NUM");
    split2LocNumColumn.setVisible(0);
    this.splitted2Source.setColumns(new Column[] { split2BoxCodeColumn,
        split2ProdIdColumn, split2ProdCodeColumn, split2ProdClsIdColumn,
        split2ProdClsCodeColumn, split2ProdNameColumn, split2SpecGrpIdColumn,
        split2QtyDigitColumn, split2ColorIdColumn, split2ColorCodeColumn,
        split2ColorNameColumn, split2EditionColumn, split2EditionDescColumn,
        split2EgnStrColumn, split2SatIdColumn, split2SatNumColumn,
        split2UnitQtyColumn, split2SpecIdColumn, split2SpecCodeColumn,
        split2SpecNumColumn, split2SpecNameColumn, split2QtyColumn,
        split2LocIdColumn, split2LocNumColumn });
    this.splitted2Source.open();
    this.splitted2Data = new TdDataSet();
    this.splitted2Data.addRowFilterListener(new Splitted2TdDataSetRowFilterListener());
    this.splitted2Data.setDataSet(this.splitted2Source);
    // The title is the ASSORTED_BOX caption followed directly by the SPLIT caption, with no
    // separator.
    this.setTitle(DataModel.getDefault().getCaption("ASSORTED_BOX")
        .concat(DataModel.getDefault().getCaption("SPLIT")));
    this.setResizable(true);
    this.setIconifiable(true);
    this.setMaximizable(true);
    this.setClosable(true);
    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(this.toolBar, "North");
    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();
    this.runButton = new JButton();
    this.runButton.setAction(this.executeAction);
    this.runButton.setText("");
    this.toolBar.add(this.runButton);

    JPanel jPanel = new JPanel();
    GridBagLayout gridBagLayout = new GridBagLayout();

    gridBagLayout.columnWidths = new int[] { 5, 0, 0 };
    jPanel.setLayout(gridBagLayout);
    this.toolBar.add(jPanel);
    this.displaySplittedCheck = new JCheckBox();
    this.displaySplittedCheck.setText(messages.getString("DISPLAY_SPLITTED_BOX"));
    this.toolBar.add(this.displaySplittedCheck);
    jPanel.add(new JPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.centerPanel = new JPanel();
    this.centerPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.centerPanel, "Center");
    this.optionPanel = new JPanel();
    GridBagLayout gridBagLayout_1 = new GridBagLayout();

    gridBagLayout_1.rowHeights = new int[] { 0, 5 };
    gridBagLayout_1.columnWidths = new int[] { 5, 0, 0, 0, 5, 0, 0, 5, 0, 0,
        5 };
    this.optionPanel.setLayout(gridBagLayout_1);
    this.optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.centerPanel.add(this.optionPanel, "North");
    this.modeLabel = new JLabel();
    this.modeLabel.setText(DataModel.getDefault().getLabel("MODE"));
    this.optionPanel.add(this.modeLabel, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ButtonGroup modeGroup = new ButtonGroup();

    this.outsideRadio = new JRadioButton();
    modeGroup.add(this.outsideRadio);
    // Outside mode is preselected, matching the warehouse field and find button that start locked
    // below.
    this.outsideRadio.setSelected(true);
    // Each radio has its own listener that acts only when its own button becomes selected. A mode
    // switch fires both listeners, but only one of them does anything.
    this.outsideRadio.addItemListener(new OutsideRadioItemAction());
    this.outsideRadio
        .setText(messages.getString("OUTSIDE_WAREH"));
    this.optionPanel.add(this.outsideRadio, new GridBagConstraints(2, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.insideRadio = new JRadioButton();
    modeGroup.add(this.insideRadio);
    this.insideRadio.setText(messages.getString("INSIDE_WAREH"));
    this.insideRadio.addItemListener(new InsideRadioItemAction());
    this.optionPanel.add(this.insideRadio, new GridBagConstraints(3, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNumLabel = new JLabel();
    this.warehNumLabel.setText(DataModel.getDefault().getLabel(
        "WAREH.WAREH_NUM"));
    this.optionPanel.add(this.warehNumLabel, new GridBagConstraints(5, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNumPanel = new JPanel();
    this.warehNumPanel.setLayout(new BorderLayout());
    this.optionPanel.add(this.warehNumPanel, new GridBagConstraints(6, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNumField = new JdbTextField();
    this.warehNumField.setDataSet(this.warehSet);
    this.warehNumField.setColumnName("WAREH_NUM");
    this.warehNumField.setColumns(15);
    // The warehouse field stays locked until inside mode is selected.
    this.warehNumField.setEditable(false);
    this.warehNumPanel.add(this.warehNumField);
    this.findWarehButton = new JdbButton();
    this.findWarehButton.setDataSet(this.warehSet);
    this.findWarehButton.setColumnName("WAREH_NUM");
    this.findWarehButton.setEnabled(false);
    this.findWarehButton.setMargin(new Insets(0, 0, 0, 0));
    this.findWarehButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.warehNumPanel.add(this.findWarehButton, "East");
    this.warehNameLabel = new JLabel();
    this.warehNameLabel.setText(DataModel.getDefault().getLabel(
        "WAREH.WAREH_NAME"));
    this.optionPanel.add(this.warehNameLabel, new GridBagConstraints(8, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNameField = new JdbTextField();
    this.warehNameField.setDataSet(this.warehSet);
    this.warehNameField.setColumnName("WAREH_NAME");
    this.warehNameField.setEditable(false);
    this.warehNameField.setColumns(15);
    this.optionPanel.add(this.warehNameField, new GridBagConstraints(9, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.listPanel = new JPanel();
    this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.listPanel.setLayout(new BorderLayout());
    this.centerPanel.add(this.listPanel, "Center");
    this.listToolBar = new JToolBar(DataModel.getDefault().getCaption(
        "TOOL_BAR"));
    this.listPanel.add(this.listToolBar, "North");
    this.deleteButton = new JButton();
    this.deleteButton.setAction(this.deleteAction);
    this.deleteButton.setText("");
    this.listToolBar.add(this.deleteButton);
    this.clearButton = new JButton();
    this.clearButton.setAction(this.clearAction);
    this.clearButton.setText("");
    this.listToolBar.add(this.clearButton);
    this.listScroll = new TableScrollPane();
    this.listPanel.add(this.listScroll, "Center");
    this.listTable = new JdbTable();
    this.listTable.setName("listTable");
    this.listTable.setDataSet(this.listData);
    // The list grid cannot be edited. Rows change only through scanning, the delete action, the
    // clear action and the split result hook.
    this.listTable.setEditable(false);
    // The list is sized at 40 by 8 row heights, and each split grid below at 20 by 8, so the two
    // split halves together are about as wide as the list.
    this.listScroll.setPreferredSize(new Dimension(this.listTable
        .getRowHeight() * 40, this.listTable.getRowHeight() * 8));
    this.listScroll.setViewportView(this.listTable);
    this.listStatusPanel = new JPanel();
    this.listStatusPanel.setLayout(new BorderLayout());
    this.listPanel.add(this.listStatusPanel, "South");
    this.listStatusLeftPanel = new JPanel();
    this.listStatusLeftPanel.setLayout(new FlowLayout());
    this.listStatusPanel.add(this.listStatusLeftPanel);
    this.listSummaryPanel = new JPanel();
    this.listSummaryPanel.setLayout(new FlowLayout());
    this.listStatusPanel.add(this.listSummaryPanel, "East");
    this.lineCountLabel = new JLabel();
    this.listSummaryPanel.add(this.lineCountLabel);
    this.lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    this.lineCountValue = new JLabel();
    this.listSummaryPanel.add(this.lineCountValue);
    this.lineCountValue.setText("0");

    this.splitPane = new JSplitPane();
    this.splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    // A resize weight of 0.5 shares extra width equally between split 1 on the left and split 2 on
    // the right.
    this.splitPane.setResizeWeight(0.5);
    this.splitPane.setOneTouchExpandable(true);
    this.centerPanel.add(this.splitPane, "South");
    this.splitted1Panel = new JPanel();
    this.splitted1Panel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("SPLIT") + "1",
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    this.splitted1Panel.setLayout(new BorderLayout());
    this.splitPane.setLeftComponent(this.splitted1Panel);
    this.splitted1Scroll = new TableScrollPane();
    this.splitted1Panel.add(this.splitted1Scroll, "Center");
    this.splitted1Table = new JdbTable();
    this.splitted1Table.setName("splitted1Table");
    this.splitted1Table.setDataSet(this.splitted1Data);
    this.splitted1Scroll
        .setPreferredSize(new Dimension(this.splitted1Table.getRowHeight() * 20, this.splitted1Table.getRowHeight() * 8));
    this.splitted1Scroll.setViewportView(this.splitted1Table);
    this.splitted2Panel = new JPanel();
    this.splitted2Panel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("SPLIT") + "2",
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    this.splitted2Panel.setLayout(new BorderLayout());
    this.splitPane.setRightComponent(this.splitted2Panel);
    this.splitted2Scroll = new TableScrollPane();
    this.splitted2Panel.add(this.splitted2Scroll, "Center");
    this.splitted2Table = new JdbTable();
    this.splitted2Table.setName("splitted2Table");
    this.splitted2Table.setDataSet(this.splitted2Data);
    this.splitted2Scroll
        .setPreferredSize(new Dimension(this.splitted2Table.getRowHeight() * 20, this.splitted2Table.getRowHeight() * 8));
    this.splitted2Scroll.setViewportView(this.splitted2Table);
    this.southPanel = new JPanel();
    this.southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.southPanel, "South");
    // southTopPanel holds no components here. The worker is attached to it when the frame opens.
    this.southTopPanel = new JPanel();
    this.southTopPanel.setLayout(new BorderLayout());
    this.southPanel.add(this.southTopPanel, "North");
    this.inputPanel = new JPanel();
    this.inputPanel.setLayout(new BorderLayout());
    this.southPanel.add(this.inputPanel, "Center");
    // The location panel starts hidden and is shown only for a warehouse that adopts locations
    // without boxed stock. The box input takes the rest of the input row.
    this.locationInput = new LocationInputPanel();
    this.locationInput.setVisible(false);
    this.inputPanel.add(this.locationInput, "Before");
    this.boxInput = new BoxInputPanel();
    this.inputPanel.add(this.boxInput, "Center");
  }

  /**
   * The indexes 0 to 7 must match the order used in fetchReferenceData.
   */
  private void loadReferenceData(Object data) {
    Object[] items = (Object[]) data;

    // Each record set is copied into its storage set. The spec record set is also kept as
    // specRecords for direct locate calls.
    DataSetHelper.loadFromRecordSet(this.boolSet, (RecordSet) items[0]);
    DataSetHelper.loadFromRecordSet(this.colorSet, (RecordSet) items[1]);
    DataSetHelper.loadFromRecordSet(this.editionSet, (RecordSet) items[2]);
    this.specRecords = (RecordSet) items[3];
    DataSetHelper.loadFromRecordSet(this.specSet, this.specRecords);
    DataSetHelper.loadFromRecordSet(this.docTypeSet, (RecordSet) items[4]);

    // items[5] becomes the list's expanded keys and the starting keys of both split grids.
    // items[6] supplies their captions and items[7] the default expanded key value.
    this.specValues = (ArrayList) items[5];
    // The list is expanded by SPEC_NUM, while the split grids are expanded by SPEC_ID. The split 1
    // validate listener converts between the two when it caps quantities.
    this.listData.setKeyColumns(new String[] {
        "BOX_CODE",
        "SRC_DOC_NUM=SRC_DOC_TYPE;SRC_DOC_UNIT_NAME;SRC_DOC_UNIT_ID",
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "LOC_NUM=LOC_ID"
    });
    // QTY is the only value column in each grid. Every expanded spec value becomes its own QTY$n
    // column.
    this.listData.setValueColumns(new String[] { "QTY=#S" });
    this.listData.setEnabledValueColumns(new String[] { "QTY" });
    this.listData.setExpandedKeyValues(this.specValues);
    this.listData.setExpandedKeyCaptions((HashMap) items[6]);
    this.listData.setExpandedKeyName("SPEC_NUM");
    this.listData.setDefaultExpandedKeyValue((Variant) items[7]);

    // The split grids carry no source document key and, apart from the suffix markers, otherwise
    // repeat the list's key list.
    this.splitted1Data.setKeyColumns(new String[] {
        "BOX_CODE",
        "PROD_CLS_CODE:=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
        "COLOR_CODE:#=COLOR_ID;COLOR_NAME", "EDITION:#=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
        "SPEC_ID::SPEC_GRP_ID=SPEC_CODE;SPEC_NUM;SPEC_NAME",
        "LOC_NUM=LOC_ID"
    });
    this.splitted1Data.setValueColumns(new String[] { "QTY=#S" });
    this.splitted1Data.setEnabledValueColumns(new String[] { "QTY" });
    // Both split grids start with the same values and captions as the list. loadEigenString
    // replaces them with a box's spec IDs when the first box arrives or the list moves.
    this.splitted1Data.setExpandedKeyValues(this.specValues);
    this.splitted1Data.setExpandedKeyCaptions((HashMap) items[6]);
    this.splitted1Data.setExpandedKeyName("SPEC_ID");
    this.splitted1Data.setDefaultExpandedKeyValue((Variant) items[7]);

    this.splitted2Data.setKeyColumns(new String[] {
        "BOX_CODE",
        "PROD_CLS_CODE:=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
        "COLOR_CODE:#=COLOR_ID;COLOR_NAME", "EDITION:#=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
        "SPEC_ID::SPEC_GRP_ID=SPEC_CODE;SPEC_NUM;SPEC_NAME",
        "LOC_NUM=LOC_ID"
    });
    this.splitted2Data.setValueColumns(new String[] { "QTY=#S" });
    this.splitted2Data.setEnabledValueColumns(new String[] { "QTY" });
    this.splitted2Data.setExpandedKeyValues(this.specValues);
    this.splitted2Data.setExpandedKeyCaptions((HashMap) items[6]);
    this.splitted2Data.setExpandedKeyName("SPEC_ID");
    this.splitted2Data.setDefaultExpandedKeyValue((Variant) items[7]);
  }

  /**
   * Runs on the worker thread. Each slot's position is read by loadReferenceData.
   */
  private Object fetchReferenceData() throws Exception {
    // The eight slots are filled in a fixed order. An exception from any fetch leaves the job
    // before checkPermission runs.
    Object[] items = new Object[8];

    items[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    items[1] = ColorHelper.getRecordSet();
    items[2] = SysCodeHelper.getRecordSet("EDITION");
    items[3] = SpecHelper.getRecordSet();
    items[4] = SysCodeHelper.getRecordSet("DOC_TYPE");
    items[5] = SpecHelper.getSpecValues();
    items[6] = SpecHelper.getSpecCaptions();
    items[7] = SpecHelper.getDefaultSpecNumber();

    return items;
  }

  /**
   * Does nothing off the event dispatch thread, because it touches Swing actions and labels.
   */
  private void updateListState() {
    if (!SwingUtilities.isEventDispatchThread()) {
      return;
    }

    // Delete, clear and run are enabled only while the list has rows.
    boolean hasRows = this.listData.getRowCount() > 0;

    this.deleteAction.setEnabled(hasRows);
    this.clearAction.setEnabled(hasRows);
    this.executeAction.setEnabled(hasRows);

    // A closed dataset shows a count of 0 instead of being asked for its rows.
    if (this.listTable.getDataSet().isOpen()) {
      String countValue = Integer.toString(this.listTable.getDataSet()
          .getRowCount());

      this.lineCountValue.setText(countValue);
    } else {
      this.lineCountValue.setText("0");
    }
  }

  /**
   * Close button action. It fires internal frame event 25550, the same event the startup hook,
   * corrector and resumer fire.
   */
  private class CloseAction extends AbstractAction {

    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      // Icons load only at run time, so a design tool gets a caption-only action.
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this
            .getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/close.png")));
      }

      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLOSE"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      AssortedBoxSplitFrame.this.fireInternalFrameEvent(25550);
    }
  }

  /**
   * Runs the split: it collects the rows of the three grids, keeps only boxes whose split changed,
   * sends them to the split service on the worker, and installs a hook that removes them from the
   * grids afterwards.
   */
  private class ExecuteAction extends AbstractAction {

    public ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this
            .getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/run.png")));
      }

      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("RUN"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      // A second run is ignored while a previous worker job is still busy.
      if (!AssortedBoxSplitFrame.this.wireWorker.isIdle()) {
        return;
      }

      // Inside mode cannot split without a warehouse. The exception points the user at the
      // WAREH_NUM column.
      if (AssortedBoxSplitFrame.this.insideRadio.isSelected() && AssortedBoxSplitFrame.this.warehSet.isNull("WAREH_NUM")) {
        throw new ColumnRequiredException(
            AssortedBoxSplitFrame.this.warehSet.getColumn("WAREH_NUM"));
      }

      // Three empty record sets receive copies of the views' rows. The view rows stay in place
      // until the hook deletes them.
      RecordSet splitted1Records = new RecordSet();
      RecordSet splitted2Records = new RecordSet();
      RecordSet listRecords = new RecordSet();

      // showAll is raised so that all boxes are saved, not just the rows the filters currently
      // show for the current list row.
      AssortedBoxSplitFrame.this.showAll = true;
      try {
        AssortedBoxSplitFrame.this.refilterSplits();

        // The list and both split views are saved while showAll is on, so rows of boxes not shown
        // for the current list row are included too.
        DataSetHelper.saveToRecordSet(AssortedBoxSplitFrame.this.listData, listRecords, true, null);
        DataSetHelper.saveToRecordSet(AssortedBoxSplitFrame.this.splitted1Data, splitted1Records, true, null);
        DataSetHelper.saveToRecordSet(AssortedBoxSplitFrame.this.splitted2Data, splitted2Records, true, null);
      } finally {
        AssortedBoxSplitFrame.this.showAll = false;
      }

      // Declared final so the local hook class can read it. Its order is the reverse of the
      // list's, because the loop runs backwards.
      final ArrayList<String> mismatched = new ArrayList<String>();

      // Walk the list backwards so that deleting record i never shifts a record that has not been
      // visited yet.
      for (int i = listRecords.recordCount(); i-- > 0;) {
        String boxCode = listRecords.getRecord(i).getField("BOX_CODE")
            .getString();
        // Each box is found in both split sets by BOX_CODE. Example: the list's stripped eigen
        // string is "3=10" and split 1 now holds "3=6" and split 2 "3=4"; split 2 is not empty and
        // "3=6" differs from "3=10", so the box is kept. If split 1 still held "3=10", all three
        // records of the box would be deleted here.
        int locate = splitted2Records.locate(0, "BOX_CODE", boxCode,
            32);
        int locate1 = splitted1Records.locate(0, "BOX_CODE", boxCode,
            32);

        // A box goes to the server only when split 2 holds some quantity and split 1 no longer
        // equals the list's eigen string with its owner part stripped. Every other box is removed
        // from all three record sets, so unchanged boxes never reach the server.
        if (splitted2Records.getRecord(locate).getField("EGN_STR")
            .getString().length() != 0
            && !splitted1Records
                .getRecord(locate)
                .getField("EGN_STR")
                .getString()
                .equals(SpecHelper.stripEigenStringOwner(listRecords
                    .getRecord(i).getField("EGN_STR").getString()))) {
          // Kept so the result hook can drop exactly these boxes from the grids once the server
          // call succeeds.
          mismatched.add(boxCode);
        } else {
          listRecords.delete(i);
          splitted2Records.delete(locate);
          splitted1Records.delete(locate1);
        }
      }

      // Deletions are posted before the counts and contents are read below.
      splitted1Records.post();
      splitted2Records.post();
      listRecords.post();

      // Nothing was changed, so no server call is made and the grids are left as they are.
      if (listRecords.recordCount() == 0) {
        return;
      }

      // All split 1 rows come first, then all split 2 rows, in split 1's record format. The server
      // receives both halves of every box in this one set.
      RecordSet combined = new RecordSet(splitted1Records.getFormat());
      RecordSet[] sources;
      int sourceCount = (sources = new RecordSet[] { splitted1Records, splitted2Records })
          .length;

      // Split 1's records are appended before split 2's. Within each set, records keep their saved
      // order.
      for (int j = 0; j < sourceCount; ++j) {
        RecordSet recordSet = sources[j];

        for (int i = 0; i < recordSet.recordCount(); i++) {
          Record record = combined.append();

          // copyFrom writes each record into split 1's format, which lines up with split 2 because
          // both sources define the same columns in the same order.
          record.copyFrom(recordSet.getRecord(i), null);
          record.post();
        }
      }

      // Runs after a successful split. It clears the worker callbacks, so a later start does not
      // reuse them, then removes the processed boxes from the list and from both split grids.
      class SplitResultHook implements WireWorker.Hook {

        @Override
        public void hook(Object data) {
          // All three callbacks are cleared first, before any grid work that could throw.
          AssortedBoxSplitFrame.this.wireWorker.setHook(null);
          AssortedBoxSplitFrame.this.wireWorker.setCorrector(null);
          AssortedBoxSplitFrame.this.wireWorker.setResumer(null);
          // showAll is set so the filters do not hide a box row that locate must find before it
          // can be deleted.
          AssortedBoxSplitFrame.this.showAll = true;
          try {
            AssortedBoxSplitFrame.this.refilterSplits();

            // Deleting the list row first fires the list's edit listener, which already removes
            // that box from both split views and sources. A locate that finds nothing in a split
            // view just skips that view.
            DataSet[] targets = new DataSet[] {
                AssortedBoxSplitFrame.this.listData,
                AssortedBoxSplitFrame.this.splitted1Data,
                AssortedBoxSplitFrame.this.splitted2Data };

            for (int i = 0; i < mismatched.size(); i++) {
              for (int i1 = 0; i1 < targets.length; i1++) {
                // A fresh key row is built for each view and each code, because a DataRow is tied
                // to the dataset it was made for.
                DataRow row = new DataRow(targets[i1], "BOX_CODE");
                row.setString("BOX_CODE", mismatched.get(i));
                if (targets[i1].locate(row, Locate.FIRST)) {
                  targets[i1].deleteRow();
                }
              }
            }
          } finally {
            AssortedBoxSplitFrame.this.showAll = false;
            // Refiltering with showAll off puts the split grids back to showing only the current
            // list box.
            AssortedBoxSplitFrame.this.refilterSplits();
          }

          AssortedBoxSplitFrame.this.updateListState();
          // data is read as the box codes returned by the server. Each code becomes an equality
          // leaf under an OR root, so the shown document holds exactly those boxes.
          if (AssortedBoxSplitFrame.this.displaySplittedCheck.isSelected() && data != null) {
            // The split service's result is read as an array of box codes. Each code adds one
            // BOX_CODE equality leaf to the tree.
            String[] boxCodes = (String[]) data;

            AssortedBoxSplitFrame.this.conditionTree.clear();
            AssortedBoxSplitFrame.this.conditionTree
                .setRoot(new ConditionJointNode("OR"));
            for (int i = 0; i < boxCodes.length; i++) {
              ConditionLeafNode leafNode = new ConditionLeafNode(
                  "BOX_CODE", 22, "=");

              leafNode.setString(boxCodes[i]);
              AssortedBoxSplitFrame.this.conditionTree.addChildLast(
                  AssortedBoxSplitFrame.this.conditionTree.getRoot(), leafNode);
            }

            // The document opened is "BOX" in outside mode and "BXN" in inside mode, filtered by
            // the tree of returned codes.
            DocHelper.show(
                AssortedBoxSplitFrame.this,
                AssortedBoxSplitFrame.this.outsideRadio
                    .isSelected() ? "BOX" : "BXN",
                AssortedBoxSplitFrame.this.conditionTree);
          } else {
            // Without the check box, or with a null result, only the done message is shown.
            JOptionPane.showMessageDialog(AssortedBoxSplitFrame.this,
                DataModel.getDefault().getSentence("MSG_DONE"),
                AssortedBoxSplitFrame.this.getTitle(), javax.swing.JOptionPane.INFORMATION_MESSAGE);
          }
        }
      }

      // Only a hook is installed for the split job. No corrector or resumer is set, because the
      // startup callbacks cleared theirs.
      AssortedBoxSplitFrame.this.wireWorker.setHook(new SplitResultHook());

      class SplitWorker implements WireWorker.Worker {

        @Override
        public Object work() throws Throwable {
          VariantHolder errorHolder = new VariantHolder();
          VariantHolder resultHolder = new VariantHolder();
          // listRecords and combined are captured by this local class, so neither may be assigned
          // again after it is declared. A new split stub is made on the worker thread for each
          // run.
          AssortedBoxSplit assortedBoxSplit = new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(AssortedBoxSplit.class);

          // Outside mode sends no warehouse ID. Inside mode sends the ID of the warehouse chosen
          // in the option panel.
          if (!assortedBoxSplit
              .split(
                  AssortedBoxSplitFrame.this.outsideRadio.isSelected() ? null
                      : AssortedBoxSplitFrame.this.warehSet.getBigDecimal("WAREH_ID"),
                  null, listRecords, combined, resultHolder,
                  errorHolder)) {
            // A false return is raised as an exception carrying the server's message, so the hook
            // never runs for a failed split.
            throw new RemoteException((String) errorHolder.value);
          }

          // The server's result value is returned as the job result, which the hook reads as box
          // codes.
          return resultHolder.value;
        }
      }

      // The worker gets its job only after the hook is in place, and start is the last step of the
      // action.
      AssortedBoxSplitFrame.this.wireWorker.setWorker(new SplitWorker());
      AssortedBoxSplitFrame.this.wireWorker.start();
    }
  }

  /**
   * Only unlocks the fields. The warehouse number stays empty until the user types or picks one,
   * and the run action requires it in inside mode.
   */
  private class InsideRadioItemAction implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent event) {
      // Inside mode unlocks the warehouse number and the find button.
      if (AssortedBoxSplitFrame.this.insideRadio.isSelected()) {
        AssortedBoxSplitFrame.this.warehNumField.setEditable(true);
        AssortedBoxSplitFrame.this.findWarehButton.setEnabled(true);
        // The label gets the active caption color. OutsideRadioItemAction resets it to the default
        // color.
        AssortedBoxSplitFrame.this.warehNumLabel
            .setForeground(SystemColor.activeCaption);
      }
    }
  }

  /**
   * Empties the list and both split grids, views and sources alike. The warehouse number listener
   * also runs it when the warehouse really changes.
   */
  private class ListClearAction extends AbstractAction {

    ListClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this
            .getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clear.png")));
      }

      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR"));
    }

    /**
     * Both the views and their storage sources are emptied and reset, so no hidden split rows
     * remain.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
      AssortedBoxSplitFrame.this.showAll = true;
      try {
        AssortedBoxSplitFrame.this.refilterSplits();

        // Each set is emptied and then reset, first the list view and its source, then split 1's
        // source and view, then split 2's source and view.
        AssortedBoxSplitFrame.this.listData.empty();
        AssortedBoxSplitFrame.this.listData.reset();
        AssortedBoxSplitFrame.this.listSource.empty();
        AssortedBoxSplitFrame.this.listSource.reset();
        AssortedBoxSplitFrame.this.splitted1Source.empty();
        AssortedBoxSplitFrame.this.splitted1Source.reset();
        AssortedBoxSplitFrame.this.splitted1Data.empty();
        AssortedBoxSplitFrame.this.splitted1Data.reset();
        AssortedBoxSplitFrame.this.splitted2Source.empty();
        AssortedBoxSplitFrame.this.splitted2Source.reset();
        AssortedBoxSplitFrame.this.splitted2Data.empty();
        AssortedBoxSplitFrame.this.splitted2Data.reset();
      } finally {
        AssortedBoxSplitFrame.this.showAll = false;
      }
    }
  }

  /**
   * Validates every new warehouse number. It resolves the warehouse, copies its ID, name and
   * location flags into the frame, and clears the grids when the warehouse changes.
   */
  private class ListDataSetWarehNumColumnChangeListener extends
      ColumnChangeAdapter {

    /**
     * An empty warehouse number clears the ID and the name. A non-empty one is looked up remotely,
     * unless it matches the record just picked in the find dialog.
     */
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Like the split listeners, it does nothing while boxes are being loaded.
      if (AssortedBoxSplitFrame.this.loading) {
        return;
      }

      if (newValue.getString().length() == 0) {
        // The empty string becomes an assigned null, which the run action's isNull check treats as
        // no warehouse chosen.
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      } else {
        if (AssortedBoxSplitFrame.this.currentWarehRecord == null
            || !AssortedBoxSplitFrame.this.currentWarehRecord.getField("WAREH_NUM")
                .getString().equals(newValue.getString())) {
          VariantHolder warehHolder = new VariantHolder();

          warehHolder.value = new TransientRecordSet();

          VariantHolder messageHolder = new VariantHolder();
          Warehouse warehouse = new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(Warehouse.class);

          try {
            // The remote lookup takes the typed number and the session's OWNER_ID. Only the first
            // returned record is kept.
            if (!warehouse.get(
                new Object[] { newValue.toString(),
                    (BigDecimal) Consumer.getDefaultConsumer()
                        .getEnv("OWNER_ID") }, warehHolder,
                messageHolder)) {
              throw new Exception((String) messageHolder.value);
            }

            AssortedBoxSplitFrame.this.currentWarehRecord = ((RecordSet) warehHolder.value)
                .getRecord(0);
          } catch (Exception e) {
            // A failed lookup is raised against the column and the number field, so the edit is
            // rejected there.
            throw new DataAwareException(1004,
                e.getMessage(), column, AssortedBoxSplitFrame.this.warehNumField);
          }
        }

        // Runs for both a fetched and a picked record. All fields below come from
        // currentWarehRecord.
        try {
          dataSet.setBigDecimal("WAREH_ID",
              AssortedBoxSplitFrame.this.currentWarehRecord.getField("WAREH_ID").getNumber());
          dataSet.setString("WAREH_NAME",
              AssortedBoxSplitFrame.this.currentWarehRecord.getField("WAREH_NAME").getString());
          // The two flags stay set until the next warehouse is validated. The box input checks the
          // inside radio before it reads them.
          AssortedBoxSplitFrame.this.locAdopted = BoolStr
              .getBoolean(AssortedBoxSplitFrame.this.currentWarehRecord.getField(
                  "LOC_ADOPTED").getString());
          AssortedBoxSplitFrame.this.bstAdopted = BoolStr
              .getBoolean(AssortedBoxSplitFrame.this.currentWarehRecord.getField(
                  "BST_ADOPTED").getString());
          // The location panel is told the warehouse ID so its lookups belong to this warehouse.
          AssortedBoxSplitFrame.this.locationInput
              .setWarehouseId(AssortedBoxSplitFrame.this.currentWarehRecord
                  .getField("WAREH_ID").getNumber());
          // The location panel is shown only when locations are adopted without boxed stock,
          // because only then must the user type a location.
          AssortedBoxSplitFrame.this.locationInput
              .setVisible(AssortedBoxSplitFrame.this.locAdopted
                  && !AssortedBoxSplitFrame.this.bstAdopted);

          // When the number really changes, the LOC_NUM columns and the tables are rebuilt, and
          // the list is cleared. Boxes loaded for one warehouse are never split under another.
          if (!dataSet.getString("WAREH_NUM").equals(newValue.getString())) {
            // The visibility is passed as an int: 1 shows LOC_NUM only when a location must be
            // typed, and 0 hides it otherwise. Example: a warehouse with both flags set hides
            // LOC_NUM in all three grids.
            int visible = AssortedBoxSplitFrame.this.locAdopted
                && !AssortedBoxSplitFrame.this.bstAdopted ? 1 : 0;

            AssortedBoxSplitFrame.this.listData.getColumn("LOC_NUM")
                .setVisible(visible);
            AssortedBoxSplitFrame.this.splitted1Data.getColumn("LOC_NUM").setVisible(visible);
            AssortedBoxSplitFrame.this.splitted2Data.getColumn("LOC_NUM").setVisible(visible);

            // Each table is detached and reattached so the column visibility change takes effect,
            // the same pattern loadEigenString uses.
            AssortedBoxSplitFrame.this.listTable.setDataSet(null);
            AssortedBoxSplitFrame.this.listTable.setDataSet(AssortedBoxSplitFrame.this.listData);

            AssortedBoxSplitFrame.this.splitted1Table.setDataSet(null);
            AssortedBoxSplitFrame.this.splitted1Table.setDataSet(AssortedBoxSplitFrame.this.splitted1Data);

            AssortedBoxSplitFrame.this.splitted2Table.setDataSet(null);
            AssortedBoxSplitFrame.this.splitted2Table.setDataSet(AssortedBoxSplitFrame.this.splitted2Data);

            // The clear action is called directly with an event built from its own action command.
            AssortedBoxSplitFrame.this.clearAction.actionPerformed(new ActionEvent(
                AssortedBoxSplitFrame.this.clearAction, 0,
                (String) AssortedBoxSplitFrame.this.clearAction.getValue(
                    AbstractAction.ACTION_COMMAND_KEY)));
          }
        } finally {
          // The picked record is always discarded, so the next typed number is looked up again.
          AssortedBoxSplitFrame.this.currentWarehRecord = null;
        }
      }
    }
  }

  private class ListDataSetWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    /**
     * Keeps the picked warehouse record so that validate can skip the remote lookup. Returns null
     * when the dialog is cancelled.
     */
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      // Opens the warehouse picker with this frame as parent. A null result means the dialog was
      // cancelled.
      RecordSet warehSet = new WarehouseFrame()
          .select(AssortedBoxSplitFrame.this, null, false, true);

      if (warehSet != null) {
        // Only the first selected warehouse is kept, and its number is returned as the new value,
        // which then passes through the validate listener.
        AssortedBoxSplitFrame.this.currentWarehRecord = warehSet.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(AssortedBoxSplitFrame.this.currentWarehRecord.getField(
            "WAREH_NUM").getString());

        return variant;
      } else {
        return null;
      }
    }
  }

  /**
   * Deletes the selected list boxes. The list's edit listener removes each box's split rows as
   * well.
   */
  private class ListDeleteAction extends AbstractAction {

    ListDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this
            .getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/delete.png")));
      }

      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE"));
    }

    /**
     * With several rows selected, internal row IDs are collected first. View indexes shift as rows
     * are deleted, but internal rows do not.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
      AssortedBoxSplitFrame.this.showAll = true;
      try {
        AssortedBoxSplitFrame.this.refilterSplits();
        // With one row or none selected, only the list's current row is deleted.
        if (AssortedBoxSplitFrame.this.listTable.getSelectedRowCount() > 1) {
          int[] rows = AssortedBoxSplitFrame.this.listTable.getSelectedRows();
          long[] internalRows = new long[rows.length];

          // Each selected view row is visited once to read its internal row ID before anything is
          // deleted.
          for (int i = 0; i < rows.length; i++) {
            AssortedBoxSplitFrame.this.listData.goToRow(rows[i]);
            internalRows[i] = AssortedBoxSplitFrame.this.listData.getInternalRow();
          }

          long[] rowsToDelete = internalRows;
          int count = internalRows.length;

          // Each deleteRow fires the list's edit listener, which removes that box's rows from both
          // split views and sources.
          for (int i = 0; i < count; ++i) {
            long internalRow = rowsToDelete[i];

            AssortedBoxSplitFrame.this.listData.goToInternalRow(internalRow);
            AssortedBoxSplitFrame.this.listData.deleteRow();
          }
        } else {
          AssortedBoxSplitFrame.this.listData.deleteRow();
        }
      } finally {
        AssortedBoxSplitFrame.this.showAll = false;
      }
    }
  }

  /**
   * Deleting a list box also deletes its rows from both split views and from their sources.
   * showAll is set first so the filter does not hide those rows from locate.
   */
  private class ListTdDataSetEditListener extends EditAdapter {

    @Override
    public void deleted(DataSet dataSet) {
      // After a list row is gone, the current list row may be another box, so the split filters
      // are reapplied for it.
      AssortedBoxSplitFrame.this.refilterSplits();
    }

    @Override
    public void deleting(DataSet dataSet) throws Exception {
      AssortedBoxSplitFrame.this.showAll = true;
      try {
        AssortedBoxSplitFrame.this.refilterSplits();

        // BOX_CODE is read from the list row about to be deleted. It is the only key used to find
        // the matching split rows.
        String boxCode = dataSet.getString("BOX_CODE");
        DataRow row1 = new DataRow(AssortedBoxSplitFrame.this.splitted1Data, "BOX_CODE");

        row1.setString("BOX_CODE", boxCode);
        if (AssortedBoxSplitFrame.this.splitted1Data.locate(row1, Locate.FIRST)) {
          AssortedBoxSplitFrame.this.splitted1Data.deleteRow();
        }

        DataRow row2 = new DataRow(AssortedBoxSplitFrame.this.splitted1Source, "BOX_CODE");

        row2.setString("BOX_CODE", boxCode);
        if (AssortedBoxSplitFrame.this.splitted1Source.locate(row2, Locate.FIRST)) {
          AssortedBoxSplitFrame.this.splitted1Source.deleteRow();
        }

        DataRow row3 = new DataRow(AssortedBoxSplitFrame.this.splitted2Data, "BOX_CODE");

        row3.setString("BOX_CODE", boxCode);
        if (AssortedBoxSplitFrame.this.splitted2Data.locate(row3, Locate.FIRST)) {
          AssortedBoxSplitFrame.this.splitted2Data.deleteRow();
        }

        DataRow row4 = new DataRow(AssortedBoxSplitFrame.this.splitted2Source, "BOX_CODE");

        row4.setString("BOX_CODE", boxCode);
        if (AssortedBoxSplitFrame.this.splitted2Source.locate(row4, Locate.FIRST)) {
          AssortedBoxSplitFrame.this.splitted2Source.deleteRow();
        }
      } finally {
        AssortedBoxSplitFrame.this.showAll = false;
      }
    }
  }

  /**
   * Whenever a row is loaded into the list view, its QTY$n columns are refilled from that row's
   * own EGN_STR, with missing specs cleared.
   */
  private class ListTdDataSetLoadRowListener implements LoadRowListener {

    @Override
    public void loadRow(int row, ReadWriteRow newRow) {
      SpecHelper.fillInEigenString(newRow.getString("EGN_STR"), newRow, "QTY", true);
    }
  }

  /**
   * Each list move relays out the split grids for the new box's specs and refilters them to that
   * box.
   */
  private class ListTdDataSetNavigationListener implements NavigationListener {

    @Override
    public void navigated(NavigationEvent event) {
      if (AssortedBoxSplitFrame.this.loading) {
        return;
      }

      // Uses the current list row's EGN_STR, so the split columns match the box now selected in
      // the list.
      AssortedBoxSplitFrame.this.loadEigenString(AssortedBoxSplitFrame.this.listData
          .getString("EGN_STR"));
      AssortedBoxSplitFrame.this.refilterSplits();
    }
  }

  /**
   * Returns the frame to outside mode.
   */
  private class OutsideRadioItemAction implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent event) {
      // Leaving inside mode clears the warehouse and locks its fields.
      if (AssortedBoxSplitFrame.this.outsideRadio.isSelected()) {
        // The warehouse number is cleared. locAdopted and bstAdopted keep their values, but the
        // box input reads them only when the inside radio is selected.
        AssortedBoxSplitFrame.this.warehSet.setAssignedNull("WAREH_NUM");
        AssortedBoxSplitFrame.this.warehNumField.setEditable(false);
        AssortedBoxSplitFrame.this.findWarehButton.setEnabled(false);
        AssortedBoxSplitFrame.this.warehNumLabel.setForeground(null);
      }
    }
  }

  /**
   * Keeps split 1's EGN_STR in line with its quantities and passes each quantity change on to
   * split 2.
   */
  private class Splitted1TdDataSetColumnChangeListener extends
      ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (AssortedBoxSplitFrame.this.loading) {
        return;
      }

      // Only columns whose names start with QTY$ are handled. Writing EGN_STR below fires this
      // listener again for EGN_STR, which the prefix test ignores.
      String columnName = column.getColumnName();

      // After any quantity edit, split 1's eigen string is rebuilt from its columns. The split
      // uses this string to tell changed boxes from unchanged ones.
      if (columnName.startsWith("QTY$")) {
        // The eigen string is written into split 1's current row, which is the edited row.
        AssortedBoxSplitFrame.this.splitted1Data.setString("EGN_STR", AssortedBoxSplitFrame.this.calculateEigenString(
            AssortedBoxSplitFrame.this.splitted1Data, "QTY"));
      }
    }

    /**
     * Split 1 quantities may not exceed the list quantity for the same spec. Any decrease or
     * increase is mirrored into split 2, so the two splits always add up to the box. Example: list
     * 10, split 1 goes from 10 to 6, delta is -4, and split 2 goes from 0 to 4.
     */
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (AssortedBoxSplitFrame.this.loading) {
        return;
      }

      String columnName = column.getColumnName();

      if (columnName.startsWith("QTY$")) {
        BigDecimal maxQty = BigDecimal.ZERO;
        // The column suffix after "QTY$" indexes expandedKeyValues and gives the spec ID. The ID's
        // SPEC_NUM is then found in specValues, which gives the list's column index.
        Variant specValue = AssortedBoxSplitFrame.this.expandedKeyValues.get(new Integer(
            columnName.substring(4)));
        // The spec ID for this column was kept by loadEigenString only because it was found in
        // specRecords, so this lookup finds a record.
        int locate = AssortedBoxSplitFrame.this.specRecords.locate(0, "SPEC_ID",
            specValue.getBigDecimal(),
            32);
        Variant specNumValue = new Variant();

        specNumValue.setString(AssortedBoxSplitFrame.this.specRecords.getRecord(locate)
            .getField("SPEC_NUM")
            .getString());

        // Example: QTY$2 in split 1 maps to expandedKeyValues[2], say spec ID 7, whose SPEC_NUM is
        // found at position 4 in specValues, so the cap comes from list column QTY$4.
        int i = AssortedBoxSplitFrame.this.specValues.indexOf(specNumValue);

        // If the spec has no list column, there is no cap and split 2 is not touched.
        if (i < 0) {
          return;
        }

        // The list's current row is the box whose split rows are shown, because both split filters
        // show only that box.
        BigDecimal currentQty = AssortedBoxSplitFrame.this.listData
            .getBigDecimal("QTY$" + i);

        // A value above the list quantity is reduced to that quantity. The reduced value is then
        // mirrored into split 2 like any other change.
        if (newValue.getBigDecimal().compareTo(currentQty) > 0) {
          // Example: list quantity 10 and a typed 12 store 10 in split 1.
          newValue.setBigDecimal(currentQty);
        }

        // delta is the new value minus the value split 1 holds now. A positive delta takes from
        // split 2 and a negative one adds to it.
        BigDecimal delta = newValue.getBigDecimal().subtract(
            dataSet.getBigDecimal(columnName));

        // An unchanged value moves nothing.
        if (delta.compareTo(BigDecimal.ZERO) == 0) {
          return;
        } else {
          // Split 2 moves opposite to split 1. Example: split 1 from 6 to 9 is delta 3, so split 2
          // goes from 4 to 1, and the two still add up to the list's 10.
          AssortedBoxSplitFrame.this.splitted2Data.setBigDecimal(
              columnName,
              AssortedBoxSplitFrame.this.splitted2Data.getBigDecimal(
                  columnName).subtract(delta));
          AssortedBoxSplitFrame.this.splitted2Data.setString("EGN_STR",

          AssortedBoxSplitFrame.this.calculateEigenString(AssortedBoxSplitFrame.this.splitted2Data, "QTY"));
        }
      }
    }
  }

  /**
   * Shows only the split rows of the box at the current list row, unless showAll is set.
   */
  private class Splitted1TdDataSetRowFilterListener implements RowFilterListener {

    @Override
    public void filterRow(ReadRow row, RowFilterResponse response) {
      // A row passes when showAll is set or when its BOX_CODE equals the list's current BOX_CODE.
      boolean match = false;

      if (AssortedBoxSplitFrame.this.showAll) {
        match = true;
      } else if (row.getString("BOX_CODE").equals(
          AssortedBoxSplitFrame.this.listData.getString("BOX_CODE"))) {
        match = true;
      }

      // add keeps the row in the view and ignore hides it. A hidden row stays in the view's
      // source.
      if (match) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  /**
   * Same filter as for split 1, applied to split 2.
   */
  private class Splitted2TdDataSetRowFilterListener implements RowFilterListener {

    @Override
    public void filterRow(ReadRow row, RowFilterResponse response) {
      boolean match = false;

      if (AssortedBoxSplitFrame.this.showAll) {
        match = true;
      } else if (row.getString("BOX_CODE").equals(
          AssortedBoxSplitFrame.this.listData.getString("BOX_CODE"))) {
        match = true;
      }

      if (match) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  /**
   * Handles the frame's lifecycle. Opening starts the reference data job, closing asks about
   * pending boxes, and closed disposes floating toolbar windows.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {

    @Override
    public void internalFrameClosed(InternalFrameEvent event) {
      // Closes any toolbar that has been dragged into its own floating window.
      JToolBar[] toolBars = new JToolBar[] { AssortedBoxSplitFrame.this.toolBar, AssortedBoxSplitFrame.this.listToolBar };

      for (int i = 0; i < toolBars.length; i++) {
        JToolBar toolBar = toolBars[i];
        Container topLevelAncestor = toolBar.getTopLevelAncestor();

        if (topLevelAncestor instanceof Window) {
          ((Window) topLevelAncestor).dispose();
        }
      }
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent event) {
      // A closing event with no source is ignored.
      if (event.getSource() == null) {
        return;
      }

      // Unsplit boxes exist, so the user is asked first. Yes runs the split and leaves the frame
      // open. No falls through to the cancel break after disposing. Cancel keeps the frame.
      if (AssortedBoxSplitFrame.this.splitted1Source.rowCount() > 0) {
        // Pending boxes are counted in split 1's source, not its view, so boxes hidden by the
        // filter count as well.
        switch (JOptionPane
            .showConfirmDialog(
                AssortedBoxSplitFrame.this,
                DataModel.getDefault()
                    .getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                AssortedBoxSplitFrame.this.getTitle(),
                javax.swing.JOptionPane.YES_NO_CANCEL_OPTION,
                javax.swing.JOptionPane.QUESTION_MESSAGE)) {
        case javax.swing.JOptionPane.YES_OPTION:
          AssortedBoxSplitFrame.this.executeAction.actionPerformed(new ActionEvent(
              AssortedBoxSplitFrame.this.executeAction, 0,
              (String) AssortedBoxSplitFrame.this.executeAction

              .getValue(AbstractAction.ACTION_COMMAND_KEY)));
          break;
        case javax.swing.JOptionPane.NO_OPTION:
          // The worker is interrupted before the frame is disposed.
          AssortedBoxSplitFrame.this.wireWorker.interrupt();
          AssortedBoxSplitFrame.this.dispose();
        case javax.swing.JOptionPane.CANCEL_OPTION:
          break;
        default:
          break;
        }
      } else {
        // With no rows in split 1's source, the frame closes without asking.
        AssortedBoxSplitFrame.this.wireWorker.interrupt();
        AssortedBoxSplitFrame.this.dispose();
      }
    }

    @Override
    public void internalFrameOpened(InternalFrameEvent event) {
      // Binds the worker to this frame's title, southTopPanel and centerPanel before the first job
      // starts.
      AssortedBoxSplitFrame.this.wireWorker.attachDesktop(AssortedBoxSplitFrame.this.getTitle(),
          3, AssortedBoxSplitFrame.this.southTopPanel,
          new Component[] { AssortedBoxSplitFrame.this.centerPanel });
      // Reference data and the permission check run off the event dispatch thread.
      AssortedBoxSplitFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          // A fetch exception ends the job here, before the permission check runs.
          Object referenceData = AssortedBoxSplitFrame.this.fetchReferenceData();

          AssortedBoxSplitFrame.this.checkPermission();

          return referenceData;
        }
      });
      AssortedBoxSplitFrame.this.wireWorker.setHook(new WireWorker.Hook() {
        @Override
        public void hook(Object data) {
          // Callbacks are cleared so that the run action can install its own.
          AssortedBoxSplitFrame.this.wireWorker.setHook(null);
          AssortedBoxSplitFrame.this.wireWorker.setCorrector(null);
          AssortedBoxSplitFrame.this.wireWorker.setResumer(null);

          // The permission answer is read before the reference data is loaded, so a denied
          // permission fires the close event even when loading succeeds. updateListState runs only
          // when both succeed.
          boolean permitted = AssortedBoxSplitFrame.this.hasPermission;

          try {
            AssortedBoxSplitFrame.this.loadReferenceData(data);
          } catch (Exception e) {
            // If reference data fails to load, the frame is treated as not permitted and closes.
            permitted = false;
            JOptionPane.showMessageDialog(AssortedBoxSplitFrame.this,
                ExceptionFormat.format(e), AssortedBoxSplitFrame.this
                    .getTitle(),
                javax.swing.JOptionPane.ERROR_MESSAGE);
          }

          if (!permitted) {
            // Fires the same internal frame event as the close button.
            AssortedBoxSplitFrame.this.fireInternalFrameEvent(25550);

            return;
          }

          // The list has no rows yet, so this disables delete, clear and run and shows a count of
          // 0.
          AssortedBoxSplitFrame.this.updateListState();
        }
      });
      // A failed or interrupted load closes the frame.
      AssortedBoxSplitFrame.this.wireWorker.setCorrector(new WireWorker.Corrector() {
        @Override
        public void correct(Throwable data) {
          // Clears all three callbacks, as the hook does, before firing the close event.
          AssortedBoxSplitFrame.this.wireWorker.setHook(null);
          AssortedBoxSplitFrame.this.wireWorker.setCorrector(null);
          AssortedBoxSplitFrame.this.wireWorker.setResumer(null);
          AssortedBoxSplitFrame.this.fireInternalFrameEvent(25550);
        }
      });
      // The resumer does the same as the corrector: it clears the callbacks and fires the close
      // event.
      AssortedBoxSplitFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {
        @Override
        public void resume() {
          AssortedBoxSplitFrame.this.wireWorker.setHook(null);
          AssortedBoxSplitFrame.this.wireWorker.setCorrector(null);
          AssortedBoxSplitFrame.this.wireWorker.setResumer(null);
          AssortedBoxSplitFrame.this.fireInternalFrameEvent(25550);
        }
      });
      AssortedBoxSplitFrame.this.wireWorker.start();
    }
  }
}
