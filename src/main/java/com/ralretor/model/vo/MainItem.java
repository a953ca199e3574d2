/*
 * Holds a mutable record of two int ids and a boolean that marks whether an arrow is shown, filled
 * through the three-argument constructor or the setters.
 */
package com.ralretor.model.vo;

/**
 * @包名： com.ralretor.model.vo
 * @类名： MainItem
 * 
 */
public class MainItem
{
	private int icId;
	private int titleId;
	private boolean isArrowShow;


	/**
	 * Leaves both ids at zero and the arrow flag false until the setters are called.
	 */
	public MainItem() {
		super();
	}

	public MainItem(int icId, int titleId, boolean isArrowShow) {
		super();
		this.icId = icId;
		this.titleId = titleId;
		this.isArrowShow = isArrowShow;
	}

	public boolean isArrowShow()
	{
		return isArrowShow;
	}

	public void setArrowShow(boolean isArrowShow)
	{
		this.isArrowShow = isArrowShow;
	}

	public int getTitleId()
	{
		return titleId;
	}

	public void setTitleId(int titleId)
	{
		this.titleId = titleId;
	}

	public int getIcId()
	{
		return icId;
	}

	public void setIcId(int icId)
	{
		this.icId = icId;
	}

}
