/*
 * Orders notices by comparing their orderBy values with compareTo.
 */
package com.talbevan.android.utility.comparator;

import com.talbevan.android.db.pojo.Notice;

import java.util.Comparator;

public class NoticesOrder implements Comparator<Notice> {

	@Override
	public int compare(Notice lhs, Notice rhs) {
		// Ascending by orderBy.
		return lhs.getOrderBy().compareTo(rhs.getOrderBy());
	}
}
