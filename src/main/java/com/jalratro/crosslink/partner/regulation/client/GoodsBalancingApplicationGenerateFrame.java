/*
 * Lists open regulation outgo notes (the supply) and income notes (the demand) through a remote
 * generator interface, pairs them by item across different units, lets the operator lower each
 * matched amount and sends the kept pairs back to be turned into applications. Loading waits for
 * the first open of the frame, when open() fetches the usable types and the privilege check on the
 * shared worker. refresh() then builds the list criteria and fills pairs, and generate() checks
 * the options, sends the chosen pairs and refreshes again. The pairs record set and the boxed flag
 * are always replaced together, and the table model reads both to choose its rows and columns.
 */
package com.jalratro.crosslink.partner.regulation.client;

import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.types.DocType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.ConditionTreeDialog;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Generic generator of goods balancing applications (RIA, ROA, RGA ...). A subclass names the type
 * entity of its application in bizType (e.g. "RIA_TYPE": the document type is the part before
 * "_TYPE") and the privilege that allows generating in privilegeId. The frame lists the open
 * regulation outgo notes (ROQ, the supply) and income notes (RIQ, the demand) through the
 * document's generator interface (DocType.map: module.intf.&lt;Document&gt;Generate), pairs them
 * per product (or per product class, color, edition and eigen string when the type works in
 * boxes), lets the operator lower the matched amounts and hands the pairs to generate(...), which
 * writes, confirms (and, when asked, checks) the applications and allocates them to the notes.
 */
public abstract class GoodsBalancingApplicationGenerateFrame extends FunctionFrame {
  /** The type entity of the generated application, e.g. "RIA_TYPE". */
  protected String bizType;
  /** The privilege needed to generate. */
  protected String privilegeId;

  /**
   * Fields compared by sameItem to decide whether an outgo line and an income line hold the same
   * item; boxed types match on all four BOX_KEY fields instead of the product id.
   */
  private static final String[] PRODUCT_KEY = {"PROD_ID"};
  private static final String[] BOX_KEY = {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"};
  /** The fields of a pair: {name, N(umber)/S(tring)}. */
  private static final String[][] PAIR_FIELDS = {{"SRC_UNIT_ID", "N"}, {"SRC_UNIT_NUM", "S"},
      {"SRC_UNIT_NAME", "S"}, {"ROQ_NUM", "S"}, {"DELIV_WAREH_ID", "N"}, {"DEST_UNIT_ID", "N"},
      {"DEST_UNIT_NUM", "S"}, {"DEST_UNIT_NAME", "S"}, {"RIQ_NUM", "S"}, {"RCV_WAREH_ID", "N"},
      {"PROD_ID", "N"}, {"PROD_CODE", "S"}, {"PROD_CLS_ID", "N"}, {"PROD_CLS_CODE", "S"},
      {"PROD_NAME", "S"}, {"COLOR_ID", "N"}, {"EDITION", "S"}, {"EGN_STR", "S"}, {"SAT_ID", "N"},
      {"UNIT_QTY", "N"}, {"QTY_MATCH", "N"}, {"BOX_MATCH", "N"}, {"MAX_MATCH", "N"}};

  /**
   * Shows each type's DESCRIPTION and carries its bizType code, which selectedType looks up again
   * in types.
   */
  private JComboBox<CodeValue> typeCombo = new JComboBox<CodeValue>();
  /**
   * Selects the PROGRESS option sent to generate: "CK" when ticked, otherwise "CN".
   */
  private JCheckBox checkBox = new JCheckBox(DataModel.getDefault().getCaption("CHECK"));
  /**
   * Holds a unit code; it is resolved without an owner and used both as a list filter and as the
   * owner for looking up the transit warehouse.
   */
  private JTextField tranUnitField = new JTextField(10);
  private JTextField tranWarehField = new JTextField(10);
  private JTextField delivWarehField = new JTextField(10);
  private JTextField rcvWarehField = new JTextField(10);
  private JPanel optionPanel = new JPanel(new GridBagLayout());
  private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
  private JPanel statusPanel = new JPanel(new BorderLayout());
  private PairTableModel pairModel = new PairTableModel();
  private JTable pairTable = new JTable(pairModel);
  /**
   * One worker runs every background task, and refresh and generate return early while it is busy,
   * so two tasks never overlap.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  /**
   * Empty until the open hook runs, so selectedType throws until the types have loaded.
   */
  private RecordSet types = new RecordSet();
  /**
   * Edited in place by the filter dialog; refresh wraps it under a new AND root on each run, so
   * the stored tree never gains the transit unit leaf.
   */
  private ConditionTree filter = new ConditionTree(new ConditionJointNode("AND"));
  private ArrayList<ConditionItem> filterItems = new ArrayList<ConditionItem>();
  /** The pairs shown, and whether they are counted in boxes. */
  private RecordSet pairs = new RecordSet();
  /**
   * Records whether the current pairs were listed in boxes; generate compares it with the selected
   * type, and the table model picks its column set from it.
   */
  private boolean boxed;
  /**
   * Makes the frame load its types only on the first open event.
   */
  private boolean firstOpen = true;

  /**
   * Only edits the filter tree; the new conditions take effect at the next refresh.
   */
  private Action filterAction = new AbstractAction(DataModel.getDefault().getCaption("FILTER")) {
    public void actionPerformed(ActionEvent e) {
      ConditionTreeDialog.show(GoodsBalancingApplicationGenerateFrame.this, getTitle(), filterItems,
          filter, true, null);
    }
  };
  private Action refreshAction = new AbstractAction(DataModel.getDefault().getCaption("REFRESH")) {
    public void actionPerformed(ActionEvent e) {
      refresh();
    }
  };
  /**
   * Disabled by the open hook when the privilege check fails.
   */
  private Action generateAction = new AbstractAction(DataModel.getDefault().getCaption("GENERATE")) {
    public void actionPerformed(ActionEvent e) {
      generate();
    }
  };
  private Action closeAction = new AbstractAction(DataModel.getDefault().getCaption("CLOSE")) {
    public void actionPerformed(ActionEvent e) {
      doDefaultCloseAction();
    }
  };

  /**
   * Row 0 holds the type combo in columns 0 and 1 and the check box in columns 2 and 3, and rows 1
   * to 4 hold the unit and warehouse fields. Filter items are built from six model fields, each
   * shown 15 wide.
   */
  public GoodsBalancingApplicationGenerateFrame() {
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("GENERATOR_OF"),
        DataModel.getDefault().getCaption("GBA")));
    JPanel north = new JPanel(new BorderLayout());
    north.add(buttonPanel, BorderLayout.NORTH);
    north.add(optionPanel, BorderLayout.CENTER);
    for (Action action : new Action[] {filterAction, refreshAction, generateAction, closeAction}) {
      buttonPanel.add(new JButton(action));
    }
    addOption(0, "GBA.GBA_TYPE", typeCombo);
    optionPanel.add(checkBox, new GridBagConstraints(2, 0, 2, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(2, 10, 2, 5), 0, 0));
    addOption(1, "GBA.TRAN_UNIT_ID", tranUnitField);
    addOption(2, "GBA.TRAN_WAREH_ID", tranWarehField);
    addOption(3, "GBA.DELIV_WAREH_ID", delivWarehField);
    addOption(4, "GBA.RCV_WAREH_ID", rcvWarehField);
    getContentPane().add(north, BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(pairTable), BorderLayout.CENTER);
    getContentPane().add(statusPanel, BorderLayout.SOUTH);
    for (String model : new String[] {"PROD_CLS.PROD_CAT_ID", "PRODUCT.PROD_CODE",
        "PROD_CLS.PROD_CLS_CODE", "PROD_CLS.SEASON", "PROD_CLS.YEAR_VAL", "PROD_CLS.BRAND_ID"}) {
      RecordFieldFormat f = new RecordFieldFormat(model);
      filterItems.add(new ConditionItem(f.getName(), f.getLabel(), f.getType(), f.getLength(),
          f.getDecimal(), 15, f.getCharacterCase()));
    }
    setSize(900, 560);
    // Loading is deferred to the first open because bizType and privilegeId are set by the
    // subclass constructor, which runs after this one, so they are still null at this point.
    addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameOpened(InternalFrameEvent e) {
        if (firstOpen) {
          firstOpen = false;
          open();
        }
      }
    });
  }

  /**
   * Puts the caption of model in column 0 and the field in column 1 of the given row; the field
   * stretches horizontally.
   */
  private void addOption(int row, String model, Component field) {
    optionPanel.add(new JLabel(DataModel.getDefault().getCaption(model)), new GridBagConstraints(0,
        row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(2, 5, 2, 5), 0, 0));
    optionPanel.add(field, new GridBagConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));
  }

  /** The document type of bizType, e.g. "RIA". */
  private String docType() {
    // Cuts "_TYPE" from the end, e.g. "RIA_TYPE" has 8 characters, 8 - 5 = 3 gives "RIA"; bizType
    // must end with "_TYPE".
    return bizType.substring(0, bizType.length() - "_TYPE".length());
  }

  /** Loads the types the user may use and whether generating is allowed. */
  private void open() {
    worker.attachDesktop(getTitle(), 3, statusPanel, new Component[] {optionPanel, buttonPanel,
        pairTable});
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        VariantHolder<String> message = new VariantHolder<String>();
        // Returns a two-element array: the types of this document type the user may use, and
        // whether generating is allowed. A null privilegeId counts as allowed without a check, and
        // the validation message is not shown.
        return new Object[] {BusinessTypeHelper.getByUserDocType(null, docType()),
            privilegeId == null || SysUserPaHelper.validate(null, privilegeId, Global.UNKNOWN_ID,
                message)};
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // Runs after work() and unpacks its array in the same order: slot 0 fills the combo, slot
        // 1 enables the generate action.
        types = (RecordSet) ((Object[]) result)[0];
        Vector<CodeValue> items = new Vector<CodeValue>();
        for (int i = 0; i < types.recordCount(); i++) {
          items.add(new CodeValue(types.getRecord(i).getField(bizType).getString(),
              types.getRecord(i).getField("DESCRIPTION").getString()));
        }
        typeCombo.setModel(new DefaultComboBoxModel<CodeValue>(items));
        generateAction.setEnabled((Boolean) ((Object[]) result)[1]);
      }
    });
    worker.start();
  }

  /**
   * Throws IllegalStateException with the field-required message when nothing is selected or its
   * code is not in types; refresh and generate catch it and show it in a dialog.
   */
  private Record selectedType() {
    CodeValue value = (CodeValue) typeCombo.getSelectedItem();
    // A negative index from locate means no record with that bizType code was found.
    int i = value == null ? -1 : types.locate(0, bizType, value.code, 0);
    if (i < 0) {
      throw new IllegalStateException(MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("GBA.GBA_TYPE")));
    }
    return types.getRecord(i);
  }

  /**
   * The unit whose code (transit unit) or number among the owner's warehouses is in the field, or
   * null when the field is empty.
   */
  private BigDecimal unit(JTextField field, BigDecimal ownerId, String kinds) {
    // An empty field gives null, which leaves the choice of whether the unit is required to the
    // caller.
    String text = field.getText().trim();
    if (text.length() == 0) {
      return null;
    }
    // The holder starts with an empty record set that the lookup fills. The first record is taken
    // as the unit, and its code, or its number when an owner is given, is written back into the
    // field.
    VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
    VariantHolder<String> message = new VariantHolder<String>();
    if (!SysUnitHelper.get(ownerId, text, kinds, true, this, result, message)) {
      // Prefers the lookup's own message and falls back to the unknown-object message naming the
      // typed text.
      throw new IllegalStateException(message.value != null ? message.value : MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
          DataModel.getDefault().getCaption("SYS_UNIT"), text));
    }
    Record unit = ((RecordSet) result.value).getRecord(0);
    field.setText(unit.getField(ownerId == null ? "UNIT_CODE" : "UNIT_NUM").getString());
    return unit.getField("UNIT_ID").getNumber();
  }

  /** Calls method(option, holder, message) of the document's generator interface. */
  private Object call(String method, Object option, Object data) throws Exception {
    // Keeps the last DocType.map entry whose first element is the document type; its second and
    // third elements name the package and the interface prefix.
    String[] row = null;
    for (String[] entry : DocType.map) {
      if (entry != null && entry[0].equals(docType())) {
        row = entry;
      }
    }
    Class<?> intf = Class.forName("com.jalratro.crosslink." + row[1] + ".intf." + row[2]
        + "Generate");
    // The stub forwards calls over the current consumer session.
    Object stub = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(intf);
    VariantHolder<String> message = new VariantHolder<String>();
    // The list methods take a VariantHolder as data and give their result back through it, while
    // generate takes a plain object; the second parameter type is chosen to match.
    Method m = intf.getMethod(method, Object.class, data instanceof VariantHolder
        ? VariantHolder.class : Object.class, VariantHolder.class);
    try {
      // A false result becomes an Exception carrying the server's message.
      if (!(Boolean) m.invoke(stub, option, data, message)) {
        throw new Exception(message.value);
      }
    } catch (InvocationTargetException e) {
      // Unwraps the reflective wrapper so the worker sees the cause thrown by the interface
      // method.
      throw (Exception) e.getCause();
    }
    // For the list calls this is the two-slot array placed in the holder; for generate it is null.
    return data instanceof VariantHolder ? ((VariantHolder<?>) data).value : null;
  }

  /** Lists the open outgo and income notes and pairs them. */
  private void refresh() {
    // A request made while another task runs is ignored, not queued.
    if (!worker.isIdle()) {
      return;
    }
    final boolean inBoxes;
    final HashMap<String, Object> criteria = new HashMap<String, Object>();
    try {
      // The box mode is read from the type selected when listing starts; generate later requires
      // the same mode.
      inBoxes = BoolStr.getBoolean(selectedType().getField("BXI_ENABLED").getString());
      ConditionTree tree = new ConditionTree(new ConditionJointNode("AND"));
      // The user's filter becomes one child of a fresh AND root, so adding the transit unit
      // condition leaves filter itself unchanged.
      tree.addChildLast(tree.getRoot(), filter, filter.getRoot());
      BigDecimal tranUnitId = unit(tranUnitField, null, null);
      if (tranUnitId != null) {
        ConditionLeafNode leaf = new ConditionLeafNode("TRAN_UNIT_ID", 1, "=");
        leaf.setNumber(tranUnitId);
        tree.addChildLast(tree.getRoot(), leaf);
      }
      // The same criteria map is sent to both list calls, so outgo and income notes are filtered
      // alike.
      criteria.put("filter", tree);
    } catch (IllegalStateException e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      return;
    }
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // Each list call gets a two-slot array; the second slot is present only in box mode, and
        // pair reads slot 1 in box mode and slot 0 otherwise.
        RecordSet[] roq = (RecordSet[]) call("listRoq", criteria, new VariantHolder<Object>(
            new RecordSet[] {new TransientRecordSet(), inBoxes ? new TransientRecordSet() : null}));
        RecordSet[] riq = (RecordSet[]) call("listRiq", criteria, new VariantHolder<Object>(
            new RecordSet[] {new TransientRecordSet(), inBoxes ? new TransientRecordSet() : null}));
        return pair(roq[inBoxes ? 1 : 0], riq[inBoxes ? 1 : 0], inBoxes);
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // Pairs and boxed change together, and the structure event makes the table reread its
        // columns, which differ between the two modes.
        pairs = (RecordSet) result;
        boxed = inBoxes;
        pairModel.fireTableStructureChanged();
      }
    });
    worker.start();
  }

  /**
   * Pairs each income line with the outgo lines of the same item from other units, in the order
   * listed, each pair taking the most both sides still have.
   */
  private static RecordSet pair(RecordSet roq, RecordSet riq, boolean inBoxes) {
    // Builds the pair format from PAIR_FIELDS; "N" entries and "S" entries get different
    // constructor arguments.
    RecordFormat format = new RecordFormat("@");
    for (String[] field : PAIR_FIELDS) {
      format.appendField(new RecordFieldFormat(field[0], field[0], field[1].equals("N") ? 1 : 22,
          field[1].equals("N") ? 20 : 200, field[1].equals("N") ? 4 : 0));
    }
    RecordSet result = new RecordSet(format);
    String[] key = inBoxes ? BOX_KEY : PRODUCT_KEY;
    String amount = inBoxes ? "BOX_ACBL" : "QTY_ACBL";
    // Remaining amount of each outgo line, used up across all income lines. Example: outgo lines
    // of 5 in unit A and 3 in unit B for one product, and a demand of 6 in unit C, give pairs of 5
    // and 1, and B keeps 2 for the next demand.
    BigDecimal[] left = new BigDecimal[roq.recordCount()];
    for (int i = 0; i < left.length; i++) {
      left[i] = roq.getRecord(i).getField(amount).getNumber();
    }
    for (int j = 0; j < riq.recordCount(); j++) {
      Record demand = riq.getRecord(j);
      BigDecimal wanted = demand.getField(amount).getNumber();
      // Stops scanning supply as soon as the income line is fully served.
      for (int i = 0; i < left.length && wanted.signum() > 0; i++) {
        Record supply = roq.getRecord(i);
        // Skips used-up supply, a different item, and supply from the income line's own unit, so a
        // unit is never paired with itself.
        if (left[i].signum() <= 0 || !sameItem(supply, demand, key) || supply.getField("UNIT_ID")
            .getNumber().compareTo(demand.getField("UNIT_ID").getNumber()) == 0) {
          continue;
        }
        // Takes the smaller of what the outgo line has left and what the income line still wants.
        BigDecimal match = left[i].min(wanted);
        left[i] = left[i].subtract(match);
        wanted = wanted.subtract(match);
        Record p = result.append();
        // Starts the pair from the outgo line's fields, which gives it the item fields; the loop
        // below then sets both units and note numbers.
        p.copyFrom(supply, null);
        // SRC fields and ROQ_NUM come from the outgo line, DEST fields and RIQ_NUM from the income
        // line.
        for (String[] side : new String[][] {{"SRC", "ROQ"}, {"DEST", "RIQ"}}) {
          Record note = side[1].equals("ROQ") ? supply : demand;
          p.getField(side[0] + "_UNIT_ID").setNumber(note.getField("UNIT_ID").getNumber());
          p.getField(side[0] + "_UNIT_NUM").setString(note.getField("UNIT_NUM").getString());
          p.getField(side[0] + "_UNIT_NAME").setString(note.getField("UNIT_NAME").getString());
          p.getField(side[1] + "_NUM").setString(note.getField(side[1] + "_NUM").getString());
        }
        // The generators group by warehouse and take the global id for "none".
        p.getField("DELIV_WAREH_ID").setNumber(warehouse(supply, "DELIV_WAREH_ID"));
        p.getField("RCV_WAREH_ID").setNumber(warehouse(demand, "RCV_WAREH_ID"));
        p.getField(inBoxes ? "BOX_MATCH" : "QTY_MATCH").setNumber(match);
        // MAX_MATCH keeps the paired amount as the upper bound for later edits in the table.
        p.getField("MAX_MATCH").setNumber(match);
        p.post();
      }
    }
    return result;
  }

  /**
   * Two nulls count as equal and one null as different; numbers are compared with compareTo, so
   * 1.0 and 1.00 match, and other values with equals.
   */
  private static boolean sameItem(Record a, Record b, String[] key) {
    for (String name : key) {
      Object x = a.getField(name).getAsObject();
      Object y = b.getField(name).getAsObject();
      if (x == null ? y != null : y == null || (x instanceof BigDecimal
          ? ((BigDecimal) x).compareTo((BigDecimal) y) != 0 : !x.equals(y))) {
        return false;
      }
    }
    return true;
  }

  /**
   * A missing field is treated the same as a null value.
   */
  private static BigDecimal warehouse(Record note, String name) {
    return note.getField(name) == null || note.getField(name).isNull() ? Global.GLOBAL_ID
        : note.getField(name).getNumber();
  }

  /** Generates the applications of the pairs with a matched amount. */
  private void generate() {
    if (!worker.isIdle()) {
      return;
    }
    // Commits an amount still being typed through setValueAt, so it counts before the pairs are
    // read.
    if (pairTable.isEditing()) {
      pairTable.getCellEditor().stopCellEditing();
    }
    final HashMap<String, Object> option = new HashMap<String, Object>();
    final RecordSet chosen = new RecordSet(pairs.getFormat());
    try {
      Record type = selectedType();
      // Pairs carry only one of QTY_MATCH and BOX_MATCH, so a type whose box mode differs from
      // that of the listing is rejected.
      if (BoolStr.getBoolean(type.getField("BXI_ENABLED").getString()) != boxed) {
        throw new IllegalStateException(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_INVALID_OBJECT"), DataModel.getDefault().getCaption("GBA.GBA_TYPE"),
            type.getField("DESCRIPTION").getString()));
      }
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      BigDecimal tranUnitId = unit(tranUnitField, null, null);
      option.put("PROGRESS", checkBox.isSelected() ? "CK" : "CN");
      option.put(bizType, type.getField(bizType).getString());
      option.put("TRAN_UNIT_ID", tranUnitId);
      // Each row gives the option key, the field and the unit whose warehouses are searched: the
      // transit warehouse is looked up under the transit unit when one is given, otherwise under
      // the owner, and the other two always under the owner.
      Object[][] warehouses = {{"TRAN_WAREH_ID", tranWarehField, tranUnitId != null ? tranUnitId
          : ownerId}, {"DELIV_WAREH_ID", delivWarehField, ownerId}, {"RCV_WAREH_ID", rcvWarehField,
          ownerId}};
      for (Object[] w : warehouses) {
        BigDecimal id = unit((JTextField) w[1], (BigDecimal) w[2], "WH");
        // The type says which warehouses its applications need.
        String required = ((String) w[0]).replace("_ID", "_REQD");
        if (id == null && type.getField(required) != null
            && BoolStr.getBoolean(type.getField(required).getString())) {
          throw new IllegalStateException(MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("GBA." + w[0])));
        }
        // An empty field still puts its key, with a null id.
        option.put((String) w[0], id);
      }
      // Only pairs with a positive amount are sent, so setting an amount to 0 leaves that pair
      // out. The sent records are clones of the shown rows.
      for (int i = 0; i < pairs.recordCount(); i++) {
        if (pairs.getRecord(i).getField(boxed ? "BOX_MATCH" : "QTY_MATCH").getNumber()
            .signum() > 0) {
          chosen.append((Record) pairs.getRecord(i).clone());
        }
      }
    } catch (IllegalStateException e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Nothing to send ends the request without a message.
    if (chosen.recordCount() == 0) {
      return;
    }
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        return call("generate", option, chosen);
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object nothing) {
        JOptionPane.showMessageDialog(GoodsBalancingApplicationGenerateFrame.this, DataModel
            .getDefault().getSentence("MSG_DONE"), getTitle(), JOptionPane.INFORMATION_MESSAGE);
        // Lists again after success, using the current type, filter and transit unit.
        refresh();
      }
    });
    worker.start();
  }

  /** The pairs; only the matched amount can be changed, between 0 and what was paired. */
  private class PairTableModel extends AbstractTableModel {
    /**
     * Each entry is {pair field, caption key}; the last column is the editable amount.
     */
    private final String[][] productColumns = {{"SRC_UNIT_NUM", "GBA.SRC_UNIT_ID"},
        {"SRC_UNIT_NAME", "SYS_UNIT.UNIT_NAME"}, {"ROQ_NUM", "ROQ.ROQ_NUM"},
        {"DEST_UNIT_NUM", "GBA.DEST_UNIT_ID"}, {"DEST_UNIT_NAME", "SYS_UNIT.UNIT_NAME"},
        {"RIQ_NUM", "RIQ.RIQ_NUM"}, {"PROD_CODE", "PRODUCT.PROD_CODE"},
        {"PROD_NAME", "PROD_CLS.PROD_NAME"}, {"QTY_MATCH", "GBA_DTL.QTY"}};
    /**
     * Shares the six unit and note columns and swaps the item columns and the amount for their box
     * forms.
     */
    private final String[][] boxColumns = {productColumns[0], productColumns[1],
        productColumns[2], productColumns[3], productColumns[4], productColumns[5],
        {"PROD_CLS_CODE", "PROD_CLS.PROD_CLS_CODE"}, {"PROD_NAME", "PROD_CLS.PROD_NAME"},
        {"EDITION", "PRODUCT.EDITION"}, {"EGN_STR", "GBA_BXI.EGN_STR"},
        {"BOX_MATCH", "GBA_BXI.BOX"}};

    /**
     * Because the columns follow boxed, a change of boxed needs a structure event before the table
     * is painted.
     */
    private String[][] columns() {
      return boxed ? boxColumns : productColumns;
    }

    public int getRowCount() {
      return pairs.recordCount();
    }

    public int getColumnCount() {
      return columns().length;
    }

    public String getColumnName(int column) {
      return DataModel.getDefault().getCaption(columns()[column][1]);
    }

    public Object getValueAt(int row, int column) {
      return pairs.getRecord(row).getField(columns()[column][0]).getAsObject();
    }

    public boolean isCellEditable(int row, int column) {
      // Only the last column, the matched amount, can be edited.
      return column == columns().length - 1;
    }

    /**
     * Accepts a number from 0 up to MAX_MATCH inclusive. Example: with MAX_MATCH 5, "3" is stored,
     * while "6", "-1" and "abc" show an error and keep the old amount.
     */
    public void setValueAt(Object value, int row, int column) {
      Record p = pairs.getRecord(row);
      try {
        BigDecimal match = new BigDecimal(value.toString().trim());
        if (match.signum() >= 0 && match.compareTo(p.getField("MAX_MATCH").getNumber()) <= 0) {
          p.getField(columns()[column][0]).setNumber(match);
          return;
        }
      } catch (NumberFormatException e) {
      }
      JOptionPane.showMessageDialog(GoodsBalancingApplicationGenerateFrame.this, MessageFormat
          .format(DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"), getColumnName(column),
              value), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }
}
