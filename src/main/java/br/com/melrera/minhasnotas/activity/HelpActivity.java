/*
 * Shows the help screen. It binds a layout whose toolbar becomes the action bar with an up arrow,
 * loads HelpItems with this context, and adds HelpFragment to the container on first creation.
 */
package br.com.melrera.minhasnotas.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.ContainerToolbarBinding;
import br.com.melrera.minhasnotas.ui.model2.HelpItems;
import br.com.melrera.minhasnotas.ui.fragment.HelpFragment;
import br.com.melrera.minhasnotas.util.AppUtils;

public class HelpActivity extends AppCompatActivity {

    ContainerToolbarBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.deep_orange_900));

        binding = DataBindingUtil.setContentView(this, R.layout.activity_basic);

        setSupportActionBar(binding.toolbar.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs on every creation, recreations included, not only when the fragment is first added.
        HelpItems.load(this);

        // The fragment is added without a tag, and only once. After recreation the manager
        // restores it instead.
        if (savedInstanceState == null) {

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new HelpFragment())
                    .commit();
        }
    }
}
