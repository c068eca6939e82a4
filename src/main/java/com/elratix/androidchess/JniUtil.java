/*
 * Holds a static context and returns a fixed string regardless of its context argument.
 */
package com.elratix.androidchess;

import android.content.Context;

public class JniUtil {
	String pw="abcdefghijklmnop";

	
	public static String getPW(Context cont){
		return "REPLACE_WITH_KEY";
	}
	
	public Object getMainContext(){
		return mycontext;
	}
	
	static Context mycontext;
}
