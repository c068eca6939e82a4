/*
 * Shared helpers for the chess screens: a font loaded once from assets, timestamp formatting, a
 * minimal PGN header around a FEN position, a split at the first delimiter, and two locale-aware
 * sorts. sortStringArray builds on componentArrayForString. It takes a sort key from each path's
 * file name, tags the key with the item's original index, collates the tagged strings and rebuilds
 * the list from those indices. initialize must be called with a context before getChessFont
 * returns a font.
 */
package com.elratix.androidchess.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.elratix.androidchess.MyApplication;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChessUtils {
    /**
     * Null until initialize loads the font.
     */
    private Typeface typeFace;
    private static ChessUtils ourInstance = new ChessUtils();

    public static ChessUtils getInstance() {
        return ourInstance;
    }

    private ChessUtils() {

    }

    public void initialize(Context c) {
        typeFace = Typeface.createFromAsset(c.getAssets(), "fonts/showcard.otf");
    }

    public Typeface getChessFont() {
        return typeFace;
    }

    /**
     * Uses the 24-hour clock in the device's default time zone; a new formatter on each call means
     * callers share no formatter state.
     */
    public String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * The Date tag carries the timestamp from getTime, time included. The closing "*" is the PGN
     * termination marker for an unknown result, so the move text is empty and play starts from the
     * given FEN.
     */
    public String buildPgnWithFen(String fen) {
        StringBuilder builder = new StringBuilder(0);
        builder.append("[Event \"Chess Way\"]\n");
        builder.append("[Site \"No Site\"]\n");

        Date date = new Date();
        String dateStr = getTime(date);
        builder.append(String.format("[Date \"%s\"]\n", dateStr));
        builder.append("[Round \"1\"]\n");
        builder.append("[White \"Player\"]\n");
        builder.append("[Black \"Computer\"]\n");
        builder.append(String.format("[FEN \"%s\"]\n", fen));

        builder.append("*");

        String ret = builder.toString();
        Global.DLog(ret);

        return ret;
    }

    /**
     * Cuts only at the first delimiter, so "a---b---c" with "---" gives ["a", "b---c"], and text
     * without the delimiter gives a one-item list. An empty delimiter matches at 0 and gives ["",
     * text].
     */
    public ArrayList<String> componentArrayForString(String text, String delimiter) {


        ArrayList<String> array = new ArrayList<String>();

        int index = text.indexOf(delimiter);
        if (index == -1) {
            array.add(text);
        } else {
            String first = text.substring(0, index);

            String second = text.substring( index + delimiter.length(), text.length());

            array.add(first);
            array.add(second);
        }

        return array;
    }

    /**
     * Sorts the given list in place and returns the same list; a null or empty list is returned
     * unchanged.
     */
    public ArrayList<String> realSortStringArray(ArrayList<String> array) {
        if (array != null && array.size() > 0) {
            // Simplified and traditional Chinese sort with Chinese collation; any other locale
            // sorts with English collation.
            Locale locale = MyApplication.getAppContext().getResources().getConfiguration().locale;
            if (Locale.SIMPLIFIED_CHINESE.equals(locale) || Locale.TRADITIONAL_CHINESE.equals(locale)) {
                Comparator cmp = Collator.getInstance(Locale.CHINA);
                Collections.sort(array, cmp);
            } else {

                Comparator cmp = Collator.getInstance(Locale.ENGLISH);
                Collections.sort(array, cmp);
            }
        }

        return array;
    }
    /**
     * Keeps a copy of the original entries, because the input list is cleared and then refilled
     * from it by index.
     */
    public ArrayList<String> sortStringArray(ArrayList<String> array) {
        // 先存放原数组
        ArrayList<String> newArray = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            newArray.add(array.get(i));
        }
        Locale locale = MyApplication.getAppContext().getResources().getConfiguration().locale;

        ArrayList<String> tempArray = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            String path = array.get(i);
            path = FileUtils.getInstance().extractFileNameFromPath(path);
            ArrayList<String> parts = ChessUtils.getInstance().componentArrayForString(path, "---");
            if(parts.size() <= 0) {
                return array;
            }


            String sortKey;
            // In Chinese locales the key is the part before the first "---". Elsewhere it is the
            // part after it, or the whole name when there is none: at index 2, the name "A---B"
            // gives the key "B" and the entry "B---2".
            if (Locale.SIMPLIFIED_CHINESE.equals(locale) || Locale.TRADITIONAL_CHINESE.equals(locale)) {
                sortKey = parts.get(0);
            } else {
                if (parts.size() == 1) {
                    sortKey = parts.get(0);
                } else {
                    sortKey = parts.get(1);
                }
            }
            tempArray.add( sortKey + "---" + i);
        }

        // The whole tagged strings are collated, so entries with equal keys are ordered by their
        // index digits compared as text.
        if(Locale.SIMPLIFIED_CHINESE.equals(locale) || Locale.TRADITIONAL_CHINESE.equals(locale)) {
            Comparator cmp = Collator.getInstance(Locale.CHINA);
            Collections.sort(tempArray, cmp);
        } else {
            Comparator cmp = Collator.getInstance(Locale.ENGLISH);
            Collections.sort(tempArray, cmp);
        }

        array.clear();
        for (int i = 0; i < tempArray.size(); i++) {
            String entry = tempArray.get(i);

            // The key can itself contain "---", so the index is read after the last one:
            // "B---C---2" yields "2".
            int index = entry.lastIndexOf("---");
            index += 3;
            String num = entry.substring(index, entry.length());
            int n = Integer.parseInt(num);
            array.add(newArray.get(n));
        }
        return array;
    }




}
