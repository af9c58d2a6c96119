/*
 * Plain holder pairing an int position with an int value.
 */
package com.evleria.traffic.service;

class ValueSet {
	public int pos;
	public int value;
}
