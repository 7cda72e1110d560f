/*
 * Builds the editing screen for payment modes: a master panel of text fields and combos over the
 * PAY_MODE row, and a detail grid of currencies attached to the selected mode. Each PAY_MODE flag
 * is carried in a pair of columns. One holds the stored code, and the other is a description
 * column whose pick list, drawn from the BOOLEAN lookup rows, writes the chosen code back.
 * prepareData supplies the lookup record sets and key settings, and prepared loads them into the
 * two local lookup data sets the pick lists read. checkPrivileges sets the four permission flags,
 * and validateMaster and validateDetail reject rows with empty required values.
 */
package com.jalratro.crosslink.retail.config.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.intf.PaymentMode;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JLabel;

/**
 * Configures the inherited masterDataSet, detailDataSet, listTable and detailTable rather than
 * creating its own, and overrides the base frame's preparation, privilege and validation hooks.
 */
public class PaymentModeFrame extends MasterDetailFrame
{
    private JdbComboBox giveChgCombo;
    private JdbComboBox exPmtdCombo;
    private JLabel giveChgLabel;
    private JLabel exPmtdLabel;
    private JdbTextField nameField;
    private JLabel nameLabel;
    private JdbTextField codeField;
    private JLabel codeLabel;
    /**
     * Lookup rows with CODE and DESCRIPTION columns, shared by all three flag pick lists; it stays
     * empty until prepared loads it.
     */
    private StorageDataSet booleanDataSet;
    /**
     * Currency lookup rows with CURR_ID, CURR_CODE and CURR_NAME, feeding both detail pick lists;
     * also filled in prepared.
     */
    private StorageDataSet currencyDataSet;
    private JLabel fixedLabel;
    private JdbComboBox fixedCombo;

    public PaymentModeFrame()
    {
        // pack() below resizes the frame to its preferred size, so the final size comes mostly
        // from the pane sizes chosen in initComponents.
        setBounds(0, 0, 600, 475);
        try
        {
            // An exception here is only printed; the frame is still built, and every step after
            // the failing one in initComponents is skipped.
            initComponents();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        advancedFilterModeEnabled = false;
        pack();
    }

    /**
     * Defines the master and detail columns first, then lays out the master panel; the fields and
     * combos bind to masterDataSet by column name, so each name given to setColumnName must match
     * a column defined here.
     */
    private void initComponents() throws Exception
    {
        currencyDataSet = new StorageDataSet();
        booleanDataSet = new StorageDataSet();

        // PAY_MODE_ID is the key column named in prepareData.
        Column column = new Column();
        column.setModel("PAY_MODE.PAY_MODE_ID");
        column.setVisible(0);

        Column column1 = new Column();
        column1.setModel("PAY_MODE.PAY_MODE_CODE");

        Column column2 = new Column();
        column2.setModel("PAY_MODE.PAY_MODE_NAME");

        Column column3 = new Column();
        column3.setModel("PAY_MODE.EX_PMTD");
        column3.setVisible(0);

        Column column4 = new Column();
        column4.setModel("SYS_CODE_DESC.EX_PMTD_DESC");
        // Choosing a DESCRIPTION from booleanDataSet copies that row's CODE into EX_PMTD, so the
        // combo bound to EX_PMTD_DESC edits the stored code indirectly.
        column4.setPickList(new PickListDescriptor(booleanDataSet,
                                                   new String[]
                                                   {"CODE"},
                                                   new String[]
                                                   {"DESCRIPTION"},
                                                   new String[]
                                                   {"EX_PMTD"},
                                                   "DESCRIPTION", true));

        Column column5 = new Column();
        column5.setModel("PAY_MODE.GIVE_CHG");
        column5.setVisible(0);

        Column column6 = new Column();
        column6.setModel("SYS_CODE_DESC.GIVE_CHG_DESC");
        // Same pattern as EX_PMTD: the CODE of the chosen row lands in GIVE_CHG.
        column6.setPickList(new PickListDescriptor(booleanDataSet,
                                                   new String[]
                                                   {"CODE"},
                                                   new String[]
                                                   {"DESCRIPTION"},
                                                   new String[]
                                                   {"GIVE_CHG"},
                                                   "DESCRIPTION", true));

        Column column7 = new Column();
        column7.setModel("PAY_MODE.FIXED");
        column7.setVisible(0);

        Column column8 = new Column();
        column8.setModel("SYS_CODE_DESC.FIXED_DESC");
        // Same pattern again, writing the chosen CODE into FIXED.
        column8.setPickList(new PickListDescriptor(booleanDataSet,
                                                   new String[]
                                                   {"CODE"},
                                                   new String[]
                                                   {"DESCRIPTION"},
                                                   new String[]
                                                   {"FIXED"},
                                                   "DESCRIPTION", true));
        masterDataSet.setColumns(new Column[]
                                 {column, column1, column2, column3, column4,
                                 column5, column6, column7, column8});

        Column column9 = new Column();
        column9.setModel("PAY_MODE_CURR.CURR_ID");
        column9.setVisible(0);

        Column column10 = new Column();
        column10.setModel("CURR_TYPE.CURR_CODE");
        // Both currency pick lists match on CURR_ID and write it into the detail row's CURR_ID,
        // one showing the code and one the name, so picking from either sets the same currency.
        column10.setPickList(new PickListDescriptor(currencyDataSet,
                                                    new String[]
                                                    {"CURR_ID"},
                                                    new String[]
                                                    {"CURR_CODE"},
                                                    new String[]
                                                    {"CURR_ID"},
                                                    "CURR_CODE", true));
        // The highlighted header marks the column that validateDetail requires.
        column10.setHeaderForeground(SystemColor.activeCaption);

        Column column11 = new Column();
        column11.setModel("CURR_TYPE.CURR_NAME");
        column11.setPickList(new PickListDescriptor(currencyDataSet,
                                                    new String[]
                                                    {"CURR_ID"},
                                                    new String[]
                                                    {"CURR_NAME"},
                                                    new String[]
                                                    {"CURR_ID"},
                                                    "CURR_NAME", true));
        detailDataSet.setColumns(new Column[]
                                 {column9, column10, column11});

        setTitle(DataModel.getDefault().getCaption("PAY_MODE"));
        // Sizes are in row heights: with a 16-pixel row the list pane asks for 160 by 240 pixels
        // and the detail pane below asks for 160 by 160.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 10, detailTable.getRowHeight() * 10));
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        // Rows 1, 3 and 5 are 5-pixel spacers after the field rows at gridy 0, 2 and 4.
        gridBagLayout1.rowHeights = new int[]
            {0, 5, 0, 5, 0, 5};
        // Columns 0, 3 and 6 are 5-pixel gutters; labels go in columns 1 and 4 and editors in
        // columns 2 and 5.
        gridBagLayout1.columnWidths = new int[]
            {5, 0, 0, 5, 0, 0, 5};
        masterPanel.setLayout(gridBagLayout1);

        codeLabel = new JLabel();
        // Every label in the activeCaption color marks a field that validateMaster requires.
        codeLabel.setForeground(SystemColor.activeCaption);
        codeLabel.setText(DataModel.getDefault().
                          getLabel("PAY_MODE.PAY_MODE_CODE"));
        masterPanel.add(codeLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

        codeField = new JdbTextField();
        codeField.setColumns(8);
        codeField.setDataSet(masterDataSet);
        codeField.setColumnName("PAY_MODE_CODE");
        // weightx 1.0 lets the code and name fields take any extra width, while the combos below
        // keep weight 0.
        masterPanel.add(codeField,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

        nameLabel = new JLabel();
        nameLabel.setForeground(SystemColor.activeCaption);
        nameLabel.setText(DataModel.getDefault().
                          getLabel("PAY_MODE.PAY_MODE_NAME"));
        masterPanel.add(nameLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

        nameField = new JdbTextField();
        nameField.setColumns(8);
        nameField.setDataSet(masterDataSet);
        nameField.setColumnName("PAY_MODE_NAME");
        masterPanel.add(nameField,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

        exPmtdLabel = new JLabel();
        exPmtdLabel.setForeground(SystemColor.activeCaption);
        exPmtdLabel.setText(DataModel.getDefault().
                            getLabel("PAY_MODE.EX_PMTD"));
        masterPanel.add(exPmtdLabel,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

        exPmtdCombo = new JdbComboBox();
        exPmtdCombo.setDataSet(masterDataSet);
        exPmtdCombo.setColumnName("EX_PMTD_DESC");
        // The prototype sets the combo's preferred width instead of measuring every description in
        // the list.
        exPmtdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
        masterPanel.add(exPmtdCombo,
                new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

        giveChgLabel = new JLabel();
        giveChgLabel.setForeground(SystemColor.activeCaption);
        giveChgLabel.setText(DataModel.getDefault().
                             getLabel("PAY_MODE.GIVE_CHG"));
        masterPanel.add(giveChgLabel,
                new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

        giveChgCombo = new JdbComboBox();
        giveChgCombo.setDataSet(masterDataSet);
        giveChgCombo.setColumnName("GIVE_CHG_DESC");
        giveChgCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
        masterPanel.add(giveChgCombo,
                new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

        fixedLabel = new JLabel();
        fixedLabel.setText(DataModel.getDefault().
                           getLabel("PAY_MODE.FIXED"));
        fixedLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(fixedLabel,
                        new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

        // Sits alone on the third field row; columns 4 and 5 of that row stay empty.
        fixedCombo = new JdbComboBox();
        fixedCombo.setDataSet(masterDataSet);
        fixedCombo.setColumnName("FIXED_DESC");
        masterPanel.add(fixedCombo,
                new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * Sets the base-class key settings and returns the lookup data to load: index 0 holds the
     * BOOLEAN system codes and index 1 the currency list, an order that prepared relies on.
     */
    protected Object prepareData() throws Exception
    {
        //预准备数据
        entityClass = PaymentMode.class;
        keyColumns = new String[]
                     {"PAY_MODE_ID"};
        // PAY_MODE_CODE is declared unique in addition to the PAY_MODE_ID key.
        uniqueColumns = new String[]
                        {"PAY_MODE_CODE"};
        // Detail rows are keyed by CURR_ID, the column that both currency pick lists write.
        detailKeyColumns.put(detailDataSet, new String[]
                             {"CURR_ID"});
        refreshWhenOpened = true; //每次都从后台服务器取数据显示
        return new RecordSet[]
                {SysCodeHelper.getRecordSet("BOOLEAN"),
                CurrencyHelper.getRecordSet()};
    }

    /**
     * Casts data back to RecordSet[] and loads each entry into the lookup data set with the same
     * index; the pick lists defined in initComponents read from these data sets.
     */
    protected void prepared(Object data)
    {
        RecordSet[] recordSets = (RecordSet[]) data;
        DataSetHelper.loadFromRecordSet(booleanDataSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(currencyDataSet, recordSets[1]);
    }

    /**
     * Each flag comes from a separate validate call for one PAYMENT_MODE_ permission code, and the
     * same roleSet holder is passed to all four calls.
     */
    protected void checkPrivileges() throws Exception
    {
        //检查权限
        VariantHolder roleSet = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "PAYMENT_MODE_VIEW",
                                           Global.UNKNOWN_ID, roleSet);
        canInsert = SysUserPaHelper.validate(null, "PAYMENT_MODE_ADD",
                                             Global.UNKNOWN_ID, roleSet);
        canModify = SysUserPaHelper.validate(null, "PAYMENT_MODE_MODIFY",
                                             Global.UNKNOWN_ID, roleSet);
        canDelete = SysUserPaHelper.validate(null, "PAYMENT_MODE_DELETE",
                                             Global.UNKNOWN_ID, roleSet);
    }

    /**
     * Checks run in field order and stop at the first empty column; the exception carries that
     * column and the editor to point at. Only a zero-length string fails here, so a value of
     * blanks such as two spaces has length 2 and passes.
     */
    protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws
        Exception
    {
        //校验主数据
        if (row.getString("PAY_MODE_CODE").length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("PAY_MODE_CODE"),
                                              codeField);
        }
        if (row.getString("PAY_MODE_NAME").length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("PAY_MODE_NAME"),
                                              nameField);
        }
        // The test is on the stored code, but the exception names the combo that edits its
        // description, since that is where the value is chosen.
        if (row.getString("EX_PMTD").length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("EX_PMTD"),
                                              exPmtdCombo);
        }
        if (row.getString("GIVE_CHG").length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("GIVE_CHG"),
                                              giveChgCombo);
        }
        if (row.getString("FIXED").length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("FIXED"),
                                              fixedCombo);
        }
    }

    /**
     * Rows from any data set other than detailDataSet pass without checks.
     */
    protected void validateDetail(DataSet detail, ReadWriteRow row,
                                  ReadRow oldRow) throws Exception
    {
        //校验从表数据
        if (detail == detailDataSet)
        {
            // CURR_CODE is tested rather than CURR_ID; it is the visible pick-list column, and the
            // detail grid is passed as the component to report.
            if (row.getString("CURR_CODE").length() == 0)
            {
                throw new ColumnRequiredException(row.getColumn("CURR_CODE"),
                        detailTable);
            }

        }
    }
}
