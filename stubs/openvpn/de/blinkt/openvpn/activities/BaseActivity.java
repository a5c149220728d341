/*
 * Stand-in for the OpenVPN engine library's BaseActivity (the library is not served by any
 * registry here): the base of every screen, an AppCompatActivity that adds nothing.
 */
package de.blinkt.openvpn.activities;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
