/*
 * Checks the price columns of a document detail row and throws a DataSetException for a negative
 * value, with a message built from the column caption and the bound 0.
 */
package com.jalratro.crosslink.clientutil;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.econnect.DataModel;

import java.math.BigDecimal;
import java.text.MessageFormat;

public class DocChecker {
	public static void validatePrice(ReadWriteRow detailRow, String columnPrefix) throws DataSetException {
		// Checks the standard unit price, discount rate and final price columns under the given
		// prefix.
		validatePrice(detailRow, columnPrefix, "UNIT_PRICE", "DISC_RATE", "FNL_PRICE");
	}
	
	public static void validatePrice(ReadWriteRow detailRow, String columnPrefix,
			String UnitPriceColumn, String DiscountRateColumn,
			String FnlPriceColumn) throws DataSetException {
		for (String column : new String[]{UnitPriceColumn, DiscountRateColumn, FnlPriceColumn}) {
			// A null prefix uses the names as given, and a null name is skipped, so a caller can
			// pass null for a price it lacks; e.g. prefix ORG_ turns UNIT_PRICE into
			// ORG_UNIT_PRICE, and a name the row does not have is skipped too.
			if (column != null && columnPrefix != null) {
				column = columnPrefix + column;
			}
			if (column != null && detailRow.hasColumn(column) != null) {
				BigDecimal value = detailRow.getBigDecimal(column);
				
				// Zero is allowed and only negatives are rejected; an empty value passes.
				if (value != null && value.compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							detailRow.getColumn(column).getCaption(),
							0));
				}
			}
		}
	}
}
