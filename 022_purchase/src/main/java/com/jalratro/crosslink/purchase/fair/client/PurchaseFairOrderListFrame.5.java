package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * List frame for purchase fair orders whose visible columns and detail key layout follow two
 * selections, the summary grouping and the product grouping. In bxi mode only the grouping columns
 * of the alternate dataset are switched.
 */
public class PurchaseFairOrderListFrame extends SingleDataSetFrame {

	private JComboBox groupByCombo;

	private JComboBox productGroupCombo;

	private JCheckBox detailCheckBox;

	private JButton filterButton;

	private TdDataSet detailDataSet;

	private TdDataSet alternateDataSet;

	private boolean bxiMode = false;

	private String extraColumnSpec;
	
	private HashMap<String, String[]> columnAliasMap = new HashMap<String, String[]>();

	// Rebuilds the column visibility, the extra columns and the key columns of the
	// detail view after the grouping has changed.
	private void refreshColumnLayout() {
		// The table and the detail dataset are detached and the rows emptied before any column is
		// changed. Loaded rows belong to the previous layout and are discarded rather than saved.
		listTable.setDataSet(null);
		detailDataSet.setDataSet(null);
		dataSet.empty();
		setModified(false);

		// The grouping-column visibility below applies to whichever dataset is active. The
		// product-column section further down touches only the main dataset.
		DataSet currentDataSet = bxiMode
				? alternateDataSet
				: dataSet;

		// 汇总
		String group = ((CodeValue) groupByCombo.getSelectedItem()).code
				.toString();
		// Warehouse grouping shows the warehouse columns and hides the company and document
		// columns. Any unknown grouping code falls through to hiding all eight.
		if (group.equals("RCV_WAREH")) {
			currentDataSet.getColumn("RCV_WAREH_NUM").setVisible(
					1);
			currentDataSet.getColumn("RCV_WAREH_NAME").setVisible(
					1);
			currentDataSet.getColumn("COMPANY_CODE").setVisible(
					0);
			currentDataSet.getColumn("COMPANY_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_TYPE_DESC").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_CODE").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_NUM").setVisible(
					0);
		} else if (group.equals("DOC")) {
			currentDataSet.getColumn("RCV_WAREH_NUM").setVisible(
					1);
			currentDataSet.getColumn("RCV_WAREH_NAME").setVisible(
					1);
			currentDataSet.getColumn("COMPANY_CODE").setVisible(
					0);
			currentDataSet.getColumn("COMPANY_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_TYPE_DESC").setVisible(
					1);
			currentDataSet.getColumn("DOC_UNIT_CODE").setVisible(
					1);
			currentDataSet.getColumn("DOC_UNIT_NAME").setVisible(
					1);
			currentDataSet.getColumn("DOC_NUM").setVisible(
					1);
		} else if (group.equals("COMPANY")) {
			currentDataSet.getColumn("RCV_WAREH_NUM").setVisible(
					0);
			currentDataSet.getColumn("RCV_WAREH_NAME").setVisible(
					0);
			currentDataSet.getColumn("COMPANY_CODE").setVisible(
					1);
			currentDataSet.getColumn("COMPANY_NAME").setVisible(
					1);
			currentDataSet.getColumn("DOC_TYPE_DESC").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_CODE").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_NUM").setVisible(
					0);
		} else {
			currentDataSet.getColumn("RCV_WAREH_NUM").setVisible(
					0);
			currentDataSet.getColumn("RCV_WAREH_NAME").setVisible(
					0);
			currentDataSet.getColumn("COMPANY_CODE").setVisible(
					0);
			currentDataSet.getColumn("COMPANY_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_TYPE_DESC").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_CODE").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_NUM").setVisible(
					0);
		}

		String productGroup = ((CodeValue) productGroupCombo
				.getSelectedItem()).code.toString();
		// The product columns, extra columns, sort items and detail view are handled only outside
		// bxi mode. In bxi mode the method ends after the grouping columns.
		if (!bxiMode) {
			listTable.setDataSet(null);
			detailDataSet.setDataSet(null);
			// PRODUCT is the only grouping that shows REMARKS, and the only one for which the
			// detail view can be enabled.
			if (productGroup.equals("PRODUCT")) {
				dataSet.getColumn("PROD_CODE").setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(1);
				dataSet.getColumn("COLOR_NAME").setVisible(1);
				dataSet.getColumn("SPEC_NUM").setVisible(1);
				dataSet.getColumn("SPEC_NAME").setVisible(1);
				dataSet.getColumn("EDITION_DESC").setVisible(1);

				dataSet.getColumn("BRAND_NAME").setVisible(1);

				dataSet.getColumn("PROD_CLS_CODE")
						.setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME")
						.setVisible(1);
				dataSet.getColumn("WAVE_PGP_NAME").setVisible(
						1);
				dataSet.getColumn("WAVE_NUM").setVisible(
						1);
				dataSet.getColumn("FROM_DATE")
						.setVisible(1);
				dataSet.getColumn("TO_DATE").setVisible(
						1);
				dataSet.getColumn("CANCELLED_DESC")
						.setVisible(1);
				dataSet.getColumn("UNIT_PRICE")
						.setVisible(1);
				dataSet.getColumn("REQD_DATE")
						.setVisible(1);
				dataSet.getColumn("DISC_RATE")
						.setVisible(1);
				dataSet.getColumn("FNL_PRICE")
						.setVisible(1);
				dataSet.getColumn("MK_UNIT_PRICE")
						.setVisible(1);
				dataSet.getColumn("MKV").setVisible(1);
				dataSet.getColumn("TAX").setVisible(1);
				dataSet.getColumn("TAX_RATE").setVisible(1);
				dataSet.getColumn("REMARKS").setVisible(1);
				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(
						0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(
						0);
			} else if (productGroup.equals("PROD_CLS")) {
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME")
						.setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);

				dataSet.getColumn("PROD_CLS_CODE")
						.setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);

				dataSet.getColumn("EDITION_DESC").setVisible(
						1);

				dataSet.getColumn("BRAND_NAME").setVisible(1);

				dataSet.getColumn("WAVE_PGP_NAME").setVisible(
						1);
				dataSet.getColumn("WAVE_NUM").setVisible(
						1);
				dataSet.getColumn("FROM_DATE")
						.setVisible(1);
				dataSet.getColumn("TO_DATE").setVisible(
						1);
				dataSet.getColumn("CANCELLED_DESC")
						.setVisible(1);
				dataSet.getColumn("UNIT_PRICE")
						.setVisible(1);
				dataSet.getColumn("REQD_DATE")
						.setVisible(1);
				dataSet.getColumn("DISC_RATE")
						.setVisible(1);
				dataSet.getColumn("FNL_PRICE")
						.setVisible(1);
				dataSet.getColumn("MK_UNIT_PRICE")
						.setVisible(1);
				dataSet.getColumn("MKV").setVisible(1);
				dataSet.getColumn("TAX").setVisible(1);
				dataSet.getColumn("TAX_RATE").setVisible(1);
				dataSet.getColumn("REMARKS").setVisible(0);
				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(
						0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(
						0);
			} else if (productGroup.equals("PROD_CAT")) {
				dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_NAME").setVisible(0);
				dataSet.getColumn("BRAND_NAME").setVisible(0);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);

				dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
				dataSet.getColumn("WAVE_NUM").setVisible(0);
				dataSet.getColumn("FROM_DATE").setVisible(0);
				dataSet.getColumn("TO_DATE").setVisible(0);
				dataSet.getColumn("CANCELLED_DESC").setVisible(0);
				dataSet.getColumn("UNIT_PRICE").setVisible(0);
				dataSet.getColumn("REQD_DATE").setVisible(0);
				dataSet.getColumn("DISC_RATE").setVisible(0);
				dataSet.getColumn("FNL_PRICE").setVisible(0);
				dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
				dataSet.getColumn("MKV").setVisible(0);
				dataSet.getColumn("TAX").setVisible(0);
				dataSet.getColumn("TAX_RATE").setVisible(0);
				dataSet.getColumn("REMARKS").setVisible(0);
				dataSet.getColumn("CLS_QTY").setVisible(1);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(1);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(1);
			} else if (productGroup.equals("PROD_COLOR")) {
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);

				dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(1);

				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("COLOR_NAME").setVisible(1);

				dataSet.getColumn("EDITION_DESC")
						.setVisible(0);

				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(
						1);

				dataSet.getColumn("BRAND_NAME").setVisible(1);

				dataSet.getColumn("WAVE_PGP_NAME").setVisible(
						0);
				dataSet.getColumn("WAVE_NUM").setVisible(0);
				dataSet.getColumn("FROM_DATE")
						.setVisible(0);
				dataSet.getColumn("TO_DATE").setVisible(0);
				dataSet.getColumn("CANCELLED_DESC").setVisible(
						0);
				dataSet.getColumn("UNIT_PRICE").setVisible(
						1);
				dataSet.getColumn("REQD_DATE")
						.setVisible(1);
				dataSet.getColumn("DISC_RATE")
						.setVisible(1);
				dataSet.getColumn("FNL_PRICE")
						.setVisible(1);
				dataSet.getColumn("MK_UNIT_PRICE").setVisible(
						1);
				dataSet.getColumn("MKV").setVisible(1);
				dataSet.getColumn("TAX").setVisible(1);
				dataSet.getColumn("TAX_RATE").setVisible(1);
				dataSet.getColumn("REMARKS").setVisible(0);

				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
			} else if (productGroup.equals("PROD_SPEC")) {
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("SPEC_NUM").setVisible(1);
				dataSet.getColumn("SPEC_NAME").setVisible(1);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				dataSet.getColumn("BRAND_NAME").setVisible(1);
				dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
				dataSet.getColumn("WAVE_NUM").setVisible(0);
				dataSet.getColumn("FROM_DATE").setVisible(0);
				dataSet.getColumn("TO_DATE").setVisible(0);
				dataSet.getColumn("CANCELLED_DESC").setVisible(0);

				dataSet.getColumn("UNIT_PRICE").setVisible(1);
				dataSet.getColumn("REQD_DATE").setVisible(1);
				dataSet.getColumn("DISC_RATE").setVisible(1);
				dataSet.getColumn("FNL_PRICE").setVisible(1);
				dataSet.getColumn("MK_UNIT_PRICE").setVisible(1);

				dataSet.getColumn("MKV").setVisible(1);
				dataSet.getColumn("TAX").setVisible(1);
				dataSet.getColumn("TAX_RATE").setVisible(1);

				dataSet.getColumn("REMARKS").setVisible(0);

				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
			} else if (productGroup.equals("BRAND")) {
				dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_NAME").setVisible(0);
				dataSet.getColumn("BRAND_NAME").setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
				dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
				dataSet.getColumn("WAVE_NUM").setVisible(0);
				dataSet.getColumn("FROM_DATE").setVisible(0);
				dataSet.getColumn("TO_DATE").setVisible(0);
				dataSet.getColumn("CANCELLED_DESC").setVisible(0);
				dataSet.getColumn("UNIT_PRICE").setVisible(0);
				dataSet.getColumn("REQD_DATE").setVisible(0);
				dataSet.getColumn("DISC_RATE").setVisible(0);
				dataSet.getColumn("FNL_PRICE").setVisible(0);
				dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
				dataSet.getColumn("MKV").setVisible(0);
				dataSet.getColumn("TAX").setVisible(0);
				dataSet.getColumn("TAX_RATE").setVisible(0);
				dataSet.getColumn("REMARKS").setVisible(0);
				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
			} else {
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);

				dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_NAME").setVisible(0);

				dataSet.getColumn("PROD_CAT_NAME").setVisible(0);

				dataSet.getColumn("BRAND_NAME").setVisible(0);

				dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
				dataSet.getColumn("WAVE_NUM").setVisible(0);
				dataSet.getColumn("FROM_DATE").setVisible(0);
				dataSet.getColumn("TO_DATE").setVisible(0);
				dataSet.getColumn("CANCELLED_DESC").setVisible(0);
				dataSet.getColumn("UNIT_PRICE").setVisible(0);
				dataSet.getColumn("REQD_DATE").setVisible(0);
				dataSet.getColumn("DISC_RATE").setVisible(0);
				dataSet.getColumn("FNL_PRICE").setVisible(0);
				dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
				dataSet.getColumn("MKV").setVisible(0);
				dataSet.getColumn("TAX").setVisible(0);
				dataSet.getColumn("TAX_RATE").setVisible(0);
				dataSet.getColumn("REMARKS").setVisible(0);
				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
			}
			
			HashMap<String, String> extraColumnMap = new HashMap<String, String>();
			if (extraColumnSpec != null && extraColumnSpec.length() > 0) {
				// The spec is a '+'-separated list. For example "A+PROD_CAT_ID@3" yields the two
				// entries "A" and "PROD_CAT_ID@3".
				String[] ar = extraColumnSpec.split("\\+");
				for (String col : ar) {
					String newCol;
					// Extra columns are shown only for the product-level groupings and hidden for
					// category-only, brand or no grouping, unless line 402 adds a matching
					// category.
					boolean visibility = productGroup.equals("PRODUCT") || productGroup.equals("PROD_CLS") || productGroup.equals("PROD_SPEC") || productGroup.equals("PROD_COLOR");
					newCol = col;
					int catId = 0;
					if (col.startsWith("PROD_CAT_ID@")) {
						int delimPos;
						if (col.contains("{") && col.contains("}"))
							delimPos = col.indexOf("{");
						else
							delimPos = col.length();
						// Parses the category id between '@' and an optional '{' or the end of the
						// entry, so "PROD_CAT_ID@12{x}" and "PROD_CAT_ID@12" both give 12 and
						// become the key "PROD_CAT_ID_12". A non-numeric id throws
						// NumberFormatException and stops the whole refresh.
						catId = Integer.parseInt(col.substring(col.indexOf("@") + 1, delimPos));
						col = "PROD_CAT_ID_" + catId;
						// A category column is also visible when the product grouping names that
						// same category, for example "PROD_CAT@12" for id 12.
						visibility = visibility || productGroup.equals("PROD_CAT@" + catId);
					}
					// The alias lookup uses the rewritten key, so category entries must be
					// registered under "PROD_CAT_ID_<id>", not under the raw "PROD_CAT_ID@<id>"
					// text.
					String[] alias = columnAliasMap.get(col);
					// With an alias whose second element is "CAT", the category column is shown as
					// "CAT_12" and any other column as "CAT_DESC". Without an alias the entry text
					// itself is used as the column name, so that column must already exist in the
					// dataset.
					if (alias != null) {
						if (col.startsWith("PROD_CAT_ID_"))
							newCol = alias[1] + "_" + catId;
						else
							newCol = alias[1] + "_DESC";
					}
					dataSet.getColumn(newCol).setVisible(visibility ? 1 : 0);
					// Maps each source key to the column actually shown. These pairs are appended
					// to the product key list below.
					extraColumnMap.put(col, newCol);
				}
			}

			// The sort items are reloaded from the dataset after visibility and extra columns are
			// final, so the sort panel matches the columns now shown.
			sortItems.clear();
			SortItemsHelper.load(sortItems, dataSet, omitSortItems);
			sortListPanel.setItems(sortItems);

			if (productGroup.equals("PRODUCT")) {
				// Builds a string of the form ";key;column;key;column". For example one extra
				// entry gives ";PROD_CAT_ID_3;CAT_3". The leading ';' lets it be appended directly
				// to the PROD_CLS_CODE attribute list. HashMap iteration order means the pairs can
				// come in any order.
				String extColumns = "";
				for (String extCol: extraColumnMap.keySet()) {
					if (extColumns.length() > 0)
						extColumns += ";";
					extColumns += extCol + ";" + extraColumnMap.get(extCol);
				}
				if (extColumns.length() > 0)
					extColumns = ";" + extColumns;
				if (group.equals("RCV_WAREH")) {
					// Each entry names a key column and, after '=', the columns that depend on it.
					// The first entry is the outer grouping level, so the key order follows the
					// selected summary grouping.
					detailDataSet.setKeyColumns(new String[] {
							"RCV_WAREH_NUM=RCV_WAREH_ID;RCV_WAREH_NAME",
							"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + extColumns,
							"COLOR_CODE=COLOR_ID;COLOR_NAME",
							"EDITION=EDITION_DESC",
							"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
							"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
							"*=REMARKS;LINE_NUM;ROW_NUM"
					});
				} else if (group.equals("DOC")) {
					// Document grouping puts the document number ahead of the warehouse key.
					detailDataSet.setKeyColumns(new String[] {
							"DOC_NUM=DOC_UNIT_ID;DOC_UNIT_CODE;DOC_UNIT_NAME;DOC_TYPE;DOC_TYPE_DESC;PROGRESS",
							"RCV_WAREH_NUM=RCV_WAREH_ID;RCV_WAREH_NAME",
							"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + extColumns,
							"COLOR_CODE=COLOR_ID;COLOR_NAME",
							"EDITION=EDITION_DESC",
							"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
							"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
							"*=REMARKS;LINE_NUM;ROW_NUM"
					});
				} else if (group.equals("COMPANY")) {
					// Company grouping is the only layout whose trailing '*' entry omits REMARKS.
					detailDataSet.setKeyColumns(new String[] {
							"COMPANY_CODE=COMPANY_ID;COMPANY_NAME",
							"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + extColumns,
							"COLOR_CODE=COLOR_ID;COLOR_NAME",
							"EDITION=EDITION_DESC",
							"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
							"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
							"*=LINE_NUM;ROW_NUM"
					});
				} else {
					detailDataSet.setKeyColumns(new String[] {
							"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + extColumns,
							"COLOR_CODE=COLOR_ID;COLOR_NAME",
							"EDITION=EDITION_DESC",
							"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
							"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
							"*=REMARKS;LINE_NUM;ROW_NUM"
					});
				}

				detailCheckBox.setEnabled(true);
			} else {
				detailCheckBox.setEnabled(false);
			}
			// The detail view is active only when the checkbox is both enabled (PRODUCT grouping)
			// and selected. Any other product grouping turns it off even if the box stays ticked.
			setDetailView(detailCheckBox.isEnabled() && detailCheckBox.isSelected());
			// Moves to the current row again after the view switch.
			listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
		}
	}

}
