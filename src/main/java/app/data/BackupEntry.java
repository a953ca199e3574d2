/*
 * Plain holder for a name, a path and a tag list, reachable as public fields or through accessors
 * that read and write them directly.
 */
package app.data;

import java.util.ArrayList;

public class BackupEntry {
	//名称
	public String name,path;
	//tag
	public ArrayList<String> tags;

	public String getName() {
		return name;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public String getPath() {
		return path;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	
}
