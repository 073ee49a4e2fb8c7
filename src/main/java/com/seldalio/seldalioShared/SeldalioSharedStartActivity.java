/*
 * Wires three demo controls onto one layout. The expiry field opens its own picker through the
 * support fragment manager. The pickup button builds a fresh date-time dialog on each press, seeds
 * it from the pickupTime text and copies its output back when it is dismissed. Send posts the body
 * and token through an HttpCommunication aimed at the url field, shows the reply or the exception
 * id, and after a connection failure refreshes the field from BaseUrlDecider. The last dialog is
 * kept in a field so onDestroy can dismiss it and permission results can be passed on to it.
 */
package com.seldalio.seldalioShared;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.seldalio.communication.HttpCommunication;
import com.seldalio.utils.BaseUrlDecider;

/**
 * The example start: the card-expiry field, the pickup-time dialog and a JSON post, joined as the
 * app's screens use them.
 */
public class SeldalioSharedStartActivity extends AppCompatActivity {

    /**
     * Package-visible so tests can reach the dialog opened last; null until the pickup button is
     * first pressed.
     */
    SeldalioSharedDateTimeDialog dateTimeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        final SeldalioSharedCCExpiryDatePickerView expiryDate = findViewById(R.id.expiryDate);
        expiryDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                expiryDate.showDatePickerDialog(getSupportFragmentManager());
            }
        });

        final TextView pickupTime = findViewById(R.id.pickupTime);
        findViewById(R.id.buttonPickupTime).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The time picked before, if any, is shown again.
                dateTimeDialog = new SeldalioSharedDateTimeDialog(SeldalioSharedStartActivity.this,
                        R.style.Theme_AppCompat_Dialog);
                dateTimeDialog.contextFragmentManager = getSupportFragmentManager();
                dateTimeDialog.dateTimeOutput = pickupTime.getText().toString();
                dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismiss, Cancel included; the tests show Cancel empties
                        // dateTimeOutput, so the shown time is cleared too.
                        pickupTime.setText(dateTimeDialog.dateTimeOutput);
                    }
                });
                dateTimeDialog.show();
            }
        });

        final EditText url = findViewById(R.id.url);
        final EditText body = findViewById(R.id.body);
        final EditText token = findViewById(R.id.token);
        final TextView reply = findViewById(R.id.reply);
        // Shows the current base URL as the default target, which the user may overwrite.
        url.setText(BaseUrlDecider.getInstance().getBaseUrl());
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The anonymous subclass's instance initializer reads the url field as it stands
                // when Send is pressed, before execute starts the request with body and token.
                new HttpCommunication(false) {
                    {
                        setUrl(url.getText().toString());
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // "" means a failure, told apart by the exception id.
                        if ("".equals(result)) {
                            reply.setText("exception " + getExceptionId());
                            // The URL is read again rather than kept: the tests show a connection
                            // failure has already moved BaseUrlDecider to its next URL, so the
                            // field follows it.
                            if (getExceptionId() == EXCEPTION_CONNECTION)
                                url.setText(BaseUrlDecider.getInstance().getBaseUrl());
                        } else {
                            // String.valueOf shows a null result, as from an empty URL, as the
                            // text "null".
                            reply.setText(String.valueOf(result));
                        }
                    }
                }.execute(body.getText().toString(), token.getText().toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A dialog left showing would leak its window, and its clock with it.
        if (dateTimeDialog != null)
            dateTimeDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A dialog gets no permission results of its own.
        if (dateTimeDialog != null)
            dateTimeDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
