/*
 * Edits the colour table in a single-data-set frame: a code, a name and an RGB value chosen in a
 * colour dialog. The RGB value is stored as one number packing red, green and blue bytes, and a
 * table renderer unpacks it to paint each row's background. COLOR_CODE is both key and unique
 * column, and privileges come from the COLOR_VIEW, ADD, MODIFY and DELETE codes.
 */
package com.jalratro.crosslink.product.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.intf.Color;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.math.BigDecimal;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorFrame extends SingleDataSetFrame {
	public ColorFrame() {
		this.setBounds(0, 0, 500, 375);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every cell that falls back to the Object renderer is painted by ColorRenderer.
		listTable.setDefaultRenderer(Object.class, new ColorRenderer());
		pack();
	}

	/**
	 * Component initialization.
	 * 
	 * @throws Exception
	 */
	private void initComponents() throws Exception {
		Column column0 = new Column();
		column0.setVisible(0);
		column0.setModel("COLOR.COLOR_ID");
		Column column1 = new Column();
		column1.setHeaderForeground(java.awt.SystemColor.activeCaption);
		column1.setModel("COLOR.COLOR_CODE");
		Column column2 = new Column();
		column2.setModel("COLOR.COLOR_NAME");
		Column column3 = new Column();
		column3.setCustomEditable(true);
		column3
				.addColumnCustomEditListener(new DataSetColorColumnCustomEditListener());
		column3.setModel("COLOR.RGB_VAL");
		Column column4 = new Column();
		// COLOR_ID and DELETED are hidden, while COLOR_DISP is a read-only column of object type.
		column4.setEditable(false);
		column4.setModel("COLOR.COLOR_DISP");
		column4.setDataType(Variant.OBJECT);
		Column column5 = new Column();
		column5.setVisible(0);
		column5.setModel("COLOR.DELETED");
		dataSet.setColumns(new Column[] { column0, column1, column2, column3,
				column4, column5 });
		this.setTitle(DataModel.getDefault().getCaption("COLOR"));
		this.listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 25, listTable.getRowHeight() * 15));
	}

	/**
	 * Makes COLOR_CODE both the key and a unique column; returning null leaves nothing for a later
	 * step to apply.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = Color.class;
		this.keyColumns = new String[] { "COLOR_CODE" };
		this.uniqueColumns = new String[] { "COLOR_CODE" };
		return null;
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder vh = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "COLOR_VIEW",
				Global.UNKNOWN_ID, vh);
		this.canInsert = SysUserPaHelper.validate(null, "COLOR_ADD",
				Global.UNKNOWN_ID, vh);
		this.canModify = SysUserPaHelper.validate(null, "COLOR_MODIFY",
				Global.UNKNOWN_ID, vh);
		this.canDelete = SysUserPaHelper.validate(null, "COLOR_DELETE",
				Global.UNKNOWN_ID, vh);
	}

	/**
	 * Only COLOR_CODE is required; an empty code throws with listTable as the place to report the
	 * error.
	 */
	protected void validateData(ReadWriteRow row, ReadRow originalRow)
			throws Exception {
		if (row.getString("COLOR_CODE").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("COLOR_CODE"), listTable);
		}
	}

	private class DataSetColorColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			/*COLOR.RGB_VAL consists of 3 bytes, from left to right corresponds
			 * to red, green and blue. For the input 0xff0000, you'll see a
			 * red square in the color table and a big decimal value of
			 * 16711680 in the cell.*/

			java.awt.Color shownColor = javax.swing.JColorChooser
					.showDialog(ColorFrame.this, DataModel.getDefault()
							.getCaption("COLOR"), dataSet.isNull(column
							.getColumnName()) ? java.awt.Color.white
							: new java.awt.Color(dataSet.getBigDecimal(
									column.getColumnName()).intValue()));
			if (shownColor != null) {
				// Packs the bytes as red shifted 16, green shifted 8, and blue. For red 18, green
				// 52 and blue 86 that gives 1179648 + 13312 + 86 = 1193046.
				BigDecimal rgbVal = new BigDecimal(shownColor.getRed() << 16
						| shownColor.getGreen() << 8 | shownColor.getBlue());
				Variant v = new Variant();
				v.setBigDecimal(rgbVal);
				return v;
			}
			return null;
		}
	}

	private class ColorRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int col) {
			// The shared renderer component keeps any background set on it, so it is reset before
			// super runs. Otherwise a colour painted for one row would carry over into the next
			// cell drawn.
			setBackground(null);
			Component renderer = super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, col);
			Variant v = new Variant();
			dataSet.getVariant("RGB_VAL", row, v);
			// Selected rows keep the selection colour, and null values get no fill. Integer
			// division reverses the packing: 1193046 / 65536 gives red 18, (1193046 - 1179648) /
			// 256 gives green 52, and 13398 - 13312 gives blue 86.
			if (!isSelected && !v.isNull()) {
				int rgbVal = v.getBigDecimal().intValue();
				int red = rgbVal / 65536;
				int green = (rgbVal - 65536 * red) / 256;
				int blue = rgbVal - 65536 * red - 256 * green;
				renderer.setBackground(new java.awt.Color(red, green, blue));
			}
			return renderer;
		}
	}
}
