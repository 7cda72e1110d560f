/*
 * Builds a workbench frame where the user collects box codes and sees, for each one, the box
 * status records that the BoxStatusQuery service returns for the chosen related document type and
 * optional document number. Codes arrive in three ways: the box input panel, a file uploaded from
 * the configured data collector, or a value set in the BOX_CODE column. On first opening, a
 * VisibleWireWorker fetches reference code sets, box standards, a parameter flag and the page
 * permission. Its hook then fills the lookup datasets, the mode combo and the import settings, or
 * closes the frame when access was denied or the data could not be applied. The mode combo decides
 * which related document types are offered, and each query uses the type selected at that moment.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.intf.BoxStatusQuery;
import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The frame must be opened, not only constructed, before it is usable. The lookup datasets, the
 * mode list, docTypeRecords and the data collector settings stay empty until the open-time load
 * has been applied.
 */
public class BoxStatusValidateFrame extends FunctionFrame {
  private JPanel optionPanel;
  private JPanel mainPanel;
  private JButton closeButton;
  private JPanel bottomLeftPanel;
  private JToolBar toolBar;
  private JLabel relDocTypeLabel;
  private JComboBox relDocTypeCombo;
  private JTextField relDocNumField;
  private JLabel relDocNumLabel;
  private JButton relDocButton;
  private JPanel relDocPanel;
  private JButton clearButton;
  private JPanel listPanel;
  private TableScrollPane tableScrollPane;
  private JdbTable listTable;
  private JPanel bottomPanel;
  private JPanel bottomCenterPanel;
  private JPanel rowCountPanel;
  private JLabel rowCountLabel;
  private JdbLabel rowCountValue;
  private JLabel modeLabel;
  private JComboBox modeCombo;
  private JButton deleteButton;
  private JButton importButton;
  private JButton detailButton;
  private BoxInputPanel boxInputPanel;

  /**
   * Holds the status rows shown in the table. Rows are added by code: the box input listener and
   * the import action insert them, and the BOX_CODE column listener fills them from query records.
   */
  private StorageDataSet listDataSet;
  /**
   * These are lookup sources for the pick-list columns of listDataSet. applyReferenceData fills
   * them once from the fetched reference data, so the description columns show nothing before
   * that.
   */
  private StorageDataSet booleanDataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet boxStdDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet docTypeDataSet;
  /**
   * Holds the full document type code set. ModeComboItemListener filters it into relDocTypeCombo
   * on every mode change, so it must be set before any mode is selected.
   */
  private RecordSet docTypeRecords;
  /**
   * Holds the record last chosen in the related document picker. Only its number field is copied
   * into relDocNumField.
   */
  private Record relDocRecord;

  /**
   * Holds the data collector device and format file for the DOC_BOX key. Import is enabled only
   * when both are non-null and non-empty.
   */
  private String deviceName = null;
  private String formatFileName = null;

  /**
   * Stays true until the load hook has run. While it is false, later open events skip starting
   * another load.
   */
  private boolean pendingLoad = true;
  /**
   * Runs fetchReferenceData and then validatePermission as its work, and reports back through the
   * hook, corrector or resumer set in internalFrameOpened.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Set by validatePermission inside the worker and read by the hook. A false value closes the
   * frame after loading.
   */
  private boolean authorized;
  /**
   * Read from the BOX_INPUT_LOCKED_AT_WRONG_FORMULA parameter in fetchReferenceData, then passed
   * to the box input panel in applyReferenceData.
   */
  private boolean freezeAtWrong;

  /**
   * Messages such as the unmatched-box text and the data collector loading text come from the Res
   * bundle in this class's package.
   */
  private static ResourceBundle resourceBundle =
      ResourceBundle.getBundle(
          BoxStatusValidateFrame.class.getPackage().getName() + ".Res");
  /**
   * The actions are created as fields, before initComponents binds them to toolbar buttons.
   * refreshButtonStates later sets their enabled state.
   */
  private CloseAction closeAction = new CloseAction();
  private DeleteAction deleteAction = new DeleteAction();
  private ClearAction clearAction = new ClearAction();
  private ShowDetailAction detailAction = new ShowDetailAction();
  private ListImportFromDcAction importAction =
      new ListImportFromDcAction();

  /**
   * Builds the components, registers the open and close handlers, and installs the box input
   * listener. No data is loaded until the frame is opened.
   */
  public BoxStatusValidateFrame() {
    super();
    this.setBounds(0, 0, 720, 540);
    // The close box only fires INTERNAL_FRAME_CLOSING. The closing handler below interrupts the
    // worker and disposes the frame itself.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    try {
      this.initComponents();
    } catch (Exception ex) {
      // A failure while building components is printed and not rethrown, so construction continues
      // with the listener setup below.
      ex.printStackTrace();
    }

    this.addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameOpened(InternalFrameEvent e) {
        // Only a frame whose load has not completed starts the reference load. After the hook
        // clears pendingLoad, this handler returns at once.
        if (!pendingLoad)
          return;

        // Binds the worker to this frame's title and the bottom-left panel, and passes the toolbar
        // as the component array.
        wireWorker.attachDesktop(getTitle(), 3, bottomLeftPanel,
                                 new Component[] {toolBar});
        wireWorker.setHook(new WireWorker.Hook() {
          // Receives the array returned by the worker. All three callbacks are detached first, so
          // none of them fires again for this load.
          public void hook(Object result) {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);
            pendingLoad = false;

            boolean success = true;

            try {
              // If the array cannot be loaded into the datasets, the error is shown and success
              // becomes false, which closes the frame below.
              applyReferenceData(result);
            } catch (Exception ex) {
              success = false;
              JOptionPane.showMessageDialog(BoxStatusValidateFrame.this,
                                              ExceptionFormat.format(ex),
                                              getTitle(),
                                              JOptionPane.ERROR_MESSAGE);
            }

            // Closes the frame when the page permission was denied or applying the data failed.
            // Otherwise the toolbar actions are enabled to match the still-empty list and the data
            // collector settings.
            if (!authorized || !success)
              fireInternalFrameEvent(InternalFrameEvent.
                                     INTERNAL_FRAME_CLOSING);
            else
              refreshButtonStates();
          }
        });

        wireWorker.setCorrector(new WireWorker.Corrector() {
          // Handles a failure reported by the worker. The callbacks are detached and the frame
          // closes, and pendingLoad stays true.
          public void correct(Throwable t) {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        wireWorker.setResumer(new WireWorker.Resumer() {
          // Detaches the callbacks and closes the frame, the same as the corrector.
          public void resume() {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        wireWorker.setWorker(new WireWorker.Worker() {
          // The reference fetch runs first and the permission check second, so authorized is set
          // by the time the returned array reaches the hook.
          public Object work() throws Throwable {
            Object result = fetchReferenceData();
            validatePermission();
            return result;
          }
        });

        wireWorker.start();
      }

      public void internalFrameClosing(InternalFrameEvent e) {
        // Interrupts the worker before disposing the frame. Disposal then leads to
        // internalFrameClosed.
        wireWorker.interrupt();
        BoxStatusValidateFrame.this.dispose();
      }

      public void internalFrameClosed(InternalFrameEvent e) {
        // Disposes any Window that is the toolbar's top-level ancestor, such as the separate
        // window of a toolbar floated out of the frame.
        for (JToolBar tmpToolBar : new JToolBar[] {toolBar}) {
          Container tmpParent = tmpToolBar.getTopLevelAncestor();
          if (tmpParent instanceof Window)
            ( (Window) tmpParent).dispose();
        }
      }
    });

    // Receives a batch of box codes from the input panel. Each code not yet in the list is
    // queried, and all of its returned records are appended as new rows.
    boxInputPanel.listener = new BoxInputListener() {
      public void input(RecordSet records) throws Exception {
        // A DataRow keyed only on BOX_CODE serves as the locate pattern and is reused for every
        // code in the batch.
        DataRow lookupRow = new DataRow(listDataSet, "BOX_CODE");

        for (int i = 0; i < records.recordCount(); i++) {
          String boxCode = records.getRecord(i).getField("BOX_CODE").getString();
          lookupRow.setString("BOX_CODE", boxCode);

          // Any existing row with the same BOX_CODE skips the query, so a code listed twice is
          // queried once. For example, a batch A, B, A queries A and B only, because a successful
          // query always adds at least one row for A.
          if (!listDataSet.locate(lookupRow, Locate.FIRST)) {
            RecordSet queryResult;
            try {
              // loadBoxRecords throws on a failed call or an empty result. The rethrow ends the
              // batch, so later codes are not processed and the button refresh below does not run.
              queryResult = loadBoxRecords(boxCode);
            } catch (Exception ex) {
              throw new Exception(ex);
            }
            for (int j = 0; j < queryResult.recordCount(); j++) {
              // Each returned record gets its own new row, filled from that record by
              // DataSetHelper.
              listDataSet.insertRow(false);
              DataSetHelper.loadRowFromRecord(listDataSet,
                                              queryResult.getRecord(j));
            }
          }
        }
        // Runs once per completed batch, so delete, clear and detail follow the new row count.
        refreshButtonStates();
      }
    };
  }

  /**
   * Queries the status records of one box under the related document type selected in
   * relDocTypeCombo, ANDed with the document number when one is entered. It either returns a
   * non-empty RecordSet or throws a plain Exception that wraps the cause. A false return from the
   * service gives its message, and an empty result gives the unmatched-box message with the code
   * filled in.
   */
  private RecordSet loadBoxRecords(String boxCode) throws Exception {
    // A related document type must be selected before any box is queried. The code of the selected
    // CodeValue is the type passed to the service.
    String relDocType =
        ( (CodeValue) relDocTypeCombo.getSelectedItem()).code.toString();
    ConditionTree relDocFilterTree = new ConditionTree();
    relDocFilterTree.setRoot(new ConditionJointNode("AND"));

    // The service fills returns, which starts as an empty TransientRecordSet. message is read only
    // when list returns false.
    VariantHolder returns = new VariantHolder();
    returns.value = new TransientRecordSet();
    VariantHolder message = new VariantHolder();

    BoxStatusQuery boxStatusQuery = new RMIProxy(Consumer.
        getDefaultConsumer().getSession()).
        newStub(BoxStatusQuery.class);

    // A blank or whitespace-only number adds no condition, so only the box code filters the query.
    String relDocNum = relDocNumField.getText().trim();
    if (relDocNum.length() != 0) {
      ConditionLeafNode relDocNode =
          new ConditionLeafNode("DOC_NUM", 22, "=");
      relDocNode.setString(relDocNum);
      relDocFilterTree.addChildLast(relDocFilterTree.getRoot(), relDocNode);
    }

    // The box code condition is always added. The tree is therefore either BOX_CODE alone or
    // DOC_NUM AND BOX_CODE under the AND root.
    ConditionLeafNode docBox =
        new ConditionLeafNode("BOX_CODE", 22, "=");
    docBox.setString(boxCode);
    relDocFilterTree.addChildLast(relDocFilterTree.getRoot(), docBox);
    // The service receives the condition tree under the map key filter.
    HashMap filters = new HashMap();
    filters.put("filter", relDocFilterTree);

    try {
      if (!boxStatusQuery.list(relDocType, filters, returns, message))
        throw new RuntimeException( (String) message.value);
      RecordSet queryResult = (RecordSet) returns.value;
      // Zero rows counts as an error, so callers never receive an empty result. A box code with no
      // records under the chosen type and number is reported with that code in the message.
      if (queryResult.recordCount() == 0)
        throw new Exception(MessageFormat.format(
            resourceBundle.getString("MSG_UNMATCHED_BOX_AND_REL_DOC"), boxCode));

      return queryResult;
    } catch (Throwable t) {
      // Both the service failure and the no-match case pass through this catch, so callers always
      // see them wrapped one level deep.
      throw new Exception(t);
    }
  }

  /**
   * Creates the datasets, the column layout of listDataSet, the toolbar, the option panel, the
   * list table, the box input panel and the status bar. The constructor runs it before any
   * listener or action can touch these fields.
   */
  private void initComponents() throws Exception {
    this.listDataSet = new StorageDataSet();
    this.booleanDataSet = new StorageDataSet();
    this.progressDataSet = new StorageDataSet();
    this.colorDataSet = new StorageDataSet();
    this.specDataSet = new StorageDataSet();
    this.boxStdDataSet = new StorageDataSet();
    this.editionDataSet = new StorageDataSet();
    this.docTypeDataSet = new StorageDataSet();

    this.booleanDataSet = new StorageDataSet();
    this.progressDataSet = new StorageDataSet();
    this.colorDataSet = new StorageDataSet();
    this.specDataSet = new StorageDataSet();
    this.boxStdDataSet = new StorageDataSet();
    this.editionDataSet = new StorageDataSet();
    this.docTypeDataSet = new StorageDataSet();

    // The BOX_CODE column carries the change listener, so validating a new BOX_CODE value on a row
    // triggers a status query for that box.
    Column boxCode = new Column();
    boxCode.setModel("BOX.BOX_CODE");
    boxCode.addColumnChangeListener(new DataSetBoxCodeColumnChangeListener());
    Column relDocType = new Column();
    relDocType.setVisible(0);
    relDocType.setModel("BXN.REL_DOC_TYPE");
    Column relDocTypeDesc = new Column();
    relDocTypeDesc.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
    // A lookup column matches a code column of listDataSet against a reference dataset and shows
    // another column. Here REL_DOC_TYPE is matched to CODE in docTypeDataSet, and DESCRIPTION is
    // displayed.
    relDocTypeDesc.setPickList(new PickListDescriptor(this.docTypeDataSet,
                                                    new String[] {"CODE"},
                                                    new String[] {
                                                    "DESCRIPTION"},
                                                    new String[] {
                                                    "REL_DOC_TYPE"},
                                                    "DESCRIPTION", true));
    relDocTypeDesc.setCalcType(com.borland.dx.dataset.CalcType.LOOKUP);
    Column relDocUnitId = new Column();
    relDocUnitId.setVisible(0);
    relDocUnitId.setModel("BXN.REL_DOC_UNIT_ID");
    Column relDocUnitCode = new Column();
    relDocUnitCode.setVisible(0);
    relDocUnitCode.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
    Column relDocUnitName = new Column();
    relDocUnitName.setVisible(0);
    relDocUnitName.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
    Column relDocNum = new Column();
    relDocNum.setModel("BXN.REL_DOC_NUM");
    Column bxiEnabled = new Column();
    bxiEnabled.setVisible(0);
    bxiEnabled.setModel("BOX.BXI_ENABLED");
    Column bxiEnabledDesc = new Column();
    bxiEnabledDesc.setPickList(new PickListDescriptor(this.booleanDataSet,
                                                      new String[] {"CODE"},
                                                      new String[] {
                                                      "DESCRIPTION"},
                                                      new String[] {
                                                      "BXI_ENABLED"},
                                                      "DESCRIPTION", true));
    bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    Column uidEnabled = new Column();
    uidEnabled.setVisible(0);
    uidEnabled.setModel("BOX.UID_ENABLED");
    Column uidEnabledDesc = new Column();
    uidEnabledDesc.setPickList(new PickListDescriptor(this.booleanDataSet,
                                                      new String[] {"CODE"},
                                                      new String[] {
                                                      "DESCRIPTION"},
                                                      new String[] {
                                                      "UID_ENABLED"},
                                                      "DESCRIPTION", true));
    uidEnabledDesc.setModel("SYS_CODE_DESC.UID_ENABLED_DESC");
    Column prodClsId = new Column();
    prodClsId.setModel("BOX.PROD_CLS_ID");
    prodClsId.setVisible(0);
    Column prodClsCode = new Column();
    prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    Column prodName = new Column();
    prodName.setModel("PROD_CLS.PROD_NAME");
    Column standardColorId = new Column();
    standardColorId.setModel("BOX.COLOR_ID");
    standardColorId.setVisible(0);
    Column standardColorCode = new Column();
    standardColorCode.setModel("COLOR.COLOR_CODE");
    standardColorCode.setVisible(0);
    // The color code and color name both look up COLOR_ID in colorDataSet, so one id drives two
    // displayed values.
    standardColorCode.setPickList(new PickListDescriptor(this.colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    standardColorCode.setCalcType(com.borland.dx.dataset.CalcType.LOOKUP);
    Column standardColorName = new Column();
    standardColorName.setModel("COLOR.COLOR_NAME");
    standardColorName.setPickList(new PickListDescriptor(this.colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    standardColorName.setCalcType(com.borland.dx.dataset.CalcType.LOOKUP);
    Column edition = new Column();
    edition.setModel("PRODUCT.EDITION");
    edition.setVisible(0);
    Column editionDesc = new Column();
    editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDesc.setPickList(new PickListDescriptor(this.editionDataSet,
                                                   new String[] {"CODE"},
                                                   new String[] {
                                                   "DESCRIPTION"},
                                                   new String[] {"EDITION"},
                                                   "DESCRIPTION", true));

    Column prodId = new Column();
    prodId.setModel("BOX.PROD_ID");
    prodId.setVisible(0);
    Column prodCode = new Column();
    prodCode.setModel("PRODUCT.PROD_CODE");
    Column egnStr = new Column();
    egnStr.setModel("BOX.EGN_STR");
    Column satId = new Column();
    satId.setModel("BOX.SAT_ID");
    satId.setVisible(0);
    Column satNum = new Column();
    satNum.setModel("SAT.SAT_NUM");
    Column boxStdId = new Column();
    boxStdId.setVisible(0);
    boxStdId.setModel("BOX.BOX_STD_ID");
    Column boxStdName = new Column();
    // The box standard name is matched on BOX_STD_ID against boxStdDataSet, which holds the list
    // fetched from the BoxStandard service.
    boxStdName.setPickList(new PickListDescriptor(this.boxStdDataSet,
                                                  new String[] {"BOX_STD_ID"},
                                                  new String[] {
                                                  "BOX_STD_NAME"},
                                                  new String[] {
                                                  "BOX_STD_ID"},
                                                  "BOX_STD_NAME"
        , true));
    boxStdName.setModel("BOX_STD.BOX_STD_NAME");
    Column specGrpId = new Column();
    specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    specGrpId.setVisible(0);
    Column ttlQty = new Column();
    ttlQty.setModel("BOX.TTL_QTY");
    Column effective = new Column();
    effective.setModel("BOX.EFFECTIVE");
    effective.setVisible(0);
    Column effectiveDesc = new Column();
    effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    // Effective flags are described through booleanDataSet, the same BOOLEAN code set used for the
    // two enabled columns.
    effectiveDesc.setPickList(new PickListDescriptor(this.booleanDataSet,
                                               new String[] {"CODE"},
                                               new String[] {"DESCRIPTION"},
                                               new String[] {"EFFECTIVE"},
                                               "DESCRIPTION", true));
    effectiveDesc.setCalcType(com.borland.dx.dataset.CalcType.LOOKUP);

    Column progress = new Column();
    progress.setModel("BOX.PROGRESS");
    progress.setVisible(0);
    Column progressDesc = new Column();
    progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // Progress codes are described from progressDataSet, which is loaded from the BOX_PROG code
    // set.
    progressDesc.setPickList(new PickListDescriptor(this.progressDataSet,
                                                    new String[] {"CODE"},
                                                    new String[] {
                                                    "DESCRIPTION"},
                                                    new String[] {"PROGRESS"},
                                                    "DESCRIPTION", true));
    progressDesc.setCalcType(com.borland.dx.dataset.CalcType.LOOKUP);

    Column remarks = new Column();
    remarks.setModel("BOX.REMARKS");
    // An aggregate column named TTL_QTY_SUM sums TTL_QTY. The null group columns give one total
    // over the whole dataset, for example 10 and 15 in two rows show 25.
    Column resQty = new Column();
    resQty.setModel("ARQ.TTL_QTY");
    resQty.setColumnName("TTL_QTY_SUM");
    resQty.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    resQty.setCalcType(com.borland.dx.dataset.CalcType.AGGREGATE);

    Column uidAdopted = new Column();
    uidAdopted.setModel("PROD_CLS.UID_ADOPTED");
    uidAdopted.setVisible(0);

    // The order of this array is the column order of listDataSet, and the lookup columns above
    // resolve only after their reference datasets are loaded.
    this.listDataSet.setColumns(new Column[] {boxCode, relDocType,
                                relDocTypeDesc, relDocUnitId,
                                relDocUnitCode, relDocUnitName, relDocNum,
                                bxiEnabled, bxiEnabledDesc, uidEnabled,
                                uidEnabledDesc, prodClsId, prodClsCode, prodName,
                                standardColorId, standardColorCode,
                                standardColorName, edition, editionDesc, egnStr,
                                satId, satNum, prodId, prodCode, boxStdId,
                                boxStdName, specGrpId, ttlQty, effective,
                                effectiveDesc, progress, progressDesc, remarks,
                                resQty, uidAdopted});

    this.listDataSet.setEditable(false);

    this.setTitle(DataModel.getDefault().getCaption("BOX_STATUS_VALIDATE"));
    this.setIconifiable(true);
    this.setResizable(true);
    this.setMaximizable(true);
    this.setClosable(true);

    this.toolBar = new JToolBar(DataModel.getDefault().getCaption(
        "TOOL_BAR"));
    this.getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);

    closeButton = new JButton();
    // Each button takes its icon, tooltip and enabled state from its action. The text is blanked
    // so that only the icon shows.
    closeButton.setAction(closeAction);
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();

    deleteButton = new JButton();
    deleteButton.setAction(deleteAction);
    deleteButton.setText("");
    toolBar.add(deleteButton);

    clearButton = new JButton();
    clearButton.setAction(clearAction);
    clearButton.setText("");
    toolBar.add(clearButton);

    toolBar.addSeparator();

    importButton = new JButton();
    importButton.setAction(importAction);
    importButton.setText("");
    toolBar.add(importButton);

    toolBar.addSeparator();

    detailButton = new JButton();
    detailButton.setAction(detailAction);
    detailButton.setText("");
    toolBar.add(detailButton);

    this.mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    this.getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

    optionPanel = new JPanel();
    optionPanel.setBorder(new TitledBorder(null,
                                           DataModel.getDefault().
                                           getCaption("OPTION"),
                                           TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null,
                                           null));
    GridBagLayout optionPanelLayout = new GridBagLayout();
    // The columns of width 5 are spacers around the label and field pairs at grid x 1 and 2, 4 and
    // 5, and 7 and 8.
    optionPanelLayout.rowHeights = new int[] {0, 5};
    optionPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    optionPanel.setLayout(optionPanelLayout);
    mainPanel.add(optionPanel, java.awt.BorderLayout.NORTH);

    modeLabel = new JLabel();
    modeLabel.setText(DataModel.getDefault().
                      getLabel("MODE"));
    optionPanel.add(modeLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    modeCombo = new JComboBox();
    // Selecting a mode refills relDocTypeCombo with the document types allowed for that mode.
    modeCombo.addItemListener(new ModeComboItemListener());

    optionPanel.add(modeCombo,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    relDocTypeLabel = new JLabel();
    relDocTypeLabel.setText(DataModel.getDefault().getLabel(
        "BXN.REL_DOC_TYPE"));
    optionPanel.add(relDocTypeLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    relDocTypeCombo = new JComboBox();
    // The combo stays empty until a mode is selected. Its selected code is the type used by
    // loadBoxRecords and by the find button.
    optionPanel.add(relDocTypeCombo,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    relDocNumLabel = new JLabel();
    relDocNumLabel.setText(DataModel.getDefault().getLabel(
        "BXN.REL_DOC_NUM"));
    optionPanel.add(relDocNumLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    relDocPanel = new JPanel();
    relDocPanel.setLayout(new BorderLayout());
    optionPanel.add(relDocPanel,
                    new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    relDocNumField = new JTextField();
    // The text here is the optional document number added to every box query. Leaving it blank
    // queries by box code only.
    relDocPanel.add(relDocNumField);

    relDocButton = new JButton();
    relDocButton.setMargin(new Insets(0, 0, 0, 0));
    // The find button opens a document picker for the selected type and copies the chosen number
    // into relDocNumField.
    relDocButton.addActionListener(new RelDocButtonActionListener());
    relDocButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                                       getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    relDocPanel.add(relDocButton, java.awt.BorderLayout.EAST);

    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder(null,
                                          DataModel.getDefault().
                                          getCaption("LIST"), TitledBorder.
                                          DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION, null,
                                          null));
    listPanel.setLayout(new BorderLayout());
    mainPanel.add(listPanel, java.awt.BorderLayout.CENTER);

    tableScrollPane = new TableScrollPane();
    listPanel.add(tableScrollPane, java.awt.BorderLayout.CENTER);

    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.setEditable(false);
    // Double-clicking a row opens its related document.
    listTable.addMouseListener(new ListTableMouseListener());
    listTable.setDataSet(this.listDataSet);
    tableScrollPane.setViewportView(listTable);

    // The box input panel below the list feeds codes to the listener installed in the constructor.
    boxInputPanel = new BoxInputPanel();
    mainPanel.add(boxInputPanel, java.awt.BorderLayout.SOUTH);

    this.bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    this.getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);

    // bottomLeftPanel is the panel handed to the worker in internalFrameOpened.
    bottomLeftPanel = new JPanel();
    bottomLeftPanel.setLayout(new BorderLayout());
    bottomPanel.add(bottomLeftPanel, java.awt.BorderLayout.WEST);

    bottomCenterPanel = new JPanel();
    bottomPanel.add(bottomCenterPanel);

    rowCountPanel = new JPanel();
    GridBagLayout rowCountPanelLayout = new GridBagLayout();
    rowCountPanel.setLayout(rowCountPanelLayout);
    bottomPanel.add(rowCountPanel, java.awt.BorderLayout.EAST);
    rowCountPanelLayout.rowHeights = new int[] {0};
    rowCountPanelLayout.columnWidths = new int[] {0, 0};

    rowCountLabel = new JLabel();
    rowCountPanel.add(rowCountLabel,
                      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(5, 5, 5, 0), 0, 0));
    rowCountLabel.setText(DataModel.getDefault().getLabel(
        "ROW_COUNT"));

    this.rowCountValue = new JdbLabel();
    this.rowCountValue.setText("0");

    this.rowCountPanel.add(this.rowCountValue,
                           new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.NONE,
                                                  new Insets(5, 0, 5, 5), 0,
                                                  0));
  }

  /**
   * Collects the reference data into an eight-slot array whose positions applyReferenceData reads
   * back: 0 BOOLEAN, 1 BOX_PROG, 2 colors, 3 specs, 4 box standards, 5 EDITION, 6 BOX_RSN, 7
   * DOC_TYPE. It also sets freezeAtWrong as a side effect. Any failure propagates out of the
   * worker.
   */
  private Object fetchReferenceData() throws Exception {
    Object[] result = new Object[8];

    result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    result[1] = SysCodeHelper.getRecordSet("BOX_PROG");
    result[2] = ColorHelper.getRecordSet();
    result[3] = SpecHelper.getRecordSet();

    VariantHolder messageHolder = new VariantHolder();
    VariantHolder recordSetHolder = new VariantHolder();
    recordSetHolder.value = new TransientRecordSet();

    BoxStandard boxStd = new RMIProxy(Consumer.getDefaultConsumer(
        ).getSession()).newStub(BoxStandard.class);

    // A false return from the box standard service aborts the whole load with the service's
    // message.
    if (!boxStd.list(null, recordSetHolder, messageHolder))
      throw new Exception( (String) messageHolder.value);

    result[4] = recordSetHolder.value;
    result[5] = SysCodeHelper.getRecordSet("EDITION");
    // The BOX_RSN codes end up as the items of the mode combo rather than in a dataset.
    result[6] = SysCodeHelper.getRecordSet("BOX_RSN");
    result[7] = SysCodeHelper.getRecordSet("DOC_TYPE");

    // The parameter value is parsed as a patterned code table, looked up under the key $BSV, and
    // converted to a boolean with BoolStr.
    this.freezeAtWrong =
      BoolStr.getBoolean(
            new PatternedCodeTable(SysParameterHelper.getValue(
                "BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
                new String[] {"$BSV"}, null));

    return result;
  }

  /**
   * Loads the array slots into the lookup datasets, builds the mode combo from slot 6, keeps slot
   * 7 for the mode filter, reads the data collector settings and adds the BOX_CODE index. The slot
   * positions must match fetchReferenceData. Slot 7 goes to docTypeDataSet because slot 6 feeds
   * the combo instead.
   */
  private void applyReferenceData(Object result) throws Exception {
    Object[] referenceData = (Object[]) result;
    DataSetHelper.loadFromRecordSet(this.booleanDataSet,
                                    (RecordSet) referenceData[0]);
    DataSetHelper.loadFromRecordSet(this.progressDataSet,
                                    (RecordSet) referenceData[1]);
    DataSetHelper.loadFromRecordSet(this.colorDataSet,
                                    (RecordSet) referenceData[2]);
    DataSetHelper.loadFromRecordSet(this.specDataSet,
                                    (RecordSet) referenceData[3]);
    DataSetHelper.loadFromRecordSet(this.boxStdDataSet,
                                    (RecordSet) referenceData[4]);
    DataSetHelper.loadFromRecordSet(this.editionDataSet,
                                    (RecordSet) referenceData[5]);
    DataSetHelper.loadFromRecordSet(this.docTypeDataSet,
                                    (RecordSet) referenceData[7]);

    // Each BOX_RSN record becomes a CodeValue item, and the index of the record with code D is
    // remembered for preselection. For example, codes L, D, R give delivery 1, and if D appears
    // twice the later index wins.
    Vector mode = new Vector();
    RecordSet tmpRecordSet = (RecordSet) referenceData[6];
    int delivery = -1;
    for (int i = 0; i < tmpRecordSet.recordCount(); i++) {
      mode.add(new CodeValue(tmpRecordSet.getRecord(i).getField("CODE").
                             getString(),
                             tmpRecordSet.getRecord(i).getField("DESCRIPTION").
                             getString()));

      if (tmpRecordSet.getRecord(i).getField("CODE").getString().equals("D"))
        delivery = i;
    }

    this.modeCombo.setModel(new DefaultComboBoxModel(mode));
    // Set before the selection calls below. Selecting an item runs ModeComboItemListener, which
    // reads docTypeRecords.
    docTypeRecords = (RecordSet) referenceData[7];

    this.boxInputPanel.setNegativeSwitchable(false);

    // Clearing first makes the next call a real change, so the item listener fills relDocTypeCombo
    // even when D is the model's already-selected first item. With index -1 the listener returns
    // early.
    this.modeCombo.setSelectedIndex( -1);
    // Without a D record the mode stays unselected, and relDocTypeCombo stays empty until the user
    // picks a mode.
    if (delivery >= 0)
      this.modeCombo.setSelectedIndex(delivery);


    //初始化数据收集器设备和格式
    String propertyKey = "DOC_BOX";
    // Both settings are looked up under the DOC_BOX key. If either yields null or an empty string,
    // refreshButtonStates keeps import disabled.
    this.deviceName = new PatternedCodeTable(SysParameterHelper.getValue(
        "DATA_COLLECTOR_DEVICE")).get(new String[] {propertyKey}, null);
    this.formatFileName =
        new PatternedCodeTable(SysParameterHelper.getValue(
            "DATA_COLLECTOR_FORMAT_FILE")).get(new String[] {propertyKey},
        null);

    this.listDataSet.addIndex(new SortDescriptor("UIDX$",
                                                      new String[] {
                                                      "BOX_CODE"},
                                                      new boolean[] {
                                                      false, false, false},
                                                      Locale.getDefault().
                                                      toString(),
                                                      3),
                              null);
    // Passes the flag read in fetchReferenceData to the input panel now that the reference data is
    // applied.
    this.boxInputPanel.setFreezeAtWrong(this.freezeAtWrong);
  }

  /**
   * Checks the user's page authority for BOX_STATUS_VALIDATE and stores the outcome in authorized,
   * which the load hook reads.
   */
  private void validatePermission() throws Exception {
    VariantHolder vholder = new VariantHolder();
    //valid page authority
    this.authorized =
        SysUserPaHelper.validate(null, "BOX_STATUS_VALIDATE", Global.UNKNOWN_ID,
                                 vholder);
  }

  /**
   * Delete, clear and detail need at least one row. Import needs both data collector settings,
   * regardless of the list. For example, with no rows and both settings present, only close and
   * import are enabled.
   */
  private void refreshButtonStates() {
    this.deleteAction.setEnabled(this.listDataSet.getRowCount() > 0);
    this.clearAction.setEnabled(this.listDataSet.getRowCount() > 0);
    this.detailAction.setEnabled(this.listDataSet.getRowCount() > 0);
    boolean enabled = deviceName != null && deviceName.length() > 0 &&
                      formatFileName != null && formatFileName.length() > 0;

    this.importAction.setEnabled(!enabled);
    // The value passed here is the one that stands, so import is enabled exactly when both
    // settings are non-empty.
    this.importAction.setEnabled(enabled);
  }


  /**
   * Closes through the same INTERNAL_FRAME_CLOSING event as the frame's close box, so the worker
   * is interrupted before disposal.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // At design time no icon is loaded. At run time the icon comes from the workbench button
      // resources through the class loader.
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption(
                        "CLOSE"));
    }

    public void actionPerformed(ActionEvent ev) {
      BoxStatusValidateFrame.this.fireInternalFrameEvent(InternalFrameEvent.
          INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * Removes every row from the list and disables the row-dependent actions.
   */
  private class ClearAction extends AbstractAction {
    ClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON,
                      new ImageIcon(this.getClass().getClassLoader().
                                    getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption(
                        "CLEAR"));
    }

    public void actionPerformed(ActionEvent ev) {
      listDataSet.deleteAllRows();
      BoxStatusValidateFrame.this.refreshButtonStates();
    }
  }

  /**
   * Deletes the current row of listDataSet, the one the table is positioned on, then updates the
   * buttons for the new count.
   */
  private class DeleteAction extends AbstractAction {
    public DeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON,
                      new ImageIcon(this.getClass().getClassLoader()
                                    .getResource(
                "com/jalratro/workbench/resources/buttons/delete.png")));
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption(
                        "DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      listDataSet.deleteRow();
      BoxStatusValidateFrame.this.refreshButtonStates();
    }
  }

  /**
   * Runs when a BOX_CODE value is validated on a row. A null value passes without a query.
   * Otherwise loadRowFromRecord is called on the same dataset for every returned record, with no
   * new row inserted in between. A failed or unmatched query throws out of validate to the code
   * that set the value, such as the import worker's insert.
   */
  private class DataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      // A null code, for example a cleared cell, is accepted without querying the service.
      if (newValue.isNull())
        return;

      RecordSet queryResult =
          BoxStatusValidateFrame.this.loadBoxRecords(newValue.toString());
      for (int i = 0; i < queryResult.recordCount(); i++)
        DataSetHelper.loadRowFromRecord(dataSet, queryResult.getRecord(i));
      // Refreshes the buttons after the rows have been filled, since the row count may have
      // changed.
      BoxStatusValidateFrame.this.refreshButtonStates();
    }
  }

  private class ListTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      // A double-click opens the related document of the current row, under the document type
      // the row was listed with.
      if (e.getClickCount() >= 2 && listDataSet.rowCount() > 0) {
        // In single-task mode the document opens relative to this frame, otherwise in the
        // workbench work area. The key is the row's unit id followed by its document number.
        DocHelper.showByKey(Workbench.singleTask ?
                            BoxStatusValidateFrame.this :
                            Workbench.workArea,
                            listDataSet.getString("REL_DOC_TYPE"),
                            new Object[] {
                            listDataSet.getBigDecimal("REL_DOC_UNIT_ID"),
                            listDataSet.getString("REL_DOC_NUM")});
      }
    }
  }

  /**
   * Rebuilds relDocTypeCombo from docTypeRecords for the selected mode. L allows SLC, PRC, CPR,
   * IBC, IRC and TFN, D allows GDN, R allows GRN, and any other mode yields an empty list. Item
   * events come for both the deselected and the selected item, and each rebuild uses the current
   * selection.
   */
  private class ModeComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Index -1 occurs when applyReferenceData clears the selection, and there is nothing to
      // filter then.
      if (BoxStatusValidateFrame.this.modeCombo.getSelectedIndex() < 0)
        return;

      Vector relDocTypeVector = new Vector();
      String mode = (String) ( (CodeValue) modeCombo.getSelectedItem()).code;
      String relDocType;

      // Matching types keep the order they have in docTypeRecords.
      for (int i = 0; i < docTypeRecords.recordCount(); i++) {
        relDocType = docTypeRecords.getRecord(i).getField("CODE").toString();
        if (mode.equals("L")) {
          if (relDocType.equals("SLC") || relDocType.equals("PRC") ||
              relDocType.equals("CPR") || relDocType.equals("IBC") ||
              relDocType.equals("IRC") || relDocType.equals("TFN"))
            relDocTypeVector.add(new CodeValue(docTypeRecords.getRecord(i).
                                               getField("CODE").
                                               getString(),
                                               docTypeRecords.getRecord(i).
                                               getField("DESCRIPTION").
                                               getString()));

        } else if (mode.equals("D")) { //Delivery
          if (relDocType.equals("GDN"))
            relDocTypeVector.add(new CodeValue(docTypeRecords.getRecord(i).
                                               getField("CODE").
                                               getString(),
                                               docTypeRecords.getRecord(i).
                                               getField("DESCRIPTION").
                                               getString()));
        } else if (mode.equals("R") && relDocType.equals("GRN")) {
          relDocTypeVector.add(new CodeValue(docTypeRecords.getRecord(i).
                                             getField("CODE").
                                             getString(),
                                             docTypeRecords.getRecord(i).
                                             getField("DESCRIPTION").
                                             getString()));
        }
      }
      // Replacing the model drops the previous type choice. The new model selects its first entry,
      // if it has one.
      BoxStatusValidateFrame.this.relDocTypeCombo.setModel(new
          DefaultComboBoxModel(relDocTypeVector));
    }
  }

  /**
   * Opens the document picker for the selected related type, limited to documents with EFFECTIVE T
   * and SUSPENDED F. The chosen document's number is written into relDocNumField, and the field is
   * cleared when select returns null.
   */
  private class RelDocButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // With no type in the combo, for example before any mode is selected, the button does
      // nothing.
      if (relDocTypeCombo.getSelectedItem() == null)
        return;
      String relDocType =
          ( (CodeValue) relDocTypeCombo.getSelectedItem()).code.toString();
      // An empty type code is reported as a required field, and focus returns to the combo.
      if (relDocType.length() == 0) {
        JOptionPane.showMessageDialog(BoxStatusValidateFrame.this,
                                        MessageFormat.format(
                                            DataModel.getDefault().getSentence(
            "MSG_FIELD_IS_REQUIRED"),
                                            DataModel.getDefault().getCaption(
                                                "BXN.REL_DOC_TYPE")),
                                        BoxStatusValidateFrame.this.getTitle(),
                                        JOptionPane.ERROR_MESSAGE);

        relDocTypeCombo.requestFocusInWindow();
        return;
      }

      // The number is read from a field named after the type, so type GDN reads GDN_NUM. This
      // local String shadows the text field, which is reached through BoxStatusValidateFrame.this
      // below.
      String relDocNumField = relDocType + "_NUM";

      ConditionTree filterTree = new ConditionTree();
      filterTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode effectiveNode =
          new ConditionLeafNode("EFFECTIVE", 22, "=");
      effectiveNode.setString("T");
      filterTree.addChildLast(filterTree.getRoot(), effectiveNode);

      ConditionLeafNode suspendedNode =
          new ConditionLeafNode("SUSPENDED", 22, "=");
      suspendedNode.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), suspendedNode);

      RecordSet rs = null;
      if ( (rs = DocHelper.select(BoxStatusValidateFrame.this, relDocType,
                                  filterTree, false, true)) != null) {
        // Only the first record of the selection is used.
        BoxStatusValidateFrame.this.relDocRecord = rs.getRecord(0);
        BoxStatusValidateFrame.this.relDocNumField.setText(
            BoxStatusValidateFrame.this.relDocRecord.getField(relDocNumField).
            getString());
      } else {
        BoxStatusValidateFrame.this.relDocNumField.setText("");
      }
    }
  }

  private class ShowDetailAction extends AbstractAction {
    ShowDetailAction() {
      super(DataModel.getDefault().getCaption("DETAIL"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON,
                      new ImageIcon(this.getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/log.png")));
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption(
                        "DETAIL"));
    }

    public void actionPerformed(ActionEvent ev) {
      // Shows the related document of the current row, under the document type the row was
      // listed with.
      if (listDataSet.isEmpty())
        return;

      // Uses the same target as the double-click handler: this frame in single-task mode,
      // otherwise the work area.
      DocHelper.showByKey(Workbench.singleTask ?
                          BoxStatusValidateFrame.this :
                          Workbench.workArea,
                          listDataSet.getString("REL_DOC_TYPE"),
                          new Object[] {
                          listDataSet.getBigDecimal("REL_DOC_UNIT_ID"),
                          listDataSet.getString("REL_DOC_NUM")});
    }
  }

  /**
   * Uploads a file from the configured data collector, parses it with the named format, and adds a
   * row for each box code not yet listed. Parsing and the loop run on a separate thread, while
   * each insertion runs on the event thread through invokeAndWait. stopFlag is shared with the
   * ProcessingDialog. The worker continues while it holds 0, and after a failed record it waits on
   * it for a new value.
   */
  private class ListImportFromDcAction
      extends AbstractAction {

    ListImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON,
                      new ImageIcon(this.getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/import.png")));
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      // Any row still being edited is posted first, so the import starts from a posted dataset.
      if (BoxStatusValidateFrame.this.listDataSet.isEditing())
        BoxStatusValidateFrame.this.listDataSet.post();

      final ObjectHolder stopFlag = new ObjectHolder();
      // The loop continues only while the holder contains 0. The same holder is handed to the
      // progress dialog in start below.
      stopFlag.object = 0;
      final ProcessingDialog progressDialog = new ProcessingDialog();
      // The thread is not started here. It is passed to progressDialog.start together with
      // stopFlag.
      Thread worker = new Thread(new Runnable() {
          public void run() {
            String errorMessage = null;
            try {
              String dataFileName = DataCollectorFactory.getDevice(
                  deviceName).uploadFile();
              // The format file name gets the .format suffix and is loaded as a resource. It is
              // closed once FormattedData has read it.
              InputStream formatFile =
                  ResourceLocater.loadStream(formatFileName + ".format");
              FormattedData formatData = new FormattedData(formatFile);
              formatFile.close();
              FileInputStream dataFile = new FileInputStream(dataFileName);
              // The uploaded data file is parsed against the format, and each resulting record
              // supplies one BOX_CODE.
              formatData.load(dataFile);
              dataFile.close();
              RecordSet records = formatData.getData();
              // The locate pattern is keyed on BOX_CODE and reused for every record of the file.
              DataRow boxLookupRow =
                  new DataRow(BoxStatusValidateFrame.this.listDataSet,
                              "BOX_CODE");

              int i = 0;
              // The loop also stops early once the flag no longer holds 0.
              while (i < records.recordCount() &&
                     ( (Integer) stopFlag.object).intValue() == 0) {

                // inserted starts true and is set false only by the catch inside the event-thread
                // task. Because invokeAndWait blocks, the value is final by the time it is read.
                final ObjectHolder inserted = new ObjectHolder();
                inserted.object = Boolean.valueOf(true);
                final Record r = records.getRecord(i);
                SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                    try {
                      String boxCode =
                          r.getField("BOX_CODE").getString();

                      boxLookupRow.setString("BOX_CODE", boxCode);
                      // Only an unlisted code gets a new row. Setting BOX_CODE runs the column
                      // listener, which loads that box's records and can throw, for example when
                      // the box has no match.
                      if (!BoxStatusValidateFrame.this.listDataSet.locate(
                          boxLookupRow, Locate.FIRST)) {
                        BoxStatusValidateFrame.this.listDataSet.insertRow(false);
                        BoxStatusValidateFrame.this.listDataSet.setString(
                            "BOX_CODE", boxCode);
                        // Posting completes the new row, so the next record's locate finds it and
                        // a duplicate code later in the file is skipped.
                        BoxStatusValidateFrame.this.listDataSet.post();
                      }
                    } catch (Exception ex) {
                      // On failure the pending insert is cancelled, the message goes to the dialog
                      // through request, and inserted becomes false so the worker waits for a
                      // decision.
                      BoxStatusValidateFrame.this.listDataSet.cancel();
                      progressDialog.request(ex.getMessage());
                      inserted.object = Boolean.valueOf(false);
                    }
                  }
                });
                // A record that was inserted or already listed moves the loop to the next index.
                if (( (Boolean) inserted.object).booleanValue()) {
                  i++;
                  continue;
                }
                // Waits on the shared holder until its value leaves 0. An interrupt ends the wait
                // early, and the value is then checked as it stands.
                synchronized (stopFlag) {
                  while (( (Integer) stopFlag.object).intValue() == 0) {
                    try {
                      stopFlag.wait();
                    } catch (InterruptedException ex) {
                      break;
                    }
                  }
                }
                // 2 retries the same index and 3 skips to the next. Any other value, including 0
                // after an interrupt, ends the loop and leaves the flag at 4.
                if ( ( (Integer) stopFlag.object).intValue() == 2) {
                  // retry the same record
                  stopFlag.object = Integer.valueOf(0);
                } else if ( ( (Integer) stopFlag.object).intValue() == 3) {
                  // skip this record
                  stopFlag.object = Integer.valueOf(0);
                  i++;
                } else {
                  stopFlag.object = Integer.valueOf(4);
                  break;
                }
              }
            } catch (Exception ex) {
              // An InterruptedException ends the import silently. Any other failure, such as an
              // upload or parse error, is formatted for display.
              if (! (ex instanceof InterruptedException))
                errorMessage = ExceptionFormat.format(ex);
            }
            try {
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  // On the event thread, the dialog closes and the dataset goes to its current row
                  // again.
                  progressDialog.close();
                  BoxStatusValidateFrame.this.listDataSet.goToRow(
                      BoxStatusValidateFrame.this.listDataSet.getRow());
                }
              });
            } catch (Exception ex) {
              // ignored
            }

            // The error message is queued after the progress dialog has closed, so it shows once
            // the dialog is gone.
            if (errorMessage != null) {
              final String message = errorMessage;
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  JOptionPane.showMessageDialog(BoxStatusValidateFrame.this,
                      message, 
                      BoxStatusValidateFrame.this.getTitle(),
                      JOptionPane.ERROR_MESSAGE);
                }
              });
            }
          }
        });
      // Starts the dialog with the loading message, the shared stopFlag and the worker thread.
      progressDialog.start(BoxStatusValidateFrame.this, stopFlag,
                           resourceBundle.getString(
          "MSG_LOADING_FROM_DATA_COLLECTOR"),
                           worker);
    }
  }
}
