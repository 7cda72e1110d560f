package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.application.intf.PurchaseApplication;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class PurchaseApplicationAllocatingFrame extends FunctionFrame {
  private JComboBox progressCombo;
  private JPanel topPanel;
  private JCheckBox autoCheckBox;
  private JdbTable destTable;
  private JComboBox destTypeCombo;
  private JPanel bottomPanel;
  private JCheckBox prodCheckBox;
  private JButton actionButton;
  private JdbTable detailTable;
  private JToolBar actionToolBar;
  private JCheckBox autoFillCheckBox;
  private TableScrollPane tableScrollPane;
  private JdbTable resultTable;
  private JLabel countLabel;
  private JCheckBox autoCloseCheckBox;
  private StorageDataSet allocDetailDataSet;
  private StorageDataSet allocDataSet;
  private TdDataSet allocDataSet3;
  private StorageDataSet allocBxiDataSet;
  private TdDataSet allocBoxDataSet;
  private StorageDataSet destDataSet;
  private RecordSet[] recordSets;
  private RecordSet[] recordSetTemplates;
  private RecordFormat[] recordFormats;
  private StorageDataSet allocDataSet2;
  private TdDataSet allocVendTdDataSet;
  private TdDataSet allocTdDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet lookupDataSet;
  private StorageDataSet pucTypeDataSet;
  private Record selectedRecord = null;
  private BigDecimal unitId;
  private boolean batchAllocating = false;
  private String[] docNumbers;
  private String autoCloseParam = null;
  private boolean initialized = false;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private GenerateAction generateAction = new GenerateAction();
  private AllocateAction allocateAction = new AllocateAction();
  private AllocateAllAction allocateAllAction = new AllocateAllAction();
  private DestinationNewAction destinationNewAction = new DestinationNewAction();
  private DestinationDeleteAction destinationDeleteAction = new DestinationDeleteAction();
  private DestinationClearAction destinationClearAction = new DestinationClearAction();
  private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
  private ResultClearAction resultClearAction = new ResultClearAction();
  private boolean busy = false;

  /**
   * Loads, in the background, the detail records of the selected documents
   * and the list of those documents, then fills the data sets with them.
   */
  private void loadData() {
    class RecordLoadWorker implements WireWorker.Worker {
      public Object work() throws Throwable {
        VariantHolder holder = new VariantHolder();
        VariantHolder holder2 = new VariantHolder();

        RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());

        PurchaseApplication purchaseApplication = (PurchaseApplication)proxy
            .newStub(PurchaseApplication.class);

        ConditionTree ct = new ConditionTree();
        ConditionJointNode root = new ConditionJointNode("OR");

        ct.setRoot(root);

        RecordFormat puaRf = new RecordFormat("@");
        RecordFormat puarRf = new RecordFormat("@");

        DataSetHelper.saveMetaToRecordFormat(allocDataSet, puaRf);
        DataSetHelper.saveMetaToRecordFormat(allocBxiDataSet, puarRf);

        RecordSet recordSet0 = new RecordSet(puaRf);
        RecordSet recordSet1 = new RecordSet(puarRf);

        recordFormats = new RecordFormat[] {(RecordFormat)puaRf.clone(),
            (RecordFormat)puarRf.clone()};
        // The clones and empty template sets are kept apart from recordSet0 and recordSet1, so
        // later use of the templates does not share formats with the loaded rows.
        recordSetTemplates = new RecordSet[] {new RecordSet(recordFormats[0]),
            new RecordSet(recordFormats[1])};

        // One request per document number; the loaded rows of all documents are appended into the
        // same two record sets, and each document also adds one AND branch to the OR filter used
        // for the list call below.
        for (int i = 0; i < docNumbers.length; i++) {
          ConditionJointNode node = new ConditionJointNode("AND");

          ct.addChildLast(ct.getRoot(), node);

          ConditionLeafNode label = new ConditionLeafNode("UNIT_ID", 1, "=");

          label.setNumber(unitId);
          ct.addChildLast(node, label);
          label = new ConditionLeafNode("PUA_NUM", 22, "=");
          label.setString(docNumbers[i]);
          ct.addChildLast(node, label);

          Object[] arg = new Object[] {unitId, docNumbers[i]};

          // Slot 0 stays null; only the detail sets at indexes 1 and 2 are read back after the
          // call.
          TransientRecordSet[] trs = new TransientRecordSet[3];

          trs[1] = new TransientRecordSet();
          trs[2] = new TransientRecordSet();
          holder2.value = trs;
          // A false return carries the message in holder, which is turned into a RemoteException
          // so the worker fails instead of returning partial data.
          if (!purchaseApplication.get(arg, holder2, holder))
            throw new RemoteException((String)holder.value);

          for (int j = 0; j < ((RecordSet[])holder2.value)[1].recordCount(); j++) {
            Record record = recordSet0.append();

            record.copyFrom(
                ((RecordSet[])holder2.value)[1].getRecord(j),
                null);
            record.post();
            // UNIT_ID and PUA_NUM are set after copyFrom so every row names its own document even
            // when the returned rows do not carry those fields.
            recordSet0.getCurrentRecord().getField("UNIT_ID").setNumber(unitId);
            recordSet0.getCurrentRecord().getField("PUA_NUM").setString(
                docNumbers[i]);
          }

          for (int j = 0; j < ((RecordSet[])holder2.value)[2].recordCount(); j++) {
            Record record = recordSet1.append();

            record.copyFrom(
                ((RecordSet[])holder2.value)[2].getRecord(j),
                null);
            record.post();
            recordSet1.getCurrentRecord().getField("UNIT_ID").setNumber(unitId);
            recordSet1.getCurrentRecord().getField("PUA_NUM").setString(
                docNumbers[i]);
          }
        }

        HashMap argMap = new HashMap();

        argMap.put("filter", ct);

        VariantHolder listHolder = new VariantHolder();

        listHolder.value = new TransientRecordSet();
        if (!purchaseApplication.list(argMap, listHolder, holder))
          throw new RemoteException((String)holder.value);

        // Order matters to the hook: index 0 is the document list, 1 the allocation rows, 2 the
        // box rows.
        return new RecordSet[] {(RecordSet)listHolder.value, recordSet0, recordSet1};
      }
    }

    wireWorker.setWorker(new RecordLoadWorker());

    class RecordLoadHook implements WireWorker.Hook {
      public void hook(Object outcome) {
        // The hook clears itself and the other callbacks first so a later start of the shared
        // worker does not run this load hook again.
        wireWorker.setHook(null);
        wireWorker.setCorrector(null);
        wireWorker.setResumer(null);

        boolean shouldDisableEditing = false;

        // Before initialization editing is off; it is turned on only for the loading and turned
        // off again afterwards, so the frame's state is the same as before.
        if (!initialized) {
          enableEditing();
          shouldDisableEditing = true;
        }

        // The two new empty sets are replaced at once by the loaded ones; recordSets ends up
        // holding the allocation rows and the box rows.
        recordSets = new RecordSet[] {new RecordSet(), new RecordSet()};
        recordSets[0] = ((RecordSet[])outcome)[1];
        recordSets[1] = ((RecordSet[])outcome)[2];

        DataSetHelper.loadFromRecordSet(allocDetailDataSet, ((RecordSet[])
            outcome)[0]);
        refreshSelection();
        hideCheckBoxes();
        refreshVenderColumns();
        if (shouldDisableEditing)
          disableEditing();
      }
    }

    wireWorker.setHook(new RecordLoadHook());
    wireWorker.start();
  }

  /**
   * Starts {@code loadData()} and fills the lookup data-sets, the combo boxes
   * and the column settings of the allocation data-sets from the reference
   * data made by {@code loadReferenceData()}.
   * <P>
   * The parameter outcome is an array of 8 items:<BR>
   * &nbsp;&nbsp;Progress code record set (used for the progress combo-box) <BR>
   * &nbsp;&nbsp;Edition record set (used for the edition data-set) <BR>
   * &nbsp;&nbsp;Color record set (used for the color data-set) <BR>
   * &nbsp;&nbsp;Specification record set (used for the specification
   * data-set) <BR>
   * &nbsp;Spec value list (expanded key values of the Td data-sets) <BR>
   * &nbsp;Spec caption map (expanded key captions of the Td data-sets) <BR>
   * &nbsp;Default expanded-key value (of the Td data-sets) <BR>
   * &nbsp;Business type record set (used for the destination type combo-box)
   */
  private void applyData(Object outcome) throws Exception {
    // The load runs in the background while the rest of this method fills lookups and column
    // settings, so those settings must not depend on the loaded rows.
    loadData();

    Object[] data = (Object[])outcome;

    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet)data[1]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet)data[2]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet)data[3]);
    DataSetHelper.loadFromRecordSet(lookupDataSet, (RecordSet)data[0]);

    RecordSet pucTypeRs = (RecordSet)data[7];

    DataSetHelper.loadFromRecordSet(pucTypeDataSet, pucTypeRs);

    Vector keyValue = new Vector();

    for (int i = 0; i < ((RecordSet)data[0]).recordCount(); i++) {
      String code = ((RecordSet)data[0]).getRecord(i).getField("CODE")
          .getString();

      // Only the progress codes PG and CN are offered in the progress combo box.
      if (code.equals("PG") || code.equals("CN")) {
        keyValue.add(new CodeValue(
            code,
            ((RecordSet)data[0]).getRecord(i).getField("DESCRIPTION")
            .getString()));
      }
    }
    progressCombo.setModel(new DefaultComboBoxModel<CodeValue>(keyValue));

    Vector keyValue2 = new Vector();

    // The blank first entry lets no destination type be chosen; when real types exist the first of
    // them is selected instead.
    keyValue2.add(new CodeValue("", ""));
    for (int i = 0; i < pucTypeRs.recordCount(); i++) {
      keyValue2.add(new CodeValue(
          pucTypeRs.getRecord(i).getField("PUC_TYPE").getString(),
          pucTypeRs.getRecord(i).getField("DESCRIPTION").getString()));
    }
    destTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(keyValue2));
    if (destTypeCombo.getItemCount() > 1)
      destTypeCombo.setSelectedIndex(1);

    autoCloseCheckBox.setSelected(BoolStr.getBoolean(autoCloseParam));

    // When the detail has no VENDER_NUM, VENDER_ID becomes part of the destination key; otherwise
    // destinations are keyed by PUC_TYPE and END_UNIT_ID only.
    destDataSet.addIndex(new SortDescriptor(
        "UIDX$",
        (allocDetailDataSet.isNull("VENDER_NUM")) ?
        new String[] {"PUC_TYPE", "VENDER_ID", "END_UNIT_ID"} :
        new String[] {"PUC_TYPE", "END_UNIT_ID"},
        new boolean[1],
        Locale.getDefault().toString(), 3), null);

    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // Each allocation Td data-set shares the spec expansion given in data[4] to data[6], so
    // SPEC_NUM values become columns; the lists must match across the four sets for rows to line
    // up.
    allocDataSet3.setKeyColumns(new String[] {
        "PUA_NUM:*=UNIT_ID",
        "JOB_DOC_NUM",
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "MFR_CODE=MFR_ID;MFR_NAME",
        "*=REMARKS;USED_QTY;USED_VAL"
    });
    allocDataSet3.setValueColumns(new String[] { "TASK_QTY=#S", "ALLOC_QTY=#S",
                                  "TASK_VAL=S"
    });
    allocDataSet3.setEnabledValueColumns(new String[] { "TASK_QTY",
                                         "ALLOC_QTY", "TASK_VAL"
    });
    allocDataSet3.setExpandedKeyValues( (ArrayList)data[4]);
    allocDataSet3.setExpandedKeyCaptions( (HashMap)data[5]);
    allocDataSet3.setExpandedKeyName("SPEC_NUM");
    allocDataSet3.setDefaultExpandedKeyValue( (Variant)data[6]);
    allocDataSet3.setArrangeType(TdArrangeType.byColumn);
    allocBoxDataSet.setKeyColumns(new String[] {
        "PUA_NUM:*=UNIT_ID",
        "JOB_DOC_NUM",
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "MFR_CODE=MFR_ID;MFR_NAME",
        "*=TASK_BOX;USED_BOX;ALLOC_BOX;REMARKS"
    });
    allocBoxDataSet.setValueColumns(new String[] { "QTY=#S"});
    allocBoxDataSet.setEnabledValueColumns(new String[] {"QTY"});
    allocBoxDataSet.setExpandedKeyValues( (ArrayList)data[4]);
    allocBoxDataSet.setExpandedKeyCaptions( (HashMap)data[5]);
    allocBoxDataSet.setExpandedKeyName("SPEC_NUM");
    allocBoxDataSet.setDefaultExpandedKeyValue( (Variant)data[6]);
    allocBoxDataSet.setArrangeType(TdArrangeType.byColumn);

    resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    resultTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    allocVendTdDataSet.setKeyColumns(new String[] {
        "PUA_NUM:*=UNIT_ID",
        "JOB_DOC_NUM",
        "PUC_TYPE=PUC_TYPE_DESC",
        "VENDER_NUM=VENDER_ID;VENDER_NAME",
        "END_UNIT_CODE=END_UNIT_ID;END_UNIT_NAME",
        "JOB_DOC_NUM",
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "MFR_CODE=MFR_ID;MFR_NAME",
        "*=REMARKS"
    });
    allocVendTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
                                       "DELIV_QTY=#S", "DELIV_VAL=S"
    });
    allocVendTdDataSet.setEnabledValueColumns(new String[] {"QTY", "VAL"});
    allocVendTdDataSet.setExpandedKeyValues( (ArrayList)data[4]);
    allocVendTdDataSet.setExpandedKeyCaptions( (HashMap)data[5]);
    allocVendTdDataSet.setExpandedKeyName("SPEC_NUM");
    allocVendTdDataSet.setDefaultExpandedKeyValue( (Variant)data[6]);
    allocTdDataSet.setKeyColumns(new String[] {
        "PUA_NUM:*=UNIT_ID",
        "JOB_DOC_NUM",
        "PUC_TYPE=PUC_TYPE_DESC",
        "VENDER_NUM=VENDER_ID;VENDER_NAME",
        "END_UNIT_CODE=END_UNIT_ID;END_UNIT_NAME",
        "JOB_DOC_NUM",
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "MFR_CODE=MFR_ID;MFR_NAME",
        "*=BOX;REMARKS"
    });

    allocTdDataSet.setValueColumns(new String[] { "QTY=#S"});
    allocTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
    allocTdDataSet.setExpandedKeyValues( (ArrayList)data[4]);
    allocTdDataSet.setExpandedKeyCaptions( (HashMap)data[5]);
    allocTdDataSet.setExpandedKeyName("SPEC_NUM");
    allocTdDataSet.setDefaultExpandedKeyValue( (Variant)data[6]);
    // All columns start read-only; only the allocation quantity and box columns are made editable
    // again below.
    for (int i = 0; i < allocDataSet.columnCount(); i++)
      allocDataSet.getColumn(i).setEditable(false);
    for (int i = 0; i < allocBxiDataSet.columnCount(); i++)
      allocBxiDataSet.getColumn(i).setEditable(false);
    allocDataSet.getColumn("ALLOC_QTY").setEditable(true);
    allocBxiDataSet.getColumn("ALLOC_BOX").setEditable(true);
    allocBoxDataSet.getColumn("ALLOC_BOX").setEditable(true);
  }

  /**
   * The array layout here must match the indexes read in applyData.
   */
  private Object loadReferenceData() {
    Object[] data = new Object[8];

    data[0] = SysCodeHelper.getRecordSet("PSX_PROG");
    data[1] = SysCodeHelper.getRecordSet("EDITION");
    data[2] = ColorHelper.getRecordSet();
    data[3] = SpecHelper.getRecordSet();
    data[4] = SpecHelper.getSpecValues();
    data[5] = SpecHelper.getSpecCaptions();
    data[6] = SpecHelper.getDefaultSpecNumber();
    data[7] = BusinessTypeHelper.getByUserDocType(null, "PUC");
    // Read here so applyData can set the auto-close check box from it.
    autoCloseParam = SysParameterHelper.getValue(
        "PSX_AUTO_CLOSE_WHEN_EXPECTATION_REACHED");
    return data;
  }

  /**
   * Finds the rows of allocDataSet that have the UNIT_ID, PUA_NUM and
   * JOB_DOC_NUM of its current row and the PROD_CLS_ID, COLOR_ID and EDITION
   * of the current allocDataSet3 row.
   *
   * @return the internal row numbers of the rows found
   */
  private long[] findUnitRows() {
    ArrayList rows = new ArrayList();
    DataRow rowToFind = new DataRow(allocDataSet, new String[] {"UNIT_ID",
                                    "PUA_NUM", "JOB_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION"
    });

    rowToFind.setBigDecimal("UNIT_ID", allocDataSet.getBigDecimal("UNIT_ID"));
    rowToFind.setString("PUA_NUM", allocDataSet.getString("PUA_NUM"));
    rowToFind.setString("JOB_DOC_NUM", allocDataSet.getString("JOB_DOC_NUM"));
    rowToFind.setBigDecimal("PROD_CLS_ID",
                            allocDataSet3.getBigDecimal("PROD_CLS_ID"));
    rowToFind.setBigDecimal("COLOR_ID", allocDataSet3.getBigDecimal("COLOR_ID"));
    rowToFind.setString("EDITION", allocDataSet3.getString("EDITION"));

    // first match, then each following match
    if (allocDataSet.locate(rowToFind, 32)) {
      rows.add(allocDataSet.getInternalRow());
      while (allocDataSet.locate(rowToFind, 2))
        rows.add(allocDataSet.getInternalRow());
    }

    long[] indexes = new long[rows.size()];

    for (int i = 0; i < rows.size(); i++)
      indexes[i] = (Long) rows.get(i);
    return indexes;
  }

  /**
   * When allocating in batch, toggles the two option check boxes and hides them.
   */
  private void hideCheckBoxes() {
    // doClick toggles each box and fires its listeners, unlike setSelected; the boxes are then
    // hidden so batch mode cannot change them back.
    if (batchAllocating) {
      autoCheckBox.doClick();
      autoCheckBox.setVisible(false);
      autoFillCheckBox.doClick();
      autoFillCheckBox.setVisible(false);
    }
  }

  /**
   * Allocation needs at least one destination and some rows to allocate, either of quantity or of
   * boxes.
   */
  private void updateActionStates() {
    if (destDataSet.getRowCount() > 0) {
      if (allocDataSet.getRowCount() > 0 || allocBoxDataSet.getRowCount() > 0) {
        allocateAction.setEnabled(true);
        allocateAllAction.setEnabled(true);
      } else {
        allocateAction.setEnabled(false);
        allocateAllAction.setEnabled(false);
      }
    } else {
      allocateAction.setEnabled(false);
      allocateAllAction.setEnabled(false);
    }

    if (destDataSet.getRowCount() > 0) {
      destinationDeleteAction.setEnabled(true);
      destinationClearAction.setEnabled(true);
    } else {
      destinationDeleteAction.setEnabled(false);
      destinationClearAction.setEnabled(false);
    }

    if (allocDataSet2.getRowCount() > 0 || allocTdDataSet.getRowCount() > 0) {
      resultDeleteAction.setEnabled(true);
      resultClearAction.setEnabled(true);
    } else {
      resultDeleteAction.setEnabled(false);
      resultClearAction.setEnabled(false);
    }

    // Generation depends on resultDeleteAction being set just above, so this line must stay after
    // that block.
    generateAction.setEnabled(destDataSet.getRowCount() > 0 &&
                              resultDeleteAction.isEnabled());

    // The count shows the rows of whichever data-set resultTable is bound to at this time.
    countLabel.setText(java.lang.Integer.toString(resultTable.getDataSet().
        getRowCount()));
  }
}
