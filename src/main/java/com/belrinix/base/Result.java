/*
 * Holds one status line's values as strings, one field per tag from D04 to D20, readable only
 * through getters and filled from outside the class.
 */
package com.belrinix.base;

/**
 * A rack's status line ("/D04:1/D05:0/...") as JsonUtil parses it: one string per field.
 */
public class Result {
	/**
	 * A tag that was never set stays null, so a caller must check before parsing the value.
	 */
	private String D04;
	private String D05;
	private String D06;
	private String D07;
	private String D08;
	private String D09;
	private String D10;
	private String D11;
	private String D12;
	private String D13;
	private String D14;
	private String D15;
	private String D16;
	private String D17;
	private String D18;
	private String D19;
	private String D20;

	public String getD04() {
		return D04;
	}

	public String getD05() {
		return D05;
	}

	public String getD06() {
		return D06;
	}

	public String getD07() {
		return D07;
	}

	public String getD08() {
		return D08;
	}

	public String getD09() {
		return D09;
	}

	public String getD10() {
		return D10;
	}

	public String getD11() {
		return D11;
	}

	public String getD12() {
		return D12;
	}

	public String getD13() {
		return D13;
	}

	public String getD14() {
		return D14;
	}

	public String getD15() {
		return D15;
	}

	public String getD16() {
		return D16;
	}

	public String getD17() {
		return D17;
	}

	public String getD18() {
		return D18;
	}

	public String getD19() {
		return D19;
	}

	public String getD20() {
		return D20;
	}
}
