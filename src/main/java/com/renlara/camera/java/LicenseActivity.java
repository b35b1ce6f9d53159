/*
 * Activation screen: it shows the device's Android ID and a key field, and moves on to
 * LivePreviewActivity once the entered value passes a check. confirmKeyDevice accepts the value
 * when it equals a fixed device name, ignoring case, saves the ID and name in preferences, then
 * starts the preview and finishes this screen. onStart runs the same check with the ID and name
 * already in preferences, so a device activated earlier leaves this screen straight away.
 * confirmKey checks instead against the code LicenseUtils.CalcolaCodice derives from the ID.
 */
package com.renlara.camera.java;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renlara.camera.R;
import com.renlara.camera.preference.PreferenceUtils;

public class LicenseActivity extends AppCompatActivity {
    private TextView textDeviceID;
    private TextView textDeviceKey;
    private TextView textVersion;
    private Button buttonConfirmKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        //Recupero il codice/id del dispositivo
        String android_id = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        //IMPOSTO L'ID DEL DISPOSITIVO
        textDeviceID = findViewById(R.id.textDeviceID);
        // The ID is shown upper-cased, and this shown text is what the confirm button passes on,
        // so the ID saved in preferences is upper-case.
        textDeviceID.setText(android_id.toUpperCase());

        //IMPOSTO IL NUMERO DI VERSIONE
        textVersion = findViewById(R.id.textVersion);
        textVersion.setText("Versione 2.0.4");

        textDeviceKey = findViewById(R.id.textDeviceKey);

        buttonConfirmKey = findViewById(R.id.buttonConfirmKey);
        // Both fields are read at click time and go through the name check in confirmKeyDevice,
        // not through confirmKey.
        buttonConfirmKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sID = textDeviceID.getText().toString();
                String sKey = textDeviceKey.getText().toString();
                confirmKeyDevice(sID,sKey);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        String sID = PreferenceUtils.getDeviceID(LicenseActivity.this);
        PreferenceUtils.getDeviceKey(LicenseActivity.this);
        String devName = PreferenceUtils.getDeviceName(LicenseActivity.this);
        // The stored device name takes the place of the key here; if no ID is stored yet (null or
        // empty), the check does nothing and the form stays up.
        confirmKeyDevice(sID,devName);

    }

    /**
     * Compares the typed key with the code derived from the ID; CalcolaCodice returns null for IDs
     * of five characters or fewer, so such IDs never match. On a match, the ID and key are saved
     * and the preview starts.
     */
    public void confirmKey(String sID, String sKey) {
        //CONFERMA DELLA CHIAVE
        if(sID != null && !"".equals(sID)) {
            //CHIAMATA AL METODO DI CALCOLO DEL CODICE
            String sKeyTmp = LicenseUtils.CalcolaCodice(sID);

            if (sKey.equals(sKeyTmp)) {

                //SALVO ID E CHIAVE SU PREFERENZE DI SISTEMA
                PreferenceUtils.saveString(LicenseActivity.this, R.string.pref_key_device_id, sID);
                PreferenceUtils.saveString(LicenseActivity.this, R.string.pref_key_device_key, sKey);

                Intent i = new Intent(LicenseActivity.this, LivePreviewActivity.class);
                startActivity(i);
                // finish() removes this screen from the back stack, so Back from the preview does
                // not return here.
                finish();
            }
        }
    }

    public void confirmKeyDevice(String sID, String sKey) {
        //CONFERMA DELLA CHIAVE
        if(sID != null && !"".equals(sID)) {
            String deviceName = "production-device";
            if (sKey.equalsIgnoreCase(deviceName)) {

                //SALVO ID E NOME DISPOSITIVO SU PREFERENZE DI SISTEMA
                PreferenceUtils.saveString(LicenseActivity.this, R.string.pref_key_device_id, sID);
                PreferenceUtils.saveString(LicenseActivity.this, R.string.pref_key_device_name, sKey);

                Intent i = new Intent(LicenseActivity.this, LivePreviewActivity.class);
                startActivity(i);
                finish();
            } else if(sKey !=null && !sKey.isEmpty()) {
                Toast.makeText(LicenseActivity.this, R.string.activation_error, Toast.LENGTH_LONG).show();
            }
        }
    }

}
