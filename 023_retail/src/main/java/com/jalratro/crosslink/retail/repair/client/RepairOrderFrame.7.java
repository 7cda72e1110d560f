package com.jalratro.crosslink.retail.repair.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnChangeListener;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.config.client.TroubleTypeFrame;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

/**
 * 维修单窗体。
 */
public class RepairOrderFrame extends MasterDetailFrame {
	/**
	 * 审核。
	 */
	private class ConfirmAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			invokeAction(confirmAction);
		}
	}

	private ConfirmAction confirmAction = new ConfirmAction();

	/**
	 * 废除。
	 */
	private class AbolishAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// 0/3/0：是否选项、询问消息、选择“是”
			if (JOptionPane.showConfirmDialog(
					RepairOrderFrame.this,
					MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("RPO")
							),
					RepairOrderFrame.this.getTitle(),
					0,
					3) != 0) {
				return;
			}

			invokeAction(abolishAction);
		}
	}

	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * 取消登记。
	 */
	private class DeregisterAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		DeregisterAction() {
			super(MessageFormat.format(
					DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("REGISTER")
					), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			invokeAction(deregisterAction);
		}
	}

	private DeregisterAction deregisterAction = new DeregisterAction();

	/**
	 * 受理。
	 */
	private class AdmitAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		AdmitAction() {
			super(DataModel.getDefault().getCaption("ADMIT"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Admit sends no parameters and passes "ADMIT" as the third argument, where the other
			// actions pass null.
			executeAction(admitAction, null, "ADMIT", false);
		}
	}

	private AdmitAction admitAction = new AdmitAction();

	/**
	 * 判定。
	 */
	private class JudgeAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		JudgeAction() {
			super(DataModel.getDefault().getCaption("JUDGE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> params = new HashMap<String, Object>();

			// The dialog receives the current master row's values and may change them; the same
			// map is then sent with the action, so the server receives the values as edited.
			params.put("REP_KIND", RepairOrderFrame.this.masterDataSet.getString("REP_KIND"));
			params.put("TRBL_KIND", RepairOrderFrame.this.masterDataSet.getString("TRBL_KIND"));
			params.put("TRBL_TYPE", RepairOrderFrame.this.masterDataSet.getString("TRBL_TYPE"));
			params.put("REP_PROD_ID", RepairOrderFrame.this.masterDataSet.getBigDecimal("REP_PROD_ID"));
			params.put("PROD_CODE", RepairOrderFrame.this.masterDataSet.getString("PROD_CODE"));
			params.put("REP_PROD_VAL", RepairOrderFrame.this.masterDataSet.getBigDecimal("REP_PROD_VAL"));
			// The dialog gets OP_REMARKS under the key REMARKS.
			params.put("REMARKS", RepairOrderFrame.this.masterDataSet.getString("OP_REMARKS"));

			// The judge action is sent only when the dialog returns true; a cancelled dialog sends
			// nothing.
			if (RepairOrderJudgeDialog.execute(RepairOrderFrame.this, params)) {
				executeAction(judgeAction, params, null, false);
			}
		}
	}

	private JudgeAction judgeAction = new JudgeAction();

	/**
	 * 同意。
	 */
	private class AgreeAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		AgreeAction() {
			super(DataModel.getDefault().getCaption("AGREE"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("JDG_RSLT", RepairOrderFrame.this.masterDataSet.getString("JDG_RSLT"));
			params.put("TRBL_KIND", RepairOrderFrame.this.masterDataSet.getString("TRBL_KIND"));
			params.put("TRBL_TYPE", RepairOrderFrame.this.masterDataSet.getString("TRBL_TYPE"));
			params.put("STL_REP_KIND", RepairOrderFrame.this.masterDataSet.getString("STL_REP_KIND"));
			params.put("RSP_PTY", RepairOrderFrame.this.masterDataSet.getString("RSP_PTY"));
			params.put("REPAIRER", RepairOrderFrame.this.masterDataSet.getString("REPAIRER"));
			params.put("RPL_PROD_ID", RepairOrderFrame.this.masterDataSet.getBigDecimal("RPL_PROD_ID"));
			params.put("REP_PROD_ID", RepairOrderFrame.this.masterDataSet.getBigDecimal("REP_PROD_ID"));
			params.put("PROD_CODE", RepairOrderFrame.this.masterDataSet.getString("PROD_CODE"));
			params.put("RPL_PROD_CODE", RepairOrderFrame.this.masterDataSet.getString("RPL_PROD_CODE"));
			params.put("REP_PROD_VAL", RepairOrderFrame.this.masterDataSet.getBigDecimal("REP_PROD_VAL"));
			params.put("RPL_PROD_VAL", RepairOrderFrame.this.masterDataSet.getBigDecimal("RPL_PROD_VAL"));
			params.put("REMARKS", RepairOrderFrame.this.masterDataSet.getString("OP_REMARKS"));

			// AgreeAction opens the same judge dialog as JudgeAction, with the settle,
			// responsibility and replacement fields added.
			if (RepairOrderJudgeDialog.execute(RepairOrderFrame.this, params)) {
				executeAction(agreeAction, params, null, false);
			}
		}
	}

	private AgreeAction agreeAction = new AgreeAction();

	/**
	 * 数据维护。
	 */
	private class DataMatntaindAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		DataMatntaindAction() {
			super(DataModel.getDefault().getCaption("EDIT"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("REP_KIND", RepairOrderFrame.this.masterDataSet.getString("REP_KIND"));
			params.put("IS_CMS", RepairOrderFrame.this.masterDataSet.getString("IS_CMS"));
			params.put("REP_TRK_NUM", RepairOrderFrame.this.masterDataSet.getString("REP_TRK_NUM"));
			params.put("URGENT", RepairOrderFrame.this.masterDataSet.getString("URGENT"));
			params.put("CUST_ID", RepairOrderFrame.this.masterDataSet.getBigDecimal("CUST_ID"));
			params.put("CUST_OWNER_ID", RepairOrderFrame.this.masterDataSet.getBigDecimal("CUST_OWNER_ID"));
			params.put("CUST_NAME", RepairOrderFrame.this.masterDataSet.getString("CUST_NAME"));
			params.put("CUST_TEL_NUM", RepairOrderFrame.this.masterDataSet.getString("CUST_TEL_NUM"));
			params.put("DELIV_PSTD", RepairOrderFrame.this.masterDataSet.getString("DELIV_PSTD"));
			params.put("DELIV_PVN", RepairOrderFrame.this.masterDataSet.getString("DELIV_PVN"));
			params.put("DELIV_CTY", RepairOrderFrame.this.masterDataSet.getString("DELIV_CTY"));
			params.put("DELIV_DIST", RepairOrderFrame.this.masterDataSet.getString("DELIV_DIST"));
			params.put("DELIV_ADDR", RepairOrderFrame.this.masterDataSet.getString("DELIV_ADDR"));

			// The action is sent only when the maintain dialog is confirmed, with the edited map
			// as its parameters.
			if (RepairOrderMaintainDialog.execute(RepairOrderFrame.this, params)) {
				executeAction(dataMaintainAction, params, null, false);
			}
		}
	}

	private DataMatntaindAction dataMaintainAction = new DataMatntaindAction();

	/**
	 * 首结。
	 */
	private class FirstSettleAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		FirstSettleAction() {
			super(DataModel.getDefault().getCaption("FIRST_SETTLE"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> params = new HashMap<String, Object>();

			// The four flags are sent in the order DS, RT, FEE, MON; index 0 to 3 must keep this
			// order for both settle actions.
			params.put("DS_INCLD", BoolStr.getString(firstSettleFlags[0]));
			params.put("RT_INCLD",  BoolStr.getString(firstSettleFlags[1]));
			params.put("FEE_INCLD",  BoolStr.getString(firstSettleFlags[2]));
			params.put("MON_INCLD",  BoolStr.getString(firstSettleFlags[3]));
			// This marker tells the shared action handler that this is the first settlement; the
			// final settlement sends IS_FINAL_SETTLE instead.
			params.put("IS_FIRST_SETTLE",  "T");

			executeAction(firstSettleAction, params, null, false);
		}
	}

	private FirstSettleAction firstSettleAction = new FirstSettleAction();

	/**
	 * 末结。
	 */
	private class FinalSettleAction extends AbstractAction {
		/**
		 * 构造器。
		 */
		FinalSettleAction() {
			super(DataModel.getDefault().getCaption("FINAL_SETTLE"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("DS_INCLD", BoolStr.getString(finalSettleFlags[0]));
			params.put("RT_INCLD",  BoolStr.getString(finalSettleFlags[1]));
			params.put("FEE_INCLD",  BoolStr.getString(finalSettleFlags[2]));
			params.put("MON_INCLD",  BoolStr.getString(finalSettleFlags[3]));
			params.put("IS_FINAL_SETTLE",  "T");

			executeAction(finalSettleAction, params, null, false);
		}
	}

	private FinalSettleAction finalSettleAction = new FinalSettleAction();

	/**
	 * 状态标签。
	 */
	private JLabel statusLabel;

	/**
	 * 卡号文本框。
	 */
	private JdbTextField cardNumField;

	/**
	 * 提示标签。
	 */
	private JLabel hintLabel;

	/**
	 * 摘要标签。
	 */
	private JLabel noteLabel;

	/**
	 * 客户字段更新中标志。
	 */
	private boolean productCodeUpdating = false;

	/**
	 * 卡记录。
	 */
	private Record cardRecord = null;

	/**
	 * 客户记录。
	 */
	private Record customerRecord;

	/**
	 * 首结标志数组。
	 */
	private boolean[] firstSettleFlags = new boolean[4];

	/**
	 * 末结标志数组。
	 */
	private boolean[] finalSettleFlags = new boolean[4];

    /**
     * 零售单记录。
     */
    public Record rlbRecord;

    /**
     * 零售单明细数据集。
     */
    private RecordSet rlbDetailSet = null;

	/**
	 * 所有者ID。
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

	/**
	 * 卡字段更改验证操作类。
	 */
	@SuppressWarnings("serial")
	private class MasterDataSetCardNumColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * 验证卡号，并带出对应的客户信息。 <br>
		 *
		 * @param dataSet 验证set
		 * @param column 验证字段列
		 * @param value 对应的数据
		 */
		@SuppressWarnings("unchecked")
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// This flag is set while the card listener writes the customer columns, so validation
			// triggered by those writes returns at once instead of looking the card up again or
			// recursing.
			if (productCodeUpdating) {
				return;
			}

			// An empty card number is stored as null and the customer columns it filled are
			// cleared as well. CUST_OWNER_ID is not cleared here, unlike in the customer-number
			// listener.
			if (value.getString().length() == 0) {
				value.setNull(1);

				dataSet.setAssignedNull("CUST_ID");
				dataSet.setAssignedNull("CUST_NAME");
				dataSet.setAssignedNull("CUST_NUM");
			} else {
				// The server is asked only when no card record is cached or the cached one is for
				// a different number; a record cached by the select dialog for the same number
				// skips the lookup.
				if (cardRecord == null || !cardRecord.getField("CARD_NUM").getString().equals(value.getString())) {
					Card card = (Card) new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(Card.class);
					VariantHolder records = new VariantHolder();

					records.value = new TransientRecordSet();

					VariantHolder errorSentence = new VariantHolder();

					try {
						// A card that is not usable raises the server's error sentence, which
						// becomes a DataAwareException tied to the card field, so the edit is
						// refused.
						if (!card.checkUsable(value.getString(), records, errorSentence)) {
							throw new Exception((String) errorSentence.value);
						}

						// Only the first returned record is used.
						cardRecord = ((RecordSet) records.value).getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column, cardNumField);
					}
				}

				productCodeUpdating = true;

				try {
					dataSet.setBigDecimal("CUST_ID", cardRecord.getField("CUST_ID").getNumber());
					dataSet.setBigDecimal("CUST_OWNER_ID", cardRecord.getField("OWNER_ID").getNumber());
					dataSet.setString("CUST_NUM", cardRecord.getField("CUST_NUM").getString());
					dataSet.setString("CUST_NAME", cardRecord.getField("CUST_NAME").getString());

					// The cache is cleared after each use, so a later edit of the same card number
					// queries the server again.
					cardRecord = null;
				} finally {
					// The flag is reset in finally, so a failed set does not leave every later
					// card validation skipped.
					productCodeUpdating = false;
				}
			}
		}
	}

	/**
	 * 卡字段按下按钮操作类。
	 */
	@SuppressWarnings("serial")
	private class MasterDataSetCardNumColumnCustomEditListener implements ColumnCustomEditListener {
		/** {@inheritDoc} */
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet cardRecordSet;

			if ((cardRecordSet = CardSelectDialog.select(
					RepairOrderFrame.this,
					null,
					false,
					false)) == null) {
				return null;
			}

			// The chosen card is cached so that validate, which runs when the returned value is
			// written, reuses it instead of querying the server. Only the first selected record is
			// used.
			cardRecord = cardRecordSet.getRecord(0);

			// Type 16 is passed to Variant as it stands; the value then holds the card number
			// string.
			Variant value = new Variant(16);

			value.setString(
					cardRecord.getField("CARD_NUM").getString());

			// These columns are written without setting productCodeUpdating; CUST_OWNER_ID is not
			// filled here, although validate fills it.
			dataSet.setBigDecimal("CUST_ID", cardRecord.getField("CUST_ID").getNumber());
			dataSet.setString(
					"CUST_NUM",
					cardRecord.getField("CUST_NUM").getString());

			dataSet.setString(
					"CUST_NAME",
					cardRecord.getField("CUST_NAME").getString());
			return value;
		}
	}

	/**
	 * 客户字段更改验证操作类。
	 */
	@SuppressWarnings("serial")
	private class MasterDataSetCustNumColumnChangeListener implements
			ColumnChangeListener {
		/** {@inheritDoc} */
		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {
		}

		/** {@inheritDoc} */
		@SuppressWarnings("unchecked")
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			if (productCodeUpdating) {
				return;
			}

			// An empty customer number is stored as null and the customer columns are cleared; the
			// phone and delivery address columns keep their values.
			if (value.getString().length() == 0) {
				value.setNull(1);

				dataSet.setAssignedNull("CUST_ID");
				dataSet.setAssignedNull("CUST_OWNER_ID");
				dataSet.setAssignedNull("CUST_NAME");
			} else {
				if (customerRecord == null || !customerRecord.getField("CUST_NUM").getString().equals(value.getString())) {
					Customer customer = (Customer) new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(Customer.class);
					VariantHolder records = new VariantHolder();

					// The customer service fills a four-slot array; only slot 0 gets a record set,
					// and it is the one read back.
					records.value = new RecordSet[4];
					((RecordSet[]) records.value)[0] = new TransientRecordSet();

					VariantHolder errorSentence = new VariantHolder();

					try {
						// The lookup is scoped to the current owner ID, read from the session
						// environment when the frame is built.
						if (!customer.get(
								new Object[] {
										value.getString(),
										ownerId }, // 所有者
								records, errorSentence)) {
							throw new Exception((String) errorSentence.value);
						}

						customerRecord = ((RecordSet[]) records.value)[0].getRecord(0);
					} catch (Exception e) {
						// No component is passed, unlike the card listener, so the error is tied
						// only to the column.
						throw new DataAwareException(1004, e.getMessage(), column, null);
					}
				}

				// Unlike the card listener, these writes are not guarded by productCodeUpdating,
				// so validators on the columns written here still run.
				dataSet.setBigDecimal("CUST_ID", customerRecord.getField("CUST_ID").getNumber());
				dataSet.setBigDecimal("CUST_OWNER_ID", customerRecord.getField("OWNER_ID").getNumber());
				dataSet.setString("CUST_NAME", customerRecord.getField("CUST_NAME").getString());
				dataSet.setString("CUST_TEL_NUM", customerRecord.getField("MOBILE_NUM").getString());
				dataSet.setString("DELIV_PSTD", customerRecord.getField("POSTCODE").getString());
				dataSet.setString("DELIV_PVN", customerRecord.getField("PROVINCE").getString());
				dataSet.setString("DELIV_CTY", customerRecord.getField("CITY").getString());
				dataSet.setString("DELIV_DIST", customerRecord.getField("DISTRICT").getString());
				dataSet.setString("DELIV_ADDR", customerRecord.getField("ADDRESS").getString());

				// The cache is cleared after each use, so the same customer number is looked up
				// again next time.
				customerRecord = null;
			}

		}
	}

	/**
	 * 应用产品价格。
	 *
	 * @param cCode
	 *            商品代码
	 * @param dataSet
	 *            主 {@link DataSet} 。
	 * @throws Exception
	 *             异常。
	 */
	private void applyProductPrice(String cCode, DataSet dataSet)
			throws Exception {
		// Only an order linked to a retail bill gets a price; without RLB_NUM the repair product
		// value is left untouched.
		if (masterDataSet.isNull("RLB_NUM")) {
			return;
		}

        // The retail bill detail is fetched only while rlbRecord is null, and nothing in this
        // class assigns rlbRecord, so each call fetches again unless outside code sets it.
        if(rlbRecord == null) {
            // 获取零售单
            RetailBill rb = (RetailBill) new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(
                    RetailBill.class);
            VariantHolder rbRecords = new VariantHolder();
            TransientRecordSet[] rbSets = new TransientRecordSet[4];
            // Only slot 1 is given a record set, and it is the only slot read back, as the bill's
            // detail lines.
            rbSets[1] = new TransientRecordSet();
            rbRecords.value = rbSets;

            VariantHolder rbSentence = new VariantHolder();

            // When the bill lookup returns false, rlbDetailSet keeps its previous value, which is
            // null on the first call, and the locate below then fails on that null.
            if (rb.get(
                    new Object[] {
                            masterDataSet.getBigDecimal("RT_WAREH_ID"),
                            masterDataSet.getString("RLB_NUM")},
                    rbRecords, rbSentence)) {
                rlbDetailSet = ((RecordSet[])rbRecords.value)[1];
            }
        }

        // The price is taken from the first detail line whose PROD_CODE equals cCode; if the same
        // product appears on several lines, later lines are ignored.
        int rlbIndex = rlbDetailSet.locate(0, "PROD_CODE", cCode, 0);
        // A product that is not on the linked retail bill is an error rather than a zero price, so
        // the caller's edit is rejected.
        if (rlbIndex < 0) {
        	throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"), "RLB",
					masterDataSet.getString("RLB_NUM"), cCode));
        }
        // The repair product value is set to the line's final price, FNL_PRICE, not a list price.
        dataSet.setBigDecimal("REP_PROD_VAL", rlbDetailSet.getRecord(rlbIndex).getField("FNL_PRICE").getNumber());
	}

	/**
	 * 设置条件支持。
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(
			conditionItems,
			new String[] {
					"PROD_CODE",
					"CUST_NUM",
					"CARD_NUM",
					"TRBL_TYPE",
					"OPR_NUM",
					"STLR_NUM",
			},
			new ConditionValuePickable() {
				@Override
				public boolean pick(ConditionItem item, VariantHolder<Object> value) {
					Object object = null;

					if (item.name.equals("PROD_CODE")) {
						RecordSet recordSet;

						if ((recordSet = ProductSelectDialog.select(
								RepairOrderFrame.this,
								null,
								true,
								false
								)) != null) {
							// When several records are picked, an array of codes is returned; when
							// one is picked, a single string is returned. Every picker below
							// follows this shape.
							if (recordSet.recordCount() > 1) {
								object = new String[recordSet.recordCount()];

								for (int i = 0; i < recordSet.recordCount(); i++) {
									((String[]) object)[i] = recordSet.getRecord(i).getField("PROD_CODE").getString();
								}
							} else {
								object = recordSet.getRecord(0).getField("PROD_CODE").getString();
							}
						}
					} else if (item.name.equals("CHKR_NUM") || item.name.equals("OPR_NUM") || item.name.equals("STLR_NUM")) {
						RecordSet recordSet;

						// A local owner ID is read here and hides the field of the same name.
						BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
						String inOrgRange = "US";

						// DSCLK_NUM can never match inside this branch, so inOrgRange always stays
						// "US".
						if(item.name.equals("DSCLK_NUM")){
							inOrgRange = "EM";
						}

						if ((recordSet = SysOwnerPersonnelSelectDialog.select(
								RepairOrderFrame.this,
								ownerId,
								inOrgRange,
								null,
								true,
								false
								)) != null) {
							if (recordSet.recordCount() > 1) {
								object = new String[recordSet.recordCount()];

								for (int i = 0; i < recordSet.recordCount(); i++) {
									((String[]) object)[i] = recordSet.getRecord(i).getField("PRSNL_NUM").getString();
								}
							} else {
								object = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
							}
						}
					} else if (item.name.equals("CUST_NUM")) {
						RecordSet recordSet;

						if ((recordSet = CustomerSelectDialog.select(
								RepairOrderFrame.this,
								null,
								true,
								false
								)) != null) {
							if (recordSet.recordCount() > 1) {
								object = new String[recordSet.recordCount()];

								for (int i = 0; i < recordSet.recordCount(); i++) {
									((String[]) object)[i] = recordSet.getRecord(i).getField("CUST_NUM").getString();
								}
							} else {
								object = recordSet.getRecord(0).getField("CUST_NUM").getString();
							}
						}
					} else if (item.name.equals("CARD_NUM")) {
						RecordSet recordSet;

						if ((recordSet = CardSelectDialog.select(
								RepairOrderFrame.this,
								null,
								false,
								false
								)) != null) {
							if (recordSet.recordCount() > 1) {
								object = new String[recordSet.recordCount()];

								for (int i = 0; i < recordSet.recordCount(); i++) {
									((String[]) object)[i] = recordSet.getRecord(i).getField("CARD_NUM").getString();
								}
							} else {
								object = recordSet.getRecord(0).getField("CARD_NUM").getString();
							}
						}
					} else if (item.name.equals("TRBL_TYPE")) {
						RecordSet recordSet;

						// A new TroubleTypeFrame is created for each pick.
						if ((recordSet = (new TroubleTypeFrame()).select(
								RepairOrderFrame.this,
								true,
								true
								)) != null) {
							if (recordSet.recordCount() > 1) {
								object = new String[recordSet.recordCount()];

								for (int i = 0; i < recordSet.recordCount(); i++) {
									((String[]) object)[i] = recordSet.getRecord(i).getField("TRBL_TYPE").getString();
								}
							} else {
								object = recordSet.getRecord(0).getField("TRBL_TYPE").getString();
							}
						}
					}

					// The value is written only when something was picked, and the result tells
					// the caller whether a pick happened.
					if (object != null) {
						value.value = object;
					}

					return object != null;
				}
			});
	}


}
