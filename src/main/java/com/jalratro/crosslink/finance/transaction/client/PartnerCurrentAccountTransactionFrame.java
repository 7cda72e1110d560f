/*
 * Shows a read-only list of partner current-account transactions, fetched from a remote list
 * service, and opens a row's source document on double-click. jbInit builds the grid columns;
 * hidden code columns are turned into readable text by pick lists backed by five code data sets.
 * prepareData fetches those five code record sets and prepared loads them, matching by array
 * position. listEntity sends the list conditions to the remote stub and returns the record set,
 * and checkPrivileges grants view only. The CA_UNIT_NUM condition gets a picker that opens a
 * current-account selection dialog.
 */
package com.jalratro.crosslink.finance.transaction.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.finance.document.client.CurrentAccountFrame;
import com.jalratro.crosslink.finance.transaction.intf.CurrentAccountTransaction;
import com.jalratro.crosslink.finance.transaction.intf.PartnerCurrentAccountTransaction;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * The Class PartnerCurrentAccountTransactionFrame.
 *
 */
@SuppressWarnings("serial")
public class PartnerCurrentAccountTransactionFrame extends SingleDataSetFrame {

    /** The boolean code set. */
    private StorageDataSet booleanCodeSet;
    
    /** The ca tx type code set. */
    private StorageDataSet caTxTypeCodeSet;
    
    /** The doc type code set. */
    private StorageDataSet docTypeCodeSet;
    
    /** The ca val form code set. */
    private StorageDataSet caValFormCodeSet;
    
    /** The ca tx kind code set. */
    private StorageDataSet caTxKindCodeSet;

    /**
     * Instantiates a new partner current account transaction frame.
     */
    public PartnerCurrentAccountTransactionFrame() {
        // Any exception from building the columns is printed here and the constructor goes on to
        // pack the frame.
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // pack sizes the window from the components' preferred sizes, including the list pane size
        // set in jbInit.
        pack();
    }

    /**
     * Jb init.
     *
     * @throws Exception the exception
     */
    private void jbInit() throws Exception {
        // The five code sets start empty and are filled later in prepared. The pick lists below
        // hold these same instances, so the sets must be created before the descriptors are built.
        booleanCodeSet = new StorageDataSet();
        caValFormCodeSet = new StorageDataSet();
        caTxTypeCodeSet = new StorageDataSet();
        caTxKindCodeSet = new StorageDataSet();
        docTypeCodeSet = new StorageDataSet();

        Column caUnitIdColumn = new Column();
        // Columns set to invisible carry ids and codes for lookups and for the double-click
        // handler without being shown in the grid.
        caUnitIdColumn.setVisible(0);
        caUnitIdColumn.setModel("CA.CA_UNIT_ID");

        Column caUnitNumColumn = new Column();
        caUnitNumColumn.setModel("CA_UNIT.CA_UNIT_NUM");

        Column caUnitNameColumn = new Column();
        caUnitNameColumn.setModel("CA_UNIT.CA_UNIT_NAME");

        Column caTxIdColumn = new Column();
        caTxIdColumn.setVisible(0);
        caTxIdColumn.setModel("CA_TX.CA_TX_ID");

        Column fscalDateColumn = new Column();
        fscalDateColumn.setModel("CA_TX.FSCL_DATE");
        
        Column txTimeColumn = new Column();
        txTimeColumn.setModel("CA_TX.TX_TIME");
        
        Column caIdColumn = new Column();
        caIdColumn.setVisible(0);
        caIdColumn.setModel("CA_TX.CA_ID");

        Column docTypeColumn = new Column();
        docTypeColumn.setVisible(0);
        docTypeColumn.setModel("CA_TX.DOC_TYPE");

        Column docTypeDescColumn = new Column();
        // The pick list matches this row's DOC_TYPE against CODE in docTypeCodeSet and shows that
        // code row's DESCRIPTION. For example, a row whose DOC_TYPE equals some CODE shows that
        // code's description. The other description columns below work the same way with their own
        // code set.
        docTypeDescColumn.setPickList(new PickListDescriptor(
                docTypeCodeSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"DOC_TYPE"},
                "DESCRIPTION",
                true
        ));
        docTypeDescColumn.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

        Column docUnitIdColumn = new Column();
        docUnitIdColumn.setVisible(0);
        docUnitIdColumn.setModel("CA_TX.DOC_UNIT_ID");

        Column docNumColumn = new Column();
        docNumColumn.setModel("CA_TX.DOC_NUM");

        Column caTxTypeColumn = new Column();
        caTxTypeColumn.setVisible(0);
        caTxTypeColumn.setModel("CA_TX.CA_TX_TYPE");
        
        Column caTxTypeDescColumn = new Column();
        caTxTypeDescColumn.setPickList(new PickListDescriptor(
                caTxTypeCodeSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"CA_TX_TYPE"},
                "DESCRIPTION",
                true
        ));
        caTxTypeDescColumn.setModel("SYS_CODE_DESC.CA_TX_TYPE_DESC");

        Column caTxKindColumn = new Column();
        caTxKindColumn.setVisible(0);
        caTxKindColumn.setModel("CA_TX.CA_TX_KIND");
        
        Column caTxKindDescColumn = new Column();
        caTxKindDescColumn.setPickList(new PickListDescriptor(
                caTxKindCodeSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"CA_TX_KIND"},
                "DESCRIPTION",
                true
        ));
        caTxKindDescColumn.setModel("SYS_CODE_DESC.CA_TX_KIND_DESC");
        
        Column caValFormColumn = new Column();
        caValFormColumn.setVisible(0);
        caValFormColumn.setModel("CA_TX.CA_VAL_FORM");

        Column caValFormDescColumn = new Column();
        caValFormDescColumn.setPickList(new PickListDescriptor(
                caValFormCodeSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"CA_VAL_FORM"},
                "DESCRIPTION",
                true
        ));
        caValFormDescColumn.setModel("SYS_CODE_DESC.CA_VAL_FORM_DESC");
        
        Column isMemoColumn = new Column();
        isMemoColumn.setVisible(0);
        isMemoColumn.setModel("CA_TX.IS_MEMO");

        // IS_MEMO is resolved through the shared BOOLEAN code set rather than a set of its own.
        Column isMemoDescColumn = new Column();
        isMemoDescColumn.setPickList(new PickListDescriptor(
                booleanCodeSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"IS_MEMO"},
                "DESCRIPTION",
                true
        ));
        isMemoDescColumn.setModel("SYS_CODE_DESC.IS_MEMO_DESC");

        Column dbValColumn = new Column();
        dbValColumn.setModel("CA_TX.DB_VAL");
        
        Column crValColumn = new Column();
        crValColumn.setModel("CA_TX.CR_VAL");
        
        Column remarksColumn = new Column();
        remarksColumn.setModel("CA_TX.REMARKS");
        
        // The double-click handler reads DOC_TYPE, DOC_UNIT_ID and DOC_NUM from this data set, so
        // those columns must stay in the set even though two of them are hidden.
        this.dataSet.setColumns(new Column[] {
                caUnitIdColumn,
                caUnitNumColumn,
                caUnitNameColumn,
                caTxIdColumn,
                fscalDateColumn,
                txTimeColumn,
                caIdColumn,
                docTypeColumn,
                docTypeDescColumn,
                docUnitIdColumn,
                docNumColumn,
                caTxTypeColumn,
                caTxTypeDescColumn,
                caTxKindColumn,
                caTxKindDescColumn,
                caValFormColumn,
                caValFormDescColumn,
                isMemoColumn,
                isMemoDescColumn,
                dbValColumn,
                crValColumn,
                remarksColumn,
        });

        // The title is built by putting the PTNR_CA caption into the TX_LIST_OF caption pattern.
        this.setTitle(MessageFormat.format(
                DataModel.getDefault().getCaption("TX_LIST_OF"),
                DataModel.getDefault().getCaption("PTNR_CA")
        ));

        // The pane is sized in row-height units, 35 rows wide by 15 rows high; with 16-pixel rows
        // that is 560 by 240 pixels.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 35, this.listTable.getRowHeight() * 15));
        this.listTable.addMouseListener(new DocNumMouseListener());

        // The editing buttons are hidden because the frame only lists; checkPrivileges also denies
        // insert, modify and delete.
        this.newButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.cancelButton.setVisible(false);

        // hide the separator following the cancel button
        this.mainToolBar.getComponentAtIndex(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
    }

    /* (non-Javadoc)
     * @see com.jalratro.workbench.framebase.SingleDataSetFrame#prepareData()
     */
    @Override
    protected Object prepareData() throws Exception {
        this.entityClass = CurrentAccountTransaction.class;

        // The array positions are a contract with prepared: 0 BOOLEAN, 1 DOC_TYPE, 2 CA_VAL_FORM,
        // 3 CA_TX_TYPE, 4 CA_TX_KIND. Reordering one method without the other loads codes into the
        // wrong pick list.
        RecordSet[] data = new RecordSet[5];
        data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        data[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
        data[2] = SysCodeHelper.getRecordSet("CA_VAL_FORM");
        data[3] = SysCodeHelper.getRecordSet("CA_TX_TYPE");
        data[4] = SysCodeHelper.getRecordSet("CA_TX_KIND");

        return data;
    }

    /* (non-Javadoc)
     * @see com.jalratro.workbench.framebase.SingleDataSetFrame#prepared(java.lang.Object)
     */
    @Override
    protected void prepared(Object result) throws Exception {
        // The cast relies on the RecordSet array returned by prepareData.
        RecordSet[] data = (RecordSet[])result;
        DataSetHelper.loadFromRecordSet(booleanCodeSet, data[0]);
        DataSetHelper.loadFromRecordSet(docTypeCodeSet, data[1]);
        DataSetHelper.loadFromRecordSet(caValFormCodeSet, data[2]);
        DataSetHelper.loadFromRecordSet(caTxTypeCodeSet, data[3]);
        DataSetHelper.loadFromRecordSet(caTxKindCodeSet, data[4]);
    }

    /* (non-Javadoc)
     * @see com.jalratro.workbench.framebase.SingleDataSetFrame#prepareConditions()
     */
    @Override
    protected void prepareConditions() {
        // The picker is bound only to the CA_UNIT_NUM condition item.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] { "CA_UNIT_NUM" }, new ConditionValuePickable() {
            public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
                Object valueHolder = null;

                // Any other item leaves valueHolder null, so pick returns false and the value is
                // left as it was.
                if (conditionItem.name.equals("CA_UNIT_NUM")) {
                    CurrentAccountFrame frame = new CurrentAccountFrame();

                    // Opens the current-account selection dialog owned by this frame; a null
                    // result leaves valueHolder null and nothing is picked.
                    RecordSet rs = frame.select(PartnerCurrentAccountTransactionFrame.this, null, false);
                    if (rs != null) {
                        // Several selected accounts give a String array of their numbers, and one
                        // selected account gives a single String; for example, three selected
                        // accounts give a three-element array.
                        if (rs.recordCount() > 1) {
                            valueHolder = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ((String[])valueHolder)[i] = rs.getRecord(i).getField("CA_UNIT_NUM").getString();
                            }
                        }
                        else {
                            valueHolder = rs.getRecord(0).getField("CA_UNIT_NUM").getString();
                        }
                    }
                }
                // The caller's value is overwritten only when something was picked; the returned
                // flag tells the caller whether that happened.
                if (valueHolder != null) {
                    value.value = valueHolder;
                }
                return (valueHolder != null);
            }
        });
    }

    /**
     * List entity.
     *
     * @param o the list conditions
     * @return the object
     * @throws Exception the exception
     */
    protected Object listEntity(Object o) throws Exception {
        // vh starts as an empty TransientRecordSet that the remote list call fills in; errors
        // receives the failure message text.
        VariantHolder vh = new VariantHolder();
        vh.value = new TransientRecordSet();
        VariantHolder errors = new VariantHolder();

        // A stub for PartnerCurrentAccountTransaction is created over the default consumer's
        // session for each call. A false result is turned into a RemoteException carrying the
        // returned error text.
        if (!new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).
                newStub(PartnerCurrentAccountTransaction.class).
                list(o, vh, errors)) {
            throw new RemoteException((String)errors.value);
        }

        // Returns the record set the remote call placed in vh.
        return vh.value;
    }

    /**
     * Check privileges.
     *
     * @throws Exception the exception
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder errorHolder = new VariantHolder();
        // Only the view privilege is checked with the server, under
        // PARTNER_CURRENT_ACCOUNT_TRANSACTION_VIEW and Global.UNKNOWN_ID; the other rights are
        // fixed to false.
        this.canView = SysUserPaHelper.validate(null, "PARTNER_CURRENT_ACCOUNT_TRANSACTION_VIEW", Global.UNKNOWN_ID, errorHolder);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }

    /**
     * Opens the source document of the current row on a double click,
     * if the row has a document number.
     */
    private class DocNumMouseListener extends MouseAdapter {

        /* (non-Javadoc)
         * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            // Needs at least a double click and a non-empty data set, so reading the current row
            // is meaningful.
            if (e.getClickCount() >= 2 && PartnerCurrentAccountTransactionFrame.this.dataSet.getRowCount() > 0) {
                // Rows whose document number is blank or only spaces have no source document to
                // open.
                if (PartnerCurrentAccountTransactionFrame.this.dataSet.getString("DOC_NUM").trim().length() > 0) {
                    String docType = null;
                    BigDecimal docUnitId = null;

                    docType = PartnerCurrentAccountTransactionFrame.this.dataSet.getString("DOC_TYPE");
                    docUnitId = PartnerCurrentAccountTransactionFrame.this.dataSet.getBigDecimal("DOC_UNIT_ID");
                    // DOC_TYPE selects which document to show, and the key passed is the pair of
                    // document unit id and document number.
                    DocHelper.showByKey(PartnerCurrentAccountTransactionFrame.this, docType, new Object[]{docUnitId, PartnerCurrentAccountTransactionFrame.this.dataSet.getString("DOC_NUM")});
                }
            }
        }
    }
}
