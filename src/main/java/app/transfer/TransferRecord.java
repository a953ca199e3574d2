package app.transfer;

/**
 * Mutable record for one file. path and name start null, and checked and visible start false.
 */
public class TransferRecord {
	public String path;
	public String name;
	public long length;

	/**
	 * An untyped code; this class gives its values no meaning.
	 */
	public int state;
	public boolean checked = false;
	public boolean visible = false;

	public long getLength() {
		return length;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public int getState() {
		return state;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setState(int state) {
		this.state = state;
	}
}
