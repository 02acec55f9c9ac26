package com.talbevan.android;

/**
 * Tablet variant, chosen when R.bool.isTablet is true.
 */
public class SettingsLandscape extends Settings
{
}
