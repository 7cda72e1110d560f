package com.jalratro.crosslink.assistant.waiter;

import com.jalratro.crosslink.assistant.homeintf.DocCommentHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Comments on a document (DocCommentWaiter.add, listByDoc and remove as the comment frame calls
 * them): each new comment takes the document's next line, the document lists its comments, the
 * author removes one; a user without DOC_COMMENT_ADD cannot comment. Rolled back.
 */
public class DocCommentWaiterTest {

    @Test
    public void commentsAreNumberedPerDocument() throws Exception {
        // TxMode.COMMIT is given, but TxUnit.setRollback at the end of the block undoes both adds
        // and the remove.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocCommentHome comments = WaiterFactory.getWaiter(DocCommentHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            VariantHolder<Object> key = new VariantHolder<Object>();
            // Both adds share the key holder: add receives a key whose line is null, and
            // afterwards key.value holds the key it assigned, so after the second call it shows
            // the second comment's key.
            DocFixture.ok(m, comments.add(key("T990201"), comment(comments, "first"), key, null, m));
            DocFixture.ok(m, comments.add(key("T990201"), comment(comments, "second"), key, null, m));
            assertEquals(2, ((BigDecimal) ((Object[]) key.value)[3]).intValue());
            DocFixture.ok(m, comments.remove(new Object[] {"SLC", BigDecimal.ONE, "T990201", BigDecimal.ONE}, m));
            RecordSet list = list(comments);
            // Count and content are joined into one string, so a failure shows both: one row
            // should remain, and it should be the second comment.
            assertEquals("1 second", list.recordCount() + " " + list.getRecord(0).getField("CONTENT").getString());
            TxUnit.setRollback();
            return null;
        });
        ServerFixture.call(ServerFixture.session("USER_ID", new BigDecimal(990209), "OWNER_ID", Global.HQ_ID), TxMode.COMMIT,
                () -> {
            DocCommentHome comments = WaiterFactory.getWaiter(DocCommentHome.class);
            // An empty DeltaRecordSet is enough here, because only add's return value is checked.
            assertFalse(comments.add(key("T990201"), new DeltaRecordSet(), new VariantHolder<Object>(), null,
                    new VariantHolder<String>()));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * The line slot is null; add picks the line and returns the full key through its holder.
     */
    private static Object[] key(String docNum) {
        return new Object[] {"SLC", BigDecimal.ONE, docNum, null};
    }

    private static RecordSet list(DocCommentHome comments) throws Exception {
        VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> m = new VariantHolder<String>();
        // rows.value is read back after the call, so whatever record set listByDoc leaves in the
        // holder is returned.
        DocFixture.ok(m, comments.listByDoc("SLC", BigDecimal.ONE, "T990201", null, rows, m));
        return (RecordSet) rows.value;
    }

    private static Object comment(DocCommentHome comments, String content) throws Exception {
        RecordSet set = new TransientRecordSet();
        VariantHolder<Object> rows = new VariantHolder<Object>(set);
        // T990209 gets no comments in this test; the listing is called only for its effect on set
        // before the row is added, and its result and message are ignored.
        comments.listByDoc("SLC", BigDecimal.ONE, "T990209", null, rows, new VariantHolder<String>());
        DocFixture.row(set, "CONTENT", content);
        // The first delta of the set, the added CONTENT row, is what add receives as the new
        // comment.
        return DocFixture.deltas(set)[0];
    }
}
