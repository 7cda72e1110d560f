package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Return-note editor whose detail rows are filled from product, product-class and colour lookups.
 * Picking in a dialog or typing a code both end up in the same column validators.
 */
public class ArticleReturnNoteFrame extends MasterDetailFrame {
    private ConfirmAction t = new ConfirmAction();

    // Records picked in a selection dialog; the next column validation consumes and clears them.
    private Record î = null;
    private Record Ą = null;
    private Record ò = null;
    private boolean ğ = false;

    private String Ê;
    private JPanel C;

    private JMenuItem e;

    private ProductInputPanel Ë;
    private PssInfoPanel Ī;
    private JCheckBox Ĵ;
    private JCheckBox k;
    private JCheckBox Đ;
    private JCheckBox A;

    private JLabel B;
    private TdDataSet Â;

    private class DetailDataSetQtyColumnChangeListener
        extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant variant) {
            N(column);
        }

        public void validate(DataSet dataSet, Column column, Variant variant) {
            // Null quantities pass unchanged.
            if (!variant.isNull()) {
                // Negative quantities are rejected unless ğ is set.
                if (!ğ &&
                    (variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
                    throw new DataSetException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption(
                                            "ARN_DTL.QTY"),
                                            Integer.valueOf(0)));
                } else {
                    // The quantity is rounded half-up to the row's QTY_DIGIT. With 2 digits, 1.005
                    // becomes 1.01, and with 0 digits, 2.5 becomes 3.
                    variant.setBigDecimal(variant.getBigDecimal().setScale(
                            (dataSet.getBigDecimal("QTY_DIGIT")).intValue(),
                                    RoundingMode.HALF_UP));
                }
            }
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener
        extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant variant) {
            M(column);
        }
    }

    private class DetailDataSetDiscRateColumnChangeListener
        extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant variant) {
            M(column);
        }
    }

    private class DetailDataSetFnlPriceColumnChangeListener
        extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant variant) {
            // A final-price change affects both sets of derived values, so both recalculations
            // run.
            M(column);
            N(column);
        }
    }

    private class DetailDataSetNavigationListener
        implements NavigationListener {
        public void navigated(NavigationEvent event) {
            // This listener and the one on the spread view each act only in their own mode, so N()
            // runs once per row move.
            if (!Ĵ.isSelected())
                N();
        }
    }

    private class ConfirmAction
        extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"),
                  null);
        }

        public void actionPerformed(ActionEvent event) {
            M(t);
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant)
            throws Exception {
                // A pending product record means the product-code validator is filling these
                // columns itself, so a second lookup here is skipped.
                if(null != î){
                return;
                }
                // Likewise, a pending colour record means the colour validator is setting the
                // class columns, so they are taken as given.
                if(null != ò){
                    return;
                }
                String text = variant.getString();
                // An empty class code clears every column derived from the class, leaving the row
                // without product data.
                if (text.length() == 0) {
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    dataSet.setAssignedNull("QTY_DIGIT");
                    DocProductClassColumnsExtender.clearExtendedColumnValues(
                            Ê, (StorageDataSet)dataSet);
                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("EDITION");
                    return;
                }
                // Ą is already set when the value came from the selection dialog. Otherwise the
                // typed text is looked up and must match a product class, or the edit is rejected
                // with the helper's message.
                if (Ą == null) {
                    VariantHolder laxc = new VariantHolder();

                    laxc.value = new TransientRecordSet[] {
                        new TransientRecordSet(), null
                    };

                    VariantHolder laxcMessage = new VariantHolder();

                    if (!ProductClassHelper.get(text,
                                                true,
                                                ArticleReturnNoteFrame.this,
                                                laxc,
                                                laxcMessage)) {
                        throw new Exception( (String)laxcMessage.value);
                    }

                    Ą =
                            ( (RecordSet[])laxc.value)[0].getRecord(0);

                    // The typed text is replaced by the stored code, so the column always holds
                    // the canonical value.
                    variant.setString(Ą.getField(
                            "PROD_CLS_CODE").getString());
                }

                try {
                    dataSet.setBigDecimal("PROD_CLS_ID",
                                          Ą.getField(
                            "PROD_CLS_ID").getNumber());
                 M(dataSet);
                    dataSet.setString("PROD_NAME",
                                      Ą.getField("PROD_NAME").
                                      getString());
                    dataSet.setString("SPEC_GRP_ID",
                                      Ą.getField("SPEC_GRP_ID").
                                      getString());
                    dataSet.setBigDecimal("QTY_DIGIT",
                                          Ą.getField("QTY_DIGIT").
                                          getNumber());
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(
                                              Ê,
                            (StorageDataSet)dataSet,
                            Ą);

                    final boolean multiColor = BoolStr.getBoolean(
                            Ą.getField("MULTI_COLOR").
                            getString());

                    // A default colour is applied only for a single-colour class that has a colour
                    // on record. Editions follow the same rule below.
                    final BigDecimal colorId = !multiColor &&
                            !Ą.getField("COLOR_ID").isNull() ?
                            Ą.getField("COLOR_ID").getNumber() :
                            null;

                    final boolean multiEdition = BoolStr.getBoolean(
                            Ą.getField("MULTI_EDITION").
                            getString());

                    final String edition = !multiEdition &&
                            !Ą.getField("EDITION").isNull() ?
                            Ą.getField("EDITION").getString() :
                            null;

                    // Defaults are applied after the current validation has finished.
                    if (colorId != null || edition != null)
                        SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (colorId != null) {
                                                                dataSet.setBigDecimal(
                                      "COLOR_ID", colorId);
                            }

                            if (edition != null) {
                                                                dataSet.setString(
                                                        "EDITION", edition);
                            }
                        }
                    });
                }
                finally {
                    // Cleared even when a setter throws. A stale record would otherwise make the
                    // next validation skip its lookup and reuse old data.
                    Ą = null;
                }

        }
    }


    private class DetailDataSetProdClsCodeColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selected = null;

            selected = ProductClassSelectDialog.select(
                    ArticleReturnNoteFrame.this, null,
                    /*isAutoFind*/    false, false);

            if (selected != null) {
                // Kept for the class-code validator, which then skips its own lookup.
                Ą = selected.getRecord(0);

                Variant variant = new Variant(Variant.STRING);

                variant.setString(Ą.getField("PROD_CLS_CODE").
                                  getString());

                return variant;
            }

            return null;
        }
    }

    private class DetailDataSetProdCodeColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant)
            throws Exception {
                String text = variant.getString();

                // An empty product code clears everything the product determined, including the
                // class, colour, spec and edition.
                if (text.length() == 0) {
                    dataSet.setAssignedNull("PROD_ID");
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_CLS_CODE");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    dataSet.setAssignedNull("QTY_DIGIT");
                    DocProductClassColumnsExtender.clearExtendedColumnValues(
                            Ê, (StorageDataSet)dataSet);
                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("SPEC_ID");
                    dataSet.setAssignedNull("EDITION");
                    return;
                }

                if (î == null) {
                    VariantHolder lprc = new VariantHolder();
                    lprc.value = new TransientRecordSet();

                    VariantHolder lprcMessage = new VariantHolder();

                    if (!ProductHelper.getByNumber(text,
                                                   true,
                                                   ArticleReturnNoteFrame.this,
                                                   lprc,
                                                   lprcMessage)) {
                        throw new Exception((String)lprcMessage.value);
                    }

                    // The first record returned by the helper is taken as the match.
                    î = ( (RecordSet)lprc.value).getRecord(0);

                    variant.setString(î.getField("PROD_CODE").
                                      getString());
                }

                try {
                    {
                        dataSet.setBigDecimal("PROD_ID",
                                              î.getField("PROD_ID").
                                              getNumber());
                    }

                    {
                        dataSet.setBigDecimal("PROD_CLS_ID",
                                              î.getField(
                                "PROD_CLS_ID").getNumber());
                    }

                    {
                        dataSet.setString("PROD_CLS_CODE",
                                          î.getField("PROD_CLS_CODE").
                                          getString());
                    }

                    {
                        dataSet.setString("PROD_NAME",
                                          î.getField("PROD_NAME").
                                          getString());
                    }

                    {
                        dataSet.setBigDecimal("QTY_DIGIT",
                                              î.getField(
                                "QTY_DIGIT").getNumber());
                    }

                    {
                        dataSet.setString("SPEC_GRP_ID",
                                          î.getField("SPEC_GRP_ID").
                                          getString());
                    }

                    {
                        DocProductClassColumnsExtender.fillInExtendedColumnValues(
                                                  Ê,
                                (StorageDataSet)dataSet,
                                î);
                    }

                    {
                        dataSet.setBigDecimal("COLOR_ID",
                                              î.getField("COLOR_ID").
                                              getNumber());
                    }

                    {
                        dataSet.setBigDecimal("SPEC_ID",
                                              î.getField("SPEC_ID").
                                              getNumber());
                    }

                    {
                        dataSet.setString("EDITION",
                                          î.getField("EDITION").
                                          getString());
                    }

                    // M(dataSet) runs only when the detail data set is shown directly in the
                    // table, not through the spread view.
                    if ((dataSet == detailDataSet)&&
                             (detailTable.getDataSet() == detailDataSet)) {
                         M(dataSet);
                    }
                }
                finally {
                    // Always cleared, so a later edit starts with a fresh lookup.
                    î = null;
                }
        }
    }

    private class DetailDataSetProdCodeColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selected = null;

                selected = ProductSelectDialog.select(
                        ArticleReturnNoteFrame.this, null,
                        /*isAutoFind*/false, false);

            if (selected != null) {
                // Kept for the product-code validator, which then skips its own lookup.
                î = selected.getRecord(0);

                Variant variant = new Variant(Variant.STRING);

                variant.setString(î.getField("PROD_CODE").
                                  getString());

                return variant;
            }

            return null;
        }
    }

    private class DetailDataSetColorCodeColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selected = null;

            // Without a class, any colour can be picked. With a class, the choice is limited to
            // that class's colours.
            if (dataSet.isNull("PROD_CLS_ID")) {
                selected = ProductColorSelectDialog.select(
                        ArticleReturnNoteFrame.this, null,
                        /*displayAll*/    false,
                        /*isAutoFind*/    false);
            } else {
                selected = ColorInProductSelectDialog.select(
                        ArticleReturnNoteFrame.this,
                                                         dataSet.
                                                                 getBigDecimal(
                        "PROD_CLS_ID"),
                /*isAutoFind*/    false);
            }

            if (selected != null) {
                // Kept for the colour validators, which use it instead of a lookup and then clear
                // it.
                ò = selected.getRecord(0);

                Variant variant = new Variant(Variant.STRING);

                variant.setString(ò.getField("COLOR_CODE").
                                  getString());

                return variant;
            }

            return null;
        }
    }

    private class DetailDataSetColorIdColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                             Variant variant) throws RemoteException {
            // While a product or class record is pending, COLOR_ID is being written by that
            // validator, so the colour lookup is skipped to avoid re-entering it.
            if ( (î != null) || (Ą != null)) {
                return;
            }

            if (!variant.isNull()) {
                if (ò == null) {
                    // Colours are looked up per product class, so a colour without a class is
                    // reported as a missing class code.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        throw new ColumnRequiredException(dataSet.getColumn(
                                "PROD_CLS_CODE"));
                    }

                    VariantHolder lclrecordSet = new VariantHolder();
                    VariantHolder lclrecordSetMessage = new VariantHolder();

                    if (!ProductColorHelper.get(new Object[] {
                            dataSet.getBigDecimal("PROD_CLS_ID"),
                            variant.getBigDecimal()},
                            lclrecordSet,
                            lclrecordSetMessage)) {
                        // validate only declares RemoteException, so the lookup failure is raised
                        // unchecked.
                        throw new RuntimeException((String)lclrecordSetMessage.
                                                   value);
                    }

                    ò = ( (RecordSet)lclrecordSet.value).getRecord(0);
                }

                try {
                    // An existing class is kept. The colour record fills the class columns only
                    // when the row has none yet.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        {
                            dataSet.setBigDecimal("PROD_CLS_ID",
                                                  ò.getField(
                                    "PROD_CLS_ID").getNumber());
                        }

                        {
                            dataSet.setString("PROD_CLS_CODE",
                                              ò.getField(
                                    "PROD_CLS_CODE")
                                              .getString());
                        }

                        {
                            dataSet.setString("PROD_NAME",
                                              ò.getField("PROD_NAME").
                                              getString());
                        }

                        {
                            dataSet.setString("SPEC_GRP_ID",
                                              ò.getField("SPEC_GRP_ID").
                                              getString());
                        }

                        {
                            dataSet.setBigDecimal("QTY_DIGIT",
                                                  ò.getField(
                                    "QTY_DIGIT")
                                                  .getNumber());
                        }
                    }

                    final boolean multiEdition = BoolStr.getBoolean(
                            ò.getField("MULTI_EDITION").getString());

                    // The edition is set only when it differs from the row's current value, which
                    // avoids a change event for an unchanged value.
                    final String edition = !multiEdition &&
                            !ò.getField("EDITION").isNull() &&
                            !ò.getField("EDITION").getString().equals(dataSet.
                            getString("EDITION")) ?
                            ò.getField("EDITION").getString() :
                            null;

                    // The edition is deferred until the running validation has returned, like the
                    // class defaults.
                    if (edition != null)
                        SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (edition != null) {
                                dataSet.setString("EDITION", edition);
                            }
                        }
                    });
                }
                finally {
                    ò = null;
                }
            }
        }
    }

    private class DetailSpreadedCheckActionListener
        implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            try {
                // Pending edits are posted before the table switches data sets. A failed post
                // cancels the switch.
                detailTable.getDataSet().post();
            }
            catch (DataSetException df) {
                // The checkbox is restored to match the view that is still shown.
                Ĵ.setSelected(!Ĵ.isSelected());

                // The error goes to the registered exception listeners when there are any,
                // otherwise it is rethrown.
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().dispatch(
                        new ExceptionEvent(detailDataSet,
                        detailTable, df));
                else
                    throw df;

                return;
            }

            // The table and the detailTdDataSets map must switch together, so the map always names
            // the spread view that is actually shown.
            if (Ĵ.isSelected()) {
                Â.setDataSet(detailDataSet);
                detailTable.setDataSet(Â);
                detailTdDataSets.put(detailDataSet, Â);
            } else {
                Â.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }

            Ī.setDetailVisible(Ĵ.isSelected());

            // Moving to the current row again raises navigation on the data set now shown, which
            // refreshes the dependent panels.
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

            showDetailStatus();
        }
    }

    private class DetailTdDataSetNavigationListener
        implements NavigationListener {
        public void navigated(NavigationEvent event) {
            if (Ĵ.isSelected())
                N();
        }
    }

    private class DetailAssisInputCheckItemListener
        implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            // The input panel is refreshed only when it becomes visible.
            Ë.setVisible(k.isSelected());

            if (Ë.isVisible()) {
                O();
            }
        }
    }

    private class DetailAssisInfoCheckItemListener
        implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            Ī.setVisible(Đ.isSelected());

            if (Ī.isVisible()) {
                // Showing the info panel refreshes both the input data and the current row's
                // figures.
                O();
                N();
            }
        }
    }

}
