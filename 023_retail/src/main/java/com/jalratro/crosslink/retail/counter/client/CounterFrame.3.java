package com.jalratro.crosslink.retail.counter.client;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.util.DateMatcher;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CounterFrame extends FunctionFrame {
	private boolean brandEnabled = false;
	private String brandLevel2 = "";
	private RecordFormat recordFormat = new RecordFormat("@");
	private RecordSet brandRecords = null;
	private String brandGradeMap = null;
	private String customerBspDateScopeFormula;
	private String dateColumnName;
	private ArrayList<String> keyList = new ArrayList<String>();
	private String currentKey;
	private String customerGradesExternal;
	private Record shopRecord;
	
	/**
	 * Loads the customer named by CUST_ID/CUST_OWNER_ID on the master row, copies its grade,
	 * points and discount rates into the row, and fills the display fields. If either key is null
	 * or the lookup fails, the customer columns are cleared instead.
	 */
	private void loadCustomer() {
		Record customerRecord = null;
		Record brandRecord = null;
		if(!this.masterDataSet.isNull("CUST_ID") && !this.masterDataSet.isNull("CUST_OWNER_ID")) {
			Customer customer = (Customer)new RMIProxy(
					Consumer.getDefaultConsumer().getSession()).newStub(Customer.class);
			VariantHolder rsh = new VariantHolder();
			// Slot 0 receives the customer record and slot 3 the per-brand records. Slot 3 is only
			// requested when brands are enabled.
			rsh.value = new RecordSet[]{
							new RecordSet(),
							null,
							null,
							brandEnabled ? new RecordSet() : null
						};
			VariantHolder veh = new VariantHolder();
			try {
				// Any exception from the remote call is swallowed, so customerRecord stays null
				// and the else branch clears the row as if there were no customer.
				if(customer.get(new Object[]{
							this.masterDataSet.getBigDecimal("CUST_ID"),
							this.masterDataSet.getBigDecimal("CUST_OWNER_ID")
						}, rsh, veh))
				{
					customerRecord = ((RecordSet[])rsh.value)[0].getRecord(0);
					if(brandEnabled) {
						this.brandRecords = ((RecordSet[])rsh.value)[3];
						if(this.brandRecords.recordCount() > 0) {
							// Builds "brandId:grade;" pairs, one per brand. With no brand rows a
							// single "*:grade;" entry is used, taking the grade currently on the
							// master row.
							this.brandGradeMap = "";
							for(int i = 0; i < this.brandRecords.recordCount(); i ++) {
								this.brandGradeMap += brandRecords.getRecord(i).getField("BRAND_ID").getString() + ":" + 
										brandRecords.getRecord(i).getField("CUST_GRD").getString() + ';';
							}
						} else {
							this.brandGradeMap = "*:" + this.masterDataSet.getString("CUST_GRD") + ';';
						}
					} else {
						this.brandRecords = null;
						this.brandGradeMap = null;
					}
				}
			} catch(Exception e) {
					//ignored.  
			}
		}
		JLabel[] labels = new JLabel[]{
							cardNoLabel,
							custNumLabel,
							custGradeLabel,
							};
		
		JTextField[] textFields = new JTextField[]{
						cardNoField,
						custNumField,
						inputField,
						};
		if(customerRecord != null) {
			// A card number already typed on the row takes precedence over the one stored on the
			// customer.
			if(this.masterDataSet.getString("CARD_NUM").length() > 0) {
				customerRecord.getField("CARD_NUM").setString(this.masterDataSet.getString("CARD_NUM"));
			}
			this.masterDataSet.setString("CUST_NUM", customerRecord.getField("CUST_NUM").getString());
			this.masterDataSet.setString("CUST_NAME", customerRecord.getField("CUST_NAME").getString());
			this.masterDataSet.setString("CUST_GRD", customerRecord.getField("CUST_GRD").getString());
			this.masterDataSet.setBigDecimal("PNT_AVL", customerRecord.getField("PNT_AVL").getNumber());
			// A null DISC_RATE means no discount, so the rate defaults to 1.
			BigDecimal vipDiscountRate = BigDecimal.ONE;
			if(!customerRecord.getField("DISC_RATE").isNull()) {
				vipDiscountRate = customerRecord.getField("DISC_RATE").getNumber();
			}
			this.masterDataSet.setBigDecimal("VIP_DISC_RATE", vipDiscountRate);
			if(brandEnabled && brandRecords != null) {
				// Only at shop level ("SH") with a known shop do the brand's grade, points and
				// rate replace the customer-wide ones. When the brand has no DISC_RATE, the
				// customer rate stays.
				if(brandLevel2.equalsIgnoreCase("SH") && shopRecord != null) {
					String brandId = shopRecord.getField("BRAND_ID").getString();
					int row = brandRecords.locate(0, "BRAND_ID", brandId, 0);
					if(row >= 0) {
						brandRecord = brandRecords.getRecord(row);
						this.masterDataSet.setString("CUST_GRD", brandRecord.getField("CUST_GRD").getString());
						this.masterDataSet.setBigDecimal("PNT_AVL", brandRecord.getField("PNT_AVL").getNumber());
						if(!brandRecord.getField("DISC_RATE").isNull()) {
							this.masterDataSet.setBigDecimal("VIP_DISC_RATE", brandRecord.getField("DISC_RATE").getNumber());
					}
				}
				}
			}
			// Each customer anniversary is moved to its nearest yearly occurrence relative to the
			// document or fiscal date before the formula tests it. A match marks the sale as
			// BIRTHDAY pricing, otherwise DAILY.
			DateMatcher customerBspDateScope = new DateMatcher(this.customerBspDateScopeFormula);
			Date date = this.dateColumnName.equalsIgnoreCase("DOC_DATE") ? createDate : fiscalDate;
			HashMap dateMap = new HashMap();
			if(!customerRecord.getField("BIRTHDAY").isNull()) {
				dateMap.put("BIRTHDAY", DateMatcher.getNearestAnnualDate(customerRecord.getField("BIRTHDAY").getDate(), date));
			}
			if(!customerRecord.getField("DAY_1").isNull()) {
				dateMap.put("DAY_1", DateMatcher.getNearestAnnualDate(customerRecord.getField("DAY_1").getDate(), date));
			}
			if(!customerRecord.getField("DAY_2").isNull()) {
				dateMap.put("DAY_2", DateMatcher.getNearestAnnualDate(customerRecord.getField("DAY_2").getDate(), date));
			}
			if(customerBspDateScope.match(dateMap, date)) {
				this.masterDataSet.setString("DATE_TYPE", "BIRTHDAY");
			} else {
				this.masterDataSet.setString("DATE_TYPE", "DAILY");
			}
			
			// The grade must appear as "grade;" in the external grade list. A plain substring test
			// can also match a grade that ends another longer grade. EXT_VIP_DISC_RATE is left
			// untouched when the test fails.
			if((customerGradesExternal.length() > 0) && 
				(customerGradesExternal.indexOf(customerRecord.getField("CUST_GRD").getString() + ';') >= 0) && 
				(customerRecord.getField("EXT_DISC_RATE") != null) &&
				!customerRecord.getField("EXT_DISC_RATE").isNull()) {
				this.masterDataSet.setBigDecimal("EXT_VIP_DISC_RATE", customerRecord.getField("EXT_DISC_RATE").getNumber());
			}
			// labels[i] pairs with textFields[i], so both arrays must keep the same order and
			// length.
			for(int i = 0; i < textFields.length; i ++) {
				JTextField field = textFields[i];
				// Field names hold a prefix before the first '.'. The column name is the part
				// after it, or the whole name if there is no '.'.
				String fieldName = field.getName().substring(field.getName().indexOf('.') + 1);
				if(customerRecord.getField(fieldName) != null) {
					RecordField recordField = customerRecord.getField(fieldName);
					// A value on the brand record overrides the customer value for the same
					// column.
					if(brandRecord != null && brandRecord.getField(fieldName) != null){
						recordField = brandRecord.getField(fieldName);
					}
					if(recordField.isNull()) {
						field.setText("");
					} else {
						String value = "";
						switch(new RecordFieldFormat(field.getName()).getType()) {
						case 1:
							// stripTrailingZeros can leave a negative scale, for example 100
							// becomes 1E+2. Setting the scale back to 0 makes it print as "100".
							BigDecimal n = recordField.getNumber().stripTrailingZeros();
							if(n.scale() < 0) {
								n = n.setScale(0);
							}
							value = n.toString();
							field.setHorizontalAlignment(JTextField.TRAILING);
							break;
						case 11:
							field.setHorizontalAlignment(JTextField.TRAILING);
							value = new SimpleDateFormat(com.jalratro.workbench.clientutil.Pattern.DATE).format(recordField.getDate());
							break;
						case 12:
							field.setHorizontalAlignment(JTextField.TRAILING);
							value = new SimpleDateFormat(com.jalratro.workbench.clientutil.Pattern.TIME).format(recordField.getTime());
							break;
						case 13:
							field.setHorizontalAlignment(JTextField.TRAILING);
							value = new SimpleDateFormat(com.jalratro.workbench.clientutil.Pattern.TIMESTAMP).format(recordField.getTimestamp());
							break;
						default:
							field.setHorizontalAlignment(JTextField.LEADING);
							value = recordField.getAsObject().toString();
							break;
						}
						field.setText(value);
						
						// The birthday label and field turn red only when BIRTHDAY pricing
						// applies. Otherwise they copy the colour of the name controls.
						if(fieldName.equals("BIRTHDAY")) {
							if(masterDataSet.getString("DATE_TYPE").equals("BIRTHDAY")) {
								labels[i].setForeground(SystemColor.RED);
								field.setForeground(SystemColor.RED);
							} else {
								labels[i].setForeground(nameLabel.getForeground());
								field.setForeground(nameField.getForeground());
							}
						}
					} 
				}
			}
		}else{
			this.masterDataSet.setAssignedNull("CUST_NAME");
			this.masterDataSet.setAssignedNull("CUST_NUM");
			this.masterDataSet.setAssignedNull("CUST_GRD");
			this.masterDataSet.setAssignedNull("CARD_PSWD");
			this.masterDataSet.setAssignedNull("PNT_AVL");
			this.masterDataSet.setAssignedNull("VIP_DISC_RATE");
			this.masterDataSet.setAssignedNull("EXT_VIP_DISC_RATE");
			for(JLabel label: labels) {
				label.setForeground(nameLabel.getForeground());
			}
			for(JTextField field: textFields) {
				String fieldName = field.getName().substring(field.getName().indexOf('.') + 1);
				// With no customer, the name field shows the related customer type description
				// when one is set.
				if(fieldName.equals("CUST_NAME") && !this.masterDataSet.isNull("REL_CUST_TYPE")) {
					field.setText(this.masterDataSet.getString("REL_CUST_TYPE_DESC"));
				} else {
					field.setText("");
				}
			}
		}
	}
	private Date fiscalDate;
	private Date createDate;
	private StorageDataSet masterDataSet;
	private JTextField inputField;
	private JLabel custGradeLabel;
	private JTextField custNumField;
	private JLabel custNumLabel;
	private JTextField cardNoField;
	private JLabel cardNoLabel;
	private JTextField nameField;
	private JLabel nameLabel;
}
