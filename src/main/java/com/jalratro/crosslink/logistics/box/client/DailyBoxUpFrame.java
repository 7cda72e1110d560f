/*
 * Sets up a BoxUpFrame for daily box-up by setting box reason "L", privilege id DAILY_BOX_UP and a
 * localized title after the super constructor runs.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.jalratro.econnect.DataModel;

public class DailyBoxUpFrame extends BoxUpFrame{
	
	public DailyBoxUpFrame(){
		
		super();
		
		boxReason = "L";
		privilegeId = "DAILY_BOX_UP";
		
		initDailyTitle();
	}
	
	private void initDailyTitle(){
		setTitle(DataModel.getDefault().getCaption("DAILY_BOX_UP"));
	}
	
}
