/*
 * Flattens sections into one list for ListView, where each section takes getCountForSection + 1
 * rows and the first of them is its header. The final BaseAdapter methods turn a flat position
 * into a section and an index within it by walking the sections from 0, which costs one pass over
 * the sections per call. They then hand off to the abstract per-section methods. The two view
 * types keep header and item views in separate recycling pools.
 */
package com.belvilor.android.vertical_szhj.ui.widget.pinnedlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of sections, each a header row followed by its item rows. Flat list positions run
 * header 0, items of section 0, header 1, items of section 1, ...
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public final int getCount() {
		// Sections of 2 and 3 items give 3 + 4 = 7 rows.
		int count = 0;
		for (int s = 0; s < getSectionCount(); s++) {
			count += getCountForSection(s) + 1;
		}
		return count;
	}

	/**
	 * Section of a flat position.
	 */
	public final int getSectionForPosition(int position) {
		int start = 0;
		for (int s = 0; s < getSectionCount(); s++) {
			// start is the first flat position after section s. With section sizes 2 and 3,
			// position 2 gives start 3 and section 0, and position 3 gives start 7 and section 1.
			start += getCountForSection(s) + 1;
			if (position < start) {
				return s;
			}
		}
		// A position past the end maps to the last section; with no sections this is -1.
		return getSectionCount() - 1;
	}

	/**
	 * Index within its section of a flat position; -1 for a header.
	 */
	public int getPositionInSectionForPosition(int position) {
		int start = 0;
		for (int s = 0; s < getSectionCount(); s++) {
			int size = getCountForSection(s) + 1;
			if (position < start + size) {
				// With sizes 2 and 3, position 3 falls in section 1 (start 3, size 4) and gives 3
				// - 3 - 1 = -1, the header; position 5 gives 1.
				return position - start - 1;
			}
			start += size;
		}
		// A position at or past the total also yields -1, so isSectionHeader is true for it.
		return -1;
	}

	public final boolean isSectionHeader(int position) {
		return getPositionInSectionForPosition(position) == -1;
	}

	@Override
	public final Object getItem(int position) {
		return isSectionHeader(position) ? null
				: getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public final long getItemId(int position) {
		// Header rows report id -1.
		return isSectionHeader(position) ? -1
				: getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
	}

	@Override
	public final int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public final int getViewTypeCount() {
		// Must match the two TYPE constants, since ListView needs every view type below this
		// count.
		return 2;
	}
}
