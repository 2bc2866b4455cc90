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
	
	public Bubble(int co,int xx, int yy,int col,Bitmap i)
	{
		column = co;
		x = xx;
		y = yy;
		color = col;
		image = i;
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
