/*
 * Feeds a RecyclerView with the image files in the archive folder, newest first. The constructor
 * lists the folder once, asks the media scanner to scan the public Pictures directory, and sorts
 * the files in descending order of their name prefix. Rows are inflated at the given size, and
 * each holder decodes its own file when bound. Files added to the folder after construction do not
 * appear until a new adapter is built.
 */
package eu.evmenia.videophoneV4.tabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import eu.evmenia.videophoneV4.R;
import eu.evmenia.videophoneV4.archiving.Archiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class VPTabArchiveAdapter extends RecyclerView.Adapter<VPTabArchiveHolder>
{
    private LayoutInflater layoutInflater = null;
    /**
     * Stays null when the folder is missing or empty, and getItemCount turns that into zero rows.
     */
    private ArrayList<File> imagesList = null;
    private Context context;
    private int itemWidth;
    private int itemHeight;


    public VPTabArchiveAdapter(Context context, int itemWidth, int itemHeight) {
        this.context = context;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        layoutInflater = LayoutInflater.from(context);

        File path = new File(Archiver.FOLDER_PATH);
        if(!path.exists() || path.listFiles().length == 0)
            return;

        // The scan request targets the public Pictures directory, not the archive folder itself.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.context.sendBroadcast(mediaScanIntent);

        // newest first, ordered by the timestamp prefix of the file name
        imagesList = new ArrayList<File>(Arrays.asList(path.listFiles()));
        Collections.sort(imagesList, new Comparator<File>() {
            public int compare(File f1, File f2) {
                String f1N = f1.getName();
                // The 19-character prefix is the date and time part that getTitle reads: 10
                // characters of date, one separator, then 8 characters of time. A shorter name
                // makes substring throw, and then the whole name is compared instead.
                try { f1N = f1.getName().substring(0, 19); } catch (Exception e) {  }
                String f2N = f2.getName();
                try { f2N = f2.getName().substring(0, 19); } catch (Exception e) {  }
                // Negating the comparison sorts in descending order, so with zero-padded fields
                // the latest time comes first.
                return f1N.compareTo(f2N) * -1;
            }
        });
    }

    @Override
    public VPTabArchiveHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View vItem = layoutInflater.inflate(R.layout.tab_archive_item, parent, false);
        // A size of 0 keeps the width or height from the item layout.
        if(itemWidth != 0)
            vItem.getLayoutParams().width = itemWidth;
        if(itemHeight != 0)
            vItem.getLayoutParams().height = itemHeight;
        return new VPTabArchiveHolder(context, vItem);
    }

    @Override
    public void onBindViewHolder(VPTabArchiveHolder holder, int position)
    {
        holder.setData(imagesList.get(position));
    }

    @Override
    public int getItemCount()
    {
        return imagesList != null ? imagesList.size() : 0;
    }
}
