package com.obvavia;

/** Holds a value that a called method may replace. */
public class PassByRef<T> {
	public T value;
}
