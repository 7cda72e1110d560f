/*
 * Shows a read-only list of best, maximum and minimum spec ratios for one fair, with a toolbar
 * checkbox that switches the table to a spread-out pivot view. bindParent or showByNumber sets
 * fairNumber and shows the frame. The overridden hooks then take over: prepareData gathers lookup
 * record sets, the factor parameter and participant groups into an eight-slot array, and prepared
 * unpacks that array by index into pick-list data sets, configures spreadDataSet and calls
 * applyFactorSettings. listEntity and prepareData both send fairNumber to the server, so it must
 * be set before they run. buildFilter relies on prodCatVisible and factorList, which
 * applyFactorSettings fills in.
 */
package com.jalratro.crosslink.internalbusiness.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.client.SpecScopeHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Nothing can be inserted, changed or deleted here, because checkPrivileges grants only view
 * rights and initComponents hides the edit buttons.
 */
public class InternalFairSpecPercentageFrame extends SingleDataSetFrame {
	private JTextField tfrNumField;
	private JLabel tfrNumLabel;
	private JLabel tfrNameLabel;
	private JTextField tfrNameField;
	private JCheckBox spreadCheckBox;
	/**
	 * The caller owns this list. bindParent adds this frame to it, and the close listener removes
	 * the frame again; the list stays null when the frame is opened through showByNumber.
	 */
	private ArrayList<JInternalFrame> parentFrames;

	private StorageDataSet productCategorySet;
	private StorageDataSet genderSet;
	private StorageDataSet specScopeSet;
	private StorageDataSet specSet;
	private StorageDataSet participantGroupSet;
	private TdDataSet spreadDataSet;

	/**
	 * Derived from factorSetting in applyFactorSettings. prodCatVisible is true when either form
	 * of the PROD_CAT_ID factor is present, and buildFilter reads it.
	 */
	private boolean prodCatIdPlain = false;
	private boolean prodCatCaptionCustom = false;
	private boolean prodCatVisible = false;

	/**
	 * Holds the raw value of the semicolon-separated TRADE_FAIR_SPEC_PERCENTAGE_FACTORS parameter,
	 * read in prepareData.
	 */
	private String factorSetting;
	private ArrayList<String> factorList = new ArrayList<>();

	/**
	 * The fair key sent to every server call. It is null until bindParent or showByNumber assigns
	 * it.
	 */
	private String fairNumber;

	public InternalFairSpecPercentageFrame() {
		super();
		this.setBounds(0, 0, 500, 375);
		// If component setup fails, the stack trace is printed and construction still completes,
		// so the frame may be left with missing columns or fields.
		try {
			initComponents();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		this.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				super.internalFrameClosed(e);

				if (parentFrames != null)
					parentFrames.remove(InternalFairSpecPercentageFrame.this);
			}
		});

		this.pack();

		// Runs after pack, once tfrNumLabel has been created by initComponents.
		UIHelper.enableHyperlink(tfrNumLabel, true);
	}

	/**
	 * Builds the list columns. Each hidden ID column is paired with a display column whose pick
	 * list looks up the matching name in a lookup data set, and prepared fills those lookup sets
	 * later.
	 */
	private void initComponents() throws Exception {
		productCategorySet = new StorageDataSet();
		genderSet = new StorageDataSet();
		specScopeSet = new StorageDataSet();
		specSet = new StorageDataSet();
		participantGroupSet = new StorageDataSet();
		spreadDataSet = new TdDataSet();

		Column column;

		column = new Column();
		column.setModel("TFR_SPCT.PROD_CAT_ID");
		column.setCustomEditable(true);
		// Hidden at first; applyFactorSettings may show this column and PROD_CAT_NAME, depending
		// on the factors.
		column.setVisible(0);
		Column prodCatIdColumn = column;

		column = new Column();
		column.setModel("PROD_CAT.PROD_CAT_NAME");
		// Matches this row's PROD_CAT_ID against PROD_CAT_ID in productCategorySet and displays
		// the matching PROD_CAT_NAME.
		column.setPickList(new PickListDescriptor(productCategorySet,
				new String[] { "PROD_CAT_ID" },
				new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" },
				"PROD_CAT_NAME", true));
		column.setEditable(false);
		column.setVisible(0);
		Column prodCatColumn = column;

		column = new Column();
		column.setModel("TFR_SPCT.GENDER");
		column.setVisible(0);
		Column genderColumn = column;

		column = new Column();
		column.setPickList(new PickListDescriptor(genderSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "GENDER" }, "DESCRIPTION", true));
		column.setModel("SYS_CODE_DESC.GENDER_DESC");
		column.setVisible(0);
		Column genderDescColumn = column;

		column = new Column();
		column.setModel("TFR_SPCT.SPEC_SCP_ID");
		column.setVisible(0);
		Column specScopeIdColumn = column;

		column = new Column();
		column.setPickList(new PickListDescriptor(specScopeSet,
				new String[] { "SPEC_SCP_ID" }, new String[] { "SPEC_SCP_NAME" },
				new String[] { "SPEC_SCP_ID" }, "SPEC_SCP_NAME", true));
		column.setModel("SPEC_SCP.SPEC_SCP_NAME");
		Column specScopeColumn = column;

		// SPEC_GRP_ID comes from the spec scope lookup set, not from the row itself. prepared uses
		// it as the header group column, and the spread keys use it too.
		column = new Column();
		column.setModel("PROD_CLS.SPEC_GRP_ID");
		column.setPickList(new PickListDescriptor(specScopeSet,
				new String[] { "SPEC_SCP_ID" }, new String[] { "SPEC_GRP_ID" },
				new String[] { "SPEC_SCP_ID" }, "SPEC_GRP_ID", true));
		column.setVisible(0);
		Column specGroupIdColumn = column;

		column = new Column();
		column.setModel("TFR_SPCT.SPEC_ID");
		column.setVisible(0);
		Column specIdColumn = column;

		column = new Column();
		column.setPickList(new PickListDescriptor(specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		column.setModel("SPEC.SPEC_CODE");
		column.setVisible(0);
		Column specCodeColumn = column;

		// SPEC_CODE, SPEC_NUM and SPEC_NAME are all looked up from specSet through the same
		// SPEC_ID.
		column = new Column();
		column.setPickList(new PickListDescriptor(specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column.setModel("SPEC.SPEC_NUM");
		column.setVisible(0);
		Column specNumColumn = column;

		column = new Column();
		column.setPickList(new PickListDescriptor(specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		column.setModel("SPEC.SPEC_NAME");
		Column specNameColumn = column;

		column = new Column();
		column.setModel("TFR_SPCT.SPCT_PGP_NUM");
		column.setVisible(0);
		Column spctPgpNumColumn = column;

		// Matches SPCT_PGP_NUM against PGP_NUM. prepared loads only groups of type SP into
		// participantGroupSet, so a row whose group has another type finds no name here.
		column = new Column();
		column.setPickList(new PickListDescriptor(participantGroupSet,
				new String[] { "PGP_NUM" }, new String[] { "PGP_NAME" },
				new String[] { "SPCT_PGP_NUM" }, "PGP_NAME", true));
		column.setModel("TFR_SPCT_PGP.SPCT_PGP_NAME");
		Column spctPgpNameColumn = column;

		column = new Column();
		column.setModel("TFR_SPCT.BEST_RTO");
		Column bestRtoColumn = column;

		column = new Column();
		column.setModel("TFR_SPCT.MAX_RTO");
		Column maxRtoColumn = column;

		column = new Column();
		column.setModel("TFR_SPCT.MIN_RTO");
		Column minRtoColumn = column;

		// This array order sets the order of the columns in the list.
		dataSet.setColumns(new Column[] { prodCatIdColumn, prodCatColumn,
				genderColumn, genderDescColumn, specScopeIdColumn,
				specScopeColumn, specGroupIdColumn, specIdColumn, specCodeColumn,
				specNumColumn, specNameColumn, spctPgpNumColumn, spctPgpNameColumn,
				bestRtoColumn, maxRtoColumn, minRtoColumn, });

		this.setTitle(DataModel.getDefault().getCaption("TFR_SPCT"));

		mainToolBar.addSeparator();

		spreadCheckBox = new JCheckBox();
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadCheckBox.addActionListener(new SpreadedCheckActionListener());
		spreadCheckBox.setSelected(false);
		mainToolBar.add(spreadCheckBox);

		// Width is 30 row heights and height is 15; for example, a 20-pixel row gives a preferred
		// size of 600 by 300.
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 30, listTable.getRowHeight() * 15));

		// Hides the editing buttons, plus the toolbar component that sits right after the cancel
		// button, to match the view-only rights from checkPrivileges.
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
				.setVisible(false);

		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel spacers around the number pair (columns 1 and 2) and the
		// name pair (columns 4 and 5). Only the name field has weightx 1, so it takes any extra
		// width.
		gridBagLayout.rowHeights = new int[] { 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		titlePanel.setLayout(gridBagLayout);

		tfrNumLabel = new JLabel();
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		tfrNumField = new JTextField();
		tfrNumField.setColumns(10);
		tfrNumField.setEditable(false);
		tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
		titlePanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));

		tfrNameLabel = new JLabel();
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		tfrNameField = new JTextField();
		tfrNameField.setEditable(false);
		titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));

	}

	/**
	 * Example: the factors "PROD_CAT_ID@{$X$};GENDER" give the factor "PROD_CAT_ID@{$X$}".
	 * Stripping the braces leaves "$X$", and stripping the dollar signs looks up the caption of X.
	 * The name column is captioned with that caption, the ID column with that caption plus "ID",
	 * and GENDER_DESC is shown. Without braces, the whole factor text, prefix included, becomes
	 * the caption; if several PROD_CAT_ID@ factors appear, the last one wins.
	 */
	private void applyFactorSettings() {
		// Fetch factorList from factorSetting
		if (factorSetting != null && factorSetting.length() > 0)
			for (String factor : factorSetting.split(";"))
				factorList.add(factor);

		String prodCatFactor = null;
		for (String factor : factorList) {
			if (factor.startsWith("PROD_CAT_ID@")) {
				prodCatFactor = factor;
				if (prodCatFactor.contains("{") && prodCatFactor.endsWith("}"))
					prodCatFactor = prodCatFactor.substring(
							prodCatFactor.indexOf("{") + 1, prodCatFactor.length() - 1);

				if (prodCatFactor.startsWith("$") && prodCatFactor.endsWith("$"))
					prodCatFactor = DataModel.getDefault().getCaption(
							prodCatFactor.substring(1, prodCatFactor.length() - 1));

				prodCatCaptionCustom = true;
			}
			else if (factor.equals("PROD_CAT_ID"))
				prodCatIdPlain = true;
		}

		prodCatVisible = prodCatIdPlain || prodCatCaptionCustom;

		if (prodCatCaptionCustom) {
			dataSet.getColumn("PROD_CAT_ID").setCaption(prodCatFactor + "ID");
			dataSet.getColumn("PROD_CAT_NAME").setCaption(prodCatFactor);
		}

		dataSet.getColumn("PROD_CAT_ID").setVisible(prodCatVisible ? 1 : 0);
		dataSet.getColumn("PROD_CAT_NAME").setVisible(prodCatVisible ? 1 : 0);

		dataSet.getColumn("GENDER_DESC").setVisible(
				factorList.contains("GENDER") ? 1 : 0);

		// Detaches and reattaches the data set so the table picks up the changed captions and
		// visibility.
		listTable.setDataSet(null);
		listTable.setDataSet(dataSet);
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder actionFlagsHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "INTERNAL_FAIR_VIEW",
				Global.UNKNOWN_ID, actionFlagsHolder);

		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	@Override
	protected void buildFilter() throws Exception {
		// After the panel builds the tree, each PROD_CAT_ID or GENDER leaf whose column is hidden
		// by the factor settings has its value overwritten with "*".
		dataSetFilterPanel.buildFilterTree(filterTree);

		ArrayList treeNodes = filterTree.getNodes();
		for (int i = 0; i < treeNodes.size(); i++) {
			ConditionNode node = (ConditionNode) treeNodes.get(i);
			if (node instanceof ConditionLeafNode) {
				ConditionLeafNode leafNode = (ConditionLeafNode) node;
				if (leafNode.name.equals("PROD_CAT_ID"))
					if (!prodCatVisible)
						leafNode.setString("*");

				if (leafNode.name.equals("GENDER"))
					if (!factorList.contains("GENDER"))
						leafNode.setString("*");
			}
		}

	}

	@Override
	protected Object prepareData() throws Exception {
		refreshWhenOpened = true;

		factorSetting = SysParameterHelper
				.getValue("TRADE_FAIR_SPEC_PERCENTAGE_FACTORS");

		// Slots 0 to 3 hold lookup record sets, slot 4 the participant groups, and slots 5 to 7
		// the spec values, captions and default spec number for the spread view. prepared casts
		// each slot by this index.
		Object[] resultArray = new Object[8];
		resultArray[0] = SysCodeHelper.getRecordSet("GENDER");
		resultArray[1] = ProductCategoryHelper.getRecordSet();
		resultArray[2] = SpecScopeHelper.getRecordSet();
		resultArray[3] = SpecHelper.getRecordSet();

		VariantHolder recordSetHolder = new VariantHolder();
		recordSetHolder.value = new TransientRecordSet();
		VariantHolder hintHolder = new VariantHolder();
		SalesFair sf = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SalesFair.class);
		// Lists the participant groups of this fair with no criteria. On failure, the server's
		// message in hintHolder is raised as a RemoteException, so no array is returned.
		boolean result = sf.listParticipantGroup(fairNumber, null, recordSetHolder,
				hintHolder);

		if (!result)
			throw new RemoteException((String) hintHolder.value);
		else {
			resultArray[4] = (RecordSet) recordSetHolder.value;
		}

		resultArray[5] = SpecHelper.getSpecValues();
		resultArray[6] = SpecHelper.getSpecCaptions();
		resultArray[7] = SpecHelper.getDefaultSpecNumber();

		return resultArray;
	}

	@Override
	protected void prepared(Object preparedData) throws Exception {
		Object[] resultArray = (Object[]) preparedData;

		// Load data
		DataSetHelper.loadFromRecordSet(genderSet, (RecordSet) resultArray[0]);
		DataSetHelper.loadFromRecordSet(productCategorySet,
				(RecordSet) resultArray[1]);
		DataSetHelper.loadFromRecordSet(specScopeSet, (RecordSet) resultArray[2]);
		DataSetHelper.loadFromRecordSet(specSet, (RecordSet) resultArray[3]);

		RecordSet participantGroupRecordSet = (RecordSet) resultArray[4];
		// The metadata is loaded from the record format first, so the set has matching columns
		// before any rows are inserted.
		DataSetHelper.loadMetaFromRecordFormat(participantGroupSet,
				participantGroupRecordSet.getFormat());
		participantGroupSet.open();
		for (int i = 0; i < participantGroupRecordSet.recordCount(); i++) {
			// Copies only records whose PGP_TYPE is "SP"; every other group is skipped.
			if (participantGroupRecordSet.getRecord(i).getField("PGP_TYPE")
					.getString().equals("SP")) {
				participantGroupSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(participantGroupSet,
						participantGroupRecordSet.getRecord(i));
				participantGroupSet.post();
			}
		}

		// Adjust spec multi-line header and fixed line count
		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Prepare spreaded out TdDataSet
		spreadDataSet
				.setKeyColumns(new String[] { "SPCT_PGP_NUM:=SPCT_PGP_NAME",
						"PROD_CAT_ID:*=PROD_CAT_NAME", "GENDER:#=GENDER_DESC",
						"SPEC_SCP_ID:#=SPEC_GRP_ID;SPEC_SCP_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
		spreadDataSet.setValueColumns(new String[] { "BEST_RTO=#", "MAX_RTO=#",
				"MIN_RTO=#" });
		spreadDataSet.setEnabledValueColumns(new String[] { "BEST_RTO", "MAX_RTO",
				"MIN_RTO" });
		spreadDataSet.setExpandedKeyValues((ArrayList) resultArray[5]);
		spreadDataSet.setExpandedKeyCaptions((HashMap) resultArray[6]);
		spreadDataSet.setExpandedKeyName("SPEC_NUM");
		spreadDataSet.setDefaultExpandedKeyValue((Variant) resultArray[7]);

		// Must run last here, because it needs factorSetting from prepareData and the columns of
		// dataSet.
		applyFactorSettings();
	}

	@Override
	protected Object listEntity(Object preparedCriteria) throws Exception {
		VariantHolder recordSetHolder = new VariantHolder();
		recordSetHolder.value = new TransientRecordSet();
		VariantHolder hintHolder = new VariantHolder();
		InternalFair sf = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(InternalFair.class);
		boolean result = sf.listSpecPercentage(fairNumber, preparedCriteria,
				recordSetHolder, hintHolder);

		if (result)
			return recordSetHolder.value;
		else
			throw new RemoteException((String) hintHolder.value);
	}

	public void bindParent(ArrayList<JInternalFrame> parentFrames,
			StorageDataSet parentDataSet) {
		// Reads the fair number and name from the parent set's current row. The frame is
		// registered in parentFrames so the close listener can remove it later.
		fairNumber = parentDataSet.getString("TFR_NUM");
		tfrNumField.setText(fairNumber);
		tfrNameField.setText(parentDataSet.getString("TFR_NAME"));
		parentFrames.add(this);
		this.parentFrames = parentFrames;
		Workbench.workArea.add(this);
		this.show();
	}

	public void showByNumber(String number) {
		// The special number "@" loads the fair set by the DEFAULT_INTERNAL_FAIR_NUMBER system
		// parameter.
		if (number.equals("@")) {
			fairNumber = SysParameterHelper
					.getValue("DEFAULT_INTERNAL_FAIR_NUMBER");
		}
		else
			fairNumber = number;

		VariantHolder recordSetHolder = new VariantHolder();
		recordSetHolder.value = new TransientRecordSet();
		VariantHolder hintHolder = new VariantHolder();
		SalesFair sf = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SalesFair.class);

		try {
			// The frame is added to the work area only if the fair is found. Otherwise, or on any
			// exception, an error dialog is shown and the frame is never displayed.
			boolean executeResult = sf.get(fairNumber, recordSetHolder, hintHolder);
			if (executeResult) {
				RecordSet fairSet = (RecordSet) recordSetHolder.value;
				// The text fields come from the fetched record, while fairNumber keeps the
				// requested value.
				tfrNumField.setText(fairSet.getRecord(0).getField("TFR_NUM")
						.getString());
				tfrNameField.setText(fairSet.getRecord(0).getField("TFR_NAME")
						.getString());

				Workbench.workArea.add(this);
				this.show();
			}
			else
				throw new Exception((String) hintHolder.value);
		}
		catch (Exception e) {
			javax.swing.JOptionPane.showMessageDialog(null, e.getMessage() != null ? e.getMessage() : e.toString(),
					getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
		}
	}

	private class TfrNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double click on a field that is not blank opens the fair frame for that number.
			if (e.getClickCount() >= 2 && tfrNumField.getText().trim().length() != 0)
				new InternalFairFrame().showByKey(InternalFairSpecPercentageFrame.this,
						tfrNumField.getText().trim());
		}
	}

	private class SpreadedCheckActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Try to post -> commit edits
			try {
				// Posting first commits any pending edit before the bound data set is swapped.
				listTable.getDataSet().post();
			}
			catch (DataSetException ex) {
				// Reverts the toggle so the checkbox matches the view that is still shown. The
				// error is then passed to the registered exception listeners, or rethrown if none
				// are registered.
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(dataSet, listTable, ex));
				else
					throw ex;

				return;
			}

			if (spreadCheckBox.isSelected()) {
				spreadDataSet.setDataSet(dataSet);
				// Setting the inherited tdDataSet tells the base frame that the spread view is
				// active; clearing it in the else branch restores the plain view.
				tdDataSet = spreadDataSet;
				listTable.setDataSet(spreadDataSet);
			}
			else {
				tdDataSet = null;
				listTable.setDataSet(dataSet);
			}

			// Do this after dataSet switch
			listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
			showStatus();
		}
	}
}
