/*
 * Shows the raw licenses resource inside the license_layout container, one auto-sized TextView per
 * line. onClick finishes the activity for whichever view calls it.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OpenSourceActivity extends Activity {

    private static final String TAG = "==LicenseActivity==";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_oss);

        setLicenseStringView();
    }

    /**
     * Click.
     * 
     * @param view
     *            View.
     */
    public void onClick(View view) {
        finish();
    }

    /**
     * SetLicenseStringView
     */
    private void setLicenseStringView() {
        LinearLayout layout = findViewById(R.id.license_layout);
        InputStream inputStream = getResources().openRawResource(R.raw.licenses);
        // InputStreamReader without a charset uses the platform default, which is UTF-8 on
        // Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line;
            // Blank lines still become empty TextViews, which keeps the file's spacing.
            while ((line = reader.readLine()) != null) {
                TextView textView = new TextView(this);
                textView.setText(line);
                TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } catch (IOException e) {
            // A read error stops at the failing line; lines already added stay on screen.
            WISPrLog.e(TAG, "IO Exception while trying to read license file", e);
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped reader and stream, so the
                // close below acts on an already closed stream.
                reader.close();
            } catch (IOException e) {
                WISPrLog.e(TAG, "IO Exception : close BufferedReader", e);
            }
        }

        try {
            inputStream.close();
        } catch (IOException e) {
            WISPrLog.e(TAG, "IO Exception : close InputStream", e);
        }
    }
}
