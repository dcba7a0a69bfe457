package com.weltania.android.data;

/**
 * Data of /info/identify_set. The SDK only keeps it; no field is read.
 */
public class BRIDResult {
}
