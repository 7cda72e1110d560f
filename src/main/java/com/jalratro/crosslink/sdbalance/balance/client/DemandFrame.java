/*
 * Shows demand rows in a single grid, where quantities can be rearranged and sent to the server
 * but rows cannot be added or deleted. initColumns binds each column to a model field and attaches
 * pick lists over empty lookup data sets. prepareData fetches the lookup record sets into a
 * ten-slot array and uses the DEMAND_PROPERTIES parameter to decide which optional columns show.
 * prepared then reads that array back by the same positions to fill the lookup sets, so the slot
 * numbers in both methods must match. validateData checks that the five allocation quantities add
 * up to DMD_QTY, and flushEntity hands the row to the remote Demand.arrange call.
 */
package com.jalratro.crosslink.sdbalance.balance.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.clientutil.CodeTable;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.sdbalance.balance.intf.Demand;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.ResourceBundle;

public class DemandFrame extends SingleDataSetFrame {
    /**
     * The bundle is read from a resource named after this package plus ".Res"; it supplies the
     * error text that validateData throws.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle(DemandFrame.class
            .getPackage().getName() + ".Res");
    /**
     * This one set backs both the COLOR_CODE and COLOR_NAME pick lists, with both matched on
     * COLOR_ID; prepared fills it from slot 0.
     */
    private StorageDataSet colorSet;
    /**
     * This one set backs the SPEC_CODE, SPEC_NUM and SPEC_NAME pick lists, with all of them
     * matched on SPEC_ID; prepared fills it from slot 1.
     */
    private StorageDataSet specSet;
    private StorageDataSet docTypeSet;
    /**
     * Holds the BOOLEAN code list from slot 4, which turns the hidden CLOSED code into the
     * CLOSED_DESC text.
     */
    private StorageDataSet closedSet;
    private StorageDataSet editionSet;
    /**
     * Each docPropNSet backs the DOC_PROP_N_DESC pick list and is filled from slot 4+N, so
     * docProp1Set comes from slot 5 and docProp5Set from slot 9.
     */
    private StorageDataSet docProp1Set;
    private StorageDataSet docProp2Set;
    private StorageDataSet docProp3Set;
    private StorageDataSet docProp4Set;
    private StorageDataSet docProp5Set;

    /**
     * An exception in initColumns is only printed, so the frame is still packed and sized with
     * whatever columns had been set up before the failure.
     */
    public DemandFrame() {
        try {
            this.initColumns();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.pack();
    }

    /**
     * Builds every grid column in order; the lookup sets are created empty first because the pick
     * list descriptors keep references to them, and they only receive rows later in prepared.
     */
    private void initColumns() throws Exception {
        // ----------------------------------------
        // Lookup data sets
        // ----------------------------------------
        closedSet = new StorageDataSet();
        docTypeSet = new StorageDataSet();
        colorSet = new StorageDataSet();
        specSet = new StorageDataSet();
        editionSet = new StorageDataSet();
        docProp1Set = new StorageDataSet();
        docProp2Set = new StorageDataSet();
        docProp3Set = new StorageDataSet();
        docProp4Set = new StorageDataSet();
        docProp5Set = new StorageDataSet();

        // ----------------------------------------
        // Vender
        // ----------------------------------------
        Column venderId = new Column();
        // A visible value of 0 hides a key column, which stays in the data set so that joins and
        // pick-list matching can still use it.
        venderId.setVisible(0);
        venderId.setModel("UNIT_PROD_CLS.VENDER_ID");

        Column venderNum = new Column();
        venderNum.setModel("VENDER.VENDER_NUM");

        Column venderName = new Column();
        venderName.setModel("VENDER.VENDER_NAME");

        // ----------------------------------------
        // Demand Unit
        // ----------------------------------------
        Column dmdUnitId = new Column();
        dmdUnitId.setVisible(0);
        dmdUnitId.setModel("DMD.UNIT_ID");

        Column unitCode = new Column();
        unitCode.setVisible(0);
        unitCode.setModel("SYS_UNIT.UNIT_CODE");

        Column unitName = new Column();
        unitName.setVisible(0);
        unitName.setModel("SYS_UNIT.UNIT_NAME");

        // ----------------------------------------
        // Doc Type
        // ----------------------------------------
        Column dmdDocType = new Column();
        dmdDocType.setVisible(0);
        dmdDocType.setModel("DMD.DMD_DOC_TYPE");

        Column dmdDocTypeDesc = new Column();
        // Shows the DESCRIPTION of the docTypeSet row whose CODE equals this row's DMD_DOC_TYPE;
        // docTypeSet is loaded with the DOC_TYPE code list from slot 2.
        PickListDescriptor pld = new PickListDescriptor(docTypeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true);
        dmdDocTypeDesc.setPickList(pld);
        dmdDocTypeDesc.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
        dmdDocTypeDesc.setEditable(false);

        Column dmdDocNum = new Column();
        dmdDocNum.setModel("DMD.DMD_DOC_NUM");
        dmdDocNum.setEditable(false);

        // ----------------------------------------
        // Demand Unit2
        // ----------------------------------------
        Column dmdUnitId2 = new Column();
        dmdUnitId2.setVisible(0);
        dmdUnitId2.setModel("DMD_PROP.DMD_UNIT_ID");

        Column dmdUnitNum = new Column();
        dmdUnitNum.setModel("DMD_UNIT.DMD_UNIT_NUM");
        dmdUnitNum.setEditable(false);

        Column dmdUnitName = new Column();
        dmdUnitName.setModel("DMD_UNIT.DMD_UNIT_NAME");
        dmdUnitName.setEditable(false);

        // ----------------------------------------
        // Doc Date
        // ----------------------------------------
        Column docDate = new Column();
        docDate.setModel("SUP_PROP.DOC_DATE");
        docDate.setEditable(false);

        // ----------------------------------------
        // Document properties
        // ----------------------------------------
        Column docProp1 = new Column();
        docProp1.setModel("SUP_PROP.DOC_PROP_1");
        docProp1.setEditable(false);

        // Binds to the same DOC_PROP_1 field as the raw column, but under its own name
        // DOC_PROP_1_DESC so that prepareData can show the description instead of the code; the
        // column is limited to 30 characters and takes its text from docProp1Set.
        Column docProp1Desc = new Column();
        docProp1Desc.setModel("SUP_PROP.DOC_PROP_1");
        docProp1Desc.setPrecision(30);
        docProp1Desc.setColumnName("DOC_PROP_1_DESC");
        pld = new PickListDescriptor(docProp1Set, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DOC_PROP_1" },
                "DESCRIPTION", true);
        docProp1Desc.setPickList(pld);
        docProp1Desc.setEditable(false);

        Column docProp2 = new Column();
        docProp2.setModel("SUP_PROP.DOC_PROP_2");
        docProp2.setEditable(false);

        Column docProp2Desc = new Column();
        docProp2Desc.setModel("SUP_PROP.DOC_PROP_2");
        docProp2Desc.setPrecision(30);
        docProp2Desc.setColumnName("DOC_PROP_2_DESC");
        pld = new PickListDescriptor(docProp2Set, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DOC_PROP_2" },
                "DESCRIPTION", true);
        docProp2Desc.setPickList(pld);
        docProp2Desc.setEditable(false);

        Column docProp3 = new Column();
        docProp3.setModel("SUP_PROP.DOC_PROP_3");
        docProp3.setEditable(false);

        Column docProp3Desc = new Column();
        docProp3Desc.setModel("SUP_PROP.DOC_PROP_3");
        docProp3Desc.setPrecision(30);
        docProp3Desc.setColumnName("DOC_PROP_3_DESC");
        pld = new PickListDescriptor(docProp3Set, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DOC_PROP_3" },
                "DESCRIPTION", true);
        docProp3Desc.setPickList(pld);
        docProp3Desc.setEditable(false);

        Column docProp4 = new Column();
        docProp4.setModel("SUP_PROP.DOC_PROP_4");
        docProp4.setEditable(false);

        Column docProp4Desc = new Column();
        docProp4Desc.setModel("SUP_PROP.DOC_PROP_4");
        docProp4Desc.setPrecision(30);
        docProp4Desc.setColumnName("DOC_PROP_4_DESC");
        pld = new PickListDescriptor(docProp4Set, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DOC_PROP_4" },
                "DESCRIPTION", true);
        docProp4Desc.setPickList(pld);
        docProp4Desc.setEditable(false);

        Column docProp5 = new Column();
        docProp5.setModel("SUP_PROP.DOC_PROP_5");
        docProp5.setEditable(false);

        Column docProp5Desc = new Column();
        docProp5Desc.setModel("SUP_PROP.DOC_PROP_5");
        docProp5Desc.setColumnName("DOC_PROP_5_DESC");
        docProp5Desc.setPrecision(30);
        pld = new PickListDescriptor(docProp5Set, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DOC_PROP_5" },
                "DESCRIPTION", true);
        docProp5Desc.setPickList(pld);
        docProp5Desc.setEditable(false);

        // ----------------------------------------
        // PROD_ID
        // ----------------------------------------
        Column prodId = new Column();
        prodId.setVisible(0);
        prodId.setModel("DMD.PROD_ID");

        Column prodCode = new Column();
        prodCode.setModel("PRODUCT.PROD_CODE");
        prodCode.setEditable(false);

        Column prodName = new Column();
        prodName.setEditable(false);
        prodName.setModel("PROD_CLS.PROD_NAME");

        Column specGrpId = new Column();
        specGrpId.setVisible(0);
        specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");

        // ----------------------------------------
        // Color
        // ----------------------------------------
        Column colorId = new Column();
        colorId.setVisible(0);
        colorId.setModel("PRODUCT.COLOR_ID");

        Column colorCode = new Column();
        // Code and name are both looked up in colorSet through the row's COLOR_ID, so one reload
        // of colorSet refreshes both columns.
        pld = new PickListDescriptor(colorSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
                "COLOR_CODE", true);
        colorCode.setPickList(pld);
        colorCode.setVisible(0);
        colorCode.setModel("COLOR.COLOR_CODE");

        Column colorName = new Column();
        colorName.setEditable(false);
        pld = new PickListDescriptor(colorSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
                "COLOR_NAME", true);
        colorName.setPickList(pld);
        colorName.setModel("COLOR.COLOR_NAME");

        // ----------------------------------------
        // Specification
        // ----------------------------------------
        Column specId = new Column();
        specId.setVisible(0);
        specId.setModel("PRODUCT.SPEC_ID");

        Column specCode = new Column();
        // The three spec columns share specSet and all match on SPEC_ID; only SPEC_NAME is left
        // visible here.
        pld = new PickListDescriptor(specSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
                "SPEC_CODE", true);
        specCode.setPickList(pld);
        specCode.setVisible(0);
        specCode.setModel("SPEC.SPEC_CODE");

        Column specNum = new Column();
        pld = new PickListDescriptor(specSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
                "SPEC_NUM", true);
        specNum.setPickList(pld);
        specNum.setWidth(6);
        specNum.setVisible(0);
        specNum.setModel("SPEC.SPEC_NUM");

        Column specName = new Column();
        specName.setEditable(false);
        pld = new PickListDescriptor(specSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" },
                "SPEC_NAME", true);
        specName.setPickList(pld);
        specName.setModel("SPEC.SPEC_NAME");

        Column edition = new Column();
        edition.setModel("PRODUCT.EDITION");
        edition.setVisible(0);

        Column editionDesc = new Column();
        editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        pld = new PickListDescriptor(editionSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true);
        editionDesc.setPickList(pld);

        // DMD_QTY and the five quantities that follow are the values validateData compares;
        // EXT_QTY and BND_QTY are read-only in the grid.
        Column dmdQty = new Column();
        dmdQty.setModel("DMD.DMD_QTY");

        Column stkQty = new Column();
        stkQty.setModel("DMD.STK_QTY");

        Column expdExtQty = new Column();
        expdExtQty.setModel("DMD.EXPD_EXT_QTY");

        Column extQty = new Column();
        extQty.setModel("DMD.EXT_QTY");
        extQty.setEditable(false);

        Column expdBndQty = new Column();
        expdBndQty.setModel("DMD.EXPD_BND_QTY");

        Column bndQty = new Column();
        bndQty.setModel("DMD.BND_QTY");
        bndQty.setEditable(false);

        // The raw CLOSED code stays hidden, and CLOSED_DESC shows its text through the closedSet
        // pick list.
        Column closed = new Column();
        closed.setEditable(false);
        closed.setVisible(0);
        closed.setModel("DMD.CLOSED");

        // ----------------------------------------
        // Closed
        // ----------------------------------------
        Column closedDesc = new Column();
        pld = new PickListDescriptor(closedSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "CLOSED" },
                "DESCRIPTION", true);
        closedDesc.setPickList(pld);
        closedDesc.setModel("SYS_CODE_DESC.CLOSED_DESC");

        // The array sets the grid order, and it must include every column name that prepareData
        // looks up with getColumn when it shows or hides optional columns.
        dataSet
                .setColumns(new Column[] { venderId, venderNum, venderName,
                        dmdUnitId, unitCode, unitName, dmdDocType,
                        dmdDocTypeDesc, dmdDocNum, dmdUnitId2, dmdUnitNum,
                        dmdUnitName, docDate, docProp1, docProp1Desc,
                        docProp2, docProp2Desc, docProp3, docProp3Desc,
                        docProp4, docProp4Desc, docProp5, docProp5Desc, prodId,
                        prodCode, prodName, specGrpId, colorId, colorCode,
                        colorName, specId, specCode, specNum, specName,
                        edition, editionDesc, dmdQty, stkQty, expdExtQty,
                        extQty, expdBndQty, bndQty, closed, closedDesc });

        dataSet.open();

        this.setTitle(DataModel.getDefault().getCaption("DMD"));

        // Sizes the list pane in row-height units, so that it spans 35 rows wide and 16 rows tall
        // whatever the font.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 35, this.listTable.getRowHeight() * 16));
        // Hiding New and Delete matches checkPrivileges, which always denies insert and delete.
        this.newButton.setVisible(false);
        this.deleteButton.setVisible(false);
        // Hides whatever toolbar component sits right after the cancel button.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
    }

    /**
     * Returns a RecordSet[10]: slot 0 holds colors, 1 specs, 2 DOC_TYPE codes, 3 EDITION codes, 4
     * BOOLEAN codes for CLOSED, and 5 to 9 the five document-property code lists that prepared
     * loads by the same indices.
     */
    protected Object prepareData() throws Exception {
        entityClass = Demand.class;
        RecordSet[] result = new RecordSet[10];
        result[0] = ColorHelper.getRecordSet();
        result[1] = SpecHelper.getRecordSet();
        result[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
        result[3] = SysCodeHelper.getRecordSet("EDITION");
        result[4] = SysCodeHelper.getRecordSet("BOOLEAN");

        // Builds an empty two-field code/description record set to act as the default lookup for
        // every document property.
        RecordFormat sysCode = new RecordFormat("@");
        sysCode.appendField(new RecordFieldFormat("SYS_CODE_DTL.CODE"));
        sysCode.appendField(new RecordFieldFormat("SYS_CODE_DTL.DESCRIPTION"));
        RecordSet sysCodeSet = new RecordSet(sysCode);
        // Fills slots 5 to 9 with that one empty set, using property number n mapped to slot 4+n;
        // for example, DOC_PROP_3 goes to result[7].
        for (int i = 1; i <= 5; i++) {
            result[4 + i] = sysCodeSet;
        }

        // hide optional columns until enabled by the DEMAND_PROPERTIES parameter
        for (String fieldName : new String[] { "DOC_DATE", "DMD_UNIT_NUM",
                "DMD_UNIT_NAME", "DOC_PROP_1", "DOC_PROP_1_DESC",
                "DOC_PROP_2", "DOC_PROP_2_DESC", "DOC_PROP_3",
                "DOC_PROP_3_DESC", "DOC_PROP_4", "DOC_PROP_4_DESC",
                "DOC_PROP_5", "DOC_PROP_5_DESC"}) {
            // Every optional column is hidden first, so only the items named in the parameter end
            // up visible.
            dataSet.getColumn(fieldName).setVisible(0);
        }
        // The parameter is a list of items separated by semicolons. For example,
        // "DOC_DATE;DMD_UNIT;DOC_PROP_2@T" shows DOC_DATE, shows both demand-unit columns, and, if
        // code table T yields a record set, shows DOC_PROP_2_DESC and puts that set in result[6].
        // An empty value leaves all optional columns hidden.
        String demandProperties = SysParameterHelper.getValue("DEMAND_PROPERTIES");
        if (demandProperties.length() > 0) {
            for (String item : demandProperties.split(";")) {
                String result2;
                //-- DOC_DATE / DMD_UNIT_NUM,DMD_UNIT_NAME / DOC_PROP_1...5
                if (item.equals("DOC_DATE")) {
                    dataSet.getColumn(item).setVisible(1);
                } else if (item.startsWith("DMD_UNIT")) {
                    dataSet.getColumn("DMD_UNIT_NUM").setVisible(1);
                    dataSet.getColumn("DMD_UNIT_NAME").setVisible(1);
                }

                //-- DOC_PROP_n@CODE_TABLE
                int pos = item.indexOf("@");
                result2 = null;
                // The table name is split off only when "@" comes after at least one character; an
                // item that starts with "@" is kept whole and so does not start with DOC_PROP_.
                if (pos > 0) {
                    result2 = item.substring(pos + 1);
                    item = item.substring(0, pos);
                }

                if (item.startsWith("DOC_PROP_")) {
                    try {
                        // A suffix that is not a number throws here, and the catch skips the item;
                        // numbers outside 1 to 5 are ignored, and so is any failure in the
                        // getColumn or code-table calls inside the try.
                        int propno = Integer.parseInt(item.substring("DOC_PROP_".length()));
                        if (propno >= 1 && propno <= 5) {
                            RecordSet recordSet = null;
                            if (result2 != null && result2.length() > 0) {
                                recordSet = CodeTable.defaultCodeTable.getRecordSet(result2);
                            }
                            // With no table name, or when the code-table lookup returns null, the
                            // raw code column is shown and the slot keeps its empty set; otherwise
                            // the description column is shown and the slot takes the table's rows.
                            if (recordSet == null) {
                                dataSet.getColumn(item).setVisible(1);
                            } else {
                                dataSet.getColumn(item + "_DESC").setVisible(1);
                                result[4 + propno] = recordSet;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Unpacks the array laid out by prepareData by position, so the pick lists begin showing
     * descriptions once their sets are loaded.
     */
    protected void prepared(Object preparedResult) {
        DataSetHelper.loadFromRecordSet(colorSet, ((RecordSet[]) preparedResult)[0]);
        DataSetHelper.loadFromRecordSet(specSet, ((RecordSet[]) preparedResult)[1]);
        // 单据类型
        DataSetHelper.loadFromRecordSet(docTypeSet, ((RecordSet[]) preparedResult)[2]);
        DataSetHelper.loadFromRecordSet(editionSet, ((RecordSet[]) preparedResult)[3]);
        DataSetHelper.loadFromRecordSet(closedSet, ((RecordSet[]) preparedResult)[4]);

        DataSetHelper.loadFromRecordSet(docProp1Set, ((RecordSet[]) preparedResult)[5]);
        DataSetHelper.loadFromRecordSet(docProp2Set, ((RecordSet[]) preparedResult)[6]);
        DataSetHelper.loadFromRecordSet(docProp3Set, ((RecordSet[]) preparedResult)[7]);
        DataSetHelper.loadFromRecordSet(docProp4Set, ((RecordSet[]) preparedResult)[8]);
        DataSetHelper.loadFromRecordSet(docProp5Set, ((RecordSet[]) preparedResult)[9]);
    }

    /**
     * View and modify rights come from the DEMAND_VIEW and DEMAND_MODIFY checks, which share one
     * message holder, while insert and delete are always refused.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder message = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "DEMAND_VIEW",
                Global.UNKNOWN_ID, message);
        canInsert = false;
        canModify = SysUserPaHelper.validate(null, "DEMAND_MODIFY",
                Global.UNKNOWN_ID, message);
        canDelete = false;
    }

    /**
     * The null-to-zero defaults are written into the row itself, so a row that passes is saved
     * with zeros in place of empty quantities. For example, DMD_QTY 10 with STK_QTY 4 and EXT_QTY
     * 3 sums to 7, which is not equal to 10, so the save is refused.
     */
    protected void validateData(ReadWriteRow entity, ReadRow oldEntity)
            throws Exception {
        // Each empty allocation quantity is filled with zero before the sum check, so an empty
        // field adds nothing to the total.
        if (entity.isNull("STK_QTY")) {
            entity.setBigDecimal("STK_QTY", BigDecimal.ZERO);
        }
        if (entity.isNull("EXPD_EXT_QTY")) {
            entity.setBigDecimal("EXPD_EXT_QTY", BigDecimal.ZERO);
        }
        if (entity.isNull("EXT_QTY")) {
            entity.setBigDecimal("EXT_QTY", BigDecimal.ZERO);
        }
        if (entity.isNull("EXPD_BND_QTY")) {
            entity.setBigDecimal("EXPD_BND_QTY", BigDecimal.ZERO);
        }
        if (entity.isNull("BND_QTY")) {
            entity.setBigDecimal("BND_QTY", BigDecimal.ZERO);
        }

        BigDecimal dmdQty = entity.getBigDecimal("DMD_QTY");
        BigDecimal stkQty = entity.getBigDecimal("STK_QTY");
        BigDecimal expdExtQty = entity.getBigDecimal("EXPD_EXT_QTY");
        BigDecimal extQty = entity.getBigDecimal("EXT_QTY");
        BigDecimal expdBndQty = entity.getBigDecimal("EXPD_BND_QTY");
        BigDecimal bndQty = entity.getBigDecimal("BND_QTY");

        // The five allocation quantities must add up exactly to DMD_QTY, or the save is refused.
        // compareTo is used rather than equals so that scale is ignored: 10 and 10.00 count as
        // equal. Example: DMD_QTY 10 with STK_QTY 10 and the other four left empty gives 10 + 0 +
        // 0 + 0 + 0 = 10, which passes.
        if (dmdQty.compareTo(stkQty.add(expdExtQty).add(extQty).add(expdBndQty)
                .add(bndQty)) != 0) {
            // The message text comes from the MSG_INVALID_QTY_ARRANGED key in the resource bundle.
            throw new Exception(
                    messages.getString("MSG_INVALID_QTY_ARRANGED"));
        }
    }

    /**
     * Sends the edited row to the server and returns the record set the server fills in, which the
     * caller takes as the flushed entity.
     */
    protected Object flushEntity(Object objectToFlush) throws Exception {
        VariantHolder entity = new VariantHolder();
        // The result holder starts with an empty TransientRecordSet; arrange fills it or replaces
        // it.
        entity.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();

        // A new stub is made on each call from the default consumer's current session.
        Demand session = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Demand.class);

        // A false return turns the server's message into a RemoteException, so the save fails with
        // that text instead of returning a result.
        if (!session.arrange(objectToFlush, entity, message)) {
            throw new RemoteException((String) message.value);
        }

        return entity.value;
    }

    /**
     * Attaches a value picker to the PROD_CODE condition that opens the product selection dialog.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
                new String[] { "PROD_CODE" }, new ConditionValuePickable() {
                    public boolean pick(ConditionItem conditionItem,
                            VariantHolder<Object> value) {
                        RecordSet productSet;
                        Object result = null;

                        // The dialog opens only for the PROD_CODE item, because the && test stops
                        // early; the selected set is assigned within the same test.
                        if (conditionItem.name.equals("PROD_CODE")
                                && (productSet = ProductSelectDialog.select(
                                        DemandFrame.this, null, true, false)) != null) {
                            int count = productSet.recordCount();
                            // Several selected products give an array of codes, for example three
                            // picks give a three-element String[]; a single pick gives one String.
                            if (count > 1) {
                                String[] codes = new String[count];
                                for (int i = 0; i < count; i++) {
                                    codes[i] = productSet.getRecord(i)
                                            .getField("PROD_CODE").getString();
                                }
                                result = codes;
                            } else {
                                result = productSet.getRecord(0).getField(
                                        "PROD_CODE").getString();
                            }
                        }

                        // Returning false leaves the condition value unchanged, which is what
                        // happens when the dialog returns null or the item is not PROD_CODE.
                        if (result != null) {
                            value.value = result;
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
    }
}
