// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import com.borland.dx.text.VariantFormatter;
import com.jalratro.econnect.DataModel;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One column of a data set: name, data type (a Variant constant), precision, scale, caption,
 * display settings for the data-aware controls, and what fills it: stored values (calc type 0),
 * a CalcFieldsListener (1), an aggregate (2) or a pick list lookup (3).
 */
public class Column implements Serializable, Cloneable, CalcType {
	private String columnName;
	private String model;
	private String caption;
	private int dataType;
	private int precision = -1;
	private int scale = -1;
	private int width;
	private int visible = 1;
	private boolean editable = true;
	private boolean readOnly;
	private boolean customEditable;
	private int calcType;
	private int preferredOrdinal = -1;
	private AggDescriptor agg;
	private PickListDescriptor pickList;
	private ItemListDescriptor itemList;
	private CharacterCase characterCase = CharacterCase.normal;
	private Color headerForeground;
	private String displayMask;
	private VariantFormatter formatter;
	private transient List<ColumnChangeListener> changeListeners = new ArrayList<>();
	private transient ColumnCustomEditListener customEditListener;
	transient StorageDataSet dataSet;
	int ordinal = -1;

	public Column() {
	}

	/** A column bound to the column model "TABLE.COLUMN" (see setModel). */
	public Column(String model) {
		setModel(model);
	}

	public Column(String columnName, String caption, int dataType) {
		this.columnName = columnName;
		this.caption = caption;
		this.dataType = dataType;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
		if (dataSet != null)
			dataSet.columnsChanged();
	}

	/**
	 * Binds the column to the dictionary's column model "TABLE.COLUMN": the column is named COLUMN
	 * unless it has a name, and takes the model's type, precision, scale and caption where they
	 * were not set on the column itself.
	 */
	public void setModel(String model) {
		this.model = model;
		if (columnName == null)
			setColumnName(model == null ? null : model.substring(model.lastIndexOf('.') + 1));
		DataModel.ColumnModel m = model == null ? null : DataModel.getDefault().getColumnModel(model);
		if (m != null) {
			if (dataType == 0)
				dataType = m.variantType;
			if (precision < 0)
				precision = m.precision;
			if (scale < 0)
				scale = m.scale;
			if (caption == null)
				caption = m.caption;
		}
	}

	public String getModel() {
		return model;
	}

	/** The caption, or the column name when none is set. */
	public String getCaption() {
		return caption != null ? caption : columnName;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	/** The display width in characters; 0 lets the controls choose from the precision. */
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/** TriStateProperty.FALSE (0) hides the column in tables, any other value shows it. */
	public int getVisible() {
		return visible;
	}

	/** Showing or hiding a column changes no value: only the bound controls hear of it (tables relayout). */
	public void setVisible(int visible) {
		this.visible = visible;
		if (dataSet != null)
			dataSet.fireDataChanged(DataChangeEvent.DATA_CHANGED, -1, true);
	}

	public boolean isEditable() {
		return editable;
	}

	/** Whether the user may edit the column in the controls (code may always set it). */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isCustomEditable() {
		return customEditable;
	}

	/** Whether the controls offer the custom edit (a button or a key) of this column. */
	public void setCustomEditable(boolean customEditable) {
		this.customEditable = customEditable;
	}

	public int getCalcType() {
		return calcType;
	}

	public void setCalcType(int calcType) {
		this.calcType = calcType;
	}

	public AggDescriptor getAgg() {
		return agg;
	}

	public void setAgg(AggDescriptor agg) {
		this.agg = agg;
		if (agg != null)
			calcType = AGGREGATE;
	}

	public PickListDescriptor getPickList() {
		return pickList;
	}

	public void setPickList(PickListDescriptor pickList) {
		this.pickList = pickList;
	}

	public ItemListDescriptor getItemList() {
		return itemList;
	}

	public void setItemList(ItemListDescriptor itemList) {
		this.itemList = itemList;
	}

	public CharacterCase getCharacterCase() {
		return characterCase;
	}

	public void setCharacterCase(CharacterCase characterCase) {
		this.characterCase = characterCase == null ? CharacterCase.normal : characterCase;
	}

	public Color getHeaderForeground() {
		return headerForeground;
	}

	public void setHeaderForeground(Color headerForeground) {
		this.headerForeground = headerForeground;
	}

	/** A DecimalFormat or SimpleDateFormat pattern for showing the values. */
	public String getDisplayMask() {
		return displayMask;
	}

	public void setDisplayMask(String displayMask) {
		this.displayMask = displayMask;
	}

	public VariantFormatter getFormatter() {
		return formatter;
	}

	public void setFormatter(VariantFormatter formatter) {
		this.formatter = formatter;
	}

	public int getPreferredOrdinal() {
		return preferredOrdinal;
	}

	/** The position the column wants in its data set; -1 keeps the order it was added in. */
	public void setPreferredOrdinal(int preferredOrdinal) {
		this.preferredOrdinal = preferredOrdinal;
	}

	/** The position of the column in its data set, -1 before it is added to one. */
	public int getOrdinal() {
		return ordinal;
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public void addColumnChangeListener(ColumnChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeColumnChangeListener(ColumnChangeListener listener) {
		changeListeners.remove(listener);
	}

	/** The column's change listener (one that tells all when several are added), or null. */
	public ColumnChangeListener getColumnChangeListener() {
		if (changeListeners.size() < 2)
			return changeListeners.isEmpty() ? null : changeListeners.get(0);
		final List<ColumnChangeListener> all = new ArrayList<>(changeListeners);
		return new ColumnChangeListener() {
			public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
				for (ColumnChangeListener l : all)
					l.validate(dataSet, column, value);
			}

			public void changed(DataSet dataSet, Column column, Variant value) {
				for (ColumnChangeListener l : all)
					l.changed(dataSet, column, value);
			}
		};
	}

	List<ColumnChangeListener> changeListeners() {
		return changeListeners;
	}

	/** Sets the custom editor; a column has at most one. */
	public void addColumnCustomEditListener(ColumnCustomEditListener listener) {
		customEditListener = listener;
	}

	public void removeColumnCustomEditListener(ColumnCustomEditListener listener) {
		if (customEditListener == listener)
			customEditListener = null;
	}

	public ColumnCustomEditListener getColumnCustomEditListener() {
		return customEditListener;
	}

	/** A copy of this column's settings and listeners, not yet in any data set. */
	public Column cloneColumn() {
		try {
			Column c = (Column) super.clone();
			c.changeListeners = new ArrayList<>(changeListeners);
			c.dataSet = null;
			c.ordinal = -1;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		changeListeners = new ArrayList<>();
	}

	@Override
	public String toString() {
		return columnName;
	}
}
