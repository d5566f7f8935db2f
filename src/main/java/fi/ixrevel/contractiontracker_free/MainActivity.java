package fi.ixrevel.contractiontracker_free;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;

/**
 * Launcher activity: pages between the graph, the list, the statistics and the help, refreshes
 * every screen when DataStore saves, and hands the key events to the graph.
 */
public class MainActivity extends AppCompatActivity implements OnDataModifiedListener {
    private final Fragment[] mPages = new Fragment[4];
    private final int[] mTitles = {R.string.titleGraph, R.string.titleList, R.string.titleStatistics, R.string.titleHelp};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // All pages stay alive, so every save shows on each of them at once.
        pager.setOffscreenPageLimit(mPages.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return GraphView.newInstance(MainActivity.this);
                    case 1:
                        return ContractionListView.newInstance();
                    case 2:
                        return StatisticsView.newInstance();
                    default:
                        return HelpView.newInstance();
                }
            }

            // Also hands back the fragments that the fragment manager restored.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                mPages[position] = (Fragment) super.instantiateItem(container, position);
                return mPages[position];
            }

            @Override
            public int getCount() {
                return mPages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(mTitles[position]);
            }
        });
        ((DataStore) getApplication()).setObserver(this);
    }

    @Override
    public void onDataChanged() {
        ((GraphView) mPages[0]).updateFragment();
        ((ContractionListView) mPages[1]).updateFragment();
        ((StatisticsView) mPages[2]).updateFragment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return ((GraphView) mPages[0]).onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
