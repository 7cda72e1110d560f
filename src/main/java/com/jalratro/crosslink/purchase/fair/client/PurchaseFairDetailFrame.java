/*
 * A read-only internal frame that lists the detail rows of one purchase fair, keyed by tfrNum, and
 * shows its number and name in a header panel. Either bindParent or showByNumber must set tfrNum
 * first, because every remote call below passes it to the PurchaseFair stub. prepareData fetches
 * four lookup record sets, and prepared loads them into local data sets that back the description
 * pick lists, fetches the wave list and then applies column visibility. listEntity returns the
 * detail rows, and afterRefresh reloads the header only when the frame was opened by number. An
 * opened frame adds itself to a caller-supplied list and removes itself when closed, and
 * double-clicking the number field opens the master PurchaseFairFrame.
 */
package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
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
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class PurchaseFairDetailFrame extends SingleDataSetFrame {

	private JTextField nameField;

	private JLabel nameLabel;

	private JTextField tfrNumField;

	private JLabel tfrNumLabel;
	
	/**
	 * Caller-owned list of open frames; bindParent adds this frame to it and the close listener
	 * removes it, and it stays null when the frame is opened through showByNumber.
	 */
	private ArrayList<JInternalFrame> parentFrames;

	/**
	 * Local lookup tables filled in prepared; the pick lists defined in initComponents resolve
	 * codes and ids against these, so they are empty until prepared runs.
	 */
	private StorageDataSet colorSet;
	private StorageDataSet editionSet;
	private StorageDataSet specSet;
	private StorageDataSet boolCodeSet;
	private StorageDataSet waveSet;
	/**
	 * Set only by showByNumber, where no parent row supplies the header, so afterRefresh must
	 * fetch it remotely.
	 */
	private boolean fetchHeader = false;
	/**
	 * These flags are copied from the parent row in bindParent and stay false/null when opened by
	 * number, which hides the color, edition and spec columns.
	 */
	private boolean multiColor = false;
	private boolean multiEdition = false;
	private boolean multiSpec =  false;
	private boolean waveCtrl = false;
	private String dvdCtrl = null;
	/**
	 * With multiColor=true, multiEdition=false, multiSpec=true, showProduct is false, so PROD_CODE
	 * is hidden and PROD_CLS_CODE shown, color and spec columns shown, edition columns hidden;
	 * DELIV_DATE shows only when wave control is off and dvdCtrl is not "SG", and a null dvdCtrl
	 * counts as not "SG".
	 */
	private void applyColumnVisibility() {
		boolean showProduct = multiColor && multiEdition && multiSpec;
		dataSet.getColumn("PROD_CODE").setVisible(showProduct ? 1 : 0);
		dataSet.getColumn("PROD_CLS_CODE").setVisible(showProduct ? 0 : 1);
		dataSet.getColumn("COLOR_CODE").setVisible(multiColor ? 1 : 0);
		dataSet.getColumn("COLOR_NAME").setVisible(multiColor ? 1 : 0);
		dataSet.getColumn("EDITION").setVisible(multiEdition ? 1 : 0);
		dataSet.getColumn("EDITION_DESC").setVisible(multiEdition ? 1 : 0);
		dataSet.getColumn("SPEC_NUM").setVisible(multiSpec ? 1 : 0);
		dataSet.getColumn("SPEC_NAME").setVisible(multiSpec ? 1 : 0);
		dataSet.getColumn("DELIV_DATE").setVisible(!waveCtrl && !"SG".equals(dvdCtrl) ? 1 : 0);
		// Detaching and re-attaching the data set makes the table rebuild its columns so the
		// changed visibility takes effect.
		listTable.setDataSet(null);
		listTable.setDataSet(dataSet);
	}

	/**
	 * Fair number passed to listWave, listDetail and get; it holds nothing until bindParent or
	 * showByNumber sets it.
	 */
	private String tfrNum;

	public PurchaseFairDetailFrame() {
		setBounds(0, 0, 500, 375);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent event) {
				super.internalFrameClosed(event);

				// Null when the frame was shown through showByNumber, which never sets
				// parentFrames.
				if (parentFrames != null) {
					parentFrames.remove(PurchaseFairDetailFrame.this);
				}
			}
		});
		pack();
		UIHelper.enableHyperlink(this.tfrNumLabel, true);
	}

	private void initComponents() throws Exception {
		boolCodeSet = new StorageDataSet();
		waveSet=new StorageDataSet();
		colorSet=new StorageDataSet();
		editionSet=new StorageDataSet();
		specSet=new StorageDataSet();

		// The detail list is view-only; checkPrivileges also turns off insert, modify and delete.
		dataSet.setEditable(false);

		// Hidden id and raw-code columns carry the keys that the visible description columns
		// resolve through their pick lists.
		Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("PRODUCT.PROD_ID");

		Column prodCodeColumn = new Column();
		prodCodeColumn.setVisible(0);
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");

		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("TFR_DTL.PROD_CLS_ID");

		Column prodClsCodeColumn = new Column();
		prodClsCodeColumn.setCustomEditable(true);
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodClsNameColumn = new Column();
		prodClsNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column colorIdColumn = new Column();
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("TFR_DTL.COLOR_ID");

		Column colorCodeColumn = new Column();
		 // For each row, the colorSet row whose COLOR_ID matches this row's COLOR_ID supplies
		 // COLOR_CODE; the name column below uses the same match.
		 PickListDescriptor colorCodeColumnpld = new  PickListDescriptor(colorSet,new String[] {"COLOR_ID"},new String[] {"COLOR_CODE"},
				new String[] {"COLOR_ID"},"COLOR_CODE",true);
		 colorCodeColumn.setPickList(colorCodeColumnpld);
		colorCodeColumn.setModel("COLOR.COLOR_CODE");

		Column colorNameColumn = new Column();
		colorNameColumn.setVisible(0);
		 PickListDescriptor colorNameColumnpld = new  PickListDescriptor(colorSet,new String[] {"COLOR_ID"},new String[] {"COLOR_NAME"},
				new String[] {"COLOR_ID"},"COLOR_NAME",true);
		 colorNameColumn.setPickList(colorNameColumnpld);
		colorNameColumn.setModel("COLOR.COLOR_NAME");

		Column editionColumn = new Column();
		editionColumn.setModel("TFB_DTL.EDITION");

		Column editionDescColumn = new Column();
		editionDescColumn.setVisible(0);
		 
		 // Edition descriptions match editionSet CODE against this row's EDITION value rather than
		 // an id.
		 PickListDescriptor editionDescColumnpld = new  PickListDescriptor(editionSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},
					new String[] {"EDITION"},"DESCRIPTION",true);
		 editionDescColumn.setPickList(editionDescColumnpld);
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");

		Column specIdColumn = new Column();
		specIdColumn.setVisible(0);
		specIdColumn.setModel("TFR_DTL.SPEC_ID");

		Column specCodeColumn = new Column();
		specCodeColumn.setVisible(0);
		 PickListDescriptor specCodeColumnpld = new  PickListDescriptor(specSet,new String[] {"SPEC_ID"},new String[] {"SPEC_CODE"},
					new String[] {"SPEC_ID"},"SPEC_CODE",true);
		 specCodeColumn.setPickList(specCodeColumnpld);
		specCodeColumn.setModel("SPEC.SPEC_CODE");

		Column specNumColumn = new Column();
		 PickListDescriptor specNumColumnpld = new  PickListDescriptor(specSet,new String[] {"SPEC_ID"},new String[] {"SPEC_NUM"},
					new String[] {"SPEC_ID"},"SPEC_NUM",true);
		 specNumColumn.setPickList(specNumColumnpld);
		specNumColumn.setModel("SPEC.SPEC_NUM");

		Column specNameColumn = new Column();
		specNameColumn.setVisible(0);
		 PickListDescriptor specNameColumnpld = new  PickListDescriptor(specSet,new String[] {"SPEC_ID"},new String[] {"SPEC_NAME"},
					new String[] {"SPEC_ID"},"SPEC_NAME",true);
		 specNameColumn.setPickList(specNameColumnpld);
		specNameColumn.setModel("SPEC.SPEC_NAME");

		Column mkUnitPriceColumn = new Column();
		mkUnitPriceColumn.setModel("TFR_DTL.MK_UNIT_PRICE");

		Column delivDateColumn = new Column();
		delivDateColumn.setModel("TFR_DTL.DELIV_DATE");

		Column waveNumColumn = new Column();
		waveNumColumn.setModel("TFR_DTL.WAVE_NUM");

		Column scpCtrlColumn = new Column();
		scpCtrlColumn.setModel("TFR_DTL.SCP_CTRL");
		scpCtrlColumn.setVisible(0);

		Column scpCtrlDescColumn = new Column();
		 // The single boolCodeSet resolves every flag column (SCP_CTRL, IDX_REL, PREELECTED,
		 // ELECTED, CANCELLED): each hidden raw column is paired with a visible DESCRIPTION column
		 // looked up by CODE.
		 PickListDescriptor scpCtrlDescColumnpld = new  PickListDescriptor(boolCodeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},
					new String[] {"SCP_CTRL"},"DESCRIPTION",true);
		 scpCtrlDescColumn.setPickList(scpCtrlDescColumnpld);
		scpCtrlDescColumn.setModel("SYS_CODE_DESC.SCP_CTRL_DESC");

		Column idxRelColumn = new Column();
		idxRelColumn.setModel("TFR_DTL.IDX_REL");
		idxRelColumn.setVisible(0);

		Column indxRelDescColumn = new Column();
		 PickListDescriptor indxRelDescColumnpld = new  PickListDescriptor(boolCodeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},
					new String[] {"IDX_REL"},"DESCRIPTION",true);
		 indxRelDescColumn.setPickList(indxRelDescColumnpld);
		indxRelDescColumn.setModel("SYS_CODE_DESC.INDX_REL_DESC");

		Column preelectedColumn = new Column();
		preelectedColumn.setVisible(0);
		preelectedColumn.setModel("TFR_DTL.PREELECTED");

		Column preelectedDescColumn = new Column();
		 PickListDescriptor preelectedDescColumnpld = new  PickListDescriptor(boolCodeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},
					new String[] {"PREELECTED"},"DESCRIPTION",true);
		 preelectedDescColumn.setPickList(preelectedDescColumnpld);
		preelectedDescColumn.setColumnName("PREELECTED_DESC");
		preelectedDescColumn.setModel("SYS_CODE_DESC.PREELECTED_DESC");

		Column electedColumn = new Column();
		electedColumn.setVisible(0);
		electedColumn.setModel("TFR_DTL.ELECTED");

		Column electedDescColumn = new Column();
		 PickListDescriptor electedDescColumnpld = new  PickListDescriptor(boolCodeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},
					new String[] {"ELECTED"},"DESCRIPTION",true);
		 electedDescColumn.setPickList(electedDescColumnpld);
		electedDescColumn.setColumnName("ELECTED_DESC");
		electedDescColumn.setModel("SYS_CODE_DESC.ELECTED_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setModel("TFR_DTL.CANCELLED");
		cancelledColumn.setVisible(0);

		Column cancelledDescColumn = new Column();
		 PickListDescriptor cancelledDescColumnpld = new  PickListDescriptor(boolCodeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},
					new String[] {"CANCELLED"},"DESCRIPTION",true);
		 cancelledDescColumn.setPickList(cancelledDescColumnpld);
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column smpdCodeColumn = new Column();
		smpdCodeColumn.setModel("TFR_DTL.SMPD_CODE");

		Column samQtyColumn = new Column();
		samQtyColumn.setModel("TFR_DTL.SAM_QTY");
		Column seqNumColumn = new Column();
		seqNumColumn.setModel("TFR_DTL.SEQ_NUM");

		Column remarksColumn = new Column();
		remarksColumn.setModel("TFR_DTL.REMARKS");

		// The order of this array is the column order the table displays.
		dataSet.setColumns(new Column[] { prodIdColumn, prodCodeColumn,
				prodClsIdColumn, prodClsCodeColumn, prodClsNameColumn,
				colorIdColumn, colorCodeColumn, colorNameColumn, editionColumn,
				editionDescColumn, specIdColumn, specCodeColumn, specNumColumn,
				specNameColumn, mkUnitPriceColumn, delivDateColumn,
				waveNumColumn, scpCtrlColumn, scpCtrlDescColumn, idxRelColumn,
				indxRelDescColumn, preelectedColumn, preelectedDescColumn,
				electedColumn, electedDescColumn, cancelledColumn,
				cancelledDescColumn, smpdCodeColumn, samQtyColumn,
				seqNumColumn, remarksColumn });

		titlePanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		setTitle(DataModel.getDefault().getCaption("TFR_DTL"));

		// Sized in row heights so it scales with the font: a row height of 16 gives a 640 by 240
		// preferred size.
		listTablePane
				.setPreferredSize(new Dimension(listTable.getRowHeight() * 40,
						listTable.getRowHeight() * 15));

		GridBagLayout gridbagLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel spacers around the two label/field pairs at 1–2 and 4–5;
		// row 1 leaves a 5-pixel gap below them.
		gridbagLayout.rowHeights = new int[] { 0, 5 };
		gridbagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		titlePanel.setLayout(gridbagLayout);

		tfrNumLabel = new JLabel();
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tfrNumField = new JTextField();
		tfrNumField.setColumns(10);
		tfrNumField.setEditable(false);
		tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
		titlePanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		nameLabel = new JLabel();
		nameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		titlePanel.add(nameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		nameField = new JTextField();
		nameField.setEditable(false);
		// Weight 1.0 makes the name field take all extra horizontal space; the number field keeps
		// its 10-column width.
		titlePanel.add(nameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		newButton.setVisible(false);
		deleteButton.setVisible(false);

		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// Also hides the toolbar component that directly follows cancelButton, along with the
		// hidden editing buttons.
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
				false);
	}

	/**
	 * Each detail row is identified by the product class, color and spec ids together; the array
	 * order here must match the indices that prepared reads.
	 */
	protected Object prepareData() throws Exception {
		keyColumns = new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID" };
		RecordSet[] dataSets = new RecordSet[4];
		dataSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		dataSets[1] = ColorHelper.getRecordSet();
		dataSets[2] = SysCodeHelper.getRecordSet("EDITION");
		dataSets[3] = SpecHelper.getRecordSet();
		return dataSets;
	}

	/**
	 * Expects the four-element array from prepareData in its order: boolean codes, colors,
	 * editions, specs.
	 */
	protected void prepared(Object data) {
		RecordSet[] dataSets = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(boolCodeSet, dataSets[0]);
		DataSetHelper.loadFromRecordSet(colorSet, dataSets[1]);
		DataSetHelper.loadFromRecordSet(editionSet, dataSets[2]);
		DataSetHelper.loadFromRecordSet(specSet, dataSets[3]);
		VariantHolder pVal=new VariantHolder();
		pVal.value=new TransientRecordSet();
		VariantHolder pError = new VariantHolder();
        PurchaseFair ss = ((new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(PurchaseFair.class));
        try {
			// A failed call is only printed; pVal then still holds the empty TransientRecordSet
			// set above unless the stub replaced it, so waveSet may load empty.
			if(!ss.listWave(tfrNum, null, pVal, pError)){throw new RemoteException((String)pError.value);}
		} catch (Exception e) {
			e.printStackTrace();
		}
        DataSetHelper.loadFromRecordSet(waveSet, (RecordSet)pVal.value);
		// Runs after the flags and lookups are in place so the table rebuild sees both.
		this.applyColumnVisibility();
	}
	

	/**
	 * Only the view right is checked remotely, with no specific entity id; the other rights are
	 * always off for this frame.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder pError = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
				"PURCHASE_FAIR_DETAIL_VIEW", Global.UNKNOWN_ID, pError);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	/**
	 * Returns the detail record set for tfrNum under the given master key, and turns a false
	 * result into a RemoteException carrying the server's message.
	 */
	protected Object listEntity(Object masterKey) throws Exception {
		VariantHolder pVal = new VariantHolder();
		pVal.value = new TransientRecordSet();

		VariantHolder pError = new VariantHolder();

		PurchaseFair ss = (new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(PurchaseFair.class));

		if (!ss.listDetail(tfrNum, masterKey, pVal, pError)) {
			throw new RemoteException((String) pError.value);
		}

		return pVal.value;
	}

	/**
	 * Frames opened through bindParent already have the header from the parent row, so this runs
	 * only after showByNumber.
	 */
	protected void afterRefresh() {
		if (fetchHeader) {
			VariantHolder pVal = new VariantHolder();
			pVal.value = new TransientRecordSet();

			VariantHolder pError = new VariantHolder();

			try {
				if (!(new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
							.newStub(PurchaseFair.class)).get(
								tfrNum, pVal, pError)) {
					throw new RemoteException((String) pError.value);
				}
			} catch (RemoteException e) {
				// The error is only printed and execution continues with the empty record set in
				// pVal, so a failed lookup leaves both header fields empty instead of aborting.
				e.printStackTrace();
			}

			RecordSet rs = (RecordSet) pVal.value;

			// An unknown number gives zero records and blanks the field rather than failing.
			tfrNumField.setText(rs.recordCount() > 0 ? 
					rs.getRecord(0).getField("TFR_NUM").getString() : null);
			nameField.setText(rs.recordCount() > 0 ? 
					rs.getRecord(0).getField("TFR_NAME").getString() : null);
		}
	}

	/**
	 * Reads the current row of parentDataSet, so the caller must position it on the fair to show;
	 * the flags copied here decide column visibility once prepared runs.
	 */
	public void bindParent(ArrayList<JInternalFrame> parentFrames,
			StorageDataSet parentDataSet) {
		this.tfrNum = parentDataSet.getString("TFR_NUM");

		this.tfrNumField.setText(parentDataSet.getString("TFR_NUM"));
		this.nameField.setText(parentDataSet.getString("TFR_NAME"));
		this.multiColor = BoolStr.getBoolean(parentDataSet.getString("MULTI_COLOR"));
		this.multiEdition = BoolStr.getBoolean(parentDataSet.getString("MULTI_EDITION"));
		this.multiSpec = BoolStr.getBoolean(parentDataSet.getString("MULTI_SPEC"));
		this.dvdCtrl = parentDataSet.getString("DVD_CTRL");
		this.waveCtrl = BoolStr.getBoolean(parentDataSet.getString("WAVE_CTRL"));

		// The list is stored after adding so the close listener can remove exactly this frame
		// later.
		parentFrames.add(this);
		this.parentFrames = parentFrames;
		Workbench.workArea.add(this);
		this.show();
	}

	/**
	 * tfrNum must not be null; "@" stands for the fair number held in the
	 * DEFAULT_PURCHASE_FAIR_NUMBER system parameter.
	 */
	public void showByNumber(String tfrNum) {
		if (tfrNum.equals("@")) {
			this.tfrNum = SysParameterHelper
					.getValue("DEFAULT_PURCHASE_FAIR_NUMBER");
		} else {
			this.tfrNum = tfrNum;
		}

		this.fetchHeader = true;

		this.show(this, null);
	}
	
	/**
	 * Lets the user jump from the detail list to the master fair record; a blank number field does
	 * nothing.
	 */
	private class TfrNumFieldMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			// Any click count of two or more triggers it, so a triple click also opens the master
			// frame.
			if (e.getClickCount() >= 2) {
				if (PurchaseFairDetailFrame.this.tfrNumField.getText().trim()
						.length() == 0) {
					return;
				}
				
				PurchaseFairFrame frame = new PurchaseFairFrame();
				frame.showByKey(PurchaseFairDetailFrame.this, 
						PurchaseFairDetailFrame.this.tfrNumField.getText().trim());
			}
		}
	}
}
