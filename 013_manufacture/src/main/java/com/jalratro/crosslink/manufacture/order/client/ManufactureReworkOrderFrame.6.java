package com.jalratro.crosslink.manufacture.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

public class ManufactureReworkOrderFrame extends MasterDetailFrame {

    private Record currentRecord = null;

    private Record bxiInputRecord = null;

    private Record colorRecord = null;

    private Record specRecord = null;

	// Actions
    private ConfirmAction confirmAction = new ConfirmAction();

    private CheckAction checkAction = new CheckAction();

    private AbolishAction abolishAction = new AbolishAction();

    private class ConfirmAction extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"),
                    null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }

    }

    private class CheckAction extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"),
                    null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(checkAction);
        }

    }

    private class AbolishAction extends AbstractAction {

        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"),
                    null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Abolishing runs only after an explicit Yes. Any other answer, including closing the
            // dialog, cancels it.
            if (JOptionPane.showConfirmDialog(ManufactureReworkOrderFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"), DataModel
                            .getDefault().getCaption("MRO")), getTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            runAction(abolishAction);
        }

    }

    private JLabel label;

    private JMenuItem menuItem;

    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JCheckBox assisInputCheckBox;

    private JCheckBox assisInfoCheckBox;

    private JCheckBox bxiAssisInputCheckBox;

    private JdbTable bxiTable;

    private StorageDataSet bxiDataSet;

    private StorageDataSet auxDataSet2;

    private TdDataSet bxiTdDataSet;

    private TdDataSet detailTdDataSet;

    private boolean allowNegative = false;

	// BXI
    private class BxiTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {

        @Override
        public void validate(TdDataSet dataSet, ReadWriteRow row) {
            // Key validation is handed to the detail data set's listener, so BXI rows follow the
            // same key rules as detail rows.
            detailTdDataSet.getKeysValidateListener().validate(dataSet, row);
        }

    }

    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // SAT_ID is cleared first, so an empty assortment number leaves the row with no
            // assortment.
            if (column.getColumnName().equals("SAT_NUM")) {
                dataSet.setAssignedNull("SAT_ID");
                if (newValue.getString().length() == 0) {
                    return;
                }

                // The block spec number is cleared only if a spec id is set, so an assortment
                // replaces a single spec. This is a nested column change, so it fires this
                // listener's BLK_SPEC_NUM branch with an empty value.
                if (!dataSet.isNull("BLK_SPEC_ID")) {
                    dataSet.setAssignedNull("BLK_SPEC_NUM");
                }

                Record satRecord = SatHelper.getBySatNumber(dataSet
                        .getString("SPEC_GRP_ID"), newValue.getString());
                String newEgnStr = satRecord.getField("EGN_STR")
                        .getString();

                // The eigen string is spread into the QTY$ columns before SAT_ID is set. Otherwise
                // the QTY$ branch below would see a set SAT_ID and clear the assortment it is
                // building.
                SpecHelper.fillInEigenString(newEgnStr, dataSet, "QTY",
                        true);
                dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
                        .getNumber());
                dataSet.setString("EGN_STR", newEgnStr);
            } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
                if (!newValue.isNull() && newValue.getString().length() > 0) {
                    // specRecord is non-null only when
                    // BxiDataSetBlkSpecNumColumnCustomEditListener has just picked a spec in the
                    // dialog. A typed spec number has to be resolved here through ProductHelper
                    // instead.
                    if (specRecord == null) {
                        final VariantHolder dataSetHolder = new VariantHolder();

                        dataSetHolder.value = new TransientRecordSet();

                        final VariantHolder messageHolder = new VariantHolder();

                        try {
                            // The lookup key is product class code, color code, the spec number
                            // prefixed with '#', and edition. A failed lookup becomes a
                            // DataSetException, so the edit is rejected with the server's message.
                            if (!ProductHelper
                                    .getByNumber(
                                            new Object[] {
                                                    dataSet
                                                            .getString("PROD_CLS_CODE"),
                                                    dataSet
                                                            .getString("COLOR_CODE"),
                                                    '#' + newValue.getString(),
                                                    dataSet
                                                            .getString("EDITION") },
                                            false, null, dataSetHolder,
                                            messageHolder)) {
                                throw new Exception((String) messageHolder.value);
                            }

                            specRecord = ((RecordSet) dataSetHolder.value)
                                    .getRecord(0);
                        } catch (Exception e) {
                            throw new DataSetException(e.getMessage());
                        }
                    }

                    BigDecimal newSpecId = specRecord.getField("SPEC_ID")
                            .getNumber();

                    // The selected spec record is used once and cleared before any further work,
                    // so the next edit of this column looks the spec up again unless the spec
                    // dialog has just filled it in.
                    specRecord = null;

                    // SAT_NUM and BLK_SPEC_ID are cleared before the new values are written. This
                    // keeps the row from holding both an assortment and a single spec at once.
                    dataSet.setAssignedNull("SAT_NUM");

                    dataSet.setAssignedNull("BLK_SPEC_ID");

                    // A single-spec row is stored as an eigen string of one spec with quantity 1.
                    // For example, spec id 42 gives "42=1". BxiTdDataSetLoadRowListener parses the
                    // spec id back from the text before '='.
                    String newEgnStr = newSpecId + "=" + 1;

                    SpecHelper.fillInEigenString(newEgnStr, dataSet, "QTY",
                            true);

                    // SAT_ID is set to Global.UNKNOWN_ID to mark the row as a single-spec row. The
                    // load listener and the clearing branch below both test for this value.
                    dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                    dataSet.setString("EGN_STR", newEgnStr);
                    dataSet.setBigDecimal("BLK_SPEC_ID", newSpecId);
                } else {
                    dataSet.setAssignedNull("BLK_SPEC_ID");

                    // Clearing the spec number only resets SAT_ID if it was the single-spec
                    // marker. A real assortment id is kept.
                    if (dataSet.getBigDecimal("SAT_ID").compareTo(
                            Global.UNKNOWN_ID) == 0) {
                        dataSet.setAssignedNull("SAT_ID");
                    }
                }
            } else if (column.getColumnName().startsWith("QTY$")) {
                // Editing a per-spec quantity by hand breaks the match with the assortment, so
                // SAT_ID, SAT_NUM and any block spec number are dropped. A value equal to the
                // current one, including the same null state, keeps them.
                if (!dataSet.isNull("SAT_ID")) {
                    if (newValue.getBigDecimal().compareTo(
                            dataSet.getBigDecimal(column.getColumnName())) != 0
                            || newValue.isNull() != dataSet
                                    .isNull(column.getColumnName())) {
                        dataSet.setAssignedNull("SAT_ID");
                        dataSet.setAssignedNull("SAT_NUM");

                        if (!dataSet.isNull("BLK_SPEC_ID")) {
                            dataSet.setAssignedNull("BLK_SPEC_NUM");
                        }
                    }
                }
            } else if (column.getColumnName().equals("BOX")) {
                if (!newValue.isNull()) {
                    // This applies the same non-negative box rule as the BXI data set's box
                    // listener, with the ARQ_BXI caption.
                    if (!allowNegative
                            && newValue.getBigDecimal().compareTo(
                                    BigDecimal.ZERO) < 0) {
                        throw new DataSetException(
                                MessageFormat.format(DataModel.getDefault()
                                        .getSentence(
                                                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                        DataModel.getDefault().getCaption(
                                                "ARQ_BXI.BOX"),
                                        Integer.valueOf(0)));
                    }
                }
            }
        }

    }

    private class BxiTdDataSetLoadRowListener implements LoadRowListener {

        @Override
        public void loadRow(int rowNumber, ReadWriteRow row) {
            Record colorRecord = ColorHelper.getByColorId(
                    row.getBigDecimal("COLOR_ID"));

            if (colorRecord != null) {
                row.setString("COLOR_CODE", colorRecord.getField("COLOR_CODE")
                        .getString());
            }

            String newEgnStr = row.getString("EGN_STR");

            SpecHelper.fillInEigenString(newEgnStr, row, "QTY", true);

            // A row whose SAT_ID equals UNKNOWN_ID is a single-spec row. Its spec id is the text
            // before '=' in EGN_STR, for example "42=1" gives 42. The spec number is then fetched
            // to show it.
            if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                BigDecimal newSpecId = new BigDecimal(newEgnStr.split("=")[0]);

                row.setBigDecimal("BLK_SPEC_ID", newSpecId);
                row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(newSpecId)
                        .getField("SPEC_NUM").getString());
            } else {
                row.setAssignedNull("BLK_SPEC_ID");
                row.setAssignedNull("BLK_SPEC_NUM");
            }

            // The reset runs with data set events turned off, so the reset does not fire listeners
            // on bxiDataSet. The finally block turns events back on even if the reset throws.
            bxiDataSet.enableDataSetEvents(false);
            try {
                bxiDataSet.reset();
            } finally {
                bxiDataSet.enableDataSetEvents(true);
            }
        }

    }

    private class BxiTdDataSetStoreListener implements StoreListener {

        @Override
        public void dataStored(StoreEvent e) {
            // This is the same silent reset as in the load listener, run after each store.
            bxiDataSet.enableDataSetEvents(false);
            try {
                bxiDataSet.reset();
            } finally {
                bxiDataSet.enableDataSetEvents(true);
            }
        }

    }

    private class BxiNewAction extends AbstractAction {

        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW"), null);

            // The icon is loaded only at run time, so a GUI designer can build the action without
            // the image resource.
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources"
                                        + "/buttons/addDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // A failed insert is passed to the registered DataSetException listeners with this
                // table as the source. It is rethrown only when no listeners are registered.
                bxiTdDataSet.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(bxiTdDataSet, bxiTable, ex));
                } else {
                    throw ex;
                }
            }
        }

    }

    private class BxiClearAction extends AbstractAction {

        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources"
                                        + "/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLEAR"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            bxiTdDataSet.deleteAllRows();
        }

    }

    private class BxiDeleteAction extends AbstractAction {

        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/"
                                        + "buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] selectedRows = bxiTable.getSelectedRows();
                // Collect internal row ids first, since deleting shifts row positions.
                long[] internalRows = new long[selectedRows.length];

                for (int i = 0; i < selectedRows.length; i++) {
                    bxiTdDataSet.goToRow(selectedRows[i]);
                    internalRows[i] = bxiTdDataSet.getInternalRow();
                }

                // Rows are found again by internal row id, so deleting one row does not change
                // which row the next id points to.
                for (long internalRow : internalRows) {
                    bxiTdDataSet.goToInternalRow(internalRow);
                    bxiTdDataSet.deleteRow();
                }
            } else {
                // With one or no row selected, the current row of bxiTdDataSet is deleted.
                bxiTdDataSet.deleteRow();
            }
        }

    }

    private class BxiAssisInputCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());

            if (productBxiInputPanel.isVisible()) {
                refreshWarehouseScope();
            }
        }

    }

    private class DetailAssisInfoCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());

            if (pssInfoPanel.isVisible()) {
                refreshWarehouseScope();
                notifyPssPanel();
            }
        }

    }

    private class DetailAssisInputCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            productInputPanel
                    .setVisible(assisInputCheckBox.isSelected());

            if (productInputPanel.isVisible()) {
                refreshWarehouseScope();
            }
        }

    }

    // DataSet

    private class DetailDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet resultSet = null;

            // With no product class set, any product color can be chosen. Otherwise the choice is
            // limited to that class's colors.
            if (dataSet.isNull("PROD_CLS_ID")) {
                resultSet = ProductColorSelectDialog.select(
                        ManufactureReworkOrderFrame.this,
                        null, false, false);
            } else {
                resultSet = ColorInProductSelectDialog.select(
                        ManufactureReworkOrderFrame.this, dataSet
                                .getBigDecimal("PROD_CLS_ID"), false);
            }

            if (resultSet != null) {
                // The chosen color record is kept for the COLOR_ID change listener, which uses it
                // instead of a server lookup and then clears it.
                colorRecord = resultSet.getRecord(0);

                Variant variant = new Variant(Variant.STRING);

                variant.setString(colorRecord.getField("COLOR_CODE")
                        .getString());

                return variant;
            }

            return null;
        }

    }

    private class DetailDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws RemoteException {
            // The lookup runs only for interactive edits. While currentRecord or bxiInputRecord is
            // set, rows are filled from those records, and a null color is ignored.
            if (currentRecord == null && bxiInputRecord == null
                    && !newValue.isNull()) {
                if (colorRecord == null) {
                    // With no product class there is nothing to resolve the color against, so
                    // product class code is reported as required.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        throw new ColumnRequiredException(dataSet
                                .getColumn("PROD_CLS_CODE"));
                    } else {
                        VariantHolder recordSetHolder = new VariantHolder();
                        VariantHolder messageHolder = new VariantHolder();

                        if (!ProductColorHelper.get(
                                new Object[] {
                                        dataSet
                                                .getBigDecimal("PROD_CLS_ID"),
                                        newValue.getBigDecimal() },
                                recordSetHolder, messageHolder)) {
                            throw new RuntimeException((String) messageHolder.value);
                        } else {
                            colorRecord = ((RecordSet) recordSetHolder.value)
                                    .getRecord(0);
                        }
                    }
                }

                try {
                    // Product class fields are copied from the color record only when the row has
                    // no product class yet. A class that is already set is never overwritten.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        dataSet.setBigDecimal("PROD_CLS_ID", colorRecord
                                .getField("PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_CLS_CODE", colorRecord
                                .getField("PROD_CLS_CODE").getString());
                        dataSet.setString("PROD_NAME", colorRecord.getField(
                                "PROD_NAME").getString());
                        dataSet.setString("SPEC_GRP_ID", colorRecord.getField(
                                "SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", colorRecord
                                .getField("QTY_DIGIT").getNumber());

                    }

                    // The edition is forced from the color record only when the product is not
                    // multi-edition, the record has an edition, and it differs from the row's
                    // edition. Otherwise EDITION stays as it is.
                    String editionNumber = !BoolStr.getBoolean(colorRecord
                            .getField("MULTI_EDITION").getString())
                            && !colorRecord.getField("EDITION").isNull()
                            && !colorRecord.getField("EDITION").getString()
                                    .equals(dataSet.getString("EDITION")) ? colorRecord
                            .getField("EDITION").getString()
                            : null;

                    if (editionNumber != null) {
                        dataSet.setString("EDITION", editionNumber);
                    }
                } finally {
                    // colorRecord is cleared even when copying fails, so a stale record never
                    // feeds the next color change.
                    colorRecord = null;
                }
            }
        }

    }

    private class BxiDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // The BXI product columns reuse the detail data set's listeners, so both grids
            // validate and pick values in the same way.
            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }

    }

    private class BxiDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }

    }

    private class BxiDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class BxiDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("COLOR_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class BxiDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("EDITION")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class BxiDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // This runs after a quantity is accepted and recalculates the values that depend on
            // that column.
            calculateValue(column);
        }

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // The quantity is rounded to QTY_DIGIT decimals before the sign check. For
                // example, with QTY_DIGIT 2, 1.005 becomes 1.01. A value like 0.004 rounds to 0.00
                // and is then rejected, since the quantity must be greater than zero.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));

                if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0) {
                    throw new DataSetException(
                            MessageFormat.format(DataModel.getDefault()
                                    .getSentence(
                                            "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption(
                                            "MRO_DTL.QTY"),
                                    Integer.valueOf(0)));
                }
            }
        }

    }



    private class BxiDataSetBoxColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // A negative box count is rejected unless allowNegative is set. Zero and null are
                // always accepted.
                if (!allowNegative
                        && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption(
                                    "MRO_BXI.BOX"),
                            Integer.valueOf(0)));
                }
            }
        }

    }

    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet resultSet = SpecInProductSelectDialog.select(
                    ManufactureReworkOrderFrame.this,
                    dataSet.getBigDecimal("PROD_CLS_ID"), false);

            if (resultSet != null) {
                // The picked spec is kept in specRecord so the BLK_SPEC_NUM validation can use it
                // without a server lookup.
                specRecord = resultSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);

                newValue.setString(resultSet.getRecord(0)
                        .getField("SPEC_NUM").getString());

                return newValue;
            }

            return null;
        }

    }

}
