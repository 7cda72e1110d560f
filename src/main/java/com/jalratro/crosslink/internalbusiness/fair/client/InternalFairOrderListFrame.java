/*
 * Lists the orders placed against one internal fair in a grid that can be grouped by document and
 * by product, drilled into level by level, and edited at product level, then sends changed rows
 * back through the fair order service. Two parallel column sets are kept: a flat detail set that
 * spreadTdDataSet can pivot by spec number, and a box-item set viewed through bxiTdDataSet, and
 * bxiMode decides which one the table, drilling, filtering and flush act on. prepareData loads
 * lookups and parameters off the UI thread, and prepared builds combos, property columns and
 * spread keys from them. The overridden hooks buildFilter, listEntity and afterRefresh apply drill
 * filters, query the list and redraw the breadcrumbs, with drill state shared through
 * filterValues, drillRequested and drillLevel. Column listeners chain price lookups, price
 * derivation and amount recalculation, passing the resolved product through currentProductRecord.
 */
package com.jalratro.crosslink.internalbusiness.fair.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFairOrderList;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class InternalFairOrderListFrame extends SingleDataSetFrame {

    /**
     * A discount-rate edit on a BXI row reaches FNL_PRICE through updatePriceChain. The FNL_PRICE
     * listener fired by that write then recomputes VAL and TAX, while its own updatePriceChain
     * call returns at once because the guard is still set.
     */
    private class BxiDataSetDiscRateColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            updatePriceChain(column);
        }
    }

    /**
     * Runs the price chain before the amounts, so DISC_RATE and VAL are already derived from the
     * new final price when recalcAmounts computes TAX from VAL.
     */
    private class BxiDataSetFnlPriceColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            updatePriceChain(column);
            recalcAmounts(column);
        }
    }

    /**
     * Only MKV depends on the market unit price. Called with this column, recalcAmounts recomputes
     * MKV alone, or clears all three amounts when QTY is null.
     */
    private class BxiDataSetMkUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            recalcAmounts(column);
        }
    }

    /**
     * Handles the QTY column of BXI rows, which has no per-row product lookup and no progress
     * check, unlike the flat-row quantity listener below.
     */
    private class BxiDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            // A quantity change may reprice the row from the price cache or the price service. A
            // failing lookup is only printed, so the amounts below are still recomputed from
            // whatever prices the row already holds.
            try {
                updatePrices(dataSet);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Called with the QTY column, recalcAmounts recomputes VAL, TAX and MKV together, in
            // that order.
            recalcAmounts(column);
        }

        /**
         * In BXI rows the quantity is only rounded to QTY_DIGIT. This path has no progress check
         * and no sign check.
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // For example, with QTY_DIGIT 0, an entry of 2.5 is stored as 3 and an entry of
                // 2.4 as 2.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    /**
     * Only TAX depends on the tax rate, so recalcAmounts recomputes just the TAX step when called
     * with this column.
     */
    private class BxiDataSetTaxRateColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            recalcAmounts(column);
        }
    }

    /**
     * Switching BXI mode discards both data sets and binds the table to the data set for the new
     * mode. In normal mode it binds either the spread view or the flat view.
     */
    private class BxiEnabledCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent evt) {
            // Most methods read bxiMode to choose between bxiTdDataSet and dataSet, so it is
            // updated before any of the steps below.
            bxiMode = bxiCheckBox.isSelected();
            // Spreading by spec only applies to the flat data set, so its check box stays disabled
            // while BXI mode is on.
            spreadCheckBox.setEnabled(!bxiMode);

            productGroupLabel.setVisible(!bxiMode);
            productGroupCombo.setVisible(!bxiMode);

            // Rows loaded under the previous mode belong to the other column set, so both sets are
            // emptied. A refresh is needed before any rows appear again.
            bxiTdDataSet.empty();
            dataSet.empty();

            if (bxiMode) {
                dataSetFilterPanel.setSchema("NORMAL");
                // The table is first set to null so that it fully rebinds, even when the same data
                // set is assigned again.
                listTable.setDataSet(null);
                listTable.setDataSet(bxiTdDataSet);

            } else {
                dataSetFilterPanel.setSchema("NORMAL_BXI");
                if (spreadCheckBox.isSelected()) {
                    spreadTdDataSet.setDataSet(dataSet);
                    listTable.setDataSet(spreadTdDataSet);

                } else {
                    spreadTdDataSet.setDataSet(null);
                    listTable.setDataSet(dataSet);
                }
            }

            // applyColumnVisibility detaches and binds the table once more, so the binding that
            // finally applies is the one it chooses: bxiTdDataSet in BXI mode, and in normal mode
            // the flat or spread view picked by setSpreadMode.
            applyColumnVisibility();
            showStatus();
        }
    }

    /**
     * Ties the per-spec quantities to a SAT. Entering a SAT number copies its spread into the QTY
     * columns.
     */
    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
        /**
         * validate sees the new value before it is stored, so changes made here to other columns
         * of the row are in place when the edit completes.
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (column.getColumnName().equals("SAT_NUM")) {
                // SAT_ID is cleared first, so an empty SAT number leaves the row with no SAT.
                dataSet.setAssignedNull("SAT_ID");
                // An empty SAT number ends the work here, with SAT_ID already cleared, and the
                // per-spec quantity cells keep their current values.
                if (newValue.getString().length() == 0)
                    return;
                // The SAT is looked up within the row's spec group. Its EGN_STR string spreads
                // quantities across the QTY$ spec cells, and the string is also kept on the row so
                // the updating listener can store it for rows that have a SAT.
                Record satRecord = SatHelper.getBySatNumber(
                        dataSet.getString("SPEC_GRP_ID"), newValue.getString());
                String egnStr = satRecord.getField("EGN_STR").getString();
                SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
                dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
                        .getNumber());
                dataSet.setString("EGN_STR", egnStr);

            } else if (column.getColumnName().startsWith("QTY$")) {
                // A manual edit of any QTY$ cell breaks the link to the SAT. When a SAT is set and
                // the new value differs from the stored one, in value or in being null, both
                // SAT_ID and SAT_NUM are cleared, and the updating listener then rebuilds EGN_STR
                // from the quantities.
                if (!dataSet.isNull("SAT_ID")
                        && (newValue.getBigDecimal().compareTo(
                                dataSet.getBigDecimal(column.getColumnName())) != 0 || newValue
                                .isNull() != dataSet.isNull(column
                                .getColumnName()))) {
                    dataSet.setAssignedNull("SAT_ID");
                    dataSet.setAssignedNull("SAT_NUM");
                }
            }
        }
    }

    /**
     * COLOR_CODE is filled per loaded row from COLOR_ID. A row whose color cannot be resolved
     * keeps an empty code, and loading continues. The QTY$ cells are then expanded from the stored
     * EGN_STR.
     */
    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
        @Override
        public void loadRow(int row, ReadWriteRow dataRow) {
            try {
                dataRow.setString("COLOR_CODE", ColorHelper.getByColorId(
                        dataRow.getBigDecimal("COLOR_ID")).getField(
                        "COLOR_CODE").getString());
            } catch (Exception e) {
            }
            // The QTY$ cells are filled from the stored string on every load, so the grid matches
            // the string the service returned. The updating listener writes the string back from
            // those cells when the row is stored.
            SpecHelper.fillInEigenString(dataRow.getString("EGN_STR"), dataRow,
                    "QTY", true);
        }
    }

    /**
     * Runs when a spread key changes. If the class code or the spec number is empty, the row gets
     * no product code. Otherwise the product is looked up, and PROD_CODE is set through the code
     * listener, which reuses currentProductRecord.
     */
    private class BxiTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {
        @Override
        public void validate(TdDataSet sender, ReadWriteRow keys) {
            if (keys.getString("PROD_CLS_CODE").length() == 0
                    || keys.getString("SPEC_NUM").length() == 0) {
                sender.getDataSet().setAssignedNull("PROD_CODE");
                return;
            }
            // The product key is class code, color code, the spec number prefixed with "#", and
            // edition. The same key is built in the flat quantity validator and in the spread key
            // validator below.
            VariantHolder listHolder = new VariantHolder();
            listHolder.value = new TransientRecordSet();
            VariantHolder errorHolder = new VariantHolder();
            try {
                if (!ProductHelper.getByNumberEr(
                        productUnitCode,
                        productParams,
                        new Object[] {
                                keys.getString("PROD_CLS_CODE"),
                                keys.getString("COLOR_CODE"),
                                new StringBuilder("#").append(
                                        keys.getString("SPEC_NUM")).toString(),
                                keys.getString("EDITION") }, false, null,
                        listHolder, errorHolder)) {
                    // The service message becomes the exception text. The catch below rethrows it
                    // as a DataSetException, which rejects the key edit.
                    throw new Exception((String) errorHolder.value);
                }
                // The first returned record is taken as the match and left in currentProductRecord
                // for later use by the code and price steps.
                currentProductRecord = ((RecordSet) listHolder.value)
                        .getRecord(0);
                sender.getDataSet().setString(
                        "PROD_CODE",
                        currentProductRecord.getField("PROD_CODE").getString());

            } catch (Exception e) {
                throw new DataSetException(e.getMessage());
            }
        }
    }

    private class DataSetDiscRateColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * A discount-rate edit on a flat row reaches FNL_PRICE through updatePriceChain, and the
         * FNL_PRICE listener fired by that write recomputes VAL and TAX.
         */
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            updatePriceChain(column);
        }
    }

    private class DataSetFnlPriceColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * The chain runs first, so DISC_RATE is consistent with the new final price before VAL,
         * TAX and MKV are recomputed from it.
         */
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            updatePriceChain(column);
            recalcAmounts(column);
        }
    }

    private class DataSetMkUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Only MKV depends on the market unit price, so recalcAmounts recomputes just MKV for this
         * column.
         */
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            recalcAmounts(column);
        }
    }

    /**
     * Resolves a product code into the row's product attributes. An empty code clears every
     * dependent column.
     */
    private class DataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // newValue is the code about to be stored. An empty code nulls all product-derived
            // columns, so the row no longer points at a product.
            String productCode = newValue.getString();
            if (productCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");

            } else {
                // Normally a key-validate listener has already found the product and stored it in
                // currentProductRecord. This lookup only runs for a code entered directly. The
                // code is then replaced with its canonical form.
                if (currentProductRecord == null) {
                    VariantHolder recordSetHolder = new VariantHolder();
                    recordSetHolder.value = new TransientRecordSet();
                    VariantHolder errorHolder = new VariantHolder();
                    // The code string alone is the lookup key here, with this frame passed as the
                    // parent for the helper.
                    if (!ProductHelper.getByNumberEr(productUnitCode,
                            productParams, productCode, true,
                            InternalFairOrderListFrame.this, recordSetHolder,
                            errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }
                    currentProductRecord = ((RecordSet) recordSetHolder.value)
                            .getRecord(0);
                    newValue.setString(currentProductRecord.getField(
                            "PROD_CODE").getString());
                }
                try {
                    // The product attributes are copied inside validate, so they are already on
                    // the row when the new PROD_CODE itself is stored.
                    dataSet.setBigDecimal("PROD_ID", currentProductRecord
                            .getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID", currentProductRecord
                            .getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE", currentProductRecord
                            .getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME", currentProductRecord
                            .getField("PROD_NAME").getString());
                    dataSet.setBigDecimal("QTY_DIGIT", currentProductRecord
                            .getField("QTY_DIGIT").getNumber());
                    dataSet.setBigDecimal("COLOR_ID", currentProductRecord
                            .getField("COLOR_ID").getNumber());
                    dataSet.setString("SPEC_GRP_ID", currentProductRecord
                            .getField("SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("SPEC_ID", currentProductRecord
                            .getField("SPEC_ID").getNumber());
                    dataSet.setString("EDITION", currentProductRecord.getField(
                            "EDITION").getString());

                    // Prices are refreshed only when the row belongs to the main data set and the
                    // table shows that data set directly. In spread mode the spread data set
                    // drives the edit instead.
                    if (dataSet == InternalFairOrderListFrame.this.dataSet
                            && listTable.getDataSet() == InternalFairOrderListFrame.this.dataSet) {
                        updatePrices(dataSet);
                    }

                } finally {
                    // The shared record is always cleared, so a stale product can never be applied
                    // to the next row.
                    currentProductRecord = null;
                }
            }
        }
    }

    /**
     * Handles QTY on flat rows. The quantity edit is checked and rounded in validate, and changed
     * then reprices the row and recomputes the amounts.
     */
    private class DataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            // A failed price lookup is printed and skipped, so the amount step below still runs
            // with the prices already on the row.
            try {
                updatePrices(dataSet);

            } catch (Exception e) {
                e.printStackTrace();
            }
            recalcAmounts(column);
        }

        /**
         * Quantity edits are accepted only for documents whose PROGRESS is null or "PG" and that
         * are not cancelled. Before rounding, the product built from class, color, "#" plus spec
         * number, and edition must exist. Otherwise the lookup error is raised as a
         * DataSetException.
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // A null quantity passes this validator unchecked. recalcAmounts then clears VAL, TAX
            // and MKV for the row.
            if (!newValue.isNull()) {
                if ((!dataSet.getString("PROGRESS").equals("PG") &&
                    !dataSet.isNull("PROGRESS")) || dataSet.getString("CANCELLED").equals("T")) {
                   throw new DataSetException(MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_OBJECT_CAN_NOT_BE_MODIFIED"), 
                            DataModel.getDefault().getCaption("IBI"), dataSet.getString("IBI_NUM")));
                }
                try {
                    // Only the success of this lookup matters. The returned product record is
                    // discarded, and currentProductRecord is not touched here.
                    VariantHolder listHolder = new VariantHolder();
                    listHolder.value = new TransientRecordSet();
                    VariantHolder errorHolder = new VariantHolder();
                    if (!ProductHelper.getByNumberEr(
                            productUnitCode,
                            productParams,
                            new Object[] {
                                    dataSet.getString("PROD_CLS_CODE"),
                                    dataSet.getString("COLOR_CODE"),
                                    new StringBuilder("#").append(
                                            dataSet.getString("SPEC_NUM"))
                                            .toString(),
                                    dataSet.getString("EDITION") }, false, null,
                            listHolder, errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }

                } catch (Exception e) {
                    throw new DataSetException(e.getMessage());
                }

                // The quantity is rounded half-up to the product's QTY_DIGIT decimals. For
                // example, with 2 digits, 1.005 becomes 1.01.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
                // The sign is checked after rounding. With 2 digits, -0.004 rounds to 0.00 and is
                // therefore accepted.
                if (!negativeQtyAllowed && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("IBI_DTL.QTY"), 0));
                }
            }
        }
    }

    /**
     * Only TAX depends on the tax rate, so recalcAmounts recomputes just that amount.
     */
    private class DataSetTaxRateColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            recalcAmounts(column);
        }
    }

    /**
     * A unit-price change reruns the price chain. The FNL_PRICE write there fires the final-price
     * listener, which then recomputes VAL and TAX.
     */
    private class DataSetUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            updatePriceChain(column);
        }
    }

    /**
     * Steps back one level on the document axis. drillTo, with a null target, works out the level
     * to return to from the current grouping and drillLevel.
     */
    private class DocDeleteAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            drillTo(true, null);
        }
    }

    /**
     * A document grouping change reshapes the columns. applyColumnVisibility also unbinds the
     * table and empties the loaded flat rows.
     */
    private class DocGroupComboItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            applyColumnVisibility();
        }
    }

    /**
     * Drills one level deeper from the current row, on both the document axis and the product
     * axis. The values of the current row become filters for the next refresh.
     */
    private class DrillInAction extends AbstractAction {
        /**
         * The caption and tooltip come from the resource bundle. The icon is loaded only at run
         * time, so the action can be created in a design tool without the image resource.
         */
        DrillInAction() {
            super(resourceBundle.getString("DRILL_IN"));
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/analyze.png")));
            }
            putValue(SHORT_DESCRIPTION, resourceBundle.getString("DRILL_IN"));
        }

        public void actionPerformed(ActionEvent e) {
            // drillLevel records single-item drills. A value of -1 means drilled to one document,
            // 1 means drilled to one product, 2 means both, and 0 means neither. Once the level is
            // 2 there is nowhere deeper to go.
            DataSet targetDataSet = bxiMode ? bxiTdDataSet : dataSet;

            // Without a current row there are no values to drill on, so the action does nothing.
            if (targetDataSet.rowCount() == 0) {
                return;
            }
            // The combos hold CodeValue items whose code is "" for the blank first entry, so an
            // empty code means no grouping on that axis.
            String docGroup = ((CodeValue) docGroupCombo.getSelectedItem()).code
                    .toString();
            String productGroup = ((CodeValue) productGroupCombo
                    .getSelectedItem()).code.toString();

            if (drillLevel == 2) {
                return;
            }
            // The two target groups stay empty when their axis does not move. filterKey names the
            // column whose current-row value restricts the next list.
            String targetDocGroup = "";
            String targetProductGroup = "";
            String oldFilterKey = "";
            String filterKey = "";

            // The document axis steps from none to RCV_WAREH, and from RCV_WAREH to DOC filtered
            // by warehouse. At DOC the drill narrows to the row's document: 0 becomes -1, and 1
            // becomes 2.
            if (docGroup.equals("DOC")) {
                // The row's IBI_NUM and UNIT_ID both become equality conditions in buildFilter,
                // IBI_NUM as a string and UNIT_ID as a number.
                filterValues.put("IBI_NUM",
                        targetDataSet.getString("IBI_NUM"));
                filterValues.put("UNIT_ID",
                        targetDataSet.getBigDecimal("UNIT_ID"));
                drillLevel = drillLevel == 0 ? -1
                        : drillLevel == -1 ? -1 : 2;

            } else if (docGroup.length() == 0) {
                // From no document grouping, the first step is RCV_WAREH, with no filter yet
                // because nothing has been narrowed.
                targetDocGroup = "RCV_WAREH";
            } else {
                targetDocGroup = "DOC";
                String warehIdKey = "RCV_WAREH_ID";
                // The warehouse id is stored as a BigDecimal, which is what buildFilter casts to
                // in its numeric branch.
                filterValues.put(warehIdKey,
                        targetDataSet.getBigDecimal(warehIdKey));
            }

            // The product axis steps BRAND → PROD_CAT → PROD_CLS → PRODUCT. Each step filters on
            // the id of the level being left. At PRODUCT in flat mode, the drill narrows to one
            // product: 0 becomes 1, and -1 becomes 2.
            if (productGroup.equals("BRAND")) {
                targetProductGroup = "PROD_CAT";
                filterKey = "BRAND_ID";

            } else if (productGroup.equals("PROD_CAT")) {
                targetProductGroup = "PROD_CLS";
                filterKey = "PROD_CAT_ID";

            } else if (productGroup.length() == 0) {
                // From no product grouping, the first step is BRAND, again with no filter because
                // nothing has been narrowed yet.
                targetProductGroup = "BRAND";

            } else if (productGroup.equals("PRODUCT")) {
                // In spread mode one row covers a whole product class, so the drill filters by
                // class and does not count as a single-product drill.
                if (spreadCheckBox.isEnabled() && spreadCheckBox.isSelected()) {
                    filterKey = "PROD_CLS_ID";

                } else {
                    filterKey = "PROD_ID";
                    drillLevel = drillLevel == 0 ? 1
                            : drillLevel == 1 ? 1 : 2;
                }

            } else {
                targetProductGroup = "PRODUCT";
                filterKey = "PROD_CLS_ID";
            }

            if (filterKey.length() > 0) {
                // The filter value keeps the column's type: a string for string columns, a
                // BigDecimal otherwise. buildFilter depends on this.
                filterValues.put(filterKey, targetDataSet.getColumn(filterKey)
                        .getDataType() == Variant.STRING ? targetDataSet
                        .getString(filterKey) : targetDataSet
                        .getBigDecimal(filterKey));
            }

            // All filter values are read from the current row before either combo changes, because
            // the combo listeners empty the rows those values come from.
            if (targetDocGroup.length() > 0) {
                // When the selection changes, DocGroupComboItemListener runs
                // applyColumnVisibility, which empties the flat rows before the refresh below
                // reloads them.
                docGroupCombo.setSelectedItem(new CodeValue(targetDocGroup,
                        DataModel.getDefault().getCaption(targetDocGroup)));
            }

            if (targetProductGroup.length() > 0) {
                // The combo has a blank first entry, so the record set position is shifted by one.
                // A code that is not found gives -1 + 1, which selects the blank entry.
                productGroupCombo.setSelectedIndex(productGroupRecordSet
                        .locate(0, "CODE", targetProductGroup, 32) + 1);
            }

            // drillRequested makes the refresh apply filterValues, and lets refreshDrillView draw
            // the breadcrumb labels.
            drillRequested = true;
            // The refresh is started through the action object itself, so it takes the same path
            // as the toolbar refresh button.
            refreshAction.actionPerformed(new ActionEvent(refreshAction,
                    0,
                    (String) refreshAction.getValue("ActionCommandKey")));
            showStatus();
        }
    }

    private class FinishAction extends AbstractAction {
        FinishAction() {
            // The caption and tooltip use the data-model caption for FINISH, and the icon is
            // loaded only at run time.
            super(DataModel.getDefault().getCaption("FINISH"), (Icon) null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/stop.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("FINISH"));
        }

        /**
         * Resolves the default warehouse for the owner. If none is found, nothing happens.
         * Otherwise the participant is closed on the worker thread, and the hook reloads the
         * finished state.
         */
        public void actionPerformed(ActionEvent e) {
            Object docId = null;
            VariantHolder listFlag = new VariantHolder();
            VariantHolder sysUnitRecordSetHolder = new VariantHolder();
            sysUnitRecordSetHolder.value = new TransientRecordSet();
            try {
                // The owner's default warehouse number and ownerId are the lookup key. The holder
                // starts as an empty record set, so a failed call leaves zero records and the
                // return below ends the action.
                if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
                        .newStub(Warehouse.class).get(new Object[] { defaultWarehouseNumber, ownerId },
                        sysUnitRecordSetHolder, listFlag)) {
                    throw new Exception((String) listFlag.value);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            RecordSet sysUnitRecordSet = (RecordSet) sysUnitRecordSetHolder.value;
            if (sysUnitRecordSet.recordCount() == 0)
                return;
            docId = sysUnitRecordSet.getRecord(0).getField("WAREH_ID").getNumber();
            // The warehouse id reaches the worker through init, because an anonymous class cannot
            // declare a constructor that takes it.
            worker.setWorker(new WireWorker.Worker() {
                private BigDecimal warehId;

                public WireWorker.Worker init(Object warehouseId) {
                    warehId = (BigDecimal) warehouseId;
                    return this;
                }

                public Object work() throws Throwable {
                    InternalFair internalFair = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(InternalFair.class);
                    VariantHolder listFlag = new VariantHolder();
                    // tfrNum is read when work runs, not when the action starts, so the fair
                    // selected at that moment is the one whose participant is closed.
                    if (!internalFair.closeParticipant(tfrNum, warehId, "*",
                            listFlag)) {
                        throw new Exception((String) listFlag.value);
                    }
                    return null;
                }
            }.init(docId));

            // The hook refreshes tfrFinished, which showStatus uses to disable the finish action
            // once this participant has finished.
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object obj) {
                    loadTfrFinished();
                    showStatus();
                }
            });
            worker.start();
        }
    }

    /**
     * Breadcrumb labels are named "DOC,<level>" or "PROD,<level>". Double-clicking a label jumps
     * back to that level. Clicking the current level does nothing.
     */
    private class LabelMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent evt) {
            // Label names are split on "," into the axis, DOC or PROD, and the grouping code of
            // that level.
            if (evt.getClickCount() >= 2) {
                String[] nameParts = ((JLabel) evt.getComponent()).getName().split(",");
                String docGroup = ((CodeValue) docGroupCombo.getSelectedItem()).code
                        .toString();
                String productGroup = ((CodeValue) productGroupCombo
                        .getSelectedItem()).code.toString();

                String target = "";

                if (nameParts[0].equals("PROD")) {
                    if (nameParts[1].equals(productGroup)) {
                        return;
                    }
                    // Leaving product-level narrowing keeps only document narrowing: 2 becomes -1,
                    // -1 stays -1, and anything else becomes 0.
                    drillLevel = drillLevel == 2 ? -1 : drillLevel == -1 ? -1
                            : 0;

                    // The new grouping is one level below the clicked label. BRAND leads to
                    // PROD_CAT, PROD_CAT to PROD_CLS, and anything else to PRODUCT, so the clicked
                    // level becomes the filter in drillTo.
                    if (nameParts[1].equals("BRAND")) {
                        target = "PROD_CAT";

                    } else if (nameParts[1].equals("PROD_CAT")) {
                        target = "PROD_CLS";

                    } else {
                        target = "PRODUCT";
                    }

                } else {
                    if (nameParts[1].equals(docGroup)) {
                        return;
                    }
                    // Leaving document-level narrowing keeps only product narrowing: 2 becomes 1,
                    // 1 stays 1, and anything else becomes 0.
                    drillLevel = drillLevel == 2 ? 1 : drillLevel == 1 ? 1 : 0;
                    // Any document label that is not the current grouping leads to the DOC
                    // grouping, filtered by the row's warehouse in drillTo.
                    target = "DOC";
                }
                // With a non-null target, drillTo keeps the parent-level filter of that target and
                // selects it in the combo before refreshing.
                drillTo(nameParts[0].equals("DOC"), target);
            }
        }
    }

    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent evt) {
            if (evt.getClickCount() >= 2) {
                // Double-clicking a row drills in exactly as the toolbar button does.
                // DrillInAction sets drillRequested again itself before it refreshes.
                drillRequested = true;
                drillInAction.actionPerformed(new ActionEvent(drillInAction,
                        0,
                        (String) drillInAction.getValue("ActionCommandKey")));
            }
        }
    }

    private class ProdDeleteAction extends AbstractAction {
        /**
         * Steps back one level on the product axis, with drillTo working out the target from the
         * current grouping and drillLevel.
         */
        public void actionPerformed(ActionEvent e) {
            drillTo(false, null);
        }
    }

    private class ProductGroupByComboItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Rows loaded for the old grouping are dropped from whichever data set the table
            // currently shows. applyColumnVisibility then reshapes the columns and empties the
            // flat data set as well.
            listTable.getDataSet().emptyAllRows();
            applyColumnVisibility();
            showStatus();
        }
    }

    private class ProportionCheckAction extends AbstractAction {
        ProportionCheckAction() {
            super(resourceBundle.getString("PROPORTION_CHECK"), (Icon) null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/check.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    resourceBundle.getString("PROPORTION_CHECK"));
        }

        public void actionPerformed(ActionEvent e) {
        }
    }

    private class SpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Switches the table between the spec-pivoted view and the flat rows, and refreshes
            // the action states.
            setSpreadMode(spreadCheckBox.isSelected());
        }
    }

    /**
     * This is the same key check as for the BXI set, applied to the spread data set of the normal
     * list.
     */
    private class TdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {

        /**
         * Runs when a spread key changes. An empty class code or spec number leaves the row
         * without a product code. Otherwise the product is looked up from class, color, "#" plus
         * spec number, and edition.
         */
        public void validate(TdDataSet sender, ReadWriteRow keys) {
            if (keys.getString("PROD_CLS_CODE").length() == 0
                    || keys.getString("SPEC_NUM").length() == 0) {
                sender.getDataSet().setAssignedNull("PROD_CODE");
                return;
            }

            VariantHolder listHolder = new VariantHolder();
            listHolder.value = new TransientRecordSet();

            VariantHolder errorHolder = new VariantHolder();
            try {
                if (!ProductHelper.getByNumberEr(
                        productUnitCode,
                        productParams,
                        new Object[] {
                                keys.getString("PROD_CLS_CODE"),
                                keys.getString("COLOR_CODE"),
                                new StringBuilder("#").append(
                                        keys.getString("SPEC_NUM")).toString(),
                                keys.getString("EDITION") }, false, null,
                        listHolder, errorHolder)) {
                    // The service message becomes the exception text, which the catch below
                    // rethrows as a DataSetException so the key edit is rejected.
                    throw new Exception((String) errorHolder.value);
                }

                // The first returned record is taken as the match and kept in currentProductRecord
                // for the PROD_CODE validator.
                currentProductRecord = ((RecordSet) listHolder.value)
                        .getRecord(0);

                // Writing PROD_CODE on the underlying flat data set fires
                // DataSetProdCodeColumnChangeListener. It copies the attributes of
                // currentProductRecord into the row and then clears the record.
                sender.getDataSet().setString(
                        "PROD_CODE",
                        currentProductRecord.getField("PROD_CODE").getString());

            } catch (Exception e) {
                throw new DataSetException(e.getMessage());
            }
        }
    }

    /**
     * Changing the fair discards the loaded rows and rereads whether the fair is point-controlled.
     */
    private class TfrNameComboItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Rows loaded for the previous fair are discarded, so nothing from another fair can be
            // saved under the new tfrNum.
            bxiTdDataSet.empty();
            dataSet.empty();
            tfrNum = ((CodeValue) tfrNameCombo.getSelectedItem()).code
                    .toString();
            tfrPtsControlled = false;
            // The null check covers calls made before prepared has assigned tfrRecordSet. A fair
            // that cannot be located leaves tfrPtsControlled false.
            int row = tfrRecordSet != null ? tfrRecordSet.locate(0,
                    "TFR_NUM", tfrNum, 0) : -1;
            if (row >= 0) {
                Record tfrRecord = tfrRecordSet.getRecord(row);
                // PTS_CTRL is the only fair attribute read here. When it is true, showStatus keeps
                // the finish action disabled.
                tfrPtsControlled = BoolStr.getBoolean(tfrRecord.getField(
                        "PTS_CTRL").getString());
            }

            showStatus();
        }
    }

    /**
     * Texts such as the title, the drill and proportion-check captions, and the absent-product
     * label come from the Res bundle in this class's package.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(InternalFairOrderListFrame.class.getPackage().getName()
                    + ".Res");

    private DrillInAction drillInAction = new DrillInAction();

    DocDeleteAction docBackAction = new DocDeleteAction();

    private ProdDeleteAction productBackAction = new ProdDeleteAction();

    private FinishAction finishAction = new FinishAction();

    private ProportionCheckAction proportionCheckAction = new ProportionCheckAction();

    private JLabel cancelledProductLabel;

    private JComboBox cancelledProductCombo;

    private JLabel absentProductLabel;

    private JComboBox absentProductCombo;

    private JLabel docGroupLabel;

    private JComboBox docGroupCombo;

    private JLabel productGroupLabel;

    private JComboBox productGroupCombo;

    private JPanel filterFillerPanel;

    private JCheckBox spreadCheckBox;

    private JCheckBox bxiCheckBox;

    private JLabel tfrNameLabel;

    private JComboBox tfrNameCombo;

    private JButton proportionCheckButton;

    private JButton finishButton;

    private JPanel footerFillerPanel;

    private JdbLabel valueSumLabel;

    private JLabel valueLabel;

    private JdbLabel qtySumLabel;

    private JLabel qtyLabel;

    private JButton drillInButton;

    private JPanel bxiPanel;

    private JPanel productLabelPanel;

    private JPanel docLabelPanel;

    private JButton docBackButton;

    private JLabel docInfoLabel;

    private JButton productBackButton;

    private JLabel productInfoLabel;

    private JPanel docFillerPanel;

    private JPanel productFillerPanel;
    private StorageDataSet brandDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet prodCatDataSet;
    private StorageDataSet cancelledDataSet;
    /**
     * Storage for box-item rows. bxiTdDataSet wraps it and is the set that the table, the drilling
     * code and flushEntity use in BXI mode.
     */
    private StorageDataSet bxiDataSet;
    /**
     * Pivot view over dataSet that spreads spec numbers into columns. It is bound to dataSet only
     * while spread mode is on.
     */
    private TdDataSet spreadTdDataSet;
    /**
     * View over bxiDataSet that carries the SAT, key and load-row listeners. It stays bound to
     * bxiDataSet for the life of the frame.
     */
    private TdDataSet bxiTdDataSet;
    /**
     * Open, checked fairs loaded in prepareData. It backs the fair combo and the PTS_CTRL lookup
     * in the fair combo listener.
     */
    private RecordSet tfrRecordSet;
    /**
     * SysCode records for PROD_GRP_BY. Their positions, shifted by one for the blank entry, map
     * codes to indexes in the product grouping combo.
     */
    private RecordSet productGroupRecordSet;

    /**
     * The latest BXI list result, stored by listEntity and loaded into bxiTdDataSet by
     * afterRefresh.
     */
    private RecordSet bxiRecordSet = null;

    /**
     * Hands a resolved product from a key lookup to the PROD_CODE validator and to the "TP" price
     * path. The PROD_CODE validator resets it to null.
     */
    private Record currentProductRecord = null;
    /**
     * The IBI_PRICE_SOURCE parameter in upper case. The value "TP" makes updatePrices take prices
     * from the product record instead of the retail price service.
     */
    private String priceSource = "";

    /**
     * Re-entry guard for updatePriceChain. It is non-null only while a chain started by one column
     * edit is running.
     */
    private String currentColumnName = null;
    private String propertyFieldList;
    /**
     * The "+"-separated PROD_CLS field list taken from propertyFieldList in prepared. It drives
     * the extra property columns, their visibility and the spread keys.
     */
    private String prodClsPropertyFields;
    /**
     * User default warehouse number. The finish action looks up its warehouse by it, and
     * loadTfrFinished uses it as the participant number.
     */
    private String defaultWarehouseNumber;
    /**
     * Number of the selected fair. It is passed to list, flush, closeParticipant and
     * listParticipant, and is empty until a fair is selected.
     */
    private String tfrNum = "";
    /**
     * Fair number to preselect in the fair combo. If it matches no fair, the first fair is
     * selected.
     */
    private String defaultFairNumber;
    private String productUnitCode = null;
    /**
     * Cache keys of the last price lookup. They are compared with the current row's warehouse and
     * product class to decide whether to fetch again.
     */
    private BigDecimal lastWarehId = null;
    private BigDecimal lastProdClsId = null;
    private BigDecimal ownerId = null;
    /**
     * Set from user privileges in checkPrivileges. orderAllowed gates quantity editing, and
     * closeAllowed gates the finish action.
     */
    private boolean orderAllowed;
    private boolean closeAllowed;
    /**
     * Whether this user's warehouse has finished the current fair. It is set by loadTfrFinished,
     * and true when no participant row is found.
     */
    private boolean tfrFinished;
    private boolean bxiMode = false;
    /**
     * Read from the patterned DOC_NEGATIVE_QUANTITY_ALLOWED parameter. When false, the flat
     * quantity validator rejects values below zero.
     */
    private boolean negativeQtyAllowed = false;
    /**
     * Per property field: slot 0 holds "SYS_CODE" or the column name itself, slot 1 the code type
     * or name prefix, slot 2 the lookup key column, and slot 3 the lookup display column.
     */
    private HashMap<String, String[]> fieldConfigs = new HashMap<String, String[]>();
    /**
     * Column definitions of dataSet in display order. prepared inserts property columns into it
     * and reassigns the data set's columns from it.
     */
    private ArrayList<Column> columnList = new ArrayList<Column>();
    /**
     * Cached unit and market prices from the last lookup. A null unitPriceValue forces the next
     * updatePrices call to look up prices again.
     */
    private PriceValue unitPriceValue = null;
    private PriceValue mkPriceValue = null;
    /**
     * Extra parameters passed through to every ProductHelper product lookup.
     */
    private HashMap<String, Object> productParams = null;
    /**
     * Checked in buildFilter for the substrings "DOC" and "PROD_CLS", which restrict editing.
     */
    private String filterCodes;
    /**
     * Set just before a drill refresh. refreshDrillView shows the breadcrumbs when it is set and
     * clears it in its finally block.
     */
    private boolean drillRequested = false;
    /**
     * Current-row values keyed by column name, captured while drilling. buildFilter turns them
     * into conditions, and refreshDrillView clears them after the refresh.
     */
    private HashMap<String, Object> filterValues = new HashMap<String, Object>();
    /**
     * Single-item drill state: 0 none, -1 one document, 1 one product, 2 both.
     */
    private int drillLevel = 0;
    /**
     * Parallel arrays listed from the top level down: grouping codes and the column whose value
     * labels each level in the breadcrumbs.
     */
    private String[] docGroupCodes;
    private String[] productGroupCodes;
    private String[] docGroupColumns;
    private String[] productGroupColumns;
    /**
     * Set by buildFilter from the active filters. showStatus uses it together with the grouping
     * and privilege to make QTY or BOX editable.
     */
    private boolean editAllowed = true;
    /**
     * Enables the absent-product inclusion combo.
     */
    private boolean detailViewAllowed = false;
    /**
     * True when the selected fair has PTS_CTRL set, which keeps the finish action disabled.
     */
    private boolean tfrPtsControlled = false;

    /**
     * Builds columns and components, then attaches the BXI edit listeners. An exception during
     * construction is printed and the frame is still packed.
     */
    public InternalFairOrderListFrame() {
        setBounds(0, 0, 800, 400);
        try {
            // buildDataSets creates bxiTdDataSet, so it has to run before the edit listeners below
            // are attached to it.
            buildDataSets();
            // Edits made while loading is true (during cancel and reset) do not mark the frame as
            // modified.
            bxiTdDataSet.addEditListener(new EditAdapter() {
                public void modifying(DataSet set) {
                    if (loading) {
                        return;
                    }
                    setModified(true);
                }
            });
            bxiTdDataSet.addEditListener(new EditAdapter() {
                // Before a BXI row is stored, UNIT_QTY takes the per-spec total. A row without a
                // SAT gets its EGN_STR rebuilt from its quantities. A row with a SAT keeps its SAT
                // string with the owner part stripped.
                public void updating(DataSet set, ReadWriteRow row, ReadRow oldRow) throws Exception {
                    if (loading) {
                        return;
                    }
                    row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
                    row.setString("EGN_STR",
                            row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY")
                            : SpecHelper.stripEigenStringOwner(row.getString("EGN_STR")));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sizes the frame to the preferred sizes set in buildDataSets, which replaces the bounds
        // given above.
        pack();
    }

    /**
     * Defines the flat and BXI column sets, wires their listeners, and adds the filter, toolbar,
     * breadcrumb and footer components. Columns are later looked up by the part of the model after
     * the dot, for example N1 as IBI_NUM and N2 as PROGRESS.
     */
    private void buildDataSets() throws Exception {
        // These lookup sets start empty. Pick lists reference them now, and prepared fills them
        // with the loaded records.
        brandDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        prodCatDataSet = new StorageDataSet();
        cancelledDataSet = new StorageDataSet();

        Column UNIT_ID = new Column();
        UNIT_ID.setVisible(0);
        UNIT_ID.setModel("IBI.UNIT_ID");

        Column UNIT_CODE = new Column();
        UNIT_CODE.setVisible(0);
        UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");

        Column UNIT_NAME = new Column();
        UNIT_NAME.setVisible(0);
        UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");

        Column N1 = new Column();
        N1.setModel("IBI.IBI_NUM");
        N1.setEditable(false);

        Column N2 = new Column();
        N2.setModel("IBI.PROGRESS");
        N2.setVisible(0);

        Column RCV_WAREH_ID = new Column();
        RCV_WAREH_ID.setVisible(0);
        RCV_WAREH_ID.setModel("IBI.RCV_WAREH_ID");

        Column RCV_WAREH_NUM = new Column();
        RCV_WAREH_NUM.setModel("RCV_WAREH.RCV_WAREH_NUM");
        RCV_WAREH_NUM.setEditable(false);

        Column RCV_WAREH_NAME = new Column();
        RCV_WAREH_NAME.setModel("RCV_WAREH.RCV_WAREH_NAME");
        RCV_WAREH_NAME.setEditable(false);

        Column PROD_CLS_ID = new Column();
        PROD_CLS_ID.setVisible(0);
        PROD_CLS_ID.setModel("PROD_CLS.PROD_CLS_ID");

        Column PROD_CLS_CODE = new Column();
        PROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");
        PROD_CLS_CODE.setEditable(false);

        Column PROD_ID = new Column();
        PROD_ID.setVisible(0);
        PROD_ID.setModel("IBI_DTL.PROD_ID");

        Column PROD_CODE = new Column();
        PROD_CODE.setModel("PRODUCT.PROD_CODE");
        // The validator is attached even though the column is read-only in the grid, because the
        // spread key validator writes PROD_CODE in code.
        PROD_CODE.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
        PROD_CODE.setEditable(false);

        Column PROD_NAME = new Column();
        PROD_NAME.setModel("PROD_CLS.PROD_NAME");
        PROD_NAME.setEditable(false);

        Column QTY_DIGIT = new Column();
        QTY_DIGIT.setVisible(0);
        QTY_DIGIT.setModel("PROD_CLS.QTY_DIGIT");

        Column PROD_CAT_ID = new Column();
        PROD_CAT_ID.setVisible(0);
        PROD_CAT_ID.setModel("PROD_CAT.PROD_CAT_ID");

        Column PROD_CAT_NAME = new Column();
        PROD_CAT_NAME.setModel("PROD_CAT.PROD_CAT_NAME");
        // The category name is resolved by PROD_CAT_ID from prodCatDataSet, which prepared fills
        // later.
        PROD_CAT_NAME.setPickList(new PickListDescriptor(prodCatDataSet,
                new String[] { "PROD_CAT_ID" },
                new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        PROD_CAT_NAME.setEditable(false);

        Column BRAND_ID = new Column();
        BRAND_ID.setVisible(0);
        BRAND_ID.setModel("PROD_CLS.BRAND_ID");

        Column BRAND_NAME = new Column();
        BRAND_NAME.setModel("BRAND.BRAND_NAME");
        BRAND_NAME.setPickList(new PickListDescriptor(brandDataSet,
                new String[] { "BRAND_ID" },
                new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
        BRAND_NAME.setEditable(false);

        Column COLOR_ID = new Column();
        COLOR_ID.setVisible(0);
        COLOR_ID.setModel("COLOR.COLOR_ID");

        Column COLOR_CODE = new Column();
        // COLOR_CODE and COLOR_NAME both resolve from colorDataSet by COLOR_ID, and the spec
        // columns resolve from specDataSet by SPEC_ID in the same way.
        COLOR_CODE.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        COLOR_CODE.setVisible(0);
        COLOR_CODE.setModel("COLOR.COLOR_CODE");
        COLOR_CODE.setEditable(false);

        Column COLOR_NAME = new Column();
        COLOR_NAME.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        COLOR_NAME.setModel("COLOR.COLOR_NAME");
        COLOR_NAME.setEditable(false);

        Column SPEC_GRP_ID = new Column();
        SPEC_GRP_ID.setModel("PROD_CLS.SPEC_GRP_ID");
        SPEC_GRP_ID.setVisible(0);

        Column SPEC_ID = new Column();
        SPEC_ID.setVisible(0);
        SPEC_ID.setModel("SPEC.SPEC_ID");

        Column SPEC_CODE = new Column();
        SPEC_CODE.setModel("SPEC.SPEC_CODE");
        SPEC_CODE.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        SPEC_CODE.setVisible(0);

        Column SPEC_NUM = new Column();
        SPEC_NUM.setModel("SPEC.SPEC_NUM");
        SPEC_NUM.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        SPEC_NUM.setEditable(false);

        Column SPEC_NAME = new Column();
        SPEC_NAME.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        SPEC_NAME.setModel("SPEC.SPEC_NAME");
        SPEC_NAME.setEditable(false);

        Column EDITION = new Column();
        EDITION.setModel("PRODUCT.EDITION");
        EDITION.setVisible(0);

        Column EDITION_DESC = new Column();
        EDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
        // The edition description is picked from editionDataSet, matching the row's EDITION
        // against the code column.
        EDITION_DESC.setPickList(new PickListDescriptor(editionDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));
        EDITION_DESC.setEditable(false);

        Column WAVE_PGP_NUM = new Column();
        WAVE_PGP_NUM.setModel("TFR_PTP.WAVE_PGP_NUM");
        WAVE_PGP_NUM.setVisible(0);

        Column WAVE_PGP_NAME = new Column();
        WAVE_PGP_NAME.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
        WAVE_PGP_NAME.setEditable(false);

        Column WAVE_NUM = new Column();
        WAVE_NUM.setModel("TFR_DTL.WAVE_NUM");
        WAVE_NUM.setEditable(false);

        Column FROM_DATE = new Column();
        FROM_DATE.setModel("TFR_WAVE.FROM_DATE");
        FROM_DATE.setEditable(false);

        Column TO_DATE = new Column();
        TO_DATE.setModel("TFR_WAVE.TO_DATE");
        TO_DATE.setEditable(false);

        Column CANCELLED = new Column();
        CANCELLED.setModel("TFR_DTL.CANCELLED");
        CANCELLED.setVisible(0);

        Column CANCELLED_DESC = new Column();
        // The cancelled description is picked from the BOOLEAN codes in cancelledDataSet, matching
        // the row's CANCELLED flag.
        CANCELLED_DESC.setPickList(new PickListDescriptor(cancelledDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "CANCELLED" }, "DESCRIPTION", true));
        CANCELLED_DESC.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        CANCELLED_DESC.setEditable(false);

        Column LINE_NUM = new Column();
        LINE_NUM.setVisible(0);
        LINE_NUM.setModel("IBI_DTL.LINE_NUM");

        Column ROW_NUM = new Column();
        ROW_NUM.setVisible(0);
        ROW_NUM.setModel("IBI_DTL.ROW_NUM");

        Column UNIT_PRICE = new Column();
        UNIT_PRICE.setModel("IBI_DTL.UNIT_PRICE");
        UNIT_PRICE.setEditable(false);
        UNIT_PRICE.addColumnChangeListener(new DataSetUnitPriceColumnChangeListener());

        Column REQD_DATE = new Column();
        REQD_DATE.setModel("IBI_DTL.REQD_DATE");
        REQD_DATE.setEditable(false);

        Column DISC_RATE = new Column();
        DISC_RATE.setModel("IBI_DTL.DISC_RATE");
        DISC_RATE.setEditable(false);
        DISC_RATE.addColumnChangeListener(new DataSetDiscRateColumnChangeListener());

        Column FNL_PRICE = new Column();
        FNL_PRICE.setModel("IBI_DTL.FNL_PRICE");
        FNL_PRICE.setEditable(false);
        FNL_PRICE.addColumnChangeListener(new DataSetFnlPriceColumnChangeListener());

        Column TAX_RATE = new Column();
        TAX_RATE.setModel("IBI_DTL.TAX_RATE");
        TAX_RATE.setEditable(false);
        TAX_RATE.addColumnChangeListener(new DataSetTaxRateColumnChangeListener());

        Column MK_UNIT_PRICE = new Column();
        MK_UNIT_PRICE.setModel("IBI_DTL.MK_UNIT_PRICE");
        MK_UNIT_PRICE.setEditable(false);
        MK_UNIT_PRICE.addColumnChangeListener(new DataSetMkUnitPriceColumnChangeListener());

        Column TAX = new Column();
        TAX.setModel("IBI_DTL.TAX");
        TAX.setEditable(false);

        Column MKV = new Column();
        MKV.setModel("IBI_DTL.MKV");
        MKV.setEditable(false);

        Column QTY = new Column();
        QTY.setModel("IBI_DTL.QTY");
        // QTY is not made read-only here. showStatus switches it between editable and read-only
        // according to grouping, privilege and filter.
        QTY.addColumnChangeListener(new DataSetQtyColumnChangeListener());

        Column QTY_SUM = new Column();
        QTY_SUM.setModel("IBI_DTL.QTY");
        QTY_SUM.setVisible(0);
        // QTY_SUM and VAL_SUM are aggregate columns that sum all rows. The footer labels show
        // them.
        QTY_SUM.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        QTY_SUM.setCalcType(2);
        // Its model would name this column QTY as well. The explicit name keeps it apart from the
        // real QTY column, and the footer label binds to it by this name.
        QTY_SUM.setColumnName("QTY_SUM");

        Column VAL = new Column();
        VAL.setModel("IBI_DTL.VAL");
        VAL.setEditable(false);

        Column VAL_SUM = new Column();
        VAL_SUM.setModel("IBI_DTL.VAL");
        VAL_SUM.setVisible(0);
        VAL_SUM.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        VAL_SUM.setCalcType(2);
        VAL_SUM.setColumnName("VAL_SUM");

        Column REMARKS = new Column();
        REMARKS.setModel("IBI_DTL.REMARKS");
        REMARKS.setEditable(false);

        Column CLS_QTY = new Column();
        CLS_QTY.setModel("TFR_STAT.CLS_QTY");
        CLS_QTY.setEditable(false);
        CLS_QTY.setVisible(0);

        Column CLS_COLOR_QTY = new Column();
        CLS_COLOR_QTY.setModel("TFR_STAT.CLS_COLOR_QTY");
        CLS_COLOR_QTY.setEditable(false);
        CLS_COLOR_QTY.setVisible(0);

        Column AVG_UNIT_PRICE = new Column();
        AVG_UNIT_PRICE.setModel("TFR_STAT.AVG_UNIT_PRICE");
        AVG_UNIT_PRICE.setEditable(false);
        AVG_UNIT_PRICE.setVisible(0);

        Column SEASON = new Column();
        SEASON.setModel("PROD_CLS.SEASON");
        SEASON.setVisible(0);

        Column SEASON_DESC = new Column();
        SEASON_DESC.setModel("SYS_CODE_DESC.SEASON_DESC");
        SEASON_DESC.setVisible(0);

        Column YEAR_VAL = new Column();
        YEAR_VAL.setModel("PROD_CLS.YEAR_VAL");
        YEAR_VAL.setVisible(0);

        // The order of this list is the order of the grid columns. prepared inserts property
        // columns right after PROD_CAT_NAME.
        columnList.addAll(Arrays.asList(new Column[] { UNIT_ID, UNIT_CODE,
                UNIT_NAME, N1, N2, RCV_WAREH_ID, RCV_WAREH_NUM, RCV_WAREH_NAME,
                PROD_CLS_ID, PROD_CLS_CODE, PROD_ID, PROD_CODE, PROD_NAME, QTY_DIGIT,
                BRAND_ID, BRAND_NAME, PROD_CAT_ID, PROD_CAT_NAME,
                COLOR_ID, COLOR_CODE, COLOR_NAME,
                SPEC_GRP_ID, SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME,
                EDITION, EDITION_DESC, WAVE_PGP_NUM, WAVE_PGP_NAME, WAVE_NUM,
                FROM_DATE, TO_DATE, CANCELLED, CANCELLED_DESC, LINE_NUM,
                ROW_NUM, REQD_DATE, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, MK_UNIT_PRICE,
                QTY, QTY_SUM, VAL, VAL_SUM, TAX,
                MKV, CLS_QTY, CLS_COLOR_QTY, AVG_UNIT_PRICE, REMARKS, SEASON, SEASON_DESC, YEAR_VAL }));
        // The data set is opened with the base columns now, and is closed and reopened in prepared
        // once the property columns have been added.
        dataSet.setColumns(columnList.toArray(new Column[0]));
        dataSet.open();

        // Created unbound. setSpreadMode attaches it to dataSet only when spread mode is on.
        spreadTdDataSet = new TdDataSet();

        spreadTdDataSet
                .addKeysValidateListener(new TdDataSetTdKeysValidateListener());

        // The BXI columns mirror the flat ones. Their models give them the same names, so
        // name-based code such as getColumn("IBI_NUM") works on either set.
        Column BXI$UNIT_ID = new Column();
        BXI$UNIT_ID.setVisible(0);
        BXI$UNIT_ID.setModel("IBI.UNIT_ID");

        Column BXI$UNIT_CODE = new Column();
        BXI$UNIT_CODE.setVisible(0);
        BXI$UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");

        Column BXI$UNIT_NAME = new Column();
        BXI$UNIT_NAME.setVisible(0);
        BXI$UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");

        Column BXI$N1 = new Column();
        BXI$N1.setModel("IBI.IBI_NUM");
        BXI$N1.setEditable(false);

        Column BXI$N2 = new Column();
        BXI$N2.setModel("IBI.PROGRESS");
        BXI$N2.setVisible(0);

        Column BXI$RCV_WAREH_ID = new Column();
        BXI$RCV_WAREH_ID.setVisible(0);
        BXI$RCV_WAREH_ID.setModel("IBI.RCV_WAREH_ID");

        Column BXI$RCV_WAREH_NUM = new Column();
        BXI$RCV_WAREH_NUM.setModel("RCV_WAREH.RCV_WAREH_NUM");
        BXI$RCV_WAREH_NUM.setEditable(false);

        Column BXI$RCV_WAREH_NAME = new Column();
        BXI$RCV_WAREH_NAME.setModel("RCV_WAREH.RCV_WAREH_NAME");
        BXI$RCV_WAREH_NAME.setEditable(false);

        Column BXI$PROD_CLS_ID = new Column();
        BXI$PROD_CLS_ID.setVisible(0);
        BXI$PROD_CLS_ID.setModel("PROD_CLS.PROD_CLS_ID");

        Column BXI$PROD_CLS_CODE = new Column();
        BXI$PROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");
        BXI$PROD_CLS_CODE.setEditable(false);

        Column BXI$PROD_ID = new Column();
        BXI$PROD_ID.setVisible(0);
        BXI$PROD_ID.setModel("IBI_DTL.PROD_ID");

        Column BXI$PROD_CODE = new Column();
        BXI$PROD_CODE.setModel("PRODUCT.PROD_CODE");
        // Unlike the flat PROD_CODE, this column has no validator attached.
        BXI$PROD_CODE.setEditable(false);

        Column BXI$PROD_NAME = new Column();
        BXI$PROD_NAME.setModel("PROD_CLS.PROD_NAME");
        BXI$PROD_NAME.setEditable(false);

        Column BXI$PROD_CAT_ID = new Column();
        BXI$PROD_CAT_ID.setVisible(0);
        BXI$PROD_CAT_ID.setModel("PROD_CAT.PROD_CAT_ID");

        Column BXI$QTY_DIGIT = new Column();
        BXI$QTY_DIGIT.setVisible(0);
        BXI$QTY_DIGIT.setModel("PROD_CLS.QTY_DIGIT");

        Column BXI$PROD_CAT_NAME = new Column();
        BXI$PROD_CAT_NAME.setModel("PROD_CAT.PROD_CAT_NAME");
        BXI$PROD_CAT_NAME.setPickList(new PickListDescriptor(prodCatDataSet,
                new String[] { "PROD_CAT_ID" },
                new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        BXI$PROD_CAT_NAME.setEditable(false);

        Column BXI$BRAND_ID = new Column();
        BXI$BRAND_ID.setVisible(0);
        BXI$BRAND_ID.setModel("PROD_CLS.BRAND_ID");

        Column BXI$BRAND_NAME = new Column();
        BXI$BRAND_NAME.setModel("BRAND.BRAND_NAME");
        BXI$BRAND_NAME.setPickList(new PickListDescriptor(brandDataSet,
                new String[] { "BRAND_ID" },
                new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
        BXI$BRAND_NAME.setEditable(false);

        Column BXI$COLOR_ID = new Column();
        BXI$COLOR_ID.setVisible(0);
        BXI$COLOR_ID.setModel("COLOR.COLOR_ID");

        Column BXI$COLOR_CODE = new Column();
        BXI$COLOR_CODE.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        BXI$COLOR_CODE.setModel("COLOR.COLOR_CODE");
        BXI$COLOR_CODE.setEditable(false);

        Column BXI$COLOR_NAME = new Column();
        BXI$COLOR_NAME.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        BXI$COLOR_NAME.setModel("COLOR.COLOR_NAME");
        BXI$COLOR_NAME.setEditable(false);

        Column BXI$SPEC_GRP_ID = new Column();
        BXI$SPEC_GRP_ID.setModel("PROD_CLS.SPEC_GRP_ID");
        BXI$SPEC_GRP_ID.setVisible(0);

        Column BXI$SPEC_ID = new Column();
        BXI$SPEC_ID.setVisible(0);
        BXI$SPEC_ID.setModel("SPEC.SPEC_ID");

        Column BXI$SPEC_CODE = new Column();
        BXI$SPEC_CODE.setModel("SPEC.SPEC_CODE");
        BXI$SPEC_CODE.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        BXI$SPEC_CODE.setVisible(0);

        Column BXI$SPEC_NUM = new Column();
        BXI$SPEC_NUM.setModel("SPEC.SPEC_NUM");
        BXI$SPEC_NUM.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        BXI$SPEC_NUM.setEditable(false);

        Column BXI$SPEC_NAME = new Column();
        BXI$SPEC_NAME.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        BXI$SPEC_NAME.setModel("SPEC.SPEC_NAME");
        BXI$SPEC_NAME.setEditable(false);

        Column BXI$EDITION = new Column();
        BXI$EDITION.setModel("PRODUCT.EDITION");
        BXI$EDITION.setVisible(0);

        Column BXI$EDITION_DESC = new Column();
        BXI$EDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
        BXI$EDITION_DESC.setPickList(new PickListDescriptor(editionDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));
        BXI$EDITION_DESC.setEditable(false);

        Column BXI$WAVE_PGP_NUM = new Column();
        BXI$WAVE_PGP_NUM.setModel("TFR_PTP.WAVE_PGP_NUM");
        BXI$WAVE_PGP_NUM.setVisible(0);

        Column BXI$WAVE_PGP_NAME = new Column();
        BXI$WAVE_PGP_NAME.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
        BXI$WAVE_PGP_NAME.setEditable(false);

        Column BXI$WAVE_NUM = new Column();
        BXI$WAVE_NUM.setModel("TFR_DTL.WAVE_NUM");
        BXI$WAVE_NUM.setEditable(false);

        Column BXI$FROM_DATE = new Column();
        BXI$FROM_DATE.setModel("TFR_WAVE.FROM_DATE");
        BXI$FROM_DATE.setEditable(false);

        Column BXI$TO_DATE = new Column();
        BXI$TO_DATE.setModel("TFR_WAVE.TO_DATE");
        BXI$TO_DATE.setEditable(false);

        Column BXI$LINE_NUM = new Column();
        BXI$LINE_NUM.setVisible(0);
        BXI$LINE_NUM.setModel("IBI_BXI.LINE_NUM");

        Column BXI$UNIT_PRICE = new Column();
        BXI$UNIT_PRICE.setModel("IBI_DTL.UNIT_PRICE");
        BXI$UNIT_PRICE.setEditable(false);

        Column BXI$REQD_DATE = new Column();
        BXI$REQD_DATE.setModel("IBI_BXI.REQD_DATE");
        BXI$REQD_DATE.setEditable(false);

        Column BXI$DISC_RATE = new Column();
        BXI$DISC_RATE.setModel("IBI_DTL.DISC_RATE");
        BXI$DISC_RATE.setEditable(false);
        BXI$DISC_RATE.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());

        Column BXI$FNL_PRICE = new Column();
        BXI$FNL_PRICE.setModel("IBI_DTL.FNL_PRICE");
        BXI$FNL_PRICE.setEditable(false);
        BXI$FNL_PRICE
                .addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());

        Column BXI$TAX_RATE = new Column();
        BXI$TAX_RATE.setModel("IBI_DTL.TAX_RATE");
        BXI$TAX_RATE.setEditable(false);
        BXI$TAX_RATE
                .addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());

        Column BXI$MK_UNIT_PRICE = new Column();
        BXI$MK_UNIT_PRICE.setModel("IBI_DTL.MK_UNIT_PRICE");
        BXI$MK_UNIT_PRICE.setEditable(false);
        BXI$MK_UNIT_PRICE
                .addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());

        Column BXI$TAX = new Column();
        BXI$TAX.setModel("IBI_DTL.TAX");
        BXI$TAX.setEditable(false);

        Column BXI$MKV = new Column();
        BXI$MKV.setModel("IBI_DTL.MKV");
        BXI$MKV.setEditable(false);

        Column BXI$QTY = new Column();
        BXI$QTY.setModel("IBI_DTL.QTY");
        // This listener only rounds the quantity and then reprices and recomputes amounts. It has
        // no progress or sign check.
        BXI$QTY.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());

        Column BXI$VAL = new Column();
        BXI$VAL.setModel("IBI_DTL.VAL");
        BXI$VAL.setEditable(false);

        Column BXI$REMARKS = new Column();
        BXI$REMARKS.setModel("IBI_BXI.REMARKS");
        BXI$REMARKS.setEditable(false);

        // SAT_ID, SAT_NUM, BOX, UNIT_QTY and EGN_STR exist only in the BXI set, together with the
        // QTY$ cells that come from EGN_STR.
        Column BXI$SAT_ID = new Column();
        BXI$SAT_ID.setVisible(0);
        BXI$SAT_ID.setModel("IBI_BXI.SAT_ID");

        // Left editable. BxiTdDataSetColumnChangeListener resolves a number entered here into
        // SAT_ID and per-spec quantities.
        Column SAT_NUM = new Column();
        SAT_NUM.setModel("SAT.SAT_NUM");

        // Its editability is set in showStatus from the grouping, the privilege and the filter.
        Column BOX = new Column();
        BOX.setModel("IBI_BXI.BOX");

        Column UNIT_QTY = new Column();
        UNIT_QTY.setVisible(0);
        UNIT_QTY.setModel("IBI_BXI.UNIT_QTY");

        Column EGN_STR = new Column();
        EGN_STR.setModel("IBI_BXI.EGN_STR");
        EGN_STR.setVisible(0);

        Column BXI$CLS_QTY = new Column();
        BXI$CLS_QTY.setModel("TFR_STAT.CLS_QTY");
        BXI$CLS_QTY.setEditable(false);

        Column BXI$CLS_COLOR_QTY = new Column();
        BXI$CLS_COLOR_QTY.setModel("TFR_STAT.CLS_COLOR_QTY");
        BXI$CLS_COLOR_QTY.setEditable(false);

        bxiDataSet = new StorageDataSet();
        bxiDataSet
                .setColumns(new Column[] { BXI$UNIT_ID, BXI$UNIT_CODE,
                        BXI$UNIT_NAME, BXI$N1, BXI$N2, BXI$RCV_WAREH_ID,
                        BXI$RCV_WAREH_NUM, BXI$RCV_WAREH_NAME, BXI$PROD_ID, BXI$PROD_CODE,
                        BXI$PROD_CLS_ID, BXI$PROD_CLS_CODE, BXI$PROD_NAME, BXI$SPEC_GRP_ID,
                        BXI$QTY_DIGIT, BXI$BRAND_ID, BXI$BRAND_NAME, BXI$PROD_CAT_ID,
                        BXI$PROD_CAT_NAME, BXI$COLOR_ID, BXI$COLOR_CODE,
                        BXI$COLOR_NAME, BXI$EDITION, BXI$EDITION_DESC, BXI$WAVE_PGP_NUM,
                        BXI$WAVE_PGP_NAME, BXI$WAVE_NUM, BXI$FROM_DATE, BXI$TO_DATE,
                        EGN_STR, BXI$LINE_NUM, BXI$MK_UNIT_PRICE, BXI$SAT_ID, SAT_NUM,
                        UNIT_QTY, BXI$UNIT_PRICE, BXI$TAX_RATE, BXI$REQD_DATE, BOX,
                        BXI$SPEC_ID, BXI$SPEC_CODE, BXI$SPEC_NUM, BXI$SPEC_NAME,
                        BXI$QTY, BXI$VAL, BXI$DISC_RATE, BXI$FNL_PRICE,
                        BXI$TAX, BXI$MKV, BXI$CLS_QTY, BXI$CLS_COLOR_QTY, BXI$REMARKS });
        bxiDataSet.open();

        bxiTdDataSet = new TdDataSet();

        bxiTdDataSet
                .addColumnChangeListener(new BxiTdDataSetColumnChangeListener());

        bxiTdDataSet
                .addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        // EGN_STR is expanded into the QTY$ cells for every row loaded through the view, including
        // the rows loaded in afterRefresh.
        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiTdDataSet.setDataSet(bxiDataSet);

        setTitle(resourceBundle.getString("INTERNAL_FAIR_ORDER_LIST"));

        // The preferred size of the list is 30 row heights wide by 15 row heights high, so it
        // follows the table's row height.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
                * 30, listTable.getRowHeight()
                * 15));

        listTable.addMouseListener(new ListTableMouseListener());

        GridBagLayout gridBagLayout2 = new GridBagLayout();
        // The outer columns of 5 pixels act as margins around the label and combo pairs.
        gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5 };
        gridBagLayout2.rowHeights = new int[]{0, 0, 0, 0};
        filterModePanel.setLayout(gridBagLayout2);
        docGroupLabel = new JLabel();
        filterModePanel.add(docGroupLabel, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        docGroupLabel.setText(java.text.MessageFormat.format(DataModel
                .getDefault().getLabel("GROUP_BY"), DataModel
                .getDefault().getCaption("DOCUMENT")));
        docGroupCombo = new JComboBox<Object>();
        // A prototype of 8 "A" characters fixes the combo width, so it does not depend on the
        // longest entry.
        docGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 8));
        docGroupCombo.addItemListener(new DocGroupComboItemListener());
        filterModePanel.add(docGroupCombo, new GridBagConstraints(2, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        productGroupLabel = new JLabel();
        filterModePanel.add(productGroupLabel, new GridBagConstraints(4, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        productGroupLabel.setText(java.text.MessageFormat.format(DataModel
                .getDefault().getLabel("GROUP_BY"), DataModel
                .getDefault().getCaption("PRODUCT")));
        productGroupCombo = new JComboBox<Object>();
        productGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 8));
        productGroupCombo.addItemListener(new ProductGroupByComboItemListener());
        filterModePanel.add(productGroupCombo, new GridBagConstraints(5, 0, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        absentProductLabel = new JLabel();
        absentProductLabel.setText(resourceBundle
                .getString("ABSENT_PRODUCT"));
        filterModePanel.add(absentProductLabel, new GridBagConstraints(1, 2, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        absentProductCombo = new JComboBox<Object>();
        absentProductCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 8));
        filterModePanel.add(absentProductCombo, new GridBagConstraints(2, 2, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        cancelledProductLabel = new JLabel();
        cancelledProductLabel.setText(DataModel
                .getDefault().getCaption("CANCELLED")
                .concat(DataModel.getDefault().getLabel("PRODUCT")));
        filterModePanel.add(cancelledProductLabel, new GridBagConstraints(4, 2,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        cancelledProductCombo = new JComboBox<Object>();
        cancelledProductCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 8));
        filterModePanel.add(cancelledProductCombo, new GridBagConstraints(5, 2,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        filterFillerPanel = new JPanel();
        filterFillerPanel.setLayout(new BorderLayout());
        // The filler takes all spare vertical space (weighty 1.0), which keeps the filter rows at
        // the top.
        filterModePanel.add(filterFillerPanel, new GridBagConstraints(1, 3, 1,
                1, 0.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        mainToolBar.addSeparator();
        drillInButton = new JButton();
        drillInButton.setAction(drillInAction);
        drillInButton.setText("");

        mainToolBar.add(drillInButton);
        mainToolBar.addSeparator();

        tfrNameLabel = new JLabel();
        tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        mainToolBar.add(tfrNameLabel);

        tfrNameCombo = new JComboBox<Object>();
        tfrNameCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 20));
        tfrNameCombo.addItemListener(new TfrNameComboItemListener());
        mainToolBar.add(tfrNameCombo);
        mainToolBar.addSeparator();

        finishButton = new JButton();
        finishButton.setAction(finishAction);
        finishButton.setText("");
        mainToolBar.add(finishButton);

        proportionCheckButton = new JButton();
        proportionCheckButton.setVisible(false);
        proportionCheckButton.setAction(proportionCheckAction);
        proportionCheckButton.setText("");
        mainToolBar.add(proportionCheckButton);

        // New and delete are hidden, along with the toolbar component just before the delete
        // button.
        newButton.setVisible(false);
        deleteButton.setVisible(false);
        mainToolBar.getComponentAtIndex(
                mainToolBar.getComponentIndex(deleteButton) - 1).setVisible(
                false);

        spreadCheckBox = new JCheckBox();
        // Spread mode is on by default. It only applies while the check box is enabled, which
        // applyColumnVisibility allows only for PRODUCT grouping.
        spreadCheckBox.setSelected(true);
        spreadCheckBox.addActionListener(new SpreadedCheckActionListener());
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        mainToolBar.add(spreadCheckBox);

        bxiCheckBox = new JCheckBox();
        bxiCheckBox.setVisible(false);
        bxiCheckBox.addItemListener(new BxiEnabledCheckItemListener());
        bxiCheckBox.setText(DataModel.getDefault().getCaption("BXI"));
        mainToolBar.add(bxiCheckBox);

        // Holds the two breadcrumb rows. refreshDrillView shows the panel only during a drill
        // refresh.
        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        bxiPanel.setVisible(false);
        listPanel.add(bxiPanel, "North");

        productLabelPanel = new JPanel();
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        productLabelPanel.setLayout(gridBagLayout1);
        bxiPanel.add(productLabelPanel, "North");

        docLabelPanel = new JPanel();
        GridBagLayout gridBagLayout3 = new GridBagLayout();
        docLabelPanel.setLayout(gridBagLayout3);
        bxiPanel.add(docLabelPanel, "Center");

        docBackButton = new JButton();
        docBackButton.setAction(docBackAction);
        docBackButton.setText(DataModel.getDefault().getCaption("GO_BACK"));

        docInfoLabel = new JLabel();

        productBackButton = new JButton();
        productBackButton.setAction(productBackAction);
        productBackButton.setText(DataModel.getDefault().getCaption("GO_BACK"));

        productInfoLabel = new JLabel();

        docFillerPanel = new JPanel();

        productFillerPanel = new JPanel();

        GridBagLayout gridBagLayout10 = new GridBagLayout();
        // Columns of 5 pixels separate the label and value pairs of the footer.
        gridBagLayout10.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        footerExtendedPanel.setLayout(gridBagLayout10);

        qtyLabel = new JLabel();
        qtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
                "ADD_UP_OF"), DataModel.getDefault().getCaption("QUANTITY")));
        // The two sum labels are bound to QTY_SUM and VAL_SUM of dataSet in prepared, after the
        // data set has been reopened.
        footerExtendedPanel.add(qtyLabel, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        qtySumLabel = new JdbLabel();
        footerExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        valueLabel = new JLabel();
        valueLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
                "ADD_UP_OF"), DataModel.getDefault().getCaption("VALUE")));
        footerExtendedPanel.add(valueLabel, new GridBagConstraints(4, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        valueSumLabel = new JdbLabel();
        footerExtendedPanel.add(valueSumLabel, new GridBagConstraints(5, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerFillerPanel = new JPanel();
        footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    }

    private void drillTo(boolean toDoc, String target) {
        // Filter values are read from the current row of the active set before the grouping combos
        // change and their listeners empty it.
        DataSet targetDataSet = bxiMode ? bxiTdDataSet : dataSet;

        String docGroup = ((CodeValue) docGroupCombo.getSelectedItem()).code
                .toString();
        String productGroup = ((CodeValue) productGroupCombo
                .getSelectedItem()).code.toString();
        if (toDoc) {
            // At the top document level, or the top product level below, there is nothing to go
            // back to. The drill state is reset instead.
            if (docGroup.equals("RCV_WAREH")) {
                drillRequested = false;
                drillLevel = 0;

            } else {
                String oldFilterKey = null;
                if (target == null) {
                    // If a single document was drilled into, leaving it keeps the warehouse filter
                    // and lowers the level: 2 becomes 1, and -1 becomes 0.
                    if (drillLevel == 2 || drillLevel == -1) {
                        oldFilterKey = "RCV_WAREH_ID";
                        drillLevel = drillLevel == 2 ? 1 : 0;

                    } else {
                        // Only drill levels 0 and 1 reach this branch, and each stays as it is.
                        // The back step moves the grouping from DOC, or from none, to RCV_WAREH
                        // without a warehouse filter.
                        target = "RCV_WAREH";
                        drillLevel = drillLevel == 0 || drillLevel == -1 ? 0
                                : 1;
                    }

                } else {
                    // A breadcrumb target (always DOC from LabelMouseListener) keeps the row's
                    // warehouse as its filter.
                    oldFilterKey = "RCV_WAREH_ID";
                }

                if (oldFilterKey != null) {
                    filterValues.put(oldFilterKey, targetDataSet.getColumn(
                            oldFilterKey).getDataType() == Variant.STRING ? targetDataSet
                            .getString(oldFilterKey) : targetDataSet
                            .getBigDecimal(oldFilterKey));
                }
                // This re-applies the current product-axis narrowing, so going back on the
                // document axis keeps it.
                oldFilterKey = drillLevel == 1 ? "PROD_ID"
                        : productGroup.equals("PROD_CAT") ? "BRAND_ID"
                                : productGroup.equals("PROD_CLS") ? "PROD_CAT_ID"
                                        : productGroup.equals("PRODUCT") ? "PROD_CLS_ID"
                                                : null;

                if (oldFilterKey != null) {
                    filterValues.put(oldFilterKey,
                            targetDataSet.getColumn(oldFilterKey)
                                    .getDataType() == Variant.STRING ? targetDataSet
                                    .getString(oldFilterKey)
                                    : targetDataSet
                                            .getBigDecimal(oldFilterKey));
                }
                // Selecting the target fires the document grouping listener, which empties the
                // rows after the values above were taken.
                if (target != null) {
                    docGroupCombo.setSelectedItem(new CodeValue(target,
                            DataModel.getDefault().getCaption(target)));
                }
                // A non-top level was left, so the next refresh uses the recorded filters and
                // draws the breadcrumbs.
                drillRequested = true;
            }

        } else {
            if (productGroup.equals("BRAND")) {
                drillRequested = false;
                drillLevel = 0;

            } else {
                String oldFilterKey = null;
                if (target == null) {
                    // If a single product was drilled into, leaving it keeps the class filter and
                    // lowers the level: 2 becomes -1, and 1 becomes 0.
                    if (drillLevel == 2 || drillLevel == 1) {
                        oldFilterKey = "PROD_CLS_ID";
                        drillLevel = drillLevel == 2 ? -1 : 0;

                    } else {
                        // Steps up one product level: PROD_CAT goes to BRAND, PROD_CLS to
                        // PROD_CAT, and anything else, PRODUCT or blank, to PROD_CLS.
                        if (productGroup.equals("PROD_CAT")) {
                            target = "BRAND";

                        } else if (productGroup.equals("PROD_CLS")) {
                            target = "PROD_CAT";

                        } else {
                            target = "PROD_CLS";
                        }
                        // Only drill levels 0 and -1 reach this branch, and each stays as it is.
                        drillLevel = drillLevel == 0 || drillLevel == 1 ? 0
                                : -1;
                    }
                }
                // Jumping to a product level filters on the id of the level above it. For example,
                // target PROD_CLS filters on PROD_CAT_ID.
                if (oldFilterKey == null) {
                    oldFilterKey = target.equals("PROD_CAT") ? "BRAND_ID"
                            : target.equals("PROD_CLS") ? "PROD_CAT_ID"
                                    : target.equals("PRODUCT") ? "PROD_CLS_ID"
                                            : null;
                }
                if (oldFilterKey != null) {
                    filterValues.put(oldFilterKey,
                            targetDataSet.getColumn(oldFilterKey)
                                    .getDataType() == Variant.STRING ? targetDataSet
                                    .getString(oldFilterKey)
                                    : targetDataSet
                                            .getBigDecimal(oldFilterKey));
                }

                // This re-applies the current document-axis narrowing, so going back on the
                // product axis keeps it.
                oldFilterKey = drillLevel == -1 ? "IBI_NUM"
                        : docGroup.equals("DOC") ? "RCV_WAREH_ID" : null;

                if (oldFilterKey != null) {
                    filterValues.put(oldFilterKey,
                            targetDataSet.getColumn(oldFilterKey)
                                    .getDataType() == Variant.STRING ? targetDataSet
                                    .getString(oldFilterKey)
                                    : targetDataSet
                                            .getBigDecimal(oldFilterKey));
                }

                // The +1 skips the blank first entry of the combo. A code that cannot be found
                // gives -1 + 1, which selects the blank entry.
                if (target != null) {
                    productGroupCombo
                            .setSelectedIndex(productGroupRecordSet.locate(
                                    0, "CODE", target, 32) + 1);
                }
                drillRequested = true;
            }
        }
        // At the top level drillRequested is false here, so refreshDrillView hides the breadcrumbs
        // and resets drillLevel to 0.
        refreshAction.actionPerformed(new ActionEvent(refreshAction,
                0,
                (String) refreshAction.getValue("ActionCommandKey")));
        showStatus();
    }

    /**
     * Rebuilds the breadcrumb labels and the grouping columns after a refresh. The finally block
     * always clears drillRequested and filterValues, so a drill filter applies to one refresh
     * only.
     */
    private void refreshDrillView() {
        DataSet targetDataSet = bxiMode ? bxiTdDataSet : dataSet;

        try {
            String docGroup = ((CodeValue) docGroupCombo.getSelectedItem()).code
                    .toString();
            String productGroup = ((CodeValue) productGroupCombo
                    .getSelectedItem()).code.toString();

            // The breadcrumb panel is visible only for a refresh that followed a drill.
            bxiPanel.setVisible(drillRequested);
            if (!drillRequested) {
                drillLevel = 0;
            }

            // The labels take their values from the current row of the active set after the
            // refresh, and nothing is drawn when the set is empty.
            if (drillRequested && targetDataSet.rowCount() > 0) {
                productLabelPanel.removeAll();
                docLabelPanel.removeAll();

                JLabel label;

                // skip stays true until the current grouping code is reached, and codes after it
                // are passed over. For example, at DOC with drillLevel -1 the document row gets a
                // "number,name" warehouse label and an IBI_NUM label.
                boolean skip = true;
                int gridx = 1;
                // Labels are added from the top level down to the current level. The current level
                // gets a label only when a single document or product is drilled into (level -1 or
                // 2 for documents, 1 or 2 for products). Empty values get no label.
                for (int i = 0; i < docGroupCodes.length; i++) {
                    if (!skip && !docGroupCodes[i].equals(docGroup)) {
                        continue;
                    }
                    if (docGroupCodes[i].equals(docGroup)) {
                        skip = false;
                        if (drillLevel == 0 || drillLevel == 1) {
                            continue;
                        }
                    }
                    if (targetDataSet.getString(docGroupColumns[i]).length() > 0) {
                        label = new JLabel();
                        label.setName(new StringBuilder("DOC,").append(
                                docGroupCodes[i]).toString());
                        // Only the warehouse label puts the number in front of the name, separated
                        // by a comma.
                        label.setText(new StringBuilder(
                                docGroupCodes[i].equals("RCV_WAREH") ? new StringBuilder(
                                        targetDataSet.getString("RCV_WAREH_NUM"))
                                        .append(",").toString()
                                        : "").append(
                                targetDataSet.getString(docGroupColumns[i]))
                                .toString());
                        label.setForeground(SystemColor.activeCaption);
                        // The name set above encodes axis and level, which LabelMouseListener uses
                        // to jump back to that level on a double click.
                        label.addMouseListener(new LabelMouseListener());
                        docLabelPanel.add(label,
                                new GridBagConstraints(gridx, 2, 1, 1, 0.0,
                                        0.0, GridBagConstraints.WEST,
                                        GridBagConstraints.NONE, new Insets(0,
                                                5, 5, 0), 0, 0));
                        gridx++;
                    }
                }

                skip = true;
                int productGridx = 1;
                // Same walk on the product axis. For example, at PROD_CLS with drillLevel 0 the
                // BRAND and PROD_CAT labels are added, the latter from PROD_NAME, and the PROD_CLS
                // level itself gets no label.
                for (int i = 0; i < productGroupCodes.length; i++) {
                    if (!skip && !productGroupCodes[i].equals(productGroup)) {
                        continue;
                    }
                    if (productGroupCodes[i].equals(productGroup)) {
                        skip = false;
                        if (drillLevel == 0 || drillLevel == -1) {
                            continue;
                        }
                    }
                    if (targetDataSet.getString(productGroupColumns[i]).length() > 0) {
                        label = new JLabel();
                        label.setName(new StringBuilder("PROD,").append(
                                productGroupCodes[i]).toString());
                        label.setText(targetDataSet
                                .getString(productGroupColumns[i]));
                        label.setForeground(SystemColor.activeCaption);
                        label.addMouseListener(new LabelMouseListener());
                        productLabelPanel.add(label,
                                new GridBagConstraints(productGridx, 0, 1, 1, 0.0,
                                        0.0, GridBagConstraints.WEST,
                                        GridBagConstraints.NONE, new Insets(0,
                                                5, 5, 0), 0, 0));
                        productGridx++;
                    }
                }

                // A column index above 1 means at least one label was added. Only then are the
                // caption, filler and back button shown.
                if (productGridx > 1) {
                    productInfoLabel.setText(java.text.MessageFormat.format(
                            DataModel.getDefault().getLabel("INFO_OF"),
                            DataModel.getDefault().getCaption("PRODUCT")));

                    productLabelPanel.add(productInfoLabel,
                            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.WEST,
                                    GridBagConstraints.NONE, new Insets(0, 5,
                                            5, 0), 0, 0));
                    // The filler and back button are placed after the last label, at columns
                    // productGridx + 1 and + 2.
                    productLabelPanel.add(productFillerPanel,
                            new GridBagConstraints(productGridx + 1, 0, 1, 1, 1.0,
                                    0.0, GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL, new Insets(
                                            0, 0, 5, 5), 0, 0));
                    productLabelPanel.add(productBackButton,
                            new GridBagConstraints(productGridx + 2, 0, 1, 1, 0.0,
                                    0.0, GridBagConstraints.EAST,
                                    GridBagConstraints.NONE, new Insets(0, 5, 5,
                                            5), 0, 0));
                }
                if (gridx > 1) {
                    docInfoLabel.setText(java.text.MessageFormat.format(
                            DataModel.getDefault().getLabel("INFO_OF"),
                            DataModel.getDefault().getCaption("DOCUMENT")));

                    docLabelPanel.add(docInfoLabel,
                            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.WEST,
                                    GridBagConstraints.NONE, new Insets(0, 5,
                                            5, 0), 0, 0));
                    docLabelPanel.add(docFillerPanel,
                            new GridBagConstraints(gridx + 1, 2, 1, 1, 1.0,
                                    0.0, GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL, new Insets(
                                            0, 0, 5, 5), 0, 0));
                    docLabelPanel.add(docBackButton, new GridBagConstraints(
                            gridx + 2, 2, 1, 1, 0.0, 0.0,
                            GridBagConstraints.EAST, GridBagConstraints.NONE,
                            new Insets(0, 5, 5, 5), 0, 0));
                }
            }

            // Columns of the levels above the current grouping are shown only while drilling. That
            // way the breadcrumb context appears in the grid.
            ArrayList<String> hiddenColumnNames = new ArrayList<String>();
            // Collects the product columns of the levels above the current grouping. For example,
            // at PROD_CLS they are BRAND_NAME, PROD_CAT_NAME and PROD_NAME.
            if (productGroup.length() > 0) {
                for (int i = 0; i < productGroupCodes.length; i++) {
                    if (productGroupCodes[i].equals(productGroup)) {
                        break;
                    }
                    if (productGroupCodes[i].equals("BRAND")) {
                        hiddenColumnNames.add("BRAND_NAME");

                    } else if (productGroupCodes[i].equals("PROD_CAT")) {
                        hiddenColumnNames.add("PROD_CAT_NAME");
                        hiddenColumnNames.add("PROD_NAME");

                    } else if (productGroupCodes[i].equals("PROD_CLS")) {
                        hiddenColumnNames.add("PROD_CLS_CODE");

                    }
                }
            }

            // At DOC grouping the warehouse columns count as upper-level columns too.
            if (docGroup.length() > 0) {
                if (docGroup.equals("DOC")) {
                    hiddenColumnNames.add("RCV_WAREH_NUM");
                    hiddenColumnNames.add("RCV_WAREH_NAME");

                }
            }

            // Visibility is changed only when it differs. bChanged triggers a full table rebind,
            // which is needed for the new column set to show.
            int visibility = drillRequested ? 0 : 1;
            boolean bChanged = false;

            for (String colName : new String[] { "RCV_WAREH_NUM",
                    "RCV_WAREH_NAME", "BRAND_NAME", "PROD_CAT_NAME",
                    "PROD_NAME", "PROD_CLS_CODE" }) {
                if (hiddenColumnNames.contains(colName)) {
                    if (targetDataSet.getColumn(colName).getVisible() != visibility) {
                        targetDataSet.getColumn(colName).setVisible(visibility);
                        bChanged = bChanged ? bChanged : true;
                    }

                } else if (colName.equals("PROD_NAME")) {
                    if (targetDataSet.getColumn(colName).getVisible() != 0) {
                        targetDataSet.getColumn(colName)
                                .setVisible(0);
                        bChanged = bChanged ? bChanged : true;
                    }

                } else {
                    // Any other column gets visibility 1 only when it labels the current grouping.
                    // For example, BRAND_NAME gets 1 at BRAND, and RCV_WAREH_NUM and
                    // RCV_WAREH_NAME get 1 at RCV_WAREH.
                    int realVisibility = 0;
                    if (colName.equals("PROD_CLS_CODE")
                            && productGroup.equals("PROD_CLS")
                            || colName.equals("BRAND_NAME")
                            && productGroup.equals("BRAND")
                            || colName.equals("PROD_CAT_NAME")
                            && productGroup.equals("PROD_CAT")
                            || colName.startsWith(docGroup)
                            && docGroup.equals("RCV_WAREH")) {
                        realVisibility = 1;
                    }
                    if (targetDataSet.getColumn(colName).getVisible() != realVisibility) {
                        targetDataSet.getColumn(colName)
                                .setVisible(realVisibility);
                        bChanged = bChanged ? bChanged : true;
                    }
                }
            }

            // IBI_NUM gets 1 only at DOC grouping without a single-document drill (levels 0 or 1),
            // and PROD_CODE below follows the same rule at PRODUCT grouping with levels 0 or -1.
            int realVisibility = docGroup.equals("DOC")
                    && (drillLevel == 0 || drillLevel == 1) ? 1
                    : 0;
            if (targetDataSet.getColumn("IBI_NUM").getVisible() != realVisibility) {
                targetDataSet.getColumn("IBI_NUM").setVisible(realVisibility);
                bChanged = bChanged ? bChanged : true;
            }
            realVisibility = productGroup.equals("PRODUCT")
                    && (drillLevel == 0 || drillLevel == -1) ? 1
                    : 0;
            if (targetDataSet.getColumn("PROD_CODE").getVisible() != realVisibility) {
                targetDataSet.getColumn("PROD_CODE").setVisible(realVisibility);
                bChanged = bChanged ? bChanged : true;
            }

            // Setting the table to null first forces a full rebind, so the table picks up the
            // changed column visibility.
            if (bChanged) {
                listTable.setDataSet(null);
                if (bxiMode) {
                    listTable.setDataSet(bxiTdDataSet);

                } else {
                    // In normal mode setSpreadMode attaches the spread view again if spreading
                    // applies, and otherwise binds the flat rows.
                    spreadTdDataSet.setDataSet(null);
                    setSpreadMode(spreadCheckBox.isEnabled()
                            && spreadCheckBox.isSelected());
                }
            }

        } finally {
            drillRequested = false;
            filterValues.clear();
        }
    }

    /**
     * Rolls back BXI edits only when the BXI set is open, modified and no background work is
     * running. The loading flag keeps the rollback from marking the frame modified again.
     */
    @Override
    protected void afterCancel() {
        if (!bxiMode || !bxiTdDataSet.isOpen() || !isModified()
                || !worker.isIdle()) {
            return;
        }

        // Rolling back while loading is true means the modifying edit listener does not mark the
        // frame modified again.
        loading = true;
        try {
            bxiTdDataSet.cancel();
            bxiTdDataSet.reset();

        } finally {
            loading = false;
        }
    }

    /**
     * In BXI mode the list comes from bxiRecordSet, which listEntity stored, and not from the
     * frame's default loading.
     */
    @Override
    protected void afterRefresh() {
        if (bxiMode) {
            bxiTdDataSet.empty();
            // Loading fills COLOR_CODE and the QTY$ cells of each row through the load-row
            // listener.
            DataSetHelper.loadFromRecordSet(bxiTdDataSet,
                    bxiRecordSet);
            // Loading fires the edit listener that marks the frame modified, so the flag is reset
            // here.
            setModified(false);

            showStatus();

            if (bxiTdDataSet.rowCount() > 0) {
                // The first row is made current, so the breadcrumb labels below read it.
                listTable.getDataSet().goToRow(0);
            }
        }

        // Runs in both modes after the rows are in place, because the breadcrumbs and the grid
        // columns depend on the current row and on drillRequested.
        refreshDrillView();
        // Refreshes tfrFinished for the current fair after each list refresh.
        loadTfrFinished();
    }

    /**
     * Adds the drill filters to the user's filter tree and decides whether editing is allowed.
     */
    @Override
    protected void buildFilter() throws Exception {
        // The user's filter panel builds the base conditions into the inherited filterTree, and
        // the drill conditions are appended under its root.
        dataSetFilterPanel.buildFilterTree(filterTree);

        boolean bEditAllowed = true;
        boolean drillToPrdCls = true;

        // A user filter on document codes blocks editing unless the drill narrows to one IBI_NUM.
        // A filter on product class blocks editing unless the drill narrows to a class or a
        // product.
        if (filterCodes != null && filterCodes.length() > 0) {
            if (filterCodes.indexOf("DOC") >= 0) {
                bEditAllowed = false;
            }
            if (filterCodes.indexOf("PROD_CLS") >= 0) {
                drillToPrdCls = false;
            }
        }
        // Each recorded drill value adds one equality leaf under the root, so all drill values
        // narrow the list together.
        for (String key : filterValues.keySet()) {
            ConditionLeafNode filterNode = null;
            // These keys are compared as strings, using the value's toString, whether the stored
            // value is a String or a BigDecimal.
            if (key.equals("IBI_NUM") || key.equals("PROD_CAT_ID")
                    || key.equals("BRAND_ID")) {
                // Empty string values are skipped. Numeric values equal to Global.GLOBAL_ID are
                // skipped as well, so they add no condition.
                if (filterValues.get(key).toString().length() == 0) {
                    continue;
                }
                if (key.equals("IBI_NUM")) {
                    // A drill to a single document allows editing again, even when the user filter
                    // named documents.
                    bEditAllowed = true;
                }
                filterNode = new ConditionLeafNode(key, 22, "=");
                filterNode.setString(filterValues.get(key).toString());

            } else {
                // Every other key is cast to BigDecimal. A value equal to Global.GLOBAL_ID adds no
                // condition.
                if (((BigDecimal) filterValues.get(key))
                        .compareTo(Global.GLOBAL_ID) == 0) {
                    continue;
                }

                if (key.equals("PROD_CLS_ID") || key.equals("PROD_ID")) {
                    // A drill to a class or a single product allows editing again, even when the
                    // user filter named product classes.
                    drillToPrdCls = true;
                }
                filterNode = new ConditionLeafNode(key, 1, "=");
                filterNode.setNumber((BigDecimal) filterValues.get(key));
            }
            filterTree.addChildLast(filterTree.getRoot(), filterNode);
        }

        // Both checks must allow editing. For example, a user filter mentioning DOC with no
        // IBI_NUM drill gives false.
        editAllowed = bEditAllowed && drillToPrdCls;
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder errorHolder = new VariantHolder();

        // canView decides whether the list may be viewed. The other flags are read by showStatus:
        // orderAllowed for quantity editing, closeAllowed for the finish action, and
        // detailViewAllowed in prepared for the absent-product combo.
        super.canView = SysUserPaHelper.validate(null,
                "INTERNAL_FAIR_ORDER_LIST", Global.UNKNOWN_ID, errorHolder);

        orderAllowed = SysUserPaHelper.validate(null, "INTERNAL_FAIR_ORDER",
                Global.UNKNOWN_ID, errorHolder);
        closeAllowed = SysUserPaHelper.validate(null, "INTERNAL_FAIR_CLOSE",
                Global.UNKNOWN_ID, errorHolder);

        detailViewAllowed = SysUserPaHelper
                .validate(null, "INTERNAL_FAIR_DETAIL_VIEW",
                        Global.UNKNOWN_ID, errorHolder);
    }

    /**
     * Sends the pending changes of the active data set in a single flush call. The BXI flag tells
     * the service which kind of rows the delta holds.
     */
    @Override
    protected Object flushEntity(Object entity) throws Exception {
        DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
        // Only the set that bxiMode selects is saved into the delta, so pending edits in the other
        // set are not part of this call.
        DataSetHelper.saveToDeltaRecordSet((bxiMode ? bxiTdDataSet : dataSet),
                deltaRecordSet);

        VariantHolder errorHolder = new VariantHolder();
        InternalFairOrderList internalFairOrderList = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                .newStub(InternalFairOrderList.class);
        HashMap<String, Object> orderInfo = new HashMap<String, Object>();
        // The BXI flag is read from the check box, whose item listener keeps bxiMode in step with
        // it.
        orderInfo.put("BXI_ENABLED", BoolStr.getString(bxiCheckBox.isSelected()));
        VariantHolder listHolder = new VariantHolder();
        if (!internalFairOrderList.flush(tfrNum, orderInfo, deltaRecordSet,
                listHolder, errorHolder)) {
            throw new RemoteException((String) errorHolder.value);
        }

        // The list returned by flush is not used, and the result is always null.
        return null;
    }

    /**
     * The current grouping choices and product-inclusion flags travel with the query. In BXI mode
     * the result is also stored for afterRefresh.
     */
    @Override
    protected Object listEntity(Object filterTree) throws Exception {
        // The current grouping codes travel under the keys DOC and PRODUCT, with "" meaning no
        // grouping on that axis.
        HashMap<String, Object> lastSelectedItems = new HashMap<String, Object>();
        lastSelectedItems.put("DOC", ((CodeValue) docGroupCombo
                .getSelectedItem()).code.toString());
        lastSelectedItems.put("PRODUCT",
                ((CodeValue) productGroupCombo.getSelectedItem()).code
                        .toString());

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BXI_ENABLED", BoolStr.getString(bxiCheckBox.isSelected()));
        // Each inclusion flag is the selected BOOLEAN code, or "" when the blank entry is
        // selected.
        params.put("ABSENT_PRODUCT_INCLUDED",
                ((CodeValue) absentProductCombo.getSelectedItem()).code
                        .toString());
        params.put("CANCELLED_PRODUCT_INCLUDED",
                ((CodeValue) cancelledProductCombo.getSelectedItem()).code
                        .toString());

        VariantHolder listHolder = new VariantHolder();
        listHolder.value = new TransientRecordSet();
        VariantHolder errorHolder = new VariantHolder();
        if (!new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(InternalFairOrderList.class).list(tfrNum,
                params, lastSelectedItems, filterTree, listHolder,
                errorHolder)) {
            throw new RemoteException((String) errorHolder.value);
        }

        if (bxiMode) {
            // The BXI result is kept for afterRefresh, which loads it into bxiTdDataSet itself.
            bxiRecordSet = (RecordSet) listHolder.value;
        }

        return listHolder.value;
    }

    @Override
    protected void prepareConditions() {
        // Value pickers are bound to the PROD_CODE and BRAND_NAME condition items. The
        // RCV_WAREH_NUM branch runs only for an item with that name.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "PROD_CODE", "BRAND_NAME" }, new ConditionValuePickable() {
            // A single selection is returned as a String, and several selections as a String[]. A
            // cancelled dialog returns false and leaves the value unchanged.
            public boolean pick(ConditionItem item, VariantHolder<Object> value) {
                RecordSet recordSet;

                Object valueObject = null;
                if (item.name.equals("RCV_WAREH_NUM")) {
                    // Several selections give a String[] of UNIT_NUM values and one selection
                    // gives a single String. A null result from the dialog leaves valueObject
                    // null.
                    if ((recordSet = SysOwnerUnitSelectDialog.select(
                            InternalFairOrderListFrame.this, ownerId, "WH",
                            null, true, true, "INTERNAL_FAIR_ORDER_LIST")) != null) {
                        if (recordSet.recordCount() > 1) {
                            valueObject = new String[recordSet.recordCount()];
                            for (int i = 0; i < recordSet.recordCount(); ++i) {
                                ((String[]) valueObject)[i] = recordSet
                                        .getRecord(i).getField("UNIT_NUM")
                                        .getString();
                            }

                        } else {
                            valueObject = recordSet.getRecord(0)
                                    .getField("UNIT_NUM").getString();
                        }
                    }

                } else if (item.name.equals("PROD_CODE")) {
                    // Product codes are collected from the product selection dialog in the same
                    // single-or-array form.
                    if ((recordSet = ProductSelectDialog.select(
                            InternalFairOrderListFrame.this,
                            null, true, false)) != null) {
                        if (recordSet.recordCount() > 1) {
                            valueObject = new String[recordSet.recordCount()];
                            for (int i = 0; i < recordSet.recordCount(); ++i) {
                                ((String[]) valueObject)[i] = recordSet
                                        .getRecord(i).getField("PROD_CODE")
                                        .getString();
                            }

                        } else {
                            valueObject = recordSet.getRecord(0)
                                    .getField("PROD_CODE").getString();
                        }
                    }

                } else if (item.name.equals("BRAND_NAME")) {
                    // Brand names are collected from a new BrandFrame's select dialog in the same
                    // single-or-array form.
                    if ((recordSet = (new BrandFrame()).select(
                            InternalFairOrderListFrame.this,
                            null, true, false)) != null) {
                        if (recordSet.recordCount() > 1) {
                            valueObject = new String[recordSet.recordCount()];
                            for (int i = 0; i < recordSet.recordCount(); ++i) {
                                ((String[]) valueObject)[i] = recordSet
                                        .getRecord(i).getField("BRAND_NAME")
                                        .getString();
                            }

                        } else {
                            valueObject = recordSet.getRecord(0)
                                    .getField("BRAND_NAME").getString();
                        }
                    }
                }
                if (valueObject != null) {
                    value.value = valueObject;
                }
                return valueObject != null ? true : false;
            }
        });

        // Sort items are rebuilt from the current dataSet columns. applyColumnVisibility does the
        // same after each reshaping.
        sortItems.clear();
        SortItemsHelper.load(sortItems, this.dataSet, omitSortItems);
        sortListPanel.setItems(sortItems);
    }

    /**
     * Loads the lookup data off the UI thread. Slots 0 to 11 of the result are read by position in
     * prepared(). Slot 10 holds fairs that are checked and not closed.
     */
    @Override
    protected Object prepareData() throws Exception {
        // entityClass tells the base frame which service interface this list belongs to.
        entityClass = InternalFairOrderList.class;

        // Slot 10 is filled below from the fair list, so all 12 slots are set before returning.
        Object[] result = new Object[12];
        result[0] = ColorHelper.getRecordSet();
        result[1] = SpecHelper.getRecordSet();
        result[2] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
        result[3] = SpecHelper.getSpecValues();
        result[4] = SpecHelper.getSpecCaptions();
        result[5] = SpecHelper.getDefaultSpecNumber();
        result[6] = SysCodeHelper.getRecordSet("EDITION");
        result[7] = BrandHelper.getRecordSet();
        result[8] = ProductCategoryHelper.getRecordSet();
        result[9] = SysCodeHelper.getRecordSet("BOOLEAN");
        result[11] = SysCodeHelper.getRecordSet("SEASON");

        InternalFair internalFair = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(InternalFair.class);
        VariantHolder listHolder = new VariantHolder();
        listHolder.value = new TransientRecordSet();
        VariantHolder errorHolder = new VariantHolder();
        ConditionTree filterTree = new ConditionTree();
        // Only fairs with CHECKED "T" and CLOSED "F" are listed, combined with AND.
        ConditionJointNode rootNode = new ConditionJointNode("AND");
        filterTree.setRoot(rootNode);
        ConditionLeafNode leafnode = new ConditionLeafNode("CHECKED",
                22, "=");
        leafnode.setString("T");
        filterTree.addChildLast(filterTree.getRoot(), leafnode);
        leafnode = new ConditionLeafNode("CLOSED", 22, "=");
        leafnode.setString("F");
        filterTree.addChildLast(filterTree.getRoot(), leafnode);
        HashMap<String, Object> inputValues = new HashMap<String, Object>();
        inputValues.put("filter", filterTree);
        if (!internalFair.list(inputValues, listHolder,
                errorHolder)) {
            throw new Exception((String) errorHolder.value);
        }
        result[10] = (RecordSet) listHolder.value;

        // The owner id comes from the session environment and is used by the finish action and the
        // warehouse picker.
        ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        propertyFieldList = SysParameterHelper
                .getValue("TRADE_FAIR_ORDER_PROPERTY_FIELDS");
        defaultWarehouseNumber = SysParameterHelper
                .getValue("USER_DEFAULT_WAREHOUSE_NUMBER");
        defaultFairNumber = SysParameterHelper
                .getValue("DEFAULT_INTERNAL_FAIR_NUMBER");
        // The value is upper-cased, so the "TP" comparison in updatePrices ignores case.
        priceSource = SysParameterHelper.getValue("IBI_PRICE_SOURCE")
                .toUpperCase();
        // Whether negative quantities are allowed is read from the "IBI" entry of a patterned
        // system parameter.
        negativeQtyAllowed = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))).get(new String[] { "IBI" }, null));
        return result;
    }

    @Override
    protected void prepared(Object result) throws Exception {
        // The slot numbers read here must match those written in prepareData.
        Object[] objects = (Object[]) result;

        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) objects[0]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) objects[1]);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) objects[6]);
        DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) objects[7]);
        DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet) objects[8]);
        DataSetHelper.loadFromRecordSet(cancelledDataSet, (RecordSet) objects[9]);

        // The property parameter is a ";" list of "owner=fields" entries. Only PROD_CLS entries
        // are used, and when there are several, the last one wins.
        if (propertyFieldList != null && propertyFieldList.length() > 0) {
            String[] propertyFieldItems = propertyFieldList.split(";");
            for (String propertyFieldItem : propertyFieldItems) {
                String[] propertyFieldItemParts = propertyFieldItem.split("=");
                if (propertyFieldItemParts.length < 2
                        || !propertyFieldItemParts[0]
                                .equalsIgnoreCase("PROD_CLS")) {
                    continue;
                }
                prodClsPropertyFields = propertyFieldItemParts[1];
            }
        }

        // Fields are "+"-separated. For example, "GENDER+PROD_CAT_ID@12{$CAP$}" adds a hidden
        // GENDER code with a GENDER_DESC pick column, and a hidden PROD_CAT_ID_12 with a
        // PROD_CAT_NAME_12 pick column. The caption is the text in braces, and "$X$" is looked up
        // as a data-model caption.
        if (prodClsPropertyFields != null && prodClsPropertyFields.length() > 0) {
            // Each entry is FIELD or FIELD:CODE_TYPE. Without a type the field name is used as the
            // code type, so GENDER uses GENDER codes and IS_SAMPLE uses BOOLEAN codes.
            String[] prodClsPropertySysCodeDefs = new String[] {
                "GENDER", "SUITE_PROP", "MAIN_STYLE", "ASSIS_STYLE", "SUB_STYLE",
                "UOM", "SEASON", "MKT_GRD", "MKT_SORT", "MKT_TYPE",
                "SALES_CHNL", "PRC_LVL", "MFR_BRAND_ID", "PROD_STD", "PROD_GRD",
                "PROD_STYLE", "PROD_LINE", "STORY_LINE", "IS_SAMPLE:BOOLEAN",
                "SHARED:BOOLEAN", "UID_ADOPTED:BOOLEAN", "STK_GRD", "PCK_TYPE",
                "IS_PGB:BOOLEAN", "PROD_STATUS" };

            for (String prodClsSysCodeDef : prodClsPropertySysCodeDefs) {
                String[] prodClsPropertyFieldAndSysCodeType = prodClsSysCodeDef
                        .split(":");
                String fieldName = prodClsPropertyFieldAndSysCodeType[0];
                String sysCodeType = prodClsPropertyFieldAndSysCodeType.length > 1 ? prodClsPropertyFieldAndSysCodeType[1]
                        : prodClsPropertyFieldAndSysCodeType[0];
                fieldConfigs.put(fieldName, new String[] { "SYS_CODE",
                        sysCodeType, "CODE", "DESCRIPTION" });
            }

            // The new columns go right after PROD_CAT_NAME, or at the end if it is missing. Fields
            // that already exist as columns are skipped.
            int propertyFieldListInsertPosition = columnList.size();
            for (int i = 0; i < columnList.size(); ++i) {
                if (columnList.get(i).getColumnName().equals("PROD_CAT_NAME")) {
                    propertyFieldListInsertPosition = i + 1;
                    break;
                }
            }
            for (String propertyField : prodClsPropertyFields.split("\\+")) {
                boolean bColumnExists = false;
                for (int i = 0; i < columnList.size(); ++i) {
                    if (columnList.get(i).getColumnName()
                            .equals(propertyField)) {
                        bColumnExists = true;
                        break;
                    }
                }
                if (bColumnExists) {
                    continue;
                }
                
                String sourcePropertyField = propertyField;
                int prodCatId = 0;

                Column propertyFieldColumn = new Column();

                if (propertyField.startsWith("PROD_CAT_ID@")) {
                    int endIndex = propertyField.contains("{") && propertyField.contains("}") ? propertyField.indexOf("{") : propertyField.length();

                    // The id is the text between "@" and "{", or up to the end when there are no
                    // braces. Integer.parseInt throws NumberFormatException on a non-numeric id,
                    // which aborts prepared.
                    prodCatId = Integer.parseInt(propertyField.substring(
                            propertyField.indexOf("@") + 1, endIndex));
                    propertyField = new StringBuilder("PROD_CAT_ID_").append(prodCatId).toString();
                    propertyFieldColumn.setColumnName(propertyField);
                    propertyFieldColumn
                            .setDataType(Variant.STRING);
                    propertyFieldColumn.setCaption(propertyField);

                    fieldConfigs.put(
                            propertyField,
                            new String[] { propertyField, "PROD_CAT_NAME",
                                    "PROD_CAT_ID", "PROD_CAT_NAME" });
                } else {
                    // A plain field takes its name and type from the PROD_CLS model.
                    propertyFieldColumn.setModel(new StringBuilder("PROD_CLS.")
                        .append(propertyField).toString());
                }
                propertyFieldColumn
                        .setEditable(false);
                columnList.add(propertyFieldListInsertPosition,
                        propertyFieldColumn);
                ++propertyFieldListInsertPosition;

                String[] prodClsPropertyFieldDef = fieldConfigs
                        .get(propertyField);
                // A field with no entry in fieldConfigs keeps just its plain column, which stays
                // visible with no description column beside it.
                if (prodClsPropertyFieldDef == null) {
                    continue;
                }

                // A system-code field hides its code column and adds a FIELD_DESC pick column
                // resolved from that field's code list. Each such field gets its own lookup data
                // set.
                if (prodClsPropertyFieldDef[0].equals("SYS_CODE")) {
                    propertyFieldColumn
                            .setVisible(0);

                    Column propertyFieldDescColumn = new Column();
                    propertyFieldDescColumn.setModel("SYS_CODE_DESC."
                            + propertyField + "_DESC");
                    StorageDataSet storageDataSet = new StorageDataSet();
                    DataSetHelper.loadFromRecordSet(storageDataSet,
                            SysCodeHelper.getRecordSet(prodClsPropertyFieldDef[1]));

                    propertyFieldDescColumn.setPickList(new PickListDescriptor(
                            storageDataSet,
                            new String[] { prodClsPropertyFieldDef[2] },
                            new String[] { prodClsPropertyFieldDef[3] },
                            new String[] { propertyField },
                            prodClsPropertyFieldDef[3], true));
                    propertyFieldDescColumn.setEditable(false);

                    columnList
                            .add(propertyFieldListInsertPosition,
                                    propertyFieldDescColumn);
                    ++propertyFieldListInsertPosition;

                } else if (prodClsPropertyFieldDef[0]
                        .equals("PROD_CAT_ID_" + prodCatId)) {
                    propertyFieldColumn
                            .setVisible(0);

                    Column propertyFieldDescColumn = new Column();
                    propertyFieldDescColumn.setColumnName("PROD_CAT_NAME_"
                            + prodCatId);

                    if (sourcePropertyField.contains("{") && sourcePropertyField.endsWith("}")) {
                        sourcePropertyField = sourcePropertyField.substring(sourcePropertyField.indexOf("{") + 1, sourcePropertyField.length() - 1);
                    }
                    if (sourcePropertyField.startsWith("$")
                            && sourcePropertyField.endsWith("$")) {
                        sourcePropertyField = DataModel.getDefault()
                                .getCaption(sourcePropertyField.substring(1, sourcePropertyField.length() - 1));
                    }
                    propertyFieldDescColumn.setCaption(sourcePropertyField);
                    propertyFieldDescColumn
                            .setDataType(Variant.STRING);
                    propertyFieldDescColumn
                            .setPickList(new PickListDescriptor(
                                    prodCatDataSet,
                                    new String[] { prodClsPropertyFieldDef[2] },
                                    new String[] { prodClsPropertyFieldDef[3] },
                                    new String[] { propertyField },
                                    prodClsPropertyFieldDef[3], true));
                    propertyFieldDescColumn.setEditable(false);

                    columnList
                            .add(propertyFieldListInsertPosition,
                                    propertyFieldDescColumn);
                    ++propertyFieldListInsertPosition;

                }
            }
        }

        // The data set is closed and reopened so that the enlarged column list takes effect.
        dataSet.close();
        dataSet.setColumns(columnList.toArray(new Column[0]));
        dataSet.open();

        // The sum labels are bound only after the data set has been reopened with its final
        // columns.
        qtySumLabel.setDataSet(dataSet);
        qtySumLabel.setColumnName("QTY_SUM");

        valueSumLabel.setDataSet(dataSet);
        valueSumLabel.setColumnName("VAL_SUM");

        Vector<CodeValue> docGroupByCodeValues = new Vector<CodeValue>();
        // Entries in order: blank at index 0, DOC at 1, RCV_WAREH at 2.
        docGroupByCodeValues.add(new CodeValue("", ""));
        docGroupByCodeValues.add(new CodeValue("DOC", DataModel
                .getDefault().getCaption("DOC")));
        docGroupByCodeValues.add(new CodeValue("RCV_WAREH", DataModel
                .getDefault().getCaption("RCV_WAREH")));

        docGroupCombo.setModel(new DefaultComboBoxModel<>(
                docGroupByCodeValues));

        // Listed from the top level down. refreshDrillView walks these arrays to build the
        // document labels.
        docGroupCodes = new String[] { "RCV_WAREH", "DOC" };
        docGroupColumns = new String[] { "RCV_WAREH_NAME", "IBI_NUM" };

        // Kept for the locate calls in the drill code, which map a product grouping code to a
        // combo index.
        productGroupRecordSet = (RecordSet) objects[2];
        Vector<CodeValue> productGroupByCodeValues = new Vector<CodeValue>();
        productGroupByCodeValues.add(new CodeValue("", ""));
        int defaultProductGroupByIndex = 0;
        // PRODUCT is the default product grouping when it exists. The +1 accounts for the blank
        // first entry.
        for (int i = 0, end = productGroupRecordSet.recordCount(); i < end; ++i) {
            if (productGroupRecordSet.getRecord(i).getField("CODE")
                    .getString().equals("PRODUCT")) {
                defaultProductGroupByIndex = i + 1;
            }

            productGroupByCodeValues
                    .add(new CodeValue(productGroupRecordSet.getRecord(i)
                            .getField("CODE").getString(), productGroupRecordSet
                            .getRecord(i).getField("DESCRIPTION").getString()));
        }
        productGroupCombo.setModel(new DefaultComboBoxModel<>(
                productGroupByCodeValues));

        productGroupCodes = new String[] { "BRAND", "PROD_CAT", "PROD_CLS",
                "PRODUCT" };
        // The PROD_CAT level is labelled by the PROD_NAME column, not by PROD_CAT_NAME.
        productGroupColumns = new String[] { "BRAND_NAME", "PROD_NAME",
                "PROD_CLS_CODE", "PROD_CODE" };

        Vector<CodeValue> absentProductCodeValues = new Vector<CodeValue>();
        absentProductCodeValues.add(new CodeValue("", ""));
        int defaultAbsentProductIndex = 0;
        // The "F" code is preselected in both inclusion combos. Both combos are filled from the
        // BOOLEAN codes.
        for (int i = 0; i < ((RecordSet) objects[9]).recordCount(); ++i) {
            if (((RecordSet) objects[9]).getRecord(i).getField("CODE")
                    .getString().equals("F")) {
                defaultAbsentProductIndex = i + 1;
            }
            absentProductCodeValues
                    .add(new CodeValue(((RecordSet) objects[9]).getRecord(i)
                            .getField("CODE").getString(), ((RecordSet) objects[9])
                            .getRecord(i).getField("DESCRIPTION").getString()));
        }
        absentProductCombo
                .setModel(new DefaultComboBoxModel<>(
                        absentProductCodeValues));

        Vector<CodeValue> cancelledProductCodeValues = new Vector<CodeValue>();
        cancelledProductCodeValues.add(new CodeValue("", ""));
        int defaultCancelledProductIndex = 0;
        for (int i = 0; i < ((RecordSet) objects[9]).recordCount(); ++i) {
            if (((RecordSet) objects[9]).getRecord(i).getField("CODE")
                    .getString().equals("F")) {
                defaultCancelledProductIndex = i + 1;
            }
            cancelledProductCodeValues
                    .add(new CodeValue(((RecordSet) objects[9]).getRecord(i)
                            .getField("CODE").getString(), ((RecordSet) objects[9])
                            .getRecord(i).getField("DESCRIPTION").getString()));
        }
        cancelledProductCombo
                .setModel(new DefaultComboBoxModel<>(
                        cancelledProductCodeValues));

        tfrRecordSet = (RecordSet) objects[10];

        Vector<CodeValue> tfrNameCodeValues = new Vector<CodeValue>();
        int defaultTfrIndex = 0;
        // When more than one fair matches the default number, the last match is selected.
        for (int i = 0, end = tfrRecordSet.recordCount(); i < end; ++i) {
            // Without a matching default fair number, the first fair is selected.
            if (defaultFairNumber != null && defaultFairNumber.length() > 0
                    && defaultFairNumber.equals(tfrRecordSet.getRecord(i)
                            .getField("TFR_NUM").getString())) {
                defaultTfrIndex = i;
            }
            tfrNameCodeValues.add(new CodeValue(tfrRecordSet.getRecord(i)
                    .getField("TFR_NUM").getString(), tfrRecordSet.getRecord(i)
                    .getField("TFR_NAME").getString()));
        }
        tfrNameCombo
                .setModel(new DefaultComboBoxModel<>(tfrNameCodeValues));

        // The header layout and the grouping of spec columns come from SpecHelper, keyed by each
        // row's SPEC_GRP_ID.
        listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        listTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // QTY, VAL, TAX and MKV are the value columns spread out per spec number.
        spreadTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
                "TAX=S", "MKV=S" });
        spreadTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL",
                "TAX", "MKV" });
        spreadTdDataSet
                .setExpandedKeyValues((ArrayList) objects[3]);
        spreadTdDataSet.setExpandedKeyCaptions((HashMap) objects[4]);
        // SPEC_NUM is the key spread into columns. Its values and captions come from slots 3 and
        // 4, and the default value from slot 5.
        spreadTdDataSet.setExpandedKeyName("SPEC_NUM");
        spreadTdDataSet.setDefaultExpandedKeyValue((Variant) objects[5]);

        if (tfrRecordSet.recordCount() != 0) {
            tfrNameCombo.setSelectedIndex(defaultTfrIndex);
            // tfrNum is assigned here as well, because selecting an index that is already selected
            // does not fire the combo's item listener.
            tfrNum = ((CodeValue) tfrNameCombo.getSelectedItem()).code
                    .toString();
        }

        // Index 1 is the DOC grouping, given the order of entries added above.
        docGroupCombo.setSelectedIndex(1);
        // Each selection change fires its grouping listener. The explicit applyColumnVisibility
        // below covers the case where nothing changed.
        productGroupCombo.setSelectedIndex(defaultProductGroupByIndex);
        absentProductCombo.setSelectedIndex(defaultAbsentProductIndex);
        cancelledProductCombo.setSelectedIndex(defaultCancelledProductIndex);

        // The absent-product combo can be changed only with the detail-view privilege.
        absentProductCombo.setEnabled(detailViewAllowed);

        applyColumnVisibility();
        loadTfrFinished();

        dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH", "INTERNAL_FAIR_ORDER_LIST");
        // These conditions are stored as a filter-panel variable. They restrict documents to
        // progress "PG" of the current fair that are neither cancelled nor suspended.
        ConditionTree irreparableFilterTree = new ConditionTree();
        irreparableFilterTree.setRoot(new ConditionJointNode("AND"));
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS",
                22, "=");
        node.setString("PG");
        irreparableFilterTree.addChildLast(irreparableFilterTree.getRoot(),
                node);
        node = new ConditionLeafNode("TFR_NUM",
                22, "=");
        // The fair number is taken as it is when prepared runs.
        node.setString(tfrNum);
        irreparableFilterTree.addChildLast(irreparableFilterTree.getRoot(),
                node);
        node = new ConditionLeafNode("CANCELLED",
                22, "=");
        node.setString("F");
        irreparableFilterTree.addChildLast(irreparableFilterTree.getRoot(),
                node);
        node = new ConditionLeafNode("SUSPENDED",
                22, "=");
        node.setString("F");
        irreparableFilterTree.addChildLast(irreparableFilterTree.getRoot(),
                node);
        dataSetFilterPanel.getVariables().put("IBI_FILTER_TREE", irreparableFilterTree);
    }

    /**
     * Called from the worker as well. Outside the event thread it does nothing, so Swing state
     * changes only on that thread.
     */
    @Override
    protected void showStatus() {
        if (!SwingUtilities.isEventDispatchThread()) {
            return;
        }
        super.showStatus();

        // A fair is selected when the combo has an item with a non-empty code. Refresh, drill-in
        // and finish all require this.
        boolean fairInput = tfrNameCombo.getSelectedItem() != null
                && ((CodeValue) tfrNameCombo.getSelectedItem()).code.toString()
                        .length() > 0;

        saveAction.setEnabled(isModified());
        cancelAction.setEnabled(isModified());
        // Refresh is blocked while there are unsaved changes, so a reload cannot silently discard
        // them.
        refreshAction.setEnabled(!isModified() && fairInput);
        // Reports are offered only at PRODUCT grouping, and only when the flat data set has rows.
        reportAction.setEnabled(!dataSet.isEmpty()
                && ((CodeValue) productGroupCombo.getSelectedItem()).code
                        .toString().equals("PRODUCT"));

        proportionCheckAction.setEnabled(listTable.getDataSet() != null
                && listTable.getDataSet().rowCount() > 0
                && (bxiMode || spreadCheckBox.isVisible()
                        && spreadCheckBox.isSelected()));

        // Closing requires the fair to be free of point control, the user to hold the close right,
        // and the participant not to be finished yet.
        finishAction.setEnabled(!tfrPtsControlled && closeAllowed && !tfrFinished && fairInput);

        drillInAction
                .setEnabled(fairInput
                        && listTable.getDataSet() != null
                        && listTable.getDataSet().rowCount() > 0);

        if (bxiMode) {
            // BXI rows can never be inserted or deleted from the grid, only edited.
            bxiTdDataSet.setEnableInsert(false);
            bxiTdDataSet.setEnableDelete(false);
            // Quantities are editable only when grouped by document, and in normal mode only at
            // product level, and only when the filter allows editing.
            boolean editable = ((CodeValue) docGroupCombo.getSelectedItem()).code
                    .toString().equals("DOC") && orderAllowed;

            // BOX is the only BXI column whose editability is set here, and it requires DOC
            // grouping, the order privilege and editAllowed.
            bxiTdDataSet.getColumn("BOX").setEditable(editAllowed && editable);

        } else {
            boolean editable = ((CodeValue) docGroupCombo.getSelectedItem()).code
                    .toString().equals("DOC")
                    && ((CodeValue) productGroupCombo.getSelectedItem()).code
                            .toString().equals("PRODUCT") && orderAllowed;
            // Flat quantities are editable only at DOC plus PRODUCT grouping, with the order
            // privilege and editAllowed.
            dataSet.getColumn("QTY").setEditable(editAllowed && editable);
        }
    }

    /**
     * A grouping change invalidates the loaded rows, so the data set is emptied and the modified
     * flag reset before the columns are reshaped.
     */
    private void applyColumnVisibility() {
        // The table and the spread view are detached before the columns change. One of the final
        // branches binds them again.
        listTable.setDataSet(null);
        spreadTdDataSet.setDataSet(null);
        dataSet.empty();
        setModified(false);

        // The document-axis columns are set on the active set. The product-axis columns below are
        // set only on the flat set.
        DataSet targetDataSet = bxiMode ? bxiTdDataSet : dataSet;

        String docGroup = ((CodeValue) docGroupCombo.getSelectedItem()).code
                .toString();
        // RCV_WAREH sets the warehouse columns to 1 and IBI_NUM to 0, DOC sets all three to 1, and
        // no grouping sets all three to 0.
        if (docGroup.equals("RCV_WAREH")) {
            targetDataSet.getColumn("RCV_WAREH_NUM").setVisible(1);
            targetDataSet.getColumn("RCV_WAREH_NAME").setVisible(1);
            targetDataSet.getColumn("IBI_NUM").setVisible(0);

        } else if (docGroup.equals("DOC")) {
            targetDataSet.getColumn("RCV_WAREH_NUM").setVisible(1);
            targetDataSet.getColumn("RCV_WAREH_NAME").setVisible(1);
            targetDataSet.getColumn("IBI_NUM").setVisible(1);

        } else {
            targetDataSet.getColumn("RCV_WAREH_NUM").setVisible(0);
            targetDataSet.getColumn("RCV_WAREH_NAME").setVisible(0);
            targetDataSet.getColumn("IBI_NUM").setVisible(0);

        }

        String productGroup = ((CodeValue) productGroupCombo.getSelectedItem()).code
                .toString();

        if (!bxiMode) {
            // Each product grouping branch writes the same group of product, price and statistics
            // columns, so the result never depends on the grouping that came before.
            if (productGroup.equals("PRODUCT")) {
                dataSet.getColumn("PROD_CODE").setVisible(1);

                dataSet.getColumn("PROD_NAME").setVisible(1);
                dataSet.getColumn("COLOR_CODE").setVisible(1);
                dataSet.getColumn("COLOR_NAME").setVisible(1);
                dataSet.getColumn("SPEC_NUM").setVisible(1);
                dataSet.getColumn("SPEC_NAME").setVisible(1);

                dataSet.getColumn("EDITION_DESC").setVisible(1);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(1);
                dataSet.getColumn("WAVE_NUM").setVisible(1);
                dataSet.getColumn("FROM_DATE").setVisible(1);
                dataSet.getColumn("TO_DATE").setVisible(1);
                dataSet.getColumn("CANCELLED_DESC").setVisible(1);
                dataSet.getColumn("UNIT_PRICE").setVisible(1);
                dataSet.getColumn("REQD_DATE").setVisible(1);
                dataSet.getColumn("DISC_RATE").setVisible(1);
                dataSet.getColumn("FNL_PRICE").setVisible(1);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(1);
                dataSet.getColumn("MKV").setVisible(1);
                dataSet.getColumn("TAX").setVisible(1);
                dataSet.getColumn("TAX_RATE").setVisible(1);
                dataSet.getColumn("REMARKS").setVisible(1);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);

            } else if (productGroup.equals("PROD_CLS")) {
                dataSet.getColumn("PROD_CODE").setVisible(0);

                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
                dataSet.getColumn("PROD_NAME").setVisible(1);
                dataSet.getColumn("EDITION_DESC").setVisible(1);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(1);
                dataSet.getColumn("WAVE_NUM").setVisible(1);
                dataSet.getColumn("FROM_DATE").setVisible(1);
                dataSet.getColumn("TO_DATE").setVisible(1);
                dataSet.getColumn("CANCELLED_DESC").setVisible(1);
                dataSet.getColumn("UNIT_PRICE").setVisible(1);
                dataSet.getColumn("REQD_DATE").setVisible(1);
                dataSet.getColumn("DISC_RATE").setVisible(1);
                dataSet.getColumn("FNL_PRICE").setVisible(1);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(1);
                dataSet.getColumn("MKV").setVisible(1);
                dataSet.getColumn("TAX").setVisible(1);
                dataSet.getColumn("TAX_RATE").setVisible(1);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);

            } else if (productGroup.equals("PROD_CAT")) {
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);

                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_NAME").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(0);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
                dataSet.getColumn("WAVE_NUM").setVisible(0);
                dataSet.getColumn("FROM_DATE").setVisible(0);
                dataSet.getColumn("TO_DATE").setVisible(0);
                dataSet.getColumn("CANCELLED_DESC").setVisible(0);
                dataSet.getColumn("UNIT_PRICE").setVisible(0);
                dataSet.getColumn("REQD_DATE").setVisible(0);
                dataSet.getColumn("DISC_RATE").setVisible(0);
                dataSet.getColumn("FNL_PRICE").setVisible(0);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
                dataSet.getColumn("MKV").setVisible(0);
                dataSet.getColumn("TAX").setVisible(0);
                dataSet.getColumn("TAX_RATE").setVisible(0);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(1);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(1);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(1);

            } else if (productGroup.equals("PROD_COLOR")) {
                dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
                dataSet.getColumn("COLOR_CODE").setVisible(1);

                dataSet.getColumn("PROD_NAME").setVisible(1);
                dataSet.getColumn("COLOR_NAME").setVisible(1);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
                dataSet.getColumn("WAVE_NUM").setVisible(0);
                dataSet.getColumn("FROM_DATE").setVisible(0);
                dataSet.getColumn("TO_DATE").setVisible(0);
                dataSet.getColumn("CANCELLED_DESC").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("UNIT_PRICE").setVisible(1);
                dataSet.getColumn("REQD_DATE").setVisible(1);
                dataSet.getColumn("DISC_RATE").setVisible(1);
                dataSet.getColumn("FNL_PRICE").setVisible(1);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(1);
                dataSet.getColumn("MKV").setVisible(1);
                dataSet.getColumn("TAX").setVisible(1);
                dataSet.getColumn("TAX_RATE").setVisible(1);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);

            } else if (productGroup.equals("PROD_SPEC")) {
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);

                dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
                dataSet.getColumn("PROD_NAME").setVisible(1);
                dataSet.getColumn("SPEC_NUM").setVisible(1);
                dataSet.getColumn("SPEC_NAME").setVisible(1);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
                dataSet.getColumn("WAVE_NUM").setVisible(0);
                dataSet.getColumn("FROM_DATE").setVisible(0);
                dataSet.getColumn("TO_DATE").setVisible(0);
                dataSet.getColumn("CANCELLED_DESC").setVisible(0);
                dataSet.getColumn("UNIT_PRICE").setVisible(1);
                dataSet.getColumn("REQD_DATE").setVisible(1);
                dataSet.getColumn("DISC_RATE").setVisible(1);
                dataSet.getColumn("FNL_PRICE").setVisible(1);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(1);
                dataSet.getColumn("MKV").setVisible(1);
                dataSet.getColumn("TAX").setVisible(1);
                dataSet.getColumn("TAX_RATE").setVisible(1);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);

            } else if (productGroup.equals("BRAND")) {
                dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_NAME").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
                dataSet.getColumn("WAVE_NUM").setVisible(0);
                dataSet.getColumn("FROM_DATE").setVisible(0);
                dataSet.getColumn("TO_DATE").setVisible(0);
                dataSet.getColumn("CANCELLED_DESC").setVisible(0);
                dataSet.getColumn("UNIT_PRICE").setVisible(0);
                dataSet.getColumn("REQD_DATE").setVisible(0);
                dataSet.getColumn("DISC_RATE").setVisible(0);
                dataSet.getColumn("FNL_PRICE").setVisible(0);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
                dataSet.getColumn("MKV").setVisible(0);
                dataSet.getColumn("TAX").setVisible(0);
                dataSet.getColumn("TAX_RATE").setVisible(0);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);

            } else {
                // With no product grouping, every product, price and statistics column gets 0.
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_NAME").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(0);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
                dataSet.getColumn("WAVE_NUM").setVisible(0);
                dataSet.getColumn("FROM_DATE").setVisible(0);
                dataSet.getColumn("TO_DATE").setVisible(0);
                dataSet.getColumn("CANCELLED_DESC").setVisible(0);
                dataSet.getColumn("UNIT_PRICE").setVisible(0);
                dataSet.getColumn("REQD_DATE").setVisible(0);
                dataSet.getColumn("DISC_RATE").setVisible(0);
                dataSet.getColumn("FNL_PRICE").setVisible(0);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
                dataSet.getColumn("MKV").setVisible(0);
                dataSet.getColumn("TAX").setVisible(0);
                dataSet.getColumn("TAX_RATE").setVisible(0);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
            }

            HashMap<String, String> propertyFieldColumnNames = new HashMap<String, String>();
            if (prodClsPropertyFields != null && prodClsPropertyFields.length() > 0) {
                for (String propertyField : prodClsPropertyFields.split("\\+")) {
                    // Property columns get 1 at PRODUCT, PROD_CLS, PROD_SPEC and PROD_COLOR
                    // grouping, and 0 otherwise.
                    int visibility = productGroup.equals("PRODUCT") || productGroup.equals("PROD_CLS") || productGroup.equals("PROD_SPEC") || productGroup.equals("PROD_COLOR")
                        ? 1
                        : 0;

                    int prodCatId = 0;
                    String originalPropertyField = propertyField;

                    // A "PROD_CAT@<id>" grouping shows that category's column even when the
                    // grouping would otherwise hide the property columns.
                    if (propertyField.startsWith("PROD_CAT_ID@")) {
                        int endIndex = propertyField.contains("{") && propertyField.contains("}") ? propertyField.indexOf("{") : propertyField.length();

                        prodCatId = Integer.parseInt(propertyField.substring(
                                propertyField.indexOf("@") + 1, endIndex));
                        propertyField = new StringBuilder("PROD_CAT_ID_").append(prodCatId).toString();
                        visibility = visibility != 1 && !productGroup.equals("PROD_CAT@" + prodCatId) ? 0 : 1;
                    }

                    // The display column is FIELD_DESC for system-code fields and
                    // PROD_CAT_NAME_<id> for category fields. A field without a definition uses
                    // its raw entry as the column name.
                    String columnName = originalPropertyField;
                    String[] prodClsPropertyFieldDef = fieldConfigs.get(propertyField);
                    if (prodClsPropertyFieldDef != null) {
                        if (propertyField.startsWith("PROD_CAT_ID_")) {
                            columnName = new StringBuilder(prodClsPropertyFieldDef[1]).append("_").append(prodCatId).toString();
                        } else {
                            columnName = new StringBuilder(propertyField).append("_DESC").toString();
                        }
                    }
                    // Only the display column's visibility is set here. The hidden code columns
                    // keep the 0 set in prepared.
                    dataSet.getColumn(columnName).setVisible(visibility);
                    // Maps each property key to its display column, which the spread key below
                    // carries along with the product class.
                    propertyFieldColumnNames.put(propertyField, columnName);
                }
            }

            sortItems.clear();
            SortItemsHelper.load(sortItems, dataSet, omitSortItems);
            sortListPanel.setItems(sortItems);

            // update spread columns
            if (productGroup.equals("PRODUCT")) {
                // For example, keys GENDER and PROD_CAT_ID_12 give
                // ";GENDER;GENDER_DESC;PROD_CAT_ID_12;PROD_CAT_NAME_12", with pairs in HashMap
                // iteration order.
                String propertyValueList = "";

                for (String propertyField : propertyFieldColumnNames.keySet()) {
                    if (propertyValueList.length() > 0) {
                        propertyValueList = new StringBuilder(propertyValueList).append(";").toString();
                    }
                    propertyValueList = new StringBuilder(propertyValueList).append(propertyField).append(";").append(propertyFieldColumnNames.get(propertyField)).toString();
                }
                if (propertyValueList.length() > 0) {
                    propertyValueList = new StringBuilder(";").append(propertyValueList).toString();
                }
                // The spread keys start with the document levels being grouped, and the property
                // columns are appended to the product-class key. SPEC_NUM is the expanded key.
                if (docGroup.equals("RCV_WAREH")) {
                    spreadTdDataSet.setKeyColumns(new String[] {
                        "RCV_WAREH_NUM=RCV_WAREH_ID;RCV_WAREH_NAME",
                            new StringBuilder("PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE").append(propertyValueList).toString(),
                            "COLOR_CODE=COLOR_ID;COLOR_NAME",
                            "EDITION=EDITION_DESC",
                            "WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
                            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=REMARKS;LINE_NUM;ROW_NUM" });
                } else if (docGroup.equals("DOC")) {
                    spreadTdDataSet.setKeyColumns(new String[] {
                        "IBI_NUM=PROGRESS",
                            "RCV_WAREH_NUM=RCV_WAREH_ID;RCV_WAREH_NAME",
                            new StringBuilder("PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE").append(propertyValueList).toString(),
                            "COLOR_CODE=COLOR_ID;COLOR_NAME",
                            "EDITION=EDITION_DESC",
                            "WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
                            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=REMARKS;LINE_NUM;ROW_NUM" });
                } else {
                    spreadTdDataSet.setKeyColumns(new String[] {
                            new StringBuilder("PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE").append(propertyValueList).toString(),
                            "COLOR_CODE=COLOR_ID;COLOR_NAME",
                            "EDITION=EDITION_DESC",
                            "WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
                            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=REMARKS;LINE_NUM;ROW_NUM" });
                }

                // Spreading is possible only at PRODUCT grouping, because the spread keys are only
                // defined for that grouping.
                spreadCheckBox.setEnabled(true);

            } else {
                spreadCheckBox.setEnabled(false);
            }
            // Binds the flat or the spread view according to the check box, and refreshes the
            // action states.
            setSpreadMode(spreadCheckBox.isEnabled()
                    && spreadCheckBox.isSelected());
            listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
        } else {
            // In BXI mode only the document-axis columns were changed, and the table is bound to
            // the BXI view.
            listTable.setDataSet(bxiTdDataSet);
        }
    }

    /**
     * Reads whether this user's default warehouse has finished the current fair. A failed query is
     * only printed. Because an empty result counts as finished, a failure disables the finish
     * action.
     */
    private void loadTfrFinished() {
        ConditionTree filterTree = new ConditionTree();
        ConditionJointNode rootNode = new ConditionJointNode("AND");

        filterTree.setRoot(rootNode);

        // The participant is looked up by the default warehouse number within the current fair.
        ConditionLeafNode leafnode = new ConditionLeafNode("PTP_NUM",
                22, "=");
        leafnode.setString(defaultWarehouseNumber);
        filterTree.addChildLast(filterTree.getRoot(), leafnode);

        HashMap<String, Object> inputValues = new HashMap<String, Object>();
        inputValues.put("filter", filterTree);

        VariantHolder listHolder = new VariantHolder();
        listHolder.value = new TransientRecordSet();
        VariantHolder errorHolder = new VariantHolder();
        InternalFair internalFair = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                .newStub(InternalFair.class);

        try {
            if (!internalFair.listParticipant(tfrNum, inputValues,
                    listHolder, errorHolder)) {
                throw new Exception((String) errorHolder.value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The holder starts as an empty record set, so a failed call leaves zero records, which is
        // counted as finished.
        RecordSet recordSet = (RecordSet) listHolder.value;
        if (recordSet.recordCount() > 0) {
            // Only the first participant record is read.
            tfrFinished = BoolStr.getBoolean(recordSet.getRecord(0)
                    .getField("FINISHED").getString());
        } else {
            tfrFinished = true;
        }
    }

    /**
     * Spread mode binds the table to the pivoted view and exposes it through tdDataSet. Flat mode
     * clears tdDataSet.
     */
    private void setSpreadMode(boolean spreadMode) {
        if (spreadMode) {
            spreadTdDataSet.setDataSet(dataSet);
            // tdDataSet is the inherited reference to the spread view. It is null in flat mode.
            tdDataSet = spreadTdDataSet;
            listTable.setDataSet(spreadTdDataSet);

        } else {
            tdDataSet = null;
            listTable.setDataSet(dataSet);
        }
        if (listTable.getDataSet().rowCount() > 0) {
            listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
        }

        showStatus();
    }

    /**
     * Fills the price columns of the current row. Prices are fetched again only when the receiving
     * warehouse or the product class differs from the previous call, or when no unit price is
     * cached yet. Otherwise the cached PriceValue objects are reused.
     */
    private void updatePrices(DataSet targetDataSet) throws Exception {
        // A row with no receiving warehouse is priced against Global.GLOBAL_ID rather than a
        // specific warehouse.
        BigDecimal warehId = targetDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID
                : targetDataSet.getBigDecimal("RCV_WAREH_ID");
        // The cache key is the warehouse and product class. The selling unit is passed to the
        // service but does not take part in the cache check.
        BigDecimal prodClsId = targetDataSet.getBigDecimal("PROD_CLS_ID");
        BigDecimal unitId = targetDataSet.getBigDecimal("UNIT_ID");
        VariantHolder errorHolder = new VariantHolder();
        // For example, editing QTY on three rows of the same class and warehouse queries prices
        // once, and the second and third rows reuse the cached values.
        if (!warehId.equals(lastWarehId) || !prodClsId.equals(lastProdClsId)
                || unitPriceValue == null) {
            VariantHolder priceValueHolder = new VariantHolder();

            // With the "TP" price source, the list price is read from currentProductRecord. That
            // means this path relies on a product record having just been resolved by a key or
            // code listener. The list price then serves as both unit and final price, with
            // discount 1 and tax rate 0.
            if (priceSource.trim().equals("TP")) {
                unitPriceValue = new PriceValue();
                unitPriceValue.unitPrice = currentProductRecord
                        .getField("LST_PRICE").getNumber();
                unitPriceValue.finalPrice = currentProductRecord
                        .getField("LST_PRICE").getNumber();
                unitPriceValue.discountRate = BigDecimal.ONE;
                unitPriceValue.taxRate = BigDecimal.ZERO;

                // The market price is cleared in this case, so it gets fetched separately just
                // below.
                mkPriceValue = null;

            } else {
                // Any other price source asks the retail price service with the "PB" argument. The
                // tax rate is forced to zero, and the same value is reused as the market price. If
                // the lookup fails, the unit price is set to null, and the row's price columns are
                // then left untouched.
                if (new RMIProxy(Consumer.getDefaultConsumer().getSession())
                        .newStub(RetailPrice.class).get(unitId,
                        warehId, "PB", prodClsId, priceValueHolder,
                        errorHolder)) {

                    unitPriceValue = (PriceValue) priceValueHolder.value;
                    unitPriceValue.taxRate = BigDecimal.ZERO;
                } else {
                    unitPriceValue = null;
                }
                mkPriceValue = unitPriceValue;
            }

            // Only the "TP" branch leaves mkPriceValue null, so this lookup supplies the market
            // price in that case. If it fails, MK_UNIT_PRICE keeps its old value.
            if (mkPriceValue == null) {
                if (new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(RetailPrice.class).get(unitId,
                warehId, "PB", prodClsId, priceValueHolder,
                errorHolder)) {
                  mkPriceValue = (PriceValue) priceValueHolder.value;
                }
            }
        }
        // The cache keys are updated even when the lookups failed. A failed lookup is therefore
        // retried only when the unit price is still null.
        lastWarehId = warehId;
        lastProdClsId = prodClsId;
        // Writing UNIT_PRICE, DISC_RATE and FNL_PRICE fires their chain listeners in turn. The
        // FNL_PRICE write then recomputes VAL and TAX for the row.
        if (unitPriceValue != null) {
            targetDataSet.setBigDecimal("UNIT_PRICE",
                    unitPriceValue.unitPrice);
            targetDataSet.setBigDecimal(
                    "DISC_RATE",
                    unitPriceValue.discountRate);
            targetDataSet.setBigDecimal("FNL_PRICE",
                    unitPriceValue.finalPrice);
            targetDataSet
                    .setBigDecimal("TAX_RATE",
                                    unitPriceValue.taxRate);
        }

        // Writing these columns fires their change listeners, so VAL, TAX and MKV follow
        // automatically.
        if (mkPriceValue != null) {
            targetDataSet
                    .setBigDecimal("MK_UNIT_PRICE",
                            mkPriceValue.finalPrice);
        }
    }

    /**
     * Keeps FNL_PRICE, UNIT_PRICE and DISC_RATE consistent with one another. Writing one of these
     * columns fires its own column listener, and that listener calls back into this method. The
     * currentColumnName guard makes the nested call return at once, so a single user edit never
     * turns into an endless ping-pong between the three columns. The finally block clears the
     * guard even when a setter throws, so the next edit is handled normally.
     */
    private void updatePriceChain(Column column) {
        if (currentColumnName != null)
            return;
        currentColumnName = column.getColumnName();
        try {
            // The owning data set is taken from the column, so the same chain works for flat and
            // BXI rows.
            DataSet targetDataSet = column.getDataSet();

            if (currentColumnName.equals("UNIT_PRICE")
                    || currentColumnName.equals("DISC_RATE")) {
                if (targetDataSet.isNull("UNIT_PRICE")
                        || targetDataSet.isNull("DISC_RATE")) {
                    targetDataSet.setAssignedNull("FNL_PRICE");

                } else {
                    // FNL_PRICE is the list price times the discount rate. For example, UNIT_PRICE
                    // 200 with DISC_RATE 0.85 gives FNL_PRICE 170. The product is worked out in
                    // double arithmetic and then wrapped back into a BigDecimal.
                    targetDataSet.setBigDecimal(
                            "FNL_PRICE",
                            new BigDecimal(targetDataSet
                                    .getBigDecimal("UNIT_PRICE").doubleValue()
                                    * targetDataSet
                                            .getBigDecimal("DISC_RATE")
                                            .doubleValue()));
                }
            }
            // This branch works in the opposite direction: a new final price yields the discount
            // rate instead. A null final price clears both of its inputs.
            if (currentColumnName.equals("FNL_PRICE")) {
                if (targetDataSet.isNull("FNL_PRICE")) {
                    targetDataSet.setAssignedNull("UNIT_PRICE");
                    targetDataSet.setAssignedNull("DISC_RATE");

                } else if (targetDataSet.isNull("UNIT_PRICE")
                        || targetDataSet.getBigDecimal("UNIT_PRICE")
                                .doubleValue() == 0) {
                    // With no usable list price (null or zero), the final price becomes the list
                    // price and the discount becomes 1. This also avoids dividing by zero below.
                    targetDataSet.setBigDecimal(
                            "UNIT_PRICE",
                            targetDataSet.getBigDecimal("FNL_PRICE"));
                    targetDataSet.setBigDecimal("DISC_RATE",
                            new BigDecimal(1));

                } else {
                    // DISC_RATE is the final price divided by the list price. For example, 170 /
                    // 200 gives 0.85.
                    targetDataSet.setBigDecimal("DISC_RATE", new BigDecimal(
                            targetDataSet.getBigDecimal("FNL_PRICE")
                                    .doubleValue()
                                    / targetDataSet
                                            .getBigDecimal("UNIT_PRICE")
                                            .doubleValue()));
                }
                // VAL is rewritten here as well, using the current QTY. Because the
                // currentColumnName guard is set, the VAL update does not recurse into this
                // method.
                targetDataSet.setBigDecimal(
                        "VAL",
                        new BigDecimal(targetDataSet
                                .getBigDecimal("FNL_PRICE")
                                .doubleValue()
                                * targetDataSet.getBigDecimal("QTY")
                                        .doubleValue()));

            }
        } finally {
            currentColumnName = null;
        }
    }

    /**
     * Derives the row amounts from QTY and the prices. Only the amounts that depend on the changed
     * column are recomputed. A null QTY clears all three amounts, whichever column triggered the
     * call.
     */
    private void recalcAmounts(Column column) {
        // The owning data set is taken from the column, so the same calculation serves flat and
        // BXI rows.
        DataSet targetDataSet = column.getDataSet();

        String columnName = column.getColumnName();

        if (targetDataSet.isNull("QTY")) {
            targetDataSet.setAssignedNull("VAL");
            targetDataSet.setAssignedNull("TAX");
            targetDataSet.setAssignedNull("MKV");
            return;
        }

        // VAL = FNL_PRICE × QTY. For example, 170 × 3 gives 510. This step must run before the TAX
        // step below, because TAX reads the VAL written here.
        if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
            if (targetDataSet.isNull("FNL_PRICE")) {
                targetDataSet.setAssignedNull("VAL");

            } else {
                targetDataSet.setBigDecimal(
                        "VAL",
                        new BigDecimal(targetDataSet
                                .getBigDecimal("FNL_PRICE")
                                .doubleValue()
                                * targetDataSet.getBigDecimal("QTY")
                                        .doubleValue()));
            }
        }

        // TAX is taken out of VAL as a tax-inclusive amount: VAL / (1 + rate) × rate. For example,
        // VAL 113 at rate 0.13 gives 113 / 1.13 × 0.13 = 13.
        if (columnName.equals("QTY") || columnName.equals("TAX_RATE")
                || columnName.equals("FNL_PRICE")) {
            // A null FNL_PRICE clears TAX as well, matching the VAL step above, which clears VAL
            // in that case.
            if (targetDataSet.isNull("TAX_RATE")
                    || targetDataSet.isNull("FNL_PRICE")) {
                targetDataSet.setAssignedNull("TAX");

            } else {
                targetDataSet.setBigDecimal(
                        "TAX",
                        new BigDecimal(targetDataSet.getBigDecimal("VAL")
                                .doubleValue()
                                / (1 + targetDataSet.getBigDecimal("TAX_RATE")
                                        .doubleValue())
                                * targetDataSet.getBigDecimal("TAX_RATE")
                                        .doubleValue()));
            }
        }

        // MKV = MK_UNIT_PRICE × QTY. For example, 300 × 3 gives 900. A null MK_UNIT_PRICE clears
        // MKV.
        if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
            if (targetDataSet.isNull("MK_UNIT_PRICE")) {
                targetDataSet.setAssignedNull("MKV");

            } else {
                targetDataSet.setBigDecimal(
                        "MKV",
                        new BigDecimal(targetDataSet.getBigDecimal("MK_UNIT_PRICE")
                            .doubleValue() * targetDataSet.getBigDecimal("QTY")
                            .doubleValue()));
            }
        }
    }

    /**
     * Adds the frame to the workbench work area and then shows it.
     */
    public void bindParent() {
        Workbench.workArea.add(this);
        show();
    }
}
