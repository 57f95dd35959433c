/*
 * The QR scanner screen that startScan names: zxing's capture screen, held in portrait by the
 * manifest.
 */
package com.valvavel.mobile;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class PortraitCaptureActivity extends CaptureActivity {
}
