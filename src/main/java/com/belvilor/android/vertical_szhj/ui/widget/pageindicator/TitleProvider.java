/*
 * Supplies the title shown for the page at a given position.
 */
package com.belvilor.android.vertical_szhj.ui.widget.pageindicator;

public interface TitleProvider {
	String getTitle(int position);
}
