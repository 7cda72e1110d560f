/*
 * Shows a read-only list of assorted stock for one stocktake, fetched from the server's Stocktake
 * service and keyed by product class, color, EGN_STR and location. bindParent must run first: it
 * stores the unit ID and stocktake number that every listEntity call sends as parentKey, and adds
 * the frame to a caller-supplied frame list that closing the frame removes it from. buildUi builds
 * a flat dataSet and a TdDataSet over it. prepareData fetches color, spec and edition lookups, and
 * prepared loads them into the pick-list sets and the TdDataSet settings. The spread-out box
 * switches the table between the TdDataSet view, with SPEC_NUM as its expanded key, and the flat
 * dataSet. The difference-only box narrows each refresh to rows where the expected and actual box
 * counts disagree.
 */
package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.stocktake.intf.Stocktake;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class StocktakeAssortedStockFrame extends SingleDataSetFrame {
	/**
	 * When ticked, which is the default, beforeRefresh wraps the user's filter in the
	 * expected-versus-actual box conditions.
	 */
	private JCheckBox differenceOnlyBox;
	/**
	 * Ticked means the table shows tdDataSet and unticked means the flat dataSet. It starts
	 * unticked and is ticked by the doClick in prepared.
	 */
	private JCheckBox spreadOutBox;
	/**
	 * Pick-list sources filled by prepared: specDataSet feeds SPEC_CODE, SPEC_NUM and SPEC_NAME by
	 * SPEC_ID, colorDataSet feeds the color code and name by COLOR_ID, and editionDataSet feeds
	 * EDITION_DESC.
	 */
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	/**
	 * Wraps dataSet to give the spread-out view, and each row it loads is completed by
	 * TdDataSetLoadRowListener.
	 */
	private TdDataSet tdDataSet;
	private StorageDataSet editionDataSet;

	private ListSpreadedCheckActionListener spreadCheckListener = new ListSpreadedCheckActionListener();
	
	/**
	 * Two-element array of UNIT_ID and STT_NUM, set by bindParent and passed to every
	 * listAssortedStock call. It stays null until bindParent runs.
	 */
	private Object parentKey = null;
	/**
	 * bindParent replaces this with the caller's shared list, and the close listener reads this
	 * field, so closing removes the frame from that shared list rather than from this empty one.
	 */
	private ArrayList<JInternalFrame> parentFrames = new ArrayList<JInternalFrame>();

	public StocktakeAssortedStockFrame() {
		setBounds(0, 0, 500, 375);

		// Failures while building the UI are only printed, so the frame is still packed and
		// returned.
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Packs after buildUi, so the preferred size set on listTablePane, not the 500 by 375
		// bounds, decides the frame size.
		pack();
	  	
    	addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				parentFrames.remove(StocktakeAssortedStockFrame.this);
			}
    	});
	}

	/**
	 * The order of the returned array is the contract that prepared reads by index: 0 colors, 1
	 * specs, 2 spec values, 3 spec captions, 4 default spec number, 5 EDITION system codes.
	 */
	protected Object prepareData() throws Exception {
		entityClass = Stocktake.class;
		keyColumns = new String[] { "PROD_CLS_CODE", "COLOR_ID", "EGN_STR",
				"LOC_NUM" };

		return new Object[] { ColorHelper.getRecordSet(),
				SpecHelper.getRecordSet(), SpecHelper.getSpecValues(),
				SpecHelper.getSpecCaptions(),
				SpecHelper.getDefaultSpecNumber(),
				SysCodeHelper.getRecordSet("EDITION") };
	}

	protected void prepared(Object result) {
		Object[] resultArray = (Object[]) result;
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) resultArray[0]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) resultArray[1]);
		// Indexes 0, 1 and 5 are loaded here while 2 to 4 go to tdDataSet below, so moving an
		// entry in prepareData's array must be matched in both places.
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) resultArray[5]);
				
		// Header mode, fixed line count and group map come from SpecHelper, with header groups
		// keyed by the SPEC_GRP_ID column.
		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		
		// SPEC_NUM appears among the keys and is also named as the expanded key below, taking its
		// values from index 2 and its captions from index 3. QTY is the only value column and the
		// only enabled one.
		tdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "LOC_NUM:#*=LOC_ID",
				"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION:#*=EDITION_DESC",
				"*=EXPD_BOX;ACT_BOX"});
		tdDataSet.setValueColumns(new String[] { "QTY=#S" });
		tdDataSet.setEnabledValueColumns(new String[] { "QTY" });
		tdDataSet.setExpandedKeyValues((ArrayList) resultArray[2]);
		tdDataSet.setExpandedKeyCaptions((HashMap) resultArray[3]);
		tdDataSet.setExpandedKeyName("SPEC_NUM");
		tdDataSet.setDefaultExpandedKeyValue((Variant) resultArray[4]);
		
		// Binds the spread view first. doClick then ticks spreadOutBox and fires
		// ListSpreadedCheckActionListener, which posts and rebinds tdDataSet, so the frame opens
		// spread out.
		listTable.setDataSet(tdDataSet);
		spreadOutBox.doClick();
	}

	/**
	 * Viewing needs the STOCKTAKE_VIEW privilege. Insert, modify and delete are set false whatever
	 * the user holds, in line with the editing buttons hidden in buildUi.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder caption = new VariantHolder();
		
		canView = SysUserPaHelper.validate(null, "STOCKTAKE_VIEW",
				Global.UNKNOWN_ID, caption);

		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	/**
	 * With difference-only ticked, rebuilds filterTree as AND(OR(EXPD_BOX != ACT_BOX, AND(EXPD_BOX
	 * != 0, ISN test on ACT_BOX)), previous filter). The previous filter is copied before setRoot
	 * so its conditions can be reattached under the new root, and an empty filter adds no third
	 * branch.
	 */
	protected boolean beforeRefresh() {
		if (differenceOnlyBox.isSelected()) {
			ConditionTree filterCopy = filterTree.isEmpty() ? null : filterTree
					.derive(filterTree.getRoot());

			filterTree.setRoot(new ConditionJointNode("AND"));

			ConditionJointNode orNode = new ConditionJointNode("OR");
			filterTree.addChildLast(filterTree.getRoot(), orNode);

			// Compares EXPD_BOX against the ACT_BOX expression rather than against a literal
			// value.
			ConditionLeafNode differentNode = new ConditionLeafNode("EXPD_BOX",
					101, "!=");
			differentNode.setExpression("ACT_BOX");
			filterTree.addChildLast(orNode, differentNode);

			ConditionJointNode nonzeroNotNullNode = new ConditionJointNode("AND");
			filterTree.addChildLast(orNode, nonzeroNotNullNode);

			// The second branch needs EXPD_BOX to differ from zero and ACT_BOX to pass the ISN
			// test.
			ConditionLeafNode nonzeroNode = new ConditionLeafNode("EXPD_BOX",
					1, "!=");
			nonzeroNode.setNumber(BigDecimal.ZERO);
			filterTree.addChildLast(nonzeroNotNullNode, nonzeroNode);

			ConditionLeafNode notNullNode = new ConditionLeafNode("ACT_BOX",
					101, "ISN");
			filterTree.addChildLast(nonzeroNotNullNode, notNullNode);

			if (filterCopy != null) {
				filterTree.addChildLast(filterTree.getRoot(), filterCopy,
						filterCopy.getRoot());
			}

			filterTree.shear();
		}

		// The base class result is returned, so its own refresh checks still apply after the
		// filter change.
		return super.beforeRefresh();
	}

	/**
	 * Passes parentKey and the framework's key to listAssortedStock, which fills the
	 * TransientRecordSet in data. A false return becomes a RemoteException carrying the server's
	 * reason text; otherwise the filled record set is returned.
	 */
	protected Object listEntity(Object key) throws Exception {
		VariantHolder data = new VariantHolder();
		data.value = new TransientRecordSet();

		VariantHolder reason = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(Stocktake.class).listAssortedStock(
				parentKey, key, data, reason)) {
			throw new RemoteException((String) reason.value);
		}

		return data.value;
	}
	
	/**
	 * Adds the frame to the caller's frame list, which it leaves again on close, and to the
	 * workbench work area. It then takes UNIT_ID and STT_NUM from bindingDataSet's current row as
	 * parentKey and shows the frame.
	 */
	public void bindParent(ArrayList<JInternalFrame> parentFrames, StorageDataSet bindingDataSet) {
		this.parentFrames = parentFrames;
		this.parentFrames.add(this);
		Workbench.workArea.add(this);
		
		parentKey = new Object [] {
				bindingDataSet.getBigDecimal("UNIT_ID"),
				bindingDataSet.getString("STT_NUM") };
		
		this.show();
	}

	/**
	 * Builds the flat dataSet from model-mapped columns, pairing ID columns with their codes and
	 * names. Of the columns given no setVisible(0), all but QTY are set read-only. It then wraps
	 * dataSet in tdDataSet and trims the toolbar to viewing controls.
	 */
	private void buildUi() throws Exception {
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();

		dataSet = new StorageDataSet();

		Column colProdClsId = new Column();
		colProdClsId.setVisible(0);
		colProdClsId.setModel("STT_AST.PROD_CLS_ID");

		Column colProdCode = new Column();
		colProdCode.setModel("PROD_CLS.PROD_CLS_CODE");
		colProdCode.setEditable(false);

		Column colProdName = new Column();
		colProdName.setEditable(false);
		colProdName.setModel("PRODUCT.PROD_NAME");

		Column colColorId = new Column();
		colColorId.setModel("COLOR.COLOR_ID");
		colColorId.setVisible(0);

		Column colColorCode = new Column();
		colColorCode.setVisible(0);
		// This pick list finds COLOR_CODE in colorDataSet by matching this row's COLOR_ID, and the
		// name column below does the same for COLOR_NAME.
		colColorCode.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colColorCode.setModel("COLOR.COLOR_CODE");

		Column colColorName = new Column();
		colColorName.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colColorName.setModel("COLOR.COLOR_NAME");
		colColorName.setEditable(false);

		Column colEigenString = new Column();
		colEigenString.setVisible(0);
		colEigenString.setModel("STT_AST.EGN_STR");

		Column colSatId = new Column();
		colSatId.setVisible(0);
		colSatId.setModel("STT_AST.SAT_ID");

		Column colSatNumber = new Column();
		colSatNumber.setModel("SAT.SAT_NUM");
		colSatNumber.setEditable(false);

		Column colQtyDigit = new Column();
		colQtyDigit.setVisible(0);
		colQtyDigit.setModel("PROD_CLS.QTY_DIGIT");

		Column colSpecGroupId = new Column();
		colSpecGroupId.setVisible(0);
		colSpecGroupId.setModel("PROD_CLS.SPEC_GRP_ID");

		Column colUnitQuantity = new Column();
		colUnitQuantity.setModel("STT_AST.UNIT_QTY");
		colUnitQuantity.setEditable(false);

		Column colLocId = new Column();
		colLocId.setVisible(0);
		colLocId.setModel("STT_AST.LOC_ID");

		Column colLocNumber = new Column();
		colLocNumber.setModel("WAREH_LOC.LOC_NUM");
		colLocNumber.setEditable(false);

		Column colSpecId = new Column();
		colSpecId.setVisible(0);
		colSpecId.setModel("SPEC.SPEC_ID");

		Column colSpecCode = new Column();
		colSpecCode.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		colSpecCode.setVisible(0);
		colSpecCode.setModel("SPEC.SPEC_CODE");

		Column colSpecNumber = new Column();
		colSpecNumber.setCalcType(3);
		colSpecNumber.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		colSpecNumber.setVisible(0);
		colSpecNumber.setModel("SPEC.SPEC_NUM");

		Column colSpecName = new Column();
		colSpecName.setEditable(false);
		colSpecName.setCalcType(3);
		colSpecName.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		colSpecName.setModel("SPEC.SPEC_NAME");

		Column colEdition = new Column();
		colEdition.setModel("PRODUCT.EDITION");
		colEdition.setVisible(0);
		Column colEditionDesc = new Column();
		colEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		colEditionDesc.setEditable(false);
		// Unlike the other pick lists, this one matches editionDataSet's CODE against this row's
		// EDITION column to show DESCRIPTION.
		colEditionDesc.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		Column colQty = new Column();
		colQty.setModel("SAT_DTL.QTY");

		Column colExpBox = new Column();
		colExpBox.setEditable(false);
		colExpBox.setModel("STT_AST.EXPD_BOX");
		Column colActBox = new Column();
		colActBox.setEditable(false);
		colActBox.setModel("STT_AST.ACT_BOX");

		// These columns must include every name used in tdDataSet's key and value specs in
		// prepared, such as SPEC_GRP_ID, EXPD_BOX and ACT_BOX.
		dataSet.setColumns(new Column[] {
				colProdClsId, colProdCode, colProdName, colColorId, colQtyDigit,
				colColorCode, colColorName,
				colEigenString,
				colSpecGroupId, colSatId, colSatNumber, colUnitQuantity,
				colExpBox, colActBox,
				colLocId, colLocNumber,
				colSpecId, colSpecCode, colSpecNumber, colSpecName, colEdition,
				colEditionDesc, colQty });
		dataSet.open();

		tdDataSet = new TdDataSet();
		// Each row loaded into the spread view passes through TdDataSetLoadRowListener, which
		// fills COLOR_CODE and the spec fields.
		tdDataSet.addLoadRowListener(new TdDataSetLoadRowListener());
		tdDataSet.setDataSet(dataSet);

		this.setTitle(DataModel.getDefault().getCaption("STT_AST"));

		// Sized in row heights, so a 20-pixel row gives 800 by 360 pixels and the table scales
		// with the font.
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 40, listTable.getRowHeight() * 18));

		deleteButton.setVisible(false);
		newButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);

		// Also hides the toolbar component just after the cancel button, which relies on that
		// position in the base toolbar.
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
				false);

		spreadOutBox = new JCheckBox();
		// Enabled here so it can be clicked and ticked once the frame is prepared.
		spreadOutBox.setEnabled(true);
		spreadOutBox.addActionListener(spreadCheckListener);
		spreadOutBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		mainToolBar.add(spreadOutBox);

		mainToolBar.addSeparator();
		
		// Ticked by default, so the first refresh already shows only differences. Its caption is
		// the DISPLAY_ONLY pattern filled with the DIFFERENCE caption.
		differenceOnlyBox = new JCheckBox();
		differenceOnlyBox.setSelected(true);
		differenceOnlyBox.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("DISPLAY_ONLY"), DataModel.getDefault().getCaption(
				"DIFFERENCE")));
		mainToolBar.add(differenceOnlyBox);
	}

	/**
	 * Completes each row as tdDataSet loads it. COLOR_CODE comes from ColorHelper by COLOR_ID,
	 * then SpecHelper fills spec data from EGN_STR into the row using the QTY column.
	 */
	private class TdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int rowPosition, ReadWriteRow destinationRow) {
			try {
				// Fill in the color code.
				destinationRow.setString("COLOR_CODE", ColorHelper.getByColorId(
						destinationRow.getBigDecimal("COLOR_ID")).getField(
						"COLOR_CODE").getString());
			} catch (Exception ex) {
				// Leave the color code empty when it cannot be resolved.
			}

			// Fill in the spec.
			SpecHelper.fillInEigenString(destinationRow
					.getString("EGN_STR"), destinationRow, "QTY", true);
		}
	}

	/**
	 * Runs on every spread-out toggle, including the doClick in prepared. Pending edits are posted
	 * first because the bound data set is about to be swapped. If posting fails, the box is
	 * flipped back to undo the click, the error goes to the registered DataSetException listeners
	 * or is rethrown, and the view stays unchanged.
	 */
	private class ListSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
				try {
					listTable.getDataSet().post();
				} catch (DataSetException ex) {
					spreadOutBox.setSelected(!spreadOutBox.isSelected());
					if (DataSetException.getExceptionListeners() != null) {
						DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(dataSet, listTable, ex));
					} else {
						throw ex;
					}

					return;
				}

				// Ticked rebinds tdDataSet to dataSet and shows it; unticked detaches tdDataSet
				// and shows the flat dataSet directly.
				if (spreadOutBox.isSelected()) {
					tdDataSet.setDataSet(dataSet);
					listTable.setDataSet(tdDataSet);
				} else {
					tdDataSet.setDataSet(null);
					listTable.setDataSet(dataSet);
				}

				// Moves to the current row of the newly bound data set, so the table's cursor is
				// resynced after the swap.
				listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
		}
	}

}
