/*
 * Keeps a long value's characters in one StringBuilder that can be cleared and overwritten in
 * place.
 */
package com.ellefen.jdbc.ddcloudbase;

/**
 * Growable storage for the characters of a long value.
 */
public class CharStore
{
    private final StringBuilder chars;

    public CharStore(int initialCapacity, ExceptionFactory exceptions)
    {
        this.chars = new StringBuilder(initialCapacity);
    }

    public void clear()
    {
        chars.setLength(0);
    }

    /**
     * Writes count chars at position, which is at most the current length.
     */
    public void write(long position, char[] source, int offset, int count)
    {
        int at = (int) position;
        // This overwrites rather than inserts: up to count existing chars from position are
        // removed first, so "abcdef" written with "XY" at 2 becomes "abXYef", and "XYZ" at 5 gives
        // "abcdeXYZ".
        chars.replace(at, Math.min(at + count, chars.length()), "");
        chars.insert(at, source, offset, count);
    }

    public long length()
    {
        return chars.length();
    }

    @Override
    public String toString()
    {
        return chars.toString();
    }
}
