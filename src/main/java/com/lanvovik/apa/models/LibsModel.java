package com.lanvovik.apa.models;

/**
 * Holds one load library (or HFS directory) of the libraries table. item starts empty; a row that
 * is not valid shows a red light, or a yellow one when libLight is 2.
 */
public class LibsModel {

	public int counter;
	public String item = "";
	public String newLibs;
	public boolean isValid = true;
	public Integer libLight = 0;

	public LibsModel(int counter, String newLibs) {
		this.counter = counter;
		this.newLibs = newLibs;
	}

	public String toString() {
		return item;
	}
}
