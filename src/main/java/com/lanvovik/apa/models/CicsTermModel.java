package com.lanvovik.apa.models;

/**
 * Holds one CICS terminal id of the terminals table. item starts empty.
 */
public class CicsTermModel {

	public int counter;
	public String item = "";
	public String cicsterm;
	public boolean cicstermValid = true;

	public CicsTermModel(int counter, String cicsterm) {
		this.counter = counter;
		this.cicsterm = cicsterm;
	}

	public String getItem() {
		return item;
	}

	public String getCicsterm() {
		return cicsterm;
	}
}
