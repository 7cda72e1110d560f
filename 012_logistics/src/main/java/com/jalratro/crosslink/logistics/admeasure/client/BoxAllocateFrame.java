package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

public class BoxAllocateFrame extends FunctionFrame {

	private AllocAction allocAction = new AllocAction();

	private ReclaimAction reclaimAction = new ReclaimAction();

	private ResultImportFromDcAction resultImportFromDcAction = new ResultImportFromDcAction();

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(BoxAllocateFrame.class.getPackage().getName() + ".Res");

	private JToolBar mainToolBar;

	private JButton closeButton;

	private JButton mainToolBarButton2;

	private JButton mainToolBarButton3;

	private JButton clearFilterButton;

	private JButton cancelButton2;

	private JButton cancelButton;

	private JButton generateButton;

	private JPanel adpNumPanel;

	private JPanel contentPanel;

	private JLabel adpNumLabel;

	private JComboBox planComboBox;

	private JButton perspectiveButton;

	private JPopupMenu perspectiveMenu;

	private ButtonGroup buttonGroup = new ButtonGroup();

	private JMenuItem menuItem1;

	private JMenuItem menuItem;

	private JSplitPane splitPane;

	private JPanel contentPanel2;

	private JLabel leftLabel;

	private JPanel controlPanel;

	private JdbTextField warehNumField;

	private JdbButton filterButton;

	private JLabel filterLabel;

	private JdbTextField codeTextField;

	private JLabel slcTypeLabel;

	private JdbComboBox slcTypeCombo;

	private JLabel rcvUnitTypeLabel;

	private JComboBox contractTypeCombo;

	private JLabel ibcTypeLabel;

	private JdbComboBox ibcTypeCombo;

	private JCheckBox bxiEnabledCheck;

	private JTabbedPane mainTabbedPane;

	private CardLayout cardLayout;

	private JPanel cardPanel;

	private JPanel cardPanel2;

	private JToolBar secondToolBar;

	private JButton saveButton;

	private JButton secondToolBarButton2;

	private JButton actionButton;

	private JButton queryButton;

	private TableScrollPane vendeeScrollPane;

	private JdbTable vendeeTable;

	private JPanel mainPanel;

	private JToolBar shopToolBar;

	private JButton shopNewButton;

	private JButton shopBatchButton;

	private JButton shopDeleteButton;

	private JButton ibcTypeButton;

	private TableScrollPane tableScrollPane;

	private JdbTable shopTable;

	private JPanel shopPanel;

	private JToolBar toolBar;

	private JButton shopToolBarButton1;

	private JButton shopToolBarButton2;

	private JButton shopToolBarButton3;

	private JPanel stockListPanel;

	private DataSetFilterPanel stockFilterPanel;

	private TableScrollPane stockScrollPane;

	private JdbTable stockTable;

	private JPanel resultPanel;

	private JSplitPane mainSplitPane;

	private JPanel bottomPanel2;

	private JToolBar bottomToolBar;

	private JButton bottomToolBarButton1;

	private JButton bottomToolBarButton2;

	private JButton bottomToolBarButton3;

	private JButton bottomToolBarButton4;

	private JCheckBox checkBox2;

	private JCheckBox autoRefreshCheckBox;

	private JCheckBox checkBox4;

	private JPanel boxPanel;

	private DataSetFilterPanel boxFilterPanel;

	private TableScrollPane boxScrollPane;

	private JdbTable resultTable;

	private JPanel boxToolPanel;

	private JPanel panelP;

	private JLabel infoLabel;

	private JdbLabel infoValueLabel;

	private JPanel detailPanel;

	private JdbTable detailTable;

	private TableScrollPane footerScrollPane;

	private JPanel bottomPanel;

	private CaInfoPanel caInfoPanel;

	private JMenuItem menuItem3;

	private JLabel label;

	private JComboBox shopNumCombo;

	private JButton button1;

	private JButton button2;

	private JPanel panel1;

	private JCheckBox checkBox5;

	private JCheckBox allocateCheckBox;

	private BoxInputPanel boxInputPanel;

	private StorageDataSet adpDataSet;

	private StorageDataSet vendeeDataSet;

	private StorageDataSet shopDataSet;

	private StorageDataSet stockDataSet;

	private StorageDataSet adpBoxDataSet;

	private StorageDataSet allocDataSet;

	private StorageDataSet slcTypeDataSet;

	private StorageDataSet ibcTypeDataSet;

	private StorageDataSet qtyTypeDataSet;

	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private ResultNewAction resultNewAction = new ResultNewAction();

	private NewAction newAction = new NewAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();

	private RemoveAction removeAction = new RemoveAction();

	private GenerateAction generateAction = new GenerateAction();

	private PerspectiveAction perspectiveAction = new PerspectiveAction();

	private VendeeNewAction vendeeNewAction = new VendeeNewAction();

	private VendeeBatchAction vendeeBatchAction = new VendeeBatchAction();

	private VendeeDeleteAction vendeeDeleteAction = new VendeeDeleteAction();

	private VendeeClearAction vendeeClearAction = new VendeeClearAction();

	private ShopNewAction shopNewAction = new ShopNewAction();

	private ShopBatchAction shopBatchAction = new ShopBatchAction();

	private ShopDeleteAction shopDeleteAction = new ShopDeleteAction();

	private ShopClearAction shopClearAction = new ShopClearAction();

	private StockRefreshAction stockRefreshAction = new StockRefreshAction();

	private StockSelectAction stockSelectAction = new StockSelectAction();

	private StockSelectAllAction stockSelectAllAction = new StockSelectAllAction();

	private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();

	private ResultClearAction resultClearAction = new ResultClearAction();

	/**
	 * Shared by the vendee, shop and box data sets, each with its own instance. Any data change in
	 * them marks the frame as changed and reloads the data. It is skipped while suppressEvents or
	 * allocating is set, so code that fills these sets itself must set one of those flags first,
	 * or every row it writes would start another reload.
	 */
	private class AdpBoxDataSetDataChangeListener extends DataChangeAdapter {
		@Override
		public void dataChanged(DataChangeEvent e) {
			if (!suppressEvents && !allocating) {
				changed = true;
				loadData();
			}
		}
	}

	/**
	 * Creates every data set, wires its listeners and opens it, then builds the Swing layout that
	 * binds to those sets. The data sets come first because the text fields, combos and tables
	 * below attach to them by column name.
	 */
	private void buildUi() throws Exception {
		// The two type lookup sets are created before the ADP columns because the SLC_TYPE_DESC
		// and IBC_TYPE_DESC pick lists below take them as their source. buildUi itself does not
		// open them or give them columns.
		slcTypeDataSet = new StorageDataSet();
		ibcTypeDataSet = new StorageDataSet();
		adpDataSet = new StorageDataSet();
		qtyTypeDataSet = new StorageDataSet();
		{
			// String columns (data type 16).
			Column qtyTypeColumn = new Column();
			qtyTypeColumn.setDataType(16);
			qtyTypeColumn.setPrecision(15);
			qtyTypeColumn.setColumnName("QTY_TYPE");

			Column qtyNameColumn = new Column();
			qtyNameColumn.setDataType(16);
			qtyNameColumn.setPrecision(20);
			qtyNameColumn.setColumnName("QTY_NAME");

			qtyTypeDataSet.setColumns(new Column[] { qtyTypeColumn, qtyNameColumn });
		}

		{
			Column unitIdColumn = new Column();
			unitIdColumn.setModel("ADP.UNIT_ID");
			Column adpNumColumn = new Column();
			adpNumColumn.setModel("ADP.ADP_NUM");
			Column adpKindColumn = new Column();
			adpKindColumn.setModel("ADP.ADP_KIND");
			// 仓库行码。
			Column warehIdColumn = new Column();
			warehIdColumn.setModel("ADP.WAREH_ID");
			// 仓库编号。
			Column warehNumColumn = new Column();
			// Warehouse numbers are forced to upper case as they are typed, so the value the
			// change listener gets is always upper case.
			warehNumColumn.setCharacterCase(CharacterCase.upperCase);
			warehNumColumn
					.addColumnCustomEditListener(new AdpDataSetWarehNumColumnCustomEditListener());
			warehNumColumn.addColumnChangeListener(new AdpDataSetWarehNumColumnChangeListener());
			warehNumColumn.setModel("WAREH.WAREH_NUM");
			// 仓库名称。
			Column warehNameColumn = new Column();
			warehNameColumn.setModel("WAREH.WAREH_NAME");
			Column slcTypeColumn = new Column();
			slcTypeColumn.addColumnChangeListener(new AdpDataSetSlcTypeColumnChangeListener());
			slcTypeColumn.setModel("ADP.SLC_TYPE");
			Column slcTypeDescColumn = new Column();
			slcTypeDescColumn.setModel("SLC_TYPE.SLC_TYPE_DESC");
			// The pick list fills SLC_TYPE from the matching DESCRIPTION in slcTypeDataSet. The
			// combo further down binds to SLC_TYPE_DESC, so picking a description is how SLC_TYPE
			// gets set.
			slcTypeDescColumn.setPickList(new PickListDescriptor(slcTypeDataSet,
					new String[] { "SLC_TYPE" },
					new String[] { "DESCRIPTION" }, new String[] { "SLC_TYPE" }, "DESCRIPTION", true));

			Column ibcTypeColumn = new Column();
			ibcTypeColumn.addColumnChangeListener(new AdpDataSetIbcTypeColumnChangeListener());
			ibcTypeColumn.setModel("ADP.IBC_TYPE");
			Column ibcTypeDescColumn = new Column();
			ibcTypeDescColumn.setModel("IBC_TYPE.IBC_TYPE_DESC");
			// Same pick list setup as for SLC_TYPE, with ibcTypeDataSet as the source.
			ibcTypeDescColumn.setPickList(new PickListDescriptor(ibcTypeDataSet,
					new String[] { "IBC_TYPE" },
					new String[] { "DESCRIPTION" }, new String[] { "IBC_TYPE" }, "DESCRIPTION", true));
			Column bxiEnabledColumn = new Column();
			bxiEnabledColumn.setModel("ADP.BXI_ENABLED");
			// 操作者行码。
			Column oprIdColumn = new Column();
			oprIdColumn.setModel("ADP.OPR_ID");
			// 操作时间。
			Column opTimeColumn = new Column();
			opTimeColumn.setModel("ADP.OP_TIME");
			// 备注。
			Column remarksColumn = new Column();
			remarksColumn.setModel("ADP.REMARKS");

			adpDataSet.setColumns(new Column[] { unitIdColumn, adpNumColumn, adpKindColumn, warehIdColumn,
					warehNumColumn, warehNameColumn, slcTypeColumn, slcTypeDescColumn, ibcTypeColumn,
					ibcTypeDescColumn, bxiEnabledColumn, oprIdColumn, opTimeColumn, remarksColumn });
		}
		// Lets the header row be posted even when no field was edited.
		adpDataSet.setPostUnmodifiedRow(true);
		// The edit listener is added before open() so that it also covers the first edits after
		// opening.
		adpDataSet.addEditListener(new AdpDataSetEditListener());
		adpDataSet.open();
		{
			vendeeDataSet = new StorageDataSet();
			{
				Column vendeeIdColumn = new Column();
				vendeeIdColumn.setModel("ADP_VDE.VENDEE_ID");
				// setVisible(0) hides a column from the bound tables but keeps it in the row. The
				// hidden id columns carry the keys behind the visible number and name columns.
				vendeeIdColumn.setVisible(0);
				// 需求单位编号。
				Column vendeeNumColumn = new Column();
				// Custom-editable number columns are filled through their custom edit listener,
				// which does the lookup. The name columns next to them are read-only, so only the
				// lookup sets them.
				vendeeNumColumn.setCustomEditable(true);
				vendeeNumColumn
						.addColumnCustomEditListener(new AdpVdeDataSetVendeeNumColumnCustomEditListener());
				vendeeNumColumn.addColumnChangeListener(new AdpVdeDataSetVendeeNumColumnChangeListener());
				vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
				// 需求单位名称。
				Column vendeeNameColumn = new Column();
				vendeeNameColumn.setEditable(false);
				vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");
				Column vdeFsclUnitIdColumn = new Column();
				vdeFsclUnitIdColumn.setVisible(0);
				vdeFsclUnitIdColumn.setModel("PSC.VDE_FSCL_UNIT_ID");
				// 需求单位仓库行码。
				Column vdeWarehIdColumn = new Column();
				vdeWarehIdColumn.setModel("ADP_VDE.VDE_WAREH_ID");
				vdeWarehIdColumn.setVisible(0);
				// 需求单位仓库编号。
				Column vdeWarehNumColumn = new Column();
				vdeWarehNumColumn.setModel("VDE_WAREH.VDE_WAREH_NUM");
				vdeWarehNumColumn.setCustomEditable(true);
				vdeWarehNumColumn
						.addColumnCustomEditListener(new AdpVdeDataSetVdeWarehNumColumnCustomEditListener());
				vdeWarehNumColumn.addColumnChangeListener(new AdpVdeDataSetVdeWarehNumColumnChangeListener());
				// 需求单位仓库名称。
				Column vdeWarehNameColumn = new Column();
				vdeWarehNameColumn.setModel("VDE_WAREH.VDE_WAREH_NAME");
				vdeWarehNameColumn.setEditable(false);

				Column endUnitIdColumn = new Column();
				endUnitIdColumn.setModel("ADP_VDE.END_UNIT_ID");
				endUnitIdColumn.setVisible(0);
				Column endUnitNumColumn = new Column();
				endUnitNumColumn.setCustomEditable(true);
				endUnitNumColumn
						.addColumnCustomEditListener(new AdpVdeDataSetEndUnitNumColumnCustomEditListener());
				endUnitNumColumn.addColumnChangeListener(new AdpVdeDataSetEndUnitNumColumnChangeListener());
				endUnitNumColumn.setModel("END_UNIT.END_UNIT_NUM");
				Column endUnitNameColumn = new Column();
				endUnitNameColumn.setEditable(false);
				endUnitNameColumn.setModel("END_UNIT.END_UNIT_NAME");
				Column endWarehIdColumn = new Column();
				endWarehIdColumn.setModel("ADP_VDE.END_WAREH_ID");
				endWarehIdColumn.setVisible(0);
				Column endWarehNumColumn = new Column();
				endWarehNumColumn.setModel("END_WAREH.END_WAREH_NUM");
				endWarehNumColumn.setCustomEditable(true);
				endWarehNumColumn
						.addColumnCustomEditListener(new AdpVdeDataSetEndWarehNumColumnCustomEditListener());
				endWarehNumColumn.addColumnChangeListener(new AdpVdeDataSetEndWarehNumColumnChangeListener());
				Column endWarehNameColumn = new Column();
				endWarehNameColumn.setModel("END_WAREH.END_WAREH_NAME");
				endWarehNameColumn.setEditable(false);

				Column rcvUnitIdColumn = new Column();
				rcvUnitIdColumn.setModel("ADP_VDE.RCV_UNIT_ID");
				rcvUnitIdColumn.setVisible(0);

				Column rcvUnitNumColumn = new Column();
				rcvUnitNumColumn.setVisible(0);
				rcvUnitNumColumn.setModel("RCV_UNIT.RCV_UNIT_NUM");
				Column rcvUnitNameColumn = new Column();
				rcvUnitNameColumn.setVisible(0);
				rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");

				Column weightColumn = new Column();
				weightColumn.setVisible(0);
				weightColumn.setModel("ADP_VDE.WEIGHT");

				vendeeDataSet.setColumns(new Column[] { vendeeIdColumn, vendeeNumColumn, vendeeNameColumn,
						vdeFsclUnitIdColumn, vdeWarehIdColumn, vdeWarehNumColumn, vdeWarehNameColumn,
						endUnitIdColumn, endUnitNumColumn, endUnitNameColumn, endWarehIdColumn,
						endWarehNumColumn, endWarehNameColumn, rcvUnitIdColumn, rcvUnitNumColumn,
						rcvUnitNameColumn, weightColumn });
			}
		}

		vendeeDataSet.addEditListener(new AdpVendeeDataSetEditListener());
		// Each data set gets its own listener instance. Edits to vendees, shops or boxes all go
		// through the same changed-and-reload path.
		vendeeDataSet.addDataChangeListener(new AdpBoxDataSetDataChangeListener());
		vendeeDataSet.open();
		shopDataSet = new StorageDataSet();
		{
			Column shopIdColumn = new Column();
			shopIdColumn.setModel("ADP_SHOP.SHOP_ID");
			shopIdColumn.setVisible(0);
			// 收货单位编号
			Column shopNumColumn = new Column();
			shopNumColumn.setCustomEditable(true);
			shopNumColumn
					.addColumnCustomEditListener(new AdpShopDataSetShopNumColumnCustomEditListener());
			shopNumColumn.addColumnChangeListener(new AdpShopDataSetShopNumColumnChangeListener());
			shopNumColumn.setModel("SHOP.SHOP_NUM");
			// 收货单位名称。
			Column shopNameColumn = new Column();
			shopNameColumn.setEditable(false);
			shopNameColumn.setModel("SHOP.SHOP_NAME");

			Column weightColumn = new Column();
			weightColumn.setModel("ADP_SHOP.WEIGHT");
			// A weight change has its own listener apart from the data change listener that is
			// added to the whole set below.
			weightColumn.addColumnChangeListener(new AdpShopDataSetAdmWgtColumnChangeListener());

			shopDataSet.setColumns(new Column[] { shopIdColumn, shopNumColumn, shopNameColumn, weightColumn });
		}
		shopDataSet.addEditListener(new AdpShopDataSetEditListener());
		shopDataSet.addDataChangeListener(new AdpBoxDataSetDataChangeListener());
		shopDataSet.open();
		/**
		 * Stock
		 */
		stockDataSet = new StorageDataSet();
		{
			Column unitCodeColumn = new Column();
			unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
			unitCodeColumn.setVisible(0);
			Column unitNameColumn = new Column();
			unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
			unitNameColumn.setVisible(0);

			Column warehIdColumn = new Column();
			warehIdColumn.setVisible(0);
			warehIdColumn.setModel("WAREH_BST.WAREH_ID");
			Column warehNumColumn = new Column();
			warehNumColumn.setModel("WAREH.WAREH_NUM");
			Column warehNameColumn = new Column();
			warehNameColumn.setModel("WAREH.WAREH_NAME");

			Column boxCodeColumn = new Column();
			boxCodeColumn.setModel("WAREH_BST.BOX_CODE");
			Column prodClsIdColumn = new Column();
			prodClsIdColumn.setModel("BOX.PROD_CLS_ID");
			prodClsIdColumn.setVisible(0);

			Column prodClsCodeColumn = new Column();
			prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
			Column prodIdColumn = new Column();
			prodIdColumn.setModel("BOX.PROD_ID");
			prodIdColumn.setVisible(0);

			Column prodCodeColumn = new Column();
			prodCodeColumn.setModel("PRODUCT.PROD_CODE");
			Column prodNameColumn = new Column();
			prodNameColumn.setModel("PROD_CLS.PROD_NAME");

			Column bxiEnabledColumn = new Column();
			bxiEnabledColumn.setVisible(0);
			bxiEnabledColumn.setModel("WAREH_BST.BXI_ENABLED");

			Column stkOnHandColumn = new Column();
			stkOnHandColumn.setModel("WAREH_BST.STK_ON_HAND");
			Column qtyExpdColumn = new Column();
			qtyExpdColumn.setModel("WAREH_BST.QTY_EXPD");
			Column qtyInTranColumn = new Column();
			qtyInTranColumn.setModel("WAREH_BST.QTY_IN_TRAN");
			Column qtyBkdColumn = new Column();
			qtyBkdColumn.setModel("WAREH_BST.QTY_BKD");
			Column qtyCmtdColumn = new Column();
			qtyCmtdColumn.setModel("WAREH_BST.QTY_CMTD");

			stockDataSet.setColumns(new Column[] { unitCodeColumn, unitNameColumn, warehIdColumn, warehNumColumn,
					warehNameColumn, boxCodeColumn, prodClsIdColumn, prodClsCodeColumn, prodIdColumn,
					prodCodeColumn, prodNameColumn, bxiEnabledColumn, stkOnHandColumn, qtyExpdColumn,
					qtyInTranColumn, qtyBkdColumn, qtyCmtdColumn });
		}
		// Stock rows are read-only in the grid: no insert, no delete, no edit. buildUi does not
		// open this set.
		stockDataSet.setEnableDelete(false);
		stockDataSet.setEnableInsert(false);
		stockDataSet.setEditable(false);

		adpBoxDataSet = new StorageDataSet();
		{
			Column boxCodeColumn = new Column();
			// A change of box code goes to its own column listener, apart from the set-wide data
			// change listener added below.
			boxCodeColumn.addColumnChangeListener(new AdpBoxDataSetBoxCodeColumnChangeListener());
			boxCodeColumn.setModel("ADP_BOX.BOX_CODE");
			Column prodClsIdColumn = new Column();
			prodClsIdColumn.setModel("BOX.PROD_CLS_ID");
			prodClsIdColumn.setVisible(0);
			Column prodClsCodeColumn = new Column();
			prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
			Column prodIdColumn = new Column();
			prodIdColumn.setModel("BOX.PROD_ID");
			prodIdColumn.setVisible(0);

			Column prodCodeColumn = new Column();
			prodCodeColumn.setModel("PRODUCT.PROD_CODE");
			Column prodNameColumn = new Column();
			prodNameColumn.setModel("PROD_CLS.PROD_NAME");

			Column rcvUnitIdColumn = new Column();
			rcvUnitIdColumn.setModel("ADP_BOX.RCV_UNIT_ID");
			rcvUnitIdColumn.setVisible(0);
			Column rcvUnitNumColumn = new Column();
			rcvUnitNumColumn.setModel("RCV_UNIT.RCV_UNIT_NUM");
			rcvUnitNumColumn.setCustomEditable(true);
			rcvUnitNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetRcvUnitNumColumnCustomEditListener());
			rcvUnitNumColumn.addColumnChangeListener(new AdpBoxDataSetRcvUnitNumColumnChangeListener());
			Column rcvUnitNameColumn = new Column();
			rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");
			rcvUnitNameColumn.setEditable(false);

			// 需求单位行码。
			Column vendeeIdColumn = new Column();
			vendeeIdColumn.setModel("ADP_VDE.VENDEE_ID");
			vendeeIdColumn.setVisible(0);
			// 需求单位编号。
			Column vendeeNumColumn = new Column();
			vendeeNumColumn.setCustomEditable(true);
			vendeeNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetVendeeNumColumnCustomEditListener());
			vendeeNumColumn.addColumnChangeListener(new AdpBoxDataSetVendeeNumColumnChangeListener());
			vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
			// 需求单位名称。
			Column vendeeNameColumn = new Column();
			vendeeNameColumn.setEditable(false);
			vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");

			// 需求单位仓库行码。
			Column vdeWarehIdColumn = new Column();
			vdeWarehIdColumn.setModel("ADP_VDE.VDE_WAREH_ID");
			vdeWarehIdColumn.setVisible(0);
			// 需求单位仓库编号。
			Column vdeWarehNumColumn = new Column();
			vdeWarehNumColumn.setModel("VDE_WAREH.VDE_WAREH_NUM");
			vdeWarehNumColumn.setCustomEditable(true);
			vdeWarehNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetVdeWarehNumColumnCustomEditListener());
			vdeWarehNumColumn.addColumnChangeListener(new AdpBoxDataSetVdeWarehNumColumnChangeListener());
			// 需求单位仓库名称。
			Column vdeWarehNameColumn = new Column();
			vdeWarehNameColumn.setModel("VDE_WAREH.VDE_WAREH_NAME");
			vdeWarehNameColumn.setEditable(false);

			Column endUnitIdColumn = new Column();
			endUnitIdColumn.setModel("ADP_VDE.END_UNIT_ID");
			endUnitIdColumn.setVisible(0);
			Column endUnitNumColumn = new Column();
			endUnitNumColumn.setCustomEditable(true);
			endUnitNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetEndUnitNumColumnCustomEditListener());
			endUnitNumColumn.addColumnChangeListener(new AdpBoxDataSetEndUnitNumColumnChangeListener());
			endUnitNumColumn.setModel("END_UNIT.END_UNIT_NUM");
			Column endUnitNameColumn = new Column();
			endUnitNameColumn.setEditable(false);
			endUnitNameColumn.setModel("END_UNIT.END_UNIT_NAME");
			Column endWarehIdColumn = new Column();
			endWarehIdColumn.setModel("ADP_VDE.END_WAREH_ID");
			endWarehIdColumn.setVisible(0);
			Column endWarehNumColumn = new Column();
			endWarehNumColumn.setModel("END_WAREH.END_WAREH_NUM");
			endWarehNumColumn.setCustomEditable(true);
			endWarehNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetEndWarehNumColumnCustomEditListener());
			endWarehNumColumn.addColumnChangeListener(new AdpBoxDataSetEndWarehNumColumnChangeListener());
			Column endWarehNameColumn = new Column();
			endWarehNameColumn.setModel("END_WAREH.END_WAREH_NAME");
			endWarehNameColumn.setEditable(false);

			Column ttlQtyColumn = new Column();
			ttlQtyColumn.setVisible(0);
			ttlQtyColumn.setModel("BOX.TTL_QTY");

			Column remarksColumn = new Column();
			remarksColumn.setModel("ADP_BOX.REMARKS");

			adpBoxDataSet.setColumns(new Column[] { boxCodeColumn, prodClsIdColumn, prodClsCodeColumn,
					prodIdColumn, prodCodeColumn, prodNameColumn, rcvUnitIdColumn, rcvUnitNumColumn,
					rcvUnitNameColumn, vendeeIdColumn, vendeeNumColumn, vendeeNameColumn, vdeWarehIdColumn,
					vdeWarehNumColumn, vdeWarehNameColumn, endUnitIdColumn, endUnitNumColumn,
					endUnitNameColumn, endWarehIdColumn, endWarehNumColumn, endWarehNameColumn,
					ttlQtyColumn, remarksColumn });
		}
		// The row filter listener decides which box rows the result table shows. The shield check
		// box and the filter panel below work through it.
		adpBoxDataSet.addRowFilterListener(new AdpBoxDataSetRowFilterListener());
		adpBoxDataSet.addEditListener(new AdpBoxDataSetEditListener());
		adpBoxDataSet.addDataChangeListener(new AdpBoxDataSetDataChangeListener());
		adpBoxDataSet.open();

		allocDataSet = new StorageDataSet();
		{
			// The navigation listener is added before the columns are set, so it is in place
			// before any rows can exist.
			allocDataSet
					.addNavigationListener(new ResultRcvDataSetNavigationListener());

			Column rcvUnitIdColumn = new Column();
			rcvUnitIdColumn.setModel("ADP_DTL_ALLOC.RCV_UNIT_ID");
			rcvUnitIdColumn.setVisible(0);
			Column rcvUnitNumColumn = new Column();
			rcvUnitNumColumn.setModel("RCV_UNIT.RCV_UNIT_NUM");
			rcvUnitNumColumn.setCustomEditable(true);
			// The receiving-unit lookup reuses the box data set's listener classes, so the edit
			// and change logic is shared by the two sets.
			rcvUnitNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetRcvUnitNumColumnCustomEditListener());
			rcvUnitNumColumn.addColumnChangeListener(new AdpBoxDataSetRcvUnitNumColumnChangeListener());
			Column rcvUnitNameColumn = new Column();
			rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");
			rcvUnitNameColumn.setEditable(false);
			Column vdeFsclUnitIdColumn = new Column();
			vdeFsclUnitIdColumn.setVisible(0);
			vdeFsclUnitIdColumn.setModel("PSC.VDE_FSCL_UNIT_ID");

			Column rcvBoxSumColumn = new Column();
			rcvBoxSumColumn.setModel("PSC.TTL_BOX");
			// The two PSC totals get their own column names instead of the names that come from
			// their models. Code that reads them must use RCV_BOX_SUM and RCV_QTY_SUM.
			rcvBoxSumColumn.setColumnName("RCV_BOX_SUM");
			rcvBoxSumColumn.setVisible(0);

			Column rcvQtySumColumn = new Column();
			rcvQtySumColumn.setModel("PSC.TTL_QTY");
			rcvQtySumColumn.setColumnName("RCV_QTY_SUM");

			/**
			 * 信用余额。
			 */
			Column crBalColumn = new Column();
			crBalColumn.setModel("CA.CR_BAL");

			allocDataSet.setColumns(new Column[] { rcvUnitIdColumn, rcvUnitNumColumn, rcvUnitNameColumn,
					vdeFsclUnitIdColumn, rcvBoxSumColumn, rcvQtySumColumn, crBalColumn });
		}
		// The allocation summary can't be changed in the grid: no insert, no delete, no edit.
		allocDataSet.setEnableInsert(false);
		allocDataSet.setEnableDelete(false);
		allocDataSet.setEditable(false);

		allocDataSet.open();

		this.setTitle(resourceBundle.getString("BOX_ALLOCATE"));
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(mainToolBar, BorderLayout.NORTH);
		{
			closeButton = new JButton();
			closeButton.setAction(closeAction);
			// Clearing the text after setAction leaves only the action's icon on the button. Each
			// toolbar button below does the same.
			closeButton.setText("");
			mainToolBar.add(closeButton);
		}
		mainToolBar.addSeparator();
		{
			mainToolBarButton3 = new JButton();
			mainToolBarButton3.setAction(refreshAction);
			mainToolBarButton3.setText("");
			mainToolBar.add(mainToolBarButton3);
		}
		mainToolBar.addSeparator();

		{
			mainToolBarButton2 = new JButton();
			mainToolBarButton2.setAction(newAction);
			mainToolBarButton2.setText("");
			mainToolBar.add(mainToolBarButton2);
		}
		{
			clearFilterButton = new JButton();
			// Despite its name, this button runs saveAction.
			clearFilterButton.setAction(saveAction);
			clearFilterButton.setText("");
			mainToolBar.add(clearFilterButton);
		}
		{
			cancelButton2 = new JButton();
			cancelButton2.setAction(cancelAction);
			cancelButton2.setText("");
			mainToolBar.add(cancelButton2);
		}

		mainToolBar.addSeparator();
		{
			cancelButton = new JButton();
			// Despite its name, this button runs removeAction.
			cancelButton.setAction(removeAction);
			cancelButton.setText("");
			mainToolBar.add(cancelButton);
		}
		mainToolBar.addSeparator();

		{
			generateButton = new JButton();
			generateButton.setAction(generateAction);
			generateButton.setText("");
			mainToolBar.add(generateButton);
		}
		{
			mainToolBar.addSeparator();
		}
		{// 自动扣额度

			checkBox5 = new JCheckBox();
			checkBox5.setText(resourceBundle.getString("MSG_DEDUCT_CONTRACT"));
			mainToolBar.add(checkBox5);
		}
		{
			mainToolBar.addSeparator();
		}
		{
			adpNumPanel = new JPanel();
			GridBagLayout adpNumPanelLayout = new GridBagLayout();
			// The first column is a 5-pixel gap. contentPanel in column 0 has weightx 1.0, so it
			// takes up the spare width and pushes the label and the plan combo to the right.
			adpNumPanelLayout.columnWidths = new int[] { 5, 0, 0 };
			adpNumPanel.setLayout(adpNumPanelLayout);
			mainToolBar.add(adpNumPanel);
			{
				perspectiveButton = new JButton();
				// The perspective button goes on the toolbar itself, not inside adpNumPanel.
				// buildUi only builds perspectiveMenu and does not attach it to anything.
				mainToolBar.add(perspectiveButton);
				perspectiveButton.setAction(perspectiveAction);
				perspectiveButton.setText("");
				perspectiveMenu = new JPopupMenu();
				{
					menuItem1 = new JMenuItem();
					menuItem1.setText(DataModel.getDefault().getCaption(
							"RCV_UNIT"));
					// The three menu items share buttonGroup and one listener class. That listener
					// has to tell from the event source which view was picked.
					buttonGroup.add(menuItem1);
					perspectiveMenu.add(menuItem1);
					menuItem1
							.addActionListener(new PerspectiveMenuItemActionListener());
				}
				{
					menuItem3 = new JMenuItem();
					menuItem3.setText(DataModel.getDefault()
							.getCaption("STOCK"));
					buttonGroup.add(menuItem3);
					perspectiveMenu.add(menuItem3);
					menuItem3
							.addActionListener(new PerspectiveMenuItemActionListener());
				}
				{
					menuItem = new JMenuItem();
					menuItem
							.setText(DataModel.getDefault().getCaption("RESULT"));
					buttonGroup.add(menuItem);
					perspectiveMenu.add(menuItem);
					menuItem
							.addActionListener(new PerspectiveMenuItemActionListener());
				}
			}
			{
				contentPanel = new JPanel();
				BorderLayout panel1Layout = new BorderLayout();
				contentPanel.setLayout(panel1Layout);
				adpNumPanel.add(contentPanel, new GridBagConstraints(0, 0, 1,
						1, 1.0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
						0));
			}
			{
				adpNumLabel = new JLabel();
				adpNumLabel.setText(DataModel.getDefault().getLabel(
						"ADP.ADP_NUM"));
				adpNumPanel.add(adpNumLabel, new GridBagConstraints(1, 0, 1, 1,
						0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
						0));
			}
			{
				planComboBox = new JComboBox<Object>();
				// The prototype value sets the combo's preferred width to that of ten 'A'
				// characters, not to its longest item.
				planComboBox.setPrototypeDisplayValue(StringUtilities
						.stringOfChar('A', 10));
				planComboBox
						.addActionListener(new AdpNumLookupComboActionListener());
				adpNumPanel.add(planComboBox, new GridBagConstraints(2, 0, 1,
						1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
						0));
			}
		}
		{
			splitPane = new JSplitPane();
			splitPane.setOneTouchExpandable(true);
			splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			getContentPane().add(splitPane, BorderLayout.CENTER);
			{
				contentPanel2 = new JPanel();
				contentPanel2.setBorder(new TitledBorder(null,
						DataModel.getDefault().getCaption("CONTENT"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				splitPane.setTopComponent(contentPanel2);
				GridBagLayout panelLayout = new GridBagLayout();
				// Columns 0, 3, 6 and 14 are fixed 5-pixel gaps between the label and field pairs.
				// The field columns use weightx 1.0 to share the spare width.
				panelLayout.rowHeights = new int[] { 0, 5 };
				panelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
						0, 0, 0, 0, 0, 0, 5 };
				contentPanel2.setLayout(panelLayout);
				{
					leftLabel = new JLabel();
					leftLabel.setText(DataModel.getDefault().getLabel(
							"WAREH.WAREH_NUM"));
					leftLabel.setForeground(SystemColor.activeCaption);
					contentPanel2.add(leftLabel, new GridBagConstraints(1, 0,
							1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					controlPanel = new JPanel();
					BorderLayout controlPanelLayout = new BorderLayout();
					controlPanel.setLayout(controlPanelLayout);
					contentPanel2.add(controlPanel,
							new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
											0, 0, 0, 0), 0, 0));
					{
						warehNumField = new JdbTextField();
						warehNumField.setColumns(8);
						controlPanel.add(warehNumField);

						// Bound to WAREH_NUM of adpDataSet, so typing here goes through the
						// upper-case rule and the warehouse listeners on that column.
						warehNumField.setDataSet(adpDataSet);
						warehNumField.setColumnName("WAREH_NUM");
					}
					{
						filterButton = new JdbButton();
						controlPanel.add(filterButton, BorderLayout.EAST);

						// The finder button is bound to the same column as the text field, so its
						// lookup fills that same warehouse number.
						filterButton.setDataSet(adpDataSet);
						filterButton.setColumnName("WAREH_NUM");

						filterButton.setMargin(new Insets(0, 0, 0, 0));
						filterButton
								.setIcon(new ImageIcon(
										getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/find.png")));
					}
				}
				{
					filterLabel = new JLabel();

					contentPanel2.add(filterLabel, new GridBagConstraints(4, 0,
							1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
					filterLabel.setText(DataModel.getDefault().getLabel(
							"WAREH.WAREH_NAME"));
				}
				{
					codeTextField = new JdbTextField();

					contentPanel2.add(codeTextField, new GridBagConstraints(5,
							0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
									0), 0, 0));
					codeTextField.setDataSet(adpDataSet);
					codeTextField.setColumnName("WAREH_NAME");
					codeTextField.setColumns(16);

					// The warehouse name is only shown here. The lookup on the number sets it.
					codeTextField.setEditable(false);
				}
				{
					rcvUnitTypeLabel = new JLabel();

					contentPanel2.add(rcvUnitTypeLabel, new GridBagConstraints(
							7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
					// The label text is the TYPE_OF pattern with the DOCUMENT caption filled in.
					rcvUnitTypeLabel.setText(MessageFormat.format(DataModel
							.getDefault().getLabel("TYPE_OF"), DataModel
							.getDefault().getCaption("DOCUMENT")));
				}
				{
					contractTypeCombo = new JComboBox<Object>();

					contentPanel2.add(contractTypeCombo,
							new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
											0, 0, 0, 0), 0, 0));
					contractTypeCombo
							.setPrototypeDisplayValue(StringUtilities
									.stringOfChar('A', 8));

					contractTypeCombo
							.addItemListener(new RcvUnitTypeComboItemListener());
				}
				{
					slcTypeLabel = new JLabel();
					contentPanel2.add(slcTypeLabel, new GridBagConstraints(11,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0,
							0));
					slcTypeLabel.setText(DataModel.getDefault().getLabel(
							"SLC_TYPE.SLC_TYPE"));
					slcTypeLabel.setForeground(SystemColor.activeCaption);
				}
				{
					slcTypeCombo = new JdbComboBox();
					slcTypeCombo.setDataSet(adpDataSet);
					slcTypeCombo.setColumnName("SLC_TYPE_DESC");
					contentPanel2.add(slcTypeCombo, new GridBagConstraints(12,
							0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
									0), 0, 0));
					slcTypeCombo
							.setPrototypeDisplayValue(StringUtilities
									.stringOfChar('A', 10));
				}
				{
					ibcTypeLabel = new JLabel();
					// The IBC type label and combo sit in columns 9 and 10, before the SLC pair in
					// 11 and 12. Both start hidden.
					contentPanel2.add(ibcTypeLabel, new GridBagConstraints(9,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0,
							0));
					ibcTypeLabel.setText(DataModel.getDefault().getLabel(
							"IBC_TYPE.IBC_TYPE"));
					ibcTypeLabel.setForeground(SystemColor.activeCaption);
					ibcTypeLabel.setVisible(false);
				}
				{
					ibcTypeCombo = new JdbComboBox();
					ibcTypeCombo.setDataSet(adpDataSet);
					ibcTypeCombo.setColumnName("IBC_TYPE_DESC");
					contentPanel2.add(ibcTypeCombo, new GridBagConstraints(10,
							0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
									0), 0, 0));
					ibcTypeCombo
							.setPrototypeDisplayValue(StringUtilities
									.stringOfChar('A', 10));
					ibcTypeCombo.setVisible(false);
				}
				{
					bxiEnabledCheck = new JCheckBox();
					bxiEnabledCheck.setText(DataModel.getDefault().getCaption(
							"PSC.BXI_ENABLED"));
					// This check box is not bound to BXI_ENABLED. Its action listener has to copy
					// its state by hand.
					bxiEnabledCheck
							.addActionListener(new BxiEnabledCheckActionListener());
					contentPanel2.add(bxiEnabledCheck,
							new GridBagConstraints(13, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
											0, 5, 0, 0), 0, 0));
				}
			}
			{
				mainTabbedPane = new JTabbedPane();
				splitPane.setBottomComponent(mainTabbedPane);
				{
					cardLayout = new CardLayout();
					cardPanel = new JPanel();
					// The first tab is a CardLayout holding the vendee and shop grids.
					cardPanel.setLayout(cardLayout);
					mainTabbedPane.addTab(DataModel.getDefault().getCaption(
							"RCV_UNIT"), null, cardPanel, null);

					{
						BorderLayout cardPanelLayout = new BorderLayout();
						cardPanel2 = new JPanel();
						cardPanel2.setLayout(cardPanelLayout);
						// The card names "vendeePanel" and "shopPanel" must match the names that
						// code passes to cardLayout.show.
						cardPanel.add(cardPanel2, "vendeePanel");
						{
							secondToolBar = new JToolBar(DataModel.getDefault()
									.getCaption("VENDEE"));
							cardPanel2.add(secondToolBar, BorderLayout.NORTH);
							{
								saveButton = new JButton();
								secondToolBar.add(saveButton);
								saveButton.setAction(vendeeNewAction);
								saveButton.setText("");
							}
							{
								secondToolBarButton2 = new JButton();
								secondToolBar.add(secondToolBarButton2);
								secondToolBarButton2.setAction(vendeeBatchAction);
								secondToolBarButton2.setText("");
							}
							{
								actionButton = new JButton();
								secondToolBar.add(actionButton);
								actionButton.setAction(vendeeDeleteAction);
								actionButton.setText("");
							}
							{
								queryButton = new JButton();
								secondToolBar.add(queryButton);
								queryButton.setAction(vendeeClearAction);
								queryButton.setText("");
							}
						}
						{
							vendeeTable = new JdbTable();
							vendeeTable.setName("vendeeTable");
							vendeeTable.setDataSet(vendeeDataSet);
							vendeeScrollPane = new TableScrollPane();
							vendeeScrollPane.setViewportView(vendeeTable);
							// The size is counted in row heights so that it scales with the font.
							// With a 16-pixel row this is 320 by 128 pixels.
							vendeeScrollPane
									.setPreferredSize(new Dimension(vendeeTable
											.getRowHeight() * 20, vendeeTable
											.getRowHeight() * 8));
							cardPanel2.add(vendeeScrollPane, BorderLayout.CENTER);
						}
					}
					{
						BorderLayout cardPanelLayout = new BorderLayout();
						mainPanel = new JPanel();
						mainPanel.setLayout(cardPanelLayout);
						cardPanel.add(mainPanel, "shopPanel");
						{
							shopToolBar = new JToolBar(DataModel.getDefault()
									.getCaption("SHOP"));
							mainPanel.add(shopToolBar, BorderLayout.NORTH);
							{
								shopNewButton = new JButton();
								shopToolBar.add(shopNewButton);
								shopNewButton.setAction(shopNewAction);
								shopNewButton.setText("");
							}
							{
								shopBatchButton = new JButton();
								shopToolBar.add(shopBatchButton);
								shopBatchButton.setAction(shopBatchAction);
								shopBatchButton.setText("");
							}
							{
								shopDeleteButton = new JButton();
								shopToolBar.add(shopDeleteButton);
								shopDeleteButton.setAction(shopDeleteAction);
								shopDeleteButton.setText("");
							}
							{
								ibcTypeButton = new JButton();
								shopToolBar.add(ibcTypeButton);
								ibcTypeButton.setAction(shopClearAction);
								ibcTypeButton.setText("");
							}
						}
						{
							shopTable = new JdbTable();
							shopTable.setName("shopTable");
							shopTable.setDataSet(shopDataSet);
							tableScrollPane = new TableScrollPane();
							tableScrollPane.setViewportView(shopTable);
							tableScrollPane.setPreferredSize(new Dimension(
									shopTable.getRowHeight() * 20, shopTable
											.getRowHeight() * 8));
							mainPanel.add(tableScrollPane, BorderLayout.CENTER);
						}
					}
					{
						GridBagLayout shopPanelLayout = new GridBagLayout();
						shopPanel = new JPanel();
						shopPanel.setLayout(shopPanelLayout);
						mainTabbedPane.addTab(DataModel.getDefault()
								.getCaption("STOCK"), null, shopPanel, null);
						{
							toolBar = new JToolBar(DataModel.getDefault()
									.getCaption("STOCK"));
							shopPanel.add(toolBar, new GridBagConstraints(0, 0,
									1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(0,
											0, 0, 0), 0, 0));
							{
								shopToolBarButton1 = new JButton();
								toolBar.add(shopToolBarButton1);
								shopToolBarButton1.setAction(stockRefreshAction);
								shopToolBarButton1.setText("");

							}
							toolBar.addSeparator();
							{
								shopToolBarButton2 = new JButton();
								toolBar.add(shopToolBarButton2);
								shopToolBarButton2.setAction(stockSelectAction);
								shopToolBarButton2.setText("");

							}
							{
								shopToolBarButton3 = new JButton();
								toolBar.add(shopToolBarButton3);
								shopToolBarButton3.setAction(stockSelectAllAction);
								shopToolBarButton3.setText("");
							}
						}
						{
							stockFilterPanel = new DataSetFilterPanel();
							stockFilterPanel.setName("filterPanel");
							stockFilterPanel.setBorder(new TitledBorder(null,
									DataModel.getDefault().getCaption(
											"FILTER_CONDITIONS"),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION,
									null, null));
							shopPanel.add(stockFilterPanel,
									new GridBagConstraints(0, 1, 1, 1, 0.0,
											0.0, GridBagConstraints.CENTER,
											GridBagConstraints.HORIZONTAL,
											new Insets(0, 0, 0, 0), 0, 0));

						}
						{
							stockListPanel = new JPanel();
							stockListPanel.setBorder(new TitledBorder(
									null,
									DataModel.getDefault().getCaption(
											"LIST"),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION,
									null, null));
							BorderLayout listPanelLayout = new BorderLayout();
							stockListPanel.setLayout(listPanelLayout);
							shopPanel.add(stockListPanel,
									new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
											GridBagConstraints.CENTER,
											GridBagConstraints.BOTH,
											new Insets(0, 0, 0, 0), 0, 0));
							{
								stockScrollPane = new TableScrollPane();
								stockListPanel.add(stockScrollPane,
										BorderLayout.CENTER);
								{
									stockTable = new JdbTable();
									stockTable.setName("stockTable");
									stockTable.setDataSet(stockDataSet);
									stockScrollPane
											.setViewportView(stockTable);
									// The stock grid is given 44 row heights of width because it
									// has the most visible columns. With a 16-pixel row that is
									// 704 pixels.
									stockScrollPane.setPreferredSize(new Dimension(
											stockTable.getRowHeight() * 44,
											stockTable.getRowHeight() * 8));
								}
							}
						}
					}
					{
						BorderLayout resultPanelLayout = new BorderLayout();
						resultPanel = new JPanel();
						resultPanel.setLayout(resultPanelLayout);
						mainTabbedPane.addTab(DataModel.getDefault()
								.getCaption("RESULT"), null, resultPanel, null);
						{
							bottomToolBar = new JToolBar(DataModel.getDefault()
									.getCaption("RESULT"));
							resultPanel
									.add(bottomToolBar, BorderLayout.NORTH);
							{
								bottomToolBarButton2 = new JButton();
								bottomToolBar.add(bottomToolBarButton2);
								bottomToolBarButton2.setAction(resultNewAction);
								bottomToolBarButton2.setText("");
							}
							{
								bottomToolBarButton1 = new JButton();
								bottomToolBar.add(bottomToolBarButton1);
								bottomToolBarButton1.setAction(resultDeleteAction);
								bottomToolBarButton1.setText("");
							}
							{
								bottomToolBarButton3 = new JButton();
								bottomToolBar.add(bottomToolBarButton3);
								bottomToolBarButton3.setAction(resultClearAction);
								bottomToolBarButton3.setText("");
							}
							bottomToolBar.addSeparator();
							{
								bottomToolBarButton4 = new JButton();
								bottomToolBarButton4
										.setAction(resultImportFromDcAction);
								bottomToolBarButton4.setText("");
								bottomToolBar.add(bottomToolBarButton4);
							}
							{
								// 辅助录入周转箱
								allocateCheckBox = new JCheckBox();
								// Turning this on is what shows boxInputPanel, which starts
								// hidden.
								allocateCheckBox
										.addItemListener(new BoxAssisInputCheckItemListener());
								allocateCheckBox.setText(DataModel.getDefault()
										.getCaption("ASSISTANCE_INPUT"));
								bottomToolBar.add(allocateCheckBox);
							}
							bottomToolBar.addSeparator();
							{
								label = new JLabel();
								label
										.setText(DataModel
												.getDefault()
												.getLabel(
														"RCV_UNIT.RCV_UNIT_NUM"));
								bottomToolBar.add(label);
							}
							{
								// 收货单位
								shopNumCombo = new JComboBox();
								shopNumCombo
										.setPrototypeDisplayValue(StringUtilities
												.stringOfChar('A', 15));
								bottomToolBar.add(shopNumCombo);
							}
							{
								button1 = new JButton();
								button1.setAction(allocAction);
								button1.setText("");
								bottomToolBar.add(button1);
							}
							{
								button2 = new JButton();
								button2.setAction(reclaimAction);
								button2.setText("");
								bottomToolBar.add(button2);
							}
							bottomToolBar.addSeparator();
							{
								checkBox2 = new JCheckBox();
								checkBox2.setText(DataModel.getDefault()
										.getCaption("SHIELD"));
								checkBox2
										.addItemListener(new ResultShieldItemListener());
								bottomToolBar.add(checkBox2);
							}
							{
								autoRefreshCheckBox = new JCheckBox();
								autoRefreshCheckBox.setText(DataModel
										.getDefault().getCaption("CA"));
								autoRefreshCheckBox
										.addItemListener(new ResultCaCheckItemListener());
								bottomToolBar.add(autoRefreshCheckBox);
								autoRefreshCheckBox.setVisible(false);
							}
							bottomToolBar.addSeparator();
							{
								checkBox4 = new JCheckBox();
								checkBox4.setText(MessageFormat.format(
										DataModel.getDefault().getCaption(
												"GROUP_BY"), DataModel
												.getDefault().getCaption(
														"RCV_UNIT")));
								checkBox4
										.addActionListener(new ResultGroupByRcvCheckActionListener());
								bottomToolBar.add(checkBox4);
							}
							{
								panel1 = new JPanel();
								BorderLayout panel1Layout = new BorderLayout();
								panel1.setLayout(panel1Layout);
								bottomToolBar.add(panel1);
							}
						}
						{
							mainSplitPane = new JSplitPane();
							mainSplitPane.setOneTouchExpandable(true);
							mainSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
							resultPanel.add(mainSplitPane, BorderLayout.CENTER);

							// With a divider size of 0 and detailPanel hidden, the split pane
							// starts out showing only the box list. The group-by check box is what
							// can bring the left side back.
							mainSplitPane.setDividerSize(0);
							{
								detailPanel = new JPanel();
								detailPanel.setLayout(new BorderLayout());
								detailPanel.setVisible(false);
								detailPanel
										.setBorder(new TitledBorder(
												null,
												DataModel
														.getDefault()
														.getCaption(
																"RCV_UNIT"),
												TitledBorder.DEFAULT_JUSTIFICATION,
												TitledBorder.DEFAULT_POSITION,
												null, null));
								mainSplitPane.setLeftComponent(detailPanel);
								{
									footerScrollPane = new TableScrollPane();
									detailPanel.add(footerScrollPane);
									{
										detailTable = new JdbTable();
										detailTable.setName("resultRcvTable");
										detailTable.setDataSet(allocDataSet);
										footerScrollPane
												.setViewportView(detailTable);
										footerScrollPane
												.setPreferredSize(new Dimension(
														detailTable
																.getRowHeight() * 10,
														detailTable
																.getRowHeight() * 8));
									}
								}
								{
									caInfoPanel = new CaInfoPanel();
									detailPanel.add(caInfoPanel,
											BorderLayout.SOUTH);
									// Starts hidden. autoRefreshCheckBox, which carries the CA
									// caption and is hidden itself, has the listener tied to it.
									caInfoPanel.setVisible(false);
								}
							}
							{
								GridBagLayout bottomPanel2Layout = new GridBagLayout();
								bottomPanel2 = new JPanel();
								bottomPanel2
										.setLayout(bottomPanel2Layout);
								mainSplitPane.setRightComponent(bottomPanel2);
								{
									boxPanel = new JPanel();
									boxPanel
											.setBorder(new TitledBorder(
													null,
													DataModel
															.getDefault()
															.getCaption(
																	"LIST"),
													TitledBorder.DEFAULT_JUSTIFICATION,
													TitledBorder.DEFAULT_POSITION,
													null, null));
									boxPanel
											.setLayout(new BorderLayout());
									bottomPanel2.add(boxPanel,
											new GridBagConstraints(0, 1, 1,
													1, 0.0, 1.0,
													GridBagConstraints.CENTER,
													GridBagConstraints.BOTH,
													new Insets(0, 0, 0, 0),
													0, 0));
									{
										boxScrollPane = new TableScrollPane();
										boxPanel
												.add(boxScrollPane,
														BorderLayout.CENTER);
										{
											resultTable = new JdbTable();
											resultTable
													.setName("resultTable");
											resultTable
													.setDataSet(adpBoxDataSet);
											boxScrollPane
													.setViewportView(resultTable);
											boxScrollPane
													.setPreferredSize(new Dimension(
															resultTable
																	.getRowHeight() * 20,
															resultTable
																	.getRowHeight() * 17));
										}
									}
								}
								{
									boxInputPanel = new BoxInputPanel();
									// Negative entry can't be switched on in the box input panel
									// on this frame.
									boxInputPanel.setNegativeSwitchable(false);
									boxInputPanel.setVisible(false);
									bottomPanel2.add(boxInputPanel,
											new GridBagConstraints(0, 2, 1,
													1, 1.0, 0.0,
													GridBagConstraints.CENTER,
													GridBagConstraints.HORIZONTAL,
													new Insets(0, 0, 0, 0),
													0, 0));
								}
								{
									boxToolPanel = new JPanel();
									GridBagLayout panel7Layout = new GridBagLayout();
									panel7Layout.rowHeights = new int[] { 5,
											0, 5 };
									panel7Layout.columnWidths = new int[] {
											0, 0, 0, 0, 0, 0 };
									boxToolPanel
											.setLayout(panel7Layout);
									bottomPanel2
											.add(boxToolPanel,
													new GridBagConstraints(
															0,
															3,
															1,
															1,
															1.0,
															0.0,
															GridBagConstraints.CENTER,
															GridBagConstraints.HORIZONTAL,
															new Insets(0, 0,
																	0, 0),
															0, 0));
									{
										panelP = new JPanel();
										boxToolPanel
												.add(
														panelP,
														new GridBagConstraints(
																6, 1, 1, 1,
																1.0,
																0.0,
																GridBagConstraints.CENTER,
																GridBagConstraints.BOTH,
																new Insets(
																		0,
																		0,
																		0,
																		0),
																0, 0));
									}
									{
										infoLabel = new JLabel();
										infoLabel
												.setText(DataModel
														.getDefault()
														.getLabel(
																"ROW_COUNT"));
										boxToolPanel
												.add(
														infoLabel,
														new GridBagConstraints(
																7, 1, 1, 1,
																0.0,
																0.0,
																GridBagConstraints.CENTER,
																GridBagConstraints.NONE,
																new Insets(
																		0,
																		0,
																		0,
																		0),
																0, 0));
									}
									{
										infoValueLabel = new JdbLabel();
										// Starts at "0" until the row count is set. A gridwidth of
										// 0 (REMAINDER) makes it the last cell of its row.
										infoValueLabel.setText("0");
										boxToolPanel
												.add(
														infoValueLabel,
														new GridBagConstraints(
																8, 1, 0, 1,
																0.0,
																0.0,
																GridBagConstraints.CENTER,
																GridBagConstraints.NONE,
																new Insets(
																		0,
																		0,
																		0,
																		5),
																0, 0));
									}

								}
								{
									boxFilterPanel = new DataSetFilterPanel();
									boxFilterPanel.setName("resultShieldPanel");
									bottomPanel2
											.add(
													boxFilterPanel,
													new GridBagConstraints(
															0,
															3,
															1,
															1,
															0.0,
															0.0,
															GridBagConstraints.CENTER,
															GridBagConstraints.HORIZONTAL,
															new Insets(0, 0,
																	0, 0),
															0, 0));
									boxFilterPanel
											.setBorder(new TitledBorder(
													null,
													DataModel
															.getDefault()
															.getCaption(
																	"SHIELD_CONDITIONS"),
													TitledBorder.DEFAULT_JUSTIFICATION,
													TitledBorder.DEFAULT_POSITION,
													null, null));
									// Starts hidden and shares grid row 3 with boxToolPanel. The
									// shield check box is what shows it.
									boxFilterPanel.setVisible(false);
								}
							}
						}
					}
				}
			}
		}
		{
			bottomPanel = new JPanel();
			bottomPanel.setLayout(new BorderLayout());
			getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		}

	}

}
