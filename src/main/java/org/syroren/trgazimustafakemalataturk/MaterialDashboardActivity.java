/*
 * Builds the launcher's list. onCreate pairs each class name with the title at the same index and
 * wraps the pair in a DashboardItem holding an explicit Intent and one shared icon. It then hands
 * the list to a RecyclerView, whose adapter inflates one data-bound row per item; ItemViewHolder
 * pushes the item into the row. The small overrides answer base-class questions about analytics
 * names, the layout, the toolbar and Up navigation.
 */
package org.syroren.trgazimustafakemalataturk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.syroren.trgazimustafakemalataturk.databinding.GroupListIconGreyTitle02Binding;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a dashboard listing the screens of R.array.activity_000_classes under their titles
 * from the parallel R.array.activity_000_titles. A tap on a row opens its screen.
 */
public class MaterialDashboardActivity extends AndromoActivity implements MaterialDashboard {

    @Override
    protected String getActivityTypeForAnalytics() { return "Dashboard"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.app_name); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The screens this dashboard lists.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // This array drives both the row count and which class each row targets.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * The dashboard is the top of the app, so there is no Up.
     */
    @Override
    protected boolean isParentReachable() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] classes = getParentClassNamesArray();
        // The loop runs over classes.length, so titles must be at least as long. For example, with
        // 3 classes and 2 titles, titles[2] throws ArrayIndexOutOfBoundsException; extra titles
        // are ignored.
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        List<DashboardItem> items = new ArrayList<>();
        for (int i = 0; i < classes.length; i++) {
            // setClassName resolves the name against this app's package, and the name is not
            // checked here, so a wrong entry surfaces only when the row is used.
            DashboardItem item = new DashboardItem(this, new Intent().setClassName(this, classes[i]));
            item.setTitle(titles[i]);
            item.setIcon(R.drawable.dashboard_item_icon);
            items.add(item);
        }

        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        // With no orientation given, LinearLayoutManager lays rows out in one vertical column.
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(new DashboardAdapter(items));
    }

    /**
     * One group_list_icon_grey_title_02 row per item.
     */
    private static class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private final List<DashboardItem> mItems;

        DashboardAdapter(List<DashboardItem> items) {
            // The adapter keeps the caller's list rather than a copy; onCreate does not touch it
            // afterwards.
            mItems = items;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches rows itself. Passing parent lets
            // the row's layout params resolve against the list.
            return new ItemViewHolder(GroupListIconGreyTitle02Binding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            holder.bind(mItems.get(position), position);
        }

        @Override
        public int getItemCount() {
            // Empty resource arrays give an empty list and no rows.
            return mItems.size();
        }
    }
}
