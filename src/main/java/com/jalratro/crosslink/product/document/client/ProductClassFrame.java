/*
 * Shows product classes read-only, each with its products as detail rows, and turns stored ids
 * into readable names through five pick-list datasets. The constructor defines the master and
 * detail columns and lays out one read-only text field for each visible master column. Lookup
 * columns point at the pick lists while they are still empty. prepareData then returns the
 * pick-list record sets in a fixed order, and prepared copies them into the pick lists by index,
 * so the two methods must keep the same order.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * A read-only frame of product classes: the class (PROD_CLS) with its products as the detail.
 * Hot hints and entity links open it on one class with showByKey(parent, PROD_CLS_ID). Classes
 * and their products are created and changed by the product load; this frame only shows them.
 */
public class ProductClassFrame extends MasterDetailFrame {
	// Pick lists behind the lookup columns; filled in prepared().
	private final StorageDataSet brands = new StorageDataSet();
	private final StorageDataSet seasons = new StorageDataSet();
	private final StorageDataSet statuses = new StorageDataSet();
	private final StorageDataSet colors = new StorageDataSet();
	private final StorageDataSet specs = new StorageDataSet();

	/**
	 * The lookup columns created here hold references to the pick lists, so the names fill in once
	 * prepared() loads those datasets.
	 */
	public ProductClassFrame() {
		masterDataSet.setColumns(new Column[] {
				column("PROD_CLS.PROD_CLS_ID", false), column("PROD_CLS.PROD_CLS_CODE", true),
				column("PROD_CLS.PROD_NAME", true), column("PROD_CLS.PROD_CAT_ID", false),
				column("PROD_CAT.PROD_CAT_NAME", true), column("PROD_CLS.BRAND_ID", false),
				lookup("BRAND.BRAND_NAME", brands, "BRAND_ID", "BRAND_ID", "BRAND_NAME"),
				column("PROD_CLS.MODEL", true), column("PROD_CLS.UOM", true),
				column("PROD_CLS.YEAR_VAL", true), column("PROD_CLS.SEASON", false),
				lookup("SYS_CODE_DESC.SEASON_DESC", seasons, "CODE", "SEASON", "DESCRIPTION"),
				column("PROD_CLS.LST_PRICE", true), column("PROD_CLS.PROD_STATUS", false),
				lookup("SYS_CODE_DESC.PROD_STATUS_DESC", statuses, "CODE", "PROD_STATUS", "DESCRIPTION"),
				column("CTRL_UNIT.CTRL_UNIT_CODE", true), column("CTRL_UNIT.CTRL_UNIT_NAME", true),
				column("OPR.OPR_NAME", true), column("PROD_CLS.UPD_TIME", true),
				column("PROD_CLS.DESCRIPTION", true), });
		// Color code and color name both look up the colors pick list by COLOR_ID, and spec code
		// and name do the same with specs. The hidden id columns keep the keys that the lookups
		// match on.
		detailDataSet.setColumns(new Column[] {
				column("PRODUCT.PROD_ID", false), column("PRODUCT.PROD_CODE", true),
				column("COLOR.COLOR_ID", false),
				lookup("COLOR.COLOR_CODE", colors, "COLOR_ID", "COLOR_ID", "COLOR_CODE"),
				lookup("COLOR.COLOR_NAME", colors, "COLOR_ID", "COLOR_ID", "COLOR_NAME"),
				column("PRODUCT.COLOR_CMT", true), column("SPEC.SPEC_ID", false),
				lookup("SPEC.SPEC_CODE", specs, "SPEC_ID", "SPEC_ID", "SPEC_CODE"),
				lookup("SPEC.SPEC_NAME", specs, "SPEC_ID", "SPEC_ID", "SPEC_NAME"),
				column("PRODUCT.SPEC_CMT", true), column("PRODUCT.EDITION", true),
				column("PRODUCT.PROPORTION", true), column("PRODUCT.INNER_BC", true),
				column("PRODUCT.INTL_BC", true), column("PRODUCT.DELETED", false), });

		// Label/field pairs, three to a row, in the order of the master columns that show.
		String[] fields = { "PROD_CLS_CODE", "PROD_NAME", "PROD_CAT_NAME", "BRAND_NAME", "MODEL", "UOM",
				"YEAR_VAL", "SEASON_DESC", "LST_PRICE", "PROD_STATUS_DESC", "CTRL_UNIT_CODE",
				"CTRL_UNIT_NAME", "OPR_NAME", "UPD_TIME", "DESCRIPTION" };
		// Each field takes two grid columns, label then field, with three pairs to a row. For i =
		// 4 (MODEL), x = (4 % 3) * 2 = 2 and y = 4 / 3 = 1, so the label sits at grid column 2 and
		// the field at column 3 on row 1. The 15 names fill five rows.
		for (int i = 0; i < fields.length; i++) {
			// Every name in fields must exist in masterDataSet, because the label text is that
			// column's caption.
			Column c = masterDataSet.getColumn(fields[i]);
			JdbTextField field = new JdbTextField();
			field.setColumns(10);
			field.setEditable(false);
			field.setDataSet(masterDataSet);
			field.setColumnName(fields[i]);
			int x = (i % 3) * 2, y = i / 3;
			// Labels have weight 0 and fields weight 1 with horizontal fill, so any extra width
			// goes to the fields.
			masterPanel.add(new JLabel(c.getCaption()), new GridBagConstraints(x, y, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
			masterPanel.add(field, new GridBagConstraints(x + 1, y, 1, 1, 1, 0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));
		}
		detailPane.setTitleAt(0, DataModel.getDefault().getCaption("PRODUCT"));
		// Sizes are counted in table rows, so the panes scale with the font: the list is 12 row
		// heights wide and 20 tall.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
				listTable.getRowHeight() * 20));
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30,
				detailTable.getRowHeight() * 10));
		setTitle(DataModel.getDefault().getCaption("PROD_CLS"));
		pack();
	}

	/** A stored column of the given model, shown or hidden. */
	private static Column column(String model, boolean visible) {
		Column c = new Column();
		c.setModel(model);
		// Hidden columns still hold the ids that lookups and keys use.
		if (!visible) {
			c.setVisible(0);
		}
		return c;
	}

	/** A column showing the display column of the pick row whose key equals the row's column. */
	private static Column lookup(String model, StorageDataSet pickList, String key, String column,
			String display) {
		Column c = column(model, true);
		// The row's value in `column` is matched against the pick list's `key` column, and the
		// matching row's `display` column is shown. For example, BRAND_NAME shows the brands row
		// whose BRAND_ID equals the row's BRAND_ID. Integrity is not enforced, so an id with no
		// pick row still loads.
		c.setPickList(new PickListDescriptor(pickList, new String[] { key }, new String[] { display },
				new String[] { column }, display, false));
		// A LOOKUP column is calculated from the pick list and is not read from the record set.
		c.setCalcType(CalcType.LOOKUP);
		return c;
	}

	/**
	 * Only the view right is looked up, against Global.UNKNOWN_ID rather than any unit. Insert,
	 * modify and delete are always off, whatever the user's rights.
	 */
	protected void checkPrivileges() throws Exception {
		canView = SysUserPaHelper.validate(null, "PRODUCT_CLASS_VIEW", Global.UNKNOWN_ID,
				new VariantHolder());
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	protected Object prepareData() throws Exception {
		entityClass = ProductClass.class;
		keyColumns = new String[] { "PROD_CLS_ID" };
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_ID" });
		// The order brands, seasons, statuses, colors, specs must match the pickLists array in
		// prepared().
		return new RecordSet[] { BrandHelper.getRecordSet(), SysCodeHelper.getRecordSet("SEASON"),
				SysCodeHelper.getRecordSet("PROD_STATUS"), ColorHelper.getRecordSet(),
				SpecHelper.getRecordSet() };
	}

	protected void prepared(Object data) throws Exception {
		RecordSet[] sets = (RecordSet[]) data;
		StorageDataSet[] pickLists = { brands, seasons, statuses, colors, specs };
		// sets[i] is loaded into pickLists[i], so this relies on prepareData having returned five
		// sets in the same order.
		for (int i = 0; i < pickLists.length; i++) {
			DataSetHelper.loadFromRecordSet(pickLists[i], sets[i]);
		}
	}
}
