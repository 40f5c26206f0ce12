/*
 * Shows a playlist as rows in a RecyclerView. The adapter only reads the Playlist it holds, and
 * setPlaylist swaps that list for another. A null playlist counts as an empty list. The row layout
 * must hold views with ids title and description. The adapter is also the click and long-press
 * listener for each row and passes on the row's position.
 */
package com.mivorio.dev842139.app997605;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each (title and description), with the current track marked.
 * A tap on a row goes to the click listener, a long press opens the row's context menu through the
 * menu listener; both get the row's position.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	interface OnItemSelectedListener {
		void onPlaylistItemSelected(int position);
	}

	interface OnContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemSelectedListener clickListener;
	private final OnContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Null means no rows; onBindViewHolder is then never called, so it reads the list without a
	 * null check.
	 */
	private Playlist playlist;

	PlaylistAdapter(Context context, OnItemSelectedListener clickListener, OnContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Both the row count and the current entry may differ, so every row is rebound.
		notifyDataSetChanged();
	}

	/**
	 * Gives null for a missing list or an out-of-range position, such as -1.
	 */
	Object getItem(int position) {
		return playlist != null && position >= 0 && position < playlist.size() ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Marks only the current entry; with no entry current (-1), no row is activated.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title);
			description = row.findViewById(R.id.description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row awaits layout,
			// and the listener gets that value unchecked.
			clickListener.onPlaylistItemSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
