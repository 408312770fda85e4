package com.obvavia;

/** An object holding resources that are given back by dispose. */
public interface Disposable {
	void dispose();
}
