package com.talbevan.android.utility.comparator;

import com.talbevan.android.db.pojo.Notice;

import java.util.Comparator;

public class NoticesOrder implements Comparator<Notice> {

	@Override
	public int compare(Notice lhs, Notice rhs) {
		// Gives -1 only when lhs has the smaller orderBy, otherwise 0.
		return lhs.getOrderBy() < rhs.getOrderBy() ? -1 : 0;
	}
}
