/*
 * Checked exception that carries only a message, which its single constructor passes to Exception.
 */
package com.talbevan.android.utility.pdfview;

public class ApplicationException extends Exception {

	private static final long serialVersionUID = 3168318522532680977L;

	public ApplicationException(String msg) {
		super(msg);
	}
}
