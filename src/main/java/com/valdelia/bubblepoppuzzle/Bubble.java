/*
 * Holds one bubble's grid column, pixel position, colour, image, check counter and deleted flag;
 * the copy constructor copies every field and shares the same Bitmap.
 */
package com.valdelia.bubblepoppuzzle;

import android.graphics.Bitmap;

public class Bubble {
	public int column;
	public float x;
	public float y;
	public int color;
	public Bitmap image;
	public int check;
	public boolean deleted;
	
	public Bubble(int column,int x, int y,int color,Bitmap image)
	{
		this.column = column;
		this.x = x;
		this.y = y;
		this.color = color;
		this.image = image;
		check = 0;
		deleted = false;
	}
	public Bubble(Bubble bubb){
		column = bubb.column;
		x = bubb.x;
		y = bubb.y;
		color = bubb.color;
		image = bubb.image;
		check = bubb.check;
		deleted = bubb.deleted;
	}
}
