/*
 * Mutable holder of four generic values in public fields; the no-argument constructor leaves all
 * four null.
 */
package com.evdefen.android.apps.evdefen;

public class Quad<A, B, C, D> {
    public A first;
    public B second;
    public C third;
    public D fourth;

    public Quad(A a, B b, C c, D d) {
        this.first = a;
        this.second = b;
        this.third = c;
        this.fourth = d;
    }

    public Quad() {
    }
}
