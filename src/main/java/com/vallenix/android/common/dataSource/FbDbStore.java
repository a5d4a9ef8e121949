package com.vallenix.android.common.dataSource;

/**
 * Base of the app's database store.
 */
public class FbDbStore {
}
