package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.logistics.box.intf.BoxNote;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

/**
 * 装箱作业界面类
 */
public class BoxUpFrame extends FunctionFrame {
	// 本地数据集
	/** @serial 纸箱头DataSet */
	protected StorageDataSet masterDataSet;
	/** @serial 纸箱身DataSet */
	protected StorageDataSet detailDataSet;
	/** @serial 选项DataSet */
	protected StorageDataSet optionsDataSet;
	/** @serial 纸箱身DataSet */
	protected TdDataSet detailTdDataSet;
	/** @serial 序列号DataSet */
	protected StorageDataSet uidDataSet;

	// 选项控件
	/** @serial 货品输入区 */
	protected ProductInputPanel productInputPanel;
	/** @serial 常规模式单选钮 */
	protected JRadioButton regularRadio;
	/** @serial 验证模式单选钮 */
	protected JRadioButton validationRadio;
	/** @serial 打印开关复选框 */
	protected JCheckBox printSwitchCheck;
	/** @serial 仓库编号文本框 */
	protected JdbTextField warehNumField;
	/** @serial 库位编号文本框 */
	protected JdbTextField locNumField;
	/** @serial 纸箱类型下拉列表框 */
	protected JdbComboBox boxKindCombo;
	/** @serial 关联单据号文本框 */
	protected JdbTextField relDocNumField;
	/** @serial 箱号文本框 */
	protected JdbTextField boxCodeField;

	/** 资源包 */
	protected static ResourceBundle res = ResourceBundle.getBundle(BoxUpFrame.class
			.getPackage().getName() + ".Res");

	/** @serial 纸箱装箱原因 */
	protected String boxReason;

	// 其他

	/** @serial 最后保存的纸箱主键 */
	protected Object lastKey = null;
	/** @serial 关联单据 RecordSet */
	protected RecordSet relDocRs = null;
	/** @serial 纸箱身验证 RecordSet */
	protected RecordSet boxDtlVldRs;
	/** @serial 因货品扫描检索而得到的单据体记录 */
	protected Record srcDtlRecord = null;

	/**
	 * 可视化后台任务执行器
	 */
	protected VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * 是否允许直接装箱
	 */
	protected boolean boxUpDirectlyAllowed = false;
	/**
	 * 关联单据记录
	 */
	protected Record relDocRc = null;
	/**
	 * 单独纸箱的条件是否成立
	 */
	protected boolean isLoneBoxValid = false;
	/**
	 * 纸箱记录
	 */
	private Record boxRecord = null;

	// 动作
	/**
	 * 装箱完成动作
	 */
	protected BoxUpAction boxUpAction = new BoxUpAction();
	/**
	 * 装箱暂停动作
	 */
	protected SuspendAction suspendAction = new SuspendAction();


	/**
	 * 对单据头进行校验
	 * 
	 * @throws Exception
	 *             若出现错误
	 */
	protected void validateMaster() throws Exception {
		// 检验仓库
		if (optionsDataSet.getString("WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(optionsDataSet.getColumn("WAREH_NUM"),
					warehNumField);
		// 检验纸箱类型
		if (optionsDataSet.getString("BOX_KIND").length() == 0)
			throw new ColumnRequiredException(optionsDataSet
					.getColumn("BOX_KIND"), boxKindCombo);
		// 检验库位
		if (BoolStr.getBoolean(optionsDataSet.getString("LOC_ADOPTED"))
				&& optionsDataSet.isNull("LOC_ID"))
			throw new ColumnRequiredException(optionsDataSet.getColumn("LOC_NUM"),
					locNumField);

		// 检验关联单据
		if (optionsDataSet.getString("REL_DOC_TYPE").length() != 0
				&& optionsDataSet.getString("REL_DOC_NUM").length() == 0)
			throw new ColumnRequiredException(optionsDataSet.getColumn("REL_DOC_NUM"),
					relDocNumField);
	}

	/**
	 * 对单据体进行校验
	 * 
	 * @param detailDataSet
	 *            单据体数据集对象
	 * @throws Exception
	 *             若出现错误
	 */
	protected void validateDetail(DataSet detailDataSet)
			throws Exception {
		// 校验
		if (detailDataSet == this.detailDataSet) {
			if (detailDataSet.getString("PROD_CODE").length() == 0)
				throw new ColumnRequiredException(detailDataSet.getColumn("PROD_CODE"));
			if (detailDataSet.isNull("QTY"))
				throw new ColumnRequiredException(detailDataSet.getColumn("QTY"));
			// VALD_QTY is required only in validation mode.
			if (this.validationRadio.isSelected() && detailDataSet.isNull("VALD_QTY"))
				throw new ColumnRequiredException(detailDataSet.getColumn("VALD_QTY"));
			// LINE_NUM为空或为新增行时取最大LINE_NUM加1；ROW_NUM为空时取最大ROW_NUM加1
			if (detailDataSet.isNull("LINE_NUM") || detailDataSet.isEditingNewRow())
				detailDataSet.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));
			if (detailDataSet.isNull("ROW_NUM"))
				detailDataSet.setBigDecimal("ROW_NUM", detailDataSet.getBigDecimal(
						"MAX_ROW_NUM").add(BigDecimal.ONE));
		}
	}

	/**
	 * 校验货品；必要时检索其在关联单据或纸箱中的单据体记录
	 * 
	 * @param productRecord
	 *            货品记录
	 * @throws DataSetException
	 *             若校验不通过
	 */
	protected void validateProduct(Record productRecord) throws DataSetException {
		// AA、BA类纸箱的货品品种、颜色、版本必须一致：已有则校验，否则填入
		if (optionsDataSet.getString("BOX_KIND").equals("AA")
				|| optionsDataSet.getString("BOX_KIND").equals("BA"))
			if (!masterDataSet.isNull("PROD_CLS_ID")) {
				// The first product scanned into an AA or BA box fixes class, color and edition on
				// the header; every later product must equal all three.
				if (!masterDataSet.getBigDecimal("PROD_CLS_ID").equals(
						productRecord.getField("PROD_CLS_ID").getNumber())
						|| !masterDataSet.getBigDecimal("COLOR_ID").equals(
								productRecord.getField("COLOR_ID").getNumber())
						|| !masterDataSet.getString("EDITION").equals(
								productRecord.getField("EDITION").getString()))
					throw new DataSetException(BoxUpFrame.res
							.getString("MSG_BOX_DETAIL_DOES_NOT_MATCH_BXI_REQUIREMENT"));
			} else {
				masterDataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField(
						"PROD_CLS_ID").getNumber());
				masterDataSet.setBigDecimal("COLOR_ID", productRecord.getField(
						"COLOR_ID").getNumber());
				masterDataSet.setString("EDITION", productRecord.getField("EDITION")
						.getString());
			}

		// 检验货品是否在关联单据中存在，存在则记下其单据体记录，否则报错
		String relDocType = optionsDataSet.getString("REL_DOC_TYPE");
		// In validation mode products are checked against the box's own detail, otherwise against
		// the related document detail.
		RecordSet filterRecordSet = (validationRadio.isSelected() ? boxDtlVldRs
				: relDocRs);
		// With no record set loaded, any product is accepted and srcDtlRecord is left as it was.
		if (filterRecordSet != null)
			// 如果允许直接装箱，则不检验关联单据
			if (boxUpDirectlyAllowed
					&& relDocRs.recordCount() == 0
					&& relDocRc != null
					&& !BoolStr.getBoolean(relDocRc.getField("BOX_SCHD").getString())
					&& (relDocType.equals("GDN")
							&& !BoolStr.getBoolean(relDocRc.getField(
									"PICK_REQD").getString())
							&& !BoolStr.getBoolean(relDocRc.getField("RCK_REQD")
									.getString())
							|| relDocType.equals("GRN")
							&& !BoolStr.getBoolean(relDocRc.getField("ACPT_REQD")
									.getString())))
				;// 直接装箱，不检验
			else {
				// 检验货品是否存在
				int index = filterRecordSet.locate(0, "PROD_ID", productRecord.getField(
						"PROD_ID").getNumber(), 0);
				// On a miss the message names the box code in validation mode, else the related
				// document type and number.
				if (index < 0)
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
							DataModel.getDefault().getCaption(
									validationRadio.isSelected() ? "BOX" : optionsDataSet
											.getString("REL_DOC_TYPE")),
							validationRadio.isSelected() ? optionsDataSet
									.getString("BOX_CODE") : optionsDataSet
									.getString("REL_DOC_NUM"), productRecord.getField(
									"PROD_CODE").getString()));

				// Remembered so that later steps can take defaults from the matched source line.
				srcDtlRecord = filterRecordSet.getRecord(index);
			}
	}

	/**
	 * 保存纸箱数据
	 * 
	 * @param postingAction
	 *            触发保存的动作
	 */
	protected void saveBox(final Action postingAction) {
		try {
			// 准备好数据再开始保存
			optionsDataSet.post();
			// Both sets are posted first so pending edits are in place before header fields are
			// copied and deltas are built.
			detailDataSet.post();

			// 由选项数据更改主记录
			masterDataSet.setBigDecimal("UNIT_ID", optionsDataSet
					.getBigDecimal("UNIT_ID"));
			masterDataSet.setString("UNIT_CODE", optionsDataSet
					.getString("UNIT_CODE"));
			masterDataSet.setString("UNIT_NAME", optionsDataSet
					.getString("UNIT_NAME"));
			masterDataSet.setBigDecimal("WAREH_ID", optionsDataSet
					.getBigDecimal("WAREH_ID"));
			masterDataSet.setString("WAREH_NUM", optionsDataSet
					.getString("WAREH_NUM"));
			masterDataSet.setString("WAREH_NAME", optionsDataSet
					.getString("WAREH_NAME"));
			// A typed box code is copied only for a new box in regular mode, so an existing box
			// keeps its code.
			if (regularRadio.isSelected() && masterDataSet.isEditingNewRow()
					&& optionsDataSet.getString("BOX_CODE").length() > 0)
				masterDataSet.setString("BOX_CODE", optionsDataSet
						.getString("BOX_CODE"));

			// Related document fields are cleared explicitly when unset, so a value from an
			// earlier box is not carried over.
			if (! optionsDataSet.isNull("REL_DOC_TYPE")) {
				masterDataSet.setString("REL_DOC_TYPE", optionsDataSet
						.getString("REL_DOC_TYPE"));
			}else
				masterDataSet.setString("REL_DOC_TYPE", null);
			
			if (! optionsDataSet.isNull("REL_DOC_UNIT_ID")) {
				masterDataSet.setBigDecimal("REL_DOC_UNIT_ID", optionsDataSet
						.getBigDecimal("REL_DOC_UNIT_ID"));
				masterDataSet.setString("REL_DOC_UNIT_CODE", optionsDataSet
						.getString("REL_DOC_UNIT_CODE"));
			}else {
				masterDataSet.setBigDecimal("REL_DOC_UNIT_ID", null);
				masterDataSet.setString("REL_DOC_UNIT_CODE", null);				
			}
			
			if (! optionsDataSet.isNull("REL_DOC_NUM")) {
				masterDataSet.setString("REL_DOC_NUM", optionsDataSet
						.getString("REL_DOC_NUM"));
			} else
				masterDataSet.setString("REL_DOC_NUM", null);

			// 未指定库位时使用全局ID
			if (optionsDataSet.isNull("LOC_ID"))
				masterDataSet.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
			else
				masterDataSet.setBigDecimal("LOC_ID", optionsDataSet
						.getBigDecimal("LOC_ID"));
			masterDataSet.setString("LOC_ADOPTED", optionsDataSet
					.getString("LOC_ADOPTED"));

			masterDataSet.setString("BOX_RSN", optionsDataSet
					.getString("BOX_RSN"));
			masterDataSet.setString("BOX_KIND", optionsDataSet
					.getString("BOX_KIND"));
			masterDataSet.setString("UID_ENABLED", optionsDataSet
					.getString("UID_ENABLED"));

			if (optionsDataSet.getString("BOX_KIND").equals("AA")
					|| optionsDataSet.getString("BOX_KIND").equals("BA")) {
				masterDataSet.setString("BXI_ENABLED", "T");
				if (optionsDataSet.getString("SAT_NUM").length() > 0) {
					Record satRecord = SatHelper.getBySatNumber(detailTdDataSet
							.getString("SPEC_GRP_ID"), optionsDataSet
							.getString("SAT_NUM"));
					String egnStr = satRecord.getField("EGN_STR").getString();
					BigDecimal[][] specQties = SpecHelper.splitEigenString(egnStr);
					// The SAT matches only if it has exactly as many spec entries as the box has
					// detail rows, and every row's SPEC_ID and QTY pair appears in it.
					boolean flag = specQties.length == detailDataSet.getRowCount();
					if (flag) {
						Variant tmpV = new Variant();
						for (int i = 0; i < detailDataSet.getRowCount(); i++) {
							detailDataSet.goToRow(i);
							detailDataSet.getVariant("SPEC_ID", tmpV);
							BigDecimal specId = tmpV.getBigDecimal();
							detailDataSet.getVariant("QTY", tmpV);
							BigDecimal qty = tmpV.getBigDecimal();
							// Reset per row; if any row finds no matching pair the outer loop
							// stops and flag stays false, which raises the mismatch error below.
							flag = false;
							for (int j = 0; j < specQties.length; j++)
								if (specId.compareTo(specQties[j][0]) == 0
										&& qty.compareTo(specQties[j][1]) == 0) {
									flag = true;
									break;
								}
							if (!flag)
								break;
						}
					}
					// Once this throws, the catch shows the message and returns before anything is
					// sent, leaving masterDataSet unposted.
					if (!flag)
						throw new Exception(res
								.getString("MSG_BOX_DETAIL_DOES_NOT_MATCH_SPECIFIED_SAT"));
					masterDataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
							.getNumber());
					masterDataSet.setString("EGN_STR", egnStr);
				} else if (detailDataSet.rowCount() > 0) {
					// 按SPEC_ID排序暂存单据体的规格及数量，生成EGN_STR
					ArrayList<BigDecimal[]> specQties = new ArrayList<BigDecimal[]>();
					// Insertion sort by SPEC_ID ascending; a row whose SPEC_ID equals an existing
					// entry is placed after it, so duplicates are kept in detail order.
					detailDataSet.first();
					while (detailDataSet.inBounds()) {
						int i = specQties.size();
						for (int j = 0; j <= i; j++)
							if (j == i) {
								specQties.add(new BigDecimal[] { detailDataSet
										.getBigDecimal("SPEC_ID"),
										detailDataSet.getBigDecimal("QTY") });
								break;
							} else if (detailDataSet.getBigDecimal("SPEC_ID")
									.compareTo(specQties.get(j)[0]) < 0) {
								specQties
										.add(
												j,
												new BigDecimal[] {
														detailDataSet
																.getBigDecimal("SPEC_ID"),
														detailDataSet
																.getBigDecimal("QTY") });
								break;
							}
						detailDataSet.next();
					}
					// 数量最多保留4位小数
					DecimalFormat nf = new DecimalFormat("#########0.####");
					// Entries are joined as SPEC_ID=QTY with '|', quantities trimmed to at most
					// four decimals; for example specs 12 (qty 3) and 5 (qty 2.50) give
					// "5=2.5|12=3".
					String egnStr = "";
					for (int i = 0; i < specQties.size(); i++) {
						if (egnStr.length() > 0)
							egnStr += '|';
						egnStr += specQties.get(i)[0] + "=" + nf.format(specQties.get(i)[1]);
					}
					masterDataSet.setString("EGN_STR", egnStr);
				}
			} else
				masterDataSet.setString("BXI_ENABLED", "F");

			// 若指定了箱规，则也予以设定
			if (! optionsDataSet.isNull("BOX_STD_ID"))
				masterDataSet.setBigDecimal("BOX_STD_ID", optionsDataSet
						.getBigDecimal("BOX_STD_ID"));

			// 装箱人
			if (!optionsDataSet.isNull("PCKR_NUM")
					&& optionsDataSet.getString("PCKR_NUM").trim().length() > 0) {
				masterDataSet.setBigDecimal("PCKR_ID", optionsDataSet
						.getBigDecimal("PCKR_ID"));
				masterDataSet.setString("PCKR_NUM", optionsDataSet
						.getString("PCKR_NUM"));
				masterDataSet.setString("PCKR_NAME", optionsDataSet
						.getString("PCKR_NAME"));
			} else
				// 未指定时取环境中的OWNER_ID
				masterDataSet.setBigDecimal("PCKR_ID", (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID"));

			// 完成装箱时按装箱原因设定进度
			if (postingAction == this.boxUpAction) {
				// Reasons D and R move the box straight to progress CN on completion; every other
				// reason goes to PK. Suspending leaves PROGRESS unchanged.
				if (!this.boxReason.equals("D") && !this.boxReason.equals("R"))
					masterDataSet.setString("PROGRESS", "PK");
				else
					masterDataSet.setString("PROGRESS", "CN");
			}

			// 提交主记录
			masterDataSet.post();

		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Slots are master, detail, unused, uid; slot 2 stays empty and slot 3 is filled only when
		// serial numbers are written below.
		final DeltaRecordSet[] dataSets = new DeltaRecordSet[] { new DeltaRecordSet(),
				new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
		DataSetHelper.saveToDeltaRecordSet(masterDataSet, dataSets[0], false, false);
		// 纸箱头无变化时仍写入一条当前记录
		if (dataSets[0].recordCount() == 0) {
			dataSets[0].setTrace(false);
			Record masterRecord = new Record(dataSets[0].getFormat());
			DataRow dataRow = new DataRow(masterDataSet);
			masterDataSet.getDataRow(dataRow);
			DataSetHelper.saveRowToRecord(dataRow, masterRecord);
			// Appended with status 2 and an identical clone as old and new values, so the server
			// gets the header even when nothing in it changed.
			dataSets[0].append((int) masterDataSet.getInternalRow(),
					2, masterRecord, (Record) masterRecord.clone());
			dataSets[0].setTrace(true);
		}

		if (isLoneBoxValid) {
			// 单独纸箱不提交纸箱身
			dataSets[0].setState(0, 1);
			if (masterDataSet.getString("BOX_PROG").equals("PG"))
				DataSetHelper.saveToDeltaRecordSet(uidDataSet, dataSets[3],
						false, false);
		} else {
			DataSetHelper.saveToDeltaRecordSet(detailDataSet, dataSets[1],
					false, false);
			DataSetHelper.saveToDeltaRecordSet(uidDataSet, dataSets[3],
					false, false);
		}
		// 设置后台任务
		worker.setWorker(new WireWorker.Worker() {
			/**
			 * 执行保存动作
			 * 
			 * @return Object[] {主键, 回填用的增量数据集}
			 * @throws Throwable
			 *             若出现错误
			 */
			@Override
			public Object work() throws Throwable {
				BoxNote sr = (BoxNote) new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(BoxNote.class);
				VariantHolder keyHolder = new VariantHolder();
				VariantHolder dataSetsHolder = new VariantHolder();
				VariantHolder outputVariantHolder = new VariantHolder();
				// 新增记录或单独纸箱时新增，否则修改
				if ((masterDataSet.getStatus() & 4) != 0 || isLoneBoxValid) {
					if (!sr.add(null, dataSets, keyHolder, dataSetsHolder,
							outputVariantHolder))
						throw new Exception((String) outputVariantHolder.value);
					lastKey = keyHolder.value;
				} else {
					// The modify key is built from the current header because the box number comes
					// from an earlier save.
					keyHolder.value = new Object[] { masterDataSet.getBigDecimal("UNIT_ID"),
							masterDataSet.getString("BXN_NUM") };
					if (!sr.modify(keyHolder.value, dataSets, keyHolder, dataSetsHolder,
							outputVariantHolder))
						throw new RemoteException((String) outputVariantHolder.value);
					lastKey = keyHolder.value;
				}

				return new Object[] { keyHolder.value, dataSetsHolder.value };
			}
		});
		// 设置回调：回填数据，按需打印
		worker.setHook(new WireWorker.Hook() {
			/**
			 * 回填更改，并打印
			 * 
			 * @param fetchedObject
			 *            所获取的值
			 */
			@Override
			public void hook(Object fetchedObject) {

				// The hook clears itself so that a later start of the same worker does not run
				// this callback again.
				worker.setHook(null);

				// 只需逐一写入所得到的有效数据
				if (fetchedObject != null && ((Object[]) fetchedObject)[1] != null) {

					// Only the first two returned delta sets are backfilled, into master and
					// detail; serial data is never backfilled.
					DeltaRecordSet insertRecordSet = ((DeltaRecordSet[]) ((Object[]) fetchedObject)[1])[0];
					if (insertRecordSet != null) {
						DataSetHelper.backfillFromDeltaRecordSet(masterDataSet,
								insertRecordSet);
					}

					DeltaRecordSet modifyRecordSet = ((DeltaRecordSet[]) ((Object[]) fetchedObject)[1])[1];
					if (modifyRecordSet != null) {
						DataSetHelper.backfillFromDeltaRecordSet(detailDataSet,
								modifyRecordSet);
					}
				}

				// The key is {UNIT_ID, BXN_NUM}; element 1 is the box number assigned by the
				// server.
				if (fetchedObject != null && ((Object[]) fetchedObject)[0] != null)
					masterDataSet.setString("BXN_NUM", (String) ((Object[]) (((Object[]) fetchedObject)[0]))[1]);

				// 保存变更
				masterDataSet.mergeChanges(false);
				detailDataSet.mergeChanges(false);
				uidDataSet.mergeChanges(false);
				// 保存成功后再打印
				if (postingAction == boxUpAction && printSwitchCheck.isSelected())
					print();

				// 如果是完成或暂停，则重置界面
				if (postingAction == boxUpAction || postingAction == suspendAction) {
					// 完成装箱后扣减关联单据中对应货品的数量
					if (postingAction == boxUpAction && relDocRs != null) {
						// Reduces the remaining quantity of each matched product in the cached
						// document lines; products absent from the document are skipped.
						detailDataSet.first();
						while (detailDataSet.inBounds()) {
							int index = relDocRs.locate(0, "PROD_ID",
									detailDataSet.getBigDecimal("PROD_ID"), 0);
							if (index >= 0)
								relDocRs.getRecord(index).getField("QTY").setNumber(
										relDocRs.getRecord(index).getField("QTY")
												.getNumber().subtract(
														detailDataSet
																.getBigDecimal("QTY")));
							detailDataSet.next();
						}
					}
					// Printing happens before reset so it still sees the saved box data.
					reset();
				} else {
					// An intermediate save keeps the box open and returns focus to the input for
					// the current mode.
					showStatus();
					if (regularRadio.isSelected())
						productInputPanel.requestFocusInWindow();
					else
						boxCodeField.requestFocusInWindow();
				}
			}

		});
		worker.start();
	}
}
