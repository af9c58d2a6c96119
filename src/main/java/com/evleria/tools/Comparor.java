/*
 * Zero means a and b rank equal; positive means b comes first.
 */
package com.evleria.tools;

/**
 * Order used by ArrayList.sort: negative when a comes before b.
 */
public interface Comparor {
	public int compare(Object a, Object b);
}
