/*
 * Maintains warehouse clusters as a master-detail form: each master row ties a physical warehouse,
 * a balance warehouse, an optional default logical warehouse and an LWA mode code, and its detail
 * rows list member logical warehouses. Each warehouse number column resolves a typed or picked
 * number into an id and a name. It does this through a column change listener that looks the
 * number up for the current owner, or through a picker whose chosen record is cached in a field so
 * the listener can skip the lookup. Master and detail validation then enforce the required numbers
 * and keep the default logical warehouse consistent with the detail rows.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.intf.WarehouseCluster;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Frame binding the master and detail datasets of the base frame to the warehouse cluster entity,
 * with lookup pickers on the physical, balance, default logical and detail logical warehouse
 * numbers.
 */
public class WarehouseClusterFrame extends MasterDetailFrame {
	private JLabel physWarehNumLabel;
	private JdbTextField physWarehNumField;
	private JLabel physWarehNameLabel;
	private JdbTextField physWarehNameField;
	private JLabel balWarehNumLabel;
	private JdbTextField balWarehNumField;
	private JLabel balWarehNameLabel;
	private JdbTextField balWarehNameField;
	private JPanel balWarehNumPanel;
	private JdbButton balWarehNumButton;
	private JPanel physWarehNumPanel;
	private JdbButton physWarehNumButton;
	/**
	 * Holds the LWA_MODE code list loaded in prepared; the LWA mode description column uses it as
	 * its pick list source.
	 */
	private StorageDataSet lwaModeDataSet;
	private JLabel dfltLgcWarehNumLabel;
	private JPanel dfltLgcWarehNumPanel;
	private JdbTextField dfltLgcWarehNumField;
	private JdbButton dfltLgcWarehNumButton;
	private JLabel dfltLgcWarehNameLabel;
	private JdbTextField dfltLgcWarehNameField;
	private JLabel lwaModeLabel;
	private JdbComboBox lwaModeComboBox;

	/**
	 * Records chosen in a picker dialog or found by a lookup, one per number column; a change
	 * listener reads them to fill id and name, and three of the four listeners set theirs back to
	 * null once used.
	 */
	private Record physWarehRecord = null;
	private Record balWarehRecord = null;
	private Record lgcWarehRecord = null;
	private Record dfltLgcWarehRecord = null;

	/**
	 * Messages shown when a warehouse number duplicates another role, read from the Res bundle in
	 * this class's package.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(WarehouseClusterFrame.class.getPackage()
			.getName()
			+ ".Res");

	public WarehouseClusterFrame() {
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Registered after initComponents so the detail dataset already has its columns when
		// deletions begin to be watched.
		detailDataSet.addEditListener(new EditAdapter() {
			public void deleting(DataSet dataSet) throws Exception {
				super.deleting(dataSet);
				// BigDecimal compareTo ignores scale, so ids 5 and 5.0 count as equal; when the
				// deleted member is the current default, the default number is cleared so the
				// master does not point at a removed member.
				if (!masterDataSet.isNull("DFLT_LGC_WAREH_ID")
						&& (masterDataSet.getBigDecimal("DFLT_LGC_WAREH_ID")).compareTo(
						dataSet.getBigDecimal("LGC_WAREH_ID")) == 0)
					masterDataSet.setString("DFLT_LGC_WAREH_NUM", null);
			}
		});
		// Sizes the window from the preferred sizes set on the panes in initComponents.
		pack();
	}

	/**
	 * Defines the master and detail columns with their models, listeners and visibility, then lays
	 * out the master panel's labels, number fields with find buttons, read-only name fields and
	 * the mode combo box.
	 */
	private void initComponents() throws Exception {
		// Created before the columns because the LWA mode pick list descriptor below takes it as
		// its source.
		lwaModeDataSet = new StorageDataSet();

		StorageDataSet dataSet = masterDataSet;

		// The id columns are hidden; the user works through the number columns, and their
		// listeners write the ids.
		Column physWarehIdCol = new Column();
		physWarehIdCol.setModel("WAREH_CLU.PHY_WAREH_ID"); //$NON-NLS-1$
		physWarehIdCol.setVisible(0);

		Column physWarehNameCol = new Column();
		physWarehNameCol.setModel("PHY_WAREH.PHY_WAREH_NAME"); //$NON-NLS-1$

		Column physWarehNumCol = new Column();
		physWarehNumCol.setModel("PHY_WAREH.PHY_WAREH_NUM"); //$NON-NLS-1$
		// The change listener resolves the number into PHY_WAREH_ID and PHY_WAREH_NAME; the custom
		// edit listener opens the picker behind the find button.
		physWarehNumCol.addColumnChangeListener(new MasterDataSetPhyWarehNumColumnChangeListener());
		physWarehNumCol.addColumnCustomEditListener(new MasterDataSetPhyWarehNumColumnCustomEditListener());

		Column balWarehIdCol = new Column();
		balWarehIdCol.setModel("WAREH_CLU.BAL_WAREH_ID"); //$NON-NLS-1$
		balWarehIdCol.setVisible(0);

		Column balWarehNumCol = new Column();
		balWarehNumCol.setModel("BAL_WAREH.BAL_WAREH_NUM"); //$NON-NLS-1$
		balWarehNumCol.addColumnChangeListener(new MasterDataSetBalWarehNumColumnChangeListener());
		balWarehNumCol.addColumnCustomEditListener(new MasterDataSetBalWarehNumColumnCustomEditListener());

		Column balWarehNameCol = new Column();
		balWarehNameCol.setModel("BAL_WAREH.BAL_WAREH_NAME"); //$NON-NLS-1$

		Column lwaModeDescCol = new Column();
		// Picking a description copies the matching CODE from lwaModeDataSet into LWA_MODE and
		// shows DESCRIPTION; the last argument asks the pick list to enforce that the value is in
		// the list.
		lwaModeDescCol.setPickList(new PickListDescriptor(lwaModeDataSet, new String[] { "CODE" }, new String[] { //$NON-NLS-1$
				"DESCRIPTION" }, //$NON-NLS-1$
				new String[] { "LWA_MODE" }, //$NON-NLS-1$
				"DESCRIPTION", true)); //$NON-NLS-1$
		lwaModeDescCol.setModel("SYS_CODE_DESC.LWA_MODE_DESC"); //$NON-NLS-1$

		Column dfltLgcWarehIdCol = new Column();
		dfltLgcWarehIdCol.setModel("WAREH_CLU.DFLT_LGC_WAREH_ID"); //$NON-NLS-1$
		dfltLgcWarehIdCol.setVisible(0);

		Column dfltLgcWarehNumCol = new Column();
		dfltLgcWarehNumCol.setModel("DFLT_LGC_WAREH.DFLT_LGC_WAREH_NUM"); //$NON-NLS-1$
		dfltLgcWarehNumCol.addColumnChangeListener(new MasterDataSetDfltLgcWarehNumColumnChangeListener());
		dfltLgcWarehNumCol.addColumnCustomEditListener(new MasterDataSetDfltLgcWarehNumColumnCustomEditListener());

		Column dfltLgcWarehNameCol = new Column();
		dfltLgcWarehNameCol.setModel("DFLT_LGC_WAREH.DFLT_LGC_WAREH_NAME"); //$NON-NLS-1$

		Column lwaModeCol = new Column();
		lwaModeCol.setModel("WAREH_CLU.LWA_MODE"); //$NON-NLS-1$
		lwaModeCol.setVisible(0);

		// Order here sets the column order of the master dataset; the name columns receive values
		// only from the number listeners.
		dataSet.setColumns(new Column[] { physWarehIdCol, physWarehNumCol, physWarehNameCol, balWarehIdCol,
				balWarehNumCol, balWarehNameCol, dfltLgcWarehIdCol, dfltLgcWarehNumCol, dfltLgcWarehNameCol, lwaModeCol,
				lwaModeDescCol });

		Column lgcWarehIdCol = new Column();
		lgcWarehIdCol.setModel("WAREH_CLU_DTL.LGC_WAREH_ID"); //$NON-NLS-1$
		lgcWarehIdCol.setVisible(0);

		Column lgcWarehNumCol = new Column();
		lgcWarehNumCol.setModel("LGC_WAREH.LGC_WAREH_NUM"); //$NON-NLS-1$
		lgcWarehNumCol.addColumnCustomEditListener(new DetailDataSetLgcWarehNumColumnCustomEditListener());
		lgcWarehNumCol.addColumnChangeListener(new DetailDataSetLgcWarehNumColumnChangeListener());
		// Custom editable lets the detail grid offer the picker for this column, while the name
		// column beside it stays read-only.
		lgcWarehNumCol.setCustomEditable(true);

		Column lgcWarehNameCol = new Column();
		lgcWarehNameCol.setModel("LGC_WAREH.LGC_WAREH_NAME"); //$NON-NLS-1$
		lgcWarehNameCol.setEditable(false);

		detailDataSet.setColumns(new Column[] { lgcWarehIdCol, lgcWarehNumCol, lgcWarehNameCol });

		this.setTitle(DataModel.getDefault().getCaption("WAREH_CLU")); //$NON-NLS-1$
		// Sizes scale with row height; with a 20 pixel row the list pane prefers 200 by 300 and
		// the detail pane 200 by 200.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 10, this.listTable
				.getRowHeight() * 15));
		this.detailPane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 10, this.detailTable
				.getRowHeight() * 10));
		this.formPane.setResizeWeight(0.0D);
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Odd rows are 5 pixel spacers, so the form rows sit at grid rows 0, 2, 4 and 6.
		gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
		// Columns 0, 3 and 6 are 5 pixel gutters; labels go in columns 1 and 4, inputs in 2 and 5,
		// and only inputs get horizontal weight.
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.masterPanel.setLayout(gridBagLayout1);

		this.physWarehNumLabel = new JLabel();
		this.masterPanel.add(this.physWarehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.physWarehNumLabel.setText(DataModel.getDefault().getLabel("PHY_WAREH.PHY_WAREH_NUM")); //$NON-NLS-1$
		// Number labels drawn in the active caption color; the same color marks the balance label
		// and the LWA mode label, whose values validateMaster requires or defaults.
		this.physWarehNumLabel.setForeground(SystemColor.activeCaption);

		// Each number field shares a BorderLayout panel with its find button, the field in the
		// center and the button at the east edge.
		this.physWarehNumPanel = new JPanel();
		this.physWarehNumPanel.setLayout(new BorderLayout());
		this.masterPanel.add(this.physWarehNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
				0, 0, 0, 0), 0, 0));

		this.physWarehNumField = new JdbTextField();
		this.physWarehNumPanel.add(this.physWarehNumField);
		this.physWarehNumField.setColumns(8);
		this.physWarehNumField.setDataSet(this.masterDataSet);
		this.physWarehNumField.setColumnName("PHY_WAREH_NUM"); //$NON-NLS-1$

		// A JdbButton bound to the same column as the field, so it can start that column's custom
		// edit picker.
		this.physWarehNumButton = new JdbButton();
		this.physWarehNumButton.setDataSet(this.masterDataSet);
		this.physWarehNumButton.setColumnName("PHY_WAREH_NUM"); //$NON-NLS-1$
		this.physWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.physWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png"))); //$NON-NLS-1$
		this.physWarehNumPanel.add(this.physWarehNumButton, "East"); //$NON-NLS-1$

		this.physWarehNameLabel = new JLabel();
		this.physWarehNameLabel.setText(DataModel.getDefault().getLabel("PHY_WAREH.PHY_WAREH_NAME"));//$NON-NLS-1$
		this.masterPanel.add(this.physWarehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.physWarehNameField = new JdbTextField();
		this.physWarehNameField.setColumns(16);
		// Name fields are read-only; their values come from the selected warehouse record.
		this.physWarehNameField.setEditable(false);
		this.physWarehNameField.setDataSet(this.masterDataSet);
		this.physWarehNameField.setColumnName("PHY_WAREH_NAME"); //$NON-NLS-1$
		this.masterPanel.add(this.physWarehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.balWarehNumLabel = new JLabel();
		this.masterPanel.add(this.balWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
				0, 0, 0), 0, 0));
		this.balWarehNumLabel.setText(DataModel.getDefault().getLabel("BAL_WAREH.BAL_WAREH_NUM"));//$NON-NLS-1$
		this.balWarehNumLabel.setForeground(SystemColor.activeCaption);

		this.balWarehNumPanel = new JPanel();
		this.balWarehNumPanel.setLayout(new BorderLayout());
		this.masterPanel.add(this.balWarehNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
				0, 0, 0, 0), 0, 0));

		this.balWarehNumField = new JdbTextField();
		this.balWarehNumPanel.add(this.balWarehNumField);
		this.balWarehNumField.setColumns(8);
		this.balWarehNumField.setDataSet(this.masterDataSet);
		this.balWarehNumField.setColumnName("BAL_WAREH_NUM"); //$NON-NLS-1$

		this.balWarehNumButton = new JdbButton();
		this.balWarehNumButton.setDataSet(this.masterDataSet);
		this.balWarehNumButton.setColumnName("BAL_WAREH_NUM"); //$NON-NLS-1$
		this.balWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.balWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		this.balWarehNumPanel.add(this.balWarehNumButton, "East"); //$NON-NLS-1$

		this.balWarehNameLabel = new JLabel();
		this.balWarehNameLabel.setText(DataModel.getDefault().getLabel("BAL_WAREH.BAL_WAREH_NAME"));//$NON-NLS-1$
		this.masterPanel.add(this.balWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
				0, 0, 0, 0), 0, 0));

		this.balWarehNameField = new JdbTextField();
		this.balWarehNameField.setColumns(16);
		this.balWarehNameField.setEditable(false);
		this.balWarehNameField.setColumnName("BAL_WAREH_NAME"); //$NON-NLS-1$
		this.balWarehNameField.setDataSet(this.masterDataSet);
		this.masterPanel.add(this.balWarehNameField, new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
				0, 0, 0, 0), 0, 0));

		this.dfltLgcWarehNumLabel = new JLabel();
		this.masterPanel.add(this.dfltLgcWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The default logical warehouse label keeps the normal color, since an empty default is
		// allowed.
		this.dfltLgcWarehNumLabel.setText(DataModel.getDefault().getLabel("DFLT_LGC_WAREH.DFLT_LGC_WAREH_NUM"));//$NON-NLS-1$

		this.dfltLgcWarehNumPanel = new JPanel();
		this.dfltLgcWarehNumPanel.setLayout(new BorderLayout());
		this.masterPanel.add(this.dfltLgcWarehNumPanel, new GridBagConstraints(2, 4, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.dfltLgcWarehNumField = new JdbTextField();
		this.dfltLgcWarehNumPanel.add(this.dfltLgcWarehNumField);
		this.dfltLgcWarehNumField.setColumns(8);
		this.dfltLgcWarehNumField.setDataSet(this.masterDataSet);
		this.dfltLgcWarehNumField.setColumnName("DFLT_LGC_WAREH_NUM"); //$NON-NLS-1$

		this.dfltLgcWarehNumButton = new JdbButton();
		this.dfltLgcWarehNumButton.setDataSet(this.masterDataSet);
		this.dfltLgcWarehNumButton.setColumnName("DFLT_LGC_WAREH_NUM"); //$NON-NLS-1$
		this.dfltLgcWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.dfltLgcWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		this.dfltLgcWarehNumPanel.add(this.dfltLgcWarehNumButton, "East"); //$NON-NLS-1$

		this.dfltLgcWarehNameLabel = new JLabel();
		this.dfltLgcWarehNameLabel.setText(DataModel.getDefault().getLabel("DFLT_LGC_WAREH.DFLT_LGC_WAREH_NAME"));//$NON-NLS-1$
		this.masterPanel.add(this.dfltLgcWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.dfltLgcWarehNameField = new JdbTextField();
		this.dfltLgcWarehNameField.setColumns(16);
		this.dfltLgcWarehNameField.setEditable(false);
		this.dfltLgcWarehNameField.setColumnName("DFLT_LGC_WAREH_NAME"); //$NON-NLS-1$
		this.dfltLgcWarehNameField.setDataSet(this.masterDataSet);
		this.masterPanel.add(this.dfltLgcWarehNameField, new GridBagConstraints(5, 4, 1, 1, 1.0D, 0.0D, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.lwaModeLabel = new JLabel();
		this.lwaModeLabel.setText(DataModel.getDefault().getLabel("WAREH_CLU.LWA_MODE"));//$NON-NLS-1$
		this.lwaModeLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.lwaModeLabel, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
				0, 0), 0, 0));

		this.lwaModeComboBox = new JdbComboBox();
		this.lwaModeComboBox.setDataSet(this.masterDataSet);
		this.lwaModeComboBox.setColumnName("LWA_MODE_DESC"); //$NON-NLS-1$
		// Six 'D' characters set the combo box's preferred width instead of the longest
		// description.
		this.lwaModeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('D', 6));
		this.masterPanel.add(this.lwaModeComboBox, new GridBagConstraints(2, 6, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
				0, 0, 0), 0, 0));
	}

	/**
	 * Sets the entity class and the key and unique columns of master and detail, then returns the
	 * data that prepared will load.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = WarehouseCluster.class;
		this.keyColumns = new String[] { "PHY_WAREH_ID" }; //$NON-NLS-1$
		this.uniqueColumns = new String[] { "PHY_WAREH_NUM" }; //$NON-NLS-1$
		// Detail rows are keyed by LGC_WAREH_ID and must have distinct LGC_WAREH_NUM values,
		// matching the editing rule in showDetailStatus.
		this.detailKeyColumns.put(this.detailDataSet, new String[] { "LGC_WAREH_ID" }); //$NON-NLS-1$
		this.detailUniqueColumns.put(this.detailDataSet, new String[] { "LGC_WAREH_NUM" }); //$NON-NLS-1$

		// Element 0 of the returned array is the LWA_MODE code set; prepared reads it at that same
		// index.
		return new RecordSet[] { SysCodeHelper.getRecordSet("LWA_MODE") };
	}

	/**
	 * Expects the array built by prepareData and fills the pick list source of the mode column
	 * from its first element.
	 */
	protected void prepared(Object data) {
		DataSetHelper.loadFromRecordSet(lwaModeDataSet, ((RecordSet[]) data)[0]);
	}

	/**
	 * Each of the four permissions is a separate SysUserPaHelper check with no explicit context
	 * and Global.UNKNOWN_ID; all four share one holder v.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder v = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "WAREHOUSE_CLUSTER_VIEW", Global.UNKNOWN_ID, v); //$NON-NLS-1$
		this.canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_CLUSTER_ADD", Global.UNKNOWN_ID, v); //$NON-NLS-1$
		this.canModify = SysUserPaHelper.validate(null, "WAREHOUSE_CLUSTER_MODIFY", Global.UNKNOWN_ID, v); //$NON-NLS-1$
		this.canDelete = SysUserPaHelper.validate(null, "WAREHOUSE_CLUSTER_DELETE", Global.UNKNOWN_ID, v); //$NON-NLS-1$
	}

	/**
	 * Runs the master checks in order: physical number, balance number, mode default, then the
	 * default logical warehouse against the detail rows.
	 */
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
		// Focus moves to the empty field before throwing, so the user lands on the column named in
		// the exception.
		if (row.getString("PHY_WAREH_NUM").length() == 0) { //$NON-NLS-1$
			physWarehNumField.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("PHY_WAREH_NUM"), //$NON-NLS-1$
					physWarehNumField);
		}

		// Reached only when the physical number is present, so an empty physical number is
		// reported before an empty balance number.
		if (row.getString("BAL_WAREH_NUM").length() == 0) { //$NON-NLS-1$
			balWarehNumField.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("BAL_WAREH_NUM"), //$NON-NLS-1$
					balWarehNumField);
		}

		// 缺省仓库/批发业务应用模式可为NULL
		if (row.isNull("LWA_MODE"))
			row.setString("LWA_MODE", "N");

		// 如果缺省仓库ID不在从表某个Record的仓库ID中，则置为空
		if (!row.isNull("DFLT_LGC_WAREH_ID")) {
			// One-column key row used to search the detail rows for the default logical warehouse
			// id.
			DataRow keyRow = new DataRow(detailDataSet, "LGC_WAREH_ID");
			keyRow.setBigDecimal("LGC_WAREH_ID", row.getBigDecimal("DFLT_LGC_WAREH_ID"));

			// Locate.FIRST finds the first detail row with that id; only a miss clears the default
			// number.
			if (!detailDataSet.locate(keyRow, Locate.FIRST))
				masterDataSet.setAssignedNull("DFLT_LGC_WAREH_NUM");
		}

	}

	/**
	 * Only the logical warehouse detail dataset is checked here, and its number may not be empty;
	 * the error is tied to the detail table.
	 */
	protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
		if ((dataSet == detailDataSet) && (row.getString("LGC_WAREH_NUM").length() == 0)) { //$NON-NLS-1$
			throw new ColumnRequiredException(row.getColumn("LGC_WAREH_NUM"), //$NON-NLS-1$
					detailTable);
		}
	}

	/**
	 * The physical number can change only on a new row, because the PHY_WAREH_ID filled from it is
	 * the master key declared in prepareData.
	 */
	protected void showRowStatus() {
		super.showRowStatus();
		if (!masterDataSet.isEditingNewRow()) {
			physWarehNumField.setEditable(false);
			physWarehNumButton.setEnabled(false);
		} else {
			physWarehNumField.setEditable(true);
			physWarehNumButton.setEnabled(true);
		}
	}

	/**
	 * Same rule for detail rows: once saved, a member's LGC_WAREH_NUM, and so its LGC_WAREH_ID
	 * key, cannot be changed from the grid.
	 */
	protected void showDetailStatus() {
		super.showDetailStatus();
		if (!detailDataSet.isEditingNewRow())
			detailDataSet.getColumn("LGC_WAREH_NUM").setEditable(false); //$NON-NLS-1$
		else
			detailDataSet.getColumn("LGC_WAREH_NUM").setEditable(true); //$NON-NLS-1$
	}

	/**
	 * Picker for a detail row's logical warehouse, limited to units of type WH owned by the
	 * OWNER_ID in the consumer environment.
	 */
	private class DetailDataSetLgcWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = SysOwnerUnitSelectDialog.select(WarehouseClusterFrame.this, ((BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID")), //$NON-NLS-1$
					"WH", null, false, true); //$NON-NLS-1$
			if (rs != null) {
				// Only the first selected record is used; it is cached for the change listener,
				// which then gets its UNIT_NUM as the new value.
				lgcWarehRecord = rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(lgcWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
				return v;
			} else {
				// A cancelled dialog returns null and the cell keeps its value.
				return null;
			}
		}
	}

	/**
	 * Fills LGC_WAREH_ID and LGC_WAREH_NAME of a detail row from its warehouse number, refusing
	 * numbers already used as the cluster's physical or balance warehouse.
	 */
	private class DetailDataSetLgcWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// An existing row keeps its stored warehouse number
			if (!dataSet.isEditingNewRow()) {
				// Overwrites whatever the user entered with the value the row already holds.
				String oldLgcWarehNum = dataSet.getString("LGC_WAREH_NUM");
				newValue.setString(oldLgcWarehNum);
			}
			// An empty number clears the number, id and name together, so no row keeps a name
			// without an id.
			if (newValue.getString().length() == 0) {
				newValue.setAssignedNull();
				dataSet.setAssignedNull("LGC_WAREH_ID"); //$NON-NLS-1$
				dataSet.setAssignedNull("LGC_WAREH_NAME"); //$NON-NLS-1$
			} else {
				String lgcWarehNum = newValue.getString();
				// Example: with physical warehouse W01 and balance warehouse W02, entering W01 or
				// W02 as a member is rejected with the bundle message.
				if (lgcWarehNum.equals(masterDataSet.getString("PHY_WAREH_NUM")) || lgcWarehNum.equals(masterDataSet.getString("BAL_WAREH_NUM"))) {
					throw new Exception(resourceBundle.getString("MSG_LGC_WAREH_CAN_NOT_CONTAIN_PHY_WAREH_AND_BAL_WAREH"));
				}

				if ((balWarehRecord == null)
						|| (!balWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString()))) { //$NON-NLS-1$
					VariantHolder vr = new VariantHolder();
					vr.value = new TransientRecordSet();
					VariantHolder error = new VariantHolder();
					try {
						// Looks the number up among WH units of the current owner; on success the
						// holder contains a record set whose first record is taken, and its
						// UNIT_NUM replaces the typed text.
						if (SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), //$NON-NLS-1$
								newValue.toString(), "WH", true, WarehouseClusterFrame.this, //$NON-NLS-1$
								vr, error)) {
							lgcWarehRecord = ((RecordSet) vr.value).getRecord(0);
							newValue.setString(lgcWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
						} else {
							// Thrown inside the try block, so the lookup's error text also ends up
							// wrapped below.
							throw new Exception((String) error.value);
						}
					} catch (Exception e) {
						// Every lookup failure becomes a DataAwareException with code 1004, naming
						// the column and the detail table for focus.
						throw new DataAwareException(1004, e.getMessage(), column, detailTable);
					}
				}

				// Id and name come from lgcWarehRecord, then the cache is cleared so the next edit
				// starts without a selection.
				dataSet.setBigDecimal("LGC_WAREH_ID", lgcWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("LGC_WAREH_NAME", lgcWarehRecord.getField("UNIT_NAME").getString());
				lgcWarehRecord = null;
			}
		}
	}

	/**
	 * Fills BAL_WAREH_ID and BAL_WAREH_NAME from the balance warehouse number, keeping it
	 * different from the physical warehouse number.
	 */
	private class MasterDataSetBalWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// An empty entry clears the id, number and name of the balance warehouse.
			if (newValue.getString().length() == 0) {
				newValue.setAssignedNull();
				dataSet.setAssignedNull("BAL_WAREH_ID"); //$NON-NLS-1$
				dataSet.setAssignedNull("BAL_WAREH_NUM"); //$NON-NLS-1$
				dataSet.setAssignedNull("BAL_WAREH_NAME"); //$NON-NLS-1$
			} else {

				// Example: with physical warehouse W01, entering W01 as the balance warehouse
				// throws before any lookup.
				if (newValue.getString().equals(dataSet.getString("PHY_WAREH_NUM"))) {
					throw new Exception(resourceBundle.getString("MSG_PHY_WAREH_AND_BAL_WAREH_CAN_NOT_SAME"));
				}

				// A record cached by the picker with the same UNIT_NUM is used as is; any other
				// value, or no cached record, triggers a lookup among the owner's WH units.
				if ((balWarehRecord == null)
						|| (!balWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString()))) { //$NON-NLS-1$
					VariantHolder vr = new VariantHolder();
					vr.value = new TransientRecordSet();
					VariantHolder error = new VariantHolder();
					try {
						if (SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), //$NON-NLS-1$
								newValue.toString(), "WH", true, WarehouseClusterFrame.this, //$NON-NLS-1$
								vr, error)) {
							balWarehRecord = ((RecordSet) vr.value).getRecord(0);
							newValue.setString(balWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
						} else {
							throw new Exception((String) error.value);
						}
					} catch (Exception e) {
						// Failures are reported against the balance number field, whose focus the
						// exception can carry.
						throw new DataAwareException(1004, e.getMessage(), column,
								balWarehNumField);
					}
				}

				// The resolved record provides the id and display name, and the cache is then
				// reset.
				dataSet.setBigDecimal("BAL_WAREH_ID", balWarehRecord.getField("UNIT_ID") //$NON-NLS-1$
						.getNumber());
				dataSet.setString("BAL_WAREH_NAME", balWarehRecord.getField("UNIT_NAME") //$NON-NLS-1$
						.getString());
				balWarehRecord = null;
			}
		}
	}

	/**
	 * Picker for the balance warehouse; the chosen record is cached so the change listener can
	 * skip the lookup.
	 */
	private class MasterDataSetBalWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = SysOwnerUnitSelectDialog.select(WarehouseClusterFrame.this, ((BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID")), //$NON-NLS-1$
					"WH", null, false, true, null); //$NON-NLS-1$
			if (rs != null) {
				balWarehRecord = rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(balWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
				return v;
			} else {
				return null;
			}
		}
	}

	/**
	 * Fills DFLT_LGC_WAREH_ID and DFLT_LGC_WAREH_NAME from the default logical warehouse number;
	 * validateMaster later clears a default that is not among the detail rows.
	 */
	private class MasterDataSetDfltLgcWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// Clearing the number clears the default's id and name as well, which is how the
			// detail delete listener drops the default.
			if (newValue.getString().length() == 0) {
				newValue.setAssignedNull();
				dataSet.setAssignedNull("DFLT_LGC_WAREH_ID"); //$NON-NLS-1$
				dataSet.setAssignedNull("DFLT_LGC_WAREH_NUM"); //$NON-NLS-1$
				dataSet.setAssignedNull("DFLT_LGC_WAREH_NAME"); //$NON-NLS-1$
			} else {
				// A default equal to the physical warehouse number is rejected before any lookup.
				if (newValue.getString().equals(dataSet.getString("PHY_WAREH_NUM"))) {
					throw new Exception(resourceBundle.getString("MSG_PHY_WAREH_AND_BAL_WAREH_CAN_NOT_SAME"));
				}

				// Uses the picked record when its UNIT_NUM matches; otherwise resolves the number
				// among the owner's WH units and caches the first match.
				if ((dfltLgcWarehRecord == null)
						|| (!dfltLgcWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString()))) { //$NON-NLS-1$
					VariantHolder vr = new VariantHolder();
					vr.value = new TransientRecordSet();
					VariantHolder error = new VariantHolder();
					try {
						if (SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), //$NON-NLS-1$
								newValue.toString(), "WH", true, WarehouseClusterFrame.this, //$NON-NLS-1$
								vr, error)) {
							dfltLgcWarehRecord = ((RecordSet) vr.value).getRecord(0);
							newValue.setString(dfltLgcWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
						} else {
							throw new Exception((String) error.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column,
								dfltLgcWarehNumField);
					}
				}
				// Writes the id that validateMaster later searches for among the detail rows'
				// LGC_WAREH_ID values.
				dataSet.setBigDecimal("DFLT_LGC_WAREH_ID", dfltLgcWarehRecord.getField("UNIT_ID") //$NON-NLS-1$
						.getNumber());
				dataSet.setString("DFLT_LGC_WAREH_NAME", dfltLgcWarehRecord.getField("UNIT_NAME") //$NON-NLS-1$
						.getString());
			}
		}
	}

	/**
	 * Picker for the default logical warehouse, offering the owner's WH units rather than only the
	 * cluster's detail rows.
	 */
	private class MasterDataSetDfltLgcWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = SysOwnerUnitSelectDialog.select(WarehouseClusterFrame.this, ((BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID")), //$NON-NLS-1$
					"WH", null, false, true, null); //$NON-NLS-1$
			if (rs != null) {
				dfltLgcWarehRecord = rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(dfltLgcWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
				return v;
			} else {
				return null;
			}
		}
	}

	/**
	 * Fills PHY_WAREH_ID and PHY_WAREH_NAME from the physical warehouse number, keeping it
	 * different from the balance number.
	 */
	private class MasterDataSetPhyWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// An empty entry clears the physical warehouse's id, number and name.
			if (newValue.getString().length() == 0) {
				newValue.setAssignedNull();
				dataSet.setAssignedNull("PHY_WAREH_ID"); //$NON-NLS-1$
				dataSet.setAssignedNull("PHY_WAREH_NUM"); //$NON-NLS-1$
				dataSet.setAssignedNull("PHY_WAREH_NAME"); //$NON-NLS-1$
			} else {

				// Example: with balance warehouse W02 set, entering W02 here is refused, mirroring
				// the check in the balance listener.
				if (newValue.getString().equals(dataSet.getString("BAL_WAREH_NUM"))) {
					throw new Exception(resourceBundle.getString("MSG_PHY_WAREH_AND_BAL_WAREH_CAN_NOT_SAME"));
				}

				// Only a missing cache or a number other than the cached UNIT_NUM calls
				// SysUnitHelper.get; a fresh pick from the find button skips it.
				if ((physWarehRecord == null)
						|| (!physWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString()))) { //$NON-NLS-1$
					VariantHolder vr = new VariantHolder();
					vr.value = new TransientRecordSet();
					VariantHolder error = new VariantHolder();
					try {
						// On success the first record of the returned set becomes the cache and
						// its UNIT_NUM replaces the entered text, so the stored number matches the
						// unit record.
						if (SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), //$NON-NLS-1$
								newValue.toString(), "WH", true, WarehouseClusterFrame.this, //$NON-NLS-1$
								vr, error)) {
							physWarehRecord = ((RecordSet) vr.value).getRecord(0);
							newValue.setString(physWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
						} else {
							throw new Exception((String) error.value);
						}
					} catch (Exception e) {
						// Errors carry code 1004 and point at the physical number field.
						throw new DataAwareException(1004, e.getMessage(), column,
								physWarehNumField);
					}
				}

				// PHY_WAREH_ID set here is the master key, so this listener must run before the
				// row is saved.
				dataSet.setBigDecimal("PHY_WAREH_ID", physWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("PHY_WAREH_NAME", physWarehRecord.getField("UNIT_NAME").getString());
				// Reset after use so a later typed number is looked up instead of reusing an older
				// pick.
				physWarehRecord = null;
			}
		}
	}

	/**
	 * Picker behind the physical number find button, which showRowStatus enables only for new
	 * rows.
	 */
	private class MasterDataSetPhyWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = SysOwnerUnitSelectDialog.select(WarehouseClusterFrame.this, ((BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID")), //$NON-NLS-1$
					"WH", null, false, true, null); //$NON-NLS-1$
			if (rs != null) {
				// Caches the first selected record; its UNIT_NUM becomes the new value, and the
				// change listener then reads id and name from the cache.
				physWarehRecord = rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(physWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
				return v;
			} else {
				return null;
			}
		}
	}
}
