/*
 * Binds a list of AppItem to RecyclerView rows that show the name, icon, type and a lock icon read
 * from AppLockContentProvider. A row click first asks the owning activity whether AccessService is
 * running; if not, a dialog offers to open the accessibility settings. Otherwise the click flips
 * the package's stored status between "locked" and "unlocked" through the provider's insert, which
 * replaces that package's row. It also plays a rotation on the lock icon that swaps the image when
 * it ends. The status is read from the provider on every bind and click; this adapter never reads
 * AppItem.lockStatus.
 */
package com.evdelia.applockmanager;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        private final ImageView mImageView;
        private ImageView appLockImageView;
        private final TextView mAppTypeTextView;

        /**
         * Looks up the four row views once, so binding does not repeat findViewById.
         */
        public ViewHolder(View v) {
            super(v);
            mTextView = (TextView)v.findViewById(R.id.app_name);
            mImageView = (ImageView)v.findViewById(R.id.app_logo);
            appLockImageView=(ImageView)v.findViewById(R.id.app_lock);
            mAppTypeTextView = (TextView) v.findViewById(R.id.app_type);
        }
    }

    /**
     * The caller's list is kept by reference, not copied; the item count and binding read it
     * directly.
     */
    private List<AppItem>mDataset;
    /**
     * Provides the content resolver, the running-service check, the dialog strings and the start
     * of the settings screen.
     */
    private final AppLockManagerActivity activity;

    public AppListAdapter(List<AppItem>myDataset,AppLockManagerActivity activity) {
        mDataset = myDataset;
        this.activity = activity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AppListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_list_view_item, parent, false);
        // Every row uses app_list_view_item, so the view type is ignored.
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Reads the first matching row and compares its lockstatus with "locked", ignoring case. A
     * missing row, a null cursor or any exception gives false, and the cursor is closed in
     * finally.
     */
    private boolean isAppLocked(String packageName) {
        Cursor cursor=null;
        try {
            ContentResolver resolver =activity.getApplicationContext().getContentResolver();
            cursor = resolver.query(AppLockContentProvider.getContentUri(), AppLockContentProvider.ALL_COLUMNS, AppLockContentProvider.PACKAGE+"=?",
                    new String[]{packageName}, null);
            if (cursor != null && cursor.moveToFirst()) {
                if(cursor.getString(AppLockContentProvider.LOCK_STATUS_INDEX).equalsIgnoreCase("locked"))
                    return true;
            }
            return false;
        }catch (Exception e)
        {
          return false;
        }finally
        {
            if (cursor!=null)
                cursor.close();
        }
    }

    /**
     * Scans the services ActivityManager reports as running and matches by fully qualified class
     * name. Integer.MAX_VALUE removes the cap on how many are returned.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mTextView.setText(mDataset.get(position).appName);
        holder.mImageView.setImageDrawable(mDataset.get(position).icon);
        holder.mAppTypeTextView.setText(mDataset.get(position).appType);
        // Queries the provider on every bind, so a recycled row still shows the stored state;
        // packageInfo must be non-null here.
        if(isAppLocked(mDataset.get(position).packageInfo.packageName))
            holder.appLockImageView.setImageResource(R.mipmap.img_lock);
        else
            holder.appLockImageView.setImageResource(R.mipmap.img_lock_open);


        // The listener captures position at bind time and queries the provider again on click, so
        // the toggle acts on the state stored at the moment of the click.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggling waits until the service is running, because AccessService is what acts
                // on a stored "locked" status.
                if(!activity.isMyServiceRunning(AccessService.class)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.please_turn_on_access_service));
                    builder.setCancelable(true);
                    builder.setPositiveButton(activity.getString(R.string.ok_label),
                            new DialogInterface.OnClickListener()

                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Opens the system accessibility settings, where the user can
                                    // enable AccessService, then closes the dialog.
                                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    activity.startActivity(intent);
                                    dialog.cancel();
                                }
                            }

                            );
                    builder.setNegativeButton(activity.getString(R.string.cancel_label),
                            new DialogInterface.OnClickListener()

                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });


                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    // With no row, or a row not reading "locked", the click locks the app.
                    if (!isAppLocked(mDataset.get(position).packageInfo.packageName)) {
                        // Rotates from 350 to 0 degrees around the point 50,50 pixels from the
                        // view's top-left over 700 ms, played once. The unlock branch runs the
                        // reverse, 0 to 350.
                        RotateAnimation anim = new RotateAnimation(350f, 0f, 50f, 50f);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatCount(0);
                        anim.setDuration(700);
                        holder.appLockImageView.startAnimation(anim);

                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The icon changes only when the rotation finishes, while the
                                // provider write below happens at once.
                                holder.appLockImageView.setImageResource(R.mipmap.img_lock);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });


                        // The provider's insert deletes any existing row for the package before
                        // inserting, so this updates the state instead of adding a second row.
                        ContentValues newValues = new ContentValues();

                        newValues.put(AppLockContentProvider.PACKAGE, mDataset.get(position).packageInfo.packageName);
                        newValues.put(AppLockContentProvider.APP_NAME, mDataset.get(position).appName);
                        newValues.put(AppLockContentProvider.LOCK_STATUS,"locked");


                        // Store the locked state of the app
                        activity.getApplicationContext().getContentResolver().insert(
                                AppLockContentProvider.getContentUri(),   // the app lock table content URI
                                newValues                          // the values to insert
                        );

                    }
                    else
                    {
                        // A locked app is switched to "unlocked", and the icon spins the other
                        // way.
                        RotateAnimation anim = new RotateAnimation(0f, 350f, 50f, 50f);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatCount(0);
                        anim.setDuration(700);
                        holder.appLockImageView.startAnimation(anim);

                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Shows the open lock once the 700 ms rotation ends.
                                holder.appLockImageView.setImageResource(R.mipmap.img_lock_open);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        ContentValues newValues = new ContentValues();

                        newValues.put(AppLockContentProvider.PACKAGE, mDataset.get(position).packageInfo.packageName);
                        newValues.put(AppLockContentProvider.APP_NAME, mDataset.get(position).appName);
                        // Writing "unlocked" instead of deleting the row keeps the app name
                        // stored. Every lookup treats any value other than "locked" as not locked.
                        newValues.put(AppLockContentProvider.LOCK_STATUS,"unlocked");

                        // Store the unlocked state of the app
                        activity.getApplicationContext().getContentResolver().insert(
                                AppLockContentProvider.getContentUri(),   // the app lock table content URI
                                newValues                          // the values to insert
                        );
                    }
                }

            }
        });


    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list's current size.
        return mDataset.size();
    }
}
