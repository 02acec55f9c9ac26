package com.talbevan.android;

/**
 * Phone variant, chosen when R.bool.isTablet is false.
 */
public class SettingsPortrait extends Settings
{
}
