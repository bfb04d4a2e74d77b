package com.raldetia.authenticator;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The library's scanner screen, declared with fullSensor so it follows the phone's rotation.
 */
public class SetupQrCaptureActivity extends CaptureActivity {}
