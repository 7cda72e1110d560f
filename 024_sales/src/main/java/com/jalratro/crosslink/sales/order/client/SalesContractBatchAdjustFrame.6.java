package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SalesContractBatchAdjustFrame extends FunctionFrame
{
    private class ResultDeleteButtonAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            // A delete is ignored while the wire worker is busy, so rows are not removed under a
            // running request.
            if(!wireWorker.isIdle())
                return;
            // When BXI_ENABLED is set, the table edits adjustTdSet, otherwise resultDataSet; both
            // branches follow the same delete rules.
            if(!headerDataSet.isNull("BXI_ENABLED") && BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED")))
            {
                // Nothing is deleted when the set is closed or holds no rows, unless a new row is
                // being edited, since deleting it cancels the insert.
                if(!adjustTdSet.isOpen() || adjustTdSet.isEmpty() && !adjustTdSet.isEditingNewRow())
                    return;
                if(resultTable.getSelectedRowCount() > 1)
                {
                    // Collect internal rows first, since deleting shifts the visible row positions
                    int selectedRows[] = resultTable.getSelectedRows();
                    long internalRows[] = new long[selectedRows.length];
                    for(int i = 0; i < selectedRows.length; i++)
                    {
                        // Each selected view row is visited once to record its internal row id;
                        // deletion happens only after every id has been captured.
                        adjustTdSet.goToRow(selectedRows[i]);
                        internalRows[i] = adjustTdSet.getInternalRow();
                    }

                    long rows[] = internalRows;
                    int count = rows.length;
                    // Deleting by internal row id stays correct even though every deletion
                    // renumbers the visible rows that follow it.
                    for(int j = 0; j < count; j++)
                    {
                        long internalRow = rows[j];
                        adjustTdSet.goToInternalRow(internalRow);
                        adjustTdSet.deleteRow();
                    }

                } else
                {
                    // With one or no row selected, only the current row of the set is deleted.
                    adjustTdSet.deleteRow();
                }
            } else
            {
                // Same guard as the adjustTdSet branch: a closed or empty set is left alone unless
                // a new row is pending.
                if(!resultDataSet.isOpen() || resultDataSet.isEmpty() && !resultDataSet.isEditingNewRow())
                    return;
                if(resultTable.getSelectedRowCount() > 1)
                {
                    int selectedRows[] = resultTable.getSelectedRows();
                    long internalRows[] = new long[selectedRows.length];
                    for(int i = 0; i < selectedRows.length; i++)
                    {
                        resultDataSet.goToRow(selectedRows[i]);
                        internalRows[i] = resultDataSet.getInternalRow();
                    }

                    long rows[] = internalRows;
                    int count = rows.length;
                    for(int j = 0; j < count; j++)
                    {
                        long internalRow = rows[j];
                        resultDataSet.goToInternalRow(internalRow);
                        resultDataSet.deleteRow();
                    }

                } else
                {
                    resultDataSet.deleteRow();
                }
            }
        }

        public ResultDeleteButtonAction()
        {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            // Icon and tooltip are loaded only at run time, so the action can still be built
            // inside a design tool without the image resource.
            if(!Beans.isDesignTime())
            {
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
                putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
            }
        }
    }

    private class ResultDtlDataSetColorCodeColumnCustomEditListener
        implements ColumnCustomEditListener
    {

        public Variant customEdit(DataSet dataSet, Column column)
        {
            com.jalratro.econnect.dataformat.RecordSet recordSet = null;
            // Without a product class the full colour list is offered; with one, only the colours
            // of that product class.
            if(dataSet.isNull("PROD_CLS_ID"))
                recordSet = ProductColorSelectDialog.select(SalesContractBatchAdjustFrame.this, null, false, false);
            else
                recordSet = ColorInProductSelectDialog.select(SalesContractBatchAdjustFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
            if(recordSet != null)
            {
                // The chosen record is kept in colorRecord2 so the COLOR_ID validator can reuse it
                // instead of fetching it again.
                colorRecord2 = recordSet.getRecord(0);
                Variant variant = new Variant(Variant.STRING);
                variant.setString(colorRecord2.getField("COLOR_CODE").getString());
                return variant;
            } else
            {
                // A cancelled dialog returns null, which leaves the column value unchanged.
                return null;
            }
        }

    }

    private class ResultDtlDataSetColorIdColumnChangeListener extends ColumnChangeAdapter
    {

        public void validate(DataSet dataSet, Column column, Variant variant)
            throws RemoteException
        {
            // Listeners do nothing while adjusting is set, so values written in bulk do not set
            // off lookups and cascading writes.
            if(adjusting)
                return;
            // Colour details are only filled in when this change did not come from a product or
            // product class pick that already set them.
            if(prodRecord == null && baseRecord == null && !variant.isNull())
            {
                // Colour typed by hand: with no dialog record, it is looked up by product class
                // and colour id, so a product class is required first.
                if(colorRecord2 == null)
                {
                    if(dataSet.isNull("PROD_CLS_ID"))
                        throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
                    com.jalratro.econnect.dataformat.VariantHolder rsHolder = new com.jalratro.econnect.dataformat.VariantHolder();
                    com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();
                    if(!ProductColorHelper.get(new Object[] {
                        dataSet.getBigDecimal("PROD_CLS_ID"), variant.getBigDecimal()
                    }, rsHolder, errorHolder))
                        throw new RuntimeException((String)errorHolder.value);
                    // Only the first record of the lookup result is used.
                    colorRecord2 = ((RecordSet)rsHolder.value).getRecord(0);
                }
                try
                {
                    if(dataSet.isNull("PROD_CLS_ID"))
                    {
                        dataSet.setBigDecimal("PROD_CLS_ID", colorRecord2.getField("PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_CLS_CODE", colorRecord2.getField("PROD_CLS_CODE").getString());
                        dataSet.setString("PROD_NAME", colorRecord2.getField("PROD_NAME").getString());
                        dataSet.setString("SPEC_GRP_ID", colorRecord2.getField("SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", colorRecord2.getField("QTY_DIGIT").getNumber());
                    }
                    String edition = null;
                    // EDITION is copied only when the colour has a single edition, has one set,
                    // and it differs from the current value.
                    if(!BoolStr.getBoolean(colorRecord2.getField("MULTI_EDITION").getString()) && !colorRecord2.getField("EDITION").isNull() && !colorRecord2.getField("EDITION").getString().equals(dataSet.getString("EDITION")))
                        edition = colorRecord2.getField("EDITION").getString();
                    if(edition != null)
                        dataSet.setString("EDITION", edition);
                }
                finally
                {
                    // The cached colour record is cleared even if an assignment throws, so a stale
                    // pick is never applied to a later edit.
                    colorRecord2 = null;
                }
            }
        }

    }

    private class ResultDtlDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter
    {

        public void validate(DataSet dataSet, Column column, Variant variant)
            throws Exception
        {
            if(adjusting)
                return;
            // A contract number must be entered first, since pricing is looked up by SLC_NUM.
            if(resultTable.getDataSet().getString("SLC_NUM").length() == 0)
                throw new ColumnRequiredException(resultTable.getDataSet().getColumn("SLC_NUM"), resultTable);
            if(prodRecord == null)
            {
                String prodClsCodeString = variant.getString();
                // Clearing the product class code clears every field derived from it, pricing
                // included.
                if(prodClsCodeString.length() == 0)
                {
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    dataSet.setAssignedNull("QTY_DIGIT");
                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("EDITION");
                    dataSet.setAssignedNull("UNIT_PRICE");
                    dataSet.setAssignedNull("DISC_RATE");
                } else
                {
                    // The server is queried only when there is no cached pick or the typed code
                    // differs from it; the returned code then replaces the typed value so its form
                    // matches the server's.
                    if(baseRecord == null || !baseRecord.getField("PROD_CLS_CODE").getString().equals(prodClsCodeString))
                    {
                        com.jalratro.econnect.dataformat.VariantHolder holder = new com.jalratro.econnect.dataformat.VariantHolder();
                        // The helper fills the first element of this array; only that first record
                        // set is read.
                        holder.value = new TransientRecordSet[] {
                            new TransientRecordSet(), null
                        };
                        com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();
                        if(!ProductClassHelper.get(prodClsCodeString, true, SalesContractBatchAdjustFrame.this, holder, errorHolder))
                            throw new Exception((String)errorHolder.value);
                        baseRecord = ((RecordSet[])holder.value)[0].getRecord(0);
                        variant.setString(baseRecord.getField("PROD_CLS_CODE").getString());
                    }
                    try
                    {
                        // A product class marked end of production is refused only when its
                        // manufacturer is the current owner.
                        if(BoolStr.getBoolean(baseRecord.getField("END_OF_PDN").getString()) && ownerId.compareTo(baseRecord.getField("MFR_ID").getNumber()) == 0)
                            throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"), new Object[] {
                                Consumer.getDefaultConsumer().getEnv("OWNER_CODE"), variant.toString()
                            }));
                        dataSet.setBigDecimal("PROD_CLS_ID", baseRecord.getField("PROD_CLS_ID").getNumber());
                        // Prices come from the contract quotation at product class level, with no
                        // product id and the final flag set to true.
                        com.jalratro.econnect.dataformat.Record quoRec = loadProductRecord(dataSet.getString("SLC_NUM"), null, baseRecord.getField("PROD_CLS_ID").getNumber(), true);
                        dataSet.setBigDecimal("RTNA_RATE", quoRec.getField("RTNA_RATE").getNumber());
                        dataSet.setBigDecimal("UNIT_PRICE", quoRec.getField("UNIT_PRICE").getNumber());
                        dataSet.setBigDecimal("DISC_RATE", quoRec.getField("DISC_RATE").getNumber());
                        dataSet.setBigDecimal("FNL_PRICE", quoRec.getField("FNL_PRICE").getNumber());
                        dataSet.setBigDecimal("TAX_RATE", quoRec.getField("TAX_RATE").getNumber());
                        dataSet.setBigDecimal("MK_UNIT_PRICE", quoRec.getField("MK_UNIT_PRICE").getNumber());
                        dataSet.setString("PROD_NAME", baseRecord.getField("PROD_NAME").getString());
                        dataSet.setString("SPEC_GRP_ID", baseRecord.getField("SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", baseRecord.getField("QTY_DIGIT").getNumber());
                        BigDecimal colorId = null;
                        // Colour and edition are filled in only when the product class has a
                        // single one defined; otherwise the user picks them.
                        if(!BoolStr.getBoolean(baseRecord.getField("MULTI_COLOR").getString()) && !baseRecord.getField("COLOR_ID").isNull())
                            colorId = baseRecord.getField("COLOR_ID").getNumber();
                        String edition = null;
                        if(!BoolStr.getBoolean(baseRecord.getField("MULTI_EDITION").getString()) && !baseRecord.getField("EDITION").isNull())
                            edition = baseRecord.getField("EDITION").getString();
                        if(colorId != null)
                            dataSet.setBigDecimal("COLOR_ID", colorId);
                        if(edition != null)
                            dataSet.setString("EDITION", edition);
                    }
                    finally
                    {
                        // The cached product class record is always cleared, whether the checks
                        // pass or throw.
                        baseRecord = null;
                    }
                }
            }
        }

    }

    private class ResultDtlDataSetProdClsCodeColumnCustomEditListener
        implements ColumnCustomEditListener
    {

        public Variant customEdit(DataSet dataSet, Column column)
        {
            com.jalratro.econnect.dataformat.RecordSet recordSet = ProductClassSelectDialog.select(SalesContractBatchAdjustFrame.this, null, false, false);
            if(recordSet != null)
            {
                // The picked record is cached so the code validator can skip a second server
                // lookup for the same code.
                baseRecord = recordSet.getRecord(0);
                Variant variant = new Variant(Variant.STRING);
                variant.setString(baseRecord.getField("PROD_CLS_CODE").getString());
                return variant;
            } else
            {
                return null;
            }
        }

    }

    private class ResultDtlDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter
    {

        public void validate(DataSet dataSet, Column column, Variant variant)
            throws Exception
        {
            if(adjusting)
                return;
            if(resultTable.getDataSet().getString("SLC_NUM").length() == 0)
                throw new ColumnRequiredException(resultTable.getDataSet().getColumn("SLC_NUM"), resultTable);
            String prodCodeString = variant.getString();
            // An empty product code clears every field the product fills in, but leaves pricing as
            // it is.
            if(prodCodeString.length() == 0)
            {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
            } else
            {
                // A cached pick is reused only if its code matches and it has an END_OF_PDN field;
                // otherwise the full record is fetched.
                if(prodRecord == null || !prodRecord.getField("PROD_CODE").getString().equals(prodCodeString) || prodRecord.getField("END_OF_PDN") == null)
                {
                    com.jalratro.econnect.dataformat.VariantHolder holder = new com.jalratro.econnect.dataformat.VariantHolder();
                    holder.value = new TransientRecordSet();
                    com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();
                    if(!ProductHelper.getByNumber(prodCodeString, true, SalesContractBatchAdjustFrame.this, holder, errorHolder))
                        throw new Exception((String)errorHolder.value);
                    prodRecord = ((RecordSet)holder.value).getRecord(0);
                    variant.setString(prodRecord.getField("PROD_CODE").getString());
                }
                try
                {
                    if(BoolStr.getBoolean(prodRecord.getField("END_OF_PDN").getString()) && ownerId.compareTo(prodRecord.getField("MFR_ID").getNumber()) == 0)
                        throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"), new Object[] {
                            Consumer.getDefaultConsumer().getEnv("OWNER_CODE"), variant.toString()
                        }));
                    dataSet.setBigDecimal("PROD_ID", prodRecord.getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID", prodRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE", prodRecord.getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME", prodRecord.getField("PROD_NAME").getString());
                    dataSet.setBigDecimal("QTY_DIGIT", prodRecord.getField("QTY_DIGIT").getNumber());
                    dataSet.setBigDecimal("COLOR_ID", prodRecord.getField("COLOR_ID").getNumber());
                    dataSet.setString("SPEC_GRP_ID", prodRecord.getField("SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("SPEC_ID", prodRecord.getField("SPEC_ID").getNumber());
                    dataSet.setString("EDITION", prodRecord.getField("EDITION").getString());
                    // Pricing is reloaded only for resultDataSet while it is the set shown in the
                    // table, not for adjustTdSet.
                    if(dataSet == resultDataSet && resultTable.getDataSet() == resultDataSet)
                    {
                        com.jalratro.econnect.dataformat.Record quoRec = loadProductRecord(dataSet.getString("SLC_NUM"), prodRecord.getField("PROD_ID").getNumber(), prodRecord.getField("PROD_CLS_ID").getNumber(), false);
                        dataSet.setBigDecimal("RTNA_RATE", quoRec.getField("RTNA_RATE").getNumber());
                        dataSet.setBigDecimal("UNIT_PRICE", quoRec.getField("UNIT_PRICE").getNumber());
                        dataSet.setBigDecimal("DISC_RATE", quoRec.getField("DISC_RATE").getNumber());
                        dataSet.setBigDecimal("FNL_PRICE", quoRec.getField("FNL_PRICE").getNumber());
                        dataSet.setBigDecimal("TAX_RATE", quoRec.getField("TAX_RATE").getNumber());
                        dataSet.setBigDecimal("MK_UNIT_PRICE", quoRec.getField("MK_UNIT_PRICE").getNumber());
                    }
                }
                finally
                {
                    // The cached product record is always cleared, whether the checks pass or
                    // throw.
                    prodRecord = null;
                }
            }
        }

    }

    private class ResultDtlDataSetProdCodeColumnCustomEditListener
        implements ColumnCustomEditListener
    {

        public Variant customEdit(DataSet dataSet, Column column)
        {
            com.jalratro.econnect.dataformat.RecordSet recordSet = ProductSelectDialog.select(SalesContractBatchAdjustFrame.this, null, false, false);
            if(recordSet != null)
            {
                prodRecord = recordSet.getRecord(0);
                Variant variant = new Variant(Variant.STRING);
                variant.setString(prodRecord.getField("PROD_CODE").getString());
                return variant;
            } else
            {
                return null;
            }
        }

    }

    private class ResultDtlDataSetQtyColumnChangeListener extends ColumnChangeAdapter
    {

        public void changed(DataSet dataSet, Column column, Variant variant)
        {
            // After a quantity change, the values that depend on the changed column are
            // recalculated.
            recalcVal(column);
        }

        public void validate(DataSet dataSet, Column column, Variant variant)
        {
            // Quantities are rounded to QTY_DIGIT decimals with half-up rounding (mode 4); for
            // example, 2.345 with QTY_DIGIT 2 becomes 2.35.
            if(!variant.isNull())
                variant.setBigDecimal(variant.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
        }

    }


	/**
	 * The current owner id, read once when the frame is created, drives the end-of-production
	 * check.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle((new StringBuilder()).append(SalesContractBatchAdjustFrame.class.getPackage().getName()).append(".Res").toString());
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * When true, the column validators skip all lookups and writes.
     */
    private boolean adjusting = false;
    private StorageDataSet headerDataSet;
    private StorageDataSet detailDataSet;
    private StorageDataSet resultDataSet;
    private TdDataSet adjustTdSet;
    /**
     * These hold the last pick from a selection dialog until the matching validator uses it and
     * sets it back to null.
     */
    private Record prodRecord = null;
    private Record baseRecord = null;
    private Record colorRecord2 = null;
    private JPanel contentPanel;
    private JLabel infoLabel;
    private JLabel captionLabel14;
    private JdbTable resultTable;
    private JLabel statusLabel;
}
