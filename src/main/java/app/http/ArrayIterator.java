/*
 * Adapts java.util.ArrayList contents to the iterator interfaces libbox expects. The outer class
 * yields strings and the nested class yields network interfaces. Each keeps a position cursor that
 * next() returns and then advances, and hasNext() compares that cursor with the list size. Callers
 * must check hasNext() before each next() to stay in range.
 */
package app.http;

import java.util.ArrayList;

import libbox.NetworkInterface;
import libbox.NetworkInterfaceIterator;
import libbox.StringIterator;

// Walks a list of strings for libbox.
public final class ArrayIterator implements StringIterator {
    /**
     * Index of the next element to return; it starts at 0 and only grows.
     */
    public int position;
    public final int kind;
    public final ArrayList items;

    public ArrayIterator(int kind, ArrayList items) {
        this.kind = kind;
        this.items = items;
    }

    @Override // libbox.StringIterator
    public boolean hasNext() {
        // Every kind value gives the same bound check, so kind does not change the result here.
        switch (this.kind) {
            case 0:
                return this.position < this.items.size();
            default:
                return this.position < this.items.size();
        }
    }

    @Override // libbox.StringIterator
    public int len() {
        // Reports the total list size, not the count left, so it does not shrink as next() is
        // called.
        return this.items.size();
    }

    @Override // libbox.StringIterator
    public String next() {
        int index = this.position;
        this.position = index + 1;
        // The cast is unchecked, so a non-String element throws ClassCastException. A call past
        // the end throws IndexOutOfBoundsException from ArrayList.get, after the cursor has
        // already moved.
        return (String) this.items.get(index);
    }

    // Walks a list of network interfaces for libbox.
    public static final class NetworkInterfaces implements NetworkInterfaceIterator {
        public int position;
        public final ArrayList items;

        public NetworkInterfaces(ArrayList items) {
            this.items = items;
        }

        @Override // libbox.NetworkInterfaceIterator
        public boolean hasNext() {
            return this.position < this.items.size();
        }

        @Override // libbox.NetworkInterfaceIterator
        public NetworkInterface next() {
            int index = this.position;
            this.position = index + 1;
            return (NetworkInterface) this.items.get(index);
        }
    }
}
