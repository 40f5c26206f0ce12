/*
 * Builds its screen in code with no layout: a single ListView of titles. A tapped row's position
 * indexes the same class-name array to start that screen.
 */
package com.mivorio.dev842139.app997605;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.activity_000_classes by their
 * "<Class>_activity_title" strings and starts the one chosen. Up from a screen returns here.
 */
public class StartActivity extends Activity implements AdapterView.OnItemClickListener {

	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a field because onItemClick maps a row position back into it; titles[i] and
		// classNames[i] line up by index.
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		final String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			// Takes the part after the last dot, e.g. "a.b.Audio554615" gives "Audio554615". With
			// no dot, lastIndexOf gives -1 and the whole name is used.
			final String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
			// A class without its string resource makes getIdentifier give 0, and getString then
			// throws, so every listed class needs one.
			titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
		}
		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// setClassName with this context takes this app's package, so each entry must be a full
		// class name of an activity in it.
		startActivity(new Intent().setClassName(this, classNames[position]));
	}
}
