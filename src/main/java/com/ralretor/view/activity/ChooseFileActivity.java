/*
 * Runs a file browser that starts at the storage root and lists folders plus xls, vcf and csv
 * files filtered by the types extra. Choosing a file whose name ends with one of those types
 * returns its path as the result. Choosing a folder rebuilds files in place for the new path.
 * Below the root, a back entry at position 0 moves up to the parent folder.
 */
package com.ralretor.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.model.ObjSort;
import com.ralretor.model.vo.VoFile;
import com.ralretor.utils.FileUtil;
import com.ralretor.view.adapter.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ChooseFileActivity extends Activity
{
	private TextView tvTitle;
	private ImageButton ibBack;
	private ListView lvFile;
	private ArrayList<VoFile> files;
	private FileUtil fileUtil = new FileUtil();
	private String curPath;
	private FileListAdapter adapter;
	/**
	 * Filename suffixes from the launching intent. They filter the listing and decide which
	 * clicked files can be returned.
	 */
	private String[] types;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.choose_file);
		this.initView();
		this.initListView();
	}
	
	private void initView()
	{
		// The extra is read before initListView runs, because both the listing and the click check
		// use it.
		types = this.getIntent().getStringArrayExtra("types");
		ibBack = (ImageButton)this.findViewById(R.id.ib_back);
		ibBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ChooseFileActivity.this.finish();
			}
		});
		
		tvTitle = (TextView)this.findViewById(R.id.tv_title);
		tvTitle.setHorizontallyScrolling(true);
		tvTitle.setFocusable(true);
	}
	
	private void initListView()
	{
		lvFile = (ListView)this.findViewById(R.id.lv_file);
		curPath = fileUtil.getSdCardRoot();
		tvTitle.setText(curPath);
		ArrayList<File> list = fileUtil.getSdUseableFiles(curPath, types);
		System.out.println("list.size()--->" + list.size());
		files = new ArrayList<VoFile>();
		File file;
		System.out.println();
		// Folders get VoFile code 0, and xls, vcf and csv files get codes 1, 2 and 4. Other files
		// returned by the listing are dropped.
		for (Iterator<File> it = list.iterator(); it.hasNext(); )
		{
			file = it.next();
			if (file.isDirectory())
			{
				this.files.add(new VoFile(0, file.getName()));
			}
			else if (file.isFile())
			{
				if (file.getName().endsWith(".xls"))
					this.files.add(new VoFile(1, file.getName()));
				else if (file.getName().endsWith(".vcf"))
					this.files.add(new VoFile(2, file.getName()));
				else if (file.getName().endsWith(".csv"))
					this.files.add(new VoFile(4, file.getName()));
			}
		}
		System.out.println("files.size()--->" + files.size());
		files = ObjSort.sortFiles(files);
		adapter = new FileListAdapter(this, files);
		lvFile.setAdapter(adapter);
		lvFile.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				System.out.println("curPath +  files.get(position)--->" + curPath + files.get(position).getName());
				// curPath ends with a separator, so joining it with a row name gives the full path
				// of that row.
				File f = new File(curPath + files.get(position).getName());
				if (f.isFile())
				{
					// A matching file ends the activity with its path. A file with no matching
					// suffix returns without navigating.
					for (String type : types)
					{
						if (f.getName().endsWith(type))
						{
							Intent intent = new Intent();
							intent.putExtra("path", f.getPath());
							ChooseFileActivity.this.setResult(RESULT_OK, intent);
							ChooseFileActivity.this.finish();
							System.out.println("curPath--->" + curPath);
							break;
						}
					}
					return;
				}
				// The root listing has no back entry, so every position there is a real folder.
				if (curPath.equals(fileUtil.getSdCardRoot()))
				{
					System.out.println("root");
					curPath += files.get(position).getName() + File.separator;
					files.clear();
				}
				else
				{
					System.out.println("not root");
					// Below the root, position 0 is the back entry. The parent of the current path
					// plus a separator becomes the new path, so "/x/a/b/" becomes "/x/a/".
					if (position == 0)
					{
						File file = new File(curPath);
						curPath = file.getParent() + File.separator;
						files.clear();
					}
					else
					{
						System.out.println("curPath + files.get(position).getName()--->" + curPath + files.get(position).getName());
						curPath += files.get(position).getName() + File.separator;
						files.clear();
					}
				}

				tvTitle.setText(curPath);
				System.out.println("curPath--->" + curPath);
				ArrayList<File> curList = fileUtil.getSdUseableFiles(curPath, types);

				File file;
				for (Iterator<File> it = curList.iterator(); it.hasNext(); )
				{
					file = it.next();
					if (file.isDirectory())
					{
						files.add(new VoFile(0, file.getName()));
					}
					else if (file.isFile())
					{
						if (file.getName().endsWith(".xls"))
							files.add(new VoFile(1, file.getName()));
						else if (file.getName().endsWith(".vcf"))
							files.add(new VoFile(2, file.getName()));
						else if (file.getName().endsWith(".csv"))
							files.add(new VoFile(4, file.getName()));
					}
				}
				files = ObjSort.sortFiles(files);

				// The back entry is added after sorting so it stays first, and only below the
				// root, matching the position 0 check above.
				if (!curPath.equals(fileUtil.getSdCardRoot()))
					files.add(0, new VoFile(3, "返回"));
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU)
			return true;
		else
			return super.dispatchKeyEvent(event);
	}
}
