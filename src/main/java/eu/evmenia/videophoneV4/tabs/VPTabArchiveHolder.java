/*
 * Shows one archived image in a list row and builds a readable title from its file name. setData
 * keeps the file, decodes it, and draws a status icon, chosen by the name's suffix, into the
 * top-right corner of a mutable copy. If decoding fails, it shows a placeholder instead. The path,
 * delete and title methods read the file stored by setData, so they need setData to have run
 * first.
 */
package eu.evmenia.videophoneV4.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import eu.evmenia.videophoneV4.R;

import java.io.File;

public class VPTabArchiveHolder extends RecyclerView.ViewHolder
{
    private ImageView tabArchivePreviewImageView = null;
    private File file = null;
    private Context context;

    public VPTabArchiveHolder(Context context, View itemView)
    {
        super(itemView);
        this.context = context;
        tabArchivePreviewImageView = (ImageView)itemView.findViewById(R.id.tabArchivePreviewImageView);
    }

    public void setData(File file)
    {
        this.file = file;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if(b != null)
        {
            // Bitmaps decoded from a file may be immutable, and a Canvas can only draw into a
            // mutable bitmap, so a mutable copy is made.
            b = b.copy(Bitmap.Config.ARGB_8888, true);
            String iconName = file.getName().replaceAll(".jpg", "");
            Canvas cvs = new Canvas(b);
            // the file name suffix tells which overlay icon to draw in the top right corner
            Bitmap image = null;
            // "_1" gives the missed call icon and "_2" the user icon. "_0", or a name whose
            // second-to-last character is not "_", gives the incoming call icon. For example, a
            // name ending "ab" gets the incoming icon, while one ending "_3" gets none.
            if(iconName.endsWith("_1"))
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.screenshot_missed_call);
            else if(iconName.endsWith("_2"))
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.screenshot_user);
            else if(iconName.endsWith("_0") || iconName.length() < 2 || iconName.charAt(iconName.length() - 2) != '_')
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.screenshot_incoming_call);
            // For a 640×480 image, maxSize is min(64, 48) = 48, so the icon is scaled into the
            // square from x 592 to 640 and y 0 to 48.
            int maxSize = Math.min(b.getWidth() / 10, b.getHeight() / 10);
            // another suffix, such as "_3", has no icon
            if(image != null)
                cvs.drawBitmap(image, null, new Rect(b.getWidth() - maxSize, 0, b.getWidth(), maxSize), null);
        }
        
        if(b != null)
            tabArchivePreviewImageView.setImageBitmap(b);
        else
            tabArchivePreviewImageView.setImageResource(R.drawable.archive_placeholder);
    }

    public Drawable getDrawable()
    {
        return tabArchivePreviewImageView.getDrawable();
    }

    public String getFullPathToImage()
    {
        return file.getAbsolutePath();
    }

    public void deleteImageFromDisc()
    {
        // Only the file on disk is removed. The return value is ignored, and this row's bitmap and
        // the adapter's list are not changed here.
        file.delete();
    }

    public String getTitle()
    {
        String result = file.getName();

        String name = file.getName().replaceAll(".jpg", "");
        try
        {
            // The status suffix is dropped so that the contact part ends where the name does.
            if(name.endsWith("_0") || name.endsWith("_1") || name.endsWith("_2"))
                name = name.substring(0, name.length() - 2);
            String date = name.substring(0, 10);
            String time = name.substring(11, 19).replaceAll("-", ":");
            // From index 20 on, the text up to the first "_" is the contact id and the rest is the
            // name. A tail with no "_" makes index 1 throw, which leaves the raw file name as the
            // title.
            String contactId = name.substring(20).split("_", 2)[0];
            String contactName = name.substring(20).split("_", 2)[1];
            // The last five characters are cut from the name. For a tail of "7_Front00000", the id
            // is "7" and the name is "Front".
            contactName = contactName.substring(0, contactName.length() - 5);
            if(contactName != null && contactName.length() != 0)
                result = date + " " + time + " " + contactName + " [" + contactId + "]";
            else
                result = date + " " + time + " [" + contactId + "]";
        }
        catch (Exception e)
        {

        }

        // Any parsing exception above leaves result as the full file name.
        return result;
    }
}
