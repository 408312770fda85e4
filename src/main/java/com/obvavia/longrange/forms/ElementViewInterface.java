package com.obvavia.longrange.forms;

/** The outer view of an element, which knows its element. */
public interface ElementViewInterface {
	LRElement getOwner();
}
