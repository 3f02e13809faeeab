/*
 * Plain data record for another app: label, description, icon URL, store link and package name.
 */
package com.melvarex.model;

public class AssociatedApplication
{
    public String description;
    public String iconURL;
    public String label;
    public String linkInStore;
    public String packageName;
}
