package com.talbevan.android.db.pojo;

/**
 * VoteResponse (Pojo per la gestione piu specifica del valore restituito dopo il click su uno dei like)
 * 
 */
public class VoteResponse {
	
	/**
	 * Descrizione dell'esito
	 */
	private String notice=null;
	
	/**
	 * Costante che fornisce una descrizione dell'esito che esclude l'esito ok
	 */
	private int actionResult;

	/**
	 * Starts null and stays null until setNotice is called.
	 */
	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	/**
	 * Per the field comment, the code never denotes the ok outcome.
	 */
	public int getActionResult() {
		return actionResult;
	}

	public void setActionResult(int actionResult) {
		this.actionResult = actionResult;
	}
	
	

}
