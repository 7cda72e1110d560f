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

@SuppressWarnings("serial")
public class SpecialReceiptOrderFrame extends MasterDetailFrame {

    public SpecialReceiptOrderFrame() {
        // The location is fixed at the origin here. The size is then recalculated by pack after
        // the components exist.
        this.setBounds(0, 0, 720, 660);
        try {
            // A failure while building the components is only printed. Construction goes on, so
            // the later wiring can run against a partly built frame.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pack();
        UIHelper.enableHyperlink(this.hyperlinkLabel, true);

        // Registered after jbInit so the listener sees the fully bound master data set.
        masterDataSet.addEditListener(new MasterDataSetEditListener());

        // Quantities for the single-product input panel are loaded against detailDataSet. The box
        // input panel below uses boxDataSet instead.
        productInputPanel.quantityLoader =
            new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
        // Input is ignored while the detail table is read-only, so nothing is posted to a document
        // that cannot be edited.
        productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet recordSet) {
                if (!detailTable.isEditable()) {
                    return;
                }

                // Any row still being edited is posted first, so the locate below searches
                // committed rows and the inserts that follow do not collide with a half-finished
                // edit.
                detailDataSet.post();

                DataRow detailKey = new DataRow(detailDataSet, "PROD_CODE");
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();

                for (int i = 0; i < recordSet.recordCount(); ++i) {
                    currentProduct = recordSet.getRecord(i);

                    String prodCode = currentProduct.getField("PROD_CODE")
                        .getString();
                    BigDecimal qty = currentProduct.getField("QTY").getNumber();

                    boolean found = false;

                    detailKey.setString("PROD_CODE", prodCode);
                    // An existing row with the same PROD_CODE is treated as the same line. If
                    // neither accumulative nor overwrite is set, the exception aborts the whole
                    // batch, but rows already handled earlier in the loop stay posted.
                    if (detailDataSet.locate(detailKey, 32)) {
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
                        // If both flags are set, accumulative wins. For example, an existing QTY
                        // of 5 plus an input of 3 gives 8, while overwrite alone gives 3.
                        detailDataSet.setBigDecimal(
                            "QTY",
                            accumulative
                                ? detailDataSet.getBigDecimal("QTY").add(qty)
                                : qty
                        );
                        detailDataSet.post();
                        // Cleared once the existing row is updated, so code reading currentProduct
                        // after this point does not see a stale record for this matched product.
                        currentProduct = null;
                        // Moves the cursor to the row just updated so the table keeps showing the
                        // line that changed.
                        detailDataSet.goToRow(detailDataSet.getRow());
                    }

                    if (!found) {
                        BigDecimal[] prices = null;

                        // Prices are copied from the detail row under the cursor only when the
                        // table shows detailTdDataSet and that row has the same PROD_CLS_ID as the
                        // incoming product. They must be read before insertRow, because the insert
                        // moves the cursor to the new empty row.
                        if (detailTable.getDataSet() == detailTdDataSet &&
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

                        // The value false is passed to insertRow here, unlike the plain append
                        // done elsewhere.
                        detailDataSet.insertRow(false);
                        // Set again after insertRow so currentProduct holds this input record
                        // while the new row's fields are filled in.
                        currentProduct = recordSet.getRecord(i);

                        detailDataSet.setString("PROD_CODE", prodCode);

                        // Copied prices take precedence. applyPrice runs only when nothing was
                        // copied and the table is bound to detailTdDataSet. Otherwise the new row
                        // gets no prices from this code.
                        if (prices != null) {
                            detailDataSet.setBigDecimal("UNIT_PRICE", prices[0]);
                            detailDataSet.setBigDecimal("DISC_RATE", prices[1]);
                            detailDataSet.setBigDecimal("FNL_PRICE", prices[2]);
                        } else if (detailTable.getDataSet() == detailTdDataSet) {
                            try {
                                applyPrice(detailDataSet);
                            } catch (Exception e) {
                                // Any failure from applyPrice is turned into a DataSetException
                                // that carries only the message, and it stops the rest of the
                                // batch.
                                throw new DataSetException(e.getMessage());
                            }
                        }

                        // QTY is set after the prices, and the row is posted at once, so each
                        // input record becomes a committed row before the next one is processed.
                        detailDataSet.setBigDecimal("QTY", qty);
                        detailDataSet.post();
                    }
                }
            }
        };

        // Every optional argument of the box quantity loader is left null, and only boxDataSet is
        // supplied.
        productBxiInputPanel.quantityLoader =
            new ProductBxiInputPanel.DefaultQuantityLoader(
                boxDataSet,
                null,
                null,
                null,
                null,
                null
            );
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            public void input(RecordSet recordSet) {
                // Input is ignored while the box table is not editable.
                if (!bxiTable.isEditable()) {
                    return;
                }

                // As with the detail input, any pending box edit is posted before the batch is
                // matched against existing rows.
                boxDataSet.post();

                // A box line is identified by product class code, color, edition and eigen string
                // together. Two inputs that differ only in SAT_NUM or BLK_SPEC_NUM therefore match
                // the same row.
                DataRow batchKey = new DataRow(
                    boxDataSet, new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"}
                );
                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();

                for (int i = 0; i < recordSet.recordCount(); ++i) {
                    batchRecord = recordSet.getRecord(i);

                    String prodCode = batchRecord
                        .getField("PROD_CLS_CODE").getString();
                    BigDecimal color = batchRecord.getField("COLOR_ID").getNumber();
                    String colorCode = batchRecord.getField("COLOR_CODE").getString();
                    String edition = batchRecord.getField("EDITION").getString();
                    String spec = batchRecord.getField("EGN_STR").getString();
                    // satNumber and blkNumber are later tested with length(), so the input records
                    // must supply non-null strings for these fields.
                    String satNumber = batchRecord.getField("SAT_NUM").getString();
                    String blkNumber = batchRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal bxi = batchRecord.getField("BOX").getNumber();

                    boolean found = false;

                    batchKey.setString("PROD_CLS_CODE", prodCode);
                    batchKey.setBigDecimal("COLOR_ID", color);
                    batchKey.setString("EDITION", edition);
                    batchKey.setString("EGN_STR", spec);
                    if (boxDataSet.locate(batchKey, 32)) {
                        // The duplicate message shows the key as one concatenated string: class
                        // code, color code, edition and spec with no separator.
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
                        // The same rule applies as for details: accumulative adds to BOX,
                        // otherwise the incoming BOX replaces the stored value.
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
                        batchRecord = recordSet.getRecord(i);

                        boxDataSet.setString("PROD_CLS_CODE", prodCode);

                        batchRecord = recordSet.getRecord(i);

                        boxDataSet.setString("PROD_CLS_CODE", prodCode);
                        boxDataSet.setBigDecimal("COLOR_ID", color);
                        boxDataSet.setString("EDITION", edition);
                        boxDataSet.setString("EGN_STR", spec);

                        // SAT_NUM has priority, then BLK_SPEC_NUM. Only when both are empty are
                        // the quantities derived from the eigen string into the QTY columns.
                        if (satNumber.length() > 0) {
                          boxDataSet.setString("SAT_NUM", satNumber);
                        } else if (blkNumber.length() > 0) {
                          boxDataSet.setString("BLK_SPEC_NUM", blkNumber);
                        } else {
                          SpecHelper.fillInEigenString(spec, boxDataSet, "QTY", true);
                        }

                        // BOX is written last, after the spec fill, and then the row is posted.
                        boxDataSet.setBigDecimal("BOX", bxi);
                        boxDataSet.post();
                    }
                }
            }
        };
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each document action hands its own instance to performAction, which tells the base
            // frame which operation was requested.
            performAction(suspendAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(resumeAction);
        }
    }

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
                0,
                3
            ) != 0) {
                return;
            }

            performAction(abolishAction);
        }
    }

    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(closeAction);
        }
    }

    private class ReuseAction extends AbstractAction {
        ReuseAction() {
            super(DataModel.getDefault().getCaption("REUSE"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(reuseAction);
        }
    }

    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            // The icon is loaded only at run time, because resource lookup through the class
            // loader is skipped in a GUI designer.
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
                // The value false is passed to insertRow for the new box line, the same as the
                // input listener does.
                boxDataSet.insertRow(false);
            }
            catch (DataSetException dse) {
                // If exception listeners are registered, the error is reported through them with
                // the box table as the source. Otherwise it is rethrown to the caller.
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

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(redoAction);
        }
    }

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performAction(checkAction);
        }
    }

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
    private JdbTextField serialField;
    private JLabel serialLabel;
    private JdbTextField modelField;
    private JLabel modelLabel;
    private JPanel basicFillerPanel;
    private JLabel memoLabel;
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
    private JCheckBox accumulativeBox;
    private JCheckBox assisInputCheck;
    private JCheckBox bxiAssisInputCheck;
    private JCheckBox assisInfoCheck;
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
    private JMenuItem resumeMenuItem;
    private JMenuItem closeMenuItem2;
    private JMenuItem checkMenuItem;
    private JMenuItem redoMenuItem2;
    private JMenuItem abolishMenuItem2;
    private StorageDataSet booleanDataSet;
    private StorageDataSet historyDataSet;
    private StorageDataSet progressDataSet;
    private StorageDataSet lookupDataSet;
    private StorageDataSet docTypeDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet bxiDataSet;
    private TdDataSet detailTdDataSet;
    private TdDataSet boxDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet satDataSet;
    /**
     * This is the record currently being applied by the product input listener. It is null after
     * an existing row has been updated.
     */
    private Record currentProduct = null;
    private Record lastRecord = null;
    private Record selectedRecord = null;
    private String cachedCode = null;
    /**
     * This is the record currently being applied by the box input listener. It is left pointing at
     * the last record processed.
     */
    private Record batchRecord = null;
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
    private String prefixText;
    private String productBxiInputStockLimit;
    private boolean pendingFlag;
    private boolean isDirty;
    private boolean bxiUnitVisible = false;
    private boolean forceOwnerBinding = false;
    private boolean bindOwnerOnFree = false;
    private boolean freeProductBxiEnabled = true;
    private boolean bulkBxiEnabled = true;
    private String bxiDisplayMode = "";
    private String assortedStockUnitUnbinding = null;
    private String docProductClassFormula;
    /**
     * A value of -1 is the starting value used until it is configured.
     */
    private int defaultDaysInDocFilter = -1;
    /**
     * Read once when the frame is created from the default consumer's environment. It is cast to
     * BigDecimal, so the value stored under OWNER_ID must be a BigDecimal or null.
     */
    private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    /**
     * Created while the fields are initialized, before the constructor body runs, so the action
     * instances exist when the menus and buttons are bound.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private CloseAction closeAction = new CloseAction();
    private ReuseAction reuseAction = new ReuseAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    /**
     * Starts as Global.UNKNOWN_ID rather than null.
     */
    private BigDecimal currentUnitId = Global.UNKNOWN_ID;
    private BigDecimal currentId=null;
    private String lastCode=null;
    private BigDecimal lastId=null;
    private PriceValue priceValue=null; 
    
}
