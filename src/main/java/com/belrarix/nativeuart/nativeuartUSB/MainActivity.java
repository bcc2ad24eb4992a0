/*
 * Activity that only inflates its layout; it opens no serial connection itself.
 */
package com.belrarix.nativeuart.nativeuartUSB;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belrarix.nativeuart.nativeuart.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

}
