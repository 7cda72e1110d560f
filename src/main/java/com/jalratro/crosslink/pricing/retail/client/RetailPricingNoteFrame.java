/*
 * Swing master–detail window for retail pricing notes, built on MasterDetailFrame. It keeps a note
 * header in masterDataSet, product price lines in detailDataSet and retailer/shop scope lines in
 * scpDataSet. Column listeners fill line data from server lookups and keep unit price, discount
 * rate and final price in step through recalcPrices. The header's PRC_SCP and UNIT_HIER_ID values
 * decide which scope columns, tabs and combos are usable. Workflow menu actions send one or
 * several selected notes to the remote RetailPricingNote methods on a WireWorker and reload the
 * returned records. Dialogs and batch loops hand a picked record to the column validators through
 * shared cache fields such as currentProdClsRecord, so the validators skip a second lookup.
 */
package com.jalratro.crosslink.pricing.retail.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductClassInputListener;
import com.jalratro.crosslink.assistant.client.ProductClassInputPanel;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPricingNote;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Relies on the base frame for masterDataSet, detailDataSet, listTable, detailPane, worker,
 * masterLoading and the per-detail action maps used below. This class adds the scope detail set,
 * the workflow actions and the pricing rules.
 */
public class RetailPricingNoteFrame extends MasterDetailFrame {
	private JButton batchButton;

	private JLabel opTimeLabel;

	private JdbTextField opTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField chkTimeField;

	private JMenuItem runMenuItem;

	private JdbComboBox unitHierCombo;

	private JLabel unitHierLabel;

	private JdbComboBox handOnCombo;

	private JLabel handOnLabel;

	private JdbTextArea remarksArea;

	private JScrollPane remarksScrollPane;

	private JPanel remarksPanel;

	private JPanel scpPanel;

	private JLabel prcRsnLabel;

	private JLabel execTimeLabel;

	private JdbComboBox prcRsnCombo;

	private JdbTextField execTimeField;

	private JLabel suspendLabel;

	private ProductClassInputPanel productClassInputPanel;

	private JdbLabel progressLabel;

	private JButton scpClearButton;

	private JButton scpDeleteButton;

	private JButton scpNewButton;

	private JLabel rowCountLabel;

	private JLabel rowCountCaptionLabel;

	private JLabel cancelledLabel;

	private JLabel oprLabel;

	private JdbLabel oprNumLabel;

	private JdbLabel oprNameLabel;

	private JdbLabel chkrNumLabel;

	private JdbLabel chkrNameLabel;

	private JLabel chkrLabel;

	private JPanel footerRightPanel;

	private JPanel assistPanel;

	private JPanel rowCountPanel;

	private JPanel scpFillerPanel;

	private JPanel scpBottomPanel;

	private JdbTable scpTable;

	private TableScrollPane scpTablePane;

	private JToolBar scpToolBar;

	private JPanel basicPanel;

	private JPanel basicFillerPanel;

	private JLabel tpTypeLabel;

	private JdbComboBox tpTypeCombo;

	private JLabel extrLabel;

	private JdbLabel extrNumLabel;

	private JdbLabel extrNameLabel;

	private JdbComboBox rsvUnitCombo;

	private JLabel rsvUnitLabel;

	private JdbComboBox prcScpCombo;

	private JLabel prcScpLabel;

	private JdbDatePicker expdDatePicker;

	private JLabel expdDateLabel;

	private JdbDatePicker effDatePicker;

	private JLabel effDateLabel;

	private JdbTextField docDateField;

	private JLabel docDateLabel;

	private JdbTextField tpnNumField;

	private JLabel tpnNumLabel;

	private JMenuItem confirmMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem abolishMenuItem;

	private JMenuItem resumeMenuItem;

	private JPanel footerLeftPanel;

	private StorageDataSet tpTypeDataSet;

	/**
	 * Scope lines, identified by the RETAILER_ID and SHOP_ID pair. Which of its number and name
	 * columns show depends on the header's PRC_SCP and UNIT_HIER_ID; see showRowStatus.
	 */
	private StorageDataSet scpDataSet;

	private StorageDataSet prcScpDataSet;

	private StorageDataSet progressDataSet;

	/**
	 * Loaded from the BOOLEAN code set. It is shared by the pick lists of RSV_UNIT, HAND_ON,
	 * EFFECTIVE, SUSPENDED, CANCELLED and SPEC_OFR, so all of those columns offer the same codes.
	 */
	private StorageDataSet codeDataSet;

	private StorageDataSet prcRsnDataSet;

	/**
	 * prepared() adds a row with a null UNIT_HIER_ID and an empty name to this set, so the
	 * hierarchy combo can be set back to no hierarchy.
	 */
	private StorageDataSet unitHierDataSet;

	private StorageDataSet editionDataSet;

	private JCheckBox assistInputCheckBox;

	private JMenuItem dittoMenuItem;

	/**
	 * Product record picked in a dialog or batch loop and handed to the PROD_CLS_CODE validator.
	 * When its code equals the new cell value, the validator uses it instead of querying the
	 * server, then sets this field back to null.
	 */
	private Record currentProdClsRecord = null;

	/**
	 * Retailer unit record handed to the RETAILER_NUM validator in the same way; a matching
	 * UNIT_NUM saves the hierarchy lookup, and the validator nulls the field after use.
	 */
	private Record currentRetailerRecord = null;

	/**
	 * Shop unit record handed to the SHOP_NUM validator; a matching UNIT_NUM saves the
	 * SysUnitHelper lookup, and the validator nulls the field after use.
	 */
	private Record currentShopRecord = null;

	/**
	 * Name of the price column whose change recalcPrices is handling, or null when idle. A
	 * non-null value makes nested calls return at once.
	 */
	private String calcColumnName = null;

	/**
	 * True when the user holds RETAIL_PRICING_NOTE_ADD at Global.GLOBAL_ID. It unlocks the scope
	 * combo, keeps "D"-scope notes editable, and skips the per-unit ADD checks on retailers and
	 * shops.
	 */
	private boolean globalAddAllowed = false;

	/**
	 * Written by the assistance input panel listener for each record it processes.
	 */
	private Record selectedProdClsRecord = null;

	/**
	 * Read for the TPN document from a parameter pattern table in prepareData and passed to
	 * productClassInputPanel in prepared().
	 */
	private boolean freezeAtWrong;

	/**
	 * Product-class formula for TPN. It is used to add extended detail columns and to fill or
	 * clear their values when a product code changes.
	 */
	private String prodClsFormula;

	/**
	 * Header snapshot taken by DittoAction. afterInsert copies it into the new note and then
	 * resets it, and the two record sets below, to null.
	 */
	private Record dittoRecord = null;

	private RecordSet dittoDetailRecords = null;

	private RecordSet dittoScpRecords = null;

	/**
	 * Number of days the document filter covers by default. It stays at -1, which turns the
	 * default off, when the parameter is missing or not an integer.
	 */
	private int defaultDaysInFilter = -1;

	/**
	 * 定价单处理动作. ConfirmAction 确认动作. RedoAction 重作动作.
	 * CheckAction 检查动作. UncheckAction 取消检查动作. SuspendAction 中止动作. AbolishAction
	 * 作废动作. ExecuteAction 执行动作.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private ExecuteAction executeAction = new ExecuteAction();

	private DittoAction dittoAction = new DittoAction();

	// SCP明细页签的增加一行、批量添加、删除和清除动作。
	private ScpNewAction scpNewAction = new ScpNewAction();

	private ScpBatchAction scpBatchAction = new ScpBatchAction();

	private ScpDeleteAction scpDeleteAction = new ScpDeleteAction();

	private ScpClearAction scpClearAction = new ScpClearAction();

	/**
	 * 构造
	 */
	public RetailPricingNoteFrame() {
		// 窗口尺寸
		setBounds(0, 0, 740, 516);
		// 初始化字段
		try {
			// Any failure while building columns and widgets is printed and swallowed, so the
			// constructor still goes on to pack().
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sizes the frame from the preferred sizes set in initComponents, replacing the size given
		// to setBounds above.
		pack();

		// 主表监听器
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		// 产品类别输入控制
		productClassInputPanel.setAccumulativeVisible(false);

		/**
		 * 产品类别输入面板最终选择的结果.
		 * 
		 * @param records
		 *            选择的产品信息.
		 */
		productClassInputPanel.listener = new ProductClassInputListener() {
			// Adds one detail line per record picked in the assistance panel. Nothing happens
			// while the detail table is read-only.
			public void input(RecordSet records) {
				if (!detailTable.isEditable())
					return;

				// Commits any pending line edit before rows are located or inserted.
				detailDataSet.post();
				// Search row that holds only PROD_CLS_CODE; it is reused for every record in the
				// loop.
				DataRow row = new DataRow(detailDataSet, "PROD_CLS_CODE");

				for (int i = 0; i < records.recordCount(); i++) {
					boolean newBatchAdded = false;
					selectedProdClsRecord = records.getRecord(i);
					String prodClsCode = selectedProdClsRecord.getField(
							"PROD_CLS_CODE").getString();
					// In accumulative mode, an existing line with the same code is put into edit
					// and posted again instead of being added twice. Otherwise each picked record
					// becomes a new line.
					if (productClassInputPanel.isAccumulative()) {
						row.setString("PROD_CLS_CODE", prodClsCode);
						if (detailDataSet.locate(row, 32)) {
							newBatchAdded = true;
							detailDataSet.editRow();
							detailDataSet.post();
							selectedProdClsRecord = null;
							detailDataSet.goToRow(detailDataSet.getRow());
						}
					}
					// Setting PROD_CLS_CODE on the inserted row fires the code column's validator.
					// That validator looks the product up, unless currentProdClsRecord already
					// matches, and fills id, name, edition and prices before the post.
					if (!newBatchAdded) {
						detailDataSet.insertRow(false);
						selectedProdClsRecord = records.getRecord(i);
						detailDataSet.setString("PROD_CLS_CODE", prodClsCode);
						detailDataSet.post();
					}
				}
			}
		};
	}

	/**
	 * 初始化数据字段.
	 */
	private void initComponents() throws Exception {
		/* Master StorageDataSet(s) */
		codeDataSet = new StorageDataSet();
		// Code tables behind the header and edition pick lists. They start empty here and are
		// filled in prepared().
		tpTypeDataSet = new StorageDataSet();
		prcScpDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		prcRsnDataSet = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();

		/* Master Columns */
		Column unitIdColumn = new Column();
		// Each code column below is hidden with setVisible(0) and paired with a visible
		// description column. The description column's pick list shows DESCRIPTION and writes the
		// matching CODE back into the hidden column named in the descriptor.
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("TPN.UNIT_ID");
		Column tpnNumColumn = new Column();
		tpnNumColumn.setModel("TPN.TPN_NUM");
		Column docDateColumn = new Column();
		docDateColumn.setModel("TPN.DOC_DATE");
		Column prcScpColumn = new Column();
		// Any scope change empties the scope lines and refreshes row status; see
		// MasterDataSetPrcScpColumnChangeListener.
		prcScpColumn
				.addColumnChangeListener(new MasterDataSetPrcScpColumnChangeListener());
		prcScpColumn.setVisible(0);
		prcScpColumn.setModel("TPN.PRC_SCP");
		Column prcScpDescColumn = new Column();
		prcScpDescColumn.setPickList(new PickListDescriptor(prcScpDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PRC_SCP" }, "DESCRIPTION", true));
		prcScpDescColumn.setModel("SYS_CODE_DESC.PRC_SCP_DESC");
		Column tpTypeColumn = new Column();
		tpTypeColumn.setVisible(0);
		tpTypeColumn.setModel("TPN.TP_TYPE");
		Column tpTypeDescColumn = new Column();
		tpTypeDescColumn.setPickList(new PickListDescriptor(tpTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "TP_TYPE" }, "DESCRIPTION", true));
		tpTypeDescColumn.setModel("SYS_CODE_DESC.TP_TYPE_DESC");
		Column rsvUnitColumn = new Column();
		rsvUnitColumn.setVisible(0);
		rsvUnitColumn.setModel("TPN.RSV_UNIT");
		Column rsvUnitDescColumn = new Column();
		rsvUnitDescColumn.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RSV_UNIT" }, "DESCRIPTION", true));
		rsvUnitDescColumn.setModel("SYS_CODE_DESC.RSV_UNIT_DESC");
		Column unitHierIdColumn = new Column();
		// A hierarchy change likewise empties the scope lines and may reset HAND_ON; see
		// MasterDataSetUnitHierIdColumnChangeListener.
		unitHierIdColumn
				.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
		unitHierIdColumn.setVisible(0);
		unitHierIdColumn.setModel("TPN.UNIT_HIER_ID");
		Column unitHierNameColumn = new Column();
		unitHierNameColumn.setPickList(new PickListDescriptor(unitHierDataSet,
				new String[] { "UNIT_HIER_ID" },
				new String[] { "UNIT_HIER_NAME" },
				new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
		unitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		Column handOnColumn = new Column();
		handOnColumn.setVisible(0);
		handOnColumn.setModel("TPN.HAND_ON");
		Column handOnDescColumn = new Column();
		handOnDescColumn.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "HAND_ON" }, "DESCRIPTION", true));
		handOnDescColumn.setModel("SYS_CODE_DESC.HAND_ON_DESC");
		Column prcRsnColumn = new Column();
		prcRsnColumn.setVisible(0);
		prcRsnColumn.setModel("TPN.PRC_RSN");
		Column prcRsnDescColumn = new Column();
		prcRsnDescColumn.setPickList(new PickListDescriptor(prcRsnDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PRC_RSN" }, "DESCRIPTION", true));
		prcRsnDescColumn.setModel("SYS_CODE_DESC.PRC_RSN_DESC");
		Column effDateColumn = new Column();
		effDateColumn.setModel("TPN.EFF_DATE");
		Column expdDateColumn = new Column();
		expdDateColumn.setModel("TPN.EXPD_DATE");
		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("TPN.OPR_ID");
		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		Column opTimeColumn = new Column();
		opTimeColumn.setModel("TPN.OP_TIME");
		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("TPN.CHKR_ID");
		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");
		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");
		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("TPN.CHK_TIME");
		Column extrIdColumn = new Column();
		extrIdColumn.setVisible(0);
		extrIdColumn.setModel("TPN.EXTR_ID");
		Column extrNumColumn = new Column();
		extrNumColumn.setModel("EXTR.EXTR_NUM");
		Column extrNameColumn = new Column();
		extrNameColumn.setModel("EXTR.EXTR_NAME");
		Column execTimeColumn = new Column();
		execTimeColumn.setModel("TPN.EXEC_TIME");
		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("TPN.EFFECTIVE");
		Column effectiveDescColumn = new Column();
		effectiveDescColumn.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		effectiveDescColumn.setCalcType(3);
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("TPN.PROGRESS");
		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(progressDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		Column suspendedColumn = new Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("TPN.SUSPENDED");
		Column suspendedDescColumn = new Column();
		suspendedDescColumn.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("TPN.CANCELLED");
		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		Column remarksColumn = new Column();
		remarksColumn.setModel("TPN.REMARKS");

		/* Master Columns settings */
		masterDataSet.setColumns(new Column[] { unitIdColumn, tpnNumColumn,
				docDateColumn, prcScpColumn, prcScpDescColumn, tpTypeColumn,
				tpTypeDescColumn, rsvUnitColumn, rsvUnitDescColumn,
				unitHierIdColumn, unitHierNameColumn, handOnColumn,
				handOnDescColumn, prcRsnColumn, prcRsnDescColumn, effDateColumn,
				expdDateColumn, oprIdColumn, oprNumColumn, oprNameColumn,
				opTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn,
				chkTimeColumn, extrIdColumn, extrNumColumn, extrNameColumn,
				execTimeColumn, effectiveColumn, effectiveDescColumn,
				progressColumn, progressDescColumn, suspendedColumn,
				suspendedDescColumn, cancelledColumn, cancelledDescColumn,
				remarksColumn });

		// Columns must be set before open(). Every editor bound below refers to these column
		// names.
		masterDataSet.open();

		/* Detail Columns */
		Column tpnNumDtlColumn = new Column();
		tpnNumDtlColumn.setVisible(0);
		tpnNumDtlColumn.setModel("TPN_DTL.TPN_NUM");
		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("TPN_DTL.PROD_CLS_ID");
		Column prodClsCodeColumn = new Column();
		// Custom edit gives the cell a button that opens the product dialog. The change listener
		// validates typed codes and fills the rest of the line.
		prodClsCodeColumn.setCustomEditable(true);
		prodClsCodeColumn
				.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		prodClsCodeColumn
				.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		Column prodNameColumn = new Column();
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");
		Column editionColumn = new Column();
		editionColumn.setModel("PROD_CLS.EDITION");
		editionColumn.setVisible(0);
		Column editionDescColumn = new Column();
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		editionDescColumn.setEditable(false);
		// Hidden and read-only; the pick list only turns the EDITION code into text.
		editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		editionDescColumn.setVisible(0);
		Column lineNumColumn = new Column();
		lineNumColumn.setVisible(0);
		lineNumColumn.setModel("TPN_DTL.LINE_NUM");
		// Read-only in the grid; the product code validator fills it from the product record.
		Column lstPriceColumn = new Column();
		lstPriceColumn.setModel("PROD_CLS.LST_PRICE");
		lstPriceColumn.setEditable(false);
		Column unitPriceColumn = new Column();
		// The three price columns all go through recalcPrices, which derives whichever value the
		// edited one leaves open.
		unitPriceColumn
				.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
		unitPriceColumn.setModel("TPN_DTL.UNIT_PRICE");
		Column discRateColumn = new Column();
		discRateColumn
				.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
		discRateColumn.setModel("TPN_DTL.DISC_RATE");
		Column fnlPriceColumn = new Column();
		fnlPriceColumn
				.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
		fnlPriceColumn.setModel("TPN_DTL.FNL_PRICE");
		Column specOfrColumn = new Column();
		specOfrColumn.setVisible(0);
		specOfrColumn.setModel("TPN_DTL.SPEC_OFR");
		Column specOfrDescColumn = new Column();
		specOfrDescColumn.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SPEC_OFR" }, "DESCRIPTION", true));
		specOfrDescColumn.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");
		Column dtlRemarksColumn = new Column();
		dtlRemarksColumn.setModel("TPN_DTL.REMARKS");
		/* Detail Columns settings */
		detailDataSet.setColumns(new Column[] { tpnNumDtlColumn,
				prodClsIdColumn, prodClsCodeColumn, lineNumColumn,
				prodNameColumn, editionColumn, editionDescColumn,
				lstPriceColumn, unitPriceColumn, discRateColumn,
				fnlPriceColumn, specOfrColumn, specOfrDescColumn,
				dtlRemarksColumn });

		detailDataSet.open();

		/* SCP Detail StorageDataSet */
		scpDataSet = new StorageDataSet();
		// Scope line columns. The number columns are editable and backed by lookups, the ID
		// columns are hidden, and the name columns are read-only and filled by the validators.
		Column retailerIdColumn = new Column();
		retailerIdColumn.setVisible(0);
		retailerIdColumn.setModel("TPN_SCP.RETAILER_ID");
		Column retailerNumColumn = new Column();
		retailerNumColumn.setCustomEditable(true);
		retailerNumColumn
				.addColumnCustomEditListener(new RetalerDataSetRetailerNumColumnCustomEditListener());
		retailerNumColumn
				.addColumnChangeListener(new RetalerDataSetRetailerNumColumnChangeListener());
		retailerNumColumn.setModel("RETAILER.RETAILER_NUM");
		Column retailerNameColumn = new Column();
		retailerNameColumn.setEditable(false);
		retailerNameColumn.setModel("RETAILER.RETAILER_NAME");
		Column shopIdColumn = new Column();
		shopIdColumn.setVisible(0);
		shopIdColumn.setModel("TPN_SCP.SHOP_ID");
		Column shopNumColumn = new Column();
		shopNumColumn.setCustomEditable(true);
		shopNumColumn
				.addColumnCustomEditListener(new ScpDataSetShopNumColumnCustomEditListener());
		shopNumColumn
				.addColumnChangeListener(new ScpDataSetShopNumColumnChangeListener());
		shopNumColumn.setModel("SHOP.SHOP_NUM");
		Column shopNameColumn = new Column();
		shopNameColumn.setEditable(false);
		shopNameColumn.setModel("SHOP.SHOP_NAME");
		/* SCP Detail Columns settings */
		scpDataSet.setColumns(new Column[] { retailerIdColumn, retailerNumColumn,
				retailerNameColumn, shopIdColumn, shopNumColumn,
				shopNameColumn });

		// Opened before the table is bound. showRowStatus later toggles the visibility of the
		// number and name columns.
		scpDataSet.open();

		/* Titles */
		setTitle(DataModel.getDefault().getCaption("TPN"));
		formPane.setResizeWeight(0);

		/* Master panel GridBagLayout */
		GridBagLayout masterPanelLayout = new GridBagLayout();
		// Spacer rows and columns of 5 pixels separate the label/field pairs, which sit at grid
		// columns 1–2, 4–5 and 7–8 on each row.
		masterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		masterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
				5 };
		masterPanel.setLayout(masterPanelLayout);

		/* Visible settings */
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 12, listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(detailTable
				.getRowHeight() * 25, detailTable.getRowHeight() * 13));
		/* 辅助明细 */
		// 辅助输入选择框
		assistInputCheckBox = new JCheckBox();
		// The checkbox only shows or hides productClassInputPanel; see
		// DetailAssisInputCheckItemListener.
		assistInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
		assistInputCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		detailToolBar.add(assistInputCheckBox);
		/* 第一行 */
		// 编号标签
		tpnNumLabel = new JLabel();
		tpnNumLabel.setText(DataModel.getDefault().getLabel("TPN.TPN_NUM"));
		masterPanel.add(tpnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// 编号内容
		tpnNumField = new JdbTextField();
		// Shown read-only here. prepareData registers this field in masterComponents with the
		// DOC_NUMBER_EDITABLE flag for TPN.
		tpnNumField.setEditable(false);
		tpnNumField.setColumns(8);
		tpnNumField.setDataSet(masterDataSet);
		tpnNumField.setColumnName("TPN_NUM");
		masterPanel.add(tpnNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// 日期标签
		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("TPN.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// 日期内容
		docDateField = new JdbTextField();
		docDateField.setEditable(false);
		docDateField.setColumns(10);
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// 定价范围标签
		prcScpLabel = new JLabel();
		// Labels in the active caption colour mark PRC_SCP, TP_TYPE, RSV_UNIT and HAND_ON, the
		// fields validateMaster can require. HAND_ON is required only for a "D" scope with a
		// hierarchy.
		prcScpLabel.setForeground(SystemColor.activeCaption);
		prcScpLabel.setText(DataModel.getDefault().getLabel("TPN.PRC_SCP"));
		masterPanel.add(prcScpLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		// 定价范围内容
		prcScpCombo = new JdbComboBox();
		prcScpCombo.setDataSet(masterDataSet);
		prcScpCombo.setColumnName("PRC_SCP_DESC");
		prcScpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		masterPanel.add(prcScpCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		/* 第二行 */
		// 价单类型标签
		tpTypeLabel = new JLabel();
		tpTypeLabel.setForeground(SystemColor.activeCaption);
		tpTypeLabel.setText(DataModel.getDefault().getLabel("TPL.TP_TYPE"));
		masterPanel.add(tpTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// 价单类型内容
		tpTypeCombo = new JdbComboBox();
		tpTypeCombo.setDataSet(masterDataSet);
		tpTypeCombo.setColumnName("TP_TYPE_DESC");
		tpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		masterPanel.add(tpTypeCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// 生效日期标签
		effDateLabel = new JLabel();
		effDateLabel.setText(DataModel.getDefault().getLabel("TPN.EFF_DATE"));
		masterPanel.add(effDateLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// 生效日期内容
		effDatePicker = new JdbDatePicker();
		effDatePicker.setDataSet(masterDataSet);
		effDatePicker.setColumnName("EFF_DATE");
		masterPanel.add(effDatePicker, new GridBagConstraints(5, 2, 1, 1, 1.0,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// 失效日期标签
		expdDateLabel = new JLabel();
		expdDateLabel.setText(DataModel.getDefault().getLabel("TPN.EXPD_DATE"));
		masterPanel.add(expdDateLabel, new GridBagConstraints(7, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// 失效日期内容
		expdDatePicker = new JdbDatePicker();
		expdDatePicker.setDataSet(masterDataSet);
		expdDatePicker.setColumnName("EXPD_DATE");
		masterPanel.add(expdDatePicker, new GridBagConstraints(8, 2, 1, 1, 1.0,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		/* 第三行 */
		// 保留货源单元标签
		rsvUnitLabel = new JLabel();
		rsvUnitLabel.setForeground(SystemColor.activeCaption);
		rsvUnitLabel.setText(DataModel.getDefault().getLabel("TPN.RSV_UNIT"));
		masterPanel.add(rsvUnitLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// 保留货源单元内容
		rsvUnitCombo = new JdbComboBox();
		rsvUnitCombo.setColumnName("RSV_UNIT_DESC");
		rsvUnitCombo.setDataSet(masterDataSet);
		rsvUnitCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				4));
		masterPanel.add(rsvUnitCombo, new GridBagConstraints(2, 4, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// 组织结构树标签
		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		masterPanel.add(unitHierLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// 组织结构树内容
		unitHierCombo = new JdbComboBox();
		unitHierCombo.setDataSet(masterDataSet);
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				10));
		unitHierCombo.setColumnName("UNIT_HIER_NAME");
		masterPanel.add(unitHierCombo, new GridBagConstraints(5, 4, 1, 1, 1.0,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// 手工价单标签
		handOnLabel = new JLabel();
		handOnLabel.setForeground(SystemColor.activeCaption);
		handOnLabel.setText(DataModel.getDefault().getLabel("TPN.HAND_ON"));
		masterPanel.add(handOnLabel, new GridBagConstraints(7, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// 手工价单内容
		handOnCombo = new JdbComboBox();
		handOnCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				4));
		handOnCombo.setColumnName("HAND_ON_DESC");
		handOnCombo.setDataSet(masterDataSet);
		masterPanel.add(handOnCombo, new GridBagConstraints(8, 4, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		/* SCP detail */
		scpPanel = new JPanel();
		// Scope tab. showRowStatus finds its position with indexOfComponent, so the tab order can
		// change without breaking the enable logic.
		scpPanel.setLayout(new BorderLayout());

		detailPane.addTab(DataModel.getDefault().getCaption("TPN_SCP"), null,
				scpPanel, null);

		// SCP toolbar
		scpToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
				.getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
				"TPN_SCP")));
		scpPanel.add(scpToolBar, BorderLayout.NORTH);
		// Add Line button
		scpNewButton = new JButton();
		scpNewButton.setAction(scpNewAction);
		// Clearing the text after setAction leaves icon-only toolbar buttons, which show the
		// action's SHORT_DESCRIPTION as tooltip.
		scpNewButton.setText("");
		scpToolBar.add(scpNewButton);
		// Batch Add button
		batchButton = new JButton();
		batchButton.setAction(scpBatchAction);
		batchButton.setText("");
		scpToolBar.add(batchButton);
		// Delete Line button
		scpDeleteButton = new JButton();
		scpDeleteButton.setAction(scpDeleteAction);
		scpDeleteButton.setText("");
		scpToolBar.add(scpDeleteButton);
		// Clear button
		scpClearButton = new JButton();
		scpClearButton.setAction(scpClearAction);
		scpClearButton.setText("");
		scpToolBar.add(scpClearButton);

		// SCP Table
		scpTablePane = new TableScrollPane();
		scpPanel.add(scpTablePane);
		scpTable = new JdbTable();
		scpTable.setName("scpTable");
		scpTable.setDataSet(scpDataSet);
		scpTablePane.setViewportView(scpTable);
		scpTablePane.setPreferredSize(new Dimension(scpTable.getRowHeight() * 25,
				scpTable.getRowHeight() * 13));
		// SCP Bottom
		scpBottomPanel = new JPanel();
		scpBottomPanel.setLayout(new BorderLayout());
		scpPanel.add(scpBottomPanel, BorderLayout.SOUTH);
		scpFillerPanel = new JPanel();
		scpBottomPanel.add(scpFillerPanel);

		// SCP Row count
		rowCountPanel = new JPanel();
		scpBottomPanel.add(rowCountPanel, BorderLayout.EAST);
		rowCountCaptionLabel = new JLabel();
		rowCountCaptionLabel.setText(DataModel.getDefault().getLabel(
				"ROW_COUNT"));
		rowCountPanel.add(rowCountCaptionLabel);

		// Starts at "0". linkDetailDataSets registers it in detailRowCountLabels for scpDataSet.
		rowCountLabel = new JLabel();
		rowCountLabel.setText("0");
		rowCountPanel.add(rowCountLabel);

		/* Basic Panel */
		basicPanel = new JPanel();
		GridBagLayout basicPanelLayout = new GridBagLayout();
		// One row of fields. The filler added at the end takes all spare space, so the fields stay
		// at the top of the tab.
		basicPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		basicPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		basicPanel.setLayout(basicPanelLayout);

		detailPane.addTab(DataModel.getDefault().getCaption("BASIC"), null,
				basicPanel, null);

		// 定价原因
		prcRsnLabel = new JLabel();
		prcRsnLabel.setText(DataModel.getDefault().getLabel("TPN.PRC_RSN"));
		basicPanel.add(prcRsnLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		prcRsnCombo = new JdbComboBox();
		prcRsnCombo.setDataSet(masterDataSet);
		prcRsnCombo.setColumnName("PRC_RSN_DESC");
		basicPanel.add(prcRsnCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// 申请时间
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("TPN.OP_TIME"));
		basicPanel.add(opTimeLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		opTimeField.setColumns(10);
		basicPanel.add(opTimeField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// 检查时间
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("TPN.CHK_TIME"));
		basicPanel.add(chkTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		chkTimeField = new JdbTextField();
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumns(10);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicPanel.add(chkTimeField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// 执行时间
		execTimeLabel = new JLabel();
		execTimeLabel.setText(DataModel.getDefault().getLabel("TPN.EXEC_TIME"));
		basicPanel.add(execTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		execTimeField = new JdbTextField();
		execTimeField.setDataSet(masterDataSet);
		execTimeField.setEditable(false);
		execTimeField.setColumnName("EXEC_TIME");
		basicPanel.add(execTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		basicFillerPanel = new JPanel();
		basicPanel.add(basicFillerPanel, new GridBagConstraints(0, 4, 10, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// Remarks panel
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());

		detailPane.addTab(
				DataModel.getDefault().getCaption("TPN.REMARKS"), null,
				remarksPanel, null);

		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);

		remarksArea = new JdbTextArea();
		remarksArea.setColumnName("REMARKS");
		remarksArea.setDataSet(masterDataSet);
		remarksScrollPane.setViewportView(remarksArea);

		// 扩展操作菜单
		dittoMenuItem = new JMenuItem();
		// Menu order: ditto, then confirm/redo, check/uncheck, suspend/resume, abolish and run,
		// with separators between the groups.
		dittoMenuItem.setAction(dittoAction);
		dittoMenuItem.setText(DataModel.getDefault().getCaption("DITTO"));
		extOpMenu.add(dittoMenuItem);
		extOpMenu.addSeparator();

		// For these items setText runs before setAction, and setAction then sets the text from the
		// action's name. Both come from the same caption keys.
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault()
				.getCaption("CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);

		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();

		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);

		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem
				.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);
		extOpMenu.addSeparator();

		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption(
				"SUSPEND"));
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);

		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem
				.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);
		extOpMenu.addSeparator();

		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption(
				"ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		extOpMenu.addSeparator();

		runMenuItem = new JMenuItem();
		runMenuItem.setAction(executeAction);
		runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
		extOpMenu.add(runMenuItem);

		/* footerLeftPanel FlowLayout */
		footerLeftPanel = new JPanel();
		formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

		// Footer status: the progress text is bound to PROGRESS_DESC, and red suspended and
		// cancelled markers are shown or hidden by showRowStatus.
		progressLabel = new JdbLabel();
		footerLeftPanel.add(progressLabel);
		progressLabel.setDataSet(masterDataSet);
		progressLabel.setColumnName("PROGRESS_DESC");

		suspendLabel = new JLabel();
		suspendLabel.setForeground(SystemColor.RED);
		footerLeftPanel.add(suspendLabel);
		suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		footerLeftPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption(
				"CANCELLED"));

		/* footerRightPanel GridBagLayout */
		footerRightPanel = new JPanel();
		// Sixteen grid columns hold the operator, checker and executor captions, numbers and
		// names, with 5-pixel spacers between them.
		GridBagLayout footerRightPanelLayout = new GridBagLayout();
		footerRightPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		footerRightPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0,
				0, 5, 0, 5, 0, 0, 5, 0, 5 };
		footerRightPanel.setLayout(footerRightPanelLayout);
		formFooterPanel.add(footerRightPanel, BorderLayout.EAST);

		/* Personnel GridBagLayout */
		oprLabel = new JLabel();
		footerRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		footerRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		footerRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		chkrLabel = new JLabel();
		footerRightPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		footerRightPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		chkrNameLabel = new JdbLabel();
		footerRightPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");

		extrLabel = new JLabel();
		footerRightPanel.add(extrLabel, new GridBagConstraints(11, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));

		extrNumLabel = new JdbLabel();
		extrNumLabel.setDataSet(masterDataSet);
		extrNumLabel.setColumnName("EXTR_NUM");
		footerRightPanel.add(extrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		extrNameLabel = new JdbLabel();
		footerRightPanel.add(extrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extrNameLabel.setDataSet(masterDataSet);
		extrNameLabel.setColumnName("EXTR_NAME");

		/* Detail Assistant panel */
		assistPanel = new JPanel();
		assistPanel.setLayout(new BorderLayout());

		detailFooterPanel.add(assistPanel, BorderLayout.NORTH);

		// Created hidden; the assistance checkbox toggles it. The constructor attaches its input
		// listener after this method returns.
		productClassInputPanel = new ProductClassInputPanel();

		assistPanel.add(productClassInputPanel, BorderLayout.SOUTH);
		productClassInputPanel.setVisible(false);
	}

	/**
	 * 执行定价单处理，主要处理确认、重作、检查、取消检查、中止、恢复、作废和执行等处理。
	 * 
	 * @param action
	 *            处理动作
	 */
	private void invokeNoteAction(final Action action) {
		// Runs one workflow step on the selected notes. A single key is built when at most one
		// list row is selected; otherwise one key is built per selected row.
		final int[] selectedRows = listTable.getSelectedRows();
		final long intlRow = masterDataSet.getInternalRow();
		// Internal ids of the selected rows, or null on the single-note path. Whether it is null
		// picks the branch in both the worker and the hook.
		final long selectedIntlRows[] = selectedRows.length > 1 ? new long[selectedRows.length]
				: null;
		final Object keys[] = new Object[selectedIntlRows != null ? selectedRows.length : 1];

		// The keys are built here, on the event thread, so the worker never moves the shared
		// cursor. Dataset events and masterLoading are switched off while the loop moves the
		// cursor across the selected rows. This stops each move from driving the detail sets and
		// row status. The finally block restores the row, the flag and the events.
		if (selectedIntlRows != null) {
			boolean masterLoadingBackup = masterLoading;
			masterLoading = true;
			masterDataSet.enableDataSetEvents(false);

			try {
				for (int i = 0; i < selectedIntlRows.length; i++) {
					// Table positions are turned into internal row ids here. That lets the hook
					// find the same notes again even if positions shift while the results are
					// loaded back.
					masterDataSet.goToRow(selectedRows[i]);
					selectedIntlRows[i] = masterDataSet.getInternalRow();
					keys[i] = buildKey();
				}
			} finally {
				masterDataSet.goToInternalRow(intlRow);
				masterLoading = masterLoadingBackup;
				masterDataSet.enableDataSetEvents(true);
			}
		} else
			keys[0] = buildKey();

		worker.setWorker(new WireWorker.Worker() {
			// Runs as the worker's task and works only from the keys captured above, never from
			// the data sets.
			public Object work() throws Throwable {
				// The instanceof chain turns the action object into a RetailPricingNote method
				// name. An action outside the list leaves the name empty, and getMethod then
				// throws NoSuchMethodException.
				String methodName = "";
				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof CheckAction)
					methodName = "check";
				else if (action instanceof UncheckAction)
					methodName = "uncheck";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				else if (action instanceof AbolishAction)
					methodName = "abolish";
				else if (action instanceof ExecuteAction)
					methodName = "execute";

				// Every workflow method is looked up with the signature (Object key, VariantHolder
				// result, VariantHolder errorCode) and returns a Boolean success flag.
				Method method = RetailPricingNote.class.getMethod(methodName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });

				VariantHolder errorCodeHolder = new VariantHolder();
				VariantHolder resultHolder = new VariantHolder();

				// Remote stub bound to the current session; one stub serves all selected notes.
				RetailPricingNote note = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(RetailPricingNote.class);

				// A false return throws a RemoteException with the error code. With several notes
				// this stops at the failing note, and no result array is returned.
				if (selectedIntlRows != null) {
					Object result[] = new Object[selectedIntlRows.length];

					for (int i = 0; i < selectedIntlRows.length; i++) {
						// The result holder is a four-slot RecordSet array. Slot 0 gets a fresh
						// RecordSet, slot 2 gets one only for confirm and redo, and the other
						// slots stay null.
						resultHolder.value = new RecordSet[] {
										new RecordSet(),
										null,
										methodName.equals("confirm")
												|| methodName
														.equals("redo") ? new RecordSet()
												: null, null };

						// Each selected note gets its own fresh result holder and its own key,
						// built from its master row before start. The result array is
						// indexed like selectedIntlRows, so the hook can match every result
						// back to its row.
						if (!((Boolean) method.invoke(note, new Object[] {
								keys[i], resultHolder, errorCodeHolder })).booleanValue())
							throw new RemoteException((String) errorCodeHolder.value);

						result[i] = resultHolder.value;
					}

					return result;
				} else {
					// Same four-slot holder for the single note, sent with keys[0].
					resultHolder.value = new RecordSet[] { new RecordSet(), null,
									methodName.equals("confirm")
											|| methodName.equals("redo") ? new RecordSet()
											: null, null };

					if (!((Boolean) method.invoke(note, new Object[] {
							keys[0], resultHolder, errorCodeHolder }))
							.booleanValue())
						throw new RemoteException((String) errorCodeHolder.value);

					return resultHolder.value;
				}
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object workerResult) {
				// The hook removes itself first, so a later worker run does not call it again.
				worker.setHook(null);

				// Each result is loaded into the row it belongs to by jumping to its saved
				// internal id. Events and masterLoading are handled as when the keys were built,
				// and the original row is restored in finally.
				if (selectedIntlRows != null) {
					boolean masterLoadingBackup = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < selectedIntlRows.length; i++) {
							masterDataSet.goToInternalRow(selectedIntlRows[i]);
							// loadEntity receives the RecordSet array the worker built and filled
							// for that note.
							loadEntity((RecordSet[]) ((Object[]) workerResult)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(intlRow);
						masterLoading = masterLoadingBackup;
						masterDataSet.enableDataSetEvents(true);
					}
				} else
					loadEntity((RecordSet[]) workerResult);

				// Re-evaluates the frame-wide action states, since progress or flags may have
				// changed.
				showStatus();
			}
		});

		// The remote work begins only here, once both the worker and the hook are set.
		worker.start();
	}

	/**
	 * 根据修改的价格列重新计算成交价，或折扣率与单价.
	 * 
	 * @param column
	 *            被修改的价格列.
	 */
	private void recalcPrices(Column column) {
		// Guards against re-entry. Writing FNL_PRICE, UNIT_PRICE or DISC_RATE below fires their
		// change listeners, which call back into this method; those nested calls must return
		// without touching anything.
		if (calcColumnName != null)
			return;

		calcColumnName = column.getColumnName();

		try {
			DataSet detail = column.getDataSet();

			// Unit price or discount edited: FNL_PRICE = UNIT_PRICE × DISC_RATE, rounded half-up
			// to 4 places. For example 20 × 0.85 gives 17.0000. A null in either input makes
			// FNL_PRICE null.
			if (calcColumnName.equals("UNIT_PRICE") || calcColumnName.equals("DISC_RATE")) {
				if (detail.isNull("UNIT_PRICE") || detail.isNull("DISC_RATE"))
					detail.setAssignedNull("FNL_PRICE");
				else
					detail.setBigDecimal(
							"FNL_PRICE",
							(new BigDecimal(detail.getBigDecimal("UNIT_PRICE")
									.doubleValue()
									* detail.getBigDecimal("DISC_RATE")
											.doubleValue())).setScale(4,
									BigDecimal.ROUND_HALF_UP));
			} else {
				// Final price edited. A null final price clears both inputs. With a non-zero
				// UNIT_PRICE the discount is recomputed as FNL_PRICE / UNIT_PRICE, so 15 / 20
				// gives 0.7500.
				if (detail.isNull("FNL_PRICE")) {
					detail.setAssignedNull("UNIT_PRICE");
					detail.setAssignedNull("DISC_RATE");
				} else if (!detail.isNull("UNIT_PRICE")
						&& detail.getBigDecimal("UNIT_PRICE").doubleValue() != 0.0d)
					detail.setBigDecimal("DISC_RATE", (new BigDecimal(detail
							.getBigDecimal("FNL_PRICE").doubleValue()
							/ detail.getBigDecimal("UNIT_PRICE").doubleValue()))
							.setScale(4, BigDecimal.ROUND_HALF_UP));
				else {
					// No usable unit price (null or zero): the final price becomes the unit price
					// and the discount 1, so 12 entered alone yields 12 at rate 1.
					detail.setBigDecimal("UNIT_PRICE", detail
							.getBigDecimal("FNL_PRICE"));
					detail.setBigDecimal("DISC_RATE", new BigDecimal(1));
				}
			}
		} finally {
			// Reset in finally, so an exception from a setter cannot leave the guard set and block
			// every later recalculation.
			calcColumnName = null;
		}
	}

	/**
	 * View, add, modify and delete rights are checked against Global.UNKNOWN_ID. The add right is
	 * checked again against Global.GLOBAL_ID to set globalAddAllowed. All calls share one error
	 * holder, and its content is not read.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder errorCodeHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "RETAIL_PRICING_NOTE_VIEW",
				Global.UNKNOWN_ID, errorCodeHolder);

		canInsert = SysUserPaHelper.validate(null, "RETAIL_PRICING_NOTE_ADD",
				Global.UNKNOWN_ID, errorCodeHolder);

		canModify = SysUserPaHelper.validate(null, "RETAIL_PRICING_NOTE_MODIFY",
				Global.UNKNOWN_ID, errorCodeHolder);

		canDelete = SysUserPaHelper.validate(null, "RETAIL_PRICING_NOTE_DELETE",
				Global.UNKNOWN_ID, errorCodeHolder);

		globalAddAllowed = SysUserPaHelper.validate(null, "RETAIL_PRICING_NOTE_ADD",
				Global.GLOBAL_ID, errorCodeHolder);
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// Ditto needs a non-empty list and an enabled new action, since it ends by clicking the
		// new button.
		boolean enableDittoAction = (newAction.isEnabled() && !masterDataSet
				.isEmpty()) ? true : false;
		// Setting the opposite value first makes AbstractAction fire a property change on the
		// second call even when the state is unchanged, so bound buttons and menu items refresh.
		// showRowStatus ends with the same pattern.
		dittoAction.setEnabled(!enableDittoAction);
		dittoAction.setEnabled(enableDittoAction);

		// With no rows and no new row being edited there is no note to act on, so all eight
		// workflow actions are disabled, whatever showRowStatus set last.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			executeAction.setEnabled(false);
		}
	}

	/**
	 * 判断单据是否可以修改.
	 * 
	 * @return true 允许修改. <br /> false 不允许修改.
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#canModifyRow()
	 */
	@Override
	protected boolean canModifyRow() {
		// A note is editable only at progress PG and only while neither suspended nor cancelled.
		// For example, a CN note or a suspended PG note is read-only.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		boolean canUpdate = progress.equals("PG") && !suspended && !cancelled;
		// A "D"-scope note is also read-only for users without the global add right, the same
		// right showRowStatus requires for changing the scope.
		if (!globalAddAllowed && masterDataSet.getString("PRC_SCP").equals("D"))
			canUpdate = false;
		return canUpdate;
	}

	/**
	 * 判断单据是否可以删除，状态为准备或确认，且未中止和作废的可删除.
	 * 
	 * @return true 允许删除. <br /> false 不允许删除.
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#canDeleteRow
	 */
	@Override
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		// Deletion allows progress PG or CN, one state more than editing, but never for suspended
		// or cancelled notes.
		boolean canDelete = (progress.equals("PG") || progress.equals("CN"))
				&& !suspended && !cancelled;
		return canDelete;
	}

	/**
	 * 数据准备，数据库主键、子录数据字段和其他参考数据的加入等.
	 */
	@Override
	protected Object prepareData() throws Exception {
		/* Entity class */
		entityClass = RetailPricingNote.class;
		/* 单据主键 */
		keyColumns = new String[] { "UNIT_ID", "TPN_NUM" };
		/* 价单明细主键 */
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_CLS_ID" });
		// Product lines are identified by PROD_CLS_ID alone, scope lines by the RETAILER_ID and
		// SHOP_ID pair.
		detailKeyColumns.put(scpDataSet, new String[] { "RETAILER_ID",
				"SHOP_ID" });
		/* 其他参考数据 */
		RecordSet[] referenceData = new RecordSet[7];
		/* 布尔值。是，否 */
		referenceData[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		/* 价单处理进度 */
		referenceData[1] = SysCodeHelper.getRecordSet("TPN_PROG");
		/* 定价范围 */
		referenceData[2] = SysCodeHelper.getRecordSet("PRC_SCP");
		/* 定价原因 */
		referenceData[3] = SysCodeHelper.getRecordSet("PRC_RSN");
		/* 价单类型 */
		referenceData[4] = SysCodeHelper.getRecordSet("TP_TYPE");
		/* 组织结构树列表 */
		referenceData[5] = SysUnitHierarchyHelper.getJoinedRecordSet();
		/* 版次 */
		referenceData[6] = SysCodeHelper.getRecordSet("EDITION");
		/* 是否锁定于错误的公式 */
		freezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_CLASS_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "TPN" }, null));

		// 单据编号文本框是否可以修改
		masterComponents.put(tpnNumField, BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(
				new String[] { "TPN" }, null)));

		// Read once here; prepared() and the code validator use it to extend, fill and clear the
		// product columns.
		prodClsFormula = DocProductClassColumnsExtender.getFormula("TPN");
		// A missing or non-numeric parameter is ignored and leaves defaultDaysInFilter at -1,
		// which initializeFilter treats as no default range.
		try {
			this.defaultDaysInFilter = Integer.valueOf(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}
		// The array order is a contract with prepared(), which reads index 0 as BOOLEAN codes, 1
		// as progress codes, and so on up to 6 for editions.
		return referenceData;
	}

	/**
	 * 数据准备完成的处理. <br/> 锁定公式错误屏蔽编辑产品，数据扩展.
	 */
	@Override
	protected void prepared(Object referenceData) {
		// Loads each reference RecordSet into its pick-list data set, using the indexes fixed in
		// prepareData.
		RecordSet codeRecordSet = ((RecordSet[]) referenceData)[0];
		DataSetHelper.loadFromRecordSet(codeDataSet, codeRecordSet);
		// 装载进度状态
		codeRecordSet = ((RecordSet[]) referenceData)[1];
		DataSetHelper.loadFromRecordSet(progressDataSet, codeRecordSet);
		// 定价范围
		codeRecordSet = ((RecordSet[]) referenceData)[2];
		DataSetHelper.loadFromRecordSet(prcScpDataSet, codeRecordSet);
		// 定价原因
		codeRecordSet = ((RecordSet[]) referenceData)[3];
		DataSetHelper.loadFromRecordSet(prcRsnDataSet, codeRecordSet);
		// 价单类型
		codeRecordSet = ((RecordSet[]) referenceData)[4];
		DataSetHelper.loadFromRecordSet(tpTypeDataSet, codeRecordSet);
		// 组织结构树
		codeRecordSet = ((RecordSet[]) referenceData)[5];
		DataSetHelper.loadFromRecordSet(unitHierDataSet, codeRecordSet);
		// 版次
		codeRecordSet = ((RecordSet[]) referenceData)[6];
		DataSetHelper.loadFromRecordSet(editionDataSet, codeRecordSet);
		// 增加组织结构树为空
		unitHierDataSet.first();
		unitHierDataSet.insertRow(true);
		unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
		unitHierDataSet.setString("UNIT_HIER_NAME", "");
		unitHierDataSet.post();

		// 隐藏中止和作废标签
		suspendLabel.setVisible(false);
		// Both markers start hidden; showRowStatus shows them from the current note's flags.
		cancelledLabel.setVisible(false);

		// Adds the formula's extended product columns to detailDataSet. The code validator fills
		// and clears them through the same formula.
		DocProductClassColumnsExtender.extend(prodClsFormula, detailDataSet,
				null, null);

		productClassInputPanel.setFreezeAtWrong(freezeAtWrong);
	}

	/**
	 * 初始化查找。
	 */
	@Override
	protected void initializeFilter(DataSet filter) {
		// With defaultDaysInFilter = 7 the range runs from six days ago to today, seven days
		// counting both ends. Each bound is set only if the filter has that column.
		if (this.defaultDaysInFilter > 0) {
			Calendar c = Calendar.getInstance();
			String dnName = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(dnName) != null)
				filter.setDate(dnName, new Date(c.getTimeInMillis()));
			dnName = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(dnName) != null) {
				// Calendar c still holds the current time when TO_DATE is set, so the backward
				// shift has to come after it.
				c.add(Calendar.DATE, -(this.defaultDaysInFilter - 1));
				filter.setDate(dnName, new Date(c.getTimeInMillis()));
			}
		}
	}

	/**
	 * 打印所需注册数据准备.
	 */
	@Override
	protected void prepareReport() {
		VariantHolder errorCodeHolder = new VariantHolder();

		// Registers the current note for printing by its UNIT_ID and TPN_NUM. A refusal is raised
		// as a RuntimeException carrying the error code.
		if (!DocPrintHelper.register("TPN", masterDataSet
				.getBigDecimal("UNIT_ID"), masterDataSet.getString("TPN_NUM"),
				errorCodeHolder))
			throw new RuntimeException((String) errorCodeHolder.value);
	}

	/**
	 * 创建打印的数据源.
	 */
	@Override
	protected Object buildReportDataSource(String reportID) {
		// The report property detailIndex is 1-based, so "1" picks detailDataSets.get(0).
		// scpDataSet comes after the sets the base class adds; see linkDetailDataSets. A
		// non-numeric value makes parseInt throw.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
				"TPN", reportID, "detailIndex")) - 1);
	}

	/**
	 * 主表的必须值的校验.
	 */
	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// Scope, note type and RSV_UNIT are required. Each exception names the column and the
		// combo to focus.
		if (row.isNull("PRC_SCP"))
			throw new ColumnRequiredException(row
					.getColumn("PRC_SCP_DESC"), prcScpCombo);
		if (row.isNull("TP_TYPE"))
			throw new ColumnRequiredException(row
					.getColumn("TP_TYPE"), tpTypeCombo);
		if (row.isNull("RSV_UNIT"))
			throw new ColumnRequiredException(row
					.getColumn("RSV_UNIT_DESC"), rsvUnitCombo);
		// HAND_ON is required only for a "D" scope with a hierarchy chosen; in every other case it
		// is forced to "F".
		if (row.getString("PRC_SCP").equals("D")
				&& !row.isNull("UNIT_HIER_ID")) {
			if (row.isNull("HAND_ON"))
				throw new ColumnRequiredException(row
						.getColumn("HAND_ON_DESC"), handOnCombo);
		} else {
			row.setString("HAND_ON", "F");
		}
	}

	/**
	 * 新增单据后装入复制的主表和明细数据.
	 */
	@Override
	protected void afterInsert() {
		// Without a pending ditto snapshot this method only resets the already null snapshot
		// fields.
		if (dittoRecord != null) {
			// masterLoading is raised while the copied header values are written and lowered again
			// in finally.
			masterLoading = true;
			try {
				for (int col = 0; col < masterDataSet.getColumnCount(); col++) {
					// Calculated columns (calc type other than 0) are skipped; only stored columns
					// are copied from the snapshot.
					if (masterDataSet.getColumn(col).getCalcType() != 0)
						continue;

					Variant value = new Variant();
					DataSetHelper.loadValueFromField(0, value, dittoRecord
							.getField(masterDataSet.getColumn(col)
									.getColumnName()));
					masterDataSet.setVariant(col, value);
				}
			} finally {
				masterLoading = false;
			}
		}

		if (dittoDetailRecords != null) {
			// Each copied product line is inserted, filled column by column from the matching
			// record field, and posted before the next one.
			detailLoadings.put(detailDataSet, true);
			try {
				for (int row = 0; row < dittoDetailRecords.recordCount(); row++) {
					detailDataSet.insertRow(false);
					for (int col = 0; col < detailDataSet.getColumnCount(); col++) {
						if (detailDataSet.getColumn(col).getCalcType() != 0)
							continue;

						Variant value = new Variant();
						DataSetHelper.loadValueFromField(0, value,
								dittoDetailRecords.getRecord(row).getField(
										detailDataSet.getColumn(col)
												.getColumnName()));
						detailDataSet.setVariant(col, value);
					}
					detailDataSet.post();
				}
			} finally {
				detailLoadings.put(detailDataSet, false);
			}
		}

		if (dittoScpRecords != null) {
			// While this flag is set for scpDataSet, the RETAILER_NUM and SHOP_NUM validators
			// return at once, so the copied RETAILER_ID and SHOP_ID stay as saved and no lookups
			// run.
			detailLoadings.put(scpDataSet, true);
			try {
				for (int row = 0; row < dittoScpRecords.recordCount(); row++) {
					scpDataSet.insertRow(false);
					for (int col = 0; col < scpDataSet.getColumnCount(); col++) {
						if (scpDataSet.getColumn(col).getCalcType() != 0)
							continue;

						Variant value = new Variant();
						DataSetHelper.loadValueFromField(0, value,
								dittoScpRecords.getRecord(row).getField(
										scpDataSet.getColumn(col)
												.getColumnName()));
						scpDataSet.setVariant(col, value);
					}
					scpDataSet.post();
				}
			} finally {
				detailLoadings.put(scpDataSet, false);
			}
		}
		// Clearing the snapshot here stops the next plain new note from inheriting the copied
		// values.
		dittoRecord = null;
		dittoDetailRecords = null;
		dittoScpRecords = null;
	}

	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();

		// Registering scpDataSet with its actions and count label lets the base frame drive the
		// scope toolbar and row count like the standard detail. Its list position also sets its
		// report detailIndex.
		detailDataSets.add(scpDataSet);
		/* SCP明细StorageSet的增加一行、批量添加、删除和清除按钮链接. */
		detailNewActions.put(scpDataSet, scpNewAction);
		detailBatchActions.put(scpDataSet, scpBatchAction);
		detailDeleteActions.put(scpDataSet, scpDeleteAction);
		detailClearActions.put(scpDataSet, scpClearAction);
		/* SCP明细StorageSet的统计标签链接. */
		detailRowCountLabels.put(scpDataSet, rowCountLabel);
	}

	@Override
	protected void detailBatch() {
		// Opens the product selector; a null result means the dialog was cancelled and nothing
		// changes.
		RecordSet records = ProductClassSelectDialog.select(this, null, true,
				false);
		if (records != null) {
			// An untouched new line with no PROD_CLS_ID yet is discarded rather than posted, so it
			// cannot fail validation. Any other pending edit is posted first.
			if (detailDataSet.isEditingNewRow()
					&& detailDataSet.isNull("PROD_CLS_ID")) {
				detailDataSet.cancel();
			} else
				detailDataSet.post();
			for (int i = 0; i < records.recordCount(); i++) {
				// Caching the picked record lets the PROD_CLS_CODE validator reuse it instead of
				// querying the server for each line.
				currentProdClsRecord = records.getRecord(i);
				detailDataSet.insertRow(false);
				detailDataSet.setBigDecimal("PROD_CLS_ID",
						currentProdClsRecord.getField("PROD_CLS_ID")
								.getNumber());
				detailDataSet.setString("PROD_CLS_CODE",
						currentProdClsRecord.getField("PROD_CLS_CODE")
								.getString());
				detailDataSet.post();
			}
		}
	}

	/**
	 * 定价单明细的校验处理.
	 */
	@Override
	protected void validateDetail(DataSet dataSet, ReadWriteRow detail,
			ReadRow oldRow) throws Exception {

		// Product lines need a code, a unit price and a final price; a missing discount defaults
		// to 1 and a missing special-offer flag to "F". recalcPrices runs from the final price, so
		// the discount becomes FNL_PRICE / UNIT_PRICE, or the zero-price fallback applies, before
		// DocChecker.validatePrice checks the line.
		if (dataSet == detailDataSet) {
			// 产品编码检查
			if (detail.getString("PROD_CLS_CODE").length() == 0)
				throw new ColumnRequiredException(detail
						.getColumn("PROD_CLS_CODE"), detailTable);
			// 单位价格检查
			if (detail.isNull("UNIT_PRICE"))
				throw new ColumnRequiredException(detail
						.getColumn("UNIT_PRICE"), detailTable);
			// 折价率检查
			if (detail.isNull("DISC_RATE"))
				detail.setBigDecimal("DISC_RATE", BigDecimal.ONE);
			// 成交价检查
			if (detail.isNull("FNL_PRICE"))
				throw new ColumnRequiredException(detail
						.getColumn("FNL_PRICE"), detailTable);
			// 价格计算数据检查
			recalcPrices(detail.getColumn("FNL_PRICE"));
			// 特价优惠检查
			if (detail.isNull("SPEC_OFR"))
				detail.setString("SPEC_OFR", "F");
			// 产品价格数据验证
			DocChecker.validatePrice(detail, null);
		}else 
			if (dataSet == scpDataSet) {
			/* 定价范围明细的零售商和门店不允许为空 */
			if (detail.isNull("RETAILER_ID")) {
				// A scope line without a retailer is an error when the note has a hierarchy.
				// Otherwise the session owner's id fills RETAILER_ID.
				if (masterDataSet.getString("UNIT_HIER_ID").length() != 0)
					throw new ColumnRequiredException(detail
							.getColumn("RETAILER_NUM"), scpTable);
				detail.setBigDecimal("RETAILER_ID", (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID"));
			}
			// A missing shop is an error except for a "D" scope, where SHOP_ID is set to
			// Global.GLOBAL_ID.
			if (detail.isNull("SHOP_ID"))
				if (!masterDataSet.getString("PRC_SCP").equals("D"))
					throw new ColumnRequiredException(detail
							.getColumn("SHOP_NUM"), scpTable);
				else
					detail.setBigDecimal("SHOP_ID", Global.GLOBAL_ID);
		}
	}

	/**
	 * 显示单据记录的状态，修改不同状态下的处理动作是否可行.
	 */
	@Override
	protected void showRowStatus() {
		// Recomputes the scope layout, combo states and workflow actions for the current note. The
		// PRC_SCP and UNIT_HIER_ID change listeners also call it.
		String prcScp = masterDataSet.getString("PRC_SCP");
		String unitHierId = masterDataSet.getString("UNIT_HIER_ID");
		// Retailer columns show only when a hierarchy is chosen, and shop columns only for scope
		// "U". With scope "D" and no hierarchy, neither shows and the scope tab is disabled.
		boolean retailerNumVisible = unitHierId.length() > 0 ? true : false;
		boolean shopNumVisible = prcScp.equals("U") ? true : false;
		if (scpDataSet.getColumn("RETAILER_NUM").getVisible() != (retailerNumVisible ? 1
				: 0)
				|| scpDataSet.getColumn("SHOP_NUM").getVisible() != (shopNumVisible ? 1
						: 0)) {
			scpDataSet.getColumn("RETAILER_NUM").setVisible(
					retailerNumVisible ? 1 : 0);
			scpDataSet.getColumn("RETAILER_NAME").setVisible(
					retailerNumVisible ? 1 : 0);
			scpDataSet.getColumn("SHOP_NUM")
					.setVisible(shopNumVisible ? 1 : 0);
			scpDataSet.getColumn("SHOP_NAME").setVisible(
					shopNumVisible ? 1 : 0);
			// The table is rebound only when visibility actually changed, so it does not rebuild
			// its columns on every status refresh. Setting null first forces the rebuild.
			scpTable.setDataSet(null);
			scpTable.setDataSet(scpDataSet);
		}

		int scpPanelIndex = detailPane.indexOfComponent(scpPanel);
		detailPane.setEnabledAt(scpPanelIndex,
				prcScp.equals("U") || unitHierId.length() > 0);
		// If the scope tab is selected when it becomes disabled, the view falls back to the first
		// tab.
		if (!detailPane.isEnabledAt(scpPanelIndex)
				&& detailPane.getSelectedIndex() == scpPanelIndex)
			detailPane.setSelectedIndex(0);

		rsvUnitCombo.setEnabled(masterDataSet.isEnableUpdate()
				&& prcScp.equals("D"));
		// Only users with both the insert right and the global add right can change the scope.
		prcScpCombo
				.setEnabled(masterDataSet.isEnableUpdate() && canInsert
						&& globalAddAllowed);
		handOnCombo.setEnabled(masterDataSet.isEnableUpdate()
				&& prcScp.equals("D") && unitHierId.length() > 0);

		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		// The red footer markers follow the current note's SUSPENDED and CANCELLED flags.
		suspendLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		boolean confirmable = false;
		boolean redoable = false;
		boolean checkable = false;
		boolean uncheckable = false;
		boolean suspendable = false;
		boolean resumable = false;
		boolean abolishable = false;
		boolean executable = false;

		VariantHolder errorCodeHolder = new VariantHolder();

		// While the note has unsaved edits, every workflow action stays disabled, since all eight
		// flags start false.
		if (!isModified()) {
			// A single note is judged on its own PROGRESS, SUSPENDED and CANCELLED values plus the
			// matching RETAIL_PRICING_NOTE right.
			if (listTable.getSelectedRowCount() <= 1) {
				confirmable = progress.equals("PG") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"RETAIL_PRICING_NOTE_CONFIRM",
								Global.UNKNOWN_ID, errorCodeHolder);

				redoable = progress.equals("CN") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null,
								"RETAIL_PRICING_NOTE_REDO", Global.UNKNOWN_ID,
								errorCodeHolder);

				checkable = progress.equals("CN") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null,
								"RETAIL_PRICING_NOTE_CHECK",
								Global.UNKNOWN_ID, errorCodeHolder);
				uncheckable = progress.equals("CK") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null,
								"RETAIL_PRICING_NOTE_UNCHECK",
								Global.UNKNOWN_ID, errorCodeHolder);

				suspendable = !suspended
						&& !cancelled
						&& !progress.equals("EX")
						&& SysUserPaHelper.validate(null,
								"RETAIL_PRICING_NOTE_SUSPEND",
								Global.UNKNOWN_ID, errorCodeHolder);

				resumable = suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"RETAIL_PRICING_NOTE_RESUME",
								Global.UNKNOWN_ID, errorCodeHolder);

				abolishable = !cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress
								.equals("CK"))
						&& SysUserPaHelper.validate(null,
								"RETAIL_PRICING_NOTE_ABOLISH",
								Global.UNKNOWN_ID, errorCodeHolder);

				executable = progress.equals("CK") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null,
								"RETAIL_PRICING_NOTE_EXECUTE",
								Global.UNKNOWN_ID, errorCodeHolder);
			} else {
				// With several notes, an action is enabled only if it applies to every selected
				// one. Dataset events and masterLoading are switched as in invokeNoteAction while
				// the cursor walks the selection.
				boolean masterLoadingBackup = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int rowBackup = masterDataSet.getRow();

				try {
					int[] selectedRows = listTable.getSelectedRows();

					// Each flag starts true and is ANDed row by row; once a flag is false, &&
					// short-circuits and skips its right check for later rows. Example: rows at PG
					// and CN turn confirm false at the second row and redo and check false at the
					// first, while abolish and suspend can stay true.
					confirmable = redoable = checkable = uncheckable = suspendable = resumable = abolishable = executable = true;

					int selectedRowsLength = selectedRows.length;

					for (int i = 0; i < selectedRowsLength; i++) {
						masterDataSet.goToRow(selectedRows[i]);

						String rowProgress = masterDataSet.getString("PROGRESS");
						boolean rowSuspended = BoolStr
								.getBoolean(masterDataSet
										.getString("SUSPENDED"));
						boolean rowCancelled = BoolStr
								.getBoolean(masterDataSet
										.getString("CANCELLED"));

						confirmable = confirmable
								&& rowProgress.equals("PG")
								&& !rowSuspended
								&& !rowCancelled
								&& SysUserPaHelper
										.validate(
												null,
												"RETAIL_PRICING_NOTE_CONFIRM",
												Global.UNKNOWN_ID,
												errorCodeHolder);
						redoable = redoable
								&& rowProgress.equals("CN")
								&& !rowSuspended
								&& !rowCancelled
								&& SysUserPaHelper.validate(null,
										"RETAIL_PRICING_NOTE_REDO",
										Global.UNKNOWN_ID, errorCodeHolder);
						checkable = checkable
								&& rowProgress.equals("CN")
								&& !rowSuspended
								&& !rowCancelled
								&& SysUserPaHelper.validate(null,
										"RETAIL_PRICING_NOTE_CHECK",
										Global.UNKNOWN_ID, errorCodeHolder);
						uncheckable = uncheckable
								&& rowProgress.equals("CK")
								&& !rowSuspended
								&& !rowCancelled
								&& SysUserPaHelper.validate(null,
										"RETAIL_PRICING_NOTE_UNCHECK",
										Global.UNKNOWN_ID, errorCodeHolder);
						suspendable = suspendable
								&& !rowSuspended
								&& !rowCancelled
								&& !rowProgress.equals("EX")
								&& SysUserPaHelper.validate(null,
										"RETAIL_PRICING_NOTE_SUSPEND",
										Global.UNKNOWN_ID, errorCodeHolder);
						resumable = resumable
								&& rowSuspended
								&& !rowCancelled
								&& SysUserPaHelper.validate(null,
										"RETAIL_PRICING_NOTE_RESUME",
										Global.UNKNOWN_ID, errorCodeHolder);
						abolishable = abolishable
								&& !rowCancelled
								&& (rowProgress.equals("PG")
										|| rowProgress.equals("CN") || rowProgress
										.equals("CK"))
								&& SysUserPaHelper.validate(null,
										"RETAIL_PRICING_NOTE_ABOLISH",
										Global.UNKNOWN_ID, errorCodeHolder);
						executable = executable
								&& rowProgress.equals("CK")
								&& !rowSuspended
								&& !rowCancelled
								&& SysUserPaHelper.validate(null,
										"RETAIL_PRICING_NOTE_EXECUTE",
										Global.UNKNOWN_ID, errorCodeHolder);
					}
				} finally {
					// The saved position restores the cursor before events are switched back on.
					masterDataSet.goToRow(rowBackup);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = masterLoadingBackup;
				}
			}
		} else {
			// During edits, the HAND_ON combo follows only whether a hierarchy is set, and
			// RSV_UNIT only whether the scope is not "U". These settings replace the ones made
			// above.
			if (!masterDataSet.isNull("UNIT_HIER_ID"))
				handOnCombo.setEnabled(true);
			else
				handOnCombo.setEnabled(false);
			if (!masterDataSet.getString("PRC_SCP").equals("U"))
				rsvUnitCombo.setEnabled(true);
			else
				rsvUnitCombo.setEnabled(false);
		}
		// Each action is set to the opposite state first, so the second call fires a change; see
		// showStatus.
		confirmAction.setEnabled(!confirmable);
		confirmAction.setEnabled(confirmable);
		redoAction.setEnabled(!redoable);
		redoAction.setEnabled(redoable);
		checkAction.setEnabled(!checkable);
		checkAction.setEnabled(checkable);
		uncheckAction.setEnabled(!uncheckable);
		uncheckAction.setEnabled(uncheckable);
		suspendAction.setEnabled(!suspendable);
		suspendAction.setEnabled(suspendable);
		resumeAction.setEnabled(!resumable);
		resumeAction.setEnabled(resumable);
		abolishAction.setEnabled(!abolishable);
		abolishAction.setEnabled(abolishable);
		executeAction.setEnabled(!executable);
		executeAction.setEnabled(executable);
	}

	/**
	 * 准备查询条件.
	 */
	protected void prepareConditions() {
		// Gives the OPR_NUM, CHKR_NUM and EXTR_NUM search conditions a picker that opens the
		// owner's personnel dialog.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"OPR_NUM", "CHKR_NUM", "EXTR_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem item,
							VariantHolder<Object> conditionValue) {
						Object selected = null;
						String fieldName = item.name;
						BigDecimal ownerId = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");
						RecordSet records = null;
						if ((fieldName.equals("OPR_NUM")
								|| fieldName.equals("CHKR_NUM") || fieldName
								.equals("EXTR_NUM"))
								&& (records = SysOwnerPersonnelSelectDialog
										.select(RetailPricingNoteFrame.this,
												ownerId, "US", null, true, true)) != null) {
							// Several picks become a String[] of PRSNL_NUM values and a single
							// pick a plain String. A cancelled dialog returns false and leaves the
							// condition value unchanged.
							int count = records.recordCount();
							if (count > 1) {
								String[] sa = new String[count];
								for (int i = 0; i < count; i++)
									sa[i] = records.getRecord(i).getField(
											"PRSNL_NUM").getString();
								selected = sa;
							} else
								selected = records.getRecord(0).getField(
										"PRSNL_NUM").getString();
						}

						if (selected != null)
							conditionValue.value = selected;

						return selected != null;
					}
				});
	}

	/**
	 * Button edit for the product code. The picked record is cached in currentProdClsRecord and
	 * its code returned as the new cell value; cancelling returns null.
	 */
	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet records = ProductClassSelectDialog.select(
					RetailPricingNoteFrame.this, null, false, false);
			if (records != null) {
				currentProdClsRecord = records.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(currentProdClsRecord.getField("PROD_CLS_CODE")
						.getString());
				return variant;
			} else
				return null;
		}
	}

	/**
	 * Validates a new product code and fills the whole line from the product and its current
	 * retail price.
	 */
	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			VariantHolder errorCodeHolder = new VariantHolder();

			String prodClsCode = newValue.getString();
			// An empty code clears the product id, name, edition and formula-extended columns.
			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						prodClsFormula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("EDITION");
			} else {
				// A server lookup is needed only when no cached record matches the typed code. A
				// failed lookup raises the server's error code as the message.
				if (currentProdClsRecord == null
						|| !currentProdClsRecord
								.getField("PROD_CLS_CODE").getString()
								.equals(prodClsCode)) {
					VariantHolder tempHolder = new VariantHolder();
					tempHolder.value = new RecordSet[] { new RecordSet(), null };
					if (!ProductClassHelper.get(prodClsCode, true,
							RetailPricingNoteFrame.this, tempHolder,
							errorCodeHolder))
						throw new Exception((String) errorCodeHolder.value);

					currentProdClsRecord = ((RecordSet[]) tempHolder.value)[0]
							.getRecord(0);

					// The typed value is replaced by the code the server returned, so the cell
					// shows its stored form.
					newValue.setString(currentProdClsRecord.getField(
							"PROD_CLS_CODE").getString());
				}

				// Prices are looked up for the first scope line's retailer when a hierarchy is
				// set, else for the session owner. With a hierarchy but no scope lines there is no
				// owner, and the price lookup is skipped. first() moves the scope cursor.
				BigDecimal priceOwnerId = null;
				if (!masterDataSet.isNull("UNIT_HIER_ID")) {
					if (scpDataSet.rowCount() > 0) {
						scpDataSet.first();
						priceOwnerId = scpDataSet
								.getBigDecimal("RETAILER_ID");
					}
				} else
					priceOwnerId = (BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID");

				BigDecimal unitPrice = null;
				BigDecimal discountRate = BigDecimal.ONE;
				if (priceOwnerId != null) {
					RetailPrice retailPrice = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(RetailPrice.class);

					BigDecimal prodClsId = currentProdClsRecord
							.getField("PROD_CLS_ID").getNumber();

					VariantHolder priceValueHolder = new VariantHolder();
					try {
						// A successful lookup of price type "PB" under Global.GLOBAL_ID supplies
						// the unit price and discount. A false return keeps the defaults; a remote
						// failure raises the error code.
						if (retailPrice.get(priceOwnerId, Global.GLOBAL_ID,
								"PB", prodClsId, priceValueHolder,
								errorCodeHolder)) {
							unitPrice = ((PriceValue) priceValueHolder.value).unitPrice;
							discountRate = ((PriceValue) priceValueHolder.value).discountRate;
						}
					} catch (RemoteException e) {
						throw new Exception((String) errorCodeHolder.value);
					}
				}

				// Unit price fallback order: server price, then RT_UNIT_PRICE, then LST_PRICE,
				// then 1. Example: no server price, RT_UNIT_PRICE null and LST_PRICE 30 give 30 at
				// discount 1.
				unitPrice = unitPrice == null ? currentProdClsRecord
						.getField("RT_UNIT_PRICE").isNull() ? currentProdClsRecord
						.getField("LST_PRICE").isNull() ? BigDecimal.ONE
						: currentProdClsRecord.getField("LST_PRICE").getNumber()
						: currentProdClsRecord.getField("RT_UNIT_PRICE").getNumber()
						: unitPrice;

				// Writing UNIT_PRICE and DISC_RATE below fires their change listeners, which
				// derive FNL_PRICE through recalcPrices.
				dataSet.setBigDecimal("PROD_CLS_ID", currentProdClsRecord
						.getField("PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_CLS_CODE", currentProdClsRecord
						.getField("PROD_CLS_CODE").getString());
				dataSet.setString("PROD_NAME", currentProdClsRecord
						.getField("PROD_NAME").getString());
				DocProductClassColumnsExtender.fillInExtendedColumnValues(
						prodClsFormula, (StorageDataSet) dataSet,
						currentProdClsRecord);
				dataSet.setString("EDITION", currentProdClsRecord
						.getField("EDITION").getString());
				dataSet.setBigDecimal("LST_PRICE", currentProdClsRecord
						.getField("LST_PRICE").getNumber());
				dataSet.setBigDecimal("UNIT_PRICE", unitPrice);
				dataSet.setBigDecimal("DISC_RATE", discountRate);
				dataSet.setString("SPEC_OFR", "F");

				// Clearing the cache makes the next code entry look the product up again, unless a
				// dialog or batch sets it first.
				currentProdClsRecord = null;
			}
		}
	}

	private class DetailDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			recalcPrices(column);
		}
	}

	private class DetailDataSetDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			recalcPrices(column);
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Discounts above 1, such as 1.05, are rejected; 1 itself and null pass.
			if (!newValue.isNull() && newValue.getBigDecimal().compareTo(BigDecimal.ONE) > 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
						new Object[] {
								DataModel.getDefault().getCaption(
										"TPN_DTL.DISC_RATE"),
								BigDecimal.ONE.toString() }));
		}
	}

	private class DetailDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			recalcPrices(column);
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// A final price above the line's unit price, such as 25 against 20, is rejected. The
			// check passes when either value is null.
			if (!dataSet.isNull("UNIT_PRICE") && !newValue.isNull()
					&& newValue.getBigDecimal().compareTo(
							dataSet.getBigDecimal("UNIT_PRICE")) > 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
						new Object[] {
								DataModel.getDefault().getCaption(
										"TPN_DTL.FNL_PRICE"),
								DataModel.getDefault().getCaption(
										"TPN_DTL.UNIT_PRICE") }));
		}
	}

	/**
	 * Defaults for a new note: the session owner as unit, the first note type, a scope the user
	 * may use, and RSV_UNIT "T".
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));

			// When the code lists are empty, the literals "PB" for type and "D" for scope are used
			// instead.
			if (tpTypeDataSet.isEmpty())
				dataSet.setString("TP_TYPE", "PB");
			else {
				tpTypeDataSet.first();
				dataSet.setString("TP_TYPE", tpTypeDataSet
						.getString("CODE"));
			}

			// Users without the global add right get scope "U" and cannot change it, because
			// showRowStatus disables the scope combo for them.
			if (prcScpDataSet.isEmpty())
				dataSet.setString("PRC_SCP", "D");
			else if (!globalAddAllowed)
				dataSet.setString("PRC_SCP", "U");
			else {
				prcScpDataSet.first();
				dataSet.setString("PRC_SCP", prcScpDataSet
						.getString("CODE"));
			}

			dataSet.setString("RSV_UNIT", "T");
		}
	}

	private class MasterDataSetPrcScpColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {

			// Scope lines depend on the scope, so any change empties them. Scope "U" also resets
			// RSV_UNIT to "T" and HAND_ON to "F".
			scpDataSet.deleteAllRows();
			if (newValue.getString().equals("U")) {
				dataSet.setString("RSV_UNIT", "T");
				dataSet.setString("HAND_ON", "F");
			}
			// Refreshes column visibility and the tab and combo states for the new scope.
			showRowStatus();
		}
	}

	private class MasterDataSetUnitHierIdColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {

			// The hierarchy governs which retailers are valid, so existing scope lines are
			// dropped. Clearing the hierarchy also resets HAND_ON to "F".
			scpDataSet.deleteAllRows();
			if (newValue.isNull() || newValue.getString().length() == 0)
				dataSet.setString("HAND_ON", "F");

			showRowStatus();
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productClassInputPanel.setVisible(assistInputCheckBox.isSelected());
		}
	}

	/**
	 * Button edit for the retailer. It opens the hierarchy unit dialog only when the note has a
	 * hierarchy; otherwise it returns null.
	 */
	private class RetalerDataSetRetailerNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			String unitHierId = masterDataSet.getString("UNIT_HIER_ID");
			if (unitHierId.length() == 0)
				return null;

			RecordSet records = SysHierarchyUnitSelectDialog.select(
					RetailPricingNoteFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), unitHierId, new String[] { "VE" },
					new String[] { "VE" }, false,
					"RETAIL_PRICING_NOTE_ADD", false, new String[] { "VE" });

			if (records != null) {
				Variant result = new Variant(16);
				// An empty selection returns an empty string, which the validator turns into a
				// cleared retailer.
				if (records.recordCount() > 0) {
					currentRetailerRecord = records.getRecord(0);
					result.setString(currentRetailerRecord.getField("UNIT_NUM").getString());
				} else {
					result.setString("");
				}
				return result;
			} else {
				return null;
			}
		}
	}

	/**
	 * Resolves RETAILER_NUM into RETAILER_ID and RETAILER_NAME, then adjusts the shop side of the
	 * line to the scope.
	 */
	private class RetalerDataSetRetailerNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Skipped while afterInsert pastes copied lines, whose ids are already set.
			if (detailLoadings.get(scpDataSet))
				return;

			String prcScp = masterDataSet.getString("PRC_SCP");
			String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");
			// Without a hierarchy the retailer is set to the session owner, whatever number was
			// typed.
			if (unitHierId.length() == 0)
				dataSet.setBigDecimal("RETAILER_ID", ownerId);
			else {
				String unitNum = newValue.getString();
				// Empty input clears the retailer. "*" picks the session owner by id and
				// OWNER_NAME without a lookup.
				if (unitNum.length() == 0) {
					newValue.setNull(1);
					dataSet.setAssignedNull("RETAILER_ID");
					dataSet.setAssignedNull("RETAILER_NAME");
				} else if (unitNum.equals("*")) {
					dataSet.setBigDecimal("RETAILER_ID", ownerId);
					dataSet.setString(
							"RETAILER_NAME",
							(String) Consumer.getDefaultConsumer().getEnv(
									"OWNER_NAME"));
				} else {
					// Any other number is looked up as a VE node in the note's hierarchy, unless
					// the cached record already matches. Any failure is rewrapped as a
					// DataAwareException on this column.
					if (currentRetailerRecord == null
							|| !currentRetailerRecord
									.getField("UNIT_NUM").getString().equals(
											unitNum)) {
						SysUnitHierarchy sysUnitHierarchy = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SysUnitHierarchy.class);
						VariantHolder valueHolder = new VariantHolder();
						valueHolder.value = new TransientRecordSet();
						VariantHolder errorCodeHolder = new VariantHolder();
						try {
							if (!sysUnitHierarchy.getNode(unitHierId, ownerId,
									unitNum, new String[] { "VE" },
									valueHolder, errorCodeHolder))
								throw new Exception((String) errorCodeHolder.value);

							currentRetailerRecord = ((RecordSet) valueHolder.value)
									.getRecord(0);
						} catch (Exception e) {
							throw new DataAwareException(
									1004, e
											.getMessage(), column, null);
						}
					}

					VariantHolder errorCodeHolder = new VariantHolder();
					// Users without the global add right must hold RETAIL_PRICING_NOTE_ADD on the
					// chosen retailer unit itself.
					if (!globalAddAllowed
							&& !SysUserPaHelper.validate(
									null,
									"RETAIL_PRICING_NOTE_ADD",
									currentRetailerRecord.getField("UNIT_ID")
											.getNumber(), errorCodeHolder))
						throw new DataAwareException(
								1004,
								(String) errorCodeHolder.value, column,
								null);

					dataSet.setBigDecimal("RETAILER_ID",
							currentRetailerRecord.getField("UNIT_ID")
									.getNumber());
					dataSet.setString("RETAILER_NAME", currentRetailerRecord
							.getField("UNIT_NAME").getString());

					currentRetailerRecord = null;
				}
			}
			// For scope "D", SHOP_ID is set to Global.GLOBAL_ID. Other scopes null SHOP_NUM, so a
			// shop has to be chosen again for the new retailer.
			if (prcScp.equals("D"))
				dataSet.setBigDecimal("SHOP_ID", Global.GLOBAL_ID);
			else
				dataSet.setAssignedNull("SHOP_NUM");
		}
	}

	/**
	 * Resolves SHOP_NUM into SHOP_ID and SHOP_NAME under the line's retailer.
	 */
	private class ScpDataSetShopNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (detailLoadings.get(scpDataSet))
				return;

			String shopNum = newValue.getString();
			if (shopNum.length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
			} else {
				// A shop is searched under a retailer, so the session owner fills a missing
				// RETAILER_ID.
				if (dataSet.isNull("RETAILER_ID"))
					dataSet.setBigDecimal("RETAILER_ID", (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"));

				if (currentShopRecord == null
						|| !currentShopRecord.getField("UNIT_NUM").getString()
								.equals(shopNum)) {
					VariantHolder valueHolder = new VariantHolder();
					valueHolder.value = new TransientRecordSet();
					VariantHolder errorCodeHolder = new VariantHolder();
					try {
						// Looks up an SH unit by number under that retailer; the returned UNIT_NUM
						// replaces the typed text.
						if (!SysUnitHelper
								.get(dataSet.getBigDecimal("RETAILER_ID"),
										newValue.toString(), "SH", true,
										RetailPricingNoteFrame.this,
										valueHolder,
										errorCodeHolder))
							throw new Exception((String) errorCodeHolder.value);

						currentShopRecord = ((RecordSet) valueHolder.value)
								.getRecord(0);

						newValue.setString(currentShopRecord.getField(
								"UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, null);
					}
				}

				VariantHolder errorCodeHolder = new VariantHolder();
				// Same per-unit ADD right check as for retailers, made against the shop unit.
				if (!globalAddAllowed
						&& !SysUserPaHelper.validate(null,
								"RETAIL_PRICING_NOTE_ADD", currentShopRecord
										.getField("UNIT_ID").getNumber(),
								errorCodeHolder))
					throw new DataAwareException(
							1004,
							(String) errorCodeHolder.value, column, null);

				dataSet.setBigDecimal("SHOP_ID", currentShopRecord
						.getField("UNIT_ID").getNumber());
				dataSet.setString("SHOP_NAME", currentShopRecord.getField(
						"UNIT_NAME").getString());

				currentShopRecord = null;
			}
		}
	}

	/**
	 * Button edit for the shop. It defaults the retailer to the owner, opens that retailer's SH
	 * units filtered by the ADD right, and caches the pick for the validator.
	 */
	private class ScpDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			if (dataSet.isNull("RETAILER_ID"))
				dataSet.setBigDecimal("RETAILER_ID", (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID"));

			RecordSet records = SysOwnerUnitSelectDialog.select(
					RetailPricingNoteFrame.this, dataSet
							.getBigDecimal("RETAILER_ID"), "SH", null, false,
					true, "RETAIL_PRICING_NOTE_ADD");
			if (records != null) {
				currentShopRecord = records.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(currentShopRecord.getField("UNIT_NUM").getString());
				return variant;
			} else
				return null;
		}
	}

	// Inner actions
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		/**
		 * Each workflow action passes its own field instance to invokeNoteAction, whose instanceof
		 * chain turns it into the remote method name.
		 */
		public void actionPerformed(ActionEvent event) {
			invokeNoteAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeNoteAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeNoteAction(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeNoteAction(uncheckAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeNoteAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeNoteAction(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Abolish asks for confirmation first; any dialog answer other than 0 leaves the notes
			// untouched.
			if (JOptionPane
					.showConfirmDialog(
							RetailPricingNoteFrame.this,
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
									new Object[] { DataModel.getDefault()
											.getCaption("TPN") }),
							getTitle(), 0, 3) != 0)
				return;

			invokeNoteAction(abolishAction);
		}
	}

	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeNoteAction(executeAction);
		}
	}

	private class DittoAction extends AbstractAction {
		DittoAction() {
			super(DataModel.getDefault().getCaption("DITTO"), null);

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DITTO"));
		}

		/**
		 * Copies the current note into a new one. The header row goes into dittoRecord, the
		 * product and scope lines into record sets, and then New is triggered.
		 */
		public void actionPerformed(ActionEvent event) {
			DataRow dataRow = new DataRow(masterDataSet);
			masterDataSet.getDataRow(dataRow);

			// A record format built from the master columns lets the whole row, description
			// columns included, be stored field by field.
			RecordFormat masterRecordFormat = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(masterDataSet,
					masterRecordFormat);

			dittoRecord = new Record(masterRecordFormat);
			DataSetHelper.saveRowToRecord(dataRow, dittoRecord);
			
			// Number, date, checker, executor, status and flag fields are cleared, so the copy
			// starts without the source note's identity or workflow state.
			dittoRecord.getField("TPN_NUM").clear();
			dittoRecord.getField("DOC_DATE").clear();
			dittoRecord.getField("CHKR_ID").clear();
			dittoRecord.getField("CHKR_NUM").clear();
			dittoRecord.getField("CHKR_NAME").clear();
			dittoRecord.getField("CHK_TIME").clear();
			dittoRecord.getField("EXTR_ID").clear();
			dittoRecord.getField("EXTR_NUM").clear();
			dittoRecord.getField("EXTR_NAME").clear();
			dittoRecord.getField("EXEC_TIME").clear();
			dittoRecord.getField("EFFECTIVE").clear();
			dittoRecord.getField("PROGRESS").clear();
			dittoRecord.getField("SUSPENDED").clear();
			dittoRecord.getField("CANCELLED").clear();

			// An empty detail or scope set leaves its snapshot null, and afterInsert then skips
			// it.
			if (detailDataSet != null && !detailDataSet.isEmpty()) {
				dittoDetailRecords = new RecordSet();
				DataSetHelper.saveToRecordSet(detailDataSet, dittoDetailRecords,
						true, null);
			}

			// 定价范围明细
			if (scpDataSet != null && !scpDataSet.isEmpty()) {
				dittoScpRecords = new RecordSet();
				DataSetHelper.saveToRecordSet(scpDataSet, dittoScpRecords,
						true, null);
			}

			// Clicking New inserts the note; afterInsert then pastes the snapshot and clears it.
			newButton.doClick();
		}
	}

	private class ScpNewAction extends AbstractAction {
		ScpNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			// The icon is skipped at design time; at run time it is loaded from the workbench
			// button resources.
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			try {
				scpDataSet.insertRow(false);
			} catch (DataSetException e) {
				// Dataset errors go to the registered DataSetException listeners, with the scope
				// table as the component. The exception is rethrown only when no listeners are
				// registered.
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(scpDataSet, scpTable, e));
				else
					throw e;
			}
		}
	}

	private class ScpBatchAction extends AbstractAction {
		ScpBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/batchDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINES"));
		}

		public void actionPerformed(ActionEvent event) {
			try {
				String prcScp = masterDataSet.getString("PRC_SCP");
				String unitHierId = masterDataSet.getString("UNIT_HIER_ID");
				BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
						.getEnv("OWNER_ID");

				// Scope "D" without a hierarchy has no selectable lines, so the batch does
				// nothing.
				if (prcScp.equals("D") && unitHierId.length() == 0)
					return;

				// A new line with neither retailer nor shop is cancelled, and any other pending
				// line is posted, before the batch inserts.
				if (scpDataSet.isEditingNewRow()
						&& scpDataSet.isNull("RETAILER_ID")
						&& scpDataSet.isNull("SHOP_ID"))
					scpDataSet.cancel();
				else
					scpDataSet.post();

				// Three modes: retailers from the hierarchy for "D"; the owner's shops for "U"
				// without a hierarchy; hierarchy shops with their retailers for "U" with one.
				if (prcScp.equals("D") && unitHierId.length() > 0) {
					RecordSet records = SysHierarchyUnitSelectDialog.select(
							RetailPricingNoteFrame.this, ownerId,
							unitHierId, new String[] { "VE" },
							new String[] { "VE" }, true, "", false,
							new String[] { "VE" });
					if (records == null)
						return;

					for (int i = 0; i < records.recordCount(); i++) {
						// Caching each retailer before RETAILER_NUM is set lets the validator
						// reuse it without another lookup. SHOP_ID is then set to
						// Global.GLOBAL_ID.
						currentRetailerRecord = records.getRecord(i);
						scpDataSet.insertRow(false);
						scpDataSet
								.setString("RETAILER_NUM",
										currentRetailerRecord.getField(
												"UNIT_NUM")
												.getString());
						scpDataSet.setBigDecimal("SHOP_ID", Global.GLOBAL_ID);
						scpDataSet.post();
					}
				} else if (prcScp.equals("U") && unitHierId.length() == 0) {
					RecordSet records = SysOwnerUnitSelectDialog.select(
							RetailPricingNoteFrame.this, ownerId, "SH",
							null, true, true, "RETAIL_PRICING_NOTE_ADD");
					if (records == null)
						return;

					for (int i = 0; i < records.recordCount(); i++) {
						currentShopRecord = records.getRecord(i);
						scpDataSet.insertRow(false);
						// RETAILER_ID is set before SHOP_NUM, so the shop validator searches under
						// the owner and reuses the cached shop record.
						scpDataSet.setBigDecimal("RETAILER_ID", ownerId);
						scpDataSet.setString("SHOP_NUM", currentShopRecord
								.getField("UNIT_NUM").getString());
						scpDataSet.post();
					}
				} else if (prcScp.equals("U") && unitHierId.length() > 0) {
					RecordSet records = SysHierarchyUnitSelectDialog.select(
							RetailPricingNoteFrame.this, ownerId,
							unitHierId, new String[] { "VE", "SH" },
							new String[] { "SH" }, true,
							"RETAIL_PRICING_NOTE_ADD");
					if (records == null)
						return;

					// For each picked shop, the VE node for the shop record's OWNER_ID value is
					// fetched from the hierarchy to supply the retailer. One holder pair is reused
					// for every shop.
					SysUnitHierarchy sysUnitHierarchy = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysUnitHierarchy.class);
					VariantHolder valueHolder = new VariantHolder();
					valueHolder.value = new TransientRecordSet();
					VariantHolder errorCodeHolder = new VariantHolder();
					for (int i = 0; i < records.recordCount(); i++) {
						currentShopRecord = records.getRecord(i);
						try {
							if (!sysUnitHierarchy.getNode(unitHierId,
									ownerId, currentShopRecord.getField(
											"OWNER_ID").getNumber(),
									new String[] { "VE" }, valueHolder,
									errorCodeHolder))
								throw new Exception((String) errorCodeHolder.value);
						} catch (Exception e) {
							// A lookup failure becomes a DataSetException, which stops the loop
							// and goes to the handler below. Lines already posted stay.
							throw new DataSetException(e.getMessage());
						}

						currentRetailerRecord = ((RecordSet) valueHolder.value)
								.getRecord(0);

						scpDataSet.insertRow(false);
						// RETAILER_NUM goes first, so the retailer validator, with its cached
						// record, sets RETAILER_ID before the shop validator searches under it.
						scpDataSet
								.setString("RETAILER_NUM",
										currentRetailerRecord.getField(
												"UNIT_NUM")
												.getString());
						scpDataSet.setString("SHOP_NUM", currentShopRecord
								.getField("UNIT_NUM").getString());
						scpDataSet.post();
					}
				}
			} catch (DataSetException e) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(scpDataSet, scpTable, e));
				else
					throw e;
			}
		}
	}

	private class ScpDeleteAction extends AbstractAction {
		ScpDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			// With several rows selected, positions are turned into internal ids first, because
			// deleting a row shifts the positions after it. Deleting rows 2 and 5 by position
			// would remove the old row 6 second.
			if (scpTable.getSelectedRowCount() > 1) {
				int[] rows = scpTable.getSelectedRows();
				long[] intlRows = new long[rows.length];
				for (int i = 0; i < rows.length; i++) {
					scpDataSet.goToRow(rows[i]);
					intlRows[i] = scpDataSet.getInternalRow();
				}
				for (long intlRow : intlRows) {
					scpDataSet.goToInternalRow(intlRow);
					scpDataSet.deleteRow();
				}
			} else
				scpDataSet.deleteRow();
		}
	}

	private class ScpClearAction extends AbstractAction {
		ScpClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"),
					null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent event) {
			// Removes every scope line at once, with no prompt.
			scpDataSet.deleteAllRows();
		}

	}
}
