package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.UnitManager;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JRadioButton;
import javax.swing.event.InternalFrameEvent;

public class BoxUpFrame extends FunctionFrame {

    protected StorageDataSet masterDataSet;

    protected StorageDataSet detailDataSet;

    protected StorageDataSet optionsDataSet;

    protected JdbTable detailTable;

    protected JRadioButton validationRadio;
    protected StorageDataSet uidDataSet;
    protected static ResourceBundle res = ResourceBundle
            .getBundle(BoxUpFrame.class.getPackage().getName() + ".Res");
    protected RecordSet relDocRs = null;
    protected RecordSet boxDtlVldRs;
    protected Record prodRecord = null;
    protected Record prodClsRecord = null;
    protected Record srcDtlRecord = null;
    protected boolean loading = false;
    protected Object openDocKey = null;
    protected boolean boxUpDirectlyAllowed = false;
    protected Record relDocRc = null;
    protected BoxUpAction boxUpAction = new BoxUpAction();
    protected AdjustAction adjustAction = new AdjustAction();

    /**
     * The argument is a semicolon-separated list of KEY=VALUE pairs; entries without exactly one
     * '=' or with other keys are ignored, and a missing key leaves its slot null.
     */
    public void open(String openArg) {
        String[] params = openArg.split(";");
        String docType = null;
        String docNum = null;

        for (String param : params) {
            String[] paramParts = param.split("=");
            if (paramParts.length == 2) {
                if (paramParts[0].equals("DOC_TYPE")) {
                    docType = new String(paramParts[1]);
                } else if (paramParts[0].equals("DOC_NUM")) {
                    docNum = new String(paramParts[1]);
                }
            }
        }
        Object[] argHolder = new Object[2];
        argHolder[0] = docType;
        argHolder[1] = docNum;
        // The key is stored as a two-element array with the type first and the number second.
        openDocKey = argHolder;

        setVisible(true);
    }

    protected class AdjustAction extends AbstractAction {
        AdjustAction() {
            super(DataModel.getDefault().getCaption("ADJUST"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                        new ImageIcon(
                                getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/adjust.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "ADJUST"));
        }

        public void actionPerformed(ActionEvent e) {

            // Adjusting loads the box through the same path, passing this action so the load knows
            // its origin.
            loadBox(adjustAction);
        }

    }

    protected class BoxUpAction extends AbstractAction {
        BoxUpAction() {
            super(DataModel.getDefault().getCaption("PACK"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                        new ImageIcon(
                                getClass().getClassLoader().getResource("com/jalratro/crosslink/logistics/box/client/resources/buttons/boxUp.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "PACK"));
        }

        public void actionPerformed(ActionEvent e) {
            BoxUpHandle boxUpHandle = null;

            // A missing or failing box-up handle is only logged; the remaining steps still run.
            try {
                boxUpHandle = (BoxUpHandle) UnitManager.getUnit(BoxUpHandle.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (boxUpHandle != null) {
                VariantHolder argHolder = new VariantHolder();
                // The handle receives the master, detail, UID and options sets in this fixed
                // order.
                argHolder.value = new StorageDataSet[]{masterDataSet,
                        detailDataSet, uidDataSet, optionsDataSet};

                try {
                    boxUpHandle.execute(argHolder);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            // Validation mode compares the packed lines against the expected lines in both
            // directions before anything is saved.
            if (validationRadio.isSelected()) {
                try {
                    Object obj = null;
                    int check = 1;
                    StringBuffer errorMsg = new StringBuffer(res.getString("MSG_BOX_VALIDATION_FAILED"));
                    ArrayList<String> lines = new ArrayList<String>();
                    // Each expected product must appear in the detail with a validated quantity
                    // exactly equal to the expected one; a missing product or any difference marks
                    // the box as failing.
                    for (int i = 0; i < boxDtlVldRs.recordCount(); i++) {
                        Record rc = boxDtlVldRs.getRecord(i);
                        DataRow compareRow = new DataRow(detailDataSet, "PROD_ID");

                        compareRow.setBigDecimal("PROD_ID",
                                rc.getField("PROD_ID").getNumber());
                        // The locate option 32 is passed through unchanged; on success the detail
                        // cursor sits on the matched row, which the following quantity read relies
                        // on.
                        if (!detailDataSet.locate(compareRow, 32)) {
                            check = 0;
                            lines.add(rc.getField("PROD_CODE").getString());
                        } else if (detailDataSet.getBigDecimal("VALD_QTY").
                                compareTo(rc.getField("QTY").getNumber()) != 0) {
                            check = 0;
                            lines.add(rc.getField("PROD_CODE").getString());
                        }
                    }
                    // Products packed but not expected are failures too, so a box with extra items
                    // cannot pass validation.
                    for (int i = 0; i < detailDataSet.rowCount(); i++) {
                        DataRow row = new DataRow(detailDataSet);

                        detailDataSet.getDataRow(i, row);
                        if (boxDtlVldRs.locate(0, "PROD_ID",
                                row.getBigDecimal("PROD_ID"), 0) < 0) {
                            check = 0;
                            lines.add(row.getString("PROD_CODE"));
                        }
                    }
                    // Failing product codes are sorted and listed ten per line, each line started
                    // with the platform line separator and items within a line joined by commas;
                    // for example 23 codes give three lines of 10, 10 and 3.
                    String[] temp = lines.toArray(new String[0]);

                    Arrays.sort(temp);
                    for (int i = 0; i < temp.length; i++) {
                        if (i % 10 == 0) {
                            errorMsg.append(System.getProperty("line.separator"));
                        }
                        if (i % 10 != 0) {
                            errorMsg.append(", ");
                        }
                        errorMsg.append(temp[i]);
                    }
                    // The message pattern receives the box caption and box code as its first two
                    // arguments.
                    if (check == 0) {
                        throw new Exception(MessageFormat.format(errorMsg.
                                toString(),
                                DataModel.getDefault().getCaption("BOX"),
                                masterDataSet.getString("BOX_CODE")));
                    } else {
                        // The packer is set to the current owner and posted only after every check
                        // has passed.
                        masterDataSet.setBigDecimal("PCKR_ID",
                                (BigDecimal) Consumer.getDefaultConsumer().
                                getEnv("OWNER_ID"));
                        masterDataSet.post();
                    }
                } catch (Exception ex1) {
                    // Any failure here, including the posting, is shown as a dialog and stops the
                    // action before saving or packing.
                    JOptionPane.showMessageDialog(BoxUpFrame.this, ex1.
                            getMessage(),
                            getTitle(), 0);
                    return;
                }
                // A box with no BXN_NUM has not been saved yet, so it is saved first; a saved box
                // is packed only while its progress is PG or CN, otherwise the frame is reset.
                if (masterDataSet.getString("BXN_NUM").length() == 0) {
                    saveBox(boxUpAction);
                } else {
                    if (masterDataSet.getString("PROGRESS").equals("PG") ||
                            masterDataSet.getString("PROGRESS").equals("CN")) {
                        packBox();
                    } else {
                        reset();
                    }
                }
            } else if (isModified()) {
                saveBox(boxUpAction);
            } else {
                if (masterDataSet.getString("PROGRESS").equals("PG") ||
                        masterDataSet.getString("PROGRESS").equals("CN")) {
                    packBox();
                } else {
                    reset();
                }
            }
        }

    }

    protected class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                        new ImageIcon(
                                getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }

    }

    protected class DeleteAction extends AbstractAction {
        DeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                        new ImageIcon(
                                getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/delete.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE"));
        }

        public void actionPerformed(ActionEvent e) {

            deleteBox();
        }

    }

    protected class DetailClearAction extends AbstractAction {
        public DetailClearAction() {
            super(DataModel.getDefault().
                    getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                        new ImageIcon(
                                getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));

            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().
                     getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {

            // The loading flag suppresses the column checks while all rows are deleted, and is
            // reset even if the deletion throws.
            loading = true;
            try {
                detailTable.getDataSet().deleteAllRows();
            } finally {
                loading = false;
            }
            showStatus();
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // Skipped during loads, and while a product record is pending, because the
            // product-code listener then fills the class fields itself.
            if (loading || prodRecord != null) {
                return;
            }

            String prodClsCode = newValue.getString();

            // Clearing the class code clears every field it derived, leaving no stale class data
            // on the row.
            if (prodClsCode.length() == 0) {
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("UID_ADOPTED");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("EDITION");
            } else {
                // The lookup is skipped when the cached class record already matches the typed
                // code; the code is then rewritten to the looked-up class's code.
                if (prodClsRecord == null
                        || !prodClsRecord.getField("PROD_CLS_CODE").getString().
                        equals(prodClsCode)) {
                    VariantHolder rsHolder = new VariantHolder();

                    rsHolder.value = new TransientRecordSet[] {new TransientRecordSet(), null};

                    VariantHolder errorHolder = new VariantHolder();

                    if (!ProductClassHelper.get(prodClsCode, true,
                                                BoxUpFrame.this, rsHolder,
                                                errorHolder)) {
                        // A failed lookup throws its error text, which rejects the entered value.
                        throw new Exception( (String) errorHolder.value);
                    }
                    prodClsRecord = ( (RecordSet[]) rsHolder.value)[0].
                            getRecord(0);
                    newValue.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
                }
                try {
                    dataSet.setBigDecimal("PROD_CLS_ID",
                                          prodClsRecord.getField("PROD_CLS_ID")
                                          .getNumber());
                    dataSet.setString("PROD_NAME",
                                      prodClsRecord.getField("PROD_NAME").
                                      getString());
                    dataSet.setString("UID_ADOPTED",
                                      prodClsRecord.getField("UID_ADOPTED").
                                      getString());
                    dataSet.setString("SPEC_GRP_ID",
                                      prodClsRecord.getField("SPEC_GRP_ID").
                                      getString());
                    dataSet.setBigDecimal("QTY_DIGIT",
                                          prodClsRecord.getField("QTY_DIGIT").
                                          getNumber());
                    // Color and edition are filled only when the class is not multi-color or
                    // multi-edition and the value is present; otherwise any existing value on the
                    // row is kept.
                    BigDecimal colorId = ! (BoolStr.getBoolean(prodClsRecord.
                            getField(
                                "MULTI_COLOR").
                            getString()
                    )) &&
                                         !prodClsRecord.getField("COLOR_ID").
                                         isNull() ?
                                         prodClsRecord.getField("COLOR_ID").
                                         getNumber() : null;
                    String edition = ! (BoolStr.getBoolean(prodClsRecord.
                            getField(
                                    "MULTI_EDITION").
                            getString()
                    )) &&
                                     !prodClsRecord.getField("EDITION").isNull() ?
                                     prodClsRecord.getField("EDITION").
                                     getString() : null;

                    if (colorId != null) {
                        dataSet.setBigDecimal("COLOR_ID", colorId);
                    }
                    if (edition != null) {
                        dataSet.setString("EDITION", edition);
                    }

                } finally {
                    // The cached class record is cleared after every use, so the next edit looks
                    // the class up again unless a caller preloads it.
                    prodClsRecord = null;
                }
            }
        }
    }

    private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            String prodCode = newValue.getString();

            // Clearing the product code clears every field derived from the product, weights and
            // volumes included.
            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("UID_ADOPTED");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
                dataSet.setAssignedNull("UNIT_WGT");
                dataSet.setAssignedNull("UNIT_VOL");
            } else {
                // A preloaded prodRecord with the same code avoids a server lookup; otherwise the
                // first record returned for the code is used and the typed code is normalised to
                // it.
                if (prodRecord == null
                        || !prodRecord.getField("PROD_CODE").getString().equals(
                        prodCode)) {
                    VariantHolder prodIdsHolder = new VariantHolder();

                    prodIdsHolder.value = new TransientRecordSet();

                    VariantHolder errorHolder = new VariantHolder();

                    if (!ProductHelper.getByNumber(prodCode, true,
                            BoxUpFrame.this, prodIdsHolder, errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }
                    prodRecord = ((RecordSet) prodIdsHolder.value).getRecord(0);
                    newValue.setString(prodRecord.getField("PROD_CODE").getString());
                }
                try {
                    // Validation runs before any field is written, so a rejected product leaves
                    // the row unchanged.
                    validateProduct(prodRecord);
                    // The task quantity is copied only when a source detail record was staged
                    // before this edit.
                    if (srcDtlRecord != null) {
                        dataSet.setBigDecimal("TASK_QTY", srcDtlRecord.getField("QTY").getNumber());
                    }
                    dataSet.setBigDecimal("PROD_ID", prodRecord.getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID", prodRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE", prodRecord.getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME", prodRecord.getField("PROD_NAME").getString());
                    dataSet.setString("UID_ADOPTED", prodRecord.getField("UID_ADOPTED").getString());
                    dataSet.setBigDecimal("QTY_DIGIT", prodRecord.getField("QTY_DIGIT").getNumber());
                    dataSet.setBigDecimal("COLOR_ID", prodRecord.getField("COLOR_ID").getNumber());
                    dataSet.setString("SPEC_GRP_ID", prodRecord.getField("SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("SPEC_ID", prodRecord.getField("SPEC_ID").getNumber());
                    dataSet.setString("EDITION", prodRecord.getField("EDITION").getString());
                    // Unit weight and volume are overwritten only when the product has them, so
                    // existing values survive null ones.
                    if (!prodRecord.getField("UNIT_WGT").isNull()) {
                        dataSet.setBigDecimal("UNIT_WGT", prodRecord.getField("UNIT_WGT").getNumber());
                    }
                    if (!prodRecord.getField("UNIT_VOL").isNull()) {
                        dataSet.setBigDecimal("UNIT_VOL", prodRecord.getField("UNIT_VOL").getNumber());
                    }

                } finally {
                    // Both staged records are cleared even when validation throws, so they never
                    // carry over to another row.
                    prodRecord = null;
                    srcDtlRecord = null;
                }
            }
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // Bulk loads and cleared cells skip the limit check, so rows filled while loading are
            // not rejected here.
            if (loading || newValue.isNull()) {
                return;
            }

            RecordSet qtyRs = null;

            // In validation mode quantities are bounded by the validation set, otherwise by the
            // related-document lines.
            if (validationRadio.isSelected()) {
                qtyRs = boxDtlVldRs;
            } else {
                qtyRs = relDocRs;
            }

            String relDocType = optionsDataSet.getString("REL_DOC_TYPE");

            // The quantity limit is skipped only when boxing up directly is allowed for a
            // related document that needs no further scheduling, picking, checking or acceptance.
            if (qtyRs != null && (
                    !boxUpDirectlyAllowed || relDocRs.recordCount() != 0 ||
                    relDocRc == null ||
                    BoolStr.getBoolean(relDocRc.getField("BOX_SCHD").
                                       getString()) ||
                    ((!relDocType.equals("GDN") ||
                      BoolStr.getBoolean(relDocRc.getField("PICK_REQD").
                                         getString()) ||
                      BoolStr.getBoolean(relDocRc.getField("RCK_REQD").
                                         getString())) &&
                     (!relDocType.equals("GRN") ||
                      BoolStr.getBoolean(relDocRc.getField("ACPT_REQD").
                                         getString()))))) {
                // A product absent from the reference set keeps the ceiling at zero, so any
                // positive quantity for it is rejected; a listed product may not exceed the row's
                // TASK_QTY.
                int row = qtyRs.locate(0, "PROD_ID",
                                       dataSet.getBigDecimal("PROD_ID"), 0);
                BigDecimal maxQty = BigDecimal.ZERO;

                if (row >= 0) {
                    maxQty = dataSet.getBigDecimal("TASK_QTY");
                }
                // Equal quantities pass; only a value strictly above the ceiling throws, and the
                // message shows the ceiling that applied.
                if (maxQty.compareTo(newValue.getBigDecimal()) < 0) {
                    throw new Exception(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("BOX_DTL.QTY"),
                            maxQty));
                }
            }
        }
    }

}
