package com.lamerman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the third-party file picker com.lamerman.FileDialog, which no registry serves,
 * written from MainActivity's use of it alone. It lists the folders and files under START_PATH,
 * opens a folder on a tap, goes up a level with "../", and returns RESULT_OK with RESULT_PATH set
 * to a tapped file or, with "Select", to the folder on show. Back returns RESULT_CANCELED.
 */
public class FileDialog extends ListActivity {
	public static final String START_PATH = "START_PATH", RESULT_PATH = "RESULT_PATH";
	
	File currentFolder;
	ArrayList<String> names = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Button selectBtn = new Button(this);
		selectBtn.setText("Select");
		selectBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWith(currentFolder);
			}
		});
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(selectBtn);
		layout.addView(list);
		setContentView(layout);
		
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		setListAdapter(adapter);
		showFolder(new File(getIntent().getStringExtra(START_PATH)));
	}
	
	void showFolder(File folder) {
		currentFolder = folder;
		setTitle(folder.getAbsolutePath());
		names.clear();
		if (folder.getParentFile() != null)
			names.add("../");
		String[] children = folder.list();
		if (children != null) {
			Arrays.sort(children);
			for (String name : children)
				names.add(new File(folder, name).isDirectory() ? name + "/" : name);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = names.get(position);
		File picked = name.equals("../") ? currentFolder.getParentFile() : new File(currentFolder, name);
		if (picked.isDirectory())
			showFolder(picked);
		else
			finishWith(picked);
	}
	
	void finishWith(File picked) {
		setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, picked.getAbsolutePath()));
		finish();
	}
}
