/*
 * Lets a user pick stock lines in one warehouse and bind them to a unit in a single server call,
 * or unbind them by sending no unit. The warehouse and unit are typed or picked into
 * headerDataSet, whose column listeners look them up on the server and fill in their ids and
 * names. Refresh turns the filter panel's conditions, plus a rule that stock on hand must be above
 * zero, into filterTree and loads the matching stock into the selectable list. Select moves rows
 * into the selected list after checking each row's BOX against its stock on hand. The execute
 * action sends the selected rows to the bind service and clears them once it succeeds. All server
 * work runs on one shared VisibleWireWorker, whose worker and handlers are set before each start
 * and cleared by the handler that runs.
 */
package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.client.WarehouseFrame;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.stock.intf.AssortedStock;
import com.jalratro.crosslink.logistics.stocktake.intf.AssortedStockUnitBind;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The frame only stays usable once its opening job has loaded the reference data and found the
 * UNIT_SAT_CONTROL_ENABLED parameter true; otherwise it closes itself right after opening.
 */
public class AssortedStockUnitBindFrame extends FunctionFrame {
    /**
     * Resource bundle named after this package plus ".Res"; it supplies the frame title, the
     * BINDED caption and the message for a box count outside the valid range.
     */
    private static ResourceBundle resources = ResourceBundle.getBundle(
    	AssortedStockUnitBindFrame.class.getPackage().getName() + ".Res");
	private JPanel bottomPanel;
	private JButton selectedDeleteButton;
	private JButton selectedClearButton;
	private JButton selectAllButton;
	private JButton selectButton;
	private JButton executeButton;
	private JLabel unselCountLabel;
	private JLabel unselCountCaption;
	private JPanel unselStatusPanel;
	private JPanel unselStatusLeftPanel;
	private JPanel unselSouthPanel;
	private JdbTable unselTable;
	private TableScrollPane unselTableScrollPane;
	private JdbTable selTable;
	private JPanel selStatusPanel;
	private JPanel selStatusLeftPanel;
	private JLabel selCountLabel;
	private JLabel selCountCaption;
	private JPanel selSouthPanel;
	private TableScrollPane selTableScrollPane;
	private JPanel unselPanel;
	private JPanel unselGridPanel;
	private JPanel selPanel;
	private JButton refreshButton;
	private JButton closeButton;
	private JPanel centerPanel;
	private JPanel optionPanel;
	private JLabel warehNumCaption;
	private JPanel warehNumPanel;
	private JdbTextField warehNumField;
	private JdbButton warehFindButton;
	private JLabel warehNameCaption;
	private JdbTextField warehNameField;
	private JRadioButton bindRadio;
	private JRadioButton unbindRadio;
	private JLabel unitNumCaption;
	private JdbTextField unitNumField;
	private JPanel unitNumPanel;
	private JdbButton unitFindButton;
	private JLabel unitNameCaption;
	private JdbTextField unitNameField;
	private DataSetFilterPanel unselFilterPanel;
	private JSplitPane mainSplitPane;
	private JToolBar mainToolBar;
	private JToolBar selToolBar;
	private JToolBar unselToolBar;
	/**
	 * Holds the warehouse and unit choice that Refresh and the execute action read; the listeners
	 * on WAREH_NUM and UNIT_NUM fill in the id and name columns.
	 */
	private StorageDataSet headerDataSet;
	/**
	 * Rows waiting to be sent by the execute action, shown through selTdDataSet.
	 */
	private StorageDataSet selStore;
	private TdDataSet selTdDataSet;
	/**
	 * Stock rows loaded by Refresh, shown through unselTdDataSet; the user enters each row's BOX
	 * here before selecting it.
	 */
	private StorageDataSet unselStore;
	private TdDataSet unselTdDataSet;
	/**
	 * Pick-list sources for the spec, color and edition lookup columns; they have no columns or
	 * rows until applyReferenceData loads them.
	 */
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet satDataSet;
	private StorageDataSet editionDataSet;

	/**
	 * Whether the current warehouse uses locations, taken from its LOC_ADOPTED field;
	 * applyFilterConditions, moveRow's item key and the refresh worker all depend on it.
	 */
	private boolean locAdopted;
	/**
	 * True from the start of Refresh until its hook, corrector or resumer runs, or until its
	 * filter step fails; the warehouse listener ignores input while it is set.
	 */
	private boolean refreshing = false;
	/**
	 * Read from a system parameter on the worker thread during opening; when it is false the
	 * opening hook closes the frame.
	 */
	private boolean unitSatControlEnabled;

	/**
	 * When checked, a successful execute opens the document it produced.
	 */
	private JCheckBox displayAfterCheckBox;

	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private ExecuteAction executeAction = new ExecuteAction();

	private SelectAction selectAction = new SelectAction();
	private SelectAllAction selectAllAction = new SelectAllAction();
	private SelectedDeleteAction selectedDeleteAction = new SelectedDeleteAction();
	private SelectedClearAction selectedClearAction = new SelectedClearAction();

	/**
	 * One worker shared by the opening job, Refresh and execute. Each of them sets its own worker
	 * and handlers before start, and each handler clears the hook, corrector and resumer before it
	 * does its own work.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Stays false until the opening job's permission check; updateActionStates requires it for
	 * every move action and for execute.
	 */
	private boolean hasPermission = false;
	/**
	 * Shared by two users: applyFilterConditions builds the stock query in it, and the execute
	 * hook later rebuilds it as the query that opens the generated document.
	 */
	private ConditionTree filterTree = new ConditionTree();
	/**
	 * Handoff from the warehouse chooser to the WAREH_NUM listener, which also keeps its looked-up
	 * record here while it validates; the listener clears it in every case.
	 */
	private Record warehRecord = null;
	/**
	 * The same kind of handoff for the unit chooser and the UNIT_NUM listener.
	 */
	private Record unitRecord = null;

	/**
	 * Builds the widgets and then loads the saved filter settings for the selectable list;
	 * reference data and permissions are fetched later, in internalFrameOpened.
	 */
	public AssortedStockUnitBindFrame() {
		setBounds(0, 0, 720, 540);

		// Closing is left to ThisInternalFrameListener, which may ask about pending selected rows
		// before it disposes the frame.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());

		// An exception while building the widgets is only printed, and construction carries on.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The filter configuration is keyed by class name plus panel name, for example
		// "com/jalratro/.../AssortedStockUnitBindFrame#unselectedFilterPanel". Renaming either
		// one loses the saved filters.
		unselFilterPanel.loadConfig(unselStore,
				AssortedStockUnitBindFrame.class.getName().replace('.', '/')
						+ "#" + unselFilterPanel.getName());

		// pack resizes the frame to its preferred size, so only the 0,0 position from setBounds
		// remains.
		pack();
	}

	/**
	 * Rebuilds filterTree for the next refresh. The panel's conditions are split off as a subtree,
	 * the tree is reset to an AND root holding the stock rule, and then the subtree is attached
	 * below it. Before the subtree is attached, a LOC_NUM condition is removed when the warehouse
	 * has no locations, and an IS_SL_ITMD condition is replaced by an EGN_STR condition. Any
	 * exception reaches RefreshAction, which shows it and cancels the refresh.
	 */
	private void applyFilterConditions() throws Exception {
		unselFilterPanel.buildFilterTree(filterTree);

		// With no panel conditions, subTree stays null and only the stock rule is sent; otherwise
		// the subtree is taken from the current root before setRoot below replaces that root.
		ConditionTree subTree = filterTree.isEmpty() ? null : filterTree
				.derive(filterTree.getRoot());

		filterTree.setRoot(new ConditionJointNode("AND"));

		if (subTree != null) {
			ArrayList nodes = subTree.getNodes();
			// Stop once both LOC_NUM and IS_SL_ITMD are handled; LOC_NUM needs no handling when locations are adopted
			int count = locAdopted ? 1 : 0;

			for (int i = 0; i < nodes.size(); i++) {
				if (nodes.get(i) instanceof ConditionLeafNode) {
					ConditionLeafNode node = (ConditionLeafNode) nodes.get(i);

					// When locAdopted is true, a LOC_NUM condition stays in the subtree and count
					// already starts at 1, so only the IS_SL_ITMD branch can end the loop. With
					// locAdopted false and both conditions present, count goes from 0 to 1 to 2
					// and the loop breaks after the second one.
					if (node.name.equals("LOC_NUM")) {
						if (!locAdopted) {
							nodes.remove(i);
						}

						if (!locAdopted && ++count == 2) {
							break;
						}
					} else if (node.name.equals("IS_SL_ITMD")) {
						ConditionLeafNode node1;

						// A true IS_SL_ITMD value becomes an EGN_STR LK condition on "@", and a
						// false one an EGN_STR NK condition on "@". The new leaf is appended under
						// the subtree's root, so it joins the panel's other conditions.
						node1 = new ConditionLeafNode("EGN_STR",
								22, BoolStr
										.getBoolean(node.getString()) ? "LK"
										: "NK");
						node1.setString("@");
						subTree.addChildLast(subTree.getRoot(), node1);
						nodes.remove(i);

						if (++count == 2) {
							break;
						}
					}
				}
			}
		}

		// 库存量>0
		ConditionLeafNode node = new ConditionLeafNode("STK_ON_HAND",
				101, ">");
		node.setExpression("0");
		// The stock rule is added first and the panel subtree second, both under the AND root, so
		// a row is listed only if it meets the stock rule and all of the panel's conditions.
		filterTree.addChildLast(filterTree.getRoot(), node);

		if (subTree != null) {
			filterTree.addChildLast(filterTree.getRoot(), subTree, subTree
					.getRoot());
		}

		filterTree.shear();
	}

	/**
	 * Runs on the worker thread as part of the opening job. Its result is only read by
	 * updateActionStates, which turns off every move action and execute when the permission is
	 * absent.
	 */
	private void checkUserPermission() throws Exception {
		VariantHolder valid = new VariantHolder();

		hasPermission = SysUserPaHelper.validate(null,
				"ASSORTED_STOCK_UNIT_BIND", Global.UNKNOWN_ID, valid);
	}

	/**
	 * Builds the datasets before the widgets, because the text fields, tables and pick lists bind
	 * to them by column name. selStore and unselStore define the same stock columns in the same
	 * order, and unselStore adds IS_SL_ITMD, so the row copies in moveRow line up.
	 */
	private void initComponents() throws Exception {
		this.satDataSet = new StorageDataSet();
		this.headerDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		Column column;
		column = new Column();
		column.setModel("SAN.WAREH_ID");
		Column column1;
		column1 = new Column();
		column1.setCharacterCase(CharacterCase.upperCase);
		// The custom editor opens the warehouse chooser, and the change listener validates
		// whatever is typed or picked.
		column1.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
		column1.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
		column1.setModel("WAREH.WAREH_NUM");
		Column column2;
		column2 = new Column();
		column2.setModel("WAREH.WAREH_NAME");
		Column column3;
		column3 = new Column();
		column3.setVisible(0);
		column3.setModel("SAN.UNIT_ID");
		Column column4;
		column4 = new Column();
		column4.setModel("SYS_UNIT_OWNER.UNIT_NUM");
		// Made custom-editable so the find button can open the unit chooser.
		column4.setCustomEditable(true);
		column4.addColumnCustomEditListener(new OptionDataSetUnitCodeColumnCustomEditListener());
		column4.addColumnChangeListener(new OptionDataSetUnitCodeColumnChangeListener());
		Column column5;
		column5 = new Column();
		column5.setModel("SYS_UNIT.UNIT_NAME");
		this.headerDataSet.setColumns(new Column[] {
				column,
				column1,
				column2,
				column3,
				column4,
				column5 });
		// Opened before any widget is bound to it.
		this.headerDataSet.open();
		this.colorDataSet = new StorageDataSet();
		this.selStore = new StorageDataSet();
		// The selected list cannot be edited, so the BOX that was checked when a row was moved is
		// the value that execute sends.
		this.selStore.setEditable(false);
		Column column7;
		column7 = new Column();
		column7.setModel("SAN_BXI.LOC_ID");
		column7.setVisible(0);
		Column column8;
		column8 = new Column();
		column8.setModel("WAREH_LOC.LOC_NUM");
		Column column9;
		column9 = new Column();
		column9.setModel("WAREH_LOC.LOC_NAME");
		Column column10;
		column10 = new Column();
		column10.setModel("BOX.PROD_CLS_ID");
		column10.setVisible(0);
		Column column11;
		column11 = new Column();
		column11.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column12;
		column12 = new Column();
		column12.setModel("PROD_CLS.PROD_NAME");
		Column column13;
		column13 = new Column();
		column13.setModel("BOX.COLOR_ID");
		column13.setVisible(0);
		Column column14;
		column14 = new Column();
		column14.setModel("COLOR.COLOR_CODE");
		column14.setEditable(false);
		// COLOR_CODE is looked up in colorDataSet through the row's COLOR_ID, so codes only show
		// once applyReferenceData has loaded colorDataSet.
		column14.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column14.setCalcType(3);
		Column column15;
		column15 = new Column();
		column15.setModel("COLOR.COLOR_NAME");
		column15.setEditable(false);
		column15.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		column15.setCalcType(3);
		Column column16;
		column16 = new Column();
		column16.setModel("PRODUCT.EDITION");
		column16.setVisible(0);
		Column column17;
		column17 = new Column();
		column17.setModel("SYS_CODE_DESC.EDITION_DESC");
		column17.setEditable(false);
		// The edition description is looked up in editionDataSet, whose CODE column is matched
		// against the row's EDITION.
		column17.setPickList(new PickListDescriptor(this.editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		Column column18;
		column18 = new Column();
		column18.setModel("BOX.EGN_STR");
		column18.setVisible(0);
		Column column19;
		column19 = new Column();
		column19.setModel("BOX.SAT_ID");
		column19.setVisible(0);
		Column column20;
		column20 = new Column();
		column20.setModel("SAT.SAT_NUM");
		Column column21;
		column21 = new Column();
		column21.setVisible(0);
		column21.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column22;
		column22 = new Column();
		column22.setModel("SPEC.SPEC_ID");
		// Renamed to BLK_SPEC_ID because SPEC.SPEC_ID is used again further down for the SPEC_ID
		// column; the load-row listeners fill the BLK columns from EGN_STR.
		column22.setColumnName("BLK_SPEC_ID");
		column22.setVisible(0);
		Column column23;
		column23 = new Column();
		column23.setModel("SPEC.SPEC_NUM");
		column23.setColumnName("BLK_SPEC_NUM");
		column23.setVisible(0);
		Column column24;
		column24 = new Column();
		column24.setModel("SPEC.SPEC_NAME");
		column24.setColumnName("BLK_SPEC_NAME");
		column24.setEditable(false);
		// The spec name is looked up through BLK_SPEC_ID, which the load-row listeners set only
		// for rows whose SAT_ID is the unknown id.
		column24.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
		column24.setVisible(0);
		Column column25;
		column25 = new Column();
		column25.setVisible(0);
		column25.setModel("SPEC.SPEC_ID");
		Column column26;
		column26 = new Column();
		column26.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column26.setVisible(0);
		column26.setModel("SPEC.SPEC_NUM");
		Column column27;
		column27 = new Column();
		column27.setModel("EGN_TBL_DTL.QTY");
		Column column28;
		column28 = new Column();
		column28.setModel("BXI_UNIT.BXI_UNIT_CODE");
		Column column29;
		column29 = new Column();
		column29.setModel("BXI_UNIT.BXI_UNIT_NAME");
		Column column30;
		column30 = new Column();
		column30.setModel("SAN_BXI.UNIT_QTY");
		column30.setVisible(0);
		Column column31;
		column31 = new Column();
		column31.setModel("WAREH_AST.STK_ON_HAND");
		Column column32;
		column32 = new Column();
		column32.setModel("SAN_BXI.BOX");
		this.selStore.setColumns(new Column[] {
				column7,
				column8,
				column9,
				column10,
				column11,
				column12,
				column13,
				column14,
				column15,
				column16,
				column17,
				column18,
				column19,
				column20,
				column21,
				column22,
				column23,
				column24,
				column25,
				column26,
				column27,
				column28,
				column29,
				column30,
				column31,
				column32 });
		this.selStore.open();
		// Same column layout as selStore, but editable as a dataset, with read-only settings on
		// each lookup and stock column instead.
		this.unselStore = new StorageDataSet();
		Column column33;
		column33 = new Column();
		column33.setModel("SAN_BXI.LOC_ID");
		column33.setVisible(0);
		Column column34;
		column34 = new Column();
		column34.setEditable(false);
		column34.setModel("WAREH_LOC.LOC_NUM");
		Column column35;
		column35 = new Column();
		column35.setEditable(false);
		column35.setModel("WAREH_LOC.LOC_NAME");
		Column column36;
		column36 = new Column();
		column36.setModel("BOX.PROD_CLS_ID");
		column36.setVisible(0);
		Column column37;
		column37 = new Column();
		column37.setModel("PROD_CLS.PROD_CLS_CODE");
		column37.setEditable(false);
		Column column38;
		column38 = new Column();
		column38.setModel("PROD_CLS.PROD_NAME");
		column38.setEditable(false);
		Column column39;
		column39 = new Column();
		column39.setModel("BOX.COLOR_ID");
		column39.setVisible(0);
		Column column40;
		column40 = new Column();
		column40.setModel("COLOR.COLOR_CODE");
		column40.setEditable(false);
		column40.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column40.setCalcType(3);
		Column column41;
		column41 = new Column();
		column41.setModel("COLOR.COLOR_NAME");
		column41.setEditable(false);
		column41.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		column41.setCalcType(3);
		Column column42;
		column42 = new Column();
		column42.setModel("PRODUCT.EDITION");
		column42.setVisible(0);
		Column column43;
		column43 = new Column();
		column43.setModel("SYS_CODE_DESC.EDITION_DESC");
		column43.setEditable(false);
		column43.setPickList(new PickListDescriptor(this.editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		Column column44;
		column44 = new Column();
		column44.setVisible(0);
		// Present only in unselStore, as a column to filter on; applyFilterConditions rewrites a
		// condition on it into an EGN_STR condition before the tree reaches the server.
		column44.setModel("PSC.IS_SL_ITMD");
		column44.setCaption(resources.getString("BINDED"));
		Column column45;
		column45 = new Column();
		column45.setModel("BOX.EGN_STR");
		column45.setVisible(0);
		Column column46;
		column46 = new Column();
		column46.setModel("BOX.SAT_ID");
		column46.setVisible(0);
		Column column47;
		column47 = new Column();
		column47.setModel("SAT.SAT_NUM");
		column47.setEditable(false);
		Column column48;
		column48 = new Column();
		column48.setVisible(0);
		column48.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column49;
		column49 = new Column();
		column49.setModel("SPEC.SPEC_ID");
		column49.setColumnName("BLK_SPEC_ID");
		column49.setVisible(0);
		Column column50;
		column50 = new Column();
		column50.setModel("SPEC.SPEC_NUM");
		column50.setColumnName("BLK_SPEC_NUM");
		column50.setVisible(0);
		Column column51;
		column51 = new Column();
		column51.setModel("SPEC.SPEC_NAME");
		column51.setColumnName("BLK_SPEC_NAME");
		column51.setEditable(false);
		column51.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
		column51.setVisible(0);
		Column column52;
		column52 = new Column();
		column52.setVisible(0);
		column52.setModel("SPEC.SPEC_ID");
		Column column53;
		column53 = new Column();
		column53.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column53.setVisible(0);
		column53.setModel("SPEC.SPEC_NUM");
		Column column54;
		column54 = new Column();
		column54.setModel("EGN_TBL_DTL.QTY");
		column54.setEditable(false);
		Column column55;
		column55 = new Column();
		column55.setModel("BXI_UNIT.BXI_UNIT_CODE");
		column55.setEditable(false);
		Column column56;
		column56 = new Column();
		column56.setEditable(false);
		column56.setModel("BXI_UNIT.BXI_UNIT_NAME");
		Column column57;
		column57 = new Column();
		column57.setModel("SAN_BXI.UNIT_QTY");
		column57.setVisible(0);
		Column column58;
		column58 = new Column();
		column58.setEditable(false);
		column58.setModel("WAREH_AST.STK_ON_HAND");
		Column column59;
		column59 = new Column();
		// Unlike the lookup and stock columns above, BOX is not made read-only: the user types the
		// box count here, and moveRow rejects it unless it is above zero and no more than
		// STK_ON_HAND.
		column59.setModel("SAN_BXI.BOX");
		this.unselStore.setColumns(new Column[] {
				column33,
				column34,
				column35,
				column36,
				column37,
				column38,
				column39,
				column40,
				column41,
				column42,
				column43,
				column44,
				column45,
				column46,
				column47,
				column48,
				column49,
				column50,
				column51,
				column52,
				column53,
				column54,
				column55,
				column56,
				column57,
				column58,
				column59 });
		this.unselStore.open();

		this.setTitle(resources.getString("ASSORTED_STOCK_UNIT_BIND"));
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.setClosable(true);

		mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(mainToolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// The text is cleared after setAction so the button shows only the action's icon, with its
		// caption left as the tooltip; the same pattern is used for every toolbar button.
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();

		executeButton = new JButton();
		executeButton.setAction(executeAction);
		executeButton.setText("");
		mainToolBar.add(executeButton);

		// Placed between the execute button and the check box, with a filler cell of weight 1.0 in
		// its grid.
		JPanel jPanel12 = new JPanel();
		GridBagLayout gridBagLayout14 = new GridBagLayout();
		gridBagLayout14.columnWidths = new int[] { 5, 0, 0 };
		jPanel12.setLayout(gridBagLayout14);
		mainToolBar.add(jPanel12);
		displayAfterCheckBox = new JCheckBox();
		displayAfterCheckBox.setText(DataModel.getDefault().getCaption("DISPLAY_AFTER_GENERATED"));
		mainToolBar.add(displayAfterCheckBox);

		jPanel12.add(new JPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);

		optionPanel = new JPanel();
		GridBagLayout gridBagLayout5 = new GridBagLayout();
		gridBagLayout5.rowHeights = new int[] { 0, 5 };
		// Spacer columns of 5 pixels at 0, 3, 6, 9, 12 and 15 separate the caption and field
		// pairs, which are placed below at gridx 1-2, 4-5, 7-8, 10-11 and 13-14.
		gridBagLayout5.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5, 0, 0, 5 };
		optionPanel.setLayout(gridBagLayout5);
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(optionPanel, BorderLayout.NORTH);

		warehNumCaption = new JLabel();
		warehNumCaption.setForeground(SystemColor.activeCaption);
		warehNumCaption.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NUM"));
		optionPanel.add(warehNumCaption, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		optionPanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		warehNumField = new JdbTextField();
		warehNumField.setDataSet(headerDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumField.setColumns(15);
		warehNumPanel.add(warehNumField);

		warehFindButton = new JdbButton();
		warehFindButton.setDataSet(headerDataSet);
		warehFindButton.setColumnName("WAREH_NUM");
		warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		warehNumPanel.add(warehFindButton, BorderLayout.EAST);

		warehNameCaption = new JLabel();
		warehNameCaption.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NAME"));
		optionPanel.add(warehNameCaption, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		warehNameField = new JdbTextField();
		warehNameField.setDataSet(headerDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setEditable(false);
		warehNameField.setColumns(15);
		optionPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// The group makes bind and unbind exclusive; bind starts selected, so execute requires a
		// unit by default.
		ButtonGroup group = new ButtonGroup();

		bindRadio = new JRadioButton();
		group.add(bindRadio);
		bindRadio.setSelected(true);
		bindRadio.addItemListener(new BindRadioItemAction());
		bindRadio.setText(DataModel.getDefault().getCaption("BIND"));
		optionPanel.add(bindRadio, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		unbindRadio = new JRadioButton();
		group.add(unbindRadio);
		unbindRadio.setText(DataModel.getDefault().getCaption("UNBIND"));
		unbindRadio.addItemListener(new UnbindRadioItemAction());
		optionPanel.add(unbindRadio, new GridBagConstraints(8, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		unitNumCaption = new JLabel();
		unitNumCaption.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT_OWNER.UNIT_NUM"));
		optionPanel.add(unitNumCaption, new GridBagConstraints(10, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unitNumPanel = new JPanel();
		unitNumPanel.setLayout(new BorderLayout());
		optionPanel.add(unitNumPanel, new GridBagConstraints(11, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		unitNumField = new JdbTextField();
		unitNumField.setColumns(10);
		unitNumField.setDataSet(headerDataSet);
		unitNumField.setColumnName("UNIT_NUM");
		unitNumPanel.add(unitNumField);

		unitFindButton = new JdbButton();
		unitFindButton.setDataSet(headerDataSet);
		unitFindButton.setColumnName("UNIT_NUM");
		unitFindButton.setMargin(new Insets(0, 0, 0, 0));
		unitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		unitNumPanel.add(unitFindButton, BorderLayout.EAST);

		unitNameCaption = new JLabel();
		unitNameCaption.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.UNIT_NAME"));
		optionPanel.add(unitNameCaption, new GridBagConstraints(13, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unitNameField = new JdbTextField();
		unitNameField.setDataSet(headerDataSet);
		unitNameField.setColumnName("UNIT_NAME");
		unitNameField.setColumns(20);
		unitNameField.setEditable(false);
		optionPanel.add(unitNameField, new GridBagConstraints(14, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		mainSplitPane = new JSplitPane();
		mainSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		// An equal resize weight gives each list half of any extra width; the selected list is on
		// the left and the selectable list on the right.
		mainSplitPane.setResizeWeight(0.5);
		mainSplitPane.setOneTouchExpandable(true);
		centerPanel.add(mainSplitPane, BorderLayout.CENTER);

		selPanel = new JPanel();
		selPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SELECTED_LIST"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		selPanel.setLayout(new BorderLayout());
		mainSplitPane.setLeftComponent(selPanel);

		selToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		selPanel.add(selToolBar, BorderLayout.NORTH);

		selectedDeleteButton = new JButton();
		selectedDeleteButton.setAction(selectedDeleteAction);
		selectedDeleteButton.setText("");
		selToolBar.add(selectedDeleteButton);
		selectedClearButton = new JButton();
		selectedClearButton.setAction(selectedClearAction);
		selectedClearButton.setText("");
		selToolBar.add(selectedClearButton);

		selTableScrollPane = new TableScrollPane();
		selPanel.add(selTableScrollPane, BorderLayout.CENTER);
		selTable = new JdbTable();
		selTable.setName("selTable");
		// The preferred size is 20 by 15 row heights; for example, a 16-pixel row gives 320 by 240
		// pixels.
		selTableScrollPane.setPreferredSize(new Dimension(selTable.getRowHeight() * 20, selTable
				.getRowHeight() * 15));
		selTableScrollPane.setViewportView(selTable);

		// The tables show the Td wrappers rather than the stores, so moves, counts and saves all
		// go through selTdDataSet and unselTdDataSet; the listener is added before setDataSet.
		this.selTdDataSet = new TdDataSet();
		this.selTdDataSet.addLoadRowListener(new SelTdDataSetLoadRowListener());
		this.selTdDataSet.setDataSet(selStore);
		selTable.setDataSet(this.selTdDataSet);

		selSouthPanel = new JPanel();
		selSouthPanel.setLayout(new BorderLayout());
		selPanel.add(selSouthPanel, BorderLayout.SOUTH);

		selStatusLeftPanel = new JPanel();
		selStatusLeftPanel.setLayout(new FlowLayout());
		selSouthPanel.add(selStatusLeftPanel);

		selStatusPanel = new JPanel();
		selStatusPanel.setLayout(new FlowLayout());
		selSouthPanel.add(selStatusPanel, BorderLayout.EAST);

		selCountCaption = new JLabel();
		selStatusPanel.add(selCountCaption);
		selCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));

		selCountLabel = new JLabel();
		selStatusPanel.add(selCountLabel);
		selCountLabel.setText("0");

		unselPanel = new JPanel();
		unselPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SELECTABLE_LIST"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		unselPanel.setLayout(new BorderLayout());
		mainSplitPane.setRightComponent(unselPanel);

		unselToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		unselPanel.add(unselToolBar, BorderLayout.NORTH);

		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		unselToolBar.add(refreshButton);
		unselToolBar.addSeparator();

		selectButton = new JButton();
		selectButton.setAction(selectAction);
		selectButton.setText("");
		unselToolBar.add(selectButton);

		selectAllButton = new JButton();
		selectAllButton.setAction(selectAllAction);
		selectAllButton.setText("");
		unselToolBar.add(selectAllButton);

		unselGridPanel = new JPanel();
		GridBagLayout gridBagLayout6 = new GridBagLayout();
		gridBagLayout6.rowHeights = new int[] { 0, 5, 0, 0 };
		unselGridPanel.setLayout(gridBagLayout6);
		unselPanel.add(unselGridPanel, BorderLayout.CENTER);

		unselFilterPanel = new DataSetFilterPanel();
		// This name is part of the key under which the constructor loads saved filter settings.
		unselFilterPanel.setName("unselectedFilterPanel");
		unselFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("FILTER_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		unselGridPanel.add(unselFilterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		unselTableScrollPane = new TableScrollPane();
		unselGridPanel.add(unselTableScrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		unselTable = new JdbTable();
		unselTable.setName("unselTable");
		unselTableScrollPane.setPreferredSize(new Dimension(unselTable.getRowHeight() * 20, unselTable
				.getRowHeight() * 15));
		unselTableScrollPane.setViewportView(unselTable);

		this.unselTdDataSet = new TdDataSet();
		this.unselTdDataSet.addLoadRowListener(new UnselTdDataSetLoadRowListener());
		this.unselTdDataSet.setDataSet(unselStore);
		unselTable.setDataSet(this.unselTdDataSet);

		unselSouthPanel = new JPanel();
		unselSouthPanel.setLayout(new BorderLayout());
		unselPanel.add(unselSouthPanel, BorderLayout.SOUTH);

		unselStatusLeftPanel = new JPanel();
		unselStatusLeftPanel.setLayout(new FlowLayout());
		unselSouthPanel.add(unselStatusLeftPanel);

		unselStatusPanel = new JPanel();
		unselStatusPanel.setLayout(new FlowLayout());
		unselSouthPanel.add(unselStatusPanel, BorderLayout.EAST);

		unselCountCaption = new JLabel();
		unselCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		unselStatusPanel.add(unselCountCaption);

		unselCountLabel = new JLabel();
		unselCountLabel.setText("0");
		unselStatusPanel.add(unselCountLabel);

		// Left empty here; internalFrameOpened hands it to the wire worker together with
		// centerPanel.
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Moves every row of source through repeated moveRow calls. The count is read once before the
	 * loop, because each moveRow deletes a source row. If moveRow throws for an invalid BOX, the
	 * loop stops there and the rows already moved stay in the target. An empty source does
	 * nothing.
	 */
	private void moveAllRows(DataSet source, DataSet target) {
		int rowCount = source.getRowCount();
		if (rowCount > 0) {
			source.first();
			for (int i = 0; i < rowCount; i++) {
				moveRow(source, target);
				source.next();
			}
			return;
		}
	}

	/**
	 * Moves the current row of source into target, or merges it into a target row for the same
	 * item, then deletes it from source and updates the action states. Only moves out of the
	 * selectable list check BOX. For example, BOX 5 with STK_ON_HAND 3, or BOX 0, throws
	 * MSG_BOX_EXCEED_VALID_RANGE before anything has moved.
	 */
	private void moveRow(DataSet source, DataSet target) {
		// Posting first commits a pending edit, such as a BOX just typed into the grid, so the
		// check below reads the new value.
		source.post();
		DataRow sourceRow = new DataRow(source);
		DataRow targetRow = new DataRow(target);
		int rowCount = source.getRowCount();
		// Items match on class, color, edition and EGN_STR, plus location when the warehouse uses
		// locations; the same item in two locations therefore stays as two rows.
		DataRow keyRow = new DataRow(target,
				locAdopted ? new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "LOC_ID" }
						: new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
		if (rowCount > 0) {
			source.getDataRow(sourceRow);
			// unselTable shows unselTdDataSet, so this check applies to Select and Select All but
			// not to Delete or Clear.
			if (source == unselTable.getDataSet() && (source.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) <= 0
					|| source.getBigDecimal("BOX").compareTo(source.getBigDecimal("STK_ON_HAND")) > 0)) {
				throw new RuntimeException(resources.getString("MSG_BOX_EXCEED_VALID_RANGE"));
			}
			if (locAdopted) {
				keyRow.setBigDecimal("LOC_ID", source.getBigDecimal("LOC_ID"));
			}
			keyRow.setString("EGN_STR", source.getString("EGN_STR"));
			keyRow.setBigDecimal("PROD_CLS_ID", source.getBigDecimal("PROD_CLS_ID"));
			keyRow.setBigDecimal("COLOR_ID", source.getBigDecimal("COLOR_ID"));
			keyRow.setString("EDITION", source.getString("EDITION"));
			// An existing row for the same item only takes the stock on hand
			if (target.locate(keyRow, Locate.FIRST)) {
				target.setBigDecimal("STK_ON_HAND", source.getBigDecimal("STK_ON_HAND"));
			} else {
				// A new item brings over the whole source row, including the BOX the user entered.
				sourceRow.copyTo(targetRow);
				target.addRow(targetRow);
				target.last();
			}
			// The source row is deleted only after the target has taken the new row or the merged
			// stock value.
			source.deleteRow();
		}
		// Both sides are posted so the row counts are current when updateActionStates reads them.
		source.post();
		target.post();
		updateActionStates();
	}

	/**
	 * Runs on the worker thread and gathers the pick-list sources and spec settings into an array
	 * for applyReferenceData: slot 1 holds colors, 2 edition codes, 3 SAT, 4 specs, 5 spec values,
	 * 6 spec captions and 7 the default spec number.
	 */
	private Object loadReferenceData() throws Exception {
		Object[] data = new Object[8];
		data[1] = ColorHelper.getRecordSet();
		data[2] = SysCodeHelper.getRecordSet("EDITION");
		data[3] = SatHelper.getRecordSet();
		data[4] = SpecHelper.getRecordSet();
		data[5] = SpecHelper.getSpecValues();
		data[6] = SpecHelper.getSpecCaptions();
		data[7] = SpecHelper.getDefaultSpecNumber();
		// This parameter decides whether the frame stays open; internalFrameOpened closes the
		// frame when it is false.
		unitSatControlEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("UNIT_SAT_CONTROL_ENABLED"));
		return data;
	}

	/**
	 * Runs in the opening hook on the event thread. It loads the four pick-list datasets, then
	 * gives both tables and both Td datasets the same spec header grouping, key columns, QTY value
	 * column and SPEC_NUM expanded key. The two setups must stay identical, because moveRow copies
	 * rows between them. A wrong type in any slot throws, and the hook then closes the frame.
	 */
	private void applyReferenceData(Object result) {
		Object[] data = (Object[]) result;
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) data[1]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) data[2]);
		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) data[3]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) data[4]);
		unselTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		unselTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		unselTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		unselTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		unselTdDataSet.setKeyColumns(new String[] { "LOC_NUM=LOC_ID;LOC_NAME",
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME",
				"COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID", "*=STK_ON_HAND;BOX" });
		unselTdDataSet.setValueColumns(new String[] { "QTY=#S" });
		unselTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
		// The expanded key values, captions and default come from slots 5, 6 and 7 of the loaded
		// array.
		unselTdDataSet.setExpandedKeyValues((ArrayList) data[5]);
		unselTdDataSet.setExpandedKeyCaptions((HashMap) data[6]);
		unselTdDataSet.setExpandedKeyName("SPEC_NUM");
		unselTdDataSet.setDefaultExpandedKeyValue((Variant) data[7]);
		selTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		selTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		selTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		selTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		selTdDataSet.setKeyColumns(new String[] { "LOC_NUM=LOC_ID;LOC_NAME",
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME",
				"COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID", "*=STK_ON_HAND;BOX" });
		selTdDataSet.setValueColumns(new String[] { "QTY=#S" });
		selTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
		selTdDataSet.setExpandedKeyValues((ArrayList) data[5]);
		selTdDataSet.setExpandedKeyCaptions((HashMap) data[6]);
		selTdDataSet.setExpandedKeyName("SPEC_NUM");
		selTdDataSet.setDefaultExpandedKeyValue((Variant) data[7]);
	}

	/**
	 * Enables the move and execute actions and refreshes both row counts. Off the event thread it
	 * returns at once, so a call from a worker thread never touches the actions or labels.
	 */
	private void updateActionStates() {
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}
		// Both flags need the permission: selecting needs selectable rows, while deleting,
		// clearing and executing need selected rows. For example, with the permission, 3
		// selectable rows and 0 selected rows, only Select and Select All are enabled.
		boolean canSelect = hasPermission && unselTable.getDataSet().getRowCount() > 0;
		boolean canDeselect = hasPermission && selTable.getDataSet().getRowCount() > 0;
		selectAction.setEnabled(canSelect);
		selectAllAction.setEnabled(canSelect);
		selectedDeleteAction.setEnabled(canDeselect);
		selectedClearAction.setEnabled(canDeselect);
		if (selTable.getDataSet().isOpen()) {
			// A closed dataset shows a count of 0 instead of being asked for its rows.
			selCountLabel.setText(Integer.toString(selTable.getDataSet().getRowCount()));
		} else {
			selCountLabel.setText("0");
		}
		executeAction.setEnabled(canDeselect);
		if (unselTable.getDataSet().isOpen()) {
			unselCountLabel.setText(Integer.toString(unselTable.getDataSet().getRowCount()));
		} else {
			unselCountLabel.setText("0");
		}
	}

	/**
	 * Reopens the unit field and finder when bind is chosen; the unit that unbind cleared is not
	 * restored.
	 */
	private class BindRadioItemAction implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (bindRadio.isSelected()) {
				unitNumField.setEditable(true);
				unitFindButton.setEnabled(true);
			}
		}
	}

	/**
	 * Uses the CLOSE caption as both label and tooltip, plus the close icon outside design time.
	 */
	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Closing goes through the same listener as the frame's close box, so pending selected
			// rows still bring up the prompt.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Sends the selected rows to the bind service for the header's warehouse and unit. On success
	 * the hook empties the selected list, reports completion and can open the generated document.
	 */
	private class ExecuteAction extends AbstractAction {
		public ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
		}

		public void actionPerformed(ActionEvent e) {
			// A click while the worker is busy, or while the selected dataset is closed, is
			// ignored.
			if (selTable.getDataSet().isOpen() && wireWorker.isIdle()) {
				if (headerDataSet.isNull("WAREH_NUM")) {
					throw new ColumnRequiredException(headerDataSet.getColumn("WAREH_NUM"));
				}
				// Unbinding needs only a warehouse; binding also needs a unit.
				if (bindRadio.isSelected() && headerDataSet.isNull("UNIT_NUM")) {
					throw new ColumnRequiredException(headerDataSet.getColumn("UNIT_NUM"));
				}
				RecordSet records = new RecordSet();
				// The selected rows are copied into a record set on the event thread before the
				// worker starts, so the worker does not read the dataset.
				DataSetHelper.saveToRecordSet(selTdDataSet, records, true, null);
				class ExecuteHook implements WireWorker.Hook {
					public void hook(Object result) {
						// The handlers are cleared first so they cannot fire again for the next
						// job on the shared worker.
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						// Removes the rows the server has just accepted, leaving the selected list
						// empty for the next batch.
						selStore.empty();
						selStore.reset();
						selStore.mergeChanges(false);
						updateActionStates();
						JOptionPane.showMessageDialog(AssortedStockUnitBindFrame.this,
								DataModel.getDefault().getSentence("MSG_DONE"),
								getTitle(), 1);
						// Open the generated document: result holds the unit id and the document number
						if (displayAfterCheckBox.isSelected() && result != null) {
							Object[] values = (Object[]) result;
							// filterTree is reused for the document query; the next Refresh
							// rebuilds it through applyFilterConditions.
							filterTree.clear();
							filterTree.setRoot(new ConditionJointNode("AND"));
							// The document is found by its number in slot 1 of the result and its
							// unit id in slot 0.
							ConditionLeafNode node = new ConditionLeafNode("SAN_NUM", 22, "=");
							node.setString((String) values[1]);
							filterTree.addChildLast(filterTree.getRoot(), node);
							ConditionLeafNode node1 = new ConditionLeafNode("UNIT_ID", 1, "=");
							node1.setNumber((BigDecimal) values[0]);
							filterTree.addChildLast(filterTree.getRoot(), node1);
							DocHelper.show(AssortedStockUnitBindFrame.this, "SAN", filterTree);
						}
					}
				}
				wireWorker.setHook(new ExecuteHook());
				class ExecuteWorker implements WireWorker.Worker {
					public Object work() throws Throwable {
						VariantHolder errorMessage = new VariantHolder();
						VariantHolder result = new VariantHolder();
						// Unbinding passes a null unit id; the third argument is null in both
						// cases.
						if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
								.newStub(AssortedStockUnitBind.class)
								.bind(headerDataSet.getBigDecimal("WAREH_ID"),
										unbindRadio.isSelected() ? null
												: headerDataSet.getBigDecimal("UNIT_ID"),
										null, records, result, errorMessage)) {
							// A false return becomes a RemoteException that carries the server's
							// message instead of a result.
							throw new RemoteException((String) errorMessage.value);
						}
						return result.value;
					}
				}
				wireWorker.setWorker(new ExecuteWorker());
				wireWorker.start();
				return;
			}
		}
	}

	/**
	 * Validates a unit number typed or picked into the header. An empty entry clears the unit.
	 * Otherwise the unit is looked up for the current owner, unless the chooser has just cached a
	 * record with the same number, and then UNIT_ID and UNIT_NAME are filled in from that record.
	 * A failed lookup throws with the server's message and the entry is refused.
	 */
	private class OptionDataSetUnitCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception, DataSetException {
			if (value.getString().toString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("UNIT_ID");
				dataSet.setAssignedNull("UNIT_NAME");
			} else {
				if (unitRecord == null || !unitRecord.getField("UNIT_NUM")
						.getString().equals(value.getString())) {
					VariantHolder records = new VariantHolder();
					records.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
							value.toString(), null, true, AssortedStockUnitBindFrame.this, records, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					unitRecord = ((RecordSet) records.value).getRecord(0);
					// The stored value takes the exact spelling of the record's UNIT_NUM.
					value.setString(unitRecord.getField("UNIT_NUM").getString());
				}
				dataSet.setBigDecimal("UNIT_ID", unitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("UNIT_NAME", unitRecord.getField("UNIT_NAME").getString());
				// The cache is used only once: the next entry, even of the same number, is looked
				// up again.
				unitRecord = null;
			}
		}
	}

	/**
	 * Opens the owner's unit chooser and returns the first chosen unit's number, which then passes
	 * through the change listener. The chosen record is cached in unitRecord so that listener
	 * skips a second lookup. When nothing is chosen it returns null.
	 */
	private class OptionDataSetUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected;
			if ((selected = SysOwnerUnitSelectDialog.select(AssortedStockUnitBindFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "VE", null, false, true)) != null) {
				unitRecord = selected.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(selected.getRecord(0).getField("UNIT_NUM").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Validates a warehouse number. It looks the warehouse up, requires that it uses assorted
	 * stock, copies its id, name and location flag into the header, and resets both lists when the
	 * warehouse really changes. Any lookup failure refuses the entry.
	 */
	private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			// During a refresh the entry is accepted without checks, so locAdopted and the lists
			// that the refresh worker and hook use do not change under them.
			if (refreshing) {
				return;
			}
			// Clearing the warehouse clears its id and name, empties both lists and sets the
			// filter panel's WAREH_ID variable to null.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
				selStore.empty();
				unselStore.empty();
				unselFilterPanel.getVariables().put("WAREH_ID", null);
			} else {
				// A record picked in the chooser is used as it is. A typed number needs two calls:
				// a unit lookup of type WH, then Warehouse.get by that unit's UNIT_ID to get the
				// full warehouse record.
				if (warehRecord == null
						|| !warehRecord.getField("WAREH_NUM").getString()
								.equals(value.getString())) {
					VariantHolder records = new VariantHolder();
					records.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
								value.toString(), "WH", true, AssortedStockUnitBindFrame.this, records, errorMessage)) {
							throw new Exception((String) errorMessage.value);
						}
						warehRecord = ((RecordSet) records.value).getRecord(0);
						Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession())
								.newStub(Warehouse.class);
						records.value = new TransientRecordSet();
						if (!warehouse.get(warehRecord.getField("UNIT_ID").getNumber(), records,
								errorMessage)) {
							throw new Exception((String) errorMessage.value);
						}
						warehRecord = ((RecordSet) records.value).getRecord(0);
						// Only warehouses with AST_ADOPTED true are accepted; the chooser applies
						// the same rule through its filter.
						if (!BoolStr.getBoolean(warehRecord.getField("AST_ADOPTED").getString())) {
							throw new Exception(MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_OBJECT_IS_NOT_VALID"), DataModel.getDefault().getCaption("WAREH"),
									value.toString()));
						}
						value.setString(warehRecord.getField("WAREH_NUM").getString());
					} catch (Exception e) {
						// Any failure is rethrown as a DataAwareException tied to this column and
						// to warehNumField.
						throw new DataAwareException(1004, e.getMessage(), column, warehNumField);
					}
				}
				// Whichever way the record arrived, it must carry WAREH_ID, WAREH_NAME and
				// LOC_ADOPTED. locAdopted is updated even when the warehouse stays the same.
				try {
					unselFilterPanel.getVariables()
							.put("WAREH_ID", warehRecord.getField("WAREH_ID").getNumber());
					dataSet.setBigDecimal("WAREH_ID", warehRecord.getField("WAREH_ID").getNumber());
					dataSet.setString("WAREH_NAME", warehRecord.getField("WAREH_NAME").getString());
					locAdopted = BoolStr.getBoolean(warehRecord.getField("LOC_ADOPTED").getString());
					// The dataset still holds the previous number while this runs, so the lists
					// are reset only when the warehouse actually changes; entering the same
					// warehouse again keeps both lists.
					if (!dataSet.getString("WAREH_NUM").equals(value.getString())) {
						selStore.empty();
						unselStore.empty();
						// The visibility of the location columns follows locAdopted, in both
						// lists.
						int visible = locAdopted ? 1 : 0;
						selStore.getColumn("LOC_NUM").setVisible(visible);
						selStore.getColumn("LOC_NAME").setVisible(visible);
						unselStore.getColumn("LOC_NUM").setVisible(visible);
						unselStore.getColumn("LOC_NAME").setVisible(visible);
						// Both stores end up empty, with their changes merged, before the action
						// states are recomputed.
						selStore.empty();
						selStore.mergeChanges(false);
						unselStore.empty();
						unselStore.mergeChanges(false);
						updateActionStates();
					}
				} finally {
					// The cached record is dropped whether validation succeeds or throws, so the
					// next entry is checked again.
					warehRecord = null;
				}
			}
		}
	}

	/**
	 * Opens the warehouse chooser limited to AST_ADOPTED = T and caches the first chosen record in
	 * warehRecord, so the change listener skips its server lookups and the AST_ADOPTED check.
	 * Returns the chosen WAREH_NUM, or null when nothing is chosen.
	 */
	private class OptionDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			ConditionTree tree = new ConditionTree();
			tree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode node = new ConditionLeafNode("AST_ADOPTED", 22, "=");
			node.setString("T");
			tree.addChildLast(tree.getRoot(), node);
			RecordSet selected;
			if ((selected = new WarehouseFrame().select(AssortedStockUnitBindFrame.this, tree, false, true)) != null) {
				warehRecord = selected.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(warehRecord.getField("WAREH_NUM").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Reloads the selectable list for the current warehouse and filter. Rows already in the
	 * selected list stay there, and the reloaded list can contain the same items again.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent e) {
			// A warehouse must be chosen before anything is fetched.
			if (headerDataSet.isNull("WAREH_NUM")) {
				throw new ColumnRequiredException(headerDataSet.getColumn("WAREH_NUM"));
			}
			// Set before the list is emptied so that warehouse edits are ignored for the whole
			// refresh.
			refreshing = true;
			// The list is emptied and reset before the filter is rebuilt. If the filter fails, the
			// list stays empty and refreshing is cleared.
			unselStore.empty();
			unselStore.reset();
			try {
				applyFilterConditions();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(AssortedStockUnitBindFrame.this, ExceptionFormat.format(ex),
						getTitle(), 0);
				refreshing = false;
				return;
			}
			class RefreshWorker implements WireWorker.Worker {
				public Object work() throws Throwable {
					HashMap parameters = new HashMap<>();
					// The condition tree is sent to the server under the key filter.
					parameters.put("filter", filterTree);
					VariantHolder records = new VariantHolder();
					VariantHolder errorMessage = new VariantHolder();
					AssortedStock stock = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(AssortedStock.class);
					records.value = new TransientRecordSet();
					// locAdopted, set by the warehouse listener, chooses between listLocation and
					// list.
					if (locAdopted) {
						if (!stock.listLocation(1, parameters, records, errorMessage)) {
							throw new RemoteException((String) errorMessage.value);
						}
					} else if (!stock.list(1, parameters, records, errorMessage)) {
						throw new RemoteException((String) errorMessage.value);
					}
					return records.value;
				}
			}
			wireWorker.setWorker(new RefreshWorker());
			class RefreshHook implements WireWorker.Hook {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					// The result is loaded as it arrives. Selecting an item that is already
					// selected later merges into the existing row in moveRow instead of adding a
					// duplicate.
					DataSetHelper.loadFromRecordSet(unselStore, (RecordSet) result);
					updateActionStates();
					refreshing = false;
				}
			}
			wireWorker.setHook(new RefreshHook());
			// A failed or resumed request only clears the flag and the handlers, so the selectable
			// list stays empty.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable ex) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					refreshing = false;
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					refreshing = false;
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Fills in the spec columns of each row loaded into the selected list. EGN_STR is passed to
	 * fillInEigenString with QTY as the target. For a row whose SAT_ID equals Global.UNKNOWN_ID,
	 * the spec id is the EGN_STR text before its first '='; for example, an EGN_STR starting with
	 * "17=" gives BLK_SPEC_ID 17 and that spec's SPEC_NUM. Other rows get null BLK columns. It
	 * must match the selectable list's listener.
	 */
	private class SelTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int status, ReadWriteRow row) {
			String eigenString = row.getString("EGN_STR");
			SpecHelper.fillInEigenString(eigenString, row, "QTY", true);
			if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				// Text before '=' that is not a number fails here with a NumberFormatException.
				BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID", specId);
				row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
			} else {
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}
		}
	}

	/**
	 * Moves the current selectable row into the selected list after its BOX check.
	 */
	private class SelectAction extends AbstractAction {
		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/select.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
		}

		public void actionPerformed(ActionEvent e) {
			moveRow(unselTdDataSet, selTdDataSet);
		}
	}

	/**
	 * Moves every selectable row; the first row with an invalid BOX stops the batch.
	 */
	private class SelectAllAction extends AbstractAction {
		SelectAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/selectAll.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT_ALL"));
		}

		public void actionPerformed(ActionEvent e) {
			moveAllRows(unselTdDataSet, selTdDataSet);
		}
	}

	/**
	 * Moves every selected row back to the selectable list; this direction has no BOX check.
	 */
	private class SelectedClearAction extends AbstractAction {
		SelectedClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clear.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
		}

		public void actionPerformed(ActionEvent e) {
			moveAllRows(selTdDataSet, unselTdDataSet);
		}
	}

	/**
	 * Moves the current selected row back to the selectable list; nothing is removed on the
	 * server.
	 */
	private class SelectedDeleteAction extends AbstractAction {
		SelectedDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/delete.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
		}

		public void actionPerformed(ActionEvent e) {
			moveRow(selTdDataSet, unselTdDataSet);
		}
	}

	/**
	 * Handles the frame's lifecycle: it loads reference data on opening, prompts about pending
	 * rows on closing, and disposes floated toolbars once the frame is closed.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// Dispose toolbars that were floated into their own windows
			JToolBar[] toolBars = { mainToolBar, selToolBar, unselToolBar };
			for (int i = 0; i < toolBars.length; i++) {
				Container topLevelAncestor = toolBars[i].getTopLevelAncestor();
				if (topLevelAncestor instanceof Window) {
					((Window) topLevelAncestor).dispose();
				}
			}
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// A closing event without a source is ignored.
			if (e.getSource() == null) {
				return;
			}
			// If selected rows are pending, the user is asked whether to execute (0), discard (1)
			// or cancel (2). Any other answer, such as closing the dialog, cancels.
			if (selTable.getDataSet().rowCount() > 0) {
				switch (JOptionPane.showConfirmDialog(AssortedStockUnitBindFrame.this,
						DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
						getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
				// Yes runs execute but leaves the frame open; a later close disposes it once the
				// selected list is empty.
				case JOptionPane.YES_OPTION:
					executeAction.actionPerformed(new ActionEvent(executeAction,
							0, (String) executeAction.getValue(Action.ACTION_COMMAND_KEY)));
					break;
				// No stops any running job and disposes the frame, discarding the selected rows.
				case JOptionPane.NO_OPTION:
					wireWorker.interrupt();
					dispose();
					break;
				case JOptionPane.CANCEL_OPTION:
					break;
				default:
					break;
				}
			} else {
				// With nothing selected, the frame closes at once and any job still running is
				// stopped.
				wireWorker.interrupt();
				dispose();
			}
		}

		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Loads the reference data and checks the permission in the background. The frame
			// stays open only if the data is applied and UNIT_SAT_CONTROL_ENABLED is true.
			// Otherwise, and on a failed or resumed load, it fires a closing event, which disposes
			// the frame when the selected list is empty.
			wireWorker.attachDesktop(getTitle(), 3,
					bottomPanel, new Component[] { centerPanel });
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Both steps run on the worker thread; hasPermission and unitSatControlEnabled
					// are read only in the hook.
					Object data = loadReferenceData();
					checkUserPermission();
					return data;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					boolean succeeded = true;
					try {
						applyReferenceData(result);
					} catch (Exception ex) {
						succeeded = false;
						JOptionPane.showMessageDialog(AssortedStockUnitBindFrame.this, ExceptionFormat.format(ex),
								getTitle(), 0);
					}
					// updateActionStates runs only on the path that keeps the frame open, and it
					// sets the first action states.
					if (succeeded && unitSatControlEnabled) {
						updateActionStates();
						return;
					}
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable ex) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Choosing unbind clears the unit and locks its field and finder, because execute then sends a
	 * null unit; choosing bind unlocks them without restoring the old value.
	 */
	private class UnbindRadioItemAction implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (unbindRadio.isSelected()) {
				headerDataSet.setAssignedNull("UNIT_NUM");
				unitNumField.setEditable(false);
				unitFindButton.setEnabled(false);
			}
		}
	}

	/**
	 * Fills in the spec columns of rows loaded into the selectable list in the same way the
	 * selected list's listener does, so a moved row keeps the same values.
	 */
	private class UnselTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int status, ReadWriteRow row) {
			String eigenString = row.getString("EGN_STR");
			SpecHelper.fillInEigenString(eigenString, row, "QTY", true);
			if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID", specId);
				row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
			} else {
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}
		}
	}
}
