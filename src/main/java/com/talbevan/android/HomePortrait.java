/*
 * Inherits Home unchanged; notifications open this variant when the isTablet resource is false.
 */
package com.talbevan.android;

public class HomePortrait extends Home
{
}
