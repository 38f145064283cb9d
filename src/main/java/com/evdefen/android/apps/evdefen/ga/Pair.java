/*
 * Both fields are final and public: they are read directly and fixed at construction.
 */
package com.evdefen.android.apps.evdefen.ga;

/**
 * Two values held together.
 */
public class Pair<A, B> {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
