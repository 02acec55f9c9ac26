/*
 * Adds nothing to FidelityHome; the same activity under another class.
 */
package com.talbevan.android;

public class FidelityHomePortrait extends FidelityHome {

}
