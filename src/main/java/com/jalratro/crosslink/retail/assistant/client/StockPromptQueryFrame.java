/*
 * Internal frame that looks up warehouse stock for one product or product class and shows it in a
 * grid, with optional column totals. On first open, a wire worker loads the color, spec and
 * edition lookups and checks the user's access. Its hook then fills the pick-list datasets,
 * configures the spread view and prefills the warehouse field with the cash register's shop
 * number. The refresh action resolves the typed product or class code into selectedRecord, then
 * runs a second worker that calls the remote stock query and loads the rows into stockInfoDataSet.
 * The spread checkbox switches the table between that dataset and a TdDataSet view of it.
 */
package com.jalratro.crosslink.retail.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.assistant.intf.StockPromptQuery;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class StockPromptQueryFrame extends FunctionFrame {
	/**
	 * Both actions are created during field initialization, before the constructor body runs, so
	 * their captions and icons are fixed when the frame is built.
	 */
	private StockPromptQueryFrame.CloseAction closeAction = new StockPromptQueryFrame.CloseAction();
	private StockPromptQueryFrame.RefreshAction refreshAction = new StockPromptQueryFrame.RefreshAction();
	/**
	 * Holds the rows returned by the stock query. It feeds the grid, the ten TTL_ summary fields
	 * and the spread view. It is emptied and reset before each query and refilled only by the
	 * refresh hook.
	 */
	private StorageDataSet stockInfoDataSet;
	/**
	 * These three lookup datasets start empty and are filled once from the first-load result. The
	 * pick-list columns of stockInfoDataSet resolve COLOR_ID, SPEC_ID and EDITION against them to
	 * show codes, names and descriptions.
	 */
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	private JToolBar toolBar;
	private JButton closeButton;
	private JButton refreshButton;
	private JSplitPane splitPane;
	private JPanel topPanel;
	private JPanel filterPanel;
	private JPanel productInfoPanel;
	private JPanel stockPanel;
	private TableScrollPane stockScrollPane;
	private JdbTable stockInfoTable;
	private JLabel warehLabel;
	private JPanel warehPanel;
	private JTextField warehNumField;
	private JButton warehFindButton;
	private JLabel prodCodeLabel;
	private JPanel prodCodePanel;
	private JTextField prodCodeField;
	private JButton prodCodeFindButton;
	private JLabel prodClsCodeLabel;
	private JLabel prodNameLabel;
	private JTextField prodNameField;
	private JLabel prodCatNameLabel;
	private JTextField prodCatNameField;
	private JLabel brandLabel;
	private JTextField brandNameField;
	private JPanel bottomPanel;
	private JPanel statusLeftPanel;
	private JPanel rowCountPanel;
	private JLabel rowCountLabel;
	private JdbLabel rowCountValue;
	private JPanel summaryPanel;
	private JCheckBox spreadCheck;
	/**
	 * Spread view over stockInfoDataSet, with SPEC_NUM as its expanded key. It is configured in
	 * applyLookupData and attached to stockInfoDataSet only while the spread checkbox is selected.
	 */
	private TdDataSet expandedDataSet;
	private JCheckBox summaryCheck;
	private JLabel ttlStkOnHandLabel;
	private JdbTextField ttlStkOnHandField;
	private JLabel ttlQtyExpdLabel;
	private JdbTextField ttlQtyExpdField;
	private JLabel ttlQtyInTranLabel;
	private JdbTextField ttlQtyInTranField;
	private JLabel ttlQtyBkdLabel;
	private JdbTextField ttlQtyBkdField;
	private JLabel ttlQtyCmtdLabel;
	private JdbTextField ttlQtyCmtdField;
	private JLabel ttlQtyHldnLabel;
	private JdbTextField ttlQtyHldnField;
	private JLabel ttlQtyAcblLabel;
	private JdbTextField ttlQtyAcblField;
	private JLabel ttlQtyAstLabel;
	private JdbTextField ttlQtyAstField;
	private JLabel ttlQtyBxdLabel;
	private JdbTextField ttlQtyBxdField;
	private JLabel ttlQtyPckdLabel;
	private JdbTextField ttlQtyPckdField;
	private JPanel prodClsCodePanel;
	private JTextField prodClsCodeField;
	private JButton prodClsCodeFindButton;
	/**
	 * When selected, the query covers the whole class of the resolved record: only its
	 * PROD_CLS_CODE is sent, with an empty PROD_CODE. It starts selected.
	 */
	private JCheckBox productTypeCheck;
	private JLabel prodClsCodeInfoLabel;
	private JTextField prodClsCodeInfoField;
	/**
	 * The product or class record resolved by the last refresh. The action writes it before the
	 * list worker starts, and both the worker and the hook read it. The isIdle check in the
	 * refresh action stops it from being replaced while a query is running.
	 */
	private Record selectedRecord;
	/**
	 * One worker is shared by the first load and every refresh. Each run installs its own
	 * callbacks, and each callback clears all three again, so the next run starts with none left
	 * over.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Set inside the first-load worker by checkAccess and read by that run's hook. It stays false
	 * if buildLookupData throws, because checkAccess is only reached after buildLookupData.
	 */
	private boolean hasAccess = false;
	/**
	 * Guards the one-time lookup load in internalFrameOpened. Only the first-load hook clears it;
	 * the corrector and resumer leave it true.
	 */
	private boolean firstLoad = true;

	/**
	 * Counts the rows of the dataset the table is currently bound to, chosen by the spread
	 * checkbox. It is called after setSpreadMode and after each load so the label matches the
	 * table.
	 */
	private void refreshRowCount() {
		this.rowCountValue.setText(
				String.valueOf(this.spreadCheck.isSelected() ? this.expandedDataSet.getRowCount() : this.stockInfoDataSet.getRowCount()));
	}

	/**
	 * Asks the security helper whether the current user may use STOCK_PROMPT_QUERY. The diagnostic
	 * text is collected but never shown, so a refusal shows up only through the first-load hook's
	 * else branch.
	 */
	private void checkAccess() throws Exception {
		VariantHolder diagnostic = new VariantHolder();
		this.hasAccess = SysUserPaHelper.validate(null, "STOCK_PROMPT_QUERY", Global.UNKNOWN_ID, diagnostic);
	}

	/**
	 * Gathers every lookup into one array so the hook can apply them together. Slot 0 is null;
	 * slots 1 to 3 are the color, spec and EDITION code record sets; slots 4 to 6 are the spec
	 * values, spec captions and default spec number for the spread view. applyLookupData reads the
	 * slots by these fixed positions, so the two methods must change together.
	 */
	private Object buildLookupData() throws Exception {
		Object[] ret = new Object[]{ null, ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("EDITION"), SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
				SpecHelper.getDefaultSpecNumber() };
		return ret;
	}

	/**
	 * Runs in the first-load hook. It loads the three pick-list datasets, sets the table's
	 * multi-line spec header from SpecHelper, gives the code fields upper-casing documents and
	 * configures expandedDataSet. Replacing a field's document discards its text, which is why the
	 * hook calls this before writing the shop number into the warehouse field.
	 */
	private void applyLookupData(Object data) throws Exception {
		Object[] ret = (Object[])data;
		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet)ret[1]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet)ret[2]);
		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet)ret[3]);
		this.stockInfoTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.stockInfoTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.stockInfoTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.stockInfoTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		this.warehNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		this.prodCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		// Key specs for the spread view. The last one names SPEC_NUM, the same name set as the
		// expanded key below; its values and captions come from lookup slots 4 and 5.
		this.expandedDataSet.setKeyColumns(new String[]{"PROD_CLS_CODE:=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;", "WAREH_NUM:*=WAREH_NAME", "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
		// All ten quantity columns are set as value columns and enabled. They are the same ten
		// quantities that carry TTL_ totals in stockInfoDataSet.
		this.expandedDataSet.setValueColumns(new String[]{"STK_ON_HAND=#S", "QTY_EXPD=#S", "QTY_IN_TRAN=#S", "QTY_BKD=#S", "QTY_CMTD=#S", "QTY_HLDN=#S", "QTY_ACBL=#S", "QTY_AST=#S", "QTY_BXD=#S", "QTY_PCKD=#S"});
		this.expandedDataSet.setEnabledValueColumns(new String[]{"STK_ON_HAND", "QTY_EXPD", "QTY_IN_TRAN", "QTY_BKD", "QTY_CMTD", "QTY_HLDN", "QTY_ACBL", "QTY_AST", "QTY_BXD", "QTY_PCKD"});
		this.expandedDataSet.setExpandedKeyValues((ArrayList)ret[4]);
		this.expandedDataSet.setExpandedKeyCaptions((HashMap)ret[5]);
		this.expandedDataSet.setExpandedKeyName("SPEC_NUM");
		// Slot 6 is cast to Variant. If getDefaultSpecNumber returns anything else, the cast
		// throws here; the hook catches it, shows the error and skips the cash register lookup.
		this.expandedDataSet.setDefaultExpandedKeyValue((Variant)ret[6]);
		this.prodClsCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		this.prodCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
	}

	/**
	 * Builds the components, packs the frame and registers the listener that drives the first load
	 * and closing. An exception from initComponents is only printed, so construction still
	 * finishes even if some components were never created.
	 */
	public StockPromptQueryFrame() {
		try {
			this.initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.pack();
		this.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameOpened(InternalFrameEvent e) {
				// firstLoad is cleared only by a successful hook, so after that hook has run,
				// later open events do not reload the lookups.
				if (StockPromptQueryFrame.this.firstLoad) {
					StockPromptQueryFrame.this.wireWorker.attachDesktop(StockPromptQueryFrame.this.getTitle(), 3, StockPromptQueryFrame.this.statusLeftPanel, new Component[]{StockPromptQueryFrame.this.toolBar, StockPromptQueryFrame.this.splitPane});
					// The hook receives the worker's return value, the lookup array from
					// buildLookupData. It clears all three callbacks first, so later refresh runs,
					// which set only a hook, do not inherit this run's corrector or resumer.
					StockPromptQueryFrame.this.wireWorker.setHook(new WireWorker.Hook() {
						public void hook(Object ret) {
							StockPromptQueryFrame.this.wireWorker.setHook((WireWorker.Hook)null);
							StockPromptQueryFrame.this.wireWorker.setCorrector((WireWorker.Corrector)null);
							StockPromptQueryFrame.this.wireWorker.setResumer((WireWorker.Resumer)null);
							boolean success = true;
							// firstLoad is cleared before the lookups are applied, so even a
							// failed apply does not start the load again.
							StockPromptQueryFrame.this.firstLoad = false;

							try {
								StockPromptQueryFrame.this.applyLookupData(ret);
							} catch (Exception ex) {
								success = false;
								JOptionPane.showMessageDialog(StockPromptQueryFrame.this, ExceptionFormat.format(ex), StockPromptQueryFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
							}

							// The cash register is read only when access was granted and the
							// lookups applied without error. Otherwise the frame fires internal
							// frame event 25550, the same id the corrector and resumer fire.
							if (StockPromptQueryFrame.this.hasAccess && success) {
								try {
									// MACHINE_ID and OWNER_ID from the consumer environment are
									// the parameters of the register lookup. The result holder is
									// primed with an empty TransientRecordSet for the remote call
									// to fill.
									String cr = (String)Consumer.getDefaultConsumer().getEnv("MACHINE_ID");
									BigDecimal pOwnerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
									Object[] paramArray = new Object[]{ cr, pOwnerId };
									// A stub for the remote CashRegister interface is created from
									// the consumer's current session for this one call.
									CashRegister cashRegister = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(CashRegister.class);
									VariantHolder retHolder = new VariantHolder();
									VariantHolder diagHolder = new VariantHolder();
									retHolder.value = new TransientRecordSet();
									// On success, the first record's SHOP_NUM becomes the default
									// warehouse filter. A false return leaves the field as it is
									// without a message, and an exception is shown in an error
									// dialog.
									if (cashRegister.get(paramArray, retHolder, diagHolder)) {
										StockPromptQueryFrame.this.warehNumField.setText(((RecordSet)retHolder.value).getRecord(0).getField("SHOP_NUM").getString());
									}
								} catch (Exception ex) {
									JOptionPane.showMessageDialog(StockPromptQueryFrame.this, ExceptionFormat.format(ex), StockPromptQueryFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
								}
							} else {
								StockPromptQueryFrame.this.fireInternalFrameEvent(25550);
							}

						}
					});
					// The corrector and resumer clear the callbacks the same way and fire event
					// 25550 like the no-access path, leaving firstLoad set.
					StockPromptQueryFrame.this.wireWorker.setCorrector(new WireWorker.Corrector() {
						public void correct(Throwable e) {
							StockPromptQueryFrame.this.wireWorker.setHook((WireWorker.Hook)null);
							StockPromptQueryFrame.this.wireWorker.setCorrector((WireWorker.Corrector)null);
							StockPromptQueryFrame.this.wireWorker.setResumer((WireWorker.Resumer)null);
							StockPromptQueryFrame.this.fireInternalFrameEvent(25550);
						}
					});
					StockPromptQueryFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {
						public void resume() {
							StockPromptQueryFrame.this.wireWorker.setHook((WireWorker.Hook)null);
							StockPromptQueryFrame.this.wireWorker.setCorrector((WireWorker.Corrector)null);
							StockPromptQueryFrame.this.wireWorker.setResumer((WireWorker.Resumer)null);
							StockPromptQueryFrame.this.fireInternalFrameEvent(25550);
						}
					});
					// The worker returns the lookup array and, as a side effect, sets hasAccess.
					// buildLookupData runs first, so if it throws, checkAccess never runs and
					// hasAccess keeps its false value.
					StockPromptQueryFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							Object ret = StockPromptQueryFrame.this.buildLookupData();
							StockPromptQueryFrame.this.checkAccess();
							return ret;
						}
					});
					StockPromptQueryFrame.this.wireWorker.start();
				}
			}

			// The default close operation is set to do nothing, so this listener handles closing:
			// it interrupts any running load or query, then disposes the frame.
			public void internalFrameClosing(InternalFrameEvent e) {
				StockPromptQueryFrame.this.wireWorker.interrupt();
				StockPromptQueryFrame.this.dispose();
			}

			// After dispose, the toolbar may still sit in a Window of its own, as a floated
			// JToolBar can. That window is disposed here so it does not outlive the frame.
			public void internalFrameClosed(InternalFrameEvent e) {
				Container topLevel = StockPromptQueryFrame.this.toolBar.getTopLevelAncestor();
				if (topLevel instanceof Window) {
					((Window)topLevel).dispose();
				}

			}
		});
	}

	/**
	 * Defines and opens stockInfoDataSet before any widget is created, so the table and the TTL_
	 * summary fields bind to an open dataset that already has all its columns. The three lookup
	 * datasets are created empty here and filled later by applyLookupData.
	 */
	private void initComponents() throws Exception {
		this.stockInfoDataSet = new StorageDataSet();
		this.colorDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		// Hidden columns such as COLOR_ID, SPEC_ID and EDITION carry the keys that the pick-list
		// columns below resolve for display.
		Column column1 = new Column();
		column1.setVisible(0);
		column1.setModel("SYS_UNIT.UNIT_CODE");
		Column column2 = new Column();
		column2.setVisible(0);
		column2.setModel("SYS_UNIT.UNIT_NAME");
		Column column3 = new Column();
		column3.setVisible(0);
		column3.setModel("WAREH_STK.WAREH_ID");
		Column column4 = new Column();
		column4.setModel("WAREH.WAREH_NUM");
		Column column5 = new Column();
		column5.setModel("WAREH.WAREH_NAME");
		Column column6 = new Column();
		column6.setVisible(0);
		column6.setModel("PROD_CLS.PROD_CLS_ID");
		Column column7 = new Column();
		column7.setVisible(0);
		column7.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column8 = new Column();
		column8.setVisible(0);
		column8.setModel("WAREH_STK.PROD_ID");
		Column column9 = new Column();
		column9.setVisible(0);
		column9.setModel("PRODUCT.PROD_CODE");
		Column column10 = new Column();
		column10.setVisible(0);
		column10.setModel("PROD_CLS.PROD_NAME");
		Column column11 = new Column();
		column11.setVisible(0);
		column11.setModel("COLOR.COLOR_ID");
		Column column12 = new Column();
		// Pick list: it finds the colorDataSet row whose COLOR_ID equals this row's COLOR_ID and
		// shows that row's COLOR_CODE. column13 does the same for COLOR_NAME.
		column12.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		column12.setModel("COLOR.COLOR_CODE");
		Column column13 = new Column();
		column13.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		column13.setModel("COLOR.COLOR_NAME");
		// column20 is created here but placed after column14 in setColumns below; the order of
		// that array, not the order of creation, decides the dataset's column order.
		Column column20 = new Column();
		column20.setModel("PROD_CLS.SPEC_GRP_ID");
		column20.setVisible(0);
		Column column14 = new Column();
		column14.setVisible(0);
		column14.setModel("SPEC.SPEC_ID");
		Column column15 = new Column();
		column15.setModel("SPEC.SPEC_CODE");
		// The spec code, number and name columns all resolve SPEC_ID against specDataSet. Code and
		// number are hidden, so only the name is visible in the plain grid.
		column15.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		column15.setVisible(0);
		Column column16 = new Column();
		column16.setModel("SPEC.SPEC_NUM");
		column16.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		column16.setVisible(0);
		Column column17 = new Column();
		column17.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		column17.setModel("SPEC.SPEC_NAME");
		Column column18 = new Column();
		column18.setModel("PRODUCT.EDITION");
		column18.setVisible(0);
		Column column19 = new Column();
		column19.setModel("SYS_CODE_DESC.EDITION_DESC");
		// Edition description: this row's EDITION is matched against the CODE column of
		// editionDataSet, which holds the EDITION code set, and the matching DESCRIPTION is shown.
		column19.setPickList(new PickListDescriptor(this.editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
		Column column21 = new Column();
		column21.setModel("WAREH_STK.STK_ON_HAND");
		// Each quantity appears twice: a visible column for the row value, and a hidden copy
		// renamed TTL_... whose SumAggOperator, with no group columns, sums that quantity over
		// every row. For example, rows with STK_ON_HAND 4, 0 and 6 give TTL_STK_ON_HAND 10. The
		// summary fields bind to these TTL_ names.
		Column column22 = new Column();
		column22.setModel("WAREH_STK.STK_ON_HAND");
		column22.setVisible(0);
		column22.setAgg(new AggDescriptor(null, "STK_ON_HAND", new SumAggOperator()));
		column22.setCalcType(2);
		column22.setColumnName("TTL_STK_ON_HAND");
		Column column23 = new Column();
		column23.setModel("WAREH_STK.QTY_EXPD");
		Column column24 = new Column();
		column24.setModel("WAREH_STK.QTY_EXPD");
		column24.setVisible(0);
		column24.setAgg(new AggDescriptor(null, "QTY_EXPD", new SumAggOperator()));
		column24.setCalcType(2);
		column24.setColumnName("TTL_QTY_EXPD");
		Column column25 = new Column();
		column25.setModel("WAREH_STK.QTY_IN_TRAN");
		Column column26 = new Column();
		column26.setModel("WAREH_STK.QTY_IN_TRAN");
		column26.setVisible(0);
		column26.setAgg(new AggDescriptor(null, "QTY_IN_TRAN", new SumAggOperator()));
		column26.setCalcType(2);
		column26.setColumnName("TTL_QTY_IN_TRAN");
		Column column27 = new Column();
		column27.setModel("WAREH_STK.QTY_BKD");
		Column column28 = new Column();
		column28.setModel("WAREH_STK.QTY_BKD");
		column28.setVisible(0);
		column28.setAgg(new AggDescriptor(null, "QTY_BKD", new SumAggOperator()));
		column28.setCalcType(2);
		column28.setColumnName("TTL_QTY_BKD");
		Column column29 = new Column();
		column29.setModel("WAREH_STK.QTY_CMTD");
		Column column30 = new Column();
		column30.setModel("WAREH_STK.QTY_CMTD");
		column30.setVisible(0);
		column30.setAgg(new AggDescriptor(null, "QTY_CMTD", new SumAggOperator()));
		column30.setCalcType(2);
		column30.setColumnName("TTL_QTY_CMTD");
		Column column31 = new Column();
		column31.setModel("WAREH_STK.QTY_HLDN");
		Column column32 = new Column();
		column32.setModel("WAREH_STK.QTY_HLDN");
		column32.setVisible(0);
		column32.setAgg(new AggDescriptor(null, "QTY_HLDN", new SumAggOperator()));
		column32.setCalcType(2);
		column32.setColumnName("TTL_QTY_HLDN");
		Column column33 = new Column();
		column33.setModel("WAREH_STK.QTY_ACBL");
		Column column34 = new Column();
		column34.setModel("WAREH_STK.QTY_ACBL");
		column34.setVisible(0);
		column34.setAgg(new AggDescriptor(null, "QTY_ACBL", new SumAggOperator()));
		column34.setCalcType(2);
		column34.setColumnName("TTL_QTY_ACBL");
		Column column35 = new Column();
		column35.setModel("WAREH_STK.QTY_AST");
		Column column36 = new Column();
		column36.setModel("WAREH_STK.QTY_AST");
		column36.setVisible(0);
		column36.setAgg(new AggDescriptor(null, "QTY_AST", new SumAggOperator()));
		column36.setCalcType(2);
		column36.setColumnName("TTL_QTY_AST");
		Column column37 = new Column();
		column37.setModel("WAREH_STK.QTY_BXD");
		Column column38 = new Column();
		column38.setModel("WAREH_STK.QTY_BXD");
		column38.setVisible(0);
		column38.setAgg(new AggDescriptor(null, "QTY_BXD", new SumAggOperator()));
		column38.setCalcType(2);
		column38.setColumnName("TTL_QTY_BXD");
		Column column39 = new Column();
		column39.setModel("WAREH_STK.QTY_PCKD");
		Column column40 = new Column();
		column40.setModel("WAREH_STK.QTY_PCKD");
		column40.setVisible(0);
		column40.setAgg(new AggDescriptor(null, "QTY_PCKD", new SumAggOperator()));
		column40.setCalcType(2);
		column40.setColumnName("TTL_QTY_PCKD");
		this.stockInfoDataSet.setColumns(new Column[]{column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column13, column14, column20, column15, column16, column17, column18, column19, column21, column22, column23, column24, column25, column26, column27, column28, column29, column30, column31, column32, column33, column34, column35, column36, column37, column38, column39, column40});
		// The grid is read-only. Rows change only through loadFromRecordSet, empty and reset in
		// the refresh path.
		this.stockInfoDataSet.setEditable(false);
		this.stockInfoDataSet.open();
		// The title fills the STOCK caption into the placeholder of the PROMPT_QUERY_OF pattern.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("PROMPT_QUERY_OF"), new Object[]{DataModel.getDefault().getCaption("STOCK")}));
		// 0 is WindowConstants.DO_NOTHING_ON_CLOSE, so closing is left to internalFrameClosing in
		// the constructor's listener.
		this.setDefaultCloseOperation(0);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(this.toolBar, "North");
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// Clearing the text after setAction leaves only the action's icon on the button; the
		// caption stays available as the tooltip through ShortDescription.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.refreshButton = new JButton();
		this.refreshButton.setAction(this.refreshAction);
		this.refreshButton.setText("");
		this.toolBar.add(this.refreshButton);
		this.expandedDataSet = new TdDataSet();
		this.productTypeCheck = new JCheckBox();
		// Unlike the other captions, this one is a fixed string rather than a DataModel lookup.
		this.productTypeCheck.setText("按商品品种查询");
		this.productTypeCheck.setSelected(true);
		this.toolBar.add(this.productTypeCheck);
		// The spread and summary checkboxes start unselected, matching the initial state: the
		// table is bound to stockInfoDataSet and the summary panel is hidden. The summary listener
		// toggles the panel rather than reading the box, so the two stay in step only while
		// nothing else changes the panel's visibility.
		this.spreadCheck = new JCheckBox();
		this.spreadCheck.addActionListener(new StockPromptQueryFrame.SpreadedCheckActionListener());
		this.spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		this.spreadCheck.setSelected(false);
		this.toolBar.add(this.spreadCheck);
		this.summaryCheck = new JCheckBox();
		this.summaryCheck.addActionListener(new StockPromptQueryFrame.SummaryCheckActionListener());
		this.summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), new Object[]{DataModel.getDefault().getCaption("SUMMARY")}));
		this.summaryCheck.setSelected(false);
		this.toolBar.add(this.summaryCheck);
		this.splitPane = new JSplitPane();
		// Orientation 0 is JSplitPane.VERTICAL_SPLIT, so the "left" component set next is shown on
		// top and the stock panel below it.
		this.splitPane.setOrientation(0);
		this.splitPane.setOneTouchExpandable(true);
		this.splitPane.setDividerSize(10);
		this.splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.getContentPane().add(this.splitPane);
		this.topPanel = new JPanel();
		this.splitPane.setLeftComponent(this.topPanel);
		// Minimum column widths {0, 5, 5, 0} for the top panel. The filter and product info panels
		// both go in column 1, on rows 0 and 1.
		GridBagLayout layout2 = new GridBagLayout();
		int[] widths2 = new int[4];
		widths2[1] = 5;
		widths2[2] = 5;
		layout2.columnWidths = widths2;
		layout2.rowHeights = new int[2];
		this.topPanel.setLayout(layout2);
		this.filterPanel = new JPanel();
		this.filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SEARCH") + DataModel.getDefault().getCaption("INFO")));
		GridBagLayout layout3 = new GridBagLayout();
		// Filter grid: of ten columns, 0, 3, 6 and 9 are 5-pixel spacers. That leaves label/field
		// pairs at columns 1-2, 4-5 and 7-8 for the warehouse, class code and product code.
		int[] widths3 = new int[10];
		widths3[0] = 5;
		widths3[3] = 5;
		widths3[6] = 5;
		widths3[9] = 5;
		layout3.columnWidths = widths3;
		layout3.rowHeights = new int[2];
		layout3.rowHeights[1] = 5;
		this.filterPanel.setLayout(layout3);
		// Anchor 10 is GridBagConstraints.CENTER and fill 2 is HORIZONTAL. Labels elsewhere use
		// anchor 17 (WEST) and fill 0 (NONE), so labels sit at the left and fields stretch across
		// their cells.
		this.topPanel.add(this.filterPanel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.productInfoPanel = new JPanel();
		this.productInfoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PRODUCT") + DataModel.getDefault().getCaption("INFO")));
		GridBagLayout layout4 = new GridBagLayout();
		this.productInfoPanel.setLayout(layout4);
		this.topPanel.add(this.productInfoPanel, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.stockPanel = new JPanel();
		this.stockPanel.setLayout(new BorderLayout());
		this.splitPane.setBottomComponent(this.stockPanel);
		this.stockPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("STOCK") + DataModel.getDefault().getCaption("INFO"), 0, 0, null, null));
		this.stockScrollPane = new TableScrollPane();
		this.stockPanel.add(this.stockScrollPane, "Center");
		this.stockInfoTable = new JdbTable();
		this.stockInfoTable.setName("stockInfoTable");
		this.stockInfoTable.setDataSet(this.stockInfoDataSet);
		this.stockScrollPane.setViewportView(this.stockInfoTable);
		// The preferred size scales with row height: at 16-pixel rows the scroll pane asks for 560
		// by 240 pixels.
		this.stockScrollPane.setPreferredSize(new Dimension(this.stockInfoTable.getRowHeight() * 35, this.stockInfoTable.getRowHeight() * 15));
		this.summaryPanel = new JPanel();
		this.summaryPanel.setLayout(new BorderLayout());
		this.stockPanel.add(this.summaryPanel, "South");
		// Hidden until the summary checkbox is ticked. Its fields still follow stockInfoDataSet
		// while hidden.
		this.summaryPanel.setVisible(false);
		GridBagLayout layout5 = new GridBagLayout();
		// Summary grid: spacer rows 1, 3 and 5 and spacer columns 0, 3, 6, 9 and 12, each 5
		// pixels, leave four label/field pairs per row at columns 1-2, 4-5, 7-8 and 10-11 on rows
		// 0, 2 and 4. The ten totals fill the first two rows and half of the third.
		int[] height5 = new int[6];
		height5[1] = 5;
		height5[3] = 5;
		height5[5] = 5;
		layout5.rowHeights = height5;
		int[] width5 = new int[13];
		width5[0] = 5;
		width5[3] = 5;
		width5[6] = 5;
		width5[9] = 5;
		width5[12] = 5;
		layout5.columnWidths = width5;
		this.summaryPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), new Object[]{DataModel.getDefault().getCaption("SUMMARY")}), 0, 0, null, null));
		this.summaryPanel.setLayout(layout5);
		this.ttlStkOnHandLabel = new JLabel();
		this.ttlStkOnHandLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().getCaption("WAREH_STK.STK_ON_HAND")}));
		this.summaryPanel.add(this.ttlStkOnHandLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlStkOnHandField = new JdbTextField();
		this.ttlStkOnHandField.setEditable(false);
		this.ttlStkOnHandField.setColumns(6);
		// The totals bind to stockInfoDataSet, not to whatever the table shows, so they give the
		// same sums whether or not the spread view is on.
		this.ttlStkOnHandField.setDataSet(this.stockInfoDataSet);
		this.ttlStkOnHandField.setColumnName("TTL_STK_ON_HAND");
		this.summaryPanel.add(this.ttlStkOnHandField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyExpdLabel = new JLabel();
		this.ttlQtyExpdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().getCaption("WAREH_STK.QTY_EXPD")}));
		this.summaryPanel.add(this.ttlQtyExpdLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyExpdField = new JdbTextField();
		this.ttlQtyExpdField.setEditable(false);
		this.ttlQtyExpdField.setColumns(6);
		this.ttlQtyExpdField.setDataSet(this.stockInfoDataSet);
		this.ttlQtyExpdField.setColumnName("TTL_QTY_EXPD");
		this.summaryPanel.add(this.ttlQtyExpdField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyInTranLabel = new JLabel();
		this.ttlQtyInTranLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().getCaption("WAREH_STK.QTY_IN_TRAN")}));
		this.summaryPanel.add(this.ttlQtyInTranLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyInTranField = new JdbTextField();
		this.ttlQtyInTranField.setEditable(false);
		this.ttlQtyInTranField.setColumns(6);
		this.ttlQtyInTranField.setDataSet(this.stockInfoDataSet);
		this.ttlQtyInTranField.setColumnName("TTL_QTY_IN_TRAN");
		this.summaryPanel.add(this.ttlQtyInTranField, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyBkdLabel = new JLabel();
		this.ttlQtyBkdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().getCaption("WAREH_STK.QTY_BKD")}));
		this.summaryPanel.add(this.ttlQtyBkdLabel, new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyBkdField = new JdbTextField();
		this.ttlQtyBkdField.setEditable(false);
		this.ttlQtyBkdField.setColumns(6);
		this.ttlQtyBkdField.setDataSet(this.stockInfoDataSet);
		this.ttlQtyBkdField.setColumnName("TTL_QTY_BKD");
		this.summaryPanel.add(this.ttlQtyBkdField, new GridBagConstraints(11, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyCmtdLabel = new JLabel();
		this.ttlQtyCmtdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().getCaption("WAREH_STK.QTY_CMTD")}));
		this.summaryPanel.add(this.ttlQtyCmtdLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyCmtdField = new JdbTextField();
		this.ttlQtyCmtdField.setEditable(false);
		this.ttlQtyCmtdField.setColumns(6);
		this.ttlQtyCmtdField.setDataSet(this.stockInfoDataSet);
		this.ttlQtyCmtdField.setColumnName("TTL_QTY_CMTD");
		this.summaryPanel.add(this.ttlQtyCmtdField, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyHldnLabel = new JLabel();
		this.ttlQtyHldnLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().getCaption("WAREH_STK.QTY_HLDN")}));
		this.summaryPanel.add(this.ttlQtyHldnLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyHldnField = new JdbTextField();
		this.ttlQtyHldnField.setEditable(false);
		this.ttlQtyHldnField.setColumns(6);
		this.ttlQtyHldnField.setDataSet(this.stockInfoDataSet);
		this.ttlQtyHldnField.setColumnName("TTL_QTY_HLDN");
		this.summaryPanel.add(this.ttlQtyHldnField, new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyAcblLabel = new JLabel();
		this.ttlQtyAcblLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().getCaption("WAREH_STK.QTY_ACBL")}));
		this.summaryPanel.add(this.ttlQtyAcblLabel, new GridBagConstraints(7, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyAcblField = new JdbTextField();
		this.ttlQtyAcblField.setEditable(false);
		this.ttlQtyAcblField.setColumns(6);
		this.ttlQtyAcblField.setDataSet(this.stockInfoDataSet);
		this.ttlQtyAcblField.setColumnName("TTL_QTY_ACBL");
		this.summaryPanel.add(this.ttlQtyAcblField, new GridBagConstraints(8, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyAstLabel = new JLabel();
		this.ttlQtyAstLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().getCaption("WAREH_STK.QTY_AST")}));
		this.summaryPanel.add(this.ttlQtyAstLabel, new GridBagConstraints(10, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyAstField = new JdbTextField();
		this.ttlQtyAstField.setEditable(false);
		this.ttlQtyAstField.setColumns(6);
		this.ttlQtyAstField.setDataSet(this.stockInfoDataSet);
		this.ttlQtyAstField.setColumnName("TTL_QTY_AST");
		this.summaryPanel.add(this.ttlQtyAstField, new GridBagConstraints(11, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyBxdLabel = new JLabel();
		this.ttlQtyBxdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().getCaption("WAREH_STK.QTY_BXD")}));
		this.summaryPanel.add(this.ttlQtyBxdLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyBxdField = new JdbTextField();
		this.ttlQtyBxdField.setEditable(false);
		this.ttlQtyBxdField.setColumns(6);
		this.ttlQtyBxdField.setDataSet(this.stockInfoDataSet);
		this.ttlQtyBxdField.setColumnName("TTL_QTY_BXD");
		this.summaryPanel.add(this.ttlQtyBxdField, new GridBagConstraints(2, 4, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyPckdLabel = new JLabel();
		this.ttlQtyPckdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().getCaption("WAREH_STK.QTY_PCKD")}));
		this.summaryPanel.add(this.ttlQtyPckdLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyPckdField = new JdbTextField();
		this.ttlQtyPckdField.setEditable(false);
		this.ttlQtyPckdField.setColumns(6);
		this.ttlQtyPckdField.setDataSet(this.stockInfoDataSet);
		this.ttlQtyPckdField.setColumnName("TTL_QTY_PCKD");
		this.summaryPanel.add(this.ttlQtyPckdField, new GridBagConstraints(5, 4, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.warehLabel = new JLabel();
		this.filterPanel.add(this.warehLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.warehLabel.setText(DataModel.getDefault().getLabel("WAREH"));
		this.warehPanel = new JPanel();
		this.warehPanel.setLayout(new BorderLayout());
		this.filterPanel.add(this.warehPanel, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.warehNumField = new JTextField();
		this.warehNumField.setColumns(8);
		this.warehPanel.add(this.warehNumField);
		this.warehFindButton = new JButton();
		this.warehFindButton.addActionListener(new StockPromptQueryFrame.WarehNumFilterButtonActionListener());
		this.warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		// The find icon is loaded through the class loader from a workbench resource path; the
		// same image is used for all three find buttons.
		this.warehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.warehPanel.add(this.warehFindButton, "East");
		this.prodClsCodeLabel = new JLabel();
		this.filterPanel.add(this.prodClsCodeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
		this.prodClsCodePanel = new JPanel();
		this.filterPanel.add(this.prodClsCodePanel, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.prodClsCodePanel.setLayout(new BorderLayout(0, 0));
		this.prodClsCodeField = new JTextField();
		this.prodClsCodeField.setColumns(8);
		// Typing in the class code field clears the product code field, and the product code
		// listener does the reverse, so typing leaves at most one of the two filled. The find
		// buttons set their own field without clearing the other one.
		this.prodClsCodeField.addKeyListener(new StockPromptQueryFrame.ProdClsCodeSearchKeyListener());
		this.prodClsCodePanel.add(this.prodClsCodeField, "Center");
		this.prodClsCodeFindButton = new JButton();
		this.prodClsCodeFindButton.addActionListener(new StockPromptQueryFrame.ProdClsCodeSearchButtonActionListener());
		this.prodClsCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.prodClsCodeFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.prodClsCodePanel.add(this.prodClsCodeFindButton, "East");
		this.prodCodeLabel = new JLabel();
		this.filterPanel.add(this.prodCodeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
		this.prodCodePanel = new JPanel();
		this.prodCodePanel.setLayout(new BorderLayout());
		this.filterPanel.add(this.prodCodePanel, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.prodCodeField = new JTextField();
		this.prodCodeField.setColumns(13);
		this.prodCodeField.addKeyListener(new StockPromptQueryFrame.ProdCodeSearchKeyListener());
		this.prodCodePanel.add(this.prodCodeField);
		this.prodCodeFindButton = new JButton();
		this.prodCodeFindButton.addActionListener(new StockPromptQueryFrame.ProdCodeFilterButtonActionListener());
		this.prodCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.prodCodeFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.prodCodePanel.add(this.prodCodeFindButton, "East");
		this.prodClsCodeInfoLabel = new JLabel();
		this.prodClsCodeInfoLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
		this.productInfoPanel.add(this.prodClsCodeInfoLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 5, 5, 0), 0, 0));
		this.prodClsCodeInfoField = new JTextField();
		this.prodClsCodeInfoField.setEditable(false);
		this.productInfoPanel.add(this.prodClsCodeInfoField, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 5, 0), 0, 0));
		this.prodNameLabel = new JLabel();
		this.prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
		this.productInfoPanel.add(this.prodNameLabel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 5, 5, 0), 0, 0));
		this.prodNameField = new JTextField();
		this.prodNameField.setEditable(false);
		this.productInfoPanel.add(this.prodNameField, new GridBagConstraints(3, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 5, 0), 0, 0));
		this.prodCatNameLabel = new JLabel();
		this.prodCatNameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
		this.productInfoPanel.add(this.prodCatNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 5, 5, 0), 0, 0));
		this.prodCatNameField = new JTextField();
		this.prodCatNameField.setEditable(false);
		this.productInfoPanel.add(this.prodCatNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 5, 0), 0, 0));
		this.brandLabel = new JLabel();
		this.brandLabel.setText(DataModel.getDefault().getLabel("BRAND"));
		this.productInfoPanel.add(this.brandLabel, new GridBagConstraints(6, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 5, 5, 0), 0, 0));
		this.brandNameField = new JTextField();
		this.brandNameField.setEditable(false);
		this.productInfoPanel.add(this.brandNameField, new GridBagConstraints(7, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 5, 5), 0, 0));
		this.bottomPanel = new JPanel();
		this.bottomPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.bottomPanel, "South");
		this.statusLeftPanel = new JPanel();
		this.statusLeftPanel.setLayout(new BorderLayout());
		this.bottomPanel.add(this.statusLeftPanel, "West");
		this.rowCountPanel = new JPanel();
		GridBagLayout layout10 = new GridBagLayout();
		// Row count panel: 5-pixel margins surround the label and value, which sit in the middle
		// row at columns 1 and 2.
		int[] height10 = new int[3];
		height10[0] = 5;
		height10[2] = 5;
		layout10.rowHeights = height10;
		int[] width10 = new int[4];
		width10[0] = 5;
		width10[3] = 5;
		layout10.columnWidths = width10;
		this.rowCountPanel.setLayout(layout10);
		this.bottomPanel.add(this.rowCountPanel, "East");
		this.rowCountLabel = new JLabel();
		this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		this.rowCountPanel.add(this.rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.rowCountValue = new JdbLabel();
		// Starts at 0 and is rewritten only by refreshRowCount.
		this.rowCountValue.setText("0");
		this.rowCountPanel.add(this.rowCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * In spread mode, expandedDataSet is attached to stockInfoDataSet and the table binds to it.
	 * Otherwise the spread view is detached and the table returns to the plain dataset.
	 * stockInfoDataSet's rows are untouched either way, so switching modes needs no new query.
	 */
	private void setSpreadMode(boolean spread) {
		if (spread) {
			this.expandedDataSet.setDataSet(this.stockInfoDataSet);
			this.stockInfoTable.setDataSet(this.expandedDataSet);
		} else {
			this.expandedDataSet.setDataSet(null);
			this.stockInfoTable.setDataSet(this.stockInfoDataSet);
		}

		// Moves the newly bound dataset to its own current row; this is skipped when it has no
		// rows.
		if (this.stockInfoTable.getDataSet().rowCount() > 0) {
			this.stockInfoTable.getDataSet().goToRow(this.stockInfoTable.getDataSet().getRow());
		}

		this.refreshRowCount();
	}

	/**
	 * Clears the class code as soon as a key is typed into the product code field, so the refresh
	 * uses the product code the user is now entering.
	 */
	private class ProdCodeSearchKeyListener extends KeyAdapter {
		private ProdCodeSearchKeyListener() {
		}

		public void keyTyped(KeyEvent e) {
			if (StockPromptQueryFrame.this.prodClsCodeField.getText().trim().length() > 0) {
				StockPromptQueryFrame.this.prodClsCodeField.setText("");
			}

		}
	}

	/**
	 * Opens the product picker and copies the first returned record's PROD_CODE into the field. A
	 * null result leaves the field unchanged.
	 */
	private class ProdCodeFilterButtonActionListener implements ActionListener {
		private ProdCodeFilterButtonActionListener() {
		}

		public void actionPerformed(ActionEvent e) {
			RecordSet ret = null;
			if ((ret = ProductSelectDialog.select(StockPromptQueryFrame.this, null, false, false)) != null) {
				StockPromptQueryFrame.this.prodCodeField.setText(ret.getRecord(0).getField("PROD_CODE").getString());
			}

		}
	}

	/**
	 * Same as ProdCodeSearchKeyListener in reverse: typing a class code clears the product code.
	 */
	private class ProdClsCodeSearchKeyListener extends KeyAdapter {
		private ProdClsCodeSearchKeyListener() {
		}

		public void keyTyped(KeyEvent e) {
			if (StockPromptQueryFrame.this.prodCodeField.getText().trim().length() > 0) {
				StockPromptQueryFrame.this.prodCodeField.setText("");
			}

		}
	}

	/**
	 * Opens the class picker and copies the first returned record's PROD_CLS_CODE into the class
	 * field; a null result changes nothing.
	 */
	private class ProdClsCodeSearchButtonActionListener implements ActionListener {
		private ProdClsCodeSearchButtonActionListener() {
		}

		public void actionPerformed(ActionEvent e) {
			RecordSet ret = null;
			if ((ret = ProductClassSelectDialog.select(StockPromptQueryFrame.this, null, false, false)) != null) {
				StockPromptQueryFrame.this.prodClsCodeField.setText(ret.getRecord(0).getField("PROD_CLS_CODE").getString());
			}

		}
	}

	private class SummaryCheckActionListener implements ActionListener {
		private SummaryCheckActionListener() {
		}

		public void actionPerformed(ActionEvent e) {
			StockPromptQueryFrame.this.summaryPanel.setVisible(!StockPromptQueryFrame.this.summaryPanel.isVisible());
		}
	}

	/**
	 * Passes the checkbox's new state to setSpreadMode, which rebinds the table and updates the
	 * row count.
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		private SpreadedCheckActionListener() {
		}

		public void actionPerformed(ActionEvent e) {
			StockPromptQueryFrame.this.setSpreadMode(StockPromptQueryFrame.this.spreadCheck.isSelected());
		}
	}

	/**
	 * At design time, Beans.isDesignTime skips loading the icon resource; the caption and tooltip
	 * are set either way.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
		}

		/**
		 * The click is ignored while the worker is busy, so runs cannot overlap. The trimmed text
		 * is written back into the three fields, so what the user sees matches what the worker
		 * later reads from them.
		 */
		public void actionPerformed(ActionEvent e) {
			if (StockPromptQueryFrame.this.wireWorker.isIdle()) {
				StockPromptQueryFrame.this.warehNumField.setText(StockPromptQueryFrame.this.warehNumField.getText().trim());
				StockPromptQueryFrame.this.prodClsCodeField.setText(StockPromptQueryFrame.this.prodClsCodeField.getText().trim());
				StockPromptQueryFrame.this.prodCodeField.setText(StockPromptQueryFrame.this.prodCodeField.getText().trim());
				String prodCode = StockPromptQueryFrame.this.prodCodeField.getText().trim();
				String prodClsCode = StockPromptQueryFrame.this.prodClsCodeField.getText().trim();
				// At least one of product code or class code is required. The warehouse filter
				// alone is not enough, and it may be empty.
				if (prodCode.length() == 0 && prodClsCode.length() == 0) {
					JOptionPane.showMessageDialog(StockPromptQueryFrame.this, DataModel.getDefault().getSentence("MSG_FILTER_CONDITION_IS_REQUIRED"), StockPromptQueryFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
					StockPromptQueryFrame.this.prodClsCodeField.requestFocusInWindow();
				} else {
					// The product code wins when both are filled: once it resolves, selectedRecord
					// is set and the class lookup below is skipped. For example, with product A1
					// typed and class C2 filled through its find button, A1 is resolved and C2 is
					// never looked up.
					StockPromptQueryFrame.this.selectedRecord = null;
					VariantHolder diagnostic;
					if (StockPromptQueryFrame.this.selectedRecord == null && prodCode.length() > 0) {
						diagnostic = new VariantHolder();
						diagnostic.value = new TransientRecordSet();
						VariantHolder diagnostic1 = new VariantHolder();
						// Here diagnostic receives the product record set and diagnostic1 the
						// message. On failure the message is shown and the method returns before
						// the dataset is emptied, so the previous results and product info stay on
						// screen.
						if (!ProductHelper.getByNumber(prodCode, true, StockPromptQueryFrame.this, diagnostic, diagnostic1)) {
							JOptionPane.showMessageDialog(StockPromptQueryFrame.this, diagnostic1.value, StockPromptQueryFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
							return;
						}

						StockPromptQueryFrame.this.selectedRecord = ((RecordSet)diagnostic.value).getRecord(0);
					}

					if (StockPromptQueryFrame.this.selectedRecord == null && prodClsCode.length() > 0) {
						diagnostic = new VariantHolder();
						VariantHolder retHolder = new VariantHolder();
						// ProductClassHelper fills an array of three record sets. Only the first
						// one, primed here as a TransientRecordSet, is read, and only its first
						// record.
						retHolder.value = new RecordSet[]{ new TransientRecordSet(), null, null };
						if (!ProductClassHelper.get(prodClsCode, true, StockPromptQueryFrame.this, retHolder, diagnostic)) {
							JOptionPane.showMessageDialog(StockPromptQueryFrame.this, diagnostic.value, StockPromptQueryFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
							return;
						}

						StockPromptQueryFrame.this.selectedRecord = ((RecordSet[])retHolder.value)[0].getRecord(0);
					}

					// The grid is cleared before the query starts; the row count label keeps its
					// old value until the hook calls refreshRowCount.
					StockPromptQueryFrame.this.stockInfoDataSet.empty();
					StockPromptQueryFrame.this.stockInfoDataSet.reset();
					// Runs the remote stock query. It reads warehNumField and the other fields
					// when it runs, not when the action fired, and turns a false return into an
					// exception carrying the server's message.
					class ListWorker implements WireWorker.Worker {
						private ListWorker() {
						}

						public Object work() throws Throwable {
							StockPromptQuery stockQuery = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(StockPromptQuery.class);
							VariantHolder retHolder = new VariantHolder();
							retHolder.value = new TransientRecordSet();
							HashMap filterMap = new HashMap();
							filterMap.put("WAREH_NUM", StockPromptQueryFrame.this.warehNumField.getText());
							String prodClsCode = "";
							String prodCode = "";
							// With productTypeCheck on, only the resolved record's PROD_CLS_CODE
							// is sent. Otherwise each code is sent only if its field is non-empty,
							// and its value comes from selectedRecord. So with A1 and C2 both
							// filled, the query sends PROD_CODE A1 and the PROD_CLS_CODE of A1's
							// record, not the typed C2.
							if (StockPromptQueryFrame.this.productTypeCheck.isSelected()) {
								prodClsCode = StockPromptQueryFrame.this.selectedRecord.getField("PROD_CLS_CODE").getString();
								prodCode = "";
							} else {
								if (StockPromptQueryFrame.this.prodCodeField.getText().trim().length() > 0) {
									prodCode = StockPromptQueryFrame.this.selectedRecord.getField("PROD_CODE").getString();
								}

								if (StockPromptQueryFrame.this.prodClsCodeField.getText().trim().length() > 0) {
									prodClsCode = StockPromptQueryFrame.this.selectedRecord.getField("PROD_CLS_CODE").getString();
								}
							}

							filterMap.put("PROD_CODE", prodCode);
							filterMap.put("PROD_CLS_CODE", prodClsCode);
							VariantHolder holder1 = new VariantHolder();
							if (!stockQuery.list(filterMap, retHolder, holder1)) {
								throw new Exception((String)holder1.value);
							} else {
								return retHolder.value;
							}
						}
					}

					StockPromptQueryFrame.this.wireWorker.setWorker(new ListWorker());
					// Clears the callbacks and fills the product info fields from selectedRecord.
					// The brand name is fetched by BRAND_ID through BrandHelper rather than read
					// from the record.
					class ListHook implements WireWorker.Hook {
						private ListHook() {
						}

						public void hook(Object ret) {
							StockPromptQueryFrame.this.wireWorker.setHook((WireWorker.Hook)null);
							StockPromptQueryFrame.this.wireWorker.setCorrector((WireWorker.Corrector)null);
							StockPromptQueryFrame.this.wireWorker.setResumer((WireWorker.Resumer)null);
							if (StockPromptQueryFrame.this.selectedRecord == null) {
								StockPromptQueryFrame.this.prodClsCodeInfoField.setText("");
								StockPromptQueryFrame.this.prodNameField.setText("");
								StockPromptQueryFrame.this.brandNameField.setText("");
								StockPromptQueryFrame.this.prodCatNameField.setText("");
							} else {
								StockPromptQueryFrame.this.prodClsCodeInfoField.setText(StockPromptQueryFrame.this.selectedRecord.getField("PROD_CLS_CODE").getString());
								StockPromptQueryFrame.this.prodNameField.setText(StockPromptQueryFrame.this.selectedRecord.getField("PROD_NAME").getString());
								StockPromptQueryFrame.this.brandNameField.setText(BrandHelper.getByBrandId(StockPromptQueryFrame.this.selectedRecord.getField("BRAND_ID").getString()).getField("BRAND_NAME").getString());
								StockPromptQueryFrame.this.prodCatNameField.setText(StockPromptQueryFrame.this.selectedRecord.getField("PROD_CAT_NAME").getString());
							}

							// A null result leaves the already emptied dataset as it is. When rows
							// arrive, the cursor moves to the first one, and the row count is
							// refreshed in both cases.
							if (ret != null) {
								DataSetHelper.loadFromRecordSet(StockPromptQueryFrame.this.stockInfoDataSet, (RecordSet)ret);
								StockPromptQueryFrame.this.stockInfoDataSet.first();
							}

							StockPromptQueryFrame.this.refreshRowCount();
						}
					}

					// Only a hook is installed for this run; the corrector and resumer stay unset.
					StockPromptQueryFrame.this.wireWorker.setHook(new ListHook());
					StockPromptQueryFrame.this.wireWorker.start();
				}
			}

		}
	}

	/**
	 * dispose fires internalFrameClosed, so the toolbar-window cleanup in the constructor's
	 * listener also runs when this button is used.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			StockPromptQueryFrame.this.dispose();
		}
	}

	private class WarehNumFilterButtonActionListener implements ActionListener {
		private WarehNumFilterButtonActionListener() {
		}

		/**
		 * Opens the owner-unit picker with the current OWNER_ID, the WH argument and the
		 * STOCK_PROMPT_QUERY function name; a null result leaves the field unchanged.
		 */
		public void actionPerformed(ActionEvent e) {
			RecordSet ret = null;
			if ((ret = SysOwnerUnitSelectDialog.select(StockPromptQueryFrame.this, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true, "STOCK_PROMPT_QUERY")) != null) {
				// The ElementList is built from the field's current text, each returned record's
				// UNIT_NUM is added to it, and its string form is written back to the field.
				ElementList elementList = new ElementList(StockPromptQueryFrame.this.warehNumField.getText());

				// The loop runs over recordCount, so a result with no records adds nothing but
				// still rewrites the field from the list.
				for(int i = 0; i < ret.recordCount(); ++i) {
					elementList.add(ret.getRecord(i).getField("UNIT_NUM").getString());
				}

				StockPromptQueryFrame.this.warehNumField.setText(elementList.toString());
			}

		}
	}
}
