/*
 * Exercises BarcodeRecyclePool through an RMI stub exactly as a remote screen would, on one
 * session whose context names the SA user and HQ owner. Every row the tests write has BC_TYPE
 * 'TST', and cleanUp deletes those rows after each test. list() turns barcodes into a filter tree
 * and sort list. flush() turns a record set's pending changes into a DeltaRecordSet. The reuse
 * test instead calls the waiter directly inside a server transaction.
 */
package com.jalratro.econnect.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalratro.crosslink.product.barcode.homeintf.BarcodeRecyclePoolHome;
import com.jalratro.crosslink.product.barcode.intf.BarcodeRecyclePool;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data layer under the first commit's BarcodeRecyclePoolWaiter, called through the wire as a
 * screen calls it: condition trees become SQL, rows load into record sets, and a record set's
 * changes travel as a DeltaRecordSet that ResolveHelper writes as INSERT, UPDATE and DELETE.
 */
public class BarcodeRecyclePoolWaiterTest {
	/**
	 * The stub and session are built once in setUp and shared by every test in the class.
	 */
	private static BarcodeRecyclePool pool;
	private static ClientSession session;

	@BeforeClass
	public static void setUp() throws Exception {
		// The arguments are topic name and value pairs, registered into the session's context.
		session = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ",
				"USER_CODE", "SA", "USER_NAME", "SA");
		pool = new RMIProxy(session).newStub(BarcodeRecyclePool.class);
	}

	@After
	public void cleanUp() throws Exception {
		// The delete runs on a plain JDBC connection, outside the server and its transactions. It
		// runs after every test, passed or failed.
		try (Connection c = ServerFixture.connect(); Statement s = c.createStatement()) {
			s.execute("DELETE FROM BC_RCY_POOL WHERE BC_TYPE = 'TST'");
		}
	}

	private RecordSet list(String... barcodes) throws Exception {
		// The AND root joins two leaves: BC_TYPE equal to 'TST', and BARCODE in the given list.
		ConditionTree tree = new ConditionTree(new ConditionJointNode("AND"));
		ConditionLeafNode type = new ConditionLeafNode("BC_TYPE", 22, "=");
		type.setString("TST");
		tree.addChildLast(tree.getRoot(), type);
		ConditionLeafNode codes = new ConditionLeafNode("BARCODE", 22, "IN");
		codes.setStringList(barcodes);
		tree.addChildLast(tree.getRoot(), codes);
		SortList sort = new SortList();
		// With this item, the tests expect rows in descending BARCODE order. For example, asking
		// for 0001 and 0003 returns 0003 first.
		sort.add(new SortItem("BARCODE", true));
		HashMap<String, Object> criteria = new HashMap<String, Object>();
		criteria.put("filter", tree);
		criteria.put("sort", sort);
		// The holder goes in with an empty TransientRecordSet, and the record set the call leaves
		// in the holder is what gets returned.
		VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
		VariantHolder<String> message = new VariantHolder<String>();
		boolean listed = pool.list(criteria, rows, message);
		// The server's message becomes the assertion text, so a failed list shows why it failed.
		assertTrue(message.value, listed);
		return (RecordSet) rows.value;
	}

	/**
	 * The codes are returned in record-set order, so the assertions also check the sort.
	 */
	private static String[] barcodes(RecordSet rs) {
		String[] codes = new String[rs.recordCount()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = rs.getRecord(i).getField("BARCODE").getString();
		}
		return codes;
	}

	private void flush(RecordSet changed) throws Exception {
		DeltaRecordSet delta = new DeltaRecordSet();
		// Only the changes recorded in the record set go into the delta. An unchanged, freshly
		// listed set sends nothing.
		RecordSetHelper.saveToDeltaRecordSet(changed, delta);
		VariantHolder<Object> result = new VariantHolder<Object>();
		VariantHolder<String> message = new VariantHolder<String>();
		boolean flushed = pool.flush(delta, result, message);
		assertTrue(message.value, flushed);
	}

	@Test
	public void addListModifyDelete() throws Exception {
		VariantHolder<Object> structure = new VariantHolder<Object>(new RecordSet());
		VariantHolder<String> message = new VariantHolder<String>();
		// getStructure fills the holder with an empty record set in the table's format. New rows
		// are appended to that set.
		assertTrue(pool.getStructure(structure, message));
		RecordSet added = (RecordSet) structure.value;
		for (String code : new String[] { "0001", "0002", "0003" }) {
			Record r = added.append();
			r.getField("BC_TYPE").setString("TST");
			r.getField("BC_PREF").setString("P1");
			r.getField("BARCODE").setString(code);
			// Each appended row is posted before the next append.
			added.post();
		}
		flush(added); // three inserts

		// 0009 was never inserted and 0002 is not asked for, so exactly two rows come back, in
		// descending order.
		RecordSet rows = list("0001", "0003", "0009");
		assertArrayEquals(new String[] { "0003", "0001" }, barcodes(rows));

		VariantHolder<Object> one = new VariantHolder<Object>(new TransientRecordSet());
		// The key is passed as type, prefix and barcode, in that order.
		assertTrue(pool.get(new Object[] { "TST", "P1", "0002" }, one, message));
		assertEquals(1, ((RecordSet) one.value).recordCount());
		// A missing key makes get return false, and the message joins the key's three parts with
		// colons.
		assertFalse(pool.get(new Object[] { "TST", "P1", "0009" }, one, message));
		assertEquals("Recycled barcode TST:P1:0009 does not exist.", message.value);

		// Record 0 is 0003 because of the descending sort, so its key becomes 0004 while record 1,
		// 0001, is deleted. After the flush, the listing of 0001 to 0004 is 0004 then 0002.
		rows.getRecord(0).getField("BARCODE").setString("0004"); // an update of the key
		rows.delete(1); // a delete of 0001
		flush(rows);
		assertArrayEquals(new String[] { "0004", "0002" }, barcodes(list("0001", "0002", "0003", "0004")));
	}

	@Test
	public void reuseTakesTheFirstCodesAndRemovesThem() throws Exception {
		RecordSet added = new RecordSet();
		VariantHolder<Object> structure = new VariantHolder<Object>(added);
		VariantHolder<String> message = new VariantHolder<String>();
		assertTrue(pool.getStructure(structure, message));
		added = (RecordSet) structure.value;
		// The codes are inserted out of order to show that reuse picks by code, not by insertion
		// order.
		for (String code : new String[] { "0005", "0003", "0004", "0001" }) {
			Record r = added.append();
			r.getField("BC_TYPE").setString("TST");
			r.getField("BC_PREF").setString("P2");
			r.getField("BARCODE").setString(code);
		}
		flush(added);
		// {TOP=n} limits the query; the closed statement is prepared again for the deletes.
		String[] taken = ServerFixture.call(session, TxMode.COMMIT,
				() -> WaiterFactory.getWaiter(BarcodeRecyclePoolHome.class).reuse("TST", "P2", 2));
		// reuse runs in a server transaction with COMMIT and returns the two lowest codes, 0001
		// and 0003. The listing then holds only 0005 and 0004, so the removal was committed.
		assertArrayEquals(new String[] { "0001", "0003" }, taken);
		assertArrayEquals(new String[] { "0005", "0004" }, barcodes(list("0001", "0003", "0004", "0005")));
	}
}
