/*
 * Edits the scope rows of one sales fair in a grid: each row ties a product class or product,
 * optionally with a color, edition and spec, to a participant group. bindParent or showByNumber
 * first sets the fair number and the multi-color, multi-edition, multi-spec, checked and closed
 * flags. prepareData fetches lookup record sets; prepared loads them into the pick-list data sets
 * and calls refreshColumnVisibility, which uses the three multi flags to choose visible and unique
 * columns. Selection dialogs pass a chosen record to the column change listeners through shared
 * fields. Rows are listed and flushed through the remote SalesFair service by fair number.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Single-grid frame whose editing rights depend on the fair's checked and closed state and on the
 * CHECKED_TRADE_FAIR_UPDATABLE_DATA parameter, and whose column layout depends on the fair's three
 * multi flags.
 */
public class SalesFairDetailScopeFrame extends SingleDataSetFrame {
	public SalesFairDetailScopeFrame() {
		//  Force a size suitable for the frame if the container does not layout the component
		setBounds(0, 0, 500, 375);

		// Errors from initComponents are printed and construction continues.
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Read once here; checkPrivileges splits it on semicolons to decide whether a checked
		// fair's scope can still be edited.
		updatableDataParameter = SysParameterHelper
				.getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");

		// Removes this frame from the list bindParent registered it in once the frame closes; the
		// null check covers frames opened through showByNumber, which never set parentFrames.
		this.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				super.internalFrameClosed(e);

				if (parentFrames != null) {
					parentFrames.remove(SalesFairDetailScopeFrame.this);
				}
			}
		});

		// Sizes the frame from preferred sizes, including the grid pane's row-height based
		// preference, in place of the bounds set above.
		pack();

		// Make hyperlinked label looks like a link
		UIHelper.enableHyperlink(tfrNumLabel, true);
	}

	/**
	 * Builds the grid's columns, each bound to a data model entry, and the header panel; the five
	 * lookup data sets are created first because the pick-list descriptors below refer to them.
	 */
	private void initComponents() throws Exception {
		// Initialize Data Sets and Columns

		colorDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		participantGroupDataSet = new StorageDataSet();
		specGroupDataSet = new StorageDataSet();

		// Holds the product id written by the PROD_CODE change listener; the SPEC_ID listener uses
		// its nullness to tell product rows from class rows.
		Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("PRODUCT.PROD_ID");

		// PROD_CODE is made visible only when all three multi flags are set; its custom editor
		// opens the product dialog and its change listener copies the product's class, color,
		// edition and spec onto the row.
		Column prodCodeColumn = new Column();
        prodCodeColumn.addColumnCustomEditListener(new DataSetProdCodeColumnCustomEditListener());
            prodCodeColumn.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
            prodCodeColumn.setVisible(0);
            prodCodeColumn.setCustomEditable(true);
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");

		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("TFR_DTL.PROD_CLS_ID");

		// Visible unless the row is keyed by product; typing a code or picking one in the dialog
		// fills PROD_CLS_ID, PROD_NAME, EDITION and SPEC_GRP_ID.
		Column prodClsCodeColumn = new Column();
        prodClsCodeColumn.setCustomEditable(true);
            prodClsCodeColumn.addColumnChangeListener(new DataSetProdClsCodeColumnChangeListener());
            prodClsCodeColumn.addColumnCustomEditListener(new DataSetProdClsCodeColumnCustomEditListener());
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		prodClsCodeColumn.setHeaderForeground(SystemColor.activeCaption);

		Column prodClsNameColumn = new Column();
		prodClsNameColumn.setEditable(false);
		prodClsNameColumn.setModel("PROD_CLS.PROD_NAME");

		// The COLOR_ID listener checks the color against the row's product class and can fill the
		// class from the color dialog's record.
		Column colorIdColumn = new Column();
        colorIdColumn.addColumnChangeListener(new DataSetColorIdColumnChangeListener());
            colorIdColumn.setVisible(0);
		colorIdColumn.setModel("TFR_DTL.COLOR_ID");

		Column colorCodeColumn = new Column();
		colorCodeColumn.setVisible(0);

        colorCodeColumn.addColumnCustomEditListener(new DataSetColorCodeColumnCustomEditListener());
            // Looks up COLOR_CODE in colorDataSet on the row whose COLOR_ID matches this row's
            // COLOR_ID, so the shown code follows the id.
            colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));

		colorCodeColumn.setCustomEditable(true);
		colorCodeColumn.setModel("COLOR.COLOR_CODE");
		colorCodeColumn.setHeaderForeground(SystemColor.activeCaption);

		Column colorNameColumn = new Column();
		colorNameColumn.setVisible(0);
		colorNameColumn.setEditable(false);

		colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorNameColumn.setModel("COLOR.COLOR_NAME");

		Column editionColumn = new Column();
		editionColumn.setVisible(0);
		editionColumn.setModel("TFB_DTL.EDITION");
		editionColumn.setHeaderForeground(SystemColor.activeCaption);

        // 版次内容通过数据模块的属性设置
		Column editionDescColumn = new Column();
		editionDescColumn.setVisible(0);
		// The description is looked up in the EDITION system codes by matching their CODE to this
		// row's EDITION, which comes from the product or class, or is set to '#' in validateData.
		editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		editionDescColumn.setEditable(false);

		// Copied from the product or class record; the SPEC_ID listener compares a chosen spec's
		// group with it.
		Column specGrpIdColumn = new Column();
		specGrpIdColumn.setVisible(0);
		specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

		Column specGrpNameColumn = new Column();
        // Looked up from specGroupDataSet by SPEC_GRP_ID; this name appears in the error raised
        // when a spec lies outside the group.
        specGrpNameColumn.setPickList(new PickListDescriptor(specGroupDataSet,
                new String[] { "SPEC_GRP_ID" }, new String[] { "SPEC_GRP_NAME" },
                new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
            specGrpNameColumn.setModel("SPEC_GRP.SPEC_GRP_NAME");
            specGrpNameColumn.setVisible(0);

		Column specIdColumn = new Column();
        // Spec changes are checked against the row's spec group only for rows keyed by product
        // class.
        specIdColumn.addColumnChangeListener(new DataSetSpecIdColumnChangeListener());
            specIdColumn.setVisible(0);
		specIdColumn.setModel("TFR_DTL.SPEC_ID");

		Column specCodeColumn = new Column();
		// Spec code, number and name are all lookups on specDataSet by SPEC_ID; number and name
		// cannot be edited.
		specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		specCodeColumn.setModel("SPEC.SPEC_CODE");
		specCodeColumn.setHeaderForeground(SystemColor.activeCaption);

		Column specNumColumn = new Column();
		specNumColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specNumColumn.setModel("SPEC.SPEC_NUM");
		specNumColumn.setEditable(false);

		Column specNameColumn = new Column();
		specNameColumn.setVisible(0);
		specNameColumn.setEditable(false);
		specNameColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specNameColumn.setModel("SPEC.SPEC_NAME");

		Column prodPgpNumColumn = new Column();
		prodPgpNumColumn.setModel("TFR_DTL_SCP.PROD_PGP_NUM");
		prodPgpNumColumn.setVisible(0);

		Column prodPgpNameColumn = new Column();
		// Matches participantGroupDataSet's PGP_NUM against this row's PROD_PGP_NUM; prepared
		// fills that set only with groups of type PS.
		prodPgpNameColumn.setPickList(new PickListDescriptor(
				participantGroupDataSet, new String[] { "PGP_NUM" },
				new String[] { "PGP_NAME" },
				new String[] { "PROD_PGP_NUM" }, "PGP_NAME", true));
		prodPgpNameColumn.setModel("TFR_PROD_PGP.PROD_PGP_NAME");
		prodPgpNameColumn.setHeaderForeground(SystemColor.activeCaption);

		// Both dummy columns reuse one model entry, so each gets its own column name to keep names
		// distinct in the data set.
		Column dummyKeyColumn = new Column();
		dummyKeyColumn.setModel("COL_MDL.INT_QTY");
		dummyKeyColumn.setVisible(0);
		dummyKeyColumn.setColumnName("DUMMY_KEY");

		Column dummyValColumn = new Column();
		dummyValColumn.setModel("COL_MDL.INT_QTY");
		dummyValColumn.setVisible(0);
		dummyValColumn.setColumnName("DUMMY_VAL");

		dataSet.setColumns(new Column[] { prodIdColumn, prodCodeColumn,
				prodClsIdColumn, prodClsCodeColumn, prodClsNameColumn,
				colorIdColumn, colorCodeColumn, colorNameColumn,
				editionColumn, editionDescColumn, specGrpIdColumn,
				specGrpNameColumn, specIdColumn, specCodeColumn,
				specNumColumn, specNameColumn, prodPgpNumColumn,
				prodPgpNameColumn, dummyKeyColumn, dummyValColumn });

		// Open the dataSet after setting all the columns
		dataSet.open();

		// Captions obtained from the data model
		setTitle(DataModel.getDefault().getCaption("TFR_DTL_SCP"));

		// Preferred grid size scales with row height: at 16 pixels a row the pane asks for 480 by
		// 240 pixels.
		listTablePane
				.setPreferredSize(new Dimension(
						listTable.getRowHeight() * 30,
						listTable.getRowHeight() * 15));
		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
						.getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));

		// Columns 0, 3 and 6 are 5-pixel gaps around the two label and field pairs; row 1 is a
		// 5-pixel gap below them.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        titlePanel.setLayout(gridBagLayout);

		tfrNumLabel = new JLabel();
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		tfrNumField = new JTextField();
		tfrNumField.setColumns(10);
		tfrNumField.setEditable(false);
		titlePanel.add(tfrNumField,	new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		tfrNameLabel = new JLabel();
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		tfrNameField = new JTextField();
		tfrNumField.setColumns(10);
		tfrNameField.setEditable(false);

		// Double-clicking the number opens the fair itself, see TfrNumFieldMouseListener.
		tfrNumField.addMouseListener(new TfrNumFieldMouseListener());

		// Only the name field has weight 1.0, so it takes any extra width of the panel.
		titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));
	}

	/**
	 * On a double click opens the fair shown in the header in a SalesFairFrame; a blank number
	 * does nothing.
	 */
	private class TfrNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				if (tfrNumField.getText().trim().length() != 0) {
					SalesFairFrame sf = new SalesFairFrame();

					sf.showByKey(SalesFairDetailScopeFrame.this, tfrNumField
							.getText().trim());
				}
			}
		}
	}

    /**
     * Called from prepared after the flags are set. Rows are keyed by product code only when all
     * three flags hold; otherwise by product class plus each of COLOR_ID, EDITION and SPEC_ID
     * whose flag is set, always with PROD_PGP_NUM.
     */
    private void refreshColumnVisibility() {
            boolean byProdCode = multiColor && multiEdition && multiSpec;
        String[] uniqueColumns;

            // The eight branches cover every combination of the three flags. For example,
            // multiColor and multiSpec without multiEdition give PROD_CLS_CODE, COLOR_ID, SPEC_ID
            // and PROD_PGP_NUM.
            if (byProdCode) {
            uniqueColumns = new String[] { "PROD_CODE", "PROD_PGP_NUM" };
            } else if (multiColor && multiEdition && (!multiSpec)) {
                uniqueColumns = new String[] { "PROD_CLS_CODE", "COLOR_ID",
                    "EDITION", "PROD_PGP_NUM" };
            } else if (multiColor && (!multiEdition) && multiSpec) {
                uniqueColumns = new String[] { "PROD_CLS_CODE", "COLOR_ID",
                    "SPEC_ID", "PROD_PGP_NUM" };
            } else if (multiColor && (!multiEdition) && (!multiSpec)) {
                uniqueColumns = new String[] { "PROD_CLS_CODE", "COLOR_ID", "PROD_PGP_NUM" };
            } else if ((!multiColor) && multiEdition && multiSpec) {
                uniqueColumns = new String[] { "PROD_CLS_CODE", "EDITION",
                    "SPEC_ID", "PROD_PGP_NUM" };
            } else if ((!multiColor) && multiEdition && (!multiSpec)) {
                uniqueColumns = new String[] { "PROD_CLS_CODE", "EDITION", "PROD_PGP_NUM" };
            } else if ((!multiColor) && (!multiEdition) && multiSpec) {
                uniqueColumns = new String[] { "PROD_CLS_CODE", "SPEC_ID", "PROD_PGP_NUM" };
            } else {
                // With no flag set, a row is unique by product class and participant group alone.
                uniqueColumns = new String[] { "PROD_CLS_CODE", "PROD_PGP_NUM" };
            }

        // Replaces the five-column list set in prepareData with the columns that vary for this
        // fair.
        this.uniqueColumns = uniqueColumns;

            // Product code and class code are set opposite ways: 1 for the one in use, 0 for the
            // other.
            dataSet.getColumn("PROD_CODE").setVisible(byProdCode
                    ? 1
                    : 0);
            dataSet.getColumn("PROD_CLS_CODE").setVisible(!byProdCode
                    ? 1
                    : 0);
        dataSet.getColumn("COLOR_CODE").setVisible(multiColor
                ? 1
                : 0);
        dataSet.getColumn("COLOR_NAME").setVisible(multiColor
                ? 1
                : 0);
        dataSet.getColumn("EDITION").setVisible(multiEdition
                ? 1
                : 0);
        dataSet.getColumn("EDITION_DESC").setVisible(multiEdition
            ? 1
            : 0);
        dataSet.getColumn("SPEC_CODE").setVisible(multiSpec
                ? 1
                : 0);
        dataSet.getColumn("SPEC_NUM").setVisible(multiSpec
                ? 1
                : 0);
        dataSet.getColumn("SPEC_NAME").setVisible(multiSpec
                ? 1
                : 0);

            // Detaching and reattaching the data set makes the table pick up the new column
            // visibility.
            listTable.setDataSet(null);
            listTable.setDataSet(dataSet);
    }

	/**
	 * Closed fairs are never writable. An open unchecked fair is writable; an open checked one
	 * only when the parameter lists TFR_DTL_SCP. For example, parameter 'X;TFR_DTL_SCP' with
	 * checked true and closed false grants write access, while 'X' with the same flags does not.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		boolean canWriteBaseInfoItems = false;
		// Split on ';' with no trimming, so an entry must equal TFR_DTL_SCP exactly.
		String[] pa = updatableDataParameter.split(";");

		ArrayList<String> updatableDataItemList = new ArrayList<String>();

		for (String tmpStr : pa) {
			updatableDataItemList.add(tmpStr);
		}

		if (updatableDataItemList != null
				&& updatableDataItemList.contains("TFR_DTL_SCP")) {
			if (checked) {
				if (checked && (!closed)
						&& updatableDataItemList.contains("TFR_DTL_SCP")) {
					canWriteBaseInfoItems = true;
				}
			} else if ((!checked) && (!closed)) {
				canWriteBaseInfoItems = true;
			}
		} else if ((!checked) && (!closed)) {
		canWriteBaseInfoItems = true;
		}

		// One holder is shared by both permission checks.
		VariantHolder ph = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "SALES_FAIR_VIEW",
				Global.UNKNOWN_ID, ph);
		// Insert, modify and delete all need both the write rule above and SALES_FAIR_MODIFY;
		// viewing needs only SALES_FAIR_VIEW.
		canInsert = canWriteBaseInfoItems
				&& SysUserPaHelper.validate(null, "SALES_FAIR_MODIFY",
						Global.UNKNOWN_ID, ph);
		canModify = canInsert;
		canDelete = canInsert;
	}

	/**
	 * Runs the remote lookups; each record set's slot is what prepared expects: 0 colors, 1
	 * EDITION codes, 2 specs, 3 participant groups, 4 spec groups.
	 */
	@Override
	protected Object prepareData() throws Exception {
		// Key and unique columns start as the full five-column combination; prepared later narrows
		// uniqueColumns through refreshColumnVisibility.
		keyColumns = new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION",
				"SPEC_ID", "PROD_PGP_NUM" };
		uniqueColumns = new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION",
				"SPEC_ID", "PROD_PGP_NUM" };
		refreshWhenOpened = true;

		RecordSet[] pd = new RecordSet[5];

		pd[0] = ColorHelper.getRecordSet();
		pd[1] = SysCodeHelper.getRecordSet("EDITION");
		pd[2] = SpecHelper.getRecordSet();

		VariantHolder result = new VariantHolder();

		result.value = new TransientRecordSet();

		VariantHolder errHolder = new VariantHolder();

		// A new stub on the default consumer's session is made for each call, as in listEntity and
		// flushEntity.
		SalesFair sf = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SalesFair.class);

		// A false return carries its message in errHolder and aborts preparation as a
		// RemoteException.
		if (!sf.listParticipantGroup(tfrNum, null, result, errHolder)) {
			throw new RemoteException((String) errHolder.value);
		}

		pd[3] = (RecordSet) result.value;
		pd[4] = SpecGroupHelper.getRecordSet();

		return pd;
	}

	/**
	 * Loads each lookup data set from its slot in the array built by prepareData, then applies the
	 * multi flags to the grid.
	 */
	@Override
	protected void prepared(Object data) throws Exception {
		RecordSet[] pd = (RecordSet[]) data;

		DataSetHelper.loadFromRecordSet(colorDataSet, pd[0]);
		DataSetHelper.loadFromRecordSet(editionDataSet, pd[1]);
		DataSetHelper.loadFromRecordSet(specDataSet, pd[2]);
		DataSetHelper.loadFromRecordSet(specGroupDataSet, pd[4]);

		RecordSet rs = pd[3];

		// Participant groups are copied row by row, so the data set's structure is taken from the
		// record format and opened first.
		DataSetHelper.loadMetaFromRecordFormat(participantGroupDataSet,
				rs.getFormat());

		participantGroupDataSet.open();

		// Only participant groups of type "PS" are offered for selection
		for (int i = 0; i < rs.recordCount(); i++) {
			if (rs.getRecord(i).getField("PGP_TYPE").getString().equals("PS")) {
				participantGroupDataSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(participantGroupDataSet, rs
						.getRecord(i));
				participantGroupDataSet.post();
			}
		}

		refreshColumnVisibility();
	}

	/**
	 * Class is always required. Each of color, edition and spec is required when its flag is set
	 * and otherwise overwritten with a fixed value, Global.UNKNOWN_ID or '#', so every row of a
	 * single-color fair has the same COLOR_ID. A participant group is always required.
	 */
	@Override
	protected void validateData(ReadWriteRow curRow, ReadRow oldRow)
			throws Exception {
		if (curRow.isNull("PROD_CLS_ID")) { // 所有的都必须输入产品
			throw new ColumnRequiredException(curRow.getColumn("PROD_CLS_CODE"),
					listTable);
		}

		if (!multiColor) {
			curRow.setBigDecimal("COLOR_ID", Global.UNKNOWN_ID);
		} else {
			// Emptiness is tested on the visible code, and the error points the table at
			// COLOR_CODE.
			if (!(curRow.getString("COLOR_CODE").length() != 0)) {
				throw new ColumnRequiredException(curRow.getColumn("COLOR_CODE"),
						listTable);
			}
		}

		if (!multiEdition) {
			// EDITION becomes '#' whenever editions are off, whatever the row held.
			curRow.setString("EDITION", "#");
		} else {
			if (!(curRow.getString("EDITION_DESC").length() != 0)) {
				throw new ColumnRequiredException(
						curRow.getColumn("EDITION_DESC"), listTable);
			}
		}

		if (!multiSpec) {
			curRow.setBigDecimal("SPEC_ID", Global.UNKNOWN_ID);
		} else {
			if (!(curRow.getString("SPEC_CODE").length() != 0)) {
				throw new ColumnRequiredException(
						curRow.getColumn("SPEC_CODE"), listTable);
			}
		}

		// The error names PROD_PGP_NAME, the visible column, though the check is on PROD_PGP_NUM.
		if (curRow.isNull("PROD_PGP_NUM")) {
			throw new ColumnRequiredException(
					curRow.getColumn("PROD_PGP_NAME"), listTable);
		}
	}

	/**
	 * Fetches this fair's scope rows, passing the base frame's parameters through unchanged; a
	 * false return raises its message as a RemoteException.
	 */
	@Override
	protected Object listEntity(Object parameters) throws Exception {
		VariantHolder ph = new VariantHolder();

		ph.value = new TransientRecordSet();

		VariantHolder errHolder = new VariantHolder();

		SalesFair sf = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SalesFair.class);

		if (!sf.listDetailScope(tfrNum, parameters, ph, errHolder)) {
			throw new RemoteException((String) errHolder.value);
		}

		return ph.value;
	}

	/**
	 * Tells the base frame that edits are saved through flushEntity.
	 */
	@Override
	protected boolean isEntityFlushable() {
		return true;
	}

	/**
	 * Sends the base frame's parameters for fair tfrNum to flushDetailScope and returns whatever
	 * the service puts in the holder.
	 */
	@Override
	protected Object flushEntity(Object parameters) throws Exception {
		VariantHolder ph = new VariantHolder();
		VariantHolder errHolder = new VariantHolder();
		SalesFair sf = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SalesFair.class);

		if (!sf.flushDetailScope(tfrNum, parameters, ph, errHolder)) {
			throw new RemoteException((String) errHolder.value);
		}

		return ph.value;
	}

	/**
	 * Opens this frame for the fair on the current row of the parent's data set, which must hold
	 * TFR_NUM, TFR_NAME and the five flag columns; the flags are read here so they are in place
	 * before the frame is shown.
	 */
	public void bindParent(ArrayList<JInternalFrame> parentFrames,
			StorageDataSet theDataSet) {
		tfrNum = theDataSet.getString("TFR_NUM");

		tfrNumField.setText(tfrNum);
		tfrNameField.setText(theDataSet.getString("TFR_NAME"));

		multiColor = BoolStr.getBoolean(theDataSet.getString("MULTI_COLOR"));
		multiEdition = BoolStr
				.getBoolean(theDataSet.getString("MULTI_EDITION"));
		multiSpec = BoolStr.getBoolean(theDataSet.getString("MULTI_SPEC"));
		checked = BoolStr.getBoolean(theDataSet.getString("CHECKED"));
		closed = BoolStr.getBoolean(theDataSet.getString("CLOSED"));

		// The frame joins the caller's list now and leaves it through the close listener set up in
		// the constructor.
		parentFrames.add(this);
		this.parentFrames = parentFrames;

		Workbench.workArea.add(this);
		show();
	}

	/**
	 * '@' selects the number in the DEFAULT_SALES_FAIR_NUMBER parameter. Unlike bindParent, flags
	 * and header come from a fresh SalesFair.get, and no parent list is kept.
	 */
	public void showByNumber(String theNumber) {
		if (theNumber.equals("@")) {
			tfrNum = SysParameterHelper.getValue("DEFAULT_SALES_FAIR_NUMBER");
		} else {
			tfrNum = theNumber;
		}

		VariantHolder ph = new VariantHolder();

		ph.value = new TransientRecordSet();

		VariantHolder errHolder = new VariantHolder();

		SalesFair sf = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SalesFair.class);

		// Any failure here, including an empty result from get, is shown as an error, and the
		// frame is then not shown.
		try {
			if (!sf.get(tfrNum, ph, errHolder)) {
				throw new Exception((String) errHolder.value);
			}

			// All flags and header values come from the first record of the result.
			RecordSet rs = (RecordSet) ph.value;

			multiColor = BoolStr.getBoolean(rs.getRecord(0).getField(
					"MULTI_COLOR").getString());
			multiEdition = BoolStr.getBoolean(rs.getRecord(0).getField(
					"MULTI_EDITION").getString());
			multiSpec = BoolStr.getBoolean(rs.getRecord(0).getField(
					"MULTI_SPEC").getString());
			checked = BoolStr.getBoolean(rs.getRecord(0).getField("CHECKED")
					.getString());
			closed = BoolStr.getBoolean(rs.getRecord(0).getField("CLOSED")
					.getString());
			tfrNumField.setText(rs.getRecord(0).getField("TFR_NUM")
					.getString());
			tfrNameField.setText(rs.getRecord(0).getField("TFR_NAME")
					.getString());

			Workbench.workArea.add(this);
			show();
		} catch (Exception ex) {
			// Errors are shown in a dialog titled with this frame's title.
			JOptionPane.showMessageDialog(null, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

    /**
     * With no product class on the row any product color can be picked; once a class is set, only
     * that class's colors. The pick is kept in colorRecord for the COLOR_ID listener, and the
     * returned code is the column's new value; null leaves the value unchanged.
     */
    private class DataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = dataSet.isNull("PROD_CLS_ID")
                              ? ProductColorSelectDialog.select(SalesFairDetailScopeFrame.this, null,
                        false, false)
                              : ColorInProductSelectDialog.select(SalesFairDetailScopeFrame.this,
                    dataSet.getBigDecimal("PROD_CLS_ID"), false);

            if (rs != null) {
                colorRecord = rs.getRecord(0);

                Variant var = new Variant(Variant.STRING);

                var.setString(colorRecord.getField("COLOR_CODE").getString());

                return var;

            }

            return null;
        }
    }

	/**
	 * Skips null and Global.UNKNOWN_ID. With no dialog record pending, it only asks
	 * ProductColorHelper whether the color belongs to the row's class and fails with its message
	 * if not. For a row with no class yet, the class id, code, name, spec group and, if the data
	 * set has MK_UNIT_PRICE, the list price are copied from the picked record.
	 */
	private class DataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if ((!value.isNull()) && (!value.getBigDecimal().equals(Global.UNKNOWN_ID))) {
				if (colorRecord == null) {
					VariantHolder errHolder = new VariantHolder();

					if (!ProductColorHelper.get(new Object[] {
							dataSet.getBigDecimal("PROD_CLS_ID"),
							value.getBigDecimal() }, null, errHolder)) {
						throw new Exception((String) errHolder.value);
					}
				}

				try {
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID", colorRecord
								.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("SPEC_GRP_ID", colorRecord.getField(
								"SPEC_GRP_ID").getString());
						dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
								"PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", colorRecord.getField(
								"PROD_NAME").getString());
						if (dataSet.hasColumn("MK_UNIT_PRICE") != null) {
							dataSet.setBigDecimal("MK_UNIT_PRICE", colorRecord.getField(
									"LST_PRICE").getNumber());
						}
					}
				}

				finally {
					// Clearing in finally makes a dialog record good for one change only, even
					// when copying fails.
					colorRecord = null;
				}
			}
		}
	}

    /**
     * An empty code clears id, name and spec group. A code that differs from the pending dialog
     * record's code is looked up through ProductClassHelper, and the entered value is replaced by
     * the code on the returned record.
     */
    private class DataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String prodClsCode = value.getString();

			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
			} else {
				// A dialog record whose code still equals the value is used as is, with no lookup.
				if ((productClassRecord == null)
						|| (!productClassRecord.getField("PROD_CLS_CODE").getString()
								.equals(prodClsCode))) {
					VariantHolder result = new VariantHolder();

					result.value = new TransientRecordSet[] {
							new TransientRecordSet(), null };

					VariantHolder errHolder = new VariantHolder();

					if (!ProductClassHelper.get(prodClsCode, true,
							SalesFairDetailScopeFrame.this, result, errHolder)) {
						throw new Exception((String) errHolder.value);
					}

					productClassRecord = ((RecordSet[]) result.value)[0]
							.getRecord(0);

					value.setString(productClassRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				try {
					dataSet.setBigDecimal("PROD_CLS_ID", productClassRecord
							.getField("PROD_CLS_ID").getNumber());
					// An existing color must belong to the new class; if it does not, PROD_CLS_ID
					// is nulled again before the error so the row does not keep the rejected
					// class.
					if ((!dataSet.isNull("COLOR_ID"))
							&& (!dataSet.getBigDecimal("COLOR_ID").equals(Global.UNKNOWN_ID))) {
						VariantHolder errHolder = new VariantHolder();

						if (!ProductColorHelper.get(new Object[] {
								dataSet.getBigDecimal("PROD_CLS_ID"),
								dataSet.getBigDecimal("COLOR_ID") }, null,
								errHolder)) {
							dataSet.setAssignedNull("PROD_CLS_ID");

							throw new Exception((String) errHolder.value);
						}
					}
					// EDITION follows the class, replacing any earlier edition on the row.
					dataSet.setString("PROD_NAME", productClassRecord.getField(
							"PROD_NAME").getString());
					dataSet.setString("EDITION", productClassRecord.getField(
							"EDITION").getString());
					dataSet.setString("SPEC_GRP_ID", productClassRecord.getField(
							"SPEC_GRP_ID").getString());
				} finally {
					// Cleared in finally so a later typed code is looked up rather than matched
					// against an old record.
					productClassRecord = null;
				}
			}
		}
	}

    /**
     * Opens the product class dialog, keeps the first selected record for the change listener and
     * returns its code.
     */
    private class DataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = ProductClassSelectDialog.select(SalesFairDetailScopeFrame.this,
                    null, false, false);

            if (rs != null) {
                productClassRecord = rs.getRecord(0);

                Variant var = new Variant(Variant.STRING);

                var.setString(productClassRecord.getField("PROD_CLS_CODE")
                        .getString());

                return var;
            }

            return null;
        }
    }

    /**
     * An empty code clears every product-derived column. Otherwise the product comes from the
     * pending dialog record or from ProductHelper.getByNumber, and its id, class, spec group,
     * name, color, edition, spec and, when the column exists, list price as MK_UNIT_PRICE are
     * copied onto the row.
     */
    private class DataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
            throws Exception {
            String prodCode = value.getString();

            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("EDITION");
                dataSet.setAssignedNull("SPEC_ID");
            } else {
                // Unlike the class listener, a pending record is used without comparing its code
                // with the value.
                if (productRecord == null) {
                    VariantHolder rcHolder = new VariantHolder();

                    rcHolder.value = new TransientRecordSet();

                    VariantHolder errHolder = new VariantHolder();

                    if (!ProductHelper.getByNumber(prodCode, true,
                                SalesFairDetailScopeFrame.this, rcHolder, errHolder)) {
                        throw new Exception((String) errHolder.value);
                    }

                    productRecord = ((RecordSet) rcHolder.value).getRecord(0);

                    // The typed value is replaced by the code of the product found.
                    value.setString(productRecord.getField("PROD_CODE").getString());
                }

                try {
                    dataSet.setBigDecimal("PROD_ID",
                        productRecord.getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID",
                        productRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE",
                        productRecord.getField("PROD_CLS_CODE").getString());
                    dataSet.setString("SPEC_GRP_ID",
                        productRecord.getField("SPEC_GRP_ID").getString());
                    dataSet.setString("PROD_NAME",
                        productRecord.getField("PROD_NAME").getString());
                    dataSet.setBigDecimal("COLOR_ID",
                        productRecord.getField("COLOR_ID").getNumber());
                    dataSet.setString("EDITION",
                        productRecord.getField("EDITION").getString());
                    dataSet.setBigDecimal("SPEC_ID",
                        productRecord.getField("SPEC_ID").getNumber());
                    if (dataSet.hasColumn("MK_UNIT_PRICE") != null) {
                        dataSet.setBigDecimal("MK_UNIT_PRICE",
                            productRecord.getField("LST_PRICE").getNumber());
                    }
                } finally {
                    productRecord = null;
                }
            }
        }
    }

    /**
     * Opens the product dialog, keeps the first selected record in productRecord and returns its
     * code.
     */
    private class DataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = ProductSelectDialog.select(SalesFairDetailScopeFrame.this,
                    null, false, false);

            if (rs != null) {
                productRecord = rs.getRecord(0);

                Variant var = new Variant(Variant.STRING);

                var.setString(productRecord.getField("PROD_CODE").getString());

                return var;
            }

            return null;
        }
    }

	/**
	 * Runs only for rows with a product class and no product id, since a product row takes its
	 * spec from the product record. A spec other than null or Global.UNKNOWN_ID must share the
	 * row's SPEC_GRP_ID, else the localized MSG_SPEC_NOT_FOUND_IN_GROUP text is raised with the
	 * group name and spec name.
	 */
	private class DataSetSpecIdColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if (!(dataSet.isNull("PROD_ID")) || (dataSet.isNull("PROD_CLS_ID"))) {
				return;
			}
			if ((!value.isNull()) && (!value.getBigDecimal().equals(Global.UNKNOWN_ID))) {
				Record specRecord = SpecHelper.getBySpecId(value
						.getBigDecimal());

				if (!specRecord.getField("SPEC_GRP_ID").getString()
						.equals(dataSet.getString("SPEC_GRP_ID")))
					throw new Exception(MessageFormat.format(resourceBundle.getString(
							"MSG_SPEC_NOT_FOUND_IN_GROUP"), new Object[] {
							dataSet.getString("SPEC_GRP_NAME"),
							specRecord.getField("SPEC_NAME").getString() }));
			}
		}
	}

	/**
	 * Header fields cannot be edited and are filled by bindParent or showByNumber.
	 */
	private JTextField tfrNumField;
	private JLabel tfrNumLabel;
	private JTextField tfrNameField;
	private JLabel tfrNameLabel;

	// 以下定义一些数据模块
	private com.borland.dx.dataset.StorageDataSet colorDataSet;
	/**
	 * editionDataSet holds the EDITION system codes and specDataSet all specs; both are filled in
	 * prepared and serve only as pick-list sources.
	 */
	private com.borland.dx.dataset.StorageDataSet editionDataSet;
	private com.borland.dx.dataset.StorageDataSet specDataSet;
	/**
	 * Filled in prepared with participant groups of type PS only.
	 */
	private com.borland.dx.dataset.StorageDataSet participantGroupDataSet;
	private com.borland.dx.dataset.StorageDataSet specGroupDataSet;

	//保存产品选择和产品分类选择所取的的一些数据
	private Record productRecord = null;
	/**
	 * Each record is set by a custom editor and cleared in finally by the matching change
	 * listener, passing one dialog choice between the two calls.
	 */
	private Record productClassRecord = null;
	private Record colorRecord = null;

	/**
	 * Fair state flags read by checkPrivileges.
	 */
	private boolean checked = false;
	private boolean closed = false;

	//一些初始化时的参数
	private String updatableDataParameter;
	/**
	 * Fair number used by every remote call; set before the frame is shown.
	 */
	private String tfrNum;
	/**
	 * The multi flags choose the visible and unique columns and what validateData requires.
	 */
	private boolean multiColor = false;
	private boolean multiEdition = false;
	private boolean multiSpec = false;

	//由父窗口传入并且在窗口关闭时由本窗口删除
	private ArrayList<JInternalFrame> parentFrames;

	//定义一个本窗口使用的资源库以使用本地化字符串
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(SalesFairDetailScopeFrame.class.getPackage().getName()
					+ ".Res");
}
