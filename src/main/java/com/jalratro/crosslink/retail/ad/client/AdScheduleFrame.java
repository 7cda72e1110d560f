/*
 * Edits ad schedules as a master/detail form, where each schedule row holds an ID, a name,
 * operator fields, an update time and remarks, and each detail line picks one ad by name. The
 * constructor defines the columns and the Swing layout. prepareData fetches the ad list over RMI,
 * and prepared loads a record set into adLookupDataSet, which backs the detail pick list. The
 * validation hooks require a schedule ID and an ad name on each line, and they number new lines
 * from a max aggregate. A condition picker opens a personnel dialog to fill the operator filters.
 */
package com.jalratro.crosslink.retail.ad.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.ad.intf.Ad;
import com.jalratro.crosslink.retail.ad.intf.AdSchedule;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 广告安排
 * 
 * <ul>
 * <li>ADS_ID 广告安排编号</li>
 * <li>ADS_NAME 广告安排名称</li>
 * <li>OPR_ID 录入人标识</li>
 * <li>UPD_TIME 更新时间</li>
 * <li>REMARKS 备注</li>
 * </ul>
 */
public class AdScheduleFrame extends MasterDetailFrame {
	/**
	 * AD数据集
	 */
	private StorageDataSet adLookupDataSet;

	private JLabel scheduleIdLabel;

	private JdbTextField scheduleIdField;

	private JLabel scheduleNameLabel;

	private JdbTextField scheduleNameField;

	private JdbLabel updateTimeValueLabel;

	private JPanel remarksPanel;

	private JScrollPane remarksScrollPane;

	private JdbTextArea remarksArea;

	private JPanel operatorFooterPanel;

	private JLabel operatorCaptionLabel;

	private JdbLabel operatorNumLabel;

	private JdbLabel operatorNameLabel;

	private JLabel updateTimeCaptionLabel;

	/**
	 * An exception from buildLayout is only printed, so construction continues and pack still runs
	 * on whatever was built.
	 */
	public AdScheduleFrame() {
		super();

		try {
			buildLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		pack();
	}

	/**
	 * Defines the columns of three data sets and binds every widget to masterDataSet columns. Each
	 * column takes its metadata from a TABLE.COLUMN model key, and each widget reaches its column
	 * by the plain column name.
	 */
	private void buildLayout() {
		// 广告 数据集
		adLookupDataSet = new StorageDataSet();
		Column adId = new Column();
		adId.setModel("AD.AD_ID");
		Column adName = new Column();
		adName.setModel("AD.AD_NAME");
		adLookupDataSet.setColumns(new Column[] { adId, adName });
		// The lookup set is opened empty here and gets its rows later in prepared.
		adLookupDataSet.open();

		// 广告安排
		Column scheduleId = new Column();
		scheduleId.setModel("ADS.ADS_ID");
		Column scheduleName = new Column();
		scheduleName.setModel("ADS.ADS_NAME");
		Column operatorId = new Column();
		operatorId.setModel("OPR.OPR_ID");
		Column operatorNum = new Column();
		operatorNum.setModel("OPR.OPR_NUM");
		Column operatorName = new Column();
		operatorName.setModel("OPR.OPR_NAME");
		Column updateTime = new Column();
		updateTime.setModel("ADS.UPD_TIME");
		Column remarks = new Column();
		remarks.setModel("ADS.REMARKS");
		masterDataSet
				.setColumns(new Column[] { scheduleId, scheduleName, operatorId,
						operatorNum, operatorName, updateTime, remarks });

		// 广告安排明细
		Column lineNumber = new Column();
		lineNumber.setVisible(0);
		lineNumber.setModel("ADS_DTL.LINE_NUM");
		Column adIdColumn = new Column();
		adIdColumn.setModel("ADS_DTL.AD_ID");
		adIdColumn.setVisible(0);
		Column adNameColumn = new Column();
		// Maps the lookup set's AD_ID to the detail AD_ID column while displaying AD_NAME, so
		// choosing a name also stores the hidden ID.
		adNameColumn.setPickList(new PickListDescriptor(adLookupDataSet,
				new String[] { "AD_ID" }, new String[] { "AD_NAME" },
				new String[] { "AD_ID" }, "AD_NAME", true));
		adNameColumn.setModel("AD.AD_NAME");
		Column maxLineNum = new Column();
		maxLineNum.setVisible(0);
		// Hidden MAX_LINE_NUM aggregates the maximum LINE_NUM with no grouping columns;
		// validateDetail reads it to number new lines.
		maxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM",
				new MaxAggOperator()));
		maxLineNum.setCalcType(2);
		maxLineNum.setWidth(6);
		maxLineNum.setScale(0);
		maxLineNum.setPrecision(6);
		maxLineNum.setDataType(10);
		maxLineNum.setColumnName("MAX_LINE_NUM");
		detailDataSet.setColumns(new Column[] { lineNumber, adIdColumn,
				adNameColumn, maxLineNum });

		// 表体列表控件
		setTitle(DataModel.getDefault().getCaption("ADS"));
		// Sizes panes in row heights; with a row height of 16, the list is 160x160 and the detail
		// table is 320x208.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 10, listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(detailTable
				.getRowHeight() * 20, detailTable.getRowHeight() * 13));

		// 单据主表面板
		GridBagLayout bagLayout1 = new GridBagLayout();
		// Columns 0 and 3 and rows 1 and 3 are 5-pixel spacers, so labels sit in column 1 and
		// fields in column 2 at rows 0 and 2.
		bagLayout1.columnWidths = new int[] { 5, 0, 0, 5 };
		bagLayout1.rowHeights = new int[] { 0, 5, 0, 5 };
		masterPanel.setLayout(bagLayout1);
		// 安排编号
		scheduleIdLabel = new JLabel();
		scheduleIdLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(scheduleIdLabel, new GridBagConstraints(1, // gridx
				0, // gridy
				1, // gridwidth
				1, // gridheight
				0, // weightx
				0, // weighty
				17, // anchor
				0, // fill
				new Insets(0, 0, 0, 0), // insets
				0, // ipadx
				0)); // ipady
		scheduleIdLabel.setText(DataModel.getDefault().getLabel("ADS.ADS_ID"));
		// 安排编号 值
		scheduleIdField = new JdbTextField();
		// Weight 1.0 with horizontal fill lets only the value fields absorb extra width.
		masterPanel.add(scheduleIdField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		scheduleIdField.setDataSet(masterDataSet);
		scheduleIdField.setColumnName("ADS_ID");
		// 安排名称
		scheduleNameLabel = new JLabel();
		masterPanel.add(scheduleNameLabel, new GridBagConstraints(1, 2, 1, 1,
				0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		scheduleNameLabel.setText(DataModel.getDefault().getLabel(
				"ADS.ADS_NAME"));
		// 安排名称 值
		scheduleNameField = new JdbTextField();
		masterPanel.add(scheduleNameField, new GridBagConstraints(2, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		scheduleNameField.setDataSet(masterDataSet);
		scheduleNameField.setColumnName("ADS_NAME");

		// 备注 备注和文档面板
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		// Remarks get their own tab in detailPane beside the detail table tab that validateDetail
		// switches back to.
		detailPane.addTab(DataModel.getDefault().getCaption("ADS.REMARKS"),
				null, remarksPanel, null);
		// 备注滚动面板
		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);
		// 备注区域
		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);

		// 录入人面板 页脚面板
		operatorFooterPanel = new JPanel();
		GridBagLayout bagLayout2 = new GridBagLayout();
		bagLayout2.rowHeights = new int[] { 5, 0, 5 };
		// Caption, number and name sit in columns 1, 2 and 4, and the time caption and value in 6
		// and 7, with 5-pixel gaps in columns 0, 3, 5 and 8.
		bagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5 };
		operatorFooterPanel.setLayout(bagLayout2);
		// The operator footer is placed on the east side of the inherited footer panel.
		formFooterPanel.add(operatorFooterPanel, BorderLayout.EAST);
		// 录入人标识
		operatorCaptionLabel = new JLabel();
		operatorCaptionLabel.setText(DataModel.getDefault().getLabel("OPR"));
		operatorFooterPanel.add(operatorCaptionLabel, new GridBagConstraints(1,
				1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		// 录入人编号
		operatorNumLabel = new JdbLabel();
		operatorNumLabel.setDataSet(masterDataSet);
		operatorNumLabel.setColumnName("OPR_NUM");
		operatorFooterPanel.add(operatorNumLabel, new GridBagConstraints(2, 1,
				1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		// 录入人姓名
		operatorNameLabel = new JdbLabel();
		operatorNameLabel.setDataSet(masterDataSet);
		operatorNameLabel.setColumnName("OPR_NAME");
		operatorFooterPanel.add(operatorNameLabel, new GridBagConstraints(4, 1,
				1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		// 更新时间
		updateTimeCaptionLabel = new JLabel();
		updateTimeCaptionLabel.setText(DataModel.getDefault().getLabel(
				"ADS.UPD_TIME"));
		operatorFooterPanel.add(updateTimeCaptionLabel, new GridBagConstraints(
				6, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		// 更新时间 值
		updateTimeValueLabel = new JdbLabel();
		updateTimeValueLabel.setDataSet(masterDataSet);
		updateTimeValueLabel.setColumnName("UPD_TIME");
		operatorFooterPanel.add(updateTimeValueLabel, new GridBagConstraints(7,
				1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Sets entityClass and the key columns before any remote call. Master rows are keyed by ADS_ID
	 * and detail rows by LINE_NUM. It then asks the Ad service for its list with a null first
	 * argument.
	 */
	protected Object prepareData() throws Exception {
		entityClass = AdSchedule.class;
		// 构造KEY列名
		keyColumns = new String[] { "ADS_ID" };
		String[] keyColumnNames = new String[] { "LINE_NUM" };
		detailKeyColumns.put(detailDataSet, keyColumnNames);

		VariantHolder list = new VariantHolder();
		VariantHolder errorCode = new VariantHolder();

		// The holder is given a TransientRecordSet before the call, and the same holder's value is
		// what gets returned.
		list.value = new TransientRecordSet();
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(Ad.class).list(null, list, errorCode)) {
			// A false result is turned into a RemoteException carrying the error code text.
			throw new RemoteException((String) errorCode.value);
		}

		return (RecordSet) list.value;
	}

	/**
	 * Copies the ad record set into adLookupDataSet so the detail pick list offers those ads.
	 */
	protected void prepared(Object data) {
		RecordSet ad = (RecordSet) data;
		DataSetHelper.loadFromRecordSet(adLookupDataSet, ad);
	}

	/**
	 * Sets each flag from its own privilege code. The shared errorCode holder is not read here, so
	 * only the boolean results are used.
	 */
	protected void checkPrivileges() throws Exception {
		final VariantHolder errorCode = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "AD_SCHEDULE_VIEW",
				Global.UNKNOWN_ID, errorCode);
		canInsert = SysUserPaHelper.validate(null,
				"AD_SCHEDULE_ADD", Global.UNKNOWN_ID, errorCode);
		canModify = SysUserPaHelper.validate(null,
				"AD_SCHEDULE_MODIFY", Global.UNKNOWN_ID, errorCode);
		canDelete = SysUserPaHelper.validate(null,
				"AD_SCHEDULE_DELETE", Global.UNKNOWN_ID, errorCode);
	}

	/**
	 * A schedule with an empty ADS_ID is rejected after focus moves to the ID field, so the user
	 * lands on the missing value.
	 */
	protected void validateMaster(ReadWriteRow masterBuffer, ReadRow tempBuffer)
			throws Exception {
		if (masterBuffer.getString("ADS_ID").length() == 0) {
			scheduleIdField.requestFocusInWindow();
			throw new ColumnRequiredException(masterBuffer.getColumn("ADS_ID"),
					scheduleIdField);
		}
	}

	/**
	 * The parameter shadows the field, so the comparison with this.detailDataSet limits the checks
	 * to this frame's own detail set.
	 */
	protected void validateDetail(DataSet detailDataSet,
			ReadWriteRow detailBuffer, ReadRow tempBuffer) throws Exception {
		if (detailDataSet == this.detailDataSet) {
			if (detailBuffer.getString("AD_NAME").length() == 0) {
				// 切换到表体Tab页
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(detailBuffer
						.getColumn("AD_NAME"), detailTable);
			}

			// A line without a number gets the current maximum plus one; if MAX_LINE_NUM is 3, the
			// new line becomes 4.
			if (detailBuffer.isNull("LINE_NUM")) {
				detailBuffer.setBigDecimal("LINE_NUM", detailDataSet
						.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
			}
		}
	}

	/**
	 * Attaches one picker to both the OPR_NUM and OPR_ID condition items, and branches inside on
	 * the item name.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"OPR_NUM", "OPR_ID" }, new ConditionValuePickable() {
			// Opens the personnel selection dialog scoped to the session's OWNER_ID. For OPR_NUM
			// it collects PRSNL_NUM strings, and for OPR_ID it collects PRSNL_ID numbers.
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				Object pickedValue = null;
				String name = item.name;
				BigDecimal ownerId = (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID");

				if (name.equals("OPR_NUM")) {
					RecordSet set = SysOwnerPersonnelSelectDialog.select(
							AdScheduleFrame.this, ownerId,
							"US", null, true, true);
					if (set != null) {
						// Several selected people produce an array of values; otherwise record 0
						// alone gives a single value.
						if (set.recordCount() > 1) {
							pickedValue = new String[set.recordCount()];
							for (int i = 0; i < set.recordCount(); i++) {
								((String[]) pickedValue)[i] = set.getRecord(i)
										.getField("PRSNL_NUM").getString();
							}
						} else {
							pickedValue = set.getRecord(0).getField("PRSNL_NUM")
									.getString();
						}
					}
				} else if (name.equals("OPR_ID")) {
					RecordSet set = SysOwnerPersonnelSelectDialog.select(
							AdScheduleFrame.this, ownerId,
							"US", null, true, true);
					if (set != null) {
						if (set.recordCount() > 1) {
							pickedValue = new BigDecimal[set.recordCount()];
							for (int i = 0; i < set.recordCount(); i++) {
								((BigDecimal[]) pickedValue)[i] = set
										.getRecord(i).getField("PRSNL_ID")
										.getNumber();
							}
						} else {
							pickedValue = set.getRecord(0).getField("PRSNL_ID")
									.getNumber();
						}
					}
				}

				// The condition value is overwritten only when something was picked, and the
				// return value reports whether that happened, so a null result from the dialog
				// leaves the condition unchanged and returns false.
				if (pickedValue != null) {
					value.value = pickedValue;
				}

				return (pickedValue != null);

			}
		});
	}
}
