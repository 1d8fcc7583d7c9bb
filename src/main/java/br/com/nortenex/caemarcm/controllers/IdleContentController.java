/*
 * Runs an idle slideshow in a ViewPager with dot tabs, an HTML caption and a progress bar. Page 0
 * is a bundled logo, and each later page is an ImageFeed image decoded from a base64 string.
 * control() builds the pager from FeedsGetterLoader.feedsGot when that cache has entries, then
 * starts a FeedsGetterLoader whose onLoadFinished swaps in a list sorted by priority. Two
 * java.util.Timers drive auto-advance: timer moves to the next page every switch interval, and
 * progressBarTimer fills the bar over that interval, both posting their work to the UI thread.
 * Touching a page stops both timers and hides the caption; releasing starts them again.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.ImageFeed;
import br.com.nortenex.caemarcm.loaders.FeedsGetterLoader;
import br.com.nortenex.caemarcm.utils.NortenexUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the screen's controller, its pager's page listener and the callbacks for the feed
 * load, so all three roles share the fields below.
 */
public class IdleContentController implements GUIController, ViewPager.OnPageChangeListener,
        LoaderManager.LoaderCallbacks<ArrayList<ImageFeed>> {

    private Activity callerActivity;
    private ViewGroup rootLayout;

    private ViewPager idleContentViewPager;
    private TextView idleContentTxvLegenda;
    private LinearLayout idleContentLilTxvLegenda;
    private ProgressBar idleContentProgressBar;

    /**
     * Set true once feeds are shown and never cleared. setPageSwitcherTime schedules nothing while
     * it is false, so the logo page alone never auto-advances.
     */
    private boolean moreThanOneImageFeed = false;

    /**
     * Moves the pager forward. setPageSwitcherTime and uncontrol cancel it but leave it non-null;
     * only the touch handler sets it to null, and onLoadFinished starts auto-advance only when it
     * is null.
     */
    private Timer timer;

    /**
     * Ticks the progress bar. Each resetProgressTimer call replaces it with a fresh Timer, because
     * a cancelled Timer cannot be scheduled again.
     */
    private Timer progressBarTimer;

    private int IMAGE_FEED_LOADER_ID;

    public IdleContentController(Activity activity) {
        callerActivity = activity;
    }

    /**
     * Page views come from imageFeeds shifted by one, because position 0 always shows
     * defaultImage.
     */
    class IdleContentPagerAdapter extends PagerAdapter {
        private ArrayList<ImageFeed> imageFeeds;
        private Bitmap defaultImage;

        public IdleContentPagerAdapter(ArrayList<ImageFeed> imageFeeds, Bitmap defaultImage) {
            super();
            this.imageFeeds = imageFeeds;
            this.defaultImage = defaultImage;
        }

        public void addImageFeed(ImageFeed imageFeed) {
            imageFeeds.add(imageFeed);
        }

        /**
         * Sorts the list it is given in place, not a copy, in ascending priority order, so lower
         * values appear earlier. Equal priorities keep their order because Collections.sort is
         * stable. Lists passed to the constructor are not sorted.
         */
        public void setImageFeeds(ArrayList<ImageFeed> imageFeeds) {
            this.imageFeeds = imageFeeds;
            Collections.sort(this.imageFeeds, new Comparator<ImageFeed>() {
                @Override
                public int compare(ImageFeed imageFeed, ImageFeed t1) {
                    if (imageFeed.getPriority() < t1.getPriority()) {
                        return -1;
                    }

                    if (imageFeed.getPriority() == t1.getPriority()) {
                        return 0;
                    }

                    return 1;
                }
            });
        }

        // Page 0 shows the default image; feeds start at page 1
        public String getItemDescription(int position) {
            if (position == 0) {
                return null;
            }

            return imageFeeds.get(position - 1).getDescription();
        }

        @Override
        public int getCount() {
            // An empty or null list still yields the logo page. For example, three feeds give four
            // pages, at positions 0 to 3.
            return ((imageFeeds == null) || (imageFeeds.isEmpty())) ? 1 : (imageFeeds.size() + 1);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == ((View) o);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(callerActivity);
            Bitmap image = null;
            if (position == 0) {
                image = defaultImage;
            } else {
                int viewPagerWidth = container.getWidth();
                int viewPagerHeight = container.getHeight();

                // A size of 10 px or less is treated as not laid out yet. The width and height
                // then fall back to the root layout, and then to the full display size, before
                // being passed to the decoder.
                if ((viewPagerWidth <= 10) || (viewPagerHeight <= 10)) {
                    viewPagerWidth = rootLayout.getWidth();
                    viewPagerHeight = rootLayout.getHeight();

                    if ((viewPagerWidth <= 10) || (viewPagerHeight <= 10)) {
                        Display display = callerActivity.getWindowManager().getDefaultDisplay();
                        Point point = new Point();
                        display.getSize(point);

                        viewPagerWidth = point.x;
                        viewPagerHeight = point.y;
                    }
                }

                image = NortenexUtils.decodeBitmapFromBase64String(
                        imageFeeds.get(position - 1).getImage(),
                        viewPagerWidth,
                        viewPagerHeight);
            }

            imageView.setImageBitmap(image);

            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            layoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewPager.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true below claims ACTION_DOWN, which makes the later MOVE, UP and
                    // CANCEL events of the same gesture reach this listener.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            TransitionManager.beginDelayedTransition(
                                    idleContentLilTxvLegenda);
                            // Pressing a page pauses the slideshow: the caption fades out, the
                            // page timer is cancelled and set to null, and the bar is emptied.
                            idleContentTxvLegenda.setVisibility(View.INVISIBLE);

                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }

                            if (progressBarTimer != null) {
                                progressBarTimer.cancel();
                                progressBarTimer = null;
                                idleContentProgressBar.setProgress(0);
                            }

                            break;
                        // On release, or when the pager takes the gesture over, the caption
                        // reappears only if it has text. The countdown restarts from a full
                        // interval.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (idleContentTxvLegenda.getText() != null) {
                                if (!idleContentTxvLegenda.getText().toString().trim().equals("")) {
                                    TransitionManager.beginDelayedTransition(
                                            idleContentLilTxvLegenda);
                                    idleContentTxvLegenda.setVisibility(View.VISIBLE);
                                }
                            }

                            setPageSwitcherTime(callerActivity.getResources()
                                    .getInteger(R.integer.idle_content_switch_time));

                            break;
                        // Each move event restarts the full countdown, so the page does not
                        // advance while a finger keeps dragging.
                        case MotionEvent.ACTION_MOVE:
                            setPageSwitcherTime(callerActivity.getResources()
                                    .getInteger(R.integer.idle_content_switch_time));

                            break;
                    }

                    return true;
                }
            });

            // ViewPager expects instantiateItem to add the view to the container. The same view is
            // the key object matched in isViewFromObject and removed in destroyItem.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public void control(ViewGroup layout) {
        rootLayout = layout;

        // The loader id must be read here, before getFeeds() runs at the end of this method.
        IMAGE_FEED_LOADER_ID = callerActivity.getResources().getInteger(R.integer.IMAGE_FEED_LOADER_ID);

        idleContentViewPager = rootLayout.findViewById(R.id.idle_content_view_pager);
        final TabLayout tabLayout = rootLayout.findViewById(R.id.idle_content_tab_dots);
        idleContentTxvLegenda = rootLayout.findViewById(R.id.idle_content_txv_legenda);
        idleContentLilTxvLegenda = rootLayout.findViewById(R.id.idle_content_lil_txv_legenda);
        idleContentProgressBar = rootLayout.findViewById(R.id.idle_content_progress_bar);

        // Passing true makes the dots rebuild when the adapter's data changes, so they follow the
        // feed list loaded later.
        tabLayout.setupWithViewPager(idleContentViewPager, true);

        // With no cached feeds, only the logo page exists. The bar stays hidden and no timer
        // starts until onLoadFinished delivers feeds; the bar's max is still set now so it is
        // ready then.
        if ((FeedsGetterLoader.feedsGot == null) || (FeedsGetterLoader.feedsGot.isEmpty())) {
            IdleContentPagerAdapter pagerAdapter = new IdleContentPagerAdapter(
                    new ArrayList<ImageFeed>(),
                    BitmapFactory.decodeResource(
                            callerActivity.getResources(),
                            R.mipmap.logo_caema_2));
            idleContentViewPager.setAdapter(pagerAdapter);
            idleContentViewPager.setCurrentItem(0);

            idleContentViewPager.addOnPageChangeListener(this);

            idleContentProgressBar.setVisibility(View.INVISIBLE);
            idleContentProgressBar.setIndeterminate(false);
            // The max is ten steps per second of the interval. For example, a 5 s interval gives a
            // max of 50, matching 50 ticks of 100 ms.
            idleContentProgressBar.setMax(
                    callerActivity.getResources().getInteger(R.integer.idle_content_switch_time) * 10);
        } else {
            // Copies the cache into a new list. Cached feeds are shown in cache order, because
            // only setImageFeeds sorts.
            ArrayList<ImageFeed> receivedImageFeeds = new ArrayList<>(FeedsGetterLoader.feedsGot);

            IdleContentPagerAdapter pagerAdapter = new IdleContentPagerAdapter(
                    receivedImageFeeds,
                    BitmapFactory.decodeResource(
                            callerActivity.getResources(),
                            R.mipmap.logo_caema_2));
            idleContentViewPager.setAdapter(pagerAdapter);
            idleContentViewPager.setCurrentItem(0);

            idleContentViewPager.addOnPageChangeListener(this);

            moreThanOneImageFeed = true;

            idleContentProgressBar.setVisibility(View.VISIBLE);
            idleContentProgressBar.setIndeterminate(false);
            idleContentProgressBar.setMax(
                    callerActivity.getResources().getInteger(R.integer.idle_content_switch_time) * 10);
            setPageSwitcherTime(
                    callerActivity.getResources().getInteger(R.integer.idle_content_switch_time));
        }

        // A fresh load runs even when cached feeds were shown, so the pager is refreshed with
        // current data.
        getFeeds();
    }

    private void getFeeds() {
        LoaderManager loaderManager = callerActivity.getLoaderManager();

        Loader loader = loaderManager.getLoader(IMAGE_FEED_LOADER_ID);

        // Uses initLoader on the first run and restartLoader afterwards, which replaces an
        // existing loader instead of reusing its old result. forceLoad() starts the load at once
        // in both cases.
        if (loader == null) {
            loaderManager.initLoader(IMAGE_FEED_LOADER_ID, null, this).forceLoad();
        } else {
            loaderManager.restartLoader(IMAGE_FEED_LOADER_ID, null, this).forceLoad();
        }
    }

    public void setPageSwitcherTime(final int seconds) {
        // Cancelling first keeps only one advance schedule running. A cancelled Timer cannot be
        // reused, so a new one is created below.
        if (timer != null) {
            timer.cancel();
        }

        if (moreThanOneImageFeed) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int nextItem = idleContentViewPager.getCurrentItem();

                            // After the last page, it wraps back to the logo page. With three
                            // feeds the count is 4, so position 3 goes to 0.
                            if (nextItem == (((IdleContentPagerAdapter) idleContentViewPager.getAdapter()).getCount() - 1)) {
                                nextItem = 0;
                            } else {
                                nextItem++;
                            }

                            idleContentViewPager.setCurrentItem(nextItem);
                            // Restarting the bar after every advance keeps it in step with the
                            // page timer.
                            resetProgressTimer(seconds);
                        }
                    });
                }
            };
            // The first advance comes one full interval after scheduling, for example 5000 ms for
            // 5 s, and then every interval after that.
            timer.scheduleAtFixedRate(timerTask, seconds * 1000, seconds * 1000);
            resetProgressTimer(seconds);
        }
    }

    private void resetProgressTimer(final int seconds) {
        if (progressBarTimer != null) {
            progressBarTimer.cancel();
            // The bar is reset to 0 only when an earlier bar timer exists. On the first call,
            // counting starts from the bar's current value.
            idleContentProgressBar.setProgress(0);
        }

        progressBarTimer = new Timer();
        TimerTask progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                callerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        idleContentProgressBar.setProgress(idleContentProgressBar.getProgress() + 1);
                    }
                });
            }
        };
        // The delay and period are seconds * 1000 / switch time / 10, using integer division. When
        // seconds equals the switch time, for example 5, that is 5000 / 5 / 10 = 100 ms, so the
        // bar reaches its max of 50 in one interval.
        progressBarTimer.scheduleAtFixedRate(
                progressTimerTask,
                ((seconds * 1000) / callerActivity.getResources().getInteger(R.integer.idle_content_switch_time) / 10),
                (seconds * 1000) / callerActivity.getResources().getInteger(R.integer.idle_content_switch_time) / 10);
    }

    @Override
    public void onVinculoChanged() {
    }

    /**
     * Stops both timers. They stay assigned, so a feed load finishing later does not start them
     * again; the next control() runs on a new controller.
     */
    @Override
    public void uncontrol() {
        if (timer != null) {
            timer.cancel();
        }

        if (progressBarTimer != null) {
            progressBarTimer.cancel();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
        // The caption follows the current item on every scroll callback. Page 0 has no
        // description, so the caption is hidden and cleared there.
        String description = ((IdleContentPagerAdapter) idleContentViewPager.getAdapter()).getItemDescription(
                idleContentViewPager.getCurrentItem());
        if ((description == null) || (description.trim().equals(""))) {
            idleContentTxvLegenda.setVisibility(View.INVISIBLE);
            idleContentTxvLegenda.setText("");
        } else {
            idleContentTxvLegenda.setVisibility(View.VISIBLE);
            idleContentTxvLegenda.setText(
                    Html.fromHtml("<html>" + description + "</html>"));
            idleContentTxvLegenda.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @NonNull
    @Override
    public Loader<ArrayList<ImageFeed>> onCreateLoader(int i, Bundle bundle) {
        return new FeedsGetterLoader(callerActivity);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<ImageFeed>> loader, ArrayList<ImageFeed> imageFeeds) {
        // A null or empty result is ignored, leaving the pages already shown.
        if ((imageFeeds != null) && (imageFeeds.size() > 0)) {
            ((IdleContentPagerAdapter) idleContentViewPager.getAdapter()).setImageFeeds(imageFeeds);
            idleContentViewPager.getAdapter().notifyDataSetChanged();

            // The flag must be set before setPageSwitcherTime, which schedules nothing while it is
            // false.
            moreThanOneImageFeed = true;

            idleContentProgressBar.setVisibility(View.VISIBLE);

            // A timer already running from the cached feeds is kept, so a finished load does not
            // reset the countdown.
            if (timer == null) {
                setPageSwitcherTime(
                        callerActivity.getResources().getInteger(R.integer.idle_content_switch_time));
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<ImageFeed>> loader) {
    }
}
