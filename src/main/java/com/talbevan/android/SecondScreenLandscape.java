/*
 * Subclass that adds nothing and behaves exactly like SecondScreen.
 */
package com.talbevan.android;

public class SecondScreenLandscape extends SecondScreen{

}
