/*
 * Adds nothing of its own; carries exactly the InternalFairBallot methods.
 */
package com.jalratro.crosslink.internalbusiness.fair.homeintf;

import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFairBallot;

public interface InternalFairBallotHome extends InternalFairBallot {
}
