/*
 * Marker interface that adds nothing to MarketFeedbackNote.
 */
package com.jalratro.crosslink.retail.information.homeintf;

import com.jalratro.crosslink.retail.information.intf.MarketFeedbackNote;

public interface MarketFeedbackNoteHome extends MarketFeedbackNote {
    
}
