/*
 * Provides an internal frame where a user picks a warehouse and a goods delivery note, loads that
 * note's collection list from the server, records collected quantities per product and bin, and
 * saves the changes back. masterDataSet holds the chosen warehouse and note. Refresh fills
 * areaDataSet (one header row), detailDataSet (quantity lines) and uidDataSet (scanned unique ids)
 * from CollectionList.get, and save sends detail and UID deltas through CollectionList.save and
 * reloads the returned sets. CLT_QTY changes through the product input panel, the complete and
 * give-up actions, table edits, or by one for each UID row added or deleted. A shared
 * suppressEvents flag keeps internal adjustments from raising the modified flag, and
 * updateControlStates recomputes most enabled states from permissions, that flag and the header
 * row.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.assistant.client.ProductUIDRegister;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.delivering.intf.CollectionList;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.document.client.CollectionBinSelectDialog;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Field initializers, including wireWorker and every action instance, run before the constructor
 * body, so initComponents can attach the actions to buttons. The data sets and widgets are
 * declared at the end of the class and stay null until initComponents assigns them.
 */
public class CollectionListFrame extends FunctionFrame {

	/**
	 * Builds the widgets first and only then attaches data set listeners and product input hooks,
	 * because those listeners need the data sets and panel that initComponents creates. An
	 * exception from initComponents is only printed, and construction carries on.
	 */
	public CollectionListFrame() {
		super();
		setBounds(0, 0, 720, 540);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// pack resizes the frame to its preferred layout size, replacing the size given to
		// setBounds above.
		pack();
		addInternalFrameListener(new ThisInternalFrameListener());

		// Both a new master row and an edited one must pass validateMaster, which requires a
		// warehouse and a note number; suppressEvents skips the check during internal changes.
		masterDataSet.addEditListener(new EditAdapter() {
			@Override
			public void adding(DataSet dataSet, ReadWriteRow readWriteRow)
					throws Exception {
				if (suppressEvents){
					return;
				}
				validateMaster();
			}

			@Override
			public void updating(DataSet dataSet, ReadWriteRow readWriteRow,
					ReadRow readRow) throws Exception {
				if (suppressEvents) {
					return;
				}
				validateMaster();
			}
		});

		// Any change to detail rows made outside a suppressed section marks the frame modified,
		// which in turn enables save and cancel through setModified.
		detailDataSet.addDataChangeListener(new DataChangeAdapter(){
			@Override
			public void dataChanged(DataChangeEvent dataChangeEvent) {
				if(suppressEvents){
					return;
				}
				setModified(true);
			}
		});
		
		// UID rows raise the modified flag on the same terms as detail rows, so a scan alone is
		// enough to enable saving.
		uidDataSet.addDataChangeListener(new DataChangeAdapter(){
			@Override
			public void dataChanged(DataChangeEvent dataChangeEvent) {
				if (suppressEvents) {
					return;
				}
				setModified(true);
			}
		});
		// Accumulative mode is the default, so a repeated product entry adds to CLT_QTY instead of
		// replacing it.
		productInputPanel.setAccumulative(true);
		// The panel's quantity loader reads CLT_QTY from detailDataSet, and the filter accepts
		// every row, so no detail line is left out of the panel's quantity lookups.
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, "CLT_QTY", new ProductInputPanel.QuantityRowFilterable() {
			public boolean match(int row) {
				return true;
			}
		});
		
		// Applies each product record from the input panel to the detail line with the same
		// product code and the bin number typed in clnBinNumField. In UID mode this listener
		// changes no quantity; the count then comes from uidRegister and UidDataSetEditListener.
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet result) {
				// Input is ignored when the table is read-only and UID mode is closed, since
				// neither path could then record the quantity.
				if(!detailTable.isEditable() && !productInputPanel.isUIDOpen()){
					return;
				}
				// An open cell editor is stopped and both data sets posted, so a half-typed value
				// is committed before locate moves the cursor.
				if (detailTable.isEditing()) {
					detailTable.getCellEditor().stopCellEditing();
				}
				detailTable.getDataSet().post();
				masterDataSet.post();

				boolean accumulative = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();
				boolean uidList = productInputPanel.isUIDOpen();
				
				// A bin number is required because detail lines are matched on product code and
				// bin together; an empty field shows an error and nothing is applied.
				if (clnBinNumField.getText() != null && clnBinNumField.getText().length() <= 0) {
					JOptionPane.showMessageDialog(CollectionListFrame.this, MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("CLN_BIN.CLN_BIN_NUM")),
							CollectionListFrame.this.getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
					return;
				}
				DataRow locateRow = null;
				String clnBinNum = clnBinNumField.getText();
				// The locate row holds only PROD_CODE and CLN_BIN_NUM, so locate compares just
				// those two columns.
				locateRow = new DataRow(detailDataSet, new String[]{"PROD_CODE", "CLN_BIN_NUM"});
				for(int i = 0; i < result.recordCount(); i++){
					currentRecord = result.getRecord(i);
					String prodCode = currentRecord.getField("PROD_CODE").getString();
					BigDecimal qty;
					qty = currentRecord.getField("QTY").getNumber();

					locateRow.setString("PROD_CODE", prodCode);
					locateRow.setString("CLN_BIN_NUM", clnBinNum);
					// A record whose product and bin match no detail line is skipped without a
					// message; only existing lines can receive quantities.
					if (detailDataSet.locate(locateRow, Locate.FIRST)) {
						if (accumulative || overwrite){

							if(!uidList){
								detailDataSet.editRow();
								// Accumulative mode adds to the current value and overwrite mode
								// replaces it: with CLT_QTY 2 and an input of 3, accumulative
								// gives 5 and overwrite gives 3. A null CLT_QTY simply takes the
								// input.
								detailDataSet.setBigDecimal("CLT_QTY", accumulative && !detailDataSet.isNull("CLT_QTY") ? detailDataSet.getBigDecimal("CLT_QTY").add(qty) : qty);
								detailDataSet.post();
								currentRecord = null;
								detailDataSet.goToRow(detailDataSet.getRow());
							}
						} else{
							// With neither mode on, a product already on the list is rejected;
							// records earlier in the same result have already been applied when
							// this is thrown.
							throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
									DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
									prodCode));
						}
					} 
				}
			}
		};
		
		// The validator checks scanned ids against the PROD_UID column of uidDataSet.
		productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet, "PROD_UID");
		// Records one scanned unique id for a product. It does so only when a detail line exists
		// for that product and the current bin, and it adds a UID row only for an id not seen
		// before.
		productInputPanel.uidRegister = new ProductUIDRegister() {
			public void register(String uid, Record prod) {
				DataRow locateRow = new DataRow(detailDataSet, new String[]{"PROD_CODE", "CLN_BIN_NUM"});
				
				locateRow.setString("PROD_CODE", prod.getField("PROD_CODE").getString());
				locateRow.setString("CLN_BIN_NUM",clnBinNumField.getText() );
				
				// Without a matching detail line the scan is dropped and no UID row is created.
				if (!detailDataSet.locate(locateRow, Locate.FIRST)) {
					return;
				} 
				
				DataRow row = new DataRow(uidDataSet, "PROD_UID");
				row.setString("PROD_UID", uid);
				// A new id is inserted. Posting the new row fires UidDataSetEditListener.adding,
				// which raises the detail line's CLT_QTY by one and copies its source document
				// fields into the row.
				if (!uidDataSet.locate(row, Locate.FIRST)) {
					//检查是否允许插入。
					boolean enableInsert = uidDataSet.isEnableInsert();
					// uidDataSet is created with inserts disabled so users cannot add rows in the
					// table; the flag is lifted only for this insert and restored in finally, even
					// when the post fails.
					if (!enableInsert) {
						// 如果不允许插入，临时允许。
						uidDataSet.setEnableInsert(true);
					}
					try {
						uidDataSet.insertRow(false);
						Variant v = new Variant();
						// 循环DataSet的字段
						for (int i = 0; i < uidDataSet.getColumnCount(); i++) {
							// 如果入参中存在相同名称的字段。
							if (prod.getField(uidDataSet.getColumn(i).getColumnName()) != null) {

								// 将入参的字段值拷贝到当前行。
								DataSetHelper.loadValueFromField(uidDataSet.getColumn(i).getDataType(), v,
										prod.getField(uidDataSet.getColumn(i).getColumnName()));
								uidDataSet.setVariant(i, v);
							}
						}
						// PROD_UID is set after the copy loop, so the scanned id wins over any
						// PROD_UID field the product record carries.
						uidDataSet.setString("PROD_UID", uid);
						uidDataSet.post();

					} finally {
						if (!enableInsert) {
							uidDataSet.setEnableInsert(false);
						}
					}

				} else {
					// 检查是否允许修改。
					boolean enableUpdate = uidDataSet.isEnableUpdate();
					// An id already present is only re-posted with updates briefly allowed;
					// UidDataSetEditListener does not override updating, so a repeated scan does
					// not change CLT_QTY.
					if (!enableUpdate) {
						// 如果不允许修改，临时允许。
						uidDataSet.setEnableUpdate(true);
					}
					try {
						uidDataSet.post();
					} finally {
						if (!enableUpdate) {
							uidDataSet.setEnableUpdate(false);
						}
					}
				}
				// Moves the cursor to the current row again after the post.
				uidDataSet.goToRow(uidDataSet.getRow());
			}
		};

		// UID mode starts off; updateControlStates switches it on once the loaded header says
		// UID_ADOPTED.
		productInputPanel.setUIDOpen(false);
		productInputPanel.setUIDOnly(false);
	}

	/**
	 * A single worker serves first open, refresh and save; each sets its own worker and hook
	 * before start, and save checks isIdle so it does not start while a run is active.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Owner id taken from the client environment when the frame is built; it is sent with every
	 * load and save and used to filter note lookups.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

	/**
	 * Set during internal adjustments so edit and change listeners skip validation, modified
	 * marking and the reverse quantity updates that would otherwise loop.
	 */
	private boolean suppressEvents = false;

	private boolean modified = false;

	/**
	 * Both permissions stay false until loadPermissions runs on first open, so editing and refresh
	 * are disabled before that.
	 */
	private boolean viewAllowed = false;

	private boolean editAllowed = false;

	/**
	 * Lets internalFrameOpened load lookups and permissions only once, even if the opened event
	 * repeats.
	 */
	private boolean firstOpen = true;

	/**
	 * Warehouse unit record chosen in the picker; its validate step reuses it instead of querying
	 * again when the typed number matches, and then clears it.
	 */
	private Record warehRecord = null;

	/**
	 * Last accepted delivery note record; kept so validation skips the remote lookup when the same
	 * number is entered again.
	 */
	private Record gdnRecord = null;

	/**
	 * Product record being processed by the input listener loop.
	 */
	private Record currentRecord;

	private Record binRecord;

	/**
	 * One condition tree shared by the note picker and the bin picker; each clears it and rebuilds
	 * the root before adding its own conditions.
	 */
	private ConditionTree conditionTree = new ConditionTree();
	
	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();

	private PrintAction printAction = new PrintAction();
	
	private DetailCompleteAction detailCompleteAction = new DetailCompleteAction();

	private DetailCompleteAllAction detailCompleteAllAction = new DetailCompleteAllAction();

	private DetailGiveUpAction detailGiveUpAction = new DetailGiveUpAction();

	private DetailGiveUpAllAction detailGiveUpAllAction = new DetailGiveUpAllAction();

	private DetailReleaseAction detailReleaseAction = new DetailReleaseAction();
	
	private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();

	private UIDClearAction uidClearAction = new UIDClearAction();

	
	/**
	 * Runs inside the worker on first open and collects four lookup record sets in a fixed order:
	 * colors, specs, edition codes, boolean codes. prepared must read them back at the same
	 * indexes.
	 */
	private Object fetchLookupData() throws Exception {
		Object[] lookupData = new Object[4];
		lookupData[0] = ColorHelper.getRecordSet();
		lookupData[1] = SpecHelper.getRecordSet();
		lookupData[2] = SysCodeHelper.getRecordSet("EDITION");
		lookupData[3] = SysCodeHelper.getRecordSet("BOOLEAN");
		
		return lookupData;
		
	}

	/**
	 * Runs in the first-open hook. It fills the pick-list data sets that detail and header columns
	 * use for display text and builds the report action for printing.
	 */
	protected void prepared(Object lookupData) {
		Object[] array = (Object[]) lookupData;
		RecordSet dataSource = (RecordSet) array[0];
		
		DataSetHelper.loadFromRecordSet(colorDataSet,dataSource);
		dataSource = (RecordSet) array[1];
		DataSetHelper.loadFromRecordSet(specDataSet,dataSource);
		dataSource = (RecordSet) array[2];
		DataSetHelper.loadFromRecordSet(editionDataSet,dataSource);
		dataSource = (RecordSet) array[3];
		DataSetHelper.loadFromRecordSet(booleanDataSet, dataSource);
		
		// The report takes its parameters from the current header row and its rows from
		// detailDataSet, so printing reflects unsaved quantities as well.
		printAction.reportAction = Report.buildReportAction(printButton,
				"com/jalratro/crosslink/logistics/delivering/client/reports/CollectionList",
				new Report.Builder() {
			public void build(String formatFileName,
					VariantHolder<HashMap<String, Object>> parameters,
					VariantHolder<Object> reportData) {
				parameters.value = Report.buildParametersFromRow(areaDataSet, null);
				reportData.value = detailDataSet;
			}
		}, null);

		masterDataSet.setAssignedNull("WAREH_NUM");
	}

	/**
	 * Both permission checks share one reason holder and only their boolean results are kept.
	 */
	private void loadPermissions() throws Exception {
		VariantHolder<String> reason = new VariantHolder<String>();
		viewAllowed = SysUserPaHelper.validate(null, "COLLECTION_LIST_VIEW", Global.UNKNOWN_ID, reason);
		editAllowed = SysUserPaHelper.validate(null, "COLLECTION_LIST_EDIT", Global.UNKNOWN_ID, reason);
	}

	protected boolean isModified() {
		return modified;
	}

	/**
	 * Returns early when the value does not change, so updateControlStates runs only when the flag
	 * actually changes.
	 */
	protected void setModified(boolean modified) {
		if (this.modified == modified) {
			return;
		}
		this.modified = modified;
		updateControlStates();
	}

	/**
	 * Recomputes enabled and visible states from editAllowed, the modified flag, the detail row
	 * count and the header options OPT_ALLOC and UID_ADOPTED. It is called after loads, saves,
	 * cancel, note changes and modified-flag changes.
	 */
	private void updateControlStates(){
		boolean modified = isModified();
		detailDataSet.setEditable(editAllowed);
		refreshAction.setEnabled(!modified && editAllowed);
		saveAction.setEnabled(editAllowed && modified);
		cancelAction.setEnabled(modified);
		printAction.setEnabled(detailDataSet.rowCount() > 0);
		// This value is replaced further down, where release also needs detail rows and k3Progress
		// to be false; only that later assignment takes effect.
		detailReleaseAction.setEnabled(!BoolStr.getBoolean(areaDataSet.getString("OPT_ALLOC")));
		// When OPT_ALLOC is true the PG_QTY column is hidden.
		if(BoolStr.getBoolean(areaDataSet.getString("OPT_ALLOC"))){
			detailDataSet.getColumn("PG_QTY").setVisible(0);
		}
		
		boolean uidAdopted = BoolStr.getBoolean(areaDataSet.getString("UID_ADOPTED"));
		// When the header does not adopt UIDs, the UID tab is disabled and, if it was showing, the
		// detail tab is selected instead.
		if(!uidAdopted && tabbedPane.getSelectedComponent() == uidPanel){
			tabbedPane.setSelectedComponent(detailPanel);
		}
		tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(uidPanel), uidAdopted);
		// k3Progress simply equals uidAdopted; for example, a header with UID_ADOPTED true and
		// five detail rows disables all four complete and give-up actions.
		boolean k3Progress = uidAdopted;
		
		detailCompleteAction.setEnabled(!k3Progress && detailDataSet.rowCount() > 0);
		detailCompleteAllAction.setEnabled(!k3Progress && detailDataSet.rowCount() > 0);
		detailGiveUpAction.setEnabled(!k3Progress && detailDataSet.rowCount() > 0);
		detailGiveUpAllAction.setEnabled(!k3Progress && detailDataSet.rowCount() > 0);
		detailReleaseAction.setEnabled(!k3Progress && detailDataSet.rowCount() > 0 && !BoolStr.getBoolean(areaDataSet.getString("OPT_ALLOC")));
		
		// In UID mode the panel is set to UID-only and the detail table is read-only, so CLT_QTY
		// then changes only through scans and UID deletions.
		productInputPanel.setUIDOpen(uidAdopted);
		productInputPanel.setUIDOnly(uidAdopted);
		detailTable.setEditable(!uidAdopted);
		// Bin picking and typing need a collection area in the header, since the bin dialog is
		// filtered by CLN_AREA_ID.
		clnBinFindButton.setEnabled(!areaDataSet.isNull("CLN_AREA_ID"));
		clnBinNumField.setEditable(!areaDataSet.isNull("CLN_AREA_ID"));
	}

	
	/**
	 * Called from the master edit listener on add and update; an empty warehouse or note number
	 * throws ColumnRequiredException tied to the matching field so the user is pointed to it.
	 */
	protected void validateMaster() throws Exception {
		if (masterDataSet.getString("WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(masterDataSet.getColumn("WAREH_NUM"),
					warehNumField);
		}
		if (masterDataSet.getString("GDN_NUM").length() == 0) {
			throw new ColumnRequiredException(masterDataSet.getColumn("GDN_NUM"),
					gdnNumField);
		}
	}



	/**
	 * Builds the data sets and the user interface.
	 */
	private void initComponents() throws Exception {
		// Master columns WAREH_NUM and GDN_NUM are custom-editable, so their find buttons open a
		// picker, and their change listeners check the value and fill dependent columns.
		areaDataSet = new StorageDataSet();
		detailDataSet = new StorageDataSet();
		uidDataSet = new StorageDataSet();
		masterDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		booleanDataSet = new StorageDataSet();

		Column optionDataSetWarehId = new Column();
		optionDataSetWarehId.setModel("WAREH.WAREH_ID");
		Column optionDataSetWarehNum = new Column();
		optionDataSetWarehNum.setCustomEditable(true);
		optionDataSetWarehNum.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
		optionDataSetWarehNum
				.setCharacterCase(CharacterCase.upperCase);
		optionDataSetWarehNum.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
		optionDataSetWarehNum.setModel("WAREH.WAREH_NUM");
		optionDataSetWarehNum.setPrecision(-1);
		Column optionDataSetWarehName = new Column();
		optionDataSetWarehName.setModel("WAREH.WAREH_NAME");
		Column optionDataSetGdnNum = new Column();
		optionDataSetGdnNum.setCustomEditable(true);
		optionDataSetGdnNum.setModel("GDN.GDN_NUM");
		optionDataSetGdnNum.addColumnCustomEditListener(new OptionDataSetGdnNumColumnCustomEditListener());
		optionDataSetGdnNum.addColumnChangeListener(new OptionDataSetGdnNumColumnChangeListener());
		Column optionDataSetClnAreaNum = new Column();
		optionDataSetClnAreaNum.setModel("CLN_AREA.CLN_AREA_NUM");
		// The master data set is opened right away so the bound option fields have a row to edit
		// before any note is loaded.
		masterDataSet.setColumns(new Column[] { optionDataSetWarehId, optionDataSetWarehNum, optionDataSetWarehName,
				optionDataSetGdnNum, optionDataSetClnAreaNum });
		masterDataSet.open();

		// Header columns with visibility 0 are hidden and serve only as ids or flags read by code,
		// for example CLN_AREA_ID for bin picking and UID_ADOPTED for mode switching.
		Column areaDataSetUnitId = new Column();
		areaDataSetUnitId.setVisible(0);
		areaDataSetUnitId.setModel("STB.UNIT_ID");
		Column areaDataSetUnitNum = new Column();
		areaDataSetUnitNum.setModel("SYS_UNIT.UNIT_CODE");
		areaDataSetUnitNum.setVisible(0);
		Column areaDataSetUnitName = new Column();
		areaDataSetUnitName.setVisible(0);
		areaDataSetUnitName.setModel("SYS_UNIT.UNIT_NAME");
		Column areaDataSetDocDate = new Column();
		areaDataSetDocDate.setModel("STB.DOC_DATE");
		Column areaDataSetClnAreaId = new Column();
		areaDataSetClnAreaId.setModel("STB.CLN_AREA_ID");
		areaDataSetClnAreaId.setVisible(0);
		Column areaDataSetClnAreaNum = new Column();
		areaDataSetClnAreaNum.setModel("CLN_AREA.CLN_AREA_NUM");
		Column areaDataSetClnAreaName = new Column();
		areaDataSetClnAreaName.setModel("CLN_AREA.CLN_AREA_NAME");
		Column areaDataSetUidAdopted = new Column();
		areaDataSetUidAdopted.setModel("WAREH.UID_ADOPTED");
		areaDataSetUidAdopted.setVisible(0);
		Column areaDataSetUidAdoptedDesc = new Column();
		areaDataSetUidAdoptedDesc.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
		// UID_ADOPTED_DESC shows the DESCRIPTION of the booleanDataSet row whose CODE equals this
		// row's UID_ADOPTED.
		areaDataSetUidAdoptedDesc.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"UID_ADOPTED"}, "DESCRIPTION", true));
		Column areaDataSetOptAlloc = new Column();
		areaDataSetOptAlloc.setModel("CLN_AREA.OPT_ALLOC");
		Column areaDataSetOprId = new Column();
		areaDataSetOprId.setVisible(0);
		areaDataSetOprId.setModel("STB.OPR_ID");
		Column areaDataSetOprNum = new Column();
		areaDataSetOprNum.setModel("OPR.OPR_NUM");
		Column areaDataSetOprName = new Column();
		areaDataSetOprName.setModel("OPR.OPR_NAME");
		areaDataSet.setColumns(new Column[] { areaDataSetUnitId, areaDataSetUnitNum, areaDataSetUnitName,
				areaDataSetDocDate, areaDataSetClnAreaId, areaDataSetClnAreaNum, areaDataSetClnAreaName,
				areaDataSetUidAdopted, areaDataSetUidAdoptedDesc, areaDataSetOptAlloc, areaDataSetOprId, areaDataSetOprNum, areaDataSetOprName});
		areaDataSet.open();

		// Detail lines are read-only apart from CLT_QTY; hidden id columns and the pick-list
		// display columns carry what the locates, the report and the tables need.
		Column detailDataSetClnBinId = new Column();
		detailDataSetClnBinId.setVisible(0);
		detailDataSetClnBinId.setModel("CLN_BIN.CLN_BIN_ID");
		Column detailDataSetClnBinNum = new Column();
		detailDataSetClnBinNum.setModel("CLN_BIN.CLN_BIN_NUM");
		detailDataSetClnBinNum.setEditable(false);
		// A second column on the same CLN_BIN_NUM model is kept under the name HIDDEN_CLN_BIN_NUM
		// so two columns do not share one name.
		Column detailDataSetHiddenClnBinNum = new Column();
		detailDataSetHiddenClnBinNum.setVisible(0);
		detailDataSetHiddenClnBinNum.setModel("CLN_BIN.CLN_BIN_NUM");
		detailDataSetHiddenClnBinNum.setColumnName("HIDDEN_CLN_BIN_NUM");
		Column detailDataSetSrcDocType = new Column();
		detailDataSetSrcDocType.setVisible(0);
		detailDataSetSrcDocType.setModel("STB_DOC_DTL.SRC_DOC_TYPE");
		Column detailDataSetSrcDocUnitId = new Column();
		detailDataSetSrcDocUnitId.setVisible(0);
		detailDataSetSrcDocUnitId.setModel("STB_DOC_DTL.SRC_DOC_UNIT_ID");
		Column detailDataSetSrcDocNum = new Column();
		detailDataSetSrcDocNum.setModel("STB_DOC_DTL.SRC_DOC_NUM");
		detailDataSetSrcDocNum.setEditable(false);
		Column detailDataSetProdId = new Column();
		detailDataSetProdId.setVisible(0);
		detailDataSetProdId.setModel("STB_DOC_DTL.PROD_ID");
		Column detailDataSetProdCode = new Column();
		detailDataSetProdCode.setModel("PRODUCT.PROD_CODE");
		detailDataSetProdCode.setEditable(false);
		Column detailDataSetProdClsId = new Column();
		detailDataSetProdClsId.setVisible(0);
		detailDataSetProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
		Column detailDataSetProdClsCode = new Column();
		detailDataSetProdClsCode.setVisible(0);
		detailDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		Column detailDataSetProdClsName = new Column();
		detailDataSetProdClsName.setEditable(false);
		detailDataSetProdClsName.setModel("PROD_CLS.PROD_NAME");
		Column detailDataSetUidAdopted = new Column();
		detailDataSetUidAdopted.setModel("PROD_CLS.UID_ADOPTED");
		detailDataSetUidAdopted.setEditable(false);
		detailDataSetUidAdopted.setVisible(0);
		Column detailDataSetSpecGrpId = new Column();
		detailDataSetSpecGrpId.setVisible(0);
		detailDataSetSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		Column detailDataSetQtyDigit = new Column();
		detailDataSetQtyDigit.setVisible(0);
		detailDataSetQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
		Column detailDataSetColorId = new Column();
		detailDataSetColorId.setVisible(0);
		detailDataSetColorId.setModel("PRODUCT.COLOR_ID");
		Column detailDataSetColorCode = new Column();
		detailDataSetColorCode.setCustomEditable(true);
		detailDataSetColorCode.setVisible(0);
		// Color, spec and edition text columns are resolved through pick lists over the lookup
		// data sets loaded in prepared, keyed by the line's COLOR_ID, SPEC_ID and EDITION.
		detailDataSetColorCode.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		detailDataSetColorCode.setModel("COLOR.COLOR_CODE");
		Column detailDataSetColorName = new Column();
		detailDataSetColorName.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		detailDataSetColorName.setModel("COLOR.COLOR_NAME");
		detailDataSetColorName.setEditable(false);
		Column detailDataSetEdition = new Column();
		detailDataSetEdition.setModel("PRODUCT.EDITION");
		detailDataSetEdition.setVisible(0);
		Column detailDataSetEditionDesc = new Column();
		detailDataSetEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		detailDataSetEditionDesc.setEditable(false);
		detailDataSetEditionDesc.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
		Column detailDataSetSpecId = new Column();
		detailDataSetSpecId.setVisible(0);
		detailDataSetSpecId.setModel("PRODUCT.SPEC_ID");
		Column detailDataSetSpecCode = new Column();
		detailDataSetSpecCode.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		detailDataSetSpecCode.setVisible(0);
		detailDataSetSpecCode.setModel("SPEC.SPEC_CODE");
		Column detailDataSetSpecNum = new Column();
		detailDataSetSpecNum.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		detailDataSetSpecNum.setVisible(0);
		detailDataSetSpecNum.setModel("SPEC.SPEC_NUM");
		Column detailDataSetSpecName = new Column();
		detailDataSetSpecName.setEditable(false);
		detailDataSetSpecName.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		detailDataSetSpecName.setModel("SPEC.SPEC_NAME");
		Column detailDataSetExpdQty = new Column();
		detailDataSetExpdQty.setEditable(false);
		detailDataSetExpdQty.setModel("STB_DOC_DTL.EXPD_QTY");
		Column detailDataSetQty = new Column();
		detailDataSetQty.setModel("STB_DOC_DTL.QTY");
		detailDataSetQty.setEditable(false);
		detailDataSetQty.setVisible(0);
		Column detailDataSetPgQty = new Column();
		detailDataSetPgQty.setEditable(false);
		detailDataSetPgQty.setModel("STB_DOC_DTL.PG_QTY");
		Column detailDataSetCltQty = new Column();
		detailDataSetCltQty.setModel("STB_DOC_DTL.CLT_QTY");
		// Entered collected quantities are capped and rounded by
		// DetailDataSetCltQtyColumnChangeListener.
		detailDataSetCltQty.addColumnChangeListener(new DetailDataSetCltQtyColumnChangeListener());
		Column detailDataSetRckQty = new Column();
		detailDataSetRckQty.setEditable(false);
		detailDataSetRckQty.setModel("STB_DOC_DTL.RCK_QTY");
		detailDataSetRckQty.setVisible(0);
		Column detailDataSetExpdQtySum = new Column();
		detailDataSetExpdQtySum.setEditable(false);
		detailDataSetExpdQtySum.setModel("STB_DTL.EXPD_QTY");
		detailDataSetExpdQtySum.setColumnName("EXPD_QTY_SUM");
		// With no group columns the sum runs over all detail lines; lines with EXPD_QTY 5 and 3
		// give EXPD_QTY_SUM 8, shown by expdQtySumLabel.
		detailDataSetExpdQtySum.setAgg(new AggDescriptor(null, "EXPD_QTY", new SumAggOperator()));
		// 2: aggregated column
		detailDataSetExpdQtySum.setCalcType(2);
		Column detailDataSetCltQtySum = new Column();
		detailDataSetCltQtySum.setModel("STB_DTL.QTY");
		detailDataSetCltQtySum.setColumnName("CLT_QTY_SUM");
		// CLT_QTY_SUM follows every CLT_QTY change the same way, so the summary label updates as
		// quantities are scanned or completed.
		detailDataSetCltQtySum.setAgg(new AggDescriptor(null, "CLT_QTY", new SumAggOperator()));
		detailDataSetCltQtySum.setCalcType(2);
		detailDataSet.setColumns(new Column[] { detailDataSetClnBinId, detailDataSetClnBinNum, detailDataSetHiddenClnBinNum,
				detailDataSetSrcDocType, detailDataSetSrcDocUnitId, detailDataSetSrcDocNum, detailDataSetProdId,
				detailDataSetProdCode, detailDataSetProdClsId, detailDataSetProdClsCode, detailDataSetProdClsName,
				detailDataSetUidAdopted, detailDataSetSpecGrpId, detailDataSetQtyDigit, detailDataSetColorId,
				detailDataSetColorCode, detailDataSetColorName, detailDataSetEdition, detailDataSetEditionDesc,
				detailDataSetSpecId, detailDataSetSpecCode, detailDataSetSpecNum, detailDataSetSpecName,
				detailDataSetExpdQty, detailDataSetQty, detailDataSetPgQty, detailDataSetCltQty, detailDataSetRckQty,
				detailDataSetExpdQtySum, detailDataSetCltQtySum });
		detailDataSet.open();

		// uidDataSet is built again here with inserts and updates disabled; the UID table is
		// therefore read-only apart from deletes, and uidRegister lifts these flags only for its
		// own changes.
		uidDataSet = new StorageDataSet();
		uidDataSet.setEnableInsert(false);
		uidDataSet.setEnableUpdate(false);
		Column uidDataSetSrcDocType = new Column();
		uidDataSetSrcDocType.setVisible(0);
		uidDataSetSrcDocType.setModel("STB_DOC_UID.SRC_DOC_TYPE");
		Column uidDataSetSrcDocUnitId = new Column();
		uidDataSetSrcDocUnitId.setVisible(0);
		uidDataSetSrcDocUnitId.setModel("STB_DOC_UID.SRC_DOC_UNIT_ID");
		Column uidDataSetSrcDocNum = new Column();
		uidDataSetSrcDocNum.setModel("STB_DOC_UID.SRC_DOC_NUM");
		uidDataSetSrcDocNum.setEditable(false);
		Column uidDataSetProdUID = new Column();
		uidDataSetProdUID.setModel("STB_UID.PROD_UID");
		Column uidDataSetProdId = new Column();
		uidDataSetProdId.setModel("STB_UID.PROD_ID");
		uidDataSetProdId.setVisible(0);
		Column uidDataSetQty = new Column();
		uidDataSetQty.setModel("STB_UID.QTY");
		uidDataSet.setColumns(new Column[] { uidDataSetSrcDocType, uidDataSetSrcDocUnitId, uidDataSetSrcDocNum,
				uidDataSetProdUID, uidDataSetProdId, uidDataSetQty });
		// The edit listener keeps CLT_QTY in step with UID rows: plus one on add, minus one on
		// delete.
		uidDataSet.addEditListener(new UidDataSetEditListener());
		uidDataSet.open();

		// The window close button does nothing by itself; closing is handled in
		// internalFrameClosing, which may ask to save first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		setTitle(DataModel.getDefault().getCaption("COLLECTION_LIST"));

		mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(mainToolBar, BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// setAction gives each button the action's name; clearing the text leaves icon-only
		// toolbar buttons with the description as tooltip.
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		mainToolBar.add(refreshButton);
		mainToolBar.addSeparator();
		saveButton = new JButton();
		saveButton.setAction(saveAction);
		saveButton.setText("");
		mainToolBar.add(saveButton);
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		cancelButton.setText("");
		mainToolBar.add(cancelButton);
		mainToolBar.addSeparator();
		printButton = new JButton();
		printButton.setAction(printAction);
		printButton.setText("");
		mainToolBar.add(printButton);
		// Empty panel added last to the main toolbar.
		toolBarSpacer = new JPanel();
		mainToolBar.add(toolBarSpacer);

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);

		optionsPanel = new JPanel();
		optionsPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout optionsLayout = new GridBagLayout();
		optionsLayout.rowHeights = new int[] { 5, 5 };
		// Odd columns of the options grid are 5-pixel gaps; labels and fields sit at columns 1, 2,
		// 4, 5, 7, 8, 10 and 11.
		optionsLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		optionsPanel.setLayout(optionsLayout);
		centerPanel.add(optionsPanel, BorderLayout.NORTH);
		warehNumLabel = new JLabel();
		// Only the warehouse and note labels are drawn in the active caption color, matching the
		// two columns validateMaster requires.
		warehNumLabel.setForeground(SystemColor.activeCaption);
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		optionsPanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		optionsPanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		warehNumField = new JdbTextField();
		warehNumField.setDataSet(masterDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumPanel.add(warehNumField);
		// The find button is bound to the same custom-editable WAREH_NUM column as the text field
		// beside it.
		warehNumFindButton = new JdbButton();
		warehNumFindButton.setDataSet(masterDataSet);
		warehNumFindButton.setColumnName("WAREH_NUM");
		warehNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		warehNumPanel.add(warehNumFindButton, BorderLayout.EAST);
		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		optionsPanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		warehNameField = new JdbTextField();
		warehNameField.setDataSet(masterDataSet);
		warehNameField.setEditable(false);
		warehNameField.setColumnName("WAREH_NAME");
		optionsPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		gdnNumLabel = new JLabel();
		gdnNumLabel.setForeground(SystemColor.activeCaption);
		gdnNumLabel.setText(DataModel.getDefault().getLabel("GDN.GDN_NUM"));
		optionsPanel.add(gdnNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		gdnNumPanel = new JPanel();
		gdnNumPanel.setLayout(new BorderLayout());
		optionsPanel.add(gdnNumPanel, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		gdnNumField = new JdbTextField();
		gdnNumField.setDataSet(masterDataSet);
		gdnNumField.setColumnName("GDN_NUM");
		gdnNumPanel.add(gdnNumField);
		gdnNumFindButton = new JdbButton();
		gdnNumFindButton.setDataSet(masterDataSet);
		gdnNumFindButton.setColumnName("GDN_NUM");
		gdnNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		gdnNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		gdnNumPanel.add(gdnNumFindButton, BorderLayout.EAST);
		clnAreaNumLabel = new JLabel();
		clnAreaNumLabel.setText(DataModel.getDefault().getLabel("CLN_AREA.CLN_AREA_NUM"));
		optionsPanel.add(clnAreaNumLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		// Collection area number is display-only and comes from the loaded header row.
		clnAreaNumField = new JdbTextField();
		clnAreaNumField.setDataSet(areaDataSet);
		clnAreaNumField.setEditable(false);
		clnAreaNumField.setColumnName("CLN_AREA_NUM");
		optionsPanel.add(clnAreaNumField, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Detail and UID tabs sit at the south of the center panel, under the options panel.
		tabbedPane = new JTabbedPane();
		centerPanel.add(tabbedPane, BorderLayout.SOUTH);
		detailPanel = new JPanel();
		tabbedPane.addTab(DataModel.getDefault().getCaption("DETAIL_INFO"), null, detailPanel, null);
		detailPanel.setLayout(new BorderLayout());
		detailToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
				DataModel.getDefault().getCaption("DETAIL")));
		detailPanel.add(detailToolBar, BorderLayout.NORTH);
		detailCompleteButton = new JButton();
		detailCompleteButton.setAction(detailCompleteAction);
		detailCompleteButton.setText("");
		detailToolBar.add(detailCompleteButton);
		detailCompleteAllButton = new JButton();
		detailCompleteAllButton.setAction(detailCompleteAllAction);
		detailCompleteAllButton.setText("");
		detailToolBar.add(detailCompleteAllButton);
		detailGiveUpButton = new JButton();
		detailGiveUpButton.setAction(detailGiveUpAction);
		detailGiveUpButton.setText("");
		detailToolBar.add(detailGiveUpButton);
		detailGiveUpAllButton = new JButton();
		detailGiveUpAllButton.setAction(detailGiveUpAllAction);
		detailGiveUpAllButton.setText("");
		detailToolBar.add(detailGiveUpAllButton);
		detailToolBar.addSeparator();
		detailReleaseButton = new JButton();
		detailReleaseButton.setAction(detailReleaseAction);
		detailReleaseButton.setText("");
		detailToolBar.add(detailReleaseButton);
		detailScrollPane = new TableScrollPane();
		detailPanel.add(detailScrollPane, BorderLayout.CENTER);
		detailTable = new JdbTable();
		detailTable.setName("detailTable");
		detailTable.setDataSet(detailDataSet);
		detailScrollPane.setViewportView(detailTable);
		// The preferred size is given in row heights, 40 wide by 13 high, so it scales with the
		// table's font.
		detailScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 40, detailTable.getRowHeight() * 13));
		detailSummaryPanel = new JPanel();
		detailPanel.add(detailSummaryPanel, BorderLayout.SOUTH);
		GridBagLayout summaryLayout = new GridBagLayout();
		summaryLayout.rowHeights = new int[] { 5, 0, 5 };
		summaryLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		detailSummaryPanel.setLayout(summaryLayout);
		expdQtyTotalLabel = new JLabel();
		expdQtyTotalLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_QTY"));
		detailSummaryPanel.add(expdQtyTotalLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Both summary labels are bound to the aggregate columns defined on detailDataSet.
		expdQtySumLabel = new JdbLabel();
		expdQtySumLabel.setDataSet(detailDataSet);
		expdQtySumLabel.setColumnName("EXPD_QTY_SUM");
		expdQtySumLabel.setText("0");
		detailSummaryPanel.add(expdQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cltQtyTotalLabel = new JLabel();
		cltQtyTotalLabel.setText(DataModel.getDefault().getLabel("STB.TTL_CLT_QTY"));
		detailSummaryPanel.add(cltQtyTotalLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cltQtySumLabel = new JdbLabel();
		cltQtySumLabel.setDataSet(detailDataSet);
		cltQtySumLabel.setText("0");
		cltQtySumLabel.setColumnName("CLT_QTY_SUM");
		detailSummaryPanel.add(cltQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		summarySpacer = new JPanel();
		summarySpacer.setLayout(new BorderLayout());
		detailSummaryPanel.add(summarySpacer, new GridBagConstraints(6, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rowCountLabel = new JLabel();
		rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		detailSummaryPanel.add(rowCountLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rowCountValueLabel = new JLabel();
		rowCountValueLabel.setText("0");
		detailSummaryPanel.add(rowCountValueLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// UID tab; updateControlStates enables it only when the header adopts UIDs.
		uidPanel = new JPanel();
		uidPanel.setLayout(new BorderLayout());
		tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("UID")), null, uidPanel, null);
		uidToolBar = new JToolBar();
		uidPanel.add(uidToolBar, BorderLayout.NORTH);
		uidDeleteButton = new JButton();
		uidDeleteButton.setAction(uidDeleteAction);
		uidDeleteButton.setText("");
		uidToolBar.add(uidDeleteButton);
		uidClearButton = new JButton();
		uidClearButton.setAction(uidClearAction);
		uidClearButton.setText("");
		uidToolBar.add(uidClearButton);
		uidScrollPane = new TableScrollPane();
		uidPanel.add(uidScrollPane, BorderLayout.CENTER);
		uidTable = new JdbTable();
		uidTable.setName("uidTable");
		uidTable.setDataSet(uidDataSet);
		uidScrollPane.setViewportView(uidTable);
		uidScrollPane.setPreferredSize(new Dimension(uidTable.getRowHeight() * 35, uidTable.getRowHeight() * 16));
		uidSouthPanel = new JPanel();
		uidSouthPanel.setLayout(new BorderLayout());
		uidPanel.add(uidSouthPanel, BorderLayout.PAGE_END);
		uidCountPanel = new JPanel();
		GridBagLayout uidCountLayout = new GridBagLayout();
		uidCountLayout.rowHeights = new int[] { 5, 0, 5 };
		uidCountLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		uidCountPanel.setLayout(uidCountLayout);
		uidSouthPanel.add(uidCountPanel, BorderLayout.EAST);
		uidRowCountLabel = new JLabel();
		uidRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		uidCountPanel.add(uidRowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		uidRowCountValueLabel = new JLabel();
		uidRowCountValueLabel.setText("0");
		uidCountPanel.add(uidRowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// bottomLeftPanel is the area passed to wireWorker.attachDesktop on first open.
		bottomPanel = new JPanel();
		GridBagLayout bottomLayout = new GridBagLayout();
		bottomPanel.setLayout(bottomLayout);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		bottomLeftPanel = new JPanel();
		bottomPanel.add(bottomLeftPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		bottomLeftPanel.setLayout(new BorderLayout());
		clnBinPanel = new JPanel();
		clnBinPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CLN_BIN"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout clnBinLayout = new GridBagLayout();
		clnBinLayout.rowHeights = new int[] { 0, 5 };
		clnBinLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		clnBinPanel.setLayout(clnBinLayout);
		bottomPanel.add(clnBinPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		clnBinNumLabel = new JLabel();
		clnBinPanel.add(clnBinNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		clnBinNumLabel.setText(DataModel.getDefault().getLabel("CLN_BIN.CLN_BIN_NUM"));
		clnBinFieldPanel = new JPanel();
		clnBinFieldPanel.setLayout(new BorderLayout());
		clnBinPanel.add(clnBinFieldPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The bin field has no data set binding; its plain text is the bin number used by the
		// input listener, uidRegister and UidDataSetEditListener.adding.
		clnBinNumField = new JdbTextField();
		clnBinNumField.setColumns(10);
		clnBinFieldPanel.add(clnBinNumField);
		clnBinFindButton = new JButton();
		clnBinFindButton.addActionListener(new ClnBinNumButtonActionListener());
		clnBinFindButton.setMargin(new Insets(0, 0, 0, 0));
		clnBinFindButton.setIcon(new ImageIcon(LocationInputPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		clnBinFieldPanel.add(clnBinFindButton, BorderLayout.EAST);
		// The product input panel is only created here; the constructor sets its mode, loader,
		// listener, validator and register afterwards.
		productInputPanel = new ProductInputPanel();
		bottomPanel.add(productInputPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Closing is routed through the internal frame closing event so the unsaved-changes prompt in
	 * internalFrameClosing applies to the toolbar button too.
	 */
	private class CloseAction extends AbstractAction {

		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// Icons are loaded only at run time, not inside a visual designer.
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent evt) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));

		}

		/**
		 * Loads the collection list for the note in masterDataSet; without a note number it
		 * focuses the field and shows an error instead.
		 */
		public void actionPerformed(ActionEvent e) {
			if (masterDataSet.isNull("GDN_NUM")) {
				gdnNumField.requestFocusInWindow();
				JOptionPane.showMessageDialog(CollectionListFrame.this, MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("GDN.GDN_NUM")),
						CollectionListFrame.this.getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
				return;
			}

			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					String gdnNumber = masterDataSet.getString("GDN_NUM");
					VariantHolder<TransientRecordSet[]> dataSets = new VariantHolder<TransientRecordSet[]>();
					VariantHolder<String> reason = new VariantHolder<String>();
					// Three empty record sets receive the header, detail lines and UIDs, in that
					// order, which the hook relies on.
					dataSets.value = new TransientRecordSet[] { new TransientRecordSet(),
							new TransientRecordSet(), new TransientRecordSet()};
						if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CollectionList.class).get(
							new Object[] { ownerId, gdnNumber },
							(VariantHolder) dataSets, reason))
						{
							// A false result from the server call is turned into a RemoteException
							// carrying the server's reason.
							throw new RemoteException(reason.value);
						}

					return dataSets.value;
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook clears the corrector and resumer as well, so handlers from an
					// earlier run cannot act on this one.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					// All three sets are emptied before loading so rows from the previous note do
					// not remain.
					areaDataSet.empty();
					detailDataSet.empty();
					uidDataSet.empty();
					DataSetHelper.loadFromRecordSet(areaDataSet, ((RecordSet[])result)[0]);
					DataSetHelper.loadFromRecordSet(detailDataSet, ((RecordSet[])result)[1]);
					DataSetHelper.loadFromRecordSet(uidDataSet, ((RecordSet[])result)[2]);
					// The operator columns of the header are set to the current user after
					// loading; areaDataSet has no change listener, so this does not raise the
					// modified flag.
					areaDataSet.setBigDecimal("OPR_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("USER_ID"));
					areaDataSet.setString("OPR_NUM", (String) Consumer.getDefaultConsumer().getEnv("USER_NUMBER"));
					areaDataSet.setString("OPR_NAME", (String) Consumer.getDefaultConsumer().getEnv("USER_NAME"));

					updateControlStates();
				}
			});
			wireWorker.start();
		}

	}

	private class SaveAction extends AbstractAction {

		public SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));

		}

		/**
		 * Saving needs an open detail set, unsaved changes and an idle worker; otherwise the click
		 * does nothing.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (!(detailDataSet.isOpen() && isModified() && wireWorker.isIdle())) {
				return;
			}
			// Pending row edits are posted first so they are included in the deltas built next.
			detailDataSet.post();
			uidDataSet.post();
			final DeltaRecordSet deltaDetail = new DeltaRecordSet();
			final DeltaRecordSet deltaUid = new DeltaRecordSet();

			DataSetHelper.saveToDeltaRecordSet(detailDataSet, deltaDetail, false, false);
			DataSetHelper.saveToDeltaRecordSet(uidDataSet, deltaUid, false, false);
			wireWorker.setHook(new SaveHook());

			wireWorker.setWorker(new SaveWorker(deltaDetail, deltaUid));
			wireWorker.start();
		}

		/**
		 * After a save that returned data, the three sets are reloaded from the server's copy; a
		 * null result keeps the rows as they are.
		 */
		class SaveHook implements WireWorker.Hook {
			public void hook(Object result) {
				wireWorker.setHook(null);
				if(result != null){
					areaDataSet.empty();
					detailDataSet.empty();
					uidDataSet.empty();
					DataSetHelper.loadFromRecordSet(areaDataSet, ((RecordSet[])result)[0]);
					DataSetHelper.loadFromRecordSet(detailDataSet, ((RecordSet[])result)[1]);
					DataSetHelper.loadFromRecordSet(uidDataSet, ((RecordSet[])result)[2]);
				}
				// The flag is assigned directly and updateControlStates called after it, so
				// controls are recomputed even when the flag was already false.
				modified = false;
				updateControlStates();
			}
		}

		/**
		 * Carries the two deltas into the worker; the note number is read from masterDataSet when
		 * the work runs.
		 */
		class SaveWorker implements WireWorker.Worker {
			final DeltaRecordSet deltaDetail;
			final DeltaRecordSet deltaUid;

			SaveWorker(DeltaRecordSet deltaDetail, DeltaRecordSet deltaUid) {
				this.deltaDetail = deltaDetail;
				this.deltaUid = deltaUid;
			}

			public Object work() throws Throwable {
				String gnum = masterDataSet.getString("GDN_NUM");
				VariantHolder<RecordSet[]> resultSets = new VariantHolder<RecordSet[]>();
				VariantHolder<String> reason = new VariantHolder<String>();
				CollectionList collectionList = new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(CollectionList.class);

				// post changes
				DeltaRecordSet[] deltaRecordSets;
					// The server is called only when the detail delta has records; otherwise work
					// returns null and the hook only clears the modified flag.
					if (deltaDetail.recordCount() > 0) {
						deltaRecordSets = new DeltaRecordSet[] { deltaDetail, deltaUid };
						if (!collectionList.save(
							new Object[] { ownerId, gnum },
							deltaRecordSets, (VariantHolder) resultSets,
							reason))
						{
							// A failed save throws with the server's reason; the hook is not
							// called with a result in that case.
							throw new Exception(reason.value);
						}

						return resultSets.value;
					}
				return null;

			}
		}
	}

	private class CancelAction extends AbstractAction {

		public CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));

		}

		/**
		 * Undoes the pending edit and restores the detail and UID rows to their state when loaded.
		 * Suppression stops the reset from setting the modified flag again.
		 */
		public void actionPerformed(ActionEvent e) {
			suppressEvents = true;
			try {
				detailDataSet.cancel();
				detailDataSet.reset();
				uidDataSet.cancel();
				uidDataSet.reset();
			} finally {
				suppressEvents = false;
			}
			// setModified runs after suppression ends so updateControlStates sees the reset rows
			// and disables save and cancel.
			setModified(false);
		}

	}

	private class PrintAction extends AbstractAction {

		/**
		 * Assigned in prepared; until then a click does nothing.
		 */
		private ActionListener reportAction = null;

		PrintAction() {
			super(DataModel.getDefault().getCaption("PRINT"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/print.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PRINT"));

		}

		public void actionPerformed(ActionEvent evt) {
			if (reportAction != null) {
				reportAction.actionPerformed(evt);
			}
		}
	}

	/**
	 * Sets CLT_QTY to the still-open quantity, EXPD_QTY minus PG_QTY, for the selected detail
	 * lines.
	 */
	private class DetailCompleteAction extends AbstractAction {
		
		DetailCompleteAction() {
			super(DataModel.getDefault().getCaption("COMPLETE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/complete.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("COMPLETE"));
		}
		
		public void actionPerformed(ActionEvent e) {
			int[] rows = detailTable.getSelectedRows();
			// 存储当前行号
			long internalRow = detailDataSet.getInternalRow();
			// With one or no row selected, only the current row is completed; internal row numbers
			// are kept only for a multi-row selection.
			long[] rowNumbers = rows.length > 1 ? new long[rows.length] : null;
			if (rowNumbers != null) {
				// 禁止激发事件
				detailDataSet.enableDataSetEvents(false);
				// 开启事件抑制，抑制DataSetEvent
				boolean oldSuppressEvents = suppressEvents;
				suppressEvents = true;
				try {

					for (int i = 0; i < rowNumbers.length; i++) {
						detailDataSet.goToRow(rows[i]);
						// Each selected view row is turned into its internal row before writing,
						// and the cursor is put back on the original internal row in finally.
						rowNumbers[i] = detailDataSet.getInternalRow();
						detailDataSet.goToInternalRow(rowNumbers[i]);
						// A null PG_QTY counts as zero: EXPD_QTY 10 and PG_QTY 4 give CLT_QTY 6,
						// exactly the cap the CLT_QTY validator allows.
						BigDecimal cltQty = detailDataSet.getBigDecimal("EXPD_QTY").subtract(detailDataSet.isNull("PG_QTY") ? BigDecimal.ZERO : detailDataSet.getBigDecimal("PG_QTY"));
						detailDataSet.setBigDecimal("CLT_QTY",cltQty);
					}
					
				} finally {
					
					// 还原行指针
					detailDataSet.goToInternalRow(internalRow);
					// The previous suppression state is restored rather than forced to false, so
					// an outer suppressed section keeps its state.
					suppressEvents = oldSuppressEvents;
					detailDataSet.enableDataSetEvents(true);
				}

			}else {
				// Single-row path writes with events on, so it marks the frame modified through
				// the detail change listener.
				BigDecimal cltQty = detailDataSet.getBigDecimal("EXPD_QTY").subtract(detailDataSet.isNull("PG_QTY") ? BigDecimal.ZERO : detailDataSet.getBigDecimal("PG_QTY"));
				detailDataSet.setBigDecimal("CLT_QTY",cltQty);
			}
		}
	}

	private class DetailCompleteAllAction extends AbstractAction {
		DetailCompleteAllAction() {
			super(DataModel.getDefault().getCaption("COMPLETE_ALL"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/exportAll.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("COMPLETE_ALL"));
		}
	
		/**
		 * Completes every detail line in turn; each write passes the CLT_QTY validator and raises
		 * the modified flag.
		 */
		public void actionPerformed(ActionEvent e) {
			
			// The first, inBounds, next loop leaves the cursor past the last line when it ends.
			detailDataSet.first();
			while(detailDataSet.inBounds()){
				BigDecimal cltQty = detailDataSet.getBigDecimal("EXPD_QTY").subtract(detailDataSet.isNull("PG_QTY") ? BigDecimal.ZERO : detailDataSet.getBigDecimal("PG_QTY"));
				detailDataSet.setBigDecimal("CLT_QTY",cltQty);
				detailDataSet.next();
			}
		}
	}

	private class DetailGiveUpAction extends AbstractAction {
		DetailGiveUpAction() {
			super(DataModel.getDefault().getCaption("GIVE_UP"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/reclaim.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GIVE_UP"));
		}
		
		/**
		 * Clears CLT_QTY to an assigned null on the selected lines; the CLT_QTY validator accepts
		 * nulls without checking the cap.
		 */
		public void actionPerformed(ActionEvent e) {
			int[] rows = detailTable.getSelectedRows();
			// 存储当前行号
			long internalRow = detailDataSet.getInternalRow();
			long[] rowNumbers = rows.length > 1 ? new long[rows.length] : null;
			if (rowNumbers != null) {
				detailDataSet.enableDataSetEvents(false);
				// 开启事件抑制，抑制DataSetEvent
				boolean oldSuppressEvents = suppressEvents;
				suppressEvents = true;
				try {
					for (int i = 0; i < rowNumbers.length; i++) {
						detailDataSet.goToRow(rows[i]);
						rowNumbers[i] = detailDataSet.getInternalRow();
						detailDataSet.goToInternalRow(rowNumbers[i]);
						
						detailDataSet.setAssignedNull("CLT_QTY");
					}
				} finally {
					// 还原行指针
					detailDataSet.goToInternalRow(internalRow);
					suppressEvents = oldSuppressEvents;
					detailDataSet.enableDataSetEvents(true);
				}
			} else {
				detailDataSet.setAssignedNull("CLT_QTY");
			}
			
		}
	}

	private class DetailGiveUpAllAction extends AbstractAction {
		DetailGiveUpAllAction() {
			super(DataModel.getDefault().getCaption("GIVE_UP_ALL"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/reclaimAll.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GIVE_UP_ALL"));
		}
	
		/**
		 * Clears CLT_QTY on every detail line.
		 */
		public void actionPerformed(ActionEvent e) {
			detailDataSet.first();
			while(detailDataSet.inBounds()){
				detailDataSet.setAssignedNull("CLT_QTY");
				detailDataSet.next();
			}
		}
	}

	private class DetailReleaseAction extends AbstractAction {
		DetailReleaseAction() {
			super(DataModel.getDefault().getCaption("RELEASE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/redo.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RELEASE"));
		}
	
		/**
		 * Clears PG_QTY on every line, which raises each line's CLT_QTY cap to its full EXPD_QTY.
		 */
		public void actionPerformed(ActionEvent e) {
			detailDataSet.first();
			while(detailDataSet.inBounds()){
				detailDataSet.setAssignedNull("PG_QTY");
				detailDataSet.next();
			}
		}
	}

	private class UIDDeleteAction extends AbstractAction {
		
		UIDDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
		}
		
		/**
		 * Deletes the selected UID rows; each delete fires UidDataSetEditListener.deleting, which
		 * lowers the matching detail CLT_QTY by one.
		 */
		public void actionPerformed(ActionEvent e) {
			if (uidTable.getSelectedRowCount() > 1) {
				int[] rows = uidTable.getSelectedRows();
				
				// All internal row numbers are collected before any delete, because deleting a row
				// shifts the view positions of the rows after it.
				long[] rowNumbers = new long[rows.length];
				for(int i = 0; i < rows.length; i++){
					uidDataSet.goToRow(rows[i]);
					rowNumbers[i] = uidDataSet.getInternalRow();
				}
				for (long rowNumber : rowNumbers) {
					// 跳行
					uidDataSet.goToInternalRow(rowNumber);
					// 删除当前行。
					uidDataSet.deleteRow();
				}
			} else {
				// With zero or one row selected, the current UID row is deleted.
				uidDataSet.deleteRow();
			}

		}
	}

	/**
	 * Keeps detail quantities in step with UID rows while suppressing the detail change listener
	 * during those adjustments.
	 */
	private class UidDataSetEditListener extends EditAdapter {
		/**
		 * Runs when a new UID row is posted. It finds the detail line by PROD_ID and the current
		 * bin, adds one to its CLT_QTY and copies the line's source document keys into the UID row
		 * so a later delete can find the same line.
		 */
		public void adding(DataSet dataset, ReadWriteRow row) throws Exception {

			try {
				suppressEvents = true;
				DataRow locateRow = new DataRow(detailDataSet, new String[]{"PROD_ID","CLN_BIN_NUM"});
				locateRow.setBigDecimal("PROD_ID", row.getBigDecimal("PROD_ID"));
				locateRow.setString("CLN_BIN_NUM", clnBinNumField.getText());
				// When no line matches, the UID row is still added, but with no quantity change
				// and no source document fields.
				if (detailDataSet.getRowCount() > 0 && detailDataSet.locate(locateRow, Locate.FIRST)) {

					// A null CLT_QTY becomes 1 and otherwise it rises by one, for example 3 to 4;
					// the write goes through the CLT_QTY validator, so the cap on the line still
					// applies.
					detailDataSet.setBigDecimal("CLT_QTY", detailDataSet.isNull("CLT_QTY") ? BigDecimal.ONE : detailDataSet.getBigDecimal("CLT_QTY").add(BigDecimal.ONE));

					row.setString("SRC_DOC_TYPE", detailDataSet.getString("SRC_DOC_TYPE"));
					row.setBigDecimal("SRC_DOC_UNIT_ID", detailDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
					row.setString("SRC_DOC_NUM", detailDataSet.getString("SRC_DOC_NUM"));
				}
			} finally {
				// The flag is reset to false in finally whatever it was before, so this listener
				// should not run inside another suppressed section.
				suppressEvents = false;
			}

		}

		@Override
		public void deleting(DataSet dataset) {
			if (suppressEvents) {
				return;
			}
			try {
				// 抑制事件
				suppressEvents = true;
				DataRow locateRow = new DataRow(detailDataSet, new String[]{"PROD_ID","SRC_DOC_TYPE","SRC_DOC_UNIT_ID","SRC_DOC_NUM"});
				locateRow.setBigDecimal("PROD_ID", dataset.getBigDecimal("PROD_ID"));
				locateRow.setString("SRC_DOC_TYPE", dataset.getString("SRC_DOC_TYPE"));
				locateRow.setBigDecimal("SRC_DOC_UNIT_ID", dataset.getBigDecimal("SRC_DOC_UNIT_ID"));
				locateRow.setString("SRC_DOC_NUM", dataset.getString("SRC_DOC_NUM"));
				if (detailDataSet.getRowCount() > 0 && detailDataSet.locate(locateRow, Locate.FIRST)) {
					// A CLT_QTY of exactly one becomes zero and any other value drops by one, so 3
					// goes to 2 and 1 goes to 0.
					if(detailDataSet.getBigDecimal("CLT_QTY").compareTo(BigDecimal.ONE)== 0){
						detailDataSet.setBigDecimal("CLT_QTY",BigDecimal.ZERO);
					}else{
						detailDataSet.setBigDecimal("CLT_QTY",detailDataSet.getBigDecimal("CLT_QTY").subtract(BigDecimal.ONE));
					}
					
				}
			} finally {
				// 取消事件抑制。
				suppressEvents = false;
			}
		}
	}

	private class UIDClearAction extends AbstractAction {

		UIDClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
		}

		/**
		 * Deleting the first row until the set is empty fires deleting once for each row.
		 */
		public void actionPerformed(ActionEvent e) {
			// Every UID row is removed in turn, so that each delete lowers the detail quantity.
			while (uidDataSet.getRowCount() > 0) {
				uidDataSet.first();
				uidDataSet.deleteRow();
			}
			// Controls are recomputed because the detail row count and modified state may have
			// changed.
			updateControlStates();
		}
	}


	/**
	 * Handles changes to the note number in the master row: validate checks the note and fills the
	 * warehouse, and changed reloads the collection list for it.
	 */
	private class OptionDataSetGdnNumColumnChangeListener
			extends ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Every accepted note change triggers a refresh, so the lists always belong to the
			// note shown, then the controls are recomputed.
			refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
					(String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
			updateControlStates();
		}

		/**
		 * An empty entry turns both the note and warehouse into assigned nulls. Otherwise the note
		 * is fetched unless gdnRecord already holds that number, for example one just chosen in
		 * the picker.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				// 1: assigned null
				newValue.setNull(1);
				dataSet.setAssignedNull("GDN_NUM");
				dataSet.setAssignedNull("WAREH_NUM");
			}else{
				if (gdnRecord == null || !gdnRecord.getField("GDN_NUM").getString().equals(newValue.getString())) {
					GoodsDeliveryNote gdn = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class);
					VariantHolder<TransientRecordSet[]> resultSet = new VariantHolder<TransientRecordSet[]>();
					// The note lookup takes four result slots, and only the first, the note
					// header, is read here.
					resultSet.value = new TransientRecordSet[] { new TransientRecordSet()
							 ,new TransientRecordSet(), null, null
					 };
					VariantHolder<String> reason = new VariantHolder<String>();
					try {
						if(gdn.get(new Object[]{ownerId, newValue.getString()}, (VariantHolder) resultSet, reason)){
							gdnRecord = ((RecordSet[])resultSet.value)[0].getRecord(0);
						}else{
							throw new RemoteException(reason.value);
						}
						// The note must pass the same status checks the picker uses: BXI_ENABLED
						// F, a non-null CLN_AREA_ID, PROGRESS FI, and SUSPENDED and CANCELLED both
						// F. Otherwise gdnRecord is cleared and the value is rejected.
						if(!(gdnRecord.getField("BXI_ENABLED").getString().equals("F") && gdnRecord.getField("CLN_AREA_ID").getNumber() != null 
								&& gdnRecord.getField("PROGRESS").getString().equals("FI") && gdnRecord.getField("SUSPENDED").getString().equals("F") && gdnRecord.getField("CANCELLED").getString().equals("F"))){
							gdnRecord = null;
							throw new Exception(
									MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption("GDN"), newValue.getString()));
						}
					} catch (Exception e) {
						// Any failure, remote or status, becomes a DataAwareException with code
						// 1004 bound to the note column and field, so the entry is refused.
						throw new DataAwareException(1004, e.getMessage(),
								column, gdnNumField);
					}
				}
				// The warehouse number in the master row is taken from the accepted note record.
				dataSet.setString("WAREH_NUM", gdnRecord.getField("WAREH_NUM")
						.getString());
			}
		}
	}
	
	/**
	 * Opens the note picker, filtered to the owner, the chosen warehouse and the same status
	 * values that validate checks; a chosen note is cached in gdnRecord.
	 */
	private class OptionDataSetGdnNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal warehId = dataSet.getBigDecimal("WAREH_ID");
			// A warehouse must be chosen first; a null or zero WAREH_ID clears the warehouse
			// columns, shows an error, focuses the warehouse field and leaves the note unchanged.
			if (warehId == null || warehId.intValue() == 0) {
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
				JOptionPane
						.showMessageDialog(
								CollectionListFrame.this,
								MessageFormat.format(DataModel.getDefault()
										.getSentence("MSG_FIELD_IS_REQUIRED"),
										DataModel.getDefault().getCaption("WAREH.WAREH_NUM")),
								CollectionListFrame.this.getTitle(),
								javax.swing.JOptionPane.ERROR_MESSAGE);
				warehNumField.requestFocusInWindow();
				return null;
			}
			
			// All leaves hang under one AND node, so a note must satisfy every condition to be
			// listed.
			conditionTree.clear();
			conditionTree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode eq = new ConditionLeafNode("UNIT_ID", RecordFieldFormat.NUMBER, "=");
			eq.setNumber(ownerId);
			conditionTree.addChildLast(conditionTree.getRoot(), eq);
			if(warehId.compareTo(BigDecimal.ZERO) != 0){
				ConditionLeafNode eqWarehId = new ConditionLeafNode("WAREH_ID", RecordFieldFormat.NUMBER, "=");
				eqWarehId.setNumber(warehId);
				conditionTree.addChildLast(conditionTree.getRoot(), eqWarehId);
			}
			ConditionLeafNode boxingFinished = new ConditionLeafNode("BXI_ENABLED", RecordFieldFormat.STRING, "=");
			boxingFinished.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), boxingFinished);
			// Leaf on CLN_AREA_ID with the operator INN and no value set.
			ConditionLeafNode hasClnArea = new ConditionLeafNode("CLN_AREA_ID", RecordFieldFormat.STRING, "INN");
			conditionTree.addChildLast(conditionTree.getRoot(), hasClnArea);
			ConditionLeafNode inProgress = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
			inProgress.setString("FI");
			conditionTree.addChildLast(conditionTree.getRoot(), inProgress);
			ConditionLeafNode notSuspended = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			notSuspended.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), notSuspended);
			ConditionLeafNode notCancelled = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			notCancelled.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), notCancelled);
			
			
			RecordSet result = null;
			// The first selected record becomes gdnRecord and its number is returned; validate
			// then finds the matching cache and makes no remote call.
			if((result = DocHelper.select(CollectionListFrame.this, "GDN", conditionTree, false, true)) != null){
				Variant variant = new Variant(Variant.STRING);
				gdnRecord = result.getRecord(0);
				variant.setString(gdnRecord.getField("GDN_NUM").getString());
				return variant;
			}
			return null;
		}
	}


	/**
	 * Checks a typed or picked warehouse number and fills WAREH_ID and WAREH_NAME from the unit
	 * record.
	 */
	private class OptionDataSetWarehNumColumnChangeListener
			extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty entry clears the warehouse id and name as assigned nulls.
			if (newValue.getString().length() == 0) {
				// 1: assigned null
				newValue.setNull(1);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
				return;
			}
			// A warehRecord with the same UNIT_NUM was just chosen in the picker, so the unit
			// lookup is skipped.
			if (warehRecord != null
					&& warehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
				// 已经校验通过了
			}
			else {
				VariantHolder<RecordSet> recordSet = new VariantHolder<RecordSet>();
				recordSet.value = new TransientRecordSet();
				VariantHolder<String> reason = new VariantHolder<String>();
				try {
					// The unit is fetched by owner and number with unit type WH; a false result
					// throws with the returned reason.
					if (SysUnitHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), newValue.toString(),
								"WH", true, CollectionListFrame.this, recordSet,
								reason)) {
							warehRecord = recordSet.value.getRecord(0);
					}
					else {
							throw new Exception(reason.value);
					}
					// The entered value is replaced by the unit number from the record, so the
					// column stores the number as the server returns it.
					newValue.setString(
												 warehRecord.
												 getField("UNIT_NUM").
												 getString());
				}
				catch (Exception e) {
					// Lookup failures become a DataAwareException with code 1004 bound to the
					// warehouse field, which refuses the entry.
					throw new DataAwareException(1004,
							 e.getMessage(), column,
							 warehNumField);
				}
			}

			masterDataSet.setBigDecimal("WAREH_ID",
					warehRecord.getField("UNIT_ID").getNumber());
			masterDataSet.setString("WAREH_NAME",
					warehRecord.getField("UNIT_NAME").getString());
			// The cache is cleared after use, so a later typed number is always looked up again
			// unless the picker sets it first.
			warehRecord = null;
		}
	}

	private class OptionDataSetWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Opens the owner-unit picker for WH units with the COLLECTION_LIST_VIEW permission,
		 * caching the first chosen record so validate can skip its lookup.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = null;
			
			if ((result = SysOwnerUnitSelectDialog.select(CollectionListFrame.this,
					(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH",
					null, false, true, "COLLECTION_LIST_VIEW")) != null) {
					warehRecord = result.getRecord(0);
					Variant variant = new Variant(Variant.STRING);
					variant.setString(warehRecord.getField("UNIT_NUM").getString());
					return variant;
			}
			return null;
		}
	}

	/**
	 * Caps a collected quantity at the open amount and rounds it to a whole number.
	 */
	private class DetailDataSetCltQtyColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Nulls pass unchecked, which lets the give-up actions clear CLT_QTY.
			if (newValue.isNull()) {
				return;
			}
			BigDecimal upper = dataSet.getBigDecimal("EXPD_QTY").subtract(dataSet.isNull("PG_QTY") ? BigDecimal.ZERO : dataSet.getBigDecimal("PG_QTY"));
			// The cap is checked before rounding: with EXPD_QTY 10 and PG_QTY 4 the cap is 6, so
			// 6.4 is rejected, while 5.5 passes and is stored as 6 after half-up rounding.
			if (newValue.getBigDecimal().compareTo(upper) > 0) {
				throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), DataModel.getDefault().getCaption(
						"STB_DOC_DTL.CLT_QTY"), upper));
			}
			newValue.setBigDecimal(newValue.getBigDecimal().setScale(0, BigDecimal.ROUND_HALF_UP));
		}

	}

	/**
	 * Loads lookup data and permissions on first open and decides what happens when the user
	 * closes the frame.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!firstOpen) {
				return;
			}
			// The worker is attached to the desktop with bottomLeftPanel and the components main
			// toolbar and tab pane.
			wireWorker.attachDesktop(getTitle(), 3,
					bottomLeftPanel, new Component[] { mainToolBar, tabbedPane});
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object lookupData = fetchLookupData();
					loadPermissions();
					return lookupData;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					firstOpen = false;
					// Without view permission a closing event is fired; prepared and
					// updateControlStates still run after it in this hook.
					if (!viewAllowed) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
					prepared(result);
					updateControlStates();
				}
			});
			// Both the corrector, which receives the Throwable, and the resumer clear all three
			// handlers and close the frame, so a failed first load leaves no usable frame open.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable throwable) {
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

		public void internalFrameClosing(InternalFrameEvent e) {
			// A closing event with a null source is ignored.
			if (e.getSource() == null) {
				return;
			}
			if (isModified()) {
				switch (JOptionPane.showConfirmDialog(CollectionListFrame.this, DataModel
						.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
						CollectionListFrame.this.getTitle(), javax.swing.JOptionPane.YES_NO_CANCEL_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE)) {
				// YES starts a save but does not dispose, so the frame stays open after saving.
				case javax.swing.JOptionPane.YES_OPTION: {
					saveAction.actionPerformed(new ActionEvent(saveAction, 0,
							(String) saveAction.getValue(Action.ACTION_COMMAND_KEY)));
					break;
				}
				// NO interrupts any running worker before disposing, so no hook runs against the
				// disposed frame.
				case javax.swing.JOptionPane.NO_OPTION: {
					wireWorker.interrupt();
					dispose();
					break;
				}
				case javax.swing.JOptionPane.CANCEL_OPTION:
					break;
				// Dismissing the dialog any other way keeps the frame open, like CANCEL.
				default:
					break;
				}
			}
			else {
				wireWorker.interrupt();
				dispose();
			}
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			// A toolbar dragged out of the frame lives in its own window, which is disposed here
			// along with the frame.
			for (JToolBar toolBar : new JToolBar[] { mainToolBar, detailToolBar }) {
				Container floatingFrame = toolBar.getTopLevelAncestor();
				if (floatingFrame instanceof Window) {
					((Window) floatingFrame).dispose();
				}
			}
		}
	}

	/**
	 * Opens the bin picker for the master warehouse and the header's collection area, listing only
	 * bins with ACTIVE T, and writes the chosen bin number into clnBinNumField.
	 */
	private class ClnBinNumButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			RecordSet result = null;
			conditionTree.clear();
			conditionTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode eq = new ConditionLeafNode("ACTIVE", RecordFieldFormat.STRING,
						"=");
			eq.setString("T");
			conditionTree.addChildLast(conditionTree.getRoot(), eq);

			if ((result = CollectionBinSelectDialog.select(CollectionListFrame.this,
					masterDataSet.getBigDecimal("WAREH_ID"),areaDataSet.getBigDecimal("CLN_AREA_ID"), conditionTree,
					false, true)) != null) {
				binRecord = result.getRecord(0);
				clnBinNumField.setText(binRecord.getField("CLN_BIN_NUM").getString());
			}
		}

	}


	/**
	 * Assigned in initComponents.
	 */
	private StorageDataSet areaDataSet;
	private StorageDataSet detailDataSet;
	private StorageDataSet uidDataSet;
	private StorageDataSet masterDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet booleanDataSet;
	
	private JToolBar mainToolBar;
	private JTabbedPane tabbedPane;
	protected JPanel optionsPanel;
	private JPanel centerPanel;
	private JButton closeButton;
	private JButton refreshButton;
	private JButton saveButton;
	private JButton cancelButton;
	private JButton printButton;
	private JPanel toolBarSpacer;
	private JPanel bottomPanel;
	private JLabel warehNumLabel;
	private JPanel warehNumPanel;
	private JdbTextField warehNumField;
	private JdbButton warehNumFindButton;
	private JLabel warehNameLabel;
	private JdbTextField warehNameField;
	private JLabel gdnNumLabel;
	private JPanel gdnNumPanel;
	private JdbTextField gdnNumField;
	private JdbButton gdnNumFindButton;
	private JPanel detailPanel;
	private JToolBar detailToolBar;
	private JButton detailCompleteButton;
	private JButton detailCompleteAllButton;
	private JButton detailGiveUpButton;
	private JButton detailGiveUpAllButton;
	private JButton detailReleaseButton;
	private TableScrollPane detailScrollPane;
	private JdbTable detailTable;
	private JPanel detailSummaryPanel;
	private JPanel summarySpacer;
	private JLabel expdQtyTotalLabel;
	private JdbLabel expdQtySumLabel;
	private JLabel cltQtyTotalLabel;
	private JdbLabel cltQtySumLabel;
	private JLabel rowCountLabel;
	private JLabel rowCountValueLabel;
	private JPanel bottomLeftPanel;
	private ProductInputPanel productInputPanel;
	private JPanel clnBinPanel;
	private JLabel clnBinNumLabel;
	/**
	 * Plain text field with no data set binding; its text selects the bin for product input, UID
	 * registration and the UID add listener.
	 */
	private JdbTextField clnBinNumField;
	private JButton clnBinFindButton;
	private JPanel clnBinFieldPanel;
	private JPanel uidPanel;
	private JToolBar uidToolBar;
	private JButton uidDeleteButton;
	private JButton uidClearButton;
	private TableScrollPane uidScrollPane;
	private JdbTable uidTable;
	private JPanel uidSouthPanel;
	private JPanel uidCountPanel;
	private JLabel uidRowCountLabel;
	private JLabel uidRowCountValueLabel;
	private JdbTextField clnAreaNumField;
	private JLabel clnAreaNumLabel;
}
