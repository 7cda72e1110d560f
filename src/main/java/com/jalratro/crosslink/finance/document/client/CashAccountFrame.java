/*
 * Maintains cash account records in a list-plus-form window built on MasterDetailFrame.
 * prepareData fetches four code lists and the unit hierarchies, and prepared unpacks that array by
 * index into the pick-list data sets and the toolbar hierarchy combo. The hierarchy combo sets the
 * listing scope: its blank first entry lists through the inherited listEntity with the NORMAL
 * filter schema, while a chosen hierarchy switches to the LOWER schema and lists through the
 * remote listLower call. Editing the account type re-runs showRowStatus, which enables
 * bank-related fields only for type "B". Rows can be changed or deleted only when their UNIT_ID
 * equals the logged-in owner's id.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.finance.document.intf.CashAccount;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * 现金帐户窗体
 */
public class CashAccountFrame extends MasterDetailFrame {

	public CashAccountFrame() {
		setBounds(0, 0, 800, 500);
		// The bottom half of the split pane gets an empty, hidden panel, so the form area shows
		// only the master panel.
		formPane.setBottomComponent(new JPanel());
		formPane.getBottomComponent().setVisible(false);
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		// Exceptions from building the components are only printed, so the frame is still packed
		// and returned with whatever was built.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	protected void linkDetailDataSets() {
	}

	protected void prepared(Object data) throws Exception {
		// Indices must match the order used in prepareData; index 3, the unit hierarchies, feeds
		// the toolbar combo rather than a data set.
		RecordSet[] rsa = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(typeCodes, rsa[0]);
		DataSetHelper.loadFromRecordSet(statusCodes, rsa[1]);
		DataSetHelper.loadFromRecordSet(currencyDataSet, rsa[2]);
		DataSetHelper.loadFromRecordSet(usageCodes, rsa[4]);
		// The first entry has a null code and an empty label; listEntity and
		// UnitHierComboItemListener treat a null code as "no hierarchy", listing the owner's own
		// accounts.
		Vector <CodeValue> codeValues = new Vector<CodeValue>();
		codeValues.add(new CodeValue(null, ""));
		for (int i = 0; i < rsa[3].recordCount(); i++)
			codeValues.add(new CodeValue(rsa[3].getRecord(i).getField(
					"UNIT_HIER_ID").getString(), rsa[3].getRecord(i).getField(
					"UNIT_HIER_NAME").getString()));
		unitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(codeValues));
		// Queued on the event thread; going to -1 first makes selecting index 0 a real change, so
		// the item listener runs and sets the filter schema and column visibility, while its index
		// guard ignores the -1 step.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				unitHierCombo.setSelectedIndex(-1);
				unitHierCombo.setSelectedIndex(0);
			}
		});
		// Names the view privilege as a filter variable; the same privilege string is passed to
		// the unit selection dialog and checked in checkPrivileges.
		dataSetFilterPanel.getVariables().put("PRIV_CASH_ACCOUNT",
				"CASH_ACCOUNT_VIEW");
	}

	protected Object prepareData() throws Exception {
		entityClass = CashAccount.class;
		// Rows are keyed by unit plus account id, while UNIT_ID with HA_NUM is declared as the
		// unique pair, so an account number is tied to its unit.
		keyColumns = new String[] { "UNIT_ID", "HA_ID" };
		uniqueColumns = new String[] { "UNIT_ID", "HA_NUM" };
		RecordSet[] recordSets = new RecordSet[5];
		recordSets[0] = SysCodeHelper.getRecordSet("HA_TYPE");
		recordSets[1] = SysCodeHelper.getRecordSet("HA_STATUS");
		recordSets[2] = CurrencyHelper.getRecordSet();
		recordSets[3] = SysUnitHierarchyHelper.getJoinedRecordSet();
		recordSets[4] = SysCodeHelper.getRecordSet("HA_USG");
		return recordSets;
	}

	protected void prepareConditions() {
		// Installs one picker for both the UNIT_NUM and HA_NUM condition items; the callback
		// branches on the item name.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"UNIT_NUM", "HA_NUM" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem ci,
					VariantHolder<Object> value) {
				Object conditionValue = null;
				// The unit picker is offered only when a hierarchy is selected; with the blank
				// entry conditionValue stays null and the callback returns false.
				if (ci.name.equals("UNIT_NUM")) {
					String unitHierId = (String) ((CodeValue) unitHierCombo
							.getSelectedItem()).code;
					if (unitHierId != null) {
						RecordSet rs = SysHierarchyUnitSelectDialog
								.select(CashAccountFrame.this, (BigDecimal) Consumer
										.getDefaultConsumer().getEnv(
												"OWNER_ID"), unitHierId,
										new String[] { "PT" },
										new String[] { "PT" }, false, "CASH_ACCOUNT_VIEW");
						// Several picked records become a String array, one record a plain String;
						// picking units "U1" and "U2" gives {"U1","U2"}, picking only "U1" gives
						// "U1".
						if (rs != null)
							if (rs.recordCount() > 1) {
								conditionValue = new String[rs.recordCount()];
								for (int i = 0; i < rs.recordCount(); i++)
									((String[]) conditionValue)[i] = rs
											.getRecord(i).getField("UNIT_NUM")
											.getString();
							} else
								conditionValue = rs.getRecord(0).getField(
										"UNIT_NUM").getString();
					}
				} else if (ci.name.equals("HA_NUM")) {
					// The account picker opens regardless of the hierarchy selection and fills the
					// condition from HA_NUM the same way.
					RecordSet rs = CashAccountSelectDialog.select(
							CashAccountFrame.this, null, true, true);
					if (rs != null)
						if (rs.recordCount() > 1) {
							conditionValue = new String[rs.recordCount()];
							for (int i = 0; i < rs.recordCount(); i++)
								((String[]) conditionValue)[i] = rs.getRecord(i)
										.getField("HA_NUM").getString();
						} else
							conditionValue = rs.getRecord(0).getField("HA_NUM")
									.getString();
				}
				// A cancelled pick leaves the holder untouched; the return value tells the caller
				// whether a value was set.
				if (conditionValue != null)
					value.value = conditionValue;
				return conditionValue != null;
			}
		});
	}

	protected void checkPrivileges() throws Exception {
		// One holder is reused for all four checks, so after this method it holds only what the
		// last call wrote.
		VariantHolder holder = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "CASH_ACCOUNT_VIEW",
				Global.UNKNOWN_ID, holder);
		canInsert = SysUserPaHelper.validate(null, "CASH_ACCOUNT_ADD",
				Global.UNKNOWN_ID, holder);
		canModify = SysUserPaHelper.validate(null, "CASH_ACCOUNT_MODIFY",
				Global.UNKNOWN_ID, holder);
		canDelete = SysUserPaHelper.validate(null, "CASH_ACCOUNT_DELETE",
				Global.UNKNOWN_ID, holder);
	}

	protected void validateMaster(ReadWriteRow newD, ReadRow oldD)
			throws Exception {
		// Checks run in a fixed order and only the first missing field is reported, with focus
		// information pointing at its editor; these are the four fields whose labels use the
		// activeCaption colour.
		if (newD.getString("HA_NUM").length() == 0)
			throw new ColumnRequiredException(newD.getColumn("HA_NUM"),
					numField);
		else if (newD.getString("HA_TYPE").length() == 0)
			throw new ColumnRequiredException(newD.getColumn("HA_TYPE"),
					typeCombo);
		else if (newD.isNull("CURR_ID"))
			throw new ColumnRequiredException(newD.getColumn("CURR_NAME"),
					currencyCombo);
		else if (newD.getString("HA_STATUS").length() == 0)
			throw new ColumnRequiredException(newD.getColumn("HA_STATUS"),
					statusCombo);
	}

    private void initComponents() throws Exception
    {
        //  Resources
        typeCodes = new StorageDataSet();
        // The code data sets must exist before the pick-list descriptors below reference them;
        // prepared fills them later.
        usageCodes = new StorageDataSet();
        statusCodes = new StorageDataSet();
        currencyDataSet = new StorageDataSet();
        
        // UNIT_ID
        Column unitIdColumn = new Column();
        // setVisible(0) hides a column from the list table; ids and raw codes are hidden while
        // their descriptions are shown.
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("HA.UNIT_ID");
        
        // UNIT_CODE
        Column unitCodeColumn = new Column();
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        unitCodeColumn.setVisible(0);
        
        // UNIT_NUM
        Column unitNumColumn = new Column();
        // UNIT_NUM and UNIT_NAME are shown or hidden later by UnitHierComboItemListener depending
        // on the hierarchy choice.
        unitNumColumn.setModel("SYS_UNIT_OWNER.UNIT_NUM");
        
        // UNIT_NAME
        Column unitNameColumn = new Column();
        unitNameColumn.setModel("SYS_UNIT_OWNER.UNIT_NAME");
        
        // HA_ID
        Column haIdColumn = new Column();
        haIdColumn.setVisible(0);
        haIdColumn.setModel("HA.HA_ID");
        
        // HA_NUM
        Column haNumColumn = new Column();
        haNumColumn.setModel("HA.HA_NUM");
        
        // HA_TYPE
        Column haTypeColumn = new Column();
        haTypeColumn.setVisible(0);
        // HA_TYPE is written by the pick list on HA_TYPE_DESC, so choosing a type in typeCombo
        // triggers this listener and refreshes field enablement.
        haTypeColumn.addColumnChangeListener(new CashAccountFrame.MasterDataSetHaTypeColumnChangeListener());
        haTypeColumn.setModel("HA.HA_TYPE");
        
        // HA_TYPE_DESC
        Column haTypeDescColumn = new Column();
        // The user picks a DESCRIPTION from typeCodes, and the matching CODE is copied into
        // HA_TYPE; usage and status use the same pattern.
        haTypeDescColumn.setPickList(new PickListDescriptor(typeCodes, new String[] {
            "CODE"
        }, new String[] {
            "DESCRIPTION"
        }, new String[] {
            "HA_TYPE"
        }, "DESCRIPTION", true));
        haTypeDescColumn.setModel("SYS_CODE_DESC.HA_TYPE_DESC");
        
        // HA_USAGE
        Column haUsgColumn = new Column();
        haUsgColumn.setVisible(0);
        haUsgColumn.setModel("HA.HA_USG");

        // HA_USAGE_DESC
        Column haUsgDescColumn = new Column();
        haUsgDescColumn.setPickList(new PickListDescriptor(usageCodes, new String[] {
            "CODE"
        }, new String[] {
            "DESCRIPTION"
        }, new String[] {
            "HA_USG"
        }, "DESCRIPTION", true));
        haUsgDescColumn.setModel("SYS_CODE_DESC.HA_USG_DESC");

        // BANK
        Column bankColumn = new Column();
        bankColumn.setModel("HA.BANK");

        // BANK_AC_NUM
        Column bankAcNumColumn = new Column();
        bankAcNumColumn.setModel("HA.BANK_AC_NUM");
        
        // BANK_AC_NAME
        Column bankAcNameColumn = new Column();
        bankAcNameColumn.setModel("HA.BANK_AC_NAME");
        
        // OPEN_DATE
        Column openDateColumn = new Column();
        openDateColumn.setModel("HA.OPEN_DATE");
        
        // CLOSE_DATE
        Column closeDateColumn = new Column();
        closeDateColumn.setModel("HA.CLS_DATE");
        
        // CURR_ID
        Column currIdColumn = new Column();
        currIdColumn.setModel("HA.CURR_ID");
        currIdColumn.setVisible(0);
        
        // CURR_NAME
        Column currNameColumn = new Column();
        currNameColumn.setModel("CURR_TYPE.CURR_NAME");
        // Picking a currency name copies CURR_ID from currencyDataSet into the row, which is the
        // value validateMaster tests for null.
        currNameColumn.setPickList(new PickListDescriptor(currencyDataSet, new String[] {
            "CURR_ID"
        }, new String[] {
            "CURR_NAME"
        }, new String[] {
            "CURR_ID"
        }, "CURR_NAME", true));

        // BALANCE
        Column balanceColumn = new Column();
        balanceColumn.setModel("HA.BALANCE");

        // STD_BALANCE
        Column stdBalColumn = new Column();
        stdBalColumn.setModel("HA.STD_BAL");
        
        // STATUS
        Column haStatusColumn = new Column();
        haStatusColumn.setVisible(0);
        haStatusColumn.setModel("HA.HA_STATUS");
        
        // STATUS_DESC
        Column haStatusDescColumn = new Column();
        haStatusDescColumn.setPickList(new PickListDescriptor(statusCodes, new String[] {
            "CODE"
        }, new String[] {
            "DESCRIPTION"
        }, new String[] {
            "HA_STATUS"
        }, "DESCRIPTION", true));
        haStatusDescColumn.setModel("SYS_CODE_DESC.HA_STATUS_DESC");

        // masterDataSet
        masterDataSet.setColumns(new Column[] {
        		unitIdColumn, unitCodeColumn, unitNumColumn, unitNameColumn, haIdColumn, haNumColumn,
        		haTypeColumn, haTypeDescColumn, haUsgColumn, haUsgDescColumn, bankColumn,
        		bankAcNumColumn, bankAcNameColumn, openDateColumn, closeDateColumn, currIdColumn,
        		currNameColumn, balanceColumn, stdBalColumn, haStatusColumn, haStatusDescColumn,
        });
        
        // New rows belong to the logged-in owner, so canModifyRow and canDeleteRow hold for them;
        // UNIT_NUM takes OWNER_CODE like UNIT_CODE, and status defaults to "A" so that required
        // field starts filled.
        masterDataSet.addEditListener(new EditAdapter() {
            public void inserted(DataSet dataset)
            {
                dataset.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                dataset.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
                dataset.setString("UNIT_NUM", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
                dataset.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
                dataset.setString("HA_STATUS", "A");
            }
        });
        // listTablePane
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));
        // formPane
        formPane.setResizeWeight(1D);
        formPane.setDividerSize(0);
        // masterPanel
        GridBagLayout masterLayout = new GridBagLayout();
        // Even rows hold fields and odd rows are 5-pixel gaps; columns 0, 3 and 6 are 5-pixel
        // margins, with label/field pairs in columns 1-2 and 4-5.
        masterLayout.rowHeights = (new int[] {
            0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 
            0, 5, 0, 5
        });
        masterLayout.columnWidths = (new int[] {
            5, 0, 0, 5, 0, 0, 5
        });
        masterPanel.setLayout(masterLayout);
        setTitle(DataModel.getDefault().getCaption("HA"));
        
        // numLabel
        numLabel = new JLabel();
        // The activeCaption colour marks the four labels whose fields validateMaster requires.
        numLabel.setForeground(SystemColor.activeCaption);
        numLabel.setText(DataModel.getDefault().getLabel("HA.HA_NUM"));
        // Anchor 17 is GridBagConstraints.WEST with fill 0 (NONE) for labels; fields use CENTER
        // (10) with HORIZONTAL fill (2).
        masterPanel.add(numLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // numField
        numField = new JdbTextField();
        numField.setDataSet(masterDataSet);
        numField.setColumnName("HA_NUM");
        // weightx 1.0 on the first-row fields lets columns 2 and 5 absorb extra width.
        masterPanel.add(numField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        // typeLabel
        typeLabel = new JLabel();
        typeLabel.setForeground(SystemColor.activeCaption);
        typeLabel.setText(DataModel.getDefault().getLabel("HA.HA_TYPE"));
        masterPanel.add(typeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // typeCombo
        typeCombo = new JdbComboBox();
        typeCombo.setDataSet(masterDataSet);
        typeCombo.setColumnName("HA_TYPE_DESC");
        masterPanel.add(typeCombo, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        // usageLabel
        usageLabel = new JLabel();
        usageLabel.setText(DataModel.getDefault().getLabel("HA.HA_USG"));
        masterPanel.add(usageLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // usageCombo
        usageCombo = new JdbComboBox();
        usageCombo.setDataSet(masterDataSet);
        usageCombo.setColumnName("HA_USG_DESC");
        masterPanel.add(usageCombo, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        // currencyLabel
        currencyLabel = new JLabel();
        currencyLabel.setForeground(SystemColor.activeCaption);
        currencyLabel.setText(DataModel.getDefault().getLabel("CURR_TYPE.CURR_NAME"));
        masterPanel.add(currencyLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // currencyCombo
        currencyCombo = new JdbComboBox();
        currencyCombo.setDataSet(masterDataSet);
        currencyCombo.setColumnName("CURR_NAME");
        // A prototype of eight 'A' characters fixes the combo width instead of sizing it to the
        // longest currency name.
        currencyCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        masterPanel.add(currencyCombo, new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        // bankLabel
        bankLabel = new JLabel();
        bankLabel.setText(DataModel.getDefault().getLabel("HA.BANK"));
        masterPanel.add(bankLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // bankField
        bankField = new JdbTextField();
        bankField.setColumns(12);
        bankField.setDataSet(masterDataSet);
        bankField.setColumnName("BANK");
        masterPanel.add(bankField, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        // bankAcNumLabel
        bankAcNumLabel = new JLabel();
        bankAcNumLabel.setText(DataModel.getDefault().getLabel("HA.BANK_AC_NUM"));
        masterPanel.add(bankAcNumLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // bankAcNumField
        bankAcNumField = new JdbTextField();
        bankAcNumField.setColumns(12);
        bankAcNumField.setDataSet(masterDataSet);
        bankAcNumField.setColumnName("BANK_AC_NUM");
        masterPanel.add(bankAcNumField, new GridBagConstraints(5, 4, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        // bankAcNameLabel
        bankAcNameLabel = new JLabel();
        bankAcNameLabel.setText(DataModel.getDefault().getLabel("HA.BANK_AC_NAME"));
        masterPanel.add(bankAcNameLabel, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // bankAcNameField
        bankAcNameField = new JdbTextField();
        bankAcNameField.setDataSet(masterDataSet);
        bankAcNameField.setColumnName("BANK_AC_NAME");
        masterPanel.add(bankAcNameField, new GridBagConstraints(2, 6, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        // openDateLabel
        openDateLabel = new JLabel();
        openDateLabel.setText(DataModel.getDefault().getLabel("HA.OPEN_DATE"));
        masterPanel.add(openDateLabel, new GridBagConstraints(1, 8, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // openDatePicker
        openDatePicker = new JdbDatePicker();
        openDatePicker.setDataSet(masterDataSet);
        openDatePicker.setColumnName("OPEN_DATE");
        masterPanel.add(openDatePicker, new GridBagConstraints(2, 8, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        // closeDateLabel
        closeDateLabel = new JLabel();
        closeDateLabel.setText(DataModel.getDefault().getLabel("HA.CLS_DATE"));
        masterPanel.add(closeDateLabel, new GridBagConstraints(4, 8, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // closeDatePicker
        closeDatePicker = new JdbDatePicker();
        closeDatePicker.setDataSet(masterDataSet);
        closeDatePicker.setColumnName("CLS_DATE");
        masterPanel.add(closeDatePicker, new GridBagConstraints(5, 8, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        // balanceLabel
        balanceLabel = new JLabel();
        balanceLabel.setText(DataModel.getDefault().getLabel("HA.BALANCE"));
        masterPanel.add(balanceLabel, new GridBagConstraints(1, 10, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // balanceField
        balanceField = new JdbTextField();
        balanceField.setDataSet(masterDataSet);
        balanceField.setColumnName("BALANCE");
        // The balance is display-only, and the showRowStatus loop skips this field so type changes
        // do not re-enable it.
        balanceField.setEditable(false);
        masterPanel.add(balanceField, new GridBagConstraints(2, 10, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        
        // stdBalLabel
        stdBalLabel = new JLabel();
        stdBalLabel.setText(DataModel.getDefault().getLabel("HA.STD_BAL"));
        masterPanel.add(stdBalLabel, new GridBagConstraints(4, 10, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // stdBalField
        stdBalField = new JdbTextField();
        stdBalField.setDataSet(masterDataSet);
        stdBalField.setColumnName("STD_BAL");
        masterPanel.add(stdBalField, new GridBagConstraints(5, 10, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        
        // statusLabel
        statusLabel = new JLabel();
        statusLabel.setForeground(SystemColor.activeCaption);
        statusLabel.setText(DataModel.getDefault().getLabel("HA.HA_STATUS"));
        masterPanel.add(statusLabel, new GridBagConstraints(1, 12, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // statusCombo
        statusCombo = new JdbComboBox();
        statusCombo.setDataSet(masterDataSet);
        statusCombo.setColumnName("HA_STATUS_DESC");
        masterPanel.add(statusCombo, new GridBagConstraints(2, 12, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        // spacerPanel
        spacerPanel = new JPanel();
        // The spacer takes all extra height (weighty 1.0, fill BOTH), keeping the field rows
        // packed at the top.
        masterPanel.add(spacerPanel, new GridBagConstraints(1, 13, 1, 1, 0.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    
        //	mainToolBar      
        mainToolBar.addSeparator();

        unitHierLabel = new JLabel();
        unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        mainToolBar.add(unitHierLabel);
        
        // Holds CodeValue entries built in prepared; its listener switches the listing scope.
        unitHierCombo = new JComboBox<CodeValue>();
        unitHierCombo.addItemListener(new UnitHierComboItemListener());
        unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
        mainToolBar.add(unitHierCombo);
    }
	
	protected Object listEntity(Object condition) throws Exception {
		// A null code, the blank first entry, falls back to the inherited listing of the owner's
		// own accounts.
		if ((((CodeValue) unitHierCombo.getSelectedItem()).code) == null)
			return super.listEntity(condition);
		else {
			VariantHolder holder = new VariantHolder();
			// The holder starts as an empty TransientRecordSet for the remote call to fill;
			// errorMessage receives text when the call returns false.
			holder.value = new TransientRecordSet();
			VariantHolder errorMessage = new VariantHolder();
			// Lists accounts under the selected hierarchy id with the current condition; a false
			// result is turned into an Exception carrying the server's message.
			if (!new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).<CashAccount> newStub(CashAccount.class)
					.listLower(
							(String) (((CodeValue) unitHierCombo
									.getSelectedItem()).code), condition, holder,
							errorMessage))
				throw new Exception((String) errorMessage.value);
			else
				return holder.value;
		}
	}

	protected boolean canModifyRow() {
		// Only rows whose UNIT_ID equals the logged-in OWNER_ID may be modified; rows of lower
		// units listed under a hierarchy stay read-only. canDeleteRow uses the same test.
		return masterDataSet.getBigDecimal("UNIT_ID").equals(
				Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
	}

	protected boolean canDeleteRow() {
		return masterDataSet.getBigDecimal("UNIT_ID").equals(
				Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
	}

	protected void showStatus() {
		super.showStatus();
		// The hierarchy combo is locked while edits are pending, because changing it empties
		// masterDataSet and would discard them.
		unitHierCombo.setEnabled(!isModified());
	}

	protected void showRowStatus() {
		// Example: an existing row of type "B" gets its bank, date and standard-balance editors
		// enabled and currency disabled; any other type disables those editors too.
		boolean isBank = masterDataSet.getString("HA_TYPE").equals("B");
		// Walks every registered data-aware master component except number, type, usage, status
		// and balance; the key set is cast through a raw Set to get the element type.
		for (DataSetAware component : (Set<DataSetAware>) (Set) masterComponents.keySet())
			if ((component != numField) && (component != typeCombo)
					&& (component != usageCombo) && (component != statusCombo) && (component != balanceField))
				DataSetHelper.enableDataAwareComponent(component, isBank);
		// Called last, so the currency combo's state depends only on the row being new: currency
		// can be chosen on insert and is fixed afterwards.
		DataSetHelper.enableDataAwareComponent(currencyCombo, masterDataSet
				.isEditingNewRow());
	}

	private JComboBox unitHierCombo;
	private JLabel unitHierLabel;
	/**
	 * Pick-list sources for the status, type and usage descriptions; filled in prepared.
	 */
	private StorageDataSet statusCodes;
	private StorageDataSet typeCodes;
	private StorageDataSet usageCodes;
	private JdbComboBox statusCombo;
	private JdbComboBox usageCombo;
	private JPanel spacerPanel;
	private JLabel statusLabel;
	private JdbDatePicker closeDatePicker;
	private JLabel closeDateLabel;
	private JdbDatePicker openDatePicker;
	private JLabel openDateLabel;
	private JdbTextField balanceField;
	private JLabel balanceLabel;
	private JdbTextField bankAcNameField;
	private JLabel bankAcNameLabel;
	private JdbTextField bankAcNumField;
	private JLabel bankAcNumLabel;
	private JdbTextField bankField;
	private JLabel bankLabel;
	private JLabel typeLabel;
	private JdbTextField numField;
	private JLabel numLabel;
	/**
	 * Currency pick-list source with CURR_ID and CURR_NAME columns; filled in prepared.
	 */
	private StorageDataSet currencyDataSet;
	private JLabel currencyLabel;
	private JdbComboBox currencyCombo;
	private JLabel usageLabel;
	private JdbComboBox typeCombo;
	private JLabel stdBalLabel;
	private JdbTextField stdBalField;

	private class UnitHierComboItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Item events that arrive with no entry selected, such as the -1 reset in prepared,
			// are ignored.
			if (unitHierCombo.getSelectedIndex() >= 0) {
				String unitHierId = (String) ((CodeValue) unitHierCombo
						.getSelectedItem()).code;
				if (unitHierId == null) {
					// The blank entry hides the unit columns, since only the owner's own accounts
					// are listed then.
					masterDataSet.getColumn("UNIT_NUM").setVisible(0);
					masterDataSet.getColumn("UNIT_NAME").setVisible(0);
					dataSetFilterPanel.setSchema("NORMAL");
				} else {
					masterDataSet.getColumn("UNIT_NUM").setVisible(1);
					masterDataSet.getColumn("UNIT_NAME").setVisible(1);
					// The LOWER schema gets the hierarchy id and unit type "PT" as variables,
					// matching the arguments prepareConditions passes to the unit selection
					// dialog.
					dataSetFilterPanel.setSchema("LOWER");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID",
							unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
							"PT");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE", "PT");
				}
				// Rows fetched under the previous scope no longer match, so they are dropped and
				// the user must list again.
				masterDataSet.empty();
				// Detaching and reattaching the data set rebuilds the table so the changed column
				// visibility takes effect.
				listTable.setDataSet(null);

				listTable.setDataSet(masterDataSet);
				listPane.resetToPreferredSizes();
				showStatus();
			}
		}
	}

	private class MasterDataSetHaTypeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Fires when HA_TYPE changes, usually through the type pick list, and refreshes which
		 * editors are enabled.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			showRowStatus();
		}
	}

}
