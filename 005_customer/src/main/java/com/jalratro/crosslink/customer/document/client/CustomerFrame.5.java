package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.swing.CheckTreeManager;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.Container;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class CustomerFrame extends MasterDetailFrame {

    private StorageDataSet brandDataSet;
    private StorageDataSet attributeDataSet;
    private StorageDataSet itemDataSet;
    private StorageDataSet auxDataSet;

    private JdbTextField custCodeField;
    private JdbTextField custCodeField2;
    private JTabbedPane tabbedPane;
    private JdbTextField custNameField;
    private JLabel infoLabel;

    private JPanel custAttrPanel;
    private JTree itemTree;
    private CheckTreeManager checkTreeManager;
    private PropertyListPanel propertyPanel;

    private boolean autoNumbering = false;

    private String currentCustNum;
    private String highlightFields;

    private String defaultGrade = "";

    private RecordSet attributeRecordSet = new RecordSet();

    private boolean buildingTree = false;

    private class CustItemNodeInfo {
        private String itemType;
        private String itemCode;
        private String description;

        @Override
        public String toString() {
            return description;
        }
    }

    protected void validateMaster(ReadWriteRow masterRow, ReadRow argumentRow)
            throws Exception {
        // With auto-numbering on, code and number may stay empty because they are assigned
        // elsewhere. The name is always required.
        if (!autoNumbering && masterRow.getString("CUST_CODE").length() == 0) {
            custCodeField.requestFocusInWindow();
            throw new ColumnRequiredException(masterRow.getColumn("CUST_CODE"),
                    custCodeField);
        }

        if (!autoNumbering && masterRow.getString("CUST_NUM").length() == 0) {
            custCodeField2.requestFocusInWindow();
            throw new ColumnRequiredException(masterRow.getColumn("CUST_NUM"),
                    custCodeField2);
        }

        if (masterRow.getString("CUST_NAME").length() == 0) {
            custNameField.requestFocusInWindow();
            throw new ColumnRequiredException(masterRow.getColumn("CUST_NAME"),
                    custNameField);
        }

        // Semicolon-separated list of further columns that must be filled in
        if (highlightFields != null && highlightFields.length() > 0) {
            String[] fields = highlightFields.split(";");
            for (String field : fields) {
                // Blank entries, such as one left by a trailing ";", are skipped, and so are names
                // that are not columns of the master set.
                if (field.length() == 0
                        || masterDataSet.hasColumn(field) == null) {
                    continue;
                }
                // A string made only of spaces counts as missing. For other types, only null
                // counts as missing.
                if (masterDataSet.isNull(field)
                        || masterDataSet.getColumn(field).getDataType() == Variant.STRING
                        && "".equals(masterDataSet.getString(field).trim())) {
                    Component component = null;
                    for (DataSetAware dataSetAware : (Set<DataSetAware>) (Set) masterComponents.keySet()) {
                        if (dataSetAware instanceof ColumnAware
                                && ((ColumnAware) dataSetAware).getColumnName() != null
                                && ((ColumnAware) dataSetAware).getColumnName()
                                        .equals(field)
                                && dataSetAware instanceof Component) {
                            component = (Component) dataSetAware;
                            break;
                        }
                    }
                    if (component != null) {
                        // The tab holding the bound editor is selected first, so the focus request
                        // reaches a visible component. If no editor is bound, the exception
                        // carries a null component.
                        for (Component comp : tabbedPane.getComponents()) {
                            if (comp instanceof Container
                                    && ((Container) comp).isAncestorOf(component)) {
                                tabbedPane.setSelectedComponent(comp);
                                break;
                            }
                        }
                        component.requestFocusInWindow();
                    }
                    throw new ColumnRequiredException(masterRow.getColumn(field),
                            component);
                }
            }
        }

        // Defaults are filled in only after every required check has passed. CUST_GRD takes
        // defaultGrade, which is an empty string unless it is set elsewhere.
        if (masterRow.isNull("SMS_ENABLED")) {
            masterRow.setString("SMS_ENABLED", "T");
        }
        if (masterRow.getString("SHARED").length() == 0) {
            masterRow.setString("SHARED", "T");
        }
        if (masterRow.isNull("PRSNL_STATUS")) {
            masterRow.setString("PRSNL_STATUS", "A");
        }
        if (masterRow.isNull("CUST_STATUS")) {
            masterRow.setString("CUST_STATUS", "A");
        }
        if (masterRow.getString("CUST_GRD").length() == 0) {
            masterRow.setString("CUST_GRD", defaultGrade);
        }
    }

    protected void validateDetail(DataSet detailDataSet, ReadWriteRow detailRow,
            ReadRow argumentRow) throws Exception {
        // Only brand detail rows get the default grade. Other detail sets pass through unchanged.
        if (detailDataSet == brandDataSet
                && detailRow.getString("CUST_GRD").length() == 0) {
            detailRow.setString("CUST_GRD", defaultGrade);
        }
    }

    /**
     * The tree is built from itemDataSet in row order. Each row with an empty ITEM_CODE opens a
     * group, and the coded rows that follow are added under the most recent group. Coded rows that
     * come before any group hang from the root.
     */
    private void buildItemTree() {
        // This flag stays true while rows are checked and selected, so listeners can ignore
        // changes made by the build itself. The finally block resets it even on failure.
        buildingTree = true;
        try {
            CustItemNodeInfo nodeInfo = new CustItemNodeInfo();
            nodeInfo.itemType = "";
            nodeInfo.itemCode = "";
            DefaultMutableTreeNode rootNode =
                    new DefaultMutableTreeNode(nodeInfo, true);
            itemTree.setModel(new DefaultTreeModel(rootNode));
            DefaultMutableTreeNode lastNode = rootNode;
            for (itemDataSet.first(); itemDataSet.inBounds(); itemDataSet.next()) {
                nodeInfo = new CustItemNodeInfo();
                nodeInfo.itemType = itemDataSet.getString("ITEM_TYPE");
                nodeInfo.itemCode = itemDataSet.getString("ITEM_CODE");
                nodeInfo.description = itemDataSet.getString("DESCRIPTION");
                DefaultMutableTreeNode itemNode =
                        new DefaultMutableTreeNode(nodeInfo, true);
                // Rows without an item code start a new group under the root
                if (nodeInfo.itemCode.length() == 0) {
                    rootNode.insert(itemNode, rootNode.getChildCount());
                    lastNode = itemNode;
                } else {
                    lastNode.insert(itemNode, lastNode.getChildCount());
                }
                if (itemDataSet.getBoolean("CHECKED")) {
                    checkTreeManager.getSelectionModel().addSelectionPath(
                            new TreePath(itemNode.getPath()));
                }
            }
            ((DefaultTreeModel) this.itemTree.getModel()).reload();
            // getRowCount grows as rows expand, so this loop also reaches and expands nested
            // groups.
            for (int i = 0; i < itemTree.getRowCount(); i++) {
                itemTree.expandRow(i);
            }
            if (itemTree.getRowCount() > 0) {
                itemTree.setSelectionRow(0);
            }
        } finally {
            buildingTree = false;
        }
    }

    /**
     * Before saving, this copies edited attributes from the property panel into attributeDataSet.
     * It then checks the columns listed in currentCustNum for duplicates on the server. It returns
     * false when the save must not go on.
     */
    protected boolean beforeSave() {
        try {
            if (propertyPanel.isModified()) {
                attributeRecordSet.clear();
                propertyPanel.store(attributeRecordSet);
                {
                    // The loop walks backwards so that deleting a row does not shift the rows
                    // still to be visited. Each stored attribute is updated when the panel still
                    // holds a non-empty value, and deleted when the value is empty or missing.
                    for (int i = attributeDataSet.rowCount() - 1; i >= 0; i--) {
                        attributeDataSet.goToRow(i);
                        int index =
                                attributeRecordSet.locate(0,
                                        "ATTR_TYPE",
                                        attributeDataSet.getString("ATTR_TYPE"),
                                        0);
                        if (index >= 0) {
                            String attrVal =
                                    attributeRecordSet.getRecord(index)
                                            .getField("ATTR_VAL").getString();
                            if (attrVal.length() > 0) {
                                if (!attributeDataSet.getString("ATTR_VAL")
                                        .equals(attrVal)) {
                                    // The value is written only when it differs, so an unchanged
                                    // row is not marked as modified.
                                    attributeDataSet.setString("ATTR_VAL",
                                            attrVal);
                                }
                            } else {
                                attributeDataSet.deleteRow();
                            }
                            // A matched panel entry is removed here, so the next loop only inserts
                            // attributes that are not yet stored.
                            attributeRecordSet.delete(index);
                        } else {
                            attributeDataSet.deleteRow();
                        }
                    }
                }
                for (int i = 0; i < attributeRecordSet.recordCount(); i++) {
                    String attrVal =
                            attributeRecordSet.getRecord(i).getField("ATTR_VAL")
                                    .getString();
                    // An empty value is never inserted, which matches the deletion rule above.
                    if (attrVal.length() > 0) {
                        attributeDataSet.insertRow(false);
                        attributeDataSet.setString("ATTR_TYPE",
                                attributeRecordSet.getRecord(i)
                                        .getField("ATTR_TYPE").getString());
                        attributeDataSet.setString("ATTR_VAL", attrVal);
                        attributeDataSet.post();
                    }
                }
            } else {
                // Even when nothing was edited, the panel's contents are verified. Any failure
                // switches to the attribute tab and aborts the save.
                propertyPanel.verify();
            }
        } catch (Exception e) {
            tabbedPane.setSelectedComponent(custAttrPanel);
            // Only the message is kept when the exception is rethrown. The original exception type
            // and stack are dropped.
            throw new RuntimeException(e.getMessage());
        }

        // Entries have the form COLUMN or COLUMN=forced; only new or changed values are checked
        List<String> uniqueFieldList = new ArrayList<String>();
        // currentCustNum is read as a semicolon-separated list of unique-column rules, such as
        // "CUST_CODE;MOBILE=T". An empty string means no uniqueness check runs. A null value
        // throws here.
        if (currentCustNum.length() > 0) {
            DataRow oldRow = null;
            // Status bit 2 marks a row that was already stored and has been edited. For such a row
            // the original values are fetched, so unchanged columns are not checked again. New
            // rows have no original row and check every listed column.
            if ((masterDataSet.getStatus() & 2) != 0) {
                oldRow = new DataRow(masterDataSet);
                masterDataSet.getOriginalRow(masterDataSet, oldRow);
            }
            for (String uniqueField : currentCustNum.split(";")) {
                // Only the part before "=" names the column. The flag after it is read again when
                // the query is built.
                String uniqueColumn = uniqueField.split("=")[0];
                // Unknown columns, nulls and empty strings are skipped. An empty value cannot
                // collide with a stored customer.
                if (masterDataSet.hasColumn(uniqueColumn) == null
                        || masterDataSet.isNull(uniqueColumn)
                        || masterDataSet.getColumn(uniqueColumn).getDataType() == Variant.STRING
                        && masterDataSet.getString(uniqueColumn).length() == 0) {
                    continue;
                }
                if (oldRow != null) {
                    Variant vold = new Variant();
                    oldRow.getVariant(uniqueColumn, vold);
                    Variant vnew = new Variant();
                    masterDataSet.getVariant(uniqueColumn, vnew);
                    // A value equal to the one loaded from storage was unique when it was saved,
                    // so it is not queried again.
                    if (vnew.equals(vold)) {
                        continue;
                    }
                }
                uniqueFieldList.add(uniqueField);
            }
        }
        if (uniqueFieldList.size() > 0) {
            Customer customer =
                    (Customer) new RMIProxy(Consumer.getDefaultConsumer()
                            .getSession()).newStub(Customer.class);
            VariantHolder recordSet, errorMessage;
            Map<String, Object> arguments = new HashMap<String, Object>();
            ConditionTree filter = new ConditionTree();
            arguments.put("filter", filter);
            arguments.put("maxRows", 1);
            for (int i = 0; i < uniqueFieldList.size(); i++) {
                String[] uniqueSplit = uniqueFieldList.get(i).split("=");
                String checkColumn = uniqueSplit[0];
                // A column is forced only when a flag follows "=" and BoolStr reads it as true. A
                // forced duplicate blocks the save. Any other duplicate only asks the user whether
                // to continue.
                boolean forceCheck =
                        uniqueSplit.length >= 2
                                && BoolStr
                                        .getBoolean(uniqueSplit[1]) ? true
                                : false;
                // One filter object is reused for every column because the arguments map holds a
                // reference to it. It must be cleared and given a new root each time, or earlier
                // conditions would pile up.
                filter.clear();
                filter.setRoot(new ConditionJointNode("AND"));

                ConditionLeafNode filterLeaf =
                        new ConditionLeafNode("OWNER_ID", 1, "=");
                filterLeaf.setNumber(masterDataSet.getBigDecimal("OWNER_ID"));
                filter.addChildLast(filter.getRoot(), filterLeaf);

                // A customer not yet stored has no CUST_ID, so it cannot match itself. A stored
                // one is excluded so that its own row does not count as a duplicate.
                if (masterDataSet.isNull("CUST_ID")) {
                    // Do nothing
                } else {
                    filterLeaf =
                            new ConditionLeafNode("CUST_ID", 1, "!=");
                    filterLeaf.setNumber(masterDataSet
                            .getBigDecimal("CUST_ID"));
                    filter.addChildLast(filter.getRoot(), filterLeaf);
                }

                // The leaf type code follows the column's data type. Column types other than
                // BIGDECIMAL, STRING and DATE are skipped without a query.
                if (masterDataSet.getColumn(checkColumn).getDataType() == Variant.BIGDECIMAL) {
                    filterLeaf =
                            new ConditionLeafNode(checkColumn, 1, "=");
                    filterLeaf.setNumber(masterDataSet
                            .getBigDecimal(checkColumn));
                } else if (masterDataSet.getColumn(checkColumn).getDataType() == Variant.STRING) {
                    filterLeaf =
                            new ConditionLeafNode(checkColumn, 22, "=");
                    filterLeaf.setString(masterDataSet.getString(checkColumn));
                } else if (masterDataSet.getColumn(checkColumn).getDataType() == Variant.DATE) {
                    filterLeaf =
                            new ConditionLeafNode(checkColumn, 11, "=");
                    filterLeaf.setDate(masterDataSet.getDate(checkColumn));
                } else {
                    continue;
                }
                filter.addChildLast(filter.getRoot(), filterLeaf);

                recordSet = new VariantHolder();
                recordSet.value = new TransientRecordSet();
                errorMessage = new VariantHolder();
                try {
                    // maxRows is 1 because a single match is enough to show the value exists. A
                    // failed search reports the server's message and stops the save.
                    if (!customer.search(arguments, recordSet, errorMessage)) {
                        throw new Exception((String) errorMessage.value);
                    }
                    if (((TransientRecordSet) recordSet.value).recordCount() > 0) {
                        Variant v = new Variant();
                        masterDataSet.getVariant(checkColumn, v);
                        String error =
                                MessageFormat
                                        .format(DataModel.getDefault()
                                                .getSentence(
                                                        "MSG_OBJECT_HAS_EXISTED"),
                                                masterDataSet
                                                        .getColumn(checkColumn)
                                                        .getCaption(),
                                                v.getAsObject());
                        if (forceCheck) {
                            throw new Exception(error);
                        }
                        int i1 =
                                JOptionPane
                                        .showConfirmDialog(this,
                                                MessageFormat
                                                        .format(DataModel
                                                                .getDefault()
                                                                .getSentence(
                                                                        "MSG_CONTINUE_PROMPT"),
                                                                error),
                                                getTitle(),
                                                0,
                                                3);
                        // The confirm dialog uses option type 0 and message type 3. Any answer
                        // other than the first option, including closing the dialog, cancels the
                        // save.
                        if (i1 != 0) {
                            return false;
                        }
                    }
                } catch (Exception e) {
                    // A search failure and a forced duplicate both end here. The message is shown
                    // and the save is refused, not thrown.
                    JOptionPane.showMessageDialog(this, e.getMessage(),
                            getTitle(), 0);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * After a cancel, the panel is reloaded from the attributes last stored into
     * attributeRecordSet. Errors during the reload are ignored.
     */
    protected void afterCancel() {
        try {
            if (propertyPanel.isModified()) {
                propertyPanel.load(attributeRecordSet);
            }
        } catch (Exception e) {
        }
    }

}
