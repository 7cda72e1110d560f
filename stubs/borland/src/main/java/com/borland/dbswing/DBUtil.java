// Stand-in for Borland dbSwing: shared work of the data-aware controls, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** Formatting, parsing, pick lists and error display for the dbSwing controls. */
final class DBUtil {
	private static boolean handlerRegistered;

	private DBUtil() {
	}

	/** Registers, once, the exception listener that shows data set errors in a message dialog. */
	static synchronized void init() {
		if (handlerRegistered)
			return;
		handlerRegistered = true;
		DataSetException.addExceptionListener(e -> {
			Throwable t = e.getException();
			String message = t.getMessage() != null ? t.getMessage() : t.toString();
			if (GraphicsEnvironment.isHeadless())
				System.err.println(message);
			else {
				Component c = e.getComponent() instanceof Component ? (Component) e.getComponent() : null;
				// Raised by a screen itself (no control named): over a control showing the data set.
				for (Window w : e.getDataSet() != null ? Window.getWindows() : new Window[0])
					if (c == null && w.isShowing())
						c = boundControl(w, e.getDataSet());
				JOptionPane.showMessageDialog(c, message, title(c), JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/** A showing control under the container bound to the data set, or null. */
	static Component boundControl(Container container, DataSet dataSet) {
		for (Component c : container.getComponents()) {
			Component found = c instanceof DataSetAware && ((DataSetAware) c).getDataSet() == dataSet && c.isShowing() ? c
				: c instanceof Container ? boundControl((Container) c, dataSet) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** The title of the window a control is in (its internal frame's on a desktop), as the screens title their messages. */
	static String title(Component c) {
		for (; c != null; c = c.getParent())
			if (c instanceof JInternalFrame)
				return ((JInternalFrame) c).getTitle();
			else if (c instanceof Frame)
				return ((Frame) c).getTitle();
			else if (c instanceof Dialog)
				return ((Dialog) c).getTitle();
		return UIManager.getString("OptionPane.messageDialogTitle");
	}

	/** Shows an error raised by working on a data set through a control. */
	static void report(Component component, DataSet dataSet, Throwable t) {
		init();
		DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(dataSet, component, t));
	}

	/** The column of a control's binding, or null while it is incomplete. */
	static Column column(DataSet dataSet, String columnName) {
		return dataSet == null || columnName == null ? null : dataSet.hasColumn(columnName);
	}

	/** The current row's value of a column, as shown in a control. */
	static String text(DataSet dataSet, Column c) {
		if (dataSet.getRowCount() == 0)
			return "";
		Variant v = new Variant();
		dataSet.getVariant(c.getColumnName(), v);
		return format(c, v.getAsObject());
	}

	static boolean numeric(int type) {
		return type >= Variant.BYTE && type <= Variant.BIGDECIMAL;
	}

	/** A value as text: the column's formatter, its display mask, or the default for its type. */
	static String format(Column c, Object value) {
		int type = c.getDataType();
		VariantFormatter f = c.getFormatter();
		if (f != null) {
			Variant v = new Variant(type);
			v.setAsObject(value, type);
			return f.format(v);
		}
		if (value == null || value instanceof byte[])
			return "";
		String mask = c.getDisplayMask();
		if (value instanceof Number) {
			BigDecimal n = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
			if (mask != null)
				return new DecimalFormat(mask).format(n);
			return (c.getScale() >= 0 && type == Variant.BIGDECIMAL ? n.setScale(c.getScale(), RoundingMode.HALF_UP) : n)
				.toPlainString();
		}
		if (value instanceof java.util.Date)
			return new SimpleDateFormat(mask != null ? mask : pattern(value instanceof java.sql.Time ? Variant.TIME
				: value instanceof java.sql.Timestamp ? Variant.TIMESTAMP : Variant.DATE)).format(value);
		return value.toString();
	}

	static String pattern(int type) {
		return type == Variant.TIME ? "HH:mm:ss" : type == Variant.TIMESTAMP ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
	}

	/** Parses text into a value of the column's type (an empty text is null). */
	static Variant parse(Column c, String text) throws Exception {
		int type = c.getDataType();
		Variant v = new Variant(type);
		if (c.getFormatter() != null) {
			c.getFormatter().parse(text, v);
			return v;
		}
		String t = text == null ? "" : text.trim();
		if (t.isEmpty()) {
			v.setAssignedNull();
			return v;
		}
		if (numeric(type))
			try {
				v.setAsObject(new BigDecimal(t.replace(",", "")), type);
			} catch (NumberFormatException e) {
				throw new DataSetException("Not a valid number for " + c.getCaption() + ": " + t, e);
			}
		else if (type == Variant.DATE || type == Variant.TIMESTAMP || type == Variant.TIME)
			v.setAsObject(parseDate(t, type), type);
		else
			v.setAsObject(type == Variant.STRING ? c.getCharacterCase().apply(text) : t, type);
		return v;
	}

	/** Reads a date, time or timestamp in the usual forms (2024-03-01, 2024/3/1, 20240301, with a time). */
	static java.util.Date parseDate(String t, int type) throws ParseException {
		String s = t.replace('/', '-').replace('.', '-');
		if (s.matches("\\d{8}"))
			s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
		String[] patterns = type == Variant.TIME ? new String[] { "HH:mm:ss", "HH:mm" }
			: new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String p : patterns) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			java.util.Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length())
				return d;
		}
		throw new ParseException("Not a valid " + (type == Variant.TIME ? "time" : "date") + ": " + t, 0);
	}

	/**
	 * Puts typed text into the current row: through the pick list when the column has one (the
	 * text names a pick row by its display value), else parsed to the column's type. The data
	 * set runs its validation; its exceptions reach the caller.
	 */
	static void setText(DataSet dataSet, Column c, String text) throws Exception {
		PickListDescriptor p = c.getPickList();
		if (p != null && p.getPickListDataSet() != null) {
			String t = text == null ? "" : text.trim();
			List<String> items = pickItems(p);
			int row = -1;
			for (int i = 0; i < items.size() && row < 0; i++)
				if (items.get(i).equalsIgnoreCase(t))
					row = i;
			if (row >= 0 || t.isEmpty()) {
				pick(dataSet, c, row);
				return;
			}
			if (p.isEnforceIntegrity())
				throw new DataSetException("\"" + t + "\" is not in the list of " + c.getCaption() + ".");
		}
		if (c.getCalcType() == Column.NO_CALC)
			dataSet.setVariant(c.getColumnName(), parse(c, text));
	}

	/** The display texts of the pick list's rows, in row order. */
	static List<String> pickItems(PickListDescriptor p) {
		DataSet pick = p.getPickListDataSet();
		List<String> items = new ArrayList<>();
		Column display = pick.hasColumn(p.getLookupDisplayColumn());
		Variant v = new Variant();
		for (int i = 0; display != null && i < pick.getRowCount(); i++) {
			pick.getVariant(display.getOrdinal(), i, v);
			items.add(format(display, v.getAsObject()));
		}
		return items;
	}

	/**
	 * Copies pick row number row (or nulls for -1) into the current row: the pick list columns into
	 * the destination columns, and the display value into the column itself unless it is a lookup
	 * or a destination.
	 */
	static void pick(DataSet dataSet, Column c, int row) {
		PickListDescriptor p = c.getPickList();
		DataSet pick = p.getPickListDataSet();
		String[] dest = p.getDestinationColumns();
		boolean ownIsDest = false;
		Variant v = new Variant();
		for (int i = 0; dest != null && i < dest.length; i++) {
			if (row >= 0)
				pick.getVariant(p.getPickListColumns()[i], row, v);
			else
				v.setAssignedNull();
			dataSet.setVariant(dest[i], v);
			ownIsDest |= dest[i].equalsIgnoreCase(c.getColumnName());
		}
		if (!ownIsDest && c.getCalcType() == Column.NO_CALC && pick.hasColumn(p.getLookupDisplayColumn()) != null) {
			if (row >= 0)
				pick.getVariant(p.getLookupDisplayColumn(), row, v);
			else
				v.setAssignedNull();
			dataSet.setVariant(c.getColumnName(), v);
		}
	}
}
