/*
 * Builds a two-tab editing panel over DataExpress data sets: a detail grid of product lines and a
 * bxi grid whose rows carry a product class, colour, edition and a per-spec quantity breakdown.
 * The intended order of calls is the constructor, then prepared() with the result of
 * prepareData(), then load() with the loaded records and their deltas, and later getDelta() to
 * collect the edits. load() sets bxiMode from whether a second record set was supplied. That flag
 * decides which grid is editable, which tab is selected and enabled, which buttons work and which
 * grid getDelta reads. Column listeners share the currentProductRecord, currentProductClassRecord
 * and currentColorRecord fields: a picker dialog or key lookup stores a record there, and the
 * change listener that runs next consumes and clears it.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class DocAdjustedPreviewPanel extends JPanel {
	/**
	 * Registers the ancestor listener, builds every data set and component, and then hooks the two
	 * editable sets so that any data change refreshes the buttons and line counts, and every add
	 * or update passes through validateRow.
	 */
	public DocAdjustedPreviewPanel() throws Exception {
		addAncestorListener(new ThisAncestorListener());
		setBounds(0, 0, 500, 300);
		initComponents();
		// This loop must follow initComponents, because detailDataSet and bxiTdDataSet stay null
		// until that method assigns them. The bxi hooks go on the bxiTdDataSet view, which the bxi
		// grid edits, and not on the bxiDataSet storage beneath it.
		for (final StorageDataSet ds : new StorageDataSet[]{detailDataSet, bxiTdDataSet}) {
			ds.addDataChangeListener(new DataChangeAdapter() {
				@Override
				public void dataChanged(final DataChangeEvent e) {
					updateButtonStates();
				}
			});
			ds.addEditListener(new EditAdapter() {
				@Override
				public void adding(final DataSet dataSet, final ReadWriteRow inputRow) throws Exception {
					// While suppressListeners is true, rows are added and updated without the
					// required-field checks in validateRow.
					if (suppressListeners)
						return;
					validateRow(dataSet, inputRow, null);
				}

				@Override
				public void updating(final DataSet dataSet, final ReadWriteRow inputRow, final ReadRow oldRow) throws Exception {
					if (suppressListeners)
						return;
					validateRow(dataSet, inputRow, oldRow);
				}
			});
		}
	}

	/**
	 * Creates the three lookup sets that the pick lists read, defines and opens the detail and bxi
	 * storage sets, and wraps each storage set in a TdDataSet view. It then lays out the two tabs,
	 * each with a toolbar, a grid and a footer. The lookup sets stay empty here and are filled
	 * later by prepared().
	 */
	private void initComponents() throws Exception {
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		detailDataSet = new StorageDataSet();
		// The detail columns hold product identity, class data copied from the chosen product,
		// colour, edition and spec, dates and quantities. The array passed to setColumns below
		// fixes their order in the grid.
		final Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("PRODUCT.PROD_ID");
		final Column prodCodeColumn = new Column();
		// Typing or picking a product code runs DetailDataSetProdCodeColumnChangeListener, which
		// copies the product's class, colour, spec and edition into the row. Custom edit opens the
		// product picker.
		prodCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		prodCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		prodCodeColumn.setCustomEditable(true);
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");
		final Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		final Column prodClsCodeColumn = new Column();
		prodClsCodeColumn.setCustomEditable(true);
		prodClsCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		prodClsCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		prodClsCodeColumn.setVisible(0);
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		final Column prodNameColumn = new Column();
		prodNameColumn.setEditable(false);
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");
		final Column specGrpIdColumn = new Column();
		specGrpIdColumn.setVisible(0);
		specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		final Column qtyDigitColumn = new Column();
		qtyDigitColumn.setVisible(0);
		qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		final Column colorIdColumn = new Column();
		colorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("PRODUCT.COLOR_ID");
		final Column colorCodeColumn = new Column();
		colorCodeColumn.setCustomEditable(true);
		colorCodeColumn.setVisible(0);
		colorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		// The pick list finds the row's COLOR_ID in colorDataSet and shows its COLOR_CODE. The
		// colour name, spec columns and edition description below are resolved the same way from
		// their own lookup sets.
		colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		colorCodeColumn.setModel("COLOR.COLOR_CODE");
		final Column colorNameColumn = new Column();
		colorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		colorNameColumn.setModel("COLOR.COLOR_NAME");
		colorNameColumn.setEditable(false);
		final Column specIdColumn = new Column();
		specIdColumn.setScale(0);
		specIdColumn.setVisible(0);
		specIdColumn.setModel("PRODUCT.SPEC_ID");
		final Column specCodeColumn = new Column();
		specCodeColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		specCodeColumn.setVisible(0);
		specCodeColumn.setModel("SPEC.SPEC_CODE");
		final Column specNumColumn = new Column();
		specNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		specNumColumn.setVisible(0);
		specNumColumn.setModel("SPEC.SPEC_NUM");
		final Column specNameColumn = new Column();
		specNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		specNameColumn.setModel("SPEC.SPEC_NAME");
		specNameColumn.setEditable(false);
		final Column editionColumn = new Column();
		editionColumn.setModel("PRODUCT.EDITION");
		editionColumn.setVisible(0);
		final Column editionDescColumn = new Column();
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		editionDescColumn.setEditable(false);
		// Here the row's EDITION is matched against the CODE column of editionDataSet, and the
		// matching DESCRIPTION is shown.
		editionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
		final Column reqdDateColumn = new Column();
		reqdDateColumn.setModel("PSC_DTL.REQD_DATE");
		final Column delivQtyColumn = new Column();
		delivQtyColumn.setEditable(false);
		delivQtyColumn.setModel("PSC_DTL.DELIV_QTY");
		final Column rcvQtyColumn = new Column();
		rcvQtyColumn.setEditable(false);
		rcvQtyColumn.setModel("PSC_DTL.RCV_QTY");
		// The QTY change listener rounds each entered quantity to the row's QTY_DIGIT scale.
		final Column qtyColumn = new Column();
		qtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		qtyColumn.setModel("COL_MDL.DEC_QTY");
		// The column is renamed to QTY after its model is set. The listeners, validateRow, the
		// aggregate and the key configuration all refer to it by this name.
		qtyColumn.setColumnName("QTY");
		final Column qtySumColumn = new Column();
		qtySumColumn.setModel("COL_MDL.DEC_QTY");
		qtySumColumn.setColumnName("QTY_SUM");
		// The aggregate has no grouping columns, so QTY_SUM sums QTY over every row. The footer
		// label reads this total.
		qtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		qtySumColumn.setCalcType(CalcType.AGGREGATE);
		final Column remarksColumn = new Column();
		remarksColumn.setModel("PSC_DTL.REMARKS");
		// The order of this array is the order of the columns in the detail grid.
		detailDataSet.setColumns(new Column[]{prodIdColumn, prodCodeColumn, prodClsIdColumn, prodClsCodeColumn, prodNameColumn, specGrpIdColumn, qtyDigitColumn, colorIdColumn, colorCodeColumn, colorNameColumn, editionColumn, editionDescColumn, reqdDateColumn, delivQtyColumn, rcvQtyColumn, specIdColumn, specCodeColumn, specNumColumn, specNameColumn, qtyColumn, qtySumColumn, remarksColumn});
		// The set is opened only after all columns are assigned. Opening it earlier would fix the
		// structure without them.
		detailDataSet.open();
		bxiDataSet = new StorageDataSet();
		final Column bxiProdIdColumn = new Column();
		bxiProdIdColumn.setVisible(0);
		bxiProdIdColumn.setModel("PRODUCT.PROD_ID");
		final Column bxiProdCodeColumn = new Column();
		bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		bxiProdCodeColumn.setCustomEditable(true);
		bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		final Column bxiProdClsIdColumn = new Column();
		bxiProdClsIdColumn.setVisible(0);
		bxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		final Column bxiProdClsCodeColumn = new Column();
		bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		bxiProdClsCodeColumn.setCustomEditable(true);
		bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		final Column bxiProdNameColumn = new Column();
		bxiProdNameColumn.setEditable(false);
		bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
		final Column bxiSpecGrpIdColumn = new Column();
		bxiSpecGrpIdColumn.setVisible(0);
		bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		final Column bxiQtyDigitColumn = new Column();
		bxiQtyDigitColumn.setVisible(0);
		bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		final Column bxiColorIdColumn = new Column();
		bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		bxiColorIdColumn.setModel("COLOR.COLOR_ID");
		bxiColorIdColumn.setVisible(0);
		final Column bxiColorCodeColumn = new Column();
		bxiColorCodeColumn.setCustomEditable(true);
		bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		bxiColorCodeColumn.setVisible(0);
		bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
		final Column bxiColorNameColumn = new Column();
		bxiColorNameColumn.setEditable(false);
		bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
		final Column bxiEditionColumn = new Column();
		bxiEditionColumn.setModel("PROD_CLS.EDITION");
		bxiEditionColumn.setVisible(0);
		final Column bxiEditionDescColumn = new Column();
		bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		bxiEditionDescColumn.setEditable(false);
		bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
		final Column egnStrColumn = new Column();
		egnStrColumn.setVisible(0);
		egnStrColumn.setModel("EGN_TBL.EGN_STR");
		// SAT_ID and SAT_NUM are filled when a SAT number is chosen in the bxi view. validateRow
		// clears them when the row's quantities no longer produce the stored EGN_STR.
		final Column satIdColumn = new Column();
		satIdColumn.setVisible(0);
		satIdColumn.setModel("PSC_BXI.SAT_ID");
		final Column satNumColumn = new Column();
		satNumColumn.setModel("SAT.SAT_NUM");
		final Column bxiUnitCodeColumn = new Column();
		bxiUnitCodeColumn.setEditable(false);
		bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
		final Column bxiUnitNameColumn = new Column();
		bxiUnitNameColumn.setEditable(false);
		bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
		final Column unitQtyColumn = new Column();
		unitQtyColumn.setVisible(0);
		unitQtyColumn.setModel("SAT.UNIT_QTY");
		unitQtyColumn.setColumnName("UNIT_QTY");
		final Column bxiReqdDateColumn = new Column();
		bxiReqdDateColumn.setModel("PSC_BXI.REQD_DATE");
		final Column delivBoxColumn = new Column();
		delivBoxColumn.setEditable(false);
		delivBoxColumn.setModel("PSC_BXI.DELIV_BOX");
		final Column rcvBoxColumn = new Column();
		rcvBoxColumn.setEditable(false);
		rcvBoxColumn.setModel("PSC_BXI.RCV_BOX");
		// BOX is the required per-row count in the bxi grid. BOX_SUM below totals it for the
		// footer.
		final Column boxColumn = new Column();
		boxColumn.setModel("COL_MDL.BOX");
		final Column bxiSpecIdColumn = new Column();
		bxiSpecIdColumn.setVisible(0);
		bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		final Column bxiSpecCodeColumn = new Column();
		bxiSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		bxiSpecCodeColumn.setVisible(0);
		bxiSpecCodeColumn.setModel("SPEC.SPEC_CODE");
		final Column bxiSpecNumColumn = new Column();
		bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		bxiSpecNumColumn.setVisible(0);
		bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
		final Column bxiSpecNameColumn = new Column();
		bxiSpecNameColumn.setEditable(false);
		bxiSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		bxiSpecNameColumn.setModel("SPEC.SPEC_NAME");
		final Column bxiQtyColumn = new Column();
		bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		bxiQtyColumn.setModel("COL_MDL.DEC_QTY");
		bxiQtyColumn.setColumnName("QTY");
		// This column sums BOX, not QTY, and uses an integer model, so the bxi footer shows a
		// whole-number total.
		final Column boxSumColumn = new Column();
		boxSumColumn.setModel("COL_MDL.INT_QTY");
		boxSumColumn.setColumnName("BOX_SUM");
		boxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
		boxSumColumn.setCalcType(CalcType.AGGREGATE);
		final Column bxiRemarksColumn = new Column();
		bxiRemarksColumn.setModel("PSC_BXI.REMARKS");
		bxiDataSet.setColumns(new Column[]{bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn, bxiProdClsCodeColumn, bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn, bxiColorIdColumn, bxiColorCodeColumn, bxiColorNameColumn, bxiEditionColumn, bxiEditionDescColumn, egnStrColumn, satIdColumn, satNumColumn, bxiUnitCodeColumn, bxiUnitNameColumn, unitQtyColumn, bxiReqdDateColumn, delivBoxColumn, rcvBoxColumn, boxColumn, bxiSpecIdColumn, bxiSpecCodeColumn, bxiSpecNumColumn, bxiSpecNameColumn, bxiQtyColumn, boxSumColumn, bxiRemarksColumn});
		bxiDataSet.open();
		// The bxi grid binds to the bxiTdDataSet view rather than to bxiDataSet. The detail grid
		// binds to detailDataSet directly until the spread checkbox switches it to
		// detailTdDataSet.
		detailTdDataSet = new TdDataSet();
		detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
		detailTdDataSet.setDataSet(detailDataSet);
		// The bxi view gets three listeners. The load-row listener fills COLOR_CODE and the
		// quantities of each loaded row, the key validator reuses the detail product lookup, and
		// the column listener handles SAT_NUM.
		bxiTdDataSet = new TdDataSet();
		bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiTdDataSet.setDataSet(bxiDataSet);
		setLayout(new BorderLayout());
		tabbedPane = new JTabbedPane();
		add(tabbedPane, BorderLayout.CENTER);
		detailPanel = new JPanel();
		detailPanel.setLayout(new BorderLayout());
		tabbedPane.addTab(DataModel.getDefault().getCaption("DETAIL_INFO"), null, detailPanel, null);
		detailToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("DETAIL")));
		detailPanel.add(detailToolBar, BorderLayout.NORTH);
		spreadCheckBox = new JCheckBox();
		// Toggling this checkbox switches the detail grid between detailDataSet and the
		// detailTdDataSet view.
		spreadCheckBox.addItemListener(new DetailSpreadedCheckItemListener());
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		newDetailButton = new JButton();
		newDetailButton.addActionListener(new NewDetailButtonActionListener());
		newDetailButton.setIcon(new ImageIcon(DocAdjustedPreviewPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
		newDetailButton.setToolTipText(DataModel.getDefault().getCaption("NEW_LINE"));
		detailToolBar.add(newDetailButton);
		batchDetailButton = new JButton();
		batchDetailButton.addActionListener(new BatchDetailButtonActionListener());
		batchDetailButton.setIcon(new ImageIcon(DocAdjustedPreviewPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
		batchDetailButton.setToolTipText(DataModel.getDefault().getCaption("NEW_LINES"));
		detailToolBar.add(batchDetailButton);
		deleteDetailButton = new JButton();
		deleteDetailButton.addActionListener(new DeleteDetailButtonActionListener());
		deleteDetailButton.setIcon(new ImageIcon(DocAdjustedPreviewPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
		deleteDetailButton.setToolTipText(DataModel.getDefault().getCaption("DELETE_LINE"));
		detailToolBar.add(deleteDetailButton);
		clearDetailButton = new JButton();
		clearDetailButton.addActionListener(new ClearDetailButtonActionListener());
		clearDetailButton.setIcon(new ImageIcon(DocAdjustedPreviewPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
		clearDetailButton.setToolTipText(DataModel.getDefault().getCaption("CLEAR_LINES"));
		detailToolBar.add(clearDetailButton);
		detailToolBar.addSeparator();
		detailToolBar.add(spreadCheckBox);
		detailToolSpacer = new JPanel();
		detailToolBar.add(detailToolSpacer);
		refreshDetailButton = new JButton();
		refreshDetailButton.addActionListener(new RefreshDetailButtonActionListener());
		refreshDetailButton.setIcon(new ImageIcon(DocAdjustedPreviewPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
		refreshDetailButton.setToolTipText(DataModel.getDefault().getCaption("REFRESH"));
		refreshDetailButton.setEnabled(false);
		detailToolBar.add(refreshDetailButton);
		detailScrollPane = new TableScrollPane();
		detailPanel.add(detailScrollPane);
		detailTable = new JdbTable();
		detailTable.setName("detailTable");
		detailScrollPane.setViewportView(detailTable);
		// The preferred size scales with the row height. For example, a row height of 16 pixels
		// gives a 480 by 320 pixel viewport, that is 30 by 20 rows.
		detailScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 20));
		detailTable.setDataSet(detailDataSet);
		detailFooterPanel = new JPanel();
		detailPanel.add(detailFooterPanel, BorderLayout.SOUTH);
		final GridBagLayout _detailFooterPanelLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gutters. The filler in column 3 has weightx 1.0, so it
		// absorbs spare width and pushes the line count to the right edge while the total stays on
		// the left.
		_detailFooterPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
		_detailFooterPanelLayout.rowHeights = new int[]{5, 0, 5};
		detailFooterPanel.setLayout(_detailFooterPanelLayout);
		detailQtyTitleLabel = new JLabel(DataModel.getDefault().getLabel("TTL_QTY"));
		detailFooterPanel.add(detailQtyTitleLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailQtySumLabel = new JdbLabel();
		// Bound to the QTY_SUM aggregate, so the label follows the detail total. The initial "0"
		// only shows until the data set supplies a value.
		detailQtySumLabel.setDataSet(detailDataSet);
		detailQtySumLabel.setColumnName("QTY_SUM");
		detailQtySumLabel.setText("0");
		detailFooterPanel.add(detailQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailFillerPanel = new JPanel();
		detailFooterPanel.add(detailFillerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailLineCountTitleLabel = new JLabel(DataModel.getDefault().getLabel("LINE_COUNT"));
		detailFooterPanel.add(detailLineCountTitleLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailLineCountLabel = new JLabel("0");
		detailFooterPanel.add(detailLineCountLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiPanel = new JPanel();
		bxiPanel.setLayout(new BorderLayout());
		tabbedPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);
		bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
		bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
		newBxiButton = new JButton();
		newBxiButton.addActionListener(new NewBxiButtonActionListener());
		newBxiButton.setIcon(new ImageIcon(DocAdjustedPreviewPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
		newBxiButton.setToolTipText(DataModel.getDefault().getCaption("NEW_LINE"));
		bxiToolBar.add(newBxiButton);
		deleteBxiButton = new JButton();
		deleteBxiButton.addActionListener(new DeleteBxiButtonActionListener());
		deleteBxiButton.setIcon(new ImageIcon(DocAdjustedPreviewPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
		deleteBxiButton.setToolTipText(DataModel.getDefault().getCaption("DELETE_LINE"));
		bxiToolBar.add(deleteBxiButton);
		clearBxiButton = new JButton();
		clearBxiButton.addActionListener(new ClearBxiButtonActionListener());
		clearBxiButton.setIcon(new ImageIcon(DocAdjustedPreviewPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
		clearBxiButton.setToolTipText(DataModel.getDefault().getCaption("CLEAR_LINES"));
		bxiToolBar.add(clearBxiButton);
		bxiScrollPane = new TableScrollPane();
		bxiPanel.add(bxiScrollPane);
		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");
		bxiScrollPane.setViewportView(bxiTable);
		bxiScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30, bxiTable.getRowHeight() * 20));
		// Editing, deleting and the line count on this tab all go through bxiTdDataSet. The
		// storage set bxiDataSet is reached only through the view.
		bxiTable.setDataSet(bxiTdDataSet);
		bxiFooterPanel = new JPanel();
		bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
		final GridBagLayout _bxiFooterPanelLayout = new GridBagLayout();
		_bxiFooterPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
		_bxiFooterPanelLayout.rowHeights = new int[]{5, 0, 5};
		bxiFooterPanel.setLayout(_bxiFooterPanelLayout);
		// The caption of the BOX column model is inserted into the TOTAL_VALUE label pattern.
		bxiTotalLabel = new JLabel(MessageFormat.format(DataModel.getDefault().getLabel("TOTAL_VALUE"), DataModel.getDefault().getCaption("COL_MDL.BOX")));
		bxiFooterPanel.add(bxiTotalLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiQtySumLabel = new JdbLabel();
		bxiQtySumLabel.setText("0");
		bxiQtySumLabel.setDataSet(bxiDataSet);
		bxiQtySumLabel.setColumnName("BOX_SUM");
		bxiFooterPanel.add(bxiQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiFillerPanel = new JPanel();
		bxiFooterPanel.add(bxiFillerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiLineCountTitleLabel = new JLabel(DataModel.getDefault().getLabel("LINE_COUNT"));
		bxiFooterPanel.add(bxiLineCountTitleLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiLineCountLabel = new JLabel("0");
		bxiFooterPanel.add(bxiLineCountLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Gathers the lookup data as a six-element array in a fixed order: spec values, spec captions,
	 * the default spec number, colour records, spec records and EDITION system codes. prepared()
	 * casts each element by this position, so the two methods must change together.
	 */
	public Object prepareData() throws Exception {
		return new Object[]{SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(), SpecHelper.getDefaultSpecNumber(), ColorHelper.getRecordSet(), SpecHelper.getRecordSet(), SysCodeHelper.getRecordSet("EDITION")};
	}

	/**
	 * Configures the key and value columns of both TdDataSet views, gives each view the expanded
	 * key SPEC_NUM with its values, captions and default, and loads the three lookup sets. It must
	 * run before load(), because the views and pick lists depend on this state.
	 */
	public void prepared(Object obj) {
		Object[] data = (Object[]) obj;

		// The key-column strings use the TdDataSet's own syntax. The bxi configuration below adds
		// the unit, EGN_STR and box columns to these same groups.
		detailTdDataSet.setKeyColumns(new String[]{"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE", "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=REMARKS"});
		detailTdDataSet.setValueColumns(new String[]{"QTY=#S", "DELIV_QTY=#S", "RCV_QTY=#S"});
		detailTdDataSet.setEnabledValueColumns(new String[]{"QTY"});
		// Both views receive the same spec value list, caption map and default from prepareData,
		// so the per-spec columns of the two grids match.
		detailTdDataSet.setExpandedKeyValues((ArrayList) data[0]);
		detailTdDataSet.setExpandedKeyCaptions((HashMap) data[1]);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue((Variant) data[2]);

		bxiTdDataSet.setKeyColumns(new String[]{"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;BXI_UNIT_CODE;BXI_UNIT_NAME", "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC", "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=BOX;DELIV_BOX;RCV_BOX;REMARKS"});
		bxiTdDataSet.setValueColumns(new String[]{"QTY=#S"});
		bxiTdDataSet.setEnabledValueColumns(new String[]{"QTY"});
		bxiTdDataSet.setExpandedKeyValues((ArrayList) data[0]);
		bxiTdDataSet.setExpandedKeyCaptions((HashMap) data[1]);
		bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
		bxiTdDataSet.setDefaultExpandedKeyValue((Variant) data[2]);

		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) data[3]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) data[4]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) data[5]);
		// doClick toggles the checkbox from unselected to selected and fires
		// DetailSpreadedCheckItemListener. The detail grid therefore starts on the detailTdDataSet
		// view, just as if the user had ticked it.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED")))
			spreadCheckBox.doClick();
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Only one grid is editable at a time. With editable true and bxiMode true, the detail grid is
	 * read-only and the bxi grid is editable; with bxiMode false it is the other way round. Button
	 * states are recomputed by updateButtonStates, not here.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		detailTable.setEditable(editable && !bxiMode);
		bxiTable.setEditable(editable && bxiMode);
	}

	public boolean isBxiUnitVisible() {
		return bxiUnitVisible;
	}

	/**
	 * Shows the two unit columns of the bxi view when the flag is true (visibility 1) and sets
	 * visibility 0 otherwise.
	 */
	public void setBxiUnitVisible(boolean bxiUnitVisible) {
		this.bxiUnitVisible = bxiUnitVisible;
		bxiTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(bxiUnitVisible ? 1 : 0);
		bxiTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(bxiUnitVisible ? 1 : 0);
	}

	/**
	 * Besides column visibility, reqdDateVisible controls whether load() copies a non-null
	 * REQD_DATE from the delta records into the merged rows.
	 */
	public void setReqdDateVisible(boolean visible) {
		reqdDateVisible = visible;

		detailDataSet.getColumn("REQD_DATE").setVisible(visible ? 1 : 0);
		detailDataSet.getColumn("REQD_DATE").setVisible(visible ? 1 : 0);
		// The bxi view's column is changed only when bxiMode is already set. Call this after
		// load() for the change to reach the bxi grid.
		if (bxiMode) {
			bxiTdDataSet.getColumn("REQD_DATE").setVisible(visible ? 1 : 0);
			bxiTdDataSet.getColumn("REQD_DATE").setVisible(visible ? 1 : 0);
		}
	}

	/**
	 * Expects data[0] and delta[0] to be non-null, and delta[1] to be non-null whenever data[1]
	 * is. The merged detail rows replace detailDataSet's contents. In bxi mode the merged bxi rows
	 * replace the bxi view's contents as well. Afterwards the method indexes the rows, selects and
	 * enables the tabs, reapplies editability and refreshes the buttons.
	 */
	public void load(RecordSet[] data, RecordSet[] delta) {
		// A second record set that is present and non-null switches the panel into bxi mode for
		// this load.
		bxiMode = data.length > 1 && data[1] != null;

		// Merge the delta records into a copy of the loaded data: quantities are added, remarks replaced.
		RecordSet detailData = data[0];
		RecordSet detailDelta = delta[0];
		RecordSet combinedDetailDelta = new RecordSet();
		try {
			RecordSetHelper.loadFromRecordSet(combinedDetailDelta, detailData);
		} catch (InterruptedException ex) {
		}
		// Matching rows are found in detailData, and the index is then used on
		// combinedDetailDelta. This works because the copy keeps detailData's row order and new
		// rows are only appended after those rows.
		for (int deltaRow = 0; deltaRow < detailDelta.recordCount(); deltaRow++) {
			// PROD_ID is the only match key for detail rows.
			int row = detailData.locate(0, "PROD_ID", detailDelta.getRecord(deltaRow).getField("PROD_ID").getNumber(), 0);
			if (row < 0) {
				Record rec = combinedDetailDelta.append();
				rec.copyFrom(detailDelta.getRecord(deltaRow), null);
				rec.post();
			} else {
				// For example, a loaded QTY of 10 and a delta QTY of -3 give 7. The delta's
				// REMARKS then replace the loaded remarks, even when the delta's remarks are
				// empty.
				combinedDetailDelta.getRecord(row).getField("QTY").setNumber(
					combinedDetailDelta.getRecord(row).getField("QTY").getNumber().add(
						detailDelta.getRecord(deltaRow).getField("QTY").getNumber()));
				combinedDetailDelta.getRecord(row).getField("REMARKS").setString(
					detailDelta.getRecord(deltaRow).getField("REMARKS").getString());
				// A null delta date leaves the loaded REQD_DATE in place. With reqdDateVisible
				// false, dates are never taken from the delta.
				if (reqdDateVisible && !detailDelta.getRecord(deltaRow).getField("REQD_DATE").isNull())
					combinedDetailDelta.getRecord(row).getField("REQD_DATE").setDate(
						detailDelta.getRecord(deltaRow).getField("REQD_DATE").getDate());
			}
		}
		// Emptying the set first keeps rows from an earlier load() out of the new contents.
		detailDataSet.empty();
		DataSetHelper.loadFromRecordSet(detailDataSet, combinedDetailDelta);
		// mergeChanges(false) folds the just-loaded rows into the set's baseline, so they are not
		// held as pending inserts.
		detailDataSet.mergeChanges(false);

		// bxi rows merge on four keys: PROD_CLS_ID, COLOR_ID, EDITION and EGN_STR. Unlike the
		// detail merge, the lookup runs against the combined copy itself.
		if (bxiMode) {
			RecordSet bxiData = data[1];
			RecordSet bxiDelta = delta[1];
			RecordSet combinedBxiDelta = new RecordSet();
			try {
				RecordSetHelper.loadFromRecordSet(combinedBxiDelta, bxiData);
			} catch (InterruptedException ex1) {
			}
			for (int deltaRow = 0; deltaRow < bxiDelta.recordCount(); deltaRow++) {
				int row = combinedBxiDelta.locate(0, new String[]{"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, new Object[]{
					bxiDelta.getRecord(deltaRow).getField("PROD_CLS_ID").getNumber(),
					bxiDelta.getRecord(deltaRow).getField("COLOR_ID").getNumber(),
					bxiDelta.getRecord(deltaRow).getField("EDITION").getString(),
					bxiDelta.getRecord(deltaRow).getField("EGN_STR").getString()}, 0);
				if (row < 0) {
					Record rec = combinedBxiDelta.append();
					rec.copyFrom(bxiDelta.getRecord(deltaRow), null);
					rec.post();
				} else {
					// BOX counts are added and REMARKS replaced, in the same way as QTY and
					// REMARKS in the detail merge.
					combinedBxiDelta.getRecord(row).getField("BOX").setNumber(combinedBxiDelta.getRecord(row).getField("BOX").getNumber().add(bxiDelta.getRecord(deltaRow).getField("BOX").getNumber()));
					combinedBxiDelta.getRecord(row).getField("REMARKS").setString(bxiDelta.getRecord(deltaRow).getField("REMARKS").getString());
					if (reqdDateVisible && !bxiDelta.getRecord(deltaRow).getField("REQD_DATE").isNull()) {
						combinedBxiDelta.getRecord(row).getField("REQD_DATE").setDate(bxiDelta.getRecord(deltaRow).getField("REQD_DATE").getDate());
					}
				}
			}
			// Both the storage set and its view are emptied, and the merged rows are then loaded
			// through the view, not into bxiDataSet.
			bxiDataSet.empty();
			bxiTdDataSet.empty();
			DataSetHelper.loadFromRecordSet(bxiTdDataSet, combinedBxiDelta);
		}

		// The single false entry in the boolean array sorts PROD_CODE ascending, and the default
		// locale drives string comparison.
		SortDescriptor sortBy = new SortDescriptor("UIDX$", new String[]{"PROD_CODE"}, new boolean[1], Locale.getDefault().toString(), 3);
		// Any index with the same descriptor is dropped before the index is added, so each load
		// rebuilds the index over the new rows instead of adding a second one.
		detailDataSet.dropIndex(sortBy, null);
		detailDataSet.addIndex(sortBy, null);

		if (bxiMode) {
			SortDescriptor sortBy1 = new SortDescriptor("UIDX$", new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"}, new boolean[4], Locale.getDefault().toString(), 3);
			bxiTdDataSet.dropIndex(sortBy1, null);
			bxiTdDataSet.addIndex(sortBy1, null);
		}

		// The tab that is selected and enabled follows the mode. In detail mode the bxi tab stays
		// visible but is disabled.
		if (bxiMode) {
			tabbedPane.setSelectedComponent(bxiPanel);
		} else {
			tabbedPane.setSelectedComponent(detailPanel);
		}
		tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(bxiPanel), bxiMode);
		// Editability is reapplied because the new bxiMode may have changed which grid may be
		// edited.
		setEditable(editable);
		// When a grid has rows, this moves it to its current row again so its cursor is
		// re-established on the reloaded rows. Empty sets are skipped.
		if (detailTable.getDataSet().getRowCount() > 0)
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
		if (bxiMode && bxiTdDataSet.getRowCount() > 0)
			bxiTdDataSet.goToRow(bxiTdDataSet.getRow());

		// The buttons are refreshed explicitly at the end, after the mode, the tabs and the grid
		// bindings have all changed.
		updateButtonStates();
	}

	/**
	 * Returns the changes from one grid only: from the bxi view in bxi mode, otherwise from
	 * detailDataSet. Each call fills a fresh DeltaRecordSet.
	 */
	public DeltaRecordSet getDelta() {
		DeltaRecordSet detailDelta = new DeltaRecordSet();
		if (bxiMode) {
			// Posting a row that is still being edited first makes sure it is included in the
			// saved delta.
			if (bxiTdDataSet.isEditing())
				bxiTdDataSet.post();
			DataSetHelper.saveToDeltaRecordSet(bxiTdDataSet, detailDelta);
		} else {
			if (detailDataSet.isEditing())
				detailDataSet.post();
			DataSetHelper.saveToDeltaRecordSet(detailDataSet, detailDelta);
		}
		return detailDelta;
	}

	/**
	 * Enables each button from the editable flag, the mode and the row counts. For example, with
	 * editable true, bxiMode false and an empty detail set, New and Batch are enabled while Delete
	 * and Clear are disabled. Clear always follows Delete.
	 */
	private void updateButtonStates() {
		newDetailButton.setEnabled(editable && !bxiMode);
		batchDetailButton.setEnabled(editable && !bxiMode);
		// A new row that is being edited counts as deletable even while the row count is still 0.
		deleteDetailButton.setEnabled(editable && !bxiMode && (detailTable.getDataSet().isEditingNewRow() || detailTable.getDataSet().getRowCount() > 0));
		clearDetailButton.setEnabled(deleteDetailButton.isEnabled());
		// Refresh rebuilds the detail rows from the bxi rows, so it is offered only in bxi mode.
		refreshDetailButton.setEnabled(editable && bxiMode);
		newBxiButton.setEnabled(editable && bxiMode);
		deleteBxiButton.setEnabled(editable && bxiMode && (bxiTable.getDataSet().isEditingNewRow() || bxiTable.getDataSet().getRowCount() > 0));
		clearBxiButton.setEnabled(deleteBxiButton.isEnabled());
		// The counts come from whatever set each grid is bound to. For the detail grid that is the
		// view when spread is on.
		detailLineCountLabel.setText(Integer.toString(detailTable.getDataSet().getRowCount()));
		bxiLineCountLabel.setText(Integer.toString(bxiTable.getDataSet().getRowCount()));
	}

	/**
	 * Throws ColumnRequiredException, naming the column and the grid, when a required value is
	 * missing. For bxi rows it also recomputes the EGN_STR from SPEC_GRP_ID and the QTY columns,
	 * copies QTY$SUM into UNIT_QTY, and clears the SAT link when the string has changed.
	 */
	private void validateRow(DataSet dataSet, ReadWriteRow inputRow, ReadRow oldRow) throws Exception {
		// Detail rows need a non-empty PROD_CODE and a non-null QTY.
		if (dataSet == detailDataSet) {
			if (inputRow.getString("PROD_CODE").length() == 0)
				throw new ColumnRequiredException(inputRow.getColumn("PROD_CODE"), detailTable);
			if (inputRow.isNull("QTY"))
				throw new ColumnRequiredException(inputRow.getColumn("QTY"), detailTable);
		} else if (dataSet == bxiTdDataSet) {
			// bxi rows need a class code, a colour, a BOX count and at least one quantity that
			// yields a non-empty EGN_STR.
			if (inputRow.getString("PROD_CLS_CODE").length() == 0)
				throw new ColumnRequiredException(inputRow.getColumn("PROD_CLS_CODE"), bxiTable);
			// COLOR_ID is the value checked, but the error names COLOR_CODE.
			if (inputRow.isNull("COLOR_ID"))
				throw new ColumnRequiredException(inputRow.getColumn("COLOR_CODE"), bxiTable);
			if (inputRow.isNull("BOX"))
				throw new ColumnRequiredException(inputRow.getColumn("BOX"), bxiTable);
			// An empty result means the computed string is empty. The row is then rejected as a
			// missing EGN_STR.
			String eigenStr = SpecHelper.calculateEigenString(inputRow, "SPEC_GRP_ID", "QTY");
			if (eigenStr.length() == 0)
				throw new ColumnRequiredException(inputRow.getColumn("EGN_STR"), bxiTable);
			inputRow.setBigDecimal("UNIT_QTY", inputRow.getBigDecimal("QTY$SUM"));
			// The stored string is passed through stripEigenStringOwner before it is compared with
			// the freshly computed one.
			boolean eigenStringModified = !SpecHelper.stripEigenStringOwner(inputRow.getString("EGN_STR")).equals(eigenStr);
			// When the quantities no longer match the string of the chosen SAT, the SAT_ID and
			// SAT_NUM link is dropped before the new string is written.
			if (!inputRow.isNull("SAT_ID") && eigenStringModified) {
				inputRow.setAssignedNull("SAT_ID");
				inputRow.setAssignedNull("SAT_NUM");
			}
			if (eigenStringModified)
				inputRow.setString("EGN_STR", eigenStr);
		}
	}

	/**
	 * While the panel sits in a window hierarchy, errors from the two editable sets go to
	 * DataSetExceptionAdapter's default adapter for the top-level window. Removal deregisters both
	 * sets again.
	 */
	private class ThisAncestorListener implements AncestorListener {
		public void ancestorAdded(final AncestorEvent e) {
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new DataSet[]{detailDataSet, bxiTdDataSet}, getTopLevelAncestor());
		}

		public void ancestorMoved(final AncestorEvent e) {
		}

		public void ancestorRemoved(final AncestorEvent e) {
			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new DataSet[]{detailDataSet, bxiTdDataSet});
		}
	}

	/**
	 * Posts any pending detail edit first, then rebinds the detail grid: to detailTdDataSet when
	 * the box is selected, to detailDataSet when it is not.
	 */
	private class DetailSpreadedCheckItemListener implements ItemListener {
		public void itemStateChanged(final ItemEvent e) {
			// If the post fails, the checkbox state is flipped back so it still matches the
			// current binding. The error then goes to the DataSetException listeners, or is
			// rethrown when none are registered.
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException dse) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(detailDataSet, detailTable, dse));
				else
					throw dse;
				return;
			}
			if (spreadCheckBox.isSelected()) {
				detailTdDataSet.setDataSet(detailDataSet);
				// Setting the grid's data set to null first detaches the grid before it is bound
				// to the view.
				detailTable.setDataSet(null);
				detailTable.setDataSet(detailTdDataSet);
			} else {
				// Detaching the view from detailDataSet leaves the grid working directly on the
				// storage set.
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
			}
			// The grid is re-navigated to its current row so the cursor is valid in the newly
			// bound set.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			updateButtonStates();
		}
	}

	/**
	 * Lets the user pick several products and appends one detail row for each, with QTY 1. For
	 * example, picking three products adds three rows and raises QTY_SUM by 3.
	 */
	private class BatchDetailButtonActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			// A null result means the dialog returned nothing, and the method leaves the data
			// untouched.
			final RecordSet rs = ProductSelectDialog.select(DocAdjustedPreviewPanel.this, null, true, false);

			if (rs == null)
				return;

			// A new row that has no product yet is cancelled rather than posted, so it is not
			// rejected as missing PROD_CODE.
			if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID"))
				detailDataSet.cancel();
			else
				detailDataSet.post();
			// last() followed by insertRow(false) places each new row after the current last row,
			// so the picked products are appended in dialog order.
			detailDataSet.last();
			for (int i = 0; i < rs.recordCount(); i++) {
				// The picked record is placed in currentProductRecord before PROD_CODE is set. The
				// PROD_CODE change listener then fills the row from it without a second lookup,
				// and clears it afterwards.
				currentProductRecord = rs.getRecord(i);
				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE", currentProductRecord.getField("PROD_CODE").getString());
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		}
	}

	/**
	 * Starts a new, empty row after the last detail row. It is posted later through the usual edit
	 * path.
	 */
	private class NewDetailButtonActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			detailDataSet.last();
			detailDataSet.insertRow(false);
		}
	}

	/**
	 * Acts on whichever set the detail grid shows, which may be the view. It falls back to
	 * detailDataSet when the grid has no set, and does nothing when the set is closed, or empty
	 * with no new row.
	 */
	private class DeleteDetailButtonActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			DataSet detailDataSet = detailTable.getDataSet();
			if (detailDataSet == null)
				detailDataSet = DocAdjustedPreviewPanel.this.detailDataSet;
			if (!detailDataSet.isOpen() || detailDataSet.isEmpty() && !detailDataSet.isEditingNewRow())
				return;
			// With several rows selected, every internal row id is collected before anything is
			// deleted. If rows 2 and 5 are selected, deleting row 2 moves old row 5 to index 4, so
			// deleting by index would remove the wrong row.
			if (detailTable.getSelectedRowCount() > 1) {
				final int[] selectedRows = detailTable.getSelectedRows();
				final long[] selectedInternalRows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					detailDataSet.goToRow(selectedRows[i]);
					selectedInternalRows[i] = detailDataSet.getInternalRow();
				}
				for (final long i : selectedInternalRows) {
					detailDataSet.goToInternalRow(i);
					detailDataSet.deleteRow();
				}
			} else {
				detailDataSet.deleteRow();
			}
		}
	}

	/**
	 * Uses the same set choice and empty guard as the delete action, then removes every row at
	 * once.
	 */
	private class ClearDetailButtonActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			DataSet detailDataSet = detailTable.getDataSet();
			if (detailDataSet == null)
				detailDataSet = DocAdjustedPreviewPanel.this.detailDataSet;
			if (!detailDataSet.isOpen() || detailDataSet.isEmpty() && !detailDataSet.isEditingNewRow())
				return;
			detailDataSet.deleteAllRows();
		}
	}

	/**
	 * Works only in bxi mode. It posts the current bxi edit, so a row still being typed is
	 * included, resets detailDataSet, and rebuilds its rows from the bxi view through
	 * DataSetHelper.mergeTdDeltaToDataSet.
	 */
	private class RefreshDetailButtonActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			if (!bxiMode)
				return;

			bxiTdDataSet.post();
			detailDataSet.reset();
			// The argument groups are the view's QTY and BOX columns, the detail columns
			// PROD_CLS_ID, COLOR_ID, SPEC_ID and EDITION, and the detail columns PROD_ID,
			// PROD_CODE and QTY.
			DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet, new String[]{"QTY"}, new String[]{"BOX"}, detailDataSet, new String[]{"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"}, new String[]{"PROD_ID", "PROD_CODE"}, new String[]{"QTY"});

			if (detailTable.getDataSet().getRowCount() > 0)
				detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
		}
	}

	/**
	 * Appends an empty row after the last row of the bxi view.
	 */
	private class NewBxiButtonActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			bxiTdDataSet.last();
			bxiTdDataSet.insertRow(false);
		}
	}

	/**
	 * Deletes the selected bxi rows through the view. Internal row ids are collected first because
	 * index positions shift as rows are deleted. There is no empty check here, because
	 * updateButtonStates disables the button when the view has no rows.
	 */
	private class DeleteBxiButtonActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			if (bxiTable.getSelectedRowCount() > 1) {
				final int[] selectedRows = bxiTable.getSelectedRows();
				final long[] selectedInternalRows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					bxiTdDataSet.goToRow(selectedRows[i]);
					selectedInternalRows[i] = bxiTdDataSet.getInternalRow();
				}
				for (final long i : selectedInternalRows) {
					bxiTdDataSet.goToInternalRow(i);
					bxiTdDataSet.deleteRow();
				}
			} else {
				bxiTdDataSet.deleteRow();
			}
		}
	}

	/**
	 * Removes every row from the bxi view.
	 */
	private class ClearBxiButtonActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			bxiTdDataSet.deleteAllRows();
		}
	}

	/**
	 * Once the class code and spec number keys are both filled, the single product matching class,
	 * colour, spec and edition is looked up. Its PROD_CODE is then written to the set under the
	 * view, and the PROD_CODE change listener fills the rest of the row. If either key is empty,
	 * PROD_CODE is set to null instead.
	 */
	private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		public void validate(TdDataSet tdDataSet, ReadWriteRow newKeys) {
			if (newKeys.getString("PROD_CLS_CODE").length() != 0 && newKeys.getString("SPEC_NUM").length() != 0) {
				VariantHolder varResult = new VariantHolder();
				varResult.value = new TransientRecordSet();
				VariantHolder varInfo = new VariantHolder();
				try {
					// The spec number is passed with a "#" prefix. For example, class "A1" with
					// spec number "3" is looked up with the key "#3".
					if (ProductHelper.getByNumber(new Object[]{newKeys.getString("PROD_CLS_CODE"), newKeys.getString("COLOR_CODE"), "#" + newKeys.getString("SPEC_NUM"), newKeys.getString("EDITION")}, false, null, varResult, varInfo)) {
						currentProductRecord = ((RecordSet) varResult.value).getRecord(0);
						// currentProductRecord is set before PROD_CODE is written, so the change
						// listener reuses the found record and the class and colour listeners skip
						// their own work.
						tdDataSet.getDataSet().setString("PROD_CODE", currentProductRecord.getField("PROD_CODE").getString());
					} else {
						throw new Exception((String) varInfo.value);
					}
				} catch (Exception ex) {
					// Both a failed lookup and any other exception are rethrown as a
					// DataSetException carrying the message.
					throw new DataSetException(ex.getMessage());
				}
			} else {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			}
		}
	}

	/**
	 * Opens the single-select product picker and returns the chosen product code as a string
	 * Variant, caching the record for the change listener that follows. Returns null when the
	 * dialog returns nothing.
	 */
	private class DetailDataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(final DataSet dataSet, final Column column) {
			RecordSet rs = ProductSelectDialog.select(DocAdjustedPreviewPanel.this, null, false, false);

			if (rs != null) {
				currentProductRecord = rs.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(currentProductRecord.getField("PROD_CODE").getString());
				return value;
			}

			return null;
		}
	}

	/**
	 * An empty code sets nine dependent columns to null. Any other code is resolved to a product
	 * record, and that record's ids, class data, colour, spec and edition are copied into the row.
	 * The bxi PROD_CODE column delegates to this listener, so both grids fill rows the same way.
	 */
	private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(final DataSet dataSet, final Column column, final Variant value) throws Exception {
			final String prodCode = value.getString();

			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// A cached record with the same code, left by a picker, the batch action or the
				// key validator, saves a server lookup. Otherwise ProductHelper.getByNumber looks
				// the code up and reports failure through varReason.
				if (currentProductRecord == null || !currentProductRecord.getField("PROD_CODE").getString().equals(prodCode)) {
					final VariantHolder varResult = new VariantHolder();
					varResult.value = new TransientRecordSet();
					final VariantHolder varReason = new VariantHolder();
					if (ProductHelper.getByNumber(prodCode, true, DocAdjustedPreviewPanel.this, varResult, varReason)) {
						currentProductRecord = ((RecordSet) varResult.value).getRecord(0);
						// The entered value is replaced with the PROD_CODE of the record that was
						// found.
						value.setString(currentProductRecord.getField("PROD_CODE").getString());
					} else {
						throw new Exception((String) varReason.value);
					}
				}
				// PROD_CLS_CODE and COLOR_ID are written while currentProductRecord is still set,
				// so their change listeners return early instead of repeating lookups. Clearing
				// the cache in finally makes the next code change resolve again, even if copying
				// failed.
				try {
					dataSet.setBigDecimal("PROD_ID", currentProductRecord.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", currentProductRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", currentProductRecord.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", currentProductRecord.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", currentProductRecord.getField("QTY_DIGIT").getNumber());
					dataSet.setBigDecimal("COLOR_ID", currentProductRecord.getField("COLOR_ID").getNumber());
					dataSet.setString("SPEC_GRP_ID", currentProductRecord.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("SPEC_ID", currentProductRecord.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION", currentProductRecord.getField("EDITION").getString());
				} finally {
					currentProductRecord = null;
				}
			}
		}
	}

	/**
	 * Opens the product-class picker and returns the chosen class code as a string Variant,
	 * caching the record in currentProductClassRecord. Returns null when the dialog returns
	 * nothing.
	 */
	private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(final DataSet dataSet, final Column column) {
			RecordSet rs = ProductClassSelectDialog.select(DocAdjustedPreviewPanel.this, null, false, false);

			if (rs != null) {
				currentProductClassRecord = rs.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(currentProductClassRecord.getField("PROD_CLS_CODE").getString());
				return value;
			}

			return null;
		}
	}

	/**
	 * Resolves a class code and copies the class id, name, spec group and quantity scale into the
	 * row. Clearing the code sets the dependent columns to null.
	 */
	private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(final DataSet dataSet, final Column column, final Variant value) throws Exception {
			// The listener returns early while a product or colour record is cached. This happens
			// when the PROD_CODE or COLOR_ID listener writes PROD_CLS_CODE, and that listener
			// already fills the class data.
			if (currentProductRecord != null || currentColorRecord != null)
				return;

			String prodClsCode = value.getString();
			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
				// UNIT_PRICE and DISC_RATE are set to null only when the data set has columns with
				// those names.
				if (dataSet.hasColumn("UNIT_PRICE") != null)
					dataSet.setAssignedNull("UNIT_PRICE");
				if (dataSet.hasColumn("DISC_RATE") != null)
					dataSet.setAssignedNull("DISC_RATE");
			} else {
				// A cached class with the same code is reused. Otherwise ProductClassHelper.get
				// fills the first element of a two-element holder array, and its first record is
				// taken.
				if (currentProductClassRecord == null || !currentProductClassRecord.getField("PROD_CLS_CODE").getString().equals(prodClsCode)) {
					VariantHolder varResult = new VariantHolder();
					varResult.value = new TransientRecordSet[]{new TransientRecordSet(), null};
					VariantHolder varReason = new VariantHolder();
					if (ProductClassHelper.get(prodClsCode, true, DocAdjustedPreviewPanel.this, varResult, varReason)) {
						currentProductClassRecord = ((RecordSet[]) varResult.value)[0].getRecord(0);
						value.setString(currentProductClassRecord.getField("PROD_CLS_CODE").getString());
					} else {
						throw new Exception((String) varReason.value);
					}
				}
				dataSet.setBigDecimal("PROD_CLS_ID", currentProductClassRecord.getField("PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_NAME", currentProductClassRecord.getField("PROD_NAME").getString());
				dataSet.setString("SPEC_GRP_ID", currentProductClassRecord.getField("SPEC_GRP_ID").getString());
				dataSet.setBigDecimal("QTY_DIGIT", currentProductClassRecord.getField("QTY_DIGIT").getNumber());
				// A default colour and edition come from the class only when the class is not
				// flagged as multi-colour or multi-edition and has a value. For example,
				// MULTI_COLOR false with COLOR_ID 12 and MULTI_EDITION true set COLOR_ID to 12 and
				// leave EDITION unchanged.
				final BigDecimal colorId;
				if (!BoolStr.getBoolean(currentProductClassRecord.getField("MULTI_COLOR").getString()) && !currentProductClassRecord.getField("COLOR_ID").isNull())
					colorId = currentProductClassRecord.getField("COLOR_ID").getNumber();
				else
					colorId = null;
				final String edition;
				if (!BoolStr.getBoolean(currentProductClassRecord.getField("MULTI_EDITION").getString()) && !currentProductClassRecord.getField("EDITION").isNull())
					edition = currentProductClassRecord.getField("EDITION").getString();
				else
					edition = null;
				// The defaults are assigned through invokeLater, after this validation has
				// returned. By then currentProductClassRecord is null, so the COLOR_ID listener
				// runs its own lookup for the new colour.
				if (colorId != null || edition != null)
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (colorId != null)
								dataSet.setBigDecimal("COLOR_ID", colorId);
							if (edition != null)
								dataSet.setString("EDITION", edition);
						}
					});
				currentProductClassRecord = null;
			}
		}
	}

	/**
	 * Without a class in the row, the picker offers every product colour. With a class, it offers
	 * only that class's colours. The chosen record goes to currentColorRecord, and the method
	 * returns its COLOR_CODE, or null when the dialog returns nothing.
	 */
	private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(final DataSet dataSet, final Column column) {
			final RecordSet rs;

			if (dataSet.isNull("PROD_CLS_ID"))
				rs = ProductColorSelectDialog.select(DocAdjustedPreviewPanel.this, null, false, false);
			else
				rs = ColorInProductSelectDialog.select(DocAdjustedPreviewPanel.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);

			if (rs != null) {
				currentColorRecord = rs.getRecord(0);
				final Variant value = new Variant(Variant.STRING);
				value.setString(currentColorRecord.getField("COLOR_CODE").getString());
				return value;
			}

			return null;
		}
	}

	/**
	 * Resolves a non-null COLOR_ID to a product-colour record. From it, the listener fills class
	 * data the row lacks and schedules a default edition. A null value changes nothing.
	 */
	private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(final DataSet dataSet, final Column column, final Variant value) throws RemoteException {
			// The listener does nothing while a product or class record is cached, because the
			// product or class listener is the one assigning COLOR_ID.
			if (currentProductRecord != null || currentProductClassRecord != null)
				return;

			if (!value.isNull()) {
				if (currentColorRecord == null) {
					// When the colour was not picked from a dialog, a class is needed. The class
					// and colour ids are then looked up through ProductColorHelper, and a failed
					// lookup throws a RuntimeException with its message.
					if (dataSet.isNull("PROD_CLS_ID"))
						throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));

					final VariantHolder data = new VariantHolder();
					final VariantHolder info = new VariantHolder();
					if (!ProductColorHelper.get(new Object[]{dataSet.getBigDecimal("PROD_CLS_ID"), value.getBigDecimal()}, data, info))
						throw new RuntimeException((String) info.value);
					currentColorRecord = ((RecordSet) data.value).getRecord(0);
				}

				try {
					// Class data is copied only when the row has none yet. This happens after the
					// unrestricted colour picker, whose record carries the class fields.
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID", currentColorRecord.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", currentColorRecord.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", currentColorRecord.getField("PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", currentColorRecord.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", currentColorRecord.getField("QTY_DIGIT").getNumber());
					}

					final String edition;
					// An edition is scheduled only when the colour is not flagged multi-edition,
					// has an edition, and that edition differs from the row's current one. It is
					// applied later through invokeLater.
					if (!BoolStr.getBoolean(currentColorRecord.getField("MULTI_EDITION").getString()) && !currentColorRecord.getField("EDITION").isNull() && !currentColorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION")))
						edition = currentColorRecord.getField("EDITION").getString();
					else
						edition = null;
					if (edition != null)
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (edition != null)
									dataSet.setString("EDITION", edition);
							}
						});
				} finally {
					// Clearing the cached colour in finally means a later COLOR_ID change performs
					// a fresh lookup, even if copying failed.
					currentColorRecord = null;
				}
			}
		}
	}

	/**
	 * Rounds a non-null quantity half up to the row's QTY_DIGIT decimal places. For example, with
	 * QTY_DIGIT 2, 1.005 becomes 1.01; with QTY_DIGIT 0, 2.5 becomes 3. This relies on QTY_DIGIT
	 * already holding a value from the product or class.
	 */
	private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void validate(final DataSet dataSet, final Column column, final Variant value) {
			if (!value.isNull())
				value.setBigDecimal(value.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * Reuses the detail view's key validator, so class, colour, spec and edition keys in the bxi
	 * view resolve a product the same way.
	 */
	private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		public void validate(TdDataSet tdDataSet, ReadWriteRow newKeys) {
			detailTdDataSet.getKeysValidateListener().validate(tdDataSet, newKeys);
		}
	}

	/**
	 * For each row loaded into the bxi view, this fills COLOR_CODE from ColorHelper by COLOR_ID.
	 * If that lookup fails, COLOR_CODE stays unset and loading continues. It then spreads the
	 * row's EGN_STR back into the QTY columns through SpecHelper.fillInEigenString.
	 */
	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int tdRow, ReadWriteRow dataSetRow) {
			try {
				dataSetRow.setString("COLOR_CODE", ColorHelper.getByColorId(dataSetRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			} catch (Exception ex) {
			}
			SpecHelper.fillInEigenString(dataSetRow.getString("EGN_STR"), dataSetRow, "QTY", true);
		}
	}

	/**
	 * Only SAT_NUM changes are handled here. An empty number sets SAT_ID to null. Any other number
	 * fetches the SAT for the row's spec group, fills the quantities from its string, and stores
	 * its SAT_ID and EGN_STR. validateRow then finds the recomputed string matching and keeps the
	 * link, until a quantity is edited.
	 */
	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (column.getColumnName().equals("SAT_NUM")) {
				if (value.getString().length() == 0) {
					dataSet.setAssignedNull("SAT_ID");
				} else {
					Record satRec = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), value.getString());
					String eigenStr = satRec.getField("EGN_STR").getString();
					SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
					dataSet.setBigDecimal("SAT_ID", satRec.getField("SAT_ID").getNumber());
					dataSet.setString("EGN_STR", eigenStr);
				}
			}
		}
	}

	/**
	 * The bxi listener classes below fetch the listener from the detail set's column of the same
	 * name and call it. Both grids therefore share one set of lookup and fill rules, and the
	 * shared cached-record fields.
	 */
	private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, value);
		}
	}

	/**
	 * Delegates the class-code custom edit to the detail class picker.
	 */
	private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	/**
	 * Delegates class-code validation to the detail listener, including its deferred colour and
	 * edition defaults.
	 */
	private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, value);
		}
	}

	/**
	 * Delegates the colour custom edit to the detail colour picker. The picker reads PROD_CLS_ID
	 * from the bxi row it is given.
	 */
	private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	/**
	 * Delegates COLOR_ID validation to the detail listener, which receives the bxi row's data set.
	 */
	private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws DataSetException, Exception {
			detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, value);
		}
	}

	/**
	 * Uses the same half-up rounding to QTY_DIGIT as the detail QTY listener.
	 */
	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull())
				value.setBigDecimal(value.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * Its bxi tab is enabled only in bxi mode, and load() selects the tab that matches the mode.
	 */
	private JTabbedPane tabbedPane;
	private JPanel detailPanel;
	private JPanel bxiPanel;
	private JToolBar detailToolBar;
	/**
	 * Selected means the detail grid shows detailTdDataSet. Unselected means it shows
	 * detailDataSet directly.
	 */
	private JCheckBox spreadCheckBox;
	private TableScrollPane detailScrollPane;
	private TableScrollPane bxiScrollPane;
	/**
	 * The delete, clear and line-count code reads this grid's current data set, so it follows the
	 * spread checkbox.
	 */
	private JdbTable detailTable;
	private JdbTable bxiTable;
	private JToolBar bxiToolBar;
	private JButton newDetailButton;
	private JButton batchDetailButton;
	private JButton deleteDetailButton;
	private JButton clearDetailButton;
	private JPanel detailToolSpacer;
	private JButton refreshDetailButton;
	private JButton newBxiButton;
	private JButton deleteBxiButton;
	private JButton clearBxiButton;
	private JPanel detailFooterPanel;
	private JPanel bxiFooterPanel;
	private JLabel detailQtyTitleLabel;
	private JdbLabel detailQtySumLabel;
	private JPanel detailFillerPanel;
	private JLabel detailLineCountTitleLabel;
	private JLabel detailLineCountLabel;
	private JLabel bxiTotalLabel;
	private JdbLabel bxiQtySumLabel;
	private JPanel bxiFillerPanel;
	private JLabel bxiLineCountTitleLabel;
	private JLabel bxiLineCountLabel;

	/**
	 * Storage for detail rows. load() fills it, getDelta reads it outside bxi mode, and the
	 * refresh action rebuilds it from the bxi rows.
	 */
	private StorageDataSet detailDataSet;
	/**
	 * Spread view over detailDataSet. It is attached only while the spread checkbox is selected.
	 */
	private TdDataSet detailTdDataSet;
	/**
	 * Storage for bxi rows. It is filled and edited only through bxiTdDataSet.
	 */
	private StorageDataSet bxiDataSet;
	/**
	 * The set the bxi grid edits and the set getDelta reads in bxi mode.
	 */
	private TdDataSet bxiTdDataSet;

	/**
	 * Lookup sets filled by prepared() and read by the spec, colour and edition pick lists of both
	 * grids.
	 */
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet editionDataSet;

	/**
	 * Hand-off slots between pickers or key lookups and the change listeners that consume them.
	 * Each listener clears its slot after use. A non-null product or class record also tells the
	 * other listeners to skip their own lookups.
	 */
	private Record currentProductRecord = null;
	private Record currentColorRecord = null;
	private Record currentProductClassRecord = null;

	/**
	 * When true, the edit listeners skip validateRow.
	 */
	private boolean suppressListeners = false;
	/**
	 * Kept separately from the grids so that load() can reapply it after bxiMode changes.
	 */
	private boolean editable = true;
	/**
	 * Set by each load() from whether a second record set was supplied. It decides the editable
	 * grid, the tab, the button states and the source of getDelta.
	 */
	private boolean bxiMode = false;
	/**
	 * Remembers the last value given to setBxiUnitVisible.
	 */
	private boolean bxiUnitVisible = false;
	/**
	 * Also decides whether load() takes REQD_DATE values from the delta records.
	 */
	private boolean reqdDateVisible = false;
}
