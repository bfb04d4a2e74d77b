package com.raldetia.authenticator;

/**
 * Started for a result by the agency app; MainActivity serves it through its instanceof checks.
 */
public class BridgeActivity extends MainActivity {}
