/*
 * A subtype of EditPGN that adds no members; all behaviour is inherited.
 */
package com.elratix.androidchess.activities;

public class EditPGNSave extends EditPGN {
}
