package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * 盘点管理界面
 */
@SuppressWarnings("serial")
public class StocktakeListFrame extends MasterDetailFrame {

    /**
     * 产品选择列定制编辑处理
     */
    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID"); //$NON-NLS-1$
            String sttNum = masterDataSet.getString("STT_NUM"); //$NON-NLS-1$
            ConditionTree condTree = new ConditionTree();
            condTree.clear();
            condTree.setRoot(new ConditionJointNode("AND")); //$NON-NLS-1$
            // An empty stocktake number leaves the condition tree as a bare AND root, so product
            // selection is unrestricted.
            if (sttNum.length() > 0) {
                // 按当前盘点单加载盘点范围记录
                if (!sttNum.equals(lastSttNum)) {
                    try {
                        loadStocktake(unitId, sttNum);
                    } catch (Exception e) {
                        // The checked exception is rewrapped because customEdit cannot throw
                        // checked exceptions; only the message is kept.
                        throw new RuntimeException(e.getMessage());
                    }
                }
                // Product-class scope turns into an OR of exact PROD_CLS_ID matches; with no scope
                // records the OR node is left empty.
                if (scopeType.equals("P")) { // 按产品类盘点 //$NON-NLS-1$
                    ConditionJointNode jointNode = new ConditionJointNode("OR"); //$NON-NLS-1$
                    condTree.addChildFirst(condTree.getRoot(), jointNode);
                    for (int i = 0; i < bxiRecords.recordCount(); i++) {
                        ConditionLeafNode leafNode = new ConditionLeafNode(
                                "PROD_CLS_ID", 1, "="); //$NON-NLS-1$ //$NON-NLS-2$
                        leafNode.setNumber(bxiRecords.getRecord(i).getField(
                                "PROD_CLS_ID").getNumber()); //$NON-NLS-1$
                        condTree.addChildFirst(jointNode, leafNode);
                    }
                } else {
                    // Category and brand scopes use like-matches; for mixed scope "X" both OR
                    // groups sit under the AND root, so a product must match a listed category and
                    // a listed brand to appear.
                    if (scopeType.equals("C") || scopeType.equals("X")) { // 按品类或混合盘点 //$NON-NLS-1$ //$NON-NLS-2$
                        ConditionJointNode jointNode = new ConditionJointNode(
                                "OR"); //$NON-NLS-1$
                        condTree.addChildFirst(condTree.getRoot(), jointNode);
                        for (int i = 0; i < categoryScope.recordCount(); i++) {
                            ConditionLeafNode leafNode = new ConditionLeafNode(
                                    "PROD_CAT_ID", 22, "LK"); //$NON-NLS-1$ //$NON-NLS-2$
                            leafNode.setString(categoryScope.getRecord(i)
                                    .getField("PROD_CAT_ID").getString()); //$NON-NLS-1$
                            condTree.addChildFirst(jointNode, leafNode);
                        }
                    }
                    if (scopeType.equals("B") || scopeType.equals("X")) { // 按品牌或混合盘点 //$NON-NLS-1$ //$NON-NLS-2$
                        ConditionJointNode jointNode = new ConditionJointNode(
                                "OR"); //$NON-NLS-1$
                        condTree.addChildFirst(condTree.getRoot(), jointNode);
                        for (int i = 0; i < boxRecords.recordCount(); i++) {
                            ConditionLeafNode leafNode = new ConditionLeafNode(
                                    "BRAND_ID", 22, "LK"); //$NON-NLS-1$ //$NON-NLS-2$
                            leafNode.setString(boxRecords.getRecord(i)
                                    .getField("BRAND_ID").getString()); //$NON-NLS-1$
                            condTree.addChildFirst(jointNode, leafNode);
                        }
                    }
                }
            }
            RecordSet records = ProductSelectDialog.select(StocktakeListFrame.this, condTree, false, true);
            if (records != null) {
                // Only the first selected record is used; it is kept so the change listener can
                // skip a second lookup for the same code.
                productRecord = records.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(productRecord.getField("PROD_CODE").getString()); //$NON-NLS-1$
                return v;
            } else {
                return null;
            }
        }

    }

    /**
     * 产品选择列值变化处理
     */
    private class DetailDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * Fills the product-derived columns from the code entered or chosen, and rejects codes
         * outside the current stocktake's scope.
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant variant)
                throws Exception {
            String prodCode = variant.getString();
            // Clearing the code clears every derived column, so no stale product data stays on the
            // row.
            if (prodCode.length() == 0) { // 空产品代码
                dataSet.setAssignedNull("PROD_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("PROD_CLS_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("PROD_CLS_CODE"); //$NON-NLS-1$
                dataSet.setAssignedNull("PROD_NAME"); //$NON-NLS-1$
                dataSet.setAssignedNull("SPEC_GRP_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("QTY_DIGIT"); //$NON-NLS-1$
                DocProductClassColumnsExtender.clearExtendedColumnValues(
                        docType, (StorageDataSet) dataSet);
                dataSet.setAssignedNull("COLOR_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("SPEC_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("EDITION"); //$NON-NLS-1$
            } else {
                // While detail rows are syncing, the lookup and filling are skipped; this also
                // leaves productRecord untouched.
                if (!detailSyncing) {
                    // The selection dialog's record is reused when its code matches; otherwise the
                    // typed code is looked up and normalised to the code that was found.
                    if (productRecord == null || !productRecord.getField("PROD_CODE").getString().equals(prodCode)) { //$NON-NLS-1$
                        // 根据输入产品代码获取完整产品记录
                        VariantHolder rsvh = new VariantHolder();
                        rsvh.value = new TransientRecordSet();
                        VariantHolder msgvh = new VariantHolder();
                        if (!ProductHelper.getByNumber(prodCode, true,
                                StocktakeListFrame.this, rsvh, msgvh)) {
                            throw new Exception((String) msgvh.value);
                        }
                        productRecord = ((RecordSet) rsvh.value).getRecord(0);
                        variant.setString(productRecord.getField("PROD_CODE") //$NON-NLS-1$
                                .getString());
                    }
                }

                if (!detailSyncing) {
                    try {
                        BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID"); //$NON-NLS-1$
                        String sttNum = masterDataSet.getString("STT_NUM"); //$NON-NLS-1$
                        if (sttNum.length() > 0 && !sttNum.equals(lastSttNum)) {
                            loadStocktake(unitId, sttNum);
                        }
                        if (sttNum.length() > 0 && !scopeType.equals("A")) { // 盘点范围有限制时，检查盘点范围是否包含产品 //$NON-NLS-1$
                            boolean diff = true;
                            if (scopeType.equals("P")) // 按产品类盘点 //$NON-NLS-1$
                                diff = bxiRecords.locate(0, "PROD_CLS_ID", //$NON-NLS-1$
                                        productRecord.getField("PROD_CLS_ID") //$NON-NLS-1$
                                                .getNumber(), 0) < 0;
                            else {
                                if (scopeType.equals("C") //$NON-NLS-1$
                                        || scopeType.equals("X")) // 按品类或混合盘点 //$NON-NLS-1$
                                    diff = categoryScope.locate(0,
                                            "PROD_CAT_ID", //$NON-NLS-1$
                                            productRecord.getField("PROD_CAT_ID") //$NON-NLS-1$
                                                    .getString(), 0) < 0;
                                // In mixed scope the brand list is checked only when the category
                                // check failed, so for "X" a product in either a listed category
                                // or a listed brand is accepted, which is wider than the selection
                                // filter.
                                if (scopeType.equals("B") || (diff && scopeType.equals("X"))) // 按品牌或混合盘点 //$NON-NLS-1$ //$NON-NLS-2$
                                    diff = boxRecords.locate(0, "BRAND_ID", //$NON-NLS-1$
                                            productRecord.getField("BRAND_ID").getString(), //$NON-NLS-1$
                                            0) < 0;
                            }
                            if (diff)
                                throw new Exception(
                                        MessageFormat
                                                .format(messages
                                                        .getString("MSG_PRODUCT_EXCEEDS_STOCKTAKE_SCOPE"), //$NON-NLS-1$
                                                        variant.getString()));
                        }

                        dataSet.setBigDecimal("PROD_ID", productRecord.getField( //$NON-NLS-1$
                                "PROD_ID").getNumber()); //$NON-NLS-1$
                        dataSet.setBigDecimal("PROD_CLS_ID", productRecord //$NON-NLS-1$
                                .getField("PROD_CLS_ID").getNumber()); //$NON-NLS-1$
                        dataSet.setString("PROD_CLS_CODE", productRecord //$NON-NLS-1$
                                .getField("PROD_CLS_CODE").getString()); //$NON-NLS-1$
                        dataSet.setString("PROD_NAME", productRecord //$NON-NLS-1$
                                .getField("PROD_NAME").getString()); //$NON-NLS-1$
                        dataSet.setBigDecimal("QTY_DIGIT", productRecord //$NON-NLS-1$
                                .getField("QTY_DIGIT").getNumber()); //$NON-NLS-1$
                        dataSet.setString("SPEC_GRP_ID", productRecord //$NON-NLS-1$
                                .getField("SPEC_GRP_ID").getString()); //$NON-NLS-1$
                        DocProductClassColumnsExtender
                                .fillInExtendedColumnValues(docType,
                                        (StorageDataSet) dataSet,
                                        productRecord);
                        dataSet.setBigDecimal("COLOR_ID", productRecord //$NON-NLS-1$
                                .getField("COLOR_ID").getNumber()); //$NON-NLS-1$
                        dataSet.setBigDecimal("SPEC_ID", productRecord //$NON-NLS-1$
                                .getField("SPEC_ID").getNumber()); //$NON-NLS-1$
                        dataSet.setBigDecimal("LST_PRICE", productRecord //$NON-NLS-1$
                                .getField("LST_PRICE").getNumber()); //$NON-NLS-1$
                        dataSet.setString("EDITION", productRecord //$NON-NLS-1$
                                .getField("EDITION").getString()); //$NON-NLS-1$
                    } finally {
                        // Resetting in finally keeps the next validation from reusing this
                        // product, even if the scope check threw.
                        productRecord = null;
                    }
                }
            }
        }

    }

    /**
     * 数量列值变化处理
     */
    private class DetailDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant variant) {
            if (!variant.isNull()) {
                // Negative quantities are rejected unless allowed; null quantities pass unchecked.
                if (!allowNegativeQty && variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
                    throw new DataSetException(MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), //$NON-NLS-1$
                            DataModel.getDefault().getCaption("STL_DTL.QTY"), //$NON-NLS-1$
                            0));
                // The quantity is rounded half-up to the row's QTY_DIGIT decimals, so with
                // QTY_DIGIT 0 a value of 2.5 becomes 3; this needs the product, and so QTY_DIGIT,
                // to be set first.
                variant.setBigDecimal(variant.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(), //$NON-NLS-1$
                        BigDecimal.ROUND_HALF_UP));
            }
        }

    }

    /**
     * 从数据采集器导入数据动作
     */
    private class DetailImportFromDcAction extends AbstractAction {

        DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/import.png"))); //$NON-NLS-1$
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("IMPORT")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            // Posting a pending edit first keeps it from being merged with or lost under imported
            // rows.
            if (detailDataSet.isEditing())
                detailDataSet.post();
            final boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED")); //$NON-NLS-1$
            final ObjectHolder stateHolder = new ObjectHolder();
            stateHolder.object = 0;
            final ProcessingDialog dialog = new ProcessingDialog();
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    String msg = null;
                    try {
                        String dataFile = DataCollectorFactory.getDevice(
                                dataCollectorDevice).uploadFile();
                        InputStream format = ResourceLocater.loadStream(dataCollectorFormatFile + ".format"); //$NON-NLS-1$
                        FormattedData frmData = new FormattedData(format);
                        format.close();
                        FileInputStream fis = new FileInputStream(dataFile);
                        frmData.load(fis);
                        fis.close();
                        final RecordSet data = frmData.getData();
                        // With locations in use, each record needs a location either from a
                        // LOC_NUM column in the file or from the location panel; checking before
                        // the loop stops the import before any row is changed.
                        if (locAdopted && data.getFormat().getField("LOC_NUM") == null && locationInputPanel.getLocationData() == null) //$NON-NLS-1$
                            throw new Exception(messages.getString("MSG_LOC_NUM_IS_REQUIRED_IN_DATA_COLLECTOR")); //$NON-NLS-1$

                        final VariantHolder msgvh = new VariantHolder();
                        final VariantHolder rsvh = new VariantHolder();
                        rsvh.value = new TransientRecordSet(); // 准备好几个 VariantHolder 以便重用
                        final Box boxProxy = (Box) new RMIProxy(Consumer
                                .getDefaultConsumer().getSession()).newStub(Box.class);
                        final VariantHolder ridvh = new VariantHolder(); // 准备好几个 VariantHolder 以便重用
                        // Only slot 1 is pre-filled, and it is the slot read back for box
                        // contents; the holders are created once and reused for every record.
                        final TransientRecordSet[] keys = new TransientRecordSet[3];
                        keys[1] = new TransientRecordSet();
                        ridvh.value = keys;
                        final DataRow lookup = locAdopted ? new DataRow(detailDataSet, new String[] { "PROD_CODE", "LOC_NUM" }) : new DataRow(detailDataSet, "PROD_CODE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                        // The loop checks the state before each record, so once the dialog leaves
                        // state 0 (cancel, or an abort set below) no further record is imported.
                        for (int i = 0; i < data.recordCount()
                                && (Integer) stateHolder.object == 0; i++) { // 从已上载数据中导入记录
                            final ObjectHolder doneHolder = new ObjectHolder();
                            doneHolder.object = true;
                            final Record record = data.getRecord(i);
                            // Every change to the detail data set runs on the Swing event thread,
                            // and invokeAndWait keeps records in file order because the worker
                            // waits for each one before reading the next.
                            SwingUtilities.invokeAndWait(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        String prodCode = record.getField("PROD_CODE").getString(); //$NON-NLS-1$
                                        String locNum = null;
                                        if (locAdopted)
                                            if (data.getFormat().getField("LOC_NUM") != null) //$NON-NLS-1$
                                                locNum = record.getField("LOC_NUM").getString(); //$NON-NLS-1$
                                            else
                                                locNum = locationInputPanel
                                                        .getLocationData().getField("LOC_NUM") //$NON-NLS-1$
                                                        .getString();
                                        BigDecimal qty = record.getField("QTY") //$NON-NLS-1$
                                                .getNumber();
                                        boolean isBox = false;
                                        RecordSet products = null;
                                        // A code is treated as a box only when it matches the box
                                        // pattern and the box lookup succeeds; otherwise it falls
                                        // back to a product lookup, whose failure raises the error
                                        // shown in the dialog.
                                        if (boxCodePattern.matcher(prodCode).matches()
                                                && boxProxy.get(prodCode, ridvh, msgvh)) { // 箱码
                                            // The box lookup returns an array of record sets, and
                                            // slot 1 holds the products in the box.
                                            products = ((RecordSet[]) ridvh.value)[1];
                                            isBox = true;
                                        } else { // 产品码
                                            if (!ProductHelper.getByNumber(
                                                    prodCode, false, null, rsvh, msgvh))
                                                throw new Exception(
                                                        (String) msgvh.value);
                                            products = (RecordSet) rsvh.value;
                                        }
                                        for (int i = 0; i < products
                                                .recordCount(); i++) { // 通常只有一个记录，但当箱内产品为多个时有可能多个
                                            Record product = products
                                                    .getRecord(i);
                                            String p = product.getField(
                                                    "PROD_CODE").getString(); //$NON-NLS-1$
                                            lookup.setString("PROD_CODE", p); //$NON-NLS-1$
                                            if (locAdopted)
                                                lookup.setString("LOC_NUM",	locNum); //$NON-NLS-1$ 
                                            // Matching an existing row by product code, plus
                                            // location when locations are used, makes repeated
                                            // scans add to one line rather than create duplicates.
                                            if (detailDataSet.locate(lookup, 32)) { // 累加数量记录
                                                detailDataSet.editRow();
                                                // For a box the added quantity is the product's
                                                // quantity in the box times the scanned count, for
                                                // example 6 per box and 3 boxes gives 18; for a
                                                // plain product code the scanned count is added as
                                                // is.
                                                detailDataSet.setBigDecimal(
                                                        "QTY", //$NON-NLS-1$
                                                        detailDataSet
                                                                .getBigDecimal("QTY") //$NON-NLS-1$
                                                                .add(
                                                                        isBox ? product
                                                                                .getField(
                                                                                        "QTY") //$NON-NLS-1$
                                                                                .getNumber()
                                                                                .multiply(
                                                                                        qty)
                                                                                : qty));
                                            } else { // 新增记录
                                                detailDataSet.insertRow(false);
                                                detailDataSet.setString(
                                                        "PROD_CODE", p); //$NON-NLS-1$
                                                if (locAdopted)
                                                    detailDataSet.setString("LOC_NUM", locNum); //$NON-NLS-1$
                                                detailDataSet
                                                        .setBigDecimal(
                                                                "QTY", //$NON-NLS-1$
                                                                isBox ? product
                                                                        .getField(
                                                                                "QTY") //$NON-NLS-1$
                                                                        .getNumber()
                                                                        .multiply(
                                                                                qty)
                                                                        : qty);
                                            }
                                            detailDataSet.post();
                                        }
                                    } catch (Exception e) {
                                        // Cancel drops a half-edited or half-inserted row, so a
                                        // failed record leaves no partial line behind; rows
                                        // already posted for earlier products of the same box
                                        // stay.
                                        detailDataSet.cancel();
                                        dialog.request(e.getMessage());
                                        doneHolder.object = false;
                                    }
                                }

                            });
                            if ((Boolean) doneHolder.object)
                                continue;
                            // After a failed record the worker blocks here until the dialog's
                            // answer changes the state from 0; the values read are 2 to retry the
                            // same record, 3 to skip it, and anything else ends the import as 4.
                            synchronized (stateHolder) {
                                while ((Integer) stateHolder.object == 0) {
                                    try {
                                        // An interrupt breaks out of the wait with the state still
                                        // 0, which falls into the abort branch below and ends the
                                        // import.
                                        stateHolder.wait();
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                                if ((Integer) stateHolder.object == 2) { // 重试
                                    stateHolder.object = 0;
                                    // Decrementing the index makes the loop's i++ land on the same
                                    // record again, so a retry reprocesses the failed line rather
                                    // than the next one.
                                    i--;
                                } else if ((Integer) stateHolder.object == 3) { // 跳过
                                    stateHolder.object = 0;
                                } else { // 中断
                                    stateHolder.object = 4;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An interruption ends quietly; any other failure is formatted and shown
                        // after the dialog closes.
                        if (!(e instanceof InterruptedException))
                            msg = ExceptionFormat.format(e);
                    }

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                dialog.close();
                                // Moving to the current row again refreshes what is bound to it
                                // after the bulk changes.
                                detailDataSet.goToRow(detailDataSet.getRow());
                            }

                        });
                    } catch (Exception e) {
                    }

                    if (msg != null) {
                        final String m = msg;
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        StocktakeListFrame.this, m, getTitle(),
                                        0);
                            }

                        });
                    }
                }

            });
            // The dialog starts the worker thread and shares stateHolder with it; the dialog
            // writes the state values that the worker reads.
            dialog.start(StocktakeListFrame.this, stateHolder, messages.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), t); //$NON-NLS-1$
        }

    }

    /**
     * 展开明细复选框动作处理
     */
    private class DetailSpreadedCheckActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Posting before switching views keeps a pending edit from being lost; on failure
                // the checkbox is flipped back so it still matches the table.
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                spreadCheckBox
                        .setSelected(!spreadCheckBox.isSelected());
                // When exception listeners are registered the error goes to them instead of being
                // thrown up to the caller.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(detailDataSet, detailTable, ex));
                    return;
                }
                throw ex;
            }

            if (spreadCheckBox.isSelected()) {
                // The spread view wraps the detail data set and is recorded in detailTdDataSets;
                // unchecking detaches it and removes that entry.
                detailTdDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(detailTdDataSet);
                detailTdDataSets.put(detailDataSet, detailTdDataSet);
            } else {
                detailTdDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }
            pssInfoPanel.setDetailVisible(spreadCheckBox
                    .isSelected());

            // Going to the current row again makes the newly bound table and status displays
            // refresh.
            detailTable.getDataSet().goToRow(
                    detailTable.getDataSet().getRow());
            showRowStatus();
            showDetailStatus();
        }

    }

    /**
     * 明细表格dataset导航处理
     */
    private class DetailTdDataSetNavigationListener implements
            NavigationListener {

        @Override
        public void navigated(NavigationEvent e) {
            // Selection is refreshed only in the spread view, where the table's data set is the
            // wrapper.
            if (spreadCheckBox.isSelected())
                refreshDetailSelection();
            if (detailStatusShown)
                showDetailStatus();
        }

    }

    private JdbTextField searchField;
    private LocationInputPanel locationInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel detailInfoPanel;
    private JCheckBox spreadCheckBox;
    private JPanel bottomPanel;

    private JPanel boxRightPanel;
    private JToolBar boxToolBar;
    private JdbTable uidTable;
    private StorageDataSet boxDataSet;

    private TdDataSet detailTdDataSet;

    private JPanel bxiAssisPanel;

    private JCheckBox bxiAssisCheckBox;
    private JCheckBox boxAssisCheckBox;

    private String docType;

    private boolean detailStatusShown = false;
    private boolean detailSyncing = false;
    private Record productRecord = null;
    private String dataCollectorDevice = null;
    private String dataCollectorFormatFile = null;
    /**
     * Key of the stocktake whose scope records are loaded; compared against the master row to
     * decide when to reload.
     */
    private String lastSttNum = null; // 当前加载的盘点单代号
    /**
     * "P" uses bxiRecords, "C" uses categoryScope, "B" uses boxRecords and "X" uses both category
     * and brand.
     */
    private String scopeType = "A"; // 盘点范围类型-缺省值为 "A" 无范围限制 //$NON-NLS-1$
    private RecordSet bxiRecords = null; // 按产品类盘点的产品类范围记录
    private RecordSet boxRecords = null; // 按品牌或混合盘点的品牌范围记录
    private RecordSet categoryScope = null; // 按品类或混合盘点的产品品类范围记录
    private Pattern boxCodePattern = null;
	private boolean allowNegativeQty = false;

    private static ResourceBundle messages = ResourceBundle
            .getBundle(StocktakeListFrame.class.getPackage().getName() + ".Res");  //$NON-NLS-1$

    private RedoAction redoAction = new RedoAction();

}
