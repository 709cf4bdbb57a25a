package com.lanvovik.apa.models;

/**
 * Holds one CICS transaction id of the transactions table. item starts empty.
 */
public class CicsTranModel {

	public int counter;
	public String item = "";
	public String cicstran;
	public boolean cicstranValid = true;

	public CicsTranModel(int counter, String cicstran) {
		this.counter = counter;
		this.cicstran = cicstran;
	}

	public String getItem() {
		return item;
	}

	public String getCicstran() {
		return cicstran;
	}
}
