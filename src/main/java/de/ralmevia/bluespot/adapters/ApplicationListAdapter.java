package de.ralmevia.bluespot.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.Configuration;
import de.ralmevia.bluespot.entities.Application;

import java.io.IOException;

/**
 * ArrayAdapter to be used for the look of the applications list
 */
public class ApplicationListAdapter extends ArrayAdapter<Application>  {

    /**
     * Log tag, taken from the class name.
     */
    private static final String TAG = ApplicationListAdapter.class.getName();

    private final LayoutInflater mInflater;
    private final Context context;
    private final BluespotContext bluespotContext;

    public ApplicationListAdapter(Context context, BluespotContext bluespotContext) {
        super(context, R.layout.inclide_application_item);
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.bluespotContext = bluespotContext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Application application = getItem(position);

        final ViewHolder holder;

        if (convertView == null) {
            // No parent is passed, so the root's layout params from the item layout are not
            // applied.
            convertView = mInflater.inflate(R.layout.inclide_application_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
            holder.name = (TextView) convertView.findViewById(R.id.nameTextView);
            holder.description = (TextView) convertView.findViewById(R.id.descriptionTextView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Setting content of item view
        holder.name.setText(application.name);
        holder.description.setText(application.description);
        // Stored so the image task can tell whether this view has since been recycled for another
        // row.
        holder.position = position;

        //Lazy load image
        holder.iconUrl = application.iconUrl;
        // Every bind starts a new download, including rebinds of recycled views, so one view can
        // have several tasks running at once.
        lazyLoadRemoteImage(position, holder);

        return convertView;
    }

    protected void lazyLoadRemoteImage(int position, ViewHolder holder) {
        // Receives the holder as its only parameter and keeps it in a field so onPostExecute can
        // use the same holder.
        new AsyncTask<ViewHolder, Void, Drawable>() {
            private ViewHolder viewHolder;

            @Override
            protected Drawable doInBackground(ViewHolder... params) {
                Drawable icon = null;
                //Work on views only directly without the params. Else weird errors may occur if
                //views get reused by the listView
                viewHolder = params[0];

                // A row without an icon URL returns null, which onPostExecute treats like a failed
                // download.
                if (viewHolder.iconUrl == null) {

                    Log.d(TAG, "No image set for item #" + viewHolder.name);
                    //MAYBE Set standard image when no image is set
                } else {

                    // Download the image
                    // "Force online" for this download because the images are downloaded
                    // in a background task outside the main thread anyway
                    bluespotContext.getDataHandler().setOnlyCached(false);


                    // OutOfMemoryError is caught as well, so an oversized image leaves the icon
                    // null instead of ending the task.
                    try {

                        String baseUri = Configuration.get("DATAURI").replaceAll("api/", "");

                        icon = bluespotContext.getDataHandler().downloadImage(baseUri
                                + viewHolder.iconUrl);
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to download image for news item #" + viewHolder.name, e);
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "Ran out of memory", e);
                    }
                }
                return icon;
            }

            @Override
            protected void onPostExecute(Drawable result) {
                super.onPostExecute(result);

                // A null result hides the icon view, if it still shows this row.
                if (result == null) {
                    Log.e(TAG, "Image for item #" + viewHolder.name + " at position "
                            + "#" + position + " could not be loaded.");
                    if (viewHolder.position == position) {
                        viewHolder.icon.setVisibility(View.GONE); //MAYBE Replace with image to show error on
                    }
                } else {
                    Log.d(TAG, "Download complete for image of item #"
                            + viewHolder.name + " at position #" + position);

                    //Only replace current image if the target of this task is still visible.
                    //On a fast climb through the list, many item views get reused.
                    if (viewHolder.position == position) {
                        // The position stored in the holder is compared with the position this
                        // task was started for. A mismatch means the view now shows another row,
                        // so the image is dropped.
                        try {
                            viewHolder.icon.setVisibility(View.VISIBLE);
                            viewHolder.icon.setImageDrawable(result);
                        } catch (OutOfMemoryError e) {
                            Log.e(TAG, "Ran out of memory", e);
                        }
                    }

                }

            }
        }.execute(holder);
    }

    //This caches the views as objects. This decreases significantly the workload on list population
    private static final class ViewHolder {
        /**
         * Filled once per inflated view and reused through the view tag.
         */
        ImageView icon;
        TextView name;
        TextView description;
        int position;
        String iconUrl;
    }
}
