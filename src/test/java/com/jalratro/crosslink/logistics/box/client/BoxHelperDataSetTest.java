/*
 * Checks BoxHelper.fillInDetail on an in-memory StorageDataSet and a two-line box RecordSet built
 * fresh for each test. Detail columns and box fields share the same names, so box values map
 * across by name; a TTL_QTY aggregate column sums QTY over all rows. Calls with false add box
 * quantities to matching product rows (inserting missing ones), calls with true subtract them and
 * delete rows that reach zero, and a column validator can abort the merge midway.
 */
package com.jalratro.crosslink.logistics.box.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

/** BoxHelper merges box contents into a detail data set row by row (locate, insert, post, delete). */
public class BoxHelperDataSetTest {
	/**
	 * Names shared by the detail columns and the box fields; TEXT become string columns/fields and
	 * NUMBERS become BigDecimal columns / number fields.
	 */
	private static final String[] TEXT = { "PROD_CODE", "PROD_CLS_CODE", "PROD_NAME", "EDITION", "SPEC_GRP_ID" };
	private static final String[] NUMBERS = { "PROD_ID", "PROD_CLS_ID", "QTY_DIGIT", "COLOR_ID", "SPEC_ID", "QTY" };

	private StorageDataSet detail;
	private RecordSet box;

	@Before
	public void setUp() {
		detail = new StorageDataSet();
		// One slot more than the named columns, filled below with the TTL_QTY aggregate.
		Column[] columns = new Column[TEXT.length + NUMBERS.length + 1];
		for (int i = 0; i < columns.length - 1; i++)
			columns[i] = i < TEXT.length ? new Column(TEXT[i], TEXT[i], Variant.STRING)
				: new Column(NUMBERS[i - TEXT.length], NUMBERS[i - TEXT.length], Variant.BIGDECIMAL);
		columns[columns.length - 1] = new Column("TTL_QTY", "TTL_QTY", Variant.BIGDECIMAL);
		// With no group columns (null), TTL_QTY holds the sum of QTY over every row; it is read
		// through whichever row is current.
		columns[columns.length - 1].setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		detail.setColumns(columns);
		detail.open();

		RecordFormat format = new RecordFormat("BOX_DTL");
		for (String name : TEXT)
			format.appendField(new RecordFieldFormat(name, name, RecordFieldFormat.STRING, 20, 0));
		for (String name : NUMBERS)
			format.appendField(new RecordFieldFormat(name, name, RecordFieldFormat.NUMBER, 12, 0));
		box = new RecordSet(format);
		// Two box lines: product 1 with quantity 2, product 2 with quantity 3.
		line(1, 2);
		line(2, 3);
	}

	/**
	 * Every numeric field, PROD_ID included, is first set to the product id, then QTY is
	 * overwritten; only PROD_CODE among the text fields is set, as "P" plus the id.
	 */
	private void line(int prodId, int qty) {
		Record r = box.append();
		for (String name : NUMBERS)
			r.getField(name).setNumber(BigDecimal.valueOf(prodId));
		r.getField("PROD_CODE").setString("P" + prodId);
		r.getField("QTY").setNumber(BigDecimal.valueOf(qty));
	}

	/**
	 * Locates the product's row by PROD_ID, failing the test when it is absent, and leaves the
	 * detail positioned on that row.
	 */
	private BigDecimal qtyOf(int prodId) {
		DataRow key = new DataRow(detail, "PROD_ID");
		key.setBigDecimal("PROD_ID", BigDecimal.valueOf(prodId));
		assertTrue(detail.locate(key, 32));
		return detail.getBigDecimal("QTY");
	}

	@Test
	public void boxesAddUpPerProductAndEmptiedRowsGo() throws Exception {
		// Adding the box twice gives product 1: 2+2=4 and product 2: 3+3=6, still two rows, with
		// TTL_QTY 10; the cursor ends on P2, the last line merged, and only the two first-time
		// rows count as inserted.
		BoxHelper.fillInDetail(box, false, detail, "QTY", null, null, null, null);
		BoxHelper.fillInDetail(box, false, detail, "QTY", null, null, null, null);
		assertEquals(2, detail.getRowCount());
		assertEquals(4, qtyOf(1).intValue());
		assertEquals(6, qtyOf(2).intValue());
		assertEquals(10, detail.getBigDecimal("TTL_QTY").intValue());
		assertEquals("P2", detail.getString("PROD_CODE"));
		DataSetView inserted = new DataSetView();
		detail.getInsertedRows(inserted);
		assertEquals(2, inserted.getRowCount());

		// Marks the current rows as no longer pending, so the deletes below show up as deleted
		// rows rather than dropped inserts.
		detail.resetPendingStatus(true);
		// Subtracting once gives 4-2=2 and 6-3=3, TTL_QTY 5; subtracting again brings both to 0
		// and both rows are deleted.
		BoxHelper.fillInDetail(box, true, detail, "QTY", null, null, null, null);
		assertEquals(5, detail.getBigDecimal("TTL_QTY").intValue());
		BoxHelper.fillInDetail(box, true, detail, "QTY", null, null, null, null);
		assertEquals(0, detail.getRowCount());
		assertEquals(0, detail.getBigDecimal("TTL_QTY").intValue());
		DataSetView deleted = new DataSetView();
		detail.getDeletedRows(deleted);
		assertEquals(2, deleted.getRowCount());
		assertTrue(detail.changesPending());
	}

	@Test
	public void aFractionalRemainderStays() throws Exception {
		BoxHelper.fillInDetail(box, false, detail, "QTY", null, null, null, null);
		// After adding 2 for product 1, only 1.5 is subtracted, leaving 0.5, while product 2 goes
		// 3-3=0 and its row is removed, hence one row.
		box.getRecord(0).getField("QTY").setNumber(new BigDecimal("1.5"));
		BoxHelper.fillInDetail(box, true, detail, "QTY", null, null, null, null);
		assertEquals(1, detail.getRowCount());
		assertEquals(0, new BigDecimal("0.5").compareTo(qtyOf(1)));
	}

	@Test
	public void aRefusedQuantityStopsTheMergeWithTheValidatorsMessage() throws Exception {
		// Refuses any QTY above 4 with the message "At most 4".
		detail.getColumn("QTY").addColumnChangeListener(new ColumnChangeAdapter() {
			public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
				if (value.getBigDecimal().intValue() > 4)
					throw new Exception("At most 4");
			}
		});
		// The first merge sets 2 and 3, both allowed; the second raises product 1 to 4 and then
		// tries 6 for product 2, which the validator refuses.
		BoxHelper.fillInDetail(box, false, detail, "QTY", null, null, null, null);
		try {
			BoxHelper.fillInDetail(box, false, detail, "QTY", null, null, null, null);
			fail("the validator should refuse 6");
		} catch (Exception e) {
			assertEquals("At most 4", e.getMessage());
		}
		// Cancels the refused edit; product 1 keeps its already-posted 4 and product 2 stays at 3.
		detail.cancel();
		assertEquals(4, qtyOf(1).intValue());
		assertEquals(3, qtyOf(2).intValue());
	}
}
