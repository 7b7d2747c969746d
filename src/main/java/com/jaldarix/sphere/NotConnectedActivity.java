/*
 * Screen shown while the device is offline. Its button checks Helper.isOnline and, once online,
 * reopens MainActivity with the "vp_pos" value it was given, then closes itself; while still
 * offline it only shows a toast.
 */
package com.jaldarix.sphere;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.jaldarix.tools.Helper;

public class NotConnectedActivity extends AppCompatActivity {


    Context ctx = this;
    Button bConnectedOk;

    Integer setVpPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_connected);

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.sphere_statusBar));
        }


        Bundle extras = getIntent().getExtras();
        // When there are no extras, getExtras() returns null and the NullPointerException leaves
        // the position null. With extras but no "vp_pos" key, getInt returns 0, so 0 is forwarded.
        try {
            setVpPosition = extras.getInt("vp_pos");
        } catch (NullPointerException e) {
            setVpPosition = null;
        }

        bConnectedOk = (Button) findViewById(R.id.bConnectedOk);

        bConnectedOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Helper.isOnline(ctx)) {
                    Intent intentMain = new Intent(ctx, MainActivity.class);
                    if (setVpPosition != null) {
                        intentMain.putExtra("vp_pos", setVpPosition);
                    }
                    intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentMain);
                    finish();
                } else {
                    Helper.messageToaster(ctx,ctx.getString(R.string.always_not_connected));
                }
            }
        });
    }
}
