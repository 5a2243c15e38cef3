/*
 * Shows the result of a successful pairing, read from a PairingSuccessStatus passed as a
 * serializable intent extra under PAIRING_STATUS. The screen can be left only through its
 * confirmation button, since back and the home action are both consumed.
 */
package com.syvidex.nuentry.nfcentry.pairing;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvidex.nuentry.R;

public class PairingSuccessActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the caller must put a PairingSuccessStatus.
     */
    public static final String PAIRING_STATUS = "PairingSuccessActivity.pairingStatus";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pairing_success);

        PairingSuccessStatus status = null;
        Bundle b = getIntent().getExtras();
        // Without extras or a stored status, the labels keep their layout defaults and only the
        // button works.
        if (b != null) {
            status = (PairingSuccessStatus)b.getSerializable(PAIRING_STATUS);
        }
        if (status != null) {
            TextView customerName = (TextView) findViewById(R.id.customerName);
            customerName.setText(status.getCustomerName());

            TextView credits = (TextView) findViewById(R.id.credits);
            credits.setText(status.getCreditsText());

            TextView admitted = (TextView) findViewById(R.id.admitted);
            admitted.setText(status.getAdmittedText());
        }

        Button confirmationButton = (Button) findViewById(R.id.confirmationButton);
        confirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PairingSuccessActivity.this.finish();
            }
        });
    }

    /**
     * Back is swallowed so the confirmation button is the only way to close the screen.
     */
    @Override
    public void onBackPressed() {
        // back navigation disabled
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Home is consumed without action and reported as handled.
            case android.R.id.home:
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
