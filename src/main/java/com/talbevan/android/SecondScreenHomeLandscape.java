/*
 * Subclass that adds nothing and behaves exactly like SecondScreenHome.
 */
package com.talbevan.android;

public class SecondScreenHomeLandscape extends SecondScreenHome{

}
