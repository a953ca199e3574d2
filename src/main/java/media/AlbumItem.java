/*
 * Plain data holder for one album: its name, cover image path and media items, plus separate
 * selected and checked flags that both start false.
 */
package media;

import java.util.ArrayList;

public class AlbumItem 
{
	public boolean isSelected = false;
	public boolean isChecked = false;
	public String name;
	public String coverPath;
	/**
	 * Stored by reference; setItems keeps the caller's list, so later changes to that list show
	 * here.
	 */
	public ArrayList<MediaItem> items;
	
	public ArrayList<MediaItem> getItems() 
	{
		return items;
	}
	public String getName() 
	{
		return name;
	}
	public String getCoverPath() 
	{
		return coverPath;
	}
	public boolean isChecked() 
	{
		return isChecked;
	}
	public boolean isSelected() 
	{
		return isSelected;
	}
	public void setItems(ArrayList<MediaItem> items) 
	{
		this.items = items;
	}
	public void setName(String name) 
	{
		this.name = name;
	}
	public void setChecked(boolean isChecked) 
	{
		this.isChecked = isChecked;
	}
	public void setSelected(boolean isSelected) 
	{
		this.isSelected = isSelected;
	}
	public void setCoverPath(String coverPath) 
	{
		this.coverPath = coverPath;
	}
}
