/*
 * Mutable holder of three generic public values; the two-argument constructor leaves third null,
 * and the empty one leaves all null.
 */
package com.evdefen.android.apps.evdefen;

public class Triple<A, B, C> {
    public A first;
    public B second;
    public C third;

    public Triple(A a, B b) {
        this(a, b, null);
    }

    public Triple(A a, B b, C c) {
        this.first = a;
        this.second = b;
        this.third = c;
    }

    public Triple() {
    }
}
