package com.jalratro.crosslink.retail.counter.client;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.pricing.promotion.client.RetailPromotionPolicyUtil;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.util.RoundUnit;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

public class CounterFrame extends FunctionFrame {

  //DataSet
  private StorageDataSet payDataSet;
  private StorageDataSet detailSet;
  private StorageDataSet detailDataSet;
  private StorageDataSet masterDataSet;
  //UI
  private JLabel counterLabel;
  private JRadioButton cashRadio;
  private JRadioButton deliveryRadio;
  private JRadioButton bookingRadio;
  private JCheckBox autoPrintCheckBox;
  private JRadioButton returnRadio;
  private JRadioButton returnRadio2;
  private JTextArea descriptionArea;
  private JPanel bodyPanel; 
  private StorageDataSet promotionDataSet2;
  
  //Flag
  private boolean uidAdopted = true;
  private boolean locAdopted = true;
  private boolean docUidEnabled = true;
  private boolean ready = true;
  private String currentKey;

  private RoundUnit amountRound = null;
  private String channelType;
  private String currentMode;
  
  private BigDecimal advancePayVal;
  private RecordSet deliverableItems = null;
  private RecordFormat billFormat= new RecordFormat("@");
  private RecordFormat sellerFormat= new RecordFormat("@");
  private HashMap<String,Object[][]> activatedCodes= new HashMap<String,Object[][]>();
  
  private String displayText;
  private String displayLine;
  
  private ArrayList<String> keyList = new ArrayList<String>();

  /**
   * Returns the first key whose entries pair this policy id with this product code, or null if
   * none does. HashMap order is unspecified, so if several keys match, which one comes back is not
   * fixed.
   */
  private String findGroupKey(BigDecimal policy_id,String prod_code){
	  String ret_value = null;
	  for (String key : activatedCodes.keySet()){
		  if (ret_value != null) break;
		  Object[][] objs = activatedCodes.get(key);
		  if (objs == null) continue;
		  for(int i=0;i<objs.length;i++){
			  if (((BigDecimal)objs[i][0]).compareTo(policy_id)==0
				  && ((String)objs[i][1]).equals(prod_code)){
				  ret_value = key;
				  break;
			  }
		  }
	  }
	  return ret_value;
  }
  
  private boolean compareByOperator(String compare, BigDecimal exp1, BigDecimal exp2) {
	  // Tolerance of about 0.0001 used by every operator below. It is built from a double, so its
	  // value is the binary approximation of .0001, not exactly 0.0001.
	  BigDecimal incre = new BigDecimal(.0001);
	  // "EQ" is true when the two values differ by less than the tolerance, e.g. 10.00005 vs 10 is
	  // equal.
	  if (compare.equals("EQ")){
			//等于控制precise
			if (exp1.subtract(exp2).abs().compareTo(incre)<0){
				return true;
			}else{
				return false;
			}
		}else if (compare.equals("NG")){
			//不低于
			if (exp1.subtract(exp2).compareTo(incre)>=0 &&
					exp1.subtract(exp2).compareTo(new BigDecimal(0))>0 ){
				return false;
			}else{
				return true;
			}
		}else if (compare.equals("LS")){
			//低于控制precise
			if (exp1.subtract(exp2).compareTo(incre.negate())<0){
				return true;
			}else{
				return false;
			}
		}else{
			//不控制
			return false;
		}
  }

  /**
   * Tries each loaded promotion against one bill line and applies the first one that fits. It
   * returns false at once when the check box is not selected. On a match it rewrites the line's
   * prices, marks it "PS", and sets GROUP_ID to the policy id.
   */
  private boolean applyPolicy(Record rec) {
	  //检查当前是否需要apply促销
	  if (!autoPrintCheckBox.isSelected()) return false;
	  boolean ret_value = false;
	  // Kind/prop pairs are scanned in this order, so "S" policies win over "W" and "R" over "P"
	  // when several fit.
	  String props[][] = {{"S","R"},{"S","P"},{"W","R"},{"W","P"}};
	  for(int j=0;j<props.length;j++){
		  promotionDataSet2.first();
		  while(promotionDataSet2.inBounds()){
			  if (promotionDataSet2.getString("TPP_KIND").equals(props[j][0])
					  && promotionDataSet2.getString("TPP_PROP").equals(props[j][1])){
				  String main_type = promotionDataSet2.getString("TPP_TYPE");
				  if (main_type.equals("SR3") || main_type.equals("SR5")
					  || main_type.equals("SP3") || main_type.equals("SP8")
					  || main_type.equals("WR3") || main_type.equals("WR5")
					  || main_type.equals("WP3") || main_type.equals("WP5")){
					  ret_value = matchesRuleGroups(rec,promotionDataSet2.getString("PS_CODE"),"");
				  }else if (main_type.equals("SR4")
						  || main_type.equals("SP4")
						  || main_type.equals("WR4")
						  || main_type.equals("WP4")){
					  ret_value = compareByOperator(
							  promotionDataSet2.getString("PS_PRC_CTRL"),
							  rec.getField("ORG_FNL_PRICE").getNumber(),
							  promotionDataSet2.getBigDecimal("PS_PRC"))
							  && matchesRuleGroups(rec,promotionDataSet2.getString("PS_CODE"),"");
				  }else if (main_type.equals("SP2")){
					  //按品类折扣
					  ret_value = rec.getField("PROD_CLS_CODE").getString().equals(promotionDataSet2.getString("PROD_CODE"));
				  }else if (main_type.equals("SP6")){
					  ret_value = compareByOperator(
							  promotionDataSet2.getString("PS_PRC_CTRL"),
							  rec.getField("ORG_FNL_PRICE").getNumber(),
							  promotionDataSet2.getBigDecimal("CUR_BASE_PRC"))
							  && matchesRuleGroups(rec,promotionDataSet2.getString("PS_CODE"),"");
				  }else if (main_type.equals("SP7")){
					  ret_value = compareByOperator(
							  promotionDataSet2.getString("PS_PRC_CTRL"),
							  rec.getField("ORG_FNL_PRICE").getNumber(),
							  promotionDataSet2.getBigDecimal("CUR_PU_VAL"))
							  && matchesRuleGroups(rec,promotionDataSet2.getString("PS_CODE"),"");
				  }
				  // A policy that matches but has no quantity left resets ret_value to false, so
				  // scanning moves on to later policies.
				  if (ret_value){
					  // 检验是否可继续促销
					  BigDecimal remainnum = promotionDataSet2.getBigDecimal("MAX_PS_QTY").
							  subtract(promotionDataSet2.getBigDecimal("CUR_PS_QTY")).
							  subtract(rec.getField("QTY").getNumber());
					  // Quantity cap, e.g. MAX_PS_QTY 10, CUR_PS_QTY 7, QTY 4 leaves -1 and the
					  // line is rejected. With QTY 3 it is accepted and CUR_PS_QTY becomes 10.
					  if (remainnum.compareTo(BigDecimal.ZERO)<0){
						  ret_value = false;
					  }else{
						  // 更新数量
						  promotionDataSet2.setBigDecimal("CUR_PS_QTY",promotionDataSet2.getBigDecimal("CUR_PS_QTY").
								  add(rec.getField("QTY").getNumber()));
						  //根据类型赋值
						  if (main_type.equals("SR5")
							  || main_type.equals("SP8")
							  || main_type.equals("WR5")
							  || main_type.equals("WP5")){
							  // Rate-based types keep the original unit price and apply
							  // ADT_DISC_RATE, e.g. 40 x 0.8 = 32.0000.
							  rec.getField("UNIT_PRICE").setNumber(rec.getField("ORG_UNIT_PRICE").getNumber());
							  rec.getField("DISC_RATE").setNumber(promotionDataSet2.getBigDecimal("ADT_DISC_RATE"));
							  rec.getField("FNL_PRICE").setNumber(rec.getField("ORG_UNIT_PRICE").getNumber().multiply
									(rec.getField("DISC_RATE").getNumber()).setScale(4, RoundingMode.HALF_UP));
						  }else{
							  //其他情况，单品部分改价
							  rec.getField("FNL_PRICE").setNumber(promotionDataSet2.getBigDecimal("ADT_VAL").
									  divide(promotionDataSet2.getBigDecimal("PS_QTY"),4,RoundingMode.HALF_UP));
							  //防止没有原价
							  if (rec.getField("ORG_UNIT_PRICE").getNumber().compareTo(BigDecimal.ZERO)!=0){
								  rec.getField("UNIT_PRICE").setNumber(rec.getField("ORG_UNIT_PRICE").getNumber());
								  rec.getField("DISC_RATE").setNumber(rec.getField("UNIT_PRICE").getNumber().
										  compareTo(BigDecimal.ZERO)==0?BigDecimal.ONE:rec.getField("FNL_PRICE").getNumber().
										  divide(rec.getField("UNIT_PRICE").getNumber(),detailDataSet.getColumn("DISC_RATE").getScale(),RoundingMode.HALF_UP));
							  }else{
								  rec.getField("UNIT_PRICE").setNumber(rec.getField("FNL_PRICE").getNumber());
								  rec.getField("DISC_RATE").setNumber(BigDecimal.ONE);
							  }
						  }
						  // Under channel "CM" the VIP rate keeps the original rate. Other
						  // channels take the promotion rate.
						  if (channelType.equals("CM")){
							  rec.getField("VIP_DISC_RATE").setNumber(rec.getField("ORG_DISC_RATE").getNumber());
						  }else{
							  rec.getField("VIP_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
						  }
						  rec.getField("SGL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
						  rec.getField("WHL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
						  rec.getField("RT_MODE").setString("PS");
					  }
				  }
			  }
			  if (ret_value){
				  rec.getField("GROUP_ID").setNumber(promotionDataSet2.getBigDecimal("PLCY_ID"));
				  break;
			  }//如果取到促销信息则停止比较
			  promotionDataSet2.next();
		  }
		  if (ret_value) break;//如果取到促销信息则停止比较
	  }
	  //返回boolean，作为是否apply属性的查询条件
	  return ret_value;
  }

  /**
   * Breaks up promotion lines that no loaded policy still claims. Each one goes back to normal
   * price, its seller rows are moved out of detailSet, and the line is re-applied through
   * applyRecord. The split flags are switched off for the duration and restored in finally, even
   * when an exception is thrown.
   */
  private void expandPromotionLines(){
	  //锁定拆分flag
	  boolean rec_uid_adopted = uidAdopted;
	  boolean rec_doc_uid_enabled = docUidEnabled;
	  uidAdopted = false;
	  docUidEnabled = false;
	  
	  //先保存当前位置
	  int old_row = detailDataSet.getRow();
	  
	  try{
	  
		  //标注引用自promotionDataSet2
		  DataRow tmprow = new DataRow(promotionDataSet2, "PLCY_ID");
		  //将所有促销行group指向promotionDataSet2行
		  detailDataSet.first();
		  while(detailDataSet.inBounds()){
			  if (detailDataSet.getString("RT_MODE").equals("PS")){
				  // Promotion lines still waiting to be matched carry a negated policy id. If that
				  // policy is still loaded, the line is pointed at it with the positive id and
				  // survives the next pass.
				  tmprow.setBigDecimal("PLCY_ID", detailDataSet.getBigDecimal("GROUP_ID").negate());
				  if (promotionDataSet2.locate(tmprow, 32)){
					  detailDataSet.setBigDecimal("GROUP_ID", promotionDataSet2.getBigDecimal("PLCY_ID"));
				  }
			  }
			  detailDataSet.next();
		  }
		  //列出所有条目
		  ArrayList<Record> recordList = new ArrayList<Record>();
		  ArrayList<RecordSet> dlvrordrList = new ArrayList<RecordSet>();
		  detailDataSet.first();
		  while(detailDataSet.inBounds()){
			  // Only lines whose GROUP_ID is still negative are expanded.
			  if (detailDataSet.getString("RT_MODE").equals("PS") && detailDataSet.getBigDecimal("GROUP_ID").compareTo(BigDecimal.ZERO)<0){
				  Record rec = new Record(billFormat);
				  DataRow datarow = new DataRow(detailDataSet);
				  detailDataSet.getDataRow(datarow);
				  //将detailDataSet中的记录信息保存到record中
		          DataSetHelper.saveRowToRecord(datarow, rec);
		          //取detailSet
		          DataRow findrow = new DataRow(detailSet, new String[]{"LINE_NUM"});
		          findrow.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
		          detailSet.first();
		          RecordSet dlvrordr = null;
		          // Each found seller row is copied and then deleted, so the next locate finds the
		          // following one. dlvrordr stays null when the line has no seller rows.
		          while (detailSet.locate(findrow, 32)){
		        	  if (dlvrordr == null) dlvrordr = new RecordSet(sellerFormat);
		        	  Record rec2 = dlvrordr.append();
		        	  rec2.getField("LINE_NUM").setNumber(detailSet.getBigDecimal("LINE_NUM"));
		        	  rec2.getField("SELLER_ID").setNumber(detailSet.getBigDecimal("SELLER_ID"));
		        	  rec2.getField("WEIGHT").setNumber(detailSet.getBigDecimal("WEIGHT"));
		        	  rec2.post();
		        	  detailSet.deleteRow();
		          }
		          //赋值
		          rec.getField("RT_MODE").setString("NM");
		          rec.getField("GROUP_ID").setNumber(Global.GLOBAL_ID);
		          //改价单品部分
			      rec.getField("UNIT_PRICE").setNumber(rec.getField("ORG_UNIT_PRICE").getNumber());
			      rec.getField("DISC_RATE").setNumber(rec.getField("ORG_DISC_RATE").getNumber());
			      rec.getField("FNL_PRICE").setNumber(rec.getField("ORG_FNL_PRICE").getNumber());
		          //delete和expand行
		          rec.getField("VIP_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
				  rec.getField("SGL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
				  rec.getField("WHL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
				  // The same Record instance is added on each pass, so every list entry refers to
				  // one object.
				  for(BigDecimal idx2 = BigDecimal.ZERO;
					  idx2.compareTo(rec.getField("QTY").getNumber())<0;
					  idx2 = idx2.add(BigDecimal.ONE)){
		        	   rec.getField("QTY").setNumber((idx2.compareTo(rec.getField("QTY").getNumber().subtract(BigDecimal.ONE))<=0)
		        		   ? BigDecimal.ONE : rec.getField("QTY").getNumber().subtract(idx2));
		        	   recordList.add(rec);
		        	   dlvrordrList.add(dlvrordr);
				  }
		          // deleteRow moves to the following row, which is why next() is called only in
		          // the else branch.
		          detailDataSet.deleteRow();
			  }else{
				  detailDataSet.next();
			  }
		  }
		  //回复到原有行
		  if (old_row>=0 && old_row<detailDataSet.getRowCount()) detailDataSet.goToRow(old_row);
		  //进行改价处理
		  for(int i=0;i<recordList.size();i++){
			  // Re-applying happens after the scan, because applyRecord may change detailDataSet.
			  applyRecord(recordList.get(i),null,dlvrordrList.get(i),false);
		  }
	  
	  }finally{  
		  //恢复拆分Flag
		  uidAdopted = rec_uid_adopted;
		  docUidEnabled = rec_doc_uid_enabled;
	  }
  }

  /**
   * The panel is hidden when no promotion is loaded. Otherwise it shows one description per
   * policy, each on its own line.
   */
  private void refreshDescription() {
	  //只要promotionDataSet2非空则显示之
	  if (!promotionDataSet2.isEmpty()){

		  bodyPanel.setVisible(true);
		  String retval = "";
		  // 描述每条Rule
		  promotionDataSet2.first();
		  while (promotionDataSet2.inBounds()) {
			if (retval.length() > 0) {
				retval += System.getProperty("line.separator");
			}
			retval += RetailPromotionPolicyUtil.describeStatus(promotionDataSet2.getString("TPP_TYPE"),
					promotionDataSet2,
					RetailPromotionPolicyUtil.MAX_VALUE_LENGTH);
			promotionDataSet2.next();
		  }

		  descriptionArea.setText(retval);
	  }else{
		  bodyPanel.setVisible(false);
	  }
  }
  
  /**
   * Rebuilds the master totals from the running add-up columns, which are read on the first detail
   * row after posting.
   */
  private void recalcTotals() {
	  BigDecimal old_pay = masterDataSet.getBigDecimal("TTL_PAY_VAL");
	  detailDataSet.post();
	  int oldrow = detailDataSet.getRow();
	  detailDataSet.first();
	  
	  BigDecimal ttl_qty = detailDataSet.getBigDecimal("QTY_ADD_UP");
	  BigDecimal ttl_val = detailDataSet.getBigDecimal("VAL_ADD_UP");
	  BigDecimal ttl_lst_val = detailDataSet.getBigDecimal("LST_VAL_ADD_UP");
	  BigDecimal ttl_com_discval = detailDataSet.getBigDecimal("LST_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("ORG_VAL_ADD_UP"));
	  BigDecimal ttl_vip_discval = null;
	  BigDecimal ttl_sgl_discval = null;
	  BigDecimal ttl_whl_discval = null;
	  // The discount chain depends on the channel. For "CM" it runs ORG→VIP→SGL→WHL, for "SP"
	  // ORG→SGL, then VIP and WHL, and for "WP" ORG→SGL→WHL→VIP. Other modes carry no member,
	  // single or whole discount, and the common discount is list minus net.
	  if (returnRadio2.isSelected() || bookingRadio.isSelected()){
		  if (channelType.equals("CM")){
			  ttl_vip_discval = detailDataSet.getBigDecimal("ORG_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("VIP_VAL_ADD_UP"));
			  ttl_sgl_discval = detailDataSet.getBigDecimal("VIP_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("SGL_VAL_ADD_UP"));
			  ttl_whl_discval = detailDataSet.getBigDecimal("SGL_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("WHL_VAL_ADD_UP"));
		  }else if (channelType.equals("SP")){
			  ttl_vip_discval = detailDataSet.getBigDecimal("SGL_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("VIP_VAL_ADD_UP"));
			  ttl_sgl_discval = detailDataSet.getBigDecimal("ORG_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("SGL_VAL_ADD_UP"));
			  ttl_whl_discval = detailDataSet.getBigDecimal("VIP_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("WHL_VAL_ADD_UP"));
		  }else if (channelType.equals("WP")){
			  ttl_vip_discval = detailDataSet.getBigDecimal("WHL_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("VIP_VAL_ADD_UP"));
			  ttl_sgl_discval = detailDataSet.getBigDecimal("ORG_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("SGL_VAL_ADD_UP"));
			  ttl_whl_discval = detailDataSet.getBigDecimal("SGL_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("WHL_VAL_ADD_UP"));
		  }
		  detailDataSet.goToRow(oldrow);
	  }else {
		  ttl_vip_discval = BigDecimal.ZERO;
		  ttl_sgl_discval = BigDecimal.ZERO;
		  ttl_whl_discval = BigDecimal.ZERO;
		  detailDataSet.goToRow(oldrow);
		  ttl_com_discval = ttl_lst_val.subtract(ttl_val);
	  }
	  ttl_val = ttl_val.setScale(2,BigDecimal.ROUND_HALF_UP);
	  ttl_lst_val = ttl_lst_val.setScale(2,BigDecimal.ROUND_HALF_UP);
	  ttl_com_discval = ttl_com_discval.setScale(2,BigDecimal.ROUND_HALF_UP);
	  ttl_vip_discval = ttl_vip_discval.setScale(2,BigDecimal.ROUND_HALF_UP);
	  ttl_sgl_discval = ttl_sgl_discval.setScale(2,BigDecimal.ROUND_HALF_UP);
	  ttl_whl_discval = ttl_whl_discval.setScale(2,BigDecimal.ROUND_HALF_UP);
	  //差价尾数叠加
	  BigDecimal remain_dz = ttl_lst_val.subtract(ttl_com_discval).
	  subtract(ttl_vip_discval).subtract(ttl_sgl_discval).
	  subtract(ttl_whl_discval).subtract(ttl_val);
	  if(remain_dz.compareTo(BigDecimal.ZERO)!=0){
		  //尝试加在最后的打折项上
		  if (ttl_whl_discval.compareTo(BigDecimal.ZERO)!=0){
			  ttl_whl_discval = ttl_whl_discval.add(remain_dz);
		  }else if (ttl_sgl_discval.compareTo(BigDecimal.ZERO)!=0){
			  ttl_sgl_discval = ttl_sgl_discval.add(remain_dz);
		  }else if (ttl_vip_discval.compareTo(BigDecimal.ZERO)!=0){
			  ttl_vip_discval = ttl_vip_discval.add(remain_dz);
		  }else{
			  ttl_com_discval = ttl_com_discval.add(remain_dz);
		  }
	  }
	  masterDataSet.setBigDecimal("TTL_QTY", ttl_qty);
	  masterDataSet.setBigDecimal("TTL_VAL", ttl_val);
	  masterDataSet.setBigDecimal("TTL_LST_VAL", ttl_lst_val);
	  masterDataSet.setBigDecimal("TTL_COM_DISC_VAL", ttl_com_discval);
	  masterDataSet.setBigDecimal("TTL_VIP_DISC_VAL", ttl_vip_discval);
	  masterDataSet.setBigDecimal("TTL_SGL_DISC_VAL", ttl_sgl_discval);
	  masterDataSet.setBigDecimal("TTL_WHL_DISC_VAL", ttl_whl_discval);
	  BigDecimal ttl_pay = null;
	  //保留不改变预付款
	  if (masterDataSet.isNull("ADV_PAY_VAL")){//如果为空赋零
		  masterDataSet.setBigDecimal("ADV_PAY_VAL", BigDecimal.ZERO);
	  }
	  BigDecimal adv_pay = masterDataSet.getBigDecimal("ADV_PAY_VAL");
	  //拆分调整预付款对应的明折比例
	  BigDecimal ddt_pay = BigDecimal.ZERO;
	  // The shown discounts are prorated by the share already paid in advance, e.g. discounts
	  // 6.00, advance 50, payable base 90 give 6 x 50 / 90 = 3.33. When the advance covers the
	  // whole base, the full discounts are kept.
	  if (returnRadio2.isSelected() && adv_pay.compareTo(BigDecimal.ZERO)>0
			  && ttl_val.compareTo(BigDecimal.ZERO)>0
			  && ttl_lst_val.subtract(ttl_com_discval).compareTo(BigDecimal.ZERO)>0){
		  //如果可以添加明折调整，则计算调整值
		  if (displayText.equals("P")){
			  ddt_pay = ddt_pay.add(ttl_sgl_discval).add(ttl_whl_discval);
		  }
		  if (displayLine.equals("P")){
			  ddt_pay = ddt_pay.add(ttl_vip_discval);
		  }
		  if (ddt_pay.compareTo(BigDecimal.ZERO)>0 &&
				  adv_pay.compareTo(ttl_lst_val.subtract(ttl_com_discval))<0){
			  ddt_pay = ddt_pay.multiply(adv_pay).divide(ttl_lst_val.subtract(ttl_com_discval),2,BigDecimal.ROUND_HALF_UP);
		  }
	  }
	  masterDataSet.setBigDecimal("DDT_PAY_VAL", ddt_pay);
	  if (returnRadio2.isSelected() || returnRadio.isSelected() || bookingRadio.isSelected()) {
		  BigDecimal new_pay = ttl_val;
		  if (amountRound != null) {
			  new_pay = amountRound.round(new_pay);
		  }
		  ttl_pay = new_pay.subtract(adv_pay).add(ddt_pay);
	  } else if (deliveryRadio.isSelected()) {
		  BigDecimal dlvr_old = BigDecimal.ZERO;
		  for(int i=0;i<deliverableItems.recordCount();i++){
			  dlvr_old = dlvr_old.add(deliverableItems.getRecord(i).getField("VAL").getNumber());
		  }
		  BigDecimal new_pay = ttl_val;
		  BigDecimal dlvr_diff = dlvr_old.subtract(new_pay);
		  if (amountRound != null){
			  new_pay = amountRound.round(new_pay);
			  dlvr_diff = amountRound.round(dlvr_diff);
		  }
		  BigDecimal future_adv_pay = advancePayVal.subtract(dlvr_diff);
		  if (future_adv_pay.compareTo(BigDecimal.ZERO)<0){
			  future_adv_pay = BigDecimal.ZERO;
		  }
		  ttl_pay = new_pay.subtract(future_adv_pay);
		  if (amountRound != null){
			  ttl_pay = amountRound.round(ttl_pay);
		  }
	  } else if (cashRadio.isSelected()) {
		  BigDecimal dlvr_old = BigDecimal.ZERO;
		  for(int i=0;i<deliverableItems.recordCount();i++){
			  dlvr_old = dlvr_old.add(deliverableItems.getRecord(i).getField("VAL").getNumber());
		  }
		  dlvr_old = dlvr_old.negate();
		  BigDecimal new_pay = ttl_val.negate();
		  BigDecimal ret_val = dlvr_old.subtract(new_pay);
		  if (amountRound != null){
			  ret_val = amountRound.round(ret_val);
		  }
		  // Cash return produces a refund. A positive result is clamped to zero, so this mode
		  // never asks the customer to pay.
		  ttl_pay = ret_val.subtract(advancePayVal);
		  if (amountRound != null){
			  ttl_pay = amountRound.round(ttl_pay);
		  }
		  if (ttl_pay.compareTo(BigDecimal.ZERO)>0){
			  ttl_pay = BigDecimal.ZERO;
		  }
	  }
	  masterDataSet.setBigDecimal("TTL_PAY_VAL", ttl_pay);
	  // Entered payments are cleared when the amount due shrinks in size or changes sign, because
	  // they may no longer fit.
	  if ((ttl_pay.abs().compareTo(old_pay.abs())<0 || ttl_pay.signum()*old_pay.signum()<0) && !payDataSet.isEmpty())payDataSet.deleteAllRows();
	  if (detailDataSet.getRowCount() == 0)masterDataSet.setBigDecimal("TTL_ADJ_VAL", BigDecimal.ZERO);
  }
}
