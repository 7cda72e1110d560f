/*
 * Edits ROA documents in a master/detail Swing frame built from three datasets: a master dataset
 * of header columns, a product detail dataset, and a box detail TdDataSet wrapping bxiDataSet,
 * with BXI_ENABLED switching between the two detail kinds by clearing the other. Column listeners
 * resolve typed or picked codes through helper lookups and fill the dependent columns. A picker
 * stores its chosen record in a shared field (productRecord, batchRecord, colorRecord, specRecord
 * or a unit record), and the next validate consumes and clears it. prepareData gathers lookup sets
 * and parameters that prepared then loads. showRowStatus gates the workflow actions that
 * runWorkerAction sends to the remote service.
 */
package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.partner.config.intf.GbaType;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.purchase.regulation.intf.RegulationOutgoApplication;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.SwingUtilities;

/**
 * Instance fields declared further down are still initialised before the constructor body runs, so
 * the action instances such as confirmAction and bxiNewAction already exist when
 * buildLayoutAndData wires them to buttons and menu items. The data collector import is the only
 * code here that starts its own thread, and it reaches detailDataSet only through
 * SwingUtilities.invokeAndWait.
 */
public class RegulationOutgoApplicationFrame extends MasterDetailFrame {

    /**
     * Each workflow action class has the same shape: its caption comes from DataModel, and
     * actionPerformed hands the frame's single instance to runWorkerAction, which chooses the
     * remote method by the action's class.
     */
    private class ConfirmAction extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Only reachable while showRowStatus has left the action enabled, that is, while every
            // selected row is in PG progress and neither suspended nor cancelled.
            runWorkerAction(confirmAction);
        }

    }

    /**
     * Shows or hides pssInfoPanel to follow detailAssisInfoCheckBox; the panel's scope and content
     * are refreshed only when it becomes visible, because the other callers skip those updates
     * while it is hidden.
     */
    private class DetailAssisInfoCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            RegulationOutgoApplicationFrame.this.pssInfoPanel
                    .setVisible(RegulationOutgoApplicationFrame.this.detailAssisInfoCheckBox
                            .isSelected());
            if (RegulationOutgoApplicationFrame.this.pssInfoPanel.isVisible()) {
                RegulationOutgoApplicationFrame.this.updateUnitScope();
                // The scope is rebuilt before the event is sent, so the event for the current
                // detail row reaches a panel that already holds the current master row's units.
                RegulationOutgoApplicationFrame.this.sendPssEvent();
            }
        }
    }

    /**
     * Same toggle for productInputPanel; it receives no PSS event, only the unit scope, which
     * updateUnitScope also pushes into both input panels.
     */
    private class DetailAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            RegulationOutgoApplicationFrame.this.productInputPanel
                    .setVisible(RegulationOutgoApplicationFrame.this.productInputCheckBox
                            .isSelected());
            if (RegulationOutgoApplicationFrame.this.productInputPanel
                    .isVisible()) {
                // Rebuilding here covers a master row that changed while the panel was hidden.
                RegulationOutgoApplicationFrame.this.updateUnitScope();
            }
        }
    }

    /**
     * Color picker for the detail COLOR_CODE column; box rows reach it through
     * BxiDataSetColorCodeColumnCustomEditListener, which passes the box dataset instead.
     */
    private class DetailDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // Without a product class, any color can be picked. With one, only the colors recorded
            // for that class's PROD_CLS_ID are offered.
            RecordSet rs = (dataSet.isNull("PROD_CLS_ID") ? ProductColorSelectDialog
                    .select(RegulationOutgoApplicationFrame.this, null, false,
                            false)
                    : ColorInProductSelectDialog.select(
                            RegulationOutgoApplicationFrame.this, dataSet
                                    .getBigDecimal("PROD_CLS_ID"), false));

            if (rs != null) {
                // Only the first selected record is kept, in colorRecord, so that
                // DetailDataSetColorIdColumnChangeListener can use it instead of a lookup when
                // COLOR_ID is then written for this row.
                RegulationOutgoApplicationFrame.this.colorRecord = rs
                        .getRecord(0);

                Variant v = new Variant(Variant.STRING);

                v.setString(RegulationOutgoApplicationFrame.this.colorRecord
                        .getField("COLOR_CODE").getString());

                // The code travels as a string Variant; the column's pick list on colorDataSet
                // maps it to COLOR_ID.
                return v;
            } else {
                // A null result leaves the cell as it was, which is how a cancelled dialog is
                // reported.
                return null;
            }
        }
    }

    /**
     * Validates COLOR_ID changes in either detail dataset and fills in the product class and
     * edition that the color implies.
     */
    private class DetailDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws RemoteException {
            String edition;

            // A pending productRecord or batchRecord means the product or class listener is
            // writing COLOR_ID itself from a record it already holds, so this listener stays out.
            // A null color needs no lookup at all.
            if (RegulationOutgoApplicationFrame.this.productRecord == null
                    && RegulationOutgoApplicationFrame.this.batchRecord == null
                    && !newValue.isNull()) {
                // With no picked record, the color must be resolved against the row's class, so
                // the class has to be chosen first.
                if (RegulationOutgoApplicationFrame.this.colorRecord == null) {
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        // The exception names PROD_CLS_CODE, the visible column the user must
                        // fill, not the hidden PROD_CLS_ID.
                        throw new ColumnRequiredException(dataSet
                                .getColumn("PROD_CLS_CODE"));
                    } else {
                        VariantHolder rs = new VariantHolder();
                        VariantHolder msg = new VariantHolder();

                        // The key is the pair (class id, color id). A false return leaves the
                        // reason in msg, which becomes the exception text.
                        if (!ProductColorHelper
                                .get(new Object[] {
                                        dataSet.getBigDecimal("PROD_CLS_ID"),
                                        newValue.getBigDecimal() }, rs, msg))
                            throw new RuntimeException((String) msg.value);

                        // Record 0 of the returned set is taken as the match for the pair.
                        RegulationOutgoApplicationFrame.this.colorRecord = ((RecordSet) rs.value)
                                .getRecord(0);
                    }
                }

                try {
                    // Class columns are copied only when the row has no class yet, which happens
                    // when the color came from the unrestricted picker; an existing class is kept
                    // unchanged.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        dataSet
                                .setBigDecimal("PROD_CLS_ID",
                                        RegulationOutgoApplicationFrame.this.colorRecord
                                                .getField("PROD_CLS_ID")
                                                .getNumber());
                        dataSet
                                .setString("PROD_CLS_CODE",
                                        RegulationOutgoApplicationFrame.this.colorRecord
                                                .getField("PROD_CLS_CODE")
                                                .getString());
                        dataSet
                                .setString("PROD_NAME",
                                        RegulationOutgoApplicationFrame.this.colorRecord
                                                .getField("PROD_NAME")
                                                .getString());
                        dataSet
                                .setString("SPEC_GRP_ID",
                                        RegulationOutgoApplicationFrame.this.colorRecord
                                                .getField("SPEC_GRP_ID")
                                                .getString());
                        dataSet
                                .setBigDecimal("QTY_DIGIT",
                                        RegulationOutgoApplicationFrame.this.colorRecord
                                                .getField("QTY_DIGIT")
                                                .getNumber());
                    }

                    // EDITION is derived only from a single-edition color record that names an
                    // edition, and it is written only if it differs. For example, record edition A
                    // against row edition B sets A, while A against A writes nothing and fires no
                    // further change.
                    edition = null;

                    if (!BoolStr
                            .getBoolean(RegulationOutgoApplicationFrame.this.colorRecord
                                    .getField("MULTI_EDITION").getString())
                            && !RegulationOutgoApplicationFrame.this.colorRecord
                                    .getField("EDITION").isNull()) {
                        if (!RegulationOutgoApplicationFrame.this.colorRecord
                                .getField("EDITION").getString().equals(
                                        dataSet.getString("EDITION")))
                            edition = RegulationOutgoApplicationFrame.this.colorRecord
                                    .getField("EDITION").getString();
                    }

                    if (edition != null) {
                        dataSet.setString("EDITION", edition);
                    }
                } finally {
                    // Clearing in finally, even after an exception, keeps a stale pick from being
                    // reused for the next color entered on any row.
                    RegulationOutgoApplicationFrame.this.colorRecord = null;
                }
            }
        }
    }

    /**
     * In the plain view, the detail dataset's own navigation drives the PSS info panel. The
     * spread-out view uses DetailTdDataSetNavigationListener instead, so only one of the two sends
     * events for a move.
     */
    private class DetailDataSetNavigationListener implements
            NavigationListener {

        public void navigated(NavigationEvent e) {
            if (!RegulationOutgoApplicationFrame.this.autoNavigateCheckBox
                    .isSelected())
                RegulationOutgoApplicationFrame.this.sendPssEvent();
        }
    }

    /**
     * Validates PROD_CLS_CODE in the detail dataset, and for box rows through
     * BxiDataSetProdClsCodeColumnChangeListener. It fills the class columns and any single color
     * or edition that the class implies.
     */
    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            BigDecimal colorId;
            String edition;

            // A pending productRecord or colorRecord means another listener is writing this column
            // as part of its own fill, so the class is not looked up again.
            if (RegulationOutgoApplicationFrame.this.productRecord == null
                    && RegulationOutgoApplicationFrame.this.colorRecord == null) {
                String prodClsCode = newValue.getString();

                // An empty code clears everything derived from a class, including the formula's
                // extended columns, the color and the edition, so no column is left pointing at
                // the old class.
                if (prodClsCode.length() == 0) {
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    dataSet.setAssignedNull("QTY_DIGIT");

                    DocProductClassColumnsExtender.clearExtendedColumnValues(
                            RegulationOutgoApplicationFrame.this.extenderKey,
                            (com.borland.dx.dataset.StorageDataSet) dataSet);

                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("EDITION");
                } else {
                    // batchRecord is already set when the class came from the picker,
                    // BxiBatchAction or the box input panel; only a typed code is looked up here.
                    if (RegulationOutgoApplicationFrame.this.batchRecord == null) {
                        VariantHolder rs = new VariantHolder();
                        // The lookup expects a two-slot holder with only the first slot prepared,
                        // and the class record is read from that first result set.
                        TransientRecordSet rec[] = new TransientRecordSet[2];
                        rec[0] = new TransientRecordSet();

                        rs.value = rec;

                        VariantHolder msg = new VariantHolder();

                        // On a false return, the helper's message becomes the exception text and
                        // the typed code is refused.
                        if (!ProductClassHelper.get(prodClsCode, true,
                                RegulationOutgoApplicationFrame.this, rs, msg))
                            throw new Exception((String) msg.value);

                        RegulationOutgoApplicationFrame.this.batchRecord = ((RecordSet[]) rs.value)[0]
                                .getRecord(0);

                        // The Variant is rewritten so the column stores the code as the looked-up
                        // record spells it, not as typed.
                        newValue.setString(RegulationOutgoApplicationFrame.this.batchRecord
                                .getField("PROD_CLS_CODE").getString());
                    }

                    try {
                        dataSet
                                .setBigDecimal("PROD_CLS_ID",
                                        RegulationOutgoApplicationFrame.this.batchRecord
                                                .getField("PROD_CLS_ID")
                                                .getNumber());
                        dataSet.setString("PROD_NAME",
                                RegulationOutgoApplicationFrame.this.batchRecord
                                        .getField("PROD_NAME").getString());
                        dataSet.setString("SPEC_GRP_ID",
                                RegulationOutgoApplicationFrame.this.batchRecord
                                        .getField("SPEC_GRP_ID").getString());
                        dataSet
                                .setBigDecimal("QTY_DIGIT",
                                        RegulationOutgoApplicationFrame.this.batchRecord
                                                .getField("QTY_DIGIT")
                                                .getNumber());

                        // The extended columns are filled from the same class record, keyed by
                        // extenderKey, the formula read in prepareData.
                        DocProductClassColumnsExtender
                                .fillInExtendedColumnValues(
                                        RegulationOutgoApplicationFrame.this.extenderKey,
                                        (com.borland.dx.dataset.StorageDataSet) dataSet,
                                        RegulationOutgoApplicationFrame.this.batchRecord);

                        colorId = null;

                        // COLOR_ID is set only for a single-color class that names a color; a
                        // multi-color class leaves the color to the user. EDITION follows the same
                        // rule with MULTI_EDITION.
                        if (!BoolStr
                                .getBoolean(RegulationOutgoApplicationFrame.this.batchRecord
                                        .getField("MULTI_COLOR").getString())
                                && !RegulationOutgoApplicationFrame.this.batchRecord
                                        .getField("COLOR_ID").isNull()) {
                            colorId = RegulationOutgoApplicationFrame.this.batchRecord
                                    .getField("COLOR_ID").getNumber();
                        }

                        edition = null;

                        if (!BoolStr
                                .getBoolean(RegulationOutgoApplicationFrame.this.batchRecord
                                        .getField("MULTI_EDITION").getString())
                                && !RegulationOutgoApplicationFrame.this.batchRecord
                                        .getField("EDITION").isNull()) {
                            edition = RegulationOutgoApplicationFrame.this.batchRecord
                                    .getField("EDITION").getString();
                        }

                        // COLOR_ID is written while batchRecord is still set, so the color
                        // listener skips its own lookup.
                        if (colorId != null) {
                            dataSet.setBigDecimal("COLOR_ID", colorId);
                        }

                        if (edition != null) {
                            dataSet.setString("EDITION", edition);
                        }
                    } finally {
                        // batchRecord is cleared even on failure, so the next typed class gets a
                        // fresh lookup.
                        RegulationOutgoApplicationFrame.this.batchRecord = null;
                    }
                }
            }
        }
    }

    /**
     * Class picker for PROD_CLS_CODE, shared with box rows. The first selected record is kept in
     * batchRecord, so the change listener can skip its lookup.
     */
    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs;

            rs = ProductClassSelectDialog.select(
                    RegulationOutgoApplicationFrame.this, null, false, false);

            if (rs != null) {
                RegulationOutgoApplicationFrame.this.batchRecord = rs
                        .getRecord(0);

                Variant v = new Variant(Variant.STRING);

                v.setString(RegulationOutgoApplicationFrame.this.batchRecord
                        .getField("PROD_CLS_CODE").getString());

                return v;
            } else {
                return null;
            }
        }
    }

    /**
     * Validates PROD_CODE and copies every product attribute onto the row; box rows use it through
     * BxiDataSetProdCodeColumnChangeListener. Unlike the class and color listeners, it has no
     * pending-record guard and always runs.
     */
    private class DetailDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            String prodCode = newValue.getString();

            // Clearing the code clears all product-derived columns, including the extended class
            // columns, color, spec and edition.
            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");

                DocProductClassColumnsExtender.clearExtendedColumnValues(
                        RegulationOutgoApplicationFrame.this.extenderKey,
                        (com.borland.dx.dataset.StorageDataSet) dataSet);

                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
            } else {
                // A pending productRecord is reused only if its PROD_CODE equals the new value
                // exactly. Otherwise ProductHelper.getByNumber resolves the number, and the result
                // replaces any stale record.
                if (RegulationOutgoApplicationFrame.this.productRecord == null
                        || !RegulationOutgoApplicationFrame.this.productRecord
                                .getField("PROD_CODE").getString()
                                .equals(prodCode)) {
                    VariantHolder rs = new VariantHolder();
                    RecordSet rec = new TransientRecordSet();

                    rs.value = rec;

                    VariantHolder msg = new VariantHolder();

                    if (!ProductHelper.getByNumber(prodCode, true,
                            RegulationOutgoApplicationFrame.this, rs, msg))
                        throw new Exception((String) msg.value);

                    RegulationOutgoApplicationFrame.this.productRecord = ((RecordSet) rs.value)
                            .getRecord(0);

                    // The stored code of the resolved product replaces what was typed.
                    newValue
                            .setString(RegulationOutgoApplicationFrame.this.productRecord
                                    .getField("PROD_CODE").getString());
                }

                // During these writes productRecord stays non-null, which makes the class and
                // color listeners skip their lookups. Unlike those listeners, this path copies
                // COLOR_ID, SPEC_ID and EDITION unconditionally.
                try {
                    dataSet.setBigDecimal("PROD_ID",
                            RegulationOutgoApplicationFrame.this.productRecord
                                    .getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID",
                            RegulationOutgoApplicationFrame.this.productRecord
                                    .getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE",
                            RegulationOutgoApplicationFrame.this.productRecord
                                    .getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME",
                            RegulationOutgoApplicationFrame.this.productRecord
                                    .getField("PROD_NAME").getString());
                    dataSet.setBigDecimal("QTY_DIGIT",
                            RegulationOutgoApplicationFrame.this.productRecord
                                    .getField("QTY_DIGIT").getNumber());
                    dataSet.setString("SPEC_GRP_ID",
                            RegulationOutgoApplicationFrame.this.productRecord
                                    .getField("SPEC_GRP_ID").getString());

                    DocProductClassColumnsExtender.fillInExtendedColumnValues(
                            RegulationOutgoApplicationFrame.this.extenderKey,
                            (com.borland.dx.dataset.StorageDataSet) dataSet,
                            RegulationOutgoApplicationFrame.this.productRecord);

                    dataSet.setBigDecimal("COLOR_ID",
                            RegulationOutgoApplicationFrame.this.productRecord
                                    .getField("COLOR_ID").getNumber());
                    dataSet.setBigDecimal("SPEC_ID",
                            RegulationOutgoApplicationFrame.this.productRecord
                                    .getField("SPEC_ID").getNumber());
                    dataSet.setString("EDITION",
                            RegulationOutgoApplicationFrame.this.productRecord
                                    .getField("EDITION").getString());
                } finally {
                    // Cleared in finally, so the record cannot carry over to a later row.
                    RegulationOutgoApplicationFrame.this.productRecord = null;
                }
            }
        }
    }

    /**
     * Single-selection product picker for PROD_CODE; the pick reaches the change listener through
     * productRecord.
     */
    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs;

            rs = ProductSelectDialog.select(
                    RegulationOutgoApplicationFrame.this, null, false, false);

            if (rs != null) {
                RegulationOutgoApplicationFrame.this.productRecord = rs
                        .getRecord(0);

                Variant v = new Variant(Variant.STRING);

                v.setString(RegulationOutgoApplicationFrame.this.productRecord
                        .getField("PROD_CODE").getString());

                return v;
            } else {
                return null;
            }
        }
    }

    /**
     * Normalises detail QTY to the product class's QTY_DIGIT scale and rejects negative values
     * unless allowNegativeBox is on.
     */
    private class DetailDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // Rounding is half-up to QTY_DIGIT places: with 2 digits 1.005 becomes 1.01, and
                // with 0 digits 2.5 becomes 3. QTY_DIGIT is filled by the product or class
                // listeners, so a product is expected before a quantity.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
                // The message formats the "no less than" sentence with the GBA_DTL.QTY caption and
                // 0 as the bound.
                if (!RegulationOutgoApplicationFrame.this.allowNegativeBox
                        && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
                    throw new DataSetException(MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("GBA_DTL.QTY"), 0));
            }
        }
    }

    /**
     * Redo action; showRowStatus enables it only on CN rows that are neither suspended nor
     * cancelled.
     */
    private class RedoAction extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(redoAction);
        }

    }

    /**
     * Asks before discarding detail rows when a master field they depend on changes; string is
     * that field's caption, shown in the prompt. Returns whether the change may go ahead.
     */
    private boolean clearDetailsIfChanged(String string) {
        // When both detail sets are empty there is nothing to lose, so the change is allowed
        // without asking.
        if (detailDataSet.getRowCount() <= 0
                && bxiDetailDataSet.getRowCount() <= 0)
            return true;

        if (JOptionPane.showConfirmDialog(
                this,
                MessageFormat
                        .format(
                                DataModel
                                        .getDefault()
                                        .getSentence(
                                                "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                                string),
                getTitle(), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            // Declining keeps every row; each caller then puts the old value back into its Variant
            // so the change does not take effect.
            return false;
        }

        // Both detail kinds are cleared together, whichever of them held rows.
        detailDataSet.deleteAllRows();
        bxiDetailDataSet.deleteAllRows();

        return true;
    }

    /**
     * Check action; enabled only on CN or CI rows that are not yet checked.
     */
    private class CheckAction extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(checkAction);
        }

    }

    /**
     * Uncheck action; enabled only on checked CI or CK rows.
     */
    private class UncheckAction extends AbstractAction {

        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(uncheckAction);
        }

    }

    /**
     * Suspend action; enabled on any row that is not suspended, not cancelled and not CL.
     */
    private class SuspendAction extends AbstractAction {

        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(suspendAction);
        }

    }

    /**
     * Resume action; enabled only on suspended rows that are not cancelled.
     */
    private class ResumeAction extends AbstractAction {

        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(resumeAction);
        }

    }

    /**
     * Abolish action; unlike the other workflow actions, it asks for confirmation before calling
     * the server.
     */
    private class AbolishAction extends AbstractAction {

        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // The prompt formats MSG_ABOLISH_OBJECT_PROMPT with the RIA caption. Any answer other
            // than Yes returns without starting the worker.
            if (JOptionPane.showConfirmDialog(RegulationOutgoApplicationFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"), DataModel
                            .getDefault().getCaption("RIA")),
                    RegulationOutgoApplicationFrame.this.getTitle(),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            runWorkerAction(abolishAction);
        }

    }

    // Calls the remote operation matching the action for every selected row in the background,
    // then reloads the returned entities.
    private void runWorkerAction(final Action action) {
        // These are view indices from the list table, used directly as master dataset rows, so the
        // list is expected to show the master rows in dataset order.
        final int[] selectedRows = listTable.getSelectedRows();
        // The master row's internal id is captured so that both the worker and the hook can return
        // to it after stepping through other rows.
        final long masterRow = masterDataSet.getInternalRow();
        // A single selection leaves this null. Both the worker and the hook test that null to take
        // the one-row path.
        final long[] selectedInternalRows = selectedRows.length > 1 ? new long[selectedRows.length] : null;

        // The job resolves the operation, calls it once per target row, and returns the server's
        // record-set arrays for the hook to load.
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String s = "";

                // The method name follows from the action's class; for example, a SuspendAction
                // maps to "suspend". Each name must match a RegulationOutgoApplication method that
                // takes (Object, VariantHolder, VariantHolder) and returns Boolean, as the
                // getMethod call and the cast require.
                if (action instanceof ConfirmAction) {
                    s = "confirm";
                } else if (action instanceof RedoAction) {
                    s = "redo";
                } else if (action instanceof CheckAction) {
                    s = "check";
                } else if (action instanceof UncheckAction) {
                    s = "uncheck";
                } else if (action instanceof SuspendAction) {
                    s = "suspend";
                } else if (action instanceof ResumeAction) {
                    s = "resume";
                } else if (action instanceof AbolishAction) {
                    s = "abolish";
                }

                Method m = RegulationOutgoApplication.class.getMethod(s,
                        Object.class, VariantHolder.class, VariantHolder.class);
                VariantHolder functionMsg = new VariantHolder();
                VariantHolder bunches = new VariantHolder();
                // A fresh stub is built from the default consumer's session for every run.
                RegulationOutgoApplication stub = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(RegulationOutgoApplication.class);

                if (selectedInternalRows != null) {
                    // masterLoading is raised and dataset events are disabled while the cursor
                    // visits each selected row, so the visits do not trigger the frame's
                    // navigation handling. Both are restored in finally, masterLoading to its
                    // earlier value rather than to false.
                    boolean originalMasterLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    Object[] result = new Object[selectedInternalRows.length];

                    try {
                        for (int i = 0; i < selectedInternalRows.length; ++i) {
                            // buildKey() is called after goToRow, so the key sent is that of the
                            // row just visited. That row's internal id is saved for the hook.
                            masterDataSet.goToRow(selectedRows[i]);
                            selectedInternalRows[i] = masterDataSet
                                    .getInternalRow();

                            // Each row gets a new three-slot holder, with only slot 0 created up
                            // front, so the replies do not overwrite each other.
                            bunches.value = new TransientRecordSet[3];
                            ((TransientRecordSet[]) bunches.value)[0] = new TransientRecordSet();

                            // The remote method reports failure through its Boolean result and
                            // functionMsg. The first failure throws RemoteException with that
                            // message, and the remaining rows are not attempted.
                            if (!((Boolean) m.invoke(stub, buildKey(), bunches,
                                    functionMsg)).booleanValue()) {
                                throw new RemoteException(
                                        (String) functionMsg.value);
                            }

                            // result[i] lines up with selectedInternalRows[i], and the hook
                            // depends on that pairing.
                            result[i] = bunches.value;
                        }
                    } finally {
                        // The cursor, masterLoading and events are restored even when a call
                        // fails.
                        masterDataSet.goToInternalRow(masterRow);
                        masterLoading = originalMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }

                    return result;
                } else {
                    // Single row: the key comes from the current master row, and the reply array
                    // itself is the job's result.
                    bunches.value = new TransientRecordSet[3];
                    ((TransientRecordSet[]) bunches.value)[0] = new TransientRecordSet();

                    if (!((Boolean) m.invoke(stub, buildKey(), bunches,
                            functionMsg)).booleanValue()) {
                        throw new RemoteException((String) functionMsg.value);
                    }
                }

                return bunches.value;
            }
        });

        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook removes itself first, so it runs only for this job and is not left
                // attached to the shared worker.
                worker.setHook(null);

                if (selectedInternalRows != null) {
                    // Loading each reply moves the cursor, so the same suppression as in the job
                    // is applied here and undone in finally.
                    boolean originalMasterLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < selectedInternalRows.length; ++i) {
                            // The internal id is used here, not the view index, so each reply
                            // lands on the row it was computed for.
                            masterDataSet.goToInternalRow(selectedInternalRows[i]);

                            // Each slot holds that row's RecordSet array, as the job stored it.
                            loadEntity((RecordSet[]) ((Object[]) result)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(masterRow);
                        masterLoading = originalMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity((RecordSet[]) result);
                }

                // showStatus re-evaluates the actions once every reply has been loaded.
                showStatus();
            }
        });

        // The worker starts only after both the job and the hook are registered.
        worker.start();
    }

    /**
     * Adds an empty box row; linkDetailDataSets also registers it as the box dataset's new-line
     * action.
     */
    private class BxiNewAction extends AbstractAction {

        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            // The icon is loaded only outside design time, so a GUI builder can create the action
            // without the image resource.
            if (!Beans.isDesignTime())
                this
                        .putValue(
                                Action.SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/addDetail.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                bxiDetailDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // When exception listeners are registered, the error is reported through them
                // against bxiTable; otherwise it is rethrown to the caller.
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(bxiDetailDataSet, bxiTable, ex));
                else
                    throw ex;
            }
        }

    }

    /**
     * Handles edits on the box TdDataSet by column name: SAT_NUM, BLK_SPEC_NUM, the expanded QTY$
     * columns and BOX. It keeps one of three shapes per row: a SAT, a single block spec (SAT_ID
     * holding Global.UNKNOWN_ID), or free quantities with SAT_ID null.
     */
    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            // SAT_ID is nulled first. The QTY$ writes made by fillInEigenString then find SAT_ID
            // null and do not clear the SAT being chosen. An empty number leaves the row without a
            // SAT.
            if (column.getColumnName().equals("SAT_NUM")) { //$NON-NLS-1$
                dataSet.setAssignedNull("SAT_ID"); //$NON-NLS-1$
                if(value.getString().length() == 0) {
                    return;
                }
                // A row that carried a block spec gives it up. Clearing BLK_SPEC_NUM re-enters the
                // BLK_SPEC_NUM branch of this listener, which drops BLK_SPEC_ID as well.
                if(!dataSet.isNull("BLK_SPEC_ID")) { //$NON-NLS-1$
                    dataSet.setAssignedNull("BLK_SPEC_NUM"); //$NON-NLS-1$
                }
				
                // The SAT is looked up within the row's SPEC_GRP_ID, and its eigen string is
                // spread into the QTY columns.
                Record satRecord = SatHelper.getBySatNumber(
                        dataSet.getString("SPEC_GRP_ID"), value.getString()); //$NON-NLS-1$
				
                String egnStr = satRecord.getField("EGN_STR").getString(); //$NON-NLS-1$
				
                SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true); //$NON-NLS-1$

                // SAT_ID and EGN_STR are written only after the quantities are filled, for the
                // reason given at the start of this branch.
                dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID") //$NON-NLS-1$ //$NON-NLS-2$
                        .getNumber());

                dataSet.setString("EGN_STR", egnStr); //$NON-NLS-1$
            } else if (column.getColumnName().equals("BLK_SPEC_NUM")) { //$NON-NLS-1$
                // Clearing the block spec also clears SAT_ID when it holds the Global.UNKNOWN_ID
                // marker, since only block-spec rows carry that value; a real SAT id is kept.
                if (value.isNull() || value.getString().length() == 0) {
                    dataSet.setAssignedNull("BLK_SPEC_ID"); //$NON-NLS-1$
                    if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo( Global.UNKNOWN_ID) == 0) { //$NON-NLS-1$
                        dataSet.setAssignedNull("SAT_ID"); //$NON-NLS-1$
                    }
                } else {
                    BigDecimal specId;
                    // specRecord is set when the spec was picked through
                    // BxiDataSetBlkSpecNumColumnCustomEditListener. A typed number is instead
                    // resolved to a product from the row's class code, color code and edition,
                    // with the spec number prefixed by "#".
                    if (specRecord == null) {
                        VariantHolder productSet = new VariantHolder();
                        productSet.value = new TransientRecordSet();
                        VariantHolder errorInfo = new VariantHolder();
						
                        try {	
                            if (ProductHelper.getByNumber(new Object[] { dataSet.getString("PROD_CLS_CODE"), dataSet.getString("COLOR_CODE"), "#" + value.getString(), dataSet.getString("EDITION") }, false, null, productSet, errorInfo)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                specRecord = ((RecordSet) productSet.value)
                                        .getRecord(0);
                            } else {
                                throw new Exception((String) errorInfo.value);
                            }
                        } catch (Exception ex) {
                            // Any lookup failure surfaces as a DataSetException carrying the
                            // message.
                            throw new DataSetException(ex.getMessage());
                        }
                    }
					
                    // The spec id is read and specRecord cleared at once, so the next typed number
                    // is looked up again.
                    specId = specRecord.getField("SPEC_ID").getNumber();
                    specRecord = null;
                    // SAT_NUM is cleared before SAT_ID is written, because its own branch nulls
                    // SAT_ID; the reverse order would lose the marker.
                    dataSet.setAssignedNull("SAT_NUM"); //$NON-NLS-1$
                    dataSet.setAssignedNull("BLK_SPEC_ID"); //$NON-NLS-1$
					
                    // The eigen string is the spec id followed by "=1"; spec id 42, for example,
                    // gives "42=1", which fillInEigenString spreads into the QTY columns.
                    String egnStr = specId + "=1"; //$NON-NLS-1$

                    SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true); //$NON-NLS-1$

                    // Global.UNKNOWN_ID in SAT_ID marks a block-spec row. The load listener and
                    // the BLK_SPEC_NUM clearing path test for it.
                    dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID); //$NON-NLS-1$

                    dataSet.setString("EGN_STR", egnStr); //$NON-NLS-1$
                    dataSet.setBigDecimal("BLK_SPEC_ID", specId); //$NON-NLS-1$
                }
            } else if (column.getColumnName().startsWith("QTY$")) { //$NON-NLS-1$
                // A quantity edit that changes the value, or turns null into a value or back,
                // breaks the match with the SAT or block spec, so they are dropped. Retyping 2
                // over 2 does nothing, while 3 over 2 clears SAT_ID and SAT_NUM.
                if (!dataSet.isNull("SAT_ID") //$NON-NLS-1$
                        && (!value.isNull() && !dataSet.isNull(column.getColumnName()) && value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0 || value.isNull() != dataSet.isNull(column.getColumnName()))) {
                    dataSet.setAssignedNull("SAT_ID"); //$NON-NLS-1$
                    dataSet.setAssignedNull("SAT_NUM"); //$NON-NLS-1$
                    // BLK_SPEC_NUM is cleared only on block-spec rows, and that re-enters this
                    // listener to drop BLK_SPEC_ID too.
                    if (!dataSet.isNull("BLK_SPEC_ID")) { //$NON-NLS-1$
                        dataSet.setAssignedNull("BLK_SPEC_NUM"); //$NON-NLS-1$
                    }
                }
            }  else if (column.getColumnName().equals("BOX")) { //$NON-NLS-1$
                // Box counts follow the same negative rule as detail QTY, reported with the
                // GBA_BXI.BOX caption.
                if (!value.isNull()) {
                    if (!allowNegativeBox && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                        throw new DataSetException(MessageFormat
                                .format(DataModel
                                        .getDefault()
                                        .getSentence(
                                                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), //$NON-NLS-1$
                                        DataModel.getDefault().getCaption(
                                                "GBA_BXI.BOX"), 0)); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Runs as the TdDataSet loads each row and rebuilds what the stored row does not hold: the
     * color code, the expanded quantities and, for block-spec rows, the spec id and number.
     */
    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
        public void loadRow(int row, ReadWriteRow rowData) {
            try {
                // A failed color lookup is ignored, and COLOR_CODE keeps whatever value it had.
                rowData
                        .setString(
                                "COLOR_CODE", ColorHelper.getByColorId(rowData.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
            } catch (Exception ex) {
            }
            String egnStr = rowData.getString("EGN_STR"); //$NON-NLS-1$
            // The stored EGN_STR is spread into the QTY columns the same way as when the row was
            // entered.
            SpecHelper.fillInEigenString(rowData.getString("EGN_STR"), rowData, "QTY", true); //$NON-NLS-1$ //$NON-NLS-2$

            // fill in spec_id
            if (!rowData.isNull("SAT_ID") && rowData.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) { //$NON-NLS-1$
                // For a block-spec row, the spec id is the text before the first "=" of the eigen
                // string; "42=1" gives 42, matching how the BLK_SPEC_NUM branch built it.
                BigDecimal specId = new BigDecimal(egnStr.split("=")[0]) //$NON-NLS-1$
                        ;
                rowData.setBigDecimal("BLK_SPEC_ID", specId); //$NON-NLS-1$

                // fill in spec_num
                Record rec = SpecHelper.getBySpecId(specId);
                rowData.setString("BLK_SPEC_NUM", rec.getField("SPEC_NUM") //$NON-NLS-1$ //$NON-NLS-2$
                        .getString()); //$NON-NLS-1$
            } else {
                // Rows without the marker carry no block spec.
                rowData.setAssignedNull("BLK_SPEC_ID"); //$NON-NLS-1$
                rowData.setAssignedNull("BLK_SPEC_NUM"); //$NON-NLS-1$
            }
            // bxiDataSet is reset with events off, and events are re-enabled in finally even if
            // the reset fails.
            bxiDataSet.enableDataSetEvents(false);
            try {
                bxiDataSet.reset();
            } finally {
                bxiDataSet.enableDataSetEvents(true);
            }
        }
    }

    /**
     * After the TdDataSet stores its rows, bxiDataSet is reset in the same event-suppressed way as
     * after a load.
     */
    private class BxiTdDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent e) {
            bxiDataSet.enableDataSetEvents(false);
            try {
                bxiDataSet.reset();				
            } finally {
                bxiDataSet.enableDataSetEvents(true);
            }
        }
    }

    /**
     * Deletes every box row; registered as the box dataset's clear action.
     */
    private class BxiClearAction extends AbstractAction {

        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!Beans.isDesignTime())
                this
                        .putValue(
                                Action.SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            bxiDetailDataSet.deleteAllRows();
        }

    }

    /**
     * Picks a spec among those of the row's product class and keeps the record in specRecord for
     * the BLK_SPEC_NUM branch of BxiTdDataSetColumnChangeListener.
     */
    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
			
            RecordSet rs = SpecInProductSelectDialog.select(RegulationOutgoApplicationFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
            if (rs != null) {
                specRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(rs.getRecord(0).getField("SPEC_NUM").getString()); //$NON-NLS-1$
                return value;
            }
            return null;
        }
    }

    /**
     * Box COLOR_CODE reuses the custom-edit listener of the detail COLOR_CODE column, passing the
     * box dataset so the result lands on the box row.
     */
    private class BxiDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("COLOR_CODE") //$NON-NLS-1$
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    /**
     * Box COLOR_ID changes run the detail COLOR_ID listener against the box dataset, so both kinds
     * share one rule and the same pending records.
     */
    private class BxiDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener() //$NON-NLS-1$
                    .validate(dataSet, column, value);
        }
    }

    /**
     * Same delegation for PROD_CLS_CODE; the detail listener's writes go to the box row because
     * the box dataset is passed.
     */
    private class BxiDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener() //$NON-NLS-1$
                    .validate(dataSet, column, value);

        }
    }

    /**
     * The class picker is borrowed from the detail column in the same way.
     */
    private class BxiDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE") //$NON-NLS-1$
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    /**
     * Same delegation for PROD_CODE.
     */
    private class BxiDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener() //$NON-NLS-1$
                    .validate(dataSet, column, value);
        }
    }

    /**
     * Rounds box QTY values half-up to the row's QTY_DIGIT scale; for example, 3.456 at one digit
     * becomes 3.5. Unlike BOX and detail QTY, there is no sign check here.
     */
    private class BxiDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            if(!value.isNull()) {
                BigDecimal qty = value.getBigDecimal();
                BigDecimal qtyDigit = dataSet.getBigDecimal("QTY_DIGIT");
                qty = qty.setScale(qtyDigit.intValue(), BigDecimal.ROUND_HALF_UP);
                value.setBigDecimal(qty);
            }
        }
    }

    /**
     * Deletes the selected box rows, or the current row when at most one is selected.
     */
    private class BxiDeleteAction extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), //$NON-NLS-1$
                    null);

            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON, //deleteDetail.png
                        new ImageIcon(
                                this
                                        .getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/deleteDetail.png"))); //$NON-NLS-1$
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DELETE_LINE")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e1) {
            // With several rows selected, the internal row ids are collected first. Deleting by
            // view index would shift the later rows after each deletion; deleting rows 2 and 3 by
            // index would remove row 2 and then the former row 4.
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] selected = bxiTable.getSelectedRows();
                long[] ids = new long[selected.length];
                for (int i = 0; i < selected.length; i++) {
                    bxiDetailDataSet.goToRow(selected[i]);
                    ids[i] = bxiDetailDataSet.getInternalRow();
                }
                for (long rowId : ids) {
                    bxiDetailDataSet.goToInternalRow(rowId);
                    bxiDetailDataSet.deleteRow();
                }
            } else {
                // With at most one row selected, the current row is deleted.
                bxiDetailDataSet.deleteRow();
            }
        }
    }

    private JdbTextField numField;
    private JLabel numLabel;
    private JdbTextField applicationDateField;
    private JLabel applicationDateLabel;
    private JdbTextField deliveryDateField;
    private JLabel deliveryDateLabel;
    private JdbTextField expiryDateField;
    private JLabel expiryDateLabel;
    private JPanel masterFieldsPanel;
    private JdbComboBox roaTypeComboBox;
    private JLabel roaTypeLabel;

    private JdbTextField docDateField;

    private JLabel docDateLabel;
    private JdbTextField sourceNumField;
    private JLabel sourceNumLabel;
    private JdbComboBox priorityComboBox;
    private JLabel priorityLabel;
    private JdbComboBox transportModeComboBox;
    private JLabel transportModeLabel;
    private JdbComboBox settlementTypeComboBox;
    private JLabel settlementTypeLabel;
    private JdbComboBox priceTypeComboBox;
    private JLabel priceTypeLabel;
    private JdbTextField discountField;
    private JLabel discountLabel;
    private JdbComboBox progressComboBox;
    private JLabel progressLabel;
    private JdbTextField operatorField;
    private JLabel operatorLabel;
    private JdbTextField srcUnitNameField;
    private JLabel srcUnitLabel;
    private JdbButton srcUnitButton;
    private JdbTextField srcUnitCodeField;
    private JPanel srcUnitPanel;
    private JLabel destUnitNameLabel;

    private JdbButton destUnitFindButton;
    private JdbTextField destUnitNameField;
    private JLabel destUnitLabel;
    private JdbButton destUnitButton;
    private JdbTextField destUnitCodeField;
    private JPanel destUnitPanel;

    private JLabel destUnitNumLabel;

    private JdbTextField tranUnitNameField;

    private JLabel tranUnitNameLabel;

    private JdbButton tranUnitFindButton;
    private JLabel statusLabel;

    /**
     * Same object as destUnitNumField, assigned in buildLayoutAndData. The receiving-warehouse
     * listeners move focus here when the destination unit is missing.
     */
    private JdbTextField codeField;

    private JdbTextField masterNameField;

    private JPanel contentPanel;
    private JPanel statusPanel;

    private JdbLabel progressDescLabel;
    private JdbLabel statusValueLabel;
    private JdbLabel progressValueLabel;
    private JPanel footerInnerPanel;
    private JdbLabel lastModifiedValueLabel;
    private JLabel lastModifiedLabel;
    private JLabel progressTitleLabel;
    private JMenuItem confirmMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem uncheckMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem abolishMenuItem;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;

    private TableScrollPane tableScrollPane;

    private JPanel assistancePanel;

    private JdbTextArea remarksArea;
    private JPanel remarksPanel;

    private JCheckBox spreadOutCheckBox;

    /**
     * Same object as productInputCheckBox; toggling it shows productInputPanel.
     */
    private JCheckBox detailAssisInputCheckBox;
    private JdbTextArea remarksTextArea;
    private JScrollPane remarksScrollPane;
    private JPanel detailOptionPanel;
    /**
     * Same object as spreadOutCheckBox. When selected, the detail table shows detailTdDataSet, and
     * PSS events follow the TdDataSet's navigation.
     */
    private JCheckBox autoNavigateCheckBox;

    private TableScrollPane detailScrollPane;

    /**
     * prepared clicks it when PRODUCT_INPUT_DEFAULT_VISIBLE is on, so the item listener runs as
     * for a user click.
     */
    private JCheckBox productInputCheckBox;
    private JCheckBox showBxiCheckBox;
    private JCheckBox detailAssisInfoCheckBox;

    private JLabel lineCountValueLabel;

    private JLabel lineCountLabel;

    private JPanel bxiEastPanel;

    private JPanel bxiSummaryPanel;

    private JPanel bxiSouthPanel;
    /**
     * Same label as lineCountValueLabel; linkDetailDataSets registers it as the box dataset's
     * row-count label.
     */
    private JLabel detailCountLabel;
    private JLabel detailCountTitleLabel;
    private JPanel bxiPanel;

    private JLabel chkrLabel;

    private JdbLabel oprNameLabel;

    private JLabel oprLabel;

    private JdbLabel bxiBoxSumLabel;

    private JLabel bxiTtlBoxLabel;

    private JdbLabel qtySumLabel;

    private JLabel summaryTtlQtyLabel;

    /**
     * Bound to BXI_ENABLED_DESC. showRowStatus enables it only when the master row is editable and
     * the ROA type's BXI_ENABLED_ALT flag is set.
     */
    private JdbComboBox bxiEnabledCombo;

    private JLabel bxiEnabledLabel;

    private JdbTextField destUnitNumField;

    private JdbButton lookupButton;

    private JdbButton actionButton;


    private JdbTextField tranUnitNumField;

    private StorageDataSet storageDataSet;

    private JPanel tranUnitPanel;

    private JLabel tranUnitNumLabel;

    private JdbComboBox roaTypeCombo;

    private JLabel cancelledLabel;

    private JLabel suspendedLabel;
    private JPanel bxiTablePanel;
    private JPanel bxiToolPanel;
    private JdbTable bxiTable;

    private TableScrollPane bxiTablePane;

    /**
     * Same label as bxiBoxSumLabel; prepared binds it to the BOX_SUM aggregate.
     */
    private JdbLabel boxSumLabel;

    private JdbTextField docNumberField;

    private JLabel docNumberLabel;

    private JPanel footerSpacerPanel;

    private JdbLabel ttlQtySumLabel;

    private JLabel footerTtlQtyLabel;

    private JLabel bxiTtlQtyLabel;

    private JdbLabel bxiQtySumLabel;

    /**
     * Same label as bxiQtySumLabel; prepared binds it to BOX_QTY_SUM.
     */
    private JdbLabel approvalValueLabel;

    /**
     * Storage dataset behind bxiTdDataSet; it holds the box columns defined in buildLayoutAndData.
     */
    private StorageDataSet bxiDataSet;

    private StorageDataSet bxiSourceDataSet;

    private StorageDataSet specDataSet;

    private StorageDataSet colorDataSet;

    /**
     * Same object as progressDataSet; loaded with the GBA_PROG code set, it feeds the
     * PROGRESS_DESC pick list.
     */
    private StorageDataSet gbaProgDataSet;

    /**
     * Loaded with the BOOLEAN code set; every flag's _DESC pick list maps its CODE to the flag
     * column.
     */
    private StorageDataSet booleanDataSet;
    private TableScrollPane bxiTableScrollPane;

    private JdbLabel bxiLabel;

    private JdbButton bxiButton;
    private JButton bxiNewButton;
    private JButton bxiBatchButton;
    private JButton bxiDeleteButton;
    private JButton bxiClearButton;
    private JToolBar bxiToolBar;
    private JPanel summaryPanel;
    private JLabel totalQtyLabel;
    private JdbLabel totalQtyValueLabel;
    private JLabel totalBoxLabel;
    private JdbLabel totalBoxValueLabel;
    private JLabel totalAmountLabel;
    private JdbLabel totalAmountValueLabel;
    private JLabel deliveryTypeLabel;
    private JdbComboBox deliveryTypeComboBox;
    private JLabel delivWarehNameLabel;

    private JdbButton delivWarehFindButton;
    private JdbTextField delivWarehNameField;
    private JLabel delivWarehCodeLabel;
    private JdbButton delivWarehButton;
    private JdbTextField delivWarehCodeField;
    private JPanel delivWarehPanel;

    private JLabel delivWarehNumLabel;

    private JPanel summarySpacerPanel;

    private JdbLabel chkrNameLabel;

    private JdbLabel oprCodeLabel;

    private JPanel operatorPanel;
    private JLabel receiveWarehNameLabel;
    private JdbTextField receiveWarehNameField;
    private JLabel receiveWarehCodeLabel;
    private JdbButton receiveWarehButton;
    private JdbTextField receiveWarehCodeField;
    private JPanel receiveWarehPanel;
    private JLabel carrierLabel;
    private JdbComboBox carrierComboBox;
    private JLabel contactLabel;
    private JdbTextField contactField;
    private JLabel telephoneLabel;
    private JdbTextField telephoneField;
    private JLabel addressLabel;
    private JPanel extraPanel;
    private JdbLabel creatorValueLabel;
    private JLabel creatorLabel;
    private JLabel modifierLabel;
    private JdbLabel modifierValueLabel;
    /**
     * ROA types from BusinessTypeHelper. Its rows carry the flag columns that
     * RoaTypeControl.loadRoaType reads.
     */
    private StorageDataSet roaTypeDataSet;

    /**
     * Same object as codeDataSet, loaded in prepared with the GbaType list.
     */
    private StorageDataSet gbaTypeDataSet;

    private StorageDataSet codeDataSet;

    /**
     * TdDataSet over detailDataSet, attached only while the spread-out box is checked.
     * DetailTdDataSetTdKeysValidateListener resolves PROD_CODE for it.
     */
    private TdDataSet detailTdDataSet;

    /**
     * TdDataSet permanently wrapping bxiDataSet; bxiTable and the box summary labels are bound to
     * it.
     */
    private TdDataSet bxiTdDataSet;
    private StorageDataSet priorityDataSet;
    private StorageDataSet transportModeDataSet;
    private StorageDataSet settlementTypeDataSet;
    private StorageDataSet priceTypeDataSet;
    private StorageDataSet progressDataSet;
    private StorageDataSet deliveryTypeDataSet;
    /**
     * Same object as detailTdDataSet; sendPssEvent reads the class, color and edition keys through
     * it.
     */
    private TdDataSet clsDetailDataSet;
    /**
     * Same object as bxiTdDataSet; the box actions, validation and input listener work through
     * this name.
     */
    private TdDataSet bxiDetailDataSet;

    private StorageDataSet editionDataSet;

    private StorageDataSet satDataSet;

    private JButton detailImportButton;
    private StorageDataSet carrierDataSet;
    private StorageDataSet statusDataSet;
    private JButton importFromDcButton;
    /**
     * 数据采集器设备
     */
    private String dataCollectorDevice = null;
    /**
     * 数据采集器格式文件
     */
    private String dataCollectorFormatFile = null;

    /**
     * Read from BOX_CODE_MATCHING_RULE in prepareData and compiled into boxCodeMatchingPattern.
     */
    private String boxCodeMatchingRule = null;

    /**
     * The import treats a scanned code as a box code only when this pattern matches the whole
     * code.
     */
    private Pattern boxCodeMatchingPattern = null;

    /**
     * From DOC_NEGATIVE_QUANTITY_ALLOWED for ROA; when false, negative detail QTY and box BOX
     * values are refused.
     */
    private boolean allowNegativeBox = false;

    /**
     * Product class formula for ROA, also held in productClassFormula; it keys the extended class
     * columns.
     */
    private String extenderKey;

    /**
     * From PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA for ROA; passed to
     * productInputPanel.setFreezeAtWrong.
     */
    private boolean dirty;

    /**
     * From PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA for ROA; passed to the box input panel.
     */
    private boolean freezeBxiInputAtWrong;

    /**
     * From DOC_BXI_UNIT_BINDING under keys ROA and F. validateDetail binds SAT rows' eigen strings
     * to TRAN_UNIT_ID when it is set.
     */
    private boolean bxiUnitFixedBinding = false;

    /**
     * Same parameter under keys ROA and V; it binds rows without a SAT to TRAN_UNIT_ID in
     * validateDetail.
     */
    private boolean bxiUnitVariableBinding = false;

    /**
     * From DOC_BXI_UNIT_VISIBLE; when false, prepared hides BXI_UNIT_CODE and BXI_UNIT_NAME.
     */
    private boolean bxiUnitVisible = false;

    /**
     * From FREE_PRODUCT_BXI_ENABLED for ROA. When false, validateDetail requires a SAT on every
     * box row, and the box input hides its detail unless the display mode differs from "N".
     */
    private boolean autoCalc = true;

    /**
     * From BULK_PRODUCT_BXI_ENABLED for ROA. It shows the block-spec columns and is passed to the
     * box picker as BULK_BXI_ENABLED.
     */
    private boolean autoCheck = true;

    /**
     * From PRODUCT_BXI_DISPLAY_MODE, with "" when unset. "N" or "B" show SAT_NAME, and "N" with
     * autoCalc off hides the box detail quantities.
     */
    private String bxiDisplayMode = "";

    /**
     * From ASSORTED_STOCK_UNIT_UNBINDING; validateDetail compares it case-insensitively with "N"
     * and "S" when deciding whether an eigen string keeps its owner.
     */
    private String assortedStockUnitUnbinding = null;

    private String productClassFormula;

    /**
     * Holds PRODUCT_INPUT_STOCK_LIMIT for ROA, handed to productInputPanel.setStockLimit.
     */
    private String oldCode;

    /**
     * PRODUCT_BXI_INPUT_STOCK_LIMIT for ROA, handed to the box input panel.
     */
    private String bxiInputStockLimit;

    /**
     * DEFAULT_DAYS_IN_DOC_FILTER. It stays -1 when the parameter is missing or not a number, and
     * initializeFilter then sets no dates.
     */
    private int dateRangeDays = -1;
    private Pattern productCodeRegex = null;
    private boolean loading = false;
    private boolean canEditPrice;
    private boolean canViewPrice;
    private boolean unitLocked = false;
    private boolean bxiEnabled = false;
    private boolean autoCalculating = false;
    private boolean showDetail = true;
    private boolean showBxi = true;
    private String lastProdCode = "";
    private String lastProdClsCode = null;
    private String unitPricePolicy;
    private String costPricePolicy;
    private String qtyPolicy;
    private int lastRow = -1;
    /**
     * Read from the consumer environment when the frame is created. It is the owning unit used for
     * new rows, for unit pickers and as the first entry of the unit scope.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    /**
     * 资源束
     */
    private static ResourceBundle bundle = ResourceBundle
            .getBundle(RegulationOutgoApplicationFrame.class.getPackage().getName()
                    + ".Res");

    /**
     * Company record of ownerId, loaded in prepareData; a new master row takes its default
     * transfer warehouse number. It stays null when the lookup fails.
     */
    private Record companyRecord = null;

    /**
     * Pending transfer-unit record handed from the TRAN_UNIT_NUM picker to its change listener,
     * which clears it after use.
     */
    private Record checkRecord = null;
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
            RegulationOutgoApplicationFrame.class.getPackage().getName() + ".Res");
    /**
     * Flags of the master row's ROA type, reloaded by showRowStatus and by the ROA_TYPE listener.
     */
    private RoaTypeControl roaTypeControl = new RoaTypeControl();

    /**
     * True only while MasterDataSetRoaTypeColumnChangeListener writes the type's flags, so that
     * showRowStatus keeps the freshly loaded flags.
     */
    private boolean changed = false;
    private boolean bxiLoaded = false;
    private Record srcUnitRecord = null;
    /**
     * 目的单位
     */
    private Record destUnitRecord = null;

    /**
     * Pending receiving-warehouse record between the RCV_WAREH_NUM picker and its change listener.
     */
    private Record rcvWarehRecord = null;

    /**
     * Pending transfer-warehouse record between the TRAN_WAREH_NUM picker and its change listener.
     */
    private Record abolishRecord = null;
    /**
     * 发货仓库
     */
    private Record delivWarehRecord = null;
    private Record receiveWarehRecord = null;
    private Record operatorRecord = null;
    private Record carrierRecord = null;
    /**
     * Pending product record. Besides carrying a pick into the PROD_CODE listener, while non-null
     * it keeps the class and color listeners from running their own lookups.
     */
    private Record productRecord = null;

    /**
     * 目的单位所属域
     */
    private Record cachedDestUnitRecord = null;
    private Record prodClsRecord = null;
    /**
     * Pending color pick, consumed and cleared by the COLOR_ID listener.
     */
    private Record colorRecord = null;
    /**
     * Pending product-class record. The class listener consumes and clears it, and while it is
     * non-null the color listener skips its work.
     */
    private Record batchRecord = null;

    /**
     * The box TdDataSet resolves its key columns with the same rule as the detail TdDataSet, by
     * calling that dataset's listener with the box dataset and row.
     */
    private class BxiTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {

        public void validate(TdDataSet dataSet, ReadWriteRow row) {
            RegulationOutgoApplicationFrame.this.detailTdDataSet
                    .getKeysValidateListener().validate(dataSet, row);
        }
    }
    /**
     * Pending spec pick for BLK_SPEC_NUM, cleared as soon as its spec id is read.
     */
    private Record specRecord = null;
    // 预定义动作
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();

    /**
     * Same label as tranWarehNumLabel; showRowStatus colors it when the ROA type requires a
     * transfer warehouse.
     */
    private JLabel footerLabel;

    /**
     * Focus target when a transfer warehouse is entered without a transfer unit.
     */
    private JdbTextField tranWarehNumField;

    /**
     * Destination-unit picker. It needs a transfer unit first and offers units of type "VE" under
     * it, leaving out the owner itself.
     */
    private class MasterDataSetDestUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            // A null or empty TRAN_UNIT_NUM stops the picker with a required-field message and
            // moves focus to the transfer unit field.
            if (masterDataSet.isNull("TRAN_UNIT_NUM")
                    || masterDataSet.getString("TRAN_UNIT_NUM").length() == 0) {
                JOptionPane.showMessageDialog(
                        RegulationOutgoApplicationFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                                "TRAN_UNIT.TRAN_UNIT_NUM")), getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                tranUnitNumField.requestFocusInWindow();
            } else {
                // The condition tree holds one leaf, UNIT_ID != ownerId under an AND root, so the
                // owner never appears as its own destination.
                ConditionTree tree = new ConditionTree(new ConditionJointNode("AND"));
                ConditionLeafNode node = new ConditionLeafNode("UNIT_ID",
                        RecordFieldFormat.NUMBER, "!=");
                node.setNumber(ownerId);
                tree.addChildLast(tree.getRoot(), node);
                // Units are listed under the row's TRAN_UNIT_ID and checked against
                // REGULATION_OUTGO_APPLICATION_VIEW; the first selected record goes to
                // destUnitRecord for the change listener.
                RecordSet destSet = SysOwnerUnitSelectDialog.select(
                        RegulationOutgoApplicationFrame.this, set
                                .getBigDecimal("TRAN_UNIT_ID"), "VE", tree, false,
                        true, "REGULATION_OUTGO_APPLICATION_VIEW");
                if (destSet != null) {
                    destUnitRecord = destSet.getRecord(0);
                    Variant v = new Variant(Variant.STRING);
                    v.setString(destUnitRecord.getField("UNIT_NUM").getString());
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Fills the owning unit and defaults on every new master row.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(final DataSet set) {
            // The owning unit's id, code and name come from the consumer environment, so a new
            // document always belongs to ownerId.
            set.setBigDecimal("UNIT_ID", ownerId);
            set.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_CODE"));
            set.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_NAME"));
            // set tran warehouse
            if (companyRecord != null
                    && !companyRecord.getField("DFLT_TRAN_WAREH_ID").isNull())
                set.setString("TRAN_WAREH_NUM", companyRecord.getField(
                        "DFLT_TRAN_WAREH_NUM").getString());
            // default the ROA type when only one is available
            if (roaTypeDataSet.rowCount() == 1)
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Runs after inserted() has returned. With a single row, roaTypeDataSet's
                        // current row is that row, and setting ROA_TYPE fires
                        // MasterDataSetRoaTypeColumnChangeListener to copy the type's flags.
                        set.setString("ROA_TYPE", roaTypeDataSet.getString("ROA_TYPE"));
                    }
                });
        }
    }

    /**
     * Resolves a typed receiving-warehouse number to a warehouse under the destination unit and
     * fills its id and name.
     */
    private class MasterDataSetRcvWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value) {
            BigDecimal destUnitId = set.getBigDecimal("DEST_UNIT_ID");
            // A zero id is treated as missing, the same as null. The message names the destination
            // unit, and focus moves to its field.
            if (destUnitId == null || destUnitId.intValue() == 0) {
                JOptionPane.showMessageDialog(
                        RegulationOutgoApplicationFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                                "DEST_UNIT.DEST_UNIT_NUM")), getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                codeField.requestFocusInWindow();
            } else if (value.getString().length() == 0) {
                // An empty entry becomes null and clears the warehouse id and name.
                value.setNull(1);
                set.setAssignedNull("RCV_WAREH_ID");
                set.setAssignedNull("RCV_WAREH_NAME");
            } else {
                // The picked record is reused only if its UNIT_NUM equals the entry; otherwise the
                // number is looked up as type "WH" under the destination unit.
                if (rcvWarehRecord == null
                        || !rcvWarehRecord.getField("UNIT_NUM").getString().equals(
                                value.getString())) {
                    VariantHolder record = new VariantHolder();
                    record.value = new TransientRecordSet();
                    VariantHolder reason = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get(destUnitId, value.toString(), "WH",
                                true, RegulationOutgoApplicationFrame.this, record, reason)) {
                            throw new Exception((String) reason.value);
                        } else {
                            rcvWarehRecord = ((RecordSet) record.value).getRecord(0);
                            value.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        // Lookup failures become DataAwareException code 1004 on this column, with
                        // codeField as the component.
                        throw new DataAwareException(1004, e
                                .getMessage(), column, codeField);
                    }
                }
                // After the id and name are copied, the pending record is cleared so it cannot
                // match a later entry.
                set.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord
                        .getField("UNIT_ID").getNumber());
                set.setString("RCV_WAREH_NAME", rcvWarehRecord
                        .getField("UNIT_NAME").getString());
                rcvWarehRecord = null;
            }
        }
    }

    /**
     * Receiving-warehouse picker; it needs a destination unit and lists its "WH" units.
     */
    private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            BigDecimal destUnitId = set.getBigDecimal("DEST_UNIT_ID");
            if (destUnitId == null || destUnitId.intValue() == 0) {
                JOptionPane.showMessageDialog(
                        RegulationOutgoApplicationFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                                "DEST_UNIT.DEST_UNIT_NUM")), getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                codeField.requestFocusInWindow();
            } else {
                // The privilege argument is "", unlike the other unit pickers.
                RecordSet warehSet = SysOwnerUnitSelectDialog.select(
                        RegulationOutgoApplicationFrame.this, destUnitId, "WH",
                        null, false, true, "");
                if (warehSet != null) {
                    rcvWarehRecord = warehSet.getRecord(0);
                    Variant v = new Variant(Variant.STRING);
                    v.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Reacts to a new ROA type by copying the type's control flags into the master row.
     */
    private class MasterDataSetRoaTypeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value) {
            // Changing the type may clear detail rows; on refusal, the current ROA_TYPE is put
            // back into the Variant and nothing else changes.
            if (!clearDetailsIfChanged(DataModel.getDefault().getCaption(
                    "ROA.ROA_NUM"))) {
                value.setString(set.getString("ROA_TYPE"));
                return;
            }
            // The flags are loaded from value, the incoming type, because the row still holds the
            // old ROA_TYPE while validate runs.
            roaTypeControl.loadRoaType(value.getString(), roaTypeDataSet);
            // changed stays true for the flag writes, so any showRowStatus they trigger keeps
            // these flags instead of reloading them from the old ROA_TYPE.
            changed = true;
            try {
                // Every flag column is overwritten from the type, including BXI_ENABLED, whose own
                // listener then deletes the detail kind that no longer applies.
                set.setString("GBA_TYPE", roaTypeControl.gbaType);
                set.setString("BXI_ENABLED", BoolStr.getString(roaTypeControl.bxiEnabled));
                set.setString("RIA_AUTO_CHK", BoolStr.getString(roaTypeControl.riaAutoChk));
                set.setString("RIA_AUTO_GEN", BoolStr.getString(roaTypeControl.riaAutoGen));
                set.setString("RIQ_BND", BoolStr.getString(roaTypeControl.riqBnd));
                set.setString("ROQ_BND", BoolStr.getString(roaTypeControl.roqBnd));
                set.setString("RGA_AUTO_GEN", BoolStr.getString(roaTypeControl.rgaAutoGen));
                set.setString("RGA_AUTO_CHK", BoolStr.getString(roaTypeControl.rgaAutoChk));
            } finally {
                // Reset in finally, so a failed write does not leave showRowStatus frozen on old
                // flags.
                changed = false;
            }
        }
    }

    /**
     * Resolves the transfer unit and keeps the unit scope and row status current.
     */
    private class MasterDataSetTranUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet set, Column column, Variant value) {
            // The scope is rebuilt only when a panel that shows it is visible.
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
                updateUnitScope();
            showRowStatus();
        }

        public void validate(DataSet set, Column column, Variant value) {
            // A change may clear detail rows; if the user declines, the old number is restored
            // into the Variant.
            if (!clearDetailsIfChanged(DataModel.getDefault().getCaption(
                    "TRAN_UNIT.TRAN_UNIT_NUM"))) {
                value.setString(set.getString("TRAN_UNIT_NUM"));
                return;
            }
            if (value.getString().length() == 0) {
                // empty input meaning to clear the field
                value.setNull(1);
                set.setAssignedNull("TRAN_UNIT_ID");
                set.setAssignedNull("TRAN_UNIT_NAME");
            } else {
                // A picked record is reused only if its UNIT_NUM equals the entry; otherwise the
                // number is looked up as type "VD" under UNIT_ID.
                if (checkRecord == null
                        || !checkRecord.getField("UNIT_NUM").getString().equals(
                                value.getString())) {
                    VariantHolder record = new VariantHolder();
                    record.value = new TransientRecordSet();
                    VariantHolder reason = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get(set.getBigDecimal("UNIT_ID"), value
                                .toString(), "VD", true,
                                RegulationOutgoApplicationFrame.this, record, reason)) {
                            throw new Exception((String) reason.value);
                        } else {
                            checkRecord = ((RecordSet) record.value).getRecord(0);
                            value.setString(checkRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        // Failures become DataAwareException code 1004, with focus going to
                        // tranUnitNumField.
                        throw new DataAwareException(1004, e
                                .getMessage(), column, tranUnitNumField);
                    }
                }
                set.setBigDecimal("TRAN_UNIT_ID", checkRecord.getField("UNIT_ID")
                        .getNumber());
                set.setString("TRAN_UNIT_NAME", checkRecord.getField("UNIT_NAME")
                        .getString());
                checkRecord = null;
                // clear tran wareh
                set.setAssignedNull("TRAN_WAREH_ID");
                // The warehouse was validated as a child of the previous transfer unit, so it
                // cannot stay once the unit changes.
                set.setAssignedNull("TRAN_WAREH_NUM");
                set.setAssignedNull("TRAN_WAREH_NAME");
            }
        }
    }

    /**
     * Transfer-unit picker: units of type "VD" under the row's UNIT_ID, checked against the view
     * privilege.
     */
    private class MasterDataSetTranUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            RecordSet checkSet = SysOwnerUnitSelectDialog.select(
                    RegulationOutgoApplicationFrame.this, set.getBigDecimal("UNIT_ID"),
                    "VD", null, false, true,
                    "REGULATION_OUTGO_APPLICATION_VIEW");
            if (checkSet != null) {
                checkRecord = checkSet.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(checkRecord.getField("UNIT_NUM").getString());
                return v;
            }
            return null;
        }
    }

    /**
     * Resolves the transfer warehouse as a "WH" unit under the row's transfer unit.
     */
    private class MasterDataSetTranWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value) {
            BigDecimal transUnitId = set.getBigDecimal("TRAN_UNIT_ID");
            // A zero or null TRAN_UNIT_ID stops the entry with a required-field message and leaves
            // focus on the warehouse field.
            if (transUnitId == null || transUnitId.intValue() == 0) {
                JOptionPane.showMessageDialog(RegulationOutgoApplicationFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                                "TRAN_UNIT_NUM")), getTitle(), JOptionPane.ERROR_MESSAGE);
                tranWarehNumField.requestFocusInWindow();
            } else if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("TRAN_WAREH_ID");
                set.setAssignedNull("TRAN_WAREH_NAME");
            } else {
                // abolishRecord carries a pick from the matching custom editor; it is reused only
                // when its UNIT_NUM equals the entry.
                if (abolishRecord == null
                        || !abolishRecord.getField("UNIT_NUM").getString().equals(
                                value.getString())) {
                    VariantHolder record = new VariantHolder();
                    record.value = new TransientRecordSet();
                    VariantHolder reason = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get(transUnitId, value.toString(),
                                "WH", true, RegulationOutgoApplicationFrame.this, record,
                                reason)) {
                            throw new Exception((String) reason.value);
                        } else {
                            abolishRecord = ((RecordSet) record.value).getRecord(0);
                            value.setString(abolishRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e
                                .getMessage(), column, tranWarehNumField);
                    }
                }
                // The id and name are copied, and the pending record is cleared after use.
                set.setBigDecimal("TRAN_WAREH_ID", abolishRecord
                        .getField("UNIT_ID").getNumber());
                set.setString("TRAN_WAREH_NAME", abolishRecord.getField(
                        "UNIT_NAME").getString());
                abolishRecord = null;
            }
        }
    }

    /**
     * Transfer-warehouse picker; it requires a transfer unit and lists its "WH" units.
     */
    private class MasterDataSetTranWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            BigDecimal transUnitId = set.getBigDecimal("TRAN_UNIT_ID");
            if (transUnitId == null || transUnitId.intValue() == 0) {
                JOptionPane.showMessageDialog(RegulationOutgoApplicationFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                                "TRAN_UNIT_NUM")), getTitle(), JOptionPane.ERROR_MESSAGE);
                tranWarehNumField.requestFocusInWindow();
            } else {
                RecordSet warehSet = SysOwnerUnitSelectDialog.select(
                        RegulationOutgoApplicationFrame.this, transUnitId, "WH",
                        null, false, true);
                if (warehSet != null) {
                    abolishRecord = warehSet.getRecord(0);
                    Variant v = new Variant(Variant.STRING);
                    v.setString(abolishRecord.getField("UNIT_NUM").getString());
                    return v;
                }
            }
            return null;
        }
    }

    private JdbButton tranWarehFindButton;

    private JLabel tranWarehNameLabel;

    private JdbTextField tranWarehNameField;

    private JCheckBox bxiAssisInputCheckBox;

    private JPanel bxiAssisInputPanel;

    /**
     * 重写showRowStatus方法，更新主行状态
     */
    @Override
    protected void showRowStatus() {
        // When a master field is being edited, the type flags from the last load are kept, so
        // edits in progress don't reload them from ROA_TYPE.
        if (!changed) {
            roaTypeControl.loadRoaType(masterDataSet.getString("ROA_TYPE"), roaTypeDataSet);
        }
        // Labels of warehouse fields that the type requires get the activeCaption color; a null
        // foreground falls back to the default.
        footerLabel.setForeground(roaTypeControl.tranWarehReqd ? SystemColor.activeCaption : null);
        delivWarehLabel.setForeground(roaTypeControl.delivWarehReqd ? SystemColor.activeCaption : null);
        codeLabel.setForeground(roaTypeControl.rcvWarehReqd ? SystemColor.activeCaption : null);
        // The box toggle is editable only when the master row can be updated and the type allows
        // changing BXI_ENABLED.
        bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && roaTypeControl.bxiEnabledAlt);
        boolean enableBxi = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        // The box tab is left before it is disabled, so a disabled tab is never the selected one.
        if (!enableBxi && detailPane.getSelectedComponent() == bxiPanel) {
            detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), enableBxi);
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        boolean checked = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
        suspendedLabel.setVisible(suspended);
        cancelledLabel.setVisible(cancelled);
        
        boolean enableConfirm = false;
        boolean enableRedo = false;
        boolean enableCheck = false;
        boolean enableUncheck = false;
        boolean enableSuspend = false;
        boolean enableResume = false;
        boolean enableAbolish = false;
        VariantHolder message = new VariantHolder();
        // With unsaved changes every workflow action stays disabled, because each acts on stored
        // documents.
        if (!isModified()) {
            if (listTable.getSelectedRowCount() > 1) {
                // An action is enabled only if it applies to every selected row
                boolean oldMasterLoading = masterLoading;
            	// The cursor visits every selected row with events suppressed and is restored in
            	// finally.
            	masterLoading = true;
            	masterDataSet.enableDataSetEvents(false);
            	// getRow, not an internal id, is saved here, and goToRow puts the cursor back on
            	// the same position.
            	int oldrow = masterDataSet.getRow();
            	try {
	            	int[] oldRows = listTable.getSelectedRows();
	            	// Each flag starts true and is ANDed per row. With one PG row and one CN row,
	            	// confirm ends false because it needs PG on both, while abolish stays true
	            	// because it accepts PG or CN.
	            	enableConfirm = true;
	            	enableRedo = true;
	            	enableCheck = true;
	            	enableUncheck = true;
	            	enableSuspend = true;
	            	enableResume = true;
	            	enableAbolish = true;
		            for (int row : oldRows) {
		            	masterDataSet.goToRow(row);
						String progressr = masterDataSet.getString("PROGRESS");
						boolean suspendedr = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						boolean cancelledr = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
						boolean checkedr = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
						// Because of short-circuiting, once a flag is false the privilege check is
						// not repeated on later rows. checkSrcUnitPrivilege reads the visited
						// row's SRC_UNIT_ID.
						enableConfirm = enableConfirm && progressr.equals("PG") && !suspendedr && !cancelledr && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_CONFIRM", message);
		                enableRedo = enableRedo && (progressr.equals("CN")) && !suspendedr && !cancelledr && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_REDO", message);
						enableCheck = enableCheck && (progressr.equals("CN") || progressr.equals("CI")) && !checkedr && !suspendedr && !cancelledr && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_CHECK", message);
		                enableUncheck = enableUncheck && (progressr.equals("CI") || progressr.equals("CK")) && checkedr && !suspendedr && !cancelledr && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_UNCHECK", message);
		                enableSuspend = enableSuspend && !suspendedr && !cancelledr && !progressr.equals("CL") && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_SUSPEND", message);
		                enableResume = enableResume && suspendedr && !cancelledr && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_RESUME", message);
						enableAbolish = enableAbolish && !suspendedr && !cancelledr && (progressr.equals("PG") || progressr.equals("CN")) && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_ABOLISH", message);
		            }
            	} finally {
					// Restoring the row before events are re-enabled means the return move fires
					// no navigation.
					masterDataSet.goToRow(oldrow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = oldMasterLoading;
				}
            } else {
        		// Single row rules: confirm needs PG; redo CN; check CN or CI unchecked; uncheck
        		// CI or CK checked; suspend anything but CL; resume suspended; abolish PG or CN.
        		// Only resume ignores suspension, none ignores cancellation, and each also needs
        		// its privilege. A CN unchecked row enables redo, check, suspend and abolish.
        		enableConfirm = progress.equals("PG") && !suspended && !cancelled && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_CONFIRM", message);
                enableRedo = progress.equals("CN") && !suspended && !cancelled && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_REDO", message);
        		enableCheck = (progress.equals("CN") || progress.equals("CI")) && !checked && !suspended && !cancelled && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_CHECK", message);
                enableUncheck = (progress.equals("CI") || progress.equals("CK")) && checked && !suspended && !cancelled && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_UNCHECK", message);
                enableSuspend = !suspended && !cancelled && !progress.equals("CL") && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_SUSPEND", message);
                enableResume = suspended && !cancelled && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_RESUME", message);
        		enableAbolish = !suspended && !cancelled && (progress.equals("PG") || progress.equals("CN")) && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_ABOLISH", message);
            }
        }
        // Each action is toggled first so that a property change is always fired
        confirmAction.setEnabled(!enableConfirm);
    	confirmAction.setEnabled(enableConfirm);
        redoAction.setEnabled(!enableRedo);
    	redoAction.setEnabled(enableRedo);
		checkAction.setEnabled(!enableCheck);
		checkAction.setEnabled(enableCheck);
        uncheckAction.setEnabled(!enableUncheck);
        uncheckAction.setEnabled(enableUncheck);
        suspendAction.setEnabled(!enableSuspend);
    	suspendAction.setEnabled(enableSuspend);
        resumeAction.setEnabled(!enableResume);
    	resumeAction.setEnabled(enableResume);
		abolishAction.setEnabled(!enableAbolish);
		abolishAction.setEnabled(enableAbolish);
    }

    /**
     * Presets the date filter to the last dateRangeDays days, today included, when the filter
     * dataset has the date columns.
     */
    protected void initializeFilter(DataSet fac) {
        if (dateRangeDays > 0) {
            Calendar fromDate = Calendar.getInstance();
            String filterID = "DOC_DATE#TO_DATE";
            if (fac.hasColumn(filterID) != null) {
                // TO_DATE is set before the calendar is moved back, so it keeps today.
                fac.setDate(filterID, new Date(fromDate
                    .getTimeInMillis()));
            }
            filterID = "DOC_DATE#FROM_DATE";
            if (fac.hasColumn(filterID) != null) {
                // Moving back dateRangeDays - 1 days counts today: 7 days gives a range from 6
                // days ago to today.
                fromDate.add(Calendar.DATE, -(dateRangeDays - 1));
                fac.setDate(filterID, new Date(fromDate
                    .getTimeInMillis()));
            }
        }
    }

    /**
     * Adds one detail row per product picked in a multi-selection dialog, each with quantity 1.
     */
    protected void detailBatch() {
        RecordSet rs;
        rs = ProductSelectDialog.select(this, null, true, false);
        if (rs != null) {
            // An untouched new row is discarded rather than posted, so it does not fail PROD_CODE
            // validation; any other edit is posted first.
            if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
                detailDataSet.cancel();
            } else {
                detailDataSet.post();
            }
            for (int index = 0; index < rs.recordCount(); index++) {
            	// productRecord is set before PROD_CODE is written, so the change listener reuses
            	// the picked record instead of looking the code up.
            	productRecord = rs.getRecord(index);
            	detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
                // QTY is written after PROD_CODE, so QTY_DIGIT is already filled when the QTY
                // listener rounds it.
                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                detailDataSet.post();
            }
        }
    }

    /**
     * Registers the print with DocPrintHelper under "ROA", keyed by the row's UNIT_ID and ROA_NUM.
     */
    protected void prepareReport() {
        VariantHolder out_message = new VariantHolder();
        if (!DocPrintHelper.register("ROA", masterDataSet
            .getBigDecimal("UNIT_ID"), masterDataSet.getString("ROA_NUM"),
            out_message)) {
            // A failed registration becomes a RuntimeException with the helper's message.
            throw new RuntimeException((String) out_message.value);
        }
    }

    /**
     * The report's detailIndex property is 1-based: "1" picks the first dataset in detailDataSets.
     * A missing or non-numeric value fails in parseInt.
     */
    protected Object buildReportDataSource(String rptName){
    	String detailDataSetIndex=ReportBuilder.getProperty("ROA", rptName, "detailIndex");
    	return detailDataSets.get(Integer.parseInt(detailDataSetIndex)-1);
    }

    /**
     * Checks the master row before saving, throwing on the first missing value with the component
     * to focus.
     */
    protected void validateMaster(ReadWriteRow master, ReadRow oldMaster)
        throws Exception {
        // ROA_TYPE, transfer unit, destination unit and the copied flags are always required. Only
        // the two unit numbers are trimmed, so blanks count as empty for them.
        if (master.getString("ROA_TYPE").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "ROA_TYPE"), roaTypeCombo);
        }
        if (master.getString("TRAN_UNIT_NUM").trim().length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "TRAN_UNIT_NUM"), tranUnitNumField);
        }
        if (master.getString("DEST_UNIT_NUM").trim().length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "DEST_UNIT_NUM"), destUnitNumField);
        }
        if (master.getString("RGA_AUTO_GEN").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "RGA_AUTO_GEN"), rgaAutoGenCombo);
        }
        if (master.getString("RIA_AUTO_GEN").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "RIA_AUTO_GEN"), riaAutoGenCombo);
        }
        if (master.getString("RGA_AUTO_CHK").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "RGA_AUTO_CHK"), rgaAutoChkCombo);
        }
        if (master.getString("RIA_AUTO_CHK").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "RIA_AUTO_CHK"), riaAutoChkCombo);
        }
        if (master.getString("ROQ_BND").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "ROQ_BND"), roqBndCombo);
        }
        if (master.getString("RIQ_BND").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "RIQ_BND"), riqBndCombo);
        }
        if (master.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "BXI_ENABLED"), bxiEnabledCombo);
        }
        // Warehouse requirements come from roaTypeControl. Those fields live on the basic info
        // tab, which is selected before the exception so its field is visible.
        if (roaTypeControl.tranWarehReqd && master.getString("TRAN_WAREH_NUM").trim().length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(master.getColumn(
                    "TRAN_WAREH_NUM"), tranWarehNumField);
        }
        
        if (roaTypeControl.delivWarehReqd && master.getString("DELIV_WAREH_NUM").trim().length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(master.getColumn(
                    "DELIV_WAREH_NUM"), delivWarehNumField);
        }
        
        if (roaTypeControl.rcvWarehReqd && master.getString("RCV_WAREH_NUM").trim().length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(master.getColumn(
                    "RCV_WAREH_NUM"), delivWarehNumField);
        }
        
    }

    /**
     * Checks a detail or box row before it is stored and fills its line numbers and eigen string.
     */
    protected void validateDetail(DataSet dataSet, ReadWriteRow detail,
        ReadRow oldDetail) throws Exception {
        if (dataSet == detailDataSet) {
            // Product and quantity are required on plain rows; the detail tab is brought forward
            // so the table is visible with the error.
            if (detail.getString("PROD_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "PROD_CODE"), detailTable);
            }
            if (detail.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "QTY"), detailTable);
            }

            // A new row always gets the current maximum plus one, even if it already has a
            // LINE_NUM. With MAX_LINE_NUM 5, it gets 6.
            if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                detail.setBigDecimal("LINE_NUM", dataSet
                    .getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }
            // ROW_NUM is assigned only once, so edited rows keep theirs.
            if (detail.isNull("ROW_NUM")) {
                detail.setBigDecimal("ROW_NUM", dataSet
                    .getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
            }
        } else if (dataSet == bxiDetailDataSet) {
            // Class, color and box count are required on box rows, with the box tab brought
            // forward.
            if (detail.getString("PROD_CLS_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "PROD_CLS_CODE"), bxiTable);
            }
            if (detail.isNull("COLOR_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "COLOR_CODE"), bxiTable);
            }
            if (detail.isNull("BOX")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "BOX"), bxiTable);
            }
            // With free box entry off (autoCalc false), every box row needs a SAT.
            if (!autoCalc && detail.isNull("SAT_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "SAT_NUM"), bxiTable);
            }
            String eigenString = detail.getString("EGN_STR");
            // Without a SAT, the eigen string is computed from the row's QTY columns within
            // SPEC_GRP_ID. With one, the stored string is used after
            // SpecHelper.stripEigenStringOwner.
            String bindedEigenString = detail.isNull("SAT_ID") ? SpecHelper
                .calculateEigenString(detail, "SPEC_GRP_ID", "QTY") : SpecHelper.stripEigenStringOwner(detail
                .getString("EGN_STR"));
            // An empty result means no quantities were entered.
            if (bindedEigenString.length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "EGN_STR"), bxiTable);
            }
            // UNIT_QTY takes the QTY$SUM of the row.
            detail.setBigDecimal("UNIT_QTY", detail
                .getBigDecimal("QTY$SUM"));
            // Block-spec rows keep their eigen string unchanged; other rows may get an owner bound
            // into it.
            if (detail.isNull("BLK_SPEC_ID")) {
                BigDecimal binding = SpecHelper.getEigenStringOwner(eigenString);
                // The original owner is kept when the parameter is null or "N", or when it is "S"
                // and the owner differs from ownerId, since && binds tighter than ||. With "S" and
                // the owner equal to ownerId, the next branches decide.
                if (binding != null && (assortedStockUnitUnbinding == null ||
                		assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
                		assortedStockUnitUnbinding.equalsIgnoreCase("S") &&
                		binding.compareTo(ownerId) != 0)) {
                	bindedEigenString = SpecHelper
                            .bindEigenStringOwner(bindedEigenString, binding);
                } else if (detail .isNull("SAT_ID")) {
                	// Rows without a SAT go through SpecHelper.checkFreeBxi on UNIT_QTY and are
                	// bound to TRAN_UNIT_ID under variable binding.
                	SpecHelper.checkFreeBxi(detail.getBigDecimal("UNIT_QTY"));
                	if (bxiUnitVariableBinding) {
                        bindedEigenString = SpecHelper
                            .bindEigenStringOwner(bindedEigenString, masterDataSet
                                .getBigDecimal("TRAN_UNIT_ID"));
                    }
                } else if (bxiUnitFixedBinding) {
                    // SAT rows are bound to TRAN_UNIT_ID only under fixed binding.
                    bindedEigenString = SpecHelper
                        .bindEigenStringOwner(bindedEigenString, masterDataSet
                            .getBigDecimal("TRAN_UNIT_ID"));
                }
                // Whichever branch ran, EGN_STR is rewritten, unbound when no binding applied.
                detail.setString("EGN_STR", bindedEigenString);
            }
            if (detail.isNull("BOX")) {
                throw new ColumnRequiredException(detail.getColumn(
                        "BOX"), bxiTable);
            }
            // Box line numbers follow the same rule as detail rows, using the box MAX_LINE_NUM.
            if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                detail.setBigDecimal("LINE_NUM", dataSet
                    .getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }
        }
    }
    /**
     * Single instances of the box actions, registered in linkDetailDataSets and bound to the box
     * toolbar.
     */
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

    private JPanel controlInfoPanel;

    private JPanel controlSpacerPanel;

    private JLabel tranWarehNumLabel;

    private JPanel tranWarehPanel;

    private JCheckBox bxiAssisCheckBox;

    /**
     * Holds one ROA type's control flags. The Alt flags say whether the matching master flag may
     * be changed, and the Reqd flags say which warehouses are required.
     */
    class RoaTypeControl {
        String roaType, gbaType, roaNum;

        boolean bxiEnabled, bxiEnabledAlt, tranWarehReqd, delivWarehReqd, rcvWarehReqd,
                roqBnd, roqBndAlt, rgaAutoGen, rgaAutoChk, riqBnd, riqBndAlt,
                riaAutoGen, riaAutoChk;

        RoaTypeControl() {
            reset();
        }

        /**
         * Defaults apply when the type is not found: nothing required, every flag false, and the
         * Alt flags true, so the user may change them.
         */
        void reset() {
            bxiEnabled = false;
            bxiEnabledAlt = true;
            tranWarehReqd = false;
            delivWarehReqd = false;
            rcvWarehReqd = false;
            roqBnd = false;
            roqBndAlt = true;
            rgaAutoGen = false;
            rgaAutoChk = false;
            riqBnd = false;
            riqBndAlt = true;
            riaAutoGen = false;
            riaAutoChk = false;
            gbaType = null;
        }

        /**
         * roaType is recorded before reset, and reset leaves it unchanged.
         */
        void loadRoaType(String roaTypeCode, DataSet roaTypeSet) {
            roaType = roaTypeCode;
            reset();
            // Locates the type by ROA_TYPE in roaTypeSet; the locate moves roaTypeSet's cursor to
            // that row.
            DataRow row = new DataRow(roaTypeSet, new String[] { "ROA_TYPE" });
            row.setString("ROA_TYPE", roaTypeCode);
            if (roaTypeSet.locate(row, Locate.FIRST)) {
                gbaType = roaTypeSet.getString("GBA_TYPE");
                bxiEnabled = BoolStr.getBoolean(roaTypeSet.getString("BXI_ENABLED"));
                bxiEnabledAlt = BoolStr.getBoolean(roaTypeSet.getString("BXI_ENABLED_ALT"));
                riqBnd = BoolStr.getBoolean(roaTypeSet.getString("RIQ_BND"));
                riqBndAlt = BoolStr.getBoolean(roaTypeSet.getString("RIQ_BND_ALT"));
                roqBnd = BoolStr.getBoolean(roaTypeSet.getString("ROQ_BND"));
                roqBndAlt = BoolStr.getBoolean(roaTypeSet.getString("ROQ_BND_ALT"));
                tranWarehReqd = BoolStr.getBoolean(roaTypeSet.getString("TRAN_WAREH_REQD"));
                delivWarehReqd = BoolStr.getBoolean(roaTypeSet.getString("DELIV_WAREH_REQD"));
                rcvWarehReqd = BoolStr.getBoolean(roaTypeSet.getString("RCV_WAREH_REQD"));
                rgaAutoGen = BoolStr.getBoolean(roaTypeSet.getString("RGA_AUTO_GEN"));
                rgaAutoChk = BoolStr.getBoolean(roaTypeSet.getString("RGA_AUTO_CHK"));
                riaAutoGen = BoolStr.getBoolean(roaTypeSet.getString("RIA_AUTO_GEN"));
                riaAutoChk = BoolStr.getBoolean(roaTypeSet.getString("RIA_AUTO_CHK"));
            }
            // The receiving warehouse requirement is reconsidered only for an editable row that
            // has a destination unit.
            if (rcvWarehReqd && canModifyRow() && !masterDataSet.isNull("DEST_UNIT_ID")) {
                // has dest unit, check its domain
                if (cachedDestUnitRecord == null
                        || cachedDestUnitRecord.getField("UNIT_ID").getNumber().compareTo(
                                masterDataSet.getBigDecimal("DEST_UNIT_ID")) != 0) {
                    // missing or stale cached dest unit, load new
                    VariantHolder vh = new VariantHolder();
                    // A domain lookup runs only when the cached record is missing or belongs to
                    // another unit, so repeated status updates reuse it.
                    vh.value = new TransientRecordSet();
                    VariantHolder unit = new VariantHolder();
                    SysDomain sysDomain = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession()).newStub(SysDomain.class);
                    try {
                        if (sysDomain.get(masterDataSet.getBigDecimal("DEST_UNIT_ID"),
                                vh, unit))
                            cachedDestUnitRecord = ((RecordSet) vh.value).getRecord(0);
                        else
                            cachedDestUnitRecord = null;
                    } catch (Exception e) {
                        // Lookup errors propagate as DataAwareException out of showRowStatus or
                        // the ROA_TYPE listener.
                        throw new DataAwareException(e.getMessage());
                    }
                }
                // receiving warehouse is only required when the dest unit has a domain
                rcvWarehReqd = (cachedDestUnitRecord == null ? false : rcvWarehReqd);
            }
        }
    }

    /**
     * Same object as bxiInputPanel; the delivery warehouse listener updates its unit through this
     * name.
     */
    private ProductBxiInputPanel productBxiInputPanel;

    /**
     * Imports scanned product and box codes from the configured data collector into detail rows. A
     * worker thread drives the import, and each record is applied on the Swing thread.
     */
    private class DetailImportFromDcAction extends AbstractAction {
        /**
         * 构造函数
         */
        DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            if (!Beans.isDesignTime())
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/import.png")));

            putValue("ShortDescription", DataModel.getDefault().getCaption("IMPORT"));
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            // A pending detail edit is posted first, so the import starts from stored rows.
            if (RegulationOutgoApplicationFrame.this.detailDataSet.isEditing())
                RegulationOutgoApplicationFrame.this.detailDataSet.post();

            final ObjectHolder stateFlag = new ObjectHolder();

            // stateFlag is shared with the ProcessingDialog. 0 means keep going; after an error
            // the thread waits until it is no longer 0.
            stateFlag.object = 0;

            final ProcessingDialog processingDialog = new ProcessingDialog();
            Thread importThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String failureReason = null;

                    try {
                        // 从数据采集器获取数据，将格式模板文件与数据文件合并生成 RecordSet 数据
                        String dataFileName = DataCollectorFactory.getDevice(
                                RegulationOutgoApplicationFrame.this.dataCollectorDevice)
                                .uploadFile();
                        // The format template is the configured name plus ".format", read through
                        // ResourceLocater, while the data file comes from the device's upload.
                        InputStream inputStream = ResourceLocater
                                .loadStream(RegulationOutgoApplicationFrame.this.dataCollectorFormatFile
                                        + ".format");
                        FormattedData formattedData = new FormattedData(inputStream);

                        inputStream.close();
                        inputStream = new FileInputStream(dataFileName);

                        formattedData.load(inputStream);
                        inputStream.close();

                        RecordSet dataRecordSet = formattedData.getData();
                        final VariantHolder exceptionHolder = new VariantHolder();
                        final VariantHolder productRecordSetHolder = new VariantHolder();

                        productRecordSetHolder.value = new TransientRecordSet();

                        // The box stub and holders are created once and reused for every record.
                        final Box box = new RMIProxy(Consumer.getDefaultConsumer()
                                .getSession()).newStub(Box.class);
                        final VariantHolder boxRecordSetArrayHolder = new VariantHolder();

                        // Box lookups fill a three-slot array; the products of a box are read from
                        // slot 1, which is prepared here.
                        boxRecordSetArrayHolder.value = new TransientRecordSet[3];
                        ((RecordSet[]) boxRecordSetArrayHolder.value)[1] = new TransientRecordSet();

                        // Used to find an existing detail row by PROD_CODE.
                        final DataRow locateProductDataRow = new DataRow(
                                RegulationOutgoApplicationFrame.this.detailDataSet,
                                "PROD_CODE");

                        int i = 0;
                        // postedCount counts the products of the current record already posted, so
                        // that a retry resumes after them instead of adding them twice.
                        final int[] postedCount = new int[1];

                        // The loop also ends as soon as stateFlag leaves 0, for example when the
                        // dialog stops the import.
                        while (i < dataRecordSet.recordCount()
                                && ((Integer) stateFlag.object).intValue() == 0) {
                            final ObjectHolder internalStateFlag = new ObjectHolder();

                            // True until the record fails on the Swing thread.
                            internalStateFlag.object = true;

                            final Record dataRecord = dataRecordSet.getRecord(i);

                            // Each record is applied with invokeAndWait, so the dataset is changed
                            // only on the Swing thread and the loop waits for the outcome.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String prodCode = dataRecord
                                                .getField("PROD_CODE").getString();
                                        BigDecimal qty = dataRecord.getField("QTY").getNumber();
                                        boolean boxed = false;
                                        RecordSet recordSet = null;

                                        // A code that matches the box code matching pattern and is known as a box adds
                                        // every product in that box. Any other code must resolve to a single product,
                                        // or the record fails with the lookup's message.
                                        if (RegulationOutgoApplicationFrame.this.boxCodeMatchingPattern
                                                .matcher(prodCode).matches()
                                                && box.get(prodCode,
                                                        boxRecordSetArrayHolder, exceptionHolder)) {
                                            // A box contributes each contained product; when the
                                            // pattern matches but the box lookup fails, the code
                                            // is tried as a product.
                                            boxed = true;
                                            recordSet = ((RecordSet[]) boxRecordSetArrayHolder.value)[1];
                                        } else {
                                            if (ProductHelper.getByNumber(prodCode, false, null,
                                                    productRecordSetHolder, exceptionHolder))
                                                recordSet = (RecordSet) productRecordSetHolder.value;
                                            else
                                                throw new Exception((String) exceptionHolder.value);
                                        }

                                        // Starting at postedCount skips products posted before a
                                        // failure. For a box of four products that failed on the
                                        // third, a retry starts at index 2.
                                        for (int j = postedCount[0]; j < recordSet.recordCount(); j++) {
                                            Record recordRowRecord = recordSet.getRecord(j);

                                            prodCode = recordRowRecord
                                                    .getField("PROD_CODE").getString();
                                            locateProductDataRow.setString("PROD_CODE", prodCode);

                                            // An existing row for the product is increased; a new
                                            // row is inserted otherwise, so each product appears
                                            // once.
                                            if (RegulationOutgoApplicationFrame.this.detailDataSet
                                                    .locate(locateProductDataRow, Locate.FIRST)) {
                                                RegulationOutgoApplicationFrame.this.detailDataSet
                                                        .editRow();
                                                // Boxed quantities multiply the product's count in
                                                // the box by the scanned quantity: 3 per box scanned
                                                // twice adds 6.
                                                RegulationOutgoApplicationFrame.this.detailDataSet
                                                        .setBigDecimal(
                                                                "QTY",
                                                                RegulationOutgoApplicationFrame.this.detailDataSet
                                                                        .getBigDecimal("QTY").add(
                                                                                boxed ? recordRowRecord
                                                                                        .getField("QTY")
                                                                                        .getNumber().multiply(qty) : qty));
                                            } else {
                                                RegulationOutgoApplicationFrame.this.detailDataSet
                                                        .insertRow(false);
                                                RegulationOutgoApplicationFrame.this.detailDataSet
                                                        .setString("PROD_CODE", prodCode);
                                                RegulationOutgoApplicationFrame.this.detailDataSet
                                                        .setBigDecimal(
                                                                "QTY",
                                                                boxed ? recordRowRecord
                                                                        .getField("QTY")
                                                                        .getNumber().multiply(qty) : qty);
                                            }

                                            RegulationOutgoApplicationFrame.this.detailDataSet
                                                    .post();
                                            // Counted only after a successful post, so a failing
                                            // post is retried.
                                            postedCount[0]++;
                                        }

                                        return;
                                    } catch (Exception e) {
                                        // The failed edit is cancelled and the message goes to the
                                        // dialog, which then sets stateFlag.
                                        RegulationOutgoApplicationFrame.this.detailDataSet.cancel();
                                        processingDialog.request(e.getMessage());
                                        internalStateFlag.object = false;
                                    }
                                }
                            });

                            // A successful record resets postedCount and moves to the next record.
                            if ((Boolean) internalStateFlag.object) {
                                postedCount[0] = 0;
                                i++;

                                continue;
                            }

                            synchronized (stateFlag) {
                                // Waiting holds the lock on stateFlag until its value is no longer
                                // 0; an interrupt ends the wait.
                                while (((Integer) stateFlag.object).intValue() == 0) {
                                    try {
                                        stateFlag.wait();
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                            }

                            // 2：重试当前记录；3：跳过当前记录；其它：中止导入
                            if (((Integer) stateFlag.object).intValue() == 2) {
                                // Retry keeps i and postedCount, so the same record resumes where
                                // it failed.
                                stateFlag.object = 0;

                                continue;
                            }

                            if (((Integer) stateFlag.object).intValue() == 3) {
                                // Skip moves on and resets postedCount for the next record.
                                stateFlag.object = 0;
                                postedCount[0] = 0;
                                i++;

                                continue;
                            }

                            // Any other value stops the import and sets stateFlag to 4.
                            stateFlag.object = 4;

                            break;
                        }
                    } catch (Exception e) {
                        // An interruption ends the import without an error message.
                        if (!(e instanceof InterruptedException)) {
                            failureReason = ExceptionFormat.format(e);
                        }
                    }

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                processingDialog.close();
                                // After the dialog closes, the cursor is moved to its own row to
                                // refresh the current position.
                                RegulationOutgoApplicationFrame.this.detailDataSet
                                        .goToRow(RegulationOutgoApplicationFrame.this.detailDataSet
                                                .getRow());
                            }
                        });
                    } catch (Exception e) {
                    }

                    // Errors other than per-record failures are shown once, after the dialog is
                    // gone.
                    if (failureReason != null) {
                        final String finalFailureReason = failureReason;

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        RegulationOutgoApplicationFrame.this, finalFailureReason,
                                        RegulationOutgoApplicationFrame.this.getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            // The dialog receives stateFlag, the localised loading message and the import thread.
            processingDialog.start(RegulationOutgoApplicationFrame.this, stateFlag,
                    bundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), importThread);
        }
    }

    /**
     * Switches the detail table between the plain detail dataset and the spread-out TdDataSet
     * view.
     */
    private class DetailSpreadedCheckActionListener implements ActionListener {
        /*
         * (non-Javadoc)
         *
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            // The current edit must post before the view changes. On failure, the checkbox is
            // toggled back and the error is reported.
            try {
                RegulationOutgoApplicationFrame.this.detailTable.getDataSet().post();
            } catch (DataSetException e) {
                RegulationOutgoApplicationFrame.this.autoNavigateCheckBox
                        .setSelected(!RegulationOutgoApplicationFrame.this.autoNavigateCheckBox
                                .isSelected());

                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(RegulationOutgoApplicationFrame.this.detailDataSet,
                                    RegulationOutgoApplicationFrame.this.detailTable, e));
                } else
                    throw e;
                return;
            }

            // Spread out: detailTdDataSet wraps detailDataSet, the table shows it, and
            // detailTdDataSets maps the detail to it.
            if (RegulationOutgoApplicationFrame.this.autoNavigateCheckBox.isSelected()) {
                RegulationOutgoApplicationFrame.this.detailTdDataSet
                        .setDataSet(RegulationOutgoApplicationFrame.this.detailDataSet);
                RegulationOutgoApplicationFrame.this.detailTable
                        .setDataSet(RegulationOutgoApplicationFrame.this.detailTdDataSet);
                RegulationOutgoApplicationFrame.this.detailTdDataSets.put(
                        RegulationOutgoApplicationFrame.this.detailDataSet,
                        RegulationOutgoApplicationFrame.this.detailTdDataSet);
            } else {
                // Plain: the TdDataSet is detached and the mapping removed, so the frame treats
                // detailDataSet as an ordinary detail again.
                RegulationOutgoApplicationFrame.this.detailTdDataSet.setDataSet(null);
                RegulationOutgoApplicationFrame.this.detailTable
                        .setDataSet(RegulationOutgoApplicationFrame.this.detailDataSet);
                RegulationOutgoApplicationFrame.this.detailTdDataSets
                        .remove(RegulationOutgoApplicationFrame.this.detailDataSet);
            }

            // The PSS panel shows its detail section only in the spread-out view.
            RegulationOutgoApplicationFrame.this.pssInfoPanel
                    .setDetailVisible(RegulationOutgoApplicationFrame.this.autoNavigateCheckBox
                            .isSelected());

            // Moving to the current row refreshes the newly bound table and fires navigation for
            // it.
            RegulationOutgoApplicationFrame.this.detailTable
                    .getDataSet()
                    .goToRow(
                            RegulationOutgoApplicationFrame.this.detailTable.getDataSet()
                                    .getRow());
            // showDetailStatus recomputes the detail actions for the new binding.
            RegulationOutgoApplicationFrame.this.showDetailStatus();
        }
    }

    /**
     * In the spread-out view, moving through the TdDataSet drives the PSS info panel.
     */
    private class DetailTdDataSetNavigationListener implements NavigationListener {
        /*
         * (non-Javadoc)
         *
         * @see com.borland.dx.dataset.NavigationListener#navigated(com.borland.dx.
         * dataset.NavigationEvent)
         */
        @Override
        public void navigated(NavigationEvent event) {
            if (RegulationOutgoApplicationFrame.this.autoNavigateCheckBox.isSelected())
                RegulationOutgoApplicationFrame.this.sendPssEvent();
        }
    }

    /**
     * Resolves a spread-out row's key columns to a product and writes its PROD_CODE into the
     * underlying detail row.
     */
    private class DetailTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {
        @Override
        public void validate(TdDataSet tdDataSet, ReadWriteRow tdDataSetRwRow) {
            // A product needs both a class code and a spec number; otherwise PROD_CODE is cleared
            // on the underlying row.
            if (tdDataSetRwRow.getString("PROD_CLS_CODE").length() != 0
                    && tdDataSetRwRow.getString("SPEC_NUM").length() != 0) {
                VariantHolder productHolder = new VariantHolder();

                productHolder.value = new TransientRecordSet();

                VariantHolder exceptionHolder = new VariantHolder();

                try {
                    // The spec number is passed with a "#" prefix together with the class code,
                    // color code and edition.
                    if (ProductHelper.getByNumber(
                            new Object[] { tdDataSetRwRow.getString("PROD_CLS_CODE"),
                                    tdDataSetRwRow.getString("COLOR_CODE"),
                                    "#" + tdDataSetRwRow.getString("SPEC_NUM"),
                                    tdDataSetRwRow.getString("EDITION") }, false, null,
                            productHolder, exceptionHolder)) {
                        // productRecord is set before PROD_CODE is written, so the PROD_CODE
                        // listener reuses it instead of looking the code up.
                        RegulationOutgoApplicationFrame.this.productRecord = ((RecordSet) productHolder.value)
                                .getRecord(0);
                        // Writes go to the underlying dataset, not to the TdDataSet.
                        tdDataSet
                                .getDataSet()
                                .setString(
                                        "PROD_CODE",
                                        RegulationOutgoApplicationFrame.this.productRecord.getField(
                                                "PROD_CODE").getString());
                    } else {
                        throw new Exception((String) exceptionHolder.value);
                    }
                } catch (Exception e) {
                    throw new DataSetException(e.getMessage());
                }
            } else
                tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
        }
    }

    /**
     * Keeps only the detail kind that matches BXI_ENABLED.
     */
    private class MasterDataSetBxiEnabledColumnChangeListener extends
            ColumnChangeAdapter {
        /*
         * (non-Javadoc)
         *
         * @see
         * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset
         * .DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void changed(DataSet dataSet, Column column, Variant variant) {
            // Turning box entry on deletes the plain rows, and turning it off deletes the box
            // rows; beforeSave rebuilds plain rows from box rows when saving.
            if (BoolStr.getBoolean(variant.getString()))
                RegulationOutgoApplicationFrame.this.detailDataSet.deleteAllRows();
            else {
                RegulationOutgoApplicationFrame.this.bxiDetailDataSet.deleteAllRows();
            }

            // Turning box entry on while the plain tab is showing switches to the box tab.
            if (BoolStr.getBoolean(variant.getString())
                    && RegulationOutgoApplicationFrame.this.detailPane
                            .getSelectedComponent() == RegulationOutgoApplicationFrame.this.detailPanel)
                RegulationOutgoApplicationFrame.this.detailPane
                        .setSelectedComponent(RegulationOutgoApplicationFrame.this.bxiPanel);

            // Refreshes the tab enabling and the action states.
            RegulationOutgoApplicationFrame.this.showRowStatus();
        }
    }

    /**
     * Resolves the delivery warehouse as an owner "WH" unit and passes it to both input panels.
     */
    private class MasterDataSetDelivWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        /*
         * (non-Javadoc)
         *
         * @see
         * com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset
         * .DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant variant) {
            // An empty entry becomes null and clears the id and name, leaving the input panels'
            // unit unchanged.
            if (variant.getString().length() == 0) {
                variant.setNull(1);
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
            } else {
                // A picked record is reused only when its UNIT_NUM equals the entry.
                if (RegulationOutgoApplicationFrame.this.delivWarehRecord == null
                        || !RegulationOutgoApplicationFrame.this.delivWarehRecord
                                .getField("UNIT_NUM").getString()
                                .equals(variant.getString())) {
                    VariantHolder unitHolder = new VariantHolder();

                    unitHolder.value = new TransientRecordSet();

                    VariantHolder exceptionHolder = new VariantHolder();

                    try {
                        // Delivery warehouses are looked up under ownerId, not under the transfer
                        // unit.
                        if (SysUnitHelper.get(RegulationOutgoApplicationFrame.this.ownerId,
                                variant.toString(), "WH", true,
                                RegulationOutgoApplicationFrame.this, unitHolder, exceptionHolder)) {
                            RegulationOutgoApplicationFrame.this.delivWarehRecord = ((RecordSet) unitHolder.value)
                                    .getRecord(0);
                            variant.setString(RegulationOutgoApplicationFrame.this.delivWarehRecord
                                    .getField("UNIT_NUM").getString());
                        } else {
                            throw new Exception((String) exceptionHolder.value);
                        }
                    } catch (Exception e) {
                        // Failures become DataAwareException 1004, with destUnitNumField as the
                        // component.
                        throw new DataAwareException(1004,
                                e.getMessage(), column,
                                RegulationOutgoApplicationFrame.this.destUnitNumField);
                    }
                }

                dataSet.setBigDecimal("DELIV_WAREH_ID",
                        RegulationOutgoApplicationFrame.this.delivWarehRecord
                                .getField("UNIT_ID").getNumber());
                dataSet.setString("DELIV_WAREH_NAME",
                        RegulationOutgoApplicationFrame.this.delivWarehRecord
                                .getField("UNIT_NAME").getString());

                RegulationOutgoApplicationFrame.this.delivWarehRecord = null;
                // Both input panels take the new warehouse id from the master row just written.
                RegulationOutgoApplicationFrame.this.productInputPanel
                        .setUnitId(RegulationOutgoApplicationFrame.this.masterDataSet
                                .getBigDecimal("DELIV_WAREH_ID"));
                RegulationOutgoApplicationFrame.this.productBxiInputPanel
                        .setUnitId(RegulationOutgoApplicationFrame.this.masterDataSet
                                .getBigDecimal("DELIV_WAREH_ID"));
            }
        }
    }

    /**
     * Delivery-warehouse picker for the owner's "WH" units.
     */
    private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /*
         * (non-Javadoc)
         *
         * @see
         * com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland
         * .dx.dataset.DataSet, com.borland.dx.dataset.Column)
         */
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            // The privilege checked is ADD on a new row and MODIFY otherwise.
            if ((recordSet = SysOwnerUnitSelectDialog.select(
                    RegulationOutgoApplicationFrame.this,
                    RegulationOutgoApplicationFrame.this.ownerId, "WH", null, false,
                    true, dataSet.isEditingNewRow() ? "REGULATION_OUTGO_APPLICATION_ADD"
                            : "REGULATION_OUTGO_APPLICATION_MODIFY")) != null) {
                RegulationOutgoApplicationFrame.this.delivWarehRecord = recordSet
                        .getRecord(0);

                Variant variant = new Variant(Variant.STRING);

                variant.setString(RegulationOutgoApplicationFrame.this.delivWarehRecord
                        .getField("UNIT_NUM").getString());

                return variant;
            }

            return null;
        }
    }

    /**
     * Resolves the destination unit, resets the receiving warehouse, and refreshes the domain
     * cache used by RoaTypeControl.
     */
    private class MasterDataSetDestUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        /*
         * (non-Javadoc)
         *
         * @see
         * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset
         * .DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void changed(DataSet dataSet, Column column, Variant variant) {
            // The scope is rebuilt only when a panel that shows it is visible, and the status is
            // refreshed in every case.
            if (RegulationOutgoApplicationFrame.this.pssInfoPanel.isVisible()
                    || RegulationOutgoApplicationFrame.this.productInputPanel.isVisible())
                RegulationOutgoApplicationFrame.this.updateUnitScope();

            RegulationOutgoApplicationFrame.this.showRowStatus();
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset
         * .DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant variant) {
            // A change may clear detail rows; on refusal, the old DEST_UNIT_NUM is restored.
            if (RegulationOutgoApplicationFrame.this.clearDetailsIfChanged(DataModel
                    .getDefault().getCaption("DEST_UNIT.DEST_UNIT_NUM"))) {
                if (variant.getString().length() == 0) {
                    variant.setNull(1);
                    dataSet.setAssignedNull("DEST_UNIT_ID");
                    dataSet.setAssignedNull("DEST_UNIT_NAME");
                } else {
                    // Without a transfer unit, the entry is left as typed, with a message and
                    // focus on the transfer unit field.
                    if (RegulationOutgoApplicationFrame.this.masterDataSet
                            .isNull("TRAN_UNIT_NUM")
                            || RegulationOutgoApplicationFrame.this.masterDataSet
                                    .getString("TRAN_UNIT_NUM").length() == 0) {
                        JOptionPane.showMessageDialog(
                                RegulationOutgoApplicationFrame.this,
                                MessageFormat.format(
                                        DataModel.getDefault().getSentence(
                                                "MSG_FIELD_IS_REQUIRED"),
                                        DataModel.getDefault()
                                                .getCaption("TRAN_UNIT.TRAN_UNIT_NUM")),
                                RegulationOutgoApplicationFrame.this.getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                        RegulationOutgoApplicationFrame.this.tranUnitNumField
                                .requestFocusInWindow();
                        return;
                    }

                    // A picked record is reused only when its UNIT_NUM equals the entry; otherwise
                    // the number is looked up as type "VE" under TRAN_UNIT_ID.
                    if (RegulationOutgoApplicationFrame.this.destUnitRecord == null
                            || !RegulationOutgoApplicationFrame.this.destUnitRecord
                                    .getField("UNIT_NUM").getString()
                                    .equals(variant.getString())) {
                        VariantHolder unitHolder = new VariantHolder();

                        unitHolder.value = new TransientRecordSet();

                        VariantHolder exceptionHolder = new VariantHolder();

                        try {
                            if (SysUnitHelper
                                    .get(dataSet.getBigDecimal("TRAN_UNIT_ID"),
                                            variant.toString(), "VE", true,
                                            RegulationOutgoApplicationFrame.this, unitHolder,
                                            exceptionHolder)) {
                                RegulationOutgoApplicationFrame.this.destUnitRecord = ((RecordSet) unitHolder.value)
                                        .getRecord(0);
                                variant.setString(RegulationOutgoApplicationFrame.this.destUnitRecord
                                        .getField("UNIT_NUM").getString());
                            } else {
                                throw new Exception((String) exceptionHolder.value);
                            }
                        } catch (Exception e) {
                            throw new DataAwareException(
                                    1004, e.getMessage(),
                                    column, RegulationOutgoApplicationFrame.this.tranUnitNumField);
                        }
                    }

                    // The owner cannot be its own destination: an error is shown, the entry is
                    // nulled, SRC_UNIT_ID and SRC_UNIT_NAME are assigned null, and focus returns
                    // to the field.
                    if (RegulationOutgoApplicationFrame.this.destUnitRecord
                            .getField("UNIT_ID").getNumber()
                            .compareTo(RegulationOutgoApplicationFrame.this.ownerId) == 0) {
                        JOptionPane.showMessageDialog(
                                RegulationOutgoApplicationFrame.this,
                                MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_FIELD_IS_INVALID"), DataModel
                                        .getDefault().getCaption("SRC_UNIT.SRC_UNIT_NUM")),
                                RegulationOutgoApplicationFrame.this.getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                        variant.setNull(1);
                        dataSet.setAssignedNull("SRC_UNIT_ID");
                        dataSet.setAssignedNull("SRC_UNIT_NAME");
                        RegulationOutgoApplicationFrame.this.destUnitNumField
                                .requestFocusInWindow();
                        return;
                    }

                    // The id and name are copied and the pending record cleared.
                    dataSet.setBigDecimal("DEST_UNIT_ID",
                            RegulationOutgoApplicationFrame.this.destUnitRecord.getField(
                                    "UNIT_ID").getNumber());
                    dataSet.setString("DEST_UNIT_NAME",
                            RegulationOutgoApplicationFrame.this.destUnitRecord.getField(
                                    "UNIT_NAME").getString());
                    RegulationOutgoApplicationFrame.this.destUnitRecord = null;
                    // The receiving warehouse was chosen under the old destination, so it is
                    // cleared.
                    dataSet.setAssignedNull("RCV_WAREH_ID");
                    dataSet.setAssignedNull("RCV_WAREH_NUM");
                    dataSet.setAssignedNull("RCV_WAREH_NAME");

                    // The domain record is refetched only if the cache is empty or belongs to
                    // another unit. A false answer caches null, which later makes the receiving
                    // warehouse optional.
                    if (RegulationOutgoApplicationFrame.this.cachedDestUnitRecord == null
                            || RegulationOutgoApplicationFrame.this.cachedDestUnitRecord
                                    .getField("UNIT_ID").getNumber()
                                    .compareTo(dataSet.getBigDecimal("DEST_UNIT_ID")) != 0) {
                        VariantHolder unitHolder = new VariantHolder();

                        unitHolder.value = new TransientRecordSet();

                        VariantHolder exceptionHolder = new VariantHolder();
                        SysDomain sysDomain = new RMIProxy(Consumer
                                .getDefaultConsumer().getSession())
                                .newStub(SysDomain.class);

                        try {
                            if (sysDomain.get(dataSet.getBigDecimal("DEST_UNIT_ID"),
                                    unitHolder, exceptionHolder))
                                RegulationOutgoApplicationFrame.this.cachedDestUnitRecord = ((RecordSet) unitHolder.value)
                                        .getRecord(0);
                            else
                                RegulationOutgoApplicationFrame.this.cachedDestUnitRecord = null;
                        } catch (Exception e) {
                            throw new DataAwareException(
                                    1004, e.getMessage(),
                                    column, null);
                        }
                    }
                }
            } else
                variant.setString(dataSet.getString("DEST_UNIT_NUM"));
        }
    }
    /**
     * Units the PSS scope was last built for; Global.UNKNOWN_ID means no unit. updateUnitScope
     * compares against them and updates them.
     */
    private BigDecimal lastSrcUnitId = Global.UNKNOWN_ID;
    private BigDecimal lastDestUnitId = Global.UNKNOWN_ID;
    private JPanel bxiHeaderPanel;
    private JPanel bxiOptionPanel;
    private JLabel bxiUnitLabel;
    private JPanel bxiUnitPanel;
    private JdbTextField bxiUnitCodeField;
    private JdbButton bxiUnitButton;
    private JLabel bxiUnitNameLabel;
    private JdbTextField bxiUnitNameField;
    private JCheckBox bxiAutoNavigateCheckBox;
    private JPanel bxiInputContainerPanel;
    private ProductBxiInputPanel bxiInputPanel;

    /**
     * Runs before saving. When box entry is on, it rebuilds the plain detail rows from the box
     * rows.
     */
    protected boolean beforeSave() {
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
            boolean disabled = true;
            // disabled starts true and is replaced by the original row's BXI_ENABLED only when
            // status bit 2 is set on the master row.
            if ((masterDataSet.getStatus() & 2) != 0) {
                DataRow  row = new DataRow(masterDataSet);
                masterDataSet.getOriginalRow(masterDataSet, row);
                disabled = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
            }
            // When true, the plain rows are reset; otherwise every plain row is deleted before the
            // merge.
            if(disabled) {
                detailDataSet.reset();
            } else {
                detailDataSet.deleteAllRows();
            }       
            // DataSetHelper.mergeTdDeltaToDataSet receives the box QTY and BOX columns, the key
            // columns PROD_CLS_ID, COLOR_ID, SPEC_ID and EDITION, the product columns and the
            // target QTY.
            DataSetHelper.mergeTdDeltaToDataSet(bxiDetailDataSet,
                    new String[]{"QTY"}, new String[]{"BOX"}, detailDataSet,
                    new String[]{"PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
                    "EDITION"},
                    new String[]{"PROD_ID", "PROD_CODE"},
                    new String[]{"QTY"});
        }
        // The save always goes ahead.
        return true;
    }

    @Override
    protected void afterNavigate() {
        // After the base navigation, the unit scope is refreshed if a panel that shows it is
        // visible.
        super.afterNavigate();
        if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            updateUnitScope();
        }
    }

    protected void prepareConditions() {
        // Binds one picker to the six filter conditions for units and personnel.
        ConditionItemsHelper.bindPicker(
                conditionItems,
                new String[] {"TRAN_UNIT_NUM", "TRAN_WAREH_NUM", "DEST_UNIT_NUM",
                "RCV_WAREH_NUM", "OPR_CODE", "CHKR_NUM"},
                new ConditionValuePickable() {
                    public boolean pick(ConditionItem conditionItem,
                            VariantHolder<Object> retValue) {
                        Object value = null;
                        RecordSet rs = null;
                        int tsz;

                        String name = conditionItem.name;
                        if (name.equals("TRAN_UNIT_NUM") || //$NON-NLS-1$
                                name.equals("TRAN_WAREH_NUM") || //$NON-NLS-1$
                                name.equals("RCV_WAREH_NUM") || //$NON-NLS-1$
                                name.equals("DEST_UNIT_NUM")) { //$NON-NLS-1$
                            // Transfer units use type "VE", warehouses "WH", and the destination
                            // unit no type filter; all are listed under ownerId.
                            String unitType = "VE"; //$NON-NLS-1$
                            if (name.equals("TRAN_WAREH_NUM") //$NON-NLS-1$
                                    || name.equals("RCV_WAREH_NUM")) { //$NON-NLS-1$
                                unitType = "WH"; //$NON-NLS-1$
                            } else if (name.equals("DEST_UNIT_NUM")) { //$NON-NLS-1$
                                unitType = null;
                            }
                            if ((rs = SysOwnerUnitSelectDialog.select(
                                    RegulationOutgoApplicationFrame.this,
                                    ownerId, unitType, null, true, true)) != null) {
                                // Several picks produce a String array and one pick a single
                                // String.
                                if ((tsz = rs.recordCount()) > 1) {
                                    String[] values = new String[tsz];
                                    for (int i = 0; i < tsz; i++) {
                                        values[i] = rs.getRecord(i)
                                                .getField("UNIT_NUM").
                                                getString();
                                    }
                                    value = values;
                                } else {
                                    value = rs.getRecord(0)
                                            .getField("UNIT_NUM").
                                            getString();
                                }
                            }
                        } else if ((name.equals("OPR_CODE") || name.equals("CHKR_NUM")) //$NON-NLS-1$ //$NON-NLS-2$
                                && (rs = SysOwnerPersonnelSelectDialog.
                                        select(
                                                RegulationOutgoApplicationFrame.this,
                                                ownerId, "US", null, true,
                                                true)) != null) {
                            // The personnel column is PRSNL_CODE for OPR_CODE and PRSNL_NUM for
                            // CHKR_NUM.
                            if ((tsz = rs.recordCount()) > 1) {
                                String[] values = new String[tsz];
                                for (int i = 0; i < tsz; i++) {
                                    values[i] = rs.getRecord(i).getField(name
                                            .equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString(); //$NON-NLS-1$ //$NON-NLS-2$
                                }
                                value = values;
                            } else {
                                value = rs.getRecord(0).getField(name
                                        .equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString(); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                        if (value != null) {
                            retValue.value = value;
                        }
                        // Returns true only when a value was picked and stored into retValue.
                        return value != null ? true : false;
                    }
                });
    }

    /**
     * Shows or hides the box input panel to follow its checkbox, rebuilding the unit scope when it
     * appears.
     */
    private class BxiAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            bxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
            if (bxiInputPanel.isVisible()) {
                updateUnitScope();
            }
        }
    }

    /**
     * Adds one box row per record picked in a multi-selection box dialog.
     */
    private class BxiBatchAction extends AbstractAction {
        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), //$NON-NLS-1$
                    null);

            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON,
                        new ImageIcon(
                                getClass().
                                getClassLoader().
                                getResource(
                                        "com/jalratro/workbench/resources/buttons/batchDetail.png"))); //$NON-NLS-1$
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINES")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {

            // BULK_BXI_ENABLED passes the autoCheck setting to the dialog.
            HashMap conditions = new HashMap();
            conditions.put("BULK_BXI_ENABLED", autoCheck); //$NON-NLS-1$
            RecordSet result;
            if ((result = ProductBxiSelectDialog
                    .select(RegulationOutgoApplicationFrame.this, null,
                            conditions, true, false)) != null) {

                // an empty new row being edited is discarded, any other edit is posted
                if (bxiDetailDataSet.isEditingNewRow() && (bxiDetailDataSet.isNull("PROD_CLS_ID"))) { //$NON-NLS-1$
                    bxiDetailDataSet.cancel();
                } else {
                    bxiDetailDataSet.post();
                }
                // Moving to the last row places the new rows at the end.
                bxiDetailDataSet.last();
                String prodClsCode = null;
                BigDecimal colorId = null;
                String edition = null;
                String egnStr = null;
                String satNum = null;
                String blkSpecNum = null;

                for (int i = 0; i < result.recordCount(); i++) {
                    batchRecord = result.getRecord(i);
                    prodClsCode = batchRecord.getField("PROD_CLS_CODE") //$NON-NLS-1$
                            .getString();
                    colorId = batchRecord.getField("COLOR_ID").getNumber(); //$NON-NLS-1$
                    edition = batchRecord.getField("EDITION").getString(); //$NON-NLS-1$

                    egnStr = batchRecord.getField("EGN_STR").getString(); //$NON-NLS-1$
                    satNum = batchRecord.getField("SAT_NUM").getString(); //$NON-NLS-1$
                    blkSpecNum = batchRecord.getField("BLK_SPEC_NUM").getString(); //$NON-NLS-1$

                    bxiDetailDataSet.insertRow(false);
                    // batchRecord is set again right before PROD_CLS_CODE is written, so the class
                    // listener uses this record instead of a lookup.
                    batchRecord = result.getRecord(i);
                    bxiDetailDataSet.setString("PROD_CLS_CODE", prodClsCode); //$NON-NLS-1$
					
                    bxiDetailDataSet.setBigDecimal("COLOR_ID", colorId); //$NON-NLS-1$
                    bxiDetailDataSet.setString("EDITION", edition); //$NON-NLS-1$
					
                    bxiDetailDataSet.setString("EGN_STR", egnStr); //$NON-NLS-1$
                    // A SAT number takes priority, then a block spec, and only a record with
                    // neither spreads its eigen string directly.
                    if (satNum.length() > 0) {
                        bxiDetailDataSet.setString("SAT_NUM", satNum); //$NON-NLS-1$						
                    } else if (blkSpecNum.length() > 0) {
                        bxiDetailDataSet.setString("BLK_SPEC_NUM", blkSpecNum); //$NON-NLS-1$
                    } else {
                        SpecHelper.fillInEigenString(egnStr, bxiDetailDataSet,
                                "QTY", true); //$NON-NLS-1$					
                    }
					
                    // Each new row starts with one box.
                    bxiDetailDataSet.setBigDecimal("BOX", BigDecimal.ONE); //$NON-NLS-1$
                    bxiDetailDataSet.post();
                }
            }
        }
    }

    /**
     * Defines the columns of the master, detail and box data sets and lays out
     * the form's components.
     */
    private void buildLayoutAndData() throws Exception {
        // Locals alias the inherited datasets for the column setup.
        StorageDataSet masterDataSet = this.masterDataSet;
        StorageDataSet detailDataSet = this.detailDataSet;

        roaTypeDataSet = new StorageDataSet();
        booleanDataSet = new StorageDataSet();
        // gbaProgDataSet and progressDataSet are one object, and codeDataSet and gbaTypeDataSet
        // are another.
        gbaProgDataSet = progressDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        codeDataSet = gbaTypeDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();

        Column roaUnitIdColumn = new Column();
        // Columns with setVisible(0) are hidden; id and code columns stay hidden, and their number
        // or description columns are shown.
        roaUnitIdColumn.setVisible(0);
        roaUnitIdColumn.setModel("ROA.UNIT_ID");

        Column sysUnitCodeColumn = new Column();
        sysUnitCodeColumn.setVisible(0);
        sysUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

        Column sysUnitNameColumn = new Column();
        sysUnitNameColumn.setVisible(0);
        sysUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

        Column gbaNumColumn = new Column();
        gbaNumColumn.setModel("GBA.GBA_NUM");

        Column roaNumColumn = new Column();
        roaNumColumn.setModel("ROA.ROA_NUM");

        Column docDateColumn = new Column();
        docDateColumn.setModel("GBA.DOC_DATE");

        Column gbaTypeColumn = new Column();
        gbaTypeColumn.setVisible(0);
        gbaTypeColumn.setModel("GBA.GBA_TYPE");

        Column gbaTypeDescColumn = new Column();
        // Description columns are pick lists: choosing a description writes the matching code into
        // the key column named in the descriptor.
        gbaTypeDescColumn.setPickList(new PickListDescriptor(
                gbaTypeDataSet, new String[] { "GBA_TYPE" }, new String[] { "DESCRIPTION" },
                new String[] { "GBA_TYPE" }, "DESCRIPTION", true));
        gbaTypeDescColumn.setModel("GBA_TYPE.GBA_TYPE_DESC");

        Column roaTypeColumn = new Column();
        // ROA_TYPE carries the listener that copies the type's flags and may clear detail rows.
        roaTypeColumn
                .addColumnChangeListener(new MasterDataSetRoaTypeColumnChangeListener());
        roaTypeColumn.setVisible(0);
        roaTypeColumn.setModel("ROA.ROA_TYPE");

        Column roaTypeDescColumn = new Column();
        roaTypeDescColumn
                .setPickList(new PickListDescriptor(roaTypeDataSet,
                        new String[] { "ROA_TYPE" }, new String[] { "DESCRIPTION" },
                        new String[] { "ROA_TYPE" }, "DESCRIPTION", true));
        roaTypeDescColumn.setModel("ROA_TYPE.ROA_TYPE_DESC");

        Column tranUnitIdColumn = new Column();
        tranUnitIdColumn.setVisible(0);
        tranUnitIdColumn.setModel("GBA.TRAN_UNIT_ID");

        Column tranUnitNumColumn = new Column();
        // The unit and warehouse number columns carry the lookup and picker listeners; their find
        // buttons open the custom editors.
        tranUnitNumColumn
                .addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
        tranUnitNumColumn
                .addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
        tranUnitNumColumn.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

        Column tranUnitNameColumn = new Column();
        tranUnitNameColumn.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

        Column tranWarehIdColumn = new Column();
        tranWarehIdColumn.setVisible(0);
        tranWarehIdColumn.setModel("GBA.TRAN_WAREH_ID");

        Column tranWarehNumColumn = new Column();
        tranWarehNumColumn.setCustomEditable(true);
        tranWarehNumColumn
                .addColumnChangeListener(new MasterDataSetTranWarehNumColumnChangeListener());
        tranWarehNumColumn
                .addColumnCustomEditListener(new MasterDataSetTranWarehNumColumnCustomEditListener());
        tranWarehNumColumn.setModel("TRAN_WAREH.TRAN_WAREH_NUM");

        Column tranWarehNameColumn = new Column();
        tranWarehNameColumn.setModel("TRAN_WAREH.TRAN_WAREH_NAME");

        Column srcUnitIdColumn = new Column();
        srcUnitIdColumn.setVisible(0);
        srcUnitIdColumn.setModel("GBA.SRC_UNIT_ID");

        Column srcUnitCodeColumn = new Column();
        srcUnitCodeColumn.setModel("SRC_UNIT.SRC_UNIT_CODE");

        Column srcUnitNameColumn = new Column();
        srcUnitNameColumn.setModel("SRC_UNIT.SRC_UNIT_NAME");

        Column delivWarehIdColumn = new Column();
        delivWarehIdColumn.setVisible(0);
        delivWarehIdColumn.setModel("GBA.DELIV_WAREH_ID");

        Column delivWarehNumColumn = new Column();
        delivWarehNumColumn.setCustomEditable(true);
        delivWarehNumColumn
                .addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
        delivWarehNumColumn
                .addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
        delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column delivWarehNameColumn = new Column();
        delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column srcUnitInvdColumn = new Column();
        srcUnitInvdColumn.setVisible(0);
        srcUnitInvdColumn.setModel("GBA.SRC_UNIT_INVD");

        Column srcUnitInvdDescColumn = new Column();
        // Every flag column has a _DESC partner mapped through booleanDataSet.
        srcUnitInvdDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SRC_UNIT_INVD" }, "DESCRIPTION", true));
        srcUnitInvdDescColumn.setModel("SYS_CODE_DESC.SRC_UNIT_INVD_DESC");

        Column rgaAutoGenColumn = new Column();
        rgaAutoGenColumn.setVisible(0);
        rgaAutoGenColumn.setModel("GBA.RGA_AUTO_GEN");

        Column rgaAutoGenDescColumn = new Column();
        rgaAutoGenDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RGA_AUTO_GEN" }, "DESCRIPTION", true));
        rgaAutoGenDescColumn.setModel("SYS_CODE_DESC.RGA_AUTO_GEN_DESC");

        Column rgaGenColumn = new Column();
        rgaGenColumn.setVisible(0);
        rgaGenColumn.setModel("GBA.RGA_GEN");

        Column rgaGenDescColumn = new Column();
        rgaGenDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RGA_GEN" }, "DESCRIPTION", true));
        rgaGenDescColumn.setModel("SYS_CODE_DESC.RGA_GEN_DESC");

        Column rgaAutoChkColumn = new Column();
        rgaAutoChkColumn.setVisible(0);
        rgaAutoChkColumn.setModel("GBA.RGA_AUTO_CHK");

        Column rgaAutoChkDescColumn = new Column();
        rgaAutoChkDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RGA_AUTO_CHK" }, "DESCRIPTION", true));
        rgaAutoChkDescColumn.setModel("SYS_CODE_DESC.RGA_AUTO_CHK_DESC");

        Column destUnitIdColumn = new Column();
        destUnitIdColumn.setVisible(0);
        destUnitIdColumn.setModel("GBA.DEST_UNIT_ID");

        Column destUnitNumColumn = new Column();
        destUnitNumColumn
                .addColumnChangeListener(new MasterDataSetDestUnitNumColumnChangeListener());
        destUnitNumColumn
                .addColumnCustomEditListener(new MasterDataSetDestUnitNumColumnCustomEditListener());
        destUnitNumColumn.setModel("DEST_UNIT.DEST_UNIT_NUM");

        Column destUnitNameColumn = new Column();
        destUnitNameColumn.setModel("DEST_UNIT.DEST_UNIT_NAME");

        Column rcvWarehIdColumn = new Column();
        rcvWarehIdColumn.setVisible(0);
        rcvWarehIdColumn.setModel("GBA.RCV_WAREH_ID");

        Column rcvWarehNumColumn = new Column();
        rcvWarehNumColumn.setCustomEditable(true);
        rcvWarehNumColumn
                .addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
        rcvWarehNumColumn
                .addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
        rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column rcvWarehNameColumn = new Column();
        rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

        Column destUnitInvdColumn = new Column();
        destUnitInvdColumn.setVisible(0);
        destUnitInvdColumn.setModel("GBA.DEST_UNIT_INVD");

        Column destUnitInvdDescColumn = new Column();
        destUnitInvdDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DEST_UNIT_INVD" }, "DESCRIPTION", true));
        destUnitInvdDescColumn.setModel("SYS_CODE_DESC.DEST_UNIT_INVD_DESC");

        Column roqBndColumn = new Column();
        roqBndColumn.setVisible(0);
        roqBndColumn.setModel("GBA.ROQ_BND");

        Column roqBndDescColumn = new Column();
        roqBndDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "ROQ_BND" }, "DESCRIPTION", true));
        roqBndDescColumn.setModel("SYS_CODE_DESC.ROQ_BND_DESC");

        Column roaAutoGenColumn = new Column();
        roaAutoGenColumn.setVisible(0);
        roaAutoGenColumn.setModel("GBA.ROA_AUTO_GEN");

        Column roaAutoGenDescColumn = new Column();
        roaAutoGenDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "ROA_AUTO_GEN" }, "DESCRIPTION", true));
        roaAutoGenDescColumn.setModel("SYS_CODE_DESC.ROA_AUTO_GEN_DESC");

        Column roaGenColumn = new Column();
        roaGenColumn.setVisible(0);
        roaGenColumn.setModel("GBA.ROA_GEN");

        Column roaGenDescColumn = new Column();
        roaGenDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "ROA_GEN" }, "DESCRIPTION", true));
        roaGenDescColumn.setModel("SYS_CODE_DESC.ROA_GEN_DESC");

        Column roaAutoChkColumn = new Column();
        roaAutoChkColumn.setVisible(0);
        roaAutoChkColumn.setModel("GBA.ROA_AUTO_CHK");

        Column roaAutoChkDescColumn = new Column();
        roaAutoChkDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "ROA_AUTO_CHK" }, "DESCRIPTION", true));
        roaAutoChkDescColumn.setModel("SYS_CODE_DESC.ROA_AUTO_CHK_DESC");

        Column riqBndColumn = new Column();
        riqBndColumn.setVisible(0);
        riqBndColumn.setModel("GBA.RIQ_BND");

        Column riqBndDescColumn = new Column();
        riqBndDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RIQ_BND" }, "DESCRIPTION", true));
        riqBndDescColumn.setModel("SYS_CODE_DESC.RIQ_BND_DESC");

        Column riaAutoGenColumn = new Column();
        riaAutoGenColumn.setVisible(0);
        riaAutoGenColumn.setModel("GBA.RIA_AUTO_GEN");

        Column riaAutoGenDescColumn = new Column();
        riaAutoGenDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RIA_AUTO_GEN" }, "DESCRIPTION", true));
        riaAutoGenDescColumn.setModel("SYS_CODE_DESC.RIA_AUTO_GEN_DESC");

        Column riaGenColumn = new Column();
        riaGenColumn.setVisible(0);
        riaGenColumn.setModel("GBA.RIA_GEN");

        Column riaGenDescColumn = new Column();
        riaGenDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RIA_GEN" }, "DESCRIPTION", true));
        riaGenDescColumn.setModel("SYS_CODE_DESC.RIA_GEN_DESC");

        Column riaAutoChkColumn = new Column();
        riaAutoChkColumn.setVisible(0);
        riaAutoChkColumn.setModel("GBA.RIA_AUTO_CHK");

        Column riaAutoChkDescColumn = new Column();
        riaAutoChkDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RIA_AUTO_CHK" }, "DESCRIPTION", true));
        riaAutoChkDescColumn.setModel("SYS_CODE_DESC.RIA_AUTO_CHK_DESC");

        Column bxiEnabledColumn = new Column();
        // BXI_ENABLED carries the listener that deletes the detail kind that no longer applies.
        bxiEnabledColumn.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        bxiEnabledColumn.setVisible(0);
        bxiEnabledColumn.setModel("GBA.BXI_ENABLED");

        Column bxiEnabledDescColumn = new Column();
        bxiEnabledDescColumn
                .setPickList(new PickListDescriptor(booleanDataSet,
                        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                        new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
        bxiEnabledDescColumn.setCalcType(3);
        bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column gbaTtlQtyColumn = new Column();
        gbaTtlQtyColumn.setModel("GBA.TTL_QTY");

        Column gbaTtlBoxColumn = new Column();
        gbaTtlBoxColumn.setModel("GBA.TTL_BOX");

        Column oprIdColumn = new Column();
        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("GBA.OPR_ID");

        Column oprCodeColumn = new Column();
        oprCodeColumn.setModel("OPR.OPR_CODE");

        Column oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");

        Column opTimeColumn = new Column();
        opTimeColumn.setModel("GBA.OP_TIME");

        Column chkrIdColumn = new Column();
        chkrIdColumn.setVisible(0);
        chkrIdColumn.setModel("ROA.CHKR_ID");

        Column chkrNumColumn = new Column();
        chkrNumColumn.setModel("CHKR.CHKR_NUM");

        Column chkrNameColumn = new Column();
        chkrNameColumn.setModel("CHKR.CHKR_NAME");

        Column chkTimeColumn = new Column();
        chkTimeColumn.setModel("ROA.CHK_TIME");

        Column effectiveColumn = new Column();
        effectiveColumn.setVisible(0);
        effectiveColumn.setModel("GBA.EFFECTIVE");

        Column effectiveDescColumn = new Column();
        effectiveDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
        effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column progressColumn = new Column();
        progressColumn.setVisible(0);
        progressColumn.setModel("GBA.PROGRESS");

        Column progressDescColumn = new Column();
        progressDescColumn.setPickList(new PickListDescriptor(
                progressDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PROGRESS" }, "DESCRIPTION", true));
        progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column suspendedColumn = new Column();
        suspendedColumn.setVisible(0);
        suspendedColumn.setModel("ROA.SUSPENDED");

        Column suspendedDescColumn = new Column();
        suspendedDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SUSPENDED" }, "DESCRIPTION", true));
        suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column cancelledColumn = new Column();
        cancelledColumn.setVisible(0);
        cancelledColumn.setModel("GBA.CANCELLED");

        Column cancelledDescColumn = new Column();
        cancelledDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "CANCELLED" }, "DESCRIPTION", true));
        cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column checkedColumn = new Column();
        checkedColumn.setVisible(0);
        checkedColumn.setModel("ROA.CHECKED");

        Column checkedDescColumn = new Column();
        checkedDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "CHECKED" }, "DESCRIPTION", true));
        checkedDescColumn.setModel("SYS_CODE_DESC.CHECKED_DESC");

        Column remarksColumn = new Column();
        remarksColumn.setModel("GBA.REMARKS");

        Column ttlQtySumColumn = new Column();
        ttlQtySumColumn.setModel("GBA.TTL_QTY");
        ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
        // TTL_QTY_SUM sums TTL_QTY across master rows and is shown in the footer.
        ttlQtySumColumn.setAgg(new AggDescriptor(null,
                "TTL_QTY", new SumAggOperator()));
        ttlQtySumColumn.setCalcType(2);

        // The master column order here is the order of the master dataset's columns.
        masterDataSet.setColumns(new Column[] {
                roaUnitIdColumn, sysUnitCodeColumn, sysUnitNameColumn, gbaNumColumn,
                roaNumColumn, docDateColumn, gbaTypeColumn, gbaTypeDescColumn,
                roaTypeColumn, roaTypeDescColumn,

                tranUnitIdColumn, tranUnitNumColumn, tranUnitNameColumn,
                tranWarehIdColumn, tranWarehNumColumn, tranWarehNameColumn,
                rgaAutoGenColumn, rgaAutoGenDescColumn, rgaGenColumn, rgaGenDescColumn,
                rgaAutoChkColumn, rgaAutoChkDescColumn,

                srcUnitIdColumn, srcUnitCodeColumn, srcUnitNameColumn,
                delivWarehIdColumn, delivWarehNumColumn, delivWarehNameColumn,
                srcUnitInvdColumn, srcUnitInvdDescColumn, roqBndColumn, roqBndDescColumn,
                roaAutoGenColumn, roaAutoGenDescColumn, roaGenColumn, roaGenDescColumn,
                roaAutoChkColumn, roaAutoChkDescColumn,

                destUnitIdColumn, destUnitNumColumn, destUnitNameColumn,
                rcvWarehIdColumn, rcvWarehNumColumn, rcvWarehNameColumn,
                destUnitInvdColumn, destUnitInvdDescColumn, riqBndColumn, riqBndDescColumn,
                riaAutoGenColumn, riaAutoGenDescColumn, riaGenColumn, riaGenDescColumn,
                riaAutoChkColumn, riaAutoChkDescColumn,

                bxiEnabledColumn, bxiEnabledDescColumn, gbaTtlQtyColumn, gbaTtlBoxColumn,

                oprIdColumn, oprCodeColumn, oprNameColumn, opTimeColumn,
                chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,

                effectiveColumn, effectiveDescColumn, progressColumn, progressDescColumn,
                suspendedColumn, suspendedDescColumn, cancelledColumn, cancelledDescColumn,
                checkedColumn, checkedDescColumn, remarksColumn, ttlQtySumColumn
            });

        masterDataSet.open();

        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();

        Column detailProdIdColumn = new Column();
        detailProdIdColumn.setVisible(0);
        detailProdIdColumn.setModel("GBA_DTL.PROD_ID");

        // PROD_CODE is the entry column of the plain view, with a lookup and picker.
        Column prodCodeColumn = new Column();
        prodCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        prodCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        prodCodeColumn.setCustomEditable(true);
        prodCodeColumn.setModel("PRODUCT.PROD_CODE");

        Column prodClsIdColumn = new Column();
        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

        // PROD_CLS_CODE is hidden in the plain view and keyed in the spread-out view; its
        // listeners are shared with box rows.
        Column prodClsCodeColumn = new Column();
        prodClsCodeColumn.setCustomEditable(true);
        prodClsCodeColumn
                .addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        prodClsCodeColumn
                .addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        prodClsCodeColumn.setVisible(0);
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        Column prodNameColumn = new Column();
        prodNameColumn.setEditable(false);
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column specGrpIdColumn = new Column();
        specGrpIdColumn.setVisible(0);
        specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

        Column qtyDigitColumn = new Column();
        qtyDigitColumn.setVisible(0);
        qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

        // COLOR_ID carries the color listener, while COLOR_CODE and COLOR_NAME show it through
        // colorDataSet pick lists.
        Column colorIdColumn = new Column();
        colorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        colorIdColumn.setVisible(0);
        colorIdColumn.setModel("PRODUCT.COLOR_ID");

        Column colorCodeColumn = new Column();
        colorCodeColumn.setCustomEditable(true);
        colorCodeColumn
                .addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        colorCodeColumn.setPickList(new PickListDescriptor(
                colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        colorCodeColumn.setVisible(0);
        colorCodeColumn.setModel("COLOR.COLOR_CODE");

        Column colorNameColumn = new Column();
        colorNameColumn.setEditable(false);
        colorNameColumn.setPickList(new PickListDescriptor(
                colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        colorNameColumn.setModel("COLOR.COLOR_NAME");

        Column specIdColumn = new Column();
        specIdColumn.setVisible(0);
        specIdColumn.setModel("PRODUCT.SPEC_ID");

        // Spec code, number and name are looked up by SPEC_ID in specDataSet.
        Column specCodeColumn = new Column();
        specCodeColumn.setPickList(new PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        specCodeColumn.setVisible(0);
        specCodeColumn.setModel("SPEC.SPEC_CODE");

        Column specNumColumn = new Column();
        specNumColumn.setPickList(new PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        specNumColumn.setVisible(0);
        specNumColumn.setModel("SPEC.SPEC_NUM");

        Column specNameColumn = new Column();
        specNameColumn.setEditable(false);
        specNameColumn.setPickList(new PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        specNameColumn.setModel("SPEC.SPEC_NAME");

        Column detailEditionColumn = new Column();
        detailEditionColumn.setModel("PRODUCT.EDITION");
        detailEditionColumn.setVisible(0);

        Column detailEditionDescColumn = new Column();
        detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        detailEditionDescColumn.setEditable(false);
        detailEditionDescColumn.setPickList(new PickListDescriptor(
                editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));

        Column lineNumColumn = new Column();
        lineNumColumn.setVisible(0);
        lineNumColumn.setModel("GBA_DTL.LINE_NUM");

        Column rowNumColumn = new Column();
        rowNumColumn.setModel("GBA_DTL.ROW_NUM");
        rowNumColumn.setVisible(0);

        Column qtyColumn = new Column();
        qtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        qtyColumn.setModel("GBA_DTL.QTY");

        Column detailRemarksColumn = new Column();
        detailRemarksColumn.setModel("GBA_DTL.REMARKS");

        // MAX_LINE_NUM and MAX_ROW_NUM are maximum aggregates that validateDetail adds one to for
        // new rows.
        Column detailMaxLineNumColumn = new Column();
        detailMaxLineNumColumn.setVisible(0);
        detailMaxLineNumColumn.setAgg(new AggDescriptor(null,
                "LINE_NUM", new MaxAggOperator()));
        detailMaxLineNumColumn.setCalcType(2);
        detailMaxLineNumColumn.setScale(0);
        detailMaxLineNumColumn.setPrecision(6);
        detailMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
        detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

        Column detailMaxRowNumColumn = new Column();
        detailMaxRowNumColumn.setVisible(0);
        detailMaxRowNumColumn.setAgg(new AggDescriptor(null,
                "ROW_NUM", new MaxAggOperator()));
        detailMaxRowNumColumn.setCalcType(2);
        detailMaxRowNumColumn.setScale(0);
        detailMaxRowNumColumn.setPrecision(6);
        detailMaxRowNumColumn.setDataType(Variant.BIGDECIMAL);
        detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");

        // QTY_SUM totals the detail quantities for qtySumLabel.
        Column detailQtySumColumn = new Column();
        detailQtySumColumn.setAgg(new AggDescriptor(null,
                "QTY", new SumAggOperator()));
        detailQtySumColumn.setCalcType(2);
        detailQtySumColumn.setModel("GBA_DTL.QTY");
        detailQtySumColumn.setColumnName("QTY_SUM");

        detailDataSet.setColumns(new Column[] {
                detailProdIdColumn, prodCodeColumn, prodClsIdColumn, prodClsCodeColumn,
                prodNameColumn, specGrpIdColumn, qtyDigitColumn,

                colorIdColumn, colorCodeColumn, colorNameColumn,

                specIdColumn, specCodeColumn, specNumColumn, specNameColumn,

                detailEditionColumn, detailEditionDescColumn,

                lineNumColumn, rowNumColumn, qtyColumn, detailRemarksColumn,

                detailMaxLineNumColumn, detailMaxRowNumColumn, detailQtySumColumn
            });

        detailDataSet.open();
        // Plain detail navigation feeds the PSS panel when the view is not spread out.
        detailDataSet
                .addNavigationListener(new DetailDataSetNavigationListener());

        // bxiDataSet holds the stored box rows that bxiTdDataSet presents.
        bxiDataSet = new StorageDataSet();

        Column bxiProdIdColumn = new Column();
        bxiProdIdColumn.setVisible(0);
        bxiProdIdColumn.setModel("GBA_DTL.PROD_ID");

        // The box PROD_CODE, class and color columns delegate to the detail listeners.
        Column bxiProdCodeColumn = new Column();
        bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        bxiProdCodeColumn.setCustomEditable(true);
        bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");

        Column bxiProdClsIdColumn = new Column();
        bxiProdClsIdColumn.setVisible(0);
        bxiProdClsIdColumn.setModel("GBA_BXI.PROD_CLS_ID");

        Column bxiProdClsCodeColumn = new Column();
        bxiProdClsCodeColumn
                .addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        bxiProdClsCodeColumn
                .addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        bxiProdClsCodeColumn.setCustomEditable(true);
        bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        Column bxiProdNameColumn = new Column();
        bxiProdNameColumn.setEditable(false);
        bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column bxiSpecGrpIdColumn = new Column();
        bxiSpecGrpIdColumn.setVisible(0);
        bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

        Column bxiQtyDigitColumn = new Column();
        bxiQtyDigitColumn.setVisible(0);
        bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

        Column bxiColorIdColumn = new Column();
        bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
        bxiColorIdColumn.setVisible(0);

        Column bxiColorCodeColumn = new Column();
        bxiColorCodeColumn.setCustomEditable(true);
        bxiColorCodeColumn
                .addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        bxiColorCodeColumn.setPickList(new PickListDescriptor(
                colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");

        Column bxiColorNameColumn = new Column();
        bxiColorNameColumn.setPickList(new PickListDescriptor(
                colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
        bxiColorNameColumn.setEditable(false);

        Column bxiEditionColumn = new Column();
        bxiEditionColumn.setModel("PROD_CLS.EDITION");
        bxiEditionColumn.setVisible(0);

        Column bxiEditionDescColumn = new Column();
        bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiEditionDescColumn.setEditable(false);
        bxiEditionDescColumn.setPickList(new PickListDescriptor(
                editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));

        Column egnStrColumn = new Column();
        egnStrColumn.setVisible(0);
        egnStrColumn.setModel("GBA_BXI.EGN_STR");

        Column bxiLineNumColumn = new Column();
        bxiLineNumColumn.setVisible(0);
        bxiLineNumColumn.setModel("GBA_BXI.LINE_NUM");

        // SAT_ID stays hidden, with SAT_NUM entered and SAT_NAME shown depending on the display
        // mode.
        Column satIdColumn = new Column();
        satIdColumn.setVisible(0);
        satIdColumn.setModel("GBA_BXI.SAT_ID");

        Column satNumColumn = new Column();
        satNumColumn.setModel("SAT.SAT_NUM");

        Column satNameColumn = new Column();
        satNameColumn.setModel("SAT.SAT_NAME");
        satNameColumn.setPickList(new PickListDescriptor(satDataSet,
                new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
                new String[] { "SAT_ID" }, "SAT_NAME", true));
        satNameColumn.setEditable(false);
        satNameColumn.setVisible(0);

        // The block-spec columns reuse the SPEC model under BLK_ names, so they do not clash with
        // SPEC_ID and SPEC_NUM.
        Column blkSpecIdColumn = new Column();
        blkSpecIdColumn.setModel("SPEC.SPEC_ID");
        blkSpecIdColumn.setColumnName("BLK_SPEC_ID");
        blkSpecIdColumn.setVisible(0);

        Column blkSpecNumColumn = new Column();
        blkSpecNumColumn.setModel("SPEC.SPEC_NUM");
        blkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
        blkSpecNumColumn.setCustomEditable(true);
        blkSpecNumColumn.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        blkSpecNumColumn.setVisible(0);

        Column blkSpecNameColumn = new Column();
        blkSpecNameColumn.setModel("SPEC.SPEC_NAME");
        blkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
        blkSpecNameColumn.setEditable(false);
        blkSpecNameColumn.setPickList(new PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
        blkSpecNameColumn.setVisible(0);

        Column bxiUnitCodeColumn = new Column();
        bxiUnitCodeColumn.setEditable(false);
        bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");

        Column bxiUnitNameColumn = new Column();
        bxiUnitNameColumn.setEditable(false);
        bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");

        // UNIT_QTY is filled from QTY$SUM in validateDetail.
        Column unitQtyColumn = new Column();
        unitQtyColumn.setVisible(0);
        unitQtyColumn.setModel("GBA_BXI.UNIT_QTY");

        Column boxColumn = new Column();
        boxColumn.setModel("GBA_BXI.BOX");

        // BOX_QTY is computed by the calc listener set up in prepared, as BOX times QTY$SUM.
        Column boxQtyColumn = new Column();
        boxQtyColumn.setModel("GBA_DTL.QTY");
        boxQtyColumn.setColumnName("BOX_QTY");
        boxQtyColumn.setEditable(false);
        boxQtyColumn.setCalcType(1);

        Column bxiSpecIdColumn = new Column();
        bxiSpecIdColumn.setVisible(0);
        bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");

        Column bxiSpecNumColumn = new Column();
        bxiSpecNumColumn.setPickList(new PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        bxiSpecNumColumn.setVisible(0);
        bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");

        // The box QTY is the value column that the TdDataSet spreads per spec.
        Column bxiQtyColumn = new Column();
        bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");

        Column bxiRemarksColumn = new Column();
        bxiRemarksColumn.setModel("GBA_BXI.REMARKS");

        Column bxiMaxLineNumColumn = new Column();
        bxiMaxLineNumColumn.setVisible(0);
        bxiMaxLineNumColumn.setAgg(new AggDescriptor(null,
                "LINE_NUM", new MaxAggOperator()));
        bxiMaxLineNumColumn.setCalcType(2);
        bxiMaxLineNumColumn.setScale(0);
        bxiMaxLineNumColumn.setPrecision(6);
        bxiMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
        bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

        // BOX_SUM and BOX_QTY_SUM total boxes and pieces for the box summary labels.
        Column boxSumColumn = new Column();
        boxSumColumn.setVisible(0);
        boxSumColumn.setModel("GBA_BXI.BOX");
        boxSumColumn.setColumnName("BOX_SUM");
        boxSumColumn.setAgg(new AggDescriptor(null, "BOX",
                new SumAggOperator()));
        boxSumColumn.setCalcType(2);

        Column boxQtySumColumn = new Column();
        boxQtySumColumn.setVisible(0);
        boxQtySumColumn.setModel("GBA_DTL.QTY");
        boxQtySumColumn.setColumnName("BOX_QTY_SUM");
        boxQtySumColumn.setAgg(new AggDescriptor(null,
                "BOX_QTY", new SumAggOperator()));
        boxQtySumColumn.setCalcType(2);

        // The box key and value columns named in prepared must all appear in this list.
        bxiDataSet.setColumns(new Column[] {
                bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn, bxiProdClsCodeColumn,
                bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn,

                bxiColorIdColumn, bxiColorCodeColumn, bxiColorNameColumn,
                bxiEditionColumn, bxiEditionDescColumn, egnStrColumn, bxiLineNumColumn,

                blkSpecIdColumn, blkSpecNumColumn, blkSpecNameColumn,

                bxiUnitCodeColumn, bxiUnitNameColumn, unitQtyColumn,
                satIdColumn, satNumColumn, satNameColumn,

                bxiSpecIdColumn, bxiSpecNumColumn,

                bxiQtyColumn, boxColumn, boxQtyColumn, bxiRemarksColumn,

                bxiMaxLineNumColumn, boxSumColumn, boxQtySumColumn
            });

        bxiDataSet.open();

        this.setTitle(DataModel.getDefault().getCaption("ROA"));

        GridBagLayout detailSummaryLayout = new GridBagLayout();
        detailSummaryLayout.rowHeights = new int[] {5, 0, 5};
        detailSummaryLayout.columnWidths = new int[] {5, 0, 0, 0, 5};
        detailSummaryExtendedPanel.setLayout(detailSummaryLayout);
        formFooterPanel.setLayout(new BorderLayout());

        formPane.setResizeWeight(0.0);

        GridBagLayout masterLayout = new GridBagLayout();
        masterLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0};
        masterLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 0, 5};
        masterPanel.setLayout(masterLayout);
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));

        // The detail table pane's size is set from its row height, 30 rows wide by 13 rows high.
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 13));

        docNumberLabel = new JLabel();
        docNumberLabel.setText(DataModel.getDefault().getLabel("ROA.ROA_NUM"));
        masterPanel.add(docNumberLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docNumberField = new JdbTextField();
        docNumberField.setDataSet(masterDataSet);
        docNumberField.setEditable(false);
        docNumberField.setColumnName("ROA_NUM");
        docNumberField.setColumns(8);
        masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("GBA.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        roaTypeLabel = new JLabel();
        roaTypeLabel.setForeground(SystemColor.activeCaption);
        roaTypeLabel.setText(DataModel.getDefault().getLabel("ROA.ROA_TYPE"));
        masterPanel.add(roaTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        roaTypeCombo = new JdbComboBox();
        // The prototype value sizes the combo for eight characters.
        roaTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        roaTypeCombo.setDataSet(masterDataSet);
        roaTypeCombo.setColumnName("ROA_TYPE_DESC");
        roaTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        masterPanel.add(roaTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumLabel = new JLabel();
        tranUnitNumLabel.setForeground(SystemColor.activeCaption);
        tranUnitNumLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
        masterPanel.add(tranUnitNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitPanel = new JPanel();
        tranUnitPanel.setLayout(new BorderLayout());
        masterPanel.add(tranUnitPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumField = new JdbTextField();
        tranUnitNumField.setDataSet(masterDataSet);
        tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
        tranUnitPanel.add(tranUnitNumField);

        tranUnitFindButton = new JdbButton();
        tranUnitFindButton.setDataSet(masterDataSet);
        tranUnitFindButton.setColumnName("TRAN_UNIT_NUM");
        tranUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
        tranUnitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        tranUnitPanel.add(tranUnitFindButton, BorderLayout.EAST);

        tranUnitNameLabel = new JLabel();
        tranUnitNameLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
        masterPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNameField = new JdbTextField();
        tranUnitNameField.setDataSet(masterDataSet);
        tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
        tranUnitNameField.setEditable(false);
        masterPanel.add(tranUnitNameField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        destUnitNumLabel = new JLabel();
        destUnitNumLabel.setForeground(SystemColor.activeCaption);
        destUnitNumLabel.setText(DataModel.getDefault().getLabel("DEST_UNIT.DEST_UNIT_NUM"));
        masterPanel.add(destUnitNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        destUnitPanel = new JPanel();
        destUnitPanel.setLayout(new BorderLayout());
        masterPanel.add(destUnitPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // codeField and destUnitNumField are one field.
        codeField = destUnitNumField = new JdbTextField();
        destUnitNumField.setDataSet(masterDataSet);
        destUnitNumField.setColumnName("DEST_UNIT_NUM");
        destUnitPanel.add(destUnitNumField);

        destUnitFindButton = new JdbButton();
        destUnitFindButton.setDataSet(masterDataSet);
        destUnitFindButton.setColumnName("DEST_UNIT_NUM");
        destUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
        destUnitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        destUnitPanel.add(destUnitFindButton, BorderLayout.EAST);

        destUnitNameLabel = new JLabel();
        destUnitNameLabel.setText(DataModel.getDefault().getLabel("DEST_UNIT.DEST_UNIT_NAME"));
        masterPanel.add(destUnitNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        destUnitNameField = new JdbTextField();
        destUnitNameField.setDataSet(masterDataSet);
        destUnitNameField.setColumnName("DEST_UNIT_NAME");
        destUnitNameField.setEditable(false);
        masterPanel.add(destUnitNameField, new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        summaryTtlQtyLabel = new JLabel();
        detailSummaryExtendedPanel.add(summaryTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));

        qtySumLabel = new JdbLabel();
        qtySumLabel.setDataSet(detailDataSet);
        qtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        summarySpacerPanel = new JPanel();
        detailSummaryExtendedPanel.add(summarySpacerPanel, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The box tab is added first; showRowStatus enables it only when BXI_ENABLED is on.
        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
                bxiPanel, null);
        bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
        bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

        bxiNewButton = new JButton();
        bxiNewButton.setAction(bxiNewAction);
        bxiNewButton.setText("");
        bxiToolBar.add(bxiNewButton);

        bxiBatchButton = new JButton();
        bxiBatchButton.setAction(bxiBatchAction);
        bxiBatchButton.setText("");
        bxiToolBar.add(bxiBatchButton);

        bxiDeleteButton = new JButton();
        bxiDeleteButton.setAction(bxiDeleteAction);
        bxiDeleteButton.setText("");
        bxiToolBar.add(bxiDeleteButton);

        bxiClearButton = new JButton();
        bxiClearButton.setAction(bxiClearAction);
        bxiClearButton.setText("");
        bxiToolBar.add(bxiClearButton);

        bxiToolBar.addSeparator();

        // bxiAssisCheckBox and bxiAssisInputCheckBox are one checkbox; prepared may click it.
        bxiAssisCheckBox = bxiAssisInputCheckBox = new JCheckBox();
        bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
        bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(bxiAssisInputCheckBox);

        bxiTablePane = new TableScrollPane();
        bxiPanel.add(bxiTablePane);

        // detailTdDataSet is created without a dataset and is attached only when the view is
        // spread out.
        clsDetailDataSet = detailTdDataSet = new TdDataSet();
        detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");

        bxiDetailDataSet = bxiTdDataSet = new TdDataSet();
        // The box TdDataSet's listeners keep SAT, block spec and eigen strings consistent and
        // resolve keys.
        bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
        bxiTdDataSet.setDataSet(bxiDataSet);
        bxiTablePane.setViewportView(bxiTable);
        bxiTablePane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30, bxiTable.getRowHeight() * 13));

        // bxiTable shows the TdDataSet, never bxiDataSet directly.
        bxiTable.setDataSet(bxiTdDataSet);

        bxiSouthPanel = new JPanel();
        bxiSouthPanel.setLayout(new BorderLayout());
        bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

        bxiAssisInputPanel = new JPanel();
        bxiAssisInputPanel.setLayout(new BorderLayout());
        bxiSouthPanel.add(bxiAssisInputPanel, BorderLayout.NORTH);

        // The box input panel starts hidden until its checkbox is selected.
        productBxiInputPanel = bxiInputPanel = new ProductBxiInputPanel();
        bxiInputPanel.setVisible(false);
        bxiAssisInputPanel.add(bxiInputPanel, BorderLayout.SOUTH);

        bxiSummaryPanel = new JPanel();
        GridBagLayout bxiSummaryLayout = new GridBagLayout();
        bxiSummaryLayout.rowHeights = new int[] {5, 0, 5};
        bxiSummaryLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 5, 5, 5};
        bxiSummaryPanel.setLayout(bxiSummaryLayout);
        bxiSouthPanel.add(bxiSummaryPanel, BorderLayout.WEST);

        bxiTtlBoxLabel = new JLabel();
        bxiSummaryPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_BOX"));

        // The label text starts at "0" until prepared binds the label to BOX_SUM.
        boxSumLabel = bxiBoxSumLabel = new JdbLabel();
        bxiBoxSumLabel.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(bxiBoxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        bxiBoxSumLabel.setText("0");

        bxiTtlQtyLabel = new JLabel();
        bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));
        bxiSummaryPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        // approvalValueLabel and bxiQtySumLabel are one label, bound in prepared.
        approvalValueLabel = bxiQtySumLabel = new JdbLabel();
        bxiQtySumLabel.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(bxiQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        bxiQtySumLabel.setText("0");

        bxiEastPanel = new JPanel();
        GridBagLayout bxiEastLayout = new GridBagLayout();
        bxiEastLayout.rowHeights = new int[] {5, 0, 5};
        bxiEastLayout.columnWidths = new int[] {5, 0, 0, 5};
        bxiEastPanel.setLayout(bxiEastLayout);
        bxiSouthPanel.add(bxiEastPanel, BorderLayout.EAST);

        lineCountLabel = new JLabel();
        lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        bxiEastPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        // The row-count label is registered for the box dataset in linkDetailDataSets.
        detailCountLabel = lineCountValueLabel = new JLabel();
        lineCountValueLabel.setText("0");
        bxiEastPanel.add(lineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        detailToolBar.addSeparator();

        // The import button sits on the inherited detail toolbar; showDetailStatus enables it.
        detailImportButton = new JButton();
        detailImportButton.setAction(detailImportFromDcAction);
        detailImportButton.setText("");
        detailToolBar.add(detailImportButton);
        detailToolBar.addSeparator();

        // The assistance checkboxes show the PSS info and product input panels.
        detailAssisInfoCheckBox = new JCheckBox();
        detailAssisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
        detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(detailAssisInfoCheckBox);

        productInputCheckBox = detailAssisInputCheckBox = new JCheckBox();
        detailAssisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
        detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(detailAssisInputCheckBox);

        autoNavigateCheckBox = spreadOutCheckBox = new JCheckBox();
        spreadOutCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        // An ActionListener is used rather than an ItemListener, so the switch can undo the check
        // when posting fails.
        spreadOutCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        detailToolBar.add(spreadOutCheckBox);

        // Basic info holds the warehouse fields that validateMaster may focus.
        basicInfoPanel = new JPanel();
        GridBagLayout basicInfoLayout = new GridBagLayout();
        basicInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        basicInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        basicInfoPanel.setLayout(basicInfoLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
        // delivWarehLabel is the same label; showRowStatus colors it.
        delivWarehLabel = delivWarehNumLabel = new JLabel();
        delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
        basicInfoPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehPanel = new JPanel();
        delivWarehPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(delivWarehPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNumField = new JdbTextField();
        delivWarehNumField.setDataSet(masterDataSet);
        delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
        delivWarehPanel.add(delivWarehNumField, BorderLayout.CENTER);

        delivWarehFindButton = new JdbButton();
        delivWarehFindButton.setDataSet(masterDataSet);
        delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
        delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
        delivWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        delivWarehPanel.add(delivWarehFindButton, BorderLayout.EAST);

        delivWarehNameLabel = new JLabel();
        delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        basicInfoPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setEditable(false);
        delivWarehNameField.setDataSet(masterDataSet);
        delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        basicInfoPanel.add(delivWarehNameField, new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // codeLabel and rcvWarehNumLabel are one label.
        codeLabel = rcvWarehNumLabel = new JLabel();
        rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
        basicInfoPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehPanel = new JPanel();
        rcvWarehPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(rcvWarehPanel, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehNumField = new JdbTextField();
        rcvWarehNumField.setDataSet(masterDataSet);
        rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
        rcvWarehPanel.add(rcvWarehNumField);

        rcvWarehFindButton = new JdbButton();
        rcvWarehFindButton.setDataSet(masterDataSet);
        rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
        rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
        rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        rcvWarehPanel.add(rcvWarehFindButton, BorderLayout.EAST);

        rcvWarehNameLabel = new JLabel();
        rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        basicInfoPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehNameField = new JdbTextField();
        rcvWarehNameField.setDataSet(masterDataSet);
        rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
        rcvWarehNameField.setEditable(false);
        basicInfoPanel.add(rcvWarehNameField, new GridBagConstraints(5, 3, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        // footerLabel and tranWarehNumLabel are one label.
        footerLabel = tranWarehNumLabel = new JLabel();
        tranWarehNumLabel.setText(DataModel.getDefault().getLabel("TRAN_WAREH.TRAN_WAREH_NUM"));
        basicInfoPanel.add(tranWarehNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                        0, 0, 0), 0, 0));

        tranWarehPanel = new JPanel();
        tranWarehPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(tranWarehPanel, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        tranWarehNumField = new JdbTextField();
        tranWarehNumField.setDataSet(masterDataSet);
        tranWarehNumField.setColumnName("TRAN_WAREH_NUM");
        tranWarehPanel.add(tranWarehNumField, BorderLayout.CENTER);

        tranWarehFindButton = new JdbButton();
        tranWarehFindButton.setDataSet(masterDataSet);
        tranWarehFindButton.setColumnName("TRAN_WAREH_NUM");
        tranWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
        tranWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        tranWarehPanel.add(tranWarehFindButton, BorderLayout.EAST);

        tranWarehNameLabel = new JLabel();
        tranWarehNameLabel.setText(DataModel.getDefault().getLabel("TRAN_WAREH.TRAN_WAREH_NAME"));
        basicInfoPanel.add(tranWarehNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tranWarehNameField = new JdbTextField();
        tranWarehNameField.setEditable(false);
        tranWarehNameField.setDataSet(masterDataSet);
        tranWarehNameField.setColumnName("TRAN_WAREH_NAME");
        basicInfoPanel.add(tranWarehNameField, new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));
        basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyField = new JdbTextField();
        ttlQtyField.setEditable(false);
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setColumnName("TTL_QTY");
        ttlQtyField.setColumns(8);
        basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlBoxLabel = new JLabel();
        ttlBoxLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_BOX"));
        basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlBoxField = new JdbTextField();
        ttlBoxField.setEditable(false);
        ttlBoxField.setDataSet(masterDataSet);
        ttlBoxField.setColumnName("TTL_BOX");
        ttlBoxField.setColumns(8);
        basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("GBA.OP_TIME"));
        basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        opTimeField.setEditable(false);
        basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("ROA.CHK_TIME"));
        basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeField = new JdbTextField();
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setEditable(false);
        chkTimeField.setColumnName("CHK_TIME");
        basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicSpacerPanel = new JPanel();
        basicInfoPanel.add(basicSpacerPanel, new GridBagConstraints(1, 10, 10, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Control info holds the flag combos; the _DESC bindings write the flag codes.
        controlInfoPanel = new JPanel();
        GridBagLayout controlInfoLayout = new GridBagLayout();
        controlInfoLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5 };
        controlInfoLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        controlInfoPanel.setLayout(controlInfoLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
        bxiEnabledLabel = new JLabel();
        bxiEnabledLabel.setForeground(SystemColor.activeCaption);
        bxiEnabledLabel.setText(DataModel.getDefault().getLabel("GBA.BXI_ENABLED"));
        controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // bxiEnabledCombo is enabled by showRowStatus.
        bxiEnabledCombo = new JdbComboBox();
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        bxiEnabledCombo.setDataSet(masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        // DEST_UNIT_INVD is display only.
        destUnitInvdLabel = new JLabel();
        destUnitInvdLabel.setText(DataModel.getDefault().getLabel("GBA.DEST_UNIT_INVD"));
        controlInfoPanel.add(destUnitInvdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        destUnitInvdField = new JdbTextField();
        destUnitInvdField.setColumns(8);
        destUnitInvdField.setDataSet(masterDataSet);
        destUnitInvdField.setColumnName("DEST_UNIT_INVD_DESC");
        destUnitInvdField.setEditable(false);
        controlInfoPanel.add(destUnitInvdField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        roqBndLabel = new JLabel();
        roqBndLabel.setText(DataModel.getDefault().getLabel("GBA.ROQ_BND"));
        controlInfoPanel.add(roqBndLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        roqBndCombo = new JdbComboBox();
        roqBndCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        roqBndCombo.setDataSet(masterDataSet);
        roqBndCombo.setColumnName("ROQ_BND_DESC");
        controlInfoPanel.add(roqBndCombo, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        riaAutoGenLabel = new JLabel();
        riaAutoGenLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_AUTO_GEN"));
        controlInfoPanel.add(riaAutoGenLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        riaAutoGenCombo = new JdbComboBox();
        riaAutoGenCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        riaAutoGenCombo.setDataSet(masterDataSet);
        riaAutoGenCombo.setColumnName("RIA_AUTO_GEN_DESC");
        controlInfoPanel.add(riaAutoGenCombo, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        riaGenLabel = new JLabel();
        riaGenLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_GEN"));
        controlInfoPanel.add(riaGenLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        riaGenField = new JdbTextField();
        riaGenField.setEditable(false);
        riaGenField.setDataSet(masterDataSet);
        riaGenField.setColumnName("RIA_GEN_DESC");
        controlInfoPanel.add(riaGenField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        riaAutoChkLabel = new JLabel();
        riaAutoChkLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_AUTO_CHK"));
        controlInfoPanel.add(riaAutoChkLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        riaAutoChkCombo = new JdbComboBox();
        riaAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        riaAutoChkCombo.setDataSet(masterDataSet);
        riaAutoChkCombo.setColumnName("RIA_AUTO_CHK_DESC");
        controlInfoPanel.add(riaAutoChkCombo, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        riqBndLabel = new JLabel();
        riqBndLabel.setText(DataModel.getDefault().getLabel("GBA.RIQ_BND"));
        controlInfoPanel.add(riqBndLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        riqBndCombo = new JdbComboBox();
        riqBndCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        riqBndCombo.setDataSet(masterDataSet);
        riqBndCombo.setColumnName("RIQ_BND_DESC");
        controlInfoPanel.add(riqBndCombo, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rgaAutoGenLabel = new JLabel();
        rgaAutoGenLabel.setText(DataModel.getDefault().getLabel("GBA.RGA_AUTO_GEN"));
        controlInfoPanel.add(rgaAutoGenLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rgaAutoGenCombo = new JdbComboBox();
        rgaAutoGenCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        rgaAutoGenCombo.setDataSet(masterDataSet);
        rgaAutoGenCombo.setColumnName("RGA_AUTO_GEN_DESC");
        controlInfoPanel.add(rgaAutoGenCombo, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        rgaGenLabel = new JLabel();
        rgaGenLabel.setText(DataModel.getDefault().getLabel("GBA.RGA_GEN"));
        controlInfoPanel.add(rgaGenLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rgaGenField = new JdbTextField();
        rgaGenField.setEditable(false);
        rgaGenField.setDataSet(masterDataSet);
        rgaGenField.setColumnName("RGA_GEN_DESC");
        controlInfoPanel.add(rgaGenField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        rgaAutoChkLabel = new JLabel();
        rgaAutoChkLabel.setText(DataModel.getDefault().getLabel("GBA.RGA_AUTO_CHK"));
        controlInfoPanel.add(rgaAutoChkLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rgaAutoChkCombo = new JdbComboBox();
        rgaAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        rgaAutoChkCombo.setDataSet(masterDataSet);
        rgaAutoChkCombo.setColumnName("RGA_AUTO_CHK_DESC");
        controlInfoPanel.add(rgaAutoChkCombo, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        controlSpacerPanel = new JPanel();
        controlInfoPanel.add(controlSpacerPanel, new GridBagConstraints(1, 8, 10, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("GBA.REMARKS"), null, remarksPanel, null);
        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);

        // The assistance panels sit above the detail footer and start hidden.
        assistancePanel = new JPanel();
        assistancePanel.setLayout(new BorderLayout());
        detailFooterPanel.add(assistancePanel, BorderLayout.NORTH);

        pssInfoPanel = new PssInfoPanel();
        assistancePanel.add(pssInfoPanel, BorderLayout.NORTH);
        pssInfoPanel.setVisible(false);

        productInputPanel = new ProductInputPanel();
        assistancePanel.add(productInputPanel, BorderLayout.SOUTH);
        productInputPanel.setVisible(false);

        // The menu items take their text and enabled state from the actions.
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);

        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);
        extOpMenu.addSeparator();

        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);

        uncheckMenuItem = new JMenuItem();
        uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        uncheckMenuItem.setAction(uncheckAction);
        extOpMenu.add(uncheckMenuItem);
        extOpMenu.addSeparator();

        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        suspendMenuItem.setAction(suspendAction);
        extOpMenu.add(suspendMenuItem);

        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(resumeMenuItem);
        extOpMenu.addSeparator();

        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);
        statusPanel = new JPanel();
        formFooterPanel.add(statusPanel, BorderLayout.WEST);

        // The status area shows the progress description and the suspended and cancelled labels.
        progressDescLabel = new JdbLabel();
        statusPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");

        suspendedLabel = new JLabel();
        suspendedLabel.setForeground(SystemColor.RED);
        suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
        statusPanel.add(suspendedLabel);

        cancelledLabel = new JLabel();
        cancelledLabel.setForeground(SystemColor.RED);
        cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
        statusPanel.add(cancelledLabel);
        // The operator and checker codes and names are shown in the footer.
        operatorPanel = new JPanel();
        GridBagLayout operatorLayout = new GridBagLayout();
        operatorLayout.rowHeights = new int[] {5, 0, 5};
        operatorLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
        operatorPanel.setLayout(operatorLayout);
        formFooterPanel.add(operatorPanel, BorderLayout.EAST);
        oprLabel = new JLabel();
        operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        oprCodeLabel = new JdbLabel();
        oprCodeLabel.setDataSet(masterDataSet);
        oprCodeLabel.setColumnName("OPR_CODE");
        operatorPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new JdbLabel();
        operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        chkrLabel = new JLabel();
        operatorPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

        JdbLabel chkrNumLabel = new JdbLabel();
        chkrNumLabel.setDataSet(masterDataSet);
        chkrNumLabel.setColumnName("CHKR_NUM");
        operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel = new JdbLabel();
        operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel.setDataSet(masterDataSet);
        chkrNameLabel.setColumnName("CHKR_NAME");

        // The datasets are opened again after the components are bound to them.
        masterDataSet.open();
        detailDataSet.open();
        bxiDataSet.open();
        bxiTdDataSet.open();

        GridBagLayout footerLayout = new GridBagLayout();
        footerLayout.columnWidths = new int[] {5, 0, 0, 5};
        footerExtendedPanel.setLayout(footerLayout);

        footerTtlQtyLabel = new JLabel();
        footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // The footer total shows TTL_QTY_SUM from the master dataset.
        ttlQtySumLabel = new JdbLabel();
        ttlQtySumLabel.setText("0");
        ttlQtySumLabel.setDataSet(masterDataSet);
        ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerSpacerPanel = new JPanel();
        footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel basicInfoPanel;

    private JPanel buttonPanel;

    private JPanel buttonPanel2;

    private JdbComboBox rgaAutoGenCombo;

    private JLabel rgaAutoGenLabel;

    private JdbTextField rgaGenField;

    private JLabel rgaGenLabel;

    private JdbComboBox rgaAutoChkCombo;

    private JLabel rgaAutoChkLabel;

    private JdbComboBox roqBndCombo;

    private JLabel roqBndLabel;

    private JdbComboBox riqBndCombo;

    private JLabel riqBndLabel;

    private JdbComboBox riaAutoGenCombo;

    private JLabel riaAutoGenLabel;

    private JdbTextField riaGenField;

    private JLabel riaGenLabel;

    private JdbComboBox riaAutoChkCombo;

    private JLabel riaAutoChkLabel;

    private JdbTextField destUnitInvdField;

    private JLabel destUnitInvdLabel;

    private JdbTextField rcvWarehNameField;

    private JLabel rcvWarehNameLabel;

    private JdbButton rcvWarehFindButton;

    private JdbTextField rcvWarehNumField;

    private JPanel rcvWarehPanel;

    private JLabel rcvWarehNumLabel;

    private JLabel codeLabel;

    private JdbTextField delivWarehNumField;

    private JLabel delivWarehLabel;

    private JdbTextField chkTimeField;

    private JLabel chkTimeLabel;

    private JdbTextField opTimeField;

    private JLabel opTimeLabel;

    private JdbTextField ttlBoxField;

    private JLabel ttlBoxLabel;

    private JdbTextField ttlQtyField;

    private JLabel ttlQtyLabel;

    private JPanel basicSpacerPanel;


    private JdbTextField masterNumField;

    /**
     * Gathers key setup, lookup sets and parameters. The result array is consumed by prepared in
     * index order.
     */
    protected Object prepareData() throws Exception {
        entityClass = RegulationOutgoApplication.class;
        // Master rows are identified by UNIT_ID and ROA_NUM, which buildKey uses for workflow
        // calls.
        keyColumns = new String[] {"UNIT_ID","ROA_NUM"};
        // Plain rows are keyed by product code; box rows by class code, color, edition and eigen
        // string, as the box input listener locates them.
        detailKeyColumns.put(detailDataSet,new String[] {"PROD_CODE"});
        detailKeyColumns.put(bxiDetailDataSet,new String[] {"PROD_CLS_CODE","COLOR_ID",
                "EDITION","EGN_STR"});

        VariantHolder vRsHolder = new VariantHolder();
        VariantHolder vErrorHolder = new VariantHolder();

        // Slots 0 to 10 hold: BOOLEAN codes, GBA_PROG codes, ROA types, colors, specs, GbaType
        // list, spec values, spec captions, default spec number, EDITION codes and SATs.
        Object[] parms=new Object[11];

        // 获取后台参数
        parms[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        parms[1] = SysCodeHelper.getRecordSet("GBA_PROG");
        parms[2] = BusinessTypeHelper.getByUserDocType(null, "ROA");
        parms[3] = ColorHelper.getRecordSet();
        parms[4] = SpecHelper.getRecordSet();

        vRsHolder.value=new TransientRecordSet();
        // A failed GbaType list throws RemoteException with the server message.
        if(!(new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(GbaType.class).list(null,vRsHolder,vErrorHolder)))
        throw new RemoteException((String)vErrorHolder.value);
        parms[5]=(RecordSet)vRsHolder.value;

        parms[6]=SpecHelper.getSpecValues();
        parms[7]=SpecHelper.getSpecCaptions();
        parms[8]=SpecHelper.getDefaultSpecNumber();
        parms[9]=SysCodeHelper.getRecordSet("EDITION");
        parms[10]=SatHelper.getRecordSet();

        Company company=new RMIProxy(Consumer.getDefaultConsumer().getSession()).
        newStub(Company.class);
        vRsHolder.value=new TransientRecordSet();
        // A failed company lookup leaves companyRecord null, so new rows get no default transfer
        // warehouse.
        if(company.get(ownerId,vRsHolder,vErrorHolder)){
            companyRecord=((RecordSet)vRsHolder.value).getRecord(0);
        }

        String docType = "DOC_DTL";

        // The collector device and format are read for the "DOC_DTL" document type; without them
        // the import action stays disabled.
        dataCollectorDevice = new PatternedCodeTable(
            SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(new String[] {docType}, null);
        dataCollectorFormatFile = new PatternedCodeTable(
            SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] {docType}, null);
        boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
        // Compiled once here and used by the import for every scanned code.
        boxCodeMatchingPattern = Pattern.compile(boxCodeMatchingRule);
        allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
            SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[]{"ROA"}, null));
        dirty=BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[]{"ROA"},null));
        freezeBxiInputAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[]{"ROA"},null));

        // One parameter table supplies both the fixed and the variable binding flags.
        PatternedCodeTable pt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        bxiUnitFixedBinding = BoolStr.getBoolean(pt.get(new String[]{"ROA","F"},null));
        bxiUnitVariableBinding = BoolStr.getBoolean(pt.get(new String[]{"ROA","V"},null));
        bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[]{"ROA"},null));

        autoCalc = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[]{"ROA"},null));
        // docNumberField is registered as editable or not according to DOC_NUMBER_EDITABLE.
        masterComponents.put(
                docNumberField, BoolStr.getBoolean(
                new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
                "ROA"},null)));
        // extenderKey and productClassFormula are one formula.
        extenderKey = productClassFormula = DocProductClassColumnsExtender.getFormula("ROA");
        autoCheck = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[]{"ROA"},null));
        bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[]{"ROA"},null);
        if(bxiDisplayMode == null) bxiDisplayMode="";
        assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
        oldCode=new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[]{"ROA"},null);
        bxiInputStockLimit=new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[]{"ROA"},null);

        // A non-numeric or missing day count keeps dateRangeDays at -1, which turns the date
        // default off.
        try {
            dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        }
        catch (Exception ex) {}

        return parms;
    }

    /**
     * Loads the lookup sets and configures tables, TdDataSets and panels from prepareData's array.
     */
    protected void prepared(Object parms) {
        // ComboBox和Lookup加载数据
        Object[] params=(Object[])parms;

        DataSetHelper.loadFromRecordSet(booleanDataSet,(RecordSet)params[0]);
        DataSetHelper.loadFromRecordSet(gbaProgDataSet,(RecordSet)params[1]);
        DataSetHelper.loadFromRecordSet(roaTypeDataSet,(RecordSet)params[2]);
        DataSetHelper.loadFromRecordSet(colorDataSet,(RecordSet)params[3]);
        DataSetHelper.loadFromRecordSet(specDataSet,(RecordSet)params[4]);
        // Slot 5 goes to codeDataSet, which is the same object as gbaTypeDataSet.
        DataSetHelper.loadFromRecordSet(codeDataSet,(RecordSet)params[5]);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet)params[9]);
        DataSetHelper.loadFromRecordSet(satDataSet,(RecordSet)params[10]);

        // Both tables use spec-grouped headers keyed by SPEC_GRP_ID.
        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // buf starts with the class-dependent columns and is passed to
        // DocProductClassColumnsExtender.extend before use.
        StringBuffer buf = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
        DocProductClassColumnsExtender.extend(productClassFormula, detailDataSet, buf, null);

        // The detail TdDataSet's keys, value column and spec expansion come from the spec values,
        // captions and default number.
        detailTdDataSet.setKeyColumns(new String[] {"PROD_CLS_CODE:*=" + buf.toString(),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
        detailTdDataSet.setValueColumns(new String[] {"QTY=#S"});
        detailTdDataSet.setEnabledValueColumns(new String[] {"QTY"});

        detailTdDataSet.setExpandedKeyValues((ArrayList)params[6]);
        detailTdDataSet.setExpandedKeyCaptions((HashMap)params[7]);
        detailTdDataSet.setExpandedKeyName("SPEC_NUM");
        detailTdDataSet.setDefaultExpandedKeyValue((Variant)params[8]);

        // QTY is first made read-only when autoCalc is off and is set writable again after the box
        // setup.
        bxiDataSet.getColumn("QTY").setReadOnly(!autoCalc);
        buf = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
        DocProductClassColumnsExtender.extend(productClassFormula, bxiDataSet, buf, null);

        // Bulk entry shows the block-spec columns and enables bulk entry in the box input.
        if (autoCheck) {
            bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
            bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
            bxiInputPanel.setBulkBxiEnabled(true);
        }

        boolean satVisible = bxiDisplayMode.equalsIgnoreCase("N") || bxiDisplayMode.equalsIgnoreCase("B");
        if (satVisible) {
            bxiDataSet.getColumn("SAT_NAME").setVisible(1);
        }

        // Box quantity details show when free entry is on or the display mode is not "N".
        boolean bxiDetailVisible = autoCalc || !bxiDisplayMode.equalsIgnoreCase("N");
        bxiDetailDataSet.setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=" + buf.toString(),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
            "*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM"
        });
        bxiDetailDataSet.setValueColumns(new String[] {"QTY=" + (bxiDetailVisible ? "#" : "") + "S"});
        bxiDetailDataSet.setEnabledValueColumns(new String[] {"QTY"});
        bxiDetailDataSet.setExpandedKeyValues((ArrayList)params[6]);
        bxiDetailDataSet.setExpandedKeyCaptions((HashMap)params[7]);
        bxiDetailDataSet.setExpandedKeyName("SPEC_NUM");
        bxiDetailDataSet.setDefaultExpandedKeyValue((Variant)params[8]);
        try {
            // Any previous calc listener is replaced by one that calls it first, then sets
            // BOX_QTY. BOX 3 with QTY$SUM 12 gives 36, and a null BOX gives null.
            final CalcFieldsListener previousListener = bxiDetailDataSet.getCalcFieldsListener();
            if (previousListener != null) {
                bxiDetailDataSet.removeCalcFieldsListener(previousListener);
            }
            bxiDetailDataSet.addCalcFieldsListener(
                new CalcFieldsListener() {
                    public void calcFields(ReadRow source, DataRow target, boolean isNew) {
                        if (previousListener != null) {
                            previousListener.calcFields(source, target, isNew);
                        }
                        if (source.isNull("BOX")) {
                            target.setAssignedNull("BOX_QTY");
                        }
                        else {
                            target.setBigDecimal("BOX_QTY", source.getBigDecimal("BOX").multiply(target.getBigDecimal("QTY$SUM")));
                        }
                    }
                }
            );
        }
        catch (Exception ex) {
        }
        // The summary labels are bound to the box aggregates.
        boxSumLabel.setColumnName("BOX_SUM");
        approvalValueLabel.setColumnName("BOX_QTY_SUM");
        bxiDataSet.getColumn("QTY").setReadOnly(false);

        suspendedLabel.setVisible(false);
        cancelledLabel.setVisible(false);

        // doClick is used rather than setSelected, so the listeners run as for a user click.
        if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
            autoNavigateCheckBox.doClick();
        }
        if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            productInputCheckBox.doClick();
        }
        if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
            bxiAssisCheckBox.doClick();
        }
        // The input panels receive the display, stock limit and freeze settings read in
        // prepareData.
        bxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
        productInputPanel.setStockLimit(oldCode);
        bxiInputPanel.setStockLimit(bxiInputStockLimit);
        // 防错位锁定文档
        productInputPanel.setFreezeAtWrong(dirty);
        bxiInputPanel.setFreezeAtWrong(freezeBxiInputAtWrong);

        // 隐藏辅助单位
        if (!bxiUnitVisible) {
            // Hides the box unit columns unless DOC_BXI_UNIT_VISIBLE is on.
            bxiDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            bxiDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }

        // PRIV_ROA names the view privilege used by the filter panel.
        dataSetFilterPanel.getVariables().put("PRIV_ROA",
                                                                                    "REGULATION_OUTGO_APPLICATION_VIEW");
    }

    /**
     * Frame-wide view, add, modify and delete rights, checked without a specific unit.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder vErrorMsg = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "REGULATION_OUTGO_APPLICATION_VIEW",
                                                                             Global.UNKNOWN_ID, vErrorMsg);
        canInsert = SysUserPaHelper.validate(null, "REGULATION_OUTGO_APPLICATION_ADD",
                                                                                 Global.UNKNOWN_ID, vErrorMsg);
        canModify = SysUserPaHelper.validate(null, "REGULATION_OUTGO_APPLICATION_MODIFY",
                                                                                 Global.UNKNOWN_ID, vErrorMsg);
        canDelete = SysUserPaHelper.validate(null, "REGULATION_OUTGO_APPLICATION_DELETE",
                                                                                 Global.UNKNOWN_ID, vErrorMsg);
    }

    /**
     * Checks a workflow privilege against the current master row's SRC_UNIT_ID.
     */
    private boolean checkSrcUnitPrivilege(String privCode,
                                                                                VariantHolder<String> vErrorMsg) {
        return SysUserPaHelper.validate(null, privCode, masterDataSet.getBigDecimal(
                "SRC_UNIT_ID"), vErrorMsg);
    }

    @Override
    protected void showStatus() {
        super.showStatus();

        // With no stored rows and no insert in progress, every workflow action is disabled.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            checkAction.setEnabled(false);
            uncheckAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
        }
    }

    @Override
    protected void showDetailStatus() {
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        // The plain detail is editable only while box entry is off.
        detailEditables.put(detailDataSet, !bxiEnabled);

        super.showDetailStatus();

        // Import requires that new lines can be added and that both the collector device and
        // format file are configured.
        boolean insertable = true;
        insertable &= detailNewAction.isEnabled();
        insertable &= dataCollectorDevice != null && dataCollectorDevice.length() > 0;
        insertable &= dataCollectorFormatFile != null && dataCollectorFormatFile.length() > 0;
        // Each action is toggled first, so a property change is always fired.
        detailImportFromDcAction.setEnabled(!insertable);
        detailImportFromDcAction.setEnabled(insertable);
    }

    @Override
    protected boolean canModifyRow() {
        // Edits are allowed only on PG rows that are neither suspended nor cancelled.
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        if (!progress.equals("PG") || suspended || cancelled)
            return false;
        else
            return true;
    }

    /**
     * Deletion also accepts CN rows, still only when neither suspended nor cancelled.
     */
    protected boolean canDeleteRow() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        if ( ! (progress.equals("PG") || progress.equals("CN")) || suspended||cancelled)
            return false;
        else
            return true;
    }

    /**
     * Sends the current detail row to the PSS info panel when that panel is on.
     */
    private void sendPssEvent() {
        if (detailAssisInfoCheckBox.isSelected()) {
            HashMap parmMap = new HashMap();
            // Spread out, it sends the TdDataSet row's class, color and edition; otherwise the
            // product id.
            if (autoNavigateCheckBox.isSelected()) {
                parmMap.put("PROD_CLS_ID", clsDetailDataSet
                        .getBigDecimal("PROD_CLS_ID"));
                parmMap.put("COLOR_ID", clsDetailDataSet
                        .getBigDecimal("COLOR_ID"));
                parmMap.put("EDITION", clsDetailDataSet.getString("EDITION"));
            } else {
                parmMap.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }
            pssInfoPanel.sendEvent(parmMap);
        }
    }

    // Rebuilds the unit scope of the info and input panels when the source or destination unit changes.
    private void updateUnitScope() {
        // Missing units are represented by Global.UNKNOWN_ID so they compare like any id.
        BigDecimal srcUnitId = Global.UNKNOWN_ID;
        if (!masterDataSet.isNull("SRC_UNIT_ID"))
            srcUnitId = masterDataSet
                    .getBigDecimal("SRC_UNIT_ID");

        BigDecimal destUnitId = Global.UNKNOWN_ID;
        if (!masterDataSet.isNull("DEST_UNIT_ID"))
            destUnitId = masterDataSet.getBigDecimal("DEST_UNIT_ID");

        // Nothing is rebuilt while the scope exists and both units are unchanged.
        if (pssInfoPanel.getUnitScope().recordCount() > 0
                && lastSrcUnitId.compareTo(srcUnitId) == 0
                && lastDestUnitId.compareTo(destUnitId) == 0)
            return;

        // The first build adds the owner's company and warehouses. Later builds remove the
        // previous source and destination before adding the new ones.
        if (pssInfoPanel.getUnitScope().recordCount() == 0) {
            pssInfoPanel.addCompany(ownerId);
            pssInfoPanel.addWarehouses(ownerId);
        } else {
            pssInfoPanel.removeWarehouses(lastSrcUnitId);
            pssInfoPanel.removeCompany(lastSrcUnitId);
            pssInfoPanel.removeWarehouses(lastDestUnitId);
            pssInfoPanel.removeCompany(lastDestUnitId);
        }

        // Only known units are added.
        if (srcUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
            pssInfoPanel.addCompany(srcUnitId);
            pssInfoPanel.addWarehouses(srcUnitId);
        }

        if (destUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
            pssInfoPanel.addCompany(destUnitId);
            pssInfoPanel.addWarehouses(destUnitId);
        }

        // Both input panels receive the PSS panel's scope and refresh it.
        pssInfoPanel.refreshUnitScope();
        productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productInputPanel.refreshUnitScope();
        bxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        bxiInputPanel.refreshUnitScope();

        // The delivery warehouse becomes the panels' unit when a row exists or is being inserted.
        if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
                && !masterDataSet.isNull("DELIV_WAREH_ID")) {
            pssInfoPanel.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));
            productInputPanel.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));
            bxiInputPanel.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));
        }

        // The units are recorded only after the rebuild is complete.
        lastSrcUnitId = srcUnitId;
        lastDestUnitId = destUnitId;
    }

    /**
     * Builds the frame and wires the input panels to the detail datasets.
     */
    public RegulationOutgoApplicationFrame() {
        this.setBounds(0, 0, 720, 660);

        // A failure while building is printed and the frame is still packed.
        try {
            buildLayoutAndData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();

        // The edit listener fills the owner and defaults for each new master row.
        masterDataSet.addEditListener(new MasterDataSetEditListener());

        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
                detailDataSet, null, null);
        // Adds products entered in the input panel to the plain detail.
        productInputPanel.listener = new ProductInputListener() {

            @SuppressWarnings("deprecation")
            public void input(RecordSet set) {
                // Input is ignored while the table is not editable.
                if (!detailTable.isEditable())
                    return;

                detailDataSet.post();
                DataRow dataRow = new DataRow(detailDataSet, "PROD_CODE");
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();
                for (int i = 0; i < set.recordCount(); i++) {
                    productRecord = set.getRecord(i);
                    String prodCode = productRecord.getField("PROD_CODE")
                            .getString();
                    BigDecimal qty = productRecord.getField("QTY").getNumber();
                    boolean modified = false;
                    dataRow.setString("PROD_CODE", prodCode);
                    if (detailDataSet.locate(dataRow, Locate.FIRST)) {
                        // Existing products are increased (accumulative) or replaced (overwrite):
                        // QTY 5 plus input 2 gives 7 or 2. With neither mode, a DataSetException
                        // stops the loop, and rows already posted stay.
                        if (accumulative || overwrite) {
                            modified = true;
                            detailDataSet.editRow();
                            detailDataSet.setBigDecimal("QTY",
                                    accumulative ? detailDataSet
                                            .getBigDecimal("QTY").add(qty)
                                            : qty);
                            detailDataSet.post();
                            // On this path PROD_CODE is not written, so the record is cleared
                            // rather than left pending.
                            productRecord = null;
                            detailDataSet.goToRow(detailDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                            "MSG_OBJECT_HAS_EXISTED"),
                                    DataModel.getDefault().getCaption(
                                            "PRODUCT.PROD_CODE"), prodCode));
                        }
                    }
                    if (!modified) {
                        detailDataSet.insertRow(false);
                        // productRecord is set right before PROD_CODE is written, so the listener
                        // reuses it.
                        productRecord = set.getRecord(i);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        detailDataSet.setBigDecimal("QTY", qty);
                        detailDataSet.post();
                    }
                }
            }

        };

        bxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
                bxiDetailDataSet, null, null, null, null, null);
        // Adds box records entered in the box input panel, located by class, color, edition and
        // eigen string.
        bxiInputPanel.listener = new ProductBxiInputListener() {

            @SuppressWarnings("deprecation")
            public void input(RecordSet set) {
                if (!bxiTable.isEditable())
                    return;

                bxiDetailDataSet.post();
                DataRow dataRow = new DataRow(bxiDetailDataSet, new String[] {
                        "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
                boolean accumulative = bxiInputPanel.isAccumulative();
                boolean overwrite = bxiInputPanel.isOverwrite();
                for (int i = 0; i < set.recordCount(); i++) {
                    batchRecord = set.getRecord(i);
                    String prodClsCode = batchRecord.getField("PROD_CLS_CODE")
                            .getString();
                    BigDecimal colorId = batchRecord.getField("COLOR_ID")
                            .getNumber();
                    String colorCode = batchRecord.getField("COLOR_CODE")
                            .getString();
                    String edition = batchRecord.getField("EDITION")
                            .getString();
                    String egnStr = batchRecord.getField("EGN_STR").getString();
                    String satNum = batchRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = batchRecord.getField("BLK_SPEC_NUM")
                            .getString();
                    BigDecimal box = batchRecord.getField("BOX").getNumber();
                    boolean modified = false;
                    dataRow.setString("PROD_CLS_CODE", prodClsCode);
                    dataRow.setBigDecimal("COLOR_ID", colorId);
                    dataRow.setString("EDITION", edition);
                    dataRow.setString("EGN_STR", egnStr);
                    if (bxiDetailDataSet.locate(dataRow, Locate.FIRST)) {
                        if (accumulative || overwrite) {
                            modified = true;
                            bxiDetailDataSet.editRow();
                            // The BOX count accumulates or is replaced in the same way as plain
                            // quantities.
                            bxiDetailDataSet.setBigDecimal("BOX",
                                    accumulative ? bxiDetailDataSet
                                            .getBigDecimal("BOX").add(box) : box);
                            bxiDetailDataSet.post();
                            bxiDetailDataSet.goToRow(bxiDetailDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                            "MSG_OBJECT_HAS_EXISTED"),
                                    DataModel.getDefault().getCaption("BXI"),
                                    prodClsCode + colorCode + edition + egnStr));
                        }
                    }
                    if (!modified) {
                        bxiDetailDataSet.insertRow(false);
                        // batchRecord is set again right before PROD_CLS_CODE is written, so the
                        // class listener uses it.
                        batchRecord = set.getRecord(i);
                        bxiDetailDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiDetailDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiDetailDataSet.setString("EDITION", edition);
                        bxiDetailDataSet.setString("EGN_STR", egnStr);
                        // SAT, then block spec, then the eigen string, as in BxiBatchAction.
                        if (satNum.length() > 0)
                            bxiDetailDataSet.setString("SAT_NUM", satNum);
                        else if (blkSpecNum.length() > 0)
                            bxiDetailDataSet
                                    .setString("BLK_SPEC_NUM", blkSpecNum);
                        else
                            SpecHelper
                                    .fillInEigenString(egnStr, bxiDetailDataSet,
                                            "QTY", true);
                        bxiDetailDataSet.setBigDecimal("BOX", box);
                        bxiDetailDataSet.post();
                    }
                }
            }

        };
    }

    /**
     * Registers the box dataset with the inherited detail maps, so its actions and row count are
     * managed like the plain detail's.
     */
    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        detailDataSets.add(bxiDetailDataSet);
        detailNewActions.put(bxiDetailDataSet, bxiNewAction);
        detailBatchActions.put(bxiDetailDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiDetailDataSet, bxiDeleteAction);
        detailClearActions.put(bxiDetailDataSet, bxiClearAction);
        detailRowCountLabels.put(bxiDetailDataSet, detailCountLabel);
    }

}
