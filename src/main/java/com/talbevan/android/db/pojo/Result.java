/*
 * Holds an action result code, a result count, a map of per-id integer values and an average. The
 * constructor sets all four, and only avgValue has a setter. The caller's map is stored, not
 * copied, so later changes to it show through getResultValues.
 */
package com.talbevan.android.db.pojo;

import java.util.HashMap;

public class Result {

	private int actionResult;
	private int resultCount;
	private HashMap<Long, Integer> resultValues;
	private int avgValue;
	
	public Result(int actionResult, int resultCount, HashMap<Long, Integer> resultValues, int avgValue) {
		this.actionResult = actionResult;
		this.resultCount = resultCount;
		this.resultValues = resultValues;
		this.setAvgValue(avgValue);
	}
	public int getActionResult() {
		return actionResult;
	}
	public int getResultCount() {
		return resultCount;
	}
	public HashMap<Long, Integer> getResultValues() {
		return resultValues;
	}
  public int getAvgValue() {
    return avgValue;
  }
  public void setAvgValue(int avgValue) {
    this.avgValue = avgValue;
  }
	
}
