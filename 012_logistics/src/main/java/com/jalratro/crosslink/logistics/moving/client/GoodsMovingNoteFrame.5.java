package com.jalratro.crosslink.logistics.moving.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.config.intf.GmnType;
import com.jalratro.crosslink.logistics.moving.intf.GoodsMovingNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Goods moving note editor: master rows keyed by unit and note number, with product, boxed-item
 * (bxi) and box detail sets whose enabled actions follow the note's progress and suspension flags.
 */
public class GoodsMovingNoteFrame extends MasterDetailFrame {
  private boolean allowNegative = false;
  private String caption;
  // Bean(s)
  private ProductInputPanel productInputPanel;
  private JCheckBox autoCheckBox;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel footerEastPanel;
  private JLabel bxiHintLabel;
  private JLabel infoLabel;
  private JdbLabel allocBoxSumLabel,actBoxSumLabel;
  private JdbLabel allocBoxQtySumLabel,actBoxQtySumLabel;
  private JLabel bxiLineCountValue;
  private JLabel boxLabel;
  private JdbTable bxiTable;
  // Dataset(s)
  private StorageDataSet booleanDataSet;
  private StorageDataSet gmnProgDataSet;
  private StorageDataSet stkFormDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet bxiDataSet2;
  private StorageDataSet boxDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet gmnTypeDataSet;
  // Non-visualized dataset(s)
  private TdDataSet bxiDataSet;
  private TdDataSet boxDetailDataSet;
  // Action(s)
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private ExecuteAction executeAction = new ExecuteAction();
  private ReverseExecuteAction reverseExecuteAction = new ReverseExecuteAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private BoxClearAction boxClearAction = new BoxClearAction();
  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
  private BoxNewAction boxNewAction = new BoxNewAction();
  private JdbTextField docNumberField;

  private boolean printing, locked;
  private boolean dirty = false;
  private boolean confirmed = false;
  private boolean enabled = true;
  private boolean bulkBxiEnabled = true;
  private String filterText = "";

  private int currentRow = -1;

  @Override
protected Object prepareData() throws Exception {
    entityClass = GoodsMovingNote.class;
    keyColumns = new String[] { "UNIT_ID", "GMN_NUM" };
    detailKeyColumns.put(detailDataSet, new String[] {
        "PROD_CODE", "FROM_LOC_NUM", "TO_LOC_NUM" });
    detailKeyColumns.put(bxiDataSet, new String[] {
        "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR",
        "FROM_LOC_NUM", "TO_LOC_NUM" });
    detailKeyColumns.put(boxDataSet, new String[] {
        "BOX_CODE" });
    
    // Read the default number of days in the document filter from system parameter
    try {   
      // Any missing or non-numeric parameter is ignored, leaving currentRow at -1.
      currentRow = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    }
    catch (Exception ex) {
    }
    VariantHolder errorMessage = new VariantHolder();

    // Slot layout is a contract with prepared(), which casts each index to a fixed type. Slot 9 is
    // filled only after the remote type list succeeds, so changing an index here means changing
    // the matching cast there.
    Object[] result = new Object[11];
    result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    result[1] = SysCodeHelper.getRecordSet("GMN_PROG");
    result[2] = SysCodeHelper.getRecordSet("STK_FORM");
    result[3] = ColorHelper.getRecordSet();
    result[4] = SpecHelper.getRecordSet();
    result[5] = SpecHelper.getSpecValues();
    result[6] = SpecHelper.getSpecCaptions();
    result[7] = SpecHelper.getDefaultSpecNumber();
    result[8] = SysCodeHelper.getRecordSet("EDITION");
    result[10] = SatHelper.getRecordSet();

    VariantHolder gmnTypeRecordSet = new VariantHolder();
    gmnTypeRecordSet.value = new TransientRecordSet();

    // A failed remote listing aborts loading with the server's message; no partial result is
    // returned.
    if (!((GmnType)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(GmnType.class)).list(null, gmnTypeRecordSet, errorMessage)) {
      throw new RemoteException((String)errorMessage.value);
    }

    result[9] = gmnTypeRecordSet.value;

    // Each of these switches is looked up in a pattern table under the "GMN" document key.
    allowNegative = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "GMN" }, null));

    this.printing = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "GMN" }, null));
    this.locked = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "GMN" }, null));

    PatternedCodeTable bxiBind = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));

    // The same binding table is read twice, with sub-keys "F" and "V" under "GMN".
    this.dirty = BoolStr.getBoolean(bxiBind.get(new String[] { "GMN", "F" }, null));
    this.confirmed = BoolStr.getBoolean(bxiBind.get(new String[] { "GMN", "V" }, null));
    this.enabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] { "GMN" }, null));
    this.bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] { "GMN" }, null));

    this.filterText = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "GMN" }, null);

    // Normalized to empty so the equalsIgnoreCase checks in prepared() cannot hit a null.
    if (this.filterText == null) {
      this.filterText = "";
    }

    // Whether the document number field is editable depends on the "GMN" entry of the parameter.
    this.masterComponents.put(docNumberField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "GMN" }, null)));

    this.caption = DocProductClassColumnsExtender.getFormula("GMN");

    return result;
  }

  @Override
protected void prepared(Object param) {
    Object[] args = (Object[]) param;

    DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) args[0]);
    DataSetHelper.loadFromRecordSet(gmnProgDataSet, (RecordSet) args[1]);
    DataSetHelper.loadFromRecordSet(stkFormDataSet, (RecordSet) args[2]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) args[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) args[4]);
    DataSetHelper.loadFromRecordSet(gmnTypeDataSet, (RecordSet) args[9]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) args[10]);

    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    bxiTable.setMultiLineHeaderMode(
        SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(
        SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // The extender appends the product class columns to this buffer. It must run before the buffer
    // is turned into the key column spec below.
    StringBuffer buffer = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");

    DocProductClassColumnsExtender.extend(this.caption, detailDataSet, buffer, null);

    boxDetailDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + buffer.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "FROM_LOC_NUM:#*=FROM_LOC_ID",
        "TO_LOC_NUM:#*=TO_LOC_ID",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "EDITION:#*=EDITION_DESC",
        "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
    boxDetailDataSet.setValueColumns(new String[] {
        "ALLOC_QTY=#S",
        "ACT_QTY=#S"});
    boxDetailDataSet.setEnabledValueColumns(new String[] {
        "ALLOC_QTY", "ACT_QTY"});
    boxDetailDataSet.setExpandedKeyValues( (ArrayList) args[5]);
    boxDetailDataSet.setExpandedKeyCaptions( (HashMap) args[6]);
    boxDetailDataSet.setExpandedKeyName(
        "SPEC_NUM");
    boxDetailDataSet.setArrangeType(TdArrangeType.byColumn);
    boxDetailDataSet.setDefaultExpandedKeyValue( (Variant) args[7]);

    // QTY is made writable again further down; the later assignment is the one that stays.
    bxiDataSet2.getColumn("QTY").setReadOnly(!enabled);

    StringBuffer buffer2 = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");

    DocProductClassColumnsExtender.extend(this.caption, bxiDataSet2, buffer2, null);

    if (bulkBxiEnabled) {
      this.bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
      this.bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);
      this.productBxiInputPanel.setBulkBxiEnabled(true);
    }

    // The SAT name column is shown only in display modes "N" and "B", compared without regard to
    // case.
    boolean isDetail = this.filterText.equalsIgnoreCase("N") || this.filterText.equalsIgnoreCase("B");
    if (isDetail) {
      this.bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
    }

    // This is false only when free bxi entry is off and the display mode is "N". It also decides
    // whether QTY uses the "#S" or the plain "S" value spec.
    boolean bxiDetailVisible = enabled || !this.filterText.equalsIgnoreCase("N");
    productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);

    // These key columns are built from buffer2, which was extended for bxiDataSet2 rather than for
    // detailDataSet.
    this.bxiDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + buffer2.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "FROM_LOC_NUM:#*=FROM_LOC_ID",
        "TO_LOC_NUM:#*=TO_LOC_ID",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "*=ALLOC_BOX;ALLOC_BOX_QTY;ACT_BOX;ACT_BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;ALLOC_BOX_SUM;ALLOC_BOX_QTY_SUM;ACT_BOX_SUM;ACT_BOX_QTY_SUM"});
    this.bxiDataSet.setValueColumns(new String[] { "QTY=" +
                                    (bxiDetailVisible ? "#" : "") + "S" });
    this.bxiDataSet.setEnabledValueColumns(new String[] { "QTY" });
    this.bxiDataSet.setExpandedKeyValues( (ArrayList) args[5]);
    this.bxiDataSet.setExpandedKeyCaptions( (HashMap) args[6]);
    this.bxiDataSet.setExpandedKeyName("SPEC_NUM");
    this.bxiDataSet.setDefaultExpandedKeyValue( (Variant) args[7]);

    // Any exception while chaining the listener is swallowed. The set then keeps whatever listener
    // it had and the box quantity columns are not computed.
    try {
      final CalcFieldsListener previousListener =
          bxiDataSet.getCalcFieldsListener();

      // The previous listener is detached first and then called from the new one, so it still runs
      // exactly once per row instead of being replaced.
      if (previousListener != null) {
        this.bxiDataSet.removeCalcFieldsListener(previousListener);
      }

      // Chain the previous listener and compute the box quantities
      this.bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        @Override
		public void calcFields(ReadRow readDataRow, DataRow recentlyChangedOneRow,
                               boolean isModifiedRow) {
          if (previousListener != null) {
            previousListener.calcFields(readDataRow, recentlyChangedOneRow,
                                        isModifiedRow);
          }
          // A null box count gives a null quantity rather than zero. Otherwise quantity = box
          // count × QTY$SUM, e.g. 3 boxes with QTY$SUM 12 gives 36.
          if (readDataRow.isNull("ALLOC_BOX")) {
            recentlyChangedOneRow.setAssignedNull("ALLOC_BOX_QTY");
          } else {
            recentlyChangedOneRow.setBigDecimal("ALLOC_BOX_QTY",
                                                readDataRow.getBigDecimal(
                "ALLOC_BOX").multiply(
                recentlyChangedOneRow.getBigDecimal("QTY$SUM")));
          }
          if (readDataRow.isNull("ACT_BOX")) {
            recentlyChangedOneRow.setAssignedNull("ACT_BOX_QTY");
          } else {
            recentlyChangedOneRow.setBigDecimal("ACT_BOX_QTY",
                                                readDataRow.getBigDecimal(
                "ACT_BOX").multiply(
                recentlyChangedOneRow.getBigDecimal("QTY$SUM")));
          }
        }
      });
    } catch (Exception ex) {
    }

    // The footer labels bind to the summary columns declared in the key column list above.
    this.allocBoxQtySumLabel.setColumnName("ALLOC_BOX_QTY_SUM");
    this.allocBoxSumLabel.setColumnName("ALLOC_BOX_SUM");
    this.actBoxQtySumLabel.setColumnName("ACT_BOX_QTY_SUM");
    this.actBoxSumLabel.setColumnName("ACT_BOX_SUM");

    bxiDataSet2.getColumn("QTY").setReadOnly(false);

    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) args[8]);

    infoLabel.setVisible(false);
    bxiHintLabel.setVisible(false);

    // doClick fires the checkbox's listeners just as a user click would, so the default spread
    // state also takes effect.
    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "DEFAULT_SPREADED"))) {
      autoCheckBox.doClick();
    }

    // Each input panel freezes on a wrong formula according to its own parameter read in
    // prepareData().
    productInputPanel.setFreezeAtWrong(printing);
    productBxiInputPanel.setFreezeAtWrong(locked);
  }

  @Override
protected void linkDetailDataSets() {
    // The box set registers no batch action, unlike the bxi set.
    super.linkDetailDataSets();

    detailDataSets.add(bxiDataSet);
    detailNewActions.put(bxiDataSet, bxiNewAction);
    detailBatchActions.put(bxiDataSet, bxiBatchAction);
    detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
    detailClearActions.put(bxiDataSet, bxiClearAction);
    detailRowCountLabels.put(bxiDataSet, bxiLineCountValue);

    detailDataSets.add(boxDataSet);
    detailNewActions.put(boxDataSet, boxNewAction);
    detailDeleteActions.put(boxDataSet, boxDeleteAction);
    detailClearActions.put(boxDataSet, boxClearAction);
    detailRowCountLabels.put(boxDataSet, boxLabel);
  }

  @Override
protected boolean canDeleteRow() {
    // Deletion is allowed only while progress is "PG" or "CN" and the note is not suspended.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));

    if (!progress.equals("PG") && !progress.equals("CN")) {
      return false;
    } else if (suspended) {
      return false;
    }

    return true;
  }

  @Override
protected boolean canModifyRow() {
    // Modification is stricter than deletion: progress must be exactly "PG" and the note not
    // suspended.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));

    if (!progress.equals("PG") || suspended) {
      return false;
    }

    return true;
  }

  @Override
protected void checkPrivileges() throws Exception {
    // All four checks share one holder, so after the calls it keeps only the last message written.
    VariantHolder errorMessage = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_VIEW",
                                       Global.UNKNOWN_ID, errorMessage);
    canInsert = SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_ADD",
                                         Global.UNKNOWN_ID, errorMessage);
    canModify = SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_MODIFY",
                                         Global.UNKNOWN_ID, errorMessage);
    canDelete = SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_DELETE",
                                         Global.UNKNOWN_ID, errorMessage);
  }

  @Override
protected void showStatus() {
    super.showStatus();

    // No document shown: disable the workflow actions
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
      executeAction.setEnabled(false);
      reverseExecuteAction.setEnabled(false);
    }
  }

}
