/*
 * Shows a sales fair's order lines grouped by a document level and a product level, lets the user
 * drill into rows and edit quantities, and saves the edits back to the server. prepareData
 * collects code tables, open fairs and parameters into an array that prepared reads by index to
 * fill pick lists, add property columns and set defaults. listEntity and flushEntity load and save
 * whichever view is active: dataSet, optionally spread through detailDataSet, or alternateDataSet
 * when alternateMode is on. Drill actions fill drillInValues, beforeRefresh turns them into filter
 * leaves, and refreshGroupLabels draws the breadcrumb and clears them. Column listeners chain
 * price lookups, recalcPrices and recalcAmounts.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.SystemColor;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFairOrderList;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

/**
 * The inherited dataSet carries the normal order list, whose columns come from changedColumns;
 * alternateDataSet is the second view, built on mainDataSet. Most methods first choose between the
 * two through alternateMode.
 */
public class SalesFairOrderListFrame extends SingleDataSetFrame {
	/**
	 * When ticked, the filter listeners switch to the LOWER schemas with unit hierarchy variables,
	 * and beforeRefresh leaves out the DOC_UNIT_CODE leaf that otherwise limits the list to the
	 * session's OWNER_CODE.
	 */
	private JCheckBox lowerUnitCheck;

	// 标签
	private JLabel cancelledLabel;

	/**
	 * 下载订货清单
	 */
	@Override
	protected Object listEntity(Object entity) throws Exception {
		// Both combos need a selection here; prepared fills them and selects DOC and the PRODUCT
		// level by default. The code of each selected CodeValue is sent as the grouping for the
		// list call.
		HashMap map1 = new HashMap();
		map1.put("DOC", ((CodeValue) docGroupCombo.getSelectedItem()).code.toString());
		map1.put("PRODUCT", ((CodeValue) levelCombo.getSelectedItem()).code.toString());
		HashMap propExp = new HashMap();
		// docType lists the ticked document types around a ';' separator: SLI alone gives "SLI;",
		// IBI alone gives ";IBI", both give "SLI;IBI", and neither falls back to "PUI;".
		if (!sliCheck.isSelected() && !ibiCheck.isSelected()) {
			docType = "PUI;";
		} else {
			// 一个或多个显示框已被勾选
			docType = (sliCheck.isSelected() ? "SLI" : "") + ';' + (ibiCheck.isSelected() ? "IBI" : "");
		}
		// 收集筛选条件
		propExp.put("DOC_TYPE", docType);
		// flushEntity sends the same BXI_ENABLED flag when saving, taken from the same checkbox.
		propExp.put("BXI_ENABLED", BoolStr.getString(bxiCheck.isSelected()));
		// 收集缺货品种包含下单参数
		propExp.put("ABSENT_PRODUCT_INCLUDED", ((CodeValue) absentCombo.getSelectedItem()).code.toString());
		// 收集撤消的货品参数
		propExp.put("CANCELLED_PRODUCT_INCLUDED", ((CodeValue) cancelledCombo.getSelectedItem()).code.toString());
		// vh3 starts as an empty TransientRecordSet for the server to fill, and vh4 receives the
		// error text when list returns false.
		VariantHolder vh3 = new VariantHolder();
		vh3.value = new TransientRecordSet();
		VariantHolder vh4 = new VariantHolder();
		// 下载清单
		if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesFairOrderList.class).list(tfrNum, propExp, map1, entity, vh3, vh4))) {
			throw new RemoteException((String) vh4.value);
		}
		// In alternate mode the records are also kept in loadedRecords, because afterRefresh loads
		// alternateDataSet from that field itself.
		if (alternateMode) {
			loadedRecords = (RecordSet) vh3.value;
		}
		return vh3.value;
	}

	/**
	 * 设置条件选取器与排序项
	 */
	protected void prepareConditions() {
		// Only PROD_CODE and BRAND_NAME get a picker. The callback stores a value and returns true
		// only when the dialog returned records: one record yields its code as a String, several
		// yield a String[] in record order, e.g. three products give a String[3].
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "PROD_CODE", "BRAND_NAME" }, new ConditionValuePickable() {

			@Override
			public boolean pick(ConditionItem conditionItem, VariantHolder<Object> conditionValue) {
				Object value = null;
				if (conditionItem.name.equals("PROD_CODE")) {
					RecordSet s;
					// A null result, such as a cancelled dialog, leaves value null, so
					// conditionValue is not touched and false is returned.
					if ((s = ProductSelectDialog.select(SalesFairOrderListFrame.this, null, true, false)) != null) {
						if (s.recordCount() > 1) {
							value = new String[s.recordCount()];
							for (int j = 0; j < s.recordCount(); ++j) {
								((String[]) value)[j] = s.getRecord(j).getField("PROD_CODE").getString();
							}
						} else {
							value = s.getRecord(0).getField("PROD_CODE").getString();
						}
					}
				} else if (conditionItem.name.equals("BRAND_NAME")) {
					RecordSet s1;
					// Brands are picked the same way through a new BrandFrame, reading BRAND_NAME
					// instead of PROD_CODE.
					if ((s1 = new BrandFrame().select(SalesFairOrderListFrame.this, null, true, false)) != null) {
						if (s1.recordCount() > 1) {
							value = new String[s1.recordCount()];
							for (int j = 0; j < s1.recordCount(); ++j) {
								((String[]) value)[j] = s1.getRecord(j).getField("BRAND_NAME").getString();
							}
						} else {
							value = s1.getRecord(0).getField("BRAND_NAME").getString();
						}
					}
				}
				if (value != null) {
					conditionValue.value = value;
				}
				return (value != null) ? true : false;
			}
		});
		// Sort items are rebuilt from the current columns of dataSet, minus omitSortItems;
		// refreshView repeats this after it changes column visibility.
		sortItems.clear();
		SortItemsHelper.load(sortItems, dataSet, omitSortItems);
		sortListPanel.setItems(sortItems);
	}

	@Override
	protected void prepared(Object data) throws Exception {
		// Indices follow prepareData: 0 colours, 1 specs, 2 level codes, 3 document types, 4 to 6
		// spec expansion, 7 editions, 8 brands, 9 categories, 10 BOOLEAN codes, 11 fairs.
		// closeDataSet is the same object as colorData and booleanData the same as cancelledData,
		// so these loads feed the colour and CANCELLED_DESC pick lists.
		Object[] prepareDataFeedback = (Object[]) data;
		// 装载颜色编码表
		DataSetHelper.loadFromRecordSet(closeDataSet, (RecordSet) prepareDataFeedback[0]);
		// 装载规格编码表
		DataSetHelper.loadFromRecordSet(docDataSet, (RecordSet) prepareDataFeedback[1]);
		// 装载单据类型编码表
		DataSetHelper.loadFromRecordSet(docTypeData, (RecordSet) prepareDataFeedback[3]);
		// 装载版别编码表
		DataSetHelper.loadFromRecordSet(editionData, (RecordSet) prepareDataFeedback[7]);
		// 装载品牌编码表
		DataSetHelper.loadFromRecordSet(brandData, (RecordSet) prepareDataFeedback[8]);
		// 装载产品分类编码表
		DataSetHelper.loadFromRecordSet(prodCatSet, (RecordSet) prepareDataFeedback[9]);
		// 装载是非编码表
		DataSetHelper.loadFromRecordSet(booleanData, (RecordSet) prepareDataFeedback[10]);
		// 从参数中取出 PROD_CLS 对应的属性字段
		if ((prodGroupCode != null) && (prodGroupCode.length() > 0)) {
			// The parameter is a ';'-separated list of name=value pairs and only the PROD_CLS
			// value is kept, the last one winning. For "X=1;PROD_CLS=SEASON+PROD_CAT_ID@2{Line}"
			// docGroupCode becomes "SEASON+PROD_CAT_ID@2{Line}"; pairs without '=' fail the length
			// check and are skipped.
			for (String s : prodGroupCode.split(";")) {
				String[] field = s.split("=");
				if ((field.length >= 2) && field[0].equalsIgnoreCase("PROD_CLS")) {
					docGroupCode = field[1];
				}
			}
		}
		// 确有产品属性字段
		if ((docGroupCode != null) && (docGroupCode.length() > 0)) {
			// 系统代码类属性及其代码表名
			for (String p : new String[] { "GENDER", "SUITE_PROP", "MAIN_STYLE", "ASSIS_STYLE", "SUB_STYLE", "UOM", "SEASON", "MKT_GRD", "MKT_SORT", "MKT_TYPE", "SALES_CHNL", "PRC_LVL", "MFR_BRAND_ID", "PROD_STD", "PROD_GRD", "PROD_STYLE", "PROD_LINE", "STORY_LINE", "IS_SAMPLE:BOOLEAN", "SHARED:BOOLEAN", "UID_ADOPTED:BOOLEAN", "STK_GRD", "PCK_TYPE", "IS_PGB:BOOLEAN", "PROD_STATUS" }) {
				// Each system-code property maps to {SYS_CODE, code table, CODE, DESCRIPTION}; a
				// ':' suffix names the table, so IS_SAMPLE:BOOLEAN uses table BOOLEAN while GENDER
				// uses table GENDER. Entries are made for every listed name, but only configured
				// parts become columns below.
				String[] pc = p.split(":");
				String column = pc[0];
				String type = (pc.length > 1) ? pc[1] : pc[0];
				columnAliasMap.put(column, new String[] { "SYS_CODE", type, "CODE", "DESCRIPTION" });
			}
			// 新列插入在 PROD_CAT_NAME 之后，没有该列则追加到末尾
			int position = changedColumns.size();
			// position starts just after PROD_CAT_NAME, which initComponents puts in the list, or
			// at the end if that column is missing; each insert below moves it on by one, so new
			// columns keep the configured order.
			for (int i = 0; i < changedColumns.size(); ++i) {
				if (changedColumns.get(i).getColumnName().equals("PROD_CAT_NAME")) {
					position = i + 1;
					break;
				}
			}
			// 分解属性字段
			for (String p : docGroupCode.split("\\+")) {
				// The '+' is escaped because split takes a regular expression. A part whose text
				// already names a column in changedColumns adds nothing.
				boolean exists = false;
				int categoryId = 0;
				for (int i = 0; i < changedColumns.size(); ++i) {
					if (changedColumns.get(i).getColumnName().equals(p)) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					String column = p;
					String caption = column;
					Column c = new Column();
					// A category part has the form PROD_CAT_ID@level. For "PROD_CAT_ID@2{Line}"
					// the number is read between '@' and '{', giving categoryId 2 and column
					// PROD_CAT_ID_2; without braces, as in "PROD_CAT_ID@3", it runs to the end. A
					// non-numeric level makes parseInt throw out of prepared.
					if (column.startsWith("PROD_CAT_ID@")) {
						// 格式为 PROD_CAT_ID@级别，可带“{标题}”
						int ignorePosition = 0;
						if ((column.contains("{")) && (column.contains("}"))) {
							ignorePosition = column.indexOf("{");
						} else {
							ignorePosition = column.length();
						}
						categoryId = Integer.parseInt(column.substring(column.indexOf("@") + 1, ignorePosition));
						column = "PROD_CAT_ID_" + categoryId;
						c.setColumnName(column);
						c.setDataType(16);
						c.setCaption(column);
						// 产品分类级别名称列别名
						columnAliasMap.put(column, new String[] { column, "PROD_CAT_NAME", "PROD_CAT_ID", "PROD_CAT_NAME" });
					} else {
						// Any other part takes its definition from the data model entry
						// PROD_CLS.<part>.
						c.setModel("PROD_CLS." + column);
					}
					// Every added column is read-only; moving position after each insert places
					// the next column right after this one.
					c.setEditable(false);
					changedColumns.add(position, c);
					position++;
					// The lookup uses the column name: a system-code name finds its entry from the
					// loop above, and a category column finds the entry just stored under
					// PROD_CAT_ID_n, whose first element is that same name. Parts with no entry
					// stay a single visible column.
					String[] alias = columnAliasMap.get(column);
					// 附加描述列（用于显示代码表列的详解）
					if (alias != null) {
						// For a system-code column the code column is hidden and a read-only
						// description column from SYS_CODE_DESC.<name>_DESC follows it. Its pick
						// list matches this column's value against CODE in a fresh copy of the
						// code table and shows DESCRIPTION; each such column loads its own table
						// here.
						if (alias[0].equals("SYS_CODE")) {
							c.setVisible(0);
							Column descColumn = new Column();
							descColumn.setModel("SYS_CODE_DESC." + column + "_DESC");
							StorageDataSet wrapDataSet = new StorageDataSet();
							DataSetHelper.loadFromRecordSet(wrapDataSet, SysCodeHelper.getRecordSet(alias[1]));
							descColumn.setPickList(new PickListDescriptor(wrapDataSet, new String[] { alias[2] }, new String[] { alias[3] }, new String[] { column }, alias[3], true));
							descColumn.setEditable(false);
							changedColumns.add(position, descColumn);
							position++;
						} else if (alias[0].equals("PROD_CAT_ID_" + categoryId)) {
							c.setVisible(0);
							Column descColumn = new Column();
							descColumn.setColumnName("PROD_CAT_NAME_" + categoryId);
							// 取出“{标题}”中的标题，“$键$”按数据模型取标题
							if (caption.contains("{") && caption.endsWith("}")) {
								// A brace suffix supplies the caption: "PROD_CAT_ID@2{Line}" gives
								// "Line", and "PROD_CAT_ID@2{$SERIES$}" gives "$SERIES$", which
								// the next test replaces with the data model caption for SERIES.
								// Without braces the caption stays the whole part text.
								caption = caption.substring(caption.indexOf("{") + 1, caption.length() - 1);
							}
							if (caption.startsWith("$") && caption.endsWith("$")) {
								caption = DataModel.getDefault().getCaption(caption.substring(1, caption.length() - 1));
							}
							descColumn.setCaption(caption);
							descColumn.setDataType(16);
							// The name is looked up in prodCatSet by matching its PROD_CAT_ID with
							// the PROD_CAT_ID_n value and showing PROD_CAT_NAME.
							descColumn.setPickList(new PickListDescriptor(prodCatSet, new String[] { alias[2] }, new String[] { alias[3] }, new String[] { column }, alias[3], true));
							descColumn.setEditable(false);
							changedColumns.add(position, descColumn);
							position++;
						}
					}
				}
			}
		}
		// 以下，将定论的记录结构公之于数据集
		dataSet.close();
		// dataSet is closed and reopened so the final column list, base columns plus property
		// columns, takes effect; the sum labels are bound only afterwards because QTY_SUM and
		// VAL_SUM are aggregate columns of that list.
		dataSet.setColumns(changedColumns.toArray(new Column[0]));
		dataSet.open();
		// 数值型信息的总计控件初始化
		quantitySumLabel.setDataSet(dataSet);
		quantitySumLabel.setColumnName("QTY_SUM");
		valueSumLabel.setDataSet(dataSet);
		valueSumLabel.setColumnName("VAL_SUM");
		// 填装清单筛选 - 单据类型名称
		Vector docGroupVector = new Vector();
		// The blank first entry stands for no document grouping; refreshView hides all document
		// columns for it, and DrillInAction moves from it to COMPANY.
		docGroupVector.add(new CodeValue("", ""));
		docGroupVector.add(new CodeValue("DOC", DataModel.getDefault().getCaption("DOC")));
		docGroupVector.add(new CodeValue("COMPANY", DataModel.getDefault().getCaption("COMPANY")));
		docGroupVector.add(new CodeValue("RCV_WAREH", DataModel.getDefault().getCaption("RCV_WAREH")));
		docGroupCombo.setModel(new DefaultComboBoxModel(docGroupVector));
		// Keys run from outermost to innermost, and docGroupFields holds the column shown for the
		// key at the same index, e.g. RCV_WAREH at index 1 uses RCV_WAREH_NAME; docGroupNames is
		// the same array object.
		docGroupKeys = new String[] { "COMPANY", "RCV_WAREH", "DOC" };
		docGroupFields = docGroupNames = new String[] { "COMPANY_NAME", "RCV_WAREH_NAME", "DOC_NUM" };
		// 填装清单筛选 - 清单层级名称
		codeRecords = (RecordSet) prepareDataFeedback[2];
		Vector levelVector = new Vector();
		levelVector.add(new CodeValue("", ""));
		int productIndex = 0;
		// Combo entries sit one place after their record because of the blank entry, so
		// productIndex is the record index plus one, e.g. PRODUCT as the third record gives 3;
		// without a PRODUCT record it stays 0, the blank. DrillInAction and applyFilter add the
		// same one to codeRecords.locate.
		for (int i = 0; i < codeRecords.recordCount(); ++i) {
			if (codeRecords.getRecord(i).getField("CODE").getString().equals("PRODUCT")) {
				productIndex = i + 1;
			}
			levelVector.add(new CodeValue(codeRecords.getRecord(i).getField("CODE").getString(), codeRecords.getRecord(i).getField("DESCRIPTION").getString()));
		}
		levelCombo.setModel(new DefaultComboBoxModel(levelVector));
		// Product keys also run outermost to innermost, with prodGroupFields giving each key's
		// breadcrumb column for refreshGroupLabels.
		prodGroupKeys = new String[] { "BRAND", "PROD_CAT", "PROD_CLS", "PRODUCT" };
		prodGroupFields = new String[] { "BRAND_NAME", "PROD_NAME", "PROD_CLS_CODE", "PROD_CODE" };
		// 填装清单筛选 - 缺货品种包含下单（是非值）
		Vector absentVector = new Vector();
		absentVector.add(new CodeValue("", ""));
		// brandIndex here is the combo position of code F in the BOOLEAN table, again record index
		// plus one, and becomes the default of absentCombo. The cancelled combo below repeats this
		// with cancelledIndex.
		int brandIndex = 0;
		for (int i = 0; i < ((RecordSet) prepareDataFeedback[10]).recordCount(); ++i) {
			if (((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("CODE").getString().equals("F")) {
				brandIndex = i + 1;
			}
			absentVector.add(new CodeValue(((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("CODE").getString(), ((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		absentCombo.setModel(new DefaultComboBoxModel(absentVector));
		// 填装清单筛选 - 撤消的货品（是非值）
		Vector cancelledVector = new Vector();
		cancelledVector.add(new CodeValue("", ""));
		int cancelledIndex = 0;
		for (int i = 0; i < ((RecordSet) prepareDataFeedback[10]).recordCount(); ++i) {
			if (((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("CODE").getString().equals("F")) {
				cancelledIndex = i + 1;
			}
			cancelledVector.add(new CodeValue(((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("CODE").getString(), ((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		cancelledCombo.setModel(new DefaultComboBoxModel(cancelledVector));
		// 填装展会名称
		fairRecords = (RecordSet) prepareDataFeedback[11];
		Vector tfrNameVector = new Vector();
		HashMap unitHierIdMap = new HashMap();
		int defaultTfrIndex = 0;
		// The default fair is the one whose TFR_NUM equals DEFAULT_SALES_FAIR_NUMBER; if none
		// matches, or the parameter is empty, index 0 is used. unitHierIdMap keeps each fair's
		// UNIT_HIER_ID for the lookup after selection.
		for (int i = 0; i < fairRecords.recordCount(); ++i) {
			if ((defaultSalesFairNumber != null) && (defaultSalesFairNumber.length() > 0) && defaultSalesFairNumber.equals(fairRecords.getRecord(i).getField("TFR_NUM").getString())) {
				defaultTfrIndex = i;
			}
			tfrNameVector.add(new CodeValue(fairRecords.getRecord(i).getField("TFR_NUM").getString(), fairRecords.getRecord(i).getField("TFR_NAME").getString()));
			unitHierIdMap.put(fairRecords.getRecord(i).getField("TFR_NUM").getString(), fairRecords.getRecord(i).getField("UNIT_HIER_ID").getString());
		}
		tfrNameCombo.setModel(new DefaultComboBoxModel(tfrNameVector));
		// 表头分组与规格展开设置
		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		detailDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S", "TAX=S", "MKV=S" });
		detailDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "TAX", "MKV" });
		detailDataSet.setExpandedKeyValues((ArrayList) prepareDataFeedback[4]);
		detailDataSet.setExpandedKeyCaptions((HashMap) prepareDataFeedback[5]);
		detailDataSet.setExpandedKeyName("SPEC_NUM");
		detailDataSet.setDefaultExpandedKeyValue((Variant) prepareDataFeedback[6]);
		// With no open fair, tfrNum keeps its empty start value and unitHierId stays empty, and
		// since the fair combo then has no selection, showStatus keeps refreshAction and
		// finishAction disabled.
		if (fairRecords.recordCount() != 0) {
			// 展会默认选择
			tfrNameCombo.setSelectedIndex(defaultTfrIndex);
			// 展会编号
			tfrNum = ((CodeValue) tfrNameCombo.getSelectedItem()).code.toString();
			// 展会层级版本编号
			unitHierId = (String) unitHierIdMap.get(tfrNum);
		}
		// 单据默认选择
		docGroupCombo.setSelectedIndex(1);
		// 缺货品种默认选择
		absentCombo.setSelectedIndex(brandIndex);
		// 撤消的货品默认选择
		cancelledCombo.setSelectedIndex(cancelledIndex);
		// 清单层级默认选择
		levelCombo.setSelectedIndex(productIndex);
		// 缺货品种包含下单下拉框状态按参数配置决定
		absentCombo.setEnabled(absentProductEnabled);
		// The default selections above fire the combo listeners only when the index actually
		// changes, so refreshView is called here as well to set column visibility for the
		// defaults.
		refreshView();
		// loadClosedState reads the fair's CLOSED flag, which showStatus needs for finishAction.
		loadClosedState();
		// 生成缺省的筛选条件
		ConditionTree defaultCondition = new ConditionTree();
		// The default bound joins PROGRESS = PG, TFR_NUM = current fair, CANCELLED = F and
		// SUSPENDED = F under AND; the SLI, IBI and lower-unit listeners rebuild the same four
		// leaves. DOC_TYPE SLI matches sliCheck, which initComponents ticks.
		defaultCondition.setRoot(new ConditionJointNode("AND"));
		ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS", 22, "=");
		progressNode.setString("PG");
		defaultCondition.addChildLast(defaultCondition.getRoot(), progressNode);
		ConditionLeafNode filterNode = new ConditionLeafNode("TFR_NUM", 22, "=");
		filterNode.setString(tfrNum);
		defaultCondition.addChildLast(defaultCondition.getRoot(), filterNode);
		ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED", 22, "=");
		cancelledNode.setString("F");
		defaultCondition.addChildLast(defaultCondition.getRoot(), cancelledNode);
		ConditionLeafNode suspendNode = new ConditionLeafNode("SUSPENDED", 22, "=");
		suspendNode.setString("F");
		defaultCondition.addChildLast(defaultCondition.getRoot(), suspendNode);
		dataSetFilterPanel.getVariables().put("DOC_TYPE", "SLI");
		dataSetFilterPanel.getVariables().put("BOUND", defaultCondition);
		dataSetFilterPanel.getVariables().put("PRIV_SALES_FAIR_ORDER_LIST", "SALES_FAIR_ORDER_LIST");
		dataSetFilterPanel.setSchema("NORMAL");
	}

	/**
	 * 装载编码
	 */
	@Override
	protected Object prepareData() throws Exception {
		// Sets the entity class first, then collects every table into fixed slots that prepared
		// reads back by the same index.
		entityClass = SalesFairOrderList.class;
		Object[] ret = new Object[13];
		// 装载颜色编码表
		ret[0] = ColorHelper.getRecordSet();
		// 装载规格编码表
		ret[1] = SpecHelper.getRecordSet();
		// 装载清单筛选 - 清单层级名称
		ret[2] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
		// 装载单据类型编码表
		ret[3] = SysCodeHelper.getRecordSet("DOC_TYPE");
		// 装载规格展开信息
		ret[4] = SpecHelper.getSpecValues();
		ret[5] = SpecHelper.getSpecCaptions();
		ret[6] = SpecHelper.getDefaultSpecNumber();
		// 装载版别编码表
		ret[7] = SysCodeHelper.getRecordSet("EDITION");
		// 装载品牌编码表
		ret[8] = BrandHelper.getRecordSet();
		// 装载产品分类编码表
		ret[9] = ProductCategoryHelper.getRecordSet();
		// 装载是非编码表
		ret[10] = SysCodeHelper.getRecordSet("BOOLEAN");
		// 装载季节编码表
		ret[12] = SysCodeHelper.getRecordSet("SEASON");
		// 装载展会记录
		SalesFair sales = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesFair.class);
		VariantHolder vh = new VariantHolder();
		vh.value = new TransientRecordSet();
		VariantHolder exp = new VariantHolder();
		// 配置条件
		ConditionTree conditions = new ConditionTree();
		// Only fairs with CHECKED = T and CLOSED = F are listed; a failed list call aborts
		// preparation with the server's message.
		conditions.setRoot(new ConditionJointNode("AND"));
		ConditionLeafNode checkedNode = new ConditionLeafNode("CHECKED", 22, "=");
		checkedNode.setString("T");
		conditions.addChildLast(conditions.getRoot(), checkedNode);
		ConditionLeafNode closedNode = new ConditionLeafNode("CLOSED", 22, "=");
		closedNode.setString("F");
		conditions.addChildLast(conditions.getRoot(), closedNode);
		HashMap param = new HashMap();
		param.put("filter", conditions);
		// 列表获取
		if (!sales.list(param, vh, exp)) {
			throw new Exception((String) exp.value);
		}
		ret[11] = (RecordSet) vh.value;
		// 取得默认税率
		try {
			// A missing or non-numeric DEFAULT_TAX_RATE falls back to zero; applyPrices uses this
			// rate when a sales price is missing and allowed.
			defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
		} catch (Exception x) {
			defaultTaxRate = BigDecimal.ZERO;
		}
		// prepared splits this value to find the PROD_CLS property list.
		prodGroupCode = SysParameterHelper.getValue("TRADE_FAIR_ORDER_PROPERTY_FIELDS");
		defaultSalesFairNumber = SysParameterHelper.getValue("DEFAULT_SALES_FAIR_NUMBER");
		// SALES_PRICE_ABSENTABLE decides whether applyPrices throws or uses zero prices when no
		// sales price is found, and PSI_PRICE_SOURCE is upper-cased because both price methods
		// compare it with "TP". initialized holds whether negative SLI quantities are allowed, and
		// groupFilter feeds the edit control in beforeRefresh.
		allowMissingPrice = BoolStr.getBoolean(SysParameterHelper.getValue("SALES_PRICE_ABSENTABLE"));
		priceType = SysParameterHelper.getValue("PSI_PRICE_SOURCE").toUpperCase();
		// 销售单是否允许负数量
		initialized = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "SLI" }, null));
		// 订货清单单一编辑控制参数
		groupFilter = SysParameterHelper.getValue("TRADE_FAIR_ORDER_LIST_MONO_EDIT_CONTROL");
		return ret;
	}

	private JComboBox cancelledCombo;

	private JLabel tfrNameLabel;

	private JComboBox tfrNameCombo;

	private JButton filterButton;

	private JLabel countLabel;

	private JLabel docGroupLabel;

	// 表前工具控件
	private JComboBox docGroupCombo;

	private JLabel levelLabel;

	private JComboBox levelCombo;

	private JPanel filterFillerPanel;

	/**
	 * Enabled only at PRODUCT level in normal mode; when ticked the grid shows detailDataSet
	 * instead of dataSet.
	 */
	private JCheckBox spreadCheck;

	/**
	 * Hidden in initComponents; ticking it runs BxiEnabledCheckItemListener, which switches
	 * alternateMode and the grid between dataSet and alternateDataSet.
	 */
	private JCheckBox bxiCheck;

	/**
	 * Same button object as prodDeleteButton, bound to prodDeleteAction.
	 */
	private JButton actionButton;  

	private JLabel docGroupLabel2;

	private JLabel unitLabel;

	private JComboBox unitCombo;

	private JButton clearButton;

	private JPanel bxiPanel;

	/**
	 * Same combo object as absentCombo.
	 */
	private JComboBox absentProductCombo;

	private JLabel absentProductLabel;

	private JPanel bxiNorthPanel;

	private JPanel bxiCenterPanel;

	private JButton docDeleteButton;

	/**
	 * 单据分组Label
	 */
	private JLabel docHintLabel;

	private JButton prodDeleteButton;

	/**
	 * 商品分组Label
	 */
	private JLabel prodHintLabel;

	private JPanel docSpacerPanel;

	private JPanel prodSpacerPanel;

	private JLabel detailLabel;

	private JPanel detailPanel;

	private JCheckBox sliCheck;

	private JCheckBox ibiCheck;

	private JButton reportButton;

	private JButton drillInButton;

	private JButton finishButton;

	private JPanel buttonPanel;

	private JdbLabel amountLabel;

	private JLabel amountCaptionLabel;

	// 底脚汇总栏
	private JdbLabel quantitySumLabel;

	private JdbLabel valueSumLabel;

	private JLabel labelB;

	private JLabel labelA;

	private JLabel quantitySumCaptionLabel;

	// 数据模型
	private StorageDataSet docTypeData;

	private StorageDataSet brandData;

	/**
	 * Same object as closeDataSet; it holds the colour table and backs the COLOR_CODE and
	 * COLOR_NAME pick lists.
	 */
	private StorageDataSet colorData;

	private StorageDataSet prodCatSet;

	/**
	 * Same object as booleanData; it holds the BOOLEAN codes behind CANCELLED_DESC.
	 */
	private StorageDataSet cancelledData;

	// 列名容器
	private ArrayList<Column> changedColumns = new ArrayList<Column>();

	/**
	 * Storage behind alternateDataSet, with the PSI_BXI and SAT columns built in initComponents.
	 */
	private StorageDataSet mainDataSet;

	private StorageDataSet prodDataSet;

	private StorageDataSet editionData;

	private StorageDataSet booleanData;

	private StorageDataSet docDataSet;

	private StorageDataSet closeDataSet;

	private StorageDataSet unitData;

	// 列表详情
	private TdDataSet detailDataSet;

	private RecordSet fairRecords;

	/**
	 * PROD_GRP_BY code records; the levelCombo index equals record index plus one.
	 */
	private RecordSet codeRecords;

	/**
	 * Product resolved by the alternate view's key validator, kept apart from
	 * currentProductRecord.
	 */
	private Record _currentProductRecord = null;

	/**
	 * The '+'-separated property list taken from the PROD_CLS entry of prodGroupCode; prepared
	 * adds its columns and refreshView shows or hides them.
	 */
	private String docGroupCode;

	/**
	 * Raw TRADE_FAIR_ORDER_PROPERTY_FIELDS parameter, read in prepareData.
	 */
	private String prodGroupCode;

	private TdDataSet alternateDataSet;

	// 缺价处理
	private boolean allowMissingPrice = false;

	private String tfrNum = "";

	private String loadedKey = null;

	/**
	 * Name of the column recalcPrices is handling, or null; it stops the price listeners from
	 * re-entering each other.
	 */
	private String changingColumn = null;

	private HashMap<String, Object> productContext = null;

	private RecordSet resultRecords;

	private RecordSet detailRecords;

	/**
	 * Records of the last list call in alternate mode, loaded into alternateDataSet by
	 * afterRefresh.
	 */
	private RecordSet loadedRecords = null;

	private boolean busy;

	// Special variables used internally
	private Record currentProductRecord = null;

	private boolean canOrder;

	private boolean canCloseFair = false;

	/**
	 * Set by loadClosedState; while true finishAction stays disabled.
	 */
	private boolean closed;

	/**
	 * Mirrors bxiCheck; true routes listing, saving, drilling and visibility to alternateDataSet.
	 */
	private boolean alternateMode = false;

	// 单据是否允许负数量
	private boolean initialized = false;

	private boolean processing = false;

	private String defaultSalesFairNumber;

	private String unitHierId = "";

	/**
	 * The document type string last built by listEntity.
	 */
	private String docType;

	private String salesFairName;

	private String docTypeCode = "";

	private String unitCode;

	private String warehouseCode = "";

	private String currentKey;

	private String selectedDocNumber = null;

	/**
	 * Upper-cased PSI_PRICE_SOURCE; "TP" makes both price methods use the product list price.
	 */
	private String priceType = "";

	/**
	 * Currency of the last sales price lookup in applyPrices.
	 */
	private String currencyCode = null ;  

	// 默认税率
	private BigDecimal defaultTaxRate;

	private String lastDocGroup = null;

	private String lastProdGroup = null;

	private BigDecimal lastDocUnitId = null;

	/**
	 * Warehouse and product class of the last price lookup; applyPrices and applyPriceFields share
	 * these with priceValue and marketPriceValue, and skip a lookup while they match.
	 */
	private BigDecimal lastDelivWarehId = null;

	private BigDecimal lastProdClsId = null;

	/**
	 * Saves the active data set: its changes are packed into a DeltaRecordSet and sent with the
	 * fair number and the BXI_ENABLED flag. cursorPK is not used, and a false result from flush
	 * becomes a RemoteException with the server's text.
	 */
	@Override
protected Object flushEntity(Object cursorPK) throws Exception {
		DeltaRecordSet drs = new DeltaRecordSet();
		DataSetHelper.saveToDeltaRecordSet( (alternateMode ? alternateDataSet : dataSet), drs);
		VariantHolder exc = new VariantHolder();

		SalesFairOrderList serverPart = new RMIProxy(Consumer.getDefaultConsumer().
			getSession()).newStub(SalesFairOrderList.class);
	HashMap params = new HashMap();
	params.put("BXI_ENABLED", BoolStr.getString(bxiCheck.isSelected()));
	
	VariantHolder tfrNumHolder = new VariantHolder();
	if (!serverPart.flush(tfrNum,params, drs, tfrNumHolder, exc)) {
			throw new RemoteException( (String) exc.value);
		}
		return null;
	}

	private BigDecimal salesFairId;

	/**
	 * Last sales or list price, shared by applyPrices and applyPriceFields and reused while the
	 * cached keys match.
	 */
	private PriceValue priceValue = null;

	/**
	 * Last market price whose finalPrice goes to MK_UNIT_PRICE; null means none was found or it
	 * must be looked up again.
	 */
	private PriceValue marketPriceValue = null;

	/**
	 * Fills the price columns of the current row from server prices, calling the server only when
	 * the cache keys change. For two rows with the same vendee and product class, the second call
	 * makes no sales price request; a change of delivery warehouse alone refetches only the market
	 * price.
	 */
	private void applyPrices(DataSet ds) throws Exception{
		BigDecimal vendeeId = ds.getBigDecimal("VENDEE_ID");
		BigDecimal    vendorId = ds.getBigDecimal("VENDER_ID");
		BigDecimal    docUnitId = ds.getBigDecimal("DOC_UNIT_ID");
		String        currencyId = "FT";
		// A null DELIV_WAREH_ID is replaced by Global.GLOBAL_ID so the cache comparison and the
		// retail lookup always get a value.
		BigDecimal    delivWarehId = ds.isNull("DELIV_WAREH_ID") ? Global.GLOBAL_ID : ds.getBigDecimal("DELIV_WAREH_ID");
		BigDecimal    prodClsId =ds.getBigDecimal("PROD_CLS_ID");
		VariantHolder excHolder = new VariantHolder();  
	  
		// Sales price is looked up again only when the vendee, currency or product class changed
		if (! (vendeeId.equals(lastUnitQty)) || !currencyId.equals(this.currencyCode) ||
				! (prodClsId.equals(this.lastProdClsId)) || this.priceValue == null) {
	    
			// With price source TP, unit and final price both come from LST_PRICE of
			// currentProductRecord, or zero when none is set, and tax is zero; clearing
			// marketPriceValue makes the block below fetch the market price again.
			if (this.priceType.equals("TP")) {
				this.priceValue = new PriceValue();
				this.priceValue.unitPrice = currentProductRecord != null ? currentProductRecord.
						getField("LST_PRICE").getNumber() : BigDecimal.ZERO;
				this.priceValue.finalPrice = currentProductRecord != null ? currentProductRecord.
						getField("LST_PRICE").getNumber() : BigDecimal.ZERO;
				this.priceValue.taxRate = BigDecimal.ZERO;
				this.marketPriceValue = null;
			}
			else {
				SalesPrice salesPrice = new RMIProxy(Consumer.getDefaultConsumer().
						getSession()).newStub(SalesPrice.class);
				VariantHolder sphTaxRate = new VariantHolder();
				sphTaxRate.value = new PriceValue();
				// When no sales price exists and allowMissingPrice is false, the server message is
				// thrown; otherwise the row gets unit price 0, discount 1, final price 0 and
				// defaultTaxRate.
				if (!salesPrice.get(vendorId,vendeeId, currencyId, null, prodClsId, sphTaxRate, excHolder)) {
					if (!this.allowMissingPrice) {
						throw new Exception( (String) excHolder.value);
					}
	        
					( (PriceValue) sphTaxRate.value).prodClsId = prodClsId;
					( (PriceValue) sphTaxRate.value).unitPrice = BigDecimal.ZERO;
					( (PriceValue) sphTaxRate.value).discountRate = BigDecimal.ONE;
					( (PriceValue) sphTaxRate.value).finalPrice = BigDecimal.ZERO;
					( (PriceValue) sphTaxRate.value).taxRate = this.defaultTaxRate;
				}
				this.priceValue = (PriceValue) sphTaxRate.value;
			}
		}
	  
		if (!delivWarehId.equals(this.lastDelivWarehId) || !prodClsId.equals(this.lastProdClsId) ||
				this.marketPriceValue == null) {
			VariantHolder rphTaxRate = new VariantHolder();
			rphTaxRate.value = new PriceValue();
			RetailPrice retailPrice = new RMIProxy(Consumer.getDefaultConsumer().
					getSession()).newStub(RetailPrice.class);
			// A failed retail lookup sets marketPriceValue to null, and MK_UNIT_PRICE is then left
			// as it was.
			if (retailPrice.get(docUnitId,
													delivWarehId, "PB",
													prodClsId, rphTaxRate, excHolder)) {
				this.marketPriceValue = (PriceValue) rphTaxRate.value;
			}
			else {
				this.marketPriceValue = null;
			}
		}


		// The keys are stored only after both lookups, so when a lookup throws the old keys stay
		// and the next call tries again.
		this.lastUnitQty = vendeeId;
		this.lastDelivWarehId = delivWarehId;
		this.currencyCode = currencyId;

		this.lastProdClsId = prodClsId;

		// In dataSet these sets run the column listeners from initComponents: UNIT_PRICE and
		// DISC_RATE recompute FNL_PRICE through recalcPrices, and FNL_PRICE is set last so the
		// looked-up final price stays, its listener deriving DISC_RATE from it and refreshing VAL
		// and TAX.
		ds.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
		ds.setBigDecimal("DISC_RATE", priceValue.discountRate);
		ds.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
		if (marketPriceValue != null) {
			ds.setBigDecimal("MK_UNIT_PRICE", marketPriceValue.finalPrice);
		}	 
		ds.setBigDecimal("TAX_RATE",priceValue.taxRate);
	  

	  
	}

	/**
	 * VENDEE_ID of the last applyPrices call, compared at its start to decide whether a new sales
	 * price is needed.
	 */
	private BigDecimal lastUnitQty = null;

	/**
	 * Maps an extra group key to alias data. Only element 1 is read here, as the stem for a
	 * category column's name.
	 */
	private HashMap<String, String[]> columnAliasMap = new HashMap<String, String[]>();

	/**
	 * Resets the grid for the combo settings: the list is emptied, document columns follow
	 * docGroupCombo, and in normal mode product columns follow levelCombo, property columns are
	 * shown or hidden, the spread keys are set and the grid is rebound. In alternate mode only the
	 * document columns change and the grid is bound to alternateDataSet.
	 */
	private void refreshView() {
		listTable.setDataSet(null);
		detailDataSet.setDataSet(null);
		// The list is emptied and the modified flag cleared, so unsaved edits in dataSet are
		// dropped whenever the grouping changes.
		dataSet.empty();
		setModified(false);

		DataSet ds = alternateMode ? alternateDataSet : dataSet;
		String docGroup = ((CodeValue)docGroupCombo.getSelectedItem()).code.toString();
		// RCV_WAREH shows warehouse columns only; DOC shows warehouse and document columns;
		// COMPANY shows company columns; the blank entry hides all of them.
		if (docGroup.equals("RCV_WAREH")) {
			ds.getColumn("RCV_WAREH_NUM").setVisible(1);
			ds.getColumn("RCV_WAREH_NAME").setVisible(1);
			ds.getColumn("COMPANY_CODE").setVisible(0);
			ds.getColumn("COMPANY_NAME").setVisible(0);
			ds.getColumn("DOC_TYPE_DESC").setVisible(0);
			ds.getColumn("DOC_UNIT_CODE").setVisible(0);
			ds.getColumn("DOC_UNIT_NAME").setVisible(0);
			ds.getColumn("DOC_NUM").setVisible(0);
		} else if (docGroup.equals("DOC")) {
			ds.getColumn("RCV_WAREH_NUM").setVisible(1);
			ds.getColumn("RCV_WAREH_NAME").setVisible(1);
			ds.getColumn("COMPANY_CODE").setVisible(0);
			ds.getColumn("COMPANY_NAME").setVisible(0);
			ds.getColumn("DOC_TYPE_DESC").setVisible(1);
			ds.getColumn("DOC_UNIT_CODE").setVisible(1);
			ds.getColumn("DOC_UNIT_NAME").setVisible(1);
			ds.getColumn("DOC_NUM").setVisible(1);
		} else if (docGroup.equals("COMPANY")) {
			ds.getColumn("RCV_WAREH_NUM").setVisible(0);
			ds.getColumn("RCV_WAREH_NAME").setVisible(0);
			ds.getColumn("COMPANY_CODE").setVisible(1);
			ds.getColumn("COMPANY_NAME").setVisible(1);
			ds.getColumn("DOC_TYPE_DESC").setVisible(0);
			ds.getColumn("DOC_UNIT_CODE").setVisible(0);
			ds.getColumn("DOC_UNIT_NAME").setVisible(0);
			ds.getColumn("DOC_NUM").setVisible(0);
		} else {
			ds.getColumn("RCV_WAREH_NUM").setVisible(0);
			ds.getColumn("RCV_WAREH_NAME").setVisible(0);
			ds.getColumn("COMPANY_CODE").setVisible(0);
			ds.getColumn("COMPANY_NAME").setVisible(0);
			ds.getColumn("DOC_TYPE_DESC").setVisible(0);
			ds.getColumn("DOC_UNIT_CODE").setVisible(0);
			ds.getColumn("DOC_UNIT_NAME").setVisible(0);
			ds.getColumn("DOC_NUM").setVisible(0);
		}

		String level = ((CodeValue)levelCombo.getSelectedItem()).code.toString();
		if (!alternateMode) {
			listTable.setDataSet(null);
			detailDataSet.setDataSet(null);

			// PRODUCT shows the full line with prices, dates and remarks, and hides only
			// PROD_CLS_CODE and the statistics columns CLS_QTY, CLS_COLOR_QTY and AVG_UNIT_PRICE.
			if (level.equals("PRODUCT")) {
				dataSet.getColumn("PROD_CODE").setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(1);
				dataSet.getColumn("COLOR_NAME").setVisible(1);
				dataSet.getColumn("SPEC_NUM").setVisible(1);
				dataSet.getColumn("SPEC_NAME").setVisible(1);
				dataSet.getColumn("EDITION_DESC").setVisible(1);
				dataSet.getColumn("BRAND_NAME").setVisible(1);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				dataSet.getColumn("WAVE_PGP_NAME").setVisible(1);
				dataSet.getColumn("WAVE_NUM").setVisible(1);
				dataSet.getColumn("FROM_DATE").setVisible(1);
				dataSet.getColumn("TO_DATE").setVisible(1);
				dataSet.getColumn("CANCELLED_DESC").setVisible(1);
				dataSet.getColumn("UNIT_PRICE").setVisible(1);
				dataSet.getColumn("REQD_DATE").setVisible(1);
				dataSet.getColumn("DISC_RATE").setVisible(1);
				dataSet.getColumn("FNL_PRICE").setVisible(1);
				dataSet.getColumn("MK_UNIT_PRICE").setVisible(1);
				dataSet.getColumn("MKV").setVisible(1);
				dataSet.getColumn("TAX").setVisible(1);
				dataSet.getColumn("TAX_RATE").setVisible(1);
				dataSet.getColumn("REMARKS").setVisible(1);
				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
			} else if (level.equals("PROD_CLS")) {
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("EDITION_DESC").setVisible(1);
				dataSet.getColumn("BRAND_NAME").setVisible(1);
				dataSet.getColumn("WAVE_PGP_NAME").setVisible(1);
				dataSet.getColumn("WAVE_NUM").setVisible(1);
				dataSet.getColumn("FROM_DATE").setVisible(1);
				dataSet.getColumn("TO_DATE").setVisible(1);
				dataSet.getColumn("CANCELLED_DESC").setVisible(1);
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
			} else if (level.equals("PROD_CAT")) {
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
			} else if (level.equals("PROD_COLOR")) {
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("COLOR_NAME").setVisible(1);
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
			} else if (level.equals("PROD_SPEC")) {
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
			} else if (level.equals("BRAND")) {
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

			// Extra group columns, given as "+"-separated keys; category keys look like PROD_CAT_ID@<id>
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			// Property columns are visible at PRODUCT, PROD_CLS, PROD_SPEC and PROD_COLOR; a
			// category column is also visible when the level code is PROD_CAT@ with its own id,
			// e.g. level PROD_CAT@2 shows the column from PROD_CAT_ID@2.
			if (docGroupCode != null && docGroupCode.length() > 0) {
				String[] parts = docGroupCode.split("\\+");
				for (String part : parts) {
					boolean visible = level.equals("PRODUCT") || level.equals("PROD_CLS")
									|| level.equals("PROD_SPEC") || level.equals("PROD_COLOR");
					String key = part;
					String field = part;
					int catId = 0;
					if (key.startsWith("PROD_CAT_ID@")) {
						int endIdx = key.contains("{") && key.contains("}") ? key.indexOf("{") : key.length();
						catId = Integer.parseInt(key.substring(key.indexOf("@") + 1, endIdx));
						key = "PROD_CAT_ID_" + catId;
						visible = visible || level.equals("PROD_CAT@" + catId);
					}
					// Element 1 of a category alias entry is the column-name stem. Without an alias
					// entry, field keeps the part text exactly as given.
					String[] aliases = columnAliasMap.get(key);
					// A system-code key shows its description column, e.g. SEASON shows
					// SEASON_DESC while the code column stays hidden from prepared; PROD_CAT_ID@2
					// resolves to key PROD_CAT_ID_2 and field PROD_CAT_NAME_2.
					if (aliases != null) {
						if (key.startsWith("PROD_CAT_ID_")) {
							// Category columns take the stem plus the id, e.g. stem "X" with catId
							// 12 gives "X_12". Other keys take the key plus "_DESC".
							field = aliases[1] + "_" + catId;
						} else {
							field = key + "_DESC";
						}
					}
					dataSet.getColumn(field).setVisible(visible ? 1 : 0);
					// fieldMap keeps the key and shown field of each part; at PRODUCT level both
					// are appended to the PROD_CLS_CODE key spec below.
					fieldMap.put(key, field);
				}
			}

			// Sort items are reloaded because visibility just changed.
			sortItems.clear();
			SortItemsHelper.load(sortItems, dataSet, omitSortItems);
			sortListPanel.setItems(sortItems);

			if (level.equals("PRODUCT")) {
				// groupItems becomes ";key;field" pairs, e.g. {SEASON=SEASON_DESC} gives
				// ";SEASON;SEASON_DESC" added to the product class entry. HashMap order decides
				// the pair order when there are several.
				String groupItems = "";
				for (String item : fieldMap.keySet()) {
					if (groupItems.length() > 0) {
						groupItems += ";";
					}
					groupItems += item + ";" + fieldMap.get(item);
				}
				if (groupItems.length() > 0) {
					groupItems = ";" + groupItems;
				}
				// Each key entry reads "KEY=attached;columns". The document grouping adds outer
				// key levels before the product class: RCV_WAREH adds the warehouse, DOC adds the
				// document and then the warehouse, COMPANY adds the company, and no grouping
				// starts at the product class.
				if (docGroup.equals("RCV_WAREH")) {
					detailDataSet.setKeyColumns(new String[] {
						"RCV_WAREH_NUM=RCV_WAREH_ID;RCV_WAREH_NAME;DELIV_WAREH_ID",
						"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_ID;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + groupItems,
						"COLOR_CODE=COLOR_ID;COLOR_NAME",
						"EDITION=EDITION_DESC",
						"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=REMARKS;LINE_NUM;ROW_NUM"
					});
				} else if (docGroup.equals("DOC")) {
					detailDataSet.setKeyColumns(new String[] {
						"DOC_NUM=DOC_UNIT_ID;DOC_UNIT_CODE;DOC_UNIT_NAME;DOC_TYPE;DOC_TYPE_DESC;PROGRESS",
						"RCV_WAREH_NUM=RCV_WAREH_ID;RCV_WAREH_NAME;DELIV_WAREH_ID",
						"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_ID;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + groupItems,
						"COLOR_CODE=COLOR_ID;COLOR_NAME",
						"EDITION=EDITION_DESC",
						"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=REMARKS;LINE_NUM;ROW_NUM"
					});
				} else if (docGroup.equals("COMPANY")) {
					detailDataSet.setKeyColumns(new String[] {
						"COMPANY_CODE=COMPANY_ID;COMPANY_NAME",
						"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_ID;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + groupItems,
						"COLOR_CODE=COLOR_ID;COLOR_NAME",
						"EDITION=EDITION_DESC",
						"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=REMARKS;LINE_NUM;ROW_NUM"
					});
				} else {
					detailDataSet.setKeyColumns(new String[] {
						"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_ID;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + groupItems,
						"COLOR_CODE=COLOR_ID;COLOR_NAME",
						"EDITION=EDITION_DESC",
						"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=REMARKS;LINE_NUM;ROW_NUM"
					});
				}
				// Spreading by spec exists only at PRODUCT level; other levels disable
				// spreadCheck, so switchDataSet below binds dataSet directly.
				spreadCheck.setEnabled(true);
			} else {
				spreadCheck.setEnabled(false);
			}

			switchDataSet(spreadCheck.isEnabled() && spreadCheck.isSelected());
			listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
		} else {
			// In alternate mode product-level visibility and spreading are left as they are.
			listTable.setDataSet(alternateDataSet);
		}
	}

	private ArrayList<Column> groupColumns = new ArrayList<Column>();

	private HashMap<String, Object> selectedValues = null;

	// 订货清单单一编辑控制参数
	private String groupFilter;

	/**
	 * Set by the drill actions before a refresh; refreshGroupLabels shows the breadcrumb panel for
	 * it and then resets it to false.
	 */
	private boolean drillInTriggered = false;

	/**
	 * Column-to-value pairs from the row drilled on; beforeRefresh adds one filter leaf per entry,
	 * and refreshGroupLabels clears the map afterwards.
	 */
	private HashMap<String, Object> drillInValues = new HashMap<String, Object>();

	// 0: no drill yet, -1: drilled by document, 1: drilled by product, 2: both
	private int drillLevel = 0;

	/**
	 * Validates PROD_CODE in dataSet. A blank code clears all product fields. Otherwise it uses
	 * currentProductRecord when the key validator has just resolved it, or looks the code up and
	 * writes back the code from the found record; it then copies the product fields and, for the
	 * main list bound directly to the grid, fetches prices: PUI rows through applyPrices, IBI rows
	 * through applyPriceFields.
	 */
	private class DataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * @see com.borland.dx.dataset.ColumnChangeListener#validate(
		 *      com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column,
		 *      com.borland.dx.dataset.Variant)
		 */
		@Override
		public void validate(DataSet dataSet,
				Column column, Variant value) throws Exception {
			String prodCode = value.getString();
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
				// currentProductRecord is already set when TdDataSetTdKeysValidateListener
				// resolved the product from class, colour, spec and edition and then set
				// PROD_CODE, so no second lookup runs.
				if (currentProductRecord == null) {
					VariantHolder messageHolder = new VariantHolder();
					VariantHolder productRecordsHolder = new VariantHolder();
					productRecordsHolder.value = new TransientRecordSet();

					if (!ProductHelper.getByNumberEr(loadedKey,
							productContext, prodCode, true,
							SalesFairOrderListFrame.this, productRecordsHolder,
							messageHolder)) {
						throw new Exception((String) messageHolder.value);
					}

					currentProductRecord = ((RecordSet) productRecordsHolder.value)
							.getRecord(0);
					value.setString(currentProductRecord.getField("PROD_CODE")
							.getString());
				}

				try {
					dataSet.setBigDecimal("PROD_ID", currentProductRecord
							.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", currentProductRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", currentProductRecord
							.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", currentProductRecord
							.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", currentProductRecord
							.getField("QTY_DIGIT").getNumber());
					dataSet.setBigDecimal("COLOR_ID", currentProductRecord
							.getField("COLOR_ID").getNumber());
					dataSet.setString("SPEC_GRP_ID", currentProductRecord
							.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("SPEC_ID", currentProductRecord
							.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION", currentProductRecord
							.getField("EDITION").getString());

					// Prices are applied only when this is the frame's dataSet and the grid shows
					// it directly, not through detailDataSet.
					if (dataSet == SalesFairOrderListFrame.this.dataSet
							&& SalesFairOrderListFrame.this.listTable
									.getDataSet() == SalesFairOrderListFrame.this.dataSet) {
						if (dataSet.getString("DOC_TYPE").equals("PUI")) {
							applyPrices(dataSet);
						} else if (dataSet.getString("DOC_TYPE").equals("IBI")) {
							applyPriceFields(dataSet);
						}
					}
				} finally {
					// Cleared even when a set throws, so a later PROD_CODE validation never reuses
					// a stale product.
					currentProductRecord = null;
				}
			}
		}
	}

	/**
	 * Handles QTY in dataSet: validate refuses edits to rows out of progress or cancelled, checks
	 * the product still resolves, rounds to QTY_DIGIT and refuses negatives unless allowed;
	 * changed reloads prices by DOC_TYPE and recomputes amounts.
	 */
	private class DataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * @see com.borland.dx.dataset.ColumnChangeListener#changed(
		 *      com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column,
		 *      com.borland.dx.dataset.Variant)
		 */
		@Override
		public void changed(DataSet dataSet,
				Column column, Variant value) {
			// Price errors are only printed, so VAL, TAX and MKV are still recomputed with the
			// prices already in the row.
			try {
				if (dataSet.getString("DOC_TYPE").equals("SLI")) {
					applyPrices(dataSet);
				} else if (dataSet.getString("DOC_TYPE").equals("IBI")) {
					applyPriceFields(dataSet);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			recalcAmounts(column);
		}

		/**
		 * @see com.borland.dx.dataset.ColumnChangeListener#validate(
		 *      com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column,
		 *      com.borland.dx.dataset.Variant)
		 */
		@Override
		public void validate(DataSet dataSet,
				Column column, Variant value) {
			if (!value.isNull()) {
				// Rows whose PROGRESS is not PG, or whose CANCELLED is T, cannot take a new
				// quantity; the message names the row's document type caption, IBI or SLI, and its
				// DOC_NUM.
				if (!dataSet.getString("PROGRESS").equals("PG")
						&& !dataSet.getString("PROGRESS").equals("PG")
						|| dataSet.getString("CANCELLED").equals("T")) {
					throw new DataSetException(
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_OBJECT_CAN_NOT_BE_MODIFIED"),
											dataSet
													.getString("DOC_TYPE")
													.equals("IBI") ? DataModel
													.getDefault().getCaption(
															"IBI")
													: DataModel.getDefault()
															.getCaption("SLI"),
											dataSet.getString("DOC_NUM")));
				}

				try {
					VariantHolder messageHolder = new VariantHolder();
					VariantHolder productRecordsHolder = new VariantHolder();
					productRecordsHolder.value = new TransientRecordSet();

					// The product must still resolve from class, colour, "#" plus spec, and
					// edition, e.g. {"A100", "01", "#M", ""}; any failure becomes a
					// DataSetException with its message.
					if (!ProductHelper.getByNumberEr(loadedKey,
							productContext, new Object[] {
									dataSet.getString("PROD_CLS_CODE"),
									dataSet.getString("COLOR_CODE"),
									"#" + dataSet.getString("SPEC_NUM"),
									dataSet.getString("EDITION") }, false,
							null, productRecordsHolder, messageHolder)) {
						throw new Exception((String) messageHolder.value);
					}
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}

				// Rounds half up to the product's QTY_DIGIT: with 0 digits 2.5 becomes 3, with 1
				// digit 2.45 becomes 2.5.
				value.setBigDecimal(value.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));

				// initialized holds the DOC_NEGATIVE_QUANTITY_ALLOWED setting for SLI; when false,
				// -1 is refused and 0 is accepted.
				if (!initialized) {
					if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
						throw new DataSetException(
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
												DataModel.getDefault()
														.getCaption(
																"PSI_DTL.QTY"),
												0));
					}
				}
			}
		}

	}

	// 单据类型名称
	private String[] docGroupKeys;

	/**
	 * Product grouping keys from outermost to innermost, matched against levelCombo codes.
	 */
	private String[] prodGroupKeys;

	/**
	 * Same array object as docGroupFields.
	 */
	private String[] docGroupNames;

	/**
	 * Column read for each entry of docGroupKeys
	 */
	private String[] docGroupFields;

	/**
	 * Column read for each entry of prodGroupKeys
	 */
	private String[] prodGroupFields;

	// 缺货品种包含下单
	private boolean absentProductEnabled = false;

	// 撤消的货品、缺货数量下拉框
	private JComboBox absentCombo;

	/**
	 * Computed in beforeRefresh from groupFilter and the drill values; showStatus makes QTY or BOX
	 * editable only while it is true.
	 */
	private boolean editAllowed = true;

	/**
	 * Set from the SALES_FAIR_DETAIL_VIEW privilege in checkPrivileges.
	 */
	private boolean canViewDetail = false;

	private DrillInAction drillInAction = new DrillInAction();

	/**
	 * A double click on the grid runs the drill-in action as if its button were pressed.
	 */
	private class ListTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				drillInTriggered = true;
				drillInAction.actionPerformed(new ActionEvent(
						drillInAction, 0,
						(String) drillInAction
								.getValue(Action.ACTION_COMMAND_KEY)));
			}
		}
	}

	private DocDeleteAction docDeleteAction = new DocDeleteAction();

	private ProdDeleteAction prodDeleteAction = new ProdDeleteAction();

	private FinishAction finishAction = new FinishAction();

	private ProportionCheckAction proportionCheckAction = new ProportionCheckAction();

	/* Keeps unit price, discount rate and final price consistent with each other */
	private void recalcPrices(Column column) {
		// While changingColumn is set, every nested call returns at once: setting FNL_PRICE here
		// runs its listener, which calls back in, and the guard stops the chain. E.g. UNIT_PRICE
		// 100 with DISC_RATE 0.8 gives FNL_PRICE 80; FNL_PRICE 60 with UNIT_PRICE 100 gives
		// DISC_RATE 0.6.
		if (changingColumn != null) {
			return;
		}
		changingColumn = column.getColumnName();
		try {
			DataSet ds = column.getDataSet();
			if (changingColumn.equals("UNIT_PRICE") || changingColumn.equals("DISC_RATE")) {
				if (ds.isNull("UNIT_PRICE") || ds.isNull("DISC_RATE")) {
					ds.setAssignedNull("FNL_PRICE");
				} else {
					ds.setBigDecimal("FNL_PRICE",
																						new BigDecimal(ds.getBigDecimal("UNIT_PRICE").doubleValue()
																																					* ds.getBigDecimal("DISC_RATE").doubleValue()));
				}
			}
			if (changingColumn.equals("FNL_PRICE")) {
				if (ds.isNull("FNL_PRICE")) {
					ds.setAssignedNull("UNIT_PRICE");
					ds.setAssignedNull("DISC_RATE");
				} else {
					// With no or zero unit price the division is avoided: the final price becomes
					// the unit price and the discount 1.
					if (ds.isNull("UNIT_PRICE") || ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
						ds.setBigDecimal("UNIT_PRICE", ds.getBigDecimal("FNL_PRICE"));
						ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
					} else {
						ds.setBigDecimal("DISC_RATE",
																							new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue()
																																						/ ds.getBigDecimal("UNIT_PRICE").doubleValue()));
					}
				}
			}
		} finally {
			// Reset in finally so a failed set does not block all later recalculation.
			changingColumn = null;
		}
	}

	/**
	 * Binds the grid either to detailDataSet spread over dataSet, also stored in the inherited
	 * tdDataSet, or to dataSet itself, then moves back to the current row when there are rows and
	 * updates the actions.
	 */
	private void switchDataSet(boolean useDetail) {
		if (useDetail) {
			detailDataSet.setDataSet(dataSet);
			tdDataSet = detailDataSet;
			listTable.setDataSet(detailDataSet);
		} else {
			tdDataSet = null;
			listTable.setDataSet(dataSet);
		}
		if (listTable.getDataSet().rowCount() > 0) {
			listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
		}
		showStatus();
	}

	/**
	 * Reads the current fair and sets closed from its CLOSED field, or to true when no record
	 * comes back. Any failure, including a false result, is swallowed and closed keeps its
	 * previous value.
	 */
	private void loadClosedState() {
		SalesFair intf = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
																			.newStub(SalesFair.class);
		VariantHolder vh = new VariantHolder();
		vh.value = new TransientRecordSet();
		VariantHolder rp = new VariantHolder();
		try {
			if (!intf.get(tfrNum, vh, rp)) {
				throw new Exception( (String) rp.value);
			}
			RecordSet rs = (RecordSet) vh.value;
			closed = rs.recordCount() > 0 ?
												com.jalratro.workbench.types.BoolStr.getBoolean(rs.getRecord(0).getField("CLOSED").
											getString()) : true;
		} catch (Exception ex) {
		}
	}

	/**
	 * Swing components are touched below, so calls from other threads return without doing
	 * anything.
	 */
	@Override
	protected void showStatus() {
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}
		super.showStatus();

		boolean tfrSelected = tfrNameCombo.getSelectedItem() != null && ( (com.jalratro.econnect.
			dataformat.CodeValue) tfrNameCombo.getSelectedItem()).code.toString().length() > 0;

		// Save and cancel follow the modified flag; refresh needs no pending edits and a selected
		// fair; report needs rows and PRODUCT level; proportion check needs rows and either
		// alternate mode or a visible ticked spreadCheck; finish needs a fair, the close privilege
		// and an open fair; drill-in needs a fair and rows.
		saveAction.setEnabled(isModified());
		cancelAction.setEnabled(isModified());
		refreshAction.setEnabled(!isModified() && tfrSelected);
		reportAction.setEnabled(!dataSet.isEmpty() &&
																										( (com.jalratro.econnect.dataformat.CodeValue) levelCombo.
																											getSelectedItem()).code.toString().equals("PRODUCT"));
		proportionCheckAction.setEnabled(listTable.getDataSet() != null &&
																																			listTable.getDataSet().rowCount() > 0 &&
																																			(alternateMode || spreadCheck.isVisible() &&
																																				spreadCheck.isSelected()));
		finishAction.setEnabled(tfrSelected && canCloseFair && !closed);
		drillInAction.setEnabled(tfrSelected && listTable.getDataSet() != null &&
																											listTable.getDataSet().rowCount() > 0);

		// Only BOX is editable in the alternate view, and only when grouped by DOC, busy is set
		// and editAllowed holds; inserting and deleting rows are switched off there.
		if (alternateMode) {
			boolean canEdit = ( (com.jalratro.econnect.dataformat.CodeValue) docGroupCombo.
																						getSelectedItem()).code.toString().equals("DOC") && busy;
			alternateDataSet.getColumn("BOX").setEditable(editAllowed && canEdit);
			alternateDataSet.setEnableInsert(false);
			alternateDataSet.setEnableDelete(false);
		} else {
			// In normal mode QTY is editable only at DOC grouping with PRODUCT level, while busy
			// and editAllowed are both true.
			boolean canEdit = ( (com.jalratro.econnect.dataformat.CodeValue) docGroupCombo.
																						getSelectedItem()).code.toString().equals("DOC")
				&& ( (com.jalratro.econnect.dataformat.CodeValue) levelCombo.getSelectedItem()).code.toString().equals(
					"PRODUCT")
				&& busy;
			dataSet.getColumn("QTY").setEditable(editAllowed && canEdit);
		}
	}

	/**
	 * Steps one side of the grouping back up. drillIn true works on the document side and false on
	 * the product side; a null targetName means the next coarser level, otherwise it names the
	 * level to go to. The other side's filter is kept by copying its id column from the current
	 * row into drillInValues before the refresh runs.
	 */
	private void applyFilter(boolean drillIn, String targetName) {
		DataSet curDataSet = alternateMode ? alternateDataSet : dataSet;
		String docGroup = ( (com.jalratro.econnect.dataformat.CodeValue) docGroupCombo.getSelectedItem()).code.
																				toString();
		String prodLevel = ( (com.jalratro.econnect.dataformat.CodeValue) levelCombo.getSelectedItem()).code.
																					toString();
		if (drillIn) {
			// COMPANY is the top document level, so only the drill state is reset.
			if (docGroup.equals("COMPANY")) {
				drillInTriggered = false;
				drillLevel = 0;
			} else {
				String drillInIdCol;
				if (targetName == null) {
					// With no document drilled into (drillLevel 0 or 1), DOC moves to RCV_WAREH
					// keeping COMPANY_ID, and RCV_WAREH moves to COMPANY with no id; drillLevel
					// keeps its value.
					if (drillLevel != 2 && drillLevel != -1) {
						targetName = docGroup.equals("DOC") ? "RCV_WAREH" : "COMPANY";
						drillLevel = (drillLevel != 0 && drillLevel != -1) ? 1 : 0;
						drillInIdCol = targetName.equals("RCV_WAREH") ? "COMPANY_ID" : null;
					} else {
						// When a single document was drilled into (-1 or 2) the grouping stays and
						// the document filter is replaced by RCV_WAREH_ID: 2 becomes 1 and -1
						// becomes 0.
						drillInIdCol = "RCV_WAREH_ID";
						drillLevel = (drillLevel == 2) ? 1 : 0;
					}
				} else {
					// With an explicit target, DOC keeps RCV_WAREH_ID and any other target keeps
					// COMPANY_ID.
					drillInIdCol = targetName.equals("DOC") ? "RCV_WAREH_ID" : "COMPANY_ID";
				}
				if (drillInIdCol != null) {
					drillInValues.put(drillInIdCol,
																							curDataSet.getColumn(drillInIdCol).getDataType() == com.borland.dx.dataset.Variant.STRING
																							?
																							curDataSet.getString(drillInIdCol)
																							: curDataSet.getBigDecimal(drillInIdCol));
				}
				// The product-side filter: a drilled product (1) keeps PROD_ID, otherwise the
				// parent id of the level is kept, e.g. PROD_CLS keeps PROD_CAT_ID; BRAND and the
				// blank level keep none.
				String prodIdCol = (drillLevel == 1)
																? "PROD_ID"
																: (prodLevel.equals("PROD_CAT")
																			? "BRAND_ID"
																			: (prodLevel.equals("PROD_CLS")
																						? "PROD_CAT_ID"
																						: (prodLevel.equals("PRODUCT") ? "PROD_CLS_ID" : null)));
				if (prodIdCol != null) {
					drillInValues.put(prodIdCol,
																							curDataSet.getColumn(prodIdCol).getDataType() == com.borland.dx.dataset.Variant.STRING
																							?
																							curDataSet.getString(prodIdCol)
																							: curDataSet.getBigDecimal(prodIdCol));
				}
				if (targetName != null) {
					docGroupCombo.setSelectedItem(new CodeValue(targetName,
						com.jalratro.econnect.DataModel.getDefault().getCaption(targetName)));
				}
				drillInTriggered = true;
			}
		} else {
			// BRAND is the top product level, so only the drill state is reset.
			if (prodLevel.equals("BRAND")) {
				drillInTriggered = false;
				drillLevel = 0;
			} else {
				String drillInIdCol = null;
				if (targetName == null) {
					// With no product drilled into (0 or -1), PROD_CAT moves to BRAND, PROD_CLS to
					// PROD_CAT and other levels to PROD_CLS; drillLevel keeps its value.
					if (drillLevel != 2 && drillLevel != 1) {
						targetName = prodLevel.equals("PROD_CAT")
																			? "BRAND"
																			: (prodLevel.equals("PROD_CLS")
																						? "PROD_CAT" : "PROD_CLS");
						drillLevel = (drillLevel != 0 && drillLevel != 1) ? -1 : 0;
					} else {
						// When a product was drilled into (1 or 2) the level stays and the filter
						// becomes PROD_CLS_ID: 2 becomes -1 and 1 becomes 0.
						drillLevel = (drillLevel == 2) ? -1 : 0;
						drillInIdCol = "PROD_CLS_ID";
					}
				}
				// The id kept comes from the target: PROD_CAT keeps BRAND_ID, PROD_CLS keeps
				// PROD_CAT_ID, PRODUCT keeps PROD_CLS_ID, and BRAND keeps none.
				if (drillInIdCol == null) {
					drillInIdCol = targetName.equals("PROD_CAT") ? "BRAND_ID"
																				: targetName.equals("PROD_CLS") ? "PROD_CAT_ID"
																				: targetName.equals("PRODUCT") ? "PROD_CLS_ID" : null;
				}
				if (drillInIdCol != null) {
					drillInValues.put(drillInIdCol,
																							curDataSet.getColumn(drillInIdCol).getDataType() == com.borland.dx.dataset.Variant.STRING
																							?
																							curDataSet.getString(drillInIdCol)
																							: curDataSet.getBigDecimal(drillInIdCol));
				}
				// The document-side filter: a drilled document (-1) keeps DOC_NUM, RCV_WAREH keeps
				// COMPANY_ID and DOC keeps RCV_WAREH_ID.
				String docIdCol = (drillLevel == -1) ? "DOC_NUM"
															: (docGroup.equals("RCV_WAREH")
																		? "COMPANY_ID"
																		: (docGroup.equals("DOC") ? "RCV_WAREH_ID" : null));
				if (docIdCol != null) {
					drillInValues.put(docIdCol,
																							curDataSet.getColumn(docIdCol).getDataType() == com.borland.dx.dataset.Variant.STRING
																							?
																							curDataSet.getString(docIdCol)
																							: curDataSet.getBigDecimal(docIdCol));
				}
				if (targetName != null) {
					// One is added for the blank first entry of levelCombo.
					levelCombo.setSelectedIndex(codeRecords.locate(0, "CODE", targetName, 32) + 1);
				}
				drillInTriggered = true;
			}
		}
		// drillInValues is read by beforeRefresh to build the filter, and refreshGroupLabels
		// clears it after the refresh.
		refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
																																																(String) refreshAction.
																																																getValue(Action.
			ACTION_COMMAND_KEY)));
		showStatus();
	}

	/* Recalculates value, tax and market value after the given column changed */
	private void recalcAmounts(Column column) {
		// When QTY is null, VAL, TAX and MKV are nulled whichever column changed. Otherwise VAL =
		// FNL_PRICE × QTY comes first because TAX is taken from VAL: TAX = VAL / (1 + TAX_RATE) ×
		// TAX_RATE, e.g. QTY 3 and FNL_PRICE 50 give VAL 150, and rate 0.25 gives TAX 30. MKV =
		// MK_UNIT_PRICE × QTY.
		DataSet ds = column.getDataSet();
		String colName = column.getColumnName();
		if (ds.isNull("QTY")) {
			ds.setAssignedNull("VAL");
			ds.setAssignedNull("TAX");
			ds.setAssignedNull("MKV");
			return;
		}

		if (colName.equals("QTY") || colName.equals("FNL_PRICE")) {
			if (ds.isNull("FNL_PRICE")) {
				ds.setAssignedNull("VAL");
			} else {
				ds.setBigDecimal("VAL", new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue() *
																																											ds.getBigDecimal("QTY").doubleValue()));
			}
		}

		if (colName.equals("QTY") || colName.equals("TAX_RATE") || colName.equals("FNL_PRICE")) {
			if (ds.isNull("TAX_RATE") || ds.isNull("FNL_PRICE")) {
				ds.setAssignedNull("TAX");
			} else {
				ds.setBigDecimal("TAX", new BigDecimal(ds.getBigDecimal("VAL").doubleValue() /
																																											(1 + ds.getBigDecimal("TAX_RATE").doubleValue()) *
																																											ds.getBigDecimal("TAX_RATE").doubleValue()));
			}
		}

		if (colName.equals("QTY") || colName.equals("MK_UNIT_PRICE")) {
			if (ds.isNull("MK_UNIT_PRICE")) {
				ds.setAssignedNull("MKV");
			} else {
				ds.setBigDecimal("MKV",
																					new BigDecimal(ds.getBigDecimal("MK_UNIT_PRICE").doubleValue() *
																																				ds.getBigDecimal("QTY").doubleValue()));
			}
		}
	}

	/**
	 * The alternate view's price listeners repeat the normal ones on mainDataSet columns: discount
	 * changes recompute prices, and final price, market price, quantity and tax rate changes
	 * recompute amounts.
	 */
	private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter
	{
		public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
																						com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
			recalcPrices(column);
		}
	}

	private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter
	{
		public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
																						com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
			recalcPrices(column);
			recalcAmounts(column);
		}
	}

	private class BxiDataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter
	{
		public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
																						com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
			recalcAmounts(column);
		}
	}

	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter
	{
		public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
																						com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
			/* Reloads the prices according to the document type, then recalculates the amounts */
			try {
				// PUI rows go through applyPrices and IBI rows through applyPriceFields; errors
				// are printed and amounts are still recomputed.
				if (calleeDataSet.getString("DOC_TYPE").equals("PUI")) {
					applyPrices(calleeDataSet);
				} else if (calleeDataSet.getString("DOC_TYPE").equals("IBI")) {
					applyPriceFields(calleeDataSet);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			recalcAmounts(column);
		}

		public void validate(DataSet set, Column column, Variant variant)
		{
			// round the quantity to the product's quantity digits (half up)
			if (!variant.isNull())
			{
				variant.setBigDecimal(variant.getBigDecimal().setScale(set.getBigDecimal("QTY_DIGIT").intValue(), 4));
			}
		}
	}

	private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter
	{
		public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
																						com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
			recalcAmounts(column);
		}
	}

	/**
	 * Runs for each row loaded into alternateDataSet: COLOR_CODE is derived from COLOR_ID, then
	 * the stored EGN_STR is handed to SpecHelper with the QTY prefix; the constructor's updating
	 * listener builds EGN_STR back from the QTY columns.
	 */
	private class BxiTdDataSetLoadRowListener implements LoadRowListener
	{
		public void loadRow(int status, ReadWriteRow row)
		{
			try
			{
				row.setString("COLOR_CODE",
						ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			}
			catch (Exception e)
			{
				// the color code stays unset when the color cannot be resolved
			}
			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
		}
	}

	/**
	 * Switches views: alternateMode follows bxiCheck, spreading and the product level combo are
	 * turned off in alternate mode, both data sets are emptied, and the grid is rebound before
	 * refreshView sets visibility.
	 */
	private class BxiEnabledCheckItemListener
		implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			alternateMode = bxiCheck.isSelected();

			spreadCheck.setEnabled(!alternateMode);

			docGroupLabel2.setVisible(!alternateMode);
			levelCombo.setVisible(!alternateMode);

			alternateDataSet.empty();
			dataSet.empty();

			if (alternateMode) {
				listTable.setDataSet(null);
				listTable.setDataSet(alternateDataSet);
			} else {
				if (spreadCheck.isSelected()) {
					detailDataSet.setDataSet(dataSet);
					listTable.setDataSet(detailDataSet);
				} else {
					detailDataSet.setDataSet(null);
					listTable.setDataSet(dataSet);
				}
			}
			refreshView();
			showStatus();
		}
	}

	private class DataSetDiscRateColumnChangeListener extends ColumnChangeAdapter
	{
		public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
																						com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
			recalcPrices(column);
		}
	}

	private class DataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter
	{
		public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
																						com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
			recalcPrices(column);
			recalcAmounts(column);
		}
	}

	private class DataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter
	{
		public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
																						com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
			recalcAmounts(column);
		}
	}

	/**
	 * Keeps SAT_NUM and the spread quantities consistent. A new SAT_NUM clears SAT_ID, and a
	 * non-blank one loads that record for the row's spec group, fills the QTY columns from its
	 * EGN_STR and stores its id and string. Changing any QTY$ column for real (2 to 3, or null to
	 * 2) drops SAT_ID and SAT_NUM; entering the same value keeps them.
	 */
	private class BxiTdDataSetColumnChangeListener
		extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet calleeDataSet,
																							com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
			if (column.getColumnName().equals("SAT_NUM")) {
				calleeDataSet.setAssignedNull("SAT_ID");
				if (newVariant.getString().length() == 0) {
					return;
				}
				Record sat = SatHelper.getBySatNumber(calleeDataSet.getString("SPEC_GRP_ID"), newVariant.getString());
				String egnStr = sat.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(egnStr, calleeDataSet, "QTY", true);
				calleeDataSet.setBigDecimal("SAT_ID", sat.getField("SAT_ID").getNumber());
				calleeDataSet.setString("EGN_STR", egnStr);
			} else if (column.getColumnName().startsWith("QTY$")) {
				if (!calleeDataSet.isNull("SAT_ID") &&
								(!newVariant.isNull() && !calleeDataSet.isNull(column.getColumnName()) && newVariant.getBigDecimal().compareTo(calleeDataSet.getBigDecimal(column.getColumnName())) != 0 ||
									newVariant.isNull() != calleeDataSet.isNull(column.getColumnName()))) {
					calleeDataSet.setAssignedNull("SAT_ID");
					calleeDataSet.setAssignedNull("SAT_NUM");
				}
			}
		}
	}

	/**
	 * Same resolution as TdDataSetTdKeysValidateListener, but the product goes into
	 * _currentProductRecord, which the PROD_CODE listener of dataSet does not read.
	 */
	private class BxiTdDataSetTdKeysValidateListener
		implements TdKeysValidateListener {
		public void validate(TdDataSet tdDataSet, ReadWriteRow keyRow) {
			// Both the class code and the spec number must be non-blank; otherwise PROD_CODE is
			// nulled.
			if (keyRow.getString("PROD_CLS_CODE").length() != 0 &&
							keyRow.getString("SPEC_NUM").length() != 0) {
				VariantHolder vh = new VariantHolder();
				vh.value = new TransientRecordSet();
				VariantHolder rp = new VariantHolder();
				try {
					boolean success = ProductHelper.getByNumberEr(loadedKey,
						productContext, new Object[] {
						keyRow.getString("PROD_CLS_CODE"),
						keyRow.getString("COLOR_CODE"), "#" + keyRow.getString("SPEC_NUM"),
						keyRow.
						getString("EDITION")}, false, null, vh, rp);
					if (!success) {
						throw new Exception( (String) rp.value);
					}
					_currentProductRecord = ( (RecordSet) vh.value).getRecord(0);
					tdDataSet.getDataSet().setString("PROD_CODE", _currentProductRecord.getField("PROD_CODE").
																																						getString());
				} catch (Exception ex) {
					throw new DataSetException(ex.getMessage());
				}
			} else {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			}
		}
	}

	private class DataSetTaxRateColumnChangeListener extends ColumnChangeAdapter
	{
		/**
		 * @see com.borland.dx.dataset.ColumnChangeListener#changed(
		 *      com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column,
		 *      com.borland.dx.dataset.Variant)
		 */
		@Override
		public void changed(DataSet dataSet,
				Column column, Variant value) {
			recalcAmounts(column);
		}
	}

	private class DataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * @see com.borland.dx.dataset.ColumnChangeListener#changed(
		 *      com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column,
		 *      com.borland.dx.dataset.Variant)
		 */
		@Override
		public void changed(DataSet dataSet,
				Column column, Variant value) {
			recalcPrices(column);
		}
	}

	/**
	 * Builds both column lists and the UI. The first list goes into changedColumns for prepared to
	 * extend; the second forms mainDataSet, wrapped by alternateDataSet.
	 */
	private void initComponents() throws Exception
	{
		brandData = new StorageDataSet();
		// closeDataSet and colorData are one object, as are booleanData and cancelledData, so
		// loads in prepared under one name fill the pick lists that use the other.
		closeDataSet = colorData = new StorageDataSet();
		docDataSet = new StorageDataSet();
		docTypeData = new StorageDataSet();
		editionData = new StorageDataSet();
		prodCatSet = new StorageDataSet();
		booleanData = cancelledData = new StorageDataSet();
		Column columnA = new Column();
		columnA.setModel("DOC_CMT.DOC_TYPE");
		columnA.setVisible(0);
		Column columnB = new Column();
		// Each description column is a pick list: the row's code column is matched against the
		// table's key and the display column is copied, e.g. DOC_TYPE against CODE, showing
		// DESCRIPTION.
		columnB.setPickList(new PickListDescriptor(this.docTypeData,
				new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "DOC_TYPE"}, "DESCRIPTION", true));
		columnB.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		columnB.setEditable(false);
		Column columnC = new Column();
		columnC.setModel("DOC_CMT.DOC_UNIT_ID");
		columnC.setVisible(0);
		Column columnD = new Column();
		columnD.setModel("DOC_UNIT.DOC_UNIT_CODE");
		columnD.setEditable(false);
		Column columnE = new Column();
		columnE.setModel("DOC_UNIT.DOC_UNIT_NAME");
		columnE.setEditable(false);
		Column columnF = new Column();
		columnF.setModel("DOC_CMT.DOC_NUM");
		columnF.setEditable(false);
		Column columnG = new Column();
		columnG.setModel("PSI.PROGRESS");
		columnG.setVisible(0);
		Column columnH = new Column();
		columnH.setVisible(0);
		columnH.setModel("COMPANY.COMPANY_ID");
		Column columnI = new Column();
		columnI.setModel("COMPANY.COMPANY_CODE");
		columnI.setEditable(false);
		Column columnJ = new Column();
		columnJ.setModel("COMPANY.COMPANY_NAME");
		columnJ.setEditable(false);
		Column columnK = new Column();
		columnK.setVisible(0);
		columnK.setModel("PSI.VENDER_ID");
		Column columnL = new Column();
		columnL.setVisible(0);
		columnL.setModel("PSI.VENDEE_ID");
		Column columnM = new Column();
		columnM.setVisible(0);
		columnM.setModel("PSI.DELIV_WAREH_ID");
		Column columnN = new Column();
		columnN.setVisible(0);
		columnN.setModel("PSI.RCV_WAREH_ID");
		Column columnO = new Column();
		columnO.setModel("RCV_WAREH.RCV_WAREH_NUM");
		columnO.setEditable(false);
		Column columnJA = new Column();
		columnJA.setModel("RCV_WAREH.RCV_WAREH_NAME");
		columnJA.setEditable(false);
		Column columnJB = new Column();
		columnJB.setVisible(0);
		columnJB.setModel("PROD_CLS.PROD_CLS_ID");
		Column columnJC = new Column();
		columnJC.setModel("PROD_CLS.PROD_CLS_CODE");
		columnJC.setEditable(false);
		Column columnJD = new Column();
		columnJD.setVisible(0);
		columnJD.setModel("PSI_DTL.PROD_ID");
		Column columnJE = new Column();
		columnJE.setModel("PRODUCT.PROD_CODE");
		// PROD_CODE is read-only in the grid, but key validation in detailDataSet sets it, and
		// that runs this listener to copy product fields and fetch prices.
		columnJE.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
		columnJE.setEditable(false);
		Column columnJF = new Column();
		columnJF.setModel("PROD_CLS.PROD_NAME");
		columnJF.setEditable(false);
		Column columnJG = new Column();
		columnJG.setVisible(0);
		columnJG.setModel("PROD_CLS.QTY_DIGIT");
		Column columnJH = new Column();
		columnJH.setVisible(0);
		columnJH.setModel("PROD_CAT.PROD_CAT_ID");
		Column columnJI = new Column();
		columnJI.setModel("PROD_CAT.PROD_CAT_NAME");
		columnJI.setPickList(new PickListDescriptor(this.prodCatSet,
				new String[] { "PROD_CAT_ID"}, new String[] { "PROD_CAT_NAME"},
				new String[] { "PROD_CAT_ID"}, "PROD_CAT_NAME", true));
		columnJI.setEditable(false);
		Column columnJJ = new Column();
		columnJJ.setModel("PROD_CLS.SEASON");
		columnJJ.setVisible(0);
		Column columnJK = new Column();
		columnJK.setModel("PROD_CLS.YEAR_VAL");
		columnJK.setVisible(0);
		Column columnJL = new Column();
		columnJL.setVisible(0);
		columnJL.setModel("PROD_CLS.BRAND_ID");
		Column columnJM = new Column();
		columnJM.setModel("BRAND.BRAND_NAME");
		columnJM.setPickList(new PickListDescriptor(this.brandData,
				new String[] { "BRAND_ID"}, new String[] { "BRAND_NAME"},
				new String[] { "BRAND_ID"}, "BRAND_NAME", true));
		columnJM.setEditable(false);
		Column columnJN = new Column();
		columnJN.setVisible(0);
		columnJN.setModel("COLOR.COLOR_ID");
		Column columnJO = new Column();
		columnJO.setPickList(new PickListDescriptor(this.colorData,
				new String[] { "COLOR_ID"}, new String[] { "COLOR_CODE"},
				new String[] { "COLOR_ID"}, "COLOR_CODE", true));
		columnJO.setModel("COLOR.COLOR_CODE");
		columnJO.setEditable(false);
		Column columnJP = new Column();
		columnJP.setPickList(new PickListDescriptor(this.colorData,
				new String[] { "COLOR_ID"}, new String[] { "COLOR_NAME"},
				new String[] { "COLOR_ID"}, "COLOR_NAME", true));
		columnJP.setModel("COLOR.COLOR_NAME");
		columnJP.setEditable(false);
		Column columnJQ = new Column();
		columnJQ.setModel("PROD_CLS.SPEC_GRP_ID");
		columnJQ.setVisible(0);
		Column columnJR = new Column();
		columnJR.setVisible(0);
		columnJR.setModel("PROD_CLS.SPEC_SCP_ID");
		Column columnJS = new Column();
		columnJS.setVisible(0);
		columnJS.setModel("SPEC.SPEC_ID");
		Column columnJT = new Column();
		columnJT.setModel("SPEC.SPEC_CODE");
		columnJT.setPickList(new PickListDescriptor(this.docDataSet,
				new String[] { "SPEC_ID"}, new String[] { "SPEC_CODE"},
				new String[] { "SPEC_ID"}, "SPEC_CODE", true));
		columnJT.setVisible(0);
		Column columnJU = new Column();
		columnJU.setModel("SPEC.SPEC_NUM");
		columnJU.setPickList(new PickListDescriptor(this.docDataSet,
				new String[] { "SPEC_ID"}, new String[] { "SPEC_NUM"},
				new String[] { "SPEC_ID"}, "SPEC_NUM", true));
		columnJU.setEditable(false);
		columnJU.setVisible(0);
		Column columnJV = new Column();
		columnJV.setPickList(new PickListDescriptor(this.docDataSet,
				new String[] { "SPEC_ID"}, new String[] { "SPEC_NAME"},
				new String[] { "SPEC_ID"}, "SPEC_NAME", true));
		columnJV.setModel("SPEC.SPEC_NAME");
		columnJV.setEditable(false);
		Column columnJW = new Column();
		columnJW.setModel("PRODUCT.EDITION");
		columnJW.setVisible(0);
		Column columnJX = new Column();
		columnJX.setModel("SYS_CODE_DESC.EDITION_DESC");
		columnJX.setPickList(new PickListDescriptor(this.editionData,
				new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "EDITION"}, "DESCRIPTION", true));
		columnJX.setEditable(false);
		Column columnJY = new Column();
		columnJY.setModel("TFR_PTP.WAVE_PGP_NUM");
		columnJY.setVisible(0);
		Column columnJZ = new Column();
		columnJZ.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
		columnJZ.setEditable(false);
		Column col1 = new Column();
		col1.setModel("TFR_DTL.WAVE_NUM");
		col1.setVisible(0);
		Column col2 = new Column();
		col2.setModel("TFR_WAVE.FROM_DATE");
		col2.setEditable(false);
		Column col3 = new Column();
		col3.setModel("TFR_WAVE.TO_DATE");
		col3.setEditable(false);
		Column col4 = new Column();
		col4.setModel("TFR_DTL.CANCELLED");
		col4.setVisible(0);
		Column col5 = new Column();
		col5.setPickList(new PickListDescriptor(this.cancelledData,
				new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "CANCELLED"}, "DESCRIPTION", true));
		col5.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		col5.setEditable(false);
		Column col6 = new Column();
		col6.setVisible(0);
		col6.setModel("PSI_DTL.LINE_NUM");
		Column col7 = new Column();
		col7.setVisible(0);
		col7.setModel("PSI_DTL.ROW_NUM");
		Column col8 = new Column();
		col8.setModel("PSI_DTL.UNIT_PRICE");
		col8.setEditable(false);
		col8.addColumnChangeListener(new DataSetUnitPriceColumnChangeListener());
		Column col9 = new Column();
		col9.setModel("PSI_DTL.REQD_DATE");
		col9.setEditable(false);
		Column col10 = new Column();
		col10.setModel("PSI_DTL.DISC_RATE");
		col10.setEditable(false);
		col10.addColumnChangeListener(new DataSetDiscRateColumnChangeListener());
		Column col11 = new Column();
		col11.setModel("PSI_DTL.FNL_PRICE");
		col11.setEditable(false);
		col11.addColumnChangeListener(new DataSetFnlPriceColumnChangeListener());
		Column col12 = new Column();
		col12.setModel("PSI_DTL.TAX_RATE");
		col12.setEditable(false);
		col12.addColumnChangeListener(new DataSetTaxRateColumnChangeListener());
		Column col13 = new Column();
		col13.setModel("PSI_DTL.MK_UNIT_PRICE");
		col13.setEditable(false);
		col13
				.addColumnChangeListener(new DataSetMkUnitPriceColumnChangeListener());
		Column col14 = new Column();
		col14.setModel("PSI_DTL.TAX");
		col14.setEditable(false);
		Column col15 = new Column();
		col15.setModel("PSI_DTL.MKV");
		col15.setEditable(false);
		Column col16 = new Column();
		col16.setModel("PSI_DTL.QTY");
		col16.addColumnChangeListener(new DataSetQtyColumnChangeListener());
		Column col17 = new Column();
		col17.setModel("PSI_DTL.QTY");
		col17.setVisible(0);
		// QTY_SUM and VAL_SUM reuse the QTY and VAL models under new names, hidden, with a sum
		// aggregate; prepared binds the footer labels to them.
		col17.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		col17.setCalcType(2);
		col17.setColumnName("QTY_SUM");
		Column col19 = new Column();
		col19.setModel("PSI_DTL.VAL");
		col19.setEditable(false);
		Column col20 = new Column();
		col20.setModel("TFR_STAT.CLS_QTY");
		col20.setEditable(false);
		col20.setVisible(0);
		Column col21 = new Column();
		col21.setModel("TFR_STAT.CLS_COLOR_QTY");
		col21.setEditable(false);
		col21.setVisible(0);
		Column col22 = new Column();
		col22.setModel("TFR_STAT.AVG_UNIT_PRICE");
		col22.setEditable(false);
		col22.setVisible(0);
		Column col23 = new Column();
		col23.setModel("PSI_DTL.VAL");
		col23.setVisible(0);
		col23.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		col23.setCalcType(2);
		col23.setColumnName("VAL_SUM");
		Column col24 = new Column();
		col24.setModel("PSI_DTL.REMARKS");
		col24.setEditable(false);

		// This order sets the column order of dataSet; prepared inserts property columns after
		// PROD_CAT_NAME, here columnJI.
		changedColumns.addAll(Arrays.asList(new Column[] {
				columnA,
				columnB,
				columnC,
				columnD,
				columnE,
				columnF,
				columnG,
				columnH,
				columnI,
				columnJ,
				columnK,
				columnL,
				columnM,
				columnN,
				columnO,
				columnJA,
				columnJB,
				columnJC,
				columnJD,
				columnJE,
				columnJF,
				columnJG,
				columnJJ,
				columnJK,
				columnJL,
				columnJM,
				columnJH,
				columnJI,
				columnJN,
				columnJO,
				columnJP,
				columnJQ,
				columnJR,
				columnJS,
				columnJT,
				columnJU,
				columnJV,
				columnJW,
				columnJX,
				columnJY,
				columnJZ,
				col1,
				col2,
				col3,
				col4,
				col5,
				col6,
				col7,
				col9,
				col8,
				col10,
				col11,
				col12,
				col13,
				col16,
				col17,
				col19,
				col23,
				col14,
				col15,
				col20,
				col21,
				col22,
				col24
		}));
		this.detailDataSet = new TdDataSet();
		// Key validation resolves the product from the spread keys and sets PROD_CODE in dataSet.
		this.detailDataSet.addKeysValidateListener(new TdDataSetTdKeysValidateListener());
		Column columnB1 = new Column();
		columnB1.setModel("DOC_CMT.DOC_TYPE");
		columnB1.setVisible(0);
		Column columnB2 = new Column();
		columnB2.setPickList(new PickListDescriptor(this.docTypeData,
				new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "DOC_TYPE"}, "DESCRIPTION", true));
		columnB2.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		columnB2.setEditable(false);
		Column columnB3 = new Column();
		columnB3.setModel("DOC_CMT.DOC_UNIT_ID");
		columnB3.setVisible(0);
		Column columnB4 = new Column();
		columnB4.setModel("DOC_UNIT.DOC_UNIT_CODE");
		columnB4.setEditable(false);
		Column columnB5 = new Column();
		columnB5.setModel("DOC_UNIT.DOC_UNIT_NAME");
		columnB5.setEditable(false);
		Column columnB6 = new Column();
		columnB6.setModel("DOC_CMT.DOC_NUM");
		columnB6.setEditable(false);
		Column columnB7 = new Column();
		columnB7.setModel("PSI.PROGRESS");
		columnB7.setVisible(0);
		Column columnB8 = new Column();
		columnB8.setVisible(0);
		columnB8.setModel("COMPANY.COMPANY_ID");
		Column columnB9 = new Column();
		columnB9.setModel("COMPANY.COMPANY_CODE");
		columnB9.setEditable(false);
		Column columnBA = new Column();
		columnBA.setModel("COMPANY.COMPANY_NAME");
		columnBA.setEditable(false);
		Column columnBB = new Column();
		columnBB.setVisible(0);
		columnBB.setModel("PSI.VENDER_ID");
		Column columnBC = new Column();
		columnBC.setVisible(0);
		columnBC.setModel("PSI.VENDEE_ID");
		Column columnBD = new Column();
		columnBD.setVisible(0);
		columnBD.setModel("PSI.DELIV_WAREH_ID");
		Column columnBE = new Column();
		columnBE.setVisible(0);
		columnBE.setModel("PSI.RCV_WAREH_ID");
		Column columnBF = new Column();
		columnBF.setModel("RCV_WAREH.RCV_WAREH_NUM");
		columnBF.setEditable(false);
		Column columnBG = new Column();
		columnBG.setModel("RCV_WAREH.RCV_WAREH_NAME");
		columnBG.setEditable(false);
		Column columnBH = new Column();
		columnBH.setVisible(0);
		columnBH.setModel("PROD_CLS.PROD_CLS_ID");
		Column columnBI = new Column();
		columnBI.setModel("PROD_CLS.PROD_CLS_CODE");
		columnBI.setEditable(false);
		Column columnBJ = new Column();
		columnBJ.setVisible(0);
		columnBJ.setModel("PSI_DTL.PROD_ID");
		Column columnBK = new Column();
		columnBK.setModel("PRODUCT.PROD_CODE");
		columnBK.setEditable(false);
		Column columnBL = new Column();
		columnBL.setModel("PROD_CLS.PROD_NAME");
		columnBL.setEditable(false);
		Column columnBM = new Column();
		columnBM.setVisible(0);
		columnBM.setModel("PROD_CAT.PROD_CAT_ID");
		Column columnBN = new Column();
		columnBN.setVisible(0);
		columnBN.setModel("PROD_CLS.QTY_DIGIT");
		Column columnBO = new Column();
		columnBO.setModel("PROD_CAT.PROD_CAT_NAME");
		columnBO.setPickList(new PickListDescriptor(this.prodCatSet,
				new String[] { "PROD_CAT_ID"}, new String[] { "PROD_CAT_NAME"},
				new String[] { "PROD_CAT_ID"}, "PROD_CAT_NAME", true));
		columnBO.setEditable(false);
		Column columnBP = new Column();
		columnBP.setVisible(0);
		columnBP.setModel("PROD_CLS.BRAND_ID");
		Column columnBQ = new Column();
		columnBQ.setModel("BRAND.BRAND_NAME");
		columnBQ.setPickList(new PickListDescriptor(this.brandData,
				new String[] { "BRAND_ID"}, new String[] { "BRAND_NAME"},
				new String[] { "BRAND_ID"}, "BRAND_NAME", true));
		columnBQ.setEditable(false);
		Column columnBR = new Column();
		columnBR.setVisible(0);
		columnBR.setModel("COLOR.COLOR_ID");
		Column columnBS = new Column();
		columnBS.setPickList(new PickListDescriptor(this.colorData,
				new String[] { "COLOR_ID"}, new String[] { "COLOR_CODE"},
				new String[] { "COLOR_ID"}, "COLOR_CODE", true));
		columnBS.setModel("COLOR.COLOR_CODE");
		columnBS.setEditable(false);
		Column columnBT = new Column();
		columnBT.setPickList(new PickListDescriptor(this.colorData,
				new String[] { "COLOR_ID"}, new String[] { "COLOR_NAME"},
				new String[] { "COLOR_ID"}, "COLOR_NAME", true));
		columnBT.setModel("COLOR.COLOR_NAME");
		columnBT.setEditable(false);
		Column columnBU = new Column();
		columnBU.setModel("PROD_CLS.SPEC_GRP_ID");
		columnBU.setVisible(0);
		Column columnBV = new Column();
		columnBV.setVisible(0);
		columnBV.setModel("PROD_CLS.SPEC_SCP_ID");
		Column columnBW = new Column();
		columnBW.setVisible(0);
		columnBW.setModel("SPEC.SPEC_ID");
		Column columnBX = new Column();
		columnBX.setModel("SPEC.SPEC_CODE");
		columnBX.setPickList(new PickListDescriptor(this.docDataSet,
				new String[] { "SPEC_ID"}, new String[] { "SPEC_CODE"},
				new String[] { "SPEC_ID"}, "SPEC_CODE", true));
		columnBX.setVisible(0);
		Column columnBY = new Column();
		columnBY.setModel("SPEC.SPEC_NUM");
		columnBY.setPickList(new PickListDescriptor(this.docDataSet,
				new String[] { "SPEC_ID"}, new String[] { "SPEC_NUM"},
				new String[] { "SPEC_ID"}, "SPEC_NUM", true));
		columnBY.setEditable(false);
		columnBY.setVisible(0);
		Column columnBZ = new Column();
		columnBZ.setPickList(new PickListDescriptor(this.docDataSet,
				new String[] { "SPEC_ID"}, new String[] { "SPEC_NAME"},
				new String[] { "SPEC_ID"}, "SPEC_NAME", true));
		columnBZ.setModel("SPEC.SPEC_NAME");
		columnBZ.setEditable(false);
		Column col25 = new Column();
		col25.setModel("PRODUCT.EDITION");
		col25.setVisible(0);
		Column col26 = new Column();
		col26.setModel("SYS_CODE_DESC.EDITION_DESC");
		col26.setPickList(new PickListDescriptor(this.editionData,
				new String[] { "CODE"}, new String[] { "DESCRIPTION"},
				new String[] { "EDITION"}, "DESCRIPTION", true));
		col26.setEditable(false);
		Column col27 = new Column();
		col27.setModel("TFR_PTP.WAVE_PGP_NUM");
		col27.setVisible(0);
		Column col28 = new Column();
		col28.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
		col28.setEditable(false);
		Column col29 = new Column();
		col29.setModel("TFR_DTL.WAVE_NUM");
		Column col30 = new Column();
		col30.setModel("TFR_WAVE.FROM_DATE");
		col30.setEditable(false);
		Column col31 = new Column();
		col31.setModel("TFR_WAVE.TO_DATE");
		col31.setEditable(false);
		Column col32 = new Column();
		col32.setVisible(0);
		col32.setModel("PSI_BXI.LINE_NUM");
		Column col33 = new Column();
		col33.setModel("PSI_DTL.UNIT_PRICE");
		col33.setEditable(false);
		Column col34 = new Column();
		col34.setModel("PSI_BXI.REQD_DATE");
		col34.setEditable(false);
		Column col35 = new Column();
		col35.setModel("PSI_DTL.DISC_RATE");
		col35.setEditable(false);
		col35.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
		Column col36 = new Column();
		col36.setModel("PSI_DTL.FNL_PRICE");
		col36.setEditable(false);
		col36.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
		Column col37 = new Column();
		col37.setModel("PSI_DTL.TAX_RATE");
		col37.setEditable(false);
		col37.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
		Column col38 = new Column();
		col38.setModel("PSI_DTL.MK_UNIT_PRICE");
		col38.setEditable(false);
		col38.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
		Column col39 = new Column();
		col39.setModel("PSI_DTL.TAX");
		col39.setEditable(false);
		Column col40 = new Column();
		col40.setModel("PSI_DTL.MKV");
		col40.setEditable(false);
		Column col41 = new Column();
		col41.setModel("PSI_DTL.QTY");
		col41.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		Column col42 = new Column();
		col42.setModel("PSI_DTL.VAL");
		col42.setEditable(false);

		Column col43 = new Column();
		col43.setModel("PSI_BXI.REMARKS");
		col43.setEditable(false);

		Column col44 = new Column();
		col44.setVisible(0);
		col44.setModel("PSI_BXI.SAT_ID");
		Column col45 = new Column();
		col45.setModel("SAT.SAT_NUM");
		Column col46 = new Column();
		col46.setModel("PSI_BXI.BOX");
		Column col47 = new Column();
		col47.setVisible(0);
		col47.setModel("PSI_BXI.UNIT_QTY");
		Column col48 = new Column();
		col48.setModel("PSI_BXI.EGN_STR");
		col48.setVisible(0);

		Column col53 = new Column();
		col53.setModel("TFR_STAT.CLS_QTY");
		col53.setEditable(false);

		Column col18 = new Column();
		col18.setModel("TFR_STAT.CLS_COLOR_QTY");
		col18.setEditable(false);


		// mainDataSet mixes PSI_DTL price columns with PSI_BXI, SAT and TFR_STAT columns; BOX is
		// the column showStatus makes editable in the alternate view.
		this.mainDataSet = new StorageDataSet();
		this.mainDataSet.setColumns(new Column[] {
				columnB1,
				columnB2,
				columnB3,
				columnB4,
				columnB5,
				columnB6,
				columnB7,
				columnB8,
				columnB9,
				columnBA,
				columnBB,
				columnBC,
				columnBD,
				columnBE,
				columnBF,
				columnBG,
				columnBJ,
				columnBK,
				columnBH,
				columnBI,
				columnBL,
				columnBU,
				columnBV,
				columnBN,
				columnBP,
				columnBQ,
				columnBM,
				columnBO,
				columnBR,
				columnBS,
				columnBT,
				col25,
				col26,
				col27,
				col28,
				col29,
				col30,
				col31,
				col48,
				col32,
				col38,
				col44,
				col45,
				col47,
				col33,
				col37,
				col34,
				col46,
				columnBW,
				columnBX,
				columnBY,
				columnBZ,
				col41,
				col42,
				col35,
				col36,
				col39,
				col40,
				col53,
				col18,
				col43
		});
		// Opened before alternateDataSet wraps it.
		this.mainDataSet.open();

		// alternateDataSet gets SAT and QTY validation, key validation and row-load handling, then
		// wraps mainDataSet.
		this.alternateDataSet = new TdDataSet();
		this.alternateDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		this.alternateDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		this.alternateDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		this.alternateDataSet.setDataSet(this.mainDataSet);

		setTitle(resourceBundle.getString("SALE_FAIR_ORDER_LIST"));
		// The grid asks for 45 by 17 row heights.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 45,listTable.getRowHeight() * 17));
		listTable.addMouseListener(new ListTableMouseListener());
		//filterModePanel
		GridBagLayout filterLayout = new GridBagLayout();
		filterModePanel.setLayout(filterLayout);
		//detailLabel
		detailLabel = new JLabel();
		detailLabel.setText(DataModel.getDefault().getLabel("DOC_CMT.DOC_TYPE"));
		filterModePanel.add(detailLabel,new GridBagConstraints(0, 0, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 5, 5, 0), 0, 0));
		//detailPanel
		detailPanel = new JPanel();
		detailPanel.setLayout(new GridBagLayout());
		filterModePanel.add(detailPanel,new GridBagConstraints(1, 0, 2, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 0, 5, 0), 0, 0));
		//sliCheck
		sliCheck = new JCheckBox();
		// Ticked by default to match the DOC_TYPE SLI variable prepared sets on the filter panel.
		sliCheck.setSelected(true);
		sliCheck.addItemListener(new SliCheckItemListener());
		detailPanel.add(sliCheck,new GridBagConstraints(0, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
		sliCheck.setText(DataModel.getDefault().getCaption("SLI"));
		//ibiCheck
		ibiCheck = new JCheckBox();
		ibiCheck.addItemListener(new IbiCheckItemListener());
		detailPanel.add(ibiCheck,new GridBagConstraints(1, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
		ibiCheck.setText(DataModel.getDefault().getCaption("IBI"));
		// docGroupLabel
		docGroupLabel = new JLabel();
		filterModePanel.add(docGroupLabel, new GridBagConstraints(0, 1, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 5, 5, 0), 0, 0));
		docGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("DOCUMENT")));
		//docGroupCombo
		docGroupCombo = new JComboBox();
		// Prototype values size the combos to eight characters, and the fair combo below to
		// twenty.
		docGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
		docGroupCombo.addItemListener(new DocGroupComboItemListener());
		filterModePanel.add(docGroupCombo, new GridBagConstraints(1, 1, 1, 1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 5), 0, 0));
		//docGroupLabel2
		docGroupLabel2 = new JLabel();
		filterModePanel.add(docGroupLabel2, new GridBagConstraints(2, 1, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 0, 5, 0), 0, 0));
		docGroupLabel2.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("PRODUCT")));
		//levelCombo
		levelCombo = new JComboBox();
		levelCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
		levelCombo.addItemListener(new ProductGroupByComboItemListener());
		filterModePanel.add(levelCombo, new GridBagConstraints(3, 1, 1, 1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 5), 0, 0));
		//lowerUnitCheck
		lowerUnitCheck = new JCheckBox();
		lowerUnitCheck.addItemListener(new LowerUnitCheckItemListener());
		filterModePanel.add(lowerUnitCheck, new GridBagConstraints(3, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 5, 5), 0, 0));
		lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
		//absentProductLabel
		absentProductLabel = new JLabel();
		absentProductLabel.setText(resourceBundle.getString("ABSENT_PRODUCT"));
		filterModePanel.add(absentProductLabel, new GridBagConstraints(0, 2, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 5, 5, 0), 0, 0));
		//absentProductCombo
		absentCombo = absentProductCombo = new JComboBox();
		absentProductCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
		filterModePanel.add(absentProductCombo, new GridBagConstraints(1, 2, 1, 1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 5), 0, 0));
		//cancelledLabel
		cancelledLabel = new JLabel();
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED").concat(DataModel.getDefault()
				.getLabel("PRODUCT")));
		filterModePanel.add(cancelledLabel, new GridBagConstraints(2, 2, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 0, 5, 0), 0, 0));
		//cancelledCombo
		cancelledCombo = new JComboBox();
		cancelledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
		filterModePanel.add(cancelledCombo, new GridBagConstraints(3, 2, 1, 1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 5), 0, 0));
		//filterFillerPanel
		filterFillerPanel = new JPanel();
		filterFillerPanel.setLayout(new BorderLayout());
		filterModePanel.add(filterFillerPanel, new GridBagConstraints(0, 4, 1, 1, 0.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
		//mainToolBar
		mainToolBar.addSeparator();
		//drillInButton
		drillInButton = new JButton();
		drillInButton.setAction(this.drillInAction);
		drillInButton.setText("");
		mainToolBar.add(drillInButton);
		mainToolBar.addSeparator();
		//countLabel
		countLabel = new JLabel();
		countLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		mainToolBar.add(countLabel);
		//tfrNameCombo
		tfrNameCombo = new JComboBox();
		tfrNameCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',20));
		tfrNameCombo.addItemListener(new TfrNameComboItemListener());
		mainToolBar.add(tfrNameCombo);

		mainToolBar.addSeparator();
		//finishButton
		finishButton = new JButton();
		finishButton.setAction(finishAction);
		finishButton.setText("");
		mainToolBar.add(finishButton);
		//clearButton
		clearButton = new JButton();
		// Hidden button carrying proportionCheckAction.
		clearButton.setVisible(false);
		clearButton.setAction(proportionCheckAction);
		clearButton.setText("");
		mainToolBar.add(clearButton);
		// New and delete buttons are hidden, together with the toolbar component just before the
		// delete button.
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(deleteButton) - 1).setVisible(false);

		//spreadCheck
		spreadCheck = new JCheckBox();
		// Ticked by default; its ActionListener reacts to clicks, not to this setSelected call.
		spreadCheck.setSelected(true);
		spreadCheck.addActionListener(new SpreadedCheckActionListener());
		spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		mainToolBar.add(spreadCheck);

		//bxiCheck
		bxiCheck = new JCheckBox();
		// Hidden; ticking it runs BxiEnabledCheckItemListener.
		bxiCheck.setVisible(false);
		bxiCheck.addItemListener(new BxiEnabledCheckItemListener());
		bxiCheck.setText(DataModel.getDefault().getCaption("BXI"));
		mainToolBar.add(bxiCheck);
		//bxiPanel
		bxiPanel = new JPanel();
		bxiPanel.setLayout(new BorderLayout());
		bxiPanel.setVisible(false);
		// bxiPanel holds the drill breadcrumb: product labels in bxiNorthPanel, document labels in
		// bxiCenterPanel, both rebuilt by refreshGroupLabels.
		listPanel.add(bxiPanel, BorderLayout.NORTH);
		//bxiNorthPanel
		bxiNorthPanel = new JPanel();
		GridBagLayout bxiNorthLayout = new GridBagLayout();
		bxiNorthPanel.setLayout(bxiNorthLayout);
		bxiPanel.add(bxiNorthPanel, BorderLayout.NORTH);
		//bxiCenterPanel
		bxiCenterPanel = new JPanel();
		GridBagLayout bxiCenterLayout = new GridBagLayout();
		bxiCenterPanel.setLayout(bxiCenterLayout);
		bxiPanel.add(bxiCenterPanel, BorderLayout.CENTER);
		//docDeleteButton
		docDeleteButton = new JButton();
		docDeleteButton.setAction(docDeleteAction);
		// Both back buttons show GO_BACK and step one level up on their own side through
		// applyFilter.
		docDeleteButton.setText(DataModel.getDefault().getCaption("GO_BACK"));
		docHintLabel = new JLabel();
		//actionButton
		prodDeleteButton = actionButton = new JButton();
		actionButton.setAction(prodDeleteAction);
		actionButton.setText(DataModel.getDefault().getCaption("GO_BACK"));
		prodHintLabel = new JLabel();
		docSpacerPanel = new JPanel();
		prodSpacerPanel = new JPanel();
		//footerExtendedPanel
		GridBagLayout footerLayout = new GridBagLayout();
		// columnWidths sets minimum widths, 5 pixels for columns 0, 3, 6 and 9; captions and sums
		// sit in 1 to 2 and 4 to 5, and buttonPanel in 6 takes the spare width.
		footerLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(footerLayout);
		//labelB
		labelB = new JLabel();
		labelB.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("QUANTITY")));
		footerExtendedPanel.add(labelB, new GridBagConstraints(1, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
		//quantitySumLabel
		quantitySumLabel = new JdbLabel();
		footerExtendedPanel.add(quantitySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
		//labelA
		labelA = new JLabel();
		labelA.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("VALUE")));
		footerExtendedPanel.add(labelA, new GridBagConstraints(4, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
		//valueSumLabel
		valueSumLabel = new JdbLabel();
		footerExtendedPanel.add(valueSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
		//buttonPanel
		buttonPanel = new JPanel();
		footerExtendedPanel.add(buttonPanel, new GridBagConstraints(6, 0, 1, 1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * Steps the document side one level up.
	 */
	private class DocDeleteAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {

			applyFilter(true, null);

		}
	}

	/**
	 * Any selection change resets the grid through refreshView.
	 */
	private class DocGroupComboItemListener implements ItemListener {
		/**
		 * @see java.awt.event.ItemListener#itemStateChanged(
		 *      java.awt.event.ItemEvent)
		 */
		public void itemStateChanged(ItemEvent e) {
			refreshView();
		}
	}

	/**
	 * Drills one level deeper from the current row on both sides at once, records the row's ids as
	 * filter values, and refreshes.
	 */
	private class DrillInAction extends AbstractAction {
		DrillInAction() {
			super(resourceBundle.getString("DRILL_IN"));

			// Icons are loaded only outside design time.
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/analyze.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, resourceBundle
					.getString("DRILL_IN"));
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(
		 *      java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			DataSet dataSet = alternateMode ? alternateDataSet
					: SalesFairOrderListFrame.this.dataSet;

			// Nothing happens with an empty list, or once both sides are drilled into (drillLevel
			// 2).
			if (dataSet.rowCount() == 0) {
				return;
			}

			String docGroup = ((CodeValue) docGroupCombo.getSelectedItem()).code
					.toString();
			String level = ((CodeValue) levelCombo.getSelectedItem()).code
					.toString();

			if (drillLevel == 2) {
				return;
			}

			String newDocGroup = "";
			String newLevel = "";
			String newSubLevel = "";
			String condName = "";

			// Grouped by DOC, the row's document is recorded and the grouping stays: drillLevel 0
			// becomes -1, -1 stays -1, and 1 becomes 2.
			if (docGroup.equals("DOC")) {
				drillInValues.put("DOC_NUM", dataSet.getString("DOC_NUM"));
				drillInValues.put("DOC_TYPE", dataSet.getString("DOC_TYPE"));
				drillInValues.put("DOC_UNIT_ID", dataSet
						.getBigDecimal("DOC_UNIT_ID"));
				drillLevel = (drillLevel == 0 ? -1 : (drillLevel == -1 ? -1
						: 2));
			} else if (docGroup.length() == 0) {
				// With no document grouping the list moves to COMPANY with no filter.
				newDocGroup = "COMPANY";
			} else {
				// COMPANY moves to RCV_WAREH filtered by COMPANY_ID, and RCV_WAREH moves to DOC
				// filtered by RCV_WAREH_ID.
				newDocGroup = (docGroup.equals("RCV_WAREH") ? "DOC"
						: "RCV_WAREH");
				String condColumn = (docGroup.equals("RCV_WAREH") ? "RCV_WAREH_ID"
						: "COMPANY_ID");
				drillInValues.put(condColumn, dataSet
						.getBigDecimal(condColumn));
			}

			// BRAND moves to PROD_CAT by BRAND_ID and PROD_CAT moves to PROD_CLS by PROD_CAT_ID.
			if (level.equals("BRAND")) {
				newLevel = "PROD_CAT";
				condName = "BRAND_ID";
			} else if (level.equals("PROD_CAT")) {
				newLevel = "PROD_CLS";
				condName = "PROD_CAT_ID";
			} else if (level.equals("PRODUCT")) {
				// At PRODUCT level a spread grid filters by the row's PROD_CLS_ID and keeps the
				// level; a flat grid filters by PROD_ID and marks the product drilled: 0 becomes
				// 1, 1 stays 1, -1 becomes 2.
				if (spreadCheck.isEnabled() && spreadCheck.isSelected()) {
					condName = "PROD_CLS_ID";
				} else {
					condName = "PROD_ID";
					drillLevel = (drillLevel == 0 ? 1 : (drillLevel == 1 ? 1
							: 2));
				}
			} else if (level.length() == 0) {
				// The blank level moves to BRAND; PROD_CLS, PROD_COLOR, PROD_SPEC and other codes
				// move to PRODUCT filtered by PROD_CLS_ID.
				newLevel = "BRAND";
			} else {
				newLevel = "PRODUCT";
				condName = "PROD_CLS_ID";
			}

			// String columns are stored as strings and others as BigDecimal, which beforeRefresh
			// relies on when building leaves.
			if (condName.length() > 0) {
				drillInValues.put(condName, dataSet.getColumn(condName)
						.getDataType() == Variant.STRING ? dataSet
						.getString(condName) : dataSet
						.getBigDecimal(condName));
			}

			if (newDocGroup.length() > 0) {
				docGroupCombo.setSelectedItem(new CodeValue(newDocGroup,
						DataModel.getDefault().getCaption(newDocGroup)));
			}

			// The combo index is the record position plus one.
			if (newLevel.length() > 0) {
				levelCombo.setSelectedIndex(codeRecords.locate(0, "CODE",
						newLevel, 32) + 1);
			}

			drillInTriggered = true;

			refreshAction
					.actionPerformed(new ActionEvent(
							refreshAction,
							0,
							(String) refreshAction
									.getValue(Action.ACTION_COMMAND_KEY)));

			showStatus();
		}
	}

	/**
	 * 订货完成
	 *
	 */
	private class FinishAction extends AbstractAction {
		/**
		 * Offers the FINISH command, which closes the current fair on the server and then reloads
		 * the closed flag.
		 */
		FinishAction() {
			super(DataModel.getDefault().getCaption("FINISH"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/stop.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("FINISH"));
		}

		/**
		 * 销售订货完成
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(
		 *      java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			class FinishWorker implements WireWorker.Worker {
				/**
				 * @see com.jalratro.econnect.client.WireWorker.Worker#work()
				 */
				public Object work() throws Throwable {
					SalesFair sf = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SalesFair.class);
					VariantHolder messageHolder = new VariantHolder();
					// A refused close turns the server message into the worker's error.
					if (!sf.close(tfrNum, null, messageHolder)) {
						throw new Exception((String) messageHolder.value);
					}
					return null;
				}
			}

			worker.setWorker(new FinishWorker());

			class FinishHook implements WireWorker.Hook {
				/**
				 * @see com.jalratro.econnect.client.WireWorker.Hook#hook(
				 *      Object)
				 */
				public void hook(Object result) {
					loadClosedState();
					showStatus();
				}
			}

			// The hook reloads CLOSED so showStatus turns finishAction off once the fair is
			// closed.
			worker.setHook(new FinishHook());
			worker.start();
		}
	}

	/**
	 * Acts only when IBI is ticked: both data sets are emptied and the filter panel gets the IBI
	 * bound and one of four schemas chosen by alternateMode and lowerUnitCheck: NORMAL,
	 * NORMAL_BXI, LOWER or LOWER_BXI. The LOWER schemas also receive two sets of unit hierarchy
	 * variables: visible VE;WH with WH selectable, and VE for both.
	 */
	private class IbiCheckItemListener implements ItemListener {
		/**
		 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.
		 *      ItemEvent)
		 */
		public void itemStateChanged(ItemEvent e) {
			// Unticking IBI only refreshes the action states.
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}

			if (ibiCheck.isSelected()) {
				dataSet.empty();
				alternateDataSet.empty();

				ConditionTree addtlBound = new ConditionTree();
				addtlBound.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode l = new ConditionLeafNode("PROGRESS", 22,
						"=");
				l.setString("PG");
				addtlBound.addChildLast(addtlBound.getRoot(), l);

				l = new ConditionLeafNode("TFR_NUM", 22, "=");
				l.setString(tfrNum);
				addtlBound.addChildLast(addtlBound.getRoot(), l);

				l = new ConditionLeafNode("CANCELLED", 22, "=");
				l.setString("F");
				addtlBound.addChildLast(addtlBound.getRoot(), l);

				l = new ConditionLeafNode("SUSPENDED", 22, "=");
				l.setString("F");
				addtlBound.addChildLast(addtlBound.getRoot(), l);

				if (!alternateMode && !lowerUnitCheck.isSelected()) {
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND", addtlBound);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL");
				} else if (alternateMode && !lowerUnitCheck.isSelected()) {
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND", addtlBound);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL_BXI");
				} else if (!alternateMode && lowerUnitCheck.isSelected()) {
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND", addtlBound);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID",
							unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
							"VE;WH");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE", "WH");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1",
							unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.setSchema("LOWER");
				} else if (alternateMode && lowerUnitCheck.isSelected()) {
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND", addtlBound);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID",
							unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
							"VE;WH");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE", "WH");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1",
							unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.setSchema("LOWER_BXI");
				}

				// refreshView then resets the grid for the new document type.
				refreshView();
			}

			showStatus();
		}
	}

	/**
	 * Double-clicking a breadcrumb label regroups to the level below it. The label name is
	 * "DOC,<key>" or "PROD,<key>", and clicking the current level does nothing.
	 */
	private class LabelMouseListener extends MouseAdapter {
		/**
		 * @see java.awt.event.MouseAdapter#mouseClicked(
		 *      java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() < 2) {
				return;
			}

			String[] tmp = ((JLabel) e.getComponent()).getName().split(",");
			String docGroup = ((CodeValue) docGroupCombo.getSelectedItem()).code
					.toString();
			String level = ((CodeValue) levelCombo.getSelectedItem()).code
					.toString();

			String newDocGroup = "";
			String newLevel;

			if (tmp[0].equals("PROD")) {
				if (tmp[1].equals(level)) {
					return;
				}

				// On the product side a drilled document survives (2 or -1 becomes -1) and a
				// drilled product is dropped; the target is the child of the clicked key, e.g.
				// BRAND goes to PROD_CAT, filtered by that BRAND_ID.
				drillLevel = ((drillLevel == 2) || (drillLevel == -1) ? -1 : 0);

				if (tmp[1].equals("BRAND")) {
					newLevel = "PROD_CAT";
				} else if (tmp[1].equals("PROD_CAT")) {
					newLevel = "PROD_CLS";
				} else {
					newLevel = "PRODUCT";
				}
			} else {
				if (tmp[1].equals(docGroup)) {
					return;
				}

				// On the document side a drilled product survives (2 or 1 becomes 1); RCV_WAREH
				// goes to DOC and anything else to RCV_WAREH.
				drillLevel = ((drillLevel == 2) || (drillLevel == 1) ? 1 : 0);

				newLevel = tmp[1].equals("RCV_WAREH") ? "DOC" : "RCV_WAREH";
			}

			// applyFilter gets the side from the label and the target level, and takes its id
			// values from the current row.
			applyFilter(tmp[0].equals("DOC"), newLevel);
		}
	}

	private class ProdDeleteAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			applyFilter(false, null);
		}
	}

	// Selecting a fair clears the data and picks up the unit hierarchy of that fair
	private class TfrNameComboItemListener implements ItemListener {
		/**
		 * unitHierId stays empty when fairRecords is null or holds no such TFR_NUM; the LOWER
		 * filter schemas read it.
		 */
		public void itemStateChanged(ItemEvent e) {
			dataSet.empty();
			alternateDataSet.empty();
			tfrNum = ((CodeValue) tfrNameCombo.getSelectedItem()).code
					.toString();
			unitHierId = "";
			int index = fairRecords != null
					? fairRecords.locate(0, "TFR_NUM", tfrNum, 0) : -1;
			if (index >= 0) {
				unitHierId = fairRecords.getRecord(index)
						.getField("UNIT_HIER_ID").getString();
			}
		}
	}

	private class ProportionCheckAction extends AbstractAction {
		ProportionCheckAction() {
			super(resourceBundle.getString("PROPORTION_CHECK"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/check.png")));
			}
			
			putValue(SHORT_DESCRIPTION, resourceBundle.getString("PROPORTION_CHECK"));
		}

		public void actionPerformed(ActionEvent e) {

		}
	}

	// Resolves the product code from the class, color, spec and edition keys of the row
	private class TdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		/**
		 * Both the class code and the spec number are needed; with either blank PROD_CODE is
		 * nulled.
		 */
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			if (row.getString("PROD_CLS_CODE").length() != 0
					&& row.getString("SPEC_NUM").length() != 0) {
				VariantHolder productRecords = new VariantHolder();
				productRecords.value = new TransientRecordSet();
				VariantHolder message = new VariantHolder();
				Object[] longNumber = new Object[] {
						row.getString("PROD_CLS_CODE"),
						row.getString("COLOR_CODE"),
						"#" + row.getString("SPEC_NUM"),
						row.getString("EDITION") };

				try {
					if (ProductHelper.getByNumberEr(loadedKey,
							productContext, longNumber, false, null,
							productRecords, message)) {
						// currentProductRecord is set before PROD_CODE so that the PROD_CODE
						// validator, run by this set, copies this product's fields instead of
						// looking the code up again.
						currentProductRecord = ((RecordSet) productRecords.value)
								.getRecord(0);
						dataSet
								.getDataSet()
								.setString(
										"PROD_CODE",
										currentProductRecord
												.getField(
														"PROD_CODE")
												.getString());

					} else
						throw new Exception((String) message.value);
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			} else
				dataSet.getDataSet().setAssignedNull("PROD_CODE");
		}
	}

	/**
	 * Runs on both ticking and unticking and re-sends the filter panel variables for the ticked
	 * document type, SLI tested first; nothing is emptied or refreshed here, and with neither type
	 * ticked no variables change.
	 */
	private class LowerUnitCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {

			// Same four AND leaves as the default bound in prepared.
			ConditionTree cT = new ConditionTree();
			cT.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode leaf2 = new ConditionLeafNode("PROGRESS",
					22, "=");
			leaf2.setString("PG");
			cT.addChildLast(cT.getRoot(), leaf2);

			ConditionLeafNode leaf3 = new ConditionLeafNode("TFR_NUM",
					22, "=");
			leaf3.setString(tfrNum);
			cT.addChildLast(cT.getRoot(), leaf3);

			ConditionLeafNode leaf4 = new ConditionLeafNode("CANCELLED",
					22, "=");
			leaf4.setString("F");
			cT.addChildLast(cT.getRoot(), leaf4);

			ConditionLeafNode leaf5 = new ConditionLeafNode("SUSPENDED",
					22, "=");
			leaf5.setString("F");
			cT.addChildLast(cT.getRoot(), leaf5);

			// Ticked: LOWER or LOWER_BXI with the unit hierarchy variables; unticked: NORMAL or
			// NORMAL_BXI.
			if (lowerUnitCheck.isSelected()) {

				if (sliCheck.isSelected() && !alternateMode) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"SLI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE", "WH");

					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE1", "VE");

					dataSetFilterPanel.setSchema("LOWER");

				} else if (sliCheck.isSelected() && alternateMode) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"SLI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE", "WH");

					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE1", "VE");

					dataSetFilterPanel.setSchema("LOWER_BXI");

				} else if (ibiCheck.isSelected() && !alternateMode) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"IBI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE", "WH");

					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE1", "VE");

					dataSetFilterPanel.setSchema("LOWER");

				} else if (ibiCheck.isSelected() && alternateMode) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"IBI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE", "WH");

					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE1", "VE");

					dataSetFilterPanel.setSchema("LOWER_BXI");

				}

			} else {

				if (sliCheck.isSelected() && !alternateMode) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"SLI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL");

				} else if (sliCheck.isSelected() && alternateMode) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"SLI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL_BXI");

				} else if (ibiCheck.isSelected() && !alternateMode) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"IBI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL");

				} else if (ibiCheck.isSelected() && alternateMode) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"IBI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL_BXI");

				}

			}

		}
	}

	/**
	 * Only enabled in normal mode at PRODUCT level; binds the grid to detailDataSet or dataSet.
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			switchDataSet(spreadCheck.isSelected());
		}
	}

	/**
	 * Mirror of the IBI listener for SLI: acts only when ticked, empties both data sets, sets the
	 * SLI bound and schema, and refreshes the view.
	 */
	private class SliCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Unticking SLI only refreshes the action states.
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}

			if (sliCheck.isSelected()) {
				dataSet.empty();
				alternateDataSet.empty();

				ConditionTree cT = new ConditionTree();
				cT.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode leaf2 = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				leaf2.setString("PG");
				cT.addChildLast(cT.getRoot(), leaf2);

				ConditionLeafNode leaf3 = new ConditionLeafNode(
						"TFR_NUM", 22, "=");
				leaf3.setString(tfrNum);
				cT.addChildLast(cT.getRoot(), leaf3);

				ConditionLeafNode leaf4 = new ConditionLeafNode(
						"CANCELLED", 22, "=");
				leaf4.setString("F");
				cT.addChildLast(cT.getRoot(), leaf4);

				ConditionLeafNode leaf5 = new ConditionLeafNode(
						"SUSPENDED", 22, "=");
				leaf5.setString("F");
				cT.addChildLast(cT.getRoot(), leaf5);

				if (alternateMode == false
						&& lowerUnitCheck.isSelected() == false) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"SLI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL");

				} else if (alternateMode == true
						&& lowerUnitCheck.isSelected() == false) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"SLI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL_BXI");

				} else if (alternateMode == false
						&& lowerUnitCheck.isSelected() == true) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"SLI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");

					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE", "WH");

					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE1", "VE");

					dataSetFilterPanel.setSchema("LOWER");

				} else if (alternateMode == true
						&& lowerUnitCheck.isSelected() == true) {

					dataSetFilterPanel.getVariables().put("DOC_TYPE",
							"SLI");
					dataSetFilterPanel.getVariables().put("BOUND",
							cT);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");

					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE", "WH");

					dataSetFilterPanel.getVariables().put(
							"UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE1", "VE");

					dataSetFilterPanel.setSchema("LOWER_BXI");

				}

				refreshView();

			}

			showStatus();
		}
	}

	/**
	 * Any level change resets the grid through refreshView.
	 */
	private class ProductGroupByComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			refreshView();
		}
	}

	/**
	 * Builds the components, then adds two edit listeners to alternateDataSet that stay silent
	 * while loading is true; a setup failure is only printed.
	 */
	public SalesFairOrderListFrame() {
		setBounds(0, 0, 800, 400);
		try {
			initComponents();
			// Any edit outside loading marks the frame modified.
			alternateDataSet.addEditListener(new EditAdapter() {
				public void modifying(DataSet set) {
					if (loading)
						return;

					setModified(true);
				}
			});

			alternateDataSet.addEditListener(new EditAdapter() {
				public void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
					if (loading)
						return;

					// Before a row is stored, UNIT_QTY takes QTY$SUM. EGN_STR is rebuilt from the
					// QTY columns of the spec group when no SAT is set; when one is set, the
					// stored string is kept after passing through stripEigenStringOwner.
					newRow.setBigDecimal("UNIT_QTY", newRow.getBigDecimal("QTY$SUM"));

					newRow.setString("EGN_STR", newRow.isNull("SAT_ID") ? SpecHelper.calculateEigenString(newRow, "SPEC_GRP_ID", "QTY")
							: SpecHelper.stripEigenStringOwner(newRow.getString("EGN_STR")));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	/**
	 * Undoes edits of the alternate view only in alternate mode, with the data set open, changes
	 * pending and the worker idle.
	 */
	protected void afterCancel() {
		if (!alternateMode) {
			return;
		}

		if (!alternateDataSet.isOpen()) {
			return;
		}

		if (!isModified()) {
			return;
		}

		if (!worker.isIdle()) {
			return;
		}

		// loading is raised around cancel and reset so the edit listeners neither mark the frame
		// modified nor rewrite rows.
		loading = true;

		try {
			alternateDataSet.cancel();
			alternateDataSet.reset();
		} finally {
			loading = false;
		}
	}

	/**
	 * In alternate mode the records saved by listEntity are loaded into alternateDataSet and the
	 * modified flag cleared; in both modes the breadcrumb, column visibility and closed flag are
	 * then refreshed.
	 */
	protected void afterRefresh() {
		if (alternateMode) {
			alternateDataSet.empty();
			DataSetHelper.loadFromRecordSet(alternateDataSet, loadedRecords);
			setModified(false);
			showStatus();
		}

		refreshGroupLabels();
		loadClosedState();
	}

	/**
	 * Rebuilds filterTree before each refresh: an AND root with the owner leaf, one leaf per drill
	 * value, then the user's own conditions as one subtree.
	 */
	@Override
	protected boolean beforeRefresh() {
		// At least one document type must be ticked; SLI is ticked when both are clear.
		if (!sliCheck.isSelected() && !ibiCheck.isSelected()) {
			sliCheck.setSelected(true);
		}

		// The user's conditions are copied out before the root is replaced and added back at the
		// end.
		ConditionTree tmpFilterTree = filterTree.isEmpty() ? null : filterTree.derive(filterTree.getRoot());

		filterTree.setRoot(new ConditionJointNode("AND"));

		// Without lower units the list is limited to DOC_UNIT_CODE equal to the session's
		// OWNER_CODE.
		if (!lowerUnitCheck.isSelected()) {
			ConditionLeafNode cn = new ConditionLeafNode("DOC_UNIT_CODE", 22, "=");
			cn.setString((String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			filterTree.addChildLast(filterTree.getRoot(), cn);
		}

		// x and flagProd start at 1 and drop to 0 when groupFilter contains DOC or PROD_CLS; a
		// DOC_NUM drill value raises x again, a PROD_CLS_ID or PROD_ID value raises flagProd. With
		// "DOC;PROD_CLS", drilling into one document and one product class leaves both at 1 and
		// editing allowed; drilling only into the document leaves flagProd 0.
		int x = 1;
		int flagProd = 1;
		if (groupFilter != null && groupFilter.length() > 0) {
			if (groupFilter.indexOf("DOC") >= 0)
				x = 0;
			if (groupFilter.indexOf("PROD_CLS") >= 0)
				flagProd = 0;
		}
		for (String key : drillInValues.keySet()) {
			ConditionLeafNode cn = null;

			// These four keys become string leaves and are skipped when empty; all other keys must
			// hold BigDecimal and are skipped when equal to Global.GLOBAL_ID.
			if (key.equals("DOC_NUM") || key.equals("DOC_TYPE") || key.equals("PROD_CAT_ID") || key.equals("BRAND_ID")) {
				if (drillInValues.get(key).toString().length() == 0) {
					continue;
				}
				if (key.equals("DOC_NUM"))
					x = 1;
				cn = new ConditionLeafNode(key, 22, "=");
				cn.setString(drillInValues.get(key).toString());
			} else {
				if (((BigDecimal) drillInValues.get(key)).compareTo(Global.GLOBAL_ID) == 0) {
					continue;
				}
				if (key.equals("PROD_CLS_ID") || key.equals("PROD_ID")) {
					flagProd = 1;
				}
				cn = new ConditionLeafNode(key, 1, "=");
				cn.setNumber((BigDecimal) drillInValues.get(key));
			}
			filterTree.addChildLast(filterTree.getRoot(), cn);
		}

		// editAllowed needs both flags, and showStatus reads it.
		editAllowed = (x != 0 && flagProd != 0);

		// 加入自定义条件树
		if (tmpFilterTree != null) {
			filterTree.addChildLast(filterTree.getRoot(), tmpFilterTree, tmpFilterTree.getRoot());
		}

		filterTree.shear();

		return super.beforeRefresh();
	}

	/**
	 * Adds the frame to the workbench work area and shows it.
	 */
	public void bindParent() {

		Workbench.workArea.add(this);

		show();
	}

	/**
	 * Reads four privileges, for viewing the list, ordering, closing a fair and viewing details,
	 * all through the same holder pa.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder pa = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "SALES_FAIR_ORDER_LIST", Global.UNKNOWN_ID, pa);
		canOrder = SysUserPaHelper.validate(null, "SALES_FAIR_ORDER", Global.UNKNOWN_ID, pa);
		canCloseFair = SysUserPaHelper.validate(null, "SALES_FAIR_CLOSE", Global.UNKNOWN_ID, pa);
		canViewDetail = SysUserPaHelper.validate(null, "SALES_FAIR_DETAIL_VIEW", Global.UNKNOWN_ID, pa);
	}

	/**
	 * After a refresh: shows the breadcrumb panel only after a drill, builds its labels from the
	 * current row, fixes visibility of grouping columns, and rebinds the grid if any flag changed.
	 * The finally block always clears drillInTriggered and drillInValues.
	 */
	private void refreshGroupLabels() {

		try {
			DataSet set = alternateMode ? alternateDataSet : dataSet;

			String docGroup = ((CodeValue) docGroupCombo.getSelectedItem()).code.toString();
			String prodGroup = ((CodeValue) levelCombo.getSelectedItem()).code.toString();

			bxiPanel.setVisible(drillInTriggered);
			// A refresh not caused by a drill resets drillLevel to 0.
			if (!drillInTriggered)
				drillLevel = 0;

			// hides collects the columns of keys coarser than the current grouping. Grouped by DOC
			// it gets the company and warehouse columns; at PRODUCT level it gets BRAND_NAME,
			// PROD_CAT_NAME, PROD_NAME and PROD_CLS_CODE.
			ArrayList<String> hides = new ArrayList<String>();

			if (docGroup.length() > 0) {

				for (int j = 0; j < docGroupKeys.length; j++) {
					if (docGroupKeys[j].equals(docGroup))
						break;
					if (docGroupKeys[j].equals("COMPANY")) {
						hides.add("COMPANY_NAME");
						hides.add("COMPANY_CODE");
					} else if (docGroupKeys[j].equals("RCV_WAREH")) {
						hides.add("RCV_WAREH_NUM");
						hides.add("RCV_WAREH_NAME");
					}
				}
			}

			if (prodGroup.length() > 0) {

				for (int j = 0; j < prodGroupKeys.length; j++) {
					if (prodGroupKeys[j].equals(prodGroup))
						break;
					if (prodGroupKeys[j].equals("BRAND")) {
						hides.add("BRAND_NAME");

					} else if (prodGroupKeys[j].equals("PROD_CAT")) {
						hides.add("PROD_CAT_NAME");
						hides.add("PROD_NAME");
					} else if (prodGroupKeys[j].equals("PROD_CLS")) {
						hides.add("PROD_CLS_CODE");
					}
				}
			}

			if (drillInTriggered && set.rowCount() > 0) {

				bxiNorthPanel.removeAll();
				bxiCenterPanel.removeAll();

				// GUI Generation

				int docCol = 1;
				boolean flagDoc = true;
				// Labels are made for keys up to the current grouping; the current key gets one
				// only when a document was drilled into (-1 or 2). A label is skipped when its
				// field is empty, and docCol counts from 1 so column 0 is left for the hint label.
				for (int i = 0; i < docGroupKeys.length; i++) {
					if (flagDoc || docGroupKeys[i].equals(docGroup)) {
						if (docGroupKeys[i].equals(docGroup)) {
							flagDoc = false;
							if (drillLevel == 0 || drillLevel == 1) {
								continue;
							}
						}
						if (set.getString(docGroupFields[i]).length() > 0) {

							JLabel label = new JLabel();

							label.setName("DOC," + docGroupKeys[i]);
							// The text is a prefix plus the field, e.g. a warehouse row shows
							// "W01,North": type description for DOC, number for RCV_WAREH, code
							// for COMPANY.
							label.setText((docGroupKeys[i].equals("DOC") ? set.getString("DOC_TYPE_DESC") + "," :
									docGroupKeys[i].equals("RCV_WAREH") ? set.getString("RCV_WAREH_NUM") + "," :
											docGroupKeys[i].equals("COMPANY") ? set.getString("COMPANY_CODE") + "," : "") + set.getString(docGroupFields[i]));
							label.setForeground(SystemColor.activeCaption);
							label.addMouseListener(new LabelMouseListener());

							bxiCenterPanel.add(label, new GridBagConstraints(docCol, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0,
									0));
							docCol++;
						}

					}
				}

				int prodCol = 1;
				boolean flagProd = true;
				// Product labels follow the same rule; the current level gets a label only when a
				// product was drilled into (1 or 2).
				for (int i = 0; i < prodGroupKeys.length; i++) {
					if (flagProd || prodGroupKeys[i].equals(prodGroup)) {
						if (prodGroupKeys[i].equals(prodGroup)) {
							flagProd = false;
							if (drillLevel == 0 || drillLevel == -1) {
								continue;
							}
						}
						if (set.getString(prodGroupFields[i]).length() > 0) {

							JLabel label = new JLabel();

							label.setName("PROD," + prodGroupKeys[i]);
							label.setText(set.getString(prodGroupFields[i]));
							label.setForeground(SystemColor.activeCaption);
							label.addMouseListener(new LabelMouseListener());

							bxiNorthPanel.add(label, new GridBagConstraints(prodCol, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0,
									0));
							prodCol++;
						}

					}
				}

				// Hint label, spacer and back button are added only when at least one label was
				// made; the spacer takes the spare width.
				if (prodCol > 1) {

					prodHintLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INFO_OF"), DataModel.getDefault().getCaption("PRODUCT")));

					bxiNorthPanel.add(prodHintLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
					bxiNorthPanel.add(prodSpacerPanel, new GridBagConstraints(prodCol + 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5),
							0, 0));
					bxiNorthPanel.add(prodDeleteButton, new GridBagConstraints(prodCol + 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

				}

				if (docCol > 1) {
					docHintLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INFO_OF"), DataModel.getDefault().getCaption("DOCUMENT")));

					bxiCenterPanel.add(docHintLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
					bxiCenterPanel.add(docSpacerPanel, new GridBagConstraints(docCol + 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 5, 5), 0, 0));
					bxiCenterPanel.add(docDeleteButton, new GridBagConstraints(docCol + 2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0,
							0));

				}

			}

			// Columns of coarser keys are hidden after a drill and shown otherwise. PROD_NAME
			// outside hides is hidden; every other listed column shows only for its own grouping,
			// e.g. RCV_WAREH grouping shows RCV_WAREH_NUM and RCV_WAREH_NAME through the prefix
			// test.
			int visible = drillInTriggered ? 0 : 1;
			boolean flag = false;

			for (String s : new String[] { "RCV_WAREH_NUM", "RCV_WAREH_NAME", "COMPANY_NAME", "COMPANY_CODE", "BRAND_NAME", "PROD_CAT_NAME", "PROD_NAME", "PROD_CLS_CODE" }) {
				if (hides.contains(s)) {
					if (set.getColumn(s).getVisible() != visible) {

						set.getColumn(s).setVisible(visible);
						flag = flag ? flag : true;
					}
				} else if (s.equals("PROD_NAME")) {

					if (set.getColumn(s).getVisible() != 0) {

						set.getColumn(s).setVisible(0);
						flag = flag ? flag : true;
					}
				} else {
					int v = 0;
					if (s.equals("PROD_CLS_CODE") && prodGroup.equals("PROD_CLS") || s.equals("BRAND_NAME") && prodGroup.equals("BRAND")
							|| s.equals("PROD_CAT_NAME") && prodGroup.equals("PROD_CAT") || s.startsWith(docGroup) && (docGroup.equals("COMPANY") || docGroup.equals("RCV_WAREH"))) {
						v = 1;
					}

					if (set.getColumn(s).getVisible() != v) {

						set.getColumn(s).setVisible(v);
						flag = flag ? flag : true;
					}
				}
			}

			// Document columns show only at DOC grouping with no document drilled into.
			visible = docGroup.equals("DOC") && (drillLevel == 0 || drillLevel == 1) ? 1 : 0;

			for (String s : new String[] { "DOC_NUM", "DOC_UNIT_NAME", "DOC_UNIT_CODE", "DOC_TYPE_DESC" }) {
				if (set.getColumn(s).getVisible() != visible) {

					set.getColumn(s).setVisible(visible);
					flag = flag ? flag : true;
				}
			}

			// PROD_CODE shows only at PRODUCT level with no product drilled into.
			visible = prodGroup.equals("PRODUCT") && (drillLevel == 0 || drillLevel == -1) ? 1 : 0;

			if (set.getColumn("PROD_CODE").getVisible() != visible) {

				set.getColumn("PROD_CODE").setVisible(visible);
				flag = flag ? flag : true;
			}

			// flag records any visibility change; only then is the grid unbound and bound again.
			if (flag) {
				listTable.setDataSet(null);

				if (alternateMode) {
					listTable.setDataSet(alternateDataSet);

				} else {
					detailDataSet.setDataSet(null);
					switchDataSet(spreadCheck.isEnabled() && spreadCheck.isSelected());
				}

			}
		} finally {
			drillInTriggered = false;
			drillInValues.clear();

		}

	}

	/**
	 * Price fill for IBI rows. The cache is keyed on RCV_WAREH_ID and product class, stored in the
	 * same last fields applyPrices uses. With source TP the list price is used with discount 1 and
	 * tax 0; otherwise the retail price serves as both price and market price, with tax set to 0.
	 * A null price leaves the price columns unchanged.
	 */
	private void applyPriceFields(DataSet set) throws Exception {
		BigDecimal delivWarehId = set.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID : set.getBigDecimal("RCV_WAREH_ID");
		BigDecimal prodClsId = set.getBigDecimal("PROD_CLS_ID");
		BigDecimal docUnitId = set.getBigDecimal("DOC_UNIT_ID");
		VariantHolder documentNumberHolder = new VariantHolder();

		// 零售价
		if (!delivWarehId.equals(lastDelivWarehId) || !prodClsId.equals(lastProdClsId) || priceValue == null) {
			VariantHolder billingUnitIdHolder = new VariantHolder();
			if (priceType.trim().equals("TP")) {
				priceValue = new PriceValue();
				priceValue.unitPrice = currentProductRecord != null ? currentProductRecord.getField("LST_PRICE").getNumber() : BigDecimal.ZERO;
				priceValue.finalPrice = currentProductRecord != null ? currentProductRecord.getField("LST_PRICE").getNumber() : BigDecimal.ZERO;

				priceValue.discountRate = BigDecimal.ONE;

				priceValue.taxRate = BigDecimal.ZERO;
				marketPriceValue = null;
			} else {

				// 获取零售价
				Consumer consumer = Consumer.getDefaultConsumer();
				RMIProxy proxy = new RMIProxy(consumer.getSession());
				RetailPrice retailPrice = proxy.newStub(RetailPrice.class);

				if (retailPrice.get(docUnitId, delivWarehId, "PB", // Retail Price
						prodClsId, billingUnitIdHolder, documentNumberHolder)) {
					priceValue = (PriceValue) billingUnitIdHolder.value;

					// priceValue and marketPriceValue become the same object on the next line, so
					// the zero tax rate applies to both.
					priceValue.taxRate = BigDecimal.ZERO;
				} else {
					priceValue = null;
				}
				marketPriceValue = priceValue;
			}

			// With TP, or when the first lookup found nothing, the retail lookup runs again for
			// the market price.
			if (marketPriceValue == null) {
				Consumer consumer = Consumer.getDefaultConsumer();
				RMIProxy proxy = new RMIProxy(consumer.getSession());
				RetailPrice retailPrice = proxy.newStub(RetailPrice.class);
				if (retailPrice.get(docUnitId, delivWarehId, "PB", // Retail Price
						prodClsId, billingUnitIdHolder, documentNumberHolder)) {
					marketPriceValue = (PriceValue) billingUnitIdHolder.value;

				}
			}
		}

		// The keys are updated even when no price was found; a null priceValue still forces a new
		// lookup on the next call.
		lastDelivWarehId = delivWarehId;
		lastProdClsId = prodClsId;

		if (priceValue != null) {
			set.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
			set.setBigDecimal("DISC_RATE", priceValue.discountRate);
			set.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
			set.setBigDecimal("TAX_RATE", priceValue.taxRate);

		}
		if (marketPriceValue != null) {

			set.setBigDecimal("MK_UNIT_PRICE", marketPriceValue.finalPrice);

		}

	}

	/**
	 * Loaded once for the class from the Res bundle of this package; being static, it is ready
	 * before the action fields whose constructors read it.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(SalesFairOrderListFrame.class
		.getPackage().getName() + ".Res");
}
