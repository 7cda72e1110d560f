/*
 * Shows and edits the detail lines of one sales fair ballot in a single-table internal frame.
 * bindParent copies the ballot number, the fair number and name, and the ISSUED, VOTED,
 * MULTI_COLOR, MULTI_EDITION, MULTI_SPEC and RVT_ENABLED flags from the parent row. prepareData
 * and prepared load the color, edition and spec lookup data sets, and refreshColumnLayout then
 * sets the sort and the visible columns from those flags. A line is entered by product code or by
 * class code, typed or picked in a select dialog. The custom edit listeners cache the picked
 * record in currentProduct or currentProdCls, and the change listeners use and then clear it.
 * validateData completes each row before saving, and listEntity and flushEntity read and write the
 * lines through a SalesFairBallot stub keyed by the ballot number.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.sales.fair.intf.SalesFairBallot;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.Spec;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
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
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Sales fair ballot detail frame: the lines of one fair ballot, opened from the ballot
 * frame with bindParent; an issued ballot not voted yet takes new and changed lines.
 */
public class SalesFairBallotDetailFrame extends SingleDataSetFrame {

    private JTextField tfrNumField;
    private JLabel tfrNumLabel;
    private JTextField tfbNumField;
    private JLabel tfbNumLabel;
    /**
     * Lookup data sets filled in prepared. colorDataSet feeds the COLOR_CODE and COLOR_NAME pick
     * lists, editionDataSet feeds EDITION_DESC, and specDataSet feeds SPEC_CODE, SPEC_NUM and
     * SPEC_NAME. Each pick list writes the matching ID or code column of the detail row.
     */
    private StorageDataSet colorDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet booleanDataSet;
    private JLabel tfrNameLabel;
    private JTextField tfrNameField;

    /**
     * Ballot number copied in bindParent. listEntity and flushEntity send it to the server with
     * every call, and it stays null until bindParent has run.
     */
    private String tfbNum;
    /**
     * Read from the parent row's ISSUED and VOTED values in bindParent. Together they decide
     * whether the new, save and delete buttons are shown.
     */
    private boolean issued = false;
    private boolean voted = false;
    /**
     * Copied from the parent row in bindParent. refreshColumnLayout uses them to choose sort keys,
     * visible columns and editable columns. validateData uses them to decide which dimensions are
     * required and which are set to fixed values.
     */
    private boolean multiColor = false;
    private boolean multiEdition = false;
    private boolean multiSpec = false;
    /**
     * Decides only whether QTY is editable. refreshColumnLayout applies it.
     */
    private boolean rvtEnabled = false;

    /*
     * Records chosen in the select dialogs, consumed by the column change listeners.
     */
    private Record currentProduct = null;
    /**
     * Set by the class select dialog and cleared by the class change listener once its values have
     * been copied into the row. It plays the same role for PROD_CLS_CODE that currentProduct plays
     * for PROD_CODE.
     */
    private Record currentProdCls = null;
    /**
     * Document type passed, together with lookupParams, to every product and class lookup and to
     * both select dialogs.
     */
    private String docType = "TFR";
    /**
     * Filled in bindParent with the parent's TFR_NUM. The same map object is passed to every
     * product and class lookup and dialog, so later puts are seen by all of them.
     */
    private HashMap<String, Object> lookupParams = new HashMap<String, Object>();

    /**
     * Rebuilds the sort order, column visibility and editability from the three multi flags and
     * rvtEnabled. prepared calls it after the lookup data sets are loaded.
     */
    private void refreshColumnLayout() {
        String[] keys;

        // The sort keys follow the ballot's multi flags. When color, edition and spec all vary,
        // rows are entered per product and sorted by PROD_CODE. Otherwise they are sorted by class
        // plus each dimension that varies. For example, multiColor with multiSpec gives
        // PROD_CLS_CODE, COLOR_ID and SPEC_ID.
        if (multiColor && multiEdition && multiSpec) {
            keys = new String[] {
                    "PROD_CODE" // 1
            };
        } else if (multiColor && multiEdition && !multiSpec) {
            keys = new String[] {
                    "PROD_CLS_CODE", "COLOR_ID", "EDITION" // 3
            };
        } else if (multiColor && !multiEdition && multiSpec) {
            keys = new String[] {
                    "PROD_CLS_CODE", "COLOR_ID", "SPEC_ID" // 3
            };
        } else if (multiColor && !multiEdition && !multiSpec) {
            keys = new String[] {
                    "PROD_CLS_CODE", "COLOR_ID" // 2
            };
        } else if (!multiColor && multiEdition && multiSpec) {
            keys = new String[] {
                    "PROD_CLS_CODE", "EDITION", "SPEC_ID" // 3
            };
        } else if (!multiColor && multiEdition && !multiSpec) {
            keys = new String[] {
                    "PROD_CLS_CODE", "EDITION" // 2
            };
        } else if (!multiColor && !multiEdition && multiSpec) {
            keys = new String[] {
                    "PROD_CLS_CODE", "SPEC_ID" // 2
            };
        } else {
            // With no dimension varying, rows are entered by class and ordered by the class code
            // alone.
            keys = new String[] {
                    "PROD_CLS_CODE" // 1
            };
        }

        // All keys sort ascending. A new Java boolean array is already all false, so the loop
        // below only makes that explicit.
        boolean[] desc = new boolean[keys.length];

        for (int i = 0; i < desc.length; i++) {
            desc[i] = false;
        }

        // The descriptor is named UIDX$ and takes the default locale's name for string ordering.
        // The last argument is passed through as given.
        dataSet.setSort(new SortDescriptor("UIDX$", keys, desc,
                Locale.getDefault().toString(), 3));

        // Product codes are shown only when all three flags are set; in every other case the class
        // code is shown instead. The color, edition and spec names can be edited only in class
        // mode, because in product mode they come from the product.
        boolean prodCodeVisible = multiColor && multiEdition && multiSpec;

        dataSet.getColumn("PROD_CODE").setVisible(prodCodeVisible ? 1 : 0);
        dataSet.getColumn("PROD_CLS_CODE").setVisible(prodCodeVisible ? 0 : 1);
        dataSet.getColumn("COLOR_NAME").setVisible(multiColor ? 1 : 0);
        dataSet.getColumn("COLOR_NAME").setEditable(multiColor && !prodCodeVisible);
        dataSet.getColumn("EDITION_DESC").setVisible(multiEdition ? 1 : 0);
        dataSet.getColumn("EDITION_DESC").setEditable(multiEdition && !prodCodeVisible);
        dataSet.getColumn("SPEC_NAME").setVisible(multiSpec ? 1 : 0);
        dataSet.getColumn("SPEC_NAME").setEditable(multiSpec && !prodCodeVisible);

        // QTY can be edited only when RVT_ENABLED was true on the parent record.
        dataSet.getColumn("QTY").setEditable(rvtEnabled);

        // The table is detached and then attached again so that it picks up the new sort and the
        // changed visibility and editability.
        listTable.setDataSet(null);
        listTable.setDataSet(dataSet);
    }

    /**
     * Checks and applies a change to PROD_CODE. It resolves the value to one product record and
     * copies that record's IDs, class code, name, extended class columns, color, edition and spec
     * into the row. Throwing from validate rejects the change.
     */
    private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet ds, Column column, Variant val) throws Exception {
            String prodCode = val.getString();

            // An empty code clears everything derived from a product, including the extended class
            // columns. This stops the row from keeping a class, color, edition or spec from an
            // earlier product.
            if (prodCode.length() == 0) {
                ds.setAssignedNull("PROD_ID");
                ds.setAssignedNull("PROD_CLS_ID");
                ds.setAssignedNull("PROD_CLS_CODE");
                ds.setAssignedNull("PROD_NAME");
                DocProductClassColumnsExtender.clearExtendedColumnValues(formulaName, (StorageDataSet) ds);
                ds.setAssignedNull("COLOR_ID");
                ds.setAssignedNull("EDITION");
                ds.setAssignedNull("SPEC_ID");
            } else {
                // The server lookup is skipped only when the record picked in the dialog has
                // exactly this code. Any other typed value is resolved by ProductHelper, which
                // raises an exception with the returned message if nothing matches.
                if ((currentProduct == null)
                        || !currentProduct.getField("PROD_CODE").getString().equals(prodCode)) {
                    // messageHelder receives the server's error text, and resultsHolder receives
                    // the matching records. The results holder is primed with an empty
                    // TransientRecordSet before the call and is read back as a RecordSet.
                    VariantHolder messageHelder = new VariantHolder();
                    VariantHolder resultsHolder = new VariantHolder();

                    resultsHolder.value = new TransientRecordSet();

                    // A false result means the lookup did not find a match. Its message becomes
                    // the exception text, and the exception rejects the typed value.
                    if (!ProductHelper.getByNumberEr(docType, lookupParams, prodCode, true,
                            SalesFairBallotDetailFrame.this, resultsHolder, messageHelder)) {
                        throw new Exception((String) messageHelder.value);
                    }

                    // Only the first record of the lookup result is used. The code written back
                    // into the cell is taken from it, so a partial entry ends up as that record's
                    // full code.
                    currentProduct = ((RecordSet) resultsHolder.value).getRecord(0);

                    /*
                     * If the entered value is beyond the search result capability, the value is
                     * auto complete then.
                     */
                    val.setString(currentProduct.getField("PROD_CODE").getString());
                }

                // These assignments copy the product's class, color, edition and spec into the
                // row. This keeps the key columns used for sorting and saving in step with the
                // chosen product.
                ds.setBigDecimal("PROD_ID", currentProduct.getField("PROD_ID").getNumber());
                ds.setBigDecimal("PROD_CLS_ID", currentProduct.getField("PROD_CLS_ID").getNumber());
                ds.setString("PROD_CLS_CODE", currentProduct.getField("PROD_CLS_CODE").getString());
                ds.setString("PROD_NAME", currentProduct.getField("PROD_NAME").getString());
                DocProductClassColumnsExtender.fillInExtendedColumnValues(formulaName, (StorageDataSet) ds,
                        currentProduct);
                ds.setBigDecimal("COLOR_ID", currentProduct.getField("COLOR_ID").getNumber());
                ds.setString("EDITION", currentProduct.getField("EDITION").getString());
                ds.setBigDecimal("SPEC_ID", currentProduct.getField("SPEC_ID").getNumber());
                // Every newly chosen product starts with a quantity of one. The user can then
                // change it only if QTY was made editable by refreshColumnLayout.
                ds.setBigDecimal("QTY", BigDecimal.ONE);

                // Clearing the cached record forces the next value typed into this column to be
                // looked up on the server again. Only a value just picked in the select dialog
                // skips that lookup, and only once.
                currentProduct = null;
            }
        }

    }

    /**
     * Opens the product select dialog for a custom edit of the PROD_CODE cell. Only the first
     * record of the selection is used.
     */
    private class DetailDataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet ds, Column column) {
            // The dialog gets the same docType and lookupParams as the typed lookup in the change
            // listener, with this frame as its owner.
            RecordSet result = ProductSelectDialog.selectEr(SalesFairBallotDetailFrame.this,
                    docType, lookupParams, null, false, false);

            // A cancelled dialog returns null, which leaves the cell unchanged.
            if (result != null) {
                // The picked record becomes the cache that the change listener compares against
                // the returned code.
                currentProduct = result.getRecord(0);

                // A string Variant carries the chosen code back into the cell. Setting it then
                // runs the change listener, which finds the cached record and skips the server
                // lookup.
                Variant val = new Variant(16);

                val.setString(currentProduct.getField("PROD_CODE").getString());

                return val;
            } else {
                return null;
            }
        }

    }

    /**
     * Handles PROD_CLS_CODE for rows entered by class. It sets PROD_CLS_ID, PROD_NAME, the
     * extended class columns and a quantity of one. It does not touch PROD_ID, COLOR_ID, EDITION
     * or SPEC_ID; those are left to their own columns and to validateData.
     */
    private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet ds, Column column, Variant val) throws Exception {
            String prodClsCode = val.getString();

            // Unlike the product column, an empty class code leaves COLOR_ID, EDITION and SPEC_ID
            // as they were.
            if (prodClsCode.length() == 0) {
                ds.setAssignedNull("PROD_CLS_ID");
                ds.setAssignedNull("PROD_NAME");
                DocProductClassColumnsExtender.clearExtendedColumnValues(formulaName, (StorageDataSet) ds);
            } else {
                VariantHolder messageHelder = new VariantHolder();

                if ((currentProdCls == null)
                        || !currentProdCls.getField("PROD_CLS_CODE").getString().equals(prodClsCode)) {
                    VariantHolder resultsHolder = new VariantHolder();

                    // ProductClassHelper.getEr expects a two-slot array here. Only the first slot,
                    // a fresh TransientRecordSet, is read afterwards.
                    resultsHolder.value = new RecordSet[] { new TransientRecordSet(), null };

                    // On failure, the server message becomes the exception that rejects the typed
                    // class code.
                    if (!ProductClassHelper.getEr(docType, lookupParams, prodClsCode, true,
                            SalesFairBallotDetailFrame.this, resultsHolder, messageHelder)) {
                        throw new Exception((String) messageHelder.value);
                    }

                    // The first record of the first result slot becomes the cache, and its full
                    // code is written back into the cell below.
                    currentProdCls = ((RecordSet[]) resultsHolder.value)[0].getRecord(0);

                    /*
                     * If the entered value is beyond the search result capability, the value is
                     * auto complete then.
                     */
                    val.setString(currentProdCls.getField("PROD_CLS_CODE").getString());
                }

                ds.setBigDecimal("PROD_CLS_ID", currentProdCls.getField("PROD_CLS_ID").getNumber());
                // PROD_NAME here receives the class record's name. This is the same column the
                // product listener fills from a product record.
                ds.setString("PROD_NAME", currentProdCls.getField("PROD_NAME").getString());
                DocProductClassColumnsExtender.fillInExtendedColumnValues(formulaName, (StorageDataSet) ds,
                        currentProdCls);
                // As with products, a newly chosen class starts at a quantity of one.
                ds.setBigDecimal("QTY", BigDecimal.ONE);

                // The cached class record is dropped after use, for the same reason as the product
                // column: a later typed value must go through the server lookup.
                currentProdCls = null;
            }
        }

    }

    /**
     * Class counterpart of the product custom edit. The class dialog's first record is cached in
     * currentProdCls and its code is returned. A cancelled dialog gives null.
     */
    private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet ds, Column column) {
            RecordSet result = ProductClassSelectDialog.selectEr(SalesFairBallotDetailFrame.this, docType,
                    lookupParams, null, false, false);

            if (result != null) {
                currentProdCls = result.getRecord(0);

                Variant val = new Variant(16);

                val.setString(currentProdCls.getField("PROD_CLS_CODE").getString());

                return val;
            } else {
                return null;
            }
        }

    }

    /**
     * Rejects a COLOR_ID that the server does not confirm for the row's class, by throwing with
     * the server message. It fires whichever column set the ID, including the color pick lists.
     */
    private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet ds, Column column, Variant val) throws Exception {
            // The color is checked only for rows chosen by class, where PROD_ID is null and
            // PROD_CLS_ID is set. In rows filled from a product, the color comes from that product
            // and is not checked again.
            if (ds.isNull("PROD_ID") && (!ds.isNull("PROD_CLS_ID"))) {
                // Null and Global.UNKNOWN_ID are accepted without a server call. Any other value
                // must exist for the row's class, or the change is rejected with the server
                // message.
                if (!val.isNull() && !val.getBigDecimal().equals(Global.UNKNOWN_ID)) {
                    /*
                     * Check that the color exists for the product class.
                     */
                    VariantHolder messageHelder = new VariantHolder();
                    VariantHolder resultsHolder = new VariantHolder();

                    resultsHolder.value = new TransientRecordSet();

                    // The lookup key is the pair of the row's PROD_CLS_ID and the new color ID.
                    // Only the success flag matters; the returned records are not read.
                    if (!ProductColorHelper.get(
                            new Object[] { ds.getBigDecimal("PROD_CLS_ID"), val.getBigDecimal() },
                            resultsHolder, messageHelder)) {
                        throw new Exception((String) messageHelder.value);
                    }
                }
            }
        }

    }

    /**
     * Rejects a SPEC_ID that the Spec service does not return, for class rows only.
     */
    private class DetailDataSetSpecIdColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet ds, Column column, Variant val) throws Exception {
            // The same rule as the color check applies: the spec is verified only for class-based
            // rows, and only when it is neither null nor Global.UNKNOWN_ID.
            if (ds.isNull("PROD_ID") && (!ds.isNull("PROD_CLS_ID"))) {
                if (!val.isNull() && !val.getBigDecimal().equals(Global.UNKNOWN_ID)) {
                    /*
                     * Check that the spec exists, using the Spec stub directly.
                     */
                    VariantHolder messageHelder = new VariantHolder();
                    Spec specStub;

                    // A new Spec stub is made on each validation from the default consumer's
                    // session, so this needs an open session.
                    specStub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                            .newStub(Spec.class);

                    VariantHolder resultsHolder = new VariantHolder();

                    resultsHolder.value = new TransientRecordSet();

                    // Unlike the color check, this lookup is keyed by the spec ID alone, not by
                    // the row's class, and the result set is not read.
                    if (!specStub.get(val.getBigDecimal(), resultsHolder, messageHelder)) {
                        throw new Exception((String) messageHelder.value);
                    }
                }
            }
        }

    }

    /** Creates new form SalesFairBallotDetailFrame */
    public SalesFairBallotDetailFrame() {
        // The bounds are only a starting size. pack at the end resizes the frame to its preferred
        // size, which includes the table pane sized in initComponents.
        setBounds(0, 0, 500, 375);

        // An error while building the components is only printed, so the frame is still created
        // and packed.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closing the frame takes it out of the list given to bindParent. The caller's list
        // therefore holds only detail frames that are still open.
        addInternalFrameListener(new InternalFrameAdapter() {

            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                super.internalFrameClosed(e);

                // parentFrames is null until bindParent has run, so a frame closed before binding
                // skips the removal.
                if (parentFrames != null) {
                    parentFrames.remove(SalesFairBallotDetailFrame.this);
                }
            }

        });

        pack();
    }

    /**
     * Creates the four lookup data sets and the 17 columns of the detail data set. It then lays
     * out the header panel with read-only fields for the ballot number, the fair number and the
     * fair name.
     */
    private void initComponents() throws Exception {
        booleanDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();

        // The order of columns in the array below decides which column each pick list and listener
        // is attached to. Visibility is reset later by refreshColumnLayout.
        Column tbColumn0 = new Column();

        // PROD_ID stays hidden. Only the product listener sets or clears it, and whether it is
        // null decides if the color and spec checks run.
        tbColumn0.setVisible(0);
        tbColumn0.setModel("PRODUCT.PROD_ID");

        Column tbColumn1 = new Column();

        tbColumn1.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        tbColumn1.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        // PROD_CODE starts hidden like the dimension columns. refreshColumnLayout shows it only
        // when all three dimensions vary.
        tbColumn1.setVisible(0);
        tbColumn1.setCustomEditable(true);
        tbColumn1.setModel("PRODUCT.PROD_CODE");

        Column tbColumn2 = new Column();

        // PROD_CLS_ID is hidden but is the first key column. A null PROD_ID with a non-null
        // PROD_CLS_ID marks a class row for the color and spec checks.
        tbColumn2.setVisible(0);
        tbColumn2.setModel("TFB_DTL.PROD_CLS_ID");

        Column tbColumn3 = new Column();

        // PROD_CLS_CODE is the column shown in class mode. validateData requires it on every row,
        // including product rows, where the product listener fills it.
        tbColumn3.setCustomEditable(true);
        tbColumn3.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        tbColumn3.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        tbColumn3.setModel("PROD_CLS.PROD_CLS_CODE");

        Column tbColumn4 = new Column();

        // The name is read-only because the product and class listeners fill it.
        tbColumn4.setEditable(false);
        tbColumn4.setModel("PROD_CLS.PROD_NAME");

        Column tbColumn5 = new Column();

        // COLOR_ID is the hidden ID column. The listener attached here checks it whichever visible
        // column caused the change.
        tbColumn5.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        tbColumn5.setVisible(0);
        tbColumn5.setModel("TFB_DTL.COLOR_ID");

        Column tbColumn6 = new Column();

        tbColumn6.setVisible(0);
        // These pick lists map a code from colorDataSet, editionDataSet or specDataSet onto the
        // row's ID column. Changing a pick list therefore sets COLOR_ID, EDITION or SPEC_ID, which
        // in turn fires the checks above.
        tbColumn6.setPickList(new PickListDescriptor(
                colorDataSet,
                new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" },
                "COLOR_CODE",
                true));
        tbColumn6.setModel("COLOR.COLOR_CODE");

        Column tbColumn7 = new Column();

        tbColumn7.setVisible(0);
        tbColumn7.setEditable(false);
        // COLOR_NAME is a second pick list over the same color data set. refreshColumnLayout later
        // overrides the visibility and editability set here.
        tbColumn7.setPickList(new PickListDescriptor(
                colorDataSet,
                new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" },
                "COLOR_NAME",
                true));
        tbColumn7.setModel("COLOR.COLOR_NAME");

        Column tbColumn8 = new Column();

        tbColumn8.setVisible(0);
        // EDITION holds a code rather than an ID. Its pick list copies editionDataSet's CODE into
        // it, and validateData writes "#" when editions do not vary.
        tbColumn8.setModel("TFB_DTL.EDITION");

        Column tbColumn9 = new Column();

        tbColumn9.setVisible(0);
        // No listener is attached to EDITION in this frame, so edition values get no server check
        // here.
        tbColumn9.setPickList(new PickListDescriptor(
                editionDataSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "EDITION" },
                "DESCRIPTION",
                true));
        tbColumn9.setModel("SYS_CODE_DESC.EDITION_DESC");

        Column tbColumn10 = new Column();

        tbColumn10.addColumnChangeListener(new DetailDataSetSpecIdColumnChangeListener());
        tbColumn10.setVisible(0);
        tbColumn10.setModel("TFB_DTL.SPEC_ID");

        Column tbColumn11 = new Column();

        tbColumn11.setVisible(0);
        // SPEC_CODE, SPEC_NUM and SPEC_NAME are three pick lists over specDataSet that all write
        // SPEC_ID. validateData tests SPEC_CODE to decide whether a spec was chosen.
        tbColumn11.setPickList(new PickListDescriptor(
                specDataSet,
                new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" },
                "SPEC_CODE",
                true));
        tbColumn11.setModel("SPEC.SPEC_CODE");

        Column tbColumn12 = new Column();

        tbColumn12.setPickList(new PickListDescriptor(
                specDataSet,
                new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" },
                "SPEC_NUM",
                true));
        tbColumn12.setVisible(0);
        tbColumn12.setModel("SPEC.SPEC_NUM");

        Column tbColumn13 = new Column();

        tbColumn13.setVisible(0);
        // SPEC_NAME starts read-only. refreshColumnLayout decides whether it becomes editable.
        tbColumn13.setEditable(false);
        tbColumn13.setPickList(new PickListDescriptor(
                specDataSet,
                new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" },
                "SPEC_NAME",
                true));
        tbColumn13.setModel("SPEC.SPEC_NAME");

        Column tbColumn14 = new Column();

        // QTY keeps default settings here. Its editability is set later from rvtEnabled.
        tbColumn14.setModel("TFB_DTL.QTY");

        Column tbColumn15 = new Column();

        tbColumn15.setVisible(0);
        // LINE_NUM is hidden from the user and is assigned in validateData.
        tbColumn15.setModel("TFB_DTL.LINE_NUM");

        Column tbColumn16 = new Column();

        tbColumn16.setVisible(0);
        // MAX_LINE_NUM is an aggregate holding the maximum LINE_NUM over the data set.
        // validateData reads it to number new lines.
        tbColumn16.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        tbColumn16.setCalcType(2);
        tbColumn16.setScale(0);
        tbColumn16.setPrecision(6);
        tbColumn16.setDataType(Variant.BIGDECIMAL);
        // validateData reads the aggregate by the name MAX_LINE_NUM from the data set, so renaming
        // the column here would break line numbering.
        tbColumn16.setColumnName("MAX_LINE_NUM");

        dataSet.setColumns(new Column[] {
                tbColumn0, tbColumn1, tbColumn2, tbColumn3, tbColumn4, tbColumn5, tbColumn6,
                tbColumn7, tbColumn8, tbColumn9, tbColumn10, tbColumn11, tbColumn12, tbColumn13,
                tbColumn14, tbColumn15, tbColumn16
        });

        // The border title and the window title come from DataModel captions rather than fixed
        // text.
        titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        setTitle(DataModel.getDefault().getCaption("TFB_DTL"));
        // The table pane is sized from the row height: 25 rows wide and 15 rows high. For a
        // 16-pixel row that gives 400 by 240 pixels.
        listTablePane.setPreferredSize(
                new Dimension(25 * listTable.getRowHeight(), 15 * listTable.getRowHeight()));

        GridBagLayout layoutMgr = new GridBagLayout();

        // The header grid has one content row plus a 5-pixel spacer row. It has three label and
        // field pairs, each preceded by a 5-pixel gap column, and a final 5-pixel column, for ten
        // columns in all.
        layoutMgr.rowHeights = new int[] {
                0, // row 0
                5
        };
        layoutMgr.columnWidths = new int[] {
                5, 0, 0, // 0, 1, 2
                5, 0, 0, // 3, 4, 5
                5, 0, 0, // 6, 7, 8
                5
        };
        titlePanel.setLayout(layoutMgr);

        tfbNumLabel = new JLabel();
        tfbNumLabel.setText(DataModel.getDefault().getLabel("TFB.TFB_NUM"));
        // Labels sit in grid columns 1, 4 and 7 and their fields in columns 2, 5 and 8, matching
        // the zero-width slots declared above.
        titlePanel.add(tfbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // All three header fields are read-only, and only bindParent fills them.
        tfbNumField = new JTextField();
        tfbNumField.setColumns(10);
        tfbNumField.setEditable(false);
        titlePanel.add(tfbNumField, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        tfrNumLabel = new JLabel();
        tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
        titlePanel.add(tfrNumLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tfrNumField = new JTextField();
        tfrNumField.setColumns(10);
        tfrNumField.setEditable(false);
        titlePanel.add(tfrNumField, new GridBagConstraints(5, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        tfrNameLabel = new JLabel();
        tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        titlePanel.add(tfrNameLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tfrNameField = new JTextField();
        tfrNameField.setEditable(false);
        // Only the fair name field has a horizontal weight of 1.0, so it takes up any extra width
        // of the header.
        titlePanel.add(tfrNameField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));
    }

    /**
     * Null until prepareData runs. After that it is read by prepared and by the product and class
     * change listeners.
     */
    private String formulaName;

    /**
     * Fetches the lookup record sets and the extender formula. The array is returned as data for
     * prepared in the fixed order BOOLEAN codes, colors, editions, specs, and prepared relies on
     * that order by index.
     */
    @Override
    protected Object prepareData() throws Exception {
        // These four columns form the row key used by the frame base: class, color, edition and
        // spec. This is why validateData fills in values for dimensions that do not vary.
        keyColumns = new String[] {
                "PROD_CLS_ID",
                "COLOR_ID",
                "EDITION",
                "SPEC_ID"
        };

        RecordSet[] results = new RecordSet[] {
                SysCodeHelper.getRecordSet("BOOLEAN"),
                ColorHelper.getRecordSet(),
                SysCodeHelper.getRecordSet("EDITION"),
                SpecHelper.getRecordSet()
        };

        // The formula must be fetched here, before prepared runs, because prepared and both column
        // listeners pass formulaName to the extender.
        formulaName = DocProductClassColumnsExtender.getFormula("SFB");

        return results;
    }

    @Override
    protected void prepared(Object data) {
        // The cast expects exactly the four-element array that prepareData returns, and results[0]
        // to results[3] must stay in that order.
        RecordSet[] results = (RecordSet[]) data;

        // The lookup data sets must be loaded before refreshColumnLayout and before the table is
        // shown, because the pick lists resolve codes and names from them.
        DataSetHelper.loadFromRecordSet(booleanDataSet, results[0]);
        DataSetHelper.loadFromRecordSet(colorDataSet, results[1]);
        DataSetHelper.loadFromRecordSet(editionDataSet, results[2]);
        DataSetHelper.loadFromRecordSet(specDataSet, results[3]);
        refreshColumnLayout();

        // The extended product class columns are added after the layout refresh. The product and
        // class listeners later fill or clear these columns.
        DocProductClassColumnsExtender.extend(formulaName, dataSet, null, null);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder messageHolder = new VariantHolder();

        // View and insert rights are checked separately against Global.UNKNOWN_ID. One
        // messageHolder is shared by both calls, and its text is not read here.
        super.canView = SysUserPaHelper.validate(null, "SALES_FAIR_BALLOT_VIEW",
                Global.UNKNOWN_ID, messageHolder);
        super.canInsert = SysUserPaHelper.validate(null, "SALES_FAIR_BALLOT_MODIFY",
                Global.UNKNOWN_ID, messageHolder);
        // Modify and delete follow the same right as insert, so a user who may vote may change or
        // delete all lines.
        super.canModify = super.canInsert;
        super.canDelete = super.canInsert;
    }

    /**
     * Returning true lets the frame base send edits to the server through flushEntity.
     */
    @Override
    protected boolean isEntityFlushable() {
        return true;
    }

    /**
     * Runs before a row is saved. It refuses the row by throwing a ColumnRequiredException tied to
     * listTable; otherwise it writes fixed dimension values and LINE_NUM into detail.
     */
    @Override
    protected void validateData(ReadWriteRow detail, ReadRow master) throws Exception {
        // A class code is required in every mode because PROD_CLS_ID is the first key column.
        // Product rows meet this through the product listener.
        if (detail.getString("PROD_CLS_CODE").length() == 0) {
            throw new ColumnRequiredException(detail.getColumn("PROD_CLS_CODE"), listTable);
        }

        // Dimensions that do not vary for this ballot are forced to fixed values before saving.
        // Dimensions that do vary must be filled in, or a required-column error points the user to
        // the visible column.
        if (!multiColor) {
            detail.setBigDecimal("COLOR_ID", Global.UNKNOWN_ID);
        } else if (detail.getString("COLOR_CODE").length() == 0) {
            throw new ColumnRequiredException(detail.getColumn("COLOR_CODE"), listTable);
        }

        if (!multiEdition) {
            detail.setString("EDITION", "#");
        } else if (detail.getString("EDITION").length() == 0) {
            throw new ColumnRequiredException(detail.getColumn("EDITION_DESC"), listTable);
        }

        if (!multiSpec) {
            detail.setBigDecimal("SPEC_ID", Global.UNKNOWN_ID);
        } else if (detail.getString("SPEC_CODE").length() == 0) {
            throw new ColumnRequiredException(detail.getColumn("SPEC_CODE"), listTable);
        }

        // A quantity of zero is rejected like a missing value. A negative quantity passes this
        // check.
        if (detail.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
            throw new ColumnRequiredException(detail.getColumn("QTY"), listTable);
        }

        // New rows, and rows without a line number, get one more than the current maximum. For
        // example, if the highest LINE_NUM is 7, the next row gets 8. This relies on the
        // MAX_LINE_NUM aggregate column defined in initComponents.
        if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
            detail.setBigDecimal("LINE_NUM", (dataSet.isNull("MAX_LINE_NUM") ? BigDecimal.ZERO
                    : dataSet.getBigDecimal("MAX_LINE_NUM")).add(BigDecimal.ONE));
        }
    }

    /**
     * Fetches the detail lines of the bound ballot and passes the frame base's lookup through
     * unchanged. A new SalesFairBallot stub is made from the default consumer session on every
     * call.
     */
    @Override
    protected Object listEntity(Object lookup) throws Exception {
        VariantHolder datasetHolder = new VariantHolder();
        VariantHolder messageHolder;

        datasetHolder.value = new TransientRecordSet();
        messageHolder = new VariantHolder();

        SalesFairBallot ballotStub;

        ballotStub = new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(SalesFairBallot.class);

        // The ballot number from bindParent scopes the listing. An unsuccessful call is turned
        // into a RemoteException carrying the server message.
        if (!ballotStub.listDetail(tfbNum, lookup, datasetHolder, messageHolder)) {
            throw new RemoteException((String) messageHolder.value);
        }

        return datasetHolder.value;
    }

    @Override
    protected Object flushEntity(Object entity) throws Exception {
        // Unlike listEntity, the results holder is not primed before the call, so the server
        // supplies the returned data set.
        VariantHolder datasetHolder = new VariantHolder();
        VariantHolder messageHolder = new VariantHolder();

        SalesFairBallot ballotStub;

        // As in listEntity, a new stub is made from the default consumer session for each flush.
        ballotStub = new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(SalesFairBallot.class);

        // Changes are sent for the same ballot number. The returned data set replaces the local
        // one through the frame base.
        if (!ballotStub.flushDetail(tfbNum, entity, datasetHolder, messageHolder)) {
            throw new RemoteException((String) messageHolder.value);
        }

        return datasetHolder.value;
    }

    /**
     * The caller's list of open frames, kept so the close listener can remove this frame. It is
     * null until bindParent runs.
     */
    private ArrayList<JInternalFrame> parentFrames;

    /**
     * This must be called after construction and before data is listed, since tfbNum and the multi
     * flags come only from here. It also shows the frame and registers it in the caller's list.
     */
    public void bindParent(ArrayList<JInternalFrame> frames, StorageDataSet tfDataSet) { // NOPMD
        lookupParams.put("TFR_NUM", tfDataSet.getString("TFR_NUM")); // the fair restriction (TFR) of the lookups
        // tfDataSet is read at its current row, so every value below comes from that single parent
        // row.
        tfbNum = tfDataSet.getString("TFB_NUM");
        tfbNumField.setText(tfDataSet.getString("TFB_NUM"));
        tfrNumField.setText(tfDataSet.getString("TFR_NUM"));
        tfrNameField.setText(tfDataSet.getString("TFR_NAME"));
        // ISSUED and VOTED are converted with BoolStr, as are the multi flags and RVT_ENABLED
        // below.
        issued = BoolStr.getBoolean(tfDataSet.getString("ISSUED"));
        voted = BoolStr.getBoolean(tfDataSet.getString("VOTED"));

        // Editing buttons appear only for ballots that are issued but not yet voted. Otherwise the
        // frame is view only.
        if (issued && !voted) {
            newButton.setVisible(true);
            saveButton.setVisible(true);
            deleteButton.setVisible(true);
        } else {
            newButton.setVisible(false);
            saveButton.setVisible(false);
            deleteButton.setVisible(false);
        }

        // The flags are stored here but take effect only when prepared calls refreshColumnLayout.
        // That happens after this method has set them.
        multiColor = BoolStr.getBoolean(tfDataSet.getString("MULTI_COLOR"));
        multiEdition = BoolStr.getBoolean(tfDataSet.getString("MULTI_EDITION"));
        multiSpec = BoolStr.getBoolean(tfDataSet.getString("MULTI_SPEC"));
        rvtEnabled = BoolStr.getBoolean(tfDataSet.getString("RVT_ENABLED"));

        // The caller's list keeps track of open detail frames. The close listener in the
        // constructor removes this frame from that list.
        frames.add(this);
        // parentFrames is set only after the frame has joined the list, and the close listener
        // checks it for null.
        parentFrames = frames;
        // The frame is added to the workbench work area and shown last, once all fields, flags and
        // buttons are in place.
        Workbench.workArea.add(this);
        show();
    }

}
