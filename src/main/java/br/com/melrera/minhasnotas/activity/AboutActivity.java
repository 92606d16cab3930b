/*
 * Shows the about screen. It binds the layout, tints the status bar, installs the bound toolbar as
 * the action bar with an up arrow, and makes links in three text views respond to taps.
 */
package br.com.melrera.minhasnotas.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.AboutBinding;
import br.com.melrera.minhasnotas.util.AppUtils;

public class AboutActivity extends AppCompatActivity {

    AboutBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_about);

        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.deep_orange_900));
        setSupportActionBar(binding.toolbarLayout.toolbar);

        // Without LinkMovementMethod, links in these text views are drawn but do not react when
        // tapped, so each of the three views needs its own call.
        binding.firstLink.setMovementMethod(LinkMovementMethod.getInstance());
        binding.secondLink.setMovementMethod(LinkMovementMethod.getInstance());
        binding.thirdLink.setMovementMethod(LinkMovementMethod.getInstance());

        // getSupportActionBar is non-null here only because setSupportActionBar ran a few lines
        // earlier.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


}
