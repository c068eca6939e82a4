/*
 * Data holder for one setting row: image resource id, name and check value.
 */
package com.elratix.androidchess;

public class SettingDetailItem {
    public int	imageReource;
    public String	name;
    public int 	check;
}
