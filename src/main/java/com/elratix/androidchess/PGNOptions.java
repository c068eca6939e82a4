/*
 * Plain holder of three independent sets of switches, one each for viewing, importing and
 * exporting PGN. The fields are public and mutable and keep the defaults shown until a caller
 * overwrites them.
 */
package com.elratix.androidchess;

/** Options for showing, importing and exporting PGN. Callers fill them from the preferences. */
public class PGNOptions {
	public static class Viewer {
		public boolean variations = true;
		public boolean comments = true;
		public boolean nag = true;
		public boolean headers = false;
		public int pieceType = 1;
	}

	public static class Import {
		public boolean variations = true;
		public boolean comments = true;
		public boolean nag = true;
	}

	public static class Export {
		public boolean variations = true;
		public boolean comments = true;
		public boolean nag = true;
		public boolean playerAction = false;
		public boolean clockInfo = false;
	}

	public Viewer view = new Viewer();
	public Import imp = new Import();
	public Export exp = new Export();
}
