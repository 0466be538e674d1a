/*
 * Builds a menu screen whose rows slide sideways along a sine-shaped curve as the list scrolls.
 * The screen has an optional title row and a header showing the connected Bluetooth device's name,
 * a user-defined name and a stored model. The title, title icon and item array come from
 * menuTitle, menuIconResourceId and menuItems, which a subclass can override. onCreateView
 * measures the screen, makes the mask frame a square, and attaches a scroll listener that
 * recomputes row offsets through updateItemPositions. Tapping an item row creates the fragment
 * named by its className and pushes it.
 */
package com.bralavex.accessories.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.christophesmet.android.views.maskableframelayout.MaskableFrameLayout;
import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.BluetoothClassicManager;

import fr.arnaudguyon.smartfontslib.FontTextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuFragment extends BaseFragment {
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
    /**
     * Usable screen size in pixels, set in onCreateView and read by updateItemPositions to shape
     * the curve.
     */
    private float screenHeight;
    private float screenWidth;
    private int yScroll = 0;
    private int leftMargin = 0;
    private int topItemPos = 0;
    public FontTextView deviceModel;
    /**
     * Replaced in onCreateView by the "modelNum" preference, or "DEFAULT" when none is stored.
     */
    private String model = "XXX-XXXX";
    private FontTextView deviceName;
    private FontTextView userDefName;
    private ListView mListView;
    private MenuAdapter mAdapter;
    /**
     * Converts dp to pixels using the display density and truncates the result; for example, 2 dp
     * at density 3.0 gives 6 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    protected enum MenuItemType {
        Screen,
        Menu
    }

    /**
     * One menu row: a label, an icon resource (a value of 0 or less hides the icon) and a simple
     * class name that is resolved in the fragments package when the row is tapped.
     */
    protected class MenuItem {
        public MenuItemType type;
        public String name;
        public String className;
        public int iconResourceId;

        public MenuItem(String name, MenuItemType type, String className, int iconResourceId) {
            this.type = type;
            this.name = name;
            this.className = className;
            this.iconResourceId = iconResourceId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.menu, container, false);
        // The same private preferences hold "modelNum" and the user-defined names, which are keyed
        // by Bluetooth device name.
        SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        model = sharedPref.getString("modelNum", "DEFAULT");
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        // The height loses a fixed 40 px here and the navigation bar height below; for example,
        // 1920 - 40 - 126 gives 1754.
        screenHeight = size.y-40;

        // Calculate height with any navbars
        Resources resources = getContext().getResources(); //Resources for application

        // getIdentifier returns 0 when the system has no such dimen, so the subtraction happens
        // only for a positive id.
        int resourceID = resources.getIdentifier("navigation_bar_height", "dimen", "android"); //The resource identifier for the nav bar

        if (resourceID > 0) { //Check to make sure the identifier is valid

            screenHeight -= resources.getDimensionPixelSize(resourceID); //Subtract nav bar

        }

        MaskableFrameLayout maskFrame = root.findViewById(R.id.mask_frame);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) maskFrame.getLayoutParams();
        // The mask frame becomes a square whose side is the adjusted height, such as 1754 x 1754.
        lp.width = (int)screenHeight;
        lp.height = (int)screenHeight;
        leftMargin = lp.getMarginStart();
        maskFrame.setLayoutParams(lp);
        logger.debug("screen size: {},{} leftMargin: {}", screenWidth, screenHeight, leftMargin);
        mListView = root.findViewById(R.id.list_view);
        // The blank header (150 px) and footer (200 px) are sized in raw pixels, not dp, and are
        // added before setAdapter, which older ListView versions require.
        View paddingViewTop = new View(getContext());
        paddingViewTop.setLayoutParams(new ListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 150));
        mListView.addHeaderView(paddingViewTop);
        View paddingViewBot = new View(getContext());
        paddingViewBot.setLayoutParams(new ListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 200));
        mListView.addFooterView(paddingViewBot);
        mAdapter = new MenuAdapter(getActivity(), menuItems());
        mListView.setAdapter(mAdapter);
        // onScroll fires on every scroll step and during layout, so the curve is re-applied each
        // time rows move or are rebound.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(final AbsListView absListView, final int i, final int i1, final int i2) {
                // runOnUiThread runs the update at once when the caller is already on the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateItemPositions();
                    }
                });
            }
        });
        ImageButton backButton = root.findViewById(R.id.back);
        // With no title there is nothing to go back to, so the back button is hidden but still
        // takes up space.
        if( menuTitle() == null ) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.instance.pop();
                }
            });
        }
        deviceName = root.findViewById(R.id.ddx_name);
        userDefName = root.findViewById(R.id.userDefName);
        deviceModel = root.findViewById(R.id.ddx_model);
        // The name fields are filled only when a connection exists and a current device is known;
        // the user-defined name falls back to an empty string.
        if(BluetoothClassicManager.getInstance().isConnected()) {
            if (BluetoothClassicManager.getInstance().currentDevice != null) {
                deviceName.setText(BluetoothClassicManager.getInstance().currentDevice.getName());
                String deviceIdKey = BluetoothClassicManager.getInstance().currentDevice.getName();
                String userDefNameStr = sharedPref.getString(deviceIdKey, "");
                userDefName.setText(userDefNameStr);
                deviceModel.setText(model.toString());
            }
        }
        return root;
    }
    protected void setDeviceModel(String model) {
        deviceModel.setText(model);
    }
    // Shifts each visible row horizontally so the list follows a curved (sine-shaped) edge
    protected void updateItemPositions() {
        // Positions include the header and footer views, which have no R.id.container, so the null
        // check below skips them.
        int firstIdx = mListView.getFirstVisiblePosition();
        int lastIdx = mListView.getLastVisiblePosition();
        if( firstIdx > -1 && lastIdx > -1 )
        {
            for( int i=firstIdx; i<=lastIdx; i++ ) {
                int pos = i-firstIdx;
                // getChildAt indexes only the visible children, so the adapter position is shifted
                // by the first visible position.
                View v = mListView.getChildAt(pos);
                if( v != null ) {
                    final View view = v.findViewById(R.id.container);
                    if( view != null ) {
                        // The row's vertical centre, divided by screenHeight and scaled to 0..π,
                        // sets the offset w/2·(1 - sin). With width 1080, a row centred at
                        // screenHeight/2 gives sin 1 and offset 0, while a row at the top gives
                        // offset 540, plus 2 dp in both cases.
                        final float ofY = v.getY() + v.getHeight()/2;
                        float ratio = (float) (ofY / screenHeight * Math.PI);
                        float offsetX = (float)(screenWidth/2 - Math.sin(ratio)*(screenWidth/2));
                        view.setTranslationX((int)offsetX + dp2px(2));
                    }
                }
            }
        }
    }
    /**
     * The defaults mean no title row, no back button, no title icon and no items.
     */
    protected String menuTitle() { return null; }
    protected int menuIconResourceId() { return 0; }
    protected MenuItem[] menuItems() { return null; }
    public class MenuAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private MenuItem[] mDataSource;

        public MenuAdapter(Context context, MenuItem[] items) {
            mContext = context;
            mDataSource = items;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The title takes one extra row; for example, 4 items plus a title give 5. The header
            // and footer are counted by ListView, not here.
            return mDataSource.length + (menuTitle()==null?0:1);
        }

        @Override
        public Object getItem(int position) {
            // With a title, position 0 is the title row and the items follow it.
            if (menuTitle() != null) {
                return position == 0 ? menuTitle() : mDataSource[position - 1];
            }
            return mDataSource[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Get view for row item
            View rowView = mInflater.inflate(R.layout.menu_item, parent, false);
            final TextView nameView = rowView.findViewById(R.id.currentSavedTheme);
            ImageView iconView = rowView.findViewById(R.id.icon);
            boolean isMenuItemRow = false;
            int pos = position;
            // The title row gets its own colours and no click listener.
            if( menuTitle()!=null && position == 0 ) {
                rowView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorMenuTopBackground));
                nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMenuTopForeground));
                nameView.setText(menuTitle());
                if( menuIconResourceId()>0 ) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(menuIconResourceId());
                } else {
                    iconView.setVisibility(View.GONE);
                }
            } else {
                isMenuItemRow = true;
                if( menuTitle() != null ) {
                    // Skips the title row; for example, position 3 with a title maps to
                    // mDataSource[2].
                    pos--;
                }
                nameView.setText(mDataSource[pos].name);
                if( mDataSource[pos].iconResourceId > 0 ) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(mDataSource[pos].iconResourceId);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
            if( isMenuItemRow ) {
                // A final copy of the index is captured so the listener reads the right item
                // later.
                final int dataPos = pos;
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("x", "onclick "+nameView.getText());
                        MenuItem item = mDataSource[dataPos];
                        // className must be a simple name in com.bralavex.accessories.fragments,
                        // since it is created by reflection and cast to BaseFragment.
                        BaseFragment fragment = (BaseFragment)BaseFragment.instantiate(getActivity(), "com.bralavex.accessories.fragments."+item.className);
                        push(fragment);
                    }
                });
            }
            return rowView;
        }

    }
    @Override
    public void conntected() {
        deviceName.setText(BluetoothClassicManager.getInstance().currentDevice.getName());
        deviceModel.setText(model.toString());
    }
}
