/*
 * Static helpers that merge a box's contents into a client DataSet by adding or removing
 * quantities, either as one row for the box record or as one row per detail record. The box-number
 * overloads fetch the box through an RMI stub of Box, take output set 0 or set 1, and pass the
 * result to the Record or RecordSet overloads, which do the merging. Each merge locates a matching
 * row by key columns and adjusts the chosen quantity column. It deletes that row when the quantity
 * reaches zero, unless a listed zero column is still nonzero, or it inserts a new row copied from
 * the source, and then posts. The BigDecimal[] overloads repeat a single merge once for each whole
 * unit of each quantity.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

public class BoxHelper {
	/**
	 * Passes no zero columns, so a row whose quantity reaches zero is always deleted.
	 */
	public static void fillInBxi(String p_boxNo, boolean p_negative, 
			DataSet p_bxiDataSet, String p_qtyColumn, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch) throws Exception{
		
		BoxHelper.fillInBxi(p_boxNo, p_negative, p_bxiDataSet, 
				p_qtyColumn, p_keyColumns, p_valueColumns, 
				p_valueObjects, p_valueColumnsCatch, null);
		
	}
	
	public static void fillInBxi(String p_boxNo, boolean p_negative, 
			DataSet p_bxiDataSet, String p_qtyColumn, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch, String[] p_zeroColumns) 
			throws Exception{
		
		// A new stub is built on the default consumer's session on every call, so the batch
		// overloads make one remote get per unit.
		Box l_box = 
				new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(Box.class);
		
		VariantHolder l_getOutput = 
				new VariantHolder();
		// Only slot 0 receives a record set, and the code below reads only element 0 of the
		// returned array, taking its first record as the box.
		TransientRecordSet[] l_outputSets = new TransientRecordSet[3];
		l_outputSets[0] = new TransientRecordSet();
		l_getOutput.value = l_outputSets;
		
		VariantHolder l_errmsg = new VariantHolder();
		// A false return means the lookup failed, and the message that get placed in the holder is
		// rethrown as an unchecked exception.
		if(!l_box.get(p_boxNo, l_getOutput, l_errmsg)){
			throw new RuntimeException((String)
					l_errmsg.value);
		}
		
		Record l_bxi = 
				((RecordSet[])l_getOutput
				.value)[0].getRecord(0);
		
		// The merge goes ahead only when the box's BXI_ENABLED flag reads true; otherwise the
		// localized message names the box and the assorted-box type it must have.
		if(!BoolStr.getBoolean(l_bxi.getField("BXI_ENABLED")
				.getString())){
			
			throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence(
					"MSG_DOC_MUST_BE_OF_TYPE"), 
					DataModel.getDefault().getCaption("BOX"), 
					p_boxNo, DataModel.getDefault()
					.getCaption("ASSORTED_BOX")));
		}
		
		fillInBxi(l_bxi, p_negative, p_bxiDataSet, p_qtyColumn, 
				p_keyColumns, p_valueColumns, 
				p_valueObjects, p_valueColumnsCatch, 
				p_zeroColumns);
	}
	
	public static void fillInDetail(String p_boxNo, boolean p_negative, 
			DataSet p_detailDataSet, String p_qtyColumn, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch) throws Exception{
		
		BoxHelper.fillInDetail(p_boxNo, p_negative, p_detailDataSet, 
				p_qtyColumn, p_keyColumns, p_valueColumns, 
				p_valueObjects, p_valueColumnsCatch, null);
		
	}
	
	public static void fillInDetail(String p_boxNo, boolean p_negative, 
			DataSet p_detailDataSet, String p_qtyColumn, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch, String[] p_zeroColumns) 
			throws Exception{
		
		Box l_box = 
				new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(Box.class);
		
		VariantHolder l_getOutput = 
				new VariantHolder();
		TransientRecordSet[] l_outputSets = new TransientRecordSet[3];
		// Only slot 1 is allocated, and the whole of set 1 is passed on; unlike fillInBxi, there
		// is no BXI_ENABLED check.
		l_outputSets[1] = new TransientRecordSet();
		l_getOutput.value = l_outputSets;
		
		VariantHolder l_errmsg = new VariantHolder();
		if(!l_box.get(p_boxNo, l_getOutput, l_errmsg)){
			throw new RuntimeException((String)
					l_errmsg.value);
		}
		
		RecordSet l_detail = 
				((RecordSet[])l_getOutput
				.value)[1];
		
		fillInDetail(l_detail, p_negative, p_detailDataSet, p_qtyColumn, 
				p_keyColumns, p_valueColumns, p_valueObjects, 
				p_valueColumnsCatch, p_zeroColumns);
	}
	
	public static void fillInBxi(Record p_bxi, boolean p_negative, 
			DataSet p_bxiDataSet, String p_qtyColumn, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch) throws Exception{
		
		fillInBxi(p_bxi, p_negative, p_bxiDataSet, p_qtyColumn, 
				p_keyColumns, p_valueColumns, p_valueObjects, 
				p_valueColumnsCatch, null);
	}
	
	public static void fillInDetail(RecordSet p_detail, boolean p_negative, 
			DataSet p_detailDataSet, String p_qtyColumn, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch) throws Exception{
		
		fillInDetail(p_detail, p_negative, p_detailDataSet, p_qtyColumn, 
				p_keyColumns, p_valueColumns, p_valueObjects, 
				p_valueColumnsCatch, null);
	}
	
	/**
	 * Adds or removes exactly one unit of the box record in p_qtyColumn of p_bxiDataSet, inserting
	 * the row on first sight. The data set must already have every column named here, in the keys,
	 * in the value columns and in the zero columns.
	 */
	public static void fillInBxi(Record p_bxi, boolean p_negative, 
			DataSet p_bxiDataSet, String p_qtyColumn, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch, String[] p_zeroColumns) 
			throws Exception{
		
		try{
			Variant l_var = new Variant();
			
			DataRow l_loc = null;
			// Caller keys are filled from the record's fields, or from the caller's value columns
			// when the record has no such field.
			if (p_keyColumns != null) {
				l_loc = new DataRow(p_bxiDataSet, p_keyColumns);
				for (int i = 0; i < p_keyColumns.length; i++) {
					String l_keyColumn = p_keyColumns[i];
					// If the record lacks a key field, the key takes the value object at the same
					// index as the matching name in p_valueColumns, converted to the data set
					// column's type.
					if (p_bxi.getField(l_keyColumn) == null) {
						for (int j = 0; j < p_valueColumns.length; j++) {
							if (l_keyColumn.equals(p_valueColumns[j])) {
								l_var.setAsObject(p_valueObjects[j], p_bxiDataSet.getColumn(l_keyColumn).getDataType());
								l_loc.setVariant(l_keyColumn, l_var);
								break;
							}
						}
					} else {
						l_loc.setVariant(
							l_keyColumn,
							DataSetHelper.getValueFromField(
								p_bxiDataSet.getColumn(l_keyColumn).getDataType(),
								p_bxi.getField(l_keyColumn)
							)
						);
					}
				}
			} else {
				// With no key columns given, a row matches on product class, color, edition and
				// EGN_STR together.
				l_loc =
					new DataRow(
							p_bxiDataSet,
							new String[] {
									"PROD_CLS_ID",
									"COLOR_ID",
									"EDITION",
									"EGN_STR"
							}
					);
				l_loc.setBigDecimal(
						"PROD_CLS_ID",
						p_bxi.getField("PROD_CLS_ID").getNumber()
				);
				l_loc.setBigDecimal(
					"COLOR_ID",
					p_bxi.getField("COLOR_ID").getNumber()
				);
				l_loc.setString(
					"EDITION",
					p_bxi.getField("EDITION").getString()
				);
				l_loc.setString(
					"EGN_STR",
					p_bxi.getField("EGN_STR").getString()
				);
			}

			// The cursor starts at the first row, and a successful locate leaves it on the
			// earliest match, which is the row that the edits below change.
			p_bxiDataSet.first();
			if(p_bxiDataSet.locate(l_loc, 
					Locate.FIRST)){
				
				// One unit is added to an existing row, or subtracted when p_negative is true; for
				// example, 3 becomes 2.
				p_bxiDataSet.setBigDecimal(
						p_qtyColumn, 
						p_bxiDataSet.getBigDecimal(
						p_qtyColumn).add(
						p_negative? 
						BigDecimal.ONE.negate() : 
						BigDecimal.ONE));
				
				if(p_bxiDataSet.getBigDecimal(
						p_qtyColumn).intValue() == 0){
					
					boolean delete = true;
					
					// The row is kept if any zero column still holds a nonzero value, so a tally
					// kept in another column is not lost when this quantity empties.
					if(p_zeroColumns != null && 
							p_zeroColumns.length > 0){
						
						for(String p_zeroColumn : p_zeroColumns){
							if(p_bxiDataSet.getBigDecimal(
									p_zeroColumn).intValue() != 0){
								delete = false;
								break;
							}
						}
					}
					
					if(delete){
						p_bxiDataSet.deleteRow();
					}
				}
			}else{
				
				// With no match, a new row is built from the record's product fields, and UNIT_QTY
				// takes the record's TTL_QTY.
				p_bxiDataSet.insertRow(false);
				
				p_bxiDataSet.setBigDecimal("PROD_CLS_ID", 
						p_bxi.getField("PROD_CLS_ID").getNumber());
				p_bxiDataSet.setString("PROD_CLS_CODE", 
						p_bxi.getField("PROD_CLS_CODE").getString());
				p_bxiDataSet.setString("PROD_NAME", 
						p_bxi.getField("PROD_NAME").getString());
				p_bxiDataSet.setBigDecimal("COLOR_ID", 
						p_bxi.getField("COLOR_ID").getNumber());
				p_bxiDataSet.setString("EDITION", 
						p_bxi.getField("EDITION").getString());
				p_bxiDataSet.setString("SPEC_GRP_ID", 
						p_bxi.getField("SPEC_GRP_ID").getString());
				p_bxiDataSet.setBigDecimal("SAT_ID", 
						p_bxi.getField("SAT_ID").getNumber());
				p_bxiDataSet.setString("SAT_NUM", 
						p_bxi.getField("SAT_NUM").getString());
				p_bxiDataSet.setString("EGN_STR", 
						p_bxi.getField("EGN_STR").getString());
				
				p_bxiDataSet.setBigDecimal("UNIT_QTY", 
						p_bxi.getField("TTL_QTY").getNumber());
				
				// Each caller value is converted to its column's type and loaded; p_valueObjects
				// must line up index by index with p_valueColumns.
				if(p_valueColumns != null){
					for(int i = 0; i < p_valueColumns.length; i++){
						l_var.setAsObject(
								p_valueObjects[i], 
								p_bxiDataSet.getColumn(
								p_valueColumns[i]).getDataType());
						
						p_bxiDataSet.loadValue(
								p_valueColumns[i], l_var);
					}
				}
				
				// Zero columns start at zero on a new row, so later nonzero checks on them read a
				// number.
				if(p_zeroColumns != null){
					for(String p_zeroColumn : p_zeroColumns){
						l_var.setAsObject(BigDecimal.ZERO, 10);
						
						p_bxiDataSet.loadValue(p_zeroColumn, l_var);
					}
				}
				
				// The first unit sets the quantity rather than adding to it, so a negative call on
				// a box not yet present leaves -1.
				p_bxiDataSet.setBigDecimal(p_qtyColumn, 
						p_negative? 
						BigDecimal.ONE.negate() : 
						BigDecimal.ONE);
				
				// This runs only for inserted rows, while the cursor is still on the new row,
				// passing the record's EGN_STR and the column name QTY.
				SpecHelper.fillInEigenString(
					p_bxi.getField("EGN_STR").getString(), 
					p_bxiDataSet, 
					"QTY", 
					true
				);
			}
			
			p_bxiDataSet.post();
		}catch(Exception e){
			// Every failure is rethrown as a plain Exception that carries only the message, so
			// callers see neither the original type nor its cause.
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Calls the one-unit merge |quantities[i]| times for each column i, with the direction taken
	 * from the sign. For example, {3, -2} on columns {A, B} adds 3 to A and takes 2 from B. A
	 * fraction is dropped, so 2.7 gives two calls. p_quantities must be at least as long as
	 * p_qtyColumns.
	 */
	public static void fillInBxi(Record p_bxi, 
			BigDecimal[] p_quantities, DataSet p_bxiDataSet, 
			String[] p_qtyColumns, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch, String[] p_zeroColumns) 
			throws Exception{
		
		for(int i = 0; i < p_qtyColumns.length; i++){
			for(int j = 0; j < 
					p_quantities[i].abs().intValue(); j++){
				
				fillInBxi(p_bxi, p_quantities[i].compareTo(BigDecimal.ZERO)< 0, 
						p_bxiDataSet, p_qtyColumns[i], p_keyColumns, p_valueColumns, 
						p_valueObjects, p_valueColumnsCatch, p_zeroColumns);
			}
		}
	}
	
	/**
	 * Uses the same loop as the Record variant, but each unit fetches the box again and repeats
	 * the BXI_ENABLED check.
	 */
	public static void fillInBxi(String p_boxNo, 
			BigDecimal[] p_quantities, DataSet p_bxiDataSet, 
			String[] p_qtyColumns, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch, String[] p_zeroColumns) 
			throws Exception{
		
		for(int i = 0; i < p_qtyColumns.length; i++){
			for(int j = 0; j < 
					p_quantities[i].abs().intValue(); j++){
				
				fillInBxi(p_boxNo, p_quantities[i].compareTo(BigDecimal.ZERO)< 0, 
						p_bxiDataSet, p_qtyColumns[i], p_keyColumns, p_valueColumns, 
						p_valueObjects, p_valueColumnsCatch, p_zeroColumns);
			}
		}
	}
	
	/**
	 * Merges every detail record into p_detailDataSet, moving each matching row by that record's
	 * full QTY rather than by one unit.
	 */
	public static void fillInDetail(RecordSet p_detail, boolean p_negative, 
			DataSet p_detailDataSet, String p_qtyColumn, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch, String[] p_zeroColumns) 
			throws Exception{
		
		try{
			Variant l_var = new Variant();
			
			DataRow l_loc = null;
			// The locator row is built once and refilled for each record; the default key is
			// PROD_ID alone.
			if (p_keyColumns != null) {
				l_loc = new DataRow(p_detailDataSet, p_keyColumns);
			} else {
				l_loc = new DataRow(p_detailDataSet, "PROD_ID");
			}
			
			for(int i = 0; i < p_detail.recordCount(); i++){
				Record p_bdi = p_detail.getRecord(i);
				
				if (p_keyColumns != null) {
					for (int j = 0; j < p_keyColumns.length; j++) {
						String l_keyColumn = p_keyColumns[j];
						if (p_bdi.getField(l_keyColumn) == null) {
							for (int k = 0; k < p_valueColumns.length; k++) {
								if (l_keyColumn.equals(p_valueColumns[k])) {
									l_var.setAsObject(p_valueObjects[k], p_detailDataSet.getColumn(l_keyColumn).getDataType());
									l_loc.setVariant(l_keyColumn, l_var);
									break;
								}
							}
						} else {
							l_loc.setVariant(
								l_keyColumn,
								DataSetHelper.getValueFromField(
									p_detailDataSet.getColumn(l_keyColumn).getDataType(),
									p_bdi.getField(l_keyColumn)
								)
							);
						}
					}
				} else {
					l_loc.setBigDecimal("PROD_ID", p_bdi.getField("PROD_ID").getNumber());
				}

				p_detailDataSet.first();
				if(p_detailDataSet.locate(l_loc, 
						Locate.FIRST)){
					
					// Adds the record's QTY, negated when p_negative is true; for example, an
					// existing 4 with a record QTY of 3 and p_negative gives 1.
					p_detailDataSet.setBigDecimal(
							p_qtyColumn, 
							p_detailDataSet.getBigDecimal(
							p_qtyColumn).add(
							p_negative? 
							p_bdi.getField("QTY").getNumber().negate(): 
							p_bdi.getField("QTY").getNumber()));
					
					// signum tests for an exact zero, so a fractional remainder such as 0.5 keeps
					// the row.
					if(p_detailDataSet.getBigDecimal(
							p_qtyColumn).signum() == 0){
						
						boolean delete = true;
						
						if(p_zeroColumns != null && 
								p_zeroColumns.length > 0){
							
							for(String p_zeroColumn : p_zeroColumns){
								if(p_detailDataSet.getBigDecimal(
										p_zeroColumn).signum() != 0){
									delete = false;
									break;
								}
							}
						}
						
						if(delete){
							p_detailDataSet.deleteRow();
						}
					}
				}else{
					
					// A new row copies the record's product, class, color, edition and spec
					// fields, including QTY_DIGIT.
					p_detailDataSet.insertRow(false);
					
					p_detailDataSet.setBigDecimal("PROD_ID", 
							p_bdi.getField("PROD_ID").getNumber());
					p_detailDataSet.setString("PROD_CODE", 
							p_bdi.getField("PROD_CODE").getString());
					p_detailDataSet.setBigDecimal("PROD_CLS_ID", 
							p_bdi.getField("PROD_CLS_ID").getNumber());
					p_detailDataSet.setString("PROD_CLS_CODE", 
							p_bdi.getField("PROD_CLS_CODE").getString());
					p_detailDataSet.setString("PROD_NAME", 
							p_bdi.getField("PROD_NAME").getString());
					p_detailDataSet.setBigDecimal("QTY_DIGIT", 
							p_bdi.getField("QTY_DIGIT").getNumber());
					p_detailDataSet.setBigDecimal("COLOR_ID", 
							p_bdi.getField("COLOR_ID").getNumber());
					p_detailDataSet.setString("EDITION", 
							p_bdi.getField("EDITION").getString());
					p_detailDataSet.setString("SPEC_GRP_ID", 
							p_bdi.getField("SPEC_GRP_ID").getString());
					p_detailDataSet.setBigDecimal("SPEC_ID", 
							p_bdi.getField("SPEC_ID").getNumber());
					
					if(p_valueColumns != null){
						for(int j = 0; j < p_valueColumns.length; j++){
							l_var.setAsObject(
									p_valueObjects[j], 
									p_detailDataSet.getColumn(
									p_valueColumns[j]).getDataType());
							
							p_detailDataSet.loadValue(
									p_valueColumns[j], l_var);
						}
					}
					
					if(p_zeroColumns != null){
						for(String p_zeroColumn : p_zeroColumns){
							l_var.setAsObject(BigDecimal.ZERO, 10);
							
							p_detailDataSet.loadValue(p_zeroColumn, l_var);
						}
					}
					
					// The new row starts at the record's QTY, for example -3 for a QTY of 3 with
					// p_negative.
					p_detailDataSet.setBigDecimal(p_qtyColumn, 
							p_negative? 
							p_bdi.getField("QTY").getNumber().negate() : 
							p_bdi.getField("QTY").getNumber());
					
				}
				
				// Posting inside the loop commits each record's change before the next record is
				// located or inserted.
				p_detailDataSet.post();
			}
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Every unit of quantities[i] applies the whole detail set again, so a quantity of 2 on a
	 * record with QTY 5 adds 10 to that column.
	 */
	public static void fillInDetail(RecordSet p_detail, 
			BigDecimal[] p_quantities, DataSet p_detailDataSet, 
			String[] p_qtyColumns, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch, String[] p_zeroColumns) 
			throws Exception{
		
		for(int i = 0; i < p_qtyColumns.length; i++){
			for(int j = 0; j < 
					p_quantities[i].abs().intValue(); j++){
				
				fillInDetail(p_detail, p_quantities[i].compareTo(BigDecimal.ZERO) < 0, 
						p_detailDataSet, p_qtyColumns[i], p_keyColumns, p_valueColumns, 
						p_valueObjects, p_valueColumnsCatch, p_zeroColumns);
			}
		}
	}
	
	/**
	 * The box-number variant fetches the box's detail set over RMI again for every unit.
	 */
	public static void fillInDetail(String p_boxNo, 
			BigDecimal[] p_quantities, DataSet p_detailDataSet, 
			String[] p_qtyColumns, String[] p_keyColumns, 
			String[] p_valueColumns, Object[] p_valueObjects, 
			HashMap<String, String> p_valueColumnsCatch, String[] p_zeroColumns) 
			throws Exception{
		
		for(int i = 0; i < p_qtyColumns.length; i++){
			for(int j = 0; j < 
					p_quantities[i].abs().intValue(); j++){
				
				fillInDetail(p_boxNo, p_quantities[i].compareTo(BigDecimal.ZERO) < 0, 
						p_detailDataSet, p_qtyColumns[i], p_keyColumns, p_valueColumns, 
						p_valueObjects, p_valueColumnsCatch, p_zeroColumns);
			}
		}
	}
	
}
