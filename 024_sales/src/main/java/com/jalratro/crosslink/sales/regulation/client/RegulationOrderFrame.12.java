package com.jalratro.crosslink.sales.regulation.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.partner.config.intf.PscType;
import com.jalratro.crosslink.partner.config.intf.RtcType;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;

public class RegulationOrderFrame extends MasterDetailFrame {
    private ProductInputPanel productInputPanel;

    private PssInfoPanel pssInfoPanel;

    private TableScrollPane tableScrollPane;

    private JdbTextField srcUnitNumField;

    private JdbTextField tranWarehNumField;

    private TdDataSet bxiDataSet;

    private RecordSet docRecords;

    private RecordSet bxiRecords;

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
            "OWNER_ID");

    private Record draftRecord = null;

    private Record hdrRecord = null;

    private Record currentRecord = null;

    private Record copyRecord = null;

    private Record checkRecord = null;

    private Record confirmRecord = null;

    private RedoAction redoAction = new RedoAction();

    private UncheckAction uncheckAction = new UncheckAction();

    private ReverseTransitAction reverseTransitAction = new ReverseTransitAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private class MasterDataSetSrcUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet d, Column c, Variant v) {
            // Unit scope is resynced only while one of the input panels is shown.
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
                syncUnitScope();
            }

            showRowStatus();
        }

        @Override
        public void validate(DataSet d, Column c, Variant v) {
            // If the user declines to clear the detail rows, the old number is written back into
            // the variant so the edit is effectively cancelled.
            if (!confirmClearDetail(DataModel.getDefault().getCaption(
                    "SRC_UNIT.SRC_UNIT_NUM"))) {
                v.setString(d.getString("SRC_UNIT_NUM"));

                return;
            }

            // An empty entry clears the source unit: the column becomes null and the derived id
            // and name are cleared with it.
            if (v.getString().length() == 0) {
                v.setNull(1);

                d.setAssignedNull("SRC_UNIT_ID");
                d.setAssignedNull("SRC_UNIT_NAME");
            } else {
                // draftRecord may already hold the unit picked in the custom-edit dialog; the
                // lookup is skipped only when its UNIT_NUM equals the typed text, so a dialog pick
                // is not fetched twice.
                if (draftRecord == null
                        || !draftRecord.getField("UNIT_NUM").getString().equals(
                                v.getString())) {
                    VariantHolder recordSet = new VariantHolder();
                    recordSet.value = new TransientRecordSet();
                    VariantHolder msg = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(
                                d.getBigDecimal("UNIT_ID"), v.toString(),
                                "VE", true, RegulationOrderFrame.this,
                                recordSet, msg)) {
                            throw new Exception((String) msg.value);
                        } else {
                            draftRecord = ((RecordSet) recordSet.value)
                                    .getRecord(0);
                            // The value is replaced with the UNIT_NUM from the fetched record, so
                            // the stored number follows the lookup result rather than the raw
                            // typed text.
                            v.setString(draftRecord.getField("UNIT_NUM")
                                    .getString());
                        }
                    } catch (Exception e) {
                        // Any lookup failure, including a false return with its message, surfaces
                        // as a DataAwareException tied to the column and srcUnitNumField.
                        throw new DataAwareException(1004, e.getMessage(), c,
                                srcUnitNumField);
                    }
                }

                d.setBigDecimal("SRC_UNIT_ID", draftRecord.getField("UNIT_ID")
                        .getNumber());
                d.setString("SRC_UNIT_NAME", draftRecord
                        .getField("UNIT_NAME").getString());

                // draftRecord is cleared once applied, so a later edit of the same number triggers
                // a fresh lookup instead of reusing a stale pick.
                draftRecord = null;

                // Changing the source unit clears the delivery warehouse, since it belongs to the
                // previous unit.
                d.setAssignedNull("DELIV_WAREH_ID");
                d.setAssignedNull("DELIV_WAREH_NUM");
                d.setAssignedNull("DELIV_WAREH_NAME");

                // currentRecord caches the domain record of the source unit and is refetched only
                // when SRC_UNIT_ID differs from the cached UNIT_ID; a false result leaves it null.
                if (currentRecord == null
                        || currentRecord.getField("UNIT_ID").getNumber()
                                .compareTo(d.getBigDecimal("SRC_UNIT_ID")) != 0) {
                    VariantHolder recordSet = new VariantHolder();
                    recordSet.value = new TransientRecordSet();
                    VariantHolder msg = new VariantHolder();
                    SysDomain sysDomain = (SysDomain) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(SysDomain.class);

                    try {
                        if (sysDomain.get(d.getBigDecimal("SRC_UNIT_ID"),
                                recordSet, msg)) {
                            currentRecord = ((RecordSet) recordSet.value)
                                    .getRecord(0);
                        } else {
                            currentRecord = null;
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(
                                1004,
                                e.getMessage(), c, null);
                    }
                }
            }
        }
    }

    private class MasterDataSetSrcUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet d, Column c) {
            RecordSet selected = SysOwnerUnitSelectDialog.select(
                    RegulationOrderFrame.this, d.getBigDecimal("UNIT_ID"),
                    "VE", null, false, true, "REGULATION_ORDER_VIEW");

            if (selected != null) {
                // Only the first selected record is used; it is kept in draftRecord so validate
                // can reuse it without another lookup.
                draftRecord = selected.getRecord(0);

                Variant v = new Variant(Variant.STRING);

                v.setString(draftRecord.getField("UNIT_NUM").getString());

                return v;
            }

            // Returning null leaves the column value unchanged when the dialog is cancelled.
            return null;
        }
    }

    private class MasterDataSetTranWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet d, Column c, Variant v) {
            if (v.getString().length() == 0) {
                v.setNull(1);

                d.setAssignedNull("TRAN_WAREH_ID");
                d.setAssignedNull("TRAN_WAREH_NAME");
            } else if (v.getString().equals("*")) {
                return;
            } else {
                // hdrRecord works like draftRecord: a dialog pick with the same UNIT_NUM skips the
                // lookup, and it is cleared after being applied.
                if (hdrRecord == null
                        || !hdrRecord.getField("UNIT_NUM").getString().equals(
                                v.getString())) {
                    VariantHolder recordSet = new VariantHolder();
                    recordSet.value = new TransientRecordSet();
                    VariantHolder msg = new VariantHolder();

                    try {
                        // Warehouses are looked up under ownerId with type "WH", whereas source
                        // units use the row's UNIT_ID with type "VE".
                        if (!SysUnitHelper
                                .get(ownerId, v.toString(), "WH", true,
                                        RegulationOrderFrame.this, recordSet,
                                        msg)) {
                            throw new Exception((String) msg.value);
                        } else {
                            hdrRecord = ((RecordSet) recordSet.value)
                                    .getRecord(0);
                            v.setString(hdrRecord.getField("UNIT_NUM")
                                    .getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), c,
                                tranWarehNumField);
                    }
                }

                d.setBigDecimal("TRAN_WAREH_ID", hdrRecord.getField("UNIT_ID")
                        .getNumber());
                d.setString("TRAN_WAREH_NAME", hdrRecord
                        .getField("UNIT_NAME").getString());

                hdrRecord = null;
            }
        }
    }

    private class MasterDataSetTranWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet d, Column c) {
            RecordSet selected = SysOwnerUnitSelectDialog.select(
                    RegulationOrderFrame.this, ownerId, "WH", null, false, true);

            if (selected != null) {
                // The first selected warehouse is cached for the following validate call.
                hdrRecord = selected.getRecord(0);

                Variant v = new Variant(Variant.STRING);

                v.setString(hdrRecord.getField("UNIT_NUM").getString());

                return v;
            }

            return null;
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    private class ReverseTransitAction extends AbstractAction {
        ReverseTransitAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption(
                    "TRANSIT")), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(reverseTransitAction);
        }
    }

    /**
     * RGO type property controller.
     */
    class RgoTypeControl {
        String rgoType;

        boolean bxiEnabled;

        boolean bxiEnabledAlt;

        boolean tranWarehReqd;

        boolean delivWarehReqd;

        boolean prcAutoGen;

        boolean prcAutoChk;

        boolean rcvWarehReqd;

        boolean pucAutoGen;

        boolean pucAutoChk;

        String drDiffJgd;

        boolean drDiffJgdAlt;

        boolean fixedUnitPrice;

        String rtcType;

        String pscType;

        /**
         * Starts from the reset defaults, so a type with no configuration row still has defined
         * flags.
         */
        RgoTypeControl() {
            this.reset();
        }

        /**
         * Reset RGO type property controller.
         */
        void reset() {
            bxiEnabled = false;
            bxiEnabledAlt = true;
            tranWarehReqd = false;
            delivWarehReqd = false;
            prcAutoGen = false;
            prcAutoChk = false;
            rcvWarehReqd = false;
            pucAutoGen = false;
            pucAutoChk = false;
            drDiffJgd = null;
            drDiffJgdAlt = true;
            fixedUnitPrice = false;
            rtcType = null;
            pscType = null;
        }

        /**
         * Load RGO type property controller with RGO type configuration that
         * named by specified RGO type code in specified data set.
         * 
         * @param r
         *            RGO type code.
         * @param dataSet
         *            RGO type configuration data set.
         */
        void load(String r, DataSet dataSet) {
            // reset runs after rgoType is set, so the type code survives while every flag returns
            // to its default.
            rgoType = r;

            this.reset();

            DataRow key = new DataRow(dataSet, new String[] { "RGO_TYPE" });

            key.setString("RGO_TYPE", r);

            // When no row matches the code, all flags keep their reset defaults, including
            // bxiEnabledAlt and drDiffJgdAlt as true.
            if (dataSet.locate(key, 32)) {
                bxiEnabled = BoolStr.getBoolean(dataSet
                        .getString("BXI_ENABLED"));
                bxiEnabledAlt = BoolStr.getBoolean(dataSet
                        .getString("BXI_ENABLED_ALT"));
                tranWarehReqd = BoolStr.getBoolean(dataSet
                        .getString("TRAN_WAREH_REQD"));
                delivWarehReqd = BoolStr.getBoolean(dataSet
                        .getString("DELIV_WAREH_REQD"));
                prcAutoGen = BoolStr.getBoolean(dataSet
                        .getString("PRC_AUTO_GEN"));
                prcAutoChk = BoolStr.getBoolean(dataSet
                        .getString("PRC_AUTO_CHK"));
                rcvWarehReqd = BoolStr.getBoolean(dataSet
                        .getString("RCV_WAREH_REQD"));
                pucAutoGen = BoolStr.getBoolean(dataSet.getString("PUC_AUTO_GEN"));
                pucAutoChk = BoolStr.getBoolean(dataSet.getString("PUC_AUTO_CHK"));
                drDiffJgd = dataSet.getString("DR_DIFF_JGD");
                drDiffJgdAlt = BoolStr.getBoolean(dataSet
                        .getString("DR_DIFF_JGD_ALT"));
                fixedUnitPrice = BoolStr.getBoolean(dataSet
                        .getString("FIXED_UNIT_PRICE"));
                rtcType = dataSet.getString("RTC_TYPE");
                pscType = dataSet.getString("PSC_TYPE");
            }

            // The remote lookups below run only while the row can be modified.
            if (RegulationOrderFrame.this.canModifyRow()) {
                VariantHolder msg = new VariantHolder();
                VariantHolder recordSet = new VariantHolder();

                // confirmRecord is refreshed only when rtcType is set; otherwise it keeps whatever
                // value it held before.
                if (rtcType != null) {
                    recordSet.value = new TransientRecordSet();

                    RtcType api = (RtcType) new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(RtcType.class);

                    try {
                        if (api.get(rtcType, recordSet, msg)) {
                            confirmRecord = ((RecordSet) recordSet.value)
                                    .getRecord(0);
                        } else {
                            confirmRecord = null;
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(e.getMessage());
                    }
                }

                // checkRecord follows the same rule, refreshed only when pscType is set.
                if (pscType != null) {
                    recordSet.value = new TransientRecordSet();

                    PscType api = (PscType) new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(PscType.class);

                    try {
                        if (api.get(pscType, recordSet, msg)) {
                            checkRecord = ((RecordSet) recordSet.value)
                                    .getRecord(0);
                        } else {
                            checkRecord = null;
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(e.getMessage());
                    }
                }

                // A required delivery warehouse stays required only if the source unit has a
                // domain record; with no record the requirement is dropped.
                if (delivWarehReqd
                        && !masterDataSet.isNull("SRC_UNIT_ID")) {
                    if (currentRecord == null
                            || currentRecord.getField("UNIT_ID").getNumber()
                                    .compareTo(
                                            masterDataSet
                                                    .getBigDecimal("SRC_UNIT_ID")) != 0) {
                        recordSet.value = new TransientRecordSet();

                        SysDomain sysDomain = (SysDomain) new RMIProxy(
                                Consumer.getDefaultConsumer().getSession())
                                .newStub(SysDomain.class);

                        try {
                            if (sysDomain.get(masterDataSet
                                    .getBigDecimal("SRC_UNIT_ID"), recordSet,
                                    msg)) {
                                currentRecord = ((RecordSet) recordSet.value)
                                        .getRecord(0);
                            } else {
                                currentRecord = null;
                            }
                        } catch (Exception e) {
                            throw new DataAwareException(e.getMessage());
                        }
                    }

                    // Example: delivWarehReqd true but sysDomain.get returns false, so
                    // currentRecord is null and delivWarehReqd becomes false.
                    delivWarehReqd = currentRecord == null ? false
                            : delivWarehReqd;
                }

                // The receiving warehouse rule mirrors the delivery one, using DEST_UNIT_ID and
                // the copyRecord cache.
                if (rcvWarehReqd
                        && !masterDataSet.isNull("DEST_UNIT_ID")) {
                    if (copyRecord == null
                            || copyRecord.getField("UNIT_ID").getNumber()
                                    .compareTo(
                                            masterDataSet
                                                    .getBigDecimal("DEST_UNIT_ID")) != 0) {
                        recordSet.value = new TransientRecordSet();

                        SysDomain sysDomain = (SysDomain) new RMIProxy(
                                Consumer.getDefaultConsumer().getSession())
                                .newStub(SysDomain.class);

                        try {
                            if (sysDomain.get(masterDataSet
                                    .getBigDecimal("DEST_UNIT_ID"), recordSet,
                                    msg)) {
                                copyRecord = ((RecordSet) recordSet.value)
                                        .getRecord(0);
                            } else {
                                copyRecord = null;
                            }
                        } catch (Exception e) {
                            throw new DataAwareException(e.getMessage());
                        }
                    }

                    rcvWarehReqd = (copyRecord == null ? false : rcvWarehReqd);
                }
            }
        }
    }

    private class SrcDocGenerateAction extends AbstractAction {
        SrcDocGenerateAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "IMPORT_OBJECT"), DataModel.getDefault().getCaption(
                    "SOURCE_DOCUMENT")), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A failed load is reported in a dialog, but the rows below are still rebuilt from
            // whatever bxiRecords and docRecords hold.
            try {
                loadRecordSets();
            } catch (Exception ee) {
                JOptionPane.showMessageDialog(RegulationOrderFrame.this, ee
                        .getMessage(), RegulationOrderFrame.this.getTitle(),
                        0);
            }

            // With BXI enabled the bxi data set is rebuilt; otherwise the detail data set is, and
            // the other one is left as it is.
            if (BoolStr.getBoolean(masterDataSet
                    .getString("BXI_ENABLED"))) {
                // All existing rows are removed and posted first, so the import replaces the rows
                // rather than appending to them.
                bxiDataSet.deleteAllRows();
                bxiDataSet.post();

                for (int i = 0; i < bxiRecords.recordCount(); i++) {
                    bxiDataSet.insertRow(false);

                    DataSetHelper.loadRowFromRecord(bxiDataSet, bxiRecords
                            .getRecord(i));

                    // Quantities are filled from each record's EGN_STR into the QTY columns of the
                    // current bxi row before it is posted.
                    SpecHelper.fillInEigenString(bxiRecords.getRecord(i)
                            .getField("EGN_STR").getString(), bxiDataSet,
                            "QTY", true);

                    bxiDataSet.post();
                }
            } else {
                detailDataSet.deleteAllRows();
                detailDataSet.post();

                for (int i = 0; i < docRecords.recordCount(); i++) {
                    // Detail rows take only PROD_CODE, QTY and REMARKS and are not posted here, so
                    // the last inserted row stays in edit.
                    detailDataSet.insertRow(false);

                    detailDataSet.setString("PROD_CODE", docRecords
                            .getRecord(i).getField("PROD_CODE").getString());
                    detailDataSet.setBigDecimal("QTY", docRecords
                            .getRecord(i).getField("QTY").getNumber());
                    detailDataSet.setString("REMARKS", docRecords
                            .getRecord(i).getField("REMARKS").getString());
                }
            }

            showStatus();
        }
    }

    private class SrcDocNumFieldMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click opens the source document only when the master has a row and the
            // type, number and unit id are all non-blank.
            if (e.getClickCount() >= 2 && masterDataSet.rowCount() > 0
                    && !masterDataSet.getString("SRC_DOC_TYPE").trim().equals(
                            "")
                    && !masterDataSet.getString("SRC_DOC_NUM")
                            .trim().equals("")
                    && !masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID")
                            .toString().trim().equals("")) {
                // The key is ordered as unit id, then document number.
                Object[] k = {
                        masterDataSet
                                .getBigDecimal("SRC_DOC_UNIT_ID"),
                        masterDataSet.getString("SRC_DOC_NUM") };
                String t = masterDataSet.getString("SRC_DOC_TYPE");

                DocHelper.showByKey(RegulationOrderFrame.this, t, k);
            }
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(uncheckAction);
        }
    }
}
