/*
 * Edits special receipt order documents in a master-detail frame. A master row holds the receiving
 * and delivering units and warehouses, RCV_MODE and the BXI_ENABLED flag. detailDataSet holds
 * product lines keyed by PROD_CODE, and boxDataSet holds rows keyed by class, color, edition and
 * EGN_STR. Column validate listeners turn typed codes into ids through helper lookups. Dialogs,
 * input panels and key validators first park the chosen Record in a shared field, which the next
 * validation uses and clears. Workflow actions all go through performAction, which calls the
 * matching remote SpecialReceiptOrder method by reflection and reloads the result; prepareData and
 * prepared load code tables and parameters in a fixed array order.
 */
package com.jalratro.crosslink.logistics.receiving.client;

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
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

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
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.receiving.intf.SpecialReceiptOrder;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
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
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The frame builds on MasterDetailFrame, which supplies masterDataSet, detailDataSet, the list and
 * detail tables, the detail pane and hooks such as validateDetail, showRowStatus and prepareData.
 * The overrides near the end of the class fill those hooks for this document type.
 */
@SuppressWarnings("serial")
public class SpecialReceiptOrderFrame extends MasterDetailFrame {

    /**
     * jbInit builds the whole UI within the preset bounds, and pack then resizes the frame to fit
     * it. After that the constructor wires the two assisted-input panels, whose listeners append
     * scanned records to detailDataSet and boxDataSet. If jbInit fails, the exception is only
     * printed, so the frame can end up partly built.
     */
    public SpecialReceiptOrderFrame() {
        this.setBounds(0, 0, 720, 660);
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pack();
        UIHelper.enableHyperlink(this.hyperlinkLabel, true);

        // Every master row the user inserts gets the owner unit and the flag defaults from
        // MasterDataSetEditListener.
        masterDataSet.addEditListener(new MasterDataSetEditListener());

        productInputPanel.quantityLoader =
            new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
        // Merges each scanned product record into detailDataSet. A row whose PROD_CODE already
        // exists is accumulated or overwritten, and a new code gets a fresh row. With neither mode
        // on, a repeated code throws MSG_OBJECT_HAS_EXISTED and stops the loop; records earlier in
        // the same scan have already been applied by then.
        productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet recordSet) {
                // Scans are ignored while the detail table is not editable, for example when
                // canModifyRow forbids changes.
                if (!detailTable.isEditable()) {
                    return;
                }

                // The row being typed is posted first, so that the locate below also finds it and
                // insertRow does not start from an unposted row.
                detailDataSet.post();

                // A single-column key row reused for every locate in the loop; only its PROD_CODE
                // value changes between records.
                DataRow detailKey = new DataRow(detailDataSet, "PROD_CODE");
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();

                for (int i = 0; i < recordSet.recordCount(); ++i) {
                    // The scanned record is held in the shared currentProduct field, so that the
                    // PROD_CODE validation run by the writes below can use it instead of looking
                    // the product up again.
                    currentProduct = recordSet.getRecord(i);

                    String prodCode = currentProduct.getField("PROD_CODE")
                        .getString();
                    BigDecimal qty = currentProduct.getField("QTY").getNumber();

                    boolean found = false;

                    detailKey.setString("PROD_CODE", prodCode);
                    // Example: the order already has QTY 5 for this code and the scan brings 2.
                    // With accumulative the row becomes 7; with overwrite it becomes 2.
                    if (detailDataSet.locate(detailKey, Locate.FIRST)) {
                        if (!accumulative && !overwrite) {
                            throw new DataSetException(
                                MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                        "MSG_OBJECT_HAS_EXISTED"
                                    ),
                                    DataModel.getDefault().getCaption(
                                        "PRODUCT.PROD_CODE"
                                    ),
                                    prodCode
                                )
                            );
                        }

                        found = true;
                        detailDataSet.editRow();
                        detailDataSet.setBigDecimal(
                            "QTY",
                            accumulative
                                ? detailDataSet.getBigDecimal("QTY").add(qty)
                                : qty
                        );
                        detailDataSet.post();
                        // currentProduct is cleared because this branch writes no PROD_CODE, so no
                        // validation would use it and clear it. goToRow then selects the updated
                        // row again.
                        currentProduct = null;
                        detailDataSet.goToRow(detailDataSet.getRow());
                    }

                    if (!found) {
                        BigDecimal[] prices = null;

                        // When the spread view is showing and its current row has the same product
                        // class, that row's three prices are copied. Another product of an already
                        // priced class then needs no price lookup.
                        if (detailTable.getDataSet() == detailTdDataSet &&
                            !detailTdDataSet.isNull("PROD_CLS_ID") &&
                            detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(
                                currentProduct.getField("PROD_CLS_ID").getNumber()
                            )) {
                            prices =
                                new BigDecimal[] {
                                    detailTdDataSet.getBigDecimal("UNIT_PRICE"),
                                    detailTdDataSet.getBigDecimal("DISC_RATE"),
                                    detailTdDataSet.getBigDecimal("FNL_PRICE")
                                };
                        }

                        detailDataSet.insertRow(false);
                        // currentProduct is set again right after insertRow. The PROD_CODE
                        // validate listener run by setString then finds a record with the same
                        // code, skips ProductHelper and clears the field in its finally block.
                        currentProduct = recordSet.getRecord(i);

                        detailDataSet.setString("PROD_CODE", prodCode);

                        if (prices != null) {
                            detailDataSet.setBigDecimal("UNIT_PRICE", prices[0]);
                            detailDataSet.setBigDecimal("DISC_RATE", prices[1]);
                            detailDataSet.setBigDecimal("FNL_PRICE", prices[2]);
                        } else if (detailTable.getDataSet() == detailTdDataSet) {
                            try {
                                applyPrice(detailDataSet);
                            } catch (Exception e) {
                                throw new DataSetException(e.getMessage());
                            }
                        }

                        // QTY is written after the price so that its change listener can compute
                        // VAL from FNL_PRICE. For example, QTY 3 at FNL_PRICE 80 gives VAL 240.
                        detailDataSet.setBigDecimal("QTY", qty);
                        detailDataSet.post();
                    }
                }
            }
        };

        productBxiInputPanel.quantityLoader =
            new ProductBxiInputPanel.DefaultQuantityLoader(
                boxDataSet,
                null,
                null,
                null,
                null,
                null
            );
        // The box counterpart of the product listener. Each scanned record is matched on
        // PROD_CLS_CODE, COLOR_ID, EDITION and EGN_STR; it either adds to or replaces BOX of an
        // existing row, or becomes a new row. A repeat with neither mode on fails, naming the
        // concatenated class, color code, edition and eigen string.
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            public void input(RecordSet recordSet) {
                if (!bxiTable.isEditable()) {
                    return;
                }

                boxDataSet.post();

                DataRow batchKey = new DataRow(
                    boxDataSet, new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"}
                );
                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();

                for (int i = 0; i < recordSet.recordCount(); ++i) {
                    // The record is parked in batchRecord so that the delegated PROD_CLS_CODE
                    // validation can take the class data from it instead of calling
                    // ProductClassHelper.
                    batchRecord = recordSet.getRecord(i);

                    String prodCode = batchRecord
                        .getField("PROD_CLS_CODE").getString();
                    BigDecimal color = batchRecord.getField("COLOR_ID").getNumber();
                    String colorCode = batchRecord.getField("COLOR_CODE").getString();
                    String edition = batchRecord.getField("EDITION").getString();
                    String spec = batchRecord.getField("EGN_STR").getString();
                    String satNumber = batchRecord.getField("SAT_NUM").getString();
                    String blkNumber = batchRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal bxi = batchRecord.getField("BOX").getNumber();

                    boolean found = false;

                    batchKey.setString("PROD_CLS_CODE", prodCode);
                    batchKey.setBigDecimal("COLOR_ID", color);
                    batchKey.setString("EDITION", edition);
                    batchKey.setString("EGN_STR", spec);
                    // Example: an existing row has BOX 4 and the scan brings 1. Accumulative gives
                    // 5; overwrite gives 1.
                    if (boxDataSet.locate(batchKey, Locate.FIRST)) {
                        if (!accumulative && !overwrite) {
                            throw new DataSetException(
                                MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                        "MSG_OBJECT_HAS_EXISTED"
                                    ),
                                    DataModel.getDefault().getCaption(
                                        "BXI"
                                    ),
                                    prodCode + colorCode + edition + spec
                                )
                            );
                        }

                        found = true;
                        boxDataSet.editRow();
                        boxDataSet.setBigDecimal(
                            "BOX",
                            accumulative
                                ? boxDataSet.getBigDecimal("BOX").add(bxi)
                                : bxi
                        );
                        boxDataSet.post();
                        boxDataSet.goToRow(boxDataSet.getRow());
                    }

                    if (!found) {
                        boxDataSet.insertRow(false);
                        // batchRecord is set before each PROD_CLS_CODE write because the
                        // PROD_CLS_CODE validate listener clears it in its finally block after
                        // use.
                        batchRecord = recordSet.getRecord(i);

                        boxDataSet.setString("PROD_CLS_CODE", prodCode);

                        batchRecord = recordSet.getRecord(i);

                        boxDataSet.setString("PROD_CLS_CODE", prodCode);
                        boxDataSet.setBigDecimal("COLOR_ID", color);
                        boxDataSet.setString("EDITION", edition);
                        boxDataSet.setString("EGN_STR", spec);

                        // A SAT number brings its own quantities through the SAT_NUM branch of
                        // BxiTdDataSetColumnChangeListener. A BLK spec number builds a one-spec
                        // eigen string through its own branch. Otherwise the per-spec QTY columns
                        // are filled straight from EGN_STR.
                        if (satNumber.length() > 0) {
                          boxDataSet.setString("SAT_NUM", satNumber);
                        } else if (blkNumber.length() > 0) {
                          boxDataSet.setString("BLK_SPEC_NUM", blkNumber);
                        } else {
                          SpecHelper.fillInEigenString(spec, boxDataSet, "QTY", true);
                        }

                        // BOX becomes the row's box count. The calc listener installed in prepared
                        // multiplies it by QTY$SUM, so for example BOX 3 with QTY$SUM 12 yields
                        // BOX_QTY 36.
                        boxDataSet.setBigDecimal("BOX", bxi);
                        boxDataSet.post();
                    }
                }
            }
        };
    }

    /**
     * All workflow actions have the same shape: the caption comes from DataModel, and
     * actionPerformed hands the action instance to performAction, which maps its class to a remote
     * method name. showRowStatus enables suspend only for orders that are not suspended, not
     * cancelled, not RD or CL, and have the SUSPEND privilege.
     */
    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(suspendAction);
        }
    }

    /**
     * Calls the remote resume method. showRowStatus enables it only for suspended, uncancelled
     * orders with the RESUME privilege on the receiving warehouse.
     */
    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(resumeAction);
        }
    }

    /**
     * Abolish is the only workflow action that asks for confirmation before calling the remote
     * abolish method. It is enabled only for uncancelled PG, CN or CK orders.
     */
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // 0 = yes/no option, 3 = question message; 0 = yes
            if (JOptionPane.showConfirmDialog(
                SpecialReceiptOrderFrame.this,
                MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_ABOLISH_OBJECT_PROMPT"
                    ),
                    DataModel.getDefault().getCaption("SRO")
                ),
                SpecialReceiptOrderFrame.this.getTitle(),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
            ) != JOptionPane.YES_OPTION) {
                // Any answer but yes, including closing the dialog, leaves the order untouched and
                // starts no worker.
                return;
            }

            performAction(abolishAction);
        }
    }

    /**
     * Calls the remote close method. It is enabled only for CK orders that are neither suspended
     * nor cancelled and have MULTI_IMPL set.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(closeAction);
        }
    }

    /**
     * Calls the remote reuse method. It is enabled only for CL orders that are neither suspended
     * nor cancelled.
     */
    private class ReuseAction extends AbstractAction {
        ReuseAction() {
            super(DataModel.getDefault().getCaption("REUSE"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(reuseAction);
        }
    }

    /**
     * Fills defaults into each newly inserted master row. The owning unit comes from the consumer
     * environment's OWNER_ID, OWNER_CODE and OWNER_NAME, and BXI_ENABLED and MULTI_IMPL start as
     * "F". validateMaster therefore passes for those two unless the user blanks them.
     */
    private class MasterDataSetEditListener extends EditAdapter {

        public void inserted(DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

            dataSet.setString("BXI_ENABLED", "F");
            dataSet.setString("MULTI_IMPL", "F");
        }

    }

    /**
     * Resolves a typed receiving warehouse number into RCV_WAREH_ID and RCV_WAREH_NAME. It reuses
     * masterRecord when the find-button dialog has already chosen that unit.
     */
    private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // A blank number becomes null and empties the derived id and name columns as well.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
            } else {
                // The remote lookup runs only when no dialog record is parked or the typed number
                // differs from it. It is scoped to the order's UNIT_ID and type WH, and the value
                // is rewritten to the number the server returns, so differently typed input is
                // normalised.
                if (masterRecord == null || !masterRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
                    VariantHolder resultSet = new VariantHolder();
                    resultSet.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();
                    try {
                        if (SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), newValue.toString(), "WH", true,
                                SpecialReceiptOrderFrame.this, resultSet, message)) {
                            masterRecord = ((RecordSet) resultSet.value).getRecord(0);
                            newValue.setString(masterRecord.getField("UNIT_NUM").getString());
                        } else {
                            throw new Exception((String) message.value);
                        }
                    } catch (Exception e) {
                        // Any failure, including the helper's message when no unit matches, is
                        // rethrown as a DataAwareException carrying the column and
                        // rcvWarehNumField.
                        throw new DataAwareException(1004, e.getMessage(), column, rcvWarehNumField);
                    }
                }
                dataSet.setBigDecimal("RCV_WAREH_ID", masterRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("RCV_WAREH_NAME", masterRecord.getField("UNIT_NAME").getString());

                // Cleared after use so that a later validation cannot take a stale dialog record
                // for a different number.
                masterRecord = null;

                // Both assisted-input panels follow the newly chosen receiving warehouse as their
                // unit.
                productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
                productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
            }
        }

    }

    /**
     * Follows the same pattern as the receiving warehouse, but the lookup is scoped to
     * DELIV_UNIT_ID rather than the order's UNIT_ID. The delivering unit chosen on the master row
     * therefore decides which warehouse numbers resolve.
     */
    private class MasterDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
            } else {
                if (delivWarehRecord == null
                        || !delivWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
                    VariantHolder resultSet = new VariantHolder();
                    resultSet.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();
                    BigDecimal delivUnitId = dataSet.getBigDecimal("DELIV_UNIT_ID");
                    try {
                        if (SysUnitHelper.get(delivUnitId, newValue.toString(), "WH", true, SpecialReceiptOrderFrame.this,
                                resultSet, message)) {
                            delivWarehRecord = ((RecordSet) resultSet.value).getRecord(0);
                            newValue.setString(delivWarehRecord.getField("UNIT_NUM").getString());
                        } else {
                            throw new Exception((String) message.value);
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, delivWarehNumField);
                    }
                }

                // The finally block discards delivWarehRecord even when one of the column writes
                // throws, so no stale record survives.
                try {
                    dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField("UNIT_ID").getNumber());
                    dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord.getField("UNIT_NAME").getString());
                } finally {
                    delivWarehRecord = null;
                }
            }
        }

    }

    /**
     * Guards changes of the delivering unit. The unit decides the unit type offered, the price
     * unit in applyPrice and the pss stock scope.
     */
    private class MasterDataSetDelivUnitCodeColumnChangeListener extends ColumnChangeAdapter {

        /**
         * After a change the row status is recomputed. If either the pss or product input panel is
         * showing, the stock scope also moves to the new unit.
         */
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            showRowStatus();

            if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
                syncUnitScope();
            }
        }

        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // Changing the unit while lines exist asks whether to clear them. On refusal the
            // proposed value is replaced by the current one, so the column ends up unchanged.
            if (!confirmClearDetail(DataModel.getDefault().getCaption("DELIV_UNIT.DELIV_UNIT_CODE"))) {
                newValue.setString(dataSet.getString("DELIV_UNIT_CODE"));
            } else {
                // Blanking the unit also blanks the delivering warehouse, because that warehouse
                // is looked up within the unit.
                if (newValue.getString().length() == 0) {
                    newValue.setNull(1);
                    dataSet.setAssignedNull("DELIV_UNIT_ID");
                    dataSet.setAssignedNull("DELIV_UNIT_NAME");

                    dataSet.setAssignedNull("DELIV_WAREH_ID");
                    dataSet.setAssignedNull("DELIV_WAREH_NUM");
                    dataSet.setAssignedNull("DELIV_WAREH_NAME");
                } else {
                    if (delivUnitRecord == null
                            || !delivUnitRecord.getField("UNIT_CODE").getString().equals(newValue.getString())) {
                        VariantHolder resultSet = new VariantHolder();
                        resultSet.value = new TransientRecordSet();
                        VariantHolder message = new VariantHolder();
                        String typeEnum;
                        // The unit type follows RCV_MODE: OTHR maps to PT, DISR to VE, and any
                        // other mode to VD. The dialog listener for this column uses the same
                        // mapping.
                        String rcvMode = dataSet.getString("RCV_MODE");
                        if (rcvMode.equals("OTHR")) {
                            typeEnum = "PT";
                        } else {
                            if (rcvMode.equals("DISR")) {
                                typeEnum = "VE";
                            } else {
                                typeEnum = "VD";
                            }
                        }
                        // Unlike the warehouse listeners, a failed lookup propagates as a plain
                        // Exception carrying the helper's message and no linked field.
                        if (SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), newValue.toString(), typeEnum, true,
                                SpecialReceiptOrderFrame.this, resultSet, message)) {
                            delivUnitRecord = ((RecordSet) resultSet.value).getRecord(0);
                            newValue.setString(delivUnitRecord.getField("UNIT_CODE").getString());
                        } else {
                            throw new Exception((String) message.value);
                        }
                    }

                    dataSet.setBigDecimal("DELIV_UNIT_ID", delivUnitRecord.getField("UNIT_ID").getNumber());
                    dataSet.setString("DELIV_UNIT_NAME", delivUnitRecord.getField("UNIT_NAME").getString());

                    // A different delivering unit invalidates the delivering warehouse chosen
                    // before, so that warehouse is always cleared and must be chosen again.
                    dataSet.setAssignedNull("DELIV_WAREH_ID");
                    dataSet.setAssignedNull("DELIV_WAREH_NUM");
                    dataSet.setAssignedNull("DELIV_WAREH_NAME");

                    delivUnitRecord = null;
                }
            }
        }

    }

    /**
     * Double-clicking the related document number opens that document through DocHelper, keyed by
     * REL_DOC_TYPE, REL_DOC_UNIT_ID and the shown number. Nothing happens when there are no master
     * rows or the number is blank.
     */
    private class RelDocNumMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0
                    && relDocNumField.getText().trim().length() > 0) {
                DocHelper.showByKey(SpecialReceiptOrderFrame.this, masterDataSet.getString("REL_DOC_TYPE"), new Object[] {
                        masterDataSet.getBigDecimal("REL_DOC_UNIT_ID"), relDocNumField.getText() });
            }
        }

    }

    /**
     * Switching RCV_MODE while lines exist needs confirmation and then clears the lines. The mode
     * selects the price source in applyPrice and the delivering unit type, so existing prices
     * would no longer match; a refusal keeps the old mode.
     */
    private class MasterDataSetRcvModeColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!confirmClearDetail(DataModel.getDefault().getCaption("SRO.RCV_MODE"))) {
                newValue.setString(dataSet.getString("RCV_MODE"));
            }
        }

    }

    /**
     * Opens the owner-unit dialog restricted to type WH. It passes the ADD privilege for a new
     * master row and MODIFY otherwise. The chosen record is parked in masterRecord for the
     * validate listener, and a cancelled dialog returns null, leaving the field as it was.
     */
    private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = SysOwnerUnitSelectDialog.select(SpecialReceiptOrderFrame.this, dataSet
                    .getBigDecimal("UNIT_ID"), "WH", null, false, true,
                    masterDataSet.isEditingNewRow() ? "SPECIAL_RECEIPT_ORDER_ADD" : "SPECIAL_RECEIPT_ORDER_MODIFY");
            if (rs != null) {
                masterRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(masterRecord.getField("UNIT_NUM").getString());
                return v;
            } else {
                return null;
            }
        }

    }

    /**
     * Chooses the delivering unit with the same RCV_MODE-to-type mapping as the validate listener
     * and parks the choice in delivUnitRecord. A null return means the user cancelled.
     */
    private class MasterDataSetDelivUnitCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            String typeEnum;
            String rcvMode = dataSet.getString("RCV_MODE");
            if (rcvMode.equals("OTHR")) {
                typeEnum = "PT";
            } else {
                if (rcvMode.equals("DISR")) {
                    typeEnum = "VE";
                } else {
                    typeEnum = "VD";
                }
            }
            RecordSet rs = SysOwnerUnitSelectDialog.select(SpecialReceiptOrderFrame.this, dataSet
                    .getBigDecimal("UNIT_ID"), typeEnum, null, false, true,
                    dataSet.isEditingNewRow() ? "SPECIAL_RECEIPT_ORDER_ADD" : "SPECIAL_RECEIPT_ORDER_MODIFY");
            if (rs != null) {
                delivUnitRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(rs.getRecord(0).getField("UNIT_CODE").getString());
                return v;
            } else {
                return null;
            }
        }

    }

    /**
     * Lists WH units of the current delivering unit, without a privilege argument, and parks the
     * choice in delivWarehRecord for the validate listener.
     */
    private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal delivUnitId = dataSet.getBigDecimal("DELIV_UNIT_ID");
            RecordSet rs = SysOwnerUnitSelectDialog.select(SpecialReceiptOrderFrame.this, delivUnitId, "WH", null, false,
                    true);
            if (rs != null) {
                delivWarehRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(delivWarehRecord.getField("UNIT_NUM").getString());
                return v;
            } else {
                return null;
            }
        }

    }

    /**
     * Runs a workflow action on the server for the current master row, or for each selected row
     * when several list rows are selected. The returned entities are then loaded back into those
     * rows and the status is refreshed.
     */
    private void performAction(final Action action) {
        // Selection and current row are captured before the worker starts, so later clicks in the
        // list do not change which rows are processed or where the cursor returns.
        final int[] selectedRows = listTable.getSelectedRows();
        final long internalRow = masterDataSet.getInternalRow();
        // Non-null only for a multi-selection. work fills it with each row's internal row id,
        // which the hook uses to find the same rows even if visible positions have changed.
        final long[] selectedInternalRows = selectedRows.length > 1 ?
                new long[selectedRows.length] : null;

        // Work
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String m;
                Method method;
                SpecialReceiptOrder sro;
                TransientRecordSet[] entity;
                VariantHolder<TransientRecordSet[]> entityHolder;
                VariantHolder<String> resultHolder = new VariantHolder<String> ();

                // The action's class picks the SpecialReceiptOrder method name. Any other action
                // leaves an empty name, for which getMethod throws NoSuchMethodException and the
                // work fails.
                if (action instanceof ConfirmAction) {
                    m = "confirm";
                }
                else if (action instanceof RedoAction) {
                    m = "redo";
                }
                else if (action instanceof CheckAction) {
                    m = "check";
                }
                else if (action instanceof UncheckAction) {
                    m = "uncheck";
                }
                else if (action instanceof SuspendAction) {
                    m = "suspend";
                }
                else if (action instanceof ResumeAction) {
                    m = "resume";
                }
                else if (action instanceof AbolishAction) {
                    m = "abolish";
                }
                else if (action instanceof CloseAction) {
                    m = "close";
                }
                else if (action instanceof ReuseAction) {
                    m = "reuse";
                }
                else {
                    m = "";
                }

                // Each workflow method is looked up with the signature (Object key, VariantHolder,
                // VariantHolder), and its result is cast to Boolean below.
                method = SpecialReceiptOrder.class.getMethod(m,
                        new Class[] {
                        Object.class,
                        VariantHolder.class, VariantHolder.class});

                entityHolder = new VariantHolder<TransientRecordSet[]> ();
                // A fresh remote stub is created through the current session's RMIProxy for each
                // run.
                sro = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                        newStub(SpecialReceiptOrder.class);

                if (selectedInternalRows != null) {
                    // masterLoading is raised and dataset events are switched off while the cursor
                    // walks the selection, so row-change handlers do not react to the walk. The
                    // finally block restores both along with the original row.
                    boolean ml = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    Object[] results = new Object[selectedInternalRows.length];

                    try {
                        for (int i = 0; i < selectedInternalRows.length; i++) {
                            masterDataSet.goToRow(selectedRows[i]);
                            selectedInternalRows[i] = masterDataSet.getInternalRow();
                            // Each call gets a fresh three-slot array with only the first record
                            // set allocated. After the call, the holder's value is kept as that
                            // row's result.
                            entity = new TransientRecordSet[3];
                            entity[0] = new TransientRecordSet();
                            entityHolder.value = entity;
                            if ( ( (Boolean) method.invoke(sro, new Object[] {buildKey(), entityHolder,
                                                                            resultHolder})).booleanValue()) {
                                results[i] = entityHolder.value;
                            }
                            else {
                                // A false result stops the loop with the server's message. Rows
                                // earlier in the selection have already been processed remotely,
                                // but their results are not returned.
                                throw new RemoteException(resultHolder.value);
                            }
                        }
                    }
                    finally {
                        masterDataSet.goToInternalRow(internalRow);
                        masterLoading = ml;
                        masterDataSet.enableDataSetEvents(true);
                    }

                    // Element i of the returned array belongs to selectedInternalRows[i].
                    return results;
                }
                else {
                    entity = new TransientRecordSet[3];
                    entity[0] = new TransientRecordSet();
                    entityHolder.value = entity;
                    if ( ( (Boolean) method.invoke(sro, new Object[] {buildKey(), entityHolder,
                                                                    resultHolder})).booleanValue()) {
                        return entityHolder.value;
                    }
                    else {
                        throw new RemoteException(resultHolder.value);
                    }
                }
            }
        });

        // Hook
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook unregisters itself first, so the next performAction starts without this
                // hook attached.
                worker.setHook(null);

                if (selectedInternalRows != null) {
                    boolean ml = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < selectedInternalRows.length; i++) {
                            // Rows are found by the internal ids recorded in work, and loadEntity
                            // writes each result into its own row; events stay off meanwhile, as
                            // in work.
                            masterDataSet.goToInternalRow(selectedInternalRows[i]);
                            loadEntity( ( (RecordSet[]) ( (Object[])
                                                                                     result)[i]));
                        }
                    }
                    finally {
                        masterDataSet.goToInternalRow(internalRow);
                        masterLoading = ml;
                        masterDataSet.enableDataSetEvents(true);
                    }
                }
                else {
                    // In the single-row case the result is the entity array itself, loaded into
                    // the current master row.
                    loadEntity( (RecordSet[]) result);
                }

                // Display
                showStatus();
            }
        });

        worker.start();
    }

    /**
     * Adds a blank box row. A DataSetException goes to the registered DataSetException listeners
     * with boxDataSet and bxiTable as its source, or is rethrown when none are registered.
     */
    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                    Action.SMALL_ICON,
                    new ImageIcon(
                        this.getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/addDetail.png"
                        )
                    )
                );
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                boxDataSet.insertRow(false);
            }
            catch (DataSetException dse) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                        new ExceptionEvent(
                            boxDataSet,
                            bxiTable,
                            dse
                        )
                    );
                }
                else {
                    throw dse;
                }
            }
        }
    }

    /**
     * Keeps SAT, BLK spec and per-spec quantities consistent on boxDataSet rows. Choosing a SAT or
     * a BLK spec rewrites the quantities, and editing a quantity by hand detaches the row from its
     * SAT.
     */
    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant newValue) {
                if (column.getColumnName().equals("SAT_NUM")) {
                    // SAT_ID is cleared before the quantities are filled and set only afterwards.
                    // The QTY$ branch below acts only while SAT_ID is set, so it does not undo the
                    // choice while fillInEigenString writes the quantities.
                    dataSet.setAssignedNull("SAT_ID");

                    if (newValue.getString().length() == 0)
                        return;

                    // A SAT and a BLK spec exclude each other, so a row that had a BLK spec loses
                    // its number here.
                    if (!dataSet.isNull("BLK_SPEC_ID"))
                        dataSet.setAssignedNull("BLK_SPEC_NUM");

                    // The SAT is looked up within the row's SPEC_GRP_ID, and its EGN_STR supplies
                    // the per-spec quantities.
                    Record satRecord =
                        SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), newValue.getString());

                    SpecHelper.fillInEigenString(satRecord.getField("EGN_STR").getString(), dataSet, "QTY", true);

                    dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
                } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
                    // Clearing the BLK number also clears SAT_ID when it holds Global.UNKNOWN_ID,
                    // the marker this listener writes for BLK rows; a real SAT_ID is kept.
                    if (newValue.isNull() || newValue.getString().length() == 0) {
                        dataSet.setAssignedNull("BLK_SPEC_ID");

                        if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
                            dataSet.setAssignedNull("SAT_ID");
                    } else {
                        // selectedRecord is parked by the BLK spec dialog. Without it, the product
                        // is looked up from the row's class code, color code, '#' plus the typed
                        // number, and edition.
                        if (selectedRecord == null) {
                            VariantHolder records = new VariantHolder();
                            records.value = new TransientRecordSet();
                            VariantHolder fault = new VariantHolder();

                            try {
                                if (!ProductHelper.getByNumber(new Object[] {dataSet.getString("PROD_CLS_CODE"),
                                        dataSet.getString("COLOR_CODE"), "#" + newValue.getString(), dataSet.getString("EDITION")},
                                        false, null, records, fault))
                                    throw new Exception((String) fault.value);

                                selectedRecord = ((RecordSet) records.value).getRecord(0);
                            } catch (Exception ex) {
                                throw new DataSetException(ex.getMessage());
                            }
                        }

                        BigDecimal specId = selectedRecord.getField("SPEC_ID").getNumber();
                        // Cleared right after SPEC_ID is read, so a later typed number triggers a
                        // fresh lookup.
                        selectedRecord = null;
                        dataSet.setAssignedNull("SAT_NUM");
                        dataSet.setAssignedNull("BLK_SPEC_ID");

                        // The BLK eigen string is the spec id followed by '=1'. For example,
                        // SPEC_ID 57 gives "57=1", which the load-row listener splits at '=' to
                        // get 57 back.
                        String blkEigenString = specId + "=1";

                        SpecHelper.fillInEigenString(blkEigenString, dataSet, "QTY", true);

                        // UNKNOWN_ID in SAT_ID marks the row as a BLK row, both for the load-row
                        // listener and for the clearing branch above.
                        dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                        dataSet.setString("EGN_STR", blkEigenString);
                        dataSet.setBigDecimal("BLK_SPEC_ID", specId);
                    }
                } else if (column.getColumnName().startsWith("QTY$")) {
                    // A quantity edit counts as a change when its nullness differs from the stored
                    // value, or when both values exist and compareTo is nonzero. For example, 3 to
                    // 3.0 is no change, while 3 to 4 or 3 to null is. Only then is the SAT link
                    // dropped.
                    if (!dataSet.isNull("SAT_ID") &&
                            (newValue.isNull() != dataSet.isNull(column.getColumnName()) ||
                            !newValue.isNull() && newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0)) {
                        dataSet.setAssignedNull("SAT_ID");
                        dataSet.setAssignedNull("SAT_NUM");

                        // When the row was a BLK row, its number goes too, because the quantities
                        // no longer match that spec.
                        if (!dataSet.isNull("BLK_SPEC_ID"))
                            dataSet.setAssignedNull("BLK_SPEC_NUM");
                    }
                }
            }
    }

    /**
     * Registered in linkDetailDataSets as the clear action of boxDataSet.
     */
    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                    Action.SMALL_ICON,
                    new ImageIcon(
                        this.getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/clearDetail.png"
                        )
                    )
                );
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // 删除box数据集里全部row,保留box数据集结构不丢失。
            boxDataSet.deleteAllRows();
        }
    }

    /**
     * Opens the spec dialog for the row's product class and parks the chosen record in
     * selectedRecord. The BLK_SPEC_NUM branch of BxiTdDataSetColumnChangeListener then reads its
     * SPEC_ID instead of doing a lookup.
     */
    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {
            public Variant customEdit(DataSet dataSet, Column column) {
                RecordSet records = SpecInProductSelectDialog.select(SpecialReceiptOrderFrame.this,
                        dataSet.getBigDecimal("PROD_CLS_ID"), false);

                if (records != null) {
                selectedRecord = records.getRecord(0);
                    Variant newVar = new Variant(Variant.STRING);
                    newVar.setString(records.getRecord(0).getField("SPEC_NUM").getString());

                    return newVar;
                }

                return null;
            }
        }

    /**
     * The box color, class and product-code listeners delegate to the listeners on detailDataSet's
     * columns, passing the box dataset. Both sets therefore share one resolution logic and one set
     * of parked records.
     */
    private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
            public Variant customEdit(DataSet dataSet, Column column) {
                return detailDataSet.getColumn("COLOR_CODE")
                        .getColumnCustomEditListener().customEdit(dataSet, column);
            }
        }

    /**
     * Runs the detail COLOR_ID validation against the box row, including the class fill-in and
     * edition rules.
     */
    private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant value) throws DataSetException, Exception {
                detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, value);
            }
        }

    /**
     * The price and amount listeners on the box columns reuse updatePrice and updateAmount, which
     * act on the dataset that owns the column.
     */
    private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
            public void changed(DataSet dataSet, Column column, Variant oldValue) {
                updatePrice(column);
            }
    }

    private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
            public void changed(DataSet dataSet, Column column, Variant oldValue) {
                updatePrice(column);
                updateAmount(column);
            }
        }

    private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
                detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, value);
            }
    }

    private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
            public Variant customEdit(DataSet dataSet, Column column) {
                return detailDataSet.getColumn("PROD_CLS_CODE")
                        .getColumnCustomEditListener().customEdit(dataSet, column);
            }
    }

    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
                detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, value);
            }
    }

    /**
     * QTY is rounded half-up to the row's QTY_DIGIT places. For example, QTY_DIGIT 0 turns 2.5
     * into 3, and QTY_DIGIT 2 turns 1.235 into 1.24. Changes recompute the row's VAL.
     */
    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
            public void changed(DataSet dataSet, Column column, Variant oldValue) {
                updateAmount(column);
            }

            public void validate(DataSet dataSet, Column column, Variant newValue) {
                if(!newValue.isNull())
                    newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
            }
    }

    private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
            public void changed(DataSet dataSet, Column column, Variant oldValue) {
                updatePrice(column);
            }
    }

    /**
     * Deletes the selected box rows, or the current row when at most one row is selected.
     */
    private class BxiDeleteAction extends AbstractAction {
            BxiDeleteAction() {
                super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

                if (!Beans.isDesignTime())
                    putValue(SMALL_ICON,
                            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));

                putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
            }

            public void actionPerformed(ActionEvent e) {
                // Internal row ids are collected before deleting because each deletion shifts
                // visible positions. For example, with rows 2 and 5 selected, deleting row 2 would
                // move the old row 5 to position 4.
                if (bxiTable.getSelectedRowCount() > 1) {
                            int[] selectedRows = bxiTable.getSelectedRows();
                            long[] internalRows = new long[selectedRows.length];
                            for (int i = 0; i < selectedRows.length; i++) {
                                boxDataSet.goToRow(selectedRows[i]);
                                internalRows[i] = boxDataSet.getInternalRow();
                            }

	            
                            for (long internalRow: internalRows) {
                                boxDataSet.goToInternalRow(internalRow);
                                boxDataSet.deleteRow();
                            }
                        } else
                            boxDataSet.deleteRow();
            }
        }

    /**
     * Calls the remote confirm method. It is enabled only for PG orders that are neither suspended
     * nor cancelled and have the CONFIRM privilege on the receiving warehouse.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(confirmAction);
        }
    }

    /**
     * Shows or hides the pss info panel. When shown, its unit scope is synced and it is sent the
     * current line, so it does not wait for the next navigation.
     */
    private class DetailAssisInfoCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent ev) {
            pssInfoPanel.setVisible(assisInfoCheck.isSelected());
            if (pssInfoPanel.isVisible()){
                syncUnitScope();
                sendPssEvent();
            }
        }
    }

    /**
     * Shows or hides the product input panel and syncs its unit scope whenever it is shown.
     */
    private class DetailAssisInputCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent ev) {
            productInputPanel.setVisible(assisInputCheck.isSelected());
            if (productInputPanel.isVisible()){
                syncUnitScope();
            }
        }
    }

    /**
     * Picks a color. With no product class yet, any product color is offered; otherwise only the
     * colors of that class. The choice is parked in lastRecord for the COLOR_ID validation.
     */
    private class DetailDataSetColorCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, com.borland.dx.dataset.Column column) {
            RecordSet colorDisableSet;
            if(dataSet.isNull("PROD_CLS_ID")){
                 colorDisableSet = ProductColorSelectDialog.select(SpecialReceiptOrderFrame.this, null, false, false);
            } else {
                colorDisableSet = ColorInProductSelectDialog.select(SpecialReceiptOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
            }
            if (colorDisableSet != null){
                lastRecord = colorDisableSet.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(lastRecord.getField("COLOR_CODE").getString());
                return value;
            }
            return null;
        }
    }

    /**
     * Validates COLOR_ID for both detail and box rows. It fills the product class from the color
     * record when the row has none, and sets EDITION for classes that are not MULTI_EDITION.
     */
    private class DetailDataSetColorIdColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

        public void validate(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value)
            throws Exception {
            // Skipped while a product or class record is being applied, because those listeners
            // write COLOR_ID themselves, and also for null values.
            if (currentProduct != null || batchRecord != null || value.isNull()) return;

            // Without a dialog record the class must already be known, because the lookup key is
            // the pair (PROD_CLS_ID, COLOR_ID). Otherwise PROD_CLS_CODE is reported as required.
            if (lastRecord == null) {
                if (dataSet.isNull("PROD_CLS_ID")) throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
                VariantHolder productColorSet = new VariantHolder();
                VariantHolder errMsg = new VariantHolder();

                if (ProductColorHelper.get(new Object[] {
                                                                     dataSet.getBigDecimal(
                        "PROD_CLS_ID"), value.getBigDecimal()}, productColorSet, errMsg)) {
                    lastRecord = ( (RecordSet) productColorSet.value).getRecord(0);
                } else {
                    throw new RuntimeException( (String) errMsg.value);
                }
            }
            try {
                // The class columns are filled only for rows without a class, that is, when the
                // color was chosen first. The PROD_CLS_CODE validate listener returns at once
                // while lastRecord is set, so writing the code here causes no class lookup.
                if (dataSet.isNull("PROD_CLS_ID")) {
                    dataSet.setBigDecimal("PROD_CLS_ID",
                                                                lastRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE",
                                                        lastRecord.getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME",
                                                        lastRecord.getField("PROD_NAME").getString());
                    dataSet.setString("SPEC_GRP_ID",
                                                        lastRecord.getField("SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("QTY_DIGIT",
                                                                lastRecord.getField("QTY_DIGIT").getNumber());
                }
                // EDITION is overwritten only when the record is not MULTI_EDITION, has an
                // edition, and that edition differs from the row's current one.
                String edition = !BoolStr.getBoolean(lastRecord.getField(
                        "MULTI_EDITION").getString()) &&
                        !lastRecord.getField("EDITION").isNull() &&
                        !lastRecord.getField("EDITION").getString().equals(
                        dataSet.getString("EDITION")) ?
                        lastRecord.getField("EDITION").getString() : null;
                if (edition != null) {
                    dataSet.setString("EDITION", edition);
                }
            } finally {
                // Cleared in finally, so a failed column write still leaves no stale color record.
                lastRecord = null;
            }
        }
    }

    /**
     * Editing DISC_RATE recomputes FNL_PRICE from UNIT_PRICE through updatePrice.
     */
    private class DetailDataSetDiscRateColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

        public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
            updatePrice(column);
        }
    }

    /**
     * FNL_PRICE changes recompute DISC_RATE, or UNIT_PRICE and DISC_RATE, and then the line value
     * VAL.
     */
    private class DetailDataSetFnlPriceColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

        public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
            updatePrice(column);
            updateAmount(column);
        }
    }

    /**
     * The flat detail set reports navigation to the pss panel only while the spread view is off.
     * DetailTdDataSetNavigationListener reports only while it is on, so just one of them sends.
     */
    private class DetailDataSetNavigationListener implements com.borland.dx.dataset.NavigationListener {
         public void navigated(NavigationEvent ev) {
             if (!accumulativeBox.isSelected())
                 sendPssEvent();
         }
    }

    /**
     * Resolves PROD_CLS_CODE into the class columns and the price, and, for classes with a single
     * color or edition, into COLOR_ID and EDITION.
     */
    private class DetailDataSetProdClsCodeColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value)
            throws Exception {
            // Returns at once while a product or color record is being applied, because those
            // listeners write PROD_CLS_CODE along with the class data they already hold.
            if (currentProduct != null || lastRecord != null) {
                return;
            }

            String prodCode = value.getString();

            // A blank code empties every class-derived column, including the extended class
            // columns, color, edition and the two base price columns.
            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender.clearExtendedColumnValues(
                        docProductClassFormula, (StorageDataSet)dataSet);
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("EDITION");
                dataSet.setAssignedNull("UNIT_PRICE");
                dataSet.setAssignedNull("DISC_RATE");
                return;
            }

            // batchRecord, parked by the class dialog or by box input, is used when its code
            // matches. Otherwise ProductClassHelper is asked, and the value is normalised to the
            // code it returns.
            if (batchRecord == null ||
                    !batchRecord.getField("PROD_CLS_CODE").getString().equals(prodCode)) {
                VariantHolder prodCls = new VariantHolder();
                // The helper's holder takes a two-slot array of record sets. Only the first is
                // allocated, and only its first record is read.
                TransientRecordSet[] recordSets = new TransientRecordSet[2];
                recordSets[0] = new TransientRecordSet();
                prodCls.value = recordSets;
                VariantHolder errMsg = new VariantHolder();
                if (ProductClassHelper.get(prodCode,
                                                                     true,
                                                                     SpecialReceiptOrderFrame.this,
                                                                     prodCls,
                                                                     errMsg)) {
                    batchRecord = ((RecordSet[]) (prodCls.value))[0].getRecord(0);
                    value.setString(batchRecord.getField("PROD_CLS_CODE").getString());
                }
                else {
                    throw new Exception( (String) (errMsg.value));
                }
            }
            try {
                dataSet.setBigDecimal("PROD_CLS_ID",
                                                            batchRecord.getField("PROD_CLS_ID").getNumber());
                // PROD_CLS_ID is written before applyPrice because the price lookup reads the
                // class id from the row.
                applyPrice(dataSet);

                dataSet.setString("PROD_NAME",
                                                    batchRecord.getField("PROD_NAME").getString());
                dataSet.setString("SPEC_GRP_ID",
                                                    batchRecord.getField("SPEC_GRP_ID").getString());
                dataSet.setBigDecimal("QTY_DIGIT",
                                                            batchRecord.getField("QTY_DIGIT").getNumber());
                DocProductClassColumnsExtender.fillInExtendedColumnValues(
                        docProductClassFormula, (StorageDataSet)dataSet, batchRecord);
                // COLOR_ID is defaulted only when the class is not MULTI_COLOR and has a color,
                // and EDITION likewise with MULTI_EDITION. The COLOR_ID listener returns at once
                // here because batchRecord is still set.
                BigDecimal colorId = !BoolStr.getBoolean(batchRecord.getField(
                        "MULTI_COLOR").getString()) &&
                        !batchRecord.getField("COLOR_ID").isNull() ?
                        batchRecord.getField("COLOR_ID").getNumber() :
                        null;
                String edition = !BoolStr.getBoolean(batchRecord.getField(
                        "MULTI_EDITION").getString()) &&
                        !batchRecord.getField("EDITION").isNull() ?
                        batchRecord.getField("EDITION").getString() : null;
                if (colorId != null) {
                    dataSet.setBigDecimal("COLOR_ID", colorId);
                }
                if (edition != null) {
                    dataSet.setString("EDITION", edition);
                }
            } finally {
                // Cleared in finally, so a failure in the writes above still leaves no stale class
                // record.
                batchRecord = null;
            }
        }
    }

    /**
     * Class chooser. It parks the chosen record in batchRecord for the PROD_CLS_CODE validation,
     * and a cancelled dialog returns null.
     */
    private class DetailDataSetProdClsCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, com.borland.dx.dataset.Column column) {
            RecordSet prodClsSet;
            if ( (prodClsSet = ProductClassSelectDialog.select(
                    SpecialReceiptOrderFrame.this, null, false,false)) != null) {
                batchRecord = prodClsSet.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(batchRecord.getField("PROD_CLS_CODE").getString());
                return value;
            }
            return null;
        }
    }

    /**
     * Resolves PROD_CODE into product id, class, color, spec, edition and extended columns. It
     * then prices the line when the flat detail view is in use.
     */
    private class DetailDataSetProdCodeColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value)
            throws Exception{

            String prodCode = value.getString();


            // A blank code empties every product-derived column; the price columns are left as
            // they are.
            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender.clearExtendedColumnValues(
                        docProductClassFormula, (StorageDataSet)dataSet);
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
                return;
            }

            // The lookup is skipped when currentProduct, parked by the product dialog, input
            // panel, detailBatch or the keys validator, already has this code.
            if (currentProduct == null ||
                    !currentProduct.getField("PROD_CODE").getString().equals(prodCode)) {
                VariantHolder products = new VariantHolder();
                products.value = new TransientRecordSet();
                VariantHolder errMsg = new VariantHolder();
                if (ProductHelper.getByNumber(prodCode,
                                                                            true,
                                                                            SpecialReceiptOrderFrame.this,
                                                                            products,
                                                                            errMsg)) {
                    currentProduct = ( (RecordSet) (products.value)).getRecord(0);
                    value.setString(currentProduct.getField("PROD_CODE").getString());
                }
                else {
                    throw new Exception( (String) (errMsg.value));
                }
            }
            try {
                dataSet.setBigDecimal("PROD_ID",
                                                            currentProduct.getField("PROD_ID").getNumber());
                dataSet.setBigDecimal("PROD_CLS_ID",
                                                            currentProduct.getField("PROD_CLS_ID").getNumber());
                // PROD_CLS_CODE and COLOR_ID are written while currentProduct is still set, so the
                // class and color validators return at once instead of repeating lookups.
                dataSet.setString("PROD_CLS_CODE",
                                                    currentProduct.getField("PROD_CLS_CODE").getString());

                dataSet.setString("PROD_NAME",
                                                    currentProduct.getField("PROD_NAME").getString());
                dataSet.setBigDecimal("QTY_DIGIT",
                                                            currentProduct.getField("QTY_DIGIT").getNumber());
                dataSet.setString("SPEC_GRP_ID",
                                                    currentProduct.getField("SPEC_GRP_ID").getString());
                DocProductClassColumnsExtender.fillInExtendedColumnValues(
                        docProductClassFormula, (StorageDataSet)dataSet, currentProduct);
                dataSet.setBigDecimal("COLOR_ID",
                                                            currentProduct.getField("COLOR_ID").getNumber());
                dataSet.setBigDecimal("SPEC_ID",
                                                            currentProduct.getField("SPEC_ID").getNumber());
                dataSet.setString("EDITION",
                                                            currentProduct.getField("EDITION").getString());
                // Pricing here covers only detailDataSet in the flat view. In the spread view the
                // caller prices the line, as the product input listener and detailBatch do, and
                // box rows are not priced here.
                if (dataSet == detailDataSet && detailTable.getDataSet() == detailDataSet) {
                    applyPrice(dataSet);
                }
            } finally {
                // Cleared in finally whether or not the writes succeed, so the next typed code is
                // looked up afresh.
                currentProduct = null;
            }
        }
    }

    /**
     * Product chooser that parks the choice in currentProduct. Cancelling returns null.
     */
    private class DetailDataSetProdCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, com.borland.dx.dataset.Column column) {
            RecordSet productSet;
            if ( (productSet = ProductSelectDialog.select(SpecialReceiptOrderFrame.this, null, false, false)) != null) {
                currentProduct = productSet.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(currentProduct.getField("PROD_CODE").getString());
                return value;
            }
            return null;
        }
    }

    /**
     * Same QTY rounding as the box column, to QTY_DIGIT places half-up. Changes recompute VAL
     * through updateAmount.
     */
    private class DetailDataSetQtyColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

        public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
            updateAmount(column);
        }

        public void validate(DataSet dataSet, Column column, Variant value) {
            if (!value.isNull()) {
                value.setBigDecimal(value.getBigDecimal().
                                                        setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener
            extends com.borland.dx.dataset.ColumnChangeAdapter {
        public void changed(DataSet dataSet, com.borland.dx.dataset.Column column,
                                                Variant value) {
            updatePrice(column);
        }
    }

    /**
     * Calls the remote redo method. It is enabled only for CN orders that are neither suspended
     * nor cancelled.
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(redoAction);
        }
    }

    /**
     * Calls the remote check method. It is enabled only for CN orders that are neither suspended
     * nor cancelled and have the CHECK privilege.
     */
    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(checkAction);
        }
    }

    /**
     * Calls the remote uncheck method. It is enabled only for CK orders that are neither suspended
     * nor cancelled.
     */
    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(uncheckAction);
        }
    }

    private JLabel codeLabel;
    private JdbTextField codeField;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JLabel bxiEnabledLabel;
    private JLabel rcvModeLabel;
    private JdbComboBox bxiEnabledCombo;
    private JdbComboBox rcvModeCombo;
    private JLabel multiImplLabel;
    private JdbComboBox multiImplCombo;
    private JdbTextField rcvWarehNameField;
    private JLabel rcvWarehNameLabel;

    private JdbButton rcvWarehFindButton;
    private JdbButton extraButton;
    private JdbTextField rcvWarehNumField;
    private JPanel headerPanel;
    private JLabel rcvWarehNumLabel;
    private JdbTextField dateField;
    private JLabel delivUnitNameLabel;
    private JdbButton delivUnitFindButton;
    private JdbTextField delivUnitCodeField;
    private JPanel delivUnitPanel;
    private JLabel infoLabel;
    private JdbTextField delivWarehNameField;
    private JLabel amountLabel2;
    private JdbButton amountButton;
    private JdbTextField delivWarehNumField;
    private JPanel amountPanel;
    private JLabel delivWarehNumLabel;
    private JdbTextField relDocUnitNameField;
    private JLabel boxLabel;
    private JdbTextField boxField;
    private JLabel editionLabel;
    private JdbTextField relDocNumField;
    private JLabel hyperlinkLabel;
    private JdbTextField batchField;
    private JLabel batchLabel;
    private JdbComboBox batchCombo;
    private JLabel rcvRsnLabel;
    private JdbTextField ttlRcvBoxField;
    private JLabel colorLabel;
    private JLabel colorNameLabel;
    private JdbTextField colorField;
    private JLabel sizeLabel;
    private JdbTextField sizeField;
    private JdbTextField lotField;

    private JdbTextField ttlBoxField;

    private JLabel ttlBoxLabel;
    private JdbTextField serialField;
    private JLabel serialLabel;
    private JdbTextField modelField;
    private JLabel modelLabel;
    private JPanel basicFillerPanel;
    private JLabel memoLabel;

    private JdbTextField chkTimeField;
    private JdbTextField memoField;
    private JLabel chkTimeLabel;
    private JdbTextField opTimeField;
    private JLabel channelLabel;
    private JPanel basicInfoPanel;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel detailInputPanel;
    private JPanel bxiInputPanel;
    private JdbTextArea noteArea;
    private JScrollPane noteScrollPane;
    private JdbLabel noteLabel;
    private JLabel noteTitleLabel;
    private JdbLabel priceLabel;
    private JLabel priceTitleLabel;
    private JPanel pricePanel;
    /**
     * The SPREAD_OUT toggle. When selected, detailTable shows detailTdDataSet instead of
     * detailDataSet; see DetailSpreadedCheckActionListener.
     */
    private JCheckBox accumulativeBox;

    private TableScrollPane bxiTableScrollPane;
    private JCheckBox assisInputCheck;
    private JCheckBox bxiAssisInputCheck;
    private JCheckBox assisInfoCheck;

    private JPanel summaryFillerPanel;
    private JPanel subPanel;
    private JLabel countLabel;
    private JLabel countTitleLabel;
    private JPanel bxiSummaryPanel;
    private JPanel bxiTotalsPanel;
    private JPanel bxiBottomPanel;
    private JdbTable bxiTable;
    private TableScrollPane tableScrollPane;
    private JButton bxiClearButton;
    private JButton bxiDeleteButton;
    private JButton bxiNewButton;
    private JButton bxiBatchButton;
    private JToolBar bxiToolBar;
    private JPanel bxiPanel;
    private JdbLabel boxSumLabel;
    private JLabel bxiTtlBoxLabel;
    private JdbLabel detailLabel;
    private JLabel detailTitleLabel;
    private JdbLabel bxiLabel;
    private JLabel bxiTitleLabel;
    private JdbLabel chkrNameField;
    private JdbLabel progressDescField;
    private JPanel buttonPanel;
    private JPanel conditionPanel;
    private JLabel cancelledLabel;
    private JLabel suspendedLabel;
    private JMenuItem abolishMenuItem;
    private JMenuItem checkMenuItem2;
    private JMenuItem closeMenuItem;
    private JMenuItem redoMenuItem;

    private JMenuItem confirmMenuItem;
    private JMenuItem resumeMenuItem;

    private JMenuItem suspendMenuItem;

    private JMenuItem uncheckMenuItem;

    private JMenuItem reuseMenuItem;
    private JMenuItem closeMenuItem2;
    private JMenuItem checkMenuItem;
    private JMenuItem redoMenuItem2;
    private JMenuItem abolishMenuItem2;
    /**
     * Lookup sets loaded in prepared that back the pick lists turning codes into descriptions.
     * historyDataSet holds the filtered RCV_MODE codes, lookupDataSet the RCV_RSN codes and
     * progressDataSet the SRO_PROG codes.
     */
    private StorageDataSet booleanDataSet;
    private StorageDataSet historyDataSet;
    private StorageDataSet progressDataSet;
    private StorageDataSet lookupDataSet;
    private StorageDataSet docTypeDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet specDataSet;
    /**
     * bxiDataSet is the flat storage behind boxDataSet; boxDataSet is attached to it in jbInit and
     * shown in bxiTable.
     */
    private StorageDataSet bxiDataSet;
    /**
     * detailTdDataSet wraps detailDataSet only while the spread view is on.
     */
    private TdDataSet detailTdDataSet;
    private TdDataSet boxDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet satDataSet;
    /**
     * Records parked by dialogs, input panels and key validators for the validate listeners, which
     * use them instead of a lookup and then set them back to null. currentProduct serves
     * PROD_CODE, lastRecord COLOR_ID, selectedRecord BLK_SPEC_NUM and batchRecord PROD_CLS_CODE.
     */
    private Record currentProduct = null;
    private Record lastRecord = null;
    private Record selectedRecord = null;
    /**
     * Name of the column whose change updatePrice is handling. It is non-null only during that
     * call.
     */
    private String cachedCode = null;
    private Record batchRecord = null;
    /**
     * Parked unit records for the receiving warehouse, delivering unit and delivering warehouse
     * validators. Each is cleared after use.
     */
    private Record masterRecord = null;
    private Record delivUnitRecord = null;
    private Record delivWarehRecord = null;
    private JPanel extraPanel;
    
    private JdbLabel extraLabel;
    private JLabel extraTitleLabel;
    private JdbLabel footerTtlQtyField;
    private JLabel footerTtlQtyLabel;
    private JLabel bxiTtlQtyLabel;
    private JdbLabel boxQtySumLabel;
    private JLabel amountLabel;
    private JdbLabel boxValSumLabel;

    /**
     * Defines the master, detail and BXI columns and opens each dataset. It then lays out the
     * master panel, the BXI, basic-info and remarks tabs, the footers and the workflow menu. The
     * order of the arrays passed to setColumns fixes each dataset's column order.
     */
    private void jbInit() throws Exception {
        booleanDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        lookupDataSet = new StorageDataSet();
        historyDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();

        Column column = new Column();
        column.setVisible(0);
        column.setModel("SRO.UNIT_ID");

        Column column1 = new Column();
        column1.setModel("SYS_UNIT.UNIT_CODE");
        column1.setVisible(0);

        Column column2 = new Column();
        column2.setVisible(0);
        column2.setModel("SYS_UNIT.UNIT_NAME");

        Column column3 = new Column();
        column3.setModel("SRO.SRO_NUM");

        Column column4 = new Column();
        column4.setModel("SRO.DOC_DATE");

        Column column5 = new Column();
        column5.setVisible(0);
        column5.setModel("SRO.RCV_WAREH_ID");

        Column column6 = new Column();
        column6.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
        column6.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
        column6.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column column7 = new Column();
        column7.setModel("RCV_WAREH.RCV_WAREH_NAME");

        Column column8 = new Column();
        column8.setVisible(0);
        column8.setModel("SRO.DELIV_UNIT_ID");

        Column column9 = new Column();
        column9.addColumnChangeListener(new MasterDataSetDelivUnitCodeColumnChangeListener());
        column9.addColumnCustomEditListener(new MasterDataSetDelivUnitCodeColumnCustomEditListener());
        column9.setModel("DELIV_UNIT.DELIV_UNIT_CODE");

        Column column10 = new Column();
        column10.setModel("DELIV_UNIT.DELIV_UNIT_NAME");

        Column column11 = new Column();
        column11.setVisible(0);
        column11.setModel("SRO.DELIV_WAREH_ID");

        Column column12 = new Column();
        column12.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
        column12.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
        column12.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column column13 = new Column();
        column13.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column column14 = new Column();
        column14.setVisible(0);
        column14.setModel("SRO.MULTI_IMPL");

        Column column15 = new Column();
        // Description columns pair a hidden code column with a pick list. The code column is
        // matched against CODE in the lookup set, and DESCRIPTION is shown.
        column15.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"MULTI_IMPL"},
                                                                                                "DESCRIPTION", true));
        column15.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");

        Column column16 = new Column();
        column16.setModel("SRO.TASKS_IN_RCV");

        Column column17 = new Column();
        column17.setModel("SRO.RCV_RSN");

        Column column18 = new Column();
        column18.setPickList(new PickListDescriptor(lookupDataSet, new String[]{"CODE"},
                                                                                                new String[]{"DESCRIPTION"}, new String[]{"RCV_RSN"}, "DESCRIPTION",
                                                                                                true));

        column18.setModel("SYS_CODE_DESC.RCV_RSN_DESC");

        Column column19 = new Column();
        column19.setModel("SRO.REL_DOC_TYPE");
        column19.setVisible(0);

        Column column20 = new Column();
        column20.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
        column20.setPickList(new PickListDescriptor(docTypeDataSet, new String[]{"CODE"},
                                                                                                new String[]{"DESCRIPTION"}, new String[]{"REL_DOC_TYPE"},
                                                                                                "DESCRIPTION", true));
        column20.setCalcType(3);

        Column column21 = new Column();
        column21.setModel("SRO.REL_DOC_UNIT_ID");
        column21.setVisible(0);

        Column column22 = new Column();
        column22.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
        column22.setVisible(0);

        Column column23 = new Column();
        column23.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
        column23.setVisible(0);

        Column column24 = new Column();
        column24.setModel("SRO.REL_DOC_NUM");

        Column column25 = new Column();
        column25.setVisible(0);
        column25.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        column25.setModel("SRO.BXI_ENABLED");

        Column column26 = new Column();
        column26.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"BXI_ENABLED"},
                                                                                                "DESCRIPTION", true));
        column26.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column column27 = new Column();
        column27.addColumnChangeListener(new MasterDataSetRcvModeColumnChangeListener());
        column27.setVisible(0);
        column27.setModel("SRO.RCV_MODE");

        Column column28 = new Column();
        column28.setPickList(new PickListDescriptor(historyDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"RCV_MODE"},
                                                                                                "DESCRIPTION", true));
        column28.setModel("SYS_CODE_DESC.RCV_MODE_DESC");

        Column column29 = new Column();
        column29.setModel("SRO.TTL_QTY");

        Column column30 = new Column();
        column30.setModel("SRO.TTL_BOX");

        Column column31 = new Column();
        column31.setModel("SRO.TTL_VAL");

        Column column32 = new Column();
        column32.setModel("SRO.TTL_RCV_QTY"); // 实际收货数量

        Column column33 = new Column();
        column33.setModel("SRO.TTL_RCV_BOX");

        Column column34 = new Column();
        column34.setModel("SRO.TTL_RCV_VAL");

        Column column35 = new Column();
        column35.setVisible(0);
        column35.setDataType(10);
        column35.setModel("SRO.OPR_ID");

        Column column36 = new Column();
        column36.setModel("OPR.OPR_NUM");

        Column column37 = new Column();
        column37.setModel("OPR.OPR_NAME");

        Column column38 = new Column();
        column38.setModel("SRO.OP_TIME");

        Column column39 = new Column();
        column39.setVisible(0);
        column39.setModel("SRO.CHKR_ID");

        Column column40 = new Column();
        column40.setModel("CHKR.CHKR_NUM");

        Column column41 = new Column();
        column41.setModel("CHKR.CHKR_NAME");

        Column column42 = new Column();
        column42.setModel("SRO.CHK_TIME");

        Column column43 = new Column();
        column43.setVisible(0);
        column43.setModel("SRO.EFFECTIVE");

        Column column44 = new Column();
        column44.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EFFECTIVE"},
                                                                                                "DESCRIPTION", true));
        column44.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column column45 = new Column();
        column45.setVisible(0);
        column45.setModel("SRO.PROGRESS");

        Column column46 = new Column();
        column46.setPickList(new PickListDescriptor(progressDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"},
                                                                                                "DESCRIPTION", true));
        column46.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column column47 = new Column();
        column47.setVisible(0);
        column47.setModel("SRO.SUSPENDED");

        Column column48 = new Column();
        column48.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SUSPENDED"},
                                                                                                "DESCRIPTION", true));
        column48.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column column49 = new Column();
        column49.setVisible(0);
        column49.setModel("SRO.CANCELLED");

        Column column50 = new Column();
        column50.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CANCELLED"},
                                                                                                "DESCRIPTION", true));
        column50.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column column51 = new Column();
        column51.setModel("SRO.REMARKS");

        Column column52 = new Column();
        column52.setModel("ARQ.TTL_QTY");
        column52.setColumnName("TTL_QTY_SUM");
        // TTL_QTY_SUM and TTL_VAL_SUM sum TTL_QTY and TTL_VAL over the master rows and feed the
        // footer labels.
        column52.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        column52.setCalcType(2);

        Column column53 = new Column();
        column53.setModel("ARQ.TTL_VAL");
        column53.setColumnName("TTL_VAL_SUM");
        column53.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
        column53.setCalcType(2);

        // The column order is set by this array, not by the columnN numbering; column19 to
        // column24 come after the BXI and RCV_MODE columns.
        masterDataSet.setColumns(new Column[] {column,column1,column2,column3,column4,column5,column6,column7,column8,column9,column10,column11,column12,column13,column14,column15,column16,column17,column18,
                                                                                     column25,column26,column27,column28,column19,column20,column21,column22,column23,column24,column29,column30,column31,column32,column33,column34,column35,column36,column37,column38,column39,column40,
                                                                                     column41,column42,column43,column44,column45,column46,column47,column48,column49,column50,column51,column52,column53});
        masterDataSet.open();

        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();

        Column column54 = new Column();
        column54.setVisible(0);
        column54.setModel("SRO_DTL.PROD_ID");

        Column column55 = new Column();
        column55.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        column55.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        // Custom-editable columns open a dialog through their ColumnCustomEditListener. The same
        // column's change listener then validates the returned code, using the record the dialog
        // parked.
        column55.setCustomEditable(true);
        column55.setModel("PRODUCT.PROD_CODE");

        Column column56 = new Column();
        column56.setVisible(0);
        column56.setModel("PROD_CLS.PROD_CLS_ID");

        Column column57 = new Column();
        column57.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        column57.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        column57.setCustomEditable(true);
        column57.setVisible(0);

        column57.setModel("PROD_CLS.PROD_CLS_CODE");

        Column column58 = new Column();
        column58.setEditable(false);
        column58.setModel("PROD_CLS.PROD_NAME");

        Column column59 = new Column();
        column59.setVisible(0);
        column59.setModel("PROD_CLS.SPEC_GRP_ID");

        Column column60 = new Column();
        column60.setVisible(0);
        column60.setModel("PROD_CLS.QTY_DIGIT");

        Column column61 = new Column();
        column61.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        column61.setVisible(0);
        column61.setModel("PRODUCT.COLOR_ID");

        Column column62 = new Column();
        column62.setCustomEditable(true);

        column62.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        column62.setVisible(0);
        // Color code and name are both picked from colorDataSet by COLOR_ID, so a row needs to
        // store only COLOR_ID.
        column62.setPickList(new PickListDescriptor(colorDataSet, new String[]{
                "COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"},
                                                                                                "COLOR_CODE", true));

        column62.setModel("COLOR.COLOR_CODE");

        Column column63 = new Column();
        column63.setPickList(new PickListDescriptor(colorDataSet, new String[]{
                "COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"},
                                                                                                "COLOR_NAME", true));

        column63.setModel("COLOR.COLOR_NAME");
        column63.setEditable(false);

        Column column64 = new Column();
        column64.setScale(0);
        column64.setVisible(0);
        column64.setModel("PRODUCT.SPEC_ID");

        Column column65 = new Column();
        column65.setPickList(new PickListDescriptor(specDataSet, new String[]{
                "SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"},
                                                                                                "SPEC_CODE", true));

        column65.setVisible(0);
        column65.setModel("SPEC.SPEC_CODE");

        Column column66 = new Column();
        column66.setPickList(new PickListDescriptor(specDataSet, new String[]{
                "SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM",
                                                                                                true));

        column66.setWidth(6);
        column66.setVisible(0);
        column66.setModel("SPEC.SPEC_NUM");

        Column column67 = new Column();
        column67.setPickList(new PickListDescriptor(specDataSet, new String[]{
                "SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"},
                                                                                                "SPEC_NAME", true));

        column67.setModel("SPEC.SPEC_NAME");

        Column column68 = new Column();
        column68.setModel("PRODUCT.EDITION");
        column68.setVisible(0);

        Column column69 = new Column();
        column69.setModel("SYS_CODE_DESC.EDITION_DESC");
        column69.setEditable(false);
        column69.setPickList(new PickListDescriptor(editionDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"},
                                                                                                "DESCRIPTION", true));

        Column column70 = new Column();
        column70.setVisible(0);
        column70.setModel("SRO_DTL.LINE_NUM");

        Column column71 = new Column();
        column71.setModel("SRO_DTL.ROW_NUM");
        column71.setVisible(0);

        Column column72 = new Column();
        column72.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
        column72.setModel("SRO_DTL.UNIT_PRICE");

        Column column73 = new Column();
        column73.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
        column73.setModel("SRO_DTL.DISC_RATE");

        Column column74 = new Column();
        column74.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
        column74.setModel("SRO_DTL.FNL_PRICE");

        Column column75 = new Column();
        column75.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        column75.setModel("SRO_DTL.QTY");

        Column column76 = new Column();
        column76.setEditable(false);
        column76.setModel("SRO_DTL.VAL");

        Column column77 = new Column();
        column77.setEditable(false);
        column77.setModel("SRO_DTL.RCV_QTY");

        Column column78 = new Column();
        column78.setEditable(false);
        column78.setModel("SRO_DTL.RCV_VAL");

        Column column79 = new Column();
        column79.setModel("SRO_DTL.REMARKS");

        Column column80 = new Column();
        column80.setVisible(0);
        // MAX_LINE_NUM and MAX_ROW_NUM hold the largest numbers present, and validateDetail
        // numbers new lines from them.
        column80.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column80.setCalcType(2);

        column80.setScale(0);
        column80.setPrecision(6);
        column80.setDataType(10);
        column80.setColumnName("MAX_LINE_NUM");

        Column column81 = new Column();
        column81.setVisible(0);
        column81.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        column81.setCalcType(2);
        column81.setScale(0);
        column81.setPrecision(6);
        column81.setDataType(10);
        column81.setColumnName("MAX_ROW_NUM");

        detailDataSet.setColumns(new Column[] {column54,column55,column56,column57,column58,column59,column60,column61,column62,column63,column64,
                column65,column66,column67,column68,column69,column70,column71,column72,column73,column74,column75,
                column76,column77,column78,column79,column80,column81});
        detailDataSet.open();
        // Navigation in the flat detail set notifies the pss panel; see
        // DetailDataSetNavigationListener.
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

        bxiDataSet = new StorageDataSet();

        Column column82 = new Column();
        column82.setVisible(0);
        column82.setModel("SRO_DTL.PROD_ID");

        Column column83 = new Column();
        column83.setCustomEditable(true);
        column83.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        column83.setModel("PRODUCT.PROD_CODE");

        Column column84 = new Column();
        column84.setVisible(0);
        column84.setModel("SRO_BXI.PROD_CLS_ID");

        Column column85 = new Column();
        column85.setCustomEditable(true);
        column85.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        column85.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        column85.setModel("PROD_CLS.PROD_CLS_CODE");

        Column column86 = new Column();
        column86.setEditable(false);
        column86.setModel("PROD_CLS.PROD_NAME");

        Column column87 = new Column();
        column87.setVisible(0);
        column87.setModel("PROD_CLS.SPEC_GRP_ID");

        Column column88 = new Column();
        column88.setVisible(0);
        column88.setModel("PROD_CLS.QTY_DIGIT");

        Column column89 = new Column();
        column89.setModel("SRO_BXI.COLOR_ID");
        column89.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());

        column89.setVisible(0);
        Column column90 = new Column();
        column90.setCustomEditable(true);

        column90.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        column90.setVisible(0);
        column90.setPickList(new PickListDescriptor(colorDataSet, new String[]{
                "COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"},
                                                                                                "COLOR_CODE", true));

        column90.setModel("COLOR.COLOR_CODE");

        Column column91 = new Column();
        column91.setPickList(new PickListDescriptor(colorDataSet, new String[]{
                "COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"},
                                                                                                "COLOR_NAME", true));

        column91.setModel("COLOR.COLOR_NAME");
        column91.setEditable(false);

        Column column92 = new Column();
        column92.setModel("PRODUCT.EDITION");
        column92.setVisible(0);

        Column column93 = new Column();
        column93.setModel("SYS_CODE_DESC.EDITION_DESC");
        column93.setEditable(false);
        column93.setPickList(new PickListDescriptor(editionDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"},
                                                                                                "DESCRIPTION", true));

        Column column94 = new Column();
        column94.setVisible(0);
        column94.setModel("SRO_BXI.EGN_STR");

        Column column95 = new Column();
        column95.setVisible(0);
        column95.setModel("SRO_BXI.LINE_NUM");

        Column column96 = new Column();
        column96.setVisible(0);
        column96.setModel("SRO_BXI.SAT_ID");

        Column column97 = new Column();
        column97.setModel("SAT.SAT_NUM");
        Column column98 = new Column();
        column98.setModel("SAT.SAT_NAME");
        column98.setPickList(new PickListDescriptor(satDataSet, new String[]{
                "SAT_ID"}, new String[]{"SAT_NAME"}, new String[]{"SAT_ID"},
                                                                                                 "SAT_NAME", true));
        column98.setEditable(false);
        column98.setVisible(0);

        Column column99 = new Column();
        column99.setModel("SPEC.SPEC_ID");
        // The BLK spec columns reuse SPEC model columns under BLK_ names, so they do not clash
        // with the row's own SPEC_ID and SPEC_NUM.
        column99.setColumnName("BLK_SPEC_ID");
        column99.setVisible(0);

        Column column100 = new Column();
        column100.setModel("SPEC.SPEC_NUM");
        column100.setColumnName("BLK_SPEC_NUM");
        column100.setCustomEditable(true);
        column100.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        column100.setVisible(0);
        Column column101 = new Column();
        column101.setModel("SPEC.SPEC_NAME");
        column101.setColumnName("BLK_SPEC_NAME");
        column101.setEditable(false);

        column101.setPickList(new PickListDescriptor(specDataSet, new String[]{
                "SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"BLK_SPEC_ID"},
                                                                                                 "SPEC_NAME", true));

        column101.setVisible(0);

        Column column102 = new Column();
        column102.setEditable(false);
        column102.setModel("BXI_UNIT.BXI_UNIT_CODE");
        Column column103 = new Column();
        column103.setEditable(false);
        column103.setModel("BXI_UNIT.BXI_UNIT_NAME");

        Column column104 = new Column();
        column104.setVisible(0);
        column104.setModel("SRO_BXI.UNIT_QTY");

        Column column105 = new Column();
        column105.setModel("SRO_BXI.BOX");

        Column column106 = new Column();
        column106.setModel("SRO_DTL.QTY");
        // BOX_QTY, BOX_VAL, RCV_BOX_QTY and RCV_BOX_VAL are computed per row by the calc listener
        // installed in prepared.
        column106.setColumnName("BOX_QTY");
        column106.setEditable(false);
        column106.setCalcType(1);

        Column column107 = new Column();
        column107.setModel("SRO_DTL.VAL");
        column107.setColumnName("BOX_VAL");
        column107.setEditable(false);
        column107.setCalcType(1);

        Column column108 = new Column();
        column108.setVisible(0);
        column108.setModel("PRODUCT.SPEC_ID");

        Column column109 = new Column();
        column109.setPickList(new PickListDescriptor(specDataSet, new String[]{
                "SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"},
                                                                                                 "SPEC_NUM", true));

        column109.setVisible(0);
        column109.setModel("SPEC.SPEC_NUM");

        Column column110 = new Column();
        column110.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
        column110.setModel("SRO_DTL.UNIT_PRICE");

        Column column111 = new Column();
        column111.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
        column111.setModel("SRO_DTL.DISC_RATE");

        Column column112 = new Column();
        column112.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
        column112.setModel("SRO_DTL.FNL_PRICE");

        Column column113 = new Column();
        column113.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        column113.setModel("EGN_TBL_DTL.QTY");

        Column column114 = new Column();
        column114.setEditable(false);
        column114.setModel("SRO_DTL.VAL");

        Column column115 = new Column();
        column115.setEditable(false);
        column115.setModel("SRO_BXI.RCV_BOX"); // 实际收货箱数

        Column column116 = new Column();
        column116.setModel("SRO_DTL.RCV_QTY");
        column116.setColumnName("RCV_BOX_QTY");
        column116.setEditable(false);
        column116.setCalcType(1);

        Column column117 = new Column();
        column117.setModel("SRO_DTL.RCV_VAL");
        column117.setColumnName("RCV_BOX_VAL");
        column117.setEditable(false);
        column117.setCalcType(1);

        Column column118 = new Column();
        column118.setModel("SRO_BXI.REMARKS");

        Column column119 = new Column();
        // Aggregates over box rows: MAX_LINE_NUM for numbering, and BOX_SUM, BOX_QTY_SUM and
        // BOX_VAL_SUM for the BXI totals labels.
        column119.setVisible(0);
        column119.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column119.setCalcType(2);
        column119.setScale(0);
        column119.setPrecision(6);
        column119.setDataType(10);
        column119.setColumnName("MAX_LINE_NUM");

        Column column120 = new Column();
        column120.setVisible(0);
        column120.setModel("SRO_BXI.BOX");
        column120.setColumnName("BOX_SUM");
        column120.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        column120.setCalcType(2);

        Column column121 = new Column();
        column121.setVisible(0);
        column121.setModel("SRO_DTL.QTY");
        column121.setColumnName("BOX_QTY_SUM");
        column121.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        column121.setCalcType(2);

        Column column122 = new Column();
        column122.setVisible(0);
        column122.setModel("SRO_DTL.VAL");
        column122.setColumnName("BOX_VAL_SUM");
        column122.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
        column122.setCalcType(2);

        bxiDataSet.setColumns(new Column[] {column82,column83,column84,column85,column86,column87,column88,column89,column90,column91,column92,column93,column110,column111,column112,column95,column94,column96,column97,column98,column104,column99,column100,column101,
                                                                                column108,column109,column102,column103,column113,column114,column105,column106,column107,column115,column116,column117,column118,column119,column120,column121,column122});
        bxiDataSet.open();

        setTitle(DataModel.getDefault().getCaption("SRO"));
        // The list and detail panes are sized in table row heights.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));

        GridBagLayout gridBagLayout7 = new GridBagLayout();
        gridBagLayout7.columnWidths = new int[] {5,0,0,5,0,0,5};

        footerExtendedPanel.setLayout(gridBagLayout7);
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 13));

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        gridBagLayout1.rowHeights = new int[] {5,0,5};
        gridBagLayout1.columnWidths = new int[] {5,5,5,5,5,5,5,5,5,5,5,5};
        detailSummaryExtendedPanel.setLayout(gridBagLayout1);
        formFooterPanel.setLayout(new BorderLayout());
        formPane.setResizeWeight(0);

        GridBagLayout gridBagLayout3 = new GridBagLayout();
        gridBagLayout3.columnWidths = new int[] {5,5,5,5,5,5,5,5,5,5};
        gridBagLayout3.rowHeights = new int[] {5,5,5,5,5,5};
        masterPanel.setLayout(gridBagLayout3);
        codeLabel = new JLabel();
        codeLabel.setText(DataModel.getDefault().getLabel("SRO.SRO_NUM"));
        masterPanel.add(codeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        codeField = new JdbTextField();
        codeField.setDataSet(masterDataSet);
        codeField.setEditable(false);
        codeField.setColumnName("SRO_NUM");
        codeField.setColumns(8);

        masterPanel.add(codeField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("SRO.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        multiImplLabel = new JLabel();
        multiImplLabel.setText(DataModel.getDefault().getLabel("SRO.MULTI_IMPL"));
        multiImplLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(multiImplLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        multiImplCombo = new JdbComboBox();
        multiImplCombo.setDataSet(masterDataSet);
        multiImplCombo.setColumnName("MULTI_IMPL_DESC");
        multiImplCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));

        masterPanel.add(multiImplCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        rcvWarehNumLabel = new JLabel();
        rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
        masterPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));

        headerPanel = new JPanel();
        headerPanel.setLayout(new BorderLayout());
        masterPanel.add(headerPanel, new GridBagConstraints(2, 2, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehNumField = new JdbTextField();
        rcvWarehNumField.setColumns(8);
        rcvWarehNumField.setDataSet(masterDataSet);
        rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
        headerPanel.add(rcvWarehNumField);
        rcvWarehFindButton = new JdbButton();
        rcvWarehFindButton.setDataSet(masterDataSet);
        rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
        rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
        rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                                                                                         getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        headerPanel.add(rcvWarehFindButton, BorderLayout.EAST);

        rcvWarehNameLabel = new JLabel();
        rcvWarehNameLabel.setText(DataModel.getDefault().
                                                            getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvWarehNameField = new JdbTextField();
        rcvWarehNameField.setDataSet(masterDataSet);
        rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
        rcvWarehNameField.setEditable(false);

        masterPanel.add(rcvWarehNameField, new GridBagConstraints(5, 2, 4, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        bxiEnabledLabel = new JLabel();
        bxiEnabledLabel.setForeground(SystemColor.activeCaption);
        bxiEnabledLabel.setText(DataModel.getDefault().getLabel("SRO.BXI_ENABLED"));
        masterPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        bxiEnabledCombo = new JdbComboBox();
        bxiEnabledCombo.setDataSet(masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        masterPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 4, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvModeLabel = new JLabel();
        rcvModeLabel.setForeground(SystemColor.activeCaption);
        rcvModeLabel.setText(DataModel.getDefault().getLabel("SRO.RCV_MODE"));
        masterPanel.add(rcvModeLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvModeCombo = new JdbComboBox();
        rcvModeCombo.setDataSet(masterDataSet);
        rcvModeCombo.setColumnName("RCV_MODE_DESC");

        masterPanel.add(rcvModeCombo, new GridBagConstraints(5, 4, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));


        // The detail toolbar gets the pss info, assisted input and spread-view toggles.
        detailToolBar.addSeparator();
        assisInfoCheck = new JCheckBox();
        assisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());

        assisInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(assisInfoCheck);
        assisInputCheck = new JCheckBox();
        assisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());

        assisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(assisInputCheck);
        accumulativeBox = new JCheckBox();
        accumulativeBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));

        // An ActionListener rather than an ItemListener, so a programmatic setSelected does not
        // swap datasets. prepared uses doClick to trigger it.
        accumulativeBox.addActionListener(new DetailSpreadedCheckActionListener());
        detailToolBar.add(accumulativeBox);

        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);
        bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
        bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
        bxiNewButton = new JButton();
        // Each button takes its icon and tooltip from its action, and setText("") then leaves an
        // icon-only button.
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
        bxiAssisInputCheck = new JCheckBox();
        bxiAssisInputCheck.addItemListener(new BxiAssisInputCheckItemListener());

        bxiAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));

        bxiToolBar.add(bxiAssisInputCheck);

        tableScrollPane = new TableScrollPane();
        bxiPanel.add(tableScrollPane);
        detailTdDataSet = new TdDataSet();
        // Spread-view rows derive PROD_CODE through the keys validator and notify the pss panel on
        // navigation.
        detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");
        // boxDataSet gets its column-change, keys, load-row and store listeners before it is
        // attached to bxiDataSet and to bxiTable.
        boxDataSet = new TdDataSet();
        boxDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());

        boxDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        boxDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());

        boxDataSet.addStoreListener(new BxiTdDataSetStoreListener());

        boxDataSet.setDataSet(bxiDataSet);
        tableScrollPane.setViewportView(bxiTable);
        tableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 25, bxiTable.getRowHeight() * 13));

        bxiTable.setDataSet(boxDataSet);
        bxiBottomPanel = new JPanel();
        bxiBottomPanel.setLayout(new BorderLayout());
        bxiPanel.add(bxiBottomPanel, BorderLayout.SOUTH);
        bxiTotalsPanel = new JPanel();

        GridBagLayout gridBagLayout4 = new GridBagLayout();
        gridBagLayout4.rowHeights = new int[] {5,0,5};
        gridBagLayout4.columnWidths = new int[] {5,0,0,5,0,0,5,0,0,5};
        bxiTotalsPanel.setLayout(gridBagLayout4);
        bxiBottomPanel.add(bxiTotalsPanel, BorderLayout.WEST);

        bxiTtlBoxLabel = new JLabel();
        bxiTotalsPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_BOX"));

        boxSumLabel = new JdbLabel();
        // The three sum labels are bound to boxDataSet here; their column names are set at the end
        // of prepared.
        boxSumLabel.setDataSet(boxDataSet);
        boxSumLabel.setText("0");

        bxiTotalsPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        bxiTtlQtyLabel = new JLabel();
        bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_QTY"));
        bxiTotalsPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        boxQtySumLabel = new JdbLabel();
        boxQtySumLabel.setDataSet(boxDataSet);
        bxiTotalsPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        boxQtySumLabel.setText("0");
        amountLabel = new JLabel();
        amountLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_VAL"));
        bxiTotalsPanel.add(amountLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        boxValSumLabel = new JdbLabel();
        boxValSumLabel.setDataSet(boxDataSet);
        bxiTotalsPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        boxValSumLabel.setText("0");

        bxiSummaryPanel = new JPanel();
        GridBagLayout gridBagLayout5 = new GridBagLayout();
        gridBagLayout5.rowHeights = new int[] {5,0,5};
        gridBagLayout5.columnWidths = new int[] {5,0,0,5};
        bxiSummaryPanel.setLayout(gridBagLayout5);
        bxiBottomPanel.add(bxiSummaryPanel, BorderLayout.EAST);

        countTitleLabel = new JLabel();
        countTitleLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        bxiSummaryPanel.add(countTitleLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        countLabel = new JLabel();
        countLabel.setText("0");
        bxiSummaryPanel.add(countLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // The pss info and product input panels sit above the detail footer, and both stay hidden
        // until their check boxes are ticked.
        detailInputPanel = new JPanel();
        detailInputPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(detailInputPanel, BorderLayout.NORTH);

        pssInfoPanel = new PssInfoPanel();
        pssInfoPanel.setVisible(false);

        detailInputPanel.add(pssInfoPanel, BorderLayout.NORTH);

        productInputPanel = new ProductInputPanel();

        detailInputPanel.add(productInputPanel, BorderLayout.SOUTH);

        productInputPanel.setVisible(false);

        bxiInputPanel = new JPanel();
        bxiInputPanel.setLayout(new BorderLayout());
        bxiBottomPanel.add(bxiInputPanel, BorderLayout.NORTH);

        productBxiInputPanel = new ProductBxiInputPanel();

        bxiInputPanel.add(productBxiInputPanel, BorderLayout.SOUTH);

        productBxiInputPanel.setVisible(false);

        basicInfoPanel = new JPanel();
        GridBagLayout gridBagLayout2 = new GridBagLayout();
        gridBagLayout2.rowHeights = new int[] {5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5};
        gridBagLayout2.columnWidths = new int[] {5,5,5,5,5,5,5,5,5,5};
        basicInfoPanel.setLayout(gridBagLayout2);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
        infoLabel = new JLabel();
        infoLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_CODE"));
        basicInfoPanel.add(infoLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        delivUnitPanel = new JPanel();
        delivUnitPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(delivUnitPanel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        delivUnitCodeField = new JdbTextField();
        delivUnitCodeField.setDataSet(masterDataSet);
        delivUnitCodeField.setColumnName("DELIV_UNIT_CODE");

        delivUnitPanel.add(delivUnitCodeField);

        delivUnitFindButton = new JdbButton();

        delivUnitFindButton.setDataSet(masterDataSet);
        delivUnitFindButton.setColumnName("DELIV_UNIT_CODE");
        delivUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
        delivUnitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                                                                                            getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));

        delivUnitPanel.add(delivUnitFindButton, BorderLayout.EAST);

        delivUnitNameLabel = new JLabel();
        delivUnitNameLabel.setText(DataModel.getDefault().
                                                             getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
        basicInfoPanel.add(delivUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0,
                0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // Despite its name, dateField shows DELIV_UNIT_NAME, read-only.
        dateField = new JdbTextField();
        dateField.setDataSet(masterDataSet);
        dateField.setColumnName("DELIV_UNIT_NAME");
        dateField.setEditable(false);

        basicInfoPanel.add(dateField, new GridBagConstraints(5, 1, 4, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        delivWarehNumLabel = new JLabel();
        delivWarehNumLabel.setText(DataModel.getDefault().
                                                             getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
        basicInfoPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 3, 1, 1, 0,
                0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // amountPanel, delivWarehNumField and amountButton make up the delivering warehouse number
        // field and its finder.
        amountPanel = new JPanel();
        amountPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(amountPanel, new GridBagConstraints(2, 3, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNumField = new JdbTextField();
        delivWarehNumField.setDataSet(masterDataSet);
        delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
        amountPanel.add(delivWarehNumField);
        amountButton = new JdbButton();
        amountButton.setDataSet(masterDataSet);
        amountButton.setColumnName("DELIV_WAREH_NUM");
        amountButton.setMargin(new Insets(0, 0, 0, 0));
        amountButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                                                                             getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        amountPanel.add(amountButton, BorderLayout.EAST);
        amountLabel2 = new JLabel();
        amountLabel2.setText(DataModel.getDefault().
                                                 getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        basicInfoPanel.add(amountLabel2, new GridBagConstraints(4, 3, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setDataSet(masterDataSet);
        delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        delivWarehNameField.setEditable(false);

        basicInfoPanel.add(delivWarehNameField, new GridBagConstraints(5, 3, 4, 1, 0,
                0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        editionLabel = new JLabel();
        editionLabel.setText(DataModel.getDefault().
                                                 getLabel("REL_DOC_UNIT.REL_DOC_UNIT_CODE"));
        basicInfoPanel.add(editionLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // boxField shows REL_DOC_UNIT_CODE, read-only.
        boxField = new JdbTextField();
        boxField.setEditable(false);

        boxField.setDataSet(masterDataSet);
        boxField.setColumnName("REL_DOC_UNIT_CODE");

        basicInfoPanel.add(boxField, new GridBagConstraints(2, 5, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        boxLabel = new JLabel();
        boxLabel.setText(DataModel.getDefault().
                                         getLabel("REL_DOC_UNIT.REL_DOC_UNIT_NAME"));
        basicInfoPanel.add(boxLabel, new GridBagConstraints(4, 5, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        relDocUnitNameField = new JdbTextField();
        relDocUnitNameField.setEditable(false);

        relDocUnitNameField.setDataSet(masterDataSet);
        relDocUnitNameField.setColumnName("REL_DOC_UNIT_NAME");

        basicInfoPanel.add(relDocUnitNameField, new GridBagConstraints(5, 5, 4, 1, 0,
                0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        batchLabel = new JLabel();
        batchLabel.setText(DataModel.getDefault().getLabel("SRO.REL_DOC_TYPE"));
        basicInfoPanel.add(batchLabel, new GridBagConstraints(1, 7, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // batchField shows REL_DOC_TYPE_DESC, and batchCombo below edits RCV_RSN_DESC.
        batchField = new JdbTextField();
        batchField.setDataSet(masterDataSet);
        batchField.setEditable(false);
        batchField.setColumnName("REL_DOC_TYPE_DESC");
        basicInfoPanel.add(batchField, new GridBagConstraints(2, 7, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        hyperlinkLabel = new JLabel();
        hyperlinkLabel.setText(DataModel.getDefault().getLabel("SRO.REL_DOC_NUM"));
        basicInfoPanel.add(hyperlinkLabel, new GridBagConstraints(4, 7, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        relDocNumField = new JdbTextField();
        relDocNumField.setDataSet(masterDataSet);
        relDocNumField.setColumnName("REL_DOC_NUM");
        relDocNumField.setEditable(false);
        relDocNumField.addMouseListener(new RelDocNumMouseListener());

        basicInfoPanel.add(relDocNumField, new GridBagConstraints(5, 7, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        rcvRsnLabel = new JLabel();
        rcvRsnLabel.setText(DataModel.getDefault().getLabel("SRO.RCV_RSN"));
        basicInfoPanel.add(rcvRsnLabel, new GridBagConstraints(7, 7, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        batchCombo = new JdbComboBox();
        batchCombo.setDataSet(masterDataSet);
        batchCombo.setColumnName("RCV_RSN_DESC");
        basicInfoPanel.add(batchCombo, new GridBagConstraints(8, 7, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        modelLabel = new JLabel();
        modelLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_QTY"));
        basicInfoPanel.add(modelLabel, new GridBagConstraints(1, 9, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // modelField, ttlBoxField, lotField, sizeField, ttlRcvBoxField and colorField show the
        // master totals TTL_QTY, TTL_BOX, TTL_VAL, TTL_RCV_QTY, TTL_RCV_BOX and TTL_RCV_VAL, all
        // read-only.
        modelField = new JdbTextField();
        modelField.setEditable(false);

        modelField.setDataSet(masterDataSet);
        modelField.setColumnName("TTL_QTY");

        basicInfoPanel.add(modelField, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        ttlBoxLabel = new JLabel();
        ttlBoxLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_BOX"));
        basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 9, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        ttlBoxField = new JdbTextField();
        ttlBoxField.setEditable(false);

        ttlBoxField.setDataSet(masterDataSet);
        ttlBoxField.setColumnName("TTL_BOX");

        basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 9, 1, 1, 1.0,
                0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        memoLabel = new JLabel();
        memoLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_VAL"));
        basicInfoPanel.add(memoLabel, new GridBagConstraints(7, 9, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        lotField = new JdbTextField();
        lotField.setEditable(false);

        lotField.setDataSet(masterDataSet);
        lotField.setColumnName("TTL_VAL");

        basicInfoPanel.add(lotField, new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        colorNameLabel = new JLabel();
        colorNameLabel.setText(DataModel.getDefault().
                                                     getLabel("SRO.TTL_RCV_QTY"));
        basicInfoPanel.add(colorNameLabel, new GridBagConstraints(1, 11, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        sizeField = new JdbTextField();
        sizeField.setEditable(false);

        sizeField.setDataSet(masterDataSet);
        sizeField.setColumnName("TTL_RCV_QTY");

        basicInfoPanel.add(sizeField, new GridBagConstraints(2, 11, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        colorLabel = new JLabel();
        colorLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_RCV_BOX"));
        basicInfoPanel.add(colorLabel, new GridBagConstraints(4, 11, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        ttlRcvBoxField = new JdbTextField();
        ttlRcvBoxField.setEditable(false);

        ttlRcvBoxField.setDataSet(masterDataSet);
        ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
        basicInfoPanel.add(ttlRcvBoxField, new GridBagConstraints(5, 11, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        sizeLabel = new JLabel();
        sizeLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_RCV_VAL"));
        basicInfoPanel.add(sizeLabel, new GridBagConstraints(7, 11, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        colorField = new JdbTextField();
        colorField.setEditable(false);

        colorField.setDataSet(masterDataSet);
        colorField.setColumnName("TTL_RCV_VAL");
        basicInfoPanel.add(colorField, new GridBagConstraints(8, 11, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("SRO.OP_TIME"));
        basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(1, 13, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        opTimeField.setEditable(false);

        basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 13, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        channelLabel = new JLabel();
        channelLabel.setText(DataModel.getDefault().getLabel("SRO.CHK_TIME"));
        basicInfoPanel.add(channelLabel, new GridBagConstraints(4, 13, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        chkTimeField = new JdbTextField();
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setEditable(false);
        chkTimeField.setColumnName("CHK_TIME");

        basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 13, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // The filler row carries the vertical weight and keeps the fields at the top of the tab.
        basicFillerPanel = new JPanel();
        basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 14, 8, 1, 0,
                1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        pricePanel = new JPanel();
        pricePanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("SRO.REMARKS"), null, pricePanel, null);
        noteScrollPane = new JScrollPane();
        pricePanel.add(noteScrollPane);
        noteArea = new JdbTextArea();
        noteArea.setDataSet(masterDataSet);
        noteArea.setColumnName("REMARKS");

        noteScrollPane.setViewportView(noteArea);
        priceTitleLabel = new JLabel();
        priceTitleLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_QTY"));
        detailSummaryExtendedPanel.add(priceTitleLabel, new GridBagConstraints(1,
                1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        priceLabel = new JdbLabel();
        priceLabel.setDataSet(masterDataSet);
        priceLabel.setColumnName("TTL_QTY");
        detailSummaryExtendedPanel.add(priceLabel, new GridBagConstraints(2, 1, 1,
                1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        noteTitleLabel = new JLabel();
        noteTitleLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_VAL"));
        detailSummaryExtendedPanel.add(noteTitleLabel, new GridBagConstraints(4, 1,
                1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        noteLabel = new JdbLabel();
        noteLabel.setDataSet(masterDataSet);
        noteLabel.setColumnName("TTL_VAL");
        detailSummaryExtendedPanel.add(noteLabel, new GridBagConstraints(5, 1, 1,
                1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        summaryFillerPanel = new JPanel();
        detailSummaryExtendedPanel.add(summaryFillerPanel, new GridBagConstraints(7,
                1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        // Menu items are grouped by separators: confirm and redo, check and uncheck, close and
        // reuse, suspend and resume, then abolish. Each item follows its action's enabled state.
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
        closeMenuItem = new JMenuItem();
        closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
        closeMenuItem.setAction(closeAction);
        extOpMenu.add(closeMenuItem);
        reuseMenuItem = new JMenuItem();
        reuseMenuItem.setAction(reuseAction);
        reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
        extOpMenu.add(reuseMenuItem);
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
        buttonPanel = new JPanel();
        formFooterPanel.add(buttonPanel, BorderLayout.WEST);
        // The footer shows the progress description and red SUSPENDED and CANCELLED markers;
        // showRowStatus sets the markers' visibility per row.
        progressDescField = new JdbLabel();
        buttonPanel.add(progressDescField);
        progressDescField.setDataSet(masterDataSet);
        progressDescField.setColumnName("PROGRESS_DESC");
        suspendedLabel = new JLabel();
        suspendedLabel.setForeground(SystemColor.RED);
        suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
        buttonPanel.add(suspendedLabel);
        cancelledLabel = new JLabel();
        cancelledLabel.setForeground(SystemColor.RED);
        cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
        buttonPanel.add(cancelledLabel);
        conditionPanel = new JPanel();
        GridBagLayout gridBagLayout6 = new GridBagLayout();
        gridBagLayout6.rowHeights = new int[] {5,0,5};
        gridBagLayout6.columnWidths = new int[] {5,0,0,5,0,5,0,0,5,0,5};
        conditionPanel.setLayout(gridBagLayout6);
        formFooterPanel.add(conditionPanel, BorderLayout.EAST);
        detailTitleLabel = new JLabel();
        conditionPanel.add(detailTitleLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        detailTitleLabel.setText(DataModel.getDefault().getLabel("OPR"));
        detailLabel = new JdbLabel();
        detailLabel.setDataSet(masterDataSet);
        detailLabel.setColumnName("OPR_NUM");
        conditionPanel.add(detailLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        bxiLabel = new JdbLabel();
        conditionPanel.add(bxiLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        bxiLabel.setDataSet(masterDataSet);
        bxiLabel.setColumnName("OPR_NAME");
        bxiTitleLabel = new JLabel();
        conditionPanel.add(bxiTitleLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        bxiTitleLabel.setText(DataModel.getDefault().getLabel("CHKR"));

        JdbLabel code = new JdbLabel();
        code.setDataSet(masterDataSet);
        code.setColumnName("CHKR_NUM");
        conditionPanel.add(code, new GridBagConstraints(7, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        chkrNameField = new JdbLabel();
        conditionPanel.add(chkrNameField, new GridBagConstraints(9, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        chkrNameField.setDataSet(masterDataSet);
        chkrNameField.setColumnName("CHKR_NAME");

        footerTtlQtyLabel = new JLabel();
        footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1,
                1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // The footer totals are bound to the master aggregate columns TTL_QTY_SUM and TTL_VAL_SUM.
        footerTtlQtyField = new JdbLabel();
        footerTtlQtyField.setText("0");
        footerTtlQtyField.setDataSet(masterDataSet);
        footerTtlQtyField.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(footerTtlQtyField, new GridBagConstraints(2, 0, 1,
                1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        extraTitleLabel = new JLabel();
        extraTitleLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        footerExtendedPanel.add(extraTitleLabel, new GridBagConstraints(4, 0, 1, 1,
                                                                                                                                        0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        extraLabel = new JdbLabel();
        extraLabel.setText("0");

        extraLabel.setDataSet(masterDataSet);
        extraLabel.setColumnName("TTL_VAL_SUM");

        footerExtendedPanel.add(extraLabel, new GridBagConstraints(5, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        extraPanel = new JPanel();

        footerExtendedPanel.add(extraPanel, new GridBagConstraints(6, 0, 1, 1, 1.0,
                0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

    }
    /**
     * Holds the SRO entry of PRODUCT_INPUT_STOCK_LIMIT and is passed to
     * productInputPanel.setStockLimit in prepared.
     */
    private String prefixText;

    private boolean productInputFreezeAtWrong;
    private String productBxiInputStockLimit;
    private boolean pendingFlag;
    /**
     * Holds the SRO entry of PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA and is passed to
     * productBxiInputPanel.setFreezeAtWrong.
     */
    private boolean isDirty;
    private boolean bxiUnitVisible = false;
    /**
     * Owner-binding switches read from DOC_BXI_UNIT_BINDING. validateDetail uses them for BXI rows
     * without a BLK spec.
     */
    private boolean forceOwnerBinding = false;
    private boolean bindOwnerOnFree = false;
    /**
     * When false, every BXI row needs a SAT (see validateDetail); the defaults here hold until
     * prepareData reads the parameters.
     */
    private boolean freeProductBxiEnabled = true;
    private boolean bulkBxiEnabled = true;
    private String bxiDisplayMode = "";
    /**
     * Value of ASSORTED_STOCK_UNIT_UNBINDING. validateDetail distinguishes null, N and S.
     */
    private String assortedStockUnitUnbinding = null;
    private String docProductClassFormula;
    /**
     * -1 means no default date range. The value comes from DEFAULT_DAYS_IN_DOC_FILTER and stays -1
     * when that parameter is absent or not a number.
     */
    private int defaultDaysInDocFilter = -1;
    /**
     * Read once from the consumer environment when the frame is created.
     */
    private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    /**
     * Attaches finder dialogs to five filter conditions. A multi-record choice yields a String[]
     * of numbers or codes and a single choice a String; a cancelled dialog returns false, leaving
     * the condition unchanged.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
                                                                        new String[] {
                                                                        "RCV_WAREH_NUM",
                                                                        "DELIV_WAREH_NUM", "DELIV_UNIT_CODE",
                                                                        "OPR_NUM",
                                                                        "CHKR_NUM"
        }, new ConditionValuePickable() {
            public boolean pick(ConditionItem item,
                                                    VariantHolder<Object> value) {
                Object v;
                RecordSet rs;
                v = null;
                // Receiving warehouses are restricted to type WH, while delivering units get a
                // null type; both dialogs are scoped to ownerId.
                if (item.name.equals("RCV_WAREH_NUM") || item.name.equals("DELIV_UNIT_CODE")) {
                    if ( (rs = SysOwnerUnitSelectDialog.select(
                        SpecialReceiptOrderFrame.this, ownerId,
                        item.name.equals("RCV_WAREH_NUM") ? "WH" : null, null, true, true)) !=
                            null) {
                        if (rs.recordCount() > 1) {
                            v = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ( (String[])
                                 v)[i] = item.name.equals("RCV_WAREH_NUM") ?
                                        rs.getRecord(i).getField("UNIT_NUM").getString() :
                                        rs.getRecord(i).getField("UNIT_CODE").getString();
                            }
                        }
                        else {
                            v = item.name.equals("RCV_WAREH_NUM") ?
                                    rs.getRecord(0).getField("UNIT_NUM").getString() :
                                    rs.getRecord(0).getField("UNIT_CODE").getString();
                        }
                    }
                }
                else if (item.name.equals("DELIV_WAREH_NUM")) {
                    // The delivering warehouse filter also lists WH units of the owner, not of a
                    // particular delivering unit.
                    if ( (rs = SysOwnerUnitSelectDialog.select(
                        SpecialReceiptOrderFrame.this, ownerId, "WH", null, true, true)) !=
                            null) {
                        if (rs.recordCount() > 1) {
                            v = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ( (String[])
                                 v)[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
                            }
                        }
                        else {
                            v = rs.getRecord(0).getField("UNIT_NUM").getString();
                        }
                    }
                }
                else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
                    // Operator and checker both pick personnel of type US and use PRSNL_NUM.
                    if ( (rs = SysOwnerPersonnelSelectDialog.select(
                        SpecialReceiptOrderFrame.this, ownerId,
                        "US", null, true, true)) != null) {
                        if (rs.recordCount() > 1) {
                            v = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ( (String[])
                                 v)[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
                            }
                        }
                        else {
                            v = rs.getRecord(0).getField("PRSNL_NUM").getString();
                        }
                    }
                }
                if (v != null) {
                    value.value = v;
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * The action instances are fields so that showStatus and showRowStatus can enable them and
     * performAction can tell them apart by class.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private CloseAction closeAction = new CloseAction();

    /**
     * Fills display columns of each row loaded into boxDataSet: COLOR_CODE, the per-spec QTY
     * columns from EGN_STR and, for BLK rows, the BLK spec id and number.
     */
    private class BxiTdDataSetLoadRowListener implements com.borland.dx.dataset.LoadRowListener {

        @Override
        public void loadRow(int rownum, ReadWriteRow row) {
            try {
                // A failed color lookup is ignored, leaving COLOR_CODE as loaded.
                row.setString("COLOR_CODE", ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
            } catch (Exception ex) {
            }
            String egnStr = row.getString("EGN_STR");
            SpecHelper.fillInEigenString(egnStr, row, "QTY", true);
            // SAT_ID equal to Global.UNKNOWN_ID marks a BLK row, whose EGN_STR has the form id=1;
            // the text before the first '=' is the spec id.
            if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)  {
                BigDecimal blkSpecId = new BigDecimal(egnStr.split("=")[0]);
                row.setBigDecimal("BLK_SPEC_ID", blkSpecId);
                row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
            } else {
                row.setAssignedNull("BLK_SPEC_ID");
                row.setAssignedNull("BLK_SPEC_NUM");
            }

            // bxiDataSet is reset with its events switched off, and the finally block turns events
            // back on even if reset throws.
            bxiDataSet.enableDataSetEvents(false);
            try {
                bxiDataSet.reset();
            } finally {
                bxiDataSet.enableDataSetEvents(true);
            }
        }
    }

    /**
     * After boxDataSet stores rows, bxiDataSet is reset in the same way as after loading.
     */
    private class BxiTdDataSetStoreListener implements com.borland.dx.dataset.StoreListener {

        @Override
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
     * Box rows reuse the detail keys validator, which derives PROD_CODE from class, color, spec
     * number and edition.
     */
    private class BxiTdDataSetTdKeysValidateListener implements com.borland.dx.dataset.TdKeysValidateListener {

        @Override
        public void validate(TdDataSet dataSet, ReadWriteRow row) {
            detailTdDataSet.getKeysValidateListener().validate(dataSet, row);
        }
    }
    private ReuseAction reuseAction = new ReuseAction();

    /**
     * Toggles the spread view. The current row is posted, detailTable switches between
     * detailDataSet and detailTdDataSet, and detailTdDataSets is updated to match.
     */
    private class DetailSpreadedCheckActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Posting first keeps an unfinished row from being lost in the switch. On failure the
            // check box is set back and the error goes to the DataSetException listeners, or is
            // rethrown when none are registered.
            try {
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                accumulativeBox.setSelected(!accumulativeBox.isSelected()); // 还原选中状态
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(detailDataSet, detailTable, ex));
                    return;
                } else {
                    throw ex;
                }
            }

            if (accumulativeBox.isSelected()) {
                // In spread mode detailTdDataSet wraps detailDataSet and is registered in
                // detailTdDataSets under it; turning the mode off unlinks and unregisters it.
                detailTdDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(detailTdDataSet);
                detailTdDataSets.put(detailDataSet, detailTdDataSet);
            } else {
                detailTdDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }

            // The pss panel's detail part is visible only in spread mode.
            pssInfoPanel.setDetailVisible(accumulativeBox.isSelected());

            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
            showDetailStatus();
        }

    }

    /**
     * Derives PROD_CODE for a spread-view row. With both a class code and a spec number, it looks
     * up the product by class, color, '#' plus SPEC_NUM and edition, then writes its PROD_CODE to
     * the underlying dataset. With either one absent, PROD_CODE is cleared.
     */
    private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

        public void validate(TdDataSet detailTdDataSet, ReadWriteRow detailRow) {
            if (detailRow.getString("PROD_CLS_CODE").length() == 0 || detailRow.getString("SPEC_NUM").length() == 0) {
                detailTdDataSet.getDataSet().setAssignedNull("PROD_CODE");
            } else {
                VariantHolder resultSet = new VariantHolder();
                resultSet.value = new TransientRecordSet();
                VariantHolder message = new VariantHolder();
                try {
                    if (ProductHelper.getByNumber(new Object[] { detailRow.getString("PROD_CLS_CODE"),
                            detailRow.getString("COLOR_CODE"), "#" + detailRow.getString("SPEC_NUM"),
                            detailRow.getString("EDITION") }, false, null, resultSet, message)) {
                        // currentProduct is parked before PROD_CODE is written, so the PROD_CODE
                        // validate listener takes the product data from it without a second
                        // lookup.
                        currentProduct = ((RecordSet) resultSet.value).getRecord(0);
                        detailTdDataSet.getDataSet().setString("PROD_CODE",
                                currentProduct.getField("PROD_CODE").getString());
                    } else {
                        throw new Exception((String) message.value);
                    }
                } catch (Exception e) {
                    // Any failure, including a product that cannot be found, becomes a
                    // DataSetException with the message.
                    throw new DataSetException(e.getMessage());
                }
            }

        }

    }

    private class DetailTdDataSetNavigationListener implements NavigationListener {

        /**
         * Reports spread-view navigation to the pss panel only while the spread view is on,
         * mirroring DetailDataSetNavigationListener.
         */
        public void navigated(NavigationEvent e) {
            if (accumulativeBox.isSelected()) {
                sendPssEvent();
            }
        }

    }

    /**
     * Switching BXI_ENABLED clears the set that no longer applies: detail lines when it is turned
     * on, box rows when it is turned off. It also moves off a tab that no longer fits; unlike
     * RCV_MODE, no confirmation is asked.
     */
    private class MasterDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            if (BoolStr.getBoolean(newValue.getString())) {
                detailDataSet.deleteAllRows();
                if (detailPane.getSelectedComponent() == detailPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
            } else {
                boxDataSet.deleteAllRows();
                if (detailPane.getSelectedComponent() == bxiPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
            }
            showRowStatus();
        }

    }

    /**
     * Adds one detail line with QTY 1 for each product chosen in the multi-select dialog. An
     * untouched new row, with no PROD_ID, is cancelled first; otherwise the current row is posted.
     */
    protected void detailBatch(){
        RecordSet recordSet = ProductSelectDialog.select(this, null, true,false);
        if(recordSet != null){
            if(detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")){
                detailDataSet.cancel();
            }
            else{
                detailDataSet.post();
            }
            for(int i = 0;i < recordSet.recordCount();i++){
                // Parked before the row is inserted, so the PROD_CODE validation run by setString
                // skips its lookup and clears the field afterwards.
                currentProduct = recordSet.getRecord(i);
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE",
                                                                currentProduct.getField("PROD_CODE").getString());
                // Only the spread view needs pricing here, since in the flat view the PROD_CODE
                // listener has already priced the line.
                if(detailTable.getDataSet() == detailTdDataSet){
                    try{
                        applyPrice(detailDataSet);
                    }
                    catch(Exception ex){
                        throw new DataSetException(ex.getMessage());
                    }
                }
                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                detailDataSet.post();
            }
        }
    }

    /**
     * Registers the print of this order by UNIT_ID and SRO_NUM; a refusal aborts the report with
     * the returned message.
     */
    protected void prepareReport() {
        VariantHolder message = new VariantHolder();
        if (!DocPrintHelper.register("SRO", masterDataSet.getBigDecimal("UNIT_ID"),
                                                                 masterDataSet.getString("SRO_NUM"), message)) {
            throw new RuntimeException( (String)message.value);
        }
    }

    /**
     * detailIndex in the SRO report properties is 1-based, so "1" selects detailDataSets.get(0). A
     * property that is absent or not numeric makes parseInt throw NumberFormatException.
     */
    protected Object buildReportDataSource(String reportName) {
        return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
                "SRO", reportName, "detailIndex")) - 1);
    }

    /**
     * BXI_ENABLED, RCV_MODE and MULTI_IMPL must be non-empty; each exception carries the combo
     * that edits the column.
     */
    protected void validateMaster(ReadWriteRow masterRow, ReadRow oldRow) throws Exception{
        if(masterRow.getString("BXI_ENABLED").length() == 0){
            throw new ColumnRequiredException(masterRow.getColumn("BXI_ENABLED"), bxiEnabledCombo);
        }
        if(masterRow.getString("RCV_MODE").length() == 0){
            throw new ColumnRequiredException(masterRow.getColumn("RCV_MODE"), rcvModeCombo);
        }
        if(masterRow.getString("MULTI_IMPL").length() == 0){
            throw new ColumnRequiredException(masterRow.getColumn("MULTI_IMPL"), multiImplCombo);
        }
    }

    protected void validateDetail(DataSet detailDataSet, ReadWriteRow detailRow, ReadRow oldRow) throws Exception{
        if(detailDataSet == this.detailDataSet){
            // The tab of the dataset being validated is selected first, so that the row with the
            // problem is visible.
            if(detailPane.getSelectedComponent() != detailPanel){
                detailPane.setSelectedComponent(detailPanel);
            }
            if(detailRow.getString("PROD_CODE").length() == 0){
                throw new ColumnRequiredException(detailRow.getColumn("PROD_CODE"), detailTable);
            }
            if(detailRow.isNull("QTY")){
                throw new ColumnRequiredException(detailRow.getColumn("QTY"), detailTable);
            }
            if(detailRow.isNull("UNIT_PRICE")){
                throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"), detailTable);
            }
            if(detailRow.isNull("DISC_RATE")){
                throw new ColumnRequiredException(detailRow.getColumn("DISC_RATE"), detailTable);
            }
            if(detailRow.isNull("LINE_NUM")){
                // New lines get the next number after the aggregated maximum. For example,
                // MAX_LINE_NUM 4 gives 5 and an empty set gives 1; ROW_NUM works the same way.
                detailRow.setBigDecimal("LINE_NUM", (detailDataSet.isNull("MAX_LINE_NUM") ? BigDecimal.ZERO : detailDataSet.getBigDecimal("MAX_LINE_NUM")).add(new BigDecimal(1)));
            }
            if(detailRow.isNull("ROW_NUM")){
                detailRow.setBigDecimal("ROW_NUM", (detailDataSet.isNull("MAX_ROW_NUM") ? BigDecimal.ZERO : detailDataSet.getBigDecimal("MAX_ROW_NUM")).add(BigDecimal.ONE));
            }
            // The price check runs after the required-column checks, so it only sees rows with
            // prices present.
            DocChecker.validatePrice(detailRow, null);
        }
        if(detailDataSet == boxDataSet){
            if(detailPane.getSelectedComponent() != bxiPanel){
                detailPane.setSelectedComponent(bxiPanel);
            }
            if(detailRow.getString("PROD_CLS_CODE").length() == 0){
                throw new ColumnRequiredException(detailRow.getColumn("PROD_CLS_CODE"), bxiTable);
            }
            if(detailRow.isNull("COLOR_ID")){
                throw new ColumnRequiredException(detailRow.getColumn("COLOR_CODE"), bxiTable);
            }
            if(detailRow.isNull("UNIT_PRICE")){
                throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"), detailTable);
            }
            if(detailRow.isNull("DISC_RATE")){
                throw new ColumnRequiredException(detailRow.getColumn("DISC_RATE"), detailTable);
            }
            if(detailRow.isNull("BOX")){
                throw new ColumnRequiredException(detailRow.getColumn("BOX"), bxiTable);
            }
            // When FREE_PRODUCT_BXI_ENABLED is off, every BXI row must have a SAT.
            if(!freeProductBxiEnabled && detailRow.isNull("SAT_ID")){
                throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"), bxiTable);
            }
            String egnStr = detailRow.getString("EGN_STR");
            // Rows without a SAT get an eigen string computed from their QTY columns within
            // SPEC_GRP_ID. SAT rows keep their stored EGN_STR with any owner part stripped. An
            // empty result means no quantities and is reported against EGN_STR.
            String stripedEgnStr = detailRow.isNull("SAT_ID") ?
                    SpecHelper.calculateEigenString(detailRow, "SPEC_GRP_ID", "QTY"):
                    SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
            if(stripedEgnStr.length() == 0){
                if(detailPane.getSelectedComponent() != bxiPanel){
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn("EGN_STR"), bxiTable);
            }
            // UNIT_QTY becomes the row's total per-spec quantity, QTY$SUM.
            detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));
            if(detailRow.isNull("BLK_SPEC_ID")){
                // For non-BLK rows, an existing owner is bound when ASSORTED_STOCK_UNIT_UNBINDING
                // is null or N, or is S with a foreign owner. S with the frame's own owner falls
                // through to the later branches. Free rows are checked and bound to ownerId only
                // under bindOwnerOnFree, and SAT rows only under forceOwnerBinding.
                BigDecimal egnOwner = SpecHelper.getEigenStringOwner(egnStr);
                if(egnOwner != null && (assortedStockUnitUnbinding == null ||
                        assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
                        (assortedStockUnitUnbinding.equalsIgnoreCase("S") &&
                         egnOwner.compareTo(ownerId) != 0))){
                    stripedEgnStr = SpecHelper.bindEigenStringOwner(stripedEgnStr,
                            egnOwner);
                }
                else if(detailRow.isNull("SAT_ID")){
                    SpecHelper.checkFreeBxi(detailRow.getBigDecimal("UNIT_QTY"));
                    if(bindOwnerOnFree){
                        stripedEgnStr = SpecHelper.bindEigenStringOwner(stripedEgnStr, ownerId);
                    }
                }
                else if(forceOwnerBinding){
                    stripedEgnStr = SpecHelper.bindEigenStringOwner(stripedEgnStr, ownerId);
                }
                // The stripped or rebound string replaces EGN_STR, including when no binding
                // applied.
                detailRow.setString("EGN_STR", stripedEgnStr);
            }
            DocChecker.validatePrice(detailRow, null);
        }
    }

    // Keeps unit price, discount rate and final price consistent; the column name
    // held during the update guards against re-entrant change events.
    private void updatePrice(Column column) {
        if (cachedCode != null) {
            return;
        }
        cachedCode = column.getColumnName();
        try {
            DataSet dataSet = column.getDataSet();
            // Example: UNIT_PRICE 100 and DISC_RATE 0.8 give FNL_PRICE 80. The product is taken in
            // double, so the BigDecimal carries the double's binary value. If either input is
            // null, FNL_PRICE becomes null.
            if (cachedCode.equals("UNIT_PRICE") || cachedCode.equals("DISC_RATE")) {
                if (!dataSet.isNull("UNIT_PRICE") &&
                        !dataSet.isNull("DISC_RATE")) {
                    dataSet.setBigDecimal("FNL_PRICE", new BigDecimal(dataSet.
                            getBigDecimal("UNIT_PRICE").doubleValue() *
                            dataSet.getBigDecimal("DISC_RATE").doubleValue()));
                }
                else {
                    dataSet.setAssignedNull("FNL_PRICE");
                }
            }
            // Example: FNL_PRICE 60 with UNIT_PRICE 100 gives DISC_RATE 0.6. With UNIT_PRICE null
            // or 0, UNIT_PRICE becomes 60 and DISC_RATE 1, which avoids dividing by zero. A null
            // FNL_PRICE empties both.
            if (cachedCode.equals("FNL_PRICE")) {
                if (dataSet.isNull("FNL_PRICE")) {
                    dataSet.setAssignedNull("UNIT_PRICE");
                    dataSet.setAssignedNull("DISC_RATE");
                }
                else if (!dataSet.isNull("UNIT_PRICE") &&
                        dataSet.getBigDecimal("UNIT_PRICE").doubleValue() != 0.0) {
                    dataSet.setBigDecimal("DISC_RATE", new BigDecimal(dataSet.
                            getBigDecimal("FNL_PRICE").doubleValue() /
                            dataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
                }
                else {
                    dataSet.setBigDecimal("UNIT_PRICE", dataSet.
                                                                getBigDecimal("FNL_PRICE"));
                    dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
                }
            }
        }
        finally {
            // Reset in finally, so an exception cannot leave every later price edit ignored by the
            // guard.
            cachedCode = null;
        }
    }

    /**
     * Recomputes VAL as FNL_PRICE times QTY, again through double; for example, QTY 3 at 80 gives
     * 240. A null QTY or FNL_PRICE empties VAL, and calls for other columns leave it unchanged.
     */
    private void updateAmount(Column column) {
        DataSet dataSet = column.getDataSet();
        String name = column.getColumnName();
        if (dataSet.isNull("QTY")) {
            dataSet.setAssignedNull("VAL");
            return;
        }
        if (name.equals("QTY") || name.equals("FNL_PRICE")) {
            if (dataSet.isNull("FNL_PRICE")) {
                dataSet.setAssignedNull("VAL");
            }
            else {
                dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.
                        getBigDecimal("FNL_PRICE").doubleValue() *
                        dataSet.getBigDecimal("QTY").doubleValue()));
            }
        }
    }

    /**
     * The four basic privileges are scoped to Global.UNKNOWN_ID rather than a warehouse, while the
     * workflow privileges in showRowStatus use RCV_WAREH_ID.
     */
    protected void checkPrivileges() throws Exception{
        VariantHolder privilege = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_VIEW", Global.UNKNOWN_ID, privilege);
        canInsert = SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_ADD", Global.UNKNOWN_ID, privilege);
        canModify = SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_MODIFY", Global.UNKNOWN_ID, privilege);
        canDelete = SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_DELETE", Global.UNKNOWN_ID, privilege);
    }

    /**
     * With no master row and none being inserted, every workflow action is disabled after the base
     * status refresh.
     */
    protected void showStatus(){
        super.showStatus();
        if(!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()){
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            checkAction.setEnabled(false);
            uncheckAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
            closeAction.setEnabled(false);
            reuseAction.setEnabled(false);
        }
    }

    /**
     * detailDataSet is editable only when BXI_ENABLED is false. The map entry is set before the
     * base refresh reads it.
     */
    protected void showDetailStatus(){
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        detailEditables.put(detailDataSet, !bxiEnabled);
        super.showDetailStatus();
    }

    /**
     * Only PG orders that are neither suspended nor cancelled and have no REL_DOC_NUM can be
     * edited.
     */
    protected boolean canModifyRow(){
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        int outNum = masterDataSet.isNull("REL_DOC_NUM") ? 0 : 1;
        if(progress.equals("PG") && !suspended && !cancelled && outNum == 0){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * PG and CN orders that are neither suspended nor cancelled can be deleted; REL_DOC_NUM does
     * not matter here.
     */
    protected boolean canDeleteRow(){
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        if((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled){
            return true;
        }
        else{
            return false;
        }
    }

    protected void showRowStatus(){
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        // The BXI tab is left and disabled whenever BXI_ENABLED is false.
        if(!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel){
            detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled);
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        boolean multiImpl = BoolStr.getBoolean(masterDataSet.getString("MULTI_IMPL"));
        suspendedLabel.setVisible(suspended);
        cancelledLabel.setVisible(cancelled);
        int outNum = masterDataSet.isNull("REL_DOC_NUM") ? 0 : 1;
        BigDecimal warehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");
        // Master fields are editable only when updates are allowed and there is no related
        // document number.
        DataSetHelper.enableDataAwareComponents(masterComponents, masterDataSet.isEnableUpdate() && outNum == 0);
        VariantHolder privilege = new VariantHolder();
        boolean canConfirm = false;
        boolean canRedo = false;
        boolean canCheck = false;
        boolean canUncheck = false;
        boolean canSuspend = false;
        boolean canResume = false;
        boolean canAbolish = false;
        boolean canClose = false;
        boolean canReuse = false;
        // While the form has unsaved changes, every workflow action stays disabled.
        if(isModified()){
            ;
        }
        else if(listTable.getSelectedRowCount() > 1){
            // For a multi-selection each flag starts true and is ANDed over the rows, so an action
            // is offered only if it applies to all of them. For example, rows at PG and CN give
            // canConfirm false. Events are off and masterLoading is raised during the walk, and
            // both are restored in finally.
            boolean initializing = masterLoading;
            masterLoading = true;
            masterDataSet.enableDataSetEvents(false);
            int orgRow = masterDataSet.getRow();
            try{
                int[] selectedRows = listTable.getSelectedRows();
                canConfirm = true;
                canRedo = true;
                canCheck = true;
                canUncheck = true;
                canSuspend = true;
                canResume = true;
                canClose = true;
                canReuse = true;
                canAbolish = true;
                for(int rowIndex : selectedRows){
                    masterDataSet.goToRow(rowIndex);
                    warehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");
                    progress = masterDataSet.getString("PROGRESS");
                    suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
                    cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
                    canConfirm = canConfirm && progress.equals("PG") &&
                            !suspended && !cancelled && SysUserPaHelper.validate(null,
                            "SPECIAL_RECEIPT_ORDER_CONFIRM", warehId, privilege);
                    canRedo = canRedo && progress.equals("CN") &&
                            !suspended && !cancelled && SysUserPaHelper.validate(null,
                            "SPECIAL_RECEIPT_ORDER_REDO", warehId, privilege);
                    canCheck = canCheck && progress.equals("CN") &&
                            !suspended && !cancelled && SysUserPaHelper.validate(null,
                            "SPECIAL_RECEIPT_ORDER_CHECK", warehId, privilege);
                    canUncheck = canUncheck && progress.equals("CK") &&
                            !suspended && !cancelled && SysUserPaHelper.validate(null,
                            "SPECIAL_RECEIPT_ORDER_UNCHECK", warehId, privilege);
                    canSuspend = canSuspend && !suspended && !cancelled && !progress.equals("RD") && !progress.equals("CL") &&
                            SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_SUSPEND", warehId, privilege);
                    canResume = canResume && suspended && !cancelled && SysUserPaHelper.validate(null,
                            "SPECIAL_RECEIPT_ORDER_RESUME", warehId, privilege);
                    // canClose also needs multiImpl, read from the row that was current before the
                    // walk, as well as each row's own MULTI_IMPL.
                    canClose = multiImpl && canClose && progress.equals("CK") &&
                            !suspended && !cancelled &&
                            BoolStr.getBoolean(masterDataSet.getString("MULTI_IMPL")) &&
                            SysUserPaHelper.validate(null,
                            "SPECIAL_RECEIPT_ORDER_CLOSE", warehId, privilege);
                    canReuse = canReuse && progress.equals("CL") &&
                            !suspended && !cancelled && SysUserPaHelper.validate(null,
                            "SPECIAL_RECEIPT_ORDER_REUSE", warehId, privilege);
                    canAbolish = canAbolish && !cancelled &&
                            (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
                            SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_ABOLISH", warehId, privilege);
                }
            }
            finally{
                masterDataSet.goToRow(orgRow);
                masterDataSet.enableDataSetEvents(true);
                masterLoading = initializing;
            }
        }
        else{
            // For a single row the same rules apply to the current row, with privileges checked
            // against its receiving warehouse.
            canConfirm = progress.equals("PG") &&
                    !suspended && !cancelled && SysUserPaHelper.validate(null,
                    "SPECIAL_RECEIPT_ORDER_CONFIRM", warehId, privilege);
            canRedo = progress.equals("CN") &&
                    !suspended && !cancelled && SysUserPaHelper.validate(null,
                    "SPECIAL_RECEIPT_ORDER_REDO", warehId, privilege);
            canCheck = progress.equals("CN") &&
                    !suspended && !cancelled && SysUserPaHelper.validate(null,
                    "SPECIAL_RECEIPT_ORDER_CHECK", warehId, privilege);
            canUncheck = progress.equals("CK") &&
                    !suspended && !cancelled && SysUserPaHelper.validate(null,
                    "SPECIAL_RECEIPT_ORDER_UNCHECK", warehId, privilege);
            canSuspend = !suspended && !cancelled && !progress.equals("RD") && !progress.equals("CL") &&
                    SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_SUSPEND", warehId, privilege);
            canResume = suspended && !cancelled && SysUserPaHelper.validate(null,
                    "SPECIAL_RECEIPT_ORDER_RESUME", warehId, privilege);
            canClose = multiImpl && progress.equals("CK") &&
                    !suspended && !cancelled &&
                    BoolStr.getBoolean(masterDataSet.getString("MULTI_IMPL")) &&
                    SysUserPaHelper.validate(null,
                    "SPECIAL_RECEIPT_ORDER_CLOSE", warehId, privilege);
            canReuse = progress.equals("CL") &&
                    !suspended && !cancelled && SysUserPaHelper.validate(null,
                    "SPECIAL_RECEIPT_ORDER_REUSE", warehId, privilege);
            canAbolish = !cancelled &&
                    (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
                    SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_ABOLISH", warehId, privilege);
        }
        // Each pair of calls leaves the action enabled exactly when its flag is true.
        confirmAction.setEnabled(!canConfirm);
        confirmAction.setEnabled(canConfirm);
        redoAction.setEnabled(!canRedo);
        redoAction.setEnabled(canRedo);
        checkAction.setEnabled(!canCheck);
        checkAction.setEnabled(canCheck);
        uncheckAction.setEnabled(!canUncheck);
        uncheckAction.setEnabled(canUncheck);
        closeAction.setEnabled(!canClose);
        closeAction.setEnabled(canClose);
        reuseAction.setEnabled(!canReuse);
        reuseAction.setEnabled(canReuse);
        suspendAction.setEnabled(!canSuspend);
        suspendAction.setEnabled(canSuspend);
        resumeAction.setEnabled(!canResume);
        resumeAction.setEnabled(canResume);
        abolishAction.setEnabled(!canAbolish);
        abolishAction.setEnabled(canAbolish);
    }
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    /**
     * The delivering unit whose company and warehouses are currently in the pss scope; UNKNOWN_ID
     * means none.
     */
    private BigDecimal currentUnitId = Global.UNKNOWN_ID;

    /**
     * Registers boxDataSet as an extra detail set, after the sets the base class links, with its
     * own new, batch, delete and clear actions and row-count label.
     */
    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();
        detailDataSets.add(boxDataSet);
        detailNewActions.put(boxDataSet, bxiNewAction);
        detailBatchActions.put(boxDataSet, bxiBatchAction);
        detailDeleteActions.put(boxDataSet, bxiDeleteAction);
        detailClearActions.put(boxDataSet, bxiClearAction);
        detailRowCountLabels.put(boxDataSet, countLabel);
    }

    /**
     * Sets the entity class and key columns, reads SRO-specific system parameters into fields, and
     * returns the lookup record sets. The array order must match the indices used in prepared.
     */
    protected Object prepareData() throws Exception {
        entityClass = SpecialReceiptOrder.class;
        keyColumns = new String[] {"UNIT_ID", "SRO_NUM"};
        detailKeyColumns.put(
    detailDataSet, new String[] {"PROD_CODE"});
        // The box key columns are the same four columns as batchKey in the box input listener.
        detailKeyColumns.put(
    boxDataSet, new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

        try {
            // A DEFAULT_DAYS_IN_DOC_FILTER that is absent or unparsable leaves
            // defaultDaysInDocFilter at -1.
            this.defaultDaysInDocFilter = new Integer(SysParameterHelper.
                        getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        } catch(Exception e) {

        }

        // Indices: 0 BOOLEAN, 1 SRO_PROG, 2 RCV_RSN, 3 DOC_TYPE, 4 colors, 5 specs, 6 RCV_MODE, 7
        // spec values, 8 spec captions, 9 default spec number, 10 EDITION, 11 SAT records.
        Object[] objs = new Object[] {
    SysCodeHelper.getRecordSet("BOOLEAN"),
    SysCodeHelper.getRecordSet("SRO_PROG"),
    SysCodeHelper.getRecordSet("RCV_RSN"),
    SysCodeHelper.getRecordSet("DOC_TYPE"),
    ColorHelper.getRecordSet(),
    SpecHelper.getRecordSet(),
    SysCodeHelper.getRecordSet("RCV_MODE"),
    SpecHelper.getSpecValues(), 
    SpecHelper.getSpecCaptions(),
    SpecHelper.getDefaultSpecNumber(),
    SysCodeHelper.getRecordSet("EDITION"),
    SatHelper.getRecordSet(),
        };

        // Each parameter is a PatternedCodeTable looked up with the key SRO. The binding table
        // uses SRO with F for forceOwnerBinding and SRO with V for bindOwnerOnFree.
        prefixText = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
    .get(new String[] {"SRO"}, null);
        productBxiInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
    .get(new String[] {"SRO"}, null);
        productInputFreezeAtWrong = BoolStr.getBoolean(
    new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
            .get(new String[] {"SRO"}, null));
        isDirty = BoolStr.getBoolean(
    new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
            .get(new String[] {"SRO"}, null));
        bxiUnitVisible = BoolStr.getBoolean(
    new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
            .get(new String[] {"SRO"}, null));
        PatternedCodeTable bindingTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        forceOwnerBinding = BoolStr.getBoolean(bindingTable.get(new String[] {"SRO", "F"}, null));
        bindOwnerOnFree = BoolStr.getBoolean(bindingTable.get(new String[] {"SRO", "V"}, null));
        freeProductBxiEnabled = BoolStr.getBoolean(
    new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
            .get(new String[] {"SRO"}, null));
        bulkBxiEnabled = BoolStr.getBoolean(
    new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
            .get(new String[] {"SRO"}, null));
        bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"))
    .get(new String[] {"SRO"}, null);
        if (bxiDisplayMode == null) {
            bxiDisplayMode = "";
        }
        // DOC_NUMBER_EDITABLE decides, through masterComponents, whether codeField can be edited.
        masterComponents.put(codeField, BoolStr.getBoolean(
    new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
            .get(new String[] {"SRO"}, null)));
        docProductClassFormula = DocProductClassColumnsExtender.getFormula("SRO");
        assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");

        return(objs);
    }

    /**
     * Loads the lookup sets, sets the table headers and the TdDataSet key, value and expanded-key
     * layouts of both detail sets, and installs the BXI calc listener. It then applies price
     * visibility and the default panel toggles.
     */
    protected void prepared(Object data) {
        Object[] objs = (Object[])data;
        DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet)objs[0]);
        DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet)objs[1]);
        DataSetHelper.loadFromRecordSet(lookupDataSet, (RecordSet)objs[2]);
        DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet)objs[3]);
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet)objs[4]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet)objs[5]);
        DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet)objs[11]);
        // Only the OTHR, DIPU and DISR receive modes are offered
        RecordSet rs = (RecordSet)((RecordSet)objs[6]).clone();
        // Records are deleted from the end backwards, so each deletion leaves the indices still to
        // visit unchanged. The deletions work on a clone, leaving objs[6] as loaded.
        for(int i=rs.recordCount()-1; i>=0; i--){
            if (rs.getRecord(i).getField("CODE").toString().equals("OTHR")
                 || rs.getRecord(i).getField("CODE").toString().equals("DIPU")
                 || rs.getRecord(i).getField("CODE").toString().equals("DISR")) {
                continue;
            }
            rs.delete(i);
        }
        DataSetHelper.loadFromRecordSet(historyDataSet, rs);
        // The buffer lists the extra columns carried with the product class key.
        // DocProductClassColumnsExtender.extend is given the buffer, and its final content is used
        // in the key columns below.
        StringBuffer additionalColumnsBuffer = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");
        DocProductClassColumnsExtender.extend(this.docProductClassFormula, detailDataSet, additionalColumnsBuffer, null);          
        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        detailTdDataSet.setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=" + additionalColumnsBuffer.toString(),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "EDITION:#*=EDITION_DESC",
            "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
        });
        detailTdDataSet.setValueColumns(new String[] {"QTY=#S", "VAL=S", "DELIV_QTY=#S", "DELIV_VAL=S"});
        detailTdDataSet.setEnabledValueColumns(new String[] {"QTY", "VAL"});
        detailTdDataSet.setExpandedKeyValues((ArrayList)objs[7]);
        detailTdDataSet.setExpandedKeyCaptions((HashMap)objs[8]);
        detailTdDataSet.setExpandedKeyName("SPEC_NUM");
        detailTdDataSet.setDefaultExpandedKeyValue((Variant)objs[9]);
        this.bxiDataSet.getColumn("QTY").setReadOnly(!this.freeProductBxiEnabled);
        StringBuffer additionalColumnsBuffer2 = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");
        additionalColumnsBuffer2.append(";BXI_UNIT_CODE;BXI_UNIT_NAME");
        DocProductClassColumnsExtender.extend(this.docProductClassFormula, bxiDataSet, additionalColumnsBuffer2, null);
        // BULK_PRODUCT_BXI_ENABLED shows the BLK spec columns and turns on bulk entry in the BXI
        // input panel.
        if (this.bulkBxiEnabled) {
            this.bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
            this.bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
            productBxiInputPanel.setBulkBxiEnabled(true);
        }
        // PRODUCT_BXI_DISPLAY_MODE N or B shows SAT_NAME. Mode N also hides the panel's per-spec
        // detail unless free BXI rows are allowed.
        boolean isSatVisible = this.bxiDisplayMode.equalsIgnoreCase("N") || 
                this.bxiDisplayMode.equalsIgnoreCase("B");
        if (isSatVisible) {
            this.bxiDataSet.getColumn("SAT_NAME").setVisible(1);
        }
        boolean qtyVisible = freeProductBxiEnabled || !this.bxiDisplayMode.equalsIgnoreCase("N");
        productBxiInputPanel.setBxiDetailVisible(qtyVisible);
        boxDataSet.setKeyColumns(new String[] {
                        "PROD_CLS_CODE:*=" + additionalColumnsBuffer2.toString(),
                        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                        "EDITION:#*=EDITION_DESC",
                        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME", 
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                        "*=BOX;BOX_QTY;BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
                    });
        // The QTY value spec contains '#' only when qtyVisible is true.
        boxDataSet.setValueColumns(new String[] {"QTY="+(qtyVisible ? "#" : "")+"S"});
        boxDataSet.setEnabledValueColumns(new String[] {"QTY"});
        boxDataSet.setExpandedKeyValues((ArrayList)objs[7]);
        boxDataSet.setExpandedKeyCaptions((HashMap)objs[8]);
        boxDataSet.setExpandedKeyName("SPEC_NUM");
        boxDataSet.setDefaultExpandedKeyValue((Variant)objs[9]);
        try {
            // Any calc listener already on boxDataSet is replaced by a wrapper that calls it first
            // and then computes the box products. For example, BOX 3, QTY$SUM 12 and FNL_PRICE 5
            // give BOX_QTY 36 and BOX_VAL 180.
            final CalcFieldsListener calcListener = boxDataSet.getCalcFieldsListener();
            if (calcListener != null) {
    boxDataSet.removeCalcFieldsListener(calcListener);
            }
            boxDataSet.addCalcFieldsListener(
        new CalcFieldsListener() {
            public void calcFields(ReadRow readRow, DataRow dataRow,
                     boolean isEditingFlag) {
                if (calcListener != null) {
        calcListener.calcFields(readRow, dataRow, isEditingFlag);
                }

                if (readRow.isNull("BOX")) {
        dataRow.setAssignedNull("BOX_QTY");
        dataRow.setAssignedNull("BOX_VAL");
                } else {
        dataRow.setBigDecimal(
                "BOX_QTY",
                readRow.getBigDecimal("BOX").multiply(
            dataRow.getBigDecimal("QTY$SUM")));
        dataRow.setBigDecimal(
                "BOX_VAL",
                readRow
                .getBigDecimal("FNL_PRICE")
                .multiply(dataRow.getBigDecimal("BOX_QTY")));
                }

                            // RCV_BOX_QTY and RCV_BOX_VAL are derived from RCV_BOX in the same
                            // way, and a null RCV_BOX empties both.
                            if (readRow.isNull("RCV_BOX")) {
                                dataRow.setAssignedNull("RCV_BOX_QTY");
                                dataRow.setAssignedNull("RCV_BOX_VAL");
                            } else {
                                dataRow.setBigDecimal(
                                        "RCV_BOX_QTY",
                                        readRow.getBigDecimal("RCV_BOX").multiply(
                                                dataRow.getBigDecimal("QTY$SUM")));
                                dataRow.setBigDecimal(
                                        "RCV_BOX_VAL",
                                        readRow
                                        .getBigDecimal("FNL_PRICE")
                                        .multiply(dataRow.getBigDecimal("RCV_BOX_QTY")));
                            }
            }
        });
        } catch (Exception e) {}
        boxSumLabel.setColumnName("BOX_SUM");
        boxQtySumLabel.setColumnName("BOX_QTY_SUM");
        boxValSumLabel.setColumnName("BOX_VAL_SUM");
        this.bxiDataSet.getColumn("QTY").setReadOnly(false);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet)objs[10]);
        suspendedLabel.setVisible(false);
        cancelledLabel.setVisible(false);
        boolean priceControl =
    BoolStr.getBoolean(SysParameterHelper.getValue("DOC_LOGISTICS_PRICE_VIEW_CONTROL"));
        VariantHolder msg = new VariantHolder();

        // With DOC_LOGISTICS_PRICE_VIEW_CONTROL on, users without the DOC_LOGISTICS_PRICE_VIEW
        // privilege do not see the listed price columns.
        if ( priceControl &&
    !SysUserPaHelper.validate(null, "DOC_LOGISTICS_PRICE_VIEW", Global.UNKNOWN_ID, msg ) ) {
            detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("DISC_RATE").setVisible(0);
            detailDataSet.getColumn("FNL_PRICE").setVisible(0);
            detailDataSet.getColumn("VAL").setVisible(0);

            boxDataSet.getColumn("UNIT_PRICE").setVisible(0);
            boxDataSet.getColumn("DISC_RATE").setVisible(0);
            boxDataSet.getColumn("FNL_PRICE").setVisible(0);
        }
        // doClick runs each check box's listeners as a user click would, so the spread view and
        // the panels are really set up, not just the box ticked.
        if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
            accumulativeBox.doClick();
        }
        if (BoolStr.getBoolean(SysParameterHelper.getValue(
    "PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            assisInputCheck.doClick();
        }
        if (BoolStr.getBoolean(SysParameterHelper.getValue(
                "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
            bxiAssisInputCheck.doClick();
        }

        productInputPanel.setStockLimit(prefixText);
        productBxiInputPanel.setStockLimit(productBxiInputStockLimit);
        productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
        productBxiInputPanel.setFreezeAtWrong(isDirty);

        if (!bxiUnitVisible) {
            this.boxDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            this.boxDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
    }

    /**
     * With BXI_ENABLED on, the detail lines are rebuilt from boxDataSet before saving; otherwise
     * nothing changes. Returning true lets the save continue.
     */
    protected boolean beforeSave() {
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
            boolean oBxiEnabled = true;
            // When getStatus() has the tested bit, BXI_ENABLED is read from getOriginalRow.
            // detailDataSet is reset if BXI was already on, and all its rows are deleted if BXI
            // was just switched on.
            if ((masterDataSet.getStatus() & 2) != 0) {
    DataRow oValue = new DataRow(masterDataSet);
    masterDataSet.getOriginalRow(masterDataSet, oValue);
    oBxiEnabled = BoolStr.getBoolean(oValue.getString("BXI_ENABLED"));
            }
            if (oBxiEnabled) {
    detailDataSet.reset();
            } else {
    detailDataSet.deleteAllRows();
            }
            // The box changes are merged into detailDataSet using the column groups passed: QTY
            // and BOX on the box side, PROD_CLS_ID, COLOR_ID, SPEC_ID and EDITION as match
            // columns, and PROD_ID, PROD_CODE and QTY on the detail side.
            DataSetHelper.mergeTdDeltaToDataSet(
        boxDataSet,
        new String[] {"QTY"},
        new String[] {"BOX"},
        detailDataSet,
        new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
        new String[] {"PROD_ID", "PROD_CODE"},
        new String[] {"QTY"});
        }
        return(true);
    }

    /**
     * Sends only while the info check is ticked. The spread view sends class, color and edition of
     * the current Td row; the flat view sends PROD_ID.
     */
    private void sendPssEvent() {
        if (assisInfoCheck.isSelected()) {
            HashMap pssInfo = new HashMap();
            if (accumulativeBox.isSelected()) {
    pssInfo.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
    pssInfo.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
    pssInfo.put("EDITION", detailTdDataSet.getString("EDITION"));
            } else {
    pssInfo.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }
            pssInfoPanel.sendEvent(pssInfo);
        }
    }

    /**
     * Keeps the pss and input panels' unit scope at the owner plus the current delivering unit,
     * and their warehouse at RCV_WAREH_ID.
     */
    private void syncUnitScope() {
        BigDecimal unitId = Global.UNKNOWN_ID;
        if (!masterDataSet.isNull("DELIV_UNIT_ID")) {
            unitId = masterDataSet.getBigDecimal("DELIV_UNIT_ID");
        }
        // There is nothing to redo when the scope is already filled and the delivering unit has
        // not changed.
        if ((pssInfoPanel.getUnitScope().recordCount() > 0) &&
    (currentUnitId.compareTo(unitId) == 0)) {
            // no need to sync unit scope
        } else {
            // First use seeds the scope with the owner's company and warehouses. Later calls
            // remove only the previous delivering unit's entries, so the owner's stay. For
            // example, switching from unit A to B removes A's company and warehouses and adds B's.
            if (pssInfoPanel.getUnitScope().recordCount() == 0) {
    pssInfoPanel.addCompany(ownerId);
    pssInfoPanel.addWarehouses(ownerId);
            } else {
    pssInfoPanel.removeWarehouses(currentUnitId);
    pssInfoPanel.removeCompany(currentUnitId);
            }
            if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
    pssInfoPanel.addCompany(unitId);
    pssInfoPanel.addWarehouses(unitId);
            }
            pssInfoPanel.refreshUnitScope();
            // Both input panels get the pss panel's scope and refresh, and currentUnitId records
            // the unit now included.
            productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productInputPanel.refreshUnitScope();
            productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productBxiInputPanel.refreshUnitScope();
            currentUnitId = unitId;
        }
        // sync warehouse scope
        if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) && 
    !masterDataSet.isNull("RCV_WAREH_ID")) {
            pssInfoPanel.setUnitId(
        masterDataSet.getBigDecimal("RCV_WAREH_ID"));
            productInputPanel.setUnitId(
        masterDataSet.getBigDecimal("RCV_WAREH_ID"));
            productBxiInputPanel.setUnitId(
        masterDataSet.getBigDecimal("RCV_WAREH_ID"));
        }
    }

    /**
     * With a positive default, the filter's date range ends today and starts days-1 earlier. For
     * example, 7 gives today and the six days before it. Each bound is set only if the filter has
     * that column.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        if(this.defaultDaysInDocFilter > 0) {
            Calendar calendar = Calendar.getInstance();
            String docDateTo = "DOC_DATE#TO_DATE";
            if(filterDataSet.hasColumn(docDateTo) != null) {
                filterDataSet.setDate(docDateTo, new Date(calendar.getTimeInMillis()));
            }
            String docDateFrom = "DOC_DATE#FROM_DATE";
            if(filterDataSet.hasColumn(docDateFrom) != null) {
                calendar.add(Calendar.DATE, -(this.defaultDaysInDocFilter - 1));
                filterDataSet.setDate(docDateFrom, new Date(calendar.getTimeInMillis()));
            }
        }
    }
    /**
     * Cache for applyPrice: priceValue was fetched for price unit currentId, class lastId and
     * receive mode lastCode.
     */
    private BigDecimal currentId=null;
    private String lastCode=null;
    private BigDecimal lastId=null;
    private PriceValue priceValue=null; 

    /**
     * Writes UNIT_PRICE, DISC_RATE and FNL_PRICE of the row from the price source chosen by
     * RCV_MODE, priced for the delivering unit, or for Global.GLOBAL_ID when none is set.
     */
    private void applyPrice(DataSet dataSet) throws Exception {
    BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
    String rcvMode = masterDataSet.getString("RCV_MODE");
    BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
    BigDecimal priceUnitid=Global.GLOBAL_ID;
    if(!masterDataSet.isNull("DELIV_UNIT_ID"))
        priceUnitid=masterDataSet.getBigDecimal("DELIV_UNIT_ID");
	
    // The price is looked up again only when price unit, product class or receiving mode changed
    boolean fail=false;
    // The first call always does a lookup, because the cache fields start null and equals(null) is
    // false.
    if (!priceUnitid.equals(currentId) || !prodClsId.equals(lastId) || !rcvMode.equals(lastCode)) {
        VariantHolder value=new VariantHolder();
        value.value=new PriceValue();
        VariantHolder fault=new VariantHolder();
		
        // DISR uses the sales price and DIPU the purchase price, both with SP, and a failure there
        // throws. Any other mode uses the global retail PB price; a failure there writes price 0,
        // discount 1 and final price 0 instead.
        if(rcvMode.equals("DISR")){
            if(!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                    newStub(SalesPrice.class).get(unitId, priceUnitid, "SP", null, prodClsId, value, fault))
                            throw new Exception((String) fault.value);
        }else if(rcvMode.equals("DIPU")){
            if(!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                    newStub(PurchasePrice.class).get(unitId, priceUnitid, "SP", null, prodClsId, value, fault))
                            throw new Exception((String) fault.value);
        }else{
            if(!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                            newStub(RetailPrice.class).get(unitId, Global.GLOBAL_ID, "PB", prodClsId, value, fault))
                fail=true;
        }		
                if(!fail)
                        priceValue = (PriceValue) value.value;
    }
    // The cache is updated only on success, so a failed retail lookup is retried next time; on
    // failure priceValue keeps its old value and is not used.
    if (!fail) {
        currentId = priceUnitid;
        lastId = prodClsId;
        lastCode = rcvMode;
    }
	
        dataSet.setBigDecimal("UNIT_PRICE", fail ? BigDecimal.ZERO : priceValue.unitPrice);
        dataSet.setBigDecimal("DISC_RATE", fail ? BigDecimal.ONE : priceValue.discountRate);
        dataSet.setBigDecimal("FNL_PRICE", fail ? BigDecimal.ZERO : priceValue.finalPrice);
    }

    /**
     * Returns true when there are no lines, or when the user agrees, in which case both detail
     * sets are emptied. False tells the caller to keep the old value.
     */
    private boolean confirmClearDetail(String message) {
            if (detailDataSet.getRowCount() > 0 || boxDataSet.getRowCount() > 0) {
                if (JOptionPane.showConfirmDialog(this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), message),
                        getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                    return false;

                detailDataSet.deleteAllRows();
                boxDataSet.deleteAllRows();
            }

            return true;
        }

    /**
     * After each master navigation the stock scope follows the new row, but only while the pss or
     * product input panel is showing.
     */
    @Override
    protected void afterNavigate() { 
    super.afterNavigate();

    if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
        syncUnitScope();
    }

    /**
     * Shows or hides the BXI input panel and syncs its unit scope when shown.
     */
    private class BxiAssisInputCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent event) {
            productBxiInputPanel.setVisible(bxiAssisInputCheck.isSelected());
            if (productBxiInputPanel.isVisible()) {
                syncUnitScope();
            }
        }
    }

    /**
     * Inserts one box row with BOX 1 for each record chosen in the multi-select BXI dialog,
     * appended after the last row. bulkBxiEnabled is passed to the dialog as BULK_BXI_ENABLED.
     */
    private class BxiBatchAction extends  AbstractAction {
            BxiBatchAction() {
                super(DataModel.getDefault().getCaption("NEW_LINES"), null);

                if (!Beans.isDesignTime())
                    putValue(SMALL_ICON,
                            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));

                putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
            }

            public void actionPerformed(ActionEvent e) {
                HashMap param = new HashMap();
                param.put("BULK_BXI_ENABLED", bulkBxiEnabled);
	      
                RecordSet batchRecords;
                if ((batchRecords = ProductBxiSelectDialog.select(
                        SpecialReceiptOrderFrame.this, null, param, true, false)) != null) {
                    // A blank new row, with no PROD_CLS_ID, is cancelled rather than posted, so it
                    // is neither validated nor saved.
                    if (boxDataSet.isEditingNewRow() && boxDataSet.isNull("PROD_CLS_ID"))
                        boxDataSet.cancel();
                    else
                        boxDataSet.post();
	    	  
                    boxDataSet.last();
                    for(int i=0; i<batchRecords.recordCount(); i++){	    		  
                        batchRecord = batchRecords.getRecord(i);
	    		  
                        String prodClsCode = batchRecord.getField("PROD_CLS_CODE").getString();
                        BigDecimal colorId = batchRecord.getField("COLOR_ID").getNumber();
                        String edition = batchRecord.getField("EDITION").getString();
                        String eigenString = batchRecord.getField("EGN_STR").getString();
                        String satNum = batchRecord.getField("SAT_NUM").getString();
                        String blkSpecNum = batchRecord.getField("BLK_SPEC_NUM").getString();
	    	  	
                        boxDataSet.insertRow(false);
                        // batchRecord is set again after insertRow, so the PROD_CLS_CODE
                        // validation on the new row uses this record instead of a lookup.
                        batchRecord = batchRecords.getRecord(i);
	    	    
                        boxDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        boxDataSet.setBigDecimal("COLOR_ID", colorId);
                        boxDataSet.setString("EDITION", edition);
                        boxDataSet.setString("EGN_STR", eigenString);
                        // A SAT number or BLK number lets its listener fill the quantities;
                        // otherwise they are filled straight from the eigen string.
                        if (satNum.length() > 0)
                            boxDataSet.setString("SAT_NUM", satNum);
                        else
                            if (blkSpecNum.length() > 0)
                                boxDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                            else
                                SpecHelper.fillInEigenString(eigenString, boxDataSet, "QTY", true);
                        boxDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                        boxDataSet.post();
                    }
                }
            }
        }
    
}
