/*
 * Runs a data-aware internal frame for registering goods collected against a goods delivery note
 * into collection bins. Entering or picking a note number fetches the note, fills the option data
 * set with its warehouse, area and allocation flags, and rebuilds a grid of bin buttons. A product
 * entered in the input panel is loaded into the product data set and sent to the remote allocate
 * call, whose bins label the buttons; clicking a labelled button sends the remote collect call and
 * then resets the product and buttons. One shared worker runs the first-open load, each allocation
 * and each collection, and each hook detaches its callbacks once it runs.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.logistics.delivering.intf.CollectionRegister;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.FontUtilities;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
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
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Lays out one row of note options, one row of read-only product fields and the bin grid, with the
 * product input panel at the bottom. The option data set and the product data set each hold a
 * single working row that the fields bind to.
 */
public class CollectionRegisterFrame extends FunctionFrame {
	private JToolBar toolBar;
	protected JPanel optionsPanel;
	private JPanel centerPanel;
	private JButton closeButton;
	private JPanel toolBarPanel;
	private JPanel southPanel;
	private JLabel warehNumLabel;
	private JPanel warehNumPanel;
	private JdbTextField warehNumField;
	private JdbButton warehNumButton;
	private JLabel warehNameLabel;
	private JdbTextField warehNameField;
	private JLabel gdnNumLabel;
	private JPanel gdnNumPanel;
	private JdbTextField gdnNumField;
	private JdbButton gdnNumButton;
	private JPanel southLeftPanel;
	private ProductInputPanel productInputPanel;
	private JdbTextField clnAreaNumField;
	private JLabel clnAreaNumLabel;
	private JCheckBox autoRunCheckBox;
	private JLabel maxChoicesLabel;
	private JSpinner maxChoicesSpinner;
	private JPanel productPanel;
	private JPanel northPanel;
	private JPanel binPanel;
	private JLabel prodCodeLabel;
	private JdbTextField prodCodeField;
	private JLabel prodNameLabel;
	private JdbTextField prodNameField;
	private JLabel colorNameLabel;
	private JdbTextField colorNameField;
	private JdbTextField specCodeField;
	private JLabel specNameLabel;
	private JdbTextField editionDescField;
	private JLabel editionLabel;
	private JLabel optAllocLabel;
	private JdbTextField optAllocDescField;
	private JPanel clnBinPanel;
	private JButton hiddenButton;

	private StorageDataSet productDataSet;
	private StorageDataSet optionDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet optAllocDataSet;

	/**
	 * Shared by the initial load, allocation and collection jobs; each job replaces the worker,
	 * hook, corrector and resumer before calling start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Read once at construction and used as the owner for allocation, collection, note lookup and
	 * the note picker's UNIT_ID condition.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");
	/**
	 * Set by checkPermission on the worker; the load hook reads it and requests closing when it is
	 * false.
	 */
	private boolean permitted = false;
	/**
	 * Lets internalFrameOpened run the initial load once; the load hook clears it.
	 */
	private boolean needsLoad = true;
	/**
	 * Holds the warehouse chosen in the picker so validation can skip the remote lookup when the
	 * typed number matches; validation clears it after copying the id and name.
	 */
	private Record warehUnitRecord = null;
	/**
	 * Holds the last delivery note fetched or picked; validation reuses it while its GDN_NUM
	 * equals the entered text, and it is never cleared here.
	 */
	private Record gdnRecord = null;

	/**
	 * Reused by the note picker, which clears it and adds a fresh UNIT_ID condition each time.
	 */
	private ConditionTree conditionTree = new ConditionTree();
	private boolean uidAdopted = false;
	/**
	 * Buttons in grid order; index i receives the i-th record returned by allocate.
	 */
	private ArrayList<JButton> binButtons = new ArrayList<JButton>();

	/**
	 * Raw "KEY=VALUE;KEY=VALUE" text loaded on the worker and parsed later in prepared.
	 */
	private String uiParameter;
	/**
	 * Font for the lone button built when a count of one is asked for; the medium font is for
	 * grids of several buttons. Either can be replaced from the UI parameter before any grid is
	 * built.
	 */
	private Font smallFont = new Font(null, Font.BOLD, 15);
	private Font mediumFont = new Font(null, Font.BOLD, 15);

	/**
	 * Holds this package's Res bundle; the closing prompt text is read from it.
	 */
	private static ResourceBundle resources = ResourceBundle
			.getBundle(CollectionRegisterFrame.class.getPackage().getName()
					+ ".Res");

	public CollectionRegisterFrame() {
		super();

		// pack below replaces this size with the preferred size, which includes the 500 by 350
		// preferred size of the bin panel.
		setBounds(0, 0, 720, 540);

		// A failure while building components is only printed, so the frame is still constructed;
		// the spinner and input panel lines below then depend on those components having been
		// created.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The spinner value is the button count for optional allocation and the MAX_CHC sent to
		// allocate, kept between 0 and 1000.
		SpinnerNumberModel model = (SpinnerNumberModel) maxChoicesSpinner
				.getModel();
		model.setMinimum(0);
		model.setMaximum(1000);

		pack();

		addInternalFrameListener(new ThisInternalFrameListener());

		// Wired after initComponents because the input panel and product data set are created
		// there.
		productInputPanel.listener = new ProductInputListener() {
			@Override
			public void input(RecordSet result) {
				// Captured when the product is entered, so the hook lays out results by the mode
				// current at input time even if the note changes before the reply.
				final boolean optAlloc = BoolStr.getBoolean(optionDataSet
						.getString("OPT_ALLOC"));

				// The product data set keeps a single row: reset drops any previous product before
				// the first record of the input result is copied in and posted.
				productDataSet.reset();
				productDataSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(productDataSet,
						result.getRecord(0), true);
				productDataSet.post();

				worker.setWorker(new WireWorker.Worker() {
					@Override
					public Object work() throws Throwable {
						// Read inside the job, so a note changed while the job is queued is the
						// one sent.
						String gdnNum = optionDataSet.getString("GDN_NUM");
						HashMap<String, Object> sets = new HashMap<String, Object>();

						sets.put("AUTO_EXEC", BoolStr
								.getString(autoRunCheckBox.isSelected()));
						// The spinner value goes through its text form so that both Integer and
						// BigDecimal values parse. The initial value is an Integer zero.
						sets.put("MAX_CHC", Integer.parseInt(maxChoicesSpinner
								.getValue().toString()));

						VariantHolder resultHolder = new VariantHolder();
						VariantHolder messageHolder = new VariantHolder();

						// The remote call fills the first record set of this preallocated array;
						// the return below reads slot 0.
						resultHolder.value = new TransientRecordSet[] { new TransientRecordSet() };

						RMIProxy proxy = new RMIProxy(Consumer
								.getDefaultConsumer().getSession());
						CollectionRegister collectionRegister = proxy
								.newStub(CollectionRegister.class);
						// A false return carries its text in messageHolder; throwing turns it into
						// the worker's failure path instead of the hook.
						if (!collectionRegister.allocate(ownerId, gdnNum,
								productDataSet.getBigDecimal("PROD_ID"),
								productDataSet.getString("PROD_UID"), sets,
								resultHolder, messageHolder)) {
							throw new RemoteException(
									(String) messageHolder.value);
						}

						return ((RecordSet[]) resultHolder.value)[0];
					}
				});
				worker.setHook(new WireWorker.Hook() {
					@Override
					public void hook(Object result) {
						// Detaches all callbacks so a later job on the shared worker cannot fire
						// this allocation hook again.
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);

						RecordSet recordSet = (RecordSet) result;
						// In optional allocation the buttons already number MAX_CHC; each is given
						// the bin number as text and the bin id as its action tag. For example,
						// with 4 buttons and 2 records, buttons 0 and 1 are labelled and buttons 2
						// and 3 are hidden.
						if (optAlloc) {
							for (int i = 0; i < binButtons.size(); i++) {
								if (i < recordSet.recordCount()) {
									binButtons.get(i).setText(
											recordSet.getRecord(i)
													.getField("CLN_BIN_NUM")
													.getString());
									((ClnBinButtonAction) binButtons.get(i)
											.getAction()).tag = recordSet
											.getRecord(i)
											.getField("CLN_BIN_ID").getNumber();
								} else {
									// A hidden button keeps its zero tag, and rebuilding the grid
									// after a collection or note change makes new visible buttons.
									binButtons.get(i).setVisible(false);
								}
							}
						} else {
							// With auto-run selected no button is labelled, which matches the
							// button action ignoring clicks in that mode; otherwise the single
							// button takes the first returned bin.
							if (!autoRunCheckBox.isSelected()) {
								binButtons.get(0).setText(
										recordSet.getRecord(0)
												.getField("CLN_BIN_NUM")
												.getString());
								((ClnBinButtonAction) binButtons.get(0)
										.getAction()).tag = recordSet
										.getRecord(0).getField("CLN_BIN_ID")
										.getNumber();
							}
						}

						// Refreshes control visibility and UID entry mode from the option row.
						updateControls();
					}
				});
				worker.start();
			}
		};
		// UID entry validates and registers against the PROD_UID column of the same product data
		// set the allocation reads.
		productInputPanel.uidValidator = new ProductUIDDataSetValidator(
				productDataSet, "PROD_UID");
		productInputPanel.uidRegister = new ProductUIDDataSetRegister(
				productDataSet, "PROD_UID", "");

		// UID entry stays closed until updateControls sees a warehouse with UID_ADOPTED set.
		productInputPanel.setUIDOpen(false);
		productInputPanel.setUIDOnly(false);

	}

	/**
	 * Runs on the worker when the frame first opens. The returned array order is the index order
	 * prepared reads: colour, spec, edition codes, then boolean codes. uiParameter is stored as a
	 * side effect for prepared to parse.
	 */
	private Object loadInitialData() throws Exception {
		RecordSet colorRset = ColorHelper.getRecordSet();
		RecordSet specRset = SpecHelper.getRecordSet();
		RecordSet editionRset = SysCodeHelper.getRecordSet("EDITION");
		RecordSet optAllocRset = SysCodeHelper.getRecordSet("BOOLEAN");
		uiParameter = SysParameterHelper.getValue("UI_COLLECTION_REGISTER");

		return new Object[] { colorRset, specRset, editionRset, optAllocRset };
	}

	/**
	 * Receives the array from loadInitialData through the load hook and fills the four lookup data
	 * sets that the pick lists in initComponents resolve against; descriptions in the product and
	 * option fields stay empty until this runs.
	 */
	protected void prepared(Object result) {
		Object[] results = (Object[]) result;

		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) results[0]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) results[1]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) results[2]);
		DataSetHelper.loadFromRecordSet(optAllocDataSet,
				(RecordSet) results[3]);

		// A null or blank parameter leaves the spinner, checkbox and fonts at their defaults.
		if (uiParameter == null || uiParameter.trim().length() <= 0) {
			return;
		}

		for (String str : uiParameter.split(";")) {
			// Every entry must contain '='; the -1 limit keeps a trailing empty value, so
			// "CLN_BIN_FONT_S=" splits into two elements and is skipped by the next check rather
			// than failing on the index.
			String[] parmcode = str.split("=", -1);
			if (parmcode[1].trim().length() == 0) {
				continue;
			}
			// Keys are matched exactly and unknown keys are ignored; for example
			// "MAX_CHC=12;CLN_BIN_FONT_M=" sets the spinner to 12 and leaves the medium font
			// unchanged.
			if (parmcode[0].equals("MAX_CHC")) {
				maxChoicesSpinner.setValue(Integer.parseInt(parmcode[1]));
			} else if (parmcode[0].equals("AUTO_COMP")) {
				autoRunCheckBox.setSelected(BoolStr.getBoolean(parmcode[1]));
			} else if (parmcode[0].equals("CLN_BIN_FONT_S")) {
				// The current font is passed as the second argument; buttons built after this
				// point use the new font, which also applies to grids built on later note changes.
				smallFont = FontUtilities.getFont(parmcode[1], smallFont);
			} else if (parmcode[0].equals("CLN_BIN_FONT_M")) {
				mediumFont = FontUtilities.getFont(parmcode[1], mediumFont);
			}
		}
	}

	/**
	 * The message from the validation is discarded; only the boolean result is kept, for the load
	 * hook.
	 */
	private void checkPermission() throws Exception {
		VariantHolder messageHolder = new VariantHolder();
		permitted = SysUserPaHelper.validate(null, "COLLECTION_REGISTER",
				Global.UNKNOWN_ID, messageHolder);
	}

	/**
	 * Drives the closing prompt: any note number entered counts as work in progress.
	 */
	protected boolean isModified() {
		return !optionDataSet.isNull("GDN_NUM");
	}

	/**
	 * Optional allocation hides the auto-run checkbox and shows the max-choices control, and the
	 * reverse otherwise. uidAdopted is refreshed from the row here and forces UID-only input when
	 * set.
	 */
	private void updateControls() {
		boolean optAlloc = BoolStr.getBoolean(optionDataSet
				.getString("OPT_ALLOC"));
		uidAdopted = BoolStr.getBoolean(optionDataSet
				.getString("UID_ADOPTED"));

		autoRunCheckBox.setVisible(!optAlloc);
		maxChoicesLabel.setVisible(optAlloc);
		maxChoicesSpinner.setVisible(optAlloc);

		productInputPanel.setUIDOpen(uidAdopted);
		productInputPanel.setUIDOnly(uidAdopted);
	}

	/**
	 * Must run before buildBinButtons, which appends to the list and whose layout code indexes it
	 * from zero.
	 */
	private void clearBinButtons() {
		binPanel.removeAll();
		binButtons.clear();
	}

	/**
	 * Creates the buttons at once but adds them to the panel later on the event queue, after
	 * choosing a near-square grid. A count of 1 gives one blank button in the small font; any
	 * other count gives buttons labelled 0 to count-1 in the medium font. Each button gets its own
	 * action whose tag starts at zero.
	 */
	private void buildBinButtons(final int count) {
		if (count != 1) {
			for (int i = 0; i < count; i++) {
				JButton jButton = new JButton();
				jButton.setPreferredSize(new Dimension(60, 40));
				jButton.setText(new StringBuilder().append(i).toString());
				jButton.setFont(mediumFont);
				jButton.setMargin(new Insets(0, 0, 0, 0));
				jButton.setAction(new ClnBinButtonAction());
				binButtons.add(jButton);
			}
		} else {
			JButton jButton = new JButton();
			jButton.setPreferredSize(new Dimension(60, 40));
			jButton.setText("");
			jButton.setFont(smallFont);
			jButton.setMargin(new Insets(0, 0, 0, 0));
			jButton.setAction(new ClnBinButtonAction());
			binButtons.add(jButton);
		}
		// rows and cols start at 5 but are set by every branch below before use.
		SwingUtilities.invokeLater(new Runnable() {
			int rows = 5;
			int cols = 5;

			@Override
			public void run() {
				double sqrValue = Math.sqrt(count);

				// Counts that are perfect squares use an n by n grid. For other counts the loop
				// takes the first i where i*i exceeds count (i by i) or i*(i+1) reaches it (i+1
				// rows by i columns). For example, 7 gives 3 by 3, 6 gives 3 rows of 2, and 3
				// gives 2 by 2.
				if (count == 1 || count == 2) {
					rows = 1;
					cols = count;
				} else if (sqrValue - (int) sqrValue == 0) {
					rows = (int) sqrValue;
					cols = (int) sqrValue;
				} else {
					for (int i = 2; i < count; i++) {
						if (i * i > count) {
							rows = i;
							cols = i;
							break;
						} else if (i * (i + 1) >= count) {
							rows = i + 1;
							cols = i;
							break;
						}
					}
				}

				GridBagLayout gridBagLayout = new GridBagLayout();
				// Layout slots are doubled so even rows and columns become 5-pixel gaps; buttons
				// sit in the odd cells, as gridx and gridy below show.
				int[] rowHeight = new int[rows * 2];
				for (int i = 0; i < rowHeight.length; i++) {
					rowHeight[i] = 5;
				}

				int[] colWidth = new int[cols * 2];
				for (int i = 0; i < colWidth.length; i++) {
					colWidth[i] = 5;
				}
				gridBagLayout.rowHeights = rowHeight;
				gridBagLayout.columnWidths = colWidth;
				binPanel.setLayout(gridBagLayout);

				GridBagConstraints con = new GridBagConstraints();
				con.fill = GridBagConstraints.BOTH;

				for (int i = 0; i < rows; i++) {
					int rowLen;
					// All rows but the last are full; the last holds the remainder. For example, 7
					// buttons in 3 columns gives rows of 3, 3 and 1, and 6 in 2 columns gives a
					// full last row of 2. A count of 0 yields a 0 by 0 grid and adds only the
					// filler.
					if (i < rows - 1) {
						rowLen = cols;
					} else {
						rowLen = (binButtons.size() % cols == 0 ? cols
								: binButtons.size() % cols);
					}
					for (int j = 0; j < rowLen; j++) {
						con.gridx = j * 2 + 1;
						con.gridy = i * 2 + 1;
						binPanel.add(binButtons.get(i * cols + j), con);
					}
				}
				// The filler row below the buttons takes all the extra height (weighty 1), keeping
				// the grid at the top.
				JPanel filler = new JPanel();
				filler.setLayout(new BorderLayout());
				con.gridx = 0;
				con.gridy = rows * 2;
				con.gridwidth = cols;
				con.weighty = 1;
				binPanel.add(filler, con);

				// The panel was changed outside normal layout, so it is revalidated and repainted
				// here.
				clnBinPanel.validate();
				clnBinPanel.repaint();
			}
		});
	}

	/**
	 * Builds the data sets and their columns first, because the data-aware fields created
	 * afterwards bind to them by column name.
	 */
	private void initComponents() throws Exception {

		// //////////// datasets //////////////
		productDataSet = new StorageDataSet();
		optionDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		optAllocDataSet = new StorageDataSet();
		// //////////// datasets //////////////

		// //////////// System Options Dataset //////////////
		Column warehIdColumn = new Column();
		// Column models name data model entries; the fields below bind by the names WAREH_NUM,
		// GDN_NUM and so on.
		warehIdColumn.setModel("WAREH.WAREH_ID");
		Column warehNumColumn = new Column();
		// The change listener checks and fills in warehouse data; the custom edit listener serves
		// the find button. Input is forced to upper case before validation.
		warehNumColumn.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
		warehNumColumn.setCharacterCase(CharacterCase.upperCase);
		warehNumColumn
				.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
		warehNumColumn.setModel("WAREH.WAREH_NUM");
		warehNumColumn.setPrecision(-1);
		Column warehNameColumn = new Column();
		warehNameColumn.setModel("WAREH.WAREH_NAME");
		Column gdnNumColumn = new Column();
		gdnNumColumn.setModel("GDN.GDN_NUM");
		gdnNumColumn
				.addColumnCustomEditListener(new OptionDataSetGdnNumColumnCustomEditListener());
		gdnNumColumn
				.addColumnChangeListener(new OptionDataSetGdnNumColumnChangeListener());
		Column clnAreaNumColumn = new Column();
		clnAreaNumColumn.setModel("CLN_AREA.CLN_AREA_NUM");
		Column optAllocColumn = new Column();
		optAllocColumn.setModel("CLN_AREA.OPT_ALLOC");
		Column optAllocDescColumn = new Column();
		optAllocDescColumn.setModel("SYS_CODE_DESC.OPT_ALLOC_DESC");
		// The description is looked up: OPT_ALLOC in this row is matched against CODE in the
		// boolean code data set and DESCRIPTION is shown.
		optAllocDescColumn.setPickList(new PickListDescriptor(optAllocDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "OPT_ALLOC" }, "DESCRIPTION", true));
		// Kept in the row for updateControls and filled from the delivery note, but not displayed.
		Column uidAdoptedColumn = new Column();
		uidAdoptedColumn.setModel("WAREH.UID_ADOPTED");
		uidAdoptedColumn.setVisible(0);
		optionDataSet.setColumns(new Column[] { warehIdColumn, warehNumColumn,
				warehNameColumn, gdnNumColumn, clnAreaNumColumn,
				optAllocColumn, optAllocDescColumn, uidAdoptedColumn });
		// The option data set is opened with its columns here; the note and warehouse listeners
		// then write their values into it.
		optionDataSet.open();
		// //////////// System Options Dataset //////////////

		// //////////// Product Dataset //////////////
		Column prodIdColumn = new Column();
		// The ids and PROD_UID are hidden; the allocate and collect calls read PROD_ID and
		// PROD_UID from this data set.
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("PRODUCT.PROD_ID");
		Column prodUidColumn = new Column();
		prodUidColumn.setVisible(0);
		prodUidColumn.setModel("STB_UID.PROD_UID");
		Column prodCodeColumn = new Column();
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");
		Column prodNameColumn = new Column();
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");
		Column editionColumn = new Column();
		editionColumn.setVisible(0);
		editionColumn.setModel("PRODUCT.EDITION");
		Column editionDescColumn = new Column();
		editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		Column colorIdColumn = new Column();
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("COLOR.COLOR_ID");
		Column colorCodeColumn = new Column();
		// Code and name are both looked up in the colour data set by COLOR_ID; spec code, number,
		// name and description do the same against the spec data set by SPEC_ID.
		colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCodeColumn.setModel("COLOR.COLOR_CODE");
		Column colorNameColumn = new Column();
		colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorNameColumn.setModel("COLOR.COLOR_NAME");
		Column specIdColumn = new Column();
		specIdColumn.setVisible(0);
		specIdColumn.setModel("SPEC.SPEC_ID");
		Column specCodeColumn = new Column();
		specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		specCodeColumn.setVisible(0);
		specCodeColumn.setModel("SPEC.SPEC_CODE");
		Column specNumColumn = new Column();
		specNumColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specNumColumn.setModel("SPEC.SPEC_NUM");
		Column specNameColumn = new Column();
		specNameColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specNameColumn.setModel("SPEC.SPEC_NAME");
		Column specDescColumn = new Column();
		specDescColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "DESCRIPTION" },
				new String[] { "SPEC_ID" }, "DESCRIPTION", true));
		specDescColumn.setModel("SPEC.DESCRIPTION");
		// Fields and lookups refer to this column as SPEC_DESC.
		specDescColumn.setColumnName("SPEC_DESC");
		specDescColumn.setVisible(0);
		productDataSet.setColumns(new Column[] { prodIdColumn, prodCodeColumn, prodNameColumn,
				prodUidColumn, editionColumn, editionDescColumn, colorIdColumn,
				colorCodeColumn, colorNameColumn, specIdColumn, specCodeColumn,
				specNumColumn, specNameColumn, specDescColumn });
		productDataSet.open();

		// //////////// Product Dataset //////////////

		// //////////// This //////////////
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE, closing only raises the closing event; the listener decides
		// whether to dispose, so the unsaved-note prompt can cancel it.
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		setTitle(DataModel.getDefault().getCaption("COLLECTION_REGISTER"));

		// //////////// This //////////////

		// //////////// Tool Bar //////////////
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);
		closeButton = new JButton();
		// The action supplies the icon and tooltip; the caption is blanked so the button shows
		// only the icon.
		closeButton.setAction(closeAction);
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		autoRunCheckBox = new JCheckBox();
		autoRunCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("AUTO_ACTION"),
				DataModel.getDefault().getCaption("RUN")));
		toolBar.add(autoRunCheckBox);
		toolBar.addSeparator();
		maxChoicesLabel = new JLabel();
		toolBar.add(maxChoicesLabel);
		maxChoicesLabel.setText(DataModel.getDefault().getLabel("MAX_CHOICES"));
		// The editor is widened to 5 columns, enough for the 1000 maximum.
		maxChoicesSpinner = new JSpinner();
		JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) maxChoicesSpinner.getEditor();
		editor.getTextField().setColumns(5);
		toolBar.add(maxChoicesSpinner);
		// An Integer zero, so the toString parse used for MAX_CHC and grid size gives 0 until
		// changed.
		maxChoicesSpinner.setValue(Integer.valueOf(0));
		
		// hidden button kept on the tool bar
		hiddenButton=new JButton();
		toolBar.add(hiddenButton);
		hiddenButton.setVisible(false);

		toolBarPanel = new JPanel();
		toolBarPanel.setLayout(new BorderLayout());
		toolBar.add(toolBarPanel);
		// //////////// Tool Bar //////////////

		// //////////// CenterPanel //////////////
		centerPanel = new JPanel();
		// The note options and product rows go in the north of this panel, with the bin panel
		// filling its centre.
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);

		// //////////// CenterPanel //////////////

		// //////////// Options Panel, PruductPanel //////////////
		northPanel = new JPanel();
		northPanel.setAutoscrolls(true);
		northPanel.setLayout(new BorderLayout());
		centerPanel.add(northPanel, BorderLayout.NORTH);
		optionsPanel = new JPanel();
		optionsPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 5, 5 };
		// Widths 5 make gap columns 0, 3, 6, 9, 12 and 15; each label and field pair uses the two
		// columns between gaps, e.g. 1 and 2 for the warehouse number.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5, 0, 0, 5 };
		optionsPanel.setLayout(gridBagLayout);
		northPanel.add(optionsPanel, BorderLayout.NORTH);

		warehNumLabel = new JLabel();
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		optionsPanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		optionsPanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		warehNumField = new JdbTextField();
		warehNumField.setDataSet(optionDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumField.setColumns(8);
		warehNumPanel.add(warehNumField);

		// Bound to the WAREH_NUM column; its click is served by the column's custom edit listener.
		warehNumButton = new JdbButton();
		warehNumButton.setDataSet(optionDataSet);
		warehNumButton.setColumnName("WAREH_NUM");
		warehNumButton.setMargin(new Insets(0, 0, 0, 0));
		warehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		warehNumPanel.add(warehNumButton, BorderLayout.EAST);

		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		optionsPanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		warehNameField = new JdbTextField();
		warehNameField.setDataSet(optionDataSet);
		// Name, area and allocation description are read-only because they are filled by the
		// warehouse and note lookups.
		warehNameField.setEditable(false);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setColumns(12);
		optionsPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		gdnNumLabel = new JLabel();
		gdnNumLabel.setText(DataModel.getDefault().getLabel("GDN.GDN_NUM"));
		optionsPanel.add(gdnNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

		gdnNumPanel = new JPanel();
		gdnNumPanel.setLayout(new BorderLayout());
		optionsPanel.add(gdnNumPanel, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		gdnNumField = new JdbTextField();
		gdnNumField.setDataSet(optionDataSet);
		gdnNumField.setColumnName("GDN_NUM");
		gdnNumField.setColumns(8);
		gdnNumPanel.add(gdnNumField);

		gdnNumButton = new JdbButton();
		gdnNumButton.setDataSet(optionDataSet);
		gdnNumButton.setColumnName("GDN_NUM");
		gdnNumButton.setMargin(new Insets(0, 0, 0, 0));
		gdnNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		gdnNumPanel.add(gdnNumButton, BorderLayout.EAST);

		clnAreaNumLabel = new JLabel();
		clnAreaNumLabel.setText(DataModel.getDefault().getLabel("CLN_AREA.CLN_AREA_NUM"));
		optionsPanel.add(clnAreaNumLabel, new GridBagConstraints(10, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

		clnAreaNumField = new JdbTextField();
		clnAreaNumField.setDataSet(optionDataSet);
		clnAreaNumField.setEditable(false);
		clnAreaNumField.setColumns(10);
		clnAreaNumField.setColumnName("CLN_AREA_NUM");
		optionsPanel.add(clnAreaNumField, new GridBagConstraints(11, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		optAllocLabel = new JLabel();
		optAllocLabel.setText(DataModel.getDefault().getLabel("CLN_AREA.OPT_ALLOC"));
		optionsPanel.add(optAllocLabel, new GridBagConstraints(13, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

		optAllocDescField = new JdbTextField();
		optAllocDescField.setDataSet(optionDataSet);
		optAllocDescField.setEditable(false);
		optAllocDescField.setColumnName("OPT_ALLOC_DESC");
		optAllocDescField.setColumns(8);
		optionsPanel.add(optAllocDescField, new GridBagConstraints(14, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		productPanel = new JPanel();
		productPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PRODUCT"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		// Same gap-column pattern as the options panel, so product fields line up under the option
		// fields.
		GridBagLayout productLayout = new GridBagLayout();
		productLayout.rowHeights = new int[] { 5, 5 };
		productLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5, 0, 0, 5 };
		productPanel.setLayout(productLayout);
		northPanel.add(productPanel, BorderLayout.SOUTH);

		prodCodeLabel = new JLabel();
		prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
		productPanel.add(prodCodeLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		prodCodeField = new JdbTextField();
		prodCodeField.setColumns(10);
		prodCodeField.setDataSet(productDataSet);
		prodCodeField.setColumnName("PROD_CODE");
		prodCodeField.setEditable(false);
		productPanel.add(prodCodeField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		prodNameLabel = new JLabel();
		prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
		productPanel.add(prodNameLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		prodNameField = new JdbTextField();
		prodNameField.setColumns(12);
		prodNameField.setDataSet(productDataSet);
		prodNameField.setColumnName("PROD_NAME");
		prodNameField.setEditable(false);
		productPanel.add(prodNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		colorNameLabel = new JLabel();
		productPanel.add(colorNameLabel, new GridBagConstraints(7, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		colorNameLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_NAME"));

		colorNameField = new JdbTextField();
		colorNameField.setColumns(10);
		colorNameField.setDataSet(productDataSet);
		colorNameField.setColumnName("COLOR_NAME");
		colorNameField.setEditable(false);
		productPanel.add(colorNameField, new GridBagConstraints(8, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		specNameLabel = new JLabel();
		productPanel.add(specNameLabel, new GridBagConstraints(10, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		specNameLabel.setText(DataModel.getDefault().getLabel("SPEC.SPEC_NAME"));
		specNameLabel.setLabelFor(specCodeField);

		specCodeField = new JdbTextField();
		specCodeField.setDataSet(productDataSet);
		specCodeField.setColumnName("SPEC_CODE");
		specCodeField.setColumns(10);
		specCodeField.setEditable(false);
		productPanel.add(specCodeField, new GridBagConstraints(11, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		editionLabel = new JLabel();
		editionLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.EDITION"));
		productPanel.add(editionLabel, new GridBagConstraints(13, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		editionDescField = new JdbTextField();
		editionDescField.setDataSet(productDataSet);
		editionDescField.setColumnName("EDITION_DESC");
		editionDescField.setColumns(10);
		editionDescField.setEditable(false);
		productPanel.add(editionDescField, new GridBagConstraints(14, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Holds the bin grid; binPanel sits on its west side and is rebuilt by clearBinButtons and
		// buildBinButtons.
		clnBinPanel = new JPanel();
		clnBinPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CLN_BIN"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		clnBinPanel.setLayout(new BorderLayout());

		binPanel = new JPanel();
		clnBinPanel.add(binPanel, BorderLayout.WEST);

		centerPanel.add(clnBinPanel);

		clnBinPanel.setPreferredSize(new Dimension(500, 350));
		// //////////// Options Panel, PruductPanel //////////////

		// //////////// South Panel//////////////
		southPanel = new JPanel();

		// southLeftPanel is handed to the worker in internalFrameOpened; the input panel takes the
		// remaining width.
		GridBagLayout southLayout = new GridBagLayout();
		southPanel.setLayout(southLayout);

		getContentPane().add(southPanel, BorderLayout.SOUTH);

		southLeftPanel = new JPanel();
		southPanel.add(southLeftPanel, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		southLeftPanel.setLayout(new BorderLayout());

		productInputPanel = new ProductInputPanel();
		southPanel.add(productInputPanel, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	}

	// //////////// Actions //////////////
	private CloseAction closeAction = new CloseAction();

	// //////////// Actions //////////////

	private class ThisInternalFrameListener extends InternalFrameAdapter {

		/**
		 * Disposes whatever Window is the tool bar's top-level ancestor once the frame has closed,
		 * which covers a tool bar floated into its own window.
		 */
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			final JToolBar[] toolBars = { toolBar };

			for (int i = 0; i < toolBars.length; i++) {
				Container topLevelAncestor = toolBars[i]
						.getTopLevelAncestor();

				if ((topLevelAncestor instanceof Window)) {
					((Window) topLevelAncestor).dispose();
				}
			}
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// An event without a source is ignored and the frame stays open.
			if (e.getSource() == null) {
				return;
			}

			// Only a cancel answer keeps the frame open; OK or any other answer, such as closing
			// the dialog, stops the worker and disposes.
			if (isModified()) {
				switch (JOptionPane.showConfirmDialog(CollectionRegisterFrame.this,
						resources.getString("MSG_EXIT_COLLECTION_REGISTER_PROMPT"),
						getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
				case JOptionPane.OK_OPTION:
					worker.interrupt();
					dispose();
					break;
				case JOptionPane.CANCEL_OPTION:
					break;
				default:
					worker.interrupt();
					dispose();
					break;
				}
			} else {
				// Nothing entered, so the running job is interrupted and the frame disposed
				// without asking.
				worker.interrupt();
				dispose();
			}
		}

		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Reopening after a successful load does nothing; the load hook sets needsLoad to
			// false.
			if (!needsLoad) {
				return;
			}

			worker.attachDesktop(getTitle(), 3, southLeftPanel,
					new Component[] { toolBar });

			worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					Object result;

					// Lookup data is loaded before the permission check, so a failure in either
					// reaches the corrector and closes the frame.
					result = loadInitialData();
					checkPermission();

					return result;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					// Cleared before the permission check, so a refused user gets no second load;
					// the closing request below is raised but prepared and updateControls still
					// run.
					needsLoad = false;

					if (!permitted) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
					prepared(result);

					updateControls();
				}
			});
			// Any failure of the initial load closes the frame through the normal closing path;
			// the resumer does the same.
			worker.setCorrector(new WireWorker.Corrector() {
				@Override
				public void correct(Throwable t) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.setResumer(new WireWorker.Resumer() {
				@Override
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.start();
		}
	}

	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// Skips loading the icon resource when running in a design tool.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								getClass().getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		/**
		 * Raises the same closing event as the frame's own close button, so the unsaved-note
		 * prompt applies.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class OptionDataSetGdnNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Empty input clears the note and everything derived from it. Otherwise the note is
		 * fetched unless the cached record already has this number, as after the picker. Its
		 * warehouse, UID, allocation and area values are then copied into the row and the bin grid
		 * is rebuilt.
		 */
		@Override
		public void validate(DataSet dataset, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataset.setAssignedNull("GDN_NUM");
				dataset.setAssignedNull("WAREH_NUM");
				dataset.setAssignedNull("OPT_ALLOC");
				dataset.setAssignedNull("CLN_AREA_NUM");
			} else {
				if (gdnRecord == null
						|| !gdnRecord.getField("GDN_NUM").getString()
								.equals(value.getString())) {
					RMIProxy proxy = new RMIProxy(Consumer
							.getDefaultConsumer().getSession());
					GoodsDeliveryNote gdn = proxy
							.newStub(GoodsDeliveryNote.class);
					VariantHolder resultHolder = new VariantHolder();
					// Four slots are passed; the reply's first record set holds the note, and its
					// first record is cached.
					resultHolder.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							null,
							null };
					VariantHolder messageHolder = new VariantHolder();

					try {
						// the option data set has no UNIT_ID column; the note belongs to the owner unit
						BigDecimal unitId = ownerId;
						if (!gdn.get(new Object[] { unitId, value.getString() },
								resultHolder, messageHolder)) {
							throw new RemoteException(
									(String) messageHolder.value);
						}

						gdnRecord = ((RecordSet[]) resultHolder.value)[0]
								.getRecord(0);
					} catch (Exception e) {
						// Throwing from validate rejects the entered value and ties the error to
						// the note column and field.
						throw new DataAwareException(
								1004, e.getMessage(),
								column, gdnNumField);
					}
				}
				dataset.setString("WAREH_NUM", gdnRecord.getField("WAREH_NUM")
						.getString());
				dataset.setString("UID_ADOPTED", gdnRecord.getField(
						"UID_ADOPTED").getString());
				dataset.setString("OPT_ALLOC", gdnRecord.getField("OPT_ALLOC")
						.getString());
				dataset.setString("CLN_AREA_NUM", gdnRecord.getField(
						"CLN_AREA_NUM").getString());

				// The grid size follows the note's allocation mode: MAX_CHC buttons for optional
				// allocation, otherwise one. Existing tags are discarded with the old buttons.
				clearBinButtons();
				if (BoolStr.getBoolean(optionDataSet.getString("OPT_ALLOC"))) {
					buildBinButtons(Integer.parseInt(maxChoicesSpinner
							.getValue().toString()));
				} else {
					buildBinButtons(1);
				}
				updateControls();
			}
		}
	}

	private class OptionDataSetGdnNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the delivery note picker limited to the owner's unit. A picked record is cached in
		 * gdnRecord so the validation that follows skips the remote fetch; null is returned when
		 * nothing is chosen.
		 */
		@Override
		public Variant customEdit(DataSet dataset, Column column) {
			conditionTree.clear();
			conditionTree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
					"UNIT_ID", RecordFieldFormat.NUMBER, "=");
			conditionLeafNode.setNumber(ownerId);
			conditionTree.addChildLast(conditionTree.getRoot(),
					conditionLeafNode);

			RecordSet result;

			GoodsDeliveryNoteFrame goodsDeliveryNoteFrame = new GoodsDeliveryNoteFrame();
			if ((result = goodsDeliveryNoteFrame.select(
					CollectionRegisterFrame.this, conditionTree, false, true)) != null) {
				Variant variant = new Variant(16);

				gdnRecord = result.getRecord(0);
				variant.setString(gdnRecord.getField("GDN_NUM").getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	private class OptionDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Empty input clears the warehouse id and name. Otherwise the unit is fetched unless the
		 * picker already cached a matching UNIT_NUM, and a failure rejects the value.
		 */
		@Override
		public void validate(DataSet dataset, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataset.setAssignedNull("WAREH_ID");
				dataset.setAssignedNull("WAREH_NAME");
			} else {
				if (warehUnitRecord == null
						|| !warehUnitRecord.getField("UNIT_NUM").getString()
								.equals(value.getString())) {
					VariantHolder logHolder = new VariantHolder();
					logHolder.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					try {
						if (SysUnitHelper.get((BigDecimal) Consumer
								.getDefaultConsumer().getEnv(
										"OWNER_ID"), value.toString(),
								"WH", true, CollectionRegisterFrame.this, logHolder,
								messageHolder)) {
							warehUnitRecord = ((RecordSet) logHolder.value)
									.getRecord(0);
							// The entered value is replaced by the unit number the lookup returns.
							value.setString(warehUnitRecord.getField(
									"UNIT_NUM").getString());
						} else {
							throw new Exception((String) messageHolder.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e.getMessage(),
								column, warehNumField);
					}
				}

				optionDataSet.setBigDecimal("WAREH_ID", warehUnitRecord
						.getField("UNIT_ID").getNumber());
				optionDataSet.setString("WAREH_NAME", warehUnitRecord
						.getField("UNIT_NAME").getString());
				// The cache is dropped after use, so the next typed value is looked up again
				// unless the picker sets it first.
				warehUnitRecord = null;
			}
		}
	}

	private class OptionDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet result;

			// Offers the owner's units of type WH; the picked record is cached for the validation
			// that receives the returned number.
			if ((result = SysOwnerUnitSelectDialog.select(
					CollectionRegisterFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"),
					"WH", null, false, true, "COLLECTION_LIST_VIEW")) != null) {
				warehUnitRecord = result.getRecord(0);

				Variant variant = new Variant(16);

				variant.setString(warehUnitRecord.getField("UNIT_NUM")
						.getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	private class ClnBinButtonAction extends AbstractAction {
		/**
		 * Bin id set by the allocation hook; zero means no bin was assigned, and the click is
		 * ignored.
		 */
		public BigDecimal tag = BigDecimal.ZERO;

		public ClnBinButtonAction() {
			super();
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLN_BIN"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Without optional allocation and with auto-run selected, clicks do nothing.
			if (!BoolStr.getBoolean(optionDataSet.getString("OPT_ALLOC"))) {
				if (autoRunCheckBox.isSelected()) {
					return;
				}
			}
			
			// A click with no note entered moves focus to the note field and shows the
			// required-field message.
			if (optionDataSet.isNull("GDN_NUM")) {
				gdnNumField.requestFocusInWindow();
				JOptionPane.showMessageDialog(CollectionRegisterFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"GDN.GDN_NUM")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Nothing is sent until a product has been entered and this button has a bin from
			// allocation.
			if (productDataSet.isNull("PROD_ID")
					|| tag.compareTo(BigDecimal.ZERO) == 0) {
				return;
			}

			worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					String gdnNum = optionDataSet.getString("GDN_NUM");
					VariantHolder logHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();
					logHolder.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet() };

					RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
							.getSession());
					CollectionRegister collectionRegister = proxy
							.newStub(CollectionRegister.class);
					// Registers the product or UID into the bin named by tag. On a false return
					// the message is shown, the product is emptied, and null is returned instead
					// of failing.
					if (!collectionRegister.collect(ownerId, gdnNum, tag,
							productDataSet.getBigDecimal("PROD_ID"),
							productDataSet.getString("PROD_UID"),
							messageHolder)) {
						JOptionPane.showMessageDialog(
								CollectionRegisterFrame.this, messageHolder.value,
								getTitle(), JOptionPane.ERROR_MESSAGE);
						productDataSet.empty();
						productInputPanel.requestFocusInWindow();
						return null;
					}
					return logHolder.value;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					// After each completed job the product row is emptied and the grid rebuilt
					// with fresh zero-tag buttons, so a bin cannot be clicked twice for the same
					// allocation. Focus returns to the input panel for the next product.
					productDataSet.empty();

					clearBinButtons();
					if (BoolStr.getBoolean(optionDataSet.getString("OPT_ALLOC"))) {
						buildBinButtons(Integer.parseInt(maxChoicesSpinner
								.getValue().toString()));
					} else {
						buildBinButtons(1);
					}
					updateControls();
					productInputPanel.requestFocusInWindow();

				}
			});
			worker.start();
		}
	}
}
