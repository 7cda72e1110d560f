package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

public class DocumentAllocatingFrame extends FunctionFrame {
	private JdbLabel allocQtySumLabel;

	private JLabel allocLabel;

	private JdbLabel allocValLabel;

	private JRadioButton allocByAvlRadio;

	private DataSetFilterPanel filterPanel;

	private JdbTable stockTable;

	private JdbTable detailTable;

	private JdbTable allocDtlTable;

	private JCheckBox spreadedCheckBox;

	private JPanel buttonPanel;

	private JRadioButton splitVerticalRadio;

	private JRadioButton horizontalLayoutRadio;

	private JCheckBox shieldCheckBox;

	private JCheckBox assistInfoCheckBox;

	private JCheckBox groupCheckBox;

	private JCheckBox extraCheckBox;

	private JCheckBox acblOnlyCheckBox2;

	private JCheckBox autoAllocCheck;

	private JRadioButton allocByScaleRadio;

	private JRadioButton allocByReqdRadio;

	private JRadioButton allocAllRadio;

	private JButton detailButton;

	private JToolBar allocToolBar;

	private JPanel detailPanel;

	private JCheckBox validateCheckBox;

	private JSplitPane contentSplitPane;

	private CaInfoPanel caInfoPanel;

	private JdbLabel cntrQtyLabel;

	private JdbLabel cntrLabel;

	private JdbLabel taskQtyLabel;

	private JdbLabel taskLabel;

	private JCheckBox qtyMetCheckBox;

	private JCheckBox fullSpecCheck;

	private JCheckBox acblOnlyCheckBox;

	private JLabel groupCaption;

	private JComboBox groupCombo;

	private StorageDataSet allocDtlDataSet;

	private StorageDataSet docTypeCodeDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet capacitySet;

	private StorageDataSet delivMthdDataSet;

	private StorageDataSet stockDataSet;

	private TdDataSet multiTdSet;

	private StorageDataSet astDataSet;

	private TdDataSet astTdDataSet;

	private StorageDataSet allocDataSet;

	private TdDataSet dtlAllocTdDataSet;

	private TdDataSet altDataView;

	private StorageDataSet blockDocSet;

	private TdDataSet allocTdDataSet;

	private StorageDataSet allocModeSet;

	private StorageDataSet tempDataSet;

	private StorageDataSet dtlAllocViewDataSet;

	private TdDataSet allocTdDataSet2;

	private StorageDataSet blockPcSet;

	private TdDataSet batchGroupDataSet;

	private CancelAction cancelAction = new CancelAction();

	private SplitAction splitAction = new SplitAction();

	private String[][] editions;

	private boolean assorted = false;

	private boolean defaultPrecheck;

	private String allocConfig;

	private String productFields;

	private String extraColumns;

	private String fieldPrefix = "";

	private String defaultReceive;

	private boolean blkSpecVisible = true;

	private String bxiDisplayMode = "";

	boolean qtyColumnsVisible = true;

	private boolean caReversedView = false;

	private String assistText = "";

	private boolean extraButtonEnabled = false;

	private void applyLoadedData(Object preparedData) {
		// preparedData is an Object[] whose slots are fixed by position: 0 doc types, 1 colors, 2
		// editions, 3 capacities, 4 expanded spec key values, 5 their captions, 6 the default
		// expanded key, 7 temp rows, 10 SAT rows, 11 delivery methods; any reordering on the
		// producing side breaks these casts.
		Object[] orderedData = (Object[]) preparedData;
		DataSetHelper.loadFromRecordSet(tempDataSet, (RecordSet) orderedData[7]);
		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) orderedData[10]);
		DataSetHelper.loadFromRecordSet(delivMthdDataSet, (RecordSet) orderedData[11]);
		String allSumExt = "";
		if (productFields != null && productFields.length() > 0)
			fieldPrefix = productFields.replace('+', ';') + ";";
		StorageDataSet ds = assorted ? blockDocSet : allocDataSet;
		// More than one edition means several documents are allocated together; with one or none,
		// per-document and receiver columns are hidden instead of the stock quantity columns.
		boolean singDoc = !(editions.length > 1);
		if (singDoc) {
			ds.getColumn("DOC_TYPE_DESC").setVisible(0);
			ds.getColumn("DOC_NUM").setVisible(0);
			ds.getColumn("JOB_DOC_TYPE_DESC").setVisible(0);
			ds.getColumn("JOB_DOC_NUM").setVisible(0);
			ds.getColumn("RCV_UNIT_ID").setVisible(0);
			ds.getColumn("RCV_UNIT_NUM").setVisible(0);
			ds.getColumn("RCV_UNIT_NAME").setVisible(0);
			ds.getColumn("RCV_WAREH_ID").setVisible(0);
			ds.getColumn("RCV_WAREH_NUM").setVisible(0);
			ds.getColumn("RCV_WAREH_NAME").setVisible(0);
		} else {
			ds.getColumn("STK_ON_HAND").setVisible(0);
			ds.getColumn("QTY_CMTD").setVisible(0);
			ds.getColumn("QTY_ACBL").setVisible(0);
		}
		// Extra unit columns are inserted right after RCV_WAREH_NAME
		if (!singDoc && extraColumns != null && extraColumns.length() > 0) {
			// When RCV_WAREH_NAME is absent the index stays -1 and al.add(-1, c) throws, so the
			// multi-document data set must carry that column.
			Column col = ds.hasColumn("RCV_WAREH_NAME");
			int columnIndex = -1;
			if (col != null)
				columnIndex = col.getOrdinal() + 1;
			ArrayList<Column> al = new ArrayList<Column>();
			al.addAll(Arrays.asList(ds.getColumns()));
			// Columns can only be replaced while the data set is closed; its open state is
			// remembered so it is reopened only if it was open before.
			boolean ds_open = ds.isOpen();
			ds.close();
			for (Column c : al) {
				// Clearing preferred ordinals lets setColumns keep the list order built here
				// instead of pulling columns back to earlier positions.
				c.setPreferredOrdinal(-1);
			}
			String[] extras = extraColumns.split(";");
			for (String ext : extras) {
				if (ext == null || ext.length() == 0)
					continue;
				// Each entry may carry trailing text after a space; only the leading name is used,
				// so "UNIT_X caption" yields UNIT_X.
				int endix = ext.indexOf(" ");
				if (endix >= 0) {
					ext = ext.substring(0, endix);
				}
				// Every extra name goes into allSumExt, even if the column already exists, because
				// the key column lists below must list it either way.
				allSumExt += ext + ';';
				Column c = new Column();
				c.setModel("SYS_UNIT." + ext);
				c.setEditable(false);
				// A column already in the data set is not added twice; the insert index only moves
				// on when a column is actually inserted, keeping the extras contiguous.
				if (ds.hasColumn(ext) == null) {
					al.add(columnIndex, c);
					columnIndex++;
				}
			}
			Column[] dsCols = al.toArray(new Column[0]);
			ds.setColumns(dsCols);
			if (ds_open)
				ds.open();
		}
		stockTable.setDataSet(assorted ? astTdDataSet : stockDataSet);
		detailTable.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		Vector<CodeValue> option = new Vector<CodeValue>();
		option.add(new CodeValue("", ""));
		option.add(new CodeValue("RCV_UNIT_ID", DataModel.getDefault().getCaption("RCV_UNIT")));
		option.add(new CodeValue("RCV_WAREH_ID", DataModel.getDefault().getCaption("RCV_WAREH")));
		groupCombo.setModel(new DefaultComboBoxModel<CodeValue>(option));
		groupCaption.setVisible(!singDoc);
		groupCombo.setVisible(!singDoc);
		// These lookup sets are loaded before the tabular views are configured, since the spec
		// headers and key captions read from them.
		DataSetHelper.loadFromRecordSet(docTypeCodeDataSet, (RecordSet) orderedData[0]);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) orderedData[1]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) orderedData[2]);
		DataSetHelper.loadFromRecordSet(capacitySet, (RecordSet) orderedData[3]);
		stockTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		stockTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		stockTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		stockTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		allocDtlTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		allocDtlTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		allocDtlTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		allocDtlTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		if (!assorted) {
			// This list is passed to the extender, which may append product class property fields;
			// the final buffer then becomes the PROD_CLS_CODE key description.
			StringBuffer fieldsWithProperty = new StringBuffer(
					"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;SPEC_GRP_ID;REQD_DATE;"
							+ "UNIT_PRICE;DISC_RATE;FNL_PRICE;LST_PRICE;TAX_RATE;MK_UNIT_PRICE;MKT_GRD;MKT_GRD_DESC");
			DocProductClassColumnsExtender.extend(productFields, allocDataSet, fieldsWithProperty, null);
			// Key descriptors take the form KEY=DISPLAY_COLUMNS; the trailing "*=" entry lists
			// carried columns, and allSumExt places the extra unit columns among them so they
			// survive the pivot.
			dtlAllocTdDataSet.setKeyColumns(new String[] {
					"DOC_TYPE=DOC_TYPE_DESC",
					"DOC_NUM=",
					"JOB_DOC_TYPE=JOB_DOC_TYPE_DESC",
					"JOB_DOC_NUM=JOB_DOC_UNIT_ID",
					new StringBuilder(fieldsWithProperty.length() + 15).append("PROD_CLS_CODE:=")
							.append(fieldsWithProperty.toString()).toString(), "COLOR_CODE:=COLOR_ID;COLOR_NAME",
					"EDITION:=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
					"*=SPL_ENABLED;RCV_UNIT_NUM;RCV_UNIT_ID;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;"
							+ allSumExt + "DTL_RMK;PROGRESS" });
			dtlAllocTdDataSet.setValueColumns(new String[] { "STK_ON_HAND=#S", "QTY_CMTD=#S", "QTY_ACBL=#S",
					"CNTR_QTY=#S", "TASK_QTY=#S", "ALLOC_QTY=#S", "ALLOC_VAL=S" });
			dtlAllocTdDataSet.setEnabledValueColumns(new String[] { "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL", "CNTR_QTY",
					"TASK_QTY", "ALLOC_QTY", "ALLOC_VAL" });
			// All pivoted views share the same expanded spec keys, captions and default from slots
			// 4 to 6, so their spec columns line up.
			dtlAllocTdDataSet.setExpandedKeyValues((ArrayList) orderedData[4]);
			dtlAllocTdDataSet.setExpandedKeyCaptions((HashMap) orderedData[5]);
			dtlAllocTdDataSet.setExpandedKeyName("SPEC_NUM");
			dtlAllocTdDataSet.setDefaultExpandedKeyValue((Variant) orderedData[6]);
			dtlAllocTdDataSet.setArrangeType(TdArrangeType.byColumn);

			altDataView.setKeyColumns(new String[] { "QTY_TYPE=QTY_TYPE_DESC", "SPEC_GRP_ID",
					"SPEC_NUM=SPEC_ID;SPEC_CODE;SPEC_NAME"
			});
			altDataView.setValueColumns(new String[] { "QTY=#S" });
			altDataView.setEnabledValueColumns(new String[] { "QTY" });
			altDataView.setExpandedKeyValues((ArrayList) orderedData[4]);
			altDataView.setExpandedKeyCaptions((HashMap) orderedData[5]);
			altDataView.setExpandedKeyName("SPEC_NUM");
			altDataView.setDefaultExpandedKeyValue((Variant) orderedData[6]);
			altDataView.setArrangeType(TdArrangeType.byColumn);

			if (!singDoc) {
				fieldsWithProperty = new StringBuffer(
						"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;PROD_CAT_NAME;SPEC_GRP_ID;MKT_GRD;MKT_GRD_DESC");
				DocProductClassColumnsExtender.extend(productFields, stockDataSet, fieldsWithProperty, null);
				multiTdSet.setKeyColumns(new String[] {
						new StringBuilder(fieldsWithProperty.length() + 16)
								.append("PROD_CLS_CODE:*=").append(fieldsWithProperty.toString()).toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
				});
				multiTdSet.setValueColumns(new String[] { "STK_ON_HAND=S", "QTY_CMTD=S", "QTY_ACBL=#S", "TASK_QTY=#S",
						"ALLOC_QTY=#S" });
				multiTdSet.setEnabledValueColumns(new String[] { "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL", "TASK_QTY",
						"ALLOC_QTY" });
				multiTdSet.setExpandedKeyValues((ArrayList) orderedData[4]);
				multiTdSet.setExpandedKeyCaptions((HashMap) orderedData[5]);
				multiTdSet.setExpandedKeyName("SPEC_NUM");
				multiTdSet.setDefaultExpandedKeyValue((Variant) orderedData[6]);
				multiTdSet.setArrangeType(TdArrangeType.byColumn);

				fieldsWithProperty = new StringBuffer(
						"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;SPEC_GRP_ID;REQD_DATE;MKT_GRD;MKT_GRD_DESC");
				DocProductClassColumnsExtender.extend(productFields, dtlAllocViewDataSet, fieldsWithProperty, null);
				allocTdDataSet2.setKeyColumns(new String[] {
						"DOC_TYPE=DOC_TYPE_DESC",
						"DOC_NUM=",
						"JOB_DOC_TYPE=JOB_DOC_TYPE_DESC",
						"JOB_DOC_NUM=JOB_DOC_UNIT_ID",
						new StringBuilder(fieldsWithProperty.length() + 15).append("PROD_CLS_CODE:=")
								.append(fieldsWithProperty.toString()).toString(),
						"COLOR_CODE:=COLOR_ID;COLOR_NAME",
						"EDITION:=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=DOC_DATE;RCV_UNIT_NUM;RCV_UNIT_ID;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;DTL_RMK;PROGRESS" });
				allocTdDataSet2.setValueColumns(new String[] { "STK_ON_HAND=#S", "QTY_CMTD=#S", "QTY_ACBL=#S",
						"CNTR_QTY=#S", "TASK_QTY=#S", "ALLOC_QTY=#S", "ALLOC_VAL=S" });
				allocTdDataSet2.setEnabledValueColumns(new String[] { "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL",
						"CNTR_QTY", "TASK_QTY", "ALLOC_QTY", "ALLOC_VAL" });
				allocTdDataSet2.setExpandedKeyValues((ArrayList) orderedData[4]);
				allocTdDataSet2.setExpandedKeyCaptions((HashMap) orderedData[5]);
				allocTdDataSet2.setExpandedKeyName("SPEC_NUM");
				allocTdDataSet2.setDefaultExpandedKeyValue((Variant) orderedData[6]);
				allocTdDataSet2.setArrangeType(TdArrangeType.byColumn);
			}
			// In the non-assorted mode the detail allocation set shows only the quantity type and
			// quantity.
			for (int iColumn = 0; iColumn < allocDtlDataSet.columnCount(); iColumn++) {
				if (!allocDtlDataSet.getColumn(iColumn).getColumnName().equals("QTY_TYPE_DESC")
						&& !allocDtlDataSet.getColumn(iColumn).getColumnName().equals("QTY"))
					allocDtlDataSet.getColumn(iColumn).setVisible(0);
			}
		} else {
			StringBuffer fieldsWithProperty = new StringBuffer(
					"PROD_CLS_ID;PROD_NAME;FNL_PRICE;LST_PRICE;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;SPEC_GRP_ID;REQD_DATE;MKT_GRD;MKT_GRD_DESC");
			DocProductClassColumnsExtender.extend(productFields, blockDocSet, fieldsWithProperty, null);
			if (blkSpecVisible) {
				blockDocSet.getColumn("BLK_SPEC_NUM").setVisible(1);
				blockDocSet.getColumn("BLK_SPEC_NAME").setVisible(1);
			}
			// bxiDisplayMode "N" or "B" shows the SAT name; "N" also hides the quantity columns,
			// which drops the "#" flag from the QTY value descriptor below.
			boolean bSatVisible = bxiDisplayMode.equalsIgnoreCase("N") || bxiDisplayMode.equalsIgnoreCase("B");
			if (bSatVisible) {
				blockDocSet.getColumn("SAT_NAME").setVisible(1);
			}
			qtyColumnsVisible = !bxiDisplayMode.equalsIgnoreCase("N");
			allocTdDataSet.setKeyColumns(new String[] {
					"DOC_TYPE=DOC_TYPE_DESC",
					"DOC_NUM=",
					"JOB_DOC_TYPE=JOB_DOC_TYPE_DESC",
					"JOB_DOC_NUM=JOB_DOC_UNIT_ID",
					new StringBuilder(fieldsWithProperty.length() + 15).append("PROD_CLS_CODE:=")
							.append(fieldsWithProperty.toString()).toString(), "COLOR_CODE:=COLOR_ID;COLOR_NAME",
					"EDITION:=EDITION_DESC",
					"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
					"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
					"*=RCV_UNIT_NUM;RCV_UNIT_ID;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;" + allSumExt
							+ "STK_ON_HAND;QTY_CMTD;"
							+ "QTY_ACBL;CNTR_BOX;CNTR_VAL;TASK_BOX;TASK_VAL;ALLOC_BOX;ALLOC_VAL;ALLOC_BOX_QTY;TTL_TASK_BOX;TTL_ALLOC_BOX;ALLOC_BOX_SUM;"
							+ "CNTR_BOX_SUM;TASK_BOX_SUM;DTL_RMK;PROGRESS;TASK_VAL_SUM;ALLOC_VAL_SUM;CNTR_VAL_SUM" });
			// With qtyColumnsVisible the descriptor is "QTY=#S", otherwise "QTY=S".
			allocTdDataSet.setValueColumns(new String[] { "QTY=" + (qtyColumnsVisible ? "#" : "") + "S" });
			allocTdDataSet.setEnabledValueColumns(new String[] { "QTY" });

			allocTdDataSet.setExpandedKeyValues((ArrayList) orderedData[4]);
			allocTdDataSet.setExpandedKeyCaptions((HashMap) orderedData[5]);
			allocTdDataSet.setExpandedKeyName("SPEC_NUM");
			allocTdDataSet.setDefaultExpandedKeyValue((Variant) orderedData[6]);
			allocTdDataSet.setArrangeType(TdArrangeType.byColumn);

			if (!singDoc) {
				fieldsWithProperty = new StringBuffer(
						"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;PROD_CAT_NAME;SPEC_GRP_ID;MKT_GRD;MKT_GRD_DESC");
				DocProductClassColumnsExtender.extend(productFields, astDataSet, fieldsWithProperty, null);
				if (bSatVisible)
					astDataSet.getColumn("SAT_NAME").setVisible(1);
				astTdDataSet.setKeyColumns(new String[] {
						new StringBuilder(fieldsWithProperty.length() + 16).append("PROD_CLS_CODE:*=")
								.append(fieldsWithProperty.toString()).toString(), "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#=EDITION_DESC", "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=STK_ON_HAND;QTY_CMTD;QTY_ACBL;TASK_BOX;ALLOC_BOX;ALLOC_BOX_QTY" });
				astTdDataSet.setValueColumns(new String[] { "QTY=" + (qtyColumnsVisible ? "#" : "") + "S" });
				astTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
				astTdDataSet.setExpandedKeyValues((ArrayList) orderedData[4]);
				astTdDataSet.setExpandedKeyCaptions((HashMap) orderedData[5]);
				astTdDataSet.setExpandedKeyName("SPEC_NUM");
				astTdDataSet.setDefaultExpandedKeyValue((Variant) orderedData[6]);

				fieldsWithProperty = new StringBuffer(
						"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;SPEC_GRP_ID;REQD_DATE;"
								+ "MKT_GRD;MKT_GRD_DESC");
				DocProductClassColumnsExtender.extend(productFields, blockPcSet, fieldsWithProperty, null);
				if (bSatVisible)
					blockPcSet.getColumn("SAT_NAME").setVisible(1);
				if (blkSpecVisible) {
					blockPcSet.getColumn("BLK_SPEC_NUM").setVisible(1);
					blockPcSet.getColumn("BLK_SPEC_NAME").setVisible(1);
				}
				batchGroupDataSet
						.setKeyColumns(new String[] {
								"DOC_TYPE=DOC_TYPE_DESC",
								"DOC_NUM=",
								"JOB_DOC_TYPE=JOB_DOC_TYPE_DESC",
								"JOB_DOC_NUM=JOB_DOC_UNIT_ID",
								new StringBuilder(fieldsWithProperty.length() + 15).append("PROD_CLS_CODE:=")
										.append(fieldsWithProperty.toString()).toString(),
								"COLOR_CODE:=COLOR_ID;COLOR_NAME",
								"EDITION:=EDITION_DESC",
								"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
								"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
								"*=DOC_DATE;RCV_UNIT_NUM;RCV_UNIT_ID;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;STK_ON_HAND;QTY_CMTD;QTY_ACBL;CNTR_BOX;TASK_BOX;ALLOC_BOX;TTL_TASK_BOX;TTL_ALLOC_BOX;ALLOC_BOX_SUM;PROGRESS" });
				batchGroupDataSet.setValueColumns(new String[] { "QTY=" + (qtyColumnsVisible ? "#" : "") + "S" });
				batchGroupDataSet.setEnabledValueColumns(new String[] { "QTY" });

				batchGroupDataSet.setExpandedKeyValues((ArrayList) orderedData[4]);
				batchGroupDataSet.setExpandedKeyCaptions((HashMap) orderedData[5]);
				batchGroupDataSet.setExpandedKeyName("SPEC_NUM");
				batchGroupDataSet.setDefaultExpandedKeyValue((Variant) orderedData[6]);
				batchGroupDataSet.setArrangeType(TdArrangeType.byColumn);
			}
		}
		// The mode list reuses the edition data set's metadata, so it relies on that set having
		// CODE and DESCRIPTION fields; it gets one row per quantity kind, six in all.
		RecordFormat recordFormat = new RecordFormat("@");
		DataSetHelper.saveMetaToRecordFormat(editionDataSet, recordFormat);
		RecordSet modeRecordSet = new RecordSet(recordFormat);
		String codeFields[] = { "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL", "CNTR_QTY", "TASK_QTY", "ALLOC_QTY" };
		String captionFields[] = { "WAREH_STK.STK_ON_HAND", "WAREH_STK.QTY_CMTD", "WAREH_STK.QTY_ACBL",
				"ADM_UNIT.CNTR_QTY", "ADM_UNIT.TASK_QTY", "ADM_UNIT.ALLOC_QTY" };
		for (int i = 0; i < codeFields.length; i++) {
			Record record = modeRecordSet.insert(i);
			record.getField("CODE").setString(codeFields[i]);
			record.getField("DESCRIPTION").setString(DataModel.getDefault().getCaption(captionFields[i]));
			record.post();
			modeRecordSet.post();
		}
		DataSetHelper.loadFromRecordSet(allocModeSet, modeRecordSet);
		// Box columns replace quantity columns in the summary labels when assorted.
		allocLabel.setText(DataModel.getDefault().getLabel(assorted ? "ADM_UNIT.ALLOC_BOX" : "ADM_UNIT.ALLOC_QTY"));
		allocQtySumLabel.setColumnName(assorted ? "ALLOC_BOX_SUM" : "ALLOC_QTY_SUM");
		cntrQtyLabel.setColumnName(assorted ? "CNTR_BOX_SUM" : "CNTR_QTY_SUM");
		taskQtyLabel.setColumnName(assorted ? "TASK_BOX_SUM" : "TASK_QTY_SUM");
		allocQtySumLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		taskQtyLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		cntrQtyLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		groupCheckBox.setSelected(!singDoc);
		groupCheckBox.setEnabled(!singDoc);
		if (!singDoc) {
			allocByAvlRadio.setEnabled(false);
			allocByScaleRadio.setEnabled(true);
			allocByReqdRadio.setEnabled(true);
			// A configured receiver of RCV_UNIT_ID selects combo entry 1; any other non-empty
			// value selects entry 2 (RCV_WAREH_ID); empty selects the blank entry.
			if (this.defaultReceive != null && this.defaultReceive.length() > 0) {
				groupCombo.setSelectedIndex(defaultReceive.equals("RCV_UNIT_ID") ? 1 : 2);
			} else
				groupCombo.setSelectedIndex(0);
		} else {
			allocByAvlRadio.setEnabled(true);
			allocByReqdRadio.setEnabled(false);
			allocByScaleRadio.setEnabled(false);
		}
		// With a single document the detail panel and split divider are hidden so the content
		// fills the frame.
		if (editions.length <= 1) {
			detailPanel.setVisible(false);
			contentSplitPane.setDividerSize(0);
			contentSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		}
		// allocConfig holds KEY=VALUE pairs separated by ';'
		for (String conf : allocConfig.split(";")) {
			String parts[] = conf.split("=");
			// Radio buttons are driven by doClick so their action listeners run; AVL falls back to
			// the requirement radio when the availability radio is disabled in multi-document
			// mode.
			if (parts[0].equals("ALLOC_MODE")) {
				if (parts[1].equals("REQD"))
					allocAllRadio.doClick();
				else if (parts[1].equals("AVL")) {
					if (allocByAvlRadio.isEnabled())
						allocByAvlRadio.doClick();
					else if (allocByReqdRadio.isEnabled())
						allocByReqdRadio.doClick();
				}
			} else if (parts[0].equals("QTY_ACBL_ONLY")) {
				acblOnlyCheckBox2.setSelected(BoolStr.getBoolean(parts[1]));
			} else if (parts[0].equals("QTY_MET_INCLUDED")) {
				qtyMetCheckBox.setSelected(BoolStr.getBoolean(parts[1]));
			} else if (parts[0].equals("FULL_SPEC")) {
				if (!assorted)
					fullSpecCheck.setSelected(BoolStr.getBoolean(parts[1]));
			} else if (parts[0].equals("VALUE")) {
				// XOR with the current state clicks the checkbox only when it differs from the
				// configured value, so the listener fires only on an actual change.
				if (BoolStr.getBoolean(parts[1]) ^ extraCheckBox.isSelected())
					extraCheckBox.doClick();
			} else if (parts[0].equals("SPLITTED")) {
				// Split and layout settings apply only to a single non-assorted document.
				if (!assorted && editions.length == 1)
					if (BoolStr.getBoolean(parts[1]) ^ autoAllocCheck.isSelected())
						autoAllocCheck.doClick();
			} else if (parts[0].equals("LAYOUT")) {
				if (!assorted && editions.length == 1) {
					if (parts[1].equalsIgnoreCase("V"))
						splitVerticalRadio.setSelected(true);
					else if (parts[1].equalsIgnoreCase("H"))
						horizontalLayoutRadio.setSelected(true);
				}
			} else if (parts[0].equals("PSS")) {
				if (BoolStr.getBoolean(parts[1]) ^ assistInfoCheckBox.isSelected())
					assistInfoCheckBox.doClick();
			} else if (parts[0].equals("SHIELD")) {
				if (BoolStr.getBoolean(parts[1]) ^ shieldCheckBox.isSelected()) {
					shieldCheckBox.doClick();
				}
			} else if (parts[0].equals("SPREADED")) {
				// Spreading can only be switched on when assorted; otherwise a selected checkbox
				// is clicked off.
				if ((assorted && BoolStr.getBoolean(parts[1])) ^ spreadedCheckBox.isSelected())
					spreadedCheckBox.doClick();
			}
		}
		// This comes after the config loop so the programmatic clicks above still reach the
		// checkbox before it is disabled.
		spreadedCheckBox.setEnabled(!assorted);
		allocValLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		cntrLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		taskLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		if (!this.defaultPrecheck)
			validateCheckBox.setSelected(false);
		caInfoPanel.setReversed(caReversedView);
		if (assistText.trim().length() == 0 || !extraButtonEnabled) {
			detailButton.setVisible(false);
			// The toolbar component right after the detail button is hidden too, so the button and
			// its neighbour disappear together.
			allocToolBar.getComponent(allocToolBar.getComponentIndex(detailButton) + 1).setVisible(false);
		}
		// Splitting starts disabled until something enables it elsewhere.
		splitAction.setEnabled(false);
		// The filter configuration key is the class name in slash form plus "#" and the panel
		// name, so each panel keeps its own saved filter.
		filterPanel.loadConfig(assorted ? blockDocSet : allocDataSet,
				new StringBuilder(DocumentAllocatingFrame.class.getName().replace('.', '/')).append("#")
						.append(filterPanel.getName()).toString());
		filterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
			@Override
			public void filter(ReadRow row) {
				// While the shield checkbox is on, each filtered row sets the busy state from the
				// group checkbox.
				if (shieldCheckBox.isSelected())
					setBusy(groupCheckBox.isSelected());
			}
		});
	}

}
