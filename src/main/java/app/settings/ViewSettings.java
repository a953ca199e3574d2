package app.settings;

import app.model3.TrackInfo;

public class ViewSettings extends TrackInfo {
	public class Mode{
		public final static int MODE_IDLE = 0;
		public final static int MODE_RUNNING = 1;
		public final static int MODE_DONE = 2;
	}
	
	/**
	 * Holds one of the Mode constants. An unset field reads 0, which is MODE_IDLE.
	 */
	public int mode;
	public int position;
	/**
	 * New instances start visible and unselected.
	 */
	public boolean visible = true;
	public boolean selected = false;


	public int getMode() {
		return mode;
	}

	public int getPosition() {
		return position;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
