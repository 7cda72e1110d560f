/*
 * Shows a read-only list of purchase cost margins per contract and product class, with planned,
 * actual and difference unit costs fetched from the remote PurchaseCostingMargin service. The
 * constructor builds the columns and an edition pick list backed by storageDataSet. prepareData
 * then reads the edition codes and the default filter day count, and prepared loads those codes
 * into storageDataSet so the edition description can be shown. initializeFilter uses the day count
 * to preset the document date range, listEntity fetches rows for the chosen conditions, and
 * double-clicking a row opens the matching purchase contract.
 */
package com.jalratro.crosslink.purchase.costing.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.purchase.costing.intf.PurchaseCostingMargin;
import com.jalratro.crosslink.purchase.order.client.PurchaseContractFrame;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

public class PurchaseCostingMarginFrame extends SingleDataSetFrame {

	/**
	 * Stays -1 when the parameter is missing or not a number, which turns off the date preset in
	 * initializeFilter.
	 */
	private int defaultDaysInDocFilter = -1;
	private StorageDataSet storageDataSet;

	/**
	 * 读取版本代码及默认单据过滤天数
	 */
	protected Object prepareData() throws Exception {
		entityClass = PurchaseCostingMargin.class;

		RecordSet ven_rs = SysCodeHelper.getRecordSet("EDITION");

		// A failed lookup or parse is swallowed, so the frame still opens, only without a default
		// date range.
		try {
			defaultDaysInDocFilter = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception _e) {
		}

		return ven_rs;

	}

	/**
	 * 将版本代码载入版本描述的选择列表数据集
	 */
	protected void prepared(Object preparedData) {

		// storageDataSet must already exist; the constructor creates it in buildColumns, so it is
		// in place before prepared can run on this object.
		DataSetHelper.loadFromRecordSet(this.storageDataSet,
				(RecordSet) preparedData);

	}

	protected Object listEntity(Object conditionSet) throws Exception {
		VariantHolder<Object> dataHolder = new VariantHolder<Object>();
		dataHolder.value = new TransientRecordSet();

		VariantHolder<String> message = new VariantHolder<String>();

		// Calls list on a remote stub of PurchaseCostingMargin through the consumer's session; a
		// false result becomes a RemoteException carrying the server's message.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(PurchaseCostingMargin.class).list(conditionSet,
						dataHolder, message))
			throw new RemoteException(message.value);

		return dataHolder.value;
	}

	protected void checkPrivileges() throws Exception {
		// Get privileges
		VariantHolder<String> message = new VariantHolder<String>();
		canView = com.jalratro.workbench.security.client.SysUserPaHelper
				.validate(null, "PURCHASE_COSTING_MARGIN_VIEW",
						Global.UNKNOWN_ID, message);
		// Only viewing is checked; insert, modify and delete stay off whatever the user's rights,
		// matching the toolbar buttons hidden in buildColumns.
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	protected void initializeFilter(DataSet filter) {
		// Example with a day count of 7: the TO date becomes today and the FROM date today minus 6
		// days, so the range covers 7 days including today.
		if (defaultDaysInDocFilter > 0) {
			Calendar now = Calendar.getInstance();
			String docDateToFilterPropName = "DOC_DATE#TO_DATE";

			if (filter.hasColumn(docDateToFilterPropName) != null) {
				filter
						.setDate(docDateToFilterPropName, new Date(now
								.getTimeInMillis()));
			}

			String docDateFromFilterPropName = "DOC_DATE#FROM_DATE";

			if (filter.hasColumn(docDateFromFilterPropName) != null) {
				// now still holds today here, because setting the TO date does not change it, so
				// the subtraction counts back from today.
				now.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
				filter.setDate(docDateFromFilterPropName, new Date(now
						.getTimeInMillis()));
			}
		}
	}

	public PurchaseCostingMarginFrame() {
		setBounds(0, 0, 730, 660);
		try {
			buildColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	/**
	 * 查询操作表时，定义查看在屏幕里的列
	 * 
	 * @throws Exception
	 */
	private void buildColumns() throws Exception {
		// Created before the edition column so the PickListDescriptor below can refer to it; its
		// rows arrive later through prepared.
		storageDataSet = new StorageDataSet();

		Column puc_numColumn = new Column();
		puc_numColumn.setModel("PUC.PUC_NUM");

		Column doc_dateColumn = new Column();
		// Hidden columns still hold their values in the data set; only the grid leaves them out.
		doc_dateColumn.setVisible(0);
		doc_dateColumn.setModel("PSI.DOC_DATE");

		Column prod_cls_idColumn = new Column();
		prod_cls_idColumn.setVisible(0);
		prod_cls_idColumn.setModel("PROD_CLS.PROD_CLS_ID");

		Column prod_cls_codeColumn = new Column();
		prod_cls_codeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prod_nameColumn = new Column();
		prod_nameColumn.setModel("PROD_CLS.PROD_NAME");
		
		Column editionColumn = new Column();
		editionColumn.setModel("PROD_CLS.EDITION");
		editionColumn.setVisible(0);

		Column edition_descColumn = new Column();
		edition_descColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		// The pick list matches EDITION against the CODE column of storageDataSet and displays the
		// matching DESCRIPTION.
		edition_descColumn
				.setPickList(new PickListDescriptor(this.storageDataSet,
						new String[] { "CODE" }, new String[] { "DESCRIPTION" },
						new String[] { "EDITION" }, "DESCRIPTION", true));

		// The three cost columns have no model, so type, precision 12, scale 4, name and caption
		// are set by hand, with the caption built from data model captions.
		Column plnd_unit_costColumn = new Column();
		plnd_unit_costColumn.setVisible(1);
		plnd_unit_costColumn.setScale(4);
		plnd_unit_costColumn.setPrecision(12);
		plnd_unit_costColumn.setDataType(Variant.BIGDECIMAL);
		plnd_unit_costColumn.setColumnName("PLND_UNIT_COST");
		plnd_unit_costColumn.setCaption(DataModel.getDefault()
				.getCaption("PLAN")
				+ DataModel.getDefault().getCaption("COST"));
		plnd_unit_costColumn.setWidth(8);

		Column act_unit_costColumn = new Column();
		act_unit_costColumn.setVisible(1);
		act_unit_costColumn.setScale(4);
		act_unit_costColumn.setPrecision(12);
		act_unit_costColumn.setDataType(Variant.BIGDECIMAL);
		act_unit_costColumn.setColumnName("ACT_UNIT_COST");
		act_unit_costColumn.setCaption(MessageFormat.format(DataModel
				.getDefault().getCaption("ACTUAL_VALUE"),
				DataModel.getDefault().getCaption("COST")));
		act_unit_costColumn.setWidth(8);

		Column diff_unit_costColumn = new Column();
		diff_unit_costColumn.setVisible(1);
		diff_unit_costColumn.setScale(4);
		diff_unit_costColumn.setPrecision(12);
		diff_unit_costColumn.setDataType(Variant.BIGDECIMAL);
		diff_unit_costColumn.setColumnName("DIFF_UNIT_COST");
		diff_unit_costColumn.setCaption(MessageFormat.format(DataModel
				.getDefault().getCaption("DIFFERENCE"),
				DataModel.getDefault().getCaption("COST")));
		diff_unit_costColumn.setWidth(8);

		dataSet.setColumns(new Column[] { puc_numColumn, doc_dateColumn,
				prod_cls_idColumn, prod_cls_codeColumn, prod_nameColumn, editionColumn,
				edition_descColumn, plnd_unit_costColumn,
				act_unit_costColumn, diff_unit_costColumn });

		this.
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"DIFFERENCE_OF"), DataModel.getDefault().getCaption(
				"PURCHASE_COST")));

		// Sizes the list by row height, 30 rows wide by 20 rows high, so it scales with the
		// table's row size.
		this.listPanel.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 20));

		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		// Also hides the toolbar component that sits right after cancelButton.
		this.mainToolBar.getComponent(this.mainToolBar
				.getComponentIndex(this.cancelButton) + 1).setVisible(false);

		listTable.addMouseListener(new ListTableMouseListener());

	}

	protected void prepareConditions() {

		// Binds one picker to both the PUC_NUM and PROD_CLS_CODE conditions; pick tells them apart
		// by conditionItem.name.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"PUC_NUM", "PROD_CLS_CODE" }, new ConditionValuePickable() {

			public boolean pick(ConditionItem conditionItem,
					VariantHolder<Object> value) {
				Object returnObj = null;
				String name = conditionItem.name;

				if (name.equals("PUC_NUM")) {
					RecordSet recordSet = new PurchaseContractFrame().select(
							PurchaseCostingMarginFrame.this, null, true, true);
					if (recordSet != null) {
						int cnt = recordSet.recordCount();

						// Several selected contracts give a String array of numbers, while a
						// single one gives a plain String.
						if (cnt > 1) {
							String[] values = new String[cnt];

							for (int i = 0; i < cnt; i++) {
								values[i] = recordSet.getRecord(i).getField(
										"PUC_NUM").getString();
							}

							returnObj = values;
						} else {
							returnObj = recordSet.getRecord(0).getField(
									"PUC_NUM").getString();
						}
					}
				} else if (name.equals("PROD_CLS_CODE")) {

					RecordSet recordSet = ProductClassSelectDialog.select(
							PurchaseCostingMarginFrame.this, null, true, false);

					if (recordSet != null) {
						int cnt = recordSet.recordCount();

						if (cnt > 1) {
							String[] values = new String[cnt];

							for (int i = 0; i < cnt; i++)
								values[i] = recordSet.getRecord(i).getField(
										"PROD_CLS_CODE").getString();

							returnObj = values;
						} else {
							returnObj = recordSet.getRecord(0).getField(
									"PROD_CLS_CODE").getString();
						}
					}
				}

				// When no dialog returned records, value is left untouched and pick returns false.
				if (returnObj != null)
					value.value = returnObj;

				if (returnObj != null) {
					return true;
				} else {
					return false;
				}

			}
		});

	}

	private class ListTableMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			// Opens a document only on a double click over a non-empty list whose current row has
			// a contract number.
			if ((e.getClickCount() >= 2)
					&& (dataSet.getRowCount() > 0)
					&& (!dataSet.getString("PUC_NUM")
							.equals(""))) {
				// The contract key pairs the session's OWNER_ID environment value with the row's
				// PUC_NUM, and DocHelper opens it as a PUC document.
				Object[] keyValues = new Object[] {
						(BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID"),
						dataSet.getString("PUC_NUM") };

				DocHelper.showByKey(PurchaseCostingMarginFrame.this, "PUC",
						keyValues);

			}
		}
	}

}
