/*
 * Plain data holder for one media file, with public fields mirrored by getters and setters, so
 * values can be read or written either way; the two flags start false and index starts at 0.
 */
package media;

public class MediaItem 
{
	/**
	 * isSelected and isChecked are independent; setting one never changes the other.
	 */
	public boolean isSelected = false;
	public boolean isChecked = false;
	public String name;
	public String path;
	public String mimeType;
	public String title;
	/**
	 * Held as a long, so values beyond the int range fit.
	 */
	public long length;
	public String thumbUrl;
	/**
	 * Kept as a plain name rather than a reference to an AlbumItem.
	 */
	public String albumName;
	public int index;

	public int getIndex() 
	{
		return index;
	}
	public long getLength() 
	{
		return length;
	}
	public String getThumbUrl() 
	{
		return thumbUrl;
	}
	public String getTitle() 
	{
		return title;
	}
	public String getMimeType() 
	{
		return mimeType;
	}
	public String getName() 
	{
		return name;
	}
	public String getPath() 
	{
		return path;
	}
	public String getAlbumName() 
	{
		return albumName;
	}
	public boolean isChecked() 
	{
		return isChecked;
	}
	public boolean isSelected() 
	{
		return isSelected;
	}
	public void setIndex(int index) 
	{
		this.index = index;
	}
	public void setLength(long length) 
	{
		this.length = length;
	}
	public void setThumbUrl(String thumbUrl) 
	{
		this.thumbUrl = thumbUrl;
	}
	public void setTitle(String title) 
	{
		this.title = title;
	}
	public void setMimeType(String mimeType) 
	{
		this.mimeType = mimeType;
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
	public void setPath(String path) 
	{
		this.path = path;
	}
	public void setAlbumName(String albumName) 
	{
		this.albumName = albumName;
	}
}
