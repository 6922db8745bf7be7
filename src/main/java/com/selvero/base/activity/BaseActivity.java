/*
 * Base activity that gives subclasses a private preferences file and optional toolbar helpers.
 * onCreate opens the "share_data" preferences. onStart then looks up a toolbar, a progress bar and
 * a tips label by id, so a subclass must set its content view in onCreate for these to be found.
 * The show and hide methods act only on views that were found, and the home button closes the
 * activity.
 */
package com.selvero.base.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvero.base.R;

public class BaseActivity extends AppCompatActivity {

    private final String FILE_NAME = "share_data";
    SharedPreferences sharedPreferences;

    private Toolbar toolbar;
    private ProgressBar toolbarProgress;
    private TextView toolbarTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTips = (TextView) findViewById(R.id.toolbarTips);
        toolbarProgress = (ProgressBar) findViewById(R.id.toolbarProgress);
        // The toolbar is optional; when present it becomes the action bar with an up arrow, which
        // onOptionsItemSelected handles.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Does nothing until onStart has found a toolbarProgress view, or when the layout has none.
     */
    public void showToolbarProgress() {
        if (toolbarProgress != null)
            toolbarProgress.setVisibility(View.VISIBLE);
    }

    public void hideToolbarProgress() {
        if (toolbarProgress != null)
            toolbarProgress.setVisibility(View.GONE);
    }

    /**
     * Makes the label visible first, then fades it in over 1200 ms with ease-in-out timing.
     */
    public void showTips() {
        if (toolbarTips != null) {
            toolbarTips.setVisibility(View.VISIBLE);

            Animator animator = AnimatorInflater.loadAnimator(this, android.R.animator.fade_in);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setTarget(toolbarTips);
            animator.setDuration(1200);
            animator.start();
        }
    }

    /**
     * Visibility becomes GONE only when the 1200 ms fade ends, so the label keeps its space in the
     * layout while it fades.
     */
    public void hideTips() {
        if (toolbarTips != null) {
            Animator animator = AnimatorInflater.loadAnimator(this, android.R.animator.fade_out);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setTarget(toolbarTips);
            animator.setDuration(1200);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    toolbarTips.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity; the event is still passed to super, and super's
        // return value is used.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
