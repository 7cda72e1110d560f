/*
 * Shows the detail lines of one internal fair in a read-only table, with the fair's number and
 * name in a header panel. The constructor builds the table columns, and several of them are
 * pick-list lookups into four lookup data sets that prepareData fetches and prepared loads, in the
 * same order. Before the frame is shown, either bindParent (reading the parent's current row) or
 * showByNumber (fetching the fair by its number) sets the fair number and the flags that
 * updateColumnVisibility uses to show or hide the product, color, edition, spec, delivery and wave
 * columns. listEntity then fetches the detail rows for that number.
 */
package com.jalratro.crosslink.internalbusiness.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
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
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class InternalFairDetailFrame extends SingleDataSetFrame {

	/**
	 * The three multi flags and the two control fields below stay at their defaults until
	 * bindParent or showByNumber copies them from the fair record, and updateColumnVisibility
	 * reads only these values.
	 */
	private boolean multiColor = false;

	private JTextField tfrNameField;

	private JLabel tfrNameLabel;

	private JTextField tfrNumField;

	private JLabel tfrNumLabel;

	private boolean multiEdition = false;

	private boolean multiSpec = false;

	/**
	 * Parent's list of open detail frames; it stays null when the frame is opened through
	 * showByNumber, so the close listener then has nothing to remove.
	 */
	private ArrayList<JInternalFrame> frameList;

	private StorageDataSet colorDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet booleanDataSet;

	private boolean waveCtrl = false;

	/**
	 * Delivery control code of the fair; the value "SG" hides the delivery date column even when
	 * wave control is off.
	 */
	private String dvdCtrl = null;
	
	/**
	 * Worked example: multiColor and multiEdition true, multiSpec false gives productVisible
	 * false, so PROD_CODE is hidden, PROD_CLS_CODE shown, color and edition columns shown and spec
	 * columns hidden. The PROD_CODE column is shown only when all three flags are true.
	 */
	private void updateColumnVisibility() {
		boolean productVisible = multiColor && multiEdition && multiSpec;
		
		dataSet.getColumn("PROD_CODE").setVisible(productVisible ? 1 : 0);
		dataSet.getColumn("PROD_CLS_CODE").setVisible(productVisible ? 0 : 1);
		dataSet.getColumn("COLOR_CODE").setVisible(multiColor ? 1 : 0);
		dataSet.getColumn("COLOR_NAME").setVisible(multiColor ? 1 : 0);
		dataSet.getColumn("EDITION").setVisible(multiEdition ? 1 : 0);
		dataSet.getColumn("EDITION_DESC").setVisible(multiEdition ? 1 : 0);
		dataSet.getColumn("SPEC_NUM").setVisible(multiSpec ? 1 : 0);
		dataSet.getColumn("SPEC_NAME").setVisible(multiSpec ? 1 : 0);
		// Delivery date is shown only with wave control off and a code other than "SG"; a null
		// dvdCtrl counts as not "SG" because equals is called on the literal. waveCtrl false with
		// dvdCtrl null shows it, while waveCtrl true shows WAVE_NUM instead.
		dataSet.getColumn("DELIV_DATE").setVisible(!waveCtrl && !"SG".equals(dvdCtrl) ? 1 : 0);
		dataSet.getColumn("WAVE_NUM").setVisible(waveCtrl ? 1 : 0);
		
		// Detaching and re-attaching the data set makes the table build its columns again with the
		// visibility just set.
		listTable.setDataSet(null);
		listTable.setDataSet(dataSet);
	}

	public InternalFairDetailFrame() {
		this.setBounds(0, 0, 500, 375);

		// A failure while building the components is only printed, so the frame is still created,
		// possibly with no columns or header fields.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				super.internalFrameClosed(e);

				// Removes this frame from the parent's shared list so the parent no longer tracks
				// a closed frame.
				if (frameList != null)
					frameList.remove(InternalFairDetailFrame.this);
			}
		});
		
		pack();
		// Runs after pack so the number label is marked as a link once the layout is built; the
		// matching double-click handling sits on the number field.
		UIHelper.enableHyperlink(tfrNumLabel, true);
	}

	private void initComponents() throws Exception {
		booleanDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();

		// Columns are passed to setColumns in this numbered order, which fixes their table order;
		// updateColumnVisibility later finds several of them by name, so those names must keep
		// resolving.
		Column Column1 = new Column();
		Column Column2 = new Column();
		Column Column3 = new Column();
		Column Column4 = new Column();
		Column Column5 = new Column();
		Column Column6 = new Column();
		Column Column7 = new Column();
		Column Column8 = new Column();
		Column Column9 = new Column();
		Column Column10 = new Column();
		Column Column11 = new Column();
		Column Column12 = new Column();
		Column Column13 = new Column();
		Column Column14 = new Column();
		Column Column15 = new Column();
		Column Column16 = new Column();
		Column Column17 = new Column();
		Column Column18 = new Column();
		Column Column19 = new Column();
		Column Column20 = new Column();
		Column Column21 = new Column();
		Column Column22 = new Column();
		Column Column23 = new Column();
		Column Column24 = new Column();
		Column Column25 = new Column();
		Column Column26 = new Column();
		Column Column27 = new Column();
		Column Column28 = new Column();
		Column Column29 = new Column();
		Column Column30 = new Column();
		Column Column31 = new Column();

		Column1.setVisible(0);
		Column1.setModel("PRODUCT.PROD_ID");

		Column2.setVisible(0);
		Column2.setModel("PRODUCT.PROD_CODE");

		Column3.setVisible(0);
		Column3.setModel("TFR_DTL.PROD_CLS_ID");

		Column4.setCustomEditable(true);
		Column4.setModel("PROD_CLS.PROD_CLS_CODE");

		Column5.setModel("PROD_CLS.PROD_NAME");

		Column6.setVisible(0);
		Column6.setModel("TFR_DTL.COLOR_ID");

		Column7.setVisible(0);
		// Each pick list matches this row's key column (the fourth argument) against the key of
		// the lookup data set and shows its display column; here a row's COLOR_ID selects the
		// COLOR_CODE of the matching colorDataSet row.
		Column7.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		Column7.setModel("COLOR.COLOR_CODE");

		Column8.setVisible(0);
		Column8.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		Column8.setModel("COLOR.COLOR_NAME");

		Column9.setVisible(0);
		Column9.setModel("TFB_DTL.EDITION");

		Column10.setVisible(0);
		// Edition descriptions come from the EDITION system codes, matched on CODE against this
		// row's EDITION value.
		Column10.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		Column10.setModel("SYS_CODE_DESC.EDITION_DESC");

		Column11.setVisible(0);
		Column11.setModel("TFR_DTL.SPEC_ID");

		Column12.setVisible(0);
		Column12.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		Column12.setModel("SPEC.SPEC_CODE");

		Column13.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		Column13.setModel("SPEC.SPEC_NUM");

		Column14.setVisible(0);
		Column14.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		Column14.setModel("SPEC.SPEC_NAME");

		Column15.setModel("TFR_DTL.MK_UNIT_PRICE");

		Column16.setModel("TFR_DTL.DELIV_DATE");
		
		Column17.setModel("TFR_DTL.WAVE_NUM");
		
		Column18.setModel("TFR_DTL.SCP_CTRL");
		Column18.setVisible(0);
		
		// The boolean-coded columns SCP_CTRL, IDX_REL, PREELECTED, ELECTED and CANCELLED are kept
		// hidden and shown through descriptions from the shared BOOLEAN code set.
		Column19.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SCP_CTRL" }, "DESCRIPTION", true));
		Column19.setModel("SYS_CODE_DESC.SCP_CTRL_DESC");
		
		Column20.setModel("TFR_DTL.IDX_REL");
		Column20.setVisible(0);
		
		Column21.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IDX_REL" }, "DESCRIPTION", true));
		Column21.setModel("SYS_CODE_DESC.INDX_REL_DESC");
		
		Column22.setVisible(0);
		Column22.setModel("TFR_DTL.PREELECTED");
		
		Column23.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PREELECTED" }, "DESCRIPTION", true));
		Column23.setColumnName("PREELECTED_DESC");
		Column23.setModel("SYS_CODE_DESC.PREELECTED_DESC");
		
		Column24.setVisible(0);
		Column24.setModel("TFR_DTL.ELECTED");
		
		Column25.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ELECTED" }, "DESCRIPTION", true));
		Column25.setColumnName("ELECTED_DESC");
		Column25.setModel("SYS_CODE_DESC.ELECTED_DESC");
		
		Column26.setModel("TFR_DTL.CANCELLED");
		Column26.setVisible(0);
		
		Column27.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		Column27.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		
		Column28.setModel("TFR_DTL.SMPD_CODE");
		
		Column29.setModel("TFR_DTL.SAM_QTY");
		
		Column30.setModel("TFR_DTL.SEQ_NUM");
		
		Column31.setModel("TFR_DTL.REMARKS");
		
		dataSet.setColumns(new Column[] { Column1, Column2, Column3, Column4,
				Column5, Column6, Column7, Column8, Column9, Column10, Column11,
				Column12, Column13, Column14, Column15, Column16, Column17,
				Column18, Column19, Column20, Column21, Column22, Column23,
				Column24, Column25, Column26, Column27, Column28, Column29,
				Column30, Column31});

		this.titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.setTitle(DataModel.getDefault().getCaption("TFR_DTL"));

		// Sizes the table pane as a number of row heights: 40 wide by 15 high.
		this.listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 40, listTable.getRowHeight() * 15));

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 0, 5 };
		// Columns 0, 3 and 6 are 5-pixel spacers, leaving grid columns 1-2 for the number label
		// and field and 4-5 for the name label and field.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		titlePanel.setLayout(gridBagLayout);

		tfrNumLabel = new JLabel();
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tfrNumField = new JTextField();
		tfrNumField.setColumns(10);
		tfrNumField.setEditable(false);
		tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
		titlePanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		tfrNameLabel = new JLabel();
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tfrNameField = new JTextField();
		tfrNameField.setEditable(false);
		// A weightx of 1.0 makes the name field alone take any extra header width.
		titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Hidden because checkPrivileges turns off insert, modify and delete for this frame.
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// also hide the toolbar component that follows the cancel button
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
		.setVisible(false);
	}

	/**
	 * Element order is a contract with prepared: boolean codes, colors, edition codes, then specs.
	 * Adding a lookup means changing the array size here and the indexes in both methods.
	 */
	protected Object prepareData() throws Exception {
		RecordSet[] result = new RecordSet[4];

		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = ColorHelper.getRecordSet();
		result[2] = SysCodeHelper.getRecordSet("EDITION");
		result[3] = SpecHelper.getRecordSet();
		
		return result;
	}

	/**
	 * Loads the lookup sets that the pick-list columns read, then applies column visibility, so
	 * the multi and control flags must already be set by the time this runs.
	 */
	protected void prepared(Object entity) {
		RecordSet[] sets = (RecordSet[]) entity;

		DataSetHelper.loadFromRecordSet(booleanDataSet, sets[0]);
		DataSetHelper.loadFromRecordSet(colorDataSet, sets[1]);
		DataSetHelper.loadFromRecordSet(editionDataSet, sets[2]);
		DataSetHelper.loadFromRecordSet(specDataSet, sets[3]);
		updateColumnVisibility();
	}

	/**
	 * Only view access is checked against the server; every editing right is forced off, so the
	 * frame is always read-only.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorMessage = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null,
				"INTERNAL_FAIR_DETAIL_VIEW", Global.UNKNOWN_ID, errorMessage);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	/**
	 * The holder is filled with an empty transient record set for listDetail to fill. A false
	 * return raises a RemoteException carrying the server's message, and on success the filled
	 * record set is returned.
	 */
	protected Object listEntity(Object keys) throws Exception {
		VariantHolder recordSet = new VariantHolder();
		recordSet.value = new TransientRecordSet();

		VariantHolder errorMessage = new VariantHolder();

		// Uses the fair number set by bindParent or showByNumber; keys is passed through
		// unchanged.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(InternalFair.class).listDetail(tfrNum,
				keys, recordSet, errorMessage))
			throw new RemoteException((String) errorMessage.value);

		return recordSet.value;
	}

	private String tfrNum;

	/**
	 * Reads the parent's current row for number, name and flags, then registers this frame in the
	 * parent's list and keeps the list so the close listener can remove it again.
	 */
	public void bindParent(ArrayList<JInternalFrame> frameList,
			StorageDataSet dataSet) {
		tfrNum = dataSet.getString("TFR_NUM");

		tfrNumField.setText(dataSet.getString("TFR_NUM"));
		tfrNameField.setText(dataSet.getString("TFR_NAME"));

		this.multiColor = BoolStr.getBoolean(dataSet.getString("MULTI_COLOR"));
		this.multiEdition = BoolStr.getBoolean(dataSet
				.getString("MULTI_EDITION"));
		this.multiSpec = BoolStr.getBoolean(dataSet.getString("MULTI_SPEC"));
		
		this.dvdCtrl = dataSet.getString("DVD_CTRL");
		waveCtrl = BoolStr.getBoolean(dataSet.getString("WAVE_CTRL"));

		frameList.add(this);
		this.frameList = frameList;

		Workbench.workArea.add(this);
		this.show();
	}

	public void showByNumber(String tfrNum) {

		// The number "@" stands for the fair named by the DEFAULT_INTERNAL_FAIR_NUMBER system
		// parameter; any other value is used as given.
		if (tfrNum.equals("@"))
			this.tfrNum = SysParameterHelper
					.getValue("DEFAULT_INTERNAL_FAIR_NUMBER");
		else
			this.tfrNum = tfrNum;

		VariantHolder variantHolder = new VariantHolder();
		variantHolder.value = new TransientRecordSet();

		VariantHolder errorMessage = new VariantHolder();

		// The fair header is fetched through the SalesFair interface, while detail rows come from
		// InternalFair in listEntity.
		SalesFair tfr = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(SalesFair.class);

		try {
			// Any failure, including a server refusal or a fair with no records, is reported to
			// the user, and the frame is then not shown.
			if (!tfr.get(this.tfrNum, variantHolder, errorMessage))
				throw new Exception((String) errorMessage.value);

			RecordSet tfrSet = (RecordSet) variantHolder.value;

			// Only the first record is read. waveCtrl and dvdCtrl are set here, as in bindParent.
			this.dvdCtrl = tfrSet.getRecord(0).getField("DVD_CTRL").getString();
			this.waveCtrl = BoolStr.getBoolean(tfrSet.getRecord(0).getField(
					"WAVE_CTRL").getString());
			this.multiColor = BoolStr.getBoolean(tfrSet.getRecord(0).getField(
					"MULTI_COLOR").getString());
			this.multiEdition = BoolStr.getBoolean(tfrSet.getRecord(0).getField(
					"MULTI_EDITION").getString());
			this.multiSpec = BoolStr.getBoolean(tfrSet.getRecord(0).getField(
					"MULTI_SPEC").getString());

			// The header fields show the number and name returned by the server, which for "@"
			// differ from the argument passed in.
			tfrNumField.setText(tfrSet.getRecord(0).getField("TFR_NUM")
					.getString());
			tfrNameField.setText(tfrSet.getRecord(0).getField("TFR_NAME")
					.getString());

			Workbench.workArea.add(this);
			this.show();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage());
		}
	}

	/**
	 * Opens the fair's own frame on a double-click; a single click or a blank number does nothing.
	 * The number is trimmed before it is checked and again before it is passed on.
	 */
	private class TfrNumFieldMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2
					&& tfrNumField.getText().trim().length() != 0) {
				InternalFairFrame frame = new InternalFairFrame();
				// Passes this frame as the first argument together with the trimmed fair number.
				frame.showByKey(InternalFairDetailFrame.this, tfrNumField
						.getText().trim());
			}
		}
	}
}
