/*
 * Holds two values side by side in final fields, each set once by the constructor.
 */
package com.jalnolix.stylevision.fopserver;

/** Two values held together. */
class Pair<A, B>
{
    public final A v1;
    public final B v2;

    Pair(A v1, B v2)
    {
        this.v1 = v1;
        this.v2 = v2;
    }
}
