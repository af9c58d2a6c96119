/*
 * Plain holder for one decoded location entry; speed defaults to -1.
 */
package com.evleria.maplet.trafinfo;

class TIDataCell
{
	int loccode;
	int evtcode;
	int speed;
	int range;
	byte dir;
	
	TIDataCell()
	{
		speed = -1;
	}
}
