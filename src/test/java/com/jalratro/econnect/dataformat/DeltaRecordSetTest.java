package com.jalratro.econnect.dataformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** An added entry inserted without a record holds an empty record of the set's format. */
public class DeltaRecordSetTest {

    @Test
    public void insertWithoutRecordAddsAnEmptyRecord() {
        DeltaRecordSet set = new DeltaRecordSet(new RecordFormat("@"));
        Record r = set.insert(null, 0);
        assertEquals(set.getFormat(), r.getFormat());
        assertEquals(1, set.getState(0));
        assertNull(set.getOldRecord(0));
    }
}
