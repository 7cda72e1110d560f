/*
 * Runs an internal frame that collects boxes into a list of box lines for one chosen warehouse and
 * sends that list to the AssortedBoxUnitBind service. In bind mode it also needs an owner unit; in
 * unbind mode it sends none. On first open a background WireWorker loads the color, spec and
 * edition lookup data and checks the user's permission, and its hook applies that data or closes
 * the frame. Each scanned box is fetched from the Box service, must be BXI enabled, and has its
 * lines added to listDataSet, a TdDataSet over detailDataSet. Validating the warehouse number sets
 * locAdopted and bstAdopted, which decide whether a location is typed, looked up from boxed stock,
 * or not used. Execute posts the list, and on success can open the resulting SAN document before
 * resetting the form.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysUnitHelper;
import com.jalratro.crosslink.logistics.box.intf.AssortedBoxUnitBind;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.intf.Location;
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
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class AssortedBoxUnitBindFrame extends FunctionFrame {
    private static ResourceBundle bundle
        = ResourceBundle.getBundle(AssortedBoxUnitBindFrame.class.getPackage()
        .getName() + ".Res");
    private javax.swing.JToolBar mainToolBar;
    private javax.swing.JButton closeButton;
    private javax.swing.JButton executeButton;
    private javax.swing.JPanel toolBarPanel;
    private javax.swing.JCheckBox sanDocCheckBox;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JPanel optionPanel;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JPanel cardPanel;
    private javax.swing.JPanel listPanel;
    private com.borland.dbswing.TableScrollPane tableScrollPane;
    private com.borland.dbswing.JdbTable listTable;
    private javax.swing.JPanel listFooterPanel;
    private javax.swing.JPanel lineCountPanel;
    private javax.swing.JLabel lineCountLabel;
    private com.borland.dbswing.JdbLabel lineCountValue;
    private javax.swing.JPanel footerCenterPanel;
    private javax.swing.JPanel southPanel;
    private javax.swing.JPanel westPanel;
    private javax.swing.JPanel inputPanel;
    private LocationInputPanel locationInputPanel;
    private BoxInputPanel boxInputPanel;
    private javax.swing.JLabel warehNumLabel;
    private javax.swing.JPanel warehNumPanel;
    private com.borland.dbswing.JdbTextField warehNumField;
    private com.borland.dbswing.JdbButton warehNumFindButton;
    private javax.swing.JLabel warehNameLabel;
    private com.borland.dbswing.JdbTextField warehNameField;
    private javax.swing.JLabel bindLabel;
    private javax.swing.JPanel bindModePanel;
    private javax.swing.ButtonGroup bindModeGroup;
    private javax.swing.JRadioButton bindRadio;
    private javax.swing.JRadioButton unbindRadio;
    private javax.swing.JPanel spacerPanel;
    private javax.swing.JLabel unitNumLabel;
    private javax.swing.JPanel unitNumPanel;
    private com.borland.dbswing.JdbTextField unitNumField;
    private com.borland.dbswing.JdbButton unitNumFindButton;
    private javax.swing.JToolBar listToolBar;
    private javax.swing.JButton deleteLineButton;
    private javax.swing.JButton clearLinesButton;

    /**
     * Set by checkPermission inside the opening worker and read by its hook; false closes the
     * frame.
     */
    private boolean permitted = false;
    /**
     * True until the first open's hook runs, so reopening the frame does not reload lookup data.
     */
    private boolean needsLoad = true;
    /**
     * When true, the warehouse, unit and location column validators return at once without doing
     * anything.
     */
    private boolean suppressEvents = false;
    /**
     * One worker shared by the opening load and by ExecuteAction; each use replaces its worker and
     * hook before start().
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Holds the single option row: warehouse id, number and name, and unit id, number and name.
     */
    private com.borland.dx.dataset.StorageDataSet optionDataSet;
    /**
     * Real storage for the box lines; listDataSet wraps it, and ListClearAction deletes from it
     * directly.
     */
    private com.borland.dx.dataset.StorageDataSet detailDataSet;
    private TdDataSet listDataSet;
    /**
     * Lookup rows behind the color, spec and edition pick lists of detailDataSet, filled by
     * applyLookupData.
     */
    private com.borland.dx.dataset.StorageDataSet colorDataSet;
    private com.borland.dx.dataset.StorageDataSet specDataSet;
    private com.borland.dx.dataset.StorageDataSet editionDataSet;
    /**
     * Last warehouse unit picked in the dialog or resolved by number; the warehouse validator
     * skips its lookup when the typed number equals this record's UNIT_NUM.
     */
    private Record warehRecord;
    /**
     * Same cache as warehRecord, for the owner unit field.
     */
    private Record unitRecord;
    /**
     * Location record used by the LOC_NUM validator; it is cleared right after each use, so every
     * non-empty value is looked up again.
     */
    private Record locationRecord;
    /**
     * Taken from the warehouse's LOC_ADOPTED flag; with bstAdopted it chooses how box lines get a
     * LOC_NUM and whether that column shows.
     */
    private boolean locAdopted = false;
    /**
     * Taken from the warehouse's BST_ADOPTED flag; with locAdopted true it makes the box listener
     * derive the location from boxed stock.
     */
    private boolean bstAdopted = false;

    /**
     * Builds the UI, then wires frame lifecycle, list edit events and box scanning. Layout errors
     * are printed, not thrown, so the frame is still created.
     */
    public AssortedBoxUnitBindFrame() {
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closing always goes through internalFrameClosing because the default close operation is
        // DO_NOTHING_ON_CLOSE.
        addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameClosing(InternalFrameEvent e) {
                // Events with no source are ignored rather than disposing the frame.
                if (e.getSource() == null)
                    return;

                // Stops any running load or bind before the frame is disposed.
                wireWorker.interrupt();
                dispose();
            }

            public void internalFrameOpened(InternalFrameEvent e) {
                // Only the first open triggers loading; needsLoad is cleared in the hook whether
                // or not applying succeeds.
                if (!needsLoad)
                    return;

                // Ties the worker to the frame title, westPanel and optionPanel while it runs.
                wireWorker.attachDesktop(getTitle(), 3, westPanel,
                    new Component[] {optionPanel});
                wireWorker.setWorker(new WireWorker.Worker() {
                    // Loads lookup data first, then checks permission; a throw from either goes to
                    // the corrector below and closes the frame.
                    public Object work() throws Throwable {
                        Object result = loadLookupData();
                        checkPermission();
                        return result;
                    }
                });
                wireWorker.setHook(new WireWorker.Hook() {
                    public void hook(Object result) {
                        // Detaches all three callbacks before anything else, so the closing
                        // corrector and resumer do not stay attached when ExecuteAction later
                        // reuses this worker with only a worker and hook.
                        wireWorker.setHook(null);
                        wireWorker.setCorrector(null);
                        wireWorker.setResumer(null);

                        needsLoad = false;

                        boolean lookupDataApplied = true;

                        try {
                            // applyLookupData casts the array built by loadLookupData, so the two
                            // must keep the same six indices.
                            applyLookupData(result);
                        } catch (Throwable t) {
                            lookupDataApplied = false;
                            JOptionPane.showMessageDialog(
                                AssortedBoxUnitBindFrame.this,
                                ExceptionFormat.format(t), getTitle(),
                                0);
                        }

                        // Closes when the user lacks the ASSORTED_BOX_UNIT_BIND permission or the
                        // lookup data could not be applied; refreshState still runs afterwards.
                        if (!permitted || !lookupDataApplied)
                            fireInternalFrameEvent(
                                InternalFrameEvent.INTERNAL_FRAME_CLOSING);

                        refreshState();
                    }
                });
                wireWorker.setCorrector(new WireWorker.Corrector() {
                    // Any failure while loading lookup data or checking permission closes the
                    // frame after detaching the callbacks.
                    public void correct(Throwable t) {
                        wireWorker.setHook(null);
                        wireWorker.setCorrector(null);
                        wireWorker.setResumer(null);

                        fireInternalFrameEvent(
                            InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                });
                wireWorker.setResumer(new WireWorker.Resumer() {
                    // A resume also closes the frame, after the same detaching as the hook and
                    // corrector.
                    public void resume() {
                        wireWorker.setHook(null);
                        wireWorker.setCorrector(null);
                        wireWorker.setResumer(null);

                        fireInternalFrameEvent(
                            InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                });
                wireWorker.start();
            }

            public void internalFrameClosed(InternalFrameEvent e) {
                // For each listed toolbar, disposes its top-level ancestor when that is a Window.
                javax.swing.JToolBar[] toolbars = new javax.swing.JToolBar[] {
                    mainToolBar
                };

                for (int i = 0; i < toolbars.length; ++i) {
                    Component comp = toolbars[i].getTopLevelAncestor();

                    if (comp instanceof Window)
                        ((Window)comp).dispose();
                }
            }
        });
        // Keeps the button states and line count current as rows are inserted or deleted in the
        // list.
        listDataSet.addEditListener(new EditAdapter() {
            public void inserted(DataSet ds) {
                refreshState();
            }

            public void deleted(DataSet ds) {
                refreshState();
            }

            public void deleting(DataSet ds) throws Exception {
                refreshState();
            }
        });
        // Handles a batch of scanned box codes. Boxes are processed in input order, and the first
        // failure shows its message and stops the batch.
        boxInputPanel.listener = new BoxInputListener() {
            public void input(RecordSet input) {
                // Input is ignored while the list table is not editable.
                if (!listTable.isEditable()) {
                    return;
                }

                String locNum = null;

                // The location panel shows only when locAdopted is true and bstAdopted false (see
                // refreshState), so only then must the user type a location. With both flags set,
                // locNum is filled per box from boxed stock below.
                if (locAdopted && locationInputPanel.isShowing()) {
                    if (locationInputPanel.getLocationData() == null) {
                        JOptionPane.showMessageDialog(
                            AssortedBoxUnitBindFrame.this,
                            MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
                            .getDefault().getCaption("WAREH_LOC.LOC_NUM")),
                            getTitle(), 0);

                        return;
                    }

                    locNum = locationInputPanel.getLocationData()
                        .getField("LOC_NUM").getString();
                }

                // One Box stub serves every code in this batch.
                Box boxProxy
                    = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
                    .newStub(Box.class);
                VariantHolder outputHolder = new VariantHolder();
                // Reused for every box; the server fills the sets, with index 0 supplying the
                // BXI_ENABLED flag and index 2 the box's lines.
                TransientRecordSet[] outputSets = new TransientRecordSet[4];

                outputSets[0] = new TransientRecordSet();
                outputSets[1] = new TransientRecordSet();
                outputSets[2] = new TransientRecordSet();
                outputHolder.value = outputSets;

                VariantHolder errCodeHolder = new VariantHolder();
                // Single-column row used to look up a BOX_CODE already in the list.
                DataRow boxCodeLocateRow = new DataRow(listDataSet,
                    new String[] {"BOX_CODE"});

                for (int i = 0; i < input.recordCount(); ++i) {
                    String boxCode = input.getRecord(i).getField("BOX_CODE")
                        .getString();

                    try {
                        // A false return carries the server's error code, which becomes the
                        // message shown to the user.
                        if (!boxProxy.get(boxCode, outputHolder, errCodeHolder)) {
                            throw new Exception((String)errCodeHolder.value);
                        }

                        // Only boxes whose header row has BXI_ENABLED true may be added.
                        if (!com.jalratro.workbench.types.BoolStr
                                .getBoolean(((RecordSet[])outputHolder.value)[0]
                                    .getRecord(0).getField("BXI_ENABLED")
                                    .getString())) {
                            throw new Exception(bundle.getString(
                                "MSG_BOX_MUST_BE_BXI_ENABLED"));
                        }

                        // Builds a filter BOX_CODE = boxCode and asks BoxedStock for that box's
                        // location; the LOC_NUM of the first returned record replaces any locNum
                        // from the panel.
                        if (locAdopted && bstAdopted) {
                            //auto input location

                            BoxedStock bstProxy = (new RMIProxy(Consumer
                                .getDefaultConsumer().getSession()))
                                .newStub(BoxedStock.class);
                            VariantHolder boxVarHolder = new VariantHolder();
                            boxVarHolder.value = new TransientRecordSet();
                            ConditionTree boxCndtnTree = new ConditionTree();
                            boxCndtnTree.setRoot(new ConditionJointNode("AND"));
                            ConditionLeafNode boxCodeCndtnLeaf = new ConditionLeafNode(
                                "BOX_CODE", 22, "=");
                            boxCodeCndtnLeaf.setString(boxCode);
                            boxCndtnTree.addChildLast(boxCndtnTree.getRoot(),
                                boxCodeCndtnLeaf);

                            HashMap boxCondition = new HashMap();
                            boxCondition.put("filter", boxCndtnTree);

                            if (!bstProxy.listLocation(1,
                                    boxCondition, boxVarHolder, errCodeHolder)) {
                                throw new Exception(bundle.getString(
                                    "MSG_BOX_LOCATION_NOT_FOUND_IN_WAREHOUSE"));
                            }

                            locNum = ((RecordSet)boxVarHolder.value)
                                .getRecord(0).getField("LOC_NUM").getString();
                        }

                        //build record set
                        RecordSet fromSrv = ((RecordSet[])outputHolder.value)[2];
                        // The server's format is cloned so appending BOX.BOX_CODE does not change
                        // the format of fromSrv itself.
                        RecordFormat format = (RecordFormat)fromSrv.getFormat()
                            .clone();

                        format.appendField(new RecordFieldFormat("BOX.BOX_CODE"));

                        RecordSet boxLines = new RecordSet(format);

                        RecordSetHelper.loadFromRecordSet(boxLines, fromSrv);

                        // The server lines carry no box code, so each line is stamped with the
                        // scanned code to keep lines grouped by box.
                        for (int j = 0; j < boxLines.recordCount(); ++j) {
                            boxLines.getRecord(j).getField("BOX_CODE")
                                .setString(boxCode);
                        }

                        boxCodeLocateRow.setString("BOX_CODE", boxCode);

                        // A box already in the list is skipped without a message. Example:
                        // scanning A, B, C while B is listed adds lines for A and C only.
                        if (!listDataSet.locate(boxCodeLocateRow,
                                Locate.FIRST)) {
                            DataSetHelper.loadFromRecordSet(listDataSet,
                                boxLines);

                            // Walks every row of the list, but only the lines of this box get
                            // this box's locNum. With locAdopted but no typed or derived value,
                            // locNum stays null.
                            if (locAdopted) {
                                listDataSet.first();

                                while (listDataSet.inBounds()) {
                                    if (boxCode.equals(listDataSet.getString("BOX_CODE")))
                                        listDataSet.setString("LOC_NUM", locNum);
                                    listDataSet.next();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Stops at the failing box. Boxes added earlier in the loop stay in the
                        // list, and the post and refreshState below are skipped.
                        JOptionPane.showMessageDialog(
                            AssortedBoxUnitBindFrame.this, e.getMessage(),
                            getTitle(), 0);

                        return;
                    }
                }

                // Commits the LOC_NUM edits made above before the buttons and line count are
                // refreshed.
                listDataSet.post();
                refreshState();
                outputHolder = null;
            }
        };
        pack();
    }

    /**
     * Builds the columns of detailDataSet and optionDataSet, wraps detailDataSet in listDataSet,
     * then lays out the toolbar, option panel, list and input panels. The actions are field
     * initializers, so they already exist here.
     */
    private void initComponents() throws Exception {
        GridBagConstraints gridBagConstraints;

        optionDataSet = new com.borland.dx.dataset.StorageDataSet();
        detailDataSet = new com.borland.dx.dataset.StorageDataSet();
        colorDataSet = new com.borland.dx.dataset.StorageDataSet();
        specDataSet = new com.borland.dx.dataset.StorageDataSet();
        editionDataSet = new com.borland.dx.dataset.StorageDataSet();

        // Each column's model names a table.column in the data dictionary; the column name used in
        // code is the part after the dot.
        com.borland.dx.dataset.Column boxDataSetBoxCodeColumn = new com.borland.dx.dataset.Column();

        boxDataSetBoxCodeColumn.setModel("BOX.BOX_CODE");

        com.borland.dx.dataset.Column boxDataSetProdIdColumn = new com.borland.dx.dataset.Column();

        // setVisible(0) hides a column from the table while keeping its value in each row.
        boxDataSetProdIdColumn.setVisible(0);
        boxDataSetProdIdColumn.setModel("BOX_DTL.PROD_ID");

        com.borland.dx.dataset.Column boxDataSetProdCodeColumn = new com.borland.dx.dataset.Column();

        boxDataSetProdCodeColumn.setModel("PRODUCT.PROD_CODE");

        com.borland.dx.dataset.Column boxDataSetProdClsIdColumn = new com.borland.dx.dataset.Column();

        boxDataSetProdClsIdColumn.setVisible(0);
        boxDataSetProdClsIdColumn.setModel("BOX.PROD_CLS_ID");

        com.borland.dx.dataset.Column boxDataSetProdClsCodeColumn = new com.borland.dx.dataset.Column();

        boxDataSetProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        com.borland.dx.dataset.Column boxDataSetProdNameColumn = new com.borland.dx.dataset.Column();

        boxDataSetProdNameColumn.setEditable(false);
        boxDataSetProdNameColumn.setModel("PROD_CLS.PROD_NAME");

        com.borland.dx.dataset.Column boxDataSetUidAdoptedColumn = new com.borland.dx.dataset.Column();

        boxDataSetUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
        boxDataSetUidAdoptedColumn.setEditable(false);
        boxDataSetUidAdoptedColumn.setVisible(0);

        com.borland.dx.dataset.Column boxDataSetSpecGrpIdColumn = new com.borland.dx.dataset.Column();

        boxDataSetSpecGrpIdColumn.setVisible(0);
        boxDataSetSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

        com.borland.dx.dataset.Column boxDataSetQtyDigitColumn = new com.borland.dx.dataset.Column();

        boxDataSetQtyDigitColumn.setVisible(0);
        boxDataSetQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

        com.borland.dx.dataset.Column boxDataSetColorIdColumn = new com.borland.dx.dataset.Column();

        boxDataSetColorIdColumn.setModel("BOX.COLOR_ID");
        boxDataSetColorIdColumn.setVisible(0);

        com.borland.dx.dataset.Column boxColorColorCodeColumn = new com.borland.dx.dataset.Column();

        // COLOR_CODE is looked up in colorDataSet by matching the row's COLOR_ID; the load row
        // listener also writes it when rows are loaded.
        boxColorColorCodeColumn.setCustomEditable(true);
        boxColorColorCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                colorDataSet, new String[] {"COLOR_ID"},
                new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"},
                "COLOR_CODE", true));
        boxColorColorCodeColumn.setModel("COLOR.COLOR_CODE");
        boxColorColorCodeColumn.setCalcType(3);

        com.borland.dx.dataset.Column boxColorColorNameColumn = new com.borland.dx.dataset.Column();

        boxColorColorNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                colorDataSet, new String[] {"COLOR_ID"},
                new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"},
                "COLOR_NAME", true));
        boxColorColorNameColumn.setModel("COLOR.COLOR_NAME");
        boxColorColorNameColumn.setCalcType(3);
        boxColorColorNameColumn.setEditable(false);

        com.borland.dx.dataset.Column boxProdEditionColumn = new com.borland.dx.dataset.Column();

        boxProdEditionColumn.setModel("PRODUCT.EDITION");
        boxProdEditionColumn.setVisible(0);

        com.borland.dx.dataset.Column boxEditionDescColumn = new com.borland.dx.dataset.Column();

        boxEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        boxEditionDescColumn.setEditable(false);
        // The edition description comes from editionDataSet by matching its CODE to the row's
        // EDITION.
        boxEditionDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                editionDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"EDITION"},
                "DESCRIPTION", true));

        com.borland.dx.dataset.Column boxSanLocIdColumn = new com.borland.dx.dataset.Column();

        boxSanLocIdColumn.setModel("SAN_BXI.LOC_ID");
        boxSanLocIdColumn.setVisible(0);

        com.borland.dx.dataset.Column boxLocLocNumColumn = new com.borland.dx.dataset.Column();

        boxLocLocNumColumn.setModel("WAREH_LOC.LOC_NUM");
        // Typing or setting a location number resolves LOC_ID through
        // ListDataSetLocNumColumnChangeListener.
        boxLocLocNumColumn.addColumnChangeListener(new ListDataSetLocNumColumnChangeListener());

        com.borland.dx.dataset.Column boxProdEgnTblEgnStrColumn = new com.borland.dx.dataset.Column();

        boxProdEgnTblEgnStrColumn.setVisible(0);
        boxProdEgnTblEgnStrColumn.setModel("EGN_TBL.EGN_STR");

        com.borland.dx.dataset.Column boxSatIdColumn = new com.borland.dx.dataset.Column();

        boxSatIdColumn.setVisible(0);
        boxSatIdColumn.setModel("BOX.SAT_ID");

        com.borland.dx.dataset.Column boxSatSatNumColumn = new com.borland.dx.dataset.Column();

        boxSatSatNumColumn.setModel("SAT.SAT_NUM");

        com.borland.dx.dataset.Column boxBxiUnitQtyColumn = new com.borland.dx.dataset.Column();

        boxBxiUnitQtyColumn.setModel("BOX_BXI.UNIT_QTY");
        boxBxiUnitQtyColumn.setVisible(0);

        com.borland.dx.dataset.Column boxProdSpecIdColumn = new com.borland.dx.dataset.Column();

        boxProdSpecIdColumn.setVisible(0);
        boxProdSpecIdColumn.setModel("PRODUCT.SPEC_ID");

        com.borland.dx.dataset.Column boxProdSpecSpecCodeColumn = new com.borland.dx.dataset.Column();

        // The three spec pick lists all match the row's SPEC_ID in specDataSet and differ only in
        // the column they display.
        boxProdSpecSpecCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                specDataSet, new String[] {"SPEC_ID"},
                new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"},
                "SPEC_CODE", true));
        boxProdSpecSpecCodeColumn.setVisible(0);
        boxProdSpecSpecCodeColumn.setModel("SPEC.SPEC_CODE");
        boxProdSpecSpecCodeColumn.setCalcType(3);

        com.borland.dx.dataset.Column boxProdSpecSpecNumColumn = new com.borland.dx.dataset.Column();

        boxProdSpecSpecNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                specDataSet, new String[] {"SPEC_ID"},
                new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"},
                "SPEC_NUM", true));
        boxProdSpecSpecNumColumn.setVisible(0);
        boxProdSpecSpecNumColumn.setModel("SPEC.SPEC_NUM");
        boxProdSpecSpecNumColumn.setCalcType(3);

        com.borland.dx.dataset.Column boxProdSpecSpecNameColumn = new com.borland.dx.dataset.Column();

        boxProdSpecSpecNameColumn.setEditable(false);
        boxProdSpecSpecNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                specDataSet, new String[] {"SPEC_ID"},
                new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"},
                "SPEC_NAME", true));
        boxProdSpecSpecNameColumn.setModel("SPEC.SPEC_NAME");
        boxProdSpecSpecNameColumn.setCalcType(3);

        com.borland.dx.dataset.Column boxDtlQtyColumn = new com.borland.dx.dataset.Column();

        boxDtlQtyColumn.setModel("BOX_DTL.QTY");

        // Sets the storage columns; the names listed in applyLookupData's key and value columns
        // must match these.
        detailDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                boxDataSetBoxCodeColumn, boxDataSetProdIdColumn,
                boxDataSetProdCodeColumn, boxDataSetProdClsIdColumn,
                boxDataSetProdClsCodeColumn, boxDataSetProdNameColumn,
                boxDataSetUidAdoptedColumn, boxDataSetSpecGrpIdColumn,
                boxDataSetQtyDigitColumn, boxDataSetColorIdColumn,
                boxColorColorCodeColumn, boxColorColorNameColumn,
                boxProdEditionColumn, boxEditionDescColumn, boxSanLocIdColumn,
                boxLocLocNumColumn, boxProdEgnTblEgnStrColumn, boxSatIdColumn,
                boxSatSatNumColumn, boxBxiUnitQtyColumn, boxProdSpecIdColumn,
                boxProdSpecSpecCodeColumn, boxProdSpecSpecNumColumn,
                boxProdSpecSpecNameColumn, boxDtlQtyColumn
            });
        detailDataSet.open();
        // detailDataSet is not edited directly; rows reach it through listDataSet.
        detailDataSet.setEditable(false);
        listDataSet = new TdDataSet();
        // The load row listener is added before the data set is attached, so it applies to every
        // row that listDataSet loads.
        listDataSet.addLoadRowListener(new ListTdDataSetLoadRowListener());
        listDataSet.setDataSet(detailDataSet);

        com.borland.dx.dataset.Column optWarehIdColumn = new com.borland.dx.dataset.Column();

        optWarehIdColumn.setModel("WAREH.WAREH_ID");
        optWarehIdColumn.setVisible(0);

        com.borland.dx.dataset.Column optWarehWarehNumColumn = new com.borland.dx.dataset.Column();

        // Custom edit opens the warehouse selection dialog from the find button; the change
        // listener validates typed or picked numbers.
        optWarehWarehNumColumn.setCustomEditable(true);
        optWarehWarehNumColumn.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
        optWarehWarehNumColumn.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
        optWarehWarehNumColumn.setModel("WAREH.WAREH_NUM");

        com.borland.dx.dataset.Column optWarehWarehNameColumn = new com.borland.dx.dataset.Column();

        optWarehWarehNameColumn.setEditable(false);
        optWarehWarehNameColumn.setModel("WAREH.WAREH_NAME");

        com.borland.dx.dataset.Column optUnitIdColumn = new com.borland.dx.dataset.Column();

        optUnitIdColumn.setVisible(0);
        optUnitIdColumn.setModel("SYS_UNIT_OWNER.UNIT_ID");

        com.borland.dx.dataset.Column optUnitNumColumn = new com.borland.dx.dataset.Column();

        // Same custom edit plus validation pairing as the warehouse number, for the owner unit.
        optUnitNumColumn.setCustomEditable(true);
        optUnitNumColumn.addColumnCustomEditListener(new OptionDataSetUnitNumColumnCustomEditListener());
        optUnitNumColumn.addColumnChangeListener(new OptionDataSetUnitNumColumnChangeListener());
        optUnitNumColumn.setModel("SYS_UNIT_OWNER.UNIT_NUM");

        com.borland.dx.dataset.Column optUnitUnitNameColumn = new com.borland.dx.dataset.Column();

        optUnitUnitNameColumn.setEditable(false);
        optUnitUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

        optionDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                optWarehIdColumn, optWarehWarehNumColumn,
                optWarehWarehNameColumn, optUnitIdColumn, optUnitNumColumn,
                optUnitUnitNameColumn
            });
        // Opened here so the option fields can bind to its single row.
        optionDataSet.open();
        setTitle(bundle.getString("ASSORTED_BOX_UNIT_BIND"));
        setResizable(true);
        setIconifiable(true);
        setMaximizable(true);
        setClosable(true);
        // Routes every close request through the internalFrameClosing listener, which interrupts
        // the worker first.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        mainToolBar = new javax.swing.JToolBar(DataModel.getDefault()
                .getCaption("TOOL_BAR"));

        getContentPane().add(mainToolBar, java.awt.BorderLayout.NORTH);

        closeButton = new javax.swing.JButton();
        closeButton.setAction(closeAction);
        // The action supplies text and icon; clearing the text leaves an icon-only button with the
        // caption as tooltip.
        closeButton.setText("");
        mainToolBar.add(closeButton);

        mainToolBar.addSeparator();
        executeButton = new javax.swing.JButton();
        executeButton.setAction(executeAction);
        executeButton.setText("");
        mainToolBar.add(executeButton);

        toolBarPanel = new javax.swing.JPanel();
        toolBarPanel.setLayout(new java.awt.BorderLayout());
        mainToolBar.add(toolBarPanel);

        // When checked at the moment a bind succeeds, the returned SAN document is shown; the hook
        // then unchecks it.
        sanDocCheckBox = new javax.swing.JCheckBox();
        sanDocCheckBox.setText(bundle.getString("MSG_DISPLAY_SAN_DOC"));
        mainToolBar.add(sanDocCheckBox);

        splitPane = new javax.swing.JSplitPane();
        splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        splitPane.setOneTouchExpandable(true);
        getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);

        optionPanel = new javax.swing.JPanel();
        optionPanel.setBorder(new javax.swing.border.TitledBorder(null,
                DataModel.getDefault().getCaption("OPTION"),
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        splitPane.setTopComponent(optionPanel);

        java.awt.GridBagLayout gridBagLayout3 = new java.awt.GridBagLayout();

        // Rows and columns sized 5 act as fixed gaps between the labelled fields.
        gridBagLayout3.rowHeights = new int[] {0, 5, 0, 5};
        gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        optionPanel.setLayout(gridBagLayout3);

        warehNumLabel = new javax.swing.JLabel();
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        optionPanel.add(warehNumLabel, gridBagConstraints);

        warehNumPanel = new javax.swing.JPanel();
        warehNumPanel.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        optionPanel.add(warehNumPanel, gridBagConstraints);

        warehNumField = new com.borland.dbswing.JdbTextField();
        warehNumField.setDataSet(optionDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehNumPanel.add(warehNumField);

        warehNumFindButton = new com.borland.dbswing.JdbButton();
        warehNumFindButton.setDataSet(optionDataSet);
        warehNumFindButton.setColumnName("WAREH_NUM");
        warehNumFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        warehNumFindButton.setIcon(new javax.swing.ImageIcon(getClass()
                .getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehNumPanel.add(warehNumFindButton,
            java.awt.BorderLayout.EAST);

        warehNameLabel = new javax.swing.JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        optionPanel.add(warehNameLabel, gridBagConstraints);

        warehNameField = new com.borland.dbswing.JdbTextField();
        warehNameField.setDataSet(optionDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        warehNameField.setColumns(16);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        optionPanel.add(warehNameField, gridBagConstraints);

        bindLabel = new javax.swing.JLabel();
        bindLabel.setText(DataModel.getDefault().getLabel("BIND"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        optionPanel.add(bindLabel, gridBagConstraints);

        bindModePanel = new javax.swing.JPanel();

        java.awt.GridBagLayout gridBagLayout4 = new java.awt.GridBagLayout();

        gridBagLayout4.columnWidths = new int[] {0, 0};
        gridBagLayout4.rowHeights = new int[] {0};
        bindModePanel.setLayout(gridBagLayout4);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        optionPanel.add(bindModePanel, gridBagConstraints);

        // The group makes bind and unbind mutually exclusive; applyLookupData selects bind once
        // the data is loaded.
        bindModeGroup = new javax.swing.ButtonGroup();
        bindRadio = new javax.swing.JRadioButton();
        bindModeGroup.add(bindRadio);
        bindRadio.setText(DataModel.getDefault().getCaption("BIND"));
        bindRadio.addItemListener(new BindRadioItemListener());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        bindModePanel.add(bindRadio, gridBagConstraints);

        unbindRadio = new javax.swing.JRadioButton();
        bindModeGroup.add(unbindRadio);
        unbindRadio.setText(DataModel.getDefault().getCaption("UNBIND"));
        unbindRadio.addItemListener(new UnBindRadioItemListener());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        bindModePanel.add(unbindRadio, gridBagConstraints);

        spacerPanel = new javax.swing.JPanel();
        spacerPanel.setLayout(new java.awt.BorderLayout());
        unitNumLabel = new javax.swing.JLabel();
        unitNumLabel.setText(DataModel.getDefault()
            .getLabel("SYS_UNIT_OWNER.UNIT_NUM"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        optionPanel.add(unitNumLabel, gridBagConstraints);

        unitNumPanel = new javax.swing.JPanel();
        unitNumPanel.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        optionPanel.add(unitNumPanel, gridBagConstraints);

        unitNumField = new com.borland.dbswing.JdbTextField();
        unitNumField.setDataSet(optionDataSet);
        unitNumField.setColumnName("UNIT_NUM");
        unitNumPanel.add(unitNumField);

        unitNumFindButton = new com.borland.dbswing.JdbButton();
        unitNumFindButton.setDataSet(optionDataSet);
        unitNumFindButton.setColumnName("UNIT_NUM");
        unitNumFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        unitNumFindButton.setIcon(new javax.swing.ImageIcon(getClass()
                .getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        unitNumPanel.add(unitNumFindButton, java.awt.BorderLayout.EAST);

        bottomPanel = new javax.swing.JPanel();
        bottomPanel.setLayout(new java.awt.BorderLayout());
        splitPane.setBottomComponent(bottomPanel);

        cardPanel = new javax.swing.JPanel();
        // A card layout holding only the list card.
        cardPanel.setLayout(new java.awt.CardLayout());
        bottomPanel.add(cardPanel, java.awt.BorderLayout.CENTER);

        listPanel = new javax.swing.JPanel();
        listPanel.setBorder(new javax.swing.border.TitledBorder(null,
                DataModel.getDefault().getCaption("LIST"),
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        listPanel.setLayout(new java.awt.BorderLayout());
        listPanel.setName("listPanel");
        cardPanel.add(listPanel, listPanel.getName());

        listToolBar = new javax.swing.JToolBar(DataModel.getDefault()
                .getCaption("TOOL_BAR"));
        listPanel.add(listToolBar, java.awt.BorderLayout.NORTH);

        deleteLineButton = new javax.swing.JButton();
        deleteLineButton.setAction(deleteAction);
        deleteLineButton.setText("");
        listToolBar.add(deleteLineButton);

        clearLinesButton = new javax.swing.JButton();
        clearLinesButton.setAction(clearAction);
        clearLinesButton.setText("");
        listToolBar.add(clearLinesButton);

        tableScrollPane = new com.borland.dbswing.TableScrollPane();
        listPanel.add(tableScrollPane);

        listTable = new com.borland.dbswing.JdbTable();
        listTable.setName("listTable");
        listTable.setDataSet(listDataSet);
        tableScrollPane.setViewportView(listTable);
        // Sizes the list for about 12 rows and a width of 38 row heights, so it scales with the
        // table's font.
        tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight()
                * 38, listTable.getRowHeight() * 12));

        listFooterPanel = new javax.swing.JPanel();
        listFooterPanel.setLayout(new java.awt.BorderLayout());
        listPanel.add(listFooterPanel, java.awt.BorderLayout.SOUTH);

        lineCountPanel = new javax.swing.JPanel();

        java.awt.GridBagLayout gridBagLayout2 = new java.awt.GridBagLayout();

        gridBagLayout2.rowHeights = new int[] {0};
        gridBagLayout2.columnWidths = new int[] {0, 0};
        lineCountPanel.setLayout(gridBagLayout2);
        listFooterPanel.add(lineCountPanel, java.awt.BorderLayout.EAST);

        lineCountLabel = new javax.swing.JLabel();
        lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
        lineCountPanel.add(lineCountLabel, gridBagConstraints);

        lineCountValue = new com.borland.dbswing.JdbLabel();
        // Placeholder until refreshState writes the real row count.
        lineCountValue.setText("0");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
        lineCountPanel.add(lineCountValue, gridBagConstraints);

        footerCenterPanel = new javax.swing.JPanel();
        listFooterPanel.add(footerCenterPanel, java.awt.BorderLayout.CENTER);

        southPanel = new javax.swing.JPanel();
        southPanel.setLayout(new java.awt.BorderLayout());
        getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);

        westPanel = new javax.swing.JPanel();
        westPanel.setLayout(new java.awt.BorderLayout());
        southPanel.add(westPanel, java.awt.BorderLayout.WEST);

        inputPanel = new javax.swing.JPanel();
        inputPanel.setBorder(new javax.swing.border.TitledBorder(null,
                DataModel.getDefault().getCaption("INPUT"),
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        inputPanel.setLayout(new java.awt.BorderLayout());
        southPanel.add(inputPanel, java.awt.BorderLayout.CENTER);

        locationInputPanel = new com.jalratro.crosslink.assistant.client.LocationInputPanel();
        // Hidden until refreshState finds a warehouse with locAdopted true and bstAdopted false.
        locationInputPanel.setVisible(false);
        inputPanel.add(locationInputPanel, java.awt.BorderLayout.LINE_START);

        boxInputPanel = new com.jalratro.crosslink.assistant.client.BoxInputPanel();
        // Its listener is set in the constructor, after this panel exists.
        inputPanel.add(boxInputPanel, java.awt.BorderLayout.CENTER);
    }

    /**
     * Collects in one array everything applyLookupData needs: three lookup record sets (colors,
     * specs, EDITION codes) followed by spec values, spec captions and the default spec number.
     */
    private Object loadLookupData() throws Exception {
        Object[] result = new Object[6];

        result[0] = ColorHelper.getRecordSet();
        result[1] = SpecHelper.getRecordSet();
        result[2] = SysCodeHelper.getRecordSet("EDITION");
        result[3] = SpecHelper.getSpecValues();
        result[4] = SpecHelper.getSpecCaptions();
        result[5] = SpecHelper.getDefaultSpecNumber();

        return result;
    }

    /**
     * Loads the three pick list data sets, then configures the table headers and listDataSet from
     * the remaining entries. The casts follow loadLookupData's order; a different shape throws,
     * and the opening hook then closes the frame.
     */
    private void applyLookupData(Object lookupData) throws Exception {
        Object[] result = (Object[])lookupData;

        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet)result[0]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet)result[1]);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet)result[2]);

        listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        listTable
            .setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        // Defines the key columns and the columns that go with each key; PROD_CLS_CODE's group
        // also carries BOX_CODE, so lines of different boxes stay separate.
        listDataSet
            .setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=BOX_CODE;PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "LOC_NUM:#*=LOC_ID", "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
            });
        // QTY is the only value column and the only one left enabled for editing.
        listDataSet.setValueColumns(new String[] {"QTY=#S"});
        listDataSet.setEnabledValueColumns(new String[] {"QTY"});
        // SPEC_NUM is the expanded key; its values, captions and default spec number come from
        // entries 3, 4 and 5.
        listDataSet
            .setExpandedKeyValues((ArrayList)result[3]);
        listDataSet
            .setExpandedKeyCaptions((HashMap)result[4]);
        listDataSet.setExpandedKeyName("SPEC_NUM");
        listDataSet.setDefaultExpandedKeyValue((Variant)result[5]);
        // Selecting bind fires BindRadioItemListener, which enables the unit field and its find
        // button.
        bindRadio.setSelected(true);
        boxInputPanel.setNegativeSwitchable(false);
    }

    /**
     * Keeps only the boolean result in permitted; the message returned by the helper is not used.
     */
    private void checkPermission() throws Exception {
        VariantHolder messageHolder = new VariantHolder();

        permitted = SysUserPaHelper.validate(null, "ASSORTED_BOX_UNIT_BIND",
                Global.UNKNOWN_ID, messageHolder);
    }

    /**
     * Re-derives the UI state from listDataSet and the warehouse flags. Example: locAdopted true
     * and bstAdopted false shows the location panel and the LOC_NUM column; both true hides the
     * panel but shows the column; locAdopted false hides both.
     */
    private void refreshState() {
        // Delete, clear and execute are disabled while the list is empty, so those actions never
        // run on zero rows from the buttons.
        deleteAction.setEnabled(listDataSet.getRowCount() > 0);
        clearAction.setEnabled(listDataSet.getRowCount() > 0);
        executeAction.setEnabled(listDataSet.getRowCount() > 0);
        lineCountValue.setText(String.valueOf(listDataSet.rowCount()));
        locationInputPanel.setVisible(locAdopted && !bstAdopted);

        if (locAdopted) {
            listDataSet.getColumn("LOC_NUM").setVisible(1);
        } else {
            listDataSet.getColumn("LOC_NUM").setVisible(0);
        }
    }

    /**
     * Instance field initializers run before the constructor body, so these actions exist when
     * initComponents attaches them to buttons.
     */
    private CloseAction closeAction = new CloseAction();
    private ExecuteAction executeAction = new ExecuteAction();
    private ListDeleteAction deleteAction = new ListDeleteAction();
    private ListClearAction clearAction = new ListClearAction();

    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            // Icons are loaded only at run time, not inside a GUI builder.
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/close.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Closing from the button takes the same path as the frame's own close control.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    private class ExecuteAction extends AbstractAction {
        public ExecuteAction() {
            super(DataModel.getDefault().getCaption("RUN"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/run.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
        }

        /**
         * Checks the options, then sends the list to the service in the shared worker. On success
         * the hook resets the form for the next batch; on failure the worker's handling applies,
         * since no corrector is set here.
         */
        public void actionPerformed(ActionEvent e) {
            if (bindRadio.isSelected()) {
                // Bind mode requires an owner unit number; the check stops here with a message and
                // nothing is sent.
                if (optionDataSet.getString("UNIT_NUM").length() == 0) {
                    JOptionPane
                        .showMessageDialog(AssortedBoxUnitBindFrame.this,
                                MessageFormat.format(DataModel.getDefault()
                                    .getSentence("MSG_FIELD_IS_REQUIRED"),
                                    DataModel.getDefault().getCaption(
                                            "SYS_UNIT_OWNER.UNIT_NUM")),
                                getTitle(), 0);

                    return;
                }
            } else {
                // In unbind mode any unit number still in the options is cleared before sending.
                if (optionDataSet.getString("UNIT_NUM").length() > 0) {
                    optionDataSet.setAssignedNull("UNIT_NUM");
                }
            }

            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    // The ids come from the option row filled by the warehouse and unit
                    // validators.
                    BigDecimal serviceComputerId = optionDataSet
                        .getBigDecimal("WAREH_ID");
                    BigDecimal serviceOperatorId = optionDataSet
                        .getBigDecimal("UNIT_ID");
                    HashMap arguments = new HashMap();
                    RecordSet dataSet = new RecordSet();

                    // Serializes the current list rows into dataSet for the call.
                    DataSetHelper.saveToRecordSet(listDataSet, dataSet, true,
                        null);

                    AssortedBoxUnitBind service
                        = (new RMIProxy(Consumer
                        .getDefaultConsumer().getSession()))
                        .newStub(AssortedBoxUnitBind.class);
                    VariantHolder outputHolder = new VariantHolder();
                    VariantHolder errCodeHolder = new VariantHolder();

                    // A false return throws with the service's error code as its message.
                    if (!service.bind(serviceComputerId, serviceOperatorId,
                            arguments, dataSet, outputHolder, errCodeHolder))
                        throw new Exception((String)errCodeHolder.value);

                    // The returned value becomes workerResult in the hook and is used as the key
                    // of the SAN document.
                    return outputHolder.value;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object workerResult) {
                    // The SAN document is opened only when the checkbox is ticked at the moment
                    // the bind succeeds.
                    if (sanDocCheckBox.isSelected()) {
                        DocHelper.showByKey(AssortedBoxUnitBindFrame.this,
                            "SAN", workerResult);
                    }

                    optionDataSet.setAssignedNull("WAREH_NUM");
                    optionDataSet.setAssignedNull("UNIT_NUM");
                    sanDocCheckBox.setSelected(false);
                    // Restores bind mode, which re-enables the unit field and find button.
                    bindRadio.setSelected(true);
                    // Removes every line and resets listDataSet, so the next batch starts from an
                    // empty list.
                    listDataSet.empty();
                    listDataSet.reset();
                    refreshState();
                }
            });
            wireWorker.start();
        }
    }

    private class ListDeleteAction extends AbstractAction {
        ListDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        /**
         * For a multi-row selection, the internal row ids are collected before anything is
         * deleted, because each delete shifts the visible indices. Example: with rows 2 and 5
         * selected, deleting row 2 moves the old row 5 to index 4, while its internal id still
         * finds it. Otherwise only the current row is deleted.
         */
        public void actionPerformed(ActionEvent e) {
            if (listTable.getSelectedRowCount() > 1) {
                int[] rows = listTable.getSelectedRows();
                long[] internalRows = new long[rows.length];

                for (int i = 0; i < rows.length; ++i) {
                    listDataSet.goToRow(rows[i]);
                    internalRows[i] = listDataSet.getInternalRow();
                }

                for (long row : internalRows) {
                    listDataSet.goToInternalRow(row);
                    listDataSet.deleteRow();
                }
            } else {
                listDataSet.deleteRow();
            }

            refreshState();
        }
    }


    private class ListClearAction extends AbstractAction {
        ListClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // Deletes from the storage under listDataSet, which removes every line whatever the
            // selection.
            detailDataSet.deleteAllRows();
            refreshState();
        }
    }

    private class OptionDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        /**
         * Opens the owner unit dialog limited to warehouse units (WH) and caches the first chosen
         * record in warehRecord. The returned number then passes the validator's cache check, so
         * no by-number lookup runs. Returns null when the dialog gives no data.
         */
        public Variant customEdit(DataSet ds, Column column) {
            RecordSet unitData
                = SysOwnerUnitSelectDialog.select(AssortedBoxUnitBindFrame.this,
                    (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                    "WH", null, false, true, "ASSORTED_BOX_UNIT_BIND");

            if (unitData != null) {
                warehRecord = unitData.getRecord(0);

                Variant editorValue = new Variant(Variant.STRING);

                editorValue.setString(warehRecord.getField("UNIT_NUM")
                    .getString());

                return editorValue;
            } else {
                return null;
            }
        }
    }

    private class BindRadioItemListener implements ItemListener {
        /**
         * Fires on both select and deselect. The group deselects the old button before selecting
         * the new one, so the listener fired last decides the state. Example: unbind to bind
         * clears and disables the unit, then this enables it again, leaving an empty but editable
         * field.
         */
        public void itemStateChanged(ItemEvent e) {
            unitNumField.setEditable(true);
            unitNumFindButton.setEnabled(true);
        }
    }

    private class UnBindRadioItemListener implements ItemListener {
        /**
         * Also fires on deselect, which is why leaving unbind mode clears the unit number too.
         */
        public void itemStateChanged(ItemEvent e) {
            optionDataSet.setAssignedNull("UNIT_NUM");
            unitNumField.setEditable(false);
            unitNumFindButton.setEnabled(false);
        }
    }

    private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Resolves a warehouse number into its id, name and location flags, and updates the
         * location panel and list columns through refreshState.
         */
        public void validate(DataSet ds, Column column, Variant value)
            throws Exception {
            if (suppressEvents)
                return;

            // An empty number clears the id, name and both flags, and detaches the location panel
            // from any warehouse.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("WAREH_ID");
                ds.setAssignedNull("WAREH_NAME");
                locAdopted = false;
                bstAdopted = false;
                locationInputPanel.setWarehouseId(null);
            } else {
                // Looks the number up only when no cached record exists or the cache holds a
                // different number. Example: after picking from the dialog, the typed value equals
                // warehRecord's number, so only the Warehouse call below runs.
                if (warehRecord == null ||
                        !warehRecord.getField("UNIT_NUM").getString()
                        .equals(value.getString())) {
                    VariantHolder warehHolder = new VariantHolder();

                    warehHolder.value = new TransientRecordSet();

                    VariantHolder errCodeHolder = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get((BigDecimal)Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID"),
                                value.toString(), "WH", true,
                                AssortedBoxUnitBindFrame.this, warehHolder,
                                errCodeHolder)) {
                            throw new Exception((String)errCodeHolder.value);
                        }

                        warehRecord = ((RecordSet)warehHolder.value).getRecord(0);
                        // Replaces the typed text with the number stored on the server.
                        value.setString(warehRecord.getField("UNIT_NUM")
                            .getString());
                    } catch (Exception e) {
                        // Wraps the failure so it is reported against warehNumField; the old value
                        // stays.
                        throw new DataAwareException(1004,
                            e.getMessage(), column, warehNumField);
                    }
                }

                Warehouse prxy
                    = (new RMIProxy(Consumer.getDefaultConsumer()
                    .getSession())).newStub(Warehouse.class);
                VariantHolder warehHolder = new VariantHolder();

                warehHolder.value = new TransientRecordSet();

                VariantHolder errCodeHolder = new VariantHolder();

                // Always fetches the full warehouse record to read LOC_ADOPTED and BST_ADOPTED; a
                // failure here throws a plain Exception rather than a DataAwareException.
                if (!prxy.get(warehRecord.getField("UNIT_ID").getNumber(),
                        warehHolder, errCodeHolder)) {
                    throw new Exception((String)errCodeHolder.value);
                }

                Record rec = ((RecordSet)warehHolder.value).getRecord(0);

                locAdopted = com.jalratro.workbench.types.BoolStr
                    .getBoolean(rec.getField("LOC_ADOPTED").getString());
                bstAdopted = com.jalratro.workbench.types.BoolStr
                    .getBoolean(rec.getField("BST_ADOPTED").getString());
                warehHolder = null;
                ds.setBigDecimal("WAREH_ID",
                    warehRecord.getField("UNIT_ID").getNumber());
                ds.setString("WAREH_NAME",
                    warehRecord.getField("UNIT_NAME").getString());

                // Gives the location panel the warehouse whose locations it should accept.
                locationInputPanel.setWarehouseId(ds.getBigDecimal(
                        "WAREH_ID"));
            }

            refreshState();
        }
    }

    private class OptionDataSetUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
        /**
         * Same as the warehouse dialog, but it offers units of type WH or PT and caches the choice
         * in unitRecord.
         */
        public Variant customEdit(DataSet ds, Column column) {
            RecordSet unitData
                = SysOwnerUnitSelectDialog.select(AssortedBoxUnitBindFrame.this,
                    (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                    "WH;PT", null, false, true, "ASSORTED_BOX_UNIT_BIND");

            if (unitData != null) {
                unitRecord = unitData.getRecord(0);

                Variant editorValue = new Variant(Variant.STRING);

                editorValue.setString(unitRecord.getField("UNIT_NUM").getString());

                return editorValue;
            } else {
                return null;
            }
        }
    }

    private class OptionDataSetUnitNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Resolves an owner unit number into UNIT_ID and UNIT_NAME, reusing unitRecord when its
         * number equals the value. Unlike the warehouse validator, it does not call refreshState.
         */
        public void validate(DataSet ds, Column column, Variant value)
            throws Exception {
            if (suppressEvents) {
                return;
            }

            // An empty number clears the unit id and name, so no unit is sent with the bind.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("UNIT_ID");
                ds.setAssignedNull("UNIT_NAME");
            } else {
                if (unitRecord == null ||
                        !unitRecord.getField("UNIT_NUM").getString()
                        .equals(value.getString())) {
                    VariantHolder unitHolder = new VariantHolder();

                    unitHolder.value = new TransientRecordSet();

                    VariantHolder errCodeHolder = new VariantHolder();

                    try {
                        // A typed number that does not match the cache is looked up with unit type
                        // WH, and the value is normalized to the server's number.
                        if (!SysUnitHelper.get((BigDecimal)Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID"),
                                value.toString(), "WH", true,
                                AssortedBoxUnitBindFrame.this, unitHolder,
                                errCodeHolder)) {
                            throw new Exception((String)errCodeHolder.value);
                        }

                        unitRecord = ((RecordSet)unitHolder.value).getRecord(0);
                        value.setString(unitRecord.getField("UNIT_NUM")
                            .getString());
                    } catch (Exception e) {
                        // Reported against unitNumField; the typed value is rejected.
                        throw new DataAwareException(1004,
                            e.getMessage(), column, unitNumField);
                    }
                }

                ds.setBigDecimal("UNIT_ID",
                    unitRecord.getField("UNIT_ID").getNumber());
                ds.setString("UNIT_NAME",
                    unitRecord.getField("UNIT_NAME").getString());
            }
        }
    }

    private class ListDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Resolves a LOC_NUM into LOC_ID within the warehouse currently in the option row. Any
         * pending edit of the data set is posted first.
         */
        public void validate(DataSet ds, Column column, Variant value)
            throws Exception {
            if (suppressEvents)
                return;

            ds.post();

            // An empty number clears LOC_ID.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("LOC_ID");
            } else {
                if (locationRecord == null ||
                        !locationRecord.getField("LOC_NUM").getString()
                        .equals(value.getString())) {
                    Location prxy
                        = (new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession())).newStub(Location.class);
                    VariantHolder warehLocHolder = new VariantHolder();

                    warehLocHolder.value = new TransientRecordSet();

                    VariantHolder errCodeHolder = new VariantHolder();

                    try {
                        // Looks the number up within the option row's WAREH_ID; a failure is
                        // reported against the list table.
                        if (!prxy.get(optionDataSet.getBigDecimal("WAREH_ID"),
                                value.getString(), warehLocHolder, errCodeHolder)) {
                            throw new Exception((String)errCodeHolder.value);
                        }

                        locationRecord = ((RecordSet)warehLocHolder.value)
                            .getRecord(0);
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                            e.getMessage(), column, listTable);
                    }
                }


                ds.setBigDecimal("LOC_ID",
                    locationRecord.getField("LOC_ID").getNumber());
                // Clearing the cache after each use means the equality check above never skips a
                // later lookup.
                locationRecord = null;
            }
        }
    }

    private class ListTdDataSetLoadRowListener implements LoadRowListener {
        /**
         * Fills each loaded row's COLOR_CODE from its COLOR_ID, then spreads the row's EGN_STR
         * into its QTY values.
         */
        public void loadRow(int rowNo, ReadWriteRow row) {
            try {
                // Any failure here, including a row with no usable COLOR_ID, is swallowed and
                // leaves COLOR_CODE unset, so one bad color does not stop the load.
                row.setString("COLOR_CODE", ColorHelper.getByColorId(
                        row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
                    .getString());
            } catch (Exception e) {
            }

            SpecHelper.fillInEigenString(row.getString("EGN_STR"), row,
                "QTY", true);
        }
    }
}
