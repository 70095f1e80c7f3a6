/*
 * Builds the frame that every screen shares. It initialises the global ImageLoader once, sets the
 * layout that holds the sliding menu, makes the menu button toggle that menu, and adds
 * MenuFragment to it. Subclasses call super.onCreate first and then fill content_layout. After
 * that they adapt the bar through setTitle, showCallButton and updateActionBar, and
 * updateActionBar runs on each back stack change. refreshData starts a background database check.
 * When a new package is installed, that check reports back to this activity through onRefreshData
 * on the main thread.
 */
package ru.ralvatec.trikita.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.data.DownloadDatabaseHelper;
import ru.ralvatec.trikita.fragments.MenuFragment;

/**
 * Base of every screen: the app's own action bar (menu, title, call and search buttons) above
 * content_layout, with MenuFragment in the side menu.
 */
public class ActionBarWithMenuActivity extends FragmentActivity implements Refreshable {

    protected SlidingMenu slidingMenu;
    protected ImageView ivActionBarSearchButton;
    private ImageView ivActionBarCallButton;
    private TextView tvActionBarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens load images as soon as they show, so the loader is set up before any of them.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // The findViewById calls below need this layout to be set first. Until it is, the view
        // fields are null, so a subclass must not touch the title or the buttons before
        // super.onCreate returns.
        setContentView(R.layout.activity_action_bar_with_menu);
        slidingMenu = (SlidingMenu) findViewById(R.id.sliding_menu);
        tvActionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        ivActionBarCallButton = (ImageView) findViewById(R.id.ivActionBarCallButton);
        ivActionBarSearchButton = (ImageView) findViewById(R.id.ivActionBarSearchButton);
        findViewById(R.id.ivActionBarMenuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.toggle();
            }
        });
        // The menu fragment is added without a back stack entry, so popping the back stack never
        // removes it.
        getSupportFragmentManager().beginTransaction().add(R.id.menu_frame, new MenuFragment()).commit();
        // Fires on every push and pop that subclasses make, so each screen can update its buttons
        // in updateActionBar.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateActionBar();
            }
        });
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public ImageView getCallButton() {
        return ivActionBarCallButton;
    }

    public void showCallButton(boolean show) {
        // GONE removes the button from layout rather than leaving an empty gap.
        ivActionBarCallButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        tvActionBarTitle.setText(title);
    }

    /**
     * Runs whenever the back stack changes; screens override it to adapt their buttons.
     */
    protected void updateActionBar() {
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side menu and only otherwise does the normal back action.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void refreshData() {
        // Passes this activity as the helper's context. The helper calls onRefreshData here only
        // when a new package was installed. It calls onRefreshFailed only when the subclass also
        // implements FailureListener.
        DownloadDatabaseHelper.createInstance(this);
    }

    /**
     * Does nothing by default; screens that show database content override it to reload.
     */
    @Override
    public void onRefreshData() {
    }
}
