package com.evletix.model;

/**
 * An entry of a detail tag list; SoftInfoActivity declares a list of them but never fills it.
 */
public class DetailItem {
}
